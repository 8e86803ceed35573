package com.zaldanix.clusbsync.helpers;

import java.util.ArrayList;

/**
 * Parses CSV text in memory into rows of strings, with an optional header row kept apart.
 */
public class CSVParser
{
	public static final String TAG = "CSVParser";
	
	private ArrayList<String>				m_arrayHeaders = new ArrayList<String>();	// Headers in the first line of CSV data
	private ArrayList<ArrayList<String>> 	m_arrayData = new ArrayList<ArrayList<String>>();
	
	public CSVParser()
	{
		super();
	}
	
	/**
	 * Sets the data to the instance of the object
	 */
	public boolean parseData(String data)
	{
		return parseData(data, null);
	}
	
	/**
	 * Sets the data to the instance of the object, and optionally verifies the first lines 
	 * between what is passed in versus what is in the headers. headerArray can be null if you 
	 * do not want to perform validation on the header row.
	 */
	public boolean parseData(String data, String[] headerArray)
	{
		boolean	fSuccess = true;
		
		if(data == null || data.length() == 0)
		{
			// No data specified
			Log.d(TAG, "parseData() failed, no data available");
			// Returns before the lists are cleared, so rows and headers from an earlier call
			// remain.
			return false;
		}
		
		// Convert CR LF and lone CR to LF so only one line ending has to be handled
		data = data.replace("\r\n", "\n"); 
		// Must run after the CR LF replacement, or each CR LF would become two line breaks and add
		// an empty row.
		data = data.replace("\r", "\n");    

		m_arrayData.clear();
		m_arrayHeaders.clear();
		
		String[] stringLines;
		
		stringLines = Utility.splitString(data, "\n");
		
		// Quoted state carries over from one line to the next
		boolean fInText = false;
		for(String stringLine : stringLines)
		{
			// Only lines made wholly of commas are skipped. An empty line still adds a row with no
			// fields.
			if(isAllCommas(stringLine))
				continue;
			
			ArrayList<String> arrayRow = new ArrayList<String>();
			
			String  strCurrentEntry = "";
			int 	nLineCharCount 	= stringLine.length();
			
			for(int nChar = 0; nChar < nLineCharCount; nChar++)
			{
				if(stringLine.equalsIgnoreCase("") || stringLine.equalsIgnoreCase("\"\""))
				{
					// This is an empty field
					break;
				}
				
				// A doubled quote is read as one literal quote before the quoted state is checked.
				// So a,"",b first gives a field holding one quote, which the comma branch empties:
				// [a, "", b].
				if(stringLine.charAt(nChar) == '\"')
				{
					// If the CSV field has quotes around it,
					// we will perform no splitting on commas
					
					// Handle a special case when we have two double-quotes in a row
					if (    (nChar + 1) < nLineCharCount && // Ensure there is room for next character without going over buffer
							stringLine.charAt(nChar + 1) == '\"')
					{
						strCurrentEntry += "\"";	// double-quoted character ""
						nChar++;					// Skip the next quote
					}
					else if (fInText == false)
					{
						// Beginning of CSV field
						fInText = true;
					}
					else if (fInText == true)
					{
						// end of CSV field
						fInText = false;
					}
				}
				else if (stringLine.charAt(nChar) == ',' &&
						 !fInText)
				{
					// Detected an end of the CSV field.
					// A field that is just one double-quote becomes empty.
					if(strCurrentEntry.equalsIgnoreCase("\""))
						strCurrentEntry = "";
					
					arrayRow.add(strCurrentEntry);
					strCurrentEntry = "";
				}
				else
					strCurrentEntry += stringLine.charAt(nChar);
			}
			
			// A trailing empty field after a comma is added. "a,b," yields three fields and "a,,"
			// yields [a, "", ""], which matters for the column check.
			if(strCurrentEntry.length() > 0 || arrayRow.size() > 0)
			{
				// A field that is just one double-quote becomes empty.
				if(strCurrentEntry.equalsIgnoreCase("\""))
					strCurrentEntry = "";
				arrayRow.add(strCurrentEntry);
			}
			
			// Each line becomes one row even while a quoted field is still open. The line break
			// itself is not kept in the field.
			m_arrayData.add(arrayRow);
		}
		
		if(headerArray != null)
			verifyHeaders(headerArray);
		
		// This is false only when no row was produced.
		if(m_arrayData.size() > 0 || m_arrayHeaders.size() > 0)
			fSuccess = true;
		else
			fSuccess = false;

		if(fSuccess)
		{
			// Verify the number of columns do not change from line to line
			int nColumnCount = -1;
			for(ArrayList<String> arrayLine : m_arrayData)
			{
				// The first row sets the expected width, and every later row must match it.
				if(nColumnCount == -1)
					nColumnCount = arrayLine.size();
					
				if(nColumnCount != arrayLine.size())
				{
					// Error reading in CSV file
					Log.d(TAG, "parseData() failed, some columns do not have same number of rows");
					Log.d(TAG, "Rows: " + arrayLine.toString());
					fSuccess = false;
					break;
				}
			}
			
			// nColumnCount stays -1 when the header row was the only line, so a header-only file
			// passes.
			if (fSuccess && 					// Haven't generated an error yet
				nColumnCount >= 0 &&			// Have a non-negative valid number of columns
				m_arrayHeaders.size() > 0 &&	// Have some headers
				nColumnCount != m_arrayHeaders.size())
			{
				Log.d(TAG, "parseData() failed, some columns do not have same number of header rows");
				fSuccess = false;
			}
			
		}
		
		return fSuccess;
	}
	
