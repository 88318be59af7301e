package com.esri.arcgis.discovery;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommonMessagesTest {

	@Test
	public void codedMessagesComeFromTheBundle() {
		assertEquals(7516, CommonLogCode.RMI_START_FAIL.value());
		assertEquals("Could not start the RMI registry on port 50000.", CommonLogCode.RMI_START_FAIL.params(50000).message());
		assertEquals("Waited 1500 ms for the write lock on 'a.lock' without getting it.",
				CommonMessages.WRITE_LOCK_WAIT_TIME_EXPIRED.getMessage("a.lock", 1500L));
		assertEquals("The parameter 'region' is missing.", CommonLogCode.MISSING_PARAMETER.params("region").message());
	}
}
