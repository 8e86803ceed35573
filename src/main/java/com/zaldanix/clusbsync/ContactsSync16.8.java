package com.zaldanix.clusbsync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class ContactsSync16 implements ContactsSyncInterface {
    private Context             mContext                       = null;
    private ContentResolver     mContent                       = null;
    private Hashtable<Long, Boolean> m_hashSyncedRecords       = null;
    private Hashtable<Long, String> m_hashGroupIdToName         = null;
    private Hashtable<String, Long>  m_hashGroupNameToId        = null;
    private boolean             m_bCancel                      = false;
    private String              m_sDataFolder                  = null;
    private String              m_sPictureFolder               = null;
    private Hashtable<String, ContactsSync.ClxAccount> m_hashCategoryToAccount = null;
    private Hashtable<Long, Long>  m_hashAndroidIdToCLId       = null;
    private Hashtable<String, String> m_hashSyncableAccounts   = null;
    private boolean             m_bSkipMyContacts              = false;
    private boolean             m_bSyncUsingCategories         = false;
    private boolean             m_bSyncAllAndroidToPC          = false;      // Sync all Android contacts to PC
    private boolean             m_bSyncAllPCToAndroid          = false;      // Sync all PC contacts to Android
    protected int               m_iMaxBatchSize                = 50;
    private boolean             m_bSyncNotes                   = true;       // Whether contact notes are synchronized
    
    private Uri             CONTACT_URI                        = null;
    private Uri             CONTACT_GROUPMEMBERSHIP_URI        = null;
    private Uri             CONTACT_PHOTO_URI                  = null;
    private Uri             CONTACT_UPDATE_PHOTO_URI           = null;

    private String          CONTACT_GROUPMEMBERSHIP_URI_SELECTION = null;
    private String          CONTACT_PHOTO_URI_SELECTION           = null;

    private String[]        FIELDS_GROUPMEMBERSHIP                = null;
    private String[]        FIELDS_PHOTO                          = null;
    private String          FIELD_MIMETYPE                        = null;
    private String          FIELD_ROWID                           = null;
    private String          FIELD_DELETED                         = null;
    private String          FIELD_ACCOUNTTYPE                     = null;
    
    private String          MIMETYPE_PHOTO2;
    private boolean         m_bInitialized;
    private boolean         m_bSyncAllCategories;              // Set this to true to sync all categories regardless of the account mapping
    private long            m_lTotalReadTime;
    private long            m_lTotalWriteTime;
    private ArrayList<String> m_arrayTimeUsed;
    private boolean         m_bSyncPrivate;                    // Should we sync Private items?
    private boolean         m_bSyncGroupToCategory;
    private HashMap<String, ContactsSync.ContactGroup> m_hashGroupNameToContactGroup;
    private String          m_sDefaultCategory;
    protected boolean       m_bUseDedupeConsecutiveLogic;      // Indicates if we should use the De-dupe while consecutive records match logic
    protected long          m_lLastDedupeId;                   // The last ID used by the de-dupe logic
    protected int           m_iDedupeConsecutiveMatches;       // Indicates the number of matching consecutive records
    protected boolean       m_bUsingCategoryAccounts;          // True if any category is mapped to an account

    @Override
    public boolean purgeContacts(String sExcludeCategories) {
        boolean bReturn                                 = false;
        boolean bUseEasyPurge                           = false;
        Hashtable<String,Integer> hashExcludedCategories = new Hashtable<String,Integer>();
        int iTotalDeleted                               = 0;
        
        Log.d("ContactsSync16", "purgeContacts()");

        String whereClause     = null;
        String[] whereArgs     = null;
        
        if (sExcludeCategories != null)
            sExcludeCategories = sExcludeCategories.trim();
        
        if (sExcludeCategories != null && sExcludeCategories.length() == 0)
            sExcludeCategories = null;
        
        String[] arrayExcludeCategories = null;
        if (sExcludeCategories != null && !sExcludeCategories.equals("")) {
            // Names are split on commas but not trimmed, so a space after a comma stays part of
            // the name. The match against group names is case-sensitive.
            arrayExcludeCategories = sExcludeCategories.split(",");
            int iCategoryCount = arrayExcludeCategories.length;
            int iIndex = 0;
            while (iIndex < iCategoryCount) {
                if (arrayExcludeCategories[iIndex] != null && !arrayExcludeCategories[iIndex].equals("")) {
                    hashExcludedCategories.put(arrayExcludeCategories[iIndex], 1);
                }
                
                iIndex++;
            }
        }
        
        // The simple purge is only used when no exclusion list was given. With an exclusion list,
        // every contact's groups must be checked one by one.
        if (arrayExcludeCategories == null) {
            bUseEasyPurge = true;
            Log.d("ContactsSync16", "purgeContacts() - No excluded categories, using simple purge method");
            
            try{
                updateSyncCallback(4, 0, 0);
                
                if (App.useContact20()) {
                    // Deleted rows and rows whose account type is "DeviceOnly" are left alone. The
                    // same filter is reused by the manual purge query if the simple purge is
                    // abandoned.
                    ArrayList<String> arrayWhere = new ArrayList<String>();
                    
                    // We do not purge device only records since they only live on the phone 
                    whereClause = FIELD_DELETED + "=?";
                    arrayWhere.add(Integer.toString(0));

                    whereClause += " AND (" + FIELD_ACCOUNTTYPE + "!=?";
                    arrayWhere.add("DeviceOnly");
                    whereClause += ")";
                    
                    whereArgs = arrayWhere.toArray(new String[arrayWhere.size()]);
                }
                
                iTotalDeleted = mContent.delete(CONTACT_URI, whereClause, whereArgs);

                if (App.useContact20()) {
                    // A second delete that still finds records means the first one did not work
                    int iDeletedThisTime = mContent.delete(CONTACT_URI, whereClause, whereArgs);
                    // Deleting a second time with the same filter should find nothing. If it
                    // removes at least as many rows as the first call, and more than zero, the
                    // first delete is treated as having had no effect. The manual purge below then
                    // runs as well.
                    if (iDeletedThisTime >= iTotalDeleted && iDeletedThisTime > 0) {
                        Log.d("ContactsSync16", "Delete call failed, using manual delete mode");
                        bUseEasyPurge = false;
                    }
                }
                
                Log.d("ContactsSync16", "purgeContacts() deleted " + iTotalDeleted + " records");
                
                bReturn = true;
            } catch (Exception ex) {
                // Any exception from the simple purge falls back to the manual purge rather than
                // failing the call.
                bUseEasyPurge = false;
            }
        }
            
        if (!bUseEasyPurge) {
            Log.d("ContactsSync16", "purgeContacts() - Using manual purge method (slower)");
            
            if (m_hashGroupIdToName == null)
                buildGroupMap();
            
            if (whereClause == null && App.useContact20()) {
                whereClause = FIELD_DELETED + "=? AND (" + FIELD_ACCOUNTTYPE + "!=?)";
                whereArgs = new String[] { Integer.toString(0), "DeviceOnly" };
            }
            
            ArrayList<Long> arrayRecordsToDelete           = new ArrayList<Long>();
            Cursor dataCursor   = null;
            Cursor groupCursor  = null;
            // Ids are collected first and deleted afterwards, so rows are not removed while this
            // cursor is still open over them.
            dataCursor = mContent.query(CONTACT_URI, new String[] { FIELD_ROWID }, whereClause, whereArgs, null);
            if (dataCursor != null) {
                int iCount = dataCursor.getCount();
                int iIndex = 0;
                boolean bInExcludedCategory = false;
                
                boolean bSuccess = dataCursor.moveToFirst();
                while (bSuccess && !m_bCancel) {
                    iIndex++;
                    
                    updateSyncCallback(4, iIndex, iCount);
                    
                    long lRecordId = dataCursor.getLong(0);
                    bInExcludedCategory = false;
                    
                    if (hashExcludedCategories.size() > 0) {
                        groupCursor = mContent.query(CONTACT_GROUPMEMBERSHIP_URI, FIELDS_GROUPMEMBERSHIP, CONTACT_GROUPMEMBERSHIP_URI_SELECTION, new String[] { Long.toString(lRecordId) }, null);
                        if (groupCursor != null) {
                            boolean bInValidCategory = false;
                            bInExcludedCategory = false;
                            boolean bGroupSuccess   = groupCursor.moveToFirst();
                            int iGroupCount         = groupCursor.getCount();
                            String sCategory        = null;
                            // A record without any group is not in an excluded category
                            if (!bGroupSuccess)
                                bInValidCategory = true;
                            while (bGroupSuccess && !m_bCancel) {
                                long lGroupId = groupCursor.getLong(1);
                                sCategory = m_hashGroupIdToName.get(lGroupId);
                                if (sCategory == null || sCategory.equals("")) {
                                    // An unnamed group only makes the record deletable when it is
                                    // the record's only group. Otherwise the record's named groups
                                    // decide.
                                    if (iGroupCount == 1)
                                        bInValidCategory = true;
                                } else {
                                    if (hashExcludedCategories.get(sCategory) == null) {
                                        bInValidCategory = true;
                                        break;
                                    }
                                }
                                
                                bGroupSuccess = groupCursor.moveToNext();
                            }
                            
                            if (!bInValidCategory) {
                                bInExcludedCategory = true;
                            }
                            
                            groupCursor.close();
                            groupCursor = null;
                        }
                    }
                    
                    if (!bInExcludedCategory) {
                        arrayRecordsToDelete.add(lRecordId);
                    }
                    
                    bSuccess = dataCursor.moveToNext();
                }
            }
            
            if (dataCursor != null)
                dataCursor.close();
            
            if (groupCursor != null)
                groupCursor.close();
            
            int iCount = arrayRecordsToDelete.size();
            whereClause = FIELD_ROWID + "=?";
            whereArgs = new String[1];
            int iTotalFailed = 0;
            for (int i = 0; i < iCount && !m_bCancel; i++) {
                // Progress is logged every 100 records, e.g. at 0, 100 and 200 of 250.
                if (i % 100 == 0) {
                    Log.d("ContactsSync16", "Deleting record " + i + " of " + iCount);
                }
                
                long lAndroidId = arrayRecordsToDelete.get(i);
                whereArgs[0] = Long.toString(lAndroidId);
                try {
                    // Each delete targets the row's own uri and also filters on its id. A failure
                    // is counted and the loop moves on to the next record.
                    iTotalDeleted += mContent.delete(Uri.withAppendedPath(CONTACT_URI, Long.toString(lAndroidId)), whereClause, whereArgs); 
                } catch (Exception ex) {
                    Log.e("ContactsSync16", "purgeContacts() - deleting record", ex);
                    iTotalFailed++;
                }
            }
            
            Log.d("ContactsSync16", "purgeContacts() deleted " + iTotalDeleted + " records (" + iTotalFailed + " failed)");

            // The purge counts as failed only when more than 10 deletes threw and nothing was
            // deleted. For example, 11 failures and 0 deletes returns false, while 11 failures and
            // 1 delete returns true.
            if (iTotalFailed > 10 && iTotalDeleted == 0) {
                Log.d("ContactsSync16", "purgeContacts() failed! Aborting sync");
                bReturn = false;
            } else {
                bReturn = true;
            }
        }
        
        return bReturn;
    }

    @Override
    public void cancel() {
        Log.d("ContactsSync16", "cancel()");
        // The purge loops check this flag between records. It stays set until initializeSync runs
        // again.
        m_bCancel = true;
    }

    /**
     * Write the photo of a contact to the picture folder.
     * @param lContactId Android contact id
     * @param lPictureId Id used in the picture file name
     * @return Relative path of the written picture, or null if there is none
     */
    private String getContactPhoto(long lContactId, long lPictureId) {
        String sPicturePath = null;
        
        Uri     photoUri    = Uri.withAppendedPath(CONTACT_PHOTO_URI, Long.toString(lContactId));

        Cursor photoCursor = mContent.query(photoUri, FIELDS_PHOTO, CONTACT_PHOTO_URI_SELECTION, null, null);
        if (photoCursor != null) {
            String sPhotoUri = null;
            byte[] bytes = null;
            boolean bSuccess = photoCursor.moveToFirst();
            while (bSuccess) {
                // When the projection has a third column holding a photo uri, the bytes read from
                // that uri are preferred. The blob in column 0 is only used when the uri gives
                // nothing.
                if (FIELDS_PHOTO.length >= 3) {
                    sPhotoUri = photoCursor.getString(2);
                    if (sPhotoUri != null && sPhotoUri.length() > 0) {
                        bytes = getPhotoFromUri(sPhotoUri);
                    }
                }

                if (bytes == null || bytes.length == 0)
                    bytes = photoCursor.getBlob(0);

                if (bytes != null) {
                    sPicturePath = "picture_" + Long.toString(lPictureId) + ".jpg";
                    // The file name depends only on lPictureId. If several photo rows are
                    // returned, each one overwrites the same file and the last one wins.
                    File file = new File(m_sPictureFolder + "/" + sPicturePath);
                    try {
                        if (file.exists())
                            file.delete();
                    
                        if (file.createNewFile()) {
                            FileOutputStream fos = null;
                            fos = new FileOutputStream(file, false);
                            fos.write(bytes);
                            fos.close();
                            // The "ContactPictures/" prefix is only added once the file has
                            // actually been written.
                            sPicturePath = "ContactPictures/" + sPicturePath;
                            
                            // ensure that the gallery looks for new images
                            if (App.GetSdkVersion() >= 11)
                                MediaScan.scanFile(mContext, file.getPath());
                        }
                    } catch (Exception ex) {
                        Log.e("ContactsSync16", "getContactPhoto()", ex);
                    }
                } else {
                    getPhotoFromUri(sPhotoUri);
                }
                
                bSuccess = photoCursor.moveToNext();
            }
            
            photoCursor.close();
        }
        
        return sPicturePath;
    }

    /**
     * Read the bytes of a photo from its content uri.
     * @param sUri Uri of the photo
     * @return Photo bytes, or null if they could not be read
     */
    private byte[] getPhotoFromUri(String sUri) {
        AssetFileDescriptor afd       = null;
        byte[] bytes = null;
            
        try {
            afd = mContent.openAssetFileDescriptor(Uri.parse(sUri), "r");
            // Any failure, including a uri that cannot be opened, is logged and yields null.
            bytes = Utility.getBytesFromInputStream(afd.createInputStream());
        } catch (Exception ex) {
            Log.e("ContactsSync16", "getPhotoFromUri(" + sUri + ")", ex);
        }
        
        return bytes;
    }

    /**
     * Store the picture file as the photo of a contact.
     * @param lContactId Android contact id
     * @param sFilename Picture file relative to the data folder
     * @return Always false
     */
    private boolean putContactPhoto(long lContactId, String sFilename) {
        ContentValues dataValues = new ContentValues();
        
        if (sFilename != null && !sFilename.equals("")) {
            File file = new File(m_sDataFolder + "/" + sFilename);
            // Only files larger than 0 bytes and smaller than 1048576 bytes (1 MiB) are stored.
            // Files outside this range get the same "does not exist" log line. The limit also
            // keeps the cast of the length to int in range.
            if (!file.exists() || file.length() <= 0 || file.length() >= 1048576) {
                Log.d("ContactsSync16", "putContactPhoto() - Picture file does not exist: " + file.getAbsolutePath());
            } else {
                try {
                    byte[] bytes = new byte[(int) file.length()];
                    FileInputStream fin = new FileInputStream(file);
                    
                    if (fin.read(bytes, 0, (int) file.length()) > 0 ) {
                        dataValues.clear();
                        dataValues.put(FIELDS_PHOTO[0], bytes);
                        dataValues.put(FIELDS_PHOTO[1], lContactId);
                        
                        // On the newer contacts API the photo row also needs its mime type.
                        if (App.useContact20())
                            dataValues.put(FIELD_MIMETYPE, MIMETYPE_PHOTO2);

                        // If the insert throws, the photo is written by updating the existing row
                        // for this contact instead. The contact column is removed from the values
                        // because it is already matched by the where clause.
                        try {
                            if (mContent.insert(CONTACT_UPDATE_PHOTO_URI, dataValues) == null)  {
                                Log.d("ContactsSync16", "putContactPhoto() failed to update photo");
                            }
                        } catch (Exception ex) {
                            String whereClause = FIELDS_PHOTO[1] + "=?";
                            String[] whereArgs = new String[1];

                            whereArgs[0] = Long.toString(lContactId);
                            dataValues.remove(FIELDS_PHOTO[1]);
                            mContent.update(Uri.withAppendedPath(CONTACT_UPDATE_PHOTO_URI, Long.toString(lContactId)), dataValues, whereClause, whereArgs);
                        }
                    }
                } catch (Exception ex) {
                    Log.e("ContactsSync16", "putContactPhoto()", ex);
                }
            }
        }
        
        Log.d("ContactsSync16", "putContactPhoto() returning false [" + sFilename + "]");
        // Callers always get false back, whether or not the photo was stored.
        return false;
    }

    private void logPackages()
    {
        PackageManager pm = mContext.getPackageManager();
    
        Log.d("ContactsSync16", "logPackages()");
        
        // GET_PROVIDERS is required for the providers array to be filled in. Without it, only
        // package names would be logged.
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
        int iPackageCount = packages.size();
        for (int i = 0; i < iPackageCount; i++) {
            PackageInfo pi = packages.get(i); 
            Log.d("ContactsSync16", "Package(" + i + " of " + iPackageCount + "): " + pi.packageName);
            if (pi.providers != null) {
                int iProviderCount = pi.providers.length;
                for (int p = 0; p < iProviderCount; p++) {
                    Log.d("ContactsSync16", "  Provider (" + p + " of " + iProviderCount + ") name: " + pi.providers[p].name + "     authority: " + pi.providers[p].authority);
                }
            }
        }
    }
    
    /**
     * Returns the number of contacts added since the last Android Sync
     * @return Number of contacts added to Android since last Sync
     */
    @Override
    public long getNewAndroidContactCount() {
        long lReturn = 0;
        
        // A stored value of 0, or no stored value, counts every contact. Only ids strictly greater
        // than the stored id are counted.
        long lLastContactId = App.DB.getPrefLong("lastContactId", 0);
        
        String[] arrayFields   = new String[1];
        arrayFields[0]         = FIELD_ROWID;

        String whereClause     = "people." + FIELD_ROWID + ">?";
        String[] whereArgs = new String[1]; whereArgs[0] = Long.toString(lLastContactId);
        Cursor cVer = mContent.query(CONTACT_URI, arrayFields, whereClause, whereArgs, null);
        if (cVer != null) {
            lReturn = cVer.getCount();
            cVer.close();
        }
        
        return lReturn;
    }
    
    /**
     * Initialize the ContactSync. This must be done prior to calling any of the sync routines!
     */
    private void initializeSync() {
        initializeSync(false);
    }
    
    /**
     * Initialize the ContactSync. This must be done prior to calling any of the sync routines!
     * @param bForceInitialize Force the initialize
     */
    private void initializeSync(boolean bForceInitialize) {
        // The setup runs only once unless it is forced. Later calls just keep m_bInitialized set.
        if (!m_bInitialized || bForceInitialize) {
            Log.d("ContactsSync16", "initializeSync()");
            // Settings must be loaded before the category map is built. buildCategoryToAccountMap
            // reads m_bSyncUsingCategories, which loadSettings sets.
            loadSettings();
            
            // Initialize our member variables
            m_bCancel = false;
            
            File file = new File(m_sPictureFolder);
            if(!file.exists()){ 
                file.mkdir();
            }
    
            m_bSkipMyContacts = false;
            
            // Build the category to account map and the group map
            buildCategoryToAccountMap();
            
            logAccounts();
            
            buildGroupMap();
            
            m_hashSyncedRecords    = new Hashtable<Long, Boolean>();
            
            m_lTotalReadTime   = 0;
            m_lTotalWriteTime  = 0;
            // m_arrayTimeUsed must already exist at this point. It is cleared here, never created.
            m_arrayTimeUsed.clear();
            
            // Private records are synced unless this setting is exactly 0.
            long lSyncPrivate = App.DB.getPrefLong("syncPrivate", 1);
            if (lSyncPrivate == 0) {
                m_bSyncPrivate = false;
                Log.d("ContactsSync16", "Not synchronizing private records");
            } else {
                m_bSyncPrivate = true;
                Log.d("ContactsSync16", "Synchronizing private records");
            }
            
            m_hashSyncableAccounts = null;
            
            // The accounts in sync are those of the category map, the default account included.
            m_sAccountEntries = new String[m_hashCategoryToAccount.size()][2];
            int iEntry = 0;
            for (ContactsSync.ClxAccount account : m_hashCategoryToAccount.values()) {
                m_sAccountEntries[iEntry][ACCOUNTENTRY_TYPE] = account.sAccountType;
                m_sAccountEntries[iEntry++][ACCOUNTENTRY_NAME] = account.sAccountName;
            }
            
            // Should we synchronize groups to categories?
            long lSyncGroupToCategory = App.getPrefLong("syncGroupToCategory", 0);
            // Groups are mapped to categories only when this setting is exactly 1.
            if (lSyncGroupToCategory == 1)
                m_bSyncGroupToCategory = true;
            else
                m_bSyncGroupToCategory = false;
            
            // Retrieve the default category if set
            m_sDefaultCategory = getDefaultCategory();
        
            // The batch size defaults to 50 when the setting is absent.
            m_iMaxBatchSize = (int) App.DB.getPrefLong("contactBatchSize", 50);
            
            m_bUseDedupeConsecutiveLogic = false;
            m_lLastDedupeId              = 0;
            m_iDedupeConsecutiveMatches  = 0;
            
            long lSyncAndroidContactNotes = App.DB.getPrefLong("syncAndroidContactNotes", 1);
            // Notes are synced only when this setting is exactly 1. Its default is 1.
            if (lSyncAndroidContactNotes == 1)
                m_bSyncNotes = true;
            else
                m_bSyncNotes = false;
        }
        
        m_bInitialized = true;
    }
    
    /**
     * Load the user settings
     */
    private void loadSettings() {
        m_bSyncUsingCategories = isAnyCategoryAccountSet();
        
        // Android-to-PC sync of all contacts is on unless the setting holds a value other than 1.
        if (App.DB.getPrefLong("syncAndroidContactsToPC", 1) == 1)
            m_bSyncAllAndroidToPC          = true;
        else
            m_bSyncAllAndroidToPC          = false;
    }
    
    /**
     * Build a map which contains the category to account mapping values. This allows us to quickly determine
     * which account should be used for a specific category and we do not have to open the database every time!
     */
    private void buildCategoryToAccountMap() {
        ContactsSync.ClxAccount account;
        boolean bSuccess    = false;
        m_bUsingCategoryAccounts = false;
        m_bSyncAllCategories = false;
        int iUse            = 0;
        
        m_hashCategoryToAccount = new Hashtable<String, ContactsSync.ClxAccount>();
        
        // Create the default category
        String defaultAccount = App.DB.getPrefStr("accountContactDefault", null);
        String sDefaultAccountName = null;
        String sDefaultAccountType = null;
        if (defaultAccount != null && defaultAccount.length() > 0) {
            // The default account setting is stored as "type;name", with the type first.
            String[] arrayFields   = defaultAccount.split(";");
            sDefaultAccountType        = arrayFields[0];
            sDefaultAccountName        = arrayFields[1];
        }

        // The category rows are read by column position: 1 is the name, 3 the account name, 4 the
        // account type and 5 the use value.
        Cursor cursor = App.DB.getCategoryCursor(48, null, true);
        if (cursor != null) {
            String sCategory = null;
            
            bSuccess = cursor.moveToFirst();
            while (bSuccess) {
                account = new ContactsSync.ClxAccount();
                
                sCategory               = cursor.getString(1);
                account.sAccountName    = cursor.getString(3);
                account.sAccountType    = cursor.getString(4);
                iUse                    = cursor.getInt(5);
                                                
                // A category with neither an account name nor a type inherits the default account.
                // A mapped account whose type is "-" does not count as using category accounts.
                if ((account.sAccountName != null && account.sAccountName.length() != 0) || (account.sAccountType != null && account.sAccountType.length() != 0)) {
                    if (!"-".equalsIgnoreCase(account.sAccountType)) {
                        m_bUsingCategoryAccounts = true;
                    }
                } else {
                    account.sAccountName = sDefaultAccountName;
                    account.sAccountType = sDefaultAccountType;
                }
                
                // 100 marks the default category, 90 a category that is not synchronized
                if (iUse == 100) {
                    sCategory = "";
                } else if (iUse == 90) {
                    sCategory = null;
                }
                
                // Keys are stored in upper case so that lookups are case-insensitive. The default
                // category is stored under the empty key.
                if (sCategory != null) {
                    sCategory = sCategory.toUpperCase();
                    m_hashCategoryToAccount.put(sCategory, account);
                }
                
                bSuccess = cursor.moveToNext();
            }
            
            cursor.close();
        }
        
        // If no category row was marked as the default, the default account setting becomes the ""
        // entry. This only happens when the setting splits into exactly two parts.
        if (!m_hashCategoryToAccount.containsKey("")) {
            defaultAccount = App.DB.getPrefStr("accountContactDefault", null);
            if (defaultAccount != null && defaultAccount.length() > 0) {
                String[] pieces = defaultAccount.split(";");
                if (pieces != null && pieces.length == 2) {
                    account = new ContactsSync.ClxAccount();
                    account.sAccountName  = pieces[1];
                    account.sAccountType  = pieces[0];
                    
                    m_hashCategoryToAccount.put("", account);
                }
            }
        }
        
        // Sync all categories when no category mapping is used and all PC records go to Android
        if (!m_bSyncUsingCategories && m_bSyncAllPCToAndroid) {
            m_bSyncAllCategories = true;
        }
    }
    
    /**
     * Check to see if the specified category should be synchronized to/from Android.
     * @param sCategory Category to be tests
     * @return True if this category should be sync'd, otherwise false
     */
    private boolean isCategorySyncable(String sCategory) {
        String   sMappingCategory       = null;
        ContactsSync.ClxAccount account = null;
        String[] arrayCategories        = null;
        int      iCount                 = 0;
        
        if (!m_bSyncAllCategories) {
            // A record is syncable if any one of its ";"-separated categories maps to an account.
            // Because lookups fall back to the "" default entry, a usable default makes every
            // category syncable.
            arrayCategories  = CL_Tables.listToArray(sCategory, ";");
            
            if (arrayCategories != null)
                iCount = arrayCategories.length;
            else
                iCount = 0;
    
            if (iCount > 0) {
                for (int i = 0; i < iCount; i++) {
                    sMappingCategory = arrayCategories[i];
                    account = getAccountByCategory(sMappingCategory);
                    if (account != null) {
                        return true;
                    }
                }
            } else {
                // With no list entries, the whole value is looked up as it stands. For a null
                // value that means the default entry.
                account = getAccountByCategory(sCategory);
                if (account != null) {
                    return true;
                }
            }
            
            return false;
        }
        
        return true;
    }
    
    /**
     * Retrieve the account name and type based on a category specified from MyContact. This function will take a
     * category and return the associated ContactSync<->Contacts account mapping. If there are multiple categories
     * assigned, then only the first is used!
     * @param sCategories Category to get account information for. If there are multiple then only the first is used.
     * @return Account mapping associated with the category or null if no category mapping could be found.
     */
    private ContactsSync.ClxAccount getAccountByCategory(String sCategories) {
        ContactsSync.ClxAccount account = null;
        String sSearchKey     = null;
        String sCategoryValue = null;
        
        if (sCategories == null)
            sCategories = "";
        
        // Only the first category is used, and it is upper-cased to match the map keys. Null input
        // and a null first category both become "", which is the default entry's key.
        sCategoryValue = Categories.getFirstCategory(sCategories);
        if (sCategoryValue == null)
            sCategoryValue = "";

        sSearchKey = sCategoryValue.toUpperCase();

        // Search for the value using the category. If that does not exist, try using the default category if it exists!
        account = m_hashCategoryToAccount.get(sSearchKey);
        if (account == null)
            account = m_hashCategoryToAccount.get("");
        
        // An account whose type and name are both "-" marks a category that must not be synced, so
        // it is reported as no mapping.
        if (account != null && "-".equalsIgnoreCase(account.sAccountType) && "-".equalsIgnoreCase(account.sAccountName))
            account = null;
        
        return account;
    }
    
    /**
     * Build a hashtable that maps each Android ID to its Contacts ID.
     * This allows us to quickly check the account information of a specific contact record.
     */
    private void buildAndroidIdToCLIdMap() {
        long lCLId           = 0;
        long lAndroidId      = 0;
        
        m_hashAndroidIdToCLId = new Hashtable<Long, Long>();
        
        Cursor cursor = App.DB.getContactIds(0);
        if (cursor != null) {
            boolean bSuccess = cursor.moveToFirst();
            while (bSuccess) {
                lCLId           = cursor.getLong(0);
                lAndroidId      = cursor.getLong(1);
                // Rows without an Android id (0) are skipped. If two rows share an Android id, the
                // later row overwrites the earlier one.
                if (lAndroidId != 0) {
                    // Store using the Android ID as the key
                    m_hashAndroidIdToCLId.put(lAndroidId, lCLId);
                }
                
                bSuccess = cursor.moveToNext();
            }
            
            cursor.close();
        }
    }
    
    /**
     * Retrieve the number of contacts stored in the Android Contacts database.
     * @return Number of contacts records or -1 if the count could not be obtained.
     */
    @Override
    public long getAndroidCount() {
        // A count of -1 means the query threw or returned no cursor, which is different from an
        // empty database (0).
        long lReturn = -1;
        try {
            Cursor cursor = mContent.query(CONTACT_URI, new String[] { FIELD_ROWID }, null, null, null);
            if (cursor != null) {
                lReturn = cursor.getCount();
                cursor.close();
            }
        } catch (Exception ex) {
            Log.e("ContactsSync16", "getAndroidCount()", ex);
        }
        
        return lReturn;
    }
    
    /**
     * Add the specified group to the Contacts database
     * @param sGroup Group name to be added
     * @return GroupID of the newly added group, or 0 if the group could not be added
     */
    private long addGroup(String sGroup) {
        // The result goes into the maps even when it is 0, so a failed add maps the name to id 0.
        long lReturn = addGroup(sGroup, mContent);
        if (m_hashGroupNameToId != null)
            m_hashGroupNameToId.put(sGroup, lReturn);
        
        if (m_hashGroupIdToName != null)
            m_hashGroupIdToName.put(lReturn, sGroup);
        
        // Update the hashtable of ContactGroup records if we have one!
        if (m_hashGroupNameToContactGroup != null) {
            // This key format, the group name plus "--" in upper case, must match the keys used
            // for the rest of m_hashGroupNameToContactGroup.
            String key = (sGroup + "--").toUpperCase();
            ContactsSync.ContactGroup contactGroup = new ContactsSync.ContactGroup();
            contactGroup.m_sName = sGroup;
            contactGroup.m_lID   = lReturn;
            m_hashGroupNameToContactGroup.put(key, contactGroup);
        }
        
        return lReturn;
    }
    
    /**
     * Internal function for adding a group to Android. If this function is used directly, the internal group map
     * will NOT be updated!
     * @param sGroup           Name of the group to add
     * @param contentResolver  Contact content resolver to use
     * @return ID of the newly added group or 0 if the group could not be added
     */
    public static long addGroup(String sGroup, ContentResolver contentResolver) {
        long lReturn       = 0;
        ContentValues dataValues  = new ContentValues();
        Uri           uri         = Uri.parse("content://contacts/groups");
        String        rawId       = null;
        String[]      fieldGroup  = { "name", "_id", "system_id" };

        dataValues.clear();
        dataValues.put(fieldGroup[0], sGroup);
        Uri newRecord = contentResolver.insert(uri, dataValues);
        if (newRecord != null) {
            // The new group id is the last path segment of the returned uri. Long.parseLong throws
            // if that segment is not numeric, and the exception reaches the caller.
            rawId = newRecord.getLastPathSegment();
            if (rawId != null) {
                String sId = rawId;
                lReturn = Long.parseLong(sId);
                Log.d("ContactsSync16", "addGroup(" + sGroup + ") id = " + lReturn); 
            } else {
                Log.d("ContactsSync16", "addGroup(" + sGroup + ") failed! (2)");
            }
        } else {
            Log.d("ContactsSync16", "addGroup(" + sGroup + ") failed!");
        }
        
        return lReturn;
    }
    
    /**
     * Simple function for adding an entry to the timeused list
     * @param sAction Name of the action the time is being captured
     * @param lTime Time used in milliseconds
     */
    protected void addTimeUsed(String sAction, long lTime) {
        m_arrayTimeUsed.add(sAction + " (" + lTime + "ms)");
    }
    
}
