/*
 * Adapts paths and script names to the current platform.
 */
package com.esri.arcgis.discovery.util;

public class PathUtil {

  /**
   * Off Windows the first two characters are dropped and backslashes become '/', so "C:\app\bin"
   * becomes "/app/bin".
   */
  public static String toNativePath(String path) {
    if (OSUtil.isWindows())
      return path;
    else
      return path.substring(2).replaceAll("\\\\", "/");
  }

  public static String addScriptExtension(String programName) {
    if (StringUtil.normalize(System.getProperty("os.name"), StringUtil.LOWER).contains("windows"))
      programName += ".bat";
    else
      programName += ".sh";

    return programName;
  }
}
