package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.helpers.Log;

import java.util.ArrayList;
import java.util.Locale;

public class VoiceTextEditView extends LinearLayout {
	public static final String TAG = "VoiceTextEditView";

    public static final int SET_ACTION_CLEAR   = 0;
    public static final int SET_ACTION_REPLACE = 1;
    public static final int SET_ACTION_INSERT  = 2;
    public static final int SET_ACTION_NONE    = 3;
    
	/**
	 * Insert mode shows a space view before the selected word and leaves words unhighlighted.
	 * Replace mode highlights the selected words.
	 */
	public static final int WORDMODE_REPLACE = 1;
	public static final int WORDMODE_INSERT  = 2;
	
	/**
	 * Text of both placeholder placements. buildText drops it only when it is the last placement.
	 */
	public static final String END_ENTRY_SPACES = "   ";

	protected Paint m_cPaintText    	   = null;
	protected Paint m_cPaintBorder  	   = null;
	protected int   m_iTextSizePixels      = 20;
	protected String m_sText		= null;
	protected boolean m_bEditable = true;

    /**
     * onTextSelected receives placement indices, with -1, -1 meaning nothing is selected.
     * onTextDeleting receives string indices into the text, with -1, -1 meaning the pending delete
     * was withdrawn.
     */
    public static interface VoiceTextEditListener {
    	public static final int ACTION_ADD      = 1;
    	public static final int ACTION_UPDATE   = 2;
    	public static final int ACTION_DELETE   = 3;
    	
		public void onLongPress(VoiceTextEditView voicetextedit);
    	public void onTextSelected(VoiceTextEditView voicetextedit, int iStartIndex, int iEndIndex); 
 	    public void onTextDeleting(VoiceTextEditView voicetextedit, int iStartIndex, int iEndIndex);
 	    public void onTextUpdated(VoiceTextEditView voicetextedit, String sText, int iTextAction); 
    }
	
	public static class TextPlacement {
		public String Text    = null;
		public float  x       = 0.0f;
		public float  y       = 0.0f;
		public float  width   = 0.0f;
		public float  height  = 0.0f;
		public int    NewLines = 0;
		public int    Spaces = 0;
		
		/**
		 * StartIndex is the first character of the word in m_sText, and EndIndex is one past its
		 * last character, before the whitespace.
		 */
		public int    StartIndex = 0;
		public int    EndIndex   = 0;
		
		public RectF getRectF() {
			return new RectF(this.x, this.y, this.x + this.width, this.y + this.height);
		}
		
		/**
		 * Example: Text "end", NewLines 1, Spaces 2 gives "end\n  ". Newlines always come before
		 * spaces.
		 */
		public String getFullText() {
			String sText = Text;
			
			// Append new lines
			for (int x=0; x<NewLines; x++)
				sText += "\n";
			
			// Append spaces
			for (int x=0; x<Spaces; x++)
				sText += " ";
			
			return sText;
		}
	}
	
	protected ArrayList<TextPlacement>     m_cArrayTextPlacements       = new ArrayList<TextPlacement>();
	protected Paint.FontMetrics            m_cFontMetrics               = new Paint.FontMetrics();
	protected ArrayList<TextPlacement>     m_arrayTextPlacementsSelected = new ArrayList<TextPlacement>();
	protected Typeface					   m_cFont						= null;
	protected int						   m_iTextColor					= 0;

	// Gestures
	protected VoiceTextEditListener m_cListener    	   = null;

	protected float    m_fTouchStartX  		     = 0;
	protected float    m_fTouchStartY  		     = 0;
	protected TextView m_textviewTouchStart      = null;
	protected ArrayList<TextView> m_arrayTouchViewsSelecting = null;
	protected boolean              m_bLongPressing           = false;
	protected boolean  m_bDraggingSelection      = false;
	protected TextView m_textviewDragFocus       = null;

	protected boolean  m_bForceRemakeViews = false;

	protected TextPlacement m_cTextPlacementSpaceView = null; // An empty placement to bring up the view at the end of text
	protected TextPlacement m_cTextPlacementInsertBeforeSpace = null; // An empty placement to show a space if you clicked into empty space
	protected TextView m_cViewInsertBeforeSpace = null; // The view that is associated with m_cTextPlacementInsertBeforeSpace
	protected TextView m_cLinkedViewInsertBeforeSpace = null; // The corresponding view that shows INSERT mode
	protected int      m_iTextPlacementInsertBeforeSpacePosition = -1;
	
	protected int m_iSelectedBackground = 0;
	protected int m_iSelectedTextColor = 0;
	
