/*
 * Builds and updates a screen's title bar. addTitleBar inflates the title_bar layout, picks a
 * title string and a set of buttons for the given screen id, and appends the result to the
 * caller's LinearLayout. updateImage stores each button's option code as its view tag, and one
 * shared click listener reads that tag at click time. Because of this, modifyTitleBar and
 * showTitleBarEdit can change what a button does just by retagging it. A click goes first to the
 * caller's TitleBar callback and, if that does not consume it, to a default action on the
 * activity. For a BaseActivity, menu items from its menu XML are parsed, filtered by
 * isTitleBarItem, given title bar icons and handed to the titleBarItems view; the other helpers
 * look views up inside the container, so they expect addTitleBar to have run first.
 */
package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

public class TitleBarHelper {

	private static final String TAG = "TitleBarHelper";
	
	public static final int ACTIVITYRESULT_TITLEBAR_ADD = 83851;
	
    /**
     * Button option codes. updateImage stores them as Integer view tags, and the click listener in
     * addTitleBar reads them back. Each code selects both the image drawn in a slot and the
     * default action run when that slot is clicked. TITLEBAR_NONE hides a slot. TITLEBAR_MORE has
     * no image case, so it only tags and shows the view.
     */
    public static final int TITLEBAR_NONE 	    = 0;
    public static final int TITLEBAR_HOME 	    = 1;
    public static final int TITLEBAR_ADD 	    = 2;
    public static final int TITLEBAR_EDIT 	    = 3;
    public static final int TITLEBAR_SAVE 	    = 4;
    public static final int TITLEBAR_BACK 	    = 5;
    public static final int TITLEBAR_MORE 	    = 6;
    public static final int TITLEBAR_PROGRESS   = 7;
    public static final int TITLEBAR_SEARCH     = 8;
    public static final int TITLEBAR_SIDEMENU   = 9;
    public static final int TITLEBAR_LISTENING  = 10;
    
    //////////////////////////////////////////////////////
    // App IDs
    //////////////////////////////////////////////////////
    
    public static final int APPLICATION_CONTACTS            = 1;
    /**
     * Screen ids, starting with APPLICATION_CONTACTS above, passed as iAppID. addTitleBar maps
     * each known id to a title string and a button set. isTitleBarItem uses some of them to
     * exclude menu items for that screen. Any id without a case in addTitleBar keeps all default
     * buttons and the layout's own title text.
     */
    public static final int APPLICATION_CALENDAR            = 2;
    public static final int APPLICATION_TASKS               = 3;
    public static final int APPLICATION_MEMOS               = 4;
    public static final int APPLICATION_OPTIONS             = 5;
    public static final int APPLICATION_OPTIONS_CONTACTS    = 6;
    public static final int APPLICATION_OPTIONS_CALENDAR    = 7;
    public static final int APPLICATION_OPTIONS_TASKS       = 8;
    public static final int APPLICATION_OPTIONS_MEMOS       = 9;
    public static final int APPLICATION_TODAY               = 10;
    public static final int APPLICATION_CATEGORIES          = 11;
    public static final int APPLICATION_CONTACTS_VIEW       = 12;
    public static final int APPLICATION_CONTACTS_EDIT       = 13;
    public static final int APPLICATION_CALENDAR_VIEW       = 14;
    public static final int APPLICATION_CALENDAR_EDIT       = 15;
    public static final int APPLICATION_TASKS_VIEW          = 16;
    public static final int APPLICATION_TASKS_EDIT          = 17;
    public static final int APPLICATION_MEMOS_VIEW          = 18;
    public static final int APPLICATION_MEMOS_EDIT          = 19;
    public static final int APPLICATION_CATEGORIES_EDIT     = 20;
    public static final int APPLICATION_EXPENSES_VIEW       = 21;
    public static final int APPLICATION_EXPENSES_EDIT       = 22;
    public static final int APPLICATION_EXPENSES            = 23;
    public static final int APPLICATION_ABOUT               = 24;
    public static final int APPLICATION_HISTORY             = 25;
    public static final int APPLICATION_HISTORY_VIEW        = 26;
    public static final int APPLICATION_HISTORY_EDIT        = 27;
    public static final int APPLICATION_EXPENSE_TYPES       = 28;
    public static final int APPLICATION_EXPENSE_METHODS     = 29;
    public static final int APPLICATION_EXPENSE_CURRENCIES  = 30;
    public static final int APPLICATION_EXPENSE_CURRENCY_EDIT = 31;
    public static final int APPLICATION_MAIN                = 32;
    public static final int APPLICATION_OPTIONS_GENERAL     = 33;
    public static final int APPLICATION_OPTIONS_EXPENSES    = 34;
    public static final int APPLICATION_OPTIONS_TODAY       = 35;
    public static final int APPLICATION_OPTIONS_HISTORY     = 36;
    public static final int APPLICATION_OPTIONS_ALARM       = 37;
    public static final int APPLICATION_OPTIONS_SYNC        = 38;
    public static final int APPLICATION_OPTIONS_PRIVACY     = 39;
    public static final int APPLICATION_OPTIONS_LOGGING     = 40;
    public static final int APPLICATION_OPTIONS_FONT        = 41;
    public static final int APPLICATION_OPTIONS_FONT_CUSTOM = 42;
    public static final int APPLICATION_OPTIONS_CUSTOMCONTACTFIELDS = 43;
    public static final int APPLICATION_SEARCH              = 44;
    public static final int APPLICATION_OPTIONS_WIRELESS_SETTINGS = 45;
    public static final int APPLICATION_OPTIONS_WIFI_SETTINGS     = 46;
    public static final int APPLICATION_OPTIONS_CLOUD_SETTINGS    = 47;
    public static final int APPLICATION_ALARM_LIST                = 48;
    public static final int APPLICATION_ALARM_LIST_TASKS          = 49;
    public static final int APPLICATION_OPTIONS_CATEGORY          = 50;
    public static final int APPLICATION_ALARM_APP_LIST            = 51;
    public static final int APPLICATION_TEMPLATE_LIST             = 52;
    public static final int APPLICATION_WIDGET_CONFIGURE_TODAY_SMALL = 53;
    public static final int APPLICATION_OPTIONS_DEJAVOICE         = 54;
    public static final int APPLICATION_OPTIONS_VOICEEDIT         = 55;
    public static final int APPLICATION_GOOGLE_MAP                = 56; 
    public static final int APPLICATION_OPTIONS_CALENDAR_COLORS   = 57; 
    public static final int APPLICATION_OPTIONS_PLANPLUS_SETTINGS = 58; 
    public static final int APPLICATION_PRIORITY_STRINGS          = 59; 
    
    public static final int APPLICATION_PLANPLUS_PLANNING = 60;
    public static final int APPLICATION_PLANPLUS_MISSIONS = 61;
    public static final int APPLICATION_PLANPLUS_VALUES   = 62;
    public static final int APPLICATION_PLANPLUS_GOALS    = 63;
    public static final int APPLICATION_PLANPLUS_COMPASS  = 64;

    public static final int APPLICATION_PLANPLUS_MISSIONS_EDIT  = 65;
    public static final int APPLICATION_PLANPLUS_VALUES_EDIT    = 66;
    public static final int APPLICATION_PLANPLUS_GOALS_EDIT     = 67;
    public static final int APPLICATION_PLANPLUS_COMPASS_EDIT   = 68;
    
    public static final int APPLICATION_OPPORTUNITY      = 69;
    public static final int APPLICATION_OPPORTUNITY_VIEW = 70;
    public static final int APPLICATION_OPPORTUNITY_EDIT = 71;
    
    /**
     * Callback supplied by the hosting screen. onTitleBar receives the tag code of the clicked
     * button and returns true to consume the click; false, or a null TitleBar, lets the default
     * action in addTitleBar run.
     */
    public static interface TitleBar {
        public boolean onTitleBar(int iTitleBar);
        public long getAddDate();
    }

    /**
     * Convenience overload with bEdit false, so the second add slot starts as TITLEBAR_NONE unless
     * the screen's case in the full overload sets it.
     */
    public static void addTitleBar(final Activity activity, LinearLayout linearLayoutTitleBar, TitleBar titleBar, int iAppID) {
        addTitleBar(activity, linearLayoutTitleBar, titleBar, iAppID, false);
    }
    
