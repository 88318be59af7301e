package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Appends one CSV line per record to up to three files: statsFile + "-i", statsFile + "-u" and
 * lifecycleFile + "-l".
 */
public class StatisticsWriter {
	private Logger logger;
	
	private String statsFile, lifecycleFile;
	
	public static final String USAGE_EXT = "-u";
	public static final String LIFECYCLE_EXT = "-l";
	public static final String INSTANCE_EXT = "-i";
	
	/**
	 * Creates a writer that can be used to store stats.
	 * @param statsFile the stat filename prefix, usage and instance metrics will be written out with suffixes -u and -i
	 * @param lifecycleFile the lifecycle filename, lifecyle events will be written out with suffix -l
	 */
	public StatisticsWriter(String statsFile, String lifecycleFile) {
		this.statsFile = statsFile;		
		this.lifecycleFile = lifecycleFile;
	}
	
	/**
	 * Sets a logger that can be used to report error messages
	 * @param logger
	 */
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	/**
	 * Stores the statistics for this given time
	 * @param timeStamp the time at which these stats are being collected
	 * @param statistics the statistics to store
	 */
	public void write(long timeStamp, List<ServiceStatistics> statistics) {
		
		// An empty batch writes nothing at all, not even the instance file.
		if (statistics.isEmpty()) {
			return;
		}
				
		FileWriter usageFileWriter = null;
		FileWriter instanceFileWriter = null;
		FileWriter lifecycleFileWriter = null;
		
		try {
			File statsFolder = new File(statsFile).getParentFile();
			// When the folder is missing, the store is treated as new. A ",,1" lifecycle line is
			// written at this time stamp before any stats.
			if (!statsFolder.exists()) {
				statsFolder.mkdirs();
				
				if (lifecycleFileWriter == null) {
					lifecycleFileWriter = new FileWriter(lifecycleFile + LIFECYCLE_EXT, true);
				}
				
				lifecycleFileWriter.write(timeStamp + ",,1" + "\n");
			}
			
			// The instance file is always opened, so it is created even when no service name ends
			// with "Server". The usage and lifecycle files are only opened once a line is due.
			instanceFileWriter = new FileWriter(statsFile + INSTANCE_EXT, true);
			for (ServiceStatistics serviceStats : statistics) {
				if (logger != null) {
					logger.debug("Storing metric data:" + timeStamp + "," + serviceStats.toString() + "\n");
				}
				
				if (serviceStats.getServiceName().endsWith("Server")) {					
					instanceFileWriter.write(timeStamp + "," + serviceStats.toInstanceString() + "\n");
				}
				
				if (serviceStats.getTotalRequests() != 0) {
					if (usageFileWriter == null) {
						usageFileWriter = new FileWriter(statsFile + USAGE_EXT, true);
					}
					
					usageFileWriter.write(timeStamp + "," + serviceStats.toUsageString() + "\n");					
				}
				
				if (serviceStats.hasLifecycleEvent()) {
					if (lifecycleFileWriter == null) {
						lifecycleFileWriter = new FileWriter(lifecycleFile + LIFECYCLE_EXT, true);
					}
					
					lifecycleFileWriter.write(timeStamp + "," + serviceStats.toLifecycleString() + "\n");
				}
			}
		} catch (IOException e) {
			if (logger != null) {
				logger.log(Level.DEBUG, new LogCode() {
					@Override
					public int value() { return Logger.INTERNAL_DEBUG_INFO; }
					@Override
					public String message() {
						return "unable to write stats to store"; 
					}}, e);
			}
		} finally {			
			// Each writer is closed on its own, so one failed close does not leave the others
			// open.
			if (instanceFileWriter != null) {
				try {
					instanceFileWriter.close();
				} catch (IOException e) { }				
			}
			
			if (usageFileWriter != null) {
				try {
					usageFileWriter.close();
				} catch (IOException e) { }
			}
			
			if (lifecycleFileWriter != null) {
				try {
					lifecycleFileWriter.close();
				} catch (IOException e) { }
			}
		}
	}
}
