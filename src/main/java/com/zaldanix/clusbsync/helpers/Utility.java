package com.zaldanix.clusbsync.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.DejaLink;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.controls.AttachmentListControl;
import com.zaldanix.clusbsync.controls.ButtonSpinner;
import com.zaldanix.clusbsync.controls.CardTextView;
import com.zaldanix.clusbsync.controls.CategoryDrawable;
import com.zaldanix.clusbsync.controls.CategoryLineView;
import com.zaldanix.clusbsync.database.Categories;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Generic and useful functions that don't fit in any particular group
 *
 */
public class Utility
{
	private static final String TAG = "Utility";
	
    /**
     * Density-independent sizes; getSmallHeight and getSmallTextSize scale them by display
     * density.
     */
    public final static int SMALL_HEIGHT = 35;
    public final static int SMALL_TEXTSIZE = 9;
	
    public static void fillSpinner(ButtonSpinner spinner, Context context, Object[] items)
    {
    	fillSpinner(spinner, context, items, false);
    }

    public static void fillSpinner(Spinner spinner, Context context, Object[] items)
    {
    	fillSpinner(spinner, context, items, false);
    }
    
    public static void fillSpinner(ButtonSpinner spinner, Context context, Object[] items, boolean bSort)
    {
    	fillSpinner(spinner, context, items, bSort, false);
    }
    
    public static void fillSpinner(Spinner spinner, Context context, Object[] items, boolean bSort)
    {
    	fillSpinner(spinner, context, items, bSort, false);
    }
    
    public static void fillSpinner(ButtonSpinner spinner, Context context, Object[] items, boolean bSort, boolean bSmall)
    {
    	if (bSmall)
    		fillSpinner(spinner, context, items, bSort, R.layout.simple_spinner_item_small);
    	else
    		fillSpinner(spinner, context, items, bSort, R.layout.utility_spinner_item);
    }
    
    public static void fillSpinner(Spinner spinner, Context context, Object[] items, boolean bSort, boolean bSmall)
    {
    	if (bSmall)
    		fillSpinner(spinner, context, items, bSort, R.layout.simple_spinner_item_small);
    	else
    		fillSpinner(spinner, context, items, bSort, R.layout.utility_spinner_item);
    }
    
    public static void fillSpinner(Spinner spinner, Context context, Object[] items, boolean bSort, int nLayout)
    {
    	// Sorting reorders the caller's array in place. Elements must be mutually Comparable;
    	// SpinnerItem orders by name.
    	if (bSort == true)
    		Arrays.sort(items);

        UtilityArrayAdapter<Object> adapter = new UtilityArrayAdapter<Object>(context, nLayout);
        if (items != null)
        {
            for (Object d : items)
                adapter.add(d);
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // ArrayAdapter.setDropDownViewTheme exists only from API 23, so the call is guarded by SDK
        // version.
        if (App.GetSdkVersion() >= 23)
            setDropDownResourceTheme(adapter, context);
        spinner.setAdapter(adapter);
    }

    public static void fillSpinner(ButtonSpinner spinner, Context context, Object[] items, boolean bSort, int nLayout)
    {
    	if (bSort == true)
    		Arrays.sort(items);

        UtilityArrayAdapter<Object> adapter = new UtilityArrayAdapter<Object>(context, nLayout);
        if (items != null)
        {
            for (Object d : items)
                adapter.add(d);
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if (App.GetSdkVersion() >= 23)
            setDropDownResourceTheme(adapter, context);
        spinner.setAdapter(adapter);
    }
    
    public static void fillSpinner(Spinner spinner, Context context, ArrayList<SpinnerItem> items)
    {
    	fillSpinner(spinner, context, items.toArray(new SpinnerItem[items.size()]));
    }
    
    public static void fillSpinner(ButtonSpinner spinner, Context context, ArrayList<SpinnerItem> items)
    {
    	fillSpinner(spinner, context, items.toArray(new SpinnerItem[items.size()]));
    }
    
    /**
     * ArrayAdapter that reapplies the app fonts to every row it returns. Closed rows also get the
     * ViewScreenDelightful text styles; drop-down rows do not.
     */
    public static class UtilityArrayAdapter<T> extends ArrayAdapter<T>
	{

		public UtilityArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects)
		{
			super(context, resource, textViewResourceId, objects);
		}

		public UtilityArrayAdapter(Context context, int resource, List<T> objects)
		{
			super(context, resource, objects);
		}

		public UtilityArrayAdapter(Context context, int resource)
		{
			super(context, resource);
		}

		@Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
	    {
            View oView = super.getDropDownView(position, convertView, parent);
            boolean bFoundFont = false;
            if (oView instanceof ViewGroup)
            {
                BaseActivity.updateAllFonts((ViewGroup) oView);
                bFoundFont = true;
            }
            else if (oView instanceof TextView)
            {
                BaseActivity.updateFont((TextView) oView);
                bFoundFont = true;
            }
            if ((oView instanceof ViewGroup) && !bFoundFont)
                BaseActivity.updateAllFonts((ViewGroup) oView);

            return oView;
	    }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View oView = super.getView(position, convertView, parent);
            boolean bFoundFont = false;
            if (oView instanceof ViewGroup)
            {
                BaseActivity.updateAllFonts((ViewGroup) oView);
                bFoundFont = true;
            }
            else if (oView instanceof TextView)
            {
                BaseActivity.updateFont((TextView) oView);
                bFoundFont = true;
            }
            if ((oView instanceof ViewGroup) && !bFoundFont)
                BaseActivity.updateAllFonts((ViewGroup) oView);

            // Runs after the font update, so these styles are applied last.
            Utility.changeViewAppearance(getContext(), oView,
                    R.style.ViewScreenDelightful,
                    R.style.ViewScreenDelightful_Bold);

            return oView;
        }
	}

    private static void setDropDownResourceTheme(UtilityArrayAdapter<Object> adapter, Context context)
    {
        adapter.setDropDownViewTheme(context.getTheme());
    }
    
    /**
     * This class will store a spinner name and value
     *
     */
    public static class SpinnerItem implements Comparable<SpinnerItem>
    {
        /**
         * Display text and sort key. An item carries either a numeric id (m_lId, default 0) or a
         * string id (m_sId, default null), depending on the constructor used.
         */
        public String m_sName;
        public long m_lId = 0;
        public String m_sId = null;
        public Object m_oObject = null;

        public SpinnerItem(String sName, String sId)
        {
            m_sName = sName;
            m_sId = sId;
        }

        public SpinnerItem(String sName, long lId)
        {
            m_sName = sName;
            m_lId = lId;
        }
        
        @Override
        public String toString()
        {
            return m_sName;
        }
        
        public SpinnerItem(String sName, long lId, Object oObject)
        {
        	this(sName, lId);
        	m_oObject = oObject;
        }

        public SpinnerItem(String sName, String sId, Object oObject)
        {
        	this(sName, sId);
        	m_oObject = oObject;
        }

		public int getInt()
		{
			// Keeps only the low 32 bits of m_lId.
			return (int) m_lId;
		}
		
		public int compareTo(SpinnerItem spinnerItem) {
			if(!(spinnerItem instanceof SpinnerItem)) throw new ClassCastException();
			// Case-sensitive String order, so upper-case names sort before lower-case ones.
			return this.toString().compareTo(spinnerItem.toString());
		}
    }
    
	/**
	 * Read an asset file into a string
	 * 
	 * @param sId The asset file name
	 * @return The asset contents or null on error
	 */
	public static String getAssetAsString(Context context, String sId)
	{
		try
		{
			return getStringFromInputStream(context.getResources().getAssets().open(sId));
		} catch(Exception e) {
			Log.e(TAG, "getAssetAsString()", e);
		}

		return null;
	}
	
	public static String getStringFromInputStream(InputStream is) {
		return getStringFromInputStream(is, null);
	}
	
	public static String getStringFromInputStream(InputStream is, String sEncoding)
	{
		try
		{
			byte[] b = getBytesFromInputStream(is);
			
			// Offset past a UTF-8 byte order mark. With a mark and no requested encoding, the
			// bytes are decoded as UTF-8. Without a mark and no encoding, the platform default
			// charset is used.
			int n = 0;
			
			// Remove the byte order mark or the result doesn't load correctly
			if(b.length >= 3 && b[0] == (byte) 0xef && b[1] == (byte) 0xbb	&& b[2] == (byte) 0xbf)
			{
				if(sEncoding == null) sEncoding = "UTF8";
				n = 3;
			}
			
			if (sEncoding != null)
				return new String(b, n, b.length-n, sEncoding);
			else
				return new String(b, n, b.length-n);
		} catch(Exception e) {
			Log.e(TAG,"getStringFromInputStream()",e);
		}

		return null;
	}

	public static byte[] getBytesFromInputStream(InputStream is)
	{
		byte[] b = new byte[1024];
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		
		try
		{
			int iBytesRead = is.read(b, 0, b.length);
			
			while (iBytesRead > 0)
			{
				bao.write(b, 0, iBytesRead);
				
				// Reading stops after a read shorter than the buffer when available() reports
				// nothing more; it does not wait for end of stream. Bytes gathered before a read
				// exception are still returned.
				if (iBytesRead == 1024 || is.available() > 0)
				iBytesRead = is.read(b, 0, b.length);
				else
					iBytesRead = 0;
			}
		} catch(Exception e) {
			Log.e(TAG,"getBytesFromInputStream()",e);
		}
		
		return bao.toByteArray();
	}
	
	/**
	 * Retrieve application version code or -1 if not supported
	 * @return
	 */
	public static long getVersionCode(Context context)
	{
		try
		{
			if (context != null)
			{
				PackageManager manager = context.getPackageManager();
				if (manager != null)
				{
					PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
					
					return info.versionCode;
				}
			}
		} catch(Exception e) {
			Log.e(TAG,"getVersionCode()",e);
		}
		
		// -1 for a null context, a missing package manager or a failed lookup.
		return -1;
	}
	
	public static String getVersionName(Context context)
	{
		try
		{
			if (context != null)
			{
				PackageManager manager = context.getPackageManager();
				if (manager != null)
				{
					PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
					
					return info.versionName;
				}
			}
		} catch(Exception e) {
			Log.e(TAG,"getVersionName()",e);
		}
		
		// Empty string on any failure.
		return "";
	}
	
	/**
	 * Remember that the primary key field will usually be included and that should
	 * not need to be blank. Remove the primary key field before calling this function.
	 *
	 * @param cv
	 * @return Returns true if all values are blank, false otherwise
	 */
	static public boolean areAllValuesBlank(ContentValues cv)
	{
		return areAllValuesBlank(cv, false, null);
	}

	/**
	 * Remember that the primary key field will usually be included and that should
	 * not need to be blank. Remove the primary key field before calling this function.
	 *
	 * @param cv
	 * @param bAllowNonString Ignored, non-String values are always checked
	 * @return Returns true if all values are blank, false otherwise
	 */
	static public boolean areAllValuesBlank(ContentValues cv, boolean bAllowNonString)
	{
		return areAllValuesBlank(cv, false, null);
	}

	/**
	 * @param cv
	 * @param bAllowNonString Set to true to ignore any values that are not String objects
	 * @param saSkip Field names in the ContentValues structure to ignore
	 * @return Returns true if all values are blank, false otherwise
	 */
	static public boolean areAllValuesBlank(ContentValues cv, boolean bAllowNonString, String [] saSkip)
	{
		// Skipped keys apply only to String values. A non-null, non-String value still counts as
		// non-blank unless bAllowNonString is true.
		final HashMap<String, Boolean> skipMap;
		if(saSkip != null && saSkip.length > 0) {
			skipMap = new HashMap<String, Boolean>();
			
			for(String s : saSkip) {
				skipMap.put(s, true);
			}
		} else {
			skipMap = null;
		}
		
		if(cv == null || cv.size() == 0) return true;
		
		Set<Map.Entry<String,Object>> s=cv.valueSet();
		if(s != null) {
			Iterator <Map.Entry<String,Object>> itr = s.iterator();
			
			Object value;
			
			// The size check above guarantees at least one entry, so this first next() cannot
			// throw.
			Map.Entry<String,Object> m = itr.next();
			
			for(; m != null; m = itr.hasNext() ? itr.next() : null) {
				value = m.getValue();
				
				// The class must be exactly String, and null values always count as blank.
				// Example: {title: "", count: 0} is blank only with bAllowNonString true.
				if(value != null && value.getClass().equals(String.class)) {
					if(!((String) value).equals("") && (skipMap == null || skipMap.get(m.getKey()) == null)) {
						return false;
					}
				} else if(value != null && !bAllowNonString) {
					return false;
				}
			}
		}
		
		return true;
	}
	
    /**
     * Changes the font in all of the controls in the Group to either bold or not bold based on which TextAppearance controls are passed in
     * 
     * @param oContext
     * @param oViewGroup
     * @param nTextAppearanceNormal
     * @param nTextAppearanceBold
     */
    public static void changeAppearance(Context oContext, ViewGroup oViewGroup, int nTextAppearanceNormal, int nTextAppearanceBold)
    {
    	changeAppearance(oContext, oViewGroup, nTextAppearanceNormal, nTextAppearanceBold, null);
    }
    
