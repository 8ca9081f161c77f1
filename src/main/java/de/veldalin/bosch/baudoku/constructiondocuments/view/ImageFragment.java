/*
 * Shows a single image, whose path is stored in the "path" argument by newInstance or setPath. The
 * image is drawn into the photo view at the size of the screen's shorter side, and the view is
 * tagged with the path. setPath updates both the field and the argument, so a view created later
 * shows the new path.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.constructiondocuments.util.ImageUtils;
import de.veldalin.bosch.baudoku.constructiondocuments.util.ScreenHelper;

public class ImageFragment extends Fragment {

    private String imagePath;

    public static Fragment newInstance(String imagePath) {

        Fragment f = new ImageFragment();
        Bundle args = new Bundle();
        args.putString("path", imagePath);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imagePath = getArguments().getString("path");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.layout_photo_holder, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Reads the argument again, so that a setPath call made after onCreate is honoured.
        imagePath = getArguments().getString("path");

        int[] screen = ScreenHelper.getScreenSize(getActivity());
        // The shorter screen side is the size limit; for example, 1080 x 1920 gives 1080.
        ImageUtils.setImageViewBackground((ImageView) view.findViewById(R.id.photo), imagePath, Math.min(screen[0], screen[1]), false);
        // The path tag lets code holding the view tell which image it shows.
        view.setTag(imagePath);
    }

    public void setPath(String path) {
        imagePath = path;
        // Needs the argument bundle that newInstance sets up.
        getArguments().putString("path", path);
    }

}
