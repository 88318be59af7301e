package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.statistics.IntervalTracker;
import com.esri.arcgis.discovery.statistics.ServiceStatistics;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.statistics.StatisticsAccumulator;
import com.esri.arcgis.discovery.util.Args;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnectionNotification;

/**
 * A logger class used for writing log messages to an attached LogService
 * 
 */
public class Logger {

	/**
	 * Code attached to the logger's own debug output and to the missing-resource warning, so these
	 * can be told apart from LogCode messages.
	 */
	public static final int INTERNAL_DEBUG_INFO = 9999;

	private String name = null;
	private String pid = null;
	private LogServiceMXBean logService = null;
	// default to Debug
	private Level level = Level.DEBUG;
	private LogServiceNotificationListener logServiceNotificationListener = new LogServiceNotificationListener();
	private LogConfig logConfig = null;

	/**
	 * Unbounded, so logging calls never block. LoggerThread is the only consumer, so messages
	 * reach the service in the order they were queued.
	 */
	private BlockingQueue<LogMessage> queue = new LinkedBlockingQueue<LogMessage>();
	private LoggerThread thread = new LoggerThread();
	private volatile boolean bStopThread = false;
	private String userName = System.getProperty("user.name");
	private boolean statsOn = true;
	
	private String defaultLogHomeDir = null;
	private String etcDir = null;
	private String defaultStatsDir = null;
	
	/**
	 * Creates an object used to log messages. Do not call directly. Use LoggerFactory.getLogger() instead.
	 * @param name
	 * @param defaultLogHomeDir
	 * @param etcDir
	 * @param defaultStatsDir
	 */
	protected Logger(String name, String defaultLogHomeDir, String etcDir, String defaultStatsDir) {
		Args.checkForNull("name", name);
		Args.checkForNull("defaultLogHomeDir", defaultLogHomeDir);
		// defaultStatsDir is not checked and may be null.
		Args.checkForNull("etcDir", etcDir);
		
		this.defaultLogHomeDir = defaultLogHomeDir;
		this.defaultStatsDir = defaultStatsDir;
		this.name = name;
		this.etcDir = etcDir;
		// Daemon, so a logger never keeps the JVM alive.
		thread.setDaemon(true);
		thread.start();
		init();
	}
	
	/**
	 * Connects lazily. If that fails, falls back to a default config built from the directories,
	 * and returns null only when there is no default home directory.
	 */
	public LogConfig getConfig() {
		if (logService == null || logConfig == null) {
			try {
				connect();
			} catch (Exception e) {
				// fall back to the default configuration if we can't connect
				if (defaultLogHomeDir == null) {
					return null;
				}
				logConfig = LogConfig.defaultLogConfig(defaultLogHomeDir, defaultStatsDir);
				level = logConfig.getLogLevel();
				statsOn = true;
			}
		}
		return logConfig;
	}
	
	public Level getLevel() {
		if (logService == null || level == null) {
			try {
				connect();
			} catch (Exception e) {
				// Connection failed, so take the level from getConfig(), which may build the
				// default config.
				level = getConfig().getLogLevel();
			}
		}
		return level;
	}

	/**
	 * IMPSTAT always passes and STAT follows statsOn. Other levels pass when the current level
	 * compares at or above them, so the outcome depends on Level's ordering.
	 */
	public boolean isLoggable(Level level) {
		
		if (level == Level.IMPSTAT) 
			return true;
		
		if (level == Level.STAT) {
			return statsOn;
		}

		return (this.level.compareTo(level) >=0);
	}
	

	/**
	 * Log statistics with the specified source string.
	 * @param code
	 * @param source
	 */
	public void stat(StatLogCode code, String source)
	{
		stat(code, source, 0);
	}
	
	/**
	 * Log statistics with the specified source string and elapsed time.
	 * @param code
	 * @param source
	 * @param elapsed
	 */
	public void stat(StatLogCode code, String source, double elapsed)
	{
		// Skips the resource check in log(); source becomes the message source.
		logPrivate(Level.IMPSTAT, code.value(), null, null, elapsed, code.message(), source);
	}
	
	/**
	 * Log the message for the specified exception with the specified Level and LogCode
	 * @param level
	 * @param code
	 * @param t
	 */
	public void log(Level level, LogCode code, Throwable t) {
		// A null localized message is appended as the text "null". The stack trace follows at
		// DEBUG and is dropped unless DEBUG is loggable.
		log(level, code, new String[]{t.getLocalizedMessage()});
		debugPrivate(t);
	}
	
	/**
	 * Log the specified messages with the specified Level and a LogCode.
	 * @param level
	 * @param code
	 * @param messages
	 */
	public void log(Level level, LogCode code, String... messages) {		
		log(level, code, null, null, 0.0, messages);
	}

