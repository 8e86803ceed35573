package com.zaldanix.clusbsync.activities;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.LocationListener;
import android.view.View;
import androidx.fragment.app.FragmentActivity;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.controls.UnlockControl;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.CategoryAddEditDeleteDialog;
import com.zaldanix.clusbsync.dialogs.ClxDatePickerDialog;
import com.zaldanix.clusbsync.dialogs.ClxDateTimePickerDialog;
import com.zaldanix.clusbsync.dialogs.ClxProgressDialog;
import com.zaldanix.clusbsync.dialogs.DialogTTS;
import com.zaldanix.clusbsync.dialogs.DialogYesNoWithCheckbox;
import com.zaldanix.clusbsync.dialogs.FileBrowserDialog;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.GenericUrlDialog;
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
import java.util.Hashtable;

/**
 * Base activity that builds the shared dialogs by numeric ID in onCreateDialog. Their results go
 * to overridable hooks such as onChangeCategoryFilter, updateCategory and onPasswordVerified.
 * Dialog inputs are taken from the fields below, so set them before the dialog is created.
 */
public abstract class BaseActivity extends FragmentActivity implements LocationListener,
        TitleBarHelper.TitleBar {
	public String TAG = "BaseActivity";
	public int m_iThemeID = 0;

	//Context menu
	protected boolean m_bContextMenuVisible;
	/**
	 * Set to -1, as is m_lContextRecordID, whenever the alternate context menu closes.
	 */
	protected int m_iContextRecordPosition;
	protected long  m_lContextRecordID;
	protected ArrayList<GenericOptionList.GenericOption> m_arrayAlternateContextItems;

	//Dialogs that require callbacks
	protected SelectionDlgCallback m_cCallbackSelectionDlg;
	protected Object[] m_oSelectionDlgOptions;
	private CategorySelectDialogCallback m_categorySelectDialogCallback;
	protected DatePickerDialogCallback m_cDatePickerCallback;
	protected GenericOptionList m_cGenericSelectionDlg;
	protected ProgressDialog m_dlgGenericProgress;
	protected ClxProgressDialog m_dlgGenericProgressBar;
	protected ProgressCancelCallback m_cProgressBarCancelListener;

	//Dialogs that need to reference same object when recreated
	protected UnlockDialog m_cUnlockDialog;
	protected UnlockDialog m_cUnlockPrivateDialog;
	protected PasswordDialog m_cPasswordUnlockDialog;
	
	//Variables used for the Generic Option List Dialog  
	protected boolean m_bGenericSelectionAllowMultiple;
	private String m_sCategorySelectDialogSelectedCategories;

	//Variables used for the Category Filter  
	protected Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoryInfo;
	protected ArrayList<ClSqlDatabase.CategoryInfo> m_cCategoryInfoArray;
	protected int m_iCategoryClickedPosition;
	
	//Variables used for the Generic Message Box
	protected String m_sGenericUrlMessage1;
	protected String m_sGenericUrlMessage2;
	protected String m_sGenericUrlTitle;
	protected String m_sGenericUrlURL;
	protected String m_sButtonText1;
	protected String m_sButtonText2;
	protected View.OnClickListener m_cButtonListener1;
	protected View.OnClickListener m_cButtonListener2;

	//Variables used for the Generic Progress Dialog
	protected boolean m_bGenericProgressIndeterminate;

	protected boolean m_bLaunchTTSOnLaunch;

	//Varibles used to save data for the ClxDatePickerDialog
	protected long m_lDatePickerDefaultDate;
	protected boolean m_bDatePickerShowNoDueDate;
	protected boolean m_bDatePickerShowTaskDots;

	//Used for Text Input Dialog
	protected String m_sTextInputTitle;
	protected String m_sTextInputMessage;
	protected String m_sTextInputInput;
	protected String m_sTextInputOther;
	protected String m_sTextInputMessageSpinner;
	protected ArrayList<GenericOptionList.GenericOption> m_listTextInputSpinner;
	protected GenericOptionList.GenericOption m_cTextInputSpinnerDefaultItem;
	protected TextInputDialog.OnTextInputListener m_listenerTextInput;
	
	//Variables used to initialize the application
	protected ClSqlDatabase.OpenDatabaseResult m_eInitializeResult;

	@Override
	protected Dialog onCreateDialog(int iID) {
		// Dialogs returned by super take precedence; the switch runs only when super returns null,
		// and an unknown ID falls through and returns null.
		Dialog dlg = super.onCreateDialog(iID);
		
		if ( dlg == null ) {
			switch( iID ) {
			case 5889008:
				// Category data loads on first use; a null m_hashCategoryInfo marks it as not
				// loaded.
				if ( m_hashCategoryInfo == null) {
					initializeCategoryInfoArray();
				}

				GenericOptionList cGenericFilter = new GenericOptionList(getContext(), null, getDialogTheme() );
				cGenericFilter = (GenericOptionList)cGenericFilter;
				cGenericFilter.setMultiSelect(isCategoryFilterMultiSelect());
				cGenericFilter.setUnfiledAsSingle(false);
				cGenericFilter.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						if ( dialogInterface == null) return;
						
						try
						{
							GenericOptionList   cDlg = (GenericOptionList)dialogInterface;
							if ( cDlg != null && !cDlg.m_bCanceled && cDlg.m_oOptions != null) {
								if ( isCategoryFilterMultiSelect() == true ) {
									int     iCategories = m_cCategoryInfoArray.size();
									// Only options whose m_lID matches an entry in
									// m_cCategoryInfoArray can clear this flag, so an unchecked
									// option with no match still counts as showing all.
									boolean bShowAll = true;
									String  sCategories = "";
									ClSqlDatabase.CategoryInfo   cOption;
									
									for ( int iIndex = 0; iIndex < cDlg.m_oOptions.length; iIndex++ ) {
										cOption = (ClSqlDatabase.CategoryInfo)cDlg.m_oOptions[iIndex];

										for ( int iIndexArray = 0; iIndexArray < iCategories; iIndexArray++ ) {
											if ( m_cCategoryInfoArray.get(iIndexArray).m_lID == cOption.m_lID ) {
												if ( cOption.m_bChecked == true) {
													if ( cOption.m_iSpecialCode == 100 )
														sCategories += ";-";
													else
														sCategories += ";" + cOption.m_sName;
												} else bShowAll = false;

												// Only keep the checked state when no callback is waiting for the result
												if (m_categorySelectDialogCallback == null) {
													m_cCategoryInfoArray.get(iIndexArray).m_bChecked = cOption.m_bChecked;
												}
											}
										}
									}
									// Names are wrapped between separators, so with A and B
									// checked out of A, B and C the filter is ";A;B;"; the
									// code-100 entry is written as "-".
									if(sCategories.length()>0) sCategories += ";";

									// All categories checked or none selected: no filter
									if ( bShowAll == true || sCategories.length() == 0 )
										sCategories = "*";

									// Using the callback to tell us when and what the user has selected
									if (m_categorySelectDialogCallback != null) {
										m_categorySelectDialogCallback.onResult(sCategories);
									} else {
										onChangeCategoryFilter(sCategories);
									}
								} else {
									// Using the callback to tell us when and what the user has selected
									if (cDlg.m_oResult != null) {
										ClSqlDatabase.CategoryInfo cCategory = (ClSqlDatabase.CategoryInfo)cDlg.m_oResult;

										// Stays "*" (no filter) for the code-90 entry; code 100
										// gives ";-;" and any other entry gives ";Name;".
										String sCategories = "*"; 

										// Only keep the checked state when no callback is waiting for the result
										if (m_categorySelectDialogCallback == null) {
											for (ClSqlDatabase.CategoryInfo categoryInfo : m_cCategoryInfoArray) {
												// Matching is by identity or case-insensitive name,
												// so every entry with the chosen name is checked and
												// all others are cleared.
												if (categoryInfo == cCategory || categoryInfo.m_sName.equalsIgnoreCase(cCategory.m_sName)) {
													categoryInfo.m_bChecked = true;
												} else {
													categoryInfo.m_bChecked = false;
												}
											}
										}

										if (cCategory.m_iSpecialCode == 100) {
											sCategories = ";-;";
										} else if(cCategory.m_iSpecialCode != 90) { 
											sCategories = ";" + cCategory.m_sName + ";";
										}

										if (m_categorySelectDialogCallback != null) {
											m_categorySelectDialogCallback.onResult(sCategories);
										} else {
											onChangeCategoryFilter(sCategories);
										}
									}
								}
							}
						}
						catch (Exception ex)
						{
							Log.e(TAG, "onDismiss() DIALOG_CATEGORY_FILTER", ex);
						}
						
						// Set the callback to null
						m_categorySelectDialogCallback = null;
						// Like the callback cleared just above, this runs even after an exception,
						// so each callback serves one dismissal only and later filters go to
						// onChangeCategoryFilter.
						m_sCategorySelectDialogSelectedCategories = null;
					}
				});

				return cGenericFilter;

			case 5889001:
				if ( m_hashCategoryInfo == null) {
					initializeCategoryInfoArray();
				}
				GenericOptionList cDlgCategory = new GenericOptionList(getContext(), null, getDialogTheme() );
				cDlgCategory.setMultiSelect(true);
				cDlgCategory.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						if ( dialogInterface == null) return;
						
						GenericOptionList   cOptions = (GenericOptionList)dialogInterface;
						if ( cOptions != null && !cOptions.m_bCanceled ) {
							// Update the category of the records
							if ( cOptions.getMultiSelect() == true ) {
								int      iCategories = m_cCategoryInfoArray.size();
								String   sCategories = "";
								ClSqlDatabase.CategoryInfo   cOption;

								// Options are read by position up to the size of
								// m_cCategoryInfoArray, so the dialog must hold at least that many
								// CategoryInfo entries in the same order.
								for ( int iIndex = 0; iIndex < iCategories; iIndex++ ) {
									cOption = (ClSqlDatabase.CategoryInfo)cOptions.m_oOptions[iIndex];

									if ( cOption.m_bChecked == true && cOption.m_iSpecialCode != 100 ) {
										sCategories += ";" + cOption.m_sName;
									}
								}

								// With nothing checked the empty string is passed rather than ";",
								// and the code-100 entry never adds a name.
								if(sCategories != null && sCategories.length() > 0 )
									sCategories += ";";

								updateCategory(sCategories);
							} else {
								int    iFound = -1;
								if ( cOptions.m_oResult != null ) {
									ClSqlDatabase.CategoryInfo cCategory = (ClSqlDatabase.CategoryInfo)cOptions.m_oResult;
									int  iCount = m_cCategoryInfoArray.size();

									// Lookup is by m_lID; if nothing matches, updateCategory is
									// not called at all.
									for ( int iIndex = 0; iIndex < iCount; iIndex++ ) {
										if ( m_cCategoryInfoArray.get(iIndex).m_lID == cCategory.m_lID) {
											iFound = iIndex;
											break;
										}
									}

									if ( iFound >= 0) {
										ClSqlDatabase.CategoryInfo   cInfo = m_cCategoryInfoArray.get(iFound);
										// The code-100 entry clears the category by passing null.
										if ( cInfo.m_iSpecialCode == 100 ) {
											updateCategory(null);
										} else {
											updateCategory(cInfo.m_sName);
										}
									}
								}
							}
						}
					}
				});

				return cDlgCategory;

			case 5889002:
				Dialog  dlgPassword = new PasswordDialog(getContext(), false);

				dlgPassword.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						if ( dialogInterface == null ) return;
						
						PasswordDialog cDlg = (PasswordDialog)dialogInterface;
						String sPassword = cDlg.m_sPassword;
						if ( cDlg.m_bCanceled == false ) {
							if (sPassword == null) sPassword = "";
							String sMatchingPassword = App.getPrefStr("privatePassword", "");
							if (sMatchingPassword == null) sMatchingPassword = "";
	
							// A null entry and a missing preference are both compared as empty
							// strings.
							if ( sPassword.equals(sMatchingPassword) == true) {
								onPasswordVerified();
								// 0 marks the text password as the private-records unlock method;
								// the pattern dialog stores 1.
								App.setPrefLong(getContext(), "privacyUnlockMode", 0L);
							} else onPasswordFailed(sPassword);
						} else onPasswordCanceled();
					}
				});

				return dlgPassword;

			case 5889000:
				Log.d(TAG, "onCreateDialog(DIALOG_ALTERNATECONTEXTMENU)");
				GenericOptionList cContextMenu = new GenericOptionList(getContext(), null, getDialogTheme() );
				cContextMenu.setSize(2);
				cContextMenu.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if ( dialog == null ) return;
						
						Log.d(TAG, "onDismiss(DIALOG_ALTERNATECONTEXTMENU)");
						GenericOptionList cDlg = null; 
						GenericOptionList.GenericOption     cOption = null;
						cDlg = (GenericOptionList)dialog;
						if ( cDlg != null && !cDlg.m_bCanceled ) {
							cOption = (GenericOptionList.GenericOption)cDlg.m_oResult; 
							if ( cOption != null ) onAlternateContextMenu((int)cOption.m_lID);
						}
						// The item list is dropped when the menu is canceled or an item is chosen;
						// a dismissal with neither keeps it.
						if ( ( cDlg != null && cDlg.m_bCanceled ) || cOption != null ) {
							m_arrayAlternateContextItems = null;
						}
						// Always reset, so m_iContextRecordPosition and m_lContextRecordID read -1
						// once the menu has closed.
						m_bContextMenuVisible = false;
						m_iContextRecordPosition = -1;
						m_lContextRecordID = -1;
					}
				});
				cContextMenu.m_iHapticModeOnShow = 0;
				cContextMenu.m_bShowSelected = false;
				cContextMenu.setOnShowListener(new GenericOptionList.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						Log.d(TAG, "onShow(DIALOG_ALTERNATECONTEXTMENU)");
						// Set on show rather than at creation, so the flag is true only while the
						// menu is on screen.
						m_bContextMenuVisible = true;
					}
				});
				return cContextMenu;

			case 5889004:
				m_cGenericSelectionDlg = new GenericOptionList(getContext(), null, getDialogTheme() );
				m_cGenericSelectionDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						if ( dialogInterface == null) return;
						
						GenericOptionList   cDlg = (GenericOptionList)dialogInterface;

						ArrayList<Object> listSelectedOptions = new ArrayList<Object>();
						if ( !cDlg.m_bCanceled ) {
							boolean[]  bCheckedArray = null;
							
							if ( m_bGenericSelectionAllowMultiple == true) {
								GenericOptionList.GenericOption   cOption;

								int     iCount = cDlg.m_oOptions.length;
								bCheckedArray = new boolean[iCount]; 
								for ( int iIndex = 0; iIndex < iCount; iIndex++ ) {
									// m_bSelected, when present, takes priority over each option's
									// own m_bChecked.
									if ( cDlg.m_bSelected != null) {
										if ( cDlg.m_bSelected[iIndex] == true) {
											listSelectedOptions.add(cDlg.m_oOptions[iIndex]);
											bCheckedArray[iIndex] = true;
										} else bCheckedArray[iIndex] = false;
									} else {
										// Entries that are not GenericOption are skipped and stay
										// false in bCheckedArray.
										if ( !(cDlg.m_oOptions[iIndex] instanceof GenericOptionList.GenericOption) ) continue;
			
										cOption = (GenericOptionList.GenericOption)cDlg.m_oOptions[iIndex];
										bCheckedArray[iIndex] = cOption.m_bChecked;
										if ( cOption.m_bChecked == true ) listSelectedOptions.add(cDlg.m_oOptions[iIndex]);
									}
								}
							} else {
								if ( cDlg.m_oOptions != null ) {
									int    iCount = cDlg.m_oOptions.length;
									
									if ( cDlg.m_oResult != null ) listSelectedOptions.add(cDlg.m_oResult);

									// We do it this way incase there is any objects in the list that can not be compared with equals 
									bCheckedArray = new boolean[iCount]; 
									for ( int iIndex = 0; iIndex < iCount; iIndex++ ) {
										if ( cDlg.m_oOptions[iIndex] == cDlg.m_oResult ) bCheckedArray[iIndex] = true;
										else bCheckedArray[iIndex] = false;
									}
								}
							}

							// Find the position of the first selected item in the original options
							int  iInitiallyCheckedIndex = -1;
							// Comparison is by identity, so m_oSelectionDlgOptions must hold the
							// same objects given to the dialog; the index stays -1 when nothing
							// matches.
							if ( m_oSelectionDlgOptions != null && m_oSelectionDlgOptions.length > 0 ) {
								Object oFoundItem = null;
								if ( listSelectedOptions.size() > 0 ) oFoundItem = listSelectedOptions.get(0);
								int              iInitiallySelectedCount = m_oSelectionDlgOptions.length;
								for ( int iIndex = 0; iIndex < iInitiallySelectedCount; iIndex++ ) {
									if ( m_oSelectionDlgOptions[iIndex] == oFoundItem ) {
										iInitiallyCheckedIndex = iIndex;
										break;
									}
								}
							}

							if ( m_cCallbackSelectionDlg != null ) {
								// An empty single-select result counts as a cancel unless the
								// dialog was left with Back, which reports an empty result
								// instead; multi-select always reports a result, even an empty
								// one.
								if ( listSelectedOptions.size() == 0 && 
									 cDlg.m_bBackPressed == false &&
									 cDlg.getMultiSelect() == false) m_cCallbackSelectionDlg.onCancel();
								else m_cCallbackSelectionDlg.onResult(listSelectedOptions, bCheckedArray, iInitiallyCheckedIndex);
							}
						} else {
							if ( m_cCallbackSelectionDlg != null ) m_cCallbackSelectionDlg.onCancel();
						}
					}
				});

				return m_cGenericSelectionDlg;


			case 5889005:
				Calendar c = Calendar.getInstance();

				// If the default time has been set then set it back, else use the current time
				if(m_lDatePickerDefaultDate != 0L) c.setTimeInMillis(m_lDatePickerDefaultDate);

				ClxDatePickerDialog cl_dlg = new ClxDatePickerDialog(getContext(), getDialogTheme(), m_bDatePickerShowNoDueDate );
				cl_dlg.setIncludeTaskDots(m_bDatePickerShowTaskDots);
				cl_dlg.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() {
					@Override
					public void onDateSelected(int year, int month, int day) {
						long  lDate = 0;
						// A year of 0 or less means no date and is reported as 0.
						if ( year > 0 ) {
							// A fresh Calendar keeps the current time of day, so the result
							// carries it; month is zero-based as Calendar.MONTH expects, matching
							// the value passed to initialize below.
							Calendar c = Calendar.getInstance();
							c.set(Calendar.YEAR, year);
							c.set(Calendar.MONTH, month);
							c.set(Calendar.DAY_OF_MONTH, day);
							
							lDate = c.getTimeInMillis();
						}
						
						if(m_cDatePickerCallback != null) m_cDatePickerCallback.onResult(lDate);
					}
				});
				cl_dlg.initialize( c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), m_bDatePickerShowNoDueDate );

				return cl_dlg;


			case 5889006:
				ClxDatePickerDialog cl_dlg2 = new ClxDatePickerDialog(getContext(), getDialogTheme());
				cl_dlg2.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() {
					@Override
					public void onDateSelected(int year, int month, int day) {
						Log.d(TAG, "onDateSelected(" + year + ", " + month + ", " + day + ")");
					}
				});
				return cl_dlg2;


			case 5889007:
				ClxDateTimePickerDialog  cl_dlg3 = new ClxDateTimePickerDialog(getContext(), getDialogTheme());
				// The preference is stored as a long and defaults to 5.
				cl_dlg3.setTimeInterval((int)App.getPrefLong("timePickerInterval", 5));

				cl_dlg3.setOnDateTimeSelectedListener(new ClxDateTimePickerDialog.OnDateTimeSelectedListener() {
					@Override
					public void onDateTimeSelected(long lStartDate, long lEndDate, boolean bAllDay) {
						Log.d(TAG, "onDateTimeSelected(" + lStartDate + ", " + lEndDate + ", " + bAllDay + ")");
					}
				});
				return cl_dlg3;


			case 5889009:
				GenericUrlDialog cGenericUrlDialog = new GenericUrlDialog(getContext());
				if(m_sGenericUrlMessage1 != null && m_sGenericUrlMessage1.length() > 0) cGenericUrlDialog.add(2, m_sGenericUrlMessage1);
				if(m_sGenericUrlMessage2 != null && m_sGenericUrlMessage2.length() > 0) cGenericUrlDialog.add(2, m_sGenericUrlMessage2);
				// The link row needs both title and URL; the first button is always added, the
				// second only with non-empty text.
				if(m_sGenericUrlTitle != null && m_sGenericUrlURL != null) cGenericUrlDialog.add(3, m_sGenericUrlTitle, m_sGenericUrlURL);
				cGenericUrlDialog.addButton(4, m_sButtonText1, m_cButtonListener1 );
				if(m_sButtonText2 != null && m_sButtonText2.length() > 0) cGenericUrlDialog.addButton(4, m_sButtonText2, m_cButtonListener2 );

				cGenericUrlDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						// removeDialog drops the cached instance, so the next showDialog rebuilds
						// it from the current message, link and button fields.
						removeDialog(5889009);
					}
				});

				return cGenericUrlDialog;


			case 5889003:
				m_dlgGenericProgress = new ProgressDialog(getContext(), m_bGenericProgressIndeterminate == false ? 1 : 0);
				// Horizontal style with a range of 0 to 100 applies only to determinate progress.
				if ( m_bGenericProgressIndeterminate == false ) m_dlgGenericProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				if ( m_bGenericProgressIndeterminate == false ) m_dlgGenericProgress.setMax(100);
				if ( m_bGenericProgressIndeterminate == false ) m_dlgGenericProgress.setIndeterminate(m_bGenericProgressIndeterminate);
				// Not cancelable, so only code can close it.
				m_dlgGenericProgress.setCancelable(false);
				m_dlgGenericProgress.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						// Removing and nulling lets the next show build a fresh dialog that
						// matches m_bGenericProgressIndeterminate.
						removeDialog(5889003);
						m_dlgGenericProgress = null;
					}
				});

				return m_dlgGenericProgress;


			case 5889010:
				m_dlgGenericProgressBar = new ClxProgressDialog(getContext(), false, null);
				m_dlgGenericProgressBar.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						removeDialog(5889010);
						m_dlgGenericProgressBar = null;

						// The cancel listener fires on every dismissal, not only when the user
						// cancels.
						if(m_cProgressBarCancelListener != null) m_cProgressBarCancelListener.onCancel();
					}
				});

				return m_dlgGenericProgressBar;


			case 5889011:
				m_cPasswordUnlockDialog = new PasswordDialog(getContext(), false);

				m_cPasswordUnlockDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						if ( dialogInterface == null ) return;

						PasswordDialog cDlg = (PasswordDialog)dialogInterface;
						// Canceling or snoozing ends the activity; a password that fails to open
						// the database just closes the dialog with nothing stored.
						if ( cDlg.m_bCanceled || cDlg.m_bSnoozed ) {
							// If they cancel then exit the application
							finish();
						} else if (onAttemptToOpenEncryptedDB(cDlg.m_sPassword)) {
							// 0 marks the text password as the unlock method; the pattern dialog
							// stores 1.
							App.setLocalSetting(getContext(), "encryptionUnlockMode", 0L);
						}
					}
				});

				return m_cPasswordUnlockDialog;


			case 5889012:
				m_cUnlockDialog = new UnlockDialog(getContext());

				m_cUnlockDialog.setUnlockTitle(getContext().getString(R.string.database_unlock));
				m_cUnlockDialog.setTextLine1(null);
				m_cUnlockDialog.setVerifyTwice(false);

				m_cUnlockDialog.setOnUnlockDialogResultListener(new UnlockDialog.OnUnlockDialogResultListener() {
					@Override
					public void onCancel() {
						// The activity is closed only while App.DB is still null.
						if (App.DB == null) finish();
					}

					@Override
					public boolean onVerify(UnlockControl.Point[] arrayPoints) {
						String sPassword = UnlockPointsToString(arrayPoints);
						boolean bResult = onAttemptToOpenEncryptedDB(sPassword);

						if (!bResult && m_cUnlockDialog != null) {
							m_cUnlockDialog.setTextLine1(getContext().getString(R.string.unlock_invalid_code));
						}

						// Stored after every attempt, whether or not the database opened.
						App.setLocalSetting(getContext(), "encryptionUnlockMode", 1L);

						return bResult;
					}
				});

				return m_cUnlockDialog;


			case 5889014:
				m_cUnlockPrivateDialog = new UnlockDialog(getContext());

				m_cUnlockPrivateDialog.setUnlockTitle(getContext().getString(R.string.unlock_private_records));
				m_cUnlockPrivateDialog.setTextLine1(null);
				m_cUnlockPrivateDialog.setVerifyTwice(false);

				m_cUnlockPrivateDialog.setOnUnlockDialogResultListener(new UnlockDialog.OnUnlockDialogResultListener() {
					@Override
					public void onCancel() {
						onPasswordCanceled();
					}

					@Override
					public boolean onVerify(UnlockControl.Point[] arrayPoints) {
						String sPassword = UnlockPointsToString(arrayPoints);
						// The pattern string is compared with the same "privatePassword"
						// preference the text dialog uses.
						String sMatchingPassword = App.getPrefStr("privatePassword", "");
						if (sMatchingPassword == null) sMatchingPassword = "";

						if ( sMatchingPassword.equals(sPassword) == true) {
							onPasswordVerified();
							App.setPrefLong(getContext(), "privacyUnlockMode", 1L);
							return true;
						} else {
							onPasswordFailed(sPassword);
							return false;
						}
					}
				});

				return m_cUnlockPrivateDialog;


			case 5889013:
				TextInputDialog cTextInputDlg = new TextInputDialog(getContext());
				cTextInputDlg.setTitle(m_sTextInputTitle);
				cTextInputDlg.setMessage(m_sTextInputMessage);
				cTextInputDlg.setInput(m_sTextInputInput);
				cTextInputDlg.setOther(m_sTextInputOther);
				cTextInputDlg.setOnTextInputResult(m_listenerTextInput);
				cTextInputDlg.setSpinner(m_sTextInputMessageSpinner, m_listTextInputSpinner, m_cTextInputSpinnerDefaultItem);
				// These fields are read only when the dialog is built here; this case never
				// removes it on dismiss.
				return cTextInputDlg;
				
			case 5889015:
				CategoryAddEditDeleteDialog categoryDlg = new CategoryAddEditDeleteDialog(getContext(), m_iThemeID);

				// Add an on dismiss listener to handle the dialog being dismissed
				categoryDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialogInterface) {
						if(dialogInterface == null) return;

						try {
							CategoryAddEditDeleteDialog cDlg = (CategoryAddEditDeleteDialog)dialogInterface;

							// Result 1123 asks for a new category; any other result applies the
							// edited categories to the record at m_iCategoryClickedPosition.
							if (cDlg.getResult() != 1123) onChangeRecordCategories(m_iCategoryClickedPosition, cDlg.getCategories());
							if (cDlg.getResult() == 1123) onAddRecordCategory();
						} catch (Exception e) {
							Log.e(TAG, "CategoryAddEditDeleteDialog.onDismiss()", e);
						}
					}
				});

				return categoryDlg;
				
			case 5889016:
				Dialog invalidDBDialog = new InvalidDBDialog(getContext());

				invalidDBDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						InvalidDBDialog dlg = (InvalidDBDialog)dialog;
						if(dlg != null) {
							// Exit and Unknown both end the app; any other result lets
							// initialization continue as Success.
							if (dlg.m_eDialogResult == InvalidDBDialog.InvalidDBDialogResult.Exit) onExitConfirmed();
							else if(dlg.m_eDialogResult == InvalidDBDialog.InvalidDBDialogResult.Unknown) onExitConfirmed();
							else m_eInitializeResult = ClSqlDatabase.OpenDatabaseResult.Success;
						}
					}
				});

				return invalidDBDialog;
			case 5889017:
				return new DialogYesNoWithCheckbox(getContext());

			case 5889018:
				return new LocationPickerDialog(getContext(), m_iThemeID);

			case 5889019:
				return new FileBrowserDialog(getContext(), getDialogTheme(m_iThemeID));

			case 5889020:
				return new LocationAddressDialog(getContext(), m_iThemeID);
				
			case 5889021:
				DialogTTS dTTS = new DialogTTS(getContext(), m_iThemeID);
				dTTS.setTTSHelper(App.m_cTTSHelper);
				dTTS.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						// Cleared on any dismissal of the TTS dialog.
						m_bLaunchTTSOnLaunch = false;
					}
				});
				return dTTS;
			}
		}

		return dlg;
	}

}
