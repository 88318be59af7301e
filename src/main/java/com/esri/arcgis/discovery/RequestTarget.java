package com.esri.arcgis.discovery;

/**
 * Possible targets of a Request
 * ServerObject - ArcGIS Server GIS Server Object
 * ServerObjectExtension - ArcGIS Server GIS Server Object Extension
 */

public enum RequestTarget {
	/**
	 * Every Request needs one; the Request constructor checks it for null.
	 */
	SERVER_OBJECT,
	SERVER_OBJECT_EXTENSION
}
