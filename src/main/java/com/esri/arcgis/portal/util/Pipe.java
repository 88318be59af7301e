/*
 * Copies one input stream into one output stream on a daemon thread, so an unfinished copy never
 * keeps the JVM alive.
 */
package com.esri.arcgis.portal.util;

import java.io.InputStream;
import java.io.OutputStream;

public class Pipe extends Thread {

	private InputStream in = null;
	private OutputStream out = null;

	public Pipe(InputStream in, OutputStream out) {
		Args.checkForNull(in);
		Args.checkForNull(out);
		
		this.in = in;
		this.out = out;
		setDaemon(true);
	}
	
	@Override
	public void run() {
		byte[] buffer = new byte[1024];
		int read = -1;
		try {
			// Copies in 1 KB chunks until end of stream; any exception just ends the loop, and
			// only the input is closed.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} catch (Exception e) {
			// ignore
		} finally {
			try {
				if(in != null){
					in.close();
				}				
			} catch (Exception e) {
				// ignore
			}		
		}
	}
}
