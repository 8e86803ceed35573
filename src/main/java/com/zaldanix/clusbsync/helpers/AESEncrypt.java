/*
 * Encrypts and decrypts byte ranges and strings with AES in CBC mode without padding, using a
 * 32-byte key built from a password string and the fixed IV held in rawSecretKey. encryptString
 * turns text into UTF-8 bytes, zero-pads them to a multiple of 16, encrypts them and
 * Base64-encodes the result; decryptString reverses those steps and then drops NUL characters. The
 * public methods catch any exception, log it and return null instead of throwing.
 */
package com.zaldanix.clusbsync.helpers;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncrypt
{
	public static final String TAG = "AESEncrypt";

	// Used as the IV for AES/CBC
	private static byte[] rawSecretKey = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};

	/**
	 * With NoPadding, count must be a multiple of 16 or doFinal throws; that exception is caught
	 * here, so the caller gets null.
	 */
	public static byte[] encrypt(String password, byte[] clear, int offset, int count) { 
		byte[] encrypted = null;
		
		try {
			IvParameterSpec iv = new IvParameterSpec(rawSecretKey);
			SecretKeySpec skeySpec = new SecretKeySpec(generateKey(password), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding"); 
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv); 
		    encrypted = cipher.doFinal(clear, offset, count);
		}
		catch (Exception e)
		{
			Log.e(TAG, "encrypt()", e);
		}
        return encrypted; 
	} 

	/**
	 * The output has the same length as the input, so any zero padding added before encryption is
	 * still present in the result.
	 */
	public static byte[] decrypt(String password, byte[] encrypted, int offset, int count) { 
		byte[] decrypted = null;
		
		try {
			IvParameterSpec iv = new IvParameterSpec(rawSecretKey);
			SecretKeySpec skeySpec = new SecretKeySpec(generateKey(password), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding"); 
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
			decrypted = cipher.doFinal(encrypted, offset, count);
		}
		catch (Exception e)
		{
			Log.e(TAG, "decrypt()", e);
		}
        return decrypted; 
	}

	/**
	 * Build a 32 byte key by XOR-ing the repeated password bytes with a fixed mask
	 */
	private static byte[] generateKey(String password)
	{
		// The key is always 32 bytes, so AES runs with a 256-bit key whatever the password length.
		byte[] key = new byte[32];
		byte[] xor = new byte[] {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
								 (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
		byte[] passwordBytes = null;
		
		try
		{
			// If this fails, passwordBytes stays null and the length read below throws, which
			// propagates to the calling method's catch.
			passwordBytes = password.getBytes("UTF8");
		}
		catch (Exception e)
		{
			Log.e(TAG, "generateKey()", e);
		}
		
		int passLength = passwordBytes.length;
		int j = 0;
		for (int i=0; i < 32; i++)
		{
			// j wraps back to 0, so short passwords repeat: "abc" fills positions 0 to 31 with
			// a,b,c,a,b,c,... before the mask is applied. A password longer than 32 bytes
			// contributes only its first 32 bytes. An empty password makes index 0 out of bounds.
			key[i] = (byte)(passwordBytes[j++] ^ xor[i]);
			if (j >= passLength)
				j = 0;
		}
		
		return key;
	}
	
	/**
	 * Pad data with zeros to a multiple of 16 bytes
	 */
	private static byte[] padTo16(byte[] data)
	{
		byte[] newData = null;
		if (null == data)
			return data;
		if ((data.length % 16) != 0)
		{
			// Rounds up to the next multiple of 16: a length of 20 gives 20 % 16 = 4, then 16 - 4
			// + 20 = 32.
			int newLength = (16 - data.length % 16) + data.length;
			newData = new byte[newLength];
			for (int i=0; i < newLength; i++)
			{
				if (i < data.length)
					newData[i] = data[i];
				else
					newData[i] = 0;
			}
		}
		else
		{
			// Lengths that are already a multiple of 16, including zero, return the same array
			// without copying.
			newData = data;
		}
		
		return newData;
	}

	/**
	 * Encrypt text using a password
	 */
	public static String encryptString(String password, String text)
	{
		String encoded64 = null;
		byte[] temp = null;

		try
		{
			temp = text.getBytes("UTF8");
			// Padding is required because the NoPadding cipher accepts only whole 16-byte blocks.
			temp = padTo16(temp);
			temp = AESEncrypt.encrypt(password, temp, 0, temp.length);
			encoded64 = Base64.encodeToString(temp, Base64.DEFAULT); 
		}
		catch (Exception e)
		{
			Log.e(TAG, "encryptString()", e);
		}
		
		return encoded64;
	}
	
	/**
	 * Decrypt text using a password
	 */
	public static String decryptString(String password, String text)
	{
		byte [] bytes = null;
		String decodedString = null;
		try
		{
			bytes = Base64.decode(text, Base64.DEFAULT);
			bytes = AESEncrypt.decrypt(password, bytes, 0, bytes.length);
			// A null result from decrypt makes this constructor throw, so the method returns null.
			decodedString = new String(bytes, "UTF8");
			// The replace removes every NUL character, including any that were part of the
			// original text, not only the trailing padding.
			if (decodedString != null)
				decodedString = decodedString.replace("\0", ""); //remove the zero padding
		}
		catch (Exception e)
		{
			Log.e(TAG, "encryptString()", e);
		}
				
		return decodedString;
	}
}
