/*
 * Reports platform facts: whether the OS is Windows, computed once from os.name when the class
 * loads; whether WINEPREFIX is set; and the default format and display locales.
 */
package com.esri.arcgis.discovery.util;

import java.util.Locale;

public class OSUtil {
  public static final boolean isWindows = StringUtil.normalize(System.getProperty("os.name"), StringUtil.LOWER).contains("windows");

  public static boolean isWindows() {
    return isWindows;
  }

  public static boolean isWine() {
    // Any value of WINEPREFIX, even an empty one, counts.
    return System.getenv("WINEPREFIX") != null;
  }

  // on Java 1.7 the locale is read per category
  public static Locale getFormatLocale() {
    Locale locale = null;

    // Any other version, such as "1.8.0_202" or "11.0.2", takes the plain default; on the 1.7 path
    // a thrown exception leaves the result null.
    String jVersion = System.getProperty("java.version");
    if (!jVersion.startsWith("1.7.")) {
      locale = Locale.getDefault();
    } else {
      try {
        locale = Locale.getDefault(Locale.Category.FORMAT);
      } catch (Exception x) {
      }
    }

    return locale;
  }

  public static Locale getDisplayLocale() {
    Locale locale = null;

    String jVersion = System.getProperty("java.version");
    if (!jVersion.startsWith("1.7.")) {
      locale = Locale.getDefault();
    } else {
      try {
        locale = Locale.getDefault(Locale.Category.DISPLAY);
      } catch (Exception x) {
      }
    }

    return locale;
  }
}
