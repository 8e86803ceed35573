/*
 * Robolectric tests of the data layer reached through App.DB and the static History methods. They
 * cover insert, read, update and delete for each record kind, the expansion of events into
 * internal events, search across record kinds, switching the database file between plain and
 * encrypted, and the preferences cache. readString and count each close the cursor they receive,
 * so every query result is used once. Event rows are inserted first and then expanded with
 * addInternalEvent for a time range, and internalStarts reads the expanded starts back in order.
 * The encryption and preference tests close and reopen the database and check what is on disk.
 */
package com.zaldanix.clusbsync.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.helpers.RecurringHelper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The data layer as the screens use it: App.initialize opens (on a fresh install: creates) the
 * database, and every record goes through App.DB.
 */
@RunWith(RobolectricTestRunner.class)
public class ClSqlDatabaseTest extends ProgramTest
{
    /**
     * Reads the named column from the first row and closes the cursor; fails on a null or empty
     * cursor, and getColumnIndexOrThrow throws on an unknown column.
     */
    private static String readString(Cursor c, String sColumn)
    {
        assertNotNull(c);
        assertTrue(c.moveToFirst());
        String s = c.getString(c.getColumnIndexOrThrow(sColumn));
        c.close();
        return s;
    }

    /**
     * Returns the row count and closes the cursor; a null cursor fails the test.
     */
    private static int count(Cursor c)
    {
        assertNotNull(c);
        int i = c.getCount();
        c.close();
        return i;
    }

    @Test
    public void contactsTasksMemosExpensesInsertReadUpdateDelete()
    {
        ContentValues cv = new ContentValues();
        cv.put("firstName", "Ada");
        cv.put("lastName", "Lovelace");
        cv.put("fullName", "Ada Lovelace");
        cv.put("companyName", "Analytical Engines");
        long lContact = App.DB.insertContact(cv);
        assertTrue(lContact > 0);
        assertEquals("Analytical Engines", readString(App.DB.getContact(lContact), "companyName"));
        cv = new ContentValues();
        cv.put("companyName", "Difference Engines");
        // Update calls return the number of rows changed, so 1 means only this id was touched.
        assertEquals(1, App.DB.updateContact(lContact, cv));
        assertEquals("Difference Engines", readString(App.DB.getContact(lContact), "companyName"));
        // Delete also returns 1 for the single row; reading the id afterwards must give an empty
        // cursor.
        assertEquals(1, App.DB.deleteContact(lContact));
        assertEquals(0, count(App.DB.getContact(lContact)));

        cv = new ContentValues();
        cv.put("subject", "Write report");
        cv.put("startTimestamp", System.currentTimeMillis());
        // The task gets a start time as well as a subject before insertion.
        long lTask = App.DB.insertTask(cv);
        assertTrue(lTask > 0);
        assertEquals("Write report", readString(App.DB.getTask(lTask), "subject"));
        cv = new ContentValues();
        cv.put("subject", "Send report");
        assertEquals(1, App.DB.updateTask(lTask, cv));
        assertEquals("Send report", readString(App.DB.getTask(lTask), "subject"));
        assertEquals(1, App.DB.deleteTask(lTask));
        assertEquals(0, count(App.DB.getTask(lTask)));

        cv = new ContentValues();
        cv.put("subject", "Shopping");
        cv.put("note", "milk, bread");
        long lMemo = App.DB.insertMemo(cv);
        assertTrue(lMemo > 0);
        assertEquals("milk, bread", readString(App.DB.getMemo(lMemo), "note"));
        cv = new ContentValues();
        cv.put("note", "milk, bread, eggs");
        assertEquals(1, App.DB.updateMemo(lMemo, cv));
        assertEquals("milk, bread, eggs", readString(App.DB.getMemo(lMemo), "note"));
        assertEquals(1, App.DB.deleteMemo(lMemo));
        assertEquals(0, count(App.DB.getMemo(lMemo)));

        cv = new ContentValues();
        cv.put("vendor", "Rail Company");
        // The amount is an integer value, stored with a vendor and a time.
        cv.put("amount", 1250);
        cv.put("datetime", System.currentTimeMillis());
        long lExpense = App.DB.insertExpense(cv);
        assertTrue(lExpense > 0);
        assertEquals("Rail Company", readString(App.DB.getExpense(lExpense), "vendor"));
        cv = new ContentValues();
        cv.put("vendor", "Bus Company");
        assertEquals(1, App.DB.updateExpense(lExpense, cv));
        assertEquals("Bus Company", readString(App.DB.getExpense(lExpense), "vendor"));
        assertEquals(1, App.DB.deleteExpense(lExpense));
        assertEquals(0, count(App.DB.getExpense(lExpense)));
    }

