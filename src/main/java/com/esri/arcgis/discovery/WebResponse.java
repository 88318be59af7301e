package com.esri.arcgis.discovery;

public class WebResponse extends Response
{
	private static final long serialVersionUID = 1L;
	private byte[] response = null;    //Response Data. It could be text message or raw response stream
	private String responseContentType = null;
	private WebResponseDataType responseDataType = null;
	
	/**
	 * All three are stored as given, the array uncopied; any of them may be null, as nothing
	 * checks them.
	 */
	public WebResponse(byte[] response, String responseContentType, WebResponseDataType responseDataType)
	{
		this.response = response;
		this.responseContentType = responseContentType;
		this.responseDataType = responseDataType;
	}
	
	public byte[] getResponse()
	{
		return response;
	}
	
	public String getResponseContentType()
	{
		return responseContentType;
	}
	
	public WebResponseDataType getResponseDataType()
	{
		return responseDataType;
	}
	
	/**
	 * Replaces only the array; content type and data type are left unchanged and may need updating
	 * to match.
	 */
	public void setResponse (byte[] value)
	{
		response = value; 
	}
	
	public void setResponseContentType(String responseContentType)
	{
		this.responseContentType = responseContentType;
	}	

	public void setResponseDataType(WebResponseDataType responseDataType)
	{
		this.responseDataType = responseDataType;
	}
}
