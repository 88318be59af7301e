package com.esri.arcgis.discovery.statistics;

import java.util.logging.Level;

public class StatLevel extends Level {

  /**
   * The value 66 is below FINEST (300), so records at this level pass only loggers and handlers
   * set at or below 66, such as ALL.
   */
  public static final StatLevel STAT = new StatLevel( "STAT", 66 );

  private final static long serialVersionUID = 1L;

  /**
   * Create a log level.
   *
   * @param name of the logging level.
   * @param value the numeric value for the logging level.
   */
  protected StatLevel( String name, int value )
  {
    super( name, value );
  }//end constructor

}//end class
