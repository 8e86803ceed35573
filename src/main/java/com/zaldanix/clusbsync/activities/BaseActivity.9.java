package com.zaldanix.clusbsync.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import java.util.ArrayList;

/*******************************************************************************
 * BaseActivity is the class that all the other activities are based on. It
 * holds any shared code that all of our other Activities will need
 ******************************************************************************/
abstract public class BaseActivity extends FragmentActivity implements LocationListener, TitleBarHelper.TitleBar 
{
	public String               TAG = "BaseActivity";
	protected int               m_iDisplaySizeID;
	protected String            m_sCategories;
	protected ProgressDialog    m_dlgGenericProgress;
	protected Thread            m_threadBuildInternalTableDB;
	protected long              m_lBuildStartRange;
	protected long              m_lBuildEndRange;
	protected long              m_lBuildTimeIncrement;
	protected int               m_iBuildMinimumInstances;
	protected boolean           m_bGenericSelectionAllowMultiple;
	protected SelectionDlgCallback m_cCallbackSelectionDlg;
	protected Object[]          m_oSelectionDlgOptions;
	protected boolean[]         m_bGenericSelectionSelected;
	protected String            m_sGenericSelectionMessagePrompt;
	protected Handler           m_handler;
	protected boolean           m_bStartingActivity;
	protected DatePickerDialogCallback m_cDatePickerCallback;
	protected long              m_lDatePickerDefaultDate;
	protected boolean           m_bDatePickerShowNoDueDate;
	protected boolean           m_bDatePickerShowTaskDots;
	protected int               m_iViewParentID;
	protected boolean           m_bRestoringState;
	protected boolean           m_bResumingFromRestore;
	protected Activity          m_cActivityParent;
	protected boolean           m_bLaunchedFromSearch;
	protected LocationPickerDialog.LocationInfo m_cLocationPickerDialogInfo;
	protected int               m_iLocationPickerRequestCode;
	protected boolean           m_bLocationPickerShowCompany;
	protected View              m_viewGetFileListenerSource;
	protected String            m_sGetFileCameraPictureName;
	protected String            m_sGetFileCameraPictureNameShared;
	protected boolean           m_bLaunchTTSOnLaunch;
	private ArrayList<BuildInternalInfo> m_buildInternalQueue;
	/**
	 * Holds 0 until dipToPixel reads the display density.
	 */
	protected float             m_fDensity;
	
	/**
	 * A snapshot of one queued build request. A ContactID of 0 and a MinimumRecords of 0 are the
	 * defaults used by the shorter overloads.
	 */
	public static class BuildInternalInfo
	{
		public long StartRange = 0;
		public long EndRange = 0;
		public int  MinimumRecords = 0;
		public long TimeIncrement = 0;
		public Object Obj = null;
		public long  ContactID = 0;
	}
	
	public interface DatePickerDialogCallback 
	{
		public void onResult(long lDate);
	}
	
	public interface SelectionDlgCallback 
	{
		public void onResult(final ArrayList<Object> oObjects, final boolean[] bSelected, int iExtraValue);
		public void onCancel();
	}
	
	// Called by child classes to get the resource ID that corresponds to our style. This is used to quickly get styles.xml id's 
	protected int getViewStyleMediumBold()
	{
		// Display size ids 1 to 3 each have their own style. Any other value falls back to the
		// Business style.
		switch (m_iDisplaySizeID)
		{
			case 1 :
				return R.style.ViewScreenBusiness_Medium_Bold;
	
			case 2 :
				return R.style.ViewScreenDelightful_Medium_Bold;
				
			case 3 :
				return R.style.ViewScreenTypeA_Medium_Bold;
			
			default :
				return R.style.ViewScreenBusiness_Medium_Bold;
		}// switch
	}// getViewStyleMediumBold()

