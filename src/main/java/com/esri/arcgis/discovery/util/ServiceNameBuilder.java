package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;

public class ServiceNameBuilder 
{
    public static final String ESRI = "esri";
    public static final String SERVICES = "services";
    public static final String JNDI_NAME_SEPARATOR = "/";
    public static final String CATALOG_SERVICE_JNDI_NAME = ESRI + JNDI_NAME_SEPARATOR + "util"+ JNDI_NAME_SEPARATOR+"ServiceCatalog";
    public static final String CACHE_MANAGER_JNDI_NAME = ESRI + JNDI_NAME_SEPARATOR + "util"+ JNDI_NAME_SEPARATOR+"CacheManager";
    
    /**
     * Returns the JNDI lookup name for the service,
     * in the form esri/services/[folder/]type/name.
    */
    public static String getServiceLookupName(String folder, 
                                              String serviceName,
                                              String serviceType) 
    {
        // A null, empty or "/" folder means the root, and no folder segment is added.
        if (folder==null || folder.equalsIgnoreCase("") || folder.equalsIgnoreCase("/"))
            folder = null;
  
        // A ServiceCatalog type in any case ignores folder and name. serviceType must not be null.
        if ( serviceType.equalsIgnoreCase("ServiceCatalog") )
        return getServiceCatalogName();
        
        String name = ServiceNameBuilder.ESRI + "/" + ServiceNameBuilder.SERVICES + "/";
        if ( folder != null)
        {
            name = name + folder + "/";
        }        
        // For example, ("maps", "World", "MapServer") gives "esri/services/maps/MapServer/World".
        name = name + serviceType + "/";
        name = name + serviceName;
        return name;
    }
    
    /**
     * Returns java JNDI name for the ServiceCatalog
     * 
     * @return java JNDI name for the ServiceCatalog.
    */
    public static String  getServiceCatalogName() { return CATALOG_SERVICE_JNDI_NAME;}
    
    /**
     * Returns java JNDI name for the Cache manager
     * 
     * @return java JNDI name for the Cache manager.
    */
    public static String  getCacheManagerName() { return CACHE_MANAGER_JNDI_NAME;}

    /**Returns the service name with folder and type joined by dots
     *  <code>/<br>
     *  "SampleWorldCities.MapServer"
     *  </code><br>
     * Fully Qualified Service Name can just be the service name. 
     * @param folderName Folder name and can be null
     * @param serviceName Service Name and cannot be null
     * @param serviceType Service Type and can be null    
     * @return fully qualified service name, - non blank.
     */
    public static String buildFQServiceName(String folderName, String serviceName, String serviceType)
    {
        // serviceName is checked before anything is appended.
        Args.checkForNull(serviceName);        
        StringBuilder sb = new StringBuilder();  
        // The folder is compared case-sensitively here. For example, ("maps", "World",
        // "MapServer") gives "maps.World.MapServer".
        if (folderName != null && !folderName.equals("") && !folderName.equals("/"))
        {
           sb.append(folderName);
           sb.append("."); 
        }
        sb.append(serviceName); 
        if (serviceType!= null && !serviceType.equals(""))
        { 
           sb.append(".");
           sb.append(serviceType);
        }
        return sb.toString();
    }
    
    /**Returns the lower-cased fully qualified service name
     *  <code>/<br>
     *  "sampleworldcities.mapserver"
     *  </code><br>
     * Fully Qualified Service Name can just be the service name. 
     * @param folderName Folder name and can be null
     * @param serviceName Service Name and cannot be null    
     * @param serviceType Service Type and can be null    
     * @return fully qualified key for the service name.
     */
    public static String buildFQServiceNameKey(String folderName, String serviceName, String serviceType) 
    { 
      // The same parts in any case map to the same key.
      return buildFQServiceName(folderName, serviceName, serviceType).toLowerCase(); 
    }
    
    
    /**Returns the service name in the form folder/name.type
     *  <code>/<br>
     *  "SampleWorldCities.MapServer"
     *  <br>
     *  Fully QualifiedServiceName can just be the service name. 
     *  <br/>
     * </code><br>
     * @param folderName Folder name and can be null
     * @param serviceName Service Name and cannot be null    
     * @param serviceType Service Type and can be null    
     * @return fully qualified service name, - non blank.
     */
    public static String buildClassicFQServiceName(String folderName, String serviceName, String serviceType) 
    {
      String fqsn = "";
      // For example, ("maps", "World", "MapServer") gives "maps/World.MapServer". With no folder
      // or type, only the name remains.
      if (folderName != null && !folderName.equals("") && !folderName.equals("/"))
        fqsn = folderName + "/";
      
      fqsn = fqsn + serviceName;
      if (serviceType != null && !serviceType.equals(""))
        fqsn = fqsn + "." + serviceType;
      
      return fqsn;
    }
    
