/*
 * Reads a JSON filter and turns it into sets of components, service names, server component names,
 * message codes and process ids, then decides for each message whether it passes. Each set is
 * built from the JSON the first time it is needed and cached in a field, so changes to the JSON
 * after that are not seen. A message passes when its source passes either the service-name test or
 * the server-component test, and it also passes both the code test and the process-id test; an
 * empty code set or process-id set accepts every message.
 */
package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.CommonLogCode;
import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.StringUtil;

import java.util.Set;
import java.util.TreeSet;

public class LogQueryFilter extends JSONObject {
    private static final String MACHINES_KEY = "machines";
    private static final String SERVER_KEY = "server";
    private static final String SERVICES_KEY = "services";
    public static final String CODES_KEY = "codes";
    public static final String PIDS_KEY = "processIds";
	
    /**
     * The upper-cased logger names joined by commas into one string, which membership tests search
     * with contains.
     */
    public static final String VALID_ADMIN_COMPONENTS = 
    		StringUtil.normalize(LoggerFactory.ADMIN_LOGGER, StringUtil.UPPER)+ ","+
    		StringUtil.normalize(LoggerFactory.REST_LOGGER, StringUtil.UPPER)+ ","+
    		StringUtil.normalize(LoggerFactory.SERVER_LOGGER, StringUtil.UPPER)+ ","+
    		StringUtil.normalize(LoggerFactory.SOAP_LOGGER, StringUtil.UPPER)+ ","+
    		StringUtil.normalize(LoggerFactory.DATA_STORE_LOGGER, StringUtil.UPPER);

    /**
     * Each field stays null until its getter first builds it from the JSON.
     */
    private Set<String> machineNames;
    private Set<String> componentNames;
    private Set<String> serviceNames;
    private Set<String> adminComponents;
    private Set<Integer> logCodes;
    private Set<Integer> processIds;

    public LogQueryFilter(String filter) {
        // A null description becomes an empty object; text that is not valid JSON makes the
        // org.json constructor throw.
        super(filter != null ? filter : "{}");
        // Building the codes right away means a reversed range throws here, at construction.
        getCodes(); // To throw for invalid global code ranges.
    }

    public boolean doesMessagePass(LogMessage message) {
        String source = message.getSource();
        return ((passesServiceNameFilter(source)) || (passesAdminComponentsFilter(source)))
        		&& (passesCodeFilter(message.getCode())) && passesProcessIdFilter(message.getProcess());
    }

    private boolean passesCodeFilter(long code) {
        Set<Integer> codes = getCodes();
        // The code is cast to int before lookup, so only codes that fit in an int can match.
        return codes.isEmpty() || codes.contains((int) code);
    }

    private boolean passesProcessIdFilter(String processId) {
    	if(processIds == null){
    		// Only integer entries are kept; any entry that reads as -1 is dropped.
    		processIds = getSetInts(PIDS_KEY);
    	}
    	if(processIds.isEmpty()){
    		return true;
    	}
    	else{
    		try{
    			// Once process ids are requested, a process string that is not numeric fails the
    			// test.
    			int pid = Integer.parseInt(processId);
    			return processIds.contains(pid);
    		} 
    		catch(NumberFormatException nfe){
    			return false;
    		}
    	}
    }

