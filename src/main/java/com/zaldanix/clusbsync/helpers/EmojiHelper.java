/*
 * Detects and extracts emoji by testing a character's Unicode code point against a fixed list of
 * ranges. A candidate is one UTF-16 char, or two chars when they form a surrogate pair or the
 * second one is the U+FE0F presentation selector. The front helpers and getAllEmojis measure that
 * width the same way, so an emoji they return or strip keeps its selector.
 */
package com.zaldanix.clusbsync.helpers;

import java.util.ArrayList;

public class EmojiHelper {
    private static final String TAG = "EmojiHelper";

    public static boolean isEmoji(String inData, int inOffset) {
        if (Utility.isNullOrEmpty(inData)) return false;
        
        if (inOffset < 0 || inOffset >= inData.length() -1) {
            if (isSurrogatePair(inData, inOffset) || isSurrogatePair2(inData, inOffset)) {
                return false;
            }
        }
        
        // Character.codePointAt merges a valid high and low surrogate into one code point, so
        // U+1F600 stored as D83D DE00 is tested as 0x1F600; any other char is tested as itself.
        return isEmoji(EmojiHelper.toUTF32(inData, inOffset));
    }
    
    public static String removeEmojiFromFront(String inData) {
        if (isEmoji(inData, 0)) {
            if (isSurrogatePair(inData, 0) || isSurrogatePair2(inData, 0)) {
                inData = inData.substring(2);
            }
            else {
                inData = inData.substring(1);
            }
        }
            
        return inData;
    }
    
    public static String getEmojiFromFront(String inData) {
        String retVal = "";
            
        if (isEmoji(inData, 0)) {
            if (isSurrogatePair(inData, 0) || isSurrogatePair2(inData, 0)) {
                retVal += inData.charAt(0);
                retVal += inData.charAt(1);
            }
            else {
                retVal += inData.charAt(0);
            }
        }
        
        return retVal;
    }
    
    public static boolean isSurrogatePair(String inData, int inOffset) {
        if (Utility.isNullOrEmpty(inData)) return false;
        if (inOffset < 0 || inOffset >= inData.length() -1) return false;
        
        return Character.isSurrogatePair(inData.charAt(inOffset), inData.charAt(inOffset + 1));
    }
    
    // True when the next character is the emoji presentation selector
    public static boolean isSurrogatePair2(String inData, int inOffset) {
        // Only the char after inOffset is inspected; the char at inOffset itself is not checked.
        int nextOffset = 1 + inOffset;
        if (nextOffset < inData.length()) {
            char nextChar = inData.charAt(nextOffset);
            if (nextChar == '\uFE0F') {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }
    
    public static int toUTF32(String inData, int inOffset) {
        return Character.codePointAt(inData, inOffset);
    }
    
    public static ArrayList<String> getAllEmojis(String inData) {
        ArrayList<String> retVal = new ArrayList<String>();
        
        final int LEN = inData.length();
        for (int i = 0; i < LEN; i++) {
            String tempEmoji = "";
            
            tempEmoji += inData.charAt(i);
            if (isSurrogatePair(inData, i) || isSurrogatePair2(inData, i)) {
                tempEmoji += inData.charAt(i + 1);
            }
            
            if (isEmoji(tempEmoji, 0)) {
                retVal.add(tempEmoji);
            }
            
            // Skipping the partner char stops it from becoming a candidate of its own. A lone
            // U+FE0F would otherwise be collected, since it lies in the Variation Selectors range.
            if (isSurrogatePair(inData, i) || isSurrogatePair2(inData, i)) {
                i += 1;
            }
        }

        return retVal;
    }
    
    /**
     * Each range test returns true on its first match, so their order does not change the result;
     * every range includes both of its ends.
     */
    public static boolean isEmoji(int intUnicode) {
        // Emoticons
        if (intUnicode >= 0x1F600 && intUnicode <= 0x1F64F) {
            return true;
        }
        
        // Miscellaneous Symbols and Pictographs
        if (intUnicode >= 0x1F300 && intUnicode <= 0x1F5FF) {
            return true;
        }
        
        // Transport and Map symbols
        if (intUnicode >= 0x1F680 && intUnicode <= 0x1F6FF) {
            return true;
        }
        
        // Flag Code Point
        if (intUnicode >= 0x1F1E6 && intUnicode <= 0x1F1FF) {
            return true;
        }
        
        // Miscellaneous Symbols
        if (intUnicode >= 0x2600 && intUnicode <= 0x26FF) {
            return true;
        }
        
        // Dingbats
        if (intUnicode >= 0x2700 && intUnicode <= 0x27BF) {
            return true;
        }
        
        // Variation Selectors
        if (intUnicode >= 0xFE00 && intUnicode <= 0xFE0F) {
            return true;
        }
        
        // Supplemental Symbols and Pictographs
        if (intUnicode >= 0x1F900 && intUnicode <= 0x1F9FF) {
            return true;
        }
        
        // Game symbols and enclosed characters
        if (intUnicode >= 127000 && intUnicode <= 127600) {
            return true;
        }
        
        // Technical symbols and enclosed alphanumerics
        if (intUnicode >= 9100 && intUnicode <= 9300) {
            return true;
        }
        
        // Combining Diacritical Marks for Symbols
        if (intUnicode >= 0x20D0 && intUnicode <= 0x20FF) {
            return true;
        }
        
        return false;
    }
}
