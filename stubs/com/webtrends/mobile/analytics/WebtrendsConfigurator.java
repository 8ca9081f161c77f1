/*
 * Stand-in for the usage-tracking library's configurator, which no package registry serves.
 * Configuring binds the collector to the application context; nothing is sent anywhere.
 */
package com.webtrends.mobile.analytics;

import android.content.Context;

public class WebtrendsConfigurator {

	public static void ConfigureDC(Context context) {
		WebtrendsDataCollector.getInstance().context = context.getApplicationContext();
	}
}
