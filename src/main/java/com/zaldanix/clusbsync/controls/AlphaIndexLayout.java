/*
 * Draws a vertical column of the letters A to Z and turns touches on it into letter index
 * selections. On each measure pass, onMeasure asks calculateOptimalSize to fit the text size to
 * the measured height, which sets the row height and letter width that onDraw and getIndexFromY
 * read. Touch events go through dispatchTouchEvent to onFingerStart, onFingerMove and
 * onFingerRelease, which map the y position to an index, update the optional popup TextView and
 * notify the OnAlphaIndexListener. The shared paint holds the text size and the color, and
 * updateColor picks the color from the theme and from m_bActionDown.
 */
package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;

public class AlphaIndexLayout extends LinearLayout
{   public static final String TAG = "AlphaIndexLayout";
    /**
     * Width in pixels of the widest letter at the current paint size; set to 0 when the fitted
     * font size falls below MIN_FONT_SIZE.
     */
    protected int TEXT_WIDTH = 10;
    /**
     * Replaced in initialize by 20 scaled by screen density, so a density of 2 gives 40 pixels;
     * MIN_FONT_SIZE likewise becomes 14.
     */
    protected int MAX_FONT_SIZE = 20;
    protected int MIN_FONT_SIZE = 7;
    /**
     * Read from android:minWidth when attributes are given, otherwise stays 0; onMeasure never
     * measures narrower than this.
     */
    protected int MIN_WIDTH = 0;
    protected TextPaint m_cPaint = null;
    protected String m_sIndexes = null;

    /**
     * Pixel height of one row, including its share of the spare height after calculateOptimalSize;
     * it is both the baseline step in onDraw and the divisor in getIndexFromY.
     */
    protected int m_iSizeBetweenLines = 0;
    protected int m_iThemeID = 0;

    protected TextView m_textViewIndex     = null;  ///< The text view used for the popup text
    
    protected GestureDetector m_gestureDetector            = null;
    protected AlphaIndexGestureListener m_gestureListener  = null;

    /**
     * True from ACTION_DOWN until ACTION_UP; updateColor uses it to choose between the idle and
     * the pressed color.
     */
    protected boolean m_bActionDown = false;  ///< Have we received action down
    protected OnAlphaIndexListener m_cOnAlphaIndexListener   = null;  ///< An object to listen to every approach on an index

    protected OnSizeChangedListener m_cOnSizeChangedListener   = null;
    
    //------------------------------------------------------------------
    public AlphaIndexLayout(Context context) 
    {   super(context);

        initialize(null);
    }

    //------------------------------------------------------------------
    public AlphaIndexLayout(Context context, AttributeSet attrs) 
    {   super(context, attrs);

        initialize(attrs);
    }
    
    /** Set the TextView control used for the popup text
     * @param cTextView The TextView used for index text.
     */
    public void setIndexTextView(TextView cTextView)
    {   m_textViewIndex = cTextView;
    }    

    //------------------------------------------------------------------
    protected void initialize(AttributeSet attrs)
    {   Typeface t = Typeface.DEFAULT;
        // A LinearLayout skips onDraw by default, so without this the letters would never be
        // painted.
        this.setWillNotDraw(false);
        
        m_sIndexes = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        m_cPaint = new TextPaint();
        m_cPaint.setTypeface(t);
        m_cPaint.setAntiAlias(true);
        m_cPaint.setStyle(Paint.Style.FILL);

        // m_bActionDown is still false here, so the paint starts gray.
        updateColor();

        // Provisional values at the paint's default size, used until the first measure pass with a
        // real height.
        m_iSizeBetweenLines = calculateTextHeight();
        
        TEXT_WIDTH = calculateTextWidth();
        MAX_FONT_SIZE = (int)(20.0f * App.getDisplayMetrics(getContext()).density);
        MIN_FONT_SIZE = (int)(7.0f * App.getDisplayMetrics(getContext()).density);

        // Setup the gesture detector to get the touch events
        m_gestureListener = new AlphaIndexGestureListener()
        {
        };

        m_gestureDetector = new GestureDetector(getContext(), m_gestureListener);

        if (attrs != null)
        {   Resources.Theme theme        = getContext().getTheme();
            // getDimension converts the attribute to pixels and falls back to 0 when minWidth is
            // not set.
            TypedArray     typedArray    = theme.obtainStyledAttributes(attrs, new int[] { android.R.attr.minWidth }, 0, 0);

            MIN_WIDTH = (int)typedArray.getDimension(0, 0);
        }
    }
    
