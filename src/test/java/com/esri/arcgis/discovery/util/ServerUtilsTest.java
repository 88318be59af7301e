package com.esri.arcgis.discovery.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.security.URIParameter;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarInputStream;

import javax.xml.xpath.XPathConstants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.esri.arcgis.discovery.HttpMethod;
import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.RestRequest;
import com.esri.arcgis.discovery.RestResponse;
import com.esri.arcgis.discovery.Version;

public class ServerUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void hostIdentityAndPorts() throws Exception {
		String host = IPUtil.getFQLocalHost();
		assertTrue(IPUtil.isLocalHost(host));
		assertTrue(IPUtil.areMachineNamesTheSame("HOST.example.com", "host"));
		assertFalse(IPUtil.areMachineNamesTheSame("HOST2", "host"));
		try {
			IPUtil.areMachineNamesTheSame("host", null);
			fail();
		} catch (NullPointerException e) {
			assertTrue(e.getMessage().contains("machineTwo"));
		}
		try (ServerSocket busy = new ServerSocket(0)) {
			assertFalse(IPUtil.isPortAvailable(busy.getLocalPort()));
			assertTrue(IPUtil.isAnybodyListening("127.0.0.1", busy.getLocalPort()));
		}
		assertTrue(IPUtil.isIpAddress("10.1.2.3"));
		assertEquals("10.0.0.2", IPUtil.getNextIP("10.0.0.1", "10.0.0.9"));
	}

	@Test
	public void namesAndChecks() throws Exception {
		assertEquals("maps/World.MapServer", ServiceNameBuilder.buildClassicFQServiceName("maps", "World", "MapServer"));
		assertArrayEquals(new String[] { "maps", "World", "MapServer" }, ServiceNameBuilder.splitClassicFQServiceName("maps/World.MapServer"));
		try {
			ServiceNameBuilder.validateServiceName("bad name?");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("The service name is not valid"));
		}
		assertTrue(Validator.validatePositiveInteger("12"));
		assertFalse(Validator.validateInteger("1.5"));
		assertFalse(Validator.validateUsername("a b"));
		assertEquals("serviceName", StringUtil.camelize("service_name"));
		assertEquals("start.sh", PathUtil.addScriptExtension("start"));
		assertFalse(OSUtil.isWindows());
	}

	@Test
	public void rmiRegistryIsStartedAndItsPortKept() throws Exception {
		File scripts = tmp.newFolder("scripts");
		Files.createSymbolicLink(new File(scripts, "rmiregistry").toPath(), Path.of(System.getProperty("java.home"), "bin", "rmiregistry"));
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		RMIUtil.startRMIRegistry(port, scripts.getPath());
		try {
			assertTrue(RMIUtil.isRMIRegistryRunning(port));
			assertFalse(RMIUtil.isRMIDRunning(port));
		} finally {
			ProcessUtil.kill("rmiregistry " + port, null, null);
		}
		String etc = tmp.newFolder("etc").getPath();
		RMIUtil.writePortToRMIProperties("RegistryPort", port, etc);
		assertEquals(String.valueOf(port), RMIUtil.readRMIProperties(etc).getProperty("RegistryPort"));
		assertTrue(RMIUtil.getSecurityPolicyFileURL(etc).endsWith("etc/arcgis.policy"));
		// full permissions for local classes, none for a remote codebase
		Policy policy = Policy.getInstance("JavaPolicy", new URIParameter(new File(etc, "arcgis.policy").toURI()));
		assertTrue(policy.implies(new ProtectionDomain(new CodeSource(new URL("file:/opt/arcgis/lib/a.jar"), (Certificate[]) null), null), new AllPermission()));
		assertFalse(policy.implies(new ProtectionDomain(new CodeSource(new URL("http://example.com/a.jar"), (Certificate[]) null), null), new AllPermission()));
	}

	@Test
	public void installLayoutPaths() throws Exception {
		System.setProperty("AGSSERVER", tmp.getRoot().getPath());
		String home = tmp.getRoot().getPath() + File.separator;
		assertEquals(home, PathFinder.getArcGISHomeDir());
		assertEquals(home + "framework" + File.separator + "runtime", PathFinder.getRuntimeDir(true));
		assertTrue(new File(PathFinder.getRuntimeDir(false)).isDirectory());
		assertEquals(home + "framework" + File.separator + "lib" + File.separator + "server", PathFinder.getArcGISServerLibDir(false));
	}

	@Test
	public void xmlJsonAndCsvHelpers() throws Exception {
		Document doc = XMLUtil.createXMLDocumentFromString("<Clusters><Cluster><ClusterName>one</ClusterName><Started>true</Started></Cluster>"
				+ "<Cluster><ClusterName>two</ClusterName><Started>false</Started></Cluster></Clusters>");
		XPathQueryBuilder qb = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);
		qb.addElement("Clusters");
		qb.addElement("Cluster");
		qb.openFilter();
		qb.addFilter("and", "Started", "false");
		qb.closeFilter();
		Element two = (Element) XMLUtil.runXPathQuery(qb.toXPath(), doc, XPathConstants.NODE);
		assertEquals("two", XMLUtil.getTextContentOfChildElement(two, "ClusterName", false));
		String file = new File(tmp.getRoot(), "c.xml").getPath();
		XMLUtil.writeXMLDocument(doc, file);
		assertEquals(2, XMLUtil.getChildElements(XMLUtil.openXMLDocument(file).getDocumentElement(), "Cluster").size());
		assertEquals("caf\u00e9", XMLUtil.createXMLDocumentFromString("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>caf\u00e9</a>").getDocumentElement().getTextContent());

		Map<String, String> map = JSONUtil.toMap(new JSONObject("{\"a\":1,\"b\":true,\"c\":\"x\"}"));
		assertEquals(Map.of("a", "1", "b", "true", "c", "x"), map);
		assertEquals("a;b", JSONUtil.formatArray(new JSONArray("[\"a\",\"b\"]"), ";"));

		CSVUtil csv = new CSVUtil(';');
		csv.parse(new ByteArrayInputStream("# comment\n\na;b;c\n".getBytes()));
		assertArrayEquals(new String[] { "a", "b", "c" }, csv.getNextTokens());
		assertNull(csv.getNextTokens());
		csv.close();
		csv = new CSVUtil('|');
		csv.parse(new ByteArrayInputStream("gis1|6080|up".getBytes()));
		assertArrayEquals(new String[] { "gis1", "6080", "up" }, csv.getNextTokens());
		assertEquals("a,b", CSVUtil.convertToCSV(new TreeSet<>(Set.of("b", "a"))));
	}

	@Test
	public void wsdlResourcesJarsAndStreams() throws Exception {
		String schemas = tmp.newFolder("XmlSchema").getPath() + File.separator;
		Files.writeString(Path.of(schemas, "MapServer.wsdl"), "<definitions name=\"#NAME#\"><address location=\"#URL#\"/></definitions>");
		assertEquals("<definitions name=\"World_MapServer\"><address location=\"http://h/arcgis/services/World/MapServer\"/></definitions>",
				WSDLUtil.getWSDLForServerObject("World", "MapServer", "http://h/arcgis/services/World/MapServer", schemas));

		assertTrue(ResourceUtilizationUtil.getTotalMemory(ResourceUtilizationUtil.STORAGE_UNIT.MEGABYTE) > 0);
		assertTrue(ResourceUtilizationUtil.getFreeDiskSpace(tmp.getRoot().getPath()) > 0);
		assertEquals(Runtime.getRuntime().availableProcessors(), ResourceUtilizationUtil.getNumberOfCores());

		byte[] jar = JarUtil.createEJBJarFile(Map.of("ejb-jar.xml", "<ejb-jar/>"));
		try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar))) {
			assertEquals("1.0", in.getManifest().getMainAttributes().getValue("Manifest-Version"));
			assertEquals("META-INF/ejb-jar.xml", in.getNextJarEntry().getName());
			assertEquals("<ejb-jar/>", new String(in.readAllBytes()));
		}

		assertEquals("text", StreamUtil.readStringFromStream(StreamUtil.convertToStream("text")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamUtil.writeToStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), out);
		assertArrayEquals(new byte[] { 1, 2, 3 }, out.toByteArray());
		boolean[] closed = new boolean[1];
		StreamCloser closer = new StreamCloser(1);
		closer.close(new ByteArrayInputStream(new byte[0]) {
			@Override
			public void close() {
				closed[0] = true;
			}
		});
		for (int i = 0; i < 50 && !closed[0]; i++) {
			Thread.sleep(20);
		}
		closer.stop();
		assertTrue(closed[0]);
	}

	@Test
	public void requestsResponsesAndVersion() {
		RestRequest request = new RestRequest(RequestTarget.SERVER_OBJECT);
		request.setRestRequest("Map", "layers", "query", "{\"where\":\"1=1\"}", "json", "{}");
		assertEquals("query", request.getOperationName());
		assertEquals("json", request.getOutputFormat());
		RestResponse response = new RestResponse("{}".getBytes(), "{\"status\":200}");
		assertEquals("{}", new String(response.getResponse()));
		assertEquals(HttpMethod.GET, HttpMethod.valueOf("GET"));
		assertEquals("10.4.0", Version.VERSION);
		assertEquals("5356", Version.BUILD);
	}
}
