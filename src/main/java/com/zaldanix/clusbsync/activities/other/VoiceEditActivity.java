package com.zaldanix.clusbsync.activities.other;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.VoiceCommand;
import com.zaldanix.clusbsync.activities.BaseEditActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactViewActivity;
import com.zaldanix.clusbsync.controls.VoiceScrollView;
import com.zaldanix.clusbsync.controls.VoiceTextView;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.SpeechRecognition;
import com.zaldanix.clusbsync.helpers.TTSHelper;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.VoiceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Activity for viewing and editing a record by voice.
 */
public class VoiceEditActivity extends BaseEditActivity implements TTSHelper.OnTTSProgressListener
{
	public static final String TAG = "VoiceEditActivity";
	
	private LinearLayout									m_layoutVoiceViews = null;	/// LinearLayout used to contain all of the VoiceTextViews
	private ArrayList<VoiceViewInfo>						m_listVoiceViewInfo = null;	/// ArrayList populated from m_cValues with created views
	private int 											m_iRecordType = 0;
	private ArrayList<VoiceFieldInfo>						m_arrayFieldOrder = null;
	private HashMap<String, VoiceFieldInfo>					m_hashIDToVoiceFieldInfo = null;
	private String[]										m_sUserLabels = null;  
	private VoiceTextView.OnToolbarOptionListener			m_cToolbarOptionListener = null;
	private View.OnClickListener							m_cOnClickVoiceViewBox = null;
	private String 											m_sPartialText = null;
	private int 											m_iSpeechPoints = 0;
	private boolean 										m_bResumeSpeechRecognitionOnTTSComplete = false;
	private VoiceHelper 									m_cVoiceHelper = null;
	private ContentValues 									m_cValues = null;
	private VoiceTextView 									m_cVoiceTextViewSelected = null;
	
	/* Class to store information about the data in the voice view */
	private static class VoiceViewInfo
	{
		public String ID = null; /// The ID of the column
		public String Label = null; /// The user friendly label for the field
		public String Text = null; /// The text stored in the field
	}
	
	/** Class used to store the order of fields built in initialize() **/
	private static class VoiceFieldInfo {
		public String ID = null; /// The ID of the column
		public String ID2 = null; /// The ID of the column used for sub items (like phoneValue1 and phoneLabel1)
		public String Label = null; /// The user friendly label for the field
		
		/** Easy constructor */
		public VoiceFieldInfo()
		{
			
		}
		
		/** Easy constructor */
		public VoiceFieldInfo(String sID, String sLabel)
		{
			ID = sID;
			Label = sLabel;
		}
		
		/** Easy constructor */
		public VoiceFieldInfo(String sID, String sID2, String sLabel)
		{
			ID = sID;
			ID2 = sID2;
			Label = sLabel;
		}
	}
	
	/**
	 * Allows children to override the default behavior of allowing the
	 * options card theme to be selected.
	 * 
	 * @return true to use the card theme
	 */
	@Override
	protected boolean useCardTheme()
	{
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    initializeView();
	}
	
	@Override
	protected void initializeView()
	{
		super.initializeView();
		
		// Android requires window features to be requested before setContentView().
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.voice_edit);
		
		TitleBarHelper.addTitleBar(this, (LinearLayout) findViewById(R.id.LinearLayoutTitle), this, 55);
		
		m_layoutVoiceViews = (LinearLayout) findViewById(R.id.linearLayoutVoiceViews);
		
		updateAllFonts((LinearLayout) findViewById(R.id.linearLayoutRoot));
		