   /** Splits a classic fq service name into the namespace bits and returns the segments in the right order.
    * @param fqServiceName folder/sampleworldcities.mapserver
    * @return string array which contains folder name, service name and service type in that order.
    */
    public static String[] splitClassicFQServiceName(String fqServiceName)
    {
      String [] serviceNameParts = new String[3];//0 is folder, 1 is name and 2 is type
      
      // The type is set only when there is exactly one dot. For example, "maps/World.MapServer"
      // gives {"maps", "World", "MapServer"}, and "World" gives {null, "World", null}. With more
      // dots, the type stays null.
      String [] headAndType = fqServiceName.split("\\.");
      if (headAndType.length==2)
        serviceNameParts[2]= headAndType[1];//service type
      
      String [] folderAndServiceName = headAndType[0].split("/");
      
      // With more than one slash, only the first segment is kept, as the name.
      if (folderAndServiceName.length==2)
      {
        serviceNameParts[0]= folderAndServiceName[0];
        serviceNameParts[1]= folderAndServiceName[1];
      }
      else
      {
        serviceNameParts[1]= folderAndServiceName[0];
      }
      return serviceNameParts;
    }
    
   /** Splits a service lookup name into the namespace bits and returns the segments in the right order.
    * @param serviceLookupName esri/services/folder/mapserver/sampleworldcities
    * @return string array which contains folder name, service name and service type in that order.
    */
    public static String[] splitServiceLookupName(String serviceLookupName)
    {
      String [] serviceNameParts = new String[3];//0 is folder, 1 is name and 2 is type
      String[] tokens = serviceLookupName.split("/");
      // Four tokens means no folder: "esri/services/MapServer/World" gives {null, "World",
      // "MapServer"}. Any other count leaves all three parts null.
      if(tokens.length==4)
      {
        serviceNameParts[1]= tokens[3];
        serviceNameParts[2]= tokens[2];
      }
      else if(tokens.length==5)
      {
        serviceNameParts[0]= tokens[2];
        serviceNameParts[1]= tokens[4];
        serviceNameParts[2]= tokens[3];
      }
      return serviceNameParts;
    }

    /**
     * Both lists currently hold the same characters, and '*' appears twice in each.
     */
    private static final char [] forbiddenServiceName =  new char[]{'#','$','%','^','*','=','`','{' , '}' , '[' , ']' , ',', ' ', ':', '*', '?', '"', '<', '>', '|', '\\', '/'};
    private static final char [] forbiddenFolderName =   new char[]{'#','$','%','^','*','=','`','{','}' , '[' , ']' , ',', ' ', ':', '*', '?', '"', '<', '>', '|', '\\', '/' };
    	
    /**
     * Validates the charaters used in the service names to be legal.
     * @param serviceNameForValidation name 
     * @throws Exception if the name is empty or contains a forbidden character
     */
    public static void validateServiceName(String serviceNameForValidation) throws Exception
    {

            // Any failure, including an empty name, is rethrown as INVALID_SVC_NAME carrying the
            // inner message.
            try {
                    validateName(serviceNameForValidation, forbiddenServiceName);
            } catch(Exception e) {
                    throw new Exception(CommonLogCode.INVALID_SVC_NAME.params(e.getMessage()).message());
            }
    }
    
    /**
     * Validates the charaters used in the folder names to be legal.
     * @param folderNameForValidation name 
     * @throws Exception if the name is empty or contains a forbidden character
     */
    public static void validateFolderName(String folderNameForValidation) throws Exception
    {
            try{
                    // "/" names the root folder and is accepted before any other check. A null
                    // name fails here and is rethrown as INVALID_FOLDER_NAME.
                    if (folderNameForValidation.equalsIgnoreCase("/"))
                    return;
                    validateName(folderNameForValidation, forbiddenFolderName);

            } catch(Exception e) {
                    throw new Exception(CommonLogCode.INVALID_FOLDER_NAME.params(e.getMessage()).message());
            }
    }
    
    private static void validateName(String nameForValidation, 
                                     char [] forbiddenCharacters) throws Exception
    {
    	// Null or empty is rejected before the character scan, which reports the first forbidden
    	// character found.
    	if( nameForValidation == null || nameForValidation.length()==0)
        {
            throw new Exception(CommonLogCode.EMPTY_NAME.message());
        	
        }
    	for(int i=0; i < nameForValidation.length();i++)
    	{
                char ch = nameForValidation.charAt(i);       
                for(int j =0;j < forbiddenCharacters.length;j++)
                {
                    if(forbiddenCharacters[j]== ch)
                    {
                        throw new Exception(CommonLogCode.ILLEGAL_CHAR_IN_NAME.params(forbiddenCharacters[j]).message());
                    }
                }
    	}
    }
}
