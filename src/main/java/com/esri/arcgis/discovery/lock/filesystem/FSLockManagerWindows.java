/*
 * Windows locking that gives each resource two marker files, name.rlock held with shared locks by
 * readers and name.wlock held with an exclusive lock by a writer. Each attempt first locks its own
 * file and then deletes the opposite one. Because Windows refuses to delete a file that is still
 * open, a successful delete shows that nobody holds the opposing lock, while a failed delete
 * undoes the attempt. The waiting variants call the try variants once a second until their
 * deadline passes. Every try returns null on conflict and on any exception.
 */
package com.esri.arcgis.discovery.lock.filesystem;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.CommonMessages;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class FSLockManagerWindows
{


    /**
     * Readers share this file: each holds a shared lock on it, and its presence blocks writers.
     */
    public static final String		READ_LOCK_EXT	= ".rlock";
    /**
     * A writer holds an exclusive lock on this file, and its presence blocks readers.
     */
    public static final String		WRITE_LOCK_EXT	= ".wlock";
    public static final String		INFO_EXT		= ".info";

    public static final String		FGDB_RLOCK_EXT	= "sr.lock";


    private static Logger _logger = null;

    public static void initLogger(Logger logger)
    {
        _logger = logger;
    }

    // ----------------------------------------------------------------------------------

    public static FSLock readLock(String filename, long waitTimeMillis) throws Exception
    {
        return readLock(filename, waitTimeMillis, false);
    }

    // --------------------------------------------------

    public static FSLock readLock(String filename, long waitTimeMillis, boolean bWriteLockInfo) throws Exception
    {
        FSLock lock = null;
        long maxTimeToWait = System.currentTimeMillis() + waitTimeMillis;
        // Example with waitTimeMillis 2500: attempts run at about 0, 1 and 2 seconds, and after
        // the sleep ending near 3 seconds the deadline has passed, so the loop logs and returns
        // null.
        while ((lock = tryReadLock(filename, bWriteLockInfo)) == null)
        {
            Thread.sleep(1000);

            // The deadline is checked only after sleeping, so even a wait of 0 costs one second
            // before giving up.
            if (System.currentTimeMillis() < maxTimeToWait)
                continue;

            if (_logger != null)
                _logger.debug(CommonMessages.READ_LOCK_WAIT_TIME_EXPIRED.getMessage(filename, waitTimeMillis));

            break;
        }

        return lock;
    }

    // --------------------------------------------------

    public static FSLock writeLock(String filename, long waitTimeMillis) throws Exception
    {
        return writeLock(filename, waitTimeMillis, false);
    }

    // --------------------------------------------------

    public static FSLock writeLock(String filename, long waitTimeMillis, boolean bWriteLockInfo) throws Exception
    {
        FSLock lock = null;
        long maxTimeToWait = System.currentTimeMillis() + waitTimeMillis;
        while ((lock = tryWriteLock(filename, bWriteLockInfo)) == null)
        {
            Thread.sleep(1000);

            if (System.currentTimeMillis() < maxTimeToWait)
                continue;

            if (_logger != null)
                _logger.debug(CommonMessages.WRITE_LOCK_WAIT_TIME_EXPIRED.getMessage(filename, waitTimeMillis));

            break;
        }

        return lock;
    }

    // --------------------------------------------------

    
    public static FSLock tryReadLock(String filename)
    {
        return tryReadLock(filename, false);
    }

    // --------------------------------------------------

    public static FSLock tryReadLock(String filename, boolean bWriteLockInfo)
    {
        FileInputStream fIn = null;
        try
        {
        	// No path normalization here, so different spellings of the same resource name
        	// different lock files.
        	File readLockFile = new File(makeLockFilename(filename, READ_LOCK_EXT ));
            // Has no effect if the file already exists, which lets any number of readers open the
            // same rlock.
            readLockFile.createNewFile();

            fIn = new FileInputStream(readLockFile);
            FileLock fileLock = null;
            FSLock readLock = null;

            try
            {
                // Shared lock over the whole file; null means another process holds a lock that
                // conflicts with it.
                fileLock = fIn.getChannel().tryLock(0L, Long.MAX_VALUE, true);
                if (fileLock == null)
                {
                    fIn.close();
                    return null;
                }

                readLock = new FSLock(fIn, fileLock, readLockFile.getAbsolutePath());
                
            }
            catch (OverlappingFileLockException e)
            {
                // Thrown when this JVM already holds a lock on the rlock file; the reader keeps
                // its open stream but no FileLock of its own.
                readLock = new FSLock(fIn, null, readLockFile.getAbsolutePath());
            }

            File writeLockFile = new File(makeLockFilename(filename, WRITE_LOCK_EXT));
            // A wlock that can be deleted has no open handle, so it is only left over; deleting it
            // lets this reader go ahead.
            if (writeLockFile.exists())
            {
                if (!writeLockFile.delete())
                {
                    // wlock file exists so cannot start reading just yet
                    if (fileLock != null)
                    {
                        fileLock.release();
                    }
                    fIn.close();
                    // Undoes this attempt; while other readers keep the rlock open, the delete
                    // fails and the file remains for them.
                    readLockFile.delete();
                    return null;
                }
            }

            if (readLock != null && bWriteLockInfo)
            {
                // The holder information goes to name.rlock.info, which logLockConflictInfo reads
                // first.
                FSLockManager.writeLockInfo(readLockFile.getAbsoluteFile());
            }

            return readLock;

        }
        catch (Exception exc)
        {

        }
        return null;
    }

    // --------------------------------------------------

    
    public static FSLock tryWriteLock(String filename)
    {
        return tryWriteLock(filename, false);
    }

    // --------------------------------------------------

    public static FSLock tryWriteLock(String filename, boolean bWriteLockInfo)
    {
        FileOutputStream fOut = null;
        try
        {
        	File writeLockFile = new File(makeLockFilename(filename, WRITE_LOCK_EXT));
            // The wlock file is created here if it does not exist yet, with no createNewFile step
            // as in the read path.
            fOut = new FileOutputStream(writeLockFile);
            FSLock writeLock = null;

            FileLock fileLock;
            try
            {
                // Exclusive lock over the whole file; null means another process holds it.
                fileLock = fOut.getChannel().tryLock();
                if (fileLock == null)
                {
                    fOut.close();
                    return null;
                }
                writeLock = new FSLock(fOut, fileLock, writeLockFile.getAbsolutePath());
            }
            catch (Exception e)
            {
                if(null != fOut)
                {
                    fOut.close();
                }
                return null;
            }

            File readLockFile = new File(makeLockFilename(filename, READ_LOCK_EXT));
            // Read lock files are only marked for deletion at exit, so one can remain after its
            // readers are gone; a successful delete clears it.
            if (readLockFile.exists())
            {
                // rlock file still in use by a reader
                if (!readLockFile.delete())
                {
                    if (fileLock != null)
                    {
                        fileLock.release();
                        fOut.close();
                    }
                    // Removes the wlock so that readers are not blocked by a writer that backed
                    // off.
                    writeLockFile.delete();
                    return null;
                }
                
            }

            if (writeLock != null && bWriteLockInfo)
            {
                FSLockManager.writeLockInfo(writeLockFile.getAbsoluteFile());
            }
            return writeLock;

        }
        catch (Exception exc)
        {

        }
        return null;
    }

    // --------------------------------------------------

    private static String makeLockFilename(String filename, String extension)
    {
        // Plain append, for example "C:\data\a.gdb" with ".rlock" gives "C:\data\a.gdb.rlock".
        return filename + extension;
    }

    // --------------------------------------------------

    public static void logLockConflictInfo(String desiredLock, String conflictingLock)
    {
        try
        {
            String conflictingReadLockInfoFile = new StringBuilder().append(conflictingLock).append(READ_LOCK_EXT).append(INFO_EXT).toString();
            String conflictingWriteLockInfoFile = new StringBuilder().append(conflictingLock).append(WRITE_LOCK_EXT).append(INFO_EXT).toString();
            // Reader information is tried first, and the writer's file is read only when the
            // reader's is missing or empty.
            String info = new File(conflictingReadLockInfoFile).exists() ? FileUtil.readFileAsString(conflictingReadLockInfoFile) : "";
            if (info == null || info.isEmpty())
            {
                info = new File(conflictingWriteLockInfoFile).exists() ? FileUtil.readFileAsString(conflictingWriteLockInfoFile) : "";
            }
            if (_logger != null)
            {
                _logger.debug(CommonLogCode.LOCK_CONFLICT_INFO.params(desiredLock, info).message());
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
