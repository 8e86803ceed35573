package com.zaldanix.clusbsync.activities;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationListener;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.settings.CloudSettingsActivity;
import com.zaldanix.clusbsync.dialogs.GenericOptionList.GenericOption;
import com.zaldanix.clusbsync.dialogs.GenericUrlDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.sync.CloudSync;
import com.zaldanix.clusbsync.sync.CloudSyncService;
import java.util.ArrayList;

public abstract class BaseActivity extends FragmentActivity implements LocationListener, TitleBarHelper.TitleBar
{
	public String TAG = "BaseActivity";
	
	protected GenericOption[] m_cSortByOpts;
	protected int m_iSelectedSortByOptionsIndex;
	protected GenericOption[] m_cSortByOpts2;
	protected int m_iSelectedSortByOptionsIndex2;
	protected long m_lGroupBy;
	protected long m_lGroupBySortOrder;
	private CloudSyncCallback m_cCloudCallback;
	
	  /**
	   * Maps a cloud sync result code to user feedback. The final else also covers any unlisted
	   * code, and falls back to the stored subscription status and message.
	   */
	  protected void onCloudSyncComplete(int iResult)
	  {
		  Log.d(TAG,"onCloudSyncComplete(" + iResult + ")");
		  showProgress(false);
		  
		  // These prefs are read up front but used only in the final fallback branch.
		  int iCloudSubscriptionStatus = (int) App.getPrefLong("cloudSubscriptionStatus");
		  String sCloudSubscriptionMessage = App.getPrefStr("cloudSubscriptionMessage");
		  String sCloudSubscriptionURL = App.getPrefStr("cloudSubscriptionURL");
		  
		  if(iResult == 0)
		  {
			  // Even a successful sync can carry a warning, which is shown only when it has a
			  // message.
			  if(CloudSync.iResultWarning > 0 && CloudSync.sResultMessage.length() > 0)
			  {
				  if(CloudSync.sResultUrl != null && CloudSync.sResultUrl.length() > 0)
					  showGenericUrlMessage(CloudSync.sResultMessage,null,CloudSync.sResultUrl,CloudSync.sResultUrl);
				  else
					  showGenericUrlMessage(CloudSync.sResultMessage,null,"","");
			  }
		  }
		  else if (iResult == 9000)
		  {
			  showMessage(getString(R.string.sync_result_canceled));
		  }
		  else if (iResult == 1)
		  {
			  Intent cIntent = new Intent(getContext(), CloudSettingsActivity.class);
			  String sUsernamePref = App.getPrefStr(getContext(), "cloudUsername");
			  
			  // Result 1 shows nothing when the username pref is null, empty or equal to "98a1".
			  if (sUsernamePref != null)
			  {
				  if (sUsernamePref != null && sUsernamePref.length() > 0 && !sUsernamePref.equalsIgnoreCase("98a1"))
				  {
					  String sResultMsg = null;
					  if(CloudSync.sResultMessage != null && CloudSync.sResultMessage.length() > 0)
						  sResultMsg = getString(R.string.dejacloud_error) + "\n" + CloudSync.sResultMessage;
					  
					  if(sResultMsg == null || sResultMsg.length() == 0)
					  {
				  		showMessage(getString(R.string.sync_result_invalidcredentials_cloud), cIntent);
					  }
					  else
						  showMessage(sResultMsg, cIntent);
				  }
			  }
		  }
		  else if (iResult == 9100)
		  {
			  showMessage(getString(R.string.invalid_owner_username_password));
		  }
		  else if (iResult == 3)
		  {
			  String sResultMsg = getString(R.string.sync_result_account_disabled_cloud);
			  String sSubscriptionMessage = App.getPrefStr("cloudSubscriptionMessage");
			  if(!Utility.isNullOrWhiteSpace(sSubscriptionMessage))
				  sResultMsg = sResultMsg + "\r\n\r\n" + sSubscriptionMessage;
			  
			  // fromHtml treats line breaks as plain whitespace, so they are turned into <br> to
			  // keep the paragraphs.
			  showMessage(Html.fromHtml(sResultMsg.replace("\r\n", "<br>")));
		  }
		  else if(iResult == 4)
		  {
			  showMessage(getString(R.string.sync_result_device_disabled_cloud));
		  }
		  else
		  {
			  if(CloudSync.sResultMessage != null && CloudSync.sResultMessage.length() > 0)
			  {
				  if(CloudSync.sResultUrl != null && CloudSync.sResultUrl.length() > 0)
					  showGenericUrlMessage(CloudSync.sResultMessage,null,CloudSync.sResultUrl,CloudSync.sResultUrl);
				  else
					  showMessage(CloudSync.sResultMessage);
			  }
			  else if(iCloudSubscriptionStatus == 2 || iCloudSubscriptionStatus == 4 || iCloudSubscriptionStatus == 3)
			  {
				  String sSyncFailed = getString(R.string.dejalink_contacts_syncfailed);
				  if(sCloudSubscriptionMessage != null && sCloudSubscriptionMessage.trim().length() > 0)
					  sSyncFailed = sSyncFailed + "\n\n" + sCloudSubscriptionMessage;
				  
				  if(sCloudSubscriptionURL != null && sCloudSubscriptionURL.trim().length() > 0)
				  {
					  GenericUrlDialog genericUrlDialog = new GenericUrlDialog(getContext());
                      genericUrlDialog.add(2,sSyncFailed);
                      genericUrlDialog.addButton(4, getString(R.string.details), new View.OnClickListener()
                      {
					      @Override
					      public void onClick(View v)
					      {
					    	  try
					    	  {
						    	  // The URL is read again when clicked, so it reflects the pref at
						    	  // that time.
						    	  String url = App.getPrefStr("cloudSubscriptionURL");
						    	  Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						     	  getContext().startActivity(launchBrowser);
					    	  } catch (Exception ex) {
					    		  Log.e(TAG, "onCloudSyncComplete() subscription url", ex);
				    	  	  }
					      }
				      });
                      
                      genericUrlDialog.add(4, getString(R.string.ok));
                      genericUrlDialog.show();
				  }
				  else
					  showMessage(Html.fromHtml(sSyncFailed.replace("\n", "<br/>")));
			  }
			  else
				  showMessage(getString(R.string.dejalink_contacts_syncfailed));
		  }
	  }
	  
