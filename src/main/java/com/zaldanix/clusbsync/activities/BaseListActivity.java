/*
 * Base screen for record lists. On wide screens (tablet mode) it hosts an embedded view or edit
 * screen in the right-hand panel, switching between them, saving edits when leaving the edit
 * panel, and rebuilding that panel from the instance-state bundle after recreation. Horizontal
 * swipes on list rows run a configured or user-chosen action (call, SMS, email, map or context
 * menu) for the contact behind the row. Text-to-speech reads the list in batches of
 * TTS_RETRIEVE_COUNT, fetching more items as playback nears the end of the queue. A per-record
 * field cache keyed by record ID is written to and read back from the same bundle. Subclasses
 * supply the list refresh, the panel layouts and, optionally, contact IDs, notes and spoken text
 * for each row.
 */
package com.zaldanix.clusbsync.activities;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.GenericGestureListener;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.contacts.ContactViewActivity;
import com.zaldanix.clusbsync.activities.today.TodayListActivity;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TTSHelper;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Subclasses must implement refreshList, getViewLayoutId and getEditLayoutId. They override
 * getContactID, getNote, getTTSForList and createTabletModeActivities to enable swipe actions,
 * note copying, list reading and the embedded tablet panels.
 */
public abstract class BaseListActivity extends BaseActivity implements TitleBarHelper.TitleBar {
    @SuppressWarnings("hiding")
    public    static final String _TAG                     = "BaseListActivity";
    @SuppressWarnings("hiding")
    public           String       TAG                     = _TAG;
    /**
     * Values passed as iWhich to onSwipeRightLeft. A left swipe also opens the multi-select menu
     * while multi-select mode is on.
     */
    public static final int       SWIPE_LEFT              = 0;
    public static final int       SWIPE_RIGHT             = 1;

    /**
     * Number of list items requested from getTTSForList per batch, both for the first batch and
     * for each refill.
     */
    public static final int       TTS_RETRIEVE_COUNT      = 10;

    /**
     * Embedded view screen shown in the right panel in tablet mode. It stays null unless a
     * subclass assigns it, and the tablet methods compare m_cTabletActivity against it by
     * identity.
     */
    protected BaseViewActivity    m_cViewActivity         = null;
    /**
     * Embedded edit screen for the right panel. showTabletEditRecord returns early when this is
     * null.
     */
    protected BaseEditActivity    m_cEditActivity         = null;
    /**
     * Last positive record ID shown in the view panel. showTabletViewRecord falls back to it when
     * asked to show an ID of zero or less.
     */
    protected long                m_lLastViewRecordId     = 0;
    /**
     * Created once, on the first onTTSList call, and reused afterwards. onStop detaches it from
     * the shared TTS helper.
     */
    protected TTSHelper.OnTTSProgressListener m_cOnTTSProgressListener = null;
    /**
     * Index of the next list item to request from getTTSForList. It advances by the size of each
     * batch received.
     */
    protected int                   m_iTTSLastIndex          = 0;
    /**
     * Set once getTTSForList returns nothing. onAddToTTSList then stops asking for more text until
     * onTTSList resets it.
     */
    protected boolean               m_bTTSRetrievedLast      = false;
    /**
     * Set during state restore when the edit panel was showing. While true, isTabletMode reports
     * true whatever the screen width.
     */
    protected boolean               m_bForceTabletMode       = false;
    /**
     * Extras used by the one-argument showTabletEditRecord. Each call to showTabletViewRecord
     * resets this to null.
     */
    protected Bundle                m_tabletExtras           = null;
    /**
     * Maps a record ID to a ContentValues holding that record's cached fields by name.
     * saveCachedFields and restoreCachedFields persist it across recreation, using keys that
     * contain the ID.
     */
    private   HashMap<Long, ContentValues> m_hashCachedFields = new HashMap<Long, ContentValues>();

    /**
     * For a subclass whose simple name is X, TAG becomes "BaseListActivity:X".
     */
    public BaseListActivity() {
        // Make the tag name unique to the specific subclass
        TAG = _TAG + ":" + this.getClass().getSimpleName();
    }
    
    /**
     * Returns null until a subclass has created the embedded view screen.
     */
    protected BaseViewActivity getViewActivity() {
        return(m_cViewActivity);
    }
    
    /**
     * Returns null until a subclass has created the embedded edit screen.
     */
    protected BaseEditActivity getEditActivity() {
        return(m_cEditActivity);
    }
    
    /**
     * In tablet mode this handles title-bar IDs 5 and 4, which showTabletEditRecord places on the
     * edit panel's title bar. Any other ID, and every ID outside tablet mode, goes to the base
     * class. An exception is logged and the result reached so far is returned.
     */
    @Override
    public boolean onTitleBar(int iID) {
        boolean bReturn = false;

        try {
            if (isTabletMode()) {
                switch (iID) {
                case 5: // Cancel
                    // Clearing the current panel first means showTabletViewRecord sees no edit
                    // panel to save, so cancelling discards the edit. It also forces the view
                    // layout to be inflated again, because the current panel no longer matches the
                    // view screen.
                    m_cTabletActivity = null;
                    showTabletViewRecord(m_lViewRecordId);
                    bReturn = true;
                    break;
                    
                case 4: // Save
                    // saveRecord runs before m_lRecordID is read, so a newly added record's
                    // assigned ID is the one shown next. Resetting the copy flag stops a later
                    // save from copying the record again.
                    getEditActivity().saveRecord();
                    getEditActivity().m_bCopyRecord = false;
                    m_lViewRecordId = getEditActivity().m_lRecordID;
                    showTabletViewRecord(m_lViewRecordId);
                    // Refreshes without clearing the selection so the saved row stays highlighted.
                    refreshList(false);
                    bReturn = true;
                    // The edit fields are being replaced by the view panel, so the soft keyboard
                    // is dismissed from the focused window.
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
                    }
                    break;
                }
            }
            
            // Any button not consumed above, or any press outside tablet mode, gets the base class
            // handling.
            if (!bReturn) bReturn = super.onTitleBar(iID);
        } catch (Exception ex) {
            Log.e(TAG, "onTitleBar(" + iID + ")", ex);
        }
        
