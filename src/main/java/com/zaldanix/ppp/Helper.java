package com.zaldanix.ppp;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.helpers.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;

/**
 * Helper functions, used by Sync transports.
 */
public class Helper {
	public static final String TAG = "Helper";						// for log
	public static final String SETTING_PREFIX = "wireless_";		// used for the app preferences so we don't stomp other settings
	
	public static final int FORMAT_CLFORMAT = 1;					// db date format "2000-01-01 00:00:00"
	public static final int FORMAT_CPSFORMAT = 2;					// device date (usually date AND time) format "20000101 00:00:00"
	public static final int FORMAT_CPSFORMAT_DATE = 3;				// format for just the date, usually yyyyMMdd
	public static final int FORMAT_CPSFORMAT_TIME = 4;				// format for just the time, usually HH:mm:ss
	
	/**
	 * Convert a byte array into an integer.
	 * @param b the bytes to create an integer from
	 * @param offset the offset, usually 0
	 * @return a 32 bit integer
	 */
	public static final int byteArrayToInt(byte[] b, int offset) {
		// Big-endian read of four bytes starting at offset, so b needs at least offset + 4 bytes.
		// The first byte is left unmasked because its sign bits are shifted out. For example
		// {0x00, 0x00, 0x01, 0x02} gives 258.
		return b[offset] << 24 | (b[offset + 1] & 0xff) << 16 |
				(b[offset + 2] & 0xff) << 8 | (b[offset + 3] & 0xff);
	}
	
	/**
	 * Convert an integer into a byte array.
	 * @param val the value of the 32-bit integer.
	 * @param b the byte array to fill with the data. This must be allocated externally before calling this function.
	 * @param offset the offset to start writing to, usually 0
	 */
	public static final void intToByteArray(int val, byte[] b, int offset) {
		// Writes big-endian, the reverse of byteArrayToInt. For example 258 becomes 00 00 01 02. b
		// needs room for four bytes from offset.
		b[offset] = (byte)(val >>> 24 & 0xff);
		b[offset + 1] = (byte)(val >>> 16 & 0xff);
		b[offset + 2] = (byte)(val >>> 8 & 0xff);
		b[offset + 3] = (byte)val;
	}

	/**
	 * Copy bytes from a string to a byte array.
	 * @param s the string to copy
	 * @param byTarget the target array, the copy is cut short if it doesn't fit
	 * @param uiStart the index in the target array to start writing at
	 */
	public static final void CopyStringToBytes(String s, byte[] byTarget, int uiStart) {
		// getBytes uses the platform default charset, so non-ASCII text can take more bytes than
		// it has characters. No terminator is written, and target bytes past the copied run keep
		// their old values.
		byte[] bySrc = s.getBytes();
		int uiSrcLen = bySrc.length;
		
		// If uiStart is at or past the end of the target this goes zero or negative and nothing is
		// copied.
		int uiTargetLen = byTarget.length - uiStart;
		
		if(uiTargetLen<uiSrcLen) {
			uiSrcLen = uiTargetLen;
		}

		for(int uiIndex=0; uiIndex<uiSrcLen; uiIndex++) {
			byTarget[uiStart+uiIndex] = bySrc[uiIndex];
		}
	}
	
	/**
	 * Replace all occurances in a string.
	 * @param strInput string to search
	 * @param strOld string to look for
	 * @param strNew string to replace with
	 * @return a new string with the replacements made
	 */
	public static String StringReplace(String strInput, String strOld, String strNew) {
		// String.replace matches literal text, not a regular expression.
		return strInput.replace(strOld, strNew);
	}
	
