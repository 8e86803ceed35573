package com.zaldanix.clusbsync;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.zaldanix.clusbsync.activities.contacts.ContactViewActivity;
import com.zaldanix.clusbsync.activities.tasks.TasksListActivity;
import com.zaldanix.clusbsync.controls.ClxBitmapDrawable;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.database.History;
import com.zaldanix.clusbsync.database.InternalEvents;
import com.zaldanix.clusbsync.database.Memos;
import com.zaldanix.clusbsync.database.Tasks;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.NextActionHelper;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.File;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

/**
 * Abstract base of every list item. Subclasses supply getType and call super.compareTo first,
 * adding their own keys only when it returns 0. The base either groups by type order (Today mode)
 * or orders by lTimestamp and then type order, and it routes Plan+ records to compareToPlanPlus. A
 * base result of 0 needs equal getTypeOrder, so the casts in the subclass comparators run only
 * after such a match.
 */
public abstract class Record implements Comparable<Record> {
    private static final String TAG = "Record";

    /**
     * Database row id, read from column 0 by every cursor loader; the linking-info lookups leave
     * it 0. getTodayList keys its one-entry-per-task filtering on it.
     */
    public long       m_lID                   = 0;
    /**
     * True when the row's private column holds 1. getTodayList does not read this field; it passes
     * its own hide-private flag into the database queries instead.
     */
    public boolean    bPrivate                = false;
    public String     sCategory               = null;
    /**
     * Semicolon-separated contact display names, loaded for events and tasks only.
     */
    public String     sContacts               = null;   
    /**
     * Semicolon-separated contact ids. getTodayList splits this on ';' and queues every non-empty
     * id other than "0" that parses as a long, so a value like "12;0;;x" yields only 12.
     */
    public String     sContactIds             = null;   
    /**
     * Event colour from column 8; only loadRecordFromInternalEvent sets it, so every other loader
     * leaves 0.
     */
    public int        iColor                  = 0;
    
    /**
     * Main key of the base comparison outside Today mode and the tie-break inside it. Loaders
     * derive it per type: start time in getInternalEvents, due date or the later of creation and
     * completion in getTasks, the later of two date columns for contacts.
     * loadRecordFromInternalEvent and loadRecordFromTask leave it 0, so in the Today list events
     * and tasks fall through to their own keys.
     */
    public long       lTimestamp;
    
    //For sorting
    public boolean    m_bLatestFirst          = false;
    
    /**
     * Display name and the last collation key in most comparators; each comparator that reads it
     * treats null as an empty string.
     */
    public String     sName                   = null;
    public String     sLocation               = null;
    /**
     * Formatted date text. getInternalEvents writes date and time from the static formatters,
     * getTasks writes the date only when a due date is set, and other loaders keep the empty
     * default.
     */
    public String     sDateTime               = "";  
    
    /**
     * Copied from App.isPlanPlus by the loaders. When true, the base compareTo delegates to
     * compareToPlanPlus, and Task.compareTo skips every Today sort option and the DESC flip.
     */
    public boolean    bIsPlanPlus             = false;
    
    /**
     * Filled for tasks from column 44 by getTasks and loadRecordFromTask; isHistoryRecordPair
     * checks whether a journal entry falls on the same day.
     */
    public long lCompletionDate = 0;
    
    /**
     * Static formatter pair assigned at the start of getRecordList and read by getInternalEvents
     * and getTasks when building sDateTime. Both loaders are private and called only from
     * getRecordList after the assignment, since these fields start null.
     */
    private static ClxSimpleDateFormat m_dtFormat;
    private static ClxSimpleDateFormat m_dtFormatTime;
    
    //Store the date info so we don't continously load it also
    public static String     m_sDay;
    /**
     * Today's date label parts (weekday abbreviation and month-year upper-cased, day of month as
     * digits), refreshed by initialize, which getTodayList calls on every run.
     */
    public static String     m_sDayOfWeek;
    public static String     m_sYearMonth;
    
    //Sort by option
    private static long       m_lSortByOpt            = 0L;
    /**
     * Task sort settings. m_lSortByOpt chooses the key chain in Task.compareTo (0 means name
     * first), and this order string reverses every Task result when it equals "DESC" ignoring
     * case; null or other text keeps ascending. getTodayList reloads both from preferences before
     * sorting, while getRecordList leaves them as the last Today build set them.
     */
    private static String     m_sSortByOptOrder       = "ASC";
    
    /**
     * Event sort settings, loaded by getTodayList alongside the task ones. The only value of
     * m_lSortByOptEvents that Event.compareTo tests is 3, which swaps the start and end keys for
     * alarm time.
     */
    private static long       m_lSortByOptEvents      = 0L;
    private static String     m_sSortByOptOrderEvents = "ASC";

    //Day of today
    private static long       m_lStartDayUTC          = 0L;

    /**
     * True when the todayFutureDays preference is above 0, so the Today list spans more than one
     * day; getTodayList sets it on each run.
     */
    public static boolean    m_bShowDate         = false;
    
    /**
     * Selects string priorities compared Franklin-Covey style over numeric ones in both Task
     * comparators; set from Tasks.getPriorityStyle() == 2 before each sort in getRecordList and
     * getTodayList.
     */
    private static boolean   m_bUsePriorityString = false;
    
    private static final long TYPE_NONE        = 0;
    private static final long TYPE_TODAY       = 1;
    private static final long TYPE_HISTORY     = 2;
    /**
     * Current comparison mode. getTodayList sets TYPE_TODAY (group by type order, then timestamp)
     * and getRecordList sets TYPE_NONE (timestamp first, type order for ties) immediately before
     * Collections.sort, so the mode stays as the last built list left it.
     */
    private static       long m_lType          = 0;
    
    /**
     * Created lazily per record by getCollator; each comparison uses the receiver's own Collator
     * for the default locale.
     */
    private Collator m_cCollator = null;
    
    /**
     * Kind code: 1 contact, 2 event, 3 task, 4 memo, 6 expense, 7 journal in the subclasses here.
     * getTypeString, getIcon, getTypeOrder and isHistoryRecordPair switch on it.
     */
    public abstract int getType();
    
    /**
     * Builds the Collator on first use so records that are never compared never allocate one.
     * Collator.compare may return any signed int, which most callers clamp to -1, 0 or 1 before
     * chaining keys.
     */
    protected Collator getCollator() {
        if (m_cCollator == null)
            m_cCollator = java.text.Collator.getInstance();
        return(m_cCollator);
    }
    
    /**
     * Contact row with display details, ordered by the base comparison and then by collated name.
     */
    public static class Contact extends Record {
        public String        sCompany            = null;
        public String        sEmail              = null;
        public String        sPhone              = null;
        /**
         * Phone number with the first letter of its label appended, built in
         * loadRecordFromContact; equals sPhone when the label or number is missing.
         */
        public String        sPhoneFormatted     = null;
        public String        sPicture            = null;
        /**
         * Loaded only when loadRecordFromContact is asked for pictures and the stored picture file
         * exists; otherwise null.
         */
        public Drawable      picture             = null;

        /**
         * Name parts copied from the contact row; none of the comparators read them.
         */
        public String sFirstName;
        public String sLastName;
        public String sNickName;
        public String sFileAs;
        
        @Override
        public int getType() { return(1); }
        
        /**
         * Compares names only when the base returns 0, meaning both records share a type order
         * and, outside Today mode, the same timestamp.
         */
        @Override
        public int compareTo(Record f) {
            int     iCompare = super.compareTo(f);
            
            if (iCompare == 0) {
                // The cast holds because a base result of 0 needs an equal getTypeOrder, which
                // among these subclasses only another Contact has.
                Contact newF = (Contact)f;
                
                //  sort by name asc
                String  sObject1 = sName == null ? "" : sName; 
                // Null names read as empty, so they collate ahead of any named contact.
                String  sObject2 = newF.sName == null ? "" : newF.sName;
                
                Collator col = getCollator();            
                
                // Clamping keeps the result in the same -1/0/1 form the other comparators return;
                // a raw 7 becomes 1.
                iCompare = col.compare(sObject1, sObject2);
                if (iCompare < 0) {
                    iCompare = -1;
                }
                else if (iCompare > 0) {
                    iCompare = 1;
                }
            }
            
            return(iCompare);
        }
    }

    /**
     * Event or event instance from the internal events table, ordered by the base comparison, then
     * all-day first on the same day, start, end and name, with an optional DESC flip at the end.
     */
    public static class Event extends Record {
        public boolean      bAllday         = false;
        /**
         * Start time in ms; loadRecordFromInternalEvent clamps it into the row's own day.
         */
        public long         lStartTime      = 0;
        public long         lEndTime        = 0;
        /**
         * Label such as Today, Tomorrow, a weekday or a short date, set only by getTodayList.
         */
        public String       sRelativeDate   = null;
        public boolean      bRecurring      = false;
        public boolean      bAlarmed        = false;
        public boolean      bCompleted      = false;
        /**
         * Read from column 1. When multiple instances are hidden, getTodayList keeps one type-2
         * event per master id.
         */
        public long         lMasterID       = 0;
        /**
         * Defaults to 2 for events built without reading the type column, as in getInternalEvents;
         * loadRecordFromInternalEvent overwrites it from column 10.
         */
        public int          iEventType      = 2;
        public String       sEmoji          = null;
        public String       sActivityType   = null;
        public long         lActivityTypeID = 0;
        /**
         * Alarm time from column 7; bAlarmed is true when it is positive, and event sort option 3
         * orders by it.
         */
        public long         lAlarmTime      = 0;
        
        @Override
        public int getType() { return(2); }
        
        /**
         * Event keys apply only when the base returns 0; otherwise the base result passes through,
         * still subject to the DESC flip at the end.
         */
        @Override
        public int compareTo(Record f) {
            int     iCompare = super.compareTo(f);
            
            if (iCompare == 0) {
                Event newF = (Event)f;
                
                // Local copies let option 3 swap in alarm times without touching the fields.
                long lTime1 = lStartTime;
                long lTime2 = newF.lStartTime;
                long lTime3 = lEndTime;
                long lTime4 = newF.lEndTime;
                
                //Sort by alarm time
                if (m_lSortByOptEvents == 3) {
                    // With option 3 both the start and end pairs become alarm times, so the
                    // end-time step repeats the same comparison and ties go straight to the name.
                    lTime1 = lAlarmTime;
                    lTime2 = newF.lAlarmTime;
                    lTime3 = lAlarmTime;
                    lTime4 = newF.lAlarmTime;
                }
                
                //Make All day always at the top for events
                if (EventViewInfo.isOnSameDay(lTime1, lTime2)) {
                    // The all-day rule needs both key times on the same day; an all-day event on
                    // Monday still sorts after a timed event on Sunday by start time.
                    if (bAllday != newF.bAllday) {
                        //One is allday, the other isn't, sort so allday are first
                        if (bAllday)
                            iCompare = -1;
                        else
                            iCompare = 1;
                    }
                }

                //Compare the start time
                if (iCompare == 0) {
                    // m_bLatestFirst inverts the sign: starts 100 and 200 give -1 ascending and 1
                    // latest first.
                    if (m_bLatestFirst) {
                        if (lTime1 < lTime2) 
                            iCompare = 1;
                        else if (lTime1 > lTime2)  
                            iCompare = -1;
                    }
                    else {
                        if (lTime1 < lTime2) 
                            iCompare = -1;
                        else if (lTime1 > lTime2)   
                            iCompare = 1;
                    }
                }
                
                //Check the end time
                if (iCompare == 0) {
                    // End times break ties between equal starts, with the same direction rule.
                    if (m_bLatestFirst) {
                        if (lTime3 < lTime4) 
                            iCompare = 1;
                        else if (lTime3 > lTime4)   
                            iCompare = -1;
                    }
                    else {
                        if (lTime3 < lTime4) 
                            iCompare = -1;
                        else if (lTime3 > lTime4)   
                            iCompare = 1;
                    }
                }
                
                //Then sort by name
                String  sObject1 = sName == null ? "" : sName; 
                String  sObject2 = newF.sName == null ? "" : newF.sName;
                
                // Name is the last key; equal names with equal times leave 0, and because
                // Collections.sort is stable such records keep their input order.
                Collator col = getCollator();            
                
                if (iCompare == 0) {
                    iCompare = col.compare(sObject1, sObject2);
                    if (iCompare < 0) {
                        iCompare = -1;
                    }
                    else if (iCompare > 0) {
                        iCompare = 1;
                    }
                }
            }
            
            //Handle asc/desc
           if ((m_sSortByOptOrderEvents != null) && m_sSortByOptOrderEvents.equalsIgnoreCase("DESC"))
               iCompare = iCompare * -1;
            
            // The DESC flip just above also applies when the base comparison decided, so it
            // reverses type grouping and timestamp order for events as well; a base -1 against a
            // task becomes 1.
            return(iCompare);
        }
    }

    /**
     * Task row, ordered by a key chain chosen through m_lSortByOpt, or by compareToPlanPlus when
     * bIsPlanPlus is set.
     */
    public static class Task extends Record {
        /**
         * Due time after Utility.verifyUntimedDateInUTC; 0 means no due date.
         */
        public long         lDueTime            = 0;
        public int          iPriority           = 0;
        /**
         * Priority symbol from TasksListActivity.getPrioritySymbol, compared in place of iPriority
         * when m_bUsePriorityString is set.
         */
        public String       sPriority           = null;         
        /**
         * Set by the loaders when the due time is positive and before the start of today in UTC.
         */
        public boolean      bOverdue            = false;
        public boolean      bCompleted          = false;
        public String       sStatus             = null;
        public int          iPercentComplete    = 0;
        public boolean      bRecurring          = false;
        public boolean      bAlarmed            = false;
        public long         lStartTime          = 0;
        public long         lAlarmTime          = 0;
        /**
         * Today, Tomorrow or weekday label from loadRecordFromTask for due dates up to a week
         * ahead; null otherwise.
         */
        public String       sRelativeDate       = null;
        /**
         * Project name, loaded only by loadRecordFromTask from column 20; getTasks leaves it null,
         * so sort option 7 sees empty projects for those tasks.
         */
        public String       sProject            = null;
        
        public String sActivityType              = null;
        public long   lActivityTypeID            = 0;
        
