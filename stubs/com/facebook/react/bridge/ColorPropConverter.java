// Stand-in for React Native (not served by any registry here): colour props to ARGB.
package com.facebook.react.bridge;

import android.content.Context;

public class ColorPropConverter {
  /**
   * A number from JavaScript is the ARGB colour; null stays null.
   */
  public static Integer getColor(Object value, Context context) {
    if (value == null) {
      return null;
    }
    return ((Double) value).intValue();
  }
}
