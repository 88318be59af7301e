/*
 * Builds WSDL text for a service catalog, server object or extension by reading a template file
 * from the schema directory and filling its #NAME# and #URL# placeholders with a derived name and
 * the request URL. The three public methods differ only in which file they read and which name
 * they substitute; each logs a failure at severe level and rethrows it wrapped in a new Exception.
 */
package com.esri.arcgis.discovery.util;

import java.util.logging.Logger;

public class WSDLUtil {

	private static Logger logger = Logger.getLogger(WSDLUtil.class.getName());
	
	public static String getWSDLForServiceCatalog(String requestURL,String agsXmlSchemaDir) throws Exception {
		
		try {
			
			// The directory is concatenated directly, so it must already end with a path
			// separator.
			String filePath = agsXmlSchemaDir+"ServiceCatalog.wsdl";
			
			logger.info("Reading WSDL from file. File = "+filePath);
			
			String wsdlAsString = FileUtil.readFileAsString(filePath);
			
			return replaceNameAndURL(wsdlAsString, "Catalog", requestURL);
		}
		catch(Exception e) {
			logger.severe("Exception caught while processing request. "+e.getMessage());
			throw new Exception(e);
		}
	}
	
	public static String getWSDLForServerObject(String serviceName, 
			String soName,String requestURL,String agsXmlSchemaDir) throws Exception {
		
		try {
			
			String filePath = agsXmlSchemaDir+soName+".wsdl";
			
			logger.info("Reading WSDL from file. File = "+filePath);
			
			String wsdlAsString = FileUtil.readFileAsString(filePath);

			// For service "Roads" and object "Layers" the file read is Layers.wsdl and #NAME#
			// becomes "Roads_Layers".
			String name = serviceName + "_" + soName;
			
			return replaceNameAndURL(wsdlAsString, name, requestURL);
		}
		catch(Exception e) {
			logger.severe("Exception caught while processing request. "+e.getMessage());
			throw new Exception(e);
		}
	}

	public static String getWSDLForServerObjectExtension(String serviceName,
			String soName,String extnName, String requestURL,String agsXmlSchemaDir) throws Exception {
		
		try {
			
			// The file is chosen by the extension name, not by soName, which is unused here.
			String filePath = agsXmlSchemaDir+extnName+".wsdl";
			
			logger.info("Reading WSDL from file. File = "+filePath);
			
			String wsdlAsString = FileUtil.readFileAsString(filePath);
			
			String name = serviceName + "_" + extnName;
			
			return replaceNameAndURL(wsdlAsString, name, requestURL);
		}
		catch(Exception e) {
			logger.severe("Exception caught while processing request. "+e.getMessage());
			throw new Exception(e);
		}
	}
	
	private static String replaceNameAndURL(String wsdlAsString,String name,String url) {
		
		String str = wsdlAsString;
		
		// String.replace is literal and replaces every occurrence; the name goes in before the
		// URL, so a name containing #URL# would also receive the URL.
		if (str.contains("#NAME#"))
			str = str.replace("#NAME#", name);

		if (str.contains("#URL#"))
			str = str.replace("#URL#", url);
		
		return str;
	}
}
