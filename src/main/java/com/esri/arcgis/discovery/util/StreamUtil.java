/*
 * Reads whole streams into UTF-8 strings or byte arrays, writes strings or bytes to streams, and
 * copies one stream to another. The methods differ in who closes what. The read methods and
 * writeToStreamNoClose leave their streams open. writeStringToStream and writeBytesToStream close
 * the output. writeToStream and writeToStreamNoBuffer close both streams.
 */
package com.esri.arcgis.discovery.util;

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
	private static final String UTF8 = "UTF-8";
	private static final int DEFAULT_BUFFER_LENGTH = 1024;
	
	public static String readStringFromStream(InputStream inStream) throws Exception
	{
		// Reads until end of stream in 1024-character blocks and leaves inStream open for the
		// caller.
		if(inStream == null) throw new NullPointerException("Input stream is null.");
		
		InputStreamReader reader = new InputStreamReader(inStream, UTF8);
		BufferedReader bufferedReader = new BufferedReader(reader);
		StringBuilder strBuilder = new StringBuilder();
		char [] buffer =  new char[DEFAULT_BUFFER_LENGTH];
		int read = 0;
		
		while((read = bufferedReader.read(buffer, 0, DEFAULT_BUFFER_LENGTH)) != -1)
			strBuilder.append(buffer, 0, read);
		
		return strBuilder.toString();
	}
	
	public static byte[] readBytesFromStream(InputStream inStream, int length) throws Exception
	{
		if(inStream == null) throw new NullPointerException("Input stream is null.");
		// length only sizes the read buffer, not the amount read: a negative value becomes the
		// FileInputStream's available() count or 1024, and reading always continues to end of
		// stream.
		if(length < 0) 
		{
			if(inStream instanceof FileInputStream)
				length = ((FileInputStream)inStream).available();
			else
			  length = DEFAULT_BUFFER_LENGTH;
		}
		
		// Returns without reading anything, which also happens when a FileInputStream already at
		// its end reports 0 available bytes.
		if(length == 0) return new byte[0];
		
		ByteArrayOutputStream baOutStream = new ByteArrayOutputStream();
		
		try
		{
			BufferedInputStream in = new BufferedInputStream(inStream, 65535);
			BufferedOutputStream out = new BufferedOutputStream(baOutStream, 65535);
			byte [] bytes = new byte[length];
			int bytesRead = 0;
			while( (bytesRead=in.read(bytes, 0, length)) !=-1)
			{
				out.write(bytes,0,bytesRead);
			}
			out.flush();
			return baOutStream.toByteArray();
		}
		finally
		{
			try{baOutStream.close();}catch(Exception e){}
		}

	}
	
	public static byte[] readBytesFromStream(InputStream inStream) throws Exception
	{
		return readBytesFromStream(inStream, -1);
	}
	
	public static void writeStringToStream(String data, OutputStream outStream) throws Exception
	{
		if(outStream == null || data == null) throw new NullPointerException("Input arguments cannot be null.");
		BufferedOutputStream bufferedOutStream = new BufferedOutputStream(outStream);
		// Encodes explicitly as UTF-8, matching readStringFromStream, so the round trip does not
		// depend on the platform charset.
		bufferedOutStream.write(data.getBytes(Charset.forName(UTF8)));
        bufferedOutStream.flush();
        // Closing the wrapper already closes outStream, so the second close is repeated on a
        // stream that is already closed.
        bufferedOutStream.close();
        outStream.close();
	}
	
	public static void writeBytesToStream(byte [] data, OutputStream outStream) throws Exception
	{
		if(outStream == null || data == null) throw new NullPointerException("Input arguments cannot be null.");
		BufferedOutputStream bufferedOutStream = new BufferedOutputStream(outStream);
		bufferedOutStream.write(data);
        bufferedOutStream.flush();
        bufferedOutStream.close();
        outStream.close();
	}
	
	public static void writeToStream(InputStream inStream, OutputStream outStream) throws Exception
	{
		byte [] buffer = new byte[DEFAULT_BUFFER_LENGTH];
        BufferedOutputStream bufferedOut = new BufferedOutputStream(outStream);
        // Closing bufferedIn below also closes inStream, so the caller must not use either stream
        // afterwards.
        BufferedInputStream bufferedIn = new BufferedInputStream(inStream);
        
        int read = 0;
        while( (read = bufferedIn.read( buffer)) !=-1)
        {
            bufferedOut.write(buffer,0,read);
        }
        bufferedOut.flush();
        bufferedOut.close();
        bufferedIn.close();
	}
	
    public static void writeToStreamNoBuffer(InputStream inStream, OutputStream outStream) throws Exception
    {
        byte [] buffer = new byte[DEFAULT_BUFFER_LENGTH];

        int read = 0;
        while( (read = inStream.read( buffer)) !=-1)
        {
            outStream.write(buffer,0,read);
        }
        outStream.flush();
        outStream.close();
        inStream.close();
    }
    
    /**
     * The caller keeps ownership of both streams. Only the output is flushed, and a larger
     * 8192-byte buffer is used.
     */
    public static void writeToStreamNoClose(InputStream inStream, OutputStream outStream)
        throws Exception
    {
        byte[] buffer = new byte[8192];
        
        int read = 0;
        while( (read = inStream.read( buffer)) !=-1)
        {
            outStream.write(buffer,0,read);
        }
        outStream.flush();
    }
    
	public static InputStream convertToStream(String data) throws Exception
	{			
		// Encodes as UTF-8, so the stream's bytes match what readStringFromStream decodes.
		return new ByteArrayInputStream (data.getBytes(UTF8));
	}
	
}
