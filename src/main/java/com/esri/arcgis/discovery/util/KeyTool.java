/*
 * Drives the JDK keytool command line against one keystore file, keystoreDir/keystore, to create
 * key pairs, list, export, import and delete certificates, produce signing requests and change
 * passwords. Most operations fill a comma-separated argument template through formatArgs, run
 * keytool through ProcessUtil and either return its captured output as text or parse alias names
 * out of it. Several methods build on others: generateCSR reads SAN values from listCertificate,
 * validateKeyStore calls generateCSR, and changePassword and importKeyStore start with
 * listCertificates. The keytool path and keystore location are set once by the constructor and
 * shared by every call.
 */
package com.esri.arcgis.discovery.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KeyTool {
  /**
   * Overwritten in both constructor branches; every operation runs this value as its program.
   */
  public String keytoolExePath = "keytool";
  private String keystore = "tomcat.keystore";
  private String keystoreDir = null;
  /**
   * Replacement key size used by generateSelfSignedCertificate when the requested size is below
   * 1024.
   */
  private static int KEYSIZE = 2048;
  /**
   * Replacement validity, passed to keytool's -validity, used when the requested validity is zero
   * or negative.
   */
  private static int KEY_VALIDITY = 12000;
  public static final String SELF_SIGNED_CERTIFICATE_OU = "Self Signed Certificate";

  /**
   * formatArgs splits each template on commas before substituting, so every piece is one argument
   * and {n} picks the n-th value passed. The trailing -J-Duser.language=en makes keytool's JVM
   * print English text, which the string checks in listCertificates and validateKeyStore match
   * against.
   */
  private static String exportCertificateCmd = "-export,-alias,{0},-keystore,{1},-file,{2},-storepass,{3},-keypass,{4},-J-Duser.language=en";
  private static String certificateReqCmd = "-certreq,-alias,{0},-keystore,{1},-storepass,{2},-keypass,{3},-J-Duser.language=en";

  private static String removeCertificateCmd = "-delete,-alias,{0},-keystore,{1},-storepass,{2},-keypass,{3},-J-Duser.language=en";

  private static String listCertificatesCmd = "-list,-v,-keystore,{0},-storepass,{1},-J-Duser.language=en";
  
  private static String listCertificatesStoreTypeCmd = "-list,-v,-keystore,{0},-storepass,{1},-storetype,{2},-J-Duser.language=en";

  private static String listCertificatesWithAliasCmd = "-list,-v,-alias,{0},-keystore,{1},-storepass,{2},-J-Duser.language=en";

  private static String importCACmd = "-import,-trustcacerts,-noprompt,-alias,{0},-file,{1},-keystore,{2},-storepass,{3},-J-Duser.language=en";

  private static String changeStorePasswordCmd = "-storepasswd,-new,{0},-keystore,{1},-storepass,{2},-J-Duser.language=en";
  private static String changeKeyPasswordCmd = "-keypasswd,-new,{0},-alias,{1},-keystore,{2},-storepass,{3},-keypass,{4},-J-Duser.language=en";
  
  private static String importKeyStoreCmd = "-importkeystore,-noprompt,-destalias,{0},-destkeystore,{1},-deststorepass,{2},-srckeystore,{3},-srcstoretype,{4},-srcstorepass,{5},-srcalias,{6},-destkeypass,{7},-deststoretype,{8},-J-Duser.language=en";
  
  /**
   * A non-null keyToolExePath is used as given; otherwise the path is runtimeDir/jre/bin/keytool,
   * wrapped in double quotes on Windows.
   */
  public KeyTool(String keyStoreDir, String keyStoreFileName, String keyToolExePath, String runtimeDir) throws Exception {
    keystoreDir = keyStoreDir;
    keystore = keyStoreFileName;
    if (keyToolExePath != null) {
      keytoolExePath = keyToolExePath;
    } else {
      try {
        if (OSUtil.isWindows())
          keytoolExePath = "\"" + runtimeDir + File.separator + "jre" + File.separator + "bin" + File.separator + "keytool\"";
        else
          keytoolExePath = runtimeDir + File.separator + "jre" + File.separator + "bin" + File.separator + "keytool";
      } catch (Exception e) {
        throw e;
      }
    }
  }

  /**
   * alias, dname, keypass and storePasswd must be non-null, as checked by Args.checkForNull.
   * keyalg, sigalg and subAltName are added only when non-empty. The result is whatever
   * ProcessUtil.runCommand returns, and any failure is rethrown as "Unable to generate Self Signed
   * Certificate" with the cause attached.
   */
  public String generateSelfSignedCertificate(String alias, String keyalg, int keysize, String sigalg, String dname, String keypass, String storePasswd, int validity,
      String subAltName) throws Exception {

    try {
      Args.checkForNull(alias, dname, keypass, storePasswd);
      int ksize = keysize;
      // Any size below 1024 falls back, so 512, 0 or -1 all become 2048, while 4096 is kept.
      if (keysize == 0 || keysize == -1 || keysize < 1024 || keysize < 0) {
        ksize = KEYSIZE;
      }

      int val = validity;
      // Validity 0 or -30 becomes 12000, while 365 is kept.
      if (validity <= 0 || validity == -1)
        val = KEY_VALIDITY;

      if (OSUtil.isWindows()) {
        // on Windows the dname, keystore path and SAN arguments are quoted
        List<String> cmds = new ArrayList<String>();

        cmds.add(keytoolExePath);
        cmds.add("-genkeypair");
        cmds.add("-alias");
        cmds.add(alias);
        cmds.add("-dname");
        cmds.add("\"" + dname + "\"");
        cmds.add("-keystore");
        cmds.add("\"" + keystoreDir + File.separator + keystore + "\"");
        cmds.add("-storepass");
        cmds.add(storePasswd);
        cmds.add("-keypass");
        cmds.add(keypass);
        if (keyalg != null && keyalg.length() > 0) {
          cmds.add("-keyalg");
          cmds.add(keyalg);
        }
        if (sigalg != null && sigalg.length() > 0) {
          cmds.add("-sigalg");
          cmds.add(sigalg);
        }
        if (subAltName != null && subAltName.length() > 0) {
          cmds.add("-ext");
          cmds.add("\"SAN=" + subAltName + "\"");
        }
        cmds.add("-keysize");
        cmds.add(Integer.toString(ksize));
        cmds.add("-validity");
        cmds.add(Integer.toString(val));
        // On Windows the JVM language option is quoted as well, unlike the form in the templates.
        cmds.add("-J\"-Duser.language=en\"");

        String[] cmdString = new String[cmds.size()];
        for (int i = 0; i < cmds.size(); i++) {
          cmdString[i] = cmds.get(i);
        }
        return ProcessUtil.runCommand(cmdString);
      } else {
        List<String> cmds = new ArrayList<String>();
        cmds.add(keytoolExePath);
        cmds.add("-genkeypair");
        cmds.add("-alias");
        cmds.add(alias);
        cmds.add("-keysize");
        cmds.add(String.valueOf(ksize));
        cmds.add("-validity");
        cmds.add(String.valueOf(val));
        cmds.add("-keystore");
        cmds.add(keystoreDir + File.separator + keystore);
        cmds.add("-storepass");
        cmds.add(storePasswd);
        cmds.add("-keypass");
        cmds.add(keypass);
        if (keyalg != null && keyalg.length() > 0) {
          cmds.add("-keyalg");
          cmds.add(keyalg);
        }
        if (sigalg != null && sigalg.length() > 0) {
          cmds.add("-sigalg");
          cmds.add(sigalg);
        }
        // Off Windows an empty dname is left out, while the Windows branch always passes it.
        if (dname != null && dname.length() > 0) {
          cmds.add("-dname");
          cmds.add(dname);
        }
        if (subAltName != null && subAltName.length() > 0) {
          cmds.add("-ext");
          cmds.add("SAN=" + subAltName);
        }
        cmds.add("-J-Duser.language=en");
        String[] cmdString = new String[cmds.size()];
        for (int i = 0; i < cmds.size(); i++) {
          cmdString[i] = cmds.get(i);
        }
        return ProcessUtil.runCommand(cmdString);
      }
    } catch (Exception e) {
      throw new Exception("Unable to generate Self Signed Certificate", e);
    }
  }

  /**
   * Builds the -ext SAN value from the existing entry so that the request carries the same
   * alternative names. It returns keytool's captured output, which holds either the request text
   * or keytool's error message, and validateKeyStore inspects that output.
   */
  public String generateCSR(String alias, String storePasswd, String keyPasswd) throws Exception {
    try {
      List<String> certInfo = listCertificate(alias, storePasswd);
      String sanVal = "";
      for (String cInfo : certInfo) {
        int i = cInfo.indexOf("DNSName:");
        if (i >= 0) {
          // array[1] is the text after the first colon, so "DNSName: host.example.com" yields
          // "dns:host.example.com".
          String[] array = cInfo.split(":");
          if (array.length > 0)
            sanVal += "dns:" + array[1].trim() + ",";
        }
        i = cInfo.indexOf("IPAddress:");
        if (i >= 0) {
          String[] array = cInfo.split(":");
          if (array.length > 0)
            sanVal += "ip:" + array[1].trim() + ",";
        }
      }

      String[] keytoolArgs = formatArgs(certificateReqCmd, alias, keystoreDir + File.separator + keystore, storePasswd, keyPasswd);

      List<String> cmds = new ArrayList<String>();
      cmds.addAll(Arrays.asList(keytoolArgs));
      if (sanVal.length() > 0) {
        sanVal = sanVal.substring(0, sanVal.length() - 1);
        cmds.add("-ext");

        // On Windows the SAN list is quoted after "SAN=".
        if (OSUtil.isWindows())
          cmds.add("SAN=\"" + sanVal + "\"");
        else
          cmds.add("SAN=" + sanVal);
      }

      String[] cmdString = new String[cmds.size()];
      for (int i = 0; i < cmds.size(); i++) {
        cmdString[i] = cmds.get(i);
      }

      // Runs with "." as the working directory, because the keystore path is given in full.
      ProcessBuilder processBuilder = ProcessUtil.generateShellProcessBuilder(".", keytoolExePath, cmdString);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ProcessUtil.waitForProcessExec(processBuilder, bos);
      return new String(bos.toByteArray());
    } catch (Exception e) {
      throw new Exception("Unable to generate CSR", e);
    }
  }

  /**
   * Imports the certificate in filepath under alias with -trustcacerts and -noprompt, and returns
   * keytool's output text.
   */
  public String importCertificateFromCA(String alias, String storePasswd, String keyPasswd, String filepath) throws Exception {
    try {
      String[] keytoolArgs = formatArgs(importCACmd, alias, filepath, keystoreDir + File.separator + keystore, storePasswd);
      ProcessBuilder processBuilder = ProcessUtil.generateShellProcessBuilder(".", keytoolExePath, keytoolArgs);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ProcessUtil.waitForProcessExec(processBuilder, bos);
      return new String(bos.toByteArray());
    } catch (Exception e) {
      throw new Exception("Unable to import certificate", e);
    }
  }

  /**
   * keytool writes the certificate to file; only keytool's console output is returned.
   */
  public String exportCertificate(String alias, String file, String storePasswd, String keyPasswd) throws Exception {
    try {
      String[] keytoolArgs = formatArgs(exportCertificateCmd, alias, keystoreDir + File.separator + keystore, file, storePasswd, keyPasswd);
      ProcessBuilder processBuilder = ProcessUtil.generateShellProcessBuilder(".", keytoolExePath, keytoolArgs);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ProcessUtil.waitForProcessExec(processBuilder, bos);
      return new String(bos.toByteArray());
    } catch (Exception e) {
      throw new Exception("Unable to export Certificate", e);
    }
  }

  /**
   * Deletes alias from the keystore and returns keytool's output, so a missing alias shows up as
   * message text rather than an exception.
   */
  public String removeCertificate(String alias, String storePasswd, String keyPasswd) throws Exception {
    try {
      String[] keytoolArgs = formatArgs(removeCertificateCmd, alias, keystoreDir + File.separator + keystore, storePasswd, keyPasswd);
      ProcessBuilder processBuilder = ProcessUtil.generateShellProcessBuilder(".", keytoolExePath, keytoolArgs);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ProcessUtil.waitForProcessExec(processBuilder, bos);
      return new String(bos.toByteArray());
    } catch (Exception e) {
      throw new Exception("Unable to delete Certificate", e);
    }
  }

  /**
   * Any output line whose lowercase form contains "alias" counts, and the text after its first
   * colon is taken, so "Alias name: tomcat" gives "tomcat". A keystore with no entries yields an
   * empty list.
   */
  public List<String> listCertificates(String storePasswd) throws Exception {
    try {
      String[] keytoolArgs = formatArgs(listCertificatesCmd, keystoreDir + File.separator + keystore, storePasswd);
      ProcessBuilder processBuilder = ProcessUtil.generateShellProcessBuilder(".", keytoolExePath, keytoolArgs);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ProcessUtil.waitForProcessExec(processBuilder, bos);

      BufferedReader reader = new BufferedReader(new StringReader(new String(bos.toByteArray())));
      String line = null;
      List<String> alias = new ArrayList<String>();
      while ((line = reader.readLine()) != null) {
        if (StringUtil.normalize(line, StringUtil.LOWER).contains("alias")) {
          int cIndex = line.indexOf(":");
          if (cIndex > 0) {
            alias.add(line.substring(cIndex + 1).trim());
          }
        }
      }
      return alias;
    } catch (Exception e) {
      throw new Exception("Unable to export Certificate", e);
    }
  }

  /**
   * Returns false when the store password is rejected, when the first key cannot be read with the
   * store password, or when any exception occurs. It returns true for an empty keystore and in
   * every other case.
   */
  public boolean validateKeyStore(String storePasswd) throws Exception {
    try {
      String[] keytoolArgs = formatArgs(listCertificatesCmd, keystoreDir + File.separator + keystore, storePasswd);
      ProcessBuilder processBuilder = ProcessUtil.generateShellProcessBuilder(".", keytoolExePath, keytoolArgs);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ProcessUtil.waitForProcessExec(processBuilder, bos);
      String str = new String(bos.toByteArray());

      if (str != null && str.length() > 0) {
        // Both checks must match: the lowercase text must contain "error" and the original text
        // must contain "password was incorrect".
        if (StringUtil.normalize(str, StringUtil.LOWER).contains("error") && str.contains("password was incorrect")) {
          return false;
        }
      }

      BufferedReader reader = new BufferedReader(new StringReader(str));
      String line = null;
      List<String> alias = new ArrayList<String>();
      while ((line = reader.readLine()) != null) {
        if (StringUtil.normalize(line, StringUtil.LOWER).contains("alias")) {
          int cIndex = line.indexOf(":");
          if (cIndex > 0) {
            alias.add(line.substring(cIndex + 1).trim());
          }
        }
      }
      // Returns true here because a keystore without aliases has no key whose password needs
      // checking.
      if (alias.size() <= 0) {
        // key store with empty aliases
        return true;
      }

      String firstAlias = alias.get(0);

      // The store password is passed as the key password too. A key with a different password
      // therefore produces "Cannot recover key", and the method returns false.
      String cInfo = generateCSR(firstAlias, storePasswd, storePasswd);
      if (cInfo != null && cInfo.length() > 0) {
        if (cInfo == null || cInfo.length() <= 0) {
          return true;
        }

        if (StringUtil.normalize(cInfo, StringUtil.LOWER).contains("error") && cInfo.contains("Cannot recover key")) {
          return false;
        }
      }

    } catch (Exception e) {

      return false;
    }
    return true;
  }

  /**
   * Returns every output line trimmed, with no filtering; generateCSR scans these lines for SAN
   * values.
   */
  public List<String> listCertificate(String alias, String storePasswd) throws Exception {
    try {
      String[] keytoolArgs = formatArgs(listCertificatesWithAliasCmd, alias, keystoreDir + File.separator + keystore, storePasswd);
      ProcessBuilder processBuilder = ProcessUtil.generateShellProcessBuilder(".", keytoolExePath, keytoolArgs);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ProcessUtil.waitForProcessExec(processBuilder, bos);
      BufferedReader reader = new BufferedReader(new StringReader(new String(bos.toByteArray())));
      String line = null;
      List<String> certInfo = new ArrayList<String>();
      while ((line = reader.readLine()) != null) {
        certInfo.add(line.trim());
      }
      return certInfo;
    } catch (Exception e) {
      throw new Exception("Unable to export Certificate", e);
    }
  }

  /**
   * First sets every alias's key password to newPassword, using the current store password as both
   * store and key password, and only then changes the store password. Each key change needs the
   * old store password, so the store password must change last. The output of each key change is
   * discarded; only the store change's output is returned.
   */
  public String changePassword(String currentStorePasswd, String newPassword) throws Exception {
    try {
      String[] storePasswdArgs = formatArgs(changeStorePasswordCmd, newPassword, keystoreDir + File.separator + keystore, currentStorePasswd);
      List<String> aliases = listCertificates(currentStorePasswd);
      for (String alias : aliases) {
        String[] keyPasswdArgs = formatArgs(changeKeyPasswordCmd, newPassword, alias, keystoreDir + File.separator + keystore, currentStorePasswd,
            currentStorePasswd);
        // These commands run with keystoreDir as the working directory, unlike the other
        // operations, which use ".".
        ProcessBuilder processBuilder = ProcessUtil.generateShellProcessBuilder(keystoreDir, keytoolExePath, keyPasswdArgs);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ProcessUtil.waitForProcessExec(processBuilder, bos);
      }
      ProcessBuilder processBuilder = ProcessUtil.generateShellProcessBuilder(keystoreDir, keytoolExePath, storePasswdArgs);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ProcessUtil.waitForProcessExec(processBuilder, bos);
      return new String(bos.toByteArray());
    } catch (Exception e) {
      throw new Exception("Unable to export Certificate", e);
    }
  }

  public String importKeyStore(String destStorePasswd, String destAlias, String srcStore,
	  String srcStoreType, String srcStorePasswd, String destStoreType) throws Exception {
	try {
	  List<String> aliases = listCertificates(destStorePasswd);
	  for (String alias : aliases) {
	    // The name check ignores case, so destAlias "Tomcat" is rejected when "tomcat" exists.
	    if (alias.equalsIgnoreCase(destAlias)) {
	      throw new Exception("Alias with this name " + destAlias + "already exists in the keystore");
	    }
	  }

      // Lists the source store with its type to find its aliases.
      String[] keytoolArgs = formatArgs(listCertificatesStoreTypeCmd, srcStore, srcStorePasswd, srcStoreType);
      ProcessBuilder processBuilder = ProcessUtil.generateShellProcessBuilder(".", keytoolExePath, keytoolArgs);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ProcessUtil.waitForProcessExec(processBuilder, bos);

      BufferedReader reader = new BufferedReader(new StringReader(new String(bos.toByteArray())));
      String line = null;
      List<String> alias = new ArrayList<String>();
      while ((line = reader.readLine()) != null) {
        if (StringUtil.normalize(line, StringUtil.LOWER).contains("alias")) {
          int cIndex = line.indexOf(":");
          if (cIndex > 0) {
            alias.add(line.substring(cIndex + 1).trim());
          }
        }
      }
      // Only the first alias found in the source store is imported.
      if (alias.size() == 0) {
        throw new Exception("No certificates found.");
      }
	  
      // destkeypass is the destination store password, so the imported key shares it.
      // validateKeyStore and changePassword both assume this.
      String[] importKeyStoreArgs = formatArgs(importKeyStoreCmd, destAlias, keystoreDir + File.separator + keystore, destStorePasswd, srcStore, srcStoreType, srcStorePasswd, alias.get(0), destStorePasswd, destStoreType);
      processBuilder = ProcessUtil.generateShellProcessBuilder(".", keytoolExePath, importKeyStoreArgs);
      bos = new ByteArrayOutputStream();
      ProcessUtil.waitForProcessExec(processBuilder, bos);
      return new String(bos.toByteArray());
    } catch (Exception e) {
      throw new Exception("Unable to import existing certificate.", e);
    }
  }

  /**
   * Because splitting happens before MessageFormat substitution, a value that contains a comma
   * stays one argument. For example, "-alias,{0}" with "web" gives ["-alias", "web"].
   */
  private static String[] formatArgs(String template, Object... values) {
    String[] args = template.split(",");
    for (int i = 0; i < args.length; i++) {
      args[i] = MessageFormat.format(args[i], values);
    }
    return args;
  }
}
