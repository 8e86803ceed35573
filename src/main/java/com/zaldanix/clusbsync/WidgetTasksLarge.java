/*
 * Subclass of WidgetTodayLarge that returns true from isTasksWidget, with its own log tag and
 * display-size key. updateWidget sends an explicit REFRESH broadcast to this class.
 */
package com.zaldanix.clusbsync;

import android.content.Context;
import android.content.Intent;

public class WidgetTasksLarge extends WidgetTodayLarge
{
    public static           String TAG                    = "WidgetTasksLarge";
    public static final    String PREF_KEY_DISPLAY_SIZE = "widgetTasksLargeDisplaySize";
    
    public static void updateWidget(Context context)
    {
        Intent intent = new Intent();
        intent.setClass(context, WidgetTasksLarge.class);
        intent.setAction("REFRESH");
        context.sendBroadcast(intent);
    }

    @Override
    protected boolean isTasksWidget() { return true; }
}
