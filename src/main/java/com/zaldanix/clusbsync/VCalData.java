package com.zaldanix.clusbsync;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Parses vCalendar/vCard style text into nested BEGIN/END entries of name, parameter and value
 * lines. It writes the same structure back out with CRLF line ends.
 */
public class VCalData
{
	public static final String TAG = "VCalData";
	
	public static class VParam
	{
		public String Name = null;
		public String Value = null;
		
		public VParam() {}
		public VParam(String sName, String sValue)
		{
			Name = sName;
			Value = sValue;
		}

		/**
		 * Writes NAME=VALUE. A value with a space or comma is quoted so the comma is not read as a
		 * parameter separator. Value must not be null.
		 */
		public String toVCalString()
		{
			String sReturn = Name + "=";
			
			boolean bQuote = false;
			
			if(Value.contains(" ") == true)
				bQuote = true;
			else if(Value.contains(",") == true) // Quote so we don't confuse with multiple values
				bQuote = true;
			
			String sValue = translateValueToVCal(Value.replace("\"", "\\\""));
			
			if(bQuote == true)
				sReturn += "\"" + sValue + "\"";
			else
				sReturn += sValue;
			
			return sReturn;
		}
	}
	
	public static class VLine
	{
		public String Name = null;
		public String Value = null;
		public ArrayList<VParam> Params = new ArrayList<VParam>();
		
		public VLine() {}
		public VLine(String sName, String sValue)
		{
			Name = sName;
			Value = sValue;
		}
		public VLine(String sName, String sValue, VParam param1) 
		{
			Name = sName; 
			Value = sValue; 
			Params.add(param1);
		}
		public VLine(String sName, String sValue, VParam param1, VParam param2) 
		{
			Name = sName; 
			Value = sValue; 
			Params.add(param1); 
			Params.add(param2); 
		}

		/**
		 * Case-insensitive; the first match wins. Returns null when no parameter has that name.
		 */
		public VParam getParam(String sName)
		{
			VParam vParam = null;
			boolean bFound = false;
			int iCount = Params.size();
			for(int i=0;i<iCount;i++)
			{
				vParam = Params.get(i);
				if(vParam.Name.equalsIgnoreCase(sName) == true)
				{
					bFound = true;
					break;
				}
			}
			if(bFound == true)
				return vParam;
			
			return null;
		}
		
		/**
		 * Parse the data lines for the entry. Fills in the Name, Params and Value.
		 * @param lines
		 * @param iIndex
		 * @param sVersion
		 * @return index of the last line used, or -1 on error
		 */
		public int parseLine(ArrayList<String> lines, int iIndex, String sVersion)
		{
			int iCount = lines.size();
			try
			{					
				String sLine = lines.get(iIndex);

				// Get the number of lines that make up the full entry
				String sCurrLine = null;
				// Unfolding example: "NOTE;ENCODING=QUOTED-PRINTABLE:ab=" followed by "cd" gives a value
				// of "abcd". "NOTE:ab" followed by " cd" gives "NOTE:abcd". The returned index is the last line
				// merged in, so the caller steps past all of them.
				if((iIndex+1) < iCount)
					sCurrLine = lines.get(iIndex+1);
				
				boolean bQuotedPrintable = sLine.toUpperCase().contains("QUOTED-PRINTABLE");
				// Unfold continuation lines (leading space/tab, or a trailing '=' on a quoted-printable line)
				while(sCurrLine != null && (sCurrLine.startsWith(" ") == true || sCurrLine.startsWith("\t") == true || (bQuotedPrintable == true && sLine.endsWith("=") == true)))
				{
					// Concatenate data;
					if(bQuotedPrintable == true && sLine.endsWith("=") == true)
						sLine = sLine.substring(0, sLine.length()-1) + sCurrLine;
					else
						sLine += sCurrLine.substring(1);
					iIndex++;

					if((iIndex+1) < iCount)
						sCurrLine = lines.get(iIndex+1);
					else
						break;
				}
				
				// When this returns -1, Value stays null.
				int iColon0 = parseNameParam(sLine, sVersion);
				
				if(iColon0 >= 0)
				{
					Value = sLine.substring(iColon0+1);
					if(Value.startsWith("\"") == true)
					{
						Value = Value.substring(1);
						if(Value.endsWith("\"") == true)
							Value = Value.substring(0, Value.length()-1);
					}
					Value = translateValue(Value, sVersion);
				}
			}
			catch(Exception e) { Log.e(TAG,"parseLine()",e); iIndex = -1; }
			
			return iIndex;
		}

