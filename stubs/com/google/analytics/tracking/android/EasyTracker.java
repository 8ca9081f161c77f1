/*
 * Stand-in for the second usage-tracking library's activity tracker, which no package registry
 * serves. It keeps the names of the activities it is told about in memory, in order.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class EasyTracker {

	private static final EasyTracker INSTANCE = new EasyTracker();

	private final List<String> events = new ArrayList<String>();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public void activityStart(Activity activity) {
		events.add("start " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		events.add("stop " + activity.getClass().getSimpleName());
	}

	public List<String> getEvents() {
		return events;
	}
}
