package com.esri.arcgis.discovery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.esri.arcgis.discovery.cache.AccessCredentials;

public class CryptoAndKeyToolTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void encryptedConnectionStringIsRead() {
		String json = "{\"accessKeyId\":\"AKID\",\"secretAccessKey\":\"s3cr3t\",\"region\":\"US-West-2\"}";
		String encrypted = KeyUtil.encryptKey(json, true);
		AccessCredentials credentials = new AccessCredentials(encrypted, "amazon", tmp.getRoot().getPath());
		assertEquals("AKID", credentials.getUsername());
		assertEquals("s3cr3t", credentials.getPassword());
		assertEquals("us-west-2", credentials.getRegionString());
		// a value that was never encrypted comes back as it is
		assertEquals("plain", KeyUtil.decryptKey("{crypt}plain"));
	}

	@Test
	public void rsaRoundTripOverSeveralBlocks() throws Exception {
		RSACrypto keys = new RSACrypto(42L);
		RSACrypto sender = new RSACrypto(keys.getPublicE(), keys.getModulus());
		String text = "A message that is longer than one fifty-three character block, with ünïcode.";
		String encrypted = sender.encrypt(text);
		assertEquals(2, encrypted.trim().split(" ").length);
		assertEquals(text, keys.decrypt(encrypted));
		BigInteger d = new BigInteger(keys.getPrivateKey(), 16);
		assertNotEquals(keys.getPublicE(), keys.getPrivateKey());
		// d * e = 1 modulo phi, so m^(e*d) = m modulo n
		BigInteger n = new BigInteger(keys.getModulus(), 16), m = BigInteger.valueOf(123456789);
		assertEquals(m, m.modPow(new BigInteger(keys.getPublicE(), 16), n).modPow(d, n));
		assertNull(sender.getPrivateKey());
	}

	@Test
	public void keystoreIsMadeListedAndExported() throws Exception {
		String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		KeyTool tool = new KeyTool(tmp.getRoot().getPath(), "server.p12", keytool, null);
		tool.generateSelfSignedCertificate("web", "RSA", 2048, "SHA256withRSA", "CN=localhost, OU=Test", "changeit", "changeit", 30, "dns:localhost,ip:127.0.0.1");
		assertEquals(List.of("web"), tool.listCertificates("changeit"));
		assertTrue(tool.validateKeyStore("changeit"));
		File cer = new File(tmp.getRoot(), "web.cer");
		tool.exportCertificate("web", cer.getPath(), "changeit", "changeit");
		X509Certificate cert;
		try (FileInputStream in = new FileInputStream(cer)) {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		assertTrue(cert.getSubjectX500Principal().getName().startsWith("CN=localhost"));
		assertEquals(2, cert.getSubjectAlternativeNames().size());
		assertTrue(Files.size(cer.toPath()) > 0);
	}
}
