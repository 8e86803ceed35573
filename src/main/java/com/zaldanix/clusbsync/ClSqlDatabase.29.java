package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

@SuppressLint("UseSparseArrays")
public class ClSqlDatabase {
    // SQL Helper object
    public SQLiteDatabaseHelper mySqlDatabaseHelper = null;
    private Context mContext = null;

    //
    //
    // ####################################################################################
    // #                      Timezone type operations                                 #
    // ####################################################################################
    //
    //

    protected TimeZone parseVTimeZone(VCalData.VEntry zoneEntry) {
        // Finds a TimeZone for a VTIMEZONE entry. The STANDARD offset must equal the zone's raw
        // offset, and the DAYLIGHT RRULE must match the zone's DST start in month, weekday and
        // week. Returns null when STANDARD or its TZOFFSETTO is missing, or when nothing matches,
        // except that a zone matching only the DST month is returned as a fallback.
        boolean bSuccess = false;
        TimeZone cDefaultZone = TimeZone.getDefault();
        TimeZone cZone = null;
        TimeZone cCurrentMatchZone = null;  // has the same offset and dst month, but not the same dst day

        try {
        	int iOffset = 0;

        	VCalData.VEntry standard = zoneEntry.getEntry("STANDARD");
        	VCalData.VEntry daylight = zoneEntry.getEntry("DAYLIGHT");

        	if(standard != null) {
        		VCalData.VLine rule = standard.getLine("TZOFFSETTO");
        		if(rule != null) {
        			// The sign of the hours also applies to the minutes, ie -0330
        			int iHours = Integer.parseInt(rule.Value.substring(0, rule.Value.length() - 2));
        			// For "-0330" the hours are -3 and the minutes 30 are negated to -30, giving
        			// -12,600,000 ms. "+0530" gives 19,800,000 ms.
        			int iMinutes = Integer.parseInt(rule.Value.substring(rule.Value.length() - 2));
        			if(rule.Value.startsWith("-")) iMinutes = -iMinutes;
        			iOffset = (iHours * 60 * 60 * 1000) + (iMinutes * 60 * 1000);
        		} else {
        			return null;
        		}
        	} else {
        		return null;
        	}

        	String[] sZoneIDs = TimeZone.getAvailableIDs(iOffset);

        	// Get the recurrence rule
        	String sFrequency  = null;
        	String sByDay      = null;
        	String sByMonth    = null;
        	int    iParsedDay  = 0;
        	int    iParsedMonth = 0;
        	if(daylight != null) {
	        	VCalData.VLine rrule = daylight.getLine("RRULE");
	        	if(rrule != null) {
		        	String sValues[] = rrule.Value.split(";");
		    	    for(String sTag : sValues) {
		    	        if(sTag.toUpperCase().startsWith("FREQ=")) {
		    	            sFrequency = sTag.substring(sTag.indexOf("=") + 1);
		    	        } else if(sTag.toUpperCase().startsWith("BYDAY=")) {
		    	            sByDay = sTag.substring(sTag.indexOf("=") + 1);
		    	        } else if(sTag.toUpperCase().startsWith("BYMONTH=")) {
		    	            sByMonth = sTag.substring(sTag.indexOf("=") + 1);
		    	        }
		        	}

		        	// Parse the day, ie SU, MO, TU, etc
		    	    if(sByDay != null) {
		        		sByDay = sByDay.toUpperCase();
		        		if(sByDay.endsWith("SU")) {
		        			iParsedDay = Calendar.SUNDAY;
		        		} else if(sByDay.endsWith("MO")) {
		        			iParsedDay = Calendar.MONDAY;
		        		} else if(sByDay.endsWith("TU")) {
		        			iParsedDay = Calendar.TUESDAY;
		        		} else if(sByDay.endsWith("WE")) {
		        			iParsedDay = Calendar.WEDNESDAY;
		        		} else if(sByDay.endsWith("TH")) {
		        			iParsedDay = Calendar.THURSDAY;
		        		} else if(sByDay.endsWith("FR")) {
		        			iParsedDay = Calendar.FRIDAY;
		        		} else if(sByDay.endsWith("SA")) {
		        			iParsedDay = Calendar.SATURDAY;
		        		}
		    	    }

		        	// parse the month
		        	if(sByMonth != null) {
		        		iParsedMonth = Integer.parseInt(sByMonth);
		        	}
	        	} // if(rrule != null)
        	} // if(daylight != null)

        	// Index -1 tries the default zone first, but only when its raw offset matches. The
        	// loop stops at the first exact match, with cZone still set to it.
        	for(int iLoop = -1; iLoop < sZoneIDs.length && bSuccess == false; iLoop++) {
        	    if(iLoop == -1) {
        	        if(cDefaultZone.getRawOffset() != iOffset) continue;

        	        cZone = cDefaultZone;  // first try default timezone
        	    } else {
        	        cZone = TimeZone.getTimeZone(sZoneIDs[iLoop]);
        	    }

    			if(cZone != null) {
                    // If this TimeZone has a DST end then the dates must match, or we can match if both have no dst at all
            		Calendar cDSTS  = TimeZoneEntry.getDSTStart(cZone);
            		Calendar cDST   = TimeZoneEntry.getDSTEnd(cZone);
            		// Both sides must agree on DST, so a zone with DST and no DAYLIGHT entry, or
            		// the reverse, is never matched.
            		if(cDST == null && daylight == null) {
	                    bSuccess = true;    // No dst on either one, match it!
            		} else if(cDST != null && daylight != null && sByDay != null && sByMonth != null) {
    	    			// Calendar months count from 0 while BYMONTH counts from 1, so March is 2
    	    			// here and 3 in the rule.
    	    			int iZoneMonth = cDSTS.get(Calendar.MONTH) + 1;
    	    			if(iZoneMonth == iParsedMonth) {
    	        			// Ok, we have the right month, lets check the day now
    	        			int iZoneDay = cDSTS.get(Calendar.DAY_OF_WEEK);
    	        			// Week of month is DAY_OF_MONTH / 7 + 1, so the 10th gives 2. The
    	        			// BYDAY prefix gives the rule's week, such as 2 for "2SU" or -1 for
    	        			// "-1SU". A BYDAY with no number throws when parsed, which ends the
    	        			// search, and only a fallback found earlier can still be returned.
    	        			if(iZoneDay == iParsedDay) {
    	        				// the right day, now the week
    	        				int iWeekOfMonth = (cDSTS.get(Calendar.DAY_OF_MONTH) / 7) + 1;

    	        				// Parse the week
    	        				int iParsedWeek = Integer.parseInt(sByDay.substring(0, sByDay.length() - 2));

    	        				// Ok, it is the same week of the month, so lets go ahead and set it
    	        				if(iWeekOfMonth == iParsedWeek) {
	        	                    bSuccess = true;
    	        				} else if(iWeekOfMonth == 5 && iParsedWeek == -1) {
    	        					// Last week signified with a 5 here sometimes, -1 sometimes
                                    bSuccess = true;
    	        				}
    	        			} // if(iZoneDay == iParsedDay)

    	        			// Remember the first other zone with the same dst month
    	        			if(bSuccess == false && cCurrentMatchZone == null && cZone != cDefaultZone) {
    	        				// The default zone is never kept as the fallback.
    	        				cCurrentMatchZone = cZone;
    	        			}
            			} // if(iZoneMonth == iParsedMonth)
            		}
        		}
            }
        } catch(Exception e) {
        	Log.e("ClSqlDatabase", "parseVTimeZone()", e);
        }

        // Without an exact match, cZone still holds the last zone tried, so it is cleared here.
        if(bSuccess == false) cZone = null;

        if(cZone == null && cCurrentMatchZone != null) {
            cZone = cCurrentMatchZone; // fall back to the zone with the same dst month
        }

		return cZone;
    }

