package com.zaldanix.ppp;

import java.util.Date;

/**
 * Header at the start of every data packet, before its ClxPPPData records.
 *
 * Layout (HEADER_SIZE bytes, integers little-endian like the rest of the packet):
 *   0..3    header size (HEADER_SIZE)
 *   4..11   version, ASCII, zero padded ("1.0" plain, "2.0" compressed records follow)
 *   12..31  sync time, ASCII "yyyy-MM-dd HH:mm:ss" in UTC, zero padded
 */
public class ClxPPPPacketHeader
{
	public static final int HEADER_SIZE  = 32;

	protected static final int POS_SIZE     = 0;
	protected static final int POS_VERSION  = 4;
	protected static final int LEN_VERSION  = 8;
	protected static final int POS_SYNCTIME = 12;
	protected static final int LEN_SYNCTIME = 20;

	public String m_sVersion  = "1.0";
	public Date   m_dSyncTime = null;

	// Size of the header in the packet, the records start right after it
	public int GetDataSize()
	{
		return HEADER_SIZE;
	}

	// Read the header from the start of a packet buffer
	public void ConvertFromBytes(byte[] cbData)
	{
		m_sVersion = ReadString(cbData, POS_VERSION, LEN_VERSION);
		String sSyncTime = ReadString(cbData, POS_SYNCTIME, LEN_SYNCTIME);
		m_dSyncTime = Helper.ConvertDate(sSyncTime, Helper.FORMAT_CLFORMAT, true);
	}

	// Write the header to the start of a packet buffer
	public void ConvertToBytes(byte[] cbData)
	{
		Helper.intToByteArray(Helper.swabInt(HEADER_SIZE), cbData, POS_SIZE);
		WriteString(m_sVersion, cbData, POS_VERSION, LEN_VERSION);
		WriteString(Helper.ConvertDate(m_dSyncTime, Helper.FORMAT_CLFORMAT, true), cbData, POS_SYNCTIME, LEN_SYNCTIME);
	}

	// Reads a zero padded ASCII field
	protected static String ReadString(byte[] cbData, int iPos, int iLength)
	{
		int iEnd = iPos;
		while ((iEnd < iPos + iLength) && (iEnd < cbData.length) && (cbData[iEnd] != 0))
			iEnd++;

		return new String(cbData, iPos, iEnd - iPos);
	}

	// Writes a zero padded ASCII field, cut to the field length
	protected static void WriteString(String sValue, byte[] cbData, int iPos, int iLength)
	{
		for (int iLoop = 0; iLoop < iLength; iLoop++)
			cbData[iPos + iLoop] = 0;

		if (sValue != null)
		{
			byte[] cbValue = sValue.getBytes();
			Helper.CopyArray(cbValue, 0, Math.min(cbValue.length, iLength), cbData, iPos);
		}
	}
}
