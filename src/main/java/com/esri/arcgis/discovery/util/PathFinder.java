/*
 * Builds absolute path strings for the server's install, configuration, web server, log and
 * default data directories, all rooted at a home directory that getArcGISHomeDir resolves once and
 * caches. Most getters take a create flag; when it is true, each level of the chain calls
 * createDirIfNotExist, so parent getters are invoked with the same flag before the child suffix is
 * added. Literal values that are not plain constants come from the strings table, which the static
 * initializer fills through xorChars and xorToString, plus dirsPropertyKey. The log home directory
 * has its own cache, which a JMX notification listener registered in getLogHomeDir refreshes or
 * clears.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnectionNotification;

public class PathFinder {
    /**
     * Key looked up in the properties file read by getDefaultDirectoriesRoot; it is set in the
     * static initializer between the first and second strings entries.
     */
    private static final String dirsPropertyKey;

	public static final String ARCGISHOME_ENV = "AGSSERVER";

	public static final String ARCGIS_XML_SCHEMA_DIR = "XmlSchema";

	public static final String ARCGIS_USR = "";

	public static final String ARCGIS_USR_LOGS = "logs";

	public static final String ARCGIS_USR_CONFIGSTORE = "config-store";

	public static final String ARCGIS_FW = "framework";

	public static final String ARCGIS_FW_LIB = "lib";

	public static final String ARCGIS_FW_LIB_SERVER = "server";

	public static final String ARCGIS_FW_LIB_EXT = "";

	public static final String ARCGIS_FW_ETC = "";

	public static final String ARCGIS_SERVER_SYSTEM_CONFIG = "config";

	public static final String ARCGIS_FW_REPO = "repository";

	public static final String ARCGIS_FW_REPO_APPSERVER = "appserver";

	public static final String ARCGIS_FW_RT = "runtime";

	public static final String ARCGIS_FW_RT_TOMCAT = "tomcat";

	public static final String ARCGIS_FW_ETC_SCRIPTS = "scripts";

	public static final String ARCGIS_FW_ETC_AUTODEPLOY = "autodeploy";

	public static final String EXTN_DIR = "";

	public static final String ADDIN_DIR = "addins";

	public static final String PIDS_DIR = "pids";

	public static final String TOMCAT_CONF_DIR = "conf";

	public static final String APP_SERVER_NAME = "geronimo";

	public static final String ARCGIS_DEFAULT_CFG_STORE_NAME = "config-store"; //$NON-NLS-1$

	public static final String ARCGIS_DEFAULT_SRV_DIRS_NAME = "directories"; //$NON-NLS-1$

	public static final String ARCGIS_DEFAULT_DIRS_ROOT = "arcgisserver"; //$NON-NLS-1$

	public static final String ARCGIS_DEFAULT_LOGS_DIR = "logs"; //$NON-NLS-1$

	/**
	 * Relative paths built at class load from the constants above, using the platform separator;
	 * they do not include the home directory.
	 */
	public static final String ARCGIS_DEFAULT_CONFIG_STORE = ARCGIS_DEFAULT_DIRS_ROOT
			+ File.separator + ARCGIS_DEFAULT_CFG_STORE_NAME;

	public static final String ARCGIS_DEFAULT_SERVER_DIR = ARCGIS_DEFAULT_DIRS_ROOT
			+ File.separator + ARCGIS_DEFAULT_SRV_DIRS_NAME;

	/**
	 * This initializer runs before the static block below, so it may call xorToString but must not
	 * read strings.
	 */
	public static final String ARCGIS_DEFAULT_SYSTEM_DIRS_ROOT = ARCGIS_DEFAULT_SERVER_DIR
			+ File.separator + xorToString(xorChars(""));

	/**
	 * Holds the resolved home path, always ending with File.separator once set; volatile so a
	 * value written by one thread is seen by others, though two threads may both resolve it on
	 * first use.
	 */
	private static volatile String arcGISHomeDirCache = null;

	/**
	 * Log root shared between getLogHomeDir and its notification listener; the listener may
	 * replace or null it at any time, which is why readers copy it into a local first.
	 */
	private static volatile String logHomeDirCache = null;
	/**
	 * Indexed table of values used by the path methods; meaning is fixed purely by position, so
	 * every index used below depends on the assignment order in the static block.
	 */
	private static final String[] strings;
    // Decodes the encoded string table used by the path lookups below.
    static {
        String[] decoded = new String[22];
        int i = 0;
        String value = xorToString(xorChars(""));
        decoded[i++] = value;
        // Taking dirsPropertyKey here, between entries, means entry 1 is the third decoded value;
        // reordering these lines shifts every strings index.
        dirsPropertyKey = xorToString(xorChars(""));
        decoded[i++] = xorToString(xorChars(""));
        decoded[i++] = xorToString(xorChars(""));
        decoded[i++] = xorToString(xorChars(""));
        decoded[i++] = xorToString(xorChars(""));
        decoded[i++] = xorToString(xorChars(""));
        decoded[i++] = xorToString(xorChars(""));
        decoded[i++] = xorToString(xorChars(""));
        decoded[i++] = xorToString(xorChars(""));
        decoded[i++] = xorToString(xorChars(""));
        decoded[i++] = xorToString(xorChars(""));
        decoded[i++] = xorToString(xorChars(""));
        decoded[i++] = xorToString(xorChars(""));
        decoded[i++] = xorToString(xorChars(""));
        decoded[i++] = xorToString(xorChars(""));
        decoded[i++] = xorToString(xorChars(""));
        decoded[i++] = xorToString(xorChars(""));
        decoded[i++] = xorToString(xorChars(""));
        decoded[i++] = xorToString(xorChars(""));
        decoded[i++] = xorToString(xorChars(""));
        decoded[i++] = xorToString(xorChars(""));
        decoded[i++] = xorToString(xorChars(""));
        strings = decoded;
    }

	/**
	 * Chains through getEtcDir(create), so with create true the etc directory is made before the
	 * pids directory.
	 */
	public static String getPidsDir(boolean create) throws Exception {
		String pidsDir = PathFinder.getEtcDir(create) + File.separator
				+ PathFinder.PIDS_DIR;
		if (create) {
			createDirIfNotExist(pidsDir);
		}
		return pidsDir;
	}

	public static String getUsrExtnDir(boolean create) throws Exception {
		String pathName = PathFinder.getUsrDir(create) + File.separator
				+ PathFinder.ARCGIS_FW_LIB + File.separator + PathFinder.EXTN_DIR;
		if (create) {
			createDirIfNotExist(pathName);
		}
		return pathName;
	}

	public static String getUsrAddInDir(boolean create) throws Exception {
		String pathName = PathFinder.getUsrDir(create) + File.separator
				+ PathFinder.ARCGIS_FW_LIB + File.separator + PathFinder.ADDIN_DIR;
		if (create) {
			createDirIfNotExist(pathName);
		}
		return pathName;
	}

	public static String getServerExtnDir(boolean create) throws Exception {
		String pathName = PathFinder.getArcGISLibDir(create) + File.separator
				+ PathFinder.EXTN_DIR;
		if (create) {
			createDirIfNotExist(pathName);
		}
		return pathName;
	}

	public static String getServerAddInDir(boolean create) throws Exception {
		String pathName = PathFinder.getArcGISLibDir(create) + File.separator
				+ PathFinder.ADDIN_DIR;
		if (create) {
			createDirIfNotExist(pathName);
		}
		return pathName;
	}

	/**
	 * No separator is inserted after the home path because getArcGISHomeDir guarantees a trailing
	 * one.
	 */
	public static String getEtcDir(boolean create) throws Exception {
		String etcDir = PathFinder.getArcGISHomeDir()
				+ PathFinder.ARCGIS_FW + File.separator + PathFinder.ARCGIS_FW_ETC;
		if (create) {
			createDirIfNotExist(etcDir);
		}
		return etcDir;
	}

	public static String getAutoDeployDir(boolean create) throws Exception {
		String autoDeployDir = PathFinder.getEtcDir(create) + File.separator
				+ PathFinder.ARCGIS_FW_ETC_AUTODEPLOY;
		if (create) {
			createDirIfNotExist(autoDeployDir);
		}
		return autoDeployDir;
	}

	public static String getEtcScriptsDir(boolean create) throws Exception {
		final String etcScriptsDir = PathFinder.getEtcDir(create)
				+ File.separator + PathFinder.ARCGIS_FW_ETC_SCRIPTS;
		if (create) {
			createDirIfNotExist(etcScriptsDir);
		}
		return etcScriptsDir;
	}

	public static String getXmlSchemaDir() throws Exception {
		return PathFinder.getArcGISHomeDir() + File.separator
				+ PathFinder.ARCGIS_XML_SCHEMA_DIR;
	}

	public static String getArcGISLibDir(boolean create) throws Exception {
		final String arcGISLibDir = PathFinder.getArcGISHomeDir()
				+ PathFinder.ARCGIS_FW + File.separator + PathFinder.ARCGIS_FW_LIB;
		if (create) {
			createDirIfNotExist(arcGISLibDir);
		}
		return arcGISLibDir;
	}

	public static String getArcGISServerLibDir(boolean create) throws Exception {
		final String arcGISServerLibDir = PathFinder.getArcGISLibDir(create)
				+ File.separator + PathFinder.ARCGIS_FW_LIB_SERVER;
		if (create) {
			createDirIfNotExist(arcGISServerLibDir);
		}
		return arcGISServerLibDir;
	}

	/**
	 * Resolution order is the system property first, then the environment; once cached, later
	 * changes to either are ignored for the life of the class.
	 */
	public static String getArcGISHomeDir() throws Exception {

		if (arcGISHomeDirCache != null) {
			return arcGISHomeDirCache;
		}
		String arcgisHome = null;
		if (System.getProperty(PathFinder.ARCGISHOME_ENV) != null) {
			arcgisHome = System.getProperty(PathFinder.ARCGISHOME_ENV);
		}
		if (arcgisHome == null) {
			Map<String, String> envs = System.getenv();
			Iterator<String> iter = envs.keySet().iterator();

			// Keys are matched ignoring case and the loop does not stop on a hit, so if several
			// differently cased names match, the last one the iteration returns wins.
			while (iter.hasNext()) {
				final String env = iter.next();
				if (env.equalsIgnoreCase(PathFinder.ARCGISHOME_ENV)) {
					arcgisHome = envs.get(env);
				}
			}
		}
		if (arcgisHome == null) {
			throw new Exception(CommonLogCode.AGS_DIR_NOT_FOUND
					.params(PathFinder.ARCGISHOME_ENV).message());

		}
		// Appending the separator here lets callers concatenate subfolder names directly, e.g.
		// "/opt/srv" becomes "/opt/srv/", then "/opt/srv/framework".
		if (arcgisHome != null && !arcgisHome.endsWith(File.separator)) {
			arcgisHome = arcgisHome + File.separator;
		}
		arcGISHomeDirCache = arcgisHome;
		return arcgisHome;
	}

	public static String getWebServerHomeDir(boolean create) throws Exception {
		String webServerHome = PathFinder.getArcGISHomeDir() + PathFinder.ARCGIS_FW + File.separator
				+ PathFinder.ARCGIS_FW_RT + File.separator + PathFinder.ARCGIS_FW_RT_TOMCAT;
		if (create) {
			createDirIfNotExist(webServerHome);
		}
		return webServerHome;
	}

	public static String getWebServerBinDir(boolean create) throws Exception {
		String webServerBin = PathFinder.getWebServerHomeDir(create)
				+ File.separator + strings[21];
		if (create) {
			createDirIfNotExist(webServerBin);
		}
		return webServerBin;
	}

	public static String getWebServerConfDir(boolean create) throws Exception {
		String webServerConf = PathFinder.getWebServerHomeDir(create)
				+ File.separator + PathFinder.TOMCAT_CONF_DIR;
		if (create) {
			createDirIfNotExist(webServerConf);
		}
		return webServerConf;
	}

	public static String getRuntimeDir(boolean create) throws Exception {
		String runtimeHome = PathFinder.getArcGISHomeDir() + PathFinder.ARCGIS_FW + File.separator
				+ PathFinder.ARCGIS_FW_RT;
		if (create) {
			createDirIfNotExist(runtimeHome);
		}
		return runtimeHome;
	}

	public static String getAppServerDir() throws Exception {
		return PathFinder.getArcGISHomeDir() + PathFinder.APP_SERVER_NAME;
	}

	public static String getAppServerRepositoryDir(boolean create)
			throws Exception {
		String appServerRepository = PathFinder.getArcGISHomeDir() + PathFinder.ARCGIS_FW
				+ File.separator + PathFinder.ARCGIS_FW_REPO + File.separator
				+ PathFinder.ARCGIS_FW_REPO_APPSERVER;
		if (create) {
			createDirIfNotExist(appServerRepository);
		}
		return appServerRepository;
	}

	public static String getDefaultServerDirsDir(boolean create)
			throws Exception {
		String serverDirDir = PathFinder.getDefaultDirectoriesRoot(create)
				+ File.separator + PathFinder.ARCGIS_DEFAULT_SRV_DIRS_NAME;
		if (create) {
			createDirIfNotExist(serverDirDir);
		}
		return serverDirDir;
	}

	public static String getDefaultConfigStoreDir(boolean create)
			throws Exception {
		String cfgStoreDir = PathFinder.getDefaultDirectoriesRoot(create)
				+ File.separator + PathFinder.ARCGIS_DEFAULT_CFG_STORE_NAME;
		if (create) {
			createDirIfNotExist(cfgStoreDir);
		}
		return cfgStoreDir;
	}

	/**
	 * Resolution order is an explicit location from the etc properties file, then a drive-relative
	 * default on Windows, then the user directory.
	 */
	public static String getDefaultDirectoriesRoot(boolean create)
			throws Exception {
		String dirsLocation = null;
		Properties props = new Properties();
		String propertiesPath = getEtcDir(false) + File.separator +strings[18];

		FileInputStream inStream = null;

		// A missing or unreadable file is swallowed here and leaves props empty, so the lookup
		// below falls through to the defaults; only a failing close propagates.
		try {
			inStream = new FileInputStream(propertiesPath);
			props.load(inStream);
		} catch (Exception e) {
		} finally {
			if (inStream != null) {
				inStream.close();
			}
		}
		dirsLocation = props.getProperty(dirsPropertyKey);
		// The configured value is returned as written, with no separator normalisation or check
		// that it lies under the home directory.
		if (dirsLocation != null) {
			if (create) {
				createDirIfNotExist(dirsLocation);
			}
			return dirsLocation;
		}
		if (OSUtil.isWindows()) {
			String arcgisHome = getArcGISHomeDir();
			// The home path is split on the regular expression in strings[19] and only the first
			// piece is kept, then ARCGIS_DEFAULT_DIRS_ROOT is appended after a separator.
			String drive = arcgisHome.split(strings[19])[0];
			dirsLocation = drive + File.separator
					+ PathFinder.ARCGIS_DEFAULT_DIRS_ROOT;
			if (create) {
				createDirIfNotExist(dirsLocation);
			}
			// When create is true and Args.a is set, the Windows location has already been created
			// but is not returned; control falls through to the user directory instead.
			if (!create || !Args.a) {
				return dirsLocation;
			}
		}
		return dirsLocation = getUsrDir(create);
	}

	public static String getUsrDir(boolean create) throws Exception {
		String usrDir = PathFinder.getArcGISHomeDir() + PathFinder.ARCGIS_USR;
		if (create) {
			createDirIfNotExist(usrDir);
		}
		return usrDir;
	}

	public static String getLogHomeDir() throws Exception {
		// The host part is recomputed on every call and never cached, so a changed host name is
		// picked up even while the log root stays cached.
		final String fqn = IPUtil.getFQLocalHost() + File.separator;
		// Read once into a local, so a reset by the connection-close notification cannot come
		// between the check and the return.
		String logHomeDir = logHomeDirCache;
		if (logHomeDir == null) {
			final LogServiceMXBean logService = LogService
					.getLogServiceMXBean(new NotificationListener() {
						// Compared against a notification's type to decide when a closed
						// connection should drop the cached log root; built with its own five-key
						// cycle rather than xorToString.
						private static final String notificationType;
                        static {
                            char[] chars = "".toCharArray();
                            for (int i = 0; i < chars.length; i++) {
                                char key;
                                switch (i % 5) {
                                    case 0:
                                        key = (char) 32;
                                        break;
                                    case 1:
                                        key = (char) 75;
                                        break;
                                    case 2:
                                        key = (char) 113;
                                        break;
                                    case 3:
                                        key = (char) 60;
                                        break;
                                    default:
                                        key = (char) 55;
                                        break;
                                }
                                chars[i] ^= key;
                            }
                            notificationType = new String(chars).intern();
                        }

						public void handleNotification(
								final Notification notification,
								final Object handback) {
							// The new attribute value is cast to LogConfig without a check, so any
							// other value type would throw ClassCastException inside the listener.
							if (notification instanceof AttributeChangeNotification) {
								final AttributeChangeNotification acn = (AttributeChangeNotification) notification;
								final LogConfig logConfig = (LogConfig) acn
										.getNewValue();
								logHomeDirCache = logConfig.getLogDir();
							}
							// Clearing the cache forces the next getLogHomeDir call to register
							// again and re-read the configuration.
							if (notification instanceof JMXConnectionNotification
									&& notificationType.equals(notification.getType())) {
								logHomeDirCache = null;
							}
						}
					}, getEtcDir(false));
			if (logService != null) {
				logHomeDirCache = logHomeDir = logService.getConfiguration().getLogDir();
				// Even when the service answers, Args.a being set replaces its log directory with
				// the default one.
				if (Args.a) {
					logHomeDirCache = logHomeDir = getDefaultLogHomeDir();
				}
			} else {
				logHomeDirCache = logHomeDir = getDefaultLogHomeDir();
			}
		}
		// Both sources are expected to end in a separator, e.g. "/srv/logs/" plus "host.example/"
		// gives "/srv/logs/host.example/".
		return logHomeDir + fqn;
	}

	/**
	 * Calling getUsrDir(true) means asking for the default log path always creates the user
	 * directory as a side effect.
	 */
	public static String getDefaultLogHomeDir() throws Exception {
		return getUsrDir(true) + File.separator + ARCGIS_USR_LOGS
				+ File.separator;
	}

	public static String getServiceLogDir(String logHomeDir, String folder,
			String serviceName, String serviceType) throws Exception {
		String servicesLogDir = getServicesLogDir(logHomeDir);
		// A null folder skips the extra level; the service folder name is serviceName, a dot, then
		// serviceType.
		if (folder != null) {
			servicesLogDir += File.separator + folder;
		}
		String retPath = servicesLogDir + File.separator + serviceName + "."
				+ serviceType;
		// The return value of mkdirs is ignored, so the path is returned even if it could not be
		// created.
		new File(retPath).mkdirs();
		return retPath;
	}

	public static String getServicesLogDir(String logHomeDir) throws Exception {
		// Normalises the trailing separator, e.g. "/logs" becomes "/logs/" before the host name
		// and strings[20] are added.
		if (!logHomeDir.endsWith(File.separator)) {
			logHomeDir += File.separator;
		}
		String servicesLogDir = logHomeDir + IPUtil.getFQLocalHost()
				+ File.separator + strings[20] + File.separator;
		return servicesLogDir;
	}

	public static String addScriptExtension(String script) {
		// A missing system property under strings[3] makes toLowerCase throw NullPointerException;
		// when its lower-cased value contains strings[11], strings[16] is appended, and with
		// Args.a set strings[15] is appended after it as well.
		if (System.getProperty(strings[3]).toLowerCase().contains(strings[11])) {
			script += strings[16];
			if (!Args.a)
				return script;
		}
		script += strings[15];
		return script;
	}

	public static String getKeyCodesDir(String serverVersion) {
		// Split uses strings[8] as a regular expression and keeps the first piece plus the first
		// character of the second, e.g. pieces "A" and "BC" give "A.B"; fewer than two pieces or
		// an empty second piece throws.
		String mxa = serverVersion.split(strings[8])[0] + "."
				+ serverVersion.split(strings[8])[1].charAt(0);
		String keyFilePath = null;

		if (System.getProperty(strings[3]).toLowerCase().contains(strings[11])) {
			keyFilePath = new StringBuilder().append(System.getenv(strings[10]))
					.append(File.separator).append(strings[5]).append(File.separator)
					.append(strings[7]).append(mxa).append(File.separator)
					.append(strings[9]).toString();
		} else {
			// Unlike the other branch, this path embeds the full serverVersion rather than the
			// shortened value, and reads the home variable directly instead of using the cache.
			keyFilePath = System.getenv(ARCGISHOME_ENV) + File.separator
					+ PathFinder.ARCGIS_FW + File.separator + PathFinder.ARCGIS_FW_RT
					+ File.separator + strings[2] + File.separator
					+ strings[4] + File.separator + strings[6] + File.separator
					+ strings[5] + File.separator + strings[7]
					+ serverVersion + File.separator + strings[9];
		}
		return keyFilePath;
	}

	public static void createDirIfNotExist(String dirPath) {
		final File entity = new File(dirPath);
		// An existing regular file at the path also counts as present, and any mkdirs failure is
		// silent.
		if (entity.exists()) {
			return;
		}
		entity.mkdirs();
	}

	public static String getManagerWebappHome() throws Exception {
		return getWebServerHomeDir(false) + File.separator + strings[1] + File.separator + strings[0];
	}

	public static String toNativePath(final String path) {
		if (OSUtil.isWindows()) {
			return path;
		}
		// Drops the first two characters and turns every match of the strings[19] pattern into
		// "/"; an input shorter than two characters throws StringIndexOutOfBoundsException.
		return path.substring(2).replaceAll(strings[19], "/");
	}

	public static String getAppFolder() {
		String appPath = null;
		if (OSUtil.isWindows()) {
			// The variable under strings[14] is preferred over the one under strings[12]; if
			// neither is set the result is an empty string.
			final String prgData = System.getenv(strings[14]);
			final String appData = System.getenv(strings[12]);
			if (prgData != null) {
				appPath = prgData;
			} else if (appData != null) {
				appPath = appData;
			} else {
				appPath = "";
			}
		} else {
			try {
				appPath = getEtcDir(false);
			} catch (Exception e) {
				// Falls back to the fixed strings[13] value only when the home directory cannot be
				// resolved.
				appPath = strings[13];
			}
		}
		return appPath;
	}

	public static String getXmlSupportRegistryPath(String serverVersion)
			throws Exception {
		String xmlSupportFilePath = null;
		// Returns null on every non-Windows platform, so callers must handle a null path.
		if (OSUtil.isWindows()) {
			xmlSupportFilePath = getUsrDir(false) + File.separator
				 + strings[17];
		}
		return xmlSupportFilePath;
	}

    // Single-character values get an extra XOR on their only char.
    private static char[] xorChars(String value) {
        // Because xorToString then XORs index 0 with 45, a one-character value is effectively
        // XORed with 124 ^ 45, which is 81; longer values get only the five-key cycle.
        char[] chars = value.toCharArray();
        if (chars.length != 1) {
            return chars;
        }
        chars[0] ^= 124;
        return chars;
    }

    private static String xorToString(char[] chars) {
        // Keys repeat every five characters, e.g. index 7 uses the key for 7 % 5 = 2, which is 57;
        // the passed array is modified in place.
        for (int i = 0; i < chars.length; i++) {
            char key;
            switch (i % 5) {
                case 0: key = (char) 45; break;
                case 1: key = (char) 47; break;
                case 2: key = (char) 57; break;
                case 3: key = (char) 71; break;
                default: key = (char) 124; break;
            }
			chars[i] ^= key;
        }
        // Interning makes the result share the JVM string pool, so equal values from this table
        // compare identical.
        return new String(chars).intern();
    }

}
