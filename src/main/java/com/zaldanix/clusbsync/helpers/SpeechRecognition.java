/*
 * Records 16 kHz mono PCM from the microphone on a background thread, detects where speech starts
 * and ends by comparing each buffer's amplitude with running averages of background and speaking
 * levels, and sends the captured audio, Speex-encoded, by HTTPS POST to a remote recognition
 * service whose JSON reply becomes transcript results. The listen thread owns the recorder loop
 * and appends every buffer it reads to a shared byte stream. Partial and final recognition
 * requests each run on their own short-lived thread and report back through a shared, locked list
 * of partial records. All listener callbacks are posted through a Handler created in the
 * constructor, so they run on that thread's looper. Callers start with startListening, which
 * creates the AudioRecord before the thread starts, and end with stopListening or destroy; the
 * static helpers keep at most one shared instance, and the nested SpeechRecognitionListener turns
 * the callbacks into speech-point and result hooks.
 */
package com.zaldanix.clusbsync.helpers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;

import com.zaldanix.clusbsync.App;
import com.purplefrog.speexjni.FrequencyBand;
import com.purplefrog.speexjni.SpeexDecoder;
import com.purplefrog.speexjni.SpeexEncoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance state is used by three kinds of thread: the caller (start, stop and setters), the
 * listen thread, and the per-request recognition threads. Of all the fields, only m_arrayPartials
 * is guarded by a lock.
 */
public class SpeechRecognition {
	public final static String TAG = "SpeechRecognition";
	
    /**
     * Upper bound in milliseconds on one utterance, counted from the moment the speaking threshold
     * was first crossed; once it passes, the audio is sent even if speech continues.
     */
    private static final int MAX_RECORD_LENGTH        = 15000; //1000 = 1 second
    /**
     * Milliseconds without a speaking-level buffer, after speech began, that end an utterance. It
     * is not final because setLowAmplitudeSilenceTime rewrites it, and because it is static the
     * new value applies to every instance.
     */
    private static       int LOW_AMPLITUDE_SILENCE_TIME   = 600;
    private static final int LOW_AMPLITUDE_VALUE      = 100;
    /**
     * An utterance also ends once more than this many silent buffers have been counted since
     * speech began, so the 16th silent pass stops it.
     */
    public  static final int CUMULATIVE_SILENCE_THRESHOLD = 15;
    /**
     * Minimum gap in milliseconds between two partial recognition requests.
     */
    private static final long MIN_PARTIAL_INTERVAL     = 100;
    /**
     * Reused for two 10-second periods in the listen loop: how often connectivity is rechecked,
     * and how long partial requests may send only new audio before the whole utterance is sent
     * again.
     */
    private static final long MIN_PARTIAL_FULL_INTERVAL = 10000;
    private static final int AMPLITUDE_TOO_HIGH       = 400;
    /**
     * In loudness mode a buffer triggers only when its amplitude exceeds the larger of the
     * speaking average and this value, plus this value again.
     */
    private static final int AMPLITUDE_LOUDNESS       = 600;
    
    /**
     * Base name of the files written under the app's files directory.
     */
    private static final String RECORDER_FILE = "recorded";
    
	/**
	 * Values for setMode. Recognition mode records and transcribes utterances. Loudness mode only
	 * reports loud buffers through OnSpeechListener.onLoudSpeech and keeps no more than the last
	 * buffer of audio.
	 */
	public static final int MODE_SPEECH_RECOGNITION = 0;
	public static final int MODE_LISTEN_FOR_LOUDNESS = 1;
	
    /**
     * Error codes delivered to RecognitionListener.onError; the listen and recognition threads
     * raise ERROR_NETWORK, ERROR_AUDIO and ERROR_NO_MATCH.
     */
    public static final int ERROR_NETWORK_TIMEOUT = 1;
    public static final int ERROR_NETWORK = 2;
    public static final int ERROR_AUDIO = 3;
    public static final int ERROR_SERVER = 4;
    public static final int ERROR_CLIENT = 5;
    public static final int ERROR_SPEECH_TIMEOUT = 6;
    public static final int ERROR_NO_MATCH = 7;
    public static final int ERROR_RECOGNIZER_BUSY = 8;
    public static final int ERROR_INSUFFICIENT_PERMISSIONS = 9;
    /**
     * Passed only to OnSpeechListener.onSpeechError, when the recorder keeps returning
     * zero-amplitude buffers after being restarted.
     */
    public static final int ERROR_RESTART_NECESSARY = 1;

    /**
     * Bundle keys for results: the transcripts, the confidences, the language that produced the
     * result, and the time the recognition request began.
     */
    public static final String CONFIDENCE_SCORES = "confidence_scores";
    public static final String RESULTS_RECOGNITION = "results_recognition";
    public static final String EXTRA_LANGUAGE = "extraLanguage";
    public static final String EXTRA_GETTIME = "getTime";
    
    /**
     * The language code is appended to this URL on each request; getInetData keeps the query part
     * out of its error log.
     */
    public static final String URL = "https://www.google.com/speech-api/v2/recognize?output=json&key=YOUR_API_KEY&lang=";    

	/**
	 * Callbacks for word counts, recorder restarts and loudness events. They are kept apart from
	 * RecognitionListener and set with setOnSpeechListener.
	 */
	public interface OnSpeechListener {
		public void onSpeechWord(int iWords);
		public void onSpeechError(int iError);
		public void onLoudSpeech();
	}
    
    private Context m_cContext = null;
    private RecognitionListener m_cRecognitionListener = null;
    private String m_sLanguage = null;
    private String m_sAltLanguage = null;
    
	/**
	 * Non-null while a listen thread exists; both stopListening and the thread itself clear it
	 * when the thread finishes.
	 */
	private Thread m_threadListen = null;
	
	/**
	 * Loop flag polled by the listen thread; clearing it ends the loop at the next pass.
	 */
	private boolean m_bListening = false;
	
	/**
	 * Created in the constructor, so every callback is posted to the looper of the thread that
	 * built this object.
	 */
	private Handler m_cHandler = null;
		
	private MediaRecorder m_cMediaRecorder = null;
	private AudioRecord m_cAudioRecorder = null;
	/**
	 * Raw little-endian 16-bit PCM of the current utterance. The listen thread appends to it, and
	 * recognition requests address it by byte offsets.
	 */
	private ByteArrayOutputStream m_cByteStream = new ByteArrayOutputStream();
	/**
	 * Read buffer; it holds as many samples as the byte count chosen in initializeAudioRecorder.
	 */
	private short[] m_cAudioBufferShort = null;
	/**
	 * True from the first speaking-level buffer of an utterance until the utterance is sent; it
	 * also gates updatePartialResponse.
	 */
	private boolean m_bMinThresholdReached = false;
	/**
	 * Time of the latest speaking-level buffer within an utterance, or 0 before silence tracking
	 * starts; silence is measured from this time.
	 */
	private long m_lLowAmplitudeStart = 0;
	/**
	 * Time the current utterance crossed the speaking threshold, the start point for
	 * MAX_RECORD_LENGTH.
	 */
	private long m_lMinThresholdStart = 0;
	private int  m_iSampleRate = 16000;
	/**
	 * Partial requests of the current utterance, in send order. It has its own monitor because
	 * recognition threads read it while the listen thread adds and clears entries.
	 */
	private ArrayList<GetResponse> m_arrayPartials = new ArrayList<GetResponse>(); 
	
	/**
	 * Rolling windows of recent amplitudes, one below speaking level and one at it; each holds at
	 * most 61 values, as the add methods show.
	 */
	private ArrayList<Integer> m_arrayBackgroundAmplitude = new ArrayList<Integer>();
	private ArrayList<Integer> m_arraySpeakingAmplitude = new ArrayList<Integer>();
	
	private OnSpeechListener m_cOnSpeechListener = null;
	private int m_iMode = MODE_SPEECH_RECOGNITION;
	/**
	 * While true, the listen loop keeps reading and averaging but throws the audio away on each
	 * pass.
	 */
	private boolean m_bPaused = false;
	
	/**
	 * Must run on a thread with a Looper, because the Handler created here binds to the current
	 * thread's looper and every callback runs there.
	 */
	public SpeechRecognition(Context context) {
        m_cContext  = context;
        m_cHandler = new Handler();
	}
	
	/**
	 * Stops the listen thread first so that it no longer reads from the AudioRecord that is
	 * released next.
	 */
	public void destroy() {
		stopListening();
		releaseAudioRecorder();
	}
	
	public void setRecognitionListener (RecognitionListener listener) {
		m_cRecognitionListener = listener;
	}
	
	public void startListening (String sLanguage) {
		startListening(sLanguage, null);
	}
	
	/**
	 * Null languages become empty strings. A different primary language stops any running thread
	 * so that a new one starts with it; with the same language and a live thread, the call returns
	 * early and leaves the alternate language unchanged. The AudioRecord is recreated before the
	 * thread starts because the thread only reads it and never creates one.
	 */
	public void startListening(String sLanguage, String sAltLanguage) {
		if (sLanguage == null)
			sLanguage = "";
		
		if (sAltLanguage == null)
			sAltLanguage = "";
		
		if (m_sLanguage == null)
			m_sLanguage = "";
		
		// The comparison ignores case, so "en-us" and "en-US" count as the same language and cause
		// no restart.
		if (!sLanguage.equalsIgnoreCase(m_sLanguage))
			stopListening();
		
        if (m_threadListen != null) {
        	Log.d(TAG, "startListening() Already listening");
        	return;
        }
        else
        	Log.d(TAG, "startListening()");

        //Initialize the recorder
        initializeAudioRecorder();

        m_sLanguage = sLanguage;
        m_sAltLanguage = sAltLanguage;
        
        m_bListening = true;
        createListenThread();
        m_threadListen.start();
    }
	
