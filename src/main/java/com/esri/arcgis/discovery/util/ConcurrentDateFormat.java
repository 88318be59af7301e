/*
 * Parses and formats timestamps in one fixed pattern, with a comma before the fraction of a
 * second, so that a single instance can be shared across threads.
 */
package com.esri.arcgis.discovery.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConcurrentDateFormat {
	/**
	 * SimpleDateFormat keeps mutable state, so each thread lazily gets its own copy on its first
	 * get().
	 */
	private ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss,S");
		}
	};
	
	public Date parseToDate(String dateString) throws ParseException {
		return dateFormat.get().parse(dateString);
	}
	
	public long parseToMillis(String dateString) throws ParseException {
		return parseToDate(dateString).getTime();
	}
	
	public String format(Date date) {
		return dateFormat.get().format(date);
	}
	
	public String format(long time) {
		return dateFormat.get().format(time);
	}
}