    /**
     * Adds the given records, each one to the table given by its recordType, and
     * stores the new id of each record in its "_id" value.
     *
     * @param cRecords   Records to add
     */
    public void addRecords(ArrayList<ContentValues> cRecords) {
        if(cRecords == null || cRecords.size() == 0) return;

        beginTransaction();
        int iCount = cRecords.size();
        Log.d("ClSqlDatabase", "addRecords() - Adding " + iCount + " records");
        for(int iLoop = 0; iLoop < iCount; iLoop++) {
            ContentValues cValues = cRecords.get(iLoop);
            // Every record must carry recordType, since a missing one fails when unboxed for the
            // switch. Type 5 and unknown types are skipped and get no _id.
            switch(cValues.getAsInteger("recordType")) {
                case 1:
                    cValues.put("_id", Long.valueOf(insertContact(cValues)));
                    break;
                case 2:
                    cValues.put("_id", Long.valueOf(insertEvent(cValues)));
                    break;
                case 3:
                    cValues.put("_id", Long.valueOf(insertTask(cValues)));
                    break;
                case 4:
                    cValues.put("_id", Long.valueOf(insertMemo(cValues)));
                    break;
                case 6:
                    cValues.put("_id", Long.valueOf(insertExpense(cValues)));
                    break;
                case 7:
                    cValues.put("_id", Long.valueOf(History.insert(cValues)));
                    break;
                default:
                    break;
            }
        }
        endTransaction();
    }

