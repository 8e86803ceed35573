/*
 * Settings screen where the user picks how the app syncs and how its contacts and calendar data
 * exchange with the device's native contacts and calendar providers. initializeView binds the
 * layout's controls, attaches listeners and fills the sync-type spinner. loadSettings copies
 * preferences into those controls and into the account selection arrays, and saveSettings writes
 * them back inside one database transaction. The account arrays filled by getAccounts are indexed
 * in step with the boolean selection arrays and the default-account indexes, and the account
 * dialogs, category pickers, summaries and save code all read them. Every change to the native
 * sync checkboxes and spinners goes through onSyncAppChanged, and permission requests pass one
 * runnable that re-runs the change when access is granted and another that rolls it back when it
 * is denied.
 */
package com.zaldanix.clusbsync.activities.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zaldanix.clusbsync.AndroidAccount;
import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.PlanPlusSyncSettingsActivity;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.BaseOptionsActivity;
import com.zaldanix.clusbsync.activities.categories.CategoryListActivity;
import com.zaldanix.clusbsync.controls.SettingsCheckBox;
import com.zaldanix.clusbsync.controls.SettingsClickable;
import com.zaldanix.clusbsync.controls.SettingsSpinner;
import com.zaldanix.clusbsync.database.CLPreferences;
import com.zaldanix.clusbsync.dialogs.ClxProgressDialog;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.AccountHelper;
import com.zaldanix.clusbsync.helpers.BluetoothAdapterHelper;
import com.zaldanix.clusbsync.helpers.BluetoothDeviceHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.OS20Helper;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.services.FirebaseMessageService;
import com.zaldanix.clusbsync.sync.AndroidSyncService;
import com.zaldanix.clusbsync.sync.CalendarSync;
import com.zaldanix.clusbsync.sync.ContactsSync;
import com.zaldanix.clusbsync.sync.ContactsSyncInterface;
import com.zaldanix.clusbsync.sync.USBPacketSync;
import com.zaldanix.clusbsync.sync.WifiSyncService;

import java.util.ArrayList;

/**
 * Extends the shared options screen. Changes are applied on screen right away, and preferences are
 * written only in saveSettings or in the explicit reload, delete and default-phone actions.
 */
public class SyncSettingsActivity extends BaseOptionsActivity {
	@SuppressWarnings("unused")
	public static final String TAG = "SyncSettingsActivity";
	
	/**
	 * Request code for the contact category picker. onActivityResult matches it and hands the
	 * returned ids to onUpdateContactCategories.
	 */
	public static final int ACTIVITY_CONTACT_CATEGORIES     = 100;
	/**
	 * Request code for the calendar category picker. It is routed to onUpdateCalendarCategories.
	 */
	public static final int ACTIVITY_CALENDAR_CATEGORIES    = 101;
	/**
	 * Each option's long id is the sync type: 5, 8, 1, 3, 6, 7 and 10 in the normal list, or only
	 * 9 in the other mode. onSyncTypeChanged maps each id to the one settings layout it shows.
	 */
	private SettingsSpinner      m_cSpinnerSyncType                 = null;
	/**
	 * Checked whenever the stored contact sync value is nonzero. verifyNativeSyncCheckSpinner
	 * keeps it in agreement with m_cSpinnerSyncNativeContacts.
	 */
	private SettingsCheckBox     m_cCheckBoxSyncAndroidContactsToPC = null;
	private SettingsCheckBox     m_cCheckBoxSyncAndroidCalendarToPC = null;
	/**
	 * Option ids are 0 for never, 1 for two way and 2 and 3 for the two one-way directions. Option
	 * 0 is only offered while the matching checkbox is unchecked.
	 */
	protected SettingsSpinner    m_cSpinnerSyncNativeContacts       = null;
	protected SettingsSpinner    m_cSpinnerSyncNativeCalendar       = null;
	/**
	 * Option ids 3, 1 and 2 are stored in the contactSyncPrimaryPhone preference. A change after
	 * load asks the user before it triggers a contact reread.
	 */
	protected SettingsSpinner    m_cSpinnerContactDefaultPhone      = null;
	
	private Button           m_cButtonCategories        = null;
	protected SettingsCheckBox  m_checkSyncGroupToCategory = null;
	protected SettingsCheckBox  m_checkSyncManualMode      = null;
	protected SettingsCheckBox  m_checkSyncContactNotes    = null;
	protected SettingsCheckBox  m_checkSyncContactBirthdayAnnivesary = null;
	protected SettingsCheckBox  m_checkRereadNativeData    = null;
	protected SettingsSpinner   m_cSpinnerBluetooth   = null;
	protected SettingsClickable   m_clickableClearAndReloadContacts = null;
	protected SettingsClickable   m_clickableClearAndReloadCalendar = null;
	
	protected LinearLayout   m_cLinearLayoutSyncTypeWireless        = null;
	protected LinearLayout   m_cLinearLayoutSyncTypeWifi            = null;
	protected LinearLayout   m_cLinearLayoutSyncTypeUsb             = null;
	protected LinearLayout   m_cLinearLayoutSyncTypeUsbDebugSocket  = null;
	protected LinearLayout   m_cLinearLayoutSyncTypeBluetooth       = null;
	protected LinearLayout   m_cLinearLayoutSyncTypeCloud           = null;
	protected LinearLayout   m_cLinearLayoutSyncTypePlanPlus        = null;
	protected LinearLayout   m_cLinearLayoutSyncTypeUSBPacket        = null;
	private   CompoundButton.OnCheckedChangeListener m_cCheckChangeListener_SyncApp = null;
	private   AdapterView.OnItemSelectedListener m_spinnerChangeListener_SyncApp = null;
	/**
	 * Re-entry guard for updateCheckboxes. It is set only while that method runs.
	 */
	private boolean m_bInUpdateCheckboxes = false;
	/**
	 * Becomes true after ContactsSync.checkForPhoneAccount has run once. Later account dialogs in
	 * the same instance then skip that check.
	 */
	private boolean m_bCheckedForPhoneAccount = false;
	
	/**
	 * Contact accounts read by getAccounts. It is null when READ_CONTACTS is missing, and index i
	 * lines up with m_bSelectedAccountsContacts[i].
	 */
	protected AndroidAccount m_accountsContacts[] = null;
	/**
	 * Calendar accounts read by getAccounts. It is null without READ_CALENDAR, and each entry's
	 * m_lID is the id stored in the calendar preferences.
	 */
	protected AndroidAccount m_accountsCalendar[] = null;
	
	/**
	 * Cache of contact accounts with record counts for the delete dialog. It is filled only while
	 * null, so the same objects are reused and their counts are zeroed after a purge.
	 */
	protected AndroidAccount m_accountsContactsWithCounts[] = null;
	protected AndroidAccount m_accountsCalendarWithCounts[] = null;
	
	/**
	 * One flag per entry of m_accountsContacts, saying whether that account is selected for sync.
	 * The selection dialog replaces it wholesale.
	 */
	protected boolean        m_bSelectedAccountsContacts[] = null;
	protected boolean        m_bSelectedAccountsCalendar[] = null;
	
	/**
	 * Index into m_accountsContacts of the account that receives new contacts. -1 means none has
	 * been resolved yet.
	 */
	protected int            m_iDefaultAccountIndexContacts = -1;
	/**
	 * Index into m_accountsCalendar of the default calendar. The calendar dialog only re-resolves
	 * it while it lies in range.
	 */
	protected int            m_iDefaultAccountIndexCalendar = -1;
	protected boolean        m_bShowMoreSyncOptions   = false;
	protected ArrayList<OS20Helper.AccountTypeInfo> m_arrayAccountTypeInfo = null;
	/**
	 * Calendar sync value as loaded from preferences. onSyncCalendarChanged compares against it to
	 * tell whether the user is turning calendar sync on or off.
	 */
	protected long           m_lCalendarSync             = 0;
	/**
	 * Limits the native-calendar alarm warning to one showing per instance of this screen.
	 */
	protected boolean        m_bShowedAlarmPromptForNativeSync = false;

	/**
	 * Last sync type that was accepted. Rejected or denied selections put the spinner back to it,
	 * and the debug-socket reminder compares against it.
	 */
	protected long           m_lLastSyncType                 = 1;
	/**
	 * Saved Bluetooth address. addBluetoothDevices matches it against bonded devices, ignoring
	 * case.
	 */
	protected String         m_sBluetoothDeviceAddress       = null;
	protected String         m_sBluetoothDeviceName          = null;
	/**
	 * Set by the progress dialog's cancel callback and read by the delete worker's progress
	 * callback. Returning false from that callback asks the purge to stop.
	 */
	protected boolean        m_bCancelDeleteNative           = false;
	
	/**
	 * Callback handed to AndroidSyncService by the clear-and-reload actions. It drives the
	 * progress display and the completion dialog.
	 */
	private AndroidSyncService.AndroidSyncServiceCallback m_callbackAndroidSync = null;
	
