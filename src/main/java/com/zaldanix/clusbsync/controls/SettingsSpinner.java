/*
 * A settings row that shows a label, the current choice and an optional extra line, and opens a
 * Spinner when the row is tapped. Each entry is an Option holding a display name, description,
 * extra line, numeric id, payload object and font. The Options live in one active adapter: the
 * ArrayAdapter subclass built in initialize, or the two-line BaseAdapter that
 * setMultiLineMode(true) puts in its place. A selection calls the caller's listener and then
 * updateDisplay, which copies the selected Option's text into the row's own text views. Lookups by
 * id or payload scan every position, and setOption and setOptionByObject fall back to position 0
 * when nothing matches.
 */
package com.zaldanix.clusbsync.controls;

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

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.options.DisplaySize;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsSpinner extends RelativeLayout
{
	/**
	 * The three text views and the spinner are looked up in initialize right after inflating the
	 * row layout; every accessor below assumes they are non-null.
	 */
	private TextView m_textLabel;
	private TextView m_textSelection;
	private TextView m_textExtraLine;
	private Spinner m_spinner;
	/**
	 * At most one adapter is active: m_adapter from initialize, or m_adapterMultiLine once
	 * setMultiLineMode(true) has set m_adapter to null; the add, insert and clear methods try
	 * m_adapter first.
	 */
	private ArrayAdapter<Object> m_adapter;
	private MultiLineSpinnerAdapter m_adapterMultiLine;
	/**
	 * The caller's selection listener; the internal spinner listener calls it before refreshing
	 * the row text.
	 */
	private AdapterView.OnItemSelectedListener m_onItemSelectedListener;
	private int m_iThemeID;
	/**
	 * The drop-down layout for m_adapter; the constructors set it before initialize, which reads
	 * it.
	 */
	private int m_iDropDownViewResource;
	/**
	 * Kept here because the overridden setOnClickListener only stores it; the layout's own click
	 * slot holds the internal handler that opens the spinner.
	 */
	private OnClickListener m_clickOnClick;
	/**
	 * Set on the first tap of the row; nothing in this class sets it back to false.
	 */
	private boolean m_bWasClicked;
	
    /**
     * One spinner entry; its toString is the text the array adapter draws and the text
     * updateDisplay copies into the selection view.
     */
    public static class Option  {
        public String m_sName;
        public String m_sDescription;
        public String m_sExtraLine;
        public long m_id;
        public Object m_oObject;
        public Typeface m_cFont;
        /**
         * No constructor sets this, so callers assign it directly; a non-empty value replaces
         * m_sName only in toString.
         */
        public String m_sNameOverride;
  
        /**
         * Each constructor sets all seven fields, leaving the ones it does not take as null.
         */
        public Option(String name, long id) {
            m_sName = name;
            m_sDescription = null;
            m_sExtraLine = null;
            m_id = id;
            m_oObject = null;
            m_cFont = null;
            m_sNameOverride = null;
        }

        public Option(String name, long id, Typeface font) {
            m_sName = name;
            m_sDescription = null;
            m_sExtraLine = null;
            m_id = id;
            m_oObject = null;
            m_sNameOverride = null;
            m_cFont = font;
        }

        public Option(String name, long id, Object object) {
            m_sName = name;
            m_sDescription = null;
            m_sExtraLine = null;
            m_id = id;
            m_oObject = object;
            m_cFont = null;
            m_sNameOverride = null;
        }

        public Option(String name, String description, long id) {
            m_sName = name;
            m_sDescription = description;
            m_sExtraLine = null;
            m_id = id;
            m_oObject = null;
            m_cFont = null;
            m_sNameOverride = null;
        }

        public Option(String name, String description, String extraLine, long id) {
            m_sName = name;
            m_sDescription = description;
            m_sExtraLine = extraLine;
            m_id = id;
            m_oObject = null;
            m_cFont = null;
            m_sNameOverride = null;
        }

        @Override
        public String toString() {
            // An empty override counts as absent: with name "Large" and override "", this returns
            // "Large".
            if (m_sNameOverride != null && m_sNameOverride.length() > 0) {
                return m_sNameOverride;
            } else {
                return m_sName;
            }
        }
    }
    
    /**
     * ArrayAdapter that applies the app fonts from BaseActivity to every row it builds, plus any
     * per-option font in the drop-down list.
     */
    public static class SettingsSpinnerArrayAdapter<T> extends ArrayAdapter<T>
    {
        private int m_iThemeID = 0;

        public SettingsSpinnerArrayAdapter(Context context, int textViewResourceId, int themeID) {
            super(context, textViewResourceId);
            m_iThemeID = themeID;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            // The superclass inflates or reuses the row and fills it with the item's toString
            // text; the fonts are applied afterwards.
            View v = super.getDropDownView(position, convertView, parent);
            
            if (v instanceof ViewGroup) {
                BaseActivity.updateAllFonts((ViewGroup) v);
            } else if (v instanceof TextView) {
                BaseActivity.updateFont((TextView)v);
            }
            // This runs after updateAllFonts, so an Option's own font overrides the app font, but
            // only on the android.R.id.text1 view.
            Object selectedObject = getItem(position);
            if(selectedObject instanceof Option) {
                Option option = (Option)selectedObject;
                if (option.m_cFont != null) {
                    View view = v.findViewById(android.R.id.text1);
                    
                    if (view != null && view instanceof TextView) {
                        ((TextView)view).setTypeface(option.m_cFont);
                    } else if (view != null && view instanceof CheckedTextView) {
                        ((CheckedTextView)view).setTypeface(option.m_cFont);
                    }
                }
            }

            return v;
        }

        @Override
        public  View getView(int position, View convertView, ViewGroup parent)
        {
            // The closed spinner view gets only the app fonts, so a per-option font shows only in
            // the drop-down list.
            View v = super.getView(position, convertView, parent);
            
            if (v instanceof ViewGroup) {
                BaseActivity.updateAllFonts((ViewGroup) v);
            } else if (v instanceof TextView) {
                BaseActivity.updateFont((TextView)v);
            }

            return v;
        }
    }
    
    /**
     * Adapter over a list of Options that draws the name alone in the closed view and the name
     * above the description in a two-line drop-down row.
     */
    public static class MultiLineSpinnerAdapter extends BaseAdapter {
        public int m_iTextViewResourceID = android.R.layout.simple_spinner_item;
        public int m_iDropDownResourceID = android.R.layout.simple_list_item_2;
        
        /**
         * Stays null until setOptions; getCount, getItem and clear handle null, but add and insert
         * use it directly, so setOptions must come first.
         */
        protected ArrayList<Option> m_cOptions  = null;
        /**
         * Updated by getView to the last position it drew.
         */
        protected int m_iSelectedItemIndex      = -1;
        protected Context m_cContext            = null;
        protected int m_iThemeID;
        
        public MultiLineSpinnerAdapter(Context context, int iThemeID) {
            m_cContext = context;
            m_iThemeID = iThemeID;
        }
        
        /**
         * The caller's list is kept, not copied, so later add, insert and clear change that same
         * list.
         */
        public void setOptions(ArrayList<Option> options) {
            m_cOptions = options;
        }
        
        public void clear() {
            if (m_cOptions != null) {
                m_cOptions.clear();
            }
        }
        
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            View view = null;
            
            // A fresh row is inflated unless convertView is given and its id equals the drop-down
            // layout resource id.
            if (convertView == null || convertView.getId() != m_iDropDownResourceID) {
                view = View.inflate(m_cContext, m_iDropDownResourceID, null);
            }
            
            Option option = (Option)getItem(position);
            
            TextView textView1 = (TextView)view.findViewById(android.R.id.text1);
            TextView textView2 = (TextView)view.findViewById(android.R.id.text2);
            
            // The text is set only when the item and both text views exist; the name goes on the
            // first line and the description on the second.
            if (option != null && textView2 != null && textView1 != null) {
                textView1.setText(option.m_sName);
                textView2.setText(option.m_sDescription);
            }

            // Fixed sizes of 22sp for the name and 14sp for the description replace the layout's
            // sizes; the fonts are applied after this.
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            
            if (view instanceof ViewGroup) {
                BaseActivity.updateAllFonts((ViewGroup) view);
            } else if (view instanceof TextView) {
                BaseActivity.updateFont((TextView)view);
            }

            return view;
        }

        @Override
        public int getCount() {
            if (m_cOptions != null) {
                return m_cOptions.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int index) {
            Object object = null;
            
            // An index at or past the end yields null instead of throwing.
            if (m_cOptions != null && index < m_cOptions.size()) {
                object = m_cOptions.get(index);
            }
            
            return object;
        }

        @Override
        public long getItemId(int index) {
            // The id is the position, not Option.m_id, so the id passed to onItemSelected is a
            // position; getSelectedItemLong returns the Option's id.
            return index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = null;
            
            if (convertView == null || convertView.getId() != m_iTextViewResourceID) {
                view = View.inflate(m_cContext, m_iTextViewResourceID, null);
            }
            
            Option option = (Option)getItem(position);
            
            TextView textView = (TextView)view.findViewById(android.R.id.text1);
            
            textView.setText(option.m_sName);
            
            // Every draw of the closed view overwrites this with the position drawn.
            m_iSelectedItemIndex = position;

            if (view instanceof ViewGroup) {
                BaseActivity.updateAllFonts((ViewGroup) view);
            } else if (view instanceof TextView) {
                BaseActivity.updateFont((TextView)view);
            }

            return view;
        }
        
        /**
         * Unlike ArrayAdapter.add, these do not notify observers; call notifyDataSetChanged on the
         * SettingsSpinner afterwards.
         */
        public void add(Option option) {
            m_cOptions.add(option);
        }
        
        public void insert(int iIndex, Option option) {
            m_cOptions.add(iIndex, option);
        }
    }
    
	/**
	 * The three constructors set the same defaults before initialize, because initialize reads
	 * m_iThemeID and m_iDropDownViewResource.
	 */
	public SettingsSpinner(Context context)
	{
		super(context);

		m_textLabel         = null;
		m_textSelection     = null;
		m_textExtraLine     = null;
        m_spinner           = null;
        m_adapter           = null;
        m_adapterMultiLine  = null;
		m_onItemSelectedListener = null;
		m_iThemeID = 0;
		m_iDropDownViewResource = android.R.layout.simple_spinner_dropdown_item;
		
		m_bWasClicked = false;
		m_clickOnClick = null;

		// With no AttributeSet, initialize builds the child views with default styled values.
		initialize(context, null, 0);
	}

	public SettingsSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);

        m_textLabel         = null;
        m_textSelection     = null;
        m_textExtraLine     = null;
        m_spinner           = null;
        m_adapter           = null;
        m_adapterMultiLine  = null;
        m_onItemSelectedListener = null;
        m_iThemeID = 0;
        m_iDropDownViewResource = android.R.layout.simple_spinner_dropdown_item;

		m_bWasClicked = false;
		m_clickOnClick = null;
		
		initialize(context, attrs, 0);
	}

	public SettingsSpinner(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

        m_textLabel         = null;
        m_textSelection     = null;
        m_textExtraLine     = null;
        m_spinner           = null;
        m_adapter           = null;
        m_adapterMultiLine  = null;
        m_onItemSelectedListener = null;
        m_iThemeID = 0;
        m_iDropDownViewResource = android.R.layout.simple_spinner_dropdown_item;

        m_bWasClicked = false;
        m_clickOnClick = null;
        
		initialize(context, attrs, defStyle);
	}
	
    /**
     * Payloads are compared by identity; a distinct but equal String does not match, and with no
     * match the selection stays as it is, unlike setOptionByObject.
     */
    public void setSelection(Object oObject) {
        int count = getCount();
        
        for (int i = 0; i < count; i++) {
            if (getItemObject(i) == oObject) {
                m_spinner.setSelection(i);
                break;
            }
        }
    }
    
    /**
     * Selection text is refreshed only when the spinner reports the change to its item listener,
     * which then calls updateDisplay.
     */
    public void setSelection(int iIndex) {
        m_spinner.setSelection(iIndex);
    }
    
    public int getSelectedItemPosition() {
        return m_spinner.getSelectedItemPosition();
    }
    
    public Object getSelectedItem() {
        return m_spinner.getSelectedItem();
    }
    
    public int getCount() {
        return m_spinner.getCount();
    }
    
    public Object getItemAtPosition(int index) {
        return m_spinner.getItemAtPosition(index);
    }
	
	public void fillSpinner(Context context, Object[] asValues) {
	    Utility.fillSpinner(m_spinner, context, asValues);
	}
	
    /**
     * The text colour is black under the white theme and white under any other when enabled, and
     * gray when disabled; the context must be a BaseActivity for the cast.
     */
    @Override
    public void setEnabled(boolean bEnabled) {
        int iColor;
        
        super.setEnabled(bEnabled);
        
        // Only the layout and the three text colours change here; m_spinner's own enabled state is
        // left as it is.
        if (bEnabled) {
            if (((BaseActivity)(getContext())).m_iThemeID == R.style.CLTheme_White) {
                iColor = Color.BLACK;
            } else {
                iColor = Color.WHITE;
            }
        } else {
            iColor = Color.GRAY;
        }

        m_textLabel.setTextColor(iColor);
        m_textSelection.setTextColor(iColor);
        m_textExtraLine.setTextColor(iColor);
    }
    
    /**
     * Each addOption goes to whichever adapter is active and does nothing if neither exists; the
     * selection text is not refreshed until updateDisplay runs.
     */
    public void addOption(String sOption, long id) {
        if (m_adapter != null) {
            m_adapter.add(new Option(sOption, id));
        } else if (m_adapterMultiLine != null) {
            m_adapterMultiLine.add(new Option(sOption, id));
        }
    }
    
    public void addOption(String sOption, long id, Typeface font) {
        if (m_adapter != null) {
            m_adapter.add(new Option(sOption, id, font));
        } else if (m_adapterMultiLine != null) {
            m_adapterMultiLine.add(new Option(sOption, id, font));
        }
    }
    
    public void addOption(String sOption, String sDescription, long id) {
        if (m_adapter != null) {
            m_adapter.add(new Option(sOption, sDescription, id));
        } else if (m_adapterMultiLine != null) {
            m_adapterMultiLine.add(new Option(sOption, sDescription, id));
        }
    }

    public void addOption(String sOption, String sDescription, String sExtraLine, long id) {
        if (m_adapter != null) {
            m_adapter.add(new Option(sOption, sDescription, sExtraLine, id));
        } else if (m_adapterMultiLine != null) {
            m_adapterMultiLine.add(new Option(sOption, sDescription, sExtraLine, id));
        }
    }
    
    /**
     * The name is taken from oObject.toString() at the time of adding and the id is 0, so oObject
     * must be non-null.
     */
    public void addOption(Object oObject) {
        if (m_adapter != null) {
            m_adapter.add(new Option(oObject.toString(), 0, oObject));
        } else if (m_adapterMultiLine != null) {
            m_adapterMultiLine.add(new Option(oObject.toString(), 0, oObject));
        }
    }
    
    public void addOption(String sName, Object oObject) {
        if (m_adapter != null) {
            m_adapter.add(new Option(sName, 0, oObject));
        } else if (m_adapterMultiLine != null) {
            m_adapterMultiLine.add(new Option(sName, 0, oObject));
        }
    }
    
    /**
     * The two adapters take their arguments in opposite order: ArrayAdapter.insert(item, index)
     * and MultiLineSpinnerAdapter.insert(index, item).
     */
    public void insertOption(int iIndex, String sOption, long id) {
        if (m_adapter != null) {
            m_adapter.insert(new Option(sOption, id), iIndex);
        } else if (m_adapterMultiLine != null) {
            m_adapterMultiLine.insert(iIndex, new Option(sOption, id));
        }
    }
    
    public void clearOptions() {
        if (m_adapter != null) {
            m_adapter.clear();
        } else if (m_adapterMultiLine != null) {
            m_adapterMultiLine.clear();
        }
    }
    
    /**
     * Adds three entries in the order 2, 1, 3, each id equal to the size code, with names from
     * DisplaySize for this view's context.
     */
    public void addDisplayOptions(Context context) {
        addOption(DisplaySize.getDisplaySizeName(getContext(), 2), 2L);
        addOption(DisplaySize.getDisplaySizeName(getContext(), 1), 1L);
        addOption(DisplaySize.getDisplaySizeName(getContext(), 3), 3L);
    }
    
    /**
     * Linear scan that casts each item to Option, so every entry must be an Option.
     */
    public boolean isOption(long id) {
        int optionCount = m_spinner.getCount();
        SettingsSpinner.Option option = null;
        
        for (int iOption = 0; iOption < optionCount; iOption++) {
            option = (SettingsSpinner.Option)m_spinner.getItemAtPosition(iOption);
            if (option.m_id == id) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * With options of id 2, 1, 3, setOption(5) finds nothing and selects position 0, the option
     * with id 2.
     */
    public void setOption(long id) {
        int optionCount = m_spinner.getCount();
        SettingsSpinner.Option option = null;
        
        for (int iOption = 0; iOption < optionCount; iOption++) {
            option = (SettingsSpinner.Option)m_spinner.getItemAtPosition(iOption);
            
            if (option.m_id == id) {
                m_spinner.setSelection(iOption);
                updateDisplay();
                return;
            }
        }
        
        // This fallback does not call updateDisplay itself; the row text follows only if the
        // spinner reports a change.
        if (optionCount > 0)
            m_spinner.setSelection(0);
    }
    
    public void setOptionByObject(Object search) {
        int optionCount      = m_spinner.getCount();
        SettingsSpinner.Option option = null;
        boolean bSearchIsString;

        // A String search also matches payloads that are equal Strings, so payloads compared this
        // way must be Strings or null; other searches match by identity only.
        bSearchIsString = (search instanceof String);
        
        for (int iOption = 0; iOption < optionCount; iOption++) {
            option = (SettingsSpinner.Option)m_spinner.getItemAtPosition(iOption);
            if (option.m_oObject == search) {
                m_spinner.setSelection(iOption);
                updateDisplay();
                return;
            } else if (bSearchIsString && ((String)search).equals((String)option.m_oObject)) {
                m_spinner.setSelection(iOption);
                updateDisplay();
                return;
            }
        }
        
        if (optionCount > 0)
            m_spinner.setSelection(0);
    }
    
    /**
     * Returns 0 when nothing is selected, which cannot be told apart from an option whose id is 0,
     * such as any added through addOption(Object).
     */
    public long getSelectedItemLong() {
        SettingsSpinner.Option option = (SettingsSpinner.Option)m_spinner.getSelectedItem();
        
        if (option != null) {
            return option.m_id;
        } else {
            return 0;
        }
    }

    /**
     * The position must hold an Option, since the id is read without a null check.
     */
    public long getItemLong(int position) {
        SettingsSpinner.Option option = (SettingsSpinner.Option)m_spinner.getItemAtPosition(position);
        
        return option.m_id;
    }

    /**
     * Returns null when the spinner is missing, nothing is selected or the payload is null.
     */
    public Object getSelectedItemObject() {
        SettingsSpinner.Option option = null;
        
        if (m_spinner != null) {
            option = (SettingsSpinner.Option)m_spinner.getSelectedItem();
            
            if (option != null) {
                return option.m_oObject;
            }
        }
        
        return null;
    }

    /**
     * Like getItemLong, this reads the Option at the position without a null check.
     */
    public Object getItemObject(int position) {
        SettingsSpinner.Option option = (SettingsSpinner.Option)m_spinner.getItemAtPosition(position);

        return option.m_oObject;
    }

    /**
     * Builds the child views from R.layout.settings_spinner and wires the label, adapter, click
     * handling and fonts. Without attributes the styled values fall back to their defaults.
     */
    private void initialize(final Context context, AttributeSet atrs, int nStyle) {
        {
            // Index 1 of this array supplies the label fallback; indices 0 and 2 supply the two
            // text appearances read further down.
            TypedArray typedArray = context.obtainStyledAttributes(atrs, R.styleable.SettingsSpinner);

            LayoutInflater inflater = LayoutInflater.from(context);
            HashMap<String, Boolean> hmAttributes = new HashMap<String, Boolean>();

            inflater.inflate(R.layout.settings_spinner, this, true);

            m_textLabel     = (TextView)findViewById(R.id.TextLabelId);
            m_textSelection = (TextView)findViewById(R.id.TextSelectionId);
            m_textExtraLine = (TextView)findViewById(R.id.TextExtraLine);
            m_spinner       = (Spinner)findViewById(R.id.SpinnerId);

            if (atrs != null)
                atrs.getAttributeValue("android", "tag");

            // The label comes from the view's tag, set from android:tag in XML, and falls back to
            // the styled attribute when there is no tag.
            String sLabel = (String)this.getTag();

            if (sLabel == null)
                sLabel = typedArray.getString(1);

            m_textLabel.setText(sLabel);

            // The same label is the spinner prompt, which Android shows as the title in dialog
            // mode.
            m_spinner.setPrompt(sLabel);

            // m_iThemeID is still 0 here, because setTheme can only be called after construction.
            m_adapter = new SettingsSpinnerArrayAdapter<Object>(
                    context,
                    android.R.layout.simple_spinner_item,
                    m_iThemeID);

            m_adapter.setDropDownViewResource(m_iDropDownViewResource);
            
            // Apply the context theme to the drop-down views
            if (App.GetSdkVersion() >= Build.VERSION_CODES.M) {
                // setDropDownViewTheme exists from API 23 (M) onward, hence the version check.
                setAdapterTheme(m_adapter);
            }

            m_spinner.setAdapter(m_adapter);

            // Turn off sound effects
            m_spinner.setSoundEffectsEnabled(false);

            // The padding values are raw pixels, not dp.
            setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selected_background));

            setPadding(0, 10, 10, 10);
            
            // super is called because the override below only stores the listener; the order is to
            // set the flag, open the spinner, then call the caller's listener.
            super.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    m_bWasClicked = true;
                    
                    m_spinner.performClick();
                    
                    if (m_clickOnClick != null) {
                        m_clickOnClick.onClick(view);
                    }
                }
            });

            // The caller's listener runs before updateDisplay, so it still sees the previous
            // selection text in the row.
            m_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (m_onItemSelectedListener != null) {
						m_onItemSelectedListener.onItemSelected(parent, view, position, id);
					}

					updateDisplay();
				}

                @Override
				public void onNothingSelected(AdapterView<?> parent) {
					if (m_onItemSelectedListener != null) {
						m_onItemSelectedListener.onNothingSelected(parent);
					}
				}
			});
			
			// Fonts from BaseActivity are applied only at runtime, not in the layout editor
			// preview.
			if (!isInEditMode()) {
	        	BaseActivity.updateFont(m_textLabel);
	        	BaseActivity.updateFont(m_textSelection);
	        	BaseActivity.updateFont(m_textExtraLine);
			}
			
            // getAttributeName returns the local name, so android:textAppearance and an
            // app-namespace textAppearance both count as present.
            for(int AttributeIndex=0; atrs != null && AttributeIndex < atrs.getAttributeCount(); AttributeIndex++) { 
                hmAttributes.put(atrs.getAttributeName(AttributeIndex), true);
            }

            // Use the text appearance attributes only if they were given
			int iTextAppearance = 0;
			int	iTextAppearanceLine2 = 0;

            if (hmAttributes.containsKey("textAppearance"))
                iTextAppearance = typedArray.getResourceId(0, 0);
			
			if (hmAttributes.containsKey("textAppearanceLine2"))
                iTextAppearanceLine2 = typedArray.getResourceId(2, 0);
            
            // The first appearance styles the label and the second styles the selection text; the
            // extra line keeps its layout style.
            if (iTextAppearance != 0)
            {
					m_textLabel.setTextAppearance(this.getContext(), iTextAppearance);
			}

            if (iTextAppearanceLine2 != 0)
            {
					m_textSelection.setTextAppearance(this.getContext(), iTextAppearanceLine2);
			}
        }      
    }
    
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        m_onItemSelectedListener = listener;
    }
    
    /**
     * Works only once, while m_adapter exists: the current Options are copied into a new list and
     * the array adapter is dropped; false and later calls do nothing.
     */
    public void setMultiLineMode(boolean enabled) {
        // Set two line mode, for this we make some assumptions that data
        // is already recorded here in the spinner, only change the adapter
        if (enabled) {
            ArrayList<Option> options = new ArrayList<Option>();

            if (m_adapter != null) {
                m_adapterMultiLine = new MultiLineSpinnerAdapter(getContext(), m_iThemeID);
                
                int count = m_adapter.getCount();

                for (int i = 0; i < count; i++) {
                    options.add((Option)m_adapter.getItem(i));
                }
                
                m_adapterMultiLine.setOptions(options);
                m_adapter = null;
                m_spinner.setAdapter(m_adapterMultiLine);
            }
        }
    }
    
    /**
     * Only the multi-line adapter gets the new id; the array adapter built in initialize keeps the
     * value it was created with.
     */
    public void setTheme(int themeID) {
       m_iThemeID = themeID;
       
       if (m_adapterMultiLine != null) {
           m_adapterMultiLine.m_iThemeID = themeID;
       }
    }
    
    /**
     * Applies to the array adapter only; the multi-line adapter uses its own
     * m_iDropDownResourceID.
     */
    public void setDropDownViewResource(int intID) {
        m_iDropDownViewResource = intID;
        if (m_adapter != null) {
            m_adapter.setDropDownViewResource(intID);
        }
    }

    /**
     * The active adapter is notified. The selection text is refreshed either way.
     */
    public void notifyDataSetChanged() {
        if (m_adapter != null) {
            m_adapter.notifyDataSetChanged();
        } else if (m_adapterMultiLine != null) {
            m_adapterMultiLine.notifyDataSetChanged();
        }
        
        updateDisplay();
    }
    
    /**
     * With nothing selected (an empty list) the selection text is cleared.
     */
    public void updateDisplay() { 
        // When the selection is not an Option, or is null, the extra line keeps its previous text
        // and visibility.
        Object object = m_spinner.getSelectedItem();

        m_textSelection.setText(object != null ? object.toString() : "");
        
        Option option = null;
        if(object instanceof Option)
            option = (Option)object;
        
        if (option != null) {
            // An Option with extra line "x" shows that line; a null or empty extra line hides it
            // with GONE, so it takes no space.
            if (option.m_sExtraLine != null && option.m_sExtraLine.length() > 0) {
                m_textExtraLine.setText(option.m_sExtraLine);
                m_textExtraLine.setVisibility(View.VISIBLE);
            } else {
                m_textExtraLine.setVisibility(View.GONE);
            }
        }
    }
    
    /** 
     * This function exists to help detect when a spinner was actually 
     * clicked on by the user instead of just being scrolled. 
     */
    public boolean wasClicked() {
        return m_bWasClicked;
    }
    
    /**
     * The internal click handler calls this listener after opening the spinner.
     */
    @Override
    public void setOnClickListener(OnClickListener click) {
        m_clickOnClick = click;
    }
  
    /**
     * Protected so a subclass can apply a different drop-down theme; initialize calls it only on
     * API 23 and higher.
     */
    protected void setAdapterTheme(ArrayAdapter<Object> adapter) {
        adapter.setDropDownViewTheme(getContext().getTheme());
    }
    
    /**
     * Setting an item listener directly on the returned spinner replaces the internal one, so
     * updateDisplay and m_onItemSelectedListener would no longer be called.
     */
    public Spinner getSpinner() { return m_spinner; }
}
