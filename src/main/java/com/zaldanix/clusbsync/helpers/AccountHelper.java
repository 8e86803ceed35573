/*
 * Supplies the app's account type and name, and passes account operations through to
 * ContactAccountUtils, with the default account added on a background AsyncTask. The type and name
 * are read from a Context on first use and then cached in static fields for the rest of the
 * process.
 */
package com.zaldanix.clusbsync.helpers;

import android.content.Context;
import android.os.AsyncTask;

import com.zaldanix.clusbsync.AndroidAccount;
import com.zaldanix.clusbsync.R;

import java.lang.ref.WeakReference;

public class AccountHelper
{
    private static final String TAG = "AccountHelper";

    /**
     * Filled on the first call and never reset, so later calls ignore their Context argument.
     */
    private static String ACCOUNT_NAME = null;
    private static String ACCOUNT_TYPE = null;
    
    public static String getAccountType(Context context)
    {
    	if (ACCOUNT_TYPE == null)
    		ACCOUNT_TYPE = context.getPackageName();
    	return ACCOUNT_TYPE;
    }

    public static String getAccountName(Context context)
    {
    	if (ACCOUNT_NAME == null)
    		ACCOUNT_NAME = context.getString(R.string.app_name);
    	return ACCOUNT_NAME;
    }

    public static boolean addDefaultAccount(Context context)
    {
    	new AddDefaultAccountTask(context).execute();
        // Returns as soon as the task is queued; it does not report whether the account was
        // actually added.
        return true;
    }

    public static AndroidAccount getDJOAccount(Context context)
    {
    	return ContactAccountUtils.getDJOAccount(context);
    }
    
    private static class AddDefaultAccountTask extends AsyncTask<Void, Void, Void>
    {
    	/**
    	 * A weak reference lets the Context be collected while the task waits; if that happens,
    	 * getContext returns null and null is passed on.
    	 */
    	private WeakReference<Context> m_context = null;
    	
        public AddDefaultAccountTask(Context context)
        {
        	m_context = new WeakReference<Context>(context);
        }
        
        private Context getContext()
        {
        	return m_context.get();
        }
        
		@Override
		protected Void doInBackground(Void... arg0) 
		{
			try
			{
				// Exceptions from the add are only logged, so a failure is invisible to the caller
				// of addDefaultAccount.
				ContactAccountUtils.addDefaultAccount(getContext());
			}
			catch (Exception e)
			{
				Log.e(TAG, "AddDefaultAccountTask.doInBackground()", e);
			}
			
			return null;
		}
    }

    public static void updateAccountFlags(Context context)
    {
    	ContactAccountUtils.updateAccountFlags(context);
    }
    
    public static void logAccountInfo(Context context)
    {
    	ContactAccountUtils.logAccountInfo(context);
    }
}
