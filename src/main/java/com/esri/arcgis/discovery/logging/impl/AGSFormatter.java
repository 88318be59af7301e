package com.esri.arcgis.discovery.logging.impl;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes each record's message as it is: LogMessage.toString() has already formatted it as one
 * &lt;Msg&gt; element ending in a line break.
 */
public class AGSFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		return record.getMessage();
	}
}