    @Test
    public void historyDealsCategoriesTemplatesAttachmentsInsertReadUpdateDelete()
    {
        ContentValues cv = new ContentValues();
        cv.put("subject", "Called about the offer");
        cv.put("type", History.TYPE_CALL);
        cv.put("timeStamp", System.currentTimeMillis());
        // History records go through History's own static methods instead of App.DB.
        long lHistory = History.insert(cv);
        assertTrue(lHistory > 0);
        assertEquals("Called about the offer", readString(History.getRecord(lHistory), "subject"));
        cv = new ContentValues();
        cv.put("subject", "Called back about the offer");
        assertEquals(1, History.update(lHistory, cv));
        assertEquals("Called back about the offer", readString(History.getRecord(lHistory), "subject"));
        assertEquals(1, History.delete(lHistory));
        assertEquals(0, count(History.getRecord(lHistory)));

        cv = new ContentValues();
        cv.put("subject", "Fleet renewal");
        cv.put("probability", 40);
        long lDeal = App.DB.insertDeal(cv);
        assertTrue(lDeal > 0);
        assertEquals("Fleet renewal", readString(App.DB.getDeal(lDeal), "subject"));
        cv = new ContentValues();
        cv.put("probability", 80);
        assertEquals(1, App.DB.updateDeal(lDeal, cv));
        // The integer probability is read back with getString, so it comes back as the text "80".
        assertEquals("80", readString(App.DB.getDeal(lDeal), "probability"));
        assertEquals(1, App.DB.deleteDeal(lDeal));
        assertEquals(0, count(App.DB.getDeal(lDeal)));

        cv = new ContentValues();
        cv.put("clxcategory", "Customers");
        cv.put("isContact", 1);
        // updateCategory with id 0 inserts a row and returns its id, and getCategoryId finds that
        // id again by name.
        long lCategory = App.DB.updateCategory(0, cv);
        assertTrue(lCategory > 0);
        assertEquals(lCategory, App.DB.getCategoryId("Customers"));
        assertEquals("Customers", readString(App.DB.getCategory(lCategory), "clxcategory"));
        cv = new ContentValues();
        cv.put("clxcategory", "Clients");
        // Given an existing id, updateCategory returns that id rather than a row count, unlike the
        // other update calls.
        assertEquals(lCategory, App.DB.updateCategory(lCategory, cv));
        assertEquals("Clients", readString(App.DB.getCategory(lCategory), "clxcategory"));
        assertEquals(1, App.DB.deleteCategory(lCategory));
        assertEquals(0, count(App.DB.getCategory(lCategory)));

        cv = new ContentValues();
        // The template is given recordType 4, the same type number the attachment uses below.
        cv.put("recordType", 4);
        cv.put("name", "Meeting notes");
        cv.put("data", "subject=Meeting");
        long lTemplate = App.DB.insertTemplate(cv);
        assertTrue(lTemplate > 0);
        assertEquals("Meeting notes", readString(App.DB.getTemplate(lTemplate), "name"));
        cv = new ContentValues();
        cv.put("name", "Minutes");
        assertEquals(1, App.DB.updateTemplate(lTemplate, cv));
        assertEquals("Minutes", readString(App.DB.getTemplate(lTemplate), "name"));
        assertEquals(1, App.DB.deleteTemplate(lTemplate));
        assertEquals(0, count(App.DB.getTemplate(lTemplate)));

        cv = new ContentValues();
        cv.put("name", "plan.pdf");
        cv.put("file", "plan.pdf");
        cv.put("recordType", 4);
        // recordType and recordID together key an attachment; getAttachments(4, 7) lists the
        // attachments for that record.
        cv.put("recordID", 7);
        long lAttachment = App.DB.insertAttachment(cv);
        assertTrue(lAttachment > 0);
        assertEquals("plan.pdf", readString(App.DB.getAttachment(lAttachment), "name"));
        assertEquals(1, count(App.DB.getAttachments(4, 7)));
        cv = new ContentValues();
        cv.put("name", "plan-v2.pdf");
        assertEquals(1, App.DB.updateAttachment(lAttachment, cv));
        assertEquals("plan-v2.pdf", readString(App.DB.getAttachment(lAttachment), "name"));
        assertEquals(1, App.DB.deleteAttachment(lAttachment));
        // After the delete, record 7 has no attachments left.
        assertEquals(0, count(App.DB.getAttachments(4, 7)));
    }

