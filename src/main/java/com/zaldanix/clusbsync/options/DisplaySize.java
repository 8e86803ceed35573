package com.zaldanix.clusbsync.options;

import android.content.Context;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;

/**
 * Class for converting a DisplaySize number into a readable string.
 *
 */
public class DisplaySize 
{
    public static final int DISPLAYSIZE_NONE        = 0;
    public static final int DISPLAYSIZE_BUSINESS    = 1;
    public static final int DISPLAYSIZE_DELIGHTFUL  = 2;
    /**
     * The default is an alias of DISPLAYSIZE_DELIGHTFUL, value 2.
     */
    public static final int DISPLAYSIZE_DEFAULT     = DISPLAYSIZE_DELIGHTFUL;
    public static final int DISPLAYSIZE_TYPEA       = 3;
    
    /**
     * Returns the constant's name of iDisplaySize, for the log
     * 
     * @param iDisplaySize      the iDisplaySize number
     * @return the name of iDisplaySize, or its number when it has none
     */
    public static String getLogName(int iDisplaySize)
    {
        switch (iDisplaySize)
        {
            case DISPLAYSIZE_NONE:
                return "DISPLAYSIZE_NONE";
            case DISPLAYSIZE_BUSINESS:
                return "DISPLAYSIZE_BUSINESS";
            case DISPLAYSIZE_DELIGHTFUL:
                return "DISPLAYSIZE_DELIGHTFUL";
            case DISPLAYSIZE_TYPEA:
                return "DISPLAYSIZE_TYPEA";
        }
        
        return Integer.toString(iDisplaySize);
    }
    
    /**
     * Returns the string for the proper display size
     * 
     * @param context           context for configuring the string
     * @param iDisplaySize      the iDisplaySize number
     * @return the string representation of iDisplaySize
     */
    public static String getDisplaySizeName(Context context, int iDisplaySize)
    {
        // Interface V4 and later name the sizes medium, large and small. Older interfaces use the
        // named styles.
        boolean useInterfaceV4OrHigher = App.useInterfaceV4OrHigher(context);
        String sDisplaySizeName = null;
        
        if (useInterfaceV4OrHigher)
        {
            // DISPLAYSIZE_NONE and any unlisted value match no case, so the method returns null.
            switch (iDisplaySize)
            {
                case DISPLAYSIZE_BUSINESS:
                    // BUSINESS is shown as medium, DELIGHTFUL as large and TYPEA as small.
                    sDisplaySizeName = context.getString(R.string.option_showmedium);
                    break;
                case DISPLAYSIZE_DELIGHTFUL:
                    sDisplaySizeName = context.getString(R.string.option_showlarge);
                    break;
                case DISPLAYSIZE_TYPEA:
                    sDisplaySizeName = context.getString(R.string.option_showsmall);
                    break;                
            }
        }
        else
        {
            switch (iDisplaySize)
            {
                case DISPLAYSIZE_BUSINESS:
                    sDisplaySizeName = context.getString(R.string.option_showbusiness);
                    break;
                case DISPLAYSIZE_DELIGHTFUL:
                    sDisplaySizeName = context.getString(R.string.option_showdelightful);
                    break;
                case DISPLAYSIZE_TYPEA:
                    sDisplaySizeName = context.getString(R.string.option_showtypea);
                    break;                
            }
        }
        
        return sDisplaySizeName;
    }
}
