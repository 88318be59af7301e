/*
 * Presents one tile's bytes as an InputStream in one of two modes chosen by the constructor. In
 * the first, a wrapped stream receives the reads and skips. In the second, a FileChannel already
 * positioned at the tile serves them, capped by a running count of bytes left. The count keeps a
 * reader from running past the tile into neighbouring bytes of a bundle file. Content type, length
 * and modification time travel with the bytes.
 */
package com.esri.arcgis.discovery.cache;

import com.esri.arcgis.discovery.util.Args;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class Tile extends InputStream {
	private String contentType = null;
	private InputStream inStream = null;
	private FileChannel file = null;
	private boolean isFile = false;
	private long maxLength = 0;
	/**
	 * Bytes still allowed in file mode: this starts at the tile length and drops with each read or
	 * skip.
	 */
	private long canRead = 0;
    private long lastModifiedDateTime = 0;
	
	public Tile(InputStream inStream,String contentType, long contentLength,long lastModifiedDateTime) {
		Args.checkForNull(inStream,contentType);
		this.inStream = inStream;
		this.contentType = contentType;
		this.maxLength = contentLength;
		this.lastModifiedDateTime = lastModifiedDateTime;
	}
	
	public Tile(RandomAccessFile file,long length, String contentType,long lastModifiedDateTime) {
		Args.checkForNull(file,contentType);
        this.file = file.getChannel();
        this.isFile = true;
        // A negative length leaves the count at zero, so every read returns -1 at once.
        if(length >= 0) {
        	this.maxLength = length;
        	this.canRead = maxLength;
        }
        this.contentType = contentType;
        this.lastModifiedDateTime = lastModifiedDateTime;
	}

    public long getLastModifiedDateTime() {
		return lastModifiedDateTime;
	}

	public void setLastModifiedDateTime(long lastModifiedDateTime) {
		this.lastModifiedDateTime = lastModifiedDateTime;
	}

	public String getContentType() {
		return contentType;
	}
	
	public long getContentLength() {
		return maxLength;
	}

	@Override
	public int read() throws IOException {
		if (!isFile)
			return inStream.read();
		
		if (canRead <= 0)
			return -1;
		ByteBuffer single = ByteBuffer.allocate(1);
		if (file.read(single) <= 0)
			return -1;
		canRead--;
		return single.get(0) & 0xFF;
	}
	
	@Override
	public int read(byte[] b) throws IOException, NullPointerException {
		return read(b,0,b.length);
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException, NullPointerException {
		if (!isFile)
			return inStream.read(b,off,len);
		
		// Clamping to the bytes left keeps the read inside this tile. With none left the method
		// returns -1, and a request for no bytes returns 0.
		if (canRead <= 0)
			return -1;
		if (len == 0)
			return 0;
		if (canRead <= len)
			len = (int)canRead;
		
		ByteBuffer[] buffers = new ByteBuffer[] {ByteBuffer.wrap(b,off,len)};
		
		long read = file.read(buffers);
		// Tiles built with the placeholder type "uninitialized" get a real type here. The first
		// read into offset 0 checks the leading bytes for the PNG signature, and anything else
		// counts as JPEG. Until then getContentType returns the placeholder.
		if (off == 0 && contentType.equalsIgnoreCase("uninitialized")) {
		    //read first bytes to determine image type
		    if (b[0] == (byte)0x89 && b[1] == (byte)0x50 && b[2] == (byte)0x4E && b[3] == (byte)0x47)
                contentType = "image/png";
            else
                contentType = "image/jpeg";
		}
		if(read > 0) {
			canRead -= read;
		}
		// A zero-byte result from the channel is reported as end of stream.
		return read > 0 ? (int)read : -1;
	}
	
	@Override
	public int available() throws IOException {
		if (!isFile)
			return inStream.available();
		
		// Reports the bytes left in this tile, not in the file.
		return (int)canRead;
	}
	
	@Override
	public void close() throws IOException {
		if (isFile)
			file.close();
		else {
			super.close();
			inStream.close();
		}
	}
	
	@Override
	public synchronized void mark(int readlimit) {
		if (!isFile)
			inStream.mark(readlimit);
	}
	
	@Override
	public boolean markSupported() {
		if (isFile)
			return false;
		
		return inStream.markSupported();
	}
	
	@Override
	public synchronized void reset() throws IOException {
		if (isFile)
			file.position(0);
		else
			inStream.reset();
	}
	
	@Override
	public long skip(long n) throws IOException {
		if (isFile){
			if (n > Integer.MAX_VALUE)
				throw new IOException("Can only skip integer number of bytes.");
			
			// Skips within this tile only, and returns the bytes skipped.
			long skipped = Math.max(0, Math.min(n, canRead));
			file.position(file.position()+skipped);
			canRead -= skipped;
			return skipped;
		} else
			return inStream.skip(n);
	}
	
	/**
	 * Reads made directly on the channel bypass the byte count.
	 */
	public FileChannel getFileChannel(){
		return this.file;
	}
	
}