	/**
	 * Log the specified messages with the specified Level and a LogCode.
	 * @param level
	 * @param code
	 * @param elapsed
	 * @param messages
	 */
	public void log(Level level, LogCode code, double elapsed, String... messages) {		
		log(level, code, null, null, elapsed, messages);
	}
	
	/**
	 * Log the specified messages with the specified Level and a LogCode.
	 * @param level
	 * @param code
	 * @param username
	 * @param elapsed
	 * @param messages
	 */
	public void log(Level level, LogCode code, String username, double elapsed, String... messages) {		
		log(level, code, null, username, elapsed, messages);
	}

	/**
	 * Log the specified messages with the specified Level, a LogCode and an optional calling method name.
	 * The log message generated combines the information from the code (LogCode.message()) with the specified messages.
	 * @param level
	 * @param code
	 * @param methodName
	 * @param user
	 * @param elapsed
	 * @param messages - optional additional context information about this log message.
	 */
	public void log(Level level, 
			        LogCode code, 
			        String methodName, 
			        String user, 
			        double elapsed,
			        String... messages) {
		Args.checkForNull("level", level);
		Args.checkForNull("code", code);
		
		if (!isLoggable(level))
			return;
		
		int codeValue = code.value();
		String initialMessage = code.message();
		// A message text that begins with the code's own name means the resource lookup fell back.
		// A warning is queued, but the message is still logged below. Code 9000 is exempt.
		if (initialMessage.startsWith(code.toString()) && codeValue != 9000)
			logPrivate(Level.WARNING, INTERNAL_DEBUG_INFO, null, null, -1.0,
		       "Unable to find '" + code.toString() + "' message in resource file.");

		StringBuilder sb = new StringBuilder(initialMessage);
		if (messages != null) {
			for (String msg : messages) {
				// Each extra message gets a leading space: "Started" with {"a","b"} gives "Started
				// a b".
				sb.append(" " + msg);
			}
		}

		String message = sb.toString();

		logPrivate(level, codeValue, methodName, user, elapsed, message);

	}
	
	/**
	 * Log the specified message as an internal debugging message.
	 * @param message
	 */
	public void debug(String message) {
		logPrivate(Level.DEBUG, INTERNAL_DEBUG_INFO, null, null, -1.0, message);
	}
	
	public void debug(Throwable e) {
		if (isLoggable(Level.DEBUG))
			debugPrivate(e);
	}
	
	private void debugPrivate(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		logPrivate(Level.DEBUG, INTERNAL_DEBUG_INFO, null, null, -1.0, sw.toString());
	}

	// Private helpers and classes. 		
	private void logPrivate(Level level, 
			               int code, 
			               String methodName, 
			               String user,
			               double elapsed,
			               String message) {
		logPrivate(level, code, methodName, user, elapsed, message, name);
	}

	private void logPrivate(Level level, 
                            int code, 
                            String methodName, 
                            String user,
                            double elapsed,
                            String message, String source) {

		// Checked again because debug() and stat() reach here without the check in log().
		if (!isLoggable(level))
			return;
		
		LogMessage lMsg = new LogMessage();

		lMsg.setProcess(pid);
		lMsg.setThread(String.valueOf(Thread.currentThread().getId()));
		// Only statistics keep the caller's source; everything else is tagged with the logger
		// name.
		if (level.equals(Level.STAT) || level.equals(Level.IMPSTAT)) {
			lMsg.setSource(source);
		} else {
			lMsg.setSource(name);
		}
		lMsg.setLevel(level);
		lMsg.setCode(code);
		lMsg.setMessage(message != null ? message : "");
		lMsg.setMethodName(methodName != null ? methodName : "");
		lMsg.setUser(user != null ? user : "");
		
		// Negative values, such as the -1.0 passed by debug paths, leave elapsed unset; so does 0
		// outside statistics, where a 0 ms timing still counts.
		if (elapsed > 0 || (elapsed == 0 && (level.equals(Level.STAT) || level.equals(Level.IMPSTAT)))) lMsg.setElapsed(String.valueOf(elapsed));

		queue.add(lMsg);
	}

	private void init() {
		// get pid.
		String pidAndMachine = ManagementFactory.getRuntimeMXBean().getName();
		if (pidAndMachine != null) {
			// The runtime name is usually "pid@host"; the part before '@' is kept.
			pid = pidAndMachine.split("@", 0)[0];
		}
	}

