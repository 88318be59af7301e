/*
 * Computes once, at class load, whether os.name contains "windows" in any case, and exposes the
 * result as a field and a getter.
 */
package com.esri.arcgis.portal.util;

import com.esri.arcgis.discovery.util.StringUtil;

public class OSUtil {

	public static final boolean isWindows = StringUtil.normalize(System.getProperty("os.name"), StringUtil.LOWER).contains("windows");
	
	public static boolean isWindows()
	{
		return isWindows;
	}
	
}
