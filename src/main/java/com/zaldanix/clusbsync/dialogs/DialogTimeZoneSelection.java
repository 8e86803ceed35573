/*
 * Dialog for choosing a time zone from a spinner. A zone preset with setTimeZone is shown and
 * selected when the dialog is created and again on each start, and TimeZoneEntry.ThreadGetAll is
 * started in the background with loadTimeZones as its completion handler. Spinner selections
 * overwrite m_sTimeZone, so after dismissal getTimeZone returns the last selected zone and
 * getResult reports whether OK was pressed.
 */
package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TimeZoneEntry;

import java.util.ArrayList;

public class DialogTimeZoneSelection extends Dialog
{
  public static final String TAG = "DialogTimeZoneSelection";  
  
  private String       m_sTimeZone                    = null;
  private Handler      m_cHandler                     = null; 
  /**
   * True only after OK; Cancel sets it false, and it starts false.
   */
  private boolean      m_bResult                      = false;

  public DialogTimeZoneSelection(Context context) 
  {
    super(context); 
  }

  public DialogTimeZoneSelection(Context context, int theme) 
  {
    super(context, theme);
  }

  public DialogTimeZoneSelection(Context context, boolean cancelable, OnCancelListener cancelListener) 
  {    
    super(context, cancelable, cancelListener);
  }

  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    Log.d(TAG, "onCreate()");
   
    m_cHandler = new Handler();
    
    setContentView(R.layout.dialog_timezoneselection);
    setTitle(getContext().getString(R.string.app_name));
    
    Spinner cSpinner = (Spinner)findViewById(R.id.spinnerTimeZones);
    // Fills the spinner with the preset zone right away, before the background lookup returns.
    loadTimeZones(null); 
        
// Long running query that populates the list when we get the results
    TimeZoneEntry.ThreadGetAll(getContext(), new TimeZoneEntry.TimeZoneGetAllListener() 
    {
      @Override
      public void onComplete(TimeZoneEntry[] cResults) 
      {
        // May run off the UI thread; loadTimeZones posts its spinner work to m_cHandler for that
        // reason.
        loadTimeZones(cResults); 
      }
    });
    
    cSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
    {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
      {
        TimeZoneEntry cEntry = (TimeZoneEntry)parent.getItemAtPosition(position);
        // Keeps m_sTimeZone in step with the spinner, including selections made in code by
        // TimeZoneEntry.setTimeZone.
        onTimeZoneSelected(cEntry);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) 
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

    loadData();
  }
 
  @Override
  protected void onStop() 
  {
    super.onStop();

    saveData();
  }
 
  /**
   * Runs on each start and re-selects the stored zone in the spinner; nothing happens when none is
   * set.
   */
  protected void loadData() 
  {
    if (m_sTimeZone != null && m_sTimeZone.length() > 0)
      TimeZoneEntry.setTimeZone((Spinner)findViewById(R.id.spinnerTimeZones), m_sTimeZone);
  }
  
  protected void saveData() 
  {
  }
  
  public void setTimeZone(String sTimeZone)
  {
    Log.d(TAG, "setTimeZone(" + sTimeZone + ")");
    m_sTimeZone = sTimeZone;
  }
  
  public String getTimeZone()
  {
    return m_sTimeZone;
  }

  /**
   * Called when the time zone list has been loaded.
   */
  protected void loadTimeZones(TimeZoneEntry[] cResults) 
  {
    // When a zone is set, the spinner gets a one-entry adapter holding just that zone, which is
    // then selected; with no zone the spinner is left as it is. Exceptions are logged, not thrown.
    try
    {
      Log.d(TAG, "loadTimeZones() (TimeZone = " + m_sTimeZone + ")");   
      if (m_sTimeZone != null && m_sTimeZone.length() > 0)     
      {
        m_cHandler.post(new Runnable()
        {
          @Override
          public void run() 
          {
            Spinner cSpinner = (Spinner)findViewById(R.id.spinnerTimeZones);
            ArrayList<String> arrayTimeZones = new ArrayList<String>();
            
            // Checked again inside the Runnable because m_sTimeZone may change between posting and
            // running.
            if (m_sTimeZone != null && m_sTimeZone.length() > 0)
              arrayTimeZones.add(m_sTimeZone);

            cSpinner.setAdapter(new TimeZoneEntry.TimeZoneSpinnerAdapter(getContext(), false, arrayTimeZones));
            TimeZoneEntry.setTimeZone((Spinner)findViewById(R.id.spinnerTimeZones), m_sTimeZone);
          }
        });
      }
    }
    catch(Exception cErr)
    {
      Log.e(TAG, "loadTimeZones()", cErr);
    }
  }

  protected void onTimeZoneSelected(TimeZoneEntry cEntry)
  {
    m_sTimeZone = cEntry.m_sTimeZoneID;
  }
  
  /**
   * Records acceptance before dismissing so getResult is true for the caller.
   */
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
  
  public boolean getResult()
  {
    return m_bResult;
  }
}
