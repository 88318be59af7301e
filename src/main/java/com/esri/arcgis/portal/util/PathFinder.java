/*
 * Resolves the Portal install root once and builds absolute paths to its subdirectories and marker
 * files by appending fixed names. The root comes from a system property or, failing that, an
 * environment variable. It is cached with a trailing separator so getters can append a name
 * directly. Most getters chain off getPortalHomeDir or getFrameworkDir, so they throw the same
 * RuntimeException when no root is configured; getUpgradeFile catches it on non-Windows and falls
 * back.
 */
package com.esri.arcgis.portal.util;

import java.io.File;
import java.util.Map;

public class PathFinder {
	public final static String PORTALHOME_ENV = "AGSPORTAL";
	public final static String FRAMEWORK_DIR = "framework";
	public final static String RUNTIME_DIR = "runtime";
	public final static String ETC_DIR = "etc";
	public final static String WEB_SERVER_DIR = "tomcat";
	public final static String DB_DIR = "pgsql";
	public final static String WEBAPPS_DIR = "webapps";
	public final static String TEMPLATE_DIR = "template";
	public final static String TEMPLATE_SQL_DIR = "sql";
	public final static String SSL_DIR = "ssl";
	public final static String PIDS_DIR = "pids";
	public final static String UNINSTALL_FLAG = "uninstall";
	public final static String UPGRADE_FLAG = "upgrade";	
	
	/**
	 * Set only after a successful lookup, so a failed lookup is retried on the next call; volatile
	 * makes the stored value visible to other threads.
	 */
	private volatile static String portalHomeDir = null;
	
	public static String getPortalHomeDir() {
		if (portalHomeDir != null) {
			return portalHomeDir;
		}
		
		// The JVM system property wins over the environment; the environment match ignores case,
		// so a variable spelled agsportal is also accepted.
		String path = System.getProperty(PORTALHOME_ENV);
		if (path == null) { // check environment variables
			for (Map.Entry<String, String> variable : System.getenv().entrySet()) {
				if (variable.getKey().equalsIgnoreCase(PORTALHOME_ENV)) {
					path = variable.getValue();
					break;
				}
			}
		}

		if (path == null) {
			throw new RuntimeException("Could not find Portal installation directory.");
		}

		// Example: "/opt/portal" becomes "/opt/portal/", so getWebAppsDir returns
		// "/opt/portal/webapps".
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}
		portalHomeDir = path;
		return portalHomeDir;
	}

	public static String getWebAppsDir() {
		return getPortalHomeDir() + WEBAPPS_DIR;
	}

	public static String getFrameworkDir() {
		return getPortalHomeDir() + FRAMEWORK_DIR;
	}	

	public static String getRuntimeDir() {
		return getFrameworkDir() + File.separator + RUNTIME_DIR;
	}

	public static String getTemplateDir() {
		return getFrameworkDir() + File.separator + TEMPLATE_DIR;
	}
	
	public static String getTemplateSQLDir() {
		return getTemplateDir() + File.separator + TEMPLATE_SQL_DIR;
	}
	
	public static String getWebServerHomeDir() {
		return getPortalHomeDir() + FRAMEWORK_DIR + File.separator + RUNTIME_DIR + File.separator + WEB_SERVER_DIR;
	}	
	
	public static String getDBHomeDir() {
		return getPortalHomeDir() + FRAMEWORK_DIR + File.separator + RUNTIME_DIR + File.separator + DB_DIR;
	}

	public static String addScriptExtension(String programName) {
		// Appends .bat when OSUtil.isWindows() is true and .sh otherwise, so "startup" becomes
		// "startup.sh" elsewhere.
		if (OSUtil.isWindows()) {
			programName += ".bat";
		} else {
			programName += ".sh";
		}
		return programName;
	}

	public static String getConfigDir() {
		return getPortalHomeDir() + File.separator + ETC_DIR;
	}
	
	public static String getIndexServerPropertiesFilePath() {
		return getWebAppsDir() + File.separator + "arcgis#indexserver"+ File.separator + "WEB-INF" + File.separator + "indexserver.properties";
	}
	
	public static String getGwConfigPropertiesFilePath() {
		return getWebAppsDir() + File.separator + "arcgis#sharing"+ File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "resources"  + File.separator + "gw-config.properties";
	}	
	
	public static String getSSLDir() {
		return getConfigDir() + File.separator + SSL_DIR;
	}	

	/**
	 * The pids folder sits under framework/etc, not under the etc folder from getConfigDir. With
	 * create set, mkdirs builds missing parents; its result is not checked, so the path is
	 * returned either way.
	 */
	public static String getPidsDir(boolean create){
		String pidDir = getFrameworkDir() + File.separator + ETC_DIR + File.separator + PIDS_DIR;
		
		if(create){
			File fl = new File(pidDir);
			fl.mkdirs();
		}
		
		return pidDir;
	}
	
	public static File getUpgradeFile() {
		String upgradeFolder = null;
		// On Windows the marker lives in LOCALAPPDATA, else APPDATA, else the current directory,
		// independent of the Portal root.
		if (OSUtil.isWindows()) {
			String localAppFolder = System.getenv("LOCALAPPDATA");
			String appFolder = System.getenv("APPDATA");
			if (localAppFolder != null)
				upgradeFolder = localAppFolder;
			else if (appFolder != null)
				upgradeFolder = appFolder;
			else
				upgradeFolder = ".";
		} else {
			try {
				// getFrameworkDir throws when no root is configured; the catch then places the
				// marker under /tmp.
				upgradeFolder = getFrameworkDir() + File.separator + ETC_DIR;
			} catch (Exception ex) {
				upgradeFolder = "/tmp";
			}
		}
		return new File(upgradeFolder + File.separator + UPGRADE_FLAG);
	}
	
	public static File getUninstallFile() {
		return new File(getPortalHomeDir() + FRAMEWORK_DIR + File.separator + ETC_DIR + File.separator + UNINSTALL_FLAG);
	}
}
