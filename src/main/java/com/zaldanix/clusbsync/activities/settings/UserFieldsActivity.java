/*
 * Lets the user name twenty custom fields and toggle one contact preference. onCreate builds the
 * labels and then fills the twenty EditTexts from the user field rows, recording each row's autoid
 * under its userindex in m_cIndexToAutoid. onPause writes every box back, updating rows that have
 * an autoid and inserting the rest, and then stores the checkbox preference. onResume re-reads
 * only the checkbox, so the boxes keep whatever text they held when the screen was paused.
 */
package com.zaldanix.clusbsync.activities.settings;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.controls.SettingsCheckBox;
import com.zaldanix.clusbsync.database.Userfields;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

import java.util.Hashtable;

/**
 * Settings screen for the twenty user field names and the "contactShowFirstCustom" contact
 * preference. Names are loaded in onCreate, and again after a save that inserted rows; all twenty
 * are written back on every pause.
 */
public class UserFieldsActivity extends BaseActivity implements  TitleBarHelper.TitleBar {
	private static final String TAG = "UserFieldsActivity";

	/**
	 * Keyed by userindex and valued by the row autoid. saveUserfields treats a missing key as "no
	 * row yet" and inserts a row. The map must therefore be refilled after any insert, or the next
	 * save would insert the same index again.
	 */
	private Hashtable<Integer, Long> m_cIndexToAutoid = new Hashtable<Integer, Long>();
	private SettingsCheckBox m_checkShowFirstCustom = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeView();
		// Must run after initializeView, because it writes into the EditTexts that setContentView
		// creates.
		fillUserfields();
	}
	
	@Override 
	protected void initializeView() {
		super.initializeView();
		m_iContextMenuID = R.menu.options;
		
	    // requestWindowFeature has to come before setContentView, because Android rejects feature
	    // requests once content has been added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.userfields_edit);
	    
		LinearLayout layoutTitle = (LinearLayout)findViewById(R.id.LinearLayoutTitle);
		TitleBarHelper.addTitleBar(this, layoutTitle, this, 43);

		((TextView)findViewById(R.id.TextViewUser1)).setText(getString(R.string.user_field).replace("%1", "1"));
		((TextView)findViewById(R.id.TextViewUser2)).setText(getString(R.string.user_field).replace("%1", "2"));
		((TextView)findViewById(R.id.TextViewUser3)).setText(getString(R.string.user_field).replace("%1", "3"));
		((TextView)findViewById(R.id.TextViewUser4)).setText(getString(R.string.user_field).replace("%1", "4"));
		((TextView)findViewById(R.id.TextViewUser5)).setText(getString(R.string.user_field).replace("%1", "5"));
		((TextView)findViewById(R.id.TextViewUser6)).setText(getString(R.string.user_field).replace("%1", "6"));
		((TextView)findViewById(R.id.TextViewUser7)).setText(getString(R.string.user_field).replace("%1", "7"));
		((TextView)findViewById(R.id.TextViewUser8)).setText(getString(R.string.user_field).replace("%1", "8"));
		((TextView)findViewById(R.id.TextViewUser9)).setText(getString(R.string.user_field).replace("%1", "9"));
		((TextView)findViewById(R.id.TextViewUser10)).setText(getString(R.string.user_field).replace("%1", "10"));
		((TextView)findViewById(R.id.TextViewUser11)).setText(getString(R.string.user_field).replace("%1", "11"));
		((TextView)findViewById(R.id.TextViewUser12)).setText(getString(R.string.user_field).replace("%1", "12"));
		((TextView)findViewById(R.id.TextViewUser13)).setText(getString(R.string.user_field).replace("%1", "13"));
		((TextView)findViewById(R.id.TextViewUser14)).setText(getString(R.string.user_field).replace("%1", "14"));
		((TextView)findViewById(R.id.TextViewUser15)).setText(getString(R.string.user_field).replace("%1", "15"));
		((TextView)findViewById(R.id.TextViewUser16)).setText(getString(R.string.user_field).replace("%1", "16"));
		((TextView)findViewById(R.id.TextViewUser17)).setText(getString(R.string.user_field).replace("%1", "17"));
		((TextView)findViewById(R.id.TextViewUser18)).setText(getString(R.string.user_field).replace("%1", "18"));
		((TextView)findViewById(R.id.TextViewUser19)).setText(getString(R.string.user_field).replace("%1", "19"));
		((TextView)findViewById(R.id.TextViewUser20)).setText(getString(R.string.user_field).replace("%1", "20"));

		// The context menu is attached to the root layout
		View layoutRoot = findViewById(R.id.LinearLayoutRoot);
		// The root layout may be absent; the null check lets the screen work without a context
		// menu, and onOptions makes the same check.
		if (layoutRoot != null)
			registerForContextMenu(layoutRoot);

		// loadSettings and saveSettings use this without a null check, so the layout has to
		// contain checkBoxShowFirstCustom.
		m_checkShowFirstCustom = (SettingsCheckBox)findViewById(R.id.checkBoxShowFirstCustom);		
	}

	// Load all the fields from the database
	protected void fillUserfields() {
		// Without a database the boxes keep their layout defaults and the map keeps its previous
		// contents.
		if (App.DB == null) {
			Log.d(TAG, "fillUserfields() Warning!! DB is not available");
			return;
		}
		
		try {
			// Cleared first so autoids from an earlier load cannot outlive rows that are no longer
			// returned.
			m_cIndexToAutoid.clear();
            Cursor c = App.DB.getUserfields();
            if (c != null) {
                // Columns are read by position: 0 is the autoid, 1 the name and 2 the userindex.
                for(boolean bMore = c.moveToFirst(); bMore; bMore = c.moveToNext()) {
                    long lAutoId = c.getLong(0);
                    String sName = c.getString(1);
                    int iIndex = c.getInt(2);

                    int iResourceId = -1;
                    // Stored before the switch, so a row whose userindex lies outside 1 to 20 is
                    // still remembered even though no box shows it.
                    m_cIndexToAutoid.put(iIndex, lAutoId);
                    
                    switch(iIndex) {
                    case 1:
            			iResourceId = R.id.EditTextUser1;
            			break;     
                    case 2:
            			iResourceId = R.id.EditTextUser2;
            			break;     
                    case 3:
            			iResourceId = R.id.EditTextUser3;
            			break;     
                    case 4:
            			iResourceId = R.id.EditTextUser4;
            			break;     
                    case 5:
            			iResourceId = R.id.EditTextUser5;
            			break;     
                    case 6:
            			iResourceId = R.id.EditTextUser6;
            			break;     
                    case 7:
            			iResourceId = R.id.EditTextUser7;
            			break;     
                    case 8:
            			iResourceId = R.id.EditTextUser8;
            			break;     
                    case 9:
            			iResourceId = R.id.EditTextUser9;
            			break;     
                    case 10:
            			iResourceId = R.id.EditTextUser10;
            			break;     
                    case 11:
            			iResourceId = R.id.EditTextUser11;
            			break;     
                    case 12:
            			iResourceId = R.id.EditTextUser12;
            			break;     
                    case 13:
            			iResourceId = R.id.EditTextUser13;
            			break;     
                    case 14:
            			iResourceId = R.id.EditTextUser14;
            			break;     
                    case 15:
            			iResourceId = R.id.EditTextUser15;
            			break;     
                    case 16:
            			iResourceId = R.id.EditTextUser16;
            			break;     
                    case 17:
            			iResourceId = R.id.EditTextUser17;
            			break;     
                    case 18:
            			iResourceId = R.id.EditTextUser18;
            			break;     
                    case 19:
            			iResourceId = R.id.EditTextUser19;
            			break;     
                    case 20:
            			iResourceId = R.id.EditTextUser20;
            			break;     
                    }
                    // -1 marks an index with no box; such rows are skipped rather than passed to
                    // findViewById.
                    if (iResourceId != -1)
                    	((EditText)findViewById(iResourceId)).setText(sName);
                }
                c.close();
            }
		} catch(Exception e) {
			// Any failure while reading, such as a missing view, is logged and the remaining rows
			// are not loaded.
			Log.e(TAG, "fillUserFields()", e);
		}
	}
	
	private void saveUserfields() {
		if (App.DB == null)
			return;
		int iResourceId = 0;
		boolean bInserted = false;
		// Walks every index from 1 to 20 whether or not a row exists, so each save writes all
		// twenty names, empty ones included.
		for(int i=1; i<=20; i++) {
			switch(i) {
            case 1:
    			iResourceId = R.id.EditTextUser1;
    			break;     
            case 2:
    			iResourceId = R.id.EditTextUser2;
    			break;     
            case 3:
    			iResourceId = R.id.EditTextUser3;
    			break;     
            case 4:
    			iResourceId = R.id.EditTextUser4;
    			break;     
            case 5:
    			iResourceId = R.id.EditTextUser5;
    			break;     
            case 6:
    			iResourceId = R.id.EditTextUser6;
    			break;     
            case 7:
    			iResourceId = R.id.EditTextUser7;
    			break;     
            case 8:
    			iResourceId = R.id.EditTextUser8;
    			break;     
            case 9:
    			iResourceId = R.id.EditTextUser9;
    			break;     
            case 10:
    			iResourceId = R.id.EditTextUser10;
    			break;     
            case 11:
    			iResourceId = R.id.EditTextUser11;
    			break;     
            case 12:
    			iResourceId = R.id.EditTextUser12;
    			break;     
            case 13:
    			iResourceId = R.id.EditTextUser13;
    			break;     
            case 14:
    			iResourceId = R.id.EditTextUser14;
    			break;     
            case 15:
    			iResourceId = R.id.EditTextUser15;
    			break;     
            case 16:
    			iResourceId = R.id.EditTextUser16;
    			break;     
            case 17:
    			iResourceId = R.id.EditTextUser17;
    			break;     
            case 18:
    			iResourceId = R.id.EditTextUser18;
    			break;     
            case 19:
    			iResourceId = R.id.EditTextUser19;
    			break;     
            case 20:
    			iResourceId = R.id.EditTextUser20;
    			break;     
            }
            
			String sName = ((EditText)findViewById(iResourceId)).getText().toString();
			
			// For example, with an empty table the first pause finds no autoid for any index,
			// inserts twenty rows and sets bInserted. The reload then maps all twenty, and the
			// next pause does twenty updates instead.
			Long lAutoId = m_cIndexToAutoid.get(i);
			ContentValues values = new ContentValues();
			values.put("userindex", i);
			values.put("name", sName);
			
			// A known autoid is appended to CONTENT_URI to address just that row, so autoid 42
			// updates only CONTENT_URI/42.
			if (lAutoId == null) {
				App.DB.insert(Userfields.CONTENT_URI, values);
				bInserted = true;
			} else
				App.DB.update(Uri.withAppendedPath(Userfields.CONTENT_URI, Long.toString(lAutoId)), values, null, null);
		}
		// Reloads only after inserts, to pick up the autoids the new rows received.
		if (bInserted)
			fillUserfields();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause means the names and the checkbox are stored even when the user
		// leaves by any route other than a save action.
		saveSettings();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only the checkbox is refreshed on resume; the field names are not reloaded here.
		loadSettings();
	}
	
    public long getAddDate() {
		return 0;
	}
    
    public boolean onTitleBar(int iId) {
    	return false;
    }
    
    @Override
	public void onOptions() { 
		// Show the main options menu
		View viewCustom = findViewById(R.id.LinearLayoutRoot);
		// Opens the context menu registered on the root layout in initializeView; nothing happens
		// if that layout is absent.
		if (viewCustom != null)
			viewCustom.showContextMenu();
	}
    
	/**
	 * Reads the stored preference on every resume, so a value changed elsewhere while this screen
	 * was paused shows up here.
	 */
	private void loadSettings() {
		// Contacts
		m_checkShowFirstCustom.setChecked(App.getPrefBool(getContext(), "contactShowFirstCustom"));
	}
	
	private void saveSettings() {		
		// Contacts
		saveUserfields();
		// Written after the field names; both are saved on every pause.
		App.setPrefBool(getContext(), "contactShowFirstCustom", m_checkShowFirstCustom.isChecked());
	}
}
