/*
 * Builds and updates the title bar shown at the top of each screen. addTitleBar inflates the
 * title_bar layout and picks the title text and the role of each button from a screen code. It
 * tags every button with its role through updateImage, gives all buttons one shared click
 * listener, and then appends the bar to the root layout. That listener first offers the tapped
 * role to the caller's TitleBar callback and otherwise calls BaseActivity hooks, so the view tags
 * are the state shared between setup and click handling. modifyTitleBar, showTitleBarEdit,
 * updateTitle, setListeningIcon and showProgress look up views by id inside the same root, so they
 * act on a bar that addTitleBar has already added. Extra icons come from a menu XML resource:
 * getTitleBarItems parses it, menuIconToTitleBarItem picks drawables, isTitleBarItem filters per
 * screen, and addItemToTitleBar hands the kept items to a TitleBarItemsView.
 */
package com.zaldanix.clusbsync.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.controls.ClxTextView;
import com.zaldanix.clusbsync.controls.TitleBarItemsView;
import com.zaldanix.clusbsync.database.CLPreferences;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

public class TitleBarHelper
{
	/**
	 * Button roles. Each value is stored by updateImage as the Integer tag of a title bar image
	 * and its wrapping layout, and the click listener reads it back. TITLEBAR_NONE hides a slot,
	 * TITLEBAR_MORE always goes to the More image, and TITLEBAR_PROGRESS has no drawable case of
	 * its own.
	 */
	public static final int		TITLEBAR_NONE = 0;
	public static final int		TITLEBAR_HOME = 1;
	public static final int		TITLEBAR_ADD = 2;
	public static final int		TITLEBAR_EDIT = 3;
	public static final int		TITLEBAR_SAVE = 4;
	public static final int		TITLEBAR_BACK = 5;
	public static final int		TITLEBAR_MORE = 6;
	public static final int		TITLEBAR_PROGRESS = 7;
	public static final int		TITLEBAR_SEARCH = 8;
	public static final int		TITLEBAR_SIDEMENU = 9;
	public static final int		TITLEBAR_LISTENING = 10;

	/**
	 * Screen codes passed as iApplication. addTitleBar switches on them for the title and button
	 * roles, and isTitleBarItem uses them to filter icons. The values are distinct, as the switch
	 * cases require, but not in order (TASKS is 3, MEMOS is 4). Codes without a case fall to the
	 * default branch.
	 */
	public static final int		APPLICATION_CONTACTS = 1;
	public static final int		APPLICATION_CALENDAR = 2;
	public static final int		APPLICATION_MEMOS = 4;
	public static final int		APPLICATION_TASKS = 3;

	public static final int		APPLICATION_OPTIONS = 5;
	public static final int		APPLICATION_OPTIONS_CONTACTS            = 6;
	public static final int		APPLICATION_OPTIONS_CALENDAR            = 7;
	public static final int		APPLICATION_OPTIONS_TASKS               = 8;
	public static final int		APPLICATION_OPTIONS_MEMOS               = 9;
	public static final int		APPLICATION_TODAY                       = 10;
	public static final int		APPLICATION_CATEGORIES                  = 11;
	public static final int		APPLICATION_CONTACTS_VIEW               = 12;
	public static final int		APPLICATION_CONTACTS_EDIT               = 13;
    public static final int     APPLICATION_CALENDAR_VIEW               = 14;
    public static final int     APPLICATION_CALENDAR_EDIT               = 15;
    public static final int     APPLICATION_TASKS_VIEW                  = 16;
    public static final int     APPLICATION_TASKS_EDIT                  = 17;
    public static final int     APPLICATION_MEMOS_VIEW                  = 18;
    public static final int     APPLICATION_MEMOS_EDIT                  = 19;
    public static final int     APPLICATION_CATEGORIES_EDIT             = 20;
    public static final int     APPLICATION_EXPENSES_VIEW               = 21;
    public static final int     APPLICATION_EXPENSES_EDIT               = 22;
    public static final int     APPLICATION_EXPENSES                    = 23;
    public static final int     APPLICATION_ABOUT                       = 24;
    public static final int     APPLICATION_HISTORY                     = 25;
    public static final int     APPLICATION_HISTORY_VIEW                = 26;
    public static final int     APPLICATION_HISTORY_EDIT                = 27;
    public static final int     APPLICATION_EXPENSE_TYPES               = 28;
    public static final int     APPLICATION_EXPENSE_METHODS             = 29;
    public static final int     APPLICATION_EXPENSE_CURRENCIES          = 30;
    public static final int     APPLICATION_EXPENSE_CURRENCY_EDIT       = 31;
    public static final int     APPLICATION_MAIN                        = 32;
    public static final int     APPLICATION_OPTIONS_GENERAL             = 33;
    public static final int     APPLICATION_OPTIONS_EXPENSES            = 34;
    public static final int     APPLICATION_OPTIONS_TODAY               = 35;
    public static final int     APPLICATION_OPTIONS_HISTORY             = 36;
    public static final int     APPLICATION_OPTIONS_ALARM               = 37;
    public static final int     APPLICATION_OPTIONS_SYNC                = 38;
    public static final int     APPLICATION_OPTIONS_PRIVACY             = 39;
    public static final int     APPLICATION_OPTIONS_LOGGING             = 40;
    public static final int     APPLICATION_OPTIONS_FONT                = 41;
	public static final int     APPLICATION_OPTIONS_FONT_CUSTOM         = 42;
	public static final int     APPLICATION_OPTIONS_CUSTOMCONTACTFIELDS = 43;
	public static final int     APPLICATION_SEARCH                      = 44;
	public static final int     APPLICATION_OPTIONS_WIRELESS_SETTINGS   = 45;
	public static final int     APPLICATION_OPTIONS_WIFI_SETTINGS       = 46;
	public static final int     APPLICATION_OPTIONS_CLOUD_SETTINGS      = 47;
	public static final int     APPLICATION_ALARM_LIST                  = 48;
	public static final int		APPLICATION_ALARM_LIST_TASKS            = 49;
	public static final int     APPLICATION_OPTIONS_CATEGORY            = 50;
	public static final int     APPLICATION_ALARM_APP_LIST              = 51;
	public static final int     APPLICATION_TEMPLATE_LIST               = 52;
	public static final int     APPLICATION_WIDGET_CONFIGURE_TODAY_SMALL = 53;
	public static final int     APPLICATION_OPTIONS_DEJAVOICE           = 54;
	public static final int     APPLICATION_OPTIONS_VOICEEDIT           = 55;
    public static final int     APPLICATION_GOOGLE_MAP                  = 56;
    public static final int     APPLICATION_OPTIONS_CALENDAR_COLORS     = 57;
    
    public static final int		APPLICATION_OPTIONS_PLANPLUS_SETTINGS   = 58;
    public static final int		APPLICATION_PRIORITY_STRINGS            = 59;
    public static final int		APPLICATION_PLANPLUS_PLANNING           = 60;
    public static final int		APPLICATION_PLANPLUS_MISSIONS           = 61;
    public static final int		APPLICATION_PLANPLUS_VALUES             = 62;
    public static final int		APPLICATION_PLANPLUS_GOALS              = 63;
    public static final int		APPLICATION_PLANPLUS_COMPASS            = 64;
    public static final int		APPLICATION_PLANPLUS_MISSIONS_EDIT      = 65;
    public static final int		APPLICATION_PLANPLUS_VALUES_EDIT        = 66;
    public static final int		APPLICATION_PLANPLUS_GOALS_EDIT         = 67;
    public static final int		APPLICATION_PLANPLUS_COMPASS_EDIT       = 68;
    public static final int		APPLICATION_OPPORTUNITY                 = 69;
    public static final int		APPLICATION_OPPORTUNITY_VIEW            = 70;
    public static final int		APPLICATION_OPPORTUNITY_EDIT            = 71;
    public static final int     APPLICATION_DEALS                       = 72;
    public static final int     APPLICATION_DEALS_VIEW                  = 73;
    public static final int     APPLICATION_DEALS_EDIT                  = 74;
    public static final int     APPLICATION_DEAL_STAGES                 = 75;
    public static final int     APPLICATION_DEAL_STAGES_EDIT            = 76;
    public static final int     APPLICATION_OPTIONS_DEALS               = 77;
    public static final int     APPLICATION_OPTIONS_DISPLAY             = 78;
    public static final int     APPLICATION_OPTIONS_USBPACKET_SETTINGS  = 79;
    public static final int     APPLICATION_DEJAHELPER_CALLBACK         = 80;

    private static final String TAG = "TitleBarHelper";

    public static final int     ACTIVITYRESULT_TITLEBAR_ADD           = 15000;
    
	/**
	 * Callback supplied by the screen. onTitleBar receives the role tag of the tapped button and
	 * returns true when it handled it, which suppresses the built-in action in the click listener.
	 * Returning false, or passing no TitleBar at all, lets the built-in handling run.
	 */
	public interface TitleBar
	{
		public boolean onTitleBar( int iID );
		public long getAddDate();
	}
	
	/**
	 * Non-edit shorthand, so the second add slot starts empty unless the screen's case assigns it
	 * a role.
	 */
	public static void addTitleBar( Activity activity, LinearLayout layoutRoot, TitleBar titleBar, int iApplication )
	{
		addTitleBar(activity, layoutRoot, titleBar, iApplication, false);
	}
	
