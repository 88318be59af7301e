package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder's contents with entry names relative to the folder, and unzips such a file back
 * into a folder, so that unzip rebuilds the tree that zip read.
 */
public class ZipUtil {

	public static void zip(String folder, String zipFile) throws IOException {
		File root = new File(folder);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			addEntries(root, "", out);
		}
	}

	private static void addEntries(File dir, String prefix, ZipOutputStream out) throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			throw new IOException("Cannot list the folder " + dir);
		}
		for (File child : children) {
			String name = prefix + child.getName();
			if (child.isDirectory()) {
				out.putNextEntry(new ZipEntry(name + "/"));
				out.closeEntry();
				addEntries(child, name + "/", out);
			} else {
				out.putNextEntry(new ZipEntry(name));
				try (InputStream in = new FileInputStream(child)) {
					in.transferTo(out);
				}
				out.closeEntry();
			}
		}
	}

	public static void unzip(String zipFile, String destFolder) throws IOException {
		File dest = new File(destFolder);
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				File target = new File(dest, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(target)) {
						in.transferTo(out);
					}
				}
			}
		}
	}
}
