/*
 * Maps each incoming view property, identified by its name string, to the matching typed setter on
 * the wrapped view manager, converting the loosely typed value first. When a value is null, string
 * props get null, numeric props get 0 and boolean props get false before the setter is called.
 * Color props are resolved through ColorPropConverter using the view's context. Numbers are
 * handled as Double and narrowed when the setter takes an int. Names not listed here fall through
 * to the base delegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.BaseViewManagerInterface;

/**
 * U must satisfy both interfaces so that mViewManager offers the camera setters called here as
 * well as the base ones used by the superclass.
 */
public class CKCameraManagerDelegate<T extends View, U extends BaseViewManagerInterface<T> & CKCameraManagerInterface<T>>
    extends BaseViewManagerDelegate<T, U> {
  public CKCameraManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    // String switch compares by equals, so a prop name must match a case exactly, including letter
    // case, or it reaches the default branch.
    switch (propName) {
      case "cameraType":
        mViewManager.setCameraType(view, value == null ? null : (String) value);
        break;
      case "flashMode":
        mViewManager.setFlashMode(view, value == null ? null : (String) value);
        break;
      case "focusMode":
        mViewManager.setFocusMode(view, value == null ? null : (String) value);
        break;
      case "frameColor":
        // The converted color is resolved against the view's own context.
        mViewManager.setFrameColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "laserColor":
        mViewManager.setLaserColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "maxZoom":
        mViewManager.setMaxZoom(view, value == null ? 0 : ((Double) value).doubleValue());
        break;
      case "outputPath":
        mViewManager.setOutputPath(view, value == null ? null : (String) value);
        break;
      case "ratioOverlay":
        mViewManager.setRatioOverlay(view, value == null ? null : (String) value);
        break;
      case "ratioOverlayColor":
        mViewManager.setRatioOverlayColor(view, ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "resetFocusTimeout":
        // intValue truncates toward zero, so 1500.7 becomes 1500 and -0.5 becomes 0.
        mViewManager.setResetFocusTimeout(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "resetFocusWhenMotionDetected":
        // Unboxing cast; a non-null value that is not a Boolean throws ClassCastException.
        mViewManager.setResetFocusWhenMotionDetected(view, value == null ? false : (boolean) value);
        break;
      case "resizeMode":
        mViewManager.setResizeMode(view, value == null ? null : (String) value);
        break;
      case "scanBarcode":
        mViewManager.setScanBarcode(view, value == null ? false : (boolean) value);
        break;
      case "scanThrottleDelay":
        mViewManager.setScanThrottleDelay(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "shutterAnimationDuration":
        mViewManager.setShutterAnimationDuration(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "shutterPhotoSound":
        mViewManager.setShutterPhotoSound(view, value == null ? false : (boolean) value);
        break;
      case "showFrame":
        mViewManager.setShowFrame(view, value == null ? false : (boolean) value);
        break;
      case "torchMode":
        mViewManager.setTorchMode(view, value == null ? null : (String) value);
        break;
      case "zoom":
        mViewManager.setZoom(view, value == null ? 0 : ((Double) value).doubleValue());
        break;
      case "zoomMode":
        mViewManager.setZoomMode(view, value == null ? null : (String) value);
        break;
      default:
        // Unmatched names go to BaseViewManagerDelegate, which handles the common view props.
        super.setProperty(view, propName, value);
    }
  }
}
