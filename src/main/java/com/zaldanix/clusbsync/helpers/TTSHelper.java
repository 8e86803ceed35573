package com.zaldanix.clusbsync.helpers;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * This helper class performs Text To Speech
 */
public class TTSHelper {
    public static final String TAG = "TTSHelper";

    /**
     * Default base delay before running a new Text-To-Speech utterance
     */
    public static final int TTS_DELAY_BASE = 1000;

    /**
     * The main context to perform the speech in
     */
    private Context m_cContext = null;

    /**
     * The text to speak, one entry per utterance. Each entry is spoken in turn and m_iIndex
     * tracks which entry comes next.
     * 
     * Use: setText()
     */
    private ArrayList<String> m_arrayText = new ArrayList<String>();

    /**
     * 0: The current index in m_arrayText that is being spoken or will be spoken next
     */
    private int m_iIndex = 0;

    /**
     * The speech module we use to speak text
     */
    private TextToSpeech m_cTextToSpeech = null;

    /**
     * Whether or not m_cTextToSpeech is ready for use.
     */
    private boolean m_bTextToSpeechInitialized = false;

    /**
     * Records the language in use before start() switched to another one
     */
    private Locale m_localeOldTTS = null;

    /**
     * The locale passed to a start() made before initialization finished
     */
    private Locale m_localePendingStart = null;

    /**
     * Posts runnables to this handler
     */
    private Handler m_cHandler = null;

    /**
     * The utterance id given to every utterance of the current speech. Completion notifications
     * with a different id are ignored.
     */
    private String m_sUtteranceBase = null;

    /**
     * The delay between each text
     */
    private long m_lTTSDelayBetweenText = TTS_DELAY_BASE;

    /**
     * Whether or not to start TTS after is is initialized.
     * It is possible that TTS can be started before it has been initialized so
     * we try to start after initialization
     */
    private boolean m_bStartTTSAfterInitialize = false;

    /**
     * All the listeners to be notified of TTS progress
     */
    private ArrayList<OnTTSProgressListener> m_arrayOnTTSProgressListener = new ArrayList<OnTTSProgressListener>();

    /**
     * The listener to be notified when TTS settings change
     */
    private OnTTSSettingChangedListener m_cOnTTSSettingChangedListener = null;

    /**
     * The listener to be notified when TTS text changes
     */
    private OnTTSTextChangedListener m_cOnTTSTextChangedListener = null;

    /**
     * Keeps the CPU running while speaking
     */
    private PowerManager.WakeLock m_cWakeLock = null;

    /**
     * the current volume
     */
    private int m_iVolumePercent = 0;

    /**
     * We track the old volume in case we end up changing it
     */
    private int m_iOldVolume = -1;
    
    /**
     * Whether or not the text is paused
     */
    private boolean m_bPaused = false;
    
    /**
     * Whether speech has been started and not yet finished, stopped or paused
     */
    private boolean m_bSpeaking = false;
    