    //------------------------------------------------------------------------
    public int calculateTextWidth()
    {   int iCount = m_sIndexes.length();
        // Keeps the largest glyph advance, truncated, so a widest letter of 11.7 pixels gives 11.
        float fBiggest = 0;

        for (int i = 0; i < iCount; i++)
        {   float fLength = m_cPaint.measureText("" +  m_sIndexes.charAt(i));
            if (fLength > fBiggest)
                fBiggest = fLength;
        }
        
        return (int)fBiggest;
    }

    //------------------------------------------------------------------------
    protected int calculateTextHeight()
    {   Paint.FontMetrics fontMetrics = m_cPaint.getFontMetrics();
        // Full line height from the top of the tallest glyph to the bottom of the lowest, plus
        // leading, truncated to whole pixels.
        return (int)(fontMetrics.bottom - fontMetrics.top + fontMetrics.leading);
    }
    
    //------------------------------------------------------------------------
    protected void calculateOptimalSize()
    {   int iHeight = getMeasuredHeight();
        // Before layout the measured height can be 0; returning leaves the previous sizes in
        // place.
        if (iHeight <= 0)
            return;
        
        // Starts at size 10 and steps one pixel at a time. The needed height counts one row more
        // than the letters, so 26 letters need 27 rows.
        m_cPaint.setTextSize(10);
        int iNeededHeight = calculateTextHeight() * (m_sIndexes.length() + 1);
        int iTextSize = 10;

        // Adjust the text size until the letters fit the height
        int i = iTextSize;
        // Example: height 540 with 12-pixel rows at size 10 needs 324, so the size grows until 27
        // rows reach 540, then steps back one so they fit below it.
        if (iNeededHeight > iHeight)
        {   while (iNeededHeight > iHeight)
            {   i--;
                m_cPaint.setTextSize(i);
                iNeededHeight = calculateTextHeight() * (m_sIndexes.length() + 1);
            }
        }
        else if (iNeededHeight < iHeight)
        {   while (iNeededHeight < iHeight)
            {   i++;
                m_cPaint.setTextSize(i);
                iNeededHeight = calculateTextHeight() * (m_sIndexes.length() + 1);
            }
            i--;  // Need to lower back down
            m_cPaint.setTextSize(i);
        }
        if (i > MAX_FONT_SIZE)
        {   m_cPaint.setTextSize(MAX_FONT_SIZE);
            i = MAX_FONT_SIZE;
        }
        m_iSizeBetweenLines = calculateTextHeight();

        TEXT_WIDTH = calculateTextWidth();

        // Too small to read, so TEXT_WIDTH is zeroed and the next measure falls back to MIN_WIDTH.
        if (i < MIN_FONT_SIZE)
            TEXT_WIDTH = 0;

        // Example: height 540, 26 letters and 18-pixel rows leave 72 pixels; 72 / 26 adds 2 to
        // each row, giving 20, and the remaining 20 pixels stay unused at the bottom.
        int iLeftOverPixels = iHeight - (m_sIndexes.length() * m_iSizeBetweenLines);
        
        // Add the space between each letter in the alphabet also.
        m_iSizeBetweenLines = m_iSizeBetweenLines + (iLeftOverPixels / m_sIndexes.length());
    }
    
    //------------------------------------------------------------------------
    @Override
    protected void onDraw(Canvas canvas) 
    {   super.onDraw(canvas);
        
        int iCount = m_sIndexes.length();
        // drawText takes a baseline, so the first letter sits one row down and letter i has its
        // baseline at (i + 1) rows.
        int iTopSize = m_iSizeBetweenLines;
        for (int i = 0; i < iCount; ++i)
        {   String sIndex = "" + m_sIndexes.charAt(i);
            
            // Centers the letter in the rightmost TEXT_WIDTH pixels; a 30-pixel canvas, TEXT_WIDTH
            // 20 and a 12-pixel glyph give 30 - 20 + 4 = 14. The clamp keeps the x position from
            // going negative on a narrow canvas.
            int iX = canvas.getWidth() - TEXT_WIDTH + (int)((TEXT_WIDTH - m_cPaint.measureText(sIndex)) / 2.0f);
            if (iX < 0)
                iX = 0;
            canvas.drawText(sIndex, iX, iTopSize, m_cPaint);
            
            iTopSize += m_iSizeBetweenLines;
        }
    }
    
