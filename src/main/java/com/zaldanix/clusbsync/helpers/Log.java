/*
 * A static, process-wide logger that appends lines to one text file whose path comes from App,
 * filtered by a numeric level held in a static field. The first write to a file that does not yet
 * exist also writes a header describing the device, storage, time zone, display, sync settings and
 * runtime permissions. When a line cannot be written it is kept in memory and replayed, with a
 * fresh timestamp, before the next line that does get written. The same class formats intents,
 * ContentValues, cursors, content URIs, directory trees, running processes and services into log
 * lines, keeps a stack of elapsed-time timers, and manages side files in the log directory plus an
 * alternate log that can be copied next to the main one and later purged. Every field is static,
 * so all callers share one path, one level, one line counter and one failure queue; log, clear and
 * logToString call init themselves to resolve the path before touching the file.
 */
package com.zaldanix.clusbsync.helpers;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.sync.ContactsSync20;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

@SuppressWarnings({ "deprecation", "unused" })
public class Log 
{
    @SuppressWarnings("unused")
    private static final String TAG = "Log";
    
    // The levels are ordered thresholds, not flags: e() and isEnabled() pass when the level is
    // above kNoLogLevel, d() needs at least kBasicLogLevel and w() needs at least
    // kVerboseLogLevel. A level of 10 therefore writes e() lines only, while 50 writes e() and d()
    // lines but still drops w().
    public static final long kNoLogLevel      = 0;
    public static final long kErrorLogLevel   = 10;
    public static final long kBasicLogLevel   = 50;
    public static final long kVerboseLogLevel = 100;
    // Starts at kNoLogLevel, so nothing reaches the file until setLogLevel raises it.
    private static long sLogLevel = Log.kNoLogLevel;
    // Messages whose write failed. log() swaps in an empty list before replaying them, and while
    // m_bLoggingStoredLines is true failed writes are not queued again, so a replay never adds to
    // the list it is walking.
    private static ArrayList<String> m_cStoredLogLines = new ArrayList<String>();
    public static final String LOGNAME_DB = "log_db.txt";
    private static String m_sFileName; // This is the full path to the log file.
    private static String m_sFileNameAlt; // A second location for the log to save whether Internal, external, etc. 
    // Sequence number written in front of each dated line and then incremented. clear() resets it
    // to 1, and the value 1 also makes log() write a "---- Start Log ----" marker before the line.
    private static long m_lLogLine = 1;
    // Re-entrancy guard set while stored lines are replayed; it stops the nested log() calls from
    // starting a second replay or re-queuing their own failures.
    private static boolean m_bLoggingStoredLines = false;
    // Read and cleared only by log(String, Exception), so a stage is reported in at most one
    // exception line.
    private static int m_iStage = 0; // Records the current stage so a failure can be located in log entries.
    // Stack of start times in milliseconds; startTimer pushes and endTimer pops the newest, so
    // nested timings pair last-in-first-out.
    private static ArrayList<Long> m_arrayTimers = new ArrayList<Long>();
    private static boolean m_bLogFailures = true;
    // Per-line timestamp without a year, for example "03-07 14:05:09"; the header uses its own
    // pattern that adds the year.
    private static ClxSimpleDateFormat DtFmt = new ClxSimpleDateFormat("MM-dd HH:mm:ss");
    
    // When true, setLogLevel forces kBasicLogLevel, getLogLevel lifts any lower stored level to
    // basic, and e(), d() and isEnabled() pass regardless of level; w() still checks the level
    // only. With false, none of these overrides apply.
    private static boolean ALWAYS_ON = false;
    // init() also turns this on when App.isChrome() returns true, and nothing in this class turns
    // it back off.
    private static boolean sMirrorLogToConsole = false; // Set to true to mirror the log to the console on android.
    
    // These are the values to set m_iLastLogFile to.
    public static final int LASTLOG_UNSPECIFIED = 0;
    public static final int LASTLOG_NORMAL = 1;
    public static final int LASTLOG_ALT = 2;
    
    // Which log was last used.
    private static int m_iLastLogFile = LASTLOG_UNSPECIFIED;
    
    // Stores the level that every gate in the class compares against; e(), d(), w() and
    // isEnabled() read sLogLevel directly rather than through getLogLevel. When ALWAYS_ON is set
    // the argument is discarded.
    public static void setLogLevel(long l)
    {
        if(ALWAYS_ON)
        {
            // If we are always on the log level is forced to basic
            l = kBasicLogLevel;
        }
        
        sLogLevel = l;
        if (sMirrorLogToConsole)
            android.util.Log.d("Log", "set Log level: " + Long.toString(sLogLevel));
    }
    
    // Besides returning the level, this writes kBasicLogLevel back into sLogLevel when ALWAYS_ON
    // is set and the stored value is lower, so a reading can change the stored state. copyAltLog
    // uses it to save the level it later restores.
    public static long getLogLevel()
    {
        // If we are always on do not allow the log level to fall below basic
        if(ALWAYS_ON && sLogLevel < kBasicLogLevel)
            sLogLevel = kBasicLogLevel;
        
        return sLogLevel;
    }
    
    public static void clear()
    {
        clear(false);
    }

    // Deletes the main log file unless App.DB holds a non-zero "nologclear" preference; bForce
    // overrides that preference, and the preference is skipped when App.DB is null. The line
    // counter is reset to 1 even when the file is kept, so numbering restarts inside an existing
    // file and no new header is written, but the next dated line is preceded by the "---- Start
    // Log ----" marker.
    public static void clear(boolean bForce)
    {
        try
        {
            boolean bContinue = true;
            
            if(App.DB != null && App.DB.getPrefLong("nologclear", 0) != 0)
                bContinue = false;
              
            if(bForce)
                bContinue = true;
            
            if(bContinue)
            {
                // init() runs first so m_sFileName is resolved; if it is still null, the File
                // constructor throws NullPointerException and the catch below leaves the file in
                // place.
                init();
                File file = new File(m_sFileName);
                if (file.exists())
                    file.delete();
            }
        }
        catch (Exception e)
        {
        }
        m_lLogLine = 1;
    }
    
    public static void setLogFailures(boolean bLogFailures) 
    {
        m_bLogFailures = bLogFailures;
    }

    // Appends the exception's toString after a comma, and inserts the stage set by setLogStage
    // when one is pending, for example "query failed, (LogStage = 4)
    // java.lang.IllegalStateException". The exception must be non-null because its toString is
    // called unconditionally.
    public static void log(String s, Exception e)
    {
        if(m_iStage != 0)
        {
            log(s + ", (LogStage = " + m_iStage + ") " + e.toString(), true);
            m_iStage = 0; // Reset the stage now that we logged it.
            return;
        }
        
        log(s + ", " + e.toString(), true);
    }
    
    public static void log(String s)
    {
        log(s, true);
    }
    
    public static void log(String s, boolean bPrependDate)
    {
        log(s, bPrependDate, null);
    }
    
