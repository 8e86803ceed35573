package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

/**
 * The lint check is suppressed for the whole class.
 */
@SuppressLint("UseSparseArrays")
public class ClSqlDatabase {
    /**
     * Database directory path
     */
    public  String     mDatabasePath = null;

    /**
     * Database file path including file name
     */
    private String     mFullDatabasePath = null;

    /**
     * Database Object
     */
    public  SQLiteDatabaseHelper mySqlDatabaseHelper = null;

    private Context    mContext = null;

    /**
     * Null until onCreate first builds it.
     */
    private Hashtable<String, Boolean> m_hashTables = null;

    /**
     * onCreate runs getCreateTable for each entry, after the fixed tables.
     */
    private ArrayList<TableBase>   m_arrayTables = new ArrayList<TableBase>();

    /**
     *
     * Whether or not we have a valid database opened or not.  If our database is corrupt or encrypted then the database wont
     * be valid.
     */
    public boolean mOpenValidDb = false;

    /**
     * When the database was last opened, in milliseconds since the epoch
     *
     */
    public long    m_lDbOpenedTime = 0L;

    /**
     * Encryption password used to open the database.
     */
    protected String m_sEncryptionPassword = null;

    /**
     * Result of onCreate; each early exit maps to one value.
     */
    public enum OpenDatabaseResult {
        Success,
        Encrypted,
        Corrupt,
        Missing,
        UnknownError
    }