	/**
	 * Convert a date string into a Date object.
	 * @param strDt The date string, format depends on the format type.
	 * @param uiFormat The date format, such as FORMAT_CPSFORMAT, FORMAT_CLFORMAT, etc
	 * @param bUseGmt if true then the date will be treated as if it is in GMT/UTC.
	 * @return the parsed date, or null if it could not be converted
	 */
	public static final Date ConvertDate(String strDt, int uiFormat, boolean bUseGmt) {
		Date dtRet = null;
		
		try
		{
			ClxStringToken typTok;
			int uiYear, uiMonth, uiDay, uiHour, uiMinute, uiSecond;

			if(uiFormat==FORMAT_CLFORMAT) {
				// 2000-01-01 00:00:00
				if(strDt!=null && !strDt.equals("") && !strDt.equals("-")) {
					// Fields are read in order with separators "-", "-", " ", ":", ":", then the
					// rest. A missing or non-numeric field throws, and the catch below turns that
					// into a null result.
					typTok = new ClxStringToken(strDt, "-");
					
					uiYear = Integer.valueOf(typTok.getNextToken("-"));			// year
					uiMonth = Integer.valueOf(typTok.getNextToken("-")) - 1;	// calendar month is zero-based
					uiDay = Integer.valueOf(typTok.getNextToken(" "));			// day
					
					uiHour = Integer.valueOf(typTok.getNextToken(":"));			// hour
					uiMinute = Integer.valueOf(typTok.getNextToken(":"));		// minute
					uiSecond = Integer.valueOf(typTok.getNextToken());			// second
					
					// The calendar is in the default zone and is lenient, so out-of-range fields
					// roll over rather than fail. For example day 32 of January becomes February
					// 1.
					Calendar calTemp = Calendar.getInstance();
					int offset = 0;
					calTemp.set(Calendar.YEAR, uiYear);
					calTemp.set(Calendar.MONTH, uiMonth);
					calTemp.set(Calendar.DAY_OF_MONTH, uiDay);
					calTemp.set(Calendar.HOUR_OF_DAY, uiHour);
					calTemp.set(Calendar.MINUTE, uiMinute);
					calTemp.set(Calendar.SECOND, uiSecond);
					calTemp.set(Calendar.MILLISECOND, 0);

					// This adds the default zone's offset so the text is read as UTC instead of
					// local time. In UTC-5, "2000-01-01 12:00:00" parses locally to 17:00 UTC, and
					// adding -5h gives 12:00 UTC. The offset is taken at midnight of that day, so
					// on a daylight-saving change day it can differ from the offset at the given
					// time.
					if(bUseGmt) {
						int iDayOfWeek = calTemp.get(Calendar.DAY_OF_WEEK);
						offset = TimeZone.getDefault().getOffset(GregorianCalendar.AD, uiYear, uiMonth, uiDay, iDayOfWeek, 0);
					}
					dtRet = calTemp.getTime();
					dtRet.setTime(dtRet.getTime() + offset);
				}
			} else if(uiFormat==FORMAT_CPSFORMAT) {
				// 20000101 00:00:00
				if(strDt!=null && strDt.length()>=8) {
					// transform the device format into the DB format and then convert
					String strDBFormat = strDt.substring(0, 4);
					strDBFormat += "-" + strDt.substring(4, 6);		// month
					strDBFormat += "-" + strDt.substring(6, 8);		// day
					strDBFormat += " 00:00:00";						// for general date usage we ignore the time
					
					dtRet = ConvertDate(strDBFormat, FORMAT_CLFORMAT, bUseGmt);
				}
			}
		} catch(Exception ex) {
			// Every parse failure ends here, and the method returns null.
			Log.e(TAG, "Helper.ConvertDate(" + strDt + ", " + uiFormat + ", " + bUseGmt + ") (1)", ex);
		}	
		return(dtRet);
	}
	
