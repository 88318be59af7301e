/*
 * Collects the log messages that pass a level, a time window and a LogQueryFilter from a set of
 * .log files, and returns one sorted page of them. Each constructor picks a LogQueryContext. The
 * default one walks the server and service folders under a log home directory, and the other wraps
 * a file list given by the caller; both give LogReaders for the newest-modified files first.
 * getMessages hands this query to each reader, keeps what comes back, sorts it, cuts it to the
 * limit and records in hasMore whether more messages were left out.
 */
package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * LogQuery manages the process of querying a variety of log files for the
 * messages that pass a given filter and returning them in the form of a
 * LogQueryResponse object.
 */
public class LogQuery {
    /**
     * setLimit turns any limit above this value or below zero into this value.
     */
    private static final int MAX_RECORD_COUNT = 10000;

    private LogQueryContext context;

    /**
     * Times are epoch milliseconds, and -1 means unset. Once both are set, validateTimes keeps
     * startTime as the later bound and endTime as the earlier one.
     */
    private long startTime = -1;
    private long endTime = -1;
    /**
     * When level is null, matches skips the level check. When filter is null, matches skips the
     * filter check, but getFilter creates an empty filter.
     */
    private Level level = null;
    private LogQueryFilter filter = null;
    private int maxCount = MAX_RECORD_COUNT;
    /**
     * When false, the default context raises its file cut-off to the server startup time.
     */
    private boolean queryAllLogs;
    /**
     * Only getMessages writes this, so it is meaningful only after a call to getMessages.
     */
    private boolean hasMore;

    /**
     * Passed to LogService.getLogServiceMXBean to read both the retention age and the server
     * startup time.
     */
    private String etcDir;

    /**
     * Constructs a LogQuery instance.
     *
     * @param request A request to fulfill.
     * @throws Exception
     */
    public LogQuery(LogQueryRequest request, String logHomeDir, String etcDir) throws Exception {

        init(request, new LogQueryContextDefault(logHomeDir), etcDir);
    }

    public LogQuery(LogQueryRequest request, List<File> logsToQuery, String etcDir) throws Exception {
        init(request, new FilesLogQueryContext(logsToQuery), etcDir);
    }

    /**
     * Takes no request, so every field keeps its default until the setters are called.
     */
    LogQuery(LogQueryContext context, String etcDir) {
        init(null, context,etcDir);
    }

    /**
     * getMessages runs as the constructor argument, so hasMore already holds its result when it is
     * read on the next line.
     */
    public LogQueryResponse execute() throws Exception {
        LogQueryResponse response = new LogQueryResponse(getMessages());
        response.setHasMore(hasMore);
        response.setMessageCount(response.getMessages().size());
        return response;
    }

    /**
     * Retrieves the requested messages from the given logging directory.
     *
     * @return A list of log messages.
     */
    public List<LogMessage> getMessages() {
        ArrayList<LogMessage> messages = new ArrayList<LogMessage>();
        // A limit of zero returns at once without opening any reader, and hasMore keeps its
        // previous value.
        if (maxCount == 0) {
            return messages;
        }

        // Zero means no retention cut-off is known; the later millis > 0 test then keeps any
        // message with a positive time.
        long oldestRecordTimeInMillis = 0;
        LogServiceMXBean logServiceMXBean = LogService.getLogServiceMXBean(etcDir);
        if (logServiceMXBean != null) {
            oldestRecordTimeInMillis = logServiceMXBean.getConfiguration().oldestFileAgeInMillis();
        }

        // Both bounds fall before the oldest retained time, so nothing can match. Example: with
        // oldest 1000, start 900 and end 500, the result is empty.
        if (oldestRecordTimeInMillis > 0
                && startTime != -1 && startTime < oldestRecordTimeInMillis
                && endTime != -1 && endTime < oldestRecordTimeInMillis) {
            return messages;
        }
        for (LogReader reader : context.getReaders(this)) {
            try {
                // Readers arrive newest file first. Once more than maxCount messages are held and
                // this reader reports it is older than the last message added, it is skipped and
                // hasMore is flagged.
                if (messages.size() > maxCount && reader.olderThan(messages.get(messages.size() - 1).getMillis())) {
                    hasMore = true;
                    continue;
                }
                for (LogMessage m : reader.getMatchingMessages(this)) {
                    // Messages at or before the retention cut-off are dropped even if the reader
                    // matched them.
                    if (m.getMillis() > oldestRecordTimeInMillis) {
                        messages.add(m);
                    }
                }
            } catch (Exception e) {
                // A reader that throws is skipped, so one bad file does not abort the whole query.
                continue;
            }
        }

        // The order comes from LogMessage's own compareTo.
        Collections.sort(messages);
        int end = maxCount;

        // Example: with a limit of 100, 250 collected messages give the first 100 and hasMore
        // true, while 40 collected give all 40 and hasMore false. This overrides any flag set
        // while readers were being skipped.
        if (end >= messages.size()) {
            end = messages.size();
            hasMore = false;
        } else {
            hasMore = true;
        }
        // subList returns a view backed by the full sorted list.
        return messages.subList(0, end);
    }

