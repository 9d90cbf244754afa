// Stand-in for React Native (not served by any registry here): the setters shared by all views.
package com.facebook.react.uimanager;

import android.view.View;

public interface BaseViewManagerInterface<T extends View> {
}
