package com.zaldanix.clusbsync.activities;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.VoiceCommand;
import com.zaldanix.clusbsync.activities.history.HistoryEditActivity;
import com.zaldanix.clusbsync.activities.other.GoogleMapActivity;
import com.zaldanix.clusbsync.activities.other.ImageActivity;
import com.zaldanix.clusbsync.activities.settings.AboutActivity;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.GpsHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.PlacesAutocomplete;
import com.zaldanix.clusbsync.helpers.SpeechRecognition;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.ppp.Inet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;

public abstract class BaseActivity extends FragmentActivity implements LocationListener, TitleBarHelper.TitleBar  
{
	protected Handler m_handler;
	protected String m_sCategoryFilter;
	protected ArrayList<ClSqlDatabase.CategoryInfo> m_cCategoryInfoArray;

	
	public String TAG = "BaseActivity"; // Used for Log

	protected void checkLeaveReviewPrompt()
	{
		// Without a database, no preference is read or written.
		if (App.DB == null)
			return;
		
		final Calendar calLast = Calendar.getInstance();
		final Calendar cal = Calendar.getInstance();
		boolean bShowPrompt = false;
		
		if (App.getPrefLong("showLeaveReviewPrompt") == 1)
			bShowPrompt = true;
		
		if (bShowPrompt)
		{
			int iCount = (int)App.getPrefLong("lastReviewCheckCount");
			calLast.setTimeInMillis(App.getPrefLong("lastReviewCheck"));
			if (calLast.get(Calendar.YEAR) != cal.get(Calendar.YEAR) ||
				calLast.get(Calendar.MONTH) != cal.get(Calendar.MONTH) ||
				calLast.get(Calendar.DAY_OF_MONTH) != cal.get(Calendar.DAY_OF_MONTH))
			{	// New day
				// Days are compared by year, month and day in the default time zone, so the count
				// rises at most once per calendar day however often this runs. The days counted
				// need not be consecutive.
				iCount++;	// Only increment the count once per day
				App.setPrefLong("lastReviewCheckCount", iCount);
				App.setPrefLong("lastReviewCheck", cal.getTimeInMillis());
				App.DB.checkCommitPrefs(true);
			}
			
			// iCount is the number of distinct days on which this check ran while prompting was
			// enabled.
			if (iCount >= 60)
			{	// Minimum time between two prompts
				// The reprompt interval is in milliseconds and is added to the stored time of the
				// last prompt. A stored value of 0 means no prompt has been shown yet, so the
				// first prompt is never held back.
				final long lRepromptMillis = 889032704L;
				if (!isFinishing() && (App.getPrefLong("lastReviewPrompt") == 0 ||
						App.getPrefLong("lastReviewPrompt") + lRepromptMillis < System.currentTimeMillis()))
				{
					// The prompt time is saved and committed before the dialog appears, so
					// reentering the activity during the interval cannot show a second prompt.
					App.setPrefLong("lastReviewPrompt", System.currentTimeMillis());
					App.DB.checkCommitPrefs(true);
					
			        AlertDialog.Builder builderAlert = new AlertDialog.Builder(getDialogContext());
			        builderAlert.setTitle(R.string.app_name);
			        builderAlert.setMessage(R.string.leave_review_message);
			        builderAlert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
			        {
					    public void onClick(DialogInterface dialog, int which) 
					    {
					    	// Yes and No both clear showLeaveReviewPrompt, which stops all later
					    	// prompts. Later leaves it set, so the prompt can return once the
					    	// reprompt interval has passed.
					    	App.setPrefLong("showLeaveReviewPrompt", 0);
					    	App.setPrefLong("lastReviewPromptResult", 1);
					    	App.setPrefLong("lastReviewVersion", Utility.getVersionCode(getContext()));
							if (App.DB != null)
								App.DB.checkCommitPrefs(true);
							
							final Intent intent = AboutActivity.getAppStoreIntent(getContext());
							startActivity(intent);
					    }
					});
			        
			    	builderAlert.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() 
			    	{
					    public void onClick(DialogInterface dialog, int which) 
					    {
					    	App.setPrefLong("showLeaveReviewPrompt", 0);
					    	App.setPrefLong("lastReviewPromptResult", 2);
					    	App.setPrefLong("lastReviewVersion", Utility.getVersionCode(getContext()));
							if (App.DB != null)
								App.DB.checkCommitPrefs(true);
					    }
					});
			    	
			        builderAlert.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() 
			        {
					    public void onClick(DialogInterface dialog, int which) 
					    {
					    	App.setPrefLong("lastReviewPromptResult", 3);
							if (App.DB != null)
								App.DB.checkCommitPrefs(true);
					    }
					});
			    	
			        builderAlert.show();
				}
			}
		}
	}
	
	protected void onLeaveReview()
	{
		final Intent intent = AboutActivity.getAppStoreIntent(getContext());
		startActivity(intent);
	}

	/** Show the TTS (Text To Speech) dialog
	 */
	protected void showTTSDialog()
	{
		// The dialog is not requested once the activity is finishing.
		if (!isFinishing())
			showDialog(5889021);
	}

	//
	// Category Filter
	//
	protected void loadCategoryFilter()
	{
		// Override this and set m_sCategoryFilter to a valid filter to use category filter
		m_sCategoryFilter = null;
	}

	protected String getCategoryFilter()
	{
		// A null filter and the localized "all categories" name are both saved back into the field
		// as "*". Later reads then see the normalized value.
		if (m_sCategoryFilter == null)
			m_sCategoryFilter = "*";

		if (m_sCategoryFilter.equalsIgnoreCase(getString(R.string.all_categories)))
			m_sCategoryFilter = "*";

		if (m_sCategoryFilter != null && m_sCategoryFilter.contains(";" + getAlternateAstrisk() + ";"))
		{	// Return the alternate asterisk as * without changing the stored filter
			// Only an alternate asterisk that has a semicolon on each side is rewritten. The
			// stored field keeps the alternate form.
			return m_sCategoryFilter.replace(";" + getAlternateAstrisk() + ";", ";*;");
		}

		return m_sCategoryFilter;
	}
	
	/** Return the first category in the category filter
	 */
	protected String getFirstCategoryFilter()
	{
		return Categories.getFirstCategory(getCategoryFilter());
	}

	public String[] getCategoryFilters()
	{
		return getCategoryFilters(getCategoryFilter());
	}
	
	public static String[] getCategoryFilters(String sCategoryFilter)
	{
		return CL_Tables.listToArray(sCategoryFilter, ";");
	}

	/** Return an array of category strings excluded in the filter instead of the included.
	 *  This will return null if the category filter is set to all.
	 */
	public String[] getExcludedCategoryFilters()
	{
		if (getCategoryFilter().equalsIgnoreCase("*"))
			return null;

		// m_cCategoryInfoArray must be set before this is called with any filter other than "*".
		String[] sIncludedCategories = getCategoryFilters();
		ArrayList<String> cList = new ArrayList<String>();
		HashMap<String, Boolean> cMap = new HashMap<String, Boolean>();
		boolean bInverse = true;

		for (String sCategory : sIncludedCategories)
		{
			if (sCategory.equalsIgnoreCase("-"))
				bInverse = false;

			// Keys are uppercased so that matching against category names is case-insensitive.
			cMap.put(sCategory.toUpperCase(), true);
		}

		// Now that we have the map, go through all of the categories and add back the ones that are excluded
		for (ClSqlDatabase.CategoryInfo cInfo : m_cCategoryInfoArray)
		{
			boolean bInclude = true;

			// Categories with a nonzero special code are never returned as excluded.
			if (cInfo.m_iSpecialCode != 0)
				continue; // Ignore special categories

			if (cMap.containsKey(cInfo.m_sName.toUpperCase()))
				bInclude = false;

			if (bInclude)
				cList.add(cInfo.m_sName);
		}

		// "-" is returned as excluded only when the filter does not include it itself.
		if (bInverse)
			cList.add("-"); // "-" was not in the filter, so it is excluded as well

		return (String[])cList.toArray(new String[cList.size()]);
	}

	//
	// Event/Task
	//
	protected void onSmsMmsSyncEnd()
	{
		Log.d(TAG, "onSmsMmsSyncEnd()");
		dismissGenericProgress();
	}
	
	protected void showPromptToCreateEventOrTask(final HistoryEditActivity.PromptToAddEventTaskCallback cListener)
	{
		Log.d(TAG, "showPromptToCreateEventOrTask()");
		
		if (isFinishing())
		{
			Log.d(TAG, "showPromptToCreateEventOrTask() failed, isFinishing() is true");
			return;
		}
		
        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setTitle(com.zaldanix.clusbsync.R.string.app_name);
        adb.setMessage(com.zaldanix.clusbsync.R.string.create_followup);
        
        adb.setPositiveButton(com.zaldanix.clusbsync.R.string.Event, new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int which) 
        	{
        		onCreateFollowupEvent();
				// Event and Task both report 2 to the listener, and None reports 0. The listener
				// may be null.
				if (cListener != null)
					cListener.onComplete(2);
        	}
        });
        adb.setNeutralButton(com.zaldanix.clusbsync.R.string.Task, new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int which) 
        	{
        		onCreateFollowupTask();
				if (cListener != null)
					cListener.onComplete(2);
        	}
        });
        adb.setNegativeButton(com.zaldanix.clusbsync.R.string.None, new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int which) 
        	{
				if (cListener != null)
					cListener.onComplete(0);
        	}
        });
       
        adb.show();
	}
	
	protected void onCreateFollowup()
	{
		showPromptToCreateEventOrTask(null);
	}

	//
	// Speech Recognition
	//
	protected boolean useSpeechRecognition()
	{
		App.getPrefLong(getContext(), "voiceCommandsDejaOffice");
		return false;
	}
	
	protected boolean isPermissionEnabled(String sPermission)
	{
        PackageManager pm = getPackageManager();
        // A result of 0 is PackageManager.PERMISSION_GRANTED. Any other result counts as not
        // granted.
        if (pm.checkPermission(sPermission, getPackageName()) != 0)
        	return false;
		
		return true;
	}
	
	/** Returns true if the command was processed
	 */
	protected boolean onSpeechResults(String sSpeechResults)
	{
		boolean bProcessed = false;
		
		if (SpeechRecognition.m_cVoiceHelper != null) 
		{	// See if its a simple command that we can handle locally
			VoiceCommand cCommand = VoiceCommand.parse(sSpeechResults);
			if (cCommand != null)
				bProcessed = processVoiceCommand(cCommand);
			
			// Commands this activity handles itself take priority. The shared voice helper is
			// tried only when the local handler declines.
			if (cCommand != null && !bProcessed)
				bProcessed = SpeechRecognition.m_cVoiceHelper.processCommand(cCommand);

			if (bProcessed)
			{
				Log.d(TAG, "onSpeechResults() processCommand(" + sSpeechResults + ") successful");
				
				// cCommand is non-null here because bProcessed can only become true after a
				// successful parse.
				if (cCommand.getAction() == 1)
					onRecordAdded(cCommand.getType());
			}
			else
				Log.d(TAG, "onSpeechResults() processCommand(" + sSpeechResults + ") failed");
		}
		else
			Log.d(TAG, "onSpeechResults() ignoring, voice helper not allocated");

		return bProcessed;
	}
	
	protected void checkAndLaunchSpeechRecognition()
	{
		if (useSpeechRecognition())
		{
			showProgress(false);
			
			// Create a listener for this activity
			SpeechRecognition.SpeechRecognitionListener cListener = new SpeechRecognition.SpeechRecognitionListener(getContext())
			{
				@Override
				public void onVoiceResults(ArrayList<String> cVoiceResults, float[] fConfidenceScores, 
											boolean bFinal, String sSpeechResults, long lSpeechPoints)
				{
					super.onVoiceResults(cVoiceResults, fConfidenceScores, bFinal, sSpeechResults, lSpeechPoints);
					
					if (bFinal)
					{
						// Only the first result is used, both for final and for partial results.
						if (cVoiceResults != null && cVoiceResults.size() > 0)
							BaseActivity.this.onSpeechResults(cVoiceResults.get(0));
					}
					else
					{
						if (cVoiceResults != null && cVoiceResults.size() > 0)
							BaseActivity.this.onPartialSpeechResults(cVoiceResults.get(0));
					}
				}
	
				@Override
				public void showProgress(boolean bShowProgress)
				{
					super.showProgress(bShowProgress);
					BaseActivity.this.showProgress(bShowProgress);
				}
				
				@Override
				public void updateSpeechPoints(int iPoints)
				{
					super.updateSpeechPoints(iPoints);
					BaseActivity.this.onSpeechPoints(iPoints);
				}
			};

			// When recognition is not running, any leftover session is closed before a new one
			// starts. When it is running, only the listener is swapped so that results reach this
			// activity.
			if (!SpeechRecognition.isSpeechRecognitionStarted())
			{
				SpeechRecognition.closeSpeechRecognition();
				SpeechRecognition.startSpeechRecognition(getContext(), cListener);
			}
			else
			{
				SpeechRecognition.setSpeechRecognitionListener(cListener);
			}

			// When the system search dialog closes, recognition is set up again for this activity.
			SearchManager cSearchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
			if (cSearchManager != null)
				cSearchManager.setOnDismissListener(new SearchManager.OnDismissListener() 
				{
					public void onDismiss() 
					{
					    Log.d(TAG, "Search completed, restarting speech recognition");

					    checkAndLaunchSpeechRecognition();
					}
				});
		}
		else
		{
			if (SpeechRecognition.isSpeechRecognitionStarted())
				SpeechRecognition.closeSpeechRecognition();
		}
	}
	
	protected void onRecordAdded(int iRecordType)
	{
		if (iRecordType == 2)
			onCalendarRefresh();
	}
	
	/** User tapped on the Listening icon... Change the listening state
	 * 
	 */
	public void onListening()
	{
		setListening(!isListening());
	}
	
	protected void setListening(boolean bListen)
	{
		// When recognition has not started, this does nothing, and the titlebar icon stays as it
		// is.
		if (SpeechRecognition.isSpeechRecognitionStarted())
		{
			if (!bListen)
				SpeechRecognition.pauseSpeechRecognition();
			else
				SpeechRecognition.resumeSpeechRecognition();
		
			updateListeningTitlebarIcon(bListen);
		}
	}
	
	protected void updateListeningTitlebarIcon(boolean bListen)
	{
		// Layouts use either of two spellings for the titlebar ID, so both are tried.
		LinearLayout llTitlebar = (LinearLayout)findViewById(R.id.linearLayoutTitle);
		if (llTitlebar == null)
			llTitlebar = (LinearLayout)findViewById(R.id.LinearLayoutTitle);
		if (llTitlebar != null)
			TitleBarHelper.setListeningIcon(getContext(), llTitlebar, bListen);
	}
	
	protected boolean isListening()
	{
		return (SpeechRecognition.isSpeechRecognitionStarted() && !SpeechRecognition.isSpeechRecognitionPaused());
	}

	//
	// Titlebar
	//
	public void showProgress(boolean bShow)
	{
		showProgress(bShow, 4);
	}
	
	protected void showProgress(boolean bShow, int iProgressType)
	{
		// Layouts use either of two spellings for the titlebar ID, so both are tried. With neither
		// present, the request is only logged.
		LinearLayout llTitlebar = (LinearLayout)findViewById(R.id.linearLayoutTitle);
		if (llTitlebar == null)
			llTitlebar = (LinearLayout)findViewById(R.id.LinearLayoutTitle);
		if (llTitlebar != null)
			TitleBarHelper.showProgress(getContext(), llTitlebar, bShow, iProgressType);
		else
			Log.d(TAG, "showProgress() failed, no layout found");
	}
	

	protected String getCategoryNameBySpecialCode(int iSpecialCode)
	{
		if (App.DB != null)
			return App.DB.getCategoryNameBySpecialCode(iSpecialCode);
		
		return null;
	}
	
	protected boolean isCategoryNameAllCategories(String sCategoryName)
	{
		boolean bAllCategories = false;
		// A null name counts as all categories. Because of that short-circuit, sCategoryName is
		// non-null in the check below.
		if (sCategoryName == null || sCategoryName.equalsIgnoreCase("*") || sCategoryName.equalsIgnoreCase(getString(R.string.all_categories)))
			bAllCategories = true;

		if (!bAllCategories)
		{
			// The database may name the all-categories entry differently from the string resource.
			// A missing database yields null here, and null never matches.
			String sAllCategoriesName = getCategoryNameBySpecialCode(90);
			if (sAllCategoriesName != null && sCategoryName.equalsIgnoreCase(sAllCategoriesName))
				bAllCategories = true;
		}

		return bAllCategories;
	}
	
	protected boolean processVoiceCommand(VoiceCommand cCommand)
	{
		boolean bProcessed = false;
		
		if (cCommand != null)
		{
			if (cCommand.getAction() == 6) 
			{
				// The close command applies when it targets app 0, app 1 or this activity's own
				// voice ID.
				if (cCommand.getApp() == 0 || cCommand.getApp() == 1 || cCommand.getApp() == getVoiceCommandAppID())
				{
					onVoiceCommandClose();
					bProcessed = true;
				}
			}
		}
		
		return bProcessed;
	}
	
	protected void onVoiceCommandClose()
	{
		finish();
	}
	
	@Override
	public void onWindowFocusChanged(boolean bHasFocus)
	{
		super.onWindowFocusChanged(bHasFocus);
	}

	// 
	// Multi-select category filter
	//

	protected boolean isCategoryFilterMultiSelect()
	{
		return (App.getPrefLong(getContext(), "categoryFilterMultiSelect") == 1) ? true : false;
	}

	//
	// Google Maps
	//
	
	protected boolean isGooglePlayServicesAvailable()
	{
		return App.isGooglePlayServicesAvailable(getContext());
	}
	
	protected void showMapLocations(ArrayList<PlacesAutocomplete.PlacesEntry> cMapLocations)
	{
		if (isGooglePlayServicesAvailable())
			showMapLocationsWithGooglePlay(cMapLocations);
		else
			showMapLocationsNoGooglePlay(cMapLocations);
	}
	
	protected void showMapLocationsWithGooglePlay(ArrayList<PlacesAutocomplete.PlacesEntry> cMapLocations)
	{
		Intent intent = new Intent(getContext(), GoogleMapActivity.class);
		Bundle bundle = new Bundle();
		
		Log.d(TAG, "showMapLocationsWithGooglePlay()");

		if (cMapLocations == null || cMapLocations.size() == 0)
		{
			Log.d(TAG, "showMapLocationsWithGooglePlay() skipping display, no records in list");
			
			return;
		}
		
		Iterator<PlacesAutocomplete.PlacesEntry> iterator = cMapLocations.iterator();
		PlacesAutocomplete.PlacesEntry address;
		while (iterator.hasNext())
		{
			address = iterator.next();
			// An entry whose latitude and longitude are both 0 is treated as having no coordinates
			// and is skipped. If every entry is skipped, the map still opens with an empty bundle.
			if (address.DetailLatitude != 0 || address.DetailLongitude != 0)
				GoogleMapActivity.addLocationToBundle(
					bundle, address.DetailLatitude, address.DetailLongitude, address.DetailName, 
					address.DetailFormattedAddress, address.MapColorHue, address.DetailCompany, 
					address.DetailPhoneNumber, address.DetailPhoneNumberLabel);
		}
		
		intent.putExtra(GoogleMapActivity.EXTRA_LOCATIONS, bundle);
				
		startActivity(intent);
	}
	
	protected void showMapLocationsNoGooglePlay(final ArrayList<PlacesAutocomplete.PlacesEntry> arrayPlaces)
	{
		int iWidth = 0;
		int iHeight = 0;
		int iScale = 1;
		DisplayMetrics dMetrics = App.getDisplayMetrics(getContext());

		Log.d(TAG, "showMapLocationsNoGooglePlay()");

		if (arrayPlaces == null || arrayPlaces.size() == 0)
		{
			Log.d(TAG, "showMapLocationsNoGooglePlay() skipping display, no records in list");
			
			return;
		}
		
		// On dense screens half the pixel size is requested, with scale 2. For example, 1080x1920
		// at density 3.0 asks for 540x960 at scale 2.
		if (dMetrics.density >= 1.5)
			iScale = 2;
		
		iHeight = dMetrics.heightPixels / iScale;
		iWidth = dMetrics.widthPixels / iScale;
		
		if (arrayPlaces != null && arrayPlaces.size() > 0)
		{
			showGenericProgress(getString(com.zaldanix.clusbsync.R.string.retrieving_data), -1);
			PlacesAutocomplete.getMap(arrayPlaces, iWidth, iHeight, iScale, 0, new Inet.InetCallback() 
	        {
				@Override
				public void onComplete(final byte[] cbData) 
				{
					// The map callback may arrive off the UI thread, so the result is posted to
					// m_handler. m_handler must already be non-null when this runs.
					BaseActivity.this.m_handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (cbData != null)
								Log.d(BaseActivity.this.TAG, "getMap() retrieved " + cbData.length + " bytes");
							else
								Log.d(BaseActivity.this.TAG, "getMap() failed");
							
							BaseActivity.this.dismissGenericProgress();
							
							if (cbData != null)
								BaseActivity.this.showImageActivity(cbData, BaseActivity.this.getImageLabelsFromPlacesEntries(arrayPlaces));
							else
								DejaLink.toastMessage(BaseActivity.this.getContext(), BaseActivity.this.getString(R.string.failed_to_retrieve_map));
							
							// Usage is updated whether the map download succeeded or failed.
							BaseActivity.this.updatePlacesAPIUsage();
						}
					});
				}
			});
		}
	}
	
	private JSONArray getImageLabelsFromPlacesEntries(final ArrayList<PlacesAutocomplete.PlacesEntry> arrayPlaces)
	{
		if (arrayPlaces == null || arrayPlaces.size() == 0)
			return null;
		
		JSONArray jsonLabels = new JSONArray();
		// One label is added per entry, in list order, including entries that have no coordinates.
		for (PlacesAutocomplete.PlacesEntry entry : arrayPlaces) 
		{
			jsonLabels.put(ImageActivity.createLabel(entry.MapLabel, entry.DetailName, 
					PlacesAutocomplete.PlacesEntry.getColorRGB(entry.MapColor)));
		}
		
		return jsonLabels;
	}
	
	public interface CheckAndPromptForLocationFillCallback
	{
		/** Fill out the location information.
		 */
		public void fillLocationInfo(FillLocationCallback callback);
		
		/** Show the map for the given record and location
		 */
		public void onShowMap(long lRecordID, GpsHelper.GpsLocation location);
		
		public boolean useSourceLocationPrompt();
		
		/** Return the number of cursors available through getCursor().
		 */
		public int getCursorCount();
		
		/** Return a cursor to the records we want to fill out addresses on.
		 */
		public Cursor getCursor(int iIndex);
		
		public ArrayList<GenericOptionList.GenericOption> getOptions();
	}
	
	protected boolean checkAndPromptForLocationInfo(final CheckAndPromptForLocationFillCallback callback)
	{
		
		if (callback == null)
			return false;
		
		// The Places quota is checked first, so no GPS or cursor work happens once the quota is
		// used up.
		if (!PlacesAutocomplete.checkPlacesAPIQuota(getContext(), true))
			return false;
		
		LocationManager cLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		GpsHelper.GpsLocation cLocation = GpsHelper.getCurrentLocation(getContext());
		if (cLocationManager != null && cLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			if (cLocation != null) 
			{	// Count the records that need location info
				int iRecords = 0;
				int iCursorCount = callback.getCursorCount();
				
				for (int i=0; i<iCursorCount; i++)
				{
					Cursor c = callback.getCursor(i);
					if (c != null)
					{
						iRecords = c.getCount();
						// Each cursor from the callback is closed here after its count is read.
						// Callers must not reuse it.
						c.close();
					}
				}
				
				// This returns true whenever records exist, even if the activity is finishing and
				// no dialog is shown. With zero records it goes straight to the nearby-location
				// chooser and returns false.
				if (iRecords > 0)
				{
					if (!isFinishing())
					{
				        AlertDialog.Builder builderAlert = new AlertDialog.Builder(getContext());
				        builderAlert.setTitle(R.string.app_name);
				        builderAlert.setMessage(Utility.getString(getString(R.string.prompt_for_location_retrieval_records), 
				        		Integer.toString(iRecords)));
				        builderAlert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
				        {
						    public void onClick(DialogInterface dialog, int which) 
						    {
						    	startFillLocationInfo(callback);
						    }
				        });

				    	builderAlert.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() 
				    	{
						    public void onClick(DialogInterface dialog, int which) 
						    {
						    	showChooseMapNearbyLocation(callback);
						    }
						});
				    	
				        builderAlert.show();
					}
					
					return true;
				}
		    	else
		    		showChooseMapNearbyLocation(callback);
			}
			else
			{
				Log.d(TAG, "checkAndPromptForLocationInfo() current GPS location is unknown");
				if (!isFinishing())
					Toast.makeText(getContext(), getString(R.string.error_current_gps_location_unknown), Toast.LENGTH_LONG).show();
				return false;
			}
		}
		else
		{
			Log.d(TAG, "checkAndPromptForLocationInfo() failed, GPS is disabled");
	        if (!isFinishing())
	        {
				AlertDialog.Builder builderGPS = new AlertDialog.Builder(getContext());
				builderGPS.setTitle(R.string.app_name);
	            builderGPS.setMessage(R.string.error_gps_disabled);
	            builderGPS.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
	            {
					public void onClick(DialogInterface dialog, int which) 
					{
	   	                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	                    startActivity(i);
					}
				});
	            // A null listener means Cancel only dismisses the dialog.
	            builderGPS.setNegativeButton(R.string.Cancel, null);
				builderGPS.show();
	        }
		}
		
		return false;
	}
}
