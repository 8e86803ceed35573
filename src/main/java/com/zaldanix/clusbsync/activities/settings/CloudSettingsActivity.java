/*
 * Provides the screen where the user edits cloud sync settings: account credentials, reread flags,
 * per-type sync directions, the auto or push sync schedule, attachment and dedupe options, and the
 * record owner. onResume fills the widgets from stored preferences through loadSettings, and
 * onPause writes them back through saveSettings, so every visit round-trips the same preference
 * keys. Owner names come from the server on a background thread and fill a ButtonSpinner. Changing
 * the owner goes through checkForOwnerChange, which can ask the user to delete the old owner's
 * local records before the new owner is accepted.
 */
package com.zaldanix.clusbsync.activities.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.controls.SettingsCheckBox;
import com.zaldanix.clusbsync.controls.SettingsSpinner;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.Encrypt;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.sync.CalendarSync;
import com.zaldanix.clusbsync.sync.CloudSync;
import com.zaldanix.clusbsync.sync.CloudSyncService;
import com.zaldanix.clusbsync.sync.ContactsSync;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/** Activity for cloud sync settings */
public class CloudSettingsActivity extends BaseActivity implements TitleBarHelper.TitleBar {
	public static final String TAG = "CloudSettingsActivity";

	private EditText		m_cEditTextUsername 			= null;
	private EditText		m_cEditTextPassword 			= null;
	private SettingsCheckBox	m_cCheckBoxSyncRereadHH			= null;
	private SettingsCheckBox	m_cCheckBoxSyncRereadPC			= null;
	private SettingsCheckBox	m_cCheckBoxSyncPurgeHH			= null;
	private Spinner		m_cSpinnerAutoSyncTimes			= null;
	private SettingsCheckBox	m_cCheckBoxShowXMPPMessages		= null;
	private SettingsCheckBox	m_cCheckBoxSyncAttachments 		= null;
	private SettingsCheckBox	m_cCheckBoxDedupeRecords		= null;
	private SettingsSpinner		m_spinnerSyncA					= null;
	private SettingsSpinner		m_spinnerSyncD					= null;
	private SettingsSpinner		m_spinnerSyncT					= null;
	private SettingsSpinner		m_spinnerSyncM					= null;
	private SettingsSpinner		m_spinnerSyncH					= null;
	private SettingsSpinner		m_spinnerSyncX					= null;
	private SettingsSpinner		m_spinnerSyncO					= null;
	private ButtonSpinner	m_spinnerOwners					= null;
	private TextView		m_cTextViewOwnerPassword		= null;
	private EditText		m_cEditTextOwnerPassword		= null;

	/**
	 * Owner list fetched from the server with the entered credentials. It stays null until a fetch
	 * returns, and is reset to null after a login error so that the next spinner click fetches
	 * again.
	 */
	private CloudSync.CloudOwnerInfo	m_cOwnerInfo		= null;
	/**
	 * Owner name last accepted, stored in lowercase-insensitive form by comparison only.
	 * checkForOwnerChange compares the new spinner choice against it, and it is updated only once
	 * a change is accepted.
	 */
	private String			m_sLastOwner		= null;

