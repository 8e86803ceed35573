/*
 * Holds the state shared by every screen: the main database App.DB, the alarm database, the
 * colors, the TTS helper and the application context. initialize opens the alarm database first,
 * then the main one, and only after a successful open does it load the cached interface version,
 * UI mode, phone-time flag and colors. Storage paths are worked out once into s_sStorageLocation
 * and worked out again on request; moving storage closes the database, moves the files and reopens
 * it. The record actions open the database on demand, ask for confirmation, delete or complete,
 * then clear alarm rows and notifications and ask DejaLink to set the next alarm.
 */
package com.zaldanix.clusbsync;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.zaldanix.clusbsync.database.AlarmDatabase;
import com.zaldanix.clusbsync.database.CLPreferences;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Deals;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.helpers.AccountHelper;
import com.zaldanix.clusbsync.helpers.BackupHelper;
import com.zaldanix.clusbsync.helpers.DejaHelper;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.PlacesAutocomplete;
import com.zaldanix.clusbsync.helpers.TimeZoneHelper;
import com.zaldanix.clusbsync.helpers.TTSHelper;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.sync.CloudSyncService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The program's shared state and helpers: the open databases, the color settings and TTS helper,
 * preference access, storage locations, device checks and the record actions the screens share.
 *
 * Preferences live in the main database (App.DB). A few settings are also kept on the device
 * (the "DejaOffice" SharedPreferences, see getLocalSetting) and a few in the alarm database, so
 * they can be read while the main database is closed or locked; App.getPrefLong and its siblings
 * fall back to those copies when App.DB is not open.
 */
public class App {
	private static final String TAG = "App";

	/**
	 * Null whenever the main database is closed or failed to open; the preference methods then use
	 * their fallbacks, and the record actions call ensureDB, which tries to open it.
	 */
	public static ClSqlDatabase   DB            = null;
	/**
	 * Opened by openAlarmDatabase and kept; the preference and alarm methods below open it again
	 * on demand whenever they find it null.
	 */
	public static AlarmDatabase   AlarmDB       = null;
	/**
	 * Created with the class; initialize fills it from the preferences only after the main
	 * database opened.
	 */
	public static ColorSettings   Colors        = new ColorSettings();
	/**
	 * Created by the first initializeTTS call and kept for the process.
	 */
	public static TTSHelper       m_cTTSHelper  = null;
	public static DejaLink        sDejaLink     = null;
	/**
	 * Set once by setAppContext; getContext prefers DejaLinkApp.AppContext and falls back to this
	 * one, so both may still be null early in start-up.
	 */
	public static Context         AppContext    = null;
	public static boolean         sUpdatingInternalDb = false;

	/**
	 * Preference key of the theme that applies to every screen. The per-screen keys are
	 * "theme_<class name>[_<flag>]", the same pattern as the display sizes ("displaySize_ALL").
	 */
	public static final String THEME_KEY_ALL = "theme_ALL";

	/**
	 * Holiday lists, read with Utility.getAssetAsString from the app's assets.
	 */
	public static final String HOLIDAYS_FILE_US                = "holidays_us.csv";
	public static final String HOLIDAYS_FILE_GERMANY           = "holidays_germany.csv";
	public static final String HOLIDAYS_FILE_FRANCE            = "holidays_france.csv";
	public static final String HOLIDAYS_FILE_CANADA            = "holidays_canada.csv";
	public static final String HOLIDAYS_FILE_UNITED_KINGDOM    = "holidays_united_kingdom.csv";
	public static final String HOLIDAYS_FILE_SWITZERLAND       = "holidays_switzerland.csv";
	public static final String HOLIDAYS_FILE_JEWISH            = "holidays_jewish.csv";
	public static final String HOLIDAYS_FILE_MUSLIM            = "holidays_muslim.csv";
	public static final String HOLIDAYS_FILE_CHINESE_NEW_YEAR  = "holidays_chinese_new_year.csv";
	public static final String HOLIDAYS_FILE_SECULAR           = "holidays_secular.csv";
	public static final String HOLIDAYS_FILE_NETHERLANDS       = "holidays_netherlands.csv";
	public static final String HOLIDAYS_FILE_ITALY             = "holidays_italy.csv";
	public static final String HOLIDAYS_FILE_SLOVENIA          = "holidays_slovenia.csv";
	public static final String HOLIDAYS_FILE_AUSTRIA           = "holidays_austria.csv";
	public static final String HOLIDAYS_FILE_SOUTH_AFRICA      = "holidays_south_africa.csv";

	/** SharedPreferences file of the device-local settings (also read by Log and DejaLink). */
	private static final String LOCAL_SETTINGS_NAME = "DejaOffice";

	/**
	 * Base of the database and backup names, for example "clusb.db", "clusb_enc.db" and
	 * "clusb_backup_".
	 */
	private static final String DATABASE_BASE_NAME  = "clusb";
	private static final String ALARM_DB_NAME       = "alarms.db";
	/**
	 * Ends in "/" so that it can be appended to a storage folder and have a file name appended in
	 * turn.
	 */
	private static final String APP_FOLDER_NAME     = "DejaOffice/";
	/**
	 * Has no trailing slash: getStorageLocationAttachments adds one, while
	 * getStorageLocationAttachmentsRelativeName hands out the bare name.
	 */
	private static final String FOLDER_ATTACHMENTS  = "Attachments";

	/** 1 = Google Play, 2 = Amazon, 3 = Nook, 4 = Samsung, 5 = Clean App Network, 6 = Samsung Knox (see Log). */
	private static final int    INSTALL_MARKET      = 1;

	/** Settings mirrored to the device-local settings, so they can be read without the database. */
	private static final String[] LOCAL_STORABLE_SETTINGS = {
		"sync", "syncType", "logging", "notificationStyle41"
	};

	/** Settings mirrored to the alarm database, so the alarm receivers can read them while the database is locked. */
	private static final String[] ALARM_STORABLE_SETTINGS = {
		"alarmAlwaysUseDefaultSound", "alarmSoundType", "alarmSoundUriEvent", "alarmSoundUriTask",
		"alarmTimeCompensation", "calendarAlarmInsistent", "calendarAlarmInsistentInterval",
		"calendarAlarmRing", "calendarAlarmSound", "calendarAlarmVibrate", "hidePrivate", "maskPrivate",
		"noAlarmSoundDuringMeetings", "notificationStyle41", "snoozeNotification", "snoozeTime"
	};

	/**
	 * Built lazily by toHash from LOCAL_STORABLE_SETTINGS, so each lookup is a hash check instead
	 * of a scan of the array.
	 */
	private static HashMap<String, Boolean> s_hashLocalSettings = null;
	/**
	 * Built by the first isAlarmSettingStorable or getAlarmSettingStorableHash call.
	 */
	private static HashMap<String, Boolean> s_hashAlarmSettings = null;

	// Cached values, read again when the matching "reload" call is made
	private static int     s_iInterfaceVersion       = -1;
	/**
	 * -1 means not loaded; getUIMode() then reads it with a reload.
	 */
	private static long    s_lUIMode                 = -1;
	private static int     s_iUsePhoneLocalTime      = -1;      // -1 not loaded, 0 no, 1 yes
	/**
	 * Null until getStorageLocation computes it; setUseSDCardAltTemp sets it back to null, so that
	 * the next call works the folder out again.
	 */
	private static String  s_sStorageLocation        = null;
	/**
	 * Read from the local setting "useOldExternalLocation" by useOldExternalLocation and by a
	 * refreshing getStorageLocation, and set directly by setUseOldExternalLocation.
	 */
	private static boolean s_bUseOldExternalLocation = false;
	/**
	 * Read from the local setting "useSDCardAltTemp" at the same points; once set to true by
	 * setUseSDCardAltTemp, only a reread can clear it.
	 */
	private static boolean s_bUseSDCardAltTemp       = false;

	// ********************************************************************************************
	// Context
	// ********************************************************************************************

