package com.esri.arcgis.discovery.cache;

import com.aliyun.oss.OSSClient;
import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.esri.arcgis.discovery.CommonLogCode;
import org.json.JSONObject;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.CloudEndpointLocator;
import com.esri.arcgis.discovery.util.KeyUtil;
import com.microsoft.azure.datalake.store.ADLException;
import com.microsoft.azure.datalake.store.ADLStoreClient;
import com.microsoft.azure.datalake.store.oauth2.AccessTokenProvider;
import com.microsoft.azure.datalake.store.oauth2.ClientCredsTokenProvider;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import java.io.File;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;

/**
 * <P>
 * This class stores the credentials and validates connection string information for the following objectstores:
   <ul>
   <li>AWS S3</li>
   <li>Azure Blob</li>
   <li>Azure Data Lake Store (Unstructured file system)</li>
   <li>OSS (Alibaba)</li>
   <li>OBS (Huawei)</li>
   </ul>
 * <P>
 * Connection string for Amazon object store looks like:
 * <br><code>{"accessKeyId":"youraccesskeyid", "secretAccessKey":"yoursecretkey", "regionEndpointUrl":"blobstoreendpoint", "region":"amazonregion", "credentialType":"accessKey"}
 * </code>
 * <br>Amazon credential type can be <b>"accessKey"</b> or <b>"IAMRole"</b>. If credential type is IAMRole, IAM user credentials are used to authenticate. If not specified, "accessKey" will be used.
 * <p>
 * Connection string for Azure object store looks like:
 * <br><code>{"accountName":"youraccountname", "accountKey":"youraccountkey", "accountEndpoint":"blobstoreendpoint", "defaultEndpointsProtocol":"httporhttps"}
 * </code>
 * <p>
 * Connection string for Azure Data Lake Store looks like:
 * <br><code>{"clientId":"clientId", "clientKey":"clientKey", "authTokenEndpoint":"authTokenEndpoint", "accountFQDN":"accountFQDN"}
 * </code>
 * <p>
 * Authentication will be validated for the path specified against the connection string passed at the creation time.
 * Exception is thrown in case of authentication error along with the error message. For amazon, if blobstoreendpoint is not specified,
 * it will be picked up from regionsforcloudstorage.dat (which looks like: <br><code>[Amazon]<br>unitedstates=https://s3.amazonaws.com</code>
 * <br> with unitedstates being the region, https://s3.amazonaws.com being the endpoint). If it cannot be picked up with region name, the responsibility
 * is on the developer to make sure it is picked up via the endpoint.
 */
public class AccessCredentials {

  /**
   * List of cloudstores supported by Object Storage.
   * <ul>
   * <li>Amazon - AWS S3 (For other S3 compatible cloudstores based on AWS S3, get everything same as provided
   * on AWS S3 interface and get the regionEndpointUrl through developer support of the store portal.</li>
   * <li>Azure - Azure Blob</li>
   * <li>AzureDataLakeStore - Azure Data Lake Store (Unstructured file system)</li>
   * <li>Alibaba - OSS</li>
   * <li>Huawei - OBS</li>
   * </ul>
   */
  public static enum Provider {
    /**
     * Each constant carries the section name used to look up endpoints in the regions file, such
     * as the [Amazon] section; fromStringIgnoreCase matches on the constant name instead.
     */
    AMAZON("Amazon"),
    AZURE("Azure"),
    AZUREDATALAKESTORE("AzureDataLakeStore"),
    ALIBABA("Alibaba"),
    HUAWEI("Huawei");

    private String providerNameInRegionsFile;

    private Provider(String providerNameInRegionsFile) {
      this.providerNameInRegionsFile = providerNameInRegionsFile;
    }

    public String getProviderNameInRegionsFile() {
      return this.providerNameInRegionsFile;
    }

    /**
     * Gets the enum equivalent of the string (case insensitive).
     * @param input The string form of the provider
     * @return Provider The matching provider, or null if none matches
     */
    public static Provider fromStringIgnoreCase(String input) {
      // toString is not overridden, so input is compared with the constant name: "amazon" and
      // "AzureDataLakeStore" both match, while unknown or null input yields null.
      for (Provider p : Provider.values()) {
        if (p.toString().equalsIgnoreCase(input)) {
          return p;
        }
      }
      return null;
    }
  }
  