        @Override
        public int getType() { return(3); }
        
        /**
         * Computes every candidate key up front, then picks a chain through m_lSortByOpt. Each key
         * is clamped to -1, 0 or 1 so the chain can test for 0 between steps.
         */
        @Override
        public int compareTo(Record f) {
            // Plan+ tasks bypass the sort options below and the DESC flip entirely.
            if (bIsPlanPlus)
                return(compareToPlanPlus(f));
            
            int     iCompare = super.compareTo(f);
            
            if (iCompare == 0) {
                // A base result of 0 guarantees f is also a Task here.
                Task newF = (Task)f;
                
                long lTime1 = lDueTime;
                long lTime2 = newF.lDueTime;
                long lTime3 = lStartTime;
                long lTime4 = newF.lStartTime;
                
                String  sObject1 = sName == null ? "" : sName; 
                String  sObject2 = newF.sName == null ? "" : newF.sName;
                
                String  sStatus1 = sStatus == null ? "" : sStatus; 
                String  sStatus2 = newF.sStatus == null ? "" : newF.sStatus;
                
                long    lAlarms1 = lAlarmTime; 
                long    lAlarms2 = newF.lAlarmTime;
                
                int     iPercomplete1 = iPercentComplete; 
                int     iPercomplete2 = newF.iPercentComplete; 
                
                String  sProject1 = sProject == null ? "" : sProject; 
                String  sProject2 = newF.sProject == null ? "" : newF.sProject;
                
                Collator col = getCollator();            
                
                //Push overdue to the top
                if (bOverdue)
                    lTime1 = lTime1 + Long.MIN_VALUE;
                // Adding Long.MIN_VALUE to a positive due time makes it negative, so overdue tasks
                // rank below every non-overdue due time in ascending order while keeping their
                // order among themselves; due 1000 becomes Long.MIN_VALUE + 1000. With
                // m_bLatestFirst they move to the end instead.
                if (newF.bOverdue)
                    lTime2 = lTime2 + Long.MIN_VALUE;
                
                //Due date
                int iDue = 0;
                // Only the due key honours m_bLatestFirst; start, alarm, percent, status, project
                // and priority always ascend.
                if (m_bLatestFirst) {
                    if (lTime1 < lTime2)
                        iDue = 1;
                    else if (lTime1 > lTime2) 
                        iDue = -1;
                }
                else {
                    if (lTime1 < lTime2) 
                        iDue = -1;
                    else if (lTime1 > lTime2) 
                        iDue = 1;
                }
                
                //Name
                int iName = col.compare(sObject1, sObject2);
                // Collated, so case and accents follow the default locale's rules rather than raw
                // char order.
                if (iName < 0) 
                    iName = -1;
                else if (iName > 0) 
                    iName = 1;
                    
                //Start date
                int iStart = 0;
                // Start times ascend; tasks without a start (0) come first.
                if (lTime3 < lTime4) 
                    iStart = -1;
                else if (lTime3 > lTime4)  
                    iStart = 1;
                
                //Alarm
                int iAlarm = 0;
                // Alarm times ascend; 0 means no alarm and sorts first.
                if (lAlarms1 < lAlarms2) 
                    iAlarm = -1;
                else if (lAlarms1 > lAlarms2)  
                    iAlarm = 1;
                
                //Percentage complete
                int iPercent = 0;
                // Less complete tasks come first.
                if (iPercomplete1 < iPercomplete2)  
                    iPercent = -1;
                else if (iPercomplete1 > iPercomplete2)     
                    iPercent = 1;
                
                //Status
                int iStatus = col.compare(sStatus1, sStatus2);
                // Status text is collated; null reads as empty and sorts first.
                if (iStatus < 0)
                    iStatus = -1;
                else if (iStatus > 0)
                    iStatus = 1;
                
                //Project
                int iProject = col.compare(sProject1, sProject2);
                // Project text is collated the same way; an empty project sorts first.
                if (iProject < 0)
                    iProject = -1;
                else if (iProject > 0)
                    iProject = 1;
                
                //Priority
                //Check to see if we are using the old psuedo franklin-covey
                //style where the priority is a string and (A1, A2, A3, etc) are considered
                //higher than A, B, C etc
                int iPri = 0;
                // String style: sPriority goes through compareAlphaFranklinCoveyStyle, so "A2"
                // ranks before "A10".
                if (m_bUsePriorityString) {
                    String sPri1 = sPriority == null ? "" : sPriority; 
                    String sPri2 = newF.sPriority == null ? "" : newF.sPriority;
                    iPri = compareAlphaFranklinCoveyStyle(sPri1, sPri2);
                }
                else { 
                    // Numeric style: the lower iPriority sorts first.
                    if (iPriority < newF.iPriority) 
                        iPri = -1;
                    else if (iPriority > newF.iPriority)  
                        iPri = 1;
                }
                
                //If a different sort was selected use that as the sort
                if (0 != m_lSortByOpt) {
                    // Non-zero values not matched below, such as 2, fall to the final
                    // due/priority/name chain. Chains 3, 6 and 4 stop after two keys, so ties
                    // there stay 0 and keep input order.
                    if (1 == m_lSortByOpt) {
                        //Priority, then due date, then name
                        iCompare = (iPri != 0) ? iPri : iDue;
                        // Example with option 1: equal priorities and due times 5 and 9 ascending
                        // give iPri 0, so iDue -1 decides.
                        if (iCompare == 0)
                            iCompare = iName;
                    }
                    else if (5 == m_lSortByOpt) {
                        //Start date, then priority, then name
                        iCompare = (iStart != 0) ? iStart : iPri;
                        if (iCompare == 0)
                            iCompare = iName;
                    }
                    else if (3 == m_lSortByOpt) {
                        //Alarm date, then priority
                        iCompare = (iAlarm != 0) ? iAlarm : iPri;
                    }
                    else if (6 == m_lSortByOpt) {
                        //Percent complete, then due date
                        iCompare = (iPercent != 0) ? iPercent : iDue;
                    }
                    else if (4 == m_lSortByOpt) {
                        //Status, then priority
                        iCompare = (iStatus != 0) ? iStatus : iPri;
                    }
                    else if (7 == m_lSortByOpt) {
                        //Project, then due date, then name
                        iCompare = iProject;
                        if (iCompare == 0)
                            iCompare = iDue;
                        if (iCompare == 0)
                            iCompare = iName;
                    }
                    else {
                        //Due date, then priority, then name
                        iCompare = (iDue != 0) ? iDue : iPri;
                        if (iCompare == 0)
                            iCompare = iName;
                    }
                }
                else {
                    //Name, then priority, then due date
                    iCompare = (iName != 0) ? iName : iPri;
                    // Default when m_lSortByOpt is 0: name decides first; equal names with
                    // priorities 2 and 1 give iPri 1.
                    if (iCompare == 0)
                        iCompare = iDue;
                }
            }
            
           //Handle asc/desc
           if ((m_sSortByOptOrder != null) && m_sSortByOptOrder.equalsIgnoreCase("DESC"))
               iCompare = iCompare * -1;

           // DESC flips the result whether the base or a task key decided, as in the event
           // comparator.
           return(iCompare);
        }
        
        
        /**
         * Plan+ ordering once super.compareToPlanPlus returns 0: incomplete before completed, then
         * priority, then lTimestamp ascending, then name. It ignores m_lSortByOpt, m_bLatestFirst
         * and the DESC setting.
         */
        @Override
        public int compareToPlanPlus(Record f) {
            int     iCompare = super.compareToPlanPlus(f);

            if (iCompare == 0) {
                Task newF = (Task)f;
                
                String  sObject1 = sName == null ? "" : sName; 
                String  sObject2 = newF.sName == null ? "" : newF.sName;
                
                String  sStatus1 = sStatus == null ? "" : sStatus; 
                String  sStatus2 = newF.sStatus == null ? "" : newF.sStatus;
                
                String  sProject1 = sProject == null ? "" : sProject; 
                String  sProject2 = newF.sProject == null ? "" : newF.sProject;
                
                Collator col = getCollator();     
                
                // Name is only the last resort, used when completion, priority and timestamp all
                // tie.
                int iName = col.compare(sObject1, sObject2);
                if (iName < 0)
                    iName = -1;
                else if (iName > 0)
                    iName = 1;
                
                col.compare(sStatus1, sStatus2);
                col.compare(sProject1, sProject2);
                
                //Check to see if we are using the old psuedo franklin-covey
                //style where the priority is a string and (A1, A2, A3, etc) are considered
                //higher than A, B, C etc
                int iPri = 0;
                // Same priority choice as in compareTo: string style through
                // compareAlphaFranklinCoveyStyle, or numeric with the lower value first.
                if (m_bUsePriorityString) {
                    String sPri1 = sPriority == null ? "" : sPriority; 
                    String sPri2 = newF.sPriority == null ? "" : newF.sPriority;
                    iPri = compareAlphaFranklinCoveyStyle(sPri1, sPri2);
                }
                else {
                    if (iPriority < newF.iPriority) 
                        iPri = -1;
                    else if (iPriority > newF.iPriority)  
                        iPri = 1;
                }
                
                //If not complete then move to the top
                int iCompleted = 0;
                // Incomplete ranks first: incomplete against completed gives -1, the reverse gives
                // 1.
                if (!bCompleted && newF.bCompleted) 
                    iCompleted = -1;
                else if (bCompleted && !newF.bCompleted)  
                    iCompleted = 1;
                
                int iTime = 0;
                // Timestamps ascend here whatever m_bLatestFirst says.
                if (lTimestamp < newF.lTimestamp) 
                    iTime = -1;
                else if (lTimestamp > newF.lTimestamp)  
                    iTime = 1;
                
                //Completion first, then priority, then timestamp, then name
                if (iCompleted != 0)
                    iPri = iCompleted;
                // Folding order: a completion difference replaces iPri, a non-zero iPri replaces
                // iTime, and iTime 0 falls to the name. Example: both incomplete, priorities 1 and
                // 2, timestamps 900 and 100 give iPri -1, which overrides iTime 1, so the result
                // is -1.
                if (iPri != 0)
                    iTime = iPri;
                
                if (iTime == 0)
                    iCompare = iName;
                else
                    iCompare = iTime;
            }
            
            return(iCompare);
        }
        
        /**
         * Compares priority strings whose first character is a letter and whose rest is an
         * integer. When both strings split that way, letters compare by char value and equal
         * letters by number; otherwise the whole strings are collated. Example: "A2" against "A10"
         * has equal letters and 2 < 10, so -1, whereas plain collation would put "A10" first.
         */
        public static int compareAlphaFranklinCoveyStyle(String s1, String s2) {
            // Static method, so a fresh default-locale Collator is fetched here instead of a
            // record's cached one.
            Collator					col 			= Collator.getInstance();
            int                         iCompare        = 0;
            String                      sPriority1      = null;
            String                      sPriority2      = null;
            String                      sLetter1        = null;
            String                      sLetter2        = null;
            int                         iNumber1        = 0;
            int                         iNumber2        = 0;
            // Ends true only when both strings parse as letter plus integer: a successful s1 parse
            // sets it, and an unparsable, null or empty s2 clears it.
            boolean                     bNoNumbers      = false;
            
            // Split priority to its string and its number
            if ((s1 != null) && (s1.length() > 0)) {
                sLetter1 = s1.substring(0, 1);
                sPriority1 = s1.substring(1);

                try    {
                    iNumber1 = Integer.parseInt(sPriority1);
                    bNoNumbers = true;
                }
                catch (NumberFormatException e) {
                }
            }
            
            if ((s2 != null) && (s2.length() > 0)) {
                sLetter2 = s2.substring(0, 1);
                sPriority2 = s2.substring(1);

                try    {
                    iNumber2 = Integer.parseInt(sPriority2);
                }
                catch (NumberFormatException e) {
                    bNoNumbers = false;
                }
            }
            else {
                bNoNumbers = false;
            }
            
            //Only do the number sort if we found numbers for both fields
            if (bNoNumbers) {
                // Letters compare by char code, so an uppercase letter sorts before the lowercase
                // one.
                iCompare = sLetter1.compareTo(sLetter2);
                if (0 == iCompare) {
                    if (iNumber1 < iNumber2) 
                        iCompare = -1;
                    else if (iNumber1 > iNumber2)  
                        iCompare = 1;
                }
            }
            else {
                // Nulls become empty so the collator never sees null; an empty value sorts before
                // any priority text.
                if (null == s1)
                    s1 = "";
                if (null == s2)
                    s2 = "";
                iCompare = col.compare(s1, s2);
            }

            return iCompare;
        }
    }     
 
    /**
     * Expense row ordered by timestamp (honouring m_bLatestFirst), then type name, then amount.
     */
    public static class Expense extends Record {
        /**
         * Amount from column 6; lCurrency from column 11 is stored but never compared.
         */
        public long         lAmount             = 0;
        public long         lCurrency           = 0;
        public String       sType               = null;
        public String       sVendor             = null;
        
        @Override
        public int getType() { return(6); }
        
        /**
         * Expense keys apply only after the base comparison ties; outside Today mode that tie
         * already means equal timestamps, so type and amount decide.
         */
        @Override
        public int compareTo(Record f) {
            int     iCompare = super.compareTo(f);
            
            if (iCompare == 0) {
                Expense newF = (Expense)f;
                
                //  sort by date, type asc, amount asc
                long lTime1 = lTimestamp;
                long lTime2 = newF.lTimestamp;

                String  sObject1 = sType == null ? "" : sType; 
                String  sObject2 = newF.sType == null ? "" : newF.sType;
                
                Collator col = getCollator();            
                
                if (m_bLatestFirst) {
                    if (lTime1 < lTime2) 
                        iCompare = 1;
                    else if (lTime1 > lTime2)  
                        iCompare = -1;
                }
                else {
                    if (lTime1 < lTime2) 
                        iCompare = -1;
                    else if (lTime1 > lTime2)  
                        iCompare = 1;
                }
             
                if (iCompare == 0) {
                    iCompare = col.compare(sObject1, sObject2);
                    if (iCompare < 0) {
                        iCompare = -1;
                    }
                    else if (iCompare > 0) {
                        iCompare = 1;
                    }
                }
                
                // Amounts ascend whatever m_bLatestFirst says.
                if (iCompare == 0) {
                    if (lAmount < newF.lAmount) 
                        iCompare = -1;
                    else if (lAmount > newF.lAmount)  
                        iCompare = 1;
                }
            }
            
            return(iCompare);
        }
    }     
 
