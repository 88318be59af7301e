package com.esri.arcgis.portal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The help-language filter on the help context and the pid valve on the host, in an embedded
 * Tomcat over a help folder made for the run under AGSPORTAL.
 */
public class HelpFilterValveTest {
	private static Tomcat tomcat;
	private static File help;

	@BeforeClass
	public static void startTomcat() throws Exception {
		help = new File(PathFinder.getWebAppsDir(), "docroot/help");
		for (String lang : new String[] { "en", "fr" }) {
			new File(help, lang).mkdirs();
			Files.writeString(new File(help, lang + "/index.html").toPath(), "help " + lang);
		}
		tomcat = new Tomcat();
		tomcat.setBaseDir(new File(PathFinder.getPortalHomeDir(), "tomcat-work").getPath());
		tomcat.setPort(0);
		tomcat.getHost().getPipeline().addValve(new TomcatValve());
		Context ctx = tomcat.addContext("/help", help.getPath());
		Tomcat.addServlet(ctx, "default", new DefaultServlet());
		ctx.addServletMappingDecoded("/", "default");
		FilterDef def = new FilterDef();
		def.setFilterName("help");
		def.setFilter(new HelpContentFilter());
		ctx.addFilterDef(def);
		FilterMap map = new FilterMap();
		map.setFilterName("help");
		map.addURLPattern("/*");
		ctx.addFilterMap(map);
		tomcat.start();
	}

	@AfterClass
	public static void stopTomcat() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	private static String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + path).openConnection();
		c.setInstanceFollowRedirects(false);
		int code = c.getResponseCode();
		String location = c.getHeaderField("Location");
		return code + (location != null ? " " + location.replaceFirst("^http://[^/]+", "") : code == 200 ? " " + new String(c.getInputStream().readAllBytes()) : "");
	}

	@Test
	public void helpRequestsGoToTheirLanguage() throws Exception {
		assertEquals("200 help fr", get("/help/fr/index.html"));
		assertEquals("302 /help/fr/index.html", get("/help/fr-CA/index.html"));
		assertEquals("302 /help/fr/index.html", get("/help/FR/index.html"));
		assertEquals("302 /help/en/index.html", get("/help/de/index.html"));
		// nothing after the language: the request goes on down the chain
		assertTrue(get("/help/fr").startsWith("302 /help/fr/"));
		// the valve wrote this process's pid file at load
		assertEquals("tomcat", Files.readString(new File(PathFinder.getPidsDir(false), ProcessUtil.getProcessID() + ".dat").toPath()).trim());
	}

	@Test
	public void missingHelpFolderPassesTheRequestOn() throws Exception {
		File moved = new File(help.getPath() + ".moved");
		assertTrue(help.renameTo(moved));
		try {
			assertTrue(get("/help/de/index.html").startsWith("404"));
		} finally {
			moved.renameTo(help);
		}
	}
}