	/**
	 * Convert a Calendar Date object into a string of the specified format.
	 * @param dtInput the date to convert, can include the time portion.
	 * @param uiFormat the date format, such as FORMAT_CPSFORMAT, FORMAT_CLFORMAT, etc
	 * @return the formatted string, or null for an unknown format or an error
	 */
	public static final String ConvertDate(Calendar dtInput, int uiFormat) {
		String strRet = null;
		long ulMillisecondsFromEpoch;
		try
		{
			// A null dtInput throws here, is logged, and the method returns null.
			ulMillisecondsFromEpoch = dtInput.getTimeInMillis();
			
			if(uiFormat==FORMAT_CLFORMAT) {
				// 2000-01-01 00:00:00
				ClxSimpleDateFormat dateFormat = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// Output uses the calendar's own zone, not the default zone.
				dateFormat.setTimeZone(dtInput.getTimeZone());
				
				// An instant within 2 ms of the epoch is the "no date" marker and is written as
				// 1900-01-01 instead of 1970.
				if(ulMillisecondsFromEpoch<=2 && ulMillisecondsFromEpoch>=-2) {
					strRet = "1900-01-01 00:00:00";
				} else {
					strRet = dateFormat.format(ulMillisecondsFromEpoch);
				}
			} else if(uiFormat==FORMAT_CPSFORMAT) {
				// 20000101 00:00:00
				ClxSimpleDateFormat dateFormat = new ClxSimpleDateFormat("yyyyMMdd HH:mm:ss");
				dateFormat.setTimeZone(dtInput.getTimeZone());

				if(ulMillisecondsFromEpoch<=2 && ulMillisecondsFromEpoch>=-2) {
					strRet = "19000101 00:00:00";
				} else {
					strRet = dateFormat.format(ulMillisecondsFromEpoch);
				}
			} else if(uiFormat==FORMAT_CPSFORMAT_DATE) {
				// 20000101 (date only)
				ClxSimpleDateFormat dateFormat = new ClxSimpleDateFormat("yyyyMMdd");
				dateFormat.setTimeZone(dtInput.getTimeZone());

				if(ulMillisecondsFromEpoch<=2 && ulMillisecondsFromEpoch>=-2) {
					strRet = "19000101";
				} else {
					strRet = dateFormat.format(ulMillisecondsFromEpoch);
				}
			} else if(uiFormat==FORMAT_CPSFORMAT_TIME) {
				// HH:mm:ss (time)
				ClxSimpleDateFormat dateFormat = new ClxSimpleDateFormat("HH:mm:ss");
				dateFormat.setTimeZone(dtInput.getTimeZone());

				if(ulMillisecondsFromEpoch<=2 && ulMillisecondsFromEpoch>=-2) {
					strRet = "00:00:00";
				} else {
					strRet = dateFormat.format(ulMillisecondsFromEpoch);
				}
			}
		} catch(Exception ex) {
			Log.e(TAG, "ConvertDate(Calendar)", ex);
		}	
		return(strRet);
	}
	
