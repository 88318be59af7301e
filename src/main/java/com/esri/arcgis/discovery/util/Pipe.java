/*
 * Copies bytes from an input stream to an output stream on its own thread, flushing after each
 * chunk read. It stops at end of input or on any read or write failure, then closes the input
 * only.
 */
package com.esri.arcgis.discovery.util;

import java.io.InputStream;
import java.io.OutputStream;

public class Pipe extends Thread {

  private InputStream  in  = null;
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
      while ((read = this.in.read(buffer)) != -1) {
        this.out.write(buffer, 0, read);
        this.out.flush();
      }
    }
    catch (Exception e) {}
    finally {
      try {
        if (this.in != null) {
          this.in.close();
        }
      } catch (Exception e) {}
    }
  }
}