    // Core writer reached by every other log path. It checks the level, resolves the path, queues
    // the message if the file exists but cannot be written, replays any queued messages, writes
    // the header when the file is new, then appends one line made of an optional number and date,
    // an optional prefix, a background-thread marker and the text. The file is opened and closed
    // for every call, so each line is on disk when the method returns.
    public static void log(String s, boolean bPrependDate, String sPrepend)
    {
        // Shown in the header's Sync Type field when the syncType preference matches none of the
        // known codes.
        String sSyncType = "Unknown";
        // The level check comes before init(), so while logging is disabled no path is resolved
        // and the file system is not touched.
        if(!isEnabled()) // Fail if we are disabled.
            return;
        
        try
        {
            init();
            
            // With no path the message is dropped, not queued, because there is nowhere it could
            // be replayed to.
            if(m_sFileName == null || m_sFileName.length() == 0)
                return; // Do not log with no filename
        
            boolean bNewFile = false;
            File logFile = null;
            if(m_sFileName != null && m_sFileName.length() > 0)
                logFile = new File(m_sFileName);
            
            // Only a file that exists but is not writable lands here; a missing file is created
            // further down. The message is queued when failure logging is on and no replay is
            // running.
            if(logFile == null || (logFile.exists() && logFile.canWrite() == false))
            {
                if(m_bLogFailures && m_bLoggingStoredLines == false)
                    m_cStoredLogLines.add(s);
                return;
            }
            
            // Log any stored log lines
            if(m_cStoredLogLines.size() > 0 && m_bLogFailures && m_bLoggingStoredLines == false)
            {
                m_bLoggingStoredLines = true;
                ArrayList<String> cLines = m_cStoredLogLines; 
                m_cStoredLogLines = new ArrayList<String>();
                
                final int iCount = cLines.size();
                log("-- Logging " + iCount + " stored log statements --");
                for(int i = 0; i < iCount; i++)
                    log(cLines.get(i));
                log("-- Done logging stored log statements --");
                
                m_bLoggingStoredLines = false;
            }
            
            // The timestamp is taken once, so the header and this call's line show the same
            // instant.
            Calendar calCurr = Calendar.getInstance();
            Date dateCurrent = calCurr.getTime();
            String sDate = DtFmt.format(dateCurrent);
            // A file that had to be created here is the only case that writes the header below.
            if(!logFile.exists())
            {
                logFile.createNewFile();
                bNewFile = true;
            }
            // Opened in append mode, so earlier lines, including those just written by a replay,
            // are kept.
            BufferedWriter fwrite = new BufferedWriter(new FileWriter(logFile, true), 256);
            if(bNewFile)
            {
                ClxSimpleDateFormat DtFmt2 = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                fwrite.append("----- LOG START " + DtFmt2.format(dateCurrent) + " -----\r\n");
                
                // Append some device information after the header
                Runtime rt = Runtime.getRuntime();
                TimeZone tz = TimeZone.getDefault();
                String sTZExtra = null;
                
                // Finds this year's daylight-saving changes by starting at noon on 1 January and
                // stepping one day at a time for 365 steps, recording each day whose DST state
                // differs from the day before. A zone that enters and leaves DST once yields one
                // "DST Starts" and one "DST Ends" entry joined by a comma; each reported date is
                // the first noon in the new state.
                if (tz.useDaylightTime())
                {
                    Calendar cal2 = Calendar.getInstance();
                    ClxSimpleDateFormat dtfmtShort = new ClxSimpleDateFormat("yyyy-MM-dd");
                    cal2.set(Calendar.MONTH, 0);
                    cal2.set(Calendar.DAY_OF_MONTH, 1);
                    cal2.set(Calendar.HOUR_OF_DAY, 12);
                    boolean bDst = tz.inDaylightTime(cal2.getTime());
                    for (int i = 0; i < 365; i ++)
                    {
                        cal2.add(Calendar.DATE, 1);
                        if (tz.inDaylightTime(cal2.getTime()) != bDst)
                        {
                            bDst = !bDst;
                            // The first change starts the text and later ones add a separator. If
                            // the zone uses DST but no change falls in the scanned days, sTZExtra
                            // is still null here and the concatenation below renders it as the
                            // text null.
                            if (sTZExtra == null)
                                sTZExtra = "";
                            else 
                                sTZExtra += ", ";
                            if (bDst)
                                sTZExtra += "DST Starts: " + dtfmtShort.format(cal2.getTimeInMillis());
                            else 
                                sTZExtra += "DST Ends: " + dtfmtShort.format(cal2.getTimeInMillis());
                        }
                    }
                    // Offsets are converted from milliseconds to minutes, so a raw offset of
                    // -18000000 ms is logged as -300.
                    sTZExtra += ", UTC Offset: " + (tz.getRawOffset()/60000);
                    sTZExtra += ", DST Shift: " + (tz.getDSTSavings()/60000);
                }
                else 
                    sTZExtra = "DST unused, UTC Offset: " + (tz.getRawOffset()/60000);
                
                // Free and total space of the database storage location; any failure leaves all
                // three values at 0.
                String StoragePath = App.getStorageLocationDb();
                long lFreeSpaceMB = 0;
                long lSizeMB = 0;
                int iFreePercent = 0;
                try
                {
                    if(StoragePath != null && StoragePath.length() > 0)
                    {
                        File dir = new File(StoragePath);
                        if(dir.isDirectory())
                        {
                            StatFs stats = new StatFs(StoragePath);
                            // The byte count is built in double and truncated to whole MB:
                            // 2,000,000 available blocks of 4096 bytes is 8,192,000,000 bytes,
                            // divided by 1,048,576 gives 7812 MB.
                            lFreeSpaceMB = (long)((double)stats.getAvailableBlocks() * (double)stats.getBlockSize() / (1024.0 * 1024.0));
                            lSizeMB = (long)((double)stats.getBlockCount() * (double)stats.getBlockSize() / (1024.0 * 1024.0));
                            // Integer percentage, truncated: 7812 free of 31250 MB gives 24. A
                            // total size of 0 throws ArithmeticException, caught below, which
                            // keeps the MB values already computed and leaves the percentage at 0.
                            iFreePercent = (int) (100 * lFreeSpaceMB / lSizeMB);
                        }
                    }
                }
                catch (Exception e)
                {                    
                }
                
                String sLogInfo = "";
                // Each header block has its own try, so a failure only appends the exception text
                // to that block and the file write itself goes ahead.
                try
                {
                    sLogInfo = "OS v:           " + Build.VERSION.RELEASE;
                    sLogInfo += "\r\nsdk v:          " + App.GetSdkVersion();
                    sLogInfo += "\r\nBrand:          " + Build.BRAND;
                    sLogInfo += "\r\nDevice:         " + Build.DEVICE;
                    sLogInfo += "\r\nModel:          " + Build.MODEL;
                    // The manufacturer field is only read when the SDK version is at least 4;
                    // older versions print Unknown.
                    if (App.GetSdkVersion() >= 4)
                        sLogInfo += "\r\nManufacturer:   " + ClxBuild.MANUFACTURER;
                    else
                        sLogInfo += "\r\nManufacturer:   Unknown";
                    sLogInfo += "\r\nExt path:       " + Environment.getExternalStorageDirectory().toString();
                    sLogInfo += "\r\nExt state:      " + Environment.getExternalStorageState();
                    sLogInfo += "\r\nDb Path:        " + App.getStorageLocationDb();
                    sLogInfo += "\r\nFree Space:     " + lFreeSpaceMB + " MB of " + lSizeMB + " MB (" + iFreePercent + "% free)";
                    sLogInfo += "\r\nSQLite Version: " + ClSqlDatabase.getSQLVersion();
                    sLogInfo += "\r\nMax Memory:     " + rt.maxMemory() + " bytes";
                    sLogInfo += "\r\nFree Memory:    " + rt.freeMemory() + " bytes";
                    sLogInfo += "\r\nTotal Memory:   " + rt.totalMemory() + " bytes";
                    sLogInfo += "\r\nProcessors:     " + rt.availableProcessors();
                    sLogInfo += "\r\nTime Zone:      " + tz.getID() + " (" + sTZExtra + ") (" + tz.getDisplayName() + ")";
                    sLogInfo += "\r\nExtrnl Legacy:  " + isExternalLegacy();
                    sLogInfo += "\r\nMarket:         ";
    
                    // Maps the install market code from App to a label for codes 1 through 7; any
                    // other value prints Unknown.
                    switch(App.getInstallMarket())
                    {
                        case 1:
                            sLogInfo += "MARKET_GOOGLE";
                            break;
                        case 2:
                            sLogInfo += "MARKET_AMAZON";
                            break;
                        case 3:
                            sLogInfo += "MARKET_NOOK";
                            break;
                        case 4:
                            sLogInfo += "MARKET_SAMSUNG";
                            break;
                        case 5:
                            sLogInfo += "MARKET_CLEAN_APP_NETWORK";
                            break;
                        case 6:
                            sLogInfo += "MARKET_SAMSUNG_KNOX";
                            break;
                        case 7:
                            sLogInfo += "MARKET_PLANPLUS";
                            break;
                        default:
                            sLogInfo += "Unknown";
                            break;
                    }
                }
                catch(Exception e)
                {
                    sLogInfo += e.toString();
                }
                
                // Written even if the block above stopped early, so partial device information
                // still reaches the file.
                fwrite.append(sLogInfo);
                
                sLogInfo = "";
                try
                {
                    // The application, display and preference details need App.sDejaLink; without
                    // it this block contributes only the closing separator.
                    if(App.sDejaLink != null)
                    {
                        Context context = App.sDejaLink.getApplicationContext();
                        PackageManager pm = App.sDejaLink.getPackageManager();
                        final String PACKAGE_NAME = context.getPackageName();
                        WindowManager wm = App.sDejaLink.getWindowManager();
                        DisplayMetrics dm = new DisplayMetrics();
                        sLogInfo = "\r\nPackage:        " + PACKAGE_NAME;
    
                        if(pm != null)
                        {
                            PackageInfo pi = null;
                            pi = pm.getPackageInfo(PACKAGE_NAME, 0);
                            
                            if(pi != null)
                            {
                                // Pads the app name to 13 characters so that, with " v:" appended,
                                // the label is 16 characters wide like the other labels; a
                                // 9-character name gets 4 spaces.
                                String nullPad = "";
                                for(int i = App.sDejaLink.getString(R.string.app_name).length(); i < 13; i++)
                                    nullPad += " ";
                                    
                                sLogInfo += "\r\n" + App.sDejaLink.getString(R.string.app_name) + " v:" + nullPad + pi.versionName;
                                sLogInfo += "\r\nVersion code:   " + Integer.toString(pi.versionCode);
                            }
    
                            wm.getDefaultDisplay().getMetrics(dm);
                            int width = dm.widthPixels;
                            int height = dm.heightPixels;
                            // Physical size in inches is pixels divided by dots per inch, and the
                            // diagonal follows by Pythagoras: 1080 x 2340 pixels at 420 dpi gives
                            // 2.571 x 5.571 inches and a 6.136 inch diagonal.
                            double x = width/dm.xdpi;
                            double y = height/dm.ydpi;
                            double diagonal = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
                            sLogInfo += "\r\nResolution:     " + width + " x " + height;
                            sLogInfo += " [" + String.format("%.3f", x) + "\" x " + String.format("%.3f", y) + "\"]";
                            sLogInfo += " [" + String.format("%.3f", diagonal) + "\" diagonal]";
                            sLogInfo += "\r\nDensity:        " + dm.density;
                            sLogInfo += "\r\nScaled Density: " + dm.scaledDensity;
                            sLogInfo += "\r\nScreen Size:    ";
                            // The size checks run largest first, so the first matching label wins;
                            // the raw screenLayout size bits follow in brackets, and any value
                            // other than the three listed, including small, prints "[]".
                            if(DejaLink.isXLargeScreen(App.sDejaLink))
                                sLogInfo += "XLarge";
                            else if(DejaLink.isLargeScreen(App.sDejaLink))
                                sLogInfo += "Large";
                            else if(DejaLink.isNormalScreen(App.sDejaLink))
                                sLogInfo += "Normal";
                            else if(DejaLink.isSmallScreen(App.sDejaLink))
                                sLogInfo += "Small";
                            else
                                sLogInfo += "Unknown";
                            
                        
                            int mask = Configuration.SCREENLAYOUT_SIZE_MASK;
                            switch (mask & App.sDejaLink.getResources().getConfiguration().screenLayout)
                            {
                                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                                    sLogInfo += " [SCREENLAYOUT_SIZE_XLARGE]";
                                    break;
                                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                                    sLogInfo += " [SCREENLAYOUT_SIZE_LARGE]";
                                    break;
                                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                                    sLogInfo += " [SCREENLAYOUT_SIZE_NORMAL]";
                                    break;
                                default: sLogInfo += " []"; break;
                            }
                        }
                        
                        sLogInfo += "\r\nPC Build #:     " + Long.toString(App.sDejaLink.mPref_PcBuildNum);
                        String sSync = "";
                        // Builds the native sync list: both preferences set gives "Contacts,
                        // Calendar"; only contacts gives "Contacts, " whose trailing separator is
                        // stripped; neither gives "None".
                        if(App.getPrefLong("syncAndroidContactsToPC") != 0)
                            sSync += "Contacts, ";
                        if(App.getPrefLong("syncAndroidCalendarToPC") != 0)
                            sSync += "Calendar";
                        if(sSync.endsWith(", "))
                            sSync = sSync.substring(0, sSync.length() - 2);
                        sLogInfo += "\r\nNative Sync:    " + (sSync.length() == 0 ? "None" : sSync);
                        // Translates the syncType preference code to a label; an unmatched code
                        // keeps the "Unknown" default. Code 8 only checks that both stored
                        // credentials are non-empty and marks the type "(Not Setup)" when either
                        // one is missing.
                        switch((int)App.getPrefLong("syncType"))
                        {
                            case 1:
                                sSyncType = "Direct USB (Mass Storage Mode)";
                                break;
                            case 3:
                                sSyncType = "Local Wi-Fi Sync";
                                break;
                            case 7:
                                sSyncType = "Bluetooth";
                                break;
                            case 5:
                                sSyncType = "None";
                                break;
                            case 2:
                                sSyncType = "CL Secure Hosted Wireless";
                                break;
                            case 8:
                            {
                                sSyncType = "DejaCloud";
                                
                                // Try to make sure everything is filled out.
                                String sUserName = App.getPrefStr("cloudUsername");
                                String sPassword = App.getPrefStr("cloudPassword");
                                if(sUserName == null || sUserName.length() == 0 || sPassword == null || sPassword.length() == 0)
                                    sSyncType += " (Not Setup)";
    
                                break;
                            }
                            case 6:
                                sSyncType = "ADB Mode";
                                break;
                            default:
                                break;
                        }
    
                        sLogInfo += "\r\nSync Type:      " + sSyncType;
                        sLogInfo += "\r\nDebug level:    " + Long.toString(App.sDejaLink.mDubugLevel);
                        
                        // Boot time is estimated as wall-clock time minus the time elapsed since
                        // boot; if the device has been up for 3,600,000 ms the logged time is one
                        // hour before now.
                        long lUptime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
                        calCurr.setTimeInMillis(lUptime);
                        sLogInfo += "\r\nDevice Bootup:  " + DtFmt2.format(new Date(lUptime));
                        
                        // Get and log the system time and date formatting
                        DateFormat df = android.text.format.DateFormat.getDateFormat(App.sDejaLink);
                        String sFormat;
                        if (df instanceof SimpleDateFormat)
                            sFormat = ((SimpleDateFormat)df).toPattern();
                        else 
                            sFormat = df.getClass().getName();
                        String sDateFormat = sFormat + " [" + df.format(new Date(System.currentTimeMillis())) + "]";
                        
                        df = android.text.format.DateFormat.getMediumDateFormat(App.sDejaLink);
                        if (df instanceof SimpleDateFormat)
                            sFormat = ((SimpleDateFormat)df).toPattern();
                        else 
                            sFormat = df.getClass().getName();
                        String sMediumDateFormat = sFormat + " [" + df.format(new Date(System.currentTimeMillis())) + "]";
    
                        df = android.text.format.DateFormat.getLongDateFormat(App.sDejaLink);
                        if (df instanceof SimpleDateFormat)
                            sFormat = ((SimpleDateFormat)df).toPattern();
                        else 
                            sFormat = df.getClass().getName();
                        String sLongDateFormat = sFormat + " [" + df.format(new Date(System.currentTimeMillis())) + "]";
    
                        df = android.text.format.DateFormat.getTimeFormat(App.sDejaLink);
                        if (df instanceof SimpleDateFormat)
                            sFormat = ((SimpleDateFormat)df).toPattern();
                        else 
                            sFormat = df.getClass().getName();
                        sFormat += " [" + df.format(new Date(System.currentTimeMillis())) + "]";              
                        sFormat += " [" + (android.text.format.DateFormat.is24HourFormat(App.sDejaLink) ? "24 Hour" : "12 Hour") + "]";
                        
                        sLogInfo += "\r\nDate Format:    " + sDateFormat;
                        sLogInfo += "\r\nM Date Format:  " + sMediumDateFormat;
                        sLogInfo += "\r\nL Date Format:  " + sLongDateFormat;
                        sLogInfo += "\r\nTime Format:    " + sFormat;
                        
                        sLogInfo += "\r\nLocale:         " + Locale.getDefault().toString();
                        sLogInfo += "\r\nDebugging:      " + App.isDebuggingEnabled(App.sDejaLink);
                        sLogInfo += "\r\nApp Location:   " + (App.isInstalledToSdcard(App.sDejaLink) ? "SDCard" : "Local");
                        sLogInfo += "\r\nChrome App:     " + App.isChrome();
                        
                        // Runtime permissions exist from API 23, so the grant state of each listed
                        // permission is only logged there.
                        if(App.GetSdkVersion() >= 23)
                        {
                            ArrayList<String> arrayPer = new ArrayList<String>();
                            arrayPer.add(Manifest.permission.READ_CONTACTS);
                            arrayPer.add(Manifest.permission.WRITE_CONTACTS);
                            arrayPer.add(Manifest.permission.READ_CALENDAR);
                            arrayPer.add(Manifest.permission.WRITE_CALENDAR);
                            arrayPer.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                            arrayPer.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            arrayPer.add(Manifest.permission.CALL_PHONE);
                            arrayPer.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                            arrayPer.add(Manifest.permission.ACCESS_FINE_LOCATION);
                            arrayPer.add(Manifest.permission.RECORD_AUDIO);
                            arrayPer.add(Manifest.permission.READ_PHONE_STATE);
                            
                            sLogInfo += "\r\nPermissons:";
                            
                            for(final String sPermission : arrayPer)
                            {
                                // Strips the "android.permission." prefix and pads to 25
                                // characters so the states line up: "READ_CONTACTS: " is 15
                                // characters and gets 10 spaces.
                                String sReplace = sPermission.replace("android.permission.", "");
                                sReplace += ": ";
                                while(sReplace.length() < 25)
                                    sReplace += " ";
                                sLogInfo += "\r\n  " + sReplace + (App.hasPermission(App.sDejaLink, sPermission) ? "Enabled" : "Disabled");
                            }
                        }
                    }
                    // The separator is inside the try, so when anything above throws, the
                    // exception text is appended in its place and the header has no closing line.
                    sLogInfo += "\r\n-------------------------------------\r\n";
                }
                catch(Exception e)
                {
                    sLogInfo += e.toString();
                }
                fwrite.append(sLogInfo);
            }
            
            // A dated line reads like "12) 03-07 14:05:09 Tag: [BT] message". Undated lines, used
            // by logCursor, carry neither number nor date and leave the counter unchanged.
            if (bPrependDate)
            {
                if (m_lLogLine == 1)
                    fwrite.append("---- Start Log ----\r\n");
                fwrite.append(Long.toString(m_lLogLine++) + ") ");
                fwrite.append(sDate + " ");
            }
            
            // Guarantees a ": " separator after the prefix: "Sync" becomes "Sync: ", while "Sync:
            // " is written as it is.
            if (sPrepend != null && sPrepend.length() > 0)
                fwrite.append((!sPrepend.endsWith(": ") ? sPrepend + ": " : sPrepend));
            
            // Lines written from a thread other than the UI thread are marked "[BT]", but only on
            // dated lines.
            if (!App.isUIThread() && bPrependDate)
                fwrite.append("[BT] ");
            fwrite.append(s);
            fwrite.append("\r\n");
            // Closing after every line releases the file each time, at the cost of reopening it on
            // the next call.
            fwrite.flush();
            fwrite.close();
        }
        catch(IOException e)
        {
            // Failures whose text mentions EROFS or EBUSY, the read-only file system and busy
            // resource errors, are dropped instead of queued.
            if (e.toString().toUpperCase().indexOf("EROFS") >= 0 || e.toString().toUpperCase().indexOf("EBUSY") >= 0)
                return;
            
            // Any other I/O failure queues the message for replay. Only IOException is caught
            // here, so other exceptions raised outside the header's own try blocks reach the
            // caller.
            if(m_bLogFailures && m_bLoggingStoredLines == false)
                m_cStoredLogLines.add(s);
        }
    }
    