	/**
	 * Intent-based start is not supported; this overload only logs, and nothing is recorded.
	 */
	public void startListening(Intent recognizerIntent) {
		Log.d(TAG, "ERROR!! startListening() - use startListening(language) instead");
	}
	
	public boolean isListening() {
		return m_bListening;
	}
	
	/**
	 * Returns at once when not listening. Otherwise it waits up to 5 seconds for the thread to
	 * leave its loop, which gives the thread time to send any unfinished utterance, and then
	 * interrupts it if it is still alive.
	 */
	public void stopListening() {
		if (!m_bListening)
			return;
		
        	Log.d(TAG, "stopListening()");
        
		try {
			m_bListening = false;

			//Wait for the thread to stop
            m_threadListen.join(5000);
		}
		catch (Exception ex) {
			Log.e(TAG, "stopListening()", ex);
		}
		finally {
            // The thread may already have set m_threadListen to null in its own finally block,
            // hence the null check.
            if (m_threadListen != null && m_threadListen.isAlive())
            	m_threadListen.interrupt();
            
            m_threadListen = null;
	        m_bListening = false;
		}
	}
	
	/**
	 * Sends Speex audio with the header-byte content type, carrying the current sample rate, e.g.
	 * "rate=16000".
	 */
	public byte[] getInetData(String sUrl, byte[] byteData) {
		return getInetData(sUrl, byteData, "audio/x-speex-with-header-byte; rate=" + m_iSampleRate);
	}
	
	/**
	 * Posts byteData and returns the whole response body. It returns null when the status is not
	 * 200 or when any step throws. Content headers are set only for a non-empty body, and the read
	 * timeout is 20 seconds.
	 */
	public byte[] getInetData(String sUrl, byte[] byteData, String sContentType) {
		HttpsURLConnection cUrlConn = null;
    	DataInputStream stream;
    	ByteArrayOutputStream byteOut = null;
    	byte[] cBuffer = new byte[8192];
    	byte[] cReturn = null;
    	int iResponseCode = 0;
    	
        try {
        	URL sourceURL = new URL(sUrl);
        	cUrlConn = (HttpsURLConnection)sourceURL.openConnection();

        	//POST
        	cUrlConn.setRequestMethod("POST");
        	cUrlConn.setDoInput(true);
        	if (byteData != null && byteData.length > 0) {
            	cUrlConn.setDoOutput(true);
            	cUrlConn.setRequestProperty ("Content-Length", Long.toString(byteData.length));
            	cUrlConn.setRequestProperty ("Content-type", sContentType);
            	cUrlConn.setUseCaches( false );
            	cUrlConn.setDefaultUseCaches(false);
        	}
        	
        	cUrlConn.setReadTimeout(20000);
        	// Headers must be set before connect. The body is written after it, and
        	// getResponseCode then waits for the reply.
        	cUrlConn.connect();
            
        	if (byteData != null && byteData.length > 0) {
        		OutputStream output = cUrlConn.getOutputStream();
        		output.write(byteData);
        		output.flush();
        	}

        	// If reading the status fails, iResponseCode stays at 0, which falls into the error
        	// branch below.
        	try {
        		iResponseCode = cUrlConn.getResponseCode();
        	}
        	catch (IOException ex) {
        		Log.e(TAG, "getInetData() getResponseCode()", ex);
        	}
        	
        	if (iResponseCode == HttpsURLConnection.HTTP_OK) {
        		stream = new DataInputStream(cUrlConn.getInputStream());
            	byteOut = new ByteArrayOutputStream(8192);
            	
            	// Read the data from the input stream
            	int iBytes;
            	// Copies the body in 8 KB chunks until read returns -1 at end of stream.
            	iBytes = stream.read(cBuffer);
            	while (iBytes >= 0) {
            		byteOut.write (cBuffer, 0, iBytes);
            		iBytes = stream.read (cBuffer);
            	}
            	cReturn = byteOut.toByteArray();
        	}
        	else {
        		//Leave the query (with the api key) out of the log
        		Log.d(TAG, "getInetData(" + sUrl.split("\\?")[0] + ") error responseCode " + iResponseCode);
        	}
        }
        catch (Exception ex) {
        	Log.e(TAG, "getInetData()", ex);
        }
        	
        return cReturn;
	}

	/**
	 * Returns an empty string when the key is absent or cannot be converted. The sibling helpers
	 * likewise return their default, or null, in that case.
	 */
	private static String jsonGetString(JSONObject cObj, String sName) {
		String sReturn = "";
		
		try {
			sReturn = cObj.getString(sName);
		}
		catch (JSONException ex) {
		}
		
		return sReturn;
	}
	
	private static int jsonGetInt(JSONObject cObj, String sName, int iDefault) {
		int iReturn = iDefault;
		
		try {
			iReturn = cObj.getInt(sName);
		}
		catch (JSONException ex) {
		}
		
		return iReturn;
	}	

	private static double jsonGetDouble(JSONObject cObj, String sName, double dDefault) {
		double dReturn = dDefault;
		
		try {
			dReturn = cObj.getDouble(sName);
		}
		catch (JSONException ex) {
		}
		
		return dReturn;
	}

	private static JSONArray jsonGetArray(JSONObject cObj, String sName) {
		JSONArray cReturn = null;
		
		try {
			cReturn = cObj.getJSONArray(sName);
		}
		catch (JSONException ex) {
			cReturn = null;
		}
		
		return cReturn;
	}
	
	private static JSONObject jsonGetJSON(JSONArray cArray, int index) {
		JSONObject cReturn = null;
		
		try {
			cReturn = cArray.getJSONObject(index);
		}
		catch (JSONException ex) {
			cReturn = null;
		}
		
		return cReturn;
		
	}
	
	private static JSONObject jsonGetJSON(JSONObject cObj, String sName) {
		JSONObject cReturn = null;
		
		try {
			cReturn = cObj.getJSONObject(sName);
		}
		catch (JSONException ex) {
			cReturn = null;
		}
		
		return cReturn;
		
	}
	
	private static long jsonGetDate(JSONObject cObj, String sField) {
		return StringToDate(jsonGetString(cObj, sField));
	}
	
	private static final long StringToDate(String sDate) {
		return StringToDate(sDate, false);
	}
	
