/*
 * Enumerates the log codes that carry service statistics, mapping each numeric code to a statistic
 * name through toString and back through fromCode.
 */
package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.LogCode;

public enum StatLogCode implements LogCode {

  /**
   * Codes run from 1 to 12 with no value 8, so fromCode(8) gives null.
   */
  REQUEST_RECEIVED( 1 ),
  WAIT_TIME( 2 ),
  USAGE_TIME( 3 ),
  SUCCESS( 4 ),
  FAILED( 5 ),
  USAGE_TIMEDOUT( 6 ),
  WAIT_TIMEDOUT( 7 ),
  RESPONSE_TIME( 9 ),
  INSTANCES_RUNNING( 10 ),
  SERVICE_CREATED( 11 ),
  SERVICE_DELETED( 12 );

  private int code = 0;
  /**
   * Enum constants are single shared instances, so this value is shared by every holder of the
   * same constant and keeps whatever was set last.
   */
  private long requestId;

  private StatLogCode( int code )
  {
    this.code = code;
  }//end constructor

  public StatLogCode setRequestId( long requestId )
  {
    this.requestId = requestId;
    // Returns this for chaining, e.g. SUCCESS.setRequestId(42) yields SUCCESS carrying request id
    // 42.
    return this;
  }//end method

  public long getRequestId()
  {
    return requestId;
  }//end method

  public int value()
  {
    return code;
  }//end method

  public String message()
  {
    return "";
  }//end method

  /**
   * Names come from the numeric code rather than the constant name, e.g. WAIT_TIME (2) prints
   * waitTimes.
   */
  public String toString()
  {
    switch ( code ) {
      case 1:
        return "requestCount";
      case 2:
        return "waitTimes";
      case 3:
        return "usageTimes";
      case 4:
        return "succeeded";
      case 5:
        return "failed";
      case 6:
        return "usageTimedout";
      case 7:
        return "waitTimedout";
      case 9:
        return "responseTimes";
      case 10:
        return "instancesRunning";
      case 11:
        return "serviceCreated";
      case 12:
        return "serviceDeleted";
      default:
        return "UNKNOWN";
    }//end switch
  }//end method

  /**
   * Unknown codes, including 8 and anything outside 1 to 12, give null, which
   * StatisticsAccumulator uses to skip messages that are not statistics.
   */
  public static StatLogCode fromCode( int code )
  {
    switch ( code ) {
      case 1:
        return REQUEST_RECEIVED;
      case 2:
        return WAIT_TIME;
      case 3:
        return USAGE_TIME;
      case 4:
        return SUCCESS;
      case 5:
        return FAILED;
      case 6:
        return USAGE_TIMEDOUT;
      case 7:
        return WAIT_TIMEDOUT;
      case 9:
        return RESPONSE_TIME;
      case 10:
        return INSTANCES_RUNNING;
      case 11:
        return SERVICE_CREATED;
      case 12:
        return SERVICE_DELETED;
      default:
        return null;
    }//end switch
  }//end method


}//end class