    /**
     * Memo row, ordered by the base comparison and then by collated name.
     */
    public static class Memo extends Record {
        /**
         * First 100 characters of the memo text, cut in getMemos.
         */
        public String       sNotePartial        = null;
        
        @Override
        public int getType() { return(4); }
        
        /**
         * Same name fallback as Contact.compareTo; the cast holds for the same type-order reason.
         */
        @Override
        public int compareTo(Record f) {
            int     iCompare = super.compareTo(f);
            
            if (iCompare == 0) {
                Memo newF = (Memo)f;
                
                //  sort by name asc
                String  sObject1 = sName == null ? "" : sName; 
                String  sObject2 = newF.sName == null ? "" : newF.sName;
                
                Collator col = getCollator();            

                iCompare = col.compare(sObject1, sObject2);
                if (iCompare < 0) {
                    iCompare = -1;
                }
                else if (iCompare > 0) {
                    iCompare = 1;
                }
            }
            
            return(iCompare);
        }
    }     
 
    /**
     * History entry ordered by timestamp, then type label, then name.
     */
    public static class Journal extends Record {
        /**
         * Localised history type label from History.getType.
         */
        public String       sType               = null;
        
        @Override
        public int getType() { return(7); }
        
        /**
         * Runs the timestamp step again after the base, which matters in Today mode where the base
         * compares timestamps only after grouping.
         */
        @Override
        public int compareTo(Record f) {
            int     iCompare = super.compareTo(f);
            
            if (iCompare == 0) {
                Journal newF = (Journal)f;
                
                //  sort by date, type asc, name asc
                long lTime1 = lTimestamp;
                long lTime2 = newF.lTimestamp;

                String  sObject1 = sType == null ? "" : sType; 
                String  sObject2 = newF.sType == null ? "" : newF.sType;
                
                Collator col = getCollator();            
                
                if (m_bLatestFirst) {
                    if (lTime1 < lTime2) 
                        iCompare = 1;
                    else if (lTime1 > lTime2)  
                        iCompare = -1;
                }
                else {
                    // Ascending branch written as nested ifs; it still yields -1 for an earlier
                    // timestamp, 1 for a later one and 0 when equal.
                    if (lTime1 >= lTime2) {
                       if (lTime1 > lTime2)  
                          iCompare = 1;
                    }
                    else
                       iCompare = -1;
                }
                
                if (iCompare == 0) {
                    iCompare = col.compare(sObject1, sObject2);
                    if (iCompare < 0) {
                        iCompare = -1;
                    }
                    else if (iCompare > 0) {
                        iCompare = 1;
                    }
                }
                
                if (iCompare == 0) {
                    // Name is the final key, after type; null names read as empty.
                    sObject1 = sName == null ? "" : sName; 
                    sObject2 = newF.sName == null ? "" : newF.sName;

                    iCompare = col.compare(sObject1, sObject2);
                    if (iCompare < 0) {
                        iCompare = -1;
                    }
                    else if (iCompare > 0) {
                        iCompare = 1;
                    }
                }
            }
            
            return(iCompare);
        }
    }     
 
    /**
     * Bulk cache for hasHistory. One hasHistory call with an unloaded instance fills all three
     * maps from full-table scans, after which getHasHistory answers each contact from memory; the
     * maps are never refreshed, so a new instance is needed to reflect later edits.
     */
    public static class HasHistoryInfo {
        /**
         * Contact _id to its raw multiContactIds text, only for contacts whose list is not blank;
         * gives bit 2.
         */
        public HashMap<Long, String>     HashContacts   = new HashMap<Long, String>();
        /**
         * Contact ids listed by any event, task, memo or expense; gives bit 4. Values are only
         * ever stored as true.
         */
        public HashMap<Long, Boolean>    HashConduits   = new HashMap<Long, Boolean>();
        /**
         * Contact ids listed by any history row; gives bit 8.
         */
        public HashMap<Long, Boolean>    HashHistories  = new HashMap<Long, Boolean>();
        /**
         * Set once the scans in hasHistory finish; while false getHasHistory returns 0.
         */
        public boolean                   IsLoaded       = false;
        
        /**
         * Uses the same icon code as the query-based hasHistory: 1 for an id of 0 or less or when
         * nothing is linked, 0 while the cache is unloaded, else a mask of 2 (own contact list), 4
         * (linked event, task, memo or expense) and 8 (history). Example: a contact in
         * HashContacts and HashHistories gives 2 | 8 = 10.
         */
        public int getHasHistory(long lContactID) {
            boolean bHasContacts = false;
            boolean bHasConduits = false;
            boolean bHasHistories = false;
            
            if (lContactID <= 0)
                return(1);
            if (!IsLoaded)
                return(0);
            
            if (HashContacts.containsKey(lContactID)) {
                // Only the first element of the stored list is tested, so a list whose first entry
                // is empty does not set bit 2.
                String[] sData = CL_Tables.listToArray(HashContacts.get(lContactID), ";");
                if ((sData != null) && (sData.length > 0) && (sData[0] != null) && (sData[0].length() > 0))
                    bHasContacts = true;
            }
            
            if (HashConduits.containsKey(lContactID))
                bHasConduits = HashConduits.get(lContactID).booleanValue();
            
            if (HashHistories.containsKey(lContactID))
                bHasHistories = HashHistories.get(lContactID).booleanValue();
            
            if (!bHasContacts && !bHasConduits && !bHasHistories)
                return(1);
            
            int iIcon = 0;
            if (bHasContacts)
                iIcon = 2;
            if (bHasConduits)
                iIcon = iIcon | 4;
            if (bHasHistories)
                iIcon = iIcon | 8;
            
            return(iIcon);
        }
    }
 
    public String getTypeString(Context cActivity) {
        return(getTypeString(cActivity, getType()));
    }
    
    /**
     * Localised label for a kind code; 8 maps to Category, and a code without a case, such as 5,
     * returns an empty string.
     */
    public static String getTypeString(Context cActivity, int iRecordType) {
        switch(iRecordType) {
            case 1:
                return(cActivity.getString(R.string.contact));
                
            case 2:
                return(cActivity.getString(R.string.Event));

            case 3:
                return(cActivity.getString(R.string.Task));

            case 4:
                return(cActivity.getString(R.string.note));

            case 6:
                return(cActivity.getString(R.string.expense));

            case 7:
                return(cActivity.getString(R.string.app_name_Journal));

            case 8:
                return(cActivity.getString(R.string.Category));

            default:
                return("");
        }
    }
    
    /**
     * Picks the new-interface icon when App.useInterfaceV4OrHigher is true, else the classic one.
     * Codes 10000 to 10002 share the calendar icon with code 2; any other code, such as 8, returns
     * 0.
     */
    public int getIcon(Context cContext) {
        switch(getType()) {
            case 1:
                if (App.useInterfaceV4OrHigher(cContext))
                    return R.drawable.settings_contacts_newinterface;
                else
                    return R.drawable.settings_contacts;
            case 2:
            case 10000:
            case 10001:
            case 10002:
                if (App.useInterfaceV4OrHigher(cContext))
                    return R.drawable.settings_calendar_newinterface;
                else
                    return R.drawable.settings_calendar;
            case 3:
                if (App.useInterfaceV4OrHigher(cContext))
                    return R.drawable.settings_tasks_newinterface;
                else
                    return R.drawable.settings_tasks;
            case 4:
                if (App.useInterfaceV4OrHigher(cContext))
                    return R.drawable.settings_notepad_newinterface;
                else
                    return R.drawable.settings_notepad;
            case 6:
                if (App.useInterfaceV4OrHigher(cContext))
                    return R.drawable.settings_expense_newinterface;
                else
                    return R.drawable.settings_expense;
            case 7:
                if (App.useInterfaceV4OrHigher(cContext))
                    return R.drawable.settings_journal_newinterface;
                else
                    return R.drawable.settings_journal;
        }
        
        return 0;
    }
    
    /**
     * Group ranks used for Today mode grouping and for timestamp ties elsewhere: events, tasks,
     * contacts, memos, expenses, journal.
     */
    private static final int CLASS_ORDER_EVENT = 1;
    private static final int CLASS_ORDER_TASK = 2;
    private static final int CLASS_ORDER_CONTACT = 3;
    private static final int CLASS_ORDER_MEMO = 4;
    private static final int CLASS_ORDER_EXPENSE = 5;
    private static final int CLASS_ORDER_JOURNAL = 6;
    
    /**
     * Maps the kind code to its group rank; an unknown code gets -1, which ranks ahead of events.
     */
    private int getTypeOrder() {
        switch(getType()) {
            case 1: return(CLASS_ORDER_CONTACT);
            case 2: return(CLASS_ORDER_EVENT);
            case 3: return(CLASS_ORDER_TASK);
            case 4: return(CLASS_ORDER_MEMO);
            case 6: return(CLASS_ORDER_EXPENSE);
            case 7: return(CLASS_ORDER_JOURNAL);
            default: return(-1);
        }
    }
    
    /**
     * Three routes: Plan+ records go to compareToPlanPlus; Today mode ranks by group and then
     * lTimestamp; other modes rank by lTimestamp and then group. m_bLatestFirst flips only the
     * timestamp step. Example outside Today mode: timestamps 100 and 200 give -1, or 1 when latest
     * first; equal timestamps with an event against a task give -1 from the group ranks.
     */
    @Override
    public int compareTo(Record f) {
        if (bIsPlanPlus) {
            return(compareToPlanPlus(f));
        }
        else if (TYPE_TODAY == m_lType) {
            //Sort this in the order of calendar items, tasks then contacts
            if (this.getTypeOrder() < f.getTypeOrder()) 
                return(-1);
            else if (this.getTypeOrder() > f.getTypeOrder())  
                return(1);
            else {
               //Sort by date otherwise
               if (lTimestamp < f.lTimestamp) {
                  if (m_bLatestFirst)
                     return(1);
                  else
                      return(-1);
               }
               else if (lTimestamp > f.lTimestamp) {
                  if (m_bLatestFirst)
                      return(-1);
                  else
                      return(1);
               }
            }
        }
        else {
            if (lTimestamp < f.lTimestamp) {
                if (m_bLatestFirst)
                    return(1);
                else
                    return(-1);
            }
            else if (lTimestamp > f.lTimestamp) {
                if (m_bLatestFirst)
                    return(-1);
                else
                    return(1);
            }
            else {
                //must be equal so sort by the type
                if (this.getTypeOrder() < f.getTypeOrder()) 
                    return(-1);
                else if (this.getTypeOrder() > f.getTypeOrder())  
                    return(1);
            }
        }
        
        // 0 leaves the decision to the subclass comparator.
        return(0);
    }
    
    //Used to prioritize contacts below tasks/events
    public int compareToPlanPlus(Record f) {
        if (TYPE_TODAY == m_lType) {
            if (this.getTypeOrder() < f.getTypeOrder()) 
                return(-1);
            else if (this.getTypeOrder() > f.getTypeOrder())  
                return(1);
        }
        else {
            if (lTimestamp < f.lTimestamp) {
                if (m_bLatestFirst)
                    return(1);
                else
                    return(-1);
            }
            else if (lTimestamp > f.lTimestamp) {
                if (m_bLatestFirst)
                    return(-1);
                else
                    return(1);
            }
            else {
                //must be equal so sort by the type
                if (this.getTypeOrder() < f.getTypeOrder()) 
                    return(-1);
                else if (this.getTypeOrder() > f.getTypeOrder())  
                    return(1);
            }
        }
        
        return(0);
    }
    
    /**
     * Instance form of the static pair test, with this record as the first argument.
     */
    public boolean isHistoryRecordPair(Record f) {
        return(isHistoryRecordPair(this, f));
    }

    private static void filterDates(ArrayList<Record> aRecords, long lStartDate, long lEndDate) {
        for (int i=0; i<aRecords.size(); i++) {
            Record cRecord = aRecords.get(i);
            
            if ((cRecord.lTimestamp < lStartDate) || (cRecord.lTimestamp > lEndDate)) {
                aRecords.remove(i);
                i--;
            }
        }
    }

    /**
     * Uses true for bShowRecurringInstances, bLoadPictures and bIncompleteMode.
     */
    public static ArrayList<Record> getRecordList(Context cContext, long lContactID, long lStartTime, long lEndTime) {
       return(getRecordList(cContext, lContactID, lStartTime, lEndTime, true));
    }
    
    /**
     * Uses true for bLoadPictures and bIncompleteMode.
     */
    public static ArrayList<Record> getRecordList(Context cContext, long lContactID, 
          long lStartTime, long lEndTime, boolean bShowRecurringInstances) {
       return(getRecordList(cContext, lContactID, lStartTime, lEndTime, bShowRecurringInstances, true));
    }

    /**
     * Uses true for bIncompleteMode.
     */
    public static ArrayList<Record> getRecordList(Context cContext, long lContactID, 
                        long lStartTime, long lEndTime, 
                        boolean bShowRecurringInstances, boolean bLoadPictures) {
    
       return (getRecordList(cContext, lContactID, lStartTime, lEndTime, bShowRecurringInstances, bLoadPictures, true));
    }

