package com.esri.arcgis.discovery.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Exploded, compact and compact v2 caches built in a temporary folder and read back.
 */
public class TileReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3 };
	static final byte[] JPG = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 4, 5, 6, 7 };

	private static byte[] readAll(Tile tile) throws Exception {
		try (Tile t = tile) {
			return t.readAllBytes();
		}
	}

	/** Handles this process has open on the file, also after the file was deleted. */
	public static long openHandlesOn(File file) throws Exception {
		try (var fds = Files.list(Path.of("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().startsWith(file.getPath());
				} catch (Exception e) {
					return false;
				}
			}).count();
		}
	}

	@Test
	public void explodedTilesAreReadWithTheirTypes() throws Exception {
		File level = tmp.newFolder("cache", "World", "Layers", "_alllayers", "L03", "R0000000a");
		Files.write(new File(level, "C0000000b.jpg").toPath(), JPG);
		Files.write(new File(level.getParentFile(), "blank.jpg").toPath(), PNG);
		ExplodedTileReader reader = new ExplodedTileReader(tmp.getRoot() + "/cache", "World/Layers", "JPEG", null);
		Tile tile = reader.readMapTile(null, 3, 10, 11);
		assertEquals("image/jpeg", tile.getContentType());
		assertEquals(JPG.length, tile.getContentLength());
		assertArrayEquals(JPG, readAll(tile));
		assertNull(reader.readMapTile(null, 3, 10, 12));
		assertEquals("image/jpeg", reader.readBlankMissingMapTile(null, 3, 10, 12).getContentType());
	}

	@Test
	public void compactBundleTilesAreReadAndSkippedWithinTheTile() throws Exception {
		File level = tmp.newFolder("cache", "_alllayers", "L02");
		// tile at row 1, col 2 of bundle R0000C0000: its index record is column-major
		ByteBuffer bundle = ByteBuffer.allocate(60 + 4 + PNG.length + 4 + JPG.length).order(ByteOrder.LITTLE_ENDIAN);
		bundle.position(60).putInt(PNG.length).put(PNG).putInt(JPG.length).put(JPG);
		Files.write(new File(level, "R0000C0000.bundle").toPath(), bundle.array());
		ByteBuffer index = ByteBuffer.allocate(16 + 128 * 128 * 5).order(ByteOrder.LITTLE_ENDIAN);
		index.putInt(16 + (2 * 128 + 1) * 5, 60).putInt(16 + (0 * 128 + 5) * 5, 64 + PNG.length);
		Files.write(new File(level, "R0000C0000.bundlx").toPath(), index.array());
		CompactTileReader reader = new CompactTileReader(tmp.getRoot() + "/cache", "", "mixed", null);

		Tile png = reader.readMapTile(null, 2, 1, 2);
		assertEquals("image/png", png.getContentType());
		assertArrayEquals(PNG, readAll(png));
		Tile jpg = reader.readMapTile(null, 2, 5, 0);
		assertEquals("image/jpeg", jpg.getContentType());
		assertEquals(3, jpg.skip(3));
		assertEquals(JPG.length - 3, jpg.available());
		assertEquals(JPG.length - 3, jpg.skip(100));
		assertEquals(-1, jpg.read());
		jpg.close();

		File bundleFile = new File(level, "R0000C0000.bundle");
		try {
			reader.readMapTile(null, 2, 0, -1);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals(0, openHandlesOn(bundleFile));
		}
		new File(level, "R0000C0000.bundlx").delete();
		assertNull(reader.readMapTile(null, 2, 1, 2));
		assertEquals(0, openHandlesOn(bundleFile));
	}

	@Test
	public void compactV2TilesComeFromTheBundleIndex() throws Exception {
		File level = tmp.newFolder("cache", "_alllayers", "L00");
		int row = 1, col = 3, dataAt = 64 + 128 * 128 * 8;
		// larger than the 8192 bytes that readAllBytes asks for at first
		byte[] big = Arrays.copyOf(PNG, 20000);
		ByteBuffer bundle = ByteBuffer.allocate(dataAt + big.length).order(ByteOrder.LITTLE_ENDIAN);
		bundle.putLong(64 + (128 * row + col) * 8, dataAt | ((long) big.length << 40));
		bundle.position(dataAt).put(big);
		Files.write(new File(level, "R0000C0000.bundle").toPath(), bundle.array());
		CompactV2TileReader reader = new CompactV2TileReader(tmp.getRoot() + "/cache", "", "png", null);
		Tile tile = reader.readMapTile(null, 0, row, col);
		byte[] read = readAll(tile);
		assertArrayEquals(big, read);
		assertEquals("image/png", tile.getContentType());
		assertNull(reader.readMapTile(null, 0, row, col + 1));
		assertEquals(0x0605L, reader.toLong(new byte[] { 9, 5, 6 }, 1, 2));
	}
}
