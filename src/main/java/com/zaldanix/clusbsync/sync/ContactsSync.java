/*
 * Routes contact and account operations to one of two backends, ContactsSync20 or ContactsSync16,
 * by asking App.useContact20() on each call, and holds the label constants, small data holders and
 * callback contracts that sync code shares. Operations that exist only for Contacts 2.0 return
 * null or 0, or do nothing, on the older backend. newInstance gives callers a
 * ContactsSyncInterface, and that object reports its progress through SyncCallback. getRingtoneMap
 * does not use either backend: it reads the app database directly and joins contacts to ringtone
 * names in memory.
 */
package com.zaldanix.clusbsync.sync;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import com.zaldanix.clusbsync.AndroidAccount;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.database.Ringtones;

import java.util.ArrayList;
import java.util.HashMap;

/** Class used to map between the app database and the contact database */
public class ContactsSync {
	public final static String TAG = "ContactsSync";

    // Types of URLs which correspond directly to ContactsContract constants for URLs
    public static final int URL_ANDROID_CUSTOM               = 0;
    public static final int URL_ANDROID_HOMEPAGE             = 1;
    public static final int URL_ANDROID_BLOG                 = 2;
    public static final int URL_ANDROID_PROFILE              = 3;
    public static final int URL_ANDROID_HOME                 = 4;
    public static final int URL_ANDROID_WORK                 = 5;
    public static final int URL_ANDROID_FTP                  = 6;
    public static final int URL_ANDROID_OTHER                = 7;
    
    // Types of Phones which correspond directly to ContactsContract constants
    public static final int PHONELABEL_ANDROID_NO_PHONE          = 0;
    /**
     * Negative, so it stays distinct from NO_PHONE's 0 and from every positive phone label in this
     * list.
     */
    public static final int PHONELABEL_ANDROID_NO_PHONE_OR_EMAIL= -1;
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
    /**
     * Shares the value 12 with PHONELABEL_ANDROID_MAIN, so the two cannot both be case labels in
     * one switch, and a stored 12 cannot tell them apart.
     */
    public static final int PHONELABEL_ANDROID_GENERAL_PLANPLUS  = 12;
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
     * IM services count up from 0 here, which is why the custom service is -1 rather than 0 as the
     * URL and address custom types are.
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

    /**
     * A plain name and type pair for an account, as getAccounts returns it; both fields are null
     * until something sets them.
     */
    public static class ClxAccount 
    {
        public String sAccountName             = null;
        public String sAccountType             = null;
        
        // Custom account to prevent any contact sync
        public static final String ACCOUNTTYPE_UNSUPPORTED= "unsupported";
    }

    // Store Contact group information          
    public static class ContactGroup
    {
        /**
         * The constructor sets nothing, so every field keeps these defaults (0, null, false) until
         * a caller fills it in.
         */
        public long    m_lID           = 0;
        public String  m_sName         = null;
        public String  m_sAccountName  = null;
        public String  m_sAccountType  = null;
        public boolean m_bSynced       = false;
        
        public ContactGroup()
        {
        }
    };
    
    public static class CallInfo
    {
        /**
         * An unfilled instance has a null Number and zero Time and DurationSeconds.
         */
        public String              Number         = null;
        public long                Time           = 0;
        public int                 DurationSeconds= 0;
        
        public CallInfo()
        {
        }
    }
    
    public interface SyncCallback
    {
        /**
         * Each calendar stage is the matching contact stage plus 10, e.g. STAGE_PC_TO_HH 1 pairs
         * with STAGE_PC_TO_HH_CALENDAR 11, and STAGE_COMPLETE 5 with 15.
         */
        public final static int STAGE_NONE               = 0;
        public final static int STAGE_PC_TO_HH           = 1;
        public final static int STAGE_HH_TO_PC           = 2;
        public final static int STAGE_CHECKING_FOR_DELETES=3;
        public final static int STAGE_PURGING_CONTACTS   = 4;
        public final static int STAGE_COMPLETE           = 5;
        
        public final static int STAGE_PC_TO_HH_CALENDAR     = 11;
        public final static int STAGE_HH_TO_PC_CALENDAR     = 12;
        public final static int STAGE_CHECKING_FOR_DELETES_CALENDAR=13;
        public final static int STAGE_PURGING_CALENDAR      = 14;
        public final static int STAGE_COMPLETE_CALENDAR     = 15;
        
        public void updateStatus(int Stage, int Progress, int Total);
        public void setConduit(int iConduit);
    }
    
    /**
     * Passed to ContactsSyncInterface.debugPurgeAllContacts so a caller can follow a purge record
     * by record.
     */
    public interface DeleteCallback
    {
        public void OnDelete(int ConduitId, int Progress, int Total);
        public void OnComplete();
    }
    
    /**
     * The backend is chosen again on every call; no choice is cached in this class.
     */
    public static ClxAccount[] getAccounts(Context context)
    {
        if(App.useContact20())
            return(ContactsSync20.getAccounts(context));
        return(ContactsSync16.getAccounts(context));
    }
    
    /**
     * The handler goes unchanged to the chosen backend's constructor, and callers see only
     * ContactsSyncInterface, so their code works against either backend.
     */
    public static ContactsSyncInterface newInstance(Context context, Handler handler)
    {
        if(App.useContact20())
            return(new ContactsSync20(context, handler));
        return(new ContactsSync16(context, handler));
    }

    /**
     * Same as calling the three-argument form with both flags false.
     */
    static public  ArrayList<AndroidAccount> getContactAccounts(Context context) 
    {
        return(getContactAccounts(context, false));
    }
    