	  protected void onCloudSyncStart()
	  {
		  Log.d(TAG,"onCloudSyncStart()");
		  showProgress(true);
		  // If the service isn't running, no callback is attached here.
		  if(CloudSyncService.Instance != null)
			  CloudSyncService.Instance.setSyncCallback(m_cCloudCallback);
	  }
	  
	    protected void onCloudSyncStage(final int iStage, final int iPercent)
	    {
	    	if(isProgressVisible() == false)
	    	{
		    	// Posts to the UI thread so stage updates can come from a non-UI thread. Progress
		    	// is only shown when hidden, so repeated stages don't repeat the call.
		    	runOnUiThread(new Runnable() {
	    		    public void run() 
	    		    {
	    		    	showProgress(true);
	    		    }
	    		});
	    	}
	    }
	  
	  @Override
	  protected void onDestroy()
	  {
		    super.onDestroy();
		    Log.d(TAG,"onDestroy(" + getClass().getName() + ")");
	  }
	  
	  @Override
	  protected void onRestart()
	  {
		  super.onRestart();
		  Log.d(TAG,"onRestart(" + getClass().getName() + ")");
	  }
	  
	  protected void showSDCardRequiredButDenied()
	  {
		  Log.d(TAG,"showSDCardRequiredButDenied()");
		  
		  // No dialog is built for an activity that is finishing.
		  if (isFinishing())
		  {
				Log.d(TAG,"showSDCardRequiredButDenied() failed, isFinishing() is true");
				return;
		  }
		  AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getContext());
			
