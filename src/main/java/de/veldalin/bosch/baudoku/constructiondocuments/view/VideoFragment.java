/*
 * Shows one video file behind a tappable thumbnail. Tapping the thumbnail hides it and starts the
 * VideoView, touching the playing video stops it, and reaching the end re-prepares the player and
 * brings the thumbnail back. The file path arrives as the "video" argument in onResume and is kept
 * as the VideoView's tag, which every later reset reads to reload the same file. Pausing or hiding
 * the fragment stops playback and shows the thumbnail again. The views are created only when
 * onCreateView gets a container.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.measuringcamera.util.ImageHelper;

import java.io.File;

public class VideoFragment extends Fragment {

    private View root;
    private ImageView thumbnail;
    private VideoView videoView;

    private View.OnTouchListener touchListener;
    private MediaPlayer.OnCompletionListener mediaPlayerListener;
    private View.OnClickListener clickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays null when there is no container, so no views or listeners are created and the null
        // checks on videoView below skip their work.
        View result = null;
        if (container != null) {
            root = inflater.inflate(R.layout.layout_video_viewer, container, false);
            // INVISIBLE hides the delete button but keeps its space in the layout.
            root.findViewById(R.id.delete_bt).setVisibility(View.INVISIBLE);

            thumbnail = (ImageView) root.findViewById(R.id.thumbnail);
            videoView = (VideoView) root.findViewById(R.id.video);

            touchListener = new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean result = false;
                    // Only a press while the video plays is consumed; every other touch returns
                    // false and gets the view's normal handling.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        if (videoView.isPlaying()) {

                            // stopPlayback releases the player, so the path kept in the tag is set
                            // again to make the video startable from the thumbnail.
                            videoView.stopPlayback();
                            videoView.setVideoPath((String) videoView.getTag());
                            thumbnail.setVisibility(View.VISIBLE);

                            result = true;
                        }
                    }
                    return result;
                }

            };

            mediaPlayerListener = new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {

                    // Re-prepare the player so the video can be started again. resetVideoPath
                    // would release mp, so it only runs when re-preparing mp fails.
                    mp.stop();

                    try {
                        if (!mp.isLooping()) {

                            mp.prepareAsync();
                            thumbnail.setVisibility(View.VISIBLE);
                        }
                    } catch (IllegalStateException e) {
                        resetVideoPath();
                        Log.d("VideoFragment", "IllegalStateException onCompletion: " + e.getMessage());
                    }

                }

            };

            clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // v is the thumbnail; hiding it uncovers the video while it plays.
                    v.setVisibility(View.INVISIBLE);
                    videoView.start();
                }

            };

            videoView.setOnTouchListener(touchListener);
            videoView.setOnCompletionListener(mediaPlayerListener);
            thumbnail.setOnClickListener(clickListener);

            result = root;
        }
        return result;
    }

    /**
     * Reloads the file whose path setVideo stored in the tag; a null or empty tag, or a file no
     * longer on disk, leaves the VideoView as it is.
     */
    private void resetVideoPath() {

        String videoPath = (String) videoView.getTag();
        if (!TextUtils.isEmpty(videoPath) && new File(videoPath).exists()) {

            videoView.setVideoPath(videoPath);
            videoView.setTag(videoPath);
        }
    }

    /**
     * Does nothing for a path whose file does not exist, so neither the tag nor the thumbnail
     * changes. The thumbnail is a small frame of the video merged with an icon bitmap.
     */
    private void setVideo(String video) {

        if (new File(video).exists()) {
            videoView.setVideoPath(video);
            // Stored so that resetVideoPath and the touch listener can reload this path later.
            videoView.setTag(video);
            Bitmap thumbnailBitmap = ImageHelper.mergeBitmap(ThumbnailUtils.createVideoThumbnail(video, MediaStore.Images.Thumbnails.MINI_KIND), BitmapFactory.decodeResource(this.getResources(), R.drawable.videonotiz_icc));
            thumbnail.setImageBitmap(thumbnailBitmap);
            videoView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        // Showing the fragment again does nothing here; the thumbnail is already visible from this
        // step.
        if (hidden) {
            if (videoView != null) {
                videoView.stopPlayback();
                resetVideoPath();
                thumbnail.setVisibility(View.VISIBLE);
            }
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onPause() {

        if (videoView != null) {
            videoView.stopPlayback();
            resetVideoPath();
            // Unlike hiding, a pause also hides the video itself; onResume makes it visible again
            // through setVideo when the file still exists.
            videoView.setVisibility(View.INVISIBLE);
            thumbnail.setVisibility(View.VISIBLE);
        }
        super.onPause();
    }

    @Override
    public void onResume() {

        Bundle arguments = getArguments();

        // Read on every resume, so the path is set again and the thumbnail rebuilt each time the
        // fragment comes back.
        if (arguments != null && arguments.containsKey("video"))
            setVideo(arguments.getString("video"));

        super.onResume();
    }
}
