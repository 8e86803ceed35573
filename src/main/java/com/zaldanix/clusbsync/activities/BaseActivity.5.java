package com.zaldanix.clusbsync.activities;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.location.LocationListener;
import android.view.ContextMenu;
import androidx.fragment.app.FragmentActivity;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.CategoryAddEditDeleteDialog;
import com.zaldanix.clusbsync.dialogs.ClxDatePickerDialog;
import com.zaldanix.clusbsync.dialogs.ClxProgressDialog;
import com.zaldanix.clusbsync.dialogs.DialogTTS;
import com.zaldanix.clusbsync.dialogs.DialogYesNoWithCheckbox;
import com.zaldanix.clusbsync.dialogs.FileBrowserDialog;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.InvalidDBDialog;
import com.zaldanix.clusbsync.dialogs.LocationAddressDialog;
import com.zaldanix.clusbsync.dialogs.LocationPickerDialog;
import com.zaldanix.clusbsync.dialogs.PasswordDialog;
import com.zaldanix.clusbsync.dialogs.TextInputDialog;
import com.zaldanix.clusbsync.dialogs.UnlockDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import java.util.ArrayList;
import java.util.Calendar;

/*****************************************************************************************************************************
 * <h1>BaseActivity</h1>
 * <p>
 * Base activity with shared dialog handling (unlocking private records, category selection, progress, date picker,
 * text input, location and file browser dialogs, etc.).
 * </p>
 * <h3>Context Menus</h3>
 * <p>
 * An alternate context menu system replaces the Android context menu. It uses a GenericOptionList to display the
 * context menu options, built from the items of the Android context menu.
 * </p>
 * <ul>
 * <li>displayAlternateContextMenu() - Builds the option list from the context menu and shows the dialog, which is
 * prepared in onPrepareDialog()</li>
 * <li>adjustAlternateContextMenu() - Called before the dialog is shown so the list of options can be changed</li>
 * </ul>
 *****************************************************************************************************************************/
