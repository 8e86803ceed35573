package com.zaldanix.clusbsync.sync;
import com.zaldanix.clusbsync.helpers.AESEncrypt;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.ppp.Helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WifiSync
{
	public static final byte[] ENCRYPTED_FLAG        = { '0', 'F', '1', 'E', '2', 'D', '3', 'F' };
	public static final byte[] ENCRYPTED_FLAG_BINARY = {  15,  30,  45,  63 };

	public static class ClxCommandResponse
	{
		public int     m_iResponseCode = 0;
		public byte[]  m_cbPost        = null;
		public boolean m_bPostIsBinary = false;

	    public boolean encrypt(String sPassword)
        {
            byte[] cbSig    = new byte[4];
            byte[] cbToSend = null;

            if (m_cbPost != null)
            {
                int iDataSize = m_cbPost.length;
                int iSigSize  = 4;
                int iAlignedSize = 0;
                int iEncryptedArraySize = 0;

                // Data is aligned to the 16 byte AES block size
                if (m_bPostIsBinary == false)
                {
                    int iDataWithSigSize = iDataSize + iSigSize;
                    int iMod = iDataWithSigSize % 16;
                    int iNeededToAlign = (iMod == 0) ? 0 : (16 - iMod); 
  
                    // The array needs to be aligned and the Sig prefixed
                    iAlignedSize = iDataWithSigSize + iNeededToAlign;
                    iEncryptedArraySize = iAlignedSize * 2 + ENCRYPTED_FLAG.length;
                }
                else
                {
                    int iDataWithSigSize = iDataSize + iSigSize;
                    int iMod = iDataWithSigSize % 16;
                    int iNeededToAlign = (iMod == 0) ? 0 : (16 - iMod); 
  
                    // The array needs to be aligned and the Sig prefixed
                    iAlignedSize = iDataWithSigSize + iNeededToAlign;
                    iEncryptedArraySize = iAlignedSize;
                    iEncryptedArraySize += 4;
                }

                byte cbDataCopy[] = new byte[iAlignedSize];
                System.arraycopy(m_cbPost, 0, cbDataCopy, iSigSize, m_cbPost.length);

                // Generate the checksum
                int   iTmp = 0;
                int   iSum = 0;
                for (int i = 0; i < cbDataCopy.length; i += 4)
                {
                    iTmp = Helper.byteArrayToInt(cbDataCopy, i);
                    iTmp = Helper.swabInt(iTmp);
                    iSum += iTmp;
                }
                Helper.intToByteArray(Helper.swabInt(iSum), cbSig, 0);

                System.arraycopy(cbSig, 0, cbDataCopy, 0, cbSig.length);

                byte[] cbBytes = AESEncrypt.encrypt(sPassword, cbDataCopy, 0, cbDataCopy.length);

                if (m_bPostIsBinary == false)
                {
                    byte[] cbPrefixed = new byte[iEncryptedArraySize];
    
                    // We need to return our encrypted data as hex digits so they
                    // can be placed in a string
                    System.arraycopy(ENCRYPTED_FLAG, 0, cbPrefixed, 0, ENCRYPTED_FLAG.length);
                    for (int i = 0; i < iAlignedSize; i++)
                    {
                        cbPrefixed[i * 2 + ENCRYPTED_FLAG.length]     = (byte) "0123456789abcdef".charAt((cbBytes[i] & 0xF0) >> 4);
                        cbPrefixed[i * 2 + ENCRYPTED_FLAG.length + 1] = (byte) "0123456789abcdef".charAt( cbBytes[i] & 0x0F);
                    }
                    cbToSend = cbPrefixed;
                }
                else
                {
                    byte[] cbPrefixed = new byte[iEncryptedArraySize];
    
                    System.arraycopy(ENCRYPTED_FLAG_BINARY, 0, cbPrefixed, 0, ENCRYPTED_FLAG_BINARY.length);
                    System.arraycopy(cbBytes, 0, cbPrefixed, ENCRYPTED_FLAG_BINARY.length, iAlignedSize);
                    cbToSend = cbPrefixed;
                }

                m_cbPost = cbToSend;

                return true;
            }

            return false;
        }
	}

	protected static class HttpCommand
	{
		public static final String ENCODING = "UTF-8";

		public static final String COMMAND_GET  = "GET";
		public static final String COMMAND_POST = "POST";

		public String m_sCommand = null;
		public String m_sTarget  = null;
		public String m_sVersion = null;
		public String m_sHeader  = null;

		public byte[] m_cbPost   = null;

		public boolean m_bEncrypted        = false;
		public boolean m_bDecryptionResult = true;
		public boolean m_bInputError       = false;

		protected static boolean m_bCancel = false;

		public HttpCommand(InputStream inputStream, String sKey)
		{
		    m_bCancel = false;
		    parseInput(inputStream);
		    
		    // Decrypt if a key was given
		    if (sKey != null && sKey.length() > 0)
		        decrypt(sKey);
		}

		public static void Cancel()
		{
		    m_bCancel = true;
		}
		
		protected void parseInput(InputStream inputStream)
		{
			ByteStreamHelper helper = new ByteStreamHelper(inputStream);
			String           sLine  = null;
			ByteArrayOutputStream postDataStream = new ByteArrayOutputStream();
			byte[] cbTemp = new byte[1024];
			int    iPostSize      = 0;
			int    iWaitAttempts  = 0;
			int    iReadAttempts  = 0;
			int    iAvailable     = 0;
			int    iContentLength = 0;

			Log.setLogStage(1);

			try
			{
			    iAvailable = helper.available();
                while (iAvailable == 0 && iWaitAttempts < 30 && sLine == null)
                {
                    Thread.sleep(100);

                    if (m_bCancel)
                        return;

                    iWaitAttempts++;
                    
                    iAvailable = helper.available();
                 
                    // After the first few waits try to read the request line each time
                    if (iWaitAttempts >= 5)
                        sLine = helper.readLine();
                }

				if (iWaitAttempts == 30)
					Log.d("WifiSync", "parseInput() - Timeout waiting for header");

				// Retrieve and parse the request line, which may be missing
				if (sLine == null)
				    sLine = helper.readLine();

				if (sLine != null)
				{
					String[] asParts = sLine.split(" ");
					if (asParts != null)
					{
						if (asParts.length >= 1)
							m_sCommand = asParts[0];
						if (asParts.length >= 2)
							m_sTarget = asParts[1];
						if (asParts.length >= 3)
							m_sVersion = asParts[2];
					}
				}

				Log.setLogStage(2);
				// Read the header lines
				sLine = helper.readLine();
				while ((sLine != null) && (sLine.length() > 0))
				{
					if ((m_sHeader == null) || (m_sHeader.length() == 0))
						m_sHeader = sLine;
					else
						m_sHeader += "\r\n" + sLine;

					sLine = helper.readLine();
				}

				Log.setLogStage(3);
				// Now retrieve the content length if any
				if (m_sHeader != null)
				{
					String[] asHeaderParts = m_sHeader.split("\r\n");
					int      iNumParts     = asHeaderParts.length;

					for (int i = 0; i < iNumParts; i++)
					{
						if (asHeaderParts[i].toUpperCase().startsWith("CONTENT-LENGTH:"))
						{
							iContentLength = Integer.parseInt(
									asHeaderParts[i].substring(15).trim());
							break;
						}
					}
				}

				Log.setLogStage(4);
				if (m_sCommand == null)
					Log.d("WifiSync", "parseInput() - m_sCommand is NULL");
				if (m_sTarget == null)
					Log.d("WifiSync", "parseInput() - m_sTarget is NULL");
				if (m_sVersion == null)
					Log.d("WifiSync", "parseInput() - m_sVersion is NULL");
				if (m_sHeader == null)
					Log.d("WifiSync", "parseInput() - m_sHeader is NULL");

				Log.setLogStage(5);
				iAvailable = helper.available();
				if ((0 == iAvailable) && (m_sCommand != null) &&
						m_sCommand.equalsIgnoreCase(COMMAND_POST))
				{
					iReadAttempts = 0;
					while ((iAvailable == 0) && (iReadAttempts < 60))
					{						
						Thread.sleep(1000);

						iReadAttempts++;
						iAvailable = helper.available();
					}
				}
				
				// Read the posted data
				Log.setLogStage(6);
				while (iAvailable > 0)
				{
					iPostSize = helper.read(cbTemp);
					postDataStream.write(cbTemp, 0, iPostSize);
					iAvailable = helper.available();

					iReadAttempts = 0;
					while ((iAvailable == 0) && (iContentLength > 0) &&
							(postDataStream.size() < iContentLength) &&
							(iReadAttempts < 60))
					{
						Thread.sleep(1000);

						iReadAttempts++;
						iAvailable = helper.available();						
					}
				}

				Log.setLogStage(7);
				// Set the post data array
				if ((0 != iContentLength) &&
						(iContentLength != postDataStream.size()))
				{
					Log.d("WifiSync", "parseInput() - WARNING!! Content length/post data size mismatch: " + iContentLength + " vs " + postDataStream.size());
				}				
				m_cbPost = postDataStream.toByteArray();
				
				Log.setLogStage(8);
			}
			catch(Exception e)
			{
				Log.e("WifiSync", "parseInput()", e);
				Log.d("WifiSync", "Expected Content-Length: " + iContentLength);
				if (postDataStream.size() > 0)
					Log.d("WifiSync", "Received: " + postDataStream.size() + " bytes");
				else
					Log.d("WifiSync", "Received: 0 bytes");

				Log.d("WifiSync", "Available: " + iAvailable);
                m_bInputError = true;
			}
			
			Log.setLogStage(0);
		}

		protected String getTargetLastPortion()
		{
			if (null != m_sTarget)
			{
				int iLastSlash = m_sTarget.lastIndexOf('/');
				if (iLastSlash >= 0)
				{
					return m_sTarget.substring(iLastSlash + 1);
				}

				return m_sTarget;
			}

			return null;
		}

		public String getPostAsString()
		{
			return getPostAsString(ENCODING);
		}
		public String getPostAsString(String sEncoding)
		{
			return getPostAsString(sEncoding, -1, -1);
		}
		public String getPostAsString(String sEncoding, int iOffset, int iLength)
		{
			String sPostData = null;

			try
			{
			    if ((m_cbPost != null) && 
			        (iLength == -1) &&
			        (iOffset == -1))
			    {  
	                // If the last byte is a NUL terminator then leave out all trailing NULs
	                if (m_cbPost[m_cbPost.length - 1] == 0)
	                {
	                    int iPos = m_cbPost.length - 1;
	                    while ((iPos >= 0) && (m_cbPost[iPos] == 0))
	                        iPos--;
	                    
	                    iPos++;
	                    
	                    iLength = iPos;    
	                    iOffset = 0;
	                }
			    }
				
				if ((iOffset < 0) || (iLength < 0))
					sPostData = new String(m_cbPost, sEncoding);
				else
					sPostData = new String(m_cbPost, iOffset, iLength, sEncoding);
			}
			catch(Exception e)
			{
				Log.e("WifiSync", "getPostAsString()", e);
			}

			return sPostData;
		}

        public int getPostBinaryLocation()
        {
            boolean bFound = false;
            int iLocation = 0;

            if (m_cbPost != null)
            {
                for (iLocation = 0; iLocation < m_cbPost.length; iLocation++)
                {
                    if (m_cbPost[iLocation] == 0)
                    {
                        bFound = true;
                        break;
                    }
                }
            }
            
            if (bFound == false)
                iLocation = -1;
            else
                iLocation++;

            return iLocation;            
        }
        
		public boolean decrypt(String sPassword)
		{
			byte[] cbDecrypted = null;
			byte[] cbSigArray  = new byte[4];
			
			m_bEncrypted = false;
			m_bDecryptionResult = true;

			if (m_cbPost != null)
			{
				Log.d("WifiSync", "decrypt() START");

				// If we have a large buffer check for our encrypted flag at the
				// start of the buffer
				int iDataSize = m_cbPost.length;
				if (iDataSize > ENCRYPTED_FLAG_BINARY.length)
				{
					m_bEncrypted = true;

					int i = 0;
			    	boolean bBinary = true;
					for (i = 0; i < ENCRYPTED_FLAG_BINARY.length; i++)
					{
						if (m_cbPost[i] != ENCRYPTED_FLAG_BINARY[i])
						{
							bBinary      = false;
							m_bEncrypted = false;
							break;
						}
					}

					if (m_bEncrypted == false)
					{
				    	bBinary      = false;
						m_bEncrypted = true;
		                for (i = 0; i < ENCRYPTED_FLAG.length; i++)
		                {
	                        if ((i >= iDataSize) || (m_cbPost[i] != ENCRYPTED_FLAG[i]))
	                        {
	                            m_bEncrypted = false;
	                            break;
	                        }
		                }
					}

					if (m_bEncrypted == true)
				    {
				        int iDataSizeNoSig = 0;
				        
				        if (bBinary == false)
				        {
    						// Everything is encrypted, so get the encrypted length by dividing
	    					// the current posted data array by 2 (since it was stored hex encoded)
		    				int iEncryptedLength = (iDataSize - ENCRYPTED_FLAG.length) / 2;
			    			byte[] cbEncrypted = new byte[iEncryptedLength];

				    		// Move each hex portion (2 characters each) to our cbEncrypted buffer
				    		// and set each bytes value by converting the string of hex characters to
				    		// a single byte value
					    	for (i = 0; i < cbEncrypted.length; i++)
						    	cbEncrypted[i] = hexToByte(m_cbPost[(i + ENCRYPTED_FLAG.length / 2) * 2], m_cbPost[(i + ENCRYPTED_FLAG.length / 2) * 2 + 1]);
						    m_cbPost = cbEncrypted;
						    
						    iDataSizeNoSig = m_cbPost.length;
				        }
				        else
				        {
				            int iEncryptedLength = iDataSize - ENCRYPTED_FLAG_BINARY.length;
				            byte[] cbEncrypted = new byte[iEncryptedLength];
				            System.arraycopy(m_cbPost, 4, cbEncrypted, 0, iEncryptedLength);
                            m_cbPost = cbEncrypted;
                            
                            iDataSizeNoSig = m_cbPost.length;
				        }

						cbDecrypted = AESEncrypt.decrypt(sPassword, m_cbPost, 0, iDataSizeNoSig);

						m_cbPost = cbDecrypted;

					    // Read the signature
					    Helper.CopyArray(m_cbPost, 0, cbSigArray.length, cbSigArray, 0);
					    
					    int iActualSig = Helper.swabInt(Helper.byteArrayToInt(cbSigArray, 0));

	                    int iCalcSig = 0;
	                    int iTmp = 0;
	                    
	                    for (i = 4; i < iDataSizeNoSig; i += 4)
	                    {
	                        iTmp = Helper.swabInt(Helper.byteArrayToInt(m_cbPost, i));
                            iCalcSig += iTmp;
	                    }
	                    
	                    // If the signature is good then remove it, otherwise we had an error
	                    if (iActualSig == iCalcSig)
	                    {
	                        byte[] cbStriped = new byte[iDataSizeNoSig - 4];
	                        System.arraycopy(m_cbPost, 4, cbStriped, 0, cbStriped.length);
                            m_cbPost = cbStriped;
	                    }
	                    else
	                    {
	                        m_bDecryptionResult = false;
	                    }
					}
				}

				Log.d("WifiSync", "decrypt() END");
			}

			return m_bDecryptionResult;
		}

		protected static byte hexToByte(byte b1, byte b2)
		{
			byte b = (byte) ((hexToByte(b1) << 4) | hexToByte(b2)); 
			return b;
		}

		protected static byte hexToByte(byte b)
		{
			if (b == '0') return 0x00;
			if (b == '1') return 0x01;
			if (b == '2') return 0x02;
			if (b == '3') return 0x03;
			if (b == '4') return 0x04;
			if (b == '5') return 0x05;
			if (b == '6') return 0x06;
			if (b == '7') return 0x07;
			if (b == '8') return 0x08;
			if (b == '9') return 0x09;
			if (b == 'A') return 0x0A;
			if (b == 'B') return 0x0B;
			if (b == 'C') return 0x0C;
			if (b == 'D') return 0x0D;
			if (b == 'E') return 0x0E;
			if (b == 'F') return 0x0F;
			if (b == 'a') return 0x0A;
			if (b == 'b') return 0x0B;
			if (b == 'c') return 0x0C;
			if (b == 'd') return 0x0D;
			if (b == 'e') return 0x0E;
			if (b == 'f') return 0x0F;
			return b;
		}
	}

	protected static class HttpStreamHelper
	{
		protected InputStream         m_stream       = null;
		protected ByteArrayOutputStream m_buffer       = new ByteArrayOutputStream();
		protected int                 m_iPos         = 0;
		protected int                 m_iCount       = 0;
		protected byte[]              m_cbData       = null;

		public HttpStreamHelper(InputStream stream)
		{
			m_stream = stream;
		}

		protected void readToBuffer()
		{
			// Just exit if we don't have a stream
			if (null == m_stream) return;

			byte[] cbBuffer = new byte[1024];
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int iRead = 0;

			try
			{
				if (null != m_cbData)
					buffer.write(m_cbData, m_iPos, m_cbData.length - m_iPos);

				iRead = m_stream.read(cbBuffer);
				if (iRead > 0) buffer.write(cbBuffer, 0, iRead);

				m_buffer = buffer;
				m_cbData = m_buffer.toByteArray();
				m_iCount = m_cbData.length;
				m_iPos   = 0;
			}
			catch(IOException ie)
			{
				Log.e("WifiSync", "HttpStreamHelper.readToBuffer()", ie);
			}
		}

		public String readLine()
		{
			String sRet = null;
			int    iEnd = -1;

			// First find the next \r, \n or \r\n
			for (int i = m_iPos; i < m_iCount; i++)
			{
				if ((m_cbData[i] == '\r') ||
						(m_cbData[i] == '\n'))
				{
					if (m_iPos == i)
						sRet = "";
					else
						sRet = new String(m_cbData, m_iPos, i - m_iPos);

					iEnd = i + 1;
					if (iEnd < m_iCount)
					{
						// A \r\n pair ends the line as one terminator
						if (m_cbData[i] == '\r')
						{
							if (m_cbData[i + 1] == '\n')
								iEnd = i + 2;
						}
					}

					break;
				}
			}

			if (iEnd >= 0)
				m_iPos = iEnd;

			return sRet;
		}

		public int read(byte[] cbData)
		{
			int iRet  = cbData.length;
			int iTemp = m_iCount - m_iPos;

			if (iTemp < iRet)
				iRet = iTemp;

			System.arraycopy(m_cbData, m_iPos, cbData, 0, iRet);

			m_iPos += iRet;

			return iRet;
		}

		public int available()
		{
			return m_iCount - m_iPos;
		}
	}

	protected static class ByteStreamHelper
	{
		protected byte[] m_cbData = null;
		protected int    m_iPos   = 0;
		protected int    m_iCount = 0;

		public ByteStreamHelper(byte[] cbData)
		{
			m_cbData = cbData;
			m_iPos   = 0;
			if (m_cbData != null)
				m_iCount = m_cbData.length;
			else
				m_iCount = 0;
		}

		public ByteStreamHelper(InputStream inputStream)
		{
			this(getBytesFromInputStream(inputStream));
		}

		public static byte[] getBytesFromInputStream(InputStream inputStream)
		{
			byte[] cbResponse = null;
			byte[] cbTemp = null;

			if (null == inputStream)
			{
				Log.d("WifiSync", "getBytesFromInputStream() failed, null stream");
				return cbResponse;
			}

			cbTemp = new byte[1024];
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			int iRead = 0;
			int iAvailable = 0;
			int iAttempts = 0;
			boolean bFoundHeader = true;

			try
			{
				Log.d("WifiSync", "Retrieving data from input stream");				
				iAvailable = inputStream.available();
				iAttempts  = 0;
				while ((iAvailable == 0) && (iAttempts < 60))
				{
					Thread.sleep(100);

					iAttempts++;
					iAvailable = inputStream.available();				 
				}

				if (iAttempts == 60)
				{
					Log.d("WifiSync", "getBytesFromInputStream() - Timeout waiting for header");
					bFoundHeader = false;
				}
				
				// Retrieve the first chunk of data from the stream
				Log.d("WifiSync", "Retrieving some data from stream");
				iRead = inputStream.read(cbTemp, 0, cbTemp.length);
                Log.d("WifiSync", "Read " + iRead + " bytes so far");

				int iPostDataPos   = -1;
				int iContentLength = -1;
				int iPostDataSize  = 0;
				int iNewLines      = 0;
				while (iRead > 0)
				{
				    outputStream.write(cbTemp, 0, iRead);
				    
				    iAvailable = inputStream.available();
				    
				    if (iPostDataPos == -1)
				    {
				        // Look for the blank line that ends the header
				        Log.d("WifiSync", "Finding header");
				        
				        for (int i = 0; i < iRead; i++)
				        {
				            if ((cbTemp[i] == 13) || (cbTemp[i] == 10))
				            {
				                iNewLines++;

				                // Check for \r\n and skip it
				                if (((i + 1) < iRead) && (cbTemp[i] == 13) && (cbTemp[i + 1] == 10))
				                    i++;
				            }
				            else
				            {
				                iNewLines = 0;
				            }
				                
				            if (iNewLines >= 2)
				            {
				                iPostDataPos = i + 1;
				                break;
				            }
				        }

				        if (iPostDataPos >= 0)
				        {
                            String sHeader = new String(outputStream.toByteArray(), 0, iPostDataPos);
                            Log.d("WifiSync", "End of header at position " + iPostDataPos + "\r\n" + sHeader);
                            
                            int iContentStart = sHeader.toUpperCase().indexOf("CONTENT-LENGTH:");
                            if (iContentStart >= 0)
                            {
                                int j;
                                for (j = iContentStart; j < sHeader.length(); j++)
                                {
                                    if (sHeader.charAt(j) == '\r' || sHeader.charAt(j) == '\n')
                                        break;
                                }
                                
                                if (j >= sHeader.length())
                                    j = 0;
                                
                                if (j >= 0)
                                {
                                    iContentStart += 15;
                                    String sLength = sHeader.substring(iContentStart, j).trim();
                                    iContentLength = Integer.parseInt(sLength);
                                    
                                    Log.d("WifiSync", "Content-Length: " + iContentLength);
                                }
                            }
				        }
				        else
				        {
				            Log.d("WifiSync", "Failed to find end of header");
				        }
				    }

				    Log.d("WifiSync", "Read " + iRead + " bytes (" + iAvailable + " available)");
				    
                    if (iContentLength > 0)
                        iPostDataSize = outputStream.size() - iPostDataPos;

                    // Stop once nothing more is waiting and all of the expected post data is in
                    if ((iAvailable <= 0) &&
                    	((bFoundHeader == true) || (iRead != cbTemp.length)) &&
				        ((iContentLength <= 0) || (iPostDataSize >= iContentLength)))
                    {
                        iRead = 0;
                    }
				    else
			        {
                        iRead = inputStream.read(cbTemp, 0, cbTemp.length);
			        }
				}

				Log.d("WifiSync", "Input stream size: " + outputStream.size() + ", PostDataSize=" + iPostDataSize + ", ContentLength=" + iContentLength);

			}
			catch(Exception e)
			{
				Log.e("WifiSync", "getBytesFromInputStream()", e);
				Log.d("WifiSync", "Output length: " + outputStream.size());
			}

			return outputStream.toByteArray();
		}

		public String readLine()
		{
			String sRet = null;
			int    iEnd = -1;

			// First find the next \r, \n or \r\n
			for (int i = m_iPos; i < m_iCount; i++)
			{
				if ((m_cbData[i] == '\r') ||
						(m_cbData[i] == '\n'))
				{
					if (m_iPos == i)
						sRet = "";
					else
						sRet = new String(m_cbData, m_iPos, i - m_iPos);

					iEnd = i + 1;
					if (iEnd < m_iCount)
					{
						// A \r\n pair ends the line as one terminator
						if (m_cbData[i] == '\r')
						{
							if (m_cbData[i + 1] == '\n')
								iEnd = i + 2;
						}
					}

					break;
				}
			}

			if (iEnd >= 0)
				m_iPos = iEnd;

			return sRet;
		}

		public int read(byte[] cbData)
		{
			int iRet  = cbData.length;
			int iTemp = m_iCount - m_iPos;

			if (iTemp < iRet)
				iRet = iTemp;

			System.arraycopy(m_cbData, m_iPos, cbData, 0, iRet);

			m_iPos += iRet;

			return iRet;
		}

		public int available()
		{
			return m_iCount - m_iPos;
		}
	}
}