		findViewById(R.id.linearLayoutInProgressSpeech).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				VoiceEditActivity.this.onClickInProgressSpeech();
			}
		});
		
		TextView textViewInProgressSpeech = (TextView) findViewById(R.id.textViewInProgressSpeech);
		textViewInProgressSpeech.setTypeface(textViewInProgressSpeech.getTypeface(), Typeface.ITALIC);
	}
	
	@Override
	protected void onCancel()
	{
		// Set the result before finish() so the cancel is what the caller receives.
		m_iResultCode = Activity.RESULT_CANCELED;
		
		finish();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Reload unless m_iResultCode holds -11. It is reset to RESULT_OK below, so the skip
		// applies to one resume only.
		if (m_iResultCode != RESULT_SAVED_INSTANCE)
		{
			/* Load this record */
			loadRecord();
		}
		else
		{
			Log.d(TAG, "onResume() skip load");
		}
		m_iResultCode = Activity.RESULT_OK;
		
		// Registered in onResume() and removed in onPause(), so TTS callbacks arrive only while
		// the activity is in the foreground.
		if (App.m_cTTSHelper != null)
			App.m_cTTSHelper.addOnTTSProgressListener(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		if (App.m_cTTSHelper != null)
			App.m_cTTSHelper.removeOnTTSProgressListener(this);
	}
	
	/**
	 * Load sample contact values and populate the fields.
	 */
	@Override
	protected void loadRecord()
	{
		super.loadRecord();
		
		ContentValues cValues = new ContentValues();
		
		/* Initialize the view based on the records type */
		m_iRecordType = 1;
		// initialize() must run before loadContentValues(), because inserting entries reads
		// m_arrayFieldOrder and m_hashIDToVoiceFieldInfo. It runs on every loadRecord(), so the
		// field order, listeners and VoiceHelper are rebuilt on each load.
		initialize(m_iRecordType);
		
		cValues.put("firstName", "Bob");
		cValues.put("middleName", "Middle");
		cValues.put("lastName", "Smith");
		cValues.put("prefix", "Mr");
		cValues.put("suffix", "Jr");
		cValues.put("companyName", "Some Company");
		cValues.put("phoneValue1", "503-555-1111");
		cValues.put("phoneLabel1", 2);
		cValues.put("phoneValue2", "503-555-2222");
		cValues.put("phoneLabel2", 3);
		cValues.put("phoneValue3", "503-555-3333");
		cValues.put("phoneLabel3", 1);
		cValues.put("emailValue1", "contact1@mail.example");
		cValues.put("emailLabel1", 1);
		cValues.put("emailValue2", "contact2@mail.example");
		cValues.put("emailLabel2", 2);
		cValues.put("addrFreeformAddress1", "12345 Fake St.\nPortland OR 97203\nUnited States");
		cValues.put("addrLabel1", 2);
		cValues.put("clxcategory", "Business");
		cValues.put("multiCategory", CL_Tables.normalizeList("Business;Personal"));
		cValues.put("notes", "This is a note.\nLine two of a note.\nLine three of a note.");
		cValues.put("hasNote", 1);
		
		cValues.put("recordType", Short.valueOf((short) 1));

		loadContentValues(cValues);
		
		updateListeningText();
		updateListeningTitlebarIcon(isListening());
	}
	
	/**
	 * Save the currently displayed Contact
	 * @return
	 */
	@Override
	public boolean saveRecord()
	{
		super.saveRecord();
		
		return true;
	}
	
	/**
	 * Create the views for a ContentValues object and keep the values
	 * so later voice commands can be merged into them.
	 * 
	 * @param cValues
	 */
	private void loadContentValues(ContentValues cValues)
	{
		ArrayList<VoiceViewInfo> listVoiceViewInfo = contentValuesToVoiceViewInfo(m_iRecordType, cValues);
		
		createVoiceViews(listVoiceViewInfo);
		
		// m_cValues is the record that later speech results are merged into. onSpeechResults()
		// merges into it and then rebuilds all views from it.
		m_cValues = cValues;
	}
	
	/**
	 * Initialize the view for a particular type of record
	 * 
	 * @param iRecordType The type of record this view is to be used for
	 */
	private void initialize(int iRecordType)
	{
		m_arrayFieldOrder = new ArrayList<VoiceFieldInfo>();
		
		m_iRecordType = iRecordType;
		
		if (m_iRecordType == 1)
		{
			m_arrayFieldOrder.add(new VoiceFieldInfo("prefix", getString(R.string.label_contact_name_salutation)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("firstName", getString(R.string.label_contact_name_firstname)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("middleName", getString(R.string.label_contact_name_middlename)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("lastName", getString(R.string.label_contact_name_surname)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("suffix", getString(R.string.label_contact_name_suffix)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("nickname", getString(R.string.label_contact_nickname)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("displayText", getString(R.string.label_contact_fileas)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("multiCategory", getString(R.string.Category)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("companyName", getString(R.string.label_contact_company)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("jobTitle", getString(R.string.label_contact_jobtitle)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("department", getString(R.string.label_contact_department)));

			/* The labels for phone fields are obtained from ContactViewActivity.getPhoneLabel() */
			for (int iField = 1; iField <= 10; iField++)
			{ m_arrayFieldOrder.add(new VoiceFieldInfo(ClxContacts.Fields.getPhoneValue(iField), ClxContacts.Fields.getPhoneLabel(iField), "")); }
			
			for (int iField = 1; iField <= 3; iField++)
			{ m_arrayFieldOrder.add(new VoiceFieldInfo(ClxContacts.Fields.getEmailValue(iField), ClxContacts.Fields.getEmailLabel(iField), getString(R.string.label_contact_email))); }

			for (int iField = 1; iField <= 3; iField++)
			{ m_arrayFieldOrder.add(new VoiceFieldInfo(ClxContacts.Fields.getURLURL(iField), ClxContacts.Fields.getURLLabel(iField), getString(R.string.label_contact_url))); }

			for (int iField = 1; iField <= 3; iField++)
			{ m_arrayFieldOrder.add(new VoiceFieldInfo(ClxContacts.Fields.getAddressFreeFormAddress(iField), ClxContacts.Fields.getAddressLabel(iField), getString(R.string.address))); }
			
			/* User labels for custom fields */
			for (int iField = 1; iField <= 20; iField++)
			{ m_arrayFieldOrder.add(new VoiceFieldInfo(ClxContacts.Fields.getCustomValue(iField), Integer.toString(iField), getString(R.string.custom))); }

			for (int iField = 1; iField <= 3; iField++)
			{ m_arrayFieldOrder.add(new VoiceFieldInfo(ClxContacts.Fields.getIMValue(iField), ClxContacts.Fields.getIMLabel(iField), getString(R.string.label_contact_imchat))); }

			m_arrayFieldOrder.add(new VoiceFieldInfo("birthday", getString(R.string.label_contact_birthday)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("anniversary", getString(R.string.label_contact_anniversary)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("spouse", getString(R.string.label_contact_spouse)));
			m_arrayFieldOrder.add(new VoiceFieldInfo("children", getString(R.string.label_contact_children)));

			m_arrayFieldOrder.add(new VoiceFieldInfo("notes", getString(R.string.note)));
		}
		
		m_hashIDToVoiceFieldInfo = new HashMap<String, VoiceFieldInfo>();
		
		// Keyed by exact ID. A repeated ID would keep only its last VoiceFieldInfo.
		for (VoiceFieldInfo cVoiceFieldInfo : m_arrayFieldOrder)
			m_hashIDToVoiceFieldInfo.put(cVoiceFieldInfo.ID, cVoiceFieldInfo);
		
		m_sUserLabels = ContactViewActivity.getUserLabels();
		
		m_cToolbarOptionListener = new VoiceTextView.OnToolbarOptionListener()  
		{
			@Override
			public void onVoiceTextEdit(VoiceTextView cVoiceTextView) {}

			@Override
			public void onVoiceTextCapitalize(VoiceTextView cVoiceTextView) {}

			@Override
			public void onVoiceTextHelp(VoiceTextView cVoiceTextView) {}

			@Override
			public void onVoiceTextPeriod(VoiceTextView cVoiceTextView) {}

			@Override
			public void onVoiceTextDelete(VoiceTextView cVoiceTextView) {}

			@Override
			public void onVoiceTextEditSelection(VoiceTextView cVoiceTextView) {}

			// Of the toolbar options, only delete entry and text-to-voice do anything.
			@Override
			public void onVoiceTextDeleteEntry(VoiceTextView cVoiceTextView) 
			{
				VoiceEditActivity.this.onDeleteField(getIndex(cVoiceTextView));
			}

			@Override
			public void onVoiceTextTextToVoice(VoiceTextView cVoiceTextView)
			{
				VoiceEditActivity.this.onTTSField(getIndex(cVoiceTextView));
			}

			@Override
			public void onVoiceTextAdd(VoiceTextView cVoiceTextView) {}

			@Override
			public void onVoiceTextShare(VoiceTextView cVoiceTextView) {}

			@Override
			public void onVoiceTextJoinPrevious(VoiceTextView cVoiceTextView) {}

			@Override
			public void onVoiceTextJoinNext(VoiceTextView cVoiceTextView) {}
		};
		
		m_cOnClickVoiceViewBox = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onVoiceTextViewClicked((VoiceTextView) v);	
			}
		};
		
		App.initializeTTS(getApplicationContext());
		if (App.m_cTTSHelper != null)
			App.m_cTTSHelper.addOnTTSProgressListener(this);

		m_cVoiceHelper = new VoiceHelper(getContext());
	}
	
	/**
	 * Create a VoiceTextView for each entry and add it to the layout
	 * 
	 * @param listVoiceViewInfo The entries to display
	 */
	private void createVoiceViews(ArrayList<VoiceViewInfo> listVoiceViewInfo)
	{
		if (listVoiceViewInfo == null)
		{
			Log.d(TAG, "createVoiceViews() failed, invalid layout");
			return;
		}

		Log.d(TAG, "createVoiceViews()");
		
    	DisplayMetrics metrics = App.getDisplayMetrics(getContext());
    	// The size scales with screen density. At density 2.0 this is 40, and the 5 * density
    	// margins below are 10.
    	int iDefaultTextSize = (int)(20 * metrics.density);
		
    	// Rebuilding replaces every view, so any selected view is gone. Clear the reference before
    	// the old views are removed.
    	m_cVoiceTextViewSelected = null;

    	/* Remove any existing views */
		m_layoutVoiceViews.removeAllViews();
		
		// From here, the children of m_layoutVoiceViews and m_listVoiceViewInfo are in the same
		// order. onDeleteField() and getVoiceTextView() depend on that.
		m_listVoiceViewInfo = listVoiceViewInfo;
		int iCount = m_listVoiceViewInfo.size();
		/* Now create a view for each entry in the array list and add it */
		for(int ii=0; ii < iCount; ii++)
		{
			VoiceViewInfo cVoiceViewInfo = m_listVoiceViewInfo.get(ii);
			VoiceTextView.VoiceEntry cVoiceEntry = new VoiceTextView.VoiceEntry();
			
			cVoiceEntry.Text = cVoiceViewInfo.Text;
			// ID is the position at build time, and the displayed number is 1-based. These IDs are
			// not updated on delete; only the numbers are, through renumberViews().
			cVoiceEntry.ID = ii;
			
			VoiceTextView cVoiceTextView = new VoiceTextView(getContext());
			
			cVoiceTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			((LinearLayout.LayoutParams)cVoiceTextView.getLayoutParams()).bottomMargin = (int)(5 * metrics.density);
			((LinearLayout.LayoutParams)cVoiceTextView.getLayoutParams()).leftMargin = (int)(5 * metrics.density);
			((LinearLayout.LayoutParams)cVoiceTextView.getLayoutParams()).rightMargin = (int)(5 * metrics.density);
			
			// The tag is the VoiceViewInfo itself, so getIndex() can find the view's current
			// position with indexOf(). Positions stay correct after a delete shifts later entries.
			cVoiceTextView.setTag(cVoiceViewInfo); /// So we can delete an entry and know which index to remove
			cVoiceTextView.setTextSize(iDefaultTextSize);
			cVoiceTextView.setLabel(cVoiceViewInfo.Label);
			cVoiceTextView.setVoiceEntry(cVoiceEntry, 3);
			cVoiceTextView.setOnToolbarOptionListener(m_cToolbarOptionListener);
			cVoiceTextView.setOnClickListener(m_cOnClickVoiceViewBox);
			cVoiceTextView.setEditMode(false);
			cVoiceTextView.setNumber(ii + 1);
			
			updateFont(cVoiceTextView.getVoiceTextView());
			
			/* Add the view */
			m_layoutVoiceViews.addView(cVoiceTextView);
		}
	}
	
	/**
	 * Convert the values in cValues to an ArrayList of VoiceViewInfo beans to display in the LinearLayout
	 * 
	 * @param iRecordType The type of record cValues is for
	 * @param cValues The ContentValues object to read the information from
	 * @return Returns a new ArrayList<VoiceViewInfo> object with the contents of cValues
	 */
	private ArrayList<VoiceViewInfo> contentValuesToVoiceViewInfo(int iRecordType, ContentValues cValues)
	{
		if (cValues == null)
			return null;

		ArrayList<VoiceViewInfo> 	listVoiceViewInfo = new ArrayList<VoiceViewInfo>();

		// ContentValues gives no useful iteration order, so the display order comes entirely from
		// insertVoiceViewInfo() placing each entry by its position in m_arrayFieldOrder. Keys with
		// no entry there, such as label columns or recordType, produce no view.
		Set<Map.Entry<String, Object>> setKeys = cValues.valueSet();
		
		for (Map.Entry<String, Object> cEntry : setKeys)
		{
			String sKey = cEntry.getKey();
			Object oValue = cEntry.getValue();
			
			Object oOptionalValue = null;
			
			if (m_hashIDToVoiceFieldInfo != null)
			{
				VoiceFieldInfo cVoiceFieldInfo = m_hashIDToVoiceFieldInfo.get(sKey);
				
				// Only fields built with the three-argument constructor have a non-empty ID2. For
				// grouped fields, ID2 names the label column, whose value becomes oOptionalValue.
				if (cVoiceFieldInfo != null && cVoiceFieldInfo.ID2 != null && cVoiceFieldInfo.ID2.length() > 0)
				{
					oOptionalValue = cValues.get(cVoiceFieldInfo.ID2);
					
					/* Custom fields store their number directly in ID2 */
					if (oOptionalValue == null)
					{
						try
						{
							oOptionalValue = Integer.parseInt(cVoiceFieldInfo.ID2);
						}
						catch(NumberFormatException e)
						{ }
					}
				}
			}
			
			if (iRecordType == 1)
				insertVoiceViewInfo_Contact(sKey, oValue, oOptionalValue, listVoiceViewInfo);
		}
		
		return listVoiceViewInfo;
	}
	
	/**
	 * Create a VoiceViewInfo for a contact column and insert it into the list
	 * 
	 * @param sColumn The column like firstName, phoneValue1, etc
	 * @param oValue The value of the column
	 * @param oOptionalValue The label number used for phone labels, address labels, etc
	 * @param listVoiceViewInfo The list to insert into
	 * 
	 * @return The index it was inserted at, or -1
	 */
	private int insertVoiceViewInfo_Contact(String sColumn, Object oValue, Object oOptionalValue, ArrayList<VoiceViewInfo> listVoiceViewInfo)
	{
		if (listVoiceViewInfo == null)
			return -1;

		if (sColumn == null || sColumn.length() == 0)
			return -1;
		
		if (oValue == null)
			return -1;
		
		String sLabel = null;
		
		sLabel = getLabel(sColumn);
		
		/* Get the label specific to the field */
		if (sColumn.startsWith("phoneValue"))
			sLabel = getPhoneLabel(((Integer)oOptionalValue).intValue());
		if (sColumn.startsWith("emailValue"))
			sLabel = getEmailLabel(((Integer)oOptionalValue).intValue());
		if (sColumn.startsWith("urlURL"))
			sLabel = getURLLabel(((Integer)oOptionalValue).intValue());
		if (sColumn.startsWith("addrFreeformAddress"))
			sLabel = getAddressLabel(((Integer)oOptionalValue).intValue());
		if (sColumn.startsWith("customValue"))
			sLabel = getCustomLabel(((Integer)oOptionalValue).intValue());
		if (sColumn.startsWith("imValue"))
			sLabel = getIMLabel(((Integer)oOptionalValue).intValue());
		
		VoiceViewInfo cVoiceViewInfo = new VoiceViewInfo();
		cVoiceViewInfo.ID = sColumn;
		cVoiceViewInfo.Label = sLabel;
		
		/* Only string values are displayed as text */
		if (sColumn.equalsIgnoreCase("multiCategory"))
		{
			if (oValue instanceof String)
				cVoiceViewInfo.Text = getCategoryDisplay((String)oValue);
		}
		else if (oValue instanceof String)
			cVoiceViewInfo.Text = (String) oValue;
		
		int iIndex = insertVoiceViewInfo(cVoiceViewInfo, listVoiceViewInfo);
		
		Log.d(TAG, "insertVoiceViewInfo_Contact(" + sColumn + ", " + oValue + ") index=" + iIndex);
		
		return iIndex;
	}
	
	/**
	 * Insert the field in the appropriate order in the ArrayList listVoiceViewInfo based on its order in m_arrayFieldOrder.
	 *
	 * @param cVoiceViewInfo The VoiceViewInfo to insert in the ArrayList
	 * @param listVoiceViewInfo The ArrayList to insert the entry into.
	 * @return Returns the index in the ArrayList the record was inserted
	 */
	private int insertVoiceViewInfo(VoiceViewInfo cVoiceViewInfo, ArrayList<VoiceViewInfo> listVoiceViewInfo)
	{
		if (listVoiceViewInfo == null)
			return -1;

		if (cVoiceViewInfo == null)
			return -1;

		if (cVoiceViewInfo.ID == null || cVoiceViewInfo.ID.length() == 0)
			return -1;
		
		int iIndex = -1;
		boolean bInsertedInArray = false;
		boolean bRemove = false;
		
		/* Get the index in the array of the field we are adding */
		int iCount = m_arrayFieldOrder.size();
		int iIndexToInsertFieldOrder = -1;
		
		// Matching is case-insensitive here, while the hash lookups in getLabel() and
		// contentValuesToVoiceViewInfo() are exact-case. A column missing from m_arrayFieldOrder
		// leaves this at -1, and the entry is dropped with a return of -1.
		for (int ii = 0; ii < iCount; ii++)
		{
			VoiceFieldInfo cVoiceFieldInfo = m_arrayFieldOrder.get(ii);
			
			if (cVoiceFieldInfo.ID.equalsIgnoreCase(cVoiceViewInfo.ID))
			{
				iIndexToInsertFieldOrder = ii;
				break;
			}
		}
		
		/* We must have a valid field to insert */
		if (iIndexToInsertFieldOrder >= 0)
		{
			/* Now go through the field order backwards and find the first field 
			 * already present in the list. Insert after it */
			int iArrayViewsCount = listVoiceViewInfo.size();
			// Walk the field order backwards from this field and insert just after the nearest
			// field already in the list. Example: with order prefix, firstName, middleName,
			// lastName and a list of [firstName, lastName], inserting middleName finds firstName
			// at position 0 and inserts at 1, giving [firstName, middleName, lastName].
			for (int ii = iIndexToInsertFieldOrder; ii >= 0 && !bInsertedInArray; ii--)
			{
				VoiceFieldInfo cVoiceFieldInfo = m_arrayFieldOrder.get(ii);
				
				/* Check to see if this field is present in the list and mark it for replacement if it is the same as this one */
				for (int jj = 0; jj < iArrayViewsCount; jj++)
				{
					if (listVoiceViewInfo.get(jj).ID.equalsIgnoreCase(cVoiceFieldInfo.ID))
					{
						if (cVoiceFieldInfo.ID.equalsIgnoreCase(cVoiceViewInfo.ID))
							bRemove = true;
						
						iIndex = jj + 1;
						bInsertedInArray = true;
						break;
					}
				}
			}
			
			/* If no items came before, just put it in the first position */
			if (iIndex < 0)
			{
				iIndex = 0;
				bInsertedInArray = true;
			}
		}
		
		if (bInsertedInArray)
		{
			if (bRemove)
			{
				listVoiceViewInfo.remove(iIndex);
				listVoiceViewInfo.add(iIndex, cVoiceViewInfo);
				return iIndex;
			}
			else
			{
				listVoiceViewInfo.add(iIndex, cVoiceViewInfo);
				return iIndex;
			}
		}
		
		return -1;
	}
	
	/**
	 * Retrieve the label for a field
	 * 
	 * @param sColumn
	 * @return
	 */
	private String getLabel(String sColumn)
	{
		if (m_hashIDToVoiceFieldInfo == null)
			return sColumn;
		
		VoiceFieldInfo cVoiceFieldInfo = m_hashIDToVoiceFieldInfo.get(sColumn);
		
		String sText = null;
		
		if (cVoiceFieldInfo != null)
			sText = cVoiceFieldInfo.Label;
		
		if (sText == null)
			sText = sColumn;
		
		return sText;
	}
	
	/**
	 * Get the label for the phone field
	 * @param iField
	 * @return
	 */
	private String getPhoneLabel(int iField)
	{
		return ContactViewActivity.getPhoneLabel(iField, null, getContext());
	}
	
	/**
	 * Get the label for the email field
	 * @param iField
	 * @return
	 */
	private String getEmailLabel(int iField)
	{
		return ContactViewActivity.getEmailLabel(iField, 1, getContext());
	}

	/**
	 * Get the label for the URL field
	 * @param iField
	 * @return
	 */
	private String getURLLabel(int iField)
	{
		return ContactViewActivity.getUrlLabel(iField, 1, getContext());
	}

	/**
	 * Get the label for the address field
	 * @param iField
	 * @return
	 */
	private String getAddressLabel(int iField)
	{
		return ContactViewActivity.getAddressLabel(iField, getContext());
	}
	
	/**
	 * Get the label for the custom field
	 * @param iField
	 * @return
	 */
	private String getCustomLabel(int iField)
	{
		// The field number indexes m_sUserLabels directly. With no labels, or a number outside the
		// array, the label is null.
		if (m_sUserLabels == null || iField < 0 || iField >= m_sUserLabels.length)
			return null;
		else
			return m_sUserLabels[iField];
	}
	
	/**
	 * Get the label for the IM field
	 * @param iField
	 * @return
	 */
	private String getIMLabel(int iField)
	{
		return ContactViewActivity.getIMChatLabel(iField, null, getContext());
	}
	
	/**
	 * Convert the saved semicolon deliminated list of categories to a display string.
	 * 
	 * @param sCategories The saved list of categories
	 * @return The re-formatted display string
	 */
	private String getCategoryDisplay(String sCategories)
	{
		if (sCategories == null)
			return null;
		
		if (sCategories.length() == 0)
			return "";
		
		/* Strip leading and trailing semicolons */
		while(sCategories.startsWith(";"))
			sCategories = sCategories.substring(1);
		while(sCategories.endsWith(";"))
			sCategories = sCategories.substring(0, sCategories.length() - 1);
		
		sCategories = sCategories.replace(";", ", ");
		
		return sCategories;
	}

	/**
	 * Delete a field and its view
	 * 
	 * @param iIndex The index of the entry to delete
	 */
	private void onDeleteField(final int iIndex)
	{
		if (m_listVoiceViewInfo == null || iIndex < 0 || iIndex >= m_listVoiceViewInfo.size())
			return;
		
		VoiceViewInfo cVoiceViewInfo = m_listVoiceViewInfo.get(iIndex);

		if (cVoiceViewInfo == null)
			return;
		
		VoiceTextView cVoiceTextView = getVoiceTextView(iIndex);

		/* If the view isn't there we sure can't do anything about it */
		if (cVoiceTextView == null)
			return;
			
		// Remove the view and the list entry at the same index so the two stay parallel, then
		// renumber only the views that shifted.
		removeView(cVoiceTextView);

		m_listVoiceViewInfo.remove(iIndex);
		
		// Drop the column from m_cValues too, so a later rebuild from it does not show it again.
		if (m_cValues != null)
			m_cValues.remove(cVoiceViewInfo.ID);
		
		renumberViews(iIndex);
		
		return;
	}
	
	/**
	 * Get the index that this VoiceTextView represents
	 * 
	 * @param cVoiceTextView
	 * @return
	 */
	private int getIndex(VoiceTextView cVoiceTextView)
	{
		// Returns -1 if the tag is not in the current list, for example after a reload built new
		// entries. Both callers reject -1.
		return m_listVoiceViewInfo.indexOf(cVoiceTextView.getTag());
	}
	
	/**
	 * Get the VoiceTextView from the LinearLayout that contains the views
	 * 
	 * @param iIndex
	 * @return
	 */
	private VoiceTextView getVoiceTextView(int iIndex)
	{
		if (iIndex < 0 || iIndex >= m_layoutVoiceViews.getChildCount())
			return null;

		VoiceTextView cVoiceTextView = (VoiceTextView) m_layoutVoiceViews.getChildAt(iIndex);
		
		return cVoiceTextView;
	}
	
	/**
	 * Remove a view from the linear layout after a field is deleted
	 * 
	 * @param cVoiceTextView
	 */
	private void removeView(VoiceTextView cVoiceTextView)
	{
		m_layoutVoiceViews.removeView(cVoiceTextView);
	}

	/**
	 * Re-number all of the views starting with the view at iStartingIndex
	 * @param iStartingIndex
	 */
	private void renumberViews(int iStartingIndex)
	{
		// When the last entry was deleted, the starting index equals the child count and nothing
		// needs renumbering.
		if (iStartingIndex < 0 || iStartingIndex >= m_layoutVoiceViews.getChildCount())
			return;

		int iCount = m_layoutVoiceViews.getChildCount();
		
		// After deleting index 2 of 5, the views now at 2 and 3 show 3 and 4.
		for(int iIndex = iStartingIndex; iIndex < iCount; iIndex++)
			((VoiceTextView) m_layoutVoiceViews.getChildAt(iIndex)).setNumber(iIndex + 1);
	}
	
	
	/**
	 * Speak the text of a field
	 * 
	 * @param iIndex The index of the entry to speak
	 */
	private void onTTSField(final int iIndex)
	{
		if (m_listVoiceViewInfo == null || iIndex < 0 || iIndex >= m_listVoiceViewInfo.size())
			return;
		
		if (App.m_cTTSHelper == null)
			return;
		
		VoiceViewInfo cVoiceViewInfo = m_listVoiceViewInfo.get(iIndex);

		if (cVoiceViewInfo == null)
			return;
		
		// Remember whether recognition was on, so onTTSComplete() resumes it only in that case.
		// Recognition is paused while the field is spoken.
		m_bResumeSpeechRecognitionOnTTSComplete = isListening();
		
		SpeechRecognition.pauseSpeechRecognition();
		
		App.m_cTTSHelper.setText(cVoiceViewInfo.Text, false);
		App.m_cTTSHelper.start();
	}
	
	@Override
	public void onTTSProgress(int iPercent, int iUtteranceId) {}
	
	@Override
	protected void setListening(boolean bListening)
	{
		super.setListening(bListening);
		
		updateListeningText();
	}
	
	/**
	 * Update the text displayed based on if we are listening or not and the current 
	 * update partial text or points if available.
	 */
	private void updateListeningText()
	{
		TextView textViewInProgressSpeech = (TextView) findViewById(R.id.textViewInProgressSpeech);
		if (isListening())
		{
			// While listening, show partial text followed by the points string when either exists,
			// otherwise the speak-now prompt. When not listening, show the tap-to-start prompt.
			if ((m_sPartialText != null && m_sPartialText.length() > 0) || m_iSpeechPoints > 0)
			{
				/* If we currently have a speech recognition, we need to display that */
				textViewInProgressSpeech.setText((m_sPartialText != null ? m_sPartialText : "") + speechPointsToString());
				textViewInProgressSpeech.setTextColor(getResources().getColor(R.color.partialtext_text));
			}
			else
			{
				textViewInProgressSpeech.setText(R.string.speak_now);
				textViewInProgressSpeech.setTextColor(getResources().getColor(R.color.partialtext_speaknow));
			}
		}
		else
		{
			textViewInProgressSpeech.setText(R.string.tap_to_start);
			textViewInProgressSpeech.setTextColor(getResources().getColor(R.color.partialtext_speaknow));
		}
		Log.d(TAG, "updateListeningText(" + textViewInProgressSpeech.getText().toString() + ")");
	}

	/**
	 * Deselect the selected view, otherwise toggle the listening state.
	 */
	private void onClickInProgressSpeech()
	{
		/* Check to see if a view is selected */
		if (m_cVoiceTextViewSelected != null)
		{
			// A tap while a field is selected only deselects it. Listening toggles on the next
			// tap.
			deselectVoiceTextView();
			return;
		}
		
		setListening(!isListening());
	}

	/**
	 * If the base class doesn't handle the result, parse it as a voice command
	 * and merge an add command into the current values.
	 * 
	 * @param sResult
	 */
	@Override
	protected boolean onSpeechResults(String sResult)
	{
		boolean bResult = super.onSpeechResults(sResult);
		
		Log.d(TAG, "onSpeechResults(" + sResult + ") " + bResult);
		
		// Act only on results the base class did not consume. The partial text is cleared because
		// the phrase is final.
		if (bResult == false)
		{
			m_sPartialText = null;
			updateListeningText();

			VoiceCommand cVoiceCommand = VoiceCommand.parse(sResult, false, m_iRecordType);
			
			// Only parsed commands whose action is 1 are turned into values and merged.
			if (cVoiceCommand != null && cVoiceCommand.getAction() == 1)
			{
				ContentValues cValues = m_cVoiceHelper.voiceCommandToValues(cVoiceCommand);
				
				if (cValues != null)
				{
					m_cVoiceHelper.mergeValues(m_iRecordType, m_cValues, cValues);
					
					loadContentValues(m_cValues);
				}
			}
		}
		
		return bResult;
	}
	
	/**
	 * Display the partial text if the base class doesn't handle it.
	 * 
	 * @param sPartialText
	 * @return The result of the base class
	 */
	@Override
	protected boolean onPartialSpeechResults(String sPartialText)
	{
		boolean bResult = super.onPartialSpeechResults(sPartialText);
	
		Log.d(TAG, "onPartialSpeechResults(" + sPartialText + ")");

		if (bResult == false)
		{
			// Partial text is shown only when the base class did not handle it.
			m_sPartialText = sPartialText;	
			updateListeningText();
		}
		
		return bResult;
	}
	
	/**
	 * Create a string of random characters on the size of iSpeechPoints
	 * @return
	 */
	protected String speechPointsToString()
	{
		int iSpeechPoints = m_iSpeechPoints;
		String sMaxString = ".:-";
		int iMaxStringSize = sMaxString.length();
		
		// The fixed seed gives the same characters for the same count on every call.
		Random cRandom = new Random(12398712L);
		String sResult = "";
		
		// Each point adds five characters from ".:-", with single spaces between groups. For
		// example, 2 points give 11 characters and 0 points give "".
		for (int ii = 0; ii < iSpeechPoints; ii++)
		{
			if (sResult.length() > 0)
				sResult = sResult + " ";
			
			for(int jj=0; jj < 5; jj++)
				sResult = sResult + sMaxString.charAt(cRandom.nextInt(iMaxStringSize));
		}
		
		return sResult;
	}

	/**
	 * Update the speech points and then update the partial text label
	 * @param iSpeechPoints
	 */
	@Override
	protected void onSpeechPoints(int iSpeechPoints)
	{
		Log.d(TAG, "onSpeechPoints(" + iSpeechPoints + ")");
		
		m_iSpeechPoints = iSpeechPoints;
		
		updateListeningText();
	}
	
	/**
	 * Resume speech recognition if it was active before text to speech started
	 */
	@Override
	public void onTTSComplete() 
	{
		// Resume 200 ms after speech ends rather than at once.
		m_handler.postDelayed(new Runnable()
		{
			@Override
			public void run() 
			{
				// This flag is only set by onTTSField().
				if (m_bResumeSpeechRecognitionOnTTSComplete)
					SpeechRecognition.resumeSpeechRecognition();
			}
		}, 200);
	}
	
	/**
	 * Handle clicks to the voice text view.
	 * @param cVoiceTextView
	 */
	private void onVoiceTextViewClicked(VoiceTextView cVoiceTextView)
	{
		selectVoiceTextView(cVoiceTextView);
		scrollIntoView(cVoiceTextView);
	}
	
	/**
	 * Deselect the currently selected VoiceTextView if there is one
	 */
	private void deselectVoiceTextView()
	{
		if (m_cVoiceTextViewSelected != null)
		{
			m_cVoiceTextViewSelected.setEditMode(false);
			m_cVoiceTextViewSelected.setSelected(false);
			m_cVoiceTextViewSelected = null;
			
			((VoiceScrollView) findViewById(R.id.scrollViewDisplay)).setSupressScroll(null);
		}
	}

	/**
	 * Select a new VoiceTextView and if another one is selected, then unselect it 
	 * @param cVoiceTextView
	 */
	private void selectVoiceTextView(VoiceTextView cVoiceTextView)
	{
		// Deselect first, so that at most one view is in edit mode and selected.
		deselectVoiceTextView();
		
		cVoiceTextView.setEditMode(true);
		cVoiceTextView.setWordMode(1);
		cVoiceTextView.setSelected(true);
		
		m_cVoiceTextViewSelected = cVoiceTextView;
		
		// Scroll suppression is set only for a view shorter than the main layout.
		// deselectVoiceTextView() clears it again.
		if (cVoiceTextView.getMeasuredHeight() < findViewById(R.id.relativeLayoutMain).getMeasuredHeight())
		{
			((VoiceScrollView) findViewById(R.id.scrollViewDisplay)).setSupressScroll(cVoiceTextView);
		}
	}
	
	@Override
	protected boolean onBack()
	{
		// The first back press only deselects the selected field. super.onBack() runs on the next
		// press.
		if (m_cVoiceTextViewSelected != null)
		{
			deselectVoiceTextView();
			return false;
		}
		
		return super.onBack();
	}
	
	/**
	 * Call scrollIntoView(cVoiceTextView, true, 0)
	 *  
	 * @param cVoiceTextView
	 */
	protected void scrollIntoView(VoiceTextView cVoiceTextView)
	{
		scrollIntoView(cVoiceTextView, true, 0);
	}
	
	/**
	 * Scroll the scroll view to the bottom of the entry
	 * @param cVoiceTextView
	 * @param bSmooth
	 * @param iDelay
	 */
	protected void scrollIntoView(final VoiceTextView cVoiceTextView, final boolean bSmooth, int iDelay)
	{
		final ScrollView scrollView = (ScrollView)findViewById(R.id.scrollViewDisplay);		

		if (cVoiceTextView != null)
			m_handler.postDelayed(new Runnable() 
			{
				@Override
				public void run() 
				{
					/* If we haven't been measured yet, try again */
					if (scrollView.getMeasuredHeight() == 0)
					{
						scrollIntoView(cVoiceTextView, bSmooth, 100);
						return;
					}
					
					/* If we are already scrolled to the end of the view and its end is showing, don't do anything */
					if (cVoiceTextView.getBottom() >= scrollView.getScrollY() &&
						cVoiceTextView.getBottom() <= (scrollView.getScrollY() + scrollView.getMeasuredHeight()) &&
						(cVoiceTextView.getTop() >= scrollView.getScrollY() || (cVoiceTextView.getMeasuredHeight() >= scrollView.getMeasuredHeight())))
					{
						Log.d(TAG, "scrollIntoView() already at bottom of view");
					}
					else
					{
						Log.d(TAG, "scrollIntoView() scrolling bottom into view");
						
						int iScrollTo = 0;
						
						/* If the view is above the visible area and fits, then scroll to its top */
						if (cVoiceTextView.getBottom() < scrollView.getScrollY() &&
							scrollView.getMeasuredHeight() > cVoiceTextView.getHeight())
							iScrollTo = cVoiceTextView.getTop();
						else
						{
							/* Scroll so the bottom of the view is visible */
							iScrollTo = cVoiceTextView.getBottom() - scrollView.getMeasuredHeight();
						}
						
						if (bSmooth)
							scrollView.smoothScrollTo(0, iScrollTo);
						else
							scrollView.scrollTo(0, iScrollTo);
					}
				}
			}, iDelay);
	}
}