	/**
	 * Provide this method with one of the following formats:
	 * yyyy-MM-dd HH:mm:ss
	 * yyyy-MM-dd
	 */
	private static final long StringToDate(String sDate, boolean bLocal) {
		SimpleDateFormat format;
		
		if (sDate.length() > 18) {
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
		else {
			format = new SimpleDateFormat("yyyy-MM-dd");
		}
		
		if (!bLocal)
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		try {
			if (sDate.length() > 0 && !sDate.contains("0000")) {
				sDate = sDate.replace("T", " ");
				
				return format.parse(sDate).getTime();
			}
			else
				return 0;
		}
		catch (Exception ex) {
			Log.e(TAG, "StringToDate(" + sDate + ")", ex);
			return 0;
		}
	}
	
	private void releaseMediaRecorder() {
		if (m_cMediaRecorder != null) {
			m_cMediaRecorder.stop();
			m_cMediaRecorder.reset();
			m_cMediaRecorder.release();
		}
	}
	
	private void initializeMediaRecorder() {
		//Release the old one
		releaseMediaRecorder();
		
		// create an instance of MediaRecorder
		m_cMediaRecorder = new MediaRecorder();
		
		// Set the audio recorder sources
		m_cMediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
		
		// Set the output format
		m_cMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		
		// Set the audio encoder
		m_cMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		
		// Set the outputfile
		File cPath = new File(m_cContext.getFilesDir(), RECORDER_FILE);
		m_cMediaRecorder.setOutputFile(cPath.getPath());
		m_cMediaRecorder.setAudioSamplingRate(m_iSampleRate);
	    
		try {
			m_cMediaRecorder.prepare();
		} 
		catch (IOException ex) {
			Log.e(TAG, "initializeMediaRecorder()", ex);
		}
	}
	
	/**
	 * stop can throw when the recorder never started or failed to initialize. The catch still
	 * releases the recorder and clears the field, so a later initializeAudioRecorder starts from
	 * nothing.
	 */
	private void releaseAudioRecorder() {
		try {
			if (m_cAudioRecorder != null) {
				m_cAudioRecorder.stop();
				m_cAudioRecorder.release();
				m_cAudioRecorder = null;
			}
		}
		catch (Exception ex) {
			Log.e(TAG, "releaseAudioRecorder()", ex);
			if (m_cAudioRecorder != null) {
				m_cAudioRecorder.release();
				m_cAudioRecorder = null;
			}
		}
	}
	
	/**
	 * The buffer size is the device minimum for 16-bit mono at m_iSampleRate, raised to at least 4
	 * × 640 × 2 = 5120. For example, a device minimum of 1280 becomes 5120, while 6144 is kept.
	 * Any failure is only logged, which leaves m_cAudioRecorder null after the release above.
	 */
	private void initializeAudioRecorder() {
		try {
			//Release the old one
			releaseAudioRecorder();

			//Calculate the buffer size
		    final int BUFFER_MULTIPLIER = 4;
		    int iBytesPerElement = 2; // 2 bytes in 16bit format
		    // Use the device minimum buffer size, but no less than 5120
		    int iBufferSize = AudioRecord.getMinBufferSize(m_iSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		    if (iBufferSize < BUFFER_MULTIPLIER * 640 * iBytesPerElement)
		    	iBufferSize = BUFFER_MULTIPLIER * 640 * iBytesPerElement;
		    
		    Log.d(TAG, "initializeAudioRecorder() using buffer size " + iBufferSize);
		    
			m_cAudioBufferShort = new short[iBufferSize];
			m_cAudioRecorder = new AudioRecord(
					MediaRecorder.AudioSource.VOICE_RECOGNITION, // source
					m_iSampleRate, 									// sample rate, hz
	                AudioFormat.CHANNEL_IN_MONO,                    // channels   
	                AudioFormat.ENCODING_PCM_16BIT,                 // audio format
	                iBufferSize);                                   // buffer size (bytes)
		}
		catch (Exception ex) {
			Log.e(TAG, "initializeAudioRecorder()", ex);
		}
	}
	
	/**
	 * Mean absolute sample value over the first iBytes samples, with each sample divided by the
	 * whole buffer length. With a 5120-sample buffer fully read at magnitude 200 the result is
	 * 200; with 2560 read at 200 it is 100. A non-positive count gives 0, which the listen loop
	 * counts as a zero reading.
	 */
	private int getAudioRecorderAmplitude(int iBytes) {
		//Make sure our buffer is valid
		if (iBytes <= 0) {
			Log.d(TAG, "getAudioRecorderAmplitude() - No bytes to read");
			return 0;
		}
		
		float iAmplitude = 0;
		for (int i = 0; i < iBytes; i++) {
			iAmplitude += (float)Math.abs(m_cAudioBufferShort[i]) / m_cAudioBufferShort.length;
		}
		
		return (int)iAmplitude;
	}
	
	/**
	 * Starts whichever recorder exists, MediaRecorder first. It returns false when neither exists
	 * or when start throws, and the listen thread reports that as ERROR_AUDIO.
	 */
	private boolean startRecorder() {
        	Log.d(TAG, "startRecorder()");
		
		boolean bSuccess = false;
		
		try {
			if (m_cMediaRecorder != null) {
				m_cMediaRecorder.start();
				bSuccess = true;
			}
			else if (m_cAudioRecorder != null) {
				m_cAudioRecorder.startRecording();
				bSuccess = true;
				
				Log.d(TAG, "Channels: " + m_cAudioRecorder.getChannelCount());
			}
		}
		catch (Exception ex) {
			Log.e (TAG, "startRecorder()", ex);
		}
		
		return bSuccess;
	}
	
	/**
	 * Failures are only logged, so the zero-amplitude restart and thread shutdown can go on after
	 * a failed stop.
	 */
	private void stopRecorder() {
        	Log.d(TAG, "stopRecorder()");
		
		try {
			if (m_cMediaRecorder != null)
				m_cMediaRecorder.stop();
			else if (m_cAudioRecorder != null)
				m_cAudioRecorder.stop();
		}
		catch (Exception ex) {
			Log.e (TAG, "stopRecorder()", ex);
		}
	}
	
	/**
	 * Takes the amplitude from the same recorder startRecorder chose; the result is 0 when no
	 * recorder exists.
	 */
	private int getAmplitude(int iBytes) {
		//Get the amplitude
		if (m_cMediaRecorder != null)
			return m_cMediaRecorder.getMaxAmplitude();
		else if (m_cAudioRecorder != null) {
			return getAudioRecorderAmplitude(iBytes);
		}
		
		return 0;
	}
	
	/**
	 * Builds the listen thread but does not start it, and does nothing while one already exists.
	 * Each pass reads a buffer into m_cByteStream, updates the amplitude windows, runs the pause,
	 * loudness or recognition branch, and then sleeps 50 ms.
	 */
	private void createListenThread() {
		if (m_threadListen != null)
            return;
		
		m_threadListen = new Thread() {
        	public void run() {
        		int iAmplitude;
        		int iBytes = 0;
        		
        		// Each new thread starts with an empty audio stream, which also drops any samples
        		// left by the previous thread's final read.
        		m_cByteStream.reset();
        		
        		try {
                    //Make sure we can record
	            	if (!startRecorder()) {
	        			Log.d (TAG, "Unable to start recording");
	        			onError(ERROR_AUDIO);
	        			return;
	                }

	            	// Silence and speaking are counted in buffers. Words are counted on silent
	            	// buffers that follow speaking ones. The partial fields record what has
	            	// already been sent and when the next sends are allowed.
	            	int iCumulativeSilence = 0;
	            	int iCumulativeZeroAmplitudes = 0;
	            	int iCumulativeSpeaking = 0;
	            	int iSpeakingWords = 0;
	            	int iSpeakingWordsLastPartial = 0;
	            	int iLastPartialEndIndex = 0;
	            	long lLastPartialInternetCheck = 0;
	            	long lNextPartialTime = 0;
	            	long lPartialFullTime = 0;
	            	// Stays false until five background samples exist; until then no buffer counts
	            	// as speech.
	            	boolean bAmbiantSet = false;

	        		while (m_bListening) {
	        			//Wait while the recorder is stopped
                        if (m_cAudioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                            Thread.sleep(50);
                            continue;
                        }

                        //Retrieve the data
                        if (m_cAudioRecorder != null) {
                            iBytes = m_cAudioRecorder.read(m_cAudioBufferShort, 0, m_cAudioBufferShort.length);
                            // Every buffer read is appended, and the branches below trim the
                            // stream while no utterance is in progress.
                            m_cByteStream.write(byteMe(m_cAudioBufferShort, 0, iBytes));
                        }

                        //Make sure we still have internet access if using the google parsing service
                        if (System.currentTimeMillis() >= lLastPartialInternetCheck) {
                            lLastPartialInternetCheck = System.currentTimeMillis() + MIN_PARTIAL_FULL_INTERVAL;
                            if (!App.isWifiConnected(m_cContext) && !App.isCarrierConnected(m_cContext)) {
                                Log.d(TAG, "Internet connection lost, halting listening thread");
                                onError(ERROR_NETWORK);
                                break;
                            }
                        }

                        //Get the amplitude
                        iAmplitude = getAmplitude(iBytes);
                        // The background average is taken before this buffer is added, so a loud
                        // buffer is compared only with earlier levels.
                        int iAmplitudeAverage = getBackgroundAmplitude();

                        // Fires onReadyForSpeech once per thread, after the fifth background
                        // sample.
                        if (!bAmbiantSet && useBackgroundAmplitude()) {
                            bAmbiantSet = true;
                            onReadyForSpeech();
                        }

                        //If we have a zero amplitude several times in a row, then restart the recorder
                        if (iAmplitude == 0)
                            iCumulativeZeroAmplitudes++;
                        else
                            iCumulativeZeroAmplitudes = 0;

                        // The 6th zero reading in a row, and each one after it, restarts the
                        // recorder; from the 11th on, each one also raises
                        // ERROR_RESTART_NECESSARY. The restart does not clear the count; only a
                        // non-zero amplitude does.
                        if (iCumulativeZeroAmplitudes > 5 && iAmplitude == 0) {
                            Log.d(TAG, "Restarting recorder, too many 0 amplitude volumes in a row");
                            stopRecorder();
                            startRecorder();

                            if (iCumulativeZeroAmplitudes > 10)
                                onSpeechError(ERROR_RESTART_NECESSARY);
                        }

                        //Check for speaking on an amplitude basis
                        boolean bSpeakingAmplitude = false;

                        if (iAmplitude > 0) {
                            // Speech means at least 100 above the background average; for example,
                            // a background of 40 needs 140. Quieter buffers feed the background
                            // window, so the baseline follows ambient noise but not speech, and
                            // zero readings feed neither window.
                            if (iAmplitude >= iAmplitudeAverage + 100) {
                                addToSpeakingAmplitudeAverage(iAmplitude);
                                bSpeakingAmplitude = true;
                            } else {
                                addToBackgroundAmplitudeAverage(iAmplitude);
                            }
                        }

                        // Before the ambient baseline is ready, the speaking sample is still
                        // averaged but not acted on.
                        if (!bAmbiantSet)
                            bSpeakingAmplitude = false;

                        if (m_bPaused) {
                            //If paused, then always clear the data and skip analyzing
                            resetRecordedData();
                        }
                        else if (m_iMode == MODE_LISTEN_FOR_LOUDNESS) {
                            // Example: a speaking average of 450 is raised to 600, so only an
                            // amplitude above 1200 counts as loud; with an average of 900 the
                            // limit is 1500.
                            int iLoudness = getSpeakingAmplitude();
                            if (iLoudness < AMPLITUDE_LOUDNESS)
                                iLoudness = AMPLITUDE_LOUDNESS;

                            if (iAmplitude > iLoudness + AMPLITUDE_LOUDNESS) {
                                Log.d(TAG, "Loud speech detected");
                                onLoudSpeech();
                            }

                            // Loudness mode never transcribes, so only the last buffer's worth of
                            // audio is kept.
                            resetRecordedData(true);
                        }
                        else if (m_iMode == MODE_SPEECH_RECOGNITION) {
                            // First speaking buffer of an utterance: it clears the per-utterance
                            // counters and partials. The stream is not reset, so it still holds
                            // the buffer kept by the last trim plus this one, which keeps the
                            // onset of speech.
                            if (!m_bMinThresholdReached && bSpeakingAmplitude) {
                                Log.d(TAG, "Minimum amplitude reached, recording (Amplitude: " + iAmplitude + ") (Background Amplitude: " + iAmplitudeAverage + ")");
                                m_bMinThresholdReached = true;
                                m_lLowAmplitudeStart = 0;
                                m_lMinThresholdStart = System.currentTimeMillis();
                                iCumulativeSilence = 0;
                                iSpeakingWords = 0;
                                iSpeakingWordsLastPartial = 0;
                                iLastPartialEndIndex = 0;
                                synchronized (m_arrayPartials) {
                                    m_arrayPartials.clear();
                                }

                                onBeginningOfSpeech();
                                iCumulativeSpeaking = 1;
                            } else if (m_bMinThresholdReached && bSpeakingAmplitude) {
                                //Reset the timeout
                                m_lLowAmplitudeStart = System.currentTimeMillis();
                                // Each speaking buffer moves the silence start forward, so
                                // LOW_AMPLITUDE_SILENCE_TIME counts from the last speaking buffer,
                                // not from the first silent one.
                                Log.d(TAG, "Recording, above silence (Amplitude: " + iAmplitude + ") (Background Amplitude: " + iAmplitudeAverage + ") (Speaking Amplitude: " + getSpeakingAmplitude() + ")");

                                //Set that we are speaking
                                iCumulativeSpeaking = 1;
                            } else if (m_bMinThresholdReached && !bSpeakingAmplitude && m_lLowAmplitudeStart == 0) {
                                // Reached only when the first buffer after the threshold is
                                // already silent; silence timing starts here because no speaking
                                // buffer has stamped the time yet.
                                m_lLowAmplitudeStart = System.currentTimeMillis();
                                iCumulativeSilence++;
                            } else if (m_bMinThresholdReached && !bSpeakingAmplitude) {
                                // A word is counted on a silent buffer while iCumulativeSpeaking
                                // is still 1, which returns to 0 only when a partial is sent
                                // below. The UI is given the words not yet covered by completed
                                // partials; for example, 5 counted minus 3 confirmed gives 2.
                                iCumulativeSilence++;

                                //If we were speaking, then increase our words
                                if (iCumulativeSpeaking == 1)
                                    iSpeakingWords++;

                                //Notify the ui of the values
                                onSpeechWord(iSpeakingWords - getSpeechWords());

                                // A partial is sent after speech turns silent, no sooner than 100
                                // ms after the previous one. Words holds the count since the last
                                // partial; for example, 7 counted with 4 at the last partial gives
                                // 3.
                                if (System.currentTimeMillis() > lNextPartialTime && iCumulativeSpeaking == 1) {
                                    Log.d(TAG, "Retrieving partial text");
                                    //We were speaking, so parse whatever we have so far
                                    GetResponse partial = new GetResponse();

                                    partial.SentTime = System.currentTimeMillis();
                                    partial.Words = iSpeakingWords - iSpeakingWordsLastPartial;

                                    //If this is the first partial, or the full data was last sent 10 sec ago, then send the full data
                                    if (lPartialFullTime == 0 || System.currentTimeMillis() > lPartialFullTime) {
                                        // The first partial, and any partial 10 seconds after the
                                        // last full one, resends from offset 0 and drops older
                                        // partials so that this one's text replaces theirs. Other
                                        // partials send only the bytes after the previous
                                        // partial's end.
                                        lPartialFullTime = System.currentTimeMillis() + MIN_PARTIAL_FULL_INTERVAL;
                                        partial.StartIndex = 0;
                                        synchronized (m_arrayPartials) {
                                            m_arrayPartials.clear();
                                        }
                                    } else {
                                        partial.StartIndex = iLastPartialEndIndex;
                                    }

                                    // Offsets are byte positions in m_cByteStream, taken before
                                    // getRawRecordedData copies the stream.
                                    partial.EndIndex = m_cByteStream.size();
                                    iLastPartialEndIndex = partial.EndIndex;
                                    synchronized (m_arrayPartials) {
                                        m_arrayPartials.add(partial);
                                    }
                                    // The partial is added to the list before its request starts,
                                    // so updatePartialResponse treats it as pending until the
                                    // request completes.
                                    getText(getRawRecordedData(), partial);

                                    lNextPartialTime = System.currentTimeMillis() + MIN_PARTIAL_INTERVAL;
                                    iSpeakingWordsLastPartial = iSpeakingWords;

                                    //Reset the speaking
                                    iCumulativeSpeaking = 0;
                                }
                            } else if (!m_bMinThresholdReached) {
                                //We have not reached the minimum threshold, so we don't want to save a ton of data
                                resetRecordedData(true);
                            }

                            // An utterance ends on whichever comes first: more than
                            // LOW_AMPLITUDE_SILENCE_TIME since the last speaking buffer, more than
                            // 15 seconds since it began, or more than 15 silent buffers.
                            boolean bStopListening = false;
                            boolean bLowAmplitude = false;
                            boolean bTooLong = false;
                            boolean bCumulativeSilenceReached = false;

                            //Calculate the silence length
                            if (m_lLowAmplitudeStart > 0 && System.currentTimeMillis() - m_lLowAmplitudeStart > LOW_AMPLITUDE_SILENCE_TIME)
                                bLowAmplitude = true;

                            //If the max record length has been reached
                            if (System.currentTimeMillis() - m_lMinThresholdStart > MAX_RECORD_LENGTH)
                                bTooLong = true;

                            //If we have a cumulative number of silence samples we have reached, then stop
                            if (iCumulativeSilence > CUMULATIVE_SILENCE_THRESHOLD)
                                bCumulativeSilenceReached = true;

                            //If the amplitude has fallen for the silence time and we have reached our speech min volume, then we have completed speaking
                            if (m_bMinThresholdReached && (bLowAmplitude || bTooLong || bCumulativeSilenceReached))
                                bStopListening = true;

                            //If we need to stop listening
                            if (bStopListening) {
                                    if (bLowAmplitude)
                                        Log.d(TAG, "Minimum silence threshold reached, converting to text");
                                    else if (bTooLong)
                                        Log.d(TAG, "Speech too long, converting to text");
                                    else if (bCumulativeSilenceReached)
                                        Log.d(TAG, "Too many silent samples, converting to text");
                                    else
                                        Log.d(TAG, "Unspecified reason, converting to text");

                                // Sends a copy of the whole utterance as the final request and
                                // then empties the stream. Because the request works on the copy,
                                // the reset cannot affect it.
                                getText(getRawRecordedData());
                                resetRecordedData();

                                // Clearing the flag makes partial replies that arrive late skip
                                // updatePartialResponse.
                                m_bMinThresholdReached = false;
                                onEndOfSpeech();
                                Log.d(TAG, "End of speech, speaking amplitude: " + getSpeakingAmplitude());

                                synchronized (m_arrayPartials) {
                                    m_arrayPartials.clear();
                                }
                            }
                        }

                        try {
                            // Paces the loop. An interrupt from stopListening only cuts this sleep
                            // short; the m_bListening check then ends the loop.
                            Thread.sleep(50);
                        } catch (InterruptedException ex) {
                        }
                    }


        			//If we stopped listening, then make sure we retrieve the text of any data we have
        			if (m_bMinThresholdReached && m_iMode == MODE_SPEECH_RECOGNITION) {
        				getText(getRawRecordedData());
    					resetRecordedData();

    					m_bMinThresholdReached = false;
    					onEndOfSpeech();

    					synchronized(m_arrayPartials) {
	        				m_arrayPartials.clear();
    					}
        			}
        		}
        		catch (Exception ex) {
        			Log.e (TAG, "createListenThread().run()", ex);
        		}
        		finally {
                    // Runs on every exit, including the early ERROR_AUDIO return, so isListening
                    // turns false and a later startListening can create a new thread.
                    m_bListening = false;
                    m_threadListen = null;

                    //Once we have stopped listening, read the end of the audio so it is all in the buffer
                    stopRecorder();
                    // One last read after stop appends any samples still buffered in the recorder;
                    // they stay in the stream until the next thread resets it.
                    if (m_cAudioRecorder != null) {
                        iBytes = m_cAudioRecorder.read (m_cAudioBufferShort, 0, m_cAudioBufferShort.length);
                        if (iBytes > 0) {
                            try {
                                m_cByteStream.write(byteMe(m_cAudioBufferShort, 0, iBytes));
                            } catch (IOException e) {
                            }
                        }
                    }
        		}
        	}
        };
    }
	
	private void saveAudioRecord() {
    	Log.d(TAG, "saveAudioRecord() " + m_cByteStream.size() + " bytes");
		File cPath = new File(m_cContext.getFilesDir(), RECORDER_FILE + ".wav");
		FileOutputStream outputStream;

		try {
			outputStream = new FileOutputStream (cPath);
			try {
				outputStream.write(getAudioData());
				outputStream.close();
			}
			catch (IOException ex) {
            	Log.e(TAG, "saveAudioRecord()", ex);
			}
		}
		catch (FileNotFoundException ex1) {
        	Log.e(TAG, "saveAudioRecord()", ex1);
		}
	}
    
	private byte[] getRecordedData() {
		if (m_cMediaRecorder != null) {
			return getMediaRecorderData();
		}
		else if (m_cAudioRecorder != null) {
			return getAudioData();
		}
		
		return null;
	}
	
	/**
	 * Returns a copy of the raw PCM without any header, which is the form getText encodes.
	 */
	private byte[] getRawRecordedData() {
		if (m_cMediaRecorder != null) {
			return getMediaRecorderData();
		}
		else if (m_cAudioRecorder != null) {
			return m_cByteStream.toByteArray();
		}

		return null;
	}

	private byte[] getMediaRecorderData() {
		File cPath = new File(m_cContext.getFilesDir(), RECORDER_FILE + ".wav");
		return Utility.fileToBinary(cPath.getPath());
	}
	
	private byte[] getAudioData() {
		return getAudioData(m_cByteStream.toByteArray());
	}
	
	private byte[] getAudioData(byte[] cRaw) {
		long iSampleRate = m_iSampleRate;
		long iChannels = 1;
		long iBitsPerSample = 16;
	    long iByteRate = iSampleRate * iChannels * iBitsPerSample / 8;
	    long iSubChunk2Size = cRaw.length;
		long iChunkSize = 36 + iSubChunk2Size;
		
	    byte[] cText = new byte[cRaw.length + 44];
	    int i = 0;
	    
	    cText[i++] = 'R';
	    cText[i++] = 'I';
	    cText[i++] = 'F';
	    cText[i++] = 'F';
	    cText[i++] = (byte)(iChunkSize & 0xff);
	    cText[i++] = (byte)((iChunkSize >> 8) & 0xff);
	    cText[i++] = (byte)((iChunkSize >> 16) & 0xff);
	    cText[i++] = (byte)((iChunkSize >> 24) & 0xff);
	    cText[i++] = 'W';
	    cText[i++] = 'A';
	    cText[i++] = 'V';
	    cText[i++] = 'E';
	    cText[i++] = 'f';
	    cText[i++] = 'm';
	    cText[i++] = 't';
	    cText[i++] = ' ';
	    cText[i++] = 16;
	    cText[i++] = 0;
	    cText[i++] = 0;
	    cText[i++] = 0;
	    cText[i++] = 1;
	    cText[i++] = 0;
	    cText[i++] = 1;
	    cText[i++] = 0;
	    cText[i++] = (byte)(iSampleRate & 0xff);
	    cText[i++] = (byte)((iSampleRate >> 8) & 0xff);
	    cText[i++] = (byte)((iSampleRate >> 16) & 0xff);
	    cText[i++] = (byte)((iSampleRate >> 24) & 0xff);
	    cText[i++] = (byte)(iByteRate & 0xff);
	    cText[i++] = (byte)((iByteRate >> 8) & 0xff);
	    cText[i++] = (byte)((iByteRate >> 16) & 0xff);
	    cText[i++] = (byte)((iByteRate >> 24) & 0xff);
	    cText[i++] = 4;
	    cText[i++] = 0;
	    cText[i++] = 16;
	    cText[i++] = 0;
	    cText[i++] = 'd';
	    cText[i++] = 'a';
	    cText[i++] = 't';
	    cText[i++] = 'a';
	    cText[i++] = (byte)(iSubChunk2Size & 0xff);
	    cText[i++] = (byte)((iSubChunk2Size >> 8) & 0xff);
	    cText[i++] = (byte)((iSubChunk2Size >> 16) & 0xff);
	    cText[i++] = (byte)((iSubChunk2Size >> 24) & 0xff);

	    for (int j = 0; j < cRaw.length; j++)
	    	cText[i + j]  = cRaw[j];
	    
	    return cText;
	}
	
	//Conversions between little endian bytes and 16 bit samples
	public static short[] shortMe(byte[] bytes) {
		short[] out = new short[bytes.length / 2]; // will drop last byte if odd number
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		for (int i = 0; i < out.length; i++) {
			bb.order(ByteOrder.LITTLE_ENDIAN);// setting byte[] in little endian order
			out[i] = bb.getShort();
		}
		
		return out;
	}
	
	/**
	 * Writes every sample as two little-endian bytes, the same layout as m_cByteStream.
	 */
	public static byte[] byteMe(short[] data) {
		return byteMe(data, 0, data.length);
	}
	
	/**
	 * The output is (iEnd - iStart) × 2 bytes long; the listen thread always passes 0 and the
	 * sample count just read.
	 */
	public static byte[] byteMe(short[] data, int iStart, int iEnd) {
		byte[] bytesample2Byte = new byte[(iEnd - iStart) * 2];
		ByteBuffer.wrap(bytesample2Byte).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(data, iStart, iEnd);
		return bytesample2Byte;
	}
	
	/**
	 * Splits the PCM into 320-sample frames, 20 ms each at 16 kHz, and pads the last frame with
	 * zeros: 1000 samples give four frames, the last holding 40 samples and 280 zeros. Each
	 * encoded frame is written after one byte holding its length, the header-byte framing named in
	 * getInetData's content type. If encoding fails, the error is logged and the bytes written so
	 * far are returned.
	 */
	private byte[] speexEncode(byte[] bytesData) {
		ByteArrayOutputStream cByteStream = new ByteArrayOutputStream();
	    
		try {
		    SpeexEncoder speex = new SpeexEncoder(FrequencyBand.WIDE_BAND, 8);
		    
		    byte[] cData;
		    short[] cShort = shortMe(bytesData);
		    
		    final int ENCODE_FRAME_SIZE = 320;
		    short[] cLess = new short[ENCODE_FRAME_SIZE];
		    
		    for(int i = 0; i < cShort.length; i += cLess.length) {
		    	for (int j = 0; j < cLess.length; j++) {
		    		if (j + i < cShort.length)
				        cLess[j] = cShort[j + i];
		    		else
		    			cLess[j] = 0;
		    	}

		    	cData = speex.encode(cLess);
		        cByteStream.write((byte)cData.length);
		        cByteStream.write(cData);
		    }
		}
		catch (Exception ex) {
			Log.e(TAG, "speexEncode2()", ex);
		}

		return cByteStream.toByteArray();
	}
	
	private byte[] speexDecode(byte[] bytesData) {
		byte[] cDecoded = null, cData;
		ByteArrayOutputStream cByteStream = new ByteArrayOutputStream();
		ByteArrayOutputStream cInputStream = new ByteArrayOutputStream();
		
		try {
		    SpeexDecoder speex = new SpeexDecoder(FrequencyBand.WIDE_BAND);
		    short[] cShort;
		    int iSize;
		    
		    for(int i = 0; i < bytesData.length; i += iSize + 1) {
		    	iSize = bytesData[i];

	    		cInputStream.reset();
		    	cInputStream.write(bytesData, i + 1, iSize);
	    		cData = cInputStream.toByteArray();

	            cShort = speex.decode(cData);
			    cDecoded = byteMe(cShort);
		        cByteStream.write(cDecoded);
		    }
		}
		catch (Exception ex) {
			Log.e(TAG, "speexDecode2()", ex);
		}

		return cByteStream.toByteArray();
	}

	private void getText(final byte[] byteVoice) {
		getText(byteVoice, null);
	}
	
	/**
	 * Encodes and sends audio on a new thread, so the listen loop never waits on the network; null
	 * or empty audio returns without starting one. With a GetResponse the request is a partial:
	 * its text goes into that record, errors stay silent, and updatePartialResponse runs at the
	 * end. Without one the request is final and ends in onResults or ERROR_NO_MATCH.
	 */
	private void getText(final byte[] byteVoice, final GetResponse response) {
		if (byteVoice == null || byteVoice.length == 0)
			return;
		
		new Thread() {
			public void run() {
				String sResult = "";
				long lStartTime = System.currentTimeMillis();
				
				byte[] cVoice = null;
				
				try {
					//If we have partial data, then only retrieve that
					if (response != null && (response.StartIndex > 0 || response.EndIndex < response.EndIndex)) {
						Log.d(TAG, "getText() using partial data (" + response.StartIndex + " to " + response.EndIndex + ")");
						int iPartialLength = response.EndIndex - response.StartIndex;
						
						byte[] cRaw = new byte[iPartialLength];
						System.arraycopy(byteVoice, response.StartIndex, cRaw, 0, cRaw.length);
						cVoice = speexEncode(cRaw);
					}
					else {
						Log.d(TAG, "getText() using entire data");
						cVoice = speexEncode(byteVoice);
					}
					
					Log.d(TAG, "getText() retrieving text from speech (" + cVoice.length + " bytes)" + (response != null ? " (Partial)" : ""));
					GetTextFromInetResponse cResponse = getTextFromInet(m_sLanguage, cVoice);

					//If we need to try another language and we had low confidence or no match, and if this is not a partial
					if (m_sAltLanguage != null && m_sAltLanguage.length() > 0 && response == null) {
						GetTextFromInetResponse cAltResponse = null;

						// Example: a first confidence of 0.4 followed by an alternate at 0.7 picks
						// the alternate; 0.4 followed by 0.45 keeps the first, since 0.45 is below
						// 0.5.
						if (!cResponse.Result || cResponse.Confidence < 0.5)
							cAltResponse = getTextFromInet(m_sAltLanguage, cVoice);
						
						//If the alt language was more confident, then use that instead
						if (cAltResponse != null && cAltResponse.Result && cAltResponse.Confidence > cResponse.Confidence && cAltResponse.Confidence >= 0.5)
							cResponse = cAltResponse;
					}
					
					if (cResponse != null && cResponse.Result) {
						sResult = cResponse.Text;
						
						// Without a recognition listener, a successful final reply still ends in
						// ERROR_NO_MATCH, and a partial is left with Result false.
						if (m_cRecognitionListener != null) {
							ArrayList<String> array = new ArrayList<String>();
							ArrayList<Float> confArray = new ArrayList<Float>();
							Bundle cBundle = new Bundle();
							
							array.add(cResponse.Text);
							cBundle.putStringArrayList(RESULTS_RECOGNITION, array);
							cBundle.putString(EXTRA_LANGUAGE, cResponse.Language);
							cBundle.putLong(EXTRA_GETTIME, lStartTime);
							
							// Confidence is added only when App.GetSdkVersion reports
							// ICE_CREAM_SANDWICH or later.
							if (App.GetSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								confArray.add((float)cResponse.Confidence);
								
								float[] floats = new float[confArray.size()];
								for (int i = 0; i < confArray.size(); i++)
									floats[i] = confArray.get(i);
								
								cBundle.putFloatArray(CONFIDENCE_SCORES, floats);
							}
							
							// Partial text is stored on the record and published by
							// updatePartialResponse; final text goes straight to onResults.
							if (response != null) {
								response.Text = cResponse.Text;
								response.Result = true;
							}
							else
								onResults(cBundle);
						}
						else if (response == null)
							onError(ERROR_NO_MATCH);
					}
					else {
						if (response == null)
							onError(ERROR_NO_MATCH);
					}
				}
				catch (Exception ex) {
					Log.e(TAG, "getText()", ex);
					if (response == null)
						onError(ERROR_NO_MATCH);
				}
				
				if (cVoice != null)
					Log.d(TAG, "getText() " + sResult + " (" + cVoice.length + " bytes)" + (response == null ? "" : " (Partial)"));
				else
					Log.d(TAG, "getText() failed (no data to encode)");
		    	
		    	//If we have a partial response
				if (response != null) {
					// Completed is set even on failure, so this partial does not hold back the
					// later ones in the list.
					response.Completed = true;
					updatePartialResponse();
				}
			}
		}.start();
	}
	
	/**
	 * Always returns a record. Result stays false when there is no body, no result or alternative
	 * entry, or any parse error. Only the first alternative of the first result is read, and a
	 * missing confidence counts as 0, which is below the 0.5 alternate-language threshold.
	 */
	private GetTextFromInetResponse getTextFromInet(String sLanguage, byte[] bytesData) {
		GetTextFromInetResponse cResponse = new GetTextFromInetResponse();
		
		try {
			cResponse.Language = sLanguage;
			
	    	byte[] cData;
			cData = getInetData(URL + sLanguage, bytesData);
			
			if (cData != null && cData.length > 0) {
		    	String sJson = new String(cData, "UTF-8");
	        	
	        	//Skip a leading empty result set
	        	if (sJson.startsWith("{\"result\":[]}"))
	        		sJson = sJson.substring("{\"result\":[]}".length());
	        	
	        	JSONObject obj;
	    		obj = new JSONObject(sJson);

	    		// A missing array yields null, the next lookup then throws, and the catch below
	    		// leaves Result false.
	    		JSONArray arrayResults = jsonGetArray(obj, "result");
	    		obj = jsonGetJSON(arrayResults, 0);
	    		JSONArray arrayAlternatives = jsonGetArray(obj, "alternative");
	    		obj = jsonGetJSON(arrayAlternatives, 0);
	    		
	    		if (obj != null) {
	    			//Get the top transcript
		    		String sText = jsonGetString(obj, "transcript");
		    		double dConfidence = jsonGetDouble(obj, "confidence", 0);
		    		
	    			cResponse.Result = true;
	    			cResponse.Text = sText;
	    			cResponse.Confidence = dConfidence;
	    		}
			}
		}
		catch (Exception ex) {
			Log.e (TAG, "getTextFromInet()", ex);
		}
		
		return cResponse;
	}
	
	private void resetRecordedData() {
		resetRecordedData(false);
	}
	
	/**
	 * With bKeepSmall the stream keeps only its last m_cAudioBufferShort.length × 2 bytes, e.g.
	 * 10240 bytes for a 5120-sample buffer, so a little audio from before the next detected speech
	 * survives. Otherwise the stream is emptied. Without an AudioRecord nothing happens.
	 */
	private void resetRecordedData(boolean bKeepSmall) {
        if (m_cAudioRecorder != null) {
        	if (bKeepSmall) {
        		ByteArrayOutputStream cTemp = new ByteArrayOutputStream();
        		byte[] cData = m_cByteStream.toByteArray();
        		
        		int iLength = m_cAudioBufferShort.length * 2;
        		if (iLength > cData.length)
        			iLength = cData.length;
        		
        		cTemp.write(cData, cData.length - iLength, iLength);
        		m_cByteStream.reset();
                try { m_cByteStream.write(cTemp.toByteArray()); } catch (IOException ex) { }
        	}
        	else 
        		m_cByteStream.reset();
        }
	}
	
	/**
	 * Joins the texts of completed partials in send order with spaces and stops at the first one
	 * still pending, so text never appears out of order; failed partials are skipped. It runs on
	 * recognition threads and returns if the utterance has already ended. The list lock is held
	 * while the bundle is built and posted.
	 */
	private void updatePartialResponse() {
		if (!m_bMinThresholdReached)
			return;
		
		synchronized(m_arrayPartials) {
			String sText = "";
			Log.d(TAG, "updatePartialResponse() " + m_arrayPartials.size() + " partials");
			for (GetResponse partial:m_arrayPartials) {
				//If the partial has not been completed, then don't display any of the ones after it
				if (!partial.Completed)
					break;
				
				if (partial.Result) {
					if (sText.length() > 0)
						sText += " ";
					sText += partial.Text;
				}
			}
			
			Log.d(TAG, "updatePartialResponse() updating partial");
			if (m_cRecognitionListener != null) {
				ArrayList<String> array = new ArrayList<String>();
				Bundle cBundle = new Bundle();
				
				array.add(sText);
				cBundle.putStringArrayList(RESULTS_RECOGNITION, array);
				
				onPartialResults(cBundle);
			}
		}
	}

	/**
	 * Each relay posts to the handler and checks the listener again when it runs, because the
	 * listener can be replaced or cleared between posting and running.
	 */
	private void onReadyForSpeech() {
		if (m_cRecognitionListener != null) {
			m_cHandler.post(new Runnable() {
				@Override
				public void run() {
					if (m_cRecognitionListener != null)
						m_cRecognitionListener.onReadyForSpeech(null);
				} 
			});
		}
	}

	private void onBeginningOfSpeech() {
		if (m_cRecognitionListener != null) {
			m_cHandler.post(new Runnable() {
				@Override
				public void run() {
					if (m_cRecognitionListener != null)
						m_cRecognitionListener.onBeginningOfSpeech();
				} 
			});
		}
	}

	private void onEndOfSpeech() {
		if (m_cRecognitionListener != null) {
			m_cHandler.post(new Runnable() {
				@Override
				public void run() {
					if (m_cRecognitionListener != null)
						m_cRecognitionListener.onEndOfSpeech();
				} 
			});
		}
	}

	/**
	 * Unlike the three relays above, this one and those below post even when no listener is set;
	 * the check happens only on the handler thread.
	 */
	private void onResults(final Bundle results) {
		m_cHandler.post(new Runnable() {
			@Override
			public void run() {
				if (m_cRecognitionListener != null)
					m_cRecognitionListener.onResults(results);
			} 
		});
	}

	private void onPartialResults(final Bundle partialResults) {
		m_cHandler.post(new Runnable() {
			@Override
			public void run() {
				if (m_cRecognitionListener != null)
					m_cRecognitionListener.onPartialResults(partialResults);
			} 
		});
	}
	
	private void onError(final int iError) {
		m_cHandler.post(new Runnable() {
			@Override
			public void run() {
				if (m_cRecognitionListener != null)
					m_cRecognitionListener.onError(iError);
			} 
		});
	}

	/**
	 * These relays go to OnSpeechListener rather than RecognitionListener.
	 */
	private void onSpeechError(final int iError) {
		m_cHandler.post(new Runnable() {
			@Override
			public void run() {
				if (m_cOnSpeechListener != null)
					m_cOnSpeechListener.onSpeechError(iError);
			} 
		});
	}
	
	private void onSpeechWord(final int iWords) {
		m_cHandler.post(new Runnable() {
			@Override
			public void run() {
				if (m_cOnSpeechListener != null)
					m_cOnSpeechListener.onSpeechWord(iWords);
			} 
		});
	}

	private void onLoudSpeech() {
		m_cHandler.post(new Runnable() {
			@Override
			public void run() {
				if (m_cOnSpeechListener != null)
					m_cOnSpeechListener.onLoudSpeech();
			}
		});
	}
	
	public void setOnSpeechListener(OnSpeechListener listener) {
		m_cOnSpeechListener = listener;
	}
	
	/**
	 * Sums Words over completed partials up to the first pending one, with failed partials adding
	 * nothing; for example, completed partials of 2 and 3 words followed by a pending one of 4
	 * give 5.
	 */
	private int getSpeechWords() {
		int iWords = 0;
		
		synchronized (m_arrayPartials) {
			for (GetResponse partial:m_arrayPartials) {
				//If the partial has not been completed, then don't count any of the ones after it
				if (!partial.Completed)
					break;

				if (partial.Result) {
					iWords += partial.Words;
				}
			}
		}
		
		return iWords;
	}


	/**
	 * Trims before adding, so the window holds at most 61 values: at 61 the oldest is removed, and
	 * the new value brings the count back to 61.
	 */
	private void addToBackgroundAmplitudeAverage(int iAmplitude) {
		while (m_arrayBackgroundAmplitude.size() > 60) {
			m_arrayBackgroundAmplitude.remove(0);
		}
		
		m_arrayBackgroundAmplitude.add(iAmplitude);
	}
	
	/**
	 * Integer mean of the window, or 30 when it is empty; e.g. 40, 41 and 45 give 42.
	 */
	private int getBackgroundAmplitude() {
		int iAmplitude = 0;
						
		for (Integer iAmp:m_arrayBackgroundAmplitude) {
			iAmplitude += iAmp;
		}
		
		if (m_arrayBackgroundAmplitude.size() > 0) {
			iAmplitude = iAmplitude / m_arrayBackgroundAmplitude.size();
		}
		else
			iAmplitude = 30;
		
		return iAmplitude;
	}

	private void addToSpeakingAmplitudeAverage(int iAmplitude) {
		while (m_arraySpeakingAmplitude.size() > 60) {
			m_arraySpeakingAmplitude.remove(0);
		}
		
		m_arraySpeakingAmplitude.add(iAmplitude);
	}
	
	
	/**
	 * Same rule for the speaking window; the loudness branch raises the result to at least 600.
	 */
	private int getSpeakingAmplitude() {
		int iAmplitude = 0;
		
		for (Integer iAmp:m_arraySpeakingAmplitude) {
			iAmplitude += iAmp;
		}
		
		if (m_arraySpeakingAmplitude.size() > 0) {
			iAmplitude = iAmplitude / m_arraySpeakingAmplitude.size();
		}
		else
			iAmplitude = 30;
		
		return iAmplitude;
	}
	
	/**
	 * Five background samples are enough for the baseline to be used in speech detection.
	 */
	private boolean useBackgroundAmplitude() {
		return (m_arrayBackgroundAmplitude.size() >= 5);
	}
	
	private boolean useSpeakingAmplitude() {
		return (m_arraySpeakingAmplitude.size() >= 30);
	}

	private double getDecibel() {
		double amplitude = 0;
		for (int i = 0; i < m_cAudioBufferShort.length; i++) {
			short iAmplitude = m_cAudioBufferShort[i];
			amplitude += Math.abs((double)iAmplitude / m_cAudioBufferShort.length);
		}
		
		if (amplitude != 0)
			return (20 * Math.log10((amplitude / 65535)));
		else
			return Double.NEGATIVE_INFINITY;
	}	

	private double getRms() {
		double amplitude = 0;
		for (int i = 0; i < m_cAudioBufferShort.length; i++) {
			short iAmplitude = m_cAudioBufferShort[i];
			amplitude += iAmplitude * iAmplitude;
		}
		
		return Math.sqrt(amplitude);  	
	}
	
	private double getRmsdB() {
		return (20 * Math.log10(getRms()));  	
	}

	/**
	 * The listen thread reads the mode on each pass, so a change applies from the next buffer. The
	 * log names any value other than 0 as loudness mode.
	 */
	public void setMode(int iMode) {
		Log.d(TAG, "setMode(" + (iMode == MODE_SPEECH_RECOGNITION ? "MODE_SPEECH_RECOGNITION" : "MODE_LISTEN_FOR_LOUDNESS") + " (" + iMode + "))"); 
		m_iMode = iMode;
	}
	
	/**
	 * Takes effect on the next pass; audio read while paused is thrown away.
	 */
	public void setPaused(boolean bPaused) {
		m_bPaused = bPaused;
	}
	
	public boolean isPaused() {
		return m_bPaused;
	}
	
	/**
	 * Fixed list of language codes, built as a new list on each call.
	 */
	public static ArrayList<String> getSupportedLanguages() {
		ArrayList<String> arrayLanguages = new ArrayList<String>();
		
		arrayLanguages.add("af-ZA"); //Afrikaans 	N/A
		arrayLanguages.add("id-ID"); //Bahasa Indonesia
		arrayLanguages.add("ms-MY"); //Bahasa Melayu
		arrayLanguages.add("ca-ES"); //Català
		arrayLanguages.add("cs-CZ"); //Čeština
		arrayLanguages.add("de-DE"); //Deutsch
		arrayLanguages.add("en-AU"); //English 	Australia
		arrayLanguages.add("en-CA"); //English 	Canada
		arrayLanguages.add("en-001");
		arrayLanguages.add("en-IN"); //English 	India
		arrayLanguages.add("en-NZ"); //English 	New Zealand
		arrayLanguages.add("en-ZA"); //English 	South Africa
		arrayLanguages.add("en-GB"); //English 	United Kingdom
		arrayLanguages.add("en-US"); //English 	United States
		arrayLanguages.add("es-AR"); //Español 	Argentina
		arrayLanguages.add("es-BO"); //Español 	Bolivia
		arrayLanguages.add("es-CL"); //Español 	Chile
		arrayLanguages.add("es-CO"); //Español 	Colombia
		arrayLanguages.add("es-CR"); //Español 	Costa Rica
		arrayLanguages.add("es-EC"); //Español 	Ecuador
		arrayLanguages.add("es-US"); //Español 	Estados Unidos
		arrayLanguages.add("es-SV"); //Español 	El Salvador
		arrayLanguages.add("es-ES"); //Español 	España
		arrayLanguages.add("es-GT"); //Español 	Guatemala
		arrayLanguages.add("es-HN"); //Español 	Honduras
		arrayLanguages.add("es-MX"); //Español 	México
		arrayLanguages.add("es-NI"); //Español 	Nicaragua
		arrayLanguages.add("es-PA"); //Español 	Panamá
		arrayLanguages.add("es-PY"); //Español 	Paraguay
		arrayLanguages.add("es-PE"); //Español 	Perú
		arrayLanguages.add("es-PR"); //Español 	Puerto Rico
		arrayLanguages.add("es-DO"); //Español 	República Dominicana
		arrayLanguages.add("es-UY"); //Español 	Uruguay
		arrayLanguages.add("es-VE"); //Español 	Venezuela
		arrayLanguages.add("eu-ES"); //Euskara
		arrayLanguages.add("fil-PH"); //Filipino
		arrayLanguages.add("fr-FR"); //Français
		arrayLanguages.add("gl-ES"); //Galego
		arrayLanguages.add("hr-HR"); //Hrvatski
		arrayLanguages.add("zu-ZA"); //IsiZulu
		arrayLanguages.add("is-IS"); //Íslenska
		arrayLanguages.add("it-IT"); //Italiano
		arrayLanguages.add("hu-HU"); //magyar
		arrayLanguages.add("nl-NL"); //Nederlands
		arrayLanguages.add("nb-NO"); //Norsk bokmål
		arrayLanguages.add("pl-PL"); //Polski
		arrayLanguages.add("pt-BR"); //Português 	Brasil
		arrayLanguages.add("pt-PT"); //Português 	Portugal
		arrayLanguages.add("ro-RO"); //Română
		arrayLanguages.add("sk-SK"); //Slovenčina
		arrayLanguages.add("fi-FI"); //Suomi
		arrayLanguages.add("sv-SE"); //Svenska
		arrayLanguages.add("vi-VN"); //Tiếng Việt
		arrayLanguages.add("tr-TR"); //Türkçe
		arrayLanguages.add("bg-BG"); //Български
		arrayLanguages.add("ru-RU"); //Русский
		arrayLanguages.add("sr-RS"); //Српски
		arrayLanguages.add("uk-UA"); //українська
		arrayLanguages.add("he-IL"); //עברית 	N/A
		arrayLanguages.add("ar-IL"); //العربية 	ישראל
		arrayLanguages.add("ar-JO"); //الأردن
		arrayLanguages.add("ar-AE"); //الإمارات
		arrayLanguages.add("ar-BH"); //البحرين
		arrayLanguages.add("ar-SA"); //المملكة العربية السعودية
		arrayLanguages.add("ar-KW"); //الكويت
		arrayLanguages.add("ar-OM"); //عُمان
		arrayLanguages.add("ar-PS"); //فلسطين
		arrayLanguages.add("ar-QA"); //قطر
		arrayLanguages.add("ar-LB"); //لبنان
		arrayLanguages.add("ar-EG"); //مصر
		arrayLanguages.add("th-TH"); //ไทย
		arrayLanguages.add("ko-KR"); //한국어
		arrayLanguages.add("cmn-Hans-CN"); //中文
		arrayLanguages.add("cmn-Hans-HK"); //中文
		arrayLanguages.add("cmn-Hant-TW"); //中文
		arrayLanguages.add("yue-Hant-HK"); //粵語
		arrayLanguages.add("ja-JP"); //日本語
		arrayLanguages.add("la");
		
		return arrayLanguages;
	}
	
	/**
	 * True when App reports Wi-Fi or carrier connectivity, the same test the listen thread repeats
	 * every 10 seconds.
	 */
	public static boolean canGetTextFromSpeech(Context context) {
    	return App.isWifiConnected(context) || App.isCarrierConnected(context); 
	}
	
	public String getLanguage() {
		return m_sLanguage;
	}

	public String getLanguageAlt() {
		return m_sAltLanguage;
	}
	
	//milliseconds of low amplitude before the recorded voice is sent to the recognition engine
	public void setLowAmplitudeSilenceTime(long iSeconds) {
		// Non-positive values fall back to 600 ms. The value is narrowed to int and stored in the
		// static field, so it changes the timeout for all instances, including a listen thread
		// already running.
		if (iSeconds <= 0)
			iSeconds = 600l;
		
		LOW_AMPLITUDE_SILENCE_TIME = (int)iSeconds;
	}
	
	/**
	 * Receives both callback sets and turns them into speech points, progress and result hooks;
	 * the hooks are empty here and public, so subclasses can override them. It keeps its own
	 * Handler for the delayed restart.
	 */
	public static class SpeechRecognitionListener implements RecognitionListener, OnSpeechListener {
		private boolean m_bListeningTone = false;
		private int m_iSpeechPoints = 0;
		private boolean m_bShowStatusListening = true;
		
		private float m_fLastRMS = 0;
		
	    private Handler m_cHandler = null;
		private Context m_cContext = null;
		
		private Context getContext() {
			return m_cContext;
		}
		
		public SpeechRecognitionListener(Context context) {
			m_cContext  = context;
			m_cHandler = new Handler();
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
		}
		
		@Override
		public void onBeginningOfSpeech() {
			Log.d(TAG, "onBeginningOfSpeech()");
			showProgress(true);
			
			if (!m_bListeningTone)
				muteForVoiceBeep(false);
		}
	
		@Override
		public void onEndOfSpeech() {
			Log.d(TAG, "onEndOfSpeech()");
		}
		
		/**
		 * Resets points and progress, then stops the shared recognizer only for ERROR_AUDIO and
		 * ERROR_NETWORK, the codes after which the listen thread has already ended. Other codes
		 * leave it running.
		 */
		@Override
		public void onError(int iError) {
			String sError = "";
			
			switch (iError) {
			case ERROR_NETWORK_TIMEOUT:
				sError = "ERROR_NETWORK_TIMEOUT";
				break;
			case ERROR_NETWORK:
				sError = "ERROR_NETWORK";
				break;
			case ERROR_AUDIO:
				sError = "ERROR_AUDIO";
				break;
			case ERROR_SERVER:
				sError = "ERROR_SERVER";
				break;
			case ERROR_CLIENT:
				sError = "ERROR_CLIENT";
				break;
			case ERROR_SPEECH_TIMEOUT:
				sError = "ERROR_SPEECH_TIMEOUT";
				break;
			case ERROR_NO_MATCH:
				sError = "ERROR_NO_MATCH";
				break;
			case ERROR_RECOGNIZER_BUSY:
				sError = "ERROR_RECOGNIZER_BUSY";
				break;
			case ERROR_INSUFFICIENT_PERMISSIONS:
				sError = "ERROR_INSUFFICIENT_PERMISSIONS";
				break;
			default:
				sError = Integer.toString (iError);
				break;
			}
			
			Log.d(TAG, "onVoiceTest.onError(" + sError + ")");
			m_iSpeechPoints = 0;

			showProgress(false);
			continueVoiceListening();
			clearPartial();
			
			if (iError == ERROR_AUDIO || iError == ERROR_NETWORK)
				stopVoiceListening();
			
			// ERROR_NO_MATCH also pushes 0 to updateSpeechPoints.
			if (iError == ERROR_NO_MATCH) {
				m_iSpeechPoints = 0;
				updateSpeechPoints(0);
			}
		}
	
		@Override
		public void onEvent(int iEvent, Bundle cEvent) {
			Log.d(TAG, "onEvent(" + iEvent + ")");
		}
	
		/**
		 * Caps the points at 2. Bundles from updatePartialResponse carry only RESULTS_RECOGNITION,
		 * so confidence and language come out null here.
		 */
		@Override
		public void onPartialResults(Bundle partialResults) {
			Log.d(TAG, "onPartialResults()");

			ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognition.RESULTS_RECOGNITION);
			
			float[] confidence = null;
			
			//Cap the speech points at 2 while partial results come in
			if (m_iSpeechPoints > 2) {
				m_iSpeechPoints = 2;
				updateSpeechPoints(m_iSpeechPoints);
			}
			
			if (App.GetSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				confidence = partialResults.getFloatArray(SpeechRecognition.CONFIDENCE_SCORES);

			String sLanguage;
			
			sLanguage = partialResults.containsKey(SpeechRecognition.EXTRA_LANGUAGE) ? partialResults.getString(SpeechRecognition.EXTRA_LANGUAGE) : null;
			onVoiceResults(matches, confidence, false, sLanguage, 0);
		}
	
		@Override
		public void onReadyForSpeech(Bundle cParams) {
			Log.d(TAG, "onReadyForSpeech()");
		}
	
		/**
		 * Clears the points, then passes the transcript, confidence, language and request start
		 * time to onVoiceResults with isFull true.
		 */
		@Override
		public void onResults(Bundle resultsBundle) {
			Log.d(TAG, "onResults()");
	
			ArrayList<String> matches = resultsBundle.getStringArrayList(SpeechRecognition.RESULTS_RECOGNITION);
			
			float[] confidence = null;

			if (m_iSpeechPoints != 0) {
				m_iSpeechPoints = 0;
				updateSpeechPoints(m_iSpeechPoints);
			}
			
			if (App.GetSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				confidence = resultsBundle.getFloatArray(SpeechRecognition.CONFIDENCE_SCORES);

			String sLanguage = null;
			long lVoiceTime = 0;
			sLanguage = resultsBundle.containsKey(SpeechRecognition.EXTRA_LANGUAGE) ? resultsBundle.getString(SpeechRecognition.EXTRA_LANGUAGE) : null;
			lVoiceTime = resultsBundle.containsKey(SpeechRecognition.EXTRA_GETTIME) ? resultsBundle.getLong(SpeechRecognition.EXTRA_GETTIME, 0) : 0;
			
			onVoiceResults(matches, confidence, true, sLanguage, lVoiceTime);
			
			showProgress(false);
			continueVoiceListening();
		}
	
		/**
		 * Adds a point when the level rises above 7 from a previous reading below 5, so a level
		 * that stays high scores once: 3, then 8, then 9 gives one point. Readings of -2 or less
		 * are ignored and leave m_fLastRMS unchanged.
		 */
		@Override
		public void onRmsChanged(float fDecibels) {
			//Don't recalculate the points if our level is negative
			if (fDecibels > -2) {
				if (fDecibels > 7 && m_fLastRMS < 5) {
					m_iSpeechPoints += 1;
					updateSpeechPoints(m_iSpeechPoints);
				}
				
				m_fLastRMS = fDecibels;
			}
		}
		
		/**
		 * Both methods act on the static shared recognizer, not on any particular instance.
		 */
		public void stopVoiceListening() {
			closeSpeechRecognition();
		}
		
		public void startVoiceListening() {
			startSpeechRecognition(getContext(), this);
		}
		
		public void muteForVoiceBeep(boolean bMute) {
		}
		
		@Override
		public void onLoudSpeech() {
		}
		
		/**
		 * Replaces the points with the word count sent by the listen thread.
		 */
		@Override
		public void onSpeechWord(int iWords) {
			m_iSpeechPoints = iWords;
			updateSpeechPoints(m_iSpeechPoints);
		}
		
		/**
		 * A restart request tears down the shared recognizer and starts a new one 500 ms later
		 * through this listener's Handler. startSpeechRecognition can still refuse, for example
		 * when there is no connectivity.
		 */
		@Override
		public void onSpeechError(int iError) {
			Log.d(TAG, "onSpeechError(" + iError + ")");
			switch (iError) {
			case ERROR_RESTART_NECESSARY:
				stopVoiceListening();
				
	            //Restart after a short delay
	            m_cHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startVoiceListening();
					}
				}, 500);
				break;
				
			default:
				break;
			}
			
		}
		
		public void clearPartial() {
		}
		
		public void updateSpeechPoints(int iPoints) {
		}
		
		public void showProgress(boolean bShow) {
		}
		
		public void onVoiceResults(ArrayList<String> matches, float[] confidence, boolean isFull, String sLanguage, long lVoiceTime) {
		}
		
		public void continueVoiceListening() {
		}	
	}
	
