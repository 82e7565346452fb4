/*
 * Small null-tolerant helpers that capitalize a first letter and parse numbers into boxed values,
 * which are null when parsing fails.
 */
package com.talletia.mifavor.weather.sdk.helpers;

import android.text.TextUtils;

import java.util.Locale;

public class CommonUtils {

  /**
   * 开头字母转换成大写
   * <p>
   * Example: cn ==》 Cn
   */
  public static String makeFirstLetterUpperCase(String text) {
    if (!TextUtils.isEmpty(text)) {
      // Locale.ENGLISH keeps the uppercase mapping independent of the device locale.
      String first = text.substring(0, 1).toUpperCase(Locale.ENGLISH);
      text = first + text.substring(1);
    }
    return text;
  }

  /**
   * Null or unparsable input such as "abc" prints the stack trace and returns null; "12.5" yields
   * 12.5.
   */
  public static Double stringToDouble(String value) {
    Double result = null;
    try {
      result = Double.parseDouble(value);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  public static Integer stringToInteger(String value) {
    Integer result = null;
    try {
      result = Integer.parseInt(value);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

}