		/**
		 * Take a line from a vFile and fill in name and param
		 * @param line
		 * @param sVersion OPTIONAL. The VCal version so we know how to process QUOTED-PRINTABLE values.
		 * @return index of the colon before the value, or -1 on error
		 */
		public int parseNameParam(String line, String sVersion)
		{
			// Example: "X;A=1,B=2:v" gives Name "X" and params A=1 and B=2, and returns 9, the
			// colon before "v". Parameters after the first ';' are split on ',' or ';'. The comma
			// form matches what toVCalString writes.
			int iIndex = -1;
			
			try
			{
				int iPos   = 0;
				int iNext0 = 0;
				int iEqual = 0;
				int iParamColon = 0;
				int iSemi  = line.indexOf(";");	
				int iColon0= line.indexOf(":");
				// A line with neither ';' nor ':' makes substring throw. That is logged and -1 is
				// returned.
				if(iSemi >= 0 && (iSemi < iColon0 || iColon0 < 0))	// Make sure the semicolon is not in the data.
				{
					Name = line.substring(0, iSemi);
					
					// Parse the parameters
					iPos = iSemi+1;
					iEqual = line.indexOf("=",iPos);
					while(iEqual >= 0)
					{
						iNext0 = iEqual+1;
						
						VParam vParam = new VParam();
						vParam.Name = line.substring(iPos, iEqual);
						
						// Next check if the value is quoted
						String sQuote = line.substring(iNext0, iNext0+1);
						if(sQuote.equalsIgnoreCase("\"") == true)
						{
							int iEndQuote = line.indexOf("\"", iNext0+1);
							if(iEndQuote >= 0)
								vParam.Value = line.substring(iNext0+1, iEndQuote);
							iNext0 = iEndQuote;
							
							int iNextMultiple = line.indexOf(",",iNext0+1);
							int iNextColon    = line.indexOf(":",iNext0+1);
							if(iNextMultiple >= 0 && iNextMultiple < iNextColon)
							{
								iEqual = line.indexOf("=",iNextMultiple+1);
								iPos = iNextMultiple+1;
							}
							else
							{
								iEqual = -1;
								iParamColon = iNextColon;
							}
						}						
						else
						{
							int iNextMultiple = line.indexOf(",",iNext0);
							int iNextColon  = line.indexOf(":",iNext0);
							int iNextSemi   = line.indexOf(";",iNext0);

							// If we have a multiple value then this parameter is like CHILDREN=,,1
							if(iNextSemi >= 0 && (iNextSemi < iNextMultiple || iNextMultiple < 0))
								iNextMultiple = iNextSemi;
							
							// Make sure this multiple value comes before the colon. If a comma is in the data then
							//    the colon will be next on the line.
							if(iNextMultiple >= 0 && iNextMultiple < iNextColon)
							{
								vParam.Value = line.substring(iNext0, iNextMultiple);
								iEqual = line.indexOf("=",iNextMultiple+1);
								iPos = iNextMultiple+1; // Position at the start of the multiple value
							}
							else
							{
								vParam.Value = line.substring(iNext0, iNextColon);
								iEqual = -1;
								iParamColon = iNextColon;
							}
						}
						
						vParam.Value = translateValue(vParam.Value, sVersion);
						
						Params.add(vParam);
					}
					// Uses the colon found after the last parameter, because the first colon in
					// the line may sit inside a quoted parameter value. If no '=' follows the ';',
					// this stays 0 and the first colon is used.
					if(iParamColon != 0 || iColon0 < 0)
						iColon0 = iParamColon;
				}
				else
					Name = line.substring(0, iColon0);
				
				// A colon at position 0 returns the last index, so the caller's substring after it
				// yields an empty value.
				if(iColon0 == 0)
					iIndex = line.length()-1;
				else
					iIndex = iColon0;
			}
			catch(Exception e)
			{
				Log.e(TAG,"parseNameParam()",e);
				Log.d(TAG,"Line: " +line);
				Log.d(TAG,"Version: " + sVersion);
			}
			
			return iIndex;
		}
		
