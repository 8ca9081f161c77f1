/*
 * Base fragment activity that reports its lifecycle to the Webtrends data collector. onCreate
 * configures the collector for this activity, onStart reports an activity start and a screen view,
 * and onStop reports an activity end, each named by the subclass's simple class name. A rejected
 * parameter is only printed, so tracking never interrupts the lifecycle.
 */
package de.veldalin.bosch.baudoku;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import java.util.HashMap;
import java.util.Map;

public abstract class WebtrendsSherlockFragmentActivity extends SherlockFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		WebtrendsConfigurator.ConfigureDC(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		try {
			Map<String, String> metaArgs = new HashMap<String, String>();
			WebtrendsDataCollector.getInstance().onActivityStart(getClass().getSimpleName(), metaArgs);
			// The screen path is the fully qualified class name with dots turned into slashes, so
			// a.b.Foo is reported as a/b/Foo.
			WebtrendsDataCollector.getInstance().onScreenView(getClass().getName().replace('.', '/'), getClass().getSimpleName(), "view", metaArgs, null);
		} catch (IllegalWebtrendsParameterValueException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		try {
			Map<String, String> metaArgs = new HashMap<String, String>();
			WebtrendsDataCollector.getInstance().onActivityEnd(getClass().getSimpleName(), metaArgs);
		} catch (IllegalWebtrendsParameterValueException e) {
			e.printStackTrace();
		}
	}
}
