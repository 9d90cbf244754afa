/*
 * Declares one setter per prop of the camera view, each taking the view and the prop's new value.
 * String and color props use nullable boxed types so a value can be absent. Booleans, ints and
 * doubles are primitives and always carry a value.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

/**
 * The camera view's props as the code generator declares them: one setter per prop.
 */
public interface CKCameraManagerInterface<T extends View> {
  /**
   * The String props take null when the prop is unset.
   */
  void setCameraType(T view, @Nullable String value);
  void setFlashMode(T view, @Nullable String value);
  void setFocusMode(T view, @Nullable String value);
  /**
   * Colors are nullable Integer values, so null clears a color instead of meaning 0.
   */
  void setFrameColor(T view, @Nullable Integer value);
  void setLaserColor(T view, @Nullable Integer value);
  /**
   * The zoom props take double values, while timeouts, delays and durations take int values.
   */
  void setMaxZoom(T view, double value);
  void setOutputPath(T view, @Nullable String value);
  void setRatioOverlay(T view, @Nullable String value);
  void setRatioOverlayColor(T view, @Nullable Integer value);
  void setResetFocusTimeout(T view, int value);
  void setResetFocusWhenMotionDetected(T view, boolean value);
  void setResizeMode(T view, @Nullable String value);
  void setScanBarcode(T view, boolean value);
  void setScanThrottleDelay(T view, int value);
  void setShutterAnimationDuration(T view, int value);
  void setShutterPhotoSound(T view, boolean value);
  void setShowFrame(T view, boolean value);
  void setTorchMode(T view, @Nullable String value);
  void setZoom(T view, double value);
  void setZoomMode(T view, @Nullable String value);
}
