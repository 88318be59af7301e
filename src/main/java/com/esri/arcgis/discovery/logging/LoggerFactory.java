package com.esri.arcgis.discovery.logging;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Factory class for retrieving Logger objects for a specific name/module.
 * Each name maps to a single instance of Logger.
 * 
 */
public class LoggerFactory {

	public static final String ADMIN_LOGGER = "Admin";
	public static final String REST_LOGGER = "Rest";
	public static final String SOAP_LOGGER = "Soap";
	public static final String SERVER_LOGGER = "Server";
	public static final String DATA_STORE_LOGGER = "Data Store";
	public static final String FEATURE_SERVER = "FeatureServer";
	
	/**
	 * One Logger per name; each Logger starts its own daemon thread.
	 */
	private static final ConcurrentHashMap<String,Logger> loggers = new ConcurrentHashMap<String,Logger>(); 

	/**
	 * Returns the Logger for Admin messages.
	 * @return the Admin logger
	 */
	public static Logger getAdminLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir) {
		return getLogger(ADMIN_LOGGER, defaultLogHomeDir, etcDir, defaultStatsDir);
	}
	
	/**
	 * Returns the Logger for Rest API messages.
	 * @return the Rest logger
	 */
	public static Logger getRestLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir) {
		return getLogger(REST_LOGGER, defaultLogHomeDir, etcDir, defaultStatsDir);
	}
	
	/**
	 * Returns the Logger for Soap API messages.
	 * @return the Soap logger
	 */
	public static Logger getSoapLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir) {
		return getLogger(SOAP_LOGGER, defaultLogHomeDir, etcDir, defaultStatsDir);
	}
	
	/**
	 * Returns the Logger for Server messages.
	 * @return the Server logger
	 */
	public static Logger getServerLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir) {
		return getLogger(SERVER_LOGGER, defaultLogHomeDir, etcDir, defaultStatsDir);
	}

	/**
	 * Get a logger for the specified name. If a logger for the specified name already exists,
	 * that logger is returned.
	 * @param name
	 * @param defaultLogHomeDir
	 * @param etcDir
	 * @param defaultStatsDir
	 * @return Logger
	 */
	public static synchronized Logger getLogger(String name, String defaultLogHomeDir, String etcDir, String defaultStatsDir) {
		
		String actualName = loggerName(name);
		
		// An existing logger is returned as is; the directories passed here are ignored.
		if (loggers.containsKey(actualName)) {
			if (loggers.get(actualName) != null)
				return loggers.get(actualName);
		}
		// The directories are required only when a new logger must be created.
		if (defaultLogHomeDir == null || etcDir == null)
			throw new RuntimeException ("The default log home directory and the etc directory must be set before using this method.");
		
		Logger logger = new Logger(actualName, defaultLogHomeDir, etcDir, defaultStatsDir); 
		loggers.put(actualName, logger);
		
		return logger;
	}
	
	// All names ending in FeatureServer share a single logger.
	private static String loggerName(String name) {
		// "CityFeatureServer" and "ParcelFeatureServer" both map to "FeatureServer", so the first
		// such call decides that logger's directories.
		if (name.endsWith(FEATURE_SERVER))
			return FEATURE_SERVER;
		else
			return name;
	}
}
