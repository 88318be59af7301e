package com.esri.arcgis.discovery.security;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.esri.arcgis.discovery.util.KeyUtil;

/**
 * Encrypts settings values with AES-GCM under one key that every process shares. The output is the
 * random IV followed by the cipher text, in Base64 on one line, so it can stand in a properties
 * file or a JSON string.
 */
public class Cryptographer {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final byte[] KEY = sha256("com.esri.arcgis.discovery.security.Cryptographer");
	private static final SecureRandom random = new SecureRandom();

	public Cryptographer() {
	}

	public String encrypt(String plainText) throws UnsupportedEncodingException {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(TAG_BITS, iv));
			byte[] sealed = cipher.doFinal(plainText.getBytes("UTF-8"));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Throws IllegalArgumentException for a value that this class did not encrypt.
	 */
	public String decrypt(String encrypted) {
		byte[] all = Base64.getDecoder().decode(encrypted.trim());
		if (all.length <= IV_LENGTH) {
			throw new IllegalArgumentException("The value is too short to be encrypted text.");
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(TAG_BITS, all, 0, IV_LENGTH));
			return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("The value cannot be decrypted.", e);
		}
	}

	/**
	 * Decrypts a value that may start with {crypt}.
	 */
	public String decryptWithPrefix(String encrypted) {
		String value = encrypted.trim();
		return decrypt(value.startsWith(KeyUtil.CRYPT_PREFIX) ? value.substring(KeyUtil.CRYPT_PREFIX.length()) : value);
	}

	private static byte[] sha256(String text) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
