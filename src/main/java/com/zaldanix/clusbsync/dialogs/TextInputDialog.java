/*
 * Shows a dialog with a title, a message, up to two text inputs, an optional extra button and an
 * optional spinner. Values passed to the setters before creation are kept in fields, and onCreate
 * later applies them to the views; after creation the setters update the views directly. OK and
 * the extra button pass the first input's text, which button was pressed and the spinner's
 * selected item to the listener, then dismiss. Cancel only dismisses. Input types are applied only
 * in onCreate, so they must be set before the dialog is shown.
 */
package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.helpers.Utility;

import java.util.ArrayList;

/**
 * Class to display a Dialog allowing the user to input some text. 
 */
public class TextInputDialog extends Dialog
{
	public static final String TAG = "TextInputDialog";
    // our callback class
	protected OnTextInputListener m_textInputListener = null;
	/**
	 * View references stay null until onCreate finds them, so every setter checks them before
	 * touching a view.
	 */
	protected TextView m_textTitle                    = null;
	protected TextView m_textMessage                  = null;
	protected TextView m_textMessage2                 = null;
	protected TextView m_textMessageSpinner           = null;
	protected EditText m_editInput                    = null;
	protected EditText m_editInput2                   = null;
	protected Button   m_buttonOther                  = null;
	protected Spinner  m_spinnerMessage               = null;
	
	/**
	 * These values can be set before the dialog is created; onCreate pushes them into the views.
	 */
	public String m_sTitle                   = null;
	public String m_sMessage                 = null;
	public String m_sMessage2                = null;
	public String m_sInput                   = null;
	public String m_sInput2                  = null;
	public String m_sOther                   = null;
	/**
	 * Zero means no line limit is applied.
	 */
	private int   m_iMaxLines                = 0;
	public String m_sMessageSpinner          = null;
	public ArrayList<GenericOptionList.GenericOption> m_spinnerItems        = null;
	public GenericOptionList.GenericOption m_spinnerDefaultSelectedItem     = null;
	/**
	 * Zero means the input type from the layout is kept.
	 */
	private int m_iInputType                 = 0;
	private int m_iInputType2                = 0;

	// class to handle callback when the user closes the dialog with OK or the other button
	public interface OnTextInputListener
	{
	    /**
	     * sText comes from the first input only; bOtherButton is true only for the extra button;
	     * newSpinnerItem is whatever the spinner reports as selected, which can be null if it was
	     * never filled.
	     */
	    public void onResult(String sText, boolean bOtherButton, GenericOptionList.GenericOption newSpinnerItem);
	}
	
	public TextInputDialog(Context context, int theme)
	{
		super(context, theme);
	}

	/**
	 * Constructor
	 * @param context
	 */
	public TextInputDialog(Context context) 
	{
		super(context);
	}

	protected TextInputDialog(Context context, boolean cancelable, OnCancelListener cancelListener) 
	{
		super(context, cancelable, cancelListener);
	}
	
