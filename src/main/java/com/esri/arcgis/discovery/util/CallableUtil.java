package com.esri.arcgis.discovery.util;

import java.util.concurrent.Callable;

public class CallableUtil {

	/**
	 * Call the provided condition every waitBetweenAttemptsInMillis up to maxRetries and then either return or throw an exception if retries are exhausted
	 * 
	 * @param maxRetries
	 * @param waitBetweenAttemptsInMillis
	 * @param errorMessage
	 * @param retryCondition
	 * @throws Exception
	 */
	public static void retryUntil(int maxRetries, int waitBetweenAttemptsInMillis, String errorMessage, Callable<Boolean> retryCondition) throws Exception {
		
		boolean up = false;
		// An exception from the condition counts as not ready. The wait also follows the last
		// failed attempt. If maxRetries <= 0, the condition is never called and the exception is
		// thrown at once.
		for (int retries = 0; retries < maxRetries; retries++) {
			try {
				up = retryCondition.call();
			} catch (Exception e) {
				up = false;
			}
			
			if (up) {
				break;
			}
			
			Thread.sleep(waitBetweenAttemptsInMillis);
		}
		
		if (!up) {
			throw new Exception(errorMessage);
		}
	}
}