	// Called by child classes to get the resource ID that corresponds to our style. This is used to quickly get styles.xml id's
	// used mainly for function calls where only the style is required and not the context
	protected int getStyleSmall()
	{
		// Newer interface versions use their own set of small styles. Any unknown size id still
		// falls back to Business.
		if (App.useInterfaceV4OrHigher(getContext()))
		{
			switch (m_iDisplaySizeID)
			{
				case 1 :
					return R.style.BusinessTheme_Small_InterfaceV4;
		
				case 2 :
					return R.style.DelightfulTheme_Small_InterfaceV4;
					
				case 3 :
					return R.style.TypeATheme_Small_InterfaceV4;
				
				default :
					return R.style.BusinessTheme_Small_InterfaceV4;
			}// switch
		}// if
		else
		{
			switch (m_iDisplaySizeID)
			{
				case 1 :
					return R.style.BusinessTheme_Small;
		
				case 2 :
					return R.style.DelightfulTheme_Small;
					
				case 3 :
					return R.style.TypeATheme_Small;
				
				default :
					return R.style.BusinessTheme_Small;
			}// switch
		}// else
	}// getStyleSmall()

	// Called by child classes to get the resource ID that corresponds to our style. This is used to quickly get styles.xml id's
	// used mainly for function calls where only the style is required and not the context
	protected int getStyleBold()
	{
		switch (m_iDisplaySizeID)
		{
			case 1 :
				return R.style.BusinessThemeBold;
	
			case 2 :
				return R.style.DelightfulThemeBold;
				
			case 3 :
				return R.style.TypeAThemeBold;
		
			default :
				return R.style.BusinessThemeBold;
		}// switch
	}// getStyleBold()
	
	// Runs the next queued build request (if any) through the handler
	private void runNextBuildInternalQueue()
	{
		// This is posted through the handler, so the next build starts from the handler's thread
		// and not from the finished worker. Requests are taken oldest first, one per finished
		// build.
		m_handler.post(new Runnable() 
        {
        	public void run() 
        	{
        		if (m_buildInternalQueue.size() > 0)
        		{
        			BuildInternalInfo info = m_buildInternalQueue.get(0);
        			
        			m_buildInternalQueue.remove(0);
        			
        			Log.d(TAG, "runNextBuildInternalQueue() running next");
        			
        			startBuildInternalTable(info);
        		}// if
        	}// run
        }); // post
	}// runNextBuildInternalQueue()
	
	protected void startBuildInternalTable(long lStartRange, long lEndRange)
	{
		startBuildInternalTable(lStartRange, lEndRange, 0, 0, null);
	}// startBuildInternalTable()

	protected void startBuildInternalTable(long lStartRange, long lEndRange, Object obj)
	{
		startBuildInternalTable(lStartRange, lEndRange, 0, 0, obj);
	}// startBuildInternalTable()
	
	protected void startBuildInternalTable(long lStartRange, long lEndRange, int iMinimumRecords, long lTimeIncrement)
	{
		startBuildInternalTable(lStartRange, lEndRange, iMinimumRecords, lTimeIncrement, null);
	}// startBuildInternalTable()
	
	protected void startBuildInternalTable(long lStartRange, long lEndRange, int iMinimumRecords, long lTimeIncrement, Object obj)
	{
		startBuildInternalTable(lStartRange, lEndRange, iMinimumRecords, lTimeIncrement, obj, 0);
	}// startBuildInternalTable()
	
	protected void startBuildInternalTable(BuildInternalInfo info)
	{
		startBuildInternalTable(info.StartRange, info.EndRange, info.MinimumRecords, info.TimeIncrement, info.Obj, info.ContactID);
	}// startBuildInternalTable()
	