	/**
	 * One partial request. StartIndex and EndIndex are byte offsets into m_cByteStream, Words is
	 * the word count since the previous partial, and Completed is set once the request finishes,
	 * whether or not Result is true.
	 */
	private static class GetResponse {
		public long SentTime = 0;
    	public int StartIndex = 0;
    	public int EndIndex = 0;
    	public int Words = 0;
    	public String Text = null;
    	public boolean Result = false;
    	public boolean Completed = false;
	}
	
	/**
	 * Outcome of one service call. Result is true only when an alternative was parsed, and
	 * Language records which language produced it.
	 */
	private static class GetTextFromInetResponse {
    	public String Text = null;
    	public String Language = null;
    	public double Confidence = 0;
    	public boolean Result = false;
	}

	/**
	 * Process-wide instance used by the static helpers; it is non-null from a successful
	 * startSpeechRecognition until closeSpeechRecognition.
	 */
	public static VoiceHelper m_cVoiceHelper = null;
	public static SpeechRecognition m_cSpeechRecognizer = null;
	
	/**
	 * Stops and releases the shared instance and clears both statics, so startSpeechRecognition
	 * can run again.
	 */
	public static void closeSpeechRecognition() {
		if (m_cSpeechRecognizer == null)
			return;
		
		Log.d(TAG, "closeSpeechRecognition()");
		
		if (m_cSpeechRecognizer.isListening())
			m_cSpeechRecognizer.stopListening();
		
        m_cSpeechRecognizer.destroy();
        m_cSpeechRecognizer = null;
        m_cVoiceHelper = null;
	}
	
