package com.esri.arcgis.discovery.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * A utility class for organizing common JSON operations.
 * 
 */
public final class JSONUtil {
    
    /**
     * Constructor.
     */
    private JSONUtil() {
        // Intentionally empty.
    }

    /**
     * Receives a JSONObject, and returns its contents as a Map. The materialized 
     * JSONObject loses its ordering.
     * 
     * @param json A JSONObject to process.
     * @return A materialized Map of the JSONObject.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<String, String>();
        
        // Null gives an empty, modifiable map.
        if (json == null) {
            return map;
        }
        
        for (Iterator<String> iter = json.keys(); iter.hasNext();) {
            String key = iter.next();
            String value = String.valueOf(json.get(key));
            
            map.put(key, value);
        }
        
        return map;
    }
    
    /**
     * Converts a collection of Strings to a JSONArray.
     * 
     * @param coll The collection to convert to a JSON string array.
     * @return A JSONArray of String containing the element-wise contents of coll.
     */
    public static JSONArray toStringJsonArray(Collection<? extends String> coll) {
        // Null gives an empty array, never null.
        if (coll == null) {
            return new JSONArray();
        }

        
        JSONArray jsonArray = new JSONArray();
        
        for (String elem: coll) {
            jsonArray.put(elem);
        }

        return jsonArray;
    }

    /**
     * Returns a Collection of Strings retrieved from a given JSONArray of Strings.
     * 
     * @param jsonArray A JSONArray of String to convert into a collection.
     * @return A collection of String items corresponding to the contents of jsonArray.
     */
    public static Collection<String> fromStringJsonArray(JSONArray jsonArray) {
        if (jsonArray == null) {
            // Null gives an immutable empty list. Otherwise a new LinkedList is returned in array
            // order.
            return Collections.emptyList();
        }
        
        int len = jsonArray.length();
        Collection<String> coll = new LinkedList<String>();
        
        for (int i = 0; i < len; i++) {
            coll.add(jsonArray.getString(i));
        }
        
        return coll;
    }
    
    /**
     * This function converts a jsonarray to a string of values delimited by the passed in deliminter.
     * For example, [a,b,c] would get converted to: "a,b,c" with delimiter as ',', but note that it doesn't take out whitespace in the array: [a, b, c] would get converted to "a, b, c"
     *
     * @param jsonArray
     * @param delimiter
     * @return a delimiter separater string of values
     */
    public static String formatArray(JSONArray jsonArray, String delimiter){
        // Null or empty input gives "".
        String val = "";
        if (jsonArray != null && jsonArray.length()> 0){
            for(int i = 0; i < jsonArray.length(); i++){
                // Each value is followed by the delimiter and the last one is cut below. For
                // example, ["a","b"] with "," builds "a,b," and then "a,b". Values are added
                // through string conversion.
                val += jsonArray.get(i) + delimiter;
            }   
            //remove deliminter symbol if string ends with deliminter
            if (val.length() > 0 && (val.endsWith(delimiter))){
                val = val.substring(0,val.length() - delimiter.length());
            }   
        }
        return val;
    }   

    /**
     * Simple function for converting a Java string array to a JSON array, 
     * trimming items that are empty or null.
     * 
     * @param strArray
     * @return
     */
    public static JSONArray convertStringArrayToJsonArray(String[] strArray){
        // Null gives null here, unlike toStringJsonArray, which gives an empty array. Entries are
        // trimmed and blank ones dropped, e.g. {" a ", "", null} gives ["a"].
        if(strArray == null) return null;
        JSONArray jsonArray = new JSONArray();
        for (String str : strArray){
            if (str != null && str.trim().length()>0){
                jsonArray.put(str.trim());                  
            }
        }
        return jsonArray;
    }
    
    /**
     * If the given property is found in the given JSONObject, its boolean value will be returned. If not, then false is returned.
     * 
     * @param obj
     * @param name
     * 
     * @return Boolean value of the property, if it exists.  Otherwise false is returned.
     */
    public static boolean getBooleanProperty(final JSONObject obj, final String name){
        // obj must not be null.
        if (obj.has(name))
            return obj.getBoolean(name);
        return false;
    }
    
    /**
     * Returns the value of an integer property on the JSONObject.  If the property does not 
     * exist the method returns -1.
     * 
     * @param obj
     * @param name
     * 
     * @return Int value of the property, if it exists.  Otherwise -1 is returned.
     */
    public static int getIntProperty(final JSONObject obj, final String name){
        if (obj.has(name))
            return obj.getInt(name);
        // A stored -1 cannot be told apart from a missing property.
        return -1;
    }
    
    /**
     * @param obj
     * @param name
     * @return string value of the property name, "" if property name is not defined in
     *         the json object
     */
    public static String getStringProperty(final JSONObject obj, final String name){
        if (obj.has(name))
            return obj.getString(name);
        // A stored "" cannot be told apart from a missing property.
        return "";
    }

}
