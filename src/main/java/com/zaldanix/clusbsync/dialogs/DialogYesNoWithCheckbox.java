/*
 * Yes/no prompt with a checkbox. The caller sets the public text fields and
 * m_cDialogResultCallback before showing it; null or empty texts keep the layout's defaults.
 * Button and checkbox labels are applied in onCreate and the prompt in onStart. Either button
 * passes its constant and the checkbox state to the callback, then dismisses.
 */
package com.zaldanix.clusbsync.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zaldanix.clusbsync.R;

public class DialogYesNoWithCheckbox extends Dialog 
{
  public static final String TAG = "DialogYesNoWithCheckbox";
  
  /**
   * BUTTON_YES (0) or BUTTON_NO (1) arrives as iResult, together with the checkbox state.
   */
  public interface OnDialogResult 
  {
    public static final int BUTTON_YES = 0;
    public static final int BUTTON_NO  = 1;

    public void onResult(int iResult, boolean bChecked);
  }
  
  public String m_sPrompt                             = null;
  public String m_sPromptCheck                        = null;
  public String m_sOptionYes                          = null;
  public String m_sOptionNo                           = null;
  public OnDialogResult m_cDialogResultCallback       = null;
  
  public DialogYesNoWithCheckbox(Context context) 
  {
    super(context); 
  }
  
  public DialogYesNoWithCheckbox(Context context, int theme) 
  {
    super(context, theme);
  }
  
  protected DialogYesNoWithCheckbox(Context context, boolean cancelable, OnCancelListener cancelListener) 
  {
    super(context, cancelable, cancelListener);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.prompt_yesno_with_checkbox);
    
    setTitle(R.string.app_name);    
    
    if (m_sOptionYes != null && m_sOptionYes.length() > 0)
      ((Button)findViewById(R.id.buttonYes)).setText(m_sOptionYes);

    if (m_sOptionNo != null && m_sOptionNo.length() > 0)
      ((Button)findViewById(R.id.buttonNo)).setText(m_sOptionNo);
    
    // The checkbox is cast to Button, which works because CheckBox extends Button.
    if (m_sPromptCheck != null && m_sPromptCheck.length() > 0)
      ((Button)findViewById(R.id.checkBoxCheckbox)).setText(m_sPromptCheck);    
    
    findViewById(R.id.buttonYes).setOnClickListener(new View.OnClickListener() 
    {
      @Override
      public void onClick(View v) 
      {
        onResult(OnDialogResult.BUTTON_YES);
      }
    });
    
    findViewById(R.id.buttonNo).setOnClickListener(new View.OnClickListener() 
    {
      @Override
      public void onClick(View v) 
      {
        onResult(OnDialogResult.BUTTON_NO);
      }
    });    
  }
  
  @Override
  protected void onStart() 
  {
    super.onStart();
    
    // Applied on every start, so a prompt changed between shows is displayed.
    if (m_sPrompt != null && m_sPrompt.length() > 0)
      ((TextView)findViewById(R.id.textViewPrompt)).setText(m_sPrompt);
  }
  
  /**
   * Runs only from the two buttons; the checkbox is read at click time, and the dialog closes even
   * when no callback is set.
   */
  protected void onResult(int iButton)
  {
    if (m_cDialogResultCallback != null)
      m_cDialogResultCallback.onResult(iButton, ((CheckBox)findViewById(R.id.checkBoxCheckbox)).isChecked());
    dismiss();    
  }
}
