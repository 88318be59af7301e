package com.esri.arcgis.discovery.logging.impl;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Pairs a numeric code with a resource-bundle key; arguments set through params() fill the key's
 * MessageFormat pattern in message().
 */
public class LogCodeImpl {
  protected String message = null;
  protected Object[] params = null;
  
  protected int value = 0;
  protected String key = null;
  
  public LogCodeImpl(int value, String key) {
    this.value = value;
    this.key = key;
  }
  
  /**
   * Replaces any earlier arguments, which are then used by every later message() call.
   */
  public void params(Object... params) {
    this.params = params;
  }
  
  /*
   * Getters and Setters
   */
  public int value() {
    return value;
  }
  
  public String message(ResourceBundle resourceBundle) {
    try {
      String pattern = resourceBundle.getString(key);
      message = MessageFormat.format(pattern, params);
      return message;
    } catch (Exception e) {
      // The bundle entry is missing or its format is wrong, so fall back to
      // the key followed by the usable parameters.
      StringBuilder sb = new StringBuilder(key);
      // One space separates the key from the appended arguments.
      sb.append(" ");
      if (params != null) {
        for (Object param : params) {
          if (param instanceof String || param instanceof Number || param instanceof Boolean || param instanceof Character) {
            sb.append(param);
          }
        }
      }

      return sb.toString();
    }
  }
}
