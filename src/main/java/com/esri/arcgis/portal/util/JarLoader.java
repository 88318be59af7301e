/*
 * Adds a jar to the system class loader by reflectively calling URLClassLoader.addURL, then reads
 * the jar's manifest through a jar: URL. Each Class-Path entry is added the same way after the jar
 * itself. Entries are first converted to the platform separator and resolved to absolute files.
 */
package com.esri.arcgis.portal.util;

import java.io.File;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;
import java.util.jar.Attributes;

public class JarLoader {


	private void loadJar( String jarPath) throws Exception
	{
		File f = new File(jarPath);
		URLClassLoader sysloader = (URLClassLoader)ClassLoader.getSystemClassLoader();
		Class sysclass = URLClassLoader.class;
		// addURL is protected, so it is fetched reflectively and made accessible, and the same
		// Method is reused for each dependency. The cast above requires the system loader to be a
		// URLClassLoader.
		Method method = sysclass.getDeclaredMethod("addURL", URL.class);
		method.setAccessible(true);
		method.invoke(sysloader, f.toURI().toURL());
		
		// read dependencies from manifest
		URL url = new URL("jar:"+ f.toURI().toURL() + "!/");
		JarURLConnection jarConnection = (JarURLConnection) url.openConnection();
		Attributes attr = jarConnection.getMainAttributes();
		if(attr != null)
		{
			String dependencies = attr.getValue(Attributes.Name.CLASS_PATH);
			if(dependencies != null)
			{
				StringTokenizer strTok = new StringTokenizer(dependencies, " ");
				while(strTok.hasMoreTokens())
				{
					String relResourcePath = strTok.nextToken();
					// Only one separator style is converted per entry: backslashes if any are
					// present, otherwise forward slashes.
					if(relResourcePath.contains("\\"))
					{
						relResourcePath = relResourcePath.replace("\\", File.separator);
					}
					else if(relResourcePath.contains("/"))
					{
						relResourcePath = relResourcePath.replace("/", File.separator);
					}
					File absoluteFile = null;
					if(!(new File(relResourcePath).isAbsolute()))
					{
						// Relative manifest entries resolve against the jar's directory. If
						// jarPath has no separator, '/' or the platform's, the prefix is empty,
						// and the entry resolves against the working directory.
						String absPath = jarPath.substring(0, Math.max(jarPath.lastIndexOf('/'), jarPath.lastIndexOf(File.separatorChar))+1 ) + relResourcePath;
						absoluteFile = new File(absPath).getCanonicalFile();
					}
					else
					{
						absoluteFile = new File(relResourcePath);
					}
					method.invoke(sysloader, absoluteFile.toURI().toURL());
				}
			}
		} 
	}	
}
