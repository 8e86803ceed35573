/*
 * Shows the lines a TTSHelper is reading aloud, greys out the lines already spoken, marks the next
 * one in blue and scrolls to it. It also lets the user play or pause, jump to a tapped line, and
 * change volume and speech rate. onCreate wires the views and, only if a helper is already set,
 * builds the progress and text-change listeners, which post their work onto the UI thread through
 * m_cHandler. onStart copies text, position, volume and rate from the helper into the views and
 * registers the listeners, and onStop removes them. setTTSHelper must therefore be called before
 * the dialog is first shown for progress updates to arrive.
 */
package com.zaldanix.clusbsync.dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.R;
import com.zaldanix.clusbsync.activities.BaseActivity;
import com.zaldanix.clusbsync.controls.ClxListView;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.TTSHelper;

import java.util.ArrayList;

public class DialogTTS extends Dialog
{
  public static final String TAG = "DialogTTS";

	/**
	 * Drives text colours and button icons; the two-argument constructor stores it without passing
	 * it to super, so it does not change the dialog window's theme.
	 */
	private int          m_iThemeID                     = R.style.CLTheme_White;
  private TTSHelper    m_cTTSHelper                   = null;
  private boolean      m_bCreated                     = false; // True if onCreate() has been called
  private ArrayList<String> m_arrayText               = null;
  private Handler      m_cHandler                     = null;
  /**
   * Set by onTTSComplete and read by the play button to reload the text and reset the highlight
   * before restarting; starting playback or tapping a line clears it.
   */
  private boolean      m_bCompletedTTS                = false;
  private boolean      m_bInitialized                 = false; // True once the dialog has been set up, so seek bar changes during setup are ignored
  private TTSListAdapter m_cListAdapter               = null;
  /**
   * Both listeners are created in onCreate only when a helper is already present, registered in
   * onStart and detached in onStop.
   */
  private TTSHelper.OnTTSProgressListener m_cOnTTSProgressListener = null;
  private TTSHelper.OnTTSTextChangedListener m_cOnTTSTextChangedListener = null;
  
  public DialogTTS(Context context) 
  {
    super(context);
  }
  
  public DialogTTS(Context context, int theme) 
  {
    super(context);
    m_iThemeID = theme;
  }

  public DialogTTS(Context context, boolean cancelable, OnCancelListener cancelListener) {
      super(context, cancelable, cancelListener);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_tts);
   
    setTitle(R.string.app_name);   
    
    // Created on the thread running onCreate, so helper callbacks posted through it run on the UI
    // thread, where views may be touched.
    m_cHandler = new Handler();
    m_bCreated = true;
    m_cListAdapter = new TTSListAdapter(getContext(), m_iThemeID);
    
    findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() 
    {
      @Override
      public void onClick(View view)
      {
        onOK();
      }      
    });
    
    ((SeekBar)findViewById(R.id.seekBarVolume)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
    {      
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
      
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }
      
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
      {
        // Progress here is a stream volume index (the bar's max is the music stream's maximum), so
        // it is converted to the percent scale the helper uses.
        if (m_bInitialized)
          onVolumeChanged(TTSHelper.streamVolumeToVolumePercent(getContext(), progress));
      }
    });
    
    ((SeekBar)findViewById(R.id.seekBarSpeed)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {      
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
      
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }
      
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
      {
        if (m_bInitialized)
          onSpeechRateChanged(progress);
      }
    });

    // Example: heightPixels 1920 at density 3.0 gives a list max height of 1920 − 930 = 990 px.
    DisplayMetrics sMetrics = App.getDisplayMetrics(getContext());
    ((ClxListView)findViewById(R.id.listViewText)).setMaxHeight((int)(sMetrics.heightPixels - (sMetrics.density * 310))); // Subtract the height of the other elements in the dialog to make sure we don't drive it off screen
    ((ListView)findViewById(R.id.listViewText)).setAdapter(m_cListAdapter);
    ((ListView)findViewById(R.id.listViewText)).setOnItemClickListener(new AdapterView.OnItemClickListener() 
    {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onTTSTextClicked(position);
      }
    });
    
