package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.security.Cryptographer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Properties;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

/**
 * The AGSAuthenticator can be used by any JMX RMI client that 
 * needs to interact with the JMX RMI server.
 * Firstly an instance needs to be constructed to ensure all the properties for
 * communication with the JMX RMI server exist. Once the constructor completes
 * the getCredentials will return the current credentials that are configured
 * for accesing JMX RMI server. If generateCredentials is set true then 
 * a new password will be generated each time an instance is constructed.
 */
class AGSAuthenticator implements JMXAuthenticator{

    private static final String DEFAULT_USER = "server";
    static final String SERVER_CONFIG_FILE = "arcgis-server-framework.properties";
    static final String PASSWORD_KEY = "jmx.auth.password";

    /**
     * Index 0 holds the user name and index 1 the plain password.
     */
    private String[] credentials = new String[2];
    
    /**
     * Create an AGSAuthenticator.
     * @param generateCredentials if set true then generate a new password
     * @throws Exception if there is a problem accessing the server framework 
     *         configuration file.
     */
    public AGSAuthenticator(boolean generateCredentials, String etcDir) throws Exception {
        // The user name is fixed. Only the password is stored, encrypted under PASSWORD_KEY.
        credentials[0] = DEFAULT_USER;
        Properties properties = readPropertiesFromServerConfig(etcDir);
        Cryptographer crypto = new Cryptographer();
        
        
        if (generateCredentials){
            // Generating rewrites the whole properties file, keeping the other keys read above.
            // Clients holding the old password then fail to authenticate.
            credentials[1] = generatePassword();
            properties.setProperty(PASSWORD_KEY ,crypto.encrypt(credentials[1]));
            writePropertiesToServerConfig(properties, etcDir);
        } else {
            // A missing config file gives empty properties and so ends up here.
            if (!properties.containsKey(PASSWORD_KEY)){
                throw new SecurityException("Invalid jmx server configuration");
            }
            String password = properties.getProperty(PASSWORD_KEY);
            credentials[1] = crypto.decrypt(password);
        }
    }

    /**
     * Gets a defensive copy of the current credentials used for authentication.
     * @return a copy of the credentials.
     */
    public String [] getCredentials(){
        return credentials.clone();
    }
    
    @Override
    public Subject authenticate(Object arg) {
        // Every rejection is a SecurityException, which JMXAuthenticator uses to refuse the
        // connection.
        if (!(arg instanceof String[])){
            throw new SecurityException("credentials must be String[]");
        }
        String[] suppliedCredentials = (String[])arg;
        if (suppliedCredentials.length != 2){
            throw new SecurityException("credentials must have username and password only");
        }
        String username = suppliedCredentials[0];
        String password = suppliedCredentials[1];
        if (username == null || password == null 
                || !username.equals(this.credentials[0]) 
                || !password.equals(this.credentials[1])){
            throw new SecurityException("invaild credentials supplied");
        }
        // The Subject is read-only and holds a single principal with no credentials.
        return new Subject(
                true, 
                Collections.singleton(new JMXPrincipal(username)),
                Collections.EMPTY_SET,
                Collections.EMPTY_SET);
    }
    
    private String generatePassword(){
        // 130 random bits in base 32 give at most 26 characters (130 / 5). Leading zero digits are
        // dropped, so the password can be shorter.
        return new BigInteger(130, new SecureRandom()).toString(32);
    }
    
    private void writePropertiesToServerConfig(Properties properties,
                String etcDir) throws Exception {
        FileOutputStream out = null;
        try {
            File jmxConfigFile = new File(etcDir + 
                    File.separatorChar + SERVER_CONFIG_FILE);
            out = new FileOutputStream(jmxConfigFile);
            // With a null comment, Properties.store writes only its time stamp header line.
            properties.store(out, null);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    private Properties readPropertiesFromServerConfig(String etcDir) throws Exception {
        Properties properties = new Properties();
        File jmxConfigFile = new File(etcDir + 
                File.separatorChar + SERVER_CONFIG_FILE);
        // A missing file gives empty properties rather than an error.
        if (jmxConfigFile.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(jmxConfigFile);
                properties.load(in);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }
        return properties;
    }
}
