package com.zaldanix.clusbsync.sync;

import android.content.ContentValues;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.database.Expenses;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps wireless IDs to local auto IDs for each record type letter, and writes insert, update and
 * delete arrays out as numbered JSON packet files. Each lookup table is loaded on first use and
 * then kept for the life of this object.
 */
public class USBPacketSync {
    private long m_lSyncStart = 0; //Will be used for the file names
    /**
     * Added to every packet that sendUpdates writes.
     */
    private String m_sSyncID = null;
    /**
     * Number of the next packet file. It only goes up after a file is written, so a failed write
     * reuses the same file name on the next call.
     */
    private int m_iPacketIndex = 0;

    //Hashtables of all of the PPP IDs kept in memory. The first time 
    //we need a lookup we'll build a list and reuse it
    private Hashtable<String, Long> m_mapWirelessToAutoidA = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidD = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidT = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidM = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidH = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidY = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidX = null;
    private Hashtable<String, Long> m_mapWirelessToAutoidO = null;

    /**
     * Reverse maps are built only from the forward map of the same type, the first time
     * getPPPIdFromAutoId needs them. They stay null until then.
     */
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseA = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseD = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseT = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseM = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseH = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseY = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseX = null;
    private Hashtable<Long, String> m_mapWirelessToAutoidReverseO = null;

    //Cache expense currencies, types and methods as needed.
    private HashMap<Long, ClSqlDatabase.ExpenseCurrencyInfo> m_hashExpenseCurrencies = null;
    private HashMap<Long, ClSqlDatabase.ExpenseTypeInfo> m_hashExpenseTypes = null;
    private HashMap<Long, ClSqlDatabase.ExpenseMethodInfo> m_hashExpensePaymentMethods = null;
    private HashMap<String, ClSqlDatabase.ExpenseCurrencyInfo> m_hashExpenseCurrenciesFromString = null;
    private HashMap<String, ClSqlDatabase.ExpenseTypeInfo> m_hashExpenseTypesFromString = null;
    private HashMap<String, ClSqlDatabase.ExpenseMethodInfo> m_hashExpensePaymentMethodsFromString = null;
    
