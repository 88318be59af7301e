package com.esri.arcgis.discovery.logging.impl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.util.ConcurrentDateFormat;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathUtil;
import com.esri.arcgis.discovery.util.StringUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is a log message object used for managing the display of a log message
 */
public class LogMessage implements Serializable, Comparable<LogMessage> {
  private static final long serialVersionUID = 1L;

  public static final ConcurrentDateFormat DATE_FORMATTER = new ConcurrentDateFormat(); // time format with millis
  public static final Pattern DATE_PATTERN = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(?:,(\\d{1,3}))");

  /**
   * Values may be quoted with either ' or " but may not contain quotes or angle brackets; names
   * end at whitespace.
   */
  private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("([^<>'\" ]+?)=[\"']([^<>'\"]+?)['\"]");
  /**
   * DOTALL lets the body span lines, and the greedy body runs to the last closing tag in the
   * input.
   */
  private static final Pattern MESSAGE_PATTERN = Pattern.compile("^<Msg([^>]*?)>(.*)</Msg>$", Pattern.MULTILINE | Pattern.DOTALL);
  /**
   * Matches a Z: drive path, in either letter case, with backslash separators, so getMessage can
   * rewrite it off Windows.
   */
  private static final Pattern PATH_PATTERN = Pattern.compile("([Zz]:\\\\([ .\\w]*\\\\*)*)");
  
  public static final String OPEN_MESSAGE = "<Msg ";
  public static final String CLOSE_ELEMENT = ">";
  public static final String CLOSE_MESSAGE = "</Msg>";
  public static final String ATTR_TIME = "time";
  public static final String ATTR_TYPE = "type";
  public static final String ATTR_CODE = "code";
  public static final String ATTR_SOURCE = "source";
  public static final String ATTR_TARGET = "target";
  public static final String ATTR_PROCESS = "process";
  public static final String ATTR_THREAD = "thread";
  public static final String ATTR_METHOD = "methodName";
  public static final String ATTR_MACHINE = "machine";
  public static final String ATTR_USER = "user";
  public static final String ATTR_ELAPSED = "elapsed";
  public static final String ATTR_MESSAGE = "message";
  
  public String messageStr = null;
  
  /**
   * time and millis are two forms of one timestamp: setting one clears the other, and the getters
   * rebuild the cleared form on demand.
   */
  private String time = "";
  private long millis = 0;
  private String level = "DEBUG";
  private long code = 0;
  private String source = "";
  private String thread = "";
  private String process = "";
  private String machine = "";
  private String methodName = "";
  private String user = "";
  private String elapsed = "";
  private String message = "";

  /**
   * Constructor used for setting the current date/time on the message
   */
  public LogMessage() {
    millis = System.currentTimeMillis();
    time = DATE_FORMATTER.format(millis);
  }

  /**
   * Constructor used for setting the date/time to the specific value. If 0, the date/time will not be set
   * 
   * @param timeInMillis The date/time value in milliseconds
   */
  public LogMessage(long timeInMillis) {
    // A nonzero value leaves time null, so getTime formats it from millis; with 0 time keeps its
    // initial "" until setTime or setMillis is called.
    millis = timeInMillis;
    if (timeInMillis != 0) {
      time = null;
    }
  }

  /*
   * Getters and Setters
   */
  public String getTime() {
    // A null time means millis holds the timestamp; a millis of 0 means no timestamp, which gives
    // "".
    if (time == null) {
      if (millis == 0) {
        return "";
      } else {
        time = DATE_FORMATTER.format(millis);
      }
    }

    return time;
  }

  public void setTime(String time) {
    this.time = time;
    this.millis = 0;
  }

  public long getMillis() {
    // 0 stands for unset, so a value of exactly 0 is always recomputed from the string.
    if (millis != 0) {
      return millis;
    }

    if (time != null) {
      millis = timeFromFormattedString(time);
    } else {
      millis = 0;
    }

    return millis;
  }

  public void setMillis(long millis) {
    this.millis = millis;
    this.time = null;
  }

  public Level getLevel() {
    // level stores the enum's name, so valueOf turns back what setLevel stored.
    return Level.valueOf(level);
  }

  public void setLevel(Level level) {
    this.level = level.toString();
  }

  public long getCode() {
    return code;
  }

