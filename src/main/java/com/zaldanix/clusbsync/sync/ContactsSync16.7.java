package com.zaldanix.clusbsync.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.helpers.Log;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Copies one device contact at a time into the clx contact database, reading each kind of detail
 * with its own query.
 */
public class ContactsSync16 implements ContactsSyncInterface {

    private ContentResolver mContent = null;
    /**
     * Maps group ids to group names for the category list; when it is null, no group names are
     * found.
     */
    private Hashtable<Long, String> m_hashGroupIdToName = null;
    
    /**
     * When set, the version and modified time are stamped and the photo is read even if the CRC
     * did not change.
     */
    private boolean m_bRereadDevice = false;
    /**
     * When false, "notes" is left out of the values, so an update keeps the notes already stored.
     */
    private boolean m_bSyncNotes = true;
    
    private Uri CONTACT_NAME_URI = null;
    private Uri CONTACT_EMAIL_URI = null;
    private Uri CONTACT_PHONE_URI = null;
    private Uri CONTACT_ORGANIZATION_URI = null;
    private Uri CONTACT_GROUPMEMBERSHIP_URI = null;
    private Uri CONTACT_ADDRESS_URI = null;
    private Uri CONTACT_NOTES_URI = null;
    private Uri CONTACT_IM_URI = null;
    
    private String CONTACT_NAME_URI_SELECTION = null;
    private String CONTACT_EMAIL_URI_SELECTION = null;
    private String CONTACT_PHONE_URI_SELECTION = null;
    private String CONTACT_ORGANIZATION_URI_SELECTION = null;
    private String CONTACT_ADDRESS_URI_SELECTION = null;
    private String CONTACT_IM_URI_SELECTION = null;
    private String CONTACT_NOTES_URI_SELECTION = null;
    private String CONTACT_GROUPMEMBERSHIP_URI_SELECTION = null;
    
    private String[] FIELDS_NAME = null;
    private String[] FIELDS_EMAIL = null;
    private String[] FIELDS_PHONE = null;
    private String[] FIELDS_GROUPMEMBERSHIP = null;
    private String[] FIELDS_ADDRESS = null;
    private String[] FIELDS_ORGANIZATION = null;
    private String[] FIELDS_NOTES = null;
    private String[] FIELDS_IM = null;

    // Sync results
    public int SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE;
    /**
     * These counters are only bumped when the CRC changed or a reread was forced, so records left
     * unchanged are not counted.
     */
    public int SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE;
    public int SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE;
    public int SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE;

    /**
     * Milliseconds summed over all records that reached the CRC-changed branch.
     */
    private long m_lTotalReadTime;
    private long m_lTotalWriteTime;

