/*
 * Changes letter case with a fixed English locale so results do not vary with the host locale, and
 * converts snake_case to camelCase.
 */
package com.esri.arcgis.discovery.util;

import java.util.Locale;

public class StringUtil {
	public static enum NormalizationType {UPPER, LOWER};
	public static final NormalizationType UPPER = NormalizationType.UPPER;
	public static final NormalizationType LOWER = NormalizationType.LOWER;
	
	public static String normalize(String toNormalize, NormalizationType type) {
		if (toNormalize == null)
			return null;
		
		if (type == NormalizationType.UPPER)
			return toNormalize.toUpperCase(Locale.ENGLISH);
		else
			return toNormalize.toLowerCase(Locale.ENGLISH);
	}
	
	public static String camelize(String snakeCased) {
		// Text without an underscore is returned unchanged, not lowercased, so "ABC" stays "ABC".
		if (!snakeCased.contains("_"))
			return snakeCased;
		
		// "SERVICE_NAME" becomes "serviceName". "a__b" splits into ["a","","b"], and the empty
		// part stays empty, giving "aB". A leading underscore leaves parts[0] empty, so "_x" gives
		// "X".
		String[] parts = normalize(snakeCased, LOWER).split("_");
		StringBuilder camelCased = new StringBuilder();
		camelCased.append(parts[0]);
		
		for (int i = 1; i < parts.length; i++)
			camelCased.append(capitalize(parts[i]));
		
		return camelCased.toString();
	}
	
	public static String capitalize(String part) {
		if (part.isEmpty())
			return part;
		return part.substring(0, 1).toUpperCase() + part.substring(1);
	}
}
