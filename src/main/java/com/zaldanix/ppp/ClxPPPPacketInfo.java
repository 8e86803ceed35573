package com.zaldanix.ppp;

import java.util.Date;

/**
 * Contents of an ID packet (and of the flag packet), which tells the other side who wrote the
 * packets and what it supports. ClxPPPHostService writes and reads it as one line of tab
 * separated fields, in this order: app, id1, id2, max packet size, conduits, last sync date,
 * record count, display name, HH, excluded categories, supported version, required version,
 * product code, registered.
 */
public class ClxPPPPacketInfo
{
	// Application name, such as "Android" or "OUTLOOK"
	public String  m_sApp                = "";
	// Device ID
	public String  m_sID1                = "";
	// Second ID, blank if not used
	public String  m_sID2                = "";
	// Largest packet this side accepts, in bytes
	public int     m_iMaxPacketSize      = 0;
	// Record types this side syncs ('A', 'D', 'T', 'M', ...)
	public String  m_sConduits           = "";
	public Date    m_dtLastSyncDate      = null;
	public int     m_iRecordCount        = 0;
	public String  m_sDisplayName        = "";
	// True if this side is a handheld
	public boolean m_bHH                 = false;
	public String  m_sExcludedCategories = "";
	// Protocol versions: 2 adds compression and per-type packets, 3 adds AES encryption
	public int     m_iSupportedVersion   = 1;
	public int     m_iRequiredVersion    = 1;
	public String  m_sProductCode        = "";
	public boolean m_bRegistered         = false;

	/**
	 * Two packet infos are the same side when app and both IDs match (packet names are
	 * upper-cased, so case is ignored).
	 */
	@Override
	public boolean equals(Object oOther)
	{
		if (!(oOther instanceof ClxPPPPacketInfo))
			return false;

		ClxPPPPacketInfo cOther = (ClxPPPPacketInfo)oOther;
		return m_sApp.equalsIgnoreCase(cOther.m_sApp)
			&& m_sID1.equalsIgnoreCase(cOther.m_sID1)
			&& m_sID2.equalsIgnoreCase(cOther.m_sID2);
	}
}
