/*
 * Shows the lines of text a TTSHelper is speaking, with seek bars for volume and speed, a
 * play/pause control and an OK button. The caller hands over the helper with setTTSHelper.
 * onCreate builds the views, and builds the helper callbacks only if a helper is already set, so
 * the helper has to be given before the dialog is created. onStart copies text, position, volume
 * and rate from the helper into the views and registers the callbacks, and onStop removes them.
 * Progress, completion and text-change events reach the adapter and play button through a Handler
 * created in onCreate.
 */
package com.zaldanix.clusbsync;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

import java.util.ArrayList;

/**
 * Dialog showing the text being spoken with volume and speed controls
 */
public class DialogTTS extends Dialog 
{
    public static final String TAG = "DialogTTS";
    
    /**
     * Only the second constructor changes this; it picks the dark or light icons and the white or
     * black text colors used here and in the adapter.
     */
    private int                                 m_iThemeID       = R.style.CLTheme_White;
    private TTSHelper                           m_cTTSHelper     = null;
    /**
     * Set in onCreate so setTTSHelper knows whether there are views to refresh.
     */
    private boolean                             m_bCreated       = false;
    /**
     * The line list last taken from the helper; used to restart after completion and to find the
     * final index on completion.
     */
    private ArrayList<String>                   m_arrayText      = null;
    private Handler                             m_cHandler       = null;
    /**
     * Set when the helper reports the whole text spoken; the next play then reloads m_arrayText
     * into the helper before starting.
     */
    private boolean                             m_bCompletedTTS  = false;
    /**
     * Stays false until onStart has pushed the helper's values into the seek bars, so those
     * setProgress calls are not passed back to the helper as user changes.
     */
    private boolean                             m_bInitialized   = false;
    private TTSListAdapter                      m_cListAdapter   = null;
    /**
     * Built in onCreate, registered in onStart and removed in onStop.
     */
    private TTSHelper.OnTTSProgressListener     m_cOnTTSProgressListener = null;
    private TTSHelper.OnTTSTextChangedListener  m_cOnTTSTextChangedListener = null;
    
    /**
     * Constructor
     * @param context
     */
    public DialogTTS(Context context) 
    {
        super(context);
    }

    /**
     * Constructor
     * @param context
     * @param themeID
     */
    public DialogTTS(Context context, int themeID) 
    {
        super(context);
        
        m_iThemeID = themeID;
    }

    /**
     * Constructor
     * @param context
     * @param cancelable
     * @param cancelListener
     */
    public DialogTTS(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) 
    {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_tts);

        setTitle(R.string.app_name);
        
        // The Handler is bound to the thread running onCreate; every later list and button update
        // from helper callbacks is posted here.
        m_cHandler = new Handler();
        
        m_bCreated = true;
        
        // Created empty here; onStart fills it from the helper.
        m_cListAdapter = new TTSListAdapter(getContext(), m_iThemeID);
        