    /**
     * Builds the list for one contact: internal events, the contacts listed on its row, tasks,
     * memos, expenses and history entries linked by id, then sorts them latest first in TYPE_NONE
     * mode. bIncompleteMode keeps only uncompleted events and tasks; without it, events and tasks
     * paired with a history entry give way to that entry. Any exception yields an empty list.
     */
    public static ArrayList<Record> getRecordList(Context cContext, long lContactID, 
                        long lStartTime, long lEndTime, 
                        boolean bShowRecurringInstances, boolean bLoadPictures, boolean bIncompleteMode) {
        // The formatters must be in place before getInternalEvents and getTasks below format
        // dates.
        m_dtFormat = ClxSimpleDateFormat.getDateFormat(cContext);
        m_dtFormatTime = ClxSimpleDateFormat.getTimeFormat(cContext);
       
        ArrayList<Record>        aReturnRecords;
        ArrayList<Record>        aTempRecords;
        // LIKE pattern for id lists: with id 42 it is "%;42;%", which matches ";7;42;" but not
        // ";142;", so ids must sit between semicolons in the stored text to match.
        String[]                     saArguments = {"%;" + Long.toString(lContactID) + ";%"};

        try {
            Calendar cal = Calendar.getInstance();
            long lStart;
            long lEnd;
            
            // Both ends are cut back to local midnight of their day; an lEndTime of 15:30 becomes
            // 00:00 of that day. The internal events table is then built for that span.
            cal.setTimeInMillis(lStartTime);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            lStart = cal.getTimeInMillis();
            
            cal.setTimeInMillis(lEndTime);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            lEnd = cal.getTimeInMillis();
            
            App.DB.buildInternalTable(lStart, lEnd);
            
            ArrayList<String> arguments = new ArrayList<String>();
            String selection = "(multiContactIds LIKE ?)";
            arguments.add("%;" + Long.toString(lContactID) + ";%");
            if (!bShowRecurringInstances) {
                //Show only non-recurring non-exceptions
                selection += " AND (internal_recordType!=? AND internal_recordType!=?)";
                // Values bind in list order, so they are appended in the same order as the ? marks
                // they fill.
                arguments.add(Integer.toString(10001));
                arguments.add(Integer.toString(10000));
            }
            
            // Only the event and task queries get completed=0; memos, expenses and history are
            // never filtered by completion.
            if (bIncompleteMode) {
                selection += " AND completed=?";
                arguments.add("0");
            }
            
            String[] saEventArguments = arguments.toArray(new String[arguments.size()]);
            Cursor internalEvents = App.DB.getInternalEvents(InternalEvents.Fields.FIELDS_JOINED, selection, saEventArguments, null);
            // getInternalEvents reads every row and closes the cursor.
            aReturnRecords = getInternalEvents(cContext, internalEvents);
            
            //Query contact and add to the return list
            ArrayList<Long> Contacts = new ArrayList<Long>();
            // The contacts added come from the id list in column 134 of this contact's row;
            // lContactID itself is not added. Blank and "0" ids are skipped, and a non-numeric id
            // makes Long.parseLong throw, which the outer catch turns into an empty result.
            Cursor cContact = App.DB.getContact(lContactID);
            
            if (cContact != null) {
                int             iCount;
                String[]        sIDs;
                
                if (cContact.moveToFirst()) {
                    sIDs = Utility.splitString(cContact.getString(134), ";");
                    if (sIDs != null)
                        iCount = sIDs.length;
                    else
                        iCount = 0;
                    
                    for (int i=0; i<iCount; i++) {
                        if ((sIDs[i] != null) && (sIDs[i].length() > 0) && !sIDs[i].equals("0")) {
                            Contacts.add(Long.parseLong(sIDs[i]));
                        }
                    }
                    
                }
                cContact.close();
            }
            
            aTempRecords = Record.getContacts(Contacts, cContext, bLoadPictures);
            aReturnRecords.addAll(aTempRecords);    //Add the primary contact
            
            //Query tasks and memos and add to the return list
            ArrayList<String> args = new ArrayList<String>();
            args.clear();
            selection = "(multiContactIds LIKE ?)";
            args.add("%;" + Long.toString(lContactID) + ";%");
            
            if (bIncompleteMode) {
               selection += " AND completed=?";
               args.add("0");
            }
            
            // Tasks go through getTasks, not loadRecordFromTask, so they get lTimestamp and
            // sDateTime but no project or contact lists.
            Cursor cTasks = App.DB.getTasks(Tasks.Fields.FIELDS_ALL, selection, args.toArray(new String[args.size()]), "");
            
            aTempRecords = Record.getTasks(cContext, cTasks);
            aReturnRecords.addAll(aTempRecords);    //Add the tasks
               
            // Memos and expenses reuse saArguments, which holds only the id pattern, so no
            // completed filter applies to them.
            selection = "(multiContactIds LIKE ?)";
            
            Cursor cMemos = App.DB.getMemos(Memos.Fields.FIELDS_ALL, selection, saArguments, "");
            aTempRecords = Record.getMemos(cContext, cMemos);
            aReturnRecords.addAll(aTempRecords);    //Add the memos
            
            selection = "(multiContactIds LIKE ?)";
            Cursor cExpenses = App.DB.getExpenses(Expenses.Fields.FIELDS_ALL, selection, saArguments, "");
            aTempRecords = Record.getExpenses(cContext, cExpenses);
            aReturnRecords.addAll(aTempRecords);    //Add the expenses
           
            // History rows link contacts through contactIds rather than multiContactIds.
            selection = "(contactIds LIKE ?)";
        
            Cursor cHistory = History.getHistory(History.Fields.FIELDS_ALL, selection, saArguments, "");
            aTempRecords = getHistory(cHistory, cContext);
            
            //If in the completed view remove the items that are paired with history
            if (!bIncompleteMode) {
                // Every record that isHistoryRecordPair matches with some history entry is
                // dropped, so the journal entry stands in for it. The nested loops cost history
                // count times record count; a record matched twice is listed twice, and the second
                // remove finds nothing because none of these classes override equals.
                ArrayList<Record> aRecordsToRemove = new ArrayList<Record>();
                
                for (int i=0; i<aTempRecords.size(); i++) 
                {//Loop through history adding the items to remove to the list
                    for (int iReturn=0; iReturn<aReturnRecords.size(); iReturn++) {
                        if (aTempRecords.get(i).isHistoryRecordPair(aReturnRecords.get(iReturn))) {
                            aRecordsToRemove.add(aReturnRecords.get(iReturn));
                        }
                    }
                }
                
                //Delete the items from the return that are paired
                for (int i=0; i<aRecordsToRemove.size(); i++) 
                   aReturnRecords.remove(aRecordsToRemove.get(i));
            }
        
            // History is appended after the pruning, so journal entries themselves are never
            // removed.
            aReturnRecords.addAll(aTempRecords);    //Add the history
            
            //Sort all records latest first
            for (int i=0; i<aReturnRecords.size(); i++)       
                aReturnRecords.get(i).m_bLatestFirst = true;
               
            // Every record was flagged latest first just above, so timestamps and per-type date
            // keys sort descending.
            m_bUsePriorityString = Tasks.getPriorityStyle() == 2;
            
            // TYPE_NONE: timestamp decides first and type order breaks ties.
            m_lType = TYPE_NONE;
            Collections.sort(aReturnRecords);
        }
        catch(Exception e) {
            Log.e(TAG, "getRecordList()", e);
            aReturnRecords = new ArrayList<Record>();
        }
        
        return(aReturnRecords);
    }
    
    /**
     * Query-based icon code for one contact, same encoding as getHasHistory: bit 2 when the
     * contact's own multiContactIds has a non-empty first entry, bit 4 when any calendar, task,
     * memo or expense row lists it, bit 8 when any history row lists it, and 1 when none apply.
     * Unlike the cached form it has no special case for ids of 0 or less.
     */
    public static int hasHistory(Context cContext, long lContactID) {
        String[]                     saArguments             = {"%;" + Long.toString(lContactID) + ";%"};
        String                       sWhere;
        boolean[]                    bFound                  = {false, false, false, false};     //Indicates if found for contacts, linked records, (unused), history
        Cursor                       cContact;
       
        //See if the current contact has multiple contacts
        cContact = App.DB.getContact(lContactID, new String[] {"multiContactIds"});
        if (cContact != null) {
            if (cContact.moveToFirst()) {
                // Only the first element is tested, as in getHasHistory.
                String[] sData =  CL_Tables.listToArray(cContact.getString(0), ";");
                if ((sData != null) && (sData.length > 0) && (sData[0] != null) && (sData[0].length() > 0)) 
                    bFound[0] = true;
            }
            cContact.close();
        }
       
        //See if any calendar items have a relationship with the contact
        sWhere = "(multiContactIds LIKE ?)";              
        if (App.DB.getRecordCount("calendar", sWhere, saArguments) > 0)
            bFound[1] = true;

        //See if any tasks have a relationship with the contact                
        if (!bFound[1]) {
           // Each later count runs only while nothing linked has been found, so bit 4 costs
           // between one and four count queries.
           if (App.DB.getRecordCount("tasks", sWhere, saArguments) > 0)
               bFound[1] = true;
        }

        //See if any memos have a relationship with the contact                
        if (!bFound[1]) {
           if (App.DB.getRecordCount("memos", sWhere, saArguments) > 0)
               bFound[1] = true;
        }

        //See if any expenses have a relationship with the contact                
        if (!bFound[1]) {
            if (App.DB.getRecordCount("expenses", sWhere, saArguments) > 0)
               bFound[1] = true;
         }
        
       //See if any history items have a relationship with the contact    
        sWhere = "(contactIds LIKE ?)";   
        if (App.DB.getRecordCount("history", sWhere, saArguments) > 0)
            bFound[3] = true;
        
        //Return the results
        if (bFound[0] || bFound[1] || bFound[3]) {
           // Example: an own contact list plus one linked task gives 2 | 4 = 6.
           int iIcon = 0;

           if (bFound[0])
              iIcon = iIcon | 2;
           if (bFound[1])
              iIcon = iIcon | 4;
           if (bFound[3])
              iIcon = iIcon | 8;

           return(iIcon);
        }
                
        return(1);
    }
    
    /**
     * The first call on an unloaded cache scans contacts, events, tasks, memos, expenses and
     * history once and marks it loaded; every call then answers through getHasHistory without
     * further queries.
     */
    public static int hasHistory(Context cContext, long lContactID, HasHistoryInfo hHasHistoryInfo) {
       Cursor                       cCursor;
      
       //If we don't have a hasHistory object just query the specific records
       //one by one, slower but not a big deal if not too many calls are made
       if (hHasHistoryInfo == null)
          return(hasHistory(cContext, lContactID));

       //Otherwise check to see if we have not loaded it, if not load it
       //In this case we want to load everything in one hit rather than individual queries, so
       //the speed gain will be made up with a large number of calls to this method
       if ((hHasHistoryInfo != null) && (!hHasHistoryInfo.IsLoaded)) {
          Log.d(TAG, "hasHistory(hash) building hash map");
        
          //Contacts
          Log.d(TAG, "hasHistory(hash) building contacts");
          // HashContacts keeps each contact's raw multiContactIds text keyed by its own _id;
          // getHasHistory later checks only that the first entry is non-empty.
          cCursor = App.DB.getContacts(new String[] {"_id", "multiContactIds"}, 
                "length(multiContactIds)>0", null);
          if (cCursor != null) {
             for (boolean bMove = cCursor.moveToFirst(); bMove; bMove = cCursor.moveToNext()) 
             {
                long   lId = cCursor.getLong(0);
                String sIds = cCursor.getString(1);
                
                if (!Utility.isNullOrWhiteSpace(sIds)) 
                {
                   hHasHistoryInfo.HashContacts.put(lId, sIds);
                }
             }
             cCursor.close();
          }
           
          //Events
          Log.d(TAG, "hasHistory(hash) building events");
          // Every id found in an event's multiContactIds marks that contact in HashConduits, and
          // non-numeric entries are dropped by the catch. Tasks, memos and expenses below feed the
          // same map.
          cCursor = App.DB.getEvents(new String[] {"multiContactIds"}, 
                "length(multiContactIds)>0", null, null);
          if (cCursor != null) {
             for (boolean bMove = cCursor.moveToFirst(); bMove; bMove = cCursor.moveToNext()) 
             {
                String sIds = cCursor.getString(0);
                
                if (!Utility.isNullOrWhiteSpace(sIds)) 
                {
                   for (String sId : CL_Tables.listToArrayList(sIds, ";"))
                   {
                      if (!Utility.isNullOrWhiteSpace(sId)) 
                      {
                         try 
                         {
                            long lId = Long.parseLong(sId);
                            hHasHistoryInfo.HashConduits.put(lId, true);
                         }
                         catch(Exception e) 
                         {
                            //ok, means invalid ID (hopefully)
                         }
                      }
                   }
                }
             }
             cCursor.close();
          }
           
          //Tasks
          Log.d(TAG, "hasHistory(hash) building tasks");
          // Same parsing as for events; a contact already marked is simply overwritten with true
          // again.
          cCursor = App.DB.getTasks(new String[] {"multiContactIds"}, 
                "length(multiContactIds)>0", null, null);
          if (cCursor != null) {
             for (boolean bMove = cCursor.moveToFirst(); bMove; bMove = cCursor.moveToNext()) 
             {
                String sIds = cCursor.getString(0);
                
                if (!Utility.isNullOrWhiteSpace(sIds))
                {
                   for (String sId : CL_Tables.listToArrayList(sIds, ";"))
                   {
                      if (!Utility.isNullOrWhiteSpace(sId)) 
                      {
                         try 
                         {
                            long lId = Long.parseLong(sId);
                            hHasHistoryInfo.HashConduits.put(lId, true);
                         }
                         catch(Exception e) 
                         {
                            //ok, means invalid ID (hopefully)
                         }
                      }
                   }
                }
             }
             cCursor.close();
          }
         
          //Memos
          Log.d(TAG, "hasHistory(hash) building memos");
          cCursor = App.DB.getMemos(new String[] {"multiContactIds"}, 
                "length(multiContactIds)>0", null, null);
          if (cCursor != null) {
             for (boolean bMove = cCursor.moveToFirst(); bMove; bMove = cCursor.moveToNext()) 
             {
                String sIds = cCursor.getString(0);
                
                if (!Utility.isNullOrWhiteSpace(sIds)) 
                {
                   for (String sId : CL_Tables.listToArrayList(sIds, ";"))
                   {
                      if (!Utility.isNullOrWhiteSpace(sId)) 
                      {
                         try 
                         {
                            long lId = Long.parseLong(sId);
                            hHasHistoryInfo.HashConduits.put(lId, true);
                         }
                         catch(Exception e) 
                         {
                            //ok, means invalid ID (hopefully)
                         }
                      }
                   }
                }
             }
             cCursor.close();
          }
          
          //Expenses
          Log.d(TAG, "hasHistory(hash) building expenses");
          cCursor = App.DB.getExpenses(new String[] {"multiContactIds"}, 
                "length(multiContactIds)>0", null, null);
          if (cCursor != null) {
             for (boolean bMove = cCursor.moveToFirst(); bMove; bMove = cCursor.moveToNext()) 
             {
                String sIds = cCursor.getString(0);
                
                if (!Utility.isNullOrWhiteSpace(sIds)) 
                {
                   for (String sId : CL_Tables.listToArrayList(sIds, ";"))
                   {
                      if (!Utility.isNullOrWhiteSpace(sId)) 
                      {
                         try 
                         {
                            long lId = Long.parseLong(sId);
                            hHasHistoryInfo.HashConduits.put(lId, true);
                         }
                         catch(Exception e) 
                         {
                            //ok, means invalid ID (hopefully)
                         }
                      }
                   }
                }
             }
             cCursor.close();
          }
           
          //History
          Log.d(TAG, "hasHistory(hash) building histories");
          // History rows feed HashHistories from contactIds, which becomes bit 8.
          cCursor = History.getHistory(new String[] {"contactIds"}, 
                "length(contactIds)>0", null, null);
          if (cCursor != null) {
             for (boolean bMove = cCursor.moveToFirst(); bMove; bMove = cCursor.moveToNext()) 
             {
                String sIds = cCursor.getString(0);
                
                if (!Utility.isNullOrWhiteSpace(sIds)) 
                {
                   for (String sId : CL_Tables.listToArrayList(sIds, ";"))
                   {
                      if (!Utility.isNullOrWhiteSpace(sId)) 
                      {
                         try 
                         {
                            long lId = Long.parseLong(sId);
                            hHasHistoryInfo.HashHistories.put(lId, true);
                         }
                         catch(Exception e) 
                         {
                            //ok, means invalid ID (hopefully)
                         }
                      }
                   }
                }
             }
             cCursor.close();
          }

          //Now that we have the info, save it into the object
          hHasHistoryInfo.IsLoaded = true;
          
          Log.d(TAG, "hasHistory(hash) finished building hashmap");
       }
       
       //Determine if the given contact has history
       return (hHasHistoryInfo.getHasHistory(lContactID));
    }
    
