package com.esri.arcgis.discovery.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads cloud-store endpoints from the regions file, <code>&lt;etc&gt;/regionsforcloudstorage.dat</code>.
 * The file has one section a provider, headed by the provider's name in square brackets; below it
 * each line is <code>region.key=value</code>, with the region in lower case, or
 * <code>key=value</code> for a provider that needs no region. Blank lines and lines starting with
 * <code>#</code> or <code>;</code> are skipped. For example:
 * <pre>
 * [Amazon]
 * blobStoreEndpoint=s3.amazonaws.com
 * us-west-2.blobStoreEndpoint=s3.us-west-2.amazonaws.com
 * [Alibaba]
 * oss-cn-hangzhou.blobStoreEndpoint=oss-cn-hangzhou.aliyuncs.com
 * </pre>
 */
public class CloudEndpointLocator {

	/**
	 * Returns the value of the first of the keys that the section holds for the region (the host
	 * of an endpoint), or null when the section, the region or the keys are not in the file.
	 */
	public static String getProperty(String section, String region, String[] keys, String regionsFilePath) throws IOException {
		String prefix = (region == null || region.trim().isEmpty()) ? "" : region.trim().toLowerCase() + ".";
		for (String key : keys) {
			String value = readValue(section, prefix + key, regionsFilePath);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	private static String readValue(String section, String name, String regionsFilePath) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(regionsFilePath), StandardCharsets.UTF_8))) {
			boolean inSection = false;
			for (String line; (line = reader.readLine()) != null;) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
					continue;
				}
				if (line.startsWith("[") && line.endsWith("]")) {
					inSection = line.substring(1, line.length() - 1).trim().equalsIgnoreCase(section);
				} else if (inSection) {
					int eq = line.indexOf('=');
					if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(name)) {
						return line.substring(eq + 1).trim();
					}
				}
			}
		}
		return null;
	}
}