    public static void changeAppearance(Context oContext, ViewGroup oViewGroup, int nTextAppearanceNormal, int nTextAppearanceBold, int [] nId)
    {
    	changeAppearance(oContext, oViewGroup, nTextAppearanceNormal, nTextAppearanceBold, nId, nTextAppearanceNormal, nTextAppearanceNormal, nTextAppearanceBold, nTextAppearanceBold);
    }
    
    public static void changeAppearance(Context oContext, ViewGroup oViewGroup, int nTextAppearanceNormal, int nTextAppearanceBold, int [] nId, int nTextAppearanceSmallNormal, int nTextAppearanceMediumNormal, int nTextAppearanceSmallBold, int nTextAppearanceMediumBold)
    {
    	changeAppearance(oContext, oViewGroup, nTextAppearanceNormal, nTextAppearanceBold, nId, nTextAppearanceSmallNormal, nTextAppearanceMediumNormal, nTextAppearanceSmallBold, nTextAppearanceMediumBold, nTextAppearanceMediumNormal, nTextAppearanceMediumBold);
    }
    
    /**
     * Huge card sizes fall back to the medium styles in this overload.
     */
    public static void changeAppearance(Context oContext, ViewGroup oViewGroup, int nTextAppearanceNormal, int nTextAppearanceBold, int [] nId, int nTextAppearanceSmallNormal, int nTextAppearanceMediumNormal, int nTextAppearanceSmallBold, int nTextAppearanceMediumBold, int nTextAppearanceLargeNormal, int nTextAppearanceLargeBold)
    {
    	changeAppearance(oContext, oViewGroup, nTextAppearanceNormal, nTextAppearanceBold, nId, nTextAppearanceSmallNormal, nTextAppearanceMediumNormal, nTextAppearanceSmallBold, nTextAppearanceMediumBold, nTextAppearanceLargeNormal, nTextAppearanceLargeBold, nTextAppearanceMediumNormal, nTextAppearanceMediumBold);
    }
    
    /**
     * 
     * @param oContext
     * @param oViewGroup
     * @param nTextAppearanceNormal
     * @param nTextAppearanceBold
     * @param nId The ids of controls that we should exclude(don't change the formatting of these controls or children)
     * @param nTextAppearanceSmallNormal The appearance to use for small text, if we have a CardTextView
     * @param nTextAppearanceMediumNormal The appearance to use for medium text, if we have a CardTextView
     * @param nTextAppearanceSmallBold The appearance to use for small bold text, if we have a CardTextView
     * @param nTextAppearanceMediumBold The appearance to use for medium bold text, if we have a CardTextView
     * @param nTextAppearanceLargeNormal The appearance to use for large text, if we have a CardTextView
     * @param nTextAppearanceLargeBold The appearance to use for large bold text, if we have a CardTextView
     * @param nTextAppearanceHugeNormal The appearance to use for huge text, if we have a CardTextView
     * @param nTextAppearanceHugeBold The appearance to use for huge bold text, if we have a CardTextView
     */
	public static void changeAppearance(Context oContext, ViewGroup oViewGroup, int nTextAppearanceNormal, int nTextAppearanceBold, int [] nId, int nTextAppearanceSmallNormal, int nTextAppearanceMediumNormal, int nTextAppearanceSmallBold, int nTextAppearanceMediumBold, int nTextAppearanceLargeNormal, int nTextAppearanceLargeBold, int nTextAppearanceHugeNormal, int nTextAppearanceHugeBold)
    {
		// An excluded id stops both the view and its whole subtree, and the list is passed on to
		// nested groups.
		HashMap<Integer, Boolean> objects = new HashMap<Integer, Boolean>();
		
		if(nId != null) {
			for(int i : nId) {
				objects.put(i, true);
			}
		}

		int nChildCount = oViewGroup.getChildCount();
    	
    	for(int i = 0; i < nChildCount; i++)
    	{
    		View oObj = oViewGroup.getChildAt(i);
    		
    		if(!objects.containsKey(oObj.getId())) {
    			changeViewAppearance(oContext, oObj, nTextAppearanceNormal, nTextAppearanceBold, nId, nTextAppearanceSmallNormal, nTextAppearanceMediumNormal, nTextAppearanceSmallBold, nTextAppearanceMediumBold, nTextAppearanceLargeNormal, nTextAppearanceLargeBold, nTextAppearanceHugeNormal, nTextAppearanceHugeBold);
    		}
    	}
    }

	public static void changeViewAppearance(Context oContext, View oObj, int nTextAppearanceNormal, int nTextAppearanceBold)
	{
		changeViewAppearance(oContext, oObj, nTextAppearanceNormal, nTextAppearanceBold, null, nTextAppearanceNormal, nTextAppearanceNormal, nTextAppearanceBold, nTextAppearanceBold, nTextAppearanceNormal, nTextAppearanceBold, nTextAppearanceNormal, nTextAppearanceBold);
	}
	
	public static void changeViewAppearance(Context oContext, View oObj, int nTextAppearanceNormal, int nTextAppearanceBold, int [] nId, int nTextAppearanceSmallNormal, int nTextAppearanceMediumNormal, int nTextAppearanceSmallBold, int nTextAppearanceMediumBold, int nTextAppearanceLargeNormal, int nTextAppearanceLargeBold, int nTextAppearanceHugeNormal, int nTextAppearanceHugeBold)
	{
		// Branches are tested in order; a view matching an earlier branch never reaches the later
		// ones.
		if(oObj instanceof CardTextView) {
    		CardTextView cv = (CardTextView) oObj;
    		
    		boolean bIsBold = false;
    		
    		Typeface tf = cv.getTypeface();
    		
    		if(tf != null && tf.isBold()) bIsBold = true;
    		
    		// Card text sizes: 0 = small, 1 = medium, 2 = large, 3 = huge
    		int nSize = cv.getCardTextSize();
    		
    		// Sizes outside 0 to 3 leave the view unchanged. Boldness is taken from the current
    		// typeface.
    		if(nSize == 0) {
    			if(bIsBold) {
    				cv.setTextAppearance(oContext, nTextAppearanceSmallBold);
    			} else {
    				cv.setTextAppearance(oContext, nTextAppearanceSmallNormal);
    			}
    		} else if(nSize == 1) {
    			if(bIsBold) {
    				cv.setTextAppearance(oContext, nTextAppearanceMediumBold);
    			} else {
    				cv.setTextAppearance(oContext, nTextAppearanceMediumNormal);
    			}
    		} else if(nSize == 2) {
    			if(bIsBold) {
    				cv.setTextAppearance(oContext, nTextAppearanceLargeBold);
    			} else {
    				cv.setTextAppearance(oContext, nTextAppearanceLargeNormal);
    			}
    		} else if(nSize == 3) {
    			if(bIsBold) {
    				cv.setTextAppearance(oContext, nTextAppearanceHugeBold);
    			} else {
    				cv.setTextAppearance(oContext, nTextAppearanceHugeNormal);
    			}
    		}
    	} else if (oObj instanceof AttachmentListControl)
		{   
			// The attachment list's inner layout is excluded in place of the caller's exclusion
			// list. Huge sizes map to medium through the shorter overload.
			changeAppearance(oContext, (ViewGroup)oObj, nTextAppearanceNormal, nTextAppearanceBold, new int[] {R.id.linearLayoutAttachmentList}, nTextAppearanceSmallNormal, nTextAppearanceMediumNormal, nTextAppearanceSmallBold, nTextAppearanceMediumBold, nTextAppearanceLargeNormal, nTextAppearanceLargeBold);
    	} else if(oObj instanceof TextView) {
			TextView oText = (TextView)oObj;
    		
    		Typeface oT = oText.getTypeface();
    		
    		if(oT != null && oT.isBold())
    			oText.setTextAppearance(oContext, nTextAppearanceBold);
    		else
    			oText.setTextAppearance(oContext, nTextAppearanceNormal);
    	} else if(oObj instanceof ViewGroup) {
    		changeAppearance(oContext, (ViewGroup)oObj, nTextAppearanceNormal, nTextAppearanceBold, nId, nTextAppearanceSmallNormal, nTextAppearanceMediumNormal, nTextAppearanceSmallBold, nTextAppearanceMediumBold, nTextAppearanceLargeNormal, nTextAppearanceLargeBold, nTextAppearanceHugeNormal, nTextAppearanceHugeBold);
    	}
	}
	
	public static byte [] getFileAsBytes(String sFileName)
	{
		try
		{
			File oFile = new File(sFileName);
			
			FileInputStream oStream = new FileInputStream(oFile);
			try
			{
				return getBytesFromInputStream(oStream);
			} finally {
				oStream.close();
			}
		}catch(Exception e){
			Log.e(TAG, "getFileAsBytes()", e);
		}
		
		return null;
	}
 
	/**
	 * This function will convert an ArrayList of strings to a Hashtable of booleans
	 * that can be used for quick item lookups.
	 * @param alHeadings
	 */
	public static Hashtable<String, Boolean> ArrayListToHash(ArrayList<String> alHeadings)
	{
		if(alHeadings != null)
		{
			Hashtable<String, Boolean> hashHeading = new Hashtable<String, Boolean>();
				
			int nCount = alHeadings.size();
			
			// Duplicates collapse into one key. Hashtable rejects null keys, so a null entry
			// throws NullPointerException.
			for(int i = 0; i < nCount; i++)
				hashHeading.put(alHeadings.get(i), true);
				
			return hashHeading;
		}else
			return null;
	}

	/**
	 * This function will convert an ArrayList of strings to one string.
	 * @param alHeadings
	 * @param sDelimiter The delimiter placed between the items
	 */
	public static String ArrayListToString(ArrayList<String> alHeadings, String sDelimiter)
	{
		if(alHeadings != null && sDelimiter != null)
		{
			// An empty list returns null, not an empty string.
			String sResult = null;
			int nCount = alHeadings.size();
			for(int i = 0; i < nCount; i++) {
				if (sResult == null)
					sResult = alHeadings.get(i);
				else
					sResult += sDelimiter +alHeadings.get(i);
			}	
			return sResult;
		}else
			return null;
	
	}
	
	/**
	 * This function will convert a local date to a GMT date. Keep in mind that we
	 * adjust for daylight savings time if necessary
	 * 
	 * @param calDate
	 * @return
	 */
	public static long DateToGMT(Calendar calDate)
	{
		return DateToGMT(calDate, true);
	}

	/**
	 * @param calDate
	 * @param bAdjustForDST Set to false to apply no daylight savings time, simply get the date in the correct time/timezone
	 * @return
	 */
	public static long DateToGMT(Calendar calDate, boolean bAdjustForDST)
	{
		long lMsecs = calDate.getTimeInMillis();
		
		// Adds the offset of calDate's own zone. Example: for a zone at UTC+2 with DST in effect,
		// getOffset gives 10,800,000 while getRawOffset gives 7,200,000; the false branch always
		// uses the standard offset.
		if(!bAdjustForDST) lMsecs += calDate.getTimeZone().getRawOffset();
		else lMsecs += calDate.getTimeZone().getOffset(lMsecs);
		
		return lMsecs;
	}

	/**
	 * This function will convert a local date to a GMT date. Keep in mind that we
	 * adjust for daylight savings time if necessary
	 * 
	 * @return
	 */
	public static long DateToGMT(long lMillisecond)
	{
		return DateToGMT(lMillisecond, true);
	}

	public static long DateToGMT(long lMillisecond, boolean bAdjustForDST)
	{
		// Calendar.getInstance uses the device zone, so this overload converts with the device's
		// offset at that instant.
		Calendar calDate = Calendar.getInstance();
		calDate.setTimeInMillis(lMillisecond);
	
		return DateToGMT(calDate, bAdjustForDST);
	}
	
	/**
	 * This function will convert a GMT date to a local date. Keep in mind that we
	 * adjust for daylight savings time if necessary
	 * 
	 * @param calDate
	 * @return
	 */
	public static long DateToLocal(Calendar calDate)
	{
		return DateToLocal(calDate, true);
	}

	/**
	 * @param calDate
	 * @param bAdjustForDST Set to false to apply no daylight savings time, simply get the date in the correct time/timezone
	 * @return
	 */
	public static long DateToLocal(Calendar calDate, boolean bAdjustForDST)
	{
		Calendar tempCalendar = Calendar.getInstance(); // Get the device time
		
		long lMsecs = calDate.getTimeInMillis();
		
		// Subtracts the device's offset, not calDate's, so the zone set on calDate has no effect
		// here. Example: on a device at UTC-5 with no DST, 1,000,000,000 becomes 1,018,000,000.
		if(!bAdjustForDST) lMsecs -= tempCalendar.getTimeZone().getRawOffset();
		else lMsecs -= tempCalendar.getTimeZone().getOffset(lMsecs);
		
		return lMsecs;
	}

	/**
	 * This function will convert a GMT date to a local date. Keep in mind that we
	 * adjust for daylight savings time if necessary
	 * 
	 * @return
	 */
	public static long DateToLocal(long lMillisecond)
	{
		return DateToLocal(lMillisecond, true);
	}

	public static long DateToLocal(long lMillisecond, boolean bAdjustForDST)
	{
		// Only the millisecond value of this calendar is read, so its GMT zone does not change the
		// result.
		Calendar calDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		calDate.setTimeInMillis(lMillisecond);
	
		return DateToLocal(calDate, bAdjustForDST);
	}
	