    /**
     * Local midnight today, built by zeroing hour, minute, second and millisecond.
     */
    public static Calendar getMinDate(Context cContext) {
       Calendar         cMin;
       
       cMin = Calendar.getInstance();
       cMin.set(Calendar.MINUTE, 0);
       cMin.set(Calendar.SECOND, 0);
       cMin.set(Calendar.MILLISECOND, 0);
       cMin.set(Calendar.HOUR_OF_DAY, 0);
      
       return cMin;
    }
    
    /**
     * Adds one to todayFutureDays so today itself is covered; a preference of 0 returns tomorrow's
     * midnight, the end of today.
     */
    public static Calendar getMaxDate(Context cContext) {
        int iDaysTodayIntoFuture = (int)App.getPrefLong(cContext, "todayFutureDays", 0);
        //add one so we include today
        iDaysTodayIntoFuture++;
        
        return getMaxDate(cContext, iDaysTodayIntoFuture);
    }
    
    /**
     * Local midnight today moved forward by the given number of days; 0 gives today's midnight.
     */
    public static Calendar getMaxDate(Context cContext, int iDaysTodayIntoFuture) {
       Calendar cMax = Calendar.getInstance();
       cMax.set(Calendar.MINUTE, 0);
       cMax.set(Calendar.SECOND, 0);
       cMax.set(Calendar.MILLISECOND, 0);
       cMax.set(Calendar.HOUR_OF_DAY, 0);
       cMax.add(Calendar.DATE, iDaysTodayIntoFuture);
       
       return cMax;
    }
    
    public static Calendar getMaxDateByTodayShowOption(Context cContext) {
       //Convert the todayShowOptions setting into a number of days in the future
       int iDaysIntoFuture = (int)App.getPrefLong(cContext, "todayShowOptions");
       // Example: option 2 gives 7 days, so the result is local midnight a week ahead; an unlisted
       // option gives 0, today's midnight. getTodayList hides tasks due after this point unless
       // they are in their start range.
       switch(iDaysIntoFuture) {
       case 0:
          iDaysIntoFuture = 3650;
          break;
       case 14:
          iDaysIntoFuture = 1;
          break;
       case 2:
          iDaysIntoFuture = 7;
          break;
       case 3:
          iDaysIntoFuture = 1;
          break;
       case 7:
          iDaysIntoFuture = 30;
          break;
       case 8:
          iDaysIntoFuture = 90;
          break;
       default:
          iDaysIntoFuture = 0;
          break;
       }

       return getMaxDate(cContext, iDaysIntoFuture);
    }
    
    /**
     * Excludes private items whenever hidePrivate is set.
     */
    public static ArrayList<Record> getTodayList(Context cContext) {
       return(Record.getTodayList(cContext, false));
    }
    
    /**
     * Turns on the internal events change check.
     */
    public static ArrayList<Record> getTodayList(Context cContext, boolean bIncludePrivate) {
       return(Record.getTodayList(cContext, bIncludePrivate, true));
    }

    /**
     * Uses "*" as the owner type.
     */
    public static ArrayList<Record> getTodayList(Context cContext, boolean bIncludePrivate, boolean bForceInternalBuild) {
        return(Record.getTodayList(cContext, bIncludePrivate, bForceInternalBuild, "*"));
    }

    /**
     * Passes no account type.
     */
    public static ArrayList<Record> getTodayList(Context cContext, boolean bIncludePrivate, boolean bForceInternalBuild, String sOwnerType) {
        return(Record.getTodayList(cContext, bIncludePrivate, bForceInternalBuild, sOwnerType, null));
    }

    /**
     * Reads which sections to load and whether to show every recurring instance from the today
     * preferences.
     */
    public static ArrayList<Record> getTodayList(Context cContext, boolean bIncludePrivate, boolean bForceInternalBuild, String sOwnerType, String sAccountType) {
        boolean    bLoadEvents    = App.getPrefBool("todayShowCalendar", true);
        boolean    bLoadTasks     = App.getPrefBool("todayShowTasks", true);
        boolean    bLoadContacts  = App.getPrefBool("todayShowContacts", true);
        boolean    bShowAllInstances  = App.getPrefBool("todayShowMultipleInstances");
 
        return(Record.getTodayList(cContext, bIncludePrivate, bForceInternalBuild, sOwnerType, bLoadEvents, bLoadTasks, bLoadContacts, bShowAllInstances, sAccountType));
    }

    /**
     * Reads the multiple-instances preference here and passes no account type.
     */
    public static ArrayList<Record> getTodayList(Context cContext, boolean bIncludePrivate, boolean bForceInternalBuild, String sOwnerType, boolean bLoadEvents, boolean bLoadTasks, boolean bLoadContacts) {
        boolean    bShowAllInstances  = App.getPrefBool("todayShowMultipleInstances");

        return(Record.getTodayList(cContext, bIncludePrivate, bForceInternalBuild, sOwnerType, bLoadEvents, bLoadTasks, bLoadContacts, bShowAllInstances));
    }

    public static ArrayList<Record> getTodayList(Context cContext, boolean bIncludePrivate, boolean bForceInternalBuild, String sOwnerType, 
    		boolean bLoadEvents, boolean bLoadTasks, boolean bLoadContacts, boolean bShowAllInstances) {
        return(Record.getTodayList(cContext, bIncludePrivate, bForceInternalBuild, sOwnerType, bLoadEvents, bLoadTasks, bLoadContacts,
        		                   bShowAllInstances, null));
    }

    /**
     * Pictures are not loaded.
     */
    public static ArrayList<Record> getTodayList(Context cContext, boolean bIncludePrivate, boolean bForceInternalBuild, String sOwnerType, 
    		boolean bLoadEvents, boolean bLoadTasks, boolean bLoadContacts, boolean bShowAllInstances, String sAccountType) {
    	return(Record.getTodayList(cContext, bIncludePrivate, bForceInternalBuild, sOwnerType, bLoadEvents, bLoadTasks, bLoadContacts,
                bShowAllInstances, sAccountType, false));
    }
    
