/*
 * Registers and manages one app-owned Android account with the system AccountManager, so contacts
 * and, where supported, calendars can be synced under it. The framework calls the authenticator
 * methods. addAccount creates the account, named after the app_name string, only when none of its
 * type exists, and turns on automatic sync. The credential and token methods return fixed answers,
 * because the account stores no password or token. Static helpers let other app code create the
 * same account outside that flow, fetch it as an AndroidAccount, log its sync state, or switch its
 * sync off again. Every lookup uses getAccountsByType with AccountHelper's account type and acts
 * on the first match.
 */
package com.zaldanix.clusbsync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import com.zaldanix.clusbsync.helpers.AccountHelper;
import com.zaldanix.clusbsync.sync.CalendarSync;
import com.zaldanix.clusbsync.helpers.Log;

/**
 * Authenticator the framework binds to for this account type; the constructor's context is kept
 * for every AccountManager lookup and string resource read in the instance methods.
 */
@TargetApi(5)
public class ContactAccountAuthenticator extends AbstractAccountAuthenticator {
    ///////////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////////
    public static final String TAG = "ContactAccountAuthenticator";

    ///////////////////////////////////////////////////////////////////////////////
    // Variables
    ///////////////////////////////////////////////////////////////////////////////
    protected Context m_cContext = null;             // Context 

    //********************************************************************************
    //**ContactAccountAuthenticator Constructor
    //********************************************************************************
    public ContactAccountAuthenticator(Context context) {
        // Call the parent
        super(context);
        
        // Save the context
        m_cContext = context;
    } // ContactAccountAuthenticator Constructor
    
    //********************************************************************************
    //**addAccount
    //********************************************************************************
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        App.verifyLogging(m_cContext);
        Log.d(TAG, "addAccount()");
        
        // Create the result bundle
        Bundle result = new Bundle();
        
        // Any exception from AccountManager, calendar creation or ContentResolver becomes error
        // code 2 with the exception text, so the framework always gets a bundle back. The account
        // may already have been added when a later step throws.
        try {
            // Make sure the account doesn't already exist
            AccountManager am = AccountManager.get(m_cContext);
            // Only one account of this type is allowed. A null or empty array means none exists
            // yet; any other result takes the duplicate branch.
            Account[] accounts = am.getAccountsByType(AccountHelper.getAccountType(m_cContext));
            if (accounts == null || accounts.length == 0) {
                // The name is the app_name resource and the type comes from AccountHelper, the
                // same pair addDefaultAccount uses, so both paths create the same account. It is
                // added with no password and no user data.
                final Account account = new Account(m_cContext.getString(R.string.app_name), AccountHelper.getAccountType(m_cContext));
                am.addAccountExplicitly(account, null, null);
                             
                // Putting the name and type in the result tells AccountManager the add finished.
                // The type returned is the one the caller asked for, not the one looked up from
                // AccountHelper.
                result.putString(AccountManager.KEY_ACCOUNT_NAME, m_cContext.getString(R.string.app_name));
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                
                // Create the DJO calendar when calendar accounts are supported
                if (DejaLink.isDJOCalendarAccountSupported()) CalendarSync.createDJOCalendar(m_cContext);
                
                // Make sure the account is set to sync automatically...
                ContentResolver.setIsSyncable(account, android.provider.ContactsContract.AUTHORITY, 1);            
                // Syncable must be 1 as well as auto-sync on, or the system will not schedule
                // contact syncs for this account on its own; updateAccountFlags reverses both
                // settings.
                ContentResolver.setSyncAutomatically(account, android.provider.ContactsContract.AUTHORITY, true);

                // Make sure the account is set to sync automatically for calendars
                if (DejaLink.isDJOCalendarAccountSupported()) {
                    // The same pair of settings is applied to the calendar authority, under the
                    // same support check that guards the calendar creation above.
                    Log.d(TAG, "Enabling calendar account sync");
                    ContentResolver.setIsSyncable(account, android.provider.CalendarContract.AUTHORITY, 1);            
                    ContentResolver.setSyncAutomatically(account, android.provider.CalendarContract.AUTHORITY, true);                
                } 
            } else {
                // The account already exists, so report an error
                result.putInt(AccountManager.KEY_ERROR_CODE, 1);
                // Code 1 marks a duplicate and code 2 an exception, so callers can tell the two
                // failures apart by number.
                result.putString(AccountManager.KEY_ERROR_MESSAGE, "Duplicate account");
            }
        }
        catch(Exception e) {
            Log.e(TAG, "addAccount()", e);
            result.putInt(AccountManager.KEY_ERROR_CODE, 2);    
            result.putString(AccountManager.KEY_ERROR_MESSAGE, e.toString());    
        }
        