	protected int m_iWordMode = WORDMODE_REPLACE;
    // Listen for touch events on the TextViews
    private OnClickListener m_cTextViewClickable = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	onTextViewSelected((TextView) v);
        }
    };

	public VoiceTextEditView(Context context) {
		super(context);
		initialize();
	}

	public VoiceTextEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public VoiceTextEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * Takes effect on the views created by the next rebuild.
	 */
	public void setTextColor(int iColor){
		m_iTextColor = iColor;
	}
	public void setTypeface(Typeface font){
		m_cFont = font;
		
		if (m_sText != null && m_sText.length() > 0)
			refresh();
	}
	
	/**
	 * The rebuild itself happens in onMeasure, which requestLayout triggers.
	 */
	protected void refresh(){
        // make it rebuild on next call
        m_bForceRemakeViews = true;
        
        invalidate();
        requestLayout();		
	}
	
	public String normalizeText(String sText){
		if (sText != null) {
			// Normalize mac/windows early
			sText = sText.replace("\r\n", "\n");
			// "\r\n" is replaced first, or it would turn into two newlines and show as an extra
			// empty line.
			sText = sText.replace("\r", "\n");
		}
		
		return sText;
	}

	public void setTextSize(int iTextSizePixels){
		m_iTextSizePixels = iTextSizePixels;
	}
	
	public void setText(String sText){
		setText(sText, SET_ACTION_CLEAR);
	}
	
	/**
	 * With SET_ACTION_REPLACE the selection keeps its index. With SET_ACTION_INSERT it keeps its
	 * distance from the end: 5 placements with index 3 selected gives distance 2, and 8 new
	 * placements then select index 6. SET_ACTION_CLEAR selects index 0 and reports the change.
	 */
	public void setText(String sText, int iAddAction){
		int iNewWordIndex = 0;
		int iSplitWord = -1;
		TextPlacement textplacementSplitWord = null;
		boolean bSelectionChanged = false;
		
		// Save before parsing
		int iSelectedTextPlacementCount = m_arrayTextPlacementsSelected.size();
		if (iSelectedTextPlacementCount >= 1)
			textplacementSplitWord = m_arrayTextPlacementsSelected.get(0);
		
		// Remember the position of the selected word unless the selection is to be cleared
		if (textplacementSplitWord != null && iAddAction != SET_ACTION_CLEAR) {
			iSplitWord = m_cArrayTextPlacements.indexOf(textplacementSplitWord);
			if (iSplitWord >= 0) {
				// Distance from the end, so words added in front of the selection do not move it
				// off the same word.
				if (iAddAction == SET_ACTION_INSERT)
					iSplitWord = m_cArrayTextPlacements.size() - iSplitWord; // They want the index from the end
			}		
		}
		
		// Without a previous position select the first word and report the change when done
		if (iSplitWord == -1)
			bSelectionChanged = true;
		else
			iNewWordIndex = iSplitWord;
		
		m_sText = normalizeText(sText);
		parseTextIntoTextPlacements();
		
		// Restore the selection at the remembered position
		m_arrayTextPlacementsSelected.clear();
		if (m_cArrayTextPlacements.size() > 0) {
			if (iAddAction == SET_ACTION_INSERT)
				iNewWordIndex = m_cArrayTextPlacements.size() - iNewWordIndex; // They want the index from the end
			
			// With SET_ACTION_INSERT and no remembered position, the index becomes size - 0 =
			// size, so this check leaves nothing selected.
			if (iNewWordIndex < m_cArrayTextPlacements.size() && iNewWordIndex >= 0)
				m_arrayTextPlacementsSelected.add(m_cArrayTextPlacements.get(iNewWordIndex));					
		}
		
		// Clear old text and re-build
		removeAllViews();
		// These pointed at views that were just removed.
		m_cLinkedViewInsertBeforeSpace = null;
		m_cViewInsertBeforeSpace = null;
		
	    // The old views were removed above. The new ones are created by layoutViews2 on the next
	    // onMeasure, which refresh forces.
	    refresh();
		
	    if (m_bEditable && bSelectionChanged == true)
	    	onTextSelectionChanged();
	}

	protected void initialize(){
		DisplayMetrics displayMetrics = App.getDisplayMetrics(getContext());
		m_iTextSizePixels = (int)(20.0f * displayMetrics.density);

		// Create objects used for drawing
		m_cPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_cPaintText.setColor(Color.BLACK);
		m_cPaintText.setTextSize(m_iTextSizePixels);

		m_cPaintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_cPaintBorder.setColor(Color.CYAN);
		
		m_cPaintText.getFontMetrics(m_cFontMetrics);
		
		m_iTextColor = getContext().getResources().getColor(android.R.color.black);
		
		// Make it vertical
		setOrientation(LinearLayout.VERTICAL);
		
		// Listen for long press events
		m_gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
		    @Override
		    public void onLongPress(MotionEvent e) {
		        super.onLongPress(e);
		        
		        // Send up the listening food chain
		        if (m_cListener != null)
		        	m_cListener.onLongPress(VoiceTextEditView.this);
		    }
		});
		
		// Create a blank placement to be used as the empty space to use for insert new word
		// May not get used unless needed
		m_cTextPlacementInsertBeforeSpace = new TextPlacement();
		m_cTextPlacementInsertBeforeSpace.Text = END_ENTRY_SPACES;
		m_cTextPlacementInsertBeforeSpace.Spaces = 1;

		// And another blank one to put at the end
		m_cTextPlacementSpaceView = new TextPlacement();
		m_cTextPlacementSpaceView.Text = END_ENTRY_SPACES;
		
		updateWordMode();
	}

	public static boolean isWhiteSpace(char c) {
		return (isSpace(c) || isNewLine(c));
	}
	public static boolean isNewLine(char c) {
		return ((c == '\r') || (c == '\n'));
	}
	public static boolean isSpace(char c) {
		return (c == ' ');
	}
	public static boolean isPunctuation(char c) {
		return ((c == '.') || (c == '?') || (c == '!'));
	}
	
	/**
	 * Splits m_sText into one placement per word, each carrying the whitespace after it. For "a
	 * \n b" this gives "a" with NewLines 1 and Spaces 1, then "b" with Spaces 1 (the extra space
	 * added after the loop), then the end placeholder. Rebuilt, that is "a\n b ". Spaces before a
	 * newline are dropped and the last word gains one trailing space.
	 */
	protected void parseTextIntoTextPlacements() {
		m_cArrayTextPlacements.clear();
		if (m_sText == null)
			return;

		int iIndex = 0;
		int iTextLength = m_sText.length();
		char cChar;
		TextPlacement textPlacement = null;

		while (iIndex < iTextLength) {
			textPlacement = new TextPlacement(); // Create a blank placement and fill it
			textPlacement.Text = "";
			while (iIndex < iTextLength) {
				cChar = m_sText.charAt(iIndex);

				if (isWhiteSpace(cChar)) {
					textPlacement.EndIndex = iIndex; // Remember where the word ended before appending spaces
					for (; iIndex < iTextLength; iIndex++) {
						cChar = m_sText.charAt(iIndex);
						if (isWhiteSpace(cChar) == false)
							break;

						if (isSpace(cChar))
							textPlacement.Spaces++;
						else if (isNewLine(cChar)) {
							textPlacement.NewLines++;
							// Only spaces after the last newline of a run survive, so "x \n  y"
							// keeps Spaces 2 on "x" and NewLines 1.
							textPlacement.Spaces = 0; // Force it to 0 as all the ones before are worthless
						}
					}

					// The word ends with its trailing white space
					break;
				} else {
					if (textPlacement.Text.length() == 0)
						textPlacement.StartIndex = iIndex;
					
					textPlacement.Text += String.valueOf(cChar);
					iIndex++;
				}
			}

			// An EndIndex of 0 is read as unset, meaning no whitespace closed the word, so the
			// word runs to the end of the scanned text.
			if (textPlacement.EndIndex == 0)
				textPlacement.EndIndex = iIndex;
			
			m_cArrayTextPlacements.add(textPlacement);
		}	
		
		// We messed up the last spaces by appending at the end, make it a space before dropping in placeholder
		if (textPlacement != null)
			textPlacement.Spaces++;

		// Place empty space at end
		m_cTextPlacementSpaceView.StartIndex = m_sText.length();
		// The placeholder is a shared instance, so it is always the last placement after a parse.
		// Its StartIndex is the text length and its EndIndex stays 0.
		m_cArrayTextPlacements.add(m_cTextPlacementSpaceView);
	}

	protected void layoutViews2(int iWidth) {
		float fContentWidth   = (float)iWidth - (float)getPaddingLeft() - (float)getPaddingRight();
		float fSpaceWidth     = m_cPaintText.measureText(" "); // Calculate space width once
		float fTextLineHeight = m_cPaintText.getFontSpacing(); // REMEMBER TO CHECK FOR DIFF LETTER HEIGHTS

		Log.d(TAG, "layoutViews2()");

		// Create our first LinearLayout
		removeAllViews();
		m_cLinkedViewInsertBeforeSpace = null;
		m_cViewInsertBeforeSpace = null;
		LinearLayout linearLayout = createLineLayout();
		addView(linearLayout);
		
		boolean bSetDefaultSelection = false;
		boolean bFoundInsertBeforeSpaceTextPlacement = false;
		
		// We have no selected text so by default select the first
		if (m_arrayTouchViewsSelecting == null)
			m_arrayTouchViewsSelecting = new ArrayList<TextView>();
		if (m_arrayTextPlacementsSelected.size() == 0 && m_cArrayTextPlacements.size() > 0) {
			// Selection defaults to index 0, normally the first word, or the end placeholder when
			// the text is empty.
			m_arrayTextPlacementsSelected.add(m_cArrayTextPlacements.get(0));
			TextView textViewDefault = getTextView(m_cArrayTextPlacements.get(0));
			if (textViewDefault != null)
				m_arrayTouchViewsSelecting.add(textViewDefault);
			bSetDefaultSelection = true;
		}

		// Loop through all the text placements and create the controls and place them into the linear layouts
		TextPlacement textPlacement = null;
		TextView textView = null;
		float fTotalWidthTrack = 0;
		int iEditsSize = m_cArrayTextPlacements.size();
		// The insert-mode space view is emitted just before the placement at
		// m_iTextPlacementInsertBeforeSpacePosition. The x-- makes the next pass revisit that
		// position, and the found flag stops a second insertion.
		for (int x=0; x<iEditsSize; x++) {

			// Choose between replace word or insert space before mode
			if (m_bEditable == false || m_iWordMode != WORDMODE_INSERT || x != m_iTextPlacementInsertBeforeSpacePosition || bFoundInsertBeforeSpaceTextPlacement == true)
				textPlacement = m_cArrayTextPlacements.get(x);
			else {
				// Show the empty space first and come back to this position afterwards
				textPlacement = m_cTextPlacementInsertBeforeSpace;
				bFoundInsertBeforeSpaceTextPlacement = true;
				
				// After this, x is one less than the insert position, so the else-if below never
				// links the space view itself. It links the real word on the next pass.
				x--;
			}

			// Exclude the placeholder space at the end
			// But only do it if they are not currently editing e.g. in the VoiceBoxActivity
			if (m_bEditable == false && textPlacement == m_cTextPlacementSpaceView)
				continue;
			
			textView = createTextView(textPlacement);

			textView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			float fViewWidth = textView.getMeasuredWidth();
			textView.invalidate();

			// We need to keep track of the textview that corresponds to the INSERT mode
			if (textPlacement == m_cTextPlacementInsertBeforeSpace) {
				textView.setBackgroundResource(getSelectedBackground());
				if (m_cViewInsertBeforeSpace == null)
					m_cViewInsertBeforeSpace = textView;
			} else if (x == this.m_iTextPlacementInsertBeforeSpacePosition) {
				// This is used to track the view that gets highlighted when in insert mode
				m_cLinkedViewInsertBeforeSpace = textView;
			}			

			// Do we need to start a new line, if so then create it
			if ((fViewWidth + fTotalWidthTrack) > fContentWidth) {
				// A word that does not fit starts a new line layout. The width is measured from
				// the TextView, so it includes its font and padding.
				linearLayout = createLineLayout();
				addView(linearLayout);
				
				fTotalWidthTrack = 0;
			}
			
			linearLayout.addView(textView);
			fTotalWidthTrack += fViewWidth;
			
			// Make any that are supposed to be selected appear selected
			if (m_bEditable == true && m_iWordMode == WORDMODE_REPLACE && m_arrayTextPlacementsSelected.indexOf(textPlacement) >= 0) {
				textView.setBackgroundResource(getSelectedBackground());
				
				// If we have set the text color of selected words then set it
				if (m_iSelectedTextColor != 0)
					textView.setTextColor(m_iSelectedTextColor);
				
				if (m_arrayTouchViewsSelecting.indexOf(textView) < 0)
					m_arrayTouchViewsSelecting.add(textView);
			}
			
			// Add any spaces with the view as a space character and try to add it to the same layout
			if (textPlacement.Spaces > 0 && ((textPlacement.Spaces * fSpaceWidth) + fTotalWidthTrack) < fContentWidth) {
				// The first test uses the paint's space width as an estimate, and the measured
				// view is checked again below. Spaces that do not fit are dropped at the line end
				// rather than wrapped.
				textView = createTextSpaceView(textPlacement);				
				textView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				fViewWidth = textView.getMeasuredWidth();
				textView.invalidate();
				
				if ((fViewWidth + fTotalWidthTrack) <= fContentWidth) {
					linearLayout.addView(textView);
					fTotalWidthTrack += fViewWidth;
				}
			}
			
			// Special case for empty line
			if (textPlacement.NewLines > 0 && x < iEditsSize-1) {
				// Empty lines get one layout sized for all but the first new line
				if (textPlacement.NewLines > 1) {
					// For n newlines there is one spacer layout (n - 1) line heights tall, then a
					// fresh line. Three newlines at a 24px font spacing give a 48px spacer. The
					// last placement never opens a line.
					linearLayout = createLineLayout();
					((LinearLayout.LayoutParams)linearLayout.getLayoutParams()).height = (int)((textPlacement.NewLines - 1) * fTextLineHeight);
					addView(linearLayout);
				}
				
				linearLayout = createLineLayout();
				addView(linearLayout);					
				fTotalWidthTrack = 0;
			}
		}

		// Reports the default selection chosen above. onTextSelectionChanged calls refresh only
		// when the position changes, so this does not rebuild in a loop.
		if (m_bEditable == true && bSetDefaultSelection == true)
			onTextSelectionChanged();
	}
	
	protected LinearLayout createLineLayout() {
        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.HORIZONTAL);

        return ll;
	}
	
	protected TextView createTextSpaceView(TextPlacement textplacement) {
		TextView textView = new TextView(getContext());
		textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_iTextSizePixels);
		
		String sSpace = "";
		for (int x=0; x<textplacement.Spaces; x++)
			sSpace += " ";				
		textView.setText(sSpace);
		
		return textView;
	}

	protected TextView createTextView(TextPlacement textplacement) {
		TextView textView = new TextView(getContext());
		textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		textView.setText(textplacement.Text);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_iTextSizePixels);
		textView.setTag(textplacement);
		textView.setTextColor(m_iTextColor);
		if (m_cFont != null)
			textView.setTypeface(m_cFont);
		
		
		if (m_bEditable == true) {
			textView.setBackgroundResource(R.drawable.voice_box_edit_word_selectable);
	        ((LinearLayout.LayoutParams) textView.getLayoutParams()).bottomMargin = 0;
	        textView.setPadding(0, 0, 0, 0);
		}
		
		return textView;
	}
	
	protected TextView getTextView(TextPlacement textPlacement) {
		View v = findViewWithTag(textPlacement);
		if (v instanceof TextView)
			return (TextView)v;
		
		return null;
	}
	
	protected void layoutViews(int iWidth) {
		Paint paint = m_cPaintText;
		paint.getFontMetricsInt(paint.getFontMetricsInt());

		// Loop through text and calculate the layout of each word
        float x                   = (float)getPaddingLeft();
        // The first baseline sits one font top below the padding. Lines then step by text height
        // plus leading.
        float y                   = getPaddingTop() + (-m_cFontMetrics.top);
        
        float fContentWidth   = (float)iWidth - (float)getPaddingLeft() - (float)getPaddingRight();        
        float fSpaceWidth     = m_cPaintText.measureText(" "); // Calculate space width once
        float fTextLineHeight = (m_cFontMetrics.descent - m_cFontMetrics.ascent);
       	float fTextLineSpace  = fTextLineHeight + m_cFontMetrics.leading;
       	
        TextPlacement textPlacement = null;
        int iEditsSize = m_cArrayTextPlacements.size();
        for (int i=0; i<iEditsSize; i++) {
            textPlacement = m_cArrayTextPlacements.get(i);
            
            textPlacement.width = m_cPaintText.measureText(textPlacement.Text);
            textPlacement.height = fTextLineHeight;

            if ((textPlacement.width + x) > fContentWidth) {
            	// A word that is too wide for an empty line stays on it rather than leaving a
            	// blank line.
            	if (x > (float)getPaddingLeft())
            		y += fTextLineSpace;
            	x = (float)getPaddingLeft();
            }

            textPlacement.x = x;
            textPlacement.y = y;

            x += textPlacement.width;

            if (textPlacement.Spaces > 0)
                x += (textPlacement.Spaces * fSpaceWidth);

            // New line?
            if (textPlacement.NewLines > 0) {
                y += (textPlacement.NewLines * fTextLineSpace); // Modify y by spaces * space height   
                x = getPaddingLeft();
            }
        }
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int ownWidth = getMeasuredWidth();
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

		// Rebuild the views only if the width has changed, there are none yet or a rebuild was requested
		if (ownWidth != parentWidth || (getChildCount() == 0 && m_sText != null && m_sText.length() > 0) || m_bForceRemakeViews == true) {
			// The flag is cleared before the rebuild, so a refresh raised during layoutViews2
			// schedules one more rebuild rather than being lost.
			m_bForceRemakeViews = false;
			
			layoutViews2(parentWidth);
			// Measures again so the line layouts just created are included in this view's size.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);			
		}
	}
		
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public String getText() {
		return m_sText;
	}
	
	protected void deleteSelectedText() {
		if (m_arrayTextPlacementsSelected != null && m_arrayTextPlacementsSelected.size() > 0 ) {
			// If the deleted word was at or past the last index, now the placeholder, the previous
			// word is selected instead. With 3 words plus the placeholder, deleting index 2
			// selects index 1.
			int iSelectedIndex = m_cArrayTextPlacements.indexOf(m_arrayTextPlacementsSelected.get(0));
			
			for (TextPlacement textPlacement : m_arrayTextPlacementsSelected)
				m_cArrayTextPlacements.remove(textPlacement);
			
			// Must run before refresh, while the old views still exist, so their backgrounds can
			// be reset through their tags.
			deselectTextView();
			rebuildText();
			updatePlacementIndices();
			
			refresh();
			
			// Select the word that took the place of the last one
			if (iSelectedIndex >= (m_cArrayTextPlacements.size() - 1) && iSelectedIndex > 0)
				iSelectedIndex--;
			
			selectWordByIndex(iSelectedIndex);
		}
	}
	
	protected boolean isTextSelected() {
		if (m_arrayTextPlacementsSelected != null && m_arrayTextPlacementsSelected.size() > 0)
			return true;
		return false;
	}
	
	protected void deselectTextView() {
		if (m_arrayTextPlacementsSelected != null && m_arrayTextPlacementsSelected.size() > 0) {
			for (TextPlacement textPlacement : m_arrayTextPlacementsSelected) {
				TextView textView = getTextView(textPlacement);
				if (textView != null) {
					textView.setBackgroundResource(R.drawable.voice_box_edit_word_selectable);
					textView.setTextColor(m_iTextColor);
				}
			}
			
			m_arrayTextPlacementsSelected.clear();
			onTextSelectionRemoved();
		}
	}
	
	protected void onTextViewSelected(TextView textView) {
		if (textView != null) {
			// Deselect all and select the one we clicked
			deselectTextView();
			
			ArrayList<TextView> arrayViews = new ArrayList<TextView>();
			arrayViews.add(textView);
			selectViews(arrayViews);
			
			if (m_bEditable == true) {
				textView.setBackgroundResource(getSelectedBackground());
			}

			// Keep track of it
			if (m_arrayTouchViewsSelecting == null)
				m_arrayTouchViewsSelecting = new ArrayList<TextView>();
			if (m_arrayTouchViewsSelecting.indexOf(textView) < 0)
				m_arrayTouchViewsSelecting.add(textView);
			if (m_arrayTextPlacementsSelected.indexOf((TextPlacement)textView.getTag()) < 0)
				m_arrayTextPlacementsSelected.add((TextPlacement)textView.getTag());
		}
	}
	
	protected void rebuildText() {
		m_sText = buildText(m_cArrayTextPlacements);
	}
	
	private void updatePlacementIndices() {
		int iOffset = 0;
		for (TextPlacement textPlacement : m_cArrayTextPlacements) {
			if (isTextSpacePlacement(textPlacement)) {
				textPlacement.StartIndex = m_sText.length();
				continue;
			}
			textPlacement.StartIndex = iOffset;
			textPlacement.EndIndex = iOffset + textPlacement.Text.length();
			iOffset += textPlacement.getFullText().length();
		}
	}
	
	protected String buildText(ArrayList<TextPlacement> arrayTextPlacements) {
		String sText = "";
		
		int iSize = arrayTextPlacements.size();
		for (int x=0; x<iSize; x++) {
			TextPlacement textPlacement = arrayTextPlacements.get(x);
			// A parsed word never contains spaces, so a last placement reading END_ENTRY_SPACES
			// can only be the end placeholder. It is left out of the text.
			if (x == iSize-1 && textPlacement.Text.equals(END_ENTRY_SPACES))
				continue;
			
			sText += textPlacement.getFullText();
		}
		
		return sText;
	}
	
	/**
	 * Trimmed, because selected placements carry their trailing spaces and newlines.
	 */
	public String getSelectedTextString() {
		return buildText(m_arrayTextPlacementsSelected).trim();
	}

	protected TextPlacement getSelectedTextPlacement() {
		if (m_arrayTextPlacementsSelected.size() == 0)
			return null;
		
		return m_arrayTextPlacementsSelected.get(0);
	}
	
	protected ArrayList<TextPlacement> getSelectedTextPlacements() {
		return m_arrayTextPlacementsSelected;
	}

	protected void selectText(TextPlacement textPlacement) {
		TextView textView = getTextView(textPlacement);
		onTextViewSelected(textView);
	}
	
	/**
	 * The last placement is normally the end placeholder, so this selects the blank spot after the
	 * text.
	 */
	protected void selectEndText() {
		if (m_cArrayTextPlacements.size() > 0)
			selectText(m_cArrayTextPlacements.get(m_cArrayTextPlacements.size()-1));
	}
	
	protected int getWordCount()
	{
		return (m_cArrayTextPlacements.size());
	}
	
	protected void selectWordByIndex(int iIndex) {
		// Select
		if (iIndex < m_cArrayTextPlacements.size() && iIndex >= 0)
			selectText(m_cArrayTextPlacements.get(iIndex)); // Select
	}

	protected void setListener(VoiceTextEditListener listener) {
		m_cListener = listener;
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	super.onTouchEvent(event);
		TextView textView = null;
    	
        // Returning true below keeps the MOVE and UP events of this gesture coming here. The
        // gesture detector sees every event after this switch.
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN: {
            m_fTouchStartX = event.getX();
            m_fTouchStartY = event.getY();

        	m_textviewTouchStart = findTextViewByPosition((int) event.getX(), (int) event.getY());
        	
            m_bLongPressing = false;
            m_bDraggingSelection = false;
            m_textviewDragFocus = null; 
            break;
        }
            
        case MotionEvent.ACTION_MOVE: {
        	if (m_bDraggingSelection) {
        		int iDraggingResourceId = getSelectedBackground();
        		// Event coordinates are local, so outside means above 0 or below this view's
        		// height. Only the vertical direction counts as a drop-to-delete.
        		if (event.getY() < 0 || (event.getY() > (getBottom() - getTop()))) {
        			// Dragged outside the text box, show it as about to be deleted
        			if (m_cListener != null && m_arrayTextPlacementsSelected != null && m_arrayTextPlacementsSelected.size() > 0)
        				m_cListener.onTextDeleting(this, m_arrayTextPlacementsSelected.get(0).StartIndex, m_arrayTextPlacementsSelected.get(m_arrayTextPlacementsSelected.size()-1).EndIndex);
        			iDraggingResourceId = R.drawable.voice_box_edit_word_selected_deleting;
        		} else {
	        		if (m_cListener != null)
	        	        m_cListener.onTextDeleting(this, -1, -1);
        		}

                for (View view : m_arrayTouchViewsSelecting)
                	view.setBackgroundResource(iDraggingResourceId);        			
        	} else if (m_iWordMode == WORDMODE_REPLACE) {
	        	// We want to select everything between the view we originally touched and the text view that we are currently on
        		textView = findTextViewByPosition((int) event.getX(), (int) event.getY());
        		if (m_textviewTouchStart != null && textView != null)
	        		if (m_textviewTouchStart != textView) {            	
	        			deselectTextView(); // Deselect anything we had selected
	        			selectingViewsBetweenViews(m_textviewTouchStart, textView); 
	        		}
        	}

        	break;
        }
        
        case MotionEvent.ACTION_UP: {
        	if (m_bDraggingSelection) {
        		// Dropped the selected text
    	        if (event.getY() < 0 || (event.getY() > (getBottom() - getTop()))) {
    	        	// Dropped outside text box, delete it
    	        	deleteSelectedText();
    	        	
        			if (m_cListener != null)
        				m_cListener.onTextUpdated(this, m_sText, VoiceTextEditListener.ACTION_DELETE);
    	        } else {
    	        	textView = findTextViewByPosition((int) event.getX(), (int) event.getY());

    	        	// Releasing on the start view keeps the selection and only reports it again.
    	        	if (textView == m_textviewTouchStart) {
						onTextSelectionChanged();
    	        	} else {
	        			deselectTextView(); // Deselect anything we had selected
	        			clearSelectingViews();
	        			selectingViewsBetweenViews(textView, textView); 

	        			selectViews(m_arrayTouchViewsSelecting); // Reselect it
    	        	}
    	        }
        	} else if (m_bLongPressing == false) {
            	textView = findTextViewByPosition((int) event.getX(), (int) event.getY());
            	if (m_textviewTouchStart != null && textView != null) {
            		// A tap selects only when it lifts on the same word it started on. Space views
            		// are not selectable.
            		if (textView == m_textviewTouchStart && isTextSpaceView(m_textviewTouchStart) == false) {
            			selectingViewsBetweenViews(textView, textView); // Select just the one view
                		if (m_arrayTouchViewsSelecting.size() > 0)
                    		selectViews(m_arrayTouchViewsSelecting); // Reselect it
            		} else if (m_iWordMode == WORDMODE_REPLACE && m_arrayTouchViewsSelecting.size() > 0) {
                		selectViews(m_arrayTouchViewsSelecting); // Reselect it
            		}
            	} else {
               		// We clicked outside the words into an empty space so select the first word
					ArrayList<TextView> arrayViews = new ArrayList<TextView>();
					// A tap in empty space selects the first word of the first line. getFirstView
					// returns null when that line has no word.
					TextView textViewFirst = getFirstView();
					if (textViewFirst != null) {
						arrayViews.add(textViewFirst);
						selectViews(arrayViews);
					}
            	}
        	}
    		
        	m_bLongPressing = false;
        	m_bDraggingSelection = false;
            break;
        }

        default: {
        }
        }

        m_gestureDetector.onTouchEvent(event);
        return true;
    }
    
    /**
     * Bounds are inclusive and x, y are in the parent's coordinates. On a shared edge the earlier
     * child wins.
     */
    protected static View findViewByPosition(ViewGroup parent, int x, int y) {
        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (child.getTop() <= y && child.getBottom() >= y
                    && child.getLeft() <= x && child.getRight() >= x) {
            	
                return child;
            }
        }

        return null;
    }

    protected TextView findTextViewByPosition(int x, int y) {
    	TextView textView = null;
    	
    	View viewLayout = findViewByPosition(this, x, y);
    	if (viewLayout instanceof ViewGroup) {
	        // Two levels: this view holds line layouts, which hold the word and space views, so
	        // the point is shifted into the line's coordinates.
	        View v = findViewByPosition((ViewGroup)viewLayout, x - viewLayout.getLeft(), y - viewLayout.getTop());
	        if (v instanceof TextView)
	        	textView = (TextView)v;   		
    	}
    	
        return textView;
    }
    
    
    protected void selectingViewsBetweenViews(TextView startTextView, TextView endTextView) {
    	if (startTextView == null || endTextView == null)
    		return;
    	
    	clearSelectingViews();
    	
        ArrayList<TextView> arrayViews = getViewsBetweenViews(startTextView, endTextView);
        if (arrayViews != null) {
        	int iSize = arrayViews.size();
        	for (int x=0; x<iSize; x++) {
            	arrayViews.get(x).setBackgroundResource(getSelectedBackground());
        	}
        }
        
        m_arrayTouchViewsSelecting = arrayViews;
    }
    
    protected ArrayList<TextView> getSelectedViews() {
    	ArrayList<TextView> arrayViews = new ArrayList<TextView>();
    	
    	LinearLayout linearLayout = null;
    	TextView     textView     = null;
    	
        int iChildCountParent = getChildCount();
        for (int x=0; x<iChildCountParent; x++) {
        	// The casts rely on layoutViews2 adding only line layouts here and only TextViews
        	// inside them.
        	linearLayout = (LinearLayout)getChildAt(x);
        	
            int iLinearChildCount = linearLayout.getChildCount();
            for (int y=0; y<iLinearChildCount; y++) {
            	textView = (TextView)linearLayout.getChildAt(y);

                if (m_arrayTextPlacementsSelected.indexOf(textView.getTag()) >= 0 && isTextSpaceView(textView) == false && isTextInsertBeforeSpaceView(textView) == false) {
	            	arrayViews.add(textView);
                }
            }        	
        }    	
    	
    	return arrayViews;
    }

    protected ArrayList<TextView> getViewsBetweenViews(TextView startTextView, TextView endTextView) {
    	if (startTextView == null)
    		return null;
    	
    	if (endTextView == null)
    		return null;
    	
    	// The insert space view stands for the word it is linked to
    	if (isTextInsertBeforeSpaceView(startTextView))
    		startTextView = m_cLinkedViewInsertBeforeSpace;
    	
    	if (isTextInsertBeforeSpaceView(endTextView))
    		endTextView = m_cLinkedViewInsertBeforeSpace;
    	
    	ArrayList<TextView> arrayViews = new ArrayList<TextView>();
    	
    	// Lines are ordered by their index in this view, and views on the same line by their index
    	// in the line. A view outside this view gives -1 and an empty list.
    	int iStartIndex = indexOfChild((View)startTextView.getParent());
    	int iEndIndex   = indexOfChild((View)endTextView.getParent());
    	
    	TextView textView          = null;
    	
    	// Switch indexes around if going backwards
    	int iTempIndex = 0;
    	if (iStartIndex > iEndIndex) {
    		iTempIndex = iStartIndex;
    		iStartIndex = iEndIndex;
    		iEndIndex = iTempIndex;
    		
    		textView = startTextView;
    		startTextView = endTextView;
    		endTextView = textView;
    	} else if (iStartIndex == iEndIndex) {
    		// If they are on the same line we still need to order them
    		LinearLayout linearLayout = (LinearLayout)getChildAt(iStartIndex);
    		if (linearLayout.indexOfChild(startTextView) > linearLayout.indexOfChild(endTextView)) {
        		textView = startTextView;
        		startTextView = endTextView;
        		endTextView = textView;    			
    		}
    	}
    	
    	LinearLayout linearLayout = null;
        if (iStartIndex >= 0 && iEndIndex >= 0) {
        	boolean bSelecting = false;
        	for (int i=iStartIndex; i<=iEndIndex; i++) {
            	linearLayout = (LinearLayout)getChildAt(i);
            	
                int iChildCount = linearLayout.getChildCount();
                for (int y=0; y<iChildCount; y++) {
                	textView = (TextView)linearLayout.getChildAt(y);

                	// Space views are skipped. The break ends only the inner loop, but the end
                	// view sits on the last line walked, so the walk stops there.
                	if (bSelecting == false && textView == startTextView) {
                		bSelecting = true;
                	}
                	if (bSelecting == true) {
                    	if (isTextSpaceView(textView) == false)
    	            		arrayViews.add(textView);
	            		
                    	if (textView == endTextView) {
                    		break;
                    	}
                	}
                }        	
        	}    		
        }
        
    	return arrayViews;
    }
    
    public boolean isTextSpacePlacement(TextPlacement textPlacement) {
    	if (textPlacement == m_cTextPlacementSpaceView)
    		return true;
    	return false;
    }
    
    public boolean isTextInsertBeforeSpacePlacement(TextPlacement textPlacement) {
    	if (textPlacement == m_cTextPlacementInsertBeforeSpace)
    		return true;
    	return false;
    }

    /**
     * Word views always carry their placement as a tag, and space views are built without one.
     */
    protected boolean isTextSpaceView(TextView textView) {
    	// No tag and it is a space
    	if (textView.getTag() == null && textView.getText().toString().trim().length() == 0)
    		return true;
    	return false;
    }

    protected boolean isTextEndView(TextView textView) {
    	// If it is the last TextPlacement then true
    	return m_cArrayTextPlacements.indexOf((TextPlacement)textView.getTag()) == m_cArrayTextPlacements.size() - 1;
    }
    
    protected boolean isTextInsertBeforeSpaceView(TextView textView) {
    	// If the Tag is the m_cTextPlacementInsertBeforeSpace then it is true
    	return (textView.getTag() == m_cTextPlacementInsertBeforeSpace);
    }
    
    /**
     * Only resets the look. The list itself is replaced by the caller.
     */
    protected void clearSelectingViews() {
        if (m_arrayTouchViewsSelecting != null) {
        	int iSize = m_arrayTouchViewsSelecting.size();
        	for (int x=0; x<iSize; x++) {
	            View view = m_arrayTouchViewsSelecting.get(x);
	            view.setBackgroundResource(R.drawable.voice_box_edit_word_selectable);
	            ((TextView)view).setTextColor(m_iTextColor);
        	}
        }    	
    }
    
    /**
     * Replaces the selected placements with the tags of the given views, keeps the touch list in
     * step for later deselection, and reports the change.
     */
    protected void selectViews(ArrayList<TextView> arrayViewsToSelect) {
        if (m_arrayTextPlacementsSelected != null) { // We should always have something selected
        	m_arrayTextPlacementsSelected.clear();
        	if (arrayViewsToSelect != null) {
	        	int iSize = arrayViewsToSelect.size();
	        	for (int x=0; x<iSize; x++) {
	        		m_arrayTextPlacementsSelected.add((TextPlacement)arrayViewsToSelect.get(x).getTag());
	
	        		// Make sure that our touch view selecting contains the same views for deselection later on
	                if (m_arrayTouchViewsSelecting != null)
	                	if (m_arrayTouchViewsSelecting.indexOf(arrayViewsToSelect.get(x)) < 0)
	                		m_arrayTouchViewsSelecting.add(arrayViewsToSelect.get(x));
	        	}
	
				onTextSelectionChanged();
        	}
        }
    }
    
    protected void onLongPressTextView(MotionEvent event) {
		if (m_arrayTouchViewsSelecting == null)
			m_arrayTouchViewsSelecting = new ArrayList<TextView>();
    	if (m_textviewTouchStart != null && m_arrayTouchViewsSelecting.size() == 0)
    		m_arrayTouchViewsSelecting.add(m_textviewTouchStart);
    	
    	if (m_arrayTouchViewsSelecting != null && m_arrayTouchViewsSelecting.size() > 0) {
    		// If you want to hold on it and start dragging where ever
    		for (TextView textView : m_arrayTouchViewsSelecting) {
    			int iLeft = ((View)textView.getParent()).getLeft();
    			int iTop  = ((View)textView.getParent()).getTop();

    			// A word's bounds are relative to its line, so the line's offset is added to
    			// compare with event coordinates.
    			if (textView.getTop() + iTop <= event.getY() && textView.getBottom() + iTop >= event.getY() 
         				&& textView.getLeft() + iLeft <= event.getX() && textView.getRight() + iLeft >= event.getX()) {
    	            Log.d(TAG, "onLongPressTextView() Long pressing on selected text");
    	            m_bLongPressing = true;
    	            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    	            
    	            break;
    			}
    		}
    	}
    }
 	    
 	protected void moveSelectedTextBeforeFocus() {
        if (m_arrayTextPlacementsSelected != null && m_arrayTextPlacementsSelected.size() != 0) {
			int iTextStartIndex = m_arrayTextPlacementsSelected.get(0).StartIndex;
			int iTextEndIndex = m_arrayTextPlacementsSelected.get(m_arrayTextPlacementsSelected.size()-1).EndIndex;
			// Requires m_textviewDragFocus to hold a tagged word view. The ACTION_DOWN handler
			// resets it to null.
			int iTextDestinationIndex = ((TextPlacement)m_textviewDragFocus.getTag()).StartIndex;
			
			String sNewText = moveText(getText(), iTextStartIndex, iTextEndIndex, iTextDestinationIndex); // Need to check each portion not across if it contains a space seperator
			
			// Replace the text so it refreshes the edits
			if (sNewText != null && sNewText.length() > 0)
				setText(sNewText);
			
			if (m_cListener != null)
				m_cListener.onTextUpdated(this, sNewText, VoiceTextEditListener.ACTION_UPDATE);
    	}
    }
 	
 	protected void onTextSelectionChanged() {
		if (m_cListener != null && m_cArrayTextPlacements.size() > 0 && m_arrayTextPlacementsSelected.size() > 0) {
			// Requires a non-empty selection, because get(0) throws on an empty list. The value is
			// a placement index, not a string index.
			int iInsertBeforeSpace = m_cArrayTextPlacements.indexOf(m_arrayTextPlacementsSelected.get(0));
			
			m_cListener.onTextSelected(this, m_cArrayTextPlacements.indexOf(m_arrayTextPlacementsSelected.get(0)), m_cArrayTextPlacements.indexOf(m_arrayTextPlacementsSelected.get(m_arrayTextPlacementsSelected.size()-1)));
			
			// If the position that the m_cTextPlacementInsertBeforeSpace used to be located is different then we need to refresh
			if (iInsertBeforeSpace != m_iTextPlacementInsertBeforeSpacePosition) {
				m_iTextPlacementInsertBeforeSpacePosition = iInsertBeforeSpace;
				// The insert-mode space view is placed by this index, so moving the selection
				// means rebuilding the views.
				refresh();
			}
		}
    }

	protected void onTextSelectionRemoved() {
		if (m_cListener != null)
			m_cListener.onTextSelected(this, -1, -1);
    }
		
	
	public int getSelectedBackground() {
		if (m_iSelectedBackground != 0)
			return m_iSelectedBackground;
		return R.drawable.voice_box_edit_word_selected;
	}
	
	public void setSelectedBackground(int iResId) {
		m_iSelectedBackground = iResId;
		
		ArrayList<TextView> arrayViews = getSelectedViews();
		if (arrayViews != null) {
			for (TextView view : arrayViews) {
				view.setBackgroundResource(m_iSelectedBackground != 0 ? m_iSelectedBackground : R.drawable.voice_box_edit_word_selected);
			}		
		}
		
		if (m_cViewInsertBeforeSpace != null)
			m_cViewInsertBeforeSpace.setBackgroundResource(m_iSelectedBackground != 0 ? m_iSelectedBackground : R.drawable.voice_box_edit_word_selected);
	}

	public void setSelectedTextColor(int iColor) {
		m_iSelectedTextColor = iColor;
		
		ArrayList<TextView> arrayViews = getSelectedViews();
		if (arrayViews != null) {
			for (TextView view : arrayViews) {
				view.setTextColor(m_iSelectedTextColor != 0 ? m_iSelectedTextColor : m_iTextColor);
			}		
		}		
	}

	public void setEditable(boolean b) {
		m_bEditable = b;
	}
	
	protected boolean isEditable() {
		return m_bEditable;
	}
	
	protected TextView getFirstView() {
		TextView textView = null;
		
		if (getChildCount() > 0)
		{
			LinearLayout layout = (LinearLayout)getChildAt(0);
			if (layout.getChildCount() > 0)
			{
				// First view on the line that is a word
				for(int x=0; x<layout.getChildCount(); x++)
				{
					TextView textViewChild = (TextView)layout.getChildAt(x);
					if (isTextInsertBeforeSpaceView(textViewChild) == false && isTextSpaceView(textViewChild) == false)
					{
						textView = textViewChild;
						break;
					}
				}
			}
		}
		
		return textView;
	}
	
	public void setWordMode(int iMode) {
		if (m_iWordMode != iMode) {
			m_iWordMode = iMode;
			
			updateWordMode();
			refresh();			
		}
	}
	
	public int getWordMode() {
		return m_iWordMode;
	}
	
	/**
	 * In insert mode, 0 falls back to the default background and the normal text color.
	 */
	protected void updateWordMode() {
    	// Runs from initialize before any views exist, so only the stored values change then.
    	setSelectedBackground(m_iWordMode == WORDMODE_REPLACE ? R.drawable.voice_box_edit_word_selected_replace : 0);
    	setSelectedTextColor(m_iWordMode == WORDMODE_REPLACE ? getResources().getColor(R.color.voicebox_replace_selected_text) : 0);
	}

	/**
	 * Both ends are inclusive, so the whitespace index right after a word maps to that word. In
	 * "Hi there", index 2 gives "Hi" and index 3 gives "there". The first match wins.
	 */
	protected TextPlacement getTextPlacementAtStringIndex(int iIndex) {
		// Loop through all of them and check start and end index
		for (TextPlacement textPlacement : m_cArrayTextPlacements) {
			// The end placeholder has StartIndex = length and EndIndex 0, so it matches only index
			// 0 of an empty text.
			if (textPlacement.StartIndex <= iIndex && textPlacement.EndIndex >= iIndex)
				return textPlacement;
		}
		
		return null;
	}
	
	
	/**
	 * Changes only the selection list, not any view backgrounds. The listener is told only when
	 * the first selected placement differs.
	 */
	public void selectTextPlacementAtStringIndex(int iIndex) {
		TextPlacement textPlacement = getTextPlacementAtStringIndex(iIndex);
		if (textPlacement != null) {
			// Only send update if it changes
			TextPlacement textPlacementCurrent = null;
			if (m_arrayTextPlacementsSelected.size() > 0)
				textPlacementCurrent = m_arrayTextPlacementsSelected.get(0);
			
			m_arrayTextPlacementsSelected.clear();
			m_arrayTextPlacementsSelected.add(textPlacement);
			
			if (textPlacementCurrent != textPlacement) // Just fill the array if it would return the same placement
				onTextSelectionChanged();
		}
	}
	
	/**
	 * Returns null for a reversed or negative range, a negative destination, or a destination
	 * inside [start, end). A destination equal to iEndIndex is allowed. Null or empty text is
	 * returned unchanged.
	 */
	public static String moveText(String sText, int iStartIndex, int iEndIndex, int iDestinationIndex) {
		if (iEndIndex < iStartIndex) {
			return null;
		}
		
		// Validate that the new index is not in the middle of the old replaced text
        // Valid       <*>
    	// Invalid  <*<<   >>>*>
		if (iDestinationIndex >= iStartIndex && iDestinationIndex < iEndIndex) {
			return null;
		}

		if (iStartIndex < 0) {
			return null;
		}
		if (iEndIndex < 0) {
			return null;
		}
		if (iDestinationIndex < 0) {
			return null;
		}
		
		if (sText == null || sText.length() == 0) {
			return sText;
		}
		
		// Remove the text portion
		String sCutText = sText.substring(iStartIndex, iEndIndex);
		
		// Figure out if we are going forwards or backwards
		if (iDestinationIndex < iStartIndex) {
			// Moving backward: the cut range lies after the destination, so it is removed first
			// without shifting the destination index.
			sText = replaceTextInText(sText, "", iStartIndex, iEndIndex); // Remove the text
			sText = replaceTextInText(sText, sCutText, iDestinationIndex, iDestinationIndex); // Replace location
		} else {
			// Moving forward: the insertion lies after the range, so it goes first and leaves the
			// range indices pointing at the cut text.
			sText = replaceTextInText(sText, sCutText, iDestinationIndex, iDestinationIndex);
			sText = replaceTextInText(sText, "", iStartIndex, iEndIndex); // Remove the text
		}
		
		return sText;
	}
	
	/**
	 * Replaces a string at start and end indexes with another string.
	 * @param sText Text to replace.
	 * @param sNewText Text to replace with.
	 * @param iStartIndex
	 * @param iEndIndex
	 * @return
	 */
	public static String replaceTextInText(String sText, String sNewText, int iStartIndex, int iEndIndex) {
		return replaceTextInText(sText, sNewText, iStartIndex, iEndIndex, false);
	}
	
	/**
	 * Replaces a string at start and end indexes with another string.
	 * @param sText Text to replace.
	 * @param sNewText Text to replace with.
	 * @param iStartIndex
	 * @param iEndIndex
	 * @return
	 */
	public static String replaceTextInText(String sText, String sNewText, int iStartIndex, int iEndIndex, boolean bForceRedundant) {
		// Null or empty text, and indices outside 0..length or reversed, return the text
		// unchanged, so nothing can be inserted into empty text. The seam on each side is
		// collapsed to one space.
		if (sText == null || sText.length() == 0)
			return sText;

		if (iStartIndex < 0 || iStartIndex > sText.length())
			return sText;

		if (iEndIndex < 0 || iEndIndex > sText.length())
			return sText;

		if (iEndIndex < iStartIndex)
			return sText;
		
		if (sNewText == null)
			sNewText = "";
		
		sNewText = sNewText.trim();
		
		// Example: "Hello world. Bye" with range 6..12 ("world.") and "Earth" gives front "Hello",
		// end "Bye" and trailing punctuation ".". The result is "Hello earth. Bye".
		String sFront          = sText.substring(0, iStartIndex).trim();
		String sEnd            = sText.substring(iEndIndex).trim();
		String sExisting       = sText.substring(iStartIndex, iEndIndex).trim();
		String sTrailEndPunct  = null;
		
		// Grab ending punctuation
		if (iEndIndex > 0 && isPunctuation(sText.charAt(iEndIndex-1))) 
			sTrailEndPunct = sText.substring(iEndIndex-1, iEndIndex);
				
		// We found front text, if it ends in a punctuation then assume new sentence else statement
		if (sFront.length() > 0 && isPunctuation(sFront.charAt(sFront.length() - 1)) == false && sNewText.length() > 0) {

			// If it does not match then lower it
			if (bForceRedundant == false && sNewText.equalsIgnoreCase(sExisting) == false && (sExisting.length() == 0 || Character.isUpperCase(sExisting.charAt(0)) == false)) {
				// Lowercased because the front does not end a sentence. It is left as is when
				// forced, when it equals the replaced text ignoring case, or when the replaced
				// text began in uppercase. This uses the default locale.
				sNewText = sNewText.substring(0, 1).toLowerCase(Locale.getDefault()) + sNewText.substring(1);
			}
			
			// Don't allow new text to end in a punctuation if we found ending punctuation
			if (isPunctuation(sNewText.charAt(sNewText.length() - 1)))
				sNewText = sNewText.substring(0, sNewText.length() - 1); // Chop it out
			// Any punctuation of the new text was dropped above, so the replaced range's own
			// trailing punctuation decides the sentence end.
			sNewText = sNewText.trim(); // Trim one of the spaces
		}
		
		sText = sFront + " " + sNewText;
		sText = sText.trim();

		// Make sure the end punctuation matches up
		if (sTrailEndPunct != null && sTrailEndPunct.length() > 0) {
			// One punctuation mark at most: an existing one is swapped for the mark carried over
			// from the replaced range.
			if (sText.length() > 0 && isPunctuation(sText.charAt(sText.length() - 1)))
				sText = sText.substring(0, sText.length() - 1);
			sText += sTrailEndPunct;
		}
		
		// Put the last part in there
		if (sEnd.length() > 0 && isPunctuation(sEnd.charAt(0)) == false)
			sText += " ";
		// No space is added before an end that starts with punctuation, so "Hello there" plus ".
		// Bye" becomes "Hello there. Bye".
		sText += sEnd;		
		
		sText = sText.trim();
		
		return sText;
	}

	/**
	 * Field initializers run before the constructor body, so the assignment made in initialize is
	 * kept.
	 */
	private GestureDetector m_gestureDetector  = null;
}