	/**
	 * Inflates and configures a complete title bar, then appends it to linearLayoutTitleBar. Each
	 * call appends another bar; the container is not cleared first. When bEdit is true, the second
	 * add slot defaults to an edit button. A screen case that sets iAdd2Option overrides that
	 * default, so CONTACTS with bEdit true still shows ADD there.
	 */
	public static void addTitleBar(final Activity activity, LinearLayout linearLayoutTitleBar, final TitleBar titleBar, final int iAppID, boolean bEdit) {
		// Only used below to turn the 3 dp home-button padding into pixels when the side menu is
		// shown.
		DisplayMetrics metrics = App.getDisplayMetrics(activity);
		
		// A null container makes the whole call a no-op, with no exception and no bar.
		if(linearLayoutTitleBar != null) {
			// Any exception is logged and swallowed. If the exception happens before addView, no
			// bar appears. If it happens after addView, the bar stays but the progress and
			// menu-item steps are skipped.
			try {
				// Inflated without a parent. It is attached only by addView near the end, after
				// every button, listener and size rule has been set.
				View titleBarView = View.inflate(activity, R.layout.title_bar, null);
				
				// The second add image, the tablet image and the three LinearLayout wrappers are
				// null-checked below, so a layout may leave them out. The home, more, side menu
				// and listening images and the title RelativeLayout are used without checks; if
				// any is missing, the catch ends the build.
				ClxTextView  textViewTitle                   = (ClxTextView)titleBarView.findViewById(R.id.TextViewTitle);
                ImageView    imageViewHome                   = (ImageView)titleBarView.findViewById(R.id.ImageViewHome);
                ImageView    imageViewAdd                    = (ImageView)titleBarView.findViewById(R.id.ImageViewAdd);
                ImageView    imageViewAdd2                   = (ImageView)titleBarView.findViewById(R.id.ImageViewAdd2);
                ImageView    imageViewTablet1                = (ImageView)titleBarView.findViewById(R.id.ImageViewTablet1);
                ImageView    imageViewMore                   = (ImageView)titleBarView.findViewById(R.id.ImageViewMore);
                ImageView    imageViewSideMenu               = (ImageView)titleBarView.findViewById(R.id.ImageViewSideMenu);
                ImageView    imageViewListening              = (ImageView)titleBarView.findViewById(R.id.ImageViewListening);
                RelativeLayout layoutTitle                   = (RelativeLayout)titleBarView.findViewById(R.id.RelativeLayoutTitle);
                ProgressBar  progressBarTitleProgress        = (ProgressBar)titleBarView.findViewById(R.id.progressBarTitleProgress);
                LinearLayout linearLayoutTitleHome           = (LinearLayout)titleBarView.findViewById(R.id.linearLayoutTitleHome);
                LinearLayout linearLayoutTitleAdd            = (LinearLayout)titleBarView.findViewById(R.id.linearLayoutTitleAdd);
                LinearLayout linearLayoutTitleAdd2           = (LinearLayout)titleBarView.findViewById(R.id.linearLayoutTitleAdd2);
                
                BaseActivity.updateFont(textViewTitle);
                
                // Defaults for every screen: more button shown, add slot shows add, no second add,
                // no listening button, home shown, side menu shown. A case in the switch changes
                // only the variables it assigns. For example, APPLICATION_CONTACTS_VIEW keeps the
                // side menu and whatever bEdit put in the second slot.
                boolean bMore        = true;
                int     iAddOption   = TITLEBAR_ADD;
                int     iAdd2Option  = TITLEBAR_NONE;
                int     iListeningOption = TITLEBAR_NONE;
                int     iHomeOption  = TITLEBAR_HOME;
                int     iSideMenuOption = TITLEBAR_SIDEMENU;
                
                if(bEdit == true)
                    iAdd2Option = TITLEBAR_EDIT;
                
                // On SDK 3 and lower, passing 0 as the rule's anchor turns the vertical-centering
                // rule off for the title text.
                if(App.GetSdkVersion() <= 3) {
                    RelativeLayout.LayoutParams paramsTextViewTitle= (RelativeLayout.LayoutParams)textViewTitle.getLayoutParams();
                    paramsTextViewTitle.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                }

                // Background used for both the title area and the title text further down. With
                // the V4 interface on API 21 or higher, the status bar is also recoloured through
                // updateStatusBarColor.
                int iBackCol = App.Colors.ColorDejaBlue;
                
                if(App.useInterfaceV4OrHigher(activity)) {
                    iBackCol = App.Colors.ColorDejaBlue;
                    if(App.GetSdkVersion() >= 21)
                        updateStatusBarColor(activity);
                }
                
                // When the title view is missing, this whole block, including the switch, is
                // skipped. The bar is then built with the defaults above and no PlanPlus changes.
                if(textViewTitle != null) {
                    // Zero means no string was chosen, and the layout's text is kept.
                    int iRAID = 0;
                    
                    // Chooses the title and buttons per screen. Example for
                    // APPLICATION_TASKS_EDIT: title Tasks, save in the add slot, back in the home
                    // slot, side menu removed, more shown. The second add slot is not touched by
                    // that case, so it shows EDIT when bEdit is true.
                    switch(iAppID) {
                    // The main screen uses the add slot for search and drops the more button.
                    // Because add is not NONE, the more button becomes GONE rather than INVISIBLE.
                    case APPLICATION_MAIN:
                        iRAID             = R.string.app_name;
                        iHomeOption       = TITLEBAR_HOME;
                        iAddOption        = TITLEBAR_SEARCH;
                        bMore             = false;
                        break;
                        
                    // List screens follow one pattern: search in the first slot, add in the
                    // second, home, and the default more and side menu. The same pattern appears
                    // for calendar, tasks, memos, today, opportunity, expenses and journal
                    // history.
                    case APPLICATION_CONTACTS:
                        iRAID             = R.string.Contacts;
                        iAddOption        = TITLEBAR_SEARCH;
                        iAdd2Option       = TITLEBAR_ADD;
                        iHomeOption       = TITLEBAR_HOME;
                        break;
                    case APPLICATION_CALENDAR:
                        iRAID             = R.string.calendar;
                        iAddOption        = TITLEBAR_SEARCH;
                        iAdd2Option       = TITLEBAR_ADD;
                        iHomeOption       = TITLEBAR_HOME;
                        break;
                    case APPLICATION_TASKS:
                        iRAID             = R.string.Tasks;
                        iAddOption        = TITLEBAR_SEARCH;
                        iAdd2Option       = TITLEBAR_ADD;
                        iHomeOption       = TITLEBAR_HOME;
                        break;
                    case APPLICATION_MEMOS:
                        iRAID             = R.string.Memos;
                        iAddOption        = TITLEBAR_SEARCH;
                        iAdd2Option       = TITLEBAR_ADD;
                        iHomeOption       = TITLEBAR_HOME;
                        break;
                    case APPLICATION_TODAY:
                        iRAID             = R.string.app_name_Today;
                        iAddOption        = TITLEBAR_SEARCH;
                        iAdd2Option       = TITLEBAR_ADD;
                        iHomeOption       = TITLEBAR_HOME;
                        break;
                    case APPLICATION_OPPORTUNITY:
                        iRAID             = R.string.app_name_opportunity;
                        iAddOption        = TITLEBAR_SEARCH;
                        iAdd2Option       = TITLEBAR_ADD;
                        iHomeOption       = TITLEBAR_HOME;
                        break;
                    // Categories list: add goes in the first slot, and the second slot is forced
                    // off even when bEdit asked for edit.
                    case APPLICATION_CATEGORIES:
                        iRAID             = R.string.categories;
                        iAddOption        = TITLEBAR_ADD;
                        iAdd2Option       = TITLEBAR_NONE;
                        iHomeOption       = TITLEBAR_HOME;
                        break;
                    // Edit screens follow one pattern: save replaces add, back replaces home, and
                    // the side menu is removed. The default save action only finishes the
                    // activity, so any saving must happen in the TitleBar callback or in the
                    // activity.
                    case APPLICATION_CATEGORIES_EDIT:
                        iRAID             = R.string.categories;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;                        
                        iSideMenuOption   = TITLEBAR_NONE;
                        bMore             = false;
                        break;
                    // View screens put edit in the add slot and back in the home slot. The side
                    // menu stays on by default, and the second slot keeps the value bEdit gave it.
                    case APPLICATION_CONTACTS_VIEW:
                        iRAID             = R.string.Contacts;
                        iAddOption        = TITLEBAR_EDIT;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = true;
                        break;
                    case APPLICATION_OPPORTUNITY_VIEW:
                        iRAID             = R.string.app_name_opportunity;
                        iAddOption        = TITLEBAR_EDIT;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = true;
                        break;
                    case APPLICATION_CALENDAR_VIEW:
                        iRAID             = R.string.calendar;
                        iAddOption        = TITLEBAR_EDIT;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = true;
                        break;
                    case APPLICATION_TASKS_VIEW:
                        iRAID             = R.string.Tasks;
                        iAddOption        = TITLEBAR_EDIT;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = true;
                        break;
                    case APPLICATION_MEMOS_VIEW:
                        iRAID             = R.string.Memos;
                        iAddOption        = TITLEBAR_EDIT;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = true;
                        break;
                    case APPLICATION_CONTACTS_EDIT:
                        iRAID             = R.string.Contacts;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        iSideMenuOption   = TITLEBAR_NONE;
                        bMore             = true;
                        break;
                    case APPLICATION_OPPORTUNITY_EDIT:
                        iRAID             = R.string.app_name_opportunity;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        iSideMenuOption   = TITLEBAR_NONE;
                        bMore             = true;
                        break;
                    case APPLICATION_CALENDAR_EDIT:
                        iRAID             = R.string.calendar;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        iSideMenuOption   = TITLEBAR_NONE;
                        bMore             = true;
                        break;
                    case APPLICATION_TASKS_EDIT:
                        iRAID             = R.string.Tasks;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        iSideMenuOption   = TITLEBAR_NONE;
                        bMore             = true;
                        break;
                    case APPLICATION_MEMOS_EDIT:
                        iRAID             = R.string.Memos;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        iSideMenuOption   = TITLEBAR_NONE;
                        bMore             = true;
                        break;
                    case APPLICATION_EXPENSES_VIEW:
                        iRAID             = R.string.app_name_Expense;
                        iAddOption        = TITLEBAR_EDIT;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = true;
                        break;
                    case APPLICATION_EXPENSES_EDIT:
                        iRAID             = R.string.app_name_Expense;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;   
                        iSideMenuOption   = TITLEBAR_NONE;
                        bMore             = true;
                        break;
                    case APPLICATION_HISTORY_VIEW:
                        iRAID             = R.string.app_name_Journal;
                        iAddOption        = TITLEBAR_EDIT;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = true;
                        break;
                    case APPLICATION_HISTORY_EDIT:
                        iRAID             = R.string.app_name_Journal;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;   
                        iSideMenuOption   = TITLEBAR_NONE;
                        bMore             = true;
                        break;
                    case APPLICATION_EXPENSE_CURRENCY_EDIT:
                        iRAID             = R.string.expense_currencies;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;   
                        iSideMenuOption   = TITLEBAR_NONE;
                        bMore             = true;
                        break;
                        
                    // Options root: no add button and no more button. With home still shown, more
                    // becomes GONE.
                    case APPLICATION_OPTIONS:
                        iRAID             = R.string.options;
                        iAddOption        = TITLEBAR_NONE;
                        iHomeOption       = TITLEBAR_HOME;
                        bMore             = false;
                        break;

                    // Option sub-pages: save and back, no more button. iSideMenuOption is not
                    // assigned, so the side menu button still appears unless App.isPlanPlus turns
                    // it off below.
                    case APPLICATION_OPTIONS_CONTACTS:
                        iRAID             = R.string.contact_options;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;

                    case APPLICATION_OPTIONS_CATEGORY:
                        iRAID             = R.string.category_options;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;
                        
                    case APPLICATION_OPTIONS_CALENDAR:
                        iRAID             = R.string.calendar_options;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;
                        
                    case APPLICATION_OPTIONS_TASKS:
                        iRAID             = R.string.task_options;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;
                        
                    case APPLICATION_OPTIONS_MEMOS:
                        iRAID             = R.string.memo_options;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;

                    case APPLICATION_EXPENSES:
                        iRAID             = R.string.app_name_Expense;
                        iAddOption        = TITLEBAR_SEARCH;
                        iAdd2Option       = TITLEBAR_ADD;
                        iHomeOption       = TITLEBAR_HOME;
                        break;

                    // Lookup lists for expenses get an add button and back, but no more button.
                    case APPLICATION_EXPENSE_TYPES:
                        iRAID             = R.string.expense_types;
                        iAddOption        = TITLEBAR_ADD;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;
                        
                    case APPLICATION_EXPENSE_METHODS:
                        iRAID             = R.string.expense_methods;
                        iAddOption        = TITLEBAR_ADD;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;
                        
                    case APPLICATION_EXPENSE_CURRENCIES:
                        iRAID             = R.string.expense_currencies;
                        iAddOption        = TITLEBAR_ADD;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;
                        
                    // About shows a save image with home. Its default action only calls finish, so
                    // the button closes the screen unless the TitleBar callback handles
                    // TITLEBAR_SAVE.
                    case APPLICATION_ABOUT:
                        iRAID             = R.string.about;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_HOME;
                        bMore             = false;
                        break;

                    case APPLICATION_HISTORY:
                        iRAID             = R.string.app_name_Journal;
                        iAddOption        = TITLEBAR_SEARCH;
                        iAdd2Option       = TITLEBAR_ADD;
                        iHomeOption       = TITLEBAR_HOME;
                        break;
                        
                    case APPLICATION_OPTIONS_GENERAL:
                        iRAID             = R.string.general_settings;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;
                        
                    case APPLICATION_OPTIONS_EXPENSES:
                        iRAID             = R.string.expense_options;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;
                        
                    case APPLICATION_OPTIONS_TODAY:
                        iRAID             = R.string.today_options;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;
                        
                    case APPLICATION_OPTIONS_HISTORY:
                        iRAID             = R.string.journal_options;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;
                        
                    case APPLICATION_OPTIONS_ALARM:
                        iRAID             = R.string.djo_alarms;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;
                        
                    case APPLICATION_OPTIONS_SYNC:
                        iRAID             = R.string.sync_settings;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;
                        
                    // Both font option screens share one title and button set.
                    case APPLICATION_OPTIONS_FONT:
                    case APPLICATION_OPTIONS_FONT_CUSTOM:
                        iRAID             = R.string.font;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;                        

                    case APPLICATION_OPTIONS_PRIVACY:
                        iRAID             = R.string.settings_private_records;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;
                        
                    case APPLICATION_OPTIONS_LOGGING:
                        iRAID             = R.string.logging_settings;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;
                        
                    // Alarm lists hide both home and add and keep more. Home and add are both
                    // NONE, but bMore is true, so the more button stays fully visible.
                    case APPLICATION_ALARM_LIST:
                        iRAID             = R.string.event_alarms;
                        iAddOption        = TITLEBAR_NONE;
                        iHomeOption       = TITLEBAR_NONE;
                        iListeningOption  = TITLEBAR_NONE;
                        bMore             = true;
                        break;        

                    case APPLICATION_ALARM_LIST_TASKS:
                        iRAID             = R.string.task_alarms;
                        iAddOption        = TITLEBAR_NONE;
                        iHomeOption       = TITLEBAR_NONE;
                        bMore             = true;
                        break;                                
                        
                    case APPLICATION_OPTIONS_CUSTOMCONTACTFIELDS:
                        iRAID             = R.string.label_contact_customfields;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;                                
                        
                    case APPLICATION_OPTIONS_CLOUD_SETTINGS:
                        iRAID             = R.string.dejacloud_settings;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;                                
                        
                    case APPLICATION_OPTIONS_WIRELESS_SETTINGS:
                        iRAID             = R.string.wireless_settings;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;                                

                    case APPLICATION_OPTIONS_WIFI_SETTINGS:
                        iRAID             = R.string.wifi_settings;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;                                

                    // The search screen reuses the app name as its title and shows only home.
                    case APPLICATION_SEARCH:
                        iRAID             = R.string.app_name;
                        iAddOption        = TITLEBAR_NONE;
                        iHomeOption       = TITLEBAR_HOME;
                        bMore             = false;
                        break;                                
                        
                    case APPLICATION_ALARM_APP_LIST:
                        iRAID             = R.string.app_name_alarms;
                        iAddOption        = TITLEBAR_NONE;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = true;
                        break;                                   
                    
                    case APPLICATION_TEMPLATE_LIST:
                        iRAID             = R.string.app_name_templates;
                        iAddOption        = TITLEBAR_ADD;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = true;
                        break;                                   

                    // Widget configuration has no home or back, only save. Because save finishes
                    // the activity, that is the only default way out from the bar.
                    case APPLICATION_WIDGET_CONFIGURE_TODAY_SMALL:
                        iRAID             = R.string.app_name;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_NONE;
                        bMore             = false;
                        break;                                
                        
                    case APPLICATION_OPTIONS_DEJAVOICE:
                        iRAID             = R.string.dejavoice_settings;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;                                   
                        
                    // The only case that turns the listening button on. Its default click calls
                    // BaseActivity.onListening, and setListeningIcon swaps its image later.
                    case APPLICATION_OPTIONS_VOICEEDIT:
                        iRAID             = R.string.app_name;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        iListeningOption  = TITLEBAR_LISTENING;
                        bMore             = false;
                        break;                                  
                        
                    case APPLICATION_GOOGLE_MAP:
                        iRAID             = R.string.app_name;
                        iAddOption        = TITLEBAR_NONE;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = true;
                        break;            
                        
                    case APPLICATION_OPTIONS_CALENDAR_COLORS:
                        iRAID             = R.string.calendar_colors;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;             
                        
                    case APPLICATION_PRIORITY_STRINGS:
                        iRAID             = R.string.priority_list;
                        iAddOption        = TITLEBAR_ADD;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;            
                      
                    // Planning screens that follow show back, with add on the list screens and
                    // nothing on the planning root.
                    case APPLICATION_PLANPLUS_PLANNING:                        
                        iRAID             = R.string.Planning;
                        iAddOption        = TITLEBAR_NONE;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;           
                        
                    case APPLICATION_PLANPLUS_MISSIONS:                        
                        iRAID             = R.string.planning_mission;
                        iAddOption        = TITLEBAR_ADD;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;           

                    case APPLICATION_PLANPLUS_VALUES:                        
                        iRAID             = R.string.planning_values;
                        iAddOption        = TITLEBAR_ADD;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;           
                        
                    case APPLICATION_PLANPLUS_GOALS:                        
                        iRAID             = R.string.planning_goals;
                        iAddOption        = TITLEBAR_ADD;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;                                   
                        
                    case APPLICATION_PLANPLUS_COMPASS:                        
                        iRAID             = R.string.planning_compass;
                        iAddOption        = TITLEBAR_ADD;
                        iHomeOption       = TITLEBAR_BACK;
                        bMore             = false;
                        break;           
                        
                    // Planning edit screens match the other edit screens: save, back, no side
                    // menu, more shown.
                    case APPLICATION_PLANPLUS_MISSIONS_EDIT:                                                
                        iRAID             = R.string.planning_mission;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        iSideMenuOption   = TITLEBAR_NONE;
                        bMore             = true;
                        break;    
                        
                    case APPLICATION_PLANPLUS_VALUES_EDIT:                        
                        iRAID             = R.string.planning_values;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        iSideMenuOption   = TITLEBAR_NONE;
                        bMore             = true;
                        break;        
                        
                    case APPLICATION_PLANPLUS_GOALS_EDIT:        
                        iRAID             = R.string.planning_goals;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        iSideMenuOption   = TITLEBAR_NONE;
                        bMore             = true;
                        break;            
                        
                    case APPLICATION_PLANPLUS_COMPASS_EDIT:                        
                        iRAID             = R.string.planning_compass;
                        iAddOption        = TITLEBAR_SAVE;
                        iHomeOption       = TITLEBAR_BACK;
                        iSideMenuOption   = TITLEBAR_NONE;
                        bMore             = true;
                        break;            
                        
                    // Unknown ids fall through with every default intact and iRAID still 0, so the
                    // title text from the layout stays.
                    default:
                        break;
                    }

                    // Unknown app IDs keep the title from the layout
                    if(iRAID != 0)
                        textViewTitle.setText(iRAID);

                    // Under App.isPlanPlus the title is upper-cased and centred. Example:
                    // APPLICATION_CONTACTS changes home to BACK, APPLICATION_MAIN changes home to
                    // NONE, and APPLICATION_CONTACTS_VIEW already has BACK and is left as is. The
                    // side menu and more buttons are dropped for every screen.
                    if(App.isPlanPlus(activity)) {                        
                        // The no-argument toUpperCase uses the default locale. It converts
                        // whatever text is current, including a layout title kept because iRAID
                        // was 0.
                        textViewTitle.setText(textViewTitle.getText().toString().toUpperCase());
                        textViewTitle.setGravity(Gravity.CENTER);
                        // PlanPlus shows back instead of home (nothing on the main screen), and no side menu or more button
                        if(iHomeOption == TITLEBAR_HOME) {
                            if(iAppID == APPLICATION_MAIN)
                                iHomeOption = TITLEBAR_NONE;
                            else
                                iHomeOption = TITLEBAR_BACK;
                        }
                        iSideMenuOption = TITLEBAR_NONE;
                        bMore = false;
                    }
                    
                    // For really small screens
                    if(DejaLink.getDiagonalSize(activity) < 2.6) {
                        // Overrides the title size for the smallest devices. This runs after any
                        // setText, so it applies to every screen id.
                        textViewTitle.setTextSize(25);
                    }
                }
                
                // layoutTitle is used without a null check. A layout without RelativeLayoutTitle
                // sends the build to the catch here.
                layoutTitle.setBackgroundColor(iBackCol);
                if(textViewTitle != null) {
                    textViewTitle.setBackgroundColor(iBackCol);
                    
                    // This edits the layout params object directly. That is enough because the
                    // view is not attached yet; the change is applied at its first layout after
                    // addView.
                    if(App.GetSdkVersion() < 4)
                        textViewTitle.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                // When the side menu button is shown, the home image gets 3 dp of vertical padding
                // and a 3 dp right margin. At density 2.0 that is (int)(3 * 2.0) = 6 pixels.
                // updateViewLayout pushes the changed margin to the parent.
                if(iSideMenuOption != TITLEBAR_NONE) {
                    int iPadding = (int)(3 * metrics.density);
                    
                    imageViewHome.setPadding(0, iPadding, 0,iPadding);
                    
                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)imageViewHome.getLayoutParams();
                    param.rightMargin = iPadding;
                    
                    ((ViewGroup)imageViewHome.getParent()).updateViewLayout(imageViewHome, imageViewHome.getLayoutParams());
                }
                
                // updateImage sets each slot's tag, drawable and visibility. The tags written here
                // are what the shared listener reads later, so they must be set before any click
                // can occur.
                updateImage(activity, imageViewHome, iHomeOption, linearLayoutTitleHome);
                updateImage(activity, imageViewAdd, iAddOption, linearLayoutTitleAdd);
                // TITLEBAR_MORE has no drawable case in updateImage. The more image keeps the
                // drawable from the layout and is only tagged and made visible here; bMore decides
                // its final visibility below.
                updateImage(activity, imageViewMore, TITLEBAR_MORE, null);
                updateImage(activity, imageViewSideMenu, iSideMenuOption, null);
                updateImage(activity, imageViewListening, iListeningOption, null);
                if(imageViewAdd2 != null)
                    updateImage(activity, imageViewAdd2, iAdd2Option, linearLayoutTitleAdd2);
                // The tablet slot always starts hidden with tag NONE. Only modifyTitleBar with a
                // non-NONE iTablet1Option shows it.
                if(imageViewTablet1 != null)
                    updateImage(activity, imageViewTablet1, TITLEBAR_NONE, null);    
                
                // Remove the 2nd add button if it's invisible
                if(imageViewAdd2 != null) {
                    // updateImage only ever sets GONE or VISIBLE. A view that is INVISIBLE at this
                    // point is changed to GONE so it takes no space in the bar.
                    if(imageViewAdd2.getVisibility() == View.INVISIBLE) {
                        imageViewAdd2.setVisibility(View.GONE);
                        if(linearLayoutTitleAdd2 != null)
                            linearLayoutTitleAdd2.setVisibility(View.GONE);
                    }
                }
                
                if(imageViewTablet1 != null) {
                    if(imageViewTablet1.getVisibility() == View.INVISIBLE) {
                        imageViewTablet1.setVisibility(View.GONE);
                    }
                }
                
                // bMore only hides the more button. When bMore is true, the visibility set by
                // updateImage stays VISIBLE.
                if(bMore == false) {
                    // Keep the space of the more button when both home and add are hidden
                    if(iHomeOption == TITLEBAR_NONE && iAddOption == TITLEBAR_NONE) {
                        imageViewMore.setVisibility(View.INVISIBLE);
                    } else {
                        imageViewMore.setVisibility(View.GONE);
                    }
                }

                if(iSideMenuOption != TITLEBAR_NONE)
                    imageViewSideMenu.setVisibility(View.VISIBLE);
                else
                    imageViewSideMenu.setVisibility(View.GONE);
                
                // One listener serves every button. It reads the clicked view's tag at click time,
                // so later retagging through modifyTitleBar or showTitleBarEdit changes the action
                // without setting new listeners.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    public void onClick(View clickedView) {
                        int iOption = TITLEBAR_NONE;
                        Object obj = clickedView.getTag();
                        
                        // A view with no tag acts as home. Any tag present must be an Integer, or
                        // the cast throws; this runs outside the try block above, so such an
                        // exception is not caught here.
                        if(obj != null)
                            iOption = (Integer)obj;
                        else
                            iOption = TITLEBAR_HOME;
                        
                        // Either run the custom TitleBar code, or call the default logic
                        if(!(titleBar != null && titleBar.onTitleBar(iOption) == true)) {
                            if(iOption == TITLEBAR_BACK) {
                                Log.d(TAG, "TITLEBAR_BACK");
                                activity.finish();
                            } else if(iOption == TITLEBAR_ADD) {
                                Log.d(TAG, "TITLEBAR_ADD");
                                if(activity instanceof BaseActivity)
                                    ((BaseActivity)activity).onAdd();
                            } else if(iOption == TITLEBAR_EDIT) {
                                Log.d(TAG, "TITLEBAR_EDIT");

                                if(activity instanceof BaseActivity)
                                    ((BaseActivity)activity).onEdit();
                            } else if(iOption == TITLEBAR_HOME) {
                                Log.d(TAG, "TITLEBAR_HOME");
                                if(activity instanceof BaseActivity)
                                    ((BaseActivity)activity).openSideMenu();
                            } else if(iOption == TITLEBAR_SAVE) {
                                Log.d(TAG, "TITLEBAR_SAVE");
                                activity.finish();
                            } else if(iOption == TITLEBAR_MORE) {
                                if(activity instanceof BaseActivity)
                                    ((BaseActivity)activity).onOptions();
                            } else if(iOption == TITLEBAR_SEARCH) {
                                activity.onSearchRequested();
                            } else if(iOption == TITLEBAR_SIDEMENU) {
                                if(activity instanceof BaseActivity)
                                    ((BaseActivity)activity).onSideMenu();
                            } else if(iOption == TITLEBAR_LISTENING) {
                                if(activity instanceof BaseActivity)
                                    ((BaseActivity)activity).onListening();
                            }
                        }
                    }
                };

                // When a wrapper exists, it receives the listener and the image inside gets none
                // of its own. The tag read on click is then the wrapper's. Under App.isPlanPlus,
                // updateImage tags the wrapper HOME but the image BACK, so such a home button runs
                // the HOME action.
                if(linearLayoutTitleHome != null)
                    linearLayoutTitleHome.setOnClickListener(onClickListener);
                else
                    imageViewHome.setOnClickListener(onClickListener);
                    
                if(linearLayoutTitleAdd != null)
                    linearLayoutTitleAdd.setOnClickListener(onClickListener);
                else
                    imageViewAdd.setOnClickListener(onClickListener);
                
                // The more, side menu and listening buttons have no wrappers and are always
                // clicked through their images.
                imageViewMore.setOnClickListener(onClickListener);
                if(imageViewAdd2 != null) {
                    if(linearLayoutTitleAdd2 != null)
                        linearLayoutTitleAdd2.setOnClickListener(onClickListener);
                    else
                        imageViewAdd2.setOnClickListener(onClickListener);
                }
                
                if(imageViewTablet1 != null)
                    imageViewTablet1.setOnClickListener(onClickListener);
                
                imageViewSideMenu.setOnClickListener(onClickListener);
                imageViewListening.setOnClickListener(onClickListener);
                
                // Make the title text clickable
                if(textViewTitle != null) {
                    // The title click goes straight to onOptions for a BaseActivity and bypasses
                    // the TitleBar callback. updateTitle replaces this listener when it is given
                    // one.
                    textViewTitle.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View clickedView) {
                            if(activity instanceof BaseActivity)
                                ((BaseActivity)activity).onOptions();
                        }
                    });
                    
                    // Fit the title text to the size of the view on the older interface
                    if(!App.useInterfaceV4OrHigher(activity)) {
    	                // Captured as a final local so the anonymous listener below can use it.
    	                final ClxTextView textTitle = textViewTitle;
    	                textViewTitle.setOnSizeChangedListener(new ClxTextView.OnSizeChangedListener() {
    	                    public void onSizeChanged(int w, int h, int oldw, int oldh) {
    	                        // Display metrics are read again on each size change rather than
    	                        // taken from the enclosing call.
    	                        DisplayMetrics metrics = App.getDisplayMetrics(activity);
    	                        
    	                        // Under App.isPlanPlus, the height budget is cut to 60 percent,
    	                        // truncated by the int compound assignment. For example, h = 50
    	                        // becomes 30, and h = 45 becomes 27.
    	                        if(App.isPlanPlus(activity))
    	                            h *= 0.6;
    	                        
    	                        // Refits only when the width actually changed and is positive. A
    	                        // change in height alone does not refit the text.
    	                        if(w != oldw && w > 0) {
    	                            // Leaves a 5 dp margin. For example, w = 320 at density 1.5
    	                            // gives (int)(320 - 7.5) = 312 pixels.
    	                            int iMaxWidth = (int)(w - (5 * metrics.density));
    	                            
    	                            // Get current text size
    	                            float   textSize        = textTitle.getTextSize();
    	                            Paint   paint           = textTitle.getPaint();
    	                            String  text            = textTitle.getText().toString();
    	
    	                            // Make the text bigger to fill the visible view
    	                            float measureWidth = paint.measureText(text);
    	                            if(App.useInterfaceV4OrHigher(activity) != true) {
        	                            // Grows the text one step at a time until it reaches or
        	                            // passes the width budget. The length check stops an empty
        	                            // title, which measures 0, from growing forever.
        	                            while(measureWidth < iMaxWidth && text.length() > 0) {
        	                                textSize += 1.0f;
        	                                textTitle.setTextSize(textSize);
        	                                paint           = textTitle.getPaint();
        	                                text            = textTitle.getText().toString();
        	                                measureWidth = paint.measureText(text);
        	                            }
        	                            
        	                            // Make the text smaller to fill the visible view
        	                            while(measureWidth > iMaxWidth) {
        	                                textSize -= 1.0f;
        	                                textTitle.setTextSize(textSize);
        	                                paint           = textTitle.getPaint();
        	                                text            = textTitle.getText().toString();
        	                                measureWidth = paint.measureText(text);
        	                            }
        	                            
        	                            // Line height is measured from top to bottom of the font
        	                            // metrics and truncated to int.
        	                            Paint.FontMetrics fontMetrics = textTitle.getPaint().getFontMetrics();
        	                            int     iFontMetricsHeight  = (int)(fontMetrics.bottom - fontMetrics.top);
        	                            
        	                            // Shrink until the text fits the height
        	                            while(iFontMetricsHeight >= h) {
        	                                textSize -= 1.0f;
        	                                textTitle.setTextSize(textSize);
        	                                
        	                                paint           = textTitle.getPaint();
        	                                fontMetrics = paint.getFontMetrics();
        	                                iFontMetricsHeight  = (int)(fontMetrics.bottom - fontMetrics.top);
        	                            }
    	                            }
    	                        }                               
    	                    }
    	                });
                    }
                }

                // Remove bold from the title, if set
                if(App.useInterfaceV4OrHigher(activity)) {
                    // XOR clears only the bold bit. For example, BOLD_ITALIC (3) ^ BOLD (1) =
                    // ITALIC (2), and a non-bold style passes through unchanged.
                    int iStyle = textViewTitle.getTypeface().getStyle();
                    if((iStyle & Typeface.BOLD) != 0)
                        iStyle = iStyle ^ Typeface.BOLD;
                    
                    // defaultFromStyle returns the default family for that style, replacing
                    // whatever typeface family the view had.
                    Typeface tf = Typeface.defaultFromStyle(iStyle);
                    textViewTitle.setTypeface(tf);
                }
                    
				
				// The bar becomes visible only here, after all configuration is done.
				linearLayoutTitleBar.addView(titleBarView);
				
                // A BaseActivity controls the progress spinner itself. Otherwise the spinner is
                // removed from the layout. Next, for a BaseActivity, its m_iContextMenuID is
                // passed as the menu resource for the title bar menu icons.
                if(activity instanceof BaseActivity) {
                    ((BaseActivity)activity).showProgress(false);
                } else {
				    progressBarTitleProgress.setVisibility(View.GONE);
                }
				
				// Since we added a title bar, if we're BaseActivity, add Menu Items to the Title Bar
				if(activity instanceof BaseActivity)
				    addMenuItemsToTitleBar(activity, iAppID, linearLayoutTitleBar, ((BaseActivity)activity).m_iContextMenuID);
				
			    // updateFont runs again after the bold removal, so its result is the last change
			    // made to the title's font.
			    BaseActivity.updateFont(textViewTitle);
			} catch (Exception e) {
				// Logged through this class's TAG. The caller gets no signal that the build
				// failed.
				Log.e(TAG, "addTitleBar", e);
			}
		}
	}
	
    /**
     * Passes TITLEBAR_NONE for the tablet slot, so this overload always hides the tablet image
     * when the layout has one.
     */
    public static void modifyTitleBar(Context context, LinearLayout linearLayoutTitleBar, int iHome, int iAddOption, int iAddOption2) {
        modifyTitleBar(context, linearLayoutTitleBar, iHome, TITLEBAR_NONE, iAddOption, iAddOption2);
    }
    
    /**
     * Re-applies options to a bar already added inside linearLayoutTitleBar. It uses the same
     * rules as updateImage, and listeners are untouched, so the new tags alone decide the actions.
     * Example: modifyTitleBar(ctx, bar, TITLEBAR_BACK, TITLEBAR_NONE, TITLEBAR_SAVE,
     * TITLEBAR_NONE) shows back and save and hides the second add and tablet slots.
     */
    public static void modifyTitleBar(Context context, LinearLayout linearLayoutTitleBar, int iHome, int iTablet1Option, int iAddOption, int iAddOption2) {
        if(linearLayoutTitleBar != null) {            
            ImageView imageViewHome = (ImageView)linearLayoutTitleBar.findViewById(R.id.ImageViewHome);
            // The home image marks that a bar exists. Without it, nothing is changed.
            if(imageViewHome != null) {
                // The first add image is passed to updateImage without a null check, so a bar with
                // a home image must also have an add image.
                ImageView imageViewAdd  = (ImageView)linearLayoutTitleBar.findViewById(R.id.ImageViewAdd);
                ImageView imageViewAdd2 = (ImageView)linearLayoutTitleBar.findViewById(R.id.ImageViewAdd2);
                ImageView imageViewTablet1Option = (ImageView)linearLayoutTitleBar.findViewById(R.id.ImageViewTablet1);
                LinearLayout linearLayoutTitleHome  = (LinearLayout)linearLayoutTitleBar.findViewById(R.id.linearLayoutTitleHome);
                LinearLayout linearLayoutTitleAdd   = (LinearLayout)linearLayoutTitleBar.findViewById(R.id.linearLayoutTitleAdd);
                LinearLayout linearLayoutTitleAdd2  = (LinearLayout)linearLayoutTitleBar.findViewById(R.id.linearLayoutTitleAdd2);
                
                updateImage(context, imageViewHome, iHome, linearLayoutTitleHome);
                updateImage(context, imageViewAdd,  iAddOption, linearLayoutTitleAdd);
                
                if(imageViewAdd2 != null)
                    updateImage(context, imageViewAdd2,  iAddOption2, linearLayoutTitleAdd2);
                
                if(imageViewTablet1Option != null)
                    updateImage(context, imageViewTablet1Option,  iTablet1Option, null);
            }
        }
    }
	
    /**
     * Turns an edit button off or back on in either add slot while keeping the slot marked as an
     * edit slot. Example: CONTACTS_VIEW has EDIT in the add slot; bEdit false hides it, and a
     * later bEdit true shows it again. A slot holding ADD or SAVE is left alone in both
     * directions.
     */
    public static void showTitleBarEdit(Context context, LinearLayout linearLayoutTitleBar, boolean bEdit) {
        if(bEdit == false) {
            ImageView imageViewAdd = (ImageView)linearLayoutTitleBar.findViewById(R.id.ImageViewAdd);
            // Only a button whose tag is TITLEBAR_EDIT right now is changed. A hidden one keeps
            // the TITLEBAR_EDIT tag on its image, so a later call with bEdit true shows it again.
            // Both add images must exist and carry an Integer tag, or this unboxing throws.
            if((Integer)(imageViewAdd.getTag()) == TITLEBAR_EDIT) {
                updateImage(context, imageViewAdd, TITLEBAR_NONE, (LinearLayout)linearLayoutTitleBar.findViewById(R.id.linearLayoutTitleAdd));
                // Only the image tag is restored. The wrapper keeps the NONE tag from updateImage
                // until a later call with bEdit true runs updateImage again, which retags both.
                imageViewAdd.setTag(TITLEBAR_EDIT);
            }
            
            ImageView imageViewAdd2 = (ImageView)linearLayoutTitleBar.findViewById(R.id.ImageViewAdd2);
            if((Integer)(imageViewAdd2.getTag()) == TITLEBAR_EDIT) {
                updateImage(context, imageViewAdd2, TITLEBAR_NONE, (LinearLayout)linearLayoutTitleBar.findViewById(R.id.linearLayoutTitleAdd2));
                imageViewAdd2.setTag(TITLEBAR_EDIT);
            }
        } else {
            // Redraws the edit image and makes both the image and its wrapper visible with tag
            // EDIT again.
            ImageView imageViewAdd = (ImageView)linearLayoutTitleBar.findViewById(R.id.ImageViewAdd);
            if((Integer)(imageViewAdd.getTag()) == TITLEBAR_EDIT) {
                updateImage(context, imageViewAdd, TITLEBAR_EDIT, (LinearLayout)linearLayoutTitleBar.findViewById(R.id.linearLayoutTitleAdd));
            }
            
            ImageView imageViewAdd2 = (ImageView)linearLayoutTitleBar.findViewById(R.id.ImageViewAdd2);
            if((Integer)(imageViewAdd2.getTag()) == TITLEBAR_EDIT) {
                updateImage(context, imageViewAdd2, TITLEBAR_EDIT, (LinearLayout)linearLayoutTitleBar.findViewById(R.id.linearLayoutTitleAdd2));
            }
        }
    }
	
	/**
	 * Replaces the title text after the bar is built. Passing a listener replaces the default
	 * onOptions click. It also swaps the solid background colour for the button_selector drawable.
	 * A null listener leaves both the old listener and the background in place.
	 */
	public static void updateTitle(Context context, LinearLayout linearLayoutTitleBar, String strTitle, View.OnClickListener onClickListener) {
		if(linearLayoutTitleBar == null)
			return;
		
		ClxTextView textViewTitle = (ClxTextView)linearLayoutTitleBar.findViewById(R.id.TextViewTitle);
		if(textViewTitle != null) {
			textViewTitle.setText(strTitle);
			if(onClickListener != null) {
		        textViewTitle.setOnClickListener(onClickListener);
		        textViewTitle.setBackgroundResource(R.drawable.button_selector);
			}
		}
	}
	
	/**
	 * Core slot update: tags the image and wrapper, swaps HOME for BACK under App.isPlanPlus, sets
	 * the drawable for the known options, retags the image and sets visibility. NONE and MORE have
	 * no drawable case, so those images keep their current drawable.
	 */
	protected static void updateImage(Context context, ImageView imageView, int iOptionType, LinearLayout linearLayout) {
        imageView.setTag(iOptionType);
        // The wrapper is tagged here with the option as passed, before the PlanPlus swap below.
        // Under App.isPlanPlus, a home wrapper therefore keeps HOME while its image ends up tagged
        // BACK.
        if(linearLayout != null)
            linearLayout.setTag(iOptionType);
        
        // Always show Back image for PlanPlus
        if(iOptionType == TITLEBAR_HOME && App.isPlanPlus(context)) {
            iOptionType = TITLEBAR_BACK;
        }
        
		switch (iOptionType) {
		case TITLEBAR_HOME:
        	// The V4 interface uses its own home drawable; every other option uses the same
        	// drawable on both interfaces.
        	if(App.useInterfaceV4OrHigher(context)) {
        		imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.titlebar_home2_newinterface));
        	} else {
        		imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.titlebar_home2));
        	}
        	break;	        
		case TITLEBAR_BACK:
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.titlebar_back));
			break;
		case TITLEBAR_SAVE:
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.titlebar_save));
			break;
			
		case TITLEBAR_ADD:
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.titlebar_add));
			break;
		case TITLEBAR_EDIT:
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.titlebar_edit));
			break;
		case TITLEBAR_SEARCH:
		    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.white_search));
		    break;
		case TITLEBAR_SIDEMENU:
		    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.titlebar_sidemenu));
            break;		
		case TITLEBAR_LISTENING:
		    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.title_voice_listening_light));
            break;        
		}
		
        // The image ends up tagged with the option after the swap, which can differ from the tag
        // written at the top.
        if(imageView != null)
            imageView.setTag(iOptionType);
		
		// Only NONE hides a slot. Every other code, including MORE and any unknown value, makes
		// both the image and its wrapper VISIBLE.
		if(iOptionType == TITLEBAR_NONE) {
		    imageView.setVisibility(View.GONE);
		    if(linearLayout != null)
		        linearLayout.setVisibility(View.GONE);
		} else {
		    imageView.setVisibility(View.VISIBLE);
		    if(linearLayout != null)
		        linearLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Picks a height from the raw default display size. Example: 320x480 gives 40, while 480x800
	 * and 800x480 both give 70.
	 */
	public static int getTitleHeight(Context context) {
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		int iWidth  = wm.getDefaultDisplay().getWidth();
		int iHeight = wm.getDefaultDisplay().getHeight();
		
		int iHeightMore480x640 = 0;
		// Either side above 480 counts as larger. A 480x480 display stays at 40.
		if(iHeight > 480 || iWidth > 480)
			iHeightMore480x640 = 1;	
		
		if(iHeightMore480x640 == 1)
			return 70;
		else 
			return 40;
	}
	
    /**
     * Icon size in dp; addMenuItemsToTitleBar multiplies it by display density.
     */
    public static int getIconWidth() {
        return 32;
    }
    
    /**
     * Returns a fixed 56 for every context.
     */
    public static int getMenuHeight(Context context) {
        return 56;
    }
	
    /**
     * Adds menu-resource items as icons to the titleBarItems view of an existing bar. Clicks on
     * those icons go to BaseActivity.onMenuItem with the item id. Portrait phones get no icons at
     * all.
     */
    public static void addMenuItemsToTitleBar(final Context context, int iAppID, LinearLayout linearLayoutTitleBar, int iMenuID) {
        Resources   res     = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        int         iIconWidthDP = TitleBarHelper.getIconWidth();
        // Icons are square at 32 dp. At density 2.0 that is 64 by 64 pixels, truncated to int.
        int         iIconWidthPixels =(int)(iIconWidthDP * metrics.density);
        int         iTabletSize = DejaLink.getScreenSize(context);
        boolean     bLargeScreen = false;

        // A screen counts as large when DejaLink.getScreenSize returns 2 or more, or when the
        // diagonal size is 4 or more. Either condition alone lets portrait mode show icons.
        if(iTabletSize >= 2 || DejaLink.getDiagonalSize(context) >= 4)
            bLargeScreen = true;
        // Only add Title Bar Menu items if we're in landscape mode or on a large screen
        if(metrics.widthPixels >= metrics.heightPixels || bLargeScreen) {
            // A missing titleBarItems view throws here. The throw is caught below, and no icons
            // are added.
            try {
                TitleBarItemsView titleBarItems = (TitleBarItemsView)linearLayoutTitleBar.findViewById(R.id.titleBarItems);
                titleBarItems.setIconSize(iIconWidthPixels, iIconWidthPixels);
                titleBarItems.setOnTitleBarItemClicked(new TitleBarItemsView.OnTitleBarItemClicked() {
                    // Icon clicks skip the TitleBar callback and the tag-based listener. Only a
                    // BaseActivity context reacts to them.
                    public void onClick(TitleBarItem item) {
                        if(context instanceof BaseActivity)
                            ((BaseActivity)context).onMenuItem(item.id);
                    }
                });
                
                // Items are in menu XML order and are added one by one. Each is kept only when
                // isTitleBarItem accepts it for this screen id.
                ArrayList<TitleBarItem> alTitleBarItems = getTitleBarItems(context, iMenuID);
                if(alTitleBarItems != null) {
                    int iCount = alTitleBarItems.size();
                    Log.d(TAG, "addMenuItemsToTitleBar() Count: " + iCount);
                    for(int i=0;i<iCount;i++) {
                        TitleBarItem titleBarItem = alTitleBarItems.get(i);
                        if(TitleBarHelper.isTitleBarItem(iAppID, titleBarItem) == true) {
                            addItemToTitleBar(context, linearLayoutTitleBar, titleBarItem);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "addMenuItemsToTitleBar()", e);
            }
        }
    }
    
    /**
     * Returns true only for an item that is in the known list below and not excluded for this
     * screen id. Examples: item_menu_sortby on APPLICATION_CALENDAR is accepted;
     * item_menu_send_event on APPLICATION_CALENDAR is excluded; item_menu_listening is not known,
     * so it is rejected everywhere.
     */
    public static boolean isTitleBarItem(int iAppID, TitleBarItem titleBarItem) {
        boolean bAppItem = false;
        
        // Each screen branch lists items to exclude. Screens with no branch exclude nothing except
        // delete.
        if(iAppID == APPLICATION_CONTACTS) {
            if(titleBarItem.id == R.id.item_menu_add_event) {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_add_task)  {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_add_memo)  {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_add_journal)  {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_send_contact) {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_showphones){bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_merge)     {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_delete)    {bAppItem = true;}
        } else if(iAppID == APPLICATION_CALENDAR) {
            if(titleBarItem.id == R.id.item_menu_delete)     {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_send_event) {bAppItem = true;}
        } else if((iAppID == APPLICATION_TASKS) || (iAppID == APPLICATION_OPPORTUNITY)) {
            if(titleBarItem.id == R.id.item_menu_delete)     {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_send_task)  {bAppItem = true;}
        } else if(iAppID == APPLICATION_MEMOS) {
            if(titleBarItem.id == R.id.item_menu_delete)     {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_email)      {bAppItem = true;}
        } else if(iAppID == APPLICATION_TODAY) {
            if(titleBarItem.id == R.id.item_menu_delete)     {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_email)      {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_add_journal){bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_add_event)  {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_add_memo)   {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_add_task)   {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_send_event) {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_email)      {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_send_task)  {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_send_contact) {bAppItem = true;}            
            if(titleBarItem.id == R.id.item_menu_merge)      {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_showphones) {bAppItem = true;}            
        } else if(iAppID == APPLICATION_EXPENSES) {
            if(titleBarItem.id == R.id.item_menu_delete)     {bAppItem = true;}
        } else if(iAppID == APPLICATION_HISTORY) {
            if(titleBarItem.id == R.id.item_menu_delete)     {bAppItem = true;}
        } else if(iAppID == APPLICATION_CATEGORIES) {
            if(titleBarItem.id == R.id.item_menu_delete)     {bAppItem = true;}
        } else if(iAppID == APPLICATION_CONTACTS_EDIT) {
            if(titleBarItem.id == R.id.item_menu_merge)      {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_delete)     {bAppItem = true;}
        } else if(iAppID == APPLICATION_CALENDAR_EDIT) {
            if(titleBarItem.id == R.id.item_menu_showphones) {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_merge)      {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_delete)     {bAppItem = true;}
        } else if( (iAppID == APPLICATION_TASKS_EDIT) || (iAppID == APPLICATION_OPPORTUNITY_EDIT) ){
            if(titleBarItem.id == R.id.item_menu_showphones) {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_merge)      {bAppItem = true;}
        } else if(iAppID == APPLICATION_MEMOS_EDIT) {
            if(titleBarItem.id == R.id.item_menu_showphones) {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_merge)      {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_delete)     {bAppItem = true;}
        } else if(iAppID == APPLICATION_EXPENSES_EDIT) {
            if(titleBarItem.id == R.id.item_menu_showphones) {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_merge)      {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_delete)     {bAppItem = true;}
        } else if(iAppID == APPLICATION_HISTORY_EDIT) {
            if(titleBarItem.id == R.id.item_menu_showphones) {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_merge)      {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_delete)     {bAppItem = true;}
        } else if(iAppID == APPLICATION_CATEGORIES_EDIT) {
            if(titleBarItem.id == R.id.item_menu_showphones) {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_merge)      {bAppItem = true;}
            if(titleBarItem.id == R.id.item_menu_delete)     {bAppItem = true;}
        } else if( (iAppID == APPLICATION_TASKS_VIEW) || (iAppID == APPLICATION_OPPORTUNITY_VIEW) ){
            if(titleBarItem.id == R.id.item_menu_rollover) {bAppItem = true;}
        } 
        
        // Delete is never placed in the title bar
        if(titleBarItem.id == R.id.item_menu_delete)      {bAppItem = true;}
        
        // Menu items that have a title bar icon
        boolean bKnownItem = false;
        if(titleBarItem.id == R.id.item_menu_categories)  {bKnownItem = true;}
        if(titleBarItem.id == R.id.item_menu_sortby)      {bKnownItem = true;}
        if(titleBarItem.id == R.id.item_menu_groupby)     {bKnownItem = true;}
        if(titleBarItem.id == R.id.item_menu_fontsize)    {bKnownItem = true;}
        if(titleBarItem.id == R.id.item_menu_today)       {bKnownItem = true;}
        if(titleBarItem.id == R.id.item_menu_gotodate)    {bKnownItem = true;}
        if(titleBarItem.id == R.id.item_menu_show)        {bKnownItem = true;}
        if(titleBarItem.id == R.id.item_menu_rollover)    {bKnownItem = true;}
        if(titleBarItem.id == R.id.item_menu_showphones)  {bKnownItem = true;}                
        if(titleBarItem.id == R.id.item_menu_merge)       {bKnownItem = true;}
        if(titleBarItem.id == R.id.item_menu_delete)      {bKnownItem = true;}   
        if(titleBarItem.id == R.id.item_menu_add_event)   {bKnownItem = true;}
        if(titleBarItem.id == R.id.item_menu_add_task)    {bKnownItem = true;}
        if(titleBarItem.id == R.id.item_menu_add_memo)    {bKnownItem = true;}        
        if(titleBarItem.id == R.id.item_menu_add_journal) {bKnownItem = true;}
        if(titleBarItem.id == R.id.item_menu_send_contact){bKnownItem = true;}
        if(titleBarItem.id == R.id.item_menu_send_event)  {bKnownItem = true;}
        if(titleBarItem.id == R.id.item_menu_send_task)   {bKnownItem = true;}
        if(titleBarItem.id == R.id.item_menu_email)       {bKnownItem = true;}
        
        // Example: item_menu_add_event on APPLICATION_CALENDAR is known and not excluded there, so
        // it is shown. The same item on APPLICATION_CONTACTS is excluded.
        return bKnownItem == true && bAppItem == false;
    }
    
    /**
     * One menu entry as read from menu XML. An id of 0, a null title and an icon of 0 each mean
     * that attribute was absent.
     */
    public static class TitleBarItem {
        public int     id          = 0;
        public int     icon        = 0;
        public String  title       = null;
    }
    
    // Menu XML specific code
    public static ArrayList<TitleBarItem> getTitleBarItems(Context context, int iXmlID) {
        // iXmlID - a menu resource, used by Menu
        ArrayList<TitleBarItem> alActionBarItems = new ArrayList<TitleBarItem>();
        // Parses the menu resource iXmlID into TitleBarItems. It never returns null; on any
        // exception it returns the items gathered so far.
        Resources res;
        
        try {
            Log.d(TAG, "getTitleBarItems()");
            res = context.getResources();
            
            // An invalid resource id throws. The throw is caught below, and an empty list is
            // returned.
            XmlResourceParser xmlParser = res.getXml(iXmlID);
            if(xmlParser != null) {
                // Parsing starts only from the document start. next() then moves to the first tag.
                if(xmlParser.getEventType() == XmlPullParser.START_DOCUMENT) {
                    xmlParser.next();
                    
                    int eventType = xmlParser.getEventType();
                    // Visits every start tag at any depth, so root, group and item tags all become
                    // candidates.
                    while (eventType != XmlPullParser.END_DOCUMENT){

                        if(eventType == XmlPullParser.START_TAG) {
                            TitleBarItem item = new TitleBarItem();
                            int count = xmlParser.getAttributeCount();
                            
                            // Loop through the attributes
                            for(int i=0;i<count;i++) {
                                // Attribute names are compared case-insensitively. Other
                                // attributes are ignored.
                                String strName = xmlParser.getAttributeName(i);
                                
                                if(strName.equalsIgnoreCase("title")) {
                                    // The title must be a string resource reference. For literal
                                    // text, getAttributeResourceValue returns the default 0, and
                                    // getString(0) throws. That ends the whole parse through the
                                    // catch, keeping only the items added before it.
                                    item.title = context.getString(xmlParser.getAttributeResourceValue(i, 0));
                                }else if(strName.equalsIgnoreCase("id"))
                                    item.id = xmlParser.getAttributeResourceValue(i, 0);
                                else if(strName.equalsIgnoreCase("icon"))
                                    item.icon = xmlParser.getAttributeResourceValue(i, 0);
                            }
                            
                            // Runs after all attributes are read, because the mapping depends on
                            // the id, which may come after the icon in attribute order.
                            item.icon = TitleBarHelper.menuIconToTitleBarItem(item.title, item.id, item.icon);
                            
                            // Drops tags with none of the three attributes, such as a bare root
                            // tag. A group tag with an id is still added, but isTitleBarItem
                            // rejects any id not in its known list.
                            if(item.id != 0 || item.title != null || item.icon != 0)
                                alActionBarItems.add(item);
                        }
                    
                        eventType = xmlParser.next();
                    }
                }
            }
        } catch (Exception e) {
            // Logged only. Items added before the failure are still returned.
            Log.e(TAG, "getTitleBarItems()", e);
        }
        
        return alActionBarItems;
    }
    
    /**
     * Appends one item to the bar's titleBarItems view. A null bar, a null item or a missing
     * titleBarItems view makes the call a no-op.
     */
    public static void addItemToTitleBar(Context context, View linearLayoutTitleBar, TitleBarItem titleBarItem) { 
        if(linearLayoutTitleBar == null)
            return;

        if(titleBarItem == null)
        	return;
        
        TitleBarItemsView titleBarItems = (TitleBarItemsView)linearLayoutTitleBar.findViewById(R.id.titleBarItems);
        if(titleBarItems != null) {
            titleBarItems.addTitleBarItem(titleBarItem);
        }
    }
    
    /**
     * Changes only the drawable. The tag and visibility stay as updateImage left them, so a
     * listening button hidden with TITLEBAR_NONE stays hidden. The container must not be null.
     */
    public static void setListeningIcon(Context context, LinearLayout linearLayoutTitleBar, boolean bListening) {
        ImageView imageViewListening  = (ImageView)linearLayoutTitleBar.findViewById(R.id.ImageViewListening);
        if(imageViewListening != null) {
            if(bListening == true) {
                imageViewListening.setImageDrawable(context.getResources().getDrawable(R.drawable.title_voice_listening_light));
            } else {
                imageViewListening.setImageDrawable(context.getResources().getDrawable(R.drawable.title_voice_off_dark));
            }
        }
    }
    
    /**
     * Hiding uses INVISIBLE, so the spinner's space stays reserved in the bar.
     */
    public static void showProgress(Context context, LinearLayout linearLayoutTitleBar, boolean bShow) {
        showProgress(context, linearLayoutTitleBar, bShow, View.INVISIBLE);
    }
    /**
     * iNoProgressFlag is the visibility used when bShow is false. Pass View.GONE to collapse the
     * spinner's space, or View.INVISIBLE to keep it.
     */
    public static void showProgress(Context context, LinearLayout linearLayoutTitleBar, boolean bShow, int iNoProgressFlag) {
        ProgressBar progressBarTitleProgress  = (ProgressBar)linearLayoutTitleBar.findViewById(R.id.progressBarTitleProgress);

        if(progressBarTitleProgress != null) {
            if(bShow == true) {
                progressBarTitleProgress.setVisibility(View.VISIBLE);
            } else {
                progressBarTitleProgress.setVisibility(iNoProgressFlag);
            }
        }
    }
    
    /**
     * The annotation marks the API 21 window calls for the build tools. The runtime SDK check
     * inside decides whether they run.
     */
    @TargetApi(21)
    private static void updateStatusBarColor(Activity activity) {
        if(activity != null) {
            if(App.GetSdkVersion() >= 21) {
                Window window = activity.getWindow();
                // The status bar colour only shows when the window draws system bar backgrounds
                // and the status bar is not translucent, so both flags are set before the colour.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(activity.getResources().getColor(R.color.statusbarcolor_newinterface));
            }
        }
    }
    
    /**
     * Swaps a menu item's icon for its title bar drawable by item id. Ids with no case keep the
     * menu icon as passed, including 0. strTitle is not consulted.
     */
    public static int menuIconToTitleBarItem(String strTitle, int iMenuItemID, int iMenuIcon) {
        int iTitleBarIcon = iMenuIcon;
        
        switch(iMenuItemID) {
            // Home Screen
            case R.id.item_menu_today:
                iTitleBarIcon = R.drawable.titlebar_today; break;
            case R.id.item_menu_gotodate:
                iTitleBarIcon = R.drawable.titlebar_gotodate; break;

            // Small menu, shared
            case R.id.item_menu_rollover:
                iTitleBarIcon = R.drawable.titlebar_rollover; break;
            case R.id.item_menu_showphones:
                iTitleBarIcon = R.drawable.titlebar_morephones; break;
            case R.id.item_menu_merge:
                iTitleBarIcon = R.drawable.titlebar_merge; break;
            case R.id.item_menu_delete:
                iTitleBarIcon = R.drawable.titlebar_delete; break;

            // Contacts
            case R.id.item_menu_add_event:
                iTitleBarIcon = R.drawable.titlebar_addevent; break;
            case R.id.item_menu_add_task:
                iTitleBarIcon = R.drawable.titlebar_addtask; break;
            case R.id.item_menu_add_journal:
                iTitleBarIcon = R.drawable.titlebar_addjournal; break;
            case R.id.item_menu_add_memo:
                iTitleBarIcon = R.drawable.titlebar_addmemo; break;
            case R.id.item_menu_send_contact:
                iTitleBarIcon = R.drawable.titlebar_sendcontact; break;
                
            case R.id.item_menu_categories:
                iTitleBarIcon = R.drawable.titlebar_categories; break;

            // Calendar
            case R.id.item_menu_show:
                iTitleBarIcon = R.drawable.titlebar_show; break;    
            case R.id.item_menu_send_event:
                iTitleBarIcon = R.drawable.titlebar_sendevent; break;    
            
            // Task
            case R.id.item_menu_sortby:
                iTitleBarIcon = R.drawable.titlebar_sortby; break;   
            case R.id.item_menu_groupby:
                iTitleBarIcon = R.drawable.titlebar_groupby; break;    
            case R.id.item_menu_fontsize:
                iTitleBarIcon = R.drawable.titlebar_font; break;
            case R.id.item_menu_send_task:
                iTitleBarIcon = R.drawable.titlebar_sendtask; break;    

            // Memos
            case R.id.item_menu_email:
                iTitleBarIcon = R.drawable.titlebar_sendmemo; break;    
                
            // Voice
            case R.id.item_menu_listening:
                // Uses the same drawable as the listening button's active state in updateImage.
                iTitleBarIcon = R.drawable.title_voice_listening_light; break;                
                
            case R.id.item_menu_cancel:
                iTitleBarIcon = R.drawable.titlebar_cancel; break;    
        }
        
        // Example: item_menu_sortby always yields the sort drawable, whatever icon the menu XML
        // gave it.
        return iTitleBarIcon;
    }    
}
