package com.zaldanix.clusbsync;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.sync.AndroidSyncService;
import com.zaldanix.clusbsync.sync.CalendarSync;
import com.zaldanix.clusbsync.sync.CloudSync;
import com.zaldanix.clusbsync.sync.ContactsSyncInterface;
import java.util.ArrayList;
import java.util.Hashtable;

public class DejaLink extends BaseActivity implements TitleBarHelper.TitleBar
{
	public long mPref_Sync = 0;
	public long mPref_PcBuildNum = 0;
	
	public ContactsSyncInterface mContactsSync = null;
	public CalendarSync          mCalendarSync = null;
	
	private final Handler mMainHandler = new Handler(new HandlerCallback());
	
    private boolean m_bSyncing = false;
    private boolean m_bCanceledSync = false;
    
    public String mConduitsStr = "";
    public String mPurgeStr = "";
    
    public long mDefaultCalendarId = 0;
    private boolean m_bSyncContacts = false;         // If true we are syncing contacts
    private Hashtable<String,ClSqlDatabase.CategoryInfo> m_hashCategoriesToColor = null;
    
    /**
     * Set at the start of each conduit's part of syncUSBThread.
     */
    private int m_iSyncingConduit = 0;     // 1 = Contacts, 2 = Calendar
    
    private boolean m_bIsPCSync = false;
    private boolean m_bWaitingOnWPDSync = false;
    /**
     * Starts true, so onEndOfUSBSync is skipped until something clears this flag.
     */
    private boolean m_bCompletedUSBSync = true;  // If true then we have already run onEndOfUSBSync()
    
	public static boolean sUseBuiltInCalendar;
    
    /**
     * Builds the today summary from the counts of events and tasks. It picks the string for both,
     * events only or tasks only, and returns an empty string when both are zero.
     */
    private String getTodayShortInfoPlanPlus()
    {
    	int iTaskCount = 0;
    	int iEventCount = 0;
    	
		// Private records are included only when m_bHidePrivate is false.
		ArrayList<Record> theRecords = Record.getTodayList(getContext(), !m_bHidePrivate, false, null);
		if ( theRecords != null )
		{
			for ( Record theRecord : theRecords )
			{
				if ( theRecord instanceof Record.Event )
					iEventCount++;
				if ( theRecord instanceof Record.Task )
					iTaskCount++;
			}
		}

		if ( iEventCount > 0 && iTaskCount > 0 )
			return Utility.getString(getString(R.string.today_short_info_both), Integer.toString(iEventCount), Integer.toString(iTaskCount));
		else if ( iEventCount > 0 )
			return Utility.getString(getString(R.string.today_short_info_appointments), Integer.toString(iEventCount));
		else if ( iTaskCount > 0 )
			return Utility.getString(getString(R.string.today_short_info_tasks), Integer.toString(iTaskCount));
		else
			return "";
    }    
	
	public static Intent getLaunchIntent(Context theContext) 
	{
		return new Intent(theContext, DejaLink.class);
	}
	
	/**
	 * Only PlanPlus shows this menu. Both choices sync, but choice 0 first sets the handheld and
	 * cloud reread flags so all data is read again.
	 */
	protected void onLongClickSyncPlanPlus()
	{
		if (App.isPlanPlus(getContext()))
		{
			ArrayList<GenericOptionList.GenericOption> options = new ArrayList<>();
			options.add(new GenericOptionList.GenericOption(0L, getString(R.string.action_reread_all_data)));
			options.add(new GenericOptionList.GenericOption(1L, getString(R.string.Sync)));
			showGenericSelection(options, null, false, new SelectionDlgCallback()
			{
				@Override
				public void onResult(ArrayList<Object> selections, boolean[] listItemsChecked, int flags)
				{
					// Only the first selection is used. An empty list does nothing.
					if ( selections != null && selections.size() > 0)
					{
						GenericOptionList.GenericOption selectedOption = (GenericOptionList.GenericOption)selections.get(0);
						if ( selectedOption.m_lID == 0 )
						{
							App.DB.setPrefLong("planPlusRereadHH", 1);
							App.DB.setPrefLong("planPlusRereadCloud", 1);
						}
						
						Log.d("DejaLink", "onLongClickSyncPlanPlus() user long clicked sync button");
						onClickSync();
					}
				}

				@Override
				public void onCancel()
				{
				}
			});
		}
	}
	
