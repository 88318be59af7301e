package com.esri.arcgis.portal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PortalUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void keyToolCommandMakesTheSelfSignedKeystore() throws Exception {
		File bin = new File(PathFinder.getRuntimeDir(), "jre/bin");
		bin.mkdirs();
		File keytool = new File(bin, "keytool");
		if (!keytool.exists()) {
			Files.createSymbolicLink(keytool.toPath(), Path.of(System.getProperty("java.home"), "bin", "keytool"));
		}
		File ks = new File(PathFinder.getSSLDir(), KeyTool.DEFAULT_KS_FILE);
		ks.getParentFile().mkdirs();
		ks.delete();
		KeyTool.main(new String[0]);
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			store.load(in, "portal.secret".toCharArray());
		}
		assertTrue(store.isKeyEntry("portal"));
		// the password comes from a setting
		ks.delete();
		System.setProperty("portal.keystore.password", "changed.secret");
		try {
			KeyTool.main(new String[0]);
		} finally {
			System.clearProperty("portal.keystore.password");
		}
		try (FileInputStream in = new FileInputStream(ks)) {
			store.load(in, "changed.secret".toCharArray());
		}
		KeyTool.SelfSignedCertificateRequest request = KeyTool.newSelfSignedCertificateRequest();
		request.dn = "CN=x";
		request.alias = "a";
		request.password = "short";
		try {
			KeyTool.generateSelfSignedCertificate(request);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Password must be at least 6 characters.", e.getMessage());
		}
	}

	@Test
	public void templatesAndUriListsAreWritten() throws Exception {
		File template = tmp.newFile("portal.properties");
		Files.writeString(template.toPath(), "host=@HOST@\nport=@PORT@\n");
		new TemplateEditor(template.getPath()).replace("@HOST@", "portal.example.com").write();
		assertEquals("host=portal.example.com\nport=@PORT@\n", Files.readString(template.toPath()));
		// every edit starts again from the untouched template
		TemplateEditor editor = new TemplateEditor(template.getPath());
		assertEquals("host=a\nport=7443\n", editor.replace(Map.of("@HOST@", "a", "@PORT@", "7443")));

		String xml = new AOURIListMaker().setBaseURL("http://www.arcgis.com").setName("ArcGIS Online").setSecureURL("https://www.arcgis.com").toString();
		assertTrue(xml, xml.replaceAll(">\\s+<", "><").contains("<ArcGISOnlineURIList><Base>http://www.arcgis.com</Base><Name>ArcGIS Online</Name><Secure>https://www.arcgis.com</Secure></ArcGISOnlineURIList>"));
	}

	@Test
	public void processesAreKilledFromTheirPidFiles() throws Exception {
		File pids = new File(PathFinder.getPidsDir(true));
		for (File f : pids.listFiles()) {
			f.delete();
		}
		Process sleeper = new ProcessBuilder("sleep", "60").start();
		// PostgreSQL's pid file ends with a line break
		Files.writeString(new File(pids, "pgsql.pid").toPath(), sleeper.pid() + "\n");
		ProcessUtil.killProcessesFromPidFiles();
		assertTrue(sleeper.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals(0, pids.list().length);

		assertEquals(ProcessUtil.getProcessID() + ".dat", new File(ProcessUtil.writePidFile("portal") + ".dat").getName());
		assertTrue(ProcessUtil.deletePidFile());
		String out = ProcessUtil.runCommand("seq 1 2000");
		assertTrue(out.length() > 100 ? out.substring(out.length() - 10) : out, out.endsWith(", 2000]"));
		assertEquals(7, ProcessUtil.runIntCommand(new String[] { "echo", "7" }, -1));
		ByteArrayOutputStream piped = new ByteArrayOutputStream();
		Pipe pipe = new Pipe(new ByteArrayInputStream("data".getBytes()), piped);
		pipe.start();
		pipe.join();
		assertEquals("data", piped.toString());
	}

	@Test
	public void hostFilesAndStreams() throws Exception {
		for (String ip : IPUtil.getAllIPsForLocalHost()) {
			InetAddress.getByName(ip);
		}
		assertTrue(IPUtil.getAllIPsForLocalHost().size() > 0);
		assertFalse(RMIUtil.isRMIRegistryRunning(1));
		assertFalse(OSUtil.isWindows());
		File file = new File(tmp.getRoot(), "a.txt");
		FileUtil.writeStringToFile(file.getPath(), "text", true);
		FileUtil.copyFile(file.getPath(), tmp.getRoot() + "/b.txt", true);
		assertEquals("text", StreamUtil.readStringFromStream(new FileInputStream(tmp.getRoot() + "/b.txt")));
		try {
			FileUtil.renameTo(null, "b");
			fail();
		} catch (NullPointerException e) {
			assertTrue(e.getMessage().contains("oldName"));
		}
		try {
			IPUtil.areMachineNamesTheSame("HOST", null);
			fail();
		} catch (NullPointerException e) {
			assertEquals("Parameter 'machineTwo' cannot be empty or null.", e.getMessage());
		}
		assertTrue(PathFinder.getDBHomeDir().endsWith("framework/runtime/pgsql"));
		assertTrue(IPUtil.areMachineNamesTheSame("host", "HOST.example.com"));
		assertFalse(IPUtil.areMachineNamesTheSame("HOST", "HOST2"));
		assertEquals("", FileUtil.getFileExtension("/data/v1.2/file"));
		assertEquals("gz", FileUtil.getFileExtension("/data/a.tar.gz"));
	}

	@Test
	public void directoriesAreFoundAndCompared() throws Exception {
		File nested = tmp.newFolder("top", "middle");
		Files.writeString(new File(nested, "a.txt").toPath(), "a");
		List<File> found = FileUtil.findFiles(new File(tmp.getRoot(), "top"), f -> true, true);
		assertTrue(found.toString(), found.contains(nested) && found.contains(nested.getParentFile()));
		// a file that happens to have a probe's name in each folder
		File other = tmp.newFolder("other");
		Files.writeString(new File(nested, "foo.dat").toPath(), "mine");
		Files.writeString(new File(other, "foo.dat").toPath(), "theirs");
		assertFalse(FileUtil.isSameDir(nested, other));
		assertTrue(new File(nested, "foo.dat").exists());
		assertTrue(FileUtil.isSameDir(nested, new File(other, "../top/middle")));
	}
}