    /**
     * Keeps bSyncActive false.
     */
    static public  ArrayList<AndroidAccount> getContactAccounts(Context context, boolean bSyncableOnly) 
    {
        return(getContactAccounts(context, bSyncableOnly, false));
    }

    /** Lookup the accounts on the phone which should be used for contact database retrieval, null when not on Contacts 2.0 */
    static public  ArrayList<AndroidAccount> getContactAccounts(Context context, boolean bSyncableOnly, boolean bSyncActive) 
    {
        if(App.useContact20())
            return(ContactsSync20.getContactAccounts(context, bSyncableOnly, bSyncActive));
        return(null);
    }
    
    /**
     * Without Contacts 2.0 it returns 0 without reading accounts, which may be null then because
     * getContactAccounts returns null in that case.
     */
    public static int getDefaultContactAccount(Context context, ArrayList<AndroidAccount> accounts)
    {
        if(App.useContact20())
            return(ContactsSync20.getDefaultContactAccount(context, accounts));
        return(0);
    }
    
    /**
     * Does nothing on the older backend, as do the other 2.0-only utilities below.
     */
    public static void createAllContactGroups(Context context)
    {
        if(App.useContact20())
            ContactsSync20.createAllContactGroups(context);
    }
    
    // ------------------------------------------------------------------------------------------------
    // Utilities
    // ------------------------------------------------------------------------------------------------

    /** Repairs records that are not associated with an account (Contacts 2.0 only) */
    public static void fixNoAccountRecords(Context context)
    {
        if(App.useContact20())
            ContactsSync20.fixNoAccountRecords(context);
    }
    
    public static void checkForPhoneAccount(Context context)
    {
        if(App.useContact20())
            ContactsSync20.checkForPhoneAccount(context);
    }
    
    /**
     * True only when App's device model check passes; no runtime feature query is made.
     */
    public static boolean hasPushToTalk()
    {
        if(App.isMotorolaI1())
            return(true);
        return(false);
    }
    
    public static boolean hasDirectConnectNumber()
    {
        if(App.isMotorolaTitanium())
            return(true);
        return(false);
    }
    
    /**
     * Both backends provide this lookup, unlike the 2.0-only utilities above.
     */
    public static long getDJOIdFromDataID(Context context, long DataId)
    {
        if(App.useContact20())
            return(ContactsSync20.getDJOIdFromDataID(context, DataId));
        return(ContactsSync16.getDJOIdFromDataID(context, DataId));
    }

    public static CallInfo getLastCallInfo(Context context, String Number)
    {
        if(App.useContact20())
            return(ContactsSync20.getLastCallInfo(context, Number));
        return(ContactsSync16.getLastCallInfo(context, Number));
    }
    
    /**
     * Builds a map from contact id to ringtone name in three passes: it loads contact-to-ringtone
     * ids, loads every ringtone's id and name, then joins the two. E.g. contacts {5→3, 8→9} with
     * ringtones {3→"Bell"} give {5→"Bell"}, and contact 8 is dropped because ringtone 9 has no
     * row. A null cursor from either query leaves that map empty, so the result is at worst an
     * empty map, never null.
     */
    public static HashMap<Long, String> getRingtoneMap()
    {
        HashMap<Long, String> ret             = new HashMap<Long, String>();
        HashMap<Long, Long>   hmContactRing   = new HashMap<Long, Long>();
        HashMap<Long, String> hmRingtoneNames = new HashMap<Long, String>();
        
        // Keep mapping of contact IDs to Ringtone IDs
        Cursor cur = App.DB.getContacts(new String[] {"_id", "ringtoneID"}, "ringtoneID!=?", new String[] {"0"});
        if(cur != null)
        {
            if(cur.moveToFirst())
            {
                do
                {
                    // Column 0 is _id and column 1 is ringtoneID, in the order of the projection
                    // above; the query has already left out contacts whose ringtoneID is 0.
                    hmContactRing.put(cur.getLong(0), cur.getLong(1));
                }while(cur.moveToNext());
            }
            // Closed inside the null check before the same variable is reused for the ringtone
            // query.
            cur.close();
        }
        
        // Note: The ringtones list should be small so we just get them all
        cur = App.DB.getRingtones(Ringtones.Fields.FIELDS_ALL, null, null, null);
        if(cur != null)
        {
            if(cur.moveToFirst())
            {
                do
                {
                    // Relies on Ringtones.Fields.FIELDS_ALL putting the ringtone id in column 0
                    // and its name in column 1.
                    hmRingtoneNames.put(cur.getLong(0), cur.getString(1));
                }while(cur.moveToNext());
            }
            cur.close();
        }
        
        // For all contacts with a ringtone look up the ringtone name
        for(Long lContact : hmContactRing.keySet())
        {
            Long lRingtone = hmContactRing.get(lContact);
            // A ringtone id with no matching row is skipped rather than mapped to null.
            if(hmRingtoneNames.containsKey(lRingtone))
                ret.put(lContact, hmRingtoneNames.get(lRingtone));
        }
        return(ret);
    }

    /**
     * Only stored values 1 and 2 allow syncing to the native contacts; 0 or any other value
     * returns false.
     */
    public static boolean isSyncToNativeAllowed(Context c)
    {
        long syncOption = App.getPrefLong(c, "syncAndroidContactsToPC");
        if(syncOption == 1L || syncOption == 2L)
            return(true);
        return(false);
    }
    
    /**
     * Unlike the other helpers here, it calls ContactsSync20 without first checking
     * App.useContact20().
     */
    public static boolean isSyncForDejaOfficeAccount(Context context)
    {
        return(ContactsSync20.isSyncForDejaOfficeAccount(context));
    }
}