	@Override
	protected int getActivityBackgroundColor()
	{
		if(App.useInterfaceV4OrHigher(getContext())){
			return App.Colors.ColorMainScreenBackground;
		}
		return super.getActivityBackgroundColor();
	}
	
	@Override
	protected boolean isUSBSyncing()
	{
		return m_bSyncing;
	}
	
	/**
	 * The view is shown only for sync type 8. A nonzero subscription status shows the server
	 * message as HTML, clickable only when a nonblank URL is stored. With status 0, a paid date
	 * above 0 shows the paid-through date. Any other case hides the view.
	 */
	private void updateSyncResponseText()
	{
		TextView tvSyncResponseText = (TextView)findViewById(R.id.TextViewSyncResponse);
		if ( tvSyncResponseText == null  )
			return;
		
		if ( App.getPrefLong("syncType") != 8 )
		{
			findViewById(R.id.TextViewSyncResponse).setVisibility(View.GONE);
			return;
		}
		
		int iStatus = (int)App.getPrefLong("cloudSubscriptionStatus");
		String strMessage = App.getPrefStr("cloudSubscriptionMessage");
		String strURL = App.getPrefStr("cloudSubscriptionURL");
		String strExpirationDate = App.getPrefStr("cloudSubscriptionPaid");
		long lConvertedDate = CloudSync.convertPaidDate(strExpirationDate);
		
		if ( iStatus != 0 )
		{
			if ( strMessage != null && strMessage.trim().length() > 0)
			{
				tvSyncResponseText.setText(Html.fromHtml(strMessage));
				tvSyncResponseText.setVisibility(View.VISIBLE);
				enableSyncResponseClick((strURL != null && strURL.trim().length() > 0)); 
				return;
			}
			
			tvSyncResponseText.setVisibility(View.GONE);
			return;
		}
		else if ( lConvertedDate > 0 )
		{
			strMessage = Utility.getString(getString(R.string.dejacloud_paidthrough_date), ClxSimpleDateFormat.getDateFormat(getContext()).format(lConvertedDate));
			tvSyncResponseText.setText(strMessage);
			tvSyncResponseText.setVisibility(View.VISIBLE);
			return;
		}
		
		tvSyncResponseText.setVisibility(View.GONE);
	}
	
	/**
	 * Disabling removes both the click listener and the button background, where resource 0 means
	 * no background.
	 */
	private void enableSyncResponseClick(boolean bEnable)
	{
		TextView theView = (TextView)findViewById(R.id.TextViewSyncResponse);
		if (theView != null)
		{
			if ( bEnable )
			{
				theView.setOnClickListener(new View.OnClickListener()
				{
		            public void onClick(View v)
		            {
		            	onSyncResponseClick();
		            }
				});
	
				theView.setBackgroundResource(R.drawable.button_selector);
			}
			else
			{
				theView.setOnClickListener(null);
				theView.setBackgroundResource(0);
			}
		}
	}
	
