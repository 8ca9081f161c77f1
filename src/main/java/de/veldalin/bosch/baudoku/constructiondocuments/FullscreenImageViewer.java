/*
 * Shows a single image full screen, decoded by ImageHelper from the file path in the "imagePath"
 * intent extra, with no other controls or state.
 */
package de.veldalin.bosch.baudoku.constructiondocuments;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.measuringcamera.util.ImageHelper;

public class FullscreenImageViewer extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.construction_documents_full_screen_viewer);

		((ImageView)findViewById(R.id.image)).setImageBitmap(ImageHelper.decodeBitmap(getIntent().getStringExtra(
				"imagePath")));
	}
}
