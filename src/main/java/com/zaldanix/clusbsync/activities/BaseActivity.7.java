package com.zaldanix.clusbsync.activities;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationListener;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.categories.CategoryListActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactsListActivity;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import java.util.ArrayList;

public abstract class BaseActivity extends FragmentActivity implements LocationListener, TitleBarHelper.TitleBar
{
	public String TAG = "BaseActivity";
	/**
	 * Receives the chosen contact's ID and name from the picker started by onAddLink.
	 */
	static public interface AddLinkCallback {
		public void onAddLink(long lContactID, String sName);
	}
	protected int m_iDisplaySizeID;
	protected String m_sCategories;
	protected boolean m_bMaskPrivate;
	protected boolean m_bHidePrivate;
	protected boolean m_bShowPrivateDialog;
	protected int m_iLinkingLayoutID;
	protected int m_iLinkingAddButtonID;
	protected boolean m_bLinkingViewMode;
	protected int m_iCategoryLayoutID;
	protected int m_iCategoryAddButtonID;
	protected boolean m_bCategoryViewMode;
	protected AddLinkCallback m_AddLinkCallback;

	public int m_iThemeID = 0;
	protected Handler m_handler;
	protected int m_iPrivateAction;
	protected long m_lPrivateID;
	protected int m_iPrivateIndex;
	
	/**
	 * The old password is invalidated before the new entry is recorded and its timeout started.
	 */
	protected void onPasswordVerified() {
		// Invalidate old password
		DejaLink.invalidatePrivacyPassword();

		// Password is used, set timeout
		DejaLink.m_bPrivatePasswordEntered = true;
		DejaLink.refreshPrivacyPassword(true);
		DejaLink.setPrivacyExplicitlySet(true);
		
		// If trying to show private show the items
		if (m_bShowPrivateDialog) {
			onShowPrivate();
			m_bShowPrivateDialog = false;
		}
		
		// Replays the action that was waiting for the password: 1 views, 2 edits, 3 copies. The
		// indexed overload is used only when both the ID and the index are non-negative. Resetting
		// afterwards makes the action run once.
		if (m_iPrivateAction != 0) {
			if (m_iPrivateAction == 1) {
				if (m_lPrivateID >= 0 && m_iPrivateIndex >= 0) {
					onView(m_iPrivateIndex, m_lPrivateID);
				} else {
					onView(m_lPrivateID);
				}
			} else if (m_iPrivateAction == 2) {
				if (m_lPrivateID >= 0 && m_iPrivateIndex >= 0) {
					onEdit(m_iPrivateIndex, m_lPrivateID);
				} else {
					onEdit(m_lPrivateID);
				}
			} else if (m_iPrivateAction == 3) {
				if (m_lPrivateID >= 0 && m_iPrivateIndex >= 0) {
					onCopy(m_iPrivateIndex, m_lPrivateID);
				} else {
					onCopy(m_lPrivateID);
				}
			}
			m_iPrivateAction = 0;
			m_lPrivateID = -1;
			m_iPrivateIndex = -1;
		}
	}
	
	protected void onPasswordFailed(String sReason) {
		// The toast is skipped while the activity is finishing.
		if (!isFinishing()) Toast.makeText(getContext(), R.string.invalid_password, Toast.LENGTH_LONG).show();		
	}
	
	protected void verifyPrivate(boolean bForceCheck) {
		// Get the state of the mask private prefs
		if (bForceCheck || !DejaLink.isPrivacyPasswordValid(false)) {
			m_bMaskPrivate = (App.getPrefLong("maskPrivate", 0) == 1);
			m_bHidePrivate = (App.getPrefLong("hidePrivate", 0) == 1);
		}

		// If the user has entered a password never mask or hide
		if (DejaLink.m_bPrivatePasswordEntered && DejaLink.m_lPrivatePasswordExpirationTime > System.currentTimeMillis()) {
			m_bMaskPrivate = false;
			m_bHidePrivate = false;
		}
	}
		
