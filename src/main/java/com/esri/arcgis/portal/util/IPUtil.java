/*
 * Resolves, compares and validates host names and IP addresses, mostly through InetAddress lookups
 * whose results are upper-cased with StringUtil.normalize. The IPv4 and IPv6 patterns are compiled
 * once in the static block and feed isIpAddress. getFQLocalHost and getFQHostName use isIpAddress
 * to fall back from a canonical name that is only an address to the plain host name. Dotted-quad
 * helpers compare, sort and step IPv4 addresses, and socket probes test whether a TCP port or a
 * multicast group is free. getAllIPsForLocalHost re-resolves the case-preserved names that the
 * interface walk collects.
 */
package com.esri.arcgis.portal.util;

import com.esri.arcgis.discovery.util.StringUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

public class IPUtil {

    /**
     * These match the first-octet bounds 225 and 238 that isValidMcastAddress checks with
     * literals; the other three octets may be 0 through 255.
     */
    public static final String MCAST_ADDRESS_START = "225.0.0.0";
    public static final String MCAST_ADDRESS_STOP = "238.255.255.255";
    
    public static final String HOSTNAME_FILE = "hostname.properties";
    public static final String HOSTNAME_PROP = "hostname";
    private static Pattern IPV4_PATTERN = null; 
    private static Pattern IPV6_PATTERN = null;
    
    private static final String ipv4Pattern = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
    /**
     * Matches only the full eight-group form with one to four hex digits per group, case ignored
     * by the compile flag; compressed text such as fe80::1, or text with a %scope suffix, does not
     * match.
     */
    private static final String ipv6Pattern = "([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}";

    static { 
       IPV4_PATTERN = Pattern.compile(ipv4Pattern, Pattern.CASE_INSENSITIVE); 
       IPV6_PATTERN = Pattern.compile(ipv6Pattern, Pattern.CASE_INSENSITIVE);
    }    
    
    /**
     * The comparison is textual, after upper-casing, with no DNS lookup; both arguments first go
     * through Args.checkForNull.
     */
    public static boolean areMachineNamesTheSame( String machineOne, String machineTwo )
    {
        Args.checkForNull("machineOne", machineOne);
        Args.checkForNull("machineTwo", machineTwo);
        
        machineOne = StringUtil.normalize(machineOne, StringUtil.UPPER);
        machineTwo = StringUtil.normalize(machineTwo, StringUtil.UPPER);
        
        // True when the names are equal or one is the other's first label, so "HOST" matches
        // "HOST.DOMAIN.COM" but not "HOST2".
        if ( machineOne.equals(machineTwo) || machineOne.startsWith(machineTwo + ".") || machineTwo.startsWith(machineOne + ".") )
            return true;
        else
            return false;
    }
    
    /**
     * Returns the local machine's short host name, upper-cased; a failed lookup propagates as an
     * exception.
     */
    public static String getLocalHost() throws Exception {
        InetAddress addr = InetAddress.getLocalHost();
        return StringUtil.normalize(addr.getHostName(), StringUtil.UPPER);
    }
    
    public static String getFQLocalHost() throws Exception {
        InetAddress addr = InetAddress.getLocalHost();
        String fqName = StringUtil.normalize(addr.getCanonicalHostName(), StringUtil.UPPER);
        if (isIpAddress(fqName)) {
            if (!isIpAddress(StringUtil.normalize(addr.getHostName(), StringUtil.UPPER))) {
                return StringUtil.normalize(addr.getHostName(), StringUtil.UPPER);
            }
        }
        return fqName;
    }
    
    /**
     * Returns an upper-cased copy of getAllNamesForLocalHostAsGiven, keeping first-seen order;
     * names that differ only in case, such as host.example and HOST.EXAMPLE, collapse into one
     * entry.
     */
    public static List<String> getAllNamesForLocalHost() throws Exception {
        List<String> allNames = new ArrayList<String>();
        for (String name : getAllNamesForLocalHostAsGiven()) {
            if (!allNames.contains(StringUtil.normalize(name, StringUtil.UPPER))) {
                allNames.add(StringUtil.normalize(name, StringUtil.UPPER));
            }
        }
        return allNames;
    }

