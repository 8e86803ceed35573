/*
 * Checks the date formats the calendar screens use and the time-zone guesses made from places,
 * phone numbers and contacts. local builds an instant in the device zone and utc a midnight in
 * UTC; both clear the Calendar first, so seconds and milliseconds are zero and formatted results
 * compare exactly. The zone tests call TimeZoneHelper.waitForLoad before any lookup, and zone
 * turns each result into its ID string, or null, for comparison.
 */
package com.zaldanix.clusbsync.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.Settings;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.ProgramTest;
import com.zaldanix.clusbsync.helpers.TimeZoneHelper;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The date formatting the calendar screens show, and the contact time-zone guess. */
@RunWith(RobolectricTestRunner.class)
@ProgramTest.StartsItself
public class DateAndZoneRulesTest extends ProgramTest
{
	/**
	 * Months are Calendar's zero-based constants. clear() drops the current time, so fields left
	 * unset are zero.
	 */
	private static long local(int iYear, int iMonth, int iDay, int iHour, int iMinute)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(iYear, iMonth, iDay, iHour, iMinute);
		return calendar.getTimeInMillis();
	}

	/**
	 * Returns midnight UTC of the given date, the form in which all-day dates are passed below.
	 */
	private static long utc(int iYear, int iMonth, int iDay)
	{
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.clear();
		calendar.set(iYear, iMonth, iDay);
		return calendar.getTimeInMillis();
	}

	@Test
	public void weekNumbersStartOnTheChosenDayAndTheLastDaysOfAYearCanBeWeekOne()
	{
		ClxSimpleDateFormat.initialize(m_context);
		ClxSimpleDateFormat format = ClxSimpleDateFormat.getLongDateWNFormat(m_context, Calendar.SUNDAY);
		// 1 January 2025 is a Wednesday: the partial week is week 1, the first Sunday starts week 2.
		assertEquals("January 1, 2025 w1-4", format.format(local(2025, Calendar.JANUARY, 1, 9, 0)));
		// With Sunday as the first day, 5 January 2025 is the first Sunday, so it opens week 2 as
		// its day 1, "w2-1". 1 January is a Wednesday, day 4 counting Sunday as 1, which gives
		// "w1-4".
		assertEquals("January 5, 2025 w2-1", format.format(local(2025, Calendar.JANUARY, 5, 9, 0)));
		// 31 December 2024 falls in the week that becomes week 1 of 2025.
		assertEquals("December 31, 2024 w1-3", format.format(local(2024, Calendar.DECEMBER, 31, 9, 0)));
		assertEquals("Wednesday, January 1, 2025", ClxSimpleDateFormat.getLongDateFormatWithDayOfWeek(m_context).format(local(2025, Calendar.JANUARY, 1, 9, 0)));
	}

	@Test
	public void timesShowOneLetterAmPmOrTwentyFourHoursAndRangesDropTheSecondDate()
	{
		long lStart = local(2025, Calendar.MARCH, 4, 15, 5);
		long lEnd = local(2025, Calendar.MARCH, 4, 16, 0);
		assertEquals("3:05p", ClxSimpleDateFormat.getTimeFormat(m_context).format(lStart));
		// Start and end fall on the same day, so the end shows only its time. The fourth argument
		// marks all-day dates, and the fifth, when true, puts the date in front.
		assertEquals("3:05p - 4:00p", ClxSimpleDateFormat.getDateTimeDisplay(m_context, lStart, lEnd, false, false));
		assertEquals("Mar 4, 2025, 3:05p - 4:00p", ClxSimpleDateFormat.getDateTimeDisplay(m_context, lStart, lEnd, false, true));
		// All-day dates are read in UTC, whatever the device zone.
		assertEquals("All day", ClxSimpleDateFormat.getDateTimeDisplay(m_context, utc(2025, Calendar.MARCH, 4), utc(2025, Calendar.MARCH, 4), true, false));
		// A one-day all-day range reads "All day", while a range over several days lists both
		// dates.
		assertEquals("Mar 4, 2025 - Mar 6, 2025", ClxSimpleDateFormat.getDateTimeDisplay(m_context, utc(2025, Calendar.MARCH, 4), utc(2025, Calendar.MARCH, 6), true, false));

		// The format is fetched again after the setting changes, and the 24-hour result shows that
		// the new setting is taken into account.
		Settings.System.putString(m_context.getContentResolver(), Settings.System.TIME_12_24, "24");
		assertEquals("15:05", ClxSimpleDateFormat.getTimeFormat(m_context).format(lStart));
	}

	private static String zone(TimeZone timeZone)
	{
		// Turns a TimeZone into its ID and keeps null, so a failed lookup can be checked with
		// assertNull.
		return timeZone == null ? null : timeZone.getID();
	}

	@Test
	public void timeZonesAreFoundByCityStateCountryAndByPhoneNumber()
	{
		TimeZoneHelper.waitForLoad(m_context);
		assertTrue(TimeZoneHelper.isLoaded());

		// By place: city before state before country; codes and names both work.
		assertEquals("America/Los_Angeles", zone(TimeZoneHelper.getTimeZoneByLocation("US", "WA", "Seattle")));
		// The city overrides the state: Pensacola gives Chicago while Miami, in the same state,
		// gives New York.
		assertEquals("America/Chicago", zone(TimeZoneHelper.getTimeZoneByLocation("United States", "Florida", "Pensacola")));
		assertEquals("America/New_York", zone(TimeZoneHelper.getTimeZoneByLocation("US", "FL", "Miami")));
		assertEquals("America/Phoenix", zone(TimeZoneHelper.getTimeZoneByLocation("US", "Arizona")));
		// The same state code gives different zones by country: WA under AU resolves to Perth and
		// under US to Los Angeles.
		assertEquals("Australia/Perth", zone(TimeZoneHelper.getTimeZoneByLocation("AU", "WA")));
		assertEquals("America/Tijuana", zone(TimeZoneHelper.getTimeZoneByLocation("Mexico", "BCN")));
		assertEquals("Europe/Berlin", zone(TimeZoneHelper.getTimeZoneByLocation("Germany")));
		// With no country, a state code alone still finds a zone.
		assertEquals("America/Los_Angeles", zone(TimeZoneHelper.getTimeZoneByLocation(null, "WA", null)));
		assertNull(TimeZoneHelper.getTimeZoneByLocation("Atlantis", "XX", "Nowhere"));

		// By phone: "+" country codes, area codes, the Arizona and Mexican rules.
		assertEquals("1", TimeZoneHelper.getPhoneCountryCodeFromCountryCode("us"));
		assertEquals("Europe/London", zone(TimeZoneHelper.getTimeZoneByPhone("+44 20 7946 0000", "1")));
		// The second argument is the phone country code used when the number has no "+". Here area
		// code 425 decides.
		assertEquals("America/Los_Angeles", zone(TimeZoneHelper.getTimeZoneByPhone("(425) 555-0100", "1")));
		// A leading 1 with no "+" is read as the country code, leaving 602 as the area code.
		assertEquals("America/Phoenix", zone(TimeZoneHelper.getTimeZoneByPhone("1 602 555 0100", "1")));
		// After +52, the extra 1 is passed over and area code 55 gives Mexico City.
		assertEquals("America/Mexico_City", zone(TimeZoneHelper.getTimeZoneByPhone("+52 1 55 1234 5678", "1")));
		assertEquals("Australia/Brisbane", zone(TimeZoneHelper.getTimeZoneByPhone("+61 7 3123 4567", "1")));
		// Country 1 has many zones: an unknown area code finds none; a leading 0 is never read.
		assertNull(TimeZoneHelper.getTimeZoneByPhone("(999) 555-0100", "1"));
		// With default country 44, a number written with a leading trunk 0 finds no zone.
		assertNull(TimeZoneHelper.getTimeZoneByPhone("020 7946 0000", "44"));
	}

	@Test
	public void aLocalAreaCodeBeforeASpaceIsNotReadAsACountryCode()
	{
		TimeZoneHelper.waitForLoad(m_context);

		// 972 is a Dallas area code and Israel's country code: written locally it is the area code,
		// and country 1 has no single zone for an unlisted one.
		assertNull(TimeZoneHelper.getTimeZoneByPhone("972 555 0100", "1"));
		assertEquals("Asia/Jerusalem", zone(TimeZoneHelper.getTimeZoneByPhone("+972 3 555 0100", "1")));
	}

	@Test
	public void aContactsZoneComesFromItsAddressElseFromItsPhones()
	{
		App.initialize(m_context);
		TimeZoneHelper.waitForLoad(m_context);

		ContentValues values = new ContentValues();
		values.put("lastName", "Byte");
		values.put("addrLabel1", 2);
		values.put("addrCity1", "El Paso");
		values.put("addrState1", "TX");
		values.put("addrCountry1", "US");
		values.put("phoneLabel1", 1);
		values.put("phoneValue1", "+44 20 7946 0000");
		// The address wins over the phone: El Paso gives Denver although the phone is a London
		// number.
		assertEquals("America/Denver", zone(zoneOfContact(App.DB.insertContact(values))));

		// The same values, now without address fields, are inserted as a second contact, so only
		// the phone can decide.
		values.remove("addrCity1");
		values.remove("addrState1");
		values.remove("addrCountry1");
		assertEquals("Europe/London", zone(zoneOfContact(App.DB.insertContact(values))));
	}

	private static TimeZone zoneOfContact(long lId)
	{
		// Reads the contact's row, asks TimeZoneHelper for a zone from that cursor, and closes the
		// cursor before returning the zone.
		Cursor cursor = App.DB.getContact(lId);
		cursor.moveToFirst();
		TimeZone timeZone = TimeZoneHelper.getTimeZone(cursor);
		cursor.close();
		return timeZone;
	}
}