	/*******************************************************************************
	 * startBuildInternalTable is used to update the range of records in the
	 * internal event table on a background thread. If a build is already
	 * running the request is queued and run once the current one is done.
	 ******************************************************************************/
	protected void startBuildInternalTable(final long lStartRange, final long lEndRange, final int iMinimumRecords, final long lTimeIncrement, final Object obj, final long lContactID)
	{
		// Without a database nothing is built or queued, and the completion callback never fires.
		if (App.DB == null)
			return;
		
		// Already building, queue this request
		if (m_threadBuildInternalTableDB != null)
		{
			ClxSimpleDateFormat sdf = ClxSimpleDateFormat.getDateTimeFormatCL(getContext());
			
			Log.d(TAG, "startBuildInternalTable(" + sdf.format(lStartRange) + ", " + sdf.format(lEndRange) + ") Already running, adding to queue");
			
			BuildInternalInfo info = new BuildInternalInfo();
			info.StartRange = lStartRange;
			info.EndRange = lEndRange;
			info.MinimumRecords = iMinimumRecords;
			info.TimeIncrement = lTimeIncrement;
			info.Obj = obj;
			info.ContactID = lContactID;
			m_buildInternalQueue.add(info);
		}// if
		else
		{
			final Activity activity = this;
			m_threadBuildInternalTableDB = new Thread() 
			{
				public void run() 
				{
					try
					{
						ClxSimpleDateFormat sdf = ClxSimpleDateFormat.getDateTimeFormatCL(getContext());
						Log.d(TAG, "startBuildInternalTable(" + sdf.format(lStartRange) + ", " + sdf.format(lEndRange) + ")"); 
						
						// The progress dialog is shown only if the build is still running half a
						// second later, so quick builds never flash it. The thread field is
						// checked at that time rather than now, because the thread may already
						// have finished.
						m_handler.postDelayed(new Runnable() 
						{
				        	public void run() 
				        	{
				           		if (m_threadBuildInternalTableDB != null)
				           		{
									Log.d(TAG, "Showing generic progress bar for Retrieving Calendar Data");
									
									showGenericProgress(getContext().getString(R.string.retrieving_calendar_data), -1);
				           		}// if
				        	}// run
				        }, 500);

						int iRetVal = App.DB.countInternalTableChanges(lStartRange, lEndRange, false, lContactID);
						int iRetVal2 = iRetVal;
						
						// Rebuild when changes were found or fewer than the minimum were counted
						if (iRetVal > 0 || iRetVal < iMinimumRecords)
						{
							Log.d(TAG, "startBuildInternalTable() - countInternalTableChanges() found " + iRetVal + " records"); 
							m_lBuildStartRange = lStartRange;
							m_lBuildEndRange = lEndRange;
							m_lBuildTimeIncrement = lTimeIncrement;
							m_iBuildMinimumInstances = iMinimumRecords;
							
							// The wake lock is taken only if it is not already held.
							if (hasWakeLock() == false)
							{
								Log.d(TAG, "startBuildInternalTable() Aquiring wake lock"); 
								aquireWakeLock();
								Log.d(TAG, "startBuildInternalTable() Aquired wake lock"); 
							}// if
						
							long lBuildStartRange = lStartRange;
							long lBuildEndRange = lEndRange;
							boolean bRangeExpanded = true;
							int iNumberOfTries = 0;
							
							try
							{
								// Widen the range until enough records exist (at most 10 tries)
								while (bRangeExpanded == true && iNumberOfTries < 10)
								{
									iNumberOfTries++;
									
									iRetVal = App.DB.buildInternalTable(lBuildStartRange, lBuildEndRange, false, lContactID);
									// The running total starts at the change count and adds each
									// pass's build result, so it can exceed the number of records
									// in the table.
									iRetVal2 += iRetVal;
								
									if (iMinimumRecords > 0)
									{
										// The test is "<=", so a range holding exactly the minimum
										// still widens; it must hold more than the minimum to
										// stop.
										if (getBuildInternalRecordCount(lBuildStartRange, lBuildEndRange) <= iMinimumRecords)
										{
											// This reads the field assigned from lTimeIncrement
											// above, so the two must stay in step.
											lBuildEndRange += m_lBuildTimeIncrement;
											lBuildStartRange -= m_lBuildTimeIncrement;
										}// if
										else
											bRangeExpanded = false;
									}// if
									else
										bRangeExpanded = false;
								}// while
							
								// Callers reading these fields afterwards see the final widened
								// range, not the range that was requested.
								m_lBuildStartRange = lBuildStartRange;
								m_lBuildEndRange = lBuildEndRange;
								
								Log.d(TAG, "startBuildInternalTable() finished building records, calling onBuildInternalTableCompleted() Count=" + iRetVal2);
								final int iCountResult = iRetVal2;
								// The completion callback runs on the UI thread, because it
								// touches dialogs. It is posted even when nothing needed
								// rebuilding.
								activity.runOnUiThread(new Runnable() 
	                        	{
	                        		public void run() 
	                        		{
	                        			onBuildInternalTableCompleted(iCountResult, obj);
	                        		}// run
	                        	});
							}// try
							catch (Exception e)
							{
								Log.e(TAG, "startBuildInternalTable() thread", e); 
							}// catch
							
							// This sits outside the inner try, so the wake lock is released even
							// when the build throws. It is reached only on the rebuild path, where
							// the lock was taken.
							releaseWakeLock();
						}// if
						else
						{
							Log.d(TAG, "No changes detected in date range"); 
							
							final int iCountResult = iRetVal2;
							activity.runOnUiThread(new Runnable() 
                        	{
                        		public void run() 
                        		{
                        			onBuildInternalTableCompleted(iCountResult, obj);
                        		}// run
                        	});
						}// else
					}// try
					catch (Exception e)
					{
						Log.e(TAG, "startBuildInternalTable() thread.run()", e); 
					}// catch
					
					Log.d(TAG, "startBuildInternalTable() thread end"); 
					// The thread field is cleared before the queue is drained. Otherwise the next
					// request would see a build still running and be queued again instead of
					// starting.
					m_threadBuildInternalTableDB = null;
					
					// Run next queue item if there is one
					runNextBuildInternalQueue();
				}// run()
			};// new Thread()
			 
			m_threadBuildInternalTableDB.start();
		}// else
	}// startBuildInternalTable()
	
