/*
 * Shows a dialog with a title, a message, an editable text field and up to three buttons, and
 * hands the entered text to an OnTextInputListener. Each setter stores its value in a field and
 * also pushes it to its view once that view exists, so the setters may be called before the dialog
 * is shown. onCreate then inflates the layout, finds the views and replays the stored values
 * through the same setters. OK and the extra button both pass the current text to the listener and
 * differ only in the boolean flag; all three buttons dismiss the dialog.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class TextInputDialog extends Dialog 
{   public static final String TAG = "TextInputDialog";

	/**
	 * Called by OK and by the extra button, with other true only for the extra button; Cancel
	 * never calls it.
	 */
	public static interface OnTextInputListener 
	{
		public void onResult(String input, boolean other);
	}
	
	/**
	 * When null, OK and the extra button still dismiss the dialog, but the text is dropped.
	 */
	protected OnTextInputListener m_textInputListener   = null;
	
	protected TextView    m_textTitle = null;
	protected TextView    m_textMessage = null;
	protected EditText    m_editInput = null;
	protected Button      m_buttonOther = null;
	
	/**
	 * Hold values set before onCreate so they are not lost; onCreate reapplies them once the views
	 * exist.
	 */
	protected String m_sTitle = null;
	protected String m_sMessage = null;
	protected String m_sInput = null;
	protected String m_sOther = null;
	
	public TextInputDialog(Context context) 
	{
		super(context);
	}
	
	public TextInputDialog(Context context, int theme)
	{
		super(context, theme);
	}
	
	protected TextInputDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, which Android requires; the layout shows the title in
		// its own TextView instead.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.text_input_dialog);
		
		m_textTitle = (TextView)findViewById(R.id.textViewTitle);
		m_textMessage = (TextView)findViewById(R.id.textViewMessage);
		m_editInput = (EditText)findViewById(R.id.editTextInput);
		m_buttonOther = (Button)findViewById(R.id.buttonOther);
		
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
		
		findViewById(R.id.buttonOther).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOther();
			}
		});
		
		// Replays the stored values into the new views; a null or empty m_sOther hides the extra
		// button.
		setTitle(m_sTitle);
		setMessage(m_sMessage);
		setInput(m_sInput);
		setOther(m_sOther);
	}
	
	public void setTitle(CharSequence title)
	{
		// A null title becomes an empty string, so m_sTitle is never null after this call.
		if (title==null)
			title = "";
		
		super.setTitle(title);
		
		if (title != null)
		{
			m_sTitle = title.toString();
			if (m_textTitle != null)
				m_textTitle.setText(m_sTitle);
		}
	}
	
	/**
	 * Resolves the resource to text so the custom title view shows the string, not the id.
	 */
	public void setTitle(int resourceId)
	{
		super.setTitle(resourceId);
		
		if (getContext() != null)
		{
			m_sTitle = getContext().getString(resourceId);
			if (m_textTitle != null)
				m_textTitle.setText(m_sTitle);
		}
	}
	
	public void setMessage(String message)
	{
		m_sMessage = message;
		if (m_textMessage != null)
			m_textMessage.setText(m_sMessage);
	}
	
	public void setInput(String input)
	{
		m_sInput = input;
		if (m_editInput != null)
			m_editInput.setText(m_sInput);
	}
	
	public void setOther(String other)
	{
		m_sOther = other;
		if (m_buttonOther != null)
		{
			// Uses GONE, so the hidden button takes no space; for example, setOther("") after
			// onCreate hides it.
			if (m_sOther == null || m_sOther.length()==0)
				m_buttonOther.setVisibility(View.GONE);
			else
			{
				m_buttonOther.setText(other);
				m_buttonOther.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Reads the live EditText rather than m_sInput, so the user's edits are returned; m_editInput
	 * is only set once onCreate has run.
	 */
	protected String getInput()
	{
		return m_editInput.getText().toString();
	}
	
	public void onOK()
	{
		if (m_textInputListener != null)
			m_textInputListener.onResult(getInput(), false);
		
		dismiss();
	}
	
	public void onCancel()
	{
		// Only dismisses the dialog; no result reaches the listener.
		dismiss();
	}
	
	public void onOther()
	{
		if (m_textInputListener != null)
			m_textInputListener.onResult(getInput(), true);
		
		dismiss();
	}
	
	public void setOnTextInputResult(OnTextInputListener textInputListener)
	{
		m_textInputListener = textInputListener;
	}
}
