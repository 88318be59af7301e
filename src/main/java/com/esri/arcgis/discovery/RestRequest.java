package com.esri.arcgis.discovery;

public class RestRequest extends Request
{
	private static final long serialVersionUID = 1L;
	private String resourceName = null; // e.g. SOAPServer.cs, REST API Resource
	private String operationName = null; // e.g. Open, GetResponseXML, Search etc
	private String operationInput = null;
	private String outputFormat = null; // JSON or SOAP or HTML
	private String requestProperties = null;
	
	public RestRequest(RequestTarget requestTarget) {
		super(requestTarget);
		// Start time is the construction moment, as in the other request kinds.
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * Sets all fields at once; capabilities goes to the Request base field, and any argument may
	 * be null since none is checked.
	 */
	public void setRestRequest(String capabilities, String resourceName, String operationName, String operationInput, 
			String outputFormat, String requestProperties)
	{
		setCapabilities(capabilities);
		this.resourceName = resourceName;
		this.operationName = operationName;
		this.operationInput = operationInput;
		this.outputFormat = outputFormat;
		this.requestProperties = requestProperties;		
	}
	
	public String getResourceName()
	{
		return resourceName;
	}
	
	public String getOperationName()
	{
		return operationName;
	}

	public String getOperationInput()
	{
		return operationInput;
	}
	
	public String getOutputFormat()
	{
		return outputFormat;
	}
	
	public String getRequestProperties()
	{
		return requestProperties;
	}
}
