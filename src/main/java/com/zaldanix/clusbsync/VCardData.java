package com.zaldanix.clusbsync;

import com.zaldanix.clusbsync.helpers.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Parses vCard text into VCardLine objects, one per property line. Lines from every
 * BEGIN:VCARD..END:VCARD block are added to m_arrayLines, and Version holds the VERSION of the
 * most recent block.
 */
public class VCardData
{
	// Members
	public static final String TAG = "VCardData";

	public String Version      = null;
	public long   RevisionDate = 0;

	protected ArrayList<VCardLine> m_arrayLines = new ArrayList<VCardLine>();
	
	/**
	 * One property line. Name is the text before the first ':' (or before a ';' that comes
	 * earlier). Values maps upper-case parameter keys, plus "VALUE" and "TYPE", to strings.
	 */
	public static class VCardLine
	{
		public     String                Name   = null;
		private    boolean               m_bQuotedPrintable = false;
		public     HashMap<String,String> Values  = new HashMap<String,String>(); 

		public VCardLine()
		{
		}

		public VCardLine(String szData, String szVersion)
		{
			parseVCardLine(szData, szVersion);
		}

		/**
		 * Returns false for null or empty input, or when parsing throws; Values may be partly
		 * filled in that case.
		 */
		protected boolean parseVCardLine(String szData, String szVersion)
		{
			boolean bResult = false;
			
			try
			{
				// Make sure we've got a line to deal with
				if ( (szData != null) && (szData.length()>0) )
				{
					m_bQuotedPrintable = isQuotedPrintable(szData);
					int     iDelimiterNameRequired = -1;
					int     iDelimiterValue        = 0;
					String  szPostfix              = null;

					// See if we can find a 'Name' delimiter
					iDelimiterNameRequired = szData.indexOf(";");
					int iDelimiterNameOptional = szData.indexOf(":");
					// Example: "TEL;TYPE=HOME:555" gives Name "TEL" and postfix "TYPE=HOME:555".
					if ( (iDelimiterNameRequired >= 0) && 
						 (iDelimiterNameOptional >= 0) && 
						 (iDelimiterNameRequired < iDelimiterNameOptional) )
					{
						// We've got a name, found by scanning for the first ; before the first :
						Name       = szData.substring(0, iDelimiterNameRequired);
						szPostfix  = szData.substring(iDelimiterNameRequired + 1);
					}
					else if ( (iDelimiterNameRequired >= 0) &&
							  ((iDelimiterNameOptional   <  0) || 
							   (iDelimiterNameOptional   >= iDelimiterNameRequired)) )
					{
						// Problem here is that the name may under some circumstances be optional
						// We've detected a ; before the : now what?
						
						// It was optional apparently, no optional name so we show it as empty
						szPostfix = szData;
					}
					else
					{
						// Reached when there is no ';'. A line with neither ';' nor ':' throws
						// here, so the method returns false.
						Name      = szData.substring(0, iDelimiterNameOptional);
						szPostfix = szData.substring(iDelimiterNameOptional + 1);
					}

					// See if the next value is a key-value or just a value
					if ( (szPostfix != null) && (szPostfix.indexOf("=") >= 0) )
					{
						int iNextValue = 0;
						String szType  = null;
						
						// Example: "TYPE=HOME;TYPE=WORK:555" yields "HOME" (stop at ';'), then
						// "WORK" (stop at ':'), then VALUE "555", with TYPE "HOME,WORK".
						while (szPostfix.length() > 0)
						{
							// Once no ':' is left, the rest of the string is the value
							if ( (iDelimiterValue >= 0) && (szPostfix.indexOf(":") < 0) )
							{
								// iDelimiterValue starts at 0, so on the first pass a postfix with
								// no ':' goes straight to VALUE.
								Values.put("VALUE", translateValue(szPostfix));
								break;
							}

							// Find the next delimiter to parse
							iDelimiterNameOptional   = szPostfix.indexOf(";");
							iDelimiterNameRequired   = szPostfix.indexOf("=");
							iDelimiterValue          = szPostfix.indexOf(":");
							
							// A bare token ended by ';' with no earlier '=' is a TYPE word, e.g.
							// "HOME;". Repeated words are joined with commas.
							if ( (iDelimiterNameOptional >= 0) && (iDelimiterNameOptional < iDelimiterValue) &&
								 ((iDelimiterNameOptional < iDelimiterNameRequired) || (iDelimiterNameRequired < 0))  )
							{
								// Found a single 'TYPE' value for this vcard item
								if ( szType == null )
									szType = szPostfix.substring(0, iDelimiterNameOptional);
								else
									szType = szType + "," + szPostfix.substring(0, iDelimiterNameOptional);

								// Remove the type from the string
								szPostfix = szPostfix.substring(iDelimiterNameOptional + 1);
							}
							else if ( (iDelimiterNameRequired >= 0) && (iDelimiterNameRequired < iDelimiterValue) )
							{
								// Key parameters are specified, parse until the value
								String szKey      = szPostfix.substring(0, iDelimiterNameRequired);

								// Remove the key from the postfix
								szPostfix = szPostfix.substring(iDelimiterNameRequired + 1);

								// Handle quoted values, as there can be commas in them, so we keep reading until we get another quote
								iNextValue = parseVCardString(szPostfix);
								// Step past the closing quote of a quoted value
								if (szPostfix.startsWith("\"") && (iNextValue < szPostfix.length()))
									iNextValue++;
								
								if (iNextValue >= 0)
								{
									// Extract the one parameter we found and remove it from the parsable string
									String szParam = szPostfix.substring(0, iNextValue);
									
									// If we've got enclosing quotes, then get rid of them
									if (szParam.startsWith("\""))
										szParam = szParam.substring(1);
									// For a quoted value the index is past the closing quote, so
									// both quotes are stripped here.
									if (szParam.endsWith("\""))
										szParam = szParam.substring(0, szParam.length() - 1);
									
									// Check if it exists, if so add to it (it may have more than one value for the same key)
									if (Values.containsKey(szKey.toUpperCase()) )
										Values.put(szKey.toUpperCase(), Values.get(szKey.toUpperCase()) + "," + szParam);
									else
										Values.put(szKey.toUpperCase(), szParam);
									
									// The value follows a ':' delimiter, otherwise remove the parameter from the parsable string
									if (iNextValue >= szPostfix.length())
										szPostfix = "";
									else if (szPostfix.charAt(iNextValue) == ':')
									{
										Values.put("VALUE", translateValue(szPostfix.substring(iNextValue + 1)));
										szPostfix = "";
									}
									else
										szPostfix = szPostfix.substring(iNextValue + 1);
								}
							}
							else // a bare type word before the colon, then the value
							{
								if (iDelimiterValue > 0)
									szType = (szType == null) ? szPostfix.substring(0, iDelimiterValue) : szType + "," + szPostfix.substring(0, iDelimiterValue);
								Values.put("VALUE", translateValue(szPostfix.substring(iDelimiterValue + 1)));
								
								// Clear the remaining string
								szPostfix              = "";
							}
						}
						
						// Bare type words replace any TYPE= parameter gathered in the loop.
						if (szType != null)
							Values.put("TYPE", szType);
					}
					else
					{
						// No '=' anywhere. Example: "HOME;WORK:555" gives TYPE "HOME,WORK" and
						// VALUE "555".
						iDelimiterValue = szPostfix.indexOf(":");
						
						if (iDelimiterValue >= 0)
						{
							Values.put("TYPE", szPostfix.substring(0, iDelimiterValue).replace(";", ","));
							Values.put("VALUE", translateValue(szPostfix.substring(iDelimiterValue + 1)));
						}
						else
						{
							Values.put("VALUE", translateValue(szPostfix));
							// TYPE is stored as a null entry, so containsKey("TYPE") is true but
							// get returns null.
							Values.put("TYPE",  null);
						}
					}
					
					bResult = true;
				}
			}			
			catch (Exception ex)
			{
				Log.e(TAG, "parseVCardLine()", ex);
				Log.d(TAG, "parseVCardLine() error on line: " + szData);
			}

			return bResult;
		}
		
