/*
 * Declares the operations that both contact sync backends provide; ContactsSync.newInstance
 * returns either backend as this type. The overloads of sync, syncToAndroidDB and syncToCLDB run
 * sync passes, and the purge, delete and count methods cover cleanup and debugging. A caller
 * registers progress reporting with setSyncCallback and reads the outcome afterwards through the
 * result flags, each of which has a getter and a setter, so the flags are state that is kept
 * between calls. The label constants repeat values from ContactsSync so they can be used through
 * this type.
 */
package com.zaldanix.clusbsync.sync;

import android.content.ContentValues;

import com.zaldanix.clusbsync.AndroidAccount;
import com.zaldanix.clusbsync.DejaLink;

import java.util.ArrayList;

public interface ContactsSyncInterface
{
    public void          cancel();
    public ArrayList<ContentValues> getAutocompleteInfo(String filter);
    /**
     * The form with a DeleteCallback lets the caller follow a purge through OnDelete and
     * OnComplete; the no-argument form takes no callback.
     */
    public boolean       debugPurgeAllContacts(ContactsSync.DeleteCallback callback);
	public boolean       debugPurgeAllContacts();
	/**
	 * The overloads of sync run from the fullest argument list down to none; what defaults the
	 * shorter forms use is up to each implementation.
	 */
	public boolean       sync(long lAccountID, boolean bPurge, boolean bPurgeOnly, boolean bSyncNotes);
	public boolean       sync(long lAccountID, boolean bPurge, boolean bPurgeOnly);
	/**
	 * This form takes an explicit list of ids instead of the purge flags.
	 */
	public boolean       sync(long lAccountID, ArrayList<Long> IDList);
	public boolean       sync(long lAccountID);
	public boolean       sync();
	public boolean       syncToAndroidDB();
	public boolean       syncToCLDB();
	public boolean       syncToCLDB(long lSyncMode);
	/**
	 * Accounts is an AndroidAccount list like the one ContactsSync.getContactAccounts returns;
	 * that method returns null when Contacts 2.0 is not in use, so a caller passing its result
	 * straight through can pass null here.
	 */
	public boolean       syncToCLDB(ArrayList<AndroidAccount> Accounts);
	public boolean       syncToCLDB(long lSyncMode, ArrayList<AndroidAccount> Accounts);

	// Settings
	public void          setSyncCallback(ContactsSync.SyncCallback SyncCallback);
	
    // Debug
    public long          getAndroidCount();
    public long          getNewAndroidContactCount();
	public long          getAndroidCount(String sAccountName, String sAccountType);
	public boolean       purgeContacts();
	public boolean       purgeContacts(String sAccountType);
	public boolean       purgeContactsByAccount(String sAccountName, String sAccountType, DejaLink.GenericProgressCallback Callback);

	// Clean Up
	public boolean       deleteRecord(long RawContactId);
	public boolean       syncDeleteAndroidRecords();
	public boolean       commitAndroidChanges();
	
    // Syncs what records were found
    public boolean       getSyncResult();
    /**
     * The flag can be set from outside as well as read, so a caller may see a value left over from
     * an earlier run unless it resets the flag.
     */
    public void          setSyncResult(boolean bResult);

    // Track if syncing contacts with no category was attempted but not performed
    public boolean       getSyncResultNoCategoriesSyncable();
    public void          setSyncResultNoCategoriesSyncable(boolean bResult);

    // Track if records were purged
    public boolean       getSyncResultPurged();
    public void          setSyncResultPurged(boolean bResult);
    
    public void pauseSync(long waitForMS);
    
    // Public Methods
    public boolean syncRecordToAndroidDB(long ConnectConnectId, long AndroidId);

