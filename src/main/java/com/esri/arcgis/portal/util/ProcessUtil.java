package com.esri.arcgis.portal.util;

import com.esri.arcgis.discovery.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <b>ProcessUtil</b> class provides utility methods to manage processes, which are running on the OS.
 *
 */
public class ProcessUtil 
{
	/**
	 * Pid directory resolved once, when the class loads. Every pid file this class writes or
	 * deletes for the current process lives there.
	 */
	private static String _pidsDirPath = null;
	
	/**
	 * A failure resolving the directory is rethrown unchecked, so class initialization fails and
	 * every later use of ProcessUtil throws as well.
	 */
	static
	{
		try
		{
			_pidsDirPath = PathFinder.getPidsDir(true);
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Returns the current process ID.
	 * 
	 * @return				Current process ID.
	 */
	public static String getProcessID()
	{
		// On common JVMs the runtime name has the form "pid@host", so "4312@host1" gives "4312".
		String pidAndMachine = ManagementFactory.getRuntimeMXBean().getName(); 
		if(pidAndMachine != null)
		{
			// A name with no "@" comes back whole, because split then returns a single element.
			return pidAndMachine.split("@", 0)[0];
		}
		return pidAndMachine;
	}
	
	/**
	 * Writes the current process' pid to file.
	 * 
	 * @param text			The text to write in the pid file.
	 * @return				Pid written.
	 * @throws Exception	
	 */
	public static String writePidFile(String text) throws Exception
	{
		String pid = getProcessID();
		// The file name is the pid plus ".dat", for example "4312.dat". killProcessesFromPidFiles
		// recovers the pid from this suffix.
		File file = new File(_pidsDirPath + File.separator + pid + ".dat");
		// createNewFile leaves an existing file in place, so the file exists even when no text is
		// written.
		file.createNewFile();
		
		// Null or empty text leaves the file empty. killProcessesFromPidFiles(String) compares
		// against this content.
		if(text != null && !text.equals(""))
		{
			FileUtil.writeStringToFile(file.getCanonicalPath(), text, true);
		}
		
		return pid;
	}
	
	/**
	 * Deletes the current process' pid file.
	 * 
	 * @return			True if the pid file was deleted, otherwise false.
	 */
	public static boolean deletePidFile()
	{
		String pid = getProcessID();
		File file = new File(_pidsDirPath + File.separator + pid + ".dat");
		if(file.exists())
		{
			// A missing file also returns true, so "nothing to delete" counts as success.
			return file.delete();
		}
		return true;
	}	
	
	/**
	 * Starts a process and pipes the process' output to the standard out.  The process is started as a daemon.
	 * 
	 * @param homeDirPath		The working directory of the process.
	 * @param progName			The cmd line of the process to run.
	 * @param args				The arguments of the process.
	 * @return					A thread, which is an instance of the <b>Pipe</b> class.
	 * @throws Exception		Exception, if any.
	 */
	public static Pipe execProcess(String homeDirPath, String progName, String[] args) throws Exception
	{	
		// Defaults to a daemon pipe thread writing to standard out.
		return execProcess(homeDirPath, progName, args, true);
	}
	
	/**
	 * Starts a process and pipes the process' output to the given stream.  
	 * 
	 * @param homeDirPath				The working directory of the process.
	 * @param progName					The script to run.
	 * @param args						The script arguments.
	 * @param makeDaemon				True indicates, make daemon.
	 * @param ostream					The stream to write the output to.
	 * @return							A thread, which is an instance of the <b>Pipe</b> class.
	 * @throws Exception				Exception, if any.
	 */
	public static Pipe execProcess(String homeDirPath, String progName, String[] args, boolean makeDaemon, OutputStream ostream) throws Exception
	{
		ProcessBuilder processBuilder = generateShellProcessBuilder(homeDirPath, progName, args);
		// Returns without waiting for the process. The caller only gets the pipe thread.
		Process p = processBuilder.start();
		Pipe pipe = new Pipe(p.getInputStream(), ostream);
		// setDaemon must come before start, because Thread rejects it once started. A daemon pipe
		// does not keep the JVM alive.
		pipe.setDaemon(makeDaemon);
		pipe.start();
		return pipe;
	}	
	
	/**
	 * Starts a process and pipes the process' output to the standard out.  
	 * 
	 * @param homeDirPath		The working directory of the process.
	 * @param progName			The script to run.
	 * @param args				The script arguments.
	 * @param makeDaemon		True indicates, make daemon.
	 * @return					A thread, which is an instance of the <b>Pipe</b> class.
	 * @throws Exception		Exception, if any.
	 */
	public static Pipe execProcess(String homeDirPath, String progName, String[] args, boolean makeDaemon) throws Exception
	{
		ProcessBuilder processBuilder = generateShellProcessBuilder(homeDirPath, progName, args);
		Process p = processBuilder.start();
		Pipe pipe = new Pipe(p.getInputStream(), System.out);
		pipe.setDaemon(makeDaemon);
		pipe.start();	
		return pipe;
	}
	
	/**
	 * Generates a <b>ProcessBuilder</b> object for the command supplied. The working directory is set to the path passed in.
	 * In the case of Windows, this method passes <i>("cmd.exe", "/c")</i> as the first two arguments.
	 * 
	 * @param homeDirPath		The working directory of the process.
	 * @param progName			The script to run.
	 * @param args				The script arguments.
	 * @return					A <b>ProcessBuilder</b> object.
	 */
	public static ProcessBuilder generateShellProcessBuilder(String homeDirPath, String progName, String[] args)
	{
		// The builder is returned unstarted so callers can add redirects first, as TomcatUtil
		// does.
		ProcessBuilder processBuilder = new ProcessBuilder();
		File homeDir = new File(homeDirPath);
		processBuilder.directory(homeDir);
		// Standard error is merged into standard output, so a single reader of getInputStream
		// drains both.
		processBuilder.redirectErrorStream(true);
		
		List<String> command = new ArrayList<String>();
		
		// On Windows the program runs through cmd.exe /c so batch scripts can start. For example
		// progName "x.bat" with args {"5","force"} gives [cmd.exe, /c, x.bat, 5, force]. Elsewhere
		// progName is run directly and must be executable.
		if(OSUtil.isWindows())
		{
			command.add("cmd.exe");
			command.add("/c");
			command.add(progName);
		}
		else
		{
			command.add(progName);
		}
		
		// Null args runs the program with no arguments.
		if(args != null)
		{
			for(String arg : args)
			{
				command.add(arg);
			}			
		}	
		
		processBuilder.command(command);
		
		return processBuilder;		
	}	
	
	/**
	 * Waits for the current process to exit.
	 * 
	 * @param pb					The <b>ProcessBuilder</b> object.
	 * @throws IOException			IO exception if any.
	 * @throws InterruptedException Exception if the waiting thread is interrupted.
	 */
	public static void waitForProcessExec(ProcessBuilder pb) throws IOException, InterruptedException
	{
		Process p = pb.start();
		Pipe pipe = new Pipe(p.getInputStream(), System.out);
		// The pipe drains output while waitFor blocks, so the child cannot stall on a full output
		// buffer. The pipe thread is not joined, so copying may still be in progress when this
		// returns.
		pipe.start();
		p.waitFor();
	}	
	
	/**
	 * Starts the process, waits for process to exit and pipes the process output to the given output stream.
	 * 
	 * @param pb						The <b>ProcessBuilder</b> object.
	 * @param ostream					The output stream.
	 * @throws IOException				Exception if any.
	 * @throws InterruptedException		Exception if the waiting thread is interrupted.
	 */
	public static void waitForProcessExec(ProcessBuilder pb, OutputStream ostream) throws IOException, InterruptedException
	{
		Process p = pb.start();
		Pipe pipe = new Pipe(p.getInputStream(), ostream);
		pipe.start();
		p.waitFor();
	}	
	
	/**
	 * Kills the processes, written under the "pids" directory.
	 * @throws Exception
	 */
	public static void killProcessesFromPidFiles() throws Exception
	{
		String pidsDir = PathFinder.getPidsDir(false);
		File dir = new File(pidsDir);
		File[] pidFiles = dir.listFiles();
		if (pidFiles == null) // a pids folder that does not exist yet holds no pid files
		{
			pidFiles = new File[0];
		}
		List<String> pids = new ArrayList<String>();
		String pid = null;
		
		for(File pidFile : pidFiles)
		{
			pid = null;
			
			// Files whose names contain "tomcat" or "pgsql" hold the pid as their content. Any
			// other file yields a pid only through a "<pid>.dat" name.
			if(pidFile.getName().contains("tomcat") || pidFile.getName().contains("pgsql"))
			{
				// A pid file may end with a line break, as PostgreSQL's does.
				pid = FileUtil.readFileAsString(pidFile.getAbsolutePath()).trim();
			}
			else
			{
				// Lower-casing lets ".DAT" names match too.
				String pidFileName = StringUtil.normalize(pidFile.getName(), StringUtil.LOWER);
				if(pidFileName.endsWith(".dat"))
				{
					pid = pidFileName.replace(".dat", "");
				}
			}
			
			// A file is deleted once a pid string is taken from it, whether or not that pid turns
			// out to be numeric. Files yielding no pid are left in place.
			if(pid != null)
			{
				pids.add(pid);
				pidFile.delete();
			}
		}
		
		// All collected pids are killed by one command after the scan.
		kill(pids);
		
		// Kill the RMI daemon of the current user by name; on Windows the name carries the .exe extension.
		String owner = System.getProperty("user.name");
		String name = "rmid";
		if(OSUtil.isWindows())
		{
			name = name + ".exe";
		}
		// The owner restricts the match only on non-Windows systems.
		kill(name, owner);	
	}
	
	/**
	 * Kills the list of processes passed in.
	 * 
	 * @param pids			PID list to kill.
	 * @return 				The exit value of the command issued to kill the processes.
	 * @throws Exception
	 */
	private static int kill(List<String> pids) throws Exception 
	{	
		// An empty list returns 0 without starting any process.
		if(pids.size() <= 0)
		{
			return 0;
		}
		
		ProcessBuilder procBuilder = new ProcessBuilder();
		procBuilder.redirectErrorStream(true);

		ArrayList<String> commandList = new ArrayList<String>();
		String killCmd = "";

		if (OSUtil.isWindows()) 
		{
			// Windows uses the pkill.exe found under the framework bin directory.
			String pkillExec = PathFinder.getFrameworkDir() + File.separator + "bin" + File.separator
					+ "pkill.exe";
			commandList.add(pkillExec);
			commandList.add("-P");  // Uses PID instead of name
		} 
		else 
		{
			commandList.add("/bin/sh");
			commandList.add("-c");
			// Elsewhere all pids are joined into one string for /bin/sh -c, e.g. pids "12" and
			// "34" give "kill -9 12 34".
			killCmd = "kill -9";		
		}

		for (String pid : pids) 
		{
			try
			{
				// Some of the pids read from the file can have extra characters saved.
				// By doing an integer conversion, the corrupted data is skipped.
				Integer.valueOf(pid);

				if (OSUtil.isWindows()) 
				{
					commandList.add(pid);			
				}
				else
				{
					killCmd += " " + pid;
				}
			}
			catch(NumberFormatException ex)
			{				
				
			}
		}

		if (!OSUtil.isWindows()) 
		{
			// The shell command is added once, after the loop, as the single argument following
			// -c.
			commandList.add(killCmd);
		}

		procBuilder.command(commandList);
		Process p = procBuilder.start();
		return p.waitFor();	
	}
	
	/**
	 * Kills the process, which name matches the one passed in.
	 * Warning: Use this method with caution since Windows version of the command uses the process name and kills all the matching processes.
	 * @param name			Process name to kill.
	 * @param owner			Process owner name.  Once owner name is provided, the kill process will kill only those processes (not used on Windows).
	 * @return 				The exit value of the command issued to kill the processes.
	 * @throws Exception
	 */
	public static int kill(String name, String owner) throws Exception 
	{
		// With -f the name is matched against the full command line, so any process whose
		// arguments contain it is killed too.
		ProcessBuilder procBuilder = new ProcessBuilder();
		procBuilder.redirectErrorStream(true);

		ArrayList<String> commandList = new ArrayList<String>();

		if (OSUtil.isWindows()) 
		{
			String pkillExec = PathFinder.getFrameworkDir() + File.separator + "bin" + File.separator
					+ "pkill.exe";
			commandList.add(pkillExec);
			commandList.add("-f");
			commandList.add(name);
		} 
		else 
		{
			// Arguments are passed directly, without a shell, so they are not interpreted by one.
			commandList.add("pkill");
			commandList.add("-9");
			commandList.add("-f");
			// A null owner omits -u, so matching processes of every user are targeted.
			if(owner != null)
			{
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
	 * Kills the process, which has the PID passed in.
	 * 
	 * @param pid			The process ID to kill.
	 * @param owner			Process owner name; not used.
	 * @return 				The exit value of the command issued to kill the processes.
	 * @throws Exception
	 */
	public static int kill(int pid, String owner) throws Exception 
	{	
		// The owner is ignored on both platforms.
		ProcessBuilder procBuilder = new ProcessBuilder();
		procBuilder.redirectErrorStream(true);

		ArrayList<String> commandList = new ArrayList<String>();
		String killCmd = "";

		if (OSUtil.isWindows()) 
		{
			String pkillExec = PathFinder.getFrameworkDir() + File.separator + "bin" + File.separator
					+ "pkill.exe";
			commandList.add(pkillExec);
			commandList.add("-P");  // Uses PID instead of name
			commandList.add(String.valueOf(pid));			
		} 
		else 
		{
			commandList.add("/bin/sh");
			commandList.add("-c");
			killCmd = "kill -9 " + pid;			
			commandList.add(killCmd);
		}		

		procBuilder.command(commandList);
		Process p = procBuilder.start();
		return p.waitFor();	
	}
	
	/**
	 * Kills those processes from the pid files, which have the string passed in written in them
	 *  
	 * @param text 			String to search for inside pid file
	 * @throws Exception
	 */
	public static void killProcessesFromPidFiles(String text) throws Exception
	{
		// Only pid files whose entire content equals text are used, compared exactly and
		// case-sensitively. For example, TomcatValve writes "tomcat" into "<pid>.dat".
		File pidsDir = new File(PathFinder.getPidsDir(false));
		File[] pidFiles = pidsDir.listFiles();
		if (pidFiles == null) // a pids folder that does not exist yet holds no pid files
		{
			pidFiles = new File[0];
		}
		
		String pidFileText = null;
		for(File pidFile : pidFiles)
		{
			pidFileText = FileUtil.readFileAsString(pidFile.getAbsolutePath());
			if(pidFileText.equals(text))
			{
				String pidFileName = StringUtil.normalize(pidFile.getName(), StringUtil.LOWER);
				if(pidFileName.endsWith(".dat"))
				{
					String pid = pidFileName.replace(".dat", "");
					// A non-numeric file name makes parseInt throw, which ends the scan and leaves
					// the remaining files untouched.
					kill(Integer.parseInt(pid), null);
					pidFile.delete();
				}
			}
		}	
	}
	
	/**
	 * This method is a wrapper for the <b>Runtime.getRuntime().exec</b> method.  
	 * Only the first line of the command output is parsed.
	 * @param cmd				The command array to execute within the OS.
	 * @param defaultVal		The default value to return if the command does not return a valid value (None, empty, etc).
	 * @return					Integer value.
	 */
	public static int runIntCommand(String[] cmd, int defaultVal)
	{
		try
		{
			Runtime run = Runtime.getRuntime();
			// Only the first output line is read. Any failure returns defaultVal: start errors, no
			// output (a null line), or text such as "42 " that parseInt rejects. A plain "42"
			// returns 42.
			Process p = run.exec(cmd);
			InputStream in = p.getInputStream();
			InputStreamReader isr = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(isr);
			String line = br.readLine();
			p.waitFor();
			br.close();
			return Integer.parseInt(line);
		}
		catch(Exception ex)
		{
			return defaultVal;
		}
	}
	
	/**
	 * This method is a wrapper for the <b>Runtime.getRuntime().exec</b> method.  
	 * @param cmd						The command line to execute within the OS.
	 * @return							Output from the command.
	 */
	public static String runCommand(String cmd)
	{
		try
		{
			Runtime run = Runtime.getRuntime();
			// Runtime.exec(String) splits the command on whitespace without a shell, so quotes and
			// pipes are passed literally.
			Process p = run.exec(cmd);
			// Each stream is read on its own thread so the child cannot block on a full pipe while
			// waitFor waits.
			StreamReader errorReader = new StreamReader(p.getErrorStream(), "ERROR");
			StreamReader outputReader = new StreamReader(p.getInputStream(), "OUTPUT");
			errorReader.start();
			outputReader.start();
			p.waitFor();
			errorReader.join();
			outputReader.join();
			
			List<String> output = outputReader.getLines();
			// Standard output lines come first, then error lines. List.toString formats the
			// result, e.g. "[a, b]". No lines gives "".
			output.addAll(errorReader.getLines());
			
			return output.size() > 0 ? output.toString() : "";
		}
		catch(Exception ex)
		{
			return "";
		}
	}
	
	/**
	 * Collects every line of one stream on its own thread. A read error ends collection silently
	 * and keeps the lines read so far.
	 */
	private static class StreamReader extends Thread
	{
		InputStream is;
		String type;
		private List<String> lines = new ArrayList<String>();
		
		StreamReader(InputStream is, String type)
		{
			this.is = is;
			this.type = type;
		}
		
		public List<String> getLines()
		{
			return this.lines;
		}
		
		@Override
		public void run()
		{
			BufferedReader br = null;
			try
			{
				InputStreamReader isr = new InputStreamReader(is);
				br = new BufferedReader(isr);
				String line =null;
				
				while ( (line = br.readLine()) != null)
				{
					lines.add(line);
				}
			}
			catch (IOException ioe)
			{
				
			}
			finally
			{
				try
				{
					if(br != null)
					{
						br.close();
					}				
				}
				catch(IOException ioe)
				{
					
				}				
			}
		}
	}	
}
