package com.zaldanix.clusbsync.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.dialogs.GenericOptionList;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import java.util.ArrayList;
import java.util.Hashtable;

/**
* Base Activity class for all Activity screens
 * 
*/
public abstract class BaseActivity extends FragmentActivity implements TitleBarHelper.TitleBar, LocationListener
{
    public String        TAG = "BaseActivity";

    public int           m_iThemeID = 0;

    //
    // Category button bar
    //
    protected Hashtable<String, ClSqlDatabase.CategoryInfo> m_hashCategoryInfo;
    protected ArrayList<ClSqlDatabase.CategoryInfo>         m_cCategoryInfoArray;
    /**
     * Zero means this screen has no category button bar, and updateCategoryFilterButton then
     * returns without doing anything.
     */
    protected int                                           m_iCategoryButtonViewParentID;

    protected boolean    m_bMaskPrivate;
    protected boolean    m_bHidePrivate;

    //
    // Tablet Mode
    //
    protected boolean    m_bInTabletMode;
    protected boolean    m_bUserPressedBack;
    protected Activity   m_cActivityParent;
    protected ViewGroup  m_cViewGroupParent;

    protected Handler    m_handler;
    
    protected PowerManager.WakeLock m_cWakeLock;            //The wakelock that will wake the device from sleep
    /**
     * This must be set before any wakelock method runs, because every one of them synchronizes on
     * it.
     */
    protected Object                m_oWakeLockObj;         //This is our wakelock obj for synchronizing the wakelock
    
    //
    // Language settings
    //
    protected String                m_sLanguageCode;
    protected String                m_sLanguageCountry;

    //Group by options and their selected id
    protected long                     m_lGroupBy;             //The selected group by option
    protected long                     m_lGroupBySortOrder;    //The current sort order for the lists
    protected GenericOptionList.GenericOption[] m_cGroupBy;             //This array determines what options are available
    /**
     * Its ids are matched against m_lGroupBySortOrder. The default list uses 0 for ascending and 1
     * for descending.
     */
    protected GenericOptionList.GenericOption[] m_cGroupByOrder;        //This arrays determines what sort orders are available (descending, ascending etc.)
    
    protected String                   m_sNoCategoryName;
    
    /**
     * When false, preparing the options menu opens the options screen instead, and no menu is
     * shown.
     */
    protected boolean                  m_bUseOptionsMenu;    
    
    //
    // Category lists
    //
    protected String                   m_sCategoryFilter;       //The categories that are currently selected for filtering
 
    /**
     * Save all the view data for the current screen
     * 
     * @param a_cViewGroup
     * @param a_cOutData
     */
    protected void saveViewData(ViewGroup a_cViewGroup, Bundle a_cOutData)
    {
        int         i = 0, j = 0, iViewDataCount = 0;
        int         iID;
        String      sKey = null;
        String      sValue = null;
        CharSequence cValue = null;
        View       cView;

        iViewDataCount = a_cViewGroup.getChildCount();

        for ( i = 0 ; i < iViewDataCount ; i++ )
        {
            cView = a_cViewGroup.getChildAt( i );
            
            iID = cView.getId();

            sKey = "ID=" + iID;
            
            // A key that is already taken gets a numeric suffix. For example, two views with id 5
            // are stored as "ID=5" and "ID=5-1".
            for ( j = 0 ; a_cOutData.containsKey(sKey) ; j++ )
                sKey = "ID=" + iID + "-" + (j + 1);

            if ( iID != View.NO_ID )
            {
                cValue = null;
                sValue = null;
                if ( cView instanceof EditText )
                    cValue = ((EditText)cView).getText();
                else if ( cView instanceof TextView )
                    cValue = ((TextView)cView).getText();
                else if ( cView instanceof CheckBox )
                    sValue = Integer.toString(((CheckBox)cView).isChecked() ? 1 : 0);
                else if ( cView instanceof Button )
                    sValue = ((Button)cView).getText().toString();
                else if ( cView instanceof Spinner )
                    sValue = Integer.toString( ((Spinner)cView).getSelectedItemPosition() );
            }
            
            // Children are written before this view's own entry, so a child with the same id takes
            // the plain key first.
            if ( cView instanceof ViewGroup )
            {
                saveViewData( (ViewGroup)cView, a_cOutData );
            }
            
            // A text value is kept as a CharSequence, which preserves styled text. All other
            // values are stored as strings, and a null string is stored for views without a value.
            if ( cValue != null )
                a_cOutData.putCharSequence(sKey, cValue);
            else
                a_cOutData.putString(sKey, sValue);
        } // for i
    } // saveViewData
    