	protected void onShowPrivateConfirm() {
		Log.d(TAG, "onShowPrivateConfirm()");
		
		// If private items are not hidden or masked then show right away
		if (!m_bMaskPrivate && !m_bHidePrivate) {
			onShowPrivate();
			return;
		}
		
		// If the password was already entered show the items
		if (DejaLink.isPrivacyPasswordValid(true)) {
			DejaLink.setPrivacyExplicitlySet(true);
			onShowPrivate();
			return;
		}

		long iLocalUnlock = App.getPrefLong(getContext(), "privacyUnlockMode", -1);

		// Display password dialog (5889002 = password, 5889014 = unlock code)
		m_bShowPrivateDialog = true;
		// Mode 0 goes straight to the password dialog, 1 to the unlock-code dialog and 2 to
		// biometrics. Any other value, including the -1 default, lets the user choose.
		if (iLocalUnlock == 0) {
			if (!isFinishing()) showDialog(5889002);
		} else if (iLocalUnlock == 1) {
			if (!isFinishing()) showDialog(5889014);
		} else if (iLocalUnlock == 2) {
			if (!isFinishing()) showPrivacyDialogBiometric();
		} else {
			if (!isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.use_password_or_code);
				builder.setPositiveButton(R.string.prompt_password, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (!isFinishing()) showDialog(5889002);
					}
				});
				builder.setNegativeButton(R.string.unlock_code, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (!isFinishing()) showDialog(5889014);
					}
				});
				builder.setNeutralButton(R.string.biometric, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (!isFinishing()) showPrivacyDialogBiometric();
					}
				});
				builder.show();
			}
		}
	}
	
	/**
	 * This toggles the current state rather than setting it, so calling it twice restores the
	 * previous state. The maskPrivate pref takes priority: hidePrivate is toggled only when
	 * masking is off.
	 */
	protected void onShowPrivate() {
		if (App.getPrefLong("maskPrivate", 0) != 0) {
			if (m_bMaskPrivate) {
				m_bMaskPrivate = false;
			} else {
				m_bMaskPrivate = true;
			}
		} else if (App.getPrefLong("hidePrivate", 0) != 0) {
			if (m_bHidePrivate) {
				m_bHidePrivate = false;
			} else {
				m_bHidePrivate = true;
			}
		}
		
		if (m_bMaskPrivate || m_bHidePrivate) {
			// make sure the password is reset
			DejaLink.invalidatePrivacyPassword();
		} else {
			// Private items are visible, watch for the privacy timeout
			schedulePrivateTimeoutCheck();
		}
	}
	
	protected void schedulePrivateTimeoutCheck() {
		long lTimeoutInMilliseconds;
		
		if (m_handler != null) {
			lTimeoutInMilliseconds = DejaLink.getPrivacyTimeoutMilliseconds();
			if (lTimeoutInMilliseconds >= 0) {
				m_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							// A negative timeout means the privacy window has closed. If private
							// items are still visible, onShowPrivate toggles them back to masked
							// or hidden and invalidates the password.
							if (DejaLink.getPrivacyTimeoutMilliseconds() < 0) {
								if (!(m_bHidePrivate || m_bMaskPrivate)) {
									onShowPrivate();
								}
							} else {
								schedulePrivateTimeoutCheck();
							}
						} catch (Exception e) {
							Log.e(TAG, "schedulePrivateTimeoutCheck()", e);
						}
					}
				} , lTimeoutInMilliseconds+1);
			}
		}
	}
	
	/**
	 * Stores the layout and button IDs used by all link methods. It must run before addLink,
	 * getLinkIds and the others. A missing add button is skipped without error.
	 */
	protected void initializeLinking(int iLayoutID, int iAddButtonID, boolean bViewMode)
	{
		m_iLinkingLayoutID = iLayoutID;
		m_iLinkingAddButtonID = iAddButtonID;
		m_bLinkingViewMode = bViewMode;
		
		if (m_iLinkingAddButtonID != 0)
		{
			Button buttonAdd = (Button) findViewById(m_iLinkingAddButtonID);
			if (buttonAdd != null)
			{
				buttonAdd.setOnClickListener( new View.OnClickListener()
				{
					public void onClick(View view)
					{
						BaseActivity.this.onAddLink();
					}
				});
			}
		}
	}
	
	protected void onAddLink() {
		onAddLink(null);
	}
	
	protected void onAddLink(AddLinkCallback callback)	{				
		// Pick a contact to link
		Intent intent = new Intent(BaseActivity.this.getContext(), ContactsListActivity.class);
		intent.putExtra("extraPickerMode", true);
		// The picked contact comes back through onActivityResult with request code 12002.
		startActivityForResult(intent, 12002);
		
		// The callback is stored only after the picker starts. The no-argument overload stores
		// null, replacing any earlier callback.
		m_AddLinkCallback = callback;
	}
	
	protected String getContactEmailFromDB(long lID)
	{
		Cursor cursor;
		String sEmail = null;
		
		cursor = App.DB.getContact(lID);
		if (cursor != null)
		{
			// Column index 9 of the getContact cursor is read as the email. The method returns
			// null when there is no cursor or no row.
			if (cursor.moveToFirst() == true) sEmail = cursor.getString(9);		
			cursor.close();
		}
		
		return sEmail;
	}

	/**
	 * Builds the display name in the given sort order. 1 gives "Smith, Ann", 4 gives "Ann Smith",
	 * 5 puts the nickname in place of the first name, and 7 uses the FileAs column. If a part is
	 * empty, its separator is left out, so a first name of "" gives "Smith".
	 */
	protected String getContactLinkNameFromDB(long lID, int iSortOrder)
	{
		Cursor cursor;
		String sFirstName;
		String sLastName;
		String sNickname;
		String sFileAs;
		String sDefaultName;
		String sName = null;

		cursor = App.DB.getContact(lID);
		if (cursor != null)
		{
			if (cursor.moveToFirst() == true)
			{
				sLastName = cursor.getString(15);
				sFirstName = cursor.getString(13);
				sNickname = cursor.getString(19);
				sFileAs = cursor.getString(2);
				sDefaultName = cursor.getString(77);

				if (sLastName == null) sLastName = "";
				if (sFirstName == null) sFirstName = "";
				if (sNickname == null) sNickname = "";
				if (sFileAs == null) sFileAs = "";
				if (sDefaultName == null) sDefaultName = "";
				
				sLastName = sLastName.trim();
				sFirstName = sFirstName.trim();
				sNickname = sNickname.trim();
				sFileAs = sFileAs.trim();
				sDefaultName = sDefaultName.trim();
				
				if (iSortOrder == 1)
				{
					// "Last, First"
					if (sFirstName.length() > 0)
					{
						sName = sLastName;
						if (sName.length() > 0) sName += ", ";
						sName += sFirstName;
					}
					else sName = sLastName;
				}
				else if (iSortOrder == 7)
				{
					sName = sFileAs;
				}
				else if (iSortOrder == 4)
				{
					// "First Last"
					if (sLastName.length() > 0)
					{
						sName = sFirstName;
						if (sName.length() > 0) sName += " ";
						sName += sLastName;
					}
					else sName = sFirstName;
				}
				else if (iSortOrder == 5)
				{
					// "First Last" with the nickname in place of the first name when present
					if (sNickname.length() != 0) sFirstName = sNickname;
					if (sLastName.length() > 0)
					{
						sName = sFirstName;
						if (sName.length() > 0) sName += " ";
						sName += sLastName;
					}
					else sName = sFirstName;
				}
				
				// This fallback covers an empty result and any sort order not handled above.
				if (sName == null || sName.length() == 0) sName = sDefaultName; 
			}
			cursor.close();
		}
		
		return sName;
	}

	protected void addLink(long lContactID, String sName, String sEmail)
	{
		LinearLayout linearLayoutLinks;
		View viewLinkContactEdit;
		TextView textViewContact;
		EditText editTextEmail;
		EditText editTextContact;
		ImageView imageViewDelete;
		int iContactSortOrder;
		String sLinkName;
		
		linearLayoutLinks = (LinearLayout) findViewById(m_iLinkingLayoutID);
		iContactSortOrder = (int) App.getPrefLong("contactSortOrder", 1);
		if (linearLayoutLinks != null)
		{
			sLinkName = sName;
			// A missing name is looked up only for a non-zero contact ID.
			if ((sName == null || sName.length() == 0) && lContactID != 0)
			{
				sLinkName = getContactLinkNameFromDB(lContactID, iContactSortOrder);
			}
			
			// No row is added when no name can be found, including when the lookup yields the
			// literal text "null".
			if (sLinkName == null || sLinkName.length() == 0 || sLinkName.equalsIgnoreCase("null")) return;
		
			// A missing email is looked up the same way.
			if ((sEmail == null || sEmail.length() == 0) && lContactID != 0)
			{
				sEmail = getContactEmailFromDB(lContactID);
			}
			
			if (m_bLinkingViewMode)
			{
				View.inflate(getContext(), R.layout.linking_info_view, linearLayoutLinks);
			}
			else
			{
				View.inflate(BaseActivity.this.getContext(), R.layout.linking_info_edit, linearLayoutLinks);
			}
			// View.inflate with a root attaches the new row as the last child, so this picks up
			// the row just added.
			viewLinkContactEdit = linearLayoutLinks.getChildAt(linearLayoutLinks.getChildCount() - 1);

			if (!m_bLinkingViewMode)
			{
				editTextContact = (EditText) viewLinkContactEdit.findViewById(R.id.EditTextContact);
				editTextEmail = (EditText) viewLinkContactEdit.findViewById(R.id.EditTextEmail);
				imageViewDelete = (ImageView) viewLinkContactEdit.findViewById(R.id.ImageViewDelete);
				
				editTextContact.setText(sLinkName);
				editTextContact.setEnabled(false);
				editTextEmail.setText(sEmail);
				// Every row's tag must be a Long contact ID. removeLink, getLinkIds and isLink
				// cast the tag without checking it.
				viewLinkContactEdit.setTag(lContactID);
				
				final long lID = lContactID;
				imageViewDelete.setOnClickListener(new View.OnClickListener()
				{			
					@Override
					public void onClick(View view)
					{
						removeLink(lID);					
					}
				});
			}
			else
			{
				if (lContactID != 0) // if its a valid link see if we need to override the name
				{				
					// The stored ID no longer points to a contact, look it up by name
					if (App.DB != null && !App.DB.isContact(lContactID))
					{
						long[] alContactID;
						
						alContactID = App.DB.findContact(sName, null, null);
						if (alContactID != null && alContactID.length > 0)
						{
							lContactID = alContactID[0];
							Log.d(TAG, "addLink() Contact ID is invalid, found id by name");
						}
						else
						{
							Log.d(TAG, "addLink() Contact ID is invalid, unable to find record by name");
							lContactID = 0;
						}
					}
					
					// try to load the name from the database
					if (lContactID != 0 && App.DB != null)
					{
						// The name is rebuilt only for sort orders that getContactLinkNameFromDB
						// formats. For other orders the name passed in is kept.
						if (iContactSortOrder == 1 ||
							iContactSortOrder == 4 ||
							iContactSortOrder == 5 ||
							iContactSortOrder == 7)
						{
							sLinkName = getContactLinkNameFromDB(lContactID, iContactSortOrder);
						}
					}
				}
				
				textViewContact = (TextView) viewLinkContactEdit.findViewById(R.id.TextViewContact);
				if (sLinkName != null && sLinkName.length() > 0)
				{
					textViewContact.setText(sLinkName);
				}
				else
				{
					textViewContact.setText(sName);
				}
				textViewContact.setTag(lContactID);
				viewLinkContactEdit.setTag(lContactID);
				changeAppearance((LinearLayout) viewLinkContactEdit);
				textViewContact.setTextAppearance(getContext(), getViewStyleMedium());
				updateFont(textViewContact);
				
				// Assign a listener to the link item
				final long lID = lContactID;				
				if (lID != 0)
				{
					Utility.makeClickableView(textViewContact, getContext(), m_iThemeID, new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							// The ID is read back from the tag rather than the captured value.
							long lID = (Long) view.getTag();
							BaseActivity.this.onViewContact(lID);
						}
					});
				}
			}
		}
	}
	
	protected void clearLinks()
	{
		LinearLayout linearLayoutLinks;
		
		if (m_iLinkingLayoutID != 0)
		{
			Log.d(TAG, "clearLinks()");
			linearLayoutLinks = (LinearLayout) findViewById(m_iLinkingLayoutID);
			if (linearLayoutLinks != null)
			{
				linearLayoutLinks.removeAllViews();
			}	
		}
	}	
	
	protected void addLinks(String sNames, String sIDs, String sEmails)
	{
		LinearLayout linearLayout;
		ArrayList<ClSqlDatabase.LinkingEntry> arrayListLinkEntries;
		
		linearLayout = (LinearLayout) findViewById(m_iLinkingLayoutID);
		if (linearLayout != null)
		{
			// The three lists are passed in the order IDs, names, emails, which differs from this
			// method's parameter order.
			arrayListLinkEntries = ClSqlDatabase.LinkingInfo.getLinkingInfo(sIDs, sNames, sEmails);
			// Existing rows are cleared first, so the result shows only the given links.
			linearLayout.removeAllViews();
			
			for (ClSqlDatabase.LinkingEntry linkingEntry : arrayListLinkEntries)
			{
				addLink(linkingEntry.ID, linkingEntry.Name, linkingEntry.Email);
			}						
		}
	}
	
	protected void removeLink(long lID)
	{
		LinearLayout linearLayoutLinks;
		View viewEditLinkContact;
		long lEditLinkID;
		
		linearLayoutLinks = (LinearLayout) findViewById(m_iLinkingLayoutID);
		if (linearLayoutLinks != null)
		{
			for(int i = 0; i < linearLayoutLinks.getChildCount(); i++)
			{
				viewEditLinkContact = linearLayoutLinks.getChildAt(i);
				if (viewEditLinkContact != null)
				{
					lEditLinkID = (Long) viewEditLinkContact.getTag();
					if (lID == lEditLinkID)
					{
						// Only the first row with a matching ID is removed.
						linearLayoutLinks.removeViewAt(i);
						break;
					}
				}
			}
		}
	}
	
	// Return the list of Link IDs with a ';' between them
	protected String getLinkIds()
	{
		LinearLayout linearLayoutLinks;
		View viewEditLinkContact;
		long lEditLinkID;
		String sLinkIds = null;
		
		linearLayoutLinks = (LinearLayout) findViewById(m_iLinkingLayoutID);
		if (linearLayoutLinks != null)
		{
			// Returns null when the layout is missing or has no rows. IDs 5 and 9 become "5;9"
			// before normalizeList.
			if (linearLayoutLinks.getChildCount() > 0) sLinkIds = "";
				
			for(int i = 0; i < linearLayoutLinks.getChildCount(); i++)
			{
				viewEditLinkContact = linearLayoutLinks.getChildAt(i);
				if (viewEditLinkContact != null)
				{
					lEditLinkID = (Long) viewEditLinkContact.getTag();
					if (i > 0) sLinkIds += ";";
					sLinkIds += lEditLinkID;
				}
			}
		}
		
		// Make sure the semi-colons line up with the other lists
		if (sLinkIds != null)
		{
			sLinkIds = CL_Tables.normalizeList(sLinkIds);
		}

		return sLinkIds;
	}

	protected String getLinkNames()
	{
		LinearLayout linearLayoutLinks;
		View viewEditLinkContact;
		EditText editTextContact;
		String sEditLinkName;
		String sLinkNames = null;
		
		linearLayoutLinks = (LinearLayout) findViewById(m_iLinkingLayoutID);
		if (linearLayoutLinks != null)
		{
			if (linearLayoutLinks.getChildCount() > 0) sLinkNames = "";
				
			for(int i = 0; i < linearLayoutLinks.getChildCount(); i++)
			{
				viewEditLinkContact = linearLayoutLinks.getChildAt(i);
				if (viewEditLinkContact != null)
				{
					// Rows without EditTextContact contribute nothing, and the view layout has no
					// such field.
					editTextContact = (EditText) viewEditLinkContact.findViewById(R.id.EditTextContact);
					if (editTextContact != null)
					{
						sEditLinkName = editTextContact.getText().toString();
						if (i > 0) sLinkNames += ";";
						sLinkNames += sEditLinkName;
					}
				}
			}
		}
		
		// Make sure the semi-colons line up with the other lists
		if (sLinkNames != null)
		{
			sLinkNames = CL_Tables.normalizeList(sLinkNames);
		}
		
		return sLinkNames;
	}

	protected String getLinkEmails()
	{
		LinearLayout linearLayoutLinks;
		View viewEditLinkContact;
		EditText editTextEmail;
		String sEditLinkEmail;
		String sLinkEmails = null;
		
		linearLayoutLinks = (LinearLayout) findViewById(m_iLinkingLayoutID);
		if (linearLayoutLinks != null)
		{
			if (linearLayoutLinks.getChildCount() > 0) sLinkEmails = "";
				
			for(int i = 0; i < linearLayoutLinks.getChildCount(); i++)
			{
				viewEditLinkContact = linearLayoutLinks.getChildAt(i);
				if (viewEditLinkContact != null)
				{
					editTextEmail = (EditText) viewEditLinkContact.findViewById(R.id.EditTextEmail);
					if (editTextEmail != null)
					{
						sEditLinkEmail = editTextEmail.getText().toString();
						if (i > 0) sLinkEmails += ";";
						sLinkEmails += sEditLinkEmail;
					}
				}
			}						
		}
		
		// Make sure the semi-colons line up with the other lists
		if (sLinkEmails != null)
		{
			sLinkEmails = CL_Tables.normalizeList(sLinkEmails);
		}
		
		return sLinkEmails;
	}
	
	protected boolean isLink(long lID)
	{
		LinearLayout linearLayoutLinks;
		View viewEditLinkContact;
		long lEditLinkID;
		
		linearLayoutLinks = (LinearLayout) findViewById(m_iLinkingLayoutID);
		if (linearLayoutLinks != null)
		{
			for(int i = 0; i < linearLayoutLinks.getChildCount(); i++)
			{
				viewEditLinkContact = linearLayoutLinks.getChildAt(i);
				if (viewEditLinkContact != null)
				{
					lEditLinkID = (Long) viewEditLinkContact.getTag();
					if (lID == lEditLinkID) return true;					
				}
			}
		}
		
		return false;		
	}
	
	/**
	 * Stores the category layout and button IDs used by addCategory.
	 */
	protected void initializeCategories(int iLayoutID, int iAddButtonID, boolean bViewMode)
	{
		m_iCategoryLayoutID = iLayoutID;
		m_iCategoryAddButtonID = iAddButtonID;
		m_bCategoryViewMode = bViewMode;
		
		if (m_iCategoryAddButtonID != 0)
		{
			Button buttonAdd = (Button) findViewById(m_iCategoryAddButtonID);
			buttonAdd.setOnClickListener( new View.OnClickListener()
			{
				public void onClick(View view)
				{
					Log.d(TAG, "User clicked Set Categories button");
					BaseActivity.this.onAddCategory();
				}
			});
		}
	}
	
	protected void onAddCategory()
	{
		Intent intent = new Intent(BaseActivity.this.getContext(), CategoryListActivity.class);
		intent.putExtra("extraPickerMode", true);
		intent.putExtra("extraRecordType", getRecordType());
		// The chosen categories come back through onActivityResult with request code 12004.
		startActivityForResult(intent, 12004);
	}

	protected void addCategory(final String sName)
	{
		LinearLayout linearLayoutCategories;
		View viewEntry;
		
		if (sName == null || sName.length() == 0) return;
		
		// Reserved values are only accepted in edit and view activities
		if ((this instanceof BaseEditActivity) ||
			(this instanceof BaseViewActivity) ||
			(!sName.equalsIgnoreCase("*") && !sName.equalsIgnoreCase("-")))
		{
			linearLayoutCategories = (LinearLayout) findViewById(m_iCategoryLayoutID);
			try
			{
				String sCurrentCategories;

				Log.d(TAG, "addCategory("+sName+")");

				// Check for duplicates
				sCurrentCategories = Categories.getNormalizedCategoryList(m_sCategories);
				if (sCurrentCategories != null)
				{
					// The duplicate check ignores case and only matches a name with ';' on both
					// sides in the normalized list. For example, "Work" is found in ";home;work;".
					if (sCurrentCategories.toUpperCase().indexOf(";" + sName.toUpperCase() + ";") >= 0) return;
				}

				// The category string is extended even when the layout is missing, so
				// m_sCategories can list names that have no row.
				if (m_sCategories == null) m_sCategories = sName;
				else m_sCategories += ";" + sName;

				if (linearLayoutCategories != null)
				{
					if (m_bCategoryViewMode)
					{
						View.inflate(getContext(), R.layout.category_info_view, linearLayoutCategories);
					}
					else
					{
						View.inflate(getContext(), R.layout.category_info_edit, linearLayoutCategories);				
					}
					viewEntry = linearLayoutCategories.getChildAt(linearLayoutCategories.getChildCount() - 1);
					
					// Setup the category color square to match the color this category has (if changed)
					LinearLayout linearLayoutColor = (LinearLayout) viewEntry.findViewById(R.id.LinearLayoutColor);
					// Display size 3 shrinks the color box to 12dp. At a density of 2.0 that is 24
					// px.
					if (m_iDisplaySizeID == 3)
					{
						DisplayMetrics dm = App.getDisplayMetrics(getContext());
						linearLayoutColor.getLayoutParams().height = (int) (12 * dm.density);
						linearLayoutColor.getLayoutParams().width  = (int) (12 * dm.density);
					}
		
					int iCategoryColor = getCategoryColor(sName);
					int iBorderColor = Categories.borderColor(iCategoryColor);
					Utility.createCategoryBox(getContext(), linearLayoutColor, iCategoryColor, iBorderColor);
					
					if (!m_bCategoryViewMode)
					{
						final TextView textViewCategory = (TextView) viewEntry.findViewById(R.id.TextViewCategory);
						final ImageView imageViewDelete = (ImageView) viewEntry.findViewById(R.id.ImageViewDelete);
		
						textViewCategory.setText(sName);
						textViewCategory.setEnabled(false);
						viewEntry.setTag(sName);
						
						imageViewDelete.setOnClickListener(new View.OnClickListener()
						{			
							@Override
							public void onClick(View view)
							{
								removeCategory(sName);
							}
						});
					}
					else
					{
						final TextView textViewCategory = (TextView) viewEntry.findViewById(R.id.TextViewCategory);
		
						textViewCategory.setText(sName);
						textViewCategory.setTag(sName);
						viewEntry.setTag(sName);
						changeAppearance((LinearLayout) viewEntry);
					}
					
					// Make the entry display in the correct format
					updateAllFonts((ViewGroup) viewEntry);
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "addCategory()", e);
			}
		}
	}

	protected void changeAppearance(ViewGroup viewGroup)
	{
		changeAppearance(viewGroup, null);
		
	}
	protected void changeAppearance(ViewGroup viewGroup, int[] aiExcludeIDs)
	{
		Utility.changeAppearance(getContext(), viewGroup, getViewStyle(), getViewStyleBold(), aiExcludeIDs,
																getViewStyleLarge(),
		                                            getViewStyleSmall(), getViewStyleLargeBold(), getViewStyleSmallBold(),
		                                            getViewStyleVerySmall(), getViewStyleVerySmallBold(), getViewStyleMedium(),
		                                            getViewStyleMediumBold());
	}

}