        // Register click and touch events
        findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                onOK();
            }
        });

        ((SeekBar)findViewById(R.id.seekBarVolume)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) 
            {
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) 
            {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
            {
                // Seek bar positions are stream volume steps from 0 to the music stream maximum;
                // they are converted to a percent before the helper gets them.
                if (m_bInitialized)
                    onVolumeChanged(TTSHelper.streamVolumeToVolumePercent(getContext(), progress));
            }
        });

        ((SeekBar)findViewById(R.id.seekBarSpeed)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) 
            {
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) 
            {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
            {
                // Progress is the speech rate times 100, so 100 is rate 1.0 and the maximum of 300
                // set below is rate 3.0.
                if (m_bInitialized)
                    onSpeechRateChanged(progress); 
            }
        });

        // List height is capped at the screen height minus 310 dp; for example 800 px at density
        // 1.5 gives 800 - 465 = 335 px.
        DisplayMetrics displaymetrics = App.getDisplayMetrics(getContext());
        
        // Limit the list height so the controls below it stay visible
        ((ClxListView)findViewById(R.id.listViewText)).setMaxHeight((int)(displaymetrics.heightPixels - (310.0f * displaymetrics.density)));
        
        ((ListView)findViewById(R.id.listViewText)).setAdapter(m_cListAdapter);
        ((ListView)findViewById(R.id.listViewText)).setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,  int position, long id) 
            {
                onTTSTextClicked(position);
            }
        });
        
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE); 
        // The volume bar's maximum equals the music stream's maximum, so each bar step is one
        // stream volume step.
        int maxVolume  = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        ((SeekBar)findViewById(R.id.seekBarVolume)).setMax(maxVolume);
        ((SeekBar)findViewById(R.id.seekBarSpeed)).setMax(300);
        
        // With no helper yet, this shows the paused icon and the Play label.
        updatePlayingButton();

        // One listener is shared by the icon and the Pause button, so both toggle playback the
        // same way.
        View.OnClickListener buttonListener = new View.OnClickListener()
        {
            /** Called when a view has been clicked.
             *  @param v The view that was clicked.
             */
            public void onClick(View v) 
            {
                onPlayingButtonClicked();
            }
        };
        
        findViewById(R.id.imageViewVolumeButton).setOnClickListener(buttonListener);
        findViewById(R.id.buttonPause).setOnClickListener(buttonListener);

        // Update the font
        BaseActivity.updateFont((TextView) findViewById(R.id.textViewVolume));
        BaseActivity.updateFont((TextView) findViewById(R.id.textViewSpeed));
        BaseActivity.updateFont((Button)   findViewById(R.id.buttonOK));
        BaseActivity.updateFont((Button)   findViewById(R.id.buttonPause));
        
        // Set the correct text color
        if (BaseActivity.isThemeBlack(m_iThemeID))
        {
            ((TextView)findViewById(R.id.textViewVolume)).setTextColor(getContext().getResources().getColor(R.color.white));
            ((TextView)findViewById(R.id.textViewSpeed)).setTextColor(getContext().getResources().getColor(R.color.white));
        }
        
        // Without a helper the callback fields stay null.
        if (m_cTTSHelper != null)
        {
            // Progress events are posted with a 200 ms delay; completion calls the dialog method
            // directly, which does its own posting.
            m_cOnTTSProgressListener = new TTSHelper.OnTTSProgressListener()
            {
                /**
                 * Used as a callback when the TTS progresses to another index of text.
                 * @param iIndex
                 */
                @Override
                public void onTTSProgress(final int iIndex, final int count) 
                {
                    // Update the list slightly later on the handler's thread
                    m_cHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // This will set the highlighted line in the TTS list.
                            DialogTTS.this.onTTSProgress(iIndex, count);
                        }                    
                    }, 200);
                }
                
                /**
                 * Used as a callback when the TTS text completes speaking.
                 */
                public void onTTSComplete()
                {
                    DialogTTS.this.onTTSComplete();
                }
            };
            
            m_cOnTTSTextChangedListener = new TTSHelper.OnTTSTextChangedListener()
            {
                /**
                 * Event handler when the text to speak has changed.
                 * @param arrayData
                 */
                public void onTTSTextChanged(final ArrayList<String> arrayData)
                {
                    // Both the field and the adapter are replaced on the handler's thread, so the
                    // list shown and m_arrayText change together.
                    m_cHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Log.d(TAG, "OnTTSTextChanged() " + arrayData.size());
                            
                            // The field keeps the helper's list object, while the adapter copies
                            // its items into its own list.
                            m_arrayText = arrayData;
                            m_cListAdapter.setText(m_arrayText);
                        }
                    });
                }
            };
        }
    }

    /**
     * Speech is stopped before dismissing so it does not go on after the dialog closes.
     */
    private void onOK()
    {
        if (m_cTTSHelper != null)
        {
            m_cTTSHelper.stop();
        }
        
        dismiss();
    }
    
    /**
     * Cancelling, for example with the back key, also stops speech, after the Dialog's own cancel.
     */
    @Override
    public void cancel()
    {
        super.cancel();

        if (m_cTTSHelper != null)
        {
            m_cTTSHelper.stop();
        }
    }
    
    /**
     * Only refreshes the button when views exist; it does not create the helper callbacks, which
     * onCreate builds.
     */
    public void setTTSHelper(TTSHelper oTTSHelper)
    {
        m_cTTSHelper = oTTSHelper;
        
        if (m_bCreated)
        {
            updatePlayingButton();
        }
    }
    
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
            ((SeekBar)findViewById(R.id.seekBarSpeed)).setProgress((int)(m_cTTSHelper.getSpeechRate() * 100.0f));

            // Set only after both setProgress calls so their change events are ignored.
            m_bInitialized = true;
            
            updatePlayingButton();
            
            // Registered last, after the views already match the helper's state.
            m_cTTSHelper.addOnTTSProgressListener(m_cOnTTSProgressListener);
            m_cTTSHelper.setOnTTSTextChangedListener(m_cOnTTSTextChangedListener);
        }
    }

    @Override
    protected void onStop() 
    {
        super.onStop();
        
        if (m_cTTSHelper != null)
        {
            // Mirrors onStart so the helper holds no callbacks into a stopped dialog.
            m_cTTSHelper.removeOnTTSProgressListener(m_cOnTTSProgressListener);
            m_cTTSHelper.setOnTTSTextChangedListener(null);
        }
    }

    private void onVolumeChanged(int iVolumePercent)
    {
        if (m_cTTSHelper != null)
        {
            m_cTTSHelper.setVolume(iVolumePercent);
        }
    }
    
    /**
     * Shows the playing icon and a Pause label while the helper is speaking, otherwise the paused
     * icon and a Play label.
     */
    private void updatePlayingButton()
    {
        ImageView imageViewPlaying      = (ImageView)findViewById(R.id.imageViewVolumeButton);
        Button    buttonPause           = (Button)findViewById(R.id.buttonPause);
        boolean   bIsPlaying            = false;
        
        if (m_cTTSHelper != null)
        {
            bIsPlaying = m_cTTSHelper.isSpeaking();
        }

        Log.d(TAG, "updatePlayingButton() IsPlaying=" + bIsPlaying);

        // Update image
        if (BaseActivity.isThemeWhite(m_iThemeID))
        {
            if (bIsPlaying)
                imageViewPlaying.setImageResource(R.drawable.tts_playing_dark);
            else
                imageViewPlaying.setImageResource(R.drawable.tts_paused_dark);
        }
        else
        {
            if (bIsPlaying)
                imageViewPlaying.setImageResource(R.drawable.tts_playing_light);
            else
                imageViewPlaying.setImageResource(R.drawable.tts_paused_light);
        }
        
        // Update button text
        if (bIsPlaying)
            buttonPause.setText(getContext().getString(R.string.pause));
        else
            buttonPause.setText(getContext().getString(R.string.play));
    }
    
    private void onPlayingButtonClicked()
    {
        if (m_cTTSHelper != null)
        {
            // Speaking means this click pauses; otherwise it starts or resumes.
            if (m_cTTSHelper.isSpeaking())
            {
                m_cTTSHelper.pause();
                updatePlayingButton();
            }
            else
            {
                // After completion the saved text is handed back to the helper and the grey
                // marking cleared, so playback starts from the first line.
                if (m_bCompletedTTS)
                {
                    m_cTTSHelper.setText(m_arrayText);
                    m_cListAdapter.setLastTTSIndex(-1);
                }
                
                m_cTTSHelper.start();
                updatePlayingButton();

                // Speaking has started again, so it is no longer completed
                m_bCompletedTTS = false;                
            }
        }
    }

    /**
     * Used as a callback when the TTS text completes speaking.
     */
    private void onTTSComplete()
    {
        Log.d(TAG, "onTTSComplete()");
        
        // The flag is set at once on the calling thread; the button refresh waits 200 ms and the
        // list update is posted.
        m_bCompletedTTS = true;
        
        // Update the button slightly later on the handler's thread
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
                // Marks every line spoken; with 5 lines the index is 4, so all are grey and none
                // is highlighted, and an empty list gives -1.
                m_cListAdapter.setLastTTSIndex(m_arrayText.size() - 1);
            }                    
        });
    }
    
    private void onSpeechRateChanged(int progress)
    {
        if (m_cTTSHelper != null)
        {
            // Progress 150 gives rate 1.5.
            m_cTTSHelper.setSpeechRate((float)progress / 100.0f);
            // The pause between lines is 1000 ms divided by the rate the helper reports; rate 1.5
            // gives 666 ms.
            m_cTTSHelper.setDelayBetweenText((int)(1000.0f / m_cTTSHelper.getSpeechRate()));
        }
    }
    
    private void onTTSProgress(int iIndex, int iCount)
    {
        Log.d(TAG, "onTTSProgress(" + iIndex + ")");

        if (m_cTTSHelper != null)
        {
            // Posted progress that arrives after a pause is ignored, so the highlight does not
            // move while stopped.
            if (m_cTTSHelper.isSpeaking())
            {
                // Lines before iIndex turn grey and iIndex becomes the highlighted next line.
                m_cListAdapter.setLastTTSIndex(iIndex - 1);
                scrollToPosition(iIndex);
            }
        }
    }
    
    private void scrollToPosition(int iPosition)
    {
        // smoothScrollToPosition needs API level 8; older systems jump with setSelection.
        if (App.GetSdkVersion() >= 8)
            scrollToPosition8(iPosition);
        else
            ((ListView)findViewById(R.id.listViewText)).setSelection(iPosition);
    }
    
    /**
     * The lint check is suppressed because this is only called after the SDK check in
     * scrollToPosition.
     */
    @SuppressLint("NewApi")
    private void scrollToPosition8(int iPosition)
    {
        ((ListView)findViewById(R.id.listViewText)).smoothScrollToPosition(iPosition);
    }
    
    private void onTTSTextClicked(int iPosition)
    {
        Log.d(TAG, "onTTSTextClicked(" + iPosition + ") " + m_arrayText.get(iPosition));
        
        // The tapped line becomes the highlighted next line even when no helper is set.
        m_cListAdapter.setLastTTSIndex(iPosition - 1);

        if (m_cTTSHelper != null)
        {
            // Clearing the flag keeps the next play from reloading the text and going back to the
            // first line.
            m_bCompletedTTS = false;
            // Pausing before setIndex and start makes the helper restart from the tapped line.
            m_cTTSHelper.pause();
            m_cTTSHelper.setIndex(iPosition);
            m_cTTSHelper.start();
            updatePlayingButton();
        }
    }

    /**
     * For formatting the text that has yet to be spoken
     *
     */
    private static class TTSListAdapter extends BaseAdapter
    {
        private Context             m_cContext     = null;
        /**
         * The adapter keeps its own copy of the lines; setText replaces the contents instead of
         * the list object.
         */
        private ArrayList<String>   m_arrayText    = new ArrayList<String>();
        private int                 m_iThemeID     = R.style.CLTheme_White;
        private int                 m_iLastTTSIndex = -1;
        
        public TTSListAdapter(Context cContext, int iThemeID)
        {
            m_cContext = cContext;
            m_iThemeID = iThemeID;
        }

        private Context getContext()
        {
            return m_cContext;
        }
        
        public void setText(ArrayList<String> arrayText)
        {
            m_arrayText.clear();
            // Later changes to the caller's list are not shown until setText is called again.
            m_arrayText.addAll(arrayText);
            
            notifyDataSetChanged();
        }

        public void setLastTTSIndex(int iIndex)
        {
            Log.d(TAG, "setLastTTSIndex(" + iIndex + ")");
            
            m_iLastTTSIndex = iIndex;
            
            // Every index change redraws the visible rows so their colors follow the new value.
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
            // Out-of-range positions return null instead of throwing.
            if (position < 0 || position >= m_arrayText.size())
                return null;
            
            return m_arrayText.get(position);
        }

        @Override
        public long getItemId(int position) 
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            String sText = (String)getItem(position);
            
            // New rows are plain TextViews with 5 dp padding and 20 sp text; recycled rows skip
            // this setup.
            if (convertView == null)
            {
                DisplayMetrics displaymetrics = App.getDisplayMetrics(getContext());

                int paddingPixels = (int)(5.0f * displaymetrics.density); 

                TextView textview = new TextView(getContext());
                textview.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
                textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                BaseActivity.updateFont(textview);

                if (BaseActivity.isThemeBlack(m_iThemeID))
                    textview.setTextColor(getContext().getResources().getColor(R.color.white));
                
                convertView = textview;
            }

            // Format the text
            ((TextView)convertView).setText(sText);

            // Rows up to the last spoken index are grey, the row after it is blue, the rest use
            // the theme's text color; the color is set on every call because a recycled row keeps
            // its old one.
            if (position <= m_iLastTTSIndex)
            {
                ((TextView)convertView).setTextColor(getContext().getResources().getColor(R.color.ltgray));
            }
            else if (position == (m_iLastTTSIndex + 1))
            {
                ((TextView)convertView).setTextColor(App.Colors.ColorDejaBlue);
            }
            else
            {
                if (BaseActivity.isThemeBlack(m_iThemeID))
                    ((TextView)convertView).setTextColor(getContext().getResources().getColor(R.color.white));
                else
                    ((TextView)convertView).setTextColor(getContext().getResources().getColor(R.color.black));
            }
            
            return convertView;
        }
    } // private static class TTSListAdapter extends BaseAdapter
}
