package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.statistics.ServiceStatistics;

import java.util.List;

/** The LogServiceMXBean is an interface that a concrete
 * implementation of a log service would implement
 *
 */
public interface LogServiceMXBean {

	/**
	 * Parameter and return types must be convertible to JMX open types for MXBean exposure.
	 */
	public void configure(LogConfig newConfig);
	public LogConfig getConfiguration();
	/**
	 * Returns the configured level so callers can skip building messages that would be dropped.
	 */
	public Level log(LogMessage message);
	public long getStartupTime();
	public void stop();
	public void resetCurrentLog() throws Exception;
	public void addStatistics(List<ServiceStatistics> statistics);
	
}
