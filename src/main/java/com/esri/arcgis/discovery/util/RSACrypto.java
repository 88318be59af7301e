/*
 * Provides RSA encryption between two parties that exchange only hex strings. The seed constructor
 * generates a 2048-bit key pair and publishes its public exponent and modulus as hex through
 * getPublicE and getModulus. The other constructor rebuilds a public key from those two strings
 * and prepares an encrypt-only cipher. encrypt cuts text into 53-character pieces, encrypts each
 * piece and joins their uppercase hex forms with spaces. decrypt on the key-owning instance
 * reverses those steps and decodes the joined bytes as UTF-8. Custom serialization stores the key
 * objects and hex strings but not the cipher.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RSACrypto implements Serializable
{
    /**
     * Set only by init or readObject, so they stay null in an instance built from a public
     * exponent and modulus.
     */
    KeyPair rsaKeyPair=null;
    PrivateKey rsaPrivateKey=null;
    RSAPublicKey rsaPublicKey=null;

    /**
     * Lowercase hex with no leading zeros, as BigInteger.toString(16) produces.
     */
    String publicE=null;
    String modulus=null;

    private static final  int DEFAULT_BIT_SIZE = 2048;
    private static final long serialVersionUID = 0;

    /**
     * Set only by the public-key constructor, and encrypt relies on it, so encryption needs an
     * instance built from a public exponent and modulus.
     */
    Cipher cipher=null;

    public static final String RSA="rsa";
    public static final String PUBLIC_KEY="publicKey";
    public static final String MODULUS="modulus";

    public RSACrypto(long seed) throws NoSuchAlgorithmException
    {
        init(seed);
    }
    /**
     * Both arguments are hex strings in the form getPublicE and getModulus return; the BigInteger
     * parse throws on anything else.
     */
    public RSACrypto(String publicKey,String modulus) throws Exception
    {
        KeyFactory rsaFactory=KeyFactory.getInstance("RSA");
        // RSAPublicKeySpec takes the modulus first and the exponent second, the reverse of this
        // constructor's parameter order.
        RSAPublicKeySpec rsaKeyspec=new RSAPublicKeySpec(new BigInteger(modulus,16),new BigInteger(publicKey,16));
        PublicKey key=rsaFactory.generatePublic(rsaKeyspec);
        // The bare "RSA" transformation uses the provider's default mode and padding, and decrypt
        // requests the same name so that both sides match.
        cipher=Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE,key);
    }


    private void init(long seed) throws NoSuchAlgorithmException
    {
        // A fresh object has both strings null, so construction always generates a new key pair.
        if((publicE==null)||(modulus==null))
        {
            KeyPairGenerator rsaKeyPairGen = KeyPairGenerator.getInstance("RSA");
            SecureRandom sunSha1prngSecRand = SecureRandom.getInstance("SHA1PRNG");

            rsaKeyPairGen.initialize(DEFAULT_BIT_SIZE, sunSha1prngSecRand);
            //Generate Key Pair. The Public Key can be
            //extracted from the KeyPair instance

            rsaKeyPair = rsaKeyPairGen.generateKeyPair();
            rsaPublicKey = (RSAPublicKey)rsaKeyPair.getPublic();
            publicE=rsaPublicKey.getPublicExponent().toString(16);
            modulus=rsaPublicKey.getModulus().toString(16);
            rsaPrivateKey=rsaKeyPair.getPrivate();
        }
    }

    /**
     * Writes five objects in a fixed order, and readObject must read them back in that same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeObject(rsaKeyPair);
        out.writeObject(rsaPrivateKey);
        out.writeObject(rsaPublicKey);
        out.writeObject(publicE);
        out.writeObject(modulus);
    }

    private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException
    {
        rsaKeyPair=(KeyPair)in.readObject();
        rsaPrivateKey=(RSAPrivateKey)in.readObject();
        rsaPublicKey=(RSAPublicKey)in.readObject();
        publicE=(String)in.readObject();
        modulus=(String)in.readObject();
    }

    /**
     * Expects the space-separated hex chunks that encrypt produces and returns null for null
     * input.
     */
    public String decrypt(String encrypt) throws Exception
    {
        String value=null;
        try
        {
            if(encrypt==null)
                return value;

            rsaPrivateKey=rsaKeyPair.getPrivate();
            Cipher c = Cipher.getInstance("RSA");
            c.init(Cipher.DECRYPT_MODE, rsaPrivateKey);
            // String.split drops trailing empty strings, so the trailing space from a multi-chunk
            // encrypt result adds no extra chunk: "A1 B2 " splits into ["A1","B2"].
            String[] chunks = encrypt.split(" ");
            ByteArrayOutputStream baos = new ByteArrayOutputStream( );
            byte[] buf;
            for(int i=0; i < chunks.length;i++)
            {
                BigInteger iSecret=new BigInteger(chunks[i], 16);
                byte[] ciphertext = iSecret.toByteArray();
                // BigInteger.toByteArray adds a zero sign byte when the top bit is set, so a
                // 256-byte ciphertext beginning with 0x9F comes back as 257 bytes. Removing that
                // byte restores the block length that doFinal expects.
                if(ciphertext[0] == 0 && ciphertext.length > 1)
                {
                    byte[] buf2 = new byte[ciphertext.length-1];
                    System.arraycopy(ciphertext,1,buf2,0,buf2.length);
                    buf = c.doFinal(buf2);
                }
                else
                    buf = c.doFinal(ciphertext);
                baos.write(buf);
            }

            byte[] decrypted = baos.toByteArray( );
            // All chunks are joined before decoding, so a multi-byte character split across two
            // chunks is rebuilt correctly.
            value=new String(decrypted,"UTF-8");
            baos.close();
            baos=null;
            encrypt=null;
        }
        catch (Exception ex)
        {
            // Any failure is rethrown with only the cause's message wrapped in DECRYPT_FAIL; the
            // original stack trace is dropped.
            throw new Exception(CommonLogCode.DECRYPT_FAIL.params(ex.getMessage()).message());
        }
        return value;
    }

    /**
     * Splits s into pieces of length characters, and the last piece holds the remainder: "abcdefg"
     * with length 3 gives ceil(7/3)=3 pieces, "abc", "def" and "g". An empty s gives an empty
     * array.
     */
    public static String[] getChunks(String s, int length)
    {
        int arraySize = (int) Math.ceil((double)s.length()/length);
        String[] returnArray = new String[arraySize];
        int index = 0;
        for(int i=0; i < s.length(); i+=length)
        {
            if(s.length()-i < length)
                returnArray[index++] = s.substring(i);
            else
                returnArray[index++] = s.substring(i,i+length);
        }
        return returnArray;
    }

    public String encrypt(String encryptStr) throws Exception
    {
        try
        {
            // A 120-character input becomes pieces of 53, 53 and 14 characters. With a 2048-bit
            // key each piece encrypts to 256 bytes, which is 512 hex digits followed by a space.
            // Inputs of 53 characters or fewer return a single hex string with no trailing space.
            if(encryptStr.length() > 53)
            {
                String[] array = getChunks(encryptStr,53);
                String result ="";
                for(int i=0; i < array.length; i++)
                {
                    byte[] encbytes = cipher.doFinal(array[i].getBytes("UTF-8"));
                    String hexString = hexConvert(encbytes, encbytes.length);
                    result = result + hexString + " ";
                }
                return result;
            }
            else
            {
                byte[] encbytes = cipher.doFinal(encryptStr.getBytes("UTF-8"));
                return hexConvert(encbytes,encbytes.length);
            }
        }
        catch (Exception ex)
        {
            // On failure the trace is printed and the method returns null instead of throwing.
            ex.printStackTrace();
        }
        return null;
    }

    public String getPublicE()
    {
        return this.publicE;
    }
    public String getPrivateKey()
    {
        // The private exponent in hex, like getPublicE; null for an instance built from a public key.
        return rsaPrivateKey == null ? null : ((RSAPrivateKey) rsaPrivateKey).getPrivateExponent().toString(16);
    }

    public String getModulus()
    {
        return this.modulus;
    }
    private static final String HEX_DIGITS = "0123456789ABCDEF";

    /**
     * Converts only the first length bytes, two uppercase digits per byte. For byte -89 (0xA7),
     * the int mask 0xf0 removes the sign-extension bits, so (0xA0)>>4 = 10 gives 'A' and 0x07
     * gives '7'.
     */
    public static String hexConvert(byte[] buf,int length)
    {
        if (buf == null)
            return null;
        StringBuffer sb = new StringBuffer(2 * length);
        for (int i = 0; i < length; i++)
        {
            // look up high nibble char
            sb.append(HEX_DIGITS.charAt((buf[i] & 0xf0) >> 4));
            // look up low nibble char
            sb.append(HEX_DIGITS.charAt(buf[i] & 0x0f));
        }
        return sb.toString();
    }

    public static String hexConvert(byte[] buf)
    {
        return hexConvert(buf,buf.length);
    }

    public static void main(String[] args)
    {
    }

}
