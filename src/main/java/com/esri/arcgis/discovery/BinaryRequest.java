package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.util.Args;

public class BinaryRequest extends Request
{
    private static final long serialVersionUID = 1L;
	private byte [] binaryRequest = null;    //Binary request
	/**
	 * Start time is taken when the request is built, replacing the zero default in Request.
	 */
	public BinaryRequest(RequestTarget requestType) {
		super(requestType);
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * Set binary request.
	 * @param request bytes based request
	 */
	public void setBinaryRequest (byte [] request)
	{
		// Null is refused before the field changes; the array is kept as given, not copied.
		Args.checkForNull(request);
		binaryRequest = request;
	}
	
	/**
	 * Get request in bytes.
	 * @return binary request.
	 */
	public byte[] getBinaryRequest()
	{
		return binaryRequest;
	}
}