		/**
		 * Returns the index of the closing quote for a quoted value, otherwise the first unescaped
		 * ':' or ';', otherwise the length; returns 0 for null or empty. A backslash skips the
		 * next char. Example: "\"a;b\";x" returns 4.
		 */
		protected static int parseVCardString(String szValue)
		{
			int iResult = 0;
			
			if ( (szValue != null) && (szValue.length() > 0) )
			{
				int     iLen     = 0;
				boolean bQuote   = false;
				char    cCurrent = 0;
				
				// Starts with a quote?
				if (szValue.startsWith("\""))
				{
					iResult++;
					bQuote = true;
				}
					
				iLen = szValue.length();
				// Scan to the closing quote, or to the next ':' or ';' when unquoted
				for ( ; iResult < iLen; iResult++)
				{
					cCurrent = szValue.charAt(iResult);
								
					// Check for escaped character
					if (cCurrent == '\\')
						iResult++;
					else if ( (bQuote == true) && (cCurrent == '"') )
						break;
					else if ( (bQuote == false) &&
							  ( (cCurrent == ':') || (cCurrent == ';') ) )
						break;
				}
			}
			
			return iResult;
		}
		
		/**
		 * Decodes "=XX" hex pairs of a quoted-printable line, the "=3D" and "=3B" escapes of any line,
		 * and backslash escapes, e.g. "=41" gives 'A' and "\\n" gives a newline. Decoded bytes are
		 * read with the CHARSET parameter. A non-hex pair in a quoted-printable line throws
		 * NumberFormatException, which makes parseVCardLine return false.
		 */
		protected String translateValue(String szValue)
		{
			String szResult = "";
			
			int iCharIndex = 0;
			int iLen       = szValue.length();
			int iTemp      = 0;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			
			for (iCharIndex = 0; iCharIndex < iLen;  iCharIndex++)
			{
				char c = szValue.charAt(iCharIndex);
				// Outside quoted-printable lines only the "=3D" and "=3B" escapes that
				// ClSqlDatabase.convertVCardString writes are decoded
				boolean bDecode = (c == '=') && (m_bQuotedPrintable ||
					szValue.regionMatches(true, iCharIndex, "=3D", 0, 3) || szValue.regionMatches(true, iCharIndex, "=3B", 0, 3));
			
				// Bytes decoded so far are turned into text before any other char is added
				if (!bDecode)
					szResult = flushBytes(szResult, bytes);

				if (bDecode)
				{
					// If we're at the end of the line, just skip it, otherwise try to translate encoded character
					if (iCharIndex + 2 < iLen)
					{
						// Consumes both following chars. "=" followed by CR or LF is a soft break
						// and adds nothing. An '=' with fewer than two chars after it is dropped.
						char c1 = szValue.charAt(++iCharIndex);
						char c2 = szValue.charAt(++iCharIndex);
						
						if ( (c1 == '\r') || (c1 == '\n') )
							iTemp = 0;
						else
						{
							String szHex = "";
							szHex = szHex + c1;
							szHex = szHex + c2;
							iTemp = Integer.parseInt(szHex, 16);
							bytes.write(iTemp);
						}
					}
				}
				else if (c == '\\')
				{
					iCharIndex++;
					if (iCharIndex < iLen)
					{
						char cAscii = szValue.charAt(iCharIndex);
						
						// Any other escaped char is dropped along with its backslash.
						if ( (cAscii == 'r') || (cAscii == 'R') )
							szResult += "\r";
						else if ( (cAscii == 'n') || (cAscii == 'N') )
							szResult += "\n";
						else if (cAscii == '\\')
							szResult += "\\";
						else if (cAscii == ',')
							szResult += ",";
						else if (cAscii == ';')
							szResult += ";";
						else
						{
							// do nothing for this one
						}
					}
				}
				else
					szResult += c;
			}
			
			szResult = flushBytes(szResult, bytes);
			return szResult;
		}