    //Record types are identified by their letter code
    private void changeIdMap(int iAfterRecType, long lAutoID, String sWireless, String sWirelessOld) {
        // Only maps that are already built are updated. A null map stays null and is filled in
        // full on its first lookup. Any code other than the eight letters does nothing.
        switch(iAfterRecType) {
        case 'A':
            if (m_mapWirelessToAutoidA != null) {
                // The old wireless ID is removed first so the record keeps a single forward entry
                // under its new ID.
                m_mapWirelessToAutoidA.remove(sWirelessOld);
                m_mapWirelessToAutoidA.put(sWireless, lAutoID);
            }
            if (m_mapWirelessToAutoidReverseA != null) {
                // The reverse map is keyed by auto ID, so this entry now holds the new wireless ID
                // in place of the old one.
                m_mapWirelessToAutoidReverseA.remove(lAutoID);
                m_mapWirelessToAutoidReverseA.put(lAutoID, sWireless);
            }
            break;
        case 'T':
            if (m_mapWirelessToAutoidT != null) {
                m_mapWirelessToAutoidT.remove(sWirelessOld);
                m_mapWirelessToAutoidT.put(sWireless, lAutoID);
            }
            if (m_mapWirelessToAutoidReverseT != null) {
                m_mapWirelessToAutoidReverseT.remove(lAutoID);
                m_mapWirelessToAutoidReverseT.put(lAutoID, sWireless);
            }
            break;
        case 'D':
            if (m_mapWirelessToAutoidD != null) {
                m_mapWirelessToAutoidD.remove(sWirelessOld);
                m_mapWirelessToAutoidD.put(sWireless, lAutoID);
            }
            if (m_mapWirelessToAutoidReverseD != null) {
                m_mapWirelessToAutoidReverseD.remove(lAutoID);
                m_mapWirelessToAutoidReverseD.put(lAutoID, sWireless);
            }
            break;
        case 'M':
            if (m_mapWirelessToAutoidM != null) {
                m_mapWirelessToAutoidM.remove(sWirelessOld);
                m_mapWirelessToAutoidM.put(sWireless, lAutoID);
            }
            if (m_mapWirelessToAutoidReverseM != null) {
                m_mapWirelessToAutoidReverseM.remove(lAutoID);
                m_mapWirelessToAutoidReverseM.put(lAutoID, sWireless);
            }
            break;
        case 'H':
            if (m_mapWirelessToAutoidH != null) {
                m_mapWirelessToAutoidH.remove(sWirelessOld);
                m_mapWirelessToAutoidH.put(sWireless, lAutoID);
            }
            if (m_mapWirelessToAutoidReverseH != null) {
                m_mapWirelessToAutoidReverseH.remove(lAutoID);
                m_mapWirelessToAutoidReverseH.put(lAutoID, sWireless);
            }
            break;
        case 'X':
            if (m_mapWirelessToAutoidX != null) {
                m_mapWirelessToAutoidX.remove(sWirelessOld);
                m_mapWirelessToAutoidX.put(sWireless, lAutoID);
            }
            if (m_mapWirelessToAutoidReverseX != null) {
                m_mapWirelessToAutoidReverseX.remove(lAutoID);
                m_mapWirelessToAutoidReverseX.put(lAutoID, sWireless);
            }
            break;
        case 'Y':
            if (m_mapWirelessToAutoidY != null) {
                m_mapWirelessToAutoidY.remove(sWirelessOld);
                m_mapWirelessToAutoidY.put(sWireless, lAutoID);
            }
            if (m_mapWirelessToAutoidReverseY != null) {
                m_mapWirelessToAutoidReverseY.remove(lAutoID);
                m_mapWirelessToAutoidReverseY.put(lAutoID, sWireless);
            }
            break;
        case 'O':
            if (m_mapWirelessToAutoidO != null) {
                m_mapWirelessToAutoidO.remove(sWirelessOld);
                m_mapWirelessToAutoidO.put(sWireless, lAutoID);
            }
            if (m_mapWirelessToAutoidReverseO != null) {
                m_mapWirelessToAutoidReverseO.remove(lAutoID);
                m_mapWirelessToAutoidReverseO.put(lAutoID, sWireless);
            }
            break;
        }
    }

    /**
     * Returns null for a null input. If two wireless IDs share an auto ID, only one survives, and
     * which one depends on enumeration order.
     */
    private Hashtable<Long, String> buildWirelessIdMapReverse(Hashtable<String, Long> mapWirelessId) {
        Hashtable<Long, String> mapAutoIdToWireless = null;
        if (mapWirelessId == null) return mapAutoIdToWireless;

        Log.d("USBPacketSync", "buildWirelessIdMapReverse()");
        mapAutoIdToWireless = new Hashtable<Long, String>();
        
        Enumeration<String> e = mapWirelessId.keys();
        while(e.hasMoreElements()) {
            String sWS = e.nextElement();
            mapAutoIdToWireless.put(mapWirelessId.get(sWS), sWS);
        }
        
        return mapAutoIdToWireless;
    }

