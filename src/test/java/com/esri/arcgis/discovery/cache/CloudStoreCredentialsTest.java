package com.esri.arcgis.discovery.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.esri.arcgis.discovery.util.KeyTool;
import com.esri.arcgis.stubs.DataLakeServer;
import com.esri.arcgis.stubs.OssServer;
import com.microsoft.azure.storage.CloudStorageAccount;

/**
 * Credential checks against local hosts: S3Proxy for Amazon and Huawei (S3, over HTTP and, through
 * the regions file, HTTPS), azurite for Azure Blob (started beside the tests, see .ci/run), and the
 * stand-ins under stubs/ for Alibaba OSS and Azure Data Lake Store.
 */
public class CloudStoreCredentialsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static S3Proxy s3;
	private static OssServer oss;
	private static DataLakeServer dataLake;
	private static String etc;
	static final String EMULATOR_KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

	@BeforeClass
	public static void startHosts() throws Exception {
		etc = tmp.newFolder("etc").getPath();
		// a keystore for the HTTPS hosts, which this JVM also trusts
		String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		new KeyTool(etc, "tls.p12", keytool, null).generateSelfSignedCertificate("tls", "RSA", 2048, "SHA256withRSA", "CN=127.0.0.1",
				"changeit", "changeit", 30, "ip:127.0.0.1,dns:localhost");
		String keystore = etc + "/tls.p12";
		System.setProperty("javax.net.ssl.trustStore", keystore);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("com.amazonaws.sdk.disableEc2Metadata", "true");

		BlobStoreContext blobs = ContextBuilder.newBuilder("transient").credentials("identity", "credential").build(BlobStoreContext.class);
		blobs.getBlobStore().createContainerInLocation(null, "maps");
		s3 = S3Proxy.builder().blobStore(blobs.getBlobStore()).awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "AKIDLOCAL", "s3cr3t")
				.endpoint(URI.create("http://127.0.0.1:0")).secureEndpoint(URI.create("https://127.0.0.1:0")).keyStore(keystore, "changeit").build();
		s3.start();
		while (!"STARTED".equals(s3.getState())) {
			Thread.sleep(10);
		}
		Files.writeString(Path.of(etc, "regionsforcloudstorage.dat"),
				"[Amazon]\nlocal-1.blobStoreEndpoint=127.0.0.1:" + s3.getSecurePort() + "\n[Huawei]\nlocal-1.blobStoreEndpoint=127.0.0.1:" + s3.getSecurePort() + "\n");

		oss = new OssServer("OSSLOCAL", "osssecret", List.of("maps"));
		oss.start();

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		dataLake = new DataLakeServer("lake-client", "lake-key", Map.of("/data", "rwx", "/readonly", "r-x"), ssl);
		dataLake.start();
	}

	@AfterClass
	public static void stopHosts() throws Exception {
		s3.stop();
		oss.stop();
		dataLake.stop();
	}

	private static String failure(Callable<Boolean> check) {
		try {
			check.call();
			fail("the check passed");
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	private static AccessCredentials s3(String provider, String key, String secret, String endpoint) {
		return new AccessCredentials("{\"accessKeyId\":\"" + key + "\",\"secretAccessKey\":\"" + secret + "\",\"regionEndpointUrl\":\""
				+ endpoint + "\"}", provider, etc);
	}

	@Test
	public void s3KeysAndBucketsAreChecked() throws Exception {
		String http = "http://127.0.0.1:" + s3.getPort();
		for (String provider : new String[] { "amazon", "huawei" }) {
			assertTrue(s3(provider, "AKIDLOCAL", "s3cr3t", http).validateObjectStore("/maps"));
			assertTrue(s3(provider, "AKIDLOCAL", "s3cr3t", http).validateObjectStore("maps/tiles/x"));
			assertEquals("The cloud store refused the credentials given in 'accessKeyId' and 'secretAccessKey'.",
					failure(() -> s3(provider, "AKIDLOCAL", "wrong", http).validateObjectStore("/maps")));
			assertEquals("The S3 Bucket does not exist in the cloud store.",
					failure(() -> s3(provider, "AKIDLOCAL", "s3cr3t", http).validateObjectStore("/rivers")));
		}
	}

	@Test
	public void s3EndpointComesFromTheRegionsFile() throws Exception {
		String json = "{\"accessKeyId\":\"AKIDLOCAL\",\"secretAccessKey\":\"s3cr3t\",\"region\":\"%s\"}";
		assertTrue(new AccessCredentials(String.format(json, "Local-1"), "amazon", etc).validateObjectStore("/maps"));
		assertTrue(new AccessCredentials(String.format(json, "local-1"), "huawei", etc).validateObjectStore("/maps"));
		assertEquals("The parameter 'region | regionEndpointUrl' is missing.",
				failure(() -> new AccessCredentials(String.format(json, "elsewhere-9"), "amazon", etc).validateObjectStore("/maps")));
	}

	@Test
	public void ossKeysAreChecked() throws Exception {
		String endpoint = "http://127.0.0.1:" + oss.getPort();
		assertTrue(s3("alibaba", "OSSLOCAL", "osssecret", endpoint).validateObjectStore("/maps"));
		assertEquals("The cloud store refused the credentials given in 'accessKeyId' and 'secretAccessKey'.",
				failure(() -> s3("alibaba", "OSSLOCAL", "wrong", endpoint).validateObjectStore("/maps")));
		assertEquals("The parameter 'region | regionEndpointUrl' is missing.",
				failure(() -> new AccessCredentials("{\"accessKeyId\":\"OSSLOCAL\",\"secretAccessKey\":\"osssecret\"}", "alibaba", etc)
						.validateObjectStore("/maps")));
	}

	@Test
	public void azureContainersAndKeysAreChecked() throws Exception {
		CloudStorageAccount.parse("UseDevelopmentStorage=true").createCloudBlobClient().getContainerReference("maps").createIfNotExists();
		assertTrue(new AccessCredentials("UseDevelopmentStorage=true", "azure", etc).validateObjectStore("/maps/tiles"));
		assertEquals("The Container does not exist in the cloud store.",
				failure(() -> new AccessCredentials("UseDevelopmentStorage=true", "azure", etc).validateObjectStore("/rivers")));
		// the account by name and key, reached as devstoreaccount1.blob.localhost
		String json = "{\"accountName\":\"devstoreaccount1\",\"accountKey\":\"%s\",\"defaultEndpointsProtocol\":\"http\",\"accountEndpoint\":\"localhost:10000\"}";
		assertTrue(new AccessCredentials(String.format(json, EMULATOR_KEY), "azure", etc).validateObjectStore("maps"));
		String wrong = failure(() -> new AccessCredentials(String.format(json, "d3Jvbmcga2V5"), "azure", etc).validateObjectStore("maps"));
		assertTrue(wrong, wrong.contains("authenticate"));
	}

	@Test
	public void dataLakeAccessIsChecked() throws Exception {
		String json = "{\"clientId\":\"lake-client\",\"clientKey\":\"%s\",\"accountFQDN\":\"127.0.0.1:" + dataLake.getPort()
				+ "\",\"authTokenEndpoint\":\"https://127.0.0.1:" + dataLake.getPort() + "/tenant/oauth2/token\"}";
		AccessCredentials lake = new AccessCredentials(String.format(json, "lake-key"), "AzureDataLakeStore", etc);
		assertTrue(lake.validateObjectStore("/data"));
		assertEquals("The credentials do not have the permissions needed on the cloud store.", failure(() -> lake.validateAzureDataLakeStore("/readonly")));
		assertEquals("The /missing does not exist in the cloud store.", failure(() -> lake.validateAzureDataLakeStore("/missing")));
		assertEquals("The parameter 'clientKey' is missing.",
				failure(() -> new AccessCredentials(String.format(json, ""), "AzureDataLakeStore", etc).validateAzureDataLakeStore("/data")));
		// the SDK retries a refused token request with back-off before it gives up
		assertEquals("The cloud store refused the credentials given in 'clientId' and 'clientKey'.",
				failure(() -> new AccessCredentials(String.format(json, "wrong"), "AzureDataLakeStore", etc).validateAzureDataLakeStore("/data")));
	}
}