    /**
	 * The speech rate used by TextToSpeech
	 */
	private float m_fSpeechRate = 1.5f;

	
	/**
	 * Creates a new TTS helper class and initializes the speech module
	 * @param cContext main context used to create the speech module
	 */
    public TTSHelper(Context cContext) {
        m_cContext = cContext;
        // The handler is bound to the constructing thread's Looper, so that thread needs one.
        // Sentence hand-over and the delayed continues run there.
        m_cHandler = new Handler();

        initializeTTS();
        
        // Create a partial wake lock (keeps CPU running)
        m_cWakeLock = ((PowerManager)cContext.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CL Tag");
        m_cWakeLock.setReferenceCounted(false);
    }
  
    /**
     * Clean up
     */
    @Override
    public void finalize() {
        Log.d(TAG, "finalize()");
        if (m_cTextToSpeech != null) {
            m_cTextToSpeech.shutdown();
            m_cTextToSpeech = null;
        }
        
    	synchronized (m_cWakeLock) {
            if (m_cWakeLock != null && m_cWakeLock.isHeld()) {
            	m_cWakeLock.release();
            }
		}
    }
  
    /**
     * Sets the text to speak.  If there is speech happening it will be overridden
     * @param arrayText the text we want to speak
     */
    public void setText(ArrayList<String> arrayText) {
        // This holds the same lock the speaking runnable uses, so a sentence is read from one
        // consistent list. The engine is not stopped, and the next current completion continues
        // from entry 0 of the new list.
        synchronized (m_arrayText) {
            m_iIndex = 0;
            m_arrayText.clear();
            m_arrayText.addAll(arrayText);

            if (Log.isEnabled()) {
                for (String sText:arrayText) {
                    Log.d(TAG, "setText() " + sText);
                }
            }
            
			if (m_cOnTTSTextChangedListener != null) {
				// The listener is called while the text lock is held and receives a copy.
				m_cOnTTSTextChangedListener.onTTSTextChanged(getText());
			}
        }
    }
    
    /**
     * Sets the text to speak, optionally broken up into sentences.
     * If there is speech happening it will be overridden
     * @param sText the raw text we want to speak
     * @param bBreakupText whether to break up the text to be spoken in sentences
     */
    public void setText(String sText, boolean bBreakupText) {
    	if (bBreakupText) {
    		setText(splitTextIntoSentences(sText));
    	}
    	else {
    		ArrayList<String> arrayText = new ArrayList<String>();
    		arrayText.add(sText);
            setText(arrayText);
    	}
    }
    
    public static ArrayList<String> splitTextIntoSentences(String sText) {
    	// Null or empty text yields null, not an empty list.
    	if (sText == null || sText.length() == 0) {
    		return null;
    	}
    	ArrayList<String> arrayText = new ArrayList<String>();

    	int iPos = 0;
    	int iStart = 0;
    	int iFrom = 0;
    	
    	// Break the text up into individual sentences by searching for a period, exclamation point
    	// or question mark
    	while (iPos >= 0) {
            // This finds the earliest '.', '?' or '!' from iFrom. A '?' or '!' replaces the
            // current choice only when it is found at an index above 0.
            iPos = sText.indexOf(".", iFrom);
            if (iPos < 0 || (sText.indexOf("?", iFrom) < iPos && sText.indexOf("?", iFrom) > 0)) {
            	iPos = sText.indexOf("?", iFrom);
            }
            if (iPos < 0 || (sText.indexOf("!", iFrom) < iPos && sText.indexOf("!", iFrom) > 0)) {
            	iPos = sText.indexOf("!", iFrom);
            }
            
    		// Skip past consecutive punctuation so it stays with the sentence; reaching the end
    		// of the text means this is the last sentence
            if (iPos > 0) {
            	while (sText.charAt(iPos) == '.' || sText.charAt(iPos) == '!' ||
            		   sText.charAt(iPos) == '?') {
            		iPos++;
            		if (iPos >= sText.length()) {
                        iPos = -1;
                        break;
            		}
            	}
            }
            // Punctuation not followed by white space, such as the point in 3.5, ends no sentence
            if (iPos > 0 && !Character.isWhitespace(sText.charAt(iPos))) {
            	iFrom = iPos;
            	continue;
            }
            // For "Hi. Go!! Ok" the entries are "Hi.", "Go!!" and "Ok". Text ending in punctuation
            // sets iPos to -1, which ends the loop after taking the rest.
            arrayText.add((iPos > 0 ? sText.substring(iStart, iPos) : sText.substring(iStart)).trim());
            // This skips the character after the sentence, normally the space.
            iStart = iPos + 1;
            iFrom = iStart;
    	}
        
        return arrayText;
    }
    
	/**
	 * @return true if Text to Speech is currently speaking, else false
	 */
    public boolean isSpeaking() {
		boolean bSpeaking = false;
		if (m_cTextToSpeech != null) {
			bSpeaking = m_cTextToSpeech.isSpeaking();
		}
		if (bSpeaking && m_bStartTTSAfterInitialize) {
            // If Text To Speech hasn't been initialized we'll assume it will speak
            // once it is initialized
			bSpeaking = true;
		}
		// Between sentences the engine is idle for the delay before the next entry. m_bSpeaking
		// keeps this reporting true across that gap.
		if (!bSpeaking && m_bSpeaking == true) {
            // m_bSpeaking is set when we choose to start speech.
			bSpeaking = true;
		}
		if (bSpeaking && m_bPaused) {
            // If we're paused then we aren't really speaking currently
			bSpeaking = false;
		}
		return bSpeaking;
	}
	
    public int getCount() {
        synchronized (m_arrayText) {
            return m_arrayText != null ? m_arrayText.size() : 0;
        }
    }
    
    /**
     * @return the current index we are currently speaking
     */
    public int getIndex() {
        return m_iIndex;
    }

    /**
     * @param iIndex The index to speak. This is used to continue where the user left off
     */
    public void setIndex(int iIndex) {
        // This takes effect for the next sentence handed over; an index outside the list is
        // skipped when speaking.
        m_iIndex = iIndex;
    }
    
    /**
     * Stops TextToSpeech
     */
    public void stop() {
    	Log.d(TAG, "stop() START");
        if (m_cTextToSpeech != null) {
        	// Set the utterance base back to null so later utterance completions are ignored
            m_sUtteranceBase = null;
            if (m_cTextToSpeech.isSpeaking()) {
            	m_cTextToSpeech.stop();
            }

            synchronized (m_arrayText) {
                m_arrayText.clear();
                m_iIndex = 0;
            }
        }
        
        Log.d(TAG, "Releasing wake lock");
        
    	synchronized (m_cWakeLock) {
            if (m_cWakeLock != null && m_cWakeLock.isHeld()) {
            	Log.d(TAG, "stop() Releasing wake lock");
            	m_cWakeLock.release();
            }
		}
    	
    	m_bStartTTSAfterInitialize = false;
    	m_bSpeaking = false;
    	
        revertMediaVolume();
        Log.d(TAG, "stop() DONE");
    }
    
    /**
     * Pauses the current TTS speech
     */
    public void pause() {
    	Log.d(TAG, "pause()");
    	// m_bPaused stays set until the next start(). The wake lock stays held and only the volume
    	// is reverted.
    	m_bPaused = true;
    	m_bSpeaking = false;
        // Rewind the current index by 1 since the current sentence probably wasn't read completely
    	if (m_iIndex > 0) {
    		m_iIndex = m_iIndex - 1;
    	}
    	if (m_cTextToSpeech != null && m_cTextToSpeech.isSpeaking()) {
    		m_cTextToSpeech.stop();
    	}
    	
    	revertMediaVolume();
	}
    
    /**
     * Sets the text to speech language
     * @param sLanguage The language, either the language code or the language code followed by
     * a dash and the country code, for example en or en-US
     */
    public void setLanguage(String sLanguage) {
    	setLanguage(getLocale(sLanguage));
    }
    
    /**
     * Sets the text to speech language
     * @param locale The locale it should be set to
     */
    public void setLanguage(Locale locale) {
        if (m_cTextToSpeech != null) {
        	// Set the utterance base back to null so later utterance completions are ignored
            m_sUtteranceBase = null;
            m_cTextToSpeech.setLanguage(locale);
        }
    }
    
    private Locale getLocale(String sLanguage) {
		// Keys look like "en" or "en-US". An unknown or null key falls back to the default locale.
		Locale locale = buildLanguageToLocaleMap().get(sLanguage);
        if (locale == null) {
            locale=Locale.getDefault();
        }
        return locale;
	}
    
    public static HashMap<String, Locale> buildLanguageToLocaleMap() {
	    HashMap <String, Locale > map = new HashMap <String, Locale>();
	    for (Locale locale:Locale.getAvailableLocales()) {
	        // A locale without a country gets a key ending in "-". A bare language maps to the
	        // first locale seen for it.
	        map.put(locale.getLanguage() + "-" + locale.getCountry(), locale);
	        if (!map.containsKey(locale.getLanguage())) {
	            map.put(locale.getLanguage(), locale);
	        }
	    }
	    return map;
	}
    
    /**
	 * Initialized the TextToSpeech module and set up the notifications for when TTS completed
	 * speaking a string.
	 */
    protected void initializeTTS() {
        try {
            Log.d(TAG, "initializeTTS()");

            m_cTextToSpeech = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        Log.d(TAG, "initializeTTS() status: SUCCESS");
                    } else if (status == TextToSpeech.ERROR) {
                        Log.d(TAG, "initializeTTS() status: ERROR");
                    } else {
                        Log.d(TAG, "initializeTTS() status: " + status);
                    }
                    
                    // This is set only for SUCCESS. Otherwise a pending start is dropped.
                    m_bTextToSpeechInitialized = (status == TextToSpeech.SUCCESS);
                    if (!m_bTextToSpeechInitialized) {
                        m_bStartTTSAfterInitialize = false;
                        m_bSpeaking = false;
                    }

                	if (m_bStartTTSAfterInitialize) {
                		Log.d(TAG, "initializeTTS() ttsText() called earlier when not initialized, re-calling now");
                		m_bStartTTSAfterInitialize = false;
                		m_bSpeaking = true;
                		// Posted so start() runs on m_cHandler's thread rather than inside the
                		// engine's init callback.
                		m_cHandler.post(new Runnable() {
							@Override
							public void run() {
		                		start(m_localePendingStart);
							}
						});
                	}
                }
            
            });
            
            // Listener that is notified when an utterance has been completed. This is used to speak
            // the next text item.
            m_cTextToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String utteranceId) {
                	onTTSComplete(utteranceId);
                }
            });
            
    		Log.d(TAG, "Using speech rate: " + m_fSpeechRate);
            // The rate is applied again by start(), since it may change before initialization
            // completes.
            m_cTextToSpeech.setSpeechRate(m_fSpeechRate);
        }
        catch (Exception ex) {
            Log.e(TAG, "initializeTTS()", ex);
        }
    }
    
    /**
     * @return The main context to reference for speech recognition
     */
    public Context getContext() {
        return m_cContext;
    }
    
    /**
     * Notification that TTS speech completed in its current string of text
     * @param sUtteranceID the current utterance which we might need to continue
     */
    private void onTTSComplete(String sUtteranceID) {
    	// The delay is read when the completion arrives, so a later setDelayBetweenText affects
    	// only later gaps.
    	long lTemp = m_lTTSDelayBetweenText;
  		// Because m_iIndex already points past the sentence just finished, this tests whether
  		// entries remain. With 3 entries, finishing entry 2 leaves m_iIndex at 3 and takes the
  		// done branch. A completion from an earlier speech is ignored while another runs; with
  		// no current id set it takes the done branch.
  		if (m_sUtteranceBase != null && !isCurrentUtteranceID(sUtteranceID)) {
  			Log.d(TAG, "onTTSComplete(" + sUtteranceID + ") ignored, earlier speech");
  			return;
  		}
  		if (m_iIndex < getCount() && isCurrentUtteranceID(sUtteranceID)) {
  			if (m_bPaused) {
  				Log.d(TAG, "onTTSComplete(" + sUtteranceID + ") paused");
  			}
  			else {
  	  			Log.d(TAG, "onTTSComplete(" + sUtteranceID + ") continuing with next speech");
  	  			if (m_arrayText != null) {
  	  				// The index passed is the number of entries already spoken, for example 1 of 3
  	  				// after the first sentence.
  	  				onTTSProgress(m_iIndex, m_arrayText.size());
  	  			}
  	  			m_cHandler.postDelayed(new Runnable() {
  					@Override
  					public void run() {
  						// pause() may happen during the delay, so it is checked again here.
  						// ttsContinue also drops the call if stop() or setLanguage() cleared the
  						// utterance id in the meantime.
  						if (!m_bPaused) {
  							ttsContinue(sUtteranceID);
  						}
  					}
  				}, lTemp);
  			}
		}
		else {
			Log.d(TAG, "onTTSComplete(" + sUtteranceID + ") done with all speech");
			m_bSpeaking = false;
			onTTSComplete();
			
            synchronized (m_cWakeLock) {
                if (m_cWakeLock != null && m_cWakeLock.isHeld()) {
                	Log.d(TAG, "onTTSComplete() Releasing wake lock");
                	m_cWakeLock.release();
                }
			}
			
			revertMediaVolume();
		}
    }
    
    /**
     * The delay is in milliseconds, as passed to postDelayed.
     */
    public void setDelayBetweenText(long lTemp) {
    	m_lTTSDelayBetweenText = lTemp;
    }
    
    /**
     * @return the delay between speaking different text items.
     */
    public long getDelayBetweenText() {
    	return m_lTTSDelayBetweenText;
    }
    
    /**
     * Start Text To Speech with the current text
     */
    public void start() {
    	start(null);
    }
    
    /**
     * Start Text To Speech with the current text
     * @param localeSpeech the locale (language) to speak in, or null to keep the current one
     */
    public void start(Locale localeSpeech) {
        if (m_cTextToSpeech == null) {
            Log.d(TAG, "ttsText() TextToSpeech not created yet");
            return;
        }
        // A start() before onInit is remembered with its locale. onInit posts start() again once
        // initialization succeeds.
        if (!m_bTextToSpeechInitialized) {
            Log.d(TAG, "ttsText() TextToSpeech not initialized yet");
    		m_bStartTTSAfterInitialize = true;
    		m_localePendingStart = localeSpeech;
    		m_bSpeaking = true;
            return;
        }
        
    	if (localeSpeech != null) {
            // An unavailable locale aborts before the wake lock, the volume or m_bSpeaking are
            // touched.
            int iAvailable = m_cTextToSpeech.isLanguageAvailable(localeSpeech);
            if (iAvailable == TextToSpeech.LANG_NOT_SUPPORTED || iAvailable == TextToSpeech.LANG_MISSING_DATA) {
            	Log.d(TAG, "ttsText() WARNING!! Language not supported by TTS: " + localeSpeech.getLanguage());
            	return;
            }
		}
        
    	// Reusing an existing id lets a resume after pause() continue the same chain. A new id is
    	// made only after stop() or setLanguage() cleared it, and completions carrying the old id
    	// are then not treated as current.
    	if (m_sUtteranceBase == null) {
    		m_sUtteranceBase = UUID.randomUUID().toString();
    	}
        Log.d(TAG, "start(" + m_sUtteranceBase + ")");
        
        m_localeOldTTS = null;
        // If we're being asked to perform speech using a different language we save the previous language
    	if (localeSpeech != null) {
    		m_localeOldTTS = m_cTextToSpeech.getLanguage();
    		m_cTextToSpeech.setLanguage(localeSpeech);
    	}
    	
        // Acquire wakelock just in case it hasn't been
        if (m_cWakeLock != null) {
        	// Acquired on every start(). It is released by stop() or after the last sentence, and
        	// not by pause().
        	m_cWakeLock.acquire();
        	Log.d(TAG, "start() Acquiring wake lock");
        }
    	
        Log.d(TAG, "Speech Rate: " + m_fSpeechRate);
        Log.d(TAG, "Volume Percent: " + m_iVolumePercent);
        m_cTextToSpeech.setSpeechRate(m_fSpeechRate);
        // The first change records the stream volume, so revertMediaVolume can restore it when
        // speech ends or pauses.
        updateMediaVolume();
        
        m_bPaused = false;
        m_bSpeaking = true;
        // Start the TTS using the ttsContinue method
        ttsContinue(m_sUtteranceBase);
    }
    
    /**
     * A completion counts only while a speech is running, that is, while m_sUtteranceBase is set.
     * A null id is accepted, and the comparison ignores case.
     */
    private boolean isCurrentUtteranceID(String sUtteranceID) {
		if (m_sUtteranceBase != null) {
			if (sUtteranceID == null) {
				return true;
			}
			else if (sUtteranceID.equalsIgnoreCase(m_sUtteranceBase)) {
				return true;
			}
		}
		return false;
	}

	/**
     * Continues text to speech using the current index into array to speak
     * @param sUtteranceID The utterance ID currently running
     */
	private void ttsContinue(String sUtteranceID) {
    	if (!isCurrentUtteranceID(sUtteranceID)) {
    		Log.d(TAG, "ttsContinue() Not continuing with next sentence, incorrect utterance id");
    		return;
    	}
    	if (m_bPaused) {
    		Log.d(TAG, "ttsContinue() Not continuing with next sentence, paused");
    		return;
    	}
    	
        if (m_arrayText != null && m_iIndex < m_arrayText.size() && m_iIndex >= 0) {
        	Log.d(TAG, "ttsContinue(" + sUtteranceID + ") " + m_arrayText.get(m_iIndex));
        }
        else {
			Log.d(TAG, "ttsContinue(" + sUtteranceID + ")");
        }

        // Speak on the handler's thread
        m_cHandler.post(new Runnable() {
            @Override
            public void run() {
                // The utterance id is required for TTS to send back an onUtteranceCompleted message
            	HashMap<String,String> hashMapTTS = new HashMap<String,String>();
            	// m_sUtteranceBase is read when this runnable runs, not when it was posted. Every
            	// sentence of one speech carries the same id.
            	hashMapTTS.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, m_sUtteranceBase);

                synchronized (m_arrayText) {
                    if (m_arrayText != null && m_iIndex < m_arrayText.size() && m_iIndex >= 0) {
                    	// QUEUE_FLUSH drops whatever the engine still has queued, so only one
                    	// entry is ever in the engine. m_iIndex moves past the entry as it is
                    	// handed over, so while a sentence plays it already points at the next
                    	// one. For example, speaking entry 2 leaves m_iIndex at 3.
                    	if (m_cTextToSpeech.speak(m_arrayText.get(m_iIndex++), TextToSpeech.QUEUE_FLUSH, hashMapTTS) == TextToSpeech.ERROR) {
                            Log.d(TAG, "TextToSpeech.speak() failed!");
                        }
                    }
                }
            }
        });
    }

   	/**
   	 * @param fSpeechRate Sets the speech rate. 0.5 is half, 1 is normal, 2 is double, etc.
   	 * Values of 0 or less are changed to 0.1
   	 */
   	public void setSpeechRate(float fSpeechRate) {
   		Log.d(TAG, "setSpeechRate(" + fSpeechRate + ")");
   		
   		// The listener fires only on a change, but the engine is always given the rate.
   		if (fSpeechRate <= 0) {
   			fSpeechRate = 0.1f;
   		}
   		if (m_fSpeechRate != fSpeechRate) {
   			m_fSpeechRate = fSpeechRate;
			if (m_cOnTTSSettingChangedListener != null) {
				m_cOnTTSSettingChangedListener.onTTSSpeechRateChanged(m_fSpeechRate);
			}
   		}
   		if (m_cTextToSpeech != null) {
   			m_cTextToSpeech.setSpeechRate(m_fSpeechRate);
   		}
   	}
   	
   	/**
   	 * @return the speech rate. 0.5 is half, 1 is normal, 2 is double, etc
   	 */
   	public float getSpeechRate() {
   		return m_fSpeechRate;
   	}
   	
   	/**
   	 * Add a listener to be notified when a TTS event occurs such as completing a sentence
   	 * @param cListener The class to notify of TTS events
   	 */
   	public void addOnTTSProgressListener(OnTTSProgressListener cListener) {
   		// Adding a listener that is already registered (by equals) is ignored.
   		if (m_arrayOnTTSProgressListener.indexOf(cListener) < 0) {
   			m_arrayOnTTSProgressListener.add(cListener);
   		}
   	}
   	
   	/**
   	 * Removes the specified listener from the list of classes to notify when TTS events occur
   	 * @param cListener The notification class to remove
   	 */
   	public void removeOnTTSProgressListener(OnTTSProgressListener cListener) {
   		m_arrayOnTTSProgressListener.remove(cListener);
   	}
   	
   	/**
   	 * Removes all TTS event notification classes
   	 */
   	public void clearOnTTSProgressListener() {
   		m_arrayOnTTSProgressListener.clear();
   	}
   	
   	/**
   	 * Called when all text has been spoken by TextToSpeech
   	 */
    private void onTTSComplete() {
    	// These run on the thread that delivered the completion, not on m_cHandler.
    	for (OnTTSProgressListener listener:m_arrayOnTTSProgressListener) {
    		listener.onTTSComplete();
		}
    }
    
   	/**
   	 * Called when individual strings of text (sentences/phrases) have been completed
   	 */
    private void onTTSProgress(int iProgress, int iTotal) {
    	for (OnTTSProgressListener listener:m_arrayOnTTSProgressListener) {
    		listener.onTTSProgress(iProgress, iTotal);
		}
    }
    
    /**
     * Interface that can receives updates when TextToSpeech events occur
     */
    public interface OnTTSProgressListener {
    	public void onTTSComplete();
    	public void onTTSProgress(int iProgress, int iTotal);
    }
    
    /**
     * Interface that can receives updates when the TTS volume or speech rate is changed
     */
    public interface OnTTSSettingChangedListener {
    	public void onTTSVolumeChanged(int iPercentVolume);
    	public void onTTSSpeechRateChanged(float fRate);
    }
    
    /**
     * Interface that is notified when TTS text is changed. This is useful to find out what text
     * we'll be speaking. 
     */
    public interface OnTTSTextChangedListener {
    	
    	/**
    	 * Notification that TTS text changed
    	 * @param arrayText the new text we are going to speak
    	 */
    	public void onTTSTextChanged(ArrayList<String> arrayText);
    }
    
    /**
     * Sets the listener class that is notified when TTS parameters are changed
     * @param cListener the listener to set
     */
    public void setOnTTSVolumeChangedListener(OnTTSSettingChangedListener cListener) {
    	// Only one allowed
    	m_cOnTTSSettingChangedListener = cListener;
    }
    
    /**
     * @return the text we are currently speaking
     */
    public ArrayList<String> getText() {
    	ArrayList<String> arrayText = new ArrayList<String>();
    	arrayText.addAll(m_arrayText);
    	return arrayText;
    }
    
    /**
     * Sets the TTS volume using the percent of the overall stream max volume
     * @param iVolumePercent the new volume to set
     */
    public void setVolume(int iVolumePercent) {
    	// The listener hears only real changes. The stream volume is touched only while speaking;
    	// otherwise the next start() applies it.
    	if (m_iVolumePercent != iVolumePercent) {
    		if (m_cOnTTSSettingChangedListener != null) {
    			m_cOnTTSSettingChangedListener.onTTSVolumeChanged(iVolumePercent);
    		}
    	}
    	m_iVolumePercent = iVolumePercent;
    	
    	// If we're currently speaking and the volume is changed then update the stream volume
    	if (isSpeaking()) {
    		updateMediaVolume();
    	}
    }
    
    /**
     * @return the volume to use as a percentage of the maximum volume of the stream
     */
    public int getVolume() {
    	return m_iVolumePercent;
    }
    
    /**
     * Converts a volume percentage to a stream volume
     * @param context The context used to get AudioManager
     * @param iPercentVolume the volume as a percent
     * @return the stream volume
     */
    public static int volumePercentToStreamVolume(Context context, int iPercentVolume) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int iMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Adding 50 before dividing by 100 rounds to the nearest step. With a maximum of 15, 50%
        // gives (750 + 50) / 100 = 8. Values at or below 0 give 0, and results above the maximum
        // are clamped.
        int iVolume = iPercentVolume <= 0 ? 0 : (iPercentVolume * iMaxVolume + 50) / 100;
        if (iVolume > iMaxVolume) {
        	iVolume = iMaxVolume;
        }
        return iVolume;
    }
    
    /**
     * Converts a stream volume to a volume percentage
     * @param context The context used to get AudioManager
     * @param iVolume the volume to convert
     * @return the volume as a percentage of the maximum playback volume
     */
    public static int streamVolumeToVolumePercent(Context context, int iVolume) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int iMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // This truncates, so a round trip can drift. With a maximum of 15, volume 8 gives 800 / 15
        // = 53, not 50.
        return iVolume * 100 / iMaxVolume;
    }
    
    /**
     * Convert the volume percent to an actual volume within the stream and set it
     */
    private void updateMediaVolume() {
        AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        int iNewVolume = volumePercentToStreamVolume(getContext(), m_iVolumePercent);
    	// -1 means nothing is saved. Only the first change since the last revert records the
    	// volume, so repeated setVolume calls while speaking still revert to the level from before
    	// speech.
    	if (m_iOldVolume == -1) {
    		m_iOldVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    	}
    	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, iNewVolume, 0);
        Log.d(TAG, "updateMediaVolume() Volume=" + iNewVolume);
    }
    
    /**
     * Revert the volume to the original settings
     */
    private void revertMediaVolume() {
        AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        Log.d(TAG, "revertMediaVolume() Volume=" + m_iOldVolume);
    	if (m_iOldVolume != -1) {
        	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_iOldVolume, 0);
    	}
    	m_iOldVolume = -1;
    }
    
    /**
     * @param cListener The listener to set
     */
    public void setOnTTSTextChangedListener(OnTTSTextChangedListener cListener) {
		m_cOnTTSTextChangedListener = cListener;
	}
}
