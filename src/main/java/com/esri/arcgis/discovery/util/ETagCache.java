/*
 * Keeps a value and a numeric tag for each key in two maps that put and remove keep in step, so a
 * caller can fetch a value only when its tag matches.
 */
package com.esri.arcgis.discovery.util;

import java.util.HashMap;
import java.util.Map;

public class ETagCache {
	private Map<String, Object> objects = new HashMap<String, Object>();
	private Map<String, Long> etags = new HashMap<String, Long>();
	
	public void put(String key, Object value, long etag) {
		objects.put(key, value);
		etags.put(key, etag);
	}
	
	public Object get(String key, long etag) {
		// A missing key or a differing tag gives null, so with tag 5 stored, asking with 6 returns
		// null.
		if (!etags.containsKey(key) || etags.get(key) != etag) {
			return null;
		} else {
			return objects.get(key);
		}
	}
	
	public Object get(String key) {
		return objects.get(key);
	}
	
	public long getETag(String key) {
		if (etags.containsKey(key)) {
			return etags.get(key);
		} else {
			return -1;
		}
	}
	
	public void remove(String key) {
		objects.remove(key);
		etags.remove(key);
	}
}
