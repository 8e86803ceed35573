/*
 * Lets the user pick which app screens get launcher shortcuts from a grid of icons. In standalone
 * mode it pins the shortcuts at once; in the wizard it forwards the choice to the next step as a
 * semicolon-joined list of class names. Selections live on the IconEntry objects held by
 * IconListAdapter, and onNext turns the selected IDs into class names. createShortcuts and
 * onCreateShortcuts share a chaining scheme: on SDK 26 and up only one shortcut is pinned per
 * call, with a PendingIntent back to this activity that carries ACTION_CREATE_SHORTCUTS, the full
 * array and the next index. onCreate routes such launches to onCreateShortcuts and finishes
 * without showing the grid.
 */
package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class WizardShortcutsActivity extends BaseWizardActivity {
    public final static String      TAG = "WizardShortutsActivity";

    public static final String      ACTION_CREATE_SHORTCUTS = "com.zaldanix.clusbsync.CREATE_SHORTCUTS";
    
    // Extra settings
    public static final String      EXTRA_IS_STANDALONE     = "extraStandalone";
    /**
     * Key for the shortcut list: a semicolon-joined String when forwarded to the next wizard step,
     * but a String[] inside ACTION_CREATE_SHORTCUTS intents.
     */
    public static final String      EXTRA_SHORTCUTS         = "extraDJOShortcuts";
    /**
     * Index into the EXTRA_SHORTCUTS array of the shortcut to pin next; it is read with a default
     * of 0 and always set to one past the shortcut just requested.
     */
    public static final String      EXTRA_SHORTCUT_INDEX    = "extraDJOShortcutIndex";

    // Constants
    private static final int        ID_CONTACTS             = 1;
    /**
     * These entry IDs are stored in IconEntry.m_iID, and onNext maps each one to an activity class
     * name, so a new ID needs both a grid entry and a branch there.
     */
    private static final int        ID_CALENDAR             = 2;
    private static final int        ID_TASKS                = 3;
    private static final int        ID_NOTES                = 4;
    private static final int        ID_TODAYVIEW            = 5;
    private static final int        ID_EXPENSES             = 6;
    private static final int        ID_HISTORY              = 7;
    private static final int        ID_ALARMS               = 8;
    private static final int        ID_SYNC                 = 9;
    private static final int        ID_TEMPLATES            = 10;

	// UI Controls
	@SuppressLint("UseSparseArrays")
    protected HashMap<Integer, Boolean>	m_mapIdsChecked = new HashMap<Integer, Boolean>();	// id and true/false if the button is checked
    
    // Data
    protected boolean               m_bIsStandalone = false;
    /**
     * Backs the icon grid and holds each entry's selected flag; it is created in
     * initializeGridView, so onNext depends on initializeView having run first.
     */
    private IconListAdapter         m_cGridData     = null;

    
    /**
     * Picks the button bar by launch mode: when EXTRA_IS_STANDALONE is true the wizard navigation
     * is hidden and a single Done bar is shown, tinted dark gray on black themes and light gray
     * otherwise; wizard launches do the reverse.
     */
    protected void initializeView() {
        super.initializeView();
        
        // Window features must be requested before content is added, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wizard_shortcuts);
                
        m_bIsStandalone = getIntent().getBooleanExtra(EXTRA_IS_STANDALONE, false);
        if ( m_bIsStandalone ) {
            findViewById(R.id.LinearLayoutButtons).setVisibility(View.GONE);
            findViewById(R.id.linearLayoutButtonDone).setVisibility(View.VISIBLE);

            findViewById(R.id.linearLayoutButtonDone).setBackgroundColor(isThemeBlack(m_iThemeID) ? Color.DKGRAY : Color.LTGRAY);
            ((TextView)findViewById(R.id.TextViewTitle)).setText(R.string.app_name);
        } else {
            findViewById(R.id.LinearLayoutButtons).setVisibility(View.VISIBLE);
            findViewById(R.id.linearLayoutButtonDone).setVisibility(View.GONE);
        }

        // The more-information view is optional in the layout, so the link is only set up when
        // that view exists.
        if ( findViewById(R.id.textViewMoreInformation) != null ) {
            Utility.makeURLView( (TextView)findViewById(R.id.textViewMoreInformation), "http://www.product.example/classroom/android/tipsntricks.html#widgets", getContext(), m_iThemeID);
        }

        initializeWizardViews();
        
        // Builds the adapter that onNext later reads the selections from.
        initializeGridView();
    }

    @Override
    protected void onNext() {
        super.onNext();
        
        // Determine what icons they picked
        String		sShortcuts = null;
        ArrayList<String> arrayShortcuts = new ArrayList<String>();
        IconEntry	 eItem = null;

        // Walks every adapter entry and maps each selected ID to the class name of the activity it
        // opens. The sync entry uses DejaLink's class name plus a "-sync" marker, which
        // createShortcuts and onCreateShortcuts later strip and turn into sync launch extras.
        int iCount = m_cGridData.getCount();
        for( int i = 0; i < iCount; i++ ) {
        	eItem = (IconEntry)m_cGridData.getItem(i);
        	if ( eItem != null && eItem.m_bSelected == true ) {
        		if ( eItem.m_iID == ID_CONTACTS ) {
        			arrayShortcuts.add(ContactsListActivity.class.getName());
        		}
        		else if ( eItem.m_iID == ID_CALENDAR ) {
        			arrayShortcuts.add(EventsListActivity.class.getName());
        		}
        		else if ( eItem.m_iID == ID_TASKS ) {
        			arrayShortcuts.add(TasksListActivity.class.getName());
        		}
        		else if ( eItem.m_iID == ID_NOTES ) {
        			arrayShortcuts.add(MemosListActivity.class.getName());
        		}
        		else if ( eItem.m_iID == ID_TODAYVIEW ) {
        			arrayShortcuts.add(TodayListActivity.class.getName());
        		}
        		else if ( eItem.m_iID == ID_EXPENSES ) {
        			arrayShortcuts.add(ExpensesListActivity.class.getName());
        		}
        		else if ( eItem.m_iID == ID_HISTORY ) {
        			arrayShortcuts.add(HistoryListActivity.class.getName());
        		}
        		else if ( eItem.m_iID == ID_ALARMS ) {
        			arrayShortcuts.add(AlarmAppListActivity.class.getName());
        		}
        		else if ( eItem.m_iID == ID_SYNC ) {
        			arrayShortcuts.add(DejaLink.class.getName() + "-sync");
        		}
        		else if ( eItem.m_iID == ID_TEMPLATES ) {
        			arrayShortcuts.add(TemplateListActivity.class.getName());
        		}
        	}
        }
        
        // Joins the names with ";", e.g. Contacts and Tasks selected give ContactsListActivity's
        // and TasksListActivity's full names with one semicolon between them. When nothing is
        // selected the loop never runs and sShortcuts stays null.
        iCount = arrayShortcuts.size();
        for( int iClass = 0; iClass < iCount; iClass++ ) {
        	if ( iClass > 0 ) {
            	sShortcuts += ";";
        	} else {
        		sShortcuts = "";
        	}
        	sShortcuts += arrayShortcuts.get(iClass);
        }
        
        // Go to the next activity
        Intent intentWizardActivity = null;
        // In standalone mode the shortcuts are pinned directly and the page closes; a null list
        // makes createShortcuts do nothing. In the wizard, tablet-sized devices go to the
        // tablet-mode step and others go straight to the finish step.
        if ( m_bIsStandalone == true ) {
            WizardShortcutsActivity.createShortcuts(this, sShortcuts);
            finish();
        } else {
        
            if( DejaLink.isDeviceTabletSized(this) == true ) {
                intentWizardActivity = new Intent(this, WizardTabletModeActivity.class);
            } else {
                intentWizardActivity = new Intent(this, WizardFinishActivity.class);
            }
            
            intentWizardActivity.putExtra(EXTRA_SHORTCUTS, sShortcuts);
            
            // The incoming extras are copied after EXTRA_SHORTCUTS is set, so every earlier wizard
            // choice travels on, and an incoming extra with the same key would replace the new
            // list.
            if (getIntent().getExtras() != null) {
                intentWizardActivity.putExtras(getIntent().getExtras());
            }
            
            startActivity(intentWizardActivity);
        }
    }
    
    /**
     * Sets the size of the image to be only 40x40 pixels
     */
    protected void resizeButtonImage(Button button) {
    	// Only the left compound drawable (index 0) is scaled, and only when it is a
    	// BitmapDrawable; the other three sides are set to null when it is reapplied.
    	Drawable[] drawables = button.getCompoundDrawables();
    	if ( drawables[0] != null && drawables[0] instanceof BitmapDrawable ) {
    		Bitmap bmapOriginal = null;
    		Bitmap bmapOld = ((BitmapDrawable)drawables[0]).getBitmap();

    		bmapOriginal = Utility.resizeBitmap(bmapOld, 40, 40);
	    		
    		drawables[0] = new BitmapDrawable(bmapOriginal);
		        	
    		// setCompoundDrawables, unlike its WithIntrinsicBounds variant, draws with whatever
    		// bounds the drawable already has, so the 40x40 bounds must be set here.
    		Rect rect = new Rect(0, 0, 40, 40);
    		drawables[0].setBounds(rect);
		        	
    		button.setCompoundDrawables( drawables[0], null, null, null);
    	}
    }
    
    /**
     * Sets up the button, checkbox, etc. for easy event management
     */
    protected void setupButton(Button button, final int iImageIdCheckMark) {
    	// Gives a button a checked toggle: its view ID maps to a flag in m_mapIdsChecked that
    	// starts false with the check mark image hidden, and each click flips both the flag and
    	// the image's visibility. A missing map entry counts as unchecked.
    	if ( button == null ) {
    		return;
    	}
    	
    	resizeButtonImage(button);
    	
    	// Monitor the checkbox
    	m_mapIdsChecked.put(button.getId(), false);
    	findViewById(iImageIdCheckMark).setVisibility(View.INVISIBLE);
    	button.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    	       	Boolean bChecked = m_mapIdsChecked.get(view.getId());
            	if ( bChecked == null || bChecked == false ) {
            		m_mapIdsChecked.put(view.getId(), true);
            		findViewById(iImageIdCheckMark).setVisibility(View.VISIBLE);
            	}
            	else {
            		m_mapIdsChecked.put(view.getId(), false);
            		findViewById(iImageIdCheckMark).setVisibility(View.INVISIBLE);
            	}
    		}
    	});
    }

    /**
     * Splits the semicolon list and pins a shortcut to each named activity. Below SDK 26 every
     * entry is attempted in one pass, and a failure such as an unknown class name is logged and
     * skipped. From SDK 26 the loop stops after the first success and hands addDesktopShortcut an
     * IntentSender that relaunches this activity to pin the next entry.
     */
    public static void createShortcuts(Context context, String sShortcuts) {
        PendingIntent 	pendingIntent = null;
        String[]        arrayShortcuts = null;
        int             iIndex = 0; 
        String          sName = null;
        Intent          intentShortcutsActivity = new Intent(context, WizardShortcutsActivity.class);
        Bundle          bundleExtras = null;
        int             iExtraFlags = 0;

        // This action is what makes onCreate route the relaunch to onCreateShortcuts instead of
        // showing the grid.
        intentShortcutsActivity.setAction(ACTION_CREATE_SHORTCUTS);
        
        // Each shortcut will need it's own activity so the user
        // can handle each shortcut 1 at a time
        if ( sShortcuts != null && sShortcuts.length() > 0 ) {
            
            arrayShortcuts = sShortcuts.split(";");
            
            // Store the shortcuts into the intent
            intentShortcutsActivity.putExtra(EXTRA_SHORTCUTS, arrayShortcuts);

            iIndex = 0;
            int iCount = arrayShortcuts.length;
            for( int iShortcut = 0; iShortcut < iCount; iShortcut++ ) {
                try {
                    
                    // Get the extra info
                    bundleExtras = null;
                    iExtraFlags = 0;
                    // The "-sync" marker is 5 characters long, so cutting length - 5 leaves
                    // DejaLink's class name; that shortcut also gets the sync extras and
                    // FLAG_ACTIVITY_CLEAR_TOP.
                    if ( arrayShortcuts[iShortcut].endsWith("-sync") ) {
                        bundleExtras = new Bundle();
                        bundleExtras.putString("class", DejaLink.class.getName());
                        bundleExtras.putBoolean("sync", true);
                        bundleExtras.putBoolean("autosyncOnLaunch", true);
                        iExtraFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
                        arrayShortcuts[iShortcut] = arrayShortcuts[iShortcut].substring(0, arrayShortcuts[iShortcut].length() - 5);
                    }
                    
                    // To allow v8.0+ to create 1 shortcut at a time we need to use the extra index
                    if ( App.GetSdkVersion() >= 26 ) {
                        // Index iShortcut + 1 names the entry to pin after this one: with entries
                        // A;B;C the first callback carries 1, so onCreateShortcuts pins B and
                        // passes 2 on. The request code iIndex counts successful pins, so it is 0
                        // whenever this branch runs.
                        intentShortcutsActivity.putExtra(EXTRA_SHORTCUT_INDEX, iShortcut + 1);
                        pendingIntent = PendingIntent.getActivity(context, iIndex, intentShortcutsActivity, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                	// sName stays null, and below SDK 26 the IntentSender is null, so no follow-up
                	// launch is requested.
                	Shortcuts.addDesktopShortcut(context, 
                            Class.forName(arrayShortcuts[iShortcut]), 
                            bundleExtras, 
                            sName, 
                            null, 
                            iExtraFlags,
                            (pendingIntent != null ) ? pendingIntent.getIntentSender() : null);
                    iIndex++;
                    
                    // On SDK 26 and up only one shortcut is requested per call; the remaining
                    // entries are reached through the callback chain.
                    if ( App.GetSdkVersion() >= 26 ) {
                        break;
                    }
                } catch (Exception e) {
                    // A failed entry leaves iIndex unchanged and the loop moves on, so on SDK 26
                    // and up the next entry becomes the first one pinned.
                    Log.e(TAG, "createShortcuts()", e);
                }
            }
        }
    }
    
    @Override
    protected void onDone() {
        // Done reuses the same selection and pinning path as Next.
        super.onDone();
        
        onNext();
    }

	/**
	 * Add all available images to the dataset
	 */
	private void initializeGridView() {
		// Entry order here is the grid order, and onNext reads entries in this order, so it also
		// sets the order of the joined shortcut list.
		m_cGridData = new IconListAdapter(getContext());

		// Add the entries to the grid
        m_cGridData.add(new IconEntry( ID_CONTACTS, getString(R.string.Contacts), 
                ( App.useInterfaceV4OrHigher(getContext())) ? R.drawable.main_contacts_newinterface : R.drawable.main_contacts) );
        m_cGridData.add(new IconEntry( ID_CALENDAR, getString(R.string.calendar), 
                ( App.useInterfaceV4OrHigher(getContext())) ? R.drawable.main_calendar_newinterface : R.drawable.main_calendar) );
        m_cGridData.add(new IconEntry( ID_TASKS, getString(R.string.Tasks), 
                ( App.useInterfaceV4OrHigher(getContext())) ? R.drawable.main_tasks_newinterface : R.drawable.main_tasks) );
        m_cGridData.add(new IconEntry( ID_NOTES, getString(R.string.Memos), 
                ( App.useInterfaceV4OrHigher(getContext())) ? R.drawable.main_notepad_newinterface : R.drawable.main_notepad) );
        m_cGridData.add(new IconEntry( ID_TODAYVIEW, getString(R.string.app_name_Today), 
                ( App.useInterfaceV4OrHigher(getContext())) ? R.drawable.main_today_newinterface : R.drawable.main_today) );
        m_cGridData.add(new IconEntry( ID_ALARMS, getString(R.string.app_name_alarms), 
                ( App.useInterfaceV4OrHigher(getContext())) ? R.drawable.main_alarms_newinterface : R.drawable.main_alarms) );
        
        // Check if the user should see these 2 options
        if ( App.getPrefLong(getContext(), "useDejaExpense") == 1 ) {
            m_cGridData.add(new IconEntry( ID_EXPENSES, getString(R.string.app_name_Expense), 
                    ( App.useInterfaceV4OrHigher(getContext())) ? R.drawable.main_expense_newinterface : R.drawable.main_expense) );
        }
        if ( App.getPrefLong(getContext(), "useDejaJournal") == 1 ) {
            m_cGridData.add(new IconEntry( ID_HISTORY, getString(R.string.app_name_Journal), 
                    ( App.useInterfaceV4OrHigher(getContext())) ? R.drawable.main_journal_newinterface : R.drawable.main_journal) );
        }
        
        // Add the rest
        m_cGridData.add(new IconEntry( ID_SYNC, getString(R.string.Sync), 
                ( App.useInterfaceV4OrHigher(getContext())) ? R.drawable.main_sync_newinterface : R.drawable.main_sync) );
        m_cGridData.add(new IconEntry( ID_TEMPLATES, getString(R.string.app_name_templates), 
                ( App.useInterfaceV4OrHigher(getContext())) ? R.drawable.main_templates_newinterface : R.drawable.main_templates) );

        // Attach the adapter to the GridView or ListView
        GridView gridView = null;
        // The layout may supply a GridView or a ListView under the same ID; only a GridView gets
        // column and spacing tuning below.
        AbsListView listView = (AbsListView)findViewById(R.id.GridViewIcons);
        if ( listView != null ) {
            if(listView instanceof GridView) {
                gridView = (GridView)listView;
                gridView.setAdapter(m_cGridData);
            } else if(listView instanceof ListView) {
                ((ListView)listView).setAdapter(m_cGridData);
            }
        }
        
        // Format the view
        if(gridView != null) {
            DisplayMetrics metrics = App.getDisplayMetrics(getContext());

            // Get the correct number of columns (based on orientation)
            int iColumns = 2;
            // Spacing scales with density: at density 2.0, 10 becomes 20 px and 20 becomes 40 px.
            // Landscape gets 4 columns with the smaller spacing, a non-small portrait screen gets
            // 3 with the larger, and a small portrait screen keeps 2 with the smaller.
            int iVerticalSpacing = (int)(10.0f * metrics.density);
            if ( App.isLandscape(this) ) {
                iColumns = 4;
            } else if ( !DejaLink.isSmallScreen(getContext()) ) {
                iColumns = 3;
                iVerticalSpacing = (int)(20.0f * metrics.density);
            }

            gridView.setNumColumns(iColumns);
            gridView.setVerticalSpacing(iVerticalSpacing);
            
        }
        
        // A tap flips the entry's m_bSelected, and notifyDataSetChanged makes getView repaint the
        // rows so the selection background follows.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int iIndex, long id) {
                IconEntry icon = (IconEntry)parent.getItemAtPosition(iIndex);
                if ( icon != null ) {
                    icon.m_bSelected = !icon.m_bSelected;
                }
                
                ((IconListAdapter)parent.getAdapter()).notifyDataSetChanged();
            }
        });
    }
    
    /**
     * Handles one ACTION_CREATE_SHORTCUTS launch: it pins the entry at EXTRA_SHORTCUT_INDEX and,
     * on SDK 26 and up, attaches a callback carrying the same array with the index one higher.
     * When the index reaches the array length (3 for A;B;C) or the array is missing, nothing is
     * pinned and the chain ends.
     */
    protected void onCreateShortcuts(Context context, Intent intent) {
        Log.d(TAG, "onCreateShortcuts()");
        String[]    arrayShortcuts = null;
        String      sShortcut = null;
        int         iIndex = 0; 
        String      sName = null;
        Intent      intentShortcuts = null;
        Bundle      bundleExtras = null;
        int         iExtraFlags = 0;

        // The intent should have extras which are the actions they selected
        arrayShortcuts = intent.getStringArrayExtra(EXTRA_SHORTCUTS);
        iIndex = intent.getIntExtra( EXTRA_SHORTCUT_INDEX, 0);
        
        if ( arrayShortcuts != null && iIndex >= 0 && iIndex < arrayShortcuts.length ) {
            PendingIntent pendingIntent = null;
            Log.d(TAG, "onCreateShortcuts() Creating shortcut"); 
            intentShortcuts = new Intent(context, WizardShortcutsActivity.class);
            intentShortcuts.setAction(ACTION_CREATE_SHORTCUTS);
            intentShortcuts.putExtra(EXTRA_SHORTCUTS, arrayShortcuts);
            
            // Create a shortcut for the current index
            sShortcut = arrayShortcuts[iIndex];
            
            // Get the extra info
            bundleExtras = null;
            iExtraFlags = 0;
            // Same "-sync" handling as in createShortcuts: 5 characters are cut to get the class
            // name, and sync extras with FLAG_ACTIVITY_CLEAR_TOP are added.
            if ( sShortcut.endsWith("-sync") ) {
                bundleExtras = new Bundle();
                bundleExtras.putString("class", DejaLink.class.getName());
                bundleExtras.putBoolean("sync", true);
                bundleExtras.putBoolean("autosyncOnLaunch", true);
                iExtraFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
                arrayShortcuts[iIndex] = sShortcut.substring(0, sShortcut.length() - 5);
            }

            try {
                // To allow v8.0+ to create 1 shortcut at a time we need to use the extra index
                if ( App.GetSdkVersion() >= 26 ) {
                    intentShortcuts.putExtra(EXTRA_SHORTCUT_INDEX, iIndex + 1);
                    // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent and replaces
                    // its extras with the new index at each step.
                    pendingIntent = PendingIntent.getActivity(context, 0, intentShortcuts, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                
                Shortcuts.addDesktopShortcut(context, 
                                                Class.forName(arrayShortcuts[iIndex]), 
                                                bundleExtras, 
                                                sName, 
                                                null, 
                                                iExtraFlags, 
                                                (pendingIntent != null) ? pendingIntent.getIntentSender() : null);
            } catch (Exception e) {
                Log.e(TAG, "onCreateShortcuts()", e);
            }
        } else {
            Log.d(TAG, "onCreateShortcuts() No more shortcuts");
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    private class IconEntry {
    	public int		m_iID = 0;
    	public String	m_sName = null;
    	/**
    	 * Drawable resource ID shown for this entry in the grid.
    	 */
    	public int		m_iIconID = 0;

    	/**
    	 * Toggled by grid taps; getView reads it for the row background, and onNext reads it to
    	 * build the shortcut list.
    	 */
    	public boolean	m_bSelected = false;
    	
    	public IconEntry(int iID, String sName, int iIconID) {
    		m_iID = iID;
    		m_sName = sName;
    		m_iIconID = iIconID;
    	}
    }
    
    ///////////////////////////////////////////////////////////////////////////
    private class IconListAdapter extends BaseAdapter {
    	/**
    	 * Entries in insertion order; adapter positions index this list directly.
    	 */
    	private ArrayList<IconEntry> m_cIconEntries = new ArrayList<IconEntry>();
        private Context             m_cContext = null;

        public IconListAdapter(Context cContext) {
        	m_cContext = cContext;
        }
        
        private Context getContext() {
            return m_cContext;
        }
        
        public void add(IconEntry cIcon) {
        	m_cIconEntries.add(cIcon);
        }
        
		@Override
		public int getCount() {
			return m_cIconEntries.size();
		}

		@Override
		public Object getItem(int iPosition) {
			return m_cIconEntries.get(iPosition);
		}

		@Override
        public long getItemId(int iPosition) {
			// The item ID is the entry's ID constant, not its position.
			return m_cIconEntries.get(iPosition).m_iID;
		}
                
		@Override
    	public View getView( int iPosition, View convertView, ViewGroup parent ) {
        	TextView textView = null;
        	ImageView imageView = null;
        	IconEntry cIcon = (IconEntry)getItem(iPosition);
        	
            // Rows may be recycled, so every field is set again below, including the background in
            // both branches, so a reused row never keeps another entry's selection color.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.wizard_shortcuts_entry, null);
            }

			textView = (TextView) convertView.findViewById( R.id.TextViewName );
			imageView = (ImageView) convertView.findViewById( R.id.ImageViewIcon );
			imageView.setImageResource(cIcon.m_iIconID);
			
			textView.setText(cIcon.m_sName);
			
            if ( cIcon.m_bSelected == true ) {
            	convertView.setBackgroundColor( getContext().getResources().getColor(R.color.selected) );
            } else {
            	convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            BaseActivity.updateFont(textView);

	        return convertView;
	    }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        
        Intent intent = getIntent();
        if ( intent != null ) {
            String sAction = intent.getAction();
            // Shortcut-chaining launches do their work and finish at once, so the grid is never
            // shown for them; the action match ignores case.
            if ( sAction != null && sAction.equalsIgnoreCase(ACTION_CREATE_SHORTCUTS) ) {
                
                onCreateShortcuts(getContext(), intent);
                finish();
                return;
            }
        }
    }
}
