package com.esri.arcgis.discovery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.rmi.ConnectException;
import java.util.concurrent.ExecutionException;

import org.junit.Test;

public class ExceptionUtilTest {

	@Test
	public void causesAndTextAreFoundThroughTheChain() {
		ConnectException refused = new ConnectException("Connection Refused to host");
		Exception wrapped = new ExecutionException(new RuntimeException("outer", refused));
		assertTrue(ExceptionUtil.isConnectException(wrapped));
		assertSame(refused, ExceptionUtil.getConnectException(wrapped));
		assertSame(refused, ExceptionUtil.getContained(wrapped, IOException.class));
		assertEquals("outer", ExceptionUtil.getActualCause(wrapped).getMessage());
		assertFalse(ExceptionUtil.isInterruptedException(wrapped));
		assertTrue(ExceptionUtil.containsMessage(wrapped, "connection refused"));
		assertEquals("disk full", ExceptionUtil.stripExceptionString(new IOException("java.io.IOException: disk full")));
		assertTrue(ExceptionUtil.getExceptionString(wrapped).contains("Caused by: java.rmi.ConnectException"));
	}
}
