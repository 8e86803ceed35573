/*
 * Fills the app database through App.DB with random sample data: contacts, then one-hour events
 * and noon tasks spread over a 180-day window that starts 90 days back. Events and tasks each read
 * the non-deleted contacts once and link each record to a random one when any exist, which is why
 * generateRecords runs contacts first. Every generator seeds Random with the current time, reuses
 * one ContentValues cleared per row, and places its inserts between beginTransaction and
 * endTransaction.
 */
package com.zaldanix.clusbsync.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.database.ClxContacts;
import com.zaldanix.clusbsync.database.Events;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public class GenerateData {
    /**
     * Kept only to build each event's time zone info.
     */
    private Context mContext = null;
    
    public GenerateData(Context context) {
        mContext = context;
    }
    
    public void generateRecords() {
        // Contacts must be inserted first, since the event and task generators pick their linked
        // contact from the stored contacts.
        generateContacts(500);
        generateEvents(300);
        generateTasks(200);
    }  
    
    public void generateContacts(int numberOfContacts) {
        final String MALE_FIRST_NAMES[] = {"Bob", "Tom", "George", "James",	"Robert", "Richard",	"David", "Michael", "John", "Joseph", "Charles", "Thomas", "Christopher", "Daniel",	"Paul",	"Mark",	"Donald", "Kenneth", "Steven", "Edward", "Brian", "Ronald", "Anthony", "Kevin", "Jason", "Matthew", "Gary", "Timothy", "Jose", "Larry", "Jeffery", "Frank", "Scott", "Eric", "Stephen", "Andrew", "Raymond", "Gregory", "Joshua", "Jerry", "Dennis", "Walter", "Patrick", "Peter", "Harold", "Douglas"};
        final String FEMALE_FIRST_NAMES[] = {"Mary", "Patricia", "Linda", "Barbara", "Elizabeth", "Jennifer", "Maria", "Susan", "Margaret", "Dorothy", "Lisa", "Nancy", "Karen", "Betty", "Halen", "Sandra", "Donna", "Carol", "Ruth", "Sharon", "Michelle", "Laura", "Sarah", "Kimberly", "Deborah", "Jessica", "Shirley", "Cynthia", "Angela", "Melissa", "Brenda", "Amy", "Anna", "Rebecca", "Virginia", "Kathleen", "Pamela", "Martha", "Debra", "Amanda", "Stephanie", "Carolyn", "Christine", "Marie", "Janet"};
        final String LAST_NAMES[] = {"Smith", "Johnson", "Williams", "Brown", "Jones", "Miller", "Davis", "Garcia", "Rodriguez", "Wilson", "Martinez", "Anderson", "Taylor", "Thomas", "Hernandez", "Moore", "Martin", "Jackson", "Thompson", "White", "Lopez", "Lee", "Gonzalez", "Harris", "Clark", "Lewis", "Robinson", "Walker", "Perez", "Hall", "Young", "Allen", "Sanchez", "Wrist", "King", "Scott", "Green", "Baker", "Adams", "Nelson", "Hill", "Ramirez", "Campbell", "Mitchell", "Roberts", "Carter"};
        
        long timestamp = System.currentTimeMillis();
        // The seed is the same timestamp stored as modifiedHH, so every contact in a run shares
        // that value.
        Random r = new Random(timestamp);
        
        ContentValues values = new ContentValues();
        
        App.DB.beginTransaction("generateContacts()");
        
        for (int i = 0; i < numberOfContacts; i++) {
            values.clear();
            
            // nextInt(2) is a fair coin: 0 picks a male first name and 1 a female one.
            if (r.nextInt(2) == 0) {
                values.put("firstName", MALE_FIRST_NAMES[r.nextInt(MALE_FIRST_NAMES.length)]);
            }
            else {
                values.put("firstName", FEMALE_FIRST_NAMES[r.nextInt(FEMALE_FIRST_NAMES.length)]);
            }
            values.put("lastName", LAST_NAMES[r.nextInt(LAST_NAMES.length)]);
            // Full name and display text are built from first and last name only; the other name
            // parts are passed as empty strings.
            values.put("fullName", ClxContacts.createFullName(values.getAsString("firstName"), "", values.getAsString("lastName"), "", ""));
            values.put("displayText", ClxContacts.createFileAs(values.getAsString("firstName"), "", values.getAsString("lastName"), ""));
            
            values.put("emailValue1", values.getAsString("firstName") + "@"  + values.getAsString("lastName") + ".com");
            values.put("emailLabel1", 2);
            
            values.put("phoneValue1", generatePhone(r));
            values.put("phoneLabel1", 3);
            
            values.put("phoneValue2", generatePhone(r));
            values.put("phoneLabel2", 2);
            
            values.put("modifiedHH", timestamp);
            
            App.DB.insertContact(values);
        }
        
        App.DB.endTransaction();
    }    
    
    protected void generateEvents(int numberOfEvents) {
        ContentValues values = new ContentValues();
        
        long now = System.currentTimeMillis();
        Random r = new Random(now);
        Calendar calendar = Calendar.getInstance();
        
        long nStartMillis = 0;
        long nEndMillis = 0;
        
        // Column order matters: the loops read the id with getLong(0) and the name with
        // getString(1).
        Cursor contacts = App.DB.getContacts(new String[] {"_id", "fullName"}, "clxdeleted=?", new String[] { "0" });
        
        // Start 90 days before now
        calendar.add(Calendar.DATE, -90);
        // Truncating to local midnight makes the window start at the beginning of that day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        
        nStartMillis = calendar.getTimeInMillis();
        
        // End 180 days after start
        calendar.add(Calendar.DATE, 180);
        
        // The end is also local midnight, 180 calendar days after the start.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        
        nEndMillis = calendar.getTimeInMillis();
        
        App.DB.beginTransaction("generateEvents()");
        
        for (int i = 0; i < numberOfEvents; i++) {
            values.clear();
            values.put("subject", generateSubject(r));
            
            // The absolute value of a random long, modulo the range, gives an offset inside the
            // window. For example, with a range of 15,552,000,000 ms (180 days of 24 hours),
            // 20,000,000,000 leaves 4,448,000,000 ms, about 51.5 days after the start.
            long range = nEndMillis - nStartMillis;
            long random = Math.abs(r.nextLong());
            long shifted = random % range;
            long value =  nStartMillis + shifted;
            
            // Zeroing the minutes and below puts every event on a whole hour, and its end is
            // exactly one hour later.
            calendar.setTimeInMillis(value);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            
            values.put("startTimestampUTC", calendar.getTimeInMillis());
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            values.put("endTimestampUTC", calendar.getTimeInMillis());
            // Local times add the default zone's offset at that instant, so a zone at UTC-5 stores
            // a start 18,000,000 ms earlier, and daylight saving is honoured per event.
            values.put("startTimestampLocal", values.getAsLong("startTimestampUTC") + TimeZone.getDefault().getOffset(values.getAsLong("startTimestampUTC")));
            values.put("endTimestampLocal", values.getAsLong("endTimestampUTC") + TimeZone.getDefault().getOffset(values.getAsLong("endTimestampUTC")));
            values.put("allDay", 0);
            values.put("eventTZ", TimeZone.getDefault().getID());
            values.put("rruleTZ", TimeZone.getDefault().getID());
            values.put("eventTZInfo", Events.getTimeZoneInfo(getContext(), TimeZone.getTimeZone(values.getAsString("eventTZ"))));
        
            // When a contact is found, for example id 42 named Mary Smith, the event gets ";42;"
            // and ";Mary Smith;". Otherwise both fields stay unset.
            if (moveToRandomContact(contacts, r)) {
                long contactId = contacts.getLong(0);
                String contactName = contacts.getString(1);
                
                values.put("multiContactIds", ";" + contactId + ";");
                values.put("multiContactNames", ";" + contactName + ";");
            }
            // All events in a run share the same modifiedHH, the time that also seeded Random.
            values.put("modifiedHH", now);
            App.DB.insertEvent(values);
        }
        
        App.DB.endTransaction();

        // The shared cursor is closed only after all inserts, since any row may read from it.
        if (contacts != null) contacts.close();
    }
    
    protected void generateTasks(int numberOfTasks) {
        ContentValues values = new ContentValues();
        
        long now = System.currentTimeMillis();
        Random r = new Random(now);
        // Tasks use a UTC calendar and noon, unlike events, which use the default zone and
        // midnight.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        
        long nStartMillis = 0;
        long nEndMillis = 0;
        
        Cursor contacts = App.DB.getContacts(new String[] {"_id", "fullName"}, "clxdeleted=?", new String[] { "0" });
        
        // Start 90 days before now
        calendar.add(Calendar.DATE, -90);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        
        nStartMillis = calendar.getTimeInMillis();
        
        // End 180 days after start
        calendar.add(Calendar.DATE, 180);
        
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        
        nEndMillis = calendar.getTimeInMillis();
        
        App.DB.beginTransaction("generateTasks()");
        
        for (int i = 0; i < numberOfTasks; i++) {
            values.clear();
            values.put("subject", generateSubject(r));
            
            long range = nEndMillis - nStartMillis;
            long random = Math.abs(r.nextLong());
            long shifted = random % range;
            long value =  nStartMillis + shifted;
            
            calendar.setTimeInMillis(value);
            // Resetting to 12:00 after the random pick puts each task at noon UTC of its chosen
            // day, whatever hour was drawn.
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            
            values.put("startTimestamp", calendar.getTimeInMillis());
        
            if (moveToRandomContact(contacts, r)) {
                long contactId = contacts.getLong(0);
                String contactName = contacts.getString(1);
                
                values.put("multiContactIds", ";" + contactId + ";");
                values.put("multiContactNames", ";" + contactName + ";");
            }
            values.put("modifiedHH", now);
            App.DB.insertTask(values);
        }
        
        App.DB.endTransaction();

        if (contacts != null) contacts.close();
    }
        
    private String generateSubject(Random r) {
        // The length is 4 to 8, and 65 + nextInt(26) spans 'A' to 'Z'.
        int length = r.nextInt(5) + 4;
        String result = "";
        
        for (int i = 0; i < length; i++) {
            result += (char)(65 + r.nextInt(26));
        }
        
        return result;
    }
    
    private boolean moveToRandomContact(Cursor contacts, Random r) {
        // A null or empty cursor returns false, so callers skip linking. Otherwise the cursor
        // moves to a uniform random row from 0 to count minus 1.
        if (contacts != null && contacts.getCount() > 0) {
            return contacts.moveToPosition(r.nextInt(contacts.getCount()));
        }
        return false;
    }
    
    private String generatePhone(Random r) {
        // Builds a number such as (523) 207-4481. The first digits of the area code and the
        // exchange come from 2 + nextInt(8), so they range from 2 to 9.
        String phone = "(";
        
        phone += (2 + r.nextInt(8));
        phone += r.nextInt(10);
        phone += r.nextInt(10);
        phone += ") ";
        
        phone += (2 + r.nextInt(8));
        phone += r.nextInt(10);
        phone += r.nextInt(10);
        phone += "-";
        
        phone += r.nextInt(10);
        phone += r.nextInt(10);
        phone += r.nextInt(10);
        phone += r.nextInt(10);
        
        return phone;
    }
    
    private Context getContext() {
        return mContext;
    }
}
