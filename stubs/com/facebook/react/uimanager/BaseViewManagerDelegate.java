// Stand-in for React Native (not served by any registry here): the base of generated delegates.
package com.facebook.react.uimanager;

import android.view.View;

/**
 * Sets props on views through the view manager; this stand-in knows no shared props.
 */
public abstract class BaseViewManagerDelegate<T extends View, U extends BaseViewManagerInterface<T>> {
  protected final U mViewManager;

  public BaseViewManagerDelegate(U viewManager) {
    mViewManager = viewManager;
  }

  public void setProperty(T view, String propName, Object value) {
  }
}
