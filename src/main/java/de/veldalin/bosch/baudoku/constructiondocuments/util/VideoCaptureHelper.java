/*
 * Tracks which external-storage videos exist, so that a newly recorded video can be found and
 * taken over, and copies a video picked from the gallery. The constructor snapshots all video IDs
 * into galleryList, so it has to run before the recording starts. Afterwards, captureVideo looks
 * for the first ID missing from that snapshot, copies that file into currentFile and removes the
 * gallery entry. getVideoFromGallery copies the picked file to sFilePath. Both methods may change
 * sFilePath to the source's extension, and that change stays for later calls. The snapshot
 * survives parceling because writeToParcel and the Parcel constructor handle the superclass fields
 * first and the list second.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import de.veldalin.bosch.baudoku.helper.CaptureHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class VideoCaptureHelper extends CaptureHelper {
    private static final String TAG = "VideoCaptureHelper";
    /**
     * IDs of every external video present when fillVideoList last ran; any ID not in here counts
     * as new in captureVideo.
     */
    private ArrayList<Long> galleryList = new ArrayList<Long>();

    public VideoCaptureHelper(Context context, Activity activity, String folderName) {
        super(context, activity, folderName);

        // The snapshot is taken here, so any video recorded after construction is seen as unknown
        // later.
        fillVideoList();
    }

    private VideoCaptureHelper(Parcel in) {
        super(in);
        // Must read in the same order writeToParcel writes: the superclass fields first, then this
        // list.
        galleryList = in.readArrayList(VideoCaptureHelper.class.getClassLoader());
    }

    /**
     * Copies a picked gallery video to sFilePath and returns that path. Returns null if the cursor
     * is null or empty or gives no file path, or if the copy fails.
     */
    public String getVideoFromGallery(Intent videoReturnedIntent) {
        Log.i(TAG, "getVideoFromGallery");
        String path = null;
        String srcPath;
        String destPath;
        String destExt, sourceExt;
        // Only column 1, DATA, is read, as the source file path.
        String[] filePathColumn = {MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA};

        Uri selectedVideo = videoReturnedIntent.getData();
        Cursor c = mContext.getContentResolver().query(selectedVideo, filePathColumn, null, null, null);
        if (c == null) {
            Log.w(TAG, "cursor is null");
        } else {
            if (c.moveToFirst() && c.getString(1) != null) {
                Log.i(TAG, "Cursor opened");
                srcPath = c.getString(1);
                Log.v(TAG, "srcPath: " + srcPath);
                // Gives the destination the source's extension. For example, sFilePath "a.mp4"
                // with a source "b.3gp" becomes "a.3gp"; a source name without one keeps ".mp4".
                destExt = sFilePath.substring(sFilePath.lastIndexOf('.'));
                sourceExt = extension(srcPath, destExt);
                if (!destExt.equalsIgnoreCase(sourceExt)) {
                    sFilePath = sFilePath.replace(destExt, sourceExt);
                }
                // sFilePath keeps the changed extension, so later calls and captureVideo start
                // from it.
                destPath = sFilePath;
                try {
                    FileUtils.copyFile(new File(srcPath), new File(destPath));
                    path = destPath;
                } catch (IOException e) {
                    Log.e(TAG, "Video coping exception", e);
                }
                // The cursor is closed in both branches once it has been read.
                c.close();
            } else {
                Log.w(TAG, "Can not move cursor to first or no file path");
                c.close();
            }
        }
        return path;
    }

    /**
     * Returns currentFile's path only after a successful copy. It returns null when currentFile is
     * null, no unknown video is found, the file is missing, currentFile is not smaller, deleting
     * it fails, or any exception is thrown.
     */
    public String captureVideo() {
        String path = null;
        Cursor c = null;
        try {
            // Column indexes used below: 0 SIZE, 1 DISPLAY_NAME, 2 DATA (file path), 3 _ID.
            String[] projection = {MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID};
            Uri u = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            if (null != currentFile) {
                if (null != u) {
                    // managedQuery ties the cursor to the activity's lifecycle, so it is not
                    // closed in this method.
                    c = mActivity.managedQuery(u, projection, null, null, null);
                }
                if (null != c) {
                    if (c.moveToFirst()) {
                        boolean bFound;
                        // the first gallery video not known at construction time is the recorded one
                        do
                        {
                            bFound = galleryList.contains(c.getLong(3));
                            if (!bFound) {
                                File f = new File(c.getString(2));
                                if (f.exists()) {
                                    // The copy only happens when currentFile is smaller than the
                                    // gallery file. For example, a 0-byte currentFile and a
                                    // 5,000,000-byte entry lead to a copy, while a currentFile of
                                    // equal or larger size is kept as it is.
                                    if (currentFile.length() < c.getLong(0)) {
                                        if (currentFile.delete()) {
                                            try {
                                                String srcPath = c.getString(1);
                                                String destExt = sFilePath.substring(sFilePath.lastIndexOf('.'));
                                                // Here the source extension comes from DISPLAY_NAME,
                                                // not from the file path; a name without one keeps destExt.
                                                String sourceExt = extension(srcPath, destExt);
                                                if (!destExt.equalsIgnoreCase(sourceExt)) {
                                                    sFilePath = sFilePath.replace(destExt, sourceExt);
                                                    // currentFile is rebuilt so that it follows the
                                                    // renamed sFilePath.
                                                    currentFile = new File(sFilePath);
                                                }

                                                // The file was deleted above, so it is created again
                                                // before the channel writes into it.
                                                currentFile.createNewFile();
                                                FileChannel source = null;
                                                FileChannel destination = null;

                                                try {
                                                    source = new FileInputStream(f).getChannel();
                                                    destination = new FileOutputStream(currentFile).getChannel();
                                                    // Copies the whole source, from position 0 up to its
                                                    // size, into the new file.
                                                    destination.transferFrom(source, 0, source.size());
                                                    path = currentFile.getPath();
                                                } finally {
                                                    if (source != null) {
                                                        source.close();
                                                    }
                                                    if (destination != null) {
                                                        destination.close();
                                                    }
                                                }

                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                // The gallery entry is kept: it is the only copy left.
                                                break;
                                            }
                                        }
                                    }
                                }
                                // The gallery entry is deleted unless copying it failed. The loop
                                // then stops, so only the first unknown ID is handled.
                                ContentResolver cr = mContext.getContentResolver();
                                // Deletes by _ID, so only this one gallery row is removed.
                                cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media._ID + "=" + c.getString(3), null);
                                break;
                            }
                        }
                        while (c.moveToNext());

                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including failed cursor reads, turns the result into null.
            path = null;
        }
        return path;
    }

    private void fillVideoList() {
        // Clearing first means that calling this again does not put in duplicate IDs.
        galleryList.clear();
        String[] projection = {MediaStore.Video.Media._ID};
        Cursor c = null;
        Uri u = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        if (null != u) {
            c = mActivity.managedQuery(u, projection, null, null, null);
        }
        if (null != c) {
            if (c.moveToFirst()) {
                do {
                    galleryList.add(c.getLong(0));
                } while (c.moveToNext());

            }
        }
    }

    @Override
    protected String getFileExt() {
        // Default extension for video files; the two copy methods swap sFilePath's extension for
        // the source's when they differ.
        return ".mp4";
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // Written after the superclass fields, matching the read order in the Parcel constructor.
        parcel.writeList(galleryList);
    }

    /**
     * Restores the helper through the private Parcel constructor, so the ID snapshot comes back
     * without querying the gallery again.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                public VideoCaptureHelper createFromParcel(Parcel in) {
                    return new VideoCaptureHelper(in);
                }

                public VideoCaptureHelper[] newArray(int size) {
                    return new VideoCaptureHelper[size];
                }
            };

}
