package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.logging.Level;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A class that holds the properties for a log query request.
 */
public class LogQueryRequest {

    static final int MAX_RECORD_COUNT = 10000;
    private Long startTime;
    private Long endTime;
    private Level logLevel;
    private String filterDescription;
    private Integer pageLimit;
    private boolean sinceLastStart;
    private LogQueryFilter filter;

    public static final String START_TIME_KEY = "startTime";
    public static final String END_TIME_KEY = "endTime";
    public static final String LOG_LEVEL_KEY = "level";
    public static final String FILTER_KEY = "filter";
    public static final String MACHINE_KEY  = "machines";
    public static final String PAGE_LIMIT_KEY = "pageSize";
    public static final String SINCE_LAST_START_KEY = "sinceLastStart";

    /**
     * Create a LogQueryRequest object to fulfill a log query request.
     *
     * @param startTime Query only log messages time stamp before the start time.
     * @param endTime Query only log messages with time stamp after the end time.
     * @param logLevel Query only log messages that are higher or equal to the given log level.
     * @param filterDescription Filter description that contains the
     *  machine names, and a list of Resource names to query.
     * @param pageLimit Number of log messages to return.
     * @param sinceLastStart Query only log messages after the server was last
     * started.
     */
    public LogQueryRequest(Long startTime, Long endTime, Level logLevel, String filterDescription,
            Integer pageLimit, boolean sinceLastStart)
    {
        this.setStartTime(startTime);
        this.setEndTime(endTime);
        this.setLogLevel(logLevel);
        this.setFilterDescription(filterDescription);
        this.setPageLimit(pageLimit);
        this.setSinceLastStart(sinceLastStart);
    }

    /**
     * Create a LogQueryRequest object to fulfill a log query request.
     *
     * @param startTime Query only log messages time stamp before the start time.
     * @param endTime Query only log messages with time stamp after the end time.
     * @param logLevel Query only log messages that are higher or equal to the given log level.
     * @param filter Filter object that contains the
     *  machine names, and a list of Resource names to query.
     * @param pageLimit Number of log messages to return.
     * @param sinceLastStart Query only log messages after the server was last
     * started.
     */
    public LogQueryRequest(Long startTime, Long endTime, Level logLevel, LogQueryFilter filter,
            Integer pageLimit, boolean sinceLastStart)
    {
        this.setStartTime(startTime);
        this.setEndTime(endTime);
        this.setLogLevel(logLevel);
        this.setFilter(filter);
        this.setPageLimit(pageLimit);
        this.setSinceLastStart(sinceLastStart);
    }
    /** Empty Constructor. */
    public LogQueryRequest() {}

    /**
     * Sets query to only log messages time stamp before the start time.
     *
     * @param startTime The start time as the number of milliseconds since
     * January 1, 1970, 00:00:00 GMT
     */
    public void setStartTime(Long startTime)
    {
        this.startTime = startTime;
    }

    /**
     * Gets query to only log messages time stamp before the start time.
     *
     * @return Query only log messages time stamp before the start time as  the
     * number of milliseconds since January 1, 1970, 00:00:00 GMT.
     */
    public Long getStartTime()
    {
        return this.startTime;
    }

    /**
     * Sets query to only log messages time stamp after the end time.
     *
     * @param endTime The end time as the number of milliseconds since
     * January 1, 1970, 00:00:00 GMT
     */
    public void setEndTime(Long endTime)
    {
        this.endTime = endTime;
    }

    /**
     * Gets query to only log messages after the end time.
     *
     * @return Query only log messages time stamp after the end time as  the
     * number of milliseconds since January 1, 1970, 00:00:00 GMT.
     */
    public Long getEndTime()
    {
        return this.endTime;
    }

    /**
     * Sets query for log messages that are higher or equal to the given log level.
     *
     * @param logLevel The log level that the results should be higher or equal to.
     */
    public void setLogLevel(Level logLevel)
    {
        this.logLevel = logLevel;
    }

    /**
     * Gets the log level that the results should be higher or equal to.
     *
     * @return The log level that the results should be higher or equal to.
     */
    public Level getLogLevel()
    {
        return this.logLevel;
    }

    /**
     * Sets query to filter by the filter description that contains the
     * machine names, and a list of Resource names to query.
     *
     * @param filterDescription The filter description that contains the
     * machine names, and a list of Resource names to query.
     */
    public void setFilterDescription(String filterDescription)
    {
        this.filterDescription = filterDescription;
        this.filter = new LogQueryFilter(filterDescription);
    }