public abstract class BaseActivity extends FragmentActivity
implements LocationListener, TitleBarHelper.TitleBar
{
	/**
	 * This is an instance field, not a constant, so subclasses can assign their own tag.
	 */
	public String   TAG = "BaseActivity"; // TAG for error reporting

	protected boolean        m_bContextMenuVisible = false;         // Is the context menu being shown?
	protected ArrayList<GenericOptionList.GenericOption> m_arrayAlternateContextItems;
	protected int m_iContextRecordPosition; // If we need additional context information for a list position (last or one the button was touched) it is here. If negative then we don't have one
	
	// Task categories
	protected ArrayList<ClSqlDatabase.CategoryInfo> m_cCategoryInfoArray; // Load with the categories
	
	// Progress dialog variables
	protected ProgressDialog    m_dlgGenericProgress;               // Generic progress dialog
	protected ClxProgressDialog m_dlgGenericProgressBar;            // Generic progress bar dialog

	// Generic select one or multiple item(s) dialog
	protected GenericOptionList m_cGenericSelectionDlg;      // Generic Selection dialog for multiple items to select from.
	protected boolean     m_bGenericSelectionAllowMultiple;  // Should the user be selecting multiple options?
	protected Object []   m_oSelectionDlgOptions;            // Use this for displaying general options in results dialog. Any object as long as it returns a valid string in toString()
	protected boolean [] m_bGenericSelectionSelected;        // Storage for selections in m_oSelectionDlgOptions
	protected String      m_sGenericSelectionMessagePrompt;  // String to display where results will eventually go.
	 
	// Select a date
	protected long    m_lDatePickerDefaultDate;  // If not 0 then initialize the date picker to this date
	protected boolean m_bDatePickerShowNoDueDate;
	protected boolean m_bDatePickerShowTaskDots;

	// Unlock private and unlock database dialogs (no progress, etc.)
	protected UnlockDialog	m_cUnlockDialog;
	protected UnlockDialog	m_cUnlockPrivateDialog;
	protected PasswordDialog m_cPasswordUnlockDialog;
	
	// Simple text input dialog
	protected String m_sTextInputTitle;
	protected String m_sTextInputMessage;
	protected String m_sTextInputInput;
	protected String m_sTextInputOther;
	protected String m_sTextInputMessageSpinner;
	protected ArrayList<GenericOptionList.GenericOption> m_listTextInputSpinner;
	protected GenericOptionList.GenericOption m_cTextInputSpinnerDefaultItem;
	protected TextInputDialog.OnTextInputListener m_listenerTextInput;
	
	// To let us know which was clicked on list
	protected int m_iCategoryClickedPosition;

	//YES_NO_WITH_CHECKBOX
	protected String m_sPromptWithCheckboxText;
	protected DialogYesNoWithCheckbox.OnDialogResult m_cPromptWithCheckboxCallback;
	
	// Location picker and Location address dialog
	protected LocationPickerDialog.LocationInfo m_cLocationPickerDialogInfo;
	protected int m_iLocationPickerRequestCode;
	protected boolean m_bLocationPickerShowCompany;
	
	// File browser
	protected FileBrowserDialog.OnFileBrowserDialogResult m_cFileBrowserDialogListener;
	protected String                                      m_sFileBrowserDialogPath;
	
	// Database open result
	protected ClSqlDatabase.OpenDatabaseResult m_eInitializeResult;

	// Category selection outside of category filtering
	private CategorySelectDialogCallback m_categorySelectDialogCallback;
	private String m_sCategorySelectDialogSelectedCategories;

	/**
	 * Dialogs shown with showDialog are created once and reused, and this runs before every
	 * showing. Each case therefore reloads its dialog from the member fields set just before
	 * showDialog(id).
	 */
	@Override
	protected void onPrepareDialog(int iId, Dialog dialog)
	{
		// Tablet sub screens skip the default dialog preparation
		if (isTabletSubScreen() == false)
			super.onPrepareDialog(iId, dialog);
		
		ClSqlDatabase.CategoryInfo cAll = null;
		
		switch (iId)
		{
			case 5889000 : // Alternate context menu
			{
				Log.d(TAG, "onPrepareDialog(DIALOG_ALTERNATECONTEXTMENU)");
				
				GenericOptionList lstMenu = (GenericOptionList)dialog;
				
				// Clear the cancel flag so a cancel from the previous showing does not carry over.
				lstMenu.m_bCanceled = false;
				
				if (m_arrayAlternateContextItems != null)
				{
					GenericOptionList.GenericOption[] options = new GenericOptionList.GenericOption[m_arrayAlternateContextItems.size()];
					
					options = m_arrayAlternateContextItems.toArray(options);
					lstMenu.updateOptions(options);
				}
				
				// Haptic feedback on show only when opened for a record
				if (m_iContextRecordPosition >= 0)
					lstMenu.m_iHapticModeOnShow = 0;
				else
					lstMenu.m_iHapticModeOnShow = -1;
				break;
			}
			case 5889001 : // Category list
			{
				GenericOptionList lstMenu = (GenericOptionList)dialog;
				
				// Reload the categories before copying; m_cCategoryInfoArray must be non-null
				// after this call.
				updateCategoryArray();
				
				ClSqlDatabase.CategoryInfo [] arrayCategories = new ClSqlDatabase.CategoryInfo[m_cCategoryInfoArray.size()];
				arrayCategories = m_cCategoryInfoArray.toArray(arrayCategories);
				lstMenu.updateOptions(arrayCategories);
				break;
			}
			case 5889008 : // Category filter
			{
				GenericOptionList lstMenu = (GenericOptionList)dialog;
				ArrayList<ClSqlDatabase.CategoryInfo> listCategories = new ArrayList<ClSqlDatabase.CategoryInfo>();
				boolean bMultiSelect = isCategoryFilterMultiSelect();
				boolean bAnySelected = false;
				int i;
				
				Log.d(TAG, "onPrepareDialog(DIALOG_CATEGORY_FILTER) MultiSelect=" + bMultiSelect);
				
				// Make sure the list of categories exists
				if (m_cCategoryInfoArray == null)
					initializeCategoryInfoArray();
				
				// If we're displaying this for category filtering
				if (m_categorySelectDialogCallback == null)
				{
					// Determine if any category other than the private one (special code 90) is selected; in single
					// select mode the private category is only offered when one is
					for(i=0; i<m_cCategoryInfoArray.size(); i++)
					{
						ClSqlDatabase.CategoryInfo cCategory = m_cCategoryInfoArray.get(i);
						
						if (cCategory.m_bChecked == true && cCategory.m_iSpecialCode != 90)
						{
							Log.d(TAG, "Category currently selected: " + cCategory.m_sName);
							bAnySelected = true;
							break;
						}
					}
				}
				else if (m_sCategorySelectDialogSelectedCategories != null && m_sCategorySelectDialogSelectedCategories.length() > 0)
				{
					bAnySelected = true;
					Log.d(TAG, "Category currently selected (non-filter): " + m_sCategorySelectDialogSelectedCategories);
				}
				
				// If we're getting the list using our custom method
				if (m_sCategorySelectDialogSelectedCategories != null)
				{
					Log.d(TAG, "Using non-filter category display (AnyChecked=" + bAnySelected + ")");
					listCategories = getCategoryList(false, true);
					
					// Check the items that are selected (use the current list of categories selected)
					String sSelectedCategories = m_sCategorySelectDialogSelectedCategories;
					if (sSelectedCategories != null)
					{
						// An empty string or "*" means every category is checked. Otherwise names
						// are matched as ";Name;", so ";Work;Home;" checks Work and Home but not
						// "Wor". ";-;" checks the code 100 entry.
						boolean bAll = (sSelectedCategories.length() == 0 || sSelectedCategories.equalsIgnoreCase("*"));
						
						for(ClSqlDatabase.CategoryInfo c : listCategories)
						{
							if (c.m_iSpecialCode == 100)
							{
								if (sSelectedCategories.indexOf(";-;") >= 0 || bAll == true)
									c.m_bChecked = true;
								else
									c.m_bChecked = false;
							}
							else
							{	
								if (sSelectedCategories.indexOf(";" + c.m_sName + ";") >= 0 || bAll == true)
									c.m_bChecked = true;
								else
									c.m_bChecked = false;	
							}
						}
					}
				}
				else
				{
					Log.d(TAG, "Using filter category display (AnyChecked=" + bAnySelected + ")");
					// Prepare the category list
					int iSize = m_cCategoryInfoArray.size();
					boolean bAllUnchecked = true;
					
					for (i=0; i<iSize; i++)
					{
						ClSqlDatabase.CategoryInfo cCategory = m_cCategoryInfoArray.get(i);
						
						// The code 100 entry is held back here and appended last, so it always
						// appears at the end of the list.
						if (cCategory.m_iSpecialCode == 100)
							cAll = cCategory;
						else if (bMultiSelect == true)
						{
							// Don't show private for multiselect
							if (cCategory.m_iSpecialCode != 90)
								listCategories.add(cCategory);
						}
						else if (cCategory.m_iSpecialCode != 90 ||
								 bAnySelected == true)
								listCategories.add(cCategory);

						// The private category is ignored when deciding whether nothing is
						// checked.
						if (cCategory.m_bChecked == true && cCategory.m_iSpecialCode != 90)
							bAllUnchecked = false;
					}
					
					listCategories.add(cAll);
					
					// If all unchecked assume all selected (only when multi-select)
					if (bAllUnchecked == true && bMultiSelect)
					{
						for (i=0; i<iSize; i++)
						{
							ClSqlDatabase.CategoryInfo cCategory = m_cCategoryInfoArray.get(i);
							
							cCategory.m_bChecked = true;
						}
					}
				}

				// Update the order of the objects that will be displayed in the selection dialog
				int iSize = listCategories.size();
				ClSqlDatabase.CategoryInfo [] arrayCategories = new ClSqlDatabase.CategoryInfo[iSize];
				arrayCategories = listCategories.toArray(arrayCategories);
				
				// Update the dialog options array
				lstMenu.updateOptions(arrayCategories);
				
				break;
			}
			case 5889003 : // Generic progress
				m_dlgGenericProgress = (ProgressDialog)dialog;
				break;
			case 5889010 : // Generic progress bar
				m_dlgGenericProgressBar = (ClxProgressDialog)dialog;
				break;
			case 5889004 : // Generic selection
				m_cGenericSelectionDlg = (GenericOptionList)dialog;
				
				m_cGenericSelectionDlg.m_bCanceled = false;
				
				if (m_oSelectionDlgOptions != null)
				{
					m_cGenericSelectionDlg.setMultiSelect(m_bGenericSelectionAllowMultiple);
					m_cGenericSelectionDlg.updateOptions(m_oSelectionDlgOptions);
					if (m_bGenericSelectionSelected != null)
						m_cGenericSelectionDlg.m_bSelected = m_bGenericSelectionSelected;
				}
				
				m_cGenericSelectionDlg.m_sMessagePrompt = m_sGenericSelectionMessagePrompt;
				break;
			case 5889005 : // Date picker
			{
				ClxDatePickerDialog d = (ClxDatePickerDialog)dialog;
				Calendar cCalendar = Calendar.getInstance();
				
				// Zero means no default, so the picker opens on the current date. The month passed
				// on is Calendar's zero-based month, so January is 0.
				if (m_lDatePickerDefaultDate != 0)
					cCalendar.setTimeInMillis(m_lDatePickerDefaultDate);
	
				// Initialize the dialog controls to the default date (or the current date)
				d.initialize(cCalendar.get(Calendar.YEAR), cCalendar.get(Calendar.MONTH), cCalendar.get(Calendar.DATE), m_bDatePickerShowNoDueDate);
				d.setSelectedDate(cCalendar.get(Calendar.YEAR), cCalendar.get(Calendar.MONTH), cCalendar.get(Calendar.DATE));
				d.setIncludeTaskDots(m_bDatePickerShowTaskDots);
				break;
			}
			// Simple password dialogs
			case 5889011 : // Password unlock
				m_cPasswordUnlockDialog = (PasswordDialog)dialog;
				break;
			case 5889012 : // Unlock
			{
				m_cUnlockDialog = (UnlockDialog)dialog;
				m_cUnlockDialog.setTextLine1(null); // Clear old text message from last invocation
				break;
			}
			case 5889014 : // Unlock private
			{
				m_cUnlockPrivateDialog = (UnlockDialog)dialog;
				m_cUnlockPrivateDialog.setTextLine1(null); // Clear old text message from last invocation
				break;
			}
			case 5889013 : // Text input
			{
				TextInputDialog d = (TextInputDialog)dialog;
				
				d.setTitle(m_sTextInputTitle);
				d.setMessage(m_sTextInputMessage);
				d.setInput(m_sTextInputInput);
				d.setOther(m_sTextInputOther);
				d.setOnTextInputResult(m_listenerTextInput);
				d.setSpinner(m_sTextInputMessageSpinner, m_listTextInputSpinner, m_cTextInputSpinnerDefaultItem);
				break;
			}
			case 5889015 : // Category add/edit/delete
			{
				((CategoryAddEditDeleteDialog)dialog).setCategories(getCategories(m_iCategoryClickedPosition));
				break;
			}
			case 5889016 : // Invalid database
				((InvalidDBDialog)dialog).setType(m_eInitializeResult);
				break;
			case 5889017 : // Yes/no with checkbox
			{
				DialogYesNoWithCheckbox cDialog = (DialogYesNoWithCheckbox)dialog;
				
				cDialog.m_sPrompt = m_sPromptWithCheckboxText;
				cDialog.m_cDialogResultCallback = m_cPromptWithCheckboxCallback;
				break;
			}
			case 5889018 : // Location picker
			{
				LocationPickerDialog d = (LocationPickerDialog)dialog;
				
				// If we don't have one create one
				if (m_cLocationPickerDialogInfo == null)
					m_cLocationPickerDialogInfo = new LocationPickerDialog.LocationInfo();
				
				d.clearAutocomplete();
				d.setLocation(m_cLocationPickerDialogInfo);
				d.setLocationPickerDialogListener(new LocationPickerDialog.LocationPickerDialogListener()
				{
					@Override
					public void onResults(boolean bResult, LocationPickerDialog.LocationInfo cInfo)
					{
						// The request code is read when the result arrives, not when the dialog
						// was prepared.
						onLocationResult(m_iLocationPickerRequestCode, bResult, cInfo);
					}
				});
				d.setShowCompany(m_bLocationPickerShowCompany);
				break;
			}
			case 5889019 : // File browser
			{
				FileBrowserDialog d = (FileBrowserDialog)dialog;
				
				d.setOnFileBrowserDialogResultListener(m_cFileBrowserDialogListener);
				d.setPath(m_sFileBrowserDialogPath);
				break;
			}
			case 5889020 : // Location address
			{
				LocationAddressDialog d = (LocationAddressDialog)dialog;
				
				// If we don't have one create one
				if (m_cLocationPickerDialogInfo == null)
					m_cLocationPickerDialogInfo = new LocationPickerDialog.LocationInfo();
				
				d.setAddress(m_cLocationPickerDialogInfo.Company, m_cLocationPickerDialogInfo.Street, m_cLocationPickerDialogInfo.City, 
						m_cLocationPickerDialogInfo.State, m_cLocationPickerDialogInfo.Zip, m_cLocationPickerDialogInfo.Country, 
						m_cLocationPickerDialogInfo.Latitude, m_cLocationPickerDialogInfo.Longitude);
				d.setShowCompany(m_bLocationPickerShowCompany);
				d.setLocationAddressListener(new LocationAddressDialog.LocationAddressListener()
				{
					@Override
					public void onResults(boolean bResult, String sCompany, String sStreet, String sCity, String sState, String sZip, String sCountry, double dLatitude, double dLongitude)
					{
						LocationPickerDialog.LocationInfo cInfo;
						
						// A cancel reports nothing. On success the shared
						// m_cLocationPickerDialogInfo is overwritten in place before
						// onLocationResult is called, so later picker dialogs start from these
						// values.
						if (bResult == true)
						{
							cInfo = m_cLocationPickerDialogInfo;
							cInfo.Company = sCompany;
							cInfo.Street = sStreet;
							cInfo.City = sCity;
							cInfo.State = sState;
							cInfo.Zip = sZip;
							cInfo.Country = sCountry;
							cInfo.Latitude = dLatitude;
							cInfo.Longitude = dLongitude;
							
							onLocationResult(m_iLocationPickerRequestCode, bResult, cInfo);
						}
					}
				});
				
				break;
			}
			case 5889021 : // Text to speech
			{
				DialogTTS d = (DialogTTS)dialog;
				d.setTTSHelper(App.m_cTTSHelper);
				break;
			}
		}
	}
	
	/*************************************************************************************************************************
	 * <h1>displayAlternateContextMenu</h1>
	 * <p>
	 * Build the alternate context menu from the activity's context menu and show it.
	 * </p>
	 * @param menu - The context menu created by the trigger view
	 *************************************************************************************************************************/
	protected void displayAlternateContextMenu(ContextMenu menu)
	{
		Log.d(TAG, "displayAlternateContextMenu()");
		
		ArrayList<GenericOptionList.GenericOption> arrayItems;
		
		// The list is built only when it is null. A list left over from an earlier call is neither
		// rebuilt nor shown, so callers must reset it to null before each new menu.
		if (m_arrayAlternateContextItems == null)
		{
			int iSize = menu.size();
			
			Log.d(TAG, "Context menu size: " + iSize);
			
			if (iSize > 0)
			{
				// An empty menu leaves the list null, but the flag is still set and the dialog is
				// still shown; onPrepareDialog then keeps whatever options the dialog already
				// held.
				m_arrayAlternateContextItems = new ArrayList<GenericOptionList.GenericOption>();
				arrayItems = m_arrayAlternateContextItems;
				GenericOptionList.GenericOption cItem;
				
				for (int i = 0; i < iSize; i++)
				{
					if (menu.getItem(i).isVisible())
					{	
						// Only visible items are copied, in menu order. Each item's id becomes the
						// option id, and getTitle() must not be null for any visible item.
						cItem = new GenericOptionList.GenericOption(menu.getItem(i).getItemId(), menu.getItem(i).getTitle().toString());
						cItem.m_cIconDrawable = menu.getItem(i).getIcon();
						
						cItem.m_bChecked = menu.getItem(i).isChecked();
						
						// If the menu item is checked then mark it as active
						if (cItem.m_bChecked == true)
							cItem.m_bActive = true;
						
						// The colour scheme item is never offered in the alternate menu, even when
						// visible.
						if (menu.getItem(i).getItemId() != R.id.item_menu_colorscheme)
							arrayItems.add(cItem);
					}
				}
			}
			
			// We need to determine if we need to change an item in the list before it is shown
			m_bContextMenuVisible = true;
			
			// This runs before showDialog so that changes to m_arrayAlternateContextItems are
			// picked up when onPrepareDialog copies the list into the dialog.
			adjustAlternateContextMenu();
			
			// Skip showing the dialog once the activity is finishing, since the window is being
			// torn down.
			if (isFinishing() == false)
				showDialog(5889000);
		}
		else
			Log.d(TAG, "No alternate context menu items in list");
	}
}
