/*
 * Locks a path for reading or writing through two sibling files. Readers take a shared OS lock on
 * the READ_LOCK_EXT file and writers take an exclusive lock on the WRITE_LOCK_EXT file. After
 * locking its own file, each side tries to delete the other side's file; if that file exists and
 * cannot be deleted, it counts as held and the new lock is undone. The waiting methods retry once
 * a second until success or timeout. No map or monitor is kept inside the JVM, and paths are used
 * as given.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class LockManagerWindows {
	public static final String READ_LOCK_EXT = ".rlock";
	public static final String WRITE_LOCK_EXT = ".wlock";
	public static final String INFO_EXT = ".info";
	public static final String FGDB_RLOCK_EXT = "sr.lock";
	private static Logger logger = null;
	public static void initLogger(Logger logger) {
		LockManagerWindows.logger = logger;
	}
	public static Lock readLock(String filename, long waitTimeMillis)
			throws Exception {
		return readLock(filename, waitTimeMillis, false);
	}
	public static Lock readLock(String filename, long waitTimeMillis, boolean bWriteLockInfo)
			throws Exception {
		// This flag is read once before the loop; when it is true the method stops after the first
		// failed attempt and one sleep.
		final boolean b = StringUtil.NormalizationType.b;
		long deadline = System.currentTimeMillis() + waitTimeMillis;

		// The first attempt runs before any sleep, so a free lock returns at once; with
		// waitTimeMillis 0 a busy lock still gets one attempt and a one-second sleep before null
		// is returned.
		Lock lock = tryReadLock(filename, bWriteLockInfo);
		while (lock == null) {
			Thread.sleep(1000L);
			if (System.currentTimeMillis() >= deadline || b) {
				// The timeout is logged only if initLogger set a logger; either way the result is
				// null.
				if (logger != null)
					{ logger.debug(CommonLogCode.LOCK_WAIT_TIME_EXPIRED.params(filename, waitTimeMillis).message());
					}break;
			}
			lock = tryReadLock(filename, bWriteLockInfo);
		}
		return lock;
	}
	public static Lock writeLock(String filename, long waitTimeMillis)
			throws Exception {
		return writeLock(filename, waitTimeMillis, false);
	}
	public static Lock writeLock(String filename,long waitTimeMillis,  boolean bWriteLockInfo)
			throws Exception {
		final boolean b = StringUtil.NormalizationType.b;
		long deadline = System.currentTimeMillis() + waitTimeMillis;
		Lock lock = tryWriteLock(filename, bWriteLockInfo);
		while (lock == null) {
			Thread.sleep(1000L);
			if (System.currentTimeMillis() >= deadline || b) {
				if (logger != null)
					{ logger.debug( CommonLogCode.LOCK_WAIT_TIME_EXPIRED.params(filename, waitTimeMillis).message());
					}break;
			}
			lock = tryWriteLock(filename, bWriteLockInfo);
		}
		return lock;
	}
	public static Lock tryReadLock(String filename) {
		return tryReadLock(filename, false);
	}

	public static Lock tryReadLock(String filename, boolean bWriteLockInfo) {
		FileInputStream fileInputStream = null;
		FileLock fileLock = null;
		Lock lock;
		try {
			File file = new File(lockFilePath(filename, READ_LOCK_EXT));
			file.createNewFile();
			fileInputStream = new FileInputStream(file);
			fileLock = null;
			try {
				fileLock = fileInputStream.getChannel().tryLock(0L, Long.MAX_VALUE, true);if (fileLock == null) {
					fileInputStream.close();
					return null;
				}
				lock = new Lock(fileInputStream, fileLock, file.getAbsolutePath());
			} catch (OverlappingFileLockException e) {
				// An overlap inside this JVM still yields a Lock with fileLock left null, so
				// readers in one process share access without a second OS lock.
				lock = new Lock(fileInputStream, fileLock, file.getAbsolutePath());
			}
			// A write lock file that cannot be removed is still in use
			File writeLockFile = new File(lockFilePath(filename, WRITE_LOCK_EXT));
			// A failed delete of an existing write lock file undoes this read lock: the method
			// releases it, closes the stream and tries to remove the read lock file.
			if (writeLockFile.exists() && !writeLockFile.delete()) {
				if (fileLock != null) {
					fileLock.release();
				}
				fileInputStream.close();
				file.delete();
				lock = null;
			}
			if (lock != null && bWriteLockInfo) {
				LockManager.writeLockInfo(file.getAbsoluteFile());
			}
		} catch (Exception exception) {
			return null;
		}
		return lock;
	}
	public static Lock tryWriteLock(String filename) {
		return tryWriteLock(filename, false);
	}
	public static Lock tryWriteLock(String filename,boolean bWriteLockInfo) {
		FileOutputStream fileOutputStream = null;
		FileLock fileLock = null;
		Lock lock;
		try {
			File file = new File(lockFilePath(filename, WRITE_LOCK_EXT));
			// There is no createNewFile here because opening a FileOutputStream creates or
			// truncates the write lock file.
			fileOutputStream = new FileOutputStream(file);
			fileLock = null;
			try {
				fileLock = fileOutputStream.getChannel().tryLock();if (fileLock == null) {
					fileOutputStream.close();
					return null;
				}
				lock = new Lock(fileOutputStream, fileLock, file.getAbsolutePath());
			} catch (Exception exception) {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
				return null;
			}
			// A read lock file that cannot be removed is still in use
			File readLockFile = new File(lockFilePath(filename, READ_LOCK_EXT));
			// A read lock file that still exists after the delete attempt means readers remain, so
			// the write lock is given up.
			if (readLockFile.exists() && !readLockFile.delete()) {
				if (fileLock != null) {
					fileLock.release();
					fileOutputStream.close();
				}
				file.delete();
				lock = null;
			}
			if (lock != null && bWriteLockInfo) {
				LockManager.writeLockInfo(file.getAbsoluteFile());
			}
		} catch (Exception exception) {
			return null;
		}
		return lock;
	}

	private static String lockFilePath(String path, String extension) {
		// Joins the path and extension as plain text, for example C:\data\a.txt with READ_LOCK_EXT
		// gives C:\data\a.txt.rlock; directories are not handled separately.
		return path + extension;
	}
	public static void logLockConflictInfo(String desiredLock, String conflictingLock) {
		try {
			String readInfoPath = conflictingLock + READ_LOCK_EXT + INFO_EXT;
			String writeInfoPath = conflictingLock + WRITE_LOCK_EXT + INFO_EXT;
			String info = new File(readInfoPath).exists() ? FileUtil.readFileAsString(readInfoPath) : "";
			// Read-side info comes first, and the write-side info file is read only when the
			// read-side text is missing or empty.
			if (info == null || info.isEmpty()) {
				info = new File(writeInfoPath).exists() ? FileUtil.readFileAsString(writeInfoPath) : "";
			}
			if (logger != null) {
				logger.debug( CommonLogCode.LOCK_CONFLICT_INFO.params(desiredLock, info).message());
			}
		} catch (Exception exception) {
			// Errors while reading info are printed and swallowed, so this method never throws to
			// its caller.
			exception.printStackTrace();
		}
	}
}
