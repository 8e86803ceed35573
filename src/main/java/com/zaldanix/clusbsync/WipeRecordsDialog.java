/*
 * Shows a dialog that asks the user to confirm wiping records. The user must type WIPE and choose
 * between deleting all records and deleting records older than a date picked in a nested date
 * picker. Each show() call resets the form and creates a fresh WipeResults with a default date one
 * year before today. onOK or onCancel fills that object and dismisses the dialog, and the caller
 * reads it through getResults. Title, message and input text are cached in fields, so setters
 * called before onCreate still take effect once the views exist.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Calendar;

public class WipeRecordsDialog extends Dialog {
      @SuppressWarnings("unused")
      public final static String TAG = "WipeRecordsDialog";
      
      protected TextView m_textTitle             = null;
      protected TextView m_textMessage           = null;
      protected EditText m_editInput             = null;
      protected Button   m_buttonDeleteDate      = null;
      
      protected String m_sTitle                  = null;
      protected String m_sMessage                = null;
      protected String m_sInput                  = null;
      
      /** theme for the date picker dialog, defaults to the white theme */
      protected int    m_iThemeID                = R.style.CLTheme_White_Dialog;
      
      /**
       * Stays null until show() runs and is replaced on every show, so results from an earlier
       * showing are not reused.
       */
      protected WipeResults m_results      = null;
      
      public WipeRecordsDialog(Context context, boolean cancelable,
                    DialogInterface.OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
      } // public WipeRecordsDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {

      public WipeRecordsDialog(Context context, int theme) {
            super(context, theme);
      } // public WipeRecordsDialog(Context context, int theme) {

      public WipeRecordsDialog(Context context) {
            super(context);
      } // public WipeRecordsDialog(Context context) {

      @Override
      protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Android requires window features to be requested before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.wipe_records_dialog);
            
            m_textTitle        = (TextView)findViewById(R.id.textViewTitle);
            m_textMessage      = (TextView)findViewById(R.id.textViewMessage);
            m_editInput        = (EditText)findViewById(R.id.editTextInput);
            m_buttonDeleteDate = (Button)findViewById(R.id.buttonDeleteDate);
            
            View view      = findViewById(R.id.buttonOK);
            view.setOnClickListener(new View.OnClickListener() 
            {
                  @Override
                  public void onClick(View v) 
                  {
                      onOK();
                  } //public void onClick(View v) 
            });

            view           = findViewById(R.id.buttonCancel);
            view.setOnClickListener(new View.OnClickListener() 
            {
                  @Override
                  public void onClick(View v) 
                  {
                      onCancel();
                  } //public void onClick(View v) 
            });
            
            m_buttonDeleteDate.setOnClickListener(new View.OnClickListener() 
            {
                  @Override
                  public void onClick(View v) 
                  {
                      onDeleteDate();
                  } //public void onClick(View v) 
            });
            
            RadioButton radioDeleteDate = (RadioButton)findViewById(R.id.radioDeleteOld);
            radioDeleteDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // The date button is usable only while the delete-old option is checked.
                    m_buttonDeleteDate.setEnabled(isChecked);
                }
            });
            
            // Applies values that were set before the views existed.
            if (m_sTitle != null)
                  setTitle(m_sTitle);
            if (m_sMessage != null)
                  setMessage(m_sMessage);
            if (m_sInput != null)
                  setInput(m_sInput);
            
      } // protected void onCreate(Bundle savedInstanceState) 

      @Override
      public void setTitle(CharSequence title) {
            // A null title is stored and shown as an empty string.
            if (title == null)
                  title = "";
            super.setTitle(title);
            if (title != null)
            {
                  m_sTitle = title.toString();
                  if (m_textTitle != null)
                        m_textTitle.setText(m_sTitle);
            } // if (title != null)
      } // public void setTitle(CharSequence title) {

      @Override
      public void setTitle(int titleID) {
             super.setTitle(titleID);
             if (getContext() != null)
             {
                   // The resource id is resolved to text so the custom title view can show it and
                   // onCreate can apply it again.
                   m_sTitle = getContext().getString(titleID);
                   if (m_textTitle != null)
                         m_textTitle.setText(m_sTitle);
             } // if (getContext() != null) 
      } //@Override setTitle(int titleID)

      public void setMessage(String message) {
          m_sMessage = message;
            if (m_textMessage != null)
                  m_textMessage.setText(m_sMessage);
      } // public void setMessage(String message) {

      public void setInput(String input) {
            m_sInput = input;
            if (m_editInput != null)
                  m_editInput.setText(m_sInput);
      } // public void setInput(String input) {

      @Override
      public void show() 
{
    // super.show() runs first so onCreate has built the views that the lines below use.
    super.show();
    Calendar cCal = Calendar.getInstance();
    // The default cutoff is the same day and month one year back; Month keeps Calendar's 0-based
    // numbering.
    cCal.add(Calendar.YEAR, -1);
    m_results       = new WipeResults();
    m_results.Year  = cCal.get(Calendar.YEAR);
    m_results.Month = cCal.get(Calendar.MONTH);
    m_results.Day   = cCal.get(Calendar.DAY_OF_MONTH);

    // Each showing starts with delete-all checked, the date button disabled and the confirmation
    // text empty.
    m_buttonDeleteDate.setEnabled(false);
    ((RadioButton)findViewById(R.id.radioDeleteAll)).setChecked(true);
    m_editInput.setText("");
    updateDateButtonText();
} // public void show() {
      
      public void setThemeID(int iThemeID)
      {
            m_iThemeID = iThemeID;
      } //public void setThemeID(int iThemeID)
      
      protected String getInput()
      {
            return m_editInput.getText().toString();
      } // protected String getInput()
      
      public void onOK()
      {
          if (m_results != null)
          {
              // The match ignores case, so "wipe" or "Wipe" confirms; any other text, including
              // empty, gives Wipe false.
              if (m_editInput.getText().toString().equalsIgnoreCase("WIPE"))
                  m_results.Wipe = true;                  
              else
                  m_results.Wipe = false;
              // When All is false, the caller uses Year, Month and Day as the cutoff date.
              m_results.All  = ((RadioButton)findViewById(R.id.radioDeleteAll)).isChecked();
          } // if (m_results != null)
          dismiss();
      } //public void onOK()
      
      public void onCancel()
      {
          // Cancelling clears only Wipe; the date and All keep their earlier values.
          if (m_results != null)
              m_results.Wipe = false;
          dismiss();
      } //public void onCancel()
      
      public WipeResults getResults()
      {
          return m_results;
      } // public WipeResults getResults()
      
      /**
       * Month follows Calendar's 0-based convention, because show() fills it from Calendar.MONTH.
       */
      public class WipeResults
      {
          public boolean Wipe  = false;
          public boolean All   = false;
          public int     Year  = 0;
          public int     Month = 0;
          public int     Day   = 0;
      } //public class WipeResults
      
      private void onDeleteDate()
      {
          ClxDatePickerDialog cDialog = new ClxDatePickerDialog(getContext(), m_iThemeID);
          // A Year of 0 means no date is set, so the picker keeps its own default.
          if (m_results != null && m_results.Year != 0)
          {
              cDialog.initialize(m_results.Year, m_results.Month, m_results.Day);
          }
          cDialog.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener() 
          {
              @Override
              public void onDateSelected(int iYear, int iMonth, int iDay) 
              {
                if (m_results != null)
                {
                    m_results.Year  = iYear;
                    m_results.Month = iMonth;
                    m_results.Day   = iDay;
                    updateDateButtonText();
                } // if (m_results != null)
              } //public void onDateSelected(int iYear, int iMonth, int iDay)
          });
          cDialog.show();
          ((RadioButton)findViewById(R.id.radioDeleteOld)).setChecked(true);
      } //private void onDeleteDate()
      
      private void updateDateButtonText()
      {
          Calendar cCal = Calendar.getInstance();
          // Without a set date, the button shows today's date.
          if (m_results != null && m_results.Year != 0)
          {
              cCal.set(Calendar.YEAR, m_results.Year);
              cCal.set(Calendar.MONTH, m_results.Month);
              cCal.set(Calendar.DAY_OF_MONTH, m_results.Day);
          } // if (m_results != null && m_results.Year != 0)
          String sDate = ClxSimpleDateFormat.getMediumDateFormat(this.getContext()).format(cCal);
          m_buttonDeleteDate.setText(sDate);
          
      } //private void updateDateButtonText()
      
} // public class WipeRecordsDialog extends Dialog {
