package com.esri.arcgis.discovery.util;

import org.json.JSONObject;

/**
 * This class represents an interval of time.
 */
public class TimeSpan
{
	/**
	 * This is the date format
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	
	private static final long ONE_HOUR_IN_MILLIS = 1 * 60 * 60 * 1000;
	/*
	 * one hour
	 */
	public static final long ONE_HOUR = 1 * 60 * 60 * 1000;

	/*
	 * one day
	 */
	public static final long ONE_DAY = 1 * 24 * 60 * 60 * 1000;

	/*
	 * one week
	 */
	public static final long ONE_WEEK = 7 * 24 * 60 * 60 * 1000;

	/*
	 * 30 day
	 */
	public static final long ONE_MONTH = 30L * 24 * 60 * 60 * 1000;

	/*
	 * one year
	 */
	public static final long ONE_YEAR = 365L * 24 * 60 * 60 * 1000;
	
	private long startTime;
	private long endTime;

	/**
	 * Create a timespan between the start (inclusive) and end (inclusive).
	 *  
	 * @param startTime The start time of the timespan or {@code null} for the beginning of time.
	 * @param endTime The end time of the timespan or {@code null} for the end of eternity.
	 */
	public TimeSpan(Long startTime, Long endTime) 
	{
		if (startTime != null) this.startTime = startTime;
		else this.startTime = 0;
		
		if (endTime != null) this.endTime = endTime;
		else
			this.endTime = Long.MAX_VALUE;

		if (this.startTime > this.endTime) {
			//we need to swap the values
			long tmp = this.startTime;
			this.startTime = this.endTime;
			this.endTime = tmp;
		}
	}
	
	/**
	 * Create JSONObject for a given TimeSpan Object.
	 * 
	 * @param timeSpan The time span for which JSON Object needs to be created.
	 * @return The JSON Object for the given time span object.
	 */
	public static JSONObject toJSONObject(TimeSpan timeSpan) 
	{
		JSONObject json = new JSONObject();
		json.put("startTime", timeSpan.startTime());
		json.put("endTime", timeSpan.endTime());
		return json;
	}
	
	/**
	 * Create a timespan from the start of time (date=0) to the end of eternity (java.lang.Long.MAX_VALUE).
	 * This is useful to represent a timespan of unknown duration.
	 */
	public TimeSpan() 
	{
		startTime = 0;
		endTime = Long.MAX_VALUE;
	}

	/**
	 * See if the specified time is included in the TimeSpan.
	 * If {@code startTime} &lt;= {@code time} &lt;= {@code endTime} then return {@code true} else return {@code false}
	 * 
	 * @param time The time to test for inclusion
	 * @return {@code true}  if {@code time} is within range.  Else {@code false}.
	 */
	public boolean includes(long time) 
	{
		if ((startTime <= time) && (time <= endTime)) return true; else return false;
	}
	
	/**
	 * Compares the specified Object with this TimeSpan for equality.
	 * If two time spans have the same start and end times they are equal.
	 * @param other the object to compare this TimeSpan against
	 * 
	 * @return {@code true}  if the time spans are equal
	 */
	@Override
	public boolean equals(Object other)
	{
		if (other instanceof TimeSpan) {
			TimeSpan otherTimeSpan = (TimeSpan) other;
			return ((startTime() == otherTimeSpan.startTime()) && (endTime() == otherTimeSpan.endTime()));
		}
		return false;
	}

	/**
	 * Equal time spans, with the same start and end times, have the same hash code.
	 */
	@Override
	public int hashCode()
	{
		return 31 * Long.hashCode(startTime) + Long.hashCode(endTime);
	}
	
	/**
	 * Convenience creator that returns a time span between now and one hour ago
	 * 
	 * @return The timespan that starts one hour ago and ends right now
	 */
	public static TimeSpan oneHourAgo() {
		TimeSpan span = new TimeSpan();
		/*
		 * one hour
		 */
		span.endTime = System.currentTimeMillis();
		span.startTime = span.endTime - ONE_HOUR_IN_MILLIS;	//one hour

		return span;
	}
	
	/**
	 * @return The end time for this timespan
	 */
	public long endTime() {
		return endTime;
	}
	
	/**
	 * @return The start time for this timespan
	 */
	public long startTime() 
	{
		return startTime;
	}
	
	/**
	 * @param parts The number of timespans into which to split the timespan
	 * @return The new array of timespans
	 * @throws java.lang.Exception If the TimeSpan can't be split into parts.
	 */
	public TimeSpan[] split(int parts) throws Exception
	{
		long partSize = (long) Math.floor(size() / parts);
		if (partSize == 0) {	//we can't split it that small
			throw new Exception("Unable to split TimeSpan");
		}

		TimeSpan[] timeSpans = new TimeSpan[parts];
		// The last part ends at endTime, so it also covers what the division left over.
		for (int i = 0; i < parts; i++) {
			timeSpans[i] = new TimeSpan(Long.valueOf(startTime + i * partSize), 
										Long.valueOf(i == parts - 1 ? endTime : startTime + (i+1) * partSize));
		}
		return timeSpans;
	}

	/**
	 * Splits a TimeSpan into multiple parts of minutes duration.
	 * 
	 * @param minutes The number of minutes each split should be.
	 * @return The new array of timespans.
	 * @throws java.lang.Exception If the TimeSpan can't be split into parts.
	 */
	public TimeSpan[] splitByMinutes(int minutes) throws Exception
	{
		long partSize = minutes * 60L * 1000;
		if (partSize == 0) {	//we can't split it that small
			throw new Exception("Unable to split TimeSpan");
		}
		
		int parts = (int)Math.ceil((double) size() / partSize);
						
		TimeSpan[] timeSpans = new TimeSpan[parts];
		for (int i = 0; i < parts; i++) {
			timeSpans[i] = new TimeSpan(Long.valueOf(startTime + i * partSize), 
					 					Long.valueOf(startTime + (i+1) * partSize));
		}
		return timeSpans;
	}

	/**
	 * @return The size of the timespan in milliseconds
	 */
	public long size() {
		return (endTime - startTime);
	}

	/**
	 * @param newStartTime The new start time of this timespan
	 */
	public void setStartTime(long newStartTime)
	{
		startTime = newStartTime;
	}

	/**
	 * @param newEndTime The new end time of this timespan
	 */
	public void setEndTime(long newEndTime)
	{
		endTime = newEndTime;
	}
	
	
	/**
	 * Determines whether two TimeSpan's have an overlap
	 *  
	 * @param timeSpan2 the timespan to check for overlap with this one
	 * @return {@code true} if the timespans overlap
	 */
	public boolean overlaps(TimeSpan timeSpan2)
	{
		//test for overlap
		if ((startTime <= timeSpan2.endTime()) && (timeSpan2.startTime() <= endTime)) {
			return true;
		} else {
			return false;
		}
	}
}
