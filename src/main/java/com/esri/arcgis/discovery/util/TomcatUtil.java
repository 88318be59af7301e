package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility to manage the tomcat server. 
 */
public class TomcatUtil
{
	private static int cachedHttpPort = -1;
	private static int cachedHttpsPort = -1;
	public static int DEFAULT_HTTPS_PORT_NUMBER = 6443;
	public static int DEFAULT_HTTP_PORT_NUMBER = 6080;
	
	private static Pattern tomcatHeapSizeRegexPattern =	Pattern.compile("TOMCAT_HEAP_SIZE=.*");
	public static final String HTTP_PORT_NAME = "HTTP";
	public static final String HTTPS_PORT_NAME = "HTTPS";
	
	/**
	 * Gets the current max heap size catalina will run with.
	 * 
	 * @param webServerDir The web server dir.
	 * @return The max heap size. -1 if not found.
	 * @throws Exception Exception
	 */
	public static int getCurrentMaxHeapSize(String webServerDir) throws Exception
	{
		int heapSize = -1;
		String catalinaFilePath = webServerDir + File.separator + "bin"	+ File.separator;
		if (OSUtil.isWindows()) {
			catalinaFilePath += "catalina.bat";
		} else {	
			catalinaFilePath += "catalina.sh";
		}
		
		String catalinaScriptFile = FileUtil.readFileAsString(catalinaFilePath);
								
		Matcher matcher = tomcatHeapSizeRegexPattern.matcher(catalinaScriptFile);
		if (matcher.find()) {
			String heapSizeString = matcher.group();

			if(heapSizeString == null || heapSizeString.equals("")) {
				return heapSize;
			}
			
			heapSizeString = heapSizeString.replace("TOMCAT_HEAP_SIZE=-Xmx", "");
			heapSizeString = heapSizeString.replace("M", "");
			heapSizeString = heapSizeString.replace("m", "");
						
			try {
				heapSize = Integer.parseInt(heapSizeString);
			} 
			catch (NumberFormatException e) {
				//do nothing
			}
		}
		
		return heapSize;		
	}
	
	/**
	 * Configures the max heap size for catalina.
	 * 
	 * @param heapSize The max heap size in MB.
	 * @param webServerDir The web server dir.
	 * @throws Exception Exception
	 */
	public static void configureMaxHeapSize(int heapSize, String webServerDir) throws Exception
	{
		String catalinaFilePath = webServerDir + File.separator + "bin"	+ File.separator;
		if (OSUtil.isWindows()) {
			catalinaFilePath += "catalina.bat";
		} else {
			catalinaFilePath += "catalina.sh";
		}

		String catalinaScriptFile = FileUtil.readFileAsString(catalinaFilePath);

		//an empty value resets the heap size to the default
		String heapSizeVariable = "TOMCAT_HEAP_SIZE=";
		if (heapSize > -1) {
			//heap size needs to be modified.
			heapSizeVariable += "-Xmx" + heapSize + "M";
		}
		catalinaScriptFile = catalinaScriptFile.replaceFirst("TOMCAT_HEAP_SIZE=.*", heapSizeVariable);		
		
		FileUtil.writeStringToFile(catalinaFilePath, catalinaScriptFile, true);				
	}

	/**
	 * Changes the protocol of the URL from HTTP to HTTPS.
	 * 
	 * @param httpURL In HTTP mode.
	 * @return Same URL in HTTPs mode.
	 */
	public static String convertToHttpsURL(String httpURL) 
	{
		String lowerHttpURL = httpURL.toLowerCase();
		if (lowerHttpURL.startsWith("https")) {	//we have an https.
			return httpURL;
		}
		
		// Find the substring between the :// and the next /
		int idx = httpURL.indexOf('/');		// Find first /
		if (idx < 0) throw new RuntimeException(CommonLogCode.URL_INVALID.message());

		int end = httpURL.indexOf('/', idx + 2); // search for next /
		if (end < 0) end = httpURL.length();
		
		String serverAndPort = httpURL.substring(idx + 2, end);	//find server and port string
		
		if (!serverAndPort.contains(":")) {
			//port is missing and we have just a host name.
			return "https://" + serverAndPort + httpURL.substring(end);
		}
		String[] tokens = serverAndPort.split(":", 2);
		String server = tokens[0];						//computername
		String port = tokens[1];
		if(port.length() <= 2){
			port = "443";
		} else{
			port = port.substring(0,port.length()-3) + "443";		//replace the last three digits with 443
		}
		return "https://"+ server + ":" + port + httpURL.substring(end);
	}
	
