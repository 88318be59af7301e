package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.util.TimeSpan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

/**
 * Reads one statistics file of lines in the form "timestamp,rest", with the timestamp in
 * milliseconds since the epoch. Parsed records are grouped by requested resource prefix.
 */
public class StatisticsReader {

  private StatType statType = null;
  private static final int DAY_IN_MILLIS = 86400000;

  /**
   * The statistics file to read.
   */
  private String statsFilename;
  private String machineName;
  private TimeSpan timeSpan;

  public StatisticsReader( String statsFilename, String machineName, TimeSpan timeSpan, StatType statType )
  {
    this.statsFilename = statsFilename;
    this.machineName = machineName;
    this.timeSpan = timeSpan;
    this.statType = statType;
  }//end constructor

  public String getMachineName()
  {
    return machineName;
  }//end method

  public int getAgeInDays()
  {
    long fileAgeInMillis = System.currentTimeMillis() - new File( statsFilename ).lastModified();
    // Whole days since last modification, truncated; 36 hours gives 1. A missing file has
    // lastModified 0, so its age counts from the epoch.
    return ( int ) ( fileAgeInMillis / DAY_IN_MILLIS );
  }//end method

  public TimeSpan getTimeSpan()
  {
    return timeSpan;
  }//end method

  private boolean recordInTimeSpan( TimeSpan timeSpan, long time )
  {
    if ( timeSpan == null ) {
      return true;
    }//end if
    // The start is exclusive and the end inclusive, so a record on a boundary belongs to the
    // earlier span. A null span accepts every time.
    return timeSpan.startTime() < time && time <= timeSpan.endTime();
  }//end method

  private long getTimeFromLine( String line )
  {
      int firstSeparator = line.indexOf( "," );
      // A line with no comma, or with a comma first, yields -1, and callers skip it. Non-numeric
      // timestamps also yield -1.
      if ( firstSeparator <= 0 ) {
        return -1;
      }//end if
      String timeStr = line.substring( 0, firstSeparator );
      try {
        return Long.parseLong( timeStr );
      }//end try
      catch ( NumberFormatException e ) {
        return -1;
      }//end catch
  }//end method

  void delete()
  {
    new File( statsFilename ).delete();
  }//end method

  /**
   * All slices are taken to be contiguous and the same size as the first. Each matching
   * resourceURI maps to n slots, which stay null where no record fell. An empty timeSlices array
   * throws before the file is opened.
   */
  public HashMap< String, ServiceStatistics[] > getData( Set<String> resourceURIs, TimeSpan[] timeSlices )
  {
    int n = timeSlices.length;
    TimeSpan timeRange = new TimeSpan( timeSlices[0].startTime(), timeSlices[n - 1].endTime() );
    long interval = timeSlices[0].size();

    HashMap< String, ServiceStatistics[] > statsPerResource = new HashMap< String, ServiceStatistics[] >();
    BufferedReader reader = null;
    try {
      reader = new BufferedReader( new FileReader( statsFilename ) );
      String line = reader.readLine();
      while ( line != null ) {
        long time = getTimeFromLine( line );
        if ( time < 0 || !recordInTimeSpan( timeRange, time ) ) {
          line = reader.readLine();
          continue;
        }//end if
        // Parse the statistics that follow the timestamp on this line.
        int afterTimestamp = line.indexOf( "," ) + 1;
        String statString = line.substring( afterTimestamp );

        ServiceStatistics stats = null;
        if ( statType == StatType.USAGE_STAT ) {
          stats = ServiceStatistics.fromUsageString( statString );
        } else if (statType == StatType.INSTANCE_STAT){
          stats = ServiceStatistics.fromInstanceString( statString );
        } else {
          stats = ServiceStatistics.fromString( statString );
        }
        if ( stats != null ) {
          for ( String resourceURI : resourceURIs ) {
            // A prefix match, so one record can count toward several resourceURIs. For example,
            // "services/a/b" matches both "services/a" and "services/a/b".
            if ( ( "services/" + stats.getServiceName() ).startsWith( resourceURI ) ) {
              if ( !statsPerResource.containsKey( resourceURI ) ) {
                statsPerResource.put( resourceURI, new ServiceStatistics[ n ] );
              }//end if

              // index of the time slice this record falls into
              int index = ( int ) ( ( time - timeRange.startTime() - 1 ) / interval );

              if ( statsPerResource.get( resourceURI )[ index ] == null ) {
                // Stores a new ServiceStatistics instead of the parsed record, because the same
                // record may be added for several resourceURIs.
                statsPerResource.get( resourceURI )[ index ] = new ServiceStatistics( stats );
              } else {
                statsPerResource.get( resourceURI )[ index ].include( stats );
              }//end if
            }//end if
          }//end for
        }//end if
        // Get the next line after it has been consumed.
        line = reader.readLine();
      }//end while
    }//end try
    catch ( IOException e ) {
      // On a read error, the error is printed and whatever was gathered so far is returned.
      e.printStackTrace();
    }//end catch
    catch ( Exception e ) {
      e.printStackTrace();
    }//end catch
    finally {
      try {
        if ( reader != null ) {
          reader.close();
        }//end if
      }//end try
      catch ( IOException e ) {
        ;
      }//end catch
    }//end finally
    return statsPerResource;
  }//end method

  /**
   * Reads every timestamped line regardless of time. Results are keyed by the full "services/"
   * name, not by the matching resourceURI.
   */
  public HashMap< String, ServiceLifecycleEvents > getLifecycleData( Set<String> resourceURIs )
  {
    HashMap< String, ServiceLifecycleEvents > lifecycleEventsPerResource = new HashMap< String, ServiceLifecycleEvents >();

    BufferedReader reader = null;
    try {
      reader = new BufferedReader( new FileReader( statsFilename ) );
      String line = reader.readLine();
      while ( line != null ) {
        long time = getTimeFromLine( line );
        if ( time < 0 ) {
          line = reader.readLine();
          continue;
        }//end  if
        // Parse the statistics that follow the timestamp on this line.
        int afterTimestamp = line.indexOf( "," ) + 1;
        String statString = line.substring( afterTimestamp );

        ServiceStatistics stats = ServiceStatistics.fromLifecycleString( statString );
        if ( stats != null ) {
          String serviceName = "services/" + stats.getServiceName();
          for ( String resourceURI : resourceURIs ) {
            if ( serviceName.startsWith( resourceURI ) ) {
              if ( !lifecycleEventsPerResource.containsKey( serviceName ) ) {
                lifecycleEventsPerResource.put( serviceName, new ServiceLifecycleEvents() );
              }//end if

              // 1 marks creation and 2 marks deletion; other values are ignored.
              if ( stats.getServiceLifecycleEvent() == 1 ) {
                lifecycleEventsPerResource.get( serviceName ).created( time );
              } else if ( stats.getServiceLifecycleEvent() == 2 ) {
                lifecycleEventsPerResource.get( serviceName ).deleted( time );
              }//end if
            }//end if
          }//end for
        }//end if
        // Get the next line after it has been consumed.
        line = reader.readLine();
      }//end while
    }//end try
    catch ( IOException e ) {
      // I/O errors are silent here and the partial result is returned.
      ;
    }//end catch
    catch ( Exception e ) {
      e.printStackTrace();
    }//end catch
    finally {
      try {
        if ( reader != null ) {
          reader.close();
        }//end if
      }//end try
      catch ( IOException e ) {
        ;
      }//end catch
    }//end finally
    return lifecycleEventsPerResource;
  }//end method

}//end class
