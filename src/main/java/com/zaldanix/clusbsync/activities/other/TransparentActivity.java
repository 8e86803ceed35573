/*
 * An invisible, animation-free activity that shows one prompt picked by the integer in
 * EXTRA_DISPLAY_DIALOG and closes itself once the prompt, or the editor it opens, is done. After a
 * call it can offer to add the caller as a contact and then log a call journal, passing the phone
 * number and duration on to the editors. It can also snooze an alarm, complete a task, or turn a
 * shared email into a new event, task or memo. Editors are started for a result, and
 * onActivityResult either chains to the journal prompt or closes the activity.
 */
package com.zaldanix.clusbsync.activities.other;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CheckBox;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactEditActivity;
import com.zaldanix.clusbsync.activities.events.EventActivity;
import com.zaldanix.clusbsync.activities.history.HistoryEditActivity;
import com.zaldanix.clusbsync.activities.memos.MemoActivity;
import com.zaldanix.clusbsync.activities.settings.AlarmOptionsActivity;
import com.zaldanix.clusbsync.activities.tasks.TaskActivity;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.dialogs.HistoryMiniDialog;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class TransparentActivity extends BaseActivity {
	public static final String TAG = "TransparentActivity";
	
	/**
	 * Intent extra keys; EXTRA_PHONE_NUMBER and EXTRA_PHONECALL_DURATION are forwarded under the
	 * same keys to the editors this activity starts.
	 */
	public static final String EXTRA_DISPLAY_DIALOG = "extraDisplayDialog";
	public static final String EXTRA_PHONE_NUMBER = "extraPhoneNumber";
	public static final String EXTRA_PHONECALL_DURATION = "extraPhoneCallDuration";
	public static final String EXTRA_ALARM_ID = "extraAlarmID";
	
	/**
	 * Values expected in EXTRA_DISPLAY_DIALOG; DIALOG_ADD_CONTACT_JOURNAL asks about the contact
	 * first and then about the journal.
	 */
	public static final int DIALOG_ADD_CONTACT = 1;
	public static final int DIALOG_ADD_JOURNAL = 2;
	public static final int DIALOG_ADD_CONTACT_JOURNAL = 3;
	public static final int DIALOG_SNOOZE = 4;
	public static final int DIALOG_ADD_FROM_EMAIL = 5;
	public static final int DIALOG_COMPLETE_TASK = 6;
	
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	public static final int ACTIVITYRESULT_ADD_CONTACT = 1;
	public static final int ACTIVITYRESULT_ADD_JOURNAL = 2;
	public static final int ACTIVITYRESULT_ADD_FROM_EMAIL = 3;
	
	/**
	 * Dialog chosen at creation, kept so a later contact result and onOpenEncryptedDatabase can
	 * tell which flow is running.
	 */
	protected int m_iDisplayDialog = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Theme and database flag are set before super.onCreate, so they are already in place when
		// the base setup runs.
		App.saveTheme(this, 0);
		m_bDBRequired=false;
		
		super.onCreate(savedInstanceState);
		
		// Window and transition animations are turned off so the empty activity appears without
		// any visible change; finish does the same on close.
		getWindow().setWindowAnimations(0);
		overridePendingTransition(0, 0);
		setContentView(R.layout.empty);
		
		Intent i = getIntent();
		if (i != null) { 
			// With no extra the value stays 0, which displayDialog ignores, so no prompt is shown.
			m_iDisplayDialog = i.getIntExtra(EXTRA_DISPLAY_DIALOG, 0);
		}
		Log.logIntent(i, TAG + ".onCreate()");
		App.initialize(this);

		displayDialog(m_iDisplayDialog);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	protected void onOpenEncryptedDatabase() {
		// Repeats the prompt chosen in onCreate so the same dialog appears again once this hook
		// runs.
		displayDialog(m_iDisplayDialog);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case ACTIVITYRESULT_ADD_CONTACT:
			// In the combined flow the journal prompt follows whatever the contact editor
			// returned, even a cancel; otherwise the activity closes.
			if (m_iDisplayDialog == DIALOG_ADD_CONTACT_JOURNAL)
				displayDialog(DIALOG_ADD_JOURNAL);
			else
				finish();
			break;
		case ACTIVITYRESULT_ADD_JOURNAL:
			finish();
			break;
		case ACTIVITYRESULT_ADD_FROM_EMAIL:
			finish();
			break;
		}
	}
	
	protected void onAddContact()
	{
		Log.d(TAG, "onAddContact()");
		
		Intent i = new Intent(this, ContactEditActivity.class);
		i.setAction(Intent.ACTION_INSERT);
		i.putExtra(EXTRA_PHONE_NUMBER, getIntent().getStringExtra(EXTRA_PHONE_NUMBER));
		startActivityForResult(i, ACTIVITYRESULT_ADD_CONTACT);
	}
	
	protected void onAddJournal()
	{
		Log.d(TAG, "onAddJournal()");
		
		Intent i = new Intent(this, HistoryEditActivity.class);
		i.setAction(Intent.ACTION_INSERT);
		i.putExtra(EXTRA_PHONE_NUMBER, getIntent().getStringExtra(EXTRA_PHONE_NUMBER));
		// The duration defaults to -1 when the launching intent carries none.
		i.putExtra(EXTRA_PHONECALL_DURATION, getIntent().getIntExtra(EXTRA_PHONECALL_DURATION, -1));
		// Tells the journal editor to offer adding an event or task afterwards.
		i.putExtra("extraPromptToAddEventTask", true);
		startActivityForResult(i, ACTIVITYRESULT_ADD_JOURNAL);
	}
	
	protected void displayDialog(int iDialog)
	{
		Log.d(TAG, "displayDialog(" + iDialog + ")");
		// Routes to one prompt; any other value, including the default 0, shows nothing.
		if (iDialog == DIALOG_ADD_CONTACT || iDialog == DIALOG_ADD_CONTACT_JOURNAL)
			displayDialogAddContact(iDialog);
		else if (iDialog == DIALOG_ADD_JOURNAL)
			displayDialogAddJournal();
		else if (iDialog == DIALOG_SNOOZE)
			displayDialogSnooze();
		else if (iDialog == DIALOG_ADD_FROM_EMAIL)
			displayDialogAddFromEmail();
		else if (iDialog == DIALOG_COMPLETE_TASK)
			displayDialogCompleteTask();
	}
	
	protected void displayDialogAddContact(final int iDisplayDialog)
	{
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
			
			final CheckBox checkAlwaysSelect = new CheckBox(getDialogContext());
			checkAlwaysSelect.setText(R.string.always_select_this_option);
			checkAlwaysSelect.setChecked(false);
			
			builder.setView(checkAlwaysSelect);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.ask_add_contact);
			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "displayDialog() - User selected to add contact");
					onAddContact();
				}
			});
		    builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	Log.d(TAG, "displayDialog() - User selected not to add contact");
		        	// With "always" ticked, declining stores 0 under addUnknownContacts.
		        	if (checkAlwaysSelect.isChecked())
		        		App.setPrefLong(getContext(), "addUnknownContacts", 0);
		        	
		        	int showJournal = 1;
		    		// A stored addCallJournals value of 3 skips the journal prompt even in the
		    		// combined flow, so the activity simply closes.
		    		if (App.getPrefLong("addCallJournals") == 3)
		    			showJournal = 0; 

		        	if (iDisplayDialog == DIALOG_ADD_CONTACT_JOURNAL && showJournal == 1) {
		        		displayDialogAddJournal();
		        	} else
		        		finish();
		        }
		    });
			builder.show();
		} catch(Exception ex) { 
			Log.e(TAG, "displayDialogAddContact()", ex);
		}
	}
	
	protected void displayDialogAddJournal()
	{
		// Same "always select" box as the contact prompt; its state is applied only when a button
		// is pressed.
		final CheckBox checkAlwaysSelect = new CheckBox(getDialogContext());
		checkAlwaysSelect.setText(R.string.always_select_this_option);
		checkAlwaysSelect.setChecked(false);
		
		String strContact = null;
		if (App.DB != null) {
			// The label comes from the first contact matching the phone number; with no match
			// contactID stays 0 and that id is still queried.
			ArrayList<Long> contactIDFound = App.DB.findContactByPhone(getIntent().getStringExtra(EXTRA_PHONE_NUMBER));
			long contactID = 0;
			if (contactIDFound != null && contactIDFound.size() > 0)
				contactID = contactIDFound.get(0);
			
			Cursor recContact = App.DB.getContact(contactID);
			if (recContact != null) {
				if (recContact.moveToFirst()) {
					// Column 102 is used first, and column 77 when 102 is empty.
					strContact = recContact.getString(102);
					if (strContact == null || strContact.length() == 0)
						strContact = recContact.getString(77);
				}
				recContact.close();
			}
		} 
		
		// With no database or no usable name the raw phone number is shown, so the message names
		// the caller whenever either is known.
		if (strContact == null || strContact.length() == 0)
			strContact = getIntent().getStringExtra(EXTRA_PHONE_NUMBER);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext()); 	
		builder.setView(checkAlwaysSelect);
		builder.setTitle(R.string.app_name);
		if (strContact != null && strContact.length() > 0)
			builder.setMessage(Utility.getString(getString(R.string.ask_add_journal_contact),strContact));
		else
			builder.setMessage(R.string.ask_add_journal);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.d(TAG, "displayDialog() - User selected to add journal");
				// With the box ticked, Yes stores 2 and No stores 0 under addCallJournals before
				// continuing.
				if (checkAlwaysSelect.isChecked())
	        		App.setPrefLong(getContext(), "addCallJournals", 2);
				onAddJournal();
			}
		});
	    builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	Log.d(TAG, "displayDialog() - User selected not to add journal");
	        	if (checkAlwaysSelect.isChecked())
	        		App.setPrefLong(getContext(), "addCallJournals", 0);
	        	finish();
	        }
	    });
		builder.show();
	}
	
	protected void displayDialogSnooze()
	{
		// Offers the snooze choices; the first checked item's id goes to onSnooze, and the
		// activity finishes after either a choice or a cancel.
		showGenericSelection(AlarmOptionsActivity.getSnoozeOptions(getContext(), false), -1, false, new BaseActivity.SelectionDlgCallback() {
			@Override
			public void onResult(ArrayList<Object> checkedItems, boolean[] checkedMask, int position) {
				if (checkedItems != null && checkedItems.size() > 0) {
					if (checkedItems.size() > 0) {
						Utility.SpinnerItem item = (Utility.SpinnerItem)checkedItems.get(0);
						if (item != null)
							onSnooze(item.m_lId);
					}
				}
				finish();
			}
			@Override
			public void onCancel() {
				finish();
			}
		});
	}
	
	protected void displayDialogAddFromEmail()
	{
		ArrayList<GenericOptionList.GenericOption> genericOptions = new ArrayList<GenericOptionList.GenericOption>();
		
		// Option ids 1, 2 and 3 select the event, task or memo editor in the switch below.
		genericOptions.add(new GenericOptionList.GenericOption(1L, getString(R.string.calendar), R.drawable.main_calendar));
		genericOptions.add(new GenericOptionList.GenericOption(2L, getString(R.string.Tasks), R.drawable.main_tasks));
		genericOptions.add(new GenericOptionList.GenericOption(3L, getString(R.string.Memos), R.drawable.main_notepad));

		showGenericSelection(genericOptions, -1, false, new BaseActivity.SelectionDlgCallback() {
			@Override
			public void onResult(ArrayList<Object> checkedItems, boolean[] checkedMask, int position) {
				if (checkedItems != null && checkedItems.size() > 0) {
					GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)checkedItems.get(0);
					if (option != null) {
						Intent intent = null;
						switch((int)option.m_lID) {
							case 1:
								intent = new Intent(getContext(), EventActivity.class); 
								break;
							case 2:
								intent = new Intent(getContext(), TaskActivity.class); 
								break;
							case 3:
								intent = new Intent(getContext(), MemoActivity.class); 
								break;
						}
						
						if (intent != null) {
							intent.setAction(Intent.ACTION_INSERT);
							
							// The shared content at the intent's data URI is copied to a file, and
							// that file's path is handed to the editor.
							Intent activityIntent = getIntent(); 
							if (activityIntent != null) {
								Uri data = activityIntent.getData();
								File file = uriToFile(getContext(), data);
								intent.putExtra("extraK9EmailFile", file.toString());
							}
							// The editor's result arrives as ACTIVITYRESULT_ADD_FROM_EMAIL, which
							// closes this activity.
							startActivityForResult(intent, ACTIVITYRESULT_ADD_FROM_EMAIL);
							
						}
						else	
							finish();
					}
				}
			}
			@Override
			public void onCancel() {
				finish();
			}
		});
	}
	
	protected void displayDialogCompleteTask() {
		// Task record id from the "id" extra, 0 when the intent lacks it.
		long recID = 0;
		
		Intent i = getIntent();
		if (i != null)
			recID = i.getLongExtra("id", 0);
		
		// The activity finishes when the task dialog reports completion.
		HistoryMiniDialog.showDialogForTask(getDialogContext(), recID, null, new HistoryMiniDialog.HistoryMiniDialogCompleted() {
			@Override
			public void onCompleted(boolean bSoftKeyboard, long recHistoryID) {
				finish();
			}
		});	
	}
	
	/**
	 * lSnooze is the id of the chosen snooze option; the alarm comes from EXTRA_ALARM_ID,
	 * defaulting to 0.
	 */
	protected void onSnooze(long lSnooze)
	{
		long alarmID = 0;
		
		Intent i = getIntent();
		if (i != null)
			alarmID = i.getLongExtra(EXTRA_ALARM_ID, 0);
		
		App.snoozeAlarm(getContext(), alarmID, lSnooze);
	}
	
	/**
	 * Copies the content at the given URI into the email file in the database storage location.
	 * Returns that file, even if copying failed.
	 */
	protected static File uriToFile(Context context, Uri uri)
	{
		File retval = null;
		Log.d(TAG, "uriToFile(" + uri.toString() + ")");
		
		try {
			// Every call writes to the same fixed file name, so each copy overwrites the previous
			// one.
			retval = new File(App.getStorageLocationDb(context), "djoemail.dat");
			InputStream iStream = context.getContentResolver().openInputStream(uri);
			Utility.streamToFile(retval.toString(), iStream);
			// The stream is closed only when copying succeeds; an exception skips the close and is
			// only logged.
			iStream.close();
		} catch(Exception ex) { 
			Log.e(TAG, "uriToFile(" + uri.toString() + ")");
		}
		
		return retval;
	}

	@Override
	protected void checkLeaveReviewPrompt() {
		// No review prompt needed
	}
	
	@Override
	public void finish() {
		// The zero transition after super.finish also suppresses the closing animation.
		super.finish();
		overridePendingTransition(0, 0);
	}
	
	@Override
	protected boolean useTheme() {
		return false;
	}
}