    public static void e(String sTag, String sMessage)
    {
        e(sTag, sMessage, null);
    }
    
    // Written whenever the level is above none. The line is "tag: message", with either part left
    // out when null; with an exception it goes through log(String, Exception), so a pending stage
    // is added. The console copy gets the tag and message separately.
    public static void e(String sTag, String sMessage, Exception eException)
    {
        if(sLogLevel > kNoLogLevel || ALWAYS_ON)
        {
            String sLog = "";
            
            if(sTag != null)
                sLog += sTag + ": ";
            if(sMessage != null)
                sLog += sMessage;
            
            if(eException != null)
            {
                log(sLog, eException);
                if (sMirrorLogToConsole)
                    android.util.Log.e(sTag, sMessage, eException);
            }
            else
            {
                log(sLog);
                if (sMirrorLogToConsole)
                    android.util.Log.e(sTag, sMessage);
            }
        }
    }
    
    // The tag is passed as the prefix, so log() adds the ": " separator; a null tag writes the
    // message with no prefix.
    public static void d(String sTag, String sMessage)
    {
        if(sLogLevel >= kBasicLogLevel || ALWAYS_ON)
        {
            log(sMessage, true, sTag);
            if (sMirrorLogToConsole)
                android.util.Log.d(sTag, sMessage);
        }
    }
    
