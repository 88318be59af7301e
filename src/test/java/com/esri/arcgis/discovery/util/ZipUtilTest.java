package com.esri.arcgis.discovery.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void folderZippedAndUnzippedIsTheSameTree() throws Exception {
		File src = tmp.newFolder("src");
		new File(src, "a/b").mkdirs();
		Files.writeString(new File(src, "top.txt").toPath(), "top");
		Files.writeString(new File(src, "a/b/deep.txt").toPath(), "deep");
		File zip = new File(tmp.getRoot(), "out.zip");
		ZipUtil.zip(src.getPath(), zip.getPath());
		File dest = new File(tmp.getRoot(), "dest");
		ZipUtil.unzip(zip.getPath(), dest.getPath());
		assertEquals("top", Files.readString(new File(dest, "top.txt").toPath()));
		assertEquals("deep", Files.readString(new File(dest, "a/b/deep.txt").toPath()));
	}
}