	/*******************************************************************************
	 * getBuildInternalRecordCount is used to get the record count in the internal 
	 * table.
	 ******************************************************************************/
	protected int getBuildInternalRecordCount(long lStartRange, long lEndRange)
	{
		// Both bounds are inclusive, and they are passed as bound arguments in string form.
		String asSelection[] = new String[2];
		
		asSelection[0] = Long.toString(lStartRange);
		asSelection[1] = Long.toString(lEndRange);
		return (int) App.DB.getRecordCount("internal_events", "displayDay>=? AND displayDay<=?", asSelection);
	}// getBuildInternalRecordCount()
	
	/*******************************************************************************
	 * onBuildInternalTableCompleted() is called after the internal table has
	 * been built and updated.
	 ******************************************************************************/
	protected void onBuildInternalTableCompleted(int iRetVal, Object obj)
	{
		try
		{
			Log.d(TAG, "onBuildInternalTableCompleted()"); 
		
			// This also clears the running-build marker, so a subclass override that calls through
			// here may start a new build at once.
			m_threadBuildInternalTableDB = null;
			if (m_dlgGenericProgress != null)
			{
				Log.d(TAG, "Dismissing generic progress bar for Retrieving Calendar Data"); 
				m_dlgGenericProgress.dismiss();
			}// if
		}// try
		catch (Exception e)
		{
			Log.e(TAG, "onBuildInternalTableCompleted()", e);
		}// catch
	}// onBuildInternalTableCompleted()
	
	/*******************************************************************************
	 * showGenericSelection() is a simple dialog prompt so select one or more 
	 * objects.
	 ******************************************************************************/
	protected void showGenericSelection(Object[] oDlgOptions, boolean[] bSelected, boolean bAllowMultiple, SelectionDlgCallback cCallbackSelectionDlg)
	{
		// The prompt is cleared so that a prompt left over from an earlier call is not shown with
		// this list.
		m_sGenericSelectionMessagePrompt = null;
		m_oSelectionDlgOptions = oDlgOptions;
		// The caller's array is stored as given, so the dialog works on the same array the caller
		// holds.
		m_bGenericSelectionSelected = bSelected;
		m_bGenericSelectionAllowMultiple = bAllowMultiple;
		m_cCallbackSelectionDlg = cCallbackSelectionDlg;
		
		// Everything the dialog needs is stored in fields first, because the dialog is built later
		// from that state. It is never shown on an activity that is finishing.
		if (isFinishing() == false)
			showDialog(5889004);
	}// showGenericSelection()

