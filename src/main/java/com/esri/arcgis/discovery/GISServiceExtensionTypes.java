package com.esri.arcgis.discovery;

/**
 * Constant names are the string form through name() and valueOf(), so renaming changes it;
 * FeatureServer also appears in GISServiceTypes.
 */
public enum GISServiceExtensionTypes {
	KmlServer,              // Serves KML documents. 
	WFSServer,              // Serves features as geographic information in the XML response. 
	WMSServer,              // Serves map images that contain geo-spatial data in the form of varying formats. 
	WCSServer,              // Serves raw geo-spatial data in the form of GeoTIFFs. 
	MobileServer,           // Serves mobile packages for exploration in the field when disconnected. 
	NAServer,               // Serves network-related services to a GIS. 
	FeatureServer,          // Serves GIS content in the form of a REST API feature service. 
	JPIPServer,             // Serves GIS content via JPIP. 
	MapCacheManager         // Serves map caches as REST API web services and compiles the required content for cache generation. 
}
