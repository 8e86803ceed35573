/*
 * Maps menu and settings entries to drawable resource ids, choosing among three icon styles. Every
 * public getter first asks getIconFormat which style applies, then returns the matching drawable.
 * Getters that take an IconType also choose between a main-screen and a settings-screen image. The
 * class keeps no state, so the style is decided anew on each lookup; a result of 0 means no
 * drawable was chosen.
 */
package com.zaldanix.clusbsync;

import android.content.Context;

public class Icons {
    /**
     * Selects the main-screen or the settings-screen image in the two-argument getters.
     */
    public enum IconType {
        Main,
        Settings
    }

    /**
     * Icon styles; getIconFormat picks one on each call.
     */
    private enum IconFormat {
        Original,
        NewInterface,
        New2023
    }

    /**
     * An iconStyle preference equal to 1 wins over everything else. Only otherwise does
     * App.useInterfaceV4OrHigher decide between NewInterface and Original, so any other iconStyle
     * value, such as 0 or 2, falls through to that second check.
     */
    private static IconFormat getIconFormat(Context context) {
        if (App.getPrefLong("iconStyle") == 1) {
            return IconFormat.New2023;
        } else if (App.useInterfaceV4OrHigher(context)) {
            return IconFormat.NewInterface;
        } else {
            return IconFormat.Original;
        }
    }
    /**
     * With the New2023 style, Settings returns the same main_contacts_v2023 drawable as Main. The
     * other two styles have distinct settings drawables.
     */
    public static int getContactIcon(Context context, IconType iconType) {
        if (iconType == IconType.Main) {
            switch (getIconFormat(context)) {
                case New2023:
                    return R.drawable.main_contacts_v2023;
                case NewInterface:
                    return R.drawable.main_contacts_newinterface;
                case Original:
                    return R.drawable.main_contacts;
            }
        } else if (iconType == IconType.Settings) {
            switch (getIconFormat(context)) {
                case New2023:
                    return R.drawable.main_contacts_v2023;
                case NewInterface:
                    return R.drawable.settings_contacts_newinterface;
                case Original:
                    return R.drawable.settings_contacts;
            }
        }

        // Reached only when iconType is neither Main nor Settings, for example null, because every
        // IconFormat value has a case. Java still needs a return after a switch statement over an
        // enum.
        return 0;
    }
    /**
     * Same pattern as getContactIcon: the New2023 style shares main_calendar_v2023 between Main
     * and Settings.
     */
    public static int getCalendarIcon(Context context, IconType iconType) {
        if (iconType == IconType.Main) {
            switch (getIconFormat(context)) {
                case New2023:
                    return R.drawable.main_calendar_v2023;
                case NewInterface:
                    return R.drawable.main_calendar_newinterface;
                case Original:
                    return R.drawable.main_calendar;
            }
        } else if (iconType == IconType.Settings) {
            switch (getIconFormat(context)) {
                case New2023:
                    return R.drawable.main_calendar_v2023;
                case NewInterface:
                    return R.drawable.settings_calendar_newinterface;
                case Original:
                    return R.drawable.settings_calendar;
            }
        }

        // Returns 0 for an IconType that matches neither branch, such as null.
        return 0;
    }
    /**
     * Settings under New2023 returns main_tasks_v2023, the same drawable as Main.
     */
    public static int getTaskIcon(Context context, IconType iconType) {
        if (iconType == IconType.Main) {
            switch (getIconFormat(context)) {
                case New2023:
                    return R.drawable.main_tasks_v2023;
                case NewInterface:
                    return R.drawable.main_tasks_newinterface;
                case Original:
                    return R.drawable.main_tasks;
            }
        } else if (iconType == IconType.Settings) {
            switch (getIconFormat(context)) {
                case New2023:
                    return R.drawable.main_tasks_v2023;
                case NewInterface:
                    return R.drawable.settings_tasks_newinterface;
                case Original:
                    return R.drawable.settings_tasks;
            }
        }

        return 0;
    }
    /**
     * Notepad drawables; under New2023 both IconType values give main_notepad_v2023.
     */
    public static int getMemoIcon(Context context, IconType iconType) {
        if (iconType == IconType.Main) {
            switch (getIconFormat(context)) {
                case New2023:
                    return R.drawable.main_notepad_v2023;
                case NewInterface:
                    return R.drawable.main_notepad_newinterface;
                case Original:
                    return R.drawable.main_notepad;
            }
        } else if (iconType == IconType.Settings) {
            switch (getIconFormat(context)) {
                case New2023:
                    return R.drawable.main_notepad_v2023;
                case NewInterface:
                    return R.drawable.settings_notepad_newinterface;
                case Original:
                    return R.drawable.settings_notepad;
            }
        }

        return 0;
    }
    /**
     * Today drawables; only NewInterface and Original differ between Main and Settings.
     */
    public static int getTodayIcon(Context context, IconType iconType) {
        if (iconType == IconType.Main) {
            switch (getIconFormat(context)) {
                case New2023:
                    return R.drawable.main_today_v2023;
                case NewInterface:
                    return R.drawable.main_today_newinterface;
                case Original:
                    return R.drawable.main_today;
            }
        } else if (iconType == IconType.Settings) {
            switch (getIconFormat(context)) {
                case New2023:
                    return R.drawable.main_today_v2023;
                case NewInterface:
                    return R.drawable.settings_today_newinterface;
                case Original:
                    return R.drawable.settings_today;
            }
        }

        return 0;
    }
    /**
     * Alarm drawables; New2023 returns main_alarms_v2023 for both IconType values.
     */
    public static int getAlarmIcon(Context context, IconType iconType) {
        if (iconType == IconType.Main) {
            switch (getIconFormat(context)) {
                case New2023:
                    return R.drawable.main_alarms_v2023;
                case NewInterface:
                    return R.drawable.main_alarms_newinterface;
                case Original:
                    return R.drawable.main_alarms;
            }
        } else if (iconType == IconType.Settings) {
            switch (getIconFormat(context)) {
                case New2023:
                    return R.drawable.main_alarms_v2023;
                case NewInterface:
                    return R.drawable.settings_alarms_newinterface;
                case Original:
                    return R.drawable.settings_alarms;
            }
        }

        return 0;
    }
    /**
     * Expense drawables, following the same three-style, two-type table as the getters above.
     */
    public static int getExpenseIcon(Context context, IconType iconType) {
        if (iconType == IconType.Main) {
            switch (getIconFormat(context)) {
                case New2023:
                    return R.drawable.main_expense_v2023;
                case NewInterface:
                    return R.drawable.main_expense_newinterface;
                case Original:
                    return R.drawable.main_expense;
            }
        } else if (iconType == IconType.Settings) {
            switch (getIconFormat(context)) {
                case New2023:
                    return R.drawable.main_expense_v2023;
                case NewInterface:
                    return R.drawable.settings_expense_newinterface;
                case Original:
                    return R.drawable.settings_expense;
            }
        }

        return 0;
    }
    /**
     * Journal drawables; New2023 uses main_journal_v2023 for both screens.
     */
    public static int getHistoryIcon(Context context, IconType iconType) {
        if (iconType == IconType.Main) {
            switch (getIconFormat(context)) {
                case New2023:
                    return R.drawable.main_journal_v2023;
                case NewInterface:
                    return R.drawable.main_journal_newinterface;
                case Original:
                    return R.drawable.main_journal;
            }
        } else if (iconType == IconType.Settings) {
            switch (getIconFormat(context)) {
                case New2023:
                    return R.drawable.main_journal_v2023;
                case NewInterface:
                    return R.drawable.settings_journal_newinterface;
                case Original:
                    return R.drawable.settings_journal;
            }
        }

        return 0;
    }
    /**
     * Takes no IconType and returns a main-screen deals drawable for whichever style applies.
     */
    public static int getDealIcon(Context context) {

        switch (getIconFormat(context)) {
            case New2023:
                return R.drawable.main_deals_v2023;
            case NewInterface:
                return R.drawable.main_deals_newinterface;
            case Original:
                return R.drawable.main_deals;
        }

        // getIconFormat always yields one of the three covered values, so this return exists only
        // because the switch statement does not count as exhaustive.
        return 0;
    }
    /**
     * Sync drawables; distinct settings images exist only for NewInterface and Original.
     */
    public static int getSyncIcon(Context context, IconType iconType) {
        if (iconType == IconType.Main) {
            switch (getIconFormat(context)) {
                case New2023:
                    return R.drawable.main_sync_v2023;
                case NewInterface:
                    return R.drawable.main_sync_newinterface;
                case Original:
                    return R.drawable.main_sync;
            }
        } else if (iconType == IconType.Settings) {
            switch (getIconFormat(context)) {
                case New2023:
                    return R.drawable.main_sync_v2023;
                case NewInterface:
                    return R.drawable.settings_sync_newinterface;
                case Original:
                    return R.drawable.settings_sync;
            }
        }

        return 0;
    }
    /**
     * Settings entry icon for the main screen, chosen by style, with no IconType choice.
     */
    public static int getSettingsIcon(Context context) {

        switch (getIconFormat(context)) {
            case New2023:
                return R.drawable.main_settings_v2023;
            case NewInterface:
                return R.drawable.main_settings_newinterface;
            case Original:
                return R.drawable.main_settings;
        }

        return 0;
    }
    /**
     * Under Main the drawable names use "categories"; under Settings the NewInterface and Original
     * names use "category". New2023 shares main_categories_v2023 for both.
     */
    public static int getCategoryIcon(Context context, IconType iconType) {
        if (iconType == IconType.Main) {
            switch (getIconFormat(context)) {
                case New2023:
                    return R.drawable.main_categories_v2023;
                case NewInterface:
                    return R.drawable.main_categories_newinterface;
                case Original:
                    return R.drawable.main_categories;
            }
        } else if (iconType == IconType.Settings) {
            switch (getIconFormat(context)) {
                case New2023:
                    return R.drawable.main_categories_v2023;
                case NewInterface:
                    return R.drawable.settings_category_newinterface;
                case Original:
                    return R.drawable.settings_category;
            }
        }

        return 0;
    }
    /**
     * Templates icon, a main-screen drawable chosen by style.
     */
    public static int getTemplateIcon(Context context) {

        switch (getIconFormat(context)) {
            case New2023:
                return R.drawable.main_templates_v2023;
            case NewInterface:
                return R.drawable.main_templates_newinterface;
            case Original:
                return R.drawable.main_templates;
        }

        return 0;
    }
    /**
     * Reread icon, a main-screen drawable chosen by style.
     */
    public static int getRereadIcon(Context context) {

        switch (getIconFormat(context)) {
            case New2023:
                return R.drawable.main_reread_v2023;
            case NewInterface:
                return R.drawable.main_reread_newinterface;
            case Original:
                return R.drawable.main_reread;
        }

        return 0;
    }
    /**
     * Shortcuts icon, a main-screen drawable chosen by style.
     */
    public static int getShortcutIcon(Context context) {

        switch (getIconFormat(context)) {
            case New2023:
                return R.drawable.main_shortcuts_v2023;
            case NewInterface:
                return R.drawable.main_shortcuts_newinterface;
            case Original:
                return R.drawable.main_shortcuts;
        }

        return 0;
    }
    /**
     * Setup wizard icon, a main-screen drawable chosen by style.
     */
    public static int getSetupWizardIcon(Context context) {

        switch (getIconFormat(context)) {
            case New2023:
                return R.drawable.main_wizard_v2023;
            case NewInterface:
                return R.drawable.main_wizard_newinterface;
            case Original:
                return R.drawable.main_wizard;
        }

        return 0;
    }
    /**
     * Release notes icon, a main-screen drawable chosen by style.
     */
    public static int getReleaseNotesIcon(Context context) {

        switch (getIconFormat(context)) {
            case New2023:
                return R.drawable.main_releasenotes_v2023;
            case NewInterface:
                return R.drawable.main_releasenotes_newinterface;
            case Original:
                return R.drawable.main_releasenotes;
        }

        return 0;
    }
    /**
     * Mixes sources: New2023 returns a main_ drawable, while NewInterface and Original return
     * settings_ drawables.
     */
    public static int getPrivacyIcon(Context context) {

        switch (getIconFormat(context)) {
            case New2023:
                return R.drawable.main_private_v2023;
            case NewInterface:
                return R.drawable.settings_private_newinterface;
            case Original:
                return R.drawable.settings_private;
        }

        return 0;
    }
    public static int getExitIcon(Context context) {

        switch (getIconFormat(context)) {
            case New2023:
                return R.drawable.main_exit_v2023;
            case NewInterface:
                return R.drawable.main_exit_newinterface;
            case Original:
                return R.drawable.main_exit;
        }

        return 0;
    }
    /**
     * New2023 returns settings_logging_and_support_v2023. This method and
     * getLoggingsSupportSettingsIcon map all three styles to the same ids.
     */
    public static int getGeneralSettingsIcon(Context context) {

        switch (getIconFormat(context)) {
            case New2023:
                return R.drawable.settings_logging_and_support_v2023;
            case NewInterface:
                return R.drawable.settings_general_newinterface;
            case Original:
                return R.drawable.settings_general;
        }

        return 0;
    }
    /**
     * NewInterface and Original fall through to one shared settings_background_picture drawable;
     * only New2023 differs.
     */
    public static int getBackgroundPictureSettingsIcon(Context context) {

        switch (getIconFormat(context)) {
            case New2023:
                return R.drawable.settings_display_settings_v2023;
            case NewInterface:
            case Original:
                return R.drawable.settings_background_picture;
        }

        return 0;
    }
    /**
     * Same mapping as getGeneralSettingsIcon for every style.
     */
    public static int getLoggingsSupportSettingsIcon(Context context) {

        switch (getIconFormat(context)) {
            case New2023:
                return R.drawable.settings_logging_and_support_v2023;
            case NewInterface:
                return R.drawable.settings_general_newinterface;
            case Original:
                return R.drawable.settings_general;
        }

        return 0;
    }
    /**
     * Only New2023 has its own about drawable; the other two styles share settings_about.
     */
    public static int getAboutSettingsIcon(Context context) {

        switch (getIconFormat(context)) {
            case New2023:
                return R.drawable.settings_about_v2023;
            case NewInterface:
            case Original:
                return R.drawable.settings_about;
        }

        return 0;
    }
    /**
     * All three styles fall through to menu_search, so the style has no effect on the result.
     */
    public static int getSearchIcon(Context context) {

        switch (getIconFormat(context)) {
            case New2023:
            case NewInterface:
            case Original:
                return R.drawable.menu_search;
        }

        return 0;
    }
    /**
     * New2023 falls through to the NewInterface drawable, so only Original gets R.drawable.icon.
     */
    public static int getAppIcon(Context context) {

        switch (getIconFormat(context)) {
            case New2023:
            case NewInterface:
                return R.drawable.icon_newinterface;
            case Original:
                return R.drawable.icon;
        }

        return 0;
    }
}
