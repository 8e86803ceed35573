package com.zaldanix.clusbsync;
import com.zaldanix.ppp.Helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WifiSync 
{
	//These are the 8 bytes found at the beginning of an encrypted string
	public static final byte ENCRYPTED_FLAG[] = { 0x30, 0x46, 0x31, 0x45, 0x32, 0x44, 0x33, 0x46 };
	
	//These are the 4 bytes found at the beginning of encrypted binary data
	public static final byte ENCRYPTED_FLAG_BINARY[] = { 0x0f, 0x1e, 0x2d, 0x3f };
	
	/** This interface will receive notifications when a sync starts and when listening stops.
	 * 
	 */
	public interface WifiSyncStartListener
	{
		/** Called when a sync starts.
		 * 
		 */
		public void onSyncStart();
		
		/** Called when listening stops.
		 * 
		 */
		public void onStopListening();
	}

	/** Helper for parsing http commands
	 * 
	 * this is a synchronous class, so it will do all its work in the constructor.
	 *
	 */
	protected static class HttpCommand
	{
		//Possible commands
		public static final String COMMAND_POST = "POST";
		public static final String COMMAND_GET = "GET";
		public static final String ENCODING		= "UTF-8";
		
		//True if the sync is canceled
		protected static boolean m_bCancel = false;

		//Data we are storing
		public String m_sCommand = null; 	//POST, GET, etc
		public String m_sTarget = null;		///sync, /hotsync, etc
		public String m_sVersion = null;	//1.1, etc
		public String m_sHeader = null;
		public byte[] m_cbPost = null; 		//Post data
		
		//Decryption
		public boolean m_bEncrypted = false; 		//true if data is encrypted
		public boolean m_bDecryptionResult = true;	//true if successfully decrypted
		
		//True if got an error receiving input (most likely timeout)
		public boolean m_bInputError = false;
		
		/** This should parse and setup all the data for the command passed in.
		 * 
		 * @param is					Stream to retrieve the command data from.
		 * @param sEncryptionPassword	If the data is expected to be encrypted, then specify it so we can decrypt when parsing
		 */
		public HttpCommand(InputStream is, String sEncryptionPassword)
		{
			//Initialize members
			m_bCancel = false;
			
			//Parse the input stream
			parseInput(is);

			//If we have a password, then decrypt
			if(sEncryptionPassword != null && sEncryptionPassword.length() > 0)
				decrypt(sEncryptionPassword);
		}
		
		/** Call this to cancel any receiving of data for all instances of this class
		 */
		public static void Cancel()
		{
			m_bCancel = true;
		}
		
		/** Retrieve the http command details from the input stream passed into the constructor. 
		 * 
		 * @param is
		 */
		protected void parseInput(InputStream is)
		{
			ByteStreamHelper helperIs = new ByteStreamHelper(is);
			ByteArrayOutputStream	bos = new ByteArrayOutputStream();
			int				iAvailable = 0;
			byte 			buffer[] = new byte[1024];
			String			sLine = null;
			int				iContentLength = 0;
			
			try
			{
				Log.setLogStage(1);//We use these log stages in case we got stuck on anything.
				if(helperIs.m_cbData == null)
					throw new IOException("No input data received");
				int iTimeout = 30;
				
				//Wait for data
				iAvailable = helperIs.available();
				while(iAvailable == 0 && iTimeout > 0 && (sLine == null) == true)
				{
					Thread.sleep(100);
					
					//Check for cancel
					if(m_bCancel)
						return;

					iAvailable = helperIs.available();
					
					//After the first few tries without data, try force reading any text
					if(--iTimeout <= 25)
						sLine = helperIs.readLine(); 
				}
				
				if(iTimeout == 0)
					Log.d("WifiSync", "parseInput() - Timeout waiting for header");
				
				//If we didn't read in anything yet, then force try again
				if(sLine == null)
					sLine = helperIs.readLine();
				
				//Parse the line into its three components
				if(sLine != null)
				{
					String sParts[] = sLine.split(" ");
					
					if(sParts != null)
					{
						if(sParts.length >= 1)
							m_sCommand = sParts[0];
						
						if(sParts.length >= 2)
							m_sTarget = sParts[1];
						
						if(sParts.length >= 3)
							m_sVersion = sParts[2];
					}
				}
				
				Log.setLogStage(2);

				//Read the header
				sLine = helperIs.readLine();
				
				//Read until we get a blank line
				while(sLine != null && sLine.length() > 0)
				{
					if(m_sHeader != null && m_sHeader.length() != 0)
						m_sHeader += "\r\n" + sLine;
					else
						m_sHeader = sLine;
					
					//Get the next line
					sLine = helperIs.readLine();
				}
				Log.setLogStage(3);
				
				//Find the content length in the header
				if(m_sHeader != null)
				{
					String sParams[] = m_sHeader.split("\r\n");
					for(String sCurParam : sParams)
					{
						if(sCurParam.toUpperCase().startsWith("CONTENT-LENGTH:"))
						{
							//Now read in the content length
							iContentLength = Integer.parseInt(sCurParam.substring(15).trim());
							break;
						}
					}
				}
				Log.setLogStage(4);
				
				//Debugging
				if(m_sCommand == null)
					Log.d("WifiSync", "parseInput() - m_sCommand is NULL");
				
				if(m_sTarget == null)
					Log.d("WifiSync", "parseInput() - m_sTarget is NULL");

				if(m_sVersion == null)
					Log.d("WifiSync", "parseInput() - m_sVersion is NULL");

				if(m_sHeader == null)
					Log.d("WifiSync", "parseInput() - m_sHeader is NULL");
				Log.setLogStage(5);

				//Read in the post data
				iAvailable = helperIs.available();

				//If there is no data yet, then wait for some
				iTimeout = 60; //60 Second timeout
				if(iAvailable == 0 && m_sCommand != null && m_sCommand.equalsIgnoreCase(COMMAND_POST))
				{
					while(iAvailable == 0 && iTimeout > 0)
					{
						Thread.sleep(1000);
						iAvailable = helperIs.available();
						--iTimeout;
					}
				}
				Log.setLogStage(6);
				
				//Now read in any data
				while(iAvailable > 0)
				{
					bos.write(buffer, 0, helperIs.read(buffer));
					iAvailable = helperIs.available();
					
					if(iAvailable == 0 && iContentLength > 0 && bos.size() < iContentLength) //We don't yet have enough data
					{
						iTimeout = 0;
						while(iAvailable == 0 && iTimeout < 60)
						{
							Thread.sleep(1000);
							
							iAvailable = helperIs.available();
							++iTimeout;
						}
					}
				}
				Log.setLogStage(7);

				//Warn if the post data doesn't match the content length
				if(iContentLength != 0 && iContentLength != bos.size())
					Log.d("WifiSync", "parseInput() - WARNING!! Content length/post data size mismatch: " + iContentLength + " vs " + bos.size());
				
				m_cbPost = bos.toByteArray();
				Log.setLogStage(8);
			} 
			catch (Exception e) 
			{
				Log.e("WifiSync", "parseInput()", e);
				
				Log.d("WifiSync", "Expected Content-Length: " + iContentLength);
				if(bos.size() > 0)
					Log.d("WifiSync", "Received: " + bos.size() + " bytes");
				else
					Log.d("WifiSync", "Received: 0 bytes");

				Log.d("WifiSync", "Available: " + iAvailable);
				
				//This will indicate a failure
				m_bInputError = true;
			}
			
			Log.setLogStage(0);
		}
		
		/** Returns the last part of the target, so we can get /sync/hotsync and still get "hotsync"
		 * 
		 * @return
		 */
		protected String getTargetLastPortion()
		{
			String sRet = m_sTarget;
			
			if(sRet != null)
			{
				int iLoc = sRet.lastIndexOf('/');
				if(iLoc >= 0)
					sRet = m_sTarget.substring(iLoc+1);
			}
				
			return(sRet);
		}
		
		public String getPostAsString()
		{
			return(getPostAsString(HttpCommand.ENCODING));
		}
		
		public String getPostAsString(String sEncoding)
		{
			return(getPostAsString(sEncoding, -1, -1));
		}
		
		/** Will return m_cbPost as a string.
		 * 
		 * @param sEncoding		The string encoding to use.
		 * @param iByteOffset	This is the start offset to start reading the post data from to convert to a string
		 * @param iByteLength	This is how many bytes to use from iByteOffset to convert to a string
		 * @return
		 */
		public String getPostAsString(String sEncoding, int iByteOffset, int iByteLength)
		{
			String sRet = null;
			
			try
			{
				//If we're converting the full array and it ends in NULL bytes, then 
				//remove the NULL bytes at the end of the array and shorten the length accordingly.
				if(m_cbPost != null && iByteLength == -1 && iByteOffset == -1 && m_cbPost[m_cbPost.length - 1] == 0)
				{
					//See what position we were null for in at the end of the array
					for(iByteLength = m_cbPost.length - 1; m_cbPost[iByteLength] == 0 && iByteLength >= 0; iByteLength--);
					
					//We're now at the first byte at the end of the array that isn't a NULL, 
					//so we can actually convert to a string
					++iByteLength;
					
					//Start at the beginning for the offset
					iByteOffset = 0;
				}
				
				//If we have the offset and length, then use them, else just use the full string
				if(iByteOffset >= 0 && iByteLength >= 0)
					sRet = new String(m_cbPost, iByteOffset, iByteLength, sEncoding);
				else
					sRet = new String(m_cbPost, sEncoding);
			}			
			catch (Exception e) 
			{
				Log.e("WifiSync", "getPostAsString()", e);
			}

			return(sRet);
		}
		
		/** Will return the position just past the first NULL byte in the post data for finding the start of binary data.
		 * 
		 * @return
		 */
		public int getPostBinaryLocation()
		{
			boolean bNullFound = false;
			int		iRet = 0;
			
			if(m_cbPost != null)
			{
				//Look for a NULL byte
				for(byte bCurByte : m_cbPost)
				{
					if(bCurByte == 0)
					{
						bNullFound = true;
						break;
					}
					
					++iRet;
				}			
			}
			
			if(bNullFound == false)
				iRet = -1;
			else
				++iRet; //Move off the null byte we found
			
			return(iRet);
		}
		
		/** Decrypts the post data if it is flagged as encrypted.
		 * 
		 * @param sEncrpytionPassword	The encryption password to use
		 */
		public boolean decrypt(String sEncrpytionPassword)
		{
			m_bEncrypted = false;
			m_bDecryptionResult = true;

			//Can't decrypt if we don't have post data
			if(m_cbPost == null)
				return(m_bDecryptionResult);
			
			Log.d("WifiSync", "decrypt() START");
			
			//We'll need these for decrypting
			int len = m_cbPost.length;
			
			//See if this is encrypted
			if(len > ENCRYPTED_FLAG.length / 2)
			{
				//Check data to see if it is encrypted
				m_bEncrypted = true;
				boolean bAscii = false;
				
				for(int i = 0; i < ENCRYPTED_FLAG_BINARY.length; i++)
				{
					//Check if the data matches the flag
					if(m_cbPost[i] != ENCRYPTED_FLAG_BINARY[i])
					{
						//No match, not binary encrypted
						m_bEncrypted = false;
						bAscii = true;
						break;
					}					
				}
				
				//See if we got a result from the binary, if not, then check the ascii flag
				if(m_bEncrypted == false)
				{
					m_bEncrypted = true;
					for(int i = 0; i < ENCRYPTED_FLAG.length; i++)
					{
						//Check if the data matches the flag
						if(m_cbPost[i] != (byte)ENCRYPTED_FLAG[i])
						{
							//No match, not encrypted
							m_bEncrypted = false;
							break;
						}					
					}
				}				
				
				//If the data is encrypted, then decrypt it
				if(m_bEncrypted)
				{
					if(bAscii)
					{
						//Convert ascii hex to bytes
						int LineLen=(len- ENCRYPTED_FLAG.length)/2;
						byte cb[] = new byte[LineLen];
						for (int j = 0; j < cb.length; ++j) 
						{ 
							cb[j]=hexToByte(m_cbPost[j*2+ENCRYPTED_FLAG.length], m_cbPost[j*2+ENCRYPTED_FLAG.length+1]);
						}									
						
						//Transfer the new array to the return variable
						m_cbPost = cb;
						
						//Get the length of our post
						len = m_cbPost.length;
					}				
					else
					{
						//Binary
						byte cb[] = new byte[len - ENCRYPTED_FLAG_BINARY.length];
						
						//Get the data after the flag
						System.arraycopy(m_cbPost, ENCRYPTED_FLAG_BINARY.length, cb, 0, cb.length);							
						
						//Set the post
						m_cbPost = cb;
						
						//Get the length of our post
						len = m_cbPost.length;
					}					

					//The first 4 bytes of the decrypted data hold a checksum of the rest of the data
					final int FILLER_SIZE = 4; 
					byte cbDecryptedData[] = AESEncrypt.decrypt(sEncrpytionPassword, m_cbPost, 0, len);
					m_cbPost = cbDecryptedData;
					byte cbTemp[] = new byte[FILLER_SIZE];
					int iExpectedDataLength = 0;
					int iActualDataLength = 0;
					
					//The first four bytes should contain the checksum
					Helper.CopyArray(cbDecryptedData, 0, FILLER_SIZE, cbTemp, 0);
					iExpectedDataLength = Helper.swabInt(Helper.byteArrayToInt(cbTemp, 0));
					
					//Add up all the words in the data
					int iCurInt = 0;
					int i = FILLER_SIZE;
					while(i < len)
					{
						//Get the next integer from the data
						iCurInt = Helper.byteArrayToInt(cbDecryptedData, i);
						iCurInt = Helper.swabInt(iCurInt);

						//Add the data
						iActualDataLength += iCurInt;
						
						//Next word
						i += 4;
					}

					//Make sure the checksum matches the data
					if(iExpectedDataLength == iActualDataLength)
					{						
						//Checksum is correct, remove the checksum from the data
						System.arraycopy(cbDecryptedData, FILLER_SIZE, cbDecryptedData, 0, len - FILLER_SIZE);					
						
						//Replace the post data with the checksum removed					
						m_cbPost = new byte[len - FILLER_SIZE];
						System.arraycopy(cbDecryptedData, 0, m_cbPost, 0, m_cbPost.length); 
					}
					else
						m_bDecryptionResult = false;
				}		
			}
			
			Log.d("WifiSync", "decrypt() END");
					
			return(m_bDecryptionResult);
		}
		protected static byte hexToByte(byte cHi, byte cLow) 
		{
			byte cRet = (byte)((byte)(hexToByte(cHi) << 4) | hexToByte(cLow)); 
			return(cRet);
		}
		
		protected static byte hexToByte(byte c) 
		{
			byte bRet = 0;
			
			switch(c)
			{
				case '0':	bRet = 0;	break;
				case '1':	bRet = 1;	break;
				case '2':	bRet = 2;	break;
				case '3':	bRet = 3;	break;
				case '4':	bRet = 4;	break;
				case '5':	bRet = 5;	break;
				case '6':	bRet = 6;	break;
				case '7':	bRet = 7;	break;
				case '8':	bRet = 8;	break;
				case '9':	bRet = 9;	break;
				case 'a':
				case 'A':	bRet = 10;	break;
				case 'b':
				case 'B':	bRet = 11;	break;
				case 'c':
				case 'C':	bRet = 12;	break;
				case 'd':
				case 'D':	bRet = 13;	break;
				case 'e':
				case 'E':	bRet = 14;	break;
				case 'f':
				case 'F':	bRet = 15;	break;
				default:					
				{
					//Just return the value passed in so we can read binary data
					bRet = c;
				}
			}
			
			return bRet; 
		} 
	}

	/** This class will act as a buffering class to read in an entire http command from an InputStream.
	 * 
	 * The decoding of the items in the stream should be handled by subsequent classes.  For the most 
	 * part this class should only read strings from the file.
	 *
	 */
	protected static class HttpStreamHelper
	{
		protected ByteArrayOutputStream	m_buffer = new ByteArrayOutputStream();
		protected int		m_iPos		= 0;
		protected int		m_iCount	= 0;
		protected InputStream m_stream	= null;
		protected byte[]	m_cbData	= null;
		
		public HttpStreamHelper(InputStream is)
		{
			m_stream	= is;
		}
		
		/** Will read the data from m_stream to m_buffer and update all the size information
		 * 
		 */
		protected void readToBuffer()
		{
			//Can't read without an underlying stream
			if(m_stream == null)
				return;			

			byte buffer[] = new byte[1024];
			ByteArrayOutputStream	bos = new ByteArrayOutputStream();
			int iAmountRead = 0;
				
			try
			{
				//Copy any existing data into the new output stream
				if(this.m_cbData != null)
					bos.write(m_cbData, m_iPos, m_cbData.length - m_iPos);
				
				//Read in new data
				iAmountRead = m_stream.read(buffer);
				
				//Add the new data
				if(iAmountRead > 0)
					bos.write(buffer, 0, iAmountRead);
				
				//Update our buffer
				m_buffer	= bos;
				m_cbData	= m_buffer.toByteArray();
				
				//Get the total count of data loaded
				m_iCount	= m_cbData.length;
				
				//Start from the beginning again
				m_iPos		= 0;
			}			
			catch (IOException e) 
			{
				Log.e("WifiSync", "HttpStreamHelper.readToBuffer()", e);
			}
		}
		

		/** This function will read until a new line occurs and then update the stream position to point past the new line
		 * 
		 * @return The line of text read from the file, will return null when nothing otherwise can be read.
		 */
		public String readLine()
		{			
			String sRet = null;
			
			//See if we're at the end of our buffer
			if(m_iPos >= m_iCount)
				return(null);

			//Find the end of the current line
			for(int i = m_iPos; i < m_iCount; i++)
			{
				if(m_cbData[i] == '\r' || m_cbData[i] == '\n')
				{
					//Get a string from the buffer
					if(m_iPos == i)
						sRet = "";	//Empty string
					else
						sRet = new String(m_cbData, m_iPos, i - m_iPos);
					
					//See if we are moving past a following \r\n
					if(i + 1 < m_iCount && m_cbData[i] == '\r' && m_cbData[i + 1] == '\n')
						++i;
					
					//Set the position to the next character past the current line
					if(m_cbData[i] == '\r' || m_cbData[i] == '\n')
						m_iPos = i + 1;
					
					break;
				}
			}
			
			return(sRet);
		}
		
		public int read(byte buffer[])
		{
			int iWillRead	= buffer.length;
			int iRet		= 0;
			
			//Only read as much as we can but no more
			if(m_iCount - m_iPos < iWillRead)
					iWillRead = m_iCount - m_iPos;
				
			//Copy data to our buffer
			System.arraycopy(m_cbData, m_iPos, buffer, 0, iWillRead);
			
			//Move to the next position
			m_iPos += iWillRead;
			
			iRet = iWillRead;
				
			return(iRet);
		}
		
		public int available()
		{
			return(m_iCount - m_iPos);
		}
	}
	
	/** This helper class will allow you to pass in an array of bytes in hopes of making it handle data like
	 * an InputStream.
	 */
	protected static class ByteStreamHelper
	{
		protected byte[]	m_cbData	= null;
		protected int		m_iPos		= 0;
		protected int		m_iCount	= 0;
		
		/** Pass in the byte array to wrap when calling the underlying methods.
		 * 
		 */
		public ByteStreamHelper(byte cb[])
		{
			m_cbData	= cb;
			m_iPos		= 0;
			
			if(m_cbData != null)
				m_iCount	= m_cbData.length;
			else
				m_iCount	= 0;			
		}
		
		public ByteStreamHelper(InputStream is)
		{
			this(getBytesFromInputStream(is));
		}
		
		/** This will retrieve all the data from an InputStream including headers and return it as an array of bytes.
		 * 
		 * @param is					This is the input stream we should read the data from
		 */
		public static byte[] getBytesFromInputStream(InputStream is) 
		{
			if(is == null)
			{
				Log.d("WifiSync", "getBytesFromInputStream() failed, null stream");
				return null;
			}
			
			byte buffer[] = new byte[1024];
			int iAmountRead = 0;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			try
			{
				//Wait for data
				Log.d("WifiSync", "Retrieving data from input stream");
				boolean bOkay = true;
				int iTimeout = 60;
				while(is.available() == 0 && iTimeout > 0)
				{
					Thread.sleep(100);
					--iTimeout;
				}
				
				if(iTimeout == 0)
				{
					Log.d("WifiSync", "getBytesFromInputStream() - Timeout waiting for header");
					bOkay = false;
				}
				
				//Find the end of the headers "\r\n\r\n"
				//Then read the total size of the post data from the header
				//Then read in the data until there is enough
				int iHeaderEndPos	= -1;
				int iContentLength = -1;
				int iPostDataSize = 0;
				
				//Read in the first set of data
				Log.d("WifiSync", "Retrieving some data from stream");
				int iLineCount = 0;
				iAmountRead	= is.read(buffer, 0, buffer.length);
				Log.d("WifiSync", "Read " + iAmountRead + " bytes so far");
				while(iAmountRead > 0)
				{
					//Write to our buffer
					baos.write(buffer, 0, iAmountRead);						
					int cAvailable = is.available();

					//If we haven't found the header yet, then find the header
					if(iHeaderEndPos == -1)
					{
						Log.d("WifiSync", "Finding header");
						
						//Count the number of carriage return and line feeds we found
						for(int i = 0; i < iAmountRead; i++)
						{
							//Check the current character
							if(buffer[i] == '\r' || buffer[i] == '\n')
							{
								//Increment the number of line feeds we found
								++iLineCount;
								
								//See if we are skipping a \r\n
								if(i + 1 < iAmountRead && buffer[i] == '\r' && buffer[i + 1] == '\n')
									++i; //Move ahead one more to past any crlf
							}
							else
								iLineCount = 0; //Reset the line count
							
							//See if we found the end of the header
							if(iLineCount >= 2)
							{
								//We found the end of the header (position within the whole stream)
								iHeaderEndPos = baos.size() - iAmountRead + i + 1;
								break;
							}
						}
						
						if(iHeaderEndPos >= 0)
						{
							String sHeader = new String(baos.toByteArray(), 0, iHeaderEndPos);											
							Log.d("WifiSync", "End of header at position " + iHeaderEndPos + "\r\n" + sHeader);

							//Read in the length from the header Content-Length: 
							iLineCount = sHeader.toUpperCase().indexOf("CONTENT-LENGTH:");
							if(iLineCount >= 0)
							{
								//Move to the end of the line
								int iEnd = iLineCount;
								while(iEnd < sHeader.length() && (sHeader.charAt(iEnd) != '\r' && sHeader.charAt(iEnd) != '\n'))
									++iEnd;
								
								//No end of line found
								if(iEnd >= sHeader.length())
									iEnd = 0;
								
								if(iEnd >= 0)
								{
									//Get the text following Content-Length: (15 characters)
									String sLen = sHeader.substring(iLineCount + 15, iEnd).trim();
									
									//Set the actual data length
									iContentLength = Integer.parseInt(sLen);
									Log.d("WifiSync", "Content-Length: " + iContentLength);
								}								
							}
						}
						else
							Log.d("WifiSync", "Failed to find end of header");
					}

					Log.d("WifiSync", "Read " + iAmountRead + " bytes (" + cAvailable + " available)");						
					
					//Update the post data size for the stream if we found the header and the Content-Length
					if(iContentLength > 0)
						iPostDataSize = baos.size() - iHeaderEndPos;
					
					//Only keep reading if we haven't finished our stream
					if(cAvailable > 0 || (bOkay == false && iAmountRead == buffer.length) || (iContentLength > 0 && iPostDataSize < iContentLength))
					{
						//Read in the remaining data
						iAmountRead	= is.read(buffer, 0, buffer.length);
					}
					else
						iAmountRead = 0;
				}

				Log.d("WifiSync", "Input stream size: " + baos.size() + 
									", PostDataSize=" + iPostDataSize +
									", ContentLength=" + iContentLength);
			}
			catch (Exception e) 
			{
				Log.e("WifiSync", "getBytesFromInputStream()", e);
				Log.d("WifiSync", "Output length: " + baos.size());
				return(null);
			}
			
			return(baos.toByteArray());
		}		

		/** This function will read until a new line occurs and then update the stream position to point past the new line
		 * 
		 * @return The line of text read from the file, will return null when nothing otherwise can be read.
		 */
		public String readLine()
		{			
			String sRet = null;
			
			//See if we're at the end of our buffer
			if(m_iPos >= m_iCount)
				return(null);

			//Find the end of the current line
			for(int i = m_iPos; i < m_iCount; i++)
			{
				if(m_cbData[i] == '\r' || m_cbData[i] == '\n')
				{
					//Get a string from the buffer
					if(m_iPos == i)
						sRet = "";	//Empty string
					else
						sRet = new String(m_cbData, m_iPos, i - m_iPos);
					
					//See if we are moving past a following \r\n
					if(i + 1 < m_iCount && m_cbData[i] == '\r' && m_cbData[i + 1] == '\n')
						++i;
					
					//Set the position to the next character past the current line
					if(m_cbData[i] == '\r' || m_cbData[i] == '\n')
						m_iPos = i + 1;
					
					break;
				}
			}
			
			return(sRet);
		}
		
		public int read(byte buffer[])
		{
			int iWillRead	= buffer.length;
			int iRet		= 0;
			
			//Only read as much as we can but no more
			if(m_iCount - m_iPos < iWillRead)
					iWillRead = m_iCount - m_iPos;
				
			//Copy data to our buffer
			System.arraycopy(m_cbData, m_iPos, buffer, 0, iWillRead);
			
			//Move to the next position
			m_iPos += iWillRead;
			
			iRet = iWillRead;
				
			return(iRet);
		}
		
		public int available()
		{
			return(m_iCount - m_iPos);
		}
	}

	/** This interface will be used by synchronize functions to provide feedback to the gui
	 *  or any other monitoring programs trying to find out when we perform a particular operation
	 * 
	 */
	public interface WifiSyncCallback
	{
		//Stages of synchronizing
		public static final int STAGE_PROCESS_CHANGES_CONTACTS = 1;
		public static final int STAGE_PROCESS_CHANGES_EVENTS = 2;
		public static final int STAGE_PROCESS_CHANGES_TODOS = 3;
		public static final int STAGE_PROCESS_CHANGES_MEMOS = 4;
		public static final int STAGE_PROCESS_CHANGES_HISTORY = 5;
		public static final int STAGE_SYNC_TO_ANDROIDDB = 6;
		public static final int STAGE_SYNC_FROM_ANDROIDDB = 7;
		
		/** This is called when the operation is completed.
		 * 
		 */
		public void onComplete();
		
		/** This will be called at a couple different stages while the data is being synced.
		 * 
		 * @param iWhich	This is a value to tell you at what point in the sync you are.
		 * 					you should use the constants at the start of this interface to see
		 * 					what stage this is.  
		 * @param iCount	This shows how many items were added/changed/deleted so far
		 */
		public void onStage(int iWhich, int iCount);
	}
}