// Setup the volume seekbar
    AudioManager sAudioMan = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
    ((SeekBar)findViewById(R.id.seekBarVolume)).setMax(sAudioMan.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

// Setup the speed seekbar
    ((SeekBar)findViewById(R.id.seekBarSpeed)).setMax(300); // 300% speed range
    
    // Reflects the helper's state if one was set before creation; a helper set later refreshes the
    // button through setTTSHelper.
    updatePlayingButton(); 
    View.OnClickListener cPlayingClickListener = new View.OnClickListener() 
    {
      @Override
      public void onClick(View v) 
      {
        onPlayingButtonClicked();
      }
    };
    // The speaker icon and the Pause/Play button share one toggle listener, so both do the same
    // thing.
    findViewById(R.id.imageViewVolumeButton).setOnClickListener(cPlayingClickListener);
    findViewById(R.id.buttonPause).setOnClickListener(cPlayingClickListener);
    
    BaseActivity.updateFont((TextView)findViewById(R.id.textViewVolume));
    BaseActivity.updateFont((TextView)findViewById(R.id.textViewSpeed));
    BaseActivity.updateFont((Button)findViewById(R.id.buttonOK));
    BaseActivity.updateFont((Button)findViewById(R.id.buttonPause));
    
    if (BaseActivity.isThemeBlack(m_iThemeID))
    {
      ((TextView)findViewById(R.id.textViewVolume)).setTextColor(getContext().getResources().getColor(R.color.white));
      ((TextView)findViewById(R.id.textViewSpeed)).setTextColor(getContext().getResources().getColor(R.color.white));
    }

    if (m_cTTSHelper != null)
    {
      m_cOnTTSProgressListener = new TTSHelper.OnTTSProgressListener()
      {
        @Override
        public void onTTSComplete() 
        {
          DialogTTS.this.onTTSComplete();
        }

        @Override
        public void onTTSProgress(final int iIndex, final int iMax)
        {
          // Progress is shown 200 ms late on the UI thread; onTTSProgress checks again that speech
          // is still running, so a pause in between drops the update.
          m_cHandler.postDelayed(new Runnable() 
          {       
            @Override
            public void run()
            {
              DialogTTS.this.onTTSProgress(iIndex, iMax);              
            }
          }, 200);
        }
      };  
   
      m_cOnTTSTextChangedListener = new TTSHelper.OnTTSTextChangedListener()
      {
        @Override
        public void onTTSTextChanged(final ArrayList<String> arrayData)
        {         
          // The text swap runs on the UI thread; the adapter keeps its own copy, and m_arrayText
          // is what the play button reloads after completion.
          m_cHandler.post(new Runnable()
          {
            @Override
            public void run() 
            {
              Log.d(TAG, "OnTTSTextChanged() " + arrayData.size());
              m_arrayText = arrayData;
              m_cListAdapter.setText(m_arrayText);              
            }
          });
        }        
      };
    }    
  }
  
  /**
   * Speech is stopped before closing so it does not go on after the dialog is gone.
   */
  private void onOK()
  {
  	if (m_cTTSHelper != null)
  		m_cTTSHelper.stop();
  	
    dismiss();
  }

  /**
   * Covers back-key or outside-touch cancellation, which bypasses onOK, so speech also stops on
   * that path.
   */
  public void cancel()
  {
    super.cancel();
    if (m_cTTSHelper != null)
      m_cTTSHelper.stop();
  }
  
  /**
   * Listeners are built in onCreate, so calling this after creation only refreshes the button and
   * does not hook up progress callbacks.
   */
  public void setTTSHelper(TTSHelper cHelper)
  {
    m_cTTSHelper = cHelper;
    
    if (m_bCreated)    
      updatePlayingButton();
  }
  
  /**
   * Adapter over a private copy of the text lines plus the index of the last spoken line, which
   * decides each row's colour.
   */
  private static class TTSListAdapter extends BaseAdapter
  {
    private int          m_iThemeID;
    private Context      m_cContext        = null;
    private ArrayList<String> m_arrayText  = new ArrayList<String>();
    private int          m_iLastTTSIndex   = -1;
                
    public TTSListAdapter(Context cContext, int iThemeID)
    {
      m_cContext = cContext;
      m_iThemeID = iThemeID;
    }
    
    private Context getContext()
    {
      return m_cContext;
    }
    
    public void setText(ArrayList<String> arrayData)
    {
      // Copies the entries, so later changes to the caller's list show only after setText is
      // called again.
      m_arrayText.clear();
      m_arrayText.addAll(arrayData);
      notifyDataSetChanged();
    }
        
    public void setLastTTSIndex(int iIndex)
    {
      Log.d(TAG, "setLastTTSIndex(" + iIndex + ")");
      m_iLastTTSIndex = iIndex;
      notifyDataSetChanged();
    }
    
    @Override
    public int getCount()
    {
      return m_arrayText.size();
    }

    @Override
    public Object getItem(int position)
    {
      if (position >= 0 && position < m_arrayText.size())
        return m_arrayText.get(position);
      else
        return null;
    }

    @Override
    public long getItemId(int position) 
    {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
      View cRetView =  convertView;
      
      String sText = (String)getItem(position);

      if (cRetView == null)
      {
        int iPadding = (int)(App.getDisplayMetrics(getContext()).density * 5);
        cRetView = new TextView(getContext());
        ((TextView)cRetView).setPadding(iPadding, iPadding, iPadding, iPadding);
        ((TextView)cRetView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20); 
        BaseActivity.updateFont((TextView)cRetView);
        
        if (BaseActivity.isThemeBlack(m_iThemeID))
          ((TextView)cRetView).setTextColor(getContext().getResources().getColor(R.color.white));
      }
      
      ((TextView)cRetView).setText(sText);
      
      // Colour is set on every bind because recycled rows keep old colours. Example: with
      // m_iLastTTSIndex = 2, rows 0–2 are light grey, row 3 is blue, and rows 4 and up use the
      // theme colour; with −1, row 0 is blue.
      if (position <= m_iLastTTSIndex)
        ((TextView)cRetView).setTextColor(getContext().getResources().getColor(R.color.ltgray));
      else if (position == (m_iLastTTSIndex + 1))
        ((TextView)cRetView).setTextColor(App.Colors.ColorDejaBlue);
      else
      {
        if (BaseActivity.isThemeBlack(m_iThemeID))
          ((TextView)cRetView).setTextColor(getContext().getResources().getColor(R.color.white));
        else
          ((TextView)cRetView).setTextColor(getContext().getResources().getColor(R.color.black));
      }
      
      return cRetView;
    }
    
  }
  
  private void onVolumeChanged(int iVolume)
  {
    if (m_cTTSHelper != null)
      m_cTTSHelper.setVolume(iVolume);
  }
  
  /**
   * A white theme gets the dark icons and any other theme the light ones; the button label names
   * the action a click will take: Pause while speaking, Play otherwise.
   */
  private void updatePlayingButton()
  {
    ImageView        cImageView = (ImageView)findViewById(R.id.imageViewVolumeButton);
    Button           cButton    = (Button)findViewById(R.id.buttonPause);
    boolean          bIsPlaying = false;
    
    if (m_cTTSHelper != null)
      bIsPlaying = m_cTTSHelper.isSpeaking();
    
    Log.d(TAG, "updatePlayingButton() IsPlaying=" + bIsPlaying);
    if (BaseActivity.isThemeWhite(m_iThemeID))
    {
      if (bIsPlaying)
        cImageView.setImageResource(R.drawable.tts_playing_dark);
      else
        cImageView.setImageResource(R.drawable.tts_paused_dark);
    }
    else
    {
      if (bIsPlaying)
        cImageView.setImageResource(R.drawable.tts_playing_light);
      else
        cImageView.setImageResource(R.drawable.tts_paused_light);
    }
    
    if (bIsPlaying)
      cButton.setText(getContext().getString(R.string.pause));
    else
      cButton.setText(getContext().getString(R.string.play));
  }
  
  /**
   * Toggles speech. After a finished run, the current text is handed back to the helper and the
   * highlight is cleared before start; the flag is reset once playback restarts.
   */
  private void onPlayingButtonClicked()
  {
    if (m_cTTSHelper != null)
    {
      if (m_cTTSHelper.isSpeaking())
      {
        m_cTTSHelper.pause();
        updatePlayingButton();
      }
      else
      {
        if (m_bCompletedTTS)
        {
          m_cTTSHelper.setText(m_arrayText);
          m_cListAdapter.setLastTTSIndex(-1);
        }
        
        m_cTTSHelper.start();
        updatePlayingButton();        
        m_bCompletedTTS = false;
      }
    }
  }
     
  /**
   * Marks the run as finished, refreshes the button 200 ms later, and greys every line by setting
   * the last spoken index to the final row.
   */
  private void onTTSComplete()
  {
    Log.d(TAG, "onTTSComplete()");
    m_bCompletedTTS = true;
    m_cHandler.postDelayed(new Runnable() 
    {
      @Override
      public void run() 
      {
        updatePlayingButton();
      }
    }, 200);
    
    m_cHandler.post(new Runnable()
    {
      @Override
      public void run() 
      {
        m_cListAdapter.setLastTTSIndex(m_arrayText.size() - 1);
      }
    });
  }
 
  /**
   * Bar range 0–300 maps to rate value/100, so 150 gives 1.5. The gap between lines is then 1000 /
   * rate ms, here 1000 / 1.5 ≈ 666 ms.
   */
  private void onSpeechRateChanged(int iValue)
  {
    if (m_cTTSHelper != null)
    {
      m_cTTSHelper.setSpeechRate(((float)iValue / 100));
      m_cTTSHelper.setDelayBetweenText((int)(1000 / m_cTTSHelper.getSpeechRate()));
    }
  }
  
  /**
   * iIndex is the line now being spoken: lines before it turn grey, it turns blue, and the list
   * scrolls to it.
   */
  private void onTTSProgress(int iIndex, int iMax)
  {
    Log.d(TAG, "onTTSProgress(" + iIndex + ")");
    if (m_cTTSHelper != null && m_cTTSHelper.isSpeaking())
    {
      m_cListAdapter.setLastTTSIndex(iIndex - 1);
      scrollToPosition(iIndex);
    }
  }
  
  /**
   * API 8 and later scroll smoothly; older versions jump straight to the row with setSelection.
   */
  private void scrollToPosition(int iPosition)
  {
    if (App.GetSdkVersion() >= 8)
      scrollToPosition8(iPosition);
    else
      ((ListView)findViewById(R.id.listViewText)).setSelection(iPosition);
  }

  @TargetApi(8)
  private void scrollToPosition8(int iPosition)
  {
    ((ListView)findViewById(R.id.listViewText)).smoothScrollToPosition(iPosition);
  }
  
  /**
   * Seek bars are set before m_bInitialized becomes true, so their change events are not sent back
   * to the helper. Example: rate 1.0 sets the speed bar to 100.
   */
  @Override
  protected void onStart() 
  {
    super.onStart();
    
    if (m_cTTSHelper != null)
    {
      m_arrayText = m_cTTSHelper.getText();
      m_cListAdapter.setText(m_arrayText);
      m_cListAdapter.setLastTTSIndex(m_cTTSHelper.getIndex() - 1);
      ((SeekBar)findViewById(R.id.seekBarVolume)).setProgress(TTSHelper.volumePercentToStreamVolume(getContext(), m_cTTSHelper.getVolume()));
      ((SeekBar)findViewById(R.id.seekBarSpeed)).setProgress((int)(m_cTTSHelper.getSpeechRate() * 100));

      m_bInitialized = true;
      updatePlayingButton();
      
      m_cTTSHelper.addOnTTSProgressListener(m_cOnTTSProgressListener);
      m_cTTSHelper.setOnTTSTextChangedListener(m_cOnTTSTextChangedListener);
    }
  }
  
  /**
   * Detaching here keeps the helper from calling into a dialog that is no longer visible.
   */
  @Override
  protected void onStop() 
  {
    super.onStop();
    
    if (m_cTTSHelper != null)
    {
      m_cTTSHelper.removeOnTTSProgressListener(m_cOnTTSProgressListener);
      m_cTTSHelper.setOnTTSTextChangedListener(null);
    }
  }

  /**
   * Called when the user clicks the text in the list.
   */
  private void onTTSTextClicked(int iIndex)
  {
    // Jumps playback to the tapped line by pausing, moving the helper's index and starting again.
    Log.d(TAG, "onTTSTextClicked(" + iIndex + ") " + m_arrayText.get(iIndex));
    
    // Greys the lines before the tapped one and marks it blue, even when no helper is set.
    m_cListAdapter.setLastTTSIndex(iIndex - 1);
    
    if (m_cTTSHelper != null)
    {
      m_bCompletedTTS = false;
      m_cTTSHelper.pause();
      m_cTTSHelper.setIndex(iIndex);
      m_cTTSHelper.start();
      updatePlayingButton();
    }
  }
}
