package com.zaldanix.clusbsync;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import com.zaldanix.clusbsync.database.Attachment;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CloudSync
{   
    // cloud table names and the matching record type codes ('A', 'D', 'T', 'M', 'H', 'Y')
    private static final String m_sTables[] = {"Contacts", "Calendar", "Tasks", "Notes", "History", "Category"};
    /**
     * These are the letter codes as ints ('A' = 65), a different numbering from the 1..8 codes of
     * stringToRecordType. The array is matched to m_sTables by index, so both must keep the same
     * order and length, or getTableName and getTableType log a failure and return null or 0.
     */
    private static final int m_iTypes[] = {   65,         68,         84,      77,      72,        89};
    private String                  m_sURL          = null;
    private String                  m_sSession      = null;
    private Context                 m_cContext      = null;
        
    /**
     * Used as a set of contact IDs; the Boolean values are never read in this class.
     */
    protected Hashtable<Long, Boolean> m_hashChangedLinkedContactIds = new Hashtable<Long, Boolean>();
    
    /**
     * Rewrites hasHistory for every contact queued in m_hashChangedLinkedContactIds, all inside
     * one transaction.
     */
    protected void updateChangedLinkedContactIds()
    {
        Log.d("CloudSync", "updateChangedLinkedContactIds() START");
        
        try
        {
            // here we update all the linked contacts to have the hasHistory set if we deleted/added
            // history to that linked contact.
            int iCount = 0;
            // One ContentValues is reused, and each pass overwrites its single hasHistory key
            // before the update.
            ContentValues values = new ContentValues();

            App.DB.beginTransaction("updateChangedLinkedContactIds()");
            
            for (Map.Entry<Long, Boolean> entry : m_hashChangedLinkedContactIds.entrySet())
            {
                values.put("hasHistory", Record.hasHistory(m_cContext, entry.getKey().longValue()));
                App.DB.updateContact(entry.getKey().longValue(), values);
                iCount++;
            }
            
            App.DB.endTransaction();
            
            // The set is cleared only after the loop and endTransaction complete. If an exception
            // is thrown, the IDs stay queued for the next call.
            m_hashChangedLinkedContactIds.clear();
            Log.d("CloudSync", "updateChangedLinkedContactIds() END (" + iCount + " contacts)");
        }  
        catch(Exception e)
        {
            Log.e("CloudSync", "updateChangedLinkedContactIds()", e);
        }
    }
    
    /**
     * Gates the one-time fetch of the cloud attachment list.
     */
    private boolean m_bSyncAttachments = false;
    /**
     * RecordType holds the stringToRecordType code, not the letter code. Size and CRC are the
     * fields sync compares to detect a changed file.
     */
    private static class CloudAttachmentData
    {
        public String  AttachmentID     = null;
        public String  AttachmentName   = null;
        public String  RecordID         = null;
        public int     RecordType       = 0;
        public long    ModifiedTime     = 0;
        public long    Size             = 0;
        public long    CRC              = 0;
    };
    // Saved copies of the attachments.  If this array is not null, then we have already read
    // the attachments so there is no reason to try to get them again.
    private ArrayList<CloudAttachmentData> m_arrayAttachments = null;
    
    /**
     * Get all the attachments info from the server.
     * 
     * @return the list of attachments, null on error
     */
    private ArrayList<CloudAttachmentData> getAttachments()
    {
        ArrayList<CloudAttachmentData> arrayAttachmentData = null;
        String      sURL        = m_sURL + "getdata.php";
        JSONObject  job         = new JSONObject();
        
        try
        {
            Log.d("CloudSync", "getAttachments()");
            // The list is created before the request, so a null response or a failure midway
            // returns an empty or partial list, never null. getCloudAttachmentsIfNeeded then
            // caches that result and does not fetch again.
            arrayAttachmentData = new ArrayList<CloudAttachmentData>();
    
            job.put("Session", m_sSession);
            job.put("Table",   "Attachments");
                  
            JSONObject jsonResponse = getInetJson(sURL, job);
            if (jsonResponse != null)
            {
                JSONArray jsonRecords = jsonResponse.getJSONArray("Attachments");
                int iRecordCount = jsonRecords.length();
                for (int i = 0; i < iRecordCount; i++)
                {
                    JSONObject jsonRecord = (JSONObject) jsonRecords.get(i);
                    if (jsonRecord != null)
                    {
                        CloudAttachmentData data = new CloudAttachmentData();
                        data.AttachmentID   = jsonGetString(jsonRecord, "FileId");
                        data.AttachmentName = jsonGetString(jsonRecord, "Filename");
                        data.RecordID       = jsonGetString(jsonRecord, "RecordId");
                        data.RecordType     = stringToRecordType(jsonGetString(jsonRecord, "RecordType"));
                        data.ModifiedTime   = jsonGetDate(jsonRecord, "Modified");
                        data.Size           = jsonGetInt(jsonRecord, "Size", 0);
                        data.CRC            = jsonGetInt(jsonRecord, "CRC", 0);
                        arrayAttachmentData.add(data);
                    }
                } // for (int i = 0; i < iRecordCount; i++)
            } // if (jsonResponse != null)
        } // try
        catch(Exception e)
        {
            Log.e("CloudSync", "getAttachments()", e);
        }
        
        return arrayAttachmentData;
    }
    
    /**
     * Gets the attachment file from the cloud and saves it to the filesystem.<br>
     * Simply calls get_attachment.php.
     * 
     * @param sAttachmentID     the WirelessID of the attachment
     * @param sAttachFileName   full filename to save the attachment to
     * @param iSize             size of file to download (checked against downloaded size)
     * @return                  true if successful
     */
    private boolean getAttachment(String sAttachmentID, String sAttachFileName, long iSize)
    {
        String sURL = m_sURL + "get_attachment.php";
        JSONObject  job = new JSONObject();
        boolean     bSuccess = false;
        
        try
        {
            job.put("Session", m_sSession);
            job.put("FileId", sAttachmentID);
                  
            // No size or CRC is sent with the request; the only check on the download is the byte
            // count below.
            byte[] binary = getInetData(sURL, job.toString().getBytes());
            if (binary != null)
            {
                // The file is written only when the downloaded length equals the cloud Size. For
                // example, Size 2048 with 2048 bytes received is written, but 2047 bytes leave any
                // existing local file untouched.
                if (iSize == binary.length)
                {
                    Utility.binaryToFile(sAttachFileName, binary);
                    bSuccess = true;
                }
                else
                {
                    Log.d("CloudSync", "getAttachment() WARNING!! Size does not match");
                    // A body of the wrong length is logged as UTF-8 text so it can be read in the
                    // log.
                    String sValue = new String(binary, "UTF8");
                    Log.d("CloudSync", sValue);
                }
            }
            
        }
        catch(Exception e)
        {
            Log.e("CloudSync", "getAttachment()", e);
        }
        
        return bSuccess;
    } // getAttachment()
    
    /**
     * Get the attachments for a given record.
     * 
     * @param iType     the type of the record the attachments are for
     * @param sRecordID the record's djo id
     * @return          null if no attachments were retrieved yet or on invalid arguments
     */
    private ArrayList<CloudAttachmentData> getAttachments(int iType, String sRecordID)
    {
        ArrayList<CloudAttachmentData> arrayAttachments = null;
        
        // An empty cached list also returns null here, the same as a list not yet fetched. Both
        // callers replace null with an empty list.
        if (m_arrayAttachments != null && m_arrayAttachments.size() != 0)
        {
            if (iType == 0)
                Log.d("CloudSync", "getAttachments() failed, invalid recordtype");
            else if (sRecordID == null || sRecordID.length() == 0)
                Log.d("CloudSync", "getAttachments() failed, invalid cloudid");
            else
            {
                arrayAttachments = new ArrayList<CloudAttachmentData>();
                
                for (CloudAttachmentData attachment : m_arrayAttachments)
                {
                    if (attachment.RecordType == iType && attachment.RecordID != null)
                    {
                        // Record IDs are matched case-insensitively. iType must use the
                        // stringToRecordType numbering (1, 2, 3, 4, 7, 8), since that is what
                        // RecordType holds.
                        if (attachment.RecordID.equalsIgnoreCase(sRecordID))
                            arrayAttachments.add(attachment);
                    }
                }
            }
        } // if (m_arrayAttachments != null && m_arrayAttachments.size() != 0)
        else
            Log.d("CloudSync", "getAttachments() failed, attachments not yet retrieved");
        
        return arrayAttachments;
    }
    
    /**
     * Translate a DJO string to the correct record type.
     * @param sType DJO string (e.g. 'A')
     * @return      the correct record type (e.g. 'A' = 1), 0 if unknown
     */
    private int stringToRecordType(String sType)
    {
        // 0 means unknown, and every caller that checks record type rejects it. Codes 5 and 6 are
        // never produced.
        int iType = 0;
        
        if (sType != null)
        {
            if (sType.equalsIgnoreCase("A"))
                iType = 1;
            else if (sType.equalsIgnoreCase("D"))
                iType = 2;
            else if (sType.equalsIgnoreCase("T"))
                iType = 3;
            else if (sType.equalsIgnoreCase("M"))
                iType = 4;
            else if (sType.equalsIgnoreCase("H"))
                iType = 7;
            else if (sType.equalsIgnoreCase("Y"))
                iType = 8;
        }
        
        return iType;
    }
    
    /**
     * Downloads the attachments from the cloud for the given record.
     * <pre>
     *  Initially tries to get the list of record, if not already retrieved.
     *  Then gets attachments for the given record.
     *  If the attachment's wirelessID is not already in the datatabase, the
     *  applicable info is added to the datatabase.
     * </pre>
     * @param lRecordID the DJO Auto ID of the record to get the attachments from
     * @param sCloudID  the DJO Cloud ID of the record
     * @param iRecordType type
     * @return true if successful
     */
    private boolean updateDJOAttachments(long lRecordID, String sCloudID, int iRecordType)
    {
        boolean bHasAttachments = false;
        
        if (lRecordID == 0)
            Log.d("CloudSync", "updateDJOAttachments() failed, invalid autoid");
        else if (sCloudID == null || sCloudID.length() == 0)
            Log.d("CloudSync", "updateDJOAttachments() failed, invalid cloudid");
        else if (iRecordType == 0)
            Log.d("CloudSync", "updateDJOAttachments() failed, invalid recordtype");
        else
        {
            // get the list of attachments from the cloud if we have not already loaded it
            getCloudAttachmentsIfNeeded();
                        
            // Get the attachments for the given record.  This will create an empty array
            // if there are no attachments
            ArrayList<CloudAttachmentData> arrayCloudAttachments    = getAttachments(iRecordType, sCloudID);
            ArrayList<Attachment.AttachmentInfo>  arrayAppAttachments     = App.DB.getAttachmentInfos(iRecordType, lRecordID);
            Attachment.AttachmentInfo                    attachmentInfo      = null;
            HashMap<String, Attachment.AttachmentInfo>   hashAttachmentInfo      = new HashMap<String, Attachment.AttachmentInfo>();

            if (arrayCloudAttachments == null)
                arrayCloudAttachments = new ArrayList<CloudAttachmentData>();

            if (arrayAppAttachments == null)
                arrayAppAttachments = new ArrayList<Attachment.AttachmentInfo>();

            // Local attachments without a wireless ID all share the null key, so at most one of
            // them stays in the hash. The delete loop below skips it either way.
            for (Attachment.AttachmentInfo info : arrayAppAttachments)
                hashAttachmentInfo.put(info.WirelessID, info);
            
            // check for new attachments and updated attachments
            for (CloudAttachmentData cloud : arrayCloudAttachments)
            {
                // This is set for any cloud attachment of the record, even one whose download
                // later fails, and it is the value passed to updateHasAttachment.
                bHasAttachments = true;
                if (hashAttachmentInfo.containsKey(cloud.AttachmentID))
                {
                    // Changes are detected by Size and CRC only; modified time is not compared.
                    attachmentInfo = (Attachment.AttachmentInfo) hashAttachmentInfo.get(cloud.AttachmentID);
                    
                    // if the attachment has changed, update the local DB and local file
                    if (cloud.Size != attachmentInfo.Size || cloud.CRC != attachmentInfo.CRC)
                        updateDJOAttachment(attachmentInfo.ID, cloud, attachmentInfo.File);
                    
                    // Remove the app attachment info from the hash.  Any items left in the 
                    // hash should be deleted.
                    hashAttachmentInfo.remove(cloud.AttachmentID);
                }
                else
                    updateDJOAttachment(0, cloud, null);
            }

            // any remaining items in the hash of the attachments should be deleted
            for (Map.Entry<String, Attachment.AttachmentInfo> entry : hashAttachmentInfo.entrySet())
            {
                attachmentInfo = (Attachment.AttachmentInfo) entry.getValue();
                // Only rows that came from the cloud (non-empty WirelessID) are removed. Local
                // attachments not yet uploaded are kept.
                if (attachmentInfo.WirelessID != null && attachmentInfo.WirelessID.length() > 0) 
                    deleteDJOAttachment(attachmentInfo.ID);
            }
            
            // update the record's hasAttachment field
            App.DB.updateHasAttachment(iRecordType, lRecordID, bHasAttachments);  
            
            // check all attachments and update their masterID if they were just added
            App.DB.updateAttachmentsMasterID(); 
            
            // always return success
            bHasAttachments = true;           
        } // if (lRecordID == 0) else if .... else
        
        // This returns false only for invalid arguments. A valid call returns true whether or not
        // attachments exist or downloads succeed.
        return bHasAttachments;
    } // updateDJOAttachments()
    
    /**
     * Deletes all local attachments of the given type for the given record.
     * 
     * @param iTypeCL   the app table type
     * @param lRecordID the DJO Auto ID of the record to delete the attachments from
     */
    protected void deleteDJOAttachments(int iTypeCL, long lRecordID)
    {
        App.DB.deleteAttachments(iTypeCL, lRecordID);
    }
    
    /**
     * Downloads one cloud attachment, then inserts a local row when iAttachmentID is 0 or updates
     * that row otherwise. sAttachmentFileName is the stored relative name and is reused only when
     * updating. If the record is not found locally or the download fails, nothing is written to
     * the DB and false is returned.
     */
    private boolean updateDJOAttachment(long iAttachmentID, CloudAttachmentData attachmentCloud, String sAttachmentFileName)
    {
        boolean    bSuccess = false;
        String     sAttachFileName = null;        // full filename (path + filename)
        ContentValues values = new ContentValues();
        
        if (attachmentCloud == null)
            Log.d("CloudSync", "updateDJOAttachment() failed, invalid attachment info");
        else
        {
            Log.d("CloudSync", "updateDJOAttachment(" + attachmentCloud.AttachmentID + ", " + attachmentCloud.AttachmentName + ", " + sAttachmentFileName + ")");
            if (App.DB == null)
                Log.d("CloudSync", "updateDJOAttachment() failed, no DB access");
            else
            {
                // The cloud RecordType uses the stringToRecordType numbering and is converted
                // before the local lookup. An attachment whose record is not found (ID 0 or less)
                // is skipped.
                long lRecordID = getAutoIdFromPPPId(CL_Tables.djoTypeToCLType(attachmentCloud.RecordType), attachmentCloud.RecordID);
                long lMasterID = App.DB.getAttachmentIDByWirelessID(attachmentCloud.AttachmentID);
                
                // make sure we have a valid master ID for the record; if not ignore this
                // attachment, it will not be able to respond to the details screen.
                if (lRecordID > 0)
                { 
                    // reuse the existing local file name, or create a new unique one
                    if(iAttachmentID != 0 && sAttachmentFileName != null && sAttachmentFileName.length() != 0)
                        sAttachFileName = App.getStorageLocationAttachments(m_cContext) + sAttachmentFileName;
                    else
                        sAttachFileName = ClSqlDatabase.getUniqueAttachmentFileName(App.getStorageLocationAttachments(m_cContext) + getLocalAttachmentName(attachmentCloud.AttachmentName));

                    // download the attachment file and save to client device
                    if (getAttachment(attachmentCloud.AttachmentID, sAttachFileName, attachmentCloud.Size))
                    {
                        values.put("wirelessID",    attachmentCloud.AttachmentID);
                        values.put("name",          attachmentCloud.AttachmentName);
                        values.put("crc",           attachmentCloud.CRC);
                        values.put("size",          attachmentCloud.Size);
                        // modifiedHH is the local file's write time after the download, not the
                        // cloud Modified time.
                        values.put("modifiedHH",    new File(sAttachFileName).lastModified());
                        values.put("recordType",    attachmentCloud.RecordType);
                        values.put("recordID",      lRecordID);
                        values.put("masterID",      lMasterID);
                        // The DB keeps the path relative to the attachments folder;
                        // updateCloudAttachment prefixes the folder again when reading the file.
                        values.put("file",          Attachment.getRelativePathFromFile(sAttachFileName));
                        if (iAttachmentID == 0)
                            App.DB.insertAttachment(values);
                        else
                            App.DB.updateAttachment(iAttachmentID, values);
                        bSuccess = true;
                    }
                    else
                        Log.d("CloudSync", "updateDJOAttachment() failed, getAttachment() failed to download attachment");
                }
                else
                    Log.d("CloudSync", "updateDJOAttachment() Unable to find record id, ignoring attachment");
            } // if (App.DB == null) else
        } // if (attachmentCloud == null) else
        
        return bSuccess;
    }
    
    /**
     * Get the plain file name part of an attachment name, without any folders.
     *
     * @param sName attachment name
     * @return      the file name to use within the attachments folder
     */
    private static String getLocalAttachmentName(String sName)
    {
        if (sName == null)
            return sName;
        // Only the last path element of the cloud name is kept, so the file lands directly in the
        // attachments folder. For example, "docs/a/report.pdf" gives "report.pdf", and "." or ".."
        // becomes "_". A null name passes through unchanged.
        String sFile = new File(sName).getName();
        if (sFile.equals(".") || sFile.equals(".."))
            sFile = "_";
        return sFile;
    }
    
    private void deleteDJOAttachment(long iAttachmentID)
    {
        Log.d("CloudSync", "deleteDJOAttachment(" + iAttachmentID + ")");
        if (App.DB != null)
            App.DB.deleteAttachmentByMasterID(iAttachmentID);
    }
    
    /**
     * Update the attachments listed in the given JSON array and the attachments
     * actual data.
     * 
     * @param sTableNameCloud name of the cloud table the JSON came from
     * @param jsonCloudRecords JSON array of records to update the attachment cloud DB for
     * @return true if no errors
     */
    private boolean updateCloudAttachments(String sTableNameCloud, JSONArray jsonCloudRecords)
    {
        boolean   bSuccess        = false;
        boolean   bAllSuccess     = true;
        JSONObject jsonRecord     = null;
        String     sCloudID        = null;
        long     lAutoID         = 0;
        int       iAttachmentCount = 0;
        
        if (jsonCloudRecords == null)
        {
            Log.d("CloudSync", "updateCloudAttachments() failed, invalid json record array");
            return false;
        }

        // The table name maps to its letter code (for example, "Contacts" to 65), which is then
        // converted to the numbering used by attachment lookups. An unknown name gives 0, which
        // the per-record overload rejects.
        int       iTypeCloud      = getTableType(sTableNameCloud);
        int       iTypeDJO        = CL_Tables.clTypeToDJOType(iTypeCloud); 
        
        try
        {
            iAttachmentCount = jsonCloudRecords.length();
            for (int i = 0; i < iAttachmentCount; i++)
            {
                jsonRecord      = jsonCloudRecords.getJSONObject(i);
                sCloudID        = jsonGetString(jsonRecord, "Id");
                lAutoID         = getAutoIdFromPPPId(iTypeCloud, sCloudID);

                // A failure for one record marks the whole batch failed, but the loop goes on; an
                // exception stops it. An empty array returns true.
                if (updateCloudAttachments(iTypeDJO, lAutoID, sCloudID) == false)
                    bAllSuccess = false;
            }
            
            // check if there was ANY errors, if so return failure
            if (bAllSuccess == true)
                bSuccess = true;            
        } // try
        catch (Exception e)
        {
            Log.e("CloudSync", "updateCloudAttachments()", e);
        } // catch
            
        return bSuccess;
    } // updateCloudAttachments()
    
    /**
     * Updates the attachments on the cloud for the given record (lRecordID)
     * and the attachment's data). 
     * 
     * @param iType type
     * @param lRecordID the ID of the DJO record to update attachments for
     * @param sCloudID  the cloud ID of the record (for error info)
     * @return  false on invalid arguments or on error
     */
    private boolean updateCloudAttachments(int iType, long lRecordID, String sCloudID)
    {
        ArrayList<CloudAttachmentData>          arrayCloudAttachments   = null;
        HashMap   <String, CloudAttachmentData> hashCloudAttachments    = null;
        CloudAttachmentData                     attachmentCloudData     = null;
        boolean    bSuccess     = false;
         
        if (App.DB == null)
            Log.d("CloudSync", "updateCloudAttachments() failed, no DB access");
        else if (iType == 0)
            Log.d("CloudSync", "updateCloudAttachments() failed, invalid record type");
        else if (lRecordID == 0)
            Log.d("CloudSync", "updateCloudAttachments() failed, invalid DJO ID " + ((sCloudID != null && sCloudID.length() > 0) ? "(CloudID=" + sCloudID : ""));
        else if (sCloudID == null || sCloudID.length() == 0)
            Log.d("CloudSync", "updateCloudAttachments() failed, invalid Cloud ID (DJOID=" + lRecordID + ")");
        else
        {
            // Starts true and is cleared by any failed upload or delete. Every item is still
            // tried.
            bSuccess = true;

            // Get the list of attachments from the cloud, if needed
            getCloudAttachmentsIfNeeded();
            
            ArrayList<Attachment.AttachmentInfo>              arrayLocalAttachments           = null;
            
            // Get the attachments for the given record or create
            // an empty list if there are none
            arrayCloudAttachments   = getAttachments(iType, sCloudID);
            if (arrayCloudAttachments == null)
                arrayCloudAttachments = new ArrayList<CloudAttachmentData>();
                
            // Get the local attachments for the given record.  Create an empty
            // list if there are none
            arrayLocalAttachments = App.DB.getAttachmentInfos(iType, lRecordID);
            if (arrayLocalAttachments == null)
                arrayLocalAttachments = new ArrayList<Attachment.AttachmentInfo>();
            
            // build a hash table of the cloud attachments
            hashCloudAttachments = new HashMap<String, CloudAttachmentData>();
            for (CloudAttachmentData attachmentData : arrayCloudAttachments)
                hashCloudAttachments.put(attachmentData.AttachmentID, attachmentData);
            
            // check for new attachments and updated attachments
            for (Attachment.AttachmentInfo info : arrayLocalAttachments)
            {
                // A local attachment with no wireless ID, or one the cloud no longer lists, is
                // uploaded. updateCloudAttachment assigns a new ID when it is missing.
                if (info.WirelessID != null && hashCloudAttachments.containsKey(info.WirelessID))
                {
                    attachmentCloudData = (CloudAttachmentData) hashCloudAttachments.get(info.WirelessID);
                    
                    // if the attachment has changed, update the cloud
                    if (info.Size != attachmentCloudData.Size || info.CRC != attachmentCloudData.CRC)
                    {
                        // Changes are detected by Size and CRC only, the same rule used on
                        // download.
                        if (updateCloudAttachment(info) == false)
                            bSuccess = false;
                    }
                    
                    // Remove the attachment data from the hash.  Any items left 
                    // in the hash should be deleted.
                    hashCloudAttachments.remove(info.WirelessID);
                } // if (info.WirelessID != null && hashCloudAttachments.containsKey(info.WirelessID))
                else
                {
                    if (updateCloudAttachment(info) == false)
                        bSuccess = false;
                }
            } // for (Attachment.AttachmentInfo info : arrayLocalAttachments)
            
            // any remaining items in the hash of attachment data should be deleted
            for (Map.Entry<String, CloudAttachmentData> entry : hashCloudAttachments.entrySet())
            {
                attachmentCloudData = (CloudAttachmentData) entry.getValue();
                // A cloud attachment with no local match is deleted from the cloud, so the local
                // list decides what stays in this direction.
                if (attachmentCloudData.AttachmentID != null && attachmentCloudData.AttachmentID.length() > 0)
                {
                    if (deleteCloudAttachment(attachmentCloudData) == false)
                        bSuccess = false;
                }
            } // for (Map.Entry<String, CloudAttachmentData> entry : hashCloudAttachments.entrySet())
        }
        
        return bSuccess;
    } // updateCloudAttachments() [iType, lRecordID, sCloudID]
    
    /**
     * Updates the given local attachment to the cloud server.
     * 
     * @param info attachment to upload to the cloud
     * @return      false on error
     */
    private boolean updateCloudAttachment(Attachment.AttachmentInfo info)
    {
        boolean bSuccess    = false;
        
        if (info == null)
            Log.d("CloudSync", "updateCloudAttachment() failed, invalid attachment");
        else
        {
            String sURL      = m_sURL + "update_attachment.php";
            int    iTypeCL   = CL_Tables.djoTypeToCLType(info.RecordType);
            JSONObject job   = new JSONObject();
            boolean bNew     = false;
            
            try
            {
                // If the attachment is new, get a new ID.
                if (info.WirelessID == null || info.WirelessID.length() == 0)
                {
                    // The new ID is set on info before the upload so it goes out as FileId. It is
                    // written to the DB only after the server answers Result 0, so a failed upload
                    // leaves the row without an ID and the next attempt creates a fresh UUID.
                    info.WirelessID = UUID.randomUUID().toString();
                    bNew = true;
                }
                
                Log.d("CloudSync", "updateCloudAttachment(" + info.ID + ", " + info.Name + ", " + info.WirelessID + ", Add=" + bNew + ")");
                
                // Load the file
                byte[] binaryData = Utility.getFileAsBytes(App.getStorageLocationAttachments(m_cContext) + info.File);
                if (binaryData != null)
                {
                    // Setup the json object with all the pertinent info
                    job.put("Session",   m_sSession);
                    job.put("FileId",    info.WirelessID);
                    job.put("Filename",  info.Name); 
                    // The local auto ID is turned back into the cloud record ID that the server
                    // knows the record by.
                    job.put("RecordId",  getPPPIdFromAutoId(iTypeCL, info.RecordID));
                    // If getTableName finds no match it returns null, and org.json's put with a
                    // null value removes the key, so Table is then left out of the request.
                    job.put("Table",     getTableName(iTypeCL));
                    job.put("CRC",       info.CRC);
                    job.put("Deleted",   0);
                  
                    // Setup the multipart request: json part, then the file part
                    String stringData = "-----------------------------7d81b516112482\r\n";
                    stringData += "Content-Disposition: form-data; name=\"json\"\r\n\r\n";
                    stringData += job.toString() + "\r\n";
                    stringData += "-----------------------------7d81b516112482\r\n";
                    stringData += "Content-Disposition: form-data; name=\"attachment\"; filename=\"file\"\r\n";
                    stringData += "Content-Type: application/octet-stream\r\n\r\n";

                    // getBytes() uses the platform default charset, which is UTF-8 on Android.
                    // Non-ASCII file names in the JSON part are therefore counted in bytes here,
                    // not characters.
                    byte[] headerData = stringData.getBytes();
                    // Sized to hold the header, the file bytes and sEnd, which is 47 ASCII bytes:
                    // 2 for CRLF, the dash-prefixed boundary, and the 2 closing dashes. If the
                    // boundary string changes, this count must change with it, or the copy below
                    // overflows or leaves trailing zero bytes.
                    byte[] requestData = new byte[headerData.length + binaryData.length + 47];
                    
                    int iOffset = 0;

                    // first part describing the JSON data
                    System.arraycopy(headerData, 0, requestData, iOffset, headerData.length);
                    iOffset += headerData.length;
                    
                    System.arraycopy(binaryData, 0, requestData, iOffset, binaryData.length);
                    iOffset += binaryData.length;
                    
                    String sEnd = "\r\n-----------------------------7d81b516112482--";
                    // sEnd.length() works as a byte count only because the marker is plain ASCII,
                    // one byte per character.
                    System.arraycopy(sEnd.getBytes(), 0, requestData, iOffset, sEnd.length());
                    
                    // The header boundary has two fewer leading dashes than the lines in the body.
                    // Multipart bodies put "--" before each boundary and add "--" after the last
                    // one.
                    String sContentType = "multipart/form-data; boundary=---------------------------7d81b516112482";
                    byte[] binaryResponse = getInetData(sURL, requestData, sContentType);
                    if (binaryResponse != null)
                    {
                        // Get the JSON object from the server and make sure there were no errors
                        JSONObject jsonResponse = new JSONObject(new String(binaryResponse));
                        // A missing Result reads as -1 and counts as failure; only 0 is success.
                        int iResult = jsonGetInt(jsonResponse, "Result", -1);
                        if (iResult == 0)
                        {
                            if (bNew == true)
                            {
                                ContentValues values = new ContentValues();
                                values.put("wirelessID", info.WirelessID);
                                App.DB.updateAttachment(info.ID, values);
                            }
                            bSuccess = true;
                        }
                        else
                        {
                            Log.d("CloudSync", "updateCloudAttachment() failed, error response from server (" + jsonResponse.toString() + ")");
                            Log.d("CloudSync","Sent: " + job.toString());
                        }
                    }
                    else
                        Log.d("CloudSync", "updateCloudAttachment() failed, no response from server");
                }
                else
                    Log.d("CloudSync", "updateCloudAttachment() failed, unable to load attachment data");
            }
            catch(Exception e)
            {
                Log.e("CloudSync", "updateCloudAttachment()", e);
            }
        } // if (info == null) else
        
        return bSuccess;
    } // updateCloudAttachment()
    
    private boolean deleteCloudAttachment(CloudAttachmentData data)
    {
        boolean    bSuccess = false;
        String     sURL     = m_sURL + "update_attachment.php";
        int        iTypeCL  = CL_Tables.djoTypeToCLType(data.RecordType);
        String     sResponse = null;
        
        try
        {
            Log.d("CloudSync", "deleteCloudAttachment(" + getTableName(iTypeCL) + ", " + data.AttachmentID + ")");
            
            // Setup the json object with all the pertinent info
            JSONObject job = new JSONObject();
            job.put("Session",   m_sSession);
            job.put("FileId",    data.AttachmentID);
            job.put("Filename",  data.AttachmentName); 
            // RecordId is sent as the cloud record ID stored on the attachment. It is not mapped
            // back from a local auto ID as it is on upload.
            job.put("RecordId",  data.RecordID);
            job.put("Table",     getTableName(iTypeCL));
            job.put("CRC",       data.CRC);
            job.put("Deleted",   1);
          
            String stringData = "-----------------------------7d81b516112482\r\n";
            stringData += "Content-Disposition: form-data; name=\"json\"\r\n\r\n";
            stringData += job.toString() + "\r\n";
            stringData += "-----------------------------7d81b516112482\r\n";
            stringData += "Content-Disposition: form-data; name=\"attachment\"; filename=\"file\"\r\n";
            stringData += "Content-Type: application/octet-stream\r\n\r\n";

            byte[] headerData = stringData.getBytes();
            // This is the upload layout with an empty file part, so only the header and the
            // 47-byte closing marker are sent. The delete goes to the same endpoint as an upload,
            // marked by Deleted = 1.
            byte[] requestData = new byte[headerData.length + 0 + 47];
            
            int iOffset = 0;

            // first part describing the JSON data
            System.arraycopy(headerData, 0, requestData, iOffset, headerData.length);
            iOffset += headerData.length;
            
            String sEnd = "\r\n-----------------------------7d81b516112482--";
            System.arraycopy(sEnd.getBytes(), 0, requestData, iOffset, sEnd.length());
            
            String sContentType = "multipart/form-data; boundary=---------------------------7d81b516112482";
            byte[] binaryResponse = getInetData(sURL, requestData, sContentType);
            JSONObject jsonResponse = null;
            
            if (binaryResponse != null)
            {
                sResponse = new String(binaryResponse, "UTF8");
                jsonResponse = new JSONObject(sResponse);
            }
            
            if (jsonResponse != null)
            {
                // Get the JSON object from the server and make sure there were no errors
                int iResult = jsonGetInt(jsonResponse, "Result", -1);
                if (iResult == 0)
                    bSuccess = true;
                else
                    Log.d("CloudSync", "deleteCloudAttachment() failed, error response from server (" + jsonResponse.toString() + ")");
            }
            else
                Log.d("CloudSync", "deleteCloudAttachment() failed, no response from server");
        } // try
        catch(Exception e)
        {
            Log.e("CloudSync", "deleteCloudAttachment()", e);
            // sResponse is set before JSON parsing, so a body that is not valid JSON still appears
            // in this log.
            Log.d("CloudSync", "deleteCloudAttachment() response: " + sResponse);
        }
        
        return bSuccess;
    } // deleteCloudAttachment()
    
    /**
     * Get the cloud table name for the given record type.
     *  
     * @param iType record type code (see m_iTypes)
     * @return      null if an invalid iType was passed in
     */
    private String getTableName(int iType)
    {
        String sName = null;
        
        if (m_iTypes == null || m_sTables == null || m_iTypes.length != m_sTables.length)
            Log.d("CloudSync", "getTableName(" + (char) iType + ") failed");
        else
        {
            for (int iIndex = 0, iMax = m_iTypes.length; iIndex < iMax; iIndex++)
            {
                // A linear match on the letter code; null is returned when no entry matches.
                if (iType == m_iTypes[iIndex])
                {
                    sName = m_sTables[iIndex];
                    break;
                }
            }
        }
        
        return sName;
    }
    
    private int getTableType(String sTable)
    {
        int iType = 0;
        
        if (m_iTypes == null || m_sTables == null || m_iTypes.length != m_sTables.length)
            Log.d("CloudSync", "getTableName(" + sTable + ") failed");
        else
        {
            for (int iIndex = 0, iMax = m_iTypes.length; iIndex < iMax; iIndex++)
            {
                // The match ignores case, and sTable must not be null.
                if (sTable.equalsIgnoreCase(m_sTables[iIndex]))
                {
                    iType = m_iTypes[iIndex];
                    break;
                }
            }
        }
        
        return iType;
    }
    
    /**
     * The cloud list is fetched at most once per CloudSync instance. With attachment sync off the
     * cache stays null, getAttachments(int, String) returns null, and callers treat that as no
     * cloud attachments.
     */
    private void getCloudAttachmentsIfNeeded()
    {
        // only fetch the cloud attachment list once, and only when attachments are synced
        if (m_bSyncAttachments == true && m_arrayAttachments == null)
            m_arrayAttachments = getAttachments();
    }
    
    private Context getContext()
    {
        return m_cContext;
    }

    /**
     * Picks a name for this device: the first Gmail address among the accounts, else the first
     * account name containing '@', else Build.MODEL.
     */
    protected static String getFriendlyDeviceName(Context context)
    {
        ContactsSync.ClxAccount[] accounts = ContactsSync.getAccounts(context);
        String sDefaultAccountTemp = null;
        String strName = null;
        
        if (accounts != null)
        {
            // Go through the list of accounts and get the email address of the user
            for (ContactsSync.ClxAccount acct : accounts)
            {
                if (acct.sAccountName != null)
                {
                    if (acct.sAccountName.toLowerCase().indexOf("@gmail.com") >= 0 && sDefaultAccountTemp == null)
                        sDefaultAccountTemp = acct.sAccountName;
                    
                    if (acct.sAccountName.toLowerCase().indexOf("@") >= 0 && strName == null)
                        strName = acct.sAccountName;                    
                }
            } 
        }
        
        // If we found a gmail account use it
        if (sDefaultAccountTemp != null)
            strName = sDefaultAccountTemp;
        
        // If the device has no account with an email address, use the device model
        if (strName == null || strName.length() == 0)
            strName = Build.MODEL;

        return strName;
    }
}
