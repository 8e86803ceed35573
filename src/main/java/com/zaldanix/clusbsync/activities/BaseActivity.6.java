package com.zaldanix.clusbsync.activities;
import android.location.LocationListener;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import androidx.fragment.app.FragmentActivity;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import java.util.ArrayList;
import java.util.Hashtable;

// Base activity with shared context menu and category handling.
public abstract class BaseActivity extends FragmentActivity implements LocationListener, TitleBarHelper.TitleBar
{  
  public String TAG = "BaseActivity";
  
  public int m_iThemeID = 0;
  
  protected long m_lContextRecordID;
  protected int  m_iContextRecordPosition;
  
  /**
   * Handlers that run after onMenuItem returns read these, because the current fields are reset to
   * -1 there.
   */
  protected long m_lLastContextRecordID;       // context record kept after the menu item has been handled
  protected int  m_iLastContextRecordPosition; // context position kept after the menu item has been handled
  
  public    int  m_iContextMenuID;
  
  protected ArrayList<GenericOptionList.GenericOption> m_arrayAlternateContextItems;
  
  // Category variables
  protected Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoryInfo;
  protected ArrayList<ClSqlDatabase.CategoryInfo>         m_cCategoryInfoArray; // used when we need the categories ordered
  protected String                                        m_sCategories;        // all categories as 1 string for a single record
  protected int                                           m_iCategoryLayoutID;
  
  protected        boolean    m_bMaskPrivate;                                              // true if private records are masked
  protected        boolean    m_bHidePrivate;                                              // true if private records are hidden
  
  protected View.OnCreateContextMenuListener m_cContextMenuListener;
  protected long                             m_lViewRecordId;
  protected Spinner                          m_spScheme;
  
  protected GenericOptionList.GenericOption[] m_cSortByOpts;
  protected int                               m_iSelectedSortByOptionsIndex;
  protected GenericOptionList.GenericOption[] m_cSortByOpts2;
  protected int                               m_iSelectedSortByOptionsIndex2;
  
