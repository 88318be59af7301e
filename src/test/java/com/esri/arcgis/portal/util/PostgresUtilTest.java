package com.esri.arcgis.portal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Provisions a real PostgreSQL from Debian's binaries. initdb and pg_ctl refuse to run as root, so
 * under root this test runs itself again as the postgres user and checks that run.
 */
public class PostgresUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 300000)
	public void databaseIsProvisionedStartedAndStopped() throws Exception {
		if ("root".equals(System.getProperty("user.name"))) {
			runAsPostgresUser();
			return;
		}
		File[] versions = new File("/usr/lib/postgresql").listFiles();
		Arrays.sort(versions);
		File dbHome = tmp.newFolder("pgsql");
		Files.createSymbolicLink(new File(dbHome, "bin").toPath(), new File(versions[versions.length - 1], "bin").toPath());
		String data = new File(tmp.getRoot(), "data").getPath(), log = new File(tmp.getRoot(), "logs/pgsql.log").getPath();
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String home = dbHome.getPath();
		System.setProperty("AGSPORTAL", tmp.newFolder("portal").getPath());

		PostgresUtil.initDB(home, data, "portaladmin");
		assertTrue(Files.readString(Path.of(data, "postgresql.conf")).contains("external_pid_file"));
		assertFalse(PostgresUtil.isServerRunning(home, data, port));
		try {
			PostgresUtil.startServer(home, data, log, port);
			assertTrue(PostgresUtil.isServerRunning(home, data, port));
			assertTrue(new File(PathFinder.getPidsDir(false), "pgsql.pid").exists());
			PostgresUtil.createDB("portaldb", home, data, port, "portaladmin");
			PostgresUtil.createDBSuperUser("portaladmin", "it's secret", "portaldb", home, data, port);
			File sql = tmp.newFile("tables.sql");
			Files.writeString(sql.toPath(), "CREATE TABLE items (id int, title text);\nINSERT INTO items VALUES (1, 'World map');\nSELECT title FROM items;\n");
			String out = PostgresUtil.executeSQLFile(sql.getPath(), "portaldb", home, data, port, "portaladmin");
			assertTrue(out, out.contains("World map"));
			Files.writeString(sql.toPath(), "SELECT * FROM missing;\n");
			try {
				PostgresUtil.executeSQLFile(sql.getPath(), "portaldb", home, data, port, "portaladmin");
				assertTrue("an SQL error must fail", false);
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().contains("missing"));
			}
		} finally {
			PostgresUtil.stopServer(home, data, port);
		}
		assertFalse(PostgresUtil.isServerRunning(home, data, port));
	}

	private void runAsPostgresUser() throws Exception {
		// a copy of the classes and JUnit that the postgres user can read
		Path copy = Files.createTempDirectory("pgtest", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwxr-xr-x")));
		List<String> classPath = new ArrayList<>();
		int n = 0;
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (entry.endsWith("classes") || entry.contains("junit") || entry.contains("hamcrest")) {
				Path target = copy.resolve(String.valueOf(n++) + (entry.endsWith(".jar") ? ".jar" : ""));
				org.apache.commons.io.FileUtils.copyDirectory(new File(entry).isDirectory() ? new File(entry) : new File(entry).getParentFile(),
						target.toFile(), f -> f.isDirectory() || !entry.endsWith(".jar") || f.getPath().equals(entry));
				classPath.add(new File(entry).isDirectory() ? target.toString() : target.resolve(new File(entry).getName()).toString());
			}
		}
		Process p = new ProcessBuilder("runuser", "-u", "postgres", "--", System.getProperty("java.home") + "/bin/java", "-cp",
				String.join(File.pathSeparator, classPath), "org.junit.runner.JUnitCore", PostgresUtilTest.class.getName())
				.directory(copy.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		assertTrue(out, out.contains("OK (1 test)"));
		org.apache.commons.io.FileUtils.deleteDirectory(copy.toFile());
	}
}
