/*
 * Wraps one hold on a cluster-wide semaphore as a reference-counted lock: a shared hold owns one
 * permit and an exclusive hold owns every permit. Each addRef and release is first passed on to an
 * optional associated lock. Only the release that takes the count to zero or below gives the
 * permits back and drops the holder entry from the lock info map. Serialization keeps only the
 * name and count, so a lock rebuilt from JSON counts references but frees nothing.
 */
package com.esri.arcgis.discovery.lock.distributed;

import org.json.JSONObject;
import com.esri.arcgis.discovery.lock.Lock;
import com.esri.arcgis.discovery.logging.LogUtil;
import com.esri.arcgis.discovery.logging.Logger;
import com.hazelcast.core.ISemaphore;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DistributedLock extends Lock {

	public enum LockType {
		SHARED,
		EXCLUSIVE;
	};

	private LockType lockType = null;
	private String name = null;
	private ISemaphore iSemaphore = null;
	private ConcurrentMap<String, String> lockInfoMap = null;
	private DistributedLock associatedLock = null;
	private AtomicInteger refCount = new AtomicInteger(0);

	private static String NAME 		  = "name";
	private static String REFCOUNT 	  = "refcount";

	private Logger logger = null;

	/**
	 * Starts the count at one, standing for the hold the caller has just acquired.
	 */
	public DistributedLock(String name, ISemaphore iSemaphore, LockType lockType, ConcurrentMap<String, String> lockInfoMap, Logger logger) {
		this.name = name;
		this.iSemaphore = iSemaphore;
		this.lockType = lockType;
		this.lockInfoMap = lockInfoMap;
		this.logger = logger;
		refCount.incrementAndGet();
	}

	/**
	 * Used only by fromJSON; the type, semaphore, map and logger stay null.
	 */
	private DistributedLock(String name, int refcount) {
		this.name = name;
		this.refCount = new AtomicInteger(refcount);
	}

	@Override
	public void setAssociatedLock(Lock associatedLock) {
		this.associatedLock = (DistributedLock) associatedLock;
	}

	@Override
	public int addRef() {
		if (associatedLock != null)
			associatedLock.addRef();
		LogUtil.logDebug(logger, "Adding reference to lock '" + this.toString() + "'.");
		return refCount.incrementAndGet();
	}

	@Override
	public int release() {
		if (associatedLock != null)
			associatedLock.release();
		LogUtil.logDebug(logger, "Called release lock '" + this.toString() + "'.");
		// Example: after one addRef the count is 2; the first release returns 1 and keeps the
		// permits, and the second reaches 0 and frees them.
		if (refCount.decrementAndGet() > 0) {
			LogUtil.logDebug(logger, "Decremented reference to lock '" + this.toString() + "'.");
			return refCount.intValue();
		}
		// A lock rebuilt by fromJSON has no type and no semaphore to give back.
		if (lockType != null) switch(lockType) {
			case SHARED:
				if (iSemaphore != null) {
					iSemaphore.release();
					// Permits back at Integer.MAX_VALUE mean no shared holder is left, so the
					// entry is removed only then.
					if (lockInfoMap != null && iSemaphore.availablePermits() == Integer.MAX_VALUE)
						lockInfoMap.remove(name);
					// Nulling the semaphore keeps a further release below zero from returning
					// permits a second time.
					iSemaphore = null;
				}
				break;
			case EXCLUSIVE:
				if (iSemaphore != null) {
					iSemaphore.release(Integer.MAX_VALUE);
					if (lockInfoMap != null)
						lockInfoMap.remove(name);
					iSemaphore = null;
				}
				break;
		}
		LogUtil.logDebug(logger, "Released lock '" + this.toString() + "'.");
		return refCount.intValue();
	}

	@Override
    public String toString() {
        return "DistributedLock {" +
                "name='" + name + '\'' +
                ", lockType=" + lockType +
                ", refCount=" + refCount +
                ", associatedLock=" + associatedLock +
                '}';
    }

	@Override
	public JSONObject toJSON() {
		JSONObject lockJson = new JSONObject();
		lockJson.put(TYPE, DistributedLock.class.getName());
		lockJson.put(NAME, name);
		lockJson.put(REFCOUNT, refCount.intValue());
		return lockJson;
	}

	public static DistributedLock fromJSON(JSONObject lockJson) {
		return new DistributedLock(lockJson.getString(NAME), lockJson.getInt(REFCOUNT));
	}
}
