/*
 * Keeps a static reference to the application object, set in onCreate, so other code can reach it
 * through getInstance.
 */
package de.veldalin.bosch.baudoku;

import com.webtrends.mobile.android.WebtrendsApplication;

public class ToolboxApplication extends WebtrendsApplication {
	
	private static ToolboxApplication me;

	@Override
	public void onCreate() {
		super.onCreate();
		me = this;
	}
	
	public static ToolboxApplication getInstance() {
		return me;
	}
	
}
