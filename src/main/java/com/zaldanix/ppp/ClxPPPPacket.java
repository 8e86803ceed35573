package com.zaldanix.ppp;

import com.zaldanix.clusbsync.helpers.Log;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class ClxPPPPacket
{
    public static final String TAG = "ClxPPPPacket";

    public static final int PACKETTYPE_UNKNOWN = 0;
    public static final int PACKETTYPE_ID      = 1;
    public static final int PACKETTYPE_DATA    = 2;
    public static final int PACKETTYPE_OTHER   = 3;
    
    // Used to see if compressed PPP data
    protected final static byte[] COMPRESSED_FLAG = {0x0F,0x1E,0x2D,0x3D};

    public String m_sPacketName       = "";
    public Date   m_dLastUpdated      = null;
    public byte[] m_cbData            = null;
    public boolean m_bListPacket      = false;

    public ClxPPPPacketHeader m_cPacketHeader = null;

    // Used to parse the amount of data read into the buffer
    public int m_iReadPos             = 0;
    protected int m_iPendingSize      = 0;

    // All pending data to be added to this packet
    public Vector<ClxPPPData> m_cPendingData    = null;

    // Type of PPP packet this is
    public int m_iPacketType = PACKETTYPE_UNKNOWN;

    // Get the size of the data read into this packet
    // bPending is true if the size we need to return is about any data added to
    // the packet
    public int GetPacketSize(boolean bPending)
    {
        int iSize = 0;

        if (bPending == false)
        {
            if (m_cbData != null)
                iSize = m_cbData.length - 4; // Don't count the first 4 bytes
        }
        else
        {
            iSize = m_iPendingSize;
            if (m_cPacketHeader != null)
                iSize += m_cPacketHeader.GetDataSize();
        }

        return iSize;
    }

    // Get the first element in the array of data if it exists
    public ClxPPPData GetFirstPPPData()
    {
        ReadPacketHeader();
        return GetNextPPPData();
    }

    // Get next element in the array of data if it exists
    public ClxPPPData GetNextPPPData()
    {
        if (m_iReadPos + ClxPPPData.HEADER_SIZE < m_cbData.length)
        {
            ClxPPPData cData = new ClxPPPData();
            cData.ConvertFromBytes(m_cbData, m_iReadPos);

            // Go to the next header
            m_iReadPos += cData.GetDataSize();

            return cData;
        }

        return null;
    }

    // Read the header information and move m_iReadPos to the correct position
    // for the first data element
    public void ReadPacketHeader()
    {
        if (m_cPacketHeader == null)
            m_cPacketHeader = new ClxPPPPacketHeader();
        
        m_cPacketHeader.ConvertFromBytes(m_cbData);
        m_iReadPos = m_cPacketHeader.GetDataSize();
    }

    // Add a piece of data to this packet that we will send in a PPP data array
    public void AddPPPData(ClxPPPData cData)
    {
        if (m_cPendingData == null)
        {
            m_cPendingData = new Vector<ClxPPPData>();
            m_iPendingSize = 0;
        }

        // Add the data to the vector
        m_cPendingData.addElement(cData);

        // Add the size of the data added so its easier to create the buffer
        m_iPendingSize += cData.GetDataSize();
    }

    // Return the data to be sent based on those items added using AddPPPData
    // Specifying bCompress = true will compress the PPP data using zlib
    public byte[] GetPendingBuffer(int iExpandedBy, boolean bCompress)
    {
        byte[] cbTemp   = null;
        byte[] cbCompressed = null;
        int iElements   = m_cPendingData.size();
        int iPos        = m_cPacketHeader.GetDataSize();

        if(bCompress)
        {
            int iSizeMax     = 0;
            int iSize        = 0;
            byte[] cbCompressBuffer = null;
            
            // First we need to find the max size of a single item
            for(int iLoop = 0;iLoop < iElements;iLoop++)
            {
                ClxPPPData cPPPData = m_cPendingData.elementAt(iLoop);
                if (cPPPData.GetDataSize() > iSizeMax)
                    iSizeMax = cPPPData.GetDataSize();
            }
            
            // Create the buffer used to get data to compress in
            cbCompressBuffer = new byte[iSizeMax];

            // Now we can compress the result
            try
            {
                ByteArrayOutputStream cZlibBuffer = new ByteArrayOutputStream();
                Deflater    cDeflate = new Deflater();
                ByteArrayOutputStream    cByteArray   = new ByteArrayOutputStream();

                // Loop through all and copy them to a normal buffer
                // NOTE: This uses a lot of extra memory, should find a more CPU efficient
                //       way to do this but for now this will do
                for(int iLoop = 0;iLoop < iElements;iLoop++)
                {
                    ClxPPPData cPPPData = m_cPendingData.elementAt(iLoop);
                    cPPPData.ConvertToBytes(cbCompressBuffer, 0);
                    cByteArray.write(cbCompressBuffer, 0, cPPPData.GetDataSize());
                }

                // Compress the data
                cDeflate.setInput(cByteArray.toByteArray());
                cDeflate.finish();
                iSize = cDeflate.deflate(cbCompressBuffer, 0, iSizeMax);

                // Write all of the compressed data
                while(iSize > 0)
                {
                    cZlibBuffer.write(cbCompressBuffer, 0, iSize);
                    iSize = cDeflate.deflate(cbCompressBuffer, 0, iSizeMax);
                }

                // Get the compressed data into its own array
                cbCompressed = cZlibBuffer.toByteArray();
            }
            catch(Exception e)
            {
                Log.e(TAG, "ClxPPPPacket.GetPendingBuffer() failed to compress data", e);
            }

            // Size of the buffer to send
            int iBufferSize = iExpandedBy;
            iBufferSize += cbCompressed.length;   // Size of data
            iBufferSize += iPos;                  // Size of the header
            iBufferSize += 8;               // COMPRESSED_FLAG + iDataSize
            
            // Make the buffer size a multiple of 16
            iBufferSize += 16-(iBufferSize%16);

            cbTemp = new byte[iBufferSize];

            // Now that we have compressed the data we can finally create
            // the buffer that we are going to send
            m_cPacketHeader.m_sVersion = "2.0";
        }
        else
        {
            int iBufferSize = iExpandedBy;
            iBufferSize += GetPacketSize(true); // Size of m_cPacketHeader + data

            // Create the PPP Buffer and set the defaults
            cbTemp            = new byte[iBufferSize];
            m_cPacketHeader.m_sVersion = "1.0";
        }

        // Write the header into the PPP Buffer
        m_cPacketHeader.ConvertToBytes(cbTemp);
        
        if(bCompress)
        {
            // Set the compressed flag
            for(int iLoop = 0;iLoop < 4;iLoop++)
                cbTemp[iLoop + iPos] = COMPRESSED_FLAG[iLoop];
            iPos += 4;

            // Accomidate for compression by adding in the original size
            Helper.intToByteArray(Helper.swabInt(m_iPendingSize), cbTemp, iPos);
            iPos += 4;
        }

        // Copy in the compressed data, or each data element if not compressing
        if (bCompress)
            Helper.CopyArray(cbCompressed, 0, cbCompressed.length, cbTemp, iPos);
        else
        {
            // Copy in the big array of data
            for(int iLoop = 0;iLoop < iElements;iLoop++)
            {
                ClxPPPData cPPPData = m_cPendingData.elementAt(iLoop);
                cPPPData.ConvertToBytes(cbTemp, iPos);
                iPos += cPPPData.GetDataSize();
            }
        }

        return cbTemp;
    }
    
    // Decompress if this is compressed data
    public boolean Decompress()
    {
        // Be sure this is a data packet
        if (m_iPacketType != PACKETTYPE_DATA)
            return false;
        
        ReadPacketHeader();
        
        // Only continue if this packet is version 2 or grater
        // because compress was not used in version 1
        if ((int)Double.parseDouble(m_cPacketHeader.m_sVersion) >= 2)
        {
            // Look where we should be to check for the compression byte
            int iPos = m_cPacketHeader.GetDataSize();
            boolean bCompressed = true;
            for (int iLoop = 0;iLoop < 4;iLoop ++)
            {
                if (m_cbData[iLoop+iPos] != COMPRESSED_FLAG[iLoop])
                {
                    bCompressed = false;
                    break;
                }
            }
                    
            // If we have the compressed flag then 
            if (bCompressed)
            {
                m_iReadPos += 4;
                
                // Get the size of the uncompressed buffer
                int iSize = Helper.byteArrayToInt(m_cbData, m_iReadPos);
                iSize = Helper.swabInt(iSize);
                m_iReadPos += 4;
                
                if (iSize < 0 || iSize > Integer.MAX_VALUE - iPos)
                {
                    Log.d(TAG,"WARNING!! Invalid uncompressed size in packet data!");
                    return bCompressed;
                }
                
                // Create the decompressor and get the size from the array
                Inflater cInflater = new Inflater();
                cInflater.setInput(m_cbData, m_iReadPos, m_cbData.length-m_iReadPos);

                // Decompress in pieces so memory only grows with the data actually
                // inflated, never beyond the uncompressed size given in the packet
                int iCompressed = 0;                
                ByteArrayOutputStream cInflated = new ByteArrayOutputStream();
                try 
                {
                    byte[] cbChunk = new byte[4096];
                    while (iCompressed < iSize && !cInflater.finished())
                    {
                        int iRead = cInflater.inflate(cbChunk, 0, Math.min(cbChunk.length, iSize - iCompressed));
                        if (iRead <= 0)
                            break;
                        cInflated.write(cbChunk, 0, iRead);
                        iCompressed += iRead;
                    }
                    cInflater.end ();
                } 
                catch (Exception e) 
                {
                    iCompressed = -1;
                }
            
                // Make sure decompression finished OK
                if (iCompressed > 0)
                {
                    // Allocate enough space for the packet name/size and the uncompressed
                    // data
                    byte[] cUncompressedBuffer = new byte[iPos + iCompressed];
                    
                    // Copy in the PPP packet header information
                    for(int iLoop = 0;iLoop < iPos;iLoop++)
                        cUncompressedBuffer[iLoop] = m_cbData[iLoop];
                    
                    // Copy in the uncompressed data
                    byte[] cbInflated = cInflated.toByteArray();
                    System.arraycopy(cbInflated, 0, cUncompressedBuffer, iPos, iCompressed);
                    m_cbData = cUncompressedBuffer;
                }
                else
                {
                    Log.d(TAG,"WARNING!! Failed to decompress packet data!");
                }
            }
            
            return bCompressed;
        }
        
        return false;
    }
}
