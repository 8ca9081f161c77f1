package de.veldalin.bosch.baudoku.measuringcamera.dto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The pins of a measuring photo, as stored in the .json beside it: an object whose array "texts"
 * holds objects with the pin's "text" and its position "x", "y" as fractions of the photo's width
 * and height.
 */
public class Measure {

	public static class Pin {
		public final String text;
		public final float x;
		public final float y;

		Pin(String text, float x, float y) {
			this.text = text;
			this.x = x;
			this.y = y;
		}
	}

	private final List<Pin> pins = new ArrayList<Pin>();

	public static Measure load(String json) throws JSONException {
		Measure measure = new Measure();
		JSONArray texts = new JSONObject(json).getJSONArray("texts");
		for (int i = 0; i < texts.length(); i++) {
			JSONObject text = texts.getJSONObject(i);
			measure.pins.add(new Pin(text.getString("text"), (float) text.optDouble("x", 0.5),
					(float) text.optDouble("y", 0.5)));
		}
		return measure;
	}

	public List<Pin> getPins() {
		return pins;
	}
}
