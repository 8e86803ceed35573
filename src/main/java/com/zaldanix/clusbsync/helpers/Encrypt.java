/*
 * Reversibly scrambles strings with a stream cipher keyed by a constant string. encrypt turns the
 * text's bytes into lowercase hex behind the FLAG_ENCRYPTED marker. decrypt strips the marker and
 * runs the same process with the flag set, so the hex is decoded first and a string is rebuilt at
 * the end. Null or empty input passes through encrypt unchanged, and decrypt returns any string
 * without the marker as it is.
 */
package com.zaldanix.clusbsync.helpers;

import java.io.ByteArrayOutputStream;
import java.util.Formatter;

public class Encrypt {
    public static final String FLAG_ENCRYPTED = "98a1";
  
    public static String encrypt(String data) {
        if (data == null || data.length() == 0) {
            return data;
        }
        
        return FLAG_ENCRYPTED + process(data, false);
    }
    
    public static String decrypt(String data) {
        if (data != null && data.startsWith(FLAG_ENCRYPTED)) {
            // The marker must be removed first, or its four chars would be parsed as two extra
            // cipher bytes.
            data = data.substring(FLAG_ENCRYPTED.length());
            
            data = process(data, true);
        }
        
        return data;
    }
    
    // RC4 stream cipher; encrypted output is hex encoded
    protected static String process(String data, boolean comingFromEncryption) {
        char k[] = new char[256], box[] = new char[256];
        int tmpbyte, i, j, a, offset;
 
        String key = "voxmobilikey";
        int key_length = key.length();
 
        ByteArrayOutputStream abo = new ByteArrayOutputStream();
        byte[] inStringBytes = null;
        if (comingFromEncryption) {
            // Hex input is read two digits per byte. An odd length throws at charAt(x + 1), and a
            // non-hex digit makes parseInt throw.
            for (int x = 0; x < data.length(); x+=2) {
                String strSB = "" + data.charAt(x);
                strSB = strSB + data.charAt(x+1);
                abo.write(Integer.parseInt(strSB, 16));
            }
            inStringBytes = abo.toByteArray();
        }
        else {
            // Text is encoded with the platform default charset and decoded the same way below, so
            // a round trip needs the same default on both sides.
            inStringBytes = data.getBytes();
        }
        
        int string_length = inStringBytes.length;
 
        for (i = 0; i < 256; i++) {
            k[i] = key.charAt(i % key_length);
            box[i] = (char)i;
        }
        for (j = i = 0; i < 256; i++) {
            j = (j + box[i] + k[i]) % 256;
            tmpbyte = box[i];
            box[i] = box[j];
            box[j] = (char)tmpbyte;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (a = j = i = 0; i < string_length; i++) {
            a++;
            if (a >= 256)
                a -= 256;
            j += box[a];
            if (j >= 256)
                j -= 256;
            tmpbyte = box[a];
            box[a] = box[j];
            box[j] = (char)tmpbyte;
            // A negative byte sign-extends, for example 0xE9 becomes char 0xFFE9. write keeps only
            // the low eight bits, so the result is unaffected.
            char inChar = (char)inStringBytes[i];
            offset = box[a] + box[j];
            if (offset >= 256)
                offset -= 256;

            out.write((char)(inChar ^ box[offset]));
        }
        
        String theString = "";
        if (!comingFromEncryption) {
            inStringBytes = out.toByteArray();
            for (int x = 0; x < inStringBytes.length; x ++) {
                theString += toHex(inStringBytes[x]);
            }
        }
        else {
            theString = new String(out.toByteArray());
        }
        return theString;
    }
    
    /**
     * %x on a Byte prints its unsigned value, so (byte)-23 gives "e9", and %02 pads 5 to "05".
     */
    public static String toHex(byte b) {
        Formatter formatter = new Formatter();
        String output = formatter.format("%02x", b).toString();
        formatter.close();
        return output;
    }
}