    /**
     * Returns 0 when the wireless ID has no entry or the type is not one of the eight codes, so 0
     * means "not found" to callers. After the first build, a map only changes through changeIdMap.
     */
    private long getAutoIdFromPPPId(int iRecordType, String sWireless) {
        Long lAutoID = null;
        
        switch(iRecordType) {
        case 'A':
            if (m_mapWirelessToAutoidA == null)
                m_mapWirelessToAutoidA = buildWirelessIdMap('A');
            lAutoID = m_mapWirelessToAutoidA.get(sWireless);
            break;
        case 'T':
            if (m_mapWirelessToAutoidT == null)
                m_mapWirelessToAutoidT = buildWirelessIdMap('T');
            lAutoID = m_mapWirelessToAutoidT.get(sWireless);
            break;
        case 'D':
            if (m_mapWirelessToAutoidD == null)
                m_mapWirelessToAutoidD = buildWirelessIdMap('D');
            lAutoID = m_mapWirelessToAutoidD.get(sWireless);
            break;
        case 'M':
            if (m_mapWirelessToAutoidM == null)
                m_mapWirelessToAutoidM = buildWirelessIdMap('M');
            lAutoID = m_mapWirelessToAutoidM.get(sWireless);
            break;
        case 'H':
            if (m_mapWirelessToAutoidH == null)
                m_mapWirelessToAutoidH = buildWirelessIdMap('H');
            lAutoID = m_mapWirelessToAutoidH.get(sWireless);
            break;
        case 'X':
            if (m_mapWirelessToAutoidX == null)
                m_mapWirelessToAutoidX = buildWirelessIdMap('X');
            lAutoID = m_mapWirelessToAutoidX.get(sWireless);
            break;
        case 'Y':
            if (m_mapWirelessToAutoidY == null)
                m_mapWirelessToAutoidY = buildWirelessIdMap('Y');
            lAutoID = m_mapWirelessToAutoidY.get(sWireless);
            break;
        case 'O': 
            if (m_mapWirelessToAutoidO == null)
                m_mapWirelessToAutoidO = buildWirelessIdMap('O');
            lAutoID = m_mapWirelessToAutoidO.get(sWireless);
            break;
        }
        
        if (lAutoID == null)
            return 0;
        
        return lAutoID.longValue();
    }

    /**
     * The forward map must exist before the reverse map, because the reverse map is derived from
     * it. Returns null for an unknown type or an auto ID with no entry.
     */
    private String getPPPIdFromAutoId(int iRecordType, long lAutoID) {
        switch(iRecordType) {
        case 'A':
            if (m_mapWirelessToAutoidA == null)
                m_mapWirelessToAutoidA = buildWirelessIdMap('A');
            if (m_mapWirelessToAutoidReverseA == null)
                m_mapWirelessToAutoidReverseA = buildWirelessIdMapReverse(m_mapWirelessToAutoidA);
            return m_mapWirelessToAutoidReverseA.get(lAutoID);
        case 'T':
            if (m_mapWirelessToAutoidT == null)
                m_mapWirelessToAutoidT = buildWirelessIdMap('T');
            if (m_mapWirelessToAutoidReverseT == null)
                m_mapWirelessToAutoidReverseT = buildWirelessIdMapReverse(m_mapWirelessToAutoidT);
            return m_mapWirelessToAutoidReverseT.get(lAutoID);
        case 'D':
            if (m_mapWirelessToAutoidD == null)
                m_mapWirelessToAutoidD = buildWirelessIdMap('D');
            if (m_mapWirelessToAutoidReverseD == null)
                m_mapWirelessToAutoidReverseD = buildWirelessIdMapReverse(m_mapWirelessToAutoidD);
            return m_mapWirelessToAutoidReverseD.get(lAutoID);
        case 'M':
            if (m_mapWirelessToAutoidM == null)
                m_mapWirelessToAutoidM = buildWirelessIdMap('M');
            if (m_mapWirelessToAutoidReverseM == null)
                m_mapWirelessToAutoidReverseM = buildWirelessIdMapReverse(m_mapWirelessToAutoidM);
            return m_mapWirelessToAutoidReverseM.get(lAutoID);
        case 'H':
            if (m_mapWirelessToAutoidH == null)
                m_mapWirelessToAutoidH = buildWirelessIdMap('H');
            if (m_mapWirelessToAutoidReverseH == null)
                m_mapWirelessToAutoidReverseH = buildWirelessIdMapReverse(m_mapWirelessToAutoidH);
            return m_mapWirelessToAutoidReverseH.get(lAutoID);
        case 'X':
            if (m_mapWirelessToAutoidX == null)
                m_mapWirelessToAutoidX = buildWirelessIdMap('X');
            if (m_mapWirelessToAutoidReverseX == null)
                m_mapWirelessToAutoidReverseX = buildWirelessIdMapReverse(m_mapWirelessToAutoidX);
            return m_mapWirelessToAutoidReverseX.get(lAutoID);
        case 'Y':
            if (m_mapWirelessToAutoidY == null)
                m_mapWirelessToAutoidY = buildWirelessIdMap('Y');
            if (m_mapWirelessToAutoidReverseY == null)
                m_mapWirelessToAutoidReverseY = buildWirelessIdMapReverse(m_mapWirelessToAutoidY);
            return m_mapWirelessToAutoidReverseY.get(lAutoID);
        case 'O': 
            if (m_mapWirelessToAutoidO == null)
                m_mapWirelessToAutoidO = buildWirelessIdMap('O');
            if (m_mapWirelessToAutoidReverseO == null)
                m_mapWirelessToAutoidReverseO = buildWirelessIdMapReverse(m_mapWirelessToAutoidO);
            return m_mapWirelessToAutoidReverseO.get(lAutoID);
        }
        return null;
    }

