/*
 * Builds a settings row by inflating R.layout.settings_clickable into this RelativeLayout, giving
 * a main text line, a description line and a spinner image. Constructors that receive XML
 * attributes read the text, the description and optional text appearances, then apply the
 * background, padding and fonts. Callers update the row through setText and setDescription, and
 * setEnabled changes the colour of both lines together. An arbitrary value can be attached to the
 * row for callers to read back later.
 */
package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;

import java.util.HashMap;

public class SettingsClickable extends RelativeLayout
{
    public static final String TAG = "SettingsClickable";
    /**
     * Caller-owned payload; the view only stores and returns it through setValue and getValue.
     */
    public Object m_oValue = null;

    public SettingsClickable(Context context)
    {
        super(context);
        // With null attrs, initialize does nothing, so the child views are inflated here.
        View.inflate(getContext(), R.layout.settings_clickable, this);
        initialize(null);
    }

    public SettingsClickable(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(attrs);
    }

    public SettingsClickable(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize(attrs);
    }

    protected void initialize(AttributeSet attrs)
    {
        TypedArray a = null;
        HashMap<String, Boolean> mapAttributes = null;

        // Only XML inflation reaches this block, because the one-argument constructor passes null
        // and inflates the layout itself.
        if (attrs != null)
        {
            a = getContext().obtainStyledAttributes(attrs,R.styleable.SettingsClickable);
            mapAttributes = new HashMap<String, Boolean>();

            View.inflate(getContext(), R.layout.settings_clickable, this);

            this.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.selected_background));
            // Pixel padding: none on the left and 10 on the top, right and bottom.
            this.setPadding(0, 10, 10, 10);

            // Find the attributes that are passed to us
            for (int i=0; i<attrs.getAttributeCount(); i++)
            {
                mapAttributes.put(attrs.getAttributeName(i), true);
            }

            String strText             = "";
            String strDescription      = "";
            int    nTextStyleID        = 0;
            int    nDescriptionStyleID = 0;

            if( a != null )
            {
                // Indexes follow the entry order of R.styleable.SettingsClickable, and getString
                // returns null for an unset attribute.
                strText             = a.getString(1);
                strDescription      = a.getString(3);

                if( mapAttributes.containsKey("textAppearance") )       nTextStyleID        = a.getResourceId(0, 0);
                if( mapAttributes.containsKey("textAppearanceLine2") )  nDescriptionStyleID = a.getResourceId(2, 0);
            }

            a.recycle();

            // A null text keeps the text from the layout, and a null or empty description hides
            // that line.
            setText(strText);
            setDescription(strDescription);

            // A style id of 0 means the attribute was absent, so the layout's own appearance is
            // kept.
            if( nTextStyleID != 0 )
                ((TextView)findViewById(R.id.TextViewText)).setTextAppearance(getContext(), nTextStyleID);

            if( nDescriptionStyleID != 0 )
                ((TextView)findViewById(R.id.TextViewDescription)).setTextAppearance(getContext(), nDescriptionStyleID);

            // The layout editor runs in edit mode, so the font update is skipped there.
            if (! isInEditMode())
            {
                BaseActivity.updateFont((TextView)findViewById(R.id.TextViewText));
                BaseActivity.updateFont((TextView)findViewById(R.id.TextViewDescription));
            }
        }
    }

    public void setText(String strText)
    {
        // Null is ignored, so the row keeps its previous text.
        if( strText != null )
            ((TextView)findViewById(R.id.TextViewText)).setText(strText);
    }

    public void setDescription(String strDescription)
    {
        // GONE rather than INVISIBLE, so an empty description takes no space and the row shrinks
        // to the single text line.
        if( strDescription == null || strDescription.length() == 0 )
            findViewById(R.id.TextViewDescription).setVisibility(View.GONE);
        else
        {
            findViewById(R.id.TextViewDescription).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.TextViewDescription)).setText(strDescription);
        }
    }

    public void setEllipsizeDescription(boolean bEllipsize)
    {
        // Passing false only clears the ellipsize mode; the one-line limit set by an earlier true
        // stays in effect.
        if( bEllipsize == true )
        {
            ((TextView)findViewById(R.id.TextViewDescription)).setEllipsize(TextUtils.TruncateAt.MARQUEE);
            ((TextView)findViewById(R.id.TextViewDescription)).setMaxLines(1);
        }
        else ((TextView)findViewById(R.id.TextViewDescription)).setEllipsize(null);
    }

    public String getDescription()
    {
        return ((TextView)findViewById(R.id.TextViewDescription)).getText().toString();
    }

    @Override
    public void setEnabled(boolean bEnable)
    {
        super.setEnabled(bEnable);

        // A disabled row is always grey. An enabled row is white under CLTheme_Black and black
        // under any other theme, for example black for a light theme, but it stays grey if the
        // context is not a BaseActivity.
        int nTextColor = Color.GRAY;
        if( bEnable == true && getContext() instanceof BaseActivity )
        {
            BaseActivity ba = (BaseActivity)getContext();
            if( ba.m_iThemeID == R.style.CLTheme_Black )
                nTextColor = Color.WHITE;
            else nTextColor = Color.BLACK;
        }

        // The children are disabled along with the row so their own state drawables match it.
        findViewById(R.id.TextViewText).setEnabled(bEnable);
        findViewById(R.id.TextViewDescription).setEnabled(bEnable);
        findViewById(R.id.imageViewSpinner).setEnabled(bEnable);

        ((TextView)findViewById(R.id.TextViewText)).setTextColor(nTextColor);
        ((TextView)findViewById(R.id.TextViewDescription)).setTextColor(nTextColor);
    }

    public void setValue(Object oValue)
    {
        m_oValue = oValue;
    }

    public Object getValue()
    {
        return m_oValue;
    }
}
