/*
 * Wraps a JSON filter object parsed from text and exposes its "machines" array as a sorted set of
 * strings, built on first request and then cached.
 */
package com.esri.arcgis.discovery.statistics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;
import java.util.TreeSet;

public class Filter extends JSONObject
{
  //--------------------- Constants ------------------------------------------------//

  private static final String MACHINES_KEY = "machines";

  //-----------------Member Variables --------------------------------------------//

  private Set<String> machineNames;

  //------------------------ Constructor ----------------------------------------//

  public Filter( String jsonString ) throws JSONException
  {
    // Parsing is done by the JSONObject constructor, which throws JSONException for malformed
    // text.
    super( jsonString );
  }//end method

  //------------------- Getters & Setters -----------------------------------------//

  public Set<String> getMachineNames()
  {
    // The set is built once, so later puts on this object do not change what is returned.
    if ( machineNames == null ) {
      machineNames = getSetStrings( MACHINES_KEY );
    }//end if
    return machineNames;
  }//end method

  protected Set<String> getSetStrings( String key )
  {
    // A missing key or non-array value yields an empty set; the TreeSet sorts and drops
    // duplicates, so ["b","a","b"] becomes [a, b].
    JSONArray parts = this.optJSONArray( key );
    Set<String> partSet = new TreeSet<String>();
    if ( parts == null ) {
      return partSet;
    }//end if
    for ( int i = 0 ; i < parts.length() ; i++ ) {
      partSet.add( parts.optString( i ) );
    }//end for

    return partSet;
  }//end method

}//end class