		public String toVCalString()
		{
			// The value is escaped for backslash first. Then every line break becomes \n and each
			// comma becomes \,; semicolons are left as they are.
			int iCount = Params.size();
			String sReturn = Name;
			if(iCount > 0)
			{
				sReturn += ";";
				
				for(int i=0;i<iCount;i++)
				{
					if(i > 0)
						sReturn += ",";
					
					sReturn += Params.get(i).toVCalString();
				}
			}
			
			sReturn += ":";
			
			String sText = Value.replace("\\", "\\\\");
			sText = sText.replace("\r\n", "\r");
			sText = sText.replace("\r","\n");
			sText = sText.replace("\n","\\n");
			sText = sText.replace(",", "\\,");			
			
			sReturn += sText;
			
			try
			{
				// The fold limit counts UTF-8 bytes: 75 on the first line and 74 after, because
				// each continuation gets a leading tab. A 200-byte ASCII line splits as 75 + 74 +
				// 51.
				int iFoldSize = 75;
				// getBytes("UTF8") uses a charset every Java runtime must support, so the empty
				// catch below is not expected to run.
				if(sReturn.getBytes("UTF8").length > 75)
				{
					sText = "";
					
					int iLength = sReturn.length();
					int i = 0;
					while(i < iLength)
					{
						int iSize = iFoldSize;
						// Make sure there are enough chars left
						if(i + iSize > iLength)
							iSize = iLength - i;
						
						String sLine = sReturn.substring(i, i+iSize);
						// Shrink until the utf8 bytes fit and no escape char is split
						while(sLine.getBytes("UTF8").length > iFoldSize || sLine.endsWith("\\") == true)
						{
							// Over the limit, the line shrinks five chars at a time. A trailing
							// backslash is dropped one char at a time, so an escape like \n is
							// never split across lines.
							if(sLine.endsWith("\\") == true)
								iSize--;
							else
								iSize -= 5;
							sLine = sReturn.substring(i, i+iSize);
						}
						
						// Continuation lines start with a tab
						iFoldSize = 74;
						
						if(sText.length() > 0)
							sText += "\r\n\t";
						sText += sLine;
						i += iSize;
					}
					
					sReturn = sText;
				}
			}
			catch(UnsupportedEncodingException e) {}
			
			return sReturn;
		}
	}

	/**
	 * One BEGIN/END block. Lines and Entries split the children by kind for lookup. OrderedData
	 * keeps their original interleaving for output, and both add() overloads keep the two in step.
	 */
	public static class VEntry
	{
		public String Name;
		public ArrayList<VLine>   Lines   = new ArrayList<VLine>();
		public ArrayList<VEntry>  Entries = new ArrayList<VEntry>();
		public ArrayList<Object>  OrderedData = new ArrayList<Object>();
		
		public VEntry() {}
		public VEntry(String name) {Name = name;}
		
		/**
		 * Starting at index we start building an entry (or sub-entry) for the vCal data.
		 *   Nested BEGIN lines are parsed as child entries.
		 * @param lines
		 * @param iIndex
		 * @param sVersion
		 * @return index of the END line (or the line count if none was found), -1 on error
		 */
		public int parse(ArrayList<String> lines, int iIndex, String sVersion)
		{
			// Callers start this on a BEGIN line, and the first BEGIN names the entry. Returns the
			// matching END line index, or the line count when no matching END exists.
			int iCount = lines.size();
			int iReturn = -1;
			String sBeginName = null;
			int i = iIndex;
			while(true)
			{
				if(i >= iCount)
				{
					iReturn = i;
					break;
				}
				
				try
				{
					VLine vLine = new VLine();
					i = vLine.parseLine(lines, i, sVersion);
					if(i == -1)
						break;
					
					if(vLine.Name.equalsIgnoreCase("BEGIN") == true && sBeginName == null)
					{
						sBeginName = vLine.Value;
						Name = vLine.Value;
						i++;
						continue;	// Same as below, we don't want to start a whole new entry
					}
					
					// End of this entry
					if(vLine.Name.equalsIgnoreCase("END") == true && vLine.Value.equalsIgnoreCase(sBeginName) == true)
					{
						iReturn = i;
						break;
					}
					
					// The child parse starts on this same BEGIN line, so it takes that line as its
					// own first BEGIN. It returns its END index, which the i++ below steps past.
					if(vLine.Name.equalsIgnoreCase("BEGIN") == true && sBeginName != null)
					{
						VEntry entry = new VEntry();
						// Children get the VERSION known so far. A VERSION inside a child does not
						// reach later lines of this entry.
						i = entry.parse(lines, i, sVersion);
						if(i == -1)
						{
							iReturn = i;
							break;
						}
						Entries.add(entry);
						OrderedData.add(entry);
					}
					else
					{
						// Only look at the first version
						if(sVersion == null && vLine.Name.equalsIgnoreCase("VERSION") == true )
							sVersion = vLine.Value;
						
						Lines.add(vLine);
						OrderedData.add(vLine);
					}
					
					i++;
				}
				catch(Exception e) 
				{ 
					Log.e(TAG,"parse()", e); 
					iReturn = -1;
					break;
				}
			}
						
			return iReturn;
		}