		/**
		 * Appends the collected bytes decoded with the CHARSET parameter, or ISO-8859-1 when it is
		 * absent or unknown.
		 */
		private String flushBytes(String szResult, ByteArrayOutputStream bytes)
		{
			if (bytes.size() > 0)
			{
				Charset charset = Charset.forName("ISO-8859-1");
				try
				{
					if (Values.get("CHARSET") != null)
						charset = Charset.forName(Values.get("CHARSET"));
				}
				catch (IllegalArgumentException ex)
				{
					// keep ISO-8859-1
				}
				szResult += new String(bytes.toByteArray(), charset);
				bytes.reset();
			}
			return szResult;
		}
	}

	/** Constructor
	 * 
	 */
	public VCardData()
	{
	}
	
	public String getValue(String szName)
	{
		return getValue(szName, 0);
	}
	
	public String getValue(String szName, int iOccurrence)
	{
		return getNamedValue(szName, "VALUE", iOccurrence);
	}

	public String getType(String szName)
	{
		return getType(szName, 0);
	}
	
	public String getType(String szName, int iOccurrence)
	{
		return getNamedValue(szName, "TYPE", iOccurrence);
	}
	
	/**
	 * Keys are upper-cased to match how parseVCardLine stores them.
	 */
	public String getNamedValue(String szName, String szKeyValueName, int iOccurrence)
	{
		String szResult = null;
		
		VCardLine line = getVCardLine(szName, iOccurrence);
		if (line != null)
			szResult = line.Values.get(szKeyValueName.toUpperCase());
		
		return szResult;
	}

