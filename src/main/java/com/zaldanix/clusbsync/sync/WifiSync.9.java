package com.zaldanix.clusbsync.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.database.Attachment;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.ppp.Helper;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class WifiSync {
    protected static ClxSimpleDateFormat        m_dtfmtCLUTC                = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    protected PPPSync                           m_cPPPSync                  = null;
    protected Context                           m_cContext                  = null;
    protected String                            m_sPassword                 = null;
    protected int                               m_iBuildNum                 = 0;
    protected int                               m_iOS                       = 0;

	protected ClxCommandResponse onClxAddAttachment(HttpCommand cCommand){
           long lMasterID = -1; // Indicates that no matches were found
           String sAttFilePath = null;
           int iAttSize = 0;
           long lCRC = 0;
           long lModifiedTime = 0;

		   ClxCommandResponse cResp = new ClxCommandResponse();
		   int iPostLocation = cCommand.getPostBinaryLocation();
           int iBinaryLength = cCommand.m_cbPost.length - iPostLocation;
           boolean blnParamsInvalid = false;
           Hashtable<String,String> hshParams = parseParameters(cCommand.getPostAsString("UTF-8", 0, iPostLocation-1)); // -1 for /n

   	       String sAttachmentName = null;
   	       String sPassword = null;
   	       String sUniqueDeviceId = null;
   	       int iRecordType = 0;
   	       long lRecordID = 0;
   	       String sRecordTypeName = null;
   	       String sRecordID = null;

           if (hshParams != null) {
	           sPassword = translateToHH(hshParams.get("PASSWORD"));
		       sUniqueDeviceId = translateToHH(hshParams.get("ID"));
		       sAttachmentName = translateToHH(hshParams.get("FILENAME"));
		       sRecordTypeName = translateToHH(hshParams.get("RECORDTYPE"));
		       sRecordID = translateToHH(hshParams.get("RECORDID"));

			   iRecordType = conduitStringToRecordType(sRecordTypeName);
		       lRecordID = Long.parseLong(sRecordID);
           }// End if (hshParams != null)

           if (iRecordType == 0 || sAttachmentName == null || sAttachmentName.length() == 0 || sRecordID == null || sRecordID.length() == 0 || iBinaryLength <= 0 || lRecordID == 0
                   || !isPathInFolder(App.getStorageLocationAttachments(m_cContext), App.getStorageLocationAttachments(m_cContext) + sAttachmentName))
           {
        	   blnParamsInvalid = true;
           }
	       String sAttachmentResponse = null;
	       if (m_sPassword.equalsIgnoreCase(sPassword) == true && blnParamsInvalid == false)
           {
	           Cursor cursor;

		       iAttSize = Helper.swabInt(Helper.byteArrayToInt(cCommand.m_cbPost, iPostLocation));
		       iPostLocation += 4;
		       if( iAttSize > 0 )
		       {
			       // Use the file name specified in the passed in device command
			       sAttFilePath = ClSqlDatabase.getUniqueAttachmentFileName(App.getStorageLocationAttachments(m_cContext) + sAttachmentName);
				   Utility.binaryToFile(sAttFilePath, cCommand.m_cbPost, iPostLocation, iAttSize);
				   lCRC = Attachment.getCRC(cCommand.m_cbPost, iPostLocation, iPostLocation + iAttSize);

				   File file = new File(sAttFilePath);
                   lModifiedTime = file.lastModified();
                   lMasterID = 0;
		       } else {
		           // No binary data: link to the existing attachment with the passed in ID
		           lMasterID = Long.parseLong(sUniqueDeviceId);
    		       cursor = App.DB.getAttachment(lMasterID);
    		       if(cursor != null)
    		       {
    		           if(cursor.moveToFirst())
    		           {
			               sAttFilePath = cursor.getString(2); // file
			               iAttSize = cursor.getInt(7); // size
			               lCRC = cursor.getLong(8); // crc
			               lModifiedTime = cursor.getLong(6); // modifiedHH
                           Log.d("WifiSync", "onClxAddAttachment() linking to masterid: " + lMasterID);
    		           }else{
    		               sAttFilePath = null;
    		               iAttSize = 0;
    		               lCRC = 0;
    		               lMasterID = -1;
    		               lModifiedTime = 0;
    		           }
    		           cursor.close();
    		       }else{
                       sAttFilePath = null;
		               iAttSize = 0;
		               lCRC = 0;
		               lMasterID = -1;
		               lModifiedTime = 0;
                   }
		       }
	           if( lMasterID != -1 ) {
		           ContentValues cvAttachment = new ContentValues();
		           long lRow = -1;

					cvAttachment.put("file", Attachment.getRelativePathFromFile(sAttFilePath));
					cvAttachment.put("name", sAttachmentName);
					cvAttachment.put("size", iAttSize);
					cvAttachment.put("crc", lCRC);
					cvAttachment.put("modifiedHH", lModifiedTime);
	                cvAttachment.put("recordType", iRecordType);
	                cvAttachment.put("recordID", lRecordID);

		            int[] iMasterarr = new int[1];
	           		iMasterarr[0] = (lMasterID < 0 ? -1 : (lMasterID == 0 ? 0 : 1));
		           	if(iMasterarr[0] != 0)
	      	            cvAttachment.put("masterID", lMasterID);
		           	lRow = App.DB.insertAttachment(cvAttachment);
		           	App.DB.updateHasAttachment(iRecordType, lRecordID, true);
		           	App.DB.updateAttachmentsMasterID();
					cResp.m_iResponseCode = 200; //HTTP-OK
					if(iMasterarr[0] != 0)
						sAttachmentResponse = sUniqueDeviceId + "\t" + lMasterID + "\t" + m_dtfmtCLUTC.format(cvAttachment.getAsLong("modifiedHH").longValue()) + "\t" + lCRC + "\t" + iAttSize;
					else
						sAttachmentResponse = sUniqueDeviceId + "\t" + lRow + "\t" + m_dtfmtCLUTC.format(cvAttachment.getAsLong("modifiedHH").longValue()) + "\t" + lCRC + "\t" + iAttSize;
		       }else{
		    	   cResp.m_iResponseCode = 404;
		    	   Log.d("WifiSync", "onClxAddAttachment() - Unable to find record based on MASTERID");
		    	   sAttachmentResponse = "FAIL\nNo record found";
		       }
	           Log.d("WifiSync", "onClxAddAttachment() Added attachment");
           }
           else if(blnParamsInvalid == true)
	       {
	    	   if( sRecordID != null && sRecordID.length() > 0 && iRecordType != 0 && lRecordID == 0){
	               cResp.m_iResponseCode = 404;
	               Log.d("WifiSync", "onClxAddAttachment() - Unable to find record based on RECORDTYPE and RECORDID");
	               sAttachmentResponse = "FAIL\nNo record found (Unable to find record based on RECORDTYPE and RECORDID)";
	    	   }else{
	    		   cResp.m_iResponseCode = 400;
	    		   Log.d("WifiSync", "onClxAddAttachment() - Invalid parameters (requires PASSWORD, ID, FILENAME, RECORDTYPE, RECORDID, and binary data)");
	    		   sAttachmentResponse = "FAIL\nInvalid parameters";
	    	   }
	       }else{
               cResp.m_iResponseCode = 500; //HTTP-ERROR
               sAttachmentResponse = new String("FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext));
               Log.d("WifiSync", "onClxAddAttachment() - Invalid password");
	       }
	       if (sAttachmentResponse != null)
	    	   cResp.m_cbPost = sAttachmentResponse.getBytes();
	       return cResp;
	}

	protected ClxCommandResponse onClxUpdateAttachment(HttpCommand cCommand){
           long lMasterID = -1; // Indicates that no matches were found
           String sAttFilePath = null;
           int iAttSize = 0;
           long lCRC = 0;
           long lModifiedTime = 0;

		   ClxCommandResponse cResp = new ClxCommandResponse();
		   int iPostLocation = cCommand.getPostBinaryLocation();
           int iBinaryLength = cCommand.m_cbPost.length - iPostLocation;
           boolean blnParamsInvalid = false;
           Hashtable<String,String> hshParams = parseParameters(cCommand.getPostAsString("UTF-8", 0, iPostLocation-1)); // -1 for /n

   	       String sAttachmentName = null;
   	       String sPassword = null;
   	       String sUniqueDeviceId = null;
   	       int iRecordType = 0;
   	       long lRecordID = 0;
   	       String sRecordTypeName = null;
   	       String sRecordID = null;

           if (hshParams != null) {
	           sPassword = translateToHH(hshParams.get("PASSWORD"));
		       sUniqueDeviceId = translateToHH(hshParams.get("ID"));
		       sAttachmentName = translateToHH(hshParams.get("FILENAME"));

		       sRecordTypeName = translateToHH(hshParams.get("RECORDTYPE"));
		       sRecordID = translateToHH(hshParams.get("RECORDID"));

			   iRecordType = conduitStringToRecordType(sRecordTypeName);
		       lRecordID = Long.parseLong(sRecordID);
           }// End if (hshParams != null)

           if (iRecordType == 0 || sAttachmentName == null || sAttachmentName.length() == 0 || sRecordID == null || sRecordID.length() == 0 || iBinaryLength <= 0 || lRecordID == 0)
           {
        	   blnParamsInvalid = true;
           }
	       String sAttachmentResponse = "FAIL\nNo record found";
	       if (m_sPassword.equalsIgnoreCase(sPassword) == true && blnParamsInvalid == false)
           {
	           Cursor cursor;

		       iAttSize = Helper.swabInt(Helper.byteArrayToInt(cCommand.m_cbPost, iPostLocation));
		       iPostLocation += 4;
		       long lAttachmentID = Long.parseLong(sUniqueDeviceId);

   		       cursor = App.DB.getAttachmentByMasterID(lAttachmentID);
		       if(cursor != null)
		       {
		           if(cursor.moveToFirst())
		           {
		               sAttFilePath = cursor.getString(2); // file
		               lMasterID = cursor.getLong(9); // masterID
		               iAttSize = iAttSize == 0 ? cursor.getInt(7) : iAttSize; // size
		               lCRC = cursor.getLong(8); // crc
	                   lModifiedTime = cursor.getLong(6); // modifiedHH
		           }else{
		               sAttFilePath = null;
		               lCRC = 0;
		               lMasterID = -1;
		               lModifiedTime = 0;
		           }
		           cursor.close();
		       }else{
		               sAttFilePath = null;
		               lCRC = 0;
		               lMasterID = -1;
		               lModifiedTime = 0;
		       }

		       if( iAttSize > 0 && sAttFilePath != null )
		       {
		           if(sAttFilePath.length() > 0)
		               sAttFilePath = App.getStorageLocationAttachments(m_cContext) + sAttFilePath;

				   Utility.binaryToFile(sAttFilePath, cCommand.m_cbPost, iPostLocation, iAttSize);
				   lCRC = Attachment.getCRC(cCommand.m_cbPost, iPostLocation, iPostLocation + iAttSize);

				   File file = new File(sAttFilePath);
                   lModifiedTime = file.lastModified();
		       }
	           if( lMasterID != -1 ) {
		           ContentValues cvAttachment = new ContentValues();

					cvAttachment.put("file", Attachment.getRelativePathFromFile(sAttFilePath));
					cvAttachment.put("name", sAttachmentName);
					cvAttachment.put("size", iAttSize);
					cvAttachment.put("crc", lCRC);
					cvAttachment.put("modifiedHH", lModifiedTime);
	                cvAttachment.put("recordType", iRecordType);
	                cvAttachment.put("recordID", lRecordID);

		            int[] iMasterarr = new int[1];
	           		iMasterarr[0] = (lMasterID < 0 ? -1 : (lMasterID == 0 ? 0 : 1));
		           	if(iMasterarr[0] > 0)
	      	            cvAttachment.put("masterID", lMasterID);

		           	if(App.DB.updateAttachment(lAttachmentID, cvAttachment) <= 0){
		           		cResp.m_iResponseCode = 404;
		           		Log.d("WifiSync", "onClxUpdateAttachment() Failed to find attachment for updating");
		           		sAttachmentResponse = "FAIL\nNo attachment";
		           	}else {
		           		cResp.m_iResponseCode = 200; //HTTP-OK
					if(iMasterarr[0] != 0)
		        		sAttachmentResponse = sUniqueDeviceId + "\t" + lMasterID + "\t" + m_dtfmtCLUTC.format(cvAttachment.getAsLong("modifiedHH").longValue()) + "\t" + lCRC + "\t" + iAttSize;
		        	else
		        		sAttachmentResponse = sUniqueDeviceId + "\t" + lAttachmentID + "\t" + m_dtfmtCLUTC.format(cvAttachment.getAsLong("modifiedHH").longValue()) + "\t" + lCRC + "\t" + iAttSize;

						Log.d("WifiSync", "onClxUpdateAttachment() Updated attachment");

	           		long lTempMasterID = lAttachmentID;
	           		if(iMasterarr[0] != 0)
	           			lTempMasterID = lMasterID;
	           		ContentValues cvUpdVals = new ContentValues();

	           		// Now update all of the attachment entries with a masterID reference
	           		cvUpdVals.put("file", cvAttachment.getAsString("file"));
	           		cvUpdVals.put("name", cvAttachment.getAsString("name"));
	           		cvUpdVals.put("size", cvAttachment.getAsInteger("size"));
	           		cvUpdVals.put("modifiedHH", cvAttachment.getAsLong("modifiedHH"));
	           		cvUpdVals.put("crc", cvAttachment.getAsLong("crc"));

					Log.d("WifiSync", "onClxUpdateAttachment() updating all records with masterid = " + lTempMasterID
                            + " (Count = " + App.DB.updateAttachmentByMasterID(lTempMasterID, cvUpdVals) + ")");
					}
		       }else{
		    	   cResp.m_iResponseCode = 404;
		    	   Log.d("WifiSync", "onClxUpdateAttachment() - Unable to find record based on MASTERID");
		       }
           }
           else if(blnParamsInvalid == true)
	       {
	    	   if( sRecordID != null && sRecordID.length() > 0 && iRecordType != 0 && lRecordID == 0){
	               cResp.m_iResponseCode = 404;
	               Log.d("WifiSync", "onClxUpdateAttachment() - Unable to find record based on RECORDTYPE and RECORDID");
	    	   }else{
	    		   cResp.m_iResponseCode = 400;
	    		   Log.d("WifiSync", "onClxUpdateAttachment() - Invalid parameters (requires PASSWORD, ID, FILENAME, RECORDTYPE, RECORDID, and binary data");
	    		   sAttachmentResponse = "FAIL\nInvalid parameters";
	    	   }
	       }
	       else
	       {
               cResp.m_iResponseCode = 500; //HTTP-ERROR
               sAttachmentResponse = new String("FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext));
               Log.d("WifiSync", "onClxUpdateAttachment() - Invalid password");
	       }
	       if (sAttachmentResponse != null)
	    	   cResp.m_cbPost = sAttachmentResponse.getBytes();
	       return cResp;
	}

    private static boolean isPathInFolder(String sFolder, String sPath) {
        try {
            String sBase = new File(sFolder).getCanonicalPath();
            String sFile = new File(sPath).getCanonicalPath();
            if (!sBase.endsWith(File.separator))
                sBase += File.separator;
            return sFile.startsWith(sBase);
        } catch (IOException e) {
            return false;
        }
    }

    protected ClxCommandResponse onClxDeleteAttachment(HttpCommand cCommand){
        ClxCommandResponse cResp = new ClxCommandResponse();
        String sResponse = "OK";

        Hashtable<String,String> hshParams = parseParameters(cCommand.getPostAsString());
        boolean blnParamsInvalid = false;

        String sPassword = null;
        String sUniqueDeviceId = null;
        long lMasterID = 0;
        int iRecordType = 0;
		long lRecordID = 0;

       if (hshParams != null) {
           sPassword = translateToHH(hshParams.get("PASSWORD"));
	       sUniqueDeviceId = translateToHH(hshParams.get("ID"));

	       String sRecordType = translateToHH(hshParams.get("RECORDTYPE"));
	       String sRecordID = translateToHH(hshParams.get("RECORDID"));
	       if( sRecordType != null && sRecordType.length() > 0)
	    	   iRecordType = conduitStringToRecordType(sRecordType);
	       if( sRecordID != null && sRecordID.length() > 0)
	    	   lRecordID = Long.parseLong(sRecordID);
       }// End if (hshParams != null)

       //NOTE: record type and recordID are not required. If not passed then all records containing a masterID of sUniqueDeviceId will be deleted
       if (sUniqueDeviceId == null || sUniqueDeviceId.length() == 0)
       {
    	   blnParamsInvalid = true;
       }
        if (m_sPassword.equalsIgnoreCase(sPassword) == true && blnParamsInvalid == false)
        {
			lMasterID = Long.parseLong(sUniqueDeviceId);
			if( iRecordType != 0 && lRecordID != 0 )
				App.DB.deleteAttachmentByMasterID(lMasterID, iRecordType, lRecordID);
			else
				App.DB.deleteAttachmentByMasterID(lMasterID);
            cResp.m_iResponseCode = 200; //HTTP-OK
            Log.d("WifiSync", "onClxDeleteAttachment() Updated attachment");
        }
        else if(blnParamsInvalid == true)
        {
            cResp.m_iResponseCode = 400;
            Log.d("WifiSync", "onClxDeleteAttachment() - Invalid parameters (requires PASSWORD, ID, FILENAME, RECORDTYPE, RECORDID, and binary data");
            sResponse = "FAIL\nInvalid parameters";
        }
        else
        {
            cResp.m_iResponseCode = 500; //HTTP-ERROR
            sResponse = new String("FAIL\nInvalid Device ID\nUniqueDeviceID=" + DejaLink.getUniqueDeviceID(m_cContext));
            Log.d("WifiSync", "onClxDeleteAttachment() - Invalid password");
        }
        cResp.m_cbPost = sResponse.getBytes();
        return cResp;
    }

    protected String getContactList(boolean blnAddColon, long lLastSyncTime, ArrayList<String> sIds, int iFilterType, int iFilterID)
    {
        long ID = -1;
        StringBuffer sbReturn = new StringBuffer();
        final int iRecordType = 65; // Contacts
        boolean blnSuccess = false;
        int iMaxRecords = 0;
        int i = 0;
        int iIndex = 0; // Position in sIds

        ArrayList<PPPSync.FieldInfo> fieldList = new ArrayList<PPPSync.FieldInfo>();
        sbReturn.append(m_cPPPSync.getHeaders(iRecordType, blnAddColon));
        m_cPPPSync.initializeFieldList(iRecordType, fieldList, blnAddColon);
        int iFieldCount = fieldList.size();

        // Make sure none of our attachment id's are blank, we will use Palm OS attachment format
	    for(i = 0; i < iFieldCount; i++)
	    {
	        PPPSync.FieldInfo fld = fieldList.get(i);
	        if(fld.m_iFieldType == 6)
	        	fld.m_iFlag = 1;
	    }

        iMaxRecords = 0;
        if(sIds != null && sIds.size() > 0)
            iMaxRecords = sIds.size();
        Log.d("WifiSync", "Getting contacts since " + lLastSyncTime);
        m_cPPPSync.m_lLastSyncTime = lLastSyncTime;
        if(iMaxRecords > 0)
        {
            iIndex = 0;
            // Skip IDs that are not numeric
            while(iIndex < sIds.size())
            {
                try
                {
                    ID = Long.parseLong(sIds.get(iIndex++));
                    break;
                }
                catch(NumberFormatException e)
                {
                }
            }
            if(ID >= 0)
                blnSuccess = m_cPPPSync.getContact(ID, fieldList);
            else
                blnSuccess = false;
        }
        else
        {
            if(blnAddColon == true)
                blnSuccess = m_cPPPSync.getNextContactId(true, fieldList, iFilterType, iFilterID);
            else
                blnSuccess = m_cPPPSync.getNextContact(true, fieldList, iFilterType, iFilterID);
        }

        int iRecords = 0;
        while(blnSuccess == true)
        {
            iRecords++; // This is the count of how many records were actually returned to the caller
            if((iRecords % 50) == 0 && blnAddColon == false)
                Log.d("WifiSync", "On Record " + iRecords + " (buffer size: " + sbReturn.length() + ")");
            if(m_iOS == 1 && m_iBuildNum >= 5045)
            {
                if(lLastSyncTime == 0 && sbReturn.length() > 500000)
                {
                    Log.d("WifiSync", "Buffer too large, returning data early (" + sbReturn.length() + " bytes)");
                    break;
                }
            }

            sbReturn.append("\n");
            sbReturn.append(convertFieldListToString(fieldList));
            for(i = 0; i < iFieldCount; i++)
                fieldList.get(i).m_sData = null;
            if(iMaxRecords > 0)
            {
                if(iIndex < iMaxRecords)
                {
                    ID = -1;
                    while(ID == -1 && iIndex < sIds.size())
                    {
                        try
                        {
                            ID = Long.parseLong(sIds.get(iIndex++));
                        }
                        catch(NumberFormatException e)
                        {
                        }
                    }
                    if(ID >= 0)
                        blnSuccess = m_cPPPSync.getContact(ID, fieldList);
                    else
                        blnSuccess = false;
                }
                else
                   blnSuccess = false;
            }
            else
            {
                if(blnAddColon == true)
                    blnSuccess = m_cPPPSync.getNextContactId(false, fieldList);
                else
                    blnSuccess = m_cPPPSync.getNextContact(false, fieldList);
            }
        } // while(blnSuccess == true)
        return sbReturn.toString();
    }

    protected String getCalendarList(boolean blnAddColon, long lLastSyncTime, ArrayList<String> sIds, int iFilterType, int iFilterID)
    {
        StringBuffer sbReturn = new StringBuffer();
        final int iRecordType = 68; // Calendar
        boolean blnSuccess = false;
        int iMaxRecords = 0;
        int i = 0;
        int iIndex = 0; // Position in sIds

        ArrayList<PPPSync.FieldInfo> fieldList = new ArrayList<PPPSync.FieldInfo>();
        sbReturn.append(m_cPPPSync.getHeaders(iRecordType, blnAddColon));
        m_cPPPSync.initializeFieldList(iRecordType, fieldList, blnAddColon);
        int iFieldCount = fieldList.size();

        // Make sure none of our attachment id's are blank, we will use Palm OS attachment format
	    for(i = 0; i < iFieldCount; i++)
	    {
	        PPPSync.FieldInfo fld = fieldList.get(i);
	        if(fld.m_iFieldType == 6)
	        	fld.m_iFlag = 1;
	    }
        iMaxRecords = 0;
        if(sIds != null && sIds.size() > 0)
            iMaxRecords = sIds.size();
        Log.d("WifiSync", "Getting calendar since " + lLastSyncTime);
        m_cPPPSync.m_lLastSyncTime = lLastSyncTime;
        if(iMaxRecords > 0)
        {
            blnSuccess = m_cPPPSync.getEvent(Long.parseLong(sIds.get(0)), fieldList);
            iIndex = 1;
        }
        else
        {
            if(blnAddColon == true)
                blnSuccess = m_cPPPSync.getNextEventId(true, fieldList, iFilterType, iFilterID);
            else
                blnSuccess = m_cPPPSync.getNextEvent(true, fieldList, iFilterType, iFilterID);
        }

        int iRecords = 0;
        while(blnSuccess == true)
        {
            iRecords++; // This is the count of how many records were actually returned to the caller
            if((iRecords % 50) == 0 && blnAddColon == false)
                Log.d("WifiSync", "On Record " + iRecords + " (buffer size: " + sbReturn.length() + ")");
            if(m_iOS == 1 && m_iBuildNum >= 5045)
            {
                if(lLastSyncTime == 0 && sbReturn.length() > 500000)
                {
                    Log.d("WifiSync", "Buffer too large, returning data early (" + sbReturn.length() + " bytes)");
                    break;
                }
            }

            sbReturn.append("\n");
            sbReturn.append(convertFieldListToString(fieldList));
            for(i = 0; i < iFieldCount; i++)
                fieldList.get(i).m_sData = null;
            if(iMaxRecords > 0)
            {
                if(iIndex < iMaxRecords)
                {
                    blnSuccess = m_cPPPSync.getEvent(Long.parseLong(sIds.get(iIndex++)), fieldList);
                }
                else
                   blnSuccess = false;
            }
            else
            {
                if(blnAddColon == true)
                    blnSuccess = m_cPPPSync.getNextEventId(false, fieldList);
                else
                    blnSuccess = m_cPPPSync.getNextEvent(false, fieldList);
            }
        } // while(blnSuccess == true)
        return sbReturn.toString();
    }

    /**
     * Return a string containing the headers followed by one line per ToDo.
     * @param blnAddColon       Passed on to the header and field list setup; if true the ID based lookup is used.
     * @param lLastSyncTime     The last time they synced, handed to PPPSync.
     * @param sIds              IDs of specific todos that we want to return.
     * @param iFilterType       Filter type passed on to the record lookup.
     * @param iFilterID         Filter ID passed on to the record lookup.
     * @return                  The headers followed by the ToDo records.
     */
    protected String getToDoList(boolean blnAddColon, long lLastSyncTime, ArrayList<String> sIds, int iFilterType, int iFilterID)
    {
        StringBuffer sbReturn = new StringBuffer();
        final int iRecordType = 84; // ToDo
        boolean blnSuccess = false;
        int iMaxRecords = 0;
        int i = 0;
        int iIndex = 0; // Position in sIds

        ArrayList<PPPSync.FieldInfo> fieldList = new ArrayList<PPPSync.FieldInfo>();
        sbReturn.append(m_cPPPSync.getHeaders(iRecordType, blnAddColon));
        m_cPPPSync.initializeFieldList(iRecordType, fieldList, blnAddColon);
        int iFieldCount = fieldList.size();

        // Make sure none of our attachment id's are blank, we will use Palm OS attachment format
	    for(i = 0; i < iFieldCount; i++)
	    {
	        PPPSync.FieldInfo fld = fieldList.get(i);
	        if(fld.m_iFieldType == 6)
	        	fld.m_iFlag = 1;
	    }
        iMaxRecords = 0;
        if(sIds != null && sIds.size() > 0)
            iMaxRecords = sIds.size();
        Log.d("WifiSync", "Getting todos since " + lLastSyncTime);
        m_cPPPSync.m_lLastSyncTime = lLastSyncTime;
        if(iMaxRecords > 0)
        {
            blnSuccess = m_cPPPSync.getToDo(Long.parseLong(sIds.get(0)), fieldList);
            iIndex = 1;
        }
        else
        {
            if(blnAddColon == true)
                blnSuccess = m_cPPPSync.getNextToDoId(true, fieldList, iFilterType, iFilterID);
            else
                blnSuccess = m_cPPPSync.getNextToDo(true, fieldList, iFilterType, iFilterID);
        }

        int iRecords = 0;
        while(blnSuccess == true)
        {
            iRecords++; // This is the count of how many records were actually returned to the caller
            if((iRecords % 50) == 0 && blnAddColon == false)
                Log.d("WifiSync", "On Record " + iRecords + " (buffer size: " + sbReturn.length() + ")");
            if(m_iOS == 1 && m_iBuildNum >= 5045)
            {
                if(lLastSyncTime == 0 && sbReturn.length() > 500000)
                {
                    Log.d("WifiSync", "Buffer too large, returning data early (" + sbReturn.length() + " bytes)");
                    break;
                }
            }

            sbReturn.append("\n");
            sbReturn.append(convertFieldListToString(fieldList));
            for(i = 0; i < iFieldCount; i++)
                fieldList.get(i).m_sData = null;
            if(iMaxRecords > 0)
            {
                if(iIndex < iMaxRecords)
                {
                    blnSuccess = m_cPPPSync.getToDo(Long.parseLong(sIds.get(iIndex++)), fieldList);
                }
                else
                   blnSuccess = false;
            }
            else
            {
                if(blnAddColon == true)
                    blnSuccess = m_cPPPSync.getNextToDoId(false, fieldList);
                else
                    blnSuccess = m_cPPPSync.getNextToDo(false, fieldList);
            }
        } // while(blnSuccess == true)
        return sbReturn.toString();
    }
}