    /**
     * Sync a contact record to the clx contact database.
     * @param lContactId device contact id
     * @param lContactClxCrc CRC stored for the clx record
     * @param lContactClxAutoid clx record autoid
     * @return true when the record was processed
     */
    protected boolean syncRecordToCLDB(long lContactId, long lContactClxCrc, long lContactClxAutoid) {
        // The try block always returns true once it finishes, even if the insert or update failed.
        // bSuccess is only returned after an exception, holding whatever it was when the throw
        // happened.
        boolean bSuccess = false;

        String strPictureFile = null;
        
        String strContactName = null;
        long lContactAutoid = 0;
        // The contact id is the only selection argument, so each selection string must hold
        // exactly one "?" placeholder.
        String strContactIdArray[] = {Long.toString(lContactId)};
        ContentValues values = new ContentValues();
        HashMap<String,Boolean> hashUsedValues = new HashMap<String,Boolean>();
        Boolean boolContinue = true;

        // Records how far the sync got, so the catch block can name the step that threw.
        int iStage = 1;
        
        long lTime;

        // A little array to hold millisecond times
        ArrayList<Long> arrayTiming = new ArrayList<Long>();

        try{
            lTime = System.currentTimeMillis();
            initializeSync();
            iStage = 2;
            lContactAutoid = App.DB.getContactAutoid(lContactId);
            iStage = 3;
            arrayTiming.add(System.currentTimeMillis()-lTime);
            arrayTiming.add(System.currentTimeMillis()-lTime);
            Cursor cursor = null;
            String strPhoneNumber = null;
            int iPhoneIndex = 1;
            String strEmailAddress = null;
            int iEmailIndex = 1;

            // Emails
            iStage = 4;
            // Duplicates are caught by exact string match within one kind only; clearing before
            // each kind keeps an email from hiding an identical phone string.
            hashUsedValues.clear();
            cursor = mContent.query(this.CONTACT_EMAIL_URI, FIELDS_EMAIL, this.CONTACT_EMAIL_URI_SELECTION,
                    strContactIdArray, null);
            if(cursor != null){
                boolean bContinue = cursor.moveToFirst();
                while(bContinue){
                  strEmailAddress = cursor.getString(0);
                  if(hashUsedValues.get(strEmailAddress)==null){
                      // Only the presence of the key matters; the stored Boolean is never read.
                      hashUsedValues.put(strEmailAddress,boolContinue);
                      values.put(ClxContacts.Fields.getEmailValue(iEmailIndex),strEmailAddress);
                      values.put(ClxContacts.Fields.getEmailLabel(iEmailIndex), cursor.getInt(1));
                      iEmailIndex++;
                  }
                  bContinue = cursor.moveToNext();
                  // Stops after three distinct emails: the index starts at 1 and reaches 4 after
                  // the third one is added. Skipped duplicates do not use a slot.
                  if(iEmailIndex > 3)bContinue = false;
                }
                cursor.close();
            }
            arrayTiming.add(System.currentTimeMillis()-lTime);
            
            // Phone numbers
            iStage = 5;
            hashUsedValues.clear();
            cursor = mContent.query(this.CONTACT_PHONE_URI, FIELDS_PHONE, this.CONTACT_PHONE_URI_SELECTION,
                    strContactIdArray, null);
            if(cursor != null){
                boolean bContinue = cursor.moveToFirst();
                while(bContinue){
                  strPhoneNumber = cursor.getString(0);
                  int iPhoneType = cursor.getInt(1);
                  if(hashUsedValues.get(strPhoneNumber)==null){
                    hashUsedValues.put(strPhoneNumber,boolContinue);
                    values.put(ClxContacts.Fields.getPhoneValue(iPhoneIndex),strPhoneNumber);
                    values.put(ClxContacts.Fields.getPhoneLabel(iPhoneIndex), iPhoneType);
                    iPhoneIndex++;
                  }
                  bContinue = cursor.moveToNext();
                  // Phone slots run 1 to 10. After the loop, iPhoneIndex is the next free slot, or
                  // 11 when all are full.
                  if(iPhoneIndex > 10)bContinue = false;
                }
                cursor.close();
            }
            arrayTiming.add(System.currentTimeMillis()-lTime);

            // Name
            iStage = 6;
            hashUsedValues.clear();
            cursor = mContent.query(this.CONTACT_NAME_URI, FIELDS_NAME, this.CONTACT_NAME_URI_SELECTION,
                    strContactIdArray, null);
            if(cursor!=null){
                // Only the first name row is used. Column 0 is the full name and column 1 is the
                // display text. If splitFullName returns null, the five name parts are left unset.
                if(cursor.moveToFirst()){
                    // Break the full name into pieces
                    String strNamePieces[] = ClxContacts.splitFullName(cursor.getString(0));
                    strContactName = cursor.getString(0);
                    values.put("fullName", cursor.getString(0));
                    values.put("displayText", cursor.getString(1));
                    if(strNamePieces!=null){
                        values.put("prefix", strNamePieces[0]);
                        values.put("firstName", strNamePieces[1]);
                        values.put("middleName", strNamePieces[2]);
                        values.put("lastName", strNamePieces[3]);
                        values.put("suffix", strNamePieces[4]);
                    }
                }
                cursor.close();
            }
            arrayTiming.add(System.currentTimeMillis()-lTime);
            
            // IM addresses
            iStage = 7;
            hashUsedValues.clear();
            cursor = mContent.query(this.CONTACT_IM_URI, FIELDS_IM, this.CONTACT_IM_URI_SELECTION,
                    strContactIdArray, null);
            if(cursor!=null){
              int iIMIndex = 1;
              int iProtocol = 0;
              boolean bContinue = cursor.moveToFirst();
              while(bContinue){
                String strIM = cursor.getString(0);
                int iType = cursor.getInt(1);
                if(hashUsedValues.get(strIM)==null){
                  hashUsedValues.put(strIM,boolContinue);
                  values.put(ClxContacts.Fields.getIMValue(iIMIndex),strIM);
                  values.put(ClxContacts.Fields.getIMLabel(iIMIndex), iType);
                  String strProtocol = cursor.getString(2);
                  // Only values of the form "pre:<number>" give a protocol number. A "pre:" value
                  // that is not a number gives 0.
                  if(strProtocol!=null && strProtocol.startsWith("pre:")){
                    strProtocol = strProtocol.substring(4);
                    iProtocol = 0;
                    // Not a number: the protocol stays 0
                    try{  iProtocol = Integer.parseInt(strProtocol); }catch (NumberFormatException nfe){}
                  }
                  values.put(ClxContacts.Fields.getIMServiceProtocol(iIMIndex), iProtocol);
                  iIMIndex++;
                }
                bContinue = cursor.moveToNext();
                if(iIMIndex > 3)bContinue = false;
              }
              cursor.close();
            }
            arrayTiming.add(System.currentTimeMillis()-lTime);

            // Addresses
            iStage = 8;
            hashUsedValues.clear();
            cursor = mContent.query(this.CONTACT_ADDRESS_URI, FIELDS_ADDRESS, this.CONTACT_ADDRESS_URI_SELECTION,
                    strContactIdArray, null);
            if(cursor!=null){
              int iAddressIndex = 1;
              boolean bContinue = cursor.moveToFirst();
              while(bContinue){
                String strAddress = cursor.getString(0);
                int iType = cursor.getInt(1);
                if(hashUsedValues.get(strAddress)==null){
                  hashUsedValues.put(strAddress,boolContinue);
                  values.put(ClxContacts.Fields.getAddressFreeFormAddress(iAddressIndex),strAddress);
                  values.put(ClxContacts.Fields.getAddressLabel(iAddressIndex), iType);
                  iAddressIndex++;
                }
                bContinue = cursor.moveToNext();
                if(iAddressIndex > 3)bContinue = false;
              }  
              cursor.close();
            }
            arrayTiming.add(System.currentTimeMillis()-lTime);
            iStage = 9;

            // Organization
            hashUsedValues.clear();
            cursor = mContent.query(this.CONTACT_ORGANIZATION_URI, FIELDS_ORGANIZATION, this.CONTACT_ORGANIZATION_URI_SELECTION,
                strContactIdArray, null);
            if(cursor!=null){
              // Only the first organization row is used. Column 1 is skipped and the job title
              // comes from column 2.
              if(cursor.moveToFirst()){
                values.put("companyName", cursor.getString(0));
                values.put("jobTitle", cursor.getString(2));            
              }
              cursor.close();
            }
            arrayTiming.add(System.currentTimeMillis()-lTime);
            
            // Notes
            iStage = 10;
            String strGroups = "";
            if(m_bSyncNotes){
              hashUsedValues.clear();
              cursor = mContent.query(this.CONTACT_NOTES_URI, FIELDS_NOTES, this.CONTACT_NOTES_URI_SELECTION,
                    strContactIdArray, null);
              if(cursor!=null){
                // With notes enabled, a contact that has no notes row gets an empty string, which
                // clears any notes already stored.
                if(cursor.moveToFirst()){
                    values.put("notes", cursor.getString(0));
                }else{
                    values.put("notes", "");                
                }
                cursor.close();
              }
            }
            arrayTiming.add(System.currentTimeMillis()-lTime);
            iStage = 11;

            hashUsedValues.clear();
            arrayTiming.add(System.currentTimeMillis()-lTime);
            iStage = 12;
            hashUsedValues.clear();
            arrayTiming.add(System.currentTimeMillis()-lTime);
            iStage = 13;
                    
            // Contact Groups
            if(isGroupSupported()){
                cursor = mContent.query(this.CONTACT_GROUPMEMBERSHIP_URI, FIELDS_GROUPMEMBERSHIP, this.CONTACT_GROUPMEMBERSHIP_URI_SELECTION,
                        strContactIdArray, null);
                if(cursor!=null){
                    strGroups = "";
                    String strGroup = null;
                    for(boolean bContinue=cursor.moveToFirst(); bContinue; bContinue=cursor.moveToNext()){
                        long lGroupId = cursor.getLong(1);
                        // Rows with group id 0 are skipped.
                        if(lGroupId!=0){
                          if(m_hashGroupIdToName!=null){
                              strGroup = m_hashGroupIdToName.get(lGroupId);
                          }
                          if(strGroup!=null){
                              strGroup = strGroup.replace("System Group:","").trim();
                              strGroups += ";" + strGroup;
                          }
                        }
                    }
                    cursor.close();
                }
                
                if(strGroups.length()>0)strGroups += ";";
                
                // Categories are only written when no matching clx record exists. An existing
                // record keeps its own categories.
                if(lContactAutoid==0){ // Don't let us modify the category fields if a matching record was found
                    values.put("multiCategory", Categories.getNormalizedCategoryList(strGroups));
                    values.put("clxcategory", Categories.getFirstCategory(strGroups));
                }
            }
            
            // Push to Talk (We do not keep this info, we just create a phone number label for it)
            boolean bPushToTalk = ContactsSync.hasPushToTalk();
            // Push to talk needs a free phone slot below 10. It takes the next slot after the real
            // numbers.
            if(bPushToTalk && iPhoneIndex < 10){
                cursor = mContent.query(this.CONTACT_NAME_URI, new String[] {"iden_number"}, this.CONTACT_NAME_URI_SELECTION,
                        strContactIdArray, null);
                if(cursor!=null){
                    if(cursor.moveToFirst()){
                        values.put(ClxContacts.Fields.getPhoneValue(iPhoneIndex),cursor.getString(0));
                        // Phone label used for the iDEN number
                        values.put(ClxContacts.Fields.getPhoneLabel(iPhoneIndex), 14);
                    }
                    cursor.close();
                }
            }
            arrayTiming.add(System.currentTimeMillis()-lTime);
            
            // ContactId
            iStage = 14;
            // Stores the device contact id on the clx record.
            values.put("id", lContactId);
            
            // Create/Update contact record
            iStage = 15;
            boolean bNewRecord = false;            
            bSuccess = false;
                        
            // Read time covers everything up to here. Write time is measured from this point on.
            long lTimeReadEnd = System.currentTimeMillis()-lTime;
            long lTimeWriteOffset = System.currentTimeMillis();
            
            if(lContactAutoid!=0){
                // An existing record whose values match counts as success without writing
                // anything.
                if(!App.DB.isContactChanged(values, lContactAutoid)){
                    bSuccess = true;
                }else{
                    if(App.DB.update(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(lContactAutoid)), 
                            values, null, null)>0) bSuccess = true;                                    
                }
            }else{
                // The insert returns the new autoid, which the CRC and photo steps below depend
                // on.
                lContactAutoid = App.DB.insert(ClxContacts.CONTENT_URI, values);
                if(lContactAutoid > 0) bSuccess = true;
                bNewRecord = true;
            }

            // Calculate the searchName and searchCompany
            if(values.containsKey("fullName")) {
              values.put("searchName", ClxContacts.getSearchName(values.getAsString("fullName")));
            }
            if(values.containsKey("companyName")){
              values.put("searchCompany", ClxContacts.getSearchCompany(values.getAsString("companyName")));
            }        
            iStage = 16;

            // Update the CRC and modified time when the record changed
            long lContactClxCrcAfterWrite = App.DB.calculateContactCRC(lContactAutoid);
            
            // The CRC of the written record is compared with the one stored for it. Only a change,
            // or a forced reread, stamps the version and modified time, loads the photo, adds to
            // the timing totals and bumps the counters.
            if(lContactClxCrcAfterWrite!=lContactClxCrc || m_bRereadDevice){
                values.clear();
                // Modified time is stored in milliseconds.
                values.put("modifiedHH", Calendar.getInstance().getTimeInMillis());
                // Storing the new CRC as the version means the next sync of an unchanged contact
                // skips this branch.
                values.put("version", lContactClxCrcAfterWrite);
                App.DB.update(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(lContactAutoid)), 
                        values, null, null);
            
                // Get the image if necessary
                iStage = 17;
                strPictureFile = getContactPhoto(lContactId, lContactAutoid);
                if(strPictureFile!=null){
                    values.clear();
                    values.put("pictureFile",strPictureFile);
                    // The same file is used for both picture fields.
                    values.put("pictureFileSquare",strPictureFile);
                    App.DB.update(Uri.withAppendedPath(ClxContacts.CONTENT_URI, Long.toString(lContactAutoid)), 
                          values, null, null);
                }
            
                long lTimeWriteEnd = System.currentTimeMillis()-lTimeWriteOffset;
                
                m_lTotalReadTime += lTimeReadEnd;
                m_lTotalWriteTime += lTimeWriteEnd;
                            
                // Log changes
                if(bSuccess){
                    if(bNewRecord){
                    Log.d("ContactsSync16", "syncRecordToCLDB() record added: " + strContactName + " (RT: " + lTimeReadEnd + "ms, WT: " + lTimeWriteEnd + "ms)");
                    SYNCRESULT_CONTACTS_ADDED_FROM_DEVICE++;
                    }else{
                    Log.d("ContactsSync16", "syncRecordToCLDB() record updated: " + strContactName);
                    SYNCRESULT_CONTACTS_UPDATED_FROM_DEVICE++;
                    }
                }else{
                    if(bNewRecord){
                    Log.d("ContactsSync16", "syncRecordToCLDB() record failed to add: " + strContactName);
                    SYNCRESULT_CONTACTS_ADDED_FAILED_FROM_DEVICE++;
                    }else{
                    Log.d("ContactsSync16", "syncRecordToCLDB() record failed to update: " + strContactName);
                    SYNCRESULT_CONTACTS_UPDATED_FAILED_FROM_DEVICE++;
                    }
                }
            }
            return true;
        }catch(Exception e){
            Log.e("ContactsSync16", "syncRecordToCLDB() (Stage = " + iStage + ") (ContactID = " + lContactId + ")", e);
            // A null content resolver makes the first query throw, so this log tells that case
            // apart from other failures.
            if(mContent == null) Log.d("ContactsSync16", "WARNING!! mContent is null!");
        }
        
        return bSuccess;
    }
}