	/**
	 * iOccurrence is zero-based, so 0 returns the first line whose Name matches ignoring case.
	 * Returns null when there are not enough matches. Lines with a null Name never match.
	 */
	public VCardLine getVCardLine(String szName, int iOccurrence)
	{
		int     iSize      = m_arrayLines.size();
		int     iCount     = 0;
		VCardLine line       = null;
		boolean bFoundIt   = false;
		
		// Look for the line
		for (int iLoop = 0; iLoop < iSize; iLoop++)
		{
			line = m_arrayLines.get(iLoop);
			
			if ( (line.Name != null) && line.Name.equalsIgnoreCase(szName))
			{
				iCount++;
				if (iCount > iOccurrence)
				{
					bFoundIt = true;
					break;
				}
			}
		}
		
		if (bFoundIt == false)
			line = null;
		
		return line;
	}

	public VCardLine getVCardLine(int iIndex)
	{
		return m_arrayLines.get(iIndex);
	}

	public int getVCardLineSize()
	{
		return m_arrayLines.size();
	}

	/**
	 * True when the parameters before the first ':' mark the line as quoted-printable.
	 */
	private static boolean isQuotedPrintable(String szLine)
	{
		int iColon = szLine.indexOf(':');
		return (iColon > 0) && szLine.substring(0, iColon).toUpperCase(Locale.ROOT).contains("QUOTED-PRINTABLE");
	}