  public void setCode(long code) {
    this.code = code;
  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public String getThread() {
    return thread;
  }

  public void setThread(String thread) {
    this.thread = thread;
  }

  public String getProcess() {
    return process;
  }

  public void setProcess(String process) {
    this.process = process;
  }

  public String getMachine() {
    return machine;
  }

  public void setMachine(String machine) {
    this.machine = StringUtil.normalize(machine, StringUtil.UPPER);
  }

  public String getMethodName() {
    return methodName;
  }

  public void setMethodName(String methodName) {
    this.methodName = methodName;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getElapsed() {
    return elapsed;
  }

  public void setElapsed(String elapsed) {
    this.elapsed = elapsed;
  }
  
  public String shortMessage() {
    String shortMessage = getMessage();
    int firstNewline = shortMessage.indexOf("\n");
    // Only cuts at a newline after the first character; a message that begins with a newline is
    // returned whole.
    if(firstNewline > 0) {
      shortMessage = shortMessage.substring(0, firstNewline);
    }
    return shortMessage;
  }

  public String getMessage() {
    // Off Windows, the first Z: path found is converted to native form and written back into the
    // field, so later calls and toString see the converted text.
    if (!OSUtil.isWindows()) {
      Matcher m = PATH_PATTERN.matcher(message);
      if (m.find()) {
        String foundPath = m.group(1);
        int pathBegin = message.indexOf(foundPath);
        StringBuilder path = new StringBuilder(message.substring(0, pathBegin));
        path.append(PathUtil.toNativePath(foundPath));
        if (message.length() > pathBegin + foundPath.length()) {
          path.append(message.substring(pathBegin + foundPath.length()));
        }
        
        message = path.toString();
      }  
    }
    
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(OPEN_MESSAGE);
    // Attribute values are written as they are; only the body passes through escapeXML.
    sb.append(ATTR_TIME + "=" + "\"" + getTime() + "\" ");
    sb.append(ATTR_TYPE + "=" + "\"" + level + "\" ");
    sb.append(ATTR_CODE + "=" + "\"" + code + "\" ");
    sb.append(ATTR_SOURCE + "=" + "\"" + source + "\" ");
    sb.append(ATTR_PROCESS + "=" + "\"" + process + "\" ");
    sb.append(ATTR_THREAD + "=" + "\"" + thread + "\" ");
    sb.append(ATTR_METHOD + "=" + "\"" + methodName + "\" ");
    sb.append(ATTR_MACHINE + "=" + "\"" + machine + "\" ");
    sb.append(ATTR_USER + "=" + "\"" + user + "\" ");
    sb.append(ATTR_ELAPSED + "=" + "\"" + elapsed + "\"");

    sb.append(CLOSE_ELEMENT);
    sb.append(escapeXML(message));
    sb.append(CLOSE_MESSAGE);
    sb.append("\n");

    return sb.toString();
  }
  
  private static String escapeXML(String xml) {
    // & must be replaced first, or the & of the entities added later would be escaped again:
    // "a<b&c" gives "a&lt;b&amp;c".
    return xml.replaceAll("&", "&amp;").replaceAll(">", "&gt;").replaceAll("<", "&lt;");
  }

  /**
   * Takes the passed in string representing a message and creates a LogMessage object representing the message
   * 
   * @param line A string representing a log message
   * @return LogMessage An object representing the contents of the string
   */
  public static LogMessage fromString(String line) {
    if (line == null) {
      return null;
    } 
    
    // Trimming lets the anchored pattern match input with surrounding whitespace or a trailing
    // newline.
    line = line.trim();
    
    Matcher matcher = MESSAGE_PATTERN.matcher(line);
    if (!matcher.find()) {
      return null;
    }

    // we found a match, so let's fill it in.
    LogMessage m = new LogMessage(0);
    m.setMessage(matcher.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));

    String attributes = matcher.group(1);
    matcher = ATTRIBUTE_PATTERN.matcher(attributes);
    // A Msg element without any matching attribute gives null, not a message.
    if (matcher.find()) {
      do {
        String attribute = matcher.group(1);
        if (attribute.equalsIgnoreCase(ATTR_TIME)) {
          m.setTime(matcher.group(2));
        } else if (attribute.equalsIgnoreCase(ATTR_TYPE)) {
          m.setLevel(Level.parse(matcher.group(2)));
        } else if (attribute.equalsIgnoreCase(ATTR_THREAD)) {
          m.setThread(matcher.group(2));
        } else if (attribute.equalsIgnoreCase(ATTR_METHOD)) {
          m.setMethodName(matcher.group(2));
        } else if (attribute.equalsIgnoreCase(ATTR_CODE)) {
          // A non-numeric or out-of-int-range code throws NumberFormatException out of this
          // method.
          m.setCode(Integer.parseInt(matcher.group(2)));
        } else if (attribute.equalsIgnoreCase(ATTR_MACHINE)) {
          m.setMachine(matcher.group(2));
        } else if (attribute.equalsIgnoreCase(ATTR_PROCESS)) {
          m.setProcess(matcher.group(2));
        } else if (attribute.equalsIgnoreCase(ATTR_ELAPSED)) {
          m.setElapsed(matcher.group(2));
        } else if (attribute.equalsIgnoreCase(ATTR_USER)) {
          m.setUser(matcher.group(2));
        } else if (attribute.equalsIgnoreCase(ATTR_SOURCE) || attribute.equalsIgnoreCase(ATTR_TARGET)) {
          m.setSource(matcher.group(2));
        }
      } while (matcher.find());

      String machineName = m.getMachine();
      if (machineName == null || machineName.isEmpty()) {
        // for some reason the machine name attribute was empty in the log,
        // so we want to supply the correct machine name for this localhost.
        try {
          // If resolving the host fails, the machine stays empty.
          m.setMachine(IPUtil.getFQLocalHost());
        } catch (Exception e) {
          // well, couldn't get it, so leave it blank
        }
      }

      return m;
    }

    return null;
  }

  /**
   * This method converts a LogMessage object into a JSONObject
   * 
   * @return JSONObject
   */
  public static JSONObject toJSON(LogMessage m) {
    JSONObject jsonObj = new JSONObject();
    jsonObj.put(ATTR_TYPE, m.getLevel().toString());
    jsonObj.put(ATTR_MESSAGE, m.getMessage());
    // The time is written as epoch millis, not as the formatted string.
    jsonObj.put(ATTR_TIME, m.getMillis());
    jsonObj.put(ATTR_SOURCE, m.getSource());
    jsonObj.put(ATTR_MACHINE, m.getMachine());
    jsonObj.put(ATTR_USER, m.getUser());
    jsonObj.put(ATTR_CODE, m.getCode());
    jsonObj.put(ATTR_ELAPSED, m.getElapsed());
    jsonObj.put(ATTR_PROCESS, m.getProcess());
    jsonObj.put(ATTR_THREAD, m.getThread());
    jsonObj.put(ATTR_METHOD, m.getMethodName());

    return jsonObj;
  }

  public static LogMessage fromJSON(JSONObject json) {
    LogMessage m = new LogMessage();
    // Epoch millis replace the current time the constructor set; the string form is formatted only
    // when asked for.
    m.setMillis(json.getLong(ATTR_TIME));
    m.setMessage(json.getString(ATTR_MESSAGE));
    m.setLevel(Level.parse(json.getString(ATTR_TYPE)));
    m.setSource(json.getString(ATTR_SOURCE));
    m.setMachine(json.getString(ATTR_MACHINE));
    m.setUser(json.getString(ATTR_USER));
    try {
      // A missing or non-integer code becomes 9999 instead of failing the conversion.
      m.setCode(json.getInt(ATTR_CODE));
    } catch (JSONException jsonE) {
      m.setCode(9999);
    }
    m.setElapsed(json.getString(ATTR_ELAPSED));
    m.setProcess(json.getString(ATTR_PROCESS));
    m.setThread(json.getString(ATTR_THREAD));
    m.setMethodName(json.getString(ATTR_METHOD));

    return m;
  }
  
  /**
   * This method takes a JSONArray of JSON representations of log messages and converts them to a List<LogMessage>
   * 
   * @param messages The JSONArray of log messages
   * @return The List<LogMessage> representation of the JSONArray
   */
  public static List<LogMessage> fromJSONArray(JSONArray messages) {
    List<LogMessage> logMessages = new ArrayList<LogMessage>();

    for (int i = 0; i < messages.length(); i++) {
      JSONObject jsonMsg = messages.getJSONObject(i);
      logMessages.add(fromJSON(jsonMsg));
    }

    return logMessages;
  }

  /**
   * This method takes a String representation of a date/time and converts it to the long milliseconds value
   * 
   * @param timeString The date/time string
   * @return The time in milliseconds
   */
  public static long timeFromFormattedString(String timeString) {
    try {
      // A time without a comma fraction gets ",0" appended so the millisecond field is present for
      // parsing.
      if (!timeString.contains(",")) {
        timeString += ",0";
      }
      return DATE_FORMATTER.parseToMillis(timeString);
    } catch (ParseException e) {
      // Unparseable text maps to 0, the same value that means no timestamp.
      return 0;
    }
  }
  
  /*
   * Comparable Methods
   */
  @Override
  public int compareTo(LogMessage other) {
    // Compares other against this, so sorting puts the latest time first.
    return Long.compare(other.getMillis(), getMillis());
  }
}
