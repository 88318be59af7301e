package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.Version;
import org.json.JSONObject;
import com.esri.arcgis.discovery.lock.filesystem.LockUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.statistics.IntervalTracker;
import com.esri.arcgis.discovery.statistics.ServiceStatistics;
import com.esri.arcgis.discovery.statistics.StatCompactor;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.statistics.StatisticsAccumulator;
import com.esri.arcgis.discovery.statistics.StatisticsStore;
import com.esri.arcgis.discovery.statistics.StatisticsWriter;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.JMXServerController;
import com.esri.arcgis.discovery.util.ProcessUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.AttributeChangeNotification;
import javax.management.JMX;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

/** The LogService is a concrete implementation of the LogServiceMXBean
 * The log service provides access to the logging service by getting the
 * mbean, obtaining a proxy to the service and calling the exposed methods. It also
 * exposes the logging service as an mbean, allowing remote configuration
 * of the service to take place. Finally, it broadcasts notifications to 
 * any listeners who connected to the service. 
 *
 * Notifications are broadcast for the following:
 *  - stop
 *  - configuration is changed
 *
 */
public class LogService extends NotificationBroadcasterSupport implements
		LogServiceMXBean {

	/** used when sending an mbean notification that the log service is stopping */
	public static final String NOTIFY_STOP = "com.esri.arcgis.discovery.logging.LogService.STOP";

	/**
	 * 1024 * 1024. The handler below rotates over up to 1000 files, each limited to
	 * getMaxLogFileSize() MB. For example, 2 MB gives a 2097152-byte limit.
	 */
	private static final int BYTES_PER_MB = 1048576;
	
	private static final String LOG_CONFIG_FILE = "arcgis-logsettings.json";
	/**
	 * String.format turns "%%g" into "%g", which FileHandler later replaces with the rotation
	 * generation. For example, process id 4321 gives "server-<timestamp>-4321-0.%g.log".
	 */
	private static final String LOG_FILE_PATTERN = "server-%s-%s-%d.%%g.log";
	private static final String DATETIME_FORMAT = "yyyyMMdd.HHmmss";
	private String machineName = null;
	private LogConfig logConfig = null;
	private Logger jLogger = null;
	private long startupTime = -1;
	private String startupTimestamp = null;
	private String infoLogPath = null;

	private int sequenceNumber = 0;
	/**
	 * Shared by all instances and by the static proxy lookups. stop() clears it so the next lookup
	 * reconnects.
	 */
	private static JMXConnector conn = null;
	
	//Statistics Fields
	private boolean statsEnabled = false;
	private IntervalTracker statsWriteInterval = new IntervalTracker();
	private StatisticsStore statStore = null;
	private Timer statsWriteTimer = null;
	private Timer statsCleanerTimer = null;
	private StatisticsAccumulator statsAccumulator = new StatisticsAccumulator();
	
	private String logConfigFilePath = null;
	
	//The default log home dir if no config file exists.
	private String defaultLogHomeDir = null;
	private String defaultStatsDir = null;

	/**
	 * Constructor.  If no configuration file exists, a default LogConfig is written using the default log home dir.
	 * 
	 * @param logConfigFilePath Path to log configuration file
	 * @param defaultLogHomeDir Default logging home directory
	 * @param defaultStatsDir Default statistics directory
	 * @param hostname Machine name; if null, the local host name is used
	 */
	public LogService(String logConfigFilePath, String defaultLogHomeDir, String defaultStatsDir, String hostname){

		// Notifications are delivered on daemon pool threads, so a slow listener does not block
		// configure() or stop(), and the pool does not keep the JVM up.
		super(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		
		Args.checkForNull("logConfigFilePath", logConfigFilePath);
		Args.checkForNull("defaultLogHomeDir", defaultLogHomeDir);
		
		this.logConfigFilePath = logConfigFilePath;
	
		this.defaultLogHomeDir = defaultLogHomeDir;
		this.defaultStatsDir = defaultStatsDir;
		
		this.machineName = hostname;

		init();

	}
	
	/**
	 * Updates the log configuration and notifies of any changes.
	 * 
	 * @param logConfig
	 */
	public void configure(LogConfig logConfig) {

	
		try {
		
			// The config file is written before init() runs because init() rereads it. The old
			// config is captured first so the notification carries both the old and the new
			// values.
			LogConfig origLogConfig = this.logConfig;
		
			// create a record of the logging configuration
			LockUtil.lockAndWriteFile(logConfig.toJSON().toString(2), logConfigFilePath);
			
			// if any of the following changes, reinit the log file
			// log dir, max log file size, error report count, machine name, stats config
			if (!origLogConfig.getLogDir().equalsIgnoreCase(logConfig.getLogDir())
					|| origLogConfig.getMaxLogFileSize() != logConfig.getMaxLogFileSize()
					|| origLogConfig.getMaxErrReportFileCount() != logConfig.getMaxErrReportFileCount()
					|| !machineName.equalsIgnoreCase(IPUtil.getFQLocalHost())
					|| needsStatConfigUpdate(logConfig, origLogConfig)) {
				
				// init() reloads the configuration from the file just written and rebuilds the
				// handlers and statistics timers.
				init();
			}

			// update the log level without needing to re-init the logs
			else if (origLogConfig.getLogLevel() != logConfig.getLogLevel()) {

				// A level-only change adjusts the logger in place and keeps the open file
				// handlers.
				jLogger.setLevel(convert(logConfig.getLogLevel()));
				this.logConfig = logConfig;
			}
			
			// update the max log age without needing to re-init the logs
			else if (origLogConfig.getMaxLogFileAge() != logConfig.getMaxLogFileAge()) {
				
				// If none of the branches above match, this.logConfig keeps the previous object.
				this.logConfig = logConfig;
			}
			
			// enable/disable usage metering without needing to re-init the logs
			else if (origLogConfig.isUsageMeteringEnabled() != logConfig.isUsageMeteringEnabled()) {
				
				this.logConfig = logConfig;
			}

			// if license information was added or changed, rewrite the info log
			if (logConfig != null
					&& logConfig.getLicenseInfo() != null
					&& !logConfig.getLicenseInfo().equals(origLogConfig.getLicenseInfo())) {
				
				this.logConfig = logConfig;
				writeInfoLog();
			}

			// send change notification
			final Notification n = new AttributeChangeNotification(this,
					this.sequenceNumber++,
					System.currentTimeMillis(),
					"Configuration changes",
					"Configuration", LogConfig.class.getName(),
					origLogConfig,
					this.logConfig);
			this.sendNotification(n);
		}
		
		catch (Exception e) {
			
			// The MXBean interface declares no checked exceptions for configure, so failures are
			// wrapped as unchecked.
			throw new RuntimeException(e);
		}
		
	}

	/**
	 * Checks for a change in the StatConfig.
	 * 
	 * @param toConfiguration
	 * @param fromConfiguration
	 * @return true if the new configuration has a StatConfig that differs from the old one
	 */
	private boolean needsStatConfigUpdate(LogConfig toConfiguration, LogConfig fromConfiguration) {
		
		// A missing new StatConfig never triggers a re-init, even when the old config had one.
		StatConfig newStatConfig = toConfiguration.getStatConfig();
		
		if (newStatConfig != null) {
			
			StatConfig oldStatConfig = fromConfiguration.getStatConfig();
			
			if (oldStatConfig == null) {
				return true;
			}
			else if (!toConfiguration.getStatConfig().equals(oldStatConfig)) { 
				return true;
			}
		}
		
		return false;
	}

	/** get the current LogConfig
	 * 
	 */
	public LogConfig getConfiguration() {

		return this.logConfig;
	}

	/** get the start up time in milliseconds
	 * 
	 */
	public long getStartupTime() {
		
		return this.startupTime;
	}

	/** Log information to File.
	 * @return the log level
	 *
	 */
	public Level log(final LogMessage message) {
		
		java.util.logging.Level level = convert(message.getLevel());
		
		if (jLogger.isLoggable(level)) {
			
			// Mutates the caller's message, and only when the level is loggable.
			message.setMachine(machineName);
			
			LogRecord record = new LogRecord(level, message.toString());
			jLogger.log(record);
		}
		// return an Level so the client can correctly pre-test next time.
		return this.logConfig.getLogLevel();
		
	}

	/** 
	 * Stops the log service and sends a notification that it is being stopped.
	 *
	 */
	public void stop() {
		
		Object source = null;
		
		try {
			
			// Remote listeners see the MBean's ObjectName as the source. this is used only if the
			// name cannot be built.
			source = objectName();
		} 
		
		catch (MalformedObjectNameException e) {
		
			source = this;
		}
		Notification n = new Notification(NOTIFY_STOP, source, sequenceNumber++);
		sendNotification(n);
		
		// Save what is left of the statistics, and end the timers so the JVM can exit.
		flushStatistics();
		if (statsWriteTimer != null) {
			statsWriteTimer.cancel();
		}
		if (statsCleanerTimer != null) {
			statsCleanerTimer.cancel();
		}
		
		// After this, log records have no handler until init() or resetCurrentLog() attaches one.
		removeCurrentHandlers();

		// drop the jmx connection so a new one is created when needed.
		conn = null;
	}

	/**
	 * Clears out the log file.
	 * 
	 * @throws Exception
	 */
	public void resetCurrentLog() throws Exception {
		
		// Handlers are closed before configureFileHandler deletes the old generations and reopens
		// the first one with append false.
		removeCurrentHandlers();
		configureFileHandler(makeServerLogName(this.startupTimestamp), false);
	}

	/**
	 * Returns the JMX notification info available through this service.
	 * 
	 */
	public MBeanNotificationInfo[] getNotificationInfo() {
		
		String[] types = new String[] { AttributeChangeNotification.ATTRIBUTE_CHANGE };
		String name = AttributeChangeNotification.class.getName();
		String description = "Log Configuration has changed.";
		MBeanNotificationInfo info = new MBeanNotificationInfo(types, name, description);
		
		return new MBeanNotificationInfo[] { info };
	}

	/**
	 * Allows a shared or custom classes to add their statistics to the log service.
	 * 
	 * @param statistics
	 */
	public synchronized void addStatistics(List<ServiceStatistics> statistics) {
		for (ServiceStatistics serviceStats : statistics) {
			addStats(serviceStats);
		}
	}

	/** 
	 * Adds statistics to the in-memory accumulator.
	 *
	 */
	public void addStats(final ServiceStatistics serviceStats) {

		this.statsAccumulator.addStats(serviceStats);
	}
	
	/**
	 * This method returns an MBean proxy to the LogService without adding a notification listener.
	 *
	 * @param etcDir
	 * @return the proxy, or null if the service is not available
	 */
	public static LogServiceMXBean getLogServiceMXBean(String etcDir) {
		
		return getLogServiceMXBean(null, etcDir);

	}
	
	/**
	 * This method returns an MBean proxy to the LogService as well as adds a notification
	 * listener to the bean so that changes/notifications to the remote log are propagated back
	 * to the local listener. The listener can be null, in which case, no listener is added.
	 *
	 * @param listener
	 * @param etcDir
	 * @return the proxy, or null if the service is not available
	 */
	public static LogServiceMXBean getLogServiceMXBean(NotificationListener listener, String etcDir) {

		try {
			
			MBeanServerConnection mbs = getMBeanServerConnection(etcDir);
	        ObjectName name = objectName();
	        // Creating the proxy does not contact the server. The ping below is what detects an
	        // unavailable service.
	        LogServiceMXBean logService = JMX.newMXBeanProxy(mbs, name, LogServiceMXBean.class);
	
			if (null != listener) {

		        mbs.addNotificationListener(name, listener, null, null);
		        conn.addConnectionNotificationListener(listener, null, null);
			}

			// ping the service to make sure it is up and available, otherwise
			// this method will throw an exception
			logService.getStartupTime();
	        
	        return logService;
		}
		
		catch (Exception e) {
			
			// Any failure, including listener registration, yields null rather than an exception.
			return null;
		}
	}

	/**
	 * Removes the notification listener for the LogService.
	 * 
	 * @param listener
	 * @param etcDir
	 */
	public static void removeLogServiceListener(NotificationListener listener, String etcDir) {

		try {
			
			MBeanServerConnection mbs = getMBeanServerConnection(etcDir);
	        ObjectName name = objectName();
		    mbs.removeNotificationListener(name, listener);
		}
		
		catch (Exception e) {
			
		}
	}

	/**
	 * Returns the object name of the LogService mbean.
	 * 
	 * @return the object name
	 * @throws MalformedObjectNameException
	 */
	private static ObjectName objectName() throws MalformedObjectNameException {

		return new ObjectName(LogService.class.getName() + ":name=LogService");
	}

	/**
	 * Returns a connection to the local MBean server.
	 * 
	 * @return MBeanServerConnection
	 * @throws Exception
	 */
	private static MBeanServerConnection getMBeanServerConnection(String etcDir) throws Exception {
		
		// check to see if we already have a connection. If so use it
		if (conn == null) {

			conn = JMXServerController.getJMXConnector(etcDir);
		}

		// if null, throw an exception
		if (conn == null) {

			throw new Exception(CommonLogCode.JMX_CONNECTION_FAILED.message());
		}

		// try to get an MBeanServer connection. If this fails, throw an
		// exception
		try {
			
			// On IOException, retries once with a fresh connector. A second failure propagates to
			// the caller.
			return conn.getMBeanServerConnection();
		}
		
		catch (IOException e) {

			// if the connection has been broken, get a new one
			conn = JMXServerController.getJMXConnector(etcDir);
			return conn.getMBeanServerConnection();
		}		
	}
	
	/**
	 * Removes any previously added handlers.
	 */
	private void removeCurrentHandlers() {
		
		// close and remove the current handlers.
		Handler[] handlers = jLogger.getHandlers();
		
		for (Handler handler : handlers) {
		
			jLogger.removeHandler(handler);
			handler.close();
		}
	}

	/**
	 * Convenience method for converting from the ArcGIS Server logging level to the Java logging level.
	 * 
	 * @param agsLevel
	 * @return the matching Java logging level
	 */
	private java.util.logging.Level convert(Level agsLevel) {
		
		// A null level throws NullPointerException at the switch. VERBOSE maps to FINER and DEBUG
		// maps to FINEST.
		switch (agsLevel) {
		
			case SEVERE:
			
				return java.util.logging.Level.SEVERE;
			
			case WARNING:
			
				return java.util.logging.Level.WARNING;
			
			case INFO:
			
				return java.util.logging.Level.INFO;
			
			case FINE:
			
				return java.util.logging.Level.FINE;

			case VERBOSE:
			
				return java.util.logging.Level.FINER;

			case DEBUG:
			
				return java.util.logging.Level.FINEST;

			case OFF:
			
				return java.util.logging.Level.OFF;
		}
		
		// Reached only by a level constant not listed above.
		return java.util.logging.Level.WARNING;
	}

	/** 
	 * Initializes the log file based on if configuration file can be found
	 * or not. If not, a default LogConfig is used.
	 * 
	 */
	private synchronized void init() {

		try {

			// check to see if we have determined the machine name yet.
			if (machineName == null) {
				
				// Resolved once. Later re-inits keep the first value.
				machineName = IPUtil.getFQLocalHost();
			}

			// A null result takes the branch that creates and persists a default config.
			String jsonLogConfig = LockUtil.lockAndReadFileAsString(logConfigFilePath);
			if (jsonLogConfig != null) {
				
				logConfig = LogConfig.fromJSONString(jsonLogConfig);
			}
	
			// if the file does not exist we need to create the initial log config
			else {
	
				logConfig = new LogConfig();

				// initialize the log file with the default log dir
				logConfig.setLogDir(defaultLogHomeDir);								
				
				// update/create the file based on new config
				LockUtil.lockAndWriteFile(logConfig.toJSON().toString(2), logConfigFilePath);				
			}
		
			// The logger is looked up by name, so every LogService in this JVM shares it and its
			// handlers.
			jLogger = Logger.getLogger("ArcGIS Server Logger");
			
			// remove the current handlers
			removeCurrentHandlers();
	
			// don't forward records to the parent handlers
			jLogger.setUseParentHandlers(false);
			
			// save the timestamp of server startup so we don't overwrite existing logs

			if (this.startupTimestamp == null) {
				
				// Set only on the first init. Later re-inits reopen the same file name in append
				// mode instead of starting a new log.
				startupTime = System.currentTimeMillis();
				startupTimestamp = new SimpleDateFormat(DATETIME_FORMAT).format(new Date());
			}
			
			String logFilePath = makeServerLogName(startupTimestamp);
			
			java.util.logging.Level level = convert(logConfig.getLogLevel());
			jLogger.setLevel(level);

			// The file handler is attached before the statistics setup, so its debug messages
			// reach the log file.
			configureFileHandler(logFilePath, true);

			// configure statistics writer
			final StatConfig statConfig = logConfig.getStatConfig();
			configureStatistics(statConfig);
			
			// write server metadata to the info log
			writeInfoLog();
		}
		
		catch (Exception e) {
			
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Handles the initializing of the writer and compactor timed tasks.
	 * 
	 * @param statisticsConfig
	 * @throws Exception
	 */
	private void configureStatistics(StatConfig statisticsConfig) throws Exception {
		
		if (statisticsConfig == null) {
			
			statisticsConfig = StatConfig.defaultStatConfig(this.defaultStatsDir);
		}
		
		this.statsEnabled = statisticsConfig.getStatsEnabled();
		this.statsWriteInterval.setInterval(statisticsConfig.getSamplingInterval(), TimeUnit.MINUTES);
		
		if (statStore == null) {			
			// The store is created once. Later calls replace it only when the statistics directory
			// changes.
			this.statStore = new StatisticsStore(statisticsConfig.getStatisticsDir() + File.separator + "statistics");
		}
		
		if (statisticsConfig.getStatisticsDir() != null
				&& !(statisticsConfig.getStatisticsDir() + File.separator + "statistics").equals(statStore.getPath())) {
			
			// Pending statistics are flushed to the old store before switching to the new
			// directory.
			flushStatistics();
			this.statStore = new StatisticsStore(statisticsConfig.getStatisticsDir() + File.separator + "statistics");
		}
		
			// The periodic writer is started even when statistics are disabled. Only the cleaner
			// depends on statsEnabled.
			final LogMessage message = new LogMessage();
			message.setMessage("Starting periodic statistics writer");
			message.setLevel(Level.DEBUG);
			message.setCode(9999L);								
	    	this.log(message);
	    	
	    	startPeriodicWriter();
		
		// if statistics are not enabled, no need to configure compaction.
		if (!this.statsEnabled) {
			return;
		}

		startCleaner(statisticsConfig);
	}	
	
	/**
	 * Flushes the statistics cache to the disk.
	 * 
	 */
	public synchronized void flushStatistics() {
		
		if (this.statStore != null) {
			
			final StatisticsWriter writer = this.statStore.getWriter();
			// Each batch is stamped with the end time of the current sampling interval.
			long nextIntervalTime = this.statsWriteInterval.getNextIntervalTime();
			
			// The accumulator's statistics are copied into a new list before it is reset.
			final ArrayList<ServiceStatistics> statistics = new ArrayList<ServiceStatistics>(this.statsAccumulator.getStatistics());
			writer.write(nextIntervalTime, statistics);
			
			// Reset happens only after a successful write, so statistics survive a write that
			// throws.
			this.statsAccumulator.resetStatistics();
		}
	}
	
	private void startCleaner(final StatConfig statsConfig) {
		
		// configure automatic compaction of statistics
		if (statsCleanerTimer != null) {
			
			statsCleanerTimer.cancel();
			statsCleanerTimer = null;
		}
		
		// A max history of zero or less keeps statistics indefinitely, so no cleaner is scheduled.
		if (statsConfig.getMaxHistory() > 0) {
			
			LogMessage message = new LogMessage();
			message.setMessage("Keeping statistics for " + statsConfig.getMaxHistory() + " days.");
			message.setLevel(Level.DEBUG);
			message.setCode(9999L);								
			
	    	log(message);
	    	
	    	// schedule a statistics compactor to clean up statistics that are
	    	// too old to retain.	    	
	    	statsCleanerTimer = new Timer("StatisticsCleanerTimer");
	    	
	    	// first run two minutes from now; the task then reschedules itself daily
	    	Calendar now = Calendar.getInstance();	    	
	    	// The first compaction runs two minutes after configuration. Later runs are
	    	// rescheduled by the task itself.
	    	now.add(Calendar.MINUTE, 2);	    	
	    	statsCleanerTimer.schedule(new DailyCompacting(statsConfig.getMaxHistory()), now.getTime());
		}
		else {
			
			LogMessage message = new LogMessage();
			message.setMessage("Keeping statistics as long as this site exists.");
			message.setLevel(Level.DEBUG);
			message.setCode(9999L);								
			
	    	log(message);
		}		
	}
	
	private void startPeriodicWriter() { 

		if (statsWriteTimer != null) {
			
			// Cancelling discards any pending write task before a new timer is created.
			statsWriteTimer.cancel();
			statsWriteTimer = null;
		}

		// schedule the first write at the next interval time
    	Calendar writeTime = Calendar.getInstance();
    	writeTime.setTimeInMillis(this.statsWriteInterval.getNextIntervalTime());
    	
		LogMessage message = new LogMessage();
		message.setMessage("next statistics write at " + statsWriteInterval.getNextIntervalTime());
		message.setLevel(Level.DEBUG);
		message.setCode(9999L);								
		
    	log(message);
    	
    	statsWriteTimer = new Timer("StatisticsWriterTimer");    	
    	// The timer thread is not a daemon, so it keeps running until the timer is cancelled.
    	statsWriteTimer.schedule(new PeriodicallyPersistToStatsStore(), writeTime.getTime());
	}

	/**
	 * Builds the server log name (including file path)
	 * 
	 * @param datetimeString
	 * @return the log file path
	 */
	private String makeServerLogName(String datetimeString) {
		
		// getLogDir() is concatenated without a separator, so it must end with one. For example,
		// "/logs/" plus "host1" gives "/logs/host1/server".
		String logFilePath = logConfig.getLogDir() + machineName + File.separator + "server";
		
		// be sure the directory exists that the log file will reside in
		File dir = new File(logFilePath);
		dir.mkdirs();
		
		logFilePath += File.separator + String.format(LOG_FILE_PATTERN, datetimeString, ProcessUtil.getProcessID(), 0);		
			
		return logFilePath;
	}

	/**
	 * Creates a file handler and attaches it to the Java logger.
	 * 
	 * @param logFilePath
	 * @param append
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 */
	private void configureFileHandler(String logFilePath, boolean append)
			throws IOException, UnsupportedEncodingException {

		// clean out any previous log files that may exist
		if (!append) {
			
			// Splits the path into directory and file name. "%g" becomes "*" so that every rotated
			// generation for this timestamp and pid is deleted.
			int lastSlash = logFilePath.lastIndexOf(File.separator);
			for (File f : FileUtil.findFiles(new File(logFilePath.substring(0, lastSlash)), logFilePath.substring(lastSlash+1).replace("%g", "*"))) {
				
				if (f.exists()) {
					
					f.delete();
				}
			}
		}
		
		// create the file handler and associate it with the logger
		FileHandler fileHandler = new FileHandler(logFilePath,
				logConfig.getMaxLogFileSize() * BYTES_PER_MB, 1000, append);
		
		fileHandler.setFormatter(new AGSFormatter());
		fileHandler.setEncoding("utf-8");
		
		jLogger.addHandler(fileHandler);
	}

	/**
	 * Writes information about the server to a info.log file.
	 * 
	 */
	private void writeInfoLog() {

		// write metadata log file
		FileWriter infoLogFileWriter = null;

		try {
			
			// info.log sits beside the "server" directory and follows the same separator rule as
			// makeServerLogName.
			infoLogPath = logConfig.getLogDir() + machineName + File.separator + "info.log";
			File infoLogFile = new File(infoLogPath);

			if (infoLogFile.exists()) {

				infoLogFile.delete();
			}

			infoLogFileWriter = new FileWriter(infoLogFile);
			infoLogFileWriter.write("<!-- ArcGIS Server Log Information\n");
			infoLogFileWriter.write("     Server start time: " + new Date(startupTime).toString() + "\n");
			infoLogFileWriter.write(String.format("     Server Version: %s.%s\n", Version.VERSION, Version.BUILD));
			infoLogFileWriter.write(String.format("     Operating System: %s %s %s\n", System.getProperty("os.arch"), System.getProperty("os.name"), System.getProperty("os.version")));
			infoLogFileWriter.write("     Available processor cores: " + Runtime.getRuntime().availableProcessors() + "\n");
			infoLogFileWriter.write("     Maximum available memory: " + Runtime.getRuntime().maxMemory() + "\n");
			
			if (logConfig.getLicenseInfo() != null) {
				
				infoLogFileWriter.write("     License information:\n");
				// A license without an "edition" object writes only the header line. Missing
				// edition keys format as empty strings.
				JSONObject license = new JSONObject(logConfig.getLicenseInfo());
				JSONObject edition = license.optJSONObject("edition");
				
				if (edition != null) {
					
					String name = edition.optString("name");
					String version = edition.optString("version");
					String expiration = edition.optString("expiration");
					infoLogFileWriter.write(String.format("     Edition: %s %s %s\n", name, version, expiration));
				}
			}
			
			// write statistics/metrics configuration
			if (logConfig.getStatConfig() != null) {
				
				infoLogFileWriter.write("        Metrics information:\n");
				StatConfig statConfig = logConfig.getStatConfig();
				infoLogFileWriter.write("        Enabled: " + statConfig.getStatsEnabled() + "\n");
				infoLogFileWriter.write("        Sampling Interval: " + statConfig.getSamplingInterval() + "\n");
				infoLogFileWriter.write("        History: " + statConfig.getMaxHistory() + "\n");
			}
			else {
				
				infoLogFileWriter.write("     Metrics information NOT set. Will use default.\n");
			}
			
			infoLogFileWriter.write("-->\n");
		} 
		
		catch (IOException e1) {

		} 
		
		finally {
			
			// The writer is closed even when a write fails. The info log is best effort, so I/O
			// errors leave a partial file.
			if (infoLogFileWriter != null) {
				
				try {
					
					infoLogFileWriter.close();
				}
				
				catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Statistics writer that runs at each sampling interval.
	 */
	 private class PeriodicallyPersistToStatsStore extends TimerTask {

        @Override
        public void run() {
        	
        	try {
        		
        		//loop until we are ready for the next write
        		while (System.currentTimeMillis() < LogService.this.statsWriteInterval.getNextIntervalTime()) {
        			// Waits in 10 ms steps until the interval boundary, so a flush never happens
        			// before its interval has ended.
        			Thread.sleep(10);
        		}
        		
        		flushStatistics();
        	}
        	
        	catch (Exception e) {
        		
    			// The interval still advances after a failed flush. The accumulator was not reset,
    			// so that interval's statistics go out with the next write.
    			final LogMessage message = new LogMessage();
    			message.setMessage("Unable to write stats to store: " + e.getMessage());
    			message.setLevel(Level.DEBUG);
    			message.setCode(9999L);								
    	    	LogService.this.log(message);
        	}
        	
        	// advance to the next write interval so that we can continue to run
        	LogService.this.statsWriteInterval.advanceIntervalTime();
        	
        	// The task reschedules itself as a one-shot on statsWriteTimer. If that timer was
        	// cancelled meanwhile, scheduling throws, the failure is logged, and the chain of
        	// writes stops.
        	try {
        		
        		final LogMessage message = new LogMessage();
        		message.setMessage("next statistics write at " + statsWriteInterval.getNextIntervalTime());
        		message.setLevel(Level.DEBUG);
        		message.setCode(9999L);								
        		
    	    	LogService.this.log(message);

    	    	// schedule the next write at the next interval time
    	    	Calendar writeTime = Calendar.getInstance();
    	    	writeTime.setTimeInMillis(statsWriteInterval.getNextIntervalTime());

    	    	// schedule a new task
    	    	statsWriteTimer.schedule(new PeriodicallyPersistToStatsStore(), writeTime.getTime());
        	}
        	
        	catch (Exception e) {
        		
    			final LogMessage message = new LogMessage();
    			message.setMessage("Unable to schedule statstics writer: " + e.getMessage());
    			message.setLevel(Level.DEBUG);
    			message.setCode(9999L);								
    	    	LogService.this.log(message);
        	}
        	
        }
    }
	 
	 private class DailyCompacting extends TimerTask {
		 
		private int maxHistory;

		public DailyCompacting(final int maxHistory) {
			
			this.maxHistory = maxHistory;
		}
		 
		public void run() {

			try {
				
				final LogMessage message = new LogMessage();
	    		message.setMessage("running statistics compactor");
	    		message.setLevel(Level.DEBUG);
	    		message.setCode(9999L);								
		    	LogService.this.log(message);
				
				// The compactor is selected by the host name resolved now, not by machineName.
				final StatCompactor compactor = LogService.this.statStore.getCompactorFor(IPUtil.getFQLocalHost());
				compactor.deleteOlderThan(this.maxHistory);
			} 
			
			catch (Exception e) {
				
				final LogMessage message = new LogMessage();
	    		message.setMessage("unable to run stat compactor: " + e.getMessage());
	    		message.setLevel(Level.DEBUG);
	    		message.setCode(9999L);								
		    	LogService.this.log(message);
			}
			
			// reschedule itself to run the next day 5 minutes after midnight			
			Calendar tomorrow = tomorrowPlusFiveMinutes();

			final LogMessage message = new LogMessage();
    		message.setMessage("Statistics compactor will run again at " + new SimpleDateFormat().format(tomorrow.getTime()));
    		message.setLevel(Level.DEBUG);
    		message.setCode(9999L);								
	    	LogService.this.log(message);
			
			statsCleanerTimer.schedule(new DailyCompacting(this.maxHistory), tomorrow.getTime());
		}
		
		/**
		 * Seconds and milliseconds are not cleared, so the next run is 00:05 plus the current
		 * seconds. For example, a run at 14:30:42 reschedules for the next day at 00:05:42.
		 */
		private Calendar tomorrowPlusFiveMinutes() {
			// calculate a Date object corresponding to 12:05am the next day
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.set(Calendar.HOUR_OF_DAY, 0);
			tomorrow.set(Calendar.MINUTE, 5);
			tomorrow.add(Calendar.DATE, 1);				
			return tomorrow;
		}		
	}
}