  /**
   * The Credential types supported.
   */
  protected static enum CredentialType {
    ACCESS_KEY,
    IAM_ROLE;

    /**
     * Gets the enum equivalent of the string (case insensitive).
     * @param input The string form of the credential type
     * @return CredentialType The enum type of the Credentials.
     */
    public static CredentialType fromString(String input) {
      // Any value other than "accessKey" or "IAMRole", in any case, falls back to ACCESS_KEY
      // rather than failing.
      if (input.equalsIgnoreCase("accessKey")) {
        return CredentialType.ACCESS_KEY;
      } else if (input.equalsIgnoreCase("IAMRole")) {
        return CredentialType.IAM_ROLE;
      } else {
        return CredentialType.ACCESS_KEY;
      }
    }
  }

  // Credentials
  private String username = "";
  private String password = "";
  private String region = "";
  private String regionEndpointUrl = "";
  private String accountEndpointConnectionString = "";
  private String clientId = "";
  private String clientKey = "";
  private String authTokenEndpoint = "";
  private String accountFQDN = "";
  private String cloudStorageRegionsFilePath = "";
  /**
   * These defaults stay in effect when the constructor returns early, or when a key is absent from
   * the JSON.
   */
  private Provider provider = Provider.AMAZON;
  private CredentialType credentialType = CredentialType.ACCESS_KEY;
  private boolean encrypted = false;
  private boolean azureStorageEmulator = false;

  // Constants
  private static final String CREDENTIAL_TYPE_KEY = "credentialType";
  
  //AWS configuration
  private static final String AWS_ACCESS_KEY_ID = "accessKeyId";
  private static final String AWS_SECRET_KEY = "secretAccessKey";
  private static final String AWS_REGION = "region";
  private static final String AWS_REGION_ENDPOINT_URL = "regionEndpointUrl";

  // AZURE configuration
  private static final String AZURE_ACCOUNT_NAME = "accountName";
  private static final String AZURE_ACCOUNT_KEY = "accountKey";
  private static final String AZURE_ACCOUNT_ENDPOINT_PROTOCOL = "defaultEndpointsProtocol";
  private static final String AZURE_ACCOUNT_ENDPOINT = "accountEndpoint";
  private static final String AZURE_CONNECTION_STRING_ENDPOINT_PROTOCOL_KEY = "DefaultEndpointsProtocol";
  private static final String AZURE_CONNECTION_STRING_ENDPOINT_KEY = "EndpointSuffix";
  private static final String AZURE_CONNECTION_STRING_ACCOUNT_NAME_KEY = "AccountName";
  private static final String AZURE_CONNECTION_STRING_ACCOUNT_KEY = "AccountKey";
  private static final String AZURE_CONNECTION_STRING_SEPARATOR = ";";

  //Azure Data Lake Store Configuration
  private static final String AZUREDATALAKE_CLIENT_ID = "clientId";
  private static final String AZUREDATALAKE_CLIENT_KEY = "clientKey";
  private static final String AZUREDATALAKE_ACCOUNT_FQDN = "accountFQDN";
  private static final String AZUREDATALAKE_AUTH_TOKEN_ENDPOINT = "authTokenEndpoint";
  

  //Object Store Path separator
  private static final String AMAZON_AZURE_OBJECT_PATH_SEPARATOR = "/";

  // DataSource Types
  public static final String OBJECTSTORE = "objectStore";
  public static final String FOLDER = "folder";
  public static final String CONNECTION_STRING = "connectionString";

  // Check Access
  private static final String CHECK_READ_ACCESS = "r--";
  private static final String CHECK_READ_WRITE_ACCESS = "rw-";
  private static final String CLOUD_STORAGE_REGIONS_FILE = "regionsforcloudstorage.dat";

  /**
   * One shared instance decrypts every "{crypt}"-prefixed connection string for all instances.
   */
  private static final Cryptographer cryptographer = new Cryptographer();

  /**
   * Default Constructor.
   */
  private AccessCredentials() {}