    public int deleteContact(long lID) {
        return delete(CL_Tables.ClxContacts.CONTENT_URI, lID);
    }

    public int deleteEvent(long lID) {
        // The linked contacts, column 22 of the event cursor, are read before the row is deleted,
        // and updateContactHasHistory runs only after the delete.
        Cursor cEvent = getEvent(lID);
        String sLinkedContacts = null;
        if(cEvent != null) {
            if(cEvent.moveToFirst()) {
                sLinkedContacts = cEvent.getString(22);
            }
            cEvent.close();
        }
        deleteInternalEvent_Master(lID);
        int iRet = delete(CL_Tables.Events.CONTENT_URI, lID);
        if(App.AlarmDB != null) {
            App.AlarmDB.deleteEventAlarm(lID);
        }
        updateContactHasHistory(sLinkedContacts);
        return iRet;
    }

    public int deleteInternalEvent(long lID) {
        return delete(CL_Tables.InternalEvents.CONTENT_URI, lID);
    }

    public int deleteTask(long lID) {
        // Same order as deleteEvent, with the linked contacts in column 15.
        Cursor cTask = getTask(lID);
        String sLinkedContacts = null;
        if(cTask != null) {
            if(cTask.moveToFirst()) {
                sLinkedContacts = cTask.getString(15);
            }
            cTask.close();
        }
        int iRet = delete(CL_Tables.Tasks.CONTENT_URI, lID);
        updateContactHasHistory(sLinkedContacts);
        return iRet;
    }

    public int deleteMemo(long lID) {
        // Same order as deleteEvent, with the linked contacts in column 10.
        Cursor cMemo = getMemo(lID);
        String sLinkedContacts = null;
        if(cMemo != null) {
            if(cMemo.moveToFirst()) {
                sLinkedContacts = cMemo.getString(10);
            }
            cMemo.close();
        }
        int iRet = delete(CL_Tables.Memos.CONTENT_URI, lID);
        updateContactHasHistory(sLinkedContacts);
        return iRet;
    }

    public int deleteExpense(long lID) {
        // Same order as deleteEvent, with the linked contacts in column 14.
        Cursor cExpense = getExpense(lID);
        String sLinkedContacts = null;
        if(cExpense != null) {
            if(cExpense.moveToFirst()) {
                sLinkedContacts = cExpense.getString(14);
            }
            cExpense.close();
        }
        int iRet = delete(Expenses.CONTENT_URI, lID);
        updateContactHasHistory(sLinkedContacts);
        return iRet;
    }

    public int deleteExpenseType(long lID) {
        return delete(CL_Tables.ExpenseTypes.CONTENT_URI, lID);
    }

    public int deleteExpenseMethod(long lID) {
        return delete(CL_Tables.ExpenseMethods.CONTENT_URI, lID);
    }