    //------------------------------------------------------------------------
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {   int iWidth = TEXT_WIDTH;
        // The first super.onMeasure sets the measured height that calculateOptimalSize reads.
        if (MIN_WIDTH > iWidth)
            iWidth = MIN_WIDTH;

        {   super.onMeasure(MeasureSpec.makeMeasureSpec(iWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
        calculateOptimalSize();
        
        // iWidth is taken again after calculateOptimalSize, so a changed TEXT_WIDTH applies to
        // this measure pass.
        iWidth = Math.max(TEXT_WIDTH, MIN_WIDTH);
        super.onMeasure(MeasureSpec.makeMeasureSpec(iWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    //------------------------------------------------------------------------
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {   boolean bHandled = super.dispatchTouchEvent(event);

        // Masking strips the pointer index bits, so multi-touch action codes match the plain
        // constants.
        switch(event.getAction() & MotionEvent.ACTION_MASK)
        {
        // Returning true for the down event keeps the following move and up events coming to this
        // view, whatever the children returned.
        case MotionEvent.ACTION_DOWN:
            {   m_bActionDown = true;
                onFingerStart((int)event.getY());
                return true;
            }
        case MotionEvent.ACTION_POINTER_DOWN:
            // Extra fingers are ignored and the base class result is returned.
            break;

        case MotionEvent.ACTION_UP:
            {   m_bActionDown = false;
                onFingerRelease((int)event.getY());
                return true;
            }
                
        case MotionEvent.ACTION_MOVE:
            {   onFingerMove((int)event.getY());
                return true;
            }
        }

        return bHandled;
    }

    //------------------------------------------------------------------------
    protected int getIndexFromY(int y)
    {   int iIndex = (y / m_iSizeBetweenLines);
        if (iIndex < 0)
            iIndex = 0;

        if (iIndex >= m_sIndexes.length())
            iIndex = m_sIndexes.length() - 1;
        return iIndex;
    }    

    //------------------------------------------------------------------------
    protected void onFingerStart(int y)
    {   // Show the text view
        // Made visible before onFingerMove sets its text.
        if (m_textViewIndex != null)
            m_textViewIndex.setVisibility(View.VISIBLE);

        // Update the index higlighted as well as update the popup text
        onFingerMove(y);

        // Change the color of the index text to something different
        updateColor();
        
    }    

    //------------------------------------------------------------------------
    protected void onFingerMove(int y)
    {   // Determine what letter we are touching
        // Called on every move event, so the listener may get the same index many times in a row.
        int iIndex = getIndexFromY(y);

        // Update the popup text
        String sIndex = "" + m_sIndexes.charAt(iIndex);

        if (m_textViewIndex != null)
            m_textViewIndex.setText(sIndex);

        // Notify the observer
        if (m_cOnAlphaIndexListener != null)
            m_cOnAlphaIndexListener.onIndexSelecting(iIndex);
    }

    //------------------------------------------------------------------------
    protected void onFingerRelease(int y)
    {   int iIndex = getIndexFromY(y);

        // Hide popup text
        if (m_textViewIndex != null)
            m_textViewIndex.setVisibility(View.GONE);
        
        // Notify the user that the field selected has been chosen
        if (m_cOnAlphaIndexListener != null)
            m_cOnAlphaIndexListener.onIndexSelected(iIndex);
        
        // Change the color back
        updateColor();
    }

    //------------------------------------------------------------------------
    public void setOnAlphaIndexListener(OnAlphaIndexListener l)
    {   m_cOnAlphaIndexListener = l;
    }

    //------------------------------------------------------------------------
    public interface OnAlphaIndexListener
    {   public void onIndexSelecting(int position);

        /**
         * Called once per gesture, from the up event, with the index under the finger when it is
         * lifted.
         */
        public void onIndexSelected(int position);
    }
    
    //------------------------------------------------------------------------
    protected static class AlphaIndexGestureListener extends GestureDetector.SimpleOnGestureListener
    {
    }

    /**  Set the theme ID for this view
     * @param iThemeID The theme id from resources
     */
    public void setThemeID(int iThemeID)
    {   m_iThemeID = iThemeID;
        // Recolors at once, but the theme only matters while a finger is down.
        updateColor();        
    }

    //------------------------------------------------------------------------
    protected void updateColor()
    {   if (m_bActionDown == false)
        {   m_cPaint.setColor(Color.GRAY);
            // While the view is not touched, the letters are gray for every theme.
            return;
        }

        // While the view is touched, a black theme gets white letters and any other theme gets
        // black letters.
        if (m_iThemeID == R.style.CLTheme_Black)
            m_cPaint.setColor(Color.WHITE);
        else
            m_cPaint.setColor(Color.BLACK);
    }

    //------------------------------------------------------------------------
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {   super.onSizeChanged(w, h, oldw, oldh);

        // Forwards the new size to the optional listener after the base class has handled it.
        if (m_cOnSizeChangedListener != null)
            m_cOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
    }
    
    //------------------------------------------------------------------------
    public void setOnSizeChangedListener(OnSizeChangedListener l)
    {   m_cOnSizeChangedListener = l;
    }

    /**  An interface to listen for size changes
     */
    public interface OnSizeChangedListener
    {   public void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    public int getTextWidth()
    {
        // Current letter width in pixels; it changes with each measure pass and is 0 when the font
        // fell below the minimum size.
        return TEXT_WIDTH;
    }    
}
