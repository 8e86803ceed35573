package com.zaldanix.clusbsync.helpers;

public class ClxThread extends Thread
{
	public boolean  m_bCancel   = false;
	
	// Call Cancel() to stop the thread
	public void Cancel()
	{
		// Only sets the flag; the thread itself must check m_bCancel.
		m_bCancel = true;
	}
}
