package com.esri.arcgis.discovery.statistics;

import org.json.JSONObject;

public class Statistic
{

  private double total = 0;
  /**
   * Sentinel starting values that the first added value replaces. The getters report 0 while count
   * is 0, so the sentinels are never seen.
   */
  private double max = -Double.MAX_VALUE;
  private double min = Double.MAX_VALUE;
  private int count = 0;

  public Statistic( )
  {
    reset();
  }//end constructor

  /**
   * Takes the values as given, with no check that min, max and count agree.
   */
  public Statistic( double total, double min, double max, int count )
  {
    this.total = total;
    this.min = min;
    this.max = max;
    this.count = count;
  }//end constructor
  
  public Statistic( Statistic stat )
  {
    this.total = stat.total;
    this.min = stat.min;
    this.max = stat.max;
    this.count = stat.count;
  }//end constructor

  public void addValue( double value )
  {
    total += value;
    count++;
    if ( min > value ) {
      min = value;
    }//end if
    if ( max < value ) {
      max = value;
    }//end if
  }//end method

  public void mergeStatistic( Statistic stat )
  {
    // Empty statistics are skipped, so their masked 0 minimum and maximum never enter the merge.
    if ( stat.getCount() != 0 ) {
      total += stat.getTotal();
      count += stat.getCount();
      if ( min > stat.getMinimum() ) {
        min = stat.getMinimum();
      }//end if
      if ( max < stat.getMaximum() ) {
        max = stat.getMaximum();
      }//end if
    }//end if
  }//end method

  public void reset()
  {
    count = 0;
    total = 0;
    min = Double.MAX_VALUE;
    max = -Double.MAX_VALUE;
  }//end method

  public double average()
  {
    // An empty statistic averages to 0 rather than NaN from 0/0.
    if ( count == 0 ) {
      return 0;
    }//end if
    return total / count;
  }//end method

  public void setMinimum( double min )
  {
    this.min = min;
  }//end method

  public double getMinimum()
  {
    if ( count == 0 ) {
      return 0;
    }//end if
    return min;
  }//end method

  public void setMaximum( double max )
  {
    this.max = max;
  }//end method

  public double getMaximum()
  {
    if ( count == 0 ) {
      return 0;
    }//end if
    return max;
  }//end method
  
  public void setTotal(double total) {
    this.total = total;
  }//end method
  
  public double getTotal() {
    return total;
  }//end method

  public void setCount(int count) {
    this.count = count;
  }//end method
  
  public int getCount() {
    return count;
  }//end method
  
  /**
   * For example, the values 2 and 4 give count 2, total 6, minimum 2, average 3, maximum 4. An
   * empty statistic gives all zeros.
   */
  public static JSONObject toJSONObject( Statistic stat ) {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put( "count", stat.getCount() );
    jsonObject.put( "total", stat.getTotal() );
    jsonObject.put( "minimum", stat.getMinimum() );
    jsonObject.put( "average", stat.average() );
    jsonObject.put( "maximum" ,stat.getMaximum() );
    return jsonObject;
  }//end method

}//end class
