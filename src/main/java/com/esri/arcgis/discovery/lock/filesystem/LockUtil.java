/*
 * Wraps file reads, writes, appends, deletes and Java serialization in a lock from FSLockManager
 * on the same path, so operations on a path go through its lock. Each method follows one pattern:
 * request a read or write lock with a two-minute wait, throw an Exception carrying the
 * STORE_IN_USE_ERR message if no lock comes back, do the file work through FileUtil, XMLUtil,
 * ImageIO or object streams, then release the lock in a finally block. The XML, string, byte and
 * object readers return null without locking when the file does not exist.
 */
package com.esri.arcgis.discovery.lock.filesystem;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Document;

public class LockUtil
{
    /**
     * Upper bound on how long each helper waits for a lock: 2 * 60 * 1000 = 120000 ms, that is two
     * minutes.
     */
    public static final long MAX_LOCK_WAIT_TIME_MILLIS = 2 * 60 * 1000;


    /**
     * Existence is checked before any lock is requested, so a missing file returns null at once
     * instead of waiting on the lock.
     */
    public static Document lockAndReadXMLDocument(String filepath) throws Exception
    {
        FSLock rLock = null;
        try {
            if(new File(filepath).exists() == false) return null;
            rLock = FSLockManager.readLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
            // A null lock means none was granted; throwing here still runs the finally block,
            // which skips release because nothing is held.
            if(rLock == null) {
                throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
            }
            return XMLUtil.openXMLDocument(filepath);
        }
        finally {
            // The lock is released on every exit path, including when the parse throws, so a
            // failed read does not leave the path locked.
            if(rLock != null) 
              rLock.release();
        }
    }
    
    /**
     * Same check-lock-read-release sequence as lockAndReadXMLDocument, returning the whole file as
     * one String, or null for a missing file.
     */
    public static String lockAndReadFileAsString(String filepath) throws Exception
    {
        FSLock rLock = null;
        try {
            if(new File(filepath).exists() == false) return null;
            rLock = FSLockManager.readLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
            if(rLock == null) {
                throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
            }
            return FileUtil.readFileAsString(filepath);
        }
        finally {
            if(rLock != null) 
              rLock.release();
        }
    }

    /**
     * Same sequence again, returning the raw file bytes, or null for a missing file.
     */
    public static byte[] lockAndReadFileAsBytes(String filepath) throws Exception
    {
        FSLock rLock = null;
        try {
            if(new File(filepath).exists() == false) return null;
            rLock = FSLockManager.readLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
            if(rLock == null) {
                throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
            }
            return FileUtil.readFileAsBytes(filepath);
        }
        finally {
            if(rLock != null) 
              rLock.release();
        }
    }

    /**
     * Unlike the readers, writers make no existence check before requesting the write lock.
     */
    public static void lockAndWriteXMLDocument(Document document, String filepath) throws Exception
    {
        FSLock wLock = null;
        try {
            wLock = FSLockManager.writeLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
            if(wLock == null) {
                throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
            }
            XMLUtil.writeXMLDocument(document, filepath);
        }
        finally {
            if(wLock != null) 
              wLock.release();
        }
    }

    /**
     * Returns File.delete's result, so false means the lock was granted but the file was not
     * removed, for example because it was already absent.
     */
    public static boolean lockAndDeleteXMLDocument(String filepath) throws Exception
    {
        FSLock wLock = null;
        try {
            wLock = FSLockManager.writeLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
            if(wLock == null) {
                throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
            }
            return new File(filepath).delete();
        }
        finally {
            if(wLock != null) 
              wLock.release();
        }
    }

    public static void lockAndWriteFile(String document, String filepath)  throws Exception
    {
        FSLock wLock = null;
        try {
            wLock = FSLockManager.writeLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
            if(wLock == null) {
                throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
            }
            FileUtil.writeStringToFile(filepath, document, true);
        }
        finally {
            if(wLock != null) 
              wLock.release();
        }
    }

    public static void lockAndAppendFile(String document, String filepath)  throws Exception
    {
        FSLock wLock = null;
        try {
            wLock = FSLockManager.writeLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
            if(wLock == null) {
                throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
            }
            FileUtil.appendStringToFile(filepath, document);
        }
        finally {
            if(wLock != null) 
              wLock.release();
        }
    }

