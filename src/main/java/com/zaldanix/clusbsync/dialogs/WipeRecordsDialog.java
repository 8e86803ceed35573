/*
 * Asks the user to confirm wiping records, either all of them or only those older than a chosen
 * date, and collects the answer in a WipeResults object. Each show() resets the dialog: it creates
 * a fresh result dated one year back, selects the "delete all" option and clears the typed text.
 * OK sets Wipe to whether the typed text matches "WIPE" and records which option is checked,
 * Cancel forces Wipe to false, and both then dismiss. Callers read getResults() after dismissal.
 * Title, message and input set before onCreate are cached in fields and applied once the views
 * exist.
 */
package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zaldanix.clusbsync.ClxSimpleDateFormat;
import com.zaldanix.clusbsync.R;

import java.util.Calendar;

public class WipeRecordsDialog extends Dialog
{
    public static final String TAG = "WipeRecordsDialog";
    protected TextView  m_textTitle = null;
    protected TextView  m_textMessage = null;
    protected EditText  m_editInput = null;
    protected Button    m_buttonDeleteDate = null;
    /**
     * These strings are kept so that setters called before onCreate still take effect, because
     * onCreate replays them into the views.
     */
    protected String    m_sTitle = null;
    protected String    m_sMessage = null;
    protected String    m_sInput = null;
    /**
     * Theme handed to the date picker opened from the date button.
     */
    protected int       m_iThemeID = R.style.CLTheme_White_Dialog;

    /**
     * A new object is created on every show(), so it is null before the first showing; while null,
     * onOK and onCancel only dismiss.
     */
    protected WipeResults m_results = null;

    public WipeRecordsDialog(final Context context, final int theme)
    {
        super(context, theme);
    }

    public WipeRecordsDialog(final Context context, final boolean cancelable, final OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
    }

    public WipeRecordsDialog(final Context context)
    {
        super(context);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wipe_records_dialog);

        m_textTitle = findViewById(R.id.textViewTitle);
        m_textMessage = findViewById(R.id.textViewMessage);
        m_editInput = findViewById(R.id.editTextInput);
        m_buttonDeleteDate = findViewById(R.id.buttonDeleteDate);

        findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOK();
            }
        });

        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        m_buttonDeleteDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDeleteDate();
            }
        });

        RadioButton radioButtonOld = findViewById(R.id.radioDeleteOld);
        radioButtonOld.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The date button is usable only while the "delete older" option is checked.
                m_buttonDeleteDate.setEnabled(isChecked);
            }
        });

        // Replays values that were given before the views existed.
        if(m_sTitle!=null) setTitle(m_sTitle);
        if(m_sMessage!=null) setMessage(m_sMessage);
        if(m_sInput!=null) setInput(m_sInput);
    }

    @Override
    public void setTitle(final CharSequence title)
    {
        // A null title becomes an empty string, and the text is also copied into the layout's own
        // title view, because the window title bar is removed.
        CharSequence Title = title;
        if(Title==null) Title = "";
        super.setTitle(Title);
        if(Title!=null)
        {
            m_sTitle = Title.toString();
            if(m_textTitle!=null)
                m_textTitle.setText(m_sTitle);
        }
    }

    @Override
    public void setTitle(final int titleId)
    {
        super.setTitle(titleId);
        if(getContext()!=null)
        {
            // Resolves the resource to a string so it can be cached and shown in the custom title
            // view.
            m_sTitle = getContext().getString(titleId);
            if(m_textTitle!=null)
                m_textTitle.setText(m_sTitle);
        }
    }

    public void setMessage(String message)
    {
        m_sMessage = message;
        if(m_textMessage!=null)
            m_textMessage.setText(m_sMessage);
    }

    public void setInput(String input)
    {
        m_sInput = input;
        if(m_editInput!=null)
            m_editInput.setText(m_sInput);
    }

    @Override
    public void show()
    {
        super.show();

        // The default cutoff is exactly one year before today; Month keeps Calendar's zero-based
        // value, so March is stored as 2.
        Calendar calendarDefault = Calendar.getInstance();
        calendarDefault.add(Calendar.YEAR, -1);
        m_results = new WipeResults();
        m_results.Year = calendarDefault.get(Calendar.YEAR);
        m_results.Month = calendarDefault.get(Calendar.MONTH);
        m_results.Day = calendarDefault.get(Calendar.DATE);

        // The button is disabled directly, because the radio listener only fires on a change and
        // the "old" option may already be unchecked.
        m_buttonDeleteDate.setEnabled(false);
        // Despite the variable name, this looks up and checks the "delete all" option.
        RadioButton radioButtonOld = findViewById(R.id.radioDeleteAll);
        radioButtonOld.setChecked(true);
        m_editInput.setText("");
        // Shows the default cutoff date on the button straight away.
        updateDateButtonText();
    }

    public void setThemeID(int iThemeID)
    {
        m_iThemeID = iThemeID;
    }

    /**
     * Returns the text that the user entered into the input
     * @return The text that the user entered into the input
     */
    protected String getInput()
    {
        return m_editInput.getText().toString();
    }

    public void onOK()
    {
        if(m_results!=null)
        {
            String sInput = m_editInput.getText().toString();
            // The comparison ignores case, so "wipe" and "Wipe" confirm, but text with surrounding
            // spaces does not because nothing is trimmed.
            if (sInput.equalsIgnoreCase("WIPE"))
                m_results.Wipe = true;
            else
                m_results.Wipe = false;

            RadioButton radioButtonAll = findViewById(R.id.radioDeleteAll);
            m_results.All = radioButtonAll.isChecked();
        }
        dismiss();
    }

    public void onCancel()
    {
        // All and the date are left as they were; only Wipe is cleared, so callers treat the
        // dialog as not confirmed.
        if(m_results!=null)
            m_results.Wipe = false;
        dismiss();
    }

    /**
     * Year, Month and Day use Calendar field values, so Month is zero-based; a Year of 0 is
     * treated as "no date" by the picker setup and the button label.
     */
    public static class WipeResults
    {
        public boolean Wipe = false;
        public boolean All = false;
        public int Year = 0;
        public int Month = 0;
        public int Day = 0;
    }

    /**
     * Returns the object created by the latest show(), which onOK or onCancel fill in before
     * dismissing.
     */
    public WipeResults getResults()
    {
        return m_results;
    }

    private void onDeleteDate()
    {
        // Show the ClxDatePickerDialog
        ClxDatePickerDialog datepickerDlg = new ClxDatePickerDialog(getContext(), m_iThemeID);
        // The picker is seeded with the current cutoff only when a real year is set; otherwise it
        // keeps its own default.
        if(m_results!=null && m_results.Year!=0) datepickerDlg.initialize(m_results.Year, m_results.Month, m_results.Day);
        datepickerDlg.setOnDateSelectedListener(new ClxDatePickerDialog.OnDateSelectedListener()
        {
            @Override
            public void onDateSelected(int iYear, int iMonth, int iDay)
            {
                if(m_results!=null)
                {
                    m_results.Year = iYear;
                    m_results.Month = iMonth;
                    m_results.Day = iDay;

                    // Change the button text to show the newly selected date
                    updateDateButtonText();
                }
            }
        });
        datepickerDlg.show();

        // Select the delete older than option whenever the date picker is opened
        RadioButton radioButtonOld = findViewById(R.id.radioDeleteOld);
        radioButtonOld.setChecked(true);
    }

    private void updateDateButtonText()
    {
        Calendar calendar = Calendar.getInstance();
        // With no result or no year, the label falls back to today's date.
        if(m_results!=null && m_results.Year!=0)
        {
            calendar.set(Calendar.YEAR, m_results.Year);
            calendar.set(Calendar.MONTH, m_results.Month);
            calendar.set(Calendar.DATE, m_results.Day);
        }

        ClxSimpleDateFormat dateFormat = ClxSimpleDateFormat.getMediumDateFormat(getContext());

        String sButtonText = dateFormat.format(calendar);
        m_buttonDeleteDate.setText(sButtonText);
    }
}
