package com.zaldanix.clusbsync.activities.contacts;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.database.Ringtones;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import java.io.IOException;
import java.io.InputStream;

public class ContactEditActivity extends BaseEditActivity {
	private static String TAG = "ContactEditActivity";
	
	protected boolean m_bPictureChanged = false;
	
	// View controls
    private ImageButton m_imageButtonPicture = null;
	
	protected boolean m_bShowMorePhones = false;
	// Used for ringtone storage and retrieval
	protected Uri m_uriRingtone = Settings.System.DEFAULT_RINGTONE_URI; 
	/**
	 * This stays 0 until a merge returns a positive ID.
	 */
	protected long m_lMergedRecordID = 0; //Set to the merged record ID once a merge succeeds
	/**
	 * This holds the ID of the record picked for the merge, set only when the merge succeeds.
	 */
	protected long m_lMergedSourceID = 0;

	/**
	 * Updates the input type of the phone fields. When the physical keyboard is
	 * hidden or its state is unknown, the phone input type is used; otherwise
	 * plain text input is used.
	 */
	protected void updatePhoneInputMethod() {
		boolean bUsePhoneInput = false;
		Configuration config = getResources().getConfiguration();
		int inputType = InputType.TYPE_CLASS_TEXT;

		// The phone keypad is used when no hardware keyboard is exposed or its state is unknown.
		// With a hardware keyboard open, plain text input is used.
		if(config != null && (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES || config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_UNDEFINED))
			bUsePhoneInput = true;
		if(bUsePhoneInput)
			inputType = InputType.TYPE_CLASS_PHONE;

    	Log.d(TAG, "updatePhoneInputMethod() - hardKeyboardHidden = " + config.hardKeyboardHidden);
		// Each phone field may be absent from the current layout, so missing ones are skipped.
		if(findViewById(R.id.EditTextWorkPhone) != null)
			((EditText)findViewById(R.id.EditTextWorkPhone)).setInputType(inputType);
		if(findViewById(R.id.EditTextWorkPhone2) != null)
			((EditText)findViewById(R.id.EditTextWorkPhone2)).setInputType(inputType);
		if(findViewById(R.id.EditTextWorkPhone3) != null)
			((EditText)findViewById(R.id.EditTextWorkPhone3)).setInputType(inputType);
		if(findViewById(R.id.EditTextMobilePhone) != null)
			((EditText)findViewById(R.id.EditTextMobilePhone)).setInputType(inputType);
		if(findViewById(R.id.EditTextMobilePhone2) != null)
			((EditText)findViewById(R.id.EditTextMobilePhone2)).setInputType(inputType);
		if(findViewById(R.id.EditTextMobilePhone3) != null)
			((EditText)findViewById(R.id.EditTextMobilePhone3)).setInputType(inputType);
		if(findViewById(R.id.EditTextHomePhone) != null)
			((EditText)findViewById(R.id.EditTextHomePhone)).setInputType(inputType);
		if(findViewById(R.id.EditTextHomePhone2) != null)
			((EditText)findViewById(R.id.EditTextHomePhone2)).setInputType(inputType);
		if(findViewById(R.id.EditTextHomePhone3) != null)
			((EditText)findViewById(R.id.EditTextHomePhone3)).setInputType(inputType);
		if(findViewById(R.id.EditTextWorkFax) != null)
			((EditText)findViewById(R.id.EditTextWorkFax)).setInputType(inputType);		
		if(findViewById(R.id.EditTextAssistantPhone) != null)
			((EditText)findViewById(R.id.EditTextAssistantPhone)).setInputType(inputType);
		if(findViewById(R.id.EditTextCompanyPhone) != null)
			((EditText)findViewById(R.id.EditTextCompanyPhone)).setInputType(inputType);
		if(findViewById(R.id.EditTextOtherPhone) != null)
			((EditText)findViewById(R.id.EditTextOtherPhone)).setInputType(inputType);
		if(findViewById(R.id.EditTextPagerPhone) != null)
			((EditText)findViewById(R.id.EditTextPagerPhone)).setInputType(inputType);
		if(findViewById(R.id.EditTextMainPhone) != null)
			((EditText)findViewById(R.id.EditTextMainPhone)).setInputType(inputType);		
		if(findViewById(R.id.EditTextCallbackPhone) != null)
			((EditText)findViewById(R.id.EditTextCallbackPhone)).setInputType(inputType);
		if(findViewById(R.id.EditTextHomeFax) != null)
			((EditText)findViewById(R.id.EditTextHomeFax)).setInputType(inputType);
		if(findViewById(R.id.EditTextOtherFax) != null)
			((EditText)findViewById(R.id.EditTextOtherFax)).setInputType(inputType);
		if(findViewById(R.id.EditTextCarPhone) != null)
			((EditText)findViewById(R.id.EditTextCarPhone)).setInputType(inputType);
	}
	