    private boolean passesServiceNameFilter(String source) {
        // This test needs the "services" component. With no service names, any source that is not
        // a known server logger passes. Otherwise a source passes on an exact match, or when its
        // folder and name parts equal those of a listed service, ignoring case.
        if (getComponentNames().contains(SERVICES_KEY)) {
            if (getServiceNames().isEmpty()) {
                if (VALID_ADMIN_COMPONENTS.contains(StringUtil.normalize(source, StringUtil.UPPER)))
                    return false;
            } else if (!getServiceNames().contains(source)) {
                String[] messageParts = ServiceNameBuilder.splitClassicFQServiceName(source);
                boolean matched = false;
                for (String serviceName : getServiceNames()) {
                    String[] serviceParts = ServiceNameBuilder.splitClassicFQServiceName(serviceName);
                    // Two missing parts count as equal, so a service with no folder matches a
                    // source with no folder.
                    boolean folderNamesMatch = ((serviceParts[0] == null) && (messageParts[0] == null)) || (serviceParts[0] != null && serviceParts[0].equalsIgnoreCase(messageParts[0]));
                    boolean serviceNamesMatch = ((serviceParts[1] == null) && (messageParts[1] == null)) || (serviceParts[1] != null && serviceParts[1].equalsIgnoreCase(messageParts[1]));
                    if ((folderNamesMatch) && (serviceNamesMatch)) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private boolean passesAdminComponentsFilter(String source) {
        // This test needs the "server" component. With no server components named, any known
        // server logger passes; otherwise only the listed ones pass, compared in upper case.
        if (getComponentNames().contains(SERVER_KEY)) {
            if (getAdminComponents().isEmpty()) {
                return VALID_ADMIN_COMPONENTS.contains(StringUtil.normalize(source, StringUtil.UPPER));
            } else if (getAdminComponents().contains(StringUtil.normalize(source, StringUtil.UPPER))) {
                return true;
            }
        }
        return false;
    }

    public Set<String> getMachineNames() {
        if (machineNames == null) {
            machineNames = getSetStrings(MACHINES_KEY);
        }
        return machineNames;
    }

    public Set<Integer> getCodes() {
        if (logCodes == null) {
            logCodes = new TreeSet<Integer>();
            
            // First check for any individual codes
            JSONArray parts = optJSONArray(CODES_KEY);
            if (parts != null) {
	            for (int i = 0; i < parts.length(); i++) {
	            	int value = parts.optInt(i,-1);
	            	if(value != -1)
	            		logCodes.add(value);
	            	else
	            		addCodesInRangeString(parts.optString(i),logCodes);
	            }
            }
            
            // If no codes found yet, check for a range given as a plain string.
            if(logCodes.isEmpty())
            	addCodesInRangeString(optString(CODES_KEY),logCodes);     
        }
        return logCodes;
    }
    
    /**
     * Add any codes indicated by a range string of the form 'begin codeValue string'-'end code value string' to a
     *     set of codes.
     *     Here is example json demonstrating format:
     *     "codes":  ["301003-301004",(...whatever other individual codes you want...)]
     *     
     * @param codeRange the range of codes as a string
     * @param logCodes the set the codes are added to
     */
    private void addCodesInRangeString(String codeRange, Set<Integer> logCodes){
    	if(codeRange == null)
    		return;
    	
    	// Cycle through the code range string and add all codes.
        String[] endPoints = codeRange.split("-");
        // Only text with exactly two parts is used. For example, "5" and "1-2-3" add nothing.
        if (endPoints.length == 2) {
            try {
                int begin = Integer.valueOf(endPoints[0]);
                int end = Integer.valueOf(endPoints[1]);
                if (end < begin) {
                	// A reversed range such as "10-5" throws, and the error reaches the caller of
                	// getCodes or of the constructor.
                	throw new RuntimeException(CommonLogCode.RANGE_INVAILD.params(CODES_KEY).message());
                }
                // A long counter, so a range ending at Integer.MAX_VALUE still ends.
                for (long i = begin; i <= end; i++) {
                    // Example: "301003-301004" adds 301003 and 301004.
                    logCodes.add((int) i);
                }
            } catch (NumberFormatException e) {
                /* Pass through.  There are no valid code endpoints */
            }
        }
    }

    public Set<String> getServiceNames() {
        if (serviceNames == null) {
            serviceNames = getSetStrings(SERVICES_KEY);
        }
        return serviceNames;
    }

    /**
     * If "server" is present, it is added. If neither "server" nor "services" is present, both are
     * added. If "services" is present, "services" and every service name are added. Example:
     * {"services":["a"]} gives {"a","services"}. The cached set itself is returned, so changing it
     * changes the filter.
     */
    public Set<String> getComponentNames() {
        if (componentNames == null) {
            componentNames = new TreeSet<String>();
            if (this.opt(SERVER_KEY) != null) {
                componentNames.add(SERVER_KEY);
            } else if (this.opt(SERVICES_KEY) == null) {
                componentNames.add(SERVER_KEY);
                componentNames.add(SERVICES_KEY);
            }
            if (this.opt(SERVICES_KEY) != null) {
                Set<String> services = getServiceNames();
                componentNames.add(SERVICES_KEY);
                componentNames.addAll(services);
            }
        }
        return componentNames;
    }

    public Set<String> getAdminComponents() {
        if (adminComponents == null) {
            adminComponents = new TreeSet<String>();
            Set<String> adminParts = getSetStrings(SERVER_KEY);
            for (String componentName : adminParts) {
                // Names are upper-cased, and any name not in the valid list is dropped.
                if (VALID_ADMIN_COMPONENTS.contains(StringUtil.normalize(componentName, StringUtil.UPPER))) {
                    adminComponents.add(StringUtil.normalize(componentName, StringUtil.UPPER));
                }
            }
        }
        return adminComponents;
    }

    private Set<Integer> getSetInts(String key) {
        JSONArray parts = optJSONArray(key);
        Set<Integer> partSet = new TreeSet<Integer>();
        if (parts == null) {
            return partSet;
        }
        for (int i = 0; i < parts.length(); i++) {
        	int value = parts.optInt(i,-1);
        	if(value != -1)
        		partSet.add(value);
        }
        return partSet;
    }
    
    private Set<String> getSetStrings(String key) {
        JSONArray parts = optJSONArray(key);
        Set<String> partSet = new TreeSet<String>();
        if (parts == null) {
            return partSet;
        }
        for (int i = 0; i < parts.length(); i++) {
            // optString turns non-string entries into text; duplicates collapse and the result is
            // sorted by the TreeSet.
            partSet.add(parts.optString(i));
        }
        return partSet;
    }
}