	/**
	 * Convert a Date object into a string of the specified format.
	 * @param dtInput the date to convert, can include the time portion
	 * @param uiFormat the date format, such as FORMAT_CPSFORMAT, FORMAT_CLFORMAT, etc
	 * @param bUseGmt if true, then the date object is considered to be in GMT/UTC time.
	 * @return the formatted string, or null for an unknown format or an error
	 */
	public static final String ConvertDate(Date dtInput, int uiFormat, boolean bUseGmt) {
		String strRet = null;
		Date dtLocal = dtInput;
		
		try
		{
			if(bUseGmt) {
				// The shift below only runs for a real date: non-null and more than 2 ms away from
				// the epoch.
				if(dtInput != null && (dtInput.getTime() > 2 || dtInput.getTime() < -2)) {
					
					Calendar calLocal = Calendar.getInstance();
					calLocal.setTime(dtInput);
						
					int milliseocnds = (calLocal.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000);
					milliseocnds += (calLocal.get(Calendar.MINUTE) * 60 * 1000);
					milliseocnds += (calLocal.get(Calendar.SECOND) * 1000);
					milliseocnds += (calLocal.get(Calendar.MILLISECOND));
					
					// This is the offset of the local zone at the input's own local date and time
					// of day, so daylight saving is taken into account.
					int offset = calLocal.getTimeZone().getOffset(
							GregorianCalendar.AD,
							calLocal.get(Calendar.YEAR),
							calLocal.get(Calendar.MONTH),
							calLocal.get(Calendar.DAY_OF_MONTH),
							calLocal.get(Calendar.DAY_OF_WEEK),
							milliseocnds);
					
					// Subtracting the offset makes a formatter in the default zone show the UTC
					// wall-clock time. In UTC-5, a 17:00 UTC instant would print as 12:00. Shifted
					// by +5h it prints as 17:00.
					long ulMillisecondsFromEpoch = dtInput.getTime() - offset;
					// A result in [-2, 0) is moved to 0. It still falls inside the "no date" range
					// tested below.
					if(ulMillisecondsFromEpoch < 0 && ulMillisecondsFromEpoch >= -2) {
						ulMillisecondsFromEpoch = 0;
					}
					Date dtNewDate = new Date(ulMillisecondsFromEpoch);
					dtLocal = dtNewDate;
				}
			}
			
			if(uiFormat==FORMAT_CLFORMAT) {
				// 2000-01-01 00:00:00
				ClxSimpleDateFormat dateFormat = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				// Here the marker test uses the unshifted input, while the other formats test
				// dtLocal.
				if(dtInput==null || dtLocal==null || (dtInput.getTime()<=2 && dtInput.getTime()>=-2)) {
					strRet = "1900-01-01 00:00:00";
				} else {
					strRet = dateFormat.format(dtLocal);
				}
			} else if(uiFormat==FORMAT_CPSFORMAT) {
				// 20000101 00:00:00
				ClxSimpleDateFormat dateFormat = new ClxSimpleDateFormat("yyyyMMdd HH:mm:ss");

				if(dtInput==null || dtLocal==null || (dtLocal.getTime()<=2 && dtLocal.getTime()>=-2)) {
					strRet = "19000101 00:00:00";
				} else {
					strRet = dateFormat.format(dtLocal);
				}
			} else if(uiFormat==FORMAT_CPSFORMAT_DATE) {
				// 20000101 (date only)
				ClxSimpleDateFormat dateFormat = new ClxSimpleDateFormat("yyyyMMdd");
				
				if(dtInput==null || dtLocal==null || (dtLocal.getTime()<=2 && dtLocal.getTime()>=-2)) {
					strRet = "19000101";
				} else {
					// With GMT the date is taken straight from dtInput in UTC rather than from the
					// shifted dtLocal.
					if(bUseGmt) {
						Calendar calUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
						calUTC.setTime(dtInput);
						dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
						strRet = dateFormat.format(calUTC);
					} else {
						strRet = dateFormat.format(dtLocal);
					}
				}
			} else if(uiFormat==FORMAT_CPSFORMAT_TIME) {
				// HH:mm:ss
				ClxSimpleDateFormat dateFormat = new ClxSimpleDateFormat("HH:mm:ss");
				if(dtInput==null || dtLocal==null || (dtLocal.getTime()<=2 && dtLocal.getTime()>=-2)) {
					strRet = "00:00:00";
				} else {
					// As with the date-only format, the GMT time comes from dtInput formatted in
					// UTC.
					if(bUseGmt) {
						Calendar calUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
						calUTC.setTime(dtInput);
						dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
						strRet = dateFormat.format(calUTC);
					} else {
						strRet = dateFormat.format(dtLocal);
					}
				}
			}
		} catch(Exception ex) {
			Log.e(TAG, "Helper.ConvertDate(" + dtInput.toString() + ", " + uiFormat + ", " + bUseGmt + ") (2)", ex);
		}	
		return(strRet);
	}
	
	/**
	 * Convert date and time Strings to a Date object.
	 * @param strDt the date string, format depends on the uiFormat parameter
	 * @param strTm the time string in the format HH:mm:ss
	 * @param uiFormat the date format, only FORMAT_CPSFORMAT is handled
	 * @param bUseGmt if true then the date will be treated as if it is in GMT/UTC.
	 * @return the parsed date, or null if it could not be converted
	 */
	public static final Date ConvertDate(String strDt, String strTm, int uiFormat, boolean bUseGmt) {
		Date dtRet = null;
		
		try
		{
			if(uiFormat == FORMAT_CPSFORMAT) {
				// 20000101 00:00:00
				if(strDt!=null && !strDt.equals("") && strTm!=null && !strTm.equals("")) {
					// transform the device format into the DB format and then convert
					String strDBFormat = strDt.substring(0, 4);
					strDBFormat += "-" + strDt.substring(4, 6);		// month
					strDBFormat += "-" + strDt.substring(6, 8);		// day
					// add the time portion
					strDBFormat += " " + strTm;
					
					dtRet = ConvertDate(strDBFormat, FORMAT_CLFORMAT, bUseGmt);
				}
			}
		} catch(Exception ex) {
			Log.e(TAG, "Helper.ConvertDate(" + strDt + ", " + strTm + ", " + uiFormat + ", " + bUseGmt + ") (3)", ex);
		}	
		return(dtRet);
	}
	