    // Needs the verbose level and, unlike e() and d(), is not opened up by ALWAYS_ON. The line is
    // built like e() and written with a date.
    public static void w(String sTag, String sMessage)
    {
        if(sLogLevel >= kVerboseLogLevel)
        {
            String sLog = "";
            
            if(sTag != null)
                sLog += sTag + ": ";
            if(sMessage != null)
                sLog += sMessage;
            log(sLog);
            if (sMirrorLogToConsole)
                android.util.Log.w(sTag, sMessage);
        }
    }
    
    /**
     * Use this to log an entire binary array. 
     * 
     * @param sFilename Full path of the file to save the binary data to.
     * @param a Binary array to save.
     */
    public static void binaryToFile(String sFilename, byte[] a)
    {
        try
        {
            File file = new File(sFilename);
            if(file.exists() == false)
                file.createNewFile();
            
            // Append mode, so repeated calls accumulate bytes in the same file; any failure is
            // ignored without a log line.
            FileOutputStream writeFile = new FileOutputStream(file, true);
            writeFile.write(a);
            writeFile.close();
        }
        catch(Exception e)
        {
        }
    }
    
    public static void init()
    {
        init(null);
    }
    
    public static void init(Context context)
    {
        init(context, false);
    }

    // Resolves the main path from App once and the alternate path only when a context is supplied
    // and none is set yet; later calls keep the cached values. bForce clears both first so they
    // are read again from App. Exceptions are swallowed, leaving the fields as they were, or null
    // after a forced reset.
    public static void init(Context context, boolean bForce)
    {
        try
        {
            if(bForce)
            {
                m_sFileName = null;
                m_sFileNameAlt = null;
            }
            
            if(m_sFileName == null)
                m_sFileName = App.getStorageFileLog();
            if(context != null && m_sFileNameAlt == null)
                m_sFileNameAlt = App.getStorageFileLogAlt(context);
            
            if (App.isChrome())
                sMirrorLogToConsole = true;
        }
        catch(Exception e)
        {
        }
    }
    
    public static String logToString()
    {
        // The default cap is 2,097,152 bytes, which is 2 MiB.
        return logToString(2097152);
    }
    
    // Reads the main log in 8192-byte chunks and checks the cap only after the next chunk has been
    // read, so the result can pass iMax by up to one chunk: with iMax 10000 the loop stops after
    // 16384 bytes. An iMax of 0 or less reads the whole file. On any failure the returned text is
    // an error message instead of log content.
    public static String logToString(int iMax)
    {
        String sLog = "";
        byte[] data = new byte[8192];
        try
        {
            init();
            
            File file = new File(m_sFileName);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            
            FileInputStream readFile = new FileInputStream(file);
            int nRead = readFile.read(data);
            
            while (nRead >= 0)
            {
              buffer.write(data, 0, nRead);
              nRead = readFile.read(data);
              if (iMax > 0 && buffer.size() >= iMax)
                  break;
            }
            
            byte[] outputByteArray = buffer.toByteArray();
            // The bytes are decoded as UTF-8, so a cut made by the cap can fall inside a
            // multi-byte character.
            sLog = new String(outputByteArray, "UTF8");
            
            readFile.close();
        }
        catch(Exception e)
        {
            sLog = "Failed to load log file: " + e.toString();
        }
        return sLog;
    }
    
