// Stand-in for React Native (not served by any registry here): the context views are made with.
package com.facebook.react.uimanager;

import android.content.Context;
import android.content.ContextWrapper;

public class ThemedReactContext extends ContextWrapper {
  public ThemedReactContext(Context base) {
    super(base);
  }
}
