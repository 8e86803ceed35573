package com.zaldanix.clusbsync;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.zaldanix.clusbsync.controls.CategoryLineDrawable;
import com.zaldanix.clusbsync.database.CL_Tables;
import com.zaldanix.clusbsync.database.Categories;
import com.zaldanix.clusbsync.database.ClSqlDatabase;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * Static helpers shared by the home screen widgets: refresh, per-widget settings, sizing and
 * category strip bitmaps.
 */
public class WidgetHelper 
{
    /// Used for debugging
	public static final String TAG = "WidgetHelper";
	
	public static final String PREF_WIDGET_WIDTH = "widgetWidth";
	public static final String PREF_WIDGET_HEIGHT = "widgetHeight";

	public static void updateWidgets(Context context)
	{
		updateWidgets(context, true);
	}
	
	/** Rebuild the table and update all widgets. */
	public static void updateWidgets(Context context, boolean bRebuildOurCalendarTable)
	{
		try
		{
			Log.d(TAG, "updateWidgets() START");
			// Stamped even when no widgets exist, so verifyUpdateWidgets waits another 15 minutes
			// before trying again.
			App.setPrefLong("widgetLastUpdate", System.currentTimeMillis());
			int iWidgetCount = getActiveWidgetCount(context);
			Log.d(TAG, "Widget Count: " + iWidgetCount);
			if(iWidgetCount <= 0)
			{
				Log.d(TAG, "updateWidgets() END - No widgets running");
				return;
			}
			
			// Skipped when the database is not open. The table spans the month view's visible
			// days, from the first to the last shown for the configured first day of week.
			if(App.DB != null && bRebuildOurCalendarTable)
			{
				Calendar calendar = Calendar.getInstance();
				int iDayOfWeek = (int)App.getPrefLong(context, "firstDayOfWeek");
				App.DB.buildInternalTable(WidgetMonthView.getFirstDayInView(calendar, iDayOfWeek).getTimeInMillis(), WidgetMonthView.getLastDayInView(calendar, iDayOfWeek).getTimeInMillis() );
			}
				
			// The small today widget is told to reload its data before the update calls below run.
			WidgetTodaySmall.refreshDataNextUpdate(context);		
			WidgetTodayLarge.updateWidget(context, false);
			WidgetTodaySmall.updateWidget(context, false);
			WidgetMonthView.updateWidget(context, false);
			WidgetTasksLarge.updateWidget(context);
			WidgetContactsLarge.updateWidget(context);
			WidgetMemosLarge.updateWidget(context);
			Log.d(TAG, "updateWidgets() END");
		}
        catch (Exception ex) 
        {
        	Log.e(TAG, "updateWidgets()", ex);
        }
	}
	
	/**
	 * Check to see if the settings for the widget have changed.
	 * 
	 * @param contentValuesOld
	 * @param contentValuesNew
	 * @return True if they have changed
	 */
	public static boolean isWidgetSettingsChanged(ContentValues contentValuesOld, ContentValues contentValuesNew)
	{
		// A missing set on either side counts as unchanged.
		if(contentValuesOld == null)
			return(false);
		
		if(contentValuesNew == null)
			return(false);
		
		try
		{
			// Only keys in the new set are compared; a key present only in the old set is not a
			// change. A null paired with a non-null value is a change. On an exception the result
			// is false.
			for(String strKey : contentValuesNew.keySet())
			{
				Object objectNew = contentValuesNew.get(strKey);
				Object objectOld = contentValuesOld.get(strKey);
				if(objectNew == null && objectOld == null)
					continue;
	
				if(objectNew != null && objectOld != null && objectNew.equals(objectOld) == true)
					continue;
				
				// These values are not the same, so the entire set has changed
				return(true);
			}
		}
        catch (Exception ex) 
        {
        	Log.e(TAG, "isWidgetSettingsChanged()", ex);        	
        }
        
		return(false);
	}
	