	/**
	 * Convert date and time Strings to a Date object.
	 * This assumes a TimeZone was passed in.
	 * @param strDt the date string, format depends on the uiFormat parameter
	 * @param strTm the time string in the format HH:mm:ss
	 * @param uiFormat the date format, only FORMAT_CPSFORMAT is handled
	 * @param tz the time zone the date and time are in
	 * @return the parsed date, or null if it could not be converted
	 */
	public static final Date ConvertDate(String strDt, String strTm, int uiFormat, TimeZone tz) {
		Date dtRet = null;
		ClxSimpleDateFormat dateFormat = new ClxSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try
		{
			if(uiFormat == FORMAT_CPSFORMAT) {
				// 20000101 00:00:00
				if(strDt!=null && !strDt.equals("") && strTm!=null && !strTm.equals("")) {
					// transform the device format into the DB format and then convert
					String strDBFormat = strDt.substring(0, 4);
					strDBFormat += "-" + strDt.substring(4, 6);		// month
					strDBFormat += "-" + strDt.substring(6, 8);		// day
					// add the time portion
					strDBFormat += " " + strTm;

					// The wall-clock text is read in tz directly, so no offset arithmetic is
					// applied here and bUseGmt has no counterpart.
					dateFormat.setTimeZone(tz);
					dtRet = dateFormat.parse(strDBFormat);
				}
			}
		} catch(Exception ex) {
			Log.e(TAG, "Helper.ConvertDate(" + strDt + ", " + strTm + ", " + uiFormat + ") (4)", ex);
		}	
		return(dtRet);
	}
	
	/**
	 * Copy an array between byte arrays.
	 * It is safe call this with out of bounds data, as this function handles that.
	 * @param byFrom the array being copied from, must be configured for the full copy size
	 * @param uiStartAt the starting index to read from the "from" array
	 * @param uiLength the number of bytes to copy
	 * @param byTarget the array to copy the data to.
	 * @param uiTargetOffset the offset/index at which to start writing at inside the byTarget array.
	 */
	public static final void CopyArray(byte[] byFrom, int uiStartAt, int uiLength, byte[] byTarget, int uiTargetOffset) {
		int uiFromLength = byFrom.length;
		int uiTargetLength = byTarget.length;

		// The length is clamped to both the source and the target. For example, with a 10-byte
		// source, uiStartAt 8 and uiLength 5, only 2 bytes are copied. If clamping goes negative
		// the loop copies nothing. Negative start or offset values are not clamped.
		if(uiStartAt + uiLength > uiFromLength) {
			uiLength = uiFromLength - uiStartAt;
		}
		if(uiTargetOffset + uiLength > uiTargetLength) {
			uiLength = uiTargetLength - uiTargetOffset;
		}
		
		for(int uiCount=0; uiCount<uiLength; uiCount++) {
			byTarget[uiCount+uiTargetOffset] = byFrom[uiCount+uiStartAt];
		}
	}
	
	/**
	 * Convert an array into a formatted string of bytes.
	 * For debugging purposes only.
	 * @param byFrom Array to read from.
	 * @param uiStartAt Starting position to read from.
	 * @param uiLength Position to stop reading at (exclusive).
	 * @return String of bytes, so an array 2 bytes long containing {0x01, 0x02} should produce "01 02 ".
	 */
	public static String ByteArrayToString(byte[] byFrom, int uiStartAt, int uiLength) {
		// uiLength is an end index, not a count; each byte takes three characters. If uiLength is
		// below uiStartAt the capacity is negative and the constructor throws.
		StringBuffer strRet = new StringBuffer((uiLength-uiStartAt)*3);
		
		for(int uiCount=uiStartAt; uiCount<uiLength; uiCount++) {
			// The mask stops sign extension. Without it, 0xF0 would print as "fffffff0".
			String strTemp = Integer.toHexString(byFrom[uiCount] & 0xFF);
			
			// This pads to two digits, so 0x05 prints as "05".
			if(strTemp.length() == 1) {
				strTemp = "0" + strTemp;
			}
			strRet.append(strTemp);
			strRet.append(" ");
		}
		return(strRet.toString());
	}

