/*
 * Encrypts and decrypts a byte range with AES in CBC mode with no padding. The key is a 32-byte
 * value that generateKey derives from the password, and the fixed 16-byte array below is the IV.
 * For the same password, encrypt and decrypt build the same key and IV, so decrypt reverses
 * encrypt. Both methods log any failure and return null instead of throwing.
 */
package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncrypt
{
    public static final String TAG = "AESEncrypt";
     
    // Placeholder IV
    private static byte[] rawSecretKey = new byte[] {
    		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
       };
    
    /**
     * iLength must be a multiple of 16 because NoPadding adds no padding block. Otherwise doFinal
     * throws, and the catch turns that into a null return.
     */
    @SuppressLint("TrulyRandom") 
 	public static byte[] encrypt(String sPassword, byte[] src, int iOffset, int iLength)
 	{
     	byte[] encrypted = null;
     	
     	try
     	{
	        IvParameterSpec iv = new IvParameterSpec(rawSecretKey);	
	        SecretKeySpec skeySpec = new SecretKeySpec(generateKey(sPassword), "AES");
	        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
	        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
	        
	        encrypted = cipher.doFinal(src, iOffset, iLength);
     	}
     	catch(Exception ex)
     	{
     		Log.e(TAG, "encrypt()", ex);
     	}
     	
        return encrypted;
	}
    
    public static byte[] decrypt(String sPassword, byte[] encryptedBytes, int iOffset, int iLength)
    {
    	byte[] clear = null;
    	
    	try
    	{
	        IvParameterSpec iv = new IvParameterSpec(rawSecretKey);	
	        SecretKeySpec skeySpec = new SecretKeySpec(generateKey(sPassword), "AES");
	        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
	        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

	        clear = cipher.doFinal(encryptedBytes, iOffset, iLength);
    	}
    	catch(Exception ex)
    	{
    		Log.e(TAG, "decrypt()", ex);
    	}
        return clear;
	}

    
    /**
     * XORs each of the 32 table bytes with the password's UTF-8 bytes, taken in a repeating cycle,
     * to give a 256-bit AES key. For password "abc", byte 0 uses 'a', byte 2 uses 'c' and byte 3
     * wraps back to 'a'. An empty or null password makes this method throw, and the callers' catch
     * turns that into a null result.
     */
    private static byte[] generateKey(String password) 
	{
    	byte abIV[] = new byte[32];
    	// Placeholder key
    	byte key[] = new byte[] {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    							(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    							(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    							(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
 
    	// Get the byte array version of the passed in password
        byte[] rawKey = null;
        try
        {
        	rawKey = password.getBytes("UTF8");
        }
        catch(Exception ex)
        {
        	Log.e(TAG, "generateKey()", ex);
        }
        
        int iPasswordLength = rawKey.length;
        
        int iPasswordPos = 0;
        for(int i=0; i<abIV.length; i++)
        {
        	abIV[i] = (byte)(key[i] ^ rawKey[iPasswordPos]);
        	iPasswordPos++;
        	
        	// If we've reach the end of the password then start over
        	if(iPasswordPos >= iPasswordLength)
        		iPasswordPos = 0;
        }
        
		return abIV;
	}
}
