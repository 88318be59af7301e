package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.TimeSpan;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Keeps per-host stat files in one directory. Daily files are named host + "-yyyy-MM-dd.dat" plus
 * a type suffix from StatisticsWriter; lifecycle events go to host + "-lifecycle.dat-l".
 */
public class StatisticsStore {
	private static final String STAT_FILE_EXTENSION = ".dat";
	static final String DATE_FORMAT = "-yyyy-MM-dd";
	
	private File statisticsDirectory;
	private String fqLocalHost;	
	private SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);
	
	private Logger logger;
	
	
	public StatisticsStore(String path) throws Exception {
		statisticsDirectory = new File(path);
		fqLocalHost = "";
		try {
			fqLocalHost = IPUtil.getFQLocalHost();
		} catch (Exception e) {
			// If the fully qualified name cannot be found, files are keyed by "localhost-" plus
			// the local IP instead, both when writing and when looking up this host.
			fqLocalHost = "localhost" + "-" + IPUtil.getLocalIP();
		}
	}
	
	/**
	 * Sets a logger that can be used to report error messages
	 * @param logger
	 */
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	/**
	 * Determines the time in milliseconds, since epoch, of the last sync
	 * @return time in milliseconds, since epoch, of the last sync
	 */
	public long getLastSyncedTime() {
		// Returns -1 when this host has no file.
		long lastModifiedTime = -1;
		
		for (File statFile : findFilesOf(fqLocalHost)) {
			if (lastModifiedTime < statFile.lastModified()) {
				lastModifiedTime = statFile.lastModified();
			}
		}
		
		return lastModifiedTime;
	}
	
	/**
	 * Returns the path of this stat store
	 * @return path of this stat store
	 */
	public String getPath() {
		return statisticsDirectory.getAbsolutePath();
	}
	
	/**
	 * Returns a compactor to compact the stats for a machine
	 * @return a compactor to compact the stats for a machine
	 */
	public StatCompactor getCompactorFor(String hostname) {
		return new StatCompactor(getReadersFor(hostname));
	}
	
	/**
	 * Returns a writer to record the stats for a machine
	 * @return a writer to record the stats for a machine
	 */
	public StatisticsWriter getWriter(String hostname) {
		// The day file is named from the current local date when the writer is created, so a
		// writer kept past midnight keeps appending to the earlier day's file.
		StatisticsWriter writer = new StatisticsWriter(statisticsDirectory + File.separator + hostname + dateFormatter.format(System.currentTimeMillis()) + STAT_FILE_EXTENSION,
				statisticsDirectory + File.separator + hostname + "-lifecycle" + STAT_FILE_EXTENSION);
		
		writer.setLogger(logger);
		
		return writer;
	}
	
	/**
	 * Returns a writer to record the stats for this machine
	 * @return a writer to record the stats for this machine
	 */
	public StatisticsWriter getWriter() {
		return getWriter(fqLocalHost);
	}
	
	/**
	 * Returns readers that can be used to process the stats across this store
	 * @return readers that can be used to process the stats
	 */
	public List<StatisticsReader> getReaders(StatType statType) {
		List<StatisticsReader> readers = new ArrayList<StatisticsReader>();

		// For any other stat type the pattern stays "*.dat" and only matches files with no type
		// suffix.
		String filenamePattern = "*" + STAT_FILE_EXTENSION;
		if (statType== StatType.USAGE_STAT) {
			filenamePattern += StatisticsWriter.USAGE_EXT;
		} else if (statType == StatType.INSTANCE_STAT) {
			filenamePattern += StatisticsWriter.INSTANCE_EXT;
		} else if (statType == StatType.LIFECYCLE_STAT) {
			filenamePattern += StatisticsWriter.LIFECYCLE_EXT;			
		}
		
		for (File statFile : FileUtil.findFiles(statisticsDirectory, filenamePattern)) {
			// The host name ends where the date starts, just before the extension. Files with no
			// host before the date are skipped, except lifecycle files.
			int startOfDate = statFile.getName().lastIndexOf(STAT_FILE_EXTENSION) - DATE_FORMAT.length();
			
			if (startOfDate <= 0 && statType != StatType.LIFECYCLE_STAT) {
				continue;
			}
			
			TimeSpan timeSpan = new TimeSpan();			
			if (statType == StatType.LIFECYCLE_STAT) {
				// Lifecycle files cover no single day, so the host name ends at "-lifecycle" and
				// the TimeSpan stays default.
				startOfDate = statFile.getName().indexOf("-lifecycle");
			} else {
				
				// The text after the date, such as ".dat-u", is left unparsed because
				// parse(String) only needs the pattern to match from the start.
				String date = statFile.getName().substring(startOfDate);
				
				try {
					Date dtBegin = dateFormatter.parse(date);
					long timeBegin = dtBegin.getTime();
					// The span is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms. If parsing fails,
					// the reader gets the default TimeSpan.
					long timeEnd = timeBegin + 1000l * 60l * 60l * 24l;
					
					timeSpan = new TimeSpan(timeBegin, timeEnd);
				} catch (ParseException e) {
					e.printStackTrace();
				}

			}
			
			String hostname = statFile.getName().substring(0, startOfDate);
			readers.add(new StatisticsReader(statFile.getAbsolutePath(), hostname, timeSpan, statType));
		}
				
		return readers;
	}

	/**
	 * Returns readers that can be used to process the stats across this store
	 * @return readers that can be used to process the stats
	 */
	public List<StatisticsReader> getReadersFor(String hostname) {
		List<StatisticsReader> readers = new ArrayList<StatisticsReader>();
		
		
		for (File statFile : findFilesOf(hostname)) {
			// Every file for the host is read as INSTANCE_STAT with a default span, whatever its
			// real type or date.
			readers.add(new StatisticsReader(statFile.getAbsolutePath(), hostname, new TimeSpan(), StatType.INSTANCE_STAT));
		}
				
		return readers;
	}
	
	/**
	 * The host's daily and lifecycle files, whatever their -u, -i or -l suffix.
	 */
	private List<File> findFilesOf(String hostname) {
		final Pattern name = Pattern.compile(Pattern.quote(hostname) + "-(\\d{4}-\\d{2}-\\d{2}|lifecycle)"
				+ Pattern.quote(STAT_FILE_EXTENSION) + ".*", Pattern.CASE_INSENSITIVE);
		return FileUtil.findFiles(statisticsDirectory, f -> name.matcher(f.getName()).matches());
	}

	public static void main(String[] args) throws ParseException {
		
		for (File statFile : FileUtil.findFiles(new File("C:\\arcgisserver\\directories\\arcgissystem\\statistics"), "*" + STAT_FILE_EXTENSION)) {
			int startOfDate = statFile.getName().indexOf("-2");
			
			if (startOfDate <= 0) {
				continue;
			}			
			String hostname = statFile.getName().substring(0, startOfDate);
			String date = statFile.getName().substring(startOfDate);
			
			SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);
			Date d = dateFormatter.parse(date);
			Date d2 = new Date(d.getTime() + 1000l * 60l * 60l * 24l);
			System.out.println(statFile.getAbsolutePath() + "___" + hostname + "___" + d);
			System.out.println(d2);
		}
	}
}
