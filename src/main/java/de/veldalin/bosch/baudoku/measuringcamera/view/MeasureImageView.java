package de.veldalin.bosch.baudoku.measuringcamera.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import de.veldalin.bosch.baudoku.constructiondocuments.util.GraphicsHelper;
import de.veldalin.bosch.baudoku.measuringcamera.dto.Measure;

public class MeasureImageView {

	/**
	 * @return a copy of the photo with each pin of the measure drawn on it: a dot at its position
	 *         and its text beside it
	 */
	public static Bitmap getImage(Resources res, Bitmap photo, Measure measure) {
		Bitmap image = photo.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(image);
		Paint pin = new Paint(Paint.ANTI_ALIAS_FLAG);
		pin.setColor(Color.RED);
		Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		text.setColor(Color.YELLOW);
		text.setTextSize(GraphicsHelper.getPixelsFromDp(res, 16));
		float radius = GraphicsHelper.getPixelsFromDp(res, 6);
		for (Measure.Pin p : measure.getPins()) {
			float x = p.x * image.getWidth();
			float y = p.y * image.getHeight();
			canvas.drawCircle(x, y, radius, pin);
			canvas.drawText(p.text, x + 2 * radius, y + radius, text);
		}
		return image;
	}
}