    /**
     * Byte-array overload of the append; the locking steps are identical to the String form.
     */
    public static void lockAndAppendFile(byte[] data, String filepath)  throws Exception
    {
        FSLock wLock = null;
        try {
            wLock = FSLockManager.writeLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
            if(wLock == null) {
                throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
            }
            FileUtil.appendStringToFile(filepath, data);
        }
        finally {
            if(wLock != null) 
              wLock.release();
        }
    }

    public static void lockAndWriteFile(InputStream instream, String filepath)  throws Exception
    {
        FSLock wLock = null;
        try {
            wLock = FSLockManager.writeLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
            if(wLock == null) {
                throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
            }
            FileOutputStream fout = new FileOutputStream(filepath);
            FileUtil.copy(instream, fout);
        }
        finally {
            if(wLock != null) 
              wLock.release();
        }
    }

    public static boolean lockAndDeleteFile(File file)  throws Exception
    {
        FSLock wLock = null;
        try {
            // The lock is requested on the absolute path of the given File, so a relative File
            // locks the same path string as its absolute form.
            wLock = FSLockManager.writeLock(file.getAbsolutePath(), MAX_LOCK_WAIT_TIME_MILLIS);
            if(wLock == null) {
                throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
            }
            return file.delete();
        }
        finally {
            if(wLock != null) 
              wLock.release();
        }
    }

    public static boolean lockAndDeleteDir(File file)  throws Exception
    {
        FSLock wLock = null;
        try {
            wLock = FSLockManager.writeLock(file.getAbsolutePath(), MAX_LOCK_WAIT_TIME_MILLIS);
            if(wLock == null) {
                throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
            }
            // The directory is removed via getPath while the lock was taken on the absolute path;
            // true is returned whenever deleteDir returns without throwing.
            FileUtil.deleteDir(file.getPath());            
            return true;
        }
        finally {
            if(wLock != null) 
              wLock.release();
        }
    }
    
    public static void lockAndWriteImageFile(ImageInputStream imageInputStream, String format, String filepath)  throws Exception
    {
        FSLock wLock = null;
        try {
            wLock = FSLockManager.writeLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
            if(wLock == null) {
                throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
            }
            // ImageIO.read decodes the whole incoming stream before anything is written, and
            // returns null when no registered reader understands the stream.
            RenderedImage image = ImageIO.read(imageInputStream);
            ImageIO.write(image, format, new File(filepath));
        }
        finally {
            if(wLock != null) 
              wLock.release();
        }
    }

    public static RenderedImage lockAndReadImageFile(String filepath)  throws Exception
    {
        FSLock wLock = null;
        try {
            // Guards this read with writeLock rather than readLock, the same kind of lock the
            // image writer takes.
            wLock = FSLockManager.writeLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
            if(wLock == null) {
                throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
            }
            return ImageIO.read(new File(filepath));
        }
        finally {
            if(wLock != null) 
              wLock.release();
        }
    }
    
    public static Object lockAndReadObject(String filepath) throws Exception
    {
        FSLock rLock = null;
        FileInputStream fis = null;
        ObjectInputStream in = null;
        try {
            // The file must hold one Java-serialized object whose class can be loaded, since
            // readObject reads exactly that first object from the stream.
            if(new File(filepath).exists() == false) return null;
            rLock = FSLockManager.readLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
            if(rLock == null) {
                throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
            }
            fis = new FileInputStream(filepath);
            in = new ObjectInputStream(fis);
            return in.readObject();
        }
        finally {
            if(rLock != null) 
                rLock.release();
            if(fis != null)
                fis.close();
            if(in != null)
                in.close();
        }
    }
    
    public static void lockAndWriteFileAsObject(String filepath, Object object) throws Exception
    {
        FSLock wLock = null;
        FileOutputStream outputStream = null;
        ObjectOutputStream outputSerializer = null;
        try {
            File f = new File(filepath);
            // An empty file is created first when absent, so the path exists before the write lock
            // is requested; FileOutputStream then truncates it when opened.
            if(!f.exists())
                f.createNewFile();
            wLock = FSLockManager.writeLock(filepath, MAX_LOCK_WAIT_TIME_MILLIS);
            if(wLock == null) {
                throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
            }
            outputStream = new FileOutputStream(filepath);
            outputSerializer = new ObjectOutputStream(outputStream);
            outputSerializer.writeObject(object);
            // Flushing pushes the buffered serialized bytes to the file stream before the finally
            // block closes both streams.
            outputSerializer.flush();
        }
        finally {
            if(wLock != null) 
                wLock.release();
            if(outputSerializer != null)
                outputSerializer.close();
            if(outputStream != null)
                outputStream.close();
        }
    }
}
