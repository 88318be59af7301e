package com.esri.arcgis.discovery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConcurrencyUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void eTagFilesAndCacheTrackChanges() throws Exception {
		String dir = tmp.getRoot().getPath();
		assertFalse(ETagUtil.eTagExists(dir, "service.json"));
		long first = ETagUtil.writeETag(dir, "service.json");
		assertEquals(first, ETagUtil.readETag(dir, "service.json"));
		assertTrue(ETagUtil.areETagsEqual(dir, "service.json", first));
		ETagCache cache = new ETagCache();
		cache.put("service", "v1", first);
		assertEquals("v1", cache.get("service", ETagUtil.readETagWithRetries(dir, "service.json")));
		Thread.sleep(5);
		long second = ETagUtil.writeETag(dir, "service.json");
		assertTrue(second > first);
		assertNull(cache.get("service", second));
		ETagUtil.deleteETag(dir, "service.json");
		assertEquals(-1, ETagUtil.readETagWithRetries(dir, "service.json"));
		assertEquals(-1, cache.getETag("other"));
		assertTrue(new File(dir).list().length <= 2);
	}

	@Test
	public void expiringMapPurgesAfterItsTime() throws Exception {
		List<String> purged = new ArrayList<>();
		ExpiringMap<String, String> map = new ExpiringMap<>(100, purged::add);
		map.put("a", "1");
		assertEquals("1", map.get("a"));
		Thread.sleep(400);
		assertNull(map.get("a"));
		assertEquals(List.of("1"), purged);
		// a key put again lives its full time from the second put
		ExpiringMap<String, String> again = new ExpiringMap<>(800, null);
		again.put("k", "1");
		Thread.sleep(400);
		again.put("k", "2");
		assertEquals("2", again.putIfAbsent("k", "3"));
		Thread.sleep(600);
		assertEquals("2", again.get("k"));
		Thread.sleep(600);
		assertNull(again.get("k"));
		assertNull(again.putIfAbsent("k", "4"));
		map.shutdown();
		try {
			new ExpiringMap<String, String>(-1, null);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("The expiration time must be a positive number.", e.getMessage());
		}
	}

	@Test
	public void timingAndRetryHelpersWork() throws Exception {
		Stopwatch watch = new Stopwatch();
		watch.startNano();
		watch.stopNano();
		watch.startMillis();
		assertTrue(watch.elapsedTime() <= 0);
		Thread.sleep(20);
		watch.stopMillis();
		assertTrue(watch.elapsedTime() >= 20 && watch.elapsedTime() < 10000);

		AtomicInteger calls = new AtomicInteger();
		CallableUtil.retryUntil(5, 1, "never", () -> calls.incrementAndGet() == 3);
		assertEquals(3, calls.get());
		try {
			CallableUtil.retryUntil(2, 1, "not up", () -> false);
			fail();
		} catch (Exception e) {
			assertEquals("not up", e.getMessage());
		}

		TimeSpan span = new TimeSpan(2000L, 1000L);
		assertEquals(1000, span.startTime());
		assertTrue(span.includes(1500));
		assertEquals(1, span.splitByMinutes(1).length);
		assertEquals(2, new TimeSpan(0L, 60 * TimeSpan.ONE_DAY).splitByMinutes(43200).length);
		assertEquals(1, new HashSet<>(List.of(new TimeSpan(1000L, 2000L), new TimeSpan(1000L, 2000L))).size());
		assertTrue(ThreadUtil.getStackTraceForAllThreads().contains(Thread.currentThread().getName()));
		ConcurrentDateFormat format = new ConcurrentDateFormat();
		assertEquals(123456789L, format.parseToMillis(format.format(123456789L)));
	}
}