    /**
     * Builds the Today list: events overlapping the configured window, tasks passing the due,
     * past-due and completion options, and the contacts those items list, sorted in TYPE_TODAY
     * mode with the today sort preferences. Returns null when there is no database and an empty
     * list on any exception. Along the way it sets statics other methods read: m_lStartDayUTC, the
     * date labels, m_bShowDate and the sort settings.
     */
    public static ArrayList<Record> getTodayList(Context cContext, boolean bIncludePrivate, boolean bForceInternalBuild, String sOwnerType, 
    		boolean bLoadEvents, boolean bLoadTasks, boolean bLoadContacts, boolean bShowAllInstances, String sAccountType, boolean bLoadPictures) {
        // null here means no database, as opposed to the empty list an exception produces.
        if (App.DB == null)
            return(null);
        
        Calendar                    cal             = Calendar.getInstance();
        Calendar                    calUTC          = Calendar.getInstance();
        ArrayList<Record>        aReturnRecords = new ArrayList<Record>();
        ArrayList<Long>    aRecordsContactIDs = new ArrayList<Long>();
        ArrayList<Record>    aRecordsContacts;
        // Task filter options from preferences, compared against literal codes below; Plan+
        // overrides them further down.
        long                        lTasksDueOption = App.getPrefLong("todayShowOptions");
        long                        lTasksPastDueOption = App.getPrefLong("todayShowOptionsPastDue");
        long                        lTasksCompletedOption = App.getPrefLong("todayShowCompleted");
        // One more than the days-ahead preference, so the window always covers today: 0 puts lEnd
        // at tomorrow's midnight.
        int                         iDaysInFuture = (int)App.getPrefLong("todayFutureDays", 0) + 1;
        m_bShowDate = (iDaysInFuture > 1);
        boolean                     bAllDayEvents = App.getPrefBool("todayAllDayEvents", true);
        boolean                     bIncludePastEvents = App.getPrefBool("todayPastEvents", false);
        // hidePrivate == 1 hides private rows in the queries; bIncludePrivate clears this just
        // below.
        boolean                     bPrivate = App.getPrefLong("hidePrivate", 0) == 1;
        boolean                     bShowNoDueDate = App.getPrefBool("todayShowOptionsNoDueDate");
        boolean                     bPlanPlus = App.isPlanPlus(cContext);
        Calendar					cNow = Calendar.getInstance();
        
        if (bIncludePrivate)
            bPrivate = false;
        
        try {
            // calUTC works in UTC because task due dates are compared as UTC day starts.
            calUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            
		    // Latest due date a task may have, from todayShowOptions through
		    // getMaxDateByTodayShowOption.
		    long lMaxDateCompareThreshold = getMaxDateByTodayShowOption(cContext).getTimeInMillis();

            // get the current hour
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // Start of the current local hour; 14:37 gives 14:00. Timed events that ended at or
            // before it are hidden unless past events are shown.
            long lNow = cal.getTimeInMillis();
            
            // get today (start or 12:00am)
            cal.set(Calendar.HOUR_OF_DAY, 0);
            
            // lStart bounds only timed events; the database queries always start at today's
            // midnight.
            long lStart;           
            if (bIncludePastEvents)
               lStart = cal.getTimeInMillis();
            else lStart = lNow;
            
            //Get the UTC equivilent to compare with tasks due dates
            long lMinStartDate = cal.getTimeInMillis();
            // Today's local midnight converted with Utility.DateToGMT. loadRecordFromTask reads
            // this static for its overdue check, so it is set before any task is loaded.
            m_lStartDayUTC = Utility.DateToGMT(lMinStartDate);
            
            //Update the list also
		    initialize();
		    
		    //Events beyond a week show the date instead of the day of the week
            cal.add(Calendar.DATE, 7);
            // lWeekEnd is midnight seven days ahead; cal is stepped back so the next add starts
            // from today's midnight again.
            long lWeekEnd = cal.getTimeInMillis();
            cal.add(Calendar.DATE, -7);
            
            cal.add(Calendar.DATE, iDaysInFuture);
            // End of the window: midnight iDaysInFuture days ahead.
            long lEnd = cal.getTimeInMillis();
    
            Cursor cursor;
            if (bLoadEvents) 
            {
                // The internal events table is rebuilt only when countInternalTableChanges reports
                // changes in the window; otherwise the existing rows are reused.
                if (bForceInternalBuild) {
                    Log.d(TAG, "getTodayList() Building internal events");
                    
                    //See if we can skip building the internals
                    if (App.DB.countInternalTableChanges(lMinStartDate, lEnd) > 0) {
                        //Changes, so rebuild
                        App.DB.buildInternalTable(lMinStartDate, lEnd);
                    }
                    else {
                        //There are no changes, so skip this part.
                        Log.d(TAG, "getTodayList() Skipping  internal events build, no changes to events");
                    }
                }
                // Reads internal events between today's midnight and lEnd; the private flag and
                // the completed option are passed into the query.
                cursor = App.DB.getInternalEvents(sAccountType, sOwnerType, null, lMinStartDate, lEnd, false, !bPrivate, lTasksCompletedOption);
            }
            else
                cursor = null;
            
            if (cursor != null) {
                for (boolean bMove = cursor.moveToFirst(); bMove; bMove = cursor.moveToNext()) 
                {
                    Event cEvent = new Record.Event();
                    Record.loadRecordFromInternalEvent(cEvent, cursor);
                    // Column 10 is the same column loadRecordFromInternalEvent stores as
                    // iEventType.
                    int iEventType = cursor.getInt(10);
                    
                    // Formatters are rebuilt for each row; the EEEE pattern gives the full weekday
                    // name.
                    ClxSimpleDateFormat dtDay = new ClxSimpleDateFormat("EEEE");
                    ClxSimpleDateFormat dtShort = ClxSimpleDateFormat.getDateFormat(cContext);
                    // When neither of the first two checks matches, events starting after lWeekEnd
                    // get the locale's short date and the rest the full weekday name.
                    if (EventViewInfo.isOnSameDay(lMinStartDate, 0))
                        cEvent.sRelativeDate = cContext.getString(R.string.Today);
                    else if (EventViewInfo.isOnSameDay(lMinStartDate + 86400000L, 0))
                        cEvent.sRelativeDate = cContext.getString(R.string.Tomorrow);
                    else if (cEvent.lStartTime > lWeekEnd)
                        cEvent.sRelativeDate = dtShort.format(cEvent.lStartTime);
                    else
                        cEvent.sRelativeDate = dtDay.format(cEvent.lStartTime);
                    
                    boolean bAdd;
                    // All-day events depend only on todayAllDayEvents. Timed events must overlap
                    // lStart to lEnd: one from 09:00 to 10:00 is dropped when lStart is 14:00,
                    // since its end is not after lStart.
                    if (cEvent.bAllday)
                        bAdd = bAllDayEvents;
                    else
                        bAdd = (cEvent.lEndTime > lStart) && (cEvent.lStartTime < lEnd);
                    
                    // Set here because loadRecordFromInternalEvent does not set bIsPlanPlus.
                    cEvent.bIsPlanPlus = bPlanPlus;
                    
                    if (bAdd) {
                        // Event types 10000 and 10001 queue column 1 of the row, the value also
                        // loaded as lMasterID, as a contact id. Type 10002 queues none. Other
                        // types queue each id in sContactIds, skipping empty, "0" and non-numeric
                        // ids.
                        if ((iEventType != 10000) && (iEventType != 10001)) {
                            if ((iEventType != 10002) && (cEvent.sContactIds != null) && (cEvent.sContactIds.length() > 0)) {
                                String[] sIDs = Utility.splitString(cEvent.sContactIds, ";");
                                for (String sID : sIDs) {
                                    if ((sID != null) && (sID.length() > 0) && !sID.equals("0")) {
                                        try {
                                            aRecordsContactIDs.add(Long.parseLong(sID));
                                        }
                                        catch (NumberFormatException e) {
                                            //ok, means invalid ID
                                        }
                                    }
                                }
                            }
                        }
                        else
                            aRecordsContactIDs.add(cursor.getLong(1));
                        
                        aReturnRecords.add(cEvent);
                    }
                }
                cursor.close();
                cursor = null;
            }
           
            // lMaxDate is the UTC start of today plus two days, so a UTC-midnight due date below
            // it falls on today or tomorrow; calUTC is moved back afterwards.
            calUTC.setTimeInMillis(m_lStartDayUTC);
            calUTC.add(Calendar.DATE, 2);
            long lMaxDate = calUTC.getTimeInMillis();
            calUTC.add(Calendar.DATE, -2);
            calUTC.getTimeInMillis();
            
            long lEventStartTime2 = Utility.verifyUntimedDateInUTC(m_lStartDayUTC);

            // Plan+ forces due option 3, turns off undated tasks and resets the past-due and
            // completed options to 0, whatever the preferences hold.
            if (bPlanPlus) {
            	//In plan+ always show tasks due today and before, including completed ones
            	bShowNoDueDate = false;
            	lTasksCompletedOption = 0l;
            	lTasksPastDueOption = 0l;
            	lTasksDueOption = 3;
            }
            
            //Now get the tasks
            if (bLoadTasks) {
            	// Past-due tasks (the stop-dates clause) come back unless option 12 hides them, and
            	// undated ones when they are shown; the filters below then apply the options.
            	cursor = App.DB.getTasks(sAccountType, sOwnerType, "startTimestamp ASC", 
            			lTasksCompletedOption, 0, lTasksDueOption, !bPrivate, 
            			null, null, false, false, false, lTasksPastDueOption != 12, bShowNoDueDate);
            }
    
            if (cursor != null) {
                for (boolean bMove = cursor.moveToFirst(); bMove; bMove = cursor.moveToNext()) 
                {
                    boolean bAdd;
                    boolean bInStartRange = false;
                    
                    Task cTask = new Record.Task();
                    // loadRecordFromTask marks bOverdue from m_lStartDayUTC, set above, and leaves
                    // lTimestamp 0, so task order in this list comes from the Task keys.
                    Record.loadRecordFromTask(cContext, cTask, cursor);
                    
                    // Option 14 keeps tasks due before lMaxDate. Among those below today's UTC
                    // start, dated ones are dropped when option 12 hides past due, and undated
                    // ones unless todayShowOptionsNoDueDate is on.
                    if (lTasksDueOption == 14) {
                    	bAdd = (cTask.lDueTime < lMaxDate);
                        if (cTask.lDueTime < lEventStartTime2) {
                            //Past due, hide it if past due items are hidden
                            if ((lTasksPastDueOption == 12) && (cTask.lDueTime != 0))
                                bAdd = false;
                            //No due date
                        	if (!bShowNoDueDate && (cTask.lDueTime == 0))
                        		bAdd = false;
                        }
                    }
                    else if (lTasksDueOption == 3) {
                        // Option 3 also keeps started tasks: a start on or before today's UTC
                        // start with a due date at or after lMaxDate keeps the task, and
                        // bInStartRange exempts it from the max-range cut below. Example: started
                        // yesterday, due next month, kept.
                        if ((cTask.lStartTime > 0) && (cTask.lStartTime <= lEventStartTime2) && (cTask.lDueTime >= lMaxDate)) {
                            //Already started, show it regardless of the due date
                            bInStartRange = true;
                            bAdd = true;
                        }
                        else
                            bAdd = (cTask.lDueTime < lMaxDate);
                        
                        //Past due date or has no due date
                        if (cTask.lDueTime < lEventStartTime2) {
                        	if ((lTasksPastDueOption == 12) && (cTask.lDueTime != 0))
                        		bAdd = false;
                        	if (!bShowNoDueDate && (cTask.lDueTime == 0))
                        		bAdd = false;
                        }
                    }	
                    else {
                        // Other due options keep everything, except that options 2, 7 and 8 drop
                        // tasks below today's UTC start when past due is hidden (option 12) or
                        // when undated tasks are not shown; an undated task is kept whenever
                        // undated tasks are shown.
                        bAdd = true;
                        if (((lTasksDueOption == 2) || (lTasksDueOption == 7) || (lTasksDueOption == 8))
                                && (cTask.lDueTime < lEventStartTime2)
                                && ((lTasksPastDueOption == 12) || ((cTask.lDueTime == 0) && !bShowNoDueDate))
                                && !((cTask.lDueTime == 0) && bShowNoDueDate))
                    		bAdd = false;
                    }
                    
                    if ((lTasksPastDueOption == 1) && (cTask.lDueTime > lEventStartTime2)
                            && ((lTasksPastDueOption == 12) || ((cTask.lDueTime == 0) && !bShowNoDueDate))
                            && ((cTask.lDueTime != 0) || !bShowNoDueDate))
                        bAdd = false;
                    
                    //Hide if out of the max range
                    if ((lMaxDateCompareThreshold != 0) && (cTask.lDueTime > lMaxDateCompareThreshold) && !bInStartRange)
                        bAdd = false;
                    
                    //Handle plan+ where completed items are only shown
                    //for the current day
    				if (bPlanPlus && cTask.bCompleted) {
    					// Plan+ keeps completed tasks only when column 44, the value loaded as
    					// lCompletionDate, falls on today's local date; cal is reused because its
    					// earlier values are no longer needed.
    					cal.setTimeInMillis(cursor.getLong(44));
    					
    					if (((cal.get(Calendar.YEAR) != cNow.get(Calendar.YEAR)) ||
    					     (cal.get(Calendar.MONTH) != cNow.get(Calendar.MONTH)) ||
    					     (cal.get(Calendar.DAY_OF_MONTH) != cNow.get(Calendar.DAY_OF_MONTH))))
    						bAdd = false;
    				}
    				
                    if (bAdd) {
                        // Contact ids of kept tasks are queued with the same skip rules as events.
                        aReturnRecords.add(cTask);
                        
                        if ((cTask.sContactIds != null) && (cTask.sContactIds.length() > 0)) {
                            String[] sIDs = Utility.splitString(cTask.sContactIds, ";");
                            for (String sID : sIDs) {
                                if ((sID != null) && (sID.length() > 0) && !sID.equals("0")) {
                                    try {
                                        aRecordsContactIDs.add(Long.parseLong(sID));
                                    }
                                    catch (NumberFormatException e) {
                                        //ok, means invalid ID
                                    }
                                }
                            }
                        }
                    }
                }
                cursor.close();
                cursor = null;
            }
            
            // If we don't want all instances of an event returned, keep
            // only one recurring instance per master event and one entry
            // per task.
            if (!bShowAllInstances)
            {
               // First occurrence wins. An event is skipped only when its iEventType is 2 and its
               // lMasterID was already seen; other events are kept but still record their master
               // id. Tasks are kept once per m_lID. Contacts are added only after this step, so
               // none are lost here.
               HashMap<Long, Boolean> hmMasterIDs = new HashMap<Long, Boolean>();
               HashMap<Long, Boolean> hmTaskIDs = new HashMap<Long, Boolean>();
               ArrayList<Record> aFinalRecords = new ArrayList<Record>();
               
               for (int i=0; i<aReturnRecords.size(); i++)
               {
                  //Handle events
                  if (aReturnRecords.get(i) instanceof Event)
                  {
                     if (hmMasterIDs.containsKey(((Event)aReturnRecords.get(i)).lMasterID) && ((Event)aReturnRecords.get(i)).iEventType == 2)
                     {
                        //Ignore any extra recurring instances
                     }
                     else
                     {
                        hmMasterIDs.put(((Event)aReturnRecords.get(i)).lMasterID, true);
                        aFinalRecords.add(aReturnRecords.get(i));
                     }
                  }
                  //Handle tasks
                  else if (aReturnRecords.get(i) instanceof Record.Task)
                  {
                     if (!hmTaskIDs.containsKey(aReturnRecords.get(i).m_lID))
                     {
                        hmTaskIDs.put(aReturnRecords.get(i).m_lID, true);
                        aFinalRecords.add(aReturnRecords.get(i));
                     }
                  }
               }
               
               aReturnRecords = aFinalRecords;
            }

            //if the id is a duplicate
            HashSet<Long> hhidx = new HashSet<Long>(aRecordsContactIDs);
            //clear the list
            aRecordsContactIDs.clear();
            //add back the hash set without any duplicates
            if (bLoadContacts)
                aRecordsContactIDs.addAll(hhidx);
            
            // Duplicates were removed through the HashSet, whose order is arbitrary, but the list
            // is sorted afterwards. With todayShowContacts off the id list is empty, so no
            // contacts are loaded.
            aRecordsContacts = Record.getContacts(aRecordsContactIDs, cContext, bLoadPictures);

            // Add lists
            aReturnRecords.addAll(aRecordsContacts);    //Add the contacts
    
            // Sort settings are loaded just before sorting because the comparators read them from
            // statics.
            m_lSortByOpt = App.getPrefLong("todaySortOption", 0);
            m_lSortByOptEvents = App.getPrefLong("todaySortOptionEvents", 0);
            m_sSortByOptOrder = App.getPrefStr("todaySortOptionOrder");
            m_sSortByOptOrderEvents = App.getPrefStr("todaySortOptionOrderEvents");
    
            m_bUsePriorityString = Tasks.getPriorityStyle() == 2;
            
            // TYPE_TODAY makes the base comparison group events, tasks and contacts before any
            // timestamp.
            m_lType = TYPE_TODAY;
            Collections.sort(aReturnRecords);        
        }
        catch(Exception e) {
            Log.e(TAG, "getTodayList()", e);
            // Any failure empties the list rather than returning partial results.
            aReturnRecords.clear();
        }        
        
        return(aReturnRecords);
   }
    
    /**
     * Loads one full contact row; returns null when the id has no row.
     */
    private static Contact getContact(long lID, Context cContext, boolean bLoadPictures) {
        Contact             pContact = null;

        Cursor cCursor = App.DB.getContact(lID);
        if (cCursor != null) {
            if (cCursor.moveToFirst()) {
                pContact = new Contact();
                loadRecordFromContact(cContext, pContact, cCursor, bLoadPictures);
            }
            cCursor.close();    
        }
        
        return(pContact);
    }
    
    /**
     * Ids with no row are skipped, so the result can be shorter than the input.
     */
    private static  ArrayList<Record> getContacts(ArrayList<Long> aContactIDs, Context cContext, boolean bLoadPictures) {
        ArrayList<Record>    aReturnRecords;
        Contact                     pContact = null;

        aReturnRecords = new ArrayList<Record>();
        
        for (int i=0; i<aContactIDs.size(); i++) {
            pContact = getContact(aContactIDs.get(i).longValue(), cContext, bLoadPictures);
            if (pContact != null)
                aReturnRecords.add(pContact);
        }

        return(aReturnRecords);
    }
    
    /**
     * Builds Events from the joined internal events cursor and sets lTimestamp to the start time
     * for the timestamp-first sort in getRecordList. Unlike loadRecordFromInternalEvent it does
     * not clamp times into a day or read colour, category, master id or contacts. Closes the
     * cursor when done.
     */
    private static ArrayList<Record> getInternalEvents(Context cContext, Cursor cEvent) {
       ArrayList<Record>        aReturnRecords;
       Event                       pEvent;
       boolean                     bPlanPlus = App.isPlanPlus(cContext);
       
       aReturnRecords = new ArrayList<Record>();
    
       if (cEvent != null) {
           String         sRecur;
           
          for (boolean bMove = cEvent.moveToFirst(); bMove; bMove = cEvent.moveToNext()) {
             pEvent = new Record.Event();
    
             pEvent.m_lID = cEvent.getLong(0);
             pEvent.sName = cEvent.getString(13);
             pEvent.sLocation = cEvent.getString(15);
             pEvent.lStartTime = cEvent.getLong(4);
             pEvent.lEndTime = cEvent.getLong(5);
             pEvent.bAllday = cEvent.getInt(6) == 1;
             pEvent.bAlarmed = cEvent.getLong(7) > 0;
             pEvent.bCompleted = cEvent.getLong(20) == 1;

             // Needs m_dtFormat and m_dtFormatTime from getRecordList; the text is the date, a
             // space and the time.
             pEvent.sDateTime = m_dtFormat.format(pEvent.lStartTime) + " " + m_dtFormatTime.format(pEvent.lStartTime);
             pEvent.sEmoji = cEvent.getString(11);
             pEvent.sActivityType =          cEvent.getString(26);
             pEvent.lActivityTypeID =          cEvent.getLong(27);
             pEvent.lAlarmTime = cEvent.getLong(7);
    
             // A recurrence value counts only when, after trimming, it is neither empty nor "-"; "
             // - " is not recurring.
             sRecur = cEvent.getString(16);
             if (sRecur != null)
                sRecur = sRecur.trim();
             if ((sRecur != null) && (!sRecur.equals("")) && (!sRecur.equals("-")))
                pEvent.bRecurring = true;
    
             pEvent.lTimestamp = pEvent.lStartTime;
             
             pEvent.bIsPlanPlus = bPlanPlus;
             
             aReturnRecords.add(pEvent);
          }
          cEvent.close();
       }
       
       return(aReturnRecords);
    }


