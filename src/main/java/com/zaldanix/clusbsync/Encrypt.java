/*
 * Scrambles strings with a keystream cipher. process builds a 256-entry permutation from a fixed
 * key, then XORs each input byte with a byte drawn from that permutation. encrypt hex-encodes the
 * result and prefixes FLAG_ENCRYPTED. decrypt strips the prefix, turns the hex back into bytes and
 * runs the same XOR, which undoes itself because the keystream depends only on the key.
 */
package com.zaldanix.clusbsync;

import java.io.ByteArrayOutputStream;
import java.util.Formatter;

public class Encrypt
{
    /**
     * Marker that decrypt looks for; text without it is returned unchanged, and its length of 4
     * matches the substring(4) in decrypt.
     */
    protected static final String FLAG_ENCRYPTED = "98a1";
    
    /**
     * Returns the encrypted string, hex encoded and prefixed with FLAG_ENCRYPTED.
     * Null or empty input is returned unchanged.
     */
    public static String encrypt(String sPlainText)
    {
        String sEncrypted = null;

        if ( sPlainText == null || sPlainText.length() == 0 ) return sPlainText;
        sEncrypted = FLAG_ENCRYPTED + process(sPlainText, false); 
        
        return sEncrypted;
    }
    
    /**
     * sEncrypted must not be null, since startsWith is called on it directly.
     */
    public static String decrypt(String sEncrypted)
    {
        String sDecrypted = null;

        if ( sEncrypted.startsWith(FLAG_ENCRYPTED) ) sEncrypted = sEncrypted.substring(4);
        else                                         return sEncrypted;
        
        sDecrypted = process(sEncrypted, true);
        
        return sDecrypted;
    }
    
    protected static String process(String sText, boolean bDecrypt)
    {
    	int bits = 256, block = 12;
    	StringBuilder display = new StringBuilder();
    	String key = "KEY_REDACTED";  		// Password
    	char [] cKey = new char[bits];		// Password in 256 array
    	char [] box = new char[bits];		// 256 array
    	int i, j=0, a, k=0;  
    	byte [] input = null;    
    	
    	 // Decrypt
    	if (bDecrypt == true)
    	{
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Reads two hex digits per pass because m is advanced once more inside the loop; an
			// odd-length string makes charAt throw.
			for (int m = 0; m < sText.length(); m++) 								// Step 1 - Hex to byte
			{
				String sHex = ""+sText.charAt(m);
				sHex += sText.charAt(++m);
				int iInputZ = Integer.parseInt(sHex, 16);
				baos.write(iInputZ);
			}
    		input = baos.toByteArray();
    	}
    	else input = sText.getBytes();											// Encrypt (Step 1)
    	
    	for (i = 0; i < bits; i++) 
		{
			// key.charAt(i % block) needs the key to hold at least block characters.
			cKey[i] = key.charAt(i % block);									// Step 2 - Cycle through key
			box[i] = (char) i;	
    	}

		for (i = 0, j = 0; i < bits; i++) 										// Step 3 - Cycle through key again
    	{
			j = (j + cKey[i] + box[i]) % bits;
			char cTmp = box[i];
			box[i] = box[j];
			box[j] = cTmp;
    	}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	for (int m = 0, i1 = 0, j1 = 0; m < input.length; m++) 
    	{
    		i1 = (i1 + 1) % bits;
    		j1 = (j1 + box[i1]) % bits;
    		char c = box[i1];
    		box[i1] = box[j1];
    		box[j1] = c;
    		a = box[i1];
    		a = a + box[j1];
    		// a can reach 510 as the sum of two entries, so it is reduced mod 256 before indexing.
    		k = box[a % bits];
    		baos.write((char) (k ^ input[m]));
    	}
    	
    	byte [] outBuff = baos.toByteArray();
    	if (bDecrypt == false)
    	{
    		// Encrypt (Step 2)
    		for (int m = 0; m < outBuff.length; m++) 
    		{
    			display.append(toHex(outBuff[m]));
    		}
    	}
    	else
    	{
    		// Both directions convert with the platform default charset, and that charset must
    		// match for a round trip to work.
    		display = new StringBuilder(new String(outBuff));					// Decrypt (Step 2)
    	}
    	
    	return display.toString();
    }
    
    /**
     * %02x prints a byte as two lowercase hex digits and treats negatives as unsigned, so (byte)-1
     * gives "ff".
     */
    public static String toHex(byte b) 
    {
        Formatter formatter = new Formatter();
        String sHex = formatter.format("%02x", b).toString();
        formatter.close();
        return sHex;
    }
}
