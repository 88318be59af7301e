package com.esri.arcgis.discovery.type;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.discovery.util.XPathQueryBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The <code>TypeManager</code> singleton class manages types and its extensions.
 */
public class TypeManager {

    /** File name of the service types configuration **/
    public static final String SERVER_TYPES_DAT = "ServerTypes.dat";

    /** File name of the custom extension types configuration **/
    public static final String SERVER_TYPES_EXT_DAT = "ServerTypesExt.dat";

    /** XML tag **/
    public static final String TAG_TYPES = "types";

    private Map<String, ServiceTypeInfo> publicServiceTypes = new HashMap<String, ServiceTypeInfo>();

    private Map<String, ServiceTypeInfo> privateServiceTypes = new HashMap<String, ServiceTypeInfo>();

    private Map<String, ExtensionTypeInfo> defaultExtnTypes = new HashMap<String, ExtensionTypeInfo>();

    private Map<String, ExtensionTypeInfo> customExtnTypes = new HashMap<String, ExtensionTypeInfo>();

    private long lastReadServiceTypesExtTime = 0;

    /**
     * Singleton instance creation.
     * 
     */
    private static class TypeManagerHolder {
        /**
         * The holder class defers loading the configuration until the first call, and class
         * initialization makes it happen only once. An exception during construction fails that
         * initialization and every later access.
         */
        private static final TypeManager INSTANCE = new TypeManager();
    }

    /**
     * Private constructor to construct singleton instance.
     * 
     */
    private TypeManager() throws RuntimeException {
        // Read server types and extensions configuration
        readServerTypes();
        // Service types are read first; the custom extensions are then loaded into an initially
        // empty cache.
        readServerTypesExt();
    }

    /**
     * Returns TypeManager singleton instance.
     * 
     * @return the singleton instance
     */
    public static TypeManager getTypeManager() {
        return TypeManagerHolder.INSTANCE;
    }

    /**
     * Get all public service types information.
     * 
     * @return ServiceTypeInfo array
     */
    public ServiceTypeInfo[] getServiceTypeInfos() {
        return this.publicServiceTypes.values().toArray(new ServiceTypeInfo[0]);
    }

    /**
     * Get a service type information.
     * 
     * @param serviceType
     *            Service type
     * @return {@link ServiceTypeInfo} object
     */
    public ServiceTypeInfo getServiceTypeInfo(String serviceType) {
        // A public type takes precedence over a private one with the same name.
        ServiceTypeInfo soType = this.publicServiceTypes.get(serviceType);
        if (soType == null) {
            soType = this.privateServiceTypes.get(serviceType);
            if (soType == null) {
                return null;
            }       
        }
        
        return soType;
    }

    /**
     * Get an extension type information.
     * 
     * @param serviceType
     *            Parent service type
     * @param extnType
     *            Extension type
     * @return {@link ExtensionTypeInfo} object
     */
    public synchronized ExtensionTypeInfo getExtensionTypeInfo(String serviceType, String extnType) {
        // Refreshes the custom cache from disk first, so this lookup can throw a RuntimeException
        // if the file cannot be parsed.
        this.readServerTypesExt();

        // If extension type is in default extension types, return it
        ExtensionTypeInfo extn = this.defaultExtnTypes.get(serviceType + "." + extnType);
        // A default extension takes precedence over a custom one with the same key.
        if (extn == null) {
            // If extension type is in custom extension types, return it
            extn = this.customExtnTypes.get(serviceType + "." + extnType);
            if (extn == null) {
                return null;
            }
        }

        return extn;
    }

    /**
     * Get the config factory COM class of a {@link ServiceTypeInfo} or {@link ExtensionTypeInfo}.
     * 
     * @param serviceType
     *            ServiceTypeInfo type
     * @param extnType
     *            Used to get ExtensionTypeInfo if not NULL
     * @return the CLSID of the corresponding config factory COM class
     */
    public String getConfigFactoryCLSID(String serviceType, String extnType) {
        // An extension is looked up only after its parent service type is found, so an unknown
        // service type yields null even for a known extension key.
        ServiceTypeInfo soType = getServiceTypeInfo(serviceType);
        if (soType == null) {
            return null;
        }

        if (extnType == null) {
            return soType.getConfigFactoryCLSID();
        }

        ExtensionTypeInfo extn = getExtensionTypeInfo(serviceType, extnType);
        if (extn == null) {
            return null;
        }

        return extn.getConfigFactoryCLSID();
    }

