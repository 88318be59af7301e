package com.esri.arcgis.discovery.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.ConnectException;
import java.util.concurrent.ExecutionException;

public class ExceptionUtil {

	/**
	 * Includes the full printed stack trace, with any chained causes.
	 */
	public static String getExceptionString(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
	
	public static String stripExceptionString(Throwable t) {
		String msg = t.getLocalizedMessage();
		return stripExceptionString(msg);
	}
	
	public static String stripExceptionString(String msg) {
		if (msg == null)
			return null;
		
		// Keeps the text after the last "tion:", so "java.io.IOException: disk full" becomes "disk
		// full". Any word ending in "tion:" also matches. With no such marker the whole message is
		// returned, and a null message stays null.
		int index = msg.lastIndexOf("tion:");
		String message = null; 
		if (index != -1)
			message = msg.substring(index+5).trim();
		
		return message != null ? message : msg;
	}
	
	
	public static boolean isInterruptedException(Exception e) {
		Throwable t = e;
		// Walks the cause chain starting from e itself and returns on the first match.
		while (t != null) {
			if(t instanceof InterruptedException) {
				return true;
			}
			t = t.getCause();
		}
		return false;
	}
	
	
	public static InterruptedException getInterruptedException(Exception e) {
		Throwable t = e;
		while (t != null) {
			if(t instanceof InterruptedException) {
				return (InterruptedException)t;
			}
			t = t.getCause();
		}
		return null;
	}
	
	
	/**
	 * @param e the exception
	 * @return The cause of an ExecutionException, 
	 * or the original Exception if it is not an ExecutionException.
	 */
	public static Throwable getActualCause(Exception e) {
		// Unwrap the actual cause of an ExecutionException. getLocalizedMessage()
		// will return the wrapper exception's message, which is not as useful.
		Throwable t = e;
		// Only one level is unwrapped. The result is null if the ExecutionException has no cause.
		if (e instanceof ExecutionException) {
			t = e.getCause();
		}
		return t;
	}
	
	
	public static boolean isConnectException(Exception e) {
		Throwable t = e;
		
		while (t != null) {
			if(t instanceof ConnectException) {
				return true;
			}
			t = t.getCause();
		}
		return false;
	}
	
	
	public static ConnectException getConnectException(Exception e) {
		Throwable t = e;
		
		while (t != null) {
			if(t instanceof ConnectException) {
				return (ConnectException)t;
			}
			t = t.getCause();
		}
		return null;
	}
	
	
	/**
	 * Whether the Throwable, or any of its chained causes, is a specified type of exception.
	 * @param t the exception to test
	 * @param c the exception class for comparison
	 * @return true or false
	 */
	public static boolean contains(Throwable t, Class<?> c) {
		Throwable cause = t;
		while (cause != null) {
			if (c.isInstance(cause)) {
				return true;
			}
			cause = cause.getCause();
		}
		return false;
	}
	
	
	/**
	 * Get the Throwable, or any of its chained causes, that matches the specified type of exception.
	 * @param t the exception to retrieve the match from
	 * @param c the exception class to retrieve
	 * @return matching exception
	 */
	public static Throwable getContained(Throwable t, Class<?> c) {
		Throwable cause = t;
		while (cause != null) {
			if (c.isInstance(cause)) {
				return cause;
			}
			cause = cause.getCause();
		}
		return null;
	}
	
	
	/**
	 * Whether any of the exception caused exception messages match a message.
	 * @param t throwable
	 * @param msg message for match
	 * @return true or false
	 */
	public static boolean containsMessage(Throwable t, String msg) {
		// Both sides are normalized with StringUtil.LOWER before the substring test; causes
		// without a message are skipped.
		msg = StringUtil.normalize(msg, StringUtil.LOWER);
		Throwable cause = t;
		while (cause != null) {
			String causeMsg = cause.getMessage();
			if (causeMsg != null 
					&& StringUtil.normalize(causeMsg, StringUtil.LOWER).contains(msg)) {
				return true;
			}
			cause = cause.getCause();
		}
		return false;
	}
}