    /**
     * Sets the current stage to help locate exactly where a failure occurred. The stage is added to the
     * next logged exception and then reset.
     * 
     * @param iStage The stage to record, 0 to clear it.
     */
    public static void setLogStage(int iStage)
    {
        m_iStage = iStage;
    }
    
    /**
     * Logs all of the files and directories at the specified path.
     * 
     * @param sPath The path to log. If null will log all locations returned from the File.listRoots() method.
     */
    public static void logDirectory(String sPath)
    {
        // Non-recursive listing without sizes.
        if(!isEnabled()) // Fail if we are disabled.
            return;
        logDirectory(sPath, false);
    }
    
    /**
     * Logs all of the files and directories at the specified path.
     * 
     * @param sPath The path to log. If null will log all locations returned from the File.listRoots() method.
     */
    public static void logDirectory(String sPath, boolean bRecurse)
    {
        if(!isEnabled()) // Fail if we are disabled.
            return;
        
        // Only this overload writes the header line naming the path.
        d("Log", "logDirectory(" + sPath + ")");
        logDirectory(sPath, bRecurse, false);
    }

    /**
     * Logs all of the files and directories at the specified path.
     * 
     * @param sPath The path to log. If null will log all locations returned from the File.listRoots() method.
     * @param bRecurse True to logs all sub-directories.
     * @param bFileSize True to log the file size of all the files. 
     */
    public static void logDirectory(String sPath, boolean bRecurse, boolean bFileSize)
    {
        // Recursive worker; it does not check isEnabled itself, but every line goes through d(),
        // which does. A null path lists the file system roots, and listFiles returning null is
        // treated as an empty directory.
        try
        {
            File file = null;
            
            if(sPath != null)
                file = new File(sPath);
            
            if(file == null || (file.isDirectory() == true && file.exists() == true))
            {
                File[] f = null;
                if(file == null)
                    f = File.listRoots();
                else
                    f = file.listFiles();
                
                String sLog;

                final int iCount = (f != null ? f.length : 0);
                for(int i = 0; i < iCount; i++)
                {
                    // Non-recursive lines are numbered from zero, so the first of three entries
                    // reads "(0 of 3)"; recursive lines carry only the path.
                    if(!bRecurse)
                        sLog = "(" + i + " of " + iCount + ") " + f[i].getAbsolutePath();
                    else 
                        sLog = f[i].getAbsolutePath();
                    
                    sLog += (f[i].isDirectory() == true ? " (Directory)" : " (File)");
                    
                    if (bFileSize)
                    {
                        if (!f[i].isDirectory()) 
                            sLog += " (Size=" + f[i].length() + ")";
                    }
                    
                    d("Log", sLog);
                    // Depth-first: each directory's line is followed at once by the lines of its
                    // contents.
                    if(bRecurse && f[i].isDirectory())
                        logDirectory(f[i].getAbsolutePath(), bRecurse, bFileSize);
                }
            }
            else
            {
                d("Log", "logDirectory() - Not a directory or does not exist");
            }
        }
        catch(Exception e)
        {
            // The exception line includes a pending log stage, if one is set.
            e("Log", "logDirectory(" + sPath + ")", e);
        }
    }

    /**
     * Logs details about an Intent.
     */
    public static void logIntent(Intent intent, String sMessage)
    {
        if(!isEnabled()) // Fail if we are disabled.
            return;
        
        d("Log", sMessage + " " + intentToString(intent));
    }
    
    // Produces "component: …, uri: …, action: …, type: …, flags: N, categories: …, extras: …",
    // with placeholder text for each missing part; a null intent returns an empty string.
    public static String intentToString(Intent intent)
    {
        String sLog = "";
        
        if(intent == null)
            return sLog;
        
        try
        {
            if(intent != null)
            {
                Uri data = intent.getData();
                String sType = intent.getType();
                String sAction = intent.getAction();
                Set<String> strCategories = intent.getCategories();
                ComponentName cn = intent.getComponent();
                Bundle extras = intent.getExtras();
                int iFlags = intent.getFlags();
                
                if (cn != null)
                    sLog = "component: " + cn.toString();
                else 
                    sLog = "component: <no component>";

                if (data != null)
                    sLog += ", uri: " + data.toString();
                else 
                    sLog += ", uri: <no url>";
                
                if(sAction != null)
                    sLog += ", action: " + sAction;
                else 
                    sLog += ", action: <no action>";

                if(sType != null && sType.length() > 0)
                    sLog += ", type: " + sType;
                else 
                    sLog += ", type: <no type>";
    
                sLog += ", flags: " + iFlags;
                
                // Log out all the categories.
                sLog += ", categories: ";
                // Categories are concatenated with no separator between them; an empty or missing
                // set prints "<no categories>".
                int iCount = 0;
                Object[] o = null;
                if(strCategories != null)
                {
                    o = strCategories.toArray();
                    iCount = o.length;
                    for(int i = 0; i < iCount; i++)
                        sLog += o[i].toString();
                }
                if(iCount <= 0)
                    sLog += "<no categories>";
                
                sLog += ", extras: ";
                iCount = 0;
                if(extras != null)
                {
                    Set<String> strExtras = extras.keySet();
                    if(strExtras != null)
                    {
                        o = strExtras.toArray();
                        iCount = o.length;
                        for(int i = 0; i < iCount; i++)
                        {
                            // Extras are written as "(key=value)" separated by single spaces, and
                            // null values show as "(null)".
                            if(i > 0)
                                sLog += " ";
                            
                            Object oValue = extras.get(o[i].toString());
                            if(oValue != null)
                            {
                                // Integer arrays show at most five values: [1,2,3,4,5,6,7] is
                                // written as "(key=[1, 2, 3, 4, 5, ...])".
                                if(oValue instanceof int[])
                                {
                                    sLog += "(" + o[i].toString() + "=[";
                                    int values[] = (int[])oValue;
                                    for(int j = 0, jCount = values.length; j < jCount; j++)
                                    {
                                        if(j > 0)
                                            sLog += ", ";
                                        if(j >= 5)
                                        {
                                            sLog += "...";
                                            break;
                                        }
                                        else
                                            sLog += values[j];
                                    }
                                    sLog += "])";
                                }
                                else 
                                    sLog += "(" + o[i].toString() + "=" + oValue.toString() + ")";
                            }
                            else 
                                sLog += "(" + o[i].toString() + "=(null))";
                        }
                    }
                }
                // Reached with a count of 0 when there is no Bundle, no key set or an empty one.
                if(iCount <= 0)
                    sLog += "<no extras>";
            }
        }
        catch(Exception e)
        {
            // The partial text built so far is both logged and returned.
            e("Log", "intentToString()", e);
            d("Log", sLog);
        }
        
        return sLog;
    }
    
    /**
     * Copy the file m_sFileNameAlt to a new file name next to the main log.
     */
    public static void copyAltLog()
    {
        // The level is saved, set to none during the copy, and restored after the try on both the
        // success and the swallowed-exception paths.
        long lLogLevel = getLogLevel(); // Store the current log level.
        try
        {
            // Turn off logging while copying.
            setLogLevel(Log.kNoLogLevel);

            if(m_sFileNameAlt != null && m_sFileNameAlt.length() > 0)
            {
                File fileAlt = new File(m_sFileNameAlt);

                if(fileAlt.exists() && App.isStorageAvailable() == true)
                {
                    long lLength = fileAlt.length();

                    if(lLength > 0)
                    {
                        String sNewName = m_sFileName;
                        ClxSimpleDateFormat DtFmt2 = new ClxSimpleDateFormat("MM-dd HH-mm-ss");
                        // The copy's name is the main log path with every ".txt" replaced by
                        // "-alt-" plus the current "MM-dd HH-mm-ss" and ".txt", so it sits next to
                        // the main log.
                        sNewName = sNewName.replace(".txt", "-alt-" + DtFmt2.format(System.currentTimeMillis()) + ".txt");

                        // The alternate file is deleted only when the copy succeeds; an empty one
                        // is deleted without copying.
                        if(Utility.copyFile(m_sFileNameAlt, sNewName, true))
                        {
                            fileAlt.delete();
                            Log.d("Log", "copyAltLog() copied file: " + sNewName + " (" + lLength + " bytes)");
                        }
                    }
                    else
                        fileAlt.delete();
                }
            }
        } 
        catch(Exception e) 
        {
        }

        // Restore the old log level
        setLogLevel(lLogLevel);        
    }
    
