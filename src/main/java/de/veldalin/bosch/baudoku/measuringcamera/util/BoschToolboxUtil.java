package de.veldalin.bosch.baudoku.measuringcamera.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.constructiondocuments.ConstructionDocuments;
import de.veldalin.bosch.baudoku.constructiondocuments.EditProject;
import de.veldalin.bosch.baudoku.constructiondocuments.EditReport;
import de.veldalin.bosch.baudoku.constructiondocuments.ProjectDetails;
import de.veldalin.bosch.baudoku.constructiondocuments.ReportDetails;
import de.veldalin.bosch.baudoku.constructiondocuments.ReportsArchive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * This util class provides some basics methods
 */
public class BoschToolboxUtil {

  /**
   * This method returns the path to the application's data folder i.e.:
   * <p/>
   * /data/data/applicationPackage
   *
   * @param context the application's context.
   * @return the application dir path.
   */
  public static String getApplicationDirPath(Context context) {
    PackageManager packageManager = context.getPackageManager();
    String packageName = context.getPackageName();
    PackageInfo packageInfo = null;
    try {
      packageInfo = packageManager.getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return packageInfo.applicationInfo.dataDir;
  }

  /**
   * This method returns the path to the external storage of the app's root dir (e.g. /mnt/sdcard/BaudokuContructor)
   *
   * @param context the application's context.
   * @return the root path.
   */
  public static String getExternalStorageAppRootDir(Context context) {
    // The folder name is the app's label resource, so changing the label moves the whole root
    // folder.
    String rootPath = Environment.getExternalStorageDirectory()
        + File.separator + context.getString(context.getApplicationInfo().labelRes);
    return rootPath;
  }

  /**
   * This method returns the path to the external storage where files for this application could be stored.
   *
   * @param context        the application's context.
   * @param postFolderName the post folder name.
   * @return the external storage dir.
   */
  public static String getExternalStorageDir(Context context, String postFolderName) {
    String subApp;
    // The subfolder depends on the calling activity's class: edit screens use the documents
    // folder, detail and archive screens its export subfolder.
    if (context instanceof EditProject || context instanceof EditReport) {
      // store project / report data temporarily
      subApp = context.getString(R.string.construction_documents_folder);
    } else if (context instanceof ProjectDetails || context instanceof ReportDetails
        || context instanceof ReportsArchive || context instanceof ConstructionDocuments) {
      subApp = context.getString(R.string.construction_documents_folder)
          + File.separator + context.getString(R.string.export_folder);
    } else {
      // Any other context gets a literal "Undefined" folder and a debug log entry.
      subApp = "Undefined";
      Log.d(context.getPackageName(), "Undefined subApp - " + context.getClass().toString());
    }
    String rootPath = getExternalStorageAppRootDir(context);

    //if a .nomedia file wasn't created before, then it's created, so all the files and folders,
    // that are located there will not appear in the media (it can be checked only by scanning with a pc)
    File nomedia = new File(rootPath + File.separator + ".nomedia");
    // The root folder and .nomedia are created on first use; a failed creation is only logged and
    // the path is still returned.
    if (!nomedia.exists()) {
      try {
        //create folder structure
        nomedia.getParentFile().mkdirs();
        //create blank file if it doesn't exist
        nomedia.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // getCapturedImagesDirectory passes a name that starts with a separator, so its result holds
    // two separators at that point.
    return rootPath + File.separator + subApp + File.separator + postFolderName;
  }

  /**
   * This method returns the path to the external directory for saving captured images.
   *
   * @param context the application's context.
   * @return the captured iamge dir.
   */
  public static String getCapturedImagesDirectory(Context context) {
    return getExternalStorageDir(context, File.separator + context.getResources().getString(R.string.captured_images));
  }

  /**
   * Decodes at a fixed quarter of each side, e.g. 4000x3000 becomes 1000x750; returns null if the
   * file cannot be opened or read.
   */
  public static Bitmap decodeFile(File f) {
    Bitmap b = null;

    try {
      //Decode image size
      BitmapFactory.Options o = new BitmapFactory.Options();
      o.inJustDecodeBounds = true;

      FileInputStream fis = new FileInputStream(f);
      BitmapFactory.decodeStream(fis, null, o);
      fis.close();

      // The decoder works in powers of two, so 4 keeps one sixteenth of the pixels.
      int scale = 4;

      //Decode with inSampleSize
      BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
      scaledOptions.inSampleSize = scale;
      fis = new FileInputStream(f);
      b = BitmapFactory.decodeStream(fis, null, scaledOptions);
      fis.close();
    } catch (IOException e) {
    }
    return b;
  }
}
