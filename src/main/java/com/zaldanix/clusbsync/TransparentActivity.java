/*
 * Shows one prompt, chosen by the integer extra EXTRA_DISPLAY_DIALOG, over an empty layout, and
 * closes itself once the user's answer has been handled. displayDialog routes the id to one of
 * four prompts: a yes/no contact prompt, a yes/no journal prompt, a snooze list, or a
 * calendar/tasks/memos picker for a file passed as the intent's data URI. An answer either starts
 * an editor activity with startActivityForResult or calls finish. onActivityResult then moves from
 * the contact prompt to the journal prompt when the combined id was requested, and finishes in
 * every other case. The id is kept in m_iDisplayDialog so that onActivityResult and
 * onOpenEncryptedDatabase can use it again.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CheckBox;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/** 
 * Invisible activity that shows prompts for phone calls, alarm snoozes and emails.
 */
public class TransparentActivity extends BaseActivity
{
	public static final String TAG = "TransparentActivity";

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
	 * whether to continue to the journal prompt or finish.
	 */
	public static final int ACTIVITYRESULT_ADD_CONTACT = 1;
	public static final int ACTIVITYRESULT_ADD_JOURNAL = 2;
	public static final int ACTIVITYRESULT_ADD_FROM_EMAIL = 3;
	
	/**
	 * Intent extra keys; the phone number and call duration are read from this activity's intent
	 * and forwarded unchanged to the editor activities.
	 */
	final public static String EXTRA_ALARM_ID         = "extraAlarmID";
	final public static String EXTRA_PHONE_NUMBER     = "extraPhoneNumber";
	final public static String EXTRA_PHONECALL_DURATION     = "extraPhoneCallDuration";
	final public static String EXTRA_DISPLAY_DIALOG   = "extraDisplayDialog";
	
	/**
	 * Values of EXTRA_DISPLAY_DIALOG understood by displayDialog; DIALOG_ADD_CONTACT_JOURNAL asks
	 * about the contact first and then about the journal.
	 */
	static final public int DIALOG_ADD_CONTACT   	  = 1;
	static final public int DIALOG_ADD_JOURNAL   	  = 2;
	static final public int DIALOG_ADD_CONTACT_JOURNAL=3;
	static final public int DIALOG_SNOOZE             = 4;
	static final public int DIALOG_ADD_FROM_EMAIL     = 5;
	
	/**
	 * Dialog id read from the launch intent, defaulting to 0, which matches none of the DIALOG_
	 * constants; onActivityResult checks it to know whether the journal prompt must follow the
	 * contact prompt.
	 */
	protected int m_iDisplayDialog=0;
	
	@Override
    protected boolean useTheme() { return false; }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    App.saveTheme(this, 0);
	    
	    // The database does not have to be open for this activity
	    m_bDBRequired = false;
	    
