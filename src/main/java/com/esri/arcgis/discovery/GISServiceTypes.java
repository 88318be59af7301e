package com.esri.arcgis.discovery;

/**
 * Names double as string values through name(); renaming changes them.
 */
public enum GISServiceTypes {
	MapServer,
    GlobeServer,
    GPServer,
    GeocodeServer,
    GeoDataServer,
    GeometryServer,
    ImageServer,
    FeatureServer,
    SearchServer,
    IndexGenerator,
    IndexingLauncher,
    SceneServer,
    StreamServer,
    WMServer
}
