package com.esri.arcgis.discovery.statistics;

import java.util.function.Function;

/**
 * The statistics of one service over one interval: request counters, the usage, wait, response
 * and running-instance timings, and the lifecycle event (1 created, 2 deleted, 0 none).
 * <p>
 * It travels through the LogServiceMXBean, so each getter has its setter and a public
 * no-argument constructor exists. The lines that StatisticsWriter stores after the time stamp are:
 * <ul>
 * <li>usage: name,requests,succeeded,failed,usageTimedout,waitTimedout,usage,wait,response</li>
 * <li>instance: name,instances</li>
 * <li>lifecycle: name,event</li>
 * <li>toString: name,requests,succeeded,failed,usageTimedout,waitTimedout,usage,wait,response,instances,event</li>
 * </ul>
 * where each timing is written as total,minimum,maximum,count. A line that does not parse gives null.
 */
public class ServiceStatistics {

  private static final String SEPARATOR = ",";
  private static final int COUNTERS = 5;
  private static final int STAT_FIELDS = 4;

  private String serviceName = "";
  private int totalRequests;
  private int succeeded;
  private int failed;
  private int usageTimedout;
  private int waitTimedout;
  private Statistic usageTimes = new Statistic();
  private Statistic waitTimes = new Statistic();
  private Statistic responseTimes = new Statistic();
  private Statistic instancesRunning = new Statistic();
  private int serviceLifecycleEvent;

  public ServiceStatistics()
  {
  }//end constructor

  public ServiceStatistics( String serviceName )
  {
    this.serviceName = serviceName;
  }//end constructor

  public ServiceStatistics( ServiceStatistics other )
  {
    this( other.serviceName );
    include( other );
  }//end constructor

  public void receievedRequest() { totalRequests++; }
  public void requestSucceeded() { succeeded++; }
  public void requestFailed() { failed++; }
  public void timedoutWaiting() { waitTimedout++; }
  public void timedoutWorking() { usageTimedout++; }
  public void addUsageTime( double value ) { usageTimes.addValue( value ); }
  public void addWaitTime( double value ) { waitTimes.addValue( value ); }
  public void addResponseTime( double value ) { responseTimes.addValue( value ); }
  public void addRunningInstances( double value ) { instancesRunning.addValue( value ); }
  public void serviceCreated() { serviceLifecycleEvent = 1; }
  public void serviceDeleted() { serviceLifecycleEvent = 2; }

  public boolean hasLifecycleEvent()
  {
    return serviceLifecycleEvent != 0;
  }//end method

  /**
   * Adds the other statistics' counters and timings to these; its lifecycle event, if any, is
   * the later one and replaces this one.
   */
  public void include( ServiceStatistics other )
  {
    totalRequests += other.totalRequests;
    succeeded += other.succeeded;
    failed += other.failed;
    usageTimedout += other.usageTimedout;
    waitTimedout += other.waitTimedout;
    usageTimes.mergeStatistic( other.usageTimes );
    waitTimes.mergeStatistic( other.waitTimes );
    responseTimes.mergeStatistic( other.responseTimes );
    instancesRunning.mergeStatistic( other.instancesRunning );
    if ( other.hasLifecycleEvent() ) {
      serviceLifecycleEvent = other.serviceLifecycleEvent;
    }//end if
  }//end method

  public String toUsageString()
  {
    return serviceName + SEPARATOR + countersString() + SEPARATOR + statString( usageTimes ) + SEPARATOR
      + statString( waitTimes ) + SEPARATOR + statString( responseTimes );
  }//end method

  public String toInstanceString()
  {
    return serviceName + SEPARATOR + statString( instancesRunning );
  }//end method

  public String toLifecycleString()
  {
    return serviceName + SEPARATOR + serviceLifecycleEvent;
  }//end method

  @Override
  public String toString()
  {
    return toUsageString() + SEPARATOR + statString( instancesRunning ) + SEPARATOR + serviceLifecycleEvent;
  }//end method

  public static ServiceStatistics fromUsageString( String line )
  {
    return parse( line, 1 + COUNTERS + 3 * STAT_FIELDS, ServiceStatistics::parseUsage );
  }//end method

  public static ServiceStatistics fromInstanceString( String line )
  {
    return parse( line, 1 + STAT_FIELDS, fields -> {
      ServiceStatistics stats = new ServiceStatistics( fields[0] );
      stats.instancesRunning = parseStat( fields, 1 );
      return stats;
    } );
  }//end method

