/*
 * Starts and stops a web server laid out like Tomcat by running scripts from its bin directory
 * through ProcessUtil, then polling an HTTP URL every 500 ms until the server answers or stops
 * answering. The default URL is the local admin path on the port TomcatUtil reads from the server
 * directory. The forced stop waits only briefly and then kills the process whose pid file matches
 * the given id.
 */
package com.esri.arcgis.discovery.util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class WebServerUtil {
	
	protected static String getHttpUrl(String webServerDir)
	{
		return "http://localhost:" 
		   + TomcatUtil.getHttpPortNumber(webServerDir) 
		   + "/arcgis/admin";
	}
	
	public static void startServer(String url, String webServerDir) throws Exception
	{
		String webserverBinDir = webServerDir + File.separator + "bin";
		
		ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(webserverBinDir, 
				(webserverBinDir + File.separator + PathUtil.addScriptExtension("catalina")), 
				new String[]{"start"});
		
		// The script must finish before polling begins; the loop below has no limit, so it blocks
		// until the server answers.
		ProcessUtil.waitForProcessExec(pb);
		
		while(!isServerUp(url==null ? new URL(getHttpUrl(webServerDir)) : new URL(url),webServerDir))
			Thread.sleep(500);
	}
	
	public static void stopServer(String url, String webServerDir) throws Exception
	{
		String webserverBinDir = webServerDir + File.separator + "bin";
		
		ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(webserverBinDir, 
				(webserverBinDir + File.separator + PathUtil.addScriptExtension("catalina")), 
				new String[]{"stop"});
		
		ProcessUtil.waitForProcessExec(pb);
		
		// A null URL falls back to the default admin URL; the loop runs until a probe fails.
		while(isServerUp(url==null ? new URL(getHttpUrl(webServerDir)) : new URL(url),webServerDir))
			Thread.sleep(500);
	}
	
	public static void stopServer(String url, boolean force,int processId, String webServerDir, 
			  String pidsDir, String pathToPkillExec) throws Exception
	{
		String webserverBinDir = webServerDir + File.separator + "bin";
		
		ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(webserverBinDir, 
				(webserverBinDir + File.separator + PathUtil.addScriptExtension("catalina")), 
				new String[]{"stop"});
		
		ProcessUtil.waitForProcessExec(pb);
		
		// Without force the loop waits indefinitely; with force it gives up after four polls,
		// about two seconds, and goes on to kill the process.
		int attempts = 0;
		
		URL serverUrl = (url==null ? new URL(getHttpUrl(webServerDir)) : new URL(url));
		
		while(isServerUp(serverUrl,webServerDir))
		{
			Thread.sleep(500);
			
			attempts ++;
			
			if(force && attempts == 4)
				break;
		}
		
		//Kill the process whose pid file matches processId
		if(force)
		{
			try
			{
				File dir = new File(pidsDir);
				// If pidsDir is not a directory, listFiles returns null, the loop throws, and the
				// catch below ends the attempt without killing anything.
				File[] pids = dir.listFiles();
				
				for(File pidFile : pids)
				{
					String pid = null;
					
					//Other pid files carry the pid in their name ("<pid>.dat")
					if(!pidFile.getName().contains("tomcat") && !pidFile.getName().contains("geronimo"))
					{
						String pidFileName = StringUtil.normalize(pidFile.getName(), StringUtil.LOWER);
						
						// A name such as "1234.DAT" is lowercased to "1234.dat" and yields pid
						// "1234"; files without the suffix leave pid null and are skipped.
						if(pidFileName.endsWith(".dat"))
							pid = pidFileName.replace(".dat", "");
					}
					else
					{
						//Tomcat or Geronimo: the pid is the file's content
						pid = FileUtil.readFileAsString(pidFile.getAbsolutePath()).trim();
					}
					
					if(pid==null) continue;
					
					// A non-numeric pid throws here, and the catch ends the whole search rather
					// than skipping that file.
					if(Integer.valueOf(pid) == processId)
					{
						ProcessUtil.kill(Integer.parseInt(pid), null, pathToPkillExec);
						
						// Only the first matching pid file is acted on; it is deleted once the
						// kill returns.
						pidFile.delete();
						
						break;
					}
				}
			}catch(Exception e)
			{
				//do nothing
			}
		}
	}
	
	/**
	 * Counts the server as up when its response can be read to end of stream; any other exception,
	 * such as a refused connection, counts as down.
	 */
	private static boolean isServerUp(URL url,String webServerDir) {
		
		try {
			
			if(url==null)
				url = new URL(getHttpUrl(webServerDir));
			
		} catch (MalformedURLException e1) {
			
			return false;
		}
		
		try {
			
			URLConnection	urlConn = url.openConnection();
			
			urlConn.setDoInput(true);
				
			urlConn.setUseCaches(false);
			
			DataInputStream dis = new DataInputStream(urlConn.getInputStream());
			
			while (dis.readUTF() != null);
		
		} catch (EOFException e) {
			
			// Reaching the end of the response stream means the server answered.
			return true;
		}catch(Exception e) {	
			return false;
		}
		
		return true;
	}
	
	public static void startServer(String webServerDir) throws Exception
	{
		String webserverBinDir = webServerDir + File.separator + "bin";
		
		ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(webserverBinDir, 
				(webserverBinDir + File.separator + PathUtil.addScriptExtension("startup")), 
				null);
		
		ProcessUtil.waitForProcessExec(pb);
		
		int count = 0;
		
		// At most 1200 polls of 500 ms, about ten minutes; a final check then throws if the server
		// still does not answer.
		while(!isServerUp(webServerDir) && count < 1200)
		{
			Thread.sleep(500);
			count++;
		}
		
		if(!isServerUp(webServerDir))
		{
			throw new Exception("Web server failed to start");
		}
	}
	
	public static void stopServer(String webServerDir) throws Exception
	{
		String webserverBinDir = webServerDir + File.separator + "bin";
		
		ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(webserverBinDir, 
				(webserverBinDir + File.separator + PathUtil.addScriptExtension("shutdown")), 
				null);
		
		ProcessUtil.waitForProcessExec(pb);
		
		// No poll limit: this blocks until the default URL stops answering.
		while(isServerUp(webServerDir))
			Thread.sleep(500);
	}
	
	/**
	 * Same probe as the URL version, but always against the default admin URL.
	 */
	private static boolean isServerUp(String webServerDir) 
	{
		URL url = null;
		
		try {
			
			url = new URL(getHttpUrl(webServerDir));
			
		} catch (MalformedURLException e1) {
			
			return false;
		}
		
		try {
			
			URLConnection	urlConn = url.openConnection();
			
			urlConn.setDoInput(true);
				
			urlConn.setUseCaches(false);
			
			DataInputStream dis = new DataInputStream(urlConn.getInputStream());
			
			while (dis.readUTF() != null);
		
		} catch (EOFException e) {
			
			return true;
		}catch(Exception e) {	
			return false;
		}
		
		return true;
	}
}