  /**
   * Unit Test only - Constructor.
   * @param username The username for the objectstore
   * @param password The password for the corresponding username
   * @param provider The type of objectstore - Amazon, Azure etc.
   * @param credentialType Specifies whether to use access key or IAM role
   */
  public static AccessCredentials newInstanceTestUseOnly(String username, String password, Provider provider, CredentialType credentialType) {
    // Only these four fields are set; region, endpoint, Azure and Data Lake fields and the regions
    // file path stay empty.
    AccessCredentials ac = new AccessCredentials();
    ac.username = username;
    ac.password = password;
    ac.provider = provider;
    ac.credentialType = credentialType;
    return ac;
  }

  /**
   * Constructor.
   * @param connectionString The JSON with credentials for differernt objectstores. Encrypted or unencrypted both forms are parseable.
   * @param provider The type of objectstore - Amazon, Azure etc.
   * @param etcDirPath Location of regionsforcloudstorage.dat
   */
  public AccessCredentials(String connectionString, String provider, String etcDirPath) {
    Args.checkForNull(connectionString);
    Args.checkForNull(provider);
    Args.checkForNull(etcDirPath);

    // This returns before the regions file path is built, so the instance then acts as an AMAZON
    // access-key credential with blank keys and an empty regions file path.
    if(connectionString.isEmpty() || provider.isEmpty()) {
      return;
    }
    this.cloudStorageRegionsFilePath = etcDirPath + File.separator + CLOUD_STORAGE_REGIONS_FILE;

    // Only the flag is set here; the prefix itself is handled by decryptWithPrefix below.
    if(connectionString.startsWith(KeyUtil.CRYPT_PREFIX)) {
      encrypted = true;
    }

    // The emulator string is not JSON, so it must be caught before parsing. The provider argument
    // is then ignored and AZURE is forced.
    if(connectionString.equalsIgnoreCase("UseDevelopmentStorage=true")) {
      this.azureStorageEmulator = true;
      this.provider = Provider.AZURE;
      this.accountEndpointConnectionString = connectionString;
      return;
    }

    JSONObject connectionStringJSON = null;
    if(this.encrypted) {
      connectionStringJSON = new JSONObject(cryptographer.decryptWithPrefix(connectionString));
    } else {
      connectionStringJSON = new JSONObject(connectionString);
    }

    // The provider is resolved only after the JSON parses, so malformed JSON fails before an
    // unknown provider name would be reported.
    this.provider = Provider.fromStringIgnoreCase(provider);
    if(this.provider == null) {
      throw new RuntimeException(CommonLogCode.OBJECTSTORE_NOT_FOUND.message());
    }

    //Check whether credential type was specified.
    if(connectionStringJSON.has(CREDENTIAL_TYPE_KEY)) {
      // This is read before the provider switch, so it is stored for every provider, though in
      // this class only the AMAZON and HUAWEI S3 clients consult it.
      this.credentialType = CredentialType.fromString(connectionStringJSON.getString(CREDENTIAL_TYPE_KEY));
    }

    switch(this.provider) {
    case AZUREDATALAKESTORE:
      parseAzureDataLakeStoreConnectionString(connectionStringJSON);
      break;
    // HUAWEI and ALIBABA reuse the AWS key names: accessKeyId, secretAccessKey, region and
    // regionEndpointUrl.
    case AMAZON:
    case HUAWEI:
    case ALIBABA:
      if(connectionStringJSON.has(AWS_ACCESS_KEY_ID)) {
        this.username = connectionStringJSON.getString(AWS_ACCESS_KEY_ID);
      }
      if(connectionStringJSON.has(AWS_SECRET_KEY)) {
        this.password = connectionStringJSON.getString(AWS_SECRET_KEY);
      }
      if(connectionStringJSON.has(AWS_REGION)) {
        // The region is normalised, e.g. " US-East-1 " becomes "us-east-1"; the endpoint URL below
        // is only trimmed and keeps its case.
        this.region = connectionStringJSON.getString(AWS_REGION).trim().toLowerCase();
      }
      if(connectionStringJSON.has(AWS_REGION_ENDPOINT_URL)) {
        this.regionEndpointUrl = connectionStringJSON.getString(AWS_REGION_ENDPOINT_URL).trim();
      }
      break;
    case AZURE:
      // The Azure fragment is built in a fixed order. For example, protocol "https" and endpoint
      // "x" give "DefaultEndpointsProtocol=https;EndpointSuffix=x;". Without either key it stays
      // empty.
      if(connectionStringJSON.has(AZURE_ACCOUNT_NAME)){
        this.username = connectionStringJSON.getString(AZURE_ACCOUNT_NAME);
      }
      if(connectionStringJSON.has(AZURE_ACCOUNT_KEY)) {
        this.password = connectionStringJSON.getString(AZURE_ACCOUNT_KEY);
      }
      if(connectionStringJSON.has(AZURE_ACCOUNT_ENDPOINT_PROTOCOL)) {
        this.accountEndpointConnectionString += AZURE_CONNECTION_STRING_ENDPOINT_PROTOCOL_KEY + "=" + connectionStringJSON.get(AZURE_ACCOUNT_ENDPOINT_PROTOCOL) + AZURE_CONNECTION_STRING_SEPARATOR;
      }
      if(connectionStringJSON.has(AZURE_ACCOUNT_ENDPOINT)) {
        this.accountEndpointConnectionString += AZURE_CONNECTION_STRING_ENDPOINT_KEY + "=" + connectionStringJSON.get(AZURE_ACCOUNT_ENDPOINT) + AZURE_CONNECTION_STRING_SEPARATOR;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Checks whether region name is present for the credentials
   * @return boolean if region name is present or not
   */
  public boolean isRegionSet() {
    return !this.region.isEmpty();
  }
  
  /**
   * Checks whether region endpoint url is present for the credentials
   * @return boolean if region endpoint url is present or not
   */
  public boolean isRegionEndpointUrlSet() {
    return !this.regionEndpointUrl.isEmpty();
  }

  /**
   * Returns the region endpoint url
   * @return String regionEndpointUrl
   */
  public String getRegionEndpointUrl() {
    if(isRegionEndpointUrlSet()) {
      return this.regionEndpointUrl;
    }
    return null;
  }

  /**
   * Returns the region name
   * @return Region
   */
  public Region getRegion() {
    if(isRegionSet()) {
      return RegionUtils.getRegion(this.region);
    }
    return null;
  }

  /**
   * Gets the region name in string format
   * @return String The region name
   */
  public String getRegionString() {
    if(isRegionSet()) {
      return this.region;
    }
    return null;
  }

  /**
   * Checks whether the connection string is available or not
   * @return boolean
   */
  public boolean isAzureConnectionStringAvailable() {
    return !this.accountEndpointConnectionString.isEmpty();
  }

  /**
   * Returns the Azure Connection string
   * @return The Azure Connection String
   */
  public String getAzureConnectionString() {
    // Availability depends only on the protocol/endpoint fragment, so an account name and key
    // without either of those still yields null.
    if(isAzureConnectionStringAvailable()) {
      // For the emulator the literal "UseDevelopmentStorage=true" is returned, with no account
      // name or key prepended.
      if(this.azureStorageEmulator) {
        return this.accountEndpointConnectionString;
      }

      // Name and key come first, giving e.g.
      // "AccountName=acct;AccountKey=key;DefaultEndpointsProtocol=https;EndpointSuffix=x;".
      return AZURE_CONNECTION_STRING_ACCOUNT_NAME_KEY + "=" + getUsername() +
          AZURE_CONNECTION_STRING_SEPARATOR +
          AZURE_CONNECTION_STRING_ACCOUNT_KEY + "=" + getPassword() +
          AZURE_CONNECTION_STRING_SEPARATOR +
          this.accountEndpointConnectionString;
    }
    return null;
  }

  /**
   * Gets the username for the objectstore
   * @return The username
   */
  public String getUsername() {
    return this.username;
  }

  /**
   * Gets the password for the objectstore
   * @return The password
   */
  public String getPassword() {
    return this.password;
  }

  /**
   * Gets the username and password combination
   * @return The username=password
   */
  public String toString() {
    return username + "=" + password;
  }

  /**
   * Gets the type of credentials required for the AWS.
   * @return CredentialType
   */
  public CredentialType getCredentialType(){
    return this.credentialType;
  }

  /**
   * Gets the path to the regionsforcloudstorage.dat file
   * @return The path to the regionsforcloudstorage.dat file
   */
  public String getCloudStorageRegionsFilePath(){
    return this.cloudStorageRegionsFilePath;
  }

  /************************ BEGIN - Azure Data Lake Store Specific code ************************/


  /**
   * Parse Azure Data Lake Store connection string.
   * @param connectionStringJSON The JSON object containing Azure Data Lake Store credentials
   */
  private void parseAzureDataLakeStoreConnectionString(JSONObject connectionStringJSON) {
    // A missing key leaves its field empty; validateAzureDataLakeStore reports the first empty
    // one.
    if(connectionStringJSON.has(AZUREDATALAKE_CLIENT_ID)) {
      this.clientId = connectionStringJSON.getString(AZUREDATALAKE_CLIENT_ID);
    }
    if(connectionStringJSON.has(AZUREDATALAKE_CLIENT_KEY)) {
      this.clientKey = connectionStringJSON.getString(AZUREDATALAKE_CLIENT_KEY);
    }
    if(connectionStringJSON.has(AZUREDATALAKE_AUTH_TOKEN_ENDPOINT)) {
      this.authTokenEndpoint = connectionStringJSON.getString(AZUREDATALAKE_AUTH_TOKEN_ENDPOINT);
    }
    if(connectionStringJSON.has(AZUREDATALAKE_ACCOUNT_FQDN)) {
      this.accountFQDN = connectionStringJSON.getString(AZUREDATALAKE_ACCOUNT_FQDN);
    }
  }

  /************************ END - Azure Data Lake Store Specific code ************************/

  
  /************************ BEGIN - AWS Specific code ************************/

  /**
   * Tests the connection for validity by reading the ACL of the bucket in the path.
   * @param endpointUrl The endpoint to connect to
   * @exception Exception S3 Authentication error
   */
  private boolean testAWSConnection(String endpointUrl, String path, AmazonS3Client amazonS3Client) throws Exception {
    String s3Bucket = path;
    try {
      try {
        // If setting the endpoint throws, the region is applied instead when one is set; the
        // original failure is not reported.
        amazonS3Client.setEndpoint(endpointUrl);
      } catch(Exception ignore) {
        //region may have not been set. Set the region.
        if(isRegionSet()) {
          amazonS3Client.setRegion(this.getRegion());
        }
      }

      if(path.startsWith(AMAZON_AZURE_OBJECT_PATH_SEPARATOR) || path.startsWith("\\")) {
        path = path.substring(1);
      }
      s3Bucket = path;

      // For example, "/bucket/dir\sub" becomes "bucket/dir\sub", the separator index is 6 and the
      // bucket is "bucket". Without a later "/", s3Bucket is the path without its leading separator.
      int separator = path.indexOf(AMAZON_AZURE_OBJECT_PATH_SEPARATOR);
      String folder = "";

      //if separator is present
      if(separator > 0) {
        s3Bucket = path.substring(0, separator);
      }

      if((separator > 0) && (path.length() > (separator + 1))) {
        folder = path.substring(separator + 1).replace("\\", "/");
      }

      // Reading the bucket ACL is the whole access check. The bucket must exist and its ACL must
      // be readable; the folder part is not checked.
      amazonS3Client.getBucketAcl(s3Bucket);

      // The method either returns true or throws; it never returns false.
      return true;
    } catch(AmazonS3Exception s3e) {
      //Check whether Authentication failed
      if(s3e.getErrorCode().equalsIgnoreCase("InvalidAccessKeyId") ||
          s3e.getErrorCode().equalsIgnoreCase("SignatureDoesNotMatch")) {
        // These two codes mean the key id or the secret is wrong, so the message names accessKeyId
        // and secretAccessKey.
        throw new Exception(CommonLogCode.INVALID_CLOUDSTORE_AUTHENTICATION.params(AWS_ACCESS_KEY_ID, AWS_SECRET_KEY).message());
      }

      //check whether object does not exist
      if((amazonS3Client != null) && (s3e.getErrorCode().equalsIgnoreCase("NoSuchBucket"))) {
        throw new Exception(CommonLogCode.CLOUDSTORE_OBJECT_DOES_NOT_EXIST.params("S3 Bucket").message());
      }

      // Other S3 errors keep only their message; the error code and exception type are lost.
      throw new Exception(s3e.getLocalizedMessage());
    } catch(AmazonClientException ce) {
      // This clause must follow AmazonS3Exception, which is a subclass. Exceptions thrown from the
      // clause above are not caught here.
      throw new Exception(ce.getLocalizedMessage());
    } catch(Exception e) {
      throw new Exception(e.getLocalizedMessage());
    } finally {
      // The client serves this one test; shutting it down releases its connection pool.
      amazonS3Client.shutdown();
    }
  }

  /**
   * Tests the connection for validity.
   * @param endpointUrl The endpoint to connect to
   * @exception Exception OSS Authentication error
   */
  private boolean testAlibabaConnection(String endpointUrl, String username, String password) throws Exception {
    OSSClient ossClient = null;
    try {
      // Listing buckets checks the keys against the endpoint; no path is involved.
      ossClient = new OSSClient(endpointUrl, getUsername(), getPassword());
      ossClient.listBuckets();
    } catch(Exception e) {
      // Every failure, including network errors, is reported as invalid
      // accessKeyId/secretAccessKey.
      throw new Exception(CommonLogCode.INVALID_CLOUDSTORE_AUTHENTICATION.params(AWS_ACCESS_KEY_ID, AWS_SECRET_KEY).message());
    } finally {
      if(ossClient != null) {
        ossClient.shutdown();
      }
    }

    return true;
  }

  /************************ END - AWS Specific code ************************/

  /**
   * Validates the objectstore credentials - Authentication, Check Access
   * @param path The path under whch the access to be checked for.
   * @return boolean  <code>true</code> if validation succeeds. Exception is thrown for failed case, <code>false</code> is impossible.
   * @exception Exception Cloudstore Authentication error/ Invalid Path/ Insufficient Permission/miscellaneous error.
   */
  public boolean validateObjectStore(String path) throws Exception {
    Args.checkForNull(path);

      String[] endpoints;
      Exception exceptionToThrow = null;

    switch(this.provider) {
      case AZUREDATALAKESTORE:
        // Data Lake paths are passed unchanged; the leading-separator handling applies only to S3
        // and Azure Blob.
        return validateAzureDataLakeStore(path);

      case HUAWEI:
        final String providerHuawei = Provider.HUAWEI.getProviderNameInRegionsFile();
        endpoints = new String[]{"blobStoreEndpoint"};
        AmazonS3Client amazonS3Client = null;

        // With IAM_ROLE the no-argument client takes credentials from the AWS SDK default provider
        // chain, and the stored key pair is not used.
        if(this.credentialType == CredentialType.IAM_ROLE) {
          amazonS3Client = new AmazonS3Client();
        } else {
          amazonS3Client = new AmazonS3Client(new BasicAWSCredentials(getUsername(), getPassword()));
        }
        // An explicit regionEndpointUrl always wins; the regions file is consulted only when it is
        // empty.
        if(isRegionEndpointUrlSet()) {
          if(testAWSConnection(this.getRegionEndpointUrl(), path, amazonS3Client)) {
            return true;
          }
        } else {
          for(final String endpoint : endpoints) {
            try {
              final String endpointHost =
                      CloudEndpointLocator.getProperty(providerHuawei,
                                                 this.region,
                                                 new String[]{endpoint},
                                                 this.getCloudStorageRegionsFilePath()
                      );
              final String endpointUrl = endpointHost == null ? null : "https://" + endpointHost;

              if(endpointUrl != null)
              {
                if(testAWSConnection(endpointUrl, path, amazonS3Client)) {
                  return true;
                }
              }
              else
              {
                // The region is not in the regions file.
                exceptionToThrow = new Exception(CommonLogCode.MISSING_PARAMETER.params(AWS_REGION + " | " + AWS_REGION_ENDPOINT_URL).message());
              }
            } catch(Exception e) {
              // Only the last failure is kept, and it is thrown only if no endpoint succeeded.
              exceptionToThrow = e;
            }
          }

          //Not connecting with any of the endpoints
          if(exceptionToThrow != null) {
            throw exceptionToThrow;
          }
        }
        break;

      case AMAZON:
        endpoints = new String[]{"blobStoreEndpoint"};

        amazonS3Client = null;

        if(this.credentialType == CredentialType.IAM_ROLE) {
          amazonS3Client = new AmazonS3Client();
        } else {
          amazonS3Client = new AmazonS3Client(new BasicAWSCredentials(getUsername(), getPassword()));
        }
        if(isRegionEndpointUrlSet()) {
          if(testAWSConnection(this.getRegionEndpointUrl(), path, amazonS3Client)) {
            return true;
          }
        } else {
          for(final String endpoint : endpoints) {
            try {
              // Unlike ALIBABA, AMAZON does not require a region first, so this lookup can run
              // with an empty region.
              final String endpointHost = CloudEndpointLocator.getProperty(this.provider.getProviderNameInRegionsFile(),
                      this.region,
                      new String[]{endpoint},
                      this.getCloudStorageRegionsFilePath()
              );
              final String endpointUrl = endpointHost == null ? null : "https://" + endpointHost;

              if(endpointUrl != null) {
                if(testAWSConnection(endpointUrl, path, amazonS3Client)) {
                  return true;
                }
              } else {
                // The region is not in the regions file.
                exceptionToThrow = new Exception(CommonLogCode.MISSING_PARAMETER.params(AWS_REGION + " | " + AWS_REGION_ENDPOINT_URL).message());
              }
            } catch(Exception e) {
              exceptionToThrow = e;
            }
          }

          //Not connecting with any of the endpoints
          if(exceptionToThrow != null) {
            throw exceptionToThrow;
          }
        }
        break;

      case ALIBABA:
        // ALIBABA needs at least one of region and regionEndpointUrl, and the message names both.
        if(!isRegionSet() && !isRegionEndpointUrlSet()) {
          throw new Exception(CommonLogCode.MISSING_PARAMETER.params(AWS_REGION + " | " + AWS_REGION_ENDPOINT_URL).message());
        }
        
        if(isRegionEndpointUrlSet()) {
          if(testAlibabaConnection(this.getRegionEndpointUrl(), getUsername(), getPassword())) {
            return true;
          }
        } else {
          endpoints = new String[] {"blobStoreEndpoint"};
          exceptionToThrow = null;
          for(final String endpoint : endpoints) {
            try {
              final String endpointHost =
                  CloudEndpointLocator.getProperty(Provider.ALIBABA.getProviderNameInRegionsFile(),
                                                   this.getRegionString(),
                                                   new String[]{endpoint},
                                                   this.getCloudStorageRegionsFilePath()
                                                   );
              final String endpointUrl = endpointHost == null ? null : "https://" + endpointHost;

              if((endpointUrl != null) && testAlibabaConnection(endpointUrl, getUsername(), getPassword())) {
                return true;
              }
              if(endpointUrl == null) {
                // The region is not in the regions file.
                exceptionToThrow = new Exception(CommonLogCode.MISSING_PARAMETER.params(AWS_REGION + " | " + AWS_REGION_ENDPOINT_URL).message());
              }
            } catch(Exception e) {
              exceptionToThrow = e;
            }
          }

          if(exceptionToThrow != null) {
            throw exceptionToThrow;
          }
        }
        break;

      case AZURE:
        CloudStorageAccount storageAccount = null;
        CloudBlobClient cloudBlobClient = null;
        CloudBlobContainer cloudBlobContainer = null;

        try {
          storageAccount = CloudStorageAccount.parse(getAzureConnectionString());
          cloudBlobClient = storageAccount.createCloudBlobClient();

          // Here the container is taken after the leading separator is removed, so
          // "/container/dir" gives container "container".
          if(path.startsWith(AMAZON_AZURE_OBJECT_PATH_SEPARATOR) || path.startsWith("\\")) {
            path = path.substring(1);
          }

          int separator = path.indexOf(AMAZON_AZURE_OBJECT_PATH_SEPARATOR);
          String container = path;
          String folder = "";

          //if separator is present
          if(separator > 0) {
            container = path.substring(0, separator);
          }

          if((separator > 0) && (path.length() > (separator + 1))) {
            folder = path.substring(separator + 1).replace("\\", "/");
          }

          //Check Container access
          cloudBlobContainer = cloudBlobClient.getContainerReference(container);
          // Only the container's existence is checked; the folder and write permission are not.
          if(!cloudBlobContainer.exists()) {
            // The generic clause below catches this and rethrows it with the same message.
            throw new Exception(CommonLogCode.CLOUDSTORE_OBJECT_DOES_NOT_EXIST.params("Container").message());
          }
        } catch(IllegalArgumentException | URISyntaxException e) {
          // Malformed connection strings and bad container URIs both surface as the invalid URI
          // message.
          throw new Exception(CommonLogCode.CONNECTIONSTRING_INVALID_URI.message());
        } catch(InvalidKeyException e) {
          // An InvalidKeyException is reported as bad accountName/accountKey.
          throw new Exception(CommonLogCode.INVALID_CLOUDSTORE_AUTHENTICATION.params(AZURE_ACCOUNT_NAME, AZURE_ACCOUNT_KEY).message());
        } catch(Exception e) {
          throw new Exception(e.getLocalizedMessage());
        }
        break;
    }

    // AZURE reaches this after its container check passes.
    return true;
  }

  /**
   * Validates azure data lake store Credentials. Authentication, Folder Does Not Exist and Insufficient Permission checks
   * @param path The path to validate
   * @return boolean <code>true</code> when it succeeds
   * @exception Exception Azure Data lake authentication/ Folder Does Not Exist/ Insufficient Permission error
   */
  public boolean validateAzureDataLakeStore(final String path) throws Exception {
    try {
      // The fields are checked in this order, and only the first empty one is reported. These are
      // not ADLException, so they pass out of the method unchanged.
      if(this.clientId.isEmpty()) {
        throw new Exception(CommonLogCode.MISSING_PARAMETER.params(AZUREDATALAKE_CLIENT_ID).message());
      }

      if(this.clientKey.isEmpty()) {
        throw new Exception(CommonLogCode.MISSING_PARAMETER.params(AZUREDATALAKE_CLIENT_KEY).message());
      }

      if(this.accountFQDN.isEmpty()) {
        throw new Exception(CommonLogCode.MISSING_PARAMETER.params(AZUREDATALAKE_ACCOUNT_FQDN).message());
      }

      if(this.authTokenEndpoint.isEmpty()) {
        throw new Exception(CommonLogCode.MISSING_PARAMETER.params(AZUREDATALAKE_AUTH_TOKEN_ENDPOINT).message());
      }
    
      AccessTokenProvider provider = new ClientCredsTokenProvider(authTokenEndpoint, clientId, clientKey);
      ADLStoreClient client = ADLStoreClient.createClient(accountFQDN, provider);

      //Check Read and write access to the folder
      if(!client.checkAccess(path, CHECK_READ_WRITE_ACCESS)) {
        // Access is checked as "rw-", so a read-only grant fails here.
        throw new Exception(CommonLogCode.CLOUDSTORE_INSUFFICIENT_PERMISSION.message());
      }

      return true;
    } catch(ADLException e) {
      int code = e.httpResponseCode;
      // Code 0 means no HTTP response code was recorded. It is reported as a clientId/clientKey
      // authentication failure.
      if(code == 0) {
        throw new Exception(CommonLogCode.INVALID_CLOUDSTORE_AUTHENTICATION.params(AZUREDATALAKE_CLIENT_ID,
                AZUREDATALAKE_CLIENT_KEY).message());
      } else if(code == 404) {
        // For 404 the message names the requested path.
        throw new Exception(CommonLogCode.CLOUDSTORE_OBJECT_DOES_NOT_EXIST.params(path).message());
      } else {
        throw new Exception(e.getLocalizedMessage());
      }
    }
  }
}
