package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.options.DisplaySize;

import java.util.ArrayList;

/** A custom control which displays the label, and current selection along with a Spinner.
 * The spinner has its own onItemSelectedListener which gets called first. Then after that 
 * the SettingsSpinner control calls the listener set with setOnItemSelectedListener.
 * Note that technically the SettingsSpinner is not a spinner control. 
 *
 */
public class SettingsSpinner extends RelativeLayout
{
	private TextView                      m_textLabel              = null;
	private TextView                      m_textSelection          = null;
	private TextView                      m_textExtraLine          = null;
	private Spinner                       m_spinner                = null;
	private ArrayAdapter<Object>          m_adapter                = null;
	private MultiLineSpinnerAdapter       m_adapterMultiLine       = null;
	private AdapterView.OnItemSelectedListener m_onItemSelectedListener = null;
	private int	                          m_iThemeID               = 0;
	private int                           m_iDropDownViewResource  = android.R.layout.simple_spinner_dropdown_item;
	private boolean                       m_bWasClicked            = false;
	private View.OnClickListener          m_clickOnClick           = null;
	
	public SettingsSpinner(Context context) 
	{
		super(context);
		initialize(context, null, 0);
	}
	
    public SettingsSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context, attrs, 0);
	}
	
    public SettingsSpinner(Context context, AttributeSet attrs,  int defStyle) 
    { 
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle); 
    }

    public void setSelection(Object oObject)
	{
		int i;
		
		int iCount = getCount();
		for(i=0; i<iCount; i++)
		{
			// Matches by reference, not equals(); the first match wins. If nothing matches, the
			// current selection is left unchanged.
			if(getItemObject(i) == oObject)
			{
				m_spinner.setSelection(i);
				break;
			}
		}
	}
	
	public void setSelection(int position)
	{
		m_spinner.setSelection(position);
	}
	
	public int getSelectedItemPosition()
	{
		return m_spinner.getSelectedItemPosition();
	}
	
	public Object getSelectedItem()
	{
		return m_spinner.getSelectedItem();
	}
	
	public int getCount()
	{
		return m_spinner.getCount();
	}
	
	public Object getItemAtPosition(int position)
	{
		return m_spinner.getItemAtPosition(position);
	}
	
	public void fillSpinner(Context context, Object aElements[])
	{
		Utility.fillSpinner(m_spinner, context, aElements);
	}
	
	/** Set the enabled state of this control
	 * @param bEnabled Enabled state of this control
	 */
	@Override
	public void setEnabled(boolean bEnabled)
	{
		// Call base class implementation
		super.setEnabled(bEnabled);
		
		// Set text color based on enable state
		int iColor;
		
		if(bEnabled == true)
		{
			// The context must be a BaseActivity. The white theme gets black text, any other theme
			// gets white, and disabled text is gray.
			if(((BaseActivity)getContext()).m_iThemeID == R.style.CLTheme_White)
				iColor = Color.BLACK;
			else
				iColor = Color.WHITE;
		}
		else
			iColor = Color.GRAY;
		m_textLabel.setTextColor(iColor);
		m_textSelection.setTextColor(iColor);
		m_textExtraLine.setTextColor(iColor);
	}
	
	/** Add an option for the spinner to use
	 * @param sName Name to be used. This name will appear in the control and needs to be translated in any way
	 * @param id The ID for this option, use this value with setOption and getOption instead of by index
	 */
	public void addOption(String sName, long id)
	{
		// Only one adapter is active at a time. After setMultiLineMode(true) m_adapter is null, so
		// new options go to the multi-line list.
		if(m_adapter != null)
			m_adapter.add(new Option(sName, id));
		else if(m_adapterMultiLine != null)
			m_adapterMultiLine.add(new Option(sName, id));
	}
	
	/** Add an option for the spinner to use
	 * @param sName Name to be used. This name will appear in the control and needs to be translated in any way
	 * @param id The ID for this option, use this value with setOption and getOption instead of by index
	 * @param cFont Font to be used when displayed
	 */
	public void addOption(String sName, long id, Typeface cFont)
	{
		if(m_adapter != null)
			m_adapter.add(new Option(sName, id, cFont));
		else if(m_adapterMultiLine != null)
			m_adapterMultiLine.add(new Option(sName, id, cFont));
	}
	
	/** Add an option for the spinner to use
	 * @param sName Name to be used. This name will appear in the control and needs to be translated in any way
	 * @param sDescription Description to be displayed below the option in the expanded spinner control (i.e. when user clicks on the spinner). Set to null if there's no description
	 * @param id The ID for this option, use this value with setOption and getOption instead of by index
	 */
	public void addOption(String sName, String sDescription, long id)
	{
		if(m_adapter != null)
			m_adapter.add(new Option(sName, sDescription, id));
		else if(m_adapterMultiLine != null)
			m_adapterMultiLine.add(new Option(sName, sDescription, id));
	}

	/** Add an option for the spinner to use
	 * @param sName Name to be used. This name will appear in the control and needs to be translated in any way
	 * @param sDescription Description to be displayed below the option in the expanded spinner control (i.e. when user clicks on the spinner). Set to null if there's no description
	 * @param sExtraLine Extra line of text to be displayed only in the closed spinner text area. Set to null if there's no extra line of info
	 * @param id The ID for this option, use this value with setOption and getOption instead of by index
	 */
	public void addOption(String sName, String sDescription, String sExtraLine, long id)
	{
		if(m_adapter != null)
			m_adapter.add(new Option(sName, sDescription, sExtraLine, id));
		else if(m_adapterMultiLine != null)
			m_adapterMultiLine.add(new Option(sName, sDescription, sExtraLine, id));
	}
	
	public void addOption(Object oValue)
	{
		// The ID is always 0 here, so these options must be looked up with setOptionByObject, not
		// setOption.
		if(m_adapter != null)
			m_adapter.add(new Option(oValue.toString(), 0, oValue));
		else if(m_adapterMultiLine != null)
			m_adapterMultiLine.add(new Option(oValue.toString(), 0, oValue));
	}
	
	public void addOption(String sText, Object oValue)
	{
		if(m_adapter != null)
			m_adapter.add(new Option(sText, 0, oValue));
		else if(m_adapterMultiLine != null)
			m_adapterMultiLine.add(new Option(sText, 0, oValue));
	}
	
	/** Clears all options from the spinner control
	 */
	public void clearOptions()
	{
		if(m_adapter != null)
			m_adapter.clear();
		else if(m_adapterMultiLine != null)
			m_adapterMultiLine.clear();
	}
	
	public void addDisplayOptions(Context context)
	{
		// The entries are listed in the order 2, 1, 3, and each ID is the size value passed to
		// getDisplaySizeName.
		addOption(DisplaySize.getDisplaySizeName(getContext(), 2),    2);
		addOption(DisplaySize.getDisplaySizeName(getContext(), 1),    1);
		addOption(DisplaySize.getDisplaySizeName(getContext(), 3),    3);
	}
	
	/** Set the selection based on the specified option's user supplied ID.
	 * If no option has this ID then the first option is selected.
	 * @param id User supplied ID for the option to be selected.
	 */
	public void setOption(long id)
	{
		// The control found the option, this variable indicates success
		boolean bItemIndexFound = false;

		// Walk through all the options looking for the index matching the id
		int iCount = m_spinner.getCount();
		// Every item must be an Option for the cast below. With duplicate IDs the first match
		// wins. If nothing matches, position 0 is selected, so an unknown ID silently selects the
		// first entry.
		for(int i=0; i<iCount; i++)
		{
			// Get the option at this position
			Option option = (Option)m_spinner.getItemAtPosition(i);
			
			// Compare the id for this option
			if(option.m_id == id)
			{
				m_spinner.setSelection(i);
				bItemIndexFound = true;
				
				break;
			}
		}

		// If the control didn't find the requested option then select the first one
		if(bItemIndexFound == false && iCount > 0)
			m_spinner.setSelection(0);
	}

	public void setOptionByObject(Object oValue)
	{
		boolean bIsString = oValue instanceof java.lang.String;
		
		// The control found the option, this variable indicates success
		boolean bItemIndexFound = false;

		// Walk through all the options looking for the index matching the object
		int iCount = m_spinner.getCount();
		// Strings match by value; any other object matches only by identity.
		for(int i=0; i<iCount; i++)
		{
			// Get the option at this position
			Option option = (Option)m_spinner.getItemAtPosition(i);
			
			// Compare the object for this option
			if(option.m_oObject == oValue || (bIsString && ((String)oValue).equals((String)option.m_oObject) == true))
			{
				m_spinner.setSelection(i);
				bItemIndexFound = true;
				
				break;
			}
		}

		// If the control didn't find the requested option then select the first one
		if(bItemIndexFound == false && iCount > 0)
			m_spinner.setSelection(0);
	}
	
	public long getSelectedItemLong()
	{
		Option option = (Option)m_spinner.getSelectedItem();
		
		if(option != null)
			return option.m_id;
		
		// Returns 0 when nothing is selected, which looks the same as an option whose ID is 0.
		// That includes every option added through addOption(Object) or addOption(String, Object).
		return 0;
	}
	
	public long getItemLong(int iIndex)
	{
		Option option = (Option)m_spinner.getItemAtPosition(iIndex);
		
		return option.m_id;
	}
	
	public Object getSelectedItemObject()
	{
		Option option = null;
		
		if(m_spinner != null)
		{
			option = (Option)m_spinner.getSelectedItem();
			if(option != null)
				return option.m_oObject;
		}
		
		return null;
	}
	
	public Object getItemObject(int iIndex)
	{
		Option option = (Option)m_spinner.getItemAtPosition(iIndex);
		
		return option.m_oObject;
	}
	
	private void initialize(Context context, AttributeSet attrs, int defStyle) 
	{
		// Without XML attributes the styled values fall back to their defaults.
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingsSpinner);
		LayoutInflater.from(context).inflate(R.layout.settings_spinner, this, true);

		m_textLabel     = (TextView)findViewById(R.id.TextLabelId);
		m_textSelection = (TextView)findViewById(R.id.TextSelectionId);
		m_textExtraLine = (TextView)findViewById(R.id.TextExtraLine);
		m_spinner       = (Spinner)findViewById(R.id.SpinnerId);
		
		if (attrs != null)
			attrs.getAttributeValue("android", "tag");
		// The label comes from the view's tag when one is set, otherwise from the first
		// SettingsSpinner styleable attribute.
		String strLabel = (String)getTag();
		if(strLabel == null)
			strLabel = a.getString(0);
		
		m_textLabel.setText(strLabel);
		m_spinner.setPrompt(strLabel);
		
		// The adapter gets m_iThemeID as it is at construction time (0); a later setTheme changes
		// only the multi-line adapter.
		m_adapter = new SettingsSpinnerArrayAdapter<Object>(context, android.R.layout.simple_spinner_item, m_iThemeID);
		m_adapter.setDropDownViewResource(m_iDropDownViewResource);
		// setDropDownViewTheme exists only from API 23, which is why setAdapterTheme is marked for
		// that level.
		if(App.GetSdkVersion() >= 23)
			setAdapterTheme(m_adapter);
		m_spinner.setAdapter(m_adapter);
		
		// Do not play a sound when the spinner opens up
		m_spinner.setSoundEffectsEnabled(false);
		
		// Give the control a border
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selected_background));
		// Padding is in raw pixels, so its size on screen varies with display density.
		setPadding(0, 10, 10, 10);
		
		// super is used because this class's setOnClickListener only stores the caller's listener,
		// which runs after the spinner opens.
		super.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Set before performClick so that an onItemSelected handler can check
					// wasClicked(); nothing in this class resets it to false.
					m_bWasClicked = true;
					m_spinner.performClick();
					
					if(m_clickOnClick != null)
						m_clickOnClick.onClick(v);
				}
			}
		);
		
		// Listener to update the display when the spinner item is selected
		m_spinner.setOnItemSelectedListener(
			new AdapterView.OnItemSelectedListener()
			{
			    @Override
			    public void onItemSelected(AdapterView<?> av, View v, int iPosition, long lID)
			    {
			    	// The caller's listener runs before updateDisplay, so during that call the
			    	// selection text still shows the previous item.
			    	if(m_onItemSelectedListener != null)
			    		m_onItemSelectedListener.onItemSelected(av, v, iPosition, lID);
			    	
			    	updateDisplay();
			    }
			    
			    @Override
			    public void onNothingSelected(AdapterView<?> av)
			    {
			    	if(m_onItemSelectedListener != null)
			    		m_onItemSelectedListener.onNothingSelected(av);
			    }
			}
		);
		
		// If we're in edit mode then skip the font change
		if(isInEditMode() == false)
		{
			BaseActivity.updateFont(m_textLabel);
			BaseActivity.updateFont(m_textSelection);
			BaseActivity.updateFont(m_textExtraLine);
		}
	}
	
	/** Set the listener to be called when a item is selected from the spinner control
	 * @param listener The OnItemSelectedListener to be set
	 */
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener)
	{
		m_onItemSelectedListener = listener;
	}
	
	/** Set the spinner to use multiline or not
	 * @param bMultiLineMode True if the spinner should be in multi line mode
	 * @note If you want to switch back to single line mode then you'll have to repopulate the list
	 */
	public void setMultiLineMode(boolean bMultiLineMode)
	{
		// Turning multi-line mode on needs m_adapter to still be set. A second call with true
		// finds it null. Passing false changes nothing.
		ArrayList<Option> options = new ArrayList<Option>();
		
		if(bMultiLineMode == true)
		{
			// Create the new multiline adapater
			m_adapterMultiLine = new MultiLineSpinnerAdapter(getContext(), m_iThemeID);
			
			// Read all of the existing options info the multiline adapter
			int iCount = m_adapter.getCount();
			// The options are copied out before m_adapter is cleared; after that, the old
			// adapter's contents can no longer be reached.
			for(int i = 0; i < iCount; i++)
				options.add((Option)m_adapter.getItem(i));
			m_adapterMultiLine.setOptions(options);
			
			// No longer need the old adapter
			m_adapter = null;
			
			// Set the new multiline adapter as active
			m_spinner.setAdapter(m_adapterMultiLine);
		}
	}
	
	/** Set the theme ID to be used for the drop down view
	 * @param iThemeID The ID of the theme. For example: R.style.CLTheme_White
	 */
	public void setTheme(int iThemeID)
	{
		m_iThemeID = iThemeID;
		
		// The array adapter keeps the theme it was created with; only the multi-line adapter sees
		// the change.
		if(m_adapterMultiLine != null)
			m_adapterMultiLine.m_iThemeID = m_iThemeID;
	}
	
	/** Set the spinner control drop down view resource
	 * @param iResourceID The resource ID to be used
	 */
	public void setDropDownViewResource(int iResourceID)
	{
		m_iDropDownViewResource = iResourceID;
		
		// This affects only the array adapter. The multi-line adapter always uses its own
		// m_iDropDownResourceID.
		if(m_adapter != null)
			m_adapter.setDropDownViewResource(m_iDropDownViewResource);
	}
	
	/** Call this anytime you insert or define new options for the control
	 */
	public void notifyDataSetChanged()
	{
		// The active adapter is notified here; updateDisplay refreshes the closed text either
		// way.
		if(m_adapter != null)
			m_adapter.notifyDataSetChanged();
		else if(m_adapterMultiLine != null)
			m_adapterMultiLine.notifyDataSetChanged();
		
		updateDisplay();
	}
	
	/** Update the selected item display, and other related changes
	 */
	public void updateDisplay()
	{
		Option option;
		
		// With an empty list getSelectedItem returns null and the selection text is cleared.
		Object oValue = m_spinner.getSelectedItem();
		
		// Update the text display based on the selected item
		m_textSelection.setText(oValue != null ? oValue.toString() : "");
		
		// For items that are not an Option, the extra line's visibility is left as it was.
		if(oValue instanceof Option)
			option = (Option)oValue;
		else
			option = null;

		if(option != null)
		{
			// A null or empty extra line hides the view completely (GONE), so it takes no space.
			if(option.m_sExtraLine != null && option.m_sExtraLine.length() > 0)
			{
				m_textExtraLine.setText(option.m_sExtraLine);
				m_textExtraLine.setVisibility(View.VISIBLE);
			}
			else
				m_textExtraLine.setVisibility(View.GONE);
		}
	}
	
	/** Returns true if the view was custom clicked. This should be called in the
	 * 	onItemSelected event of the spinner.
	 * @return true if the view was custom clicked
	 */
	public boolean wasClicked()
	{
		return m_bWasClicked;
	}
	
	/** Set the listener called after the control is clicked and the spinner is opened
	 * @param listener The OnClickListener to be set
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener)
	{
		m_clickOnClick = listener;
	}
	
	/**
	 * An inner, non-static class, so each Option needs an enclosing SettingsSpinner instance.
	 */
	public class Option
	{
		public String m_sName        = null;
		public String m_sDescription = null;
		public String m_sExtraLine   = null;
		public long   m_id           = 0;
		public Object m_oObject      = null;
		public Typeface m_cFont      = null;
		public String m_sNameOverride = null;
		
		public Option(String sName, long id)
		{
			m_sName        = sName;
			m_id           = id;
		}
		
		public Option(String sName, long id, Typeface cFont)
		{
			m_sName        = sName;
			m_id           = id;
			m_cFont        = cFont;
		}
		
		public Option(String sName, long id, Object oValue)
		{
			m_sName        = sName;
			m_id           = id;
			m_oObject      = oValue;
		}
		
		public Option(String sName, String sDescription, long id)
		{
			m_sName        = sName;
			m_sDescription = sDescription;
			m_id           = id;
		}
		
		public Option(String sName, String sDescription, String sExtraLine, long id)
		{
			m_sName        = sName;
			m_sDescription = sDescription;
			m_sExtraLine   = sExtraLine;
			m_id           = id;
		}
		
		@Override
		public String toString()
		{
			// A non-empty override replaces the name wherever toString is used, including the
			// closed selection text and the array adapter's rows.
			if(m_sNameOverride != null && m_sNameOverride.length() > 0)
				return m_sNameOverride;
			else
				return m_sName;
		}
	}
	
	public static class MultiLineSpinnerAdapter extends BaseAdapter
	{
		public int        m_iTextViewResourceID = android.R.layout.simple_spinner_item;
		public int        m_iDropDownResourceID = android.R.layout.simple_list_item_2;
		protected Context m_cContext            = null;

	    /**
	     * Stays null until setOptions is called; add() needs the list to be set.
	     */
	    protected ArrayList<Option> m_cOptions = null;
	    
	    protected int   m_iSelectedItemIndex   = -1;
	    
	    protected int	 m_iThemeID            = 0;
	    
	    public MultiLineSpinnerAdapter(Context context, int iThemeID)
	    {
	    	m_cContext      = context;
	    	
	    	m_iThemeID = iThemeID;
	    }
	    
	    public void setOptions(ArrayList<Option> aOptions)
	    {
	    	m_cOptions = aOptions;
	    }
	    
	    /** Clear all the current options
	     */
	    public void clear()
	    {
	    	if(m_cOptions != null)
	    		m_cOptions.clear();
	    }
	    
	    @Override
	    public View getDropDownView(int iPosition, View convertView, ViewGroup parent)
	    {
	    	View viewItem = null;
	    	
			if(convertView == null || convertView.getId() != m_iDropDownResourceID)
				viewItem = View.inflate(m_cContext, m_iDropDownResourceID, null);
			
			// The name goes on the first line and the description on the second; a null
			// description leaves the second line empty.
			Option o = (Option)getItem( iPosition );
			TextView text1 = (TextView)viewItem.findViewById(android.R.id.text1);
			TextView text2 = (TextView)viewItem.findViewById(android.R.id.text2);
			if(o != null && text2 != null && text1 != null)
			{
				text1.setText(o.m_sName);
				text2.setText(o.m_sDescription);
			}
			
			// Using a larger font size to make the spinner a bit bigger
			text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			text2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			
			if(viewItem instanceof ViewGroup)
				BaseActivity.updateAllFonts((ViewGroup)viewItem);
			else if(viewItem instanceof TextView)
				BaseActivity.updateFont((TextView)viewItem);
			
			return viewItem;
	    }

	    
	    @Override
	    public int getCount()
	    {
	        if(m_cOptions != null)
	            return m_cOptions.size();
	        else
	            return 0;
	    }

	    @Override
	    public Object getItem(int iPosition)
	    {
	        // An index past the end returns null; a negative index still reaches ArrayList.get.
	        if(m_cOptions != null && iPosition < m_cOptions.size())
	            return m_cOptions.get(iPosition);
	        else
	            return null;
	    }

	    @Override
	    public long getItemId(int iPosition)
	    {
	        // The ID is the position, so the lID passed to onItemSelected equals iPosition in
	        // multi-line mode.
	        return iPosition;
	    }

	    @Override
	    public View getView(int iPosition, View convertView, ViewGroup parent)
	    {
	    	View viewItem = null;
	    	
			if(convertView == null || convertView.getId() != m_iTextViewResourceID)
				viewItem = View.inflate(m_cContext, m_iTextViewResourceID, null);
			
			Option o = (Option)getItem( iPosition );
			((TextView)viewItem.findViewById(android.R.id.text1)).setText(o.m_sName);
			
			// Remember the selected item
	    	m_iSelectedItemIndex = iPosition;
			
			if(viewItem instanceof ViewGroup)
				BaseActivity.updateAllFonts((ViewGroup)viewItem);
			else if(viewItem instanceof TextView)
				BaseActivity.updateFont((TextView)viewItem);
			
	        return viewItem;
	    }

	    /** Add a spinner option.
	     * @param o The option to add
	     */
	    public void add(Option o)
	    {
	    	m_cOptions.add(o);
	    }
	}
	
	public static class SettingsSpinnerArrayAdapter<T> extends ArrayAdapter<T>
	{
		private int m_iThemeID = R.style.CLTheme_White;
		
		public SettingsSpinnerArrayAdapter(Context context, int textViewResourceId, int iThemeID)
		{
			super(context, textViewResourceId);
			
			m_iThemeID = iThemeID;
		}
		
		@Override
		public View getDropDownView(int iPosition, View convertView, ViewGroup parent)
		{
			 View view = super.getDropDownView(iPosition, convertView, parent);
			 
				// Set the text style for all controls
				if(view instanceof ViewGroup)
					BaseActivity.updateAllFonts((ViewGroup)view);
				else if(view instanceof TextView)
					BaseActivity.updateFont((TextView)view);
			 
				// If the item in the list is a custom typeface option then set the font for that particular item too
				Object oObject = getItem(iPosition);
				// A custom typeface is applied only to drop-down rows; getView below leaves the
				// closed view in the default font.
				if(oObject instanceof SettingsSpinner.Option)
				{
					SettingsSpinner.Option option = (SettingsSpinner.Option)oObject;
					if(option.m_cFont != null)
					{
						View viewText1 = view.findViewById(android.R.id.text1);
						if(viewText1 != null && viewText1 instanceof TextView)
							((TextView)viewText1).setTypeface(option.m_cFont);
						else if(viewText1 != null && viewText1 instanceof CheckedTextView)
							((CheckedTextView)viewText1).setTypeface(option.m_cFont);
					}
				}
			 
			 return view;
		}
		
		@Override
		public View getView(int iPosition, View convertView, ViewGroup parent)
		{
			View view = super.getView(iPosition, convertView, parent);
			
			// Set the text style for all controls
			if(view instanceof ViewGroup)
				BaseActivity.updateAllFonts((ViewGroup)view);
			else if(view instanceof TextView)
				BaseActivity.updateFont((TextView)view);
			
			return view;
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	protected void setAdapterTheme(ArrayAdapter<Object> adapter)
	{
		adapter.setDropDownViewTheme(getContext().getTheme());
	}
}