    /**
     * Parses as UTC unless the caller asks for local time.
     */
    private static final long StringToDate(String sDateString) {
        return StringToDate(sDateString, false);
    }
        
    /**
     * sDateString must not be null, because length() is called before any other check.
     */
    private static final long StringToDate(String sDateString, boolean bLocalTime) {
        long lDate = 0;
        SimpleDateFormat dateFormat = null;
        // The pattern is chosen by length. "yyyy-MM-dd HH:mm:ss" is 19 characters and gets the
        // date-time pattern. "yyyy-MM-dd" is 10 characters and gets the date-only pattern.
        if (sDateString.length() > 18)
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        else
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        
        if (!bLocalTime)
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try
        {
            // An empty string, or any string containing "0000", returns 0, which is the value used
            // for "no date". A parse failure is logged and also returns 0.
            if ((sDateString.length() > 0) && (!sDateString.contains("0000"))) {
                // Replacing the 'T' keeps the length the same, so the pattern chosen above still
                // fits.
                sDateString = sDateString.replace("T", " "); //Accept a 'T' between date and time
                lDate = dateFormat.parse(sDateString).getTime();
            }
        } catch (Exception e) {
            Log.e("USBPacketSync", "StringToDate(" + sDateString + ")", e);
        }
        
        return lDate;
    }

    private static final String DateToString(long lDate) {
        return DateToString(lDate, false);
    }
    
    /**
     * 0 becomes an empty string, which StringToDate turns back into 0. Any other value is always
     * written with the full date-time pattern, even if it was parsed from a date-only string.
     * Returns null if formatting throws.
     */
    private static final String DateToString(long lDate, boolean bLocalTime) {
        String sDateString = "";
        if (lDate == 0) return sDateString;

        Date dateTime = new Date(lDate);
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateTime = new Date(lDate);
            
            if (!bLocalTime)
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            sDateString = dateFormat.format(dateTime);
        } catch (Exception e) {
            Log.e("USBPacketSync", "DateToString() ", e);
            sDateString = null;
        }
        
