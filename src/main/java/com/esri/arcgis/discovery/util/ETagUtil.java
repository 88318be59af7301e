package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.lock.filesystem.FSLock;
import com.esri.arcgis.discovery.lock.filesystem.FSLockManager;
import com.esri.arcgis.discovery.lock.filesystem.LockUtil;
import com.esri.arcgis.discovery.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Utility class to write, read, delete and verify an etag (entity tag). Etag refers to a unique
 * identifier representing current revision or state to a resource and it may be used to check
 * if the content has been modified.
 * </p>
 * The etag is implemented as a file with the same name as the resource but with an additional ".etag" extension.
 * 
 * @see LockUtil
 */
public class ETagUtil {
	
	// The retry count for reading an etag file
	private static final int ETAG_READ_RETRY_COUNT = 10;
	
	// The maximum number of attempts to write etag value.
	// Writes are retried when the etag file is reported as temporarily unavailable.
	private static final int MAX_RETRY_ATTEMPTS_WRITE_ETAG = 100;
	
	// The extension of etag file
	private final static String ETAG_EXTN = ".etag";
	
	private static Logger _logger = null;
	
	/**
	 * Set a {@link Logger} instance to log to.
	 * 
	 * @param logger the Logger instance
	 */
	public static void setLogger(Logger logger) {
		_logger = logger;
	}

	/**
	 * Write a new etag value for the specified resource, using the default number of write attempts.
	 * 
	 * @param dirPath The full path (excluding the resource name) of the directory where the resources/etag file resides
	 * @param fileName The name of the resource
	 * 
	 * @return The etag value of the resource
	 * 
	 * @throws Exception may throw an exception in case an file I/O exception occurs 
	 */
	public static long writeETag(String dirPath, String fileName) throws Exception {
		return writeETag(dirPath, fileName, MAX_RETRY_ATTEMPTS_WRITE_ETAG);
	}
	
	
	/**
	 * Writes a new etag value for the specified full path to a file.
	 * <p>
	 * This method uses {@link LockUtil#lockAndWriteFile(Object, String)} to lock and write the etag file.
	 * 
	 * @param fullFilePath The full file path
	 * 
	 * @return the etag of the file
	 * 
	 * @throws Exception may throw an IOException in case there was an error while writing to the file
	 */
	public static long writeETag(String fullFilePath) throws Exception {
		// The etag is the current time plus one second, so a write at 5000 ms stores and returns
		// 6000. This overload makes no retry; a failed write propagates from LockUtil.
		long etag = System.currentTimeMillis() + 1 * 1000;
		LockUtil.lockAndWriteFile(String.valueOf(etag), fullFilePath + ETAG_EXTN);
		return etag;
	}
	