	/**
	 * Configures the tomcat http and https connector ports and moves the shutdown port to a free one.
	 * 
	 * @param httpPort The http port to configure.
	 * @param httpsPort The HTTPS port to configure.
	 * @param webServerDir The web server dir.
	 * @throws Exception Exception
	 */
	public static void updatePortNumbers(int httpPort, int httpsPort, String webServerDir) throws Exception
	{
		String serverXmlFilePath = webServerDir + File.separator + "conf" + File.separator + "server.xml";
		Document serverXml = XMLUtil.openXMLDocument(serverXmlFilePath);
		if (serverXml == null) {
			throw new FileNotFoundException(CommonLogCode.FILE_NOT_FOUND_ERR.params(serverXmlFilePath).message());
		}

		boolean updated = false;
		Object result = XMLUtil.runXPathQuery("//Server/Service/Connector", serverXml.getDocumentElement(), XPathConstants.NODESET);
		if (result != null && result instanceof NodeList) 
		{
			NodeList connectors = (NodeList) result;
			for (int i = 0; i < connectors.getLength(); i++) 
			{
				Element node = (Element) connectors.item(i);
				String protocol = node.getAttribute("protocol");
				String sslEnabled = node.getAttribute("SSLEnabled");
				if (protocol != null && protocol.equalsIgnoreCase("HTTP/1.1") && sslEnabled != null && sslEnabled.equals("true")) {	//we found the https Connector
					Integer port = Integer.valueOf(node.getAttribute("port"));
					if (port != httpsPort) {
						node.setAttribute("port", String.valueOf(httpsPort));
						cachedHttpsPort = httpsPort;
						updated = true; 
					}
				} else if (protocol != null && protocol.equalsIgnoreCase("HTTP/1.1")) {	//we found http connector
					Integer port = Integer.valueOf(node.getAttribute("port"));
					if (port != httpPort) {
						node.setAttribute("port", String.valueOf(httpPort));
						cachedHttpPort = httpPort;
						updated = true;		//now we can write the xml file
					}				
				}
			}
		}
		
		//update the shutdown port
		Object innerResult = XMLUtil.runXPathQuery("//Server", serverXml.getDocumentElement(), XPathConstants.NODESET);
		if (innerResult != null && innerResult instanceof NodeList) {
			NodeList servers = (NodeList) innerResult;
			Element server = (Element) servers.item(0);
			int portnum = Integer.valueOf(server.getAttribute("port"));
			while(true) {
				if(!IPUtil.isPortAvailable(portnum)){	// If port is not available, go to next port
					portnum++;
					updated = true;
				} else {
					break;
				}
			}
			server.setAttribute("port", String.valueOf(portnum));
		}
		
		if (updated) {
			XMLUtil.writeXMLDocument(serverXml, serverXmlFilePath);
		}
	}
	
	/**
	 * Gets the http port number of the web server.
	 * 
	 * @param webServerDir The web server dir.
	 * @return The http port number of the web server.
	 */
	public static int getHttpPortNumber(String webServerDir)
	{
		if (cachedHttpPort == -1) {
			try {
				//find current setting in the config file.
				Map<String, String> ports = getPortNumbers(webServerDir);
				if (ports.containsKey("http")) {
					cachedHttpPort = Integer.valueOf(ports.get("http"));
				}
			} catch (Exception e) {
				cachedHttpPort = 6080; //set it to the standard
			}
		}		
		return cachedHttpPort;
	}
	
