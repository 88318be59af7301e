package com.esri.arcgis.discovery.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.esri.arcgis.discovery.util.FileUtil;

public class ZipHelpersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void folderGoesThroughTheWorkspacesAndBack() throws Exception {
		File src = tmp.newFolder("service", "conf").getParentFile();
		FileUtil.writeStringToFile(new File(src, "conf/service.json").getPath(), "{}", true);
		ZipHelper zip = new ZipHelper(tmp.newFolder("work").getPath(), "service", null);
		try {
			zip.getZipFileAsInputStream();
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("Cannot read the zip of"));
		}
		zip.copySourceFolder(src.getPath(), null);
		zip.zipFolderToFile();
		File out = tmp.newFolder("out");
		zip.copyZipFileToDestination(out.getPath());
		File zipped = new File(out, "service.zip");
		assertTrue(zipped.exists());

		// from a file of another name
		File other = new File(tmp.getRoot(), "upload-123.zip");
		Files.copy(zipped.toPath(), other.toPath());
		UnzipHelper unzip = new UnzipHelper(tmp.newFolder("work2").getPath(), "service", null);
		unzip.copySourceZipAsFile(other.getPath());
		unzip.unzipFileToFolder();
		unzip.copyFolderToDestination(new File(tmp.getRoot(), "restored").getPath());
		assertEquals("{}", FileUtil.readFileAsString(new File(tmp.getRoot(), "restored/conf/service.json").getPath()));
		unzip.cleanup();

		// from the zip helper's stream
		UnzipHelper fromStream = new UnzipHelper(tmp.newFolder("work3").getPath(), "service", null);
		try (InputStream in = zip.getZipFileAsInputStream()) {
			fromStream.copySourceZipAsStream(in);
		}
		fromStream.unzipFileToFolder();
		fromStream.copyFolderToDestination(new File(tmp.getRoot(), "restored2").getPath());
		assertEquals("{}", FileUtil.readFileAsString(new File(tmp.getRoot(), "restored2/conf/service.json").getPath()));
		zip.cleanup();
		assertFalse(new File(tmp.getRoot(), "work").list().length > 0);
	}
}