        return(bReturn);
    }
    
    /**
     * Inflates the subclass menu and, for the main menu only, forces add, options and search
     * visible. It always returns true, so the menu is shown whatever the base class returned.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean bResult = super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(getMenuId(), menu);

        if (getMenuId() == R.menu.mainmenu) {
            MenuItem menuItem = menu.findItem(R.id.add);
            if (menuItem != null) menuItem.setVisible(true);

            menuItem = menu.findItem(R.id.options); 
            if (menuItem != null) menuItem.setVisible(true);
            
            menuItem = menu.findItem(R.id.search);
            if (menuItem != null) menuItem.setVisible(true);
        }
        
        bResult = true;
        
        return (bResult);
    }
    
    @Override
    protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
        super.adjustContextMenu(menu, menuInfo);
        
        if (menuInfo == null) {
            if (menu.findItem(R.id.item_menu_delete) != null) {
                menu.findItem(R.id.item_menu_delete).setVisible(false);
            }
            if (menu.findItem(R.id.item_menu_edit) != null) {
                menu.findItem(R.id.item_menu_edit).setVisible(false);
            }
            if (menu.findItem(R.id.item_menu_edit_note) != null) {
                menu.findItem(R.id.item_menu_edit_note).setVisible(false);
            }
            if (menu.findItem(R.id.item_menu_copy) != null) {
                menu.findItem(R.id.item_menu_copy).setVisible(false);
            }
            if (menu.findItem(R.id.item_menu_createtemplate) != null) {
                menu.findItem(R.id.item_menu_createtemplate).setVisible(isTabletModeOnViewRecord());
            }
            if (menu.findItem(R.id.item_menu_template) != null) {
                menu.findItem(R.id.item_menu_template).setVisible(isTabletModeOnEditRecord());
            }
            if (menu.findItem(R.id.item_menu_copynote) != null) {
                menu.findItem(R.id.item_menu_copynote).setVisible(false);
            }
        } else {
            if (menu.findItem(R.id.item_menu_search) != null) {
                menu.findItem(R.id.item_menu_search).setVisible(false);
            }
            if (menu.findItem(R.id.item_menu_options) != null) {
                menu.findItem(R.id.item_menu_options).setVisible(false);
            }
            if (menu.findItem(R.id.item_menu_categories) != null) {
                menu.findItem(R.id.item_menu_categories).setVisible(false);
            }
            if (menu.findItem(R.id.item_menu_sortby) != null) {
                menu.findItem(R.id.item_menu_sortby).setVisible(false);
            }
            if (menu.findItem(R.id.item_menu_sortby2) != null) {
                menu.findItem(R.id.item_menu_sortby2).setVisible(false);
            }
            if (menu.findItem(R.id.item_menu_groupby) != null) {
                menu.findItem(R.id.item_menu_groupby).setVisible(false);
            }
            if (menu.findItem(R.id.item_menu_gotodate) != null) {
                menu.findItem(R.id.item_menu_gotodate).setVisible(false);
            }
            if (menu.findItem(R.id.item_menu_show_completed) != null) {
                menu.findItem(R.id.item_menu_show_completed).setVisible(false);
            }
            if (menu.findItem(R.id.item_menu_show) != null) {
                menu.findItem(R.id.item_menu_show).setVisible(false);
            }
            if (menu.findItem(R.id.item_menu_rollover) != null) {
                menu.findItem(R.id.item_menu_rollover).setVisible(false);
            }
            if (menu.findItem(R.id.item_menu_export) != null) {
                menu.findItem(R.id.item_menu_export).setVisible(false);
            }
            if (menu.findItem(R.id.item_menu_purge) != null) {
                menu.findItem(R.id.item_menu_purge).setVisible(false);
            }
            if (menu.findItem(R.id.item_menu_add) != null) {
                menu.findItem(R.id.item_menu_add).setVisible(false);
            }
            if (menu.findItem(R.id.item_menu_today) != null) {
                menu.findItem(R.id.item_menu_today).setVisible(false);
            }
            if (menu.findItem(R.id.item_menu_fontsize) != null) {
                menu.findItem(R.id.item_menu_fontsize).setVisible(false);
            }
            if (menu.findItem(R.id.item_menu_createtemplate) != null) {
                menu.findItem(R.id.item_menu_createtemplate).setVisible(isTabletModeOnViewRecord());
            }
            if (menu.findItem(R.id.item_menu_template) != null) {
                menu.findItem(R.id.item_menu_template).setVisible(isTabletModeOnEditRecord());
            }
            if (menu.findItem(R.id.item_menu_copynote) != null) {
                // Copy-note is offered only when getNote returns a non-empty note for the row the
                // menu was opened on.
                menu.findItem(R.id.item_menu_copynote).setVisible(isNoteSet(m_lContextRecordID));
            }
        }
    }
    
    /**
     * Each time the screen is shown the list is rebuilt and the selection cleared.
     */
    @Override
    protected void onShowPrivate() {
        super.onShowPrivate();
        refreshList(true);
    }

    /**
     * View.inflate with a root attaches the layout to that root and returns the root itself.
     * vEditView is therefore the right panel, and the card theme and divider background apply to
     * the whole panel.
     */
    protected void initializeTabletViewActivity() {
        ViewGroup layoutContent = (ViewGroup)findViewById(R.id.LinearLayoutRight);
        layoutContent.removeAllViews();

        View vEditView = View.inflate(this, getViewLayoutId(), layoutContent);

        getViewActivity().initializeTabletMode(this, (ViewGroup)vEditView);
        
        // With the card theme, the divider drawable is chosen by whether the theme is white;
        // otherwise the background is left unchanged.
        if (getViewActivity().useCardTheme()) {
            updateCardTheme((ViewGroup)vEditView, getCardTheme(m_iThemeID));
            vEditView.setBackgroundResource(isThemeWhite(m_iThemeID) ? R.drawable.tablet_divider_white : R.drawable.tablet_divider_black);
        }
    }
    
    /**
     * Mirrors initializeTabletViewActivity for the edit layout, but does nothing when the layout
     * has no right panel and only initializes the edit screen when one exists.
     */
    protected void initializeTabletEditActivity() {
        ViewGroup layoutContent = (ViewGroup)findViewById(R.id.LinearLayoutRight);
        if (layoutContent != null) {
            layoutContent.removeAllViews();

            // Show the edit dialog
            View vEditView = View.inflate(this, getEditLayoutId(), (ViewGroup)findViewById(R.id.LinearLayoutRight));

            if (getEditActivity() != null) {
                getEditActivity().initializeTabletMode(this, (ViewGroup)vEditView);
                
                if (getEditActivity().useCardTheme()) {
                    updateCardTheme((ViewGroup)vEditView, getCardTheme(m_iThemeID));
                    vEditView.setBackgroundResource(isThemeWhite(m_iThemeID) ? R.drawable.tablet_divider_white : R.drawable.tablet_divider_black);
                } else {
                    vEditView.setBackgroundResource(R.drawable.tablet_divider);
                }
                
                // Template views start hidden whenever the edit panel is built.
                getEditActivity().showTemplateViews(false);
            }
        }
    }
    
    /**
     * Makes the embedded view screen current and loads a record into it. It saves the edit panel
     * first if that panel was showing, and inflates the view layout only when switching panels.
     */
    protected void showTabletViewRecord(long lRecordID) {
        boolean bEditShown = false;
        
        // Example: viewing 12, then called with 0: last becomes 12, the requested ID 0 is not
        // positive, so 12 is shown again. Called with 20 instead, 20 is shown and 12 is kept as
        // the fallback.
        if (m_lViewRecordId > 0) m_lLastViewRecordId = m_lViewRecordId;
        
        m_lViewRecordId = lRecordID;
        
        if (m_lViewRecordId <= 0) {
            m_lViewRecordId = m_lLastViewRecordId;
        }
        
        // Dropping the extras here stops a later showTabletEditRecord(long) from reusing options
        // from an earlier edit.
        m_tabletExtras = null;
        
        // Leaving the edit panel saves its content. bEditShown then triggers a list refresh at the
        // end so the list reflects the save.
        if (m_cTabletActivity != null && m_cTabletActivity == getEditActivity()) {
            // Save the content before moving back to the view screen
            getEditActivity().saveRecord();
            getEditActivity().m_bCopyRecord = false;
            bEditShown = true;
        }

        // If we have not yet inflated the content for the view then do so
        if (m_cTabletActivity != getViewActivity()) {
            initializeTabletViewActivity();
            getViewActivity().initializeView();
        }

        m_cTabletActivity = getViewActivity();
        if (m_cTabletActivity != null) ((BaseViewActivity)m_cTabletActivity).loadRecord(m_lViewRecordId);
        
        LinearLayout layoutRight = (LinearLayout)findViewById(R.id.LinearLayoutRight);
        if (layoutRight != null) {
            // The right panel gets layout weight 1 while viewing and 3 while editing, so it takes
            // a larger share of the row when editing.
            ViewGroup.LayoutParams lp = layoutRight.getLayoutParams();
            if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)lp;
                llp.weight = 1;
            }
        }
        
        // The Today list gets a different set of title-bar buttons from the other list screens.
        if (this.getClass() == TodayListActivity.class) {
            TitleBarHelper.modifyTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), 1, 3, 0);
        } else {
            TitleBarHelper.modifyTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), 1, 8, 2, 3);
        }
        
        // Make sure to refresh the list so that the bold on-screen changes to match the record selection
        if (bEditShown) {
            refreshList(false);
        }
    }

    /**
     * Uses m_tabletExtras, which is null after any showTabletViewRecord call. The state-restore
     * path reaches the edit panel through this overload.
     */
    protected void showTabletEditRecord(long lRecordID) {
        showTabletEditRecord(lRecordID, m_tabletExtras);
    }
    
    /**
     * Requires an edit screen. m_lViewRecordId is set to the edited record so that cancel
     * (title-bar ID 5) returns to the same record in the view panel.
     */
    protected void showTabletEditRecord(long lRecordID, Bundle extras) {
        BaseEditActivity activity = getEditActivity();
        if (activity == null) {
            Log.d(TAG, "showTabletEditRecord() failed, invalid edit activity");
            return;
        }
        
        m_lViewRecordId = lRecordID;
        
        // The edit layout is inflated and initialized only when switching from another panel, so
        // reopening the edit panel keeps its views.
        if (m_cTabletActivity != activity) {
            initializeTabletEditActivity();
            activity.initializeView();
        }

        // Extras are parsed before loadRecord so any options they carry apply while the record
        // loads.
        activity.parseExtras(extras);
        activity.loadRecord(m_lViewRecordId);
        
        m_cTabletActivity = activity;
        
        LinearLayout layoutRight = (LinearLayout)findViewById(R.id.LinearLayoutRight);
        if (layoutRight != null) {
            ViewGroup.LayoutParams lp = layoutRight.getLayoutParams();
            if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)lp;
                llp.weight = 3;
            }
        }
        
        // Buttons 5 and 4 are the cancel and save IDs handled in onTitleBar.
        TitleBarHelper.modifyTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), 5, 4, 0);
    }
    
    /**
     * True only in tablet mode with the view screen current; compared by identity, not by class.
     */
    protected boolean isTabletModeOnViewRecord() {
        if (isTabletMode() == false) return(false);
        
        return(m_cTabletActivity == getViewActivity());
    }

    /**
     * True only in tablet mode with the edit screen current. It drives menu visibility and the
     * routing of menu items.
     */
    protected boolean isTabletModeOnEditRecord() {
        if (isTabletMode() == false) return(false);
        
        return(m_cTabletActivity == getEditActivity());
    }

    /**
     * Pressing back from the tablet edit panel saves it first, as switching to the view panel
     * does, and then runs the base back handling.
     */
    @Override
    protected boolean onBack() {
        if (isTabletMode() && m_cTabletActivity != null && m_cTabletActivity == getEditActivity()) {
            // Save the content before moving back to the view screen
            getEditActivity().saveRecord();
            getEditActivity().m_bCopyRecord = false;
        }
        
        return super.onBack();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (isTabletMode()) {
            BaseViewActivity    viewActivity = getViewActivity();
            BaseEditActivity    editActivity = getEditActivity();
            String              strActivity = null;

            if (m_cTabletActivity != null) {
                // Return what activity we are on so that we can recreate the screen
                strActivity = m_cTabletActivity.getClass().getName();
                outState.putString("stateTabletActivity", strActivity);
            }
            
            // Return the record ID we were editing so that we can retrieve it
            outState.putLong("stateTabletViewId", m_lViewRecordId);

            // Return the recordtype used in case this was the today activity
            // where the list contains multiple record types 
            outState.putInt("stateTabletRecordType", m_iTabletRecordType);

            // We need to send this again because we check for the activity before it would have been set up in onCreate
            if (strActivity != null && editActivity != null && strActivity.equalsIgnoreCase(editActivity.getClass().getName())) {
                outState.putBoolean("isTabletMode", isTabletMode());
            }
            
            // We need to send this again because we check for the activity before it would have been set up in onCreate
            if (strActivity != null && viewActivity != null && strActivity.equalsIgnoreCase(viewActivity.getClass().getName())) {
                outState.putBoolean("tabletScreenViewMode", true);
            } else if (strActivity != null && editActivity != null && strActivity.equalsIgnoreCase(editActivity.getClass().getName())) {
                outState.putBoolean("tabletScreenEditMode", true);
            }
            
            // Cached fields are written only in tablet mode. After recreation on a narrower
            // screen, restoreCachedFields finds none and the cache ends up empty.
            saveCachedFields(outState);
        }
        
        // Records the device's tablet state from DejaLink at save time.
        m_bInTabletMode = DejaLink.isTabletMode(getContext());
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        if (inState != null) {
            // initializeTabletMode just checks the available width for screen, but
            // if the edit activity is running we always want to display in tablet mode
            m_bForceTabletMode = false;
            // Only a saved edit panel forces tablet mode. A saved view panel reappears only if the
            // screen width alone qualifies for tablet mode.
            if (inState.getBoolean("isTabletMode") && inState.getBoolean("tabletScreenEditMode")) {
                m_bForceTabletMode = true;
    
                // Set up the activites
                createTabletModeActivities();
                
                // Make sure the right panel is visible, since we use this to display
                // the edit activity we need to make sure it is visible as otherwise
                // initializeTabletMode would have set it to invisible since the screen
                // width does not support tablet mode
                View vRight = findViewById(R.id.LinearLayoutRight);
                if (vRight != null) vRight.setVisibility(View.VISIBLE);
            }
        }
        
        if (isTabletMode()) {
            // Missing keys default to record ID 0 and record type 0. With ID 0 and no earlier ID,
            // the view panel loads record 0.
            m_lViewRecordId   = inState.getLong("stateTabletViewId", 0);
            m_iTabletRecordType = inState.getInt("stateTabletRecordType", 0); 

            String strActivity = inState.getString("stateTabletActivity");
            if (strActivity != null) {
                BaseViewActivity viewActivity = getViewActivity();
                BaseEditActivity editActivity = getEditActivity();

                // The saved class name is compared with each embedded screen's class name,
                // ignoring case, to choose which panel to rebuild. A name matching neither leaves
                // the right panel untouched.
                if (viewActivity != null && strActivity.equalsIgnoreCase(viewActivity.getClass().getName())) {
                    showTabletViewRecord(m_lViewRecordId);
                } else if (editActivity != null && strActivity.equalsIgnoreCase(editActivity.getClass().getName())) {
                    showTabletEditRecord(m_lViewRecordId);
                }
            }
        }
        
        // This runs in both modes. The cache is always cleared and then refilled from any
        // "cached_fields_" keys in the bundle.
        restoreCachedFields(inState);
        
        // If we reset the form factor, make sure to do this AFTER we have handled our 
        // tablet mode handling as super.onRestoreInstanceState may jump into
        // initializeTabletMode, but we want it to honor our forcing tablet mode
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // If the DB is not available then we can't do anything, so close this screen
        if (App.isDBAvailable() == false) {
            finish();
        }

        loadCategoryFilter();
        
        if (m_bLaunchTTSOnLaunch) {
            onTTSList();
        }
    }

    /**
     * Handle a left or right swipe on a list item, either running the configured
     * swipe action or letting the user pick one
     */
    protected void onSwipeRightLeft(final int iIndex, final int iWhich) {
        long lMethod = 0;
        
        Log.d(TAG, "onSwipeRightLeft(" + iIndex + ", " + iWhich + ")");

        // In multi-select mode a left swipe always opens the multi-select menu, even when a swipe
        // action is configured.
        if (isMultiSelectMode() && iWhich == SWIPE_LEFT) {
            showMultiSelectMenu();
            return;
        }
        
        if (iWhich == SWIPE_LEFT)lMethod = App.getPrefLong("swipeLeftAction", 0);
        else lMethod = App.getPrefLong("swipeRightAction", 0);
        
        if (lMethod == 0) {
            showGenericSelection(getSwipeOptions(), -1, false, new SelectionDlgCallback() {
                @Override
                public void onResult(ArrayList<Object> originals, boolean[] bChecked, int iWhich) {
                    if (originals != null && originals.size() > 0) {
                        // The chosen option's m_lID is used as the action number. Anything other
                        // than a GenericOption is logged and ignored.
                        if (originals.get(0) instanceof GenericOptionList.GenericOption) {
                            GenericOptionList.GenericOption cOption = (GenericOptionList.GenericOption)originals.get(0);
                            if (cOption != null) {
                                onSwipeOption(iIndex, (int)cOption.m_lID);
                            }
                        } else {
                            Log.e(TAG, "onSwipeRightLeft() Option is not GenericOption: " + originals.get(0).toString());
                        }
                    }
                }

                @Override
                public void onCancel() {
                }
                
            });
        } else {
            onSwipeOption(iIndex, (int)lMethod);
        }
    }
    
    /**
     * Maps action numbers to handlers: 1 call, 2 SMS, 3 email, 4 map, 5 row context menu. Other
     * numbers do nothing, and handler exceptions are logged so a swipe never crashes the screen.
     */
    protected void onSwipeOption(int iIndex, int iOption) {
        try {
            if (iOption == 1) { // Call
                onSwipeCall(iIndex);
            } else if (iOption == 2) { // SMS
                onSwipeSMS(iIndex);
            } else if (iOption == 3) { // Email
                onSwipeEmail(iIndex);
            } else if (iOption == 4) { // Map
                onSwipeMap(iIndex);
            } else if (iOption == 5) { // Menu
                onSwipeContextMenu(iIndex);
            }
        } catch (Exception ex) {
            Log.e(TAG, "onSwipeOption()", ex);
        }
    }
    
    /**
     * Builds the four choices shown when no swipe action is configured. Their IDs match
     * onSwipeOption; action 5 is not offered here and can only be reached through a stored
     * preference. The list is never empty, so the result is not null unless a subclass override
     * makes it so.
     */
    protected GenericOptionList.GenericOption[] getSwipeOptions() {
        ArrayList<GenericOptionList.GenericOption> cOptions   = new ArrayList<GenericOptionList.GenericOption>();
        cOptions.add(new GenericOptionList.GenericOption(1L, getString(R.string.action_call), R.drawable.contact_call_large));
        cOptions.add(new GenericOptionList.GenericOption(2L, getString(R.string.action_sms), R.drawable.contact_sms_large));
        cOptions.add(new GenericOptionList.GenericOption(3L, getString(R.string.label_contact_email), R.drawable.menu_email));
        cOptions.add(new GenericOptionList.GenericOption(4L, getString(R.string.map), R.drawable.map_large));
        
        GenericOptionList.GenericOption[] cReturn = null;

        if (cOptions.size() > 0) {
            cReturn = cOptions.toArray(new GenericOptionList.GenericOption[cOptions.size()]);
        }
        
        return(cReturn);
    }
    
    /**
     * Swipes are detected on the ListView's own touch stream. The detector is created lazily on
     * the first touch, and GenericGestureListener reports previous/next gestures, mapped to
     * left/right swipes.
     */
    protected void setupRightLeftSwipeListener() {
        getListView().setOnTouchListener(new View.OnTouchListener() {
            protected GestureDetector m_gestureDetector = null;
            protected int             m_iPosition       = 0; 
            
            @Override
            public boolean onTouch(View cView, MotionEvent cEvent) {
                if (m_gestureDetector == null) {
                    m_gestureDetector = new GestureDetector(getContext(), new GenericGestureListener(getContext(), new GenericGestureListener.GestureListener() {

                        @Override
                        public void onPrevious() {
                            onSwipeRightLeft(m_iPosition, SWIPE_LEFT);
                        }

                        @Override
                        public void onNext() {
                            onSwipeRightLeft(m_iPosition, SWIPE_RIGHT);
                        }
                    })); 
                }
                
                // The row under each event is recorded before the detector sees it, so a completed
                // swipe acts on the row where the last event landed. Off any row, pointToPosition
                // gives ListView.INVALID_POSITION.
                m_iPosition = getListView().pointToPosition((int)cEvent.getX(), (int)cEvent.getY());
                // Events the detector does not consume return false, so the list still scrolls and
                // handles clicks normally.
                if (m_gestureDetector.onTouchEvent(cEvent)) {
                    return(true);
                } else {
                    return(false);
                }
             }
      });
    }
    
    /**
     * Converts an adapter position to a child index among the visible rows. For example, position
     * 15 with first visible position 12 gives child 3. A row scrolled off screen yields no child
     * and nothing is shown.
     */
    protected void onSwipeContextMenu(final int iIndex) {
        Log.d(TAG, "onSwipeContextMenu()");
        ListView listView = getListView();
        
        if (listView != null) {
            View v = listView.getChildAt(iIndex - listView.getFirstVisiblePosition());
            if (v != null) {
                v.showContextMenu();
                
                return;
            }
        }
    }
    
    /**
     * When callMethod is 0 and CALL_PHONE is not granted, the permission is requested and the
     * method runs again afterwards. On refusal, callMethod is set to 1 first, so the retry skips
     * this branch instead of asking again.
     */
    protected void onSwipeCall(final int iIndex) {
        // If we want to launch a call then we need to get permission to call the phone
        if (App.getPrefLong(getContext(), "callMethod") == 0 && hasPermission(Manifest.permission.CALL_PHONE) == false) {
            requestPermission(Manifest.permission.CALL_PHONE, new Runnable() {

                @Override
                public void run() {
                    // Permission granted so continue with the dial
                    onSwipeCall(iIndex);
                }},
                new Runnable() {
                // No permission granted so switch to dialer on next attempt (i.e. no-call)
                @Override
                public void run() {
                    App.setPrefLong(getContext(), "callMethod", 1L);
                    onSwipeCall(iIndex);
                }});
        } else {
            ArrayList<GenericOptionList.GenericOption> cOptions   = new ArrayList<GenericOptionList.GenericOption>();
            Cursor cursor = null;
            // Stays -1 unless getContactID is overridden, and that value is passed to getContact
            // as is.
            long   lPersonID = -1;
            
            Log.d(TAG, "onSwipeCall()");
    
            if (App.DB == null) return;
    
            try {
                lPersonID = getContactID(iIndex);
                
                // Get just the record for this person
                cursor = App.DB.getContact(lPersonID);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Checks the ten phone slots of the contact record. Each non-empty number
                        // becomes an option with the slot number as ID, a readable label and the
                        // number as its selection.
                        for (int i = 1; i <= 10; i++) {
                            String strLabel = null;
                            String strPhone = null;
                            int iLabel      = 0;
                            
                            strPhone = cursor.getString(ClxContacts.Fields.getPhoneValueCol(i));
                            iLabel   = cursor.getInt(ClxContacts.Fields.getPhoneLabelCol(i));
                            strLabel = cursor.getString(ClxContacts.Fields.getPhoneCustomLabelCol(i));
                            
                            if (strPhone != null && strPhone.length() > 0) {
                                strLabel = ContactViewActivity.getPhoneLabel(iLabel, strLabel, getContext()); 
    
                                GenericOptionList.GenericOption cOption = new GenericOptionList.GenericOption(i, strLabel);
                                cOption.m_sSelection  = strPhone;
                                cOption.m_iIconID     = R.drawable.contact_call;
                                
                                cOptions.add(cOption);
                            }
                        }
                    }
    
                    cursor.close();
                }
                
                // One number is dialled directly, several open a chooser with the first
                // preselected, and none does nothing.
                if (cOptions.size() == 1) {
                    DejaLink.callNumber(getContext(), cOptions.get(0).m_sSelection);
                } else if (cOptions.size() > 1) {
                    showGenericSelection(cOptions, 0, false, new SelectionDlgCallback() {
                        @Override
                        public void onResult(ArrayList<Object> originals, boolean[] bChecked, int iWhich) {
                            if (originals != null && originals.size() >= 1) {
                                GenericOptionList.GenericOption cSelection = null;
                                
                                cSelection = (GenericOptionList.GenericOption)originals.get(0);
                                if (cSelection != null) {
                                    DejaLink.callNumber(getContext(), cSelection.m_sSelection);
                                }
                            }
                        }
    
                        @Override
                        public void onCancel() {
                        }
                        
                    });
                }
            } catch (Exception ex) {
                Log.e(TAG, "onSwipeCall()", ex);
                return;
            }
        }
    }
    
    /**
     * Relies on getContactID for the row. The base class returns -1, which is passed on unchanged.
     */
    protected void onSwipeSMS(final int iIndex) {
        long lPersonID = -1;
        
        Log.d(TAG, "onSwipeSMS()");

        if (App.DB == null) return;

        lPersonID = getContactID(iIndex);
        onSendSMSToContact(lPersonID);
    }
    
    /**
     * Like onSwipeSMS, but sends an email to the contact behind the row.
     */
    protected void onSwipeEmail(final int iIndex) {
        long lPersonID = -1;
        
        Log.d(TAG, "onSwipeEmail()");

        if (App.DB == null) return;

        lPersonID = getContactID(iIndex);
        onSendEmailToContact(lPersonID);
    }
    
    /**
     * Like onSwipeCall, but collects the three freeform address slots. It maps one directly and
     * offers a chooser when there are several; no permission is needed.
     */
    protected void onSwipeMap(final int iIndex) {
        ArrayList<GenericOptionList.GenericOption> cOptions   = new ArrayList<GenericOptionList.GenericOption>();
        Cursor cursor = null;
        long   lPersonID = -1;
        
        Log.d(TAG, "onSwipeMap()");

        if (App.DB == null) return;

        lPersonID = getContactID(iIndex);
        
        // Get just the record for this person
        cursor = App.DB.getContact(lPersonID);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                for (int i = 1; i <= 3; i++) {
                    String strLabel = null;
                    String strAddress = null;
                    int iLabel      = 0;
                    
                    strAddress = cursor.getString(ClxContacts.Fields.getAddressFreeformAddressCol(i));
                    iLabel   = cursor.getInt(ClxContacts.Fields.getAddressLabelCol(i));
                    
                    if (strAddress != null && strAddress.length() > 0) {
                        strLabel = ContactViewActivity.getAddressLabel(iLabel, getContext()); 

                        GenericOptionList.GenericOption cOption = new GenericOptionList.GenericOption(i, strLabel);
                        cOption.m_sSelection  = strAddress;
                        cOption.m_iIconID     = R.drawable.map;
                        
                        cOptions.add(cOption);
                    }
                }
            }

            cursor.close();
        }
        
        if (cOptions.size() == 1) {
            launchMap(cOptions.get(0).m_sSelection);
        } else if (cOptions.size() > 1) {
            showGenericSelection(cOptions, 0, false, new SelectionDlgCallback() {
                @Override
                public void onResult(ArrayList<Object> originals, boolean[] bChecked, int iWhich) {
                    if (originals != null && originals.size() >= 1) {
                        GenericOptionList.GenericOption cSelection = null;
                        
                        cSelection = (GenericOptionList.GenericOption)originals.get(0);
                        if (cSelection != null) {
                            launchMap(cSelection.m_sSelection);
                        }
                    }
                }

                @Override
                public void onCancel() {
                }
                
            });
        }
    }

    /**
     * Default menu resource. onCreateOptionsMenu forces extra items visible only when a subclass
     * returns R.id.mainmenu.
     */
    protected int getMenuId() {
        return(R.menu.base_list);
    }

    /**
     * The base class handles the item first, then this class handles four list items. An item
     * still unhandled in tablet mode goes to whichever embedded screen is current, and that
     * screen's answer is returned directly. Exceptions are logged and the handled flag reached so
     * far is returned.
     */
    @Override
    public boolean onMenuItem(int iID) {
        boolean bHandled = false;
        // The context record is read before super.onMenuItem runs, so copy-note uses the value as
        // it stood when the item was chosen.
        long    lRecordID = m_lContextRecordID;
        int     iPosition = m_iLastContextRecordPosition;

        bHandled = super.onMenuItem(iID);
        
        try {
            switch (iID) {
            case R.id.item_menu_categories:
                if (isFinishing() == false) {
                    showDialog(DIALOG_CATEGORY_FILTER);
                }
                bHandled = true;
                break;

            case R.id.item_menu_copynote:
                onCopyNote(lRecordID);
                bHandled = true;
                break;
                
            case R.id.item_menu_select_multiple:
                enableMultiSelectMode(true);
                bHandled = true;
                break;
                
            case R.id.item_menu_tts_list:
                onTTSList();
                bHandled = true;
                break;
            }
            
            if (bHandled == false && isTabletMode()) {
                if (m_cViewActivity != null && isTabletModeOnViewRecord()) {
                    return(m_cViewActivity.onMenuItem(iID));
                } else if (m_cEditActivity != null && isTabletModeOnEditRecord()) {
                    return(m_cEditActivity.onMenuItem(iID));
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "onMenuItem()", ex);
        }
        
        return(bHandled);
    }
    
    @Override
    protected boolean isTabletActivityResult(int requestCode) {
        // Skip activity results that would be trying to restart the view record on an edit activity
        if (requestCode == ACTIVITY_CATEGORYPICKER && m_cTabletActivity != getEditActivity()) {
            return(false);
        }
        
        return(true);
    }

    @Override
    protected boolean onCopy(int iRecordType, long lRecordID) {
        Bundle extras = new Bundle();
        extras.putBoolean("extraCopyRecord", true);
        return(onEdit(iRecordType, lRecordID, extras));
    }

    /**
     * Rebuilds the list. true clears the selection, while false keeps it so the highlighted row
     * still matches the record in the right panel.
     */
    abstract protected void refreshList(boolean bClearSelection);

    protected abstract int getViewLayoutId();
    
    protected abstract int getEditLayoutId();

    /**
     * ArrayAdapter base for list rows. It keeps the context, a table of header positions keyed by
     * name (cleared on construction and by resetHeaders), and three text style IDs chosen by
     * updateStyle.
     */
    public static class BaseArrayAdapter<T> extends ArrayAdapter<T> {
        protected Context               m_context     = null;
        protected Hashtable<String, Integer> m_hashHeaders = new Hashtable<String, Integer>();
        protected int                   m_iStyle      = 0;
        protected int                   m_iStyleBold  = 0;
        protected int                   m_iStyleSmall = 0;
    
        public BaseArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
            super(context, textViewResourceId, objects);
            
            m_context = context;

            resetHeaders();
        }
        
        /**
         * Theme 2 picks the Delightful styles and 3 the TypeA styles. 1 and any unknown value, for
         * example 7, fall back to the Business styles.
         */
        protected void updateStyle(int iTheme) {
            switch (iTheme) {
            case 1:
            default:
                m_iStyleBold = R.style.BusinessThemeBold;
                m_iStyle = R.style.BusinessTheme;
                m_iStyleSmall = R.style.BusinessTheme_Small;
                break;
            
            case 2:
                m_iStyleBold = R.style.DelightfulThemeBold;
                m_iStyle = R.style.DelightfulTheme;
                m_iStyleSmall = R.style.DelightfulTheme_Small;
                break;

            case 3:
                m_iStyleBold = R.style.TypeAThemeBold;
                m_iStyle = R.style.TypeATheme;
                m_iStyleSmall = R.style.TypeATheme_Small;
                break;
            }
        }
        
        protected void resetHeaders() {
            if (m_hashHeaders != null) m_hashHeaders.clear();
        }
    }

    @Override
    public long getAddDate() {
        return(0);
    }

    /**
     * Lists can override this method to provide the text that will be used for TTS
     */
    protected ArrayList<String> getTTSForList(int iStartIndex, int iCount) {
        return(null);
    }

    /**
     * Retrieve the note given a record Id
     */
    protected String getNote(long lRecordID) {
        return(null);
    }

    /**
     * Retrieve the contact ID for the list item at the given position
     */
    protected long getContactID(int iIndex) {
        return(-1);
    }
    
    @Override
    protected String[] getCategories(int iRecordType) {
        return(null);
    }

    /**
     * True only for a non-null, non-empty note.
     */
    protected boolean isNoteSet(long lRecordID) {
        String sNote = getNote(lRecordID);
        if (sNote != null && sNote.length() > 0) return(true);
        return(false);
    }

    /**
     * Empty or missing notes are skipped silently; otherwise the note is copied and a toast
     * confirms it.
     */
    protected void onCopyNote(long lRecordID) {
        String sNote = getNote(lRecordID);
        if (sNote != null && sNote.length() > 0) {
            App.copyToClipboard(getContext(), sNote);
            DejaLink.toastMessage(getContext(), getString(R.string.note_copied));
        }
    }

    @Override
    protected void onCategoryAdd(String strCategory) {
    }

    @Override
    protected void onChangeRecordCategories(int iRecordType, String[] strCategories) {
    }

    @Override
    protected void onRecordAdded(int iRecordType) {
        super.onRecordAdded(iRecordType);

        if (getRecordType() == iRecordType && iRecordType != 2) {
            refreshList ( true );
        }
    }

    /**
     * Convenience overload that clears the selection. Filtering, sync completion and restart all
     * use it.
     */
    public void refreshList() {
        refreshList(true);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (App.m_cTTSHelper != null) {
            App.m_cTTSHelper.removeOnTTSProgressListener(m_cOnTTSProgressListener);
        }
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        try {
            // Just create a simple cursor to check on the state of the current cursor
            Cursor cursor = this.getCursor();
            
            if (cursor != null) {
                if (cursor.isClosed()) cursor = null;
            }
            
            if (App.DB == null) {
                App.initialize(getContext());
            }
            
            // Check whether the current cursor is still valid, the list is refreshed either way
            if (cursor != null) {
                try {
                    // getCount on an invalidated cursor may throw, which marks the cursor as
                    // unusable.
                    cursor.getCount();
                } catch (Exception ex) {
                    cursor = null;
                }
                if (cursor != null) {
                    Log.d(TAG, "onRestart() refreshList()");
                    refreshList();
                } else {
                    Log.d(TAG, "onRestart() refreshList() (no cursor)");
                    refreshList();
                }
            } else {
                Log.d(TAG, "onRestart() refreshList() (no cursor 2)");
                refreshList();
            }
        } catch (Exception ex) {
            Log.e(TAG, "onRestart()");
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            Cursor cursor = this.getCursor();
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * Starts reading the list aloud from its first item. For a 23-item list, the first batch is
     * items 0–9, and the next index becomes 10.
     */
    protected void onTTSList() {
        if (App.DB == null) return;

        Log.d(TAG, "onTTSList()");
        
        App.initializeTTS(getApplicationContext());
        
        if (App.m_cTTSHelper == null) return;

        if (m_cOnTTSProgressListener == null) {
            m_cOnTTSProgressListener = new TTSHelper.OnTTSProgressListener() {
                
                @Override
                public void onTTSProgress(int iIndex, int iLength) {
                    // With a 10-item queue, remaining is at most 10 from the start, so a refill is
                    // requested at once. The same check fires on later progress events until the
                    // list is exhausted.
                    int iRemaining = iLength - iIndex;
                    if (iRemaining <= 10) {
                        onAddToTTSList();
                    }
                }

                @Override
                public void onTTSComplete() {
                    onAddToTTSList();
                }};
        }
        
        // Clear the counters for the auto select next list logic
        m_iTTSLastIndex       = 0;
        m_bTTSRetrievedLast   = false;
        
        ArrayList<String> cText = getTTSForList(m_iTTSLastIndex, TTS_RETRIEVE_COUNT);
        // In the 23-item example the batches are 10, 10 and 3. The next request returns nothing
        // and sets m_bTTSRetrievedLast.
        if (cText != null && cText.size() > 0) {
            // Update our current index position
            m_iTTSLastIndex += cText.size();
        } else {
            Log.d(TAG, "onTTSList() No list data, unable to perform TTS");
            m_bTTSRetrievedLast = true;
            
            return;
        }

        // If we were speaking then stop
        if (App.m_cTTSHelper.isSpeaking()) {
            App.m_cTTSHelper.stop();
        }
        
        // Set the new text
        App.m_cTTSHelper.setText(cText);

        // Add the listener for the completion so we can mark items
        App.m_cTTSHelper.addOnTTSProgressListener(m_cOnTTSProgressListener);
        
        App.m_cTTSHelper.start();
        
        // Show a dialog so we can stop talking
        showTTSDialog();
    }

    /**
     * Appends the next batch to the queued text. When playback is running it stops, sets the
     * longer queue, restores the saved position and restarts, so reading continues from the same
     * item.
     */
    protected void onAddToTTSList() {
        // Once the end of the list has been reached, later progress and completion events do
        // nothing.
        if (m_bTTSRetrievedLast != false) return;
        
        if (App.m_cTTSHelper == null) return;
        
        // Get more records to TTS
        ArrayList<String> cText = getTTSForList(m_iTTSLastIndex, TTS_RETRIEVE_COUNT);
        if (cText != null && cText.size() > 0) {
            int iIndex = App.m_cTTSHelper.getIndex();
            ArrayList<String> cCurrText = App.m_cTTSHelper.getText();

            // Append the new text to what is already queued
            cCurrText.addAll(cText);
            
            // Update our current index position
            m_iTTSLastIndex += cText.size();
            
            boolean bSpeaking = false;
            
            // If we were speaking then stop
            if (App.m_cTTSHelper.isSpeaking()) {
                App.m_cTTSHelper.stop();
                bSpeaking = true;
            }
            
            App.m_cTTSHelper.setText(cCurrText);

            App.m_cTTSHelper.setIndex(iIndex);
            
            if (bSpeaking) {
                App.m_cTTSHelper.start();
            }
        } else {
            m_bTTSRetrievedLast = true;
        }
    }
    
    /**
     * This method will return the first category (sorted) for a given list of categories,
     * preferring the filter category if it is in the list
     * @param strCategories The <CATEGORIES> string in semi-colon format
     * @param strFilter The current category filter
     * @return The chosen category, or strCategories itself if it is null or empty
     */
    protected String getFirstCategoryForFilter(String strCategories, String strFilter) {
        String strFirstCategory = "";
        
        if (strCategories == null || strCategories.length() == 0) return(strCategories);
        
        ArrayList<String> cCategories = CL_Tables.listToArrayList(strCategories, ";");
        
        Collections.sort(cCategories);
        
        if (strFilter != null) {
            // Only one leading and one trailing semicolon are removed, matching a filter stored in
            // list form with a single category.
            if (strFilter.startsWith(";")) strFilter = strFilter.substring(1);
            if (strFilter.endsWith(";")) strFilter = strFilter.substring(0, strFilter.length() - 1);
        }
        
        if (strFilter != null && strFilter.length() > 0 && cCategories.contains(strFilter)) {
            strFirstCategory = strFilter;
        } else if (cCategories.size() > 0) {
            strFirstCategory = cCategories.get(0);
        }
        
        return(strFirstCategory);
    }
    
    @Override
    protected boolean isTabletMode() {
        // If the user is editing on the main screen, then force into tablet mode
        if (m_bForceTabletMode) return(true);
        
        return(super.isTabletMode());
    }
    
    /**
     * Copies the list's theme into both embedded screens and gives each the list's handler if it
     * has none yet, so panel messages reach this screen.
     */
    protected void updateTabletModeActivities() {
        if (m_cViewActivity != null) m_cViewActivity.m_iThemeID = m_iThemeID;
        if (m_cEditActivity != null) m_cEditActivity.m_iThemeID = m_iThemeID;
        
        if (m_cEditActivity != null && m_cEditActivity.m_handler == null) m_cEditActivity.m_handler = m_handler;
        if (m_cViewActivity != null && m_cViewActivity.m_handler == null) m_cViewActivity.m_handler = m_handler;
    }

    /**
     * Called during state restore when tablet mode is forced; subclasses create m_cViewActivity
     * and m_cEditActivity here.
     */
    protected void createTabletModeActivities() {
        // Do nothing here, this must be overridden to support tablet mode
    }
    
    /**
     * Every text change in the filter field, and in the search field when bShow is true, calls
     * onFilter with the new text, which refreshes the list at once.
     */
    protected void initializeFilterEditText(boolean bShow) {
        try {
            EditText editFilter = (EditText)findViewById(R.id.EditTextFilter);
            if (editFilter == null) return;
            
            editFilter.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // If the users cleared the filter field, filter the list on the refresh
                        if (s != null) {
                            // The Editable is passed as plain text. An empty string has the same
                            // effect as null because onFilter turns it into null.
                            onFilter(s.toString());
                        } else { 
                            onFilter(null);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "initializeFilterEditText() afterTextChanged()", ex);
                    }
                }
    
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
    
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                
            });
            
            // Hide the filter dialog
            showFilter(false);
            
            // The search field replaces the search view and takes focus so the user can type
            // straight away.
            if (bShow) {
                onShowSearch();
                
                if (findViewById(R.id.searchViewSearch) != null) {
                    findViewById(R.id.searchViewSearch).setVisibility(View.GONE);
                }
                if (findViewById(R.id.imageSearchIcon) != null) {
                    findViewById(R.id.imageSearchIcon).setVisibility(View.VISIBLE);
                }

                if (findViewById(R.id.searchTextViewSearch) != null) {
                    EditText editSearch = (EditText)findViewById(R.id.searchTextViewSearch);
                    editSearch.setVisibility(View.VISIBLE);
                    editSearch.requestFocus();
                    editSearch.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable s) {
                            try {
                                // If the users cleared the filter field, filter the list on the refresh
                                if (s != null) {
                                    onFilter(s.toString());
                                } else { 
                                    onFilter(null);
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "initializeFilterEditText() afterTextChanged()", ex);
                            }
                        }
            
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }
            
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                        
                    });
                }
            }
            
            updateFont(editFilter);
        } catch (Exception e) {
            Log.e(TAG, "initializeFilterEditText()", e);
        }
    }
    
    /**
     * Stores the filter and refreshes with the selection cleared. An empty string is stored as
     * null, so "" and null both remove the filter.
     */
    protected void onFilter(String strFilter) {
        try {
            m_sFilter = strFilter;
            if (m_sFilter != null) {
                if (m_sFilter.length() == 0) m_sFilter = null;
            }

            refreshList();
        } catch (Exception ex) {
            Log.e(TAG, "onFilter()", ex);
        }
    }
    
    @Override
    protected void showFilter(boolean bShow) {
        super.showFilter(bShow);
        
        // If we are hiding the field then clear that field
        if (bShow == false) {
            try {
                if (getFilter() != null && getFilter().length() > 0) {
                    onFilter(null);
                }
            } catch (Exception ex) {
                Log.e(TAG, "showFilter()", ex);
            }
        }
    }

    @Override
    protected void onCloudSyncComplete(int iMessageID) {
        super.onCloudSyncComplete(iMessageID);
        
        refreshList(true);
    }
    
    @Override
    public void showProgress(boolean bShow) {
        showProgress(bShow, View.GONE);
    }
    
    /**
     * Shows or hides the manual refresh icon; layouts without the icon are ignored.
     */
    public void showRefresh(boolean bShow) {
        ImageView image = (ImageView)findViewById(R.id.imageViewRefresh);
        if (image != null) {
            image.setVisibility(bShow ? View.VISIBLE : View.GONE);
        }
    }
    
    @Override
    protected void onInitializeViewCompleted() {
        ImageView image = (ImageView)findViewById(R.id.imageViewRefresh);
        if (image != null) {
            if (isThemeBlack(m_iThemeID)) {
                image.setImageResource(R.drawable.widget_refresh);
            }
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRefresh(false);
                    refreshList(true);
                }
            });
        }
    }

    /**
     * Return true if we have cached the given field
     * @param lRecordID
     * @param strFieldName
     * @return True if the cache exists for the field
     */
    protected boolean isCachedField(long lRecordID, String strFieldName) {
        ContentValues cCache = null;

        if (m_hashCachedFields.containsKey(lRecordID)) {
            cCache = m_hashCachedFields.get(lRecordID);
            return(cCache.containsKey(strFieldName));
        }

        return(false);
    }
    
    /**
     * Retrieve a cached field by ID and field name
     * @param lRecordID
     * @param strFieldName
     * @return The value that was stored at the time, or false if lRecordID and strFieldName combination does not exist
     */
    protected boolean getCachedBoolean(long lRecordID, String strFieldName) {
        ContentValues cCache = null;

        if (m_hashCachedFields.containsKey(lRecordID)) {
            cCache = m_hashCachedFields.get(lRecordID);
            if (cCache.containsKey(strFieldName)) {
                return(cCache.getAsBoolean(strFieldName));
            }
        }
        
        return(false);
    }
    
    /**
     * Retrieve a cached field by ID and field name
     * @param lRecordID
     * @param strFieldName
     * @return The value that was stored at the time, or 0 if lRecordID and strFieldName combination does not exist
     */
    protected int getCachedInt(long lRecordID, String strFieldName) {
        ContentValues cCache = null;

        if (m_hashCachedFields.containsKey(lRecordID)) {
            cCache = m_hashCachedFields.get(lRecordID);
            if (cCache.containsKey(strFieldName)) {
                return(cCache.getAsInteger(strFieldName));
            }
        }
        
        return(0);
    }

    /**
     * Retrieve a cached field by ID and field name
     * @param lRecordID
     * @param strFieldName
     * @return The value that was stored at the time, or 0 if lRecordID and strFieldName combination does not exist
     */
    protected long getCachedLong(long lRecordID, String strFieldName) {
        ContentValues cCache = null;

        if (m_hashCachedFields.containsKey(lRecordID)) {
            cCache = m_hashCachedFields.get(lRecordID);
            if (cCache.containsKey(strFieldName)) {
                return(cCache.getAsLong(strFieldName));
            }
        }
        
        return(0);
    }

    /**
     * Retrieve a cached field by ID and field name
     * @param lRecordID
     * @param strFieldName
     * @return The value that was stored at the time, or null if lRecordID and strFieldName combination does not exist
     */
    protected String getCachedString(long lRecordID, String strFieldName) {
        ContentValues cCache = null;

        if (m_hashCachedFields.containsKey(lRecordID)) {
            cCache = m_hashCachedFields.get(lRecordID);
            if (cCache.containsKey(strFieldName)) {
                return(cCache.getAsString(strFieldName));
            }
        }
        
        return(null);
    }

    /**
     * Store a simple boolean field for caching purposes
     * @param lRecordID
     * @param strFieldName
     * @param bValue
     */
    public void setCachedBoolean(long lRecordID, String strFieldName, boolean bValue) {
        if (m_hashCachedFields.containsKey(lRecordID) == false) {
            m_hashCachedFields.put(lRecordID, new ContentValues());
        }
        
        m_hashCachedFields.get(lRecordID).put(strFieldName, bValue);
    }    

    /**
     * Store a simple int field for caching purposes
     * @param lRecordID
     * @param strFieldName
     * @param iValue
     */
    public void setCachedInt(long lRecordID, String strFieldName, int iValue) {
        if (m_hashCachedFields.containsKey(lRecordID) == false) {
            m_hashCachedFields.put(lRecordID, new ContentValues());
        }
        
        m_hashCachedFields.get(lRecordID).put(strFieldName, iValue);
    }

    /**
     * Store a simple long field for caching purposes
     * @param lRecordID
     * @param strFieldName
     * @param lValue
     */
    public void setCachedLong(long lRecordID, String strFieldName, long lValue) {
        if (m_hashCachedFields.containsKey(lRecordID) == false) {
            m_hashCachedFields.put(lRecordID, new ContentValues());
        }
        
        m_hashCachedFields.get(lRecordID).put(strFieldName, lValue);
    }
    
    /**
     * Store a simple String field for caching purposes
     * @param lRecordID
     * @param strFieldName
     * @param strValue
     */
    public void setCachedString(long lRecordID, String strFieldName, String strValue) {
        if (m_hashCachedFields.containsKey(lRecordID) == false) {
            m_hashCachedFields.put(lRecordID, new ContentValues());
        }
        
        m_hashCachedFields.get(lRecordID).put(strFieldName, strValue);
    }

    /**
     * Clear the cache of all values
     */
    protected void clearCachedFields() {
        m_hashCachedFields.clear();
    }
    
    /**
     * Save the cached field values to the bundle so that we can restore them
     * in onRestoreInstanceState
     * @param outState Bundle that we have to save the field values to
     */
    protected void saveCachedFields(Bundle outState) {
        for(Long iRecordID : m_hashCachedFields.keySet()) {
            for (Map.Entry<String, Object> field: m_hashCachedFields.get(iRecordID).valueSet()) {
                String strField = "cached_fields_" + iRecordID + "_" + field.getKey();
                
                if (field.getValue() instanceof Boolean) {
                    outState.putBoolean(strField, (Boolean)field.getValue());
                } else if (field.getValue() instanceof Integer) {
                    outState.putInt(strField, (Integer)field.getValue());
                } else if (field.getValue() instanceof Long) {
                    outState.putLong(strField, (Long)field.getValue());
                } else if (field.getValue() instanceof String) {
                    outState.putString(strField, (String)field.getValue());
                }
            }
        }
    }

    /**
     * Restore the cached fields that were saved to a bundle by saveCachedFields
     * @param inState Bundle to restore.
     */
    protected void restoreCachedFields(Bundle inState) {
        m_hashCachedFields.clear();
        
        for(Object objKey: inState.keySet()) {
            String strKey = (String)objKey;
            
            if (strKey.startsWith("cached_fields_")) {
                Object objValue = inState.get(strKey);
                
                String sTemp     = strKey.substring("cached_fields_".length());
                int iPosStartOfId = 0;
                // The ID ends at the first underscore after the prefix, so "42_due_date" gives
                // record 42 and field "due_date". Field names may contain underscores, but a key
                // with no underscore after the prefix gives -1 here and is skipped.
                int iPosEndOfId   = sTemp.indexOf("_");

                if (iPosEndOfId >= iPosStartOfId) {
                    String sID    = sTemp.substring(iPosStartOfId, iPosEndOfId);
                    String sField = sTemp.substring(iPosEndOfId + 1);
                    
                    long lRecordID = Long.parseLong(sID);
                    
                    if (objValue instanceof Boolean) {
                        setCachedBoolean(lRecordID, sField, (Boolean)objValue);
                    } else if (objValue instanceof Integer) {
                        setCachedInt(lRecordID, sField, (Integer)objValue);
                    } else if (objValue instanceof Long) {
                        setCachedLong(lRecordID, sField, (Long)objValue);
                    } else if (objValue instanceof String) {
                        setCachedString(lRecordID, sField, (String)objValue);
                    }
                }
            }
        }
    }
    
    /**
     * Builds the category lookup table on first use. An empty category string is looked up through
     * special category code 100. Any other string is upper-cased and looked up whole, so
     * "Work;Home" is checked as one key. Unknown categories count as not private.
     */
    protected boolean isCategoryPrivate(String strCategories) {
        boolean bPrivate = false;
        
        if (m_hashCategoryInfo == null) {
            initializeCategoryInfoArray();
        }
        
        if (m_hashCategoryInfo != null) {
            ClSqlDatabase.CategoryInfo cInfo = null;
            if (strCategories == null || strCategories.length() == 0) {
                cInfo = App.DB.getCategoryInfoBySpecialCode(100);
            } else {
                cInfo = m_hashCategoryInfo.get(strCategories.toUpperCase());
            }
            
            if (cInfo != null) return(cInfo.m_bPrivate);
        }
        
        return(bPrivate);
    }

    @Override
    protected void onWifiSyncComplete() {
        refreshList();
    }
    
    @Override
    public boolean onKeyDown(int iKeyCode, KeyEvent cEvent) {
        boolean bHandled = super.onKeyDown(iKeyCode, cEvent);
        
        if (iKeyCode == KeyEvent.KEYCODE_N) {
            if (cEvent.isCtrlPressed()) {
                Log.d(TAG, "Ctrl-N pressed, adding record");
                onAdd();
                bHandled = true;
            }
        }
        
        return(bHandled);
    }

    @Override
    protected void onSearchBarOptionChanged(SearchBarOptions selected) {
        super.onSearchBarOptionChanged(selected);
        
        if (isFilterVisible()) {
            onFilter(getFilter());
        }
    }
}
