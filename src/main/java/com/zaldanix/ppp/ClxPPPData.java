package com.zaldanix.ppp;

/**
 * One record of a PPP data packet. A packet holds the packet header, then a command row, a
 * header row and the records, each as a ClxPPPData.
 *
 * Layout (integers little-endian like the rest of the packet):
 *   0..3    type, ASCII, zero padded ("A", "D", "T", "M", ... or blank)
 *   4..5    data flag (2 = resend request, 4 = append)
 *   6..7    data type (1 = text in the platform charset, 3 = UTF-8 text)
 *   8..11   data size, the number of data bytes
 *   12..    data, followed by a zero byte
 */
public class ClxPPPData
{
	public static final int HEADER_SIZE = 12;

	public String m_sType     = "";
	public int    m_iDataFlag = 0;
	public int    m_iDataType = 0;
	public int    m_iDataSize = 0;
	public byte[] m_cbData    = null;

	// Size of this record in the packet: header, data and the terminating zero
	public int GetDataSize()
	{
		return HEADER_SIZE + m_iDataSize + 1;
	}

	// Read the record that starts at iPos
	public void ConvertFromBytes(byte[] cbData, int iPos)
	{
		m_sType     = ClxPPPPacketHeader.ReadString(cbData, iPos, 4);
		m_iDataFlag = ReadShort(cbData, iPos + 4);
		m_iDataType = ReadShort(cbData, iPos + 6);
		m_iDataSize = Helper.swabInt(Helper.byteArrayToInt(cbData, iPos + 8));

		// The data can't run past the end of the buffer
		int iAvailable = cbData.length - (iPos + HEADER_SIZE);
		if (m_iDataSize < 0 || m_iDataSize > iAvailable)
			m_iDataSize = Math.max(iAvailable, 0);

		m_cbData = new byte[m_iDataSize];
		Helper.CopyArray(cbData, iPos + HEADER_SIZE, m_iDataSize, m_cbData, 0);
	}

	// Write the record at iPos; the buffer must hold GetDataSize() bytes from there
	public void ConvertToBytes(byte[] cbData, int iPos)
	{
		ClxPPPPacketHeader.WriteString(m_sType, cbData, iPos, 4);
		WriteShort(m_iDataFlag, cbData, iPos + 4);
		WriteShort(m_iDataType, cbData, iPos + 6);
		Helper.intToByteArray(Helper.swabInt(m_iDataSize), cbData, iPos + 8);

		if (m_cbData != null)
			Helper.CopyArray(m_cbData, 0, m_iDataSize, cbData, iPos + HEADER_SIZE);
		cbData[iPos + HEADER_SIZE + m_iDataSize] = 0;
	}

	protected static int ReadShort(byte[] cbData, int iPos)
	{
		return (cbData[iPos] & 0xff) | ((cbData[iPos + 1] & 0xff) << 8);
	}

	protected static void WriteShort(int iValue, byte[] cbData, int iPos)
	{
		cbData[iPos]     = (byte)(iValue & 0xff);
		cbData[iPos + 1] = (byte)((iValue >> 8) & 0xff);
	}
}
