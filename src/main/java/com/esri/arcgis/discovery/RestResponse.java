package com.esri.arcgis.discovery;

public class RestResponse extends Response
{
	private static final long serialVersionUID = 1L;
	private byte[] response = null;    //Response Data. It could be text message or raw response stream
	private String responseProperties = null;
	
	/**
	 * Both values are stored as given; the array is not copied, so the caller and this response
	 * share it.
	 */
	public RestResponse(byte[] response, String responseProperties)
	{
		this.response = response;
		this.responseProperties = responseProperties;		
	}
	
	public byte[] getResponse()
	{
		return response;
	}
	
	public String getResponseProperties()
	{
		return responseProperties;
	}

    
	public void setResponse (byte[] value)
	{
		response = value; 
	}

	public void setResponseProperties(String responseProperties)
	{
		this.responseProperties = responseProperties;
	}

}
