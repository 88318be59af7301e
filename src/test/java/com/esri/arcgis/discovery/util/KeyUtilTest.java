package com.esri.arcgis.discovery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyUtilTest {

	@Test
	public void encryptedValueGoesThroughAndBack() {
		String encrypted = KeyUtil.encryptKey("s3cret password", true);
		assertTrue(encrypted.startsWith(KeyUtil.CRYPT_PREFIX));
		assertTrue(!encrypted.contains("s3cret") && !encrypted.contains("\n"));
		assertEquals("s3cret password", KeyUtil.decryptKey(encrypted));
		assertEquals(encrypted, KeyUtil.encryptKey(encrypted, true));
	}
}
