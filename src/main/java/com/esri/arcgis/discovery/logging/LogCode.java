/*
 * Defines a log entry code as a numeric value plus message text; the nested DebugLogCode carries
 * any message under the single fixed Logger.INTERNAL_DEBUG_INFO value.
 */
package com.esri.arcgis.discovery.logging;

public interface LogCode
{
    int value();
    String message();

    public static class DebugLogCode implements LogCode 
    {
        private String msg;
        /**
         * Stores the message as given; value() ignores it and always reports the internal debug
         * code.
         */
        public DebugLogCode(String msg) 
        {
            this.msg = msg;
        }
        
        public int value() 
        {
            return Logger.INTERNAL_DEBUG_INFO;
        }

        public String message() 
        {
            return msg;
        }
    }
}