  public static ServiceStatistics fromLifecycleString( String line )
  {
    return parse( line, 2, fields -> {
      ServiceStatistics stats = new ServiceStatistics( fields[0] );
      stats.serviceLifecycleEvent = Integer.parseInt( fields[1] );
      return stats;
    } );
  }//end method

  public static ServiceStatistics fromString( String line )
  {
    int usageFields = 1 + COUNTERS + 3 * STAT_FIELDS;
    return parse( line, usageFields + STAT_FIELDS + 1, fields -> {
      ServiceStatistics stats = parseUsage( fields );
      stats.instancesRunning = parseStat( fields, usageFields );
      stats.serviceLifecycleEvent = Integer.parseInt( fields[usageFields + STAT_FIELDS] );
      return stats;
    } );
  }//end method

  /**
   * Splits the line into exactly count fields and parses them; null when the count differs or a
   * number does not parse.
   */
  private static ServiceStatistics parse( String line, int count, Function<String[], ServiceStatistics> parser )
  {
    if ( line == null ) {
      return null;
    }//end if
    String[] fields = line.trim().split( SEPARATOR, -1 );
    if ( fields.length != count ) {
      return null;
    }//end if
    try {
      return parser.apply( fields );
    }//end try
    catch ( NumberFormatException e ) {
      return null;
    }//end catch
  }//end method

  private static ServiceStatistics parseUsage( String[] fields )
  {
    ServiceStatistics stats = new ServiceStatistics( fields[0] );
    stats.totalRequests = Integer.parseInt( fields[1] );
    stats.succeeded = Integer.parseInt( fields[2] );
    stats.failed = Integer.parseInt( fields[3] );
    stats.usageTimedout = Integer.parseInt( fields[4] );
    stats.waitTimedout = Integer.parseInt( fields[5] );
    stats.usageTimes = parseStat( fields, 1 + COUNTERS );
    stats.waitTimes = parseStat( fields, 1 + COUNTERS + STAT_FIELDS );
    stats.responseTimes = parseStat( fields, 1 + COUNTERS + 2 * STAT_FIELDS );
    return stats;
  }//end method

  private String countersString()
  {
    return totalRequests + SEPARATOR + succeeded + SEPARATOR + failed + SEPARATOR + usageTimedout + SEPARATOR + waitTimedout;
  }//end method

  private static String statString( Statistic stat )
  {
    return stat.getTotal() + SEPARATOR + stat.getMinimum() + SEPARATOR + stat.getMaximum() + SEPARATOR + stat.getCount();
  }//end method

  private static Statistic parseStat( String[] fields, int start )
  {
    return new Statistic( Double.parseDouble( fields[start] ), Double.parseDouble( fields[start + 1] ),
      Double.parseDouble( fields[start + 2] ), Integer.parseInt( fields[start + 3] ) );
  }//end method

  public String getServiceName() { return serviceName; }
  public void setServiceName( String serviceName ) { this.serviceName = serviceName; }
  public int getTotalRequests() { return totalRequests; }
  public void setTotalRequests( int totalRequests ) { this.totalRequests = totalRequests; }
  public int getSucceeded() { return succeeded; }
  public void setSucceeded( int succeeded ) { this.succeeded = succeeded; }
  public int getFailed() { return failed; }
  public void setFailed( int failed ) { this.failed = failed; }
  public int getUsageTimedout() { return usageTimedout; }
  public void setUsageTimedout( int usageTimedout ) { this.usageTimedout = usageTimedout; }
  public int getWaitTimedout() { return waitTimedout; }
  public void setWaitTimedout( int waitTimedout ) { this.waitTimedout = waitTimedout; }
  public Statistic getUsageTimes() { return usageTimes; }
  public void setUsageTimes( Statistic usageTimes ) { this.usageTimes = usageTimes; }
  public Statistic getWaitTimes() { return waitTimes; }
  public void setWaitTimes( Statistic waitTimes ) { this.waitTimes = waitTimes; }
  public Statistic getResponseTimes() { return responseTimes; }
  public void setResponseTimes( Statistic responseTimes ) { this.responseTimes = responseTimes; }
  public Statistic getInstancesRunning() { return instancesRunning; }
  public void setInstancesRunning( Statistic instancesRunning ) { this.instancesRunning = instancesRunning; }
  public int getServiceLifecycleEvent() { return serviceLifecycleEvent; }
  public void setServiceLifecycleEvent( int serviceLifecycleEvent ) { this.serviceLifecycleEvent = serviceLifecycleEvent; }

}//end class
