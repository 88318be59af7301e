package com.esri.arcgis.discovery.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Closes FileChannel, RandomAccessFile, OutputStream and InputStream
 * asynchronously on pool threads, separate from the calling thread.
 */
public class StreamCloser
{
  private ExecutorService executorService = null;
  /**
   * This queue is unbounded and used only by the fixed pool, so submissions are never rejected for
   * lack of room.
   */
  private BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
  
  /**
   * StreamCloser creation logic
   * numOfCloserThreads > 0: the queue is unbounded and a pool of at most
   * numOfCloserThreads threads is created; threads idle for more than
   * 1 minute are terminated.
   *  
   * numOfCloserThreads <= 0: a cached thread pool is created.
   * 
   * @param numOfCloserThreads number of threads to use for closing.
   */
  public StreamCloser(int numOfCloserThreads)
  {
    if(numOfCloserThreads <= 0)
    	executorService = Executors.newCachedThreadPool();
    else
    {
      // Core size equals maximum size, so the pool never grows past numOfCloserThreads. With core
      // timeout allowed, an idle closer holds no threads, and new threads start on demand.
      ThreadPoolExecutor pool = new ThreadPoolExecutor(numOfCloserThreads, numOfCloserThreads, 1L, TimeUnit.MINUTES, queue);
      pool.allowCoreThreadTimeOut(true);
      executorService = pool;
    }
  }
  
  /**
   * Stops the streamcloser. Once stopped, the object cannot be reused.
   */
  public void stop()
  {
    // shutdownNow interrupts running closes and drops queued ones, so those streams are never
    // closed here.
    if(executorService != null)
      executorService.shutdownNow();
    executorService = null;
  }
  
  /**
   * Submits the stream for closing on a pool thread and returns without waiting.
   * 
   * @param in inputstream to be closed in a different thread
   */
  public void close(final InputStream in)
  {
    // After stop, executorService is null and this call throws NullPointerException. A null stream
    // is accepted and its task does nothing.
    executorService.submit(new Runnable(){
      public void run() 
      {
        try
        {
          if(in != null) in.close();
        }
        catch(Exception ex)
        {
          // close failures are ignored
        }
      }
    });
  }
  
  /**
   * Submits the stream for closing on a pool thread and returns without waiting.
   * 
   * @param out outputstream to be closed in a different thread
   */
  public void close(final OutputStream out)
  {
    executorService.submit(new Runnable(){
      public void run() 
      {
        try
        {
          if(out != null) out.close();
        }
        catch(Exception ex)
        {
          // close failures are ignored
        }
      }
    });
  }
  
  /**
   * Submits the file for closing on a pool thread and returns without waiting.
   * 
   * @param raf RandomAccessFile to be closed in a different thread
   */
  public void close(final RandomAccessFile raf)
  {
    executorService.submit(new Runnable(){
      public void run() 
      {
        try
        {
          if(raf != null) raf.close();
        }
        catch(Exception ex)
        {
          // close failures are ignored
        }
      }
    });
  }
  
  /**
   * Submits the channel for closing on a pool thread and returns without waiting.
   * 
   * @param fc FileChannel to be closed in a different thread
   */
  public void close(final FileChannel fc)
  {
    executorService.submit(new Runnable(){
      public void run() 
      {
        try
        {
          if(fc != null) fc.close();
        }
        catch(Exception ex)
        {
          // close failures are ignored
        }
      }
    });
  }
}
