/*
 * Base list screen that gives subclasses shared theme and display-size handling, a context menu
 * re-shown as a themed option dialog, a category filter button, privacy masking behind a password,
 * generic progress, selection and date dialogs, and a background builder for the internal events
 * table. onCreate loads theme and size through App before the window is built, and onResume
 * re-checks size, theme, language and privacy so changes made in other screens take effect.
 * Dialogs use the managed showDialog path: onCreateDialog builds each one and onPrepareDialog
 * copies in the member fields that the show* helpers set just before calling showDialog. Menu
 * choices and dialog results are routed to overridable hooks such as onMenuItem, onAdd, onDelete,
 * onGroupBy and onChangeCategoryFilter.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.zaldanix.clusbsync.database.ClSqlDatabase.CategoryInfo;
import com.zaldanix.clusbsync.dialogs.GenericOptionList.GenericOption;
import com.zaldanix.clusbsync.helpers.Utility.SpinnerItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.ClxDatePickerDialog;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.PasswordDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

/**
 * Subclasses set m_iContextMenuID, the spinner fields, m_iRecordType and the two misc flags; the
 * misc flags and m_cThemeClass are read in onCreate before super.onCreate, so they must hold their
 * values by then.
 */
public class BaseListActivityOld extends ListActivity {
	protected static final String	PRIVACY_MASK					= "*****";
	protected static final String	STATE_TABLET_RECORDTYPE			= "stateTabletRecordType";
	protected static final String	STATE_TABLET_VIEWID				= "stateTabletViewId";
	protected static final String	STATE_TABLET_ACTIVITY			= "stateTabletActivity";
	
	public static final String	TAG								= "BaseListActivity";       
	// Request codes for intents
	public static final int			ACTIVITY_VIEWRECORD				= 588200;
	public static final int			ACTIVITY_EDITRECORD				= 588201;
	public static final int			ACTIVITY_CONTACTPICKER			= 588202;
	public static final int			ACTIVITY_OPTIONS				= 588203;
	public static final String		EXTRA_RECORD_TYPE				= "extraRecordType";
	
	/**
	 * Ids handed to showDialog; onCreateDialog builds the matching dialog the first time and
	 * onPrepareDialog refreshes it on every show.
	 */
	protected final int				DIALOG_ALTERNATECONTEXTMENU		= 5889000;
	protected final int				DIALOG_CATEGORY_FILTER			= 5889001;
	protected final int				DIALOG_PASSWORD_VERIFY			= 5889002;
	protected final int				DIALOG_GENERIC_PROGRESS			= 5889003;
	protected final int				DIALOG_GENERIC_SELECTION		= 5889004;
	protected final int				DIALOG_DATEPICKER				= 5889005;
	
	/**
	 * Current theme style; the scheme spinner is matched against it, onChangeTheme flips it
	 * between the two CLTheme styles, and onResume compares it with the saved theme.
	 */
	protected int					m_iThemeID						= R.style.CLTheme_White; 
	/**
	 * Items copied from the last inflated context menu; while this is non-null,
	 * displayAlternateContextMenu neither rebuilds nor reshows the dialog, and the dialog's
	 * dismiss handler sets it back to null.
	 */
	protected ArrayList<GenericOption> m_arrayAlternateContextItems = null;           
	/**
	 * Display size id, 1, 2 or 3, matching the ids in getFontSizes and the cases in getStyle.
	 */
	protected int					m_iDisplaySizeID				= 0;
	/**
	 * Row id and position the context menu was opened on; -1 means no row, and onMenuItem moves
	 * them to the "last" fields and resets them to -1 after each item.
	 */
	protected long					m_lContextRecordID				= -1;
	protected int					m_iContextRecordPosition		= -1;
	protected long					m_lLastContextRecordID			= -1;
	protected long					m_iLastContextRecordPosition	= -1;
	/**
	 * Menu resource inflated for context menus; 0 turns off both context menu paths.
	 */
	protected int					m_iContextMenuID				= 0;
	/**
	 * Class passed to App when loading and saving the theme; it defaults to the runtime class, so
	 * each subclass keeps its own theme unless it sets this first.
	 */
	protected Class					m_cThemeClass					= null;
	
	/**
	 * Categories for m_iRecordType keyed by name, used for colour lookups in getCategoryColor; the
	 * list below is what the filter dialog shows and what m_iCategoryIndex indexes.
	 */
	protected Hashtable<String, CategoryInfo> m_hashCategoryInfo	= null;
	protected ArrayList<CategoryInfo>	m_cCategoryInfoArray		= null;
	protected int					m_iCategoryIndex				= 0;
	/**
	 * Id of the layout holding the category button; it stays 0 until setupCategoryFilterButton
	 * runs, and while it is 0 updateCategoryFilterButton does nothing.
	 */
	protected int					m_iCategoryButtonViewParentID	= 0;
	
	// Privacy settings (hide, mask, ...?)
	protected boolean				m_bMaskPrivate					= false;
	protected boolean				m_bHidePrivate					= false;
	/**
	 * Set when the password dialog was opened to show private records, so onPasswordVerified can
	 * finish that toggle.
	 */
	protected boolean				m_bShowPrivateDialog			= false;
	
	// Generic progress dialog
	protected ProgressDialog		m_dlgGenericProgress				= null;
	
	// Thread used for building calendar internal table
	protected Thread	            m_threadBuildInternalTableDB    = null;
	/**
	 * Range and growth step for the internal table build; the worker thread widens
	 * m_lBuildEndRange in place on each retry.
	 */
	protected long					m_lBuildStartRange				= 0;
	protected long					m_lBuildEndRange				= 0;
	protected long					m_lBuildTimeIncrement			= 0;
	protected int					m_iBuildMinimumInstances		= 0;
	/**
	 * Depth of the synchronous retries in startBuildInternalTable; it is capped at 10 and reset to
	 * 0 when a build ends.
	 */
	protected int					m_iBuildRecursiveCount			= 0;
	
	// The callback attached to the list view
	protected View.OnCreateContextMenuListener m_cContextMenuListener = null;

	// Used for the generic selection dialog boxes
	protected GenericOptionList		m_cGenericSelectionDlg 			= null;
	/**
	 * State for the generic selection dialog, stored by showGenericSelection and read by
	 * onPrepareDialog and the dismiss handler.
	 */
	protected boolean				m_bGenericSelectionAllowMultiple= false;
	protected SelectionDlgCallback	m_cCallbackSelectionDlg			= null;
	protected Object[]				m_oSelectionDlgOptions			= null;
	protected boolean[]				m_bGenericSelectionSelected		= null;
	
	/**
	 * Created with the activity on the UI thread, so its delayed runnables for the progress dialog
	 * and the privacy timeout run on that thread.
	 */
	protected Handler				m_handler						= new Handler();
	
	/**
	 * True between onResume and onPause.
	 */
	public boolean		   m_bActiveActivity = false;
	
	// Wake lock held while building the internal table
	protected PowerManager.WakeLock	m_cWakeLock						= null;
	
	// Set when the activity was launched from a shortcut
	protected boolean				m_bLaunchedFromShortcut			= false;
	
	// Used to track if the user pressed the back button
	protected boolean				m_bUserPressedBack				= false;
	
	// Tracks when we are starting a new activity
	protected boolean				m_bStartingActivity				= false;
	
	/**
	 * Callback and default date for the date picker; a default of 0 means today.
	 */
	protected BaseActivity.DatePickerDialogCallback m_cDatePickerCallback = null;
	protected long					m_lDatePickerDefaultDate		= 0;
	
	// Used for tablet mode
	protected long					m_lViewRecordId					= 0;
	protected Activity				m_cTabletActivity				= null;
	protected int					m_iTabletRecordType				= 0;
	
	// Common spinners for context menu use
	protected Spinner				m_spSortBy						= null;
	protected Spinner				m_spFontSize					= null;
	protected Spinner				m_spScheme						= null;
	protected Spinner				m_spGroupBy						= null;
	
	// The type of record shown, used when loading the categories
	protected int					m_iRecordType					= 0;

	// Misc flag passed when loading and saving the display size
	protected int					m_iDisplaySizeMiscFlag			= 0;
	
	// Misc flag passed when loading and saving the theme
	protected int					m_iThemeMiscFlag				= 0;
	
	// Tracks the language we are currently set to
	protected String				m_sLanguageCode					= null;
	protected String				m_sLanguageCountry				= null;
	
	/**
	 * Id of the chosen group-by item, matched against the ids of getGroupByItems.
	 */
	protected long					m_lGroupBy						= 0;
	
