package com.esri.arcgis.discovery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Tomcat configuration command on a conf folder made for the run, and a real Tomcat (Debian's
 * tomcat10 scripts over a base folder made for the run) started and stopped.
 */
public class TomcatUtilTest {
	public static final String CATALINA_HOME = "/usr/share/tomcat10";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A Tomcat base folder: conf, an app answering on /arcgis/admin and scripts over CATALINA_HOME. */
	public static File makeBase(File base, String app) throws Exception {
		for (String d : new String[] { "conf", "logs", "temp", "work", "bin", "webapps/" + app }) {
			new File(base, d).mkdirs();
		}
		Files.writeString(new File(base, "conf/server.xml").toPath(), "<Server port=\"" + freePort() + "\" shutdown=\"SHUTDOWN\">\n"
				+ "  <Service name=\"Catalina\">\n"
				+ "    <Connector port=\"1\" protocol=\"HTTP/1.1\" address=\"127.0.0.1\"/>\n"
				+ "    <Engine name=\"Catalina\" defaultHost=\"localhost\">\n"
				+ "      <Host name=\"localhost\" appBase=\"webapps\" unpackWARs=\"false\" autoDeploy=\"false\"/>\n"
				+ "    </Engine>\n  </Service>\n</Server>\n");
		Files.copy(Path.of(CATALINA_HOME, "etc/web.xml"), new File(base, "conf/web.xml").toPath());
		Files.writeString(new File(base, "webapps/" + app + "/index.html").toPath(), "up");
		String bin = base.getPath() + "/bin/";
		Files.writeString(Path.of(bin + "catalina.sh"), "#!/bin/sh\nTOMCAT_HEAP_SIZE=\nexport CATALINA_BASE=\"" + base + "\"\n"
				+ "exec " + CATALINA_HOME + "/bin/catalina.sh \"$@\"\n");
		Files.writeString(Path.of(bin + "startup.sh"), "#!/bin/sh\nexec \"$(dirname \"$0\")/catalina.sh\" start\n");
		Files.writeString(Path.of(bin + "shutdown.sh"), "#!/bin/sh\nexec \"$(dirname \"$0\")/catalina.sh\" stop \"$@\"\n");
		for (File f : new File(bin).listFiles()) {
			f.setExecutable(true);
		}
		return base;
	}

	static boolean answers(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(1000);
			return c.getResponseCode() == 200;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void commandEnablesAndDisablesSsl() throws Exception {
		String dir = makeBase(tmp.newFolder("tomcat"), "arcgis/admin").getPath();
		TomcatUtil.main(new String[] { "-enable", "6443", "server", "/etc/ssl/server.jks", "secret", dir });
		String xml = Files.readString(Path.of(dir, "conf/server.xml"));
		assertTrue(xml, xml.contains("keystoreFile=\"/etc/ssl/server.jks\"") && xml.contains("protocol=\"HTTP/1.1\""));
		assertTrue(xml, xml.contains("sslEnabledProtocols=\"TLSv1.2\""));
		assertEquals(6443, TomcatUtil.getHttpsPortNumber(dir));
		// the new connector is seen as the https one when ports move
		TomcatUtil.updatePortNumbers(7080, 7443, dir);
		assertEquals(7080, TomcatUtil.getHttpPortNumber(dir));
		assertEquals(7443, TomcatUtil.getHttpsPortNumber(dir));
		TomcatUtil.updateKeyStore("/etc/ssl/other.jks", dir);
		assertTrue(Files.readString(Path.of(dir, "conf/server.xml")).contains("/etc/ssl/other.jks"));
		TomcatUtil.main(new String[] { "-disable", "7443", dir });
		assertEquals(-1, TomcatUtil.getHttpsPortNumber(dir));

		assertTrue(TomcatUtil.disableHttp(true, dir));
		assertTrue(Files.readString(Path.of(dir, "conf/web.xml")).contains("<transport-guarantee>CONFIDENTIAL</transport-guarantee>"));
		assertFalse(TomcatUtil.disableHttp(true, dir));
		assertTrue(TomcatUtil.disableHttp(false, dir));
		TomcatUtil.configureMaxHeapSize(512, dir);
		assertEquals(512, TomcatUtil.getCurrentMaxHeapSize(dir));
		new File(dir, "conf/Catalina/localhost").mkdirs();
		TomcatUtil.createVirtualDir(dir, "/arcgis/rest", "/data/rest");
		assertTrue(Files.readString(Path.of(dir, "conf/Catalina/localhost/arcgis#rest.xml")).contains("docBase=\"/data/rest\""));
		assertEquals("https://host:7443/arcgis", TomcatUtil.convertToHttpsURL("http://host:7080/arcgis"));
	}

	@Test(timeout = 240000)
	public void webServerStartsAndStops() throws Exception {
		String dir = makeBase(tmp.newFolder("tomcat"), "arcgis/admin").getPath();
		int port = freePort();
		TomcatUtil.updatePortNumbers(port, freePort(), dir);
		String url = "http://127.0.0.1:" + port + "/arcgis/admin/";
		WebServerUtil.startServer(dir);
		assertTrue(answers(url));
		WebServerUtil.stopServer(dir);
		assertFalse(answers(url));
		WebServerUtil.startServer(url, dir);
		assertTrue(answers(url));
		WebServerUtil.stopServer(url, dir);
		assertFalse(answers(url));
	}
}