	private static void setAppContext(Context context) {
		// Only the first non-null context is kept; later calls with other contexts never replace
		// it.
		if(context != null && AppContext == null)
			AppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static Context getContext() {
		// The context held by DejaLinkApp wins, and AppContext is only the fallback.
		if(DejaLinkApp.AppContext != null)
			return DejaLinkApp.AppContext;
		return AppContext;
	}

	public static Activity getCurrentActivity() {
		return DejaLinkApp.getCurrentActivity();
	}

	// ********************************************************************************************
	// Start up, databases
	// ********************************************************************************************

	/**
	 * Opens the alarm database and the main database and loads what the first screen reads
	 * (interface version, UI mode, colors, logging level).
	 */
	public static ClSqlDatabase.OpenDatabaseResult initialize(Context context) {
		// Runs before the null check, so that a supplied context is stored before any file path
		// below is computed.
		setAppContext(context);
		// A null argument falls back to the context stored earlier; when there is none, the calls
		// below run with null.
		if(context == null)
			context = getContext();

		// Loads the two external-folder flags before openDatabase computes the database folder; a
		// non-refreshing getStorageLocation does not read them itself, so without this step the
		// first path would be built without the saved choice.
		useOldExternalLocation(context);
		// The alarm database opens first and on its own, so the alarm settings can be read even
		// when the main open fails.
		openAlarmDatabase(context);

		ClSqlDatabase.OpenDatabaseResult result = openDatabase(context);
		// The caches below load only after a successful open; on failure they keep their old
		// values and load on first use instead.
		if(result == ClSqlDatabase.OpenDatabaseResult.Success) {
			// Skipped when openAlarmDatabase failed above, so the main start-up does not depend on
			// the alarm database.
			if(AlarmDB != null)
				DB.updateAlarmDBPrefs(AlarmDB);
			// true forces each cache to be read again from the database that is now open,
			// replacing any value that came from the fallback stores.
			getInterfaceVersion(context, true);
			getUIMode(context, true);
			usePhoneLocalTime(true);
			Colors.initializeColors(context);
			// The map source chosen in the general options (GeneralOptionsActivity keeps the same copy)
			PlacesAutocomplete.MAPSOURCE = (int)getPrefLong("mapSource");
			// The contact screens guess a time zone from the address or phone once this is loaded.
			TimeZoneHelper.initialize(context);
		}
		// Runs whatever the result: with DB open it takes the database's level, otherwise the
		// device-local "logging" value.
		verifyLogging(context);

		Log.d(TAG, "initialize() " + result);
		return result;
	}

	public static ClSqlDatabase.OpenDatabaseResult initialize() {
		return initialize(getContext());
	}

	public static ClSqlDatabase.OpenDatabaseResult openDatabase(Context context) {
		// The cast selects the String overload rather than the boolean one, so a null password is
		// handed to onCreate.
		return openDatabase(context, (String)null);
	}

	/**
	 * With bReopen true an open database is closed first and the file opened again.
	 */
	public static ClSqlDatabase.OpenDatabaseResult openDatabase(Context context, boolean bReopen) {
		// closeDatabase sets DB to null, so the call below really opens the file again instead of
		// returning the kept instance.
		if(bReopen && DB != null)
			closeDatabase();
		return openDatabase(context);
	}

	/**
	 * Opens the main database, with sPassword when it is encrypted. An open database is kept.
	 * App.DB stays null when the open fails. A database made by this open counts as updated
	 * (m_bUpdatedDb), so that DejaLink stamps the first launch of this version.
	 */
	public static synchronized ClSqlDatabase.OpenDatabaseResult openDatabase(Context context, String sPassword) {
		// synchronized, so two threads cannot both find DB null and build two instances.
		setAppContext(context);
		// An open database is reported as Success without looking at the password given.
		if(DB != null)
			return ClSqlDatabase.OpenDatabaseResult.Success;

		ClSqlDatabase.OpenDatabaseResult result = ClSqlDatabase.OpenDatabaseResult.UnknownError;
		try {
			// The storage folder is created first so that the database file can be created inside
			// it.
			File fFolder = new File(getStorageLocationDb(context));
			if(!fFolder.exists())
				fFolder.mkdirs();

			// The tables' static instances read App.DB while onCreate builds them.
			ClSqlDatabase cDatabase = new ClSqlDatabase(context);
			// Tested before onCreate, which can create the file; tested afterwards, the file would
			// already be there.
			boolean bNew = !new File(ClSqlDatabase.getFullDatabasePath(context)).exists();
			// Assigned before onCreate because the table classes read App.DB while onCreate builds
			// them; cleared again below if the open fails.
			DB = cDatabase;
			result = cDatabase.onCreate(sPassword);
			// On failure the instance is closed and DB cleared, so callers see the same closed
			// state they saw before the call.
			if(result != ClSqlDatabase.OpenDatabaseResult.Success) {
				DB = null;
				cDatabase.close();
			}
			else if(bNew)
				cDatabase.m_bUpdatedDb = true;
		}
		catch(Exception e) {
			Log.e(TAG, "openDatabase() failed", e);
			// Clears DB, which may already point at the half-built instance assigned above.
			closeDatabase();
			result = ClSqlDatabase.OpenDatabaseResult.UnknownError;
		}
		return result;
	}

	public static synchronized void closeDatabase() {
		// Does nothing when the database is already closed; DB is cleared even when close throws,
		// so a later open always starts fresh.
		if(DB != null) {
			try {
				DB.close();
			}
			catch(Exception e) {
				Log.e(TAG, "closeDatabase() failed", e);
			}
			DB = null;
		}
	}

	/**
	 * The database is open, or its file is there (an encrypted database waiting for its password).
	 */
	public static boolean isDBAvailable() {
		// Only the file is checked, so an encrypted database still waiting for its password
		// counts; with DB null and no context the result is false.
		return DB != null || (getContext() != null && new File(ClSqlDatabase.getFullDatabasePath(getContext())).exists());
	}

	public static synchronized boolean openAlarmDatabase(Context context) {
		setAppContext(context);
		// A cached instance whose connection is closed is replaced by a new one.
		if(AlarmDB != null && AlarmDB.isDBOpen())
			return true;
		if(context == null)
			return false;

		AlarmDatabase cAlarmDB = new AlarmDatabase(context);
		// AlarmDB is set only after a successful open, so it never holds an instance that failed
		// to open.
		if(cAlarmDB.openDatabase()) {
			AlarmDB = cAlarmDB;
			return true;
		}
		return false;
	}

	public static boolean backupDatabase(Context context, String sBackupName) {
		return BackupHelper.backupDatabase(context, sBackupName);
	}

	public static String getBackupFileName(Context context, boolean bIncludeFolder) {
		return BackupHelper.getBackupFileName(context, bIncludeFolder);
	}

	/**
	 * @return the full path of the newest local backup, or null when there is none.
	 */
	public static String findLatestBackup(Context context) {
		// BackupHelper picks the newest backup, and only its path is handed out.
		BackupHelper.BackupFile cBackup = BackupHelper.findLatestBackup(context);
		if(cBackup == null)
			return null;
		return cBackup.sFile;
	}

	// ********************************************************************************************
	// Database and file names
	// ********************************************************************************************

	public static String getBaseDatabaseNameNoExtension(Context context) {
		// The context is not read; every call gets the same "clusb" base.
		return DATABASE_BASE_NAME;
	}

	public static String getDatabaseName(Context context, boolean bEncrypted) {
		// Example: false gives "clusb.db", true gives "clusb_enc.db".
		return getBaseDatabaseNameNoExtension(context) + (bEncrypted ? "_enc" : "") + ".db";
	}

	/**
	 * The encrypted name when only the encrypted file is present, otherwise the plain name.
	 */
	public static String getDatabaseName(Context context) {
		// Both names are looked up in the database folder. Example: only clusb_enc.db present
		// gives the encrypted name; both present, or neither, gives clusb.db.
		String sFolder = getStorageLocationDb(context);
		boolean bEncryptedExists = new File(sFolder + getDatabaseName(context, true)).exists();
		boolean bPlainExists     = new File(sFolder + getDatabaseName(context, false)).exists();
		return getDatabaseName(context, bEncryptedExists && !bPlainExists);
	}

	public static String getAlarmDBNameOnly() {
		return ALARM_DB_NAME;
	}

	public static String getBaseBackupNameNoExtension(Context context) {
		return getBaseBackupNameNoExtension(context, true);
	}

	/**
	 * @param bWithSeparator true to end the name with "_" so a date can follow it directly.
	 */
	public static String getBaseBackupNameNoExtension(Context context, boolean bWithSeparator) {
		// Example: true gives "clusb_backup_", false gives "clusb_backup".
		return DATABASE_BASE_NAME + "_backup" + (bWithSeparator ? "_" : "");
	}

	public static String getAppFolderName(Context context) {
		return APP_FOLDER_NAME;
	}

	// ********************************************************************************************
	// Storage locations (all end with "/")
	// ********************************************************************************************

	private static String withSlash(String sPath) {
		// Null passes through, so callers can chain this on a path that may be missing.
		if(sPath == null)
			return null;
		return sPath.endsWith("/") ? sPath : sPath + "/";
	}

	private static String ensureFolder(String sPath) {
		// Creates every missing parent folder; a failed mkdirs is not reported and the path is
		// returned anyway.
		if(sPath != null) {
			File f = new File(sPath);
			if(!f.exists())
				f.mkdirs();
		}
		return sPath;
	}

	private static Context contextOrApp(Context context) {
		// Lets every public method accept a null context; the result is still null when no context
		// was ever stored.
		return context != null ? context : getContext();
	}

	/** The app's own internal files folder. */
	public static String getStorageLocationLocalStorage(Context context) {
		context = contextOrApp(context);
		// The returned path ends with "/", so that folder and file names can be appended directly.
		return withSlash(context.getFilesDir().getPath());
	}

	/** The app's own external files folder (the internal one when there is no external storage). */
	public static String getStorageLocationSDCard(Context context) {
		context = contextOrApp(context);
		// getExternalFilesDir returns null when the external storage is not available; the
		// internal files folder is used then, so a path is still returned.
		File fExternal = context.getExternalFilesDir(null);
		if(fExternal == null)
			return getStorageLocationLocalStorage(context);
		return withSlash(fExternal.getPath());
	}

	/** Alternate folder, used when the database file in the normal folder cannot be replaced. */
	public static String getStorageLocationSDCardAlt(Context context) {
		// Example: "<external files folder>/alt/DejaOffice/".
		return getStorageLocationSDCard(context) + "alt/" + getAppFolderName(context);
	}

	public static String getStorageLocation() {
		return getStorageLocation(getContext());
	}

	public static String getStorageLocation(Context context) {
		return getStorageLocation(context, false);
	}

	/**
	 * The folder that holds the database, pictures, attachments, backups and logs. It is worked
	 * out once and again when bRefresh is true: local storage, else the alternate folder when set,
	 * else the app-folder under the external files folder (old layout) or that folder itself.
	 */
	public static String getStorageLocation(Context context, boolean bRefresh) {
		context = contextOrApp(context);
		// The folder is worked out only when none is cached or bRefresh is set; otherwise the
		// cached path is returned even after the settings changed.
		if(s_sStorageLocation == null || bRefresh) {
			// A refresh also rereads both external-folder flags from the device-local settings; a
			// first, non-refreshing call uses whatever the flags already hold.
			if(bRefresh) {
				s_bUseOldExternalLocation = getLocalSetting(context, "useOldExternalLocation", 0L) == 1L;
				s_bUseSDCardAltTemp       = getLocalSetting(context, "useSDCardAltTemp", 0L) == 1L;
			}
			String sLocation;
			// The order decides: local storage wins over both flags, and the alternate folder wins
			// over the old layout. Example: localStorage 0 with useSDCardAltTemp 1 gives the alt
			// folder even when useOldExternalLocation is 1.
			if(useLocalStorageForApp(context))
				sLocation = getStorageLocationLocalStorage(context) + getAppFolderName(context);
			else if(s_bUseSDCardAltTemp)
				sLocation = getStorageLocationSDCardAlt(context);
			else if(s_bUseOldExternalLocation)
				sLocation = getStorageLocationSDCard(context) + getAppFolderName(context);
			else
				sLocation = getStorageLocationSDCard(context);
			// ensureFolder creates the chosen folder before its path is cached.
			s_sStorageLocation = ensureFolder(sLocation);
		}
		return s_sStorageLocation;
	}

	public static String getStorageLocationDb() {
		return getStorageLocationDb(getContext());
	}

	public static String getStorageLocationDb(Context context) {
		// The database shares the main storage folder with the pictures, attachments, backups and
		// logs.
		return getStorageLocation(context);
	}

	public static String getStorageFileDb() {
		return getStorageFileDb(getContext());
	}

	public static String getStorageFileDb(Context context) {
		// getDatabaseName checks which file is there, so this path follows an encrypted database.
		return getStorageLocationDb(context) + getDatabaseName(context);
	}

	/** The alarm database always stays in the internal files folder, so alarms work without the external storage. */
	public static String getStorageFileAlarmDb(Context context) {
		return getStorageLocationLocalStorage(context) + getAlarmDBNameOnly();
	}

	public static String getStorageLocationPictures() {
		return getStorageLocationPictures(getContext());
	}

	public static String getStorageLocationPictures(Context context) {
		// The folder is created on each call if it is missing.
		return ensureFolder(getStorageLocation(context) + "ContactPictures/");
	}

	/**
	 * @return the full path of a contact picture; a name that is already a full path is kept.
	 */
	public static String getStorageLocationPictures(Context context, String sPictureFile) {
		// A null or empty name comes back unchanged.
		if(sPictureFile == null || sPictureFile.length() == 0)
			return sPictureFile;
		// An absolute path is kept as it is stored.
		if(sPictureFile.startsWith("/"))
			return sPictureFile;
		// Any folder part of a relative name is dropped. Example: "old/pic1.jpg" becomes
		// "<pictures folder>pic1.jpg".
		return getStorageLocationPictures(context) + new File(sPictureFile).getName();
	}

	public static String getStorageLocationLocationPictures(Context context) {
		return ensureFolder(getStorageLocation(context) + "LocationPictures/");
	}

	public static String getStorageLocationAttachmentsRelativeName() {
		return FOLDER_ATTACHMENTS;
	}

	public static String getStorageLocationAttachments(Context context) {
		return ensureFolder(getStorageLocation(context) + getStorageLocationAttachmentsRelativeName() + "/");
	}

	public static String getStorageLocationBackups(Context context) {
		return ensureFolder(getStorageLocation(context) + "Backups/");
	}

	/**
	 * @param oStorageLocation a storage folder path. Declared as Object so that a call with null
	 *                         takes the Context form (the current folder).
	 */
	public static String getStorageLocationBackups(Object oStorageLocation) {
		// A Context, or null, goes to the Context overload, which uses the current storage folder;
		// any other object is taken as a folder through toString. Example: "/data/x" gives
		// "/data/x/Backups/".
		if(oStorageLocation instanceof Context || oStorageLocation == null)
			return getStorageLocationBackups((Context)oStorageLocation);
		return ensureFolder(withSlash(oStorageLocation.toString()) + "Backups/");
	}

	public static String getStorageLocationLog() {
		return getStorageLocationLog(getContext());
	}

	public static String getStorageLocationLog(Context context) {
		return ensureFolder(getStorageLocation(context) + "Logs/");
	}

	public static String getStorageFileLog() {
		// getStorageLocationLog creates the Logs folder when it is missing.
		return getStorageLocationLog() + "log.txt";
	}

	/** Log written while the storage folder is not available; copied into the main log later (Log.copyAltLog). */
	public static String getStorageFileLogAlt(Context context) {
		// Lives in the internal files folder, which needs no mounted storage.
		return getStorageLocationLocalStorage(context) + "log_alt.txt";
	}

	/** Folder for files handed to other apps. */
	public static String getStorageLocationExternalIntent(Context context) {
		context = contextOrApp(context);
		// Kept under the cache folder, which the system may clear when space runs low.
		return ensureFolder(withSlash(context.getCacheDir().getPath()) + "intent/");
	}

	public static String getTempFolderLocalStorage(Context context) {
		context = contextOrApp(context);
		return ensureFolder(withSlash(context.getCacheDir().getPath()) + "temp/");
	}

	/** Folder a backup is suggested to go to when the user picks a public backup folder. */
	public static Uri getDefaultPublicBackupFolder(Context context) {
		// A file Uri of the Backups folder inside the current storage folder, created if missing.
		return Uri.fromFile(new File(getStorageLocationBackups(context)));
	}

	public static boolean isStorageAvailable() {
		Context context = getContext();
		// With local storage chosen the answer is true whatever state the external storage is in.
		if(context != null && useLocalStorageForApp(context))
			return true;
		// Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY gives false here.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Local storage unless the user moved the app to the external folder ("localStorage" 0).
	 */
	public static boolean useLocalStorageForApp(Context context) {
		context = contextOrApp(context);
		// Without any context, local storage is assumed.
		if(context == null)
			return true;
		// A missing setting reads as 1, so local storage is the default until the user moves the
		// app.
		return getLocalSetting(context, "localStorage", 1L) != 0L;
	}

	/**
	 * Loads the external-folder choice; called as the process starts.
	 */
	public static boolean useOldExternalLocation(Context context) {
		// Also stores the context, as initialize makes this call before any other path is
		// computed.
		setAppContext(context);
		if(context == null)
			return s_bUseOldExternalLocation;
		// Both flags are read again, but the cached folder path is kept; a refreshing
		// getStorageLocation picks the new flags up.
		s_bUseOldExternalLocation = getLocalSetting(context, "useOldExternalLocation", 0L) == 1L;
		s_bUseSDCardAltTemp       = getLocalSetting(context, "useSDCardAltTemp", 0L) == 1L;
		return s_bUseOldExternalLocation;
	}

	public static void setUseOldExternalLocation(Context context, boolean bUseOld) {
		setLocalSetting(context, "useOldExternalLocation", bUseOld ? 1L : 0L);
		// The cached path is kept; the next getStorageLocation(context, true) uses the new flag.
		s_bUseOldExternalLocation = bUseOld;
	}

	public static void setUseSDCardAltTemp(Context context) {
		setLocalSetting(context, "useSDCardAltTemp", 1L);
		s_bUseSDCardAltTemp = true;
		// Clearing the cached path makes the next getStorageLocation work the folder out again,
		// now the alternate one.
		s_sStorageLocation = null;
	}

	public static boolean usingAppSpecificSDCardLocation() {
		// Follows only the cached flag, so it can return true while local storage is in use.
		return !s_bUseOldExternalLocation;
	}

	/** The app's own external folder needs no storage permission from API 19 on. */
	public static boolean isAppSpecificSDCardLocationDesired() {
		return GetSdkVersion() >= 19;
	}

	public static boolean isDBInOldExternalSDCardLocation() {
		Context context = getContext();
		if(context == null)
			return false;
		// Tests the plain and the encrypted database file in "<external files
		// folder>/DejaOffice/".
		String sOldFolder = getStorageLocationSDCard(context) + getAppFolderName(context);
		return new File(sOldFolder + getDatabaseName(context, false)).exists()
			|| new File(sOldFolder + getDatabaseName(context, true)).exists();
	}

	/**
	 * Points the external-folder choice at the folder that holds the database when the chosen one
	 * has none.
	 */
	public static void verifyDBLocation(Context context) {
		// Only the external-folder choice is corrected; local storage is left as it is.
		if(useLocalStorageForApp(context))
			return;
		// The refresh rereads the flags and the path before the database file is looked for.
		String sCurrent = getStorageLocation(context, true);
		// Nothing changes when the database is already in the chosen folder.
		if(new File(sCurrent + getDatabaseName(context)).exists())
			return;
		// Switches to whichever external layout holds the database file; when neither does, the
		// flags stay as they were.
		if(usingAppSpecificSDCardLocation() && isDBInOldExternalSDCardLocation())
			setUseOldExternalLocation(context, true);
		else if(!usingAppSpecificSDCardLocation() && new File(getStorageLocationSDCard(context) + getDatabaseName(context)).exists())
			setUseOldExternalLocation(context, false);
		// Works the cached path out again so that it follows any flag just stored.
		getStorageLocation(context, true);
	}

	public static void moveAppToLocalStorage(Context context) {
		// With bLocal true, moveAppStorage stores useOldExternalLocation as 0 whatever the second
		// argument is.
		moveAppStorage(context, true, usingAppSpecificSDCardLocation());
	}

	public static void moveAppToSDCardStorage(Context context) {
		// Uses the app's own external folder from API 19 on and the "DejaOffice/" sub-folder below
		// that.
		moveAppToSDCardStorage(context, isAppSpecificSDCardLocationDesired());
	}

	public static void moveAppToSDCardStorage(Context context, boolean bAppSpecific) {
		moveAppStorage(context, false, bAppSpecific);
	}

	/**
	 * Closes the database, moves the app's files from the folder in use to the new folder, stores
	 * the choice and opens the database again from there. The choice may already be stored.
	 */
	private static void moveAppStorage(Context context, boolean bLocal, boolean bAppSpecific) {
		context = contextOrApp(context);
		// The source folder is taken from the cache before any setting changes.
		String sFrom = getStorageLocation(context);

		// Remembers whether to reopen afterwards; the database is closed while its file moves.
		boolean bWasOpen = (DB != null);
		closeDatabase();

		// Both settings are written before the refresh below, so that the new folder follows them.
		setLocalSetting(context, "localStorage", bLocal ? 1L : 0L);
		// Example: a move to external storage with bAppSpecific false stores 1, the old sub-folder
		// layout; a local move, or an app-specific one, stores 0.
		setLocalSetting(context, "useOldExternalLocation", (!bLocal && !bAppSpecific) ? 1L : 0L);
		// The refresh rereads the flags just written and creates the new folder.
		String sTo = getStorageLocation(context, true);

		// When both folders are the same nothing is moved, but the settings are still stored and
		// the database reopened.
		if(!sFrom.equals(sTo)) {
			Log.d(TAG, "moveAppStorage() " + sFrom + " -> " + sTo);
			// listFiles returns null when the source folder cannot be read, and nothing is moved
			// then.
			File[] afFiles = new File(sFrom).listFiles();
			if(afFiles != null) {
				for(File f : afFiles) {
					// The other storage folders can sit inside this one, they are not moved along
					if(f.isDirectory() && withSlash(f.getPath()).equals(withSlash(sTo)))
						continue;
					// Folders go through Utility.moveFolder; a file is deleted only after its copy
					// succeeded, so a failed copy leaves the original where it was.
					if(f.isDirectory())
						Utility.moveFolder(f.getPath(), sTo + f.getName(), true);
					else if(Utility.copyFile(f.getPath(), sTo + f.getName(), true))
						f.delete();
				}
			}
			// Log.init runs again once the files are moved, with the storage folder already
			// pointing at the new place.
			Log.init(context, true);
		}

		// Only a database that was open before is opened again, now from the new folder.
		if(bWasOpen)
			openDatabase(context);
	}

	// ********************************************************************************************
	// Preferences
	// ********************************************************************************************

	private static HashMap<String, Boolean> toHash(String[] asNames) {
		HashMap<String, Boolean> hash = new HashMap<String, Boolean>();
		for(String s : asNames)
			hash.put(s, Boolean.TRUE);
		return hash;
	}

	public static boolean isLocalSettingStorable(String sName) {
		if(s_hashLocalSettings == null)
			s_hashLocalSettings = toHash(LOCAL_STORABLE_SETTINGS);
		// A null name is never storable.
		return sName != null && s_hashLocalSettings.containsKey(sName);
	}

	public static HashMap<String, Boolean> getAlarmSettingStorableHash() {
		if(s_hashAlarmSettings == null)
			s_hashAlarmSettings = toHash(ALARM_STORABLE_SETTINGS);
		return s_hashAlarmSettings;
	}

	public static boolean isAlarmSettingStorable(String sName) {
		return sName != null && getAlarmSettingStorableHash().containsKey(sName);
	}

	/**
	 * The default of a long (or boolean) preference from CLPreferences' defaults, 0 when none.
	 */
	public static long getDefaultPrefLong(String sName) {
		// Defaults come from CLPreferences.m_hashDefaults: a number is returned as a long, a
		// boolean as 1 or 0, and any other type or a missing entry gives 0.
		if(CLPreferences.m_hashDefaults != null && sName != null) {
			Object value = CLPreferences.m_hashDefaults.get(sName);
			if(value instanceof Number)
				return ((Number)value).longValue();
			if(value instanceof Boolean)
				return ((Boolean)value) ? 1 : 0;
		}
		return 0;
	}

	/**
	 * The default of a string preference from CLPreferences' defaults, null when none.
	 */
	public static String getDefaultPrefStr(String sName) {
		if(CLPreferences.m_hashDefaults != null && sName != null) {
			Object value = CLPreferences.m_hashDefaults.get(sName);
			// Any non-null default is turned into its string form, so a numeric default also comes
			// back as text.
			if(value != null)
				return value.toString();
		}
		return null;
	}

	public static long getPrefLong(String sName) {
		// The default is looked up first and handed to the two-argument form.
		return getPrefLong(sName, getDefaultPrefLong(sName));
	}

	public static long getPrefLong(String sName, long lDefault) {
		// With the database open, every name is read from it; the fallback stores are used only
		// while it is closed.
		if(DB != null)
			return DB.getPrefLong(sName, lDefault);
		return getPrefLong(getContext(), sName, lDefault);
	}

	public static long getPrefLong(Context context, String sName) {
		return getPrefLong(context, sName, getDefaultPrefLong(sName));
	}

	/**
	 * From the database when it is open; otherwise from the alarm database or the device-local
	 * copy for the settings kept there; otherwise lDefault.
	 */
	public static long getPrefLong(Context context, String sName, long lDefault) {
		if(DB != null)
			return DB.getPrefLong(sName, lDefault);

		// Reached only with the database closed. The alarm database is tried first and opened on
		// demand, so "notificationStyle41", which is listed in both arrays, is read from there.
		context = contextOrApp(context);
		if(isAlarmSettingStorable(sName) && context != null) {
			if(AlarmDB == null)
				openAlarmDatabase(context);
			if(AlarmDB != null)
				return AlarmDB.getPrefLong(sName, lDefault);
		}
		// Only names listed in LOCAL_STORABLE_SETTINGS reach the shared preferences; any other
		// name gets lDefault.
		if(isLocalSettingStorable(sName) && context != null)
			return getLocalSetting(context, sName, lDefault);
		return lDefault;
	}

	public static long setPrefLong(String sName, long lValue) {
		return setPrefLong(getContext(), sName, lValue);
	}

	/**
	 * Into the database when it is open (which also updates the local and alarm copies);
	 * otherwise only into the local and alarm copies of the settings kept there.
	 */
	public static long setPrefLong(Context context, String sName, long lValue) {
		// With the database open, none of the fallback writes below run.
		if(DB != null)
			return DB.setPrefLong(sName, lValue);

		context = contextOrApp(context);
		// Unlike the read path, a name listed in both arrays is written to both stores.
		if(isLocalSettingStorable(sName) && context != null)
			setLocalSetting(context, sName, lValue);
		if(isAlarmSettingStorable(sName)) {
			if(AlarmDB == null && context != null)
				openAlarmDatabase(context);
			if(AlarmDB != null)
				AlarmDB.setPrefLong(sName, lValue);
		}
		// Returns the given value whether or not any store took it.
		return lValue;
	}

	public static String getPrefStr(String sName) {
		return getPrefStr(sName, getDefaultPrefStr(sName));
	}

	public static String getPrefStr(String sName, String sDefault) {
		if(DB != null)
			return DB.getPrefStr(sName, sDefault);
		return getPrefStr(getContext(), sName, sDefault);
	}

	public static String getPrefStr(Context context, String sName) {
		return getPrefStr(context, sName, getDefaultPrefStr(sName));
	}

	public static String getPrefStr(Context context, String sName, String sDefault) {
		if(DB != null)
			return DB.getPrefStr(sName, sDefault);

		// Same order as the long form: the alarm database first, then the device-local settings,
		// then sDefault.
		context = contextOrApp(context);
		if(isAlarmSettingStorable(sName) && context != null) {
			if(AlarmDB == null)
				openAlarmDatabase(context);
			if(AlarmDB != null)
				return AlarmDB.getPrefStr(sName, sDefault);
		}
		// getLocalSetting returns the string form of the stored value, even when it was saved as a
		// long.
		if(isLocalSettingStorable(sName) && context != null)
			return getLocalSetting(context, sName, sDefault);
		return sDefault;
	}

	public static String setPrefStr(String sName, String sValue) {
		return setPrefStr(getContext(), sName, sValue);
	}

	public static String setPrefStr(Context context, String sName, String sValue) {
		if(DB != null)
			return DB.setPrefStr(sName, sValue);

		context = contextOrApp(context);
		// A null value removes the local key (see setLocalSetting).
		if(isLocalSettingStorable(sName) && context != null)
			setLocalSetting(context, sName, sValue);
		if(isAlarmSettingStorable(sName)) {
			if(AlarmDB == null && context != null)
				openAlarmDatabase(context);
			if(AlarmDB != null)
				AlarmDB.setPrefStr(sName, sValue);
		}
		return sValue;
	}

	public static boolean getPrefBool(String sName) {
		// Any non-zero value counts as true.
		return getPrefLong(sName) != 0;
	}

	public static boolean getPrefBool(String sName, boolean bDefault) {
		// The boolean default is passed on as 1 or 0.
		return getPrefLong(sName, bDefault ? 1 : 0) != 0;
	}

	public static boolean getPrefBool(Context context, String sName) {
		return getPrefLong(context, sName) != 0;
	}

	public static long setPrefBool(String sName, boolean bValue) {
		return setPrefLong(sName, bValue ? 1 : 0);
	}

	public static long setPrefBool(Context context, String sName, boolean bValue) {
		return setPrefLong(context, sName, bValue ? 1 : 0);
	}

	/**
	 * Stores a per-screen setting under "<base>_<class name>" ("_<sub id>" added when not 0).
	 */
	public static void saveSubSetting(Context context, String sBaseName, Class<?> cCls, int iValue, int iSubId) {
		// Example: base "theme", class null and sub id 0 give "theme_ALL"; a class with sub id 2
		// gives "theme_<full class name>_2".
		setPrefLong(context, getSubSettingKey(sBaseName, cCls, iSubId), iValue);
	}

	private static String getSubSettingKey(String sBaseName, Class<?> cCls, int iSubId) {
		// getName gives the full class name, package included.
		String sKey = sBaseName + "_" + (cCls != null ? cCls.getName() : "ALL");
		// Sub id 0 adds no suffix, so sub id 0 and the plain key are the same setting.
		if(iSubId != 0)
			sKey += "_" + Integer.toString(iSubId);
		return sKey;
	}

	// --------------------------------------------------------------------------------------------
	// Device-local settings (SharedPreferences)
	// --------------------------------------------------------------------------------------------

	private static SharedPreferences getLocalSettings(Context context) {
		context = contextOrApp(context);
		// Null when no context was ever stored; every local-setting method then does nothing or
		// returns its default.
		if(context == null)
			return null;
		return context.getSharedPreferences(LOCAL_SETTINGS_NAME, Context.MODE_PRIVATE);
	}

	public static long getLocalSetting(Context context, String sName, long lDefault) {
		SharedPreferences prefs = getLocalSettings(context);
		if(prefs == null)
			return lDefault;
		try {
			// getLong throws ClassCastException when the key was stored as another type.
			return prefs.getLong(sName, lDefault);
		}
		catch(ClassCastException e) {
			// Stored under another type earlier
			Object value = prefs.getAll().get(sName);
			// A stored number of another type is converted; a stored string gives lDefault, even
			// when it holds digits.
			if(value instanceof Number)
				return ((Number)value).longValue();
			return lDefault;
		}
	}

	public static String getLocalSetting(Context context, String sName, String sDefault) {
		SharedPreferences prefs = getLocalSettings(context);
		if(prefs == null)
			return sDefault;
		// Read through getAll so that a value of any type is accepted. Example: a stored long 5
		// comes back as "5".
		Object value = prefs.getAll().get(sName);
		if(value == null)
			return sDefault;
		return value.toString();
	}

	public static long getLocalSettingLong(Context context, String sName) {
		return getLocalSetting(context, sName, 0L);
	}

	public static void setLocalSetting(Context context, String sName, long lValue) {
		SharedPreferences prefs = getLocalSettings(context);
		if(prefs != null)
			prefs.edit().putLong(sName, lValue).commit();
	}

	public static void setLocalSetting(Context context, String sName, String sValue) {
		SharedPreferences prefs = getLocalSettings(context);
		if(prefs != null) {
			// A null string removes the key instead of storing a null.
			if(sValue == null)
				prefs.edit().remove(sName).commit();
			else
				prefs.edit().putString(sName, sValue).commit();
		}
	}

	public static void clearLocalSetting(Context context, String sName) {
		SharedPreferences prefs = getLocalSettings(context);
		if(prefs != null)
			prefs.edit().remove(sName).commit();
	}

	// ********************************************************************************************
	// Interface, UI mode, themes
	// ********************************************************************************************

	/**
	 * The "newInterface" preference: CLPreferences.INTERFACE_V3 (0) to INTERFACE_V7 (4).
	 */
	public static int getInterfaceVersion(Context context) {
		return getInterfaceVersion(context, false);
	}

	private static int getInterfaceVersion(Context context, boolean bReload) {
		if(s_iInterfaceVersion < 0 || bReload) {
			// With DB closed and no reload, the value is read through the fallbacks but not
			// cached, so the database's value is read after it opens.
			if(DB == null && context != null && !bReload)
				return (int)getPrefLong(context, CLPreferences.PREF_KEY_INTERFACE, CLPreferences.INTERFACE_V7);
			// Cached as it is read; INTERFACE_V7 is the default when nothing is stored.
			s_iInterfaceVersion = (int)getPrefLong(context, CLPreferences.PREF_KEY_INTERFACE, CLPreferences.INTERFACE_V7);
		}
		return s_iInterfaceVersion;
	}

	public static boolean useInterfaceV3(Context context) {
		// An exact match on V3, unlike the "or higher" checks below.
		return getInterfaceVersion(context) == CLPreferences.INTERFACE_V3;
	}

	/** The "new" interface: V4 or any later one. */
	public static boolean useInterfaceV4(Context context) {
		return getInterfaceVersion(context) >= CLPreferences.INTERFACE_V4;
	}

	/** With bReload the stored interface version is read again first. */
	public static boolean useInterfaceV4(Context context, boolean bReload) {
		// The result is dropped; the call only brings the cache up to date before the next line
		// reads it.
		getInterfaceVersion(context, bReload);
		return useInterfaceV4(context);
	}

	public static boolean useInterfaceV4OrHigher(Context context) {
		return getInterfaceVersion(context) >= CLPreferences.INTERFACE_V4;
	}

	public static boolean useInterfaceV5OrHigher(Context context) {
		return getInterfaceVersion(context) >= CLPreferences.INTERFACE_V5;
	}

	public static boolean useInterfaceV6OrHigher(Context context) {
		return getInterfaceVersion(context) >= CLPreferences.INTERFACE_V6;
	}

	public static boolean useInterfaceV7(Context context) {
		return getInterfaceVersion(context) >= CLPreferences.INTERFACE_V7;
	}

	/** The "uiMode" preference (CLPreferences.UI_MODE_*), as last loaded. */
	public static int getUIMode() {
		// -1 means not loaded, so the first call reads the preference.
		if(s_lUIMode < 0)
			return getUIMode(getContext(), true);
		return (int)s_lUIMode;
	}

	public static int getUIMode(Context context, boolean bReload) {
		if(s_lUIMode < 0 || bReload)
			s_lUIMode = getPrefLong(context, CLPreferences.PREF_KEY_UI_MODE, CLPreferences.UI_MODE_DEJAOFFICE);
		return (int)s_lUIMode;
	}

	public static boolean isUIModeSupported() {
		// isPlanPlus returns false here, so this is true on every call.
		return !isPlanPlus(getContext());
	}

	public static boolean isEdgeToEdge() {
		// Android 15 draws every app edge to edge
		return GetSdkVersion() >= 35;
	}

	/**
	 * 0 for a light and 1 for a dark phone theme.
	 */
	public static int getThemeFromPhone(Context context) {
		context = contextOrApp(context);
		if(context == null)
			return 0;
		// Keeps only the night bits of the configuration; UI_MODE_NIGHT_NO and
		// UI_MODE_NIGHT_UNDEFINED both give 0.
		int iNight = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		return iNight == Configuration.UI_MODE_NIGHT_YES ? 1 : 0;
	}

	/**
	 * 1 for the black themes, 0 for all others.
	 */
	public static int getThemePrefID(int iThemeID) {
		// 2 (follow the phone) is resolved first, so the result follows the current night mode.
		if(iThemeID == 2)
			iThemeID = getThemeFromPhone(getContext());
		// Accepts the stored values and the style ids alike. Example: 1 or R.style.CLTheme_Black
		// gives 1; 0 or R.style.CLTheme_White gives 0.
		if(iThemeID == 1 || iThemeID == R.style.CLTheme_Black || iThemeID == R.style.CLThemeCard_Black
			|| iThemeID == R.style.CLTheme_Black_Dialog || iThemeID == R.style.CLThemeDialogBlack)
			return 1;
		return 0;
	}

	private static int themeFromPref(Context context, long lTheme, boolean bResolve) {
		// Unresolved, the raw stored value comes back, 2 included.
		if(!bResolve)
			return (int)lTheme;
		if(lTheme == 2)
			lTheme = getThemeFromPhone(context);
		if(lTheme == 0)
			return R.style.CLTheme_White;
		if(lTheme == 1)
			return R.style.CLTheme_Black;
		// Any other value is taken to be a style id already and passed through.
		return (int)lTheme;
	}

	public static int loadTheme(Context context, String sKey) {
		return loadTheme(context, sKey, true);
	}

	/**
	 * @param bResolve false returns the stored value as it is (2 = follow the phone), true the
	 *                 style to use.
	 */
	public static int loadTheme(Context context, String sKey, boolean bResolve) {
		// -1 marks "not set", so a screen without a theme of its own falls back to theme_ALL and
		// then to its default. Example: theme_X unset and theme_ALL 2 on a phone in night mode
		// give R.style.CLTheme_Black.
		long lTheme = getPrefLong(context, sKey, -1);
		if(lTheme == -1 && !THEME_KEY_ALL.equals(sKey))
			lTheme = getPrefLong(context, THEME_KEY_ALL, -1);
		if(lTheme == -1)
			lTheme = getDefaultPrefLong(THEME_KEY_ALL);
		return themeFromPref(context, lTheme, bResolve);
	}

	/**
	 * The theme of one screen: its own setting, else the one for all screens.
	 */
	public static int loadTheme(Context context, Class<?> cCls, int iMiscFlag) {
		// Builds the key as saveSubSetting does, so loading and saving agree.
		return loadTheme(context, getSubSettingKey("theme", cCls, iMiscFlag));
	}

	public static int getBaseTheme(Context context) {
		return loadTheme(context, THEME_KEY_ALL);
	}

	public static void saveTheme(Context context, int iThemeID) {
		saveTheme(context, THEME_KEY_ALL, iThemeID);
	}

	public static void saveTheme(Context context, String sKey, int iThemeID) {
		setPrefLong(context, sKey, iThemeID);
	}

	public static void saveTheme(Context context, Class<?> cCls, int iThemeID, int iMiscFlag) {
		saveSubSetting(context, "theme", cCls, iThemeID, iMiscFlag);
	}

	/** Removes the per-screen themes, keeping the one for all screens. */
	public static void clearThemes(Context context) {
		// Works only with the database open; nothing is cleared while it is closed.
		if(DB == null)
			return;
		// Read before clearing because the "theme_" prefix also matches "theme_ALL"; the value is
		// written back afterwards.
		long lAll = getPrefLong(context, THEME_KEY_ALL, -1);
		DB.clearPreferences(context, "theme_");
		if(lAll != -1)
			setPrefLong(context, THEME_KEY_ALL, lAll);
		DB.checkCommitPrefs(true);
	}

	public static DisplayMetrics getDisplayMetrics(Context context) {
		context = contextOrApp(context);
		return context.getResources().getDisplayMetrics();
	}

	/**
	 * @param bApplicationArea false for the full screen size (system bars included).
	 */
	public static DisplayMetrics getDisplayMetrics(Context context, boolean bApplicationArea) {
		context = contextOrApp(context);
		// true uses the resources' metrics, the area the app draws in.
		if(bApplicationArea)
			return getDisplayMetrics(context);
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// getRealMetrics measures the whole display; without a window manager the resource metrics
		// are copied instead.
		if(wm != null)
			wm.getDefaultDisplay().getRealMetrics(dm);
		else
			dm.setTo(getDisplayMetrics(context));
		return dm;
	}

	public static boolean isLandscape(Context context) {
		context = contextOrApp(context);
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static View getRootView(Dialog dialog) {
		if(dialog == null || dialog.getWindow() == null)
			return null;
		return dialog.getWindow().getDecorView().getRootView();
	}

	public static View getRootView(Activity activity) {
		if(activity == null || activity.getWindow() == null)
			return null;
		return activity.getWindow().getDecorView().getRootView();
	}

	private static int getSystemDimension(View view, String sName) {
		if(view == null)
			return 0;
		// Looks up a framework dimension by name; 0 when this device does not define it.
		int iResID = view.getResources().getIdentifier(sName, "dimen", "android");
		return iResID > 0 ? view.getResources().getDimensionPixelSize(iResID) : 0;
	}

	public static int getSystembarHeight(View view) {
		return getSystemDimension(view, "status_bar_height");
	}

	public static int getNavigationBarHeight(View view) {
		return getSystemDimension(view, "navigation_bar_height");
	}

	public static void showKeyboard(Context context, Window window, boolean bShow) {
		if(window == null)
			return;
		// Only sets the window's soft input state; no input method call is made.
		window.setSoftInputMode(bShow ? WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
		                              : WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public static void changeLanguage(Context context, String sLanguageCode, String sCountryCode) {
		if(sLanguageCode == null || sLanguageCode.length() == 0)
			return;
		// The country is added only when it is given. Example: "de" and "CH" give a Swiss German
		// locale, "de" alone a plain German one.
		Locale locale = (sCountryCode != null && sCountryCode.length() > 0) ? new Locale(sLanguageCode, sCountryCode) : new Locale(sLanguageCode);
		// Also changes the JVM default, so code reading Locale.getDefault, such as is24Hour(false,
		// ...), follows it.
		Locale.setDefault(locale);
		context = contextOrApp(context);
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.setLocale(locale);
		// The new configuration is applied to this context's resources only.
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}

	public static void initializeTTS(Context context) {
		// Created once; later calls with another context keep the first helper.
		if(m_cTTSHelper == null)
			m_cTTSHelper = new TTSHelper(context);
	}

	// ********************************************************************************************
	// Time
	// ********************************************************************************************

	public static int GetSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static boolean is24Hour() {
		Context context = getContext();
		return context != null && android.text.format.DateFormat.is24HourFormat(context);
	}

	/**
	 * @param bUsePhoneSetting true to follow the phone's 24-hour setting, false for the locale's
	 *                         time format.
	 */
	public static boolean is24Hour(boolean bUsePhoneSetting, Context context) {
		context = contextOrApp(context);
		if(bUsePhoneSetting)
			return android.text.format.DateFormat.is24HourFormat(context);
		java.text.DateFormat df = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, Locale.getDefault());
		// Decides from the locale's short time pattern, where a missing "a" (AM/PM marker) means
		// 24-hour. Example: "h:mm a" gives false and "HH:mm" gives true; a formatter that is not a
		// SimpleDateFormat gives false.
		return (df instanceof java.text.SimpleDateFormat) && !((java.text.SimpleDateFormat)df).toPattern().contains("a");
	}

	public static boolean isToday(long lTime, boolean bTryUseUTC) {
		return Utility.isSameDay(lTime, System.currentTimeMillis(), bTryUseUTC);
	}

	public static boolean isTomorrow(long lTime, boolean bTryUseUTC) {
		// One calendar day after now, compared by day, so any time tomorrow matches.
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.add(java.util.Calendar.DATE, 1);
		return Utility.isSameDay(lTime, cal.getTimeInMillis(), bTryUseUTC);
	}

	/**
	 * "usePhoneLocalTime": -1 unset (then "usingPhoneLocalTime" 1 means yes), 0 yes, 1 no,
	 * 2 only for events in the home time zone.
	 */
	public static boolean usePhoneLocalTime() {
		// Loaded on first use.
		if(s_iUsePhoneLocalTime < 0)
			return usePhoneLocalTime(true);
		return s_iUsePhoneLocalTime == 1;
	}

	public static boolean usePhoneLocalTime(boolean bReload) {
		if(s_iUsePhoneLocalTime < 0 || bReload) {
			// -1 means the newer key was never set; the older "usingPhoneLocalTime" then decides,
			// where 1 means yes.
			long lUse = getPrefLong(getContext(), "usePhoneLocalTime", -1);
			boolean bUse;
			// In the newer key 0 means yes, so 1 and 2 both give false here; 2 is handled by
			// usePhoneLocalTime(String).
			if(lUse == -1)
				bUse = getPrefLong(getContext(), "usingPhoneLocalTime", 0) == 1;
			else
				bUse = (lUse == 0);
			// Cached as 1 for yes and 0 for no, whichever key it came from.
			s_iUsePhoneLocalTime = bUse ? 1 : 0;
		}
		return s_iUsePhoneLocalTime == 1;
	}

	public static boolean usePhoneLocalTimeHomeTZOnly() {
		// Not cached: the preference is read on each call.
		return getPrefLong(getContext(), "usePhoneLocalTime", -1) == 2;
	}

	/**
	 * Whether an event of the given time zone shows in the phone's time zone.
	 */
	public static boolean usePhoneLocalTime(String sTimeZone) {
		if(usePhoneLocalTimeHomeTZOnly()) {
			// An empty or missing home zone means the phone's current time zone.
			String sHome = getPrefStr(getContext(), "usePhoneLocalTimeHomeTimezone");
			if(sHome == null || sHome.length() == 0)
				sHome = TimeZone.getDefault().getID();
			// Zone ids are compared ignoring case, and a null event zone never matches. Example:
			// home "Europe/Paris" with event zone "europe/paris" gives true.
			return sTimeZone != null && sTimeZone.equalsIgnoreCase(sHome);
		}
		// Outside the home-zone mode, the cached yes or no applies to every zone.
		return usePhoneLocalTime();
	}

	// ********************************************************************************************
	// Device and program checks
	// ********************************************************************************************

	private static String buildManufacturer() {
		// A null build string becomes empty, so the checks below can call methods on it.
		return Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
	}

	private static String buildModel() {
		return Build.MODEL != null ? Build.MODEL : "";
	}

	private static boolean isModel(String... asModels) {
		// The whole model name is compared ignoring case; a match with any listed name is enough.
		String sModel = buildModel();
		for(String s : asModels)
			if(sModel.equalsIgnoreCase(s))
				return true;
		return false;
	}

	public static boolean isNook() {
		// Manufacturer and model must both match.
		return buildManufacturer().equalsIgnoreCase("BarnesAndNoble") && isModel("NOOK", "BNRV200", "BNRV300");
	}

	public static boolean isNookHD() {
		return buildManufacturer().equalsIgnoreCase("BarnesAndNoble") && isModel("BNTV400", "BNTV600");
	}

	public static boolean isKindleFire() {
		// Any model starting with "KF" after upper-casing; Locale.US keeps the case change
		// independent of the device language.
		return buildManufacturer().equalsIgnoreCase("Amazon") && buildModel().toUpperCase(Locale.US).startsWith("KF");
	}

	/**
	 * The context is not read; only the manufacturer decides.
	 */
	public static boolean isBlackBerry(Context context) {
		return buildManufacturer().equalsIgnoreCase("RIM") || buildManufacturer().equalsIgnoreCase("BlackBerry");
	}

	public static boolean isBBPlaybook() {
		return buildManufacturer().equalsIgnoreCase("RIM") && buildModel().equalsIgnoreCase("BlackBerry PlayBook");
	}

	public static boolean isChrome() {
		// matches needs the whole device name to fit: ending in "_cheets" or starting with
		// "cheets_".
		return Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");
	}

	public static boolean isMotorola() {
		return buildManufacturer().equalsIgnoreCase("motorola");
	}

	public static boolean isMotorolaI1() {
		return isMotorola() && isModel("i1");
	}

	public static boolean isMotorolaTitanium() {
		return isMotorola() && isModel("Titanium");
	}

	public static boolean isMotoBlur(Context context) {
		// Needs both the manufacturer and an installed service package.
		return isMotorola() && isApplicationInstalled(context, "com.motorola.blur.service.main");
	}

	public static boolean isDroidX() {
		return isModel("DROIDX");
	}

	public static boolean isDroid2() {
		return isModel("DROID2", "DROID2 GLOBAL");
	}

	public static boolean isDroidPro() {
		return isModel("DROID PRO");
	}

	public static boolean isBionic() {
		return isModel("DROID BIONIC");
	}

	public static boolean isAtrix() {
		return isModel("MB860");
	}

	public static boolean isPhoton() {
		return isModel("MB855");
	}

	public static boolean isXoom() {
		return isModel("Xoom", "MZ600", "MZ601", "MZ604");
	}

	public static boolean isEpic() {
		return isModel("SPH-D700");
	}

	public static boolean isSamsung() {
		return buildManufacturer().equalsIgnoreCase("samsung");
	}

	public static boolean isGalaxyTab() {
		// Any model starting with "GT-P" from this manufacturer.
		return isSamsung() && buildModel().toUpperCase(Locale.US).startsWith("GT-P");
	}

	public static boolean isGalaxyNote() {
		return isModel("GT-N7000", "SGH-I717", "SAMSUNG-SGH-I717");
	}

	public static boolean isGalaxyS2() {
		return isModel("GT-I9100", "SGH-I777", "SAMSUNG-SGH-I777", "SPH-D710");
	}

	public static boolean isGalaxyS4() {
		return isModel("GT-I9500", "GT-I9505", "SGH-I337", "SAMSUNG-SGH-I337", "SCH-I545", "SPH-L720");
	}

	public static boolean isGalaxyNexus() {
		return isModel("Galaxy Nexus");
	}

	public static boolean isHTCDream() {
		// Compares the device name, not the model.
		return buildManufacturer().equalsIgnoreCase("HTC") && "dream".equalsIgnoreCase(Build.DEVICE);
	}

	public static boolean isHTCOne() {
		return isModel("HTC One", "HTC6500LVW", "HTC_PN071");
	}

	public static boolean isHTCOneX() {
		return isModel("HTC One X", "HTC One XL", "HTC One X+");
	}

	public static boolean isMyTouch4G() {
		return isModel("HTC Glacier", "myTouch 4G");
	}

	public static boolean useHTC_Sense() {
		return buildManufacturer().equalsIgnoreCase("HTC");
	}

	public static boolean isXperia() {
		// Either the manufacturer string matches or the lower-cased model contains the product
		// name.
		return buildManufacturer().equalsIgnoreCase("Sony Ericsson") || buildModel().toLowerCase(Locale.US).contains("xperia");
	}

	public static boolean isXperiaMini() {
		return isModel("E10i", "U20i", "SK17i", "ST15i");
	}

	public static boolean isXiaomiMi() {
		return buildManufacturer().equalsIgnoreCase("Xiaomi");
	}

	public static boolean isESI() {
		return buildManufacturer().equalsIgnoreCase("ESI");
	}

	public static boolean isBlackPhone() {
		// Either the manufacturer or the model matches.
		return buildManufacturer().equalsIgnoreCase("SGP") || isModel("BP1");
	}

	public static boolean isO2A() {
		// Checks the brand rather than the manufacturer.
		return Build.BRAND != null && Build.BRAND.equalsIgnoreCase("o2");
	}

	public static boolean isCallSupported() {
		Context context = getContext();
		// Checks the telephony feature, so a device without a phone radio reports false.
		return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	public static boolean useContact20() {
		// A bare API level threshold: 5 here, 14 for the calendar check below.
		return GetSdkVersion() >= 5;
	}

	public static boolean useCalendar20() {
		return GetSdkVersion() >= 14;
	}

	public static boolean isUIThread() {
		// Compares loopers, so this is true only on the main thread.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static boolean isApplicationInstalled(Context context, String sPackageName) {
		context = contextOrApp(context);
		if(context == null || sPackageName == null)
			return false;
		try {
			// Flags 0: only the package's presence is tested; a missing package throws
			// NameNotFoundException, which becomes false.
			context.getPackageManager().getPackageInfo(sPackageName, 0);
			return true;
		}
		catch(PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isGooglePlayServicesAvailable(Context context) {
		return isApplicationInstalled(context, "com.google.android.gms");
	}

	public static boolean isInstalledToSdcard(Context context) {
		context = contextOrApp(context);
		if(context == null)
			return false;
		// Tests the FLAG_EXTERNAL_STORAGE bit of the application's flags.
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
	}

	/** USB debugging switched on in the phone's developer options. */
	public static boolean isDebuggingEnabled(Context context) {
		context = contextOrApp(context);
		if(context == null)
			return false;
		// A missing value reads as 0, which counts as off.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
	}

	public static int getInstallMarket() {
		return INSTALL_MARKET;
	}

	public static String getAppVersion(Context context) {
		return Utility.getVersionName(context);
	}

	/**
	 * @param bWithVersion     adds the version name.
	 * @param bWithVersionCode adds the build number.
	 */
	public static String getAppName(Context context, boolean bWithVersion, boolean bWithVersionCode) {
		context = contextOrApp(context);
		// Example with both flags: "<label> 2.1 (310)", the version name followed by the version
		// code in brackets.
		String sName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		if(bWithVersion)
			sName += " " + getAppVersion(context);
		if(bWithVersionCode)
			sName += " (" + Utility.getVersionCode(context) + ")";
		return sName;
	}

	/** The country chosen in the general options, the locale's country until one is chosen. */
	public static String getCountryCode() {
		// The locale's country is only the default; a stored code is used as stored.
		return getPrefStr("countryCode", Locale.getDefault().getCountry());
	}

	/** This program is not the PlanPlus edition. */
	public static boolean isPlanPlus(Context context) {
		return false;
	}

	/** Activity types exist only for the ACT and GoldMine UI modes (ActivityTypes, ActivityTypeHelper.load). */
	public static boolean isActivityTypeSupported() {
		// getUIMode() may read the mode from the preferences on its first call.
		return getUIMode() == CLPreferences.UI_MODE_ACT || getUIMode() == CLPreferences.UI_MODE_GOLDMINE;
	}

	public static boolean isCompletionCodeSupported() {
		return true;
	}

	public static boolean isRingtoneSupported() {
		return true;
	}

	public static boolean isHTMLNoteSupported() {
		return true;
	}

	public static boolean isDealsSupported() {
		return true;
	}

	public static boolean isOpportunitiesSupported() {
		return true;
	}

	public static boolean isDejaConnectSupported() {
		return true;
	}

	public static boolean isBingMapsSupported() {
		return true;
	}

	public static boolean isOpenStreetMapsSupported() {
		return true;
	}

	public static boolean useSpacesForTabInNotes() {
		// Off unless the preference says otherwise.
		return getPrefBool("useSpacesForTab", false);
	}

	// ********************************************************************************************
	// Permissions, network, sync
	// ********************************************************************************************

	public static boolean hasPermission(Context context, String sPermission) {
		// Uses the app context when none is given.
		return ActivityCompat.checkSelfPermission(contextOrApp(context), sPermission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasPermission(Context context, String[] asPermissions) {
		// Every permission must be granted; an empty array gives true.
		for(String sPermission : asPermissions)
			if(!hasPermission(context, sPermission))
				return false;
		return true;
	}

	public static void requestPermission(Activity activity, String[] asPermissions, int iRequestCode) {
		// The answer arrives in the activity's onRequestPermissionsResult with iRequestCode.
		ActivityCompat.requestPermissions(activity, asPermissions, iRequestCode);
	}

	private static NetworkInfo getNetworkInfo(Context context, int iType) {
		context = contextOrApp(context);
		ConnectivityManager cm = context != null ? (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
		if(cm == null)
			return null;
		// A negative type asks for the active network; any other value asks for that network type.
		if(iType < 0)
			return cm.getActiveNetworkInfo();
		return cm.getNetworkInfo(iType);
	}

	public static boolean isInternetAvailable(Context context) {
		NetworkInfo info = getNetworkInfo(context, -1);
		// The network must be connected, not merely available.
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = getNetworkInfo(context, ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	public static boolean isCarrierConnected(Context context) {
		NetworkInfo info = getNetworkInfo(context, ConnectivityManager.TYPE_MOBILE);
		return info != null && info.isConnected();
	}

	public static boolean isWifiEnabled(Context context) {
		context = contextOrApp(context);
		// The Wi-Fi service is fetched from the application context.
		WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wm != null && wm.isWifiEnabled();
	}

	/** A PC sync over USB is waiting or running (the "sync" local setting). */
	public static boolean isUSBSyncing(Context context) {
		// Only the device-local copy is read, so this works while the database is closed.
		return getLocalSetting(context, "sync", 0L) == 1L;
	}

	/** Cloud sync (sync type 8) with push ("pushSync" 1 or 3). */
	public static boolean isCloudPushSync(Context context) {
		// An unset sync type reads as 8, so an unset type counts as cloud sync.
		if(getPrefLong(context, "syncType", 8) != 8)
			return false;
		long lPush = getPrefLong(context, "pushSync", 1);
		// Example: pushSync 1 or 3 gives true, 0 or 2 gives false, and an unset value reads as 1.
		return lPush == 1 || lPush == 3;
	}

	/** Wi-Fi sync (sync type 3) with "wifiPushSync" on. */
	public static boolean isWifiPushSync(Context context) {
		// Both must match; an unset sync type reads as 8, so the unset case gives false.
		return getPrefLong(context, "syncType", 8) == 3 && getPrefLong(context, "wifiPushSync", 0) == 1;
	}

	public static void runCloudPushSync(Context context) {
		runCloudPushSync(context, 0);
	}

	/**
	 * Starts a cloud push sync after iDelaySeconds when cloud push sync is set up.
	 */
	public static void runCloudPushSync(Context context, int iDelaySeconds) {
		// A final copy for the runnable, using the app context when none is given.
		final Context cContext = contextOrApp(context);
		// Checks only at call time; a delayed sync does not check the setting again when it fires.
		if(cContext == null || !isCloudPushSync(cContext))
			return;
		Runnable run = new Runnable() {
			@Override
			public void run() {
				// Passes 'P' and the label "runCloudPushSync" on to CloudSyncService.startSync.
				CloudSyncService.startSync(cContext, 'P', "runCloudPushSync");
			}
		};
		// A positive delay is posted on the main looper, so the sync then starts on the main
		// thread; zero or less runs it at once on the calling thread. Example: 5 seconds gives
		// 5000 ms.
		if(iDelaySeconds > 0)
			new Handler(Looper.getMainLooper()).postDelayed(run, iDelaySeconds * 1000L);
		else
			run.run();
	}

	public static boolean isFCMSupported(Context context) {
		return isGooglePlayServicesAvailable(context);
	}

	/** Supported, not switched off by the user, and registered (an "fcmId" is stored). */
	public static boolean isFCMEnabled(Context context) {
		if(!isFCMSupported(context))
			return false;
		// Any non-zero "manualDisabledFCM" switches it off.
		if(getPrefLong(context, "manualDisabledFCM", 0) != 0)
			return false;
		String sId = getPrefStr(context, "fcmId", null);
		// An empty id counts as not registered.
		return sId != null && sId.length() > 0;
	}

	public static boolean isNativeContactsSyncable(Context context) {
		// Read and write must both be granted.
		return hasPermission(context, new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS});
	}

	public static boolean isNativeCalendarSyncable(Context context) {
		return hasPermission(context, new String[] {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR});
	}

	/** Contacts or calendar set to sync with the phone's own data. */
	public static boolean isNativeSyncEnalbed(Context context) {
		return getPrefLong(context, "syncAndroidContactsToPC", 0) != 0 || getPrefLong(context, "syncAndroidCalendarToPC", 0) != 0;
	}

	/**
	 * Adds the program's own contact account and makes it the default when no account is set.
	 */
	public static void setDefaultAccounts(Context context) {
		context = contextOrApp(context);
		// The account is added on every call; the preferences are written only while no default is
		// set.
		AccountHelper.addDefaultAccount(context);
		String sDefault = getPrefStr(context, "accountContactDefault", null);
		if(sDefault == null || sDefault.length() == 0) {
			// Stored as "<type>;<name>", and the account list gets the same single entry.
			String sAccount = AccountHelper.getAccountType(context) + ";" + AccountHelper.getAccountName(context);
			setPrefStr(context, "accountContactDefault", sAccount);
			setPrefStr(context, "accountContactList", sAccount);
		}
	}

	// ********************************************************************************************
	// Logging
	// ********************************************************************************************

	public static void enableLogging(boolean bEnable) {
		// "logEndTime" is reset to 0 before the level changes.
		setPrefLong("logEndTime", 0);
		setPrefLong("logging", bEnable ? Log.kVerboseLogLevel : Log.kNoLogLevel);
		// With DB open the level is read back from the database; otherwise it is applied directly.
		if(DB != null)
			DB.loadLoggingLevel();
		else
			Log.setLogLevel(bEnable ? Log.kVerboseLogLevel : Log.kNoLogLevel);
	}

	/**
	 * Applies the logging level: the database's when it is open, otherwise the device-local copy.
	 */
	public static void verifyLogging(Context context) {
		if(DB != null) {
			DB.loadLoggingLevel();
			return;
		}
		long lLevel = getLocalSetting(context, "logging", 0L);
		// A negative stored level is ignored and the current level kept; an unset value reads as
		// 0.
		if(lLevel >= 0)
			Log.setLogLevel(lLevel);
	}

	// ********************************************************************************************
	// Text, clipboard, images, maps
	// ********************************************************************************************

	public static void copyToClipboard(Context context, String sText) {
		context = contextOrApp(context);
		// Null text is copied as an empty string, under the label "text".
		ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		if(cm != null)
			cm.setPrimaryClip(ClipData.newPlainText("text", sText != null ? sText : ""));
	}

	public static String formatPhone(String sPhone) {
		if(sPhone == null || sPhone.length() == 0)
			return sPhone;
		// An empty country code falls back to "US"; when PhoneNumberUtils cannot format the number
		// it returns null and the input is kept.
		String sFormatted = PhoneNumberUtils.formatNumber(sPhone, getCountryCode().length() > 0 ? getCountryCode() : "US");
		return sFormatted != null ? sFormatted : sPhone;
	}

	/** "+1 555 ..." or "1-555-..." becomes "555 ..." on US devices; other numbers are kept. */
	public static String removeUSCountryCodeFromPhone(String sPhone) {
		// Works only with the US country setting; any other country returns the number untouched.
		if(sPhone == null || !getCountryCode().equalsIgnoreCase("US"))
			return sPhone;
		String s = sPhone.trim();
		// Example: "+1 555-1234" loses "+1" and then the leading space, giving "555-1234";
		// "15551234" is kept as it is, since no separator follows the 1.
		if(s.startsWith("+1"))
			s = s.substring(2);
		else if(s.startsWith("1-") || s.startsWith("1 ") || s.startsWith("1("))
			s = s.substring(1);
		else
			return sPhone;
		// Strips the spaces and dashes left after the prefix; a "(" stays. Example: "1(555) 123"
		// becomes "(555) 123".
		while(s.length() > 0 && (s.charAt(0) == ' ' || s.charAt(0) == '-'))
			s = s.substring(1);
		return s;
	}

	public static boolean saveImage(String sFileName, Bitmap bitmap) {
		if(sFileName == null || bitmap == null)
			return false;
		FileOutputStream out = null;
		try {
			File f = new File(sFileName);
			if(f.getParentFile() != null && !f.getParentFile().exists())
				f.getParentFile().mkdirs();
			out = new FileOutputStream(f);
			// The format follows the file extension: ".png" in any case gives PNG and anything
			// else JPEG; PNG ignores the quality of 90.
			Bitmap.CompressFormat format = sFileName.toLowerCase(Locale.US).endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
			boolean bResult = bitmap.compress(format, 90, out);
			// Flushed before returning; the stream is closed in finally whatever happens.
			out.flush();
			return bResult;
		}
		catch(Exception e) {
			Log.e(TAG, "saveImage(" + sFileName + ") failed", e);
			return false;
		}
		finally {
			if(out != null) {
				try { out.close(); } catch(Exception e) {}
			}
		}
	}

	public static Intent getMapIntent(Context context, String sLocation) {
		// A geo:0,0 Uri with a query asks the map app to search for the text; the location is
		// encoded, and null becomes empty.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(sLocation != null ? sLocation : "")));
		// NEW_TASK lets the map start from a context that is not an activity, such as the
		// application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	public static void launchMap(Context context, String sLocation) {
		startMapIntent(context, getMapIntent(context, sLocation));
	}

	public static void launchMap(Context context, String sName, double dLatitude, double dLongitude) {
		// 0,0 is treated as "no coordinates", and the name is searched instead.
		if(dLatitude == 0 && dLongitude == 0) {
			launchMap(context, sName);
			return;
		}
		String sUri = "geo:" + dLatitude + "," + dLongitude + "?q=" + dLatitude + "," + dLongitude;
		// The name goes in parentheses after the query as the label of the point.
		if(sName != null && sName.length() > 0)
			sUri += "(" + Uri.encode(sName) + ")";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUri));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startMapIntent(context, intent);
	}

	private static void startMapIntent(Context context, Intent intent) {
		try {
			// With no map app installed startActivity throws, and the error is logged instead of
			// stopping the app.
			contextOrApp(context).startActivity(intent);
		}
		catch(Exception e) {
			Log.e(TAG, "launchMap() failed", e);
		}
	}

	// ********************************************************************************************
	// Record actions
	// ********************************************************************************************

	private static boolean ensureDB(Context context) {
		// Opens without a password when closed; callers return 0 or skip their work while DB is
		// still null.
		if(DB == null && context != null)
			openDatabase(context);
		return DB != null;
	}

	/**
	 * Asks "Delete <name>?" and, on Yes, runs onYes and then the callback with iResult.
	 */
	private static void confirmDelete(Context context, String sName, int iThemeID, final Runnable onYes, final DejaLink.GenericCallback callback, final int iResult) {
		// A theme id wraps the context so that the dialog takes that theme; 0 uses the context as
		// it is.
		Context cDialogContext = context;
		if(iThemeID != 0)
			cDialogContext = new android.view.ContextThemeWrapper(context, com.zaldanix.clusbsync.activities.BaseActivity.getDialogTheme(iThemeID));
		AlertDialog.Builder builder = new AlertDialog.Builder(cDialogContext);
		builder.setTitle(R.string.Delete);
		// A null name becomes an empty string in the message.
		builder.setMessage(Utility.getString(context.getString(R.string.confirm_delete_item), sName != null ? sName : ""));
		builder.setNegativeButton(R.string.No, null);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// onYes runs before the callback, so the callback sees the record already gone; No
				// does nothing and never calls back.
				onYes.run();
				if(callback != null)
					callback.onComplete(iResult);
			}
		});
		builder.show();
	}

	private static String getRecordName(Cursor cursor, int iColumn) {
		String sName = null;
		if(cursor != null) {
			// Only the first row is read, and the cursor is closed here on every path.
			if(cursor.moveToFirst())
				sName = cursor.getString(iColumn);
			cursor.close();
		}
		return sName;
	}

	public static int deleteContact(Context context, long lID) {
		if(!ensureDB(context))
			return 0;
		// Returns the database's count, or 0 when the database could not be opened.
		return DB.deleteContact(lID);
	}

	public static void deleteContactConfirm(Context context, long lID, DejaLink.GenericCallback callback) {
		String sName = null;
		// The name is read before the dialog so that it can be shown; without a database the
		// dialog still appears, with an empty name.
		if(ensureDB(context))
			sName = getRecordName(DB.getContact(lID), ClxContacts.Fields.COL_FULLNAME);
		deleteContactConfirm(context, lID, sName, callback);
	}

	public static void deleteContactConfirm(final Context context, final long lID, String sName, DejaLink.GenericCallback callback) {
		// The callback gets BUTTON_POSITIVE (-1) whatever count the delete returned.
		confirmDelete(context, sName, 0, new Runnable() {
			@Override
			public void run() {
				deleteContact(context, lID);
			}
		}, callback, DialogInterface.BUTTON_POSITIVE);
	}

	public static int deleteMemo(Context context, long lID) {
		if(!ensureDB(context))
			return 0;
		return DB.deleteMemo(lID);
	}

	public static void deleteMemoConfirm(Context context, long lID, DejaLink.GenericCallback callback) {
		String sName = null;
		// Column 1 of the memo row is shown as its name.
		if(ensureDB(context))
			sName = getRecordName(DB.getMemo(lID), 1);
		deleteMemoConfirm(context, lID, sName, callback);
	}

	public static void deleteMemoConfirm(final Context context, final long lID, String sName, DejaLink.GenericCallback callback) {
		confirmDelete(context, sName, 0, new Runnable() {
			@Override
			public void run() {
				deleteMemo(context, lID);
			}
		}, callback, DialogInterface.BUTTON_POSITIVE);
	}

	public static int deleteExpense(Context context, long lID) {
		if(!ensureDB(context))
			return 0;
		return DB.deleteExpense(lID);
	}

	public static void deleteExpenseConfirm(Context context, long lID, DejaLink.GenericCallback callback) {
		String sName = null;
		if(ensureDB(context))
			sName = getRecordName(DB.getExpense(lID), Expenses.Fields.COL_VENDOR);
		deleteExpenseConfirm(context, lID, sName, callback);
	}

	public static void deleteExpenseConfirm(final Context context, final long lID, String sName, DejaLink.GenericCallback callback) {
		confirmDelete(context, sName, 0, new Runnable() {
			@Override
			public void run() {
				deleteExpense(context, lID);
			}
		}, callback, DialogInterface.BUTTON_POSITIVE);
	}

	public static int deleteHistory(Context context, long lID) {
		if(!ensureDB(context))
			return 0;
		// Journal rows are deleted through History.delete with the open database.
		return History.delete(DB, lID);
	}

	public static void deleteHistoryConfirm(Context context, long lID, DejaLink.GenericCallback callback) {
		String sName = null;
		// History.getRecord takes no database argument; ensureDB only makes sure one is open.
		if(ensureDB(context))
			sName = getRecordName(History.getRecord(lID), History.Fields.COL_SUBJECT);
		deleteHistoryConfirm(context, lID, sName, callback);
	}

	public static void deleteHistoryConfirm(final Context context, final long lID, String sName, DejaLink.GenericCallback callback) {
		confirmDelete(context, sName, 0, new Runnable() {
			@Override
			public void run() {
				deleteHistory(context, lID);
			}
		}, callback, DialogInterface.BUTTON_POSITIVE);
	}

	public static int deleteTemplate(Context context, long lID) {
		if(!ensureDB(context))
			return 0;
		return DB.deleteTemplate(lID);
	}

	public static void deleteTemplateConfirm(final Context context, final long lID, String sName, DejaLink.GenericCallback callback) {
		confirmDelete(context, sName, 0, new Runnable() {
			@Override
			public void run() {
				deleteTemplate(context, lID);
			}
		}, callback, DialogInterface.BUTTON_POSITIVE);
	}

	public static int deleteCategory(Context context, long lID) {
		if(!ensureDB(context))
			return 0;
		return DB.deleteCategory(lID);
	}

	public static void deleteCategoryConfirm(final Context context, final long lID, String sName, DejaLink.GenericCallback callback) {
		confirmDelete(context, sName, 0, new Runnable() {
			@Override
			public void run() {
				deleteCategory(context, lID);
			}
		}, callback, DialogInterface.BUTTON_POSITIVE);
	}

	public static int deleteDeal(Context context, long lID) {
		if(!ensureDB(context))
			return 0;
		// Deleted through the generic delete by content Uri and id.
		return DB.delete(Deals.CONTENT_URI, lID);
	}

	/**
	 * The callback gets the number of deleted rows (its caller finishes on a positive result).
	 */
	public static void deleteDealConfirm(final Context context, final long lID, String sName, final DejaLink.GenericCallback callback) {
		// Uses the counting variant, so the caller can tell a real delete (1 or more) from none
		// (0).
		confirmDeleteCount(context, sName, 0, new CountAction() {
			@Override
			public int run() {
				return deleteDeal(context, lID);
			}
		}, callback);
	}

	private interface CountAction {
		int run();
	}

	/**
	 * Like confirmDelete, but the callback gets the action's result.
	 */
	private static void confirmDeleteCount(Context context, String sName, int iThemeID, final CountAction action, final DejaLink.GenericCallback callback) {
		// A one-element array lets the anonymous runnable store the result; it is read only inside
		// that runnable.
		final int[] aiResult = new int[1];
		// confirmDelete gets no callback of its own; the runnable reports the count to the
		// caller's callback instead.
		confirmDelete(context, sName, iThemeID, new Runnable() {
			@Override
			public void run() {
				aiResult[0] = action.run();
				if(callback != null)
					callback.onComplete(aiResult[0]);
			}
		}, null, 0);
	}

	public static int deleteTask(long lID, Context context) {
		if(!ensureDB(context))
			return 0;
		// The task row goes first, then its alarm row and any shown notification.
		int iCount = DB.deleteTask(lID);
		if(AlarmDB != null) {
			// The alarm id is looked up before the alarm row is deleted, since it cannot be found
			// afterwards.
			long lAlarmID = AlarmDB.getAlarmIDByTaskID(lID);
			AlarmDB.deleteTaskAlarm(lID);
			// 0 or less means no alarm was found, so no notification is dismissed.
			if(lAlarmID > 0)
				TaskAlarm.dismissNotificationMgr(context, lAlarmID);
		}
		return iCount;
	}

	public static void deleteTaskConfirm(long lID, Context context, DejaLink.GenericCallback callback) {
		deleteTaskConfirm(lID, context, callback, 0);
	}

	/**
	 * The callback gets the number of deleted rows (the task screens close on a positive result).
	 */
	public static void deleteTaskConfirm(final long lID, final Context context, DejaLink.GenericCallback callback, int iThemeID) {
		String sName = null;
		// Column 1 of the task row is its subject, the same column getCompletedTaskString reads.
		if(ensureDB(context))
			sName = getRecordName(DB.getTask(lID), 1);
		confirmDeleteCount(context, sName, iThemeID, new CountAction() {
			@Override
			public int run() {
				return deleteTask(lID, context);
			}
		}, callback);
	}

	public static int deleteEvent(long lEventID, long lInternalEventID, Context context) {
		if(!ensureDB(context))
			return 0;
		if(AlarmDB != null) {
			// The notification is dismissed before the event is deleted, while its alarm can still
			// be found by internal id.
			long lAlarmID = AlarmDB.getAlarmIDByInternalEventID(lInternalEventID);
			if(lAlarmID > 0)
				EventAlarm.dismissNotificationMgr(context, lAlarmID);
		}
		int iCount = DB.deleteEvent(lEventID);
		// Asks DejaLink to set the next alarm now that the event is gone.
		DejaLink.startSetNextAlarm(context);
		return iCount;
	}

	/** Removes one occurrence of a recurring event (its start date becomes an exception). */
	public static void deleteEventInstance(long lEventID, long lStartDate, Context context) {
		if(!ensureDB(context))
			return;
		// The database records only this occurrence as removed; the series stays.
		DB.deleteEventInstance(lEventID, lStartDate);
		DejaLink.startSetNextAlarm(context);
	}

	public static void deleteEventInstanceByID(long lEventID, long lInternalEventID, Context context) {
		if(!ensureDB(context))
			return;
		long lStartDate = 0;
		// The occurrence's start time comes from column 4 of the internal event row; it stays 0
		// when the row is not found.
		Cursor cursor = DB.getInternalEvent(lInternalEventID);
		if(cursor != null) {
			if(cursor.moveToFirst())
				lStartDate = cursor.getLong(4);
			cursor.close();
		}
		deleteEventInstance(lEventID, lStartDate, context);
	}

	/** Removes a recurring event with all its occurrences. */
	public static int deleteEventRecurring(long lEventID, Context context) {
		// The edited instances (exception records with the series as parentId) go with the series
		Cursor cursor = ensureDB(context) ? DB.getEvents(new String[] {"_id"}, "parentId=?", new String[] {Long.toString(lEventID)}, null) : null;
		// Each exception row of the series is deleted first; without a database the cursor is null
		// and only the final call runs, which then returns 0.
		if(cursor != null) {
			while(cursor.moveToNext())
				DB.deleteEvent(cursor.getLong(0));
			cursor.close();
		}
		// Internal id 0 is passed, since no single occurrence is meant; deleteEvent still sets the
		// next alarm.
		return deleteEvent(lEventID, 0, context);
	}

	/**
	 * Ends the recurrence before the occurrence on lStartDate, so that one and all later ones go.
	 */
	public static void deleteEventRecurringFuture(long lEventID, long lStartDate, Context context) {
		if(!ensureDB(context))
			return;
		Cursor cursor = DB.getEvent(lEventID);
		String sRRule = null;
		long lRecurrenceStart = 0;
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				sRRule = cursor.getString(cursor.getColumnIndex("rrule"));
				lRecurrenceStart = cursor.getLong(cursor.getColumnIndex("startTimestamp"));
			}
			cursor.close();
		}
		// A non-recurring event has no rule, and nothing changes then.
		if(sRRule == null || sRRule.length() == 0)
			return;

		com.zaldanix.clusbsync.helpers.RecurringHelper cRecurring = new com.zaldanix.clusbsync.helpers.RecurringHelper(sRRule, lRecurrenceStart);
		// A start at or before the first occurrence removes the whole series instead of cutting
		// it.
		if(lStartDate <= lRecurrenceStart) {
			deleteEventRecurring(lEventID, context);
			return;
		}
		// The last kept day ends just before the removed occurrence
		cRecurring.m_iOccurrences = -1;
		// The occurrence count is set to -1 and the end date put one millisecond before the chosen
		// start. Example: chosen start 1000 gives end 999, so the occurrence at 1000 and every
		// later one drop out.
		cRecurring.m_lRecurrenceEndDate = lStartDate - 1;
		ContentValues cv = new ContentValues();
		cv.put("rrule", cRecurring.toRRule());
		DB.updateEvent(lEventID, cv);
		// The expanded occurrences are rebuilt from the shortened rule before the next alarm is
		// set.
		DB.rebuildInternalEvents(context);
		DejaLink.startSetNextAlarm(context);
	}

	public static void deleteEventConfirm(long lInternalEventID, Activity activity, DejaLink.GenericCallback callback) {
		deleteEventConfirm(lInternalEventID, activity, callback, 0);
	}

	/**
	 * From the lists, by internal event id; the callback gets DialogInterface.BUTTON_POSITIVE.
	 */
	public static void deleteEventConfirm(final long lInternalEventID, final Activity activity, DejaLink.GenericCallback callback, int iThemeID) {
		// Without a database no dialog is shown and the callback is never called.
		if(!ensureDB(activity))
			return;
		// The list knows only the occurrence's internal id, so the series id is looked up for the
		// name and the delete.
		final long lEventID = DB.getEventIdFromInternalEventId(lInternalEventID);
		String sName = getRecordName(DB.getEvent(lEventID), 1);
		confirmDelete(activity, sName, iThemeID, new Runnable() {
			@Override
			public void run() {
				deleteEvent(lEventID, lInternalEventID, activity);
			}
		}, callback, DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * From the event screen; the callback gets 1 (the screen closes on 1 or higher).
	 */
	public static void deleteEventConfirm(final long lEventID, final long lInternalEventID, final Context context, DejaLink.GenericCallback callback, int iThemeID) {
		String sName = null;
		// Column 1 of the event row is shown as its name.
		if(ensureDB(context))
			sName = getRecordName(DB.getEvent(lEventID), 1);
		// The callback gets 1 whatever count the delete returned.
		confirmDelete(context, sName, iThemeID, new Runnable() {
			@Override
			public void run() {
				deleteEvent(lEventID, lInternalEventID, context);
			}
		}, callback, 1);
	}

	/**
	 * Asks whether to delete this occurrence, this and the later ones, or all of them; the
	 * callback gets 1, 2 or 3 for the choice.
	 */
	public static void deleteEventRecurringConfirm(final long lEventID, final long lStartDate, final Context context, final DejaLink.GenericCallback callback, int iThemeID) {
		// Each choice runs its delete and then reports 1, 2 or 3 to the callback.
		final com.zaldanix.clusbsync.dialogs.RecurringEditPromptDialog cDialog = new com.zaldanix.clusbsync.dialogs.RecurringEditPromptDialog(context);
		cDialog.setTitle(context.getString(R.string.Delete));
		cDialog.setOnThisInstanceListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteEventInstance(lEventID, lStartDate, context);
				if(callback != null) callback.onComplete(1);
			}
		});
		cDialog.setOnFutureInstancesListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteEventRecurringFuture(lEventID, lStartDate, context);
				if(callback != null) callback.onComplete(2);
			}
		});
		cDialog.setOnAllInstancesListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteEventRecurring(lEventID, context);
				if(callback != null) callback.onComplete(3);
			}
		});
		cDialog.show();
	}

	private static long getLastHistoryID() {
		long lID = 0;
		// The highest journal id before the change; 0 when the table is empty, because MAX gives
		// NULL and getLong reads that as 0.
		Cursor cursor = DB.mySqlDatabaseHelper.rawQuery("SELECT MAX(" + History.Fields.AUTOID + ") FROM " + History.TABLE_NAME, null);
		if(cursor != null) {
			if(cursor.moveToFirst())
				lID = cursor.getLong(0);
			cursor.close();
		}
		return lID;
	}

	/**
	 * Puts the completion code in the "result" of the journal entries written after lLastID.
	 */
	private static void setCompletionCode(long lLastID, String sCompletionCode) {
		// Without a code, no journal row is touched.
		if(sCompletionCode == null || sCompletionCode.length() == 0)
			return;
		ContentValues cv = new ContentValues();
		cv.put(History.Fields.RESULT, sCompletionCode);
		// Every journal row with a higher id gets the code. Example: last id 40 before completing;
		// if completing writes row 41, only row 41 is updated.
		DB.mySqlDatabaseHelper.update(History.TABLE_NAME, cv, History.Fields.AUTOID + ">?", new String[] {Long.toString(lLastID)});
	}

	/**
	 * Marks a task done (or not done) through the database, which moves a recurring task on to
	 * its next occurrence (RecurringHelper) and writes the journal entry; the completion code goes
	 * into that entry. Any alarm of the task is dismissed. Returns the new instance id, or 0.
	 */
	public static long completeTask(Context context, long lTaskID, boolean bCompleted, String sCompletionCode) {
		if(!ensureDB(context))
			return 0;
		// For tasks the code goes to the database call directly, unlike completeEvent.
		long lNewID = DB.completeTask(lTaskID, bCompleted, sCompletionCode);
		// Alarms are cleared only when marking done; marking not done keeps them, and the next
		// alarm is set either way.
		if(bCompleted) {
			if(AlarmDB != null) {
				long lAlarmID = AlarmDB.getAlarmIDByTaskID(lTaskID);
				if(lAlarmID > 0) {
					AlarmDB.dismissTask(DB, lAlarmID, lTaskID);
					TaskAlarm.dismissNotificationMgr(context, lAlarmID);
				}
			}
		}
		DejaLink.startSetNextAlarm(context);
		return lNewID;
	}

	/**
	 * Marks an event occurrence done (or not done) through the database and puts the completion
	 * code in its journal entry. Returns the id the event has afterwards (0 when unchanged).
	 */
	public static long completeEvent(Context context, long lEventID, long lInternalEventID, boolean bComplete, String sCompletionCode) {
		if(!ensureDB(context))
			return 0;
		// Read before completeEvent, so that setCompletionCode reaches only the rows that call
		// writes.
		long lLastHistoryID = getLastHistoryID();
		long lNewID = DB.completeEvent(lEventID, lInternalEventID, bComplete);
		if(bComplete) {
			setCompletionCode(lLastHistoryID, sCompletionCode);
			if(AlarmDB != null) {
				long lAlarmID = AlarmDB.getAlarmIDByInternalEventID(lInternalEventID);
				if(lAlarmID > 0) {
					AlarmDB.dismissEvent(DB, lAlarmID, lEventID, lInternalEventID);
					EventAlarm.dismissNotificationMgr(context, lAlarmID);
				}
			}
		}
		DejaLink.startSetNextAlarm(context);
		return lNewID;
	}

	/**
	 * The message shown after a task is completed: the task's subject and "completed", and for a
	 * recurring task the next due date.
	 */
	public static String getCompletedTaskString(Context context, long lTaskID) {
		// Falls back to the app context for the string lookups below.
		context = contextOrApp(context);
		String sSubject = null;
		long lDue = 0;
		boolean bCompleted = true;
		if(ensureDB(context)) {
			Cursor cursor = DB.getTask(lTaskID);
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					sSubject   = cursor.getString(1);
					lDue       = cursor.getLong(4);
					// Column 5 holds the done flag as 1; when no row is read bCompleted stays
					// true, so no due date is shown.
					bCompleted = cursor.getInt(5) == 1;
				}
				cursor.close();
			}
		}
		String sText = context.getString(R.string.task_completed);
		// Example: subject "Call back" gives "Call back: " followed by the completed text.
		if(sSubject != null && sSubject.length() > 0)
			sText = sSubject + ": " + sText;
		// A recurring task stays open with its next due date
		if(!bCompleted && lDue > 0)
			sText += "\n" + context.getString(R.string.Due_Date) + ": " + ClxSimpleDateFormat.getDateFormat(context).format(lDue);
		return sText;
	}

	// ********************************************************************************************
	// Alarms
	// ********************************************************************************************

	public static void dismissEventAlarm(Context context, long lAlarmID, long lEventID, long lInternalEventID) {
		// Opened on demand; when it cannot open, the notification is still dismissed and the next
		// alarm still set.
		if(AlarmDB == null)
			openAlarmDatabase(context);
		if(AlarmDB != null)
			AlarmDB.dismissEvent(DB, lAlarmID, lEventID, lInternalEventID);
		EventAlarm.dismissNotificationMgr(context, lAlarmID);
		DejaLink.startSetNextAlarm(context);
	}

	public static void dismissTaskAlarm(Context context, long lAlarmID, long lTaskID) {
		if(AlarmDB == null)
			openAlarmDatabase(context);
		if(AlarmDB != null)
			AlarmDB.dismissTask(DB, lAlarmID, lTaskID);
		TaskAlarm.dismissNotificationMgr(context, lAlarmID);
		DejaLink.startSetNextAlarm(context);
	}

	public static void snoozeEventAlarm(Context context, long lAlarmID, long lEventID, long lInternalEventID, long lSnoozeMillis) {
		if(AlarmDB == null)
			openAlarmDatabase(context);
		if(AlarmDB != null)
			AlarmDB.snoozeEvent(DB, lAlarmID, lEventID, lInternalEventID, lSnoozeMillis);
		EventAlarm.dismissNotificationMgr(context, lAlarmID);
		DejaLink.startSetNextAlarm(context);
	}

	public static void snoozeTaskAlarm(Context context, long lAlarmID, long lTaskID, long lSnoozeMillis) {
		if(AlarmDB == null)
			openAlarmDatabase(context);
		if(AlarmDB != null)
			AlarmDB.snoozeTask(DB, lAlarmID, lTaskID, lSnoozeMillis);
		TaskAlarm.dismissNotificationMgr(context, lAlarmID);
		DejaLink.startSetNextAlarm(context);
	}

	/**
	 * Snoozes an alarm of either kind, found by its alarm id.
	 */
	public static void snoozeAlarm(Context context, long lAlarmID, long lSnoozeMillis) {
		if(AlarmDB == null)
			openAlarmDatabase(context);
		// Without the alarm database nothing at all is done, not even setting the next alarm.
		if(AlarmDB == null)
			return;
		// Type 0, from a missing alarm row, matches neither branch below, so only the next alarm
		// is set.
		int iRecordType = 0;
		Cursor cursor = AlarmDB.getAlarmByID(lAlarmID);
		if(cursor != null) {
			if(cursor.moveToFirst())
				iRecordType = cursor.getInt(AlarmDatabase.AlarmEntry.COL_RECORD_TYPE);
			cursor.close();
		}
		// Record type 2 is an event alarm and 3 a task alarm; these snooze overloads take no main
		// database.
		if(iRecordType == 2) {
			AlarmDB.snoozeEvent(lAlarmID, lSnoozeMillis);
			EventAlarm.dismissNotificationMgr(context, lAlarmID);
		}
		else if(iRecordType == 3) {
			AlarmDB.snoozeTask(lAlarmID, lSnoozeMillis);
			TaskAlarm.dismissNotificationMgr(context, lAlarmID);
		}
		DejaLink.startSetNextAlarm(context);
	}
}