  // Sets the selection values and checkbox state for alternate context menu items.
  // The option ids are the menu item resource ids.
  protected void adjustAlternateContextMenu()
  {
    Log.d(TAG, "adjustContextMenu()");

    if(m_arrayAlternateContextItems != null)
    {
      for(int iIndex=0;iIndex<m_arrayAlternateContextItems.size();iIndex++)
      {
        // Per-item try, so a failure on one option still lets the rest of the list get their
        // selection text.
        try
        {
          GenericOptionList.GenericOption cItem = m_arrayAlternateContextItems.get(iIndex);
          
          if(cItem.m_lID == 2131429121L)
            cItem.m_sSelection = getFontSelectedString();
          
          if(m_spScheme != null)
          {
            if(cItem.m_lID == 2131429099L && m_spScheme != null && m_spScheme.getSelectedItem() != null)
            {
              cItem.m_sSelection = ((Utility.SpinnerItem)m_spScheme.getSelectedItem()).m_sName;
            }
          }
          
          if(cItem.m_lID == 2131429151L)
          {
            // If the sort index is out of range, the item keeps whatever selection text it had.
            if(m_cSortByOpts != null && m_iSelectedSortByOptionsIndex >= 0 && m_iSelectedSortByOptionsIndex < m_cSortByOpts.length)
            {
              String sSortOrder = "";
            
              if(getSelectedSortOrderOption() != null) sSortOrder = getSelectedSortOrderOption().m_sLabel;
            
              cItem.m_sSelection = "";
              
              if(getSelectedSortByOption() != null) cItem.m_sSelection = getSelectedSortByOption().m_sLabel;
              // Gives "<sort label>, <order label>", or just the sort label when the order label
              // is empty.
              if(sSortOrder != null && sSortOrder.length() > 0) cItem.m_sSelection += ", " + sSortOrder;
            }
          }
          
          if(cItem.m_lID == 2131429152L)
          {
            if(m_cSortByOpts2 != null && m_iSelectedSortByOptionsIndex2 >= 0 && m_iSelectedSortByOptionsIndex2 < m_cSortByOpts2.length)
            {
              String sSortOrder = "";
            
              if(getSelectedSortOrderOption2() != null) sSortOrder = getSelectedSortOrderOption2().m_sLabel;
            
              cItem.m_sSelection = "";
              
              if(getSelectedSortByOption2() != null) cItem.m_sSelection = getSelectedSortByOption2().m_sLabel;
              if(sSortOrder != null && sSortOrder.length() > 0) cItem.m_sSelection += ", " + sSortOrder;
            }
          }
        
          if(cItem.m_lID == 2131429123L)
          {
            String                          sOrder  = null;
            
            if(getSelectedGroupByOrderOption() != null) sOrder = getSelectedGroupByOrderOption().m_sLabel;
            
            GenericOptionList.GenericOption cOption = getSelectedGroupByOption();
            
            if(cOption != null)
            {
              cItem.m_sSelection = cOption.m_sLabel;
              
              // The order is appended only when the chosen group has a nonzero numeric id or a
              // non-empty string id; a group option with neither gets its label alone.
              if(sOrder != null && sOrder.length() > 0 && (cOption.m_lID != 0 || (cOption.m_sID != null && cOption.m_sID.length() > 0)))
                cItem.m_sSelection += ", " + sOrder;
            }
            else
            {
              cItem.m_sSelection = "";
            }
          }
          
          if(cItem.m_lID == 2131429117L || cItem.m_lID == 2131429113L || cItem.m_lID == 2131429100L ||
             cItem.m_lID == 2131429112L || cItem.m_lID == 2131429101L || cItem.m_lID == 2131429118L)
          {
            cItem.m_sSelection = getContextMenuSelectionName();
          }
          
          if(cItem.m_lID == 2131429150L) cItem.m_bCheckable = true;
          // Checked only when private records are neither masked nor hidden.
          if(cItem.m_lID == 2131429150L) cItem.m_bChecked   = (m_bMaskPrivate == false && m_bHidePrivate == false)?true:false;
          
          if(cItem.m_lID == 2131429146L && App.isPlanPlus(getContext()) == true) cItem.m_bCheckable = true;
          
          if(cItem.m_lID == 2131429148L) cItem.m_bCheckable = true;
          
          if(cItem.m_lID == 2131429155L)
          {
            long lUsePhoneLocalTime = App.getPrefLong(getContext(), "usePhoneLocalTime",    -1L);
            long lUsingPhoneLocalTime = App.getPrefLong(getContext(), "usingPhoneLocalTime",  0L);

            // usePhoneLocalTime -1 means unset, so the displayed value comes from
            // usingPhoneLocalTime, where 1 means Yes. Once set, 0 means Yes. Examples: 0 gives
            // Yes, 1 gives No, -1 with usingPhoneLocalTime 1 gives Yes.
            if(lUsePhoneLocalTime == -1)
            {
              cItem.m_sSelection = (lUsingPhoneLocalTime == 1)?getString(R.string.Yes):getString(R.string.No);
            }
            else
            {
              cItem.m_sSelection = (lUsePhoneLocalTime == 0)?getString(R.string.Yes):getString(R.string.No);
            }
          }
        }
        catch(Exception ex)
        {
          Log.e(TAG, "adjustAlternateContextMenu() failed on item", ex);
        }
      }
    }
  }

  protected void onAlternateContextMenu(int a_iMenuID)
  {
    onMenuItem(a_iMenuID);
  }
  
  protected void adjustContextMenu(ContextMenu a_cContextMenu)
  {
    adjustContextMenu(a_cContextMenu, null);
  }
  
  protected void adjustContextMenu(ContextMenu a_cContextMenu, ContextMenu.ContextMenuInfo a_cContextMenuInfo)
  {
    MenuItem  cTheme         = null;
    MenuItem  cShowPrivate   = a_cContextMenu.findItem(R.id.item_menu_showprivate);
    long      lMaskPrivate   = App.getPrefLong("maskPrivate", 0L);
    long      lHidePrivate   = App.getPrefLong("hidePrivate", 0L);

    cTheme = a_cContextMenu.findItem(R.id.item_menu_changetheme);
    if(cTheme != null)
    {
      if(this.m_iThemeID == R.style.CLTheme_Black || this.m_iThemeID == R.style.CLThemeCard_Black)
        cTheme.setTitle(R.string.colorscheme_light);
      else
        cTheme.setTitle(R.string.colorscheme_dark);
    }

    // Only show if masking or hiding is turned on.
    if(cShowPrivate != null && App.DB != null)
    {
      // With no database the item stays visible whatever the preferences say.
      if(lMaskPrivate == 0 && lHidePrivate == 0) cShowPrivate.setVisible(false);
    }
    
    // These two items are always hidden, whatever title was set on the theme item above.
    if(a_cContextMenu.findItem(R.id.item_menu_colorscheme) != null)
      a_cContextMenu.findItem(R.id.item_menu_colorscheme).setVisible(false);
    if(a_cContextMenu.findItem(R.id.item_menu_changetheme) != null)
      a_cContextMenu.findItem(R.id.item_menu_changetheme).setVisible(false);
  }

