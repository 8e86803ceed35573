package com.zaldanix.clusbsync;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorTreeAdapter;

import com.zaldanix.clusbsync.database.ClxContacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseListActivity extends BaseActivity implements TitleBarHelper.TitleBar {
  public static final String TAG = "BaseListActivity";
  public static final int SWIPE_LEFT = 0;
  public static final int SWIPE_RIGHT = 1;
  public static final int TTS_RETRIEVE_COUNT = 10;

  protected BaseViewActivity m_cViewActivity = null;
  protected BaseEditActivity m_cEditActivity = null;
  protected long             m_lLastViewRecordId = 0;                    ///<When the view record is switched for the tablet mode layout, we keep track of this variable
  
  protected TTSHelper.OnTTSProgressListener m_cOnTTSProgressListener = null; ///<Callback from the TTSHelper
  protected int                             m_iTTSLastIndex          = 0;    ///<The last index that was retrieved with getTTSForList()
  protected boolean                         m_bTTSRetrievedLast      = false;///<Set to true is there is no data left in the list to retrieve
  protected boolean m_bForceTabletMode = false;
  protected Bundle m_tabletExtras = null;                                   ///<Extras passed to showTabletEditRecord() when no extras are given

  private HashMap<Long, ContentValues> m_hashCachedFields = new HashMap<Long, ContentValues>(); ///<Hashmap of values that we want to save during a state change
  
  protected abstract int getViewLayoutId();
  protected abstract int getEditLayoutId();
  
  protected BaseViewActivity getViewActivity() {return(m_cViewActivity);};
  protected BaseEditActivity getEditActivity() {return(m_cEditActivity);};
  
  @Override
  public boolean onTitleBar(int id) {
    // Title bar IDs 4 and 5 are handled here only in tablet mode. Every other ID, and every ID
    // outside tablet mode, goes to the base class.
    boolean bHandled = true;
    boolean bSaved = false;
    
    try {
      if(isTabletMode()) {
        switch(id) {
        case 4: // - save
          // - we need to tell the edit activity to save
          getEditActivity().saveRecord();
          
          ((BaseEditActivity)getEditActivity()).m_bCopyRecord = false;
          
          // - switch to view mode
          m_lViewRecordId = getEditActivity().m_lRecordID;
          // The ID is read back from the edit activity after saveRecord(), so view mode loads the
          // record the edit activity just saved.
          showTabletViewRecord(m_lViewRecordId);
          refreshList(false);
          // Marks that the record is already written. If a later step throws, the catch still
          // reports the button as handled. For example, getCurrentFocus() returns null when
          // nothing has focus.
          bSaved = true;
          
          InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
          if(imm != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
          }        
          break;
          
        case 5: // - cancel
          // Because m_cTabletActivity no longer equals the edit activity, showTabletViewRecord()
          // skips its saveRecord() step. Because it also differs from the view activity, the view
          // layout is rebuilt.
          m_cTabletActivity = null; // - when cancel is pressed this makes showTabletViewRecord() assume the edit mode
          
          // - just show the view mode as if we left the edit mode without saving
          showTabletViewRecord(m_lViewRecordId);
          break;
          
        default:
          bHandled = false;
          break;
        } //- switch(id) {
      } else {
        bHandled = false;
      }
      
      // A handled tablet button returns here so the base class never sees it.
      if(bHandled) return(bHandled);
      bHandled = super.onTitleBar(id);
    } catch(Exception e) {
      Log.e(TAG, "onTitleBar(" + id + ")", e);
      bHandled = bSaved;
    }
    
    
    return(bHandled);
  }
    
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(getMenuId(), menu);

    // Only the main menu forces add, options and search visible. Other menus keep the visibility
    // they were inflated with.
    if(getMenuId() == R.menu.mainmenu) {
      MenuItem item = menu.findItem(R.id.add);
      if(item != null) {
        item.setVisible(true);
      }
      
      item = menu.findItem(R.id.options);
      if(item != null) {
        item.setVisible(true);
      }
      
      item = menu.findItem(R.id.search);
      if(item != null) {
        item.setVisible(true);
      }
    }
    
    return(true);
  }
 
  /**
  * Adjust the menu depending on whether it is the option menu or a context menu.
  */
  @Override
  protected void adjustContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
    super.adjustContextMenu(menu, menuInfo);

    if(menuInfo == null) { //- this is an option menu, hide context-only menu options
      if(menu.findItem(R.id.item_menu_delete) != null)      menu.findItem(R.id.item_menu_delete).setVisible(false);
      if(menu.findItem(R.id.item_menu_edit) != null)        menu.findItem(R.id.item_menu_edit).setVisible(false);
      if(menu.findItem(R.id.item_menu_edit_note) != null)   menu.findItem(R.id.item_menu_edit_note).setVisible(false);
      if(menu.findItem(R.id.item_menu_copy) != null)        menu.findItem(R.id.item_menu_copy).setVisible(false);
      // The create-template and template items appear in both menu types. They are shown only
      // while the right frame holds the view activity or the edit activity, respectively.
      if(menu.findItem(R.id.item_menu_createtemplate) != null)   menu.findItem(R.id.item_menu_createtemplate).setVisible(isTabletModeOnViewRecord());
      if(menu.findItem(R.id.item_menu_template) != null)    menu.findItem(R.id.item_menu_template).setVisible(isTabletModeOnEditRecord());
      if(menu.findItem(R.id.item_menu_copynote) != null)    menu.findItem(R.id.item_menu_copynote).setVisible(false);
    } else {
      //- these items are for the main menu button and not the context menu button
      if(menu.findItem(R.id.item_menu_search) != null)         menu.findItem(R.id.item_menu_search).setVisible(false);
      if(menu.findItem(R.id.item_menu_options) != null)        menu.findItem(R.id.item_menu_options).setVisible(false);
      if(menu.findItem(R.id.item_menu_categories) != null)     menu.findItem(R.id.item_menu_categories).setVisible(false);
      if(menu.findItem(R.id.item_menu_sortby) != null)         menu.findItem(R.id.item_menu_sortby).setVisible(false);
      if(menu.findItem(R.id.item_menu_groupby) != null)        menu.findItem(R.id.item_menu_groupby).setVisible(false);
      if(menu.findItem(R.id.item_menu_gotodate) != null)       menu.findItem(R.id.item_menu_gotodate).setVisible(false);
      if(menu.findItem(R.id.item_menu_show_completed) != null) menu.findItem(R.id.item_menu_show_completed).setVisible(false);
      if(menu.findItem(R.id.item_menu_show) != null)           menu.findItem(R.id.item_menu_show).setVisible(false);
      if(menu.findItem(R.id.item_menu_rollover) != null)       menu.findItem(R.id.item_menu_rollover).setVisible(false);
      if(menu.findItem(R.id.item_menu_export) != null)         menu.findItem(R.id.item_menu_export).setVisible(false);
      if(menu.findItem(R.id.item_menu_purge) != null)          menu.findItem(R.id.item_menu_purge).setVisible(false);
      if(menu.findItem(R.id.item_menu_add) != null)            menu.findItem(R.id.item_menu_add).setVisible(false);
      if(menu.findItem(R.id.item_menu_today) != null)          menu.findItem(R.id.item_menu_today).setVisible(false);
      if(menu.findItem(R.id.item_menu_fontsize) != null)       menu.findItem(R.id.item_menu_fontsize).setVisible(false);
      if(menu.findItem(R.id.item_menu_createtemplate) != null) menu.findItem(R.id.item_menu_createtemplate).setVisible(isTabletModeOnViewRecord());
      if(menu.findItem(R.id.item_menu_template) != null) 
      {
        menu.findItem(R.id.item_menu_template).setVisible(isTabletModeOnEditRecord());
      }
      // Copy note is offered only when the long-pressed record has a non-empty note.
      if(menu.findItem(R.id.item_menu_copynote) != null)       menu.findItem(R.id.item_menu_copynote).setVisible(isNoteSet(m_lContextRecordID));
    }
  }

  /**
   * The private mode settings have changed, update
   */
  @Override
  protected void onShowPrivate() {
    super.onShowPrivate();
    
    refreshList(true);
  }
  
  protected void initializeTabletViewActivity() {
    ViewGroup parent = (ViewGroup)findViewById(R.id.LinearLayoutRight);

    // The frame is emptied first so that only one layout lives in it.
    parent.removeAllViews();
    // With a non-null parent, View.inflate() attaches the layout and returns the parent itself. So
    // view is the right frame, and the background below is set on that frame.
    View view = View.inflate(this, getViewLayoutId(), parent);
    getViewActivity().initializeTabletMode(this, (ViewGroup)view);
    
    // - color the background
    if(getViewActivity().useCardTheme()) {
      updateCardTheme((ViewGroup)view, getCardTheme(m_iThemeID));
      view.setBackgroundResource(isThemeWhite(m_iThemeID) ? R.drawable.tablet_divider_white : R.drawable.tablet_divider_black);
    }
  }
  
  /**
   * Setup our layout for the tablet version of our edit view
   */
  protected void initializeTabletEditActivity() {
    ViewGroup parent = (ViewGroup)findViewById(R.id.LinearLayoutRight);
    if(parent == null) return;

    parent.removeAllViews();
    // As in initializeTabletViewActivity(), view is the right frame itself, not the inflated
    // layout.
    View view = View.inflate(this, getEditLayoutId(), (ViewGroup)findViewById(R.id.LinearLayoutRight));
    if(getEditActivity() != null) {
      getEditActivity().initializeTabletMode(this, (ViewGroup)view);

      // - color the background
      if(getEditActivity().useCardTheme()) {
        updateCardTheme((ViewGroup)view, getCardTheme(m_iThemeID));
        view.setBackgroundResource(isThemeWhite(m_iThemeID) ? R.drawable.tablet_divider_white : R.drawable.tablet_divider_black);
      } else {
        view.setBackgroundResource(R.drawable.tablet_divider);
      }
      
      // - hide the template buttons
      getEditActivity().showTemplateViews(false);
    }
  }
  
  protected void showTabletViewRecord(long viewRecordId) {
    // The previous ID is kept only when it is valid, so a call with 0 or a negative ID falls back
    // to the last record actually shown. Example: while viewing 12, a call with 0 keeps 12 as the
    // last ID and shows 12 again.
    if(m_lViewRecordId > 0) {
      m_lLastViewRecordId = m_lViewRecordId;
    }
    
    m_lViewRecordId = viewRecordId;
    if(m_lViewRecordId <= 0) {
      //- no valid record given, fall back to the last viewed record
      m_lViewRecordId = m_lLastViewRecordId;
    }
    
    // Clearing the extras means a later showTabletEditRecord(id) without extras does not reuse the
    // extras of an earlier edit.
    m_tabletExtras = null;
    
    // - if the last view record is an edit activity, save the record
    boolean bSavedRecord = false;
    // Leaving the edit frame always saves it first. Only in that case is the list refreshed at the
    // end.
    if(m_cTabletActivity != null && m_cTabletActivity == getEditActivity()) {
      getEditActivity().saveRecord();
      bSavedRecord = true;
      ((BaseEditActivity)getEditActivity()).m_bCopyRecord = false;
    }
    
    //- If the last tablet activity is not the view activity we need to initialize the layout and activity
    if(m_cTabletActivity != getViewActivity()) {
      // The view layout is rebuilt only when the frame held something else. Opening another record
      // while already in view mode just reloads the data.
      initializeTabletViewActivity();
      getViewActivity().initializeView();
    } 
    
    m_cTabletActivity = getViewActivity();    

    //- Setup the data
    if(m_cTabletActivity != null) {
      ((BaseViewActivity)m_cTabletActivity).loadRecord(m_lViewRecordId);
    }
    
    //- set the weight of the right frame for the view mode
    LinearLayout viewLayout = (LinearLayout)findViewById(R.id.LinearLayoutRight);
    // The right frame takes weight 1 in view mode and 3 in edit mode, so editing widens it
    // relative to the list.
    if(viewLayout != null) {
      ViewGroup.LayoutParams layoutParams = viewLayout.getLayoutParams();
      if(layoutParams instanceof LinearLayout.LayoutParams) {
        ((LinearLayout.LayoutParams)layoutParams).weight = 1;
      }
    }

    // - not all activities need all the buttons
    if(getClass() == TodayListActivity.class) {
      TitleBarHelper.modifyTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), 1, 3, 0);
    } else {
      TitleBarHelper.modifyTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), 1, 8, 2, 3);
    }

    // - we need to refresh the list if we edited from this view mode
    if(bSavedRecord) {
      refreshList(false);
    }
  }
  
  /** Display the specified record in edit mode */
  protected void showTabletEditRecord(long viewRecordId) {
    showTabletEditRecord(viewRecordId, m_tabletExtras);
  }
  
  /** Display the specified record in edit mode */
  protected void showTabletEditRecord(long viewRecordId, Bundle extras) {
    BaseEditActivity cEditActivity = getEditActivity();
    // Without an edit activity nothing changes, not even m_lViewRecordId.
    if(cEditActivity == null) {
      Log.d(TAG, "showTabletEditRecord() failed, invalid edit activity");
      return;
    }
    
    m_lViewRecordId = viewRecordId;
    
    // - if the last tablet activity is not the edit activity we need to initialize the layout and activity
    if(m_cTabletActivity != cEditActivity) {
      initializeTabletEditActivity();
      cEditActivity.initializeView();
    }
    
    // Extras are parsed before loadRecord(), so flags such as "extraCopyRecord" from onCopy() are
    // in place when the record loads.
    cEditActivity.parseExtras(extras);
    cEditActivity.loadRecord(m_lViewRecordId);
    m_cTabletActivity = cEditActivity;
    
    //- make the edit frame bigger
    LinearLayout editLayout = (LinearLayout)findViewById(R.id.LinearLayoutRight);
    if(editLayout != null) {
      ViewGroup.LayoutParams layoutParams = editLayout.getLayoutParams();
      if(layoutParams instanceof LinearLayout.LayoutParams) {
        ((LinearLayout.LayoutParams)layoutParams).weight = 3;
      }
    }
    
    TitleBarHelper.modifyTitleBar(this, (LinearLayout)findViewById(R.id.LinearLayoutTitle), 5, 4, 0);
  }
  
  /**
   * During tablet mode the right frame could be showing an edit activity
   * 
   * @return true if the right frame is currently showing the view record activity
   */
  protected boolean isTabletModeOnViewRecord() { 
    if(isTabletMode() == false) return(false);
    
    return(m_cTabletActivity == getViewActivity() ? true : false);
  }
  
  /**
   * During tablet mode the right frame could be showing the view record activity
   * 
   * @return true if the right frame is currently showing the edit activity
   */
  protected boolean isTabletModeOnEditRecord() { 
    if(isTabletMode() == false) return(false);
    
    return(m_cTabletActivity == getEditActivity() ? true : false);
  }
  
  /**
   * Make sure to save the edit record before going back in tablet mode.
   */
  @Override
  protected boolean onBack() {
    // - if the last view record is an edit activity, save the record
    if(isTabletMode() && m_cTabletActivity != null && m_cTabletActivity == getEditActivity()) {
      // Going back saves the edit just as switching to view mode does. The copy flag is then
      // cleared so the next edit is not treated as a copy.
      getEditActivity().saveRecord();
      ((BaseEditActivity)getEditActivity()).m_bCopyRecord = false;
    }
    
    return(super.onBack());
  }
      
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    BaseViewActivity viewActivity = getViewActivity();
    BaseEditActivity editActivity = getEditActivity();
    
    super.onSaveInstanceState(outState);
    if(isTabletMode()) { // - the tablet state is only saved in tablet mode
      String classTemp = null;
      if(m_cTabletActivity != null) {
        classTemp = m_cTabletActivity.getClass().getName();
        outState.putString("stateTabletActivity", classTemp);
      }
      
      outState.putLong("stateTabletViewId", m_lViewRecordId);
      outState.putInt("stateTabletRecordType", m_iTabletRecordType);
      
      // The "isTabletMode" flag is stored only when the right frame holds the edit activity.
      // onRestoreInstanceState() needs both this flag and "tabletScreenEditMode" before it forces
      // tablet mode and recreates the tablet activities.
      if(classTemp != null && editActivity != null && classTemp.equalsIgnoreCase(editActivity.getClass().getName())) {
        outState.putBoolean("isTabletMode", isTabletMode());
      }
      if(classTemp != null && viewActivity != null && classTemp.equalsIgnoreCase(viewActivity.getClass().getName())) {
        outState.putBoolean("tabletScreenViewMode", true);
      } else if(classTemp != null && editActivity != null && classTemp.equalsIgnoreCase(editActivity.getClass().getName())) {
        outState.putBoolean("tabletScreenEditMode", true);
      }
      
      // Cached fields are written only in this tablet-mode branch. onRestoreInstanceState() always
      // calls restoreCachedFields(), which empties the cache before reading the bundle.
      saveCachedFields(outState);
    }
    
    // Records DejaLink's tablet-mode result at save time. This ignores m_bForceTabletMode, which
    // only isTabletMode() honours.
    m_bInTabletMode = DejaLink.isTabletMode(getContext());
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    if(savedInstanceState != null) {
      // - check if we need to create the tablet mode activities
      m_bForceTabletMode = false;
      if(savedInstanceState.getBoolean("isTabletMode") == true && savedInstanceState.getBoolean("tabletScreenEditMode") == true) {
        m_bForceTabletMode = true;
        createTabletModeActivities();
        
        // - if we were in tablet mode we should make the right side visible
        View parent = findViewById(R.id.LinearLayoutRight);
        if(parent != null) parent.setVisibility(View.VISIBLE);
      }
    }
    
    // With m_bForceTabletMode set above, this branch runs even when the base check alone would
    // report no tablet mode, so the saved record is reopened in the right frame.
    if(isTabletMode()) {
      m_lViewRecordId = savedInstanceState.getLong("stateTabletViewId", 0);
      m_iTabletRecordType = savedInstanceState.getInt("stateTabletRecordType", 0);
      String classTemp = null;
      BaseViewActivity viewActivity = getViewActivity();
      BaseEditActivity editActivity = getEditActivity();

      classTemp = savedInstanceState.getString("stateTabletActivity");
      // The saved class name picks which tablet activity to reopen. If it matches neither, nothing
      // is shown and m_lViewRecordId keeps the restored value.
      if(classTemp != null) {
        if(viewActivity != null && classTemp.equalsIgnoreCase(viewActivity.getClass().getName())) {
          showTabletViewRecord(m_lViewRecordId);
        } else if(editActivity != null && classTemp.equalsIgnoreCase(editActivity.getClass().getName())) {
          showTabletEditRecord(m_lViewRecordId);
        }
      }
    }
    
    restoreCachedFields(savedInstanceState);
    
    //- call the super class last
    super.onRestoreInstanceState(savedInstanceState);
  }

  
  @Override
  protected void onResume() {
    super.onResume();
    
    if(App.isDBAvailable() == false) {
      finish();
    }
    
    loadCategoryFilter();
    
    if(m_bLaunchTTSOnLaunch) {
      onTTSList();
    }
  }
  
  /**
   * Called when the user swipes the screen right (SWIPE_RIGHT) or left (SWIPE_LEFT).
   * Perform the user selected action.
   * 
   * @param position Position of item within the list
   * @param direction SWIPE_LEFT or SWIPE_RIGHT
   */
  protected void onSwipeRightLeft(final int position, int direction) {
    Log.d(TAG, "onSwipeRightLeft(" + position + ", " + direction + ")");

    // In multi-select mode only a left swipe is diverted to the multi-select menu. A right swipe
    // still runs the configured action.
    if(isMultiSelectMode()) {
      //- when in multi select mode the swipe left needs to bring up the multi select menu
      if(direction == SWIPE_LEFT) {
        showMultiSelectMenu();
        return;
      }
    }
    
    int iAction = 0;
    if(direction == SWIPE_LEFT) {
      iAction = (int)App.getPrefLong("swipeLeftAction", 0);
    } else {
      iAction = (int)App.getPrefLong("swipeRightAction", 0);
    }
    
    // A stored action of 0 means ask every time. The option picked in the dialog goes through the
    // same onSwipeOption() switch as a stored preference.
    if(iAction == 0) {
      showGenericSelection(getSwipeOptions(), -1, false, new SelectionDlgCallback() {
        
        @Override
        public void onResult(ArrayList<Object> aCheckedValues, boolean[] bChecked,
                             int iItemSelected) {
          if(aCheckedValues == null || aCheckedValues.size() <= 0) return;
          GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)aCheckedValues.get(0);
          if(option != null) {
            onSwipeOption(position, (int)option.m_lID);
          }
        } //- public void onResult(ArrayList<Object> aCheckedValues, boolean[] bChecked,
        
        @Override
        public void onCancel() {
          // - nothing to do
        }
      });
    } else {
      onSwipeOption(position, iAction);
    }
  }

  /**
   * Override option to perform the specified action
   */
  protected void onSwipeOption(int position, int swipeOption) {
    try {
      // Actions 1 to 4 match the IDs in getSwipeOptions(). Action 5 opens the context menu and can
      // only come from the swipe preference, since the selection dialog never offers it. Any other
      // value does nothing.
      switch(swipeOption) {
      case 1: onSwipeCall(position); break;
      case 2: onSwipeSMS(position); break;
      case 3: onSwipeEmail(position); break;
      case 4: onSwipeMap(position); break;
      case 5: onSwipeContextMenu(position); break;
      } //- switch(swipeOption)
    } catch(Exception e) {
      Log.e(TAG, "onSwipeOption()", e);
    }
  }
  
  /**
   * Get the list of swipe options which includes call, SMS, email and map options
   */
  protected GenericOptionList.GenericOption[] getSwipeOptions() {
    ArrayList<GenericOptionList.GenericOption> options = new ArrayList<GenericOptionList.GenericOption>();
    
    // - add our options
    options.add(new GenericOptionList.GenericOption(1, getString(R.string.action_call), R.drawable.contact_call_large));
    options.add(new GenericOptionList.GenericOption(2, getString(R.string.action_sms), R.drawable.contact_sms_large));
    options.add(new GenericOptionList.GenericOption(3, getString(R.string.label_contact_email), R.drawable.menu_email));
    options.add(new GenericOptionList.GenericOption(4, getString(R.string.map), R.drawable.map_large));
    
    GenericOptionList.GenericOption[] result = null;
    if(options.size() > 0) {
      result = options.toArray(new GenericOptionList.GenericOption[options.size()]);
    }
    
    return(result);
  } //- protected GenericOptionList.GenericOption[] getSwipeOptions() {
  
  /**
   * All of the list adapters should call this function after the list view has been created to make sure the gesture controls
   * work.  This code handles the left/right gesture controls on the list view.
   */
  protected void setupRightLeftSwipeListener() {
    getListView().setOnTouchListener(new View.OnTouchListener() {
      protected GestureDetector m_gestureDetector = null;
      protected int m_iPosition = 0;
      
      public boolean onTouch(View view, MotionEvent event) {
        // Setup the gesture listener if this is our first time here
        if(m_gestureDetector == null) {
          m_gestureDetector = new GestureDetector(getContext(), new GenericGestureListener(getContext(), new GenericGestureListener.GestureListener() {
            @Override
            public void onPrevious() {
              // onPrevious() is treated as a left swipe and onNext() as a right swipe.
              onSwipeRightLeft(m_iPosition, SWIPE_LEFT);
            } //- public void onPrevious() {
            
            @Override
            public void onNext() {
              onSwipeRightLeft(m_iPosition, SWIPE_RIGHT);
            } //- public void onNext() {
          }));
        } //- if(m_gestureDetector == null) {
        
        // The position is recomputed from every event before the detector sees it, so a fling
        // callback uses the row under the latest event. Over empty space pointToPosition() yields
        // ListView.INVALID_POSITION, which is -1.
        m_iPosition = getListView().pointToPosition((int)event.getX(), (int)event.getY());
        return(m_gestureDetector.onTouchEvent(event));
      } //- public boolean onTouch(View view, MotionEvent event) {
    });
  } //- protected void setupRightLeftSwipeListener() {

  /**
   * Open the context menu for this item
   */
  protected void onSwipeContextMenu(int position) {
    Log.d(TAG, "onSwipeContextMenu()");
    
    ListView listView = getListView();
    if(listView != null) {
      View selectedView = listView.getChildAt(position - listView.getFirstVisiblePosition());
      if(selectedView != null) {
        selectedView.showContextMenu();
      }
    }
  } //- protected void onSwipeContextMenu(int position) {
  
  protected void onSwipeCall(final int position) {
    // Call method 0 needs CALL_PHONE. On grant the swipe is retried. On denial the preference is
    // switched to 1 before retrying, so the retry skips this check and cannot ask again in a loop.
    if(App.getPrefLong(getContext(), "callMethod") == 0 && !hasPermission(Manifest.permission.CALL_PHONE)) {
      requestPermission(Manifest.permission.CALL_PHONE, 
        new Runnable() {
        @Override
        public void run() {
          onSwipeCall(position);
        }
        }, 
        new Runnable() {
            @Override
            public void run() {
              // User denied, so fix the preference setting for next time
              App.setPrefLong(getContext(), "callMethod", 1);
              onSwipeCall(position);
          }
        });
      return;
    }
    
    ArrayList<GenericOptionList.GenericOption> aOptions = new ArrayList<GenericOptionList.GenericOption>();
    Log.d(TAG, "onSwipeCall()");
    if(App.DB == null) {
      return;
    }
    
    try {
      long lContactID = getContactID(position);
      Cursor cursor = App.DB.getContact(lContactID);
      if(cursor != null) {
        //- Load the contact's phone number(s)
        if(cursor.moveToFirst()) {
          // A contact has ten phone slots, numbered from 1. Each non-empty slot becomes an option
          // whose ID is the slot number and whose selection is the number itself.
          for(int i = 1; i <= 10; i++) {
            String sPhone = cursor.getString(ClxContacts.getPhoneValueCol(i));
            int iType     = cursor.getInt(ClxContacts.getPhoneLabelCol(i));
            String sType  = cursor.getString(ClxContacts.getPhoneCustomLabelCol(i));

            if(sPhone != null && sPhone.length() > 0) {
              sType = ContactViewActivity.getPhoneLabel(iType, sType, getContext());
              GenericOptionList.GenericOption option = new GenericOptionList.GenericOption(i, sType);
              option.m_sSelection = sPhone;
              option.m_iIconID = R.drawable.contact_call;
              aOptions.add(option);
            }
          }
        }

        cursor.close();
      }

      // One number dials straight away, several open a picker, and none does nothing.
      if(aOptions.size() ==  1) {
        DejaLink.callNumber(getContext(), aOptions.get(0).m_sSelection);
      } else if(aOptions.size() > 1) {
          showGenericSelection(aOptions, 0, false, new SelectionDlgCallback() {
            
            @Override
            public void onResult(ArrayList<Object> aCheckedValues, boolean[] bChecked,
                int iItemSelected) {
              if(aCheckedValues == null || aCheckedValues.size() < 1) return;
              GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)aCheckedValues.get(0);
              if(option != null) {
                DejaLink.callNumber(getContext(), option.m_sSelection);
              }
            }
            
            @Override
            public void onCancel() {
              // - nothing to do
            }
          });

      }
    } catch(Exception e) {
      Log.e(TAG, "onSwipeCall()", e);
    }      
  }
  
  protected void onSwipeSMS(int position) {
    Log.d(TAG, "onSwipeSMS()");
    if(App.DB == null) {
      return;
    }
    onSendSMSToContact(getContactID(position));
  }
  
  protected void onSwipeEmail(int position) {
    Log.d(TAG, "onSwipeEmail()");
    if(App.DB == null) {
      return;
    }
    onSendEmailToContact(getContactID(position));
  }
  
  protected void onSwipeMap(int position) {
    ArrayList<GenericOptionList.GenericOption> aOptions = new ArrayList<GenericOptionList.GenericOption>();
    Log.d(TAG, "onSwipeMap()");
    if(App.DB == null) {
      return;
    }

    long lContactID = getContactID(position);
    Cursor cursor = App.DB.getContact(lContactID);
    if(cursor != null) {
      //- Load the contact's address(s)
      if(cursor.moveToFirst()) {
        // There are three address slots, numbered from 1, collected the same way as the phone
        // slots in onSwipeCall().
        for(int i = 1; i <= 3; i++) {
          String sAddress = cursor.getString(ClxContacts.getAddressFreeformAddressCol(i));
          int iAddressLabel = cursor.getInt(ClxContacts.getAddressLabelCol(i));
          if(sAddress != null && sAddress.length() > 0) {
            String sType = ContactViewActivity.getAddressLabel(iAddressLabel, getContext());
            GenericOptionList.GenericOption option = new GenericOptionList.GenericOption(i, sType);
            option.m_sSelection = sAddress;
            option.m_iIconID = R.drawable.map;
            aOptions.add(option);
          }
        }
      }

      cursor.close();
    }

    // One address opens the map directly, several open a picker, and none does nothing.
    if(aOptions.size() ==  1) {
        launchMap(aOptions.get(0).m_sSelection);
    } else if(aOptions.size() > 1) {
      showGenericSelection(aOptions, 0, false, new SelectionDlgCallback() {
        
        @Override
        public void onResult(ArrayList<Object> aCheckedValues, boolean[] bChecked,
                             int iItemSelected) {
          if(aCheckedValues == null || aCheckedValues.size() < 1) return;
          GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)aCheckedValues.get(0);
          if(option != null) {
            launchMap(option.m_sSelection);
          }
        }
        
        @Override
        public void onCancel() {
          // - nothing to do
        }
      });
    }    
  }
  
  
  /**
  * Handle the menu items of the list, passing unhandled items to the tablet activity.
  */
 @Override
 protected boolean onMenuItem(int id) {
   // Read before super.onMenuItem() runs, so the copy-note action uses the values present when the
   // menu was opened.
   long lRecordID = m_lContextRecordID;
   int iPosition = m_iLastContextRecordPosition;
   
   boolean bRetVal = super.onMenuItem(id);
   
   try {
     // These cases report the item as handled whatever the base class returned.
     switch(id) {
     case R.id.item_menu_categories:
       if(isFinishing() == false)  showDialog(5889008);
       bRetVal = true;
       break;
       
     case R.id.item_menu_copynote:
       onCopyNote(lRecordID);
       bRetVal = true;
       break;
       
     case R.id.item_menu_select_multiple:
       enableMultiSelectMode(true);
       bRetVal = true;
       break;
       
     case R.id.item_menu_tts_list:
       onTTSList();
       bRetVal = true;
       break;
     } //- switch(id) {
     
     // Items nobody handled are passed to whichever tablet activity currently fills the right
     // frame.
     if(!bRetVal && isTabletMode()) {
       if(m_cViewActivity != null && isTabletModeOnViewRecord()) {
         bRetVal = m_cViewActivity.onMenuItem(id);
       } else if(m_cEditActivity != null && isTabletModeOnEditRecord()) {
         bRetVal = m_cEditActivity.onMenuItem(id);
       }
     }
   } catch(Exception e) {
     Log.e(TAG, "onMenuItem()", e);
   }

   return(bRetVal);
 }
  
  /**
   * Results for request 588204 are only handled by the tablet activity while it is the edit activity.
   */
  @Override
  protected boolean isTabletActivityResult(int requestCode) {
    if(requestCode == 588204 && m_cTabletActivity != getEditActivity()) {
      return(false);
    }
    
    // Every other request code is treated as belonging to the tablet activity.
    return(true);
  }
  
  @Override
  protected boolean onCopy(int iRecordType, long lRecordID) {
    // A copy is an edit opened with "extraCopyRecord" set. Every tablet save path in this class
    // resets m_bCopyRecord afterwards.
    Bundle extras = new Bundle();
    extras.putBoolean("extraCopyRecord", true);
    return onEdit(iRecordType, lRecordID, extras);
  }
  
  /**
   * Refresh the list, forcing a refresh
   *
   */
  protected void refreshList() {
    refreshList(true);
  }
  
  /** Refresh the list view */
  protected abstract void refreshList(boolean bForceRefresh);
  
  /** Return the menu ID to use, this can be overwritten by child classes */
  protected int getMenuId() {
    return(R.menu.base_list);
  }  
  
  @Override
  protected void onStop() {
    super.onStop();
    
    // - gotta remove the callback
    if(App.m_cTTSHelper != null) {
      App.m_cTTSHelper.removeOnTTSProgressListener(m_cOnTTSProgressListener);
    }
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
    
    try {
      Cursor cursor = getCursor();
      // A closed cursor is treated as missing. In that case the list is rebuilt by refreshList()
      // instead of notifying the adapters.
      if(cursor != null && cursor.isClosed()) {
        cursor = null;
      }
      
      // The database is initialized before any refresh below, so refreshList() has a database to
      // query.
      if(App.DB == null) {
        App.initialize(getContext());
      }

      if(cursor != null) {
        try {
          // Called only to test that the cursor still works. If it throws, the list is rebuilt
          // instead.
          cursor.getCount();
        } catch(Exception e) {
          cursor = null;
        }
      
        if(cursor != null) {
          ListAdapter listAdapter = getListAdapter();
          
          //- notify the list adapter of any data changes
          if(listAdapter != null && listAdapter instanceof SimpleCursorAdapter) {
            ((SimpleCursorAdapter)listAdapter).notifyDataSetChanged();
          }
          
          ExpandableListAdapter adapter = getExpandableListAdapter();
          if(adapter != null && adapter instanceof SimpleCursorTreeAdapter) {
            ((SimpleCursorTreeAdapter)adapter).notifyDataSetChanged();
          }
        } else {
          refreshList();
        }
      } else {
        refreshList();
      }
    } catch(Exception e) {
      Log.e(TAG, "onRestart()");
    }
  }
  
  /**
   * Close the list cursor when this activity is destroyed.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    try {
      // Exceptions while closing the cursor are ignored.
      Cursor cursor = getCursor();
      if(cursor != null) cursor.close();
    } catch(Exception e) {}
  }
  
  /** Speak the items in the specified list */
  protected void onTTSList() {
    if(App.DB == null) {
      return;
    }
    Log.d(TAG, "onTTSList()");

    App.initializeTTS(getApplicationContext());
    if(App.m_cTTSHelper == null) return;
    
    // - setup a listener for speaking progress
    if(m_cOnTTSProgressListener == null) {
      // Built once and reused, so the instance added in onTTSList() is the same one onStop()
      // removes.
      m_cOnTTSProgressListener = new TTSHelper.OnTTSProgressListener() {
        
        @Override
        public void onTTSProgress(int index, int total) {
          // Text is fetched in pages of TTS_RETRIEVE_COUNT, and the next page is requested once
          // ten or fewer items remain. With 10 items queued, progress at index 0 already gives 10
          // - 0 <= 10, so the second page is asked for right away.
          if(total - index <= TTS_RETRIEVE_COUNT) {
            onAddToTTSList();
          }
        }
        
        @Override
        public void onTTSComplete() {
          onAddToTTSList();
        }
      };
    } //- if(m_cOnTTSProgressListener == null) {
    
    // Each run starts from the top of the list. m_iTTSLastIndex counts the list items handed to
    // the helper so far, so each page starts where the previous one ended.
    m_iTTSLastIndex = 0;
    m_bTTSRetrievedLast = false;
    ArrayList<String> aText = getTTSForList(m_iTTSLastIndex, TTS_RETRIEVE_COUNT);
    if(aText != null && aText.size() > 0) {
      m_iTTSLastIndex += aText.size();
      
      if(App.m_cTTSHelper.isSpeaking()) {
        App.m_cTTSHelper.stop();
      }
      App.m_cTTSHelper.setText(aText);
      App.m_cTTSHelper.addOnTTSProgressListener(m_cOnTTSProgressListener);
      App.m_cTTSHelper.start();

      // - display the TTS Dialog but make sure the TTS Helper has been configured
      showTTSDialog();
    } else {
      Log.d(TAG, "onTTSList() No list data, unable to perform TTS");
      // An empty first page marks the list as exhausted, so progress callbacks fetch nothing more.
      m_bTTSRetrievedLast = true;
    }      
  } //- protected void onTTSList() {
  
  /** Add more text to the TTS list we're speaking from */
  protected void onAddToTTSList() {
    // Once a fetch comes back empty, no further pages are requested until onTTSList() starts over.
    if(m_bTTSRetrievedLast) return;
    
    if(App.m_cTTSHelper != null) {
      ArrayList<String> aText = getTTSForList(m_iTTSLastIndex, TTS_RETRIEVE_COUNT);
      if(aText != null && aText.size() > 0) {
        // The current index is read before stop() and setText() and written back afterwards, so
        // speech continues from the same item once the longer list is installed. The helper is
        // restarted only if it was speaking.
        int iIndex = App.m_cTTSHelper.getIndex();
        ArrayList<String> aExisting = App.m_cTTSHelper.getText();
        boolean bRestart = false;
        
        // New items are appended after the existing text, so indexes already reached stay valid.
        aExisting.addAll(aText);
        m_iTTSLastIndex += aText.size();
        if(App.m_cTTSHelper.isSpeaking()) {
          App.m_cTTSHelper.stop();
          bRestart = true;
        }
        
        App.m_cTTSHelper.setText(aExisting);
        App.m_cTTSHelper.setIndex(iIndex);
        if(bRestart) {
          App.m_cTTSHelper.start();
        }
      } else {
        m_bTTSRetrievedLast = true;
      }
      
    } //- if(App.m_cTTSHelper != null) {
    
  } //- protected void onAddToTTSList() {
  
  /**
   * Get the Text-to-Speech text for the specified items.  This function should only retrieve
   * up to iMaxItems and should be done relative to the list view.
   * 
   * Child classes should handle this.
   * 
   * @param iStart Get items starting from this index based on what is shown on the list view (NOT the database view objects).
   *               Note, an iStart of zero is the first index
   * @param iMaxItems Only retrieve this many items
   * 
   * @return Array of Strings that contain the text to speak
   */
  protected ArrayList<String> getTTSForList(int iStart, int iMaxItems) {
    return(null);
  }
  
  /**
   * Determine if the specified record has a note
   * 
   * @param lRecordID Record ID in the database
   * @return true if there is a note field set, false otherwise
   */
  protected boolean isNoteSet(long lRecordID) {
    String sNote = getNote(lRecordID);
    return(sNote != null && sNote.length() > 0);
  }
  
  /**
   * Get the note field for the specified record.  This function is overloaded in the activities
   * in each list view.
   * 
   * @param lRecordID Record ID to load note from
   * @return Note field from the specified record
   */
  protected String getNote(long lRecordID) {
    return(null);
  }
  
  protected void onCopyNote(long lRecordID) {
    String sNotes = getNote(lRecordID);
    if(sNotes == null || sNotes.length() <= 0) return;
   
    App.copyToClipboard(getContext(), sNotes);
    DejaLink.toastMessage(getContext(), getString(R.string.note_copied));
  }
  
  /**
   * Most lists need to be refreshed to add new items.  Child lists that don't need to be refresh should
   * override this.
   * 
   * @param iRecordType
   */
  @Override
  protected void onRecordAdded(int iRecordType) {
    super.onRecordAdded(iRecordType);
    // Only a matching record type triggers a refresh, and type 2 never does here.
    if(getRecordType() == iRecordType && iRecordType != 2) {
      refreshList(true);
    }
  }
  
  /** Non-date list views have no add date */
  @Override
  public long getAddDate() {
    return 0;
  }

  /** Child list views that offer categories need to override this function */
  @Override
  protected String[] getCategories(int iRecordType) {
    return(null);
  }
  
  /** Child activities that override the category feature need to overwrite this */
  @Override
  protected void onChangeRecordCategories(int iRecordType, String[] asCategories) {}

  /** Child activities that override the category feature need to overwrite this */ 
  @Override
  protected void onCategoryAdd(String sCategory) {}
  
  /** Return the contact ID associated with the position in this list.  This is used for the swipe method. */
  protected long getContactID(int position) {return(-1);}
  
  /** If using the tablet views these need to be overwritten and set to make sure the tablet edit 
   *  edit activity (m_cEditActivity) is valid and handling events */
  protected void createTabletModeActivities() {}
  
  @Override
  protected boolean isTabletMode() {
    if(m_bForceTabletMode) return(true);
    return(super.isTabletMode());
  }
  
  /**
   * Some apps will save/restore the tablet mode activities depending on the state.  When this
   * happens we need to make sure our themes are updated.  This should be called at the end of
   * onCreate().
   */
  protected void updateTabletModeActivities() {
    if(m_cViewActivity != null) {
      m_cViewActivity.m_iThemeID = m_iThemeID;
    }
    if(m_cEditActivity != null) {
      m_cEditActivity.m_iThemeID = m_iThemeID;
    }
    
    // - in case this is after a restart which was caused by a configuration change, we need to make sure
    //   the handlers are set correctly
    if(m_cEditActivity != null && m_cEditActivity.m_handler == null) {
      ((BaseEditActivity)m_cEditActivity).m_handler = m_handler;

    }
    // A handler is assigned only when one is missing. An existing handler is kept.
    if(m_cViewActivity != null && m_cViewActivity.m_handler == null) {
      ((BaseViewActivity)m_cViewActivity).m_handler = m_handler;

    }
  } //- protected void updateTabletModeActivities() {
  
  /**
   * Setup the filter edit text so entering text filters the list
   * @param bDefaultShow If true show the filter by default
   */
  protected void initializeFilterEditText(boolean bDefaultShow) {
    EditText editText = (EditText)findViewById(R.id.EditTextFilter); 
    if(editText == null) return;
    
    editText.addTextChangedListener(new TextWatcher() {
      
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
      
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      
      @Override
      public void afterTextChanged(Editable s) {
        if(s != null) {
          onFilter(s.toString());
        } else {
          onFilter(null);
        }
      }
    });
    
    showFilter(bDefaultShow);
    updateFont(editText);
  }
  
  /**
   * Apply a filter when the user enters a filter string
   * @param sFilter
   */
  protected void onFilter(String sFilter) {
    m_sFilter = sFilter;
    // An empty string is stored as null, so "no filter" has a single value.
    if(m_sFilter != null && m_sFilter.length() == 0) m_sFilter = null;
    
    refreshList();
  }
  
  @Override
  protected void showFilter(boolean bShow) {
    super.showFilter(bShow);
    
    // - if we're hiding the filter, make sure we clear the filter
    if(bShow == false && getFilter() != null && getFilter().length() > 0) {
      onFilter(null);
    }
  }
  
  @Override
  protected void onCloudSyncComplete(int iError) {
    super.onCloudSyncComplete(iError);
    
    refreshList(true);
  };
  
  /** Show or hide the progress indicator, hiding it with GONE */
  @Override
  protected void showProgress(boolean bShow) {
    showProgress(bShow, View.GONE);
  }
  
  /** The refresh button is an imagebutton in the titlebar which can be shown with this function */
  protected void showRefresh(boolean bShow) {
    ImageView imageViewRefresh = (ImageView)findViewById(R.id.imageViewRefresh); 
    if(imageViewRefresh != null)  imageViewRefresh.setVisibility(bShow ? View.VISIBLE : View.GONE);
  }
  
  /**
   * Make sure to initialize the refresh button to call refreshList() in this override
   */
  @Override
  protected void onInitializeViewCompleted() {
    ImageView imageViewRefresh = (ImageView)findViewById(R.id.imageViewRefresh); 
    if(imageViewRefresh != null) {
      if(isThemeBlack(m_iThemeID)) imageViewRefresh.setImageResource(R.drawable.widget_refresh);
      imageViewRefresh.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The button hides itself before refreshing, and showRefresh(true) brings it back.
          showRefresh(false);
          
          refreshList(true);
        }
      });
    }
  }
  
  /**
   * This allows us to specify fields which should be saved and restored on state changes.  This uses the
   * record ID and field name as a key and this function can be called after each list refresh with the
   * previous value. This is typically useful if we're doing something like restoring the collapsed 
   * groups.
   * 
   * @param lRecordID Record ID associated with the value
   * @param sFieldname Fieldname to save and restore
   * 
   * @return true if this field was saved and restored, false otherwise
   */
  protected boolean isCachedField(long lRecordID, String sFieldname) {
    if(!m_hashCachedFields.containsKey(lRecordID)) return(false);
    return(m_hashCachedFields.get(lRecordID).containsKey(sFieldname));
  }
  
  /**
   * Get a value that was cached because of a state change
   * 
   * @param lRecordID
   * @param sFieldname
   * @return
   */
  protected boolean getCachedBoolean(long lRecordID, String sFieldname) {
    // A missing record or field returns false, the same as a stored false. Use isCachedField() to
    // tell them apart.
    ContentValues values = m_hashCachedFields.get(lRecordID);
    if(values == null) return(false);
    if(!values.containsKey(sFieldname)) return(false);
    
    return(values.getAsBoolean(sFieldname));
  }
  
  /** Get a value which was cached because of a state change */
  protected int getCachedInt(long lRecordID, String sFieldname) {
    ContentValues values = m_hashCachedFields.get(lRecordID);
    // A missing record or field returns 0, indistinguishable from a stored 0.
    if(values == null) return(0);
    if(!values.containsKey(sFieldname)) return(0);
    
    return(values.getAsInteger(sFieldname));
  }
  
  /** Get a value which was cached because of a state change */
  protected long getCachedLong(long lRecordID, String sFieldname) {
    ContentValues values = m_hashCachedFields.get(lRecordID);
    if(values == null) return(0);
    if(!values.containsKey(sFieldname)) return(0);
    
    return(values.getAsLong(sFieldname));
  }
  
  /** Get a value which was cached because of a state change */
  protected String getCachedString(long lRecordID, String sFieldname) {
    ContentValues values = m_hashCachedFields.get(lRecordID);
    if(values == null) return(null);
    if(!values.containsKey(sFieldname)) return(null);
    
    return(values.getAsString(sFieldname));
  }

  /** Set/save a value which will be used in case of a state change */
  protected void setCachedBoolean(long lRecordID, String sFieldname, boolean bValue) {
    // The per-record ContentValues is created on first use. Storing the same field again
    // overwrites it, whatever its earlier type.
    if(!m_hashCachedFields.containsKey(lRecordID)) {
      m_hashCachedFields.put(lRecordID, new ContentValues());
    }
    m_hashCachedFields.get(lRecordID).put(sFieldname, bValue);
  }
  
  /** Set/save a value which will be used in case of a state change */ 
  protected void setCachedInt(long lRecordID, String sFieldname, int iValue) {
    if(!m_hashCachedFields.containsKey(lRecordID)) {
      m_hashCachedFields.put(lRecordID, new ContentValues());
    }
    m_hashCachedFields.get(lRecordID).put(sFieldname, iValue);
  }
  
  /** Set/save a value which will be used in case of a state change */
  protected void setCachedLong(long lRecordID, String sFieldname, long lValue) {
    if(!m_hashCachedFields.containsKey(lRecordID)) {
      m_hashCachedFields.put(lRecordID, new ContentValues());
    }
    m_hashCachedFields.get(lRecordID).put(sFieldname, lValue);
  }
  
  /** Set/save a value which will be used in case of a state change */
  protected void setCachedString(long lRecordID, String sFieldname, String sValue) {
    if(!m_hashCachedFields.containsKey(lRecordID)) {
      m_hashCachedFields.put(lRecordID, new ContentValues());
    }
    m_hashCachedFields.get(lRecordID).put(sFieldname, sValue);
  }
  
  /** Reset any cached values which have been saved during a state change */
  protected void clearCachedFields() {
    m_hashCachedFields.clear();
  }

  /** Save all cached fields to the bundle */
  protected void saveCachedFields(Bundle outState) {
    // - get the list of records in the hash table
    Iterator<Long> keys = m_hashCachedFields.keySet().iterator();
    while(keys.hasNext()) {
      long lRecordID = keys.next();
      
      // - now get all of the fields in the contentvalues for this variable
      ContentValues values = m_hashCachedFields.get(lRecordID);
      for(Map.Entry<String, Object> field : values.valueSet()) {
        // Each cached value becomes its own bundle entry named "cached_fields_<recordID>_<field>",
        // for example "cached_fields_42_expanded". restoreCachedFields() splits on the first
        // underscore after the prefix, so field names may themselves contain underscores.
        String sVar = "cached_fields_" + lRecordID + "_" + field.getKey();
        // Values of any other type are left out of the bundle and do not survive the state change.
        if(field.getValue() instanceof Boolean) {
          outState.putBoolean(sVar, (Boolean)field.getValue());
        } else if(field.getValue() instanceof Integer) {
          outState.putInt(sVar, (Integer)field.getValue());
        } else if(field.getValue() instanceof Long) {
          outState.putLong(sVar, (Long)field.getValue());
        } else if(field.getValue() instanceof String) {
          outState.putString(sVar, (String)field.getValue());
        }
      } //- for(Map.Entry<String, Object> field : values.valueSet()) {        
    } //- while(keys.hasNext()) {
  } //- protected void saveCachedFields(Bundle outState) {

  protected void restoreCachedFields(Bundle savedInstanceState) {
    // Restoring replaces the whole cache rather than merging into it. Only Boolean, Integer, Long
    // and String values come back, matching what saveCachedFields() writes.
    m_hashCachedFields.clear();
    
    Set<String> keys = savedInstanceState.keySet();
    for(String key : keys) {
      if(key.startsWith("cached_fields_")) {
        Object value = savedInstanceState.get(key);
        // Drops the 14-character "cached_fields_" prefix. The record ID is everything up to the
        // next underscore and the field name is the rest, so "cached_fields_42_group_open"
        // restores as record 42, field "group_open". A negative ID such as "-1_x" still splits at
        // the underscore after the digits.
        key = key.substring(14);
        int iIndex = key.indexOf("_");
        if(iIndex < 0) continue;
        
        String sTemp = key.substring(0, iIndex);
        long lRecordID = Long.parseLong(sTemp);
        String sFieldname = key.substring(iIndex + 1);
        
        if(value instanceof Boolean) {
          setCachedBoolean(lRecordID, sFieldname, (Boolean)value);
        } else if(value instanceof Integer) {
          setCachedInt(lRecordID, sFieldname, (Integer)value);
        } else if(value instanceof Long) {
          setCachedLong(lRecordID, sFieldname, (Long)value);
        } else if(value instanceof String) {
          setCachedString(lRecordID, sFieldname, (String)value);
        }
      } //- if(key.startsWith("cached_fields_")) {
    } //- for(String key : keys) {
  }

  /**
   * Array adapter holding a header table and three text styles chosen by updateStyle(). The header
   * table starts empty on construction.
   */
  public static class BaseArrayAdapter<T> extends ArrayAdapter<T> {
    protected Context                    m_context      = null;
    protected Hashtable<String, Integer> m_hashHeaders  = new Hashtable<String, Integer>();
    protected int                        m_iStyle       = 0;
    protected int                        m_iStyleBold   = 0;
    protected int                        m_iStyleSmall  = 0;

    public BaseArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
      super(context, textViewResourceId, objects);
      m_context = context;
      resetHeaders();
    }

    protected void updateStyle(int iVariation) {
      switch(iVariation) {
      case 1: // - business
        m_iStyleBold  = R.style.BusinessThemeBold;
        m_iStyle      = R.style.BusinessTheme;
        m_iStyleSmall = R.style.BusinessTheme_Small;
        break;

      case 2: // - delightful
        m_iStyleBold  = R.style.DelightfulThemeBold;
        m_iStyle      = R.style.DelightfulTheme;
        m_iStyleSmall = R.style.DelightfulTheme_Small;
        break;

      case 3: // - type A
        m_iStyleBold  = R.style.TypeAThemeBold;
        m_iStyle      = R.style.TypeATheme;
        m_iStyleSmall = R.style.TypeATheme_Small;
        break;

      // Any unknown variation, including 0, falls back to the business styles.
      default:
        m_iStyleBold  = R.style.BusinessThemeBold;
        m_iStyle      = R.style.BusinessTheme;
        m_iStyleSmall = R.style.BusinessTheme_Small;
        break;
      } //- switch(iVariation) {
    } //- protected void updateStyle(int iVariation) {

    protected void resetHeaders() {
      if(m_hashHeaders != null) m_hashHeaders.clear();
    }
  }
}
