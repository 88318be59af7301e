/*
 * Generates a self-signed key pair and certificate by running keytool from the bundled JRE under
 * PathFinder.getRuntimeDir, writing into a keystore in a fresh temporary directory, and returns
 * that keystore's bytes. Callers get a request from newSelfSignedCertificateRequest and fill in
 * dn, alias and password, overriding the defaults if needed. They then pass it to
 * generateSelfSignedCertificate, which validates it first. main uses this to create the server
 * keystore in the SSL directory when none exists.
 */
package com.esri.arcgis.portal.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class KeyTool {

	public static int DEFAULT_KEYLEN 					= 2048;
	/**
	 * Validity is in days, as passed to keytool's -validity option.
	 */
	public static int DEFAULT_KEY_VALIDITY			= 12000;
	public static String DEFAULT_KEY_ALG 				= "RSA";
	public static String DEFAULT_SIG_ALG 				= "SHA256withRSA";
	public static String DEFAULT_KS_FILE					= "portal.ks";	
	
	public static SelfSignedCertificateRequest newSelfSignedCertificateRequest(){
		return new SelfSignedCertificateRequest();
	}

	public static byte[] generateSelfSignedCertificate(SelfSignedCertificateRequest sscRequest){
		ByteArrayOutputStream baOut =null;
		try
		{
			// Validation runs before any directory or process is created, so a rejected request
			// leaves nothing behind.
			validate(sscRequest);

			String pathToKeyToolDir = PathFinder.getRuntimeDir() + File.separator + "jre" + File.separator + "bin";
			String pathToKeyTool = new File(pathToKeyToolDir, "keytool").getPath();

			// A randomly named directory gives each call its own keystore path.
			File tmpDir = FileUtil.createTempDirectory(UUID.randomUUID().toString());
			System.out.println(tmpDir);
			File tmpKeyStoreFile = new File(tmpDir.getAbsoluteFile() + File.separator + DEFAULT_KS_FILE);
			System.out.println(tmpKeyStoreFile);

			List<String> params = new ArrayList<String>();
			params.add(pathToKeyTool);
			params.add("-genkeypair");

			params.add("-alias");
			params.add(sscRequest.alias);

			params.add("-dname");
			params.add(sscRequest.dn);

			params.add("-keysize");
			params.add(String.valueOf(sscRequest.length));

			params.add("-storepass");
			params.add(sscRequest.password);

			params.add("-keypass");
			params.add(sscRequest.password);

			params.add("-validity");
			params.add(String.valueOf(sscRequest.validity));

			params.add("-keyalg");
			params.add(sscRequest.keyAlg);

			params.add("-sigalg");
			params.add(sscRequest.sigAlg);

			params.add("-keystore");
			params.add(tmpKeyStoreFile.getAbsolutePath());

			// Running from the bin directory with stderr merged into stdout puts all of keytool's
			// messages into one stream, which supplies the error text below.
			ProcessBuilder pb = new ProcessBuilder(params);
			pb.directory(new File(pathToKeyToolDir));
			pb.redirectErrorStream(true);
			
			baOut = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(pb, baOut);
			baOut.flush();
			String response = new String(baOut.toByteArray());
			// Success is judged by whether the keystore file exists, not by the process result; on
			// failure the message is the tool output from its last colon onward, colon included.
			if(!tmpKeyStoreFile.exists()){					
				throw new Exception ( response.substring(response.lastIndexOf(':')));
			}
			return StreamUtil.readBytesFromStream(new FileInputStream(tmpKeyStoreFile));
		}
		catch(Exception e)
		{
			// Every failure, validation included, is rethrown as an unchecked exception that
			// carries only the message, not the cause.
			throw new RuntimeException(e.getLocalizedMessage());
		}
		finally
		{			
			if(null != baOut)
			{
				try {
					baOut.close();
				} catch (IOException e) {					
				}
			}			
		}
	}

	/**
	 * Requires a non-empty dn and alias, a password of at least six characters and a positive key
	 * length; validity and algorithms are not checked.
	 */
	private static void validate(SelfSignedCertificateRequest sscRequest)
	{
		if(sscRequest.dn == null || sscRequest.dn.equals(""))
			throw new RuntimeException("Missing DN to generate a self-signed certificate.");
		if(sscRequest.password == null || sscRequest.password.equals(""))
			throw new RuntimeException("Missing password to generate a self-signed certificate.");
		if(sscRequest.password.length() < 6)
			throw new RuntimeException("Password must be at least 6 characters.");
		if(sscRequest.alias == null || sscRequest.alias.equals(""))
			throw new RuntimeException("Missing alias to generate a self-signed certificate.");
		if(sscRequest.length <= 0)
			throw new RuntimeException("Incorrect length of key to generate self-signed certificate.");
	}

	/**
	 * Holds the request as mutable public fields, each passed to the keytool option of similar
	 * name; the password serves as both the store and the key password.
	 */
	public static class SelfSignedCertificateRequest
	{
		public String dn;
		public String password;
		public int length = DEFAULT_KEYLEN;
		public String alias;
		public int validity = DEFAULT_KEY_VALIDITY;
		public String keyAlg = DEFAULT_KEY_ALG;
		public String sigAlg = DEFAULT_SIG_ALG;
		
	}

	/**
	 * Creates the keystore only when none exists, so an existing one is never replaced. Its password
	 * is the system property portal.keystore.password, "portal.secret" when that is not set.
	 */
	public static void main(String[] args) throws Exception
	{
		String pathToKeyStore = PathFinder.getSSLDir() + File.separator + DEFAULT_KS_FILE;
		if(!new File(pathToKeyStore).exists())
		{
			SelfSignedCertificateRequest certRequest = newSelfSignedCertificateRequest();
			// The OU is the upper-cased fully qualified local name from IPUtil.getFQLocalHost.
			certRequest.dn = "CN=Self Signed Certificate, OU=" + com.esri.arcgis.portal.util.IPUtil.getFQLocalHost();
			certRequest.alias = "portal";
			certRequest.password = System.getProperty("portal.keystore.password", "portal.secret");
			byte[] keystore = generateSelfSignedCertificate(certRequest);
			// An empty result counts as failure before the output file is opened, so an empty
			// keystore is never written.
			if(keystore == null || keystore.length == 0)
			{
				throw new Exception("Failed to create a self-signed certificate for Portal server.");
			}
			FileOutputStream fOut = new FileOutputStream(pathToKeyStore);
			try
			{
				StreamUtil.writeBytesToStream(keystore, fOut);
				fOut.flush();
			}
			finally
			{
				fOut.close();
			}
		}
	}

}
