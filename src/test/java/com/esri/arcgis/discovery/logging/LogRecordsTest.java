package com.esri.arcgis.discovery.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.esri.arcgis.discovery.logging.impl.LogCodeImpl;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.logging.impl.LogService;

public class LogRecordsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void serviceWritesRecordsToFileWithoutJmx() throws Exception {
		String logs = tmp.newFolder("logs").getPath();
		LogService service = new LogService(new File(tmp.getRoot(), "settings.json").getPath(), logs, tmp.newFolder("stats").getPath(), "host1");
		LogMessage message = new LogMessage();
		message.setLevel(Level.SEVERE);
		message.setCode(42);
		message.setMessage("disk a<b & c>d");
		assertEquals(Level.VERBOSE, service.log(message));
		Thread[] notifier = new Thread[1];
		CountDownLatch stopped = new CountDownLatch(1);
		service.addNotificationListener((n, handback) -> {
			notifier[0] = Thread.currentThread();
			stopped.countDown();
		}, null, null);
		service.stop();
		assertTrue(stopped.await(5, TimeUnit.SECONDS));
		// the notifying thread does not keep the JVM up
		assertTrue(notifier[0].isDaemon());
		File[] files = new File(logs, "host1/server").listFiles();
		String text = Files.readString(files[0].toPath());
		assertTrue(text, text.contains("code=\"42\"") && text.contains(">disk a&lt;b &amp; c&gt;d</Msg>"));
		assertTrue(new File(logs, "host1/info.log").exists());
	}

	@Test
	public void messageGoesToTextAndJsonAndBack() {
		LogMessage m = new LogMessage();
		m.setLevel(Level.WARNING);
		m.setCode(7);
		m.setSource("maps/World.MapServer");
		m.setMessage("a <tag> & more\nsecond line");
		m.setElapsed("1.5");
		LogMessage back = LogMessage.fromString(m.toString());
		assertEquals(m.getMessage(), back.getMessage());
		assertEquals(m.getMillis(), back.getMillis());
		assertEquals(Level.WARNING, back.getLevel());
		assertEquals("maps/World.MapServer", back.getSource());

		JSONObject json = new JSONObject(LogMessage.toJSON(m).toString());
		assertEquals("WARNING", json.getString("type"));
		LogMessage fromJson = LogMessage.fromJSON(json);
		assertEquals(m.getMessage(), fromJson.getMessage());
		assertEquals(7, fromJson.getCode());
		assertEquals(null, LogMessage.fromString("not a record"));
	}

	@Test
	public void newerMessagesSortFirstByTime() {
		LogMessage five = new LogMessage(0), ten = new LogMessage(0);
		five.setTime("2026-01-01T10:00:00,5");
		ten.setTime("2026-01-01T10:00:00,10");
		List<LogMessage> list = new ArrayList<>(Arrays.asList(five, ten));
		Collections.sort(list);
		assertEquals(ten, list.get(0));
	}

	@Test
	public void settingsGoToJsonAndBack() {
		LogConfig config = LogConfig.defaultLogConfig(tmp.getRoot().getPath(), tmp.getRoot().getPath());
		config.setLogLevel(Level.FINE);
		config.setMaxLogFileSize(25);
		config.setLicenseInfo("{\"edition\":{}}");
		LogConfig back = LogConfig.fromJSONString(config.toJSON().toString());
		assertEquals(Level.FINE, back.getLogLevel());
		assertEquals(25, back.getMaxLogFileSize());
		assertEquals("{\"edition\":{}}", back.getLicenseInfo());
		assertEquals(config.getStatConfig(), back.getStatConfig());
		assertEquals(Level.SEVERE, Level.parse("ERROR"));
	}

	@Test
	public void codeWithoutBundleEntryFallsBackToKeyAndArguments() {
		LogCodeImpl code = new LogCodeImpl(1, "NO_SUCH_KEY");
		code.params("port", 8080, null);
		assertEquals("NO_SUCH_KEY port8080", code.message(java.util.ResourceBundle.getBundle("com.esri.arcgis.discovery.messages")));
	}
}
