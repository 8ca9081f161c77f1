/*
 * Shows one measuring photo from the "image" argument in a viewer whose delete button is hidden.
 * The image is decoded and resized again on every onResume, which needs the view from onCreateView
 * to exist.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.constructiondocuments.util.GraphicsHelper;
import de.veldalin.bosch.baudoku.constructiondocuments.util.ImageUtils;
import de.veldalin.bosch.baudoku.measuringcamera.util.ImageHelper;

public class MeasuringPhotoFragment extends Fragment {

	private View root;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Without a container no view is inflated and root stays unset.
		if (container == null) {
			return null;
		} else {
			root = inflater.inflate(R.layout.layout_measure_viewer, container, false);
			root.findViewById(R.id.delete_bt).setVisibility(View.INVISIBLE);
			return root;
		}
	}

	private void setImage(String path) {

		ImageView measuringCamera = (ImageView) root.findViewById(R.id.photo);

		Bitmap bm = ImageHelper.decodeBitmap(path);
		// The decoded bitmap is resized to a size given as 230 dp and converted to pixels by
		// GraphicsHelper.
		bm = ImageUtils.getResizedBitmap(bm, GraphicsHelper.getPixelsFromDp(getActivity(), 230));

		measuringCamera.setImageBitmap(bm);
		// The path tag lets code holding the view tell which image it shows.
		measuringCamera.setTag(path);
	}

	@Override
	public void onResume() {
		Bundle bundle = getArguments();

		if (bundle != null) {
			if (bundle.containsKey("image")) {
				// The image is decoded again on every resume.
				setImage(bundle.getString("image"));
			}
		}

		super.onResume();
	}
}