	/**
	 * Verify that the first line of m_arrayData matches the names in headerArray
	 * If this is a match, then apply the first line of m_arrayData to m_arrayHeaders and
	 * delete the first line of m_arrayData
	 * @param headerArray
	 */
	public void verifyHeaders(String[] headerArray)
	{
		if(m_arrayHeaders == null)
			m_arrayHeaders = new ArrayList<String>();
			
		if(m_arrayHeaders.size() > 0)
		{
			Log.d(TAG, "verifyHeaders() already has headers set, ignoring");
			return;
		}
		
		if(m_arrayData == null || 
		   m_arrayData.size() <= 0 ||
		   headerArray == null ||
		   headerArray.length <= 0)
		{
			// Nothing to do
			return;
		}
		
		ArrayList<String> firstRowArray = m_arrayData.get(0);

		int		matchCount = 0;
		for(String dataVal : firstRowArray)
		{
			for(String headerVal : headerArray)
			{
				if(dataVal == null || headerVal == null)
				{
					// Either is null, so they cannot match
					continue;
				}
				
				if(headerVal.equalsIgnoreCase(dataVal))
				{
					matchCount++;	
					break;
				}
			}
		}
		
		// One case-insensitive name match is enough to take the whole first row as headers.
		if(matchCount > 0)
		{
			// Apply the first row of the 
			// data to the header
			m_arrayData.remove(0);
			m_arrayHeaders.addAll(firstRowArray);
		}
		
		// Support a header definition even if the CSV file does not provide a Header list
		if(m_arrayHeaders.size() == 0)
		{
			// Without a match the first row stays data. headerArray becomes the headers only if
			// its length equals that row's width.
			if(headerArray.length == m_arrayData.get(0).size())
			{
				for(String newHeader : headerArray)
				{						
					m_arrayHeaders.add(newHeader);
				}
			}				
		}
		
		return;
	}
	
	/**
	 * Find the case-insensitive index of a header
	 * @param header
	 * @return the index, -1 if not found
	 */
	public int indexOfHeader(String header)
	{
		if(header == null || header.length() == 0 || m_arrayHeaders == null || m_arrayHeaders.size() == 0)
			return -1;
		
		int nSize = m_arrayHeaders.size();
		for(int i = 0; i < nSize; i++)
		{
			String headerThis = m_arrayHeaders.get(i);
			if(headerThis != null && headerThis.equalsIgnoreCase(header))
				return i;
		}
		
		return -1;
	}
	
	public ArrayList<String> getRow(int nIndex)
	{
		if(m_arrayData == null || m_arrayData.size() == 0 || nIndex < 0 || nIndex >= m_arrayData.size())
			return null;
		
		return m_arrayData.get(nIndex);
	}
	
	public int size()
	{
		if(m_arrayData == null)
			return 0; 
		else
			return m_arrayData.size();
	}
	
	/**
	 * Returns the live list, so changes made by the caller alter the parser's headers.
	 */
	public ArrayList<String> getHeaders()
	{
		return m_arrayHeaders;
	}
	
	/**
	 * Removes the first row of data and applies it as the headers. If there happen to be
	 * no rows, then this does nothing.
	 */
	public void makeFirstRowHeaders()
	{
		if(m_arrayHeaders == null)
			m_arrayHeaders = new ArrayList<String>();
		
		if(m_arrayData == null || m_arrayData.size() == 0)
			return;
		
		if(m_arrayHeaders.size() > 0)
		{
			// Already has headers
			return;
		}
		
		// Apply the first row as the headers
		ArrayList<String> firstRowArray = m_arrayData.get(0);
		// Unlike verifyHeaders, no names are checked here.
		m_arrayHeaders.addAll(firstRowArray);
		m_arrayData.remove(0);
	}
	
	private boolean isAllCommas(String strLine)
	{
		if(strLine == null || strLine.length() == 0)
			return false;
		
		int nLength = strLine.length();
		
		for(int i = 0; i < nLength; i++)
		{
			char chThis = strLine.charAt(i);
			if(chThis != ',')
				return false;
		}
		
		return true;
	}
}
