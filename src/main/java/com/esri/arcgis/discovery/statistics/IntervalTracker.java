package com.esri.arcgis.discovery.statistics;

import java.util.concurrent.TimeUnit;

/**
 * Tracks aligned interval boundaries in wall-clock time. Until setInterval is called, the next
 * record time is Long.MAX_VALUE, so intervalIsPast never returns true.
 */
public class IntervalTracker {

  //--------------------- Member Variables ---------------------------------------//

  /**
   * The length of one interval in milliseconds.
   */
  private long intervalInMillis = 0;

  /**
   * The next record time, in milliseconds since the epoch.
   */
  private long nextRecordTime = Long.MAX_VALUE;

  //----------------- Methods -------------------------------------------------//

  /**
   *
   * @param interval the length of time between recording events.
   */
  public void setInterval( int interval, TimeUnit units )
  {
    intervalInMillis = units.toMillis( interval );
    // Rounds the current time down to a multiple of the interval, then adds one interval. For
    // example, a 30 s interval at 95,000 ms gives 90,000 + 30,000 = 120,000. A zero-length
    // interval throws ArithmeticException here.
    nextRecordTime = System.currentTimeMillis() / intervalInMillis * intervalInMillis + intervalInMillis;
  }//end method

  /**
   *
   * @return the length of one recording interval in milliseconds.
   */
  public long getIntervalInMillis()
  {
    return intervalInMillis;
  }//end method

  /**
   *
   * @return the time in milliseconds since the epoch when the current recording period needs to be exited.
   */
  public long getNextIntervalTime()
  {
    return nextRecordTime;
  }//end method

  public void advanceIntervalTime()
  {
    // Moves ahead exactly one interval per call, however much time has passed.
    nextRecordTime = nextRecordTime + intervalInMillis;
  }//end method

  /**
   * Returns true if the current time is past the end of the current recording interval.
   * @return true if the current time is past the end of the current recording interval.
   */
  public boolean intervalIsPast()
  {
    return System.currentTimeMillis() > nextRecordTime;
  }//end method

 
}//end class
