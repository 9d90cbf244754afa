// Stand-in for React Native (not served by any registry here): the members this project calls.
package com.facebook.react.uimanager;

import android.view.View;

/**
 * A manager of one kind of native view: its name for JavaScript and how a view is made.
 */
public abstract class SimpleViewManager<T extends View> {
  public abstract String getName();

  public abstract T createViewInstance(ThemedReactContext reactContext);
}