	/**
	 * Spinner ids for the two push options. They are small so they cannot collide with the
	 * millisecond intervals, the smallest of which is 300000. saveSettings maps them to the
	 * pushSync preference.
	 */
	public static final long TIME_PUSH_SYNC = 1;
	public static final long TIME_PUSH_SYNC_WIFI_ONLY = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initializeView();
	}	
	
	@Override
	protected void initializeView() {
		super.initializeView();
		
    	setContentView(R.layout.cloud_settings);
   		// Each checkbox label is built by inserting a target name into one shared format string,
   		// so the same wording serves both the handheld and the cloud.
   		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 47);
		
		m_cEditTextUsername			= (EditText)findViewById(R.id.EditTextUserName);
		m_cEditTextPassword			= (EditText)findViewById(R.id.EditTextPassword);
		m_cCheckBoxSyncRereadHH 	= (SettingsCheckBox)findViewById(R.id.CheckBoxRereadHH);
		m_cCheckBoxSyncRereadPC 	= (SettingsCheckBox)findViewById(R.id.CheckBoxRereadPC);
		m_cCheckBoxSyncPurgeHH 		= (SettingsCheckBox)findViewById(R.id.CheckBoxPurgeHH);
		m_cSpinnerAutoSyncTimes		= (Spinner)findViewById(R.id.SpinnerAutoSync);
		m_cCheckBoxShowXMPPMessages	= (SettingsCheckBox)findViewById(R.id.CheckBoxShowXMPPMessages);
		m_cCheckBoxSyncAttachments	= (SettingsCheckBox)findViewById(R.id.CheckBoxSyncAttachments);
		m_cCheckBoxDedupeRecords	= (SettingsCheckBox)findViewById(R.id.CheckBoxDedupeRecords);
		m_spinnerSyncA				= (SettingsSpinner)findViewById(R.id.SpinnerSyncA);
		m_spinnerSyncD				= (SettingsSpinner)findViewById(R.id.SpinnerSyncD);
		m_spinnerSyncT				= (SettingsSpinner)findViewById(R.id.SpinnerSyncT);
		m_spinnerSyncM				= (SettingsSpinner)findViewById(R.id.SpinnerSyncM);
		m_spinnerSyncH				= (SettingsSpinner)findViewById(R.id.SpinnerSyncH);
		m_spinnerSyncX				= (SettingsSpinner)findViewById(R.id.SpinnerSyncX);
		m_spinnerSyncO				= (SettingsSpinner)findViewById(R.id.SpinnerSyncO);
		m_cTextViewOwnerPassword	= (TextView)findViewById(R.id.textViewOwnerPassword);
		m_cEditTextOwnerPassword	= (EditText)findViewById(R.id.editTextOwnerPassword);
		m_spinnerOwners				= (ButtonSpinner)findViewById(R.id.spinnerOwners);

		// Format the reread strings with the proper target
		String sFormat		 		= getString(R.string.reread_target); 
		String sTarget				= getString(R.string.target_handheld);
		String sOutput		 		= Utility.getString(sFormat, sTarget);
		m_cCheckBoxSyncRereadHH.setText(sOutput);

		// Format the reread strings with the proper target
		sFormat		 				= getString(R.string.reread_target); 
		sTarget						= getString(R.string.target_cloud);
		sOutput		 				= Utility.getString(sFormat, sTarget);
		m_cCheckBoxSyncRereadPC.setText(sOutput);
		
		// Each item id is the auto sync interval in milliseconds, for example 15L * 60L * 1000L =
		// 900000. The id 0 means never. The two push items appear only when push sync is
		// available.
		ArrayList <Utility.SpinnerItem> vecTimes = new ArrayList <Utility.SpinnerItem>();
		vecTimes.add(new Utility.SpinnerItem(getContext().getString(R.string.Never), 0L));
		if(DejaLink.isPushSyncAvailable(getContext()))
		{
			vecTimes.add(new Utility.SpinnerItem(getContext().getString(R.string.push_sync), TIME_PUSH_SYNC));
			vecTimes.add(new Utility.SpinnerItem(getContext().getString(R.string.push_sync_wifi_only), TIME_PUSH_SYNC_WIFI_ONLY));
		}
		vecTimes.add(new Utility.SpinnerItem(getContext().getString(R.string.time_option_5min), 5L * 60L * 1000L));
		vecTimes.add(new Utility.SpinnerItem(getContext().getString(R.string.time_option_15min), 15L * 60L * 1000L));
		vecTimes.add(new Utility.SpinnerItem(getContext().getString(R.string.time_option_30min), 30L * 60L * 1000L));
		vecTimes.add(new Utility.SpinnerItem(getContext().getString(R.string.time_option_1hour), 60L * 60L * 1000L));
		vecTimes.add(new Utility.SpinnerItem(getContext().getString(R.string.time_option_2hours), 2L * 60L * 60L * 1000L));
		vecTimes.add(new Utility.SpinnerItem(getContext().getString(R.string.time_option_12hours), 12L * 60L * 60L * 1000L));		
		vecTimes.add(new Utility.SpinnerItem(getContext().getString(R.string.time_option_1day), 1L * 24L * 60L * 60L * 1000L));
		Utility.fillSpinner(m_cSpinnerAutoSyncTimes, getContext(), vecTimes.toArray(new Utility.SpinnerItem[vecTimes.size()]));

		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.LinearLayoutSyncTypeWireless);
		updateAllFonts(linearLayout);

		// The handheld purge option is always hidden on this screen, although its field is still
		// looked up.
		m_cCheckBoxSyncPurgeHH.setVisibility(View.GONE);
		
		// Set our account URL links
	    Utility.useURL((TextView)findViewById(R.id.TextViewCreateAccount), "http://portal.example/account/create.php");
	    Utility.useURL((TextView)findViewById(R.id.TextViewManageAccount), "http://portal.example/account");
	    
	    // Every data-type spinner gets the same four options with ids 1, 2, 3 and 0. These ids are
	    // stored as-is under the matching cloudSync key.
	    m_spinnerSyncA.addOption(getString(R.string.sync_direction_two_way), 	1L);
	    m_spinnerSyncA.addOption(getString(R.string.sync_direction_cloud_to_phone), 2L);
	    m_spinnerSyncA.addOption(getString(R.string.sync_direction_phone_to_cloud), 3L);
	    m_spinnerSyncA.addOption(getString(R.string.None), 		0L);

	    m_spinnerSyncD.addOption(getString(R.string.sync_direction_two_way), 	1L);
	    m_spinnerSyncD.addOption(getString(R.string.sync_direction_cloud_to_phone), 2L);
	    m_spinnerSyncD.addOption(getString(R.string.sync_direction_phone_to_cloud), 3L);
	    m_spinnerSyncD.addOption(getString(R.string.None), 		0L);

	    m_spinnerSyncT.addOption(getString(R.string.sync_direction_two_way), 	1L);
	    m_spinnerSyncT.addOption(getString(R.string.sync_direction_cloud_to_phone), 2L);
	    m_spinnerSyncT.addOption(getString(R.string.sync_direction_phone_to_cloud), 3L);
	    m_spinnerSyncT.addOption(getString(R.string.None), 		0L);

	    m_spinnerSyncM.addOption(getString(R.string.sync_direction_two_way), 	1L);
	    m_spinnerSyncM.addOption(getString(R.string.sync_direction_cloud_to_phone), 2L);
	    m_spinnerSyncM.addOption(getString(R.string.sync_direction_phone_to_cloud), 3L);
	    m_spinnerSyncM.addOption(getString(R.string.None), 		0L);

	    m_spinnerSyncH.addOption(getString(R.string.sync_direction_two_way), 	1L);
	    m_spinnerSyncH.addOption(getString(R.string.sync_direction_cloud_to_phone), 2L);
	    m_spinnerSyncH.addOption(getString(R.string.sync_direction_phone_to_cloud), 3L);
	    m_spinnerSyncH.addOption(getString(R.string.None), 		0L);

	    m_spinnerSyncX.addOption(getString(R.string.sync_direction_two_way), 	1L);
	    m_spinnerSyncX.addOption(getString(R.string.sync_direction_cloud_to_phone), 2L);
	    m_spinnerSyncX.addOption(getString(R.string.sync_direction_phone_to_cloud), 3L);
	    m_spinnerSyncX.addOption(getString(R.string.None), 		0L);
	    
	    m_spinnerSyncO.addOption(getString(R.string.sync_direction_two_way), 	1L);
	    m_spinnerSyncO.addOption(getString(R.string.sync_direction_cloud_to_phone), 2L);
	    m_spinnerSyncO.addOption(getString(R.string.sync_direction_phone_to_cloud), 3L);
	    m_spinnerSyncO.addOption(getString(R.string.None), 		0L);
	    
	    findViewById(R.id.textViewShowPassword).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShowPassword();
			}
	    });

	    findViewById(R.id.textViewShowOwnerPassword).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShowOwnerPassword();
			}
	    });
	    
	    // Fills the owner spinner before any server data exists, so it holds "None" plus the saved
	    // owner, if one is set.
	    fillOwners();
	    
	    m_spinnerOwners.setDataLoaded(false);
	    // Clicking the spinner starts the server fetch. If no owners have been loaded yet, the
	    // spinner is first marked as not loaded so that it waits for the data. loadOwner then
	    // reselects the saved owner among the items present.
	    m_spinnerOwners.setOnButtonSpinnerClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(m_cOwnerInfo == null || m_cOwnerInfo.getOwnerCount() == 0)
					m_spinnerOwners.setDataLoaded(false);
				loadOwners();
				loadOwner();
			}	    	
	    });
	    // Any selection change, including one made by code, is routed through checkForOwnerChange
	    // so that switching owners can prompt about existing records.
	    m_spinnerOwners.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				checkForOwnerChange();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing
			}
	    });
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Settings are reloaded on every resume, so values written elsewhere while this screen was
		// paused show up here.
		loadSettings();
		
		// Create/recreate the sync notification channel.
		if(App.GetSdkVersion() >= 26)
			CloudSyncService.verifySyncNotificationChannel(getContext());
	}

	@Override	
	protected void onPause() {
		super.onPause();
		
		// Saving on pause means settings persist without an explicit save action, whenever the
		// screen leaves the foreground.
		saveSettings();
	}

	@Override
	public long getAddDate() {
		return 0;
	}
	
	@Override
	public boolean onTitleBar(int iModeId) {
		return false;
	}
	
	protected void loadSettings() {
		try
		{
			Log.d(TAG, "loadSettings()");

			// The username, password and owner password are stored encrypted and decrypted here.
			// Any exception aborts the rest of the load, which is then only logged.
			m_cEditTextUsername.setText(Encrypt.decrypt(App.getPrefStr("cloudUsername", "")));
			m_cEditTextPassword.setText(Encrypt.decrypt(App.getPrefStr("cloudPassword", "")));
			m_cCheckBoxSyncRereadHH.setChecked((App.getPrefLong("cloudRereadHH", 0) == 1));
			m_cCheckBoxSyncRereadPC.setChecked((App.getPrefLong("cloudRereadCloud", 0) == 1));
			m_cCheckBoxShowXMPPMessages.setChecked((App.getPrefLong("xmppShowMessages", 0) == 1));
			
			m_spinnerSyncA.setOption(App.getPrefLong("cloudSyncA"));
			m_spinnerSyncD.setOption(App.getPrefLong("cloudSyncD"));
			m_spinnerSyncT.setOption(App.getPrefLong("cloudSyncT"));
			m_spinnerSyncM.setOption(App.getPrefLong("cloudSyncM"));
			m_spinnerSyncH.setOption(App.getPrefLong("cloudSyncH"));
			m_spinnerSyncX.setOption(App.getPrefLong("cloudSyncX"));
			m_spinnerSyncO.setOption(App.getPrefLong("cloudSyncO"));
			
			m_cCheckBoxSyncAttachments.setChecked(App.getPrefLong("syncAttachmentsCloud") == 1);
			m_cEditTextOwnerPassword.setText(Encrypt.decrypt(App.getPrefStr("cloudOwnerPassword")));

			// Selects the saved owner, enables or disables the owner-password fields to match, and
			// then records the saved owner as the baseline used by checkForOwnerChange.
			loadOwner();
			onOwnerChanged();
			m_sLastOwner = App.getPrefStr("cloudOwnerName");

			// Replace a 1 minute auto sync time with 5 minutes
			long lAutoSyncTime = App.getPrefLong("cloudAutoSyncTime", 0);
			// A stored value of 60000 ms is no longer offered in the spinner, so it is shown as
			// 300000 ms instead. It is only written back as five minutes if saveSettings runs.
			if(lAutoSyncTime == 60000L) // One minute
				lAutoSyncTime = 300000L; // Five minutes
			
			// Convert the push sync setting to the spinner value used here
			long lPushSync = App.getPrefLong("pushSync", 1);
			// 0 - Never
			// 1 - Push sync
			// 3 - Push sync wifi only
			
			// Push sync
			if(lPushSync == 1)
				lAutoSyncTime = TIME_PUSH_SYNC;
			// Push sync wifi only
			else if(lPushSync == 3)
				lAutoSyncTime = TIME_PUSH_SYNC_WIFI_ONLY;
			
			// Selects the spinner item whose id equals the value. For example, pushSync 3 selects
			// the push sync wifi only item (id 2), whatever the stored interval is.
			Utility.SetSpinnerItemLong(m_cSpinnerAutoSyncTimes, lAutoSyncTime);		

			String sLastSync = "";
			long lTime = CloudSync.getLastSyncTime(getContext());
			try
			{
				// The last sync time is formatted as local date and time. If formatting throws,
				// the label is left empty.
				sLastSync = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lTime);
			}
			catch (Exception e2)
			{
			}
			
			TextView cTextViewLastSync = (TextView)findViewById(R.id.lastsync);
			cTextViewLastSync.setText(sLastSync);

			// The label is only made visible when the debugShowMore preference is 1. Otherwise it
			// keeps the visibility set in the layout.
			if(App.getPrefLong("debugShowMore", 0) == 1)
				cTextViewLastSync.setVisibility(View.VISIBLE);
			
			m_cCheckBoxDedupeRecords.setChecked(App.getPrefBool("dedupeRecords"));
			
			Log.d(TAG, "loadSettings() completed");
		}
		catch (Exception e)
		{
			Log.e(TAG, "loadSettings()", e);
		}
	}

	protected void saveSettings()
	{
		// Nothing is saved when App.DB is null, which only gets logged. All writes happen between
		// beginTransaction and endTransaction on it.
		if(App.DB != null)
		{
			Utility.SpinnerItem cTimeSelected = (Utility.SpinnerItem)m_cSpinnerAutoSyncTimes.getSelectedItem();
			// The spinner id is either a millisecond interval, 0 for never, or one of the push
			// sentinels.
			long lAutoSyncTime = cTimeSelected.m_lId;

			App.DB.beginTransaction("saveSettings()");
			App.setPrefStr("cloudUsername", 					Encrypt.encrypt(m_cEditTextUsername.getText().toString()));
			App.setPrefStr("cloudPassword", 					Encrypt.encrypt(m_cEditTextPassword.getText().toString()));
			App.setPrefLong("cloudRereadHH", 			m_cCheckBoxSyncRereadHH.isChecked() ? 1L : 0L);
			App.setPrefLong("cloudRereadCloud", 		m_cCheckBoxSyncRereadPC.isChecked() ? 1L : 0L);
			App.setPrefLong("xmppShowMessages", 		m_cCheckBoxShowXMPPMessages.isChecked() ? 1L : 0L);
			
			App.setPrefLong("cloudSyncA", m_spinnerSyncA.getSelectedItemLong());
			App.setPrefLong("cloudSyncD", m_spinnerSyncD.getSelectedItemLong());
			App.setPrefLong("cloudSyncT", m_spinnerSyncT.getSelectedItemLong());
			App.setPrefLong("cloudSyncM", m_spinnerSyncM.getSelectedItemLong());
			App.setPrefLong("cloudSyncH", m_spinnerSyncH.getSelectedItemLong());
			App.setPrefLong("cloudSyncX", m_spinnerSyncX.getSelectedItemLong());
			App.setPrefLong("cloudSyncO", m_spinnerSyncO.getSelectedItemLong());

			App.setPrefLong("syncAttachmentsCloud",		m_cCheckBoxSyncAttachments.isChecked() ? 1L : 0L);

			// getSelectedOwner returns an empty string when "None" is selected, so an empty name
			// is stored in that case.
			App.setPrefStr("cloudOwnerName",			getSelectedOwner());
			App.setPrefStr("cloudOwnerPassword",		Encrypt.encrypt(m_cEditTextOwnerPassword.getText().toString()));
			
			// Check if we are using push sync or push sync wifi only
			if(lAutoSyncTime == TIME_PUSH_SYNC || lAutoSyncTime == TIME_PUSH_SYNC_WIFI_ONLY)
			{
				// The push choice is stored as pushSync 1 or 3, and the XMPP client is started.
				// cloudAutoSyncTime is then forced to 0, so a push choice turns off timed sync.
				// Any other choice sets pushSync to 0, stops the client and stores the interval
				// itself.
				if(lAutoSyncTime == TIME_PUSH_SYNC)
					App.setPrefLong("pushSync", 1L);
				else if(lAutoSyncTime == TIME_PUSH_SYNC_WIFI_ONLY)
					App.setPrefLong("pushSync", 3L);

				DejaLink.startXMPPClient(getContext());
				lAutoSyncTime = 0;
			}
			else
			{
				App.setPrefLong("pushSync", 0L);
				DejaLink.stopXMPPClient();
			}
			App.setPrefLong("cloudAutoSyncTime", lAutoSyncTime);

			App.setPrefBool("dedupeRecords",	m_cCheckBoxDedupeRecords.isChecked());

			App.DB.endTransaction();
		}
		else
		{
			Log.d(TAG, "saveSettings() failed, invalid db");
		}
	}

	/** Called when user hits device Menu button */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{		
		super.onCreateOptionsMenu(menu);
    	getMenuInflater().inflate(R.menu.options, menu);
    	return true;
	}

    /** Called when user selects item from menu */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The base class is called first. The return value is whatever onMenuItem reports for the
        // selected id.
        super.onOptionsItemSelected(item);
        // Handle item selection
        return onMenuItem(item.getItemId());
    }
	
	/**
	 * The check works because VISIBLE_PASSWORD (0x90) contains the bit of PASSWORD (0x80). Masking
	 * with their union (0x90) equals 0x90 only when the visible variation is set. In that case the
	 * field is switched back to masked text, and otherwise it is made visible. The link label
	 * toggles between show and hide to match.
	 */
	protected void onShowPassword() {
		
		// If the password is visible, hide it
		if ((m_cEditTextPassword.getInputType() & (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {

			((TextView)findViewById(R.id.textViewShowPassword)).setText(getString(R.string.show));
			m_cEditTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else {
			((TextView)findViewById(R.id.textViewShowPassword)).setText(getString(R.string.hide));
			m_cEditTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
	}

	/**
	 * Same toggle as onShowPassword, applied to the owner password field and its own show or hide
	 * label.
	 */
	protected void onShowOwnerPassword() {
		
		// If the password is visible, hide it
		if ((m_cEditTextOwnerPassword.getInputType() & (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {

			((TextView)findViewById(R.id.textViewShowOwnerPassword)).setText(getString(R.string.show));
			m_cEditTextOwnerPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else {
			((TextView)findViewById(R.id.textViewShowOwnerPassword)).setText(getString(R.string.hide));
			m_cEditTextOwnerPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}		
	}

	/**
	 * Rebuilds the spinner items from scratch. Item 0 is always "None" with id -1. Until owner
	 * info arrives, the saved owner is added with id 0 as a placeholder so that it can still be
	 * selected. After that, each server owner gets its list index as its id, so every real owner
	 * has an id of 0 or more.
	 */
	private void fillOwners() {
		
		if(m_spinnerOwners == null)
			return;
		
		ArrayList <Utility.SpinnerItem> vecAccounts = new ArrayList <Utility.SpinnerItem>();
		vecAccounts.add(new Utility.SpinnerItem(getString(R.string.None), -1L));

		// Add our last owner first as a stop gap before retrieving them from the server
		if(m_cOwnerInfo == null)
		{
			String sLastOwner = App.getPrefStr(getContext(), "cloudOwnerName");
			if(!Utility.isNullOrWhiteSpace(sLastOwner))
				vecAccounts.add(new Utility.SpinnerItem(sLastOwner, 0L));
		}

		if(m_cOwnerInfo != null)
		{
			// Fill our owners
			int iOwners = m_cOwnerInfo.getOwnerCount();
			for (int i = 0; i < iOwners; i++)
				vecAccounts.add(new Utility.SpinnerItem(m_cOwnerInfo.getOwnerName(i), i));
		}

		Utility.fillSpinner(m_spinnerOwners, getContext(), vecAccounts);
	}

	/**
	 * Does nothing once owner info is held, so the server is queried only until a fetch succeeds.
	 * The request runs on a new thread using the username and password currently typed in. Its
	 * result is handled through m_handler.
	 */
	private void loadOwners() {
		if(m_cOwnerInfo == null)
		{
			Log.d(TAG, "loadOwners()");

			showProgress(true);
			Thread thread = new Thread() { @Override public void run()
			{
				m_cOwnerInfo = CloudSync.getCloudOwnerInfoStatic(getContext(), 0L, getUsernameFromUI(), getPasswordFromUI());
				m_handler.post(new Runnable() { @Override public void run()
				{
					try
					{
						// A login result of 0 is treated as success: the spinner is refilled and
						// the saved owner is reselected. A nonzero result shows the login error
						// message and clears the info. A null result also falls through to the
						// else branch and marks the spinner as loaded.
						if(m_cOwnerInfo != null && m_cOwnerInfo.LoginResult == 0)
						{
							fillOwners();
							loadOwner();
						}
						
						if(m_cOwnerInfo != null && m_cOwnerInfo.LoginResult != 0)
						{
							showProgress(false);
							showMessage(CloudSync.getCloudSyncLoginErrorMessage(getContext(), m_cOwnerInfo.LoginResult));
							m_cOwnerInfo = null;
						}
						else
						{
							showProgress(false);
							m_spinnerOwners.setDataLoaded(true, true);
						}
					}
					catch(Exception e)
					{
						Log.e(TAG, "loadOwners()", e);
					}
				}
				});
			}
			};
			thread.start();
		}
	}

	/**
	 * Selects the owner saved in preferences, not the one currently shown.
	 */
	private void loadOwner() {
		loadOwner(App.getPrefStr(getContext(), "cloudOwnerName"));
	}

	/**
	 * A blank name selects "None" at position 0. Otherwise the first item whose name matches
	 * ignoring case is selected. If no item matches, the current selection is left unchanged.
	 */
	private void loadOwner(String sOwner) {
		if(m_spinnerOwners != null)
		{
			if(Utility.isNullOrWhiteSpace(sOwner) == true)
			{
				// No owner so select "None" which is the first item
				m_spinnerOwners.setSelection(0);
			}
			else
			{
				// Find the matching owner
				int iCount = m_spinnerOwners.getCount();
				for(int i = 0; i < iCount; i++)
				{
					Utility.SpinnerItem cItem = (Utility.SpinnerItem)m_spinnerOwners.getItemAtPosition(i);
					if(sOwner.equalsIgnoreCase(cItem.m_sName) == true)
					{
						m_spinnerOwners.setSelection(i);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * The owner password controls are enabled only for a real owner (id 0 or more). They are
	 * disabled for "None" (id -1) or when nothing is selected.
	 */
	private void onOwnerChanged()
	{
		if(m_cTextViewOwnerPassword != null && m_cEditTextOwnerPassword != null && m_spinnerOwners != null)
		{
			Utility.SpinnerItem cOwner = (Utility.SpinnerItem)m_spinnerOwners.getSelectedItem();
			boolean bOwner = (cOwner != null && cOwner.m_lId >= 0);
			
			m_cTextViewOwnerPassword.setEnabled(bOwner);
			m_cEditTextOwnerPassword.setEnabled(bOwner);
			findViewById(R.id.textViewShowOwnerPassword).setEnabled(bOwner);
		}
	}
	
	/**
	 * Returns an empty string for "None" or when nothing is selected, so callers can test the
	 * result with isNullOrWhiteSpace.
	 */
	private String getSelectedOwner()
	{
		Utility.SpinnerItem cOwner = (Utility.SpinnerItem)m_spinnerOwners.getSelectedItem();
		if(cOwner == null || cOwner.m_lId < 0)
			return "";
		return cOwner.m_sName;
	}
	
	private void checkForOwnerChange()
	{
		// Check if we do not have an owner assigned yet, mark
		// rereadpc so they get an initial sync from cloud
		if(Utility.isNullOrWhiteSpace(m_sLastOwner))
		{
			// When the first owner is picked, the cloud reread box is checked. The new owner is
			// not stored into m_sLastOwner here, so that field stays blank until saved settings
			// are reloaded.
			if(Utility.isNullOrWhiteSpace(getSelectedOwner()) == false)
				m_cCheckBoxSyncRereadPC.setChecked(true);

			onOwnerChanged();
			return;
		}
		
		// If the old and new are the same, nothing to do
		if(m_sLastOwner.equalsIgnoreCase(getSelectedOwner()))
			return;

		Log.d(TAG, "checkForOwnerChanged(LastOwner=" + m_sLastOwner + ", NewOwner=" + getSelectedOwner() + ")");
		
		// Counts the local records held for the previous owner. A null result skips the prompt and
		// accepts the new owner, but without checking reread.
		ClSqlDatabase.UserInfoInDatabase cUserInfo = App.DB.getDatabaseUserInfo(m_sLastOwner, CloudSync.getLastSyncTime(getContext()));
		if(cUserInfo != null)
		{
			if(cUserInfo.getTotalCount() > 0)
			{
				final boolean bContacts = ContactsSync.isSyncForDejaOfficeAccount(getContext());
				final boolean bCalendar = CalendarSync.isSyncForDejaOfficeAccount(getContext());
				String sMessage = "";
	
				String sFormat = getString(R.string.change_owner_prompt_status1);
				String sTotal = Long.toString(cUserInfo.getTotalCount());
				String sUsername = cUserInfo.UserID;
				sMessage += Utility.getString(sFormat, sTotal, sUsername);
				sMessage += "\n\n";
	
				sMessage += getString(R.string.change_owner_prompt_status2);
				
				if(cUserInfo.getTotalModifiedCount() > 0)
				{
					sFormat = getString(R.string.change_owner_prompt_status3);
					sTotal = Long.toString(cUserInfo.getTotalModifiedCount());
					sMessage += "\n\n";
					sMessage += Utility.getString(sFormat, sTotal);
				}
				
				if(bContacts || bCalendar)
				{
					sMessage += "\n\n";
					sMessage += getString(R.string.change_owner_prompt_status4);
				}

				// Check if we need to queue up a purge
				String sPurge = "";
				if(bContacts)
					sPurge += "A";
				if(bCalendar)
					sPurge += "D";
				final String sPurgeFinal = sPurge;
		
				AlertDialog.Builder adb=new AlertDialog.Builder(getContext());
				adb.setTitle(getString(R.string.app_name));
				adb.setMessage(sMessage);
				// Delete removes the old owner's records on a background thread and stores the
				// purge request. Only after that, back through m_handler, is the new owner
				// accepted as m_sLastOwner and the cloud reread box checked.
				adb.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which)
				{				
					// Show progress until the records are deleted
					showProgress(true);
					
					Thread thread = new Thread() { @Override public void run()
					{
						App.DB.deleteRecordsForUser(m_sLastOwner);

						// Queue up a purge for ContactsSync and CalendarSync
						App.setPrefStr("purge", sPurgeFinal);
						
						m_handler.post(new Runnable() { @Override public void run()
						{
							showProgress(false);
							showMessage(R.string.change_owner_complete);
							
							onOwnerChanged();
							m_sLastOwner = getSelectedOwner();
							m_cCheckBoxSyncRereadPC.setChecked(true);
						}
						});
					}
					};
					thread.start();
				
				}});
				// Cancel puts the spinner back on the previous owner. If that reselection is
				// reported again, the names then match and checkForOwnerChange returns early.
				adb.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which)
				{
					// Set back the original owner
					loadOwner(m_sLastOwner);
					onOwnerChanged();
				}});
				
				adb.show();
			}
			else
			{
				// With no local records for the old owner there is nothing to delete, so the
				// change is accepted at once and a reread from the cloud is requested.
				Log.d(TAG, "checkForOwnerChanged() No records belonging to old user, skipping prompt");
				onOwnerChanged();
				m_sLastOwner = getSelectedOwner();
				m_cCheckBoxSyncRereadPC.setChecked(true);
			}
		}
		else
		{
			Log.d(TAG, "checkForOwnerChanged() failed to retrieve user info");
			onOwnerChanged();
			m_sLastOwner = getSelectedOwner();
		}
	}

	/**
	 * Reads the text fields directly, so loadOwners uses unsaved edits rather than the stored,
	 * encrypted credentials.
	 */
	private String getUsernameFromUI() {
		return m_cEditTextUsername.getText().toString();
	}
	
	private String getPasswordFromUI() {
		return m_cEditTextPassword.getText().toString();
	}
}
