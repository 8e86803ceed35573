package com.zaldanix.clusbsync.activities;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationListener;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.PlanPlusSyncService;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.WidgetHelper;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.sync.AndroidSyncService;
import com.zaldanix.clusbsync.sync.WifiSyncService;
import com.zaldanix.clusbsync.sync.WirelessSyncService;
import com.zaldanix.clusbsync.sync.XMPPClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseActivity extends FragmentActivity implements LocationListener, TitleBarHelper.TitleBar 
{
	/**
	 * Receives the chosen values, their checked states and the checkbox resource id, or a cancel,
	 * from a selection dialog.
	 */
	public interface SelectionDlgCallback
	{
		void onResult(ArrayList<Object> arrayValues, boolean[] arrayboolChecked, int iCheckboxResourceId);
		void onCancel();
	}
	
	/**
	 * Links a permission request code to the runnables to call when the user answers.
	 */
	private static class PermissionInfo
	{
		public int      CallbackID = 0;
		public Runnable OnSuccess  = null;
		public Runnable OnFailure  = null;	
	}
	
	protected String                  m_sFilter         = null;
	protected int                     m_iMultiSelectOptionAddCategory = 0;
	protected boolean                 m_bMultiSelectMode = false;
	/**
	 * Keys are the selection position keys and values are the record ids returned by
	 * getMultiSelectRecordIds; null until something is selected or after multi-select mode ends.
	 */
	private   HashMap<Object, Object> m_mapListSelected  = null;
	
    /**
     * Source of request codes for requestPermission; it only grows while this activity lives.
     */
    private   int                      m_iPermissionCallbackID      = 0;
    private   HashMap<Integer, PermissionInfo> m_hashPermissionCallbacks = null;
	
	public String TAG = "BaseActivity";
	

	
	/**
	 * Called to toggle the multi-select state.
	 * @param bEnable
	 */
	public void enableMultiSelectMode(boolean bEnable)
	{
		// Passing the current state does nothing, so no redraw happens.
		if(m_bMultiSelectMode != bEnable)
		{
			m_bMultiSelectMode = bEnable;
			redrawListView();
			
			if(!bEnable)
			{
				// Leaving multi-select mode discards the selection, so enabling it again starts
				// with nothing selected.
				m_mapListSelected = null;
				// The filter is hidden on leaving only when the subclass does not ask to keep it
				// visible.
				if(!shouldKeepFilterVisible() && isFilterVisible())
					showFilter(false);
			}
		}
	}
	
	/**
	 * @return true if multi-select mode is currently engaged.
	 */
	public boolean isMultiSelectMode()
	{
		return m_bMultiSelectMode;
	}
	
	/**
	 * Get the ID of a list multi-select item from it's position (row and group).
	 * @param groupPosition position of the group in the list.
	 * @param childPosition position of the item in the list.
	 * @return the ID of the list multi-select item.
	 */
	protected Object getMultiSelectPosition(int groupPosition, int childPosition)
	{
		Object oId = null;
		
		if(getExpandableListAdapter() instanceof SimpleCursorTreeAdapter)
		{
			SimpleCursorTreeAdapter adapter = (SimpleCursorTreeAdapter)getExpandableListAdapter();
			if(adapter != null)
			{
				Cursor cursor = (Cursor)adapter.getChild(groupPosition, childPosition);
				oId = (Object)getMultiSelectPosition(cursor);
			}
		}
		else
		{
			// Without a cursor tree adapter the key is built from the two positions, for example
			// group 2 and child 5 give "2-5".
			String sId = Integer.toString(groupPosition) + "-" + Integer.toString(childPosition);
			oId = sId;
		}
		
		return oId;
	}
	
	/**
	 * Get the ID of a list multi-select item from it's ID (row and group).
	 * @param groupId ID of the group in the list.
	 * @param childId ID of the item in the list.
	 * @return the ID of the list multi-select item.
	 */
	protected Object getMultiSelectId(int groupId, int childId)
	{
		Object oId = null;
		
		if(getExpandableListAdapter() instanceof SimpleCursorTreeAdapter)
		{
			SimpleCursorTreeAdapter adapter = (SimpleCursorTreeAdapter)getExpandableListAdapter();
			if(adapter != null)
			{
				Cursor cursor = (Cursor)adapter.getChild(groupId, childId);
				oId = (Object)getMultiSelectId(cursor);
			}
		}
		else
		{
			String sId = Integer.toString(groupId) + "-" + Integer.toString(childId);
			oId = sId;
		}

		return oId;
	}	
	
	/**
	 * Get the recordID from the cursor position being provided. Usually this is the recordID of a table.
	 * @param cursor
	 * @return Get the recordID from the cursor position being provided
	 */
	protected Object getMultiSelectId(Cursor cursor)
	{
		Object oId = null;
		
		// The base version returns the cursor row position as a string, for example "7", the same
		// value getMultiSelectPosition(Cursor) returns.
		int iCursorPosCurrent = cursor.getPosition();
		String sId = Integer.toString(iCursorPosCurrent);
		oId = sId;

		return oId;
	}
	
	/**
	 * @param cursor
	 * @return get the position in the cursor for item being provided.
	 */
	protected Object getMultiSelectPosition(Cursor cursor)
	{
		Object oId = null;
		
		int iCursorPosCurrent = cursor.getPosition();
		String sId = Integer.toString(iCursorPosCurrent);
		oId = sId;
		
		return oId;
	}
	
	/**
	 * Called to toggle the multi-select state of a child item in an expandable list.
	 * @param groupPosition
	 * @param childPosition
	 * @param id
	 */
	protected void onListItemSelect(int groupPosition, int childPosition, long id)
	{
		if(isMultiSelectMode())
		{
			if(m_mapListSelected == null)
				m_mapListSelected = new HashMap<Object, Object>();
			
			// Selecting an item that is already selected unselects it.
			if(isListItemSelected(groupPosition, childPosition))
				m_mapListSelected.remove(getMultiSelectPosition(groupPosition, childPosition));
			else
				m_mapListSelected.put(getMultiSelectPosition(groupPosition, childPosition), getMultiSelectId(groupPosition, childPosition));
		}
		
		// Unlike the flat list version, this redraw happens even when multi-select mode is off.
		redrawListView();
	}	
	
	/**
	 * Called when a list item is selected.
	 * @param position
	 * @param id
	 */
	protected void onListItemSelect(int position, long id)
	{
		onListItemSelect(position, id, true);
	}
	
	/**
	 * Called to toggle the multi-select state of a row in the listview.
	 * @param position
	 * @param id
	 */
	protected void onListItemSelect(int position, long id, boolean bRedraw)
	{
		if(isMultiSelectMode())
		{
			if(m_mapListSelected == null)
				m_mapListSelected = new HashMap<Object, Object>();
			
			// Flat list selections are keyed by the boxed Integer position and store the row id as
			// the value. Selecting the same position again removes it.
			if(isListItemSelected(position))
				m_mapListSelected.remove(position);
			else
				m_mapListSelected.put(position, id);
			
			// Callers that change many rows can pass false and redraw once at the end.
			if(bRedraw)
				redrawListView();
		}
	}
	
	/**
	 * @param position
	 * @return true if the provided position is selected in multi-select mode, please call enableMultiSelectMode().
	 */
	public boolean isListItemSelected(int position)
	{
		if(m_mapListSelected != null && m_mapListSelected.containsKey(position))
			return true;
		
		return false;
	}

	/**
	 * @param groupPosition
	 * @param childPosition
	 * @return true if the provided item is selected in multi-select mode, please call enableMultiSelectMode().
	 */
	protected boolean isListItemSelected(int groupPosition, int childPosition)
	{
		if(m_mapListSelected != null && m_mapListSelected.containsKey(getMultiSelectPosition(groupPosition, childPosition)))
			return true;
		
		return false;		
	}
	
	/**
	 * @param cursor
	 * @return true if the provided cursor position is selected in multi-select mode, please call enableMultiSelectMode().
	 */
	protected boolean isListItemSelected(Cursor cursor)
	{
		if(m_mapListSelected != null && m_mapListSelected.containsKey(getMultiSelectPosition(cursor)))
			return true;
		
		return false;
	}	
	
	/**
	 * Get the list displayed by this activity and redraw.
	 */
	protected void redrawListView()
	{
		ListAdapter adapter = getListAdapter();
		if(adapter != null)
		{
			// Only these adapter types are notified; any other adapter is not redrawn.
			if(adapter instanceof SimpleCursorAdapter)
				((SimpleCursorAdapter)adapter).notifyDataSetChanged();
			else if(adapter instanceof BaseAdapter)
				((BaseAdapter)adapter).notifyDataSetChanged();
		}
		
		ExpandableListAdapter expandableAdapter = getExpandableListAdapter();
		if(expandableAdapter != null)
		{
			if(expandableAdapter instanceof SimpleCursorTreeAdapter)
				((SimpleCursorTreeAdapter)expandableAdapter).notifyDataSetChanged();
			else if(expandableAdapter instanceof BaseExpandableListAdapter)
				((BaseExpandableListAdapter)expandableAdapter).notifyDataSetChanged();
		}
	}
	
	protected void onMultiSelectMenuOption(long lOptionId, ArrayList<Object> arrayValues)
	{
		// Option 1 deletes; options 2 and 3 both add a category and pass the option through. Any
		// other id is ignored.
		switch((int)lOptionId)
		{
			case 1: // Delete
				onMultiSelectDelete(arrayValues);
				break;
				
			case 2:
				onMultiSelectAddCategory(arrayValues, 2);
				break;

			case 3:
				onMultiSelectAddCategory(arrayValues, 3);
				break;
		}
	}
	
	/**
	 * @return array of all record IDs which are selected.
	 */
	protected ArrayList<Object> getMultiSelectRecordIds()
	{
		// The returned values are the stored ids, in HashMap iteration order rather than the order
		// they were selected. The list is empty, never null, when nothing is selected.
		ArrayList<Object> arrayIds = new ArrayList<Object>();
		
		if(m_mapListSelected != null && m_mapListSelected.size() > 0)
		{
			Object oId;
			
			for (Map.Entry<Object, Object> entry : m_mapListSelected.entrySet()) 
			{
				oId = entry.getValue();
				arrayIds.add(oId);
			}
		}
		
		return arrayIds;
	}
	
	
	/**
	 * Called to display the multi-select menu.
	 */
	protected void showMultiSelectMenu()
	{
		GenericOptionList.GenericOption[] options = getMultiSelectMenuOptions();
		if(options != null && options.length > 0)
		{
			showGenericSelection(options, -1, false, new SelectionDlgCallback()
			{
				@Override
				public void onResult(ArrayList<Object> arraySelected, boolean[] checked, int iCheckboxResourceId)
				{
					// Only the first chosen option is acted on.
					if(arraySelected != null && arraySelected.size() > 0 && arraySelected.get(0) != null)
					{
						GenericOptionList.GenericOption go = (GenericOptionList.GenericOption)arraySelected.get(0);
						if(go != null)
							onMultiSelectMenuOption(go.m_lID, getMultiSelectRecordIds());
					}
				}

				@Override
				public void onCancel()
				{
					// Do nothing
				}
			});
		}
	}
	
	/**
	 * @see TitleBarHelper.TitleBar#onTitleBar(int)
	 */
	@Override
	public boolean onTitleBar(int iButtonID)
	{
		// Button 6 is handled here only in multi-select mode; returning false leaves every other
		// case to the caller.
		if(isMultiSelectMode() && iButtonID == 6)
		{
			showMultiSelectMenu();
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Called to delete the provided record IDs.
	 * @param arrayRecordIds
	 */
	protected void onMultiSelectDelete(final ArrayList<Object> arrayRecordIds)
	{
		Log.d(TAG, "onMultiSelectDelete()");
		
		// Nothing is deleted for an empty or null list. A single record is deleted without
		// confirmation, while several records need the user to confirm.
		if(arrayRecordIds == null || arrayRecordIds.size() == 0)
			return;
		else if(arrayRecordIds.size() == 1)
		{
			// If only one record selected then just delete it
			if(arrayRecordIds.get(0) instanceof Long)
			{
				Long lRecordId = (Long)arrayRecordIds.get(0);
				onDelete(lRecordId);
			}
		}
		else
		{
			// Without this check the dialog would be shown on an activity that is already
			// finishing.
			if(isFinishing())
			{
				Log.d(TAG, "onMultiSelectDelete() failed, isFinishing() is true");
				return;
			}
			
			// If multiple records to delete
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.app_name);
			// The record count fills the confirmation text, for example "3" when three records are
			// selected.
			builder.setMessage(Utility.getString(getString(R.string.delete_records_confirmation), Integer.toString(arrayRecordIds.size())));
			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					onMultiSelectDeleteConfirmed(arrayRecordIds);
				}
			});
			builder.setNegativeButton(R.string.No, null);
			builder.show();
		}
	}
	
	/**
	 * Called to add the category to the provided records.
	 * @param arrayRecordIds selected records.
	 * @param iOption method for adding.
	 */
	protected void onMultiSelectAddCategory(final ArrayList<Object> arrayRecordIds, int iOption)
	{
		Log.d(TAG, "onMultiSelectAddCategory()");
		
		// onAddCategory reads this field to know which method was picked.
		m_iMultiSelectOptionAddCategory = iOption;
		onAddCategory();
	}
	
	/**
	 * Convert from arraylist of Objects to arraylist of Longs.
	 * @param arrayValues array to convert.
	 * @return arraylist of Longs
	 */
	public static ArrayList<Long> arrayObjectToLong(ArrayList<Object> arrayValues)
	{
		ArrayList<Long> arrayLongs = new ArrayList<Long>();
		
		// Entries that are not Long, Integer or String are skipped. A String must parse as a long,
		// for example "12" gives 12, or NumberFormatException is thrown, and a null list throws
		// NullPointerException.
		for(Object o : arrayValues)
		{
			if(o instanceof Long)
				arrayLongs.add((Long)o);
			else if(o instanceof Integer)
				arrayLongs.add((long)((Integer)o).intValue());
			else if(o instanceof String)
				arrayLongs.add(Long.parseLong((String)o));
		}
		
		return arrayLongs;
	}
	
	/**
	 * Called when user attempts to exit the application.
	 */
	public void onExit()
	{
		Log.d(TAG, "onExit()");
				
		boolean bCancelSync = false;
		
		// Any sync in progress means the user is asked before exiting.
		if(isUSBSyncing())
			bCancelSync = true;
		else if(WifiSyncService.Instance != null && WifiSyncService.Instance.isSyncing())
			bCancelSync = true;
		else if(WirelessSyncService.Instance != null && WirelessSyncService.Instance.isSyncing())
			bCancelSync = true;
		else if(WifiSyncService.Instance != null && WifiSyncService.Instance.isSyncing())
			bCancelSync = true;
		else if(AndroidSyncService.isInstanceSyncing())
			bCancelSync = true;
		
		if(bCancelSync)
		{
			Log.d(TAG, "onExit() - Sync is running");
			// A finishing activity can't show the confirmation, so the exit goes ahead without
			// asking.
			if(!isFinishing())
			{
				// Syncing then confirm exit with user
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.confirm_exit_syncing);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
               	    public void onClick(DialogInterface dialog, int which) 
               	    {
                   		onExitConfirmed();
               	    }
				});
				builder.setNegativeButton(R.string.Cancel, null);
				builder.show();
			}
			else
				onExitConfirmed();
		}
		else
		{
			Log.d(TAG, "onExit() - Sync is not running");
			onExitConfirmed();
		}
	}
	
	/*
	 * Called when user confirms the intent to exit the application.
	 */
	protected void onExitConfirmed()
	{
		Log.d(TAG, "onExitConfirmed()");
		
		try
		{
	        WifiSyncService.stopWifiService(false,getContext(), null);
	        
			if(WirelessSyncService.Instance != null && WirelessSyncService.Instance.isSyncing())
				WirelessSyncService.Instance.stopService();
			
			if(AndroidSyncService.isInstanceSyncing())
				AndroidSyncService.stopInstanceService();
			
			if(XMPPClient.Instance != null)
				XMPPClient.Instance.stopService();
			
			if(PlanPlusSyncService.Instance != null && PlanPlusSyncService.Instance.isSyncing())
				PlanPlusSyncService.Instance.stopService();
			
			// Gives the stop requests time to take effect. The loop below then waits up to four
			// more seconds for WifiSyncService.Instance to go null, so this method can block the
			// calling thread for about five seconds in all.
			Thread.sleep(1000);
	        
			int iCount=0;
			while (WifiSyncService.Instance != null)
			{
				Thread.sleep(1000);
				iCount++;
				if (iCount > 3)
					break;
			}
			
			// Alarms are rebuilt while the database is still open, because App.closeDatabase()
			// follows.
			if(App.DB != null)
			{
				// Rebuild alarms before closing
				App.DB.rebuildInternalEvents(getContext(), false);
				App.DB.setNextAlarm();
			}
			
			// Make sure password for privacy settings is cleared before exiting
			DejaLink.invalidatePrivacyPassword();
			
			// Close out the database
			App.closeDatabase();
			
			// Refresh widgets when the database is encrypted
			if(ClSqlDatabase.useEncryption(getContext()))
				WidgetHelper.updateWidgets(getContext(), false);
			
			if(ClSqlDatabase.useEncryption(getContext()))
				WidgetHelper.updateWidgets(getContext(), false);
		} 
		catch (Exception e)
		{
			Log.e(TAG,  "onExitConfirmed()");
		}
		
		moveTaskToBack(true);
		finish();
		Log.d(TAG, "Closing DJO");
    }	
	
	/**
	 * Called to determine current width of the activity.
	 * @return width of current activity.
	 */
	public int getActivityWidth()
	{
		int iWidth = 0;
		
		// The decor view width is 0 until layout has run, so the content view and then the display
		// width are used as fallbacks.
		iWidth = getWindow().getDecorView().getWidth(); 
		if(iWidth == 0 && findViewById(android.R.id.content) != null)
			iWidth = findViewById(android.R.id.content).getWidth();
		
		if(iWidth == 0)
		{
			DisplayMetrics displaymetrics = App.getDisplayMetrics(getContext());
			iWidth = displaymetrics.widthPixels;
		}
		
		return iWidth;
	}
	
	/**
	 * Called to display the EditTextSearch visibility.
	 * @param bShow
	 */
	protected void showFilter(boolean bShow)
	{
		try
		{
			EditText editTextFilter = (EditText)findViewById(R.id.EditTextFilter);
			if(editTextFilter != null)
			{
				// Visibility only changes when it differs from the current state, so onShowSearch
				// runs only when the filter goes from hidden to shown.
				if(bShow != isFilterVisible())
				{
					editTextFilter.setVisibility(bShow?View.VISIBLE:View.GONE);
					if(bShow)
						onShowSearch();
				}
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, "showFilter()", ex);
		}
	}
	
	/**
	 * @return contents of the filter field.
	 */
	protected String getFilter()
	{
		// Text in a visible search bar takes precedence over m_sFilter.
		if(isSearchBarVisible())
		{
			EditText searchTextViewSearch = (EditText)findViewById(R.id.searchTextViewSearch);
			if(searchTextViewSearch != null && findViewById(R.id.searchTextViewSearch).getVisibility() == View.VISIBLE)
				return searchTextViewSearch.getText().toString();
		}
		
		return m_sFilter;
	}
	
	/**
	 * @return true if edittext field is visible.
	 */
	protected boolean isFilterVisible()
	{
		boolean bIsVisible = false;
		
		// A visible search bar counts as a visible filter even when EditTextFilter is hidden or
		// missing.
		if(isSearchBarVisible())
		{
			if(findViewById(R.id.searchTextViewSearch) != null && findViewById(R.id.searchTextViewSearch).getVisibility() == View.VISIBLE)
				return true;
		}
		
		EditText editTextFilter = (EditText)findViewById(R.id.EditTextFilter);
		if(editTextFilter == null)
			return bIsVisible;
		
		bIsVisible = editTextFilter.getVisibility() == View.VISIBLE;
		
		return bIsVisible;
	}
	
	/**
	 * Make the provided TextView selectable.
	 * @param txtView
	 * @param bSelectable
	 */
	protected void setTextViewSelectable(TextView txtView, boolean bSelectable)
	{
		Log.d(TAG, "setTextViewSelectable()");
				
		// setTextIsSelectable needs API 11; on older versions this call does nothing.
		if(App.GetSdkVersion() >= 11)
			setTextViewSelectable11(txtView, bSelectable);
	}

	private void setTextViewSelectable11(TextView txtView, boolean bSelectable)
	{
	    try
	    {
	        txtView.setTextIsSelectable(bSelectable);
	    }
	    catch(Exception ex)
	    {
	    	Log.e(TAG, "setTextViewSelectable11()", ex);
	    }
	}
	
	/**
	 *  Override to receive notification that the permissions was granted or rejected.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The superclass is notified first so fragments still get their results.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					
		if(m_hashPermissionCallbacks != null && m_hashPermissionCallbacks.containsKey(requestCode))
		{
			PermissionInfo info = m_hashPermissionCallbacks.get(requestCode);
			if(info != null)
			{
				boolean bGranted = false;
				// An empty or null result array counts as not granted, so OnFailure runs rather
				// than OnSuccess.
				if(grantResults != null && grantResults.length > 0)
				{
					bGranted = true;
					// Every requested permission must be granted; a single denial makes the whole
					// request fail.
					for(int i : grantResults)
					{
						if(i != PackageManager.PERMISSION_GRANTED)
						{
							bGranted = false;
							break;
						}
					}
				} // if(grantResults != null && grantResults.length > 0)
				
				if(bGranted && info.OnSuccess != null)
					info.OnSuccess.run();
				else if(!bGranted && info.OnFailure != null)
					info.OnFailure.run();
			} // if(info != null)
		}
	}
	
	/**
	 * @param sPermission permission to verify.
	 * @return true if permission is granted.
	 */
	protected boolean hasPermission(String sPermission)
	{
		return App.hasPermission(getContext(), sPermission);
	}
	
	/**
	 * @param sPermissions array of permission names to verify.
	 * @return true if all permissions are granted.
	 */
	protected boolean hasPermission(String[] sPermissions)
	{
		return App.hasPermission(getContext(), sPermissions);		
	}
	
	/**
	 * If needed, ask the user to grant this application a runtime permission.
	 * @param arrayPermissions array list for permissions to request.
	 * @param onSuccess optional runnable to run on success
	 */
	protected void requestPermission(ArrayList<String> arrayPermissions, Runnable onSuccess)
	{
		requestPermission(arrayPermissions, onSuccess, null);
	}
	
	/**
	 * If needed, ask the user to grant this application a runtime permission.
	 * @param arrayPermissions array list for permissions to request.
	 * @param onSuccess optional runnable to run on success
	 * @param onFailure optional runnable to run on failure
	 */
	protected void requestPermission(ArrayList<String> arrayPermissions, Runnable onSuccess, Runnable onFailure)
	{
		if(arrayPermissions != null && arrayPermissions.size() != 0)
		{
			String[] sPermissions = arrayPermissions.toArray(new String[arrayPermissions.size()]);
			requestPermission(sPermissions, onSuccess, onFailure);
		}
		else
			requestPermission((String[])null, onSuccess, onFailure);
	}
	
	/**
	 * If needed, ask the user to grant this application a runtime permission.
	 * @param sPermission permission name to verify
	 * @param onSuccess optional runnable to run on success
	 */
	protected void requestPermission(String sPermission, Runnable onSuccess)
	{
		requestPermission(sPermission, onSuccess, null);
	}	
	
	/**
	 * If needed, ask the user to grant this application a runtime permission.
	 * @param sPermission permission name to verify
	 * @param onSuccess optional runnable to run on success
	 * @param onFailure optional runnable to run on failure
	 */
	protected void requestPermission(String sPermission, Runnable onSuccess, Runnable onFailure)
	{
		String[] sPermissions = {sPermission};
		requestPermission(sPermissions, onSuccess, onFailure);
	}
	
	/**
	 * If needed, ask the user to grant this application a runtime permission.
	 * @param sPermissions array of permission names to verify
	 * @param onSuccess optional runnable to run on success
	 */
	protected void requestPermission(String[] sPermissions, Runnable onSuccess)
	{
		requestPermission(sPermissions, onSuccess, null);	
	}
		
	/**
	 * If needed, ask the user to grant this application a runtime permission.
	 * @param sPermissions array of permission names to verify
	 * @param onSuccess optional runnable to run on success
	 * @param onFailure optional runnable to run on failure
	 */
	protected void requestPermission(String[] sPermissions, Runnable onSuccess, Runnable onFailure)
	{
	    // A null or empty permission list counts as success, so onSuccess runs at once and no
	    // request is made.
	    if(sPermissions == null || sPermissions.length == 0)
	    {
	        if(onSuccess != null)
	            onSuccess.run();
	        
	        return;
	    }
	    
	    // Verify if permissions are needed
        ArrayList<String> arrayPermissionsNeeded = new ArrayList<String>();
	    for(String sPermission : sPermissions)
	    {
            if(!App.hasPermission(getContext(), sPermission))
                arrayPermissionsNeeded.add(sPermission);
	    }
	    
	    // Only permissions not already held are requested; when none are missing, onSuccess runs
	    // without prompting the user.
	    if(arrayPermissionsNeeded.size() == 0)
	    {
	        // Permission are already granted, succeed
	        if(onSuccess != null)
	            onSuccess.run();
	        
	        return;
	    }

	    // Have the callback called when the permissions are granted or rejected.
	    PermissionInfo info = new PermissionInfo();
	    // The request code handed to the platform is this counter, taken before the increment, so
	    // the first request uses 0 and later ones 1, 2, and so on. onRequestPermissionsResult
	    // looks the runnables up by that same code, so the stored CallbackID and the code passed
	    // to App.requestPermission must stay the same value.
	    info.CallbackID = m_iPermissionCallbackID++;
	    info.OnSuccess  = onSuccess;
	    info.OnFailure  = onFailure;
	    if(m_hashPermissionCallbacks != null)
	        m_hashPermissionCallbacks.put(info.CallbackID, info);
	    
	    // Permission is not granted, ask user for permission.
	    String[] sPermissionsNeeded = arrayPermissionsNeeded.toArray(new String[arrayPermissionsNeeded.size()]);
		try
		{
			App.requestPermission(this, sPermissionsNeeded, info.CallbackID);
		}
		catch(Exception ex)
		{
			Log.e(TAG, "requestPermission()", ex);
			if(onFailure != null)
			    onFailure.run();
		}		
	}
	
	/**
	 * @return true if we have permission to access the database on the SD card.
	 */
	protected boolean hasPermissionForDB()
	{
		// Local app storage needs no runtime permission.
		if(App.useLocalStorageForApp(getContext()))
			return true;
		
		if(!App.usingAppSpecificSDCardLocation())
		{
			// READ_EXTERNAL_STORAGE exists from API 16; below that only WRITE_EXTERNAL_STORAGE is
			// checked.
			if(App.GetSdkVersion() >= 16)
			{
				// Only read permission is needed
				if(App.isAppSpecificSDCardLocationDesired() && !App.isDBInOldExternalSDCardLocation())
					return hasPermission(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE});
				else
					return hasPermission(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
			}
			else
				return hasPermission(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE});
		}

		// The app-specific SD card location needs no permission.
		return true;
	}
	
	/**
	 * @return true if we have permission to write to the SD card.
	 */
	protected boolean hasPermissionForDBMove()
	{
		if(App.GetSdkVersion() >= 16)
			return hasPermission(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
		else
			return hasPermission(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE});
	}	
	
	/**
	 * If needed, ask the user to grant this application read access to the SD card.
	 * @param onComplete runnable to call on completion.
	 */
	protected void requestPermissionForDB(Runnable onComplete)
	{
		requestPermissionForDB(onComplete, null);
	}
	
	/**
	 * If needed, ask the user to grant this application read access to the SD card.
	 * @param onComplete   runnable to call on completion.
	 * @param onFailed     runnable to call on failure.
	 */
	protected void requestPermissionForDB(Runnable onComplete, Runnable onFailed)
	{
		requestPermissionForDB(onComplete, onFailed, false);
	}
	
	/**
	 * If needed, ask the user to grant this application read access to the SD card.
	 * @param onComplete   runnable to call on completion.
	 * @param onFailed     runnable to call on failure.
	 * @param bForceLegacy true to force asking for legacy access.
	 */
	protected void requestPermissionForDB(Runnable onComplete, Runnable onFailed, boolean bForceLegacy)
	{
		// With local storage no permission is requested and onComplete runs at once.
		if(App.useLocalStorageForApp(getContext()))
		{
			if(onComplete != null)
				onComplete.run();
			return;
		}

		
		String[] sPermissions = null;
		if(App.GetSdkVersion() >= 16)
		{
			// Read access is enough for the app specific location unless legacy access is forced
			if(App.isAppSpecificSDCardLocationDesired() && !bForceLegacy)
			{
				String[] sPermissionPrivateTemp = {Manifest.permission.READ_EXTERNAL_STORAGE}; 
				sPermissions = sPermissionPrivateTemp;
			}
			else
			{
				String[] sPermissionLegacy  = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
				sPermissions = sPermissionLegacy;
			}
		}
		else
		{
			String[] sPermissionLegacy  = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
			sPermissions = sPermissionLegacy;
		}

		if(hasPermission(sPermissions))
		{
			if(onComplete != null)
				onComplete.run();
		}
		else		
		{
			final Runnable finalComplete   = onComplete;
			final Runnable finalFailed     = onFailed;
			
			requestPermission(sPermissions, new Runnable()
			{
				@Override
				public void run()
				{
					// Verify the DB location now that access is granted
					App.verifyDBLocation(getContext());
					
					if(finalComplete != null)
						finalComplete.run();
				} // run()
			}, new Runnable()
			{
				@Override
				public void run()
				{
					// On denial, if the "lastDBStorage" setting is non-zero the app falls back to
					// local storage and reports completion instead of failure, so onFailed only
					// runs when that setting is 0.
					if(App.getLocalSettingLong(getContext(), "lastDBStorage") != 0)
					{
						App.moveAppToLocalStorage(getContext());
						if(finalComplete != null)
							finalComplete.run();
					}
					else if(finalFailed != null)
						finalFailed.run();
				}
			});
		} // if
	}
	
	/**
	 * If needed, ask the user to grant this application write access to the SD card to allow for the db to move.
	 * @param onSuccess optional runnable to run on success
	 * @param onFailure optional runnable to run on failure
	 */
	protected void requestPermissionForDBMove(Runnable onSuccess, Runnable onFailure)
	{
		String[] sPermissions = null;
		if(App.GetSdkVersion() >= 16)
		{
			// Only read is needed when asking to move to app specific location
			if(App.isAppSpecificSDCardLocationDesired())
			{
				String[] sPermissionPrivateTemp = {Manifest.permission.READ_EXTERNAL_STORAGE};
				sPermissions  = sPermissionPrivateTemp;
			}
			else
			{
				String[] sPermissionsTemp       = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
				sPermissions  = sPermissionsTemp;
			}
		}
		else
		{
			String[] sPermissionsTemp       = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
			sPermissions  = sPermissionsTemp;
		}
		
		// The user is only prompted when the permissions are not already held.
		if(hasPermission(sPermissions))
		{
			if(onSuccess != null)
				onSuccess.run();
		}
		else		
			requestPermission(sPermissions, new Runnable()
			{
				@Override
				public void run()
				{
					if(onSuccess != null)
						onSuccess.run();
				} // run()
			}, new Runnable()
			{
				@Override
				public void run()
				{
					if(onFailure != null)
						onFailure.run();
				}
			});
	}
	

	
}
