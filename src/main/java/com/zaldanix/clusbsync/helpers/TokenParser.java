/*
 * Splits a string into word tokens and walks the token list with a movable cursor. Tokens end at a
 * space, CR, LF, '.', ',', '!' or '?', or at chars chosen by a caller's EndOfTokenChecker. parse
 * fills the list and resets the cursor to 0. nextToken, previousToken, advanceToken and skipToken
 * then move the cursor, while getToken and size read the list without moving it. A run of several
 * delimiters separates two tokens only once, and advanceToken and skipToken compare tokens
 * ignoring case.
 */
package com.zaldanix.clusbsync.helpers;

import java.util.ArrayList;

public class TokenParser
{
    public static final String TAG = "TokenParser";

    /**
     * Used by parse(String) and by advanceToken to split its candidate phrases, so the text and
     * the phrases are split the same way.
     */
    public static final EndOfTokenChecker DefaultEndOfTokenChecker = new EndOfTokenChecker()
    {
        public boolean isEndOfToken(char c)
        {
            return isEndOfTokenMarker(c);
        }
    };

    private String m_strText = null;
    private ArrayList<TokenInfo> m_tokens = new ArrayList<TokenInfo>();
    /**
     * Index of the token nextToken returns next; it equals size() once every token is consumed.
     */
    private int m_nIndex = 0;

    public interface EndOfTokenChecker
    {
        boolean isEndOfToken(char c);
    }

    /**
     * Value is the token text, or null when scanning began on a delimiter; EndIndex is just past
     * the delimiters that follow, which is where the next token starts.
     */
    public static class TokenInfo
    {
        public String Value = null;
        public int StartIndex = -1;
        public int EndIndex = -1;
    }

    private static ArrayList<TokenInfo> parseTokens(String strText, EndOfTokenChecker endOfTokenChecker)
    {
        // Null or empty text gives null rather than an empty list, which is how parse knows to
        // return false.
        if (strText == null || strText.length() == 0)
            return null;

        ArrayList<TokenInfo> tokens = new ArrayList<TokenInfo>();
        TokenInfo token = parseNextToken(strText, 0, endOfTokenChecker);
        while(token != null)
        {
            tokens.add(token);
            token = parseNextToken(strText, token.EndIndex, endOfTokenChecker);
        }
        return tokens;
    }

    /**
     * Collects chars up to the first delimiter, then skips the whole run of delimiters after it.
     * Example: on "Hi, you", a scan from 0 gives "Hi" with EndIndex 4, a scan from 4 gives "you"
     * with EndIndex 7, and a scan from 7 returns null.
     */
    private static TokenInfo parseNextToken(String strText, int nStartIndex, EndOfTokenChecker endOfTokenChecker)
    {
        if (strText == null)
            return null;
        if (nStartIndex >= strText.length())
            return null;

        int nTextLength = strText.length();
        int nCurrentIndex = nStartIndex;
        TokenInfo token = new TokenInfo();
        String strValue = "";
        char c = 0;
        for (nCurrentIndex = nStartIndex; nCurrentIndex < strText.length(); nCurrentIndex++)
        {
            c = strText.charAt(nCurrentIndex);
            if (endOfTokenChecker.isEndOfToken(c))
                break;
            strValue += c;
        }
        // Skip to next token
        while (endOfTokenChecker.isEndOfToken(c) && ++nCurrentIndex < nTextLength)
        {
            c = strText.charAt(nCurrentIndex);
        }

        // Text such as " x" yields a first token whose Value is null; it still counts in size().
        if (strValue != null && strValue.length() == 0)
            strValue = null;

        token.Value = strValue;
        token.StartIndex = nStartIndex;
        token.EndIndex = nCurrentIndex;
        return token;
    }

    public boolean hasMoreTokens()
    {
        return m_nIndex < m_tokens.size();
    }

    public String nextToken()
    {
        if (m_nIndex < m_tokens.size())
        {
            TokenInfo token = m_tokens.get(m_nIndex++);
            return token.Value;
        }
        return null;
    }

    /**
     * Steps the cursor back and returns that token, so nextToken afterwards returns the same value
     * again; returns null at index 0.
     */
    public String previousToken()
    {
        if (m_nIndex > 0)
        {
            TokenInfo token = m_tokens.get(--m_nIndex);
            return token.Value;
        }
        return null;
    }

    /**
     * Returns null at or past size(), and also when the stored Value is null.
     */
    public String getToken(int nIndex)
    {
        if (nIndex < m_tokens.size())
        {
            TokenInfo token = m_tokens.get(nIndex);
            return token.Value;
        }
        return null;
    }

    public boolean parse(String strText)
    {
        return parse(strText, DefaultEndOfTokenChecker);
    }

