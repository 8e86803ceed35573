/*
 * Tests the frame shared by the screens on activities built by Robolectric: the title bar and its
 * side menu, title bar items read from menu resources on a tablet configuration, the theme and
 * colours loaded at start, the private-record password dialog, the pause step that interrupts a
 * running background build, and the time zone prompt on the weekly calendar. It does not extend
 * ProgramTest but sets up storage and the database before each test and closes the database after,
 * and preferences are committed before a screen starts so the screen reads them.
 */
package com.zaldanix.clusbsync.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ColorSettings;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.SearchProvider;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.activities.contacts.ContactsListActivity;
import com.zaldanix.clusbsync.activities.events.EventsWeekViewActivity;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.dialogs.PasswordDialog;
import com.zaldanix.clusbsync.helpers.TitleBarHelper;

import java.lang.reflect.Field;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The frame every screen shares (BaseActivity, TitleBarHelper, SideMenuView, ColorSettings), seen
 * on the main menu and on a calendar screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameTest
{
    private final Context m_context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        // The storage location is resolved before App.initialize opens the database there.
        App.getStorageLocation(m_context, true);
        App.initialize(m_context);
        App.setPrefLong("firstSyncSetup", 1);
    }

    @After
    public void tearDown()
    {
        // App.DB is static, so closing after every test keeps a connection from carrying into the
        // next setUp.
        App.closeDatabase();
    }

    private static void idle()
    {
        // Runs everything posted to the main looper, which Robolectric holds until asked; tests
        // call it after each click or start that posts work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DejaLink startMainMenu()
    {
        // Pending preference changes are committed so the screen that starts reads them.
        App.DB.checkCommitPrefs(true);
        Intent intent = m_context.getPackageManager().getLaunchIntentForPackage(m_context.getPackageName());
        DejaLink activity = Robolectric.buildActivity(DejaLink.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The side menu row whose label is sName. */
    private static View findSideMenuEntry(View sideMenu, String sName)
    {
        // Rows are the direct children of linearLayoutEntries, each with a textViewName label; the
        // first whose text equals sName exactly is returned, or null when none matches.
        ViewGroup entries = (ViewGroup) sideMenu.findViewById(R.id.linearLayoutEntries);
        for (int i = 0; i < entries.getChildCount(); i++)
        {
            View row = entries.getChildAt(i);
            if (sName.equals(((TextView) row.findViewById(R.id.textViewName)).getText().toString()))
                return row;
        }
        return null;
    }

    @Test
    public void titleBarAndSideMenuOpenAndNavigate()
    {
        DejaLink activity = startMainMenu();
        View titleBar = activity.findViewById(R.id.LinearLayoutTitle);
        assertEquals(m_context.getString(R.string.app_name), ((TextView) titleBar.findViewById(R.id.TextViewTitle)).getText().toString());

        // The title bar's side menu button opens the side menu, which marks the current screen
        View sideMenu = activity.findViewById(R.id.sideMenu);
        View menuButton = titleBar.findViewById(R.id.ImageViewSideMenu);
        assertEquals(View.VISIBLE, menuButton.getVisibility());
        // The menu starts hidden: scrollViewSideMenu is not VISIBLE until the button is pressed.
        assertFalse(sideMenu.findViewById(R.id.scrollViewSideMenu).getVisibility() == View.VISIBLE);
        menuButton.performClick();
        assertEquals(View.VISIBLE, sideMenu.findViewById(R.id.scrollViewSideMenu).getVisibility());
        // The entry for the current screen, here home, has no click listener, which is how the
        // side menu marks it.
        assertFalse(findSideMenuEntry(sideMenu, m_context.getString(R.string.home)).hasOnClickListeners());

        // An entry opens its screen and closes the menu
        findSideMenuEntry(sideMenu, m_context.getString(R.string.app_name_contacts2)).performClick();
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsListActivity.class.getName(), next.getComponent().getClassName());
        // After navigating, the menu is GONE, not merely invisible.
        assertEquals(View.GONE, sideMenu.findViewById(R.id.scrollViewSideMenu).getVisibility());

        // The search entry starts the search of the current screen
        SearchProvider.LOCAL_SEARCH = false;
        menuButton.performClick();
        findSideMenuEntry(sideMenu, m_context.getString(R.string.Search)).performClick();
        idle();
        // LOCAL_SEARCH was cleared first, so its being true shows the search entry started the
        // current screen's search.
        assertTrue(SearchProvider.LOCAL_SEARCH);
        assertEquals(View.GONE, sideMenu.findViewById(R.id.scrollViewSideMenu).getVisibility());
    }

    @Test
    public void sideMenuOpensOnOtherScreensAndNavigates()
    {
        App.DB.checkCommitPrefs(true);
        Class<?>[] screens = { ContactsListActivity.class, com.zaldanix.clusbsync.activities.tasks.TasksListActivity.class,
            com.zaldanix.clusbsync.activities.settings.OptionsListActivity.class };
        // current[i] is the label of screens[i]'s own entry, so the two arrays must stay in the
        // same order.
        String[] current = { m_context.getString(R.string.app_name_contacts2), m_context.getString(R.string.app_name_tasks2), m_context.getString(R.string.options) };
        for (int i = 0; i < screens.length; i++)
        {
            // Each screen's own layout holds the side menu the title bar's button opens; its own entry is marked
            android.app.Activity activity = Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), new Intent(m_context, screens[i])).setup().get();
            idle();
            View sideMenu = activity.findViewById(R.id.sideMenu);
            assertEquals(View.GONE, sideMenu.findViewById(R.id.scrollViewSideMenu).getVisibility());
            activity.findViewById(R.id.LinearLayoutTitle).findViewById(R.id.ImageViewSideMenu).performClick();
            assertEquals(screens[i].getSimpleName(), View.VISIBLE, sideMenu.findViewById(R.id.scrollViewSideMenu).getVisibility());
            assertFalse(findSideMenuEntry(sideMenu, current[i]).hasOnClickListeners());

            // Navigation is tried only from the tasks list, index 1, where the memos entry must
            // start the memos list.
            if (i == 1)
            {
                // From the tasks list, an entry opens its screen and closes the menu
                findSideMenuEntry(sideMenu, m_context.getString(R.string.app_name_memos2)).performClick();
                idle();
                assertEquals(com.zaldanix.clusbsync.activities.memos.MemosListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
                assertEquals(View.GONE, sideMenu.findViewById(R.id.scrollViewSideMenu).getVisibility());
            }
        }
    }

    /**
     * xlarge-land gives a large landscape configuration, the case in which the title bar carries
     * menu items.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void titleBarReadsTheMenusOfTheMainAndOptionsScreensOnATablet()
    {
        // On a tablet the title bar reads the screen's menu (titles are string resources)
        java.util.List<TitleBarHelper.TitleBarItem> items = TitleBarHelper.getTitleBarItems(m_context, R.menu.dejalink);
        // The main menu resource yields three items with interface_mode third; the options menu
        // yields only the change-theme item.
        assertEquals(3, items.size());
        assertEquals(m_context.getString(R.string.interface_mode), items.get(2).title);
        items = TitleBarHelper.getTitleBarItems(m_context, R.menu.options);
        assertEquals(1, items.size());
        assertEquals(R.id.item_menu_changetheme, items.get(0).id);
    }

    @Test
    public void themeAndColoursLoadFromTheSettings()
    {
        App.saveTheme(m_context, R.style.CLTheme_Black);
        DejaLink activity = startMainMenu();
        // The theme saved before start is the one the activity applies, and App.Colors is filled
        // from it, so the background follows the scheme.
        assertEquals(R.style.CLTheme_Black, (int) shadowOf(activity).callGetThemeResId());
        assertEquals(m_context.getResources().getColor(R.color.color_screen_background_black), App.Colors.ColorActivityBackground);

        App.saveTheme(m_context, R.style.CLTheme_White);
        activity = startMainMenu();
        assertEquals(R.style.CLTheme_White, (int) shadowOf(activity).callGetThemeResId());
        // The white scheme has two background colours and App.useInterfaceV7 picks between them,
        // so the expectation asks it instead of fixing one.
        assertEquals(m_context.getResources().getColor(App.useInterfaceV7(m_context) ? R.color.color_screen_background_white_v7 : R.color.color_screen_background_white), App.Colors.ColorActivityBackground);
    }

    @Test
    public void todayBorderFollowsTheTodayColourOfTheOldScheme()
    {
        App.saveTheme(m_context, R.style.CLTheme_Black);
        App.setPrefLong("calendarColorsDark", 0);
        ColorSettings colors = new ColorSettings();
        colors.initializeColors(m_context);
        // With the black theme and calendarColorsDark at 0, the today border must equal
        // Categories.borderColor of the black theme's today colour.
        assertEquals(Categories.borderColor(m_context.getResources().getColor(R.color.today_themeblack)), colors.ColorTodayBorder);
    }

    @Test
    public void unlockScreenShowsForPrivateRecordsAndRefusesAWrongPassword()
    {
        App.setPrefLong("hidePrivate", 1);
        App.setPrefStr("privatePassword", "1234");
        App.setPrefLong("privacyUnlockMode", 0);
        DejaLink activity = startMainMenu();
        // Clears any password already accepted, so the menu item must ask again.
        DejaLink.invalidatePrivacyPassword();

        activity.onMenuItem(R.id.item_menu_showprivate);
        idle();
        PasswordDialog dialog = (PasswordDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.EditTextPassword)).setText("9999");
        dialog.findViewById(R.id.ButtonOK).performClick();
        idle();
        // A wrong password shows the invalid_password toast and leaves m_bPrivatePasswordEntered
        // false; the second try with the stored 1234 sets it.
        assertEquals(m_context.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        assertFalse(DejaLink.m_bPrivatePasswordEntered);

        activity.onMenuItem(R.id.item_menu_showprivate);
        idle();
        dialog = (PasswordDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.EditTextPassword)).setText("1234");
        dialog.findViewById(R.id.ButtonOK).performClick();
        idle();
        assertTrue(DejaLink.m_bPrivatePasswordEntered);
    }

    @Test
    public void pauseInterruptsAStillRunningBuildAndGoesOn() throws Exception
    {
        App.DB.checkCommitPrefs(true);
        Intent intent = m_context.getPackageManager().getLaunchIntentForPackage(m_context.getPackageName());
        // Built here instead of through startMainMenu because the controller is needed to call
        // pause.
        ActivityController<DejaLink> controller = Robolectric.buildActivity(DejaLink.class, intent).setup();
        idle();
        // A build that outlasts the 500 ms the pause waits for it
        final boolean[] interrupted = {false};
        // The thread sleeps 60000 ms, far past the 500 ms the pause waits, so only an interrupt
        // ends it early and sets the flag.
        Thread build = new Thread(() -> { try { Thread.sleep(60000); } catch (InterruptedException e) { interrupted[0] = true; } });
        build.start();
        // The field is private to BaseActivity, so reflection puts the thread where the pause step
        // reads it.
        Field field = BaseActivity.class.getDeclaredField("m_threadBuildInternalTableDB");
        field.setAccessible(true);
        field.set(controller.get(), build);
        controller.pause();
        // join waits up to 5 s; after it the flag must be set and the pause must have cleared the
        // field to null.
        build.join(5000);
        assertTrue(interrupted[0]);
        assertNull(field.get(controller.get()));
    }

    @Test
    public void timeZonePromptAppearsAfterAZoneChange()
    {
        // The device was last seen in another zone
        App.setLocalSetting(m_context, "lastDeviceTimezone", "America/New_York");
        // This value, together with the stored other zone, is the state in which the calendar
        // shows the prompt.
        App.setPrefLong("usePhoneLocalTime", -1);
        App.DB.checkCommitPrefs(true);
        // Guards the precondition: on a machine whose default zone is America/New_York there would
        // be no change to detect.
        assertFalse("America/New_York".equals(TimeZone.getDefault().getID()));

        EventsWeekViewActivity activity = Robolectric.buildActivity(EventsWeekViewActivity.class, EventsWeekViewActivity.getLaunchIntent(m_context)).setup().get();
        idle();
        View prompt = activity.findViewById(R.id.timezone_changed_prompt_view);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(m_context.getString(R.string.timezone_changed_prompt), ((TextView) activity.findViewById(R.id.textViewTimezoneChangedPrompt)).getText().toString());

        // "Yes" keeps the times, takes the new zone as the device's and hides the prompt
        activity.findViewById(R.id.buttonTimeZonePromptYes).performClick();
        // Yes hides the prompt at once, with no idle, and stores the current default zone as
        // lastDeviceTimezone, so the next start sees no change.
        assertEquals(View.GONE, prompt.getVisibility());
        assertEquals(TimeZone.getDefault().getID(), App.getLocalSetting(m_context, "lastDeviceTimezone", ""));
    }
}
