/*
 * Defines the expenses table's column names, the cursor indexes that match its projection, and its
 * CREATE statement, plus helpers for the separate expense_methods (payment method) table. Amounts
 * are stored as integers scaled by a currency's digit count, and the currency helpers convert
 * between that form and display strings. Exporting flows from emailExport to createExportZip to
 * exportToFile. exportToFile writes a tab-separated text file and fills the attachment list it is
 * given; createExportZip then zips that file together with each attachment file before emailExport
 * shares the zip. Each overload that takes no database delegates to App.DB.
 */
package com.zaldanix.clusbsync.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import com.zaldanix.clusbsync.helpers.ZipFileEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Expenses
{
	private static final String TAG = "Expenses";

	/**
	 * BaseColumns supplies _ID, which FIELDS_ALL uses as its first projected column; AUTOID,
	 * EXTERNAL_ID, RECORD_TYPE and CLXDELETED are declared here but are not part of the FIELDS_ALL
	 * projection.
	 */
	public static class Fields implements BaseColumns 
	{
		/**
		 * Table-qualified names for queries that join the contacts and categories tables, where an
		 * unqualified column name could be ambiguous.
		 */
		public static final String JOINED_FULLNAME = "contacts.fullName";
		public static final String JOINED_CATEGORY = "categories.clxcategory";
	
		public static final String AUTOID 			= "autoid";
		public static final String ID 				= "id";
		public static final String EXTERNAL_ID 		= "externalId";
		public static final String CATEGORY 		= "clxcategory";
		public static final String MULTICATEGORY 	= "multiCategory";
		public static final String RECORD_TYPE 		= "recordType";
		public static final String MODIFIED_PC 		= "modifiedPC";
		public static final String MODIFIED_HH 		= "modifiedHH";
		public static final String PRIVATE 			= "private";
		public static final String AMOUNT 			= "amount";
		public static final String NOTE 			= "note";
		public static final String DATETIME 		= "datetime";
		public static final String TYPE 			= "type";
		public static final String PAYMENT		 	= "payment";
		public static final String CURRENCY		 	= "currency";
		public static final String LOCATION		 	= "location";
		public static final String VENDOR		 	= "vendor";
		public static final String MULTICONTACTIDS	= "multiContactIds";
		public static final String MULTICONTACTNAMES= "multiContactNames";
		public static final String WIRELESSID		= "wirelessID";
		public static final String TYPESTRING		= "typeString";
		public static final String LOCATION_LONGITUDE = "locLong";
		public static final String LOCATION_LATITUDE = "locLat";
		public static final String LOCATION_NAME 	= "locName";
		public static final String LOCATION_COMPANY = "locCompany";
		public static final String LOCATION_STREET 	= "locStreet";
		public static final String LOCATION_CITY 	= "locCity";
		public static final String LOCATION_STATE 	= "locState";
		public static final String LOCATION_ZIP 	= "locZip";
		public static final String LOCATION_COUNTRY = "locCountry";
		public static final String LOCATION_MAPTYPE 	= "locMapType";
		public static final String LOCATION_MAPFILE 	= "locMapFile";
		public static final String LOCATION_MAPFILE_OTHER 	= "locMapFileOther";
		public static final String HASATTACHMENT 	= "hasAttachment";
		public static final String USERID		 	= "userID";
		public static final String CREATEDATE 		= "createDate";

		public static final String CLXDELETED = "clxdeleted";
		
		/**
		 * The position of each name here defines the matching COL_ constant below, so inserting or
		 * reordering an entry shifts every cursor read such as c.getLong(Fields.COL_AMOUNT) in
		 * exportToFile.
		 */
		public static final String[] FIELDS_ALL = { _ID, CATEGORY, MULTICATEGORY, MODIFIED_PC, MODIFIED_HH, PRIVATE,
				AMOUNT, NOTE, DATETIME, TYPE, PAYMENT, CURRENCY, LOCATION, VENDOR, MULTICONTACTIDS, MULTICONTACTNAMES, WIRELESSID,
				TYPESTRING, LOCATION_LONGITUDE, LOCATION_LATITUDE, LOCATION_NAME, LOCATION_COMPANY, LOCATION_STREET, LOCATION_CITY,
				LOCATION_STATE, LOCATION_ZIP, LOCATION_COUNTRY, LOCATION_MAPTYPE, LOCATION_MAPFILE, LOCATION_MAPFILE_OTHER, 
				HASATTACHMENT, USERID, CREATEDATE, ID };

		/**
		 * Indexes into a cursor queried with FIELDS_ALL; for example COL_AMOUNT is 6 because
		 * AMOUNT is the seventh entry of the array.
		 */
		public static final short COL_ID 			= 0;
		public static final short COL_CATEGORY 		= 1;
		public static final short COL_MULTICATEGORY	= 2;
		public static final short COL_MODIFIED_PC	= 3;
		public static final short COL_MODIFIED_HH	= 4;
		public static final short COL_PRIVATE 		= 5;
		public static final short COL_AMOUNT 		= 6;
		public static final short COL_NOTE 			= 7;
		public static final short COL_DATETIME 		= 8;
		public static final short COL_TYPE 			= 9;
		public static final short COL_PAYMENT 	 	= 10;
		public static final short COL_CURRENCY 	 	= 11;
		public static final short COL_LOCATION 	 	= 12;
		public static final short COL_VENDOR	 	= 13;
		public static final short COL_MULTICONTACTIDS 	  = 14;
		public static final short COL_MULTICONTACTNAMES 	  = 15;
		public static final short COL_WIRELESSID	 = 16;
		public static final short COL_TYPESTRING	 = 17;
		public static final short COL_LOCATION_LONGITUDE = 18;
		public static final short COL_LOCATION_LATITUDE = 19;
		public static final short COL_LOCATION_NAME 	 = 20;
		public static final short COL_LOCATION_COMPANY 	 = 21;
		public static final short COL_LOCATION_STREET 	 = 22;
		public static final short COL_LOCATION_CITY 	 = 23;
		public static final short COL_LOCATION_STATE 	 = 24;
		public static final short COL_LOCATION_ZIP 	  	 = 25;
		public static final short COL_LOCATION_COUNTRY 	  = 26;
		public static final short COL_LOCATION_MAPTYPE	  = 27;
		public static final short COL_LOCATION_MAPFILE	  = 28;
		public static final short COL_LOCATION_MAPFILE_OTHER	  = 29;
		public static final short COL_HASATTACHMENT = 30;
		public static final short COL_USERID 		= 31;
		public static final short COL_CREATEDATE 	= 32;
		/**
		 * ID is the last entry of FIELDS_ALL, so its index is 33, separate from COL_ID, which
		 * reads _ID.
		 */
		public static final short COL_ID2 = 33;
		/**
		 * Equals FIELDS_ALL.length (34), the first index after the projection, for a query that
		 * appends the joined full-name column after all the fields.
		 */
		public static final short COL_JOINED_FULLNAME = (short)FIELDS_ALL.length;
	}

	/**
	 * TABLE_NAME can be used before its declaration because it is a compile-time constant and is
	 * inlined; IF NOT EXISTS makes repeated runs leave an existing table untouched. AMOUNT is an
	 * INTEGER holding the value scaled by the currency's digits.
	 */
	public static final String CREATE_TABLE = 
		"CREATE TABLE IF NOT EXISTS " + Expenses.TABLE_NAME + " (" +
		Fields.AUTOID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
		Fields.ID + " TEXT, " +
		Fields.EXTERNAL_ID + " TEXT, " +
		Fields.CATEGORY + " TEXT DEFAULT '', " +
		Fields.MULTICATEGORY + " TEXT DEFAULT '', " +
		Fields.RECORD_TYPE + " INTEGER DEFAULT 6, " +
		Fields.MODIFIED_PC + " INTEGER DEFAULT 0, " +
		Fields.MODIFIED_HH + " INTEGER DEFAULT 0, " +
		Fields.PRIVATE + " INTEGER DEFAULT 0, " +
		Fields.AMOUNT + " INTEGER DEFAULT 0, " +
		Fields.NOTE + " TEXT DEFAULT '', " +
		Fields.DATETIME + " INTEGER DEFAULT 0, " +
		Fields.TYPE + " INTEGER DEFAULT 0, " +
		Fields.PAYMENT + " INTEGER DEFAULT 0, " +
		Fields.CURRENCY + " INTEGER DEFAULT 0, " +
		Fields.LOCATION + " TEXT DEFAULT '', " +
		Fields.VENDOR + " TEXT DEFAULT '', " +
		Fields.MULTICONTACTIDS + " TEXT DEFAULT '', " +
		Fields.MULTICONTACTNAMES + " TEXT DEFAULT '', " +
		Fields.WIRELESSID + " TEXT DEFAULT '', " +
		Fields.TYPESTRING + " TEXT DEFAULT '', " +
		Fields.LOCATION_LONGITUDE + " REAL DEFAULT 0, " +
		Fields.LOCATION_LATITUDE + " REAL DEFAULT 0, " +
		Fields.LOCATION_NAME + " TEXT DEFAULT '', " +
		Fields.LOCATION_COMPANY + " TEXT DEFAULT '', " +
		Fields.LOCATION_STREET + " TEXT DEFAULT '', " +
		Fields.LOCATION_CITY + " TEXT DEFAULT '', " +
		Fields.LOCATION_STATE + " TEXT DEFAULT '', " +
		Fields.LOCATION_ZIP + " TEXT DEFAULT '', " +
		Fields.LOCATION_COUNTRY + " TEXT DEFAULT '', " +
		Fields.LOCATION_MAPTYPE + " INTEGER DEFAULT 0, " +
		Fields.LOCATION_MAPFILE + " TEXT DEFAULT '', " +
		Fields.LOCATION_MAPFILE_OTHER + " TEXT DEFAULT '', " +
		Fields.HASATTACHMENT + " INTEGER DEFAULT 0, " +
		Fields.USERID + " TEXT DEFAULT '', " +
		Fields.CREATEDATE + " INTEGER DEFAULT 0, " +
		Fields.CLXDELETED + " INTEGER DEFAULT 0" +
		")";

	public static final String TABLE_NAME = "expenses";
    public static final String DEFAULT_SORTORDER = Fields.TYPESTRING;
    /**
     * Content URI for this table; the helpers below pass ExpenseMethods.CONTENT_URI, not this URI,
     * to db.insert.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.zaldanix.clusb/" + Expenses.TABLE_NAME);

	/**
	 * All members are static, so no instance is ever created.
	 */
	private Expenses()
	{
	}
	
	public static Cursor getMethods(String strWhere, String[] selectionArgs, String sortOrder)
	{
		return getMethods(App.DB, strWhere, selectionArgs, sortOrder);
	}
	
	/**
	 * Queries expense_methods directly through the helper with the ExpenseMethods projection; any
	 * exception is logged and null is returned, so callers must null-check and close the cursor
	 * they get.
	 */
	public static Cursor getMethods(ClSqlDatabase db, String strWhere, String[] selectionArgs, String sortOrder)
	{
		Cursor c = null;
		
		try
		{
			c = db.mySqlDatabaseHelper.query("expense_methods", ExpenseMethods.Fields.FIELDS_ALL, strWhere, selectionArgs, null, null, sortOrder);
		}
		catch (Exception e)
		{
			Log.e(TAG, "getExpenseMethods()", e);
		}		
		
		return c;
	}

	/**
	 * Returns all methods ordered by name using SQLite's LOCALIZED collation, so the order follows
	 * the device locale.
	 */
	public static Cursor getMethods()
	{
		Cursor c = null;
		
		try
		{
			c = getMethods(null, null, "name COLLATE LOCALIZED");
		}
		catch (Exception e)
		{
			Log.e(TAG, "getExpenseMethods()", e);
		}		
		
		return c;
	}

	/**
	 * The id is bound as a string argument to the "_id=?" placeholder rather than concatenated
	 * into the SQL.
	 */
	public static Cursor getMethod(long expenseMethodId)
	{
		return getMethods("_id=?", new String[]{Long.toString(expenseMethodId)}, null);
	}

	/**
	 * Reads column 1 of the first row as the name and closes the cursor itself; null is returned
	 * when the query fails or no method has that id.
	 */
	public static String getMethodName(long expenseMethodId)
	{
		Cursor c = null;
		String name = null;
		
		c = getMethod(expenseMethodId);
		if(c != null)
		{
			if(c.moveToFirst())
				name = c.getString(1);
			
			c.close();
		}
		
		return name;
	}

	/**
	 * Reads the cursor's current row, so the caller must have already moved it onto a row; column
	 * 0 becomes ID and column 1 becomes Name.
	 */
	public static ClSqlDatabase.ExpenseMethodInfo getMethod(Cursor c)
	{
		if(c == null)
			return null;
		
		ClSqlDatabase.ExpenseMethodInfo info = new ClSqlDatabase.ExpenseMethodInfo();
		info.ID = c.getLong(0);
		info.Name = c.getString(1);
		
		return info;
	}
	
	public static void addDefaultMethods(Context context)
	{
		addDefaultMethods(App.DB, context);
	}
	
	/**
	 * Seeds seven methods with fixed ids 0 to 6 and names from the context's string resources;
	 * expenses store one of these ids in the payment column, which exportToFile resolves through
	 * getMethodName.
	 */
	public static void addDefaultMethods(ClSqlDatabase db, Context context)
	{
        addMethod(db, 0L, 		context.getString(R.string.AmericanExpress));
        addMethod(db, 1L, 		context.getString(R.string.Cash));
        addMethod(db, 2L, 		context.getString(R.string.CreditCard));
        addMethod(db, 3L, 	context.getString(R.string.MasterCard));
        addMethod(db, 4L, 	context.getString(R.string.Prepaid));
        addMethod(db, 5L,	 	context.getString(R.string.VISA));
        addMethod(db, 6L, 		context.getString(R.string.Other));		
	}
	
	protected static void addMethod(long expenseMethodId, String name)
	{
		addMethod(App.DB, expenseMethodId, name);
	}
	
	protected static void addMethod(ClSqlDatabase db, long expenseMethodId, String name)
	{
		ContentValues values = new ContentValues();
		values.put("_id", expenseMethodId);
		values.put("name", name);
		insertMethod(db, values);
	}
	
	public static long insertMethod(ContentValues values)
	{
		return insertMethod(App.DB, values);
	}
    
	/**
	 * Returns 0 without inserting when db is null, otherwise whatever db.insert returns for the
	 * ExpenseMethods URI.
	 */
	public static long insertMethod(ClSqlDatabase db, ContentValues values)
	{
		if(db == null)
			return 0;
		
        return db.insert(ExpenseMethods.CONTENT_URI, values);
	}
	
	/**
	 * Turns a scaled integer amount into text with exactly digits decimals, e.g. symbol "$",
	 * digits 2 and value 12345 give 123.45 formatted as "$123.45". DecimalFormat uses the default
	 * locale, so the decimal separator can be a comma. With digits 0 the value is cast to int
	 * before printing.
	 */
	public static String getFormattedCurrency(String currencySymbol, int digits, long value)
	{
		String currency = null;
		
		if(digits > 0)
		{
			// Dividing by 10^digits undoes the storage scaling; digits 3 and value 10000 give
			// 10.0, and the pattern "0.000" prints "10.000".
			double dbl = (double)value / Math.pow(10, digits);
			String strFormat = "";
			for(int i = 0; i < digits; i++)
				strFormat += "0";
			DecimalFormat df = new DecimalFormat("0." + strFormat);
			currency = df.format(dbl);
		}
		else
			currency = Integer.toString((int)value);
		
		// Add currency symbol to beginning of string.
		if(currencySymbol != null && currencySymbol.length() > 0)			
			currency = currencySymbol + currency;
	
		return currency;
	}
	
	/**
	 * Reformats a user-entered string to the currency's digit count; null, empty or "0" input is
	 * returned unchanged. A plain DecimalFormat parses the leading number, e.g. "12.5" with digits
	 * 2 becomes "12.50", and default grouping can turn "1234.5" into "1,234.50" in locales using
	 * commas for grouping.
	 */
	public static String getFormattedCurrency(String currencySymbol, int digits, String value)
	{
		Number number = null;
		
		if(value != null && value.length() != 0 && !value.equalsIgnoreCase("0"))
		{
			DecimalFormat df = new DecimalFormat();
			
			try
			{
				number = df.parse(value);
			}
			catch(Exception e)
			{
				// Get the current appended currency symbol out
				try
				{
					// Retry after removing a leading symbol such as "$"; a null currencySymbol
					// makes startsWith throw, which the inner catch turns into a null number so
					// the input comes back unchanged.
					if(value.startsWith(currencySymbol))
						value = value.substring(currencySymbol.length());
					number = df.parse(value);
				}
				catch(Exception e2)
				{
					number = null;
				}				
			}
			
			if(number != null)
			{
				// Add the new format appended currency symbol
				df.setMinimumFractionDigits(digits);
				df.setMaximumFractionDigits(digits);
				String strNumber = df.format(number);
				// The symbol is prepended only when the formatted text does not already start with
				// it, so it is never doubled.
				if(currencySymbol != null && currencySymbol.length() > 0 && !strNumber.startsWith(currencySymbol))
					value = currencySymbol + strNumber;
				else
					value = strNumber;
				
				// Remove trailing .00
				if(value != null && value.endsWith(".00"))
					value = value.substring(0, value.length() - 3);
			}
		}

		return value;		
	}	
	
	/**
	 * Parses the display string after removing every occurrence of the symbol; if that yields
	 * nothing and amount is positive, the amount is formatted and parsed instead. For example,
	 * null value, amount 1050 and digits 2 give "10.50" and then 10.5. Returns null when both
	 * routes fail or amount is 0 or less.
	 */
	public static Number getNumber(String value, long amount, String currencySymbol, int digits)
	{
		DecimalFormat df = new DecimalFormat();
		Number number = null;
		
		try
		{
			if(currencySymbol != null && currencySymbol.length() > 0 && value != null)
				value = value.replace(currencySymbol, "");
			if(value != null && value.length() > 0 && !value.equalsIgnoreCase("0"))
				number = df.parse(value);
		}
		catch (Exception e)
		{
		}
	
		// If we don't have a number but we have an amount, then try that amount
		if(number == null && amount > 0)
		{
			try
			{
				// Formatting and parsing both use default-locale DecimalFormat instances, so the
				// separators written by getFormattedCurrency match what df.parse expects.
				String strAmount = getFormattedCurrency(currencySymbol, digits, amount);
				if(currencySymbol != null && currencySymbol.length() > 0 && strAmount != null)
					strAmount = strAmount.replace(currencySymbol, "");
				number = df.parse(strAmount);					
			}
			catch (Exception e)
			{
			}				
		}
		
		return number;
	}	

	/**
	 * Converts display text back to the scaled integer stored in the amount column, e.g. "$1,50"
	 * with symbol "$" and digits 2 becomes "1.50", then 1.5, then 150. Because every comma becomes
	 * a point, text with a grouping comma such as "1,234.56" becomes "1.234.56", fails to parse,
	 * and yields 0.
	 */
	public static long getAmountFromFormattedCurrency(String currency, String currencySymbol, int digits)
	{
		long amount = 0;
		
		if(currency != null && currency.length() != 0)
		{
			// Get the current appended currency symbol out
			if(currency != null && currencySymbol != null && currencySymbol.length() > 0)
				currency = currency.replace(currencySymbol, "");
			
			// Treat , as a decimal point (10,00 is read as 10.00)
			currency = currency.replace(',', '.');
			
			// Scale the amount by the currency digits.
			// If the currency uses 3 digits, then 10.00 is 10000.
			// If the currency uses 2 digits, then 10.00 is 1000.
			double amountDouble = 0;
			// A parse failure is only logged, leaving amountDouble at 0 so the method returns 0
			// rather than throwing.
			try
			{
				if(currency != null && currency.length() > 0)
					amountDouble = Double.parseDouble(currency);
			}
			catch (Exception e)
			{
				Log.e(TAG, "getAmountFromFormattedCurrency()", e);
			}
			// Rounding rather than truncating matters because binary doubles are inexact: 0.29 *
			// 100 is slightly below 29, and a cast would give 28.
			if(digits > 0)
				amount = Math.round(amountDouble * Math.pow(10, digits));
			else
				amount = Math.round(amountDouble);
		}
			
		return amount;
	}
	
	public static String exportToFile(Context context, String strWhere, ArrayList<ExpenseAttachment> attachments)
	{
		return exportToFile(App.DB, context, strWhere, attachments);
	}
	
	/**
	 * Writes a header row and one tab-separated row per matching expense to a fixed expenses.txt
	 * in the database storage folder; the path is returned even when nothing was written. When
	 * attachments is non-null, it also appends one entry per attachment of each exported expense.
	 */
	public static String exportToFile(ClSqlDatabase db, Context context, String strWhere, ArrayList<ExpenseAttachment> attachments)
	{
		String		   strLine = "";
		String		   strSelect = "";
		String         strFile = App.getStorageLocationDb() + "expenses.txt";
		Cursor         c = null;
		
		ClxSimpleDateFormat dateFormat = ClxSimpleDateFormat.getDateFormat(context);
		ClxSimpleDateFormat timeFormat = ClxSimpleDateFormat.getTimeFormat(context);

		try
		{
			Log.d(TAG, "exportExpenseDB() begin");
			
			// Load a map of the currency info
			HashMap<Long, ClSqlDatabase.ExpenseCurrencyInfo> currencyMap = null;			
			// A single map of currency id to symbol and digits is loaded up front so each row can
			// be formatted without another query.
			currencyMap = db.getExpenseCurrencyInfoMap();

			if(db != null)
				c = db.getExpenses("", strWhere, "", true);
			
			if(c != null)
			{
				String[] arr = null;
				
				boolean bResult = c.moveToFirst();

				// These nine header columns must stay in the same order as the values appended for
				// each row below.
				strSelect += context.getString(R.string.ExpenseType) + "\t";
				strSelect += context.getString(R.string.Amount) + "\t";
				strSelect += context.getString(R.string.ExpensePayment) + "\t";
				strSelect += context.getString(R.string.ExpenseVendor) + "\t";
				strSelect += context.getString(R.string.Date) + "\t";
				strSelect += context.getString(R.string.categories) + "\t";
				strSelect += context.getString(R.string.Location) + "\t";
				strSelect += context.getString(R.string.field_linking_info) + "\t";
				strSelect += context.getString(R.string.note);

				while(bResult)
				{
					// Each row starts with a line break rather than ending with one, so the file
					// has no trailing CRLF.
					strSelect += "\r\n";
					
					long expenseId = c.getLong(Fields.COL_ID);
					strSelect += db.getExpenseTypeName(c.getInt(Fields.COL_TYPE));
					strSelect += "\t";

					// Load the amount and currency
					int currencyId = c.getInt(Fields.COL_CURRENCY);
					long amount = c.getLong(Fields.COL_AMOUNT);
					// The int id is widened to long because the map's keys are Long, and an
					// Integer key would never match; an unknown currency falls back to the raw
					// scaled amount.
					ClSqlDatabase.ExpenseCurrencyInfo currencyInfo = currencyMap.get((long)currencyId);
					if(currencyInfo != null)
						strSelect += getFormattedCurrency(currencyInfo.Symbol, currencyInfo.Digits, amount);
					else
						strSelect += Long.toString(amount);
					
					strSelect += "\t";
					// The payment column holds a method id, and getMethodName runs one query per
					// row against App.DB; a null name is appended as the text "null" by string
					// concatenation.
					strSelect += Expenses.getMethodName(c.getInt(Fields.COL_PAYMENT));
					strSelect += "\t";
					String vendor = c.getString(Fields.COL_VENDOR);
					strSelect += vendor + "\t";
					
					long date = c.getLong(Fields.COL_DATETIME);
					// A datetime of 0 means no date, so the column is left empty but its tab is
					// still written.
					if(date != 0)
					{
						strSelect += dateFormat.format(date);
						strSelect += " ";
						strSelect += timeFormat.format(date);
					}
					strSelect += "\t";					
					
					strSelect += Categories.getFriendlyName(c.getString(Fields.COL_CATEGORY));
					strSelect += "\t";
					strSelect += c.getString(Fields.COL_LOCATION);
					strSelect += "\t";
					// Contact names are stored separated by semicolons; Arrays.toString with the
					// brackets removed joins them with ", ", so "A;B" is exported as "A, B".
					strLine = c.getString(Fields.COL_MULTICONTACTNAMES);
					arr = Utility.splitString(strLine, ";");
					if(arr != null && arr.length > 0)
						strSelect += Arrays.toString(arr).replace("[", "").replace("]", "").trim();
					strSelect += "\t";
					strSelect += c.getString(Fields.COL_NOTE);
					// The note is followed by a tab as well, so each data row has one trailing
					// empty field more than the header.
					strSelect += "\t";
					
					// Attachments are collected only for rows flagged 1 and only when the caller
					// asked for them; the vendor is kept as the subject that later names the zip
					// folder.
					if(c.getLong(Fields.COL_HASATTACHMENT) == 1 && attachments != null)
					{
						ArrayList<Attachment.AttachmentInfo> list = App.DB.getAttachmentInfos(CL_Tables.EXPENSE_RECORD_TYPE, expenseId); 
						if(list != null && list.size() > 0)
						{
							for(Attachment.AttachmentInfo info: list)
								attachments.add(new ExpenseAttachment(expenseId, date, vendor, info));
						}
					}
					
				    // get the next record
				    bResult = c.moveToNext();
				}
				
				// The whole export is built in memory and written in one call before the cursor is
				// closed; if no cursor was returned, no file is written.
				Utility.stringToFile(strFile, strSelect);				
				c.close();
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "exportExpenseDB()", e);	
		}
		
		return strFile;
	}
	
	/**
	 * Builds the zip and, only if that succeeds, opens a share chooser for it with a fixed subject
	 * and body text.
	 */
	public static void emailExport(Context context, String strWhere, boolean bAttachments)
	{
		Log.d(TAG, "emailExpenseDB()");

		String zipFileName = App.getStorageLocationDb() + "expenses.zip";
		if(createExportZip(context, strWhere, zipFileName, bAttachments))
		{
			File fileToSend = new File(zipFileName);	
			Intent sendIntent = BaseActivity.getSharedFileIntent(context, fileToSend, "text/csv");	
			sendIntent.putExtra(Intent.EXTRA_TEXT, "Expense Export for " + context.getString(R.string.app_name));
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " Expense Export");
			context.startActivity(Intent.createChooser(sendIntent, null));
		}
	}	

	/**
	 * Returns true only when the whole archive was written; any exception is logged and gives
	 * false. An existing zip at that path is deleted first so the new archive starts from an empty
	 * file.
	 */
	public static boolean createExportZip(Context context, String strWhere, String zipFileName, boolean bAttachments)
	{
		ArrayList<ZipFileEntry> entries = new ArrayList<ZipFileEntry>();
		int     	nMaxLen = 20000;
		byte    	buffer[] = new byte[nMaxLen];
		ArrayList<ExpenseAttachment> attachments = new ArrayList<ExpenseAttachment>();
		
		try
		{
			File file = new File(zipFileName);		
			if(file.exists())
				file.delete();				

			FileOutputStream fOut = new FileOutputStream(zipFileName);
			ZipOutputStream zOut = new ZipOutputStream(fOut);
			// -1 is Deflater.DEFAULT_COMPRESSION.
			zOut.setLevel(-1);
			
			// The list is passed only when attachments are wanted, so it stays empty otherwise and
			// only the text export is zipped.
			String expensesFile = exportToFile(context, strWhere, bAttachments ? attachments : null);
			entries.add(new ZipFileEntry(expensesFile));
			if(bAttachments)
			{
				long date;
				String folder, attachmentFile;
				
				for(ExpenseAttachment attachment: attachments)
				{
					date = attachment.ExpenseDate;
					// An expense without a date falls back to the attachment's ModifiedHH time so
					// the folder name still has a date.
					if(date == 0)
						date = attachment.Attachment.ModifiedHH;					
					// Each attachment goes under a folder named by the formatted date, a space and
					// the vendor; two attachments with the same folder and name would repeat an
					// entry name, which ZipOutputStream rejects with an exception, making the
					// method return false.
					folder = ClxSimpleDateFormat.formatCL(context, date) + " " + attachment.ExpenseSubject;
					attachmentFile = Attachment.getFileFromRelativePath(context, attachment.Attachment.File);
					entries.add(new ZipFileEntry(folder + "/" + attachment.Attachment.Name, attachmentFile));
				}				
			}			
			
			for(ZipFileEntry entry: entries.toArray(new ZipFileEntry[entries.size()]))
			{
				File fileEntry = new File(entry.File);
				// Entries whose source file no longer exists are skipped without writing a zip
				// entry.
				if(fileEntry.exists())
				{
					FileInputStream fIn = new FileInputStream(entry.File);
					
				    ZipEntry zipEntry = new ZipEntry(entry.Name);
				    File zipEntryFile = new File(entry.File);
				    // The entry keeps the source file's modification time and declares its
				    // uncompressed size.
				    zipEntry.setTime(zipEntryFile.lastModified());
				    zipEntry.setSize(zipEntryFile.length());				    
				    zOut.putNextEntry(zipEntry);
				    
				    // Copies the file in chunks of up to 20000 bytes until read returns -1 at end
				    // of file.
				    int nLen = fIn.read(buffer, 0, nMaxLen);
				    while(nLen > 0)
				    {
				        zOut.write(buffer, 0, nLen);
					    nLen = fIn.read(buffer, 0, nMaxLen);				    	
				    }
				
				    zOut.closeEntry();				    
				    fIn.close();
				}
			}
			// Closing the zip stream writes the central directory and also closes the underlying
			// FileOutputStream.
			zOut.close();
			
			return true;
		}
		catch(Exception e)
		{
			Log.e(TAG, "createExportZip()", e);			
		}
		
		return false;
	}
	
	/**
	 * Pairs one attachment's info with the id, date and vendor of its expense, which
	 * createExportZip needs to build the attachment's folder name in the zip.
	 */
	public static class ExpenseAttachment
	{
		public long ExpenseID;
		public long ExpenseDate;
		public String ExpenseSubject;
		public Attachment.AttachmentInfo Attachment;
		
		public ExpenseAttachment(long expenseId, long expenseDate, String expenseSubject, Attachment.AttachmentInfo attachment)
		{
			this.ExpenseID = expenseId;
			this.ExpenseDate = expenseDate;
			this.ExpenseSubject = expenseSubject;
			this.Attachment = attachment;
		}	
	}
	
}
