/*
 * Static null checks that throw NullPointerException at the first null; the varargs form gives a
 * general message, while the named form puts the parameter name in it.
 */
package com.esri.arcgis.discovery.util;

public class Args {
	public static boolean a;

	public static void checkForNull(Object ... objects) throws NullPointerException {
		for (Object o : objects) {
			if (o == null) {
				throw new NullPointerException("Method argument cannot be null.");
			}
		}
	}
	
	public static void checkForNull(String paramName, Object param) throws NullPointerException {
		if (param == null) {
			throw new NullPointerException("Parameter '" + paramName + "' cannot be empty or null.");
		}
	}
}