  @Override
  public void onCreateContextMenu(ContextMenu a_cContextMenu, View a_cView, ContextMenu.ContextMenuInfo a_cMenuInfo)
  {
    super.onCreateContextMenu(a_cContextMenu, a_cView, a_cMenuInfo);
    
    // A menu id of 0 means this screen has no context menu.
    if(m_iContextMenuID == 0) return;
    
    getMenuInflater().inflate(m_iContextMenuID, a_cContextMenu);
    adjustContextMenu(a_cContextMenu);
    displayAlternateContextMenu(a_cContextMenu);
    
    // The inflated menu only feeds adjustContextMenu and the alternate list built from it;
    // clearing it afterwards leaves the platform context menu with no items of its own.
    a_cContextMenu.clear();
  }

  // Set up a list container to listen for long presses to show a context menu.
  protected void setupListItemContextMenu()
  {
    ListView           cListView           = getListView();
    ExpandableListView cExpandableListView = getExpandableListView();
    
    if(cListView != null)
      setupListItemContextMenu(cListView);
    
    if(cExpandableListView != null)
      setupListItemContextMenu(cExpandableListView);
  }
  
  protected void setupListItemContextMenu(ListView a_cListView)
  {
    // Without a context menu resource, no listener is attached and long presses show nothing.
    if(m_iContextMenuID == 0) return;

    a_cListView.setOnCreateContextMenuListener(m_cContextMenuListener);
  }
  
  protected void setupListItemContextMenu(ExpandableListView a_cExpandableListView)
  {
    if(m_iContextMenuID == 0) return;

    a_cExpandableListView.setOnCreateContextMenuListener(m_cContextMenuListener);
  }
  
  public boolean onMenuItem(int a_iId)
  {
    boolean bResult = true;
    
    long m_lContextRecordID2       = m_lContextRecordID;
    int  m_iContextRecordPosition2 = m_iLastContextRecordPosition;
    
    try
    {
      switch(a_iId)
      {
      case R.id.item_menu_edit:
        // Fallback order: context record (id 0 counts), then the viewed record (only when > 0),
        // then the no-argument overload.
        if(m_lContextRecordID2 >= 0) onEdit(m_lContextRecordID2); else if(m_lViewRecordId > 0) onEdit(m_lViewRecordId); else onEdit();
        break;
  
      case R.id.item_menu_copy:
        // Uses the position-aware overload only when both position and id are known; with neither
        // a context nor a viewed record, nothing is copied.
        if(m_iContextRecordPosition >= 0 && m_lContextRecordID2 >= 0)
        { 
          onCopy(m_iContextRecordPosition, m_lContextRecordID2);
        }
        else if(m_lContextRecordID2 >= 0)
        { 
          onCopy(m_lContextRecordID2);
        } 
        else if(m_lViewRecordId > 0)
        {
          onCopy(m_lViewRecordId);
        } 
        break;
  
      case R.id.item_menu_cut:
        if(m_lContextRecordID2 >= 0) onCut(m_lContextRecordID2); else if(m_lViewRecordId > 0) onCut(m_lViewRecordId);
        break;
        
      case R.id.item_menu_paste:
        onPaste();
        break;
         
      case R.id.item_menu_delete:
        if(m_lContextRecordID2 >= 0) onDelete(m_lContextRecordID2); else if(m_lViewRecordId > 0) onDelete(m_lViewRecordId); else onDelete();
        break;
        
      case R.id.add:
      case R.id.item_menu_add:
        if(m_lContextRecordID2 >= 0) onAdd(m_lContextRecordID2); else onAdd();
        break;
        
      case R.id.search:
      case R.id.item_menu_search:
        onShowSearch();
        break;
        
      case R.id.item_menu_edit_note:
        onEditNote(m_iContextRecordPosition2, m_lContextRecordID2);
        break;

      case R.id.item_menu_createfollowup:
        onCreateFollowup();
        break;
        
      case R.id.item_menu_showprivate:
        onShowPrivateConfirm();
        break;
        
      case R.id.item_menu_fontsize:
        showFontSelection();
        break;
        
      case R.id.item_menu_groupby:
        showGroupByOptions();
        break;
        
      case R.id.item_menu_sortby:
        showSortByOptions();
        break;

      case R.id.item_menu_sortby2:
        showSortByOptions2();
        break;
        
      case R.id.item_menu_timezone_shift:
        onTimezoneShift();
        break;
  
      case R.id.item_menu_colorscheme:
        if(m_spScheme != null) m_spScheme.performClick();
        break;
        
      case R.id.item_menu_changetheme:
        onChangeTheme();
        break;
  
      case R.id.options:
      case R.id.item_menu_options:
        onOptions();
        break;
  
      default:
        // Unknown ids return false so the caller can handle them. An exception inside a handler is
        // logged and still returns true.
        bResult = false;
        break;
      }
    }
    catch(Exception ex)
    {
      Log.e(TAG, "onMenuItem()", ex);
    }
    
    // Remember the handled context record as the last one and clear the current one.
    m_lLastContextRecordID       = m_lContextRecordID;
    m_iLastContextRecordPosition = m_iContextRecordPosition;
    // -1 means no context record; the handlers above test for >= 0 before using it.
    m_lContextRecordID           = -1;
    m_iContextRecordPosition     = -1;
    
    return bResult;
  }
  
