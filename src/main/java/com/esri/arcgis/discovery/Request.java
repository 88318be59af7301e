package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.util.Args;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Base for all request kinds; being serialisable, every field type it holds must be serialisable
 * too.
 */
public abstract class Request implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Zero until a subclass constructor or setStartTime sets it, in milliseconds since the epoch.
	 */
	protected long startTime = 0L;
	private RequestTarget requestTarget = null;    //Request target
	private String requestURL = null;   //Request URL
	private SecurityCredential sc = null;   //Security Credential
	private String jobID = null;    //Job ID
	private String capabilities = null; //All the capabilities requested for. ,separated
	private String extension = null; 
	private String requestID = null;
	private String folderName = null;
	private Map<String,String> env = new HashMap<>();    //Environment information

	public Request(RequestTarget requestTarget)
	{
		// Target must not be null; each request starts with a random UUID as its ID, which
		// setRequestID may replace.
		Args.checkForNull(requestTarget);
		this.requestTarget = requestTarget;
		this.requestID = UUID.randomUUID().toString();
	}
	
	public void setSecurityCredential(SecurityCredential securityCredential)
	{
		this.sc = securityCredential;
	}
	
	public SecurityCredential getSecurityCredential()
	{
		return sc;
	}
	
	public RequestTarget getRequestTarget()
	{
		return requestTarget;
	}
	
	public String getJobID()
	{
		return jobID;
	}
	
	public void setJobID(String jobID)
	{
		this.jobID = jobID;
	}

	public String getRequestURL()
	{
		return requestURL;
	}

	public void setRequestURL(String requestURL)
	{
		this.requestURL = requestURL;
	}
	
	public void setCapabilities(String capabilities)
	{
		this.capabilities = capabilities;
	}
	
	public String getCapabilities()
	{
		return capabilities;
	}
	
	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getRequestID() {
		return requestID;
	}
	
	public void setRequestID(String requestID) {
		this.requestID = requestID;
	}
	
	public void setFolderName(String folderName)
	{
		this.folderName = folderName;
	}
	
	public String getFolderName()
	{
		return folderName;
	}
	
	public void setEnvProperty(String propName, String propValue)
	{
		// A repeated name replaces the earlier value; HashMap accepts null keys and values.
		this.env.put(propName, propValue);
	}
	
	/**
	 * Returns the live map, not a copy; changes by the caller alter this request.
	 */
	public Map<String,String> getAllEnvProperties()
	{
		return this.env;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
}
