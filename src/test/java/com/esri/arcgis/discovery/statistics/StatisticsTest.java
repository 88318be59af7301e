package com.esri.arcgis.discovery.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.util.TimeSpan;

public class StatisticsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static LogMessage event(StatLogCode code, String source, String elapsed) {
		LogMessage m = new LogMessage();
		m.setCode(code.value());
		m.setSource(source);
		m.setElapsed(elapsed);
		return m;
	}

	@Test
	public void storedStatisticsAreReadBackPerSliceAndHost() throws Exception {
		StatisticsStore store = new StatisticsStore(tmp.getRoot().getPath() + "/statistics");
		StatisticsAccumulator accumulator = new StatisticsAccumulator();
		accumulator.addEvent(event(StatLogCode.REQUEST_RECEIVED, "maps/World.MapServer", ""));
		accumulator.addEvent(event(StatLogCode.SUCCESS, "maps/World.MapServer", ""));
		accumulator.addEvent(event(StatLogCode.RESPONSE_TIME, "maps/World.MapServer", "40.0"));
		accumulator.addEvent(event(StatLogCode.SERVICE_CREATED, "maps/World.MapServer", ""));
		accumulator.addEvent(event(StatLogCode.INSTANCES_RUNNING, "maps/World.MapServer", "2"));
		long now = System.currentTimeMillis();
		// a host name with "-2" in it, and a record in each half of the hour before now
		StatisticsWriter writer = store.getWriter("web-2a");
		writer.write(now - 40 * 60000, accumulator.getStatistics());
		accumulator.addEvent(event(StatLogCode.REQUEST_RECEIVED, "maps/World.MapServer", ""));
		accumulator.addEvent(event(StatLogCode.RESPONSE_TIME, "maps/World.MapServer", "20.0"));
		writer.write(now - 10 * 60000, accumulator.getStatistics());

		List<StatisticsReader> readers = store.getReaders(StatType.USAGE_STAT);
		assertEquals(1, readers.size());
		assertEquals("web-2a", readers.get(0).getMachineName());
		TimeSpan[] slices = new TimeSpan(now - 3600000, now).split(2);
		Map<String, ServiceStatistics[]> data = readers.get(0).getData(Set.of("services/maps", "services/other"), slices);
		assertEquals(Set.of("services/maps"), data.keySet());
		ServiceStatistics[] perSlice = data.get("services/maps");
		assertEquals(1, perSlice[0].getTotalRequests());
		assertEquals(40.0, perSlice[0].getResponseTimes().average(), 0);
		assertEquals(2, perSlice[1].getTotalRequests());
		assertEquals(20.0, perSlice[1].getResponseTimes().getMinimum(), 0);

		Map<String, ServiceLifecycleEvents> life = store.getReaders(StatType.LIFECYCLE_STAT).get(0).getLifecycleData(Set.of("services/maps"));
		List<ServiceLifeTimeEvent> events = life.get("services/maps/World.MapServer").getServiceLifetimeEvents();
		assertEquals(1, events.get(0).getEvent());
		assertEquals(2, store.getReaders(StatType.INSTANCE_STAT).size() + store.getReaders(StatType.LIFECYCLE_STAT).size());
	}

	@Test
	public void lineFormatsRoundTripAndBadLinesGiveNull() {
		ServiceStatistics s = new ServiceStatistics("f/s.MapServer");
		s.receievedRequest();
		s.requestFailed();
		s.addWaitTime(3);
		s.addRunningInstances(1);
		s.serviceDeleted();
		assertEquals(s.toString(), ServiceStatistics.fromString(s.toString()).toString());
		assertEquals(s.toUsageString(), ServiceStatistics.fromUsageString(s.toUsageString()).toUsageString());
		assertEquals(s.toInstanceString(), ServiceStatistics.fromInstanceString(s.toInstanceString()).toInstanceString());
		assertEquals(2, ServiceStatistics.fromLifecycleString(s.toLifecycleString()).getServiceLifecycleEvent());
		assertNull(ServiceStatistics.fromUsageString("f/s.MapServer,1,x"));
		assertNull(ServiceStatistics.fromInstanceString("f/s.MapServer,a,b,c,d"));
	}

	@Test
	public void otherCodesAndZeroTimingsAreHandled() {
		StatisticsAccumulator accumulator = new StatisticsAccumulator();
		LogMessage other = new LogMessage();
		other.setCode(9999);
		other.setSource("Server");
		accumulator.addEvent(other);
		accumulator.addEvent(event(StatLogCode.USAGE_TIME, "s", "0.0"));
		assertEquals(1, accumulator.lookupStatistic("s").getUsageTimes().getCount());
	}

	@Test
	public void maximumOfZerosAndNegativesIsRight() {
		Statistic zeros = new Statistic();
		zeros.addValue(0);
		zeros.addValue(0);
		assertEquals(0.0, zeros.getMaximum(), 0);
		Statistic negatives = new Statistic();
		negatives.addValue(-5);
		negatives.addValue(-2);
		assertEquals(-2.0, negatives.getMaximum(), 0);
		Statistic merged = new Statistic();
		merged.mergeStatistic(negatives);
		assertEquals(-2.0, merged.getMaximum(), 0);
	}

	@Test
	public void retentionDeletesOldFilesOfTheHost() throws Exception {
		StatConfig config = StatConfig.fromJSONObject("{\"statisticsDir\":\"" + tmp.getRoot() + "\",\"maxHistory\":3,\"enabled\":true,\"samplingInterval\":5}");
		assertEquals(3, config.getMaxHistory());
		assertEquals(config, StatConfig.fromJSONObject(config.toJSON()));
		StatisticsStore store = new StatisticsStore(config.getStatisticsDir() + "/statistics");
		ServiceStatistics s = new ServiceStatistics("a.MapServer");
		s.receievedRequest();
		store.getWriter("h1").write(1000, Arrays.asList(s));
		store.getWriter("h1-2").write(1000, Arrays.asList(s));
		store.getWriter().write(1000, Arrays.asList(s));
		assertTrue(store.getLastSyncedTime() > 0);
		File dir = new File(store.getPath());
		for (File f : dir.listFiles()) {
			f.setLastModified(System.currentTimeMillis() - 4 * TimeSpan.ONE_DAY);
		}
		store.getCompactorFor("h1").deleteOlderThan(config.getMaxHistory());
		String[] left = dir.list();
		Arrays.sort(left);
		assertEquals(4, left.length);
		// the files of host "h1-2" are not host "h1"'s
		assertEquals(2, Arrays.stream(left).filter(n -> n.startsWith("h1-2-")).count());
		assertEquals(Set.of("a", "b"), new Filter("{\"machines\":[\"b\",\"a\",\"a\"]}").getMachineNames());
	}
}
