/*
 * Tracks the running instances of one service as files in a per-service folder under
 * runtimeDir/ejbs, and steps them through recycling one at a time. registerInstance writes a
 * context ID to a file named by the serviceID. beginRecycling swaps each live entry for an empty
 * .r marker. startInstanceRecycling claims a marker by creating the Recycling subfolder and moving
 * the marker into it, and finishInstanceRecycling deletes that subfolder so the next claim can
 * succeed. Changes run under an exclusive lock on the folderLock file, and failures are swallowed.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.lock.filesystem.FSLock;
import com.esri.arcgis.discovery.lock.filesystem.FSLockManager;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;

public class EJBRunningTable
{
	private static final long LOCK_WAIT_TIME_MILLIS = 60000;

	private static final String RUNNING_EJBS_SUBDIR = "ejbs";
	
	private static final String RECYCLING_EJB_SUBDIR = "Recycling";
	
	private static final String RECYCLING_FILE_EXT = ".r";
	
	/**
	 * Shared by every table in the process; clean resets it to false.
	 */
	private static boolean servicesStarted = false;
	
	protected String tablePath = null;

	protected String recyclingPath = null;
	
	protected String fqsn = null;
	
	private String runtimeDir = null;
	
	/**
	 * With / as the separator, runtimeDir /rt, folder maps, service Roads and type MapServer give
	 * the tablePath /rt/ejbs/maps/Roads.MapServer/ and a recyclingPath that adds Recycling/. A
	 * root folder (null, empty or "/") is left out of the path.
	 */
	public EJBRunningTable(String folderName, String serviceName, String serviceTypeName, String runtimeDir) throws Exception
	{
		this.fqsn = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceTypeName);
		this.runtimeDir = runtimeDir;
		
		this.tablePath = runtimeDir + File.separator + RUNNING_EJBS_SUBDIR + File.separator;
		if (! isRootFolder(folderName))
		{
			this.tablePath += folderName + File.separator;
		}
		
		this.tablePath += serviceName  + "." + serviceTypeName + File.separator;
		
		this.recyclingPath = this.tablePath + RECYCLING_EJB_SUBDIR + File.separator;
	}
	
	private boolean isRootFolder(String folder)
	{
		if (folder == null || folder.length() == 0 || folder.equalsIgnoreCase("/"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public String[] getContextIDs() throws Exception
	{
		HashSet<String> contextIDs = new HashSet<String>();
		
		File dir = new File(tablePath);
		File[] files = dir.listFiles();
		if (files != null && files.length > 0) 
		{
			for (File f : files) 
			{
				// Names starting with "__", folders and lock and info files are left out, and
				// duplicate context IDs collapse into one entry.
				String fileName = StringUtil.normalize(f.getName(), StringUtil.LOWER);
				if (!f.getName().startsWith("__") && !f.isDirectory() && !fileName.endsWith("lock") && !fileName.endsWith("info"))
				{
					contextIDs.add(FileUtil.readFileAsString(f.getAbsolutePath()));
				}
			}
		}
		
		return contextIDs.toArray(new String[0]);
	}

	/**
	 * Counts every entry in the folder, including lock files, info files, .r markers and the
	 * Recycling folder, or returns 0 if the folder does not exist.
	 */
	public int getNumAttempts()
	{
		File dir = new File(tablePath);
		File[] files = dir.listFiles();
		return files != null ? files.length : 0;
	}
	
	/**
	 * Removes the folders of all services under runtimeDir and then clears the started flag; if
	 * the deletion throws, the flag stays as it was.
	 */
	public static void clean(String runtimeDir) 
	{
		try
		{
			String dirPath = runtimeDir + File.separator + RUNNING_EJBS_SUBDIR;
			FileUtil.deleteDir(dirPath);
			
			setServicesStarted(false);
		}
		catch (Exception e)
		{
			// No big deal
		}
	}
	
	private FSLock acquireTableLock(long waitTimeMillis) throws Exception
	{
		String folderLockFilePath = tablePath + "folderLock";
		// With no table folder there is nothing to guard, so null is returned and the callers run
		// without a lock; their finally blocks skip release on null.
		if (!(new File(tablePath).exists()))
		{
			return null;
		}
		
		FSLock folderLock = FSLockManager.getInstance().globalExclusiveLock(folderLockFilePath, waitTimeMillis);
		if (folderLock == null)
		{
			throw new Exception(CommonLogCode.FOLDER_IN_USE.params(tablePath).message());
		}
		
		return folderLock;
	}
	
	public void createTable() throws Exception
	{
		File dir = new File(tablePath);
		if (!dir.exists()) 
		{ 
			dir.mkdirs();
		}
	}
	
	public void deleteTable()
	{
		FileUtil.deleteDir(tablePath);
	}
	
	public void registerInstance(String contextID, String serviceID)
	{
		FSLock lock = null;
		try
		{
			lock = acquireTableLock(LOCK_WAIT_TIME_MILLIS);
			File idFile = new File(tablePath + serviceID);
			if (!idFile.exists()) 
			{
				idFile.createNewFile();
			}			
			FileUtil.writeStringToFile(idFile.getAbsolutePath(), contextID, true);
		}
		catch (Exception e) 
		{
			return;
		}
		finally
		{
			if (lock != null) { lock.release(); }
		}
	}
	
	public void unregisterInstance(String serviceID)
	{
		FSLock lock = null;

		try
		{
			lock = acquireTableLock(LOCK_WAIT_TIME_MILLIS);
			File idFile = new File(tablePath + serviceID);
			if (idFile.exists()) { idFile.delete(); }
			
			File rFile = new File(tablePath + serviceID + RECYCLING_FILE_EXT);
			if (rFile.exists()) { rFile.delete(); }
		}
		catch (Exception e)
		{
			return;
		}
		finally
		{
			if (lock != null) { lock.release(); }
		}
	}
	
	public int beginRecycling()
	{
		FSLock lock = null;
		try
		{
			lock = acquireTableLock(LOCK_WAIT_TIME_MILLIS);
			File dir = new File(tablePath);
			// Each live entry is deleted and an empty .r file is made in its place; the return
			// value is the number of entries found, or 0 on any error.
			File[] files = dir.listFiles(new RecycledFileFilter(false));
			if (files != null && files.length > 0) 
			{
				for (File nextFile : files)
				{
					File rFile = new File(nextFile.getPath() + RECYCLING_FILE_EXT);
					nextFile.delete();
					rFile.createNewFile();
				}
			}
			return (files != null ? files.length : 0);
		}
		catch (Exception e)
		{
			return 0;
		}
		finally
		{
			if (lock != null) { lock.release(); }
		}
	}
	
	private class RecycledFileFilter implements FileFilter
	{
		boolean bRecycled = false;
		
		RecycledFileFilter(boolean bCurrentlyRecycled)
		{
			bRecycled = bCurrentlyRecycled;
		}
		
		@Override
		public boolean accept(File checkFile) 
		{
			if (checkFile.isDirectory()) { return false; }
			
			// Matching runs on the lower-cased full path: lock and info files are always rejected,
			// and a name ending in .r is accepted only when bRecycled is true.
			String fileName = StringUtil.normalize(checkFile.getAbsolutePath(), StringUtil.LOWER);
			if (fileName.endsWith("lock") || fileName.endsWith("info")) { return false ; }
			
			boolean bEndsWithR = fileName.endsWith(EJBRunningTable.RECYCLING_FILE_EXT);
			return (bRecycled ? bEndsWithR : !bEndsWithR); 
		}
	}
		
	public boolean startInstanceRecycling(String serviceID)
	{
		FSLock lock = null;
		try
		{
			File rFile = new File(tablePath + serviceID + EJBRunningTable.RECYCLING_FILE_EXT);
			if (rFile.exists())
			{
				lock = acquireTableLock(LOCK_WAIT_TIME_MILLIS);
				
				// An existing recycling directory means another instance is already being recycled
				File rDir = new File(recyclingPath);
				// Success of mkdirs is the claim: the marker is then moved into Recycling and the
				// rename result is returned. If the rename fails, the folder stays and blocks
				// further claims until finishInstanceRecycling.
				if (!rDir.exists() && rDir.mkdirs())
				{
					return rFile.renameTo(new File(recyclingPath + serviceID + RECYCLING_FILE_EXT));
				}
			}
			return false;
		}
		catch (Exception ignore)
		{
			// TODO:  Log exception
			return false;
		}
		finally
		{
			if (lock != null) { lock.release(); }
		}
	}
	
	public void finishInstanceRecycling(String serviceID)
	{
		FSLock lock = null;
		
		try
		{
			lock = acquireTableLock(LOCK_WAIT_TIME_MILLIS);
			// Deleting the Recycling folder, with the claimed marker inside it, releases the claim
			// made by startInstanceRecycling.
			FileUtil.deleteDir(recyclingPath);
		}
		catch (Exception e)
		{
			return;
		}
		finally
		{
			if (lock != null) { lock.release(); }
		}
	}

	public static boolean areServicesStarted()
	{
		return servicesStarted;
	}
	
	public static void setServicesStarted(boolean servicesStarted)
	{
		EJBRunningTable.servicesStarted = servicesStarted;
	}

}
