/*
 * Manages photo files on external storage, where each JPEG may have two companion files with the
 * same base name: a JSON file and a "_toolbox.jpg" measured image. Rename, delete and move build
 * the companion paths by replacing ".jpg" in the image path and handle the three files together;
 * move does this on a background thread. Directory listing either returns the image paths or
 * starts one LoadImagesFromSDCard task per image. Bitmap decoding tries full resolution first and,
 * when memory runs out, retries with ever larger power-of-two sample sizes; rotateImage uses that
 * decoding to turn the EXIF orientation into actual pixel rotation.
 */
package de.veldalin.bosch.baudoku.measuringcamera.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.measuringcamera.dto.RecordedImage;
import de.veldalin.bosch.baudoku.measuringcamera.task.LoadImageFromSDCardData;
import de.veldalin.bosch.baudoku.measuringcamera.task.LoadImagesFromSDCard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ImageHelper {
    /**
     * Different image file suffix
     */
    public static String SUFFIX_JPG = ".jpg";
    /**
     * Only getImageNameNoExtensionFromImagePath reads the PNG, BMP and GIF suffixes; listing,
     * renaming, moving and deleting handle ".jpg" files only.
     */
    public static String SUFFIX_PNG = ".png";
    public static String SUFFIX_BMP = ".bmp";
    public static String SUFFIX_GIF = ".gif";

    /**
     * JSON file suffix
     */
    public static String SUFFIX_JSON = ".json";

    /**
     * Measured image file suffix
     */
    public static String SUFFIX_MEASURED = "_toolbox.jpg";

    private static final boolean IS_EXECUTOR_AVAILABLE = Build.VERSION.SDK_INT >= 11;
    /**
     * Selects the branch in requestMediaScan: the mount broadcast is used only below API level 19,
     * and newer levels use MediaScannerConnection.
     */
    private static final boolean CAN_SEND_ACTION_MEDIA_MOUNTED_BROADCAST = Build.VERSION.SDK_INT < 19;

    /**
     * Ask the media scanner to rescan the external storage.
     */
    public static void requestMediaScan(final Activity activity) {
        // Both branches scan the whole external storage root rather than a single file. Null mime
        // types let the scanner go by file extension, and the null callback means the caller gets
        // no completion notice.
        if (CAN_SEND_ACTION_MEDIA_MOUNTED_BROADCAST) {
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                    + Environment.getExternalStorageDirectory())));
        } else {
            MediaScannerConnection.scanFile(activity.getApplicationContext(),
                    new String[]{Environment.getExternalStorageDirectory().toString()}, /* mimeTypes */null, null);
        }
    }

    /**
     * Returns a new instance
     */
    public ImageHelper getInstance() {
        // Each call creates a new object. All members are static, so the instances hold no state
        // of their own.
        return new ImageHelper();
    }

    /**
     * Rename an image, JSON file and measured image file
     *
     * @param oldImageFile
     * @param newFileNameNoExtension
     * @return
     */
    public static boolean renameImage(Context context, File oldImageFile, String newFileNameNoExtension) {
        boolean renameImageResult = false;
        String oldFilePath, oldJSONPath, oldMeasuredPath, oldFileName, oldJSONName, oldMeasuredName;

        oldFilePath = oldImageFile.getPath();
        // For "/sd/pics/a.jpg" the last separator is at 8, so the name starts at 9 and the
        // directory below is "/sd/pics", without a trailing separator.
        int oldFileNameStart = oldFilePath.lastIndexOf(File.separator) + 1;

        String imageFileDirectory = (String) oldFilePath.subSequence(0, oldFileNameStart - 1);

        // The rename proceeds only if the new name is non-empty, the source exists and the
        // directory has no "<newName>.jpg" yet. Any other case falls through to the failure toast.
        if (newFileNameNoExtension != null
                && !newFileNameNoExtension.equals("")
                && oldImageFile.exists()
                && !checkExistingImageNamesInDirectory(newFileNameNoExtension, imageFileDirectory)) {
            // A typed extension is stripped, e.g. "b.jpg" becomes "b". String.replace removes
            // every occurrence, not just a trailing one.
            if (newFileNameNoExtension.contains(SUFFIX_JPG)) {
                newFileNameNoExtension = newFileNameNoExtension.replace(SUFFIX_JPG, "");
            }

            // String.replace changes every ".jpg" in the path, e.g. "/sd/pics/a.jpg" gives
            // "/sd/pics/a.json" and "/sd/pics/a_toolbox.jpg".
            oldJSONPath = oldFilePath.replace(SUFFIX_JPG, SUFFIX_JSON);
            oldMeasuredPath = oldFilePath.replace(SUFFIX_JPG, SUFFIX_MEASURED);

            // oldFileNameStart also marks the name in the companion paths, as long as only the
            // file name part contains ".jpg".
            oldFileName = oldFilePath.substring(oldFileNameStart);
            oldJSONName = oldJSONPath.substring(oldFileNameStart);
            oldMeasuredName = oldMeasuredPath.substring(oldFileNameStart);

            File oldJSONFile = new File(oldJSONPath);
            File oldMeasuredFile = new File(oldMeasuredPath);

            // The old name is swapped for the new one in the full path, e.g. "/sd/pics/a.jpg" with
            // "b" gives "/sd/pics/b.jpg".
            File newImageFile = new File(oldFilePath.replace(oldFileName, newFileNameNoExtension + SUFFIX_JPG));
            try {
                // The image moves first and the result becomes true right away. A later failure on
                // a companion still returns true and leaves that companion under its old name. A
                // failure on the image itself keeps false. Both exceptions end silently in the
                // empty catch.
                FileUtils.moveFile(oldImageFile, newImageFile);
                renameImageResult = true;

                if (oldJSONFile.exists()) {
                    File newJSONFile = new File(oldJSONPath.replace(oldJSONName, newFileNameNoExtension + SUFFIX_JSON));
                    FileUtils.moveFile(oldJSONFile, newJSONFile);
                }

                if (oldMeasuredFile.exists()) {
                    File newMeasuredFile = new File(oldMeasuredPath.replace(oldMeasuredName, newFileNameNoExtension + SUFFIX_MEASURED));
                    FileUtils.moveFile(oldMeasuredFile, newMeasuredFile);
                }
            } catch (Exception e) {

            }
        }

        // A null context lets callers rename without any UI feedback. With a context, a failure
        // always shows the invalid-name toast.
        if ((renameImageResult == false) && (context != null)) {
            Toast.makeText(context, context.getResources().getString(R.string.invalid_file_name), Toast.LENGTH_SHORT).show();
        }

        return renameImageResult;
    }

    /**
     * Delete an image, JSON file and measured image file
     *
     * @param imagePath
     */
    public static void deleteImage(String imagePath) {
        // Each of the three files is deleted only if it exists, and the boolean results of delete
        // are ignored. The companion paths come from replacing ".jpg", so the path is expected to
        // end in ".jpg".
        File image = new File(imagePath);
        if (image.exists()) {
            image.delete();
        }

        File json = new File(imagePath.replace(SUFFIX_JPG, SUFFIX_JSON));
        if (json.exists()) {
            json.delete();
        }

        File measured = new File(imagePath.replace(SUFFIX_JPG, SUFFIX_MEASURED));
        if (measured.exists()) {
            measured.delete();
        }
    }

    /**
     * Move an image, JSON file and measured image file
     *
     * @param recordedImage
     * @param targetDirectory
     */
    public static boolean moveImage(Context context, RecordedImage recordedImage, String targetDirectory) {
        boolean moveImageResult;

        // Rejects the image's own directory as target.
        if (targetDirectory.equals("") || recordedImage.getPath().equals(targetDirectory + recordedImage.getName())) {
            Toast.makeText(context, context.getResources().getString(R.string.invalid_folder_name), Toast.LENGTH_SHORT).show();
            moveImageResult = false;
        } else {
            // true only means the thread was started; the files move later and the caller is not
            // notified. targetDirectory is joined to the name without a separator, so it must end
            // with one, as the equality check above also assumes.
            new MoveImageThread(recordedImage, targetDirectory).start();
            moveImageResult = true;
        }

        return moveImageResult;
    }

    /**
     * Load all images from the given directory
     *
     * @param loadImageFromSDCardData
     * @param targetDirectoryPath
     */
    public static void loadImages(Context context,
                                  LoadImageFromSDCardData loadImageFromSDCardData,
                                  String targetDirectoryPath) {
        File extDir = new File(targetDirectoryPath);

        if (!extDir.exists()) {
            // Creating a missing directory makes listFiles return an empty array instead of null
            // in the normal case.
            extDir.mkdirs();
        }

        File[] images = extDir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                // Measured images also end in ".jpg", so they must be excluded explicitly. The
                // match is case-sensitive, so ".JPG" files are skipped.
                return filename.endsWith(SUFFIX_JPG) && !filename.endsWith(SUFFIX_MEASURED);
            }
        });

        // listFiles returns null when the path is not a readable directory, and then no task
        // starts.
        if (images != null) {
            for (File inFile : images) {
                if (inFile.isFile()) {
                    // Each image gets its own task, so the images load independently and the code
                    // sets no completion order.
                    new LoadImagesFromSDCard(context, loadImageFromSDCardData).execute(inFile.getPath());
                }
            }
        }
    }

    /**
     * Check existing image names in the given directory
     *
     * @param imageName
     * @param targetDirectory
     * @return
     */
    public static boolean checkExistingImageNamesInDirectory(final String imageName, String targetDirectory) {
        File imageFileDir = new File(targetDirectory);

        File[] files = imageFileDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Only an exact, case-sensitive "<imageName>.jpg" counts. Other extensions with
                // the same base name do not block a name.
                return (filename.equals(imageName + SUFFIX_JPG));
            }
        });

        return files.length > 0;
    }

    /**
     * Get image name (exclude extension) from the image's path
     *
     * @param imagePath
     * @return
     */
    public static String getImageNameNoExtensionFromImagePath(String imagePath) {
        int imageNameStartPos = imagePath.lastIndexOf(File.separator) + 1;
        int imageNameEndPos;

        // For "/sd/pics/Photo.PNG" the lowercased path ends with ".png" and its index is 14, so
        // the name is "Photo". Any other path falls to the JPG branch, where indexOf returns -1 if
        // ".jpg" is absent, and substring then throws.
        if (imagePath.toLowerCase().endsWith(SUFFIX_PNG)) {
            imageNameEndPos = imagePath.toLowerCase().indexOf(SUFFIX_PNG);

        } else if (imagePath.toLowerCase().endsWith(SUFFIX_BMP)) {
            imageNameEndPos = imagePath.toLowerCase().indexOf(SUFFIX_BMP);

        } else if (imagePath.toLowerCase().endsWith(SUFFIX_GIF)) {
            imageNameEndPos = imagePath.toLowerCase().indexOf(SUFFIX_GIF);

        } else {
            imageNameEndPos = imagePath.toLowerCase().indexOf(SUFFIX_JPG);
        }

        String name = imagePath.substring(imageNameStartPos, imageNameEndPos);

        return name;
    }

    /**
     * Get image name (include extension) from the image's path
     *
     * @param imagePath
     * @return
     */
    public static String getImageNameAndExtensionFromImagePath(String imagePath) {
        // A path without a separator gives lastIndexOf -1, so the start is 0 and the whole string
        // is returned.
        int imageNameStartPos = imagePath.lastIndexOf(File.separator) + 1;
        String name = imagePath.substring(imageNameStartPos);

        return name;
    }

    /**
     * Get image paths from the given directory
     *
     * @param directoryPath
     */
    public static List<String> getImagePathsFromDirectory(String directoryPath) {
        // Uses the same filter and directory creation as loadImages but runs synchronously. The
        // list is empty when listing fails.
        List<String> images = new ArrayList<String>();

        File imageDir = new File(directoryPath);

        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }

        File[] files = imageDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(SUFFIX_JPG) && !filename.endsWith(SUFFIX_MEASURED);
            }
        });

        if (files != null) {
            for (File inFile : files) {
                if (inFile.isFile()) {
                    images.add(inFile.getPath());
                }
            }
        }

        return images;
    }

    /**
     * Rotate an image
     *
     * @param path
     * @return
     */
    public static boolean rotateImage(String path) {
        boolean success = false;

        try {
            // Decodes at full resolution, so the file written back below keeps the original's size.
            Bitmap b = decodeBitmap(path);
            if (b != null) {
                ExifInterface exif = new ExifInterface(path);
                // A missing tag reads as UNDEFINED and, like flips, still enters this branch.
                // Values other than the three rotations leave the matrix at identity.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                    Matrix matrix = new Matrix();
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.postRotate(90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix.postRotate(180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix.postRotate(270);
                            break;
                    }
                    // A 90 or 270 degree rotation swaps the sides, e.g. 4000x3000 becomes
                    // 3000x4000. The true flag turns on filtering during the transform.
                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                }
                // write new exif data
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                FileOutputStream fos = new FileOutputStream(new File(path));
                // Each call re-encodes at quality 90, even when the orientation was already
                // NORMAL, so repeated calls lose quality.
                b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();
                b.recycle();
                exif.saveAttributes();
                success = true;
            }
        } catch (IOException e) {
            // Only IOException is caught; an OutOfMemoryError from createBitmap reaches the
            // caller.
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Create a high-quality bitmap and rescale the image if the memory is low
     *
     * @param photoPath
     * @return
     */
    public static Bitmap decodeBitmap(String photoPath) {
        // A sample size of 1 decodes every pixel; only a memory failure leads to a smaller result.
        return decodeBitmap(photoPath, 1);
    }

    /**
     * Create a bitmap and rescale the image if the memory is low
     *
     * @param photoPath
     * @param inSampleSize
     * @return
     */
    private static Bitmap decodeBitmap(String photoPath, int inSampleSize) {
        Bitmap bitmap;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 halves each side, e.g. 4000x3000 becomes 2000x1500, a quarter of
            // the memory.
            options.inSampleSize = inSampleSize;

            // decodeFile returns null for a missing or undecodable file, and rotateImage checks
            // for that.
            bitmap = BitmapFactory.decodeFile(photoPath, options);

        } catch (OutOfMemoryError e) {
            System.gc();

            // System.gc is only a hint. The retry aims for a longer side below 800 pixels.
            bitmap = decodeBitmapDownsized(photoPath, 800);
        }

        return bitmap;
    }

    /**
     * Create a bitmap and downsize the image if the memory is low
     *
     * @param photoPath
     * @param downSize
     * @return
     */
    private static Bitmap decodeBitmapDownsized(String photoPath, int downSize) {
        Bitmap bitmap;

        try {
            bitmap = downsizeImage(photoPath, downSize);

        } catch (OutOfMemoryError e) {
            System.gc();

            // Each retry lowers the target by 100, which helps only when it crosses a power-of-two
            // step. For a longer side of 4000, targets 800 and 700 both give sample size 8, and
            // 500 gives 16.
            downSize = downSize - 100;

            bitmap = decodeBitmapDownsized(photoPath, downSize);
        }

        return bitmap;
    }

    public static Bitmap mergeBitmap(Bitmap targetBitmap, Bitmap addedBitmap) {
        if (targetBitmap == null) {
            // A null target is replaced by a blank 640x480 ARGB canvas. The target is drawn on in
            // place and returned, so it must be mutable for Canvas.
            targetBitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(targetBitmap);

        // Centers the added bitmap, e.g. 200x100 on 640x480 lands at (220, 190). A larger bitmap
        // gets negative offsets and is clipped.
        canvas.drawBitmap(addedBitmap, targetBitmap.getWidth() / 2f - addedBitmap.getWidth() / 2f,
                targetBitmap.getHeight() / 2f - addedBitmap.getHeight()
                        / 2f, null);

        return targetBitmap;
    }

    /**
     * Downsize an image if the memory is low
     *
     * @param photoPath
     * @param downSize
     * @return
     * @throws OutOfMemoryError
     */
    private static Bitmap downsizeImage(String photoPath, int downSize) throws OutOfMemoryError {
        // get image size
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        // This first pass reads only outWidth and outHeight, without allocating pixels.
        bmpFactoryOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(photoPath, bmpFactoryOptions);

        int bigger;

        if (bmpFactoryOptions.outHeight > bmpFactoryOptions.outWidth) {
            bigger = bmpFactoryOptions.outHeight;
        } else {
            bigger = bmpFactoryOptions.outWidth;
        }

        // double the sample size until the larger side drops below downSize
        int howmany = 1;
        // With a longer side of 4000 and downSize 800, the sample size goes 1, 2, 4, 8 and stops
        // because 4000/8 = 500 is below 800.
        while (bigger / howmany >= downSize) {
            howmany *= 2;
        }

        BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
        scaledOptions.inSampleSize = howmany;

        return BitmapFactory.decodeFile(photoPath, scaledOptions);
    }

    /**
     * Thread for move an image, JSON and measured image file
     */
    private static class MoveImageThread extends Thread {
        private RecordedImage recordedImage;
        private String targetDirectory;

        public MoveImageThread(RecordedImage recordedImage, String targetDirectory) {
            this.recordedImage = recordedImage;
            this.targetDirectory = targetDirectory;
        }

        @Override
        public void run() {
            // Thread.run does nothing here, since no Runnable was passed in.
            super.run();

            // The names starting with "target" hold the source paths; the companion paths come
            // from replacing ".jpg" as elsewhere in this class.
            String targetImageFilePath = recordedImage.getPath();
            String targetJSONFilePath = targetImageFilePath.replace(SUFFIX_JPG, SUFFIX_JSON);
            String targetMeasuredImageFilePath = targetImageFilePath.replace(SUFFIX_JPG, SUFFIX_MEASURED);

            File targetImageFile = new File(targetImageFilePath);
            File targetJSONFile = new File(targetJSONFilePath);
            File targetMeasuredImageFile = new File(targetMeasuredImageFilePath);

            try {
                if (targetImageFile.exists()) {
                    File destinationImageFile = new File(targetDirectory + recordedImage.getName());
                    // commons-io moveFile throws when the destination exists. The catch below then
                    // stops all remaining moves, so a failed image move leaves both companions in
                    // place.
                    FileUtils.moveFile(targetImageFile, destinationImageFile);
                }

                if (targetJSONFile.exists()) {
                    // The companions are named from getCleanName() plus their suffix, while the
                    // image keeps getName().
                    File destinationJSONFile = new File(targetDirectory + recordedImage.getCleanName() + SUFFIX_JSON);
                    FileUtils.moveFile(targetJSONFile, destinationJSONFile);
                }

                if (targetMeasuredImageFile.exists()) {
                    File destinationMeasuredImageFile = new File(targetDirectory + recordedImage.getCleanName() + SUFFIX_MEASURED);
                    FileUtils.moveFile(targetMeasuredImageFile, destinationMeasuredImageFile);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
