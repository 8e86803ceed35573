/*
 * Sets up, looks up, logs and refreshes the device account of the app's own type that contact and
 * calendar sync run under. Each method fetches accounts of the type given by
 * AccountHelper.getAccountType and works only on the first one returned. addDefaultAccount creates
 * that account when none exists and turns on automatic sync for contacts, and for calendars when
 * the calendar feature is on. updateAccountFlags reapplies the same sync flags to an account that
 * already exists. Each method catches its own exceptions and logs them instead of throwing.
 */
package com.zaldanix.clusbsync.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.zaldanix.clusbsync.AndroidAccount;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.sync.CalendarSync;

/**
 * These methods are used to create and configure the account we need for sync
 *
 */
public class ContactAccountUtils {
	public static final String TAG = "ContactAccountUtils";
    
    /**
     * Returns true once an account of our type exists or has been added. Returns false without
     * touching accounts when neither the contact nor the calendar feature is supported, or when
     * the lookup or the account creation throws.
     */
    public static boolean addDefaultAccount(Context context)
    {
    	boolean bReturn = false;
    	
    	if(DejaLink.isDJOContactAccountSupported() == false && DejaLink.isDJOCalendarAccountSupported() == false)
    		return(false);
    	
		try
		{
			// Get the account of our type
	    	AccountManager objAccountMgr = AccountManager.get(context);
			Account[] aAccounts = objAccountMgr.getAccountsByType(AccountHelper.getAccountType(context));
			
    		Account objAccount = null;
	    	if (aAccounts == null || aAccounts.length == 0) 
	    	{
	    		// The new account is named after the app_name string resource, and the null
	    		// password and null extras mean no credentials are stored with it.
	    		objAccount = new Account(context.getString(R.string.app_name), AccountHelper.getAccountType(context));

	    		objAccountMgr.addAccountExplicitly(objAccount, null, null);
	    		// Once the account is available, later failures still report success
	    		bReturn = true;
	    		
	    		Log.d(TAG, "addDefaultAccount() - Added account");	    		
	    	}
	    	else
	    	{
	    		// With several accounts of the type, only the first one returned is configured.
	    		objAccount = aAccounts[0];
	    		bReturn = true;
	    		Log.d(TAG, "addDefaultAccount() - Account already exists");
	    	}

    		if(DejaLink.isDJOCalendarAccountSupported())
    		{
    			// Create the DJO calendar if needed
    			CalendarSync.createDJOCalendar(context);
    		}
    		
    		// Enable sync of contacts
    		ContentResolver.setIsSyncable(objAccount, ContactsContract.AUTHORITY, 1);
    		// A syncable value of 1 marks the account as syncable for the contacts authority.
    		// Automatic sync also depends on the device-wide master sync setting, which
    		// logAccountInfo reports.
    		ContentResolver.setSyncAutomatically(objAccount, ContactsContract.AUTHORITY, true);
    		
    		if(DejaLink.isDJOCalendarAccountSupported())
    		{
	    		Log.d(TAG, "addDefaultAccount() Enabling calendar account sync");
	    		// Enable sync of calendars
	    		ContentResolver.setIsSyncable(objAccount, CalendarContract.AUTHORITY, 1);
	    		ContentResolver.setSyncAutomatically(objAccount, CalendarContract.AUTHORITY, true);
    		}
	    	bReturn = true;
		}
    	catch (SecurityException ex)
    	{
    		Log.e(TAG, "addDefaultAccount()", ex);
    	}
		catch (Exception ex)
		{
			Log.e(TAG, "addDefaultAccount()", ex);
		}
    	
    	return(bReturn);
    }
    
    /**
     * Wraps the first account of our type in an AndroidAccount, passing its name for both name
     * arguments and zero for the id and the last argument. Returns null when neither feature is
     * supported, when no account exists, or when the lookup throws.
     */
    public static AndroidAccount getDJOAccount(Context context)
    {
    	AndroidAccount objReturn = null;
    	
    	if(DejaLink.isDJOContactAccountSupported() == false && DejaLink.isDJOCalendarAccountSupported() == false)
    		return(objReturn);
    	
		try
		{
			// Get the account of our type
	    	AccountManager objAccountMgr = AccountManager.get(context);
			Account[] aAccounts = objAccountMgr.getAccountsByType(AccountHelper.getAccountType(context));
			
	    	if (aAccounts == null || aAccounts.length <= 0) 
	    	{
	    		objReturn = null;
	    	}
	    	else
	    	{
	    		objReturn = new AndroidAccount(0L, aAccounts[0].name, aAccounts[0].name, aAccounts[0].type, 0);
	    	}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "addDefaultAccount()", ex);
		}
    	
    	return(objReturn);
    }
    
    /**
     * Writes the master sync flag and the first account's contact sync state to the debug log;
     * calendar sync state is not reported.
     */
    public static void logAccountInfo(Context context)
    {
		try
		{
			// Get the account of our type
	    	AccountManager objAccountMgr = AccountManager.get(context);
			Account[] aAccounts = objAccountMgr.getAccountsByType(AccountHelper.getAccountType(context));
			
	    	if (aAccounts == null || aAccounts.length <= 0) 
	    	{
	    		Log.d(TAG, "logAccountInfo() - Failed to find DJO account");
	    	}
	    	else
	    	{
	    		Account objAccount = aAccounts[0];
            	Log.d(TAG, "logAccountInfo() Master Sync Automatically: "+ContentResolver.getMasterSyncAutomatically());
	    		Log.d(TAG, "logAccountInfo() Name: "+objAccount.name);
	    		Log.d(TAG, "logAccountInfo() Type: "+objAccount.type);
            	Log.d(TAG, "logAccountInfo() Sync Automatically: "+ContentResolver.getSyncAutomatically(objAccount, ContactsContract.AUTHORITY));
            	Log.d(TAG, "logAccountInfo() Syncable: "+ContentResolver.getIsSyncable(objAccount, ContactsContract.AUTHORITY));
            	Log.d(TAG, "logAccountInfo() Sync Active: "+ContentResolver.isSyncActive(objAccount, ContactsContract.AUTHORITY));
            	Log.d(TAG, "logAccountInfo() Sync Pending: "+ContentResolver.isSyncPending(objAccount, ContactsContract.AUTHORITY));
	    	}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "logAccountInfo()", ex);
		}
    }
    
    /**
     * Called if the account exists to update our sync flags in case they changed
     */
    public static void updateAccountFlags(Context context)
    {
		try
		{
			// Get the account of our type
	    	AccountManager objAccountMgr = AccountManager.get(context);
			Account[] aAccounts = objAccountMgr.getAccountsByType(AccountHelper.getAccountType(context));
			
	    	if (aAccounts != null && aAccounts.length > 0) 
	    	{
	    		Account objAccount = aAccounts[0];
	    		
	    		// Enable sync of contacts
	    		ContentResolver.setIsSyncable(objAccount, ContactsContract.AUTHORITY, 1);
	    		ContentResolver.setSyncAutomatically(objAccount, ContactsContract.AUTHORITY, true);
	    		
	    		if(DejaLink.isDJOCalendarAccountSupported())
	    		{
		    		// Enable sync of calendars
		    		ContentResolver.setIsSyncable(objAccount, CalendarContract.AUTHORITY, 1);
		    		ContentResolver.setSyncAutomatically(objAccount, CalendarContract.AUTHORITY, true);
	    		}
	    	}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "updateAccountFlags()", ex);
		}
    }

}
