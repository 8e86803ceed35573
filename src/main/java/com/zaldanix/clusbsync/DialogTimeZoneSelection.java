/*
 * Lets the user pick a time zone from a spinner and reports the picked ID together with whether OK
 * was pressed. The caller sets the starting ID with setTimeZone before showing, then reads
 * getTimeZone and getResult after dismissal. onCreate calls loadTimeZones once at once and again
 * when TimeZoneEntry.ThreadGetAll reports back; each call, if an ID is set, posts building the
 * spinner adapter and selecting that ID to the Handler. Each spinner selection overwrites the
 * stored ID, so getTimeZone returns the last selection even after Cancel.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.ArrayList;

public class DialogTimeZoneSelection extends Dialog 
{
    // Debugging
    public static final String TAG = "DialogTimeZoneSelection";

    /**
     * Holds the caller's starting ID, then whatever the spinner last selected.
     */
    private String m_sTimeZone = null;
    private Handler m_cHandler = null;
    /**
     * Only OK sets this to true; Cancel sets false, and dismissing any other way leaves the last
     * value.
     */
    private boolean m_bResult = false;

    public DialogTimeZoneSelection(Context context) 
    {
        super(context);
    }

    public DialogTimeZoneSelection(Context context, int theme) 
    {
        super(context, theme);
    }

    public DialogTimeZoneSelection(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) 
    {
        super(context, cancelable, cancelListener);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate()");

        // Created before loadTimeZones is first called below, because that method posts to it.
        m_cHandler = new Handler();
        
        setContentView(R.layout.dialog_timezoneselection);

        setTitle(getContext().getString(R.string.app_name));
        
        Spinner spinnerTimeZones = (Spinner)findViewById(R.id.spinnerTimeZones);

        // Load the current time zone into the spinner
        loadTimeZones(null);
        
        // The entries passed back are not used; the callback only triggers a second adapter build
        // on the handler's thread.
        TimeZoneEntry.ThreadGetAll(getContext(), new TimeZoneEntry.TimeZoneGetAllListener() 
        {
            /**
             * Called when the time zones have been loaded.
             */
            public void onComplete(TimeZoneEntry[] entrys) 
            {
                loadTimeZones(entrys);
            }
        });
        
        spinnerTimeZones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // Remember the selected time zone
                TimeZoneEntry oTimeZone = (TimeZoneEntry)parent.getItemAtPosition(pos);
                // Runs for the first selection the spinner reports too, not just for user picks.
                onTimeZoneSelected(oTimeZone);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

        findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
                onOK();
            }
        });

        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                onCancel();
            }
        });
    }

    @Override
    protected void onStart() 
    {
        super.onStart();
        
        // Reselects the stored ID each time the dialog starts.
        loadData();
    }
    
    @Override
    protected void onStop() 
    {
        super.onStop();
        
        saveData();
    }

    protected void loadData()
    {
        // For when we start the dialog we need to load in the data
        if (m_sTimeZone != null && m_sTimeZone.length() > 0)
        {
            TimeZoneEntry.setTimeZone((Spinner)findViewById(R.id.spinnerTimeZones), m_sTimeZone);
        }
    }
    
    protected void saveData()
    {
    }
    
    /**
     * Set the Time Zone ID string
     * @param sTimeZone
     */
    public void setTimeZone(String sTimeZone)
    {
        Log.d(TAG, "setTimeZone(" + sTimeZone + ")");
        m_sTimeZone = sTimeZone;
    }
    
    /**
     * Get the TimeZone ID string
     * @return
     */
    public String getTimeZone()
    {
        return m_sTimeZone;
    }

    /**
     * Loads the time zones
     * @param oTimeZones
     */
    protected void loadTimeZones(TimeZoneEntry[] oTimeZones)
    {
        // Any exception while scheduling is logged and swallowed, leaving the spinner unchanged.
        try
        {
            Log.d(TAG, "loadTimeZones() (TimeZone = " + m_sTimeZone + ")");

            // See if we even need to bother doing anything
            if (m_sTimeZone != null && m_sTimeZone.length() > 0)
            {
                // With no ID set, no adapter is built at all.
                m_cHandler.post(new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        Spinner spinnerTimeZones = (Spinner)findViewById(R.id.spinnerTimeZones);

                        // The current ID is the only entry in the list given to the adapter.
                        ArrayList<String> oIgnoredIDs = new ArrayList<String>();
                        
                        // Pass the current time zone to the adapter
                        if (m_sTimeZone != null && m_sTimeZone.length() > 0)
                            oIgnoredIDs.add(m_sTimeZone);
                        
                        spinnerTimeZones.setAdapter(new TimeZoneEntry.TimeZoneSpinnerAdapter(getContext(), false, oIgnoredIDs));

                        // Selection happens after setAdapter, because the spinner needs its
                        // entries first.
                        TimeZoneEntry.setTimeZone((Spinner)findViewById(R.id.spinnerTimeZones), m_sTimeZone);
                    }
                });
            }            
        }
        catch (Exception ex)
        {
            Log.e(TAG, "loadTimeZones()", ex);
        }
    }
    
    protected void onTimeZoneSelected(TimeZoneEntry oTimeZone)
    {
        // Only the ID is kept, overwriting the previous one.
        m_sTimeZone = oTimeZone.m_sTimeZoneID;
    }
    
    protected void onOK()
    {
        m_bResult = true;
        dismiss();
    }
    
    protected void onCancel()
    {
        m_bResult = false;
        dismiss();
    }
    
    /**
     * Returns if the user pressed OK or Cancel.
     * @return
     */
    public boolean getResult()
    {
        return m_bResult;
    }
}
