/*
 * LockManager that checks the operating system once and forwards each call to the static methods
 * of FSLockManagerWindows or FSLockManagerLinux. The interface methods pass true for
 * bWriteLockInfo, so whoever takes a lock through them leaves a ".info" file describing itself.
 * The static readLock, writeLock, tryReadLock and tryWriteLock pass false and write nothing.
 * writeLockInfo produces the text that the platform logLockConflictInfo methods later read back
 * when a lock request conflicts.
 */
package com.esri.arcgis.discovery.lock.filesystem;

import com.esri.arcgis.discovery.lock.LockManager;
import com.esri.arcgis.discovery.lock.LockManagerConnectionInfo;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.ProcessUtil;
import com.esri.arcgis.discovery.util.ThreadUtil;

import java.io.File;

//--------------------------------------------------
public class FSLockManager implements LockManager
{
    /**
     * Suffix added to a lock file path to name its holder-info file; FSLock deletes that file when
     * its count reaches zero.
     */
    public static final String		INFO_EXT		= ".info";

    public static final String		FGDB_RLOCK_EXT	= "sr.lock";

    /**
     * Read once, when the class loads, so every call in this class goes to the same platform
     * implementation.
     */
    private static final boolean	isWindows		= OSUtil.isWindows();

    // ----------------------------------------------------------------------------------
    // Initialization-on-demand holder idiom
    // ----------------------------------------------------------------------------------
    private static class FSLockManagerHolder
    {
        /**
         * Created on the first call to getInstance, because the JVM initializes the holder class
         * only when it is first used.
         */
        private static final FSLockManager	INSTANCE	= new FSLockManager();
    }

    public static FSLockManager getInstance()
    {
        return FSLockManagerHolder.INSTANCE;
    }

    // --------------------------------------------------

    @Override
    public void initialize(LockManagerConnectionInfo lockManagerConnectionInfo) throws Exception
    {
        // Nothing to initialize for file system locks
    }

    /**
     * Polls once a second until the deadline and returns null if the lock is still unavailable
     * when waitTimeMillis has passed.
     */
    @Override
    public FSLock globalExclusiveLock(String filename, long waitTimeMillis) throws Exception
    {
        if (isWindows)
        {
            return FSLockManagerWindows.writeLock(filename, waitTimeMillis, true);
        }
        else
        {
            return FSLockManagerLinux.writeLock(filename, waitTimeMillis, true);
        }
    }

    // --------------------------------------------------

    @Override
    public FSLock globalSharedLock(String filename, long waitTimeMillis) throws Exception
    {
        // Same polling as the exclusive case, but for a shared lock, which other readers can hold
        // at the same time.
        if (isWindows)
        {
            return FSLockManagerWindows.readLock(filename, waitTimeMillis, true);
        }
        else
        {
            return FSLockManagerLinux.readLock(filename, waitTimeMillis, true);
        }
    }

    // --------------------------------------------------

    @Override
    public FSLock tryGlobalExclusiveLock(String filename)
    {
        // Makes a single attempt and returns null at once if the lock is taken or any error
        // occurs.
        if (isWindows)
        {
            return FSLockManagerWindows.tryWriteLock(filename, true);
        }
        else
        {
            return FSLockManagerLinux.tryWriteLock(filename, true);
        }

    }

    // --------------------------------------------------

    @Override
    public FSLock tryGlobalSharedLock(String filename)
    {
        if (isWindows)
        {
            return FSLockManagerWindows.tryReadLock(filename, true);
        }
        else
        {
            return FSLockManagerLinux.tryReadLock(filename, true);
        }

    }

    // --------------------------------------------------

    @Override
    public void setLogger(Logger logger)
    {
        // Only the current platform's logger is set; the other implementation keeps its own static
        // logger unchanged.
        if (isWindows)
        {
            FSLockManagerWindows.initLogger(logger);
        }
        else
        {
            FSLockManagerLinux.initLogger(logger);
        }
    }

    // --------------------------------------------------

    @Override
    public void logLockConflictInfo(String desiredLock, String conflictingLock)
    {

        // Each platform looks up the conflicting holder's ".info" file by its own lock file naming
        // before logging.
        if (isWindows)
        {
            FSLockManagerWindows.logLockConflictInfo(desiredLock, conflictingLock);
        }
        else
        {
            FSLockManagerLinux.logLockConflictInfo(desiredLock, conflictingLock);
        }
    }

    // --------------------------------------------------
    protected static void writeLockInfo(File lockFile) throws Exception
    {
        // Record the lock holder's machine, process and thread stacks next to the lock file
        String info = "\nMACHINE : " + IPUtil.getFQLocalHost() + "\n";
        // The process ID is included so a conflict log can identify which process on that machine
        // holds the lock.
        info += "PID     : " + ProcessUtil.getProcessID() + "\n";
        // Stack traces of all threads show where in the holder process the lock was taken.
        info += "TRACE   : " + ThreadUtil.getStackTraceForAllThreads();
        // The File is turned into its path, so a lock file "/data/a.gdb.lock" gets its information
        // in "/data/a.gdb.lock.info".
        FileUtil.writeStringToFile(lockFile + INFO_EXT, info, true);
    }

    /**
     * Unlike globalSharedLock, this does not write holder information.
     */
    public static FSLock readLock(String filename, long waitTimeMillis) throws Exception
    {
        if (isWindows)
        {
            return FSLockManagerWindows.readLock(filename, waitTimeMillis);
        }
        else
        {
            return FSLockManagerLinux.readLock(filename, waitTimeMillis);
        }
    }

    public static FSLock writeLock(String filename, long waitTimeMillis) throws Exception
    {
        if (isWindows)
        {
            return FSLockManagerWindows.writeLock(filename, waitTimeMillis);
        }
        else
        {
            return FSLockManagerLinux.writeLock(filename, waitTimeMillis);
        }
    }

    /**
     * A single attempt without holder information; it returns null on conflict.
     */
    public static FSLock tryReadLock(String filename)
    {
        if (isWindows)
        {
            return FSLockManagerWindows.tryReadLock(filename);
        }
        else
        {
            return FSLockManagerLinux.tryReadLock(filename);
        }
    }

    public static FSLock tryWriteLock(String filename)
    {
        if (isWindows)
        {
            return FSLockManagerWindows.tryWriteLock(filename);
        }
        else
        {
            return FSLockManagerLinux.tryWriteLock(filename);
        }
    }
}
// --------------------------------------------------
