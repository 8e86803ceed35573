package com.zaldanix.clusbsync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a short toast with either the total record count or the progress through those records.
 */
public class StcToastThread extends Thread
{
	private Context mContext;
	private long mCnt = -1;
	private long mCurRecord = -1;
	public StcToastThread(Context context, long nCnt)
	{
		this.mContext = context;
		this.mCnt = nCnt;
	}
	
	public void setCurRec(long nCurRec)
	{
		this.mCurRecord = nCurRec;
	}

	public void run()
	{
		// Any exception while posting the toast is ignored. A toast needs a thread with a Looper, so
		// it is made on the main thread.
		try
		{
			String sMessage;
			// A negative current record means none has been set yet, so only the total is shown,
			// e.g. "Processing record 3 / 10" otherwise.
			if(this.mCurRecord < 0)
				sMessage = "Update " + Long.toString(this.mCnt) + " event records";
			else
				sMessage = "Processing record " + Long.toString(this.mCurRecord) + " / " + Long.toString(this.mCnt);
			
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				public void run()
				{
					Toast.makeText(StcToastThread.this.mContext, sMessage, Toast.LENGTH_SHORT).show();
				}
			});
		}
		catch(Exception e)
		{}
	}
}