	/**
	 * Main builder; nothing happens when layoutRoot is null. The role variables start at the
	 * defaults below, the switch rewrites them per screen, the Plan Plus branch adjusts them
	 * again, and only then are they applied to the images. When adding a case, keep that order,
	 * because the later steps read only the final values.
	 */
	public static void addTitleBar( Activity activity, LinearLayout layoutRoot, TitleBar titleBar, int iApplication, boolean bEditMode )
	{
        // Filled from the inflated layout below. Add2 and Tablet1 are null-checked later, while
        // home, add, More, side menu and listening are used directly, so the layout must provide
        // those.
        ImageView imageHome = null;
        ImageView imageAdd = null;
        ImageView imageAdd2 = null;
        ImageView imageTablet1 = null;
        ImageView imageMore = null;
        ImageView imageSideMenu = null;
        ImageView imageListening = null;
        ClxTextView textTitle = null;
        RelativeLayout layoutTitle = null;
        ProgressBar pb = null;
        LinearLayout layoutHome = null;
        LinearLayout layoutAdd = null;
        LinearLayout layoutAdd2 = null;

        // Default roles: the home button opens the side menu, the first slot adds, the second slot
        // is empty, the side menu button is shown and the listening icon is hidden.
        // iBackgroundColor is not reassigned anywhere below, so every screen gets the same colour.
        int iHomeID = TITLEBAR_HOME;
        int iAddID = TITLEBAR_ADD;
        int iAdd2ID = TITLEBAR_NONE;
        int iSideMenuID = TITLEBAR_SIDEMENU;
        int iListeningID = TITLEBAR_NONE;
        int iBackgroundColor = App.Colors.ColorDejaBlue;

        // Set to true once the title view exists; each case that wants the More button clears it
        // again, and so does the default branch.
        boolean bHideMoreMenu = false;

        DisplayMetrics dm = App.getDisplayMetrics(activity);

        // Edit mode only seeds the second slot, and cases that assign iAdd2ID overwrite it. For
        // example, APPLICATION_CONTACTS with bEditMode true still ends with Add2 = TITLEBAR_ADD,
        // while APPLICATION_CONTACTS_VIEW keeps Add2 = TITLEBAR_EDIT next to its Add =
        // TITLEBAR_EDIT.
        if (bEditMode == true)
            iAdd2ID = TITLEBAR_EDIT;

        try
        {
            if( layoutRoot != null )
            {
                // Inflated with no parent so its views can be configured before it is attached at
                // the end with layoutRoot.addView. Every findViewById below searches this detached
                // view, not layoutRoot.
                View viewTopbar = View.inflate(activity, R.layout.title_bar, null);
                
                textTitle = (ClxTextView) viewTopbar.findViewById(R.id.TextViewTitle);
                imageHome = (ImageView) viewTopbar.findViewById(R.id.ImageViewHome);
                imageAdd = (ImageView) viewTopbar.findViewById(R.id.ImageViewAdd);
                imageAdd2 = (ImageView) viewTopbar.findViewById(R.id.ImageViewAdd2);
                imageTablet1 = (ImageView) viewTopbar.findViewById(R.id.ImageViewTablet1);
                imageMore = (ImageView) viewTopbar.findViewById(R.id.ImageViewMore);
                imageSideMenu = (ImageView) viewTopbar.findViewById(R.id.ImageViewSideMenu);
                imageListening = (ImageView) viewTopbar.findViewById(R.id.ImageViewListening);
                layoutTitle = (RelativeLayout) viewTopbar.findViewById(R.id.RelativeLayoutTitle);
                pb = (ProgressBar) viewTopbar.findViewById(R.id.progressBarTitleProgress); 
                
                layoutHome = (LinearLayout) viewTopbar.findViewById(R.id.linearLayoutTitleHome);
                layoutAdd = (LinearLayout) viewTopbar.findViewById(R.id.linearLayoutTitleAdd);
                layoutAdd2 = (LinearLayout) viewTopbar.findViewById(R.id.linearLayoutTitleAdd2);
                
                // First font pass on the title; it runs again at the very end, after the typeface
                // may have been replaced for the newer interface.
                BaseActivity.updateFont( textTitle );

                // On API level 3 and below the title loses its vertical-centering rule; passing 0
                // as the anchor removes a verb rule from RelativeLayout params.
                if( App.GetSdkVersion() <= 3 )
                {
                	// Remove the vertical centering rule from the title
	                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)textTitle.getLayoutParams();
                    params.addRule( RelativeLayout.CENTER_VERTICAL, 0 );
                }
                
                // The status bar tint applies only to the newer interface, and only on API 21 and
                // up, where Window.setStatusBarColor exists.
                if( App.useInterfaceV4OrHigher(activity) == true )
                {
                	if( App.GetSdkVersion() >= 21 )
                		updateStatusBarColor(activity);
                }
                
                if( textTitle != null )
                {
                    bHideMoreMenu = true;

	                // Four patterns recur below. List screens put Search in the first slot and Add
	                // in the second and keep More. View screens use Back plus Edit. Edit screens
	                // use Back plus Save and drop the side menu button. Settings screens use Back
	                // plus Save with More hidden. Every case sets the title text; only the default
	                // branch leaves the layout's own title.
	                switch(iApplication) 
	                {
			            // List screen: the home slot keeps TITLEBAR_HOME, so a tap on it opens the
			            // side menu through the built-in handler.
			            case APPLICATION_CONTACTS:
			            	textTitle.setText( R.string.app_name_contacts2 );
			            	iAddID = TITLEBAR_SEARCH;
			            	iAdd2ID = TITLEBAR_ADD;
			            	bHideMoreMenu = false;
			            	break;
			            case APPLICATION_CALENDAR:
			            	textTitle.setText( R.string.app_name_calendar2 );
			            	iAddID = TITLEBAR_SEARCH;
			            	iAdd2ID = TITLEBAR_ADD;
			            	bHideMoreMenu = false;
			            	break;
			            case APPLICATION_TASKS:
			            	textTitle.setText( R.string.app_name_tasks2 );
			            	iAddID = TITLEBAR_SEARCH;
			            	iAdd2ID = TITLEBAR_ADD;
			            	bHideMoreMenu = false;
			            	break;
			            case APPLICATION_MEMOS:
			            	textTitle.setText( R.string.app_name_memos2 );
			            	iAddID = TITLEBAR_SEARCH;
			            	iAdd2ID = TITLEBAR_ADD;
			            	bHideMoreMenu = false;
			            	break;
			            case APPLICATION_TODAY:
			            	textTitle.setText( R.string.app_name_today2 );
			            	iAddID = TITLEBAR_SEARCH;
			            	iAdd2ID = TITLEBAR_ADD;
			            	bHideMoreMenu = false;
			            	break;
			            case APPLICATION_EXPENSES:
			            	textTitle.setText( R.string.app_name_expense2 );
			            	iAddID = TITLEBAR_SEARCH;
			            	iAdd2ID = TITLEBAR_ADD;
			            	bHideMoreMenu = false;
			            	break;
			            case APPLICATION_HISTORY:
			            	textTitle.setText( R.string.app_name_journal2 );
			            	iAddID = TITLEBAR_SEARCH;
			            	iAdd2ID = TITLEBAR_ADD;
			            	bHideMoreMenu = false;
			            	break;
			            // Top-level settings and search keep the home button but show nothing in
			            // the first slot, and More stays hidden.
			            case APPLICATION_OPTIONS:
			            	textTitle.setText( R.string.options );
			            	iAddID = TITLEBAR_NONE;
			            	break;
			            case APPLICATION_SEARCH:
			            	textTitle.setText( R.string.app_name );
			            	iAddID = TITLEBAR_NONE;
			            	break;
			            // Per-module settings: Back and Save with More hidden; the side menu
			            // button stays because iSideMenuID is not cleared.
			            case APPLICATION_OPTIONS_CONTACTS:
			            	textTitle.setText( R.string.contact_options );
			            	iHomeID = TITLEBAR_BACK;
			            	iAddID = TITLEBAR_SAVE;
			            	break;
			            case APPLICATION_OPTIONS_CALENDAR:
			            	textTitle.setText( R.string.calendar_options );
			            	iHomeID = TITLEBAR_BACK;
			            	iAddID = TITLEBAR_SAVE;
			            	break;
			            case APPLICATION_OPTIONS_TASKS:
			            	textTitle.setText( R.string.task_options );
			            	iHomeID = TITLEBAR_BACK;
			            	iAddID = TITLEBAR_SAVE;
			            	break;	
			            case APPLICATION_OPTIONS_MEMOS:
			            	textTitle.setText( R.string.memo_options );
			            	iHomeID = TITLEBAR_BACK;
			            	iAddID = TITLEBAR_SAVE;
			            	break;
			            // The categories list keeps the default Add in the first slot and forces
			            // the second slot empty even in edit mode.
			            case APPLICATION_CATEGORIES:
			            	textTitle.setText( R.string.categories );
			            	iAdd2ID = TITLEBAR_NONE;
			            	bHideMoreMenu = false;
			            	break;		            	
			            // Detail view: Back finishes the activity by default, and Edit calls
			            // BaseActivity.onEdit unless the TitleBar callback consumes the tap.
			            case APPLICATION_CONTACTS_VIEW:
			            	textTitle.setText( R.string.app_name_contacts2 );
			            	iHomeID = TITLEBAR_BACK;
			            	iAddID = TITLEBAR_EDIT;
			            	bHideMoreMenu = false;
			            	break;
			            // Editor: Save sits in the first slot and the side menu button is removed;
			            // More stays and leads to onOptions.
			            case APPLICATION_CONTACTS_EDIT:
			            	textTitle.setText( R.string.app_name_contacts2 );
			            	iHomeID = TITLEBAR_BACK;
			            	iAddID = TITLEBAR_SAVE;
			            	iSideMenuID = TITLEBAR_NONE;
			            	bHideMoreMenu = false;
			            	break;
                        case APPLICATION_CALENDAR_VIEW:
                            textTitle.setText( R.string.app_name_calendar2 );
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_EDIT;
                            bHideMoreMenu = false;
                            break;
                        case APPLICATION_CALENDAR_EDIT:
                            textTitle.setText( R.string.app_name_calendar2 );
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_SAVE;
                            iSideMenuID = TITLEBAR_NONE;
                            bHideMoreMenu = false;
                            break;
                        case APPLICATION_TASKS_VIEW:
                            textTitle.setText( R.string.app_name_tasks2 );
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_EDIT;
                            bHideMoreMenu = false;
                            break;
                        case APPLICATION_TASKS_EDIT:
                            textTitle.setText( R.string.app_name_tasks2 );
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_SAVE;
                            iSideMenuID = TITLEBAR_NONE;
                            bHideMoreMenu = false;
                            break;
                        case APPLICATION_MEMOS_VIEW:
                            textTitle.setText( R.string.app_name_memos2 );
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_EDIT;
                            bHideMoreMenu = false;
                            break;
                        case APPLICATION_MEMOS_EDIT:
                            textTitle.setText( R.string.app_name_memos2 );
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_SAVE;
                            iSideMenuID = TITLEBAR_NONE;
                            bHideMoreMenu = false;
                            break;
                        case APPLICATION_CATEGORIES_EDIT:
                            textTitle.setText( R.string.categories );
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_SAVE;
                            iSideMenuID = TITLEBAR_NONE;
                            break;

                        case APPLICATION_HISTORY_VIEW:
                            textTitle.setText( R.string.app_name_journal2 );
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_EDIT;
                            bHideMoreMenu = false;
                            break;
                        case APPLICATION_HISTORY_EDIT:
                            textTitle.setText( R.string.app_name_journal2 );
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_SAVE;
                            iSideMenuID = TITLEBAR_NONE;
                            bHideMoreMenu = false;
                            break;
                        case APPLICATION_EXPENSES_VIEW:
                            textTitle.setText( R.string.app_name_expense2 );
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_EDIT;
                            bHideMoreMenu = false;
                            break;
                        case APPLICATION_EXPENSES_EDIT:
                            textTitle.setText( R.string.app_name_expense2 );
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_SAVE;
                            iSideMenuID = TITLEBAR_NONE;
                            bHideMoreMenu = false;
                            break;
                        // Expense lookup lists only swap home for Back; the first slot keeps the
                        // default Add and More is hidden.
                        case APPLICATION_EXPENSE_TYPES:
                            textTitle.setText( R.string.expense_types );
                            iHomeID = TITLEBAR_BACK;
                            break;
                        case APPLICATION_EXPENSE_METHODS:
                            textTitle.setText( R.string.expense_methods );
                            iHomeID = TITLEBAR_BACK;
                            break;
                        case APPLICATION_EXPENSE_CURRENCY_EDIT:
                            textTitle.setText( R.string.expense_currencies );
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_SAVE;
                            iSideMenuID = TITLEBAR_NONE;
                            bHideMoreMenu = false;
                            break;
                        case APPLICATION_EXPENSE_CURRENCIES:
                            textTitle.setText( R.string.expense_currencies );
                            iHomeID = TITLEBAR_BACK;
                            break;
                        // The main screen depends on the stored UI mode. In direct mode every
                        // button except More is hidden; otherwise home opens the side menu and the
                        // first slot searches.
                        case APPLICATION_MAIN:
                            textTitle.setText( R.string.app_name );
                            if(App.getUIMode() == CLPreferences.UI_MODE_DIRECT)
                            {
                                iHomeID = TITLEBAR_NONE;
                                iAddID = TITLEBAR_NONE;
                                iSideMenuID = TITLEBAR_NONE;
                                bHideMoreMenu = false;
                            }
                            else 
                            {
                            	iHomeID = TITLEBAR_HOME;
                            	iAddID = TITLEBAR_SEARCH;
                            }
                            break;
                        case APPLICATION_OPTIONS_GENERAL:
                            textTitle.setText(R.string.general_settings);
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_SAVE;
                            break;
                        case APPLICATION_OPTIONS_WIFI_SETTINGS:
                            textTitle.setText(R.string.wifi_settings);
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_SAVE;
                            break;
                        case APPLICATION_OPTIONS_WIRELESS_SETTINGS:
                            textTitle.setText(R.string.wireless_settings);
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_SAVE;
                            break;
                        case APPLICATION_OPTIONS_CLOUD_SETTINGS:
                            textTitle.setText(R.string.dejacloud_settings);
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_SAVE;
                            break;
                        case APPLICATION_OPTIONS_EXPENSES:
                            textTitle.setText(R.string.expense_options);
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_SAVE;
                            break;
                        case APPLICATION_OPTIONS_TODAY:
                            textTitle.setText(R.string.today_options);
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_SAVE;
                            break;
                        case APPLICATION_OPTIONS_HISTORY:
                            textTitle.setText(R.string.journal_options);
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_SAVE;
                            break;
                        case APPLICATION_OPTIONS_ALARM:
                            textTitle.setText(R.string.djo_alarms);
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_SAVE;
                            break;
                        case APPLICATION_OPTIONS_CATEGORY:
                            textTitle.setText(R.string.category_options);
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_SAVE;
                            break;
                        case APPLICATION_OPTIONS_SYNC:
                            textTitle.setText(R.string.sync_settings);
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_SAVE;
                            break;
                        case APPLICATION_OPTIONS_PRIVACY:
                            textTitle.setText(R.string.settings_private_records);
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_SAVE;
                            break;
                        case APPLICATION_OPTIONS_LOGGING:
                            textTitle.setText(R.string.logging_settings);
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_SAVE;
                            break;
                        case APPLICATION_OPTIONS_FONT:
							textTitle.setText(R.string.font);
							iHomeID = TITLEBAR_BACK;
							iAddID = TITLEBAR_SAVE;
                            break;
                        case APPLICATION_OPTIONS_FONT_CUSTOM:
							textTitle.setText(R.string.font);
							iHomeID = TITLEBAR_BACK;
							iAddID = TITLEBAR_SAVE;
                            break;
		            	case APPLICATION_OPTIONS_CUSTOMCONTACTFIELDS:
	            			textTitle.setText(R.string.label_contact_customfields);
	            			iHomeID = TITLEBAR_BACK;
	            			iAddID = TITLEBAR_SAVE;
		            		break;
		            	// Voice editing is the only screen here that shows the listening icon; its
		            	// tap goes to BaseActivity.onListening.
		            	case APPLICATION_OPTIONS_VOICEEDIT:
	            			textTitle.setText(R.string.app_name);
	            			iHomeID = TITLEBAR_BACK;
	            			iAddID = TITLEBAR_SAVE;
	            			iListeningID = TITLEBAR_LISTENING;
		            		break;
		            	case APPLICATION_OPTIONS_DEJAVOICE:
		            		textTitle.setText(R.string.dejavoice_settings);
		            		iHomeID = TITLEBAR_BACK;
		            		iAddID = TITLEBAR_SAVE;
		            		break;
                        case APPLICATION_PRIORITY_STRINGS:
                            textTitle.setText(R.string.priority_list);
                            iHomeID = TITLEBAR_BACK;
                            break;
                        // Planning overview shows Back only: the first slot is empty and More is
                        // hidden.
                        case APPLICATION_PLANPLUS_PLANNING:
                            textTitle.setText(R.string.Planning);
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_NONE;
                            break;
                        case APPLICATION_PLANPLUS_MISSIONS:
                            textTitle.setText(R.string.planning_mission);
                            iHomeID = TITLEBAR_BACK;
                            break;
                        case APPLICATION_PLANPLUS_VALUES:
                            textTitle.setText(R.string.planning_values);
                            iHomeID = TITLEBAR_BACK;
                            break;
                        case APPLICATION_PLANPLUS_GOALS:
                            textTitle.setText(R.string.planning_goals);
                            iHomeID = TITLEBAR_BACK;
                            break;
                        case APPLICATION_PLANPLUS_COMPASS:
                            textTitle.setText(R.string.planning_compass);
                            iHomeID = TITLEBAR_BACK;
                            break;
                        case APPLICATION_PLANPLUS_MISSIONS_EDIT:
                            textTitle.setText(R.string.planning_mission);
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_SAVE;
                            iSideMenuID = TITLEBAR_NONE;
                            bHideMoreMenu = false;
                            break;
                        case APPLICATION_PLANPLUS_VALUES_EDIT:
                            textTitle.setText(R.string.planning_values);
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_SAVE;
                            iSideMenuID = TITLEBAR_NONE;
                            bHideMoreMenu = false;
                            break;
                        case APPLICATION_PLANPLUS_GOALS_EDIT:
                            textTitle.setText(R.string.planning_goals);
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_SAVE;
                            iSideMenuID = TITLEBAR_NONE;
                            bHideMoreMenu = false;
                            break;
                        case APPLICATION_PLANPLUS_COMPASS_EDIT:
                            textTitle.setText(R.string.planning_compass);
                            iHomeID = TITLEBAR_BACK;
                            iAddID = TITLEBAR_SAVE;
                            iSideMenuID = TITLEBAR_NONE;
                            bHideMoreMenu = false;
                            break;
                        // Alarm lists hide the home button and the first slot but keep More and
                        // the side menu button.
                        case APPLICATION_ALARM_LIST:
	            			textTitle.setText(R.string.event_alarms);
	            			iHomeID = TITLEBAR_NONE;
	            			iAddID = TITLEBAR_NONE;
	            			bHideMoreMenu = false;
	            			break;
                        // About keeps the home role yet offers Save, whose built-in action only
                        // finishes the activity.
                        case APPLICATION_ABOUT:
                            textTitle.setText(R.string.about);
                            iHomeID = TITLEBAR_HOME;
                            iAddID = TITLEBAR_SAVE;
                            break;
                            
                        case APPLICATION_ALARM_LIST_TASKS:
	            			textTitle.setText(R.string.task_alarms);
	            			iHomeID = TITLEBAR_NONE;
	            			iAddID = TITLEBAR_NONE;
	            			bHideMoreMenu = false;
	            			break;
	            		case APPLICATION_ALARM_APP_LIST:
	            			textTitle.setText(R.string.app_name_alarms2);
	            			iHomeID = TITLEBAR_BACK;
	            			iAddID = TITLEBAR_NONE;
	            			bHideMoreMenu = false;
	            			break;
	            		case APPLICATION_TEMPLATE_LIST:
	            			textTitle.setText(R.string.app_name_templates);
	            			iHomeID = TITLEBAR_BACK;
	            			bHideMoreMenu = false;
	            			break;
	            		// Widget configuration has no home button, only Save. More is hidden, and
	            		// because home is NONE but the first slot is not, More is removed with
	            		// GONE.
	            		case APPLICATION_WIDGET_CONFIGURE_TODAY_SMALL:
	            			textTitle.setText(R.string.app_name);
	            			iHomeID = TITLEBAR_NONE;
	            			iAddID = TITLEBAR_SAVE;
	            			break;
			        	case APPLICATION_DEALS:
	                        textTitle.setText( R.string.app_name_deals );
	                        iAddID = TITLEBAR_SEARCH;
	                        iAdd2ID = TITLEBAR_ADD;
	                        bHideMoreMenu = false;
	                        break;
			        	case APPLICATION_DEALS_VIEW:
			        		textTitle.setText(R.string.app_name_deals);
			    			iHomeID = TITLEBAR_BACK;
			    			iAddID = TITLEBAR_EDIT;
			    			bHideMoreMenu = false;
			        		break;
			        	case APPLICATION_DEALS_EDIT:
			        		textTitle.setText(R.string.app_name_deals);
			    			iHomeID = TITLEBAR_BACK;
			    			iAddID = TITLEBAR_SAVE;
			    			iSideMenuID = TITLEBAR_NONE;
			    			bHideMoreMenu = false;
			        		break;
			        	case APPLICATION_OPPORTUNITY:
	                        textTitle.setText( R.string.app_name_opportunity );
	                        iAddID = TITLEBAR_SEARCH;
	                        iAdd2ID = TITLEBAR_ADD;
	                        bHideMoreMenu = false;
	                        break;
				    	case APPLICATION_OPPORTUNITY_VIEW:
				    		textTitle.setText(R.string.app_name_opportunity);
			    			iHomeID = TITLEBAR_BACK;
			    			iAddID = TITLEBAR_EDIT;
			    			bHideMoreMenu = false;
			        		break;
				    	case APPLICATION_OPPORTUNITY_EDIT:
				    		textTitle.setText(R.string.app_name_opportunity);
				    		iHomeID = TITLEBAR_BACK;
				    		iAddID = TITLEBAR_SAVE;
				    		iSideMenuID = TITLEBAR_NONE;
				    		bHideMoreMenu = false;
			        		break;
	                    // Deal stages reuse the deals title and the list pattern of Search plus
	                    // Add.
	                    case APPLICATION_DEAL_STAGES:
		                    textTitle.setText( R.string.app_name_deals );
		                    iAddID = TITLEBAR_SEARCH;
		                    iAdd2ID = TITLEBAR_ADD;
		                    bHideMoreMenu = false;
	                        break;
	                    case APPLICATION_DEAL_STAGES_EDIT:
		                    textTitle.setText( R.string.app_name_deals );
				    		iHomeID = TITLEBAR_BACK;
				    		iAddID = TITLEBAR_SAVE;
				    		iSideMenuID = TITLEBAR_NONE;
				    		bHideMoreMenu = false;
			        		break;
	                    case APPLICATION_OPTIONS_DEALS:
				    		textTitle.setText(R.string.deal_options);
				    		iHomeID = TITLEBAR_BACK;
				    		iAddID = TITLEBAR_SAVE;
				    		break;
	                    // Map and helper-callback screens show the app name with Back only.
	                    case APPLICATION_GOOGLE_MAP:
	    					textTitle.setText(R.string.app_name);
	    					iHomeID = TITLEBAR_BACK;
	    					iAddID = TITLEBAR_NONE;
	    					bHideMoreMenu = false;
	    					break;
	                    case APPLICATION_OPTIONS_CALENDAR_COLORS:
	    	    			textTitle.setText(R.string.calendar_colors);
	    	    			iHomeID = TITLEBAR_BACK;
	    	    			iAddID = TITLEBAR_SAVE;
	    	    			break;
			    		case APPLICATION_OPTIONS_DISPLAY:
	    			        textTitle.setText(R.string.display_settings);
	    			        iHomeID = TITLEBAR_BACK;
	    			        iAddID = TITLEBAR_SAVE;
	    			        break; 
				    	case APPLICATION_OPTIONS_USBPACKET_SETTINGS:
	                        textTitle.setText(R.string.usbpacket_settings);
	                        iHomeID = TITLEBAR_BACK;
	                        iAddID = TITLEBAR_SAVE;
	                        break;               
	                    case APPLICATION_DEJAHELPER_CALLBACK:
		                    textTitle.setText( R.string.app_name );
		                    iHomeID = TITLEBAR_BACK;
		                    iAddID = TITLEBAR_NONE;
	                        break;
	                    // Unknown codes keep the layout's default title text, the home button, the
	                    // default Add in the first slot and the More button.
	                    default:
				   			iHomeID = TITLEBAR_HOME;
				   			bHideMoreMenu = false;
				   			break;
	    		}

                // Smaller title text on very small screens
                if( DejaLink.getDiagonalSize( activity ) < 2.6 )
                {
               		// Below a 2.6 diagonal the title drops to 25; TextView.setTextSize with a
               		// single argument uses sp units.
               		textTitle.setTextSize(25);
                }
	    		
	    		// Plan Plus overrides the switch. The title is upper-cased and centred, the home
	    		// role becomes Back (or nothing on the main screen), the side menu button goes and
	    		// More is hidden. For example, APPLICATION_CONTACTS ends with home BACK, Add
	    		// SEARCH, Add2 ADD, no side menu, and More GONE.
	    		if( App.isPlanPlus(activity) )
	    		{
	                textTitle.setText( textTitle.getText().toString().toUpperCase() );
	    			textTitle.setGravity(Gravity.CENTER);
	    			
	    			// Only TITLEBAR_HOME is remapped here. updateImage repeats the same
	    			// HOME-to-BACK mapping for Plan Plus, so a home role passed later through
	    			// modifyTitleBar is remapped too.
	    			if( iHomeID == TITLEBAR_HOME )
	    			{
	    				if( iApplication == APPLICATION_MAIN )
	    					iHomeID = TITLEBAR_NONE;
	    				else
	    					iHomeID = TITLEBAR_BACK;
	    			}
	    			
	    			iSideMenuID = TITLEBAR_NONE;
	    			bHideMoreMenu = true;
	    		}
                }
        
        // The title container and the title text both get the same solid colour; updateTitle may
        // later replace the text background with a selector drawable.
        layoutTitle.setBackgroundColor( iBackgroundColor );
        
        if( textTitle != null )
        {
        	textTitle.setBackgroundColor( iBackgroundColor );
        	
        	// Before API 4 the title is sized to its content instead of the width given by the
        	// layout.
        	if( App.GetSdkVersion() < 4 )
        	{
        		ViewGroup.LayoutParams lp =  textTitle.getLayoutParams();
        		lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        	}
        }

        // Tighter padding on the home icon when the side menu is shown
        if( iSideMenuID != TITLEBAR_NONE )
        {
        	// Three density-independent pixels converted to pixels and truncated; for example,
        	// density 1.5 gives 4 px. The value is used as the vertical padding and the right
        	// margin.
        	int iDefaultPadding = (int)(3 * dm.density);
        	
        	imageHome.setPadding( 0, iDefaultPadding, 0, iDefaultPadding );
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)imageHome.getLayoutParams();
            layout.rightMargin = iDefaultPadding;
            
            ViewGroup parent = (ViewGroup)imageHome.getParent();
            // Re-applying the layout params through the parent makes the new margin take effect on
            // the image that is already placed.
            parent.updateViewLayout(imageHome, imageHome.getLayoutParams());
        }
        
        // Each call tags the image (and its layout) with the role and sets its drawable and
        // visibility. More always receives TITLEBAR_MORE here and is hidden afterwards only
        // through bHideMoreMenu.
        updateImage( activity, imageHome, iHomeID, layoutHome );
        updateImage( activity, imageAdd, iAddID, layoutAdd );
        updateImage( activity, imageMore, TITLEBAR_MORE, null );
        updateImage( activity, imageSideMenu, iSideMenuID, null );
        updateImage( activity, imageListening, iListeningID, null );

        if( imageAdd2 != null )
        	updateImage( activity, imageAdd2, iAdd2ID, layoutAdd2 );

        // Tablet1 is always hidden here; only modifyTitleBar can give it a role later.
        if( imageTablet1 != null )
            updateImage( activity, imageTablet1, TITLEBAR_NONE, null );

        // Collapse buttons that are not used
        if( imageAdd2 != null )
        {
	        if( imageAdd2.getVisibility() == View.INVISIBLE )
	        {
	        	imageAdd2.setVisibility( View.GONE );

                if( layoutAdd2 != null )
                	layoutAdd2.setVisibility( View.GONE );
	        }
        }
        
        if( imageTablet1 != null )
        {
	        if( imageTablet1.getVisibility() == View.INVISIBLE )
	        	imageTablet1.setVisibility( View.GONE );
        }
        
        // INVISIBLE keeps More's space when both home and the first slot are NONE; otherwise GONE
        // frees the space. For example, the Plan Plus main screen in direct mode has both NONE, so
        // More becomes INVISIBLE, while widget configuration (home NONE, Save) gets GONE.
        if( bHideMoreMenu == true )
        {
        	if( iHomeID == TITLEBAR_NONE && iAddID == TITLEBAR_NONE )
        		imageMore.setVisibility( View.INVISIBLE );
        	else        	
        		imageMore.setVisibility( View.GONE );
        }
        
        // This repeats the visibility that updateImage already gave the side menu image, so the
        // final state depends only on iSideMenuID.
        if( iSideMenuID != TITLEBAR_NONE )
        	imageSideMenu.setVisibility( View.VISIBLE );
        else        	
        	imageSideMenu.setVisibility( View.GONE );

        // Captured by the anonymous listeners below.
        final Activity activity_i = activity;
        
        // Click handler for the title bar buttons
        View.OnClickListener topbarClick = new View.OnClickListener() 
        {
			@Override
			public void onClick(View v)
			{
                try
                {
                    // Tags are the Integer roles that updateImage set on both images and wrapping
                    // layouts; a view without a tag is treated as home.
                    int iID = TITLEBAR_HOME;
                    
                    Object oID = v.getTag();
                    if( oID != null )
                        iID = (Integer)oID;

                    // The screen's TitleBar gets the first chance. The built-in actions below run
                    // only when no callback is given or the callback returns false.
                    if(titleBar == null || titleBar.onTitleBar(iID) == false)
                    {
                        // Handle specific menu items
                        if (iID == TITLEBAR_BACK)
                        {
                            // Back finishes the activity.
                            Log.d("TitleBarHelper", "TITLEBAR_BACK");
                            activity_i.finish();
                        }
                        else if (iID == TITLEBAR_ADD)
                        {
                            // Add and Edit delegate to BaseActivity hooks; on other activity types
                            // these buttons do nothing by default.
                            Log.d("TitleBarHelper", "TITLEBAR_ADD");
                            if(activity_i instanceof BaseActivity)
                                ((BaseActivity)activity_i).onAdd();
                        }
                        else if (iID == TITLEBAR_EDIT)
                        {
                            Log.d("TitleBarHelper", "TITLEBAR_EDIT");

                            if (activity_i instanceof BaseActivity)
                                ((BaseActivity) activity_i).onEdit();
                        }
                        else if (iID == TITLEBAR_HOME)
                        {
                            // The home role does not navigate: it opens the side menu, while the
                            // separate side menu role calls onSideMenu.
                            Log.d("TitleBarHelper", "TITLEBAR_HOME");
                            if(activity_i instanceof BaseActivity)
                                ((BaseActivity)activity_i).openSideMenu();
                        }
                        else if (iID == TITLEBAR_SAVE)
                        {
                            // Save only finishes the activity, exactly like Back. Any storing has
                            // to happen in the TitleBar callback, which runs first.
                            Log.d("TitleBarHelper", "TITLEBAR_SAVE");

                            activity_i.finish();
                        }
                        else if (iID == TITLEBAR_MORE)
                        {
                            if (activity_i instanceof BaseActivity)
                                ((BaseActivity) activity_i).onOptions();
                        }
                        else if (iID == TITLEBAR_SEARCH)
                        {
                            // Search starts the platform search through
                            // Activity.onSearchRequested.
                            activity_i.onSearchRequested();
                        }
                        else if (iID == TITLEBAR_SIDEMENU)
                        {
                            if(activity_i instanceof BaseActivity)
                                ((BaseActivity)activity_i).onSideMenu();
                        }
                        else if (iID == TITLEBAR_LISTENING)
                        {
                            if (activity_i instanceof BaseActivity)
                                ((BaseActivity) activity_i).onListening();
                        }
                    }
                }
                catch(Exception e)
                {
                    // Any exception from a callback or hook is logged and swallowed, so a failing
                    // button leaves the screen as it was.
                    Log.e(TAG, "TitleBarHelper.onClick() topbar menu", e);
                }
			}
        };
        
        // When a wrapping layout exists it gets the listener instead of the image, so the whole
        // layout area is the tap target. updateImage tags the layout too, so the tag lookup still
        // finds a role.
        if( layoutHome != null )
        	layoutHome.setOnClickListener(topbarClick);
        else
        	imageHome.setOnClickListener(topbarClick);

        if( layoutAdd != null )
        	layoutAdd.setOnClickListener(topbarClick);
        else
            imageAdd.setOnClickListener(topbarClick);
        
        // More, side menu and listening have no wrapping layout and take the listener directly on
        // the image.
        imageMore.setOnClickListener(topbarClick);
        
        if( imageAdd2 != null ) 
        {
	        if( layoutAdd2 != null )
	        	layoutAdd2.setOnClickListener(topbarClick);
	        else
	        	imageAdd2.setOnClickListener(topbarClick);
        }
        
        if( imageTablet1 != null ) 
        	imageTablet1.setOnClickListener(topbarClick);
        	
        imageSideMenu.setOnClickListener(topbarClick);
        imageListening.setOnClickListener(topbarClick);

        if(textTitle != null)
        {
            // Tapping the title opens the options, the same hook as the More button's built-in
            // action; updateTitle can replace this listener.
            final ClxTextView textTitle_i = textTitle;
            textTitle_i.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(activity_i instanceof BaseActivity)
                        ((BaseActivity)activity_i).onOptions();
                }
            });

            // Size fitting is installed only for the older interface; the newer interface keeps
            // the title at its set size.
            if( App.useInterfaceV4OrHigher(activity) != true )
            {
                // Fit the title text size to the size of the view
                textTitle.setOnSizeChangedListener(new ClxTextView.OnSizeChangedListener()
                {
                    @Override
                    public void onSizeChanged(int w, int h, int oldw, int oldh)
                    {
                        // Empty titles are left alone; measuring an empty string gives width 0,
                        // and the grow loop below would then never reach the target.
                        if (textTitle_i.getText().toString().length() > 0)
                        {
                            DisplayMetrics dm = App.getDisplayMetrics(activity_i);

                            if (App.isPlanPlus(activity_i))
                            {
                                // Plan Plus reserves 60% of the height for the text; the compound
                                // assignment truncates to int, so h of 57 becomes 34.
                                h *= 0.60;
                            }
                         
                            // Only resize when the width changed and is known
                            if (w != oldw && w > 0)
                            {
                                // Five density-independent pixels of slack; for example, w of 300
                                // at density 2 leaves 290 px of usable width.
                                int iScaledWidth = (int) (w - (dm.density * 5));
                                int iScaledHeight = h;

                                // Get the current text size and size measurements
                                float fTextSize = textTitle_i.getTextSize();
                                // Widths come from the view's own Paint, so each setTextSize call
                                // changes what the next measureText returns.
                                float fWidth = textTitle_i.getPaint().measureText(textTitle_i.getText().toString());
                                
                                if( App.useInterfaceV4OrHigher(activity_i) != true )
                                {
	                                // If it's too small try to increase the size
	                                while (fWidth < iScaledWidth)
	                                {
	                                    // Grows one step per pass until the text is at least as
	                                    // wide as the target; the shrink loop after it then steps
	                                    // back until the text is no wider than the target.
	                                    fTextSize++;
	                                    textTitle_i.setTextSize(fTextSize);
	                                    fWidth = textTitle_i.getPaint().measureText(textTitle_i.getText().toString());
	                                }
	
	                                // Shrink until the text fits the width
	                                while (fWidth > iScaledWidth)
	                                {
	                                    fTextSize--;
	                                    textTitle_i.setTextSize(fTextSize);
	                                    fWidth = textTitle_i.getPaint().measureText(textTitle_i.getText().toString());
	                                }
	
	                                // Now check the height of the text
	                                Paint.FontMetrics fm = textTitle_i.getPaint().getFontMetrics();
	                                // Line height from the font metrics, bottom minus top,
	                                // truncated; for example, top -30.5 and bottom 8.2 give 38.
	                                int iFontHeight = (int) (fm.bottom - fm.top);
	
	                                // Shrinks until the line height is strictly below the target,
	                                // so a line height exactly equal to the target still costs one
	                                // more step.
	                                while (iFontHeight >= iScaledHeight)
	                                {
	                                    fTextSize--;
	                                    textTitle_i.setTextSize(fTextSize);
	                                    fm = textTitle_i.getPaint().getFontMetrics();
	                                    iFontHeight = (int) (fm.bottom - fm.top);
	                                }
                                }
                            }
                        }
                    }
                });
            }
        }

        if( App.useInterfaceV4OrHigher(activity) == true )
        {
        	// Takes the current style bits of the title typeface, and the XOR below clears only
        	// BOLD; for example, BOLD_ITALIC (3) becomes ITALIC (2). Typeface.defaultFromStyle
        	// then returns the default family in that style.
        	int iStyle = textTitle.getTypeface().getStyle();
        	// Remove bold from the title font
        	if( (iStyle & Typeface.BOLD) != 0 )
        		iStyle = iStyle ^ Typeface.BOLD; 
        	
        	textTitle.setTypeface(Typeface.defaultFromStyle( iStyle ));
        }
        
        // The bar is attached only now, after all roles, listeners and sizes are set.
        layoutRoot.addView( viewTopbar );

        // BaseActivity screens hide the spinner through their own showProgress; other activities
        // hide it directly with GONE.
        if( activity instanceof BaseActivity )
        	((BaseActivity)activity).showProgress(false);
        else
        	pb.setVisibility( View.GONE );
        
        
        // Icon items are read from the activity's context-menu resource id and are added only on
        // BaseActivity screens.
        if( activity instanceof BaseActivity )
                addMenuItemsToTitleBar( activity, iApplication, layoutRoot, ((BaseActivity)activity).m_iContextMenuID );
        
        BaseActivity.updateFont( textTitle );        
            }
        }
        catch( Exception e )
        {
            // Any failure is logged; because the bar is added near the end, it may then be missing
            // from layoutRoot.
            Log.e(TAG, "addTitleBar", e);
        }
    }
	
	/**
	 * Passes 0, which equals TITLEBAR_NONE, for Tablet1, so this form always hides that button.
	 */
	public static void modifyTitleBar( Context context, LinearLayout layoutRoot, int iHomeID, int iAddID, int iAdd2ID )
	{
		modifyTitleBar(context, layoutRoot, iHomeID, 0, iAddID, iAdd2ID);
	}

	/**
	 * Re-roles the buttons of a bar already added by addTitleBar; nothing changes if the root is
	 * null or holds no home image. Because updateImage rewrites the tags, the shared click
	 * listener handles later taps on these buttons under their new roles.
	 */
	public static void modifyTitleBar( Context context, LinearLayout layoutRoot, int iHomeID, int iTablet1ID, int iAddID, int iAdd2ID )
    {
        if (layoutRoot != null)
        {
            ImageView imageHome = (ImageView) layoutRoot.findViewById(R.id.ImageViewHome);

            // Only do this if the activity has a titlebar
            if (imageHome != null)
            {
                ImageView imageAdd = (ImageView) layoutRoot.findViewById(R.id.ImageViewAdd);
                ImageView imageAdd2 = (ImageView) layoutRoot.findViewById(R.id.ImageViewAdd2);
                ImageView imageTablet1 = (ImageView) layoutRoot.findViewById(R.id.ImageViewTablet1);
                LinearLayout layoutHome = (LinearLayout) layoutRoot.findViewById(R.id.linearLayoutTitleHome);
                LinearLayout layoutAdd = (LinearLayout) layoutRoot.findViewById(R.id.linearLayoutTitleAdd);
                LinearLayout layoutAdd2 = (LinearLayout) layoutRoot.findViewById(R.id.linearLayoutTitleAdd2);
                
                updateImage(context, imageHome, iHomeID, layoutHome);
                updateImage(context, imageAdd, iAddID, layoutAdd);
                
                if( imageAdd2 != null )
                	updateImage(context, imageAdd2, iAdd2ID, layoutAdd2);
                if( imageTablet1 != null )
                	updateImage(context, imageTablet1, iTablet1ID, null);
            }
        }
    }
	
	/**
	 * Hides or shows whichever add slots currently carry the Edit role; slots with any other role
	 * are left alone. Both images must already hold an Integer tag from updateImage, as
	 * addTitleBar leaves them.
	 */
	public static void showTitleBarEdit( Context context, LinearLayout layoutRoot, boolean bEdit )
	{
		if( bEdit == false )
		{
	        ImageView imageAdd = (ImageView) layoutRoot.findViewById(R.id.ImageViewAdd);
	        if( (Integer)imageAdd.getTag() == TITLEBAR_EDIT )
	        {
                LinearLayout layoutAdd = (LinearLayout) layoutRoot.findViewById(R.id.linearLayoutTitleAdd);
                // Hiding goes through updateImage with NONE; the image keeps the EDIT tag, so a
                // later call with bEdit true shows it again.
                updateImage(context, imageAdd, TITLEBAR_NONE, layoutAdd);
                imageAdd.setTag(TITLEBAR_EDIT);
	        }
	        
	        ImageView imageAdd2 = (ImageView) layoutRoot.findViewById(R.id.ImageViewAdd2);
	        // Same as for the first slot. Only the image's tag is restored below; the layout keeps
	        // the NONE tag until the show branch calls updateImage, which re-tags both.
	        if( (Integer)imageAdd2.getTag() == TITLEBAR_EDIT )
	        {
                LinearLayout layoutAdd2 = (LinearLayout) layoutRoot.findViewById(R.id.linearLayoutTitleAdd2);
                updateImage(context, imageAdd2, TITLEBAR_NONE, layoutAdd2);
                imageAdd2.setTag(TITLEBAR_EDIT);
	        }
		}
		else
		{
	        ImageView imageAdd = (ImageView) layoutRoot.findViewById(R.id.ImageViewAdd);
	        // Showing re-runs updateImage with Edit, which sets the drawable, the visibility and
	        // both tags again.
	        if( (Integer)imageAdd.getTag() == TITLEBAR_EDIT )
	        {
                LinearLayout layoutAdd = (LinearLayout) layoutRoot.findViewById(R.id.linearLayoutTitleAdd);
                updateImage(context, imageAdd, TITLEBAR_EDIT, layoutAdd);
	        }
	        
	        ImageView imageAdd2 = (ImageView) layoutRoot.findViewById(R.id.ImageViewAdd2);
	        if( (Integer)imageAdd2.getTag() == TITLEBAR_EDIT )
	        {
                LinearLayout layoutAdd2 = (LinearLayout) layoutRoot.findViewById(R.id.linearLayoutTitleAdd2);
                updateImage( context, imageAdd2, TITLEBAR_EDIT, layoutAdd2 );
	        }
		}
	}
	
	/**
	 * Replaces the title text. A non-null listener replaces the click action set by addTitleBar
	 * and swaps the solid background for the button_selector drawable; with null, both stay as
	 * they were.
	 */
	public static void updateTitle( Context context, LinearLayout layoutRoot, String sTitle, View.OnClickListener onClick )
    {
    	if( layoutRoot != null )
        {
            ClxTextView textTitle = (ClxTextView) layoutRoot.findViewById( R.id.TextViewTitle );
            if( textTitle != null )
            {
            	textTitle.setText(sTitle);
            	if( onClick != null )
            	{
            		textTitle.setOnClickListener( onClick );
            		textTitle.setBackgroundResource(R.drawable.button_selector);
            	}
            }
        }
	}
	
    /**
     * Single place that turns a role into a button. The first tag write records the requested role
     * on the image and its layout. After the Plan Plus HOME-to-BACK mapping, only the image tag is
     * written again, so a Plan Plus home image reads BACK while its layout tag still reads HOME.
     */
    protected static void updateImage( Context context, ImageView image, int iType, LinearLayout layout )
    {
    	image.setTag( iType );
    	
    	if( layout != null )
    		layout.setTag( iType );

    	if( iType == TITLEBAR_HOME )
    	{
    		if( App.isPlanPlus( context ) )
    			iType = TITLEBAR_BACK;
    	}
    	
        // Roles without a drawable case (NONE, MORE, PROGRESS) keep whatever drawable the image
        // already has; only their visibility changes below.
        switch( iType )
        {
        	case TITLEBAR_PROGRESS:
        		break;
            case TITLEBAR_HOME:
            	// The home button uses a separate drawable for the newer interface.
            	if( App.useInterfaceV4OrHigher(context) == true )
            		image.setImageDrawable(context.getResources().getDrawable(R.drawable.titlebar_home2_newinterface));
            	else
            		image.setImageDrawable(context.getResources().getDrawable(R.drawable.titlebar_home2));                              	
                break;
            case TITLEBAR_ADD:
                image.setImageDrawable(context.getResources().getDrawable( R.drawable.titlebar_add ));
                break;
            case TITLEBAR_EDIT:
                image.setImageDrawable(context.getResources().getDrawable(R.drawable.titlebar_edit));
                break;
            case TITLEBAR_SAVE:
                image.setImageDrawable(context.getResources().getDrawable( R.drawable.titlebar_save ));
                break;
            case TITLEBAR_BACK:
                image.setImageDrawable(context.getResources().getDrawable( R.drawable.titlebar_back ));
                break;
            case TITLEBAR_SEARCH:
                image.setImageDrawable(context.getResources().getDrawable( R.drawable.white_search ));
                break;
            case TITLEBAR_SIDEMENU:
                image.setImageDrawable(context.getResources().getDrawable( R.drawable.titlebar_sidemenu ));
                break;
            case TITLEBAR_LISTENING:
                image.setImageDrawable(context.getResources().getDrawable( R.drawable.title_voice_listening_light ));
                break;
        }

        if( image != null )
        	image.setTag( iType );
        
        // NONE collapses both the image and its layout with GONE; every other role, including MORE
        // and PROGRESS, makes them VISIBLE.
        if( iType == TITLEBAR_NONE )
        {
            image.setVisibility( View.GONE );
            if( layout != null )
            	layout.setVisibility(View.GONE);
        }
        else
        {
            image.setVisibility( View.VISIBLE );
            if( layout != null )
            	layout.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Picks a fixed bar height from the raw display size: 40 when both sides are at most 480 px
     * (for example 320x480), otherwise 70 (for example 480x800).
     */
    @SuppressWarnings("deprecation")
	public static int getTitleHeight( Context context )
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int displayWidth = wm.getDefaultDisplay().getWidth();
        int displayHeight = wm.getDefaultDisplay().getHeight();
        
        if( displayHeight <= 480 && displayWidth <= 480)
        	return 40;
        
        return 70;
    }

    /**
     * Fills the TitleBarItemsView with icons for the menu items that pass isTitleBarItem. It
     * returns without adding anything on a portrait screen unless DejaLink.getScreenSize is 2 or
     * more or DejaLink.getDiagonalSize is 4 or more, in which case items are added in any
     * orientation.
     */
    public static void addMenuItemsToTitleBar( final Context context, int iApplication, LinearLayout layoutRoot, int iMenuID )
    {
    	Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();        
    	// The icon edge is 32 density-independent pixels, for example 48 px at density 1.5, used
    	// for both width and height.
    	int iWidth = (int)(getIconWidth() * dm.density);
        boolean bTablet = false;
        if( DejaLink.getScreenSize(context) >= 2 || DejaLink.getDiagonalSize(context) >= 4 )
        	bTablet = true;
        
        // Portrait means width below height in pixels; a square screen counts as landscape here.
        if( dm.widthPixels < dm.heightPixels && bTablet == false)
        	return; 
    	
        try
        {
            	// The click callback forwards the item's menu id to BaseActivity.onMenuItem, so
            	// the activity receives the same ids the XML menu defines.
            	TitleBarItemsView items = (TitleBarItemsView)layoutRoot.findViewById(R.id.titleBarItems);
            	items.setIconSize(iWidth, iWidth);
            	items.setOnTitleBarItemClicked( new TitleBarItemsView.OnTitleBarItemClicked()
				{
					@Override
					public void onClick(TitleBarItem item)
					{
	                    if( context instanceof BaseActivity )
	                    {
	                    	((BaseActivity)context).onMenuItem( item.id );
	                    }						
					}
				});
            	
	            // Items are checked and added in the order they appear in the menu file.
	            ArrayList<TitleBarItem> titleBarItems = getTitleBarItems( context, iMenuID );
	            if( titleBarItems != null )
	            {
	            	int iCount = titleBarItems.size();
	            	Log.d(TAG, "addMenuItemsToTitleBar() Count: " + iCount);
	            	for( int iIndex = 0; iIndex < iCount; iIndex++ )
	            	{
	            		TitleBarItem item = titleBarItems.get(iIndex);
	            		if( isTitleBarItem( iApplication, item ) )
	            			addItemToTitleBar( context, layoutRoot, item );
	            	}
	            }
        }
        catch(Exception e)
    	{
            // A missing items view or a bad menu resource is logged, and the bar keeps whatever
            // items were added before the failure.
            Log.e(TAG, "addMenuItemsToTitleBar()", e);
    	}
    }
    
    /**
     * Decides whether a parsed menu item becomes a title bar icon. Each screen code first flags
     * its own set of ids, and item_menu_delete is flagged on every screen. An id from the closing
     * list then returns true only if it was not flagged, and any other id returns false. For
     * example, on APPLICATION_CALENDAR, item_menu_sortby gives true, item_menu_send_event gives
     * false, and item_menu_cancel gives false.
     */
    public static boolean isTitleBarItem( int iApplication, TitleBarItem item )
    {
    	boolean bTitleBarItem = false;

    	if( iApplication == APPLICATION_CONTACTS )
    	{
	    	if( item.id == R.id.item_menu_add_event  || 
	    		item.id == R.id.item_menu_add_task ||
	    		item.id == R.id.item_menu_add_memo      ||	
	    		item.id == R.id.item_menu_add_journal   ||
	    		item.id == R.id.item_menu_send_contact ||
	    		item.id == R.id.item_menu_showphones || 
	    		item.id == R.id.item_menu_merge || 
	    		item.id == R.id.item_menu_delete )
	    	{
	    		bTitleBarItem = true;
	    	}
    	}
    	else if( iApplication == APPLICATION_CALENDAR )
    	{
    		if( item.id == R.id.item_menu_delete ||
	    		item.id == R.id.item_menu_send_event ) 
    		{
    			bTitleBarItem = true;
    		}
    	}
    	else if( iApplication == APPLICATION_TASKS ||
    			 iApplication == APPLICATION_OPPORTUNITY )
    	{
    		if( item.id == R.id.item_menu_delete || 
    			item.id == R.id.item_menu_send_task )
    		{
    			bTitleBarItem = true;
    		}
    	}
    	else if( iApplication == APPLICATION_MEMOS )
    	{
    		if( item.id == R.id.item_menu_delete || 
    			item.id == R.id.item_menu_email )
    		{
    			bTitleBarItem = true;
    		}
    	}
    	else if( iApplication == APPLICATION_TODAY )
    	{
    		if( item.id == R.id.item_menu_delete   ||
    			item.id == R.id.item_menu_email       ||
    			item.id == R.id.item_menu_add_journal ||
    			item.id == R.id.item_menu_add_event   ||
    			item.id == R.id.item_menu_add_memo    ||
    			item.id == R.id.item_menu_add_task    ||
    			item.id == R.id.item_menu_send_event  ||
    			item.id == R.id.item_menu_email       ||
    			item.id == R.id.item_menu_send_task ||
    			item.id == R.id.item_menu_send_contact ||
    			item.id == R.id.item_menu_merge || 
    			item.id == R.id.item_menu_showphones )
    		{
    			bTitleBarItem = true;
    		}
    	}
    	else if( iApplication == APPLICATION_EXPENSES )
    	{
    		if( item.id == R.id.item_menu_delete )
    		{
    			bTitleBarItem = true;
    		}
    	}
    	else if( iApplication == APPLICATION_HISTORY )
    	{
    		if( item.id == R.id.item_menu_delete )
    		{
    			bTitleBarItem = true;
    		}
    	}
    	else if( iApplication == APPLICATION_CATEGORIES )
    	{
    		if( item.id == R.id.item_menu_delete )
    		{
    			bTitleBarItem = true;
    		}
    	}
    	else if( iApplication == APPLICATION_CONTACTS_EDIT )
    	{
    		if( item.id == R.id.item_menu_delete || 
    			item.id == R.id.item_menu_merge )
    		{
    			bTitleBarItem = true;
    		}
    	}
        else if( iApplication == APPLICATION_CALENDAR_EDIT )
        {
            if( item.id == R.id.item_menu_delete || 
            	item.id == R.id.item_menu_showphones || 
            	item.id == R.id.item_menu_merge ) 
            {
                bTitleBarItem = true;
            }
        }
    	else if( iApplication == APPLICATION_TASKS_VIEW ||
    			 iApplication == APPLICATION_OPPORTUNITY_VIEW )
    	{
    		if( item.id == R.id.item_menu_rollover )
    		{
    			bTitleBarItem = true;
    		}
    	}
    	else if( iApplication == APPLICATION_TASKS_EDIT ||
    			 iApplication == APPLICATION_OPPORTUNITY_EDIT )
    	{
    		if( item.id == R.id.item_menu_delete || 
                        item.id == R.id.item_menu_showphones || 
    				item.id == R.id.item_menu_merge ) 
    		{
    			bTitleBarItem = true;
    		}    		
    	}
    	else if( iApplication == APPLICATION_MEMOS_EDIT )
    	{
    		if( item.id == R.id.item_menu_delete || 
    			item.id == R.id.item_menu_showphones || 
    			item.id == R.id.item_menu_merge ) 
    		{
    			bTitleBarItem = true;
    		}
    	}
        else if( iApplication == APPLICATION_EXPENSES_EDIT )
        {
            if( item.id == R.id.item_menu_delete || 
            	item.id == R.id.item_menu_showphones || 
            	item.id == R.id.item_menu_merge ) 
            {
                bTitleBarItem = true;
            }
        }
        else if( iApplication == APPLICATION_HISTORY_EDIT )
        {
            if( item.id == R.id.item_menu_delete || 
            	item.id == R.id.item_menu_showphones || 
            	item.id == R.id.item_menu_merge ) 
            {
                bTitleBarItem = true;
            }
        }
        else if( iApplication == APPLICATION_CATEGORIES_EDIT )
        {
            if( item.id == R.id.item_menu_delete || 
            	item.id == R.id.item_menu_showphones || 
            	item.id == R.id.item_menu_merge ) 
            {
                bTitleBarItem = true;
            }
        }

        // This flags delete on every screen, so the per-screen delete tests above do not change
        // the outcome.
        if( item.id == R.id.item_menu_delete )
        	bTitleBarItem = true;
        
    	// Listed menu items qualify only when not selected above
    	if( item.id == R.id.item_menu_categories  ||
			item.id == R.id.item_menu_sortby      ||	
			item.id == R.id.item_menu_groupby     ||	
			item.id == R.id.item_menu_fontsize    ||	
			item.id == R.id.item_menu_today       ||	
			item.id == R.id.item_menu_gotodate    ||	
			item.id == R.id.item_menu_show        ||
			item.id == R.id.item_menu_rollover    ||
            item.id == R.id.item_menu_showphones || 
            item.id == R.id.item_menu_merge || 
			item.id == R.id.item_menu_delete      ||
			item.id == R.id.item_menu_add_event   ||
			item.id == R.id.item_menu_add_task    ||
			item.id == R.id.item_menu_add_memo    ||
			item.id == R.id.item_menu_add_journal ||
			item.id == R.id.item_menu_send_contact ||
            item.id == R.id.item_menu_send_event  ||
            item.id == R.id.item_menu_send_task   ||
            item.id == R.id.item_menu_email       ||
            item.id == R.id.item_menu_sortby2     )              
    	{
    		return !bTitleBarItem;
    	}
    		
    	return false;
    }

    /**
     * One parsed menu entry. id and icon are resource ids and stay 0 when the attribute is absent;
     * title is the resolved string, or null.
     */
    public static class TitleBarItem
    {
    	public int    id = 0;
    	public int    icon = 0;
    	public String title = null;
    }
    
    /**
     * Reads a menu XML resource and returns one item per element that has an id, a title or an
     * icon. The result is a list in all cases, empty if parsing cannot start; an exception partway
     * through is logged, ends parsing, and the items gathered so far are returned.
     */
    public static ArrayList<TitleBarItem> getTitleBarItems( Context context, int iMenuID )
    {
    	TitleBarItem item = null;
        int eventType;
        ArrayList<TitleBarItem> titleBarItems = new ArrayList<TitleBarItem>();
    	
    	try
    	{
    		Log.d(TAG, "getTitleBarItems()");
    		XmlResourceParser menuRes = context.getResources().getXml(iMenuID);
    		if( menuRes != null )
    		{
    			eventType = menuRes.getEventType();
    			// Parsing runs only if the parser starts at START_DOCUMENT; it then steps to the
    			// first event and walks each event up to END_DOCUMENT.
    			if( eventType == XmlPullParser.START_DOCUMENT )
	            {
	            	menuRes.next();
	        		eventType = menuRes.getEventType();
	                while( eventType != XmlPullParser.END_DOCUMENT )
	                {
	                    if( eventType == XmlPullParser.START_TAG )
	                    {
	                    	// Every start tag, container tags included, gets a fresh item;
	                    	// attributes are matched by name, ignoring case and namespace.
	                    	item = new TitleBarItem();
			        		int iAttributes = menuRes.getAttributeCount();
			        		for( int iIndex = 0; iIndex < iAttributes; iIndex++ )
			        		{
			        			String name = menuRes.getAttributeName(iIndex);
			                    if( name.equalsIgnoreCase("title") == true )
			                    {
			                    	// The title attribute has to be a string resource reference:
			                    	// getAttributeResourceValue yields 0 for anything else,
			                    	// getString then throws, and the catch below ends the whole
			                    	// parse.
			                    	item.title = context.getString(menuRes.getAttributeResourceValue(iIndex, 0)); 
			                    }
			                    else if( name.equalsIgnoreCase("id") == true )
			                    {
			                    	item.id = menuRes.getAttributeResourceValue(iIndex, 0);
			                    }
			                    else if( name.equalsIgnoreCase("icon") == true )
			                    {
			                    	item.icon = menuRes.getAttributeResourceValue(iIndex, 0);
			                    }
			        		}			        		
			        		
			        		// Known ids replace the menu's own icon with a title bar drawable
			        		// before the emptiness check.
			        		item.icon = menuIconToTitleBarItem( item.title, item.id, item.icon );
			        		// A tag with none of the three attributes, such as a plain container,
			        		// keeps id 0, no title and icon 0, and is dropped.
			        		if(item.id != 0 || item.title != null || item.icon != 0 )
			        		{
			        			titleBarItems.add(item);
			        		}
	                    }
	
	                    eventType = menuRes.next();
	                }
	            }
    		}
    	}
        catch(Exception e)
    	{
            Log.e(TAG, "getTitleBarItems()", e);
    	}
    	
		return titleBarItems;
    }
    
    /**
     * Hands one item to the TitleBarItemsView under viewRoot; does nothing when the root, the item
     * or that view is missing.
     */
    public static void addItemToTitleBar( Context context, View viewRoot, TitleBarItem item )
    {
    	if( viewRoot != null && item != null )
    	{
    		TitleBarItemsView items = (TitleBarItemsView)viewRoot.findViewById(R.id.titleBarItems);
    		if( items != null )
    		{
	    		items.addTitleBarItem( item );
    		}
    	}
    }

    /**
     * Maps a menu id to its title bar drawable; ids without a case return the incoming icon
     * unchanged. Both sort-by ids share one drawable.
     */
    public static int menuIconToTitleBarItem( String sTitle, int iID, int iIcon )
    {
    	switch( iID )
    	{
	    	case R.id.item_menu_add_event:
	    		iIcon = R.drawable.titlebar_addevent;
	    		break;
	    	case R.id.item_menu_add_journal:
	    		iIcon = R.drawable.titlebar_addjournal;
	    		break;
	    	case R.id.item_menu_add_memo:
	    		iIcon = R.drawable.titlebar_addmemo;
	    		break;
	    	case R.id.item_menu_add_task:
	    		iIcon = R.drawable.titlebar_addtask;
	    		break;
	    	case R.id.item_menu_categories:
	    		iIcon = R.drawable.titlebar_categories;
	    		break;
	    	case R.id.item_menu_delete:
	    		iIcon = R.drawable.titlebar_delete;
	    		break;
	    	case R.id.item_menu_fontsize:
	    		iIcon = R.drawable.titlebar_font;
	    		break;
	    	case R.id.item_menu_gotodate:
	    		iIcon = R.drawable.titlebar_gotodate;
	    		break;
	    	case R.id.item_menu_groupby:
	    		iIcon = R.drawable.titlebar_groupby;
	    		break;
	    	case R.id.item_menu_rollover:
	    		iIcon = R.drawable.titlebar_rollover;
	    		break;    	
	    	case R.id.item_menu_show:
	    		iIcon = R.drawable.titlebar_show;
	    		break;
	    	case R.id.item_menu_showphones:
	    		iIcon = R.drawable.titlebar_morephones;
	    		break;	    		
	    	case R.id.item_menu_merge:
	    		iIcon = R.drawable.titlebar_merge;
	    		break;
	    	case R.id.item_menu_sortby:
	    	case R.id.item_menu_sortby2:
	    		iIcon = R.drawable.titlebar_sortby;
	    		break;
	    	case R.id.item_menu_today:
	    		iIcon = R.drawable.titlebar_today;
	    		break;
	    	case R.id.item_menu_cancel:
	    		iIcon = R.drawable.titlebar_cancel;
	    		break;
	    	case R.id.item_menu_email:
	    		iIcon = R.drawable.titlebar_sendmemo;
	    		break;
	    	case R.id.item_menu_send_contact:
	    		iIcon = R.drawable.titlebar_sendcontact;
	    		break;
            case R.id.item_menu_send_event:
                iIcon = R.drawable.titlebar_sendevent;
                break;
            case R.id.item_menu_send_task:
                iIcon = R.drawable.titlebar_sendtask;
                break;
	    	case R.id.item_menu_listening:
	    		iIcon = R.drawable.title_voice_listening_light;
	    		break;
    	}
    	
    	return iIcon;
    }    
    
    /**
     * Switches the listening image between the active and the off drawable. Tag and visibility
     * stay as updateImage set them, so a hidden listening button stays hidden. Nothing happens if
     * the root has no listening image.
     */
    public static void setListeningIcon( Context context, LinearLayout layoutRoot, boolean bListening )
    {
        ImageView imageListening = (ImageView)layoutRoot.findViewById(R.id.ImageViewListening);
        if( imageListening != null )
        {
            if( bListening == true )
            	imageListening.setImageDrawable(context.getResources().getDrawable(R.drawable.title_voice_listening_light));
            else
            	imageListening.setImageDrawable(context.getResources().getDrawable(R.drawable.title_voice_off_dark));
        }
    }
    
    public static void showProgress( Context context, LinearLayout layoutRoot, boolean bShow )
    {
    	showProgress( context, layoutRoot, bShow, View.INVISIBLE );
    }

    /**
     * Shows the title spinner, or hides it with the given visibility. The shorter form passes
     * INVISIBLE, which keeps the spinner's space, while GONE releases it. Nothing happens if the
     * root has no spinner.
     */
    public static void showProgress( Context context, LinearLayout layoutRoot, boolean bShow, int iNoShowID )
    {
        ProgressBar pb = (ProgressBar)layoutRoot.findViewById(R.id.progressBarTitleProgress); 
        if( pb != null )
        {
        	if( bShow == true )
        	{
        		pb.setVisibility( View.VISIBLE );
	        }        		
	        else
	        {
	        	pb.setVisibility( iNoShowID );
	        }
        }
    }
    
    /**
     * Icon size in density-independent pixels; addMenuItemsToTitleBar multiplies it by the display
     * density.
     */
    public static int getIconWidth()
    {
    	return 32;
    }
    
    /**
     * Fixed value of 56 on every device.
     */
    public static int getMenuHeight( Context context )
    {
    	return 56;
    }
    
    /**
     * Tints the status bar with statusbarcolor_newinterface on API 21 and up, and does nothing in
     * edge-to-edge mode or for a null activity. The window must stop being translucent and must
     * draw system bar backgrounds for setStatusBarColor to take effect, hence the two flag changes
     * first.
     */
    public static void updateStatusBarColor(Activity activity)
    { 
    	if( App.isEdgeToEdge() == true)
    		return;

    	if( activity != null )
    	{				
			if( App.GetSdkVersion() >= 21 )
			{
				Window window = activity.getWindow();
	
				// clear FLAG_TRANSLUCENT_STATUS flag:
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				
				// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				
				window.setStatusBarColor(activity.getResources().getColor(R.color.statusbarcolor_newinterface));
			}
    	}
    	
    }
}
