package com.esri.arcgis.discovery.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.esri.arcgis.discovery.lock.filesystem.FSLock;
import com.esri.arcgis.discovery.lock.filesystem.FSLockManagerLinux;

public class EJBRunningTableTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void instancesAreRegisteredAndRecycledOneAtATime() throws Exception {
		EJBRunningTable table = new EJBRunningTable("maps", "World", "MapServer", tmp.getRoot().getPath());
		table.createTable();
		table.registerInstance("ctx-1", "id1");
		table.registerInstance("ctx-2", "id2");
		String[] ids = table.getContextIDs();
		Arrays.sort(ids);
		assertArrayEquals(new String[] { "ctx-1", "ctx-2" }, ids);
		File tableDir = new File(tmp.getRoot(), "ejbs/maps/World.MapServer");

		assertEquals(2, table.beginRecycling());
		assertTrue(table.startInstanceRecycling("id1"));
		assertFalse(table.startInstanceRecycling("id2"));
		assertTrue(new File(tableDir, "Recycling").isDirectory());
		table.registerInstance("ctx-3", "id3");
		assertArrayEquals(new String[] { "ctx-3", "" }, sortedIds(table));
		table.finishInstanceRecycling("id1");
		assertTrue(table.startInstanceRecycling("id2"));
		table.unregisterInstance("id2");
		table.unregisterInstance("id3");
		table.finishInstanceRecycling("id2");
		assertArrayEquals(new String[0], table.getContextIDs());
	}

	private static String[] sortedIds(EJBRunningTable table) throws Exception {
		String[] ids = table.getContextIDs();
		Arrays.sort(ids, (a, b) -> b.compareTo(a));
		return ids;
	}

	@Test
	public void registeringWaitsForTheTableLock() throws Exception {
		EJBRunningTable table = new EJBRunningTable(null, "Geo", "GPServer", tmp.getRoot().getPath());
		table.createTable();
		File folderLock = new File(tmp.getRoot(), "ejbs/Geo.GPServer/folderLock");
		FSLock held = FSLockManagerLinux.tryWriteLock(folderLock.getPath());
		Thread register = new Thread(() -> table.registerInstance("ctx", "id"));
		register.start();
		Thread.sleep(1500);
		assertArrayEquals(new String[0], table.getContextIDs());
		held.release();
		register.join(5000);
		assertArrayEquals(new String[] { "ctx" }, table.getContextIDs());
	}
}
