package com.esri.arcgis.discovery.logging.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.impl.LogMessage;

public class LogQueryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String home, etc;

	private static String record(String time, Level level, int code, String source, String pid, String text) {
		LogMessage m = new LogMessage(0);
		m.setTime(time);
		m.setLevel(level);
		m.setCode(code);
		m.setSource(source);
		m.setProcess(pid);
		m.setMessage(text);
		return m.toString();
	}

	@Before
	public void makeLogs() throws Exception {
		home = tmp.newFolder("logs", "host1").getPath();
		etc = tmp.newFolder("etc").getPath();
		File server = new File(home, "server"), service = new File(home, "services/maps/World.MapServer");
		server.mkdirs();
		service.mkdirs();
		Files.writeString(new File(server, "server-1.log").toPath(),
				record("2026-01-01T10:00:00,5", Level.SEVERE, 100, "Server", "11", "s1")
				+ record("2026-01-01T10:00:01,0", Level.INFO, 101, "Admin", "12", "s2")
				+ record("2026-01-01T10:00:02,0", Level.FINE, 102, "Server", "11", "s3"));
		Files.writeString(new File(service, "service-1.log").toPath(),
				record("2026-01-01T10:00:00,10", Level.WARNING, 200, "maps/World.MapServer", "13", "w1"));
	}

	private List<String> run(Long start, Long end, Level level, String filter, Integer limit) throws Exception {
		LogQueryResponse response = new LogQuery(new LogQueryRequest(start, end, level, filter, limit, false), home, etc).execute();
		assertEquals(response.getMessages().size(), response.getMessageCount());
		return response.getMessages().stream().map(LogMessage::getMessage).collect(Collectors.toList());
	}

	@Test
	public void filtersPickMessagesNewestFirst() throws Exception {
		assertEquals(List.of("s3", "s2", "w1", "s1"), run(null, null, Level.DEBUG, null, null));
		assertEquals(List.of("w1", "s1"), run(null, null, null, null, null)); // WARNING by default
		assertEquals(List.of("s3", "s1"), run(null, null, Level.DEBUG, "{\"server\":\"*\",\"processIds\":[11]}", null));
		assertEquals(List.of("s2", "s1"), run(null, null, Level.DEBUG, "{\"codes\":[\"100-101\"]}", null));
		assertEquals(2, new LogQueryFilter("{\"codes\":[\"2147483646-2147483647\"]}").getCodes().size());
		assertEquals(List.of("s2"), run(null, null, Level.DEBUG, "{\"server\":[\"Admin\"]}", null));
		long from = LogMessage.timeFromFormattedString("2026-01-01T10:00:00,6");
		long to = LogMessage.timeFromFormattedString("2026-01-01T10:00:01,0");
		assertEquals(List.of("s2", "w1"), run(from, to, Level.DEBUG, null, null));
	}

	@Test
	public void serviceNamedWithFolderButNoTypeIsFound() throws Exception {
		assertEquals(List.of("w1"), run(null, null, Level.DEBUG, "{\"services\":[\"maps/World\"]}", null));
		assertEquals(List.of("w1"), run(null, null, Level.DEBUG, "{\"services\":[\"maps/World.MapServer\"]}", null));
	}

	@Test
	public void pagingSaysWhetherMoreIsLeft() throws Exception {
		LogQueryResponse page = new LogQuery(new LogQueryRequest(null, null, Level.DEBUG, (String) null, 2, false), home, etc).execute();
		assertEquals(2, page.getMessageCount());
		assertTrue(page.hasMore());
		assertFalse(new LogQuery(new LogQueryRequest(null, null, Level.DEBUG, (String) null, 4, false), home, etc).execute().hasMore());
		assertFalse(new LogQuery(new LogQueryRequest(null, null, Level.DEBUG, (String) null, 10, false), home, etc).execute().hasMore());
	}
}
