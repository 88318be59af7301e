package com.esri.arcgis.portal.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;

import com.esri.arcgis.discovery.util.XMLUtil;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TomcatUtil 
{	
	/**
	 * Start instance of Tomcat started from the directory given, only if
	 * a new Tomcat server instance is not already running at that directory.
	 * 
	 * @param tomcatHomeDir							The Tomcat home directory.
	 * @throws Exception
	 */
	public static void startServer(String tomcatHomeDir) throws Exception
	{					
		// Nothing is started when the home page already responds.
		if(isServerRunning(tomcatHomeDir))
		{
			return;
		}
		
		// This relative path resolves against tomcatHomeDir, which becomes the process working
		// directory.
		String startupScript = "." + File.separator + "bin" + File.separator + "startup";

		ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(tomcatHomeDir, PathFinder.addScriptExtension(startupScript), null);	
		
		// Append the script output to ws.log in the Tomcat home directory.
		File log = new File(tomcatHomeDir + File.separator + "ws.log");
		pb.redirectErrorStream(true);
		// With output redirected to a file, the process input stream is empty, so baOut receives
		// nothing.
		pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));		
		
		ByteArrayOutputStream baOut = new ByteArrayOutputStream();
		// This waits only for the startup script. Tomcat keeps starting after it exits, hence the
		// poll below.
		ProcessUtil.waitForProcessExec(pb, baOut);
		baOut.flush();
		baOut.close();
		
		// Wait until Tomcat responds.
		while(!TomcatUtil.isServerRunning(tomcatHomeDir))
		{
			// Polls every 500 ms with no time limit.
			Thread.sleep(500);
		}
	}
	
	/**
	 * Stop instance of Tomcat started from the directory given, only if
	 * a Tomcat server instance is running at that directory.
	 * 
	 * @param tomcatHomeDir							The Tomcat home directory.
	 * @throws Exception
	 */
	public static void stopServer(String tomcatHomeDir) throws Exception
	{		
		if(!isServerRunning(tomcatHomeDir))
		{
			return;
		}
		
		String shutdownScript = tomcatHomeDir + File.separator + "bin" + File.separator + "shutdown";
		final String[] args = {"5", "force"};

		ProcessBuilder pb = ProcessUtil.generateShellProcessBuilder(tomcatHomeDir, PathFinder.addScriptExtension(shutdownScript), args);	
		
		// Append the script output to ws.log in the Tomcat home directory.
		File log = new File(tomcatHomeDir + File.separator + "ws.log");
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));		
		
		ByteArrayOutputStream baOut = new ByteArrayOutputStream();
		ProcessUtil.waitForProcessExec(pb, baOut);
		baOut.flush();
		baOut.close();
		
		// Returns once the home page stops responding, again with no time limit.
		while(TomcatUtil.isServerRunning(tomcatHomeDir))
		{
			Thread.sleep(500);
		}		
	}
	
	/**
	 * Returns whether a Tomcat instance is running at the Tomcat directory.
	 * 
	 * @param tomcatHomeDir						The Tomcat home directory.
	 * @return									True if the server is running at the given directory,
	 * i.e., there is either an HTTP or an HTTPS port that is open that responds to a Tomcat page.
	 * @throws Exception
	 */
	public static boolean isServerRunning(String tomcatHomeDir) throws Exception
	{
		// The HTTP connector is preferred. HTTPS is probed only when no HTTP connector exists, and
		// having neither throws.
		String serverURL = "";
		// If HTTP port is not available, then check the HTTPS port.
		int port = getHttpPortNumber(tomcatHomeDir);
		if(port == -1)
		{
			port = getHttpsPortNumber(tomcatHomeDir);
			if(port == -1)
			{
				throw new Exception("Tomcat has not configured for HTTP or HTTPS.");
			}
			else
			{
				serverURL += "https://localhost:" + port + "/arcgis/home/";
			}
		}
		else
		{
			serverURL += "http://localhost:" + port + "/arcgis/home/";	
		}	
		
		URL url = new URL(serverURL); 
		DataInputStream dis = null;
		URLConnection urlConn = null;
		
		try
		{
			urlConn = url.openConnection();
			urlConn.setDoInput(true);
			urlConn.setUseCaches(false);

			dis = new DataInputStream(urlConn.getInputStream());
			// Reading one byte proves the page answered. A connection failure or error status
			// lands in the catch below and returns false.
			dis.read();
			System.out.println("Data read. Server is running.");
		}
		catch(EOFException ex)
		{
			return true;
		}
		catch(Exception ex)
		{
			return false;	
		}
		finally
		{
			if(dis != null)
			{
				dis.close();
			}			
		}
		
		return true;
	}
	
	/**
	 * Gets the HTTP port number.
	 * 
	 * @param tomcatHomeDir						The Tomcat home directory.
	 * @return									HTTP port number.
	 * @throws Exception
	 */
	public static int getHttpPortNumber(String tomcatHomeDir) throws Exception
	{				
		// server.xml is parsed again on every call.
		Map<String, String> ports = TomcatUtil.getPortNumbers(tomcatHomeDir);
		
		if(!ports.containsKey("http"))
		{
			return -1;
		}
		
		// A connector without a port attribute yields "", which parseInt rejects.
		return Integer.parseInt(ports.get("http"));
	}
	
	/**
	 * Gets the HTTPS port number.
	 * 
	 * @param tomcatHomeDir 				The Tomcat home directory.
	 * @return								HTTPS port number.
	 * @throws Exception
	 */
	public static int getHttpsPortNumber(String tomcatHomeDir) throws Exception
	{		
		Map<String, String> ports = TomcatUtil.getPortNumbers(tomcatHomeDir);
		if(!ports.containsKey("https"))
		{
			return -1;
		}	
		
		return Integer.parseInt(ports.get("https"));
	}
	
	/**
	 * Configures the HTTP and HTTPS ports to the values given.
	 * A value that is not positive indicates the substitution should not take place.
	 * 
	 * @param httpPort							New port number.
	 * @param httpsPort							New secure port number
	 * @param tomcatHomeDir						Home directory for Tomcat
	 * @throws Exception
	 */
	public static void configurePorts(int httpPort, int httpsPort, String tomcatHomeDir) throws Exception
	{
		String serverXmlFilePath = tomcatHomeDir + File.separator + "conf" + File.separator + "server.xml";
		Document serverXml = XMLUtil.openXMLDocument(serverXmlFilePath);
		
		if(serverXml == null)
		{
			throw new FileNotFoundException("Could not find file '" + serverXmlFilePath + "'.");
		}
		
		Object result = null;
		// "//Connector" matches connectors at any depth, unlike the Server/Service path used by
		// getPortNumbers.
		String connectorsXPath = "//Connector";
		
		result = XMLUtil.runXPathQuery(connectorsXPath, serverXml.getDocumentElement(), XPathConstants.NODESET);
		
		if(result != null && result instanceof NodeList)
		{
			boolean updated = false;
			NodeList connectors = (NodeList)result;
			for(int i = 0; i < connectors.getLength(); i ++)
			{
				Element connector = (Element)connectors.item(i);
				// Any of these attributes marks a connector as secure, whatever its value.
				// Otherwise only HTTP/1.1 connectors change, so AJP connectors keep their ports.
				if(connector.hasAttribute("SSLEnabled") || connector.hasAttribute("sslProtocol") || connector.hasAttribute("secure"))
				{
					// Every matching connector receives the same port.
					if(httpsPort > 0)
					{
						connector.setAttribute("port", String.valueOf(httpsPort));		
						updated = true;
					}		
				}
				else if(connector.getAttribute("protocol").equalsIgnoreCase("HTTP/1.1"))
				{
					if(httpPort > 0)
					{
						connector.setAttribute("port", String.valueOf(httpPort));		
						updated = true;
					}					
				}
			}
			
			// The file is rewritten only when at least one port changed.
			if(updated)
			{
				XMLUtil.writeXMLDocument(serverXml, serverXmlFilePath);
			}
		}
		else
		{
			throw new Exception("Could not find any 'Connector' elements in Tomcat's server.xml. This configuration may be corrupted.");
		}
	}	
	
	/**
	 * Gets the Tomcat HTTP and HTTPS port numbers from the connectors in Tomcat's server.xml file.
	 * 
	 * @param tomcatHomeDir                      		The Tomcat home directory.
	 * @return											Map containing Tomcat port information.
	 * @throws Exception								Exception, if any.
	 */
	private static Map<String, String> getPortNumbers(String tomcatHomeDir) throws Exception
	{	
		Map<String, String> portInfo = new HashMap<String, String>();
		
		String serverXmlFilePath = tomcatHomeDir + File.separator + "conf" + File.separator + "server.xml";
		Document serverXml = XMLUtil.openXMLDocument(serverXmlFilePath);
		
		if(serverXml == null)
		{
			throw new FileNotFoundException("Could not find file '" + serverXmlFilePath + "' to get Tomcat port numbers." );
		}
		
		Object result = XMLUtil.runXPathQuery("//Server/Service/Connector", serverXml.getDocumentElement(), XPathConstants.NODESET);
		
		if(result != null && result instanceof NodeList)
		{
			NodeList connectors = (NodeList) result;
			for(int i = 0; i < connectors.getLength(); i ++)
			{
				Element node = (Element) connectors.item(i);
				String protocol = node.getAttribute("protocol");
				String sslEnabled = node.getAttribute("SSLEnabled");
				
				// getAttribute returns "" for a missing attribute, so HTTPS needs SSLEnabled
				// exactly "true". When several connectors match, the last one wins.
				if(protocol != null && protocol.equalsIgnoreCase("HTTP/1.1") && sslEnabled != null && sslEnabled.equals("true"))
				{
					portInfo.put("https", node.getAttribute("port"));
				}					
				else if(protocol != null && protocol.equalsIgnoreCase("HTTP/1.1"))
				{
					portInfo.put("http", node.getAttribute("port"));
				}			
			}
		}
		
		// The map is empty when no connectors are found, and callers then return -1.
		return portInfo;		
	}
	
	public static void main(String[] args) throws Exception
	{
		System.out.println(isServerRunning("D:/Portal/framework/runtime/tomcat"));
	}
}