    /**
     * Deletes the old alt logs.
     */
    public static void deleteOldAltLogs()
    {
        File[] arrayFiles = null;
        String sFilename = "";
        int iDeleted = 0;
        boolean bDelete = false;
        Calendar calLogDate = Calendar.getInstance();
        Calendar calMax = Calendar.getInstance();
        
        try
        {
            arrayFiles = new File(App.getStorageLocationLog()).listFiles();
            // Three days is 259,200,000 ms, which still fits the int arithmetic before it is
            // widened to long.
            long lDeleteOfsetMs = 1000 * 60 * 60 * 24 * 3; // 3 days.
            long lCurrentMs = System.currentTimeMillis();
            long lDeleteMs = lCurrentMs - lDeleteOfsetMs;
            // Both calendars are set to noon today; calMax is then moved to noon tomorrow, so
            // names dated up to tomorrow are not treated as future dates.
            calLogDate.set(Calendar.HOUR_OF_DAY, 12);
            calLogDate.set(Calendar.MINUTE, 0);
            calLogDate.set(Calendar.SECOND, 0);
            calLogDate.set(Calendar.MILLISECOND, 0);

            calMax.set(Calendar.HOUR_OF_DAY, 12);
            calMax.set(Calendar.MINUTE, 0);
            calMax.set(Calendar.SECOND, 0);
            calMax.set(Calendar.MILLISECOND, 0);
            // We will use calMax to prevent any future dates from getting deleted by adding a day to our current day.
            calMax.add(Calendar.DATE, 1);

            if(arrayFiles != null)
            {
                final int iCount = arrayFiles.length;
                if(iCount > 0)
                    Log.d("Log", "deleteOldAltLogs() found " + iCount + " files");
            
                for(int i = 0; i < iCount; i++)
                {
                    sFilename = arrayFiles[i].getName().toLowerCase();
                    // Only files whose lowercased name starts "log-" and ends ".txt" are
                    // candidates. Any of them is deleted when it was last modified more than three
                    // days ago; "log-alt-" files are also deleted when the month and day in their
                    // name fall before the cutoff or after tomorrow noon.
                    if(sFilename.startsWith("log-") && sFilename.endsWith(".txt"))
                    {
                        bDelete = false;
        
                        // Also check the date in the name of the "alt" logs.
                        try
                        {
                            // The name carries no year, so its date is placed in the current year:
                            // a "log-alt-12-30" name read in early January becomes 30 December of
                            // this year, which is after calMax and so deleted.
                            if(sFilename.startsWith("log-alt-") && sFilename.length() > 13)
                            {
                                // Get just the portion of the filename dealing with month and day.
                                String sDate = sFilename.substring(8, 13); // Format is MM-dd
                                
                                int iMonth = Integer.parseInt(sDate.substring(0, 2));
                                int iDay = Integer.parseInt(sDate.substring(3, 5));
                                
                                // Calendar months are zero based.
                                calLogDate.set(Calendar.MONTH, iMonth - 1);
                                calLogDate.set(Calendar.DAY_OF_MONTH, iDay);
                                
                                if(calLogDate.getTimeInMillis() < lDeleteMs || calLogDate.getTimeInMillis() > calMax.getTimeInMillis())
                                    bDelete = true;
                                else
                                    bDelete = false;
                            }
                        }
                        catch(NumberFormatException e)
                        {
                            // A name whose month or day is not numeric is judged only by its
                            // modification time.
                            bDelete = false;
                        }                        
                        
                        if(arrayFiles[i].lastModified() < lDeleteMs || bDelete)
                        {
                            arrayFiles[i].delete();
                            iDeleted++;
                        }
                    }
                }
            }
            Log.d("Log", "deleteOldAltLogs() deleted " + iDeleted + " files");
        }
        catch(Exception e)
        {
            Log.e("Log", "deleteOldAltLogs()", e);
        }
    }
    
    /**
     * Logs a ContentValues to allow easy debugging.
     * 
     * @param values The values to log.
     * @param sTag Text logged in front of the values.
     */
    public static void logContentValues(ContentValues values, String sTag)
    {
        // Logs "tag (key=value) (key=value)" in a single d() line; a null or empty ContentValues
        // leaves sLog null, which concatenates as "tag null".
        if(!isEnabled()) // Fail if we are disabled.
            return;
        
        String sLog = null;
        
        if(values != null)
        {
            Set<Map.Entry<String, Object>> set = values.valueSet();
            for (Map.Entry<String, Object> row : set) 
            {
                Object oValue = row.getValue();
                
                if(sLog == null)
                    sLog = "(" + row.getKey() + "=" + (oValue != null ? oValue.toString() : "(null)") + ")";
                else
                    sLog += " (" + row.getKey() + "=" + (oValue != null ? oValue.toString() : "(null)") + ")";
            }
        }

        d("Log", sTag + " " + sLog);
    }
    
    public static void startTimer()
    {
        m_arrayTimers.add(Long.valueOf(System.currentTimeMillis()));
    }
    
    // Returns milliseconds since the most recent unmatched startTimer and pops it: a start at time
    // T ended at T plus 250 returns 250. Calling it with an empty stack throws
    // IndexOutOfBoundsException.
    public static long endTimer()
    {
        long lRight = System.currentTimeMillis();
        long lLeft = m_arrayTimers.get(m_arrayTimers.size() - 1);
        long lResult = lRight - lLeft;
        
        m_arrayTimers.remove(m_arrayTimers.size() - 1);
        
        return lResult;
    }
    
    public static void clearTimer()
    {
        m_arrayTimers.clear();
    }
    
    /**
     * Appends a timestamped line to the named file in the log directory.
     */
    public static void logToFile(String sFilename, String sText)
    {
        // Appends "MM-dd HH:mm:ss text" to a side file in the main log's directory, creating it if
        // needed. There is no level check, and nothing is written if the main path has not been
        // resolved by init.
        File file;
        try 
        {
            file = getLogFile(sFilename, true);

            if (file != null)
            {
                BufferedWriter fwrite;
                fwrite = new BufferedWriter(new FileWriter(file, true), 256);

                ClxSimpleDateFormat DtFmt2 = new ClxSimpleDateFormat("MM-dd HH:mm:ss");
                fwrite.append(DtFmt2.format(System.currentTimeMillis()) + " ");

                fwrite.append(sText);
                fwrite.append("\r\n");
                fwrite.flush();
                fwrite.close();            
            }
        } 
        catch (Exception e) 
        {
            e.toString();
        }       
    }
    
    /**
     * Returns the named file in the log directory, or null if it does not exist.
     * 
     * @param bCreate True to create the file if it does not exist.
     */
    public static File getLogFile(String sFilename, boolean bCreate)
    {
        // Resolves the name against the parent directory of the main log path, adding a slash when
        // it is missing. Returns null when the main path is unset or has no parent, or when the
        // file is missing and bCreate is false. It does not call init itself.
        File fileRet = null;
        boolean bContinue = false;
        
        try 
        {
            // Use the directory where the log files are kept.
            if (m_sFileName != null && m_sFileName.length() > 0)
            {
                fileRet = new File(m_sFileName);
                String sFilePath = fileRet.getParent();
                if (sFilePath != null && sFilePath.length() > 0)
                {
                    if (sFilePath.endsWith("/") == false)
                        sFilePath += "/";
                    sFilePath += sFilename;
                    fileRet = new File(sFilePath);
                    if (fileRet.exists() == false && bCreate)
                        fileRet.createNewFile();
                    if (fileRet.exists())
                        bContinue = true;
                }
            }
        }
        catch (Exception e)
        {
            e.toString();
        }
        
        return bContinue ? fileRet : null;
    }