    /**
     * Gets the filter description that contains the
     * machine names, and a list of Resource names to query.
     *
     * @return The filter description that contains the
     * machine names, and a list of Resource names to query.
     */
    public String getFilterString()
    {
        if ((filterDescription == null) && (filter != null))
            filterDescription = filter.toString();
        return filterDescription;
    }

    /**
     * Gets the LogQueryFilter that contains the
     * machine names, and a list of Resource names to query.
     *
     * @return The query filter that contains
     * machine names, and a list of Resource names to query.
     */
    public LogQueryFilter getFilter()
    {
        return this.filter;
    }

    /**
     * Sets the LogQueryFilter that contains the
     * machine names, and a list of Resource names to query.
     *
     * @param f The query filter that contains
     * machine names, and a list of Resource names to query.
     */
    private void setFilter(LogQueryFilter filter)
    {
        this.filter = filter;
    }

    /**
     * Sets the number of log messages to return.
     *
     * @param pageLimit The number of log messages to return.
     *
     */
    public void setPageLimit(Integer pageLimit)
    {
        if (pageLimit == null)
            return;

        if (pageLimit > MAX_RECORD_COUNT || pageLimit < 0) {
            this.pageLimit = MAX_RECORD_COUNT;
        } else {
            this.pageLimit = pageLimit;
        }
    }

    /**
     * Gets the number of log messages to return.
     *
     * @return The number of log messages to return.
     */
    public Integer getPageLimit()
    {
        return this.pageLimit;
    }

    /**
     * Sets query to only log messages after the server was last started.
     *
     * @param sinceLastStart Query only log messages after the server was last
     * started.
     */
    public void setSinceLastStart(boolean sinceLastStart)
    {
        this.sinceLastStart = sinceLastStart;
    }

    /**
     * Gets whether the query only returns log messages after the server was last
     * started.
     *
     * @return True if the query only returns log messages after the server was last
     * started; false otherwise.
     */
    public boolean getSinceLastStart()
    {
        return this.sinceLastStart;
    }

    /**
     * Gets a query string that can be appended as the body for a REST
     * API call to get the LogQuery records using x-www-form-urlencoded format.
     *
     * @return A query string that can be appended as the body for a REST
     * API call to get the log records as an x-www-form-urlencoded format.
     */
    public String toQueryString()
    {
        String queryString = "f=json";
        if (this.getStartTime()!=null) {
            queryString += "&" + START_TIME_KEY + "=" +
            	this.getStartTime().toString();
        }
        if (this.getEndTime()!=null) {
            queryString += "&" + END_TIME_KEY + "=" +
                this.getEndTime().toString();
        }
        if (this.getLogLevel()!=null) {
            queryString += "&" + LOG_LEVEL_KEY + "=" +
                this.getLogLevel().toString();
        }
        if (this.getFilterString() != null) {
            queryString += "&" + FILTER_KEY + "=" +
                URLEncoder.encode(this.getFilterString(), StandardCharsets.UTF_8);
        }
        if (this.getPageLimit()!=null) {
            queryString += "&" + PAGE_LIMIT_KEY + "=" +
                this.getPageLimit().toString();
        }
        if (this.getSinceLastStart()) {
            queryString += "&" + SINCE_LAST_START_KEY + "=" +
                "TRUE";
        }

        return queryString;
    }

	public Map<String,String> asMap() {
        Map<String,String> queryParams = new HashMap<String,String>();
        queryParams.put("f", "json");
        if (this.getStartTime()!=null) {
        	queryParams.put(START_TIME_KEY, this.getStartTime().toString());
        }
        if (this.getEndTime()!=null) {
            queryParams.put(END_TIME_KEY, this.getEndTime().toString());
        }
        if (this.getLogLevel()!=null) {
            queryParams.put(LOG_LEVEL_KEY, this.getLogLevel().toString());
        }
        if (this.getFilterString() != null) {
            queryParams.put(FILTER_KEY, this.getFilterString());
        }
        if (this.getPageLimit()!=null) {
            queryParams.put(PAGE_LIMIT_KEY, this.getPageLimit().toString());
        }
        if (this.getSinceLastStart()) {
            queryParams.put(SINCE_LAST_START_KEY, 
            		Boolean.toString(true));
        }
        return queryParams;
	}
}
