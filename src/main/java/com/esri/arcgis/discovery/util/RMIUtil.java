/*
 * Starts, probes and stops an RMI registry and the RMI activation daemon (rmid) on a given port,
 * and manages the files they depend on. These are a generated policy file, the
 * arcgis-rmi.properties port file, and rmid log and snapshot files. The start methods launch the
 * tool through ProcessUtil.execProcess and then poll the matching running check until it succeeds
 * or a fixed number of attempts runs out. The probe, start and stop methods are static
 * synchronized, so they run one at a time within a JVM.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.BindException;
import java.net.URL;
import java.rmi.Naming;
import java.util.Properties;

public class RMIUtil {

  public static final String POLICY_FILE_NAME = "arcgis.policy";

  public static synchronized boolean isRMIRegistryRunning(int port) {
    try {

      // A free port cannot host a registry, so the lookup is skipped. Any lookup failure, such as
      // a different service on the port, also yields false.
      if (IPUtil.isPortAvailable(port)) return false;

      String namingString = "//localhost:" + port + "/";
      Naming.list(namingString);
      return true;
    }
    catch (Exception e) {}
    return false;
  }

  public static synchronized boolean isRMIDRunning(int port) {
    // The activation port property is set only for the lookup and then restored, or cleared if it
    // was unset, so other code sees its previous value. The result is true only when some bound
    // name ends with the ActivationSystem name.
    String originalProp = System.getProperty("java.rmi.activation.port");
    try {

      if (IPUtil.isPortAvailable(port)) return false;

      System.setProperty("java.rmi.activation.port", String.valueOf(port));
      for (String name : Naming.list("//localhost:" + port + "/"))
        if (name.endsWith("/java.rmi.activation.ActivationSystem")) return true;
    }
    catch (Exception e) {}
    finally {
      if (originalProp != null) {
        System.setProperty("java.rmi.activation.port", originalProp);
      }
      else {
        System.clearProperty("java.rmi.activation.port");
      }
    }
    return false;
  }

  /*
   * The etc dir is "AGS_HOME\etc"
   */
  public static String getSecurityPolicyFileURL(String etcDir) throws Exception {
    String policyFilePath = etcDir + File.separator + POLICY_FILE_NAME;
    File policyFile = new File(policyFilePath);
    // The policy file is written only when absent; an existing file is reused unchanged.
    if (!policyFile.exists()) {
      StringBuilder policyFileContent = new StringBuilder();
      // Full permissions go to classes loaded from local files only, never to a remote codebase.
      policyFileContent.append("grant codeBase \"file:/-\" { \n");
      policyFileContent.append("\tPermission java.security.AllPermission;\n");
      policyFileContent.append("};");
      FileUtil.writeStringToFile(policyFilePath, policyFileContent.toString(), false);
    }
    String url = "file:///" + policyFilePath;
    url = url.replaceAll(" ", "%20");
    return new URL(url).toString();
  }

  /*
   * The etc dir is "AGS_HOME\etc"
   */
  public static synchronized void startRMIRegistry(int port, String etcScriptsDir) throws BindException, Exception {
    String homeDir = null;
    String rmiStartProg = null;

    // Windows runs the tool from the current JVM's bin folder; other systems run a script in
    // etcScriptsDir.
    if (OSUtil.isWindows()) {
      homeDir = System.getProperty("java.home") + File.separator + "bin";
      rmiStartProg = homeDir + File.separator + "rmiregistry";
    }
    else {
      homeDir = etcScriptsDir;
      rmiStartProg = homeDir + File.separator + "rmiregistry";
    }

    String[] args = { String.valueOf(port) };
    // execProcess returns as soon as the process starts, so readiness is detected only by polling.
    ProcessUtil.execProcess(homeDir, rmiStartProg, args);

    // Sixty checks 500 ms apart allow about 30 seconds before the failure exception is thrown.
    int attempt = 60;// 30 secs
    while (attempt-- > 0) {
      if (isRMIRegistryRunning(port)) {
        return;
      }
      Thread.sleep(500);
    }
    throw new Exception(CommonLogCode.RMI_START_FAIL.params(port).message());
  }

  /*
   * The etc dir is "AGS_HOME\etc"
   */
  public static synchronized void startRMID(int port, String etcScriptsDir) throws Exception {
    String homeDir = null;
    String rmidStartProg = null;

    // Old log and snapshot files are removed before rmid starts.
    deleteRMIDSnapshotFiles();

    if (OSUtil.isWindows()) {
      homeDir = System.getProperty("java.home") + File.separator + "bin";
      rmidStartProg = homeDir + File.separator + "rmid";
    }
    else {
      homeDir = etcScriptsDir;
      rmidStartProg = homeDir + File.separator + "rmid";
    }

    // The policy file lives in the parent of the scripts folder.
    String etcDir = new File(etcScriptsDir).getParent();
    String securityPolicyArg = "-J-Djava.security.policy=" + getSecurityPolicyFileURL(etcDir);
    String codeBaseFlag = "-J-Djava.rmi.server.useCodebaseOnly=false";
    String[] args = { securityPolicyArg, codeBaseFlag, "-port", String.valueOf(port) };

    ProcessUtil.execProcess(homeDir, rmidStartProg, args);

    // 120 checks one second apart allow about two minutes.
    int attempt = 120; // 2 mins
    while (attempt-- > 0) {
      if (isRMIDRunning(port)) {
        return;
      }
      Thread.sleep(1000); // Sleep one second.
    }
    throw new Exception(CommonLogCode.RMI_START_FAIL.params(port).message());
  }

  /*
   * The etc dir is "AGS_HOME\etc"
   */
  public static synchronized void stopRMID(int port, String etcScriptsDir) throws Exception {
    String homeDir = null;
    String rmidStartProg = null;

    if (OSUtil.isWindows()) {
      homeDir = System.getProperty("java.home") + File.separator + "bin";
      rmidStartProg = homeDir + File.separator + "rmid";
    }
    else {
      homeDir = etcScriptsDir;
      rmidStartProg = homeDir + File.separator + "rmid";
    }

    String etcDir = new File(etcScriptsDir).getParent();
    String securityPolicyArg = "-J-Djava.security.policy=" + getSecurityPolicyFileURL(etcDir);
    String codeBaseFlag = "-J-Djava.rmi.server.useCodebaseOnly=false";
    // These are the same arguments used to start rmid, plus -stop.
    String[] args = { securityPolicyArg, codeBaseFlag, "-port", String.valueOf(port), "-stop" };

    ProcessUtil.execProcess(homeDir, rmidStartProg, args);

    int attempt = 60;// 30 secs
    while (attempt-- > 0) {
      if (!isRMIDRunning(port)) {
        // Waits two more seconds after the port stops answering before returning.
        Thread.sleep(2000); // Sleep two seconds.
        return;
      }
      Thread.sleep(500);
    }
    throw new Exception(CommonLogCode.RMI_STOP_FAIL.params(port).message());
  }

  /*
   * Write/Update the RMI Port/Host info into arcgis-rmi.properties in AGS_HOME\etc
   */
  public static void writePortToRMIProperties(String key, int port, String etcDir) throws Exception {
    // Read-modify-write: other keys already in the file are kept, and the whole file is rewritten.
    Properties properties = readRMIProperties(etcDir);
    properties.setProperty(key, String.valueOf(port));

    String rmiPropsFileName = etcDir + File.separator + "arcgis-rmi.properties";
    FileOutputStream fOut = null;
    try {
      fOut = new FileOutputStream(rmiPropsFileName);
      properties.store(fOut, "RMI properties for ArcGIS Server");
    }
    finally {
      if (fOut != null) {
        fOut.flush();
        fOut.close();
      }
    }
   }

  public static Properties readRMIProperties(String etcDir) throws Exception {
    String rmiPropsFileName = etcDir + File.separator + "arcgis-rmi.properties";

    FileInputStream fIn = null;
    Properties properties = new Properties();
    try {
      fIn = new FileInputStream(rmiPropsFileName);
      properties.load(fIn);
    }
    catch (FileNotFoundException e) {}
    finally {
      if (fIn != null) {
        fIn.close();
      }
    }

    return properties;
  }

  public static synchronized void deleteRMIDSnapshotFiles() {
    String javaBinDir = System.getProperty("java.home") + File.separator + "bin";
    String rmidLogDir = javaBinDir + File.separator + "log";
    File dir = new File(rmidLogDir);

    // Returns without action when the log folder does not exist. Delete results are ignored.
    if (!dir.exists()) return;

    File[] files = dir.listFiles();
    for (File file : files) {
      String name = StringUtil.normalize(file.getName(), StringUtil.LOWER);
      if (name.contains("logfile") || name.contains("snapshot") || name.contains("version_number")) {
        file.delete();
      }
    }
  }
}
