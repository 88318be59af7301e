package com.esri.arcgis.discovery;

/**
 * HTTP request methods.
 */
public enum HttpMethod {
	/**
	 * Declaration order fixes ordinal() values; reordering changes them.
	 */
	POST,
	GET,
	PUT,
	DELETE,
	TRACE,
	OPTIONS,
	HEAD
}