	/**
	 * Returns the result of the last complete block. Returns false if no END:VCARD is reached or
	 * on any exception.
	 */
	public boolean parseVCard(String szValue)
	{
		boolean bResult = false;
		
		try
		{
			Log.d(TAG, "VCard Data: " + szValue);

			if ( (szValue != null) && (szValue.length() > 0))
			{
				// Make sure our linefeeds are all \r\n
				if (szValue.indexOf("BEGIN:VCARD\r\n") < 0)
					szValue = szValue.replace("\r\n", "\r").replace("\r", "\n").replace("\n", "\r\n");
				
				String szData          = null;
				String szWorkVCardData = szValue;
				String szLine         = null;
				
				ArrayList<String>   arrayLines   = new ArrayList<String>();
				String[]            arrayTemp    = szWorkVCardData.split("\r\n");
				int                 iSize        = arrayTemp.length;
				
				// Parse out VCard entries
				for (int iLoop = 0; iLoop < iSize; iLoop++)
				{
					szLine = arrayTemp[iLoop];
					
					// A trailing '=' continues a quoted-printable line on the next one
					while (szLine.endsWith("=") && (iLoop + 1 < iSize) && isQuotedPrintable(szLine))
					{
						szData = szLine.substring(0, szLine.length() - 1);
						iLoop++;
						szLine = szData + arrayTemp[iLoop];						
					}

					// Lines starting with a space or tab continue the previous line
					while ( (iLoop + 1 < iSize) && (arrayTemp[iLoop + 1].startsWith(" ") || arrayTemp[iLoop + 1].startsWith("\t")) )
					{
						iLoop++;
						szLine = szLine + arrayTemp[iLoop].substring(1);
					}

					// Get the beginning and end of the VCard
					if ( (szLine != null) && (szLine.length() > 0) )
					{
						int iColon = szLine.indexOf(':');
						// Lines with no ':' or starting with ':' are dropped.
						if (iColon > 0)
						{
							String szName = szLine.substring(0, iColon);
							String szTemp = szLine.substring(iColon + 1);
							
							if (szName.equalsIgnoreCase("BEGIN") && szTemp.equalsIgnoreCase("VCARD"))
							{
								// A new BEGIN discards any block that never reached END.
								arrayLines.clear();
								arrayLines.add(szLine);
							}
							else if (szName.equalsIgnoreCase("END") && szTemp.equalsIgnoreCase("VCARD"))
							{
								arrayLines.add(szLine);
								
								bResult = parseVCardEntry(arrayLines);
								
								arrayLines.clear();
							}
							else // push this line to the array
								arrayLines.add(szLine);
						}
					}
				}
			}			
		}			
		catch (Exception ex)
		{
			Log.e(TAG, "parseVCard()", ex);
		}

		return bResult;
	}
	
	/**
	 * Needs at least BEGIN, one property and END.
	 */
	protected boolean parseVCardEntry(ArrayList<String> arrayLines)
	{
		boolean bResult = false;
		
		if (arrayLines != null)
		{
			int    iSize        = 0;
			String szLine       = null;
			String szName       = null;
			String szValue      = null;
			int    iLoop        = 0;
			int    iSemiColon   = -1;
	
			try
			{
				if (arrayLines.size() > 2)
				{
					iSize = arrayLines.size();
	
					// Get the beginning and end of the VCard
					szLine = arrayLines.get(0);
					if (szLine.equalsIgnoreCase("BEGIN:VCARD") == true)
					{
						szLine = arrayLines.get(iSize - 1);
						if (szLine.equalsIgnoreCase("END:VCARD") == true)
						{
							// We've got an entry
							for (iLoop = 1; iLoop < iSize-1; iLoop++)
							{
								// 1st we need to read in each field name+value
								szLine = arrayLines.get(iLoop);
		
								iSemiColon = szLine.indexOf(':');
								if (iSemiColon >= 0)
								{
									szName  = szLine.substring(0, iSemiColon);
									szValue = szLine.substring(iSemiColon + 1);
		
									if (szName.equalsIgnoreCase("VERSION"))
										Version = szValue;
								}
							}
						}
					}

					// Lines are parsed with the last known version
					if ( (Version != null) && (Version.length() > 0) )
					{
						// Only these versions are supported
						if (!Version.equalsIgnoreCase("2.1") &&
							!Version.equalsIgnoreCase("3.0") &&
							!Version.equalsIgnoreCase("4.0"))
						{
							// Unsupported versions add no lines.
							return bResult;
						}
						
						// Parse each line here
						for (iLoop = 1; iLoop < iSize-1; iLoop++)
						{
							szLine = arrayLines.get(iLoop);
							VCardLine line  = new VCardLine();
							
							// Lines that fail to parse are skipped.
							if (line.parseVCardLine(szLine, Version))
								m_arrayLines.add(line);
						}

						bResult = true;
					}
				}
			}
			catch (Exception ex)
			{
				Log.d(TAG, "parseVCardEntry() error line " + iLoop + ":" + szLine);
			}
		}
		
		return bResult;
	}
}