	/**
	 * Primary phone id as last loaded or confirmed. It stays -1 until loadSettings runs, so the
	 * spinner's first selection events do not prompt for a reread.
	 */
	private long m_lContactPrimaryPhonePrevious = -1;
	/**
	 * True while verifyNativeSyncCheckSpinner rebuilds the native spinners. The spinner listener
	 * returns early during that time, so its own setOption calls do not recurse into
	 * onSyncAppChanged.
	 */
	private boolean m_bUpdatingNativeSyncCheck = false;
	/**
	 * Reads the debug flag, reads accounts early when contacts 2.0 is in use, and builds the
	 * reload callback. The account arrays therefore exist before their selections are applied from
	 * preferences.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any stored value other than exactly 1 leaves the extra options off.
		if (App.getPrefLong("debugShowMore", 0) == 1)
			m_bShowMoreSyncOptions = true;
		else
			m_bShowMoreSyncOptions = false;
		
		if (App.useContact20())
			getAccounts(false);

		// Only the progress and completion hooks do anything here. onCreate is left empty.
		m_callbackAndroidSync = new AndroidSyncService.AndroidSyncServiceCallback() {
			ClxProgressDialog m_cProgressDlg = null;
			@Override public void onCreate() {}
			
			@Override public void onSyncStart() {
				showProgress(true);
				// -1 is passed as the percentage, so the progress is shown without a fixed
				// completion amount.
				showGenericProgress(getString(R.string.reloading_records), -1);
			}
			
			@Override public void onSyncComplete(final ContactsSyncInterface csi) {
				showProgress(false);
				
				// The dialog work is posted through m_handler, so it runs on the handler's thread
				// rather than on the thread that reported completion.
				m_handler.post(new Runnable() {
				    @Override
					public void run() {
				        try {
				        	dismissGenericProgress();
							
							AlertDialog.Builder builderDlg = new AlertDialog.Builder(getContext());
						    
						    builderDlg.setTitle(R.string.app_name);
						    builderDlg.setMessage(R.string.reload_complete);
						    builderDlg.setPositiveButton(R.string.ok, null);
						    builderDlg.show();
						} catch(Exception ex) {
					        Log.e(TAG, "onCreate() onSyncComplete()", ex);
					    }
					}
				});
			}
		};
	}
	
	@SuppressWarnings("deprecation")
	@Override protected void initializeView() {
		super.initializeView();

		// requestWindowFeature has to run before setContentView, or the platform rejects the
		// feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sync_settings);
		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 38);

		m_cCheckBoxSyncAndroidContactsToPC = (SettingsCheckBox)findViewById(R.id.CheckBoxSyncAndroidContactsToPC);
		m_cCheckBoxSyncAndroidCalendarToPC = (SettingsCheckBox)findViewById(R.id.CheckBoxSyncAndroidCalendarToPC);
		
		m_cSpinnerSyncNativeContacts = (SettingsSpinner)findViewById(R.id.SpinnerNativeContactSync);
		m_cSpinnerSyncNativeCalendar = (SettingsSpinner)findViewById(R.id.SpinnerNativeCalendarSync);

		m_cButtonCategories = (Button)findViewById(R.id.ButtonCategories);
		m_cSpinnerSyncType  = (SettingsSpinner)findViewById(R.id.SpinnerSyncType);
		m_cSpinnerBluetooth  = (SettingsSpinner)findViewById(R.id.SettingsSpinnerBluetoothSettings);
		m_checkSyncContactNotes = (SettingsCheckBox)findViewById(R.id.CheckBoxSyncContactNotes);
		m_checkSyncContactBirthdayAnnivesary = (SettingsCheckBox)findViewById(R.id.CheckBoxSyncContactBirthdayAnniversary);
		m_clickableClearAndReloadContacts = (SettingsClickable)findViewById(R.id.SettingsClickableClearReloadContacts);
		m_clickableClearAndReloadCalendar = (SettingsClickable)findViewById(R.id.SettingsClickableClearReloadCalendar);

		m_cLinearLayoutSyncTypeWireless       = (LinearLayout)findViewById(R.id.LinearLayoutSyncTypeWireless);
		m_cLinearLayoutSyncTypeWifi           = (LinearLayout)findViewById(R.id.LinearLayoutSyncTypeWifi);
		m_cLinearLayoutSyncTypeUsb            = (LinearLayout)findViewById(R.id.LinearLayoutSyncTypeUsb);
		m_cLinearLayoutSyncTypeUsbDebugSocket = (LinearLayout)findViewById(R.id.LinearLayoutSyncTypeUsbDebugSocket);
		m_cLinearLayoutSyncTypeBluetooth      = (LinearLayout)findViewById(R.id.LinearLayoutSyncTypeBluetooth);
		m_cLinearLayoutSyncTypeCloud          = (LinearLayout)findViewById(R.id.LinearLayoutSyncTypeCloud);
		m_cLinearLayoutSyncTypePlanPlus       = (LinearLayout)findViewById(R.id.LinearLayoutSyncTypePlanPlus);
		m_cLinearLayoutSyncTypeUSBPacket      = (LinearLayout)findViewById(R.id.LinearLayoutSyncTypeUSBPacket);
		
		m_cSpinnerContactDefaultPhone = (SettingsSpinner)findViewById(R.id.SettingsSpinnerContactDefaultPhone); 
		m_checkSyncGroupToCategory = (SettingsCheckBox)findViewById(R.id.CheckBoxSyncGroupToCategory);
		m_checkRereadNativeData = (SettingsCheckBox)findViewById(R.id.CheckBoxRereadNativeData);
		
		// Hide the group option on old SDK versions
		if (App.GetSdkVersion() <= 4 && m_checkSyncGroupToCategory != null)
			m_checkSyncGroupToCategory.setVisibility(View.GONE);
		
		// Manual sync mode
		m_checkSyncManualMode = (SettingsCheckBox)findViewById(R.id.CheckBoxUsbManualSync);
		
		// The manual-sync checkbox and its bar are hidden unless showManualSyncOption is nonzero.
		// The long press on the content area toggles that preference.
		if (App.getPrefLong("showManualSyncOption", 0) == 0 && m_checkSyncManualMode != null)
		{
			m_checkSyncManualMode.setVisibility(View.GONE);
			findViewById(R.id.SettingsBarManualSync).setVisibility(View.GONE);
		}
		
		if (findViewById(R.id.SettingsClickableContactCategories) != null)
			findViewById(R.id.SettingsClickableContactCategories).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					onContactCategories();
				}
			});

		if (findViewById(R.id.SettingsClickableCalendarCategories) != null)
			findViewById(R.id.SettingsClickableCalendarCategories).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					onCalendarCategories();
				}
			});
		
		// Without contacts 2.0 both account clickables and the section bars are hidden. The
		// calendar clickable is hidden here as well, whatever useCalendar20 returns.
		if (!App.useContact20())
		{
			// Hide the account options when accounts are not supported
			findViewById(R.id.SettingsClickableContactAccounts).setVisibility(View.GONE);
			findViewById(R.id.SettingsClickableCalendarAccounts).setVisibility(View.GONE);
			
			if (findViewById(R.id.ViewSettingsBarContactsSync1) != null)
				findViewById(R.id.ViewSettingsBarContactsSync1).setVisibility(View.GONE);

			if (findViewById(R.id.ViewSettingsBarContactsSync2) != null)
				findViewById(R.id.ViewSettingsBarContactsSync2).setVisibility(View.GONE);

			if (findViewById(R.id.ViewSettingsBarCalendarSync1) != null)
				findViewById(R.id.ViewSettingsBarCalendarSync1).setVisibility(View.GONE);
		}
		
		// One listener serves both "to PC" checkboxes. onSyncAppChanged identifies which one fired
		// by comparing the view.
		m_cCheckChangeListener_SyncApp = new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onSyncAppChanged(buttonView);
			}
		};

		// Selection events that arrive while m_bUpdatingNativeSyncCheck is set come from
		// verifyNativeSyncCheckSpinner rebuilding the options, and are ignored.
		m_spinnerChangeListener_SyncApp = new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    	if (m_bUpdatingNativeSyncCheck)
		    		return;
		    	
		    	onSyncAppChanged(parent);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
		    	if (m_bUpdatingNativeSyncCheck)
		    		return;
		    	
		    	onSyncAppChanged(parent);
			}
		};

		// The options are built from the checkboxes' current state before any listener is
		// attached, so filling them cannot call onSyncAppChanged.
		addNativeContactSyncSpinnerOptions();
		addNativeCalendarSyncSpinnerOptions();
		
		m_cCheckBoxSyncAndroidContactsToPC.setOnCheckedChangeListener(m_cCheckChangeListener_SyncApp);
		m_cCheckBoxSyncAndroidCalendarToPC.setOnCheckedChangeListener(m_cCheckChangeListener_SyncApp);
		
		m_cSpinnerSyncNativeContacts.setOnItemSelectedListener(m_spinnerChangeListener_SyncApp);
		m_cSpinnerSyncNativeCalendar.setOnItemSelectedListener(m_spinnerChangeListener_SyncApp);
		
		m_cButtonCategories.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onCategories();
			}
		});
		
		// Extra text for the USB option. It stays null unless the device check passes and
		// mtpSyncMode is 1 or 2.
		String sMTP = null;

		if ((App.isMotorola() && App.GetSdkVersion() >= 11) || App.isNookHD())
		{
			// Show the MTP sync mode as part of the USB option
			int iType = (int)App.getPrefLong("mtpSyncMode", 0);
			
			if (iType == 1)
				sMTP = getString(R.string.mtp_sync_mode_on);
			else if (iType == 2)
				sMTP = getString(R.string.mtp_sync_mode_off);
		}
		// In this mode the spinner holds only type 9 and the whole sync-type row is hidden, so the
		// user cannot switch transport.
		if (App.isPlanPlus(getContext()))
		{
			m_cSpinnerSyncType.addOption(getContext().getString(R.string.sync_type_planplus), 9L);
			findViewById(R.id.LinearLayoutSyncType).setVisibility(View.GONE);
		}
		else
		{
			// The order of addOption calls is the display order. Types 1, 6, 7 and 10 are added
			// only when their device or feature checks pass.
			m_cSpinnerSyncType.addOption(getString(R.string.None), 5L);
			m_cSpinnerSyncType.addOption(getString(R.string.sync_type_dejacloud), 8L);
			if (!App.isNookHD() && !App.isChrome())
				m_cSpinnerSyncType.addOption(getContext().getString(R.string.sync_type_usb) , null, sMTP, 1L);
			m_cSpinnerSyncType.addOption(getContext().getString(R.string.sync_type_wifi) , 3L);
			if ((!App.isNook() || App.isNookHD()) && !App.isBlackBerry(getContext()) && !App.isChrome())
				m_cSpinnerSyncType.addOption(getContext().getString(R.string.sync_type_usb_debug_socket) , 6L);
			
			if (DejaLink.isBluetoothSupported(getContext()))
				m_cSpinnerSyncType.addOption(getContext().getString(R.string.sync_type_bluetooth) , 7L);
			
			if (USBPacketSync.isEnabled())
				m_cSpinnerSyncType.addOption(getContext().getString(R.string.sync_type_usbpacket) , 10L);
		}
		// Two selections are refused with a message and rolled back to m_lLastSyncType: type 6
		// when DejaConnect is not supported, and type 1 when the database is encrypted. Every
		// other selection goes to onSyncTypeChanged.
		m_cSpinnerSyncType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override public void onItemSelected(AdapterView<?> list, View view, int position, long id) {
				SettingsSpinner.Option option = (SettingsSpinner.Option)m_cSpinnerSyncType.getItemAtPosition(position);
				
				if (option != null)
				{
					if (option.m_id == 6 &&
						!App.isDejaConnectSupported())
					{
						AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
						
						builder.setTitle(R.string.app_name);
						builder.setMessage(R.string.dejaconnect_not_supported);
						builder.setPositiveButton(R.string.ok, null);
						builder.show();
					    
						m_cSpinnerSyncType.setOption(m_lLastSyncType);
						return;
					}
					else if (option.m_id == 1 &&
							 App.DB != null && App.DB.isEncrypted())
					{
						AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
						
						builder.setTitle(R.string.app_name);
						builder.setMessage(R.string.usb_sync_not_supported_if_encrypted);
						builder.setPositiveButton(R.string.ok, null);
						builder.show();
					    
						m_cSpinnerSyncType.setOption(m_lLastSyncType);
						return;
					}
					else
						onSyncTypeChanged(option.m_id);
				}
			}

			@Override public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		// A long press opens the wifi settings only while type 3 is selected. Returning false for
		// other types leaves the event unconsumed.
		m_cSpinnerSyncType.setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				if (m_cSpinnerSyncType.getSelectedItemLong() == 3)
				{
					onWifiSettings();
					return true;
				}
				return false;
			}
		});
		
		// Shows the contact accounts as a multi-select list. The phone-account check runs at most
		// once per instance, and only when the user opens this dialog.
		if (App.useContact20())
			findViewById(R.id.SettingsClickableContactAccounts).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if (!m_bCheckedForPhoneAccount)
						getAccounts(true);
					
					showGenericSelection(AccountsToGenericOption(m_accountsContacts), m_bSelectedAccountsContacts, false, new BaseActivity.SelectionDlgCallback() {
						@Override public void onResult(ArrayList<Object> listSelected, boolean[] bSelectionList, int iIndex) {
							// A null selection list means there is no result to apply, and the
							// current selection is kept.
							if (bSelectionList == null)
								return;
							
							m_bSelectedAccountsContacts = bSelectionList;
							
							// See if at least one account is selected
							int iAccountCount  = m_bSelectedAccountsContacts.length;
							int iSelectedCount = 0;
							
							for (int i=0; i < iAccountCount; i++)
							{
								if (m_bSelectedAccountsContacts[i])
									iSelectedCount++;
							}
							
							// At least one account must stay selected. If the user clears every
							// box, the first account is re-selected, so [false,false,false]
							// becomes [true,false,false].
							if (iSelectedCount == 0 &&
								m_bSelectedAccountsContacts.length > 0)
								m_bSelectedAccountsContacts[0] = true;
							
							// See if we need to change default account
							if (!m_bSelectedAccountsContacts[m_iDefaultAccountIndexContacts])
							{
								// Set default to the first selected account
								for (int i=0; i < iAccountCount; i++)
								{
									if (m_bSelectedAccountsContacts[i])
									{
										m_iDefaultAccountIndexContacts = i;
										break;
									}
								}
							}
							
							// Update UI
							updateAccountButtons();							
						}				
						
						@Override public void onCancel() {
						}
					});					
				}
			});				

		// Calendar version of the contact dialog. The default index is only re-resolved when it
		// lies within the new selection array.
		if (App.useCalendar20())
			findViewById(R.id.SettingsClickableCalendarAccounts).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					showGenericSelection(AccountsToGenericOption(m_accountsCalendar), m_bSelectedAccountsCalendar, false, new BaseActivity.SelectionDlgCallback() {
						@Override public void onResult(ArrayList<Object> listSelected, boolean[] bSelectionList, int iIndex) {
							if (bSelectionList == null)
								return;
							
							m_bSelectedAccountsCalendar = bSelectionList;

							// See if at least one account is selected
							int iAccountCount  = m_bSelectedAccountsCalendar.length;
							int iSelectedCount = 0;
							
							for (int i=0; i < iAccountCount; i++)
							{
								if (m_bSelectedAccountsCalendar[i])
									iSelectedCount++;
							}
							
							if (iSelectedCount == 0 &&
								m_bSelectedAccountsCalendar.length > 0)
								m_bSelectedAccountsCalendar[0] = true;
							
							// A default index of -1, or one past the end, is left as it is, and no
							// replacement is chosen.
							if (m_iDefaultAccountIndexCalendar < m_bSelectedAccountsCalendar.length &&
								m_iDefaultAccountIndexCalendar >= 0)
							{
								// See if we need to change default account
								if (!m_bSelectedAccountsCalendar[m_iDefaultAccountIndexCalendar])
								{
									// Set default to the first selected account
									for (int i=0; i < iAccountCount; i++)
									{
										if (m_bSelectedAccountsCalendar[i])
										{
											m_iDefaultAccountIndexCalendar = i;
											break;
										}
									}
								}
							}
							
							// Update UI
							updateAccountButtons();							
						}				
						
						@Override public void onCancel() {
						}
					});					
				}
			});
		
		if (findViewById(R.id.SettingsClickableWirelessSettings) != null)
			findViewById(R.id.SettingsClickableWirelessSettings).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					onWirelessSettings();
				}
			});

		if (findViewById(R.id.SettingsClickableWifiSettings) != null)
			findViewById(R.id.SettingsClickableWifiSettings).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					onWifiSettings();
				}
			});

		if (findViewById(R.id.SettingsClickableUsbDebugSocketSettings) != null)
			findViewById(R.id.SettingsClickableUsbDebugSocketSettings).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					onUsbDebugSocketSettings();
				}
			});
		
		// On this device the debug-socket clickable gets an alternate label.
		if (App.isNookHD() && (SettingsClickable)findViewById(R.id.SettingsClickableUsbDebugSocketSettings) != null)
			((SettingsClickable)findViewById(R.id.SettingsClickableUsbDebugSocketSettings)).setText(getString(R.string.debug_mode_setting_adb));
		
		if (findViewById(R.id.SettingsClickableCloudSettings) != null)
			findViewById(R.id.SettingsClickableCloudSettings).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					onCloudSettings();
				}
			});
		
		if (findViewById(R.id.SettingsClickablePlanPlusSyncSettings) != null)
			findViewById(R.id.SettingsClickablePlanPlusSyncSettings).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					onPlanPlusSettings();
				}
			});
		
		if (findViewById(R.id.SettingsClickablePlanPlusSyncWizard) != null)
			findViewById(R.id.SettingsClickablePlanPlusSyncWizard).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					onPlanPlusWizard();
				}
			});

		if (findViewById(R.id.SettingsClickableUSBPacketSettings) != null)
			findViewById(R.id.SettingsClickableUSBPacketSettings).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					onUSBPacketSettings();
				}
			});

		// Disable native sync when it isn't available
		if (App.GetSdkVersion() >= 5)
		{
			// When a native provider cannot be synced, its checkbox and spinner are disabled and
			// reset to "off" (unchecked, option 0). loadSettings may overwrite these values later.
			if (!App.isNativeContactsSyncable(getContext()))
			{
				m_cCheckBoxSyncAndroidContactsToPC.setEnabled(false);
				m_cCheckBoxSyncAndroidContactsToPC.setChecked(false);
				m_cSpinnerSyncNativeContacts.setEnabled(false);
				m_cSpinnerSyncNativeContacts.setOption(0);
			}
			
			if (!App.isNativeCalendarSyncable(getContext()))
			{
				m_cCheckBoxSyncAndroidCalendarToPC.setEnabled(false);
				m_cCheckBoxSyncAndroidCalendarToPC.setChecked(false);
				m_cSpinnerSyncNativeCalendar.setEnabled(false);
				m_cSpinnerSyncNativeCalendar.setOption(0);
			}
		}
		
		if (m_checkSyncManualMode != null)
		{
			// allow the user to show/hide manual sync
			findViewById(R.id.LinearLayoutContent).setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
		        	if (App.getPrefLong("showManualSyncOption", 0) == 0)
		        	{
		        		m_checkSyncManualMode.setVisibility(View.VISIBLE);
		        		findViewById(R.id.SettingsBarManualSync).setVisibility(View.VISIBLE);
		        		App.setPrefLong("showManualSyncOption", 1);
		        	}
		        	else
		        	{
		        		m_checkSyncManualMode.setVisibility(View.GONE);
		        		findViewById(R.id.SettingsBarManualSync).setVisibility(View.GONE);
		        		App.setPrefLong("showManualSyncOption", 0);
		        	}
					return false;
				}
			});
		}
		
		findViewById(R.id.SettingsClickableDeleteNativeContacts).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onDeleteNativeContacts();
			}
		});

		findViewById(R.id.SettingsClickableDeleteNativeCalendar).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onDeleteNativeCalendar();
			}
		});
		
		// The reread checkbox is only read in saveSettings. The handler here makes no change on
		// its own.
		m_checkRereadNativeData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onRereadNativeData(isChecked);
			}
		});
		
		// On these devices the native contact and calendar sections and their delete rows are
		// hidden. The controls still exist and are still loaded and saved.
		if (App.isNook() || App.isBlackBerry(getContext()))
		{// Hide the native calendar/contact settings on the nook and blackberry
			findViewById(R.id.LinearLayoutNativeContacts).setVisibility(View.GONE);
			findViewById(R.id.LinearLayoutNativeCalendar).setVisibility(View.GONE);
			
			findViewById(R.id.LinearLayoutDeleteNativeContacts).setVisibility(View.GONE);
			findViewById(R.id.LinearLayoutDeleteNativeCalendar).setVisibility(View.GONE);
		}
		
		// In the direct UI mode both category rows and their bars are hidden.
		if (App.getUIMode() == CLPreferences.UI_MODE_DIRECT)
		{
			// Hide categories in this UI mode
			findViewById(R.id.SettingsClickableContactCategories).setVisibility(View.GONE);
			findViewById(R.id.SettingsBarContactCategories).setVisibility(View.GONE);
			
			findViewById(R.id.SettingsClickableCalendarCategories).setVisibility(View.GONE);
			findViewById(R.id.SettingsBarCalendarCategories).setVisibility(View.GONE);
		}
		
		if (m_clickableClearAndReloadContacts != null)
			m_clickableClearAndReloadContacts.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					onClearAndReloadContacts();
				}
			});
		
		if (m_clickableClearAndReloadCalendar != null)
			m_clickableClearAndReloadCalendar.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					onClearAndReloadCalendar();
				}
			});
		
		// The default-phone options use ids 3, 1 and 2. onDefaultPhoneChanged runs only when the
		// selection differs from the loaded value and a value has been loaded; with the previous
		// value at 3, choosing id 1 prompts, and re-choosing 3 does nothing.
		if (m_cSpinnerContactDefaultPhone != null)
		{
			m_cSpinnerContactDefaultPhone.addOption(getString(R.string.work_phone),       3L);
			m_cSpinnerContactDefaultPhone.addOption(getString(R.string.home_phone),       1L);
			m_cSpinnerContactDefaultPhone.addOption(getString(R.string.mobile_phone),     2L);
			m_cSpinnerContactDefaultPhone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override public void onItemSelected(AdapterView<?> list, View view, int position, long id) {
					SettingsSpinner.Option option = (SettingsSpinner.Option)m_cSpinnerContactDefaultPhone.getItemAtPosition(position);
					
					if (option != null &&
						option.m_id != m_lContactPrimaryPhonePrevious &&
						m_lContactPrimaryPhonePrevious >= 0)
					{
						onDefaultPhoneChanged();
					}
				}
	
				@Override public void onNothingSelected(AdapterView<?> arg0) {
					
				}
			});
		}
	}
	
	/**
	 * Fills every control from preferences. The native sync values are first forced to 0 when
	 * their permissions are missing. Saved account choices are then matched by type and name or by
	 * id against the arrays from getAccounts, and the summaries are refreshed.
	 */
	@Override protected void loadSettings() {
		super.loadSettings();
		
		// Make sure we have an open handle to the db
		if (App.DB == null)
			return;
				
		Log.d(TAG, "loadSettings() START");

		// When a DJO account or calendar is supported, it is created if it is missing. Each step
		// needs its permission, and without it the step is skipped and logged.
		if (DejaLink.isDJOContactAccountSupported() ||
			DejaLink.isDJOCalendarAccountSupported())
		{
			if (hasPermission(Manifest.permission.GET_ACCOUNTS))
			{
				if (AccountHelper.getDJOAccount(getContext()) == null)
					AccountHelper.addDefaultAccount(getContext());
			}
			else
				Log.d(TAG, "Unable to check/add contact account, permission not available");
			
			if (hasPermission(new String[] { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR }))
			{
				if (DejaLink.isDJOCalendarAccountSupported() &&
					CalendarSync.getDJOCalendarId(getContext()) < 0)
				{
					CalendarSync.createDJOCalendar(getContext());
				}
			}
			else
				Log.d(TAG, "Unable to check/add calendar account, permission not available");
		}
		
		// Contact sync defaults to 1 (two way) and calendar sync to 0. Without the read and write
		// permissions, each is forced to 0 and the 0 is saved, so the stored state matches what
		// can actually run.
		long lContactSync = App.getPrefLong("syncAndroidContactsToPC", 1);
		m_lCalendarSync = App.getPrefLong("syncAndroidCalendarToPC",   0);
		
		if (!hasPermission(new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS }))
		{
			App.setPrefLong("syncAndroidContactsToPC", 0);
			lContactSync = 0;
		}
		
