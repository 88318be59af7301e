package com.esri.arcgis.discovery.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.esri.arcgis.discovery.lock.filesystem.LockUtil;

public class FileAndProcessUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void filesAreCopiedRenamedAndRemoved() throws Exception {
		File src = tmp.newFolder("src", "a").getParentFile();
		FileUtil.writeStringToFile(new File(src, "a/one.txt").getPath(), "one", true);
		FileUtil.appendStringToFile(new File(src, "a/one.txt").getPath(), "+more");
		String dest = new File(tmp.getRoot(), "dest").getPath();
		FileUtil.copyDir(src.getPath(), dest, true);
		assertEquals("one+more", FileUtil.readFileAsString(dest + "/a/one.txt"));
		assertEquals(8, FileUtil.getSize(dest));
		byte[] raw = { 0, (byte) 0xff, (byte) 0xfe, (byte) 0x80, 0x41 };
		LockUtil.lockAndAppendFile(raw, src + "/raw.bin");
		assertArrayEquals(raw, Files.readAllBytes(new File(src, "raw.bin").toPath()));
		assertEquals(1, FileUtil.findFiles(new File(dest), "*.TXT").size());
		FileUtil.renameTo(dest, dest + "2");
		assertTrue(new File(dest + "2/a/one.txt").exists());
		try {
			FileUtil.renameTo(dest, dest + "3");
			fail();
		} catch (RuntimeException e) {
			assertEquals("The path '" + dest + "' was not found.", e.getMessage());
		}
		try {
			FileUtil.renameTo(null, dest);
			fail();
		} catch (NullPointerException e) {
			assertTrue(e.getMessage().contains("oldName"));
		}
		FileUtil.DirectoryRemoverThread remover = new FileUtil.DirectoryRemoverThread(dest + "2", null);
		remover.start();
		remover.join(10000);
		assertFalse(new File(dest + "2").exists() || new File(dest + "2.delete").exists());

		// a file with a probe's name in each folder is neither taken for the probe nor removed
		File other = tmp.newFolder("other");
		Files.writeString(new File(src, "foo.dat").toPath(), "mine");
		Files.writeString(new File(other, "foo.dat").toPath(), "theirs");
		assertFalse(FileUtil.isSameDir(src, other));
		assertTrue(new File(src, "foo.dat").exists());
		assertTrue(FileUtil.isSameDir(src, new File(other, "../src")));
	}

	@Test
	public void processIsStartedFoundAndKilled() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Pipe pipe = ProcessUtil.execProcess(tmp.getRoot().getPath(), "/bin/sh", new String[] { "-c", "echo started; exec sleep 127.25" }, true, out);
		pipe.join(5000);
		assertEquals("started\n", out.toString());
		int pid = Integer.parseInt(ProcessUtil.runCommand(new String[] { "pgrep", "-f", "sleep 127.25" }).trim());
		assertTrue(ProcessUtil.isProcessAlive(pid));
		// a pid that is a prefix of a running one is not alive
		if (!ProcessHandle.of(pid / 10).isPresent()) {
			assertFalse(ProcessUtil.isProcessAlive(pid / 10));
		}
		File pids = tmp.newFolder("pids");
		Files.writeString(new File(pids, pid + ".dat").toPath(), "sleeper");
		ProcessUtil.killProcessesFromPidFiles("sleeper", pids.getPath(), null);
		for (int i = 0; i < 50 && ProcessUtil.isProcessAlive(pid); i++) {
			Thread.sleep(100);
		}
		assertFalse(ProcessUtil.isProcessAlive(pid));
		assertEquals(0, pids.list().length);
		// Tomcat's pid file holds the pid and a newline
		Process tomcat = new ProcessBuilder("sleep", "127.5").start();
		Files.writeString(new File(pids, "tomcat.pid").toPath(), tomcat.pid() + "\n");
		ProcessUtil.killProcessesFromPidFiles(pids.getPath(), null);
		assertTrue(tomcat.waitFor(5, TimeUnit.SECONDS));
		assertEquals(42, ProcessUtil.runIntCommand(new String[] { "echo", "42" }, -1));
		assertEquals(ProcessHandle.current().pid(), Long.parseLong(ProcessUtil.getProcessID()));
	}
}
