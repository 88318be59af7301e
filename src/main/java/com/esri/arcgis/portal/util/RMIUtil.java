package com.esri.arcgis.portal.util;

import java.rmi.Naming;

public class RMIUtil 
{
	/**
	 * Finds if an RMI Registry object service is running on the local machine.
	 * 
	 * @param port The port number on which the RMI registry was started.
	 * @return True if an RMI Registry service is running on the machine; otherwise false.
	 */
	public static synchronized boolean isRMIRegistryRunning(int port)
	{			
		try 
		{
			// Is there any service running on the rmiregistry port?
			if(IPUtil.isPortAvailable(port))
			{
				// The port is free, so no registry is listening on it.
				return false;
			}
			else
			{
				// Something is listening on the port; Naming.list fails if it is not an RMI registry.
				String namingString = "//" + "localhost" + ":" + port + "/";
				Naming.list(namingString);
				return true;
			}				
		} 
		catch (Exception ex) 
		{
			
			// Any failure reports false, including a service on the port that is not an RMI
			// registry.
			return false;
		}
	}
}
