/*
 * Settings screen that picks the app font and the display sizes used by lists, views, edit
 * screens, widgets and the calendar day and week screens. DisplayEntry.getAll supplies the table
 * of screens and widgets, each tagged with a group type. getSetting reads the stored sizes for one
 * group and reports their shared value, or 0 (Custom) if they differ. Four group spinners and a
 * combined size spinner are kept in step by their selection listeners. loadSettings fills the
 * spinners from storage, and saveSettings writes them back inside one DB transaction, either as
 * one global size or group by group.
 */
package com.zaldanix.clusbsync;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class FontSettingsActivity extends BaseOptionsActivity 
{
    private static final String TAG = "FontSettingsActivity";
	/**
	 * Request code for the advanced size screen; onActivityResult reloads the settings when a
	 * result arrives with this code.
	 */
	private static final int ACTIVITY_ADVANCED = 300000;

	/**
	 * Group tags for DisplayEntry.iType. The first four each have their own spinner; TYPE_OTHER
	 * (calendar day and week) has none and is written directly by setOtherSize or by the global
	 * save.
	 */
	public static final int TYPE_LIST=0;
	public static final int TYPE_VIEW=1;
	public static final int TYPE_EDIT=2;
	public static final int TYPE_WIDGET=3;
	public static final int TYPE_OTHER=4;

	private SettingsSpinner 	m_spinnerList = null;
	private SettingsSpinner 	m_spinnerView = null;
	private SettingsSpinner 	m_spinnerEdit = null;
	private SettingsSpinner 	m_spinnerWidget = null;
	private SettingsClickable 	m_advanced = null;
	private SettingsSpinner 	m_spinnerFont = null;
	private SettingsSpinner 	m_spinnerDisplaySize = null;
	private SettingsCheckBox 	m_checkNoteMonospace = null;

    /**
     * One row of the size table. It carries either a preference name (widgets) or an activity
     * class (screens). Callers check sPrefName first and use it only when it is non-empty.
     */
    public static class DisplayEntry
    {
    	int                         iType = TYPE_LIST;
    	int 						resId = 0;
    	String 						sPrefName = null;
    	Class<? extends Activity> 	cClass = null;
    	
    	public DisplayEntry(int resIdIn, Class<? extends Activity> cClassIn, int iTypeIn)
    	{
    		resId  = resIdIn;
    		cClass = cClassIn;
    		iType  = iTypeIn;
    	}
    	
    	public DisplayEntry(int resIdIn, String sPrefNameIn, int iTypeIn)
    	{
    		resId       = resIdIn;
    		sPrefName   = sPrefNameIn;
    		iType       = iTypeIn;
    	}

    	/**
    	 * Builds a new list on every call, so callers iterate a fresh copy of the same fixed
    	 * table. Both calendar "other" rows point at EventsWeekViewActivity and differ only by
    	 * resId, which the save code uses to choose the index argument.
    	 */
    	public static ArrayList<DisplayEntry> getAll()
    	{
    		ArrayList<DisplayEntry> items = new ArrayList<DisplayEntry>();
    		
    		items.add(new DisplayEntry(R.id.ContactList,      ContactsListActivity.class,     TYPE_LIST));
    		items.add(new DisplayEntry(R.id.CalendarList,     EventsListActivity.class,       TYPE_LIST));
    		items.add(new DisplayEntry(R.id.TaskList,         TasksListActivity.class,        TYPE_LIST));
    		items.add(new DisplayEntry(R.id.MemoList,         MemosListActivity.class,        TYPE_LIST));
    		items.add(new DisplayEntry(R.id.ExpenseList,      ExpensesListActivity.class,     TYPE_LIST));
    		items.add(new DisplayEntry(R.id.JournalList,      HistoryListActivity.class,      TYPE_LIST));
    		
    		items.add(new DisplayEntry(R.id.ContactView,      ContactViewActivity.class,      TYPE_VIEW));
    		items.add(new DisplayEntry(R.id.CalendarView,     EventViewActivity.class,        TYPE_VIEW));
    		items.add(new DisplayEntry(R.id.TaskView,         TaskViewActivity.class,         TYPE_VIEW));
    		items.add(new DisplayEntry(R.id.MemoView,         MemoViewActivity.class,         TYPE_VIEW));
    		items.add(new DisplayEntry(R.id.ExpenseView,      ExpenseViewActivity.class,      TYPE_VIEW));
    		items.add(new DisplayEntry(R.id.JournalView,      HistoryViewActivity.class,      TYPE_VIEW));
    		
    		items.add(new DisplayEntry(R.id.ContactEdit,      ContactEditActivity.class,      TYPE_EDIT));
    		items.add(new DisplayEntry(R.id.CalendarEdit,     EventActivity.class,            TYPE_EDIT));
    		items.add(new DisplayEntry(R.id.TaskEdit,         TaskActivity.class,             TYPE_EDIT));
    		items.add(new DisplayEntry(R.id.MemoEdit,         MemoActivity.class,             TYPE_EDIT));
    		items.add(new DisplayEntry(R.id.ExpenseEdit,      ExpenseActivity.class,          TYPE_EDIT));
    		items.add(new DisplayEntry(R.id.JournalEdit,      HistoryEditActivity.class,      TYPE_EDIT));

    		items.add(new DisplayEntry(R.id.CalendarDay,      EventsWeekViewActivity.class,   TYPE_OTHER));
    		items.add(new DisplayEntry(R.id.CalendarWeek,     EventsWeekViewActivity.class,   TYPE_OTHER));
    		
    		items.add(new DisplayEntry(R.id.WidgetTodayLarge,    "widgetTodayLargeDisplaySize",    TYPE_WIDGET));
    		items.add(new DisplayEntry(R.id.WidgetMonthView,     "widgetMonthViewDisplaySize",     TYPE_WIDGET));
    		items.add(new DisplayEntry(R.id.WidgetTasksLarge,    "widgetTasksLargeDisplaySize",    TYPE_WIDGET));
    		items.add(new DisplayEntry(R.id.WidgetContactLarge,  "widgetContactsLargeDisplaySize", TYPE_WIDGET));
    		items.add(new DisplayEntry(R.id.WidgetMemosLarge,    "widgetMemosLargeDisplaySize",    TYPE_WIDGET));
			
    		return items;
    	}
    }

    public FontSettingsActivity()
	{
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void initializeView() 
    {
        super.initializeView();
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.font_settings);
        TitleBarHelper.addTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), this, 41);
        
        m_spinnerFont = (SettingsSpinner)findViewById(R.id.SpinnerFont);
        m_spinnerFont.addOption(getContext().getString(R.string.font_system), 0L, getFont(getContext(), 0, false));
        // The second font depends on the plan: id 7 when App.isPlanPlus is true, otherwise id 5,
        // which is also the default loadSettings falls back to.
        if (App.isPlanPlus(getContext()) == true)
            m_spinnerFont.addOption(getContext().getString(R.string.font_open_sans), 7L, getFont(getContext(), 7, false));
        else
            m_spinnerFont.addOption(getContext().getString(R.string.font_dejaoffice), 5L, getFont(getContext(), 5, false));
        
        // The extra fonts (ids 2, 4, 3, 6) are offered only when the showMoreFonts preference is
        // exactly 1.
        boolean bShowMoreFonts = App.getPrefLong("showMoreFonts", 0L) == 1;
        if (bShowMoreFonts == true)
        {
            m_spinnerFont.addOption(getContext().getString(R.string.font_monospace),             2L, getFont(getContext(), 2, false));
            m_spinnerFont.addOption(getContext().getString(R.string.font_sansserif),             4L, getFont(getContext(), 4, false));
            m_spinnerFont.addOption(getContext().getString(R.string.font_serif),                 3L, getFont(getContext(), 3, false));
            m_spinnerFont.addOption(getContext().getString(R.string.font_dejaoffice_decorative), 6L, getFont(getContext(), 6, false));
        }
        
        m_spinnerFont.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View arg1, int position, long id) 
			{
				// Without a DB the preference cannot be written, so selections are ignored.
				if (App.DB == null)
					return;
				
				long lNewFontID = m_spinnerFont.getItemLong(position);
				// Only a real change triggers the reload, so reselecting the current font does not
				// restart the screen.
				if (lNewFontID != m_lFontID)
				{
               		App.setPrefLong("font", lNewFontID);

               		loadFont(getContext(), (int)lNewFontID);

                	// Finish and start this activity again
                	finish();
                	// Restarting with the same intent rebuilds the layout so every control is
                	// drawn with the newly loaded font.
                	startActivity(getIntent());
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) 
			{
			}
		});
        
    	m_spinnerList = (SettingsSpinner)findViewById(R.id.SpinnerList);
    	// Each group spinner gets the standard size options plus a Custom entry with id 0. Id 0
    	// means the group's members differ, and it is the starting selection.
    	m_spinnerList.addDisplayOptions(this);
    	m_spinnerList.addOption(getString(R.string.custom), 0L);
    	m_spinnerList.setOption(0L);

    	m_spinnerView = (SettingsSpinner)findViewById(R.id.SpinnerView);
    	m_spinnerView.addDisplayOptions(this);
    	m_spinnerView.addOption(getString(R.string.custom), 0L);
    	m_spinnerView.setOption(0L);

    	m_spinnerEdit = (SettingsSpinner)findViewById(R.id.SpinnerEdit);
    	m_spinnerEdit.addDisplayOptions(this);
    	m_spinnerEdit.addOption(getString(R.string.custom), 0L);
    	m_spinnerEdit.setOption(0L);

    	m_spinnerWidget = (SettingsSpinner)findViewById(R.id.SpinnerWidget);
    	m_spinnerWidget.addDisplayOptions(this);
    	m_spinnerWidget.addOption(getString(R.string.custom), 0L);
    	m_spinnerWidget.setOption(0L);
    	
    	m_spinnerDisplaySize = (SettingsSpinner)findViewById(R.id.SpinnerDisplaySize);
		m_spinnerDisplaySize.addDisplayOptions(this);
		m_spinnerDisplaySize.addOption(getString(R.string.custom), 0L);
		m_spinnerDisplaySize.setOption(0L);
    	m_spinnerDisplaySize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
			{
        		int iSelectedSize = (int)m_spinnerDisplaySize.getItemLong(position);
        		// Choosing Custom leaves the groups untouched; Custom only reflects a mix of
        		// sizes.
        		if (iSelectedSize == 0) // Custom           
        			return;
        		
        		// Any real size is pushed to all four group spinners. For example, picking 3 sets
        		// list, view, edit and widget to 3.
        		m_spinnerList.setOption((long)iSelectedSize);
    			m_spinnerView.setOption((long)iSelectedSize);
    			m_spinnerEdit.setOption((long)iSelectedSize);
    			m_spinnerWidget.setOption((long)iSelectedSize);

				// The calendar day and week sizes have no spinner, so they are stored immediately
				// here rather than at saveSettings.
				setOtherSize(iSelectedSize);
			}

			public void onNothingSelected(AdapterView<?> parent){}
		});
    	
    	m_spinnerList.setOnItemSelectedListener(new SpinnerSelectedListener(m_spinnerList));
    	m_spinnerView.setOnItemSelectedListener(new SpinnerSelectedListener(m_spinnerView));
    	m_spinnerEdit.setOnItemSelectedListener(new SpinnerSelectedListener(m_spinnerEdit));
    	m_spinnerWidget.setOnItemSelectedListener(new SpinnerSelectedListener(m_spinnerWidget));

    	m_advanced = (SettingsClickable)findViewById(R.id.ButtonAdvanced);
    	m_advanced.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View v) 
			{
				Intent advanced = new Intent(FontSettingsActivity.this, DisplaySizeActivity.class);
				startActivityForResult(advanced, ACTIVITY_ADVANCED);
			}
		});
    	
        m_checkNoteMonospace = (SettingsCheckBox)findViewById(R.id.CheckBoxNoteMonospace);
    }

    /**
     * Shared listener for the four group spinners. After a change, it promotes the common size to
     * the combined spinner when everything matches.
     */
    private class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener
    {
    	SettingsSpinner m_spinner = null;
    	
    	SpinnerSelectedListener(SettingsSpinner SpinnerIn)
    	{
    		m_spinner = SpinnerIn;
    	}

		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) 
		{
			SettingsSpinner.Option option = (SettingsSpinner.Option)m_spinner.getItemAtPosition(position);
			// A group set to Custom cannot make all groups equal, so nothing is checked.
			if (option.m_id == 0)
				return;
			
			long lDisplayCombo = m_spinnerDisplaySize.getSelectedItemLong();
			long lDisplayNew = 0;
			
			// Make sure list view, view, edit, widget and other are all the same
			if (m_spinnerList.getSelectedItemLong() == m_spinnerView.getSelectedItemLong() &&
				m_spinnerView.getSelectedItemLong() == m_spinnerEdit.getSelectedItemLong() && 
				m_spinnerEdit.getSelectedItemLong() == m_spinnerWidget.getSelectedItemLong()&&
				m_spinnerEdit.getSelectedItemLong() == getSetting(TYPE_OTHER))
				lDisplayNew = m_spinnerList.getSelectedItemLong();
			
			// lDisplayNew stays 0 unless all groups and the stored "other" size agree. A mismatch
			// therefore leaves the combined spinner as it was and does not switch it to Custom.
			if (lDisplayCombo != lDisplayNew && lDisplayNew != 0)
    			m_spinnerDisplaySize.setOption(lDisplayNew);
		}

		public void onNothingSelected(AdapterView<?> parent){}
    };

	/**
     * Called to load the user settings from the shared preferences
     */
    @Override
    protected void loadSettings() 
    {
    	Log.d(TAG, "loadSettings()");
    	super.loadSettings();
    	if (App.DB == null)
    		return;

  		// Font id 5 is used when no font preference has been stored yet.
  		m_spinnerFont.setOption(App.getPrefLong("font", 5L));
  		
    	m_spinnerList.setOption(getSetting(TYPE_LIST));
    	m_spinnerView.setOption(getSetting(TYPE_VIEW));
		m_spinnerEdit.setOption(getSetting(TYPE_EDIT));

		m_spinnerWidget.setOption(getSetting(TYPE_WIDGET));
    	
    	// The combined spinner shows the common size only when every group and both calendar sizes
    	// agree; otherwise it shows Custom.
    	if (areAllSettingsSame())
    		m_spinnerDisplaySize.setOption(m_spinnerList.getSelectedItemLong());
    	else
    		m_spinnerDisplaySize.setOption(0L);
    	
    	m_checkNoteMonospace.setChecked(App.getPrefLong("noteMonospaceFont") == 1);
    }

    /**
     * True when all four group spinners match each other and the stored "other" size. The calendar
     * week and day sizes, loaded with index 1 and 0, must also equal the list spinner's value.
     * bCalendarList is set when either of them differs.
     */
    private boolean areAllSettingsSame()
    {
    	boolean bCalendarList = false;
    	long lDisplayList = m_spinnerList.getSelectedItemLong();
    	{
    		int iWeek = DejaLink.loadDisplaySize(EventsWeekViewActivity.class, 1);
    		int iDay  = DejaLink.loadDisplaySize(EventsWeekViewActivity.class, 0);
    		if (iWeek!=lDisplayList || iDay!= lDisplayList)
    			bCalendarList = true;
    	}
    	
    	return ((m_spinnerList.getSelectedItemLong() == m_spinnerView.getSelectedItemLong()) &&
    			(m_spinnerView.getSelectedItemLong() == m_spinnerEdit.getSelectedItemLong()) &&
    			(m_spinnerWidget.getSelectedItemLong() == m_spinnerEdit.getSelectedItemLong()) &&
    			(m_spinnerEdit.getSelectedItemLong() == getSetting(TYPE_OTHER)) &&
    			bCalendarList == false);
    }
    
    /**
     * Returns the size shared by every entry of the given group, or 0 when any two differ. For
     * example, six view entries all stored as 2 return 2, and if one is 3 they return 0. iValue
     * starts at -1 to mark that no entry has been read yet; it is also the result if no entry has
     * the type.
     */
    private int getSetting(int iType)
    {
    	ArrayList<DisplayEntry> items = DisplayEntry.getAll();
    	int iValue = -1;
    	boolean bSame = true;
    	
		for (int i=0; i<items.size(); i++)
		{
			DisplayEntry item = items.get(i);
			if (item.iType == iType)
			{
				int iCurValue;
				if (item.sPrefName != null && item.sPrefName.length() > 0)
					iCurValue = DejaLink.loadDisplaySize(item.sPrefName);
				else
					iCurValue = DejaLink.loadDisplaySize(item.cClass, 0);

				if (iValue == -1)
					iValue = iCurValue;
				
				if (iValue != iCurValue)
					bSame = false;
			}
		}
		
		if (bSame == true)
			return iValue;
		else
			return 0;
    }
    
	/**
     * Called to save the user settings to the shared preferences
     */
    @Override
    protected void saveSettings() 
    {
    	super.saveSettings();
    	if (App.DB == null)
    		return;

    	// Every write below sits between beginTransaction and endTransaction. An early return
    	// added inside this block would leave the transaction open.
    	App.DB.beginTransaction("FontSettingsActivity.saveSettings()");

   		App.setPrefLong("font", m_spinnerFont.getSelectedItemLong());
    	
    	int iSize = (int)m_spinnerDisplaySize.getSelectedItemLong();
    	
    	// When everything matches and the combined spinner is not Custom, each entry gets the
    	// combined size and DISPLAYSIZE_KEY_ALL is written too. Otherwise only the group spinners
    	// that are not Custom are saved.
    	if (areAllSettingsSame() && iSize != 0)
    	{
    		Log.d(TAG, "Saving global: " + iSize);
        	ArrayList<DisplayEntry> items = DisplayEntry.getAll();
			for (int i=0; i<items.size(); i++)
			{
				DisplayEntry item = items.get(i);
				if (item.sPrefName != null && item.sPrefName.length() > 0)
					DejaLink.saveDisplaySize(item.sPrefName, iSize);
				else
				{
					// In the global save, only the CalendarDay row is written with index 1. Every
					// other class entry, including CalendarWeek, uses index 0.
					if (item.resId == R.id.CalendarDay)
						DejaLink.saveDisplaySize(item.cClass, iSize, 1);
					else
						DejaLink.saveDisplaySize(item.cClass, iSize, 0);
				}
			}
			
			// The per-entry writes come first. Then clearDisplaySizes runs, and only after it is
			// DISPLAYSIZE_KEY_ALL written with the same size.
			DejaLink.clearDisplaySizes(getContext());
			DejaLink.saveDisplaySize(DejaLink.DISPLAYSIZE_KEY_ALL, iSize);
    	}
    	else
    	{
    		Log.d(TAG, "Saving individual: " + m_spinnerList.getSelectedItemLong());
    		
    		saveType(m_spinnerList, TYPE_LIST);
    		saveType(m_spinnerView, TYPE_VIEW);
    		saveType(m_spinnerEdit, TYPE_EDIT);
    		saveType(m_spinnerWidget, TYPE_WIDGET);
    	}
    	
       	App.setPrefLong("noteMonospaceFont", m_checkNoteMonospace.isChecked() == true ? 1L : 0L);

    	App.DB.endTransaction();

        // Commit and widget refresh run after the transaction closes, so the widgets are redrawn
        // from the newly saved sizes.
        App.DB.checkCommitPrefs(true);
		WidgetHelper.updateWidgets(getContext(), false);
    }
    
    /**
     * Writes one group's spinner value to every entry of that group with index 0. A Custom (0)
     * value is skipped, so the stored per-screen sizes stay as they are. For example, the widget
     * spinner at 2 writes 2 under the five widget preference names.
     */
    private void saveType(SettingsSpinner spinner, int iType)
    {
    	int iSize = (int)spinner.getSelectedItemLong();
    	if (iSize == 0)
    		return;
    	
    	ArrayList<DisplayEntry> items = DisplayEntry.getAll();
		for (int i=0; i<items.size(); i++)
		{
			DisplayEntry item = items.get(i);
			if (item.iType == iType)
			{
				if (item.sPrefName != null && item.sPrefName.length() > 0)
					DejaLink.saveDisplaySize(item.sPrefName, iSize);
				else
					DejaLink.saveDisplaySize(item.cClass, iSize, 0);
			}
		}
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	// Sizes may have changed on another screen, so the combined spinner drops to Custom if
    	// they no longer agree. It is not set back to a common value here.
    	if (areAllSettingsSame() == false)
    		m_spinnerDisplaySize.setOption(0L);
    }
    
    /**
     * Stores a size for the TYPE_OTHER rows only (the two calendar screens). It is called when the
     * combined spinner picks a real size. CalendarDay gets index 1 and the others index 0, as in
     * the global save.
     */
    protected void setOtherSize(int iOtherSize)
    {
    	ArrayList<DisplayEntry> items = DisplayEntry.getAll();
		for (int i=0; i<items.size(); i++)
		{
			DisplayEntry item = items.get(i);
			if (item.iType == TYPE_OTHER)
			{
				if (item.sPrefName != null && item.sPrefName.length() > 0)
					DejaLink.saveDisplaySize(item.sPrefName, iOtherSize);
				else
				{
					if (item.resId == R.id.CalendarDay)
						DejaLink.saveDisplaySize(item.cClass, iOtherSize, 1);
					else
						DejaLink.saveDisplaySize(item.cClass, iOtherSize, 0);
				}
			}
		}
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	switch (requestCode)
    	{
    		case ACTIVITY_ADVANCED:
    			// The advanced screen edits sizes directly, so all spinners are reloaded from
    			// storage whatever the result code is.
    			loadSettings();
    			break;
    	}
    }
}