	/**
	 * Gets the https port number of the web server.
	 * 
	 * @param webServerDir The web server dir.
	 * @return The https port number of the web server.
	 */
	public static int getHttpsPortNumber(String webServerDir)
	{
		try {
			return isSSLEnabled(webServerDir);
			
		} catch (Exception e) {
			return -1;
		} 			
	}
	
	/**
	 * Gets the port number information.
	 * 
	 * @param webServerDir The web server dir.
	 * @return The port info.
	 * @throws Exception Exception
	 */
	private static Map<String, String> getPortNumbers(String webServerDir) throws Exception
	{
		Map<String, String> portInfo = new HashMap<String, String>();
		
		String serverXmlFilePath = webServerDir + File.separator + "conf" + File.separator + "server.xml";
		Document serverXml = XMLUtil.openXMLDocument(serverXmlFilePath);
		if (serverXml == null) {
			throw new FileNotFoundException(CommonLogCode.FILE_NOT_FOUND_ERR.params(serverXmlFilePath).message());
		}
		
		Object result = XMLUtil.runXPathQuery("//Server/Service/Connector", serverXml.getDocumentElement(), XPathConstants.NODESET);
		if (result != null && result instanceof NodeList) {
			NodeList connectors = (NodeList) result;
			for (int i = 0; i < connectors.getLength(); i++) {
				Element node = (Element) connectors.item(i);	
				String protocol = node.getAttribute("protocol");
				String sslEnabled = node.getAttribute("SSLEnabled");
				if (protocol != null && protocol.equalsIgnoreCase("HTTP/1.1") && sslEnabled != null && sslEnabled.equals("true")) {	//we found the https Connector
					portInfo.put("https", node.getAttribute("port"));
				} else if (protocol != null && protocol.equalsIgnoreCase("HTTP/1.1")) {	//we found http connector
					portInfo.put("http", node.getAttribute("port"));
				}
			}
		}

		return portInfo;
	}

	/**
	 * Checks for port information in server.xml file.
	 * 
	 * @param webServerDir The web server dir.
	 * @return The port of the SSL connector, or -1 if SSL is not enabled.
	 * @throws Exception Exception
	 */
	public static int isSSLEnabled(String webServerDir) throws Exception
	{
		String serverXmlFilePath = webServerDir + File.separator + "conf" + File.separator + "server.xml";
		Document serverXml = XMLUtil.openXMLDocument(serverXmlFilePath);
		if (serverXml == null) {
			throw new FileNotFoundException(CommonLogCode.FILE_NOT_FOUND_ERR.params(serverXmlFilePath).message());
		}
				
		XPathQueryBuilder qb =	new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.BY_PATH_ONLY);
		qb.addElement("Server");
		qb.addElement("Service");
		
		qb.openFilter();
		qb.addFilter("and", "@name", "Catalina");
		qb.closeFilter();
				
		qb.addElement("Connector");
		qb.openFilter();
		qb.addFilter("and", "@SSLEnabled", "true");
		qb.closeFilter();

