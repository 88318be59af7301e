package com.esri.arcgis.discovery;

import java.io.Serializable;

/**
 * Base for responses; a failure is reported by setting exception, and null means none was set.
 */
public abstract class Response implements Serializable
{
    private static final long serialVersionUID = 1L;
	/**
	 * Zero until set, so an unset time reads as zero.
	 */
	private long processingTimeInMillis = 0L;   //Time taken for processing this request in ms
	private String machine = null;   //Name of the processing machine
	private Throwable exception = null;    //Exception returned in case of errors
	
	public long getProcessingTimeInMillis()
	{
		return processingTimeInMillis;
	}
	
	public void setProcessingTimeInMillis(long time)
	{
		processingTimeInMillis = time;
	}
	
	public String getMachine()
	{
		return machine;
	}
	
	public void setMachine(String machine)
	{
		this.machine = machine;		
	}
	
	public Throwable getException()
	{
		return exception;
	}
	
	public void setException(Throwable e)
	{
		exception = e;
	}	
}
