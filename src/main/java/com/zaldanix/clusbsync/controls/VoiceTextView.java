/*
 * A horizontal LinearLayout that inflates R.layout.voicetextview and shows one VoiceEntry in the
 * single child slot of linearLayoutTextView, either as a read-only styled TextView or as an
 * editable VoiceTextEditView, never both at once. setEditMode, setVoiceEntry and setTextSize act
 * on whichever child is present, and updateVoiceEntryDisplay swaps the child when the mode no
 * longer matches. Selection drives the background and toolbar visibility, and toolbar clicks are
 * dispatched by view id to an OnToolbarOptionListener. After each click the capitalize and period
 * icons are refreshed from the editor's selected word. Lifting a finger on the read-only text
 * finds the word under the touch, switches to edit mode and asks the editor to place the selection
 * there.
 */
package com.zaldanix.clusbsync.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;

import java.text.BreakIterator;
import java.util.Locale;

public class VoiceTextView extends LinearLayout
{
	public static final String TAG = "VoiceTextView";

	/**
	 * Each callback receives the VoiceTextView whose toolbar button was clicked, so one listener
	 * can serve many rows.
	 */
	public static interface OnToolbarOptionListener
	{
		void onVoiceTextHelp(VoiceTextView view);
		void onVoiceTextTextToVoice(VoiceTextView view);
		void onVoiceTextDelete(VoiceTextView view);
		void onVoiceTextDeleteEntry(VoiceTextView view);
		void onVoiceTextAdd(VoiceTextView view);
		void onVoiceTextEdit(VoiceTextView view);
		void onVoiceTextEditSelection(VoiceTextView view);
		void onVoiceTextPeriod(VoiceTextView view);
		void onVoiceTextJoinPrevious(VoiceTextView view);
		void onVoiceTextJoinNext(VoiceTextView view);
		void onVoiceTextCapitalize(VoiceTextView view);
		void onVoiceTextShare(VoiceTextView view);
	}
	
	/**
	 * Plain holder for one entry; Text and Translation may be null, and which of them is shown as
	 * the main text depends on m_bSourceToTarget.
	 */
	public static class VoiceEntry
	{
		public long   ID          = 0;
		public String Text        = null;
		public String Translation = null;
	}
	
	/**
	 * Shown in textViewNumber only when setNumber receives a different value, so calling
	 * setNumber(0) on a fresh view leaves the layout's own text in place.
	 */
	protected int                      m_iNumber          = 0;
	protected boolean                  m_bEditMode        = false;
	protected VoiceEntry               m_cEntry           = null;
	/**
	 * Outside listener; it is not installed on the editor directly but reached through
	 * m_cSelectionListener, which reads this field on every event.
	 */
	protected VoiceTextEditView.VoiceTextEditListener m_cVoiceTextEditListener = null;
	protected boolean                  m_bDragging        = false;
	/**
	 * When non-null this drawable takes priority over the dragging and selected backgrounds in
	 * updateBackground.
	 */
	protected Drawable                 m_drawableTextViewBackground = null;
	protected OnToolbarOptionListener  m_cToolbarOptionListener = null;
	protected boolean                  m_bListenersSet    = false;
	protected boolean                  m_bWordsClickable  = true; // setLinksClickable(true) or make span for every word?
	/**
	 * Pixel size, applied to plain TextViews with COMPLEX_UNIT_PX and handed as an int to
	 * VoiceTextEditView.setTextSize; new children read it when they are built.
	 */
	protected int                      m_iTextSizePixels  = 20;
	/**
	 * True shows Text as the main text and Translation as the target; false swaps the two roles.
	 */
	protected boolean                  m_bSourceToTarget  = true;
	/**
	 * Optional prefix drawn in bold before the main text; setLabel makes it end with ": ".
	 */
	protected String                   m_sLabel           = null;
	
	public VoiceTextView(Context context)
	{
		super(context);
		initialize();
	}
	
