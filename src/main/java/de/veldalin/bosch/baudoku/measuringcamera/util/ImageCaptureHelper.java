package de.veldalin.bosch.baudoku.measuringcamera.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import de.veldalin.bosch.baudoku.helper.CaptureHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * This helper class deals with capturing images from the camera or from the file browser encapsulating all the used logic.
 */
public class ImageCaptureHelper extends CaptureHelper {
  /**
   * MediaStore IDs present at construction; the first ID not in this list is taken as the newly
   * captured photo.
   */
  private ArrayList<Long> galleryList = new ArrayList<Long>();

  public ImageCaptureHelper(Context context, Activity activity, String directory, boolean moveToSDCard) {
    super(context, activity, directory);
    fillPhotoList();
  }

  private ImageCaptureHelper(Parcel in) {
    super(in);
    // Read order must match writeToParcel: superclass fields first, then the ID list.
    galleryList = in.readArrayList(ImageCaptureHelper.class.getClassLoader());
  }

  /**
   * This parcelable stuff is used to be able that this class can be passed to intents
   * do not change anything here unless you know what you are doing.
   */
  public static final Parcelable.Creator CREATOR = new Parcelable.Creator<ImageCaptureHelper>() {
    public ImageCaptureHelper createFromParcel(Parcel in) {
      return new ImageCaptureHelper(in);
    }

    public ImageCaptureHelper[] newArray(int size) {
      return new ImageCaptureHelper[size];
    }
  };

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    super.writeToParcel(parcel, flags);
    parcel.writeList(galleryList);
  }

  /**
   * Returns currentFile's path only when a larger gallery copy was copied into it; otherwise null.
   */
  public String captureImage() {

    String path = null;
    try {
      String[] projection = {
          MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};

      Cursor c = null;
      Uri u = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

      if (currentFile != null) {

        // The gallery is only searched once the camera has written something into currentFile.
        if (u != null && currentFile.length() > 0) {
          c = mActivity.managedQuery(u, projection, null, null, null);
        }

        if (c != null) {
          if (c.moveToFirst()) {
            do {
              // Columns follow the projection order: 0 is SIZE, 2 is DATA, 3 is _ID.
              boolean bFound = galleryList.contains(c.getLong(3));
              if (!bFound) {
                // the photo is not in the gallery list -> use this photo
                File f = new File(c.getString(2));

                // Copies only when the gallery file is larger than what the camera wrote, e.g. a 2
                // MB gallery entry over a 300 KB file.
                if (f.exists() && currentFile.length() < c.getLong(0)) {
                  // the image taken from gallery is bigger -> copy it
                  if (currentFile.delete()) {
                    // if file is deleted -> create new file and save image from gallery into file
                    try {
                      currentFile.createNewFile();
                      FileChannel source = null;
                      FileChannel destination = null;
                      try {
                        source = new FileInputStream(f).getChannel();
                        destination = new FileOutputStream(currentFile).getChannel();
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
                      // The camera file is gone, so the gallery entry is kept.
                      break;
                    }
                  }
                }
                // The new gallery row is removed unless its copy failed, also when nothing was
                // copied, and the search stops at the first unknown ID.
                ContentResolver cr = mContext.getContentResolver();
                cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=" + c.getString(3), null);
                break;
              }
            } while (c.moveToNext());
          }
        }
      }

    } catch (Exception e) {
      // Any failure, including a query error, yields null.
      path = null;
    }

    return path;
  }

  /**
   * Fills the reference list with all IDs that are currently in the library. This list is used to get the last added image.
   */
  private void fillPhotoList() {
    this.galleryList.clear();

    String[] projection = {MediaStore.Images.Media._ID};

    Cursor c = null;
    Uri u = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    if (u != null) {
      c = mActivity.managedQuery(u, projection, null, null, null);
    }

    if (c != null) {
      if (c.moveToFirst()) {
        do {
          galleryList.add(c.getLong(0));
        } while (c.moveToNext());
      }
    }
  }

  /**
   * Copies the chosen image to sFilePath; that path is returned even when the query found no row
   * and nothing was written.
   */
  public String getImageFromGallery(Intent imageReturnedIntent) {
    Uri imageUri = imageReturnedIntent.getData();
    String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
    Cursor c = mContext.getContentResolver().query(imageUri, projection, null, null, null);

    //determine the destination path
    String destPath = sFilePath;

    if (c != null && c.moveToFirst()) {
      // retrieve selcted itamge from gallery
      try {
        InputStream input = mContext.getContentResolver().openInputStream(imageUri);

        File f = new File(destPath);
        OutputStream output = new FileOutputStream(f);

        try {
          byte[] buffer = new byte[1024];
          int bytesRead = 0;
          // read returns -1 only at the end, so a zero-byte read keeps looping without writing.
          while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
            output.write(buffer, 0, bytesRead);
          }
          output.close();
          input.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      }
    }
    if (c != null) {
      c.close();
    }

    return destPath;
  }

  @Override
  protected String getFileExt() {
    return ".jpg";
  }
}