    @Test
    public void categoryInfoKeepsThePcAndHandheldModificationTimesApart()
    {
        ContentValues cv = new ContentValues();
        cv.put("clxcategory", "Suppliers");
        // Two different values, so a mix-up between the PC and handheld columns would fail.
        cv.put("modifiedPC", 1111L);
        cv.put("modifiedHH", 2222L);
        long lCategory = App.DB.updateCategory(0, cv);
        assertTrue(lCategory > 0);
        // getCategoryInfo looks the category up by name.
        ClSqlDatabase.CategoryInfo info = App.DB.getCategoryInfo("Suppliers");
        assertEquals(1111L, info.m_lModifiedPC);
        assertEquals(2222L, info.m_lModifiedHH);
    }

    @Test
    public void eventInsertReadUpdateDeleteWithInternalEvents()
    {
        long lStart = 1767258000000L; // 2026-01-01 09:00 UTC
        ContentValues cv = new ContentValues();
        cv.put("subject", "Dentist");
        cv.put("startTimestampUTC", lStart);
        cv.put("endTimestampUTC", lStart + 3600000L);
        cv.put("startTimestampLocal", lStart);
        cv.put("endTimestampLocal", lStart + 3600000L);
        // Both instance dates start at zero, as the series re-save in the weekly test also sets
        // them.
        cv.put("firstInstanceDate", 0);
        cv.put("lastInstanceDate", 0);
        // A plain insert on Events.CONTENT_URI returns the new event's id.
        long lEvent = App.DB.insert(Events.CONTENT_URI, cv);
        assertTrue(lEvent > 0);
        // Expands the one-off event into internal events for the range of its own hour.
        App.DB.addInternalEvent(lEvent, lStart, lStart + 3600000L);
        assertEquals("Dentist", readString(App.DB.getEvent(lEvent), "subject"));
        // getInternalEventId maps the event's id to its internal event's id, and
        // getEventIdFromInternalEventId maps it back.
        long lInternal = App.DB.getInternalEventId(lEvent);
        assertTrue(lInternal > 0);
        assertEquals(lEvent, App.DB.getEventIdFromInternalEventId(lInternal));
        // The events list grouped by category reads the instances joined with their event and category.
        assertEquals(1, count(App.DB.getInternalEvents(null, "*", null, lStart - 86400000L, lStart + 86400000L, true, true, 0)));

        // The range passed above spans one day, 86400000 ms, either side of the start.
        cv = new ContentValues();
        cv.put("subject", "Dentist (moved)");
        // The event is updated through its content URI with the id appended.
        assertEquals(1, App.DB.update(ContentUris.withAppendedId(Events.CONTENT_URI, lEvent), cv, null, null));
        assertEquals("Dentist (moved)", readString(App.DB.getEvent(lEvent), "subject"));

        assertEquals(1, App.DB.deleteEvent(lEvent));
        assertEquals(0, count(App.DB.getEvent(lEvent)));
        // After the event is deleted, getInternalEventId returns 0, so no internal event is left
        // for it.
        assertEquals(0, App.DB.getInternalEventId(lEvent));
    }