    /**
     * Get a {@link ServiceTypeInfo} or {@link ExtensionTypeInfo}'s COM class.
     * 
     * @param serviceType
     *            Service type
     * @param extnType
     *            Used to get ExtensionTypeInfo if not NULL
     * @return the CLSID of corresponding COM class
     */
    public String getTypeCLSID(String serviceType, String extnType) {
        ServiceTypeInfo soType = getServiceTypeInfo(serviceType);
        if (soType == null) {
            return null;
        }

        // If extension type is null, return service type
        if (extnType == null) {
            return soType.getTypeCLSID();
        }

        // If extension type is not null, return extension type
        ExtensionTypeInfo extn = getExtensionTypeInfo(serviceType, extnType);
        if (extn == null) {
            return null;
        }

        return extn.getTypeCLSID();
    }

    /**
     * Check if the service type is valid.
     * 
     * @param soTypeName
     *            Service type
     * @param soeTypeName
     *            Extension type
     * @return true if service type is valid; false, otherwise
     */
    public boolean isValidTypeName(String soTypeName, String soeTypeName) {
        // If type name is found in the types configuration, return true
        return getTypeCLSID(soTypeName, soeTypeName) != null;
    }

    /**
     * Get extension alias table.
     * 
     * @param soTypeName
     *            Service type
     * @return Map of all extension types and its CLSID.
     */
    public Map<String, String> getExtAliasTable(String soTypeName) {
        // Check if service type has public or private access
        ServiceTypeInfo soType = this.publicServiceTypes.get(soTypeName);
        if (soType == null) {
            soType = this.privateServiceTypes.get(soTypeName);
        }

        if (soType == null) {
            return null;
        }

        Map<String, String> aliasTable = new HashMap<String, String>();

        // Get service type's all extensions
        ExtensionTypeInfo[] exts = getExtensionTypeInfos(soTypeName);
        // Custom extensions follow default ones in the array. So when names collide, the custom
        // CLSID overwrites the default here, the opposite of getExtensionTypeInfo.
        for (ExtensionTypeInfo ext : exts) {
            aliasTable.put(ext.getName(), ext.getTypeCLSID());
        }

        return aliasTable;
    }

    /**
     * Get all extension type information.
     * 
     * @param serviceType
     *            Service type
     * @return ExtensionTypeInfo array
     */
    public synchronized ExtensionTypeInfo[] getExtensionTypeInfos(String serviceType) {
        ArrayList<ExtensionTypeInfo> extensions = new ArrayList<ExtensionTypeInfo>();

        // Read from default extension types
        for (Map.Entry<String, ExtensionTypeInfo> entry : this.defaultExtnTypes.entrySet()) {
            // The trailing dot keeps a type from matching another type that shares its prefix. For
            // example, "Map." does not match the key "MapServer.Kml".
            if (entry.getKey().startsWith(serviceType + ".")) {
                extensions.add(entry.getValue());
            }
        }

        // Read from the custom extension types information file
        this.readServerTypesExt();

        // Default entries come first, then custom ones. A key present in both maps is listed once
        // from each.
        for (Map.Entry<String, ExtensionTypeInfo> entry : this.customExtnTypes.entrySet()) {
            if (entry.getKey().startsWith(serviceType + ".")) {
                extensions.add(entry.getValue());
            }
        }

        return extensions.toArray(new ExtensionTypeInfo[0]);
    }

    /**
     * Add an extension type to a service type.
     * 
     * @param serviceType
     *            Service type name
     * @param extnType
     *            ExtensionTypeInfo configuration
     * @exception Exception
     */
    public synchronized void addExtension(String serviceType, ExtensionTypeInfo extnType) throws Exception {
        // Only service types that resolve to a type CLSID, public or private, may receive
        // extensions.
        if (!isValidTypeName(serviceType, null)) {
            throw new Exception("Unsupported service type '" + serviceType + "'.");
        }

        // Update memory
        this.customExtnTypes.put(serviceType + "." + extnType.getName(), extnType);

        // Update disk
        File serverTypesExtFile = new File(PathFinder.getArcGISHomeDir() + "bin" + File.separator
                + SERVER_TYPES_EXT_DAT);

        Document xmlDoc = XMLUtil.openXMLDocument(serverTypesExtFile.getAbsolutePath());
        // A missing or unreadable file starts a fresh document rooted at TAG_TYPES.
        if (xmlDoc == null) {
            xmlDoc = XMLUtil.createNewXMLDocument(TAG_TYPES);
        }

        Element elemToAdd = extnType.toXMLElement(xmlDoc);
        XPathQueryBuilder qb;
        Object result;

        // Replace existing extension in sub-tree
        // <ServerObjectType>
        // <Name>$serviceType</Name>
        // <ExtensionTypes>
        // <ExtensionType Name="$extnType.getName()" />
        // </ExtensionTypes>
        // </ServerObjectType>
        qb = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);
        qb.addElement("ServerObjectType");
        qb.openFilter();
        qb.addFilter("and", "Name", serviceType);
        qb.closeFilter();
        qb.addElement("ExtensionTypes");
        qb.addElement("ExtensionType");
        qb.openFilter();
        qb.addFilter("and", "Name", extnType.getName());
        qb.closeFilter();

