/*
 * Stand-in for the usage-tracking library's application class, which no package registry serves.
 * It is a plain Application; the app's own ToolboxApplication extends it.
 */
package com.webtrends.mobile.android;

import android.app.Application;

public class WebtrendsApplication extends Application {
}
