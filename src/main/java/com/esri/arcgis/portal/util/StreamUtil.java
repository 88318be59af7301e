package com.esri.arcgis.portal.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class StreamUtil 
{
	private final static String UTF8 = "UTF-8";
	private final static int DEFAULT_BUFFER_LENGTH = 1024;
	
	/**
	 * Gets a string from an input stream.
	 * 
	 * @param inStream				The input stream.
	 * @return						String read from the stream.
	 * @throws Exception			Exception if any.
	 */
	public static String readStringFromStream(InputStream inStream) throws Exception
	{
		if(inStream == null)
		{
			throw new NullPointerException("Input stream is null.");
		}
		
		// Always decodes as UTF-8, whatever the platform default. The stream is not closed here.
		InputStreamReader reader = new InputStreamReader(inStream, UTF8);
	    BufferedReader bufferedReader = new BufferedReader(reader);
	     
	    StringBuilder strBuilder = new StringBuilder( ); 
	    char[] buffer = new char[DEFAULT_BUFFER_LENGTH];
	    int read = 0;
	    // Reads to end of stream, so this blocks until the sender closes or finishes.
	    while ((read = bufferedReader.read(buffer, 0, DEFAULT_BUFFER_LENGTH)) != -1) 
	    {
	      strBuilder.append(buffer, 0, read); 
	    }   
		
	    return strBuilder.toString();
	}
	
	/**
	 * Get an array of bytes from an input stream.
	 * 
	 * @param inStream				The input stream.
	 * @param length				The length of bytes to read.  If set to -1, read all available content in the stream.
	 * @return						Bytes retrieved from the input stream.
	 * @throws Exception			Exception if any.
	 */
	public static byte[] readBytesFromStream(InputStream inStream, int length) throws Exception
	{
		if(inStream == null)
		{
			throw new NullPointerException("Input stream is null.");
		}		
		
		// A negative length picks a chunk size: available() for a FileInputStream, otherwise 1024.
		if (length < 0) 
		{
			if (inStream instanceof FileInputStream) 
			{
				length = ((FileInputStream)inStream).available();
			} 
			else 
			{
				length = DEFAULT_BUFFER_LENGTH;
			}
		}

		// Zero, including an empty file reported by available(), returns an empty array without
		// reading.
		if (length == 0) return new byte[] {};
	
		ByteArrayOutputStream baOutStream = new ByteArrayOutputStream();
		try 
		{
			// 0x00FFFF gives 65535-byte buffers on both sides.
			BufferedInputStream in = new BufferedInputStream(inStream, 0x00FFFF);
			BufferedOutputStream out = new BufferedOutputStream(baOutStream, 0x00FFFF);
			byte[] bytes = new byte[length];
			
			int bytesRead = 0;
			// The loop reads until -1, so length only sets the chunk size and does not cap the
			// result. For example, length 10 on a 100-byte stream returns all 100 bytes.
			while( (bytesRead = in.read(bytes, 0, length)) != -1 ) 
			{
				out.write(bytes, 0, bytesRead);
			}    
			out.flush();
			// The input stream is left open for the caller.
			return baOutStream.toByteArray();
		} 
		finally
		{
			try 
			{
				baOutStream.close();
			} 
			catch (Exception ex) 
			{
				// Do nothing
			}
		}
	}
	
	/**
	 * Gets an array of bytes from an input stream.
	 *
	 * @param inStream				The input stream.
	 * @return						Bytes retrieved from the input stream.
	 * @throws Exception			Exception, if any.
	 */
	public static byte[] readBytesFromStream(InputStream inStream) throws Exception
	{
		return readBytesFromStream(inStream, -1);
	}
	
	/**
	 * Writes a string to an output stream.
	 * 
	 * @param data						The string to write.
	 * @param outStream					The output stream.
	 * @throws Exception				Exception, if any.
	 */
	public static void writeStringToStream(String data, OutputStream outStream) throws Exception
	{
		if(outStream == null || data == null)
		{
			throw new NullPointerException("Input arguments cannot be null.");
		}		
		
		// Encodes as UTF-8. The caller's stream is closed afterwards and cannot be reused.
		BufferedOutputStream bufferedOutStream = new BufferedOutputStream(outStream);
		bufferedOutStream.write(data.getBytes(Charset.forName(UTF8)));    
		bufferedOutStream.flush();
		bufferedOutStream.close();   
		outStream.close();
	}
	
	/**
	 * Writes a byte array to an output stream.
	 * 
	 * @param data						The byte array to write to the output stream.
	 * @param outStream					The output stream.
	 * @throws Exception				Exception, if any.
	 */
	public static void writeBytesToStream(byte[] data, OutputStream outStream) throws Exception
	{
		if(outStream == null || data == null)
		{
			throw new NullPointerException("Input arguments cannot be null.");
		}
		
		BufferedOutputStream bufferedOutStream = new BufferedOutputStream(outStream);
		bufferedOutStream.write(data);    
		bufferedOutStream.flush();
		bufferedOutStream.close();   
		outStream.close();
	}	
	
	/**
	 * Write the contents of an input stream to an output stream
	 * 
	 * @param inStream					The input stream.
	 * @param outStream					The output stream.
	 * @throws Exception				Exception, if any.
	 */
	public static void writeToStream(InputStream inStream, OutputStream outStream) throws Exception
	{
		// Both streams are closed at the end, including the caller's, also when a read or write fails.
		byte[] buffer = new byte[DEFAULT_BUFFER_LENGTH];
		BufferedOutputStream bufferedOut = new BufferedOutputStream (outStream);
		BufferedInputStream bufferedIn = new BufferedInputStream (inStream);
		try
		{
			int read = 0;
			while((read = bufferedIn.read(buffer)) != -1)
			{
				bufferedOut.write(buffer, 0, read);
			}
			
		    bufferedOut.flush();
		}
		finally
		{
			try
			{
				bufferedOut.close();
			}
			finally
			{
				bufferedIn.close();
			}
		}
	}
	
	/**
	 * Write the contents of an input stream to an output stream
	 * 
	 * @param inStream					The input stream.
	 * @param outStream					The output stream.
	 * @throws Exception				Exception, if any.
	 */
	public static void writeToStreamNoBuffer(InputStream inStream, OutputStream outStream) throws Exception
	{
		byte[] buffer = new byte[DEFAULT_BUFFER_LENGTH];
	    int read = 0;
	    while((read = inStream.read (buffer)) != -1)
	    {
	       outStream.write(buffer, 0, read);
	    }
	    
	    outStream.flush();
	    outStream.close();
	    inStream.close();	    
	}
	
	/**
	 * Converts a string to stream
	 * @param data			The string to convert
	 * @return				The input stream
	 * @throws Exception
	 */
	public static InputStream convertToStream(String data) throws Exception
	{
		// Encodes as UTF-8. Null data throws NullPointerException.
		return new ByteArrayInputStream(data.getBytes(UTF8));
	}
}