    /**
     * The same names in the case the resolver gave them, so that they resolve again: an IPv6
     * scope such as %eth0 is case sensitive.
     */
    private static List<String> getAllNamesForLocalHostAsGiven() throws Exception {
        List<String> allNames = new ArrayList<String>();
        Enumeration<NetworkInterface> allNics = NetworkInterface.getNetworkInterfaces();
        while(allNics.hasMoreElements()) {
            NetworkInterface nic = allNics.nextElement();
            Enumeration<InetAddress> addrs = nic.getInetAddresses();
            while(addrs.hasMoreElements()) {
                InetAddress addr = addrs.nextElement();
                // Collects the canonical name of each address on each interface, loopback
                // included. An address without reverse resolution contributes its literal text, so
                // the list can mix names and addresses. The duplicate check is exact and case
                // sensitive.
                if(!allNames.contains(addr.getCanonicalHostName())) {
                    allNames.add(addr.getCanonicalHostName());
                }
            }
        }
        
        // The local host's canonical name is appended last if no interface address produced it.
        InetAddress addr = InetAddress.getLocalHost();
        String fqName = addr.getCanonicalHostName();
        if(!allNames.contains(fqName)) {
            allNames.add(fqName);
        }
        return allNames;
    }
    
    /**
     * Resolves each case-preserved name forward again and keeps only results that isIpAddress
     * accepts, without duplicates, so an IPv6 result carrying a %scope suffix is left out. A name
     * that no longer resolves makes getIPFromHost throw, which ends the whole call.
     */
    public static List<String> getAllIPsForLocalHost() throws Exception {
        List<String> allIPs = new ArrayList<String>();
        List<String> allNames = getAllNamesForLocalHostAsGiven();
        for(String name : allNames) {
            String ip = getIPFromHost(name);
            if(isIpAddress(ip) && !allIPs.contains(ip)) {
                allIPs.add(ip);
            }
        }
        return allIPs;
    }    

    /**
     * Applies the same fallback as getFQLocalHost to any host: the canonical name, unless it is
     * only an address and the resolver's host name is not.
     */
    public static String getFQHostName( String hostname ) throws Exception
    {
        InetAddress addr = InetAddress.getByName(hostname);
        String fqName = StringUtil.normalize(addr.getCanonicalHostName(), StringUtil.UPPER);
        if (isIpAddress(fqName)) {
            if (!isIpAddress(StringUtil.normalize(addr.getHostName(), StringUtil.UPPER))) {
                return StringUtil.normalize(addr.getHostName(), StringUtil.UPPER);
            }
        }
        return fqName;
    }
    
    /**
     * Compares by resolved address, not by text, through isHostIdentical, which turns lookup
     * failures into false; getLocalHost itself can still throw.
     */
    public static boolean isLocalHost( String hostname ) throws Exception{
        String localhost = getLocalHost();
        return isHostIdentical(hostname, localhost);
    }
    
    /**
     * Returns the textual address of whatever InetAddress.getLocalHost resolves to.
     */
    public static String getLocalIP() throws Exception {
        InetAddress addr = InetAddress.getLocalHost();
        return addr.getHostAddress();
    }
    
    /**
     * Wraps an UnknownHostException in a plain Exception that names the host and keeps the cause.
     * An address literal is parsed without a lookup and comes back as its textual form.
     */
    public static String getIPFromHost( String hostname ) throws Exception {
        InetAddress addr = null;
        try {
            addr = InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            throw new Exception("Could not find machine '" + hostname + "'.", e);
        }
        return addr.getHostAddress();
    }
    
    /**
     * Reverse-resolves to an upper-cased host name; when reverse lookup finds no name, getHostName
     * returns the address text, which is then upper-cased.
     */
    public static String getHostFromIP( String ip ) throws Exception {
        InetAddress addr = null;
        try {
            addr = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            throw new Exception("Could not find host '" + ip + "'.", e);
        }
        return StringUtil.normalize(addr.getHostName(), StringUtil.UPPER);
    }    
    