	// Used to convert DIP value into pixels
	protected float					m_fDensity						= 0;
	
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
  	   // The theme class is defaulted before App.loadTheme needs it, and the database is
  	   // initialised before loadDisplaySize and loadTheme read from it.
  	   Log.d(TAG, "onCreate() " + getIntent().toString());
  	   
  	   if (m_cThemeClass == null)
  		   m_cThemeClass = getClass();
  	   
 		// Make sure the database is initialized
 		if (App.DB == null)
 			App.initialize(this);
 		
  	   // Display size and theme are read before super.onCreate because the theme must be set
  	   // before the window is created for its style to apply.
  	   m_iDisplaySizeID = DejaLink.loadDisplaySize(this, m_iDisplaySizeMiscFlag);
  	   
  	   m_iThemeID = App.loadTheme(this, m_cThemeClass, m_iThemeMiscFlag);
  	   setTheme(m_iThemeID);

  	   super.onCreate(savedInstanceState);
  	   // Set the theme again in case anything tries to use a theme style
  	   setTheme(m_iThemeID);

       // Verify private records status and make sure our current privacy
       // password preference is up-to date
       verifyPrivate(true);
       
       // Listener attached only through setupListItemContextMenu; it inflates the menu, records
       // the row it was opened on, lets subclasses adjust items, copies the items into the
       // alternate dialog and then empties the real menu so the platform has nothing left to show.
       m_cContextMenuListener = new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo)
			{
				getMenuInflater().inflate(m_iContextMenuID, menu);
				
				// menuInfo may be null when the menu is not for an adapter row; the previous row
				// id and position are then left as they were.
				AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterContextMenuInfo) menuInfo;
				if (adapterMenuInfo != null)
				{
					// Recorded before adjustContextMenu so the subclass and later onMenuItem act
					// on this row.
					m_lContextRecordID = adapterMenuInfo.id; 
					m_iContextRecordPosition = adapterMenuInfo.position;
				}
				
				adjustContextMenu(menu, adapterMenuInfo);
				
				displayAlternateContextMenu(menu);
				// Cleared after the items were copied, so only the themed dialog appears.
				menu.clear();
			}
		};
		
		// A shortcut launch is flagged through the boolean extra, with false when the extra is
		// absent.
		if (getIntent() != null)
			m_bLaunchedFromShortcut = getIntent().getBooleanExtra("extraLaunchedFromShortcut", false); // Default to false
   }
   
   protected void initializeView()
   {
   }
   
   /**
    * Override to return your own items
    */
   protected Utility.SpinnerItem[] getFontSizes()
   {
	   // Ids 2, 1 and 3 match the DelightfulTheme, BusinessTheme and TypeATheme cases of getStyle.
	   SpinnerItem[] fontsize = 
			{
				new SpinnerItem(getString(R.string.option_showdelightful), 2L), 
				new SpinnerItem(getString(R.string.option_showbusiness), 1L),
				new SpinnerItem(getString(R.string.option_showtypea), 3L) 
			};
			
	   return fontsize;
   }
   
   /**
    * Fills the font size, color scheme and group by spinners and attaches their callbacks.
    */
   protected void initContextMenu()
   {
	   // Each spinner block runs only when a subclass has set that spinner; a null spinner is
	   // skipped.
	   if (m_spFontSize != null)
	   {
		   Utility.SpinnerItem[] fontsize = getFontSizes();
		   
		   // Check if we need to fill the spinner
		   if (m_spFontSize.getCount() == 0)
		   {
			   Utility.fillSpinner(m_spFontSize, this, fontsize);
		   }
		   
		   // Now set the default selection
	       selectSpinnerItem(m_spFontSize, m_iDisplaySizeID);
	       
	       // Now attach callback
	       m_spFontSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		   {
			   public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			   {
				   // onItemSelected also fires for the selection set by code, so the comparison
				   // with the current size keeps that from saving a change.
				   int iDisplay = ((Utility.SpinnerItem)m_spFontSize.getSelectedItem()).getInt();
				   if (iDisplay != m_iDisplaySizeID)
					   onChangeDisplaySize(iDisplay);
			   }
			   
			   public void onNothingSelected(AdapterView<?> parent)
			   {
			   }
		   });
	   }
	   
	   if (m_spScheme != null)
	   {
		   SpinnerItem[] scheme = 
				   {
					   	new SpinnerItem(getString(R.string.colorscheme_light), (long)R.style.CLTheme_White),
					   	new SpinnerItem(getString(R.string.colorscheme_dark), (long)R.style.CLTheme_Black)
				   };
		   
		   // Fill the spinner
		   Utility.fillSpinner(m_spScheme, this, scheme);
	       
	       // Now set the default selection
	       selectSpinnerItem(m_spScheme, m_iThemeID);
	       
	       // Now attach callback
	       m_spScheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		   {
			   public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			   {
				   // onChangeTheme flips between the two styles rather than using iTheme, which
				   // reaches the chosen entry because the spinner offers only these two.
				   int iTheme = ((Utility.SpinnerItem)m_spScheme.getSelectedItem()).getInt();
				   if (iTheme != m_iThemeID)
					   onChangeTheme();
			   }
			   
			   public void onNothingSelected(AdapterView<?> parent)
			   {
			   }
		   });
	   }
	   
	   if (m_spGroupBy != null)
	   {
		   SpinnerItem[] items = getGroupByItems();
		   if (items != null)
		   {
		       // Fill the spinner
		       Utility.fillSpinner(m_spGroupBy, this, items);
		       
		       // Now set the default selection
		       selectSpinnerItem(m_spGroupBy, m_lGroupBy);
		       
		       // Now attach callback
		       m_spGroupBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			   {
				   public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				   {
					   // Stored before onGroupBy so the override reads the new value.
					   long lGroupBy = ((Utility.SpinnerItem)m_spGroupBy.getSelectedItem()).getInt();
					   if (lGroupBy != m_lGroupBy)
					   {
						   m_lGroupBy = lGroupBy;
						   onGroupBy();
					   }
				   }
				   
				   public void onNothingSelected(AdapterView<?> arg0)
				   {
				   }
			   });
		   }
	   }
   }
   
   /**
    * Adds a listener to the default ListView
    */
   protected void setupListItemContextMenu()
   {
	   // Uses the activity's own list; the overload lets subclasses attach the same listener to
	   // other lists.
	   setupListItemContextMenu(getListView());
   }
   
   /**
    * Adds a listener to the specified ListView
    */
   protected void setupListItemContextMenu(ListView cListView)
   {
       // With no menu resource the listener is not attached and long presses show no menu.
       if (m_iContextMenuID != 0)
       {
    	   cListView.setOnCreateContextMenuListener(m_cContextMenuListener);
       }
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v,
           ContextMenuInfo menuInfo) 
   {
      super.onCreateContextMenu(menu, v, menuInfo);

      // Path for views registered with registerForContextMenu; unlike the list listener it records
      // no row, so onMenuItem sees -1 unless a row was set earlier.
      if (m_iContextMenuID != 0)
      {
   		getMenuInflater().inflate(m_iContextMenuID, menu);
   		adjustContextMenu(menu);
   		displayAlternateContextMenu(menu);
   		menu.clear();
   	}
   }
   
   /**
    * Called when changing the theme, by default this will be called from a context menu.
    */
   protected void onChangeTheme()
   {
	   if (m_cThemeClass == null)
		   m_cThemeClass = getClass();
	   
	   // Any theme other than white becomes white, so the two styles alternate on each call.
	   if (m_iThemeID == R.style.CLTheme_White)
		   m_iThemeID = R.style.CLTheme_Black;
	   else
		   m_iThemeID = R.style.CLTheme_White;
	   
	   App.saveTheme(this, m_cThemeClass, m_iThemeID, m_iThemeMiscFlag);
	 	   
	   // Force a re-create this way we don't need to do anything special
	   finish();
	   // finish followed by startActivity with the same intent rebuilds the screen so the new
	   // theme applies from onCreate.
	   startActivity(getIntent());
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {       	
   	// A dialog built by the superclass for this id is returned unchanged; only the ids above are
   	// handled here.
   	Dialog dlg = super.onCreateDialog(id);
       if (dlg != null)
       	return dlg;
       
       switch(id)
       {
       	case DIALOG_ALTERNATECONTEXTMENU:
       	{
       		// Options are left empty here; onPrepareDialog fills them from
       		// m_arrayAlternateContextItems on each show.
       		GenericOptionList genericDlg = new GenericOptionList(this, null, m_iThemeID);
       		genericDlg.setSize(2);
       		genericDlg.setOnDismissListener(new DialogInterface.OnDismissListener() 
				{
					public void onDismiss(DialogInterface dialog) 
					{
						GenericOption option 		 = null;
						GenericOptionList genericDlg = (GenericOptionList)dialog;
						
						// A non-cancelled dismiss carries the chosen GenericOption, whose id is
						// the menu item id.
						if ( !genericDlg.m_bCanceled )
						{
					        option = (GenericOption)genericDlg.m_oResult;
					        if (option != null)
					        	onAlternateContextMenu((int)option.m_lID);
				        }
						
						// The copied items are dropped when the user cancelled or picked an item,
						// so the next context menu builds a fresh list.
						if (genericDlg.m_bCanceled || option != null)
							m_arrayAlternateContextItems = null;
					}
				});

       		dlg = genericDlg;
       		break;
       	}
           case DIALOG_CATEGORY_FILTER:
           {
				// The category list is loaded now because onPrepareDialog reads
				// m_cCategoryInfoArray right after creation.
				if (m_hashCategoryInfo == null)
					initializeCategoryInfoArray();
           	
   			dlg = new GenericOptionList(this, null, m_iThemeID);
   			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() 
				{
					public void onDismiss(DialogInterface dialog) 
					{
						GenericOptionList dlgGeneric = (GenericOptionList)dialog;
						// Cancel or no choice leaves the current filter as it is.
						if (dlgGeneric.m_bCanceled || dlgGeneric.m_oResult == null)
							return;
					    
						CategoryInfo categoryInfo 	= (CategoryInfo)dlgGeneric.m_oResult;
						int iCategoryIndex			= -1;
						int iCount					= m_cCategoryInfoArray.size();
						
				        // The chosen category is found in the list by its m_lID; for example a
				        // category with id 7 stored at index 3 calls onChangeCategoryFilter(3),
				        // and an id not in the list changes nothing.
				        for(int i=0; i< iCount; i++)
				        {
				        	if(m_cCategoryInfoArray.get(i).m_lID == categoryInfo.m_lID)
				        	{
				        		// Found the category so get the index
				        		iCategoryIndex = i;
				        		break;
				        	}
				        }
				        
				        if(iCategoryIndex >= 0)
				        {
				        	onChangeCategoryFilter(iCategoryIndex);
				        }
					}
				});
   			
               break;
           }
           case DIALOG_PASSWORD_VERIFY:
           {
       		dlg = new PasswordDialog(this, false);
       		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() 
				{
       			public void onDismiss(DialogInterface dialog) 
       			{
       				PasswordDialog dlg 	= (PasswordDialog)dialog;
       				String sPassword	= dlg.m_sPassword;
       				
       				if ( !dlg.m_bCanceled )
       				{
       	    			// A null entry and a missing stored password both count as empty text
       	    			// before the compare.
       	    			if (sPassword == null)
       	    				sPassword = "";
       					String sExistingPassword = App.DB.getPrefStr("privatePassword", "");
       					if (sExistingPassword == null)
       						sExistingPassword = "";
       					
       					// Exact, case-sensitive match against the "privatePassword" preference
       					// decides between the verified and failed hooks.
       					if ( sPassword.equals(sExistingPassword))
       						onPasswordVerified();
       					else
       						onPasswordFailed(sPassword);
       				}
       				else
       				{
       					onPasswordCanceled();
       				}
       	}
			});
       		break;
           }
       	case DIALOG_GENERIC_PROGRESS:
       	{
       		// Kept in m_dlgGenericProgress so showGenericProgress and updateGenericProgress can
       		// change its text and state.
       		m_dlgGenericProgress = new ProgressDialog(this);
       		dlg = m_dlgGenericProgress;
       		// Not cancelable, so only onBuildInternalTableCompleted or other code calling dismiss
       		// closes it.
       		dlg.setCancelable(false);
       		m_dlgGenericProgress.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						// Removing the managed dialog makes the next showDialog build a new one,
						// and clearing the field stops updates to the closed one.
						removeDialog(DIALOG_GENERIC_PROGRESS);
						m_dlgGenericProgress = null;
					}
				});
       		break;
       	}
       	case DIALOG_GENERIC_SELECTION:
       	{
       		m_cGenericSelectionDlg = new GenericOptionList(this, null, m_iThemeID);
       		m_cGenericSelectionDlg.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						GenericOptionList dlgGeneric = (GenericOptionList)dialog;
						// Results are collected into the chosen objects, one flag per dialog
						// option and the index of the first choice within m_oSelectionDlgOptions.
						ArrayList<Object> selectedOptions 	= new ArrayList<Object>();
						Object oPrimarySelection 			= null;
						
						// Index of the first selected option within m_oSelectionDlgOptions, or -1
						int iIndex 					= -1;
						
						if (dlgGeneric.m_bCanceled == false)
						{
							boolean[] bSelectedItems;
							
							// Multi-select copies each ticked option in order; for options A, B, C
							// with B and C ticked this gives [B, C] and flags false, true, true.
							if (m_bGenericSelectionAllowMultiple)
							{
								int iCount					= dlgGeneric.m_oOptions.length;
								bSelectedItems				= new boolean[iCount];
								
								for (int i=0; i<iCount; i++)
								{
									if (dlgGeneric.m_bSelected[i])
									{
										// Add the selected option to the array
										selectedOptions.add(dlgGeneric.m_oOptions[i]);
										
										// Populate the selected options array
										bSelectedItems[i] = true;
									}
									else
										bSelectedItems[i] = false;
								}
							}
							else
							{
								int iCount					= dlgGeneric.m_oOptions.length;
								// Single select keeps just the result object and flags only the
								// option identical to it; choosing B of A, B, C gives [B] and
								// false, true, false.
								selectedOptions.add(dlgGeneric.m_oResult);
								
								// Populate the selected options array
								bSelectedItems				= new boolean[iCount];
								for (int i=0; i<iCount; i++)
								{
									if (dlgGeneric.m_oOptions[i] == dlgGeneric.m_oResult)
										bSelectedItems[i] = true;
									else
										bSelectedItems[i] = false;
								}
							}
							
							// Get the index of the first selected option if possible
							if (m_oSelectionDlgOptions != null && m_oSelectionDlgOptions.length > 0)
							{
								if (selectedOptions != null && selectedOptions.size() > 0)
									oPrimarySelection = selectedOptions.get(0);
								
								int iCount = m_oSelectionDlgOptions.length;
								for (int i=0; i<iCount; i++)
								{
									if (m_oSelectionDlgOptions[i] == oPrimarySelection)
									{
										iIndex = i;
										break;
									}
								}
							}
							
							// A cancelled dialog never reaches the callback.
							if (m_cCallbackSelectionDlg != null)
								m_cCallbackSelectionDlg.onResult(selectedOptions, bSelectedItems, iIndex);
						}
					}
				});
       		
       		dlg = m_cGenericSelectionDlg;
       		break;
       	}
       	case DIALOG_DATEPICKER:
       	{
      		// The initial date is today unless a default in milliseconds was given.
      		Calendar cal = Calendar.getInstance();
    		if (m_lDatePickerDefaultDate != 0L)
    			 cal.setTimeInMillis(m_lDatePickerDefaultDate);
    		
       		ClxDatePickerDialog dialog = new ClxDatePickerDialog(this, m_iThemeID);
        	
       		dialog.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener()
				{
					@Override
					public void onDateSelected(int iYear, int iMonth, int iDay)
					{
			    		// The date is set on a calendar for now, so the returned milliseconds keep
			    		// the current time of day; Calendar months run from 0.
			    		Calendar cal = Calendar.getInstance();
			    		cal.set(Calendar.YEAR, iYear);
			    		cal.set(Calendar.MONTH, iMonth);
			    		cal.set(Calendar.DAY_OF_MONTH, iDay);
			    		if (m_cDatePickerCallback != null)
			    			m_cDatePickerCallback.onResult(cal.getTimeInMillis());
					}
				});

    		dialog.initialize(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
       		dlg = dialog;
       		break;
       	}
       }
	   
       return dlg;
   }
   
   @Override
   protected void onPrepareDialog (int id, Dialog dialog)
   {
   	// Every show refreshes the managed dialog from the members, since onCreateDialog runs only
   	// once per id until removeDialog.
   	super.onPrepareDialog(id, dialog);
   	
   	switch(id)
   	{
		case DIALOG_ALTERNATECONTEXTMENU:
			GenericOptionList genericDlg = (GenericOptionList)dialog;
			// Reset so a previous cancel does not leak into this showing.
			genericDlg.m_bCanceled = false;
			// When the list is null the options from the previous showing stay in the dialog.
			if (m_arrayAlternateContextItems != null)
			{
				genericDlg.updateOptions( m_arrayAlternateContextItems.toArray( new GenericOption[m_arrayAlternateContextItems.size()] ) );
			}
			
			break;
           case DIALOG_CATEGORY_FILTER:
           {
				GenericOptionList dlgGeneric = (GenericOptionList)dialog;
				
				// Relies on m_cCategoryInfoArray having been loaded, which onCreateDialog does for
				// this id.
				CategoryInfo[] catInfos = m_cCategoryInfoArray.toArray( new CategoryInfo[m_cCategoryInfoArray.size()] );

			    dlgGeneric.updateOptions(catInfos);
				break;
           }
           case DIALOG_PASSWORD_VERIFY:
           {
				break;
           }
           case DIALOG_GENERIC_PROGRESS:
           {
        	   // Just set the dialog to the member variable
        	   m_dlgGenericProgress = (ProgressDialog)dialog;
        	   break;
           }
           case DIALOG_GENERIC_SELECTION:
           {
        	   m_cGenericSelectionDlg = (GenericOptionList)dialog;
        	   m_cGenericSelectionDlg.m_bCanceled = false;
        	   if (m_oSelectionDlgOptions != null)
        	   {
        		   m_cGenericSelectionDlg.setMultiSelect(m_bGenericSelectionAllowMultiple);
        		   m_cGenericSelectionDlg.updateOptions(m_oSelectionDlgOptions);
        		   // The dialog gets the caller's flag array itself, so the ticks it changes are
        		   // made in that array.
        		   m_cGenericSelectionDlg.m_bSelected = m_bGenericSelectionSelected;
        	   }
        	   break;
           }
           case DIALOG_DATEPICKER:
           {
        	   // Same default-date rule as in onCreateDialog, reapplied because the dialog object
        	   // is reused.
        	   ClxDatePickerDialog dlg = (ClxDatePickerDialog)dialog;
        	   Calendar cal = Calendar.getInstance();
        	   if (m_lDatePickerDefaultDate != 0L)
        		   cal.setTimeInMillis(m_lDatePickerDefaultDate);

        	   dlg.initialize(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        	   break;
           }
   	}
   }
   
   /**
    * Copies the visible items of an inflated menu into m_arrayAlternateContextItems and shows them
    * in the themed option dialog; it does nothing while a copied list still exists.
    */
   protected void displayAlternateContextMenu(ContextMenu menu)
   {
   			{
				if (m_arrayAlternateContextItems == null)
				{
					int iCount = menu.size();
					// An empty menu leaves the list null, yet the dialog is still shown with its
					// earlier options.
					if (iCount > 0)
					{
						m_arrayAlternateContextItems = new ArrayList<GenericOption>();
						for(int i = 0; i < iCount; i++ )
						{
							if (menu.getItem(i).isVisible())
							{
								GenericOption option = new GenericOption(menu.getItem(i).getItemId(), menu.getItem(i).getTitle().toString() );
								option.m_cIconDrawable = menu.getItem(i).getIcon();
								option.m_bChecked = menu.getItem(i).isChecked();
								// Checked menu items are marked active as well as checked in the
								// option.
								if (option.m_bChecked)
									option.m_bActive = true;
                                // The colour scheme item is left out of the dialog.
                                if (menu.getItem(i).getItemId() != R.id.item_menu_colorscheme)
								    m_arrayAlternateContextItems.add(option);
							}
						}
					}
					
					adjustAlternateContextMenu();
					
					showDialog(DIALOG_ALTERNATECONTEXTMENU);
				}
   			}
   }
   
   /**
    * Adds the current spinner label to the font size, scheme, sort and group-by options; for each
    * of those items in the list its spinner must be set and hold a selection.
    */
   protected void adjustAlternateContextMenu()
   {
	   if (m_arrayAlternateContextItems != null)
	   {
		   for (int i=0; i<m_arrayAlternateContextItems.size(); ++i)
		   {
			   GenericOption opt = m_arrayAlternateContextItems.get(i);
			   if (opt.m_lID == R.id.item_menu_fontsize)
				   opt.m_sSelection = ((Utility.SpinnerItem)m_spFontSize.getSelectedItem()).toString(); 
			   if (opt.m_lID == R.id.item_menu_colorscheme)
				   opt.m_sSelection = ((Utility.SpinnerItem)m_spScheme.getSelectedItem()).toString(); 
			   if (opt.m_lID == R.id.item_menu_sortby)
				   opt.m_sSelection = ((Utility.SpinnerItem)m_spSortBy.getSelectedItem()).toString(); 
			   if (opt.m_lID == R.id.item_menu_groupby)
				   opt.m_sSelection = ((Utility.SpinnerItem)m_spGroupBy.getSelectedItem()).toString();  
		   }
	   }
   }
   
   /**
    * Called when an item is chosen from the alternate context menu dialog.
    * Override this and if you don't handle the item call the super, which 
    * will in turn call onMenuItem()
    */
   protected void onAlternateContextMenu(int iMenuItemID)
   {
	   // The default routes every choice to onMenuItem and ignores its result.
	   onMenuItem(iMenuItemID);
   }

   /**
    * Handles a menu item, called from onAlternateContextMenu().
    * Returns false if the item was not handled.
    */
   protected boolean onMenuItem(int iMenuItemID)
   {
	   boolean bResult = true;
	   
		// Copies taken before the switch, since the fields are reset after it.
		long id = m_lContextRecordID;
		int position = m_iContextRecordPosition;
		
		switch ( iMenuItemID )
		{
			case R.id.item_menu_add:
			case R.id.add:
			{
				onAdd();
				break;
			}
			case R.id.item_menu_changetheme:
			{
				onChangeTheme();
				break;
			}
			case R.id.item_menu_delete:
			{
	       		// Delete uses the context row when there is one, otherwise the record being viewed
	       		// if its id is above 0, and otherwise does nothing.
	       		if (id >= 0)
	       		{
		       		onDelete(id);
	       		}
	       		else if (m_lViewRecordId > 0)
	       		{
	       			onDelete(m_lViewRecordId);
	       		}
	       		break;
			}
			case R.id.item_menu_options:
			case R.id.options:
			{
				onOptions();
				break;
			}
			case R.id.search:
			{
				onShowSearch();
				break;
			}
			case R.id.item_menu_showprivate:
			{
				onShowPrivateConfirm();
				break;
			}
			case R.id.item_menu_edit:
			{
   				// Edit needs a context row; with id -1 nothing happens.
   				if (id >= 0)
   					onEdit(position, id);
   				break;
			}
			case R.id.item_menu_sortby:
			{
				// Opening a spinner shows its choice list; its item listener in initContextMenu
				// then applies the choice.
				m_spSortBy.performClick();
				break;
			}
			case R.id.item_menu_groupby:
			{
				if (m_spGroupBy != null)
					m_spGroupBy.performClick();
				break;
			}
			case R.id.item_menu_fontsize:
			{
				m_spFontSize.performClick();
				break;
			}
			case R.id.item_menu_colorscheme:
			{
				m_spScheme.performClick();
				break;
			}
			default:
				// Not handled
				bResult = false;
		        break;
		}
       
        // Keep track of the last id called
        m_lLastContextRecordID = m_lContextRecordID;
        m_iLastContextRecordPosition = m_iContextRecordPosition;
        
        // Invalidate the current values so they are not acted on twice
        m_lContextRecordID = -1;
        m_iContextRecordPosition = -1;
        
        return bResult;
   }
	
	@Override
    protected void onResume()
    {
       super.onResume();
       Log.d(TAG, "onResume() (" + getClass().toString() + ")");
   	   // Errors anywhere in the resume checks are logged rather than thrown.
   	   try
   	   {
    	   setLanguage();
    	   
    	   // Both flags are cleared here because returning to the screen ends any back press or
    	   // launch they tracked.
    	   m_bUserPressedBack = false;
    	   m_bStartingActivity = false;
    	   
    	   if (m_cThemeClass == null)
    		   m_cThemeClass = getClass();
    	   
    	   // Reloads the size so a change saved from another screen reaches the spinner below.
    	   if (App.DB != null)
    		   m_iDisplaySizeID = DejaLink.loadDisplaySize(this, m_iDisplaySizeMiscFlag);
    	   
  		   if (m_spFontSize != null)
  		   {
  			   selectSpinnerItem(m_spFontSize, m_iDisplaySizeID);
  		   }
      		   
      		if (m_spScheme != null)
      		{
      			selectSpinnerItem(m_spScheme, m_iThemeID);
      		}
      		   
      		if (m_spGroupBy != null)
      		{
      			selectSpinnerItem(m_spGroupBy, m_lGroupBy);
      		}
      		   
    	   // Check saved theme
    	   if (App.DB != null)
    	   {
	    	   // When another screen saved a different theme for this class, the activity
	    	   // recreates itself to pick it up.
	    	   int iThemeID = App.loadTheme(this, m_cThemeClass, m_iThemeMiscFlag);
	    	   if (iThemeID != m_iThemeID)
	    	   {
	    		   finish();
	    		   startActivity(getIntent());
	    	   }
    	   }
       	   
       	   // Check privacy password preference
    	   DejaLink.refreshPrivacyPassword( false );
    	   
           // Verify private records status and make sure our current privacy
           // password preference is up-to date
           verifyPrivate(false);
           
           // Mark this activity as active
           m_bActiveActivity = true;
    	   
           // Marks this activity as the current one until onPause clears it.
           DejaLink.CURRENT_ACTIVITY = this;
   	   }
       catch(Exception e)
       {
       	Log.e(TAG, "onResume()", e);
       }
    }
	
	@Override
   protected void onPause()
	{
		super.onPause();
		
        m_bActiveActivity = false;
   		Log.d(TAG, "onPause() (" + getClass().toString() + ")");
   		
   		// Cleared on pause so the shared reference does not keep pointing at a screen that is not
   		// in front.
   		DejaLink.CURRENT_ACTIVITY = null;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bResult = super.onKeyDown(keyCode, event);
		
		// onBack runs before the flag is set, so an override still sees m_bUserPressedBack as
		// false.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			onBack(); // Save values while we still can
			
			m_bUserPressedBack = true;
		}
		
		return bResult;
	}

	/**
	 * Call this to save the new display size
	 */
	protected void onChangeDisplaySize(int iDisplaySizeID)
	{
		// Only the id and the saved preference change; the list keeps its look until a subclass
		// redraws it.
		m_iDisplaySizeID = iDisplaySizeID;
		DejaLink.saveDisplaySize(this, m_iDisplaySizeID, m_iDisplaySizeMiscFlag);
	}
	
    protected void adjustContextMenu(ContextMenu menu)
    {
    	adjustContextMenu(menu, null);
    }
    
    protected void adjustContextMenu(ContextMenu menu, AdapterContextMenuInfo adapterMenuInfo)
    {    	
    	// The theme item is titled with the scheme it would switch to, light while dark is in use
    	// and dark otherwise.
    	MenuItem item = menu.findItem(R.id.item_menu_changetheme);
    	
    	if (item != null)
    	{
		   if (m_iThemeID == R.style.CLTheme_Black)
			   item.setTitle(R.string.colorscheme_light);
		   else
			   item.setTitle(R.string.colorscheme_dark);
    	}
    	
    	// Preferences are read as longs; 0 means masking or hiding private records is turned off.
    	long lMaskPrivate = App.DB.getPrefLong("maskPrivate", 0);
        long lHidePrivate = App.DB.getPrefLong("hidePrivate", 0);
		
    	item = menu.findItem(R.id.item_menu_showprivate);
    	// The show-private item is hidden when neither preference is set; otherwise it reads
    	// "show" while records are masked or hidden and "hide" once they are shown.
    	if (item != null && App.DB != null && lMaskPrivate == 0 && lHidePrivate == 0)
			item.setVisible(false);
    	else if (item != null)
		{
			if (m_bMaskPrivate || m_bHidePrivate)
				item.setTitle(getString(R.string.show_private));
			else
				item.setTitle(getString(R.string.hide_private));
		}
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
        // Errors from subclass onView code are logged instead of being thrown out of the click.
        super.onListItemClick(l, v, position, id);
        try
        {
        	onView(position, id);
        }
        catch(Exception e)
        {
        	Log.e(TAG, "onListItemClick()", e);
        }
    }
    
    protected boolean onView(int position, long id)
    {
    	boolean bValid = true;
    	
    	// Private rows need a valid privacy password whenever masking or hiding is on; without
    	// one, the password dialog opens and false tells the caller not to go on.
    	if ( isPrivate(position) )
    	{
    		if ( !DejaLink.isPrivacyPasswordValid(true) && (m_bHidePrivate || m_bMaskPrivate) )
    			bValid = false;
    	}
    	
    	if ( bValid == false )
    		showDialog(this.DIALOG_PASSWORD_VERIFY);
    	
    	return bValid;
    }
    
    protected boolean onEdit(int position, long id)
    {
    	boolean bValid = true;
    	
    	// A negative position, as when no row was recorded, skips the privacy check and allows the
    	// edit.
    	if ( position >= 0 && isPrivate(position) )
    	{
    		if ( !DejaLink.isPrivacyPasswordValid(true) && (m_bHidePrivate || m_bMaskPrivate) )
    			bValid = false;
    	}
    	
    	if ( bValid == false )
    		showDialog(this.DIALOG_PASSWORD_VERIFY);
    	
    	return bValid;
    }
    
    protected void onAdd() 
    {
    	
    }
    
    protected void onDelete(long id) 
    {
    	
    }
    
    protected void onOptions()
    {
    	
    }
    
    protected void onShowSearch() 
    {
    	// Starts the platform search request for this activity.
    	onSearchRequested();
    }
    
    protected void setupCategoryFilterButton(int iParentLayoutID)
    {
    	// Looks up the parent layout, resolves the current category's name and colour, and adds a
    	// category button to the layout that opens the filter dialog.
    	View view 		 = findViewById(iParentLayoutID);
    	CategoryInfo mcCurrentCategory = null;
       	String sCategoryName = null;
    	int iColor = 0;
       	
    	// A negative index is treated as the first entry.
    	if (m_iCategoryIndex < 0)
    		m_iCategoryIndex = 0;
    		
    	m_iCategoryButtonViewParentID = iParentLayoutID;
    	
		if (m_cCategoryInfoArray == null)
			initializeCategoryInfoArray();
		
		if (m_cCategoryInfoArray != null)
		{
			// An index beyond the list leaves the name null and the colour 0.
			if (m_iCategoryIndex < m_cCategoryInfoArray.size())
				mcCurrentCategory = m_cCategoryInfoArray.get(m_iCategoryIndex);
			
			if (mcCurrentCategory != null)
			{
				sCategoryName = mcCurrentCategory.m_sName;
				iColor = mcCurrentCategory.m_iColor;
			}
		}
		
		// Colours that would vanish into the background become mid grey: black or unset on the
		// dark theme, white or unset on the light theme.
		if (m_iThemeID == R.style.CLTheme_Black && 
			(iColor == Color.rgb(0, 0, 0) || iColor == 0xFF000000 || iColor == 0)
		   )
			iColor = Color.rgb(128, 128, 128);
		else if (m_iThemeID == R.style.CLTheme_White && 
				(iColor == Color.rgb(255, 255, 255) || iColor == 0xFFFFFFFF || iColor == 0)
			   )
			iColor = Color.rgb(128, 128, 128);
		
		Utility.createCategoryButton(this, (ViewGroup)view, sCategoryName, iColor,
               new View.OnClickListener()
		       {
		           public void onClick(View v)
		           {
		        	   showDialog(DIALOG_CATEGORY_FILTER);
		           }
		       });
    }
    
    protected void updateCategoryFilterButton()
    {
    	CategoryInfo mcCurrentCategory = null;
       	String sCategoryName = null;
    	int iColor 			 = 0;
    	
    	// Does nothing until setupCategoryFilterButton has stored the parent layout id.
    	if ( m_iCategoryButtonViewParentID != 0 )
    	{
	    	View view = findViewById(m_iCategoryButtonViewParentID);
	    	
			if (m_cCategoryInfoArray == null)
				initializeCategoryInfoArray();
			
			if (m_cCategoryInfoArray != null)
			{
				// m_iCategoryIndex must be within the list here, as no bounds check is made.
				mcCurrentCategory = m_cCategoryInfoArray.get( m_iCategoryIndex );
				
				sCategoryName = mcCurrentCategory.m_sName;
				iColor = mcCurrentCategory.m_iColor;
			}
			
			if (m_iThemeID == R.style.CLTheme_Black && 
				(iColor == Color.rgb(0, 0, 0) || iColor == 0xFF000000 || iColor == 0)
			   )
				iColor = Color.rgb(128, 128, 128);
			else if (m_iThemeID == R.style.CLTheme_White && 
					(iColor == Color.rgb(255, 255, 255) || iColor == 0xFFFFFFFF || iColor == 0)
				   )
				iColor = Color.rgb(128, 128, 128);
			
			Utility.renameCategoryButton(this, (ViewGroup)view, sCategoryName, iColor);
    	}
    }
    
    protected void onChangeCategoryFilter(int iCategoryIndex)
    {
    	// Subclasses overriding this should call it so the index and the button label stay in
    	// step.
    	m_iCategoryIndex = iCategoryIndex;
    	updateCategoryFilterButton();
    }
    
    protected void initializeCategoryInfoArray()
    {
    	// Both special entries are included by default.
    	initializeCategoryInfoArray(true, true);
    }
    
    protected void initializeCategoryInfoArray(boolean bIncludeAll, boolean bIncludeNone)
    {
		// Loads the categories of m_iRecordType and turns the map into the list shown by the
		// filter dialog.
		m_hashCategoryInfo = App.DB.getCategoryListMap(m_iRecordType);
		m_cCategoryInfoArray = ClSqlDatabase.categoryInfoHashToList(m_hashCategoryInfo);
		
		CategoryInfo info = null;
		
		// Special code 90 is the "all" category
		if (bIncludeAll)
		{
			// Each special entry is inserted at index 0, so with both included the "none" entry
			// ends first, "all" second, then the rest.
			info = App.DB.getCategoryInfoBySpecialCode(90);
			if (info != null)
				m_cCategoryInfoArray.add(0, info);
		}
		
		// Special code 100 is the "none" category
		if (bIncludeNone)
		{
			info = App.DB.getCategoryInfoBySpecialCode(100);
			if (info != null)
				m_cCategoryInfoArray.add(0, info);
		}
    }
    
    /**
     * This will return the category index by name. If the name is looking for a special type
     * of category it will try and return the index of the matching special code.
     */
    protected int findCategoryIndexByName(String sCategory)
    {
    	int iCategoryIndex = -1;
    	
    	// A normal name is matched to the first entry with that name, ignoring case; -1 means no
    	// match.
    	if (sCategory != null && sCategory.equals("*") == false && sCategory.equals("-") == false && m_cCategoryInfoArray != null)
    	{
			int iCount = m_cCategoryInfoArray.size();
	        for(int i=0; i<iCount; i++)
	        {
	        	if(m_cCategoryInfoArray.get(i).m_sName.equalsIgnoreCase(sCategory))
	        	{
	        		// Found the record so get the index
	        		iCategoryIndex = i;
	        		break;
	        	}
	        }
    	}
    	else if (sCategory == null || sCategory.length() == 0 || sCategory.equals("*") || sCategory.equals("-"))
        {
    		// Get the index of the ALL/NONE category
    		int iSpecialCode = 90;
    		// null and "*" select the "all" special code, while "-" selects "none".
    		if ( sCategory != null && sCategory.equals("-") )
    			iSpecialCode = 100;
    		
			// m_cCategoryInfoArray must be loaded before a special name is looked up here.
			int iCount = m_cCategoryInfoArray.size();
	        for(int i=0; i<iCount; i++)
	        {
	        	if(m_cCategoryInfoArray.get(i).m_iSpecialCode == iSpecialCode)
	        	{
	        		// Found the record so get the index
	        		iCategoryIndex = i;
	        		break;
	        	}
	        }
        }

    	return iCategoryIndex;
    }
    
    protected ClSqlDatabase.CategoryInfo findCategoryByName(String sCategory)
    {
    	CategoryInfo category = null;
    	
    	// Returns null when the name resolves to no index.
    	int iIndex = findCategoryIndexByName(sCategory);
    	if (iIndex >= 0)
    		category = m_cCategoryInfoArray.get(iIndex);
    	
    	return category;
    }
    
    protected ClSqlDatabase.CategoryInfo getCurrentCategory()
    {
    	CategoryInfo info = null;
    	
    	// The bounds check returns null for a negative or too large index; the list itself must
    	// already be loaded.
    	if (m_iCategoryIndex >= 0 && m_iCategoryIndex < m_cCategoryInfoArray.size())
    		info = m_cCategoryInfoArray.get(m_iCategoryIndex);
    	
    	return info;
    }
    
    /**
     * Called if the password is verified, the password should now be in 
     * memory.
     */
    protected void onPasswordVerified()
    {
    	// The entered state is set before the refresh so the refreshed password counts as valid.
    	DejaLink.m_bPrivatePasswordEntered = true;
    	DejaLink.refreshPrivacyPassword(true);
    	
    	// Show private after password dialog?
    	if (m_bShowPrivateDialog)
    	{
    		// Finishes the show-private request that opened the password dialog, then clears the
    		// request.
    		onShowPrivate();
    		m_bShowPrivateDialog = false;
    	}
    }
    
    protected void onPasswordFailed(String sPassword)
    {
    	// The entered text is ignored here; the user only sees a failure message.
    	Toast.makeText(this, R.string.invalid_password, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Called if the user cancels the privacy password dialog.
     */
    protected void onPasswordCanceled()
    {
    }
    
    protected void verifyPrivate(boolean bGetFromSettings)
    {
        // The flags are reloaded when forced or when no valid password is held; while a password
        // is valid, a show-private toggle made in memory is kept.
        if (bGetFromSettings || DejaLink.isPrivacyPasswordValid(false) == false)
        {
	        long lMaskPrivate = App.DB.getPrefLong("maskPrivate", 0);
	        long lHidePrivate = App.DB.getPrefLong("hidePrivate", 0);
	        
	        m_bMaskPrivate = (lMaskPrivate == 1);
	        m_bHidePrivate = (lHidePrivate == 1);
        }
    }
    
    protected void onShowPrivateConfirm()
    {
    	// Private records are shown at once when nothing is masked or hidden or the password is
    	// still valid; otherwise the password dialog comes first.
    	if ( m_bMaskPrivate == false && m_bHidePrivate == false )
    		onShowPrivate(); // No private being masked or hidden
    	else if ( DejaLink.isPrivacyPasswordValid(true) == true )
    		onShowPrivate(); // Password is valid
    	else
    	{
    		// Ask for privacy password and show after
    		m_bShowPrivateDialog = true;
    		showDialog(DIALOG_PASSWORD_VERIFY);
    	}
    }
    
    protected void onShowPrivate()
    {
        // The mask preference takes priority: its flag is toggled when masking is on, and the hide
        // flag only when masking is off and hiding is on.
        if (App.DB.getPrefLong("maskPrivate", 0) != 0)
        {
	    	if (m_bMaskPrivate)
	    		m_bMaskPrivate = false;
	    	else 
	    		m_bMaskPrivate = true;
        }
        else if (App.DB.getPrefLong("hidePrivate", 0) != 0)
        {
	    	if (m_bHidePrivate)
	    		m_bHidePrivate = false;
	    	else 
	    		m_bHidePrivate = true;
        }
    	
    	// Start a timer to check when timeout is reached, we need to set m_bHidePrivate to false
        // and invalidate the password which will invalidate all the rest of the views
    	if (m_bMaskPrivate == false && m_bHidePrivate == false)
    	{
    		// Once private records are visible a timeout check starts; hiding them again drops the
    		// password at once.
    		schedulePrivateTimeoutCheck();
    	}
    	else
    	{
    		// Invalidate the password
    		DejaLink.invalidatePrivacyPassword();
    	}
    }
    
    protected void schedulePrivateTimeoutCheck()
    {
    	// A negative remaining time schedules nothing.
    	long lMilliseconds = DejaLink.getPrivacyTimeoutMilliseconds();
    	if (lMilliseconds >= 0)
    	{
    		// Checks again one millisecond after the remaining time, for example after 30001 ms
    		// when 30000 ms were left; if time remains it reschedules, and if the timeout passed
    		// while records are still shown, onShowPrivate masks or hides them and drops the
    		// password.
    		m_handler.postDelayed(new Runnable()
			{
				public void run()
				{
					try
					{
				    	if (DejaLink.getPrivacyTimeoutMilliseconds() < 0)
				    	{
				    		// Timeout reached
				    		if(m_bHidePrivate == false && m_bMaskPrivate == false)
				    			onShowPrivate();
				    	}
				    	else
				    	{
				    		// Timeout not reached, schedule another check
				    		schedulePrivateTimeoutCheck();
				    	}
					}
					catch (Exception e)
					{
				        Log.e("BaseListActivity", "schedulePrivateTimeoutCheck()", e);
					}
				}
			}, ( 1 + lMilliseconds ));
    	}
    }
    
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	super.onPrepareOptionsMenu(menu);
    	
    	// Same rule as adjustContextMenu for the show-private item, applied to the options menu.
    	if (menu.findItem(R.id.item_menu_showprivate) != null)
    	{
	        long lMaskPrivate = App.DB.getPrefLong("maskPrivate", 0);
	        long lHidePrivate = App.DB.getPrefLong("hidePrivate", 0);
	        
	        MenuItem item = menu.findItem(R.id.item_menu_showprivate);
	        if (App.DB != null && lMaskPrivate == 0 && lHidePrivate == 0)
				item.setVisible(false);
			else
			{
				if (m_bMaskPrivate || m_bHidePrivate)
					item.setTitle(getString(R.string.show_private));
				else
					item.setTitle(getString(R.string.hide_private));
			}
    	}
    	
		// True lets the options menu be shown.
		return true;
    }

    protected boolean isPrivate(int position)
    {
    	// Default treats every row as not private; subclasses decide per row.
    	return false;
    }
    
    protected int getStyle()
    {
    	int iStyle;
    	
		// Maps display size ids to styles: 1 business, 2 delightful, 3 type A, and any other value
		// business.
		switch ( m_iDisplaySizeID )
		{
			case 1:
			{
				iStyle = R.style.BusinessTheme;
				break;
			}
			case 2:
			{
				iStyle = R.style.DelightfulTheme;
				break;
			}
			case 3:
			{
				iStyle = R.style.TypeATheme;
				break;
			}
			default:
			{
				// We should never have a display size that isn't set, but just in case default to business
				iStyle = R.style.BusinessTheme;
				break;
			}
		}
		return iStyle;
    }

    /**
     * Displays a progress dialog box and tells it to update
     * @param sMessage The message to display
     * @param iPercent Show a percentage or set to -1 for indeterminate
     */
    protected void showGenericProgress(String sMessage, int iPercent)
    {
    	// The progress dialog is shown first so that onCreateDialog or onPrepareDialog has set
    	// m_dlgGenericProgress before it is filled in.
    	showDialog(DIALOG_GENERIC_PROGRESS);
    	if (m_dlgGenericProgress != null)
    	{
    		m_dlgGenericProgress.setMessage(sMessage);
    		updateGenericProgress(sMessage, iPercent);
    	}
    }
    
    protected void updateGenericProgress(String sMessage, int iPercent)
    {
    	if (m_dlgGenericProgress != null)
    	{
	    	// A negative percent switches to an indeterminate spinner; zero or more switches to a
	    	// bar.
	    	if (iPercent >= 0)
	    	{
	    		m_dlgGenericProgress.setIndeterminate(false);
	    		m_dlgGenericProgress.setProgress(iPercent * 100);
	    	}
	    	else
	    		m_dlgGenericProgress.setIndeterminate(true);
    	}
    }

    protected void startBuildInternalTable(long lStartRange, long lEndRange)
    {
    	startBuildInternalTable(lStartRange, lEndRange, 0, 0);
    }
    
    /**
     * Builds the internal table for a range on a worker thread when the range has changes,
     * retrying with a wider end until more than iMinimumRecords rows exist; with no changes it
     * widens the range synchronously, up to 10 times, until a build is needed or enough rows
     * exist.
     */
    protected void startBuildInternalTable(long lStartRange, long lEndRange, int iMinimumRecords, long lTimeIncrement)
    {
		Log.d(TAG, "startBuildInternalTable(" + lStartRange + ", " + lEndRange + ") [" + new Date(lStartRange).toString()
				+ " to " + new Date(lEndRange).toString() + "]");
		
		// Check if we have any changes between these dates
		// If not don't bother running the internal builder
		if (App.DB.countInternalTableChanges(lStartRange, lEndRange) > 0)
		{
			// After half a second show the progress dialog if still building
	        m_handler.postDelayed(new Runnable()
	    		{
	    			public void run()
	    			{
	    				// The progress dialog appears only if the build is still running after 500
	    				// ms, because onBuildInternalTableCompleted clears the thread field.
	    				if (m_threadBuildInternalTableDB != null)
	    					showGenericProgress(getString(R.string.retrieving_calendar_data), -1);
	    			}
	    		}, 500);
	    	
			// Stored in fields because the worker thread widens the end range in place.
			m_lBuildStartRange = lStartRange;
			m_lBuildEndRange = lEndRange;
			m_lBuildTimeIncrement = lTimeIncrement;
			m_iBuildMinimumInstances = iMinimumRecords;
    	
			// Keep the processor awake while building
			if (m_cWakeLock == null)
			{
				// A partial wake lock keeps the CPU running during the build; it is released when
				// the thread ends or in onDestroy.
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				m_cWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CL Tag");
				m_cWakeLock.acquire();
			}
			
			final BaseListActivityOld old = this;
			// The worker thread adds up the row counts from each buildInternalTable pass and
			// reports the total on the UI thread.
			m_threadBuildInternalTableDB = new Thread()
		    	{
		    		public void run()
		    		{
		  	    	   	int           iCount            	= 0;
	   	    			boolean		  bLoop				= true;
	   	    			int			  iLoopCount		= 0;
	   	    			String 		  sSelection		= "displayDay<=?";
	   		  	    	String[]      sProjection       	= { "_id" };
	   		  	    	String[]      sSelectionArgs    	= new String[] { Long.toString(lEndRange) };
	   		  	    	
	   	    			// With a minimum of 20 and an increment of one day, a pass that finds 12
	   	    			// rows moves the end one day later and builds again, for at most 10
	   	    			// passes.
	   	    			while (bLoop && iLoopCount < 10) // Only go at most 10 times
	   	    			{
	   	    				++iLoopCount;
		  	    	   		iCount += App.DB.buildInternalTable( m_lBuildStartRange, m_lBuildEndRange ); 
		  	    	   		
		  	    	   		if (iMinimumRecords > 0)
		  	    	   		{
		  	    	   			// Counts internal_events rows with displayDay up to the current
		  	    	   			// end; the count must be greater than the minimum to stop.
		  	    	   			int iRecordCount = (int)App.DB.getRecordCount("internal_events", sSelection, sSelectionArgs);
		  	    	   			if (iRecordCount > iMinimumRecords)
		  	    	   			{
		  	    	   				bLoop = false;
		  	    	   				break;
		  	    	   			}
		  	    	   			else // Try again
		  	    	   			{
		  	    	   				m_lBuildEndRange += m_lBuildTimeIncrement;
		  	    	   			}
		  	    	   					
		  	    	   			// The arguments are rebuilt so the next count uses the widened
		  	    	   			// end.
		  	    	   			sSelectionArgs = new String[] { Long.toString(m_lBuildEndRange) };
		  	    	   		}
		  	    	   		else
		  	    	   			bLoop = false;
	   	    			}
		  	    	   
		  	    	   	final int iCountResult = iCount;
		  	    	   	
		  	    	   	// Completion runs on the UI thread, where the progress dialog can be
		  	    	   	// dismissed.
		  	    	   	old.runOnUiThread(new Runnable()
	   				{
	   					public void run()
	   		   			{
	   						onBuildInternalTableCompleted(iCountResult);
	   		   			}
	   				});
		  	    	   	
		  	    	   	// The recursion counter and the wake lock are reset on the worker thread
		  	    	   	// after completion has been posted.
		  	    	   	m_iBuildRecursiveCount = 0;
		  	    	   	
		  	    	   	if (m_cWakeLock != null)
		  	    	   		m_cWakeLock.release();
		  	    	   	m_cWakeLock = null;
		    		}
		    	};
		    	
		    	m_threadBuildInternalTableDB.start();
		}
		else
		{
			Log.d(TAG, "No changes detected in date range, looking for some outside range");
			
			boolean bCalledRecursively = false;
			int iCount = 0;
			
			if (iMinimumRecords > 0)
				{    	   	
  	    	   	// Without changes, the rows already in the table between start and end are counted
  	    	   	// to see if the minimum is met.
  	    	   	String sSelection = "displayDay<=? AND displayDay>=?";
  	    	   	String[] sProjection = new String[] { "_id" };
  	    	   	String[] sSelectionArgs = new String[] { Long.toString(lEndRange), Long.toString(lStartRange) };

  	    	   	iCount = (int)App.DB.getRecordCount("internal_events", sSelection, sSelectionArgs);
  	    	   	
  	    	   	Log.d(TAG, "Count for range: " + iCount);
  	    	   	
  	    	   	// Too few rows retries with the end moved by one increment; after 10 retries the
  	    	   	// current count is accepted.
  	    	   	if (iCount < iMinimumRecords && m_iBuildRecursiveCount < 10) // Only go at most 10 times
  	    	   	{
  	    	   		Log.d(TAG, "Not enough records for minimum (" + iMinimumRecords + "), increasing range");
  	    	   		
					m_iBuildRecursiveCount++;
					bCalledRecursively = true;
					
					// A direct call on the same thread; if the wider range has changes it takes
					// the threaded path and reports from there.
					startBuildInternalTable(lStartRange, lEndRange + lTimeIncrement, iMinimumRecords, lTimeIncrement);
				}
			}
			
			// Completion runs directly on this thread with the count from the range, or 0 when no
			// minimum was given.
			if (!bCalledRecursively)
			{
				Log.d(TAG, "Done building internal list");
				
				m_iBuildRecursiveCount = 0;
				m_lBuildStartRange = lStartRange;
				m_lBuildEndRange = lEndRange;
				onBuildInternalTableCompleted(iCount);					
			}
		}
	}
    
    protected void onBuildInternalTableCompleted(int iCount)
    {
    	// Clearing the thread field stops the delayed progress runnable from showing the dialog
    	// after the build.
    	m_threadBuildInternalTableDB = null;
    	
    	if (m_dlgGenericProgress != null)
    		m_dlgGenericProgress.dismiss();
    }
    
    protected int getRecordCount()
    {
    	return 0;
    }
    
    protected void showGenericSelection(Object[] oOptions, boolean[] bOptionsSelected, boolean bAllowMultiple,
    									SelectionDlgCallback callback)
    {
		// The caller's flag array is stored as is and later given to the dialog, so ticks are made
		// in that array.
		m_oSelectionDlgOptions 			= oOptions;
		m_bGenericSelectionSelected 	= bOptionsSelected;
		m_bGenericSelectionAllowMultiple= bAllowMultiple;
		m_cCallbackSelectionDlg			= callback;
		
		showDialog(DIALOG_GENERIC_SELECTION);
    }
    
    protected void showGenericSelection(Object[] oOptions, int iSelectedIndex, boolean bAllowMultiple,
    									SelectionDlgCallback callback)
    {
		m_oSelectionDlgOptions 			= oOptions;
		// Builds a fresh flag array with one entry ticked; -1 ticks nothing, and iSelectedIndex
		// must be less than oOptions.length.
		m_bGenericSelectionSelected 	= new boolean[oOptions.length];
		m_bGenericSelectionAllowMultiple= bAllowMultiple;
		m_cCallbackSelectionDlg			= callback;
		
		int iCount = oOptions.length;
		for (int i=0; i<iCount; i++)
			m_bGenericSelectionSelected[i] = false;

		if (iSelectedIndex >= 0)
			m_bGenericSelectionSelected[iSelectedIndex] = true;
		
		showDialog(DIALOG_GENERIC_SELECTION);
    }
    
    protected int dipToPixel(int iDips)
    {
    	// The density is read once and cached for later calls.
    	if (m_fDensity == 0)
    	{
            DisplayMetrics dm = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
            m_fDensity = dm.density;
    	}
    	
    	// The product is truncated: 16 dips at density 1.5 give 24 pixels, 10 dips at 1.33 give
    	// 13.
    	return (int)(iDips * m_fDensity);
    }
    
    /**
     * Receives the chosen objects, one flag per option and the index of the first choice in the
     * options given to showGenericSelection, or -1.
     */
    public interface SelectionDlgCallback    
    {
    	void onResult(ArrayList<Object> selectedOptions, boolean[] selectedItems, int selectedIndex);
    }
    
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Releases a wake lock still held by a build that had not finished.
		if (m_cWakeLock != null)
		{
			m_cWakeLock.release();
			m_cWakeLock = null;
		}
	}
	
	public void startActivity(Intent intent)
	{
		super.startActivity(intent);
		// The flag is set after the launch and cleared again in onResume.
		m_bStartingActivity = true;
	}
	
	public void startActivityForResult(Intent intent, int requestCode)
	{		
		super.startActivityForResult(intent, requestCode);
		m_bStartingActivity = true;
	}
	
	protected void showDatePickerDialog(long lDefaultDate, BaseActivity.DatePickerDialogCallback callback)
	{
		// Stored for onCreateDialog and onPrepareDialog, which read them when the dialog is shown.
		m_lDatePickerDefaultDate = lDefaultDate;
		m_cDatePickerCallback = callback;
		showDialog(DIALOG_DATEPICKER);
	}
	
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		Log.d(TAG, "onNewIntent() " + intent.toString());
	}
	
	protected String getPrefStr(String sPrefKey, String sDefault)
	{
		String sValue = sDefault;

		if (App.DB != null)
			sValue = App.DB.getPrefStr(sPrefKey, sDefault);
		
		return sValue;
	}
	
	protected long getPrefLong(String sPrefKey, long lDefault)
	{
		long lValue = lDefault;

		if (App.DB != null)
			lValue = App.DB.getPrefLong(sPrefKey, lDefault);
		
		return lValue;
	}
	
	protected void setPrefStr(String sPrefKey, String sValue)
	{
		if (App.DB != null)
			App.DB.setPrefStr(sPrefKey, sValue);
	}
	
	protected void setPrefLong(String sPrefKey, long lValue)
	{
		if (App.DB != null)
			App.DB.setPrefLong(sPrefKey, lValue);
	}
	
	protected void onEdit()
	{
		// Edits the row the context menu was opened on, using the recorded position and id.
		onEdit(m_iContextRecordPosition, m_lContextRecordID);
	}
	
	// Called when the user presses the back button on the device
	protected void onBack()
	{
		
	}
	
	protected boolean isTabletMode()
	{
		// The decision comes from DejaLink for this activity.
		return DejaLink.isTabletMode(this);
	}
	
	@Override
	/**
	 * Non-tablet activities will need to override this and call up to super 
	 * so that any tablet activity can get it.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Nothing is forwarded to a tablet activity: m_cTabletActivity is never assigned in this
		// class or in EventsDayListActivity, so it stays null. (BaseActivity.onActivityResult is
		// protected in another package and could not be called from here anyway.)
	}
	
	protected int getCategoryColor(String sCategory)
	{
		CategoryInfo info = null;
		int iColor;
		
		// A null name is looked up as empty text.
		if (sCategory == null)
			sCategory = "";
		
		if (m_hashCategoryInfo != null)
			info = m_hashCategoryInfo.get(sCategory.toUpperCase());
		
		// The map is keyed by upper-case names; a name not found there falls back to a database
		// colour lookup.
		if (info == null)
			iColor = App.DB.getCategoryColor(0, sCategory);
		else
			iColor = info.m_iColor;
		
		return iColor;
	}
	
	protected void setLanguage()
	{
		// Apply language if changed
		String sLanguageCode = getPrefStr("languageCode", null);
		String sLanguageCountry = getPrefStr("languageCountry", null);
		
		// A language is applied only when the preference exists and its code differs, ignoring
		// case, from the one in use or its country differs; the first resume with the preference
		// set always applies it, since the remembered code starts null.
		if (sLanguageCode != null && // Will be null if the user never explicitly changed the language
			(m_sLanguageCode == null || sLanguageCode.equalsIgnoreCase(m_sLanguageCode) == false ||
			(sLanguageCountry != null && sLanguageCountry.equalsIgnoreCase(m_sLanguageCountry) == false)))
		{
			m_sLanguageCode = sLanguageCode;
			m_sLanguageCountry = sLanguageCountry;
			App.changeLanguage(this, m_sLanguageCode, m_sLanguageCountry);
			
			onChangeLanguage();
		}
	}
	
	protected void onChangeLanguage()
	{
		// Subclasses should override this
	}
	
	protected void onGroupBy()
	{
		// Subclasses should override this
	}
	
	protected Utility.SpinnerItem[] getGroupByItems()
	{
		return null;
	}
	
	/**
	 * Will find the correct item in the spinner to display
	 */
	protected void selectSpinnerItem(Spinner spinner, long lSpinnerItemID)
	{
		// Selects the first spinner item whose id equals the given id; no match leaves the current
		// selection, and every item must be a SpinnerItem.
		if (spinner != null)
		{
			Utility.SpinnerItem item;
			int iCount = spinner.getCount();
			for (int i=0; i<iCount; ++i)
			{
				item = (Utility.SpinnerItem)spinner.getItemAtPosition(i);
				if (item.m_lId == lSpinnerItemID)
				{
					spinner.setSelection(i);
					break;
				}
			}
		}
	}
}