	/**
	 * Called when the dialog is first created. 
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
         super.onCreate(savedInstanceState);
         // Android requires window features to be requested before setContentView adds content.
         requestWindowFeature(Window.FEATURE_NO_TITLE); 
         
         setContentView(R.layout.text_input_dialog);

         // Wire up our buttons and handlers
         m_textTitle         = (TextView)findViewById(R.id.textViewTitle);
         m_textMessage       = (TextView)findViewById(R.id.textViewMessage);
         m_textMessage2      = (TextView)findViewById(R.id.textViewMessage2);
         m_textMessageSpinner= (TextView)findViewById(R.id.textViewMessageSpinner);
         m_editInput         = (EditText)findViewById(R.id.editTextInput);
         m_editInput2        = (EditText)findViewById(R.id.editTextInput2);
         m_buttonOther       = (Button)findViewById(R.id.buttonOther);
         m_spinnerMessage    = (Spinner)findViewById(R.id.spinnerMessage);
         
         View ok = findViewById(R.id.buttonOK);
         ok.setOnClickListener(new View.OnClickListener() 
         {
             public void onClick(View v) 
             {
                 onOK();
             }
         });
         View cancel = findViewById(R.id.buttonCancel);
         cancel.setOnClickListener(new View.OnClickListener() 
         {
             public void onClick(View v) 
             {
                 onCancel();
             }
         });
         View other = findViewById(R.id.buttonOther);
         other.setOnClickListener(new View.OnClickListener() 
         {
             public void onClick(View v) 
             {
                 onOther();
             }
         });

         // set the default values
         setTitle(m_sTitle);
         // The setters are reused so that the stored values also drive visibility; for example, a
         // null m_sMessage2 hides both the second label and the second input, and an empty
         // m_sOther hides the extra button.
         setMessage(m_sMessage);
         setMessage2(m_sMessage2);
         setInput(m_sInput);
         setInput2(m_sInput2);
         setOther(m_sOther);
 		 // Input types are applied only here, because setInputType and setInputType2 just store
 		 // the value.
 		 if (m_iInputType != 0)
 			m_editInput.setInputType(m_iInputType);
 		 if (m_iInputType2 != 0)
 			m_editInput2.setInputType(m_iInputType2);
         // This runs after the input type is set so that the multi-line flag is OR'd onto the
         // configured type instead of being overwritten by it.
         if (m_iMaxLines > 0)
        	 setMaxLines(m_iMaxLines);
         // The spinner is configured only when items exist; otherwise its layout visibility stays
         // as it is.
         if ((m_spinnerItems != null) && (m_spinnerItems.size() > 0))
        	 setSpinner(m_sMessageSpinner, m_spinnerItems, m_spinnerDefaultSelectedItem);
    }

    /* (non-Javadoc)
     * @see android.app.Dialog#setTitle(java.lang.CharSequence)
     */
    @Override
    public void setTitle(CharSequence title) 
    {
    	// Null becomes an empty string, so the stored title is never null.
    	if (title == null)
    		title = "";
    	super.setTitle(title);
    	
    	if (title != null)
    	{
            m_sTitle = title.toString();
            if (m_textTitle != null) 
            	m_textTitle.setText(m_sTitle);
    	}
    }
    
    /* (non-Javadoc)
     * @see android.app.Dialog#setTitle(int)
     */
    @Override
    public void setTitle(int iResID)
    {
    	super.setTitle(iResID);
    	if (getContext() != null)
    	{
            // Resolves the resource to text so that m_sTitle always holds a string, whichever
            // overload was used.
            m_sTitle = getContext().getString(iResID);
            if (m_textTitle != null) 
            	m_textTitle.setText(m_sTitle);
    	}
    }
    
    public void setMessage(String sMessage)
    {
        m_sMessage = sMessage;
        if (m_textMessage != null)
        	m_textMessage.setText(m_sMessage);
    }
    
    public void setMessage2(String sMessage)
    {
        m_sMessage2 = sMessage;
        if (m_textMessage2 != null)
        {
        	m_textMessage2.setText(m_sMessage2);
        	// The second label and the second input are shown or hidden together, based only on
        	// whether the second message is non-empty.
        	m_textMessage2.setVisibility((m_sMessage2 != null && m_sMessage2.length() > 0) ? View.VISIBLE : View.GONE);
        	m_editInput2.setVisibility((m_sMessage2 != null && m_sMessage2.length() > 0) ? View.VISIBLE : View.GONE);
        }
    }
    
    public void setInput(String sText)
    {
        m_sInput = sText;
        if (m_editInput != null) 
        	m_editInput.setText(m_sInput);
    }
    
    public void setInput2(String sText)
    {
        m_sInput2 = sText;
        if (m_editInput2 != null)
        	m_editInput2.setText(m_sInput2);
    }
    
