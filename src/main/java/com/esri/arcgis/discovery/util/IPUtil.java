package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class contains some IP/network utilities.
 */
public class IPUtil {
    /**
     * isValidMcastAddress checks this range on the first part only.
     */
    public static final String MCAST_ADDRESS_START = "225.0.0.0";
    public static final String MCAST_ADDRESS_STOP = "238.255.255.255";

    
    protected static Pattern IPV4_PATTERN = Pattern.compile(
            "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])", 
            Pattern.CASE_INSENSITIVE);
    /**
     * Matches only the full eight-group form such as "0:0:0:0:0:0:0:1". Compressed forms like
     * "::1", or text with a "%" zone suffix, do not match.
     */
    protected static Pattern IPV6_PATTERN = Pattern.compile(
            "([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}", Pattern.CASE_INSENSITIVE);
 
    /**
     * Holds the result of getFQLocalHost; null until the first successful lookup.
     */
    private static String fullyQualifiedName = null;

    /**
     * Compares the two hosts to see if they are the same.
     * There are several possibilities as to what this function can be give.
     * Either machine could be its either fully qualified or not fully qualified name
     * OR, it could be an IP address.
     * 
     * @param machineOne The first machine to compare.
     * @param machineTwo The second machine to compare.
     * @return true if the two hosts represent the same machine; false if not.
     */
    public static boolean areMachineNamesTheSame(
        String machineOne, String machineTwo) {
        Args.checkForNull("machineOne", machineOne);
        Args.checkForNull("machineTwo", machineTwo);
        
        machineOne = StringUtil.normalize(machineOne, StringUtil.UPPER);
        machineTwo = StringUtil.normalize(machineTwo, StringUtil.UPPER);
        
        // Names match when they are equal or one is the other's first label after upper-casing, so
        // "HOST" matches "HOST.DOMAIN.COM" but not "HOST2". No lookup is done, so a name and its
        // IP address never match.
        if ((!machineOne.equals(machineTwo)) && (!machineOne.startsWith(machineTwo + ".")) &&
            (!machineTwo.startsWith(machineOne + "."))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the name of the local host.
     * 
     * @return A String containing the name of the local host.
     * @exception Exception If an exception occurs.
     */
    public static String getLocalHost() throws Exception {
        InetAddress addr = InetAddress.getLocalHost();
        return StringUtil.normalize(addr.getHostName(), StringUtil.UPPER);
    }
    
    /**
     * Returns the (Fully Qualified) name of the local host.
     * 
     * @return A String containing the name of the local host.
     */
    public static String getFQLocalHost() {
        try {
            // The first successful result is kept for the life of the class and never refreshed,
            // so later host name changes are not seen.
            if (fullyQualifiedName != null) {
                return fullyQualifiedName;
            }
            
            InetAddress addr = InetAddress.getLocalHost();
            fullyQualifiedName = StringUtil.normalize(addr.getCanonicalHostName(), StringUtil.UPPER);
            
            // getCanonicalHostName returns the textual IP when reverse lookup gives no name. In
            // that case the plain host name is preferred, unless it is an IP too.
            if ((isIpAddress(fullyQualifiedName)) && (!isIpAddress(StringUtil.normalize(addr.getHostName(), StringUtil.UPPER)))) {
                fullyQualifiedName = StringUtil.normalize(addr.getHostName(), StringUtil.UPPER);
            }
            return fullyQualifiedName;
        } catch (UnknownHostException e) {
            // Rethrown unchecked so the method needs no throws clause.
            throw new RuntimeException(e); 
        }
    }
    
    /**
     * Returns an array of all names for the local host
     *
     * @return an array of Strings, each a valid name for the local host
     * @throws Exception
     */
    public static List<String> getAllNamesForLocalHost() throws Exception {
        List<String> allNames = new ArrayList<String>();
        Enumeration<NetworkInterface> allNics = NetworkInterface.getNetworkInterfaces();
        NetworkInterface nic;
        Enumeration<InetAddress> addrs;
        InetAddress addr;
        String address, normalizedAddress;
        while (allNics.hasMoreElements()) {
            nic = allNics.nextElement();
            addrs = nic.getInetAddresses();
            while (addrs.hasMoreElements()) {
                addr = addrs.nextElement();
                // Each call does a reverse lookup and yields the IP text when no name is found.
                // Scoped IPv6 addresses come back with a "%zone" suffix, whose case is kept below
                // while the rest is upper-cased.
                address = addr.getCanonicalHostName();
                normalizedAddress = StringUtil.normalize(address, StringUtil.UPPER);
                if (address.indexOf("%") != -1){
                    normalizedAddress = StringUtil.normalize(address.substring(0,address.indexOf("%")), StringUtil.UPPER) + address.substring(address.indexOf("%"));
                }
                // Keeps first-seen order and drops duplicates.
                if (!allNames.contains(normalizedAddress)) {
                    allNames.add(normalizedAddress);
                }
            }
        }
        // The local host's own canonical name is added in case no interface address
        // reverse-resolves to it.
        addr = InetAddress.getLocalHost();
        address = addr.getCanonicalHostName();
        String fqName = StringUtil.normalize(addr.getCanonicalHostName(), StringUtil.UPPER);
        if (address.indexOf("%") != -1){
            fqName = StringUtil.normalize(address.substring(0,address.indexOf("%")), StringUtil.UPPER) + address.substring(address.indexOf("%"));
        }
        if (!allNames.contains(fqName)) {
            allNames.add(StringUtil.normalize(fqName, StringUtil.UPPER));
        }
        return allNames;
    }

    /**
     * Returns an array of all IP addresses (in string form) for the local host
     *
     * @return an array of Strings, each the IP address of a valid name for the local host
     * @throws Exception
     */
    public static List<String> getAllIPsForLocalHost() throws Exception {
        List<String> allIPs = new ArrayList<String>();
        List<String> allNames = getAllNamesForLocalHost();
        for (String name : allNames) {
            // A name that fails to resolve throws here and aborts the whole list. Addresses still
            // carrying a "%" zone suffix fail isIpAddress and are left out.
            String ip = getIPFromHost(name);
            if (  (isIpAddress(ip)) && (!allIPs.contains(ip)) ) {
                allIPs.add(ip);
            }
        }
        return allIPs;
    }
    
    /**
     * Returns an array of all IP addresses (ipV4 and ipV6 in string form) for the local host
     *
     * @return an array of Strings, each the IP address of a valid name for the local host
     * @throws Exception
     */
    public static List<String> getAllIPsV4AndV6ForLocalHost() throws Exception {
        List<String> allIPs = new ArrayList<String>();
        List<String> allNames = getAllNamesForLocalHost();
        for (String name : allNames) {
        	String[] ips;
			try {
				// Unlike getAllIPsForLocalHost, a name that does not resolve is skipped instead of
				// failing the whole list.
				ips = getIPV6V4FromHost(name);
			} catch (Exception e) {
				//TODO log exception 
				continue; 
			}
        	for (String ip : ips) {
        		if (  (isIpAddress(ip)) && (!allIPs.contains(ip)) ) {
        			allIPs.add(ip);
        		}
        	}
        }
        return allIPs;
    }
    
    /**
     * Returns the (Fully Qualified) name for a host based on a hostname.
     * 
     * @param hostname The name of the host we want to find.
     * @return A String containing the name of the new host.
     * @exception Exception If an exception occurs.
     */
    public static String getFQHostName(String hostname) throws Exception {
        InetAddress addr = InetAddress.getByName(hostname);
        String fqName = StringUtil.normalize(addr.getCanonicalHostName(),StringUtil.UPPER);
        if ((isIpAddress(fqName)) && (!isIpAddress(StringUtil.normalize(addr.getHostName(), StringUtil.UPPER)))) {
            //user sees IP, we should explicitly use the non canonical name
            return StringUtil.normalize(addr.getHostName(), StringUtil.UPPER);
        }
        return fqName;
    }
    
   
    /**
     * Determines whether a hostname is the local host.
     * 
     * @param hostname The hostname in question.
     * @return A boolean of true if the hostname is the local host; false if not.
     * @exception Exception If an exception occurs.
     */
    public static boolean isLocalHost(String hostname) throws Exception {
        // Compared by resolved IP, so a short name, a fully qualified name or an IP of the local
        // host all match if they resolve to the same first address.
        String localhost = IPUtil.getLocalHost();
        return isHostIdentical(hostname, localhost);
    }
    
    /**
     * Returns the local IP address.
     * 
     * @return A String containing the local IP address.
     * @exception Exception If an exception occurs.
     */
    public static String getLocalIP() throws Exception {
        InetAddress addr = InetAddress.getLocalHost();
        // Only the single address getLocalHost resolves to is returned; other interfaces are
        // ignored.
        return addr.getHostAddress();
    }
    
    /**
     * Returns the IP for a given host.
     * 
     * @param hostname The host to find the IP for.
     * @return A String containing the IP for the given host.
     * @exception Exception If an exception occurs.
     */
    public static String getIPFromHost(String hostname) throws Exception {
        InetAddress addr = null;
        
        try {
            addr = InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            // Rethrown with the host name in the message; the cause is kept.
            throw new Exception("Could not find machine '" + hostname + "'.", e);
        }
        
        return addr.getHostAddress();
    }
    
    /**
     * Returns the IPV6 and IPV4 address
     * 
     * @param hostname The host to find the IP for.
     * @return A String containing the IP for the given host.
     * @exception Exception If an exception occurs.
     */
    public static String[] getIPV6V4FromHost(String hostname) throws Exception {
        InetAddress[] addrs = null;
        
        try {
            // Returns every address the name resolves to. An IP literal is parsed without a
            // lookup.
            addrs = InetAddress.getAllByName(hostname);
        } catch (UnknownHostException e) {
            throw new Exception("Could not find machine '" + hostname + "'.", e);
        }
        if (addrs != null && addrs.length > 0){
        	String[] addrArray = new String[addrs.length];
        	int i = 0;
        	for (InetAddress addr : addrs){
	        	String hostAddr = addr.getHostAddress();
	        	if (addr instanceof Inet6Address){//IPV6
                    int index = 0;
                    // The zone suffix is cut so the text fits IPV6_PATTERN and equal addresses
                    // from different interfaces dedupe. For example, "fe80:0:0:0:1:2:3:4%eth0"
                    // becomes "fe80:0:0:0:1:2:3:4". A "%" at index 0 is left in place.
                    if ((index = hostAddr.indexOf("%")  ) > 0){
                    	hostAddr = hostAddr.substring(0, index);
                    }	        		
	        	}
	        	addrArray[i++] = hostAddr;
        	}
        	return addrArray;
        }
        // Reached only when no address came back.
        return null;
    }

    /**
     * Returns the host for a given IP.
     * 
     * @param ip The IPs of the machine to find the host for.
     * @return A String containing the host for the given IP.
     * @exception Exception If an exception occurs.
     */
    public static String getHostFromIP(String ip) throws Exception {
        InetAddress addr = null;
        
        try {
            addr = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            throw new Exception("Could not find host '" + ip + "'.", e);
        }
        
        // getHostName does a reverse lookup and gives the IP text when none is found.
        return StringUtil.normalize(addr.getHostName(), StringUtil.UPPER);
    }

    /**
     * Determines whether two hosts are identical.
     * 
     * @param machine1 The first host.
     * @param machine2 The second host.
     * @return A boolean of true if the two hosts are identical; false if not.
     */
    public static boolean isHostIdentical(String machine1, String machine2) {
        try {
            String ip1 = IPUtil.getIPFromHost(machine1);
            String ip2 = IPUtil.getIPFromHost(machine2);
            // Only the first address each name resolves to is compared. Case is ignored because
            // IPv6 text may differ in hex case.
            return ip1.equalsIgnoreCase(ip2);
        } catch (Exception ex) {
            // Any failure, including an unknown host, reads as "not identical" rather than being
            // thrown.
            return false;
        }
    }

    /**
     * Sorts an IP list.
     * 
     * @param ipList The list to be sorted.
     * @param isAscending A boolean of true to sort a list in ascending order; false if not.
     */
    public static void sortIPAddresses(List<String> ipList, 
        boolean isAscending) {
        // Bubble sort on a copy. The list is cleared only after sorting, so a malformed entry
        // throws and leaves the list as it was. The list must be modifiable and hold dotted IPv4
        // text.
        String[] array = ipList.toArray(new String[ipList.size()]);
        
        for (int i = 0; i < array.length; i++) {
            for (int j = 0; j < array.length - 1 - i; j++) {
                if (isIPGreaterThanEqualTo(array[j], array[j + 1])) {
                    String temp = array[j];
                    array[j] = array[j + 1];
                    array[j + 1] = temp;
                }
            }
        }
        
        ipList.clear();
        
        if (isAscending) {
            for (int i = 0; i <= array.length - 1; i++) {
                ipList.add(array[i]);
            }
        } else {
            // Descending order is the ascending result read backwards.
            for (int i = array.length - 1; i >= 0; i--) {
                ipList.add(array[i]);
            }
        }
    }
    
    /**
     * Sorts a port list.
     * 
     * @param portList The list to be sorted.
     * @param isAscending A boolean of true to sort a list in ascending order; false if not.
     */
    public static void sortPortNums(List<Integer> portList, 
        boolean isAscending) {
        // Same bubble sort as sortIPAddresses. A null element throws on unboxing before the list
        // is cleared.
        Integer[] array = portList.toArray(new Integer[portList.size()]);
        
        for (int i = 0; i < array.length; i++) {
            for (int j = 0; j < array.length - 1 - i; j++) {
                if (array[j] > array[j + 1]) {
                    int temp = array[j];
                    array[j] = array[j + 1];
                    array[j + 1] = temp;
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
    
    /**
     * Determines whether an IP address is of greater value than another.
     * The IP address is assumed to be of the format x.y.z.a, where x, y, z, a 
     * are integers between 0 and 255. Note that all assumptions right now are IPv4.
     * 
     * @param ip1 The first IP address to compare.
     * @param ip2 The second IP address to compare.
     * @return A boolean of true if the first IP address is of a greater value; false if not.
     */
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
            }
        }
        
        // Equal addresses count as greater-or-equal, so equal neighbours are swapped by the sorts.
        return true;
    }

    /**
     * Gets the next IP.
     * The IP address is assumed to be of the format x.y.z.a, where x, y, z, a 
     * are integers between 0 and 255. Note that all assumptions right now are IPv4.
     * 
     * @param startIP The starting IP.
     * @param stopIP The stopping IP.
     * @return The next IP address.
     * @exception Exception If an exception occurs.
     */
    public static String getNextIP(String startIP, String stopIP) 
        throws Exception {
        String[] startIPTokens = startIP.split("\\.");
        
        if (4 != startIPTokens.length) {
            throw new Exception("IP addresses not well formed.");
        }
        
        int value4 = Integer.parseInt(startIPTokens[3]);
        int value3 = Integer.parseInt(startIPTokens[2]);
        int value2 = Integer.parseInt(startIPTokens[1]);
        int value1 = Integer.parseInt(startIPTokens[0]);
        
        if (++value4 > 0x000000ff) {
            value4 = 0x00000000;
            
            if (++value3 > 0x000000ff) {
                value3 = 0x00000000;
               
                if (++value2 > 0x000000ff) {
                    value2 = 0x00000000;
                    value1++;
                }
            }
        }
        
        String retVal = value1 + "." + value2 + "." + value3 + "." + value4;
        
        // stopIP is exclusive: reaching it throws. A null stopIP means no upper bound.
        if ((stopIP != null) && isIPGreaterThanEqualTo(retVal, stopIP)) {
            throw new Exception(
                "IP address increment resulted in out of range.");
        }
        
        return retVal;
    }
    
    /**
     * Determines whether an IP Address is in the range reserved for multicast IP addresses.
     * The IP address is assumed to be of the format A.B.C.D, where A, B, C, D are integers between 0 and 255 
     * Note that all assumptions right now are IPv4.
     * 
     * @param mcastAddress The IP address in question
     * @return true if the address lies in the multicast range; false if not.
     * @throws Exception If the ip address is not in the above format. 
     * 
     */
    public static boolean isValidMcastAddress(String mcastAddress) throws Exception {
        String[] ipTokens = mcastAddress.split("\\."); 

        if (ipTokens.length != 4) {
            throw new Exception("IP address string is not well formed. Format = A.B.C.D, where A, B, C, D are integers between 0 and 255 ");
        }
        // The first part must lie in 225-238, the same range as MCAST_ADDRESS_START and
        // MCAST_ADDRESS_STOP. A non-numeric part throws NumberFormatException instead of returning
        // false.
        if ( (Integer.parseInt(ipTokens[0]) < 225 ) || (Integer.parseInt(ipTokens[0]) > 238 ))  { return false; }
        if ( (Integer.parseInt(ipTokens[1]) < 0 )   || (Integer.parseInt(ipTokens[1]) > 255 ))  { return false; }
        if ( (Integer.parseInt(ipTokens[2]) < 0 )   || (Integer.parseInt(ipTokens[2]) > 255 ))  { return false; }
        if ( (Integer.parseInt(ipTokens[3]) < 0 )   || (Integer.parseInt(ipTokens[3]) > 255 ))  { return false; }
        return true;
    }

    /**
     * Determines is there is anybody listening on a given server port
     * 
     * @param server the server's host name
     * @param port the port
     * @return <CODE>true</CODE> if there is a listener on this port
     */
    public static boolean isAnybodyListening(String server, int port) {

        Socket socket = null;
        try {
            // A successful connect means a listener. Any failure, including an unknown host or a
            // refused connection, gives false. No connect timeout is set, so an unreachable host
            // can block for the system default.
            socket = new Socket(server, port);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // we don't care
                }
            }
        }
    }

    /**
     * Determines whether a given port can be bound, both on the wildcard address
     * and on every address of every network interface.
     * 
     * @param port the port
     * @return <CODE>true</CODE> if the port is available
     */
    public static boolean isPortAvailable(int port) {
        ServerSocket socket = null;
        try {
            try {
                // Backlog 0 takes the default. The wildcard address is bound first, then each
                // interface address, so a listener on a single address is also found. The sockets
                // are closed at once, so the port can be taken before the caller binds it.
                socket = new ServerSocket(port, 0);
            } catch (IOException e) {
                return false;
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) { // we don't care
                    }
                }
            }
            
            //So this works.  Now let's try every eth adapter
            Enumeration<NetworkInterface> netIntfs = NetworkInterface.getNetworkInterfaces();
            while (netIntfs.hasMoreElements()) {
                NetworkInterface netIntf = netIntfs.nextElement();
                Enumeration<InetAddress> addresses = netIntf.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    
                    try {
                        socket = new ServerSocket(port, 0, addr);
                    } catch (IOException e) {
                        return false;
                    } finally {
                        if (socket != null) {
                            try {
                                socket.close();
                                // Reset so that a failed bind in the next pass does not close this
                                // socket a second time.
                                socket = null;
                            } catch (Exception e) { // we don't care
                            }
                        }
                    }
                }
            }
            
        } catch (SocketException sockex) {
            // Raised by getNetworkInterfaces; the port is then treated as unavailable.
            return false;
        }
        return true; // if no exceptions at any point, then caller can now bind(), socketlListen(), etc.
    }

    /**
     * Returns a string containing the os name, architecture, and version, 
     * e.g. Windows NT-x86-6.0 
     * 
     * @return A String containing the platform information
     */
    public static String getPlatformString() {
        String platform = System.getProperty("os.name");
        platform += "-" + System.getProperty("os.arch");
        platform += "-" + System.getProperty("os.version");
        
        return platform;
    }
    
   
    /**
     * Returns true if the mcastAddr:mcastPort is already in use
     * It does this by trying to receive a datagram within 2 seconds
     * 
     * @param mcastAddr the multicast address to be tested
     * @param mcastPort port number
     * @return true if this multicast address is already in use
     */
    public static boolean isMulticastIPInUse(String mcastAddr, int mcastPort) throws Exception {
        byte[] buf = new byte[50];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        // Binds the port on all addresses. Any datagram arriving within two seconds, from any
        // sender, counts as in use; the 50-byte buffer only truncates it.
        MulticastSocket mcastSocket = new MulticastSocket(mcastPort);
        mcastSocket.joinGroup(InetAddress.getByName(mcastAddr));
        mcastSocket.setSoTimeout(2000); //we wait for 2 seconds only
        try {
            mcastSocket.receive(packet);
        } catch (SocketTimeoutException e) {
            mcastSocket.close();
            return false;
        }
        
        mcastSocket.disconnect();
        mcastSocket.close();
        return true;
    }

    /**
     * Checks to make sure the host/machine is reachable and real. 
     * Can be a short microsoft style name or it can be a fully qualified name.
     * 
     * @param host The hostname to resolve.
     * @return True if the IP address was resolved; False if not. 
     */
    public static boolean isValidHost(String host) {
        try {
            // Only name resolution is checked and nothing is contacted, so a well-formed IP
            // literal always passes.
            InetAddress.getByName(host);
        } catch (Exception e) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Validates if an address String should look like an IP address. 
     * It checks for a pattern. Supports v4 and v6.
     * 
     * @param addr IP address to check
     * @return true if string looks like an IP address
     */
    public static boolean isIpAddress(String addr) {
        // A null addr throws from matcher.
        if (IPV4_PATTERN.matcher(addr).matches()) return true;
        return IPV6_PATTERN.matcher(addr).matches();
    }
    /**
     * Is the host name provided in the shortname format?
     * 
     * @param host
     * @return true if host is a shortname, otherwise false.
     */
    
    public static boolean isShortName(String host) throws Exception {
        if(host == null || host.equals(""))
                throw new IllegalArgumentException("Invalid hostname");
        // Any dot makes a name not short, so an IPv4 literal is not short while an IPv6 literal,
        // having only colons, is.
        return !host .contains(".");
	}
    
    
    /**
     * Validate that the provided name is a valid name for this host.
     * 
     * It can be IP-based, FQ name, or short name.
     * The check is against all the names in use on this host.
     * 
     * @param machineName host name to check for (IP address also acceptable)
     * @return true if the provided name refers to this host.
     */
    public static boolean isValidNameForLocalHost(String machineName) throws Exception {
    
        // Both lists are rebuilt on every call, with a reverse lookup per interface address.
        // Stored names are upper-cased, so a lower-case name can only match through its IP.
        List<String> allNames = getAllNamesForLocalHost();
        List <String> allIPs = getAllIPsForLocalHost();
        
        // isValidHost runs first, so getIPFromHost is only reached for a name that resolves.
        return (isValidHost(machineName) &&   (  (allNames.contains(machineName)) || (allIPs.contains(getIPFromHost(machineName)))  ));
    
    }

}