    /**
     * Trims the named file in the log directory down to about iTarget bytes, keeping the end of the file.
     */
    public static void trimLog(String sFilename, int iTarget)
    {
        try 
        {
            File file = getLogFile(sFilename, false);
            
            if (file != null)
            {
                long lSize = file.length();
                
                // Files over 100,000 bytes that exceed the target are deleted outright: 150,000
                // bytes with a target of 50,000 is deleted, while 80,000 bytes with the same
                // target is trimmed below.
                if (lSize > 100000 && lSize > iTarget) // Just purge the file if it is really big.
                {
                    file.delete();
                    return;
                }
                
                if (lSize > iTarget)
                {
                    String sContent = Utility.fileToString(file.getPath());
                    
                    // Starts at size minus target, scans forward to the next carriage return and
                    // skips the line break, so the kept text begins on a whole line: 80,000 bytes
                    // with a target of 50,000 starts the scan at 30,000. If no carriage return
                    // follows, charAt throws and the catch leaves the file unchanged.
                    long lStart = lSize - iTarget;
                    while (sContent.charAt((int)lStart) != '\r')
                        lStart++;
                    while (sContent.charAt((int)lStart) == '\r' || sContent.charAt((int)lStart) == '\n')
                        lStart++;
                    
                    // The marker line shows that the start of the file was removed.
                    String sTrimmed = "-- trimmed --\r\n" + sContent.substring((int)lStart);
                    Utility.stringToFile(file.getPath(), sTrimmed);
                }
            }
        }
        catch (Exception e)
        {
            e.toString();
        }
    }
    
    /**
     * Logs all of the files and directories in the app directory
     */
    public static void logInternalData(Context c)
    {
        if(!isEnabled()) // Fail if we are disabled.
            return;
        
        // Recursive listing with file sizes of the app's data directory.
        logDirectory("/data/data/com.zaldanix.clusbsync", true, true);
    }
    
    /**
     * Logs all of the running processes and services.
     */
    public static void logProcessesAndServices(Context c)
    {
        if(!isEnabled()) // Fail if we are disabled.
            return;
        
        logRunningProcesses(c);
        logRunningServices(c);
    }
    
    /**
     * Logs all of the running processes.
     */
    public static void logRunningProcesses(Context c)
    {
        // Collects one line per running process, "name [label] [EXTERNAL]", with the label taken
        // from the process's first package and a package count added when there are several.
        // System and user processes are sorted separately, system first, and written together in a
        // single d() call with line breaks.
        if(!isEnabled()) // Fail if we are disabled.
            return;
        
        List<ActivityManager.RunningAppProcessInfo> processes = null;
        ActivityManager activityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        ArrayList<String> arrayProcesses = new ArrayList<String>();
        ArrayList<String> arrayProcessesSystem = new ArrayList<String>();
        StringBuilder sLog = new StringBuilder();

        PackageManager pkgMgr = c.getPackageManager();
        ApplicationInfo app = null;
        processes = activityManager.getRunningAppProcesses();
        
        if(processes != null)
        {
            final int iCount = processes.size();
        
            for(int i = 0; i < iCount; i++) 
            {
                ActivityManager.RunningAppProcessInfo process = processes.get(i);
                String sProcessName = process.processName;
                String sUserLabel = null;
                String sExtra = "";
                boolean bSystem = false;
                
                try 
                {
                    // A package that cannot be found leaves the label as "Unknown" and the process
                    // counted as a user process.
                    app = pkgMgr.getApplicationInfo(process.pkgList[0], 0);
                    if(app != null)
                    {
                        // No label is loaded for the keyguard.
                        if (app.packageName != null && !app.packageName.equalsIgnoreCase("com.android.keyguard"))
                            sUserLabel = app.loadLabel(pkgMgr).toString();
                        bSystem = ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                        if((app.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)
                            sExtra += "EXTERNAL ";
                    }
                }
                catch (PackageManager.NameNotFoundException e)
                {
                }

                if(sUserLabel == null || sUserLabel.length() == 0)
                    sUserLabel = "Unknown";
                if(process.pkgList != null && process.pkgList.length > 1)
                    sUserLabel += " (" + process.pkgList.length + " packages)";

                sExtra = sExtra.trim();
                if(sExtra.length() > 0)
                    sExtra = " [" + sExtra + "]";
                
                sProcessName += " [" + sUserLabel + "]" + sExtra;
                
                if(bSystem)
                    arrayProcessesSystem.add("System Process: " + sProcessName);
                else 
                    arrayProcesses.add("User Process: " + sProcessName);
            }
            
            Collections.sort(arrayProcessesSystem);
            final int iCount2 = arrayProcessesSystem.size();
            for(int i = 0; i < iCount2; i++)
            {
                sLog.append("\r\n");
                sLog.append(arrayProcessesSystem.get(i));
            }
    
            Collections.sort(arrayProcesses);
            final int iCount3 = arrayProcesses.size();
            for(int i = 0; i < iCount3; i++)
            {
                sLog.append("\r\n");
                sLog.append(arrayProcesses.get(i));
            }
            
            Log.d("Log", "logRunningProcesses()" + sLog.toString());
        }    	
    }

    /**
     * Logs all of the running services.
     */
    public static void logRunningServices(Context c)
    {
        if(!isEnabled()) // Fail if we are disabled.
            return;
        
        List<ActivityManager.RunningServiceInfo> services = null;
        ActivityManager activityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        ArrayList<String> arrayServices = new ArrayList<String>();
        ArrayList<String> arrayServicesSystem = new ArrayList<String>();
        StringBuilder sLog = new StringBuilder();
        ApplicationInfo app = null;

        PackageManager pkgMgr = c.getPackageManager();
        // At most 100 running services are requested.
        services = activityManager.getRunningServices(100);
        
        if(services != null)
        {
            final int iCount = services.size();
            String sPackage = null;
            for(int i = 0; i < iCount; i++) 
            {
                ActivityManager.RunningServiceInfo service = services.get(i);
                ServiceInfo info = null;
                boolean bSystem = false;
                String sUserLabel = null;
                
                try 
                {
                    // The label falls back to the package name when none is loaded, and an
                    // application that cannot be looked up counts as a user service. Each line is
                    // "class [label]", sorted like the process list with system services first.
                    info = pkgMgr.getServiceInfo(service.service, 0);
                    sPackage = service.service.getPackageName();
                    app = null;             
                    
                    if(sPackage == null || sPackage.equalsIgnoreCase("com.android.keyguard"))
                        sUserLabel = null; // No label is loaded for the keyguard.
                    else 
                        sUserLabel = info.loadLabel(pkgMgr).toString();
                    
                    app = pkgMgr.getApplicationInfo(info.packageName, 0);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    app = null;
                }

                if(app != null)
                    bSystem = ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0);

                if(sUserLabel == null || sUserLabel.length() == 0)
                    sUserLabel = sPackage;
                
                sUserLabel = service.service.getClassName() + " [" + sUserLabel + "]";
    
                if(bSystem)
                    arrayServicesSystem.add("System Service: " + sUserLabel);
                else 
                    arrayServices.add("User Service: " + sUserLabel);
            }
            
            Collections.sort(arrayServicesSystem);
            final int iCount2 = arrayServicesSystem.size();
            for(int i = 0; i < iCount2; i++)
            {
                sLog.append("\r\n");
                sLog.append(arrayServicesSystem.get(i));
            }
    
            Collections.sort(arrayServices);
            final int iCount3 = arrayServices.size();
            for(int i = 0; i < iCount3; i++) 
            {
                sLog.append("\r\n");
                sLog.append(arrayServices.get(i));
            }

            Log.d("Log", "logRunningServices()" + sLog.toString());
        }        
    }
    
    /**
     * Check if logging is enabled
     */
    public static boolean isEnabled()
    {
        // The same check that gates e(); d() and w() use higher thresholds.
        if(sLogLevel > kNoLogLevel || ALWAYS_ON)
            return true;
        return false;
    }
    
    /**
     * Logs the local settings stored in the shared preferences (Setup, Sync settings, etc.).
     * 
     * @param context The current application context.
     */
    public static void logLocalSettings(Context context)
    {
        // Writes each non-null entry of the named shared preferences file as its own d() line
        // between START and END markers; entries with null values are skipped.
        if(context == null)
            return;
        Log.d("Log", "logLocalSettings() START");
        
        try
        {
            SharedPreferences settings = context.getSharedPreferences("DejaOffice", Context.MODE_PRIVATE);
            
            if(settings != null)
            {
                Map<String,?> keys = settings.getAll();
                if(keys != null)
                {
                    for(Map.Entry<String, ?> entry : keys.entrySet())
                    {
                        if(entry != null && entry.getValue() != null)
                            Log.d("Log", "Key: " + entry.getKey() + ", Value: " + entry.getValue().toString());
                    }
                }
            }
        }
        catch(Exception e)
        {
            Log.e("Log", "logLocalSettings()", e);
        }
        
        Log.d("Log", "logLocalSettings() END");
    }
    
