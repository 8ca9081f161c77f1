package de.veldalin.bosch.baudoku.measuringcamera.task;

import de.veldalin.bosch.baudoku.measuringcamera.dto.RecordedImage;

/**
 * Sends back the loaded image to the requester
 */
public interface LoadImageFromSDCardData {
  /**
   * Called on the UI thread; imageData is null when the given path was empty.
   */
  void onBitmapLoaded(RecordedImage imageData);
}
