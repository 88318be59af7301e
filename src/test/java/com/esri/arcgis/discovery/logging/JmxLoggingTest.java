package com.esri.arcgis.discovery.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.logging.query.LogQuery;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.JMXServerController;
import com.esri.arcgis.discovery.util.RMIUtil;

/**
 * The central log service over a real JMX connection on loopback: loggers write through it, it is
 * reconfigured remotely, and statistics reach the store.
 */
public class JmxLoggingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void loggersWriteThroughTheServiceAndFollowRemoteConfiguration() throws Exception {
		String etc = tmp.newFolder("etc").getPath(), logs = tmp.newFolder("logs").getPath(), stats = tmp.newFolder("stats").getPath();
		JMXServerController jmx = new JMXServerController();
		jmx.start(etc);
		String port = RMIUtil.readRMIProperties(etc).getProperty("JmxRmiPort");
		// no settings file and no settings given: the service starts without statistics settings
		jmx.createLogService(null, new File(etc, "arcgis-logsettings.json").getPath(), logs, stats);
		String hostLogs = logs + File.separator + IPUtil.getFQLocalHost();

		Logger logger = LoggerFactory.getAdminLogger(logs, etc, stats);
		assertNotNull(logger.getConfig());
		assertFalse(logger.isLoggable(Level.STAT));
		logger.log(Level.WARNING, new LogCode.DebugLogCode("first <one>"));
		Thread worker = new Thread(() -> logger.log(Level.SEVERE, new LogCode.DebugLogCode("from worker")));
		// records of one millisecond keep the file's order: the worker's record gets a later time
		Thread.sleep(2);
		worker.start();
		worker.join();
		waitFor(() -> query(hostLogs, etc).size() == 2);
		List<LogMessage> messages = query(hostLogs, etc);
		assertEquals("from worker", messages.get(0).getMessage());
		assertEquals(String.valueOf(worker.getId()), messages.get(0).getThread());
		assertEquals("first <one>", messages.get(1).getMessage());
		assertEquals("Admin", messages.get(1).getSource());

		// remote reconfiguration
		LogServiceMXBean bean = LogService.getLogServiceMXBean(etc);
		LogConfig config = bean.getConfiguration();
		config.setLogLevel(Level.DEBUG);
		config.setMaxLogFileSize(3);
		config.setLicenseInfo("{\"edition\":{\"name\":\"Standard\",\"version\":\"1\",\"expiration\":\"never\"}}");
		StatConfig statConfig = StatConfig.defaultStatConfig(stats);
		statConfig.setStatsEnabled(true);
		config.setStatConfig(statConfig);
		bean.configure(config);
		assertEquals(3, bean.getConfiguration().getMaxLogFileSize());
		assertNotNull(bean.getConfiguration().getLicenseInfo());
		String info = Files.readString(new File(hostLogs, "info.log").toPath());
		assertTrue(info, info.contains("Edition: Standard 1 never"));
		// a changed licence is applied
		config.setLicenseInfo("{\"edition\":{\"name\":\"Advanced\",\"version\":\"2\",\"expiration\":\"never\"}}");
		bean.configure(config);
		assertTrue(bean.getConfiguration().getLicenseInfo().contains("Advanced"));
		info = Files.readString(new File(hostLogs, "info.log").toPath());
		assertTrue(info, info.contains("Edition: Advanced 2 never"));
		waitFor(() -> logger.getLevel() == Level.DEBUG && logger.isLoggable(Level.STAT));

		// statistics: a request and a 0 ms response, sent on the logger's next 5 s boundary
		logger.stat(StatLogCode.REQUEST_RECEIVED, "maps/World.MapServer");
		logger.stat(StatLogCode.RESPONSE_TIME, "maps/World.MapServer", 0);
		Thread.sleep(5100);
		logger.debug("now shown");
		// the logger's thread sends the statistics after "now shown", before the next message
		logger.debug("after the statistics");
		waitFor(() -> query(hostLogs, etc).stream().anyMatch(m -> m.getMessage().equals("after the statistics")));

		jmx.destroyLogService(etc);
		File[] usage = new File(stats, "statistics").listFiles((d, n) -> n.endsWith(".dat-u"));
		assertEquals(1, usage.length);
		String line = Files.readString(usage[0].toPath()).trim();
		assertTrue(line, line.matches("\\d+,maps/World\\.MapServer,1,0,0,0,0,.*,0\\.0,0\\.0,0\\.0,1"));
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Statistics")));

		// the registry that start created goes with stop, so the next start takes the same port
		jmx.stop();
		waitFor(() -> IPUtil.isPortAvailable(Integer.parseInt(port)));
		JMXServerController again = new JMXServerController();
		again.start(etc);
		assertEquals(port, RMIUtil.readRMIProperties(etc).getProperty("JmxRmiPort"));
		again.stop();
	}

	private static List<LogMessage> query(String hostLogs, String etc) {
		try {
			return new LogQuery(new LogQueryRequest(null, null, Level.DEBUG, (String) null, null, false), hostLogs, etc).getMessages();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