    public int deleteExpenseCurrency(long lID) {
        return delete(CL_Tables.ExpenseCurrency.CONTENT_URI, lID);
    }

    public int deleteAutocomplete(long lID) {
        return delete(CL_Tables.Autocomplete.CONTENT_URI, lID);
    }

    public int deleteAllAutocompletes() {
        return delete(CL_Tables.Autocomplete.CONTENT_URI, null, null);
    }

    public int deleteAttachment(long lID) {
        return delete(CL_Tables.Attachment.CONTENT_URI, lID);
    }

    public int deleteAttachmentByMasterID(long lMasterID) {
        // Removes the attachment with this id and every attachment whose masterID points to it.
        return delete(CL_Tables.Attachment.CONTENT_URI, "_id=? OR masterID=?",
                new String[]{Long.toString(lMasterID), Long.toString(lMasterID)});
    }

    public int deleteAttachmentByMasterID(long lMasterID, int iRecordType, long lRecordID) {
        String[] sArgs = {Long.toString(lMasterID), Long.toString(lMasterID), Integer.toString(iRecordType), Long.toString(lRecordID)};
        // Same match, limited to attachments of the given record type and record id.
        return delete(CL_Tables.Attachment.CONTENT_URI, "(_id=? OR masterID=?) AND recordType=? AND recordID=?", sArgs);
    }

    /**
     * Returns whether the current database is the encrypted one. Never on BlackBerry.
     */
    public static boolean useEncryption(Context context) {
        // Encrypted when the current name equals the encrypted name, ignoring case.
        boolean bEncryptedName = App.getDatabaseName(context).equalsIgnoreCase(App.getDatabaseName(context, true));
        return App.isBlackBerry(context) ? false : bEncryptedName;
    }

    public boolean isEncrypted() {
        // Once a helper is open its own flag decides, and before that the database name does.
        return mySqlDatabaseHelper != null ? mySqlDatabaseHelper.m_bUseEncryption : useEncryption(mContext);
    }

	//
	//
	// ####################################################################################
	// #                        Encrypt and Decrypt operations                            #
	// ####################################################################################
	//
	//

    protected static class EncryptDecryptProgress implements DejaLink.GenericProgressCallback {
    	/**
    	 * Wraps the caller's progress callback and keeps the record totals for the percentage.
    	 * Once the base callback returns false, m_bCanceling stays true for the rest of the run.
    	 * Without a base callback every call returns true.
    	 */
    	public int m_iTotalRecords = 0;
    	public int m_iOnRecord     = 0;
    	public DejaLink.GenericProgressCallback m_cBaseCallback = null;
    	public boolean m_bCanceling = false;

        @Override
        public boolean onProgress(String sErrorDescription, int iPercentTotal, int iPhase, int iTotalPhases) {
        	boolean bRet = true;

        	if(m_cBaseCallback != null) bRet = m_cBaseCallback.onProgress(sErrorDescription, iPercentTotal, iPhase, iTotalPhases);

        	if(bRet == false) m_bCanceling = true;

        	return bRet;
        }

        @Override
        public void onComplete() {
        	if(m_cBaseCallback != null) m_cBaseCallback.onComplete();
        }

    }