        return sDateString;        
    }
    
    //Cache expense currencies, types and methods as needed.
    private ClSqlDatabase.ExpenseCurrencyInfo getExpenseCurrencyInfo(long lID) {
        // The whole table is loaded once. An ID not in the table returns null.
        if (m_hashExpenseCurrencies == null)
            m_hashExpenseCurrencies = App.DB.getExpenseCurrencyInfoMap();
        
        if (m_hashExpenseCurrencies.containsKey(lID))
            return m_hashExpenseCurrencies.get(lID);
        
        return null;
    }
    
    private ClSqlDatabase.ExpenseMethodInfo getExpensePaymentMethod(long lID) {
        if (m_hashExpensePaymentMethods == null)
            m_hashExpensePaymentMethods = App.DB.getExpenseMethodInfoMap();
        
        if (m_hashExpensePaymentMethods.containsKey(lID))
            return m_hashExpensePaymentMethods.get(lID);

        return null;
    }

    private ClSqlDatabase.ExpenseTypeInfo getExpenseTypeInfo(long lID) {
        if (m_hashExpenseTypes == null)
            m_hashExpenseTypes = App.DB.getExpenseTypeMap();
        
        if (m_hashExpenseTypes.containsKey(lID))
            return m_hashExpenseTypes.get(lID);

        return null;
    }

    //Cache expense currencies, types and methods as needed, optionally adding missing ones.
    private ClSqlDatabase.ExpenseCurrencyInfo getExpenseCurrencyInfo(String sName, boolean bAddIfNotFound) {
        // Lookup by name ignores case because keys are upper-cased. Currencies are keyed by
        // Symbol, not by name. If two symbols differ only in case, the last one loaded wins.
        if (m_hashExpenseCurrencies == null)
            m_hashExpenseCurrencies = App.DB.getExpenseCurrencyInfoMap();
        
        if (m_hashExpenseCurrenciesFromString == null) {
            m_hashExpenseCurrenciesFromString = new HashMap<String, ClSqlDatabase.ExpenseCurrencyInfo>();
            for (ClSqlDatabase.ExpenseCurrencyInfo eci : m_hashExpenseCurrencies.values()) {
                m_hashExpenseCurrenciesFromString.put(eci.Symbol.toUpperCase(), eci);
            }
        }
        
        ClSqlDatabase.ExpenseCurrencyInfo eci = null;
        if (m_hashExpenseCurrenciesFromString.containsKey(sName.toUpperCase()))
            eci = m_hashExpenseCurrenciesFromString.get(sName.toUpperCase());

        // A new currency's digits come from the Java Currency whose symbol matches, ignoring case,
        // for the default locale. If several match, the last one in iteration order wins. If none
        // match, digits is 0.
        if ((eci == null) && (bAddIfNotFound)) {
            ContentValues cv = new ContentValues();
            cv.put("name", sName);
            int iDigits = 0;
            final Set<Currency> currencies = Currency.getAvailableCurrencies();
            for (Currency currency : currencies) {
                if (sName.equalsIgnoreCase(currency.getSymbol()))
                    iDigits = currency.getDefaultFractionDigits();
            }
            cv.put("digits", iDigits);
            long lID = App.DB.insertExpenseCurrency(cv);
            
            //Repopulate the hash map
            m_hashExpenseCurrencies = App.DB.getExpenseCurrencyInfoMap();
            
            // eci stays null when lID is not in the reloaded table.
            eci = getExpenseCurrencyInfo(lID);
        }
        
        return eci;    
    }
    
    /**
     * Payment methods are matched by Name, ignoring case. A new method goes into both caches only
     * when the insert returns an ID above 0. Otherwise null is returned and nothing is cached.
     */
    private ClSqlDatabase.ExpenseMethodInfo getExpensePaymentMethod(String sName, boolean bAddIfNotFound) {
        if (m_hashExpensePaymentMethods == null)
            m_hashExpensePaymentMethods = App.DB.getExpenseMethodInfoMap();
        
        if (m_hashExpensePaymentMethodsFromString == null) {
            m_hashExpensePaymentMethodsFromString = new HashMap<String, ClSqlDatabase.ExpenseMethodInfo>();
            for (ClSqlDatabase.ExpenseMethodInfo epm : m_hashExpensePaymentMethods.values()) {
                m_hashExpensePaymentMethodsFromString.put(epm.Name.toUpperCase(), epm);
            }
        }
        
        ClSqlDatabase.ExpenseMethodInfo ep = null;
        if (m_hashExpensePaymentMethodsFromString.containsKey(sName.toUpperCase()))
            ep = m_hashExpensePaymentMethodsFromString.get(sName.toUpperCase());

        if ((ep == null) && (bAddIfNotFound)) {
            ContentValues cv = new ContentValues();
            cv.put("name", sName);
            long lID = Expenses.insertMethod(cv);
            if (lID > 0) {
                ep = new ClSqlDatabase.ExpenseMethodInfo();
                ep.ID = lID;
                ep.Name = sName;
                m_hashExpensePaymentMethods.put(ep.ID, ep);
                m_hashExpensePaymentMethodsFromString.put(ep.Name.toUpperCase(), ep);
            }
        }
        
        return ep;    
    }

    /**
     * Same rules as for payment methods: matched by Name ignoring case, and cached only when the
     * insert returns an ID above 0.
     */
    private ClSqlDatabase.ExpenseTypeInfo getExpenseTypeInfo(String sName, boolean bAddIfNotFound) {
        if (m_hashExpenseTypes == null)
            m_hashExpenseTypes = App.DB.getExpenseTypeMap();
        
        if (m_hashExpenseTypesFromString == null) {
            m_hashExpenseTypesFromString = new HashMap<String, ClSqlDatabase.ExpenseTypeInfo>();
            for (ClSqlDatabase.ExpenseTypeInfo eti : m_hashExpenseTypes.values()) {
                m_hashExpenseTypesFromString.put(eti.Name.toUpperCase(), eti);
            }
        }
        
        ClSqlDatabase.ExpenseTypeInfo eti = null;
        if (m_hashExpenseTypesFromString.containsKey(sName.toUpperCase()))
            eti = m_hashExpenseTypesFromString.get(sName.toUpperCase());

        if ((eti == null) && (bAddIfNotFound)) {
            ContentValues cv = new ContentValues();
            cv.put("name", sName);
            long lID = App.DB.insertExpenseType(cv);
            if (lID > 0) {
                eti = new ClSqlDatabase.ExpenseTypeInfo();
                eti.ID = lID;
                eti.Name = sName;
                m_hashExpenseTypes.put(eti.ID, eti);
                m_hashExpenseTypesFromString.put(eti.Name.toUpperCase(), eti);
            }
        }
        
        return eti;    
    }
    
    /**
     * All three arrays must be non-null. Empty arrays are left out of the packet. If all three are
     * empty, no file is written and the packet index does not change.
     */
    private boolean sendUpdates(int iType, JSONArray jInserts, JSONArray jUpdates, JSONArray jDeletes) {
        JSONObject jFuncObj = new JSONObject();
        
        try {
            if (jInserts.length() > 0)
                jFuncObj.put("Inserts", jInserts);
            if (jUpdates.length() > 0)
                jFuncObj.put("Updates", jUpdates);
            if (jDeletes.length() > 0)
                jFuncObj.put("Deletes", jDeletes);
            
            if (jFuncObj.length() > 0) {
                //Write out the packet file and advance the packet counter
                final String sFile = getSyncFileName(m_lSyncStart, "DejaOfficeD", m_iPacketIndex, iType, true);
                // The type is logged as its letter code.
                Log.d("USBPacketSync", "sendUpdates(" + (char)iType + ", " + m_iPacketIndex + ") [" + jInserts.length() + " inserts, " + jUpdates.length() + " updates, " + jDeletes.length() + " deletes]");
                // SyncID is added after the emptiness check, so it never causes a packet to be
                // written on its own.
                jFuncObj.put("SyncID", m_sSyncID);
                Log.d("USBPacketSync", "Sending Data (" + sFile + "):\n" + jFuncObj.toString());
                if (Utility.stringToFile(sFile, jFuncObj.toString()))
                    m_iPacketIndex++; //It wrote successfully move to the next file
            }
        }
        catch(JSONException e) {
            Log.d("USBPacketSync", "sendUpdates() " + e);
            return false;
        }

        return false;
    }
}