		// The theme save and the database flag both come before the base onCreate, so they are
		// already set while it runs.
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.empty);
		
        Intent intent = getIntent();
        // Without an intent the id stays 0 and displayDialog shows nothing, leaving the activity
        // open on its empty layout.
        if(intent!=null)
            m_iDisplayDialog = intent.getIntExtra(EXTRA_DISPLAY_DIALOG, 0);
        
		// Make sure the app is initialized
	    App.initialize(this);
	    
        // This first display can happen while App.DB is still null; in that case the journal
        // prompt cannot look up a contact name and shows the number instead.
        displayDialog(m_iDisplayDialog);
	}
	
	@Override
    protected Dialog onCreateDialog(int id) 
    {
    	return super.onCreateDialog(id);
    }
	
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	protected void checkLeaveReviewPrompt() {
	    // No review prompt from this activity
	}
	
    // Display add contact
    protected void onAddContact()
    {
    	Log.d(TAG, "onAddContact()");
        // Opens the contact editor in insert mode with the caller's phone number; its result comes
        // back as ACTIVITYRESULT_ADD_CONTACT.
        Intent intent = new Intent(this, ContactEditActivity.class);
        intent.setAction(Intent.ACTION_INSERT);
        intent.putExtra(EXTRA_PHONE_NUMBER, getIntent().getStringExtra(EXTRA_PHONE_NUMBER));
        startActivityForResult(intent, ACTIVITYRESULT_ADD_CONTACT);
    }
    
    // Display add journal
    protected void onAddJournal()
    {
    	Log.d(TAG, "onAddJournal()");
        // Opens the history editor in insert mode with the number, the call duration (-1 when no
        // duration extra was supplied) and the boolean extra extraPromptToAddEventTask set to
        // true.
        Intent intent = new Intent(this, HistoryEditActivity.class);
        intent.setAction(Intent.ACTION_INSERT);
        intent.putExtra(EXTRA_PHONE_NUMBER,        getIntent().getStringExtra(EXTRA_PHONE_NUMBER));
        intent.putExtra(EXTRA_PHONECALL_DURATION,  getIntent().getIntExtra(EXTRA_PHONECALL_DURATION, -1));
        intent.putExtra("extraPromptToAddEventTask", true);
        startActivityForResult(intent, ACTIVITYRESULT_ADD_JOURNAL);
    }
    
    /**
     * Both contact ids share one prompt, which uses the id to decide what follows a No; any id
     * outside 1 to 5 shows nothing.
     */
    protected void displayDialog(int iDialog)
    {
		Log.d(TAG, "displayDialog("+ iDialog +")");

		if(iDialog == DIALOG_ADD_CONTACT || iDialog == DIALOG_ADD_CONTACT_JOURNAL)
		{
			displayDialogAddContact(iDialog);
		}
		else if(iDialog == DIALOG_ADD_JOURNAL)
		{
			displayDialogAddJournal();
		}
		else if(iDialog == DIALOG_SNOOZE)
		{
			displayDialogSnooze();
		}
		else if(iDialog == DIALOG_ADD_FROM_EMAIL)
		{
			displayDialogAddFromEmail();
		}
    }
    
    protected void displayDialogAddContact(final int iDisplayDialog)
    {
		// Any exception while building or showing the prompt is only logged, which leaves the
		// activity open with no dialog.
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
			// The checkbox is the dialog's custom view, and its state is read only when No is
			// pressed; it then stores 0 in the addUnknownContacts preference.
			final CheckBox checkBox = new CheckBox(getDialogContext());
			
			checkBox.setText(R.string.always_select_this_option);
			checkBox.setChecked(false);
			builder.setView(checkBox);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.ask_add_contact);
			
			// Display the dialog with yes and no buttons
			builder.setPositiveButton(R.string.Yes,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						Log.d(TAG, "displayDialog() - User selected to add contact");
						// Yes does not finish the activity here; the activity waits for the
						// contact editor and continues in onActivityResult.
						onAddContact();
					}
				});		
			builder.setNegativeButton(R.string.No,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						Log.d(TAG, "displayDialog() - User selected not to add contact");
						
						// Save off the results
						if(checkBox.isChecked())
	                    	App.setPrefLong(getContext(), "addUnknownContacts",        0L);
	                    
						// With the combined id, declining the contact still leads to the journal
						// prompt; otherwise the activity ends.
						if(iDisplayDialog == DIALOG_ADD_CONTACT_JOURNAL)
						    displayDialogAddJournal();
						else
				            finish();
					}
				});		

			// Show the dialog
			builder.show();
		}
		catch (Exception e)
		{
			Log.e(TAG, "displayDialogAddContact()", e);
		}
    }
	
    protected void displayDialogAddJournal()
    {
        // Builds a yes/no prompt that names the caller when possible and records the checkbox
        // choice in the addCallJournals preference: 2 on Yes, 0 on No.
        final CheckBox checkBox = new CheckBox(getDialogContext());
        String sContactName = null;
        checkBox.setText(R.string.always_select_this_option);
        checkBox.setChecked(false);
        if(App.DB!=null)
        {
            // First try to find the contact name
            ArrayList<Long> A = App.DB.findContactByPhone(getIntent().getStringExtra(EXTRA_PHONE_NUMBER));
            // When no contact matches the number, index 0 is passed to getContact, and the name
            // stays null unless that lookup returns a row.
            long lContactIndex = 0;
            if(A!=null && A.size()>0)
                lContactIndex = A.get(0);
            Cursor cursor = App.DB.getContact(lContactIndex);
            if(cursor!=null)
            {
                if(cursor.moveToFirst())
                {
                    // The name is read from column 102 and, if that is empty, from column 77; the
                    // cursor is closed whether or not it had a row.
                    sContactName = cursor.getString(102);
                    if(sContactName==null || sContactName.length()==0)
                        sContactName = cursor.getString(77);
                }
                cursor.close();
            }
            
        }
        
        // Falls back to the raw phone number, so the generic message is used only when both the
        // name and the number are missing or empty.
        if(sContactName==null || sContactName.length()==0)
            sContactName = getIntent().getStringExtra(EXTRA_PHONE_NUMBER);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
        builder.setView(checkBox);
        builder.setTitle(R.string.app_name);
        if(sContactName!=null && sContactName.length()>0)
            builder.setMessage(Utility.getString(getString(R.string.ask_add_journal_contact), sContactName));
        else
            builder.setMessage(R.string.ask_add_journal);
        builder.setPositiveButton(R.string.Yes,
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    Log.d(TAG, "displayDialog() - User selected to add journal");

                    // Save off the results
                    if(checkBox.isChecked())
                        App.setPrefLong(getContext(), "addCallJournals",        2L);

                    // Yes always opens the journal editor; the activity finishes when that editor
                    // returns.
                    onAddJournal();
                }
            });     
        builder.setNegativeButton(R.string.No,
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    Log.d(TAG, "displayDialog() - User selected not to add journal");
                    
                    // Save off the results
                    if(checkBox.isChecked())
                        App.setPrefLong(getContext(), "addCallJournals",        0L);
                    
                    finish();
                }
            });     

        // Show the dialog
        builder.show();
   }

    protected void displayDialogSnooze()
    {
        // Shows the snooze options with no preselected position. The id of the first returned item
        // is passed to onSnooze as the snooze time, and the activity finishes after a choice and
        // after a cancel.
        showGenericSelection(AlarmOptionsActivity.getSnoozeOptions(getContext(), false), -1, false, new SelectionDlgCallback()
        {
            @Override
            public void onResult(ArrayList<Object> A, boolean[] abSelected, int iPosition)
            {
                if(A!=null && A.size()>0)
                {
                    Utility.SpinnerItem item = (Utility.SpinnerItem)A.get(0);
                    if(item!=null)
                        onSnooze(item.m_lId);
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
        // Option ids 1 to 3 map to the event, task and memo editors in the switch below.
        ArrayList<GenericOptionList.GenericOption> A = new ArrayList<GenericOptionList.GenericOption>();
        
        A.add(new GenericOptionList.GenericOption(1L, getString(R.string.calendar), R.drawable.main_calendar));
        A.add(new GenericOptionList.GenericOption(2L, getString(R.string.Tasks),    R.drawable.main_tasks));
        A.add(new GenericOptionList.GenericOption(3L, getString(R.string.Memos),    R.drawable.main_notepad));
        
        showGenericSelection(A, -1, false, new SelectionDlgCallback()
        {
            @Override
            public void onCancel() {
                finish();
            }
            
            @Override
            public void onResult(ArrayList<Object> A, boolean[] abSelected, int iPosition)
            {
                if(A!=null && A.size()>0)
                {
                    GenericOptionList.GenericOption item = (GenericOptionList.GenericOption)A.get(0);
                    if(item!=null)
                    {
                        Intent intent = null;
                        
                        switch((int)item.m_lID)
                        {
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
                        
                        intent.setAction(Intent.ACTION_INSERT);
                        
                        // The data URI of this activity's intent is copied into a local file by
                        // uriToFile, and that file's path goes to the chosen editor under
                        // extraK9EmailFile.
                        Intent extra = getIntent();
                        if(extra!=null)
                        {   // Get the file
                            intent.putExtra("extraK9EmailFile", uriToFile(getContext(), extra.getData()).toString());
                        }
                        if(intent!=null)
                            startActivityForResult(intent, ACTIVITYRESULT_ADD_FROM_EMAIL);
                        else
                            finish();
                    }
                }
            }
        });
    }
    
	@Override
	protected void onOpenEncryptedDatabase() {
	    
	    // Now that we have the database, we can display the dialog
	    displayDialog(m_iDisplayDialog);	    
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch( requestCode ) 
        {
        // Reached whether or not the contact was saved, because resultCode is not checked; with
        // the combined id the journal prompt follows.
        case ACTIVITYRESULT_ADD_CONTACT:
            if(m_iDisplayDialog == DIALOG_ADD_CONTACT_JOURNAL)
                displayDialog(DIALOG_ADD_JOURNAL);
            else
                finish();
            break;
        case ACTIVITYRESULT_ADD_JOURNAL:
        case ACTIVITYRESULT_ADD_FROM_EMAIL:
            finish();
            break;
        }
    }
    
    protected void onSnooze(long lTime)
    {
        // The alarm id defaults to 0 when the intent or the extra is missing; lTime is the id of
        // the chosen snooze option and is handed to App.snoozeAlarm as is.
        Intent intent = getIntent();
        long lAlarmID = 0;
        if(intent!=null)
            lAlarmID = intent.getLongExtra(EXTRA_ALARM_ID, 0);
        
        App.snoozeAlarm(getContext(), lAlarmID, lTime);
    }
    
    /**
     * Copies the stream behind uri into a file with the fixed name djoemail.dat under the database
     * storage directory and returns that File; an exception while opening or copying is only
     * logged, and the same File is still returned.
     */
    protected static File uriToFile(Context context, Uri uri)
    {
        Log.d(TAG, "uriToFile("+ uri.toString() +")");
        File fileOut = null;
        try {
            fileOut = new File(App.getStorageLocationDb(context), "djoemail.dat");
            InputStream is = context.getContentResolver().openInputStream(uri);
            Utility.streamToFile(fileOut.toString(), is);
            is.close();
        } catch (Exception e) {
            Log.e(TAG, "uriToFile("+ uri.toString() +")");
        }
        return fileOut;
    }
}
