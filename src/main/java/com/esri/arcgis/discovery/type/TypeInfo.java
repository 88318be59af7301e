/*
 * Holds the description of a discoverable type (name, display name, description, type and factory
 * CLSIDs, a private flag, upload limits and keyed property maps) and converts it between XML and
 * JSON. A subclass supplies the root tag name. The XML-reading constructor fills the fields from
 * the child elements of a given element and fails if no name was found. toXMLElement writes the
 * fields back under a new element named by the root tag, and toJSON writes them into a JSONObject.
 * Both writers read through the getters, so the object-factory substitution in getTypeCLSID shows
 * up in both outputs.
 */
package com.esri.arcgis.discovery.type;

import org.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class TypeInfo
{
    /**
     * These tags serve as XML element names for the reader and the writer, and as JSON keys in
     * toJSON, so changing one changes both formats at once.
     */
    public static final String TAG_NAME                     = "";
    public static final String TAG_DESCRIPTION               = "";
    public static final String TAG_DISPLAYNAME              = "";
    public static final String TAG_CLSID                     = "";
    public static final String TAG_PROGID                    = "";
    public static final String TAG_CFG_FACTORY_CLSID  = "";
    public static final String TAG_OBJ_FACTORY_CLSID = "";
    public static final String TAG_PRIVATE                   = "";
    public static final String TAG_INFO                        = "";
    public static final String TAG_PROPERTIES              = "";
    public static final String TAG_OBJ_PROPERTIES        = "";
    public static final String TAG_RESOURCES             = "";
    public static final String TAG_ALL_WEB_CAPABILITES     = "";
    public static final String TAG_ALLOWED_UPLOAD_FILE_TYPES = "";
    public static final String TAG_MAX_UPLOAD_FILE_SIZE     = "";
    public static final String ATTR_FILE                     = "";

    /**
     * Set once by the constructor and has no setter; toXMLElement uses it as the name of the
     * element it builds.
     */
    private String                rootTagName          = null;
    private String                name                 = null;
    private String                description          = null;
    private String                displayName          = null;
    private String                typeCLSID            = null;
    private String                configFactoryCLSID   = null;
    private String                objectFactoryCLSID   = null;
    private boolean               privateFlag          = false;
    /**
     * -1 is the default when no size was read or set; both writers still emit it.
     */
    private long                  maxUploadFileSize    = -1;
    private String                allowedUploadFileTypes = null;
    /**
     * The XML constructor replaces these maps with whatever XMLUtil.extractProperties returns,
     * rather than merging into them.
     */
    private Map<String, String>   infoProperties       = new HashMap<String, String>();
    private Map<String, String>   typeProperties       = new HashMap<String, String>();
    private Map<String, String>   resourceProperties   = new HashMap<String, String>();
    /**
     * Filled only through setObjectProperty; neither the XML constructor nor either writer touches
     * this map.
     */
    private Map<String, PropertyInfo>   objectProperties   = new HashMap<String, PropertyInfo>();
    
    protected TypeInfo(final String rootTagName) 
    {
        // Rejects a null tag before it is stored, so toXMLElement always has a root name to use.
        Args.checkForNull(rootTagName);
        this.rootTagName = rootTagName;
    }
    
    /**
     * Reads a type from the direct children of xmlElement and leaves each field at its default
     * when its tag is absent.
     */
    protected TypeInfo(final String rootTagName, final Element xmlElement) throws Exception
    {
        this(rootTagName);
        Args.checkForNull(xmlElement);
        NodeList children = xmlElement.getChildNodes();
        // getChildNodes also returns text and comment nodes, which is why only ELEMENT_NODE
        // children are examined.
        for(int i=0; i<children.getLength();i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element aChild = (Element) child;
                // Tags match case-insensitively and the first matching branch wins. If a tag
                // repeats, the later occurrence overwrites the earlier one. Tags that match
                // nothing are ignored. Long.parseLong throws on text that is not a plain integer,
                // and Boolean.parseBoolean yields true only for "true" in any case.
                if (aChild.getTagName().equalsIgnoreCase(TAG_NAME))
                    this.name = aChild.getTextContent();
                else if (aChild.getTagName().equalsIgnoreCase(TAG_DISPLAYNAME))
                    this.displayName = aChild.getTextContent();
                else if (aChild.getTagName().equalsIgnoreCase(TAG_CLSID))
                    this.typeCLSID = aChild.getTextContent();
                else if (aChild.getTagName().equalsIgnoreCase(TAG_DESCRIPTION))
                    this.description = aChild.getTextContent();
                else if (aChild.getTagName().equalsIgnoreCase(TAG_PROGID))
                    this.typeCLSID = aChild.getTextContent();
                else if (aChild.getTagName().equalsIgnoreCase(TAG_CFG_FACTORY_CLSID))
                    this.configFactoryCLSID = aChild.getTextContent();
                else if (aChild.getTagName().equalsIgnoreCase(TAG_OBJ_FACTORY_CLSID))
                    this.objectFactoryCLSID = aChild.getTextContent();
                else if (aChild.getTagName().equalsIgnoreCase(TAG_ALLOWED_UPLOAD_FILE_TYPES))
                    this.allowedUploadFileTypes = aChild.getTextContent();
                else if (aChild.getTagName().equalsIgnoreCase(TAG_MAX_UPLOAD_FILE_SIZE))
                    this.maxUploadFileSize = Long.parseLong(aChild.getTextContent());
                else if (aChild.getTagName().equalsIgnoreCase(TAG_INFO))
                    this.infoProperties = XMLUtil.extractProperties(aChild.getChildNodes());
                else if (aChild.getTagName().equalsIgnoreCase(TAG_PROPERTIES)) 
                    this.typeProperties = XMLUtil.extractProperties(aChild.getChildNodes());
                else if (aChild.getTagName().equalsIgnoreCase(TAG_RESOURCES))
                    this.resourceProperties = XMLUtil.extractProperties(aChild.getChildNodes());
                else if (aChild.getTagName().equalsIgnoreCase(TAG_PRIVATE))
                    this.privateFlag = Boolean.parseBoolean(aChild.getTextContent());
            }
        }
        // A name is the one required field, and it is checked only after every child has been
        // read.
        if (this.name == null) throw new Exception("");

    }
    
    /**
     * Returns null for a key that was never set.
     */
    public String getResourceProperty(String key) {
        return this.resourceProperties.get(key);
    }

    public void setResourceProperty(String key, String value) {
        this.resourceProperties.put(key,value);
    }
    
    /**
     * Returns a copy, so changes to the returned map do not reach this object; the other getAll
     * methods also copy.
     */
    public Map<String,String> getAllResourceProperties() {
        return new HashMap<String,String>(this.resourceProperties);
    }
    
    public String getInfoProperty(String key) {
        return this.infoProperties.get(key);
    }

    public void setInfoProperty(String key, String value) {
        this.infoProperties.put(key,value);
    }
    
    public Map<String,String> getAllInfoProperties() {
        return new HashMap<String,String>(this.infoProperties);
    }

    public void setTypeProperty(String key, String value) {
        this.typeProperties.put(key,value);
    }
    
    public String getTypeProperty(String key) {
        return this.typeProperties.get(key);
    }
    
    public Map<String,String> getAllTypeProperties() {
        return new HashMap<String,String>(this.typeProperties);
    }
    
    /**
     * A later put with the same key replaces the earlier PropertyInfo.
     */
    public void setObjectProperty(String key, PropertyInfo propInfo) {
        this.objectProperties.put(key,propInfo);
    }
    
    public PropertyInfo getObjectProperty(String key) {
        return this.objectProperties.get(key);
    }
    
    public Map<String,PropertyInfo> getAllObjectProperties() {
        return new HashMap<>(objectProperties);
    }

    public String getRootTagName()
    {
        return rootTagName;
    }
    
    public long getMaxUploadFileSize() {
        return this.maxUploadFileSize;
    }
    
    public void setMaxUploadFileSize(long size) {
        this.maxUploadFileSize=size;
    }
    
    public String getAllowedUploadFileTypes() {
        return this.allowedUploadFileTypes;
    }
    
    public void setAllowedUploadFileTypes(String filetypes) {
        this.allowedUploadFileTypes=filetypes;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    /**
     * Callers that need the raw stored type CLSID cannot get it here while an object factory CLSID
     * is set.
     */
    public String getTypeCLSID()
    {
        // an object factory, when present, stands in for the type CLSID
        if (this.objectFactoryCLSID != null && !this.objectFactoryCLSID.isEmpty()) {
            // For example, an object factory CLSID of "ABC" yields "ABC*". A null or empty factory
            // CLSID falls through to the stored type CLSID.
            return this.objectFactoryCLSID+'*';            
        }
        return this.typeCLSID;
    }
    
    public void setTypeCLSID(String typeCLSID)
    {
        this.typeCLSID = typeCLSID;
    }
    
    public String getConfigFactoryCLSID()
    {
        return this.configFactoryCLSID;
    }
    
    public void setConfigFactoryCLSID(String cfCLSID)
    {
        this.configFactoryCLSID = cfCLSID;
    }

    public String getObjectFactoryCLSID()
    {
        return this.objectFactoryCLSID;
    }
    
    public void setObjectFactoryCLSID(String ofCLSID)
    {
        this.objectFactoryCLSID = ofCLSID;
    }

    public boolean isPrivate()
    {
        return privateFlag;
    }

    public void setPrivate(boolean privateFlag)
    {
        this.privateFlag = privateFlag;
    }
    
    /**
     * Builds a flat JSON object from the scalar fields plus nested objects for the type, info and
     * resource maps. Object properties are not included.
     */
    public JSONObject toJSON(){
        JSONObject patch = new JSONObject();
        patch.put( TAG_NAME, this.getName());
        patch.put( TAG_DISPLAYNAME, this.getDisplayName());
        patch.put( TAG_CLSID, this.getTypeCLSID());
        patch.put( TAG_DESCRIPTION, this.getDescription());
        String cf_clsid = this.getConfigFactoryCLSID();
        // The config factory key is written only when a value is set, so readers must treat it as
        // optional.
        if (cf_clsid!=null) patch.put( TAG_CFG_FACTORY_CLSID, cf_clsid );
        // The long is boxed and so never null, which means putOpt always writes it, as -1 when
        // unset.
        patch.putOpt( TAG_MAX_UPLOAD_FILE_SIZE, this.getMaxUploadFileSize());
        // putOpt skips a null value, so this key is absent when no file types were given.
        patch.putOpt( TAG_ALLOWED_UPLOAD_FILE_TYPES, this.getAllowedUploadFileTypes());
        String of_clsid = this.getObjectFactoryCLSID();
        if (of_clsid!=null) patch.put( TAG_OBJ_FACTORY_CLSID, of_clsid );
        
        Map<String,String> thisTypeProps = this.getAllTypeProperties();
        // Each map is taken from a getter copy before it is wrapped, so the JSON does not share
        // the live map.
        JSONObject props   = new JSONObject(thisTypeProps);
        patch.put(TAG_PROPERTIES, props);
        Map<String,String> thisInfoProps = this.getAllInfoProperties();
        JSONObject iprops  = new JSONObject(thisInfoProps);  
        patch.put(TAG_INFO, iprops);
        Map<String,String> thisResProps = this.getAllResourceProperties();
        JSONObject rprops  = new JSONObject(thisResProps);
        patch.put(TAG_RESOURCES, rprops);
        return patch;       
    }
    
    /**
     * Mirrors the XML constructor, so its output can be read back into a subclass instance. The
     * factory CLSIDs are written only when non-null.
     */
    public Element toXMLElement(final Document xmlDoc) throws Exception
    {
         // createElement returns a node that is not yet attached; the caller must insert the
         // returned element into xmlDoc.
         Element           aKnownType = xmlDoc.createElement(this.rootTagName);
         XMLUtil.createChildElement(aKnownType, TAG_NAME, this.getName());
         XMLUtil.createChildElement(aKnownType, TAG_DISPLAYNAME, this.getDisplayName());
         // Because this goes through getTypeCLSID, an object factory of "ABC" is written here as
         // "ABC*".
         XMLUtil.createChildElement(aKnownType, TAG_CLSID, this.getTypeCLSID());
         XMLUtil.createChildElement(aKnownType, TAG_DESCRIPTION, this.getDescription());
         // String.valueOf turns the unset default into the text "-1", which Long.parseLong reads
         // back as -1.
         XMLUtil.createChildElement(aKnownType, TAG_MAX_UPLOAD_FILE_SIZE, String.valueOf(this.getMaxUploadFileSize()));
         XMLUtil.createChildElement(aKnownType, TAG_ALLOWED_UPLOAD_FILE_TYPES, this.getAllowedUploadFileTypes());
         String cf_clsid = this.getConfigFactoryCLSID();
         if (cf_clsid!=null) XMLUtil.createChildElement(aKnownType, TAG_CFG_FACTORY_CLSID, cf_clsid);
         String of_clsid = this.getObjectFactoryCLSID();
         if (of_clsid!=null) XMLUtil.createChildElement(aKnownType, TAG_OBJ_FACTORY_CLSID, of_clsid);
         // Called with null text to create a container; each map entry below becomes a child whose
         // tag is the key and whose text is the value.
         Element props = XMLUtil.createChildElement(aKnownType, TAG_PROPERTIES, null);
         Map<String,String> thisTypeProps = this.getAllTypeProperties();
         // HashMap iteration order is unspecified, so the order of child elements can differ
         // between runs.
         for (Iterator<Entry<String, String>> it = thisTypeProps.entrySet().iterator(); it.hasNext(); ) {
              Entry<String,String> pair = it.next();
              XMLUtil.createChildElement(props, pair.getKey(), pair.getValue());
         }
         // The info container follows the same key-as-tag, value-as-text layout as the properties
         // container.
         Element info = XMLUtil.createChildElement(aKnownType, TAG_INFO, null);
         Map<String,String> thisInfoProps = this.getAllInfoProperties();
         for (Iterator<Entry<String, String>> it = thisInfoProps.entrySet().iterator(); it.hasNext(); ) {
              Entry<String,String> pair = it.next();
              XMLUtil.createChildElement(info, pair.getKey(), pair.getValue());
         }
         // The resources container uses the same layout, so all three maps round-trip through
         // extractProperties in the constructor.
         Element resources = XMLUtil.createChildElement(aKnownType, TAG_RESOURCES, null);
         Map<String,String> thisResProps = this.getAllResourceProperties();
         for (Iterator<Entry<String, String>> it = thisResProps.entrySet().iterator(); it.hasNext(); ) {
              Entry<String,String> pair = it.next();
              XMLUtil.createChildElement(resources, pair.getKey(), pair.getValue());
         }
         // Returns the detached element with all children in place.
         return aKnownType;
    }

}