    public static void logUri(Uri uri, ContentResolver contentResolver)
    {
        logUri(uri, contentResolver, null);
    }
    
    public static void logUri(Uri uri, ContentResolver contentResolver, DejaLink.GenericProgressCallback callback) 
    {
        String sSelection = null;
        String[] sSelectionArgs = null;
        
        if (uri == null || contentResolver == null)
            return;
        
        // Raw contacts are filtered to rows with deleted=0 when App.useContact20() is true; any
        // other URI is queried unfiltered.
        if (uri.equals(ContactsSync20.getRawContacts_CONTENT_URI()) && App.useContact20())
        {
            sSelection = "deleted=?";
            sSelectionArgs = new String[] {"0"};
        }
        
        logUri(uri, contentResolver, sSelection, sSelectionArgs, callback);
    }
    
    public static void logUri(Uri uri, ContentResolver contentResolver, String selection, String[] selectionArgs)
    {
        logUri(uri, contentResolver, selection, selectionArgs, null);
    }
    
    // Queries every column with no sort order and passes the cursor to logCursor. A null cursor
    // logs the selection and its arguments joined by commas, with "null" for missing ones. The
    // cursor is closed after the try, including after a caught exception.
    public static void logUri(Uri uri, ContentResolver contentResolver, String selection, String[] selectionArgs, DejaLink.GenericProgressCallback callback) 
    {
        Cursor cursor = null;
        
        if(contentResolver == null || uri == null)
            return;
        
        try
        {
            cursor = contentResolver.query(uri, null, selection, selectionArgs, null);
            if(cursor != null)
            {
                logCursor(uri.toString(), cursor, callback);
            }
            else
            {
                String sLog = "logUri(" + uri.toString() + ") failed to retrieve cursor";

                if(selection == null)
                    selection = "null";
                
                String sSelectionArgs = "";
                if(selectionArgs != null)
                {
                    for(String s : selectionArgs)
                    {
                        if(sSelectionArgs.length() > 0)
                            sSelectionArgs += ",";
                        sSelectionArgs += s;
                    }
                }
                else 
                    sSelectionArgs = "null";
                
                sLog += " (Selection=" + selection + ", SelectionArgs=" + sSelectionArgs.toString() + ")";
                Log.d("Log", sLog);
            }
        }
        catch(Exception e)
        {
            Log.e("Log", "logUri(" + uri.toString() + ") failed", e);
        }
        
        if(cursor != null)
            cursor.close(); // Close the cursor once we are done with it.
    }
    
    public static void logCursor(String sTitle, Cursor cursor)
    {
        logCursor(sTitle, cursor, null);
    }
    
    /**
     * Logs a cursor to the log file for easy debugging.
     * 
     * @param sTitle The name of the cursor to display in the log file.
     * @param cursor The cursor to display.
     * @param callback A progress callback used to abort the logging.
     */
    public static void logCursor(String sTitle, Cursor cursor, DejaLink.GenericProgressCallback callback)
    {
        logCursor(sTitle, cursor, callback, 0);
    }
    
    /**
     * Logs a cursor to the log file for easy debugging.
     * 
     * @param sTitle The name of the cursor to display in the log file.
     * @param cursor The cursor to display.
     * @param callback A progress callback used to abort the logging.
     * @param iMaxRecords The max number of records to get. Use 0 to get all records.
     */
    public static void logCursor(String sTitle, Cursor cursor, DejaLink.GenericProgressCallback callback, int iMaxRecords) 
    {
    	// Writes the cursor as tab-separated text with no dates: one header row of column names,
    	// then one line per row, then the record count. The stages set along the way are what
    	// log(String, Exception) reports when an exception from here is later logged through e(),
    	// as logUri's catch does.
    	final int kBufferSize = 8192;
        StringBuffer sbData = new StringBuffer(kBufferSize);
        boolean bContinue = true;
        boolean bMoreRows;
        byte[] binaryData;

        setLogStage(1);
        
        Log.log("logCursor(" + sTitle + ") (rows = " + cursor.getCount() + ")", false);
        int iCount = cursor.getColumnCount();
        for(int i = 0; i < iCount; i++)
        {
            if(i > 0)
                sbData.append("\t");
            sbData.append(cursor.getColumnName(i));
        }
        Log.log(sbData.toString(), false);
        setLogStage(2);
        
        int iCursorCount = cursor.getCount();
        int iCurrentCount = 0;
        
        if(cursor.moveToFirst())
        {
            do
            {
                sbData = new StringBuffer(kBufferSize);
                setLogStage(3);
                iCurrentCount++;
                // The callback is asked once per column with the row's progress percentage, for
                // example row 3 of 12 gives 25; returning false stops the current row and the loop
                // after it is written.
                for(int i = 0; i < iCount && bContinue; i++)
                {
                    if(callback != null)
                        bContinue = callback.onProgress(null, (iCurrentCount * 100 / iCursorCount), -1, -1);
                    if(bContinue)
                    {
                        if(i > 0)
                            sbData.append("\t");
                
                        String sData;
                        try
                        {
                            setLogStage(4);
                            // Columns that cannot be read as text are tried as a blob and written
                            // as signed byte values; a 10-byte blob becomes "<[Binary size=10] 1 2
                            // ...>", and only the first 52 bytes are shown before "...". If the
                            // blob read also fails the field is "<exception>".
                            sData = cursor.getString(i);
                        }
                        catch(Exception e)
                        {
                            try
                            {
                                setLogStage(5);
                                binaryData = cursor.getBlob(i);
                                final int iCount2 = binaryData.length;
                                sData = "<[Binary size=" + iCount2 + "]";
                                for (int j = 0; j < iCount2; j ++)
                                {
                                    sData += " " + Byte.toString(binaryData[j]);
                                    if (j > 50)
                                    {
                                        sData += "...";
                                        break;
                                    }
                                }
                                sData += ">";
                            }
                            catch(Exception e2)
                            {
                                sData = "<exception>";
                            }
                        }
                        
                        setLogStage(6);
                        // A null value appends nothing, leaving an empty field between the tabs so
                        // later columns stay aligned with the header.
                        if(sData != null)
                        {
                            setLogStage(7);
                            // Escapes tabs and line breaks so each row stays on one tab-separated
                            // line: "a\r\nb" becomes "a<cr>b" and an embedded tab becomes "<tab>".
                            sData = sData.replace("\t", "<tab>");
                            sData = sData.replace("\r\n", "\n");
                            sData = sData.replace("\r", "\n");
                            sData = sData.replace("\n", "<cr>");
                            sbData.append(sData);
                        }
                    }
                }
                setLogStage(8);
                // The cursor is advanced before the row is written so the limit check below knows
                // whether more rows remain.
                bMoreRows = cursor.moveToNext();
                setLogStage(9);
                Log.log(sbData.toString(), false);
            
                // Check if we already logged the max.
                if(iMaxRecords > 0 && iCurrentCount >= iMaxRecords && bMoreRows)
                {
                    Log.log("\n<" + (iCursorCount - iCurrentCount) + " more records>", false);
                    bContinue = false;
                }
            } while(bContinue && bMoreRows);
        }
        // The count covers rows actually written, and clearing the stage keeps it out of unrelated
        // later exception lines.
        Log.log("Record count: " + iCurrentCount, false);
        setLogStage(0);
    }
    
    // Reports whether the app runs with legacy external storage, which exists only from API 29;
    // earlier versions report false.
    private static boolean isExternalLegacy()
    {
        if (Build.VERSION.SDK_INT >= 29/*Build.VERSION_CODES.Q*/)
            return isExternalLegacy29();
        else
            return false;
    }
    
    /**
     * Only available on API 29 and up.
     */
    private static boolean isExternalLegacy29()
    {
        // Reached only behind the SDK 29 check in isExternalLegacy.
        return Environment.isExternalStorageLegacy();
    }
}
