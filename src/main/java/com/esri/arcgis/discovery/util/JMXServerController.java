package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.impl.LogServiceLoader;

import java.lang.management.ManagementFactory;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * This class controls the JMX server. It also provides utilities to create/destroy log services.
 */

public class JMXServerController {
    private static final String JMXRMI_PORT_PROP = "JmxRmiPort";
    private static final int DEFAULT_JMX_RMI_PORT = 6099;

    private Registry registry = null;
    private Registry createdRegistry = null;
    private JMXConnectorServer jmxServer = null;

    /**
     * Starts JMX Server.
     *
     */
    public void start(String etcDir) {
        try {
            // The port is chosen and written back to the RMI properties before getJMXServiceURL
            // reads it again, so the URL uses the chosen port.
            int port = getJmxRmiPort(etcDir);
            // The registry must be running on the port before the connector server binds its
            // "jmxrmi" name into it.
            createRegistry(port);
            
            // This example uses the Platform MBean Server (PMS)
            JMXServiceURL jmxURL = getJMXServiceURL(etcDir);
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            Map<String, Object> env = new HashMap<String, Object>();
            
                 
            // pass our Credentials Provider (authenticator) to ConnectorServer
            env.put("jmx.remote.authenticator", new AGSAuthenticator(true, etcDir));
    
            // Create and start jmx-rmi connector server for the PMS
            jmxServer = JMXConnectorServerFactory.newJMXConnectorServer(jmxURL, env, mbs);
            jmxServer.start();
        } catch (Exception e) {
            // Wrapped unchecked; the cause is kept.
            throw new RuntimeException("Failed to start JMX Server", e);
        }
    }
    
    /**
     * Stops JMX Server.
     * 
     * @throws Exception 
     */
    public void stop() throws Exception {
        if (jmxServer != null) {
            jmxServer.stop();
        }
        if (createdRegistry != null) {
            java.rmi.server.UnicastRemoteObject.unexportObject(createdRegistry, true);
            createdRegistry = null;
        }
    }
    
    /**
     * Creates a log service
     * 
     * @param logConfig type of log service to create
     * @param logConfigFilePath path to the log.properties file, which stores configuration information for the log service
     * @param defaultLogHomeDir this is default directory for the log files
     * @param defaultStatsDir this is default directory for the stats files
     * @throws Exception
     */
    public void createLogService(LogConfig logConfig, String logConfigFilePath, String defaultLogHomeDir, String defaultStatsDir) throws Exception {
        // The host name comes from getFQLocalHost, which keeps its first result.
        LogServiceLoader.createLogService(logConfig, logConfigFilePath, defaultLogHomeDir, defaultStatsDir, IPUtil.getFQLocalHost());
    }
    
    /**
     * Destroys the log service
     * 
     * @param etcDir directory passed on to the log service loader
     * @throws Exception
     */
    public void destroyLogService(String etcDir) throws Exception {
        LogServiceLoader.destroyLogService(etcDir);
    }
    
    /**
     * This is a factory method for creating a JMXConnector pointing to the local host.
     * 
     * @param etcDir directory path where the configuration is located.
     * 
     * @return JMXConnector to the local host. Otherwise null.
     */
    public static JMXConnector getJMXConnector(String etcDir) {
        try {
            JMXServiceURL serviceURL = getJMXServiceURL(etcDir);
            Map<String, Object> env = new HashMap<String, Object>();
            env.put("jmx.remote.credentials", new AGSAuthenticator(false, etcDir).getCredentials());
            // Ten seconds, given in milliseconds.
            env.put("jmx.remote.x.request.waiting.timeout", 10000L);
            return JMXConnectorFactory.connect(serviceURL, env);
        } catch (Exception e) {
            // Any failure gives null, so callers must check.
            return null;
        }
    }
    
    private static JMXServiceURL getJMXServiceURL(String etcDir) throws Exception {
        // Always points at localhost. Throws when the port key is missing from the properties.
        return new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + getConfiguredJmxRmiPort(etcDir) + "/jmxrmi");
    }
    
    private static int getConfiguredJmxRmiPort(String etcDir) throws Exception {
        Properties props = RMIUtil.readRMIProperties(etcDir);
        if (props.containsKey(JMXRMI_PORT_PROP)) {
            // A non-numeric value throws NumberFormatException.
            return Integer.parseInt(props.getProperty(JMXRMI_PORT_PROP));
        } else {
            throw new Exception ("port not configured");
        }
    }

    private void createRegistry(int port) throws Exception {
        try {
            // getRegistry only builds a stub. list() makes the first remote call, and a
            // RemoteException means no registry answers there, so one is created in this JVM.
            registry = LocateRegistry.getRegistry(port);
            registry.list();
        } catch (RemoteException e) {
            registry = createdRegistry = LocateRegistry.createRegistry(port);
        }
    }
    
    /**
     * Starts at the configured port, or 6099 when none is set, and moves up until a port is free.
     * For example, 6099 busy and 6100 free gives 6100. The properties are rewritten only when the
     * port changed or was defaulted.
     */
    private static int getJmxRmiPort(String etcDir) throws Exception {
        int port = 0;
        boolean isUpdated = false;
        Properties props = RMIUtil.readRMIProperties(etcDir);
        if (props.containsKey(JMXRMI_PORT_PROP)) {
            port = Integer.parseInt(props.getProperty(JMXRMI_PORT_PROP));
        } else {
            port = DEFAULT_JMX_RMI_PORT;
            isUpdated = true;
        }
        // No upper bound: the loop runs until some port is free.
        while (!IPUtil.isPortAvailable(port)) {
            port++;
            isUpdated = true;
        }
        
        if (isUpdated) {
            RMIUtil.writePortToRMIProperties(JMXRMI_PORT_PROP, port, etcDir);
        }
        
        return port;
    }
    
}
