package com.zaldanix.clusbsync.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/*
 * Shows a toast with the record processing progress.
 */
public class StcToastThread extends Thread
{
	private Context mContext;
	private long mCnt = 0;
	/**
	 * A value of -1 means no record is set, and run then shows the total-count message instead.
	 */
	private long mCurRecord = -1;

	public StcToastThread(Context context, long cnt)
	{
		mContext = context;
		mCnt = cnt;
	}
	
	public void setCurRec(long curRec)
	{
		mCurRecord = curRec;
	}
	
	@Override
	public void run()
	{
		// Any exception while posting the toast is ignored. A toast needs a thread with a Looper, so
		// it is made on the main thread.
		try
		{
			String m;
			
			if (mCurRecord < 0)
			{
				m = "Update " + Long.toString(mCnt) + " event records";
			}
			else
			{
				m = "Processing record " + Long.toString(mCurRecord) + " / " + Long.toString(mCnt);
			}
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				public void run()
				{
					Toast.makeText(	mContext, m, Toast.LENGTH_SHORT).show();
				}
			});
		}
		catch (Exception ex)
		{
			// Failures are ignored
		}
	}
}
