/*
 * Holds the logger's settings with defaults (VERBOSE level, 10 error reports, 90-day file age,
 * metering off) and converts them to and from JSON using the key constants declared here.
 * fromJSONString builds a config through the setters, so a log directory read from JSON ends in
 * the platform separator, and keys absent from the JSON keep their field defaults. Statistics
 * settings live in an optional StatConfig that may stay null, in which case the statistics-dir
 * accessors fall back and toJSON omits it.
 */
package com.esri.arcgis.discovery.logging;

import org.json.JSONObject;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * This class represents the JSON configuration that is used to configure the logger.
 */
public class LogConfig implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    public static final String SETTINGS = "settings";
    /**
     * Keys read by fromJSONString and written by toJSON; toPropertiesHash reuses LOG_LEVEL,
     * LOG_DIR, MAX_DUMP_COUNT, MAX_FILE_AGE and USAGE_METERING as map keys.
     */
    public static final String LOG_DIR =  "logDir";
    public static final String LOG_LEVEL =  "logLevel";
    public static final String MAX_DUMP_COUNT =  "maxErrorReportsCount";
    public static final String MAX_FILE_AGE =  "maxLogFileAge";
    public static final String USAGE_METERING =  "usageMeteringEnabled";
    public static final String STAT_CONFIG = "statisticsConfig";
    public static final String MAX_FILE_SIZE = "maxLogFileSize";
    public static final String LICENSE_INFO = "licenseInfo";

    private String logDir = null; //*** Not a default property.
    private Level logLevel = Level.VERBOSE;
    /**
     * maxLogFileCount is not written by toJSON or read by fromJSONString, so it keeps this default
     * after a JSON round trip.
     */
    private int maxLogFileSize = 10;
    private String licenseInfo = null;
    private int maxLogFileCount = -1;
    private int maxErrReportFileCount = 10;

    private int maxLogFileAgeInDays = 90;
    private boolean usageMeteringEnabled = false;

    /**
     * Null unless set: getStatisticsDir then returns an empty string, setStatisticsDir does
     * nothing and toJSON leaves the statisticsConfig key out.
     */
    private StatConfig statConfig = null;

    public LogConfig()
    {
    }

    public String getLogDir()
    {
        return logDir;
    }

    /**
     * Builds logDir, a separator only if logDir lacks one, the machine name, a separator and
     * "errorreports"; with logDir "/var/log/app/" and machine "host1" on a '/' platform the result
     * is "/var/log/app/host1/errorreports". logDir must already be set, since a null value fails
     * on endsWith.
     */
    public String getErrorReportsDirOnMachine(String machineName)
    {
        String errReportsDir = logDir;
        if(!errReportsDir.endsWith(File.separator))
            errReportsDir += File.separator;
        errReportsDir += machineName + File.separator + "errorreports";
        return errReportsDir;
    }

    /**
     * The argument must be non-null: it is stored before endsWith runs, so a null both clears
     * logDir and throws NullPointerException.
     */
    public void setLogDir(String logDir)
    {
        this.logDir = logDir;
        if(!logDir.endsWith(File.separator)) {
            this.logDir += File.separator;
        }
    }

    /**
     * Null, empty or relative paths are rejected; a missing directory is created with mkdirs and
     * that call's success is the answer; an existing path must be a directory that
     * FileUtil.canWrite accepts.
     */
    public static boolean isValidLogDir(String logDir)
    {
        if (logDir == null || logDir.isEmpty())
            return false;
        File newLogPath = new File(logDir);
        if (!newLogPath.isAbsolute())
            return false;
        if (!newLogPath.exists())
            return newLogPath.mkdirs();
        else
            return (newLogPath.isDirectory() && FileUtil.canWrite(newLogPath.getAbsolutePath()));
    }

    public Level getLogLevel()
    {
        return logLevel;
    }

    public void setLogLevel(Level logLevel)
    {
        this.logLevel = logLevel;
    }

    public int getMaxLogFileSize()
    {
        return maxLogFileSize;
    }

    public void setMaxLogFileSize(int maxLogFileSize)
    {
        this.maxLogFileSize = maxLogFileSize;
    }

    public int getMaxLogFileCount()
    {
        return maxLogFileCount;
    }

    public void setMaxLogFileCount(int maxLogFileCount)
    {
        this.maxLogFileCount = maxLogFileCount;
    }

    public int getMaxErrReportFileCount()
    {
        return maxErrReportFileCount;
    }

    public void setMaxErrReportFileCount(int maxErrReportFileCount)
    {
        this.maxErrReportFileCount = maxErrReportFileCount;
    }

    public boolean isUsageMeteringEnabled()
    {
        return usageMeteringEnabled;
    }

    public void setUsageMeteringEnabled(boolean usageMeteringEnabled)
    {
        this.usageMeteringEnabled = usageMeteringEnabled;
    }

    // Gets the cutoff timestamp for log files (based on MaxLogFileAge), or 0 if there is no limit
    public long oldestFileAgeInMillis() {
        // With the default 90 days the cutoff is the current time minus 90 * 86,400,000 =
        // 7,776,000,000 ms; an age of zero or below gives 0.
        if (maxLogFileAgeInDays > 0)
            return System.currentTimeMillis() - TimeUnit.DAYS.toMillis(maxLogFileAgeInDays);
        else
            return 0;
    }

    // Gets how old a log file can be (in days) before it starts getting deleted.
    public int getMaxLogFileAge()
    {
        return maxLogFileAgeInDays;
    }

    public void setMaxLogFileAge(int maxFileAgeInDays)
    {
        this.maxLogFileAgeInDays = maxFileAgeInDays;
    }

    public void setLicenseInfo(String licenseInfo) { this.licenseInfo = licenseInfo; }
    
    public String getLicenseInfo() { return this.licenseInfo; }

    public StatConfig getStatConfig()
    {
        return statConfig;
    }

    public void setStatConfig(StatConfig newStatConfig)
    {
        this.statConfig = newStatConfig;
    }

    public String getStatisticsDir()
    {
        if (statConfig != null)
            return statConfig.getStatisticsDir();
        return "";
    }

    public void setStatisticsDir(String statDir)
    {
        if (statConfig != null)
            statConfig.setStatisticsDir(statDir);
    }

    //========================================== UTILITY CODE BELOW ===============================

    public JSONObject toJSON()
    {
        // putOpt leaves licenseInfo out when it is null, and the level is written as its enum
        // name, which fromJSONString reads back through Level.parse or valueOf.
        JSONObject json = new JSONObject();
        
        json.put(LOG_DIR, logDir);
        json.put(LOG_LEVEL, logLevel.toString());
        json.put(MAX_DUMP_COUNT, maxErrReportFileCount);
        json.put(MAX_FILE_AGE, maxLogFileAgeInDays);
        json.put(USAGE_METERING, usageMeteringEnabled);
        json.put(MAX_FILE_SIZE, maxLogFileSize);
        json.putOpt(LICENSE_INFO, licenseInfo);
        if (statConfig != null)
            json.put(STAT_CONFIG, statConfig.toJSON());
        return json;
    }

    /**
     * Only the level, directory, error-report count, file age and metering flag are included; file
     * size, license and statistics settings are not.
     */
    public HashMap<String, String> toPropertiesHash()
    {
        HashMap<String, String> props = new HashMap<>();

        props.put(LOG_LEVEL, getLogLevel().toString());
        props.put(LOG_DIR, getLogDir());
        props.put(MAX_DUMP_COUNT, Integer.toString(getMaxErrReportFileCount()));
        props.put(MAX_FILE_AGE, Integer.toString(getMaxLogFileAge()));
        props.put(USAGE_METERING, Boolean.toString(isUsageMeteringEnabled()));

        return props;
    }

    public static LogConfig defaultLogConfig(String defaultLogHomeDir, String statsDir)
    {
        LogConfig defaultConfig = new LogConfig();
        defaultConfig.setStatConfig(StatConfig.defaultStatConfig(statsDir));

        // Any exception from setLogDir, such as one from a null home dir, is swallowed, so the
        // default config is still returned with its StatConfig set.
        try
        {
            defaultConfig.setLogDir(defaultLogHomeDir);
        }
        catch (Exception e)
        {
        }
        return defaultConfig;
    }

    public static LogConfig fromJSONString(String jsonLogConfig)
    {
        Args.checkForNull("jsonLogConfig", jsonLogConfig);
        JSONObject json = new JSONObject(jsonLogConfig);
        LogConfig lc = new LogConfig();
        
        // logDir is the one required key: json.getString throws a JSONException when it is absent,
        // while every later key is checked with has or opt first.
        lc.setLogDir(json.getString(LOG_DIR));
        if (json.has(LOG_LEVEL)) {
            // Level.parse takes the aliases too; a name it does not know still fails in valueOf.
            Level level = Level.parse(json.getString(LOG_LEVEL));
            lc.setLogLevel(level != null ? level : Level.valueOf(json.getString(LOG_LEVEL)));
        }
        if (json.has(MAX_DUMP_COUNT))
            lc.setMaxErrReportFileCount(json.getInt(MAX_DUMP_COUNT));
        if (json.has(MAX_FILE_AGE))
            lc.setMaxLogFileAge(json.getInt(MAX_FILE_AGE));
        if (json.has(USAGE_METERING))
            lc.setUsageMeteringEnabled(json.getBoolean(USAGE_METERING));
        if (json.has(MAX_FILE_SIZE))
            lc.setMaxLogFileSize(json.getInt(MAX_FILE_SIZE));
        // optString with a null default keeps licenseInfo null when the key is missing, matching
        // the putOpt that omits it in toJSON.
        lc.setLicenseInfo(json.optString(LICENSE_INFO, null));
        if (json.has(STAT_CONFIG))
            lc.setStatConfig(StatConfig.fromJSONObject(json.getJSONObject(STAT_CONFIG)));
        return lc;
    }

}
