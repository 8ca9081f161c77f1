/*
 * Records one microphone clip into a timestamped .3gp file in an audio folder on external storage,
 * toggled by a single button. The first tap builds and prepares a new MediaRecorder and starts a
 * counter. The second tap stops it, returns the file path as the "filepath" extra with RESULT_OK
 * and finishes. A CountDownTimer shows the elapsed seconds for up to five minutes. Pausing or
 * closing ends any recording without a result, so the caller gets a path only after a stop through
 * the record button.
 */
package de.veldalin.bosch.baudoku.helper;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import de.veldalin.bosch.baudoku.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioRecorder extends Activity implements View.OnClickListener {

    /**
     * Set only after a successful stop, right before it is returned as the result.
     */
    private String filepath = "";

    private ImageButton closeButton;
    private ImageButton audioButton;
    private TextView counter;
    private CountDownTimer timer;

    /**
     * Decides in onClick whether a tap starts or stops recording; onPause sets it back to false.
     */
    private boolean isRecording = false;

    /**
     * Fixed once in onCreate, so every recording made in this activity instance writes to this one
     * path.
     */
    private File audioFile;

    /**
     * Non-null only while a recording is in progress; onClick and onPause release it and set it
     * back to null.
     */
    private MediaRecorder mediaRecorder;

    /**
     * Elapsed seconds shown in the counter, advanced by the timer.
     */
    private int seconds;
    private Button startButton;
    private Button stopButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        closeButton = (ImageButton) findViewById(R.id.image_details_note_audio_close);
        closeButton.setOnClickListener(this);
        audioButton = (ImageButton) findViewById(R.id.image_details_note_audio);
        audioButton.setOnClickListener(this);
        counter = (TextView) findViewById(R.id.image_details_note_audio_counter);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        // The name has a resolution of one second, so two screens opened within the same second
        // get the same file name.
        String time = sdf.format(new Date());
        System.out.println(time);

        File dir = new File(Environment.getExternalStorageDirectory() + "/" + "Acme Workshop" + "/audio/");
        dir.mkdirs();
        audioFile = new File(dir, time + "_recording.3gp");

        seconds = 0;
        counter.setText(getTimeString(seconds));

        // 300000 ms with 1000 ms ticks: onTick runs about once a second for at most five minutes.
        timer = new CountDownTimer(300000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                seconds++;
                counter.setText(getTimeString(seconds));
            }

            @Override
            public void onFinish() {
                // When the five minutes run out, only the display resets; the recorder keeps
                // going.
                seconds = 0;
                counter.setText(getTimeString(seconds));
            }
        };
    }

    /**
     * MediaRecorder needs this order: source, then output format, then encoder, rates and file,
     * then prepare. Otherwise it throws IllegalStateException. Prepare failures are only logged;
     * the following start() then throws, and onClick closes the screen without a result.
     */
    private void resetRecorder() {
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // AMR narrowband records at 8 kHz with at most 12.2 kbit/s.
        mediaRecorder.setAudioEncodingBitRate(12200);
        mediaRecorder.setAudioSamplingRate(8000);
        mediaRecorder.setOutputFile(audioFile.getAbsolutePath());
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_details_note_audio :
                if (isRecording) {
                    audioButton.setImageResource(R.drawable.ic_action_record);
                    timer.cancel();
                    seconds = 0;
                    counter.setText(getTimeString(seconds));
                    isRecording = !isRecording;
                    // The recorder must be stopped before release. It is set to null so onPause
                    // does not stop it a second time. Stopping right after start throws, since no
                    // audio was recorded: the unusable file is then deleted and no result is set.
                    try {
                        mediaRecorder.stop();
                        filepath = audioFile.getPath();
                        setResult(RESULT_OK, new Intent().putExtra("filepath", filepath));
                    } catch (RuntimeException e) {
                        audioFile.delete();
                    }
                    mediaRecorder.release();
                    mediaRecorder = null;
                    finish();
                } else {
                    audioButton.setImageResource(R.drawable.ic_action_stop);
                    // CountDownTimer calls onTick right after start, so starting at -1 makes that
                    // first tick show 00:00.
                    seconds = -1;
                    timer.start();
                    isRecording = !isRecording;
                    // A fresh recorder each time, since the previous one was released.
                    mediaRecorder = new MediaRecorder();
                    resetRecorder();
                    try {
                        mediaRecorder.start();
                    } catch (IllegalStateException e) {
                        // Preparing failed, so nothing can be recorded.
                        mediaRecorder.release();
                        mediaRecorder = null;
                        finish();
                    }
                }
                break;
            case R.id.image_details_note_audio_close :
                // finish leads to onPause, which stops a recording still running; no result is
                // set, so the caller sees RESULT_CANCELED.
                finish();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause ends any recording in progress. The file stays on disk, unless nothing was
        // recorded yet, but no result is set.
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                audioFile.delete();
            }
            mediaRecorder.release();
            mediaRecorder = null;
            isRecording = false;
            audioButton.setImageResource(R.drawable.ic_action_record);
        }
        // Runs even when nothing was recording, which leaves the counter at 00:00.
        timer.cancel();
        seconds = 0;
        counter.setText(getTimeString(seconds));
    }

    /**
     * Splits seconds into hours, minutes and seconds; the hour part appears only when it is
     * non-zero. Example: 65 gives m=1, s=5 and "01:05"; 3725 gives h=1, a remainder of 125, then
     * m=2, s=5 and "1:02:05".
     */
    private CharSequence getTimeString(int seconds) {
        int h = seconds / (60 * 60);
        seconds = seconds % (60 * 60);
        int m = seconds / 60;
        seconds = seconds % 60;
        int s = seconds;
        return h == 0 ? String.format("%02d", m) + ":" + String.format("%02d", s) : h + ":" + String.format("%02d", m) + ":" + String.format("%02d", s);
    }

    /**
     * Layout inflated by onCreate; every view id looked up there must exist in it.
     */
    public int getLayoutId() {
        return R.layout.layout_audio_recorder;
    }

    /**
     * Requires the launching intent to carry a "name" extra.
     */
    public String getActivityTitle() {
        return getIntent().getCharSequenceExtra("name").toString();
    }
}
