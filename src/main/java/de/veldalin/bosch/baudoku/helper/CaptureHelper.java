/*
 * Holds one capture target. The constructor builds a timestamped path in a directory with the
 * subclass's extension, creates that empty file and keeps a file Uri to it. Path, file and Uri go
 * through a Parcel, but the Activity and Context do not, so after reading from a Parcel,
 * reinitialize must supply them again. Subclasses supply the extension through getFileExt.
 */
package de.veldalin.bosch.baudoku.helper;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class CaptureHelper implements Parcelable {

    protected String sFilePath = "";

    protected Activity mActivity;

    protected Context mContext;

    protected File currentFile = null;

    protected Uri currentUri = null;


    public CaptureHelper(Context context, Activity activity, String directory){
        mActivity = activity;
        mContext = context;

        // getFileExt runs here, inside the superclass constructor, before any subclass fields are
        // initialised, so it must not depend on them.
        setsFilePath(getFileString(directory));
    }
    protected CaptureHelper(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Restores the references a Parcel cannot carry; file, path and Uri stay as they were read.
     */
    public void reinitialize(Context context, Activity activity){
        this.mActivity = activity;
        this.mContext = context;
    }

    public Uri getCurrentUri(){
        return currentUri;
    }

    /**
     * Replaces only the Uri; sFilePath and currentFile keep the file made by the constructor.
     */
    public void setFileUri(Uri uri){
        currentUri = uri;
    }

    private void setsFilePath(String fSFilePath) {
        sFilePath = fSFilePath;
        currentFile = null;
        currentUri = null;
        // An empty path leaves both file and Uri null.
        if ( !sFilePath.equalsIgnoreCase(""))
        {
            currentFile = new File(sFilePath);
            try {
                // createNewFile keeps an existing file as it is; an IOException is only printed
                // and the Uri is set anyway.
                currentFile.getParentFile().mkdirs();
                currentFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            currentUri = Uri.fromFile(currentFile);
        }
    }
    protected abstract String getFileExt();
    /**
     * Builds a timestamped file path inside the given directory.
     */
    private String getFileString(String sPATH){

        File path = new File(sPATH);
        if (!path.exists())
        {
            // mkdir creates only the last folder; missing parents are made later by mkdirs in
            // setsFilePath.
            path.mkdir();
        }
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale; names are unique only
        // to the second.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        String sTime                = dateFormat.format(new Date(System.currentTimeMillis()));
        File   file                 = new File(path, sTime + getFileExt());

        return file.getPath();

    }

    /**
     * The extension of a file path or name, dot included, or fallback when its name has none.
     * Example: "/a.b/clip.3gp" gives ".3gp", "/a.b/clip" gives fallback.
     */
    protected static String extension(String path, String fallback) {
        // A dot before the last slash lies in a folder name and is ignored.
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') ? path.substring(dot) : fallback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the same order in which readFromParcel reads them back.
        dest.writeString(sFilePath);
        dest.writeSerializable(currentFile);
        dest.writeParcelable(currentUri, 0);
    }

    private void readFromParcel(Parcel in){
        sFilePath = in.readString();
        currentFile = (File) in.readSerializable();
        currentUri = in.readParcelable(Uri.class.getClassLoader());
    }
}
