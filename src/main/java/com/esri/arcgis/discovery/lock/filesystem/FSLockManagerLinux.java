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
 * OverlappingFileLockException, so readers share one cached FSLock and no second stream is opened.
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
	 * The write FSLock, if any, that this JVM took on each lock file path.
	 */
	private static final ConcurrentHashMap<String, FSLock>      writeLocksMap            = new ConcurrentHashMap<String, FSLock>();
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
		try {
			String lockFileName = makeLockFilename(filename, LOCK_EXT);

			synchronized (monitorFor(lockFileName)) 
			{
				// A read lock that this JVM holds is shared; with a write lock held, the try fails.
				// A stream is opened only when this JVM holds nothing on the file: on Linux, closing
				// any handle on the file drops every lock this process holds on it.
				FSLock readLock = readLocksMap.get(lockFileName);
				if (readLock != null && readLock.isHeld()) {
					readLock.addRef();
				} else {
					if (isWriteLocked(lockFileName)) {
						return null;
					}
					File lockFile = new File(lockFileName);
					// This does nothing if the file already exists.
					lockFile.createNewFile();
					FileInputStream fIn = new FileInputStream(lockFile);
					// Shared lock over the whole file. Null means another process holds an
					// exclusive lock.
					FileLock readFileLock = null;
					try {
						readFileLock = fIn.getChannel().tryLock(0L, Long.MAX_VALUE, true);
					} finally {
						if (readFileLock == null) {
							fIn.close();
						}
					}
					if (readFileLock == null) {
						return null;
					}
					readLock = new FSLock(fIn, readFileLock, lockFile.getAbsolutePath());
					readLocksMap.put(lockFileName, readLock);
				}
				if (bWriteLockInfo) {
					FSLockManager.writeLockInfo(new File(lockFileName).getAbsoluteFile());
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
		try
		{
			String lockFileName = makeLockFilename(filename, LOCK_EXT);

			synchronized (monitorFor(lockFileName))
			{
				// Any lock that this JVM holds on the file excludes a write lock.
				FSLock readLock = readLocksMap.get(lockFileName);
				if ((readLock != null && readLock.isHeld()) || isWriteLocked(lockFileName))
					return null;

				File lockFile = new File(lockFileName);
				lockFile.createNewFile();
				// The contents of the lock file are never used, so truncating it here is harmless.
				FileOutputStream fOut = new FileOutputStream(lockFile);
				FileLock writeFileLock = null;
				try
				{
					// This is an exclusive lock over the whole file.
					writeFileLock = fOut.getChannel().tryLock();
				}
				finally
				{
					// No FSLock owns the stream of a failed try, so it is closed here.
					if (writeFileLock == null)
						fOut.close();
				}
				if (writeFileLock == null)
					return null;

				FSLock writeLock = new FSLock(fOut, writeFileLock, lockFile.getAbsolutePath());

				if (bWriteLockInfo) {
					FSLockManager.writeLockInfo(lockFile.getAbsoluteFile());
				}

				readLocksMap.remove(lockFileName);
				writeLocksMap.put(lockFileName, writeLock);
				return writeLock;
			}
		}
		catch (Exception exc)
		{
		      
		}
		return null;
	}

	private static boolean isWriteLocked(String lockFileName)
	{
		FSLock writeLock = writeLocksMap.get(lockFileName);
		return writeLock != null && writeLock.isHeld();
	}

	/**
	 * The monitor that serializes locking and releasing on one lock file within this JVM.
	 */
	static Object monitorFor(String lockFileName)
	{
		// Using putIfAbsent and then get means racing threads all end up on the same monitor.
		// Entries are never removed.
		synchronizationObjects.putIfAbsent(lockFileName, new Object());
		return synchronizationObjects.get(lockFileName);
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
			// gives "/data/a.gdb.lock.info", and a folder "/data/item" gives "/data/item/.lock.info".
			String conflictingLockInfoFile = makeLockFilename(conflictingLock, LOCK_EXT) + FSLockManager.INFO_EXT;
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
