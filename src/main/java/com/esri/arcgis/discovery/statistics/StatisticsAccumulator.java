/*
 * Aggregates statistics log messages into one ServiceStatistics per source name, held in a map
 * that grows as new sources appear. addEvent decodes each message's code and calls the matching
 * update on that source's record, while addStats folds in already-built ServiceStatistics by name.
 * getStatistics snapshots the records and resetStatistics empties the map to begin a new period.
 */
package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.impl.LogMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisticsAccumulator {

  private Map<String, ServiceStatistics> statistics = new HashMap<String, ServiceStatistics>();
  
  /**
   * Add a log event to the service statistic.
   * @param message the log message.
   */
  public void addEvent( LogMessage message )
  {
    // The lookup runs before the code check, so a message with a non-statistics code still creates
    // an empty entry for its source.
    ServiceStatistics service = lookupStatistic( message.getSource() );
    StatLogCode statCode = StatLogCode.fromCode( ( int ) message.getCode() );
    if ( statCode == null ) {
      return; // not a statistics code
    }//end if
    switch ( statCode ) {
      case REQUEST_RECEIVED:
        service.receievedRequest();
        break;
      case SUCCESS:
        service.requestSucceeded();
        break;
      case FAILED:
        service.requestFailed();
        break;
      case WAIT_TIMEDOUT:
        service.timedoutWaiting();
        break;
      case USAGE_TIMEDOUT:
        service.timedoutWorking();
        break;
      case USAGE_TIME:
        // Elapsed text is parsed as a double; an unparsable value is printed to standard output
        // and the sample is dropped.
        try {
          service.addUsageTime( Double.valueOf( message.getElapsed() ) );
        }//end try
        catch ( NumberFormatException nfe ) {
          System.out.println( message.getElapsed() );
        }//end catch
        break;
      case WAIT_TIME:
        try {
          service.addWaitTime( Double.valueOf( message.getElapsed() ) );
        }//end try
        catch ( NumberFormatException nfe ) {
          System.out.println( message.getElapsed() );
        }//end catch
        break;
      case RESPONSE_TIME:
        try {
          service.addResponseTime( Double.valueOf( message.getElapsed() ) );
        }//end try
        catch ( NumberFormatException nfe ) {
          System.out.println( message.getElapsed() );
        }//end catch
        break;
      case INSTANCES_RUNNING:
        try {
          service.addRunningInstances( Double.valueOf( message.getElapsed() ) );
        }//end try
        catch ( NumberFormatException nfe ) {
          // Unlike the timing cases, a bad instance count is still recorded, with value 0.
          service.addRunningInstances( 0 );
        }//end catch
        break;
        case SERVICE_CREATED:
          service.serviceCreated();
          break;
        case SERVICE_DELETED:
          service.serviceDeleted();
          break;
      // Each code fromCode can return is handled above, so this branch is not reached.
      default:
        ;
    }//end switch
  }//end method

  public void resetStatistics()
  {
    statistics.clear();
  }//end method

  public List<ServiceStatistics> getStatistics()
  {
    // Returns a new list, so callers may change it without touching the map, though the
    // ServiceStatistics objects are shared.
    return new ArrayList<ServiceStatistics>( statistics.values() );
  }//end method

  public ServiceStatistics lookupStatistic( String source )
  {
    // Creates and stores an entry on first use, so it never returns null.
    ServiceStatistics statistic = statistics.get( source );
    if ( statistic == null ) {
      statistic = new ServiceStatistics( source );
      statistics.put( source, statistic );
    }//end if
    return statistic;
  }//end method

  public void addStats( ServiceStatistics serviceStatistics )
  {
    // Stats for the same service name are combined into a single record through include.
    ServiceStatistics serviceStats = lookupStatistic( serviceStatistics.getServiceName() );
    serviceStats.include( serviceStatistics );
  }//end method

}//end class