	/**
	 * Copies every table of the current database into a file with the other encryption state,
	 * keeps the old file under Backup and points App.DB at the new path. sKey is the key of the
	 * encrypted side. Returns false on error or cancel.
	 */
	public static boolean encryptDecryptDatabase(Context context, String sKey, boolean bDecrypt, DejaLink.GenericProgressCallback cBaseCallback) {
		boolean        bSuccess = false;
		SQLiteDatabaseHelper cOldDatabaseHelper = new SQLiteDatabaseHelper();
		SQLiteDatabaseHelper cNewDatabaseHelper = new SQLiteDatabaseHelper();
        // Underscores replace colons in the time, since colons are not allowed in file names on
        // many filesystems.
        ClxSimpleDateFormat     cFormat            = new ClxSimpleDateFormat ("yyyy-MM-dd HH_mm_ss");
		String      sDatabaseName      = App.getStorageLocationDb(context) + App.getDatabaseName(context, bDecrypt);
        // This name and the next are both the target file name, the one for !bDecrypt, while
        // sDatabaseName is the current file being copied from. The copy is built under a "_mod.db"
        // name and only takes the target name on success.
        String      sOldDatabaseName   = App.getStorageLocationDb(context) + App.getDatabaseName(context, !bDecrypt);
        String      sNewDatabaseName   = App.getStorageLocationDb(context) + App.getDatabaseName(context, !bDecrypt);
        String      sUpdateDatabase    = sOldDatabaseName.replace(".db", "_mod.db");
        EncryptDecryptProgress  cProgressPass2     = null;
        int         iTotalRecords      = 0;

        Log.d("ClSqlDatabase", "encryptDecryptDatabase(" + bDecrypt + ")");
		try {
			// The live database is closed first, since its file is read and then renamed below.
			if(App.DB != null) {
				App.DB.close();
			}

			// Delete the update temp file if it exists
	        File cUpdateTempFile = new File(sUpdateDatabase);
	        // The temp copy has to start empty, because each table is created from its stored
	        // CREATE statement, which fails if the table already exists.
	        if(cUpdateTempFile.exists()) cUpdateTempFile.delete();

            loadEncryptionLibs(context);
			if(bDecrypt) {
				Log.d("ClSqlDatabase", "encryptDecryptDatabase() Opening existing database");
				cOldDatabaseHelper = SQLiteDatabaseHelper.openOrCreateDatabase(sDatabaseName, sKey, null);

				Log.d("ClSqlDatabase", "encryptDecryptDatabase() Opening new database");
				cNewDatabaseHelper = SQLiteDatabaseHelper.openOrCreateDatabase(sUpdateDatabase, null);
			} else {
				Log.d("ClSqlDatabase", "encryptDecryptDatabase() Opening existing database");
				cOldDatabaseHelper = SQLiteDatabaseHelper.openOrCreateDatabase(sDatabaseName, null);

				Log.d("ClSqlDatabase", "encryptDecryptDatabase() Opening new database");
				cNewDatabaseHelper = SQLiteDatabaseHelper.openOrCreateDatabase(sUpdateDatabase, sKey, null);
			}

            bSuccess = true;

            // ## Now clone all data ##
            // First the tables
            cProgressPass2              = new EncryptDecryptProgress();
            cProgressPass2.m_cBaseCallback = cBaseCallback;

            Log.d("ClSqlDatabase", "encryptDecryptDatabase() Querying table names");
            String[] sTables = new String[1];
            sTables[0] = "table";
            Cursor cQuery = cOldDatabaseHelper.query("sqlite_master", new String[]{"name", "sql"}, "type=?", sTables, null, null, null);
            if(cQuery != null) {
                // Lets pre-determine the total number of records
                for(int iLoop = 0; iLoop < 2; iLoop++) {
                	if(iLoop == 1) { // now that we just finished counting, lets start over
                    	Log.d("ClSqlDatabase", "encryptDecryptDatabase() - Total records: " + iTotalRecords);
                    	cProgressPass2.m_iTotalRecords = iTotalRecords;
                	}

                    boolean bOK = cQuery.moveToFirst();
                    while(bOK) {
                        // SQLite refuses to create tables whose names start with sqlite_, and
                        // android_metadata is left out as well.
                        String sTableName = cQuery.getString(0);
                        String sCreate    = cQuery.getString(1);

                        // Make sure this isn't another android table
                        if(sTableName.equalsIgnoreCase("android_metadata") == false &&
                           sTableName.equalsIgnoreCase("sqlite_sequence") == false &&
                           sTableName.equalsIgnoreCase("sqlite_master") == false) {
                        	if(iLoop == 0) { // On this pass, lets just count the records
                        		// internal_events is neither counted nor copied, and only its
                        		// schema is created on the second pass.
                        		if(sTableName.equalsIgnoreCase("internal_events") == false) {
                                	iTotalRecords = (int)(iTotalRecords + getRecordCount(sTableName, cOldDatabaseHelper));
                        		}
                        	} else { // if(iLoop == 0)
                                cNewDatabaseHelper.execSQL(sCreate);

                                if(sTableName.equalsIgnoreCase("internal_events") == false) {
                                    if(cloneTable(context, cOldDatabaseHelper, cNewDatabaseHelper, sTableName, cProgressPass2) == false) {
                                        bSuccess = false;
                                        // break only leaves the table loop, and this is already
                                        // the last pass, so nothing more is copied.
                                        break;
                                    }
                                }

                                if(cProgressPass2.m_bCanceling == true) break;
                        	} // if(iLoop == 0) else
                        } // if(sTableName.equalsIgnoreCase("android_metadata") == false &&

                        bOK = cQuery.moveToNext();
                    } // while(bOK)
                } // for(int iLoop = 0; iLoop < 2; iLoop++)

                cQuery.close();

            } else { // if(cQuery != null)
                Log.d("ClSqlDatabase", "encryptDecryptDatabase() Failed to find table names");
            }
		} catch(Exception e) {
			Log.e("ClSqlDatabase", "encryptDecryptDatabase()", e);
			bSuccess = false;
		}

		// A cancel during copying counts as failure, so the current file keeps its name and the
		// _mod copy is not switched in.
		if(cProgressPass2 != null && cProgressPass2.m_bCanceling == true) {
			Log.d("ClSqlDatabase", "encryptDecryptDatabase() aborting, user canceled");
			bSuccess = false;
		}

		if(bSuccess == true) {
			cOldDatabaseHelper.close();
			cNewDatabaseHelper.close();

			// Release references
			cOldDatabaseHelper.releaseReference();
			cNewDatabaseHelper.releaseReference();

			Log.d("ClSqlDatabase", "encryptDecryptDatabase() Making backup of old db");
			File cFile = null;
			if(bDecrypt == false) {
				cFile = new File(sDatabaseName);
				cFile.renameTo(new File(cFile.getParent() + "/Backup/zaldanix-pre-encrypt" + cFormat.format(System.currentTimeMillis()) + ".db"));
				// If the rename worked, the delete finds nothing to remove. If the rename failed,
				// the original is removed without a backup.
				cFile.delete();
			} else {
				cFile = new File(sDatabaseName);
				cFile.renameTo(new File(cFile.getParent() + "/Backup/zaldanix-pre-decrypt" + cFormat.format(System.currentTimeMillis()) + ".db"));
				cFile.delete();
			}

			// Now move over the new mod db
			Log.d("ClSqlDatabase", "encryptDecryptDatabase() Switching to use new db");
			cFile = new File(sUpdateDatabase);
			cFile.renameTo(new File(sNewDatabaseName));

			// App.DB keeps the paths of the file it opens, so they are refreshed for the renamed
			// database.
			App.DB.mDatabasePath = getDatabasePath(context);
			App.DB.mFullDatabasePath = getFullDatabasePath(context);

			if(bDecrypt == false) {
				// Only after encrypting are the unencrypted backups removed.
				deleteUnencryptedBackups();
			}
		}

		// onComplete is sent on both success and failure.
		if(cBaseCallback != null) {
			cBaseCallback.onComplete();
		}

		Log.d("ClSqlDatabase", "encryptDecryptDatabase() returning " + bSuccess);
		return bSuccess;
    }