	/*******************************************************************************
	 * showGenericSelection() is a simple dialog prompt so select one or more 
	 * objects.
	 ******************************************************************************/
	public void showGenericSelection(Object[] oDlgOptions, int iOptionSelected, boolean bAllowMultiple, SelectionDlgCallback cCallbackSelectionDlg)
	{
		showGenericSelection(oDlgOptions, iOptionSelected, bAllowMultiple, cCallbackSelectionDlg, null);
	}// showGenericSelection()
	
	/*******************************************************************************
	 * showGenericSelection() is a simple dialog prompt so select one or more 
	 * objects.
	 ******************************************************************************/
	public void showGenericSelection(ArrayList<GenericOptionList.GenericOption> asOptions, boolean[] bSelected, boolean bAllowMultiple, SelectionDlgCallback cCallbackSelectionDlg)
	{
		showGenericSelection(asOptions.toArray(new GenericOptionList.GenericOption[asOptions.size()]), bSelected, bAllowMultiple, cCallbackSelectionDlg);
	}// showGenericSelection()
	
	/*******************************************************************************
	 * showGenericSelection() is a simple dialog prompt so select one or more 
	 * objects.
	 ******************************************************************************/
	public void showGenericSelection(ArrayList<GenericOptionList.GenericOption> asOptions, int iOptionSelected, boolean bAllowMultiple, SelectionDlgCallback cCallbackSelectionDlg)
	{
		showGenericSelection(asOptions.toArray(new GenericOptionList.GenericOption[asOptions.size()]), iOptionSelected, bAllowMultiple, cCallbackSelectionDlg);
	}// showGenericSelection()
	
	/*******************************************************************************
	 * showGenericSelection() is a simple dialog prompt so select one or more 
	 * objects.
	 ******************************************************************************/
	public void showGenericSelection(ArrayList<GenericOptionList.GenericOption> asOptions, int iOptionSelected, boolean bAllowMultiple, SelectionDlgCallback cCallbackSelectionDlg, String sMessagePrompt)
	{
		showGenericSelection(asOptions.toArray(new GenericOptionList.GenericOption[asOptions.size()]), iOptionSelected, bAllowMultiple, cCallbackSelectionDlg, sMessagePrompt);
	}// showGenericSelection()
	
	/*******************************************************************************
	 * showGenericSelection() is a simple dialog prompt so select one or more 
	 * objects.
	 ******************************************************************************/
	protected void showGenericSelection(Object[] oDlgOptions, int iOptionSelected, boolean bAllowMultiple, SelectionDlgCallback cCallbackSelectionDlg, String sMessagePrompt)
	{
		m_sGenericSelectionMessagePrompt = sMessagePrompt;
		m_oSelectionDlgOptions = oDlgOptions;
		// A fresh array is built for the options. A negative index leaves nothing selected; any
		// other index must be below the option count.
		m_bGenericSelectionSelected = new boolean[m_oSelectionDlgOptions.length];
		m_bGenericSelectionAllowMultiple = bAllowMultiple;
		m_cCallbackSelectionDlg = cCallbackSelectionDlg;
		
		for (int i=0; i<m_bGenericSelectionSelected.length; i++)
			m_bGenericSelectionSelected[i] = false;
		
		if (iOptionSelected >= 0)
			m_bGenericSelectionSelected[iOptionSelected] = true;
		
		if (isFinishing() == false)
			showDialog(5889004);
	}// showGenericSelection()

	/*******************************************************************************
	 * dipToPixel() converts a Density Independent Pixel (DIP) into pixels
	 ******************************************************************************/
	protected int dipToPixel(int iDips)
	{
		// A density of 0 means it has not been read yet. It is read once from the display and then
		// reused.
		if (m_fDensity == 0)
		{
			DisplayMetrics metrics = new DisplayMetrics();
			getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			m_fDensity = metrics.density;
		}// if
		
		// The result is truncated, not rounded. For example, 10 dips at density 1.5 gives 15, and
		// at 1.33 gives 13.
		return (int) (iDips * m_fDensity);
	}// dipToPixel()