		if (!hasPermission(new String[] { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR }))
		{
			m_lCalendarSync = 0;
			App.setPrefLong("syncAndroidCalendarToPC", 0);
		}
		
		// The checkbox is checked for any nonzero value, and the spinner is set to that same
		// value. A stored 2 therefore gives a checked box with option 2 selected.
		m_cCheckBoxSyncAndroidContactsToPC.setChecked((lContactSync != 0));
		m_cCheckBoxSyncAndroidCalendarToPC.setChecked((m_lCalendarSync != 0));
		
		m_cSpinnerSyncNativeContacts.setOption(lContactSync);
		m_cSpinnerSyncNativeCalendar.setOption(m_lCalendarSync);
		

		if (m_checkSyncGroupToCategory != null)
			m_checkSyncGroupToCategory.setChecked(App.getPrefLong("syncGroupToCategory", 0) == 1);
		if (m_checkSyncManualMode != null)
			m_checkSyncManualMode.setChecked(App.getPrefLong("manualSync", 0) == 1);
		if (m_checkSyncContactNotes != null)
			m_checkSyncContactNotes.setChecked(App.getPrefLong("syncAndroidContactNotes",    1) == 1);
		if (m_checkSyncContactBirthdayAnnivesary != null)
			m_checkSyncContactBirthdayAnnivesary.setChecked(App.getPrefLong("syncBirthdaysAnniversary") == 1);
		if (m_cSpinnerContactDefaultPhone != null)
		{
			m_lContactPrimaryPhonePrevious = App.getPrefLong("contactSyncPrimaryPhone");
			m_cSpinnerContactDefaultPhone.setOption(App.getPrefLong("contactSyncPrimaryPhone"));
		}
		// onSyncAppChanged(null) is passed no view, which refreshes both the contact and the
		// calendar sections.
		onSyncCategoriesChanged();
		onSyncAppChanged(null);
		
		// The sync type defaults to 8. m_lLastSyncType is set before onSyncTypeChanged, so loading
		// a stored type 6 does not bring up the debug-mode reminder, which only appears when the
		// type changes.
		long lSyncType = App.getPrefLong("syncType",       8);
		m_sBluetoothDeviceAddress    = App.getPrefStr ("bluetoothDeviceAddress",   null);
		m_sBluetoothDeviceName       = App.getPrefStr ("bluetoothDeviceName",   null);
		m_cSpinnerSyncType.setOption(lSyncType);
		m_lLastSyncType = lSyncType;
		onSyncTypeChanged(lSyncType);
		
