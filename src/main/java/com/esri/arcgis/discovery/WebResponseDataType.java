package com.esri.arcgis.discovery;

/**
 * Used by WebResponse to label its bytes; it may be left null there.
 */
public enum WebResponseDataType {
	esriWRDTFileToReturn,
	esriWRDTPayload
}