    /**
     * Opens or creates the database at mFullDatabasePath, using sPassword when encryption is on.
     * It returns Corrupt, Missing or Encrypted for those early exits and UnknownError on any
     * exception. mOpenValidDb is true only after the full success path.
     */
    public OpenDatabaseResult onCreate(String sPassword){
        String sStatement = "";
        // Each timing holds the milliseconds between a Log.startTimer and Log.endTimer pair. It
        // stays 0 when its step is skipped, and all are logged together at the end.
        long lBackupDB = 0L;
        long lLoadEncryptionLib = 0L;
        long lOpenOrCreateDb = 0L;
        long lIsTable = 0L ;
        long lDeleteBackup = 0L;
        long lExecStatements = 0;
        long lRunDbUpdates = 0;
        long lLoadPrefs = 0L ;
        long lCreateDefaultData = 0L;
        long lBuildTableMap = 0L;

        try {
            File fDatabaseDir = new File(mDatabasePath);
            boolean bDatabaseExisted = fDatabaseDir.exists();

            File fPictureContactFolder       = new File(App.getStorageLocationPictures(mContext));
            File fPictureLocationFolder      = new File(App.getStorageLocationLocationPictures(mContext));
            File fPictureAttachmentFolder    = new File(App.getStorageLocationAttachments(mContext));

            // mkdir creates only the last folder, so the parent of mDatabasePath must already
            // exist.
            if (!bDatabaseExisted)
                fDatabaseDir.mkdir();

            logDBFileInfo();

            // Make sure the database is not corrupt before we begin creating things for it
            if(isDatabaseCorrupted(sPassword)) {
                Log.logToFile("log_db.txt", "ClSqlDatabase.onCreate() failed, database is corrupt");
                mOpenValidDb = false;
                return OpenDatabaseResult.Corrupt;
            }

            // The marker file and scan happen only when the folder is first created; an existing
            // folder is left alone.
            if (!fPictureContactFolder.exists()) {
                fPictureContactFolder.mkdir();

                if (App.GetSdkVersion() >= 11) { //Honeycomb (3.x) and later: add a file and scan it
                    Utility.stringToFile(fPictureContactFolder.getPath() + "/pictures.txt", "Contact Pictures Folder");
                    MediaScan.scanFile(mContext, fPictureContactFolder.getPath() + "/pictures.txt");
                }
            }

            if (!fPictureLocationFolder.exists()) {
                fPictureLocationFolder.mkdir();

                if (App.GetSdkVersion() >= 11) { //Honeycomb (3.x) and later: add a file and scan it
                    Utility.stringToFile(fPictureLocationFolder.getPath() + "/pictures.txt", "Location Pictures Folder");
                    MediaScan.scanFile(mContext, fPictureLocationFolder.getPath() + "/pictures.txt");
                }
            }

            if (!fPictureAttachmentFolder.exists()) {
                fPictureAttachmentFolder.mkdir();

                if (App.GetSdkVersion() >= 11) { //Honeycomb (3.x) and later: add a file and scan it
                    Utility.stringToFile(fPictureAttachmentFolder.getPath() + "/attachments.txt", "Attachments Folder");
                    MediaScan.scanFile(mContext, fPictureAttachmentFolder.getPath() + "/attachments.txt");
                }
            }

            // Verify in the database directory that we have the database
            File fDatabaseFile = new File(mFullDatabasePath);
            boolean bDatabaseFileExisted = fDatabaseFile.exists();
            // This is cleared before opening, so every return below except the full success path
            // leaves it false.
            mOpenValidDb = false;
            // dbCreated is set to 1 only after an open that found the contacts table. A set flag
            // with no file therefore means the database went away after it was once created.
            // db_missing.txt is left in the database folder as a marker, and nothing is opened, so
            // no empty database takes the file's place.
            if (App.getLocalSetting(mContext, "dbCreated", 0L) == 1L && !bDatabaseFileExisted) {
                Log.logToFile("logErrors.txt", "Missing database detected");
                Log.d("ClSqlDatabase", "Missing database detected");
                Log.logDirectory(App.getStorageLocationDb(mContext));

                File fFlagFile = new File(App.getStorageLocationDb(mContext) + "db_missing.txt");
                fFlagFile.createNewFile();

                Log.logToFile("log_db.txt", "ClSqlDatabase.onCreate() failed, database is missing");
                return OpenDatabaseResult.Missing;
            }

            // Open the database
            if(mySqlDatabaseHelper != null) {
                Log.d("ClSqlDatabase", "mySqlDatabaseHelper is not null");
                mySqlDatabaseHelper.close();
                mySqlDatabaseHelper = null;
            }
            Log.d("ClSqlDatabase", "onCreate() opening SQL database");
            if (useEncryption(mContext)) {
                Log.startTimer();
                loadEncryptionLibs(mContext);
                lLoadEncryptionLib = Log.endTimer();

                // The encryption libraries are loaded first. Without a password nothing is opened
                // and the helper stays null, since any earlier helper was closed above.
                if(sPassword == null || sPassword.length() <= 0){
                    mOpenValidDb = false;
                    return OpenDatabaseResult.Encrypted;
                }

                // The first attempt opens the file as it is, without a hook.
                try {
                    mySqlDatabaseHelper = SQLiteDatabaseHelper.openOrCreateDatabase(mFullDatabasePath, sPassword, null);
                }
                catch(Exception ex) {
                    Log.e("ClSqlDatabase", "Failed to open encrypted db", ex);

                    // backup the database to make sure we don't lose it in some upgrade failure
                    Log.d("ClSqlDatabase", "Attempting to upgrade db to latest format");
                    // The file is copied before the migrating open because the migration rewrites
                    // it in place. String.replace leaves a name without "_enc" unchanged, and the
                    // copy then takes the plain backup name.
                    App.backupDatabase(getContext(), App.getBackupFileName(getContext(), false).replace("_enc", "_upgrade_enc"));

                    mySqlDatabaseHelper = SQLiteDatabaseHelper.openOrCreateDatabase(mFullDatabasePath, sPassword, null, new SQLiteDatabaseHook() {
                        public void preKey(SQLiteDatabase database) {
                        }

                        public void postKey(SQLiteDatabase database) {
                            // cipher_migrate has to run in postKey, after the key is applied, so
                            // SQLCipher can read the older file format and rewrite it in the
                            // current one. It only runs on this retry, after a plain open with the
                            // same password has thrown.
                            database.rawExecSQL("PRAGMA cipher_migrate;");
                        }
                    });
                }
            }
            else {
                // Unencrypted files are copied to _openbackup.db before opening only when the SQL
                // version differs from the last one recorded. That copy is deleted after a good
                // open, or kept as _openbackup_failed.db after a corrupt one.
                String  sCurVersion = getSQLVersion();
                String  sLastVersion = getLastSQLVersion(getContext());
                if(!sCurVersion.equalsIgnoreCase(sLastVersion)) {
                    Log.startTimer();
                    App.backupDatabase(mContext, App.getBaseDatabaseNameNoExtension(getContext()) + "_openbackup.db");
                    lBackupDB = Log.endTimer();
                }

                Log.startTimer();
                mySqlDatabaseHelper = SQLiteDatabaseHelper.openOrCreateDatabase(mFullDatabasePath, null);
                lOpenOrCreateDb = Log.endTimer();
            }

            // Newer Android APIs allow us to set the locale, do so if possible
            if(mySqlDatabaseHelper.isSetLocaleSupported())
                mySqlDatabaseHelper.setLocale(Locale.getDefault());

            if(mySqlDatabaseHelper != null) {
                // The password is kept only once a helper exists.
                m_sEncryptionPassword = sPassword;

                // The table map is built here, again after a restore, and again at the end, so it
                // follows each point where the set of tables can change.
                m_hashTables = buildTableMap();

                // Check for all the tables we have in older databases
                Log.startTimer();
                boolean bHasUserFields              = isTable("userfields");
                boolean bExpenseType                = isTable("expense_types");
                boolean bExpenseMethod              = isTable("expense_methods");
                boolean bExpenseCurrency            = isTable("expense_currency");
                // A missing contacts table marks the database as new. It stamps the schema number
                // and adds the Plan Plus defaults below, and when the file already existed it
                // triggers the corrupt path.
                boolean bCreateInittialContact      = !isTable("contacts");
                boolean bPriorityStrings            = isTable("priorityStrings");
                lIsTable = Log.endTimer();

                // A database file that already existed but has no contacts table is treated as corrupt
                if(bDatabaseFileExisted && bCreateInittialContact) {
                    Log.logToFile("logErrors.txt", "Corrupt database detected");
                    Log.logToFile("log_db.txt", "ClSqlDatabase.onCreate() corrupt database detected");
                    Log.d("ClSqlDatabase", "onCreate() closing SQL database (corrupt)");
                    if(mySqlDatabaseHelper != null) {
                        mySqlDatabaseHelper.close();
                        mySqlDatabaseHelper = null;
                    }

                    // A null or empty result means there is no backup, and the current file is
                    // left in place.
                    String sBackup = App.findLatestBackup(mContext);
                    if(sBackup != null && sBackup.length() > 0) {
                        Utility.copyFile(sBackup, mFullDatabasePath, true);
                        Log.logToFile("logErrors.txt", "Restoring from backup database: " + sBackup);
                        Log.logToFile("log_db.txt", "ClSqlDatabase.onCreate() restoring from backup");
                    }
                    else {
                        Log.logToFile("logErrors.txt", "No backup databases to restore from, creating new db");
                        Log.logToFile("log_db.txt", "ClSqlDatabase.onCreate() no db to restore from, creating new db");
                    }

                    // Open the database
                    Log.d("ClSqlDatabase", "onCreate() opening SQL database (corrupt)");
                    // The reopen uses the same password but no cipher_migrate hook.
                    if (useEncryption(mContext))
                        mySqlDatabaseHelper = SQLiteDatabaseHelper.openOrCreateDatabase(mFullDatabasePath, sPassword, null);
                    else
                        mySqlDatabaseHelper = SQLiteDatabaseHelper.openOrCreateDatabase(mFullDatabasePath, null);

                    // Newer Android APIs allow us to set the locale, do so if possible
                    if (mySqlDatabaseHelper.isSetLocaleSupported())
                        mySqlDatabaseHelper.setLocale(Locale.getDefault());

                    // Only the userfields and contacts checks are repeated after the restore. The
                    // expense and priority flags keep their values from the first open.
                    m_hashTables = buildTableMap();

                    // Check for all the tables we have in older databases
                    bHasUserFields = isTable("userfields");
                    bCreateInittialContact = !isTable("contacts");

                    // Keep the pre-open backup under a "_failed" name
                    String sBackupPath = App.getStorageLocationBackups(mContext);
                    File fBackupInitial = new File(sBackupPath + App.getBaseDatabaseNameNoExtension(getContext()) + "_openbackup.db");
                    File fBackupRenamed = new File(sBackupPath + App.getBaseDatabaseNameNoExtension(getContext()) + "_openbackup_failed.db");
                    // Any older _failed copy is deleted first, so only the copy from this open is
                    // kept under that name.
                    if(fBackupInitial.exists()) {
                        if(fBackupRenamed.exists())
                            fBackupRenamed.delete();

                        fBackupInitial.renameTo(fBackupRenamed);
                    }

                    // This only logs; the open goes on whether or not the rename worked.
                    if(fBackupRenamed.exists())
                        Log.d("ClSqlDatabase", "Copied backup of corruptd db");
                    else
                        Log.d("ClSqlDatabase", "Failed to copy backup of corrupted db");
                }
                else {
                    // Database opened fine, so the pre-open backup is no longer needed
                    Log.startTimer();
                    String sBackupPath = App.getStorageLocationBackups(mContext);
                    // After a good open the pre-open copy is not kept; the corrupt branch renames
                    // it instead.
                    File fBackup = new File(sBackupPath + App.getBaseDatabaseNameNoExtension(getContext()) + "_openbackup.db");
                    if(fBackup.exists())
                        fBackup.delete();

                    lDeleteBackup = Log.endTimer();

                    // This is not set on the corrupt path, so a restored or rebuilt file does not
                    // mark the database as created during this open.
                    App.setLocalSetting(mContext, "dbCreated", 1L);
                }

                // This runs before the CREATE statements. The loop at 792 creates one table for
                // each entry of m_arrayTables.
                initializeTables();

                // This timer spans every CREATE statement through the TableBase loop.
                Log.startTimer();
                // CREATE TABLE IF NOT EXISTS does nothing on a table that already exists. New
                // columns added to these statements reach only new files; existing files get them
                // from updateDatabaseSchema below.
                sStatement = "CREATE TABLE IF NOT EXISTS preferences(id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, name TEXT, value_str TEXT, value_int INTEGER DEFAULT 0);";
                mySqlDatabaseHelper.execSQL(sStatement);

                sStatement = "CREATE TABLE IF NOT EXISTS categories" +
                          "(" +
                          "autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                          "clxcategory TEXT DEFAULT '', " +
                          "color TEXT DEFAULT '', " +
                          "modifiedPC INTEGER DEFAULT 0, " +
                          "modifiedHH INTEGER DEFAULT 0, " +
                          "clxdeleted INTEGER DEFAULT 0, " +
                          "isTask INTEGER DEFAULT 0, " +
                          "isMemo INTEGER DEFAULT 0, " +
                          "isCalendar INTEGER DEFAULT 0, " +
                          "isContact INTEGER DEFAULT 0, " +
                          "accountName TEXT, " +
                          "accountType TEXT, " +
                          "specialCode INTEGER DEFAULT 0, " +
                          "colorIndex INTEGER DEFAULT -1, " +
                          "accountCalendarId INTEGER DEFAULT 0," +
                          "isExpense INTEGER DEFAULT 0, " +
                          "ringtoneID INTEGER DEFAULT 0, " +
                          "isHistory INTEGER DEFAULT 0, " +
                          "private INTEGER DEFAULT 0, " +
                          "wirelessID TEXT DEFAULT '', " +
                          "eventAlarmID TEXT DEFAULT '', " +
                          "taskAlarmID TEXT DEFAULT '')";
                mySqlDatabaseHelper.execSQL(sStatement);

                sStatement = "CREATE TABLE IF NOT EXISTS memos" +
                          "(" +
                          "autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                          "id TEXT, " +
                          "externalId TEXT, " +
                          "note TEXT DEFAULT '', " +
                          "subject TEXT DEFAULT '', " +
                          "clxcategory TEXT DEFAULT '', " +
                          "modifiedPC INTEGER DEFAULT 0, " +
                          "modifiedHH INTEGER DEFAULT 0, " +
                          "clxdeleted INTEGER DEFAULT 0, " +
                          "recordType INTEGER DEFAULT 4, " +
                          "multiCategory TEXT DEFAULT '', " +
                          "private INTEGER DEFAULT 0, " +
                          "wirelessID TEXT DEFAULT '', " +
                          "newnote TEXT DEFAULT '', " +
                          "multiContactIds TEXT DEFAULT '', "+
                          "multiContactNames TEXT DEFAULT '', "+
                          "sortTime INTEGER DEFAULT 0, "+
                          "hasAttachment INTEGER DEFAULT 0)";
                mySqlDatabaseHelper.execSQL(sStatement);

                sStatement = "CREATE TABLE IF NOT EXISTS tasks" +
                          " (" +
                          "autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                          "id TEXT, " +
                          "alarmDateTime INTEGER DEFAULT 0, " +
                          "completed INTEGER DEFAULT 0, " +
                          "externalId TEXT, " +
                          "location TEXT DEFAULT '', " +
                          "note TEXT DEFAULT '', " +
                          "originalStartTimestamp INTEGER DEFAULT 0, " +
                          "priority INTEGER DEFAULT 2, " +
                          "subject TEXT DEFAULT '', " +
                          "startTimestamp INTEGER DEFAULT 0, " +
                          "clxcategory TEXT DEFAULT '', " +
                          "modifiedPC INTEGER DEFAULT 0, " +
                          "modifiedHH INTEGER DEFAULT 0, " +
                          "clxdeleted INTEGER DEFAULT 0, " +
                          "recordType INTEGER DEFAULT 3, " +
                          "multiCategory TEXT DEFAULT '', " +
                          "status TEXT DEFAULT '', " +
                          "percentComplete INTEGER DEFAULT 0, "+
                          "priorityString TEXT DEFAULT '', "+
                          "startDate2 INTEGER DEFAULT 0, "+
                          "private INTEGER DEFAULT 0, "+

                          "multiContactIds TEXT DEFAULT '', " +
                          "multiContactNames TEXT DEFAULT '', " +
                          "wirelessID TEXT DEFAULT '', "+
                          "project TEXT DEFAULT '', "+
                          "rrule TEXT, "+
                          "recurrenceStartDate INTEGER DEFAULT 0, "+
                          "parentId TEXT,"+
                          "lastSnooze INTEGER DEFAULT 0, "+
                          "originalAlarm INTEGER DEFAULT 0, "+
                          "firstInstanceDate INTEGER DEFAULT 0, "+
                          "lastInstanceDate INTEGER DEFAULT 0, "+

                          //Location info
                          "locLong REAL DEFAULT 0, " +
                          "locLat REAL DEFAULT 0, " +
                          "alarmTone TEXT DEFAULT '', " +
                          "locName TEXT DEFAULT '', "+
                          "locCompany TEXT DEFAULT '', "+
                          "locStreet TEXT DEFAULT '', "+
                          "locCity TEXT DEFAULT '', "+
                          "locState TEXT DEFAULT '', "+
                          "locZip TEXT DEFAULT '', "+
                          "locCountry TEXT DEFAULT '', "+
                          "locMapType INTEGER DEFAULT 0, "+
                          "locMapFile TEXT DEFAULT '', "+
                          "locMapFileOther TEXT DEFAULT '', "+
                          "hasAttachment INTEGER DEFAULT 0, "+
                          "completedDate INTEGER DEFAULT 0, "+
                          "specialType INTEGER DEFAULT 0"+
                          ")";
                mySqlDatabaseHelper.execSQL(sStatement);

                sStatement = "CREATE TABLE IF NOT EXISTS calendar " +
                          "(" +
                          "autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                          "id TEXT, " +
                          "alarmMins INTEGER DEFAULT -1, " +
                          "allDay INTEGER DEFAULT 0, " +
                          "startTimestampLocal INTEGER DEFAULT 0, " +
                          "endTimestampLocal INTEGER DEFAULT 0, " +
                          "startTimestampUTC INTEGER DEFAULT 0, " +
                          "endTimestampUTC INTEGER DEFAULT 0, " +
                          "endValidity TEXT DEFAULT '', " +
                          "externalId TEXT, " +
                          "location TEXT DEFAULT '', " +
                          "note TEXT DEFAULT '', " +
                          "parentId TEXT, " +
                          "rrule TEXT, " +
                          "subject TEXT DEFAULT '', " +
                          "clxcategory TEXT DEFAULT '', " +
                          "modifiedPC INTEGER DEFAULT 0, " +
                          "modifiedHH INTEGER DEFAULT 0, " +
                          "clxdeleted INTEGER DEFAULT 0, " +
                          "rruleTZ TEXT DEFAULT '', "+
                          "eventTZ TEXT DEFAULT '', "+
                          "exceptionDates TEXT DEFAULT '', "+
                          "customDates TEXT DEFAULT '', "+
                          "dataSource INTEGER DEFAULT 0, "+
                          "recordType INTEGER DEFAULT 2, "+
                          "version INTEGER DEFAULT 0, "+
                          "multiCategory TEXT DEFAULT '', "+
                          "multiContactIds TEXT DEFAULT '', "+
                          "multiContactNames TEXT DEFAULT '', "+
                          "private INTEGER DEFAULT 0, "+
                          "droidAlarm INTEGER DEFAULT -1, "+
                          "firstInstanceDate INTEGER DEFAULT 0, "+
                          "lastInstanceDate INTEGER DEFAULT 0, "+
                          "wirelessID TEXT DEFAULT '', "+
                          "originalInstanceDate INTEGER DEFAULT 0, "+
                          "lastSnooze INTEGER DEFAULT 0, "+
                          "modifiedForAndroid INTEGER DEFAULT 0, "+
                          "eventTZInfo TEXT DEFAULT '', "+
                          "completed INTEGER DEFAULT 0, "+
                          "busyStatus INTEGER DEFAULT 2,"+
                          "lastSnoozeTime INTEGER DEFAULT 0, "+

                          //Location info
                          "locLong REAL DEFAULT 0, " +
                          "locLat REAL DEFAULT 0, " +
                          "alarmTone TEXT DEFAULT ''," +
                          "locName TEXT DEFAULT '', "+
                          "locCompany TEXT DEFAULT '', "+
                          "locStreet TEXT DEFAULT '', "+
                          "locCity TEXT DEFAULT '', "+
                          "locState TEXT DEFAULT '', "+
                          "locZip TEXT DEFAULT '', "+
                          "locCountry TEXT DEFAULT '', "+
                          "locMapType INTEGER DEFAULT 0, "+
                          "locMapFile TEXT DEFAULT '', "+
                          "locMapFileOther TEXT DEFAULT '', "+
                          "hasAttachment INTEGER DEFAULT 0, "+
                          "minAlarmTime INTEGER DEFAULT 0, "+
                          "localTime INTEGER DEFAULT 0, "+
                          "colorInt INTEGER DEFAULT 0"+

                          ")";
                mySqlDatabaseHelper.execSQL(sStatement);

                // Whether this table exists is how onCreate tells a new database from a corrupt
                // one, so it has to stay created here under this name.
                sStatement = "CREATE TABLE IF NOT EXISTS contacts" +
                          "(" +
                          "autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                          "anniversary TEXT DEFAULT '', " +
                          "birthday TEXT DEFAULT '', " +
                          "children TEXT DEFAULT '', " +
                          "companyName TEXT DEFAULT '', " +
                          "displayText TEXT DEFAULT '', " +
                          "externalId TEXT, " +
                          "extraDetails TEXT DEFAULT '', " +
                          "firstName TEXT DEFAULT '', " +
                          "id TEXT, " +
                          "imAvatarLoc TEXT DEFAULT '', " +
                          "jobTitle TEXT DEFAULT '', " +
                          "lastName TEXT DEFAULT '', " +
                          "middleName TEXT DEFAULT '', " +
                          "nickname TEXT DEFAULT '', " +
                          "notes TEXT DEFAULT '', " +
                          "prefix TEXT DEFAULT '', " +
                          "spouse TEXT DEFAULT '', " +
                          "suffix TEXT DEFAULT '', " +
                          "url TEXT DEFAULT '', " +
                          "clxcategory TEXT DEFAULT '', " +
                          "modifiedPC INTEGER DEFAULT 0, " +
                          "modifiedHH INTEGER DEFAULT 0, " +
                          "clxdeleted INTEGER DEFAULT 0, " +
                          "addrCity1 TEXT DEFAULT '', " +
                          "addrCountry1 TEXT DEFAULT '', " +
                          "addrCustomLabel1 TEXT, " +
                          "addrFreeformAddress1 TEXT DEFAULT '', " +
                          "addrLabel1 INTEGER DEFAULT 0, " +
                          "addrState1 TEXT DEFAULT '', " +
                          "addrStreetAddress1 TEXT DEFAULT '', " +
                          "addrZipCode1 TEXT DEFAULT '', " +
                          "addrCity2 TEXT DEFAULT '', " +
                          "addrCountry2 TEXT DEFAULT '', " +
                          "addrCustomLabel2 TEXT, " +
                          "addrFreeformAddress2 TEXT DEFAULT '', " +
                          "addrLabel2 INTEGER DEFAULT 0, " +
                          "addrState2 TEXT DEFAULT '', " +
                          "addrStreetAddress2 TEXT DEFAULT '', " +
                          "addrZipCode2 TEXT DEFAULT '', " +
                          "addrCity3 TEXT DEFAULT '', " +
                          "addrCountry3 TEXT DEFAULT '', " +
                          "addrCustomLabel3 TEXT, " +
                          "addrFreeformAddress3 TEXT DEFAULT '', " +
                          "addrLabel3 INTEGER DEFAULT 0, " +
                          "addrState3 TEXT DEFAULT '', " +
                          "addrStreetAddress3 TEXT DEFAULT '', " +
                          "addrZipCode3 TEXT DEFAULT '', " +
                          "customName1 TEXT DEFAULT '', " +
                          "customValue1 TEXT DEFAULT '', " +
                          "customName2 TEXT DEFAULT '', " +
                          "customValue2 TEXT DEFAULT '', " +
                          "customName3 TEXT DEFAULT '', " +
                          "customValue3 TEXT DEFAULT '', " +
                          "customName4 TEXT DEFAULT '', " +
                          "customValue4 TEXT DEFAULT '', " +
                          "customName5 TEXT DEFAULT '', " +
                          "customValue5 TEXT DEFAULT '', " +
                          "customName6 TEXT DEFAULT '', " +
                          "customValue6 TEXT DEFAULT '', " +
                          "customName7 TEXT DEFAULT '', " +
                          "customValue7 TEXT DEFAULT '', " +
                          "customName8 TEXT DEFAULT '', " +
                          "customValue8 TEXT DEFAULT '', " +
                          "customName9 TEXT DEFAULT '', " +
                          "customValue9 TEXT DEFAULT '', " +
                          "emailCustomLabel1 TEXT DEFAULT '', " +
                          "emailLabel1 INTEGER DEFAULT 0, " +
                          "emailValue1 TEXT DEFAULT '', " +
                          "emailCustomLabel2 TEXT DEFAULT '', " +
                          "emailLabel2 INTEGER DEFAULT 0, " +
                          "emailValue2 TEXT DEFAULT '', " +
                          "emailCustomLabel3 TEXT DEFAULT '', " +
                          "emailLabel3 INTEGER DEFAULT 0, " +
                          "emailValue3 TEXT DEFAULT '', " +
                          "imCustomLabel1 TEXT DEFAULT '', " +
                          "imLabel1 INTEGER DEFAULT 0, " +
                          "imServiceProtocol1 INTEGER DEFAULT 0, " +
                          "imValue1 TEXT DEFAULT '', " +
                          "imCustomLabel2 TEXT DEFAULT '', " +
                          "imLabel2 INTEGER DEFAULT 0, " +
                          "imServiceProtocol2 INTEGER DEFAULT 0, " +
                          "imValue2 TEXT DEFAULT '', " +
                          "imCustomLabel3 TEXT DEFAULT '', " +
                          "imLabel3 INTEGER DEFAULT 0, " +
                          "imServiceProtocol3 INTEGER DEFAULT 0, " +
                          "imValue3 TEXT DEFAULT '', " +
                          "phoneCustomLabel1 TEXT DEFAULT '', " +
                          "phoneLabel1 INTEGER DEFAULT 0, " +
                          "phoneValue1 TEXT DEFAULT '', " +
                          "phoneCustomLabel2 TEXT DEFAULT '', " +
                          "phoneLabel2 INTEGER DEFAULT 0, " +
                          "phoneValue2 TEXT DEFAULT '', " +
                          "phoneCustomLabel3 TEXT DEFAULT '', " +
                          "phoneLabel3 INTEGER DEFAULT 0, " +
                          "phoneValue3 TEXT DEFAULT '', " +
                          "phoneCustomLabel4 TEXT DEFAULT '', " +
                          "phoneLabel4 INTEGER DEFAULT 0, " +
                          "phoneValue4 TEXT DEFAULT '', " +
                          "phoneCustomLabel5 TEXT DEFAULT '', " +
                          "phoneLabel5 INTEGER DEFAULT 0, " +
                          "phoneValue5 TEXT DEFAULT '', " +
                          "phoneCustomLabel6 TEXT DEFAULT '', " +
                          "phoneLabel6 INTEGER DEFAULT 0, " +
                          "phoneValue6 TEXT DEFAULT '', " +
                          "phoneCustomLabel7 TEXT DEFAULT '', " +
                          "phoneLabel7 INTEGER DEFAULT 0, " +
                          "phoneValue7 TEXT DEFAULT '', " +
                          "phoneCustomLabel8 TEXT DEFAULT '', " +
                          "phoneLabel8 INTEGER DEFAULT 0, " +
                          "phoneValue8 TEXT DEFAULT '', " +
                          "phoneCustomLabel9 TEXT DEFAULT '', " +
                          "phoneLabel9 INTEGER DEFAULT 0, " +
                          "phoneValue9 TEXT DEFAULT '', " +
                          "phoneCustomLabel10 TEXT DEFAULT '', " +
                          "phoneLabel10 INTEGER DEFAULT 0, " +
                          "phoneValue10 TEXT DEFAULT '', " +
                          "urlLabel1 TEXT DEFAULT '', " +
                          "urlURL1 TEXT DEFAULT '', " +
                          "urlLabel2 TEXT DEFAULT '', " +
                          "urlURL2 TEXT DEFAULT '', " +
                          "urlLabel3 TEXT DEFAULT '', " +
                          "urlURL3 TEXT DEFAULT '', " +
                          "pictureLocSquare BLOB, " +
                          "recordType INTEGER DEFAULT 1, " +
                          "pictureFile TEXT, " +
                          "phoneQuickdial1 TEXT, " +
                          "phoneQuickdial2 TEXT, " +
                          "phoneQuickdial3 TEXT, " +
                          "phoneQuickdial4 TEXT, " +
                          "phoneQuickdial5 TEXT, " +
                          "phoneQuickdial6 TEXT, " +
                          "phoneQuickdial7 TEXT, " +
                          "phoneQuickdial8 TEXT, " +
                          "phoneQuickdial9 TEXT, " +
                          "phoneQuickdial10 TEXT, " +
                          "pictureFileSquare TEXT, "+
                          "version INTEGER DEFAULT 0, "+
                          "urlLabelValue1 TEXT DEFAULT '', "+
                          "urlLabelValue2 TEXT DEFAULT '', "+
                          "urlLabelValue3 TEXT DEFAULT '', "+
                          "fullName TEXT DEFAULT '', "+
                          "multiCategory TEXT DEFAULT '', "+
                          "private INTEGER DEFAULT 0, "+
                          "wirelessID TEXT DEFAULT '', "+
                          "ringtoneID INTEGER DEFAULT 0, "+
                          "modifiedForAndroid INTEGER DEFAULT 0, "+
                          "androidAccountName TEXT DEFAULT '',"+
                          "androidAccountType TEXT DEFAULT '', "+
                          "multiContactIds TEXT DEFAULT '', "+
                          "multiContactNames TEXT DEFAULT '',"+
                          "hasNote INTEGER DEFAULT 0, "+
                          "hasHistory INTEGER DEFAULT 0, "+
                          "department TEXT DEFAULT '', "+
                          "addrLong1 REAL DEFAULT 0,"+
                          "addrLat1 REAL DEFAULT 0, "+
                          "addrLong2 REAL DEFAULT 0, "+
                          "addrLat2 REAL DEFAULT 0, "+
                          "addrLong3 REAL DEFAULT 0,"+
                          "addrLat3 REAL DEFAULT 0, "+
                          "phoneDisplay TEXT DEFAULT '', "+
                          "addrMapType1 INTEGER DEFAULT 0, "+
                          "addrMapType2 INTEGER DEFAULT 0,"+
                          "addrMapType3 INTEGER DEFAULT 0, "+
                          "addrMapFile1 TEXT DEFAULT '', "+
                          "addrMapFile2 TEXT DEFAULT '', "+
                          "addrMapFile3 TEXT DEFAULT '',"+
                          "addrMapFileOther1 TEXT DEFAULT '', "+
                          "addrMapFileOther2 TEXT DEFAULT '', "+
                          "addrMapFileOther3 TEXT DEFAULT '',"+
                          "hasAttachment INTEGET DEFAULT 0, "+
                          "nextActionTextA TEXT DEFAULT '', "+
                          "nextActionTextD TEXT DEFAULT '', "+
                          "nextActionTextT TEXT DEFAULT '',"+
                          "nextActionIDA INTEGER DEFAULT 0, "+
                          "nextActionIDD INTEGER DEFAULT 0, "+
                          "nextActionIDT INTEGER DEFAULT 0, "+
                          "nextActionTimeA INTEGER DEFAULT 0,"+
                          "nextActionTimeD INTEGER DEFAULT 0, "+
                          "nextActionTimeT INTEGER DEFAULT 0, "+
                          "searchName TEXT DEFAULT '', "+
                          "searchCompany TEXT DEFAULT '',"+
                          "multiContactEmails TEXT DEFAULT ''"+
                          ")";

                mySqlDatabaseHelper.execSQL(sStatement);

                sStatement = "CREATE TABLE IF NOT EXISTS internal_events " +
                        "(" +
                        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        "master_id INTEGER, " +
                        "startUTC INTEGER DEFAULT 0, " +
                        "endUTC INTEGER DEFAULT 0, " +
                        "isAllDay INTEGER DEFAULT 0, " +
                        "alarmInstance INTEGER DEFAULT 0, " +
                        "colorInt INTEGER DEFAULT 0, "+
                        "displayDay INTEGER DEFAULT 0, " +
                        "displayTime INTEGER DEFAULT 0, " +
                        "internal_recordType INTEGER DEFAULT 2, " +
                        "recurring_parentId INTEGER DEFAULT 0, " +
                        "internal_modifiedPC INTEGER DEFAULT 0, " +
                        "internal_modifiedHH INTEGER DEFAULT 0, " +
                        "subject TEXT DEFAULT '', " +
                        "clxcategory TEXT DEFAULT '', " +
                        "location TEXT DEFAULT '', " +
                        "rrule TEXT DEFAULT '', " +
                        "private INTEGER DEFAULT 0, " +
                        "multiContactNames TEXT DEFAULT '', " +
                        "multiCategory TEXT DEFAULT '', " +
                        "completed INTEGER DEFAULT 0, " +
                        "multiContactIds TEXT DEFAULT '', " +
                        "busyStatus INTEGER DEFAULT 2, " +
                        "lastSnooze INTEGER DEFAULT 0, " +
                        "lastSnoozeTime INTEGER DEFAULT 0, " +
                        "alarmTone TEXT DEFAULT ''" +
                        ")";
                mySqlDatabaseHelper.execSQL(sStatement);

                sStatement = "CREATE TABLE IF NOT EXISTS userfields(autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userindex INTEGER DEFAULT 0, name TEXT);";
                mySqlDatabaseHelper.execSQL(sStatement);

                sStatement = "CREATE TABLE IF NOT EXISTS deleted(autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, recordType INTEGER DEFAULT 0, modifiedHH INTEGER DEFAULT 0,"+
                "recordId INTEGER DEFAULT 0, id TEXT, externalId TEXT, wirelessID TEXT DEFAULT '');";
                mySqlDatabaseHelper.execSQL(sStatement);

                sStatement = "CREATE TABLE IF NOT EXISTS expenses " +
                "(" +
                "autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                "id TEXT, " +
                "externalId TEXT, " +
                "clxcategory TEXT DEFAULT '', " +
                "multiCategory TEXT DEFAULT '', " +
                "recordType INTEGER DEFAULT 6, " +
                "modifiedPC INTEGER DEFAULT 0, " +
                "modifiedHH INTEGER DEFAULT 0, " +
                "private INTEGER DEFAULT 0, " +
                "amount INTEGER DEFAULT 0, " +
                "note TEXT DEFAULT '', " +
                "datetime INTEGER DEFAULT 0, " +
                "type INTEGER DEFAULT 0, " +
                "payment INTEGER DEFAULT 0, " +
                "currency INTEGER DEFAULT 0, " +
                "location TEXT DEFAULT '', " +
                "vendor TEXT DEFAULT '', " +
                "multiContactIds TEXT DEFAULT '', " +
                "multiContactNames TEXT DEFAULT '', " +
                "wirelessID TEXT DEFAULT '', " +
                "typeString TEXT DEFAULT '', " +
                "locLong REAL DEFAULT 0, " +
                "locLat REAL DEFAULT 0, " +
                "locName TEXT DEFAULT '', " +
                "locCompany TEXT DEFAULT '', " +
                "locStreet TEXT DEFAULT '', " +
                "locCity TEXT DEFAULT '', " +
                "locState TEXT DEFAULT '', " +
                "locZip TEXT DEFAULT '', " +
                "locCountry TEXT DEFAULT '', " +
                "locMapType INTEGER DEFAULT 0, " +
                "locMapFile TEXT DEFAULT '', " +
                "locMapFileOther TEXT DEFAULT '', " +
                "hasAttachment INTEGER DEFAULT 0" +
                ")";
                mySqlDatabaseHelper.execSQL(sStatement);

                sStatement = "CREATE TABLE IF NOT EXISTS ringtones(" +
                "autoid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                "id TEXT DEFAULT '', "+
                "phone1 TEXT DEFAULT '', "+
                "phone2 TEXT DEFAULT '', "+
                "phone3 TEXT DEFAULT '', "+
                "file TEXT DEFAULT '', "+
                "title TEXT DEFAULT '', "+
                "category TEXT DEFAULT '');";

                mySqlDatabaseHelper.execSQL(sStatement);

                sStatement = "CREATE TABLE IF NOT EXISTS expense_types(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, name TEXT DEFAULT '');";
                mySqlDatabaseHelper.execSQL(sStatement);

                sStatement = "CREATE TABLE IF NOT EXISTS expense_methods(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, name TEXT DEFAULT '');";
                mySqlDatabaseHelper.execSQL(sStatement);

                sStatement = "CREATE TABLE IF NOT EXISTS expense_currency(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, name TEXT DEFAULT '', digits INTEGER DEFAULT 0, readOnly INTEGER DEFAULT 0);";
                mySqlDatabaseHelper.execSQL(sStatement);

                sStatement = "CREATE TABLE IF NOT EXISTS history " +
                        "(" +
                        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        "wirelessID TEXT DEFAULT '', " +
                        "subject TEXT DEFAULT '', " +
                        "type INTEGER DEFAULT 0, " +
                        "timeStamp INTEGER DEFAULT 0, " +
                        "duration INTEGER DEFAULT 0, " +
                        "category TEXT DEFAULT '', " +
                        "multiCategory TEXT DEFAULT '', " +
                        "modifiedPC INTEGER DEFAULT 0, " +
                        "modifiedHH INTEGER DEFAULT 0, " +
                        "private INTEGER DEFAULT 0, " +
                        "company TEXT DEFAULT '', " +
                        "note TEXT DEFAULT '', " +
                        "contactIds TEXT DEFAULT '', " +
                        "contactNames TEXT DEFAULT '', " +
                        "clxdeleted INTEGER DEFAULT 0, " +
                        "recordType INTEGER DEFAULT 7, " +
                        "hasAttachment INTEGER DEFAULT 0, " +
                        "priority INTEGER DEFAULT 2, " +
                        "priorityString TEXT DEFAULT '', " +
                        "location TEXT DEFAULT '', " +
                        "locLong REAL DEFAULT 0, " +
                        "locLat REAL DEFAULT 0, " +
                        "locName TEXT DEFAULT '', " +
                        "locCompany TEXT DEFAULT '', " +
                        "locStreet TEXT DEFAULT '', " +
                        "locCity TEXT DEFAULT '', " +
                        "locState TEXT DEFAULT '', " +
                        "locZip TEXT DEFAULT '', " +
                        "locCountry TEXT DEFAULT '', " +
                        "locMapType TEXT DEFAULT '', " +
                        "locMapFile TEXT DEFAULT '', " +
                        "locMapFileOther TEXT DEFAULT '', " +
                        "nativeId INTEGER DEFAULT 0, "+
                        "smsThreadId INTEGER DEFAULT 0, "+
                        "smsAddress TEXT DEFAULT '', "+
                        "smsMmsType INTEGER DEFAULT 0"+
                        ")";
                mySqlDatabaseHelper.execSQL(sStatement);

                sStatement = "CREATE TABLE IF NOT EXISTS autocomplete(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, fieldID INTEGER DEFAULT 0, value TEXT DEFAULT '');";
                mySqlDatabaseHelper.execSQL(sStatement);

                sStatement = "CREATE TABLE IF NOT EXISTS templates(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, recordType INTEGER DEFAULT 0, name TEXT DEFAULT '', data TEXT DEFAULT '', modifiedHH INTEGER DEFAULT 0);";
                mySqlDatabaseHelper.execSQL(sStatement);

                sStatement = "CREATE TABLE IF NOT EXISTS attachments(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, name TEXT DEFAULT '', file TEXT DEFAULT '',recordType INTEGER DEFAULT 0, recordID INTEGER DEFAULT 0, wirelessID TEXT DEFAULT '', modifiedHH INTEGET DEFAULT 0,size INTEGER DEFAULT 0, crc INTEGER DEFAULT 0, masterID INTEGER DEFAULT 0);";
                mySqlDatabaseHelper.execSQL(sStatement);

                // These tables are created after the fixed ones above, inside the same timing.
                for(TableBase tb : m_arrayTables)
                    mySqlDatabaseHelper.execSQL(tb.getCreateTable());

                lExecStatements = Log.endTimer();

                Log.startTimer();

                if(bCreateInittialContact) {
                    // A new database starts at schema 58, so the upgrade check below sees previous
                    // equal to current and skips. This number has to change together with
                    // lTableSchemaCurrent.
                    App.setPrefLong("tableSchema", 58L);

                    // Plan Plus defaults go only into a database that had no contacts table.
                    if(App.isPlanPlus(getContext()))
                        setDefaultPreferencesPlanPlus();
                }

                long lVersionCodePrevious = getPrefLong("versionCode", 0L);
                long lVersionCodeCurrent  = Utility.getVersionCode(mContext);
                // A previous code of 0 means no versionCode was stored yet, so a first install
                // does not run updateDatabase. Only a higher current code runs it; an equal or
                // lower one leaves the data as it is.
                if(lVersionCodePrevious < lVersionCodeCurrent && lVersionCodePrevious > 0) {
                    updateDatabase(lVersionCodePrevious, lVersionCodeCurrent);
                }

                long lTableSchemaPrevious = getPrefLong("tableSchema", 0l);
                // This is the current schema number. For example, a stored 50 runs
                // updateDatabaseSchema(50, 58), while a stored 58 or 0 runs nothing here.
                long lTableSchemaCurrent  = 58l;
                if(lTableSchemaPrevious < lTableSchemaCurrent && lTableSchemaPrevious > 0)
                    updateDatabaseSchema(lTableSchemaPrevious, lTableSchemaCurrent);

                // isAnyFieldMissing and the three categories columns below catch files whose
                // stored schema number is current but whose columns are not.
                boolean bMissingFields = isAnyFieldMissing();
                if (bMissingFields) {
                    Log.logToFile("log_db.txt", "ClSqlDatabase.onCreate() some fields missing, updating schema");
                }
                boolean bMiscUpgrades = !isField("categories", "accountName") || !isField("categories", "isHistory") || !isField("categories", "private");
                if (bMiscUpgrades || bMissingFields) {
                    // This runs when the stored schema number is current but columns are still
                    // absent; the whole schema update runs again from 1. It can run twice in one
                    // open, once above and once here. Every step of updateDatabaseSchema therefore
                    // has to be safe to repeat on a file that already has some of its columns.
                    updateDatabaseSchema(1, lTableSchemaCurrent);
                }

                lRunDbUpdates = Log.endTimer();

                Log.startTimer();
                loadPrefs();
                lLoadPrefs = Log.endTimer();

                Log.startTimer();
                if(!bHasUserFields) {
                    createDefaultUserFields();
                }

                // Defaults are added when the table was absent before the open or is empty now. A
                // user who deletes every entry gets the defaults back on the next open.
                if(!bExpenseType || getRecordCount("expense_types") == 0) {
                    addDefaultExpenseTypes();
                }

                // Same rule as expense types: the table was absent at the first check or has no
                // rows now.
                if(!bExpenseMethod || getRecordCount("expense_methods") == 0) {
                    Expenses.addDefaultMethods(this, mContext);
                }

                if(!bExpenseCurrency || getRecordCount("expense_currency") == 0) {
                    addDefaultExpenseCurrencies();
                }

                // Priority strings are created only when the table was absent at the first check.
                // An empty existing table stays empty.
                if(!bPriorityStrings) {
                    PriorityStrings.Instance.createDefaultEntries();
                }

                // categories is checked by content only, not by whether it existed before the
                // open.
                if(isTableEmpty("categories"))
                    createDefaultCategories(false);

                lCreateDefaultData = Log.endTimer();

                Log.startTimer();
                // The map is rebuilt after all creations and defaults, so it covers every table
                // now in the file.
                m_hashTables = buildTableMap();
                lBuildTableMap = Log.endTimer();

                // AlarmDB can be null here; its prefs are checked only when it exists.
                if(App.AlarmDB != null)
                    App.AlarmDB.verifyAlarmPrefs();

                // This is the only place the flag becomes true, and the open time is recorded with
                // it.
                mOpenValidDb = true;
                m_lDbOpenedTime = System.currentTimeMillis();
                // Stores 1 when local storage is used for the app, otherwise 0.
                App.setLocalSetting(getContext(), "lastDBStorage", App.useLocalStorageForApp(getContext())?1L:0L);
                Log.logToFile("log_db.txt", "ClSqlDatabase.onCreate() database opened");
            } else {
                // Without a helper only the timings are zeroed, and mOpenValidDb stays false.
                lIsTable = 0L ;
                lDeleteBackup = 0L;
                lExecStatements = 0L;
                lRunDbUpdates = 0L;
                lLoadPrefs = 0L;
                lCreateDefaultData = 0L;
                lBuildTableMap = 0L;
            }

            // This runs on both branches, but not after an early return or an exception.
            loadLoggingLevel();

            Log.d("ClSqlDatabase", "onCreate() Time (ms): BackupDB: " + lBackupDB + ", LoadEncryptionLibs: " + lLoadEncryptionLib + ", OpenOrCreateDB: " + lOpenOrCreateDb + ", IsTableChecks: " + lIsTable + ", DeleteBackup: " + lDeleteBackup + ", ExecStatements: " + lExecStatements + ", DBUpdates: " + lRunDbUpdates + ", LoadPrefs: " + lLoadPrefs + ", CreateDefaultData: " + lCreateDefaultData + ", BuildTableMap: " + lBuildTableMap);
        } catch(Exception e) {
            // Any exception, including one from the second open on the migrate path, closes the
            // helper and returns UnknownError.
            Log.e("ClSqlDatabase", "openOrCreateDatabase failed", e);

            // A failure while closing is ignored, so the helper is still set to null.
            try{ if(mySqlDatabaseHelper != null) mySqlDatabaseHelper.close(); }
            catch(Exception e2) {}
            mySqlDatabaseHelper = null;

            return OpenDatabaseResult.UnknownError;
        }

        return OpenDatabaseResult.Success;
    }

}
