/*
 * Splits a string into pieces separated by a single character or by a substring, returning one
 * piece per getNextToken call. The scan position is kept between calls and becomes -1 once the
 * string is used up. The overloads taking a delimiter switch it mid-scan, and setString restarts
 * from the beginning with the same delimiter.
 */
package com.zaldanix.ppp;

public class ClxStringToken
{
    private String m_sString;
    private String m_sToken;
    private char   m_cToken   = '\0';
    /**
     * Start index of the next token, or -1 when no tokens remain; hasMoreTokens only checks for
     * -1.
     */
    private int    m_iLastPos ;
    private int    iStrLen;
       
    public ClxStringToken ( String sString, String sToken )
    {
       m_sString = sString;
       m_iLastPos = 0;
       m_sToken = sToken;
       
       iStrLen = m_sString.length();
    }
   
    public ClxStringToken ( String sString, char cToken )
    {
       m_sToken = null;
       m_sString = sString;
       m_iLastPos = 0;
       m_cToken = cToken;
       
       iStrLen = m_sString.length();
    }
   
    public boolean hasMoreTokens()
    {
       return m_iLastPos != -1;      
    }

    public void setString( String str )
    {
       m_sString = str;
       m_iLastPos = 0;
       iStrLen = m_sString.length();
    }
   
    public String getNextToken( String str )
    {
        m_sToken = str;
        m_cToken = '\0';
        return getNextToken();
    }
   
    public String getNextToken( char ch )
    {
        m_sToken = null;
        m_cToken = ch;
        return getNextToken();
    }
   
    public String getNextToken()
    {
        // An exhausted tokenizer returns "" rather than null.
        if( !hasMoreTokens() )
            return "";

        int iNewPos;

        // A null m_sToken means the char delimiter is in use; each overload sets one field and
        // clears the other.
        if (m_sToken == null)
            iNewPos = m_sString.indexOf(m_cToken, m_iLastPos);
        else
            iNewPos = m_sString.indexOf(m_sToken, m_iLastPos);
        
        String sTemp;
        if (iNewPos >= 0)
            sTemp = m_sString.substring(m_iLastPos, iNewPos);
        else
            sTemp = m_sString.substring(m_iLastPos);
        
        m_iLastPos = iNewPos;

        // Setup the next position to check, but if we are already to the end
        // of the string then use -1 as an unsuccessful check (done later)
        if (iNewPos >= 0) 
        {
            if (m_sToken == null)
                m_iLastPos += 1;
            else
                m_iLastPos += m_sToken.length();
            
            // A delimiter at the very end stops scanning, so "a,b," split on ',' gives "a" and "b"
            // with no empty third token, while "a,,b" gives "a", "", "b".
            if(m_iLastPos >= iStrLen)
                m_iLastPos = -1;
        }
        
        return sTemp;
    }
}
