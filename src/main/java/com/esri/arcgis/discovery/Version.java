package com.esri.arcgis.discovery;

public final class Version {
	public static final int MAJOR_VERSION = 10;
	public static final int MINOR_VERSION = 4;
	public static final int REVISION = 0;
	public static final int BUILD_NUMBER = 5356;
	public static final String VERSION = "10.4.0";
	
	private Version()
	{
		
	}
	
	/**
	 * Derived from BUILD_NUMBER, e.g. 5356 becomes "5356"; VERSION is set by hand, not built from
	 * MAJOR, MINOR and REVISION.
	 */
	public static final String 		BUILD = String.valueOf(BUILD_NUMBER);
	public static final String		RELEASE_VERSION = VERSION;

		
	public static void main(String[] args) {
		System.out.println("Version:" + VERSION);
		System.out.println("Build:" + BUILD);		
	}

}