    @Test
    public void searchOverAllTypesFindsEachRecord()
    {
        long lNow = System.currentTimeMillis();
        ContentValues cv = new ContentValues();
        cv.put("firstName", "Zebulon");
        cv.put("lastName", "Quirk");
        cv.put("fullName", "Zebulon Quirk");
        App.DB.insertContact(cv);
        cv = new ContentValues();
        cv.put("subject", "Quirk dinner");
        cv.put("startTimestampUTC", lNow);
        cv.put("endTimestampUTC", lNow + 3600000L);
        // insertEvent returns the id that is fed straight into addInternalEvent, with a range of
        // one day either side of now.
        App.DB.addInternalEvent(App.DB.insertEvent(cv), lNow - 86400000L, lNow + 86400000L);
        cv = new ContentValues();
        cv.put("subject", "Quirk follow-up");
        App.DB.insertTask(cv);
        cv = new ContentValues();
        cv.put("subject", "Quirk memo");
        App.DB.insertMemo(cv);
        cv = new ContentValues();
        cv.put("vendor", "Quirk bakery");
        cv.put("datetime", lNow);
        App.DB.insertExpense(cv);
        cv = new ContentValues();
        cv.put("subject", "Quirk phoned");
        cv.put("timeStamp", lNow);
        History.insert(cv);

        // Each result row carries its display text in suggest_text_1, the column name of Android
        // search suggestions.
        Cursor c = App.DB.searchDatabase("Quirk", m_context, null, null);
        assertNotNull(c);
        StringBuilder sb = new StringBuilder();
        // The texts are joined with | separators so each expected word can be checked as a
        // substring.
        for(boolean b = c.moveToFirst(); b; b = c.moveToNext())
            sb.append(c.getString(c.getColumnIndexOrThrow("suggest_text_1"))).append('|');
        c.close();
        String sFound = sb.toString();
        // Each word appears in only one record kind, so every kind must contribute at least one
        // row.
        for(String s : new String[] {"Zebulon", "dinner", "follow-up", "memo", "bakery", "phoned"})
            assertTrue(s + " in " + sFound, sFound.contains(s));

        // A term no record holds gives zero rows.
        assertEquals(0, count(App.DB.searchDatabase("Nobody-by-that-name", m_context, null, null)));
    }

    /** Starts of the event's internal events (its expanded instances) in [lFrom, lTo). */
    private long[] internalStarts(long lEvent, long lFrom, long lTo)
    {
        // Selects one master's instances in the half-open range [lFrom, lTo), ordered by startUTC.
        Cursor c = App.DB.getInternalEvents(new String[] {"startUTC"}, "master_id=? AND startUTC>=? AND startUTC<?",
                new String[] {Long.toString(lEvent), Long.toString(lFrom), Long.toString(lTo)}, "startUTC");
        assertNotNull(c);
        long[] starts = new long[c.getCount()];
        // The cursor starts before the first row, so moveToNext visits each row once to fill the
        // array sized by getCount.
        for(int i = 0; c.moveToNext(); i++)
            starts[i] = c.getLong(0);
        c.close();
        return starts;
    }

    @Test
    public void weeklyEventExpandsIntoInternalEventsInRangeAndADeletedInstanceBecomesAnException()
    {
        // One week in milliseconds: 7 × 24 × 3600 × 1000 = 604800000.
        long lWeek = RecurringHelper.MILLISECONDS_PER_WEEK;
        long lStart = 1767258000000L; // Thursday 2026-01-01 09:00 UTC
        // A weekly rule with no end date, set for Thursday, is built and turned into an RRULE
        // string by toRRule.
        String sRRule = new RecurringHelper(RecurringHelper.RECURRENCETYPE_WEEKLY, lStart, RecurringHelper.ENDDATE_NONE, 1,
                RecurringHelper.DAYOFWEEK_THURSDAY, 0, "").toRRule();
        ContentValues cv = new ContentValues();
        cv.put("subject", "Team meeting");
        cv.put("startTimestampUTC", lStart);
        cv.put("endTimestampUTC", lStart + 3600000L);
        cv.put("startTimestampLocal", lStart);
        cv.put("endTimestampLocal", lStart + 3600000L);
        cv.put("rrule", sRRule);
        // UTC for both zones keeps local and UTC times equal, and exceptionDates starts empty.
        cv.put("rruleTZ", "UTC");
        cv.put("eventTZ", "UTC");
        cv.put("exceptionDates", "");
        long lEvent = App.DB.insert(Events.CONTENT_URI, cv);
        assertTrue(lEvent > 0);

        // Four weeks: Jan 1, 8, 15 and 22 (the expansion may run a little past the range end).
        long lEnd = lStart + 4 * lWeek - 1;
        // Ending the range at lStart + 4 weeks − 1 ms leaves out the fifth instance, which would
        // start exactly at lStart + 4 weeks.
        App.DB.addInternalEvent(lEvent, lStart, lEnd);
        // The query also stops at lEnd, so any instances created past the range are not counted.
        assertArrayEquals(new long[] {lStart, lStart + lWeek, lStart + 2 * lWeek, lStart + 3 * lWeek}, internalStarts(lEvent, 0, lEnd));

        // Deleting the second instance keeps the series and records Jan 8 as an exception.
        App.DB.deleteEventInstance(lEvent, lStart + lWeek);
        // The deleted instance is identified by its master id and start time, and its date is
        // stored as eight-digit year-month-day text.
        assertEquals("20260108", readString(App.DB.getEvent(lEvent), "exceptionDates"));
        assertArrayEquals(new long[] {lStart, lStart + 2 * lWeek, lStart + 3 * lWeek}, internalStarts(lEvent, 0, lEnd));

        // Saving the series again, as EventActivity does, rebuilds its instances without the exception.
        cv = new ContentValues();
        // Zeroing both instance dates matches what the event screen sets before it rebuilds a
        // series.
        cv.put("subject", "Team meeting (room 2)");
        cv.put("firstInstanceDate", 0);
        cv.put("lastInstanceDate", 0);
        assertEquals(1, App.DB.update(ContentUris.withAppendedId(Events.CONTENT_URI, lEvent), cv, null, null));
        // The master's internal events are removed before they are rebuilt for the same range, and
        // the rebuilt set must still leave out the excluded week.
        App.DB.deleteInternalEvent_Master(lEvent);
        App.DB.addInternalEvent(lEvent, lStart, lEnd);
        assertArrayEquals(new long[] {lStart, lStart + 2 * lWeek, lStart + 3 * lWeek}, internalStarts(lEvent, 0, lEnd));
    }

