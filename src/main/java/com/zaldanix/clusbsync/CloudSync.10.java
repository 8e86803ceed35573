package com.zaldanix.clusbsync;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CloudSync 
{
  private boolean m_bRereadPC = false;

	protected void onDeviceWipe()
	{
    Log.d("CloudSync", "onDeviceWipe()");

    Bundle bundle = null;
    
    if (App.DB != null)
    {
  	  ContactsSyncInterface contactsSync = ContactsSync.newInstance(getContext(), null);
  	  CalendarSync calendarSync = new CalendarSync(getContext(), null);

  		// The native records must be removed while the local rows still exist, because the rows
  		// supply the ids. The local purge must therefore come after this step.
  		try
  		{
        //delete any items in the native database that have sync IDs
  		  Log.d("CloudSync", "Removing contacts from native that are in sync with DJO");
  		  
        int i = 0;
        String aAccountType = AccountHelper.getAccountType(getContext());
        // Contacts already in this app's own account type are skipped here because the purge by
        // account below removes them. Only rows with a non-empty id are visited.
        Cursor cursor = App.DB.getContacts(new String[] {"_id", "id", "androidAccountType"}, "length(id)>0 AND androidAccountType!=?", new String[] {aAccountType});
        if(cursor != null)
        {
          i = 0;
          boolean bMore = cursor.moveToFirst();
          while (bMore)
          {
            // Column 1 is the "id" column from the projection, not "_id".
            contactsSync.deleteRecord(cursor.getLong(1));

            bMore = cursor.moveToNext();
            i++;
          }
          cursor.close();
        }
        Log.d("CloudSync", "Deleted " + i + " contacts");

        
        
        Log.d("CloudSync", "Removing events from native that are in sync with DJO");
        i = 0;
        cursor = App.DB.getEvents(new String[] {"_id", "id"}, "length(id)>0", null, null);
        if(cursor != null)
        {
          i = 0;
          boolean bMore = cursor.moveToFirst();
          while (bMore)
          {
            // Column 1 is "id", as with contacts.
            calendarSync.deleteRecord(cursor.getLong(1));

            bMore = cursor.moveToNext();
            i++;
          }
          cursor.close();
        }
        Log.d("CloudSync", "Deleted " + i + " events");

        
        
        //purge system data that is either in DJO or in the DJO account.  These will be re-synced
        Log.d("CloudSync", "Purging contacts from native that are in DJO account");
        contactsSync.purgeContactsByAccount(null, AccountHelper.getAccountType(getContext()), null);

        Log.d("CloudSync", "Purging calendar from native that are in DJO account");
        calendarSync.purgeEventsByAccount(null, AccountHelper.getAccountType(getContext()), null);

        //purge DJO items
        Log.d("CloudSync", "Purging contacts/calendar/task/memo/history from DJO database");
  		  App.DB.purge("contacts", null);
  		  App.DB.purge("calendar", null);
        App.DB.purge("tasks", null);
        App.DB.purge("memos", null);
        App.DB.purge("history", null);

        Log.d("CloudSync", "Purging unused categories");
  		  ArrayList<ClSqlDatabase.CategoryInfo> categories = App.DB.getUnusedCategories();
  		  if(categories != null)
  		  {
  		    for(ClSqlDatabase.CategoryInfo category : categories)
  		    {
            App.DB.deleteCategory(category.m_lID);
  		    }
  		  }
  		  
  		  //clear the internal event data and re-create it (as it has no more events in it at this point)
        App.DB.rebuildInternalEvents(getContext());
        
        //delete all backups, including the current backup
        for(File backup : ClSqlDatabase.getBackupList(getContext(), true, true))
        {
          Log.d("CloudSync", "Deleting backup: " + backup.getPath());
          backup.delete();
        }
        
  		  //clear any pref data we are using to track what has been synced
        App.setPrefLong("pushSync", 0L);
        App.setPrefLong("cloudAutoSyncTime", 0L);
  		  
  		  
  			//try to log back in
        bundle = new Bundle();
        bundle.putBoolean("DeviceWipeComplete", true);
  			
  			// Login only runs when every step above succeeded. Any exception skips the rest,
  			// including the pref reset if it is thrown earlier.
  			login(bundle);
  			
        Log.d("CloudSync", "onDeviceWipe() completed");
  		}
  		catch (Exception e)
  		{
        Log.e("CloudSync", "onDeviceWipe() failed", e);
  		}
    }
    else
    {
      Log.d("CloudSync", "onDeviceWipe() failed, invalid DB");
    }
	}
	
	public static void addDefaultPrefs(HashMap<String, Object> map)
	{
	  map.put("cloudLastSyncA",                            0);
	  map.put("cloudLastSyncD",                            0);
    map.put("cloudLastSyncT",                            0);
    map.put("cloudLastSyncM",                            0);
    map.put("cloudLastSyncH",                            0);
    map.put("cloudLastSyncY",                            0);
    
    map.put("cloudUsername",                             "");
    map.put("cloudPassword",                             "");
    map.put("cloudRereadHH",                             0);
    map.put("cloudRereadCloud",                          0);
    map.put("cloudAutoSyncTime",                         0);
    map.put("cloudSyncUrl",                              "https://sync.server.example");
    map.put("cloudSubscriptionStatus",                   0);
    map.put("cloudSubscriptionMessage",                  "");
    map.put("cloudSubscriptionURL",                      "");
    map.put("cloudSubscriptionPaid",                     "");
    map.put("cloudLastSyncAttempt",                      0);
	}
	
	public interface Callback
	{
    void    onStage(int nMax, int nProgress);
	  void    onComplete();
	}
	
	private static class CloudAttachmentData
	{
    public String AttachmentID = null;
	  public String AttachmentName = null;
    public String RecordID = null;
    public int RecordType = 0;
    public long ModifiedTime = 0;
    public long Size = 0;
    public long CRC = 0;
	}
	
  private class ExistingAddressInfo
  {
    public String AddressFreeform = null;
    public String MapFile = null;
    public String MapFileOther = null;
    public double Latitude = 0;
    public double Longitude= 0;
  }
  
  /**
   * Returns 0 for null, blank, any length other than 10, or unparseable parts. For example,
   * "2020-03-15" becomes year 2020, month index 2, day 15.
   */
  public static long convertPaidDate(String sPaidDate)
  {
    long lPaidDate = 0;
    
    if(sPaidDate != null && sPaidDate.trim().length() != 0)
    {
      if(sPaidDate.length() == 10) //yyyy-MM-dd
      {
        Calendar cal = Calendar.getInstance();
        
        int nYear = 0;
        int nMonth = 0;
        int nDay = 0;
        try
        {
          nYear = Integer.parseInt(sPaidDate.substring(0, 4));
          nMonth = Integer.parseInt(sPaidDate.substring(5, 7));
          nDay = Integer.parseInt(sPaidDate.substring(8, 10));

          if(nMonth > 0) //calendar uses 0-11 for months
            nMonth--;
        }
        catch(Exception e) {}
        
        // A failed parse leaves the later fields at 0, so nDay stays 0 and the result is 0.
        if(nYear > 0 && nMonth >= 0 && nDay > 0)
        {
          cal.set(Calendar.YEAR, nYear);
          cal.set(Calendar.MONTH, nMonth);
          cal.set(Calendar.DAY_OF_MONTH, nDay);
          // The time is fixed at 12:00:00.000 local time, so the result does not carry the current
          // time of day from getInstance().
          cal.set(Calendar.HOUR_OF_DAY, 12);
          cal.set(Calendar.MINUTE, 0);
          cal.set(Calendar.SECOND, 0);
          cal.set(Calendar.MILLISECOND, 0);
          lPaidDate = cal.getTimeInMillis();
        }
      }
    }
    
    return lPaidDate;
  }
  
  /**
   * Returns the largest of the six per-type sync times and the last attempt, or 0 if all are 0.
   * For example, A=500, D=900 and attempt=1200 give 1200.
   */
  public static long getLastSyncTime(Context content)
  {
    long lLastSync = 0;
    
    long lLastSyncA  = App.DB.getPrefLong("cloudLastSyncA");
    long lLastSyncD  = App.DB.getPrefLong("cloudLastSyncD");
    long lLastSyncT  = App.DB.getPrefLong("cloudLastSyncT");
    long lLastSyncM  = App.DB.getPrefLong("cloudLastSyncM");
    long lLastSyncH  = App.DB.getPrefLong("cloudLastSyncH");
    long lLastSyncY  = App.DB.getPrefLong("cloudLastSyncY");
    long lLastAttempt= App.DB.getPrefLong("cloudLastSyncAttempt");
    if(lLastSync == 0 || lLastSyncA > lLastSync)
      lLastSync = lLastSyncA;
    if(lLastSync == 0 || lLastSyncD > lLastSync)
      lLastSync = lLastSyncD;
    if(lLastSync == 0 || lLastSyncT > lLastSync)
      lLastSync = lLastSyncT;
    if(lLastSync == 0 || lLastSyncM > lLastSync)
      lLastSync = lLastSyncM;
    if(lLastSync == 0 || lLastSyncH > lLastSync)
      lLastSync = lLastSyncH;
    if(lLastSync == 0 || lLastSyncY > lLastSync)
      lLastSync = lLastSyncY;
    if(lLastSync == 0 || lLastAttempt > lLastSync)
      lLastSync = lLastAttempt;
    
    return lLastSync;
  }
  
  // incremental reads (already synced, no mode given) use a smaller batch
  private int getBatchSizeForGetData(long lLastSync, int nMode)
  {
	  // A PC reread always uses 100. Otherwise, lLastSync=5000 with nMode=0 gives 10, and
	  // lLastSync=0 or nMode=1 gives 100.
	  int nBatchSize = m_bRereadPC ? 100 : (lLastSync > 0 && nMode <= 0 ? 10 : 100);
	  return nBatchSize;
  }
  
	private boolean isUserFieldDefault(String sValue, int nUserField)
	{
	  boolean bDefault = false;
	  // Null or empty values are never treated as default.
	  if(sValue != null && sValue.length() != 0)
	  {
	    String sUserField = Utility.getString(getContext().getString(R.string.user_field), Integer.toString(nUserField)); 
	    String sUserField2 = "Custom " + nUserField;
	    String sUserField3 = "User Field " + nUserField;

	    // The value matches if it equals the localized label or either fixed English form for the
	    // same field number.
	    bDefault = sValue != null && (sValue.equals(sUserField) || sValue.equals(sUserField2) || sValue.equals(sUserField3));
	  }
	  
	  return bDefault;
	}
	
	private boolean isAttachmentsSupportedByType(int nRecordType)
	{
	  // Any other record type returns false.
	  return
      nRecordType == 65 ||
      nRecordType == 68 ||
      nRecordType == 84 ||
      nRecordType == 77 ||
      nRecordType == 72;
	}
}
