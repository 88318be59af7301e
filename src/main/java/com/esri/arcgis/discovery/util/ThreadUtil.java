/*
 * Formats stack traces as text, either the current thread's or those of all live threads, with one
 * tab-indented frame per line.
 */
package com.esri.arcgis.discovery.util;

import java.util.Map;

public class ThreadUtil {
	public static String getStackTrace() {
		StringBuffer buff = new StringBuffer("\n");
		for (StackTraceElement s : Thread.currentThread().getStackTrace())
			buff.append("\t" + s.toString() + "\n");
		
		return buff.toString();
	}
	
	public static String getStackTraceForAllThreads() {
		StringBuffer fullTrace = new StringBuffer("");
		StringBuffer buff = null;
		// Threads appear in the map's iteration order, and each is headed by its id and name.
		for (Map.Entry<Thread, StackTraceElement[]> s : Thread.getAllStackTraces().entrySet()) {
			buff = new StringBuffer();
			Thread thread = s.getKey();
			buff.append(thread.getId() + " : " + thread.getName() + "\n");
			for (StackTraceElement st : s.getValue())
				buff.append("\t" + st.toString() + "\n");
			
			fullTrace.append(buff);
		}
		
		return fullTrace.toString();
	}
}
