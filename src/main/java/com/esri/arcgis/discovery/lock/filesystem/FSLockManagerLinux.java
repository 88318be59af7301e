package com.esri.arcgis.discovery.lock.filesystem;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.CommonMessages;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each resource has one ".lock" file. Readers take shared java.nio locks on it and writers take an
 * exclusive lock. Within one JVM a second lock on the same file throws
 * OverlappingFileLockException, so readers share one cached FSLock.
 */
public class FSLockManagerLinux {
	// ----------------------------------------------------------------------------------
	public static final String                                  LOCK_EXT                 = ".lock";
	public static final String                                  INFO_EXT                 = ".info";

	/**
	 * This holds one read FSLock per lock file path. Later readers in this JVM add a reference to
	 * it instead of taking a second OS lock.
	 */
	private static final ConcurrentHashMap<String, FSLock>      readLocksMap             = new ConcurrentHashMap<String, FSLock>();
	/**
	 * Synchronization objects, one per lock file, used to serialize locking
	 * operations on the same lock file within this JVM.
	 */
	private static final ConcurrentHashMap<String, Object>      synchronizationObjects   = new ConcurrentHashMap<String, Object>();

	// ----------------------------------------------------------------------------------
	private static Logger _logger = null;

	// --------------------------------------------------
	public static void initLogger(Logger logger)
	{
		_logger = logger;
	}

	// --------------------------------------------------

	public static FSLock readLock(String filename, long waitTimeMillis) throws Exception
	{
		return readLock(filename, waitTimeMillis, false);
	}

	public static FSLock readLock(String filename, long waitTimeMillis, boolean bWriteLockInfo) throws Exception
	{
		FSLock lock = null;
		// Each failed try is followed by a 1 s sleep, with no final try after the deadline. For
		// example, a 2500 ms wait tries at about 0, 1 and 2 s, then returns null at about 3 s.
		long maxTimeToWait = System.currentTimeMillis() + waitTimeMillis;
		while ((lock = tryReadLock(filename, bWriteLockInfo)) == null)
		{
			Thread.sleep(1000);

			if (System.currentTimeMillis() < maxTimeToWait)
				continue;

			if (_logger != null)
				_logger.debug(CommonMessages.READ_LOCK_WAIT_TIME_EXPIRED.getMessage(filename, waitTimeMillis));

			break;
		}

		return lock;
	}

	// --------------------------------------------------
	public static FSLock writeLock(String filename, long waitTimeMillis) throws Exception
	{
		return writeLock(filename, waitTimeMillis, false);
	}

	public static FSLock writeLock(String filename, long waitTimeMillis, boolean bWriteLockInfo) throws Exception
	{
		FSLock lock = null;
		long maxTimeToWait = System.currentTimeMillis() + waitTimeMillis;
		while ((lock = tryWriteLock(filename, bWriteLockInfo)) == null)
		{
			Thread.sleep(1000);

			if (System.currentTimeMillis() < maxTimeToWait)
				continue;

			if (_logger != null)
				_logger.debug(CommonMessages.WRITE_LOCK_WAIT_TIME_EXPIRED.getMessage(filename, waitTimeMillis));

			break;
		}

		return lock;
	}

	// ----------------------------------------------------------------------------------
	// Try readLock methods
	// ----------------------------------------------------------------------------------

	public static FSLock tryReadLock(String filename) {
		return tryReadLock(filename, false);
	}

