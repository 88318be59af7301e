package com.esri.arcgis.portal.util;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

import com.esri.arcgis.discovery.util.ExceptionUtil;

/**
 * This class does not inspect requests. Instead, it is simply used to write the Tomcat pid
 * into a file when the class is loaded, and passes every request on to the next valve.
 *
 */
public class TomcatValve extends ValveBase
{
	private static final Logger logger = Logger.getLogger(TomcatValve.class.getName());
	private static boolean isPidWritten = false;
	
	/**
	 * Runs once, when Tomcat loads the valve class. It writes "tomcat" into "<pid>.dat" so
	 * killProcessesFromPidFiles("tomcat") can match Tomcat by content.
	 */
	static
	{
		try
		{
			// Write out the pid file to disk
			if(!isPidWritten)
			{
				logger.log(Level.FINE, "Writing Tomcat pid to file");
				ProcessUtil.writePidFile("tomcat");
			}
			
			isPidWritten = true;
		}
		catch(Exception ex)
		{
			logger.log(Level.FINE, "Exception in valvebase " + ExceptionUtil.getExceptionString(ex));
			// Rethrowing makes the valve class fail to initialize.
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public void invoke(Request request, Response response) throws IOException, ServletException 
	{	 
		// Call the next link in the chain
		getNext().invoke(request, response);	
	}
}
