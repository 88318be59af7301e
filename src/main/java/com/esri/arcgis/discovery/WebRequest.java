package com.esri.arcgis.discovery;

public class WebRequest extends Request
{
	private static final long serialVersionUID = 1L;
	private HttpMethod httpMethod = null;    //Http request type. Get or Post etc
	private String webRequestURL = null;    //Web request URL
	private String queryString = null;   //Query String including formatter
	private String requestData = null;    //Request Data. It could be text data stream sent in POST operation
	
	public WebRequest(RequestTarget requestTarget) {
		super(requestTarget);
		// Start time is taken at construction.
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * Sets every field in one call; capabilities is stored on the Request base, and any argument
	 * may be null as nothing is checked.
	 */
	public void setWebRequest(HttpMethod httpMethod, String webRequestURL, 
			String queryString, String capabilities, String requestData)
	{
		this.httpMethod = httpMethod;
		this.webRequestURL = webRequestURL;
		this.queryString = queryString;
		setCapabilities(capabilities);
		this.requestData = requestData;
	}
	
	public HttpMethod getHttpMethod()
	{
		return httpMethod;
	}
	
	public String getWebRequestURL()
	{
		return webRequestURL;
	}
	
	public String getQueryString()
	{
		return queryString;
	}
	
	public String getRequestData()
	{
		return requestData;
	}
}
