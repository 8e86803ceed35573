package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;

import java.util.HashMap;

/**
 * CheckBox control with a title and an optional description taken from the layout attributes.
 * The whole control is clickable and toggles the checkbox.
 */
public class SettingsCheckBox extends RelativeLayout 
{
    public static final String TAG = "SettingsCheckBox";
    
    private TextView m_text            = null;
    private TextView m_textDescription = null;
    private CheckBox m_check           = null;
    
    private int     m_iTextStyle    = 0;
    private String  m_sDescription  = null;
    private View.OnClickListener m_clickListener      = null; 
    private View.OnClickListener m_clickListenerOther = null; 

    public SettingsCheckBox(Context context)
    {
        super(context);
        initialize(context, null, 0);
    } // SettingsCheckBox()
    
    public SettingsCheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context, attrs, 0);
    } // SettingsCheckBox()

    public SettingsCheckBox(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle);
    } // SettingsCheckBox()

    /**
     * Return the status of the checkbox.
     * @return True if the checkbox is checked. False otherwise.
     */
    public boolean isChecked()
    {
        return m_check.isChecked();
    } // isChecked()
    
    @Override
    public void setEnabled(boolean bEnabled)
    {
        super.setEnabled(bEnabled);
        m_check.setEnabled(bEnabled);
        
        if (bEnabled)
        {
            // The context is cast to BaseActivity, so this control must be hosted by one. The
            // white theme gets black text and any other theme white. A disabled control is gray in
            // every theme.
            if (((BaseActivity)getContext()).m_iThemeID==R.style.CLTheme_White)
            {
                m_text.setTextColor(Color.BLACK);
                m_textDescription.setTextColor(Color.BLACK);
            }
            else
            {
                m_text.setTextColor(Color.WHITE);
                m_textDescription.setTextColor(Color.WHITE);
            } // else
        } 
        else
        {
            m_text.setTextColor(Color.GRAY);
            m_textDescription.setTextColor(Color.GRAY);
        } // else
    } // setEnabled()

    /**
     * Override the default check settings.
     * @param bChecked True to set the checkbox to the checked state.
     */
    public void setChecked(boolean bChecked)
    {
        m_check.setChecked(bChecked);
    } // setChecked()
    
    /**
     * Set up the control.
     * @param context The current context in which to render the control.
     * @param attrs The attribute set that the control is built from.
     * @param defStyle Default style to use.
     */
    private void initialize(Context context, AttributeSet attrs, int defStyle)
    {
        // Only a control built from a layout gets its children. With attrs null, the text views
        // and the checkbox stay null.
        if (attrs!=null)
        {
            TypedArray cStyledAttrs = context.obtainStyledAttributes(attrs, R.styleable.SettingsCheckbox);
            LayoutInflater.from(context).inflate(R.layout.settings_checkbox, this, true);

            m_text            = (TextView) findViewById(R.id.TextViewId);
            m_textDescription = (TextView) findViewById(R.id.TextViewDescription);
            m_check           = (CheckBox) findViewById(R.id.CheckBoxId);
            
            m_check.setSoundEffectsEnabled(false);
            if (m_check!=null)
            {
                // The checkbox itself ignores taps. The only toggle path is this layout's click,
                // which calls performClick() on it once.
                m_check.setClickable(false);
            } // if

            // Label priority is the android tag attribute, then getTag(), then the title
            // attribute, which is used only if the text is still null.
            String strText = attrs.getAttributeValue("android", "tag");
            if (strText==null)
            {
                strText = (String)getTag();
            } // if
            m_sDescription = cStyledAttrs.getString(2);

            // Build a list of the attributes in this layout view, the text appearance is only used when it is set explicitly
            HashMap<String, Boolean> listAttributes = new HashMap<String, Boolean>();
            int iCount = attrs.getAttributeCount();
            for (int i=0; i<iCount; i++)
            {
                listAttributes.put(attrs.getAttributeName(i), true);
            } // for(
            
            int iIndexCount = cStyledAttrs.getIndexCount();
            for (int i=0; i<iIndexCount; ++i)
            {
                int iAttribute = cStyledAttrs.getIndex(i);

                switch (iAttribute)
                {
                    // Text appearance
                    case 0:
                        if (listAttributes.containsKey("textAppearance"))
                        {
                            m_iTextStyle = cStyledAttrs.getResourceId(iAttribute, 0);
                        } // if
                        break;

                    // Title
                    case 1:
                        if (strText==null) strText = cStyledAttrs.getString(iAttribute);
                        break;

                    // Summary
                    case 2:
                        m_sDescription = cStyledAttrs.getString(iAttribute);
                        break;
                } // switch
            } // for

            // Render the values to the view
            if (m_text!=null)
            {
                m_text.setText(strText);
            } // if

            if (m_sDescription!=null && m_textDescription!=null)
            {
                m_textDescription.setText(m_sDescription);
                m_textDescription.setVisibility(View.VISIBLE);
            } // if

            // Applied after setting the text
            if (m_iTextStyle!=0 && m_text!=null)
            {
                m_text.setTextAppearance(context, m_iTextStyle);
            } // if

            setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selected_background));
            // These are raw pixels, not scaled by density.
            setPadding(0, 10, 10, 10);

            // Allows the entire control to be sensitive to clicks. This triggers the check box, 
            // and attempts to call the other click listener if it was given one.
            setOnClickListener(new OnClickListener()
            {
                // This is the first listener set, so the override below makes it the view's own.
                // Any listener a caller sets later runs after the checkbox has toggled.
                @Override
                public void onClick(View v)
                {
                    // Trigger a click on the check box
                    m_check.performClick();
                    
                    // Call the other click listener
                    if (m_clickListenerOther!=null)
                    {
                        m_clickListenerOther.onClick(v);
                    } // if
                } //onClick()
            });

            // Recycled only after the last read. The attributes must not be read after this.
            cStyledAttrs.recycle();

            // The font is not updated in the layout editor.
            if (!isInEditMode())
                BaseActivity.updateFont(m_text);
        } // if
    } // initialize()
    
    /**
     * Set the associated TextView for the checkbox's text style.
     * @param iTextStyle Resource ID for the style to add to the text view.
     */
    public void setTextStyle(int iTextStyle)
    {
        m_iTextStyle = iTextStyle;
        if (iTextStyle!=0 && m_text!=null)
        {
            m_text.setTextAppearance(getContext(), m_iTextStyle);
            // The font is reapplied after the appearance, the same order initialize() uses.
            BaseActivity.updateFont(m_text);
        } // if
    } // setTextStyle()
    
    /**
     * Set the listener for when the user changes the checkbox status.
     * @param oListener Listener for when the user clicks on the checkbox.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener oListener)
    {
        // Fires for toggles from a click on the control and for setChecked() calls that change the
        // state.
        m_check.setOnCheckedChangeListener(oListener);
    } // setOnCheckedChangeListener()
    
    /**
     * Return the actual checkbox.
     * @return The current checkbox in use.
     */
    public CheckBox getCheckBox()
    {
        return m_check;
    } // getCheckBox()
    
    /**
     * Make the entire height and width active for click notifications.
     * @param oListener The on click callback.
     */
    @Override
    public void setOnClickListener(OnClickListener oListener)
    {
        // The first listener is the view's own, any later one is called after the checkbox is clicked
        if (m_clickListener==null)
        {
            m_clickListener = oListener;
            // The internal listener cannot be replaced. Each later call overwrites
            // m_clickListenerOther, so at most one extra listener is kept.
            super.setOnClickListener(oListener);
        }
        else
            m_clickListenerOther = oListener;
    } // setOnClickListener()
    
    /**
     * Custom function to set the text label of the preference. This may be valuable
     * for programmatically changing the label instead of using the predefined XML
     * @param strText The new text to use
     */
    public void setText(String strText)
    {
        m_text.setText(strText);
    } // setText()
} // class SettingsCheckBox