        // The four attempts run from most to least specific. Replacing first keeps one entry per
        // extension name under a service type; each later step creates only the structure the
        // earlier query did not find.
        result = XMLUtil.runXPathQuery(qb.toXPath(), xmlDoc, XPathConstants.NODE);
        // The instanceof check also rejects null.
        if (result != null && result instanceof Node) {
            Element elemToReplace = (Element) result;
            elemToReplace.getParentNode().replaceChild(elemToAdd, elemToReplace);

            // Write to disk and return
            XMLUtil.writeXMLDocument(xmlDoc, serverTypesExtFile.getAbsolutePath());
            return;
        }

        // Add extension to sub-tree
        // <ServerObjectType>
        // <Name>$serviceType</Name>
        // <ExtensionTypes>
        // <ExtensionType Name="$extnType.getName()" />
        // </ExtensionTypes>
        // </ServerObjectType>
        qb = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);
        qb.addElement("ServerObjectType");
        qb.openFilter();
        qb.addFilter("and", "Name", serviceType);
        qb.closeFilter();
        qb.addElement("ExtensionTypes");

        result = XMLUtil.runXPathQuery(qb.toXPath(), xmlDoc, XPathConstants.NODE);
        // The service type already has an ExtensionTypes section, so the new element is appended
        // to it.
        if (result != null && result instanceof Node) {
            Element elemExtnTypes = (Element) result;
            elemExtnTypes.appendChild(elemToAdd);

            // Write to disk and return
            XMLUtil.writeXMLDocument(xmlDoc, serverTypesExtFile.getAbsolutePath());
            return;
        }

        // Add ExtensionTypes section to sub-tree
        // <ServerObjectType>
        // <Name>$serviceType</Name>
        // <ExtensionTypes>
        // <ExtensionType Name="$extnType.getName()" />
        // </ExtensionTypes>
        // </ServerObjectType>
        qb = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);
        qb.addElement("ServerObjectType");
        qb.openFilter();
        qb.addFilter("and", "Name", serviceType);
        qb.closeFilter();

        result = XMLUtil.runXPathQuery(qb.toXPath(), xmlDoc, XPathConstants.NODE);
        // The service type exists on disk without extensions, so an ExtensionTypes section is
        // created under it first.
        if (result != null && result instanceof Node) {
            Element elemSOType = (Element) result;
            Element elemExtnTypes = XMLUtil.createChildElement(elemSOType, "ExtensionTypes", null);
            elemExtnTypes.appendChild(elemToAdd);

            // Write to disk and return
            XMLUtil.writeXMLDocument(xmlDoc, serverTypesExtFile.getAbsolutePath());
            return;
        }

        // Create and add ServerObjectType section to whole tree
        // <ServerTypesExt>
        // <ServerObjectType>
        // <Name>$serviceType</Name>
        // <ExtensionTypes>
        // <ExtensionType Name="$extnType.getName()" />
        // </ExtensionTypes>
        // </ServerObjectType>
        // </ServerTypesExt>
        Element rootElem = xmlDoc.getDocumentElement();
        // No section exists for this service type, so a complete ServerObjectType is built under
        // the document root.
        Element elemSOType = XMLUtil.createChildElement(rootElem, "ServerObjectType", null);

        XMLUtil.createChildElement(elemSOType, "Name", serviceType);
        Element elemExtnTypes = XMLUtil.createChildElement(elemSOType, "ExtensionTypes", null);

        elemExtnTypes.appendChild(elemToAdd);

        // Write to disk and return
        XMLUtil.writeXMLDocument(xmlDoc, serverTypesExtFile.getAbsolutePath());
    }

    /**
     * Remove an existing extension type from a service type.
     * 
     * @param serviceType
     *            Service type name
     * @param extnType
     *            Extension type name
     * @exception Exception
     */
    public synchronized void removeExtension(String serviceType, String extnType) throws Exception {
        File serverTypesExtFile = new File(PathFinder.getArcGISHomeDir() + "bin" + File.separator
                + SERVER_TYPES_EXT_DAT);

        Document xmlDoc = XMLUtil.openXMLDocument(serverTypesExtFile.getAbsolutePath());
        // With no file there is nothing to remove, and the in-memory cache is left untouched as
        // well.
        if (xmlDoc == null) {
            return;
        }

        // Delete extension using XPath query
        XPathQueryBuilder qb;
        Object result;

        // <ServerObjectType>
        // <Name>$serviceType</Name>
        // <ExtensionTypes>
        // <ExtensionType Name="$extnType.getName()" />
        // </ExtensionTypes>
        // </ServerObjectType>
        qb = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);
        qb.addElement("ServerObjectType");
        qb.openFilter();
        qb.addFilter("and", "Name", serviceType);
        qb.closeFilter();
        qb.addElement("ExtensionTypes");
        qb.addElement("ExtensionType");
        qb.openFilter();
        qb.addFilter("and", "Name", extnType);
        qb.closeFilter();

        // Only the first matching element is removed.
        result = XMLUtil.runXPathQuery(qb.toXPath(), xmlDoc, XPathConstants.NODE);
        if (result != null && result instanceof Node) {
            Element elemToReplace = (Element) result;
            elemToReplace.getParentNode().removeChild(elemToReplace);

            // Write to disk and return
            XMLUtil.writeXMLDocument(xmlDoc, serverTypesExtFile.getAbsolutePath());
        }

        // Update memory
        this.customExtnTypes.remove(serviceType + '.' + extnType);

        return;
    }

    /**
     * Remove all extension types of an SOE file from the custom extension types configuration.
     * 
     * @param soeFilename
     *            SOE file name
     * @exception Exception
     */
    public void purgeExtensions(String soeFilename) throws Exception {
        File serverTypesExtFile = new File(PathFinder.getArcGISHomeDir() + "bin" + File.separator
                + SERVER_TYPES_EXT_DAT);

        Document xmlDoc = XMLUtil.openXMLDocument(serverTypesExtFile.getAbsolutePath());
        if (xmlDoc == null) {
            return;
        }

        // Matching on the file attribute is exact here, while getExtensionsWithinFile ignores
        // case. The in-memory cache is not changed; the next read reloads it because the file's
        // time changes.
        XPathQueryBuilder qb = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);
        qb.addElement("ExtensionType");
        qb.openFilter();
        qb.addFilter("and", "@file", soeFilename);
        qb.closeFilter();

        Object result = XMLUtil.runXPathQuery(qb.toXPath(), xmlDoc, XPathConstants.NODESET);

        // Remove extension types from the list
        if (result != null && result instanceof NodeList) {
            NodeList list = (NodeList) result;
            // An XPath NODESET result is not a live list, so removing nodes while iterating does
            // not shift the remaining items. Emptied ExtensionTypes sections are left in place.
            for (int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i);
                node.getParentNode().removeChild(node);
            }

            // Write to disk and return
            XMLUtil.writeXMLDocument(xmlDoc, serverTypesExtFile.getAbsolutePath());
            return;
        }
    }

    /**
     * Get a set of extension within an SOE file.
     * 
     * @param soeFilename
     *            SOE file name
     * @return ExtensionTypeInfo array
     */
    public synchronized ExtensionTypeInfo[] getExtensionsWithinFile(String soeFilename) {
        ArrayList<ExtensionTypeInfo> extns = new ArrayList<ExtensionTypeInfo>();

        this.readServerTypesExt();

        // Populate the list of Custom extensions
        for (ExtensionTypeInfo extn : this.customExtnTypes.values()) {
            // Comparison ignores case and is made against the file attribute read from
            // ServerTypesExt.dat, so default extensions never match.
            if (soeFilename.equalsIgnoreCase(extn.getFile())) {
                extns.add(extn);
            }
        }

        return extns.toArray(new ExtensionTypeInfo[0]);
    }

    /**
     * Read types configuration from ServerTypes.dat.
     * 
     * @exception RuntimeException
     */
    private void readServerTypes() throws RuntimeException {
        try {
            // Read XML
            File serverTypesFile = new File(PathFinder.getArcGISHomeDir() + "bin" + File.separator
                    + SERVER_TYPES_DAT);

            // ServerTypes.dat is mandatory. Its absence fails construction of the singleton, while
            // ServerTypesExt.dat is optional.
            if (!serverTypesFile.exists()) {
                throw new FileNotFoundException(
                        CommonLogCode.SO_TYPE_CFG_MISSING.params(serverTypesFile).message());
            }

            Document xmlDoc = XMLUtil.openXMLDocument(serverTypesFile.getAbsolutePath());

            // Read service types
            Object result = XMLUtil.runXPathQuery(".//ServerObjectType", xmlDoc, XPathConstants.NODESET);
            if (result == null || !(result instanceof NodeList)) {
                // NO Service types found
                return;
            }

            NodeList soTypes = (NodeList) result;

            for (int i = 0; i < soTypes.getLength(); i++) {
                // Read each service type
                Element soElem = (Element) soTypes.item(i);
                ServiceTypeInfo soType = new ServiceTypeInfo(soElem);

                // The private flag decides which map holds the type. A later element with the same
                // name replaces the earlier one in that map.
                if (soType.isPrivate()) {
                    // Cache: Service type
                    this.privateServiceTypes.put(soType.getName(), soType);
                } else {
                    // Cache: Service type
                    this.publicServiceTypes.put(soType.getName(), soType);
                }

                // Read extension types
                result = XMLUtil.runXPathQuery(".//ExtensionType", soElem, XPathConstants.NODESET);
                if (result == null || !(result instanceof NodeList)) {
                    // NO extension types found
                    return;
                }

                NodeList extns = (NodeList) result;

                for (int j = 0; j < extns.getLength(); j++) {
                    // Read each extension type
                    Element extnElem = (Element) extns.item(j);
                    ExtensionTypeInfo extn = new ExtensionTypeInfo(extnElem);
                    // Keys have the form serviceType.extensionName, for example "MapServer.Kml",
                    // the same form used for custom extensions.
                    extn.setParentServiceType(soType.getName());

                    // Cache: Extension type
                    String key = soType.getName() + "." + extn.getName();
                    this.defaultExtnTypes.put(key, extn);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Read types extensions configuration from ServerTypesExt.dat. If file has been modified since last retrieval, read
     * the file again. Else, use the values in existing cache.
     * 
     * @exception RuntimeException
     */
    private synchronized void readServerTypesExt() throws RuntimeException {
        try {
            File serverTypesExtFile = new File(PathFinder.getArcGISHomeDir() + "bin" + File.separator
                    + SERVER_TYPES_EXT_DAT);

            if (!serverTypesExtFile.exists()) {
                // NO extensions found
                return;
            }

            // A change that leaves the file's modification time the same or earlier is not picked
            // up. The first read happens only because the stored time starts at 0.
            if (serverTypesExtFile.lastModified() <= this.lastReadServiceTypesExtTime) {
                return; // no need reading file again
            }

            // The time is recorded before parsing. If parsing then throws, the cache keeps
            // whatever was loaded so far, and the file is not read again until its time changes.
            this.lastReadServiceTypesExtTime = serverTypesExtFile.lastModified();

            // Clearing before refilling lets entries deleted on disk disappear from memory. Every
            // method that reads or changes this map holds the instance's lock, so no lookup sees
            // it half refilled.
            this.customExtnTypes.clear();

            Document xmlDoc = XMLUtil.openXMLDocument(serverTypesExtFile.getAbsolutePath());
            Object result = XMLUtil.runXPathQuery(".//ExtensionType", xmlDoc, XPathConstants.NODESET);
            if (result == null || !(result instanceof NodeList)) {
                // NO extension types found
                return;
            }

            NodeList extns = (NodeList) result;

            for (int i = 0; i < extns.getLength(); i++) {
                // Read each extension type
                Element extnElem = (Element) extns.item(i);
                // Assumes the nesting ServerObjectType > ExtensionTypes > ExtensionType. Any other
                // parent chain fails the cast or reads the wrong Name, and the error surfaces as a
                // RuntimeException.
                Element serverObjElem = (Element) extnElem.getParentNode().getParentNode();

                result = XMLUtil.runXPathQuery("./Name/text()", serverObjElem, XPathConstants.STRING);
                if (result == null || !(result instanceof String)) {
                    // Service type 'Name' not found
                    throw new Exception(CommonLogCode.NAME_ATTR_MISSING.message());
                }

                String serverObjName = (String) result;
                ExtensionTypeInfo extn = new ExtensionTypeInfo(extnElem);
                extn.setFile(extnElem.getAttribute("file"));
                extn.setParentServiceType(serverObjName);

                // Cache: Extension type
                String key = serverObjName + "." + extn.getName();
                this.customExtnTypes.put(key, extn);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