    public boolean getQueryAllLogs() {
        return this.queryAllLogs;
    }

    public void setQueryAllLogs(boolean queryAllLogs) {
        this.queryAllLogs = queryAllLogs;
    }

    /**
     * May swap the pair. Example: start 100 then end 200 leaves start 200 and end 100.
     */
    public void setStartTime(long newStartTime) {
        this.startTime = newStartTime;
        validateTimes();
    }

    public long getStartTime() {
        return this.startTime;
    }

    public void setEndTime(long newEndTime) {
        this.endTime = newEndTime;
        validateTimes();
    }

    private void validateTimes() {
        if (this.startTime == -1 || this.endTime == -1) {
            return;
        }
        // The bounds are made to satisfy startTime >= endTime, because matches treats endTime as
        // the lower bound and startTime as the upper bound.
        if (this.startTime < this.endTime) {
            long tmpTime = this.endTime;
            this.endTime = this.startTime;
            this.startTime = tmpTime;
        }
    }

    public long getEndTime() {
        return this.endTime;
    }

    public Level getLevel() {
        return this.level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public LogQueryFilter getFilter() {
        // The lazy filter is built from null, which the filter treats as "{}", so callers never
        // get null here.
        if (this.filter == null) {
            this.filter = new LogQueryFilter(null);
        }
        return this.filter;
    }

    public void setFilter(String filterDescription) {
        this.filter = new LogQueryFilter(filterDescription);
    }

    public void setFilter(LogQueryFilter filter) {
        this.filter = filter;
    }

    public void setLimit(int limit) {
        // Example: 20000 and -5 both become 10000, and 0 stays 0, which makes getMessages return
        // an empty list.
        if (limit > MAX_RECORD_COUNT || limit < 0) {
            this.maxCount = MAX_RECORD_COUNT;
        } else {
            this.maxCount = limit;
        }
    }

    public int getLimit() {
        return this.maxCount;
    }

    /**
     * Leaves maxCount, queryAllLogs and hasMore unchanged.
     */
    public void reset() {
        this.startTime = -1;
        this.endTime = -1;
        this.level = null;
        this.filter = null;
    }

    public boolean matches(LogMessage message) {
        // The message is rejected when the query level compares below the message level under
        // Level's own ordering.
        if (level != null && level.compareTo(message.getLevel()) < 0)
            return false;

        // Both time checks are inclusive: a message passes when endTime <= millis <= startTime,
        // and an unset bound is skipped.
        if (endTime != -1 && message.getMillis() < endTime)
            return false;

        if (startTime != -1 && message.getMillis() > startTime)
            return false;

        if (filter != null && !filter.doesMessagePass(message))
            return false;

        return true;
    }

    public interface LogQueryContext {
        public Collection<LogReader> getReaders(LogQuery logQuery);
	}

    /**
     * These names are lower-cased and compared with the filter's component names to choose
     * directories.
     */
    public enum Components {
        SERVER,
        SERVICES;
    }

    /**
     * An inner, non-static class, so it can read the enclosing query's etcDir.
     */
    public class LogQueryContextDefault implements LogQueryContext {
        /**
         * These are per-call state: getReaders writes them and openLogsInSubdirs reads
         * queryEndTime.
         */
        private boolean unlimitedQuery = false;
        private long queryEndTime = -1;
        private String logHomeDir;
        private String servicesLogDir;

        public LogQueryContextDefault(String logHomeDirectory) {
            logHomeDir = logHomeDirectory;
            // A trailing separator is added so that later concatenations such as "server" and
            // "services" form child paths.
            if (!logHomeDir.endsWith(File.separator)) {
                logHomeDir = logHomeDir + File.separator;
            }
            this.servicesLogDir = logHomeDir + "services" + File.separator;
        }

        public Collection<LogReader> getReaders(LogQuery logQuery) {
            ArrayList<File> logsToQuery = new ArrayList<File>();
            try {
                // Unless every log is wanted, the cut-off is raised to the server startup time.
                // Example: end -1 and startup 5000 give 5000, so files last modified at or before
                // 5000 are not opened.
                this.queryEndTime = logQuery.getEndTime();
                this.unlimitedQuery = logQuery.getQueryAllLogs();
                if (!this.unlimitedQuery) {
                    LogServiceMXBean logService = LogService.getLogServiceMXBean(LogQuery.this.etcDir);
                    if (logService != null) {
                        long serverStartTime = logService.getStartupTime();
                        if (this.queryEndTime < serverStartTime) {
                            this.queryEndTime = serverStartTime;
                        }
                    }
                }

                // The names are copied because the removals below would otherwise change the set
                // the filter keeps cached.
                final Set<String> componentNames = new TreeSet<String>();
                componentNames.addAll(logQuery.getFilter().getComponentNames());

                if ((componentNames != null) && (!componentNames.isEmpty())) {
                    if (componentNames.remove(StringUtil.normalize(Components.SERVER.toString(), StringUtil.LOWER))) {
                        openLogsInSubdirs(logsToQuery, logHomeDir + "server");
                    }

                    // All service logs are opened only when "services" is the last name left;
                    // otherwise only the named services' directories are opened.
                    if ((componentNames.remove(StringUtil.normalize(Components.SERVICES.toString(), StringUtil.LOWER))) && (componentNames.isEmpty())) {
                        openServiceLogs(logsToQuery, this.servicesLogDir, null);
                    }

                    for (String componentName : componentNames) {
                        openServiceLogs(logsToQuery, this.servicesLogDir, componentName);
                    }
                } else {
                    openServiceLogs(logsToQuery, this.servicesLogDir, null);
                    openLogsInSubdirs(logsToQuery, logHomeDir + "server");
                }
            } catch (Exception e) {
                // Errors while listing files are printed, and any files gathered before the error
                // are still read.
                e.printStackTrace();
            }

            this.unlimitedQuery = false;

            // lastModified is read once per file so the comparator sees fixed values even if files
            // are written during the sort.
            final Map<File, Long> staticLastModifiedTimes = new HashMap<File, Long>();
            for (File f : logsToQuery) {
                staticLastModifiedTimes.put(f, f.lastModified());
            }

            // Newest first, which the early skip in getMessages depends on.
            Collections.sort(logsToQuery, new Comparator<File>() {
                public int compare(File o1, File o2) {
                    return staticLastModifiedTimes.get(o2).compareTo(staticLastModifiedTimes.get(o1));
                }
            });

            ArrayList<LogReader> readers = new ArrayList<LogReader>();
            for (File logFile : logsToQuery) {
                readers.add(new LogReader(logFile));
            }
            return readers;
        }

        private void openServiceLogs(final ArrayList<File> readers, final String servicesLogDir, String serviceName) {
            if ((serviceName == null) || (serviceName.isEmpty())) {
                openLogsInSubdirs(readers, servicesLogDir);
            } else {
                final String[] serviceNameParts = ServiceNameBuilder.splitClassicFQServiceName(serviceName);
                // When the third name part is present, the whole name is used as a path under the
                // services directory.
                if (serviceNameParts[2] != null) {
                    String servicesLogPath = servicesLogDir + File.separator + serviceName;
                    // Keeps a path only when it resolves strictly inside servicesLogDir. Example:
                    // "../server" resolves beside the services directory and is skipped.
                    if (isWithinDir(servicesLogDir, servicesLogPath)) {
                        openLogsInSubdirs(readers, servicesLogPath);
                    }
                } else {
                    // services/<folder>/<name>.<type>: a name with a folder is looked for in that folder
                    final String folderLogDir = serviceNameParts[0] == null ? servicesLogDir : servicesLogDir + serviceNameParts[0];
                    // Lists the entries in the folder (or the services root) whose second name
                    // part equals the requested one, ignoring case, and opens each of them.
                    File baseServicesDir = new File(folderLogDir);
                    String[] serviceDirs = baseServicesDir.list(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            String[] parts = ServiceNameBuilder.splitClassicFQServiceName(name);
                            return serviceNameParts[1].equalsIgnoreCase(parts[1]);
                        }
                    });
                    for (String serviceDir : serviceDirs) {
                        String servicesLogPath = folderLogDir + File.separator + serviceDir;
                        openLogsInSubdirs(readers, servicesLogPath);
                    }
                }
            }
        }

