/*
 * Builds jar archives in memory and extends the running class path with jars found on disk.
 * createEJBJarFile obtains a minimal manifest from createNewManifest, then writes each map entry
 * as a UTF-8 file under META-INF/ and returns the finished archive bytes. loadJar is separate from
 * the other two methods: it adds one jar, then the jars named in its manifest Class-Path, to the
 * system class loader.
 */
package com.esri.arcgis.discovery.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class JarUtil {

	/**
	 * Each map key becomes an entry name under META-INF/, so key "ejb-jar.xml" becomes
	 * "META-INF/ejb-jar.xml", and its value is stored as UTF-8 bytes. Entries follow the map's key
	 * iteration order. An empty map yields a jar that holds only the manifest.
	 */
	public static byte[] createEJBJarFile(Map<String, String> filesToBeJarred) throws Exception {
		ByteArrayOutputStream baOutStream = null;
		JarOutputStream jarOutStream = null;

		try {
			// create the manifest
			Manifest manifest = createNewManifest();

			baOutStream = new ByteArrayOutputStream();
			// Giving the manifest to the constructor makes JarOutputStream write it as the
			// archive's first entry, ahead of the META-INF/ files added below.
			jarOutStream = new JarOutputStream(baOutStream, manifest);

			// write each file under META-INF/
			for (String filename : filesToBeJarred.keySet()) {
				JarEntry jarEntry = new JarEntry("META-INF/" + filename);
				jarOutStream.putNextEntry(jarEntry);

				byte[] data = filesToBeJarred.get(filename).getBytes(Charset.forName("UTF-8"));

				jarOutStream.write(data, 0, data.length);
				jarOutStream.closeEntry();
			}

			jarOutStream.flush();
			// finish() writes the zip central directory; toByteArray must come after it, or the
			// returned bytes would not form a complete archive.
			jarOutStream.finish();
			return baOutStream.toByteArray();
		} finally {
			if (jarOutStream != null)
				jarOutStream.close();
		}
	}

	/**
	 * Parses a one-line manifest text, so the jar declares only Manifest-Version 1.0 and has no
	 * other main attributes.
	 */
	private static Manifest createNewManifest() throws Exception {
		InputStream inStream = null;

		try {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("Manifest-Version: 1.0\n");

			inStream = new ByteArrayInputStream(sbuf.toString().getBytes("UTF-8"));
			Manifest manifest = new Manifest(inStream);

			return manifest;
		} finally {
			if (inStream != null)
				inStream.close();
		}
	}

	/**
	 * Requires the system class loader to be a URLClassLoader; if it is not, the cast throws
	 * ClassCastException before anything is added.
	 */
	public static void loadJar(String jarPath) throws NoSuchMethodException, IOException, InvocationTargetException, IllegalAccessException {
		// loads the jar and its dependencies to the jvm
		File f = new File(jarPath);
		URLClassLoader sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
		Class<URLClassLoader> sysclass = URLClassLoader.class;
		Method method = sysclass.getDeclaredMethod("addURL", URL.class);
		// addURL is protected on URLClassLoader, so it must be made accessible before it can be
		// invoked from here.
		method.setAccessible(true);
		method.invoke(sysloader, f.toURI().toURL()); // add the client jar
		// The "jar:...!/" form names the jar's root, which lets the connection expose the jar's
		// manifest.
		URL url = new URL("jar:" + f.toURI().toURL() + "!/");
		JarURLConnection jarConnection = (JarURLConnection) url.openConnection();
		// getMainAttributes gives null when the jar has no manifest, so a jar without one adds
		// only itself.
		Attributes attr = jarConnection.getMainAttributes();
		if (attr != null) {
			String dependencies = attr.getValue(Attributes.Name.CLASS_PATH);
			if (dependencies != null) {
				// Class-Path entries are separated by spaces, so each token is one dependency
				// path.
				StringTokenizer strTok = new StringTokenizer(dependencies, " ");
				while (strTok.hasMoreTokens()) {
					String relResourcePath = strTok.nextToken();
					// fix the separator char
					if (relResourcePath.contains("\\")) {
						relResourcePath = relResourcePath.replace("\\", File.separator);
					} else if (relResourcePath.contains("/")) {
						relResourcePath = relResourcePath.replace("/", File.separator);
					}
					File absoluteFile = null;
					if (!(new File(relResourcePath).isAbsolute())) {
						// Relative entries resolve against the jar's own directory, e.g. jarPath
						// "/opt/app/client.jar" with "lib/a.jar" gives "/opt/app/lib/a.jar". With
						// no separator, '/' or the platform's, in jarPath the prefix is empty and
						// the entry resolves against the working directory.
						String absPath = jarPath.substring(0, Math.max(jarPath.lastIndexOf('/'), jarPath.lastIndexOf(File.separatorChar)) + 1) + relResourcePath;
						// getCanonicalFile folds ".." segments, turning "/opt/app/../lib/a.jar"
						// into "/opt/lib/a.jar", and may throw IOException.
						absoluteFile = new File(absPath).getCanonicalFile();
					} else {
						absoluteFile = new File(relResourcePath);
					}
					// Dependencies are added in manifest order after the main jar, whether or not
					// the file exists.
					method.invoke(sysloader, (absoluteFile.toURI().toURL()));
				}

			}

		}
	}
}
