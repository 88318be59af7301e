package com.esri.arcgis.discovery.cache;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * File Cache Implementation of this interface Caches data inside the file supplied in the open() call. Ensure that user has permission
 * to delete files from the directory where cache file location is present.
 * <p>
 * In memory Cache Implementation of this interface Caches data inside the HashMap (heap) upto 2 GB.
 * For really large files and systems using > max heap size the file cache implementation should be used.
 * <p>
 * Handles smaller size files(0-2 GB) in memory. Bigger files are cached at file location supplied to the constructor.
 * <p>
 * In concurrent situation CacheRandomAccessFile should be of type in memory or file. If multiple processes update the same file in the cache 
 * file, result will be unpredictable.
 */
public interface CacheRandomAccessFile {

  /**
   * Defines the type of the CacheRandomAccessFile. Currently following types are allowed.
   */
  public static enum CacheRandomAccessFileType {
    /**
     * Provider names match those of AccessCredentials.Provider, so a provider string maps directly
     * here. "AzureDataLakeStore" has no counterpart and becomes FILE.
     */
    AMAZON_S3("Amazon"),
    AZURE_BLOB("Azure"),
    FILE("File"),
    ALIBABA_OSS("Alibaba"),
    HUAWEI_S3("Huawei");

    private String providerNameInRegionsFile;

    /**
     * FILE's provider name is "File", so both "FILE" and "file" select it.
     */
    private CacheRandomAccessFileType(String providerNameInRegionsFile) {
      this.providerNameInRegionsFile = providerNameInRegionsFile;
    }

    public String getProviderNameInRegionsFile() {
      return this.providerNameInRegionsFile;
    }

    /**
     * Gets the type matching the enum name or the provider name (case insensitive).
     * @param provider The enum name or provider name
     * @return CacheRandomAccessFileType The matching type, FILE if none matches
     */
    public static CacheRandomAccessFileType fromString(String provider) {
      // The enum name and the provider name are both accepted, in any case: "azure_blob" and
      // "Azure" both give AZURE_BLOB.
      for(final CacheRandomAccessFileType type : CacheRandomAccessFileType.values()) {
        if(type.toString().equalsIgnoreCase(provider) || type.getProviderNameInRegionsFile().equalsIgnoreCase(provider)) {
          return type;
        }
      }

      // Unknown input falls back to FILE rather than failing, so a mistyped provider selects the
      // file cache. Null does too, because equalsIgnoreCase(null) is false.
      return CacheRandomAccessFileType.FILE;
    }
  }

  /**
   * Opens the file for reading.
   * Each open call creates a new CacheRandomAccessFile object which cannot be used to stream data from other URIs.
   * File Cache should be used for read/write. In concurrent read/write cases In Memory Cache should not be used.
   */
  public void open(String localCacheFile, AccessCredentials accessCredentials, CacheRandomAccessFileType type);

  /**
   * Read the contents starting from offset upto amountToBeRead number of bytes. File must have been opened with local file location. 
   * Otherwise RuntimeException will be thrown. 
   * @param offset The position to start reading from
   * @param amountToBeRead The number of bytes to read
   * @return byte[] if amountToBeRead < 0 or file content.length is 0 returns null
   * @throws IOException
   */
  public byte[] read(long offset, long amountToBeRead) throws IOException;

  /**
   * Returns full content of the file. File must have been opened with local file location. Otherwise RuntimeException will be thrown.
   * @return byte[] if file content.length is 0 returns null
   * @throws IOException
   */
  public byte[] read() throws IOException;

  /**
   * Returns the file contents as InputStream. This method can be used if you don't need the entire file content. Callers of this method 
   * should close the stream when done with it, to avoid resource leaks. At the same time, any calls to read(), and read(long, long) 
   * should not be used unless a new CacheRandomAccessFile is acquired.
   * @return InputStream The file contents
   * @throws IOException
   */
  public InputStream getAsInputStream() throws IOException;

  /**
   * Returns the file contents size in bytes.
   * @return long file size in bytes
   * @throws IOException
   */
  public long getContentLength() throws IOException;

  /**
   * Returns the file content type
   * @return String File contenttype. For local filesystem file, this method will return "application/octet-stream"
   * @throws IOException
   */
  public String getContentType() throws IOException;

  /**
   * Returns the file content encoding
   * @return String File content encoding. For local filesystem file, this method will return "raw".
   * @throws IOException
   */
  public String getContentEncoding() throws IOException;

  /**
   * Returns the file last modified time
   * @return long The file last modified time
   * @throws IOException
   */
  public long lastModified() throws IOException;

  /**
   * Checks whether the file exists
   * @return <code>true</code> when the file exists.
   * @throws IOException
   */
  public boolean exists() throws IOException;

  /**
   * Closes the file cache
   * @throws IOException
   */
  public void close() throws IOException;

  /**
   * Clears the cache to remnove old data.
   */
  public void clearCache();
}