        private boolean isWithinDir(String baseDirname, String dirname) {
            Path base = new File(baseDirname).toPath().toAbsolutePath().normalize();
            Path target = new File(dirname).toPath().toAbsolutePath().normalize();
            // The base directory itself is excluded, so a name that resolves back to
            // servicesLogDir opens nothing.
            return !target.equals(base) && target.startsWith(base);
        }

        private void openLogsInSubdirs(ArrayList<File> readers, String logDirname) {
            File logDir = new File(logDirname);

            for (File logFile : FileUtil.findFiles(logDir, "*.log")) {
                // Only files modified after the cut-off are kept. With a cut-off of -1, any file
                // whose lastModified is 0 or later passes.
                if (logFile.lastModified() > this.queryEndTime) {
                    readers.add(logFile);
                }
            }
        }
    }

    /**
     * Sorts the caller's list in place, newest first, and builds the readers once, so each
     * getReaders call returns the same reader objects.
     */
    private class FilesLogQueryContext implements LogQueryContext {
        List<LogReader> readers = new ArrayList<LogReader>();

        public FilesLogQueryContext(List<File> logsToQuery) throws FileNotFoundException {
            Collections.sort(logsToQuery,new Comparator<File>() {
                @Override public int compare(File o1, File o2) {
                    return Long.compare(o2.lastModified(), o1.lastModified());
                }
            });
            for (File logFile : logsToQuery) {
                readers.add(new LogReader(logFile));
            }
        }

        @Override public Collection<LogReader> getReaders(LogQuery logQuery) {
            return readers;
        }
    }

    private void init(LogQueryRequest request, LogQueryContext context, String etcDir)
    {
        // The request is applied through the setters, so time swapping and limit clamping happen
        // here too.
        if (request != null) {
            applyRequest(request);
        }
        this.context = context;
        this.etcDir = etcDir;
    }

    private void applyRequest(LogQueryRequest request) {
        if (request.getStartTime() != null) {
            this.setStartTime(request.getStartTime());
        }
        if (request.getEndTime() != null) {
            this.setEndTime(request.getEndTime());
        }
        // A request limited to messages since the last start means querying only the logs written
        // since then.
        this.setQueryAllLogs(!request.getSinceLastStart());
        if (request.getLogLevel() != null) {
           this.setLevel(request.getLogLevel());
        }
        else {
            //Default is warning
            this.setLevel(Level.WARNING);
        }
        // A request built with the no-argument constructor has a null filter here, in which case
        // getFilter later creates an empty one.
        this.setFilter(request.getFilter());
        // Without a page limit, maxCount stays at MAX_RECORD_COUNT.
        if (request.getPageLimit() != null) {
            this.setLimit(request.getPageLimit());
        }
    }
}
