package com.esri.arcgis.discovery.statistics;

/**
 * One creation (1) or deletion (2) of a service at a time in milliseconds; events sort by time.
 */
public class ServiceLifeTimeEvent implements Comparable<ServiceLifeTimeEvent> {

  private final long timestamp;
  private final int event;

  public ServiceLifeTimeEvent( long timestamp, int event )
  {
    this.timestamp = timestamp;
    this.event = event;
  }//end constructor

  public long getTimestamp()
  {
    return timestamp;
  }//end method

  public int getEvent()
  {
    return event;
  }//end method

  public int compareTo( ServiceLifeTimeEvent other )
  {
    return Long.compare( timestamp, other.timestamp );
  }//end method

}//end class
