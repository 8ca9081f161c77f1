/*
 * Moves a finished audio recording to the capture target path held in sFilePath, which the
 * CaptureHelper base keeps along with the context. One overload takes the recording's file path
 * directly. The other resolves the path from the content URI of a recorder's result intent and
 * changes the target's extension to match the recording. Both replace any file already at the
 * target and return the final path, or null if the move fails.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import de.veldalin.bosch.baudoku.helper.CaptureHelper;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class AudioCaptureHelper extends CaptureHelper {

    /**
     * Rebuilds the helper from a parcel through the base class's parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<AudioCaptureHelper>() {
        @Override
        public AudioCaptureHelper createFromParcel(Parcel parcel) {
            return new AudioCaptureHelper(parcel);
        }

        @Override
        public AudioCaptureHelper[] newArray(int size) {
            return new AudioCaptureHelper[size];
        }
    };

    public AudioCaptureHelper(Context context, Activity owner, String directory) {
        super(context, owner, directory);
    }

    public AudioCaptureHelper(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String getFileExt() {
        // Default extension for new targets; the intent overload may swap it for the recording's
        // own.
        return ".3gpp";
    }

    public String moveAudioFromRecorder(String recordingPath) {
        String result = null;
        try {
            File dest = new File(sFilePath);
            // An existing file would make moveFile fail, so it is deleted first.
            if (dest.exists()) {
                FileUtils.forceDelete(dest);
            }
            FileUtils.moveFile(new File(recordingPath), dest);

            // Stays null if the delete or the move throws.
            result = dest.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Resolves the recording's file path from the MediaStore DATA column, which is index 1 of the
     * projection. Returns null if the query yields no row or no file path.
     */
    public String moveAudioFromRecorder(Intent audioReturnedIntent) {
        String result = null;
        String[] projection = {
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATA};
        // The content URI comes from the returned intent's data.
        Cursor cursor = mContext.getContentResolver().query(audioReturnedIntent.getData(),
                projection, null, null, null);
        if (cursor != null && cursor.moveToFirst() && cursor.getString(1) != null) {
            String dPath = sFilePath;
            File dest = new File(dPath);
            try {
                if (dest.exists()) {
                    FileUtils.forceDelete(dest);
                }
                String recordingPath = cursor.getString(1);

                // Example: target "a.3gpp" and recording "r.amr" make sFilePath "a.amr"; a
                // recording name without an extension keeps ".3gpp".
                String destExt = sFilePath.substring(sFilePath.lastIndexOf('.'));
                String recExt = extension(recordingPath, destExt);

                // keep the extension of the recorded file
                if (!destExt.equalsIgnoreCase(recExt)) {
                    sFilePath = sFilePath.replace(destExt, recExt);
                    dest = new File(sFilePath);
                    dPath = sFilePath;
                }
                FileUtils.moveFile(new File(recordingPath), dest);

                // Points at the renamed target when the extension was changed.
                result = dPath;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The cursor is closed also when the query gave no usable row.
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }
}
