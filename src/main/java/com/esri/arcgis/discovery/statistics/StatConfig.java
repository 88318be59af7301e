package com.esri.arcgis.discovery.statistics;

import org.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Statistics settings, written both as JSON and as a string property map under the same key names.
 */
public class StatConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Default value for how frequent to record statistics samples.
   */
  public static final int DEFAULT_STAT_INTERVAL = 30;

  /**
   * Property name in the properties file that provides the directory to use for statistics files
   */
  public static final String STATISTICS_DIR = "statisticsDir";
  /**
   * Property name in the properties file that provides the sampling interval
   */
  public static final String STAT_INTERVAL = "samplingInterval";
  /**
   * Property name in the properties file that provides the maximum number of days of history
   * that statistics files should keep
   */
  public static final String MAX_HISTORY = "maxHistory";
  /**
   * Property name in the properties file that provides the setting for whether the statistics
   * subsystem is enabled or not
   */
  public static final String STATS_ENABLED = "enabled";

  private File statsDir;
  private int samplingInterval = DEFAULT_STAT_INTERVAL;
  private boolean statsEnabled = true;
  private int maxHistory = 0;

  public boolean getStatsEnabled() {
    return this.statsEnabled;
  }

  public void setStatsEnabled( boolean enabled ) {
    this.statsEnabled = enabled;
  }

  public String getStatisticsDir() {
    // Stored as a File, so a relative directory is reported as an absolute path resolved against
    // the working directory.
    if ( statsDir != null ) {
      return statsDir.getAbsolutePath();
    }//end if
    return null;
  }//end method

  public void setStatisticsDir( String statisticsDir )
  {
    if ( statisticsDir != null ) {
      this.statsDir = new File( statisticsDir );
    } else {
      this.statsDir = null;
    }//end if
  }//end method

  public int getSamplingInterval()
  {
    return samplingInterval;
  }//end method

  public void setSamplingInterval( int statInterval )
  {
    this.samplingInterval = statInterval;
  }//end method

  public int getMaxHistory()
  {
    return this.maxHistory;
  }

  public void setMaxHistory( int maxHistory )
  {
    this.maxHistory = maxHistory;
  }

  @Override
  public String toString() {
    // Indented by 2. equals compares this text, so any change here also changes equality.
    return toJSON().toString(2);
  }

  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    json.put(STATS_ENABLED, getStatsEnabled());
    
    json.put(STAT_INTERVAL, getSamplingInterval());
    json.put(MAX_HISTORY, getMaxHistory());
    json.put(STATISTICS_DIR, getStatisticsDir());
    return json;
  }

  public HashMap<String,String> toPropertiesHash() {
    HashMap<String,String> props = new HashMap<String,String>();
    props.put(STATS_ENABLED, String.valueOf(getStatsEnabled()));
    props.put(STAT_INTERVAL, String.valueOf(getSamplingInterval()));
    props.put(MAX_HISTORY, String.valueOf(getMaxHistory()));
    // A null directory is stored as a null value, which HashMap accepts.
    props.put(STATISTICS_DIR, getStatisticsDir());
    return props;
  }

  /**
   * Only the directory is set; the rest keep field defaults: enabled, a sampling interval of 30
   * and a maxHistory of 0.
   */
  public static StatConfig defaultStatConfig( String statsDir )
  {
    StatConfig defaultConfig = new StatConfig();
    defaultConfig.setStatisticsDir( statsDir );
    return defaultConfig;
  }//end method

  public static StatConfig fromJSONObject( String jsonStatConfig ) {
    Args.checkForNull( "jsonLogConfig", jsonStatConfig );
    JSONObject json = new JSONObject( jsonStatConfig );
    return StatConfig.fromJSONObject( json );
  }//end method

  /**
   * Keys that are absent keep their defaults. Keys that are present must have the type the typed
   * getter expects, or that getter rejects them.
   */
  public static StatConfig fromJSONObject( JSONObject json ) {
	  StatConfig statConfig = new StatConfig();
	  if (json.has(STATS_ENABLED))
		  statConfig.setStatsEnabled(json.getBoolean(STATS_ENABLED));
    if ( json.has( STATISTICS_DIR ) ) {
      statConfig.setStatisticsDir( json.getString( STATISTICS_DIR ) );
    }//end if
    if ( json.has( STAT_INTERVAL ) ) {
      statConfig.setSamplingInterval( json.getInt( STAT_INTERVAL ) );
    }//end if
    if ( json.has( MAX_HISTORY ) ) {
      statConfig.setMaxHistory( json.getInt( MAX_HISTORY ) );
    }//end if
    return statConfig;
  }//end method
  
  @Override
  public boolean equals( Object other )
  {
    if ( !( other instanceof StatConfig ) ) {
      return false;
    }//end if
    // Two configs are equal when their JSON text matches, meaning all four settings render the
    // same.
    return toString().equals( ( ( StatConfig ) other ).toString() );
  }//end method

  @Override
  public int hashCode()
  {
    return toString().hashCode();
  }//end method

}//end class
