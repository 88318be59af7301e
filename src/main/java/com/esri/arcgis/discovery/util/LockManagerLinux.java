/*
 * Coordinates read and write locking of a path between processes by taking an OS file lock on a
 * sibling file named with LOCK_EXT. The waiting methods call the non-blocking try methods once a
 * second until they get a lock or the wait time runs out. Inside the JVM, one monitor object per
 * path in monitors makes attempts on the same lock file run one at a time. The locks map keeps the
 * shared read Lock, so a second reader in the same JVM reuses it with an added reference instead
 * of failing. Paths are canonicalized first, so different spellings of one file map to the same
 * entries.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.concurrent.ConcurrentHashMap;

public class LockManagerLinux {
	public static final String LOCK_EXT = ".lock";
	public static final String INFO_EXT = ".info";
	/**
	 * Holds one shared read Lock per canonical lock-file path. tryReadLock fills it and
	 * tryWriteLock removes the entry once it holds the exclusive lock.
	 */
	private static final ConcurrentHashMap<String, Lock> locks;
	/**
	 * Holds one monitor object per lock-file path, created on first use and not removed by this
	 * class, so every try method for a path synchronizes on the same object.
	 */
	private static final ConcurrentHashMap<String, Object> monitors;
	private static Logger logger;
	public static void initLogger(Logger logger) {
		LockManagerLinux.logger = logger;
	}
	public static Lock readLock(String filename, long waitTimeMillis)
			throws Exception {
		return readLock(filename, waitTimeMillis, false);
	}
	public static Lock readLock(String filename, long waitTimeMillis, boolean bWriteLockInfo)
			throws Exception {
		Lock lock = null;
		// The deadline is fixed once, before the loop. For example, with waitTimeMillis 2500 there
		// are attempts at about 0, 1 and 2 seconds; after the sleep ending near 3 seconds the
		// check passes and the loop stops.
		long deadline = System.currentTimeMillis() + waitTimeMillis;
		// This flag is read only once, so a change to it during the wait has no effect; when it is
		// true the method gives up after one attempt and one one-second sleep.
		boolean stop = StringUtil.NormalizationType.b;
		do {
			if ((lock = tryReadLock(filename, bWriteLockInfo)) != null) {
				return lock;
			}
			Thread.sleep(1000L);
			if (System.currentTimeMillis() >= deadline || stop) {
				break;
			}
		} while (true);
		// This line is reached only on timeout or stop, and the caller gets null rather than an
		// exception.
		System.out.println(strings[0] + filename + strings[2] + waitTimeMillis + strings[1]);
		return null;
	}
	public static Lock writeLock(String filename, long waitTimeMillis)
			throws Exception {
		return writeLock(filename, waitTimeMillis, false);
	}
	public static Lock writeLock(String filename, long waitTimeMillis, boolean bWriteLockInfo)
			throws Exception {
		Lock lock = null;
		long deadline = System.currentTimeMillis() + waitTimeMillis;
		boolean stop = StringUtil.NormalizationType.b;
		do {
			if ((lock = tryWriteLock(filename, bWriteLockInfo)) != null) {
				return lock;
			}
			Thread.sleep(1000L);
			if (System.currentTimeMillis() >= deadline || stop) {
				break;
			}
		} while (true);
		System.out.println(strings[0] + filename + strings[2] + waitTimeMillis + strings[1]);
		return null;
	}
	public static Lock tryReadLock(String filename) {
		return tryReadLock(filename, false);
	}
	public static Lock tryReadLock(String filename, boolean bWriteLockInfo) {
		try {
			String lockPath = lockFilePath(filename, LOCK_EXT);
			// Calling putIfAbsent and then get makes racing threads agree on a single monitor for
			// the path.
			monitors.putIfAbsent(lockPath, new Object());
			synchronized (monitors.get(lockPath)) {
				File file;
				FileInputStream fileInputStream;
				FileLock fileLock;
				Lock lock = null;
				file = new File(lockPath);
				// Creates the lock file when it is missing so that a stream can be opened on it;
				// an existing file is left as it is.
				file.createNewFile();
				fileLock = null;
				fileInputStream = new FileInputStream(file);
				try {
					// Takes a shared lock over the whole file range; null means another process
					// holds a conflicting lock, so the stream is closed and the caller may retry.
					fileLock = fileInputStream.getChannel().tryLock(0L, Long.MAX_VALUE, true);if (fileLock == null) {
						fileInputStream.close();
						return null;
					}
					lock = new Lock(fileInputStream, fileLock, file.getAbsolutePath());
					locks.put(lockPath, lock);
				} catch (OverlappingFileLockException e) {
					// The lock is already held inside this JVM; share the existing one
					lock = locks.get(lockPath);
					// Null means the overlapping lock in this JVM is not a registered read lock,
					// such as the exclusive lock from tryWriteLock, which is kept out of locks, so
					// the attempt fails.
					if (lock != null) {
						lock.addRef();
					}
				}

				if (lock != null) {
					// Does nothing when the lock came from the map, so the first registered Lock
					// stays the shared one.
					locks.putIfAbsent(lockPath, lock);
					if (bWriteLockInfo) {
						LockManager.writeLockInfo(file.getAbsoluteFile());
					}
				}
				return lock;
			}
		} catch (Exception exception) {
			// Any I/O or lock failure is reported as null, the same as a busy lock.
			return null;
		}
	}

	public static Lock tryWriteLock(String filename) {
		return tryWriteLock(filename, false);
	}

	public static Lock tryWriteLock(String filename, boolean bWriteLockInfo) {
		FileOutputStream fileOutputStream = null;
		FileLock fileLock = null;
		String lockPath;
		try {
			lockPath = lockFilePath(filename, LOCK_EXT);
			monitors.putIfAbsent(lockPath, new Object());
			synchronized (monitors.get(lockPath)) {
				File file;
				Lock lock;
				fileOutputStream = null;
				file = new File(lockPath);
				file.createNewFile();
				fileOutputStream = new FileOutputStream(file);
				try {
					// Takes an exclusive lock over the whole file; it fails, with null or an
					// exception, while a reader or writer holds a lock on the file.
					fileLock = fileOutputStream.getChannel().tryLock();if (fileLock == null) {
						fileOutputStream.close();
						return null;
					}
					lock = new Lock(fileOutputStream, fileLock, file.getAbsolutePath());
					if (bWriteLockInfo) {
						LockManager.writeLockInfo(file.getAbsoluteFile());
					}
					// Removes any entry left from an earlier read lock so that later readers in
					// this JVM do not reuse it while the file is held exclusively.
					locks.remove(lockPath);
					return lock;
				} catch (Exception exception) {
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					return null;
				}
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A directory gets the extension as a file name inside it, for example /data/dir becomes
	 * /data/dir/.lock; any other path gets it appended, for example /data/a.txt becomes
	 * /data/a.txt.lock.
	 */
	private static String lockFilePath(String path, String extension)
			throws IOException {
		File file = new File(path);
		if (file.isDirectory()) {
			return file.getCanonicalPath() + File.separator + extension;
		} else {
			return file.getCanonicalPath() + extension;
		}
	}
	public static void logLockConflictInfo(String desiredLock, String conflictingLock) {
		try {
			// The info file sits beside the lock file, for example /data/a.txt.lock.info for
			// /data/a.txt, and a missing file gives empty detail.
			String infoPath = conflictingLock + LOCK_EXT + INFO_EXT;
			String info = new File(infoPath).exists() ? FileUtil.readFileAsString(infoPath) : "";
			if (logger != null) {
				logger.debug(CommonLogCode.LOCK_CONFLICT_INFO.params(desiredLock, info).message());
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	// Reverses the XOR masking of the stored message fragments
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The key repeats every five characters; applying it twice gives back the input
			// because XOR undoes itself.
			switch (index % 5) {
				case 0:
					key = 48;
					break;
				case 1:
					key = 5;
					break;
				case 2:
					key = 119;
					break;
				case 3:
					key = 46;
					break;
				default:
					key = 15;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		// Interning makes equal decoded fragments share one String instance.
		return new String(chars).intern();
	}

	private static final String strings[];
	static {
		strings = new String[] { decode(""), decode(""), decode("") };
		locks = new ConcurrentHashMap<String, Lock>();
		monitors = new ConcurrentHashMap<String, Object>();
		logger = null;
	}
}