	/**
	 * Write a new etag value for the specified resource.
	 * <p>
	 * This method uses {@link FSLockManager#writeLock(Object, long)} with a 2 minute timeout 
	 * to coordinate writes to the etag file.
	 * 
	 * @param dirPath The full path (excluding the resource name) of the directory where the resources/etag file resides
	 * @param fileName The name of the resource
	 * @param maxRetryAttempts The maximum number of write attempts to write to an etag file
	 * 
	 * @return The etag value of the resource
	 * 
	 * @throws Exception may throw an exception in case an file I/O exception occurs 
	 */
	public static long writeETag(String dirPath, String fileName, int maxRetryAttempts) throws Exception {
		
		long etag = -1;
		
		String eTagFilePath = dirPath;
		FSLock wLock = null;
		boolean retry;
		int attempts = 1;
		
		try {
			// Same value scheme as the single-path overload: the current time in milliseconds plus
			// 1000.
			etag = System.currentTimeMillis() + 1 * 1000;
			
			// The separator is added only when missing, so "/data" and "/data/" with fileName
			// "item" both give "/data/item.etag".
			if (!eTagFilePath.endsWith(File.separator)) {
				eTagFilePath += File.separator;
			}
			eTagFilePath += (fileName + ETAG_EXTN);
			
			// Waits up to 120000 ms (two minutes) for the write lock. A null result is reported as
			// the store being in use, before any write is tried.
			wLock = FSLockManager.writeLock(eTagFilePath, 120000);
			if (wLock == null) throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
			
			String etagStr = String.valueOf(etag);
			
			retry = true;
			// attempts counts the tries made, starting at 1, and is the number the log lines
			// report.
			while (retry && attempts <= maxRetryAttempts) {
				try {
					FileUtil.writeStringToFile(eTagFilePath, etagStr, true);
					retry = false;
				} catch (FileNotFoundException e) {
					// Only this specific unavailability message is retried, and immediately with
					// no pause. Any other FileNotFoundException is rethrown, as is this one on the
					// last allowed attempt.
					if (e.getMessage().contains("Resource temporarily unavailable") &&
							attempts <= (maxRetryAttempts - 1)) {
						attempts++;
						continue;
						
					} else {
						throw e;
					}
				}
			}
			
			logMessage("Write etag success. " + eTagFilePath + ". Attempts:" + attempts + ThreadUtil.getStackTrace());
			return etag;
			
		} catch (Exception e) {
			// Failures are logged and rethrown unchanged; the finally block still releases the
			// lock.
			logMessage("Write etag failed. " + eTagFilePath + ". Attempts:" + attempts + e.getLocalizedMessage());
			logErrorStack(e);
			throw e;
		} finally {
			// Released on both success and failure so a later writer does not wait out the
			// timeout.
			if (wLock != null)
				wLock.release();
		}
	}
	
	
	/**
	 * Deletes the etag file for the specified resource.
	 * <p>
	 * This method uses {@link LockUtil#lockAndDeleteFile(File)} to lock and delete the etag file.
	 * 
	 * @param dirPath The full path (excluding the resource name) of the directory where the resources/etag file resides
	 * @param fileName The name of the resource
	 * 
	 * @throws Exception may throw an exception in case an file I/O exception occurs 
	 */
	public static void deleteETag(String dirPath, String fileName) throws Exception {
		String eTagFilePath = dirPath;
		try {
			
			if (!eTagFilePath.endsWith(File.separator)) {
				eTagFilePath += File.separator;
			}
			eTagFilePath += (fileName + ETAG_EXTN);
			// LockUtil does both the locking and the delete; failures are logged and rethrown.
			LockUtil.lockAndDeleteFile(new File(eTagFilePath));
			logMessage("Delete etag success. " + eTagFilePath + ". " + ThreadUtil.getStackTrace());
			
		} catch (Exception e) {
			logMessage("Delete etag failed. " + eTagFilePath + ". " + e.getLocalizedMessage());
			logErrorStack(e);
			throw e;
		} 
	}
	
	
	/**
	 * Returns the etag value for the specified resource. Values are not lock-protected, allowing multiple processes to read at once.
	 * 
	 * @param dirPath The full path (excluding the resource name) of the directory where the resources/etag file resides
	 * @param fileName The name of the resource
	 * 
	 * @return The etag value of the resource
	 * 
	 * @throws Exception may throw an exception in case an file I/O exception occurs 
	 */
	public static long readETag(String dirPath, String fileName) throws Exception {	
		String eTagFilePath = dirPath;
		try {
			
			if (!eTagFilePath.endsWith(File.separator)) {
				eTagFilePath += File.separator;
			}
			eTagFilePath += (fileName + ETAG_EXTN);
			
			// Read without any lock, so a concurrent write can leave the text empty or partial.
			// Long.parseLong then throws NumberFormatException to the caller.
			long etag = Long.parseLong(FileUtil.readFileAsString(eTagFilePath));
			return etag;
			
		} catch (Exception e) {
			throw e;
		} 
	}
	
	
	/**
	 * Returns the etag value for the specified resource.
	 * If reading or parsing of the etag fails, the read is retried immediately, up to ETAG_READ_RETRY_COUNT times.
	 * Values are not lock-protected, allowing multiple processes to read at once.
	 * <p>
	 * This method cannot read intentionally empty etags.
	 * 
	 * @param dirPath The full path (excluding the resource name) of the directory where the resources/etag file resides
	 * @param fileName The name of the resource
	 * 
	 * @return The etag value of the resource. Returns -1 if the etag value stays inaccessible or
	 * is empty after ETAG_READ_RETRY_COUNT retries.
	 */
	public static long readETagWithRetries(String dirPath, String fileName) {
		long eTag = -1;	
		int i = 0;
		
		// Retries back to back with no delay. Every Throwable, including a parse failure, counts
		// as one failed try.
		while (i<ETAG_READ_RETRY_COUNT) {
			try {
				eTag = readETag(dirPath, fileName);
				break;
			} catch (Throwable e) {
				i++;
				continue;
			}
		}
		
		// Returns -1 after ten failed tries. A stored value of -1 cannot be told apart from
		// failure.
		return eTag;
	}
	
	
	/**
	 * Takes a known etag value and checks if it matches the "latest" etag in the file
	 * @param dirPath The full path (excluding the resource name) of the directory where the resources/etag file resides
	 * @param fileName The name of the resource
	 * @param knownETag The etag to compare to the stored etag
	 * @return true if the known etag matches the stored etag, else false
	 */
	public static boolean areETagsEqual(String dirPath, String fileName, long knownETag) {
		
		// Any read or parse failure yields false, so a missing etag never matches.
		try {
			long currETag = readETag(dirPath, fileName);
			
			if (currETag != knownETag)
				return false;
			
			return true;
		} catch (Throwable t) {}
		
		return false;
	}
	
	
	/**
	 * Verifies whether an etag file corresponding to the resource exist.
	 * 
	 * @param dirPath The full path (excluding the resource name) of the directory where the resources/etag file resides
	 * @param fileName The name of the resource
	 * 
	 * @return True if file exists, false otherwise.
	 */
	public static boolean eTagExists(String dirPath, String fileName) {
		
		String eTagFilePath = dirPath;
		// A null dirPath fails on endsWith and is reported as false rather than thrown.
		try {
			if (!eTagFilePath.endsWith(File.separator)) {
				eTagFilePath += File.separator;
			}
			eTagFilePath += (fileName + ETAG_EXTN);
			
			File file = new File(eTagFilePath);
			return file.exists();
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Does nothing until setLogger has been given a Logger; all messages go at debug level.
	 */
	public static void logMessage(String message) {
		if (_logger != null)
			_logger.debug(message);
	}
	
	public static void logErrorStack(Throwable t) {
		if (_logger != null)
			_logger.debug(t);
	}
}
