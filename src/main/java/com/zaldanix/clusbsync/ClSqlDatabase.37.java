package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase
{
	private Context mContext = null;

	/*********************************************************
	* Compares every attachment file with its size and
	* modified time in the table, updates changed rows,
	* deletes rows whose file is gone and touches the owning
	* records
	*********************************************************/
	public void updateAttachmentChangesInTable()
	{
        long lOldModifiedHH;
        long lNewModifiedHH;
        long lOldSizeHH;
        long lNewSizeHH;
        boolean bUseTransaction = false;
        
		String sStorageLocation = App.getStorageLocationAttachments(mContext);
		ContentValues cv = new ContentValues();
		ClxSimpleDateFormat formatDateTime = ClxSimpleDateFormat.getDateTimeFormatCL(mContext);
		
		ArrayList<String> oaryFilesToUpdate = new ArrayList<String>();

		try 
		{
			Log.d("ClSqlDatabase", "updateAttachmentChangesInTable() START");
			Cursor c = getAttachments(null, null);
			if (c != null)
			{
				boolean bContinue = c.moveToFirst();
				// iTotal and iRow feed only the "[n of total]" progress text in the log.
				int iTotal = c.getCount();
				int iRow = 0;
				while (bContinue == true)
				{
					long attachmentID = c.getLong(0);
					int iAttachmentType = c.getInt(3);
					long lObjectID = c.getLong(4);
					String sAttachmentFilename = c.getString(2);
					lOldModifiedHH = c.getLong(6);
					lOldSizeHH = c.getLong(7);
					
					// No separator is inserted here, so the stored file name is appended to the
					// storage location exactly as it is.
					File f = new File(sStorageLocation + sAttachmentFilename);
					if (f.exists() == true)
					{
						lNewModifiedHH = f.lastModified();
						lNewSizeHH     = f.length();
						
						// A file counts as changed when either its size or its modified time
						// differs from the row. When both match, the CRC is never recomputed.
						if (lNewSizeHH != lOldSizeHH || lNewModifiedHH != lOldModifiedHH)
						{
							// The transaction is opened lazily on the first changed file, so a
							// pass with no changes never begins one. Deletions in the else branch
							// run inside it only when an earlier row already opened it.
							if (bUseTransaction == false)
							{
								beginTransaction();
								bUseTransaction = true;
							}
							
							Log.d("ClSqlDatabase", "updateAttachmentChangesInTable() Attachment file changed: " + sAttachmentFilename + 
									" (NewSize: " + lNewSizeHH + ", OldSize: " + lOldSizeHH + ") (NewModified: " + 
									formatDateTime.format(lNewModifiedHH) + ", OldModified: " + 
									formatDateTime.format(lOldModifiedHH) + ") " + 
									"[" + (iRow + 1) + " of " + iTotal + "]");

							cv.clear();
							// The CRC is recomputed from the file on disk and written with the new
							// size and modified time in a single update.
							cv.put("crc", CL_Tables.Attachment.getCRCFromFile(sStorageLocation + sAttachmentFilename));
							cv.put("size", lNewSizeHH);
							cv.put("modifiedHH", lNewModifiedHH);
							
							updateAttachment((long)attachmentID, cv);
							// The owning record's modifiedHH also moves to now, so a changed
							// attachment counts as a change on its owner.
							touchRecord(iAttachmentType, lObjectID);
							
							try 
							{
								// Changed files are collected as canonical paths and scanned in
								// one batch after the loop. If the path cannot be resolved, the
								// table row stays updated and only the media rescan of that file
								// is dropped.
								oaryFilesToUpdate.add(f.getCanonicalPath());
							} 
							catch (IOException e) 
							{
								// Ignored, the file is just not rescanned
							}
						}
					}
					else
					{
						// No longer exists, delete from table
						deleteAttachment((long)attachmentID);
						Log.d("ClSqlDatabase", "updateAttachmentChangesInTable() attachment file no longer exists, deleting from table");
						// Removing the row touches the owner too, so its modifiedHH moves to now
						// as well.
						touchRecord(iAttachmentType, lObjectID);

						// A missing file is scanned right away, on its own, rather than joining
						// the batch below.
						MediaScan.scanFile(mContext, f.getPath());
					}
					
					bContinue = c.moveToNext();
					iRow++;
				}
				
				c.close();
			}
			
			// Ended only when this pass opened it, keeping begin and end paired.
			if (bUseTransaction == true)
				endTransaction();
			
			MediaScan.scanFile(mContext, oaryFilesToUpdate);
			
			Log.d("ClSqlDatabase", "updateAttachmentChangesInTable() END");
		}
		catch(Exception ex)
		{
			// Any exception ends the pass here after logging, and rows after the failing one are
			// not checked this time.
			Log.e("ClSqlDatabase", "updateAttachmentChangesInTable()", ex);
		}
	}
	
	/**
	 * Sets modifiedHH to the current time on the record of the given type. Types 1, 2, 3, 4, 6 and
	 * 7 are handled; any other type, 5 included, is only logged.
	 */
	public void touchRecord(int iType, long lInternalID)
	{
		ContentValues cv = new ContentValues();
		
		Log.d("ClSqlDatabase", "touchRecord(" + iType + ", " + lInternalID + ")");
		
		switch (iType)
		{
		case 1: // contact
			cv.put("modifiedHH", System.currentTimeMillis());
			updateContact(lInternalID, cv);
			break;
		case 2: // event
			cv.put("modifiedHH", System.currentTimeMillis());
			updateEvent(lInternalID, cv);
			break;
		case 3: // task
			cv.put("modifiedHH", System.currentTimeMillis());
			updateTask(lInternalID, cv);
			break;
		case 4: // memo
			cv.put("modifiedHH", System.currentTimeMillis());
			updateMemo(lInternalID, cv);
			break;
		case 7: // history
			cv.put("modifiedHH", System.currentTimeMillis());
			History.update(lInternalID, cv);
			break;
		case 6: // expense
			cv.put("modifiedHH", System.currentTimeMillis());
			updateExpense(lInternalID, cv);
			break;			
		}
	}
	
	/**
	 * Returns two ORDER BY terms joined by a comma, without the ORDER BY keyword, so callers must
	 * place it after their own.
	 */
	public static String getTaskPriorityStringSortField()
	{
		String sSQL = "";

		sSQL += "case ";
		// A value whose first character casts to 0 (a letter, or "0") and whose remainder casts to
		// a positive integer is split into that prefix plus a number, so "A2" sorts before "A10".
		// Any other value, such as "High", sorts whole with the localized collation, and its
		// second term is null.
		sSQL += "  when cast(substr(priorityString, 1, 1) as integer) == 0 AND cast(substr(priorityString, 2) as integer) > 0";
		sSQL += "    then substr(priorityString, 1, 1)";		
		sSQL += "  else";
		sSQL += "    priorityString COLLATE LOCALIZED";
		sSQL += "  end,";
		
		sSQL += "case ";
		sSQL += "  when cast(substr(priorityString, 1, 1) as integer) == 0 AND cast(substr(priorityString, 2) as integer) > 0";
		sSQL += "     then cast(substr(priorityString, 2) as integer)";
		sSQL += "  else";
		sSQL += "     null";
		sSQL += "  end";
		
		return sSQL;
	}
	
	/*********************************************************
	* getTTSForContact() is used to list all the attributes
	* of a contact as a list for text to speech and also
	* for copy and paste
	*********************************************************/
	public ArrayList<String> getTTSForContact(long lInternalID)
	{
		ArrayList<String> oaryAttributes = new ArrayList<String>();
		
		ClxSimpleDateFormat formatDateLong = ClxSimpleDateFormat.getLongDateFormat(mContext);

		Cursor cContact = getContact(lInternalID);
		if (cContact != null)
		{
			if (cContact.moveToFirst() == true)
			{
				String sTmp;

				// A missing contact yields an empty list. Each entry reads "label, value", and
				// empty or null fields are skipped.
				String sNameToDisplay = cContact.getString(102);
				if (sNameToDisplay != null && sNameToDisplay.length() > 0)
					oaryAttributes.add(sNameToDisplay);
				
				if ((sTmp = cContact.getString(77)) != null)
				{
					if (sTmp.length() > 0)
						oaryAttributes.add(mContext.getString(R.string.label_contact_company) + ", " + sTmp);
				}

				if ((sTmp = cContact.getString(78)) != null)
				{
					if (sTmp.length() > 0)
						oaryAttributes.add(mContext.getString(R.string.label_contact_jobtitle) + ", " + sTmp);
				}
				
				if ((sTmp = cContact.getString(138)) != null)
				{
					if (sTmp.length() > 0)
						oaryAttributes.add(mContext.getString(R.string.label_contact_department) + ", " + sTmp);
				}

				if ((sTmp = cContact.getString(127)) != null)
				{
					if (sTmp.length() > 0)
					{
						// Get rid of any leading or trailing semicolons 
						while (sTmp.startsWith(";"))
							sTmp = sTmp.substring(1);
						while (sTmp.endsWith(";"))
							sTmp = sTmp.substring(0, sTmp.length()-1);
						// After trimming, ";a;b;" becomes "a, b". Inner empty items stay, so
						// "a;;b" becomes "a, , b".
						sTmp = sTmp.replace(";", ", ");

						oaryAttributes.add(mContext.getString(R.string.categories) + ", " + sTmp);
					}
				}
				
				for (int iIndex = 1; iIndex <= 3; iIndex++)
				{
					if ((sTmp = cContact.getString(CL_Tables.ClxContacts.getEmailValueCol(iIndex))) != null)
					{
						if (sTmp.length() > 0)
							oaryAttributes.add(mContext.getString(R.string.label_contact_email) + ", " + sTmp);
					}
				}

				String sLabel = null;
				String[] saryLabels = null;
				for (int iIndex = 1; iIndex <= 10;iIndex++)
				{
					if ((sTmp = cContact.getString(CL_Tables.ClxContacts.getPhoneValueCol(iIndex))) != null)
					{
						if (sTmp.length() > 0)
						{
							sLabel = ContactViewActivity.getPhoneLabel(cContact.getInt(CL_Tables.ClxContacts.getPhoneLabelCol(iIndex)), cContact.getString(CL_Tables.ClxContacts.getPhoneCustomLabelCol(iIndex)), mContext);
							oaryAttributes.add(sLabel + ", " + sTmp);
						}
					}
				}

				for (int iIndex = 1; iIndex <= 3; iIndex++)
				{
					if ((sTmp = cContact.getString(CL_Tables.ClxContacts.getURLURLCol(iIndex))) != null)
					{
						if (sTmp.length() > 0)
							oaryAttributes.add(mContext.getString(R.string.label_contact_url) + ", " + sTmp);
					}
				}
								
				if ((sTmp = cContact.getString(107)) != null)
				{
					if (sTmp.length() > 0)
						oaryAttributes.add(mContext.getString(R.string.label_contact_spouse) + ", " + sTmp);
				}
				
				if ((sTmp = cContact.getString(104)) != null)
				{
					if (sTmp.length() > 0)
						oaryAttributes.add(mContext.getString(R.string.label_contact_children) + ", " + sTmp);
				}
				
				if ((sTmp = cContact.getString(105)) != null)
				{
					if (sTmp.length() > 0)
					{
						// The stored birthday text is converted to a time value and spoken as a
						// long date.
						long lDateTime = CL_Tables.ClxContacts.convertBirthdayAnniversary(sTmp);
						sTmp = formatDateLong.format(lDateTime);
						oaryAttributes.add(mContext.getString(R.string.label_contact_birthday) + ", " + sTmp);
					}
				}
				
				if ((sTmp = cContact.getString(106)) != null)
				{
					if (sTmp.length() > 0)
					{
						long lDateTime = CL_Tables.ClxContacts.convertBirthdayAnniversary(sTmp);
						sTmp = formatDateLong.format(lDateTime);
						oaryAttributes.add(mContext.getString(R.string.label_contact_anniversary) + ", " + sTmp);
					}
				}					

				for (int iIndex = 1; iIndex <= 9; iIndex++)
				{
					if ((sTmp = cContact.getString(CL_Tables.ClxContacts.getCustomValueCol(iIndex))) != null)
					{
						if (sTmp.length() > 0)
						{
							// The user labels are fetched once, on the first nonempty custom
							// field, and reused after that.
							if (saryLabels == null)
								saryLabels = ContactViewActivity.getUserLabels();

							// Custom field i uses label i-1, and only when the index falls inside
							// the array.
							if (saryLabels != null && iIndex <= saryLabels.length && iIndex > 0)
								sLabel = saryLabels[iIndex-1];

							// Without a usable label, a numbered user field text is built from the
							// index.
							if (sLabel == null || sLabel.length() == 0)
								sLabel = Utility.getString(mContext.getString(R.string.user_field), Integer.toString(iIndex));

							oaryAttributes.add(sLabel + ", " + sTmp);
						}
					}
				}
				
				for (int iIndex = 1; iIndex <= 3; iIndex++)
				{
					if ((sTmp = cContact.getString(CL_Tables.ClxContacts.getIMValueCol(iIndex))) != null)
					{
						if (sTmp.length() > 0)
						{
							sLabel = ContactViewActivity.getIMChatLabel(cContact.getInt(CL_Tables.ClxContacts.getIMServiceProtocolCol(iIndex)), cContact.getString(CL_Tables.ClxContacts.getIMCustomLabelCol(iIndex)), mContext);

							oaryAttributes.add(sLabel + ", " + sTmp);
						}
					}
				}


				for (int iIndex = 1; iIndex <= 3; iIndex++)
				{
					if ((sTmp = cContact.getString(CL_Tables.ClxContacts.getAddressFreeformAddressCol(iIndex))) != null)
					{
						if (sTmp.length() > 0)
						{
							sLabel = ContactViewActivity.getAddressLabel(cContact.getInt(CL_Tables.ClxContacts.getAddressLabelCol(iIndex)), mContext);
							oaryAttributes.add(sLabel + ", " + sTmp);
						}
					}
				}

				if ((sTmp = cContact.getString(79)) != null)
				{
					if (sTmp.length() > 0)
					{
						// Notes are split into sentences, each added as its own entry, and only
						// the first carries the note label. If splitting yields nothing, the note
						// is left out.
						ArrayList<String> sarySentences = TTSHelper.splitTextIntoSentences(sTmp);
						if (sarySentences != null && sarySentences.size() > 0)
						{
							sTmp = mContext.getString(R.string.note) + ", " + sarySentences.get(0);
							sarySentences.set(0, sTmp);
							oaryAttributes.addAll(sarySentences);
						}
					}
				}
			}
			cContact.close();
		}
		
		return(oaryAttributes);
	}

	/*********************************************************
	* getTTSForEvent() is used to list all the attributes
	* of a event as a list for text to speech and also
	* for copy and paste
	*********************************************************/
	public ArrayList<String> getTTSForEvent(long lPrimaryEventID, long lInternalEventID)
	{
		ArrayList<String> oaryAttributes = new ArrayList<String>();

		// Get the long date format and time format
		ClxSimpleDateFormat.getLongDateFormat(mContext);
		ClxSimpleDateFormat.getTimeFormat(mContext, false);

		Cursor cEventInternal = getInternalEvent(lInternalEventID, true);
		boolean bHasInternal = (cEventInternal != null); 
		if (bHasInternal == true)
			bHasInternal = cEventInternal.moveToFirst();

		Cursor cEvent = getEvent(lPrimaryEventID);
		boolean bHasPrimary = (cEvent != null); 
		if (bHasPrimary == true)
			bHasPrimary = cEvent.moveToFirst();

		// Nothing is listed unless both the internal and the primary event rows exist. Either way,
		// both cursors are closed below.
		if (bHasInternal == true && bHasPrimary == true)
		{
			String sTmp;
			
			// Summary
			sTmp = cEventInternal.getString(11);
			if (sTmp != null && sTmp.length() > 0)
				oaryAttributes.add(sTmp);

			boolean bIsAllDay = cEventInternal.getInt(6) == 1;
			
			long lStartUTC = cEventInternal.getLong(4);
			long lEndUTC   = cEventInternal.getLong(5);

			String sTimeZone = cEvent.getString(14);			
			int iTimeZoneOption = cEvent.getInt(54);
			boolean bUsePhoneLocal = false;
			// With the home-zone-only setting, only time zone options 1 and 3 switch to phone
			// local time; otherwise the general setting decides.
			if (App.usePhoneLocalTimeHomeTZOnly() == true)
			{
				if (iTimeZoneOption == 1 || 
					iTimeZoneOption == 3)
					bUsePhoneLocal = true;
			}
			else
			{
				bUsePhoneLocal = App.usePhoneLocalTime();
			}
			
			// All-day events use UTC so their stored date is not shifted by a zone offset. Timed
			// events use the phone zone when requested, else the event's own zone, else the phone
			// zone when the event names none.
			TimeZone tzObj = null;
			if (bIsAllDay == true)
				tzObj = TimeZone.getTimeZone("UTC");
			else if (bUsePhoneLocal == true)
				tzObj = TimeZone.getDefault();
			else if (sTimeZone != null && sTimeZone.length() > 0)
				tzObj = TimeZone.getTimeZone(sTimeZone);
			else
				tzObj = TimeZone.getDefault();
			
			String sStartEnd = EventViewActivity.getDateTimeString(mContext, lStartUTC, lEndUTC, bIsAllDay, tzObj, true);
			
			if (sStartEnd != null && sStartEnd.length() > 0)
			{
				oaryAttributes.add(sStartEnd);
				
				if (bIsAllDay == false)
				{
					// The zone name is added only for timed events shown in the event's own zone.
					// Daylight time is judged at the start instant, so the name matches the season
					// of the event, not of today.
					if (bUsePhoneLocal == false && tzObj != null)
					{
						boolean bInDaylight = tzObj.inDaylightTime(new Date(lStartUTC));
						oaryAttributes.add(tzObj.getDisplayName(bInDaylight, TimeZone.LONG));
					}
				}
			}	

			sTmp = cEvent.getString(11);			
			if (sTmp != null && sTmp.trim().length() > 0)
			{
				// The recurrence text is anchored at the event start.
				RecurringHelper rh = new RecurringHelper(cEvent.getString(11), lStartUTC);
				rh.m_bAllday = bIsAllDay;
				sTmp = rh.getDisplayText(mContext, ", ");
				oaryAttributes.add(sTmp);
			}
			
			long lAlarmMinutes = cEvent.getLong(6);			
			// -1 means no alarm; any other value goes to getDuration as minutes.
			if (lAlarmMinutes != -1)
			{
				String sAlarmPhrase = Utility.getDuration(mContext, (int)lAlarmMinutes);
				sTmp = mContext.getString(R.string.alarm) + ", " + sAlarmPhrase;
				oaryAttributes.add(sTmp);
			}
			
			sTmp = EventViewActivity.getBusyStatusString(mContext, cEvent.getInt(37));			
			if (sTmp != null && sTmp.trim().length() > 0)
			{
				sTmp = mContext.getString(R.string.field_status) + ", " + sTmp;
				oaryAttributes.add(sTmp);
			}
			
			// Any nonzero value counts as completed.
			int iIsComplete = (cEventInternal.getLong(18) != 0) ? 1 : 0;
			if (iIsComplete == 1)
				oaryAttributes.add(mContext.getString(R.string.task_completed));
			
            sTmp = cEventInternal.getString(17);
            if (sTmp != null && sTmp.length() > 0)
            {
            	// Get rid of any leading or trailing semicolons 
            	while (sTmp.startsWith(";"))
            		sTmp = sTmp.substring(1);
            	while (sTmp.endsWith(";"))
            		sTmp = sTmp.substring(0, sTmp.length()-1);
            	sTmp = sTmp.replace(";", ", ");
            	
            	oaryAttributes.add(mContext.getString(R.string.categories) + ", " + sTmp);
            }

			sTmp = cEventInternal.getString(16);
            if (sTmp != null && sTmp.length() > 0)
            {
            	// Get rid of any leading or trailing semicolons 
            	while (sTmp.startsWith(";"))
            		sTmp = sTmp.substring(1);
            	while (sTmp.endsWith(";"))
            		sTmp = sTmp.substring(0, sTmp.length()-1);
            	sTmp = sTmp.replace(";", ", ");
            	
            	oaryAttributes.add(mContext.getString(R.string.field_linking_info) + ", " + sTmp);
            }

            sTmp = cEventInternal.getString(13);
			if (sTmp != null && sTmp.length() > 0)
				oaryAttributes.add(mContext.getString(R.string.Location) + ", " + sTmp);

			if ((sTmp = cEvent.getString(17)) != null)
			{
				if (sTmp.length() > 0)
				{
					ArrayList<String> sarySentences = TTSHelper.splitTextIntoSentences(sTmp);
					if (sarySentences != null && sarySentences.size() > 0)
					{
						sTmp = mContext.getString(R.string.note) + ", " + sarySentences.get(0);
						sarySentences.set(0, sTmp);
						oaryAttributes.addAll(sarySentences);
					}
				}
			}
        }
	
		if (cEventInternal != null)
		{
			cEventInternal.close();
		}
		
		if (cEvent != null)
		{
			cEvent.close();
		}
		
		return(oaryAttributes);
	}
	
	/*********************************************************
	* getTTSForMemo() is used to list all the attributes
	* of a memo as a list for text to speech and also
	* for copy and paste
	*********************************************************/
	public ArrayList<String> getTTSForMemo(long lInternalID)
	{
		ArrayList<String> oaryAttributes = new ArrayList<String>();
		
		Cursor cMemo = getMemo(lInternalID);
		if (cMemo != null)
		{
			if (cMemo.moveToFirst() == true)
			{
				String sTmp;
				
				sTmp = cMemo.getString(1);
				if (sTmp != null && sTmp.length() > 0)
					oaryAttributes.add(sTmp);
				
	            sTmp = cMemo.getString(4);
	            if (sTmp != null && sTmp.length() > 0)
	            {
	            	// Get rid of any leading or trailing semicolons 
	            	while (sTmp.startsWith(";"))
	            		sTmp = sTmp.substring(1);
	            	while (sTmp.endsWith(";"))
	            		sTmp = sTmp.substring(0, sTmp.length()-1);
	            	sTmp = sTmp.replace(";", ", ");
	            	
	            	oaryAttributes.add(mContext.getString(R.string.categories) + ", " + sTmp);
	            }

				sTmp = cMemo.getString(11);
	            if (sTmp != null && sTmp.length() > 0)
	            {
	            	// Get rid of any leading or trailing semicolons 
	            	while (sTmp.startsWith(";"))
	            		sTmp = sTmp.substring(1);
	            	while (sTmp.endsWith(";"))
	            		sTmp = sTmp.substring(0, sTmp.length()-1);
	            	sTmp = sTmp.replace(";", ", ");
	            	
	            	oaryAttributes.add(mContext.getString(R.string.field_linking_info) + ", " + sTmp);
	            }

	            if ((sTmp = cMemo.getString(9)) != null)
				{
					if (sTmp.length() > 0)
					{
						ArrayList<String> sarySentences = TTSHelper.splitTextIntoSentences(sTmp);
						if (sarySentences != null && sarySentences.size() > 0)
						{
							sTmp = mContext.getString(R.string.note) + ", " + sarySentences.get(0);
							sarySentences.set(0, sTmp);
							oaryAttributes.addAll(sarySentences);
						}
					}
				}
			}
			cMemo.close();
		}
		
		return(oaryAttributes);
	}
	

	/*********************************************************
	* getTTSForTask() is used to list all the attributes
	* of a task as a list for text to speech and also
	* for copy and paste
	*********************************************************/
	public ArrayList<String> getTTSForTask(long lInternalID)
	{
		ArrayList<String> oaryAttributes = new ArrayList<String>();
		
		// Get the date format strings we need
		ClxSimpleDateFormat formatDateLong        = ClxSimpleDateFormat.getLongDateFormat(mContext);
		ClxSimpleDateFormat formatDateLongNoYear  = ClxSimpleDateFormat.getLongDateNoYearFormat(mContext);
		ClxSimpleDateFormat formatTime            = ClxSimpleDateFormat.getTimeFormat(mContext, false);
		ClxSimpleDateFormat formatDateTimeItemLong  = ClxSimpleDateFormat.getLongDateFormat(mContext);
		ClxSimpleDateFormat formatDateTimeItemShort = ClxSimpleDateFormat.getLongDateNoYearFormat(mContext);

		long lStartUTC;
		long lDueUTC;
		long lAlarmUTC;
		Calendar calDateTimeItem = Calendar.getInstance();
		Calendar calDateTimeNow  = Calendar.getInstance();

		// The item calendar and the two item formatters work in UTC, so start and due dates print
		// as stored, with no shift from the device zone. The year test compares that UTC year with
		// the current year in the device zone, and a date in the current year drops its year.
		calDateTimeItem.setTimeZone(TimeZone.getTimeZone("UTC"));
		formatDateTimeItemLong.setTimeZone(TimeZone.getTimeZone("UTC"));
		formatDateTimeItemShort.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		long lPriorityStyle = CL_Tables.Tasks.getPriorityStyle();

		Cursor cTask = getTask(lInternalID);
		if (cTask != null)
		{
			if (cTask.moveToFirst() == true)
			{
				String sTmp;

				sTmp = cTask.getString(1);
				if (sTmp != null && sTmp.length() > 0)
					oaryAttributes.add(sTmp);

				// Get the Start on and Due on date/time fields
				lStartUTC = cTask.getLong(13);
				lDueUTC   = cTask.getLong(4);
				lAlarmUTC = cTask.getLong(8);

				// Only list the start date when it is set and differs from the due date
				if (lStartUTC != lDueUTC)
				{
					if (lStartUTC != 0)
					{
						calDateTimeItem.setTimeInMillis(lStartUTC);
						if (calDateTimeItem.get(Calendar.YEAR) == calDateTimeNow.get(Calendar.YEAR))
						    sTmp = formatDateTimeItemShort.format(lStartUTC);
						else
						    sTmp = formatDateTimeItemLong.format(lStartUTC);
						sTmp = Utility.getString(mContext.getString(R.string.starts_on), sTmp);
						oaryAttributes.add(sTmp);
					}
				}
				
				if (lDueUTC != 0)
				{
					calDateTimeItem.setTimeInMillis(lDueUTC);
					if (calDateTimeItem.get(Calendar.YEAR) == calDateTimeNow.get(Calendar.YEAR))
					    sTmp = formatDateTimeItemShort.format(lDueUTC);
					else
					    sTmp = formatDateTimeItemLong.format(lDueUTC);
					sTmp = Utility.getString(mContext.getString(R.string.due_on), sTmp);
					oaryAttributes.add(sTmp);
				}		
				
				sTmp = cTask.getString(21);			
				if (sTmp != null && sTmp.trim().length() > 0)
				{
					// Task recurrence is anchored at the due date and is always treated as all
					// day.
					RecurringHelper rh = new RecurringHelper(cTask.getString(21), cTask.getLong(4));
					rh.m_bAllday = true;
					sTmp = rh.getDisplayText(mContext, ", ");
					oaryAttributes.add(sTmp);
				}
				
				if (lAlarmUTC != 0)
				{
					calDateTimeItem.setTimeInMillis(lAlarmUTC);
					if (calDateTimeItem.get(Calendar.YEAR) == calDateTimeNow.get(Calendar.YEAR))
					    sTmp = formatDateLongNoYear.format(lAlarmUTC);
					else
					    sTmp = formatDateLong.format(lAlarmUTC);
					
					// The alarm is a moment rather than a date, so its time of day is appended
					// after the date.
					sTmp += " " + formatTime.format(lAlarmUTC);
					sTmp = Utility.getString(mContext.getString(R.string.alarm_at), sTmp);
					oaryAttributes.add(sTmp);
				}				
				
				sTmp = cTask.getString(20);
				if (sTmp != null && sTmp.length() > 0)
					oaryAttributes.add(mContext.getString(R.string.field_project) + ", " + sTmp);
				
				// Priority could be either stored as a string or as a numeric value
				if (lPriorityStyle == 2)
				    sTmp = cTask.getString(12);
				else
				{
					long lPriorityValue = cTask.getInt(3);
					if (lPriorityStyle == 1)
					    sTmp = Long.toString(lPriorityValue);
					else
					{
						switch((int)lPriorityValue)
						{
						case 1:
							sTmp = mContext.getString(R.string.High);
							break;
						case 2:
							sTmp = mContext.getString(R.string.Normal);
							break;
						default:
							sTmp = mContext.getString(R.string.Low);
							break;
						}
					}
				}
				
				if (sTmp != null && sTmp.length() > 0)
					oaryAttributes.add(mContext.getString(R.string.Priority) + ", " + sTmp);
				
				sTmp = cTask.getString(10);
				if (sTmp != null && sTmp.length() > 0)
					oaryAttributes.add(mContext.getString(R.string.field_status) + ", " + sTmp);

	            sTmp = cTask.getString(9);
	            if (sTmp != null && sTmp.length() > 0)
	            {
	            	// Get rid of any leading or trailing semicolons 
	            	while (sTmp.startsWith(";"))
	            		sTmp = sTmp.substring(1);
	            	while (sTmp.endsWith(";"))
	            		sTmp = sTmp.substring(0, sTmp.length()-1);
	            	sTmp = sTmp.replace(";", ", ");

	            	oaryAttributes.add(mContext.getString(R.string.categories) + ", " + sTmp);
	            }

	            sTmp = cTask.getString(7);
				if (sTmp != null && sTmp.length() > 0)
					oaryAttributes.add(mContext.getString(R.string.Location) + ", " + sTmp);

				sTmp = cTask.getString(16);
	            if (sTmp != null && sTmp.length() > 0)
	            {
	            	// Get rid of any leading or trailing semicolons 
	            	while (sTmp.startsWith(";"))
	            		sTmp = sTmp.substring(1);
	            	while (sTmp.endsWith(";"))
	            		sTmp = sTmp.substring(0, sTmp.length()-1);
	            	sTmp = sTmp.replace(";", ", ");
	            	
	            	oaryAttributes.add(mContext.getString(R.string.field_linking_info) + ", " + sTmp);
	            }
	            
				if ((sTmp = cTask.getString(6)) != null)
				{
					if (sTmp.length() > 0)
					{
						ArrayList<String> sarySentences = TTSHelper.splitTextIntoSentences(sTmp);
						if (sarySentences != null && sarySentences.size() > 0)
						{
							sTmp = mContext.getString(R.string.note) + ", " + sarySentences.get(0);
							sarySentences.set(0, sTmp);
							oaryAttributes.addAll(sarySentences);
						}
					}
				}

			}
			cTask.close();
		}

		return(oaryAttributes);
	}
}
