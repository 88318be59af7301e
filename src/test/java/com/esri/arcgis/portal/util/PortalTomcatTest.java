package com.esri.arcgis.portal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.esri.arcgis.discovery.util.TomcatUtilTest;

/**
 * The portal's Tomcat control on Debian's tomcat10 scripts over a base folder made for the run.
 */
public class PortalTomcatTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 240000)
	public void portsAreSetAndServerStartsAndStops() throws Exception {
		String dir = TomcatUtilTest.makeBase(tmp.newFolder("tomcat"), "arcgis/home").getPath();
		int http = TomcatUtilTest.freePort();
		TomcatUtil.configurePorts(http, 7443, dir);
		assertEquals(http, TomcatUtil.getHttpPortNumber(dir));
		assertFalse(TomcatUtil.isServerRunning(dir));
		TomcatUtil.startServer(dir);
		try {
			assertTrue(TomcatUtil.isServerRunning(dir));
		} finally {
			TomcatUtil.stopServer(dir);
		}
		assertFalse(TomcatUtil.isServerRunning(dir));
		assertTrue(new File(dir, "ws.log").exists());
	}
}
