/*
 * Android settings screen for wireless sync: it edits a username, a password, three next-sync
 * checkboxes and an auto-sync interval, all kept in App preferences. onResume fills the views
 * through loadSettings and onPause writes them back through saveSettings in one App.DB
 * transaction, so every visit round-trips through the stored values. The interval spinner holds
 * AutoSyncOption items built by AutoSyncOption.getAll, and stored intervals are matched to spinner
 * rows by their millisecond value. Username and password are stored after Encrypt.encrypt and
 * shown after Encrypt.decrypt.
 */
package com.zaldanix.clusbsync.activities.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.helpers.Encrypt;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;

public class WirelessSettingsActivity extends BaseActivity implements TitleBarHelper.TitleBar {
	
	public static final String TAG = "WirelessSettingsActivity";

	private EditText		m_cEditTextUsername  		= null;
	private EditText		m_cEditTextPassword  		= null;		

	private CheckBox		m_cCheckBoxSyncRereadHH  	= null;
	private CheckBox		m_cCheckBoxSyncRereadPC		= null;
	private CheckBox		m_cCheckBoxSyncPurgeHH		= null;
	private Spinner			m_cSpinnerAutoSyncTimes		= null;
	
	/**
	 * Taken from the debugShowMore preference; when true, getAll inserts a 1-minute row after
	 * Never, which moves every later row down by one position, so positions are never stored.
	 */
	private boolean			m_bShowMoreSyncOptions		= false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initializeView();
	}
	
	/**
	 * Runs from onCreate and binds every field that loadSettings and saveSettings use, so it has
	 * to finish before the first onResume.
	 */
	protected void initializeView() {
		super.initializeView();
		
		setContentView(R.layout.wireless_settings);

		TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 45);

		// Only a stored value of exactly 1 turns the extra option on; a missing preference reads
		// as 0 and any other number hides it.
		if ( App.getPrefLong("debugShowMore", 0) == 1 ) {
			m_bShowMoreSyncOptions = true;
		} else {
			m_bShowMoreSyncOptions = false;
		}
		
	    m_cEditTextUsername  = (EditText)findViewById(R.id.EditTextUserName);
	    m_cEditTextPassword  = (EditText)findViewById(R.id.EditTextPassword);		

	    m_cCheckBoxSyncRereadHH = (CheckBox)findViewById(R.id.CheckBoxRereadHH);
	    m_cCheckBoxSyncRereadPC = (CheckBox)findViewById(R.id.CheckBoxRereadPC);
	    m_cCheckBoxSyncPurgeHH  = (CheckBox)findViewById(R.id.CheckBoxPurgeHH);
	    m_cSpinnerAutoSyncTimes = (Spinner)findViewById(R.id.SpinnerAutoSync);
	    
	    String sHandheldName = getString(R.string.target_handheld);
	    // The PC label comes from the wirelessDisplayNamePC preference and falls back to the
	    // target_pc string, while the handheld label is always the fixed resource.
	    String sPCName       = App.getPrefStr("wirelessDisplayNamePC", getString(R.string.target_pc));
	    
	    String sRereadCheckBox       = getString(R.string.reread_target);
		// The same reread_target template is used for both checkboxes, filled once with the
		// handheld name and once with the PC name.
		String sRereadDisplayString = Utility.getString(sRereadCheckBox, sHandheldName);  
		m_cCheckBoxSyncRereadHH.setText(sRereadDisplayString);
	    
		sRereadDisplayString = Utility.getString(sRereadCheckBox, sPCName);  
		m_cCheckBoxSyncRereadPC.setText(sRereadDisplayString);
	    
	    // Must run before loadSettings, which searches the spinner's items for the stored
	    // interval.
	    Utility.fillSpinner(m_cSpinnerAutoSyncTimes, this, AutoSyncOption.getAll(this, m_bShowMoreSyncOptions));
	    
	    ((TextView)findViewById(R.id.textViewShowPassword)).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onShowPassword();
			}
		});
		
	    updateAllFonts((LinearLayout)findViewById(R.id.LinearLayoutSyncTypeWireless));
	}

	@Override
    protected void onResume() {
		super.onResume();
		
		loadSettings();
    }

	@Override
    protected void onPause() {
		super.onPause();
		
		saveSettings();
    }

	/**
	 * Each checkbox is stored as 1 or 0 in a long preference, matching the == 1 tests in
	 * loadSettings, and the interval is stored in milliseconds rather than as a spinner position.
	 */
	protected void saveSettings() {
		AutoSyncOption cAutoSyncOption = (AutoSyncOption)m_cSpinnerAutoSyncTimes.getSelectedItem();
		long lTime = cAutoSyncOption.m_lMilliseconds;

		// All six preference writes sit between beginTransaction and endTransaction, so they are
		// grouped as one database transaction.
		App.DB.beginTransaction("WirelessSettingsActivity.saveSettings()");
		App.setPrefLong("wirelessRereadHHNextSync", m_cCheckBoxSyncRereadHH.isChecked() ? 1 : 0);
		App.setPrefLong("wirelessRereadPCNextSync", m_cCheckBoxSyncRereadPC.isChecked() ? 1 : 0);
		App.setPrefLong("wirelessPurgeHHNextSync", m_cCheckBoxSyncPurgeHH.isChecked() ? 1 : 0);
		App.setPrefStr("wirelessUsername", Encrypt.encrypt(m_cEditTextUsername.getText().toString()));
		App.setPrefStr("wirelessPassword", Encrypt.encrypt(m_cEditTextPassword.getText().toString()));    
		App.setPrefLong("wirelessAutoSyncTime", lTime);
		App.DB.endTransaction();
	}

	/**
	 * Applies stored values to the views; it is the counterpart of saveSettings and reads the same
	 * six keys.
	 */
	protected void loadSettings() {
	    m_cCheckBoxSyncRereadHH.setChecked(App.getPrefLong("wirelessRereadHHNextSync", 0) == 1);
	    m_cCheckBoxSyncRereadPC.setChecked(App.getPrefLong("wirelessRereadPCNextSync", 0) == 1);
	    m_cCheckBoxSyncPurgeHH.setChecked(App.getPrefLong("wirelessPurgeHHNextSync", 0) == 1);
	    m_cEditTextUsername.setText(Encrypt.decrypt(App.getPrefStr("wirelessUsername", "")));
	    m_cEditTextPassword.setText(Encrypt.decrypt(App.getPrefStr("wirelessPassword", "")));
	    
	    // A missing interval reads as 0, which matches the Never row that getAll always places
	    // first.
	    long lTime = App.getPrefLong("wirelessAutoSyncTime", 0);
	    
	    int nCount = m_cSpinnerAutoSyncTimes.getCount();
	    // Takes the first row whose milliseconds equal the stored value; if none match, for
	    // example 60000 stored while the 1-minute row is hidden, the loop ends without calling
	    // setSelection and the spinner keeps its current row.
	    for (int i = 0; i < nCount; i++) {
	    	if ( ((AutoSyncOption)m_cSpinnerAutoSyncTimes.getItemAtPosition(i)).m_lMilliseconds == lTime ) {
	    		m_cSpinnerAutoSyncTimes.setSelection(i);
	    		return;
	    	}
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		return onMenuItem(item.getItemId());
	}
	
	/**
	 * The visible-password bit in the current input type decides the direction, and the link text
	 * is set to the action the next tap will perform: Show while hidden, Hide while visible.
	 */
	protected void onShowPassword() {
        if ((m_cEditTextPassword.getInputType() & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            // Hide Password
            ((TextView)findViewById(R.id.textViewShowPassword)).setText(getString(R.string.show));
            m_cEditTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            // Show Password
            ((TextView)findViewById(R.id.textViewShowPassword)).setText(getString(R.string.hide));
            m_cEditTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
	}

	public long getAddDate() {
		return 0;
	}

	public boolean onTitleBar(int nId) {
		return false;
	}

	/**
	 * Spinner item that pairs a label with an interval in milliseconds; toString returns only the
	 * label.
	 */
	public static class AutoSyncOption {
		public String m_sName;
		public long   m_lMilliseconds; 
		
		public AutoSyncOption(String sName, long lTime) {
			m_sName         = sName;
			m_lMilliseconds = lTime;
		}
		
		@Override
		public String toString() {
			return m_sName;
		}
		
		/**
		 * Builds the rows in ascending order starting with Never at 0; the leading (long) cast
		 * keeps each product in long arithmetic, for example 2 hours is 60 * 2 * 60 * 1000 =
		 * 7,200,000 and 1 day is 1440 * 60 * 1000 = 86,400,000.
		 */
		public static AutoSyncOption[] getAll(Context c, boolean bShowMoreSyncOptions) {
			ArrayList<AutoSyncOption> alAutoSyncOptions = new ArrayList<AutoSyncOption>();
			
			alAutoSyncOptions.add(new AutoSyncOption(c.getString(R.string.Never),      (long)0));
			
			if ( bShowMoreSyncOptions ) {
				alAutoSyncOptions.add(new AutoSyncOption(c.getString(R.string.time_option_1min),  (long)1 *       60 * 1000));
			}			

			alAutoSyncOptions.add(new AutoSyncOption(c.getString(R.string.time_option_5min),  (long)5 *       60 * 1000));
			alAutoSyncOptions.add(new AutoSyncOption(c.getString(R.string.time_option_15min), (long)15 *      60 * 1000));
			alAutoSyncOptions.add(new AutoSyncOption(c.getString(R.string.time_option_30min), (long)30 *      60 * 1000));
			alAutoSyncOptions.add(new AutoSyncOption(c.getString(R.string.time_option_1hour), (long)60 *      60 * 1000));
			alAutoSyncOptions.add(new AutoSyncOption(c.getString(R.string.time_option_2hours),(long)60 * 2 *  60 * 1000));
			alAutoSyncOptions.add(new AutoSyncOption(c.getString(R.string.time_option_12hours),(long)60 * 12 * 60 * 1000));			
			alAutoSyncOptions.add(new AutoSyncOption(c.getString(R.string.time_option_1day),  (long)1440 *    60 * 1000));
			
			return alAutoSyncOptions.toArray(new AutoSyncOption[alAutoSyncOptions.size()]);
		}
	}	
}