    /**
     * Builds Tasks from a full tasks cursor for getRecordList: overdue flag, priority symbol, due
     * date text, recurrence and a sort timestamp. Closes the cursor when done.
     */
    private static ArrayList<Record> getTasks(Context cContext, Cursor cTask) {
        ArrayList<Record>            aReturnRecords;
        Task                        pTask;
        // Put the times to 00:00 for today and convert to UTC since the DB values are saved that way
        Calendar todayCal = Calendar.getInstance();
        todayCal.set(Calendar.MINUTE, 0);
        todayCal.set(Calendar.SECOND, 0);
        todayCal.set(Calendar.MILLISECOND, 0);
        todayCal.set(Calendar.HOUR_OF_DAY, 0);
        long ltoday = todayCal.getTimeInMillis();
        // Same value getTodayList stores in m_lStartDayUTC, computed here so this loader does not
        // depend on that static.
        ltoday = Utility.DateToGMT(ltoday);
        
        aReturnRecords = new ArrayList<Record>();
        boolean bPlanPlus = App.isPlanPlus(cContext);
    
        if (cTask != null) {
            
            for (boolean bMove = cTask.moveToFirst(); bMove; bMove = cTask.moveToNext()) 
            {
                pTask = new Task();

                pTask.m_lID = cTask.getLong(0);
                pTask.sName = cTask.getString(1);
                pTask.lDueTime = Utility.verifyUntimedDateInUTC(cTask.getLong(4));
                pTask.lStartTime = Utility.verifyUntimedDateInUTC(cTask.getLong(13));
                pTask.lAlarmTime = Utility.verifyUntimedDateInUTC(cTask.getLong(8));
                
                // A due date one day before today's UTC start marks the task overdue; 0 means no
                // due date and never does.
                if ((pTask.lDueTime > 0) && (pTask.lDueTime < ltoday))
                	pTask.bOverdue = true;
                
                int i = cTask.getInt(3);
                pTask.iPriority = i;
                
                String sResourceName = cTask.getString(12);
                pTask.sPriority = TasksListActivity.getPrioritySymbol(i, sResourceName);
                
                pTask.bCompleted = cTask.getInt(5) == 1;

                pTask.sCategory = cTask.getString(2);
                pTask.bAlarmed = cTask.getLong(8) > 0;
                pTask.bPrivate = cTask.getLong(14) == 1;
                pTask.iPercentComplete = cTask.getInt(11);
                pTask.sLocation = cTask.getString(7);
                
                pTask.sStatus = cTask.getString(10);
    
                if (pTask.lDueTime > 0)
                    pTask.sDateTime = m_dtFormat.format(pTask.lDueTime);
                
                String sRecur = cTask.getString(21);
                if (sRecur != null)
                    sRecur = sRecur.trim();
                if ((sRecur != null) && (!sRecur.equals("")) && (!sRecur.equals("-")))
                    pTask.bRecurring = true;
    
                long lCreationDate = cTask.getLong(18);
                long lCompletionDate = cTask.getLong(19);
                // Timestamp is the due date when set, else the later of creation and completion;
                // due 0, creation 500 and completion 900 give 900.
                if (pTask.lDueTime > 0)
                   pTask.lTimestamp = pTask.lDueTime;
                else
                {
                   if (lCreationDate > lCompletionDate)
                      pTask.lTimestamp = lCreationDate;
                   else pTask.lTimestamp = lCompletionDate;
                }
                
                pTask.bIsPlanPlus = bPlanPlus;
                pTask.lCompletionDate = cTask.getLong(44);
                
                pTask.sActivityType =          cTask.getString(47);
                pTask.lActivityTypeID =          cTask.getLong(48);
                
                aReturnRecords.add(pTask);
            }
            cTask.close();
        }
       
        return(aReturnRecords);
    }
    
    /**
     * Builds Memos from a memo cursor, cutting the preview to 100 characters; closes the cursor
     * when done.
     */
    public static ArrayList<Record> getMemos(Context cContext, Cursor cMemo) {
        ArrayList<Record>            aReturnRecords;
        Record.Memo                         pMemo;
        
        aReturnRecords = new ArrayList<Record>();
        boolean bPlanPlus = App.isPlanPlus(cContext);

        if (cMemo != null) {
           for (boolean bMove = cMemo.moveToFirst(); bMove; bMove = cMemo.moveToNext()) 
           {
              pMemo = new Record.Memo();            
              
              pMemo.m_lID = cMemo.getLong(0);
              pMemo.sName = cMemo.getString(1);
              pMemo.sCategory = cMemo.getString(4);
              pMemo.bPrivate = cMemo.getLong(5) == 1;
              pMemo.sNotePartial = cMemo.getString(9);
    
              // substring(0, 100) keeps characters 0 to 99.
              if ((pMemo.sNotePartial != null) && (pMemo.sNotePartial.length() > 100)) 
                  pMemo.sNotePartial = pMemo.sNotePartial.substring(0, 100);
    
              // Both dates are read from column 7, so lTimestamp is that column's value.
              long lCreationDate = cMemo.getLong(7);
              long lModifiedDate = cMemo.getLong(7);
    
              if (lModifiedDate > lCreationDate) 
                  pMemo.lTimestamp = lModifiedDate;
              else
                  pMemo.lTimestamp = lCreationDate;
              
              pMemo.bIsPlanPlus = bPlanPlus;
    
              aReturnRecords.add(pMemo);
           }
           cMemo.close();
        }
       
        return(aReturnRecords);
    }
    
    /**
     * Builds Expenses from an expense cursor, resolving the type name and picking a timestamp from
     * up to three date columns; closes the cursor when done.
     */
    public static ArrayList<Record> getExpenses(Context cContext, Cursor cExpense) {
        ArrayList<Record>            aReturnRecords;
        Record.Expense              pExpense;
        boolean                      bPlanPlus = App.isPlanPlus(cContext);
        
        aReturnRecords = new ArrayList<Record>();
    
        if (cExpense != null) {
           for (boolean bMove = cExpense.moveToFirst(); bMove; bMove = cExpense.moveToNext()) 
           {
              pExpense = new Record.Expense();
              
              pExpense.m_lID = cExpense.getLong(0);
              int iType = cExpense.getInt(9);     
              // The type code is resolved to a name through the database for each row; sName also
              // takes it, so name-based code sees the type.
              pExpense.sType = App.DB.getExpenseTypeName(iType);
              pExpense.lTimestamp = cExpense.getLong(8);
              pExpense.sName = pExpense.sType;
              pExpense.sVendor = cExpense.getString(13);
              pExpense.sCategory = cExpense.getString(2);
              pExpense.bPrivate = cExpense.getLong(5) == 1;
              pExpense.sLocation = cExpense.getString(12);
              long lDate = cExpense.getLong(4);  
              long lDateAlt = cExpense.getLong(3);  
              // Column 8 is used unless it is 0; then the larger of columns 4 and 3 applies.
              // Example: 0, 700, 400 gives 700; 0, 300, 400 gives 400.
              if ((pExpense.lTimestamp == 0) && (lDate > lDateAlt))
                  pExpense.lTimestamp = lDate;
              else if (pExpense.lTimestamp == 0)
                  pExpense.lTimestamp = lDateAlt;
              pExpense.bIsPlanPlus = bPlanPlus;
              
              pExpense.lCurrency = cExpense.getLong(11);
              pExpense.lAmount = cExpense.getLong(6);
    
              aReturnRecords.add(pExpense);
           }
           cExpense.close();
        }
        
        return(aReturnRecords);
     }
    
    /**
     * Builds Journal entries from a history cursor, with a type label from the type and platform
     * columns and the timestamp from column 6; closes the cursor when done.
     */
    public static ArrayList<Record> getHistory(Cursor cCursor, Context cContext) {
        boolean                         bPlanPlus = App.isPlanPlus(cContext);
        Record.Journal                       pJournal;
        ArrayList<Record>          pIDList;
        
        pIDList = new ArrayList<Record>();
       
       if (cCursor != null) {
           for (boolean bMove = cCursor.moveToFirst(); bMove; bMove = cCursor.moveToNext()) 
           {
              pJournal = new Record.Journal();
              pJournal.m_lID = cCursor.getLong(0);
    
              int iType = cCursor.getInt(11);    
              int iPlatform = cCursor.getInt(35);
              pJournal.sType = History.getType(cContext, iType, iPlatform);
              pJournal.lTimestamp = cCursor.getLong(6);
              pJournal.sName = cCursor.getString(9);
              pJournal.sCategory = cCursor.getString(3);
              pJournal.bPrivate = cCursor.getLong(8) == 1;
              pJournal.bIsPlanPlus = bPlanPlus;
    
              pIDList.add(pJournal);
           }
           cCursor.close();
       }
       
       return(pIDList);
    }
    
    /**
     * Light contact lookup that reads only phone, email and full name; returns null when the id
     * has no row or the query throws.
     */
    private static Contact getLinkingInfo(long lID) {
        String[]         saContactQuery = {"displayText", "phoneValue1", "emailValue1", "_id", "fullName"};
        Contact         pContact = null;
            
        try {
           Cursor cContact;

           // get the contact info for phone, email and name
           cContact = App.DB.getContact(lID, saContactQuery);
           if (cContact != null) 
           {
              if (cContact.moveToFirst()) 
              {
                 pContact = new Record.Contact();
                 
                 pContact.sPhone = cContact.getString(1);
                 pContact.sEmail = cContact.getString(2);
                 pContact.sName = cContact.getString(4);
              }
              cContact.close();
           }    
        }
        catch(Exception e) {
            Log.e(TAG, "getPPPLinkingInfo()", e);
        }
        
        return(pContact);
     }
    
    /**
     * Pairs a semicolon list of names with a parallel list of ids. Each usable id (non-empty, not
     * "0") is looked up, falling back to a bare Contact, and the name at that index fills an empty
     * sName; otherwise a non-empty name alone becomes a Contact. Returns null when nothing was
     * built or an exception occurs. Example: names "Ann;Bob" and ids "12;0" give the contact for
     * 12 and a Contact named Bob.
     */
    public static Contact[] getLinkingInfo(String sNames, String sIDs) {
        ArrayList<Contact>      contacts = new ArrayList<Contact>();
        
        try 
        {
           String[]     saNames = null;
           String[]     saIDs = null;
           int          iCount = 0;
          
           Contact      pContact = null;
             
           if (sNames != null)
              saNames = sNames.split(";");
           if (sIDs != null)
              saIDs = sIDs.split(";");
          
           // Without ids, an array of nulls sized to the names sends every index to the name
           // branch.
           if ((saIDs == null) && (saNames != null) && (saNames.length > 0))
              saIDs = new String[saNames.length];
          
           if (saIDs != null)
              iCount = saIDs.length;
          
           // The loop covers the longer of the two lists.
           if ((saNames != null) && (saNames.length > iCount))
              iCount = saNames.length;
          
           for (int i=0; i<iCount; i++) 
           {  
              if ((i < saIDs.length) && (saIDs != null) && (saIDs[i] != null) && (saIDs[i].length() > 0) && !saIDs[i].equals("0")) 
              {
                 // A non-numeric id makes Long.parseLong throw, and the catch then returns null
                 // for the whole call.
                 pContact = getLinkingInfo(Long.parseLong(saIDs[i]));
                   
                 if (pContact == null)
                     pContact = new Contact();
                 if ((pContact.sName == null) || (pContact.sName.length() == 0))
                     pContact.sName = saNames[i];
              }
              else if ((i < saNames.length) && (saNames != null)) 
              {
                 if ((saNames[i] != null) && (saNames[i].length() > 0)) 
                 {
                     pContact = new Contact();
                     pContact.sName = saNames[i];
                 }
              }
              
              if (pContact != null)
                  contacts.add(pContact);
           }
        }
        catch(Exception e) {
            Log.e(TAG, "getLinkingInfo()", e);
            contacts = null;
        }
        
        if ((contacts != null) && (contacts.size() > 0))
            return(contacts.toArray(new Contact[contacts.size()]));
        else
            return(null);
     }

    /**
     * Refreshes the date label statics from the current time in the default locale.
     */
    public static void initialize() {
        // display date label
        Calendar cal = Calendar.getInstance();
        m_sDayOfWeek = new SimpleDateFormat("EEE").format(cal.getTime()).toUpperCase();
        m_sDay = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
        m_sYearMonth = new SimpleDateFormat("MMM yyyy").format(cal.getTime()).toUpperCase();
    }
    
