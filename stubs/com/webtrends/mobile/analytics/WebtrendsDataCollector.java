/*
 * Stand-in for the usage-tracking library's data collector, which no package registry serves.
 * It keeps the events it is given in memory, in order, instead of sending them to a server.
 */
package com.webtrends.mobile.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebtrendsDataCollector {

	private static final WebtrendsDataCollector INSTANCE = new WebtrendsDataCollector();

	Context context;

	private final List<String> events = new ArrayList<String>();

	public static WebtrendsDataCollector getInstance() {
		return INSTANCE;
	}

	public void onActivityStart(String activityName, Map<String, String> customData)
			throws IllegalWebtrendsParameterValueException {
		record("start", activityName);
	}

	public void onScreenView(String path, String description, String eventType,
			Map<String, String> customData, String contentGroup) throws IllegalWebtrendsParameterValueException {
		record("view", path);
	}

	public void onActivityEnd(String activityName, Map<String, String> customData)
			throws IllegalWebtrendsParameterValueException {
		record("end", activityName);
	}

	private void record(String event, String name) throws IllegalWebtrendsParameterValueException {
		if (context == null) {
			throw new IllegalWebtrendsParameterValueException("collector not configured");
		}
		if (name == null || name.length() == 0) {
			throw new IllegalWebtrendsParameterValueException("empty name for " + event);
		}
		events.add(event + " " + name);
	}

	public List<String> getEvents() {
		return events;
	}
}
