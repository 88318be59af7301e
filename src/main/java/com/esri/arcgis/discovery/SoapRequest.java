package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.util.Args;

public class SoapRequest extends Request
{
	private static final long serialVersionUID = 1L;
    private String soapRequest = null; // Soap Request String
    
	public SoapRequest(RequestTarget requestTarget) {
		super(requestTarget);
		startTime = System.currentTimeMillis();
	}
	
	public void setSoapRequest(String request)
	{
		// Null is refused; until this is called getSoapRequest returns null.
		Args.checkForNull(request);
		soapRequest = request;
	}
	
	public String getSoapRequest()
	{
		return soapRequest;
	}
}
