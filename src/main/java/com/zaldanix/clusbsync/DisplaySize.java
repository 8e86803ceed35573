package com.zaldanix.clusbsync;

import android.content.Context;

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
