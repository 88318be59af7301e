/*
 * Encrypts and decrypts key strings with one shared Cryptographer and marks encrypted text with
 * the "{crypt}" prefix.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.security.Cryptographer;

import java.io.UnsupportedEncodingException;

public class KeyUtil {
  public static final Cryptographer crytographer = new Cryptographer();
  public static final String CRYPT_PREFIX = "{crypt}";

  /**
   * Null or empty input is returned as is. Every occurrence of the prefix is removed before
   * decrypting, and if decrypt throws, the trimmed text without the prefix is returned instead.
   */
  public static  String decryptKey(String encrypted) {
    try {
      if(encrypted == null || encrypted.isEmpty())
        return encrypted;

      encrypted = encrypted.trim();
      if(encrypted.startsWith(CRYPT_PREFIX))
        encrypted = encrypted.replace(CRYPT_PREFIX, "");

      return crytographer.decrypt(encrypted);
    } catch (Exception e) {
      return encrypted;
    }
  }
  
  /**
   * Input that already starts with the prefix is returned unchanged, so it is never encrypted
   * twice. Null input throws NullPointerException.
   */
  public static  String encryptKey(String input,boolean addCryptPrefix){
    try{
      if(input.startsWith(CRYPT_PREFIX)){
        return input;
      }
      input = crytographer.encrypt(input );
      return (addCryptPrefix) ? (CRYPT_PREFIX + input) : (input);
    }catch(UnsupportedEncodingException e){
        throw new RuntimeException(e);
    }
  }
}