  public void onEdit(long a_lId)
  {
    onEdit(m_iContextRecordPosition, m_lContextRecordID);
  }
  
  public void onEdit()
  {
    // Here a position of 0 is not treated as a context record, and the viewed record is edited
    // with position -1.
    if(m_iContextRecordPosition > 0 && m_lContextRecordID > 0)
      onEdit(m_iContextRecordPosition, m_lContextRecordID);
    else
      onEdit(-1, m_lViewRecordId);
  }
  
  protected boolean isAllCategoryIncluded()
  {
    // The "all" entry is offered only on list screens.
    return isListView() || isExpandableListView();
  }
  
  protected void initializeCategoryInfoArray()
  {
    initializeCategoryInfoArray(isAllCategoryIncluded(), true);
  }
  
  // Builds an ordered category list. Special code 90 is "all categories", 100 is "no category".
  protected ArrayList<ClSqlDatabase.CategoryInfo> getCategoryList(boolean a_bAddAll, boolean a_bAddNone)
  {
    if(App.DB != null)
    {
      Hashtable<String, ClSqlDatabase.CategoryInfo> hashCategories  = App.DB.getCategoryListMap(getRecordType());
      ArrayList<ClSqlDatabase.CategoryInfo>         arrayCategories = ClSqlDatabase.categoryInfoHashToList(hashCategories);
      
      // Both special entries go in at index 0, so "none" ends up before "all": the result is
      // [none, all, categories...].
      if(a_bAddAll)
      {
        ClSqlDatabase.CategoryInfo cAll = App.DB.getCategoryInfoBySpecialCode(90);
        if(cAll != null) arrayCategories.add(0, cAll);
      }
      
      if(a_bAddNone)
      {
        ClSqlDatabase.CategoryInfo cNone = App.DB.getCategoryInfoBySpecialCode(100);
        if(cNone != null)
        {
          arrayCategories.add(0, cNone);
          // The empty key maps records without a category to the "none" entry.
          hashCategories.put("", cNone);
        }
      }
      
      return arrayCategories;
    }
    
    ArrayList<ClSqlDatabase.CategoryInfo>         arrayCategories = new ArrayList<>();
    Hashtable<String, ClSqlDatabase.CategoryInfo> hashCategories  = new Hashtable<>();
    
    // Without a database the fallback list holds only the special entries, in the order all then
    // none, with code 0 for none.
    if(a_bAddAll)
    {
      ClSqlDatabase.CategoryInfo cInfo = new ClSqlDatabase.CategoryInfo();
      cInfo.m_sName        = getContext().getString(R.string.all_categories);
      cInfo.m_iSpecialCode = 90;
      arrayCategories.add(cInfo);
    }
    
    if(a_bAddNone)
    {
      ClSqlDatabase.CategoryInfo cInfo = new ClSqlDatabase.CategoryInfo();
      cInfo.m_sName        = getContext().getString(R.string.no_categories);
      cInfo.m_iSpecialCode = 0;
      arrayCategories.add(cInfo);
      hashCategories.put("", cInfo);
    }
    
    return arrayCategories;
  }
  
