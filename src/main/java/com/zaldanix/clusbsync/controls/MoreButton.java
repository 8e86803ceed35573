package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.zaldanix.clusbsync.R;

/**
 * Shows a more button with and optional checkbox for very many setting options in an advanced activity. 
 * Lets the user remember an advanced setting for future activity loads. 
 */
public class MoreButton extends LinearLayout
{
    /**
     * Both callbacks come after the stored state has been toggled and carry the new value. They
     * fire only for user clicks, never for the setters.
     */
    public interface MoreButtonListener
    {
        void onShowMore(boolean bShowMore);
        void onAlwaysShowMore(boolean bAlwaysShowMore);
    }
    
    private MoreButtonListener m_cListener = null;
    
    private boolean              m_bShowMore       = false;
    private boolean              m_bAlwaysShowMore = false;
    private Button               m_buttonMore      = null;
    private CheckBox             m_checkAlwaysShowMore = null;
    private LinearLayout         m_linearLayoutAlwaysShowMore = null;
    /**
     * False by default, so the always-show-more row and its bar stay hidden until
     * setShowAlwaysheckbox(true) is called.
     */
    private boolean              m_bShowAlwaysCheckbox = false;
    
    public MoreButton(Context context)
    {
        super(context);
        initialize();
    } // MoreButton()
    
    public MoreButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    } // MoreButton()

    public MoreButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize();
    } // MoreButton()

    public MoreButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
        initialize();
    } // MoreButton()
    
    /**
     * Initialize the control.
     */
    private void initialize()
    {
        // The children are inflated into this layout. The more button is used without a null
        // check, so the layout must contain it. The always row and its checkbox are optional and
        // checked below.
        inflate(getContext(), R.layout.more_button, this);
        
        m_buttonMore                 = (Button)     findViewById(R.id.buttonMoreControl);
        m_linearLayoutAlwaysShowMore = (LinearLayout) findViewById(R.id.linearLayoutAlwaysShowMore);
        m_checkAlwaysShowMore        = (CheckBox)   findViewById(R.id.checkBoxAlwaysShowMore);
        m_buttonMore.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            {
                onShowMore();
            }
        });
        
        if (m_linearLayoutAlwaysShowMore!=null && m_checkAlwaysShowMore!=null)
        {
            // The click goes on the whole row, not the checkbox, so a tap anywhere on the row
            // toggles the flag and the check mark together.
            m_linearLayoutAlwaysShowMore.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v)
                {
                    onAlwaysShowMore();
                }
            });
        } // if
        
        // Must run after m_buttonMore is found, since it sets the initial More text.
        setShowMore(false);
        
        updateVisibilities();
    } // initialize()
    
    /**
     * Set if this more functions is currently displayed. If set to false this will display the More text on the button. If set to true the more button will display Less.
     * @param bShowMore True to display the more functions, false to display the less (default) functions.
     */
    public void setShowMore(boolean bShowMore)
    {
        // Does not notify the listener. Only onShowMore() does that.
        m_bShowMore = bShowMore;
        m_buttonMore.setText(bShowMore ? R.string.less : R.string.more);
        
        updateVisibilities();
    } // setShowMore()
    
    /**
     * Show if the more functions are currently displayed. The more button will display Less or More depending on the value. 
     * @return True if the more functions are currently displayed.
     */
    public boolean isShowMore()
    {
        return m_bShowMore;
    } // isShowMore()
    
    /**
     * Set if the more button should be pre-pressed to display advanced settings.
     * @param bAlwaysShowMore True to pre-display the more functions, false to display the less (default) functions.
     */
    public void setAlwaysShowMore(boolean bAlwaysShowMore)
    {
        // Only stores the flag and updates the check mark. The listener is not called.
        m_bAlwaysShowMore = bAlwaysShowMore;
        m_checkAlwaysShowMore.setChecked(bAlwaysShowMore);
    } // setAlwaysShowMore()
    
    /**
     * Show if the always display more check box has been selected. 
     * @return True if the functions should always show the more button.
     */
    public boolean isAlwaysShowMore()
    {
        return m_bAlwaysShowMore;
    } // isAlwaysShowMore()
    
    /**
     * Set the listener for the show more callback.
     *  @param cListener Listener for the show more callback.
     */
    public void setListener(MoreButtonListener cListener)
    {
        m_cListener = cListener;
    } // setListener()
    
    /**
     * Display more functions, called by more button click.
     */
    private void onShowMore()
    {
        // Toggles first so the listener receives the state now shown.
        setShowMore(!isShowMore());
        if (m_cListener!=null) m_cListener.onShowMore(isShowMore());
    } // onShowMore()
    
    /**
     * Called when the always show more check box is clicked.
     */
    private void onAlwaysShowMore()
    {
        setAlwaysShowMore(!isAlwaysShowMore());
        if (m_cListener!=null) m_cListener.onAlwaysShowMore(isAlwaysShowMore());
    } // onAlwaysShowMore()
    
    /**
     * Show the checkbox for always showing more.
     * @param bShow True to show the checkbox.
     */
    public void setShowAlwaysheckbox(boolean bShow)
    {
        m_bShowAlwaysCheckbox = bShow;
        updateVisibilities();
    } // setShowAlwaysheckbox()
    
    /**
     * Update the control visibility bits. 
     */
    private void updateVisibilities()
    {
        // The always row is visible only when the checkbox is enabled and more is shown. The
        // separator bar follows the checkbox setting alone, whatever the more state is.
        View view = findViewById(R.id.barAlwaysShowMore);
        if (m_linearLayoutAlwaysShowMore!=null)
        {
            if (!m_bShowAlwaysCheckbox)
                m_linearLayoutAlwaysShowMore.setVisibility(View.GONE);
            else 
                m_linearLayoutAlwaysShowMore.setVisibility(m_bShowMore ? View.VISIBLE : View.GONE);
        } // if

        if (view!=null)
        {
            view.setVisibility(!m_bShowAlwaysCheckbox ? View.GONE : View.VISIBLE);
        } // if
    } // updateVisibilities()
} // class MoreButton