	/** Load the category color and start creating the bitmap.
	 *  @param iSize 0=auto; 1=small; 2=medium; 3=large
	 */
	protected static Bitmap getCategoryLineBitmap(Context context, String strCategory, Hashtable<String, ClSqlDatabase.CategoryInfo> categoryTable, DisplayMetrics displayMetrics, int iSize)
	{
    	CategoryLineDrawable drawableCategoryLine = new CategoryLineDrawable(context);
	
	    // use the default size if auto selected
        if(iSize == 0)
    	{
    		// Auto becomes 22, which is outside 1-3, so getCategorySizeDP falls to its default of
    		// 18 and the V4 path uses 12dp. At density 2.0 the legacy path gives a 24 by 36 pixel
    		// strip.
    		iSize = 22;
    	}

        int iCategorySizePixels = 0;
        int iMargin = 0;
        if(App.useInterfaceV4OrHigher(context))
        {
        	if(iSize == 2)
        	{
                iCategorySizePixels = (int)(24.0f * displayMetrics.density);
                iMargin = (int)(24.0f * displayMetrics.density);        		
        	}
            else
            {
                iCategorySizePixels = (int)(12.0f * displayMetrics.density);
                iMargin = (int)(12.0f * displayMetrics.density);
            }
        }
        else
        {
            iCategorySizePixels = (int)(12.0f * displayMetrics.density);
            iMargin = (int)(getCategorySizeDP(iSize) * displayMetrics.density);
        }
            
        if(displayMetrics == null)
        	return(null);

    	// Set the bounds that we will draw in
    	drawableCategoryLine.setBounds(0, 0, iCategorySizePixels, iMargin);
    	    	
    	if(categoryTable != null)
    	{
	    	// Now load the categories and add them to the drawable
	    	String[] strCategoryArray = null;
	    	if(strCategory != null && strCategory.length() > 0)
	    		strCategoryArray = CL_Tables.listToArray(Categories.getNormalizedCategoryList(strCategory), ";");
	    	if(strCategoryArray != null && strCategoryArray.length > 0)
	    	{
	    		ClSqlDatabase.CategoryInfo categoryInfo = null;
				for(String strEntry : strCategoryArray)
				{
					// Lookups are upper-cased, so the table must be keyed in upper case. Unknown
					// categories add no color.
					if(categoryTable.containsKey(strEntry.toUpperCase()))
					{
						categoryInfo = categoryTable.get(strEntry.toUpperCase());
						if(categoryInfo != null)
							drawableCategoryLine.addColor(categoryInfo.m_iColor);
					}
				}
	    	}
	    	else
	    	{
	    		// Get the category information, falling back to a default color if not set
	    		ClSqlDatabase.CategoryInfo categoryInfo = categoryTable.get("");
	    		if(categoryInfo != null)
	    			drawableCategoryLine.addColor(categoryInfo.m_iColor);
	    		else
	    			drawableCategoryLine.addColor(Categories.getColorByIndex(10));
	    	}
    	}
    	
    	// Now create the bitmap
    	return(Utility.drawableToBitmap(drawableCategoryLine));
	}
	
	/** Get the fully qualified category names, converting - to localized none. */
	public static String getCategoryDisplayName(Context context, String strCategories)
	{
		// Null, empty or "*" means all categories.
		if(strCategories == null || strCategories.length() == 0 || strCategories.equalsIgnoreCase("*")) 
			return(context.getString(R.string.all_categories));
		
		String[] arrayStrCategory = Utility.splitString(strCategories, ";");
		String strReturn = "";
		for(String strEntry : arrayStrCategory) 
		{
			if(strReturn.length() > 0)
				strReturn += ", ";

			// "-" becomes the localized no-category text and entries are joined with ", ", so
			// "Work;-" shows as "Work, " plus that text.
			if(strEntry.equalsIgnoreCase("-")) 
				strReturn += context.getString(R.string.no_category);
			else
				strReturn += strEntry;
		}
		return(strReturn);
	}
	
	/** Save general widget preferences. */
	public static void setWidgetPref(Context context, int iWidgetId, String strField, long lValue )
	{
		// Keys are the field, "_", then the widget id, for example widgetWidth_12.
		App.setLocalSetting(context, strField + "_" + Integer.toString(iWidgetId), lValue);
	}
	public static long getWidgetPrefLong(Context context, int iWidgetId, String strField )
	{
		return getWidgetPrefLong(context, iWidgetId, strField, 0L);
	}
	public static long getWidgetPrefLong(Context context, int iWidgetId, String strField, long lDefaultValue )
	{
		return(App.getLocalSetting(context, strField + "_" + Integer.toString(iWidgetId), lDefaultValue));
	}
	
	public static int getWidgetWidthInSquares(Context context, int iAppWidgetId)
	{
		int iWidthBlocks = 0;

		long lWidth = WidgetHelper.getWidgetPrefLong(context, iAppWidgetId, PREF_WIDGET_WIDTH);
		// Converts the stored width to 70-unit cells, rounding up from 40 into the next cell: 110
		// gives 2, 109 gives 1, and an unset value of 0 gives 0.
		iWidthBlocks = (int)((lWidth + 30L) / 70L);
		
		return(iWidthBlocks);
	}
	