		try
		{
			// Figure out the default account for new contacts
			if (App.useContact20() && m_accountsContacts != null && m_accountsContacts.length > 0)
			{
				// The default is stored as "type;name", and the list as such pairs joined by tabs,
				// for example "t1;n1\tt2;n2". Both are written by saveSettings.
				String sDefaultAccount = App.getPrefStr ("accountContactDefault",   null);
				String sAccountList    = App.getPrefStr ("accountContactList",   null);
				
				int iAccountCount = m_accountsContacts.length;
				
				if (sDefaultAccount != null)
				{
					// Part [0] is the account type and part [1] the name. A value without ';'
					// throws, the catch below logs it, and the indexes from getAccounts stay in
					// place.
					String sTemp[] = sDefaultAccount.split(";");

					for (int i=0; i < iAccountCount; i++)
					{
						if (m_accountsContacts[i].m_sAccountType != null &&
							m_accountsContacts[i].m_sAccountType.equals(sTemp[0]) &&
							m_accountsContacts[i].m_sAccountName != null &&
							m_accountsContacts[i].m_sAccountName.equals(sTemp[1]))
						{
							m_iDefaultAccountIndexContacts = i;
							break;
						}
					}
				}

				// When a list is stored, it replaces the selection from getAccounts completely.
				// Saved accounts that no longer exist match nothing and are dropped.
				if (sAccountList != null)
				{
					// First update all accounts to not selected
					for (int i=0; i < iAccountCount; i++)
						m_bSelectedAccountsContacts[i] = false;
					
					String sTemp[] = sAccountList.split("\t");
					for (String sAccount : sTemp)
					{
						String sSingleAccount[] = sAccount.split(";");
						
						// Now update selected accounts
						for (int i=0; i < iAccountCount; i++)
						{
							if (m_accountsContacts[i].m_sAccountType != null &&
								m_accountsContacts[i].m_sAccountType.equals(sSingleAccount[0]) &&
								m_accountsContacts[i].m_sAccountName != null &&
								m_accountsContacts[i].m_sAccountName.equals(sSingleAccount[1]))
							{
								m_bSelectedAccountsContacts[i] = true;
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, "loadSettings() - Contact accounts", ex);
		}
		
		try
		{
			// Figure out the default account for new events
			if (App.useCalendar20() && m_accountsCalendar != null && m_accountsCalendar.length > 0 && m_bSelectedAccountsCalendar != null)
			{
				// The stored calendarId (default 0) picks the default index by comparing it with
				// m_lID. If no account has that id, the index from getAccounts stays.
				String sDefaultAccount = Long.toString(App.getPrefLong("calendarId",   0));
				String sAccountList    = App.getPrefStr ("calendarAccountIds",   null);
				
				int iAccountCount = m_accountsCalendar.length;
				
				if (sDefaultAccount != null)
				{
					long lID = Long.parseLong(sDefaultAccount);
					
					for (int i=0; i < iAccountCount; i++)
					{
						if (m_accountsCalendar[i].m_lID == lID)
						{
							m_iDefaultAccountIndexCalendar = i;
							break;
						}
					}
				}
				
				if (sAccountList != null)
				{
					// First update all accounts to not selected
					for (int i=0; i < iAccountCount; i++)
						m_bSelectedAccountsCalendar[i] = false;
					
					// The ids are tab separated and empty pieces are skipped. "12\t15" selects the
					// accounts whose m_lID is 12 or 15 and clears all others.
					String sTemp[] = sAccountList.split("\t");
					
					for (String sTempID: sTemp)
					{
						if (sTempID.length() > 0)
						{
							long   lID   = Long.parseLong(sTempID);
							
							// Now update selected accounts
							for (int i=0; i < iAccountCount; i++)
							{
								if (m_accountsCalendar[i].m_lID == lID)
								{
									m_bSelectedAccountsCalendar[i] = true;
								}
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, "loadSettings() - Calendar accounts", ex);
		}
		
		try
		{
			// Update the button descriptions
			onSyncContactsChanged();
			onSyncCalendarChanged();
			updateAccountButtons();
			// 1 refreshes the contact category summary and 2 the calendar one.
			setSelectedCategoriesString(1);
			setSelectedCategoriesString(2);
		}
		catch(Exception ex)
		{
			Log.e(TAG, "loadSettings() - Account buttons", ex);
		}
		
		// Checked only when both reread preferences are true, matching how saveSettings writes the
		// same value to both.
		m_checkRereadNativeData.setChecked(isRereadNative());
		
		Log.d(TAG, "loadSettings() END");
	}
	
	/**
	 * Writes every control back to preferences between one beginTransaction/endTransaction pair,
	 * then updates the wifi service for the chosen type and calls checkCommitPrefs(true). The
	 * account and calendar parts each have their own catch, so a failure in one does not stop the
	 * rest.
	 */
	@Override protected void saveSettings() {
		super.saveSettings();
		
		// Make sure we have an open handle to the db
		if (App.DB == null)
			return;
				
		long lSyncType   = m_cSpinnerSyncType.getSelectedItemLong();
		String sTemp;

		App.DB.beginTransaction("SyncSettingsActivity.saveSettings()");
		
		// A checked box stores the spinner value and also copies it to the "Previous" key, which
		// verifyNativeSyncCheckSpinner restores later. An unchecked box stores 0 and leaves
		// "Previous" alone.
		if (m_cCheckBoxSyncAndroidContactsToPC.isChecked())
		{
			App.setPrefLong("syncAndroidContactsToPC",         m_cSpinnerSyncNativeContacts.getSelectedItemLong());
			App.setPrefLong("syncAndroidContactsToPCPrevious", m_cSpinnerSyncNativeContacts.getSelectedItemLong());
		}
		else
			App.setPrefLong("syncAndroidContactsToPC",         0);

		if (m_cCheckBoxSyncAndroidCalendarToPC.isChecked())
		{
			App.setPrefLong("syncAndroidCalendarToPC",         m_cSpinnerSyncNativeCalendar.getSelectedItemLong());
			App.setPrefLong("syncAndroidCalendarToPCPrevious", m_cSpinnerSyncNativeCalendar.getSelectedItemLong());
		}
		else
			App.setPrefLong("syncAndroidCalendarToPC",         0);

		if (m_checkSyncGroupToCategory != null)
			App.setPrefLong      ("syncGroupToCategory", m_checkSyncGroupToCategory.isChecked() ? 1 : 0);
		if (m_checkSyncManualMode != null)
			App.setPrefLong      ("manualSync", m_checkSyncManualMode.isChecked() ? 1 : 0);
		App.setPrefLong      ("syncType",       lSyncType);
		if (m_checkSyncContactNotes != null)
			App.setPrefLong("syncAndroidContactNotes",    m_checkSyncContactNotes.isChecked() ? 1 : 0);
		if (m_checkSyncContactBirthdayAnnivesary != null)
			App.setPrefLong("syncBirthdaysAnniversary",    m_checkSyncContactBirthdayAnnivesary.isChecked() ? 1 : 0);
		
		// The Bluetooth address is stored only for type 7 and only with Bluetooth permission.
		// Choosing the "None" entry stores its null address.
		if (lSyncType == 7 &&
			m_cSpinnerBluetooth != null)
		{
			if (hasBluetoothPermissions())
			{
				ClxBluetoothDevice clxDevice = (ClxBluetoothDevice)m_cSpinnerBluetooth.getSelectedItemObject();
				sTemp  = clxDevice.Address;
				App.setPrefStr("bluetoothDeviceAddress", sTemp);
			}
		}
		
		// The one checkbox sets both reread preferences, so isRereadNative reads it back as true
		// only when both are set.
		if (m_checkRereadNativeData != null)
		{
			App.setPrefBool("nativeRereadContacts", m_checkRereadNativeData.isChecked());
			App.setPrefBool("nativeRereadEvents",   m_checkRereadNativeData.isChecked());
		}
		
		if (m_cSpinnerContactDefaultPhone != null)
			App.setPrefLong      ("contactSyncPrimaryPhone", m_cSpinnerContactDefaultPhone.getSelectedItemLong());
		
		// Save the selected accounts
		try
		{
			AndroidAccount accountContacts;
			
			// Builds the same "type;name" default and tab-joined list that loadSettings parses.
			// Selecting accounts 0 and 2 of three gives "t0;n0\tt2;n2"; with no resolved default,
			// an empty default string is stored.
			if (m_accountsContacts != null && m_accountsContacts.length > 0)
			{
				String sAccountDefault = "";
				if (m_iDefaultAccountIndexContacts >= 0)
				{
					accountContacts = m_accountsContacts[m_iDefaultAccountIndexContacts];
					sAccountDefault = accountContacts.m_sAccountType + ";";
					sAccountDefault += accountContacts.m_sAccountName;
				}
				
				int iAccountCount = m_accountsContacts.length;
				
				String sAccountList = "";
				for (int i=0; i < iAccountCount; i++)
				{
					if (m_bSelectedAccountsContacts[i])
					{
						if (sAccountList != null && sAccountList.length() > 0)
							sAccountList += "\t";
						
						sAccountList += m_accountsContacts[i].m_sAccountType + ";";
						sAccountList += m_accountsContacts[i].m_sAccountName;
					}
				}

				App.setPrefStr("accountContactDefault",  sAccountDefault);
				App.setPrefStr("accountContactList",      sAccountList);
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, "saveSettings() - Contact Accounts", ex);
		}

		try
		{
			String sCalendarDefault = "";
			
			AndroidAccount accountCalendar;
			// Calendar selections are saved only when both the accounts and their selection flags
			// exist. Otherwise the stored ids are left untouched.
			if (m_accountsCalendar != null && m_accountsCalendar.length > 0)
			{
				if (m_bSelectedAccountsCalendar != null)
				{
					if (m_iDefaultAccountIndexCalendar >= 0)
					{
						accountCalendar  = m_accountsCalendar[m_iDefaultAccountIndexCalendar];
						sCalendarDefault = Long.toString(accountCalendar.m_lID);
					}
					
					int iAccountCount = m_accountsCalendar.length;
					
					String sAccountList = "";
					for (int i=0; i < iAccountCount; i++)
					{
						if (m_bSelectedAccountsCalendar[i])
						{
							if (sAccountList != null && sAccountList.length() > 0)
								sAccountList += "\t";
							
							sAccountList += Long.toString(m_accountsCalendar[i].m_lID);
						}
					}
					
					// The list may hold several ids, the calendar id is the first one
					String sCalendarId = sAccountList;
					// calendarId becomes the first selected id, or 0 when none is selected.
					// "12\t15" stores 12 as calendarId and the full string as calendarAccountIds.
					if (sCalendarId == null || sCalendarId.length() == 0)
						sCalendarId = Long.toString(0);
					else if (sCalendarId.indexOf('\t') >= 0)
						sCalendarId = sCalendarId.substring(0, sCalendarId.indexOf('\t'));
					
					App.setPrefLong("calendarId",            Long.parseLong(sCalendarId));
					App.setPrefStr("calendarAccountIds",      sAccountList);
				}
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, "saveSettings() - Calendar accounts", ex);
		}

		// This closes the transaction opened at the top. Every write since then, including the two
		// account sections, belongs to it.
		App.DB.endTransaction();
		
		// Only the wifi (3) and debug-socket (6) types call the overload that takes a flag and the
		// context. Every other type calls the no-argument form.
		if (lSyncType == 3 ||
			lSyncType == 6)
		{
			WifiSyncService.stopWifiService(true, getContext(), null);
		}
		else
			WifiSyncService.stopWifiService();

		// Called only after the transaction has ended.
		App.DB.checkCommitPrefs(true);
	}
	
	/**
	 * Opens the category list to browse it. No request code is used, so nothing comes back to
	 * onActivityResult.
	 */
	protected void onCategories()
	{
		Intent intent=new Intent(this, CategoryListActivity.class);
		
		startActivity(intent);
	}
	
	/**
	 * Keeps each native checkbox and spinner consistent: a checked box needs a nonzero spinner
	 * value and an unchecked box needs 0. Options are rebuilt first, because option 0 exists only
	 * while the box is unchecked. The flag around the body keeps the spinner listener quiet.
	 */
	protected void verifyNativeSyncCheckSpinner() {
		m_bUpdatingNativeSyncCheck = true;
		
		// Only allow sync types of two way or disabled if the user selected to sync
		if (m_cCheckBoxSyncAndroidContactsToPC.isChecked() && 
			m_cSpinnerSyncNativeContacts.getSelectedItemLong() == 0)
		{
			// The value to restore falls back from the saved "Previous" to the current preference
			// and then to 1. With Previous 0 and the preference 3, it restores 3; with both 0, it
			// restores two way.
			long lNativeContactsPrevious = App.getPrefLong("syncAndroidContactsToPCPrevious");
			
			if (lNativeContactsPrevious == 0)
				lNativeContactsPrevious = App.getPrefLong("syncAndroidContactsToPC");
			
			if (lNativeContactsPrevious == 0)
				lNativeContactsPrevious = 1;
			
			// Rebuilding while checked removes option 0 before the restored value is selected.
			addNativeContactSyncSpinnerOptions();
			
			m_cSpinnerSyncNativeContacts.setOption(lNativeContactsPrevious);
		}
		else if (!m_cCheckBoxSyncAndroidContactsToPC.isChecked() &&
			 m_cSpinnerSyncNativeContacts.getSelectedItemLong() != 0)
		{
			// Rebuilding while unchecked brings option 0 back so it can be selected.
			addNativeContactSyncSpinnerOptions();
			
			m_cSpinnerSyncNativeContacts.setOption(0);
		}
		else if (m_cCheckBoxSyncAndroidContactsToPC.isChecked() &&
			 m_cSpinnerSyncNativeContacts.getSelectedItemLong() != 0)
		{
			// Save the previous state so we can show it if necessary
			App.setPrefLong("syncAndroidContactsToPCPrevious", m_cSpinnerSyncNativeContacts.getSelectedItemLong());
		}
		
		if (m_cCheckBoxSyncAndroidCalendarToPC.isChecked() && 
			m_cSpinnerSyncNativeCalendar.getSelectedItemLong() == 0)
		{
			long lNativeCalendarPrevious = App.getPrefLong("syncAndroidCalendarToPCPrevious");
			
			if (lNativeCalendarPrevious == 0)
				lNativeCalendarPrevious = App.getPrefLong("syncAndroidCalendarToPC");

			if (lNativeCalendarPrevious == 0)
				lNativeCalendarPrevious = 1;
			
			addNativeCalendarSyncSpinnerOptions();
			
			m_cSpinnerSyncNativeCalendar.setOption(lNativeCalendarPrevious);
		}
		else if (!m_cCheckBoxSyncAndroidCalendarToPC.isChecked() &&
				 m_cSpinnerSyncNativeCalendar.getSelectedItemLong() != 0)
		{
			addNativeCalendarSyncSpinnerOptions();
			
			m_cSpinnerSyncNativeCalendar.setOption(0);
		}
		else if (m_cCheckBoxSyncAndroidCalendarToPC.isChecked() &&
				 m_cSpinnerSyncNativeCalendar.getSelectedItemLong() != 0)
		{
			// Save the previous state so we can show it if necessary
			App.setPrefLong("syncAndroidCalendarToPCPrevious", m_cSpinnerSyncNativeCalendar.getSelectedItemLong());
		}

		m_bUpdatingNativeSyncCheck = false;
	}
	
	/**
	 * Handles any change to the native sync controls. It first makes the pair consistent. The view
	 * decides which section to refresh: the inner spinner or checkbox of one side refreshes that
	 * side, and null refreshes both.
	 */
	protected void onSyncAppChanged(View view) {
		verifyNativeSyncCheckSpinner();
		
		// updateCheckboxes runs only when some native sync is active.
		if (m_cSpinnerSyncNativeContacts.getSelectedItemLong() != 0 ||
			m_cSpinnerSyncNativeCalendar.getSelectedItemLong() != 0 ||
			m_cCheckBoxSyncAndroidContactsToPC.isChecked() || m_cCheckBoxSyncAndroidCalendarToPC.isChecked())
			updateCheckboxes(false);
		
		// The listeners pass the wrapped Spinner or CheckBox rather than the settings control, so
		// the comparison uses getSpinner and getCheckBox.
		if (view == null ||
			view == m_cSpinnerSyncNativeContacts.getSpinner() ||
			view == m_cCheckBoxSyncAndroidContactsToPC.getCheckBox())
			onSyncContactsChanged();

		if (view == null ||
			view == m_cSpinnerSyncNativeCalendar.getSpinner() ||
			view == m_cCheckBoxSyncAndroidCalendarToPC.getCheckBox())		
			onSyncCalendarChanged();
		
		// Group-to-category only matters while contact sync is on, so it is disabled when the
		// contact spinner is 0 and the box is unchecked.
		if (m_checkSyncGroupToCategory != null)
		{
			if (m_cSpinnerSyncNativeContacts.getSelectedItemLong() == 0 && 
					!m_cCheckBoxSyncAndroidContactsToPC.isChecked())
				m_checkSyncGroupToCategory.setEnabled(false);
			else
				m_checkSyncGroupToCategory.setEnabled(true);
		}
	}
	
	protected void onSyncCategoriesChanged() {
		onSyncContactsChanged();
		onSyncCalendarChanged();
	}
	
	/**
	 * The flag prevents nested runs. As written, each run only disables the categories button.
	 */
	protected void updateCheckboxes(boolean bForWire) {
		// Make sure we don't update checkboxes if we are already doing so
		if (m_bInUpdateCheckboxes)
			return;
		m_bInUpdateCheckboxes = true;
		
		m_cButtonCategories.setEnabled(false);
		
		m_bInUpdateCheckboxes = false;
	}
	
	/**
	 * Applies a sync type. It first clears any permission step, which can end the call early and
	 * resume through a callback. It then shows the one matching settings layout, hides the rest
	 * and records the type as last accepted.
	 */
	protected void onSyncTypeChanged(final long lSyncType)
	{
		// USB sync with app-local storage needs the database moved to the SD card, which needs
		// permission first. On grant the method re-runs; on denial the spinner goes back to the
		// last type, and a last type of 1 becomes 8 so USB is not selected again.
		if (lSyncType == 1 &&
			App.useLocalStorageForApp(getContext()))
		{
			Log.d(TAG, "Requesting SDCard permission for USB sync");
			if (!hasPermissionForDBMove())
			{
				requestPermissionForDBMove(new Runnable() {
					@Override
					public void run() {
						if (hasPermissionForDBMove())
							onSyncTypeChanged(lSyncType);
					}
				}, new Runnable() {
					@Override
					public void run() {
						if (m_lLastSyncType == 1)
							m_lLastSyncType = 8;
						m_cSpinnerSyncType.setOption(m_lLastSyncType);
						showSDCardRequiredButDenied();
					}
				});
				return;
			}
			else
			{
				Log.d(TAG, "Moving db to SDCard for USB Sync");
				App.moveAppToSDCardStorage(getContext());
			}
		}
		
		// On SDK 31 and later, Bluetooth needs BLUETOOTH_CONNECT first. An early return leaves the
		// layouts and m_lLastSyncType as they were, so a denial can revert the spinner.
		if (App.GetSdkVersion() >= 31 && lSyncType == 7)
		{
			if (!verifyBluetooth())
				return;
		}
		
		boolean bAllowBluetooth = false;
		boolean bAllowWireless  = false;
		boolean bAllowWifi      = false;
		boolean bAllowUsb       = false;
		boolean bAllowUsbDebugSocket = false;
		boolean bAllowCloud     = false;
		boolean bAllowPlanPlus  = false;
		boolean bAllowUSBPacket = false;
		boolean bSetupFCM		= false; 
		
		// Each id turns on at most one flag. Type 5, or an id not listed, leaves every flag false,
		// so all transport layouts are hidden.
		if (lSyncType == 2)
			bAllowWireless   = true;
		else if (lSyncType == 3)
			bAllowWifi       = true;
		else if (lSyncType == 1)
			bAllowUsb        = true;
		else if (lSyncType == 6)
		{
			// The debug-socket layout stays hidden on this device, but the reminder below still
			// applies.
			if (!App.isKindleFire())
				bAllowUsbDebugSocket = true;
			
			// The reminder appears only when debugging is off and the type has actually changed.
			// Re-selecting the same type or loading it from preferences does not show it.
			if (!App.isDebuggingEnabled(getContext()) && m_lLastSyncType != lSyncType)
			{
				// Remind the user about developer mode
			    AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
			    
			    builder.setTitle(R.string.app_name);
			    builder.setMessage(R.string.wizard_dejaconnectsync_step2);
			    builder.setPositiveButton(R.string.debug_mode_setting, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_MAIN);
						
						// In "package/.Class" the leading dot makes the class name relative to the
						// package. A device without that screen throws, and the catch logs it.
						intent.setComponent(ComponentName.unflattenFromString("com.android.settings/.DevelopmentSettings"));
						
						try {
							startActivity(intent);
						} catch (Exception ex) {
							// No developer settings screen with this component on this device.
							Log.e(TAG, "onSyncTypeChanged()", ex);
						}
					}
				});
			    builder.setNegativeButton(R.string.Cancel, null);
			    builder.show();
			}
		}
		else if (lSyncType == 7)
		{
			bAllowBluetooth = true;
			// The Bluetooth list is rebuilt from the bonded devices every time type 7 is applied.
			if (App.GetSdkVersion() >= 5)
			{
				addBluetoothDevices();
			}
		}
		else if (lSyncType == 8)
			bAllowCloud      = true;
		else if (lSyncType == 9)
			bAllowPlanPlus   = true;
		else if (lSyncType == 10)
		{
			bAllowUSBPacket		= true;
			bSetupFCM			= true;
		}
		
		// FCM is enabled only if the user has not turned it off by hand and it is not already on.
		// On success useFCM is stored and a token is requested, with an empty result callback.
		if (bSetupFCM && !App.getPrefBool("manualDisabledFCM") && !App.isFCMEnabled(getContext()))
		{
			// Make sure the Firebase Cloud Messaging service is enabled 
			if (FirebaseMessageService.enableFCM(getContext(), true))
			{
				App.setPrefBool(getContext(), "useFCM", true);
				FirebaseMessageService.getToken(getContext(), new FirebaseMessageService.TokenResultCallback() {
					@Override public void onTokenResult(String sToken) {}
				});
			}
		}
		
		// Each layout is null-checked, because a layout missing from the file has nothing to show
		// or hide.
		if (m_cLinearLayoutSyncTypeWireless != null)
			m_cLinearLayoutSyncTypeWireless.setVisibility(bAllowWireless ?View.VISIBLE : View.GONE);
		if (m_cLinearLayoutSyncTypeWifi     != null)
			m_cLinearLayoutSyncTypeWifi.setVisibility(bAllowWifi ? View.VISIBLE : View.GONE);
		if (m_cLinearLayoutSyncTypeUsb      != null)
			m_cLinearLayoutSyncTypeUsb.setVisibility(bAllowUsb ? View.VISIBLE : View.GONE);
		if (m_cLinearLayoutSyncTypeUsbDebugSocket != null)
			m_cLinearLayoutSyncTypeUsbDebugSocket.setVisibility(bAllowUsbDebugSocket ? View.VISIBLE : View.GONE);
		if (m_cLinearLayoutSyncTypeBluetooth != null)
			m_cLinearLayoutSyncTypeBluetooth.setVisibility(bAllowBluetooth ? View.VISIBLE : View.GONE);
		if (m_cLinearLayoutSyncTypeCloud != null)
			m_cLinearLayoutSyncTypeCloud.setVisibility(bAllowCloud ? View.VISIBLE : View.GONE);
		if (m_cLinearLayoutSyncTypePlanPlus != null)
			m_cLinearLayoutSyncTypePlanPlus.setVisibility(bAllowPlanPlus ? View.VISIBLE : View.GONE);
		if (m_cLinearLayoutSyncTypeUSBPacket != null)
			m_cLinearLayoutSyncTypeUSBPacket.setVisibility(bAllowUSBPacket ? View.VISIBLE : View.GONE);
		m_lLastSyncType = lSyncType;
	}
	
	/**
	 * Always true below SDK 31. Otherwise the result of verifyBluetooth31.
	 */
	private boolean verifyBluetooth()
	{
		boolean bRet = true;
		
		if (App.GetSdkVersion() >= 31)
			bRet = verifyBluetooth31();
		
		return bRet;
	}
	
	/**
	 * Returns true when BLUETOOTH_CONNECT is held. Otherwise it starts the request and returns
	 * false: a grant re-applies type 7, and a denial puts the spinner back to m_lLastSyncType.
	 */
	private boolean verifyBluetooth31()
	{
		boolean bRet  = false;
		final long lSyncType = 7;
		
		if (!hasPermission(Manifest.permission.BLUETOOTH_CONNECT))
		{
			requestPermission(Manifest.permission.BLUETOOTH_CONNECT, new Runnable() {
				@Override public void run() {
					onSyncTypeChanged(lSyncType);
				}
			}, new Runnable() {
				@Override public void run() {
					m_cSpinnerSyncType.setOption(m_lLastSyncType);
				}
			});
		}
		else
			bRet = true;
		
		return bRet;
	}
	
	/**
	 * Enables or disables the contact account options. If contact sync is on but the contact
	 * permissions are missing, it asks for them first. A grant re-runs this method and re-reads
	 * the accounts; a denial switches contact sync off in both controls.
	 */
	protected void onSyncContactsChanged() {
		if (!App.useContact20())
		{
			findViewById(R.id.SettingsClickableContactAccounts).setVisibility(View.GONE);
			return;
		}		
		
		// If we are syncing contacts then make sure the user has allowed us to do so
		if ((m_cSpinnerSyncNativeContacts.getSelectedItemLong() == 0 &&
				 !m_cCheckBoxSyncAndroidContactsToPC.isChecked()) ||
				hasPermission(new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS })
			)
		{
			// This works also if the user didn't want to sync
			
			if (m_cSpinnerSyncNativeContacts.getSelectedItemLong() == 0 &&
				!m_cCheckBoxSyncAndroidContactsToPC.isChecked())
			{
				enableContactAccountsOptions(false);
			}
			else
			{
				// Default accounts are set before the options are enabled, so the account controls
				// do not open with no defaults.
				App.setDefaultAccounts(getContext());
				enableContactAccountsOptions(true);
			}
		}
		else
		{
			// Ask for the permission first
			requestPermission(new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS }, new Runnable() {
				@Override public void run() {
					onSyncContactsChanged();
					
					// Retrieve the accounts now that we have permission
					getAccounts(false);
					updateAccountButtons();
				}
			}, new Runnable() {
				@Override public void run() {
					m_cSpinnerSyncNativeContacts.setOption(0);
					m_cCheckBoxSyncAndroidContactsToPC.setChecked(false);
				}
			});
		}
	}

	/**
	 * Calendar version of onSyncContactsChanged. It also adjusts which calendar rings alarms. In
	 * the direct UI mode it forces native ringing and returns without enabling or disabling the
	 * account options.
	 */
	protected void onSyncCalendarChanged() {
		if (!App.useCalendar20())
		{
			findViewById(R.id.SettingsClickableCalendarAccounts).setVisibility(View.GONE);
			return;
		}		

		
		// If we are syncing calendar then make sure the user has allowed us to do so
		if ((m_cSpinnerSyncNativeCalendar.getSelectedItemLong() == 0 &&
			 !m_cCheckBoxSyncAndroidCalendarToPC.isChecked()) ||
			 hasPermission(new String[] { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR }))
		{
			// In this UI mode ring alarms in the native calendar only
			if (App.getUIMode() == CLPreferences.UI_MODE_DIRECT)
			{
				App.setPrefBool(getContext(), "ringAlarmInNative", true);
				App.setPrefBool(getContext(), "calendarAlarmRing",   false);
				return;
			}		
			
			// This works also if the user didn't want to sync
			if (m_cSpinnerSyncNativeCalendar.getSelectedItemLong() == 0 &&
				!m_cCheckBoxSyncAndroidCalendarToPC.isChecked())
			{
				// If we are turning off calendar sync and we previously had DejaOffice sync turned
				// on then set the default options to ring calendar alarms from the DejaOffice calendar
				// so that they receive alarms during calendar sync events
				if (m_lCalendarSync != 0)
				{
					App.setPrefLong(getContext(), "ringAlarmInNative", 0);
					App.setPrefLong(getContext(), "calendarAlarmRing",   1);
				}
				enableCalendarAccountsOptions(false);
			}
			else
			{
				// If we are turning on calendar sync default the user to uses native calendar alarms
				if (m_lCalendarSync == 0 && !m_bShowedAlarmPromptForNativeSync)
				{
					m_bShowedAlarmPromptForNativeSync = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					
					builder.setTitle(R.string.app_name);
					builder.setMessage(R.string.native_calendar_sync_not_recommended);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							App.setPrefLong(getContext(), "ringAlarmInNative", 1);
							App.setPrefLong(getContext(), "calendarAlarmRing",   0);
							
							showSyncAlarmsPrompt();
						}
					});
					builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Since the user cancels set sync to never for the syncs
							m_cSpinnerSyncNativeCalendar.setOption(0);
							m_cCheckBoxSyncAndroidCalendarToPC.setChecked(false);
						}
					});
					
