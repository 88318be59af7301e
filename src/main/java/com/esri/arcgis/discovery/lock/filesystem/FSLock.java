/*
 * Reference-counted handle on one file lock: it keeps the stream and java.nio FileLock that
 * FSLockManagerLinux or FSLockManagerWindows opened, counts addRef and release calls, and only
 * when the count reaches zero releases the OS lock, closes the stream, deletes the ".info" holder
 * file and, on Windows, the lock file. An associated lock, if one is set, has every addRef and
 * release forwarded to it, so both counts move together. toJSON and fromJSON carry only the path
 * and the count.
 */
package com.esri.arcgis.discovery.lock.filesystem;

import org.json.JSONObject;
import com.esri.arcgis.discovery.lock.Lock;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileLock;
import java.util.concurrent.atomic.AtomicInteger;

//--------------------------------------------------
public class FSLock extends Lock
{
    private InputStream  _in = null;
    private OutputStream _out = null;
    private FileLock     _fileLock = null;
    private String       _filename = null;
    /**
     * Starts at 0, and each public constructor raises it to 1, so a newly built lock counts as one
     * holder.
     */
    private AtomicInteger _refCount = new AtomicInteger(0);
    private String       _infofilename = null;
    /**
     * setAssociatedLock casts to FSLock, so passing any other Lock subtype throws
     * ClassCastException.
     */
    private FSLock          associatedLock = null;

    private static String   FILENAME = "filename";
    private static String   REFCOUNT = "refcount";
    private static final boolean isWindows = OSUtil.isWindows();

    //--------------------------------------------------
    public FSLock(InputStream inStream, FileLock fileLock, String filename)
    {
        _fileLock = fileLock;
        _filename = filename;
        _in = inStream;
        // Matches the name FSLockManager.writeLockInfo writes (lock path plus ".info"), which lets
        // the last release delete the holder information.
        _infofilename = filename + FSLockManager.INFO_EXT;
        _refCount.incrementAndGet();
    }

    //--------------------------------------------------
    public FSLock(OutputStream outStream, FileLock fileLock, String filename)
    {
        _fileLock = fileLock;
        _filename = filename;
        _out = outStream;
        _infofilename = filename + FSLockManager.INFO_EXT;
        _refCount.incrementAndGet();
    }

    //--------------------------------------------------
    @Override
    public void setAssociatedLock(Lock associatedLock)
    {
        this.associatedLock = (FSLock)associatedLock;
    }
    //--------------------------------------------------
    /*
     * For use when converting from JSON back to FSLock
     */
    private FSLock(String filename, int refcount)
    {
        _filename = filename;
        _refCount = new AtomicInteger(refcount);
    }

    //--------------------------------------------------
    public String getLockFilePath()
    {
        return _filename;
    }

    //--------------------------------------------------
    /**
     * @return the reference count
     */
    @Override
    public int addRef()
    {
        // Forwarded first so the associated lock's count rises together with this one.
        if(associatedLock != null)
            associatedLock.addRef();
        return _refCount.incrementAndGet();
    }

    //--------------------------------------------------
    /**
     * True while the OS lock is held.
     */
    boolean isHeld()
    {
        // Also false for a lock rebuilt from JSON and for a Windows read lock created after
        // OverlappingFileLockException, since neither has a FileLock.
        return _fileLock != null && _fileLock.isValid();
    }

    //--------------------------------------------------
    /** 
     * @return the reference count
     */
    @Override
    public int release()
    {
        // Released under the same monitor that FSLockManagerLinux locks under, so no try sees a
        // lock whose stream is being closed.
        synchronized (_filename == null ? this : FSLockManagerLinux.monitorFor(_filename))
        {
            return releaseHeld();
        }
    }

    private int releaseHeld()
    {
        // The associated lock is released on every call, even when this lock's own count stays
        // above zero.
        if(associatedLock != null)
            associatedLock.release();
        // Example: with a count of 2 the call returns 1 and leaves everything open; the next call
        // reaches 0 and falls through to the cleanup.
        if(_refCount.decrementAndGet() > 0)
            return _refCount.intValue();
        try
        {
            // Clean up - only delete files if the refCount has reached 0
            if(_infofilename != null && new File(_infofilename).exists())
                new File(_infofilename).delete();
            if(_fileLock != null)
            {
                // Failures while releasing are ignored so that the stream below is still closed
                // and the fields are cleared.
                try { _fileLock.release(); } catch(IOException ioe) {} catch (NullPointerException npe) {}
                _fileLock = null;
            }
            if(_in != null)
            {
                _in.close();
                _in = null;
            }
            if(_out != null)
            {
                _out.close();
                _out = null;
            }
            if(_filename != null)
            {
            	// Lock files are only removed on Windows
            	if(isWindows){
            		File file = new File(_filename);                
            		// Read lock files are left for deletion at JVM exit, while write lock files
            		// are removed immediately.
            		if(StringUtil.normalize(file.getName(), StringUtil.LOWER).endsWith(".rlock")){
            			// read lock files may still be shared with other readers, so delete them on exit
            			file.deleteOnExit();
            		}else{
            			file.delete();
            		}
            	}
            }
            return _refCount.intValue();
        }
        catch(IOException ioe)
        {
            // Wrapped in an unchecked exception because release declares no checked exceptions.
            throw new RuntimeException(ioe);
        }
    }

    //--------------------------------------------------
    @Override
    public JSONObject toJSON()
    {
        JSONObject lockJson = new JSONObject();
        lockJson.put(TYPE, FSLock.class.getName());
        lockJson.put(FILENAME, _filename);
        // The current count is stored so that fromJSON can rebuild a lock holding the same number
        // of references.
        lockJson.put(REFCOUNT, _refCount.intValue());
        return lockJson;
    }

    //--------------------------------------------------
    public static FSLock fromJSON(JSONObject lockJson)
    {
        return new FSLock(lockJson.getString(FILENAME), lockJson.getInt(REFCOUNT));
    }
}
//--------------------------------------------------
