package com.esri.arcgis.discovery.lock.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.esri.arcgis.discovery.lock.Lock;
import com.esri.arcgis.discovery.lock.LockManagerConnectionInfo;
import com.esri.arcgis.discovery.logging.Logger;
import com.hazelcast.core.Hazelcast;

/**
 * Two cluster members started in this JVM on loopback.
 */
public class DistributedLockManagerTest {
	private static DistributedLockManager first, second;
	private static final List<String> logged = new ArrayList<>();

	@BeforeClass
	public static void startMembers() throws Exception {
		System.setProperty("hazelcast.socket.bind.any", "false");
		System.setProperty("hazelcast.phone.home.enabled", "false");
		System.setProperty("hazelcast.wait.seconds.before.join", "0");
		System.setProperty("hazelcast.local.localAddress", "127.0.0.1");
		LockManagerConnectionInfo info = new LockManagerConnectionInfo();
		info.putUsername("cluster");
		info.putPassword("p4ss");
		info.addMachine("127.0.0.1");
		// the settings travel as JSON with the password encrypted
		LockManagerConnectionInfo copy = new LockManagerConnectionInfo();
		JSONObject json = new JSONObject(info.toString());
		for (String key : json.keySet()) {
			copy.put(key, json.get(key));
		}
		assertFalse(info.toString().contains("p4ss"));
		assertEquals("p4ss", copy.getPassword());
		first = new DistributedLockManager();
		first.initialize(info);
		second = new DistributedLockManager();
		second.initialize(copy);
		second.setLogger(new Logger("DistributedLockManagerTest", "logs", "etc", null) {
			@Override
			public void debug(String message) {
				logged.add(message);
			}
		});
	}

	@AfterClass
	public static void stopMembers() {
		Hazelcast.shutdownAll();
	}

	@Test
	public void exclusiveAndSharedLocksHoldAcrossMembers() throws Exception {
		DistributedLock exclusive = first.tryGlobalExclusiveLock("service-a");
		assertNotNull(exclusive);
		assertNull(second.tryGlobalSharedLock("service-a"));
		assertNull(second.globalExclusiveLock("service-a", 200));
		second.logLockConflictInfo("service-a (shared)", "service-a");
		assertTrue(logged.toString(), logged.stream().anyMatch(m -> m.contains("PID     : " + ProcessHandle.current().pid())));
		exclusive.release();

		DistributedLock s1 = first.globalSharedLock("service-a", 200), s2 = second.tryGlobalSharedLock("service-a");
		assertNotNull(s1);
		assertNotNull(s2);
		assertNull(first.tryGlobalExclusiveLock("service-a"));
		s1.release();
		s2.release();
		DistributedLock again = second.globalExclusiveLock("service-a", 1000);
		assertNotNull(again);
		again.release();
	}

	@Test
	public void lockRebuiltFromJsonReleasesWithoutError() {
		DistributedLock lock = first.tryGlobalSharedLock("service-b");
		Lock copy = Lock.fromJSON(new JSONObject(lock.toJSON().toString()));
		assertEquals(0, copy.release());
		lock.release();
	}
}
