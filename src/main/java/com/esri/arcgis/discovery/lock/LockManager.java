package com.esri.arcgis.discovery.lock;

import com.esri.arcgis.discovery.logging.Logger;

/**
 * An interface that describes a lock mechanism to be used by the discovery service implementations.
 */
public interface LockManager
{
    public enum Type{
        FILESYSTEM, INMEMORY
    }
    
    public void setLogger(Logger loggerToUse);

    /**
     * The lock methods take only an id and a timeout. They therefore rely on the credentials and
     * machines supplied here.
     */
    public void initialize(LockManagerConnectionInfo connectionInfo) throws Exception;

    /**
     * Obtains an exclusive global lock, preventing other operations for gaining the same lock.
     * If the lock is locked by another process, this operation blocks until the lock can be gained or the timeout
     * is reached.
     * 
     * @param id A unique identifier that identifies the global resource.
     * @param timeout The timeout for waiting for the lock.
     * @return The exclusive global lock object.
     * @throws Exception If the operation fails.
     */
    public Lock globalExclusiveLock(String id, long timeout) throws Exception;

    /**
     * Obtains a shared global lock, preventing other operations for gaining an exclusive lock on the same lock.
     * If the lock is locked exclusively by another process, this operation blocks until the lock can be gained or the timeout
     * is reached.
     * 
     * @param id A unique identifier that identifies the global resource.
     * @param timeout The timeout for waiting for the lock.
     * @return The shared global lock object.
     * @throws Exception If the operation fails.
     */
    public Lock globalSharedLock(String id, long timeout) throws Exception;

    /**
     * Tries to obtain an exclusive global lock, preventing other operations for gaining the same lock.
     * If the lock is locked by another process, this operation does not block.
     * 
     * @param id A unique identifier that identifies the global resource.
     * @return The global lock object, or null if one cannot be obtained.
     */
    public Lock tryGlobalExclusiveLock(String id);

    /**
     * Tries to obtain a shared global lock, preventing other operations for gaining an exclusive lock on the same lock.
     * If the lock is locked exclusively by another process, this operation does not block.
     * 
     * @param id A unique identifier that identifies the global resource.
     * @return The global lock object, or null if one cannot be obtained.
     */
    public Lock tryGlobalSharedLock(String id);
    
    /**
     * Records information about a conflict on the given lock.
     * 
     * @param id The lock ID for which the conflict info is to be logged
     * @param tag A tag describing the kind of lock attempt that ran into the conflict.
     */
    public void logLockConflictInfo(String id, String tag);
}