		  dlgAlert.setTitle(R.string.app_name);
		  dlgAlert.setMessage(R.string.must_enable_sdcard_permission_for_usb_sync);
		  dlgAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
		  {
      	  	  @Override
              public void onClick(DialogInterface dialog, int which)
      	  	  {
					Intent myIntent = new Intent();
					myIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					// Opens this app's system details page, where the user can change its
					// permissions.
					myIntent.setData(Uri.fromParts("package", getPackageName(), null));
					startActivity(myIntent);
              }
      	  	});

		  dlgAlert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() 
		  {
	  	  	  @Override
	          public void onClick(DialogInterface dialog, int which)
	  	  	  {
	          }
		  });
		  
		  dlgAlert.show();
	  }
	  
	  /**
	   * Cloud sync (syncType 8) starts the service directly, except from DejaLink. DejaLink
	   * itself, and every other sync type, go through DejaLink's auto sync.
	   */
	  public void startSync()
	  {
  		long lSyncType = App.getPrefLong(getContext(),"syncType");
  		
  		if(!(getContext() instanceof DejaLink) && lSyncType == 8)
  		{
      		if(CloudSyncService.startSync(getContext(),'M',"BaseActivity.startSync()") == true)
      		{
      			Log.d(TAG,"Starting Cloud Sync Service");
      		}
      		else
      		{
      			Log.d(TAG,"Unable to start Cloud Sync Service");
      		}
  		}
  		else
  		{
  			// Start the auto sync in DejaLink, launching DejaLink if this activity isn't it
  			if(getContext() instanceof DejaLink)
  				((DejaLink)getContext()).startAutoSyncDelayed();
  			else
  			{
  				Intent cIntent = new Intent(getContext(), DejaLink.class);
  				// DejaLink is launched with autosyncOnLaunch set so the sync runs there.
  				cIntent.putExtra("autosyncOnLaunch",true);
  				startActivity(cIntent);
  			}
  		}
	  }
	  
		/**
		 * The callback for generic selection dialogs. The sort handlers here store the last int of
		 * onResult as the selected option's index.
		 */
		public static interface SelectionDlgCallback
		{
			public void onCancel();
			public void onResult(ArrayList<Object> cResultOption, boolean[] asSelected, int i);
		}
		
		private CategorySelectDialogCallback m_categorySelectDialogCallback;
		private String m_sCategorySelectDialogSelectedCategories;
		/**
		 * Keeps the selection and callback in fields so they are available when dialog 5889008 is
		 * created by showDialog.
		 */
		protected void showCategorySelectDialog(String sSelectedCategories, CategorySelectDialogCallback callback)
		{	
			m_categorySelectDialogCallback = callback;
			m_sCategorySelectDialogSelectedCategories = sSelectedCategories;
            showDialog(5889008);
		}
		
	  
		public void showMessage(String sMsg)
	  	{
				showMessage(sMsg, true);
	  	}
		
		public void showMessage(int iMessageId)
	  	{
				showMessage(iMessageId,true);
	  	}
		
		public void showMessage(Spanned sMsg)
	  	{
				showMessage(sMsg, true, null);
	  	}
		
		public void showMessage(String sMsg, Intent cIntentWhenDismissed)
	  	{
				showMessage(sMsg, true, cIntentWhenDismissed);
	  	}
		
		public void showMessage(String sMsg, boolean bCloseCurrentActivityOnOK)
	  	{
				showMessage(sMsg, bCloseCurrentActivityOnOK, null);
	  	}
		
		public void showMessage(String sMsg, boolean bCloseCurrentActivityOnOK, Intent cIntentWhenDismissed)
	  	{
		  // Nothing is shown once the activity is finishing; the call is only logged.
		  if (isFinishing())
		  {
				Log.d(TAG,"showMessage() failed, isFinishing() is true");
				return;
		  }
				Toast.makeText(getContext(), sMsg, Toast.LENGTH_SHORT).show();
	  	}

		public void showMessage(Spanned sMsg, boolean bCloseCurrentActivityOnOK, Intent cIntentWhenDismissed)
	  	{
		  if (isFinishing())
		  {
				Log.d(TAG,"showMessage() failed, isFinishing() is true");
				return;
		  }
				Toast.makeText(getContext(), sMsg.toString(), Toast.LENGTH_SHORT).show();
	  	}
		
		public void showMessage(int iMessageId, boolean bCloseCurrentActivityOnOK)
	  	{
				showMessage(getString(iMessageId), bCloseCurrentActivityOnOK,null);
	  	}

		protected void showGroupByOptions()
		{
			GenericOption[] asGroupByOptions = getGroupByOptions();
			if(asGroupByOptions == null)
				return;
			
			// Stays -1 when no option matches m_lGroupBy, so nothing is preselected.
			int iSelectedGroupByOptionsIndex = -1;
			int iNumberOfGroupByOptions = asGroupByOptions.length;
	
			for (int i = 0; i < iNumberOfGroupByOptions; i++)
			{
				if (asGroupByOptions[i].m_lID == m_lGroupBy)
				{
					iSelectedGroupByOptionsIndex = i;
					// The current order label is shown only next to a real grouping, not the
					// no-grouping entry.
					if(asGroupByOptions[i].m_lID != 0 || (asGroupByOptions[i].m_sID != null && asGroupByOptions[i].m_sID.length() > 0))
						asGroupByOptions[i].m_sSelection = getSelectedGroupByOrderOption() != null ? getSelectedGroupByOrderOption().m_sLabel : "";
				}
				else
					asGroupByOptions[i].m_sSelection = "";
			}
			
			showGenericSelection(asGroupByOptions,iSelectedGroupByOptionsIndex,false,new BaseActivity.SelectionDlgCallback()
			{	
				@Override
				public void onCancel(){}
				
				@Override
				public void onResult(ArrayList<Object> cResultOption,boolean[] asChecked,int iListID)
				{
					boolean bGroupByNew = false;
					if(cResultOption != null && cResultOption.size() == 1)
					{
						GenericOption cSelectedOption = (GenericOption) cResultOption.get(0);
						// Work this out before m_lGroupBy is overwritten on the next line, or it
						// would never be true.
						if(m_lGroupBy != cSelectedOption.m_lID)
							bGroupByNew = true;
						
						m_lGroupBy = cSelectedOption.m_lID;
	
						// An option with m_lID 0 and an empty m_sID means no grouping. It is
						// applied at once, with no order prompt.
						if(cSelectedOption.m_lID == 0 && (cSelectedOption.m_sID == null || cSelectedOption.m_sID.length() <= 0))
							onGroupBy(); // call with m_lGroupBy == 0
						else
						{
							if(bGroupByNew == true)
								showGroupByOrderOptions();
							else
							{
								toggleGroupByOrder();
								onGroupBy();
							}
						}
					}
				}
			});
		}
		
		protected void showGroupByOrderOptions()
		{
			int iSelectedIndex = -1;
			GenericOption[] asGroupByOrderOptions = getGroupByOrderOptions();
			if(asGroupByOrderOptions == null)
				return;
			
			int iNumberOfGroupByOrderOptions = asGroupByOrderOptions.length;
	
			for (int i = 0; i < iNumberOfGroupByOrderOptions; i++)
			{
				// If several options share the ID, the last one is preselected.
				if (asGroupByOrderOptions[i].m_lID == m_lGroupBySortOrder)
					iSelectedIndex = i;
			}
			
			showGenericSelection(asGroupByOrderOptions,iSelectedIndex,false,new BaseActivity.SelectionDlgCallback()
			{	
				@Override
				public void onCancel()
				{
					// Cancel still regroups, because the caller has already stored the new
					// m_lGroupBy. Only the order stays unchanged.
					onGroupBy();
				}
				
				@Override
				public void onResult(ArrayList<Object> cResultOption,boolean[] asChecked,int iListID)
				{
					if(cResultOption != null && cResultOption.size() == 1)
					{
						GenericOption cSelectedOption = (GenericOption) cResultOption.get(0);
						m_lGroupBySortOrder = cSelectedOption.m_lID;
					}
					onGroupBy();
				}
			});
		}
		
		protected void showSortByOptions()
		{
			if(m_cSortByOpts == null)
				return;
			
			int iNumberOfSortByOptions = m_cSortByOpts.length;
	
			for (int i = 0; i < iNumberOfSortByOptions; i++)
			{
				// Only the selected sort shows the current order label. All others are cleared so
				// old labels don't linger.
				if (i == m_iSelectedSortByOptionsIndex)
					m_cSortByOpts[i].m_sSelection = getSelectedSortOrderOption() != null ? getSelectedSortOrderOption().m_sLabel : "";
				else
					m_cSortByOpts[i].m_sSelection = "";
			}
			
			showGenericSelection(m_cSortByOpts,m_iSelectedSortByOptionsIndex,false,new BaseActivity.SelectionDlgCallback()
			{	
				@Override
				public void onCancel(){}
				
				@Override
				public void onResult(ArrayList<Object> cResultOption,boolean[] asChecked,int iListID)
				{
					if(cResultOption != null && cResultOption.size() == 1)
					{
						boolean bSortByChanged = false;
						GenericOption cSelectedOption = (GenericOption) cResultOption.get(0);
						// The bounds check lets a starting index of -1, or one past the array,
						// count as a change instead of throwing.
						GenericOption cPreviousOption = (m_iSelectedSortByOptionsIndex >= 0 && m_iSelectedSortByOptionsIndex < m_cSortByOpts.length) ? m_cSortByOpts[m_iSelectedSortByOptionsIndex] : null;
						final String sID = cSelectedOption.m_sID;
						final long lID = cSelectedOption.m_lID;
						
						// The previous option was read above, before this index is overwritten.
						// Swapping these steps would compare the new option with itself.
						m_iSelectedSortByOptionsIndex = iListID;
						
						// The sort counts as changed when there was no valid previous option or
						// the numeric IDs differ. The string IDs are compared case-insensitively,
						// and only when the previous one is non-empty. Picking the current option
						// again skips the order prompt and just flips the order.
						if(cPreviousOption == null || cPreviousOption.m_lID != cSelectedOption.m_lID || (cPreviousOption.m_sID != null && cPreviousOption.m_sID.length() > 0 && cPreviousOption.m_sID.equalsIgnoreCase(cSelectedOption.m_sID) == false))
							bSortByChanged = true;
					
						if(bSortByChanged == true)
						{
							// Apply the new sort once the sort order has been chosen
							Runnable runnable = new Runnable()
							{
								// Copies the chosen IDs so the runnable applies the option that
								// was picked, even if the selection changes before it runs.
								private String m_sID = sID;
								private long m_lID = lID;
								
								public void run()
								{
									onSortBy(m_sID, m_lID);
									if(BaseActivity.this instanceof BaseListActivity)
										((BaseListActivity)BaseActivity.this).refreshList(true);
								}
							};
							
							showSortOrderOptions(runnable);
						}
						else
						{
							toggleSortOrder();
							onSortBy(sID, lID);
							if(BaseActivity.this instanceof BaseListActivity)
								((BaseListActivity)BaseActivity.this).refreshList(true);
						}
					}
				}
			});
		}

		
		protected void showSortByOptions2()
		{
			if(m_cSortByOpts2 == null)
				return;
			
			int iNumberOfSortByOptions = m_cSortByOpts2.length;
	
			for (int i = 0; i < iNumberOfSortByOptions; i++)
			{
				if (i == m_iSelectedSortByOptionsIndex2)
					m_cSortByOpts2[i].m_sSelection = getSelectedSortOrderOption2() != null ? getSelectedSortOrderOption2().m_sLabel : "";
				else
					m_cSortByOpts2[i].m_sSelection = "";
			}
			
			showGenericSelection(m_cSortByOpts2,m_iSelectedSortByOptionsIndex2,false,new BaseActivity.SelectionDlgCallback()
			{	
				@Override
				public void onCancel(){}
				
				@Override
				public void onResult(ArrayList<Object> cResultOption,boolean[] asChecked,int iListID)
				{
					if(cResultOption != null && cResultOption.size() == 1)
					{
						boolean bSortByChanged = false;
						GenericOption cSelectedOption = (GenericOption) cResultOption.get(0);
						GenericOption cPreviousOption = (m_iSelectedSortByOptionsIndex2 >= 0 && m_iSelectedSortByOptionsIndex2 < m_cSortByOpts2.length) ? m_cSortByOpts2[m_iSelectedSortByOptionsIndex2] : null;
						final String sID = cSelectedOption.m_sID;
						final long lID = cSelectedOption.m_lID;
						
						m_iSelectedSortByOptionsIndex2 = iListID;
						
						if(cPreviousOption == null || cPreviousOption.m_lID != cSelectedOption.m_lID || (cPreviousOption.m_sID != null && cPreviousOption.m_sID.length() > 0 && cPreviousOption.m_sID.equalsIgnoreCase(cSelectedOption.m_sID) == false))
							bSortByChanged = true;
					
						if(bSortByChanged == true)
						{
							// Apply the new sort once the sort order has been chosen
							Runnable runnable = new Runnable()
							{
								private String m_sID = sID;
								private long m_lID = lID;
								
								public void run()
								{
									onSortBy2(m_sID,m_lID);
									if(BaseActivity.this instanceof BaseListActivity)
										((BaseListActivity)BaseActivity.this).refreshList(true);
								}
							};
							
							showSortOrderOptions2(runnable);
						}
						else
						{
							toggleSortOrder2();
							onSortBy2(sID,lID);
							if(BaseActivity.this instanceof BaseListActivity)
								((BaseListActivity)BaseActivity.this).refreshList(true);
						}
					}
				}
			});
		}
		
		protected GenericOption[] m_cSortOrderOpts = null;
		protected int m_iSelectedSortOrderOptionsIndex = 0;
		
		protected GenericOption[] getSortOrderOptions()
		{
			if (m_cSortOrderOpts == null)
			{
				// Built lazily. Index 0 is ascending and index 1 is descending, so the default
				// index 0 means ascending.
				int iNumberOfSortOrderOpts = 2;
				m_cSortOrderOpts = new GenericOption[iNumberOfSortOrderOpts];
				m_cSortOrderOpts[0] = new GenericOption("ASC", getString(R.string.ascending));
				m_cSortOrderOpts[1] = new GenericOption("DESC", getString(R.string.descending));
			}
			
			return m_cSortOrderOpts;
		}
		
		protected GenericOption getSelectedSortOrderOption()
		{
			// Build the sort order options on first use
			if(m_cSortOrderOpts == null)
				getSortOrderOptions();
		
			if (m_cSortOrderOpts == null)
				return null;
		
			// The index must be 0 or 1 to stay inside the two-entry array.
			return m_cSortOrderOpts[m_iSelectedSortOrderOptionsIndex];
		}
		
		/**
		 * Returns true only when the selection actually moves. It returns false for a null or
		 * empty ID, an ID already selected, or an ID with no matching option.
		 */
		protected boolean setSortOrderOption(String sID)
		{
			// Build the sort order options on first use
			if(m_cSortOrderOpts == null)
				getSortOrderOptions();
		
			if (m_cSortOrderOpts == null)
				return false;
		
			if (sID == null || sID.length() == 0)
				return false;
			
			GenericOption cSelectedOption = getSelectedSortOrderOption();
			String sCurrentID = cSelectedOption != null ? cSelectedOption.m_sID : null;
			if (sCurrentID != null && sCurrentID.equals(sID))
				return false; // already selected, nothing changes
			
			for (int i = 0; i < m_cSortOrderOpts.length; i++)
			{
				// The match is case-sensitive, so "asc" does not select "ASC".
				if (m_cSortOrderOpts[i].m_sID.equals(sID))
				{
					m_iSelectedSortOrderOptionsIndex = i;
					return true;
				}
			}
			
			return false; // no option with this ID
		}
		
	/**
	 * A second, independent sort order, with the same lazy build and default index 0.
	 */
	protected GenericOption[] m_cSortOrderOpts2 = null;
	protected int m_iSelectedSortOrderOptionsIndex2 = 0;
	
	protected GenericOption[] getSortOrderOptions2()
	{
		if (m_cSortOrderOpts2 == null)
		{
			int iNumberOfSortOrderOpts = 2;
			m_cSortOrderOpts2 = new GenericOption[iNumberOfSortOrderOpts];
			m_cSortOrderOpts2[0] = new GenericOption("ASC", getString(R.string.ascending));
			m_cSortOrderOpts2[1] = new GenericOption("DESC", getString(R.string.descending));
		}
		
		return m_cSortOrderOpts2;
	}
	
	protected GenericOption getSelectedSortOrderOption2()
	{
		// Build the sort order options on first use
		if(m_cSortOrderOpts2 == null)
			getSortOrderOptions2();
	
		if (m_cSortOrderOpts2 == null)
			return null;
	
		return m_cSortOrderOpts2[m_iSelectedSortOrderOptionsIndex2];
	}

	/**
	 * Gets the categories chosen in the category select dialog, in the same string form passed to
	 * showCategorySelectDialog.
	 */
	public static interface CategorySelectDialogCallback
	{
		public void onResult(String sSelectedCategories);
	}
}