    /**
     * Loads the all the data for the current screen from the given bundle (restoring previous state).
     * 
     * @param a_cViewGroup
     * @param a_cSavedData
     */
    protected void loadViewData(ViewGroup a_cViewGroup, Bundle a_cSavedData)
    {
        int     i = 0, iViewDataCount = 0;
        int     iID;
        String  sKey = null;
        String  sValue = null;
        CharSequence cValue = null;
        View    cView;

        iViewDataCount = a_cViewGroup.getChildCount();

        for ( i = 0 ; i < iViewDataCount ; i++ )
        {
            cView = a_cViewGroup.getChildAt( i );
            
            iID = cView.getId();

            // Only the plain "ID=<id>" key is read here, never a suffixed one.
            sKey = "ID=" + iID;

            if ( iID != View.NO_ID )
            {
                // Text views were saved with putCharSequence, so the stored type decides how the
                // value is read back.
                if ( a_cSavedData.get(sKey) instanceof CharSequence )
                {
                    cValue = a_cSavedData.getCharSequence(sKey);
                    sValue = cValue.toString();
                }
                else
                    sValue = a_cSavedData.getString(sKey);

                if ( cView instanceof EditText )
                    ((EditText)cView).setText(cValue);
                
                if ( cView instanceof TextView )
                    ((TextView)cView).setText(cValue);
                else if ( cView instanceof CheckBox )
                    ((CheckBox)cView).setChecked(Integer.parseInt(sValue) == 1);
                else if ( cView instanceof Button )
                    ((Button)cView).setText(sValue);
                else if ( cView instanceof Spinner )
                    ((Spinner)cView).setSelection(Integer.parseInt(sValue));
            }
                
            // Recursively go through all the data in the view
            if ( cView instanceof ViewGroup )
            {
                loadViewData( (ViewGroup)cView, a_cSavedData );
            }
        } // for i
    } // loadViewData

    @Override
    protected void onNewIntent(Intent a_cIntent) 
    {
        super.onNewIntent(a_cIntent);
        Log.d(TAG, "onNewIntent() " + a_cIntent.toString());

        // Wake the device
        if ( a_cIntent.getBooleanExtra("extraWakeDevice", false) )
            wakeDevice();
    } // onNewIntent
    