	/**
     * Determine the primary id field of a given table.
     *
     * @param sTableName   Name of table
     * @return	ID field name
     */
	protected static String getPrimaryIdFromTableName(Context context, String sTableName) {
		// autoid is used when no name below matches and no table from initializeTables claims the
		// name. If several claim it, the last one wins.
		String sRet = "autoid";

		// First check for ids that do not start with autoid
		if(sTableName.equalsIgnoreCase("preferences")) {
			sRet = "id";
		} else if(sTableName.equalsIgnoreCase("internal_events")) {
			sRet = "id";
		}
		// Then the tables that use _id
		else if(sTableName.equalsIgnoreCase("history")) {
			sRet = "_id";
		} else if(sTableName.equalsIgnoreCase("expense_types")) {
			sRet = "_id";
		} else if(sTableName.equalsIgnoreCase("expense_methods")) {
			sRet = "_id";
		} else if(sTableName.equalsIgnoreCase("expense_currency")) {
			sRet = "_id";
		} else if(sTableName.equalsIgnoreCase("autocomplete")) {
			sRet = "_id";
		} else if(sTableName.equalsIgnoreCase("templates")) {
			sRet = "_id";
		} else if(sTableName.equalsIgnoreCase("attachments")) {
			sRet = "_id";
		}else if(sTableName.equalsIgnoreCase("priorityStrings")) {
			sRet = "_id";
		} else if(sTableName.equalsIgnoreCase("android_metadata")) {
			sRet = "rowid";
		} else {
			// Look through all tables to find a match
			ArrayList<TableBase> cInitializeTables = new ArrayList<TableBase>();
			ClSqlDatabase.initializeTables(context, cInitializeTables);

	    	Iterator<TableBase> itTables = cInitializeTables.iterator();
	        while(itTables.hasNext() == true) {
			     TableBase cTable = itTables.next();
			     if(cTable.getTableName().equalsIgnoreCase(sTableName)) {
			    	 sRet = cTable.getIDField();
			     }
			}
		}

		return sRet;
	}