	public static int getWidgetHeightInSquares(Context context, int iAppWidgetId)
	{
		int iHeightBlocks = 0;

		long lHeight = WidgetHelper.getWidgetPrefLong(context, iAppWidgetId, PREF_WIDGET_HEIGHT);
		// Same cell rounding as the width.
		iHeightBlocks = (int)((lHeight + 30L) / 70L);
		
		return(iHeightBlocks);
	}
	
	/** Get a count of the number of active widgets. */
	public static int getActiveWidgetCount(Context context) 
	{
        // Get details of the currently installed providers...
		int iCount = 0;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if(appWidgetManager != null)
        {
        	// The total covers all six widget providers; any one running is enough to trigger
        	// updates.
        	iCount += getActiveWidgetCount(context, appWidgetManager, WidgetContactsLarge.class);
	        iCount += getActiveWidgetCount(context, appWidgetManager, WidgetMemosLarge.class);
	        iCount += getActiveWidgetCount(context, appWidgetManager, WidgetMonthView.class);
	        iCount += getActiveWidgetCount(context, appWidgetManager, WidgetTasksLarge.class);
	        iCount += getActiveWidgetCount(context, appWidgetManager, WidgetTodayLarge.class);
	        iCount += getActiveWidgetCount(context, appWidgetManager, WidgetTodaySmall.class);
        }

        return(iCount);
    }  
	
	/** Get the count for the given class. */
	private static int getActiveWidgetCount(Context context, AppWidgetManager appWidgetManager, Class<?> widgetClass)
	{
		// Get a list of all active items for this class
        int[] arrayIAppWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, widgetClass));
        
        // A null ID array counts as zero widgets.
        if(arrayIAppWidgetIds != null)
        	return(arrayIAppWidgetIds.length);
        return(0);
	}
	
	/**
	 * Update all widgets it hasn't been updated within the last 15 minutes
	 * @param context App context
	 */
	public static void verifyUpdateWidgets(Context context)
	{
		long lLastUpdate = App.getPrefLong(context, "widgetLastUpdate");
		
	    // 900000 ms is 15 minutes since the last stamped update.
	    if(lLastUpdate + 900000L < System.currentTimeMillis())
	    {
			Log.d(TAG, "verifyUpdateWidgets() running update");
			updateWidgets(context, true);
	    }
	}
	
	/** Returns the size in DP. 
	 * @param iSize 1=small; 2=medium; 3=large */
	protected static int getCategorySizeDP(int iSize)
	{
        // Size 3 maps to the smallest value here; any value outside 1-3, including the auto size
        // 22, gives 18.
        switch(iSize)
        {
        case 1:
        default:
        	return(18);
        
        case 2:
        	return(22);

        case 3:
        	return(15);
        }
	}

	/** Returns the size in SP. 
	 * @param iSize 1=small text; 2=medium text; 3=large text */
	protected static int getHeaderSizeSP(int iSize)
	{
        switch(iSize)
        {
        case 1:
        	return(15);
        
        case 2:
        	return(18);

        case 3:
        	return(12);

        // Any size outside 1-3 gives 18.
        default:
        	return(18);
        }
	}
	
	/** Returns the size in SP. 
	 * @param iSize 1=small text 13; 2=medium text 16; 3=large text 10 */
	protected static int getEntrySizeSP(int iSize)
	{
        switch(iSize)
        {
        case 1:
        	return(13);
        
        case 2:
        	return(16);

        case 3:
        	return(10);

        // Any size outside 1-3 gives 18.
        default:
        	return(18);
        }
	}
	
	/** Returns the size in SP. 
	 * @param iSize 1=small text; 2=medium text; 3=large text */
	protected static int getEntrySizeContactsSP(int iSize)
	{
        switch(iSize)
        {
        case 1:
        	return(16);
        
        case 2:
        	return(20);

        case 3:
        	return(13);

        // Any size outside 1-3 gives 18.
        default:
        	return(18);
        }
	}
	
	/** Returns the size in SP. 
	 * @param iSize 1=small text 10; 2=medium text 12; 3=large text 8 */
	protected static int getEntrySizeLine2SP(int iSize)
	{
        switch(iSize)
        {
        case 1:
        	return(10);
        
        case 2:
        	return(12);

        case 3:
        	return(8);

        // Any size outside 1-3 gives 18.
        default:
        	return(18);
        }
	}
}
