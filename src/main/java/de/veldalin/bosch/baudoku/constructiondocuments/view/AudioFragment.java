/*
 * Plays one audio file, whose path comes from the "audio" argument, in a viewer whose delete
 * button is hidden. Each onResume loads that path into the single MediaPlayer. The click handlers
 * start, pause or rewind the player. While the player plays, a background task polls its position
 * every 200 ms and writes "position / duration" to the time label. The player and the task are
 * shared by the click handlers, onHiddenChanged and onDestroy. audioTask being non-null keeps a
 * second polling task from starting.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.view;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.constructiondocuments.EditReport;

import java.io.IOException;

public class AudioFragment extends Fragment {

    private MediaPlayer audioPlayer;
    /**
     * Non-null from the play click until onPostExecute; while it is set, further play clicks start
     * nothing.
     */
    private AsyncTask<MediaPlayer, String, Void> audioTask;
    private View root;

    private TextView timeLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a container no view is inflated and root is left unset.
        if (container == null) {
            return null;
        } else {
            root = inflater.inflate(R.layout.layout_audio_viewer, container, false);
            root.findViewById(R.id.delete_bt).setVisibility(View.INVISIBLE);
            return root;
        }
    }

    /**
     * A player that already exists is reset, then given the new source, then prepared, in that
     * order. The first call uses create(), which returns a player that is already prepared, or
     * null for a file it cannot open. The label shows only the duration at first, 0 without a
     * player.
     */
    private void setAudio(String audioPath) {

        if (audioPlayer != null) {
            try {
                if (audioPlayer.isPlaying()) {
                    audioPlayer.stop();
                }
                audioPlayer.reset();
                audioPlayer.setDataSource(audioPath);
                audioPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                // An unprepared player cannot be asked for its duration or played.
                audioPlayer.release();
                audioPlayer = null;
            }
        } else {
            audioPlayer = MediaPlayer.create(getActivity(), Uri.parse(audioPath));
        }
        int duration = audioPlayer != null ? audioPlayer.getDuration() : 0;

        // The label is looked up on every load, and the hide and stop handlers reuse the
        // reference.
        timeLabel = (TextView) root.findViewById(R.id.time_label);
        timeLabel.setText(EditReport.parseTime(duration));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        // Only a playing player is rewound when hidden; a paused one keeps its position.
        if (hidden && audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
            audioPlayer.seekTo(0);
            if (timeLabel != null) {
                timeLabel.setText(EditReport.parseTime(audioPlayer.getCurrentPosition()) + " / " + EditReport.parseTime(audioPlayer.getDuration()));
            }
        }

        super.onHiddenChanged(hidden);
    }

    public void onAudioPlayPauseClicked(View view) {

        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                // Pausing ends the polling loop, since isPlaying turns false; the task then
                // finishes and clears audioTask.
                audioPlayer.pause();
            } else {
                // If the previous task has not reached onPostExecute yet, this click does nothing.
                if (audioTask == null) {
                    audioTask = new AsyncTask<MediaPlayer, String, Void>() {

                        @Override
                        protected Void doInBackground(MediaPlayer... params) {

                            try {
                                // The player is started from the background thread, which then
                                // polls it.
                                params[0].start();
                                while (params[0].isPlaying()) {
                                    publishProgress(EditReport.parseTime(params[0].getCurrentPosition()) + " / " + EditReport.parseTime(params[0].getDuration()));
                                    // At 200 ms per poll the label updates about five times a
                                    // second.
                                    Thread.sleep(200);
                                }
                                // One last update after playback stops shows the final position,
                                // for example the end of the file.
                                publishProgress(EditReport.parseTime(params[0].getCurrentPosition()) + " / " + EditReport.parseTime(params[0].getDuration()));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onProgressUpdate(String... values) {

                            if (timeLabel != null) {
                                timeLabel.setText(values[0]);
                            }
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            // Clearing the reference lets the next play click create a new task.
                            audioTask = null;
                        }
                    };
                    audioTask.execute(audioPlayer);
                }
            }
        }
    }

    public void onAudioStopClicked(View view) {

        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                // Uses pause and seekTo(0) rather than stop(), so the player stays prepared and
                // can be started again without calling prepare.
                audioPlayer.pause();
                audioPlayer.seekTo(0);
                if (timeLabel != null) {
                    timeLabel.setText(EditReport.parseTime(audioPlayer.getCurrentPosition()) + " / " + EditReport.parseTime(audioPlayer.getDuration()));
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the polling task before the player it polls is released.
        if (audioTask != null) {
            audioTask.cancel(true);
        }
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Bundle bundle = getArguments();

        if (bundle != null) {
            if (bundle.containsKey("audio")) {
                // The audio is loaded again on every resume; setAudio resets a player that already
                // exists instead of making a new one.
                setAudio(bundle.getString("audio"));
            }
        }

        super.onResume();
    }
}