    /**
     * Fills an Event from an internal events row; returns false without touching anything when the
     * record is not an Event. lTimestamp is left unchanged.
     */
    public static boolean loadRecordFromInternalEvent(Record cRecordBase, Cursor cEvent) {
        Record.Event                cRecord;

        if (!(cRecordBase instanceof Record.Event))
            return(false);

        cRecord = (Record.Event)cRecordBase;
        
        Calendar cal = Calendar.getInstance();
        
        cRecord.m_lID = cEvent.getLong(0);
        cRecord.sName = cEvent.getString(13);
        cRecord.lStartTime = cEvent.getLong(4);
        cRecord.lEndTime = cEvent.getLong(5);
        cRecord.iColor = cEvent.getInt(8);
        cRecord.bAllday = cEvent.getInt(6) == 1;
        cRecord.sCategory = cEvent.getString(19);
        cRecord.bPrivate = cEvent.getLong(17) == 1;
        cRecord.sContacts = cEvent.getString(18);
        cRecord.sContactIds = cEvent.getString(21);
        cRecord.bCompleted = cEvent.getLong(20) == 1;
        cRecord.lMasterID = cEvent.getLong(1);
        cRecord.iEventType = cEvent.getInt(10);
        cRecord.lAlarmTime = cEvent.getLong(7);
        long lRecordDate = cEvent.getLong(2);
        
        // A start outside the row's day (column 2) is replaced by EventViewInfo.getDate for that
        // day, and an end outside it becomes that date plus one day, so each row of a multi-day
        // event covers only its own day.
        if (!EventViewInfo.isOnSameDay(cRecord.lStartTime, lRecordDate)) {
            long lDate = EventViewInfo.getDate(lRecordDate, 0);
            
            cRecord.lStartTime = lDate;
        }

        if (!EventViewInfo.isOnSameDay(cRecord.lEndTime, lRecordDate)) {
            long lDate = EventViewInfo.getDate(lRecordDate, 0);
            cal.setTimeInMillis(lDate);
            cal.add(Calendar.DATE, 1);
            
            cRecord.lEndTime = cal.getTimeInMillis();
        }

        if (cEvent.getLong(7) > 0)
            cRecord.bAlarmed = true;
            
        // Same recurrence rule as the other loaders: a trimmed value other than empty or "-".
        String sRecur = cEvent.getString(16);
        if (sRecur != null)
            sRecur = sRecur.trim();
        if ((sRecur != null) && (!sRecur.equals("")) && (!sRecur.equals("-")))
            cRecord.bRecurring = true;
        
        cRecord.sLocation = cEvent.getString(15);
        cRecord.sEmoji = cEvent.getString(11);

        return(true);
    }

    /**
     * Fills a Task from a tasks row; returns false when the record is not a Task. It sets the
     * overdue flag, a relative due label, priority, contacts and recurrence, but leaves lTimestamp
     * unchanged.
     */
    public static boolean loadRecordFromTask(Context cContext, Record cRecordBase, Cursor cTask) {
        Record.Task                cRecord;

        if (!(cRecordBase instanceof Record.Task)) {
            return(false);
        }

        cRecord = (Record.Task)cRecordBase;

        Calendar calToday = Calendar.getInstance();
        
        // Put the times to 00:00 for today
        calToday.set(Calendar.MINUTE, 0);
        calToday.set(Calendar.SECOND, 0);
        calToday.set(Calendar.MILLISECOND, 0);
        calToday.set(Calendar.HOUR_OF_DAY, 0);
        long lToday = calToday.getTimeInMillis();
        
        // put the times to 00:00 a week from today
        calToday.add(Calendar.DATE, 7);
        // lToday is local midnight; lTomorrow holds local midnight seven days ahead, the limit for
        // weekday labels.
        long lTomorrow = calToday.getTimeInMillis();
        
        cRecord.m_lID = cTask.getLong(0);
        cRecord.sName = cTask.getString(1);
        cRecord.lDueTime = Utility.verifyUntimedDateInUTC(cTask.getLong(4));
        cRecord.lStartTime = Utility.verifyUntimedDateInUTC(cTask.getLong(13));
        cRecord.lAlarmTime = Utility.verifyUntimedDateInUTC(cTask.getLong(8));
        cRecord.sProject = cTask.getString(20);
        
        // Uses m_lStartDayUTC, which getTodayList sets; before its first run the static is 0 and
        // no task is marked overdue.
        if ((cRecord.lDueTime > 0) && (cRecord.lDueTime < m_lStartDayUTC))
        	cRecord.bOverdue = true;
        
        long lRecordDate = cRecord.lDueTime;
        
        // Labels only due dates after local midnight: Today, Tomorrow, or the weekday name within
        // seven days; later dates leave sRelativeDate null.
        if (lRecordDate > lToday) {
            ClxSimpleDateFormat    dtDay = new ClxSimpleDateFormat("EEEE");
            ClxSimpleDateFormat.getDateFormat(cContext);
            
            if (EventViewInfo.isOnSameDay(lToday, lRecordDate))
                cRecord.sRelativeDate = cContext.getString(R.string.Today);
            else if (EventViewInfo.isOnSameDay(lToday + 86400000L, lRecordDate))
                cRecord.sRelativeDate = cContext.getString(R.string.Tomorrow);
            else if (lRecordDate <= lTomorrow) {
                // Set it to the day of the week
             cRecord.sRelativeDate = dtDay.format(lRecordDate);
            }
        }
    
        int i = cTask.getInt(3);
        cRecord.iPriority = i;
        
        String sResourceName = cTask.getString(12);
        cRecord.sPriority = TasksListActivity.getPrioritySymbol(i, sResourceName);
        
        cRecord.bCompleted = cTask.getInt(5) == 1;
        cRecord.sCategory = cTask.getString(9);
        cRecord.bAlarmed = cTask.getLong(8) > 0;
        cRecord.bPrivate = cTask.getLong(14) == 1;     
        // Names from column 16 and ids from column 15; getTodayList splits the ids to load linked
        // contacts.
        cRecord.sContacts = cTask.getString(16);
        cRecord.sContactIds = cTask.getString(15);
        cRecord.iPercentComplete = cTask.getInt(11);
        cRecord.sLocation = cTask.getString(7);
        cRecord.lCompletionDate = cTask.getLong(44);
        
        String sContactIds = cTask.getString(15);
        if (sContactIds != null) {
            String s = "" + sContactIds;
        }
        
        String sRecur = cTask.getString(21);
        if (sRecur != null)
            sRecur = sRecur.trim();
        if ((sRecur != null) && (!sRecur.equals("")) && (!sRecur.equals("-")))
            cRecord.bRecurring = true;
    
        cRecord.sStatus = cTask.getString(10);
        
        cRecord.bIsPlanPlus = App.isPlanPlus(cContext);
        
        return(true);
    }
    
    /**
     * Fills a Contact from a full contact row, including a labelled phone string, a timestamp and
     * optionally a picture; returns false when the record is not a Contact.
     */
    public static boolean loadRecordFromContact(Context cContext, Record cRecordBase, Cursor cContact, boolean bLoadPicture) {
        Record.Contact                cRecord;
        boolean                         bLoaded = false;

        if (!(cRecordBase instanceof Record.Contact))
            return(bLoaded);

        cRecord = (Contact)cRecordBase;

        cRecord.m_lID = cContact.getLong(0);
        cRecord.sName = cContact.getString(102);
        cRecord.sCompany = cContact.getString(77);
        cRecord.sCategory = cContact.getString(127);
        cRecord.bPrivate = cContact.getLong(128) == 1;
        cRecord.sEmail = cContact.getString(9);
        cRecord.sPhone = cContact.getString(40);
        
        int iPhoneLabel = cContact.getInt(30);
        
        // The phone label's first letter is appended to the number; number 555 with label Mobile
        // gives "555 M". Without a context, or with either part empty, sPhoneFormatted is just
        // sPhone.
        if (cContext != null)
            cRecord.sPhoneFormatted = ContactViewActivity.getPhoneLabel(iPhoneLabel, null, cContext);
        if ((cRecord.sPhoneFormatted != null) && (cRecord.sPhoneFormatted.length() > 0) && (cRecord.sPhone != null) && (cRecord.sPhone.length() > 0))
            cRecord.sPhoneFormatted = cRecord.sPhone + " " + cRecord.sPhoneFormatted.substring(0, 1);
        else
            cRecord.sPhoneFormatted = cRecord.sPhone;
        
        long lDate1 = cContact.getLong(17);
        long lDate2 = cContact.getLong(18);
        
        // Timestamp is the later of columns 17 and 18.
        if (lDate1 > lDate2)
            cRecord.lTimestamp = lDate1;
        else
            cRecord.lTimestamp = lDate2;

        // The picture name is resolved to a storage path and loaded only if that file exists.
        if (bLoadPicture) {
            cRecord.sPicture = cContact.getString(103);
            if ((cRecord.sPicture != null) && (cRecord.sPicture.length() > 0)) {
                String sLocation = App.getStorageLocationPictures(cContext, cRecord.sPicture);

                if (new File(sLocation).exists()) {
                    // SDK 5 and above use ClxBitmapDrawable with the app resources; older ones use
                    // the path-only BitmapDrawable constructor.
                    if (App.GetSdkVersion() >= 5)
                        cRecord.picture = ClxBitmapDrawable.getBitmapDrawable(cContext.getResources(), sLocation);
                    else
                        cRecord.picture = new BitmapDrawable(sLocation);
                }
            }
        }
        cRecord.sLocation = cContact.getString(62);
        cRecord.bIsPlanPlus = App.isPlanPlus(cContext);
        cRecord.sFirstName = cContact.getString(13);
        cRecord.sLastName = cContact.getString(15);
        cRecord.sNickName = cContact.getString(19);
        cRecord.sFileAs = cContact.getString(2);

        bLoaded = true;

        return(bLoaded);
    }

    
    //Compare objects to determine if they form a pair,
    //e.g. one Record is an Event or Task and matchs a journal
    //This is used so that we can see which journal item
    //was created from another item to avoid duplication of history
    public static boolean isHistoryRecordPair(Record f1, Record f2) {
       // Works in either argument order: each argument's kind fills the event, task or journal
       // slot, so a pair needs one journal and one event or task. Two journals or two events never
       // pair. Names must match ignoring case, with null read as empty.
       boolean      bPairs = false;
       
       if ((f1 != null) && (f2 != null))
       {
          Event pEvent = null;
          Task pTask = null;
          Journal pJournal = null;
          
          // A type without a case, such as a contact, fills no slot and so cannot pair.
          switch (f1.getType()) 
          {
            case 3: 
               pTask = (Task)f1;
               break;
               
            case 2:
               pEvent = (Event)f1;
               break;
               
            case 7:
               pJournal = (Journal)f1;
               break;
          }
          
          switch (f2.getType()) 
          {
            case 3: 
               pTask = (Task)f2;
               break;
               
            case 2:
               pEvent = (Event)f2;
               break;
               
            case 7:
               pJournal = (Journal)f2;
               break;
          }

          //History of event
          if ((pJournal != null) && ((pTask != null) || (pEvent != null)))
          {
             String s1, s2;
             
             if (pEvent != null)
             {
                 s1 = "";
                 s2 = "";
                 
                 if (pEvent.sName != null)
                     s1 = pEvent.sName;
                 if (pJournal.sName != null)
                     s2 = pJournal.sName;

                 // Event pairing needs the start time to equal the journal timestamp to the
                 // millisecond.
                 if ((pEvent.lStartTime == pJournal.lTimestamp) && (s1.equalsIgnoreCase(s2)))
                    bPairs = true;
             }
             else if (pTask != null)
             {
                if (pTask.sName != null)
                    s1 = pTask.sName;
                else s1 = "";

                if (pJournal.sName != null)
                    s2 = pJournal.sName;
                else s2 = "";

                s1.equalsIgnoreCase(s2);
                
                //Get the ranges to determine if the same day as the completion date
                Calendar calTime1 = Calendar.getInstance();

                Calendar calTime2 = Calendar.getInstance();
                
                // take the time out of the task
                calTime1.setTimeZone(TimeZone.getTimeZone("UTC"));          
                // The due date is placed in a UTC calendar and the journal time in a local one
                // before Utility.isSameDay compares them.
                calTime1.setTimeInMillis(pTask.lDueTime);
                calTime2.setTimeInMillis(pJournal.lTimestamp);

                // A task pairs when the journal falls on its completion day or its due day and the
                // names match.
                if (Utility.isSameDay(pTask.lCompletionDate, pJournal.lTimestamp, false) || Utility.isSameDay(calTime1, calTime2))
                {
                   if (s1.equalsIgnoreCase(s2))
                      bPairs = true;      
                }
             }
          }
       }
       
       return(bPairs);
     }
    
    //Compare objects to determine if they form a pair,
    //e.g. a followup task or event that matches a journal
    public static boolean isHistoryRecordPair(NextActionHelper.FollowupItem f1, Record f2) {
       // Same test for a followup item: RecordType 3 takes the task route, RecordType 2 the event
       // route using StartTime; any other RecordType, or an f2 that is not a journal, gives false.
       boolean      bPairs = false;
       
       if ((f1 != null) && (f2 != null))
       {
          NextActionHelper.FollowupItem pFollowup1 = null;
          NextActionHelper.FollowupItem pFollowup2 = null;
          Journal pJournal1 = null;
          
          switch (f1.RecordType) 
          {
            case 3: 
               pFollowup1 = f1;
               break;
               
            case 2:
               pFollowup2 = f1;
               break;
          }
          
          if (f2.getType() == 7)
             pJournal1 = (Journal)f2;

          //History of event
          if ((pJournal1 != null) && ((pFollowup1 != null) || (pFollowup2 != null)))
          {
             String s1, s2;
             
             if (pFollowup2 != null)
             {
                 s1 = "";
                 s2 = "";
                 
                 if (pFollowup2.Subject != null)
                    s1 = pFollowup2.Subject;
                 if (pJournal1.sName != null)
                     s2 = pJournal1.sName;

                 // As for events, the followup start must equal the journal timestamp exactly.
                 if ((pFollowup2.StartTime == pJournal1.lTimestamp) && (s1.equalsIgnoreCase(s2)))
                    bPairs = true;
             }
             else if (pFollowup1 != null)
             {
                if (pFollowup1.Subject != null)
                    s1 = pFollowup1.Subject;
                else s1 = "";

                if (pJournal1.sName != null)
                    s2 = pJournal1.sName;
                else s2 = "";

                s1.equalsIgnoreCase(s2);
                
                //Get the ranges to determine if the same day as the completion date
                Calendar calTime1 = Calendar.getInstance();

                Calendar calTime2 = Calendar.getInstance();
                
                // take the time out of the task
                calTime1.setTimeZone(TimeZone.getTimeZone("UTC"));          
                // EndTime plays the part that lDueTime plays in the Record form of this test.
                calTime1.setTimeInMillis(pFollowup1.EndTime);
                calTime2.setTimeInMillis(pJournal1.lTimestamp);

                if (Utility.isSameDay(pFollowup1.CompletionDate, pJournal1.lTimestamp, false) || Utility.isSameDay(calTime1, calTime2))
                {
                   if (s1.equalsIgnoreCase(s2))
                      bPairs = true;      
                }
             }
          }
       }
       
       return(bPairs);
     }
 }