    public void setOther(String sText)
    {
        m_sOther = sText;
        if (m_buttonOther != null)
        {
        	// A text such as "Skip" shows the button with that label; null or an empty string
        	// hides it.
        	if ((m_sOther != null) && (m_sOther.length() != 0))
        	{
        		m_buttonOther.setText(m_sOther);
        		m_buttonOther.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		m_buttonOther.setVisibility(View.GONE);
        	}
        }
    }
    
    public void setMaxLines(int iMaxLines)
    {
    	m_iMaxLines = iMaxLines;
    	if (m_editInput != null)
    	{
    		m_editInput.setMaxLines(m_iMaxLines);
    		
    		// A value above 1 adds the multi-line flag; this method never removes the flag, so
    		// lowering the limit later leaves it set.
    		if (m_iMaxLines > 1)
    			m_editInput.setInputType(m_editInput.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    	}
    }
    
    public String getInput()
    {
    	// Once the view exists, this returns what the user typed; before that it returns the last
    	// value given to setInput.
    	if (m_editInput != null)
    		return m_editInput.getText().toString();
    	return m_sInput;
    }
    
    public String getInput2()
    {
    	if ((m_editInput2 != null) && (m_editInput2.getText() != null))
    		return m_editInput2.getText().toString();
    	return m_sInput2;
    }
    
    public void onOK()
    {
    	if (m_textInputListener != null)
    		m_textInputListener.onResult(getInput(), false, (GenericOptionList.GenericOption)m_spinnerMessage.getSelectedItem());
    	dismiss();
    }

    public void onCancel()
    {
    	// Cancel dismisses without calling the listener.
    	dismiss();
    }
    
    public void onOther()
    {
    	if (m_textInputListener != null)
    		m_textInputListener.onResult(getInput(), true, (GenericOptionList.GenericOption)m_spinnerMessage.getSelectedItem());
    	dismiss();
    }
    
    /**
     * set the listener that will get the callback when the user closes the dialog with OK or the other button
     * @param textInputListener
     */
    public void setOnTextInputResult(OnTextInputListener textInputListener)
    {
    	m_textInputListener = textInputListener;
    }
    
    public void setSpinner(String sMessage, ArrayList<GenericOptionList.GenericOption> items, GenericOptionList.GenericOption defaultSelectedItem)
    {
    	m_sMessageSpinner = sMessage;
    	m_spinnerItems = items;
    	m_spinnerDefaultSelectedItem = defaultSelectedItem;
    	
    	// Before onCreate, this call only stores the arguments; onCreate calls it again once the
    	// views exist.
    	if ((m_textMessageSpinner == null) || (m_spinnerMessage == null))
    		return;
    	
    	// A missing message or an empty list hides both the spinner and its label.
    	if ((sMessage == null) || (sMessage.length() == 0) || (items == null) || (items.size() == 0))
    	{
    		m_textMessageSpinner.setVisibility(View.GONE);
    		m_spinnerMessage.setVisibility(View.GONE);
    		return;
    	}

    	m_textMessageSpinner.setText(sMessage);

    	Utility.fillSpinner(m_spinnerMessage, getContext(), items.toArray(new Object[items.size()]));
    	// indexOf matches by equals. If the default is not in the list, -1 falls back to the first
    	// item; for example, with three items and an unmatched default, item 0 is selected.
    	int iDefaultSelectedItem = items.indexOf(defaultSelectedItem);
    	if (iDefaultSelectedItem >= 0)
    		m_spinnerMessage.setSelection(iDefaultSelectedItem);
    	else
    		m_spinnerMessage.setSelection(0);
		
		m_textMessageSpinner.setVisibility(View.VISIBLE);
		m_spinnerMessage.setVisibility(View.VISIBLE);
    }
    
    public void setInputType(int iInputType)
    {
    	// Only stored here; onCreate applies it, and only when it is nonzero.
    	m_iInputType = iInputType;
    }
    
    public void setInputType2(int iInputType)
    {
    	m_iInputType2 = iInputType;
    }
}
