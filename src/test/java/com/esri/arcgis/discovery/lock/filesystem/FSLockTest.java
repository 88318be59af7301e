package com.esri.arcgis.discovery.lock.filesystem;

import static com.esri.arcgis.discovery.cache.TileReaderTest.openHandlesOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.esri.arcgis.discovery.logging.Logger;

/**
 * File locks checked against a second JVM, which runs {@link #main} on the same file.
 */
public class FSLockTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * In the second JVM: "write" or "read" tries that lock and prints whether it got it; "hold" locks
	 * the files named, prints "LOCKED" and keeps them until its input ends.
	 */
	public static void main(String[] args) throws Exception {
		if (args[0].equals("hold")) {
			List<FileChannel> held = new ArrayList<>();
			for (int i = 1; i < args.length; i++) {
				held.add(FileChannel.open(Path.of(args[i]), StandardOpenOption.CREATE, StandardOpenOption.WRITE));
				held.get(i - 1).lock();
			}
			System.out.println("LOCKED");
			System.in.read();
			return;
		}
		FSLock lock = args[0].equals("write") ? FSLockManagerLinux.tryWriteLock(args[1]) : FSLockManagerLinux.tryReadLock(args[1]);
		System.out.println(lock != null ? "GOT" : "REFUSED");
	}

	private static String otherProcess(String mode, File file) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				FSLockTest.class.getName(), mode, file.getPath()).redirectErrorStream(true).start();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			String line = out.readLine();
			p.waitFor();
			return line;
		}
	}

	@Test
	public void locksExcludeAnotherProcessEvenAfterFailedTries() throws Exception {
		File data = tmp.newFile("data.gdb");
		FSLock write = FSLockManager.getInstance().tryGlobalExclusiveLock(data.getPath());
		assertNotNull(write);
		// a second try in the holder fails, and must not drop the lock it holds
		assertNull(FSLockManagerLinux.tryWriteLock(data.getPath()));
		assertNull(FSLockManagerLinux.tryReadLock(data.getPath()));
		assertEquals("REFUSED", otherProcess("write", data));
		assertEquals("REFUSED", otherProcess("read", data));
		write.release();
		assertEquals("GOT", otherProcess("write", data));

		FSLock read = FSLockManager.getInstance().globalSharedLock(data.getPath(), 0);
		for (int i = 0; i < 3; i++) {
			assertSame(read, FSLockManagerLinux.tryReadLock(data.getPath()));
		}
		assertNull(FSLockManagerLinux.tryWriteLock(data.getPath()));
		assertEquals("GOT", otherProcess("read", data));
		assertEquals("REFUSED", otherProcess("write", data));
		for (int i = 0; i < 3; i++) {
			read.release();
		}
		assertEquals("REFUSED", otherProcess("write", data));
		read.release();
		assertEquals("GOT", otherProcess("write", data));
		assertNotNull(FSLockManagerLinux.tryWriteLock(data.getPath()));
	}

	@Test
	public void conflictInfoIsFoundForFoldersAndRelativePaths() throws Exception {
		File folder = tmp.newFolder("item");
		FSLock lock = FSLockManager.getInstance().tryGlobalExclusiveLock(folder.getPath());
		assertTrue(new File(folder, ".lock.info").exists());
		List<String> logged = new ArrayList<>();
		Logger logger = new Logger("FSLockTest", tmp.getRoot().getPath(), tmp.getRoot().getPath(), null) {
			@Override
			public void debug(String message) {
				logged.add(message);
			}
		};
		FSLockManager.getInstance().setLogger(logger);
		FSLockManager.getInstance().logLockConflictInfo("wanted", folder.getPath() + "/../item");
		FSLockManager.getInstance().setLogger(null);
		lock.release();
		assertTrue(logged.toString(), logged.get(0).contains("PID     : " + ProcessHandle.current().pid()));
	}

	@Test
	public void windowsVariantLocksThroughItsOwnFiles() throws Exception {
		File data = tmp.newFile("win.gdb");
		FSLock read = FSLockManagerWindows.tryReadLock(data.getPath());
		assertNotNull(read);
		assertTrue(new File(data.getPath() + ".rlock").exists());
		read.release();
		FSLock write = FSLockManagerWindows.writeLock(data.getPath(), 0);
		assertNotNull(write);
		write.release();
	}

	@Test
	public void windowsVariantClosesTheFilesOfFailedTries() throws Exception {
		File data = tmp.newFile("busy.gdb"), rlock = new File(data + ".rlock"), wlock = new File(data + ".wlock");
		Process holder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				FSLockTest.class.getName(), "hold", rlock.getPath(), wlock.getPath()).start();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(holder.getInputStream()))) {
			assertEquals("LOCKED", out.readLine());
			assertNull(FSLockManagerWindows.tryReadLock(data.getPath()));
			assertEquals(0, openHandlesOn(rlock));
			assertNull(FSLockManagerWindows.tryWriteLock(data.getPath()));
			assertEquals(0, openHandlesOn(wlock));
		} finally {
			holder.getOutputStream().close();
			holder.waitFor();
		}
		// a reader of this JVM holds the read lock, and the write lock file cannot be removed
		FSLock read = FSLockManagerWindows.tryReadLock(data.getPath());
		assertTrue(wlock.mkdir() && new File(wlock, "x").createNewFile());
		assertNull(FSLockManagerWindows.tryReadLock(data.getPath()));
		assertEquals(1, openHandlesOn(rlock));
		read.release();
	}

	@Test
	public void filesAreReadAndWrittenUnderLocks() throws Exception {
		String path = new File(tmp.getRoot(), "settings.json").getPath();
		LockUtil.lockAndWriteFile("{\"a\":1}", path);
		LockUtil.lockAndAppendFile("\n{\"b\":2}", path);
		assertEquals("{\"a\":1}\n{\"b\":2}", LockUtil.lockAndReadFileAsString(path));
		assertTrue(LockUtil.lockAndDeleteFile(new File(path)));
		assertNull(LockUtil.lockAndReadFileAsString(path));
		assertNotNull(FSLockManagerLinux.tryWriteLock(path));
	}
}
