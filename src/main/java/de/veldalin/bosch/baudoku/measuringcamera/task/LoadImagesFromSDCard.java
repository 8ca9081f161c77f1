/*
 * Runs off the UI thread to turn a captured JPEG into a measured, downscaled image for an optional
 * listener. doInBackground takes the image path, redraws the "_toolbox" copy from the original
 * bitmap and its sibling .json measure when needed, then decodes that copy at reduced size.
 * onPostExecute delivers the result on the UI thread, or null for an empty path.
 */
package de.veldalin.bosch.baudoku.measuringcamera.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import de.veldalin.bosch.baudoku.measuringcamera.dto.Measure;
import de.veldalin.bosch.baudoku.measuringcamera.dto.RecordedImage;
import de.veldalin.bosch.baudoku.measuringcamera.util.BoschToolboxUtil;
import de.veldalin.bosch.baudoku.measuringcamera.view.MeasureImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;

/**
 * Load Image from the given sdcard location
 */
public class LoadImagesFromSDCard extends AsyncTask<String, Void, RecordedImage> {

  public static final String IMAGE_SUFFIX = "_toolbox";

  private Context context;

  private LoadImageFromSDCardData mListener;

  /**
   * Constructor. It sets the global {@link Context}
   *
   * @param context the application's context.
   * @param listener receives the loaded image, may be null.
   */
  public LoadImagesFromSDCard(Context context, LoadImageFromSDCardData listener) {
    this.context = context;
    mListener = listener;
  }


  @Override
  protected RecordedImage doInBackground(String... params) {

    RecordedImage image = null;

    String path = params[0];
    if (path.length() > 0) {
      File imgFile = new File(path);

      // For "/x/img.jpg" this gives "/x/img_toolbox.jpg" and "/x/img.json"; replace changes every
      // ".jpg" in the path, not only the extension.
      File imageMeasured = new File(path.replace(".jpg", IMAGE_SUFFIX + ".jpg"));
      File jsonFile = new File(path.replace(".jpg", ".json"));  // json
      // A missing json has lastModified 0, so the age test fails and the copy is redrawn only when
      // it is absent.
      if (!imageMeasured.exists() || (Calendar.getInstance().getTimeInMillis() - jsonFile.lastModified() < 5000)) {
      // render the measured image if it is missing or the measure json was modified within the last 5 seconds
        try {
          BitmapFactory.Options op = new BitmapFactory.Options();
          // Full resolution, so the measure overlay is drawn on the original pixel grid.
          op.inSampleSize = 1;
          Bitmap b = BitmapFactory.decodeFile(path, op);

          // get json
          FileInputStream fis = new FileInputStream(jsonFile);
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          byte[] buffer = new byte[4096];
          int read = 0;
          while ((read = fis.read(buffer)) != -1) {
            baos.write(buffer, 0, read);
          }
          fis.close();
          baos.close();

          Measure m = Measure.load(baos.toString());
          Bitmap bMeasured = MeasureImageView.getImage(context.getResources(), b, m);

          FileOutputStream fos = new FileOutputStream(imageMeasured);
          bMeasured.compress(Bitmap.CompressFormat.JPEG, 90, fos);
          fos.flush();
          fos.close();
          // Both bitmaps are freed once the JPEG is written, since only the file is reused.
          bMeasured.recycle();
          b.recycle();
        } catch (Throwable t) {
          t.printStackTrace();
        }

      }
      Bitmap loadedScaledBitmap = BoschToolboxUtil.decodeFile(imageMeasured);
      image = new RecordedImage(loadedScaledBitmap, path);
    }
    return image;
  }

  @Override
  protected void onPostExecute(RecordedImage result) {
    super.onPostExecute(result);
    if (mListener != null) {
      mListener.onBitmapLoaded(result);
    }
  }
}