    /**
     * Reads the first 15 bytes; ISO-8859-1 maps each byte to one character, and "SQLite format 3"
     * is 15 characters long, the start of a plain SQLite file.
     */
    private static String header(File f) throws Exception
    {
        byte[] b = new byte[15];
        try(FileInputStream in = new FileInputStream(f))
        {
            // A read of fewer than 15 bytes fails the test.
            assertEquals(15, in.read(b));
        }
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    private static boolean contains(File f, String s) throws Exception
    {
        // Reads the whole file as ISO-8859-1 so any byte sequence decodes; plain ASCII text stored
        // unencrypted would then appear as a substring.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains(s);
    }

    /**
     * The privacy settings' switch (PrivateOptionsActivity.onEncryptDatabaseConfirmed): close, copy
     * into the other encryption state, reopen with the password.
     */
    private boolean switchEncryption(String sPassword, boolean bDecrypt)
    {
        // The database is closed before the copy and opened again by onCreate with the password
        // afterwards; the copy's result is returned only after reopening.
        ClSqlDatabase.loadEncryptionLibs(m_context);
        App.DB.close();
        // bDecrypt false copies the file into its encrypted form, and true copies it back to
        // plain.
        boolean bResult = ClSqlDatabase.encryptDecryptDatabase(m_context, sPassword, bDecrypt, null);
        App.DB.onCreate(sPassword);
        return bResult;
    }

    @Test
    public void encryptionSwitchEncryptsTheFileWhichOpensOnlyWithItsPasswordAndDecryptsBack() throws Exception
    {
        String sFolder = App.getStorageLocationDb(m_context);
        // getDatabaseName gives the plain name for false and the encrypted name for true, both in
        // the same folder.
        File fPlain = new File(sFolder + App.getDatabaseName(m_context, false));
        File fEncrypted = new File(sFolder + App.getDatabaseName(m_context, true));
        ContentValues cv = new ContentValues();
        cv.put("subject", "Secret plans");
        cv.put("note", "Meet at the old mill");
        long lMemo = App.DB.insertMemo(cv);
        assertFalse(App.DB.isEncrypted());
        // Before the switch, the plain file starts with the SQLite header.
        assertEquals("SQLite format 3", header(fPlain));

        assertTrue(switchEncryption("s3cret pass", false));
        assertTrue(App.DB.isEncrypted());
        assertTrue(ClSqlDatabase.useEncryption(m_context));
        // After encrypting, only the encrypted file exists; it lacks the SQLite header and does
        // not hold the note text in its raw bytes.
        assertFalse(fPlain.exists());
        assertTrue(fEncrypted.exists());
        assertFalse("SQLite format 3".equals(header(fEncrypted)));
        assertFalse(contains(fEncrypted, "Meet at the old mill"));
        // Read through App.DB, the note still comes back as stored.
        assertEquals("Meet at the old mill", readString(App.DB.getMemo(lMemo), "note"));

        // Reopened the way the program starts: no password, a wrong one, the right one.
        App.closeDatabase();
        // Without a password, openDatabase reports Encrypted and leaves App.DB null.
        assertEquals(ClSqlDatabase.OpenDatabaseResult.Encrypted, App.openDatabase(m_context));
        assertNull(App.DB);
        // A wrong password only has to give some result other than Success, and App.DB stays null.
        assertFalse(ClSqlDatabase.OpenDatabaseResult.Success == App.openDatabase(m_context, "wrong pass"));
        assertNull(App.DB);
        assertEquals(ClSqlDatabase.OpenDatabaseResult.Success, App.openDatabase(m_context, "s3cret pass"));
        assertEquals("Meet at the old mill", readString(App.DB.getMemo(lMemo), "note"));

        // Decrypting with the same password restores the plain file and removes the encrypted one.
        assertTrue(switchEncryption("s3cret pass", true));
        assertFalse(App.DB.isEncrypted());
        assertFalse(fEncrypted.exists());
        assertEquals("SQLite format 3", header(fPlain));
        App.closeDatabase();
        // The plain file opens again without a password.
        assertEquals(ClSqlDatabase.OpenDatabaseResult.Success, App.openDatabase(m_context));
        assertEquals("Meet at the old mill", readString(App.DB.getMemo(lMemo), "note"));
    }

    /** The stored row of a preference, as the preferences table holds it, or null. */
    private static String storedPref(String sName, String sColumn)
    {
        // Reads the table directly through mySqlDatabaseHelper, bypassing the preference cache;
        // the column name is spliced into the SQL text and the preference name is bound as an
        // argument. Returns null when no row exists.
        Cursor c = App.DB.mySqlDatabaseHelper.rawQuery("SELECT " + sColumn + " FROM preferences WHERE name=?", new String[] {sName});
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return s;
    }

    @Test
    public void prefsAreCachedUntilCommittedAndFallBackToTheirDefaults()
    {
        // Defaults: the table of known defaults, else the caller's.
        assertEquals(60000L, App.getPrefLong(CLPreferences.PREF_KEY_CALENDAR_ALARM_INSISTENT_INTERVAL));
        // A known key without an explicit default falls back to the default table.
        assertEquals("startTimestamp", App.getPrefStr(CLPreferences.PREF_KEY_CALENDAR_PRIMARY_SORT));
        // An unknown key returns the caller's default.
        assertEquals(42L, App.getPrefLong("noSuchPref", 42L));
        assertEquals("none", App.getPrefStr("noSuchPrefStr", "none"));

        // A change is read back at once from the cache and reaches the table when committed.
        App.DB.checkCommitPrefs(true);
        // A forced commit first clears anything pending, so the counts that follow start from none
        // pending.
        App.setPrefLong("testLong", 7L);
        App.setPrefStr("testStr", "seven");
        assertEquals(7L, App.getPrefLong("testLong", 0L));
        assertEquals("seven", App.getPrefStr("testStr", null));
        // Before the commit the value is only in the cache, so the table has no row for it.
        assertEquals(null, storedPref("testLong", "value_int"));
        App.DB.checkCommitPrefs(true);
        // value_int read with getString gives the text "7".
        assertEquals("7", storedPref("testLong", "value_int"));
        assertEquals("seven", storedPref("testStr", "value_str"));

        // Ten pending changes commit without being forced.
        for(int i = 0; i < 10; i++)
            App.setPrefLong("testBatch" + i, i + 100);
        // The last of the ten, 9 + 100 = 109, is in the table with no forced commit, so the tenth
        // pending change triggers the commit.
        assertEquals("109", storedPref("testBatch9", "value_int"));

        // Closing commits as well, and a reopened database reads the stored values.
        App.setPrefLong("testLong", 8L);
        // The value 8 is only pending when the database closes; reopening must still read 8, so
        // closing commits it.
        App.closeDatabase();
        assertEquals(ClSqlDatabase.OpenDatabaseResult.Success, App.openDatabase(m_context));
        assertEquals(8L, App.getPrefLong("testLong", 0L));
        assertEquals("seven", App.getPrefStr("testStr", null));
    }
}