        // Return the result
        return result;
    } // addAccount()
    
    //********************************************************************************
    //**confirmCredentials
    //********************************************************************************
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        Log.d(TAG, "confirmCredentials()");
        
        // Just return that everything is good
        Bundle result = new Bundle();
        // Reports the credentials as confirmed for any account without checking anything, since no
        // password is ever stored.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    } // confirmCredentials()

    //********************************************************************************
    //**editProperties
    //********************************************************************************
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Every request to edit properties fails with this exception instead of returning a
        // bundle.
        Log.d(TAG, "editProperties()");
        
        // We don't support this, so throw an exception
        throw new UnsupportedOperationException();
    } // editProperties()

    //********************************************************************************
    //**getAuthToken
    //********************************************************************************
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
            throws NetworkErrorException {
        Log.d(TAG, "getAuthToken()");
        
        // Returns the app's account name, AccountHelper's type and an empty token string, whatever
        // account or token type was requested. No token is fetched or stored anywhere in this
        // class.
        final Bundle result = new Bundle();
        
        // The account name will be set to the internal name in this case
        result.putString(AccountManager.KEY_ACCOUNT_NAME, m_cContext.getString(R.string.app_name));
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, AccountHelper.getAccountType(m_cContext));
        result.putString(AccountManager.KEY_AUTHTOKEN,"");
        return result;
    } // getAuthToken()

    //********************************************************************************
    //**getAuthTokenLabel
    //********************************************************************************
    @Override
    public String getAuthTokenLabel(String authTokenType) {
        Log.d(TAG, "getAuthTokenLabel()");

        // No label is given for any token type.
        return null;
    } // getAuthTokenLabel()
    
    //********************************************************************************
    //**hasFeatures
    //********************************************************************************
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        Log.d(TAG, "hasFeatures()");
        
        final Bundle result = new Bundle();
        // Answers false for every feature list, including an empty one.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT,  false);
        return result;
    } // hasFeatures()

    //********************************************************************************
    //**updateCredentials
    //********************************************************************************
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
            throws NetworkErrorException {
        Log.d(TAG, "updateCredentials()");
        
        // Returning null without calling the response leaves the account unchanged.
        return null;
    } // updateCredentials()

    //********************************************************************************
    //**addDefaultAccount
    //********************************************************************************
    public static boolean addDefaultAccount(Context context) {
        // True only when this call itself added the account. An existing account, neither support
        // check passing, or an exception all give false.
        boolean bResult = false;
        
        // Only required for DJO
        if (DejaLink.isDJOContactAccountSupported() || DejaLink.isDJOCalendarAccountSupported()) {
            // Same duplicate check as addAccount, but no sync flags are set and an existing
            // account is only logged, not reported as an error. Exceptions are logged and
            // swallowed.
            try {
                // Make sure the account doesn't already exist
                AccountManager am = AccountManager.get(context);
                Account[] accounts = am.getAccountsByType(AccountHelper.getAccountType(context));
                if (accounts == null || accounts.length == 0) {
                    final Account account = new Account(context.getString(R.string.app_name), AccountHelper.getAccountType(context));
                    am.addAccountExplicitly(account, null, null); 
                    bResult = true;
                    Log.d(TAG, "addDefaultAccount() - Added account");
                    
                    // Create the DJO calendar when calendar accounts are supported
                    if (DejaLink.isDJOCalendarAccountSupported()) CalendarSync.createDJOCalendar(context);
                } else {
                    Log.d(TAG, "addDefaultAccount() - Account already exists");
                }
            }
            catch(Exception e) {
                Log.e(TAG, "addDefaultAccount()", e);
            }
        }       
        
        return bResult;
    } // addDefaultAccount()

    //********************************************************************************
    //**getDJOAccount
    //********************************************************************************
    public static AndroidAccount getDJOAccount(Context context) {
        AndroidAccount account = null;
        
        // Only required for DJO
        if (DejaLink.isDJOContactAccountSupported() || DejaLink.isDJOCalendarAccountSupported()) {
            try {
                // Look up the DJO account
                AccountManager am = AccountManager.get(context);
                Account[] accounts = am.getAccountsByType(AccountHelper.getAccountType(context));
                // The first account of the type is wrapped, with its name passed in both name
                // positions and its type kept. The result stays null when no account exists, both
                // support checks fail, or the lookup throws.
                if (accounts != null && accounts.length > 0) account = new AndroidAccount(0, accounts[0].name, accounts[0].name, accounts[0].type, 0);                
            }
            catch(Exception e) {
                Log.e(TAG, "addDefaultAccount()", e);
            }
        }
        
        return account;
    } // getDJOAccount()

    //********************************************************************************
    //**logAccountInfo
    //********************************************************************************
    public static void logAccountInfo(Context context) {
        try {
            // Look up the DJO account
            AccountManager am = AccountManager.get(context);
            Account[] accounts = am.getAccountsByType(AccountHelper.getAccountType(context));
            // Only the first account's state for the contacts authority is logged. The device-wide
            // master auto-sync flag is logged first, because when it is off, per-account auto-sync
            // does not run.
            if (accounts != null && accounts.length > 0) {
                // Get a reference to the account
                Account account = accounts[0];
                Log.d(TAG, "logAccountInfo() Master Sync Automatically: " + ContentResolver.getMasterSyncAutomatically());
                Log.d(TAG, "logAccountInfo() Name: " + account.name);
                Log.d(TAG, "logAccountInfo() Type: " + account.type);
                Log.d(TAG, "logAccountInfo() Sync Automatically: " + ContentResolver.getSyncAutomatically(account, android.provider.ContactsContract.AUTHORITY));
                Log.d(TAG, "logAccountInfo() Syncable: " + ContentResolver.getIsSyncable(account, android.provider.ContactsContract.AUTHORITY));                
                Log.d(TAG, "logAccountInfo() Sync Active: " + ContentResolver.isSyncActive(account, android.provider.ContactsContract.AUTHORITY));
                Log.d(TAG, "logAccountInfo() Sync Pending: " + ContentResolver.isSyncPending(account, android.provider.ContactsContract.AUTHORITY));
            } else {
                Log.d(TAG, "logAccountInfo() - Failed to find DJO account");
            }
        }
        catch(Exception e) {
            Log.e(TAG, "logAccountInfo()", e);
        }        
    } // logAccountInfo()
 
    //********************************************************************************
    //**updateAccountFlags
    //********************************************************************************
    public static void updateAccountFlags(Context context) {
        // Runs regardless of the support checks. When no account of the type exists, it does
        // nothing, and exceptions are logged rather than thrown.
        try {
            // Look up the DJO account
            AccountManager am = AccountManager.get(context);
            Account[] accounts = am.getAccountsByType(AccountHelper.getAccountType(context));
            if (accounts != null && accounts.length > 0) {
                // Get a reference to the account
                Account account = accounts[0];
                
                // Turn off contact sync
                ContentResolver.setIsSyncable(account, android.provider.ContactsContract.AUTHORITY, 0);            
                // Reverses what addAccount set: syncable 0 and auto-sync off, so the system stops
                // scheduling contact syncs while the account itself stays registered.
                ContentResolver.setSyncAutomatically(account, android.provider.ContactsContract.AUTHORITY, false);

                // Turn off calendar sync
                if (DejaLink.isDJOCalendarAccountSupported()) {
                    // Calendar flags are cleared only under the same support check used when they
                    // were enabled.
                    ContentResolver.setIsSyncable(account, android.provider.CalendarContract.AUTHORITY, 0);            
                    ContentResolver.setSyncAutomatically(account, android.provider.CalendarContract.AUTHORITY, false);
                }
            }
        }
        catch(Exception e) {
            Log.e(TAG, "updateAccountFlags()", e);
        }        
    } // updateAccountFlags()
} // ContactAccountAuthenticator Class
