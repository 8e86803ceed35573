package com.zaldanix.clusbsync.sync;

import android.content.ContentValues;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.database.ActivityTypes;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.helpers.ActivityTypeData;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.ppp.Helper;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Used to do Sync.
 *
 */
public class PPPSync
{
	// mapping for wireless ID linking
	private Hashtable<String, Long> m_mapWirelessToAutoidT = null;
	private Hashtable<String, Long> m_mapWirelessToAutoidM = null;
	private Hashtable<String, Long> m_mapWirelessToAutoidH = null;
	
	// records synced during this sync run, duplicate matching skips them
	private Hashtable<Long, Boolean> m_mapSyncedAutoidT = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidM = null;
	private Hashtable<Long, Boolean> m_mapSyncedAutoidH = null;
	
	// the time of the start of sync, stored as the modified time of synced records
	public long m_lSyncStart = 0;
	
	// if allowed to match a duplicate to a record that was already synced this run
	private boolean m_bAllowDedupeToRecordsThisSync = false;
	
	
	/******************************************************************************
	 * Takes an update ToDo packet and updates its data into the database
	 * @param lAutoId The AUTO_ID of the record
	 * @param sWIRELESSID The wireless ID of the record
	 * @param sHistorySubject The subject of the history item
	 * @param vData The fields of the packet
	 * @return The AUTO_ID of the record (if it was add a new one will have been created)
	 */
	protected long updateToDo(long lAutoId, String sWIRELESSID, String sHistorySubject, ArrayList<FieldInfo> vData)
	{
		ContentValues values = new ContentValues();
		// date and time parts of date/time fields by field ID, combined once both are known
		Hashtable<Long, String> mapDates = new Hashtable<Long, String>();
		Hashtable<Long, String> mapTimes = new Hashtable<Long, String>();
		String sFieldName = null;
		String sSubject = null;
		
		String sCategory1 = null; String sCategory2 = null; String sCategory3 = null;
		String sContactFirst = null;
		String sContactLast = null;
		String sCompany = null;
		boolean bDeleteAlarm = false;
		int iStartTimestamp = 0;
		int iAlarmDateTime = 0;
		int iPriority = -1;
		
		boolean bModify = (lAutoId != 0); // an existing ToDo is modified
		
		if(bModify == true)
			bDeleteAlarm = true; // by default DELETE the alarm for this ToDo if it is MODIFIED
		
		int iCount = vData.size();
		int k = 0;
		int i = 0;
		FieldInfo info = null;
		for(k = 0; k < iCount; k++)
		{
			info = (FieldInfo)vData.get(k);
			
			// Field IDs of 100000 and up have no column name, so sFieldName keeps the previous
			// field's name. Each such ID must be consumed by a branch below before it could reach
			// values.put.
			if(info.m_lFieldID < 100000) 
				sFieldName = Tasks.Fields.FIELDS_ALL[(int)info.m_lFieldID];
			
			// field types 7 and 6 are skipped
			if(info.m_iFieldType == 7) continue;
			if(info.m_iFieldType == 6) continue;
			
			// these are special fields so need to do them manually
			if(info.m_lFieldID == 100002)
			{
				// "-" marks the value as not sent, and is mapped to -1. Any other non-numeric text
				// makes Integer.parseInt throw NumberFormatException and aborts the whole packet.
				if(info.m_sData.equals("-"))
					iStartTimestamp = -1;
				else
					iStartTimestamp = Integer.parseInt(info.m_sData);
				
				continue;
			}
			if(info.m_lFieldID == 100001)
			{
				if(info.m_sData.equals("-"))
					iAlarmDateTime = -1;
				else
					iAlarmDateTime = Integer.parseInt(info.m_sData);
				
				continue;
			}
			if(info.m_lFieldID == 100003)
			{
				if(info.m_sData.equals("-"))
					iPriority = -1;
				else
					iPriority = Integer.parseInt(info.m_sData);
				
				continue;
			}
			
			if(info.m_lFieldID == 9)
			{
				sCategory1 = info.m_sData;
				continue;
			}
			
			if(info.m_lFieldID == 100004)
			{
				sCategory2 = info.m_sData;
				continue;
			}
			
			if(info.m_lFieldID == 100005)
			{
				sCategory3 = info.m_sData;
				continue;
			}
			
			if(info.m_lFieldID == 100007)
			{
				sContactFirst = info.m_sData;
				continue;
			}
			if(info.m_lFieldID == 100008)
			{
				sContactLast = info.m_sData;
				continue;
			}
			if(info.m_lFieldID == 100009)
			{
				sCompany = info.m_sData;
				continue;
			}
			
			if(info.m_iFieldType == 0)
			{
				if(info.m_lFieldID == 1)
					sSubject = info.m_sData;
				
				values.put(sFieldName, info.m_sData);
			}
			else if(info.m_iFieldType == 11)
			{
				// "-" leaves this field out of the values, so an update keeps the stored value.
				if(!info.m_sData.equals("-"))
					values.put(sFieldName, info.m_sData);
			}
			else if(info.m_lFieldID != 100035)
			{
				if(info.m_lFieldID == 22)
				{
					if(info.m_sData != null && info.m_sData.length() > 0 && info.m_sData.equals("-") == false)
					{
						// This field is date-only. It is converted without a time part and forced
						// to an untimed UTC value.
						values.put(sFieldName, Utility.verifyUntimedDateInUTC(Helper.ConvertDate(info.m_sData, 2, false).getTime()));
					}
				}
				else if(info.m_iFieldType == 3)
				{
					// A date and its time arrive as separate fields with the same ID. Whichever
					// part comes second writes the combined value, so packet order does not
					// matter. A date whose time is empty or "-" is never written.
					mapDates.put(info.m_lFieldID, info.m_sData);
					String sTime = mapTimes.get(info.m_lFieldID);
					if(sTime != null && sTime.length() > 0 && sTime.equals("-") == false)
						values.put(sFieldName, Helper.ConvertDate(info.m_sData, sTime, 2, false).getTime());
				}
				else if(info.m_iFieldType == 4)
				{
					// Mirror of the date branch. This part is written only if the date for the
					// same field ID was seen earlier in the packet.
					mapTimes.put(info.m_lFieldID, info.m_sData);
					String sDate = mapDates.get(info.m_lFieldID);
					if(sDate != null && sDate.length() > 0 && sDate.equals("-") == false)
						values.put(sFieldName, Helper.ConvertDate(sDate, info.m_sData, 2, false).getTime());
				}
			}
		} // for(k = 0; k < iCount; k++)

		
		
		// The start-date flag (field 100002) decides what happens to any converted start date: "-"
		// drops the column so an update leaves the stored value alone; absent or "0" forces it to
		// 0; any other number keeps the date built from the date and time fields.
		if(iStartTimestamp == -1)
		{
			values.remove("startTimestamp");
		}
		else if(iStartTimestamp == 0)
		{
			values.put("startTimestamp", 0);
		}
		
		// Same flag rule for the alarm, with originalAlarm always following alarmDateTime. For
		// example, with flag 5 and a converted alarm of 1700000000000, originalAlarm also becomes
		// 1700000000000.
		if(iAlarmDateTime == -1)
		{
			values.remove("alarmDateTime");
			values.remove("originalAlarm");
		}
		else if(iAlarmDateTime == 0)
		{
			values.put("alarmDateTime", 0);
			values.put("originalAlarm", 0);
		}
		else if(values.containsKey("alarmDateTime"))
			values.put("originalAlarm", values.getAsLong("alarmDateTime"));
		
		// Runs after the flag step, so a forced 0 is also passed through the untimed-UTC check.
		if(values.containsKey("startTimestamp"))
		{
			values.put("startTimestamp", Utility.verifyUntimedDateInUTC(values.getAsLong("startTimestamp")));
		}
		if(values.containsKey("startDate2"))
		{
			values.put("startDate2", Utility.verifyUntimedDateInUTC(values.getAsLong("startDate2")));
		}

		String sPriority = null;
		if(values.containsKey("priority"))
			sPriority = (String)values.getAsString("priority");
		
		// The priority column arrives as text. It is combined with field 100003, which is -1 when
		// absent or "-", and stored as an int.
		if(sPriority != null && sPriority.length() > 0 && sPriority.equals("-") == false)
		{
			int iPriorityLocal = Integer.parseInt(sPriority);
			iPriorityLocal = normalizePriority(iPriorityLocal, iPriority);
			
			values.put("priority", iPriorityLocal);
		}
		
		// A category of "-" or no category field leaves the stored categories untouched. Only the
		// first entry of the semicolon list goes into clxcategory.
		if(sCategory1 != null && sCategory1.equals("-") == false)
		{
			String sMultiCategory = normalizeCategoryFromPC(sCategory1);

			values.put("clxcategory", Categories.getFirstCategory(sMultiCategory, ";"));
			values.put("multiCategory", sMultiCategory);			
			
			if(sMultiCategory.length() > 0)
				addOrUpdateCategories(sMultiCategory, sCategory2, sCategory3, 3);
		}
		
		// will do contact linking now
		if(sContactFirst != null || sContactLast != null || sCompany != null)
		{
			ClSqlDatabase.LinkingInfo linking = App.DB.findLinkingInfo(sContactFirst, sContactLast, sCompany, "\t");
			
			if(linking != null)
			{
				values.put("multiContactIds", linking.m_sMultipleContactIds);
				values.put("multiContactNames", linking.m_sMultipleContactNames);
				
				// remember the linked contacts as changed
				addChangedLinkedContactIds(linking.m_sMultipleContactIds);
			}
			else
			{
				values.put("multiContactIds", "");
				values.put("multiContactNames", "");
			}
		}
		
		// Every synced record is written as not deleted, which also revives a matched record that
		// was deleted.
		values.put("clxdeleted", 0);
		
		if(sWIRELESSID != null)
			values.put("wirelessID", sWIRELESSID);
		// All records of one run share the same modified stamp, the start of sync, not the write
		// time.
		values.put("modifiedHH", m_lSyncStart);
		
		if(App.DB != null)
		{
			// Done before the duplicate search, so the search and the later write see the same
			// filtered values.
			ClSqlDatabase.removeUnsupported(values);
			
			// See if a duplicate record exists for this record, if so then use that for sync
			long lRecordFound = 0;
			// The duplicate search runs only for new records. The first candidate not already
			// synced this run wins. If m_mapSyncedAutoidT is null and dedupe to this run is off,
			// every candidate is rejected and a new record is inserted.
			if(lAutoId == 0)
			{
				long[] lFoundAutoIds = App.DB.findDuplicateTasks(values);
				
				if(lFoundAutoIds != null && lFoundAutoIds.length > 0)
				{
					for(i = 0; i < lFoundAutoIds.length; i++)
					{
						lRecordFound = lFoundAutoIds[i];
						
						if(m_bAllowDedupeToRecordsThisSync == true)
						{
							Log.d("PPPSync", "Found duplicate match (" + lRecordFound + ")");
							break;
						}
						else if(m_mapSyncedAutoidT != null && m_mapSyncedAutoidT.containsKey(lRecordFound) == false)
						{
							Log.d("PPPSync", "Found duplicate match (" + lRecordFound + ")");
							break;
						}
						else
						{
							Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + lRecordFound + ")");
							// Reset so that running out of candidates leads to an insert rather
							// than to the last rejected ID.
							lRecordFound = 0; // was found earlier in sync, so skip it
						}
					}
				}
			}
			if(lRecordFound != 0) lAutoId = lRecordFound;
			
			// if activity types are supported, set the activity type from the subject
			if(App.isActivityTypeSupported() == true && values.containsKey("subject") == true)
			{
				// The activity type is derived from the subject text, only when a subject is among
				// the values.
				ActivityTypeData type = ActivityTypes.Instance.getActivityTypeData(values.getAsString("subject"));
				if(type != null)
				{
					values.put("activityTypeID", Long.valueOf(type.ID));
					values.put("activityType", type.NameEnglish);
				}
			}
			
			// Set only on insert, so an update or a duplicate match keeps its original creation
			// date.
			if(lAutoId == 0)
				values.put("createDate", System.currentTimeMillis());
			
			
			if(lAutoId != 0)
			{
				Log.d("PPPSync", "updateTask() updating " + sSubject);

				if(App.DB.updateTask(lAutoId, values) < 0)
				{
					Log.d("PPPSync", "WARNING!! update FAILED!");
				}
			}
			else
			{
				Log.d("PPPSync", "updateTask() adding " + sSubject);
				
				// A negative result means the insert failed. The wireless mapping is recorded only
				// on success.
				lAutoId = App.DB.insertTask(values);
				if(lAutoId < 0)
				{
					Log.d("PPPSync", "WARNING!! add FAILED!!");
				}
				else if(m_mapWirelessToAutoidT != null && sWIRELESSID != null)
				{
					m_mapWirelessToAutoidT.put(sWIRELESSID, lAutoId);
				}
			}
			
			// m_mapSyncedAutoidT must be non-null here whenever a record was written, unlike the
			// null-checked reads above.
			if(lAutoId >= 0)
				m_mapSyncedAutoidT.put(lAutoId, true); // this ToDo was synced during this sync run
			
			// bDeleteAlarm is true only when the caller passed an existing AUTO_ID. A record
			// reached through a duplicate match keeps its alarm.
			if(bDeleteAlarm == true && App.AlarmDB != null)
				App.AlarmDB.deleteTaskAlarm(lAutoId); // remove the alarm of a modified ToDo
		}
		
