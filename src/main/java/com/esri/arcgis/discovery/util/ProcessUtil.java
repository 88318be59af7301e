/*
 * Launches, probes and kills operating-system processes, choosing Windows or Unix commands through
 * OSUtil.isWindows at each call. writePidFile records the current JVM as a "<pid>.dat" file in a
 * pids folder, and killProcessesFromPidFiles later reads such folders and passes the pids to the
 * kill overloads. Child processes built by generateShellProcessBuilder run with stderr merged into
 * stdout. A Pipe thread drains that output to System.out or to a caller's stream, and runCommand
 * and runIntCommand capture it in memory. Process lookups work by parsing the plain-text output of
 * tasklist, WMIC or ps.
 */
package com.esri.arcgis.discovery.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProcessUtil {

  /**
   * The %s placeholder is filled with the pid by String.format in isProcessAlive.
   */
  private static final String IS_PROCESS_ALIVE_COMMAND                = "tasklist /FI \"PID eq %s\"";
  private static final String GET_PROCESS_INFORMATION_COMMAND         = "WMIC PROCESS get Processid,Caption,Commandline";
  private static final String GET_JAVA_PROCESS_INFORMATION_COMMAND    = "WMIC PROCESS where (name=\"java.exe\") get Processid,Commandline";

  /**
   * Column header names located in the first output line to find where pid values sit in each
   * later line.
   */
  private static final String PROCESS_ID_PARAM_WIN				      = "ProcessId";		
  private static final String PROCESS_ID_PARAM_LINUX				  = "PID";		
  
  public static final String  APP_SERVER_NAME                         = "AppServer";

  /**
   * Gathers every pid found in the folder, deletes each file that yielded one, and kills them all
   * with a single command. It then kills rmid processes by name for the current user. Exceptions
   * from starting either kill command propagate to the caller.
   */
  public static void killProcessesFromPidFiles(String pidsDir, String pathToPkillExec) throws Exception {
    File dir = new File(pidsDir);
    File[] pidFiles = dir.listFiles();
    if (pidFiles == null) { // a pids folder that does not exist yet holds no pid files
      pidFiles = new File[0];
    }
    List<String> pids = new ArrayList<String>();
    for (File pidFile : pidFiles) {
      String pid = null;
      // Files whose name contains "tomcat" or "geronimo" hold the pid as their content. Other
      // files carry it in their name, e.g. "4312.dat" gives "4312".
      if (pidFile.getName().contains("tomcat") || pidFile.getName().contains("geronimo")) {
        pid = FileUtil.readFileAsString(pidFile.getAbsolutePath()).trim();
      }
      else {
        String pidFileName = StringUtil.normalize(pidFile.getName(), StringUtil.LOWER);
        if (pidFileName.endsWith(".dat")) {
          pid = pidFileName.replace(".dat", "");
        }
      }
      // Files matching neither rule are left in place. Pids that are not numeric are added here
      // but skipped later by the list kill.
      if (pid != null) {
        pids.add(pid);
        pidFile.delete();
      }
    }
    kill(pids, pathToPkillExec);
    // kill RMI daemon
    String owner = System.getProperty("user.name");
    String name = "rmid";
    if (OSUtil.isWindows()) {
      name += ".exe";
    }
    // On Windows the owner passed here is not used by kill, so rmid.exe is matched by name alone.
    kill(name, owner, pathToPkillExec);
  }

  /**
   * Kill all the processes matching the input pid file content.
   * 
   * @param text
   * @param pidsDir
   * @throws Exception
   */
  public static void killProcessesFromPidFiles(String text, String pidsDir, String pathToPkillExec) throws Exception {
    // Only files whose whole content equals text exactly are acted on, so a trailing newline
    // prevents a match. Each match is killed on its own with no owner filter, and its file is
    // deleted after the kill command exits. A matching name that is not a number makes
    // Integer.parseInt throw, which ends the loop.
    File[] pidFiles = new File(pidsDir).listFiles();
    if (pidFiles == null) { // a pids folder that does not exist yet holds no pid files
      pidFiles = new File[0];
    }
    for (File pidFile : pidFiles) {
      String fileContent = FileUtil.readFileAsString(pidFile.getAbsolutePath());
      if (fileContent.equals(text)) {
        String pidFileName = StringUtil.normalize(pidFile.getName(), StringUtil.LOWER);
        if (pidFileName.endsWith(".dat")) {
          String pid = pidFileName.replace(".dat", "");
          kill(Integer.parseInt(pid), null, pathToPkillExec);
          pidFile.delete();
        }
      }
    }
  }

  /**
   * Use the 'pkill' program on Linux and 'pkill.exe' on windows to kill
   * processes owned by input user name whose name contains the name argument.
   * 
   * @param name
   * @return killProcess.waitFor() return code
   * @throws Exception
   */
  public static int kill(String name, String owner, String pathToPkillExec) throws Exception {
    // Kills by pattern: pkill -f matches the name against full command lines, and -9 sends SIGKILL
    // on Unix. The owner filter is applied only on Unix. The result is the kill command's exit
    // code; its output is never read.
    ProcessBuilder procBuilder = new ProcessBuilder();
    procBuilder.redirectErrorStream(true);
    ArrayList<String> commandList = new ArrayList<String>();

    if (OSUtil.isWindows()) {
      commandList.add(pathToPkillExec);
      commandList.add("-f");
      commandList.add(name);
    }
    else {
      commandList.add("/bin/sh");
      commandList.add("-c");
      // owner and name are passed as positional parameters so the shell does not interpret them
      commandList.add("pkill -9 -f \"$@\"");
      // "sh" fills $0, so "$@" expands to the remaining arguments only. For example, owner "ags"
      // and name "rmid" run pkill -9 -f -u ags rmid.
      commandList.add("sh");
      if (owner != null) {
        commandList.add("-u");
        commandList.add(owner);
      }
      commandList.add(name);
    }

    procBuilder.command(commandList);
    Process p = procBuilder.start();
    return p.waitFor();
  }

  /**
   * Kills a whole list in one command. Windows passes each pid after -P as a separate argument.
   * Unix builds one script string such as "kill -9 12 34".
   */
  private static int kill(List<String> pids, String pathToPkillExec) throws Exception {
    ProcessBuilder procBuilder = new ProcessBuilder();
    procBuilder.redirectErrorStream(true);
    ArrayList<String> commandList = new ArrayList<String>();

    if (OSUtil.isWindows()) {
      commandList.add(pathToPkillExec);
      commandList.add("-P");
    }
    else {
      commandList.add("/bin/sh");
      commandList.add("-c");
    }

    // on Linux the pids must be part of the single shell command string
    StringBuilder shellCommand = new StringBuilder("kill -9");
    for (String pid : pids) {
      try {
        // The parse result is discarded; it serves only to skip entries that are not integers,
        // such as "abc". With an empty list, the command runs with no pids: a bare "kill -9" on
        // Unix.
        Integer.valueOf(pid);
        if (OSUtil.isWindows()) {
          commandList.add(pid);
        }
        else {
          shellCommand.append(' ').append(pid);
        }
      }
      catch (NumberFormatException e) {}
    }
    if (!OSUtil.isWindows()) {
      commandList.add(shellCommand.toString());
    }

    procBuilder.command(commandList);
    Process p = procBuilder.start();
    return p.waitFor();
  }

  /**
   * Kills a single pid with SIGKILL on Unix or via -P on Windows and returns the exit code. The
   * owner argument is not used on either platform.
   */
  public static int kill(int pid, String owner, String pathToPkillExec) throws Exception {
    ProcessBuilder procBuilder = new ProcessBuilder();
    procBuilder.redirectErrorStream(true);
    ArrayList<String> commandList = new ArrayList<String>();

    if (OSUtil.isWindows()) {
      commandList.add(pathToPkillExec);
      commandList.add("-P");
      commandList.add(String.valueOf(pid));
    }
    else {
      commandList.add("/bin/sh");
      commandList.add("-c");
      commandList.add("kill -9 " + pid);
    }

    procBuilder.command(commandList);
    Process p = procBuilder.start();
    return p.waitFor();
  }

  /**
   * Creates "<pid>.dat" for the running JVM in pidsDir and writes text into it only when text is
   * non-empty. It returns the pid string, which killProcessesFromPidFiles later recovers from the
   * file name.
   */
  public static String writePidFile(String text, String pidsDir) throws Exception {
    String pid = getProcessID();
    File file = new File(pidsDir + File.separator + pid + ".dat");
    file.createNewFile();
    if (text != null && !text.equals("")) {
      FileUtil.writeStringToFile(file.getCanonicalPath(), text, true);
    }
    return pid;
  }

  /**
   * Returns true when no pid file exists for this JVM; otherwise returns the result of deleting
   * it.
   */
  public static boolean deletePidFile(String pidsDir) {
    String pid = getProcessID();
    File file = new File(pidsDir + File.separator + pid + ".dat");
    if (file.exists()) {
      return file.delete();
    }
    else {
      return true;
    }
  }

  public static String getProcessID() {
    // The runtime name has the form "pid@host" on common JVMs, e.g. "4312@host" yields "4312".
    String pidAndMachine = ManagementFactory.getRuntimeMXBean().getName();
    if (pidAndMachine != null) {
      return pidAndMachine.split("@", 0)[0];
    }
    else {
      return pidAndMachine;
    }
  }

  public static Pipe execProcess(String homeDirPath, String progName, String[] args) throws Exception {
    // Runs with a daemon output pipe that copies to System.out.
    return execProcess(homeDirPath, progName, args, true);
  }

  /**
   * Returns the Pipe rather than the Process. The caller can join it to wait for the output to end
   * but cannot read the exit code.
   */
  public static Pipe execProcess(String homeDirPath, String progName, String[] args, boolean makeDaemon, OutputStream ostream)
    throws Exception {
    ProcessBuilder processBuilder = generateShellProcessBuilder(homeDirPath, progName, args);

    Process p = processBuilder.start();

    Pipe pipe = new Pipe(p.getInputStream(), ostream);
    // Must come before start, because Thread.setDaemon throws IllegalThreadStateException on a
    // started thread. It overrides the daemon flag that the Pipe constructor set.
    pipe.setDaemon(makeDaemon);
    pipe.start();
    return pipe;
  }

  public static Pipe execProcess(String homeDirPath, String progName, String[] args, boolean makeDaemon) throws Exception {
    ProcessBuilder processBuilder = generateShellProcessBuilder(homeDirPath, progName, args);

    Process p = processBuilder.start();

    Pipe pipe = new Pipe(p.getInputStream(), System.out);
    pipe.setDaemon(makeDaemon);
    pipe.start();
    return pipe;
  }

  public static ProcessBuilder generateShellProcessBuilder(String homeDirPath, String progName, String[] args) {
    return generateShellProcessBuilder(homeDirPath, progName, args, null);
  }

  /**
   * Generate java.lang.ProcessBuilder to exec a process from command line.
   * 
   * @param homeDirPath
   *          - home working directory of the process when started.
   * @param progName
   *          - name of program to execute.
   * @param args
   *          - optional program arguments.
   * @param env
   *          - optional environment variables
   * @return java.lang.ProcessBuilder
   */
  public static ProcessBuilder generateShellProcessBuilder(String homeDirPath, String progName, String[] args,
    Map<String, String> env) {
    // The process runs in homeDirPath with stderr merged. Entries in env are added over the
    // inherited environment, replacing variables of the same name.
    ProcessBuilder processBuilder = new ProcessBuilder();
    File homeDir = new File(homeDirPath);
    processBuilder.directory(homeDir);
    processBuilder.redirectErrorStream(true);

    List<String> command = new ArrayList<String>();
    if (OSUtil.isWindows()) {
      command.add("cmd.exe");
      command.add("/c");
      // On Windows the program and its arguments are wrapped between two quote elements. For
      // example, prog "rmid" with args {"-port","1098"} becomes [cmd.exe, /c, ", rmid, -port,
      // 1098, "].
      command.add("\"");
      command.add(progName);
    }
    else {
      command.add(progName);
    }

    if (args != null) {
      for (String arg : args) {
        command.add(arg);
      }
    }

    if (OSUtil.isWindows()) {
      command.add("\"");
    }

    if (env != null) {
      processBuilder.environment().putAll(env);
    }

    processBuilder.command(command);

    return processBuilder;
  }

  public static void waitForProcessExec(ProcessBuilder pb) throws IOException, InterruptedException {
    Process p = pb.start();
    Pipe pipe = new Pipe(p.getInputStream(), System.out);
    pipe.start();
    // Waits only for the process to exit, not for the pipe. Output may still be copying to
    // System.out when this returns.
    p.waitFor();
  }

  public static void waitForProcessExec(ProcessBuilder pb, OutputStream ostream) throws IOException, InterruptedException {
    Process p = pb.start();
    Pipe pipe = new Pipe(p.getInputStream(), ostream);
    pipe.start();
    // Joining first guarantees that all output has reached ostream before returning. The pipe
    // closes only the process's stream, never ostream.
    pipe.join();
    p.waitFor();
  }

  /**
   * Trims and parses the command's whole output as an int, e.g. "  42\n" gives 42. Empty output
   * returns defaultVal. Any failure, such as a start error or output like "abc", also returns
   * defaultVal.
   */
  public static int runIntCommand(String[] cmd, int defaultVal) {
    try {
      ProcessBuilder pb = new ProcessBuilder();
      pb.redirectErrorStream(true);
      pb.command(cmd);

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      BufferedOutputStream bos = new BufferedOutputStream(baos);
      waitForProcessExec(pb, bos);
      bos.flush();

      String returnStr = new String(baos.toByteArray());
      int retval = defaultVal;
      if ((returnStr != null) && (returnStr.length() > 0)) {
        retval = Integer.parseInt(returnStr.trim());
      }
      return retval;
    }
    catch (Exception e) {}

    return defaultVal;
  }

  /**
   * Returns the combined stdout and stderr, decoded with the platform default charset. It returns
   * "" when there is no output or any exception occurs.
   */
  public static String runCommand(String[] cmd) {
    try {
      ProcessBuilder pb = new ProcessBuilder();
      pb.redirectErrorStream(true);
      pb.command(cmd);

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      waitForProcessExec(pb, bos);

      String output = "";
      if (bos.size() > 0) {
        output = new String(bos.toByteArray());
      }
      return output;
    }
    catch (Exception e) {}

    return "";
  }
  
  /**
   * Returns the PID of all processes with the given command line substring
   * Current implementation for windows is WMIC. Implementation for Linux
   * is currently not implemented.
   * @param commandLine command line substring used to filter processes
   * @return List<Integer> containing the PIDs of the processes
   * @throws IOException
   */
  public static List<Integer> getProcessPIDUsingCommandLine(String commandLine) throws IOException {
	  
	  // Only Windows is handled; on any other OS the list is returned empty.
	  List<Integer> pidArr = new ArrayList<Integer>();
	  
	  if (OSUtil.isWindows()) {
		Process p = Runtime.getRuntime()
				           .exec(GET_PROCESS_INFORMATION_COMMAND);
	
		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
	
		String line;
		boolean first = true;
		int processIdLoc = -1;
		while ((line = reader.readLine()) != null) {
	
			if (first) {
				if(line.contains(PROCESS_ID_PARAM_WIN)) {
					// The offset of the ProcessId header is taken as the start of the pid column
					// in every row.
					processIdLoc = line.indexOf(PROCESS_ID_PARAM_WIN);
				}
				first = false;
			}
	
			if(line.contains(commandLine) && processIdLoc != -1) {
				// The text from that offset to the end of the line is parsed, which relies on
				// ProcessId being the last column. For example, header "Caption  CommandLine
				// ProcessId" and row "java.exe  java -jar x.jar  4312" give 4312. Text that is not
				// numeric throws NumberFormatException, which is unchecked.
				pidArr.add(Integer.parseInt(line.substring(processIdLoc,line.length()).trim()));
			}
	    }
	  }
	  
	  return pidArr;
  }
  
  /**
   * Returns the PID of JAVA processes with the given command line substring
   * Current implementation for windows is WMIC; on Linux the output of
   * 'ps' for java processes is parsed.
   * 
   * @param commandLine command line substring used to filter processes
   * @return List<Integer> containing the PIDs of the processes
   * @throws IOException
   */
  public static List<Integer> getJAVAProcessPIDUsingCommandLine(String commandLine)
		    throws IOException {
	  
	  List<Integer> pidArr = new ArrayList<Integer>();	  
	  
	  if (OSUtil.isWindows()) {
		  Process p = Runtime.getRuntime()
				  .exec(GET_JAVA_PROCESS_INFORMATION_COMMAND);
		  
		  BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
	
		  String line;
		  boolean first = true;
		  int processIdLoc = -1;
		  while ((line = reader.readLine()) != null) {
			  
			  if (first) {
				  if(line.contains(PROCESS_ID_PARAM_WIN)) {
					  processIdLoc = line.indexOf(PROCESS_ID_PARAM_WIN);
				  }
				  first = false;
			  }
			  
			  if(line.contains(commandLine) && processIdLoc != -1) {
				  pidArr.add(Integer.parseInt(line.substring(processIdLoc,line.length()).trim()));
			  }
		  }
	  } else {
		  // The inner pipeline takes the leading pid of every ps cax line containing "java" and
		  // joins them with commas. The outer ps then prints only those pids with their full
		  // command lines.
		  String[] cmd = {"/bin/sh", "-c", "ps -p $( ps cax | grep java | grep -o '^[ ]*[0-9]*' | xargs | sed -e 's/ /,/g' ) -o \"pid,cmd\""};
		  
		  Process p = Runtime.getRuntime().exec(cmd);
		  
		  BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		  
		  String line;
		  boolean first = true;
		  int processIdEndLoc = -1;
		  while ((line = reader.readLine()) != null) {
			  
			  if (first) {
				  if(line.contains(PROCESS_ID_PARAM_LINUX)) {
					  // ps right-aligns the PID column, so its end is fixed by the header. For
					  // example, "  PID CMD" gives end offset 5, and row "  812 java ..." yields "
					  // 812", which parses to 812.
					  processIdEndLoc = line.indexOf(PROCESS_ID_PARAM_LINUX)+PROCESS_ID_PARAM_LINUX.length();
				  }
				  first = false;
			  }
			  
			  if(line.contains(commandLine) && processIdEndLoc != -1) {
				  pidArr.add(Integer.parseInt(line.substring(0,processIdEndLoc).trim()));
			  }
		  }
	  }
	  return pidArr;
  }

  /**
   * On Windows, any tasklist output line containing the pid's digits counts as alive. On Unix, the
   * leading pid column of ps cax is extracted, grep narrows it, and only a line equal to the pid
   * after trimming counts.
   */
  public static boolean isProcessAlive(int pid) throws IOException {
    if (OSUtil.isWindows()) {
      Process p = Runtime.getRuntime().exec(String.format(IS_PROCESS_ALIVE_COMMAND, pid));
      BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

      String line;
      while ((line = reader.readLine()) != null) {
        if (line.contains(Integer.toString(pid))) {
          return true;
        }
      }
    }
    else {
      String[] cmd = { "/bin/sh", "-c", String.format("ps cax | grep -o '^[ ]*[0-9]*' | grep %s", pid) };
      Process p = Runtime.getRuntime().exec(cmd);
      BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

      String line;
      while ((line = reader.readLine()) != null) {
        if (line.trim().equals(Integer.toString(pid))) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Reads a stream line by line on its own thread until end of input or an IOException, then
   * closes the reader. The list is a plain ArrayList filled by that thread, so getLines should be
   * read only after join.
   */
  private static class StreamReader extends Thread {
    InputStream is = null;
    String      type;

    StreamReader(InputStream is, String type) {
      this.is = is;
      this.type = type;
    }

    private List<String> lines = new ArrayList<String>();

    public List<String> getLines() {
      return this.lines;
    }

    public void run() {
      BufferedReader br = null;

      try {
        InputStreamReader isr = new InputStreamReader(this.is);
        br = new BufferedReader(isr);
        String line = null;

        while ((line = br.readLine()) != null) {
          this.lines.add(line);
        }
      }
      catch (IOException ioe) {}
      finally {
        try {
          if (br != null) {
            br.close();
          }
        }
        catch (IOException e) {
          // do nothing.
        }
      }
    }
  }
}