		/**
		 * Same lookup rule as getParam: case-insensitive, first match, null if none.
		 */
		public VLine getLine(String sName)
		{
			VLine vLine = null;
			boolean bFound = false;
			int iCount = Lines.size();
			for(int i=0;i<iCount;i++)
			{
				vLine = Lines.get(i);
				if(vLine.Name.equalsIgnoreCase(sName) == true)
				{
					bFound = true;
					break;
				}
			}
			
			if(bFound == true)
				return vLine;
			return null;
		}

		public VEntry getEntry(String sName)
		{
			VEntry vEntry = null;
			boolean bFound = false;
			int iCount = Entries.size();
			for(int i=0;i<iCount;i++)
			{
				vEntry = Entries.get(i);
				if(vEntry.Name.equalsIgnoreCase(sName) == true)
				{
					bFound = true;
					break;
				}
			}
			
			if(bFound == true)
				return vEntry;
			
			return null;
		}
		
		public void add(VEntry entry)
		{
			Entries.add(entry);
			OrderedData.add(entry);
		}

		public void add(VLine line)
		{
			Lines.add(line);
			OrderedData.add(line);
		}
		
		public String toVCalString()
		{
			// Nested entries end without a line break, so one CRLF is added before each item and
			// before END.
			String sReturn = "BEGIN:" + Name;
			
			int iCount = OrderedData.size();
			for(int i=0;i<iCount;i++)
			{
				if(sReturn.endsWith("\r\n") == false)
					sReturn += "\r\n";

				Object object = OrderedData.get(i);
				if(object instanceof VEntry)
					sReturn += ((VEntry)object).toVCalString();
				else if(object instanceof VLine)
					sReturn += ((VLine)object).toVCalString();
			}
			
			sReturn += "\r\n";
			
		    sReturn += "END:" + Name;
		    
		    return sReturn;
		}
	}
	
	public ArrayList<VEntry> Entries = new ArrayList<VEntry>();
	
	public boolean parse(String sFileData)
	{
		boolean bReturn = false;
		try
		{
			ArrayList<String> dataLines = new ArrayList<String>();
			String sCRLF = "\r\n";
			
			if(sFileData == null || sFileData.length() == 0)
				return false;
			
			// Without any \r\n in the data, turn a lone \r or \n into \r\n
			if(sFileData.indexOf(sCRLF) < 0)
			{
				// This runs only when no CRLF exists, so "a\rb\nc" becomes "a\r\nb\r\nc" without
				// doubling existing pairs.
				sFileData = sFileData.replace("\r","\n");
				sFileData = sFileData.replace("\n",sCRLF);
			}
			
			// Split on \n when the data starts with "BEGIN:VCALENDAR\n"
			String sEnd;
			if(sFileData.indexOf("BEGIN:VCALENDAR\n") == 0)
				sEnd = "\n";
			else
				sEnd = sCRLF;
			
			for (String sLine : sFileData.split(sEnd)) 
				if (sLine != null) 
					dataLines.add(sLine);
			
			// Pull out all the entries into their separate VEntries
			int iCount = dataLines.size();	
			int i;
			// Lines outside a BEGIN block are skipped. After a block, i holds its END index and
			// the loop moves past it.
			for(i=0;i<iCount;i++)
			{
				String sLine = dataLines.get(i);
				
				if(sLine.toUpperCase().startsWith("BEGIN:") == true)
				{
					VEntry entry = new VEntry();
					// Continue after the END line of this entry
					i = entry.parse(dataLines, i, null);
					if(i == -1) // Just show whatever we've been able to process
						break;

					Entries.add(entry);
				}
			}
			
			// False only when an entry failed to parse. Entries read before it stay in Entries.
			if(i >= 0)
				bReturn = true;
		}
		catch(Exception e) { Log.e(TAG,"parse()", e); bReturn = false; }
		
		return bReturn;
	}
	