  protected void initializeCategoryInfoArray(boolean a_bAddAll, boolean a_bAddNone)
  {
    if(App.DB != null)
    {
      m_hashCategoryInfo = App.DB.getCategoryListMap(getRecordType());
      
      // A category named "*" is shown with the alternate name
      for(String sKey : m_hashCategoryInfo.keySet())
      {
        ClSqlDatabase.CategoryInfo cInfo = m_hashCategoryInfo.get(sKey);
        // The rename is applied to the CategoryInfo objects held in the map, so every later lookup
        // through m_hashCategoryInfo sees the alternate name. A "*" carrying special code 90 keeps
        // its name.
        if(cInfo.m_iSpecialCode != 90 && cInfo.m_sName.equalsIgnoreCase("*"))
          cInfo.m_sName = getAlternateAstrisk();
      }
      
      // The ordered array is built after the rename so both collections hold the same names.
      m_cCategoryInfoArray = ClSqlDatabase.categoryInfoHashToList(m_hashCategoryInfo);
      
      if(a_bAddAll)
      {
        ClSqlDatabase.CategoryInfo cAll = App.DB.getCategoryInfoBySpecialCode(90);
        if(cAll != null) m_cCategoryInfoArray.add(0, cAll);
      }
      
      if(a_bAddNone)
      {
        ClSqlDatabase.CategoryInfo cNone = App.DB.getCategoryInfoBySpecialCode(100);
        if(cNone != null)
        {
          // Same ordering as getCategoryList: "none" at index 0, then "all", then the rest.
          m_cCategoryInfoArray.add(0, cNone);
          m_hashCategoryInfo.put("", cNone);
        }
      }
    }
    else
    {
      m_cCategoryInfoArray = new ArrayList<>();
      m_hashCategoryInfo   = new Hashtable<>();
      
      if(a_bAddAll)
      {
        ClSqlDatabase.CategoryInfo cInfo = new ClSqlDatabase.CategoryInfo();
        cInfo.m_sName        = getContext().getString(R.string.all_categories);
        cInfo.m_iSpecialCode = 90;
        m_cCategoryInfoArray.add(cInfo);
      }
      
      if(a_bAddNone)
      {
        ClSqlDatabase.CategoryInfo cInfo = new ClSqlDatabase.CategoryInfo();
        cInfo.m_sName        = getContext().getString(R.string.no_categories);
        cInfo.m_iSpecialCode = 0;
        m_cCategoryInfoArray.add(cInfo);
        m_hashCategoryInfo.put("", cInfo);
      }
    }
  }
  
  protected void updateCategory(String a_sCategories)
  {
    m_sCategories = a_sCategories;
    
    // With no category layout the string is only stored and no views are touched.
    if(m_iCategoryLayoutID != 0)
    {
      LinearLayout cLayout = (LinearLayout)findViewById(m_iCategoryLayoutID);
      if(cLayout != null) cLayout.removeAllViews();
      
      m_sCategories = null;
      addCategories(a_sCategories);
    }
  }
  
  // Marks the categories of the current record as checked.
  protected void updateCategoryArray()
  {
    String  sCategories = Categories.getNormalizedCategoryList(m_sCategories);
    // An empty list or a lone ";" counts as no category.
    boolean bNoCategory = (sCategories == null || sCategories.length() == 0 || sCategories.equals(";"));
    
    if(m_cCategoryInfoArray != null)
    {
      int iCount = m_cCategoryInfoArray.size();
      
      for(int iIndex=0;iIndex<iCount;iIndex++)
      {
        ClSqlDatabase.CategoryInfo cInfo = m_cCategoryInfoArray.get(iIndex);
        
        // The match depends on the normalized string wrapping each name in semicolons, so "Work"
        // matches ";Work;Home;" but not ";Workshop;". indexOf is case-sensitive. A ";-;" entry
        // also checks the special 100 entry.
        if(sCategories != null && (sCategories.indexOf(";" + cInfo.m_sName + ";") >= 0
           || (cInfo.m_iSpecialCode == 100 && sCategories.indexOf(";-;") >= 0)))
          cInfo.m_bChecked = true;
        else
          cInfo.m_bChecked = false;
        
        // The special 100 entry is forced on for a record with no categories, after the substring
        // test above.
        if(bNoCategory && cInfo.m_iSpecialCode == 100) cInfo.m_bChecked = true;
      }
    }
  }
}