    /**
     * Replaces the list and rewinds the cursor; null or empty text leaves an empty list and
     * returns false.
     */
    public boolean parse(String strText, EndOfTokenChecker endOfTokenChecker)
    {
        m_strText = strText;
        m_tokens = parseTokens(strText, endOfTokenChecker);
        m_nIndex = 0;
        if (m_tokens == null)
        {
            m_tokens = new ArrayList<TokenInfo>();
            return false;
        }
        return true;
    }

    public String getText()
    {
        return m_strText;
    }

    public boolean advanceToken(String strToken)
    {
        String arTokens[] = new String[1];
        arTokens[0] = strToken;
        return advanceToken(arTokens);
    }

    /**
     * Tokenizes each non-empty candidate and checks it against the tokens at the cursor. If any
     * candidate matches, the cursor moves past the longest one; otherwise it stays put. Example:
     * tokens [go, to, the, store] at 0 with candidates {"go", "go to"} both match, so the cursor
     * moves to 2.
     */
    public boolean advanceToken(String arTokens[])
    {
        if (arTokens == null || arTokens.length == 0)
            return false;

        String strToken;
        boolean bResult = false;
        int nMaxSize = 0;
        for (int i = 0; i < arTokens.length; i++)
        {
            strToken = arTokens[i];
            if (strToken == null || strToken.length() <= 0)
                continue;

            ArrayList<TokenInfo> tokenList = parseTokens(strToken, DefaultEndOfTokenChecker);
            int nSize = tokenList.size();
            if (nSize > 0)
            {
                boolean bMatch = true;
                for (int j = 0; j < nSize; j++)
                {
                    String curTokenString = getToken(m_nIndex + j);
                    // getToken returns null past the end, so a phrase longer than the remaining
                    // tokens never matches.
                    if (curTokenString == null || curTokenString.equalsIgnoreCase(tokenList.get(j).Value) == false)
                    {
                        bMatch = false;
                        break;
                    }
                }

                if (bMatch == false)
                    continue;

                bResult = true;
                // Take the longest size so we don't go too quick
                if (nSize > nMaxSize)
                    nMaxSize = nSize;
            }
        }

        if (bResult)
        {
            m_nIndex = m_nIndex + nMaxSize;
        }
        return bResult;
    }

    /**
     * Consumes consecutive tokens that equal any listed string, and leaves the cursor on the first
     * token that does not. Example: tokens [the, a, cat] from 0 with {"the", "a"} end at 2.
     */
    public void skipToken(String arStrToken[])
    {
        if (arStrToken == null || arStrToken.length == 0)
            return;
        if (!hasMoreTokens())
            return;
        String strToken;
        String strToSkip;
        boolean bSkip = true;

        while (bSkip)
        {
            // The cursor steps back only when nextToken really consumed a token, not when it ran
            // off the end.
            boolean bAdvanced = hasMoreTokens();
            strToken = nextToken();
            bSkip = false;
            if (strToken != null)
            {
                for (int i = 0; i < arStrToken.length; i++)
                {
                    strToSkip = arStrToken[i];
                    if (strToSkip != null && strToSkip.equalsIgnoreCase(strToken))
                    {
                        bSkip = true;
                        break;
                    }
                }
            }

            if (!bSkip && bAdvanced)
                // If we went past the token, put the index back one
                previousToken();
        }
    }

    public void skipToken(String arStrToken1[], String arStrToken2[])
    {
        skipToken(arStrToken1, arStrToken2, null);
    }

    /**
     * Concatenates the non-null lists in order and applies the single-list skipToken; null entries
     * inside a list are ignored there.
     */
    public void skipToken(String arStrToken1[], String arStrToken2[], String arStrToken3[])
    {
        if (arStrToken1 == null && arStrToken2 == null && arStrToken3 == null)
            return;

        int nCount = 0;

        if (arStrToken1 != null)
            nCount += arStrToken1.length;
        if (arStrToken2 != null)
            nCount += arStrToken2.length;
        if (arStrToken3 != null)
            nCount += arStrToken3.length;

        String arStrToken[] = new String[nCount];
        int nIndex = 0;

        if (arStrToken1 != null)
            for (String strToken: arStrToken1)
                arStrToken[nIndex++] = strToken;
        if (arStrToken2 != null)
            for (String strToken: arStrToken2)
                arStrToken[nIndex++] = strToken;
        if (arStrToken3 != null)
            for (String strToken: arStrToken3)
                arStrToken[nIndex++] = strToken;

        skipToken(arStrToken);
    }

    public int getIndex()
    {
        return m_nIndex;
    }

    /**
     * The index is not checked; at or past size(), hasMoreTokens is false and nextToken returns
     * null.
     */
    public void setIndex(int nIndex)
    {
        m_nIndex = nIndex;
    }

    public int size()
    {
        return m_tokens.size();
    }

    private static boolean isEndOfTokenMarker(char c)
    {
        if (c == ' ' || c == '.' || c == '\r' || c == '\n' || c == '!' || c == '?' || c == ',')
            return true;
        return false;
    }
}