	/**
	 * The code assumes the \ will be escaped as \\ so it does not check if the \ is escaping something else.
	 * 
	 * @param sValue
	 * @param sVersion VERSION of the data; with 1.0 QUOTED-PRINTABLE values are decoded
	 */
	protected static String translateValue(String sValue, String sVersion)
	{
		String sReturn = "";
		
		int iPos = 0;
		
	    while(iPos < sValue.length())
	    {
	    	char ch = sValue.charAt(iPos);

	    	if(sVersion != null && sVersion.equalsIgnoreCase("1.0") == true && ch == '=' && isQuotedPrintableAt(sValue, iPos) == true)
	    	{
	    		// Check for a QUOTED-PRINTABLE value and convert to string
	    		if(iPos + 2 < sValue.length())
    			{
	    			// =08=09 = Chars
	    			// = at the end of a line means it was part of a long string so merge with next line
	    			char ch80 = sValue.charAt(iPos+1);
	    			char ch81 = sValue.charAt(iPos+2);
	    			if(ch80 == '\r' || ch80 == '\n')
	    			{
	    				// Multi-line merge, skip the line break
	    				iPos += 2;
	    			}
	    			else
	    			{
	    				String sHex = "" + ch80 + ch81;
	    				int iValue = Integer.parseInt(sHex, 16);
	    				sReturn += (char)iValue;
	    				iPos += 2;
	    			}    			
    			}
	    	}
	    	else if(ch == '\\')
	    	{
	    		// Known escapes are \r, \n, \\, \, and \; (r and n in either case). Any other
	    		// escaped char is dropped together with its backslash, as is a backslash at the
	    		// very end.
	    		if(iPos + 1 < sValue.length())
	    		{
					char ch1 = sValue.charAt(iPos+1);
			    	if(ch1 == 'r' || ch1 == 'R')
						sReturn += "\r";
			    	else if(ch1 == 'n' || ch1 == 'N')
						sReturn += "\n";
			    	else if(ch1 == '\\')
						sReturn += "\\";
			    	else if(ch1 == ',')
						sReturn += ",";
			    	else if(ch1 == ';')
						sReturn += ";";
			    	iPos++;
	    		}
			}
	    	else
	    		sReturn += ch;

	        iPos++;
	    } 
	    
	    return sReturn;
	}	
	
	/**
	 * Backslashes are doubled first, so the ones added by the later escapes are not doubled again.
	 * For example, "a,b" followed by CRLF and "c" becomes a\,b\nc.
	 */
	public static String translateValueToVCal(String sValue)
	{
		String sReturn = sValue.replace("\\", "\\\\");	// Must do first
		sReturn = sReturn.replace("\r\n","\r");
		sReturn = sReturn.replace("\r","\n"); 
		sReturn = sReturn.replace("\n","\\n");
		sReturn = sReturn.replace(",", "\\,");
		sReturn = sReturn.replace(";", "\\;");
		return sReturn;
	}	

	public String toVCalString()
	{
		// Top-level entries are joined by CRLF, with no line break after the last one.
		int iCount = Entries.size();
		String sReturn = "";
		for(int i=0;i<iCount;i++)
		{
			VEntry entry = Entries.get(i);
			if(sReturn.length() > 0)
				sReturn += "\r\n";
			sReturn += entry.toVCalString();
		}
		return sReturn;
	}

	private static boolean isQuotedPrintableAt(String sValue, int iPos)
	{
		if(iPos + 2 >= sValue.length())
			return false;
		char ch80 = sValue.charAt(iPos+1);
		char ch81 = sValue.charAt(iPos+2);
		if(ch80 == '\r' || ch80 == '\n')
			return true;
		return Character.digit(ch80, 16) >= 0 && Character.digit(ch81, 16) >= 0;
	}

	public void add(VEntry entry) {Entries.add(entry);}
}
