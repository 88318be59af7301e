/*
 * Reports host resources: physical memory through the com.sun OperatingSystemMXBean, disk space
 * through java.io.File and processor count through Runtime. Memory results are whole megabytes or
 * gigabytes, chosen by STORAGE_UNIT. The per-path disk methods return bytes, while the no-argument
 * ones sum every filesystem root in whole gigabytes.
 */
package com.esri.arcgis.discovery.util;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;

public class ResourceUtilizationUtil {
	public static enum STORAGE_UNIT {GIGABYTE, MEGABYTE};
	private static final long _GB = 1024 * 1024 * 1024;
	private static final long _MB = 1024 * 1024;

	public static long getFreeMemory(STORAGE_UNIT storageUnit) {
		OperatingSystemMXBean operatingSystemMXBean = 
		(OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long freeMemory = operatingSystemMXBean.getFreePhysicalMemorySize();
		// Integer division truncates, so 3.5 GB free reports 3, and any unit other than MEGABYTE,
		// null included, yields gigabytes.
		if (storageUnit == STORAGE_UNIT.MEGABYTE)
			return freeMemory / _MB;
		else
			return freeMemory / _GB;
	}

	public static long getTotalMemory(STORAGE_UNIT storageUnit) {
		OperatingSystemMXBean operatingSystemMXBean = 
		(OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long totalMemory = operatingSystemMXBean.getTotalPhysicalMemorySize();
		if (storageUnit == STORAGE_UNIT.MEGABYTE)
			return totalMemory / _MB;
		else
			return totalMemory / _GB;
	}

	public static long getFreeDiskSpace(String rootFolderPath) {  
		// Creates a missing directory first, because File.getFreeSpace returns 0 for a path that
		// does not exist.
		if(!new File(rootFolderPath).exists()) {
			new File(rootFolderPath).mkdirs();
		}
		return new File(rootFolderPath).getFreeSpace();
	}

	public static long getTotalDiskSpace(String rootFolderPath) {  
		return new File(rootFolderPath).getTotalSpace();
	}

	public static long getFreeDiskSpace() {
		long freeSpace = 0;
		for (File s: File.listRoots())
			freeSpace += s.getFreeSpace()/_GB;
		return freeSpace;
	}

	public static long getTotalDiskSpace() {
		long totalSpace = 0;
		for (File s: File.listRoots())
			totalSpace += s.getTotalSpace()/_GB;
		return totalSpace;
	}

	public static int getNumberOfCores() {
		return Runtime.getRuntime().availableProcessors();
	}
}
