/*
 * Collects service creation and deletion events, each a timestamp with code 1 for created or 2 for
 * deleted, in a list that can be copied, merged with another collection and sorted.
 */
package com.esri.arcgis.discovery.statistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ServiceLifecycleEvents {

  private List<ServiceLifeTimeEvent> events = new ArrayList<ServiceLifeTimeEvent>();

  public ServiceLifecycleEvents()
  {

  }//end constructor

  public ServiceLifecycleEvents(
    ServiceLifecycleEvents serviceLifecycleEvents )
  {
    // The copy gets its own list, so adding events to it leaves the source unchanged, though the
    // event objects are shared.
    this.events = new ArrayList<ServiceLifeTimeEvent>( Arrays.asList(
      serviceLifecycleEvents.events.toArray( new ServiceLifeTimeEvent[0] ) ) );
  }//end constructor

  public void created( long timestamp )
  {
    this.events.add( new ServiceLifeTimeEvent( timestamp, 1 ) );
  }//end method
  
  public void deleted( long timestamp )
  {
    this.events.add( new ServiceLifeTimeEvent( timestamp, 2 ) );
  }//end method

  public List<ServiceLifeTimeEvent> getServiceLifetimeEvents()
  {
    // Returns the live list, not a copy.
    return events;
  }//end method

  public void merge( ServiceLifecycleEvents serviceLifecycleEvents )
  {
    this.events.addAll( serviceLifecycleEvents.events );
  }//end method

  public void sort()
  {
    // Orders events by their own compareTo, which matters after merge appends events from another
    // collection.
    Collections.sort( events );
  }//end method

}//end class