	public static void makeURLView(TextView oTextView, String sURL, final Context oContext, int nTheme) 
	{
		final String sURLLocal = sURL;
		
		View.OnClickListener oClick = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// The URI is parsed on each click. Any failure to start the activity, such as no
				// app handling the URL, is logged rather than thrown.
				try
				{
		            Intent oIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURLLocal));
		            oContext.startActivity(oIntent);
				}catch(Exception e){
					Log.e(TAG, "makeURLView()", e);
				}
			}
		};
		
        makeClickableView(oTextView, oContext, nTheme, oClick);
	}

    public static void makeClickableView(TextView oTextView, Context oContext, int nTheme, View.OnClickListener oClick)
    {
        makeClickableView(oTextView, oTextView, oContext, nTheme, oClick);
    }

	public static void makeClickableView(TextView oTextView, View oClickControl, Context oContext, int nTheme, View.OnClickListener oClick)
	{
		// Light green for dark themes; the two white themes get a darker green.
		int nTextColor = Color.rgb(210, 250, 190);
		
		if(nTheme == R.style.CLTheme_White || nTheme == R.style.CLThemeCard_White)
			nTextColor = Color.rgb(25, 125, 50);
		
		makeClickableView(oTextView, oClickControl, nTextColor, false, oClick);
	}
	
	public static void makeClickableView(TextView oTextView, int nTextColor, boolean bLargeFont, View.OnClickListener oClick)
	{
        makeClickableView(oTextView, oTextView, nTextColor, bLargeFont, oClick);
	}

    public static void makeClickableView(TextView oTextView, View oClickControl, int nTextColor, boolean bLargeFont, View.OnClickListener oClick)
    {
        // Colour and underline cover the whole current text; a later setText replaces them.
        Spannable spannableContent = new SpannableString(oTextView.getText());
        spannableContent.setSpan(new ForegroundColorSpan(nTextColor),0, spannableContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableContent.setSpan(new UnderlineSpan(), 0, spannableContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        oTextView.setText(spannableContent);

        // With no separate click control, the listener goes on the text view itself. Any previous
        // listener on the target is replaced.
        if(oClick != null) {
            if(oClickControl != null) {
                oClickControl.setOnClickListener(oClick);
            } else {
                oTextView.setOnClickListener(oClick);
            }
        }
    }
	
	/**
	 * Color HSL Data Storage Class
	 *
	 */
	public static class ColorHSL {
		public double h;
		public double s;
		public double l;
		
		public ColorHSL() {
			h = 0.0;
			s = 0.0;
			l = 0.0;
		}
	}
	
	/**
	 * Color Conversion Helper Function, RGB to HSL
	 * @param color
	 */
	public static ColorHSL convertColor(int color) {
		// Produces h in degrees within [0, 360) and s and l within [0, 1]. Examples: pure red
		// gives h 0, s 1, l 0.5; pure blue gives h 240; magenta (255, 0, 255) gives -60 from the
		// red branch, wrapped to 300.
		ColorHSL hsl = new ColorHSL();
		
		// Extract RGB values
		double r = (double)Color.red(color) / (double)255;
		double g = (double)Color.green(color) / (double)255;
		double b = (double)Color.blue(color) / (double)255;
		
		// Calculate l value
		double min = Math.min(Math.min(r, g), b);
		double max = Math.max(Math.max(r, g), b);
		hsl.l = (max + min) / (double)2;

		// Grey has no hue. Returning 0 for both values also avoids dividing by max - min, which is
		// 0 here.
		if (max == min) {
			hsl.s = 0;
			hsl.h = 0;
		} else {		
			// The saturation denominator depends on lightness: below one half it is max + min,
			// otherwise 2 - max - min, which keeps s within [0, 1].
			if (hsl.l < .5) {
				hsl.s = (max - min) / (max + min);
			} else {
				hsl.s = (max - min) / ((double)2 - max - min);
			}
			
			// When two channels tie for max, red wins over green and green over blue.
			if (r == max) {
				hsl.h = (g - b) / (max - min);
			} else if (g == max) {
				hsl.h = (double)2 + (b - r) / (max - min);
			} else if (b == max) {
				hsl.h = (double)4 + (r - g) / (max - min);
			}

			hsl.h *= 60;
			if (hsl.h < 0) {
				hsl.h += 360;
			}
		}
		
		return hsl;
	}

	/**
	 * Color Conversion Helper Function, HSL to RGB
	 * @param hsl
	 */
	public static int convertColor(ColorHSL hsl) {
		// Expects h within [0, 360] and s and l within [0, 1], as produced by convertColor(int).
		// Channels are truncated by the int cast, not rounded, so 254.9 becomes 254 and a round
		// trip can lose one step per channel.
		double r = 0.0;
		double g = 0.0;
		double b = 0.0;

		if(hsl.s == 0) {
			r = hsl.l * 255;
			g = hsl.l * 255;
			b = hsl.l * 255;
		} else {
			double temp1 = 0.0;
			if(hsl.l < .5) {
				temp1 = hsl.l * (1.0 + hsl.s);
			} else {
				temp1 = hsl.l + hsl.s - hsl.l * hsl.s;
			}
			
			double temp2 = 2 * hsl.l - temp1;
			double temp3 = 0.0;
			
			// Hue as a fraction of the circle. Red, green and blue sample it at h + 1/3, h and h -
			// 1/3.
			double h = hsl.h / 360;
			
			for(int i = 0; i < 3; i++) {
				switch(i) {
				case 0:
					temp3 = h + 0.3333333333333333;
					break;
				case 1:
					temp3 = h;
					break;
				case 2:
					temp3 = h - 0.3333333333333333;
					break;
				}
				
				// A single wrap is enough because h lies within [0, 1], so each sample lies within
				// [-1/3, 4/3].
				if(temp3 < 0.0) {
					temp3 += 1.0;
				} else if (temp3 > 1.0) {
					temp3 -= 1.0;
				}
				
				// Piecewise hue curve: it rises below 1/6, stays at temp1 up to 1/2, falls up to
				// 2/3, then stays at temp2. Example: l 0.5 and s 1 give temp1 1 and temp2 0, so h
				// 0 yields red 255, green 0, blue 0.
				if(6 * temp3 < 1)
					temp3 = temp2 + (temp1 - temp2) * 6 * temp3;
				else if(2 * temp3 < 1)
					temp3 = temp1;
				else if(3 * temp3 < 2)
					temp3 = temp2 + (temp1 - temp2) * (0.6666666666666666 - temp3) * 6;
				else
					temp3 = temp2;
				
				switch(i) {
				case 0:
					r = temp3 * 255;
					break;
				case 1:
					g = temp3 * 255;
					break;
				case 2:
					b = temp3 * 255;
					break;
				}
			}
		}
		
		return Color.rgb((int)r, (int)g, (int)b);
	}
	
	/**
	 * Set the Category control's color
	 * @param oContext
	 * @param	ll The LinearLayout that we will add the Category control to
	 * @param nColor The color to set it
	 */
	public static void createCategoryBox(Context oContext, LinearLayout ll, int nColor, int nPadPx)
	{
		try
		{
			// Existing views are cleared first, so the layout holds only the box inflated here.
			ll.removeAllViews();
			
			// Get reference to inflated control so that we can put a category control on the screen
			View oCategory = View.inflate(oContext, R.layout.categorybox, ll);
			LinearLayout oLayout = (LinearLayout)oCategory.findViewById(R.id.LinearLayoutCategory);
			
			CategoryLineView oCategoryLine = (CategoryLineView)oCategory.findViewById(R.id.CategoryLineViewCategory);
			oCategoryLine.addColor(nColor);
		}catch(Exception e){
			Log.e(TAG, "createCategoryBox()", e);
		}
	}
	
	public static View createCategoryButton(Context oContext, ViewGroup oGroup, String sName, int nColor, View.OnClickListener oListener)
	{
        // Get reference to inflated control so that we can put a category control on the screen
        View.inflate(oContext, R.layout.category_button, oGroup);

        // inflate with a root attaches the new layout as the group's last child, so it is fetched
        // by index. The layout's root must be a LinearLayout.
        LinearLayout oLinearLayout = (LinearLayout)oGroup.getChildAt(oGroup.getChildCount() - 1);
        TextView oTextView = (TextView)oLinearLayout.findViewById(R.id.TextViewCategory);

        oLinearLayout.setBackgroundColor(nColor);
        oTextView.setText(sName);

        if (Categories.isColorDark(nColor))
            oTextView.setTextColor(Color.WHITE);
        else
            oTextView.setTextColor(Color.BLACK);

        BaseActivity.updateFont(oTextView);

        if (oListener != null) {
            oLinearLayout.setOnClickListener(oListener);
        }

		return oLinearLayout;
	}

	public static void renameCategoryButton(Context oContext, ViewGroup oGroup, String sName, int nColor)
	{
		// findViewById returns the first match, so with several category buttons in the group only
		// the first is renamed.
		LinearLayout oLinearLayout = (LinearLayout) oGroup.findViewById(R.id.LinearLayoutCategoryButton);
        TextView oTextView = (TextView)oLinearLayout.findViewById(R.id.TextViewCategory);

        oLinearLayout.setBackgroundColor(nColor);
        oTextView.setText(sName);

        if (Categories.isColorDark(nColor))
            oTextView.setTextColor(Color.WHITE);
        else
            oTextView.setTextColor(Color.BLACK);
	}
	
	public static void changeButtonColor(Button oButton, int nColor)
	{
		CategoryDrawable oDrawable = new CategoryDrawable(nColor, Categories.borderColor(nColor), 0, 0);
		
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager)oButton.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		// 40 dp minimum height converted to pixels, 80 at density 2.
		oButton.setMinHeight((int)(40*metrics.density));     
		
        // These padding values are raw pixels and are not scaled by density.
        oDrawable.setPadding(15, 5, 15, 5);
        oButton.setBackgroundDrawable(oDrawable);
        
        if (Categories.isColorDark(nColor))
        	oButton.setTextColor(Color.WHITE);
        else
        	oButton.setTextColor(Color.BLACK);
	}

	public static ArrayList<String> splitStringArrayList(String sDelimList, String sDelimeter)
	{
		// Never null; the list is empty for null or empty input.
		ArrayList<String> alStrings = new ArrayList<String>();

        if ((sDelimList != null) && (sDelimList.length() > 0) && 
        		(sDelimeter != null) && (sDelimeter.length() > 0))
        {
            // StringTokenizer treats each character of sDelimeter as a separate delimiter and
            // drops empty tokens. Example: "a,,b" with "," gives [a, b], and with ", " both commas
            // and spaces split.
            StringTokenizer st = new StringTokenizer(sDelimList, sDelimeter);
            
            while (st.hasMoreTokens())
            {
                String sToken = st.nextToken();

                if ((sToken != null) && (sToken.length() > 0))
                	alStrings.add(sToken);
            }
        }
        
        return alStrings;
	}
	
    /**
     * split a delimited list
     * @param sList the text list we want to split
     * @param sDelimeter the character(s) that separate each string in the list
     * @return an array of strings
     */
    public static String[] splitString(String sList, String sDelimeter)
    {
    	ArrayList<String> alStrings = splitStringArrayList(sList, sDelimeter);
        
    	if (alStrings == null)
    		return null;
    	else
    		return alStrings.toArray(new String[alStrings.size()]);
    }
	
	/**
	 * This function will write a blob of text 
	 * 
	 * @param sFileName
	 * @param sText
	 * @return Returns true on success, false otherwise
	 */
	public static boolean stringToFile(String sFileName, String sText)
	{
		return stringToFile(sFileName, sText, true);
	}
	
	public static boolean stringToFile(String sFileName, String sText, boolean bWriteUTF8BOM)
	{
		boolean bResult = false;
		
		BufferedWriter bw;
		boolean bAppendMode = false;

		try
		{
			File file = new File(sFileName);
			
			// The mark is written first with a truncating write, and the text is then appended
			// after it. Without the mark, FileWriter opens in overwrite mode. Swapping the two
			// writes would truncate the text. FileWriter encodes with the platform default
			// charset.
			if (bWriteUTF8BOM)
			{
				// Write the UTF8 byte order mark
				byte [] bom = new byte[] { (byte) 0xef, (byte) 0xbb, (byte) 0xbf };
				binaryToFile(sFileName, bom);
				
				bAppendMode = true;
			}
			
			bw = new BufferedWriter(new FileWriter(file, bAppendMode));
			bw.write(sText);
			bw.close();
			
			bResult = true;
			
		}catch(Exception e){
			Log.e(TAG, "stringToFile()", e);
		}
		
		return bResult;
	}
	
	public static String fileToString(String sFileName)
	{
		byte[] b = fileToBinary(sFileName);
		
		if(b != null)
		{
			// Drops a leading UTF-8 byte order mark, such as the one stringToFile writes. The rest
			// is decoded with the platform default charset.
			int n = 0;
			int offset = 0;
			
			// Remove the byte order mark or the result doesn't load correctly
			if(b.length >= 3 && b[0] == (byte) 0xef && b[1] == (byte) 0xbb	&& b[2] == (byte) 0xbf)
			{
				n = 3;
				offset = 3;
			}
			
			return new String(b, offset, b.length-n);
		}
		
		return null;
	}
	
	public static void binaryToFile(String sFileName, byte[] b)
	{
		binaryToFile(sFileName, b, 0, b.length);
	}
	
	public static void binaryToFile(String sFileName, byte[] b, int iOffset, int iSize)
	{
		try
		{
			File file = new File(sFileName);
			// Opens in overwrite mode, so any existing content is replaced.
			FileOutputStream fos = new FileOutputStream(file, false);
            
			fos.write(b, iOffset, iSize);
			
			fos.flush();
			fos.close();
		}catch(Exception e){
			Log.e(TAG, "binaryToFile()", e);
		}
	}
	
	public static byte[] fileToBinary(String sFileName)
	{
		byte[] b = new byte[1024];
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		
		try
		{
			File file = new File(sFileName);
			
			if (file.exists())
			{
				FileInputStream fis = new FileInputStream(file);
				int iBytesRead = fis.read(b);

				while (iBytesRead > 0)
				{
					bao.write(b, 0, iBytesRead);
					
					iBytesRead = fis.read(b);
				}
				
				fis.close();
				
				return bao.toByteArray();
			}
		} catch(Exception e) {
			Log.e(TAG,"fileToBinary()",e);
		}
		
		return null;
	}
	
	/**
	 * Return the date at midnight UTC of the day the time falls on in the specified time zone.
	 * 
	 * @param lGMTTimeMilliseconds
	 * @param sTimezoneId The time zone id, null or empty to use the local time zone
	 * @return
	 */
	public static long getDateOnly(long lGMTTimeMilliseconds, String sTimezoneId)
	{
		Calendar calGMT = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar cal;
		
		// TimeZone.getTimeZone returns GMT for an unrecognized id, so a bad id behaves like UTC
		// instead of failing.
		if(sTimezoneId != null && sTimezoneId.length() != 0)
			cal = Calendar.getInstance(TimeZone.getTimeZone(sTimezoneId));
		else
			cal = Calendar.getInstance();
		
		cal.setTimeInMillis(lGMTTimeMilliseconds);
		
		// Copies the calendar date as seen in the chosen zone onto a UTC midnight. Example: 03:00
		// UTC read in a UTC-5 zone is 22:00 on the previous day, so the result is midnight UTC of
		// that previous day.
		calGMT.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
		calGMT.set(Calendar.MILLISECOND, 0);
		
		long ml = calGMT.getTimeInMillis();
		
		return ml;
	}
	
	/**
	 * This function will remove the hours, minutes, seconds, and milliseconds
	 * using the local time zone.
	 * 
	 * @param lTimeMilliseconds
	 * @return
	 */
	public static long getDateOnlyLocal(long lTimeMilliseconds)
	{
		// Round the time to ignore minutes and seconds
		Calendar calTime = Calendar.getInstance();
		calTime.setTimeInMillis(lTimeMilliseconds);
		calTime.set(Calendar.HOUR_OF_DAY, 0);
		calTime.set(Calendar.MINUTE, 0);
		calTime.set(Calendar.SECOND, 0);
        calTime.set(Calendar.MILLISECOND, 0);

		long lValue = calTime.getTimeInMillis();
		
		return lValue;
	}
	
	public static String getDeviceID(Context oContext)
	{
		return DejaLink.getUniqueDeviceID(oContext, true);
	}
	
	public static String getString(String sInputString, String [] saParams)
	{
		// Placeholders are 1-based, so %1 takes saParams[0]. Replacement runs in index order over
		// the growing result, so a value that itself contains a later placeholder such as %2 is
		// substituted too. A null parameter leaves its placeholder in place.
		for(int i = 0, nLen = saParams.length; i<nLen; i++)
		{
			if(saParams[i] != null)
				sInputString = sInputString.replace("%"+(i+1), saParams[i]);
		}
		
		return sInputString;
	}
	
	public static String getString(String sInputString, String sParam1, String sParam2, String sParam3, String sParam4, String sParam5, String sParam6, String sParam7)
	{
		if(sParam1 != null) {
			// %d stands in for the first parameter only when the text has a %d and no %1.
			if(sInputString.indexOf("%1") >= 0 || sInputString.indexOf("%d") < 0) sInputString = sInputString.replace("%1", sParam1);
			else sInputString = sInputString.replace("%d", sParam1);
		}
		if(sParam2 != null) sInputString = sInputString.replace("%2", sParam2);
		if(sParam3 != null) sInputString = sInputString.replace("%3", sParam3);
		if(sParam4 != null) sInputString = sInputString.replace("%4", sParam4);
		if(sParam5 != null) sInputString = sInputString.replace("%5", sParam5);
		if(sParam6 != null) sInputString = sInputString.replace("%6", sParam6);
		if(sParam7 != null) sInputString = sInputString.replace("%7", sParam7);
		
		return sInputString;
	}
	
	public static String getString(String sInputString, String sParam1, String sParam2, String sParam3, String sParam4, String sParam5, String sParam6)
	{
		return getString(sInputString, sParam1, sParam2, sParam3, sParam4, sParam5, sParam6, null);
	}
	
	public static String getString(String sInputString, String sParam1, String sParam2, String sParam3, String sParam4, String sParam5)
	{
		return getString(sInputString, sParam1, sParam2, sParam3, sParam4, sParam5, null, null);
	}
	
	public static String getString(String sInputString, String sParam1, String sParam2, String sParam3, String sParam4)
	{
		return getString(sInputString, sParam1, sParam2, sParam3, sParam4, null, null, null);
	}
	
	public static String getString(String sInputString, String sParam1, String sParam2, String sParam3)
	{
		return getString(sInputString, sParam1, sParam2, sParam3, null, null, null, null);
	}
	
	public static String getString(String sInputString, String sParam1, String sParam2)
	{
		return getString(sInputString, sParam1, sParam2, null, null, null, null, null);
	}
	
	public static String getString(String sInputString, String sParam1)
	{
		return getString(sInputString, sParam1, null, null, null, null, null, null);
	}
	
	/**
	 * This function will copy a file to another location. It will create a missing parent directory
	 * 
	 * @param sFileSource
	 * @param sFileDest
	 * @param bOverwrite
	 * @return Returns true if the copy was successful
	 */
	public static boolean copyFile(String sFileSource, String sFileDest, boolean bOverwrite)
	{
		boolean bSuccess = false;
		
		File fileSource = new File(sFileSource);
		File fileDest = new File(sFileDest);

		try
		{
			// Nothing is copied and false is returned when the source is missing, or when the
			// destination exists and bOverwrite is false.
			if(fileSource.exists() && (!fileDest.exists() || bOverwrite == true))
			{
				// Delete the existing file if necessary
				if(fileDest.exists())
					fileDest.delete();
				
				File oDir = fileDest.getParentFile();
				
				// mkdir creates only the immediate parent. If a higher directory is also missing,
				// opening the output stream throws, which is logged and reported as false.
				if(oDir.exists() == false)
					oDir.mkdir();
				
				FileInputStream is = new FileInputStream(fileSource);
		    	FileOutputStream fos = new FileOutputStream(fileDest);
		       
		    	byte[] buffer = new byte[1024];
		    	int nRead = is.read(buffer);
		    	
		    	while(nRead > 0)
		    	{
		    		fos.write(buffer, 0, nRead);

		    		nRead = is.read(buffer);		    		
		    	}
		    	
		    	fos.close();
		        is.close();
		        
		        bSuccess = true;
		        
		        // The result depends on whether the destination exists after closing, not on the
		        // byte count.
		        if (fileDest.exists())
		        {
		        	Log.d(TAG, "copyFile() successful, " + fileDest.getPath() + ", " + fileDest.length() + " bytes");
		        	
		        	return true;
		        } else {
		        	Log.d(TAG, "copyFile() failed, did not save correctly");
		        	
		        	return false;
		        }
			}
		}catch(Exception e){
			Log.e(TAG, "copyFile()", e);
		}
		
		return bSuccess;
	}
	
	/**
	 * Copy the contents of a directory to a different location, creating the target directory if necessary
	 * @param sFileSource
	 * @param sFileDest
	 * @param bOverwrite True to overwrite existing files
	 */
	public static void copyDirectory(String sFileSource, String sFileDest, boolean bOverwrite)
	{
		File fileSource = new File(sFileSource);
		File fileDest = new File(sFileDest);
		
		if(!fileSource.exists() ||  !fileSource.isDirectory()) return;
		
		if (fileDest.exists() == false)
			fileDest.mkdir();
		
		// Child paths are built by appending names, so the destination needs a trailing separator.
		if (!sFileDest.endsWith("/"))
			sFileDest += "/";
		
		File [] files = fileSource.listFiles();
		if(files != null) {
			for(File f : files) {
				if(f.isDirectory()) {
					copyDirectory(f.getAbsolutePath(), sFileDest + f.getName(), bOverwrite);
				} else {
					copyFile(f.getAbsolutePath(), sFileDest + f.getName(),bOverwrite);
				}
			}
		}
	}
	
	public static void deleteDirectory(String sFileName, boolean bRecursive)
	{
		File fileDir = new File(sFileName);
	
		if(!fileDir.exists() || !fileDir.isDirectory()) return;
		
		File [] files = fileDir.listFiles();
		if(files != null) {
			for(File f : files) {
				if(f.isDirectory()) {
					// Without bRecursive, subdirectories are left in place, so the directory
					// itself survives whenever it has any.
					if(bRecursive) deleteDirectory(f.getAbsolutePath(), bRecursive);
				} else {
					f.delete();
				}
			}
			
			// The directory is listed again so it is removed only if everything inside was
			// actually deleted.
			files = fileDir.listFiles();
			
			// Delete the directory itself if it is now empty
			if(files == null || files.length == 0) fileDir.delete();
		}
	}
	
	/**
	 * Copy one byte array into another
	 * @param saDest The destination byte array
	 * @param saSrc The source byte array
	 * @param nOffset The destination offset
	 */
	public static void copyBytes(byte [] saDest, byte [] saSrc, int nOffset)
	{
		copyBytes(saDest, saSrc, nOffset, 0, saSrc.length);
	}

	/**
	 * Copy one byte array into another
	 * @param saDest The destination byte array
	 * @param saSrc The source byte array
	 * @param nDestOffset The destination offset
	 * @param nSrcOffset The source offset
	 */
	public static void copyBytes(byte [] saDest, byte [] saSrc, int nDestOffset, int nSrcOffset)
	{
		copyBytes(saDest, saSrc, nDestOffset, nSrcOffset, saSrc.length - nSrcOffset);
	}
	
	/**
	 * Copy one byte array into another
	 * @param saDest The destination byte array
	 * @param saSrc The source byte array
	 * @param nDestOffset The destination offset
	 * @param nSrcOffset The source offset
	 * @param nSize The maximum number of bytes to copy
	 */
	public static void copyBytes(byte [] saDest, byte [] saSrc, int nDestOffset, int nSrcOffset, int nSize)
	{
		if(saDest == null || saSrc == null || saDest.length <= nDestOffset) return;
		
		// Copies the smaller of the room left in saDest and the bytes left in saSrc after
		// nSrcOffset. Example: dest length 10, nDestOffset 8, source length 5 and nSize 5 copies 2
		// bytes.
		int nDestLen = saDest.length - nDestOffset;
		
		if(nSrcOffset + nSize > saSrc.length) nSize = saSrc.length - nSrcOffset;
		
		if(nSize<nDestLen) nDestLen = nSize;
		
		for(int i = 0; i<nDestLen; i++, nSrcOffset++) {
			saDest[nDestOffset + i] = saSrc[nSrcOffset];
		}
	}
	
	public final static int byteArrayToInt(byte [] b, int nOffset) 
	{
	    // Big-endian: b[nOffset] is the most significant byte. The lower three bytes are masked
	    // with 0xFF because Java bytes are signed and would otherwise sign-extend into the upper
	    // bits. The top byte needs no mask because its extension bits shift out. Example: {0x00,
	    // 0x00, 0x01, 0x02} gives 258 and {0xFF, 0xFF, 0xFF, 0xFE} gives -2.
	    return (b[nOffset] << 24)
	            + ((b[nOffset+1] & 0xFF) << 16)
	            + ((b[nOffset+2] & 0xFF) << 8)
	            + (b[nOffset+3] & 0xFF);
	}
	
	public final static void intToByteArray(int value, byte [] b, int nOffset) 
	{
		// Writes the same big-endian layout that byteArrayToInt reads. b needs four bytes from
		// nOffset, otherwise an ArrayIndexOutOfBoundsException is thrown.
		b[nOffset] = (byte) ((value>>> 24) & 0xFF);
		b[nOffset+1] = (byte) ((value>>> 16) & 0xFF);
		b[nOffset+2] = (byte) ((value>>> 8) & 0xFF);
		b[nOffset+3] = (byte) (value & 0xFF);
	}

	public static byte [] intToByteArray(int nValue) 
	{
		byte [] b = new byte[4];
		intToByteArray(nValue, b, 0);
		
		return b;
	}
	
	/**
	 * This function will resize a specified bitmap to the specified size.<p>
	 * If nHeight is set to 0, then we will calculate the new size based on the specified width.<p>
	 * If nWidth is set to 0, then we will calculate the new size based on the specified height.<p>
	 * If nWidth and nHeight are set to 0, we return null.<p>
	 * 
	 * @param oBitmap The bitmap to resize
	 * @param nWidth The new width or 0 to calculate the width according to a height
	 * @param nHeight The new height or 0 to calculate the height according to the width
	 * @return The new resized bitmap
	 */
	public static Bitmap resizeBitmap(Bitmap oBitmap, int nWidth, int nHeight)
	{
		Bitmap oBitmapResizedImage = null;
		
		// Returns null for a null bitmap or when neither size is positive. A failed scale also
		// leaves null.
		if(oBitmap == null || nWidth <= 0 && nHeight <= 0)
			return oBitmapResizedImage;

		try
		{
			Matrix m = new Matrix();
		
			int nOriginalWidth  = oBitmap.getWidth();
			int nOriginalHeight = oBitmap.getHeight();
			
			if(alterResizeMatrix(m, nOriginalWidth, nOriginalHeight, nWidth, nHeight))
				oBitmapResizedImage = Bitmap.createBitmap(oBitmap, 0, 0, nOriginalWidth, nOriginalHeight, m, true);
		} catch(Exception e) {
			Log.e(TAG, "resizeBitmap()", e);
		}
		
		return oBitmapResizedImage;
	}

	/**
	 * This function will calculate the new size based the original size passed in and the new size based on a height and width,
	 * keeping the aspect ratio, and apply the scale to the matrix.
	 * 
	 * @param mo - the matrix to hold the new size
	 * @param width - the current width of the image
	 * @param height - the current height of the image
	 * @param newWidth - the new width of the image - if 0, use the height
	 * @param newHeight - the new height of the image - if 0, use the width
	 */
	public static boolean alterResizeMatrix(Matrix mo, int width, int height, int newWidth, int newHeight)
	{   
		// When both sizes are given, only one is honoured. Portrait or square images keep
		// newHeight, landscape images keep newWidth, and the other side follows the aspect ratio.
		// Example: 400x200 to 100x100 becomes 100x50, and 200x400 becomes 50x100.
		if(newWidth == 0 || (newHeight !=0 && width <= height ))
			newWidth = (int) (((float) width/height)*newHeight);
		else
			newHeight = (int)  (((float)  height/width)*newWidth );      

		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		return mo.postScale(scaleWidth, scaleHeight);
	}
	
	/**
	 * 
	 * @param html The html text that we will use to search for the external link code
	 * @param sExternalLinkCode This will be the external link code that will be replaced with linked text
	 * @param sURL The complete URL
	 * @param sLinkText The text to be hyper linked, if empty then use the URL without the scheme
	 * 
	 * @return The string with the added anchor tags
	 */
	public static Spanned useURL(String html, String sExternalLinkCode, String sURL, String sLinkText)
	{
    	if(html == null || sExternalLinkCode == null || sExternalLinkCode.length() <= 0
    		|| sURL == null)
    	{
    		return Html.fromHtml(html);
    	}

    	if(sLinkText == null || sLinkText.length() == 0)
    	{
    		if(sURL.toLowerCase().startsWith("http://"))
    			sLinkText = sURL.substring(7);
    		else
    			sLinkText = sURL;

    		if(sLinkText.toLowerCase().startsWith("https://"))
    			sLinkText = sLinkText.substring(8);
    	}
    	
    	sURL = "<a href=\"" + sURL + "\">" + sLinkText + "</a>";
    	
    	// Literal <b> and </b> in the URL or link text are escaped, so Html.fromHtml shows them as
    	// text rather than bold markup.
    	sURL = sURL.replace("<b>", "&lt;b&gt;");
    	sURL = sURL.replace("</b>", "&lt;/b&gt;");

    	// Every occurrence of the code is replaced, not only the first.
    	html = html.replace(sExternalLinkCode, sURL);
    	
    	return Html.fromHtml(html);
	}

	/**
	 * Search through the TextView for the specified text. If we find that text in the TextView
	 * then we replace it with an URL link.
	 * 
	 * @param tv The TextView to lookup the text in
	 * @param sExternalLinkCode This will be the external link code that will be replaced with linked text
	 * @param sURL The complete URL
	 * @param sLinkText The text to be hyper linked, if empty then use the URL without the scheme
	 */
	public static void useURL(TextView tv, String sExternalLinkCode, String sURL, String sLinkText)
	{
		tv.setText(useURL(tv.getText().toString(), sExternalLinkCode, sURL, sLinkText));
		// Anchor spans respond to taps only with LinkMovementMethod set.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Search through the TextView for the specified text. If we find that text in the TextView
	 * then we replace it with an URL link.
	 * 
	 * @param tv The TextView to lookup the text in
	 * @param sExternalLinkCode This will be the external link code that will be replaced with linked text
	 * @param sURL The complete URL
	 */
	public static void useURL(TextView tv, String sExternalLinkCode, String sURL)
	{
		tv.setText(useURL(tv.getText().toString(), sExternalLinkCode, sURL, null));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Assume we are using the text in the TextView as the external link code and create a URL
	 * 
	 * @param tv The TextView to lookup the text in
	 * @param sURL The complete URL
	 */
	public static void useURL(TextView tv, String sURL)
	{
		// The whole current text acts as both the code to replace and the link text.
		tv.setText(useURL(tv.getText().toString(), tv.getText().toString(), sURL, tv.getText().toString()));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
    /**
     * Remove centering gravity and centering layout rules from the child controls so the layout
     * can be used on a 1.5 device.
     * 
     * @param oContext
     * @param oRoot The root control we will start from
     * @param nExcludeIDList Exclude these items by ID list
     */
    public static void fixUI1_5(Context oContext, ViewGroup oRoot, int [] nExcludeIDList)
    {
		HashMap<Integer, Boolean> objectHash = new HashMap<Integer, Boolean>();
		
		if(nExcludeIDList != null) {
			for(int i : nExcludeIDList) {
				objectHash.put(i, true);
			}
		}
        
        // Loop through the root objects and modify each field. Only control
        // groups will have their children values changed
        View oChild;
        
        for(int i = 0, nChildCount = oRoot.getChildCount(); i<nChildCount; i++)
        {
        	oChild = oRoot.getChildAt(i);
        	
        	// An excluded id skips the child and its whole subtree.
        	if(!objectHash.containsKey(oChild.getId())) {
	        	ViewGroup.LayoutParams oParams = oChild.getLayoutParams();
	        	
				if(oParams instanceof LinearLayout.LayoutParams) {
					LinearLayout.LayoutParams oLLParams = (LinearLayout.LayoutParams) oParams;
					
					if((oLLParams.gravity & Gravity.CENTER_HORIZONTAL) != 0) oLLParams.gravity &= ~Gravity.CENTER_HORIZONTAL; 
					if((oLLParams.gravity & Gravity.CENTER_VERTICAL) != 0) oLLParams.gravity &= ~Gravity.CENTER_VERTICAL;
				} else if(oParams instanceof RelativeLayout.LayoutParams) {
					RelativeLayout.LayoutParams oRLParams = (RelativeLayout.LayoutParams) oParams;
					// A value of 0 removes the rule.
					oRLParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
					oRLParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
				}
				
				if(oChild instanceof ViewGroup) {
					fixUI1_5(oContext, (ViewGroup) oChild, nExcludeIDList);
				}
        	}
        }
    }
    
    /**
     * When the EditText is clicked, move the cursor position into view once (only below SDK 29).
     * 	
     * @param oEditText
     */
    public static void fixLargeEditText(final EditText oEditText)
    {
    	fixLargeEditText(oEditText, null);
    }
    
    /**
     * When the EditText is clicked, move the cursor position into view once (only below SDK 29).
     *     
     * @param oEditText
     * @param oScroll Not used
     */
    public static void fixLargeEditText(final EditText oEditText, final ScrollView oScroll)
    {
	    if(oEditText != null && App.GetSdkVersion() < 29) {
	    	final Runnable r = new Runnable() {
	    		// Per-listener flag: once the cursor has been brought into view, later clicks
	    		// leave scrolling to the user.
	    		private boolean m_bChangedPosition = false;
	    		
	    		@Override
				public void run()
				{
	    			// If we already changed the position once, then don't do it again. Having it change
	    			// positions will prevent us from being able to scroll around
	    			if(m_bChangedPosition) {
	    				Log.d(TAG, "fixLargeEditText() skipping, this instance already changed position once");
	    				
	    				return;
	    			}
	    			
					Editable oText = oEditText.getEditableText();
					
					int nPos = Selection.getSelectionStart(oText);
					int nEndPos = Selection.getSelectionEnd(oText);
					
					// Only a plain caret after position 0 is moved. A range selection or a caret
					// at the start is left alone.
					if(nPos != nEndPos || nPos <= 0) {
						Log.d(TAG, "fixLargeEditText() Not changing position. Pos: " + nPos + ", EndPos: " + nEndPos + " (Length: " + oText.length() + ")");
					} else {
						Log.d(TAG, "fixLargeEditText() Changing position. Selection: " + nPos + " (Length: " + oText.length() + ")");
						
						Selection.setSelection(oText, nPos);
						oEditText.bringPointIntoView(nPos);
						
						m_bChangedPosition = true;
					}
				}
			};
	    	
		    View.OnClickListener oClick = new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					// Posted with a 100 ms delay, so it runs after the current click handling has
					// finished.
					oEditText.postDelayed(r, 100);
				}};
				
			// Replaces any click listener already set on the EditText.
			oEditText.setOnClickListener(oClick);
	    }
    }
    
	/**
	 * Force a spinner to a particular identification number (the mlId field)
	 * @param oSpinner The Spinner to force the value on
	 * @param mlId The identification number
	 * @return true if the item was found
	 */
	public static boolean SetSpinnerItemLong(Spinner oSpinner, long mlId)
	{
		for(int i = 0, nCount = oSpinner.getCount(); i<nCount;i++)
		{
			// The first item with a matching m_lId is selected. Every item must be a SpinnerItem
			// or the cast throws.
			SpinnerItem oItem = (SpinnerItem)oSpinner.getItemAtPosition(i);
			
			if(oItem != null && oItem.m_lId == mlId)
			{
				oSpinner.setSelection(i);
				
				return true;
			}
		}
		
		return false;
	}

	public static boolean SetSpinnerItemLong(ButtonSpinner oSpinner, long mlId)
	{
		for(int i = 0, nCount = oSpinner.getCount(); i<nCount;i++)
		{
			SpinnerItem oItem = (SpinnerItem)oSpinner.getItemAtPosition(i);
			
			if(oItem != null && oItem.m_lId == mlId)
			{
				oSpinner.setSelection(i);
				
				return true;
			}
		}
		
		return false;
	}

	public static boolean SetSpinnerItemString(Spinner oSpinner, String msId)
	{
		for(int i = 0, nCount = oSpinner.getCount(); i<nCount;i++)
		{
			SpinnerItem oItem = (SpinnerItem)oSpinner.getItemAtPosition(i);
			
			// Every item checked before a match must have a non-null m_sId; items built with a
			// long id have none.
			if(oItem != null && oItem.m_sId.equals(msId))
			{
				oSpinner.setSelection(i);
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 *  untimed dates are always assumed to have a timezone of UTC.
	 *  BUT, they could have a value such that local-time(date) has
	 *  a fractional difference from UTC, e.g. 12:01 hours in NZ!
	 *  
	 *  Verify that a timestamped expected to be untimed (ms==0),
	 *  should be UTC 0, or UTC half point.
	 *  
	 *  Re-timestamp it as UTC half point, if not.
	 * 
	 * @param dateMs
	 * @return untimed date, that uses UTC
	 */
	public static long verifyUntimedDateInUTC(long dateMs)
	{
		Calendar calLocal = Calendar.getInstance();
		Calendar calUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		// 0 is passed through unchanged as an empty date.
		if(dateMs != 0)
		{
			calLocal.setTimeInMillis(dateMs);
			calUtc.setTimeInMillis(dateMs);
			
			// Values already at hour 0 or 12 UTC are accepted, and midnight is moved to noon so
			// every result lands at noon UTC. Noon UTC stays on the same calendar date for any
			// offset strictly between -12 and +12 hours. Minutes and seconds are not cleared on
			// this path.
			int nUtcHour = calUtc.get(Calendar.HOUR_OF_DAY);
			
			// valid standard date
			if(nUtcHour == 0 || nUtcHour == 12)
			{
				// move UTC midnight to UTC noon
				if(nUtcHour == 0) 
				{
					calUtc.set(Calendar.HOUR_OF_DAY, 12);
					
					dateMs = calUtc.getTimeInMillis();
				}
				
				return dateMs; // verified
			}
			
			// A value at local midnight was stored as a local date. Example at UTC+10: local
			// midnight is 14:00 UTC on the previous day; DateToGMT adds 10 hours to reach 00:00
			// UTC of the local date, and the hour is then set to 12.
			if(calLocal.get(Calendar.HOUR_OF_DAY) == 0)
			{
				dateMs = DateToGMT(calLocal);
				// The zone is switched to UTC before the fields are set, so hour 12 is applied in
				// UTC rather than local time.
				calLocal.setTimeZone(TimeZone.getTimeZone("UTC"));
				calLocal.setTimeInMillis(dateMs);
				calLocal.set(Calendar.HOUR_OF_DAY, 12);
				calLocal.set(Calendar.MINUTE, 0);
				calLocal.set(Calendar.SECOND, 0);
				calLocal.set(Calendar.MILLISECOND, 0);
				
				return calLocal.getTimeInMillis();
			}

			// recorrect the untimestamp!
			calUtc.setTimeInMillis(dateMs);
			// Any other hour keeps the UTC calendar date and is moved to exactly 12:00:00.000 UTC.
			calUtc.set(Calendar.HOUR_OF_DAY, 12);
			calUtc.set(Calendar.MINUTE, 0);
			calUtc.set(Calendar.SECOND, 0);
			calUtc.set(Calendar.MILLISECOND, 0);
		
			return calUtc.getTimeInMillis();
		}
		
		return dateMs;
	}
	
	/**
	 * untimed are 'dates' constructed without a time. This returns
	 * the UTC midnight of the given timestamp's UTC date.
	 * 
	 * @param dateMs
	 * @return untimed date, that uses UTC
	 */
	public static long getUntimedMidnight(long dateMs)
	{
		Calendar calLocal = Calendar.getInstance();
		Calendar calUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		// 0 is returned unchanged. Otherwise the time fields are cleared in UTC, so 23:59 UTC
		// stays on the same UTC date.
		if(dateMs != 0)
		{
			calLocal.setTimeInMillis(dateMs);
			calUtc.setTimeInMillis(dateMs);
			calUtc.setTimeInMillis(dateMs);
			calUtc.set(Calendar.HOUR_OF_DAY, 0);
			calUtc.set(Calendar.MINUTE, 0);
			calUtc.set(Calendar.SECOND, 0);
			calUtc.set(Calendar.MILLISECOND, 0);

			return calUtc.getTimeInMillis();
		}
		
		return dateMs;
	}
	
	public static int getSmallHeight(Context context)
	{
		// At density 1.5 this gives 52 pixels.
		return (int) (SMALL_HEIGHT * App.getDisplayMetrics(context).density);
	}
	
	public static int getSmallTextSize(Context context)
	{		
		int textSize = SMALL_TEXTSIZE;
		if (App.isHTCOneX() || App.isGalaxyS4() || App.isHTCOne())
			textSize = 7;
				
		DisplayMetrics displayMetrics = App.getDisplayMetrics(context);
		// Example: density 2.0 gives 18, or 14 on the listed devices.
		textSize = (int)(textSize * displayMetrics.density);
			
		// Below density 1, the scaled value is discarded for a fixed 12.
		if (displayMetrics.density < 1)
		{
			textSize = 12;
		}
			
		return textSize;
	}

	public static void changeEditText(View oView)
	{
		if (oView == null)
			return;
		
		changeEditText(oView, getSmallHeight(oView.getContext()), getSmallTextSize(oView.getContext()));
	}
	
	public static void changeEditText(ViewGroup oViewGroup, int height, int textSize)
	{ 
		for (int i = 0, nChildCount = oViewGroup.getChildCount(); i < nChildCount; i++)
		{
			View oView = oViewGroup.getChildAt(i);

			changeEditText(oView, height, textSize);
		}
	}

	public static void changeEditText(View oView, int height, int textSize)
	{
		if(oView == null) return;
		
		DisplayMetrics displayMetrics = App.getDisplayMetrics(oView.getContext());
		Context context = oView.getContext();
		
		if (oView instanceof EditText)
		{
			// Changes apply only below SDK 14; on newer versions edits, buttons and spinners are
			// left unchanged.
			if (App.GetSdkVersion() < 14)
			{
				EditText oEdit = (EditText)oView;
				
				oEdit.setTextSize(textSize);
				
				// Multi-line edits keep their layout height; only single-line ones are forced to
				// height.
				if ((oEdit.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0)
					oEdit.getLayoutParams().height = height;
					
				oEdit.setPadding((int)(6*displayMetrics.density), (int)(6*displayMetrics.density), (int)(6*displayMetrics.density), (int)(6*displayMetrics.density));
			}
		} else if (oView instanceof CheckBox || oView instanceof RadioButton)
		{
			// Check boxes and radio buttons are left unchanged
		} else if (oView instanceof Button)
		{
			if (App.GetSdkVersion() < 14)
			{
				((Button)oView).setBackgroundDrawable(context.getResources().getDrawable(android.R.drawable.btn_default_small));
			}
		} else if (oView instanceof Spinner)
		{
			if (App.GetSdkVersion() < 14)
			{
				// Spinners get 20% more than the edit height, so 52 becomes 62.
				oView.getLayoutParams().height = (int)(height * 1.2);
			}
		} else if (oView instanceof ViewGroup)
			changeEditText((ViewGroup)oView, height, textSize);
	}
	
	/**
	 * Check to see if the string is a number.
	 * This function will return true only if all
	 * characters are numbers.
	 * 
	 * @param sNumber string to check
	 * @return true if all characters are numbers, false otherwise
	 */
	public static boolean isNumber(String sNumber)
	{
		char [] caNumber = sNumber.toCharArray();
		
		// An empty string has no failing characters and returns true. Only ASCII 0 to 9 count as
		// digits.
		for(char c : caNumber)
			if(!isNumber(c)) return false;
		
		return true;
	}
	
	/**
	 * Is there at least one number in the string
	 * 
	 * @param sNumber string to check
	 * @return true if at least one numeric character is found
	 */
	public static boolean hasNumber(String sNumber)
	{
		char [] caNumber = sNumber.toCharArray();
		
		for(char c : caNumber)
			if(isNumber(c)) return true;
		
		return false;
	}

	/**
	 * 		   
	 * 	  This function will get the number of days between calendar dates, ignoring time of day 
	 *    E.g. calculateDayDifference(01-10-15 1:00,31-10-15 12:00) = -30
	 *         calculateDayDifference(31-10-15 12:00,01-10-15 1:00) = 30
	 *    Calendars will be copied
	 * 	  
	 * @param calStart
	 * @param calEnd
	 * @return number of days between days
	 */
	public static int calculateDayDifference(Calendar calStart, Calendar calEnd)
	{
		if(calStart == null || calEnd == null) return 0;

		// nSign is -1 when start is earlier than end, so such results are negative, and positive
		// when start is later.
		int         nSign          = calStart.getTimeInMillis() < calEnd.getTimeInMillis() ? -1 : 1;
		Calendar    calStartUtc      = Calendar.getInstance(calStart.getTimeZone());
		Calendar    calStartUtcEstimated = Calendar.getInstance(calEnd.getTimeZone());
		
		calStartUtc.setTimeInMillis(calStart.getTimeInMillis());
		
		calStartUtcEstimated.setTimeInMillis(calEnd.getTimeInMillis());
		
		// construct estimate result
		// beware of negative! always a possible +/- 1 day there because of DST
		int nResult = (int)((calStartUtc.getTimeInMillis() - calEnd.getTimeInMillis())/(1000L * 60 * 60 * 24));
		
		// enrich the calculation to make it tolerant of +/-1day
		
		calStartUtcEstimated.add(Calendar.DATE, nResult);
		
		// The estimate is the end date shifted by nResult calendar days in the end calendar's
		// zone. If that went past the start instant, it is pulled back one day so the loop below
		// only has to step further in the nSign direction.
		if (nSign == -1 && calStartUtcEstimated.getTimeInMillis() < calStartUtc.getTimeInMillis() ||
				nSign == 1 && calStartUtcEstimated.getTimeInMillis() > calStartUtc.getTimeInMillis())
		{
			nResult -= nSign;
			calStartUtcEstimated.add(Calendar.DATE, nSign  *  -1); 
		}
		
		// do the final 'visual' check
		while(calStartUtcEstimated.get(Calendar.YEAR) != calStartUtc.get(Calendar.YEAR) ||
				calStartUtcEstimated.get(Calendar.MONTH) != calStartUtc.get(Calendar.MONTH) ||
				calStartUtcEstimated.get(Calendar.DATE) != calStartUtc.get(Calendar.DATE))
		{
			// Year, month and day are compared with the start in its own zone and the estimate in
			// the end's zone. The count is therefore by calendar date, ignoring time of day and
			// DST-length days. Each step moves the estimate one day toward the start date.
			nResult += nSign;
			calStartUtcEstimated.add(Calendar.DATE, nSign); 
		}

		return nResult;
	}
	
	/**
	 * Get a display string for a duration in minutes
	 * 
	 * @param nReminderMinute
	 * @return
	 */
	public static String getDuration(Context context, int nReminderMinute)
	{
		return getDuration(context, nReminderMinute, false);
	}
	
	public static String getDuration(Context context, int nReminderMinute, boolean useAbbreviation)
	{
		if (useAbbreviation)
		{
			// Abbreviated text is used below one day or for any whole number of hours. Other
			// values fall through to the full wording below.
			if (nReminderMinute < 1440 || nReminderMinute % 60 == 0)
			{
				if ((nReminderMinute > 0) && (nReminderMinute % 60 == 0))
				{
					int nHours = nReminderMinute / 60;
					
					if (nHours == 0)
						return context.getString(R.string.time0HoursAbbreviated);
					else if (nHours == 1)
						return context.getString(R.string.time1HourAbbreviated);
					else
						return getString(context.getString(R.string.timeXHoursAbbreviated), Integer.toString(nHours));
				}
				else
				{
					if (nReminderMinute == 0)
						return context.getString(R.string.time0MinutesAbbreviated);
					else if (nReminderMinute == 1)
						return context.getString(R.string.time1MinuteAbbreviated);
					else
						return getString(context.getString(R.string.timeXMinutesAbbreviated), Integer.toString(nReminderMinute));
				}
			}
		}
		
		// Common reminder values have dedicated strings. Anything else is built from the largest
		// unit that divides it evenly.
		switch(nReminderMinute)
		{
			case 0:
				return context.getString(R.string.time_minute_0);
			case 5:
				return context.getString(R.string.time_minute_5);
			case 10:
				return context.getString(R.string.time_minute_10);
			case 15:
				return context.getString(R.string.time_minute_15);
			case 20:
				return context.getString(R.string.time_minute_20);
			case 30:
				return context.getString(R.string.time_minute_30);
			case 45:
				return context.getString(R.string.time_minute_45);
			case 60:
				return context.getString(R.string.time_hour_1);
			case 120:
				return context.getString(R.string.time_hour_2);
			case 180:
				return context.getString(R.string.time_hour_3);
			case 720:
				return context.getString(R.string.time_hour_12);
			case 1440:
				return context.getString(R.string.time_day_1);
			case 2880:
				return context.getString(R.string.time_day_2);
			case 10080:
				return context.getString(R.string.alarm_1week);
		}
		
		// Weeks are tested before days, and days before hours. Example: 20160 gives 2 weeks, 4320
		// gives 3 days, 90 gives 90 minutes. Negative values return null unless they are divisible
		// by 60.
		if (nReminderMinute % 10080 == 0)
			return context.getString(R.string.time_week_x).replace("%d", Integer.toString(nReminderMinute / 10080));
		else if (nReminderMinute % 1440 == 0)
			return context.getString(R.string.time_day_x).replace("%d", Integer.toString(nReminderMinute / 1440));
		else if (nReminderMinute % 60 == 0)
			return context.getString(R.string.time_hour_x).replace("%d", Integer.toString(nReminderMinute / 60));
		else if (nReminderMinute >= 0)
			return context.getString(R.string.time_minute_x).replace("%d", Integer.toString(nReminderMinute));
		else return null;
	}
	
	final public static String md5(final String s) {
	    final String MD5 = "MD5";
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance(MD5);
	        // Hashes the string's bytes in the platform default charset.
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++) {
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            // Each byte is padded to two digits, so 0x0a becomes 0a and the result is always
	            // 32 lowercase hex characters.
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    // Reached only when MD5 is unavailable.
	    return "";
	}
	
	/**
	 * Ensure qty is within the defined minimum and maximum
	 * 
	 * @param qty
	 * @param min
	 * @param max
	 * @return
	 */
    public static final int minmax(int qty, int min, int max)
    {
    	// If min exceeds max, min wins. Example: minmax(15, 0, 10) gives 10.
    	return Math.max(Math.min(qty, max), min); 
    }

    /**
     * Check to see if we have a file.
     * 
     * @param sFileName
     * @return True if the file exists, false otherwise
     */
	public static boolean fileExists(String sFileName)
	{
        File file = new File(sFileName);
        
        if (file.exists())
        	return true;
        else
        	return false;
	}
	
	/**
	 * Convert a string array to something we can display in the log
	 * @param saList
	 * @return
	 */
	public static String arrayToString(String [] saList)
	{
		if(saList != null)
		{
			String sResult = "";
			
			for(String s : saList)
			{
				// Null entries appear as [null].
				if(sResult.length() > 0) sResult += ", ";
				sResult += "[" + s + "]";
			}
			
			return sResult;
		}
		
		return null;
	}
	
	/**
	 * Turn an array into a delimited string value
	 *  
	 * @param saList
	 * @param sDelimeter
	 * @return
	 */
	public static String arrayToString(String [] saList, String sDelimeter)
	{
		if(saList != null)
		{
			String sResult = "";
			
			for(String s : saList)
			{
				// The delimiter is added only after non-empty output, so a leading empty string
				// disappears: {"", "b"} gives "b".
				if(sResult.length() > 0) sResult += sDelimeter;
				sResult += s;
			}
			
			return sResult;
		}
		
		return null;
	}
	
	/**
	 * Convert a string array to something we can display in the log
	 * @param saList
	 * @return
	 */
	public static String arrayToString(ArrayList<String> saList)
	{
		if(saList != null)
		{
			String sResult = "";
			
			for(String s : saList)
			{
				if(sResult.length() > 0) sResult += ", ";
				sResult += "[" + s + "]";
			}
			
			return sResult;
		}
		
		return null;
	}
	
	/**
	 * Turn an array into a delimited string value
	 *  
	 * @param saList
	 * @param sDelimeter
	 * @return
	 */
	public static String arrayToString(ArrayList<String> saList, String sDelimeter)
	{
		if(saList != null)
		{
			String sResult = "";
			
			for(String s : saList)
			{
				if(sResult.length() > 0) sResult += sDelimeter;
				sResult += s;
			}
			
			return sResult;
		}
		
		return null;
	}
	
	/**
	 * Create a display string for a duration
	 *   
	 * @param lDuration time in milliseconds
	 * @param blnWeek
	 * @param blnDay
	 * @param blnHour
	 * @param blnMinute
	 * @param blnSecond
	 * 
	 * @return
	 */
	public static String getWeekDayHourMinuteDurationString(Context context, long lDuration, boolean blnWeek, boolean blnDay, boolean blnHour, boolean blnMinute, boolean blnSecond)
	{
		return getWeekDayHourMinuteDurationString(context, lDuration, blnWeek, blnDay, blnHour, blnMinute, blnSecond, false);
	}
	
	public static String getWeekDayHourMinuteDurationString(Context context, long lDuration, boolean blnWeek, boolean blnDay, boolean blnHour, boolean blnMinute, boolean blnSecond, boolean blnMilliseconds)
	{
		boolean blnNegative = false;
		
		// A negative duration is made positive and prefixed only when blnMilliseconds is set.
		// Otherwise every unit of a negative duration is zero or below and is skipped, so the
		// result is an empty string.
		if(lDuration < 0 && blnMilliseconds) {
			lDuration *= -1;
			blnNegative = true;
		}
		
		// Sub-second remainder: 1,500 ms gives 500 here and 1 second below.
		double nMilliseconds = (double)lDuration % 1000;
		long nSeconds = lDuration/1000;

		int nMinute = 0;
		int nHour = 0;
		int nDay = 0;
		int nWeek = 0;
		
		// The test is strictly greater than 60, so exactly 60 seconds stays as 60 seconds and uses
		// time_second_60. Example: 3,723,000 ms is 3723 s, then 62 min 3 s, then 1 h 2 min 3 s.
		if (nSeconds > 60)
		{
			nMinute = (int)(nSeconds / 60);
			nSeconds = nSeconds % 60;
		}
		
		if (nMinute >= 60)
		{
			nHour = nMinute / 60;
			
			nMinute = nMinute % 60;
		}
		
		if (nHour >= 24)
		{
			nDay = nHour / 24;
			
			nHour = nHour % 24;
		}

		if (nDay >= 7)
		{
			nWeek = nDay / 7;
			
			nDay = nDay % 7;
		}

		String sWeekDayHourMinuteDuration = null;
		String sWeek = null;
		String sDay = null;
		String sHour = null;
		String sMinute = null;
		String sSecond = null;
		String sMilliseconds = null;
		
		
		// A unit is shown only when its flag is set and its count is positive. A disabled unit's
		// amount is not carried into a smaller unit. Example: 8 days with blnWeek false shows only
		// the 1 remaining day.
		if (blnWeek && nWeek > 0)
		{			
			switch (nWeek)
			{
				case 1:
					sWeek = context.getString(R.string.time_week_1);
					break;
				case 2:
					sWeek = context.getString(R.string.time_week_2);
					break;
				case 3:
					sWeek = context.getString(R.string.time_week_3);
					break;
				case 4:
					sWeek = context.getString(R.string.time_week_4);
					break;
				case 5:
					sWeek = context.getString(R.string.time_week_5);
					break;
				default:
					sWeek = context.getString(R.string.time_week_x).replace("%d", Integer.toString(nWeek));
					break;
			}
		}
		
		if (blnDay && nDay > 0)
		{
			switch (nDay)
			{
				case 1:
					sDay = context.getString(R.string.time_day_1);
					break;
				case 2:
					sDay = context.getString(R.string.time_day_2);
					break;
				case 3:
					sDay = context.getString(R.string.time_day_3);
					break;
				case 4:
					sDay = context.getString(R.string.time_day_4);
					break;
				case 5:
					sDay = context.getString(R.string.time_day_5);
					break;
				case 6:
					sDay = context.getString(R.string.time_day_6);
					break;
				case 7:
					sDay = context.getString(R.string.time_day_7);
					break;
				case 8:
					sDay = context.getString(R.string.time_day_8);
					break;
				case 9:
					sDay = context.getString(R.string.time_day_9);
					break;
				default:
					sDay = context.getString(R.string.time_day_x).replace("%d", Integer.toString(nDay));
					break;
			}
		}
		
		if (blnHour && nHour > 0)
		{
			switch (nHour)
			{
				case 1:
					sHour = context.getString(R.string.time_hour_1);
					break;
				case 2:
					sHour = context.getString(R.string.time_hour_2);
					break;
				case 3:
					sHour = context.getString(R.string.time_hour_3);
					break;
				case 4:
					sHour = context.getString(R.string.time_hour_4);
					break;
				case 5:
					sHour = context.getString(R.string.time_hour_5);
					break;
				case 6:
					sHour = context.getString(R.string.time_hour_6);
					break;
				case 7:
					sHour = context.getString(R.string.time_hour_7);
					break;
				case 8:
					sHour = context.getString(R.string.time_hour_8);
					break;
				case 9:
					sHour = context.getString(R.string.time_hour_9);
					break;
				case 10:
					sHour = context.getString(R.string.time_hour_10);
					break;
				case 11:
					sHour = context.getString(R.string.time_hour_11);
					break;
				case 12:
					sHour = context.getString(R.string.time_hour_12);
					break;
				default:
					sHour = context.getString(R.string.time_hour_x).replace("%d", Integer.toString(nHour));
					break;
			}
		}
		
		if (blnMinute && nMinute > 0)
		{
			switch (nMinute)
			{
				case 1:
					sMinute = context.getString(R.string.time_minute_1);
					break;
				case 2:
					sMinute = context.getString(R.string.time_minute_2);
					break;
				case 3:
					sMinute = context.getString(R.string.time_minute_3);
					break;
				case 4:
					sMinute = context.getString(R.string.time_minute_4);
					break;
				case 5:
					sMinute = context.getString(R.string.time_minute_5);
					break;
				case 6:
					sMinute = context.getString(R.string.time_minute_6);
					break;
				case 7:
					sMinute = context.getString(R.string.time_minute_7);
					break;
				case 8:
					sMinute = context.getString(R.string.time_minute_8);
					break;
				case 9:
					sMinute = context.getString(R.string.time_minute_9);
					break;
				case 10:
					sMinute = context.getString(R.string.time_minute_10);
					break;
				case 15:
					sMinute = context.getString(R.string.time_minute_15);
					break;
				case 20:
					sMinute = context.getString(R.string.time_minute_20);
					break;
				case 30:
					sMinute = context.getString(R.string.time_minute_30);
					break;
				case 45:
					sMinute = context.getString(R.string.time_minute_45);
					break;
				default:
					sMinute = context.getString(R.string.time_minute_x).replace("%d", Integer.toString(nMinute));
					break;
			}
		}

		if (blnSecond && nSeconds > 0)
		{
			switch ((int)nSeconds)
			{
				case 15:
					sSecond = context.getString(R.string.time_second_15);
					break;
				case 30:
					sSecond = context.getString(R.string.time_second_30);
					break;
				case 45:
					sSecond = context.getString(R.string.time_second_45);
					break;
				case 60:
					sSecond = context.getString(R.string.time_second_60);
					break;
				default:
					sSecond = context.getString(R.string.time_second_x).replace("%d", Integer.toString((int)nSeconds));
					break;
			}
		}
		
		if(blnMilliseconds && lDuration > 0) {
			// This part is plain English text, not a string resource. It is added whenever the
			// duration is positive, even when the remainder is 0.
			sMilliseconds = (long) nMilliseconds + " milliseconds";
		}
		
		sWeekDayHourMinuteDuration = blnNegative ? "(Negative) " : "";
		
		if (sWeek != null)
		{
			if(sWeekDayHourMinuteDuration.length() > 0) sWeekDayHourMinuteDuration = sWeekDayHourMinuteDuration.concat(", ");
			
			sWeekDayHourMinuteDuration = sWeekDayHourMinuteDuration + sWeek;
		}
		
		if (sDay != null)
		{
			if(sWeekDayHourMinuteDuration.length() > 0) sWeekDayHourMinuteDuration = sWeekDayHourMinuteDuration.concat(", ");
			sWeekDayHourMinuteDuration = sWeekDayHourMinuteDuration + sDay;
		}
		
		if (sHour != null)
		{
			if(sWeekDayHourMinuteDuration.length() > 0) sWeekDayHourMinuteDuration = sWeekDayHourMinuteDuration.concat(", ");
			sWeekDayHourMinuteDuration = sWeekDayHourMinuteDuration + sHour;
		}
		
		if (sMinute != null)
		{
			if(sWeekDayHourMinuteDuration.length() > 0) sWeekDayHourMinuteDuration = sWeekDayHourMinuteDuration.concat(", ");
			sWeekDayHourMinuteDuration = sWeekDayHourMinuteDuration + sMinute;
		}

		if (sSecond != null)
		{
			if(sWeekDayHourMinuteDuration.length() > 0) sWeekDayHourMinuteDuration = sWeekDayHourMinuteDuration.concat(", ");
			sWeekDayHourMinuteDuration = sWeekDayHourMinuteDuration + sSecond;
		}

		if (sMilliseconds != null)
		{
			if(sWeekDayHourMinuteDuration.length() > 0) sWeekDayHourMinuteDuration = sWeekDayHourMinuteDuration.concat(", ");
			sWeekDayHourMinuteDuration = sWeekDayHourMinuteDuration + sMilliseconds;
		}
		
		return sWeekDayHourMinuteDuration;
	}

	/**
	 * Compare two strings and determine if they are the same
	 * 
	 * @param sLeft
	 * @param sRight
	 * @param bIgnoreCase
	 * @param bAllowNullSame Assume NULL is the same as an empty string
	 * @return
	 */
	public static boolean isStringSame(String sLeft, String sRight, boolean bIgnoreCase, boolean bAllowNullSame)
	{
		if(bAllowNullSame) {
			if(sLeft == null) sLeft = "";
			if(sRight == null) sRight = "";
		}
		
		// With bAllowNullSame false, null equals only null.
		if(sLeft == null && sRight == null) return true;
		if(sLeft == null || sRight == null) return false;
		
		if(bIgnoreCase) {
			return sLeft.equalsIgnoreCase(sRight);
		} else {
			return sLeft.equals(sRight);
		}
	}
	
	/**
	 * Convert a Drawable to a Bitmap
	 * 
	 * @param oDrawable
	 * @return
	 */
	public static Bitmap drawableToBitmap(Drawable oDrawable)
	{
		if(oDrawable instanceof BitmapDrawable) {
		    // Returns the drawable's own bitmap, so changes to it affect the drawable.
		    return ((BitmapDrawable)oDrawable).getBitmap();
		}
	
		int nHeight = oDrawable.getIntrinsicHeight();
		int nWidth = oDrawable.getIntrinsicWidth();
		
		// Drawables with no intrinsic size fall back to their current bounds. If a side is still 0
		// or less, Bitmap.createBitmap throws.
		if(nHeight <= 0) nHeight = oDrawable.getBounds().height();
		if(nWidth <= 0) nWidth = oDrawable.getBounds().width();
		
		Bitmap oBitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
		Canvas oCanvas = new Canvas(oBitmap);
		// Resets the drawable's bounds to the bitmap size as a side effect.
		oDrawable.setBounds(0, 0, oCanvas.getWidth(), oCanvas.getHeight());
		oDrawable.draw(oCanvas);

		return oBitmap;
	}

	/**
	 * Is the specified string null or empty
	 * @param s
	 * @return
	 */
	public static boolean isNullOrEmpty(String s)
	{
		return s == null || s.length() == 0;
	}
	
	/**
	 * Is the specified string null or contain whitespace only.
	 * 
	 * Whitespace includes spaces, carriage returns, tabs, etc.
	 * @param s
	 * @return
	 */
	public static boolean isNullOrWhiteSpace(String s)
	{
		return s == null || s.trim().length() == 0;
	}
	
	/**
	 * Check to see if a filename exists
	 * @param sFileName
	 * @return
	 */
	public static boolean isFile(String sFileName)
	{
		File oFile = new File(sFileName);
		
		return oFile.exists();
	}

	/**
	 * Write the contents of an input stream to a file<br>
	 * <br>
	 * Folders will be created as necessary
	 * 
	 * @param sFile The file to save the stream to
	 * @param inputStream Content we are saving, this will be closed automatically by the caller
	 * @return true if successful, false otherwise
	 */
	public static boolean streamToFile(String sFile, InputStream inputStream)
	{
		boolean bSuccessful = false;
		FileOutputStream fileOutputStream = null;
		
		try
		{
			File oFile = new File(sFile);
			File oFolder = new File(oFile.getParent());
			
			Log.d(TAG, "streamToFile(" + sFile + ") " + "File Exists: " + oFile.exists() + ", Folder Exists: " + oFolder.exists());
			
			if(oFolder.exists() == false) {
				Log.d(TAG, "streamToFile() Creating folder");

				boolean bCreateFolder = false;
				
				try
				{
					bCreateFolder = oFolder.mkdirs();
				} catch (Exception oErrorMakingFolder) {
					Log.e(TAG, "streamToFile() Failed creating folder", oErrorMakingFolder);
				}
				
				Log.d(TAG, "streamToFile() Create folder result: " + bCreateFolder);
			}
			
			// Overwrites any existing file. The caller keeps ownership of inputStream and must
			// close it; this method closes only its own output stream.
			fileOutputStream = new FileOutputStream (sFile);
			
			byte data[] = new byte[4096];
			int nRead = inputStream.read(data);
			
			while (nRead > 0)
			{
				fileOutputStream.write(data, 0, nRead);

				nRead = inputStream.read(data);
			}
			
			fileOutputStream.close();
			
			bSuccessful = true;
			
		} catch(Exception e) {
			Log.e(TAG,"streamToFile(" + sFile + ")",e);
		}

		return bSuccessful;
	}
	
	/**
	 * Move the contents of a folder to a new folder.
	 * 
	 * Destination folder will be created as necessary<br>
	 * <br>
	 * @param sSource folder to move from
	 * @param sDestination folder to move to
	 * @param bRecursive - descend into a folder if possible
	 * @return true if successful, false otherwise
	 */
	public static boolean moveFolder(String sSource, String sDestination, boolean bRecursive)
	{
		File fileSource = new File(sSource);
		File fileDestination = new File(sDestination);
		
		try
		{
			Log.d(TAG, "moveFolder(" + sSource + ", " + sDestination + ", " + bRecursive + ")");

			if(!fileSource.exists() || !fileSource.isDirectory()){
				return false;
			}
			
			if(!fileDestination.exists()) {
				fileDestination.mkdirs();
			}
			
			File [] files = fileSource.listFiles();
			
			// An empty source folder counts as failure and is not removed.
			if (files != null && files.length > 0)
			{
				for (int i = 0; i < files.length; i++)
				{
					if (!files[i].getName().equalsIgnoreCase(".") && !files[i].getName().equalsIgnoreCase(".."))
					{
						// Results of nested moves are not checked, so true only means this level
						// was processed.
						if (files[i].isDirectory())
						{
							if (bRecursive)
								moveFolder(files[i].getPath(), sDestination + "/" + files[i].getName(), bRecursive);
						} else {
							// A source file is deleted only after its copy reported success; files
							// whose copy failed stay in the source.
							if (copyFile(files[i].getPath(), sDestination + "/" + files[i].getName(), true))
								files[i].delete();
						}
					}
				}
				
				// This delete only succeeds if the directory is empty
				fileSource.delete();
				
				return true;
			} else {
				Log.d(TAG, "moveFolder() failed, no files available");
				
				return false;
			}
		}catch(Exception e){
			Log.e(TAG,"moveFolder()",e);
			return false;
		}
	}
	
	public static String [] addToArray(String [] sa, String s)
	{
		// Always returns a new array; a null or empty input gives a one-element array.
		if(sa == null || sa.length == 0) return new String [] {s};
		
		String [] sNew = new String[sa.length + 1];
		
		int i = 0;
		
		for(; i<sa.length; i++) {
			sNew[i] = sa[i];
		}
		
		sNew[i] = s;
		
		return sNew;
	}
	
	/**
	 * Return the file extension for a specific filename
	 * 
	 * @param s
	 * @return The file extension or null on error
	 */
	public static String getFileExtension(String s)
	{
		String sExt = null;
		
		if(s != null && s.length() != 0)
		{
			// The last dot anywhere in the path is used. archive.tar.gz gives gz, name. gives an
			// empty string, and no dot gives null. A dot only in a directory name returns the rest
			// of the path after it.
			int n = s.lastIndexOf(".");
			
			if(n >= 0) sExt = s.substring(n+1);
		}
		
		return sExt;
	}
	
	/**
	 * Replace the file extension in an existing filename
	 * 
	 * @param s
	 * @param sExt A null extension is treated as empty
	 * @return
	 */
	public static String replaceFileExtension(String s, String sExt)
	{
		if(s != null && s.length() != 0)
		{
			if(sExt == null) sExt = "";
			
			int n = s.lastIndexOf(".");
			
			// Example: a.txt with csv gives a.csv, and a with csv gives a.csv. A null extension
			// leaves a trailing dot.
			if(n >= 0) return s.substring(0, n+1) + sExt;
			else return s + "." + sExt;
		}
		
		return null;
	}
	
	/**
	 * Remove all text before the delimiter token, including the token
	 * @param sText
	 * @param sToken
	 * @return
	 */
	public static String removeFirstToken(String sText, String sToken)
	{
		if (isNullOrEmpty(sText) || isNullOrEmpty(sToken))
			return sText;
		
		int iIndex = sText.indexOf(sToken);
		
		// Text without the token yields an empty string, not the original.
		if (iIndex >= 0)
			return sText.substring(iIndex + sToken.length());
		else
			return "";
	}
	
	/**
	 * Return all text before the delimiter token
	 * @param sText
	 * @param sToken
	 * @return
	 */
	public static String firstToken(String sText, String sToken)
	{
		// Empty text gives null, unlike removeFirstToken, which returns it unchanged.
		if (isNullOrEmpty(sText))
			return null;
		
		if (isNullOrEmpty(sToken))
			return sText;
		
		int iIndex = sText.indexOf(sToken);
		
		if (iIndex >= 0)
			return sText.substring(0, iIndex);
		else
			return sText;
	}
	
	/**
	 * 	Convert a File Size in bytes to formatted text
	 * 
	 * @param nSize
	 * @return
	 */
	public static String fileSizeToString(long nSize)
	{
		String [] saNames = new String [] {"B", "KB", "MB", "GB"};

		int n = 0;
		
		// Integer division truncates, and GB is the largest unit. Example: 1536 gives 1 KB and 5
		// TB gives 5120 GB.
		while(nSize >= 1024 && n < 3)
		{
			nSize /= 1024;
			
			n++;
		}
		
		return Long.toString(nSize) + " " + saNames[n];
	}
	
	public static boolean isSameDay(Calendar calOne, Calendar calTwo)
	{
		if(calOne.get(Calendar.YEAR) == calTwo.get(Calendar.YEAR) && 
				calOne.get(Calendar.MONTH) == calTwo.get(Calendar.MONTH) &&
				calOne.get(Calendar.DATE) == calTwo.get(Calendar.DATE)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Is the date the same
	 *   
	 * @param lMsOne
	 * @param lMsTwo
	 * @param bTryUseUTC
	 * @return
	 */
	public static boolean isSameDay(long lMsOne, long lMsTwo, boolean bTryUseUTC)
	{
		Calendar calOne = Calendar.getInstance();
		Calendar calTwo = Calendar.getInstance();
		
		calOne.setTimeInMillis(lMsOne);
		calTwo.setTimeInMillis(lMsTwo);
		
		// Without bTryUseUTC, both values are compared in the device zone.
		if (bTryUseUTC)
		{
			calOne.setTimeZone(TimeZone.getTimeZone("UTC"));
			calTwo.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		
		if(calOne.get(Calendar.YEAR) == calTwo.get(Calendar.YEAR) && 
				calOne.get(Calendar.MONTH) == calTwo.get(Calendar.MONTH) &&
				calOne.get(Calendar.DATE) == calTwo.get(Calendar.DATE)) {
			return true;
		}
		
		return false;
	}

	/**
	 * 	This function will trim blank spaces and a leading comma.
	 * 
	 * @param sValue
	 * @return
	 */
	public static String trimWhitespaceOrComma(String sValue)
	{	
		if(sValue == null) return sValue;
		
		String sWorking = sValue.trim();
		String sResult;
		
		
		// Only one leading comma is removed, so ",,a" becomes ",a".
		if(sWorking.startsWith(","))
			sResult = sWorking.substring(1).trim();	// remove the comma and any nearby trailing whitespace. 
		else
			sResult = sWorking;
		
		
		return sResult;
	} //trimWhitespaceOrComma()

	/**
	 * A simple function, tests whether the view is within the view-rectangle of a scrollView
	 * 
	 * @param scrollView
	 * @param view
	 * @return true if visible
	 */
	public static boolean isViewVisible(ScrollView scrollView, View view)
	{
		if (scrollView != null && view != null)
		{
			Rect scrollBounds = new Rect();
			scrollView.getHitRect(scrollBounds);
			
			if(view.getLocalVisibleRect(scrollBounds)) return true;
		}
		
		return false;
	}

	/**
	 * Grant group read/write permissions on a file (SDK 26 and later).
	 *
	 * @param sFileName full path to the file to modify
	 */
	public static void grantReadWritePermissions(String sFileName)
	{
		// java.nio.file is available only from API 26, so older devices do nothing.
		if (Build.VERSION.SDK_INT >= 26)
			grantReadWritePermissions26(sFileName);
	}

	/**
	 * Grant group read/write permissions on a file.
	 *
	 * @param sFileName full path to the file to modify
	 */
	private static void grantReadWritePermissions26(String sFileName)
	{
		try
		{
			File oFile = new File(sFileName);
			Path oPath = oFile.toPath();
			boolean bFileUpdated = false;
			Set<PosixFilePermission>  attr = Files.getPosixFilePermissions(oPath);

			if (!attr.contains(PosixFilePermission.GROUP_READ))
			{
				attr.add(PosixFilePermission.GROUP_READ);
				bFileUpdated = true;
			}

			if (!attr.contains(PosixFilePermission.GROUP_WRITE))
			{
				attr.add(PosixFilePermission.GROUP_WRITE);
				bFileUpdated = true;
			}

			// Existing bits are kept and permissions are only added. The file is written only when
			// one was missing.
			if (bFileUpdated)
			{
				Log.d(TAG, "grantReadWritePermissions() updating db permissions");
				Files.setPosixFilePermissions(oFile.toPath(), attr);
			}
			else
			{
				Log.d(TAG, "grantReadWritePermissions() permission updates not needed");
			}
		} catch (Exception e) {
			Log.e(TAG, "grantReadWritePermissions()", e);
		}

		return;
	}

	/**
	 * functions that attempts to disern
	 * a 'link' from the arg based on basic html/barbones content
	 *
	 * @param texti
	 * @return whether is looks like text I think is a link
	 */
	public static boolean isURL(String texti)
	{
		if(texti == null || texti.length() == 0) return false;

		String text = texti.toLowerCase();

		// Loose substring test: any text containing .com, including a word such as .company,
		// counts.
		return text.contains("www.") || text.contains("http:") || text.contains("https:") || text.contains(".com");
	}

	/**
	 * Check to see if a character is a letter -- this does not
	 * include spaces, tabs, numbers, punctuation marks, currency symbols, etc.
	 *
	 * @param c The character to check
	 * @return true if it is a letter, false otherwise
	 */
	public static boolean isLetter(char c)
	{
		// ASCII letters only; accented and other non-Latin letters return false.
		if(c >= 'a' && c <= 'z') return true;
		if(c >= 'A' && c <= 'Z') return true;

		return false;
	}

	/**
	 * Determine if the character is a number
	 * 
	 * @param ch Character to check
	 * @return true if it is a number, false otherwise
	 */
	public static boolean isNumber(char ch)
	{
    	switch(ch)
    	{
    		case '0':
    		case '1':
    		case '2':
    		case '3':
    		case '4':
    		case '5':
    		case '6':
    		case '7':
    		case '8':
    		case '9':
    			return true;
    	}
	
		return false;
	}
	
	/**
	 * Helper Class Used to Make a Spinner
	 */
	public static class DjoSpinner extends Spinner {
		/**
		 * The spinner's own adapter holds these name and id pairs, and the name is the displayed
		 * text.
		 */
		private static class Option {
			public String m_sName;
			public long m_lId;
			
			@Override public String toString() {
				return m_sName;
			}
			
			public Option(String sName, long lId) {
				m_sName = sName;
				m_lId = lId;
			}
		}
		
		private ArrayAdapter<Option> m_adapter = null;

		public DjoSpinner(Context context) {
			super(context);
			m_adapter = new ArrayAdapter<DjoSpinner.Option>(context, R.layout.utility_spinner_item);
			m_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			setAdapter(m_adapter);
		}
		
		/**
		 * Add an option to the spinner
		 * @param sName
		 * @param lId
		 */
		public void addOption(String sName, long lId) {
			m_adapter.add(new Option(sName, lId));
		}
		
		/**
		 * Set the option based on it's id number
		 * @param lId
		 */
		public void setOption(long lId) {
			// Loop through the items
			int nCount = getCount();
			
			for(int i = 0; i < nCount; i++) {
				Option opt = (Option) getItemAtPosition(i);
				
				// No match leaves the current selection unchanged.
				if(opt.m_lId == lId) {
					setSelection(i);
					
					break;
				}
			}
		}
		
		/**
		 * Get the id of the currently selected item
		 * @return
		 */
		public long getSelectedItemLong() {
			// Requires a selected option; an empty spinner has none.
			return ((Option) getSelectedItem()).m_lId;
		}
		
		/**
		 * Get the int id of the currently selected item
		 * @return
		 */
		public int getSelectedItemInt() {
			return (int) getSelectedItemLong();
		}
	}
}