	/*******************************************************************************
	 * startActivity() passes the search flag on and starts the activity through
	 * the parent context when shown as a tablet sub screen
	 ******************************************************************************/
	@Override
	public void startActivity(Intent intent)
	{
		if (m_bLaunchedFromSearch == true)
			intent.putExtra("extraLaunchedFromSearch", true);
		
		// As a tablet sub screen, this activity starts new screens through its parent's context
		// rather than its own.
		if (isTabletSubScreen())
			getContext().startActivity(intent);
		else
			super.startActivity(intent);

		m_bStartingActivity = true;
	}// startActivity()
	
	@Override
	public void startActivityForResult(Intent intent, int iRequestCode)
	{
		try
		{
			if (m_bLaunchedFromSearch == true)
				intent.putExtra("extraLaunchedFromSearch", true);
		
			// As a sub screen, the request goes through the parent activity, so the result is
			// delivered to the parent.
			if (isTabletSubScreen())
				m_cActivityParent.startActivityForResult(intent, iRequestCode);
			else
				super.startActivityForResult(intent, iRequestCode);

			// The flag is set only when the launch did not throw. A failed launch shows a message
			// instead, unless the activity is finishing.
			m_bStartingActivity = true;
		}// try
		catch (Exception e)
		{
			Log.e(TAG, "startActivityForResult()", e);
			if (isFinishing() == false)
				Toast.makeText(getContext(), R.string.unable_to_open_app, Toast.LENGTH_SHORT).show();
		}// catch
	}// startActivityForResult()
	
	// Opens the given address in a map application
	protected void launchMap(String sAddress)
	{
		App.launchMap(getContext(), sAddress);
	}// launchMap()
	
	protected void showDatePickerDialog(long lDefaultDate, DatePickerDialogCallback cCallback)
	{
		showDatePickerDialog(lDefaultDate, cCallback, false);
	}// showDatePickerDialog()
	
	protected void showDatePickerDialog(long lDefaultDate, DatePickerDialogCallback cCallback, boolean bShowNoDueDate)
	{
		showDatePickerDialog(lDefaultDate, cCallback, bShowNoDueDate, false);
	}// showDatePickerDialog()
	
	protected void showDatePickerDialog(long lDefaultDate, DatePickerDialogCallback cCallback, boolean bShowNoDueDate, boolean bShowTaskDots)
	{
		try
		{
			// The dialog is built later from these fields, so they must all be set before
			// showDialog is called.
			m_lDatePickerDefaultDate = lDefaultDate;
			m_cDatePickerCallback = cCallback;
			m_bDatePickerShowNoDueDate = bShowNoDueDate;
			m_bDatePickerShowTaskDots = bShowTaskDots; 
			
			if (isFinishing() == false)
				showDialog(5889005);
		}// try
		catch (Exception e)
		{
			Log.e(TAG, "showDatePickerDialog()", e);
		}// catch
	}// showDatePickerDialog()
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// m_bRestoringState is true only while this method runs; it is reset at the end even if
		// loading throws. m_bResumingFromRestore is left set for later steps.
		m_bRestoringState = true;
		m_bResumingFromRestore = true;
		super.onRestoreInstanceState(savedInstanceState);
		