	private void onSyncResponseClick()
	{
		Log.d("DejaLink", "onSyncResponseClick()");

		String strURL = App.getPrefStr("cloudSubscriptionURL");
		// A blank or null URL does nothing. A failure to launch a viewer is logged and not thrown.
		if ( strURL != null && strURL.trim().length() > 0 )
		{
			try 
			{
	    		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL)); 
	    		getContext().startActivity(i);
			} 
			catch (Exception e)
			{
				Log.e("DejaLink", "onSyncResponseClick()", e);
			}
		}
	}
	
	private void updateBuildNumber()
	{
		TextView theTextView = (TextView)findViewById(R.id.textViewBuildNumber);
		if ( theTextView != null )
		{
			theTextView.setText(App.getAppName(getContext(), true, true));
		}
	}
	
	private void updateRecordCounts()
	{
		new UpdateRecordCountsTask(this).execute();
	}
	
	/**
	 * Returns null when the database or context is null, or when every count is zero. With 12
	 * contacts and 3 events, portrait shows two lines of label and count, and landscape shows one
	 * comma-separated line.
	 */
	private static String getRecordCountString(Context context)
	{
	    if ( App.DB == null )
	    	return null;
		
		String strRecordCounts = null;
		if ( context == null )
			return null;
		
		try 
		{
			String strCondition = "clxdeleted = ?"; 
			String[] arrConditionArgs = {"0"};
			long lContactCount = App.DB.getRecordCount("contacts", strCondition, arrConditionArgs);

			long lEventCount = App.DB.getRecordCount("calendar", strCondition, arrConditionArgs);
			
			long lTaskCount = 0;
			long lMemoCount = 0;
			long lJournalCount = 0;
			long lExpenseCount = 0;
			long lDealCount = 0;
			
			// UI mode 5 counts only contacts and events. All other counts stay 0 and are left out.
			if ( App.getUIMode() != 5 )
			{
				lTaskCount = App.DB.getRecordCount("tasks", strCondition, arrConditionArgs);
				
				lMemoCount = App.DB.getRecordCount("memos", strCondition, arrConditionArgs);
				
				// Journal and expense counts are shown only when their feature preferences are on.
				if ( App.getPrefBool("useDejaJournal") ) 
					lJournalCount = App.DB.getRecordCount("history", strCondition, arrConditionArgs);

				if ( App.getPrefBool("useDejaExpense") ) 
					lExpenseCount = App.DB.getRecordCount("expenses");
				
				lDealCount = App.DB.getRecordCount("deals", strCondition, arrConditionArgs);
			}
				
			if ( strRecordCounts == null )
				strRecordCounts = "";
			
			if ( !App.isLandscape(context) )
			{
				if ( lContactCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += "\n";
					strRecordCounts += context.getString(R.string.contacts) + ": " + Long.toString(lContactCount);
				}
	
				if ( lEventCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += "\n";
					strRecordCounts += context.getString(R.string.Events) + ": " + Long.toString(lEventCount);
				}
	
				if ( lTaskCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += "\n";
					strRecordCounts += context.getString(R.string.option_tasks) + ": " + Long.toString(lTaskCount);
				}
	
				if ( lMemoCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += "\n";
					strRecordCounts += context.getString(R.string.memos) + ": " + Long.toString(lMemoCount);
				}
	
				if ( lJournalCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += "\n";
					strRecordCounts += context.getString(R.string.history) + ": " + Long.toString(lJournalCount);
				}
	
				if ( lExpenseCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += "\n";
					strRecordCounts += context.getString(R.string.expense) + ": " + Long.toString(lExpenseCount);
				}
				
				if ( lDealCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += "\n";
					strRecordCounts += context.getString(R.string.app_name_deals) + ": " + Long.toString(lDealCount);
				}
			}
			else
			{
				if ( lContactCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += ", ";
					
					String strContactCount = null;
					// Landscape uses the singular format only for a count of exactly 1 and the
					// plural format otherwise.
					if ( lContactCount == 1 )
						strContactCount = context.getString(R.string.contact_count); 
					else
						strContactCount = context.getString(R.string.contacts_count);
						
					strRecordCounts += Utility.getString(strContactCount, Long.toString(lContactCount));
				}

				if ( lEventCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += ", ";
					
					String strEventCount = null;
					if ( lEventCount == 1 )
						strEventCount = context.getString(R.string.event_count); 
					else
						strEventCount = context.getString(R.string.events_count);
					
					strRecordCounts += Utility.getString(strEventCount, Long.toString(lEventCount));
				}

				if ( lTaskCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += ", ";

					String strTaskCount = null;
					if ( lTaskCount == 1 )
					{
						strTaskCount = context.getString(R.string.task_count);
					}
					else
					{						
						strTaskCount = context.getString(R.string.tasks_count);
					}
						
					strRecordCounts += Utility.getString(strTaskCount, Long.toString(lTaskCount));
				}

				if ( lMemoCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += ", ";

					String strMemoCount = null;
					if ( lMemoCount == 1 )
					{
						strMemoCount = context.getString(R.string.memo_count);
					}
					else
					{
						strMemoCount = context.getString(R.string.memos_count);
					}

					strRecordCounts += Utility.getString(strMemoCount, Long.toString(lMemoCount));
				}

				if ( lJournalCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += ", ";

					String strJournalCount = null;
					if ( lJournalCount == 1 )
					{
						strJournalCount = context.getString(R.string.journal_count);
					}
					else
					{												
						strJournalCount = context.getString(R.string.journals_count);
					}

					strRecordCounts += Utility.getString(strJournalCount, Long.toString(lJournalCount));
				}

				if ( lExpenseCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += ", ";

					String strExpenseCount = null;
					if ( lExpenseCount == 1 )
					{
						strExpenseCount = context.getString(R.string.expense_count);
					}
					else
					{
						strExpenseCount = context.getString(R.string.expenses_count);
					}

					strRecordCounts += Utility.getString(strExpenseCount, Long.toString(lExpenseCount));
				}
				
				if ( lDealCount > 0 )
				{
					if ( strRecordCounts.length() > 0 )
						strRecordCounts += ", ";

					String strDealCount = null;
					if ( lDealCount == 1 )
					{
						strDealCount = context.getString(R.string.deal_count);
					}
					else
					{
						strDealCount = context.getString(R.string.deals_count);
					}

					strRecordCounts += Utility.getString(strDealCount, Long.toString(lDealCount));
				}
			}
		}
		catch (Exception ex)
		{
			Log.e("DejaLink", "getRecordCountString()", ex);
		}

		// An empty result, from zero counts everywhere, is returned as null.
		if ( strRecordCounts != null && strRecordCounts.length() == 0 )
			strRecordCounts = null;
			
		return strRecordCounts;
	}
	
	/**
	 * The font color starts as -1 (Color.WHITE) and becomes black or white, chosen against the
	 * status bar color, only when the white-font luminosity setting is 5.
	 */
	private void initializeStatusBar()
	{
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayoutStatus);
		
		int iBackgroundColor = getResources().getColor(R.color.statusbarcolor_newinterface);
		boolean bColorIsLight = ColorSettings.isColorLight(iBackgroundColor);
		int iFontColor = -1;
		int iContrastColor = bColorIsLight ? Color.BLACK : Color.WHITE;
		
		// Use a font color that contrasts with the background
		if (Categories.getWhiteFontLuminosity() == 5)
		{
			iFontColor = iContrastColor;
		}
		
		// Interface V3 uses a transparent bar and returns before any text colors are set.
		if(App.useInterfaceV3(getContext())){
			if(linearLayout!=null){
				linearLayout.setBackgroundColor(Color.TRANSPARENT);
			}
			return;
		}
		
		if(linearLayout==null){
			return;
		}
		
		linearLayout.setBackgroundColor(iBackgroundColor);
		TextView tvLastSync = (TextView)findViewById(R.id.TextViewLastSync);
		if (tvLastSync != null)
		{
	        tvLastSync.setTextColor(iFontColor);
		}
		
		TextView tvRecordCounts = (TextView)findViewById(R.id.TextViewRecordCounts);
		if (tvRecordCounts != null)
		{
			tvRecordCounts.setTextColor(iFontColor);
		}
		
		TextView tvSyncPending = (TextView)findViewById(R.id.TextViewSyncChangesPending);
		if (tvSyncPending != null)
		{
			tvSyncPending.setTextColor(iFontColor);
		}
		
		TextView tvSyncResponse = (TextView)findViewById(R.id.TextViewSyncResponse);
		if (tvSyncResponse != null)
		{
			tvSyncResponse.setTextColor(iFontColor);
			tvSyncResponse.setLinkTextColor(getResources().getColor(R.color.link_color_on_blue));
			tvSyncResponse.setMovementMethod(LinkMovementMethod.getInstance());
			// Auto-linking is turned off so that only the links in the HTML message are clickable.
			tvSyncResponse.setAutoLinkMask(0);
			tvSyncResponse.setLinksClickable(true);
			tvSyncResponse.setClickable(true);
		}

		TextView tvBuildNumber = (TextView)findViewById(R.id.textViewBuildNumber);
		if (tvBuildNumber != null)
		{
			tvBuildNumber.setTextColor(iFontColor);
			
			if(App.useInterfaceV4OrHigher(getContext())){
				tvBuildNumber.setVisibility(View.VISIBLE);
			}
		}
		
		TextView tvXMPP = (TextView)findViewById(R.id.TextViewXMPP);
		if (tvXMPP != null)
		{
			tvXMPP.setTextColor(iFontColor);
		}		
		
		updateAllFonts(linearLayout);
	}
	
	/**
	 * The record counts are computed in a background task, so that line may update after the
	 * others.
	 */
	private void updateStatusBar()
	{
		updateSyncResponseText();
		updateBuildNumber();
		updateLastSyncTimeDisplay();
		updateRecordCounts();
		updateSyncChangesPending();
	}
	
	@Override
	protected void onExitConfirmed() 
	{
		super.onExitConfirmed();
		
		// Exiting stops any wait for a pending WPD sync.
		m_bWaitingOnWPDSync = false;
	}
	
	/**
	 * Posts message 4 to the main handler after a 100 ms delay instead of starting the sync
	 * directly.
	 */
	public void startAutoSyncDelayed()
	{
		Log.d("DejaLink", "startAutoSync()");
		
		Message theMessage = Message.obtain(mMainHandler, 4);
		mMainHandler.sendMessageDelayed(theMessage, 100);
	}

	/**
	 * Runs one sync pass off the UI thread. lHowToSync ends as -1 to add data, 0 to replace it or
	 * 1 for two-way. Any exception is logged and ends the pass, so the main handler gets no
	 * message 1.
	 */
	protected void syncUSBThread(int iAutoSyncFlag)
	{
        try
        {
    		Log.d("DejaLink", "sync() thread start");
    		Log.d("DejaLink", "autoSyncFlag: " + iAutoSyncFlag);

    		long lHowToSync = 0;
    		// On the emulator the log is cleared and a two-way sync never happens: flags 5 and 6
    		// add, all other flags replace.
    		if ( isEmulator() )
    		{
    			Log.clear();
    			if ( iAutoSyncFlag == 5 || iAutoSyncFlag == 6 )
    				lHowToSync = -1;		// Add data to database
    			else
    				lHowToSync = 0;			// Replace data in Database
    		}
    		else
    		{
				if (iAutoSyncFlag == 1)
				{
					lHowToSync = 0;			// Replace data in Database 
				}
				else
				{
					switch ( iAutoSyncFlag )
				    {
				    	case 5:
				    	case 6:
				    		lHowToSync = -1;		// Add data to database
				    		break;

				    	// Flag 2 replaces by default. It adds instead only when mPref_Sync is not
				    	// 1 and the PC build is 3087 or later; for example, build 3086 still
				    	// replaces.
				    	case 2:
				    		lHowToSync = 0;
				    		if ( mPref_Sync != 1 && mPref_PcBuildNum >= 3087 ) 
				    		{
				    			lHowToSync = -1;
				    		}

				    		break;

				    	case 8:
				    	case 9:
				    		lHowToSync = 0;
				    		break;

				    	// Flag 4 and any unlisted flag give a two-way sync.
				    	case 4:
				    	default:
				    		lHowToSync = 1;			// Two Way Sync
				    		break;
				    }
				}
    		}
    				
			int iCategoriesToAccounts = 0;
			if ( App.getPrefLong("syncCategoriesToAccounts", 0) == 1 )
				iCategoriesToAccounts = 1;

            int iSyncContactsToPC = 0;
    		// Contacts-to-PC defaults to on (1), while calendar-to-PC below defaults to off (0).
    		if ( App.getPrefLong(getContext(), "syncAndroidContactsToPC", 1) != 0 )
    			iSyncContactsToPC = 1;
    		
			int iSyncCalendarToPC = 0;
    		if ( App.getPrefLong(getContext(), "syncAndroidCalendarToPC", 0) != 0 )
    			iSyncCalendarToPC = 1;

    		// Categories and fake events are cleaned only for flags 4 and 1, before any conduit
    		// runs.
    		if ( (iAutoSyncFlag == 4 || iAutoSyncFlag == 1) && App.DB != null )
    		{
    			App.DB.cleanCategories(true, m_hashCategoriesToColor);
    			App.DB.cleanFakeEvents();
    		}

    		int iDidBackgroundSyncAlready = 0;
    		// Marks contacts as the current conduit. It changes to 2 only if the calendar branch
    		// below is entered.
    		m_iSyncingConduit = 1;		// 1 = Contacts
    		
    		if ( m_bSyncContacts && !m_bCanceledSync )
    		{
        		// Sync using the built in android contact sync
    			if ( iCategoriesToAccounts == 1 || iSyncContactsToPC == 1 )
    			{
    				// Two-way sync is not run here. A flag is set for the background service, and
    				// a follow-up auto sync is scheduled when this pass ends.
    				if ( lHowToSync == 1 )
    				{
    					// Two way sync, let the background sync service do it
                		AndroidSyncService.setFlagContactsToAndroid(true);
                		iDidBackgroundSyncAlready = 1;
    				}
    				else
    				{
        				// Only flag 9 passes true here.
        				boolean bUseFlag = (iAutoSyncFlag == 9);
                		// If the background service is already syncing, this waits for it to
                		// finish rather than running a second sync at the same time.
                		if ( !AndroidSyncService.isInstanceSyncing() )
                		{
                			mContactsSync.sync(lHowToSync, false /* bCleanDB */, m_bIsPCSync, bUseFlag);		       		            			
                		}
                		else
                		{
                    		Log.d("DejaLink", "Skipping native contact sync, already syncing");
                    		AndroidSyncService.waitForInstanceSync();
                		}
    				}
    			}
    			
    			// Unused pictures are removed only after a replace or two-way sync, never after an
    			// add.
    			if ( lHowToSync == 0 || lHowToSync == 1 )
    			{
            		// Clean up the Picture DB for two-way and replace sync
    				if ( App.DB != null )
    				{
        				App.DB.removeUnusedPictures();
    				}
    			}
        	}
    		
    		// iMode: 5 = Add Android Contacts
    		if ( iAutoSyncFlag == 5 )
    		{
    			Log.d("DejaLink", "sync() - importing android contacts");

    			// The backup is read before purge is cleared so that the earlier value, including
    			// null, is written back once the import finishes.
    			String strPurgeBackup = null;
    			if ( App.DB != null )
    				strPurgeBackup = App.DB.getPrefStr("purge", null);
    			
    			// Clear purge during the import, restored afterwards
    			if ( App.DB != null )
    				App.DB.setPrefStr("purge", "");

        		if ( !AndroidSyncService.isInstanceSyncing() )
        		{   			
        			mContactsSync.sync(lHowToSync, true /* bCleanDB */, false);
        		}
        		else
        		{
            		Log.d("DejaLink", "Skipping native contact sync, already syncing");
            		AndroidSyncService.waitForInstanceSync();
        		}
        		
        		if ( App.DB != null )
        			App.DB.setPrefStr("purge", strPurgeBackup);  
    		}
    		
			// This runs whether or not a contact sync ran, so mContactsSync must be non-null even
			// when contacts are not synced.
			mContactsSync.setSyncResult(true);
        	
    		App.setPrefLong("deviceOsVersion", App.GetSdkVersion());

			if ( sUseBuiltInCalendar )
			{
    			// The calendar runs only with a positive default calendar id and an uncanceled
    			// sync. It also needs calendar-to-PC or categories-to-accounts turned on.
    			if ( mDefaultCalendarId > 0 && !m_bCanceledSync )
    			{
    				mPurgeStr = App.getPrefStr("purge", "");

            		m_iSyncingConduit = 2;		// 2 = Calendar
    				if ( iSyncCalendarToPC == 0 && iCategoriesToAccounts == 0 )
    				{
    					Log.d("DejaLink", "Skipping CalendarSync, setting not enabled");
    				}
    				else
    				{
        				// As with contacts, two-way sync is left to the background service and
        				// only sets its flag.
        				if ( lHowToSync == 1 )
        				{
        					// Two way sync, let the background sync service do it
            		        AndroidSyncService.setFlagCalendarToAndroid(true);
            		        iDidBackgroundSyncAlready = 1;
                    		Log.d("DejaLink", "Setting flag for CalendarSync to sync later");
        				}
        				else
        				{
        		    		if ( !AndroidSyncService.isInstanceSyncing() )
        		    		{
        		    			mCalendarSync.sync(mDefaultCalendarId, lHowToSync, mConduitsStr, mPurgeStr, m_bIsPCSync);
        		    		}
        		    		else
        		    		{
        		        		Log.d("DejaLink", "Skipping native calendar sync, already syncing");
        		        		AndroidSyncService.waitForInstanceSync();
        		    		}
            			}
    				}
    			}
    			else
    			{
    				if ( mDefaultCalendarId <= 0 )
    					Log.d("DejaLink", "Skipping CalendarSync, no calendar id specified for sync");
    				else if ( m_bCanceledSync )
    					Log.d("DejaLink", "Skipping CalendarSync, sync was cancelled");
    			}
			}
			else
			{
				Log.d("DejaLink", "Skipping CalendarSync, not syncing to built in calendar");
			}

    		int iSTradSyncCompleted = 0;
    		// Flag 9 calls onEndOfUSBSync with false and the other listed flags call it with true.
    		// The m_bCompletedUSBSync guard keeps it from running twice.
    		if ( iAutoSyncFlag == 4 || iAutoSyncFlag == 1 || iAutoSyncFlag == 6 || iAutoSyncFlag == 8 || (iAutoSyncFlag == 9) )
    		{
    			boolean bAveragePCSync = true;
    			if ( iAutoSyncFlag == 9 )
    				bAveragePCSync = false;

    			// Only run onEndOfUSBSync() if it has not run yet
    			if ( !m_bCompletedUSBSync )
    			{
    				onEndOfUSBSync(bAveragePCSync);
    				iSTradSyncCompleted = 1;
    			}
			}

			Bundle extras = new Bundle();
    		extras.putLong("AutoSyncFlag", iAutoSyncFlag);
    		extras.putLong("HowToSync", lHowToSync);

    		// Message 1 is sent only when onEndOfUSBSync did not run in this pass, so the handler
    		// is not told twice that the sync ended.
    		if ( iSTradSyncCompleted == 0 )
    		{
				// Tell the main handler the sync thread is done
    			Message theMessage = Message.obtain(mMainHandler, 1);
    			theMessage.setData(extras);
    			mMainHandler.sendMessage(theMessage);
    		}
    			
        	// Reset value
    		m_bIsPCSync = false;
    		// Gives the background service 30000 ms (30 s) before the next auto sync picks up the
    		// flags set above.
    		if ( iDidBackgroundSyncAlready == 1 )
    		{
    			scheduleNextAndroidAutoSync(getApplicationContext(), 30000, "DejaLink.sync() end of usb sync");
    		}
    		
    		Log.d("DejaLink", "sync() thread end");
        }
        catch (Exception ex)
        {
			Log.e("DejaLink", "syncUSBThread()", ex);
        }
	}
}