	/**
	 * Get a long from the app preferences.
	 * Logically this does: App.DB.getPrefLong(SETTING_PREFIX + strName, lDefault);
	 * @param strName the name of the setting, "wireless_" is prepended to this name to differentiate it from other settings
	 * @param lDefault default value.
	 * @return the value for an application setting, if it is not found then the default value is returned.
	 */
	public static long getSetting_Long(String strName, long lDefault) {
		long lRet = lDefault;
		
		// While App.DB is null the default is returned without any lookup.
		if(App.DB != null) {
			lRet = App.DB.getPrefLong(SETTING_PREFIX + strName, lDefault);
		}
		return(lRet);
	}
	
	/**
	 * Get a string from the app preferences.
	 * Logically this does: App.DB.getPrefStr(SETTING_PREFIX + strName, strDefault);
	 * @param strName the name of the setting, "wireless_" is prepended to this name to differentiate it from other settings
	 * @param strDefault default value.
	 * @return the value for an application setting, if it is not found then the default value is returned.
	 */
	public static String getSetting_String(String strName, String strDefault) {
		String strRet = strDefault;
		
		if(App.DB != null) {
			strRet = App.DB.getPrefStr(SETTING_PREFIX + strName, strDefault);
		}
		return(strRet);
	}
	
	/**
	 * Save a long in the app preferences.
	 * Logically this does: App.DB.setPrefLong(SETTING_PREFIX + strName, lVal);
	 * @param strName the name of the setting to save, "wireless_" is prepended to this name to differentiate it from other settings
	 * @param lVal the value to store
	 */
	public static void saveSetting(String strName, long lVal) {
		// While App.DB is null the value is dropped without notice.
		if(App.DB != null) {
			App.DB.setPrefLong(SETTING_PREFIX + strName, lVal);
		}
	}
	
	/**
	 * Save a string in the app preferences.
	 * Logically this does: App.DB.setPrefStr(SETTING_PREFIX + strName, strVal);
	 * @param strName the name of the setting to save,
	 *                "wireless_" is prepended to this name to differentiate it from other settings
	 * @param strVal the value to store
	 */
	public static void saveSetting(String strName, String strVal) {
		if(App.DB != null) {
			App.DB.setPrefStr(SETTING_PREFIX + strName, strVal);
		}
	}
	
	/**
	 * One generator is shared by every call to generatePPPID.
	 */
	private static Random m_rand = new Random();

	/**
	 * Generate a new wireless ID, returns a GUID like string.
	 * @return four random hex values joined by "-"
	 */
	public static String generatePPPID() {
		// toHexString does not zero-pad, so each part is 1 to 8 characters long. For example 0x1f
		// gives "1f" and any negative int gives 8 characters.
		StringBuilder str = new StringBuilder();
		
		int dwTm = m_rand.nextInt();
		str.append(Integer.toHexString(dwTm));
		str.append("-");
		dwTm = m_rand.nextInt();
		str.append(Integer.toHexString(dwTm));
		str.append("-");
		dwTm = m_rand.nextInt();
		str.append(Integer.toHexString(dwTm));
		str.append("-");
		dwTm = m_rand.nextInt();
		str.append(Integer.toHexString(dwTm));
		
		return(str.toString());
	}
	
	/**
	 * Byte swap for big endian to intel little endian or vice versa.
	 * 0x2cf6f1f9 becomes 0xf9f1f62c
	 * @param i Integer to swab.
	 * @return swabed integer.
	 */
	public static final int swabInt(int i) {
		// The >>> keeps sign bits out of the low byte, and the mask after >> 8 removes them in the
		// middle. For example 0x2cf6f1f9 becomes 0xf9f1f62c.
		return (i >>> 24) | (i << 24) |
		 (i << 8 & 0x00FF0000) | (i >> 8 & 0x0000FF00);
	}
}