					builder.show();
				}
				
				// AlertDialog.show does not block, so the defaults are set and the options enabled
				// right away, before the user answers the warning.
				App.setDefaultAccounts(getContext());
				enableCalendarAccountsOptions(true);
			}
		}
		else
		{
			// Ask for the permission first
			requestPermission(new String[] { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR }, new Runnable() {
				@Override public void run() {
					// On grant the DJO calendar is created before the re-run, so it can appear in
					// the re-read accounts.
					CalendarSync.createDJOCalendar(getContext());
					onSyncCalendarChanged();
					
					// Retrieve the accounts now that we have permission
					getAccounts(false);
					updateAccountButtons();
				}
			}, new Runnable() {
				@Override public void run() {
					m_cSpinnerSyncNativeCalendar.setOption(0);
					m_cCheckBoxSyncAndroidCalendarToPC.setChecked(false);
				}
			});
		}
	}
		
	/**
	 * Re-reads the contact and calendar accounts, each only when its read permission is held;
	 * without it that array becomes null. Contact selection starts with only the default account
	 * selected, and calendar selection with the accounts whose id equals the default calendar id.
	 * Any exception is logged and leaves whatever was assigned before it.
	 */
	protected void getAccounts(boolean bCheckPhoneAccount)
	{
		try {
			ArrayList<AndroidAccount> accounts;
			final String[] permissions_calendar = new String[] { Manifest.permission.READ_CALENDAR };
			if (hasPermission(new String[] { Manifest.permission.READ_CONTACTS }))
			{
				// Check for the phone account if necessary
				if (bCheckPhoneAccount && !m_bCheckedForPhoneAccount)
				{
					// The phone-account check is only requested from the contact accounts dialog,
					// and it then runs once per instance.
					ContactsSync.checkForPhoneAccount(this);
					m_bCheckedForPhoneAccount = true;
				}
				
				accounts = ContactsSync.getContactAccounts(this, true);
		
				m_accountsContacts = accounts.toArray(new AndroidAccount[accounts.size()]);
				m_iDefaultAccountIndexContacts = ContactsSync.getDefaultContactAccount(this, accounts);
			}
			else
			{
				Log.d(TAG, "getAccounts() failed to retrieve contact accounts, permission READ_CONTACTS not available");
				m_accountsContacts = null;
			}
			
			long lDefaultCalendarId = 0;
			if (hasPermission(permissions_calendar))
			{
				accounts = CalendarSync.getCalendarAccounts(this, false);
				
				m_accountsCalendar = accounts.toArray(new AndroidAccount[accounts.size()]);
				lDefaultCalendarId = CalendarSync.getDefaultCalendarId(this);
			}
			else
			{
				Log.d(TAG, "getAccounts() failed to retrieve calendar accounts, permission READ_CALENDAR not available");
				m_accountsCalendar = null;
			}
			
			if (m_accountsContacts != null)
			{
				// Fill in the boolean array for which accounts to show
				int iCompare = m_accountsContacts.length;
				// With three accounts and default index 1, the selection becomes
				// [false,true,false].
				m_bSelectedAccountsContacts = new boolean[iCompare];
				
				for (int i=0; i < iCompare; i++)
					m_bSelectedAccountsContacts[i] = false;
				// Only the upper bound is checked here.
				if (m_iDefaultAccountIndexContacts < iCompare)
					m_bSelectedAccountsContacts[m_iDefaultAccountIndexContacts] = true;
			}
			
			if (m_accountsCalendar != null)
			{
				// Fill in the boolean array for which accounts to show
				int iCompare = m_accountsCalendar.length;
				m_bSelectedAccountsCalendar = new boolean[iCompare];

				for (int i=0; i < iCompare; i++)
				{
					// If several calendars share the default id, each is selected and the last one
					// becomes the default index.
					if (m_accountsCalendar[i].m_lID == lDefaultCalendarId)
					{
						m_bSelectedAccountsCalendar[i] = true;
						m_iDefaultAccountIndexCalendar = i;
					}
					else
						m_bSelectedAccountsCalendar[i] = false;
				}
			}

			if (App.GetSdkVersion() >= 5)
			{
				// Type info supplies the icons and type names that AccountsToGenericOption
				// attaches to each account.
				m_arrayAccountTypeInfo = OS20Helper.getAccountTypeInfo(getContext());
			}
		} catch (Exception ex) {
			Log.e(TAG, "getAccounts()", ex);
		}
	}
	
	/**
	 * Joins the display names of the selected contact accounts with ", ", for example "Phone,
	 * Work". It returns null when there is no selection array and an empty string when nothing is
	 * selected.
	 */
	private String getAccountNameContact()
	{
		String sAccountName = "";
		
		if (m_bSelectedAccountsContacts != null)
		{
			int iTemp = m_bSelectedAccountsContacts.length;
			
			for (int i=0; i < iTemp; i++)
			{
				if (m_accountsContacts        != null &&
					m_accountsContacts.length  > i    &&
					m_accountsContacts[i]     != null &&
					m_bSelectedAccountsContacts[i])
				{
					if (sAccountName.length() > 0)
						sAccountName += ", ";
					
					sAccountName += m_accountsContacts[i].m_sDisplayName;
				}
			}
		}
		else
			sAccountName = null;

		return sAccountName;
	}
	
	/**
	 * Same as getAccountNameContact, for the calendar arrays.
	 */
	private String getAccountNameCalendar()
	{
		String sAccountName = "";
		
		if (m_bSelectedAccountsCalendar != null)
		{
			int iTemp = m_bSelectedAccountsCalendar.length;
			
			for (int i=0; i < iTemp; i++)
			{
				if (m_accountsCalendar          != null &&
					m_accountsCalendar.length    > i    &&
					m_accountsCalendar[i]       != null &&
					m_bSelectedAccountsCalendar[i])
				{
					if (sAccountName.length() > 0)
						sAccountName += ", ";
					
					sAccountName += m_accountsCalendar[i].m_sDisplayName;
				}
			}
		}
		else
			sAccountName = null;
		
		return sAccountName;
	}
	
	/**
	 * This method will update the contact and calendar account buttons to the correct text
	 */
	protected void updateAccountButtons()
	{
		// Update the contact account information
		if (m_bSelectedAccountsContacts != null)
		{
			((SettingsClickable)findViewById(R.id.SettingsClickableContactAccounts)).setDescription(getAccountNameContact());
		}
		
		// Update the calendar account information
		if (m_bSelectedAccountsCalendar != null)
		{
			((SettingsClickable)findViewById(R.id.SettingsClickableCalendarAccounts)).setDescription(getAccountNameCalendar());
		}
	}

	protected void onWirelessSettings()
	{
		Intent intent = new Intent(this, WirelessSettingsActivity.class);
		startActivity(intent);
	}
	
	protected void onCloudSettings()
	{
		Intent intent = new Intent(this, CloudSettingsActivity.class);
		startActivity(intent);
	}
	
	protected void onWifiSettings()
	{
		Intent intent = new Intent(this, WifiSettingsActivity.class);
		startActivity(intent);
	}
	
	protected void onUSBPacketSettings()
	{
		Intent intent = new Intent(this, USBPacketSettingsActivity.class);
		startActivity(intent);
	}
	
	protected void onPlanPlusSettings()
	{
		Intent intent = new Intent(this, PlanPlusSyncSettingsActivity.class);
		startActivity(intent);
	}
	
	protected void onPlanPlusWizard()
	{
		Intent intent = new Intent(this, PlanPlusSyncSettingsActivity.class);
		// The same settings screen opens in wizard mode when this extra is set.
		intent.putExtra("extraIsWizard", true);
		startActivity(intent);
	}
	
	/**
	 * Turns every contact option on or off together. The reread checkbox ignores the argument: it
	 * is enabled whenever either native spinner is nonzero, so contacts at 0 with calendar at 1
	 * still enables it.
	 */
	protected void enableContactAccountsOptions(boolean bEnable)
	{
		findViewById(R.id.SettingsClickableContactAccounts).setEnabled(bEnable);
		
		if (findViewById(R.id.SettingsClickableContactCategories) != null)
			findViewById(R.id.SettingsClickableContactCategories).setEnabled(bEnable);
		if (findViewById(R.id.CheckBoxSyncContactNotes) != null)
			findViewById(R.id.CheckBoxSyncContactNotes).setEnabled(bEnable);
		if (findViewById(R.id.CheckBoxSyncContactBirthdayAnniversary) != null)
			findViewById(R.id.CheckBoxSyncContactBirthdayAnniversary).setEnabled(bEnable);
		
		if (m_cSpinnerSyncNativeContacts != null)
			m_cSpinnerSyncNativeContacts.setEnabled(bEnable);
		
		if (m_clickableClearAndReloadContacts != null)
			m_clickableClearAndReloadContacts.setEnabled(bEnable);
		if (m_cSpinnerContactDefaultPhone != null)
			m_cSpinnerContactDefaultPhone.setEnabled(bEnable);
		
		bEnable = m_cSpinnerSyncNativeContacts != null && m_cSpinnerSyncNativeContacts.getSelectedItemLong() != 0;
		if (!bEnable && m_cSpinnerSyncNativeCalendar != null)
			bEnable = m_cSpinnerSyncNativeCalendar.getSelectedItemLong() != 0;
		
		m_checkRereadNativeData.setEnabled(bEnable);
	}

	/**
	 * Calendar version of enableContactAccountsOptions, with the same rule for the reread
	 * checkbox.
	 */
	protected void enableCalendarAccountsOptions(boolean bEnable)
	{
		findViewById(R.id.SettingsClickableCalendarAccounts).setEnabled(bEnable);
		
		if (findViewById(R.id.SettingsClickableCalendarCategories) != null)
			findViewById(R.id.SettingsClickableCalendarCategories).setEnabled(bEnable);

		if (m_cSpinnerSyncNativeCalendar != null)
			m_cSpinnerSyncNativeCalendar.setEnabled(bEnable);
		
		if (m_clickableClearAndReloadCalendar != null)
			m_clickableClearAndReloadCalendar.setEnabled(bEnable);
		
		bEnable = m_cSpinnerSyncNativeContacts != null && m_cSpinnerSyncNativeContacts.getSelectedItemLong() != 0;
		if (!bEnable && m_cSpinnerSyncNativeCalendar != null)
			bEnable = m_cSpinnerSyncNativeCalendar.getSelectedItemLong() != 0;
		
		m_checkRereadNativeData.setEnabled(bEnable);
	}
	
	/**
	 * Opens the multi-select category picker for contacts, pre-filled from the database. A
	 * category counts as selected when its account-name column is empty or matches the first
	 * selected contact account, ignoring case.
	 */
	protected void onContactCategories()
	{
		ArrayList<Long>  arrayIds = new ArrayList<Long>();
		
		Intent intent=new Intent(getContext(), CategoryListActivity.class);
		
		intent.putExtra("extraMultiPicker", true);
		intent.putExtra("extraShowNoCategory", true);

		String sAccountName = null;
		if (m_accountsContacts != null)
		{
			int iTemp = m_accountsContacts.length;
			
			for (int i=0; i < iTemp; i++)
			{
				if (m_bSelectedAccountsContacts[i])
				{
					sAccountName = m_accountsContacts[i].m_sAccountName;
					break;
				}
			}
		}
		
		// Type 1 is the contact category list. Column 0 is the category id and column 3 its
		// account name.
		Cursor cursor = App.DB.getCategoryCursor(1, null, null, null, false, true);
		boolean bAllSelected = true;
		
		if (cursor != null)
		{
			boolean bMore = cursor.moveToFirst();
			long    lID;
			String  sAccount;
			
			while(bMore)
			{
				lID      = cursor.getLong(0);
				sAccount = cursor.getString(3);
				
				// A category in another account means not all categories are selected
				if (sAccount == null || sAccount.length() == 0 || sAccount.equalsIgnoreCase(sAccountName))
					arrayIds.add(lID);
				else
					bAllSelected = false;
				
				bMore    = cursor.moveToNext();
			}
			
			cursor.close();
		}
		
		// If every category counts as selected, only the all-selected flag is sent. Otherwise the
		// matching ids are sent; with 4 categories and one belonging to another account, 3 ids go
		// out.
		if (bAllSelected)
			intent.putExtra("extraInputAllSelected", true);
		else
		{
			int iCount = arrayIds.size();
			
			if (iCount > 0)
			{
				long[] lIds = new long[iCount];
				
				for (int i=0; i < iCount; i++)
					lIds[i] = arrayIds.get(i);
				
				intent.putExtra("extraInputSelectedCategories", lIds);	
			}
		}
		
		startActivityForResult(intent, ACTIVITY_CONTACT_CATEGORIES);
	}
	
	/**
	 * Calendar version of onContactCategories. Here a category's account is the id in column 9,
	 * where 0 means no account, and it is compared with the first selected calendar's m_lID.
	 */
	protected void onCalendarCategories()
	{
		ArrayList<Long>  arrayIds = new ArrayList<Long>();
		
		Intent intent=new Intent(getContext(), CategoryListActivity.class);
		
		intent.putExtra("extraMultiPicker", true);
		intent.putExtra("extraShowNoCategory", true);
		
		long lAccountId = 0;
		
		if (m_accountsCalendar != null)
		{
			
			int iTemp = m_accountsCalendar.length;
			
			for (int i=0; i < iTemp; i++)
			{
				if (m_bSelectedAccountsCalendar[i])
				{
					lAccountId = m_accountsCalendar[i].m_lID;
					break;
				}
			}
		}
		
		Cursor cursor = App.DB.getCategoryCursor(2, null, null, null, false, true);
		boolean bAllSelected = true;
		
		if (cursor != null)
		{
			boolean bMore = cursor.moveToFirst();
			long    lID;
			long    lAccountIdCategory;
			
			while(bMore)
			{
				lID                = cursor.getLong(0);
				lAccountIdCategory = cursor.getLong(9);
				
				// A category in another account means not all categories are selected
				if (lAccountIdCategory == 0 ||
					lAccountIdCategory == lAccountId)
					arrayIds.add(lID);
				else
					bAllSelected = false;
				
				bMore    = cursor.moveToNext();
			}
			
			cursor.close();
		}
		
		if (bAllSelected)
			intent.putExtra("extraInputAllSelected", true);
		else
		{
			int iCount = arrayIds.size();
			
			if (iCount > 0)
			{
				long[] lIds = new long[iCount];
				
				for (int i=0; i < iCount; i++)
					lIds[i] = arrayIds.get(i);
				
				intent.putExtra("extraInputSelectedCategories", lIds);	
			}
		}
		
		startActivityForResult(intent, ACTIVITY_CALENDAR_CATEGORIES);
	}
	
	/**
	 * Writes a category summary to the contact (iType 1) or calendar (iType 2) clickable. It uses
	 * the same selection rule as the pickers and joins the selected names with ", ", ordered by
	 * specialCode descending and then by name ignoring case.
	 */
	protected void setSelectedCategoriesString(int iType)
	{
		String sList = null;
		Cursor cursor;
		
		SettingsClickable clickable = null;
		String            sAccountName = null;
		long              lAccountId   = 0;
		
		if (iType == 1)
		{
			clickable = (SettingsClickable)findViewById(R.id.SettingsClickableContactCategories);
			
			if (m_accountsContacts != null)
			{
				int iTemp = m_accountsContacts.length;
				
				for (int i=0; i < iTemp; i++)
				{
					if (m_bSelectedAccountsContacts[i])
					{
						sAccountName = m_accountsContacts[i].m_sAccountName;
						break;
					}
				}
			}
		}
		else if (iType == 2)
		{
			clickable = (SettingsClickable)findViewById(R.id.SettingsClickableCalendarCategories);
			
			if (m_accountsCalendar != null)
			{
				
				int iTemp = m_accountsCalendar.length;
				
				for (int i=0; i < iTemp; i++)
				{
					if (m_bSelectedAccountsCalendar[i])
					{
						lAccountId = m_accountsCalendar[i].m_lID;
						break;
					}
				}
			}
		}
		
		// With no database open there is no cursor, so the summary falls back to the "all
		// categories" text.
		if (App.DB != null)
			cursor = App.DB.getCategoryCursor(iType, null, null, "specialCode DESC, clxcategory COLLATE NOCASE", false, true);
		else
			cursor = null;
		
		boolean bAllCategories = true;
		String sAccountNameCategory = null;
		
		long   lAccountIdCategory = 0;
		
		if (cursor != null)
		{
			String sCategory;
			
			boolean bMore = cursor.moveToFirst();

			while(bMore)
			{
				sCategory          = cursor.getString(1);
				
				if (iType == 1)
					sAccountNameCategory = cursor.getString(3);
				else if (iType == 2)
					lAccountIdCategory = cursor.getLong(9);				

				if (iType == 1)
				{
					// If the category is not in the selected account then not all categories are shown
					if (sAccountNameCategory == null || sAccountNameCategory.length() == 0 || sAccountNameCategory.equalsIgnoreCase(sAccountName))
					{
						if (sList == null)
							sList = sCategory;
						else
							sList += ", " + sCategory;
					}
					else
						bAllCategories = false;
				}
				else if (iType == 2)
				{
					// If the category is not in the selected account then not all categories are shown
					if (lAccountIdCategory == 0 ||
						lAccountIdCategory == lAccountId)
					{
						if (sList == null)
							sList = sCategory;
						else
							sList += ", " + sCategory;
					}
					else
						bAllCategories = false;
				}
				else
					bAllCategories = false;

				bMore = cursor.moveToNext();
			}
			
			cursor.close();
		}
		
		// If every row counted as selected, the summary shows the "all" text instead of the list.
		// If none did, it shows the "no categories" text.
		if (bAllCategories)
			sList = getContext().getString(R.string.all_categories);
		else if (sList == null)
			sList = getContext().getString(R.string.no_categories);
		
		clickable.setDescription(sList);
	}
	
	/**
	 * Results are applied only for RESULT_OK with data. A cancelled picker leaves the categories
	 * unchanged.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode)
		{
		case ACTIVITY_CONTACT_CATEGORIES:
		    if (data != null && resultCode == RESULT_OK)
		        onUpdateContactCategories(data);
			break;
		case ACTIVITY_CALENDAR_CATEGORIES:
		    if (data != null && resultCode == RESULT_OK)
		        onUpdateCalendarCategories(data);
			break;
		}
	}
	
	/**
	 * This will update the selected categories as requested by the user
	 * @param intent the intent that includes all of the data
	 */
	protected void onUpdateContactCategories(Intent intent) {
		ContentValues values = new ContentValues();
		long          lID;
		String        sAccountName;
		String        sAccountCategory;
		
		// The picker returns either chosen ids or an all flag. With neither there is nothing to
		// write.
		long[]        lCategoryIds      = intent.getLongArrayExtra("extraCategoryIds");
        boolean       bIncludeAllCategories = intent.getBooleanExtra("extraAllCategories", false);
		
        if (lCategoryIds == null && !bIncludeAllCategories)
            return;
		
        sAccountName = null;
        if (m_accountsContacts != null)
		{
			int iTemp = m_accountsContacts.length;
			
			for (int i=0; i < iTemp; i++)
			{
				if (m_bSelectedAccountsContacts[i])
				{
					sAccountName = m_accountsContacts[i].m_sAccountName;
					break;
				}
			}
		}
		
        App.DB.beginTransaction("onUpdateContactCategories()");
		// With "all", every contact category's account name and type are cleared to "". The
		// transaction is closed and reopened every 20 updates, so 45 rows commit as 20, 20 and 5.
		if (bIncludeAllCategories)
		{
			values.clear();
	        values.put("accountName", "");
	        values.put("accountType", "");

			Cursor cursor = App.DB.getCategoryCursor(1, null, null, null, false, true);
			if (cursor != null)
			{
				boolean bMore  = cursor.moveToFirst();
				
				int  iCounter = 0;
				while(bMore)
				{
					// Commit in batches of 20 updates
					if (iCounter >= 20)
					{
						App.DB.endTransaction();
						App.DB.beginTransaction("onUpdateContactCategories()");
						iCounter = 0;
					}
					iCounter++;
					
					lID   = cursor.getLong(0);
					
					App.DB.updateCategory(lID, values);		
								
					bMore = cursor.moveToNext();
				}
	
				cursor.close();
			}			
		} else {
			// Otherwise every category now visible for the account gets "-" in both columns, and
			// then only the chosen ids are reset to "". "-" is neither empty nor, normally, the
			// account name, so the pickers and summaries count those categories as belonging to
			// another account.
			values.clear();
			values.put("accountName", "-");
	        values.put("accountType", "-");

	        // First reset the categories of the selected account
			Cursor cursor = App.DB.getCategoryCursor(1, null, null, null, false, true);
			if (cursor != null)
			{
				boolean bMore  = cursor.moveToFirst();
				while(bMore)
				{
					sAccountCategory = cursor.getString(3);
					
					if (sAccountCategory == null || sAccountCategory.length() == 0 || sAccountCategory.equalsIgnoreCase(sAccountName))
					{
						lID   = cursor.getLong(0);
						
						App.DB.updateCategory(lID, values);
					}
					
					bMore = cursor.moveToNext();
				}
	
				cursor.close();
			}
			
			if (lCategoryIds != null &&
				lCategoryIds.length > 0)
			{
				// Now include the selected categories
				values.clear();
		        values.put("accountName", "");
		        values.put("accountType", "");
				
				for (long lIDTemp : lCategoryIds)
				{
					App.DB.updateCategory(lIDTemp, values);		
				}
			}
		}        
		
        // The single endTransaction closes whichever transaction is open, including the last batch
        // in the "all" branch.
        App.DB.endTransaction();
        
        // Update the button text
        setSelectedCategoriesString(1);
	}
	
	/**
	 * This will update the selected categories as requested by the user
	 * @param intent the intent that includes all of the data
	 */
	protected void onUpdateCalendarCategories(Intent intent)
	{
		// Calendar version of onUpdateContactCategories, using accountCalendarId. 0 makes a
		// category visible for every account, and -1 marks it as excluded.
		ContentValues values = new ContentValues();
		
		long[]        lCategoryIds      = intent.getLongArrayExtra("extraCategoryIds");
        boolean       bIncludeAllCategories = intent.getBooleanExtra("extraAllCategories", false);
		
        if (lCategoryIds == null && !bIncludeAllCategories)
            return;
        
        long lAccountId = 0;
        if (m_accountsCalendar != null)
		{
			
			int iTemp = m_accountsCalendar.length;
			
			for (int i=0; i < iTemp; i++)
			{
				if (m_bSelectedAccountsCalendar[i])
				{
					lAccountId = m_accountsCalendar[i].m_lID;
					break;
				}
			}
		}

        App.DB.beginTransaction("onUpdateCalendarCategories()");
		if (bIncludeAllCategories)
		{
			values.clear();
	        values.put("accountCalendarId", 0);
	        
			Cursor cursor = App.DB.getCategoryCursor(2, null, null, null, false, true);
			if (cursor != null)
			{
				boolean bMore  = cursor.moveToFirst();
				
				int  iCounter = 0;
				while(bMore)
				{
					// Commit in batches of 20 updates
					if (iCounter >= 20)
					{
						App.DB.endTransaction();
						App.DB.beginTransaction("onUpdateCalendarCategories()");
						iCounter = 0;
					}
					iCounter++;
					
					App.DB.updateCategory(cursor.getLong(0), values);		
								
					bMore = cursor.moveToNext();
				}
	
				cursor.close();
			}			
		} else {
			values.clear();
			values.put("accountCalendarId", -1);

	        // First reset the categories of the selected account
			Cursor cursor = App.DB.getCategoryCursor(2, null, null, null, false, true);
			if (cursor != null)
			{
				boolean   bMore  = cursor.moveToFirst();
				long      lAccountIdCategory;
				while(bMore)
				{
					lAccountIdCategory = cursor.getLong(9);
					
					if (lAccountIdCategory == 0 ||
						lAccountIdCategory == lAccountId)
						App.DB.updateCategory(cursor.getLong(0), values);
					
					bMore = cursor.moveToNext();
				}
	
				cursor.close();
			}
			
			if (lCategoryIds != null &&
				lCategoryIds.length > 0)
			{
				// Now include the selected categories
				values.clear();
		        values.put("accountCalendarId", 0);
				
				for (long lIDTemp : lCategoryIds)
				{
					App.DB.updateCategory(lIDTemp, values);
				}
			}
		}        
		
        App.DB.endTransaction();
		
        // Update the button text
        setSelectedCategoriesString(2);
	}

	/**
	 * Builds the options without record counts.
	 */
	protected GenericOptionList.GenericOption[] AccountsToGenericOption(AndroidAccount accounts[])
	{
		return AccountsToGenericOption(accounts, false);
	}
	
	/**
	 * Builds one dialog option per account: the array index is the option id and the display name
	 * is the label. The icon and type name come from the first type info whose type matches,
	 * ignoring case. It returns null when accounts is null or no type info is available.
	 */
	protected GenericOptionList.GenericOption[] AccountsToGenericOption(AndroidAccount accounts[], boolean bIncludeNumberOfRecords)
	{
		GenericOptionList.GenericOption arrayOptions[] = null;
		
		if (m_arrayAccountTypeInfo == null && App.GetSdkVersion() >= 5)
			m_arrayAccountTypeInfo = OS20Helper.getAccountTypeInfo(getContext());
		
		if (accounts != null && m_arrayAccountTypeInfo != null)
		{
			OS20Helper.AccountTypeInfo accountTypeInfo;
			int iCompare = accounts.length;
			arrayOptions = new GenericOptionList.GenericOption[iCompare];
			for (int i=0; i < iCompare; i++)
			{
				accountTypeInfo = null;
				for (OS20Helper.AccountTypeInfo accountType : m_arrayAccountTypeInfo)
				{
					if (accountType.Type.equalsIgnoreCase(accounts[i].m_sAccountType))
					{
						accountTypeInfo = accountType;
						break;
					}
				}
				
				arrayOptions[i] = new GenericOptionList.GenericOption(i, accounts[i].m_sDisplayName);
				
				if (accountTypeInfo != null)
				{
					arrayOptions[i].m_cIconDrawable = accountTypeInfo.Icon;
					arrayOptions[i].m_sSelection    = accountTypeInfo.Name;
					if (arrayOptions[i].m_sSelection == null)
						arrayOptions[i].m_sSelection = "";

					if (bIncludeNumberOfRecords)
						arrayOptions[i].m_sSelection = Utility.getString(getString(R.string.name_record_count), arrayOptions[i].m_sSelection, Long.toString(accounts[i].m_lRecordCount));
				}
				else
				{
					// With no type match, only the phone account gets a subtitle, namely its own
					// label. Every other account gets an empty one.
					if (arrayOptions[i].m_sLabel.equals(getContext().getString(R.string.phone_account_name)))
						arrayOptions[i].m_sSelection = arrayOptions[i].m_sLabel;
					if (arrayOptions[i].m_sSelection == null)
						arrayOptions[i].m_sSelection = "";

					if (bIncludeNumberOfRecords)
						arrayOptions[i].m_sSelection = Utility.getString(getString(R.string.name_record_count), arrayOptions[i].m_sSelection, Long.toString(accounts[i].m_lRecordCount));
				}
				
			}
		}
		return arrayOptions;
	}

	/**
	 * Opens the developer settings by intent action. If no activity handles it, the exception is
	 * logged and a short toast tells the user.
	 */
	protected void onUsbDebugSocketSettings()
	{
		try {
            Intent intent=new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
            
            startActivity(intent);
        }
        catch(Exception ex) {
            Log.e(TAG, "onUsbDebugSocketSettings()", ex);
            Toast.makeText(getContext(), R.string.unable_to_open_app, Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * Fills the Bluetooth spinner: "None" first, then each bonded device. The saved device is
	 * matched by address, ignoring case. When there is no match, the spinner falls back to "None".
	 */
	protected void addBluetoothDevices()
	{
		if (m_cSpinnerBluetooth != null)
		{
			ArrayList<BluetoothDeviceHelper> arrayDevices;
			BluetoothAdapterHelper bluetoothAdapter = BluetoothAdapterHelper.getDefaultAdapter();
			if (DejaLink.isBluetoothSupported(getContext()))
			{
				BluetoothDeviceHelper   bluetoothDevice;
				ClxBluetoothDevice      clxDevice;
				ClxBluetoothDevice      clxDeviceNone;
				ClxBluetoothDevice      clxDeviceSelected = null;
				
				m_cSpinnerBluetooth.clearOptions();

				arrayDevices = bluetoothAdapter.getBondedDevices();
				
				clxDeviceNone         = new ClxBluetoothDevice();
				clxDeviceNone.Name    = getContext().getString(R.string.None);
				clxDeviceNone.Address = null;
				m_cSpinnerBluetooth.addOption(clxDeviceNone);
				
				int iCompare = arrayDevices.size();
				
				for (int i=0; i < iCompare; i++)
				{
					bluetoothDevice = arrayDevices.get(i);
					
					if (bluetoothDevice != null)
					{
						clxDevice         = new ClxBluetoothDevice();
						clxDevice.Name    = bluetoothDevice.getName();
						clxDevice.Address = bluetoothDevice.getAddress();
						
						Log.d(TAG, "addBluetoothDevices() " + clxDevice.Name + " (" + clxDevice.Address + ")");
						
						if (clxDevice.Address.equalsIgnoreCase(m_sBluetoothDeviceAddress))
							clxDeviceSelected = clxDevice;
						m_cSpinnerBluetooth.addOption(clxDevice);
					}
				}
				
				// If our previously selected device is not in range then add it to the list
				if (clxDeviceSelected == null && m_sBluetoothDeviceAddress != null && m_sBluetoothDeviceAddress.length() > 0)
				{
					clxDevice         = new ClxBluetoothDevice();
					clxDevice.Name    = m_sBluetoothDeviceName + " " + getContext().getString(R.string.bluetooth_device_not_in_range_tag);
					clxDevice.Address = m_sBluetoothDeviceAddress;
					m_cSpinnerBluetooth.addOption(clxDevice);
				}
				
				if (clxDeviceSelected != null)
					m_cSpinnerBluetooth.setSelection(clxDeviceSelected);
				else
				{
					// Use no selection as the default
					m_cSpinnerBluetooth.setSelection(clxDeviceNone);
				}
			}
		}		
	}
	
	/**
	 * Lets the user pick one native contact account to purge. Without permission it requests it
	 * and re-enters on grant. Accounts with counts are loaded once and reused by later openings.
	 */
	protected void onDeleteNativeContacts() {
		if (!hasPermission(new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS }))
		{
			requestPermission(new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS }, new Runnable() {
				@Override public void run() {
					onDeleteNativeContacts();
				}
			});
			return;
		}
		
		if (m_accountsContactsWithCounts == null)
		{
			ContactsSync.checkForPhoneAccount(getContext());
			ArrayList<AndroidAccount> arrayAccounts = ContactsSync.getContactAccounts(getContext(), false, true);
			
			m_accountsContactsWithCounts = arrayAccounts.toArray(new AndroidAccount[arrayAccounts.size()]);
		}
		
		// -1 means no option starts selected. The purge happens only after a selection is made and
		// the yes/no confirmation accepted.
		showGenericSelection(AccountsToGenericOption(m_accountsContactsWithCounts, true), -1, false, new BaseActivity.SelectionDlgCallback() {
			@Override public void onResult(ArrayList<Object> listSelected, boolean[] bSelectionList, final int iFirstSelectedIndex) {
				if (iFirstSelectedIndex >= 0)
				{
					// Confirm the user wants to do this
					showYesNoPrompt(SyncSettingsActivity.this.getString(R.string.delete_native_data_warning), new View.OnClickListener() {
						@Override public void onClick(View v) {
							onDeleteNativeContactAccount(m_accountsContactsWithCounts[iFirstSelectedIndex]);
						}
					}, null);
				}
			}
			
			@Override public void onCancel() {}
		});		
	}

	/**
	 * Calendar version of onDeleteNativeContacts, using calendar accounts with counts.
	 */
	protected void onDeleteNativeCalendar() {
		if (!hasPermission(new String[] { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR }))
		{
			requestPermission(new String[] { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR }, new Runnable() {
				@Override public void run() {
					onDeleteNativeCalendar();
				}
			});
			return;
		}
		
		if (m_accountsCalendarWithCounts == null)
		{
			ArrayList<AndroidAccount> arrayAccounts = CalendarSync.getCalendarAccounts(getContext(), true, true);
			
			m_accountsCalendarWithCounts = arrayAccounts.toArray(new AndroidAccount[arrayAccounts.size()]);
		}
		
		showGenericSelection(AccountsToGenericOption(m_accountsCalendarWithCounts, true), -1, false, new BaseActivity.SelectionDlgCallback() {
			@Override public void onResult(ArrayList<Object> listSelected, boolean[] bSelectionList, final int iFirstSelectedIndex) {
				if (iFirstSelectedIndex >= 0)
				{
					// Confirm the user wants to do this
					showYesNoPrompt(SyncSettingsActivity.this.getString(R.string.delete_native_data_warning), new View.OnClickListener() {
						@Override public void onClick(View v) {
							onDeleteNativeCalendarAccount(m_accountsCalendarWithCounts[iFirstSelectedIndex]);
						}
					}, null);
				}
			}
			
			@Override public void onCancel() {}
		});		
	}
	
	/**
	 * Purges one native contact account on a background thread behind a cancellable progress
	 * dialog. Accounts of type "com.android.exchange" are refused with a message instead.
	 */
	protected void onDeleteNativeContactAccount(final AndroidAccount account)
	{
		if (account == null)
			return;
		
		if (account.m_sAccountType.equalsIgnoreCase("com.android.exchange"))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.unable_to_delete_exchange_records);
			builder.setPositiveButton(R.string.ok, null);

			builder.show();
			return;
		}
		
		// The cancel flag is reset before the callback is created. Progress updates are posted to
		// the handler, and returning !m_bCancelDeleteNative lets the purge stop after the user
		// cancels.
		m_bCancelDeleteNative = false;
        final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback() {
			@Override
			public boolean onProgress(final String sMessage, final int iPercent, final int iCurrent, final int iTotal) {
		        m_handler.post(new Runnable() {
		            @Override
					public void run() {
		            	updateGenericProgress(getString(R.string.deleting_contacts), iPercent);
		            }
		        });
			    
				return !m_bCancelDeleteNative;
			}
			
			@Override public void onComplete() {
		        m_handler.post(new Runnable() {
		            @Override
					public void run() {
		                try {
		                	dismissGenericProgress();
							
							AlertDialog.Builder builderDlg = new AlertDialog.Builder(getContext());
						    
						    builderDlg.setTitle(R.string.app_name);
						    builderDlg.setMessage(R.string.deletion_completed);
						    builderDlg.setPositiveButton(R.string.ok, null);
						    builderDlg.show();
		                } catch(Exception ex) {
		                	Log.e(TAG, "onDeleteNativeContactAccount() onComplete()", ex);
		                }
		            }
		        });
			}
		};
		
		showGenericProgress(getString(R.string.deleting_contacts), 0, new BaseActivity.ProgressCancelCallback() {
			@Override public void onCancel() {
				m_bCancelDeleteNative = true;
			}
		});
        Thread t = new Thread() {
			@Override
			public void run() {
				// The purge and the database update both run on this thread, not on the UI thread.
				ContactsSyncInterface sync	= ContactsSync.newInstance(getContext(), null);
				
				if (sync.purgeContactsByAccount(account.m_sAccountName, account.m_sAccountType, callback))
				{
					// account is the cached element of m_accountsContactsWithCounts, so zeroing
					// its count shows 0 the next time the delete dialog opens.
					account.m_lRecordCount = 0;
					
					// Make sure the records in the database no longer point to native records we just deleted
					String sWhere = "androidAccountName=? AND androidAccountType=?";
					String sParams[] = new String[2];
					
					sParams[0] = account.m_sAccountName;
					sParams[1] = account.m_sAccountType;
					
					ContentValues values = new ContentValues();
					
					values.put("androidAccountName", "");
					values.put("androidAccountType", "");
					values.put("id", "");
					
					App.DB.updateContact(sWhere, sParams, values);
				}
					
			}
		};
		t.start();
	}

	/**
	 * Calendar version of onDeleteNativeContactAccount. After a successful purge it zeroes two
	 * event sync timestamps instead of updating rows.
	 */
	protected void onDeleteNativeCalendarAccount(final AndroidAccount account)
	{
		if (account == null)
			return;
		
		if (account.m_sAccountType.equalsIgnoreCase("com.android.exchange"))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.unable_to_delete_exchange_records);
			builder.setPositiveButton(R.string.ok, null);

			builder.show();
			return;
		}
		
		m_bCancelDeleteNative = false;
        final DejaLink.GenericProgressCallback callback = new DejaLink.GenericProgressCallback() {
			@Override
			public boolean onProgress(final String sMessage, final int iPercent, final int iCurrent, final int iTotal) {
		        m_handler.post(new Runnable() {
		            @Override
					public void run() {
		            	updateGenericProgress(getString(R.string.deleting_events), iPercent);
		            }
		        });
			    
				return !m_bCancelDeleteNative;
			}
			
			@Override public void onComplete() {
		        m_handler.post(new Runnable() {
		            @Override
					public void run() {
		                try {
		                	dismissGenericProgress();
							
							AlertDialog.Builder builderDlg = new AlertDialog.Builder(getContext());
						    
						    builderDlg.setTitle(R.string.app_name);
						    builderDlg.setMessage(R.string.deletion_completed);
						    builderDlg.setPositiveButton(R.string.ok, null);
						    builderDlg.show();
		                } catch(Exception ex) {
		                	Log.e(TAG, "OnDeleteNativeCalendarAccount() onComplete()", ex);
		                }
		            }
		        });
			}
		};
		
		showGenericProgress(getString(R.string.deleting_events), 0, new BaseActivity.ProgressCancelCallback() {
			@Override public void onCancel() {
				m_bCancelDeleteNative = true;
			}
		});
        Thread t = new Thread() {
			@Override
			public void run() {
				CalendarSync sync	= new CalendarSync(getContext(), null);
				
				if (sync.purgeEventsByAccount(account.m_sAccountName, account.m_sAccountType, callback))
				{
					account.m_lRecordCount = 0;
					
					App.setPrefLong("lastSync_PcTime_PreProcessedEvents",    0);
					App.setPrefLong("lastSyncToAndroidEvents", 0);
				}
					
			}
		};
		t.start();		
	}
	
	/**
	 * Offers four alarm choices and stores them as two flags. 0 rings natively only, 1 rings in
	 * both, 2 rings in the app only, and 3 falls through the switch with both off.
	 */
	protected void showSyncAlarmsPrompt() {
		BaseActivity.RadioOption arrayOption[] = new BaseActivity.RadioOption[] {
				new BaseActivity.RadioOption(0, getString(R.string.ring_alarms_with_native)),
				new BaseActivity.RadioOption(1, getString(R.string.ring_alarms_with_both)),
				new BaseActivity.RadioOption(2, getString(R.string.ring_alarms_with_self)),
				new BaseActivity.RadioOption(3, getString(R.string.never_ring))};
		
		showRadioOptionPrompt(getString(R.string.enable_alarms), arrayOption, 0, new BaseActivity.OnRadioOptionPromptListener() {
			@Override
			public void onEditPrompt(BaseActivity.RadioOption option, boolean isChecked) {
				// Only a newly checked option is applied. Unchecked events are ignored.
				if (!isChecked || option == null)
					return;

				int iRadioId = (int)option.ID;
				
				boolean bRingInNative = false;
				boolean bRingInSelf   = false;
				switch(iRadioId)
				{
					case 0:
						bRingInNative = true;
						bRingInSelf   = false;
						break;
					case 1:
						bRingInNative = true;
						bRingInSelf   = true;
						break;
					case 2:
						bRingInNative = false;
						bRingInSelf   = true;
						break;
				}
				
		    	App.setPrefLong(getContext(), "ringAlarmInNative", bRingInNative ? 1 : 0);
		    	App.setPrefLong(getContext(), "calendarAlarmRing",   bRingInSelf   ? 1 : 0);
			}
		});
	}
	
	/**
	 * True only when both reread preferences are set.
	 */
	private boolean isRereadNative()
	{
		return App.getPrefBool("nativeRereadContacts") && App.getPrefBool("nativeRereadEvents");
	}

	/**
	 * Add the options to the spinner for the UI
	 */
	private void addNativeContactSyncSpinnerOptions()
	{
		// Clears and rebuilds the options. "Never" (0) is offered only while the checkbox is
		// unchecked, so a checked box cannot select 0 from the list.
		m_cSpinnerSyncNativeContacts.clearOptions();
		if (!m_cCheckBoxSyncAndroidContactsToPC.isChecked())
			m_cSpinnerSyncNativeContacts.addOption(getString(R.string.Never),                    0L);
		m_cSpinnerSyncNativeContacts.addOption(getString(R.string.sync_direction_two_way),       1L);
		m_cSpinnerSyncNativeContacts.addOption(getString(R.string.sync_direction_dejaoffice_to_native),    2L);
		m_cSpinnerSyncNativeContacts.addOption(getString(R.string.sync_direction_native_to_dejaoffice),    3L);
	}

	/**
	 * Add the options to the spinner for the UI
	 */
	private void addNativeCalendarSyncSpinnerOptions()
	{
		// Same rule as the contact spinner: 0 appears only while the calendar checkbox is
		// unchecked.
		m_cSpinnerSyncNativeCalendar.clearOptions();
		if (!m_cCheckBoxSyncAndroidCalendarToPC.isChecked())
			m_cSpinnerSyncNativeCalendar.addOption(getString(R.string.Never),                    0L);
		m_cSpinnerSyncNativeCalendar.addOption(getString(R.string.sync_direction_two_way),       1L);
		m_cSpinnerSyncNativeCalendar.addOption(getString(R.string.sync_direction_dejaoffice_to_native),    2L);
		m_cSpinnerSyncNativeCalendar.addOption(getString(R.string.sync_direction_native_to_dejaoffice),    3L);
	}
	
	private void onClearAndReloadContacts() {
		// Confirm the user really wants to do this
		Log.d(TAG, "onClearAndReloadContacts()");
		// The prompt template gets the selected account names from getAccountNameContact.
		String sMessage = Utility.getString(getString(R.string.clear_and_reload_native_contacts_prompt), getAccountNameContact());
    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    	
    	builder.setTitle(R.string.app_name);
    	builder.setMessage(sMessage);
    	builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearAndReloadContacts();
			}
		});
    	builder.setNegativeButton(R.string.No, null);
    	builder.show();
	}
	
	private void onClearAndReloadCalendar() {
		// Confirm the user really wants to do this
		Log.d(TAG, "onClearAndReloadCalendar()");
		String sMessage = Utility.getString(getString(R.string.clear_and_reload_native_calendar_prompt), getAccountNameCalendar());
    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    	
    	builder.setTitle(R.string.app_name);
    	builder.setMessage(sMessage);
    	builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearAndReloadCalendar();
			}
		});
    	builder.setNegativeButton(R.string.No, null);
    	builder.show();
	}
	
	private void clearAndReloadContacts() {
		Log.d(TAG, "clearAndReloadContacts()");
		// The purge preference is a set of single-letter flags. "A" is added only if it is absent,
		// so "D" becomes "DA" and "A" stays "A".
		String sPurgeFlags = App.DB.getPrefStr("purge", null);
		
		if (sPurgeFlags == null)
			sPurgeFlags = "";
		
		// Add delete contacts flag if necessary
		if (sPurgeFlags.indexOf("A") < 0)
			sPurgeFlags = sPurgeFlags + "A";
		App.DB.setPrefStr("purge", sPurgeFlags);
		// Resetting the last-sync time, then setting the flag and the callback, comes before
		// startSync, so the service sees them when it runs and reports to m_callbackAndroidSync.
		App.DB.setPrefLong("lastSyncToAndroid", 0);

		AndroidSyncService.setFlagContactsToAndroid(true);
		AndroidSyncService.setAndroidSyncServiceCallback(m_callbackAndroidSync);
		AndroidSyncService.startSync(getContext(), "clearAndReloadContacts()");
		
		// The AndroidSyncService will call back on progress
	}

	private void clearAndReloadCalendar() {
		Log.d(TAG, "clearAndReloadCalendar()");
		// Calendar version of clearAndReloadContacts. It adds "D" and zeroes both event timestamps
		// before starting the sync.
		String sPurgeFlags = App.DB.getPrefStr("purge", null);
		
		if (sPurgeFlags == null)
			sPurgeFlags = "";
		
		// Add delete events flag if necessary
		if (sPurgeFlags.indexOf("D") < 0)
			sPurgeFlags = sPurgeFlags + "D";
		App.DB.setPrefStr("purge", sPurgeFlags);

		App.DB.setPrefLong("lastSyncToAndroidEvents", 0);
		App.DB.setPrefLong("lastSync_PcTime_PreProcessedEvents", 0);

		AndroidSyncService.setFlagCalendarToAndroid(true);
		AndroidSyncService.setAndroidSyncServiceCallback(m_callbackAndroidSync);
		AndroidSyncService.startSync(getContext(), "clearAndReloadCalendar()");
		
		// The AndroidSyncService will call back on progress
	}
	
	/**
	 * Asks to confirm a primary phone change that needs a contact reread. OK saves all settings,
	 * zeroes three contact timestamps, records the new value as the previous one and starts a
	 * contact sync. Cancel puts the spinner back to the previous value.
	 */
	private void onDefaultPhoneChanged() {
		Log.d(TAG, "onDefaultPhoneChanged()");
		
		AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
		
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.reread_necessary_for_update);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveSettings();
				
				App.setPrefLong("lastTrackCheck_PreTime_Contacts",       0);
				App.setPrefLong("lastSync_PcTime_PreProcessed", 0);
				App.setPrefLong("lastSyncToAndroid", 0);
				m_lContactPrimaryPhonePrevious = m_cSpinnerContactDefaultPhone.getSelectedItemLong();
				AndroidSyncService.setFlagContactsToAndroid(true);
				AndroidSyncService.startSync(getContext(), "onDefaultPhoneChanged()");
			}
		});
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (m_cSpinnerContactDefaultPhone != null)
					m_cSpinnerContactDefaultPhone.setOption(m_lContactPrimaryPhonePrevious);
			}
		});
		
		builder.show();
	}
	
	/**
	 * The checkbox value is saved later in saveSettings, so nothing happens at the moment it
	 * changes.
	 */
	private void onRereadNativeData(boolean bEnabled) {
		// The preferences are saved in saveSettings(), nothing to do here
	}

	/**
	 * Item type for the Bluetooth spinner. toString returns Name, so an adapter that renders items
	 * through toString shows the device name. Address is null for the "None" entry and is the
	 * value saveSettings stores.
	 */
	protected static class ClxBluetoothDevice
	{
		public String Name;
		public String Address;
		
		public ClxBluetoothDevice() {
			Name    = null;
			Address = null;
		}
		
		@Override
		public String toString() {
			return Name;
		}
	}
}
