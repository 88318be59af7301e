package com.esri.arcgis.portal.util;

public class Args 
{
	/**
	 * Checks for null.
	 * 
	 * @param objects
	 * @throws NullPointerException
	 */
	public static void checkForNull(Object ... objects) throws NullPointerException {
		// Throws on the first null element. An empty argument list passes.
		for (Object o : objects) {
			if ( o == null ) {
				throw new NullPointerException("Method argument cannot be null.");
			}
		}
	}

	/**
	 * Checks for null.
	 * 
	 * @param paramName
	 * @param param
	 * @throws NullPointerException
	 */
	public static void checkForNull(String paramName, Object param) throws NullPointerException {
		// A call with a String and one other argument resolves to this overload, not the varargs
		// one.
		if ( param == null ) {
			throw new NullPointerException("Parameter '" + paramName + "' cannot be empty or null.");
		}
	}
}
