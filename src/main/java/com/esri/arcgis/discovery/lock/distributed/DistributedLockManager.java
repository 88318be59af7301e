/*
 * Provides cluster-wide shared and exclusive locks on top of Hazelcast semaphores, one semaphore
 * per lock name. initialize must succeed first: it builds a TCP/IP-joined Hazelcast member from
 * the connection info and sets the flag that the acquire methods check, and until then they return
 * null. Every semaphore starts with Integer.MAX_VALUE permits, so a shared lock takes one permit
 * and an exclusive lock takes all of them, which makes the two kinds exclude each other. On
 * success an acquire writes the holder's machine, process and thread dump into a cluster map keyed
 * by lock name, which logLockConflictInfo reads and DistributedLock removes on its final release.
 */
package com.esri.arcgis.discovery.lock.distributed;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.lock.LockManager;
import com.esri.arcgis.discovery.lock.LockManagerConnectionInfo;
import com.esri.arcgis.discovery.logging.LogUtil;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.ProcessUtil;
import com.esri.arcgis.discovery.util.ThreadUtil;
import com.hazelcast.config.Config;
import com.hazelcast.config.GroupConfig;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.SemaphoreConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.core.DistributedObject;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.ISemaphore;
import com.hazelcast.logging.LogEvent;
import com.hazelcast.logging.LogListener;
import com.hazelcast.logging.LoggingService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class DistributedLockManager implements LockManager {

	/**
	 * Members bind the first free port from 5701 upward, trying up to PORT_COUNT ports, so 5701 to
	 * 5800.
	 */
	private static int DEFAULT_PORT 	= 5701;
	private static int PORT_COUNT 		= 100;

	/**
	 * Cluster map from lock name to the description of its latest holder.
	 */
	private static String LOCKS_INFO_MAP = "lock-info-map";

	private LockManagerConnectionInfo _lockManagerConnectionInfo = null;
	private HazelcastInstance _hcInstance = null;
	/**
	 * Read by every acquire method; true only between a fully successful initialize and the next
	 * call to it.
	 */
	private boolean _initialized = false;
	private Logger _logger = null;

	@Override
	public void setLogger(Logger logger) {
		_logger = logger;
	}

	/**
	 * Forwards Hazelcast log events, registered at INFO level in initialize, into this manager's
	 * logger as debug lines.
	 */
	private LogListener logListener = new LogListener()
	{
		@Override
		public void log(LogEvent logEvent)
		{
			LogUtil.logDebug(_logger, "Distributed lock manager: " + logEvent.getMember() + " : " + logEvent.getSource() + " : " + logEvent.getLogRecord().getMessage());
		}
	};

	@Override
	public void initialize(LockManagerConnectionInfo lockManagerConnectionInfo) throws Exception {
		try {
			LogUtil.logDebug(_logger, "Distributed lock manager initialization started. Machines: " + lockManagerConnectionInfo.getMachines());
			// Reset before anything can fail, so a failed re-initialization leaves the acquire
			// methods refusing. The member of an earlier initialization leaves the cluster.
			_initialized = false;
			if (_hcInstance != null) {
				_hcInstance.shutdown();
				_hcInstance = null;
			}
			validateLockManagerConnectionInfo(lockManagerConnectionInfo);
			// Must be stored before the next line, since getHazelcastConfig reads the group
			// credentials and machine list from this field.
			_lockManagerConnectionInfo = lockManagerConnectionInfo;
			_hcInstance = Hazelcast.newHazelcastInstance(getHazelcastConfig());
			LoggingService loggingService = _hcInstance.getLoggingService();
			loggingService.addLogListener(Level.INFO, logListener);
			_initialized = true;
			LogUtil.logDebug(_logger, "Distributed lock manager initialization completed. ");
		} catch (Exception e) {
			// A member created before the failure leaves the cluster again.
			if (_hcInstance != null) {
				_hcInstance.shutdown();
				_hcInstance = null;
			}
			LogUtil.logThrowable(_logger, e);
			LogUtil.logDebug(_logger, "Distributed lock manager failed to initialize. " + e.getLocalizedMessage());
			// Callers see the original failure as the cause of the wrapped exception.
			throw new Exception("Distributed lock manager failed to initialize. " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Username and password become the Hazelcast group credentials and the machines the TCP/IP
	 * member list; an empty value for any of them stops initialization.
	 */
	private void validateLockManagerConnectionInfo(LockManagerConnectionInfo lockManagerConnectionInfo) throws Exception {
		if (lockManagerConnectionInfo.getUsername() == null || lockManagerConnectionInfo.getUsername().isEmpty())
			throw new Exception("Username is null or empty.");
		if (lockManagerConnectionInfo.getPassword() == null || lockManagerConnectionInfo.getPassword().isEmpty())
			throw new Exception("Password is null or empty.");
		if (lockManagerConnectionInfo.getMachines() == null || lockManagerConnectionInfo.getMachines().size() == 0)
			throw new Exception("Machine list is null or empty.");
	}

	@Override
	public DistributedLock globalExclusiveLock(String name, long waitTimeMillis) {
		if (!_initialized) {
			LogUtil.logDebug(_logger, "Distributed lock manager not initialized. Cannot acquire exclusive lock '" + name + "'.");
			return null;
		}
		DistributedLock lock = null;
		try {
			ISemaphore iSemaphore = getSemaphore(name);
			// Example: with one shared holder only Integer.MAX_VALUE - 1 permits are available, so
			// this waits until that holder releases or the time runs out.
			if (iSemaphore.tryAcquire(Integer.MAX_VALUE, waitTimeMillis, TimeUnit.MILLISECONDS)) {
				ConcurrentMap<String, String> lockInfoMap = getLockInfoMap();
				// Records this machine, process and thread dump under the lock name for later
				// conflict logging.
				lockInfoMap.put(name, getMachineProcessThreadsInfo());
				lock = new DistributedLock(name, iSemaphore, DistributedLock.LockType.EXCLUSIVE, lockInfoMap, _logger);
				LogUtil.logDebug(_logger, "Acquired exclusive lock '" + lock.toString() + "'.");
			} else
				LogUtil.logDebug(_logger, "Failed to acquire exclusive lock '" + name + "'.");
		} catch (Exception e) {
			LogUtil.logThrowable(_logger, e);
			LogUtil.logDebug(_logger, "Error at acquire exclusive lock '" + name + "'. " + e.getLocalizedMessage());
		}
		return lock;
	}

	@Override
	public DistributedLock globalSharedLock(String name, long waitTimeMillis) {
		if (!_initialized) {
			LogUtil.logDebug(_logger, "Distributed lock manager not initialized. Cannot acquire shared lock '" + name + "'.");
			return null;
		}
		DistributedLock lock = null;
		try {
			ISemaphore iSemaphore = getSemaphore(name);
			if (iSemaphore.tryAcquire(waitTimeMillis, TimeUnit.MILLISECONDS)) {
				ConcurrentMap<String, String> lockInfoMap = getLockInfoMap();
				// For shared locks the put replaces any earlier holder's entry, so the map keeps
				// only the most recent shared holder.
				lockInfoMap.put(name, getMachineProcessThreadsInfo());
				lock = new DistributedLock(name, iSemaphore, DistributedLock.LockType.SHARED, lockInfoMap, _logger);
				LogUtil.logDebug(_logger, "Acquired shared lock '" + lock.toString() + "'.");
			} else
				LogUtil.logDebug(_logger, "Failed to acquire shared lock '" + name + "'.");
		} catch (Exception e) {
			LogUtil.logThrowable(_logger, e);
			LogUtil.logDebug(_logger, "Error at acquire shared lock '" + name + "'. " + e.getLocalizedMessage());
		}
		return lock;
	}

	@Override
	public DistributedLock tryGlobalExclusiveLock(String name) {
		if (!_initialized) {
			LogUtil.logDebug(_logger, "Distributed lock manager not initialized. Cannot acquire exclusive lock '" + name + "'.");
			return null;
		}
		DistributedLock lock = null;
		try {
			ISemaphore iSemaphore = getSemaphore(name);
			if (iSemaphore.tryAcquire(Integer.MAX_VALUE)) {
				ConcurrentMap<String, String> lockInfoMap = getLockInfoMap();
				lockInfoMap.put(name, getMachineProcessThreadsInfo());
				lock = new DistributedLock(name, iSemaphore, DistributedLock.LockType.EXCLUSIVE, lockInfoMap, _logger);
				LogUtil.logDebug(_logger, "Acquired exclusive lock '" + lock.toString() + "' with no wait time.");
			} else
				LogUtil.logDebug(_logger, "Failed to acquire exclusive lock '" + name + "' with no wait time.");
		} catch (Exception e) {
			LogUtil.logThrowable(_logger, e);
			LogUtil.logDebug(_logger, "Error at acquire exclusive lock '" + name + "' with no wait time. " + e.getLocalizedMessage());
		}
		return lock;
	}

	@Override
	public DistributedLock tryGlobalSharedLock(String name) {
		if (!_initialized) {
			LogUtil.logDebug(_logger, "Distributed lock manager not initialized. Cannot acquire shared lock '" + name + "'.");
			return null;
		}
		DistributedLock lock = null;
		try {
			ISemaphore iSemaphore = getSemaphore(name);
			if (iSemaphore.tryAcquire()) {
				ConcurrentMap<String, String> lockInfoMap = getLockInfoMap();
				lockInfoMap.put(name, getMachineProcessThreadsInfo());
				lock = new DistributedLock(name, iSemaphore, DistributedLock.LockType.SHARED, lockInfoMap, _logger);
				LogUtil.logDebug(_logger, "Acquired shared lock '" + lock.toString() + "' with no wait time.");
			} else
				LogUtil.logDebug(_logger, "Failed to acquire shared lock '" + name + "' with no wait time.");
		} catch (Exception e) {
			LogUtil.logThrowable(_logger, e);
			LogUtil.logDebug(_logger, "Error at acquire shared lock '" + name + "' with no wait time. " + e.getLocalizedMessage());
		}
		return lock;
	}

	// Logs machine, process, thread info for the given conflicting lock.
	@Override
	public void logLockConflictInfo(String desiredLock, String conflictingLock) {
		String lockInfo = null;
		try {
			// A failed map read is only logged, and the placeholder text below is used instead.
			lockInfo = getLockInfoMap().get(conflictingLock);
		} catch (Exception e) {
			LogUtil.logDebug(_logger, "Exception while getting conflicting lock info for '" + conflictingLock + "'. " + e.getLocalizedMessage());
		}
		if (lockInfo == null || lockInfo.isEmpty()) {
			LogUtil.logDebug(_logger, "Lock info not available for conflicting lock '" + conflictingLock + "'.");
			lockInfo = "not available for lock '" + conflictingLock + "'";
		}

		LogUtil.logDebug(_logger, CommonLogCode.LOCK_CONFLICT_INFO.params(desiredLock, lockInfo).message());
	}

	private ConcurrentMap<String, String> getLockInfoMap() throws Exception {
		// getMap returns the cluster-wide map, creating it on first use; the raw IMap is cast
		// unchecked to String keys and values.
		IMap map = _hcInstance.getMap(LOCKS_INFO_MAP);
		if (map == null) {
			LogUtil.logDebug(_logger, "Locks info map is null.");
			throw new Exception("Locks info map is null.");
		}
		return (ConcurrentMap<String, String>) map;
	}

	private ISemaphore getSemaphore(String name) throws Exception {
		// Looks up or creates the named semaphore; new ones take the default semaphore config from
		// getHazelcastConfig and so start fully free.
		ISemaphore iSemaphore = _hcInstance.getSemaphore(name);
		if (iSemaphore == null) {
			LogUtil.logDebug(_logger, "Distributed lock manager: Semaphore for '" + name + "' is null.");
			throw new Exception("Distributed lock manager: Semaphore for '" + name + "' is null.");
		}
		return iSemaphore;
	}

	private Config getHazelcastConfig() throws Exception {
		// Called by initialize after the connection info is stored; joining relies only on the
		// listed machines, since multicast and AWS discovery are off.
		Config config = new Config();

		GroupConfig groupConfig = config.getGroupConfig();
		groupConfig.setName(_lockManagerConnectionInfo.getUsername());
		groupConfig.setPassword(_lockManagerConnectionInfo.getPassword());

		NetworkConfig networkConfig = config.getNetworkConfig();
		networkConfig.setPort(DEFAULT_PORT);
		networkConfig.setPortCount(PORT_COUNT);
		networkConfig.setPortAutoIncrement(true);

		JoinConfig joinConfig = networkConfig.getJoin();
		joinConfig.getMulticastConfig().setEnabled(false);
		joinConfig.getAwsConfig().setEnabled(false);

		// TCP/IP
		TcpIpConfig tcpIpConfig = joinConfig.getTcpIpConfig();
		tcpIpConfig.setEnabled(true);
		if (_lockManagerConnectionInfo.getMachines() != null)
			for (String machineIp : _lockManagerConnectionInfo.getMachines())
				tcpIpConfig.addMember(machineIp);

		// Enable backups
		SemaphoreConfig semaphoreConfig = config.getSemaphoreConfig("default");
		// Semaphore state is copied to two more members, so it survives the loss of up to two of
		// them.
		semaphoreConfig.setBackupCount(2);
		// Integer.MAX_VALUE permits is the free state that the acquire and listing methods measure
		// against.
		semaphoreConfig.setInitialPermits(Integer.MAX_VALUE);

		return config;
	}

	protected static String getMachineProcessThreadsInfo() throws Exception {
		// The thread dump covers all threads, so an entry can be large. Any exception from the
		// host, process or thread lookups propagates to the acquire methods, which log it and
		// return null.
		String info = "\nMACHINE : " + IPUtil.getFQLocalHost() + "\n";
		info += "PID     : " + ProcessUtil.getProcessID() + "\n";
		info += "TRACE   : " + ThreadUtil.getStackTraceForAllThreads();
		return info;
	}

	protected List<String> getSharedLockNames() {
		// Reports semaphores that are partly taken: the held count is Integer.MAX_VALUE minus the
		// available permits, so three shared holders show as 'name -- 3 lock(s) held'. Fully free
		// (MAX) and fully taken (0, exclusive) semaphores are left out. Needs a successful
		// initialize, as _hcInstance is null before it.
		List<String> lockNames = new ArrayList<String>();
		Collection<DistributedObject> distributedObjects = _hcInstance.getDistributedObjects();
		for(DistributedObject object : distributedObjects) {
			if (object instanceof ISemaphore) {
				ISemaphore semaphore = (ISemaphore) object;
				if (semaphore.availablePermits() != Integer.MAX_VALUE && semaphore.availablePermits() > 0)
					lockNames.add(semaphore.getName() + " -- " + (Integer.MAX_VALUE - semaphore.availablePermits()) + " lock(s) held");
			}
		}
		return lockNames;
	}

	protected List<String> getExclusiveLockNames() {
		// Zero available permits means an exclusive holder has taken all Integer.MAX_VALUE
		// permits; like getSharedLockNames, this needs an initialized instance.
		List<String> lockNames = new ArrayList<String>();
		Collection<DistributedObject> distributedObjects = _hcInstance.getDistributedObjects();
		for(DistributedObject object : distributedObjects) {
			if (object instanceof ISemaphore) {
				ISemaphore semaphore = (ISemaphore) object;
				if (semaphore.availablePermits() == 0)
					lockNames.add(semaphore.getName());
			}
		}
		return lockNames;
	}
}