    /**
     * Two hosts are identical when their first resolved addresses match ignoring case, which
     * matters for IPv6 hex digits; any failure, such as an unknown name, gives false.
     */
    public static boolean isHostIdentical(String machine1, String machine2) {
        try{
            String ip1 = IPUtil.getIPFromHost(machine1);
            String ip2 = IPUtil.getIPFromHost(machine2);
            return ip1.equalsIgnoreCase(ip2);
        } catch(Exception ex){
            return false;
        }
    }
    
    public static void sortIPAddresses(List<String> ipList, boolean isAscending) {
        String[] array = ipList.toArray(new String[ipList.size()]);
        for(int i = 0; i < array.length; i++) {
            for (int j = 0; j < array.length - 1 - i; j++) {
                 if (isIPGreaterThanEqualTo(array[j], array[j+1])) {  
                    String temp = array[j];
                    array[j] =  array[j+1];
                    array[j+1] = temp;
                }
            }
        }
        
        // The list is cleared only after the array holds every element, so refilling loses
        // nothing; ipList must be modifiable.
        ipList.clear();
        
        if (isAscending) {
            for (int i = 0; i <= array.length - 1; i++) {
                ipList.add(array[i]);
            }
        } else {
            for (int i = array.length - 1; i >= 0; i--) {
                ipList.add(array[i]);
            }        
        }
    }
    
    /**
     * Uses the same bubble sort and in-place refill as sortIPAddresses, with plain integer
     * comparison; a null element fails when unboxed.
     */
    public static void sortPortNums(List<Integer> portList, boolean isAscending) {
        Integer[] array = portList.toArray(new Integer[portList.size()]);
        for(int i = 0; i < array.length; i++) {
            for (int j = 0; j < array.length - 1 - i; j++) {
                 if (array[j] > array[j+1]) {  
                    int temp = array[j];
                    array[j] =  array[j+1];
                    array[j+1] = temp;
                }
            }
        }
        
        portList.clear();
        
        if (isAscending) {
            for (int i = 0; i <= array.length - 1; i++) {
                portList.add(array[i]);
            }
        } else {
            for (int i = array.length - 1; i >= 0; i--) {
                portList.add(array[i]);
            }        
        }
    }
    public static boolean isIPGreaterThanEqualTo(String ip1, String ip2) {
        String[] ip1Tokens = ip1.split("\\.");
        String[] ip2Tokens = ip2.split("\\.");
        
        for (int i = 0; i < ip1Tokens.length; i++) {
            int i1 = Integer.parseInt(ip1Tokens[i]);
            int i2 = Integer.parseInt(ip2Tokens[i]);
            
            if (i1 > i2) {
                return true;
            } else if (i1 < i2) {
                return false;
            } else {
                continue;
            }
        }
            
        return true;
    }
    
    public static String getNextIP(String startIP, String stopIP) throws Exception {
        String[] startIPTokens = startIP.split("\\.");
        if (4 != startIPTokens.length) {
            throw new Exception("IP addresses not well formed.");
        }
        
        int value4 = Integer.parseInt(startIPTokens[3]);
        int value3 = Integer.parseInt(startIPTokens[2]);
        int value2 = Integer.parseInt(startIPTokens[1]);
        int value1 = Integer.parseInt(startIPTokens[0]);
        
        if (++value4 > 255) {
            value4 = 0;
            if (++value3 > 255) {
                value3 = 0;
                if (++value2 > 255 ) {
                    value2 = 0;
                    value1++;
                }
            }
        }
        
        String retVal = value1 + "." + value2 + "." + value3 + "." + value4;
        if (stopIP != null && isIPGreaterThanEqualTo(retVal, stopIP)) {
            throw new Exception("IP address increment resulted in out of range.");
        }
        return retVal;
    }
    
