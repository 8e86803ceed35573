package com.zaldanix.clusbsync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

/**
 * Utility methods to be used when working with the DJO account.
 */
@TargetApi(5)
public class ContactAccountUtils {
	public static final String TAG = "ContactAccountUtils";
	
	/**
	 * Add a single account that will be the default sync target.
	 * @param context our current context
     */
	public static boolean addDefaultAccount(Context context) {
		// A false result means no account was added: either neither DJO account kind is supported,
		// an account of this type already exists, or adding it threw.
		boolean bReturn = true;
		if (DejaLink.isDJOContactAccountSupported() == false && DejaLink.isDJOCalendarAccountSupported() == false)
			return false;
		
		Account account;
		try {
			AccountManager accountManager = AccountManager.get(context);
			
			// First make sure the account doesn't already exist
			Account[] accounts = accountManager.getAccountsByType(AccountHelper.getAccountType(context));
			// Only one account of this type is ever created here. An existing one is left as it
			// is.
			if (accounts == null || accounts.length == 0) {
				// Add account
				account = new Account(context.getString(R.string.app_name), AccountHelper.getAccountType(context));
				// The account is stored with no password and no user data.
				accountManager.addAccountExplicitly(account, null, null);
			} else {
				Log.d(TAG, "addDefaultAccount() - Account already exists");
				return false;
			}
		} catch (SecurityException e) {
			Log.e(TAG, "addDefaultAccount()", e);
			return false;
		} catch (Exception e) {
			Log.e(TAG, "addDefaultAccount()", e);
			return false;
		}
		
		// Once the account is added, failures below still count as success
		try {
			Log.d(TAG, "addDefaultAccount() - Added account");
			
			// The DJO calendar is created before calendar sync is switched on for the account.
			if (DejaLink.isDJOCalendarAccountSupported())
				CalendarSync.createDJOCalendar(context);
			
			// Turn on sync on the account.
			ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
			ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
			
			if (DejaLink.isDJOCalendarAccountSupported()) {
				Log.d(TAG, "addDefaultAccount() Enabling calendar account sync");
				ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 1);
				ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);
			}
		} catch (SecurityException e) {
			Log.e(TAG, "addDefaultAccount()", e);
		} catch (Exception e) {
			Log.e(TAG, "addDefaultAccount()", e);
		}
		
		return bReturn;
	}
	
	/**
	 * Return the DJO account.
	 * @param context out current context
	 * @return the DJO account or null if it does not exist
     */
	public static AndroidAccount getDJOAccount(Context context) {
		AndroidAccount contactAccount = null;
		
		if (DejaLink.isDJOContactAccountSupported() == false && DejaLink.isDJOCalendarAccountSupported() == false)
			return null;
		
		try {
			AccountManager accountManager = AccountManager.get(context);
			Account[] accounts = accountManager.getAccountsByType(AccountHelper.getAccountType(context));
			// Only the first account of the type is used. The result is null when none exist or
			// the lookup throws.
			if (accounts != null && accounts.length > 0)
				contactAccount = new AndroidAccount(0, accounts[0].name, accounts[0].name, accounts[0].type, 0);
		} catch(Exception e) {
			Log.e(TAG, "addDefaultAccount()", e);
		}

		return contactAccount;
	}
	
	/**
	 * Log the DJO account info.
	 * @param context out current context
     */
	public static void logAccountInfo(Context context) {
		try {
			AccountManager accountManager = AccountManager.get(context);
			Account[] accounts = accountManager.getAccountsByType(AccountHelper.getAccountType(context));
			if (accounts != null && accounts.length > 0) {
				Account account = accounts[0];
				// Master sync is device wide. The per-account flags below have no effect while it
				// is off.
				Log.d(TAG, "logAccountInfo() Master Sync Automatically: " + ContentResolver.getMasterSyncAutomatically());
				Log.d(TAG, "logAccountInfo() Name: " + account.name);
				Log.d(TAG, "logAccountInfo() Type: " + account.type);
				Log.d(TAG, "logAccountInfo() Sync Automatically: " + ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
				Log.d(TAG, "logAccountInfo() Syncable: " + ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY));
				Log.d(TAG, "logAccountInfo() Sync Active: " + ContentResolver.isSyncActive(account, ContactsContract.AUTHORITY));
				Log.d(TAG, "logAccountInfo() Sync Pending: " + ContentResolver.isSyncPending(account, ContactsContract.AUTHORITY));
			} else {
				Log.d(TAG, "logAccountInfo() - Failed to find DJO account");
			}
		} catch(Exception e) {
			Log.e(TAG, "logAccountInfo()", e);
		}
	}
	
	/**
	 * Update the sync flags on the account.
	 * @param context our current context
     */
	public static void updateAccountFlags(Context context) {
		// This reapplies the sync flags from addDefaultAccount to the first existing account. It
		// never creates an account, and repeating it changes nothing further.
		try {
			AccountManager accountManager = AccountManager.get(context);
			
			// First get the account
			Account[] accounts = accountManager.getAccountsByType(AccountHelper.getAccountType(context));
			if (accounts != null && accounts.length > 0) {
				// Turn on sync on the account.
				Account account = accounts[0];
				ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
				ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
				
				if (DejaLink.isDJOCalendarAccountSupported()) {
					ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 1);
					ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);
				}
			}
		} catch(Exception e) {
			Log.e(TAG, "updateAccountFlags()", e);
		}
	}
}
