package com.esri.arcgis.discovery.logging;

/**
 * Logging shortcuts for callers whose logger may not be set; a null logger logs nothing.
 */
public class LogUtil {

	public static void logDebug(Logger logger, String message) {
		if (logger != null) {
			logger.debug(message);
		}
	}

	public static void logThrowable(Logger logger, Throwable t) {
		if (logger != null) {
			logger.debug(t);
		}
	}
}
