package com.zaldanix.ppp;

import java.util.Date;

/**
 * Status packet returned by the web service (Status.aspx): the login result and the times the
 * service reports. Filled in by ClxPPPHostService.GetStatusPacket().
 */
public class ClxPPPStatus
{
	// One of the ClxPPPHostService.LOGONRESULT_ codes
	public int m_iLoginResult = ClxPPPHostService.LOGONRESULT_SUCCESS;

	// How often the service wants to be polled
	public int m_iPollingIncrement = 0;

	// Time the last packet file was changed on the service; 0 until the status is read
	public Date m_dtLastFileUpdatedTime = new Date(0);

	// Server time (UTC)
	public Date m_dtServerTimeUTC = new Date(0);
}
