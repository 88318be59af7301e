package com.esri.arcgis.discovery.statistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ServiceLifecycleEvents {

  private List<ServiceLifeTimeEvent> svcEvts = new ArrayList<ServiceLifeTimeEvent>();

  public ServiceLifecycleEvents()
  {

  }//end constructor

  public ServiceLifecycleEvents(
    ServiceLifecycleEvents serviceLifecycleEvents )
  {
    // Copies the list, so later adds to either object leave the other unchanged. The event objects
    // themselves are shared.
    this.svcEvts = new ArrayList<ServiceLifeTimeEvent>( Arrays.asList(
      serviceLifecycleEvents.svcEvts.toArray( new ServiceLifeTimeEvent[0] ) ) );
  }//end constructor

  public void created( long timestamp )
  {
    // Event kind 1 is creation and 2 is deletion; StatisticsReader uses the same values.
    this.svcEvts.add( new ServiceLifeTimeEvent( timestamp, 1 ) );
  }//end method
  
  public void deleted( long timestamp )
  {
    this.svcEvts.add( new ServiceLifeTimeEvent( timestamp, 2 ) );
  }//end method

  public List<ServiceLifeTimeEvent> getServiceLifetimeEvents()
  {
    return svcEvts;
  }//end method

  public void merge( ServiceLifecycleEvents serviceLifecycleEvents )
  {
    // Appends with no de-duplication or ordering; call sort afterwards if order matters.
    this.svcEvts.addAll( serviceLifecycleEvents.svcEvts );
  }//end method

  public void sort()
  {
    Collections.sort( svcEvts );
  }//end method

}//end class
