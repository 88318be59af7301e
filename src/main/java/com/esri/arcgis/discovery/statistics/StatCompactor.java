package com.esri.arcgis.discovery.statistics;

import java.util.List;

public class StatCompactor {

  private List< StatisticsReader > readers = null;

  public StatCompactor( List< StatisticsReader > readers )
  {
    this.readers = readers;
  }//end constructor

  /**
   * Deletes each reader's file whose age in whole days is at least nDays. For example, nDays 7
   * removes files last modified 7 or more days ago.
   */
  public void deleteOlderThan( int nDays )
  {
    if (nDays <= 0) {
      // 0 or negative value negates the deletion of old files
      return;
    }//end if
    for ( StatisticsReader reader : readers ) {
      if ( reader.getAgeInDays() >= nDays ) {
        reader.delete();
      }//end if
    }//end for
  }//end method

}//end class
