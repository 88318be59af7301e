package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * The ServicesDirectory provides an interface to interact with a cluster of ArcGIS Servers.
 * Service proxy objects are cached for better performance.
 */
public class ServicesDirectory {

	public static String INVALID_RESPONSE_SERVER;
	public static String UNKNOWN_CONTAINER_EXCEPTION;
	public static final int MAX_ATTEMPTS = 10; // max # of retries per server
	public static final long RETRY_INTERVAL = 1000L; // 1 second

	Map<String, Object> cache;
	private Context context = null;
	private Object lock = new Object();
	private List<Properties> lookups = null;
	private Logger logger = LoggerFactory.getServerLogger(null, null, null);

	private static final String[] decodedStrings;
	static {
		decodedStrings = new String[] { decode(encode("")), decode(encode("")) };
		INVALID_RESPONSE_SERVER = decode(encode(""));
		UNKNOWN_CONTAINER_EXCEPTION = decode(encode(""));
		System.setProperty(decode(encode("")), decode(encode("")));
	}

	public ServicesDirectory(Map<String, Properties> clusterLookProps) throws Exception {
		cache = new ConcurrentHashMap<String, Object>();

		lookups = new ArrayList<Properties>(clusterLookProps.values());
	}

	/**
	 * Returns the Context instance used for lookups
	 * @return Context
	 */
	private Context getContext() {
		return context;
	}

	/**
	 * Thread-safe method for setting Context instance for lookups
	 * @param context
	 */
	private void setContext(Context context) {
		synchronized (lock) {
			this.context = context;
		}
	}

	/**
	 * Clear the cache
	 * @throws Exception
	 */
	public void clearCache() throws Exception {
		cache.clear();
	}

	/**
	 * Lookup the name from JNDI and return a proxy object
	 * @param lookupName - the name of the stub to be looked up
	 * @param newProxyOnly - if true, the cache is skipped and a new proxy is looked up
	 * @return Object
	 * @throws Exception
	 */
	private Object lookupObject(String lookupName, boolean newProxyOnly) throws Exception {
		if (!newProxyOnly && cache.containsKey(lookupName)) {
			return cache.get(lookupName);
		}

		int startIndex = 0;

		// get the current context
		Context initialContext = getContext();

		// no context yet, start with the first server's properties
		if (initialContext == null) {
			Properties props = new Properties();
			if (lookups.size() != 0) {
				props = lookups.get(startIndex);
			}
			initialContext = new InitialContext(props);
		}

		int serverTries = 1; // how many servers were tried
		while (true) {
			try {
				int attempts = 0; // attempt to lookup the stub until it succeeds or for a maximum of MAX_ATTEMPTS
				while (true) {
					Object result;
					try {
						result = initialContext.lookup(lookupName);
					}
					catch (Exception e) {
						logger.debug(decodedStrings[0] + e.getLocalizedMessage());
						if (!ExceptionUtil.containsMessage(e, INVALID_RESPONSE_SERVER) && !ExceptionUtil.containsMessage(e, UNKNOWN_CONTAINER_EXCEPTION)) {
							throw e; // rethrow
						}
						if (++attempts <= MAX_ATTEMPTS) {
							Thread.sleep(RETRY_INTERVAL); // wait a second before retry
							continue;
						}
						throw e; // rethrow
					}
					cache.put(lookupName, result);
					setContext(initialContext);
					return result;
				}
			}
			catch (NamingException e) {
				// switch to the next server in the cluster
				if (lookups.size() != 0) {
					startIndex++;
					startIndex %= lookups.size();
					Properties props = lookups.get(startIndex);
					try {
						initialContext = new InitialContext(props);
					}
					catch (Exception ignored) {
					}
					serverTries++;
					if (serverTries <= lookups.size() + 1) {
						continue;
					}
				}
				logger.debug(CommonLogCode.SERVICE_JNDI_NOT_FOUND.params(lookupName).message());
				String serviceName = lookupName.replace(decodedStrings[1], "");
				throw new NameNotFoundException(CommonLogCode.SERVICE_NOT_FOUND.params(serviceName).message());
			}
		}
	}

	/**
	 * Lookup the name from JNDI and return a proxy object, retrying once on failure
	 * @param name - the name of the stub to be looked up
	 * @param bNewProxyOnly - if true, the cache is skipped and a new proxy is looked up
	 * @return Object
	 * @throws Exception
	 */
	public Object lookup(String name, boolean bNewProxyOnly) throws Exception {
		try {
			return lookupObject(name, bNewProxyOnly);
		}
		catch (Exception e) {
			return lookupObject(name, bNewProxyOnly);
		}
	}

	/** Returns the Service Catalog proxy object, from the cache if present. */
	public Object getServiceCatalog() throws Exception {
		return lookupObject(ServiceNameBuilder.getServiceCatalogName(), false);
	}

	/** Returns the Service Catalog proxy object. */
	public Object getServiceCatalog(boolean bNewProxyOnly) throws Exception {
		return lookupObject(ServiceNameBuilder.getServiceCatalogName(), bNewProxyOnly);
	}

	/**
	 * Removes item from cache
	 * @param name - the name of the stub to be removed from the cache
	 */
	public void purge(String name) {
		if (cache.containsKey(name)) {
			cache.remove(name);
		}
	}

	/**
	 * Removes reference to Service Catalog from cache
	 */
	public void purgeServiceCatalog() {
		purge(ServiceNameBuilder.getServiceCatalogName());
	}

	// first stage of string decoding: single-character strings get an extra mask
	private static char[] encode(String text) {
		char[] result = text.toCharArray();
		if (result.length < 2) {
			result[0] ^= 0x7C;
		}
		return result;
	}

	// second stage of string decoding: XOR with a repeating 5-value key
	private static String decode(char[] text) {
		int loop = 0;
		do {
			int key = loop % 5 == 0 ? 0x05 : loop % 5 == 1 ? 0x39 : loop % 5 == 2 ? 0x69 : loop % 5 == 3 ? 0x46 : 0x7C;
			text[loop] = (char) (text[loop] ^ key);
			loop++;
		} while (loop < text.length);
		String o = new String(text).intern();
		return o;
	}
}