		try
		{
			Log.d(TAG, "onRestoreInstanceState()");
			
			if (savedInstanceState != null)
			{
				if (m_iViewParentID != 0)
					loadViewData((ViewGroup)findViewById(m_iViewParentID), savedInstanceState);
				
				// Categories are cleared first so addCategories rebuilds them from the saved names
				// instead of adding to existing ones.
				m_sCategories = null;
				addLinks(savedInstanceState.getString("BaseActivityLinkIds"), savedInstanceState.getString("BaseActivityLinkNames"), savedInstanceState.getString("BaseActivityLinkEmails")); 
				addCategories(savedInstanceState.getString("BaseActivityCategoryNames")); 
				
				// These three values are saved together, and only when location picker info
				// exists, so the presence of one key means all three are present.
				if (savedInstanceState.containsKey("m_cLocationPickerDialogInfo") == true)
				{
					m_cLocationPickerDialogInfo = new LocationPickerDialog.LocationInfo();
					m_cLocationPickerDialogInfo.loadFromString(savedInstanceState.getString("m_cLocationPickerDialogInfo"));
					
					m_iLocationPickerRequestCode = savedInstanceState.getInt("m_iLocationPickerRequestCode");
					m_bLocationPickerShowCompany = savedInstanceState.getBoolean("m_bLocationPickerShowCompany"); 
				}// if
				
				if (savedInstanceState.containsKey("m_viewGetFileListenerSource") == true)
				{
					int iViewID = savedInstanceState.getInt("m_viewGetFileListenerSource");
					
					// A view with no id reports -1, so no lookup is done for it.
					if (iViewID != -1)
						m_viewGetFileListenerSource = findViewById(iViewID);
				}// if
				
				if (savedInstanceState.containsKey("m_sGetFileCameraPictureName") == true)
					m_sGetFileCameraPictureName = savedInstanceState.getString("m_sGetFileCameraPictureName");
				
				if (savedInstanceState.containsKey("m_sGetFileCameraPictureNameShared") == true)
					m_sGetFileCameraPictureNameShared = savedInstanceState.getString("m_sGetFileCameraPictureNameShared");
				
				if (savedInstanceState.containsKey("m_bLaunchTTSOnLaunch") == true)
					m_bLaunchTTSOnLaunch = savedInstanceState.getBoolean("m_bLaunchTTSOnLaunch");
			}// if
		}// try
		catch (Exception e)
		{
			Log.e(TAG, "onRestoreInstanceState()", e);
		}// catch
		m_bRestoringState = false;
	}// onRestoreInstanceState()
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		try
		{
			// The base class state is saved first. Every key written here must match a key read in
			// onRestoreInstanceState.
			super.onSaveInstanceState(outState);

			Log.d(TAG, "onSaveInstanceState() START");
			
			if (outState != null)
			{
				if (m_iViewParentID != 0)
					saveViewData((ViewGroup)findViewById(m_iViewParentID), outState);
				
				// Saved for screen rotation and activity recreate
				outState.putString("BaseActivityCategories", m_sCategories); 
				outState.putString("BaseActivityLinkIds", getLinkIds());
				outState.putString("BaseActivityLinkNames", getLinkNames());
				outState.putString("BaseActivityLinkEmails", getLinkEmails());
				outState.putString("BaseActivityCategoryNames", getCategoryNames());
				
				if (m_cLocationPickerDialogInfo != null)
				{
					outState.putString("m_cLocationPickerDialogInfo", m_cLocationPickerDialogInfo.saveToString());
					
					outState.putInt("m_iLocationPickerRequestCode", m_iLocationPickerRequestCode);
					outState.putBoolean("m_bLocationPickerShowCompany", m_bLocationPickerShowCompany);
				}// if
				
				if (m_viewGetFileListenerSource != null)
					outState.putInt("m_viewGetFileListenerSource", m_viewGetFileListenerSource.getId());
				
				if (m_sGetFileCameraPictureName != null)
					outState.putString("m_sGetFileCameraPictureName", m_sGetFileCameraPictureName);
				
				if (m_sGetFileCameraPictureNameShared != null)
					outState.putString("m_sGetFileCameraPictureNameShared", m_sGetFileCameraPictureNameShared);
				
				// This value is always written, so on restore it always overwrites the field.
				outState.putBoolean("m_bLaunchTTSOnLaunch", m_bLaunchTTSOnLaunch);
			}// if
			Log.d(TAG, "onSaveInstanceState() END");
		}// try
		catch (Exception e)
		{
			Log.e(TAG, "onSaveInstanceState()", e);
		}// catch
	}// onSaveInstanceState
}// BaseActivity
