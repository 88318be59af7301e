package com.esri.arcgis.discovery.logging;

/**
 * Log levels, including IMPSTAT and STAT which are used for
 * usage and statistics related data.
 */
public enum Level
{
    IMPSTAT,
    STAT,
    OFF,
    SEVERE,
    WARNING,
    INFO,
    FINE,
    VERBOSE,
    DEBUG;

    /**
     * Accepts the aliases ERROR, INFO1, INFO2 and INFO3 in any case. Other names must match a
     * constant exactly, with case. Unknown names give null. A null argument throws
     * NullPointerException from valueOf.
     */
    public static Level parse(String level)
    {
        try
        {
            if("ERROR".equalsIgnoreCase(level))
                return SEVERE;
            if("INFO1".equalsIgnoreCase(level))
                return INFO;
            if("INFO2".equalsIgnoreCase(level))
                   return FINE;
            if("INFO3".equalsIgnoreCase(level))
                return VERBOSE;
            return valueOf(level);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }
}