	public VoiceTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}
	
	public VoiceTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize();

	}
	
	/**
	 * All three constructors call this, so the child views looked up by id throughout the class
	 * exist as soon as construction finishes.
	 */
	protected void initialize()
	{
		setOrientation(LinearLayout.HORIZONTAL);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.voicetextview, this);
	}

	public void setNumber(int iNumber)
	{
		if(m_iNumber != iNumber)
		{
			m_iNumber = iNumber;
			updateNumberDisplay();
		}
	}
	
	public int getNumber()
	{
		return(m_iNumber);
	}
	
	protected void updateNumberDisplay()
    {
		TextView textView = (TextView)findViewById(R.id.textViewNumber);
		textView.setText(Long.toString(m_iNumber));
    }

	/**
	 * Only a real change re-renders, passing 3 as the highlight offset to updateVoiceEntryDisplay,
	 * which rebuilds the text area as the other kind of child. Leaving edit mode does not hide the
	 * toolbar here; setSelected(false) does that.
	 */
	public void setEditMode(boolean bEdit)
	{
		if(m_bEditMode != bEdit)
		{
			m_bEditMode = bEdit;
			updateVoiceEntryDisplay(3);
	
			// Set the toolbar depending on which mode we are in
			if(isSelected())
			{
				if(bEdit == true) setToolbarVisibility(true);
			}
		}
	}
	
	@Override
	public boolean isInEditMode()
	{
		return(m_bEditMode);
	}
	
	/**
	 * The entry must be non-null because updateVoiceEntryDisplay reads its fields straight away;
	 * the highlight offset passed down is 0.
	 */
	public void setVoiceEntry(VoiceEntry entry)
	{
		m_cEntry = entry;
		updateVoiceEntryDisplay(0);
	}
	
	public void setVoiceEntry(VoiceEntry entry, int iHighlightCharOffset)
	{
		m_cEntry = entry;
		updateVoiceEntryDisplay(iHighlightCharOffset);
	}
	
	/**
	 * Can be set before or after the editor exists, since m_cSelectionListener looks this field up
	 * each time it forwards an event.
	 */
	protected void setVoiceTextEditListener(VoiceTextEditView.VoiceTextEditListener listener)
	{
		m_cVoiceTextEditListener = listener;
	}

	/**
	 * Requires a non-null m_cEntry. An existing child of the right kind is reused and only its
	 * text is updated; otherwise the container is cleared and a new child is built, so switching
	 * modes drops the old view. In reverse mode a null Translation becomes "", so the main text is
	 * never null there.
	 */
	protected void updateVoiceEntryDisplay(int iHighlightCharOffset)
	{
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayoutTextView);
		String       sSource = null;
		String       sTarget = null;
		
		if(m_bSourceToTarget)
		{
			sSource  = m_cEntry.Text;
			sTarget  = m_cEntry.Translation;
		}
		else
		{
			sSource  = (m_cEntry.Translation != null) ? m_cEntry.Translation : "";
			sTarget  = m_cEntry.Text;
		}
		
		// Get the EditText
		if(m_bEditMode)
		{
			// Returns null while the plain TextView is still the child, which triggers
			// removeAllViews and a fresh editor below.
			VoiceTextEditView editText = getVoiceTextEditView();
			
			if(editText == null)
			{
				linearLayout.removeAllViews();
				editText = new VoiceTextEditView(getContext());
				editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				editText.setTypeface(BaseActivity.FontNormal);
				editText.setTextColor(getResources().getColor(R.color.voicebox_text));
				editText.setListener(m_cVoiceTextEditListener); // outside listener
				editText.setTextSize(m_iTextSizePixels);
				linearLayout.addView(editText);

				// Set the edit text to do selection automatically when editing
				editText.setListener(m_cSelectionListener);
			}
			
			// Make mode of EditText match that of ourself
			editText.setEditable(m_bEditMode);
			// Update the text of the EditText
			editText.setText(sSource, iHighlightCharOffset);
		}
		else
		{
			TextView textView = getVoiceTextView();

			if(textView == null)
			{
				linearLayout.removeAllViews();
				textView = new TextView(getContext());
				textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				textView.setText(getTextViewSpannable(m_sLabel, m_cEntry.Text));
				textView.setTextColor(getResources().getColor(R.color.voicebox_text));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_iTextSizePixels);
				BaseActivity.updateFont(textView);
				linearLayout.addView(textView);
			}

			// Update the text of the TextView
			textView.setText(getTextViewSpannable(m_sLabel, sSource));
		}
		
		if(isDejaTranslate())
		{
			TextView textView = (TextView)findViewById(R.id.textViewTranslation);
			textView.setText(sTarget);
			
			if(sTarget != null && sTarget.length() > 0)
				textView.setVisibility(View.VISIBLE);
			else
				textView.setVisibility(View.GONE);

			textView.setTextColor(getResources().getColor(R.color.voicebox_text));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_iTextSizePixels);
			BaseActivity.updateFont(textView);
		}
	}
	
	/**
	 * With a label the two strings are joined and bold covers only the label, e.g. label "Me: "
	 * and text "hi" give "Me: hi" with bold over offsets 0 to 4; an empty or null label yields the
	 * text alone.
	 */
	protected Spannable getTextViewSpannable(String sLabel, String sText)
	{
		Spannable          span = null;
		
		if(sLabel != null && sLabel.length() > 0)
		{
			span = new SpannableString(sLabel + sText);
			StyleSpan         boldSpan = null;
			boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
			span.setSpan(boldSpan, 0, sLabel.length(), 0);
		}
		else
		{
			span = new SpannableString(sText);
		}
		
		return(span);
	}
	
	/**
	 * Only child 0 of the text container is inspected; this returns it just when it is a
	 * VoiceTextEditView.
	 */
	public VoiceTextEditView getVoiceTextEditView()
	{
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayoutTextView);
		
		if(linearLayout.getChildCount() > 0)
		{
			if(linearLayout.getChildAt(0) instanceof VoiceTextEditView)
				return((VoiceTextEditView)linearLayout.getChildAt(0));
		}
		
		return(null);
	}
	
	/**
	 * The explicit VoiceTextEditView exclusion means this returns only the plain read-only view,
	 * and null while editing.
	 */
	public TextView getVoiceTextView()
	{
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayoutTextView);
		
		if(linearLayout.getChildCount() > 0)
		{
			View view = linearLayout.getChildAt(0);
			if(view instanceof TextView && !(view instanceof VoiceTextEditView))
				return((TextView)view);
		}
		
		return(null);
	}

	/**
	 * Returns child 0 when it is either kind of text view, without saying which.
	 */
	public View getVoiceView()
	{
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayoutTextView);
		
		if(linearLayout.getChildCount() > 0)
		{
			View view = linearLayout.getChildAt(0);
			if(view instanceof TextView || view instanceof VoiceTextEditView)
				return(view);
		}
		
		return(null);
	}
	
	/**
	 * Priority is custom drawable, then dragging, then selected, then normal; a dragged row that
	 * is also selected therefore shows voice_box_dragging.
	 */
	public void updateBackground()
	{
		// Update the background of the voice box
		if(m_drawableTextViewBackground != null)
			findViewById(R.id.linearLayoutEntry).setBackgroundDrawable(m_drawableTextViewBackground);
		else if(m_bDragging)
			findViewById(R.id.linearLayoutEntry).setBackgroundResource(R.drawable.voice_box_dragging);
		else if(isSelected())
			findViewById(R.id.linearLayoutEntry).setBackgroundResource(R.drawable.voice_box_selected);
		else
			findViewById(R.id.linearLayoutEntry).setBackgroundResource(R.drawable.voice_box);
	}
	
	/**
	 * Besides the background and toolbar, this clears the selected state of the delete-entry and
	 * text-to-voice buttons and makes an existing editor editable only while the row is selected.
	 * refresh is called only when that flag actually changes.
	 */
	@Override
	public void setSelected(boolean bSelected)
	{
		super.setSelected(bSelected);

		// Update the background of the voice box
		updateBackground();
		
		// Set the toolbar visibility
		setToolbarVisibility(bSelected);
		
		// Reset state of delete
		findViewById(R.id.imageViewDeleteEntry).setSelected(false);
		
		// Reset state of text to audio
		findViewById(R.id.imageViewTextToVoice).setSelected(false);
		
		VoiceTextEditView editText = getVoiceTextEditView();

		// If not edit enabled, set the state acording to the selection
		if(editText != null)
		{
			if(editText.isEditable() != bSelected)
			{
				editText.setEditable(bSelected);
				editText.refresh();
			}
		}
	}
	
	/**
	 * Redraws the background only when the flag changes.
	 */
	public void setDragging(boolean bDragging)
	{
		if(m_bDragging != bDragging)
		{
			m_bDragging = bDragging;
			updateBackground();
		}
	}
	
	public void setTextViewBackgroundDrawable(Drawable drawable)
	{
		m_drawableTextViewBackground = drawable;
		updateBackground();
	}
	
	/**
	 * Also clears the toolbar container's selected state whenever visibility is set.
	 */
	public void setToolbarVisibility(boolean bVisible)
	{
		findViewById(R.id.linearLayoutToolbar).setVisibility(bVisible ? View.VISIBLE : View.GONE);
		findViewById(R.id.linearLayoutToolbar).setSelected(false);
	}
	
	public void setOnToolbarOptionListener(OnToolbarOptionListener listener)
	{
		m_cToolbarOptionListener = listener;
		setListeners();
	}
	
	/**
	 * One shared listener serves all ten buttons and dispatches on the clicked view's id. Calling
	 * this again simply replaces the listeners; clicks do nothing while m_cToolbarOptionListener
	 * is null.
	 */
	protected void setListeners()
	{
		OnClickListener listener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(m_cToolbarOptionListener != null)
				{
					switch(v.getId())
					{
						case R.id.imageViewTextToVoice:      m_cToolbarOptionListener.onVoiceTextTextToVoice (VoiceTextView.this); break;
						case R.id.imageViewShare:            m_cToolbarOptionListener.onVoiceTextShare       (VoiceTextView.this); break;
						case R.id.imageViewDeleteEntry:      m_cToolbarOptionListener.onVoiceTextDeleteEntry       (VoiceTextView.this); break;
						case R.id.imageViewDelete:           m_cToolbarOptionListener.onVoiceTextDelete       (VoiceTextView.this); break;
						case R.id.imageViewTextEditSelection:m_cToolbarOptionListener.onVoiceTextEditSelection(VoiceTextView.this); break;
						case R.id.imageViewPeriod:           m_cToolbarOptionListener.onVoiceTextPeriod       (VoiceTextView.this); break;
						case R.id.imageViewJoinPrevious:     m_cToolbarOptionListener.onVoiceTextJoinPrevious (VoiceTextView.this); break;
						case R.id.imageViewJoinNext:         m_cToolbarOptionListener.onVoiceTextJoinNext     (VoiceTextView.this); break;
						case R.id.imageViewCapitalize:       m_cToolbarOptionListener.onVoiceTextCapitalize   (VoiceTextView.this); break;
						case R.id.imageViewHelp:             m_cToolbarOptionListener.onVoiceTextHelp         (VoiceTextView.this); break;
						default: break;
					}
					// Runs after the callback, even for an unmatched id, so the icons reflect any
					// change the listener made to the selected word.
					updateImageMenu();
				}
			}
		};
		
		findViewById(R.id.imageViewDeleteEntry      ).setOnClickListener(listener);
		findViewById(R.id.imageViewDelete           ).setOnClickListener(listener);
		findViewById(R.id.imageViewTextToVoice      ).setOnClickListener(listener);
		findViewById(R.id.imageViewShare            ).setOnClickListener(listener);
		findViewById(R.id.imageViewTextEditSelection).setOnClickListener(listener);
		findViewById(R.id.imageViewPeriod           ).setOnClickListener(listener);
		findViewById(R.id.imageViewJoinPrevious     ).setOnClickListener(listener);
		findViewById(R.id.imageViewJoinNext         ).setOnClickListener(listener);
		findViewById(R.id.imageViewCapitalize       ).setOnClickListener(listener);
		findViewById(R.id.imageViewHelp             ).setOnClickListener(listener);
		
		m_bListenersSet = true;
	}
	
	/**
	 * Word boundaries come from a BreakIterator for the default locale, and each segment starting
	 * with a letter or digit gets its own ClickableSpan; e.g. "Hi, you" splits into "Hi", ",", "
	 * ", "you", giving spans over 0 to 2 and 4 to 7. LinkMovementMethod is needed for the spans to
	 * receive taps. Resetting the text from its plain string drops existing styling such as the
	 * bold label. Empty text ends the loop at once.
	 */
	protected void addClickableWords(TextView textView)
	{
		if(textView != null)
		{
			String        text    = textView.getText().toString();
			BreakIterator boundary = BreakIterator.getWordInstance(Locale.getDefault());
			
			boundary.setText(text);
			
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setText(text, TextView.BufferType.SPANNABLE);
			Spannable spannable = (Spannable)textView.getText();

			int start = 0;
			int end   = boundary.next();
			
			while(end != BreakIterator.DONE)
			{
				String word = text.substring(start, end);
				
				// Only make a link of words
				if(Character.isLetterOrDigit(word.charAt(0)))
				{
					ClickableSpan clickSpan = getClickableSpan(word, start, end);
					spannable.setSpan(clickSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			
				start = end;
				end   = boundary.next();
			}
		}
	}

	/**
	 * The returned span shows the captured word in a short toast when tapped.
	 */
	protected ClickableSpan getClickableSpan(final String sWord, final int iStart, final int iEnd)
	{
			return(new ClickableSpan()
			{
				final String Word  = sWord;
				final int    Start = iStart;
				final int    End   = iEnd;
				
		        @Override
		        public void onClick(View widget)
		        {
		        	// Show the clicked word
		        	Toast.makeText(getContext(), sWord, Toast.LENGTH_SHORT).show();
		        }
		    });
	}

	/**
	 * Installed on every editor this view creates; each event is forwarded to the outside listener
	 * if one is set, and a selection first refreshes the toolbar icons through onTextSelected.
	 */
	protected VoiceTextEditView.VoiceTextEditListener m_cSelectionListener = new VoiceTextEditView.VoiceTextEditListener()
	{
		@Override
		public void onTextUpdated(VoiceTextEditView view, String sText, int iCursorPosition)
		{
			if(m_cVoiceTextEditListener != null) m_cVoiceTextEditListener.onTextUpdated(view, sText, iCursorPosition);
		}

		@Override
		public void onTextSelected(VoiceTextEditView view, int iStart, int iStop)
		{
			VoiceTextView.this.onTextSelected(view, iStart, iStop);
			
			if(m_cVoiceTextEditListener != null) m_cVoiceTextEditListener.onTextSelected(view, iStart, iStop);
		}

		@Override
		public void onTextDeleting(VoiceTextEditView view, int iStart, int iStop)
		{
			if(m_cVoiceTextEditListener != null) m_cVoiceTextEditListener.onTextDeleting(view, iStart, iStop);
		}

		@Override
		public void onLongPress(VoiceTextEditView view)
		{
			if(m_cVoiceTextEditListener != null) m_cVoiceTextEditListener.onLongPress(view);
		}
	};

	/**
	 * Has no effect when no editor is present; getWordMode then reports 0.
	 */
	public void setWordMode(int iMode)
	{
		VoiceTextEditView editText = getVoiceTextEditView();

		if(editText != null)
			editText.setWordMode(iMode);
	}
	
	protected int getWordMode()
	{
		VoiceTextEditView editText = getVoiceTextEditView();

		if(editText != null)
			return(editText.getWordMode());

		return(0);
	}

	/**
	 * Only reports the flag; nothing in this class changes it.
	 */
	public boolean isWordsClickable()
	{
		return(m_bWordsClickable);
	}

	/**
	 * Calculate the offset in the text for the position requested.
	 * 
	 * @param textView
	 * @param x
	 * @param y
	 * @return chracter offset in the text under the coordinates, or -1 if the view has no layout
	 */
	public int getOffsetForPosition(TextView textView, float x, float y)
	{
		// The layout is null before the view's first layout pass, hence the -1. Otherwise the
		// vertical coordinate picks the line and the horizontal one picks the offset within that
		// line, both measured from the view's top-left corner.
		if(textView.getLayout() == null) return(-1);
		
		final int line = getLineAtCoordinate(textView, y);
		final int offset = getOffsetAtCoordinate(textView, line, x);
		
		return(offset);
	}
	
	private int getOffsetAtCoordinate(TextView textView, int line, float x)
	{
		x = convertToLocalHorizontalCoordinate(textView, x);
        return(textView.getLayout().getOffsetForHorizontal(line, x));
	}

	/**
	 * Removes the left padding, clamps into the text area and adds horizontal scroll. For example,
	 * with left and right padding 10 and width 200, x = 5 becomes 0 and x = 250 becomes 240,
	 * clamped to 189, before scrollX is added.
	 */
	private float convertToLocalHorizontalCoordinate(TextView textView, float x)
	{
	    x -= textView.getTotalPaddingLeft();
	    // Clamp the position to inside of the view.
	    x = Math.max(0.0F, x);
	    x = Math.min(textView.getWidth() - textView.getTotalPaddingRight() - 1, x);
	    x += textView.getScrollX();
	    return x;
	}

	/**
	 * Same clamping as the horizontal case, applied with the top and bottom padding and scrollY,
	 * then mapped to a line index by the layout.
	 */
	private int getLineAtCoordinate(TextView textView, float y)
	{
	    y -= textView.getTotalPaddingTop();
	    // Clamp the position to inside of the view.
	    y = Math.max(0.0F, y);
	    y = Math.min(textView.getHeight() - textView.getTotalPaddingBottom() - 1, y);
	    y += textView.getScrollY();
	    return(textView.getLayout().getLineForVertical((int)y));
	}

	// Position of the view relative to this view
	private int getViewX(View view)
	{
		float x = view.getLeft();

		View child = view;
		
		while(child != this && child != null)
		{
			child = (View)child.getParent();
			
			if(child != this)
				x += child.getLeft();
		}
		
		return((int)x);
	}

	/**
	 * Vertical counterpart of getViewX, summing top edges up to this view.
	 */
	private int getViewY(View view)
	{
		float y = view.getTop();

		View child = view;
		
		while(child != this && child != null)
		{
			child = (View)child.getParent();
			
			if(child != this)
				y += child.getTop();
		}
		
		return((int)y);
	}	
	
	/**
	 * The event coordinates are relative to this view, so getViewX and getViewY convert them into
	 * the TextView's own frame before looking up the offset.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean bConsumed = super.onTouchEvent(event);
		
		if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
		{
			TextView textView = getVoiceTextView();
				
			if(textView != null)
			{
				String       sText        = textView.getText().toString();
				int          iLength      = sText.length();
				int          iOffset      = getOffsetForPosition(textView, event.getX() - getViewX(textView), event.getY() - getViewY(textView));
				int          iStart       = 0;
				int          iEnd         = 0;

				// Clamp to the text, leaving -1 for empty text
				if(iOffset < 0) iOffset = 0;
				// With empty text this leaves -1, the search loops below do nothing, and the start
				// ends up at 0.
				if(iOffset >= iLength) iOffset = iLength - 1;

				// Find the beginning of the word
				for(iStart = iOffset; iStart >= 0 && !Character.isLetterOrDigit(sText.charAt(iStart)); iStart--){}
				// Find the end of the previous word
				for(; iStart >= 0 && Character.isLetterOrDigit(sText.charAt(iStart)); iStart--){}
				// The scan backs over separators, then over the word, stopping one before it. E.g.
				// in "Hi, you" a touch on "," (offset 2) backs to 'i' at 1, then past 0 to -1, so
				// the start becomes 0 and the end 2, which is "Hi".
				iStart++;
				// Find the end of this word
				iEnd = iStart;
				while(iEnd < iLength && Character.isLetterOrDigit(sText.charAt(iEnd))) iEnd++;

				// Switch to edit mode to perform selection
				if(!isInEditMode()) setEditMode(true);
				
				// Select the word at the touched position
				getVoiceTextEditView().selectTextPlacementAtStringIndex(iStart);
			}
		}
		
		return(bConsumed);
	}

	/**
	 * Applies the size only to the child that currently exists; a child built later reads
	 * m_iTextSizePixels itself.
	 */
	public void setTextSize(int iPixels)
	{
		if(iPixels != m_iTextSizePixels)
		{
			m_iTextSizePixels = iPixels;
			TextView textView = getVoiceTextView();
			if(textView != null) textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_iTextSizePixels);
			
			VoiceTextEditView editText = getVoiceTextEditView();
			if(editText != null) editText.setTextSize(m_iTextSizePixels);
		}
	}
	
	protected void onTextSelected(VoiceTextEditView view, int iIndex, int iLength)
	{
		updateImageMenu();
	}

	/**
	 * The capitalize button shows menu_uncap_light when the selected word starts in upper case,
	 * and the period button shows menu_takeout_light when it ends in punctuation, so "Hello." gets
	 * both. The word text is assumed to be non-empty. Without an editor nothing changes.
	 */
	protected void updateImageMenu()
	{
		VoiceTextEditView view = getVoiceTextEditView();
		
		if(view == null)
			return;
		
		VoiceTextEditView.TextPlacement placement = view.getSelectedTextPlacement();
		// Show setting to turn word to capitals
		if(placement != null && Character.isUpperCase(placement.Text.charAt(0)))
			((ImageButton)findViewById(R.id.imageViewCapitalize)).setImageResource(R.drawable.menu_uncap_light);
		else
			((ImageButton)findViewById(R.id.imageViewCapitalize)).setImageResource(R.drawable.menu_cap_light);
		
		if(placement != null && VoiceTextEditView.isPunctuation(placement.Text.charAt(placement.Text.length() - 1)))
			((ImageButton)findViewById(R.id.imageViewPeriod)).setImageResource(R.drawable.menu_takeout_light);
		else
			((ImageButton)findViewById(R.id.imageViewPeriod)).setImageResource(R.drawable.menu_period_light);
	}

	/**
	 * Only stored; the swap shows on the next updateVoiceEntryDisplay, reached through
	 * setVoiceEntry or an edit-mode change.
	 */
	public void setTranslationMode(boolean bSourceToTarget)
	{
		m_bSourceToTarget = bSourceToTarget;
	}
	
	public VoiceEntry getVoiceEntry()
	{
		return(m_cEntry);
	}
		
	/**
	 * "Name" becomes "Name: ", while "Name:" and " Name :" are kept untrimmed because the trimmed
	 * text already ends with a colon. Null and "" are stored as given.
	 */
	public void setLabel(String sLabel)
	{
		m_sLabel = sLabel;
		
		if(m_sLabel != null && m_sLabel.length() > 0 && !m_sLabel.trim().endsWith(":"))
			m_sLabel = m_sLabel.trim() + ": ";
	}
	
	public String getLabel()
	{
		return(m_sLabel);
	}
	
	private boolean isDejaTranslate()
    {
    	return(false);
    }
}