		return lAutoId;
	}


	
	/******************************************************************************
	 * Take an update memo packet and updates its data into the database
	 * @param lAutoId The AUTO_ID of the record
	 * @param sWIRELESSID The wireless ID of the record
	 * @param sHistorySubject The subject of the history item
	 * @param vData The fields of the packet
	 * @return The AUTO_ID of the record (if it was add a new one will have been created)
	 */
	protected long updateMemo(long lAutoId, String sWIRELESSID, String sHistorySubject, ArrayList<FieldInfo> vData)
	{
		ContentValues values = new ContentValues();
		
		int iCount = vData.size();
		int k = 0;
		int i = 0;
		String sFieldName = null;
		String sCategory1 = null;
		String sCategory2 = null;
		String sCategory3 = null;
		String sContactFirst = null;
		String sContactLast = null;
		String sCompany = null;
		String sSubject = null;
		String sNewNote = null;
		String sNote = null;
		FieldInfo info = null;
		for(k = 0; k < iCount; k++)
		{
			info = vData.get(k);
			
			if(info.m_lFieldID < 100000) 
				sFieldName = Memos.Fields.FIELDS_ALL[(int)info.m_lFieldID];
			
			// field types 7 and 6 are skipped
			if(info.m_iFieldType == 7) continue;
			if(info.m_iFieldType == 6) continue;
			
			// these are special fields so need to do them manually
			if(info.m_lFieldID == 4)
			{
				sCategory1 = info.m_sData;
				continue;
			}
			
			if(info.m_lFieldID == 100004)
			{
				sCategory2 = info.m_sData;
				continue;
			}
			
			if(info.m_lFieldID == 100005)
			{
				sCategory3 = info.m_sData;
				continue;
			}
			
			if(info.m_lFieldID == 3)
			{
				sNote = info.m_sData;
				continue;
			}
			
			if(info.m_lFieldID == 9)
			{
				sNewNote = info.m_sData;
				continue;
			}
			
			if(info.m_lFieldID == 1)
			{
				sSubject = info.m_sData;
				continue;
			}
			// No continue is needed here. Falling out of the chain skips the field.
			if(info.m_lFieldID == 100035)
			{
				// skip this field
			}
			else if(info.m_lFieldID == 100007)
			{
				sContactFirst = info.m_sData;
				continue;
			}
			else if(info.m_lFieldID == 100008)
			{
				sContactLast = info.m_sData;
				continue;
			}
			else if(info.m_lFieldID == 100009)
			{
				sCompany = info.m_sData;
				continue;
			}
			else if(info.m_iFieldType == 0)
				values.put(sFieldName, info.m_sData);
		} // for(k = 0; k < iCount; k++)

		
		// we should keep the new note separated from the subject
		if(sSubject != null && sSubject.length() > 0 && sSubject.equals("-") == false)
		{
			values.put("subject", sSubject);
			values.put("newnote", sNewNote);
			values.put("note", sSubject + '\n' + "\n" + sNewNote);
		}
		else
		{
			String[] data = Memos.splitNoteField(sNote);
			
			values.put("subject", data[0]);
			values.put("newnote", data[1]);
			values.put("note", sNote);
			
			sSubject = data[0];
		}
		
		String sMultiCategory = normalizeCategoryFromPC(sCategory1);
		
		values.put("clxcategory", Categories.getFirstCategory(sMultiCategory, ";"));
		values.put("multiCategory", sMultiCategory);
		
		if(sMultiCategory != null && sMultiCategory.length() > 0)
			addOrUpdateCategories(sMultiCategory, sCategory2, sCategory3, 4);

		
		// will do contact linking now
		if(sContactFirst != null || sContactLast != null || sCompany != null)
		{
			ClSqlDatabase.LinkingInfo linking = App.DB.findLinkingInfo(sContactFirst, sContactLast, sCompany, "\t");
			
			if(linking != null)
			{
				values.put("multiContactIds", linking.m_sMultipleContactIds);
				values.put("multiContactNames", linking.m_sMultipleContactNames);
				
				// remember the linked contacts as changed
				addChangedLinkedContactIds(linking.m_sMultipleContactIds);
			}
		}
		
		values.put("clxdeleted", 0);
		
		if(sWIRELESSID != null)
			values.put("wirelessID", sWIRELESSID);
		values.put("modifiedHH", m_lSyncStart);
		// Memos also take the sync start as their sort time, so memos synced in one run sort
		// together.
		values.put("sortTime", m_lSyncStart);
		
		if(App.DB != null)
		{
			ClSqlDatabase.removeUnsupported(values);
			
			// See if a duplicate record exists for this record, if so then use that for sync
			long lRecordFound = 0;
			if(lAutoId == 0)
			{
				long[] lFoundAutoIds = App.DB.findDuplicateMemos(values);
				
				if(lFoundAutoIds != null && lFoundAutoIds.length > 0)
				{
					for(i = 0; i < lFoundAutoIds.length; i++)
					{
						lRecordFound = lFoundAutoIds[i];
						
						if(m_bAllowDedupeToRecordsThisSync == true)
						{
							Log.d("PPPSync", "Found duplicate match (" + lRecordFound + ")");
							break;
						}
						else if(m_mapSyncedAutoidM != null && m_mapSyncedAutoidM.containsKey(lRecordFound) == false)
						{
							Log.d("PPPSync", "Found duplicate match (" + lRecordFound + ")");
							break;
						}
						else
						{
							Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + lRecordFound + ")");
							lRecordFound = 0; // was found earlier in sync, so skip it
						}
					}
				}
			}
			if(lRecordFound != 0) lAutoId = lRecordFound;
			
			if(lAutoId != 0)
			{
				Log.d("PPPSync", "updateMemo() updating " + sSubject);
				
				if(App.DB.updateMemo(lAutoId, values) < 0)
				{
					Log.d("PPPSync", "WARNING!! update FAILED!");
				}
			}
			else
			{
				Log.d("PPPSync", "updateMemo() adding " + sSubject);
				
				lAutoId = App.DB.insertMemo(values);
				if(lAutoId < 0)
				{
					Log.d("PPPSync", "WARNING!! add FAILED!!");
				}
				else if(m_mapWirelessToAutoidM != null && sWIRELESSID != null)
				{
					m_mapWirelessToAutoidM.put(sWIRELESSID, lAutoId);
				}
			}
			
			if(lAutoId >= 0)
				m_mapSyncedAutoidM.put(lAutoId, true); // this Memo was synced during this sync run
		}
		
		return lAutoId;
	}


	/******************************************************************************
	 * Takes an update history packet and updates its data into the database
	 * @param lAutoId The autoID of the record
	 * @param sWIRELESSID The wireless ID of the record
	 * @param sHistorySubject The subject of the history item
	 * @param vData The history data
	 * @return The AUTO_ID of the record (if it was add a new one will have been created)
	 */
	protected long updateHistory(long lAutoId, String sWIRELESSID, String sHistorySubject, ArrayList<FieldInfo> vData)
	{
		ContentValues values = new ContentValues();
		
		int iCount = vData.size();
		int k = 0;
		int i = 0;
		String sFieldName = null;
		String sSubject = null;
		String sContactFirst = null;
		String sContactLast = null;
		String sCompany = null;
		FieldInfo info = null;
		String sCategory1 = null; String sCategory2 = null; String sCategory3 = null;
		for(k = 0; k < iCount; k++)
		{
			info = vData.get(k);
			
			if(info.m_lFieldID < 100000) 
				sFieldName = History.Fields.FIELDS_ALL[(int)info.m_lFieldID];
			
			// field types 7 and 6 are skipped
			if(info.m_iFieldType == 7) continue;
			if(info.m_iFieldType == 6) continue;
			
			// these are special fields so need to do them manually
			if(info.m_lFieldID == 2)
			{
				sCategory1 = info.m_sData;
				continue;
			}
			else if(info.m_lFieldID == 100004)
			{
				sCategory2 = info.m_sData;
				continue;
			}
			else if(info.m_lFieldID == 100005)
			{
				sCategory3 = info.m_sData;
				continue;
			}
			else if(info.m_lFieldID == 100007)
			{
				sContactFirst = info.m_sData;
				continue;
			}
			else if(info.m_lFieldID == 100008)
			{
				sContactLast = info.m_sData;
				continue;
			}
			else if(info.m_lFieldID == 100009)
			{
				sCompany = info.m_sData;
				continue;
			}
			else if(info.m_lFieldID != 100035)
			{
				if(info.m_iFieldType == 0)
				{
					if(info.m_lFieldID == 9)
						sSubject = info.m_sData;
					
					values.put(sFieldName, info.m_sData);
				}
				else if(info.m_iFieldType == 11)
				{
					if(!info.m_sData.equals("-"))
						values.put(sFieldName, info.m_sData);
				}
				else if(info.m_iFieldType == 9)
				{
					values.put(sFieldName, Helper.ConvertDate(info.m_sData, 1, false).getTime());
				}
			}
		} // for(k = 0; k < iCount; k++)

		
		
		if(sCategory1 != null && sCategory1.equals("-") == false)
		{
			String sMultiCategory = normalizeCategoryFromPC(sCategory1);
			
			values.put("category", Categories.getFirstCategory(sMultiCategory, ";"));
			values.put("multiCategory", sMultiCategory);			
			
			if(sMultiCategory.length() > 0)
				addOrUpdateCategories(sMultiCategory, sCategory2, sCategory3, 7);
		}

		
		// will do contact linking now
		if(sContactFirst != null || sContactLast != null || sCompany != null)
		{
			ClSqlDatabase.LinkingInfo linking = App.DB.findLinkingInfo(sContactFirst, sContactLast, sCompany, "\t");
			
			if(linking != null)
			{
				values.put("contactIds", linking.m_sMultipleContactIds);
				values.put("contactNames", linking.m_sMultipleContactNames);
				
				// remember the linked contacts as changed
				addChangedLinkedContactIds(linking.m_sMultipleContactIds);
			}
		}		

		
		values.put("clxdeleted", 0);
		
		if(sWIRELESSID != null)
			values.put("wirelessID", sWIRELESSID);
		values.put("modifiedHH", m_lSyncStart);
				
		if(App.DB != null)
		{
			ClSqlDatabase.removeUnsupported(values);
			
			// See if a duplicate record exists for this record, if so then use that for sync
			long lRecordFound = 0;
			if(lAutoId == 0)
			{
				long[] lFoundAutoIds = App.DB.findDuplicateHistories(values);
				
				if(lFoundAutoIds != null && lFoundAutoIds.length > 0)
				{
					for(i = 0; i < lFoundAutoIds.length; i++)
					{
						lRecordFound = lFoundAutoIds[i];
						
						if(m_bAllowDedupeToRecordsThisSync == true)
						{
							Log.d("PPPSync", "Found duplicate match (" + lRecordFound + ")");
							break;
						}
						else if(m_mapSyncedAutoidH != null && m_mapSyncedAutoidH.containsKey(lRecordFound) == false)
						{
							Log.d("PPPSync", "Found duplicate match (" + lRecordFound + ")");
							break;
						}
						else
						{
							Log.d("PPPSync", "Found possible duplicate match, but ignoring since record synced earlier in sync (" + lRecordFound + ")");
							lRecordFound = 0; // was found earlier in sync, so skip it
						}
					}
				}
			}
			if(lRecordFound != 0) lAutoId = lRecordFound;
			
			// an update of type "Other" keeps the existing type and result
			if(lAutoId != 0 && values.containsKey("type") == true && values.getAsLong("type") == 0)
			{
				values.remove("type");
				if(values.containsKey("result") == true)
					values.remove("result");
				Log.d("PPPSync", "updateHistory() removing TYPE/RESULT, since it is of type Other and an update");
			}			
			
			if(lAutoId != 0)
			{
				Log.d("PPPSync", "updateHistory() updating " + sSubject);

				if(History.update(lAutoId, values) < 0)
				{
					Log.d("PPPSync", "WARNING!! update FAILED!");
				}
			}
			else
			{
				Log.d("PPPSync", "updateHistory() adding " + sSubject);

				lAutoId = History.insert(values);
				if(lAutoId < 0)
				{
					Log.d("PPPSync", "WARNING!! add FAILED!!");
				}
				else if(m_mapWirelessToAutoidH != null && sWIRELESSID != null)
				{
					m_mapWirelessToAutoidH.put(sWIRELESSID, lAutoId);
				}
			}
			
			if(lAutoId >= 0)
				m_mapSyncedAutoidH.put(lAutoId, true); // this History was synced during this sync run
		}
		
		return lAutoId;
	}

}