		Object result = XMLUtil.runXPathQuery(qb.toXPath(), serverXml, XPathConstants.NODE);
		if (result != null && result instanceof Node) 
		{
			Element elem = (Element)result;
			String port = elem.getAttribute("port");
			if((port != null) && (!port.equals(""))){
				return Integer.parseInt(port);
			}			
		}		
		return -1;	//not found
	}
	
	/**
	 * Creates a new virtual directory in Tomcat
	 * 
	 * @param tomcatHomeDir tomcat home dir
	 * @param contextPath context path
	 * @param physicalPath physical path
	 * @throws java.lang.Exception If the virtual directory can't be created.
	 */
	
	public static void createVirtualDir(String tomcatHomeDir, String contextPath, String physicalPath) throws Exception
	{
		Args.checkForNull(tomcatHomeDir);
		Args.checkForNull(contextPath);
		Args.checkForNull(physicalPath);
		physicalPath = physicalPath.replace('\\', '/');		//Tomcat expects forward slashes
		Document contextDoc = XMLUtil.createNewXMLDocument("Context");
		Element contextElem = contextDoc.getDocumentElement();
		contextElem.setAttribute("path", contextPath);
		contextElem.setAttribute("docBase", physicalPath);
		contextElem.setAttribute("antiResourceLocking", "false");
		contextElem.setAttribute("privileged", "true");
		
		String contextFileName = contextPath.replaceAll("/", "#") + ".xml";
		if (contextFileName.startsWith("#") && contextFileName.length() > 1) {
			contextFileName = contextFileName.substring(1);
		}
		String serverXmlPath = tomcatHomeDir + "/conf/Catalina/localhost/" + contextFileName;
		XMLUtil.writeXMLDocument(contextDoc, serverXmlPath);
	}
	
	/**
	 * Find the argument (option) from cmd-line args. If finds return the index, else return -1.
	 * An argument is an option if it starts with '-'.
	 * 
	 * @param option option
	 * @param args The cmd-line args to check
	 * @return If the option exists returns the index. Else -1
	 */
	private static int containsOption(String option, String[] args) 
	{
		if (args == null || args.length == 0) return -1;
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.equalsIgnoreCase("-" + option)) {
				return i;
			}
		}
		return -1;
	}

	/** 
	 * Updates the keystore for the web container.
	 * 
	 * @param keystoreFile The keystore file.
	 * @param webServerDir The web server dir.
	 * @throws Exception Exception
	*/
	public static  void updateKeyStore(String keystoreFile, String webServerDir) throws Exception
	{
		String serverXmlFilePath = webServerDir + File.separator + "conf" + File.separator + "server.xml";
		Document serverXml = XMLUtil.openXMLDocument(serverXmlFilePath);
		if (serverXml == null) {
			throw new FileNotFoundException(CommonLogCode.FILE_NOT_FOUND_ERR.params(serverXmlFilePath).message());
		}

		XPathQueryBuilder qb =	new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.BY_PATH_ONLY);
		qb.addElement("Server");
		qb.addElement("Service");
		
		qb.openFilter();
		qb.addFilter("and", "@name", "Catalina");
		qb.closeFilter();
				
		qb.addElement("Connector");
		qb.openFilter();
		qb.addFilter("and", "@SSLEnabled", "true");
		qb.closeFilter();

		Object result = XMLUtil.runXPathQuery(qb.toXPath(), serverXml, XPathConstants.NODE);
		if (result != null && result instanceof Node) {
			Element elem = (Element)result;
			elem.setAttribute("keystoreFile", keystoreFile);
			elem.setAttribute("scheme", "https");
			elem.setAttribute("secure", "true");
			XMLUtil.writeXMLDocument(serverXml, serverXmlFilePath);
		}
	}
	
	/** 
	 * Enables the SSL in the web server.
	 * 
	 * @param port The https port which needs to be configured for the web server.
	 * @param keyAlias The alias of the key.
	 * @param keystoreFile The key store file.
	 * @param keystorePass The key store password.
	 * @param webServerDir The web server dir.
	 * @throws Exception Exception
	*/
	public static  void enableSSL(int port, String keyAlias, String keystoreFile, String keystorePass, String webServerDir) throws Exception
	{
		String serverXmlFilePath = webServerDir + File.separator + "conf" + File.separator + "server.xml";
		Document serverXml = XMLUtil.openXMLDocument(serverXmlFilePath);
		if (serverXml == null) {
			throw new FileNotFoundException(CommonLogCode.FILE_NOT_FOUND_ERR.params(serverXmlFilePath).message());
		}

		XPathQueryBuilder qb =	new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.BY_PATH_ONLY);
		qb.addElement("Server");
		qb.addElement("Service");
		
		qb.openFilter();
		qb.addFilter("and", "@name", "Catalina");
		qb.closeFilter();
				
		qb.addElement("Connector");
		qb.openFilter();
		qb.addFilter("and", "@port", String.valueOf(port));
		qb.addFilter("and", "@SSLEnabled", "true");
		qb.closeFilter();

		Object result = XMLUtil.runXPathQuery(qb.toXPath(), serverXml, XPathConstants.NODE);
		if (result != null && result instanceof Node) {
			Element elem = (Element)result;
			elem.setAttribute("keyAlias", keyAlias);
			elem.setAttribute("keystoreFile", keystoreFile);
			elem.setAttribute("keystorePass", keystorePass);
			elem.setAttribute("scheme", "https");
			elem.setAttribute("secure", "true");
			elem.setAttribute("sslProtocol", "TLS");
			elem.setAttribute("sslEnabledProtocols", "TLSv1.2");
			XMLUtil.writeXMLDocument(serverXml, serverXmlFilePath);
			return;
		} else {
			//create the ssl connector
			Element elem = XMLUtil.createElement(serverXml, "Connector", null);
			elem.setAttribute("port", String.valueOf(port));
			elem.setAttribute("protocol", "HTTP/1.1");
			elem.setAttribute("SSLEnabled", "true");
			elem.setAttribute("maxThreads", "150");
			elem.setAttribute("maxHttpHeaderSize", "65535");
			elem.setAttribute("maxPostSize", "10485760");
			elem.setAttribute("clientAuth", "false");
			elem.setAttribute("sslProtocol", "TLS");
			elem.setAttribute("sslEnabledProtocols", "TLSv1.2");
			elem.setAttribute("keyAlias", keyAlias);
			elem.setAttribute("keystoreFile", keystoreFile);
			elem.setAttribute("keystorePass", keystorePass);
			elem.setAttribute("scheme", "https");
			elem.setAttribute("secure", "true");
			elem.setAttribute("disableUploadTimeout", "false");
			elem.setAttribute("connectionUploadTimeout", "10000000");
			
			qb =	new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.BY_PATH_ONLY);
			qb.addElement("Server");
			qb.addElement("Service");
			
			qb.openFilter();
			qb.addFilter("and", "@name", "Catalina");
			qb.closeFilter();

			result = XMLUtil.runXPathQuery(qb.toXPath(), serverXml, XPathConstants.NODE);
			if (result != null && result instanceof Node) {
				Element serviceElem = (Element) result;
				serviceElem.appendChild(elem);
				XMLUtil.writeXMLDocument(serverXml, serverXmlFilePath);
			} else {
				throw new Exception("Could not add 'Connector' element into server.xml as Service element is missing.");
			}	
		}
	}

	/** 
	 * Disables the SSL in the web server.
	 * 
	 * @param port The port number.
	 * @param webServerDir The web server dir.
	 * @throws Exception Exception
	*/
	public static  void disableSSL(int port, String webServerDir) throws Exception
	{
		String serverXmlFilePath = webServerDir + File.separator + "conf" + File.separator + "server.xml";
		Document serverXml = XMLUtil.openXMLDocument(serverXmlFilePath);
		if (serverXml == null) {
			throw new FileNotFoundException(CommonLogCode.FILE_NOT_FOUND_ERR.params(serverXmlFilePath).message());
		}

		XPathQueryBuilder qb = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.CURRENT_CONTEXT);
		qb.addElement("Server");
		qb.addElement("Service");
		
		qb.openFilter();
		qb.addFilter("and", "@name", "Catalina");
		qb.closeFilter();
				
		qb.addElement("Connector");
		qb.openFilter();
		qb.addFilter("and", "@port", String.valueOf(port));
		qb.addFilter("and", "@SSLEnabled", "true");
		qb.closeFilter();
		
		
		Object result = XMLUtil.runXPathQuery(qb.toXPath(), serverXml, XPathConstants.NODE);
		if (result != null && result instanceof Node) {
			Element elem = (Element) result;
			elem.getParentNode().removeChild(elem);			
			XMLUtil.writeXMLDocument(serverXml, serverXmlFilePath);
		}
	}
	
	/**
	 * @param args The argument list
	 * @throws java.lang.Exception if the operation can't be completed.
	 */
	public static void main(String[] args) throws Exception
	{
		if (args == null || args.length == 0) return;
		if (args[0].equalsIgnoreCase("-enable")) {
			if (args.length != 6) throw new Exception("Incorrect parameters -enable <port> <alias> <keystoreFile> <keystorePass> <webServerDir>");
			int port = Integer.parseInt(args[1]);
			String alias = args[2];
			String keystoreFile = args[3];
			String keystorePass = args[4];
			String webServerDir = args[5];
			enableSSL(port, alias, keystoreFile, keystorePass, webServerDir);			
		} else if (args[0].equalsIgnoreCase("-disable")) {
			if (args.length != 3) throw new Exception("Incorrect parameters -disable <port> <webServerDir>");
			int port = Integer.parseInt(args[1]);
			String webServerDir = args[2];
			disableSSL(port, webServerDir);			
		}
	}
	
	/**
	 * Disables HTTP for the web server by requiring a confidential transport in web.xml.
	 * 
	 * @param value if {@code value} is true writes <security-constraint> element in web.xml 
	 * if {@code value} is false removes <security-constraint> element from web.xml
	 * @param webServerDir The web server dir.
	 * @return Whether web.xml has been updated.
	 * @throws Exception Exception
	 */
	
	public static boolean disableHttp(boolean value, String webServerDir) throws Exception
	{
		String webXmlFilePath = webServerDir + File.separator + "conf" + File.separator + "web.xml";
		Document webXml = XMLUtil.openXMLDocument(webXmlFilePath);
		if (webXml == null) {
			throw new FileNotFoundException(CommonLogCode.FILE_NOT_FOUND_ERR.params(webXmlFilePath).message());
		}
		
		XPathQueryBuilder qb = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.CURRENT_CONTEXT);
		qb.addElement("web-app");
		qb.addElement("security-constraint");
		
		Object result = XMLUtil.runXPathQuery(qb.toXPath(), webXml, XPathConstants.NODE);
		if (result != null && result instanceof Node) 
		{
			Element elem = (Element) result;
			if(value == false){
				elem.getParentNode().removeChild(elem);
				XMLUtil.writeXMLDocument(webXml, webXmlFilePath);
				return true;
			}
			return false;
		} 
		else 
		{
			if (value == false){
				return false;
			}
			Element elem = XMLUtil.createElement(webXml, "security-constraint", null);
			Element webReselem = XMLUtil.createChildElement(elem,"web-resource-collection", null);
			XMLUtil.createChildElement(webReselem, "web-resource-name", "Entire Application");
			XMLUtil.createChildElement(webReselem, "url-pattern", "/*");
			Element userDataConstraintElem = XMLUtil.createChildElement(elem,"user-data-constraint", null);
			XMLUtil.createChildElement(userDataConstraintElem,"transport-guarantee", "CONFIDENTIAL");
			Element root = (Element) XMLUtil.runXPathQuery("web-app", webXml, XPathConstants.NODE);
			Object filterMappings = XMLUtil.runXPathQuery("web-app/filter-mapping", webXml, XPathConstants.NODESET);
			if (filterMappings != null && filterMappings instanceof NodeList) 
			{
				NodeList list = (NodeList) filterMappings;
				if(list != null && list.getLength() > 0)
				{
					Node childNode = list.item(0);
					root.insertBefore(elem,childNode);
				}
				else
				{
					root.appendChild(elem);
				}
			}
			else
			{	
				root.appendChild(elem);
			}
			XMLUtil.writeXMLDocument(webXml, webXmlFilePath);
			return true;
		}
	}	
}
