package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase
{
	private ArrayList<TableBase> m_arrayTables = new ArrayList<TableBase>();

	public static class ExpenseCurrencyInfo
	{
		public long ID = 0;
		public String Symbol = null;
		public int Digits = 0;
		public boolean ReadOnly = false;
	}


	public Cursor searchDatabase(
			String pSearchText,
			Context pContext,
			short[] pDataTypes,
			String pRestriction,
			String[] pRestrictionArgs,
			boolean pIncludeContactCategory)
	{
		Cursor oCursor = null;
		ArrayList<Object> arrayNewRow = new ArrayList<Object>();

		ClxSimpleDateFormat dateFormat = ClxSimpleDateFormat.getDateFormat(pContext);
		ClxSimpleDateFormat timeFormat = ClxSimpleDateFormat.getTimeFormat(pContext);
		ClxSimpleDateFormat dateFormatUTC = ClxSimpleDateFormat.getDateFormat(pContext);
		ClxSimpleDateFormat timeFormatUTC = ClxSimpleDateFormat.getTimeFormat(pContext);

		HashMap<Long,ExpenseCurrencyInfo> hashCurrency = getExpenseCurrencyInfoMap();

		try
		{
			Log.d("ClSqlDatabase", "searchDatabase(" + pSearchText + ") START");
			// The UTC formatters are used for all-day events and task dates.
			dateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
			timeFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

			int nContactsCount = 0;
			int nEventsCount = 0;
			int nTasksCount = 0;
			int nMemosCount = 0;
			int nExpenseCount = 0;
			int nHistoryCount = 0;
			// The sort order decides how the contact title is built, and it defaults to 1.
			int nSortOrder = (int)App.getPrefLong("contactSortOrder", 1L);
			int nTypeCursor = 0;
			boolean bMoveToNext = false;
			Cursor cursorContacts = null;
			Cursor cursorEvents = null;
			Cursor cursorTasks = null;
			Cursor cursorMemos = null;
			Cursor cursorExpenses = null;
			Cursor cursorHistory = null;
			String[] sColumns = null;
			long nAllDay = 0;
			long nTimeStamp = 0;
			long nDateStamp = 0;
			int nCurrencyID = 0;
			int nRTimeType = 0;
			String strEventRRule = null;
			String strEventTZ = null;

			// A null type list searches every type.
			if(pDataTypes == null)
				pDataTypes = CL_Tables.ALL_TYPES;

			// Unknown type codes are ignored, and a repeated code only sets the same flag again.
			for(int nType = 0; nType < pDataTypes.length; nType++)
			{
				switch(pDataTypes[nType])
				{
				case 1:		// Contacts
					nContactsCount = 1;
					break;
				case 2:		// Events
					nEventsCount = 1;
					break;
				case 3:		// Tasks
					nTasksCount = 1;
					break;
				case 4:		// Memos
					nMemosCount = 1;
					break;
				case 6:		// Expenses
					nExpenseCount = 1;
					break;
				case 7:		// History
					nHistoryCount = 1;
					break;
				}
			}

			// Searches with null text or fewer than 3 characters are capped at 20 rows per type,
			// and longer ones at 1000.
			int nMaxRowCount = 20;
			if(pSearchText != null && pSearchText.length() >= 3)
				nMaxRowCount = 1000;

			boolean bMaskPrivate = (App.getPrefLong("maskPrivate", 0L) == 1L ? true : false);
			int nPrivacySetting = getSearchSelection();
			boolean bSearchCompletedTasks = (App.getPrefLong("searchCompletedTasks", 1L) == 1L ? true : false);
			String[] sSuggestionTypes = new String[]
			{
					pContext.getString(R.string.Contacts),
					pContext.getString(R.string.calendar),
					pContext.getString(R.string.Tasks),
					pContext.getString(R.string.Memos),
					pContext.getString(R.string.app_name_Expense),
					pContext.getString(R.string.app_name_Journal)
			};

			if (nContactsCount == 1)
			{
				arrayNewRow.clear();

				// The columns below are read by position: 0 is the record id, 1 is the title and 2
				// is the private flag for every type. Keep each list's order in step with the
				// getString and getLong indexes in the row loop.
				QueryInfo oQuery = getContactSearchQuery(
						new String[] {"_id",
							"fullName",
							"private",
							"_id",
							"companyName",
							"phoneValue1",
							"lastName",
							"firstName",
							"nickname",
							"displayText",
							"multiCategory",
							"pictureFile"
						},
						pSearchText,
						nPrivacySetting,
						pRestriction,
						pRestrictionArgs);

				String sSelection = oQuery.m_sSelection;
				String[] arrayRestrictionArgs = oQuery.m_sSelectionArgs;

				cursorContacts = getContacts(
						oQuery.m_sFields,
						oQuery.m_sSelection,
						oQuery.m_sSelectionArgs,
						oQuery.m_sSortOrder);
				Log.d("ClSqlDatabase", "SearchContacts() " + sSelection + "; " + Utility.arrayToString(arrayRestrictionArgs, ","));
			}

			if (nEventsCount == 1)
			{
				arrayNewRow.clear();

				QueryInfo oQuery = getEventSearchQuery(
						new String[] {"_id",
							"subject",
							"private",
							"_id",
							"location",
							"allDay",
							"startTimestampUTC",
							"eventTZ",
							"localTime",
							"rrule",
							"multiCategory"
						},
						pSearchText,
						nPrivacySetting,
						pRestriction,
						pRestrictionArgs);

				cursorEvents = getEvents(
						oQuery.m_sFields,
						oQuery.m_sSelection,
						oQuery.m_sSelectionArgs,
						oQuery.m_sSortOrder);
			}

			if (nTasksCount == 1)
			{
				arrayNewRow.clear();

				QueryInfo oQuery = getTaskSearchQuery(
						new String[] {"_id",
							"subject",
							"private",
							"_id",
							"location",
							"startTimestamp",
							"startDate2",
							"multiCategory"
						},
						pSearchText,
						nPrivacySetting,
						bSearchCompletedTasks,
						pRestriction,
						pRestrictionArgs);

				cursorTasks = getTasks(
						oQuery.m_sFields,
						oQuery.m_sSelection,
						oQuery.m_sSelectionArgs,
						oQuery.m_sSortOrder);
			}

			if (nMemosCount == 1)
			{
				arrayNewRow.clear();

				QueryInfo oQuery = getMemoSearchQuery(
						new String[] {"_id",
							"subject",
							"private",
							"_id",
							"multiCategory"
						},
						pSearchText,
						nPrivacySetting,
						pRestriction,
						pRestrictionArgs);

				cursorMemos = getMemos(
						oQuery.m_sFields,
						oQuery.m_sSelection,
						oQuery.m_sSelectionArgs,
						oQuery.m_sSortOrder);
			}

			if (nExpenseCount == 1)
			{
				arrayNewRow.clear();

				QueryInfo oQuery = getExpenseSearchQuery(
						new String[] {"_id",
							"vendor",
							"private",
							"_id",
							"amount",
							"currency",
							"multiCategory"
						},
						pSearchText,
						nPrivacySetting,
						pRestriction,
						pRestrictionArgs);

				cursorExpenses = getExpenses(
						oQuery.m_sFields,
						oQuery.m_sSelection,
						oQuery.m_sSelectionArgs,
						oQuery.m_sSortOrder);
			}

			if (nHistoryCount == 1)
			{
				arrayNewRow.clear();

				QueryInfo oQuery = getHistorySearchQuery(
						new String[] {"_id",
							"subject",
							"private",
							"_id",
							"type",
							"timeStamp",
							"multiCategory"
						},
						pSearchText,
						nPrivacySetting,
						pRestriction,
						pRestrictionArgs);

				cursorHistory = History.getHistory(
						oQuery.m_sFields,
						oQuery.m_sSelection,
						oQuery.m_sSelectionArgs,
						oQuery.m_sSortOrder);
			}

			nTypeCursor = 0;
			if(cursorContacts != null)
				nTypeCursor += cursorContacts.getCount();
			if(cursorEvents != null)
				nTypeCursor += cursorEvents.getCount();
			if(cursorTasks != null)
				nTypeCursor += cursorTasks.getCount();
			if(cursorMemos != null)
				nTypeCursor += cursorMemos.getCount();
			if(cursorExpenses != null)
				nTypeCursor += cursorExpenses.getCount();
			if(cursorHistory != null)
				nTypeCursor += cursorHistory.getCount();

			Log.d("ClSqlDatabase", "searchDatabase() cursors retrieved");

			if (pIncludeContactCategory)
			{
				sColumns = new String[] {
						"_id",
						"suggest_text_1",
						"suggest_text_2",
						"suggest_intent_data_id",
						"suggest_icon_1",
						"multiCategory"
				};
			}
			else
			{
				sColumns = new String[] {
						"_id",
						"suggest_text_1",
						"suggest_text_2",
						"suggest_intent_data_id",
						"suggest_icon_1"
				};
			}
			// The summed count is only the initial capacity. nTypeCursor is reused below as the
			// per-type row counter.
			MatrixCursor matrixCursor = new MatrixCursor(sColumns, nTypeCursor);
			oCursor = matrixCursor;

			boolean bUseInterfaceV4 = App.useInterfaceV4(getContext());
			int nIconID = 0;
			Cursor cursor = null;
			String strCustomFlag = null;
			long nRowID = 0;

			// Rows are emitted in the order of pDataTypes, so that order decides how the
			// suggestions are grouped.
			for(int nTableType = 0; nTableType < pDataTypes.length; nTableType++)
			{
				// For a type not handled here the cursor and icon of the previous type are kept
				switch(pDataTypes[nTableType])
				{
				case 1:
					if(bUseInterfaceV4 == true)
						nIconID = R.drawable.main_contacts_newinterface;
					else
						nIconID = R.drawable.main_contacts;
					
					cursor = cursorContacts;
					break;
				case 2:
					if(bUseInterfaceV4 == true)
						nIconID = R.drawable.main_calendar_newinterface;
					else
						nIconID = R.drawable.main_calendar;
					
					cursor = cursorEvents;
					break;
				case 3:
					if(bUseInterfaceV4 == true)
						nIconID = R.drawable.main_tasks_newinterface;
					else
						nIconID = R.drawable.main_tasks;
	
					cursor = cursorTasks;
					break;
				case 4:
					if(bUseInterfaceV4 == true)
						nIconID = R.drawable.main_notepad_newinterface;
					else
						nIconID = R.drawable.main_notepad;
					
					cursor = cursorMemos;
					break;
				case 6:
					cursor = cursorExpenses;
					if(bUseInterfaceV4 == true)
						nIconID = R.drawable.main_expense_newinterface;
					else
						nIconID = R.drawable.main_expense;
					break;
				case 7:
					if(bUseInterfaceV4 == true)
						nIconID = R.drawable.main_journal_newinterface;
					else
						nIconID = R.drawable.main_journal;
					
					cursor = cursorHistory;
					break;
				}
	
				if(cursor != null)
				{
					bMoveToNext = cursor.moveToFirst();
					nTypeCursor = 0;
					while(bMoveToNext)
					{
						nTypeCursor++;
						MatrixCursor.RowBuilder oNewRow = matrixCursor.newRow();
						String strSuggestText1 = null;
						String strSuggestText2 = null;
						String strSubtext = null;
						String strPictureFile = null;
						long nInternalEventID = 0;
	
						if(pDataTypes[nTableType] == 1)
						{
							String strFullName = cursor.getString(1);
							String strFirstName = cursor.getString(7);
							String strLastName = cursor.getString(6);
							String strCompanyName = cursor.getString(4);
							String strNickname = cursor.getString(8);
							String strDisplayText = cursor.getString(9);
							strSubtext = cursor.getString(5);
							strCustomFlag = cursor.getString(10);
							strPictureFile = cursor.getString(11);
							// The picture is dropped when the file under the pictures storage
							// location does not exist, so the type icon is used instead.
							if(strPictureFile != null && strPictureFile.length() > 0)
							{
								strPictureFile = App.getStorageLocationPictures(getContext(),strPictureFile);
								File oFileCheck = new File(strPictureFile);
								if(oFileCheck.exists() == false)
									strPictureFile = null;
							}
	
							String strSave = "";
							// 1 gives "Last, First", 3 gives "Company, Last" with the display text
							// as subtitle, 4 gives "First Last", 5 gives the nickname or first
							// name followed by the last name, and 7 gives the display text. For
							// any other value, strSave stays empty and the full name is used.
							switch(nSortOrder)
							{
							case 1:
								if(strLastName != null && strLastName.length() > 0)
									strSave += strLastName;
	
								if(strFirstName != null && strFirstName.length() > 0)
								{
									if(strSave.length() > 0)
										strSave += ", ";
	
									strSave += strFirstName;
								}
								strSuggestText2 = strCompanyName;
								break;
							case 3:
								if(strCompanyName != null && strCompanyName.length() > 0)
									strSave += strCompanyName;

								if(strLastName != null && strLastName.length() > 0)
								{
									if(strSave.length() > 0)
										strSave += ", ";

									strSave += strLastName;
								}
								strSuggestText2 = strDisplayText;
								break;
							case 4:
								if(strFirstName != null && strFirstName.length() > 0)
									strSave += strFirstName;
	
								if(strLastName != null && strLastName.length() > 0)
								{
									if(strSave.length() > 0)
										strSave += " ";
	
									strSave += strLastName;
								}
								strSuggestText2 = strCompanyName;
								break;
							case 5:
								if(strNickname != null && strNickname.length() > 0)
									strSave += strNickname;
								else if(strFirstName != null && strFirstName.length() > 0)
									strSave += strFirstName;

								if(strLastName != null && strLastName.length() > 0)
								{
									if(strSave.length() > 0)
										strSave += " ";

									strSave += strLastName;
								}
								strSuggestText2 = strCompanyName;
								break;
							case 7:
								if(strDisplayText != null)
									strSave = strDisplayText;
								strSuggestText2 = strCompanyName;
								break;
							default:
								strSuggestText2 = strCompanyName;
								break;
							}
	
							// Fall back to the full name, then to the company name
							if(strSave.length() == 0 && strFullName != null)
								strSave = strFullName;

							// When no name part and no full name is available, the company name is
							// shown. If that is also null, the title is an empty string.
							if(strSave.length() != 0 || strCompanyName == null)
								strSuggestText1 = strSave;
							else
								strSuggestText1 = strCompanyName;
						}
						else
						{
							strSuggestText1 = cursor.getString(1);
						}
	
						// The _id column is a running counter across all types, not the record id.
						// The record id goes into suggest_intent_data_id.
						oNewRow.add(Long.valueOf(nRowID));
						switch(pDataTypes[nTableType])
						{
						case 2:
							nAllDay = cursor.getLong(5);
							nTimeStamp = cursor.getLong(6);
	
							strEventTZ = cursor.getString(7);
							nRTimeType = cursor.getInt(8);
							strEventRRule = cursor.getString(9);
							strCustomFlag = cursor.getString(10);
	
							// Decide whether the event is shown in the phone's local time
							boolean bUsePhoneLocalTime = false;
							// With the home-zone-only option set, only events whose localTime
							// value is 1 or 3 are shown in phone local time. Otherwise the global
							// preference decides.
							if(App.usePhoneLocalTimeHomeTZOnly())
								bUsePhoneLocalTime = (nRTimeType == 1 || nRTimeType == 3);
							else
								bUsePhoneLocalTime = App.usePhoneLocalTime();
	
							// Adjust the date to the phone's current timezone
							if(nAllDay == 0 && bUsePhoneLocalTime == true)
							{
								if(strEventTZ.equalsIgnoreCase(TimeZone.getDefault().getID()) == false)
									nTimeStamp = changeTimeZoneAndKeepTime(nTimeStamp, strEventTZ);
							}
	
							if(strEventRRule != null && strEventRRule.trim().length() > 0)
							{
								// The next-occurrence lookup runs only when fewer than 20 events
								// matched, because it issues a query for each recurring row.
								if(cursor.getCount() < 20)
								{
									// Show the next occurrence of a recurring event
									nInternalEventID = getInternalEventIDFromEventDate(cursor.getLong(0), System.currentTimeMillis(), true, false);
									if(nInternalEventID > 0)
									{
										Cursor cursorInternalEvent = getInternalEvent(nInternalEventID);
										if(cursorInternalEvent != null)
										{
											if(cursorInternalEvent.moveToFirst())
											{
												nDateStamp = cursorInternalEvent.getLong(2);
												// The next occurrence's time is its date stamp
												// (column 2) plus its time offset (column 3).
												nTimeStamp = nDateStamp + cursorInternalEvent.getLong(3);
											}
											
											cursorInternalEvent.close();
										}
									}								
								}
							}
	
							// All-day events show only the date, formatted in UTC, so the phone's
							// zone does not shift the day. Timed events show local date and time.
							if(nAllDay == 0)
								strSuggestText2 = dateFormat.format(nTimeStamp) + " " + timeFormat.format(nTimeStamp);
							else
								strSuggestText2 = dateFormatUTC.format(nTimeStamp);
							break;
						// History rows show the type name as subtitle, and the date and time are
						// appended to the title in parentheses.
						case 7:
							strCustomFlag = cursor.getString(6);
							nTimeStamp = cursor.getLong(5);
							strSuggestText2 = History.getType(pContext, cursor.getInt(4));
							strSubtext = dateFormat.format(nTimeStamp) + " " + timeFormat.format(nTimeStamp);
							strSuggestText1 += " (" + strSubtext + ")";
							break;
						// Tasks show their start date, falling back to startDate2 when the start
						// is 0. The location is then appended after a space, so the subtitle can
						// be just the location or empty.
						case 3:
							String strLocation = cursor.getString(4);
							strCustomFlag = cursor.getString(7);

							nTimeStamp = cursor.getLong(5);
							if(nTimeStamp != 0)
								strSuggestText2 = dateFormatUTC.format(nTimeStamp) ;
							else
								strSuggestText2 = null;

							String strStartDate2 = null;
							nTimeStamp = cursor.getLong(6);
							if(nTimeStamp != 0)
								strStartDate2 = dateFormatUTC.format(nTimeStamp) ;
	
							if(strSuggestText2 == null || strSuggestText2.length() <= 0)
							{
								if(strStartDate2 != null && strStartDate2.length() > 0)
									strSuggestText2 = strStartDate2;
								else
									strSuggestText2 = "";
							}
	
							if(strLocation != null && strLocation.length() > 0)
							{
								if(strSuggestText2.length() > 0)
									strSuggestText2 += " ";
	
								strSuggestText2 += strLocation;
							}
							break;
						case 6:
							strCustomFlag = cursor.getString(6);
	
							// If the currency id is not in the map, the raw stored amount is shown
							// without a symbol or decimal digits.
							nCurrencyID = cursor.getInt(5);
							ExpenseCurrencyInfo oExpenseCurrencyInfo = hashCurrency.get(Long.valueOf(nCurrencyID));
	
							if(oExpenseCurrencyInfo != null)
								strSuggestText2 = Expenses.getFormattedCurrency(oExpenseCurrencyInfo.Symbol, oExpenseCurrencyInfo.Digits, cursor.getLong(4));
							else
								strSuggestText2 = Long.toString(cursor.getLong(4));
							break;
						case 4:
							// Memos use the localized "Memos" label as their subtitle.
							strSuggestText2 = sSuggestionTypes[3];
							strCustomFlag = cursor.getString(4);
							break;
						}
	
						// Masking needs all three conditions: the maskPrivate preference is 1, the
						// row's private column is 1 and the privacy setting is 2. Title, subtitle
						// and subtext are all replaced.
						if(bMaskPrivate == true && cursor.getInt(2) == 1 && nPrivacySetting == 2)
						{
							strSuggestText1 = "*****";
							strSuggestText2 = strSuggestText1;
							strSubtext = strSuggestText1;
						}

						oNewRow.add(strSuggestText1);
	
						// The subtitle falls back to the subtext and then to an empty string, so
						// the column is never null.
						if(strSuggestText2 != null && strSuggestText2.length() > 0)
							oNewRow.add(strSuggestText2);
						else if(strSubtext != null && strSubtext.length() > 0)
							oNewRow.add(strSubtext);
						else
							oNewRow.add("");
	
						// The intent data is "type/recordId" or, for an event occurrence,
						// "type/recordId/internalEventID". For example, contact 42 gives "1/42",
						// and event 15 with occurrence 7 gives "2/15/7".
						if(nInternalEventID != 0)
							oNewRow.add(Integer.toString(pDataTypes[nTableType]) + "/" + Long.toString(cursor.getLong(0)) + "/" + nInternalEventID);
						else
							oNewRow.add(Integer.toString(pDataTypes[nTableType]) + "/" + Long.toString(cursor.getLong(0)));
	
						// A contact's picture URI takes the place of the type icon.
						if(strPictureFile != null && strPictureFile.length() > 0)
							oNewRow.add(Uri.fromFile(new File(strPictureFile)));
						else
							oNewRow.add(Integer.valueOf(nIconID));

						// This value fills the sixth column, which exists only when
						// pIncludeContactCategory is set.
						if(pIncludeContactCategory)
							oNewRow.add(strCustomFlag);
	
						nRowID += 1;
						bMoveToNext = cursor.moveToNext();
	
						// The check runs after the row is added, so each type yields up to
						// nMaxRowCount + 1 rows: 21 for short searches and 1001 otherwise.
						if(nTypeCursor > nMaxRowCount)
							bMoveToNext = false;
					}
	
					cursor.close();
				}
			}

			// Rows from the extra tables carry their own _id and are not limited by nMaxRowCount.
			// Only five values are added, so the multiCategory column stays empty for these rows.
			for(TableBase oTable : m_arrayTables)
			{
				Cursor cursorResults = oTable.getSearchResults(getContext(), pSearchText, nPrivacySetting, pRestriction, pRestrictionArgs);
				if(cursorResults != null)
				{
					for(bMoveToNext = cursorResults.moveToFirst(); bMoveToNext; bMoveToNext = cursorResults.moveToNext())
					{
						MatrixCursor.RowBuilder oNewRow = matrixCursor.newRow();
						oNewRow.add(Long.valueOf(cursorResults.getLong(0)));
						oNewRow.add(cursorResults.getString(1));
						oNewRow.add(cursorResults.getString(2));
						oNewRow.add(cursorResults.getString(3));
						oNewRow.add(Long.valueOf(cursorResults.getLong(4)));
					}
					cursorResults.close();
				}
			}

			// Searching for "cldebug" adds an entry for the debug options
			if(pSearchText != null && pSearchText.equalsIgnoreCase("cldebug"))
			{
				MatrixCursor.RowBuilder oNewRow = matrixCursor.newRow();
				oNewRow.add(Long.valueOf(nRowID));
				oNewRow.add("CL Debug");
				oNewRow.add("Debug Options");
				oNewRow.add("cldebug");
				oNewRow.add(Integer.valueOf(R.drawable.main_settings));
			}
		}
		catch(Exception ex) { Log.e("ClSqlDatabase", "searchDatabase(" + pSearchText + ")", ex); }

		// oCursor stays null only when an exception occurs before the MatrixCursor is created. A
		// later exception returns the rows built so far.
		if(oCursor != null)
			Log.d("ClSqlDatabase", "searchDatabase(" + pSearchText + ") END (" + oCursor.getCount() + " matches)");
		else
			Log.d("ClSqlDatabase", "searchDatabase(" + pSearchText + ") END (no matches)");

		return oCursor;
	}
}
