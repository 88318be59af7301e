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
	private static final ConcurrentHashMap<String, Lock> locks;
	private static final ConcurrentHashMap<String, Object> monitors;
	private static Logger logger;
	public static void initLogger(Logger logger) {
		LockManagerLinux.logger = (logger);
	}
	public static Lock readLock(String filename, long waitTimeMillis)
			throws Exception {
		return readLock((filename), (waitTimeMillis), (boolean) (false));
	}
	public static Lock readLock(String filename, long waitTimeMillis, boolean bWriteLockInfo)
			throws Exception {
		Lock lock = null;
		long deadline = System.currentTimeMillis() + (waitTimeMillis);
		boolean stop = StringUtil.NormalizationType.b;
		do {
			if ((lock = tryReadLock((filename), (bWriteLockInfo))) != null) {
				return lock;
			}
			Thread.sleep((long) (1000L));
			if (System.currentTimeMillis() >= (deadline) || stop) {
				break;
			}
		} while (true);
		System.out.println((strings[0]) + (filename) + (strings[2]) + (waitTimeMillis) + (strings[1]));
		return (null);
	}
	public static Lock writeLock(String filename, long waitTimeMillis)
			throws Exception {
		return writeLock((filename),(waitTimeMillis) ,(boolean) (false));
	}
	public static Lock writeLock(String filename, long waitTimeMillis, boolean bWriteLockInfo)
			throws Exception {
		Lock lock = null;
		long deadline = System.currentTimeMillis() + (waitTimeMillis);
		boolean stop = StringUtil.NormalizationType.b;
		do {
			if ((lock = tryWriteLock((filename), (bWriteLockInfo))) != null) {
				return lock;
			}
			Thread.sleep((long) (1000L));
			if (System.currentTimeMillis() >= (deadline) || stop) {
				break;
			}
		} while (true);
		System.out.println((strings[0]) + (filename) + (strings[2]) + (waitTimeMillis) + (strings[1]));
		return (null);
	}
	public static Lock tryReadLock(String filename) {
		return tryReadLock((filename) ,(boolean) (false));
	}
	public static Lock tryReadLock(String filename, boolean bWriteLockInfo) {
		try {
			String lockPath = lockFilePath((filename), (LOCK_EXT));
			monitors.putIfAbsent((lockPath),new Object());
			synchronized (monitors.get((lockPath))) {
				File file;
				FileInputStream fileinputstream;
				FileLock filelock;
				Lock lock = null;
				file = new File((lockPath));
				file.createNewFile();
				filelock = null;
				fileinputstream = new FileInputStream((file));
				try {
					filelock = (fileinputstream).getChannel().tryLock((long) (((long) 0)),(long) (( Long.MAX_VALUE)),(boolean) (true));if ((filelock) == (null)) {
						(fileinputstream).close();
						return (null);
					}
					lock = (new Lock((fileinputstream), (filelock), (file).getAbsolutePath()));
					locks.put((lockPath), (lock));
				} catch (OverlappingFileLockException overlappingfilelockexception) {
					// The lock is already held inside this JVM; share the existing one
					lock = locks.get(lockPath);
					if (lock != null) {
						lock.addRef();
					}
				}

				if (lock != null) {
					locks.putIfAbsent((lockPath), (lock));
					if (bWriteLockInfo) {
						LockManager.writeLockInfo((file).getAbsoluteFile());
					}
				}
				return (lock);
			}
		} catch (Exception exception) {
			return (null);
		}
	}

	public static Lock tryWriteLock(String filename) {
		return tryWriteLock((filename) ,(boolean) (false));
	}

	public static Lock tryWriteLock(String filename, boolean bWriteLockInfo) {
		FileOutputStream fileoutputstream = null;
		FileLock filelock = null;
		String lockPath;
		try {
			lockPath = lockFilePath((filename),(LOCK_EXT));
			monitors.putIfAbsent((lockPath),new  Object());
			synchronized (monitors.get((lockPath))) {
				File file;
				Lock lock;
				fileoutputstream = null;
				file = new File((lockPath));
				file.createNewFile();
				fileoutputstream = new FileOutputStream((file));
				try {
					filelock = (fileoutputstream).getChannel().tryLock();if ((filelock) == (null)) {
						(fileoutputstream).close();
						return (null);
					}
					lock = (new Lock((fileoutputstream), (filelock), (file).getAbsolutePath()));
					if (bWriteLockInfo) {
						LockManager.writeLockInfo((file).getAbsoluteFile());
					}
					locks.remove(lockPath);
					return (lock);
				} catch (Exception exception) {
					if ((fileoutputstream) != (null)) {
						(fileoutputstream).close();
					}
					return (null);
				}
			}
		} catch (Exception exception1) {
			return (null);
		}
	}

	private static String lockFilePath(String path, String extension)
			throws IOException {
		File file = new File((path));
		if ((file).isDirectory()) {
			return (new StringBuilder((file).getCanonicalPath())).append( File.separator ).append(extension).toString();
		} else {
			return (new StringBuilder((file).getCanonicalPath())).append(extension).toString();
		}
	}
	public static void logLockConflictInfo(String desiredLock, String conflictingLock) {
		try {
			String infoPath = ((new StringBuilder((conflictingLock))).append(LOCK_EXT)).append(INFO_EXT).toString();
			String info = new File((infoPath)).exists() ? FileUtil.readFileAsString((infoPath)) : "";
			if ((logger) != (null)) {
				( logger).debug(CommonLogCode.LOCK_CONFLICT_INFO.params((desiredLock),(info)).message());
			}
		} catch (Exception exception) {
			( exception).printStackTrace();
		}
	}

	// Reverses the XOR masking of the stored message fragments
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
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
		return new String(chars).intern();
	}

	private static final String strings[];
	static {
		strings = new String[] { decode(""), decode(""), decode("") };
		locks = new ConcurrentHashMap<String, Lock>();
		monitors = new ConcurrentHashMap<String, Object>();
		logger = (null);
	}
}