	/**
	 * Is called when the configuration changes. This is a great time to make adjustments
	 * for things like physical keyboard opening and closing.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);

       // The keyboard state can change without the activity being recreated, so input types are
       // re-applied here.
       updatePhoneInputMethod();
	}
	
	/**
	 * Shows a dialog to choose the ringtone
	 */
	protected void onSelectRingtone() {
		Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Setting SHOW_SILENT to false leaves out the "Silent" option
		ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, m_uriRingtone);
		ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		// This request code must match the one checked when the picker returns its result.
		startActivityForResult(Intent.createChooser(ringtoneIntent, getString(R.string.label_contact_ringtone)), 29110);
	}
	
	/**
	 * Called when a ringtone has been selected
	 */
	protected void onRingtoneReceived(Intent data) {
		Button buttonRingtone = (Button)findViewById(R.id.ButtonRingtone);
		
		if(buttonRingtone == null)
			return;
		
		// Any exception while reading the result is logged here, and the button text is left
		// unchanged.
		try {
			String strRingtoneTitle = null;
			
			if(data != null) {
				Log.logIntent(data, "ContactEditActivity.onRingtoneReceived()");
				
				// The picked URI replaces m_uriRingtone right away, before its title is looked up.
				Uri uri = (Uri)data.getExtras().get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				m_uriRingtone = uri;
				
				if(uri != null && uri.compareTo(Settings.System.DEFAULT_RINGTONE_URI) == 0) {
					//Default Ringtone
					strRingtoneTitle = getString(R.string.ringtone_default);
				}
				else if(uri != null) {
					// Get the title of the selected ringtone
					Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uri);
					if(ringtone != null)
						strRingtoneTitle = ringtone.getTitle(getContext());
				}
				else {
					//No uri returned, treat it as the silent ringtone
					strRingtoneTitle = getString(R.string.ringtone_silent);
					// A null pick is stored as the silent URI rather than left null.
					m_uriRingtone = Ringtones.RINGTONE_SILENT_URI;
				}
			}
			
			// When no title could be found, for example when data is null or the ringtone cannot
			// be resolved, the button keeps its previous text.
			if(strRingtoneTitle != null)
				buttonRingtone.setText(strRingtoneTitle);
		}
		catch(Exception ex) {
			Log.e(TAG, "onRingtoneReceived()", ex);
		}
	}
	
	/**
	 * This function checks to see if we were passed a vCard in the intent.
	 * If so then we import the vCard as a new contact.
	 * @return ID of the inserted contact, or -1 if none was inserted
	 */
	protected long loadVCardFromIntent() {
		// The value -1 means no contact was inserted. It is also returned when any step throws.
		long lRecordID = -1;
		Intent thisIntent = getIntent();
		byte[] data = null;
		InputStream input = null;

		ContentResolver cr = getContext().getContentResolver();
		
		try {
			if(thisIntent != null && App.DB != null) {
				Uri uri = thisIntent.getData();
				// Only vCard or plain-text MIME types, or URIs ending in .vcard or .x-vcard, are
				// imported; any other intent leaves lRecordID at -1.
				if(thisIntent.getType().equalsIgnoreCase("text/x-vcard") ||
				   thisIntent.getType().equalsIgnoreCase("text/plain") ||
				  (uri != null && uri.toString().toLowerCase().endsWith(".vcard")) ||
				  (uri != null && uri.toString().toLowerCase().endsWith(".x-vcard"))) 
				{
					// Get the location of the vCard stream or file
		            Bundle bundle  = thisIntent.getExtras();
		            Object source = null;
		            if(bundle != null)
		                source = bundle.get(Intent.EXTRA_STREAM);
		            // When no EXTRA_STREAM extra is present, the intent's data URI is used as the
		            // vCard source instead.
		            if(source == null)
		                source = thisIntent.getData();
		            if(source != null) {
			            // The source is converted through toString() and parsed again, so the
			            // extra may hold either a Uri or a String.
			            input = cr.openInputStream(Uri.parse(source.toString()));
			            if(input != null) {
			    	    	String strFileData = Utility.getStringFromInputStream(input);
			    	    	if(strFileData != null && strFileData.length() > 0) {
			    	    		ContentValues contentValues = App.DB.parseVCard(strFileData);
			    	    		if(contentValues != null && contentValues.size() > 0) {
			    	    			//Decode the base64 picture so it can be saved to the device
			    	    			if(contentValues.containsKey("pictureBase64")) try {
			    	    				data = Base64.decode(contentValues.getAsString("pictureBase64"), Base64.DEFAULT);
			    	    			}
			    	    			catch(Exception ex) {
			    	    				Log.e(TAG, "loadVCardFromIntent() Failed to parse base64 encoded picture");
			    	    			}
			    	    			// The key is removed whether or not decoding worked, so
			    	    			// insertContact never receives the raw Base64 text.
			    	    			contentValues.remove("pictureBase64");
			
			    	    			lRecordID = App.DB.insertContact(contentValues);
			    	    			
			    	    			// The picture can only be written after the insert, because
			    	    			// its file name uses the new record ID. For example, ID 42
			    	    			// gives the file "picture_42.jpg", stored in the record as
			    	    			// "ContactPictures/picture_42.jpg".
			    	    			if(data != null && lRecordID > 0) {
				    	    			String strFilename = "picture_" + lRecordID + ".jpg";
				    	    			String strPictureFile = App.getStorageLocationPictures() + "/" + strFilename;
				    	    			Utility.binaryToFile(strPictureFile, data);
			    	    			
				    	    			contentValues = new ContentValues();
				    	    			contentValues.put("pictureFile", "ContactPictures/" + strFilename);
				    	    			App.DB.updateContact(lRecordID, contentValues);
			    	    			}
			    	    		}
			    	    	}
			            }
		            }
		            else
		            	Log.d(TAG, "Unable to find vcard stream/file");
				}
			}
		}
		catch(Exception ex) {
			Log.e(TAG, "loadVCardFromIntent()", ex);
		}
		
		// The stream is closed outside the main try block, so it is also closed when parsing or
		// inserting threw an exception.
		try {
			if(input != null)
				input.close();
		}
		catch(IOException ex) {
			Log.e(TAG, "loadVCardFromIntent() (IOException)", ex);
		}
		
		return lRecordID;
	}
	
	@Override
	public boolean onTitleBar(int nMenuID) {
		boolean bReturn = false;
		
		//Call the parent class in case it does anything
		bReturn = super.onTitleBar(nMenuID);
		
		return bReturn;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);

	    // The parent's return value is ignored. Handling is decided by onMenuItem.
	    return onMenuItem(item.getItemId());
	}
	
	@Override
	public boolean onMenuItem(int nMenuID) {
		// The parent's result is the starting value. Only picture removal forces true; the
		// show-phones and merge items return whatever the parent returned.
		boolean bHandled = super.onMenuItem(nMenuID);
		
		switch(nMenuID) {
			case R.id.item_remove_picture:
				if(m_imageButtonPicture != null)
				    m_imageButtonPicture.setImageDrawable(null);
				// The picture is flagged as changed even when the button is missing, so a later
				// save still treats it as removed.
				m_bPictureChanged = true;
				bHandled = true;
				break;
				
			case R.id.item_menu_showphones:
				onShowMorePhones();
				break;
				
			case R.id.item_menu_merge:
				onMerge();
				break;
		}
		
		return bHandled;
	}
	
	/**
	 * Marks the record as private. Some records require actions when marked private.
	 */
	@Override
	protected void onMarkPrivate() {
		// Templates use a separate private checkbox, so the ID depends on m_bIsTemplate.
		CheckBox checkBoxPrivate = (CheckBox)findViewById(m_bIsTemplate ? R.id.CheckBoxPrivateTemplate : R.id.CheckBoxPrivate);
		if(checkBoxPrivate != null)
			checkBoxPrivate.setChecked(true);
	}
	
	/**
	 * Syncs the two edit boxes to ensure their text is always identical
	 * 
	 * @param nFirstID
	 * @param nSecondID
	 */
	protected void linkEditFields(int nFirstID, int nSecondID) {
	    final EditText edit1 = (EditText)findViewById(nFirstID);
	    final EditText edit2 = (EditText)findViewById(nSecondID);
	    
	    if(edit1 == null || edit2 == null)
	    	return;
	    
	    TextWatcher w = new TextWatcher() {
			public void afterTextChanged(Editable s) {
		         EditText editSource;
		         EditText editDest;
		         
		         //Set the source and destination edittext controls
		         if(edit1.getText() == s) {
		             editSource = edit1;
		             editDest = edit2;
		         }
		         else {
		             editSource = edit2;
		             editDest = edit1;
		         }
		         
		         //Only update the destination control if the text has changed
		         if(!editSource.getText().toString().equals(editDest.getText().toString()))
		             editDest.setText(editSource.getText());
			}
	
			public void beforeTextChanged(CharSequence s,int start, int count, int after) {
			}
	
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
	    };
	    
	    // Enable the text changed listeners on both controls
	    edit1.addTextChangedListener(w);
	    edit2.addTextChangedListener(w);
	}
	
	@Override
	protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
		super.adjustContextMenu(menu, menuInfo);
		
		MenuItem menuItem = menu.findItem(R.id.item_menu_showphones);
		if(menuItem != null) {
			// The show-phones item is hidden once the extra phone fields are already visible.
			if(m_bShowMorePhones)
				menuItem.setVisible(false);
			else
				menuItem.setVisible(true);
		}
		
		menuItem = menu.findItem(R.id.item_menu_merge);
		if(menuItem != null) {
			menuItem.setVisible(true);
		}
	}

	/**
	 * Calls the List activity as a picker activity to select which record to merge with
	 */
	protected void onMerge() {
		Intent intent = new Intent(getContext(), ContactsListActivity.class);
		intent.putExtra("extraPickerMode", true);
		// The list is opened in picker mode. The chosen record comes back under this request code.
		startActivityForResult(intent, 29111);
	}

	/**
	 * Prompts the user that a merge is about to take place with the selected ID
	 * 
	 * @param lMergeID - ID of the record to merge
	 */
	protected void onMergePrompt(long lMergeID) {
		try {
			Log.d(TAG, "onMergePrompt(" + lMergeID + ")");
			
			// A record cannot be merged with itself, so this case returns before anything is
			// saved.
			if(m_lRecordID == lMergeID) {
				DejaLink.toastMessage(getContext(), getString(R.string.merge_unable_to_merge_with_self));
				return;
			}
			
    		// Save the record
    		saveRecord();

			Cursor cursorBase = null;
			String strName1 = null;
			String strName2 = null;
			
			// Use the first non-empty of columns 102, 77, 9 and 40 as the display name
			cursorBase = App.DB.getContact(m_lRecordID);
			if(cursorBase != null) {
				if(cursorBase.moveToFirst()) {
					strName1 = cursorBase.getString(102);
					if(strName1 == null || strName1.length() == 0)
					    strName1 = cursorBase.getString(77);
					if(strName1 == null || strName1.length() == 0)
					    strName1 = cursorBase.getString(9);
					if(strName1 == null || strName1.length() == 0)
					    strName1 = cursorBase.getString(40);
				}
				cursorBase.close();
			}
			
			cursorBase = App.DB.getContact(lMergeID);
			if(cursorBase != null) {
				if(cursorBase.moveToFirst()) {
					strName2 = cursorBase.getString(102);
					if(strName2 == null || strName2.length() == 0)
					    strName2 = cursorBase.getString(77);
					if(strName2 == null || strName2.length() == 0)
					    strName2 = cursorBase.getString(9);
					if(strName2 == null || strName2.length() == 0)
					    strName2 = cursorBase.getString(40);
				}
				cursorBase.close();
			}

			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
	        alert.setTitle(R.string.app_name);
		    // The picked record's name is passed first and the current record's name second.
		    // Either name is null when its cursor has no row.
		    alert.setMessage(Utility.getString(getString(R.string.merge_confirmation), strName2, strName1));
			// The anonymous listener below can only capture a final local, so the ID is copied
			// here.
			final long lMergeTempID = lMergeID;  
			
		    alert.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	onMergeConfirm(lMergeTempID);
		        }
		    });
		    alert.setNegativeButton(getString(R.string.No), null);
		    alert.show();
		}
		catch(Exception ex) {
			Log.e(TAG, "onMergePrompt()", ex);
		}
	}

	/**
	 * Performs an actual merge between two records
	 * @param lMergeID - ID of the record to merge with the current record
	 */
	protected void onMergeConfirm(long lMergeID) {
    	Cursor cursorBase = App.DB.getContact(m_lRecordID);
    	Cursor cursorMerge = App.DB.getContact(lMergeID);
    	
    	if(cursorBase != null) {
	   		if(cursorBase.moveToFirst() && cursorMerge != null) {
	   			if(cursorMerge.moveToFirst()) {
	   				long lNewID = App.DB.mergeContact(0, cursorBase, cursorMerge);
	   				// Only a positive ID counts as a successful merge. Otherwise m_lMergedRecordID
	   				// and m_lMergedSourceID keep their earlier values.
	   				if(lNewID > 0) {
	   					m_lMergedRecordID = lNewID;
	   					m_lMergedSourceID = lMergeID;
	   				}
	   			}
	   			cursorMerge.close();
	   		}

	   		cursorBase.close();
    	}
    	
   		// On success the merged record is reloaded into the editor. Otherwise a failure toast is
   		// shown.
   		if(m_lMergedRecordID > 0) {
    		DejaLink.toastMessage(getContext(), getString(R.string.merge_successful));
    		
    		// Reload the newly merged record
    		loadRecord();
    	}
    	else
    		DejaLink.toastMessage(getContext(), getString(R.string.merge_failed));
	}

}