    /**
     * Wakes the device with a wakelock that is released again after 10 seconds.
     * 
     * NOTE: You need to make sure android.permission.WAKE_LOCK is in the manifest to use
     *       this method.
     */
    protected void wakeDevice()
    {
        int iLockFlags = PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
                         PowerManager.ON_AFTER_RELEASE; 

        Log.d(TAG, "Waking device");
        synchronized( m_oWakeLockObj )
        {
            PowerManager cPower = (PowerManager)getSystemService(Context.POWER_SERVICE);
    
            // Any earlier lock is dropped first, so that only one lock is referenced at a time.
            if ( m_cWakeLock != null )
                releaseWakeLock();
            
            m_cWakeLock = cPower.newWakeLock(iLockFlags, "CL");
            m_cWakeLock.acquire();

            // After 10000 ms (10 seconds), this releases whichever lock is held at that moment,
            // even one taken later by aquireWakeLock.
            m_handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    releaseWakeLock();
                }
            }, 10000);
        } // synchronized
    } // wakeDevice
    
    protected void aquireWakeLock()
    {
        synchronized( m_oWakeLockObj )
        {
            // This does nothing while any lock is held, including the screen-waking lock from
            // wakeDevice.
            if ( m_cWakeLock == null )
            {
                Log.d(TAG, "aquireWakeLock()");
                try
                {
                    PowerManager cPower = (PowerManager)getSystemService(Context.POWER_SERVICE);
    
                    m_cWakeLock = cPower.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CL Tag");
                    m_cWakeLock.acquire();
                } // try
                catch (Exception e)
                {
                    Log.e(TAG, "aquireWakeLock()", e);
                    // If acquiring fails, no lock is recorded, so hasWakeLock stays false.
                    m_cWakeLock = null;
                } // catch
            } // if
            else
                Log.d(TAG, "aquireWakeLock() already has wakelock");
        } // synchronized
    } // aquireWakeLock
    
    /**
     * Releases the wakelock if one is held
     */
    protected void releaseWakeLock()
    {
        synchronized( m_oWakeLockObj )
        {
            if ( m_cWakeLock != null )
            {
                Log.d(TAG, "releaseWakeLock()");
                try
                {
                    m_cWakeLock.release();
                    m_cWakeLock = null;
                } // try
                catch (Exception e)
                {
                    Log.e(TAG, "releaseWakeLock()", e);
                    // The reference is cleared even when release throws, so a later acquire can
                    // create a new lock.
                    m_cWakeLock = null;
                } // catch
            }
            else
                Log.d(TAG, "releaseWakeLock() does not have wakelock");
        } // synchronized
    } // releaseWakeLock
    
    protected boolean hasWakeLock()
    {
        synchronized( m_oWakeLockObj )
        {
            return m_cWakeLock != null;
        } // synchronized
    } // hasWakeLock
    
    /**
     * Lets this activity be shown inside a view group of another activity (tablet mode)
     * 
     * @param a_cActivityParent
     * @param a_cViewGroupParent
     */
    public void initializeTabletMode(Activity a_cActivityParent, ViewGroup a_cViewGroupParent)
    {
        // This must be called before any views are looked up, because findViewById, getContext and
        // registerForContextMenu all switch to the parent once it is set.
        m_cActivityParent = a_cActivityParent;
        m_cViewGroupParent = a_cViewGroupParent;
    }
    
    /**
     * True means this activity is being shown in tablet mode
     * 
     * @return
     */
    protected boolean isTabletMode()
    {
        if ( m_bInTabletMode == true )
            return true;
        else
            return DejaLink.isTabletMode(getContext());
    }
    
    /**
     * If in tablet mode and this screen is being shown as part of another activity
     * 
     * @return
     */
    protected boolean isTabletSubScreen()
    {
        return m_cActivityParent != null;
    }
    
    @Override
    public View findViewById(int id)
    {
        // In a sub screen, views live inside the parent's view group and not in this activity's
        // own window.
        if ( isTabletSubScreen() )
            return m_cViewGroupParent.findViewById(id);
        else
            return super.findViewById(id);
    }
    
    @Override
    public void registerForContextMenu(View view)
    {
        if ( isTabletSubScreen() )
            m_cActivityParent.registerForContextMenu(view);
        else
            super.registerForContextMenu(view);
    }
    
    /**
     * A sub screen is never shown by itself, so the parent activity is used as the context for
     * resources, dialogs and preferences.
     */
    public Context getContext()
    {
        if ( isTabletSubScreen() )
            return m_cActivityParent;
        else
            return this;
    }
    
    public Context getApplicationContext()
    {
        if ( isTabletSubScreen() )
            return m_cActivityParent.getApplicationContext();
        else
            return super.getApplicationContext();
    }
    
    /**
     * Ends multi-select mode or hides the search bar. Returns true if neither was done.
     * 
     * @return 
     */
    protected boolean onBack()
    {
        // Multi-select is left on only when the contactPickerMultiSelect preference is set and the
        // record type is 1. In that case back falls through to the search bar check.
        if ( isMultiSelectMode() && (!App.getPrefBool("contactPickerMultiSelect") || getRecordType() != 1) )
        {
            enableMultiSelectMode(false);
        }
        else if ( isSearchBarVisible() )
        {
            findSearchBar().setVisibility(View.GONE);
            
            View cOptions = findSearchBarOptions();
            if ( cOptions != null )
                cOptions.setVisibility(View.GONE);
        }
        else
            return true;
        
        // False means back was consumed here. True tells the caller to carry on with its normal
        // back handling.
        return false;
    } // onBack
    
    /**
     * Sets the language based on what is set in the preferences for this screen
     */
    protected void setLanguage()
    {
        String sCountry = null;
        String sLanguage = App.getPrefStr("languageCode", null);

        sCountry = App.getPrefStr("languageCountry", null);
        Log.d(TAG, "setLanguage() " + (sLanguage != null ? sLanguage : "<null>-" + (sCountry != null ? sCountry : "<null>")) );
        
        // Nothing changes when no language is stored. Otherwise the language is reapplied only if
        // the code or the country differs, ignoring case. For example, stored "en"/"US" and a
        // preference of "EN"/"us" give no change, while a preference of "en" with no country,
        // after "en"/"GB", does reapply.
        if ( sLanguage != null && (m_sLanguageCode == null || !sLanguage.equalsIgnoreCase(m_sLanguageCode) || (sCountry != null && !sCountry.equalsIgnoreCase(m_sLanguageCountry)) || (sCountry == null && m_sLanguageCountry != null)) )
        {
        	m_sLanguageCode = sLanguage;
        	m_sLanguageCountry = sCountry;

            App.changeLanguage(getContext(), m_sLanguageCode, m_sLanguageCountry);
            onChangeLanguage();
        }
    } // setLanguage

    /**
     * Returns the current language code, followed by the country if one is set
     * 
     * @return
     */
    protected String getLanguage()
    {
    	String sLanguage = m_sLanguageCode;

    	// A code of "pt" with country "BR" gives "pt-BR". An empty country adds nothing.
    	if ( m_sLanguageCountry != null && m_sLanguageCountry.length() > 0 )
    		sLanguage += "-" + m_sLanguageCountry;
    	
    	return sLanguage;
    }
    
    /**
     * Updates the names of the special categories for the current locale
     */
    protected void updateCategoryLanguage()
    {
        long   lCategoryID = 0;
        Cursor cCategory = null;

        Log.d(TAG, "Updating special categories to current language");
        if ( App.DB != null )
        {
            cCategory = App.DB.getCategoryBySpecialCode(90);
            if ( cCategory != null )
            {
                if ( cCategory.moveToFirst() )
                {
                    lCategoryID = cCategory.getLong(0);
                    // Only a row with a positive id is renamed. Either cursor is closed whether or
                    // not it had a row.
                    if ( lCategoryID > 0 )
                    {
                        ContentValues cValues = new ContentValues();
                        
                        cValues.put("clxcategory", getContext().getString(R.string.all_categories));
                        App.DB.updateCategory(lCategoryID, cValues);
                    }
                }
                
                cCategory.close();
            }
            
            cCategory = App.DB.getCategoryBySpecialCode(100);
            if ( cCategory != null )
            {
                if ( cCategory.moveToFirst() )
                {
                    lCategoryID = cCategory.getLong(0);
                    if ( lCategoryID > 0 )
                    {
                        ContentValues cValues = new ContentValues();
                        
                        cValues.put("clxcategory", getContext().getString(R.string.no_category));
                        App.DB.updateCategory(lCategoryID, cValues);
                    }
                }
                
                cCategory.close();
            }
        }
    } // updateCategoryLanguage

    /**
     * Finds the category info for the given category name, "No Category" is looked up as an empty name
     * 
     * @param a_sCategory
     * @return
     */
    protected ClSqlDatabase.CategoryInfo getCategoryInfo(String a_sCategory)
    {
        if ( m_hashCategoryInfo == null )
            initializeCategoryInfoArray();

        // The lookup key is normalized: null and the No Category name (ignoring case) both become
        // "", the result is trimmed, and it is upper-cased. This means the hash must be keyed by
        // upper-cased names.
        if ( a_sCategory == null )
            a_sCategory = "";
        if ( a_sCategory.equalsIgnoreCase(m_sNoCategoryName) )
            a_sCategory = "";
        a_sCategory = a_sCategory.trim();

        if ( m_hashCategoryInfo != null )
            return m_hashCategoryInfo.get(a_sCategory.toUpperCase());

        return null;
    } // getCategoryInfo

    /**
     * Will find the color of the category
     * 
     * @param a_sCategory
     * @return
     */
    public int getCategoryColor(String a_sCategory)
    {
        ClSqlDatabase.CategoryInfo cCategoryInfo = null;

        if ( m_hashCategoryInfo == null )
            initializeCategoryInfoArray();
        
        //
        // We have to look up No Category using special code
        //
        if ( m_sNoCategoryName == null )
        {
            // The No Category name is read once from special code 100 and then cached for later
            // calls.
            cCategoryInfo = null;
            if ( App.DB != null )
                cCategoryInfo = App.DB.getCategoryInfoBySpecialCode(100);
            
            if ( cCategoryInfo != null )
                m_sNoCategoryName = cCategoryInfo.m_sName;
        } // if

        if ( a_sCategory == null )
            a_sCategory = "";
        if ( a_sCategory.equalsIgnoreCase(m_sNoCategoryName) )
            a_sCategory = "";
        a_sCategory = a_sCategory.trim();
        
        if ( m_hashCategoryInfo != null )
            cCategoryInfo = m_hashCategoryInfo.get(a_sCategory.toUpperCase());

        //
        // If we did not find the category then we will have to just get a color, even if
        // it might be a dups.
        //
        if ( cCategoryInfo == null )
        {
            // If the name is not in the hash, the database supplies a color by name. With no
            // database open, the result is 0.
            if ( App.DB != null )
                return App.DB.getCategoryColor(0, a_sCategory);
            else
                return 0;
        }
        else // if we found the category
            return cCategoryInfo.m_iColor;
    } // getCategoryColor
    
	public void onShowSearch()
	{
		onSearchRequested();
	} // onShowSearch

    /**
     * Rebuilds the category filter buttons from the checked categories
     */
    protected void updateCategoryFilterButton()
    {
        View             cView;
        ViewGroup        cButtons;
        View             cButton;
        boolean          bFilterCategories = false;
        long             lFilterCategories = 0;
        boolean          bAllNotSelected = false;
        boolean          bNoneNotSelected = false;
        int              i = 0, iCategoryBtns = 0, iCategories = 0, iShown = 0;
        ClSqlDatabase.CategoryInfo cCat = null;

        // A value of 1 means the button bar is also shown when every category or no category is
        // checked.
        lFilterCategories = App.getPrefLong(getContext(), "categoryListViewFilter");
        bFilterCategories = (lFilterCategories == 1);

        //
        // Refresh our category filter buttons
        //
        View.OnClickListener cButtonClick = new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                if ( isFinishing() == false )
					showDialog(5889008);
			}
        };        

        // If there is no parent id or no parent view, the existing buttons are left untouched.
        if ( m_iCategoryButtonViewParentID == 0 )
            return;
        
        cView = findViewById(m_iCategoryButtonViewParentID);
        if ( cView == null )
            return;

        cButtons = (ViewGroup)cView;
        cButtons.removeAllViews();

        //
        // Update our category info array
        //
        if ( m_cCategoryInfoArray == null )
            initializeCategoryInfoArray();

        // After initializeCategoryInfoArray the array is expected to exist, since its size is read
        // without a null check.
        iCategories = m_cCategoryInfoArray.size();
        
        // After this loop, bAllNotSelected is true when every category is checked, and
        // bNoneNotSelected is true when none is checked. Both are true when there are no
        // categories besides special code 90, which is always skipped.
        bAllNotSelected = true; 
        bNoneNotSelected = true; 
        for ( i = 0 ; i < iCategories ; i++ )
        {
            cCat = (ClSqlDatabase.CategoryInfo)m_cCategoryInfoArray.get(i);
            
            if ( cCat.m_iSpecialCode == 90 )
                continue;
            
            if ( cCat.m_bChecked == false )
                bAllNotSelected = false;
            else
            {
                bNoneNotSelected = false;
                iCategoryBtns++;
            }
        } // for i
        
        // If none is selected or none are not checked
        if ( bAllNotSelected == true || bNoneNotSelected == true )
        {
            cButtons.setVisibility( bFilterCategories ? View.VISIBLE : View.GONE );

            // All categories selected
            if ( bFilterCategories )
            {
				Utility.createCategoryButton(getContext(), cButtons
						,getString(R.string.all_categories), Categories.getNoCategoryColor(m_iThemeID), cButtonClick);
            }
        } // if all or no categories are checked
        else
        {
            // With 5 checked categories, the bar shows the first two plus one button for 5 - 2 = 3
            // other categories. With 3 checked it shows all three, and with 4 checked it shows two
            // plus "2 other categories".
            cButtons.setVisibility(View.VISIBLE);
            
            for ( i = 0 ; i < iCategories ; i++ )
            {
                cCat = (ClSqlDatabase.CategoryInfo)m_cCategoryInfoArray.get(i);
                if ( cCat.m_iSpecialCode == 90 )
                    continue;

                if ( cCat.m_bChecked )
                {
                    // The first two checked categories get their own button, a third one only if exactly three are checked
                    if ( iShown < 2 || (iShown == 2 && iCategoryBtns == 3) )
                    {
                        int iColor = cCat.m_iColor;
                        // Black, or an unset color of 0, is changed to mid grey on the black
                        // themes, and white or 0 is changed to grey on the white themes. This
                        // keeps the button readable against the background.
                        if ( ((m_iThemeID == R.style.CLTheme_Black) || (m_iThemeID == R.style.CLThemeCard_Black)) &&
                             (iColor == Color.rgb(0, 0, 0) || iColor == Color.BLACK || iColor == 0) )
                            iColor = Color.rgb(128, 128, 128);
                        else if ( ((m_iThemeID == R.style.CLTheme_White) || (m_iThemeID == R.style.CLThemeCard_White)) &&
                        		  (iColor == Color.rgb(255, 255, 255) || iColor == Color.WHITE || iColor == 0) )
                            iColor = Color.rgb(128, 128, 128);

                        cButton = Utility.createCategoryButton(getContext(), cButtons, cCat.m_sName, iColor, cButtonClick);
                        LinearLayout.LayoutParams cParams = (LinearLayout.LayoutParams)cButton.getLayoutParams();
                        // Every button has the same weight and base width, so the buttons share
                        // the row evenly.
                        cParams.weight = 1;
                        cButton.getLayoutParams().width = 100;
                        cButtons.updateViewLayout(cButton, cButton.getLayoutParams());
                    }
                    else if ( iShown == 2 && iCategoryBtns > 3 )
                    {
                        // The remaining categories share one button
                        String sButtonText = Utility.getString(getString(R.string.x_other_categories), Integer.toString( (iCategoryBtns - iShown)) );
                        int iColor = Categories.getColorByIndex(10);

                        cButton = Utility.createCategoryButton(getContext(), cButtons, sButtonText, iColor, cButtonClick);
                        LinearLayout.LayoutParams cParams = (LinearLayout.LayoutParams)cButton.getLayoutParams();
                        cParams.weight = 1;
                        cButton.getLayoutParams().width = 100;
                        cButtons.updateViewLayout(cButton, cButton.getLayoutParams());
                    }
                    else
                        continue;

                    // The count goes up only for buttons actually created. Once the combined
                    // button is added, later checked categories are skipped.
                    iShown++;
                } // if category is checked
            } // for i
        } // if not all or none
    } // updateCategoryFilterButton

    /**
     * Stores the new category filter and refreshes the category filter buttons
     * 
     * @param a_sCategoryFilter
     */
    protected void onChangeCategoryFilter(String a_sCategoryFilter)
    {
        m_sCategoryFilter = a_sCategoryFilter;
        updateCategoryFilterButton();
    } // onChangeCategoryFilter

    /**
     * Hides the show private menu item when no privacy setting is active, otherwise sets its title.
     * When the options menu is not used, the options screen is opened instead.
     * 
     * @param menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem cMenuEmail = null;
        long     lPrivateMask, lHidePrivate;
        
        super.onPrepareOptionsMenu(menu);

        MenuItem cMenuItem = menu.findItem(R.id.item_menu_showprivate);
        if ( cMenuItem != null )
        {
            lPrivateMask = App.getPrefLong("maskPrivate", 0);
            lHidePrivate = App.getPrefLong("hidePrivate", 0);
            
            cMenuEmail = menu.findItem(R.id.item_menu_showprivate);
            // The show private item is hidden only when the database is open and neither masking
            // nor hiding of private items is set.
            if ( App.DB != null && lPrivateMask == 0 && lHidePrivate == 0 )
            {
                cMenuEmail.setVisible(false);
            } // if
            else
            {
                if ( m_bMaskPrivate || m_bHidePrivate )
                    cMenuEmail.setTitle(getString(R.string.show_private));
                else
                    cMenuEmail.setTitle(getString(R.string.hide_private));
            }
        } // if show private item exists
        
        if ( m_bUseOptionsMenu == false )
        {
            // The 1 ms post runs onOptions after this callback has returned. It is skipped if back
            // was pressed in the meantime.
            m_handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                	if ( m_bUserPressedBack )
                		return;
                	
                    onOptions();
                }
            }, 1);        
        } // if menu not in use
        
        // Returning false keeps the system menu from being shown when the options menu is not
        // used.
        return m_bUseOptionsMenu;
    } // onPrepareOptionsMenu

    /**
     * Indicates the group by options that are allowed
     * 
     * @return
     */
    protected GenericOptionList.GenericOption[] getGroupByOptions()
    {
        return m_cGroupBy;
    } // getGroupByOptions

    /**
     * Indicates the group by order options that are allowed
     * 
     * @return
     */
    protected GenericOptionList.GenericOption[] getGroupByOrderOptions()
    {
        if ( m_cGroupByOrder == null )
        {
            // The ids 0 and 1 are the values that m_lGroupBySortOrder is compared against.
            m_cGroupByOrder = new GenericOptionList.GenericOption[2];

            m_cGroupByOrder[0] = new GenericOptionList.GenericOption(0, getString(R.string.ascending));
            m_cGroupByOrder[1] = new GenericOptionList.GenericOption(1, getString(R.string.descending));
        }
        
        return m_cGroupByOrder;
    } // getGroupByOrderOptions
    
    /**
     * Gets the currently selected group by option.
     * 
     * @return
     */
    protected GenericOptionList.GenericOption getSelectedGroupByOption()
    {
    	if ( m_cGroupBy == null )
    		m_cGroupBy = getGroupByOptions();
    	
        if ( m_cGroupBy == null )
            return null;
        
        // This returns null when there are no options or when no id matches the current selection.
        for ( GenericOptionList.GenericOption cOption : m_cGroupBy )
        {
            if ( cOption.m_lID == m_lGroupBy )
                return cOption;    
        }
        
        return null;
    } // getSelectedGroupByOption
    
    /**
     * Gets the currently selected group by order option (descending, ascending etc).
     * 
     * @return
     */
    protected GenericOptionList.GenericOption getSelectedGroupByOrderOption()
    {
    	if ( m_cGroupByOrder == null )
    		m_cGroupByOrder = getGroupByOrderOptions();
    	
    	if ( m_cGroupByOrder == null )
            return null;
        
        for ( GenericOptionList.GenericOption cOption : m_cGroupByOrder )
        {
            if ( cOption.m_lID == m_lGroupBySortOrder )
                return cOption;    
        }
        
        return null;
    } // getSelectedGroupByOrderOption
    
    /**
     * Selects the item in the spinner for the given item id
     * 
     * @param a_cSpinner
     * @param a_lItemID
     */
    protected void selectSpinnerItem(Spinner a_cSpinner, long a_lItemID)
    {
        int iIndex;
        int iSpinnerItems;
        Utility.SpinnerItem cItem;
        
        if ( a_cSpinner == null )
            return;
        
        iSpinnerItems = a_cSpinner.getCount();
        for ( iIndex = 0 ; iIndex < iSpinnerItems ; iIndex++ )
        {
            // Every adapter item must be a Utility.SpinnerItem. The first match is selected, and
            // if nothing matches the current selection stays.
            cItem = (Utility.SpinnerItem)a_cSpinner.getItemAtPosition(iIndex);
            if ( cItem.m_lId == a_lItemID )
            {
                a_cSpinner.setSelection(iIndex);
                break;
            } // if
        } // for i
    } // selectSpinnerItem

    /**
     * Finds the index of the given category name in the category array. "*" or an empty name finds the
     * All category and "-" finds No Category. Will return -1 if not found.
     * 
     * @param a_sName
     * @return
     */
    protected int findCategoryIndexByName(String a_sName)
    {
        int i, iCategoriesCount;
        int iSpecialCode = 90;

        // Any non-null name other than "*" and "-" is matched by name, ignoring case, whenever the
        // array is loaded. An empty name is also handled here in that case.
        if ( a_sName != null && !a_sName.equals("*") && !a_sName.equals("-") && m_cCategoryInfoArray != null )
        {
            iCategoriesCount = m_cCategoryInfoArray.size();
            for ( i = 0 ; i < iCategoriesCount ; i++ )
            {
                if ( m_cCategoryInfoArray.get(i).m_sName.equalsIgnoreCase(a_sName) )
                    return i;
            } // for i
            
            return -1;
        } // if just looking for normal categories
        else if ( a_sName == null || a_sName.length() == 0 || a_sName.equals("*") || a_sName.equals("-") )
        {
            // "-" looks up special code 100. Null or "*" look up special code 90.
            if ( a_sName != null && a_sName.equals("-") )
                iSpecialCode = 100;
            
            iCategoriesCount = m_cCategoryInfoArray.size();
            for ( i = 0 ; i < iCategoriesCount ; i++ )
            {
                if ( m_cCategoryInfoArray.get(i).m_iSpecialCode == iSpecialCode )
                    return i;
            } // for i
        } // if searching all or none

        return -1;
    } // findCategoryIndexByName

    /**
     * Finds the CategoryInfo object for the given name
     * 
     * @param a_sName
     * @return
     */
    protected ClSqlDatabase.CategoryInfo findCategoryByName(String a_sName)
    {
        ClSqlDatabase.CategoryInfo cCategory = null;
        int          iCategoryIndex = -1;
        
        iCategoryIndex = findCategoryIndexByName(a_sName);
        if ( iCategoryIndex >= 0 )
        {
            cCategory = m_cCategoryInfoArray.get(iCategoryIndex);
        }
        
        return cCategory;
    } // findCategoryByName

    /**
     * Returns the list view with the standard list id, or null if there is none.
     * 
     * @return
     */
    protected ListView getListView()
    {
        View cWidget = findViewById(android.R.id.list);
        
        if ( cWidget != null && cWidget instanceof ListView )
            return (ListView)cWidget;
        else
            return null;
    } // getListView

    /**
     * Get the list view for the given id. Only id 0 is supported, it returns the standard ListView.
     * 
     * @param a_iID
     * @return
     */
    protected ListView getListView(int a_iID)
    {
        ListView cListView = null;

        // Every other id gives null.
        if ( a_iID == 0 )
            return getListView();
        
        return cListView;
    } // getListView

    /**
     * Returns the expandable list view that is currently displayed, either with the standard list id or
     * the alternate expandable list id.
     * 
     * @return
     */
    protected ExpandableListView getExpandableListView()
    {
        // Try default
        View cWidget = findViewById(android.R.id.list);
        
        // The standard list id is tried first, and the alternate expandable id is only tried if
        // that view is missing or not expandable.
        if ( cWidget != null && cWidget instanceof ExpandableListView )
            return (ExpandableListView)cWidget;
        
        // Try alternate
        cWidget = findViewById(R.id.listExpandable);

        if ( cWidget != null && cWidget instanceof ExpandableListView )
            return (ExpandableListView)cWidget;
        else
            return null;
    } // getExpandableListView

} // Class BaseActivty