	/**
	 * Synchronized so the logger thread and getConfig()/getLevel() callers cannot look up the
	 * service at the same time. Returns at once if already connected and throws on failure; every
	 * caller catches it.
	 */
	private synchronized void connect() {

		// check if we're already connected
		if (logService != null) {
			return;
		}

		logService = LogService.getLogServiceMXBean(logServiceNotificationListener, etcDir);
		if (logService != null) {
			logConfig = logService.getConfiguration();
			this.level = logConfig.getLogLevel();
			statsOn = logConfig.getStatConfig() != null && logConfig.getStatConfig().getStatsEnabled();
		} else {
			// we don't have a log service - throw an exception
			throw new RuntimeException("Unable to connect to Log Service");
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// The loop sees the flag only after its current poll returns, up to one minute later.
		bStopThread = true;
		super.finalize();
	}

	private class LoggerThread extends Thread {

		private StatisticsAccumulator statsAccumulator = new StatisticsAccumulator();
		private IntervalTracker statsInterval = new IntervalTracker();
		private IntervalTracker logServiceInterval = new IntervalTracker();

		public LoggerThread() {
			this.setDaemon(true);
		}
		

		private void send(LogMessage message) {
			
			// Statistics never go through logService.log(); they are batched. STAT is dropped
			// while stats are off, but IMPSTAT is always counted.
			if (message.getLevel() == Level.STAT || message.getLevel() == Level.IMPSTAT) {
				if (message.getLevel() == Level.STAT && !statsOn)
					return;
				// The accumulator is shared with the stop notification's push, so both hold this lock.
				synchronized (this) {
					statsAccumulator.addEvent(message);
				}
				pushStatistics(false);
				return;
			}

			try {
				if (logService == null) {
					connect();
				}
				logService.log(message);
				pushStatistics(false);
			} catch (Exception e) {
				// There was an error sending the message.
				// Try to reconnect later.
				logService = null;
				System.out.println(CommonLogCode.LOG_SVC_CONNXN_FAIL.message());
				System.out.print("\t" + message.toString());
			}
		}

		@Override
		public void run() {
		    try {
		    	try {
		    		// A failure here is ignored; the loop and send() retry later.
		    		connect();
		    	} catch (Exception e) {
		    		// ignore
		    	}
				logServiceInterval.setInterval(1, TimeUnit.MINUTES);
				statsInterval.setInterval(5, TimeUnit.SECONDS);
				while (!bStopThread) {
					try {
						// Check if it's time to reconnect.
						if (logServiceInterval.getNextIntervalTime() <= System.currentTimeMillis()) {
							connect();
							// Reached only when connect() returns, so after a failure the schedule
							// is not advanced and the next pass tries again.
							logServiceInterval.advanceIntervalTime();
						}
					} catch (Exception e) {
						// ignore
					}
					// Wait for something to send.
					LogMessage lMsg = queue.poll(1, TimeUnit.MINUTES);
					if (lMsg != null) {
						send(lMsg);
					} else {
						pushStatistics(false);
					}
				}
			} catch (InterruptedException e) {
				// thread interrupted. exit.
				System.out.println("--interrupted--");
			}
			
		}

		synchronized void pushStatistics(boolean forced) {

			// Pushes at most once per 5-second interval unless forced. An empty batch sends
			// nothing.
			if (forced || statsInterval.getNextIntervalTime() <= System.currentTimeMillis()) {

				List<ServiceStatistics> statistics = statsAccumulator.getStatistics();
				if (statistics.isEmpty())
					return;

				try {
					if (Logger.this.logService == null) {
						connect();
					}
					logService.addStatistics(statistics);
					// Reset only after a successful send, so a failed batch is kept and resent
					// with later events.
					statsAccumulator.resetStatistics();
					statsInterval.advanceIntervalTime();
				} catch (Exception e) {
					System.out.print("WARNING: Could not connect to statistics service.\n");
					e.printStackTrace();
				}

			}


		}
		
	}

	// handle changes to the logging config notifications
	private class LogServiceNotificationListener implements NotificationListener {

		@Override
		public void handleNotification(Notification notification, Object ignored) {

			if (notification instanceof AttributeChangeNotification) {
				AttributeChangeNotification changeNotification = (AttributeChangeNotification) notification;

				// Replaces the whole config. A missing stat config turns STAT logging off.
				Logger.this.logConfig = (LogConfig) changeNotification.getNewValue();
				Logger.this.level = Logger.this.logConfig.getLogLevel();
				Logger.this.statsOn = Logger.this.logConfig.getStatConfig() == null 
						? false : Logger.this.logConfig.getStatConfig().getStatsEnabled();
			}
			
			// check the Log Service JMX connection status: 
			if (notification instanceof JMXConnectionNotification) {
				if (JMXConnectionNotification.CLOSED.equals(notification.getType())) {
					System.out.println("JMX Closed");
					// Next send or statistics push will reconnect.
					Logger.this.logService = null;
				}
				return;
			}
			
			if (notification.getType().equals("com.esri.arcgis.discovery.logging.LogService.STOP")) {
				// On service stop, flush statistics now, ignoring the interval.
				thread.pushStatistics(true);  // Write out statistics
			}
		}

	}

}