	public static FSLock tryReadLock(String filename, boolean bWriteLockInfo) {
		FileInputStream fIn = null;
		try {
			String lockFileName = makeLockFilename(filename, LOCK_EXT);

			// Using putIfAbsent and then get means racing threads all end up on the same monitor.
			// Entries are never removed.
			synchronizationObjects.putIfAbsent(lockFileName, new Object());

			Object syncObj = synchronizationObjects.get(lockFileName);
			
			synchronized (syncObj) 
			{
    			File lockFile = new File(lockFileName);
    			// This does nothing if the file already exists.
    			lockFile.createNewFile();
    			fIn = new FileInputStream(lockFile);
    			FileLock readFileLock = null;
    			FSLock readLock = null;
    
    			try
    			{
    				// Shared lock over the whole file
    				readFileLock = fIn.getChannel().tryLock(0L, Long.MAX_VALUE, true);
    				// Null means another process holds an exclusive lock.
    				if (readFileLock == null) {
    					return null;
    				}
    
    				readLock = new FSLock(fIn, readFileLock, lockFile.getAbsolutePath());
    
    				readLocksMap.put(lockFileName, readLock);
    			} 
    			catch (OverlappingFileLockException e) {
    				// This JVM already holds a lock on the file; reuse the cached read lock if there is one
    				FSLock cachedReadLock = readLocksMap.get(lockFileName);
    				// With no cached read lock, for example while this JVM holds the write lock,
    				// readLock stays null and null is returned.
    				if (cachedReadLock != null)  {
	    				cachedReadLock.addRef();
	    				readLock = cachedReadLock;
    				}
    			}
    			if (readLock != null) {
    
    				// This has no effect when the cached lock was reused.
    				readLocksMap.putIfAbsent(lockFileName, readLock);
    
    				if (bWriteLockInfo) {
    					FSLockManager.writeLockInfo(lockFile.getAbsoluteFile());
    				}
    			}
    			return readLock;
             }
		} catch (Exception e) 
		{

		}
		// Any I/O or lock error is reported only as a null result.
		return null;
	}

	// ----------------------------------------------------------------------------------
	// Try writeLock methods
	// ----------------------------------------------------------------------------------
	public static FSLock tryWriteLock(String filename)
	{
		return tryWriteLock(filename, false);
	}

	public static FSLock tryWriteLock(String filename, boolean bWriteLockInfo)
	{
		FileOutputStream fOut = null;
		
		try
		{
			String lockFileName = makeLockFilename(filename, LOCK_EXT);

			synchronizationObjects.putIfAbsent(lockFileName, new Object());

			Object syncObj = synchronizationObjects.get(lockFileName);
			synchronized (syncObj)
			{
				File lockFile = new File(lockFileName);
				lockFile.createNewFile();
				// The contents of the lock file are never used, so truncating it here is harmless.
				fOut = new FileOutputStream(lockFile);
				FileLock writeFileLock = null;
				FSLock writeLock = null;
	
				try
				{
					// This is an exclusive lock over the whole file. It throws
					// OverlappingFileLockException if this JVM already holds any lock on it,
					// including a cached read lock.
					writeFileLock = fOut.getChannel().tryLock();
					if (writeFileLock == null)
						return null;
	
					writeLock = new FSLock(fOut, writeFileLock, lockFile.getAbsolutePath());
	
					if (bWriteLockInfo) {
						FSLockManager.writeLockInfo(lockFile.getAbsoluteFile());
					}

					// Drop any read lock for this file cached in this JVM
					readLocksMap.remove(lockFileName);
					return writeLock;
				}
	 			catch (Exception e)
				{
					// No FSLock owns the stream on this path, so it is closed here.
					if(fOut != null) 
					{
						fOut.close();
					}
					return null;
				}
			}
		}
		catch (Exception exc)
		{
		      
		}
		return null;
	}

	// -------------------------------------------------------------------------------------
	/**
	 * For a directory the lock file is placed inside it; otherwise the extension
	 * is appended to the canonical path.
	 */
	private static String makeLockFilename(String filename, String extension) throws IOException
	{
		// Canonical paths make different spellings of one file share a map key. For example,
		// directory "/data/item" gives "/data/item/.lock", and file "/data/a.gdb" gives
		// "/data/a.gdb.lock".
		File file = new File(filename);
		if(file.isDirectory())
		    return file.getCanonicalPath() + File.separator + extension;
		else
		    return file.getCanonicalPath() + extension;
	}

	// ----------------------------------------------------------------------------------
	// Miscellaneous methods
	// ----------------------------------------------------------------------------------

	public static void logLockConflictInfo(String desiredLock, String conflictingLock)
	{
		try
		{
			// conflictingLock is expected without the ".lock" suffix. For example, "/data/a.gdb"
			// gives "/data/a.gdb.lock.info".
			String conflictingLockInfoFile = new StringBuilder().append(conflictingLock).append(FSLockManagerLinux.LOCK_EXT).append(FSLockManager.INFO_EXT).toString();
			String info = new File(conflictingLockInfoFile).exists() ? FileUtil.readFileAsString(conflictingLockInfoFile) : "";
			// A missing info file is logged as empty info.
			if (_logger != null)
			{
				_logger.debug(CommonLogCode.LOCK_CONFLICT_INFO.params(desiredLock, info).message());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
// --------------------------------------------------
