package com.zaldanix.clusbsync;

/**
 * An Android account (a contacts account, or a calendar) that records can be synced to, as
 * listed by ContactsSync.getContactAccounts() and CalendarSync.getCalendarAccounts().
 */
public class AndroidAccount
{
	// Calendar id for calendars, 0 for contact accounts, -1 for "do not synchronize"
	public long    m_lID           = 0;
	// Name shown to the user
	public String  m_sDisplayName  = null;
	public String  m_sAccountName  = null;
	public String  m_sAccountType  = null;
	// 1 for a contacts account, 2 for a calendar, 0 for an account found by AccountManager
	public int     m_iType         = 0;
	// Records the account holds, filled in when the caller asks for counts
	public long    m_lRecordCount  = 0;
	// False for calendars that can only be read
	public boolean m_bWritable     = true;

	public AndroidAccount(long lID, String sDisplayName, String sAccountName, String sAccountType, int iType)
	{
		m_lID          = lID;
		m_sDisplayName = sDisplayName;
		m_sAccountName = sAccountName;
		m_sAccountType = sAccountType;
		m_iType        = iType;
	}
}