    /* ------------------------------------------------------------------------------------------------
    *    Constants
    *  ------------------------------------------------------------------------------------------------
    */
   // Types of URLs which correspond directly to ContactsContract constants for URLs
   public static final int URL_ANDROID_CUSTOM               = 0;
   /**
    * These values match ContactsSync's URL_ANDROID constants, but the two sets are declared
    * separately, so a change to one must be copied to the other.
    */
   public static final int URL_ANDROID_HOMEPAGE             = 1;
   public static final int URL_ANDROID_BLOG                 = 2;
   public static final int URL_ANDROID_PROFILE              = 3;
   public static final int URL_ANDROID_HOME                 = 4;
   public static final int URL_ANDROID_WORK                 = 5;
   public static final int URL_ANDROID_FTP                  = 6;
   public static final int URL_ANDROID_OTHER                = 7;
   
   // Types of Phones which correspond directly to ContactsContract constants
   public static final int PHONELABEL_ANDROID_HOME              = 1;
   public static final int PHONELABEL_ANDROID_MOBILE            = 2;
   public static final int PHONELABEL_ANDROID_WORK              = 3;
   public static final int PHONELABEL_ANDROID_FAX_WORK          = 4;
   public static final int PHONELABEL_ANDROID_FAX_HOME          = 5;
   public static final int PHONELABEL_ANDROID_PAGER             = 6;
   public static final int PHONELABEL_ANDROID_OTHER             = 7;
   public static final int PHONELABEL_ANDROID_CALLBACK          = 8;
   public static final int PHONELABEL_ANDROID_CAR               = 9;
   public static final int PHONELABEL_ANDROID_COMPANY_MAIN      = 10;
   public static final int PHONELABEL_ANDROID_ISDN              = 11;
   public static final int PHONELABEL_ANDROID_MAIN              = 12;
   public static final int PHONELABEL_ANDROID_OTHER_FAX         = 13;
   public static final int PHONELABEL_ANDROID_RADIO             = 14;
   public static final int PHONELABEL_ANDROID_TELEX             = 15;
   public static final int PHONELABEL_ANDROID_TTY_TDD           = 16;
   public static final int PHONELABEL_ANDROID_WORK_MOBILE       = 17;
   public static final int PHONELABEL_ANDROID_WORK_PAGER        = 18;
   public static final int PHONELABEL_ANDROID_ASSISTANT         = 19;
   public static final int PHONELABEL_ANDROID_MMS               = 20;
   
   // Types of E-Mails which correspond directly to ContactsContract constants
   public static final int EMAILLABEL_ANDROID_HOME         = 1;
   public static final int EMAILLABEL_ANDROID_WORK         = 2;
   public static final int EMAILLABEL_ANDROID_OTHER        = 3;
   public static final int EMAILLABEL_ANDROID_MOBILE       = 4;
   
   // Types of Address which correspond directly to ContactsContract constants
   public static final int ADDRESSLABEL_ANDROID_CUSTOM     = 0;
   public static final int ADDRESSLABEL_ANDROID_HOME       = 1;
   public static final int ADDRESSLABEL_ANDROID_WORK       = 2;
   public static final int ADDRESSLABEL_ANDROID_OTHER      = 3;
   
   // Types of IM which correspond directly to ContactsContract constants
   public static final int IMSERVICE_ANDROID_CUSTOM       = -1;
   /**
    * As in ContactsSync, IM services start at 0 and the custom service is -1.
    */
   public static final int IMSERVICE_ANDROID_AIM           = 0;
   public static final int IMSERVICE_ANDROID_MSN           = 1;
   public static final int IMSERVICE_ANDROID_YAHOO         = 2;
   public static final int IMSERVICE_ANDROID_SKYPE         = 3;
   public static final int IMSERVICE_ANDROID_QQ            = 4;
   public static final int IMSERVICE_ANDROID_GOOGLE_TALK   = 5;
   public static final int IMSERVICE_ANDROID_ICQ           = 6;
   public static final int IMSERVICE_ANDROID_JABBER        = 7;
   public static final int IMSERVICE_ANDROID_NETMEETING    = 8;
   
   // Types of IM labels which correspond directly to ContactsContract constants
   public static final int IMLABEL_ANDROID_PERSONAL       = 1;
   public static final int IMLABEL_ANDROID_WORK           = 2;
   public static final int IMLABEL_ANDROID_OTHER          = 3;

}