    public static boolean isValidMcastAddress(String mcastAddress) throws Exception{
         String[] ipTokens = mcastAddress.split("\\.");
         if (ipTokens.length != 4) {
             throw new Exception("IP address string is not well formed. Format = A.B.C.D, where A, B, C, D are integers between 0 and 255 ");
         }         
         if (  ( Integer.parseInt(ipTokens[0]) >= 225 &&  Integer.parseInt(ipTokens[0]) <= 238 )
            && ( Integer.parseInt(ipTokens[1]) >= 0 &&  Integer.parseInt(ipTokens[1]) <= 255 )
            && ( Integer.parseInt(ipTokens[2]) >= 0 &&  Integer.parseInt(ipTokens[2]) <= 255 )
            && ( Integer.parseInt(ipTokens[3]) >= 0 &&  Integer.parseInt(ipTokens[3]) <= 255 )
           )
        {
            return true;
        }
        else{
            return false;
        } 
     }
    
    /**
     * Free means bindable on the wildcard address and also on each interface address separately.
     * Each probe socket is closed right after it binds. The first failed bind, or failure to list
     * interfaces, gives false.
     */
    public static boolean isPortAvailable(int port){
        ServerSocket socket=null;
        try {            
            socket = new ServerSocket(port, 0);
        } catch (IOException ioex) {
            return false;
        }finally{
            if(socket !=null){try{socket.close();}catch(Exception e){}}
        }
        
        Enumeration<NetworkInterface> netIntfs=null;
        try {
            netIntfs=NetworkInterface.getNetworkInterfaces();
        } catch (SocketException sockex) {
            return false;
        }
        while(netIntfs.hasMoreElements()){
            NetworkInterface netIntf=netIntfs.nextElement();
            Enumeration<InetAddress> addresses=netIntf.getInetAddresses();
            while(addresses.hasMoreElements()){
                InetAddress addr=addresses.nextElement();
                try{
                    socket = new ServerSocket(port, 0, addr);                
                } catch (IOException ioex) {
                    return false;
                }finally{
                    // Resetting socket to null keeps a later failed bind from closing this
                    // already-closed socket again in its finally block.
                    if(socket !=null){try{socket.close();socket=null;}catch(Exception e){}}
                }
            }
        }
        return true;
    }
    
    /**
     * Builds name-arch-version from the os.* properties; a missing property appears as the text
     * null.
     */
    public static String getPlatformString(){
        String platform = System.getProperty("os.name");
        platform+="-"+System.getProperty("os.arch");
        platform+="-"+System.getProperty("os.version");
        return platform;
    }    
    
    /**
     * Listens on the group for up to timeoutMs. Any datagram arriving on that port counts as in
     * use; a datagram longer than the 50-byte buffer is cut short but still counts.
     */
    public static boolean isMulticastIPInUse(String mcastAddr, int mcastPort) throws Exception{
        final int timeoutMs = 2000;
        byte[] buf = new byte[50];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        // The port is bound before joining the group; if this bind fails, the exception propagates
        // with no socket to close.
        MulticastSocket mcastSocket = new MulticastSocket(mcastPort);
        try{
            mcastSocket.joinGroup(InetAddress.getByName(mcastAddr));
            mcastSocket.setSoTimeout(timeoutMs);
            mcastSocket.receive(packet);
        }catch(SocketTimeoutException ste){
            mcastSocket.close();
            return false;
        }catch(IOException ioe){
            mcastSocket.close();
            throw ioe;
        }
        mcastSocket.disconnect();
        mcastSocket.close();
        return true;
    }
    
    /**
     * Valid means resolvable now: any failure of getByName gives false, while an address literal
     * passes without a lookup.
     */
    public static boolean isValidHost(String host) {
        try {
            InetAddress.getByName(host);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tries a full-string match against the IPv4 pattern, then the IPv6 pattern, so a host name
     * such as HOST.DOMAIN gives false.
     */
    public static boolean isIpAddress(String addr) {
        if (IPV4_PATTERN.matcher(addr).matches()) {
            return true;
        }
        return IPV6_PATTERN.matcher(addr).matches();
    }  
   
}