	/**
	 * Copies every row of sTableName from cSource into cDest in one transaction on cDest. The
	 * table must already exist in cDest. Returns false only when an exception is thrown.
	 */
	protected static boolean cloneTable(Context context, SQLiteDatabaseHelper cSource, SQLiteDatabaseHelper cDest, String sTableName, EncryptDecryptProgress cProgress) {
		boolean bSuccess     = false;
		String  sPrimaryID   = getPrimaryIdFromTableName(context, sTableName);
		int     iRecordCount = 0;   // for debug

		try {
			// Rows are read in primary id order, so they are inserted into the new table in that
			// order.
			Cursor cTable = cSource.query(sTableName, null, null, null, null, null, sPrimaryID);
			if(cTable != null) {
				boolean bOK             = false;
				int iColumns = 0;
                String[] sNames = null;

				cDest.beginTransaction();
				bOK = cTable.moveToFirst();
				while(bOK) {
					iRecordCount++;

					// Check if we need to show a progress dialog
                    if(cProgress != null) {
	                	cProgress.m_iOnRecord++;
	                    // The percentage covers all records across tables, so record 250 of 1000
	                    // gives 25. A false return ends the copy.
	                    if(cProgress.onProgress(null,
	                    						(int)(cProgress.m_iOnRecord * 100 / cProgress.m_iTotalRecords),
	                    						-1,
	                    						-1) == false) break; // user canceled, lets get out of here
                    }

					// Column names are taken once, from the first row, since every row of one
					// table has the same columns.
					if(sNames == null) {
						sNames   = cTable.getColumnNames();
						iColumns = sNames.length;
					}

	                ContentValues cValues = new ContentValues();
					for(int iColLoop = 0; iColLoop < iColumns; iColLoop++) {
						// Every value is read and written as text, and the column affinities of
						// the recreated table decide the stored type.
						cValues.put(sNames[iColLoop], cTable.getString(iColLoop));
					}

					// The instance date range of events is not copied over
					if(sTableName.equalsIgnoreCase("calendar")) {
						cValues.remove("firstInstanceDate");
						cValues.remove("lastInstanceDate");
					}

					cDest.insert(sTableName, null, cValues);
					bOK = cTable.moveToNext();
				} // while(bOK)
	            // This is reached on cancel too, so the rows copied so far are committed and true
	            // is returned. The caller detects the cancel through m_bCanceling.
	            cDest.setTransactionSuccessful();
	            cDest.endTransaction();
				cTable.close();
			} // if(cTable != null) {

			Log.d("ClSqlDatabase", "cloneTable(" + sTableName + ") succeeded cloning " + iRecordCount + " records");
			bSuccess = true;
		} catch(Exception e) {
			Log.e("ClSqlDatabase", "cloneTable(" + sTableName + ")", e);
		}

		return bSuccess;
	}


}
