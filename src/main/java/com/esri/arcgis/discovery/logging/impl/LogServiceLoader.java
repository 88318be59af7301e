package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.LogConfig;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class LogServiceLoader {
    /**
     * Sets up the remote JMX object so that it is available as an mbean
     * over the JMX connection.
     * 
     * @throws Exception
     *             - when anything fails
     */
    public static void createLogService(LogConfig logConfig, String logConfigFilePath, String defaultLogHomeDir, String defaultStatsDir, String hostname) throws Exception {

        // make a connection to the local mbeanserver so we can create an mbean
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

        // create the new mbean
        LogService logService = new LogService(logConfigFilePath, defaultLogHomeDir, defaultStatsDir, hostname);

        // Configuring before registration means no listener can receive this first change
        // notification.
        if (logConfig != null) {

            logService.configure(logConfig);
        }

        // create the name of the mbean
        ObjectName logServiceName = new ObjectName(LogService.class.getName() + ":name=LogService");
        // This name must match LogService.objectName() for the static proxy lookups to find the
        // bean.
        mbs.registerMBean(logService, logServiceName);
    }

    public static void destroyLogService(String etcDir) throws Exception {

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName logServiceName = new ObjectName(LogService.class.getName() + ":name=LogService");

        // The proxy is null when the service is unreachable. Unregistration is still attempted and
        // throws if the bean was never registered.
        LogServiceMXBean logService = LogService.getLogServiceMXBean(etcDir);

        if (logService != null) {
            // stop() also clears the shared JMX connector, so later lookups reconnect.
            logService.stop();
        }

        mbs.unregisterMBean(logServiceName);
    }
}