	/**
	 * @param context
	 * @param callback can be null if you set it with SpeechRecognition.setSpeechRecognitionListener()
	 */
	public static boolean startSpeechRecognition(Context context, SpeechRecognitionListener callback) {
		if (m_cSpeechRecognizer != null) {
			Log.d(TAG, "startSpeechRecognition() failed, SpeechRecognition already running");
			return false;			
		}
		
		if (!SpeechRecognition.isRecognitionAvailable(context)) {
			Log.d(TAG, "startSpeechRecognition() SpeechRecognition is not available"); 
			return false;
		}
			
		if (!SpeechRecognition.canGetTextFromSpeech(context)) {
			Log.d(TAG, "startSpeechRecognition() SpeechRecognition not usable at the moment (internet access)"); 
			return false;
		}
		
		if (!App.hasPermission(context, Manifest.permission.RECORD_AUDIO)) {
			Log.d(TAG, "startSpeechRecognition() failed, permission not granted (RECORD_AUDIO)");
			return false;
		}
		
		Log.d(TAG, "startSpeechRecognition()");

		SpeechRecognition.m_cVoiceHelper = new VoiceHelper(context);
		
		//Initialize the recognizer
		m_cSpeechRecognizer = new SpeechRecognition(context);
        m_cSpeechRecognizer.setRecognitionListener(callback);
		m_cSpeechRecognizer.setOnSpeechListener(callback);
		m_cSpeechRecognizer.setLowAmplitudeSilenceTime(App.getPrefLong("voiceSilenceLength"));

		final String language = null;
		final String altLanguage = null;
		m_cSpeechRecognizer.startListening(language, altLanguage);

		return true;
    }
	
	/**
	 * Pausing keeps the thread and recorder running but throws the audio away on each pass;
	 * nothing happens when no recognizer has been started.
	 */
	public static void pauseSpeechRecognition() {
		if (m_cSpeechRecognizer != null)
			m_cSpeechRecognizer.setPaused(true);
	}
	
	public static void resumeSpeechRecognition() {
		if (m_cSpeechRecognizer != null)
			m_cSpeechRecognizer.setPaused(false);
	}
	
	public static boolean isSpeechRecognitionPaused() {
		if (m_cSpeechRecognizer != null)
			return m_cSpeechRecognizer.isPaused();
		
		return false;
	}
	
	public static boolean isSpeechRecognitionStarted() {
		return (m_cSpeechRecognizer != null);
	}
	
	public static void setSpeechRecognitionListener(SpeechRecognitionListener callback) {
		if (m_cSpeechRecognizer != null)
			m_cSpeechRecognizer.setRecognitionListener(callback);
	}
	
	/**
	 * Always reports availability; the checks that can refuse are the connectivity and permission
	 * tests in startSpeechRecognition.
	 */
	public static boolean isRecognitionAvailable(Context context) {
		return true;
	}
}
