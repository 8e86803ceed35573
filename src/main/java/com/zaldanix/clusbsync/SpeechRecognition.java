/*
 * Records 16 kHz mono PCM from the microphone on a background thread and finds where an utterance
 * starts and ends by comparing each buffer's amplitude with rolling averages of background and
 * speaking levels. It then Speex-encodes the captured bytes and posts them over HTTPS for
 * transcription. startListening prepares the AudioRecord and starts the listen thread, which
 * appends every read to m_cByteStream and hands snapshots to getText; getText runs each network
 * request on its own thread and parses the first JSON alternative. Partial requests are kept in
 * m_arrayPartials, which the listen thread and the request threads share under that list's own
 * lock, and are joined in order into partial results. Every listener callback is posted through a
 * Handler, and static methods manage one shared instance driven by the nested
 * SpeechRecognitionListener.
 */
package com.zaldanix.clusbsync;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;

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
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns one AudioRecord and at most one listen thread; destroy() ends the thread
 * before it releases the recorder, so the loop is not left reading from a released recorder.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class SpeechRecognition {
    public static final String TAG = "SpeechRecognition";
    /**
     * Bundle key under which getText and updatePartialResponse store a one-element list holding
     * the recognised text.
     */
    public static final String RESULTS_RECOGNITION = "results_recognition";
    /**
     * The language code is appended directly to the end, so "en-US" yields a query ending in
     * lang=en-US, and an empty language leaves the lang parameter empty.
     */
    public static final String URL                 = "https://www.google.com/speech-api/v2/recognize?output=json&key=YOUR_API_KEY&lang=";
    /**
     * Bundle key for a float array holding the single confidence value; it is only added when
     * App.GetSdkVersion() is 14 or more.
     */
    public static final String CONFIDENCE_SCORES   = "confidence_scores";
    /**
     * Bundle key for the language whose response was used, which is the alternate language when
     * that one won in getText.
     */
    public static final String EXTRA_LANGUAGE      = "extraLanguage";
    /**
     * Bundle key for System.currentTimeMillis() taken when getText's request thread began.
     */
    public static final String EXTRA_GETTIME       = "getTime";
    private static final String RECORDER_FILE = "recorded";
    
    /**
     * Milliseconds from the onset of an utterance; once exceeded, the utterance is ended and sent
     * even if speech continues.
     */
    private static final int MAX_RECORD_LENGTH = 15000;
    /**
     * Not final and static, so setLowAmplitudeSilenceTime on any instance changes it for every
     * instance. It is compared with the time since m_lLowAmplitudeStart, which each speaking
     * reading refreshes: a last loud reading at time T and a silent reading at T+700 ends the
     * utterance.
     */
    private static int LOW_AMPLITUDE_SILENCE_TIME = 600; // Time before low amplitude is considered end of speech
    /**
     * Margin over the background average: with the default background of 30, a reading must reach
     * 130 to count as speaking.
     */
    private static final int LOW_AMPLITUDE_VALUE = 100;  // Amplitude above background considered speaking
    private static final long MIN_PARTIAL_INTERVAL = 100; // Minimum interval in milliseconds between partials
    /**
     * After a partial is sent from byte 0, later partials send only new audio for the next 10000
     * ms; the first partial after that window resends from byte 0 and clears the partial list.
     */
    private static final long MIN_PARTIAL_FULL_INTERVAL = 10000;
    /**
     * Limit on silent readings counted since onset; above 15 the utterance ends even if no single
     * gap lasted LOW_AMPLITUDE_SILENCE_TIME.
     */
    public static final int CUMULATIVE_SILENCE_THRESHOLD = 15;
    /**
     * Used twice in loudness mode, as a floor for the speaking average and again as the margin
     * added on top of it.
     */
    private static final int AMPLITUDE_LOUDNESS = 600; // Amount higher than speaking amplitude to be considered loud speech
    private static final int AMPLITUDE_TOO_HIGH = 400;
    
    /**
     * Codes from 1 to 9 are delivered through RecognitionListener.onError; this class itself posts
     * ERROR_NETWORK, ERROR_AUDIO and ERROR_NO_MATCH.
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
     * Delivered through OnSpeechListener.onSpeechError, a separate channel, so its value 1 does
     * not clash with ERROR_NETWORK_TIMEOUT.
     */
    public static final int ERROR_RESTART_NECESSARY = 1;
    
    /**
     * In this mode the listen loop segments utterances and sends them for transcription.
     */
    public static final int MODE_SPEECH_RECOGNITION = 0;
    /**
     * In this mode the listen loop only watches for readings well above the speaking average and
     * keeps no audio beyond the last buffer.
     */
    public static final int MODE_LISTEN_FOR_LOUDNESS = 1;
    
    private Context           m_cContext           = null;
    private RecognitionListener m_cRecognitionListener = null;
    private String            m_sLanguage            = null;
    private String            m_sAltLanguage         = null;
    /**
     * Non-null while a listen thread exists; both stopListening and the thread's own finally block
     * set it back to null so startListening can create a new one.
     */
    private Thread            m_threadListen         = null;
    /**
     * Loop condition of the listen thread; clearing it asks the thread to finish its current pass
     * and send any utterance in progress.
     */
    private boolean           m_bListening           = false;
    private Handler           m_cHandler           = null;
    private MediaRecorder     m_cMediaRecorder     = null;
    private AudioRecord       m_cAudioRecorder     = null;
    /**
     * Raw 16-bit little-endian PCM for the current utterance; GetResponse offsets are byte
     * positions in this stream, so it must only be trimmed between utterances.
     */
    private ByteArrayOutputStream m_cByteStream    = new ByteArrayOutputStream();
    /**
     * Read target for every AudioRecord.read; its length also sets how many bytes
     * resetRecordedData keeps and the divisor in getAudioRecorderAmplitude.
     */
    private short             m_cAudioBufferShort[] = null;
    /**
     * True from detected onset until the utterance is sent; updatePartialResponse reads it from
     * request threads and stays silent when it is false.
     */
    private boolean           m_bMinThresholdReached = false;
    /**
     * Zero means no silence timing has started since onset; otherwise it holds the time of the
     * latest speaking reading or of the first silent one.
     */
    private long              m_lLowAmplitudeStart = 0;
    /**
     * Onset time, the base for the MAX_RECORD_LENGTH check.
     */
    private long              m_lMinThresholdStart = 0;
    /**
     * Used for the recorder, the Content-type rate parameter and the 320-sample Speex frame
     * assumption, so changing it affects all three.
     */
    private int               m_iSampleRate        = 16000;
    /**
     * Partial requests of the current utterance in the order they were sent; guarded by
     * synchronizing on the list itself.
     */
    private ArrayList<GetResponse> m_arrayPartials = new ArrayList<GetResponse>();
    /**
     * Rolling window of readings classified as background; it holds at most 61 entries.
     */
    private ArrayList<Integer> m_arrayBackgroundAmplitude = new ArrayList<Integer>();
    /**
     * Rolling window of readings classified as speaking, read by loudness mode and by log lines.
     */
    private ArrayList<Integer> m_arraySpeakingAmplitude = new ArrayList<Integer>();
    private OnSpeechListener  m_cOnSpeechListener  = null;
    /**
     * Read on every pass of the listen loop, so setMode takes effect on the next reading.
     */
    private int               m_iMode              = MODE_SPEECH_RECOGNITION;
    /**
     * While true, each pass discards everything recorded so far.
     */
    private boolean           m_bPaused            = false;

    /**
     * Shared instance managed by startSpeechRecognition and closeSpeechRecognition; non-null means
     * recognition is started.
     */
    public static SpeechRecognition m_cSpeechRecognizer = null;
    public static VoiceHelper       m_cVoiceHelper      = null;

    /**
     * new Handler() binds to the calling thread's Looper, so the object must be built on a thread
     * that has one, and every posted callback later runs on that thread.
     */
    public SpeechRecognition(Context cContext) {
        m_cContext = cContext;

        m_cHandler = new Handler();
    }
    
    /**
     * stopListening returns at once when no thread runs, so destroy can be called in any state.
     */
    public void destroy() {
        stopListening();
        releaseAudioRecorder();
    }
    
    public void setRecognitionListener(RecognitionListener cListener) {
        m_cRecognitionListener = cListener;
    }
    
    /**
     * A null alternate language is turned into an empty string, which disables the second-language
     * attempt in getText.
     */
    public void startListening(String sLanguage) {
        startListening(sLanguage, null);
    }
    
    /**
     * Nulls become empty strings. A different language (compared case-insensitively) stops the
     * running thread so a new one uses the new code; the same language with a thread still running
     * returns early and leaves the alternate language unchanged. The recorder is prepared before
     * m_bListening is set and the thread started, because the thread calls startRecorder at once.
     */
    public void startListening(String sLanguage, String sAltLanguage) {
        if (sLanguage == null) {
            sLanguage = "";
        }
        if (sAltLanguage == null) {
            sAltLanguage = "";
        }
        if (m_sLanguage == null) {
            m_sLanguage = "";
        }
        if (!sLanguage.equalsIgnoreCase(m_sLanguage)) {
            stopListening();
        }
        if (m_threadListen != null) {
            Log.d(TAG, "startListening() Already listening");
            return;
        }
        Log.d(TAG, "startListening()");
        
        initializeAudioRecorder();

        m_sLanguage = sLanguage;
        m_sAltLanguage = sAltLanguage;
        m_bListening = true;
        createListenThread();
        m_threadListen.start();
    }
    
    /**
     * Intent-based start only logs; nothing is recorded.
     */
    public void startListening(Intent cIntent) {
        Log.d(TAG, "ERROR!! startListening() - use startListening(language) instead");
    }
    
    public boolean isListening() {
        return m_bListening;
    }
    
    /**
     * Waits up to 5 seconds for the thread to leave its loop and send any utterance in progress,
     * then interrupts it if it is still alive. The fields are cleared in the finally block
     * whatever happened.
     */
    public void stopListening() {
        if (!m_bListening) {
            return;
        }
        Log.d(TAG, "stopListening()");
        
        try {
            m_bListening = false;
            m_threadListen.join(5000);
        }
        catch(Exception e) {
            Log.e(TAG, "stopListening()", e);
        }
        finally {
            if (m_threadListen != null && m_threadListen.isAlive()) {
                m_threadListen.interrupt();
            }
            m_threadListen = null;
            m_bListening = false;
        }
    }
    
    /**
     * The content type describes Speex frames each preceded by one length byte, which is the
     * layout speexEncode produces, with the rate taken from m_iSampleRate, for example rate=16000.
     */
    private byte[] getInetData(String sURL, byte[] cbData) {
        return getInetData(sURL, cbData, "audio/x-speex-with-header-byte; rate=" + m_iSampleRate);
    }
    
    /**
     * Sends a POST and returns the whole response body only for HTTP 200. Any other code, a
     * failure to read the code (the code then stays 0) or any exception gives null. Content
     * headers and the body are written only when cbData is non-empty, and reads time out after 20
     * seconds.
     */
    private byte[] getInetData(String sURL, byte[] cbData, String sType) {
        final int BUFFER_SIZE = 8192;
        byte[] cbInetData = null;
        byte[] cbFileData = new byte[BUFFER_SIZE];
        int iBytesRead = 0;
        OutputStream cOutputStream = null;
        HttpsURLConnection conn;
        int iResponseCode = 0;

        try {
            URL url = new URL(sURL);

            conn = (HttpsURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
    
            if (cbData != null && cbData.length > 0) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Length", Long.toString(cbData.length));
                conn.setRequestProperty("Content-type", sType);
                conn.setUseCaches(false);
                conn.setDefaultUseCaches(false);
            }

            conn.setReadTimeout(20000);

            conn.connect();

            if (cbData != null && cbData.length > 0) {
                cOutputStream = conn.getOutputStream();
                cOutputStream.write(cbData);
                cOutputStream.flush();
            }

            // getResponseCode can throw IOException; catching it here leaves the code at 0 so the
            // non-200 branch logs it.
            try {
                iResponseCode = conn.getResponseCode();
            } catch (IOException e) {
                Log.e(TAG, "getInetData() getResponseCode()", e);
            }
            if (iResponseCode == 200) {
                DataInputStream d = new DataInputStream(conn.getInputStream());
    
                ByteArrayOutputStream cBinaryData = new ByteArrayOutputStream(BUFFER_SIZE);
                // Reads 8192 bytes at a time until read returns -1 at the end of the stream.
                iBytesRead = d.read(cbFileData);
                while (iBytesRead >= 0) {
                    cBinaryData.write(cbFileData, 0, iBytesRead);
                    iBytesRead = d.read(cbFileData);
                }
                cbInetData = cBinaryData.toByteArray();
            }
            else {
                // Log without the query string so the API key stays out of the log
                Log.d(TAG, "getInetData(" + url.getHost() + url.getPath() + ") error responseCode " + iResponseCode);
            }
        } catch (Exception e) {
            Log.e(TAG, "getInetData()", e);
        }
        return cbInetData;
    }
    
    /**
     * Returns "" rather than null when the key is missing or its value cannot be read as a string,
     * so callers can append the result without a null check.
     */
    private static String jsonGetString(JSONObject cObject, String sName) {
        String sValue = "";
        try {
            sValue = cObject.getString(sName);
        } catch (JSONException e) {
        }
        return sValue;
    }
    
    private static int jsonGetInt(JSONObject cObject, String sName, int iDefault) {
        int iValue = iDefault;
        try {
            iValue = cObject.getInt(sName);
        } catch (JSONException e) {
        }
        return iValue;
    }
    
    /**
     * Returns dDefault when the key is missing or not numeric; getTextFromInet passes 0, which
     * makes a missing confidence count as low.
     */
    private static double jsonGetDouble(JSONObject cObject, String sName, double dDefault) {
        double dValue = dDefault;
        try {
            dValue = cObject.getDouble(sName);
        } catch (JSONException e) {
        }
        return dValue;
    }
    
    /**
     * Returns null for a missing key; a null cObject is not caught here and throws
     * NullPointerException to the caller.
     */
    private static JSONArray jsonGetArray(JSONObject cObject, String sName) {
        JSONArray jsonArray = null;
        try {
            jsonArray = cObject.getJSONArray(sName);
        } catch (JSONException e) {
        }
        return jsonArray;
    }
    
    /**
     * Returns null for an index out of range or a non-object element; a null array argument throws
     * NullPointerException to the caller.
     */
    private static JSONObject jsonGetJSON(JSONArray cObject, int iIndex) {
        JSONObject json = null;
        try {
            json = cObject.getJSONObject(iIndex);
        } catch (JSONException e) {
        }
        return json;
    }
    
    private static JSONObject jsonGetJSON(JSONObject cObject, String sName) {
        JSONObject json = null;
        try {
            json = cObject.getJSONObject(sName);
        } catch (JSONException e) {
        }
        return json;
    }
    
    private static long jsonGetDate(JSONObject cObject, String sName) {
        String sTime = jsonGetString(cObject, sName);
        return StringToDate(sTime);
    }
    
    private static final long StringToDate(String sDate) {
        return StringToDate(sDate, false);
    }
    
    private static final long StringToDate(String sDate, boolean bKeepAsLocal) {
        long lReturnTime = 0;
        SimpleDateFormat sdf = null;

        if (sDate.length()>18) {
            sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        }
        else {
            sdf = new SimpleDateFormat ("yyyy-MM-dd");
        }

        Date date;

        if (!bKeepAsLocal) {
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        try {
            if (sDate.length() > 0 && !sDate.contains("0000")) {
                sDate = sDate.replace("T", " ");
                date = sdf.parse(sDate);
                lReturnTime = date.getTime();
            }
        } catch (Exception e) {
            Log.e(TAG, "StringToDate(" + sDate + ")", e);
            lReturnTime = 0;
        }

        return lReturnTime;
    }
    
    private void releaseMediaRecorder() {
        if (m_cMediaRecorder != null) {
            m_cMediaRecorder.stop();   // stop recording
            m_cMediaRecorder.reset();  // set state to idle
            m_cMediaRecorder.release(); // free the recorder
        }
    }
    
    private void initializeMediaRecorder() {
        releaseMediaRecorder();
       
        m_cMediaRecorder = new MediaRecorder();
        m_cMediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
        m_cMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        m_cMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        m_cMediaRecorder.setOutputFile(new File(m_cContext.getFilesDir(), RECORDER_FILE).getPath());
        
        m_cMediaRecorder.setAudioSamplingRate(m_iSampleRate); // Speex wide band encoding needs 16,000hz
        
        try {
            m_cMediaRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "initializeMediaRecorder()", e);
        }
    }
    
    /**
     * AudioRecord.stop throws when the recorder never initialized; the catch still releases it and
     * clears the field so the native resources are freed and a new recorder can be built.
     */
    private void releaseAudioRecorder() {
        try {
            if (m_cAudioRecorder != null) {
                m_cAudioRecorder.stop();   // stop recording
                m_cAudioRecorder.release(); // free the recorder
                m_cAudioRecorder = null;
            }
        }
        catch(Exception e) {
            Log.e(TAG, "releaseAudioRecorder()", e);
            if (m_cAudioRecorder != null) {
                m_cAudioRecorder.release(); // free the recorder
                m_cAudioRecorder = null;
            }
        }
    }

    /**
     * Asks the platform for the minimum buffer size and raises it to at least 5120; the same
     * number sizes the short array and the recorder's buffer in bytes. A full read of 5120 samples
     * at 16000 Hz covers 320 ms. If construction fails, the failure is only logged and
     * startRecorder later returns false, which ends in ERROR_AUDIO.
     */
    private void initializeAudioRecorder() {
        try {
            releaseAudioRecorder();
            
            int iBufferSize = AudioRecord.getMinBufferSize(m_iSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (iBufferSize < 5120) {
                iBufferSize = 5120;
            }
            Log.d(TAG, "initializeAudioRecorder() using buffer size " + iBufferSize);

            m_cAudioBufferShort = new short[iBufferSize];
            m_cAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, m_iSampleRate, AudioFormat.CHANNEL_IN_MONO, 
                AudioFormat.ENCODING_PCM_16BIT, iBufferSize);
        }
        catch(Exception e) {
            Log.e(TAG, "initializeAudioRecorder()", e);
        }
    }
    
    /**
     * Adds each |sample| divided by the full buffer length over the iLength samples read. A full
     * read of 5120 samples all at ±200 gives 200; a read of 2560 samples at ±200 gives 100. A zero
     * or negative length, which AudioRecord.read returns on error, yields 0 and counts as a zero
     * reading in the loop.
     */
    private int getAudioRecorderAmplitude(int iLength) {
        float fAmplitude = 0;
        
        if (iLength <= 0) {
            Log.d(TAG, "getAudioRecorderAmplitude() - No bytes to read");
            return 0;
        }
        
        for (int i = 0; i < iLength; i++) {
            fAmplitude += (float) Math.abs(m_cAudioBufferShort[i]) / m_cAudioBufferShort.length;
        }
        
        return (int) fAmplitude;
    }
    
    /**
     * Starts the MediaRecorder if one exists, otherwise the AudioRecord. It returns false when
     * neither exists or the start throws; a failure only while logging the channel count does not
     * fail the start.
     */
    private boolean startRecorder() {
        Log.d(TAG, "startRecorder()");
        
        try {
            if (m_cMediaRecorder != null) {
                m_cMediaRecorder.start();
            }
            else if (m_cAudioRecorder != null) {
                m_cAudioRecorder.startRecording();
                try {
                    Log.d(TAG, "Channels: " + m_cAudioRecorder.getChannelCount());
                }
                catch(Exception e) {                    
                    Log.e(TAG, "startRecorder()", e);
                }
            }
            else {
                return false;
            }
        }
        catch(Exception e) {
            Log.e(TAG, "startRecorder()", e);
            return false;
        }
        
        return true;
    }
    
    /**
     * Errors are only logged, so it can be called on a recorder that is already stopped, as the
     * listen thread's finally block does.
     */
    private void stopRecorder() {
        Log.d(TAG, "stopRecorder()");
        try {
            if (m_cMediaRecorder != null) {
                m_cMediaRecorder.stop();
            }
            else if (m_cAudioRecorder != null) {
                m_cAudioRecorder.stop();
            }
        }
        catch(Exception e) {
            Log.e(TAG, "stopRecorder()", e);
        }
    }
    
    /**
     * The MediaRecorder branch returns that recorder's own peak measure, while the AudioRecord
     * branch returns the mean absolute sample, so thresholds such as LOW_AMPLITUDE_VALUE refer to
     * the AudioRecord scale.
     */
    private int getAmplitude(int iLength) {
        if (m_cMediaRecorder != null) {
            return m_cMediaRecorder.getMaxAmplitude();
        }
        else if (m_cAudioRecorder != null) {
            return getAudioRecorderAmplitude(iLength);
        }
        
        return 0;
    }
    
    /**
     * Does nothing if a thread already exists; it builds the thread without starting it, and
     * startListening starts it.
     */
    private void createListenThread() {
        if (m_threadListen != null) {
            return;
        }
        
        m_threadListen = new Thread() {
            public void run() {
                try {
                    // Consecutive readings with amplitude exactly 0.
                    int iLowVolumeCounter = 0;
                    int iSpeakingCounter = 0;
                    int iBytesRead = 0;
                    // Starts at 0 so the connectivity check runs on the first pass, then every 10
                    // seconds.
                    long lNextConnectTest = 0;
                    // Stays false until five background readings exist; until then no reading
                    // counts as speech.
                    boolean bUseBackgroundAmplitude = false;
                    long lNextPartial = 0;
                    boolean bSpeaking = false;          // Speech heard since the last partial was sent
                    int iWords = 0;                     // Words counted when the last partial was sent
                    // Counts speech-to-silence transitions within the current utterance.
                    int iSpeakingWords = 0;
                    // Deadline until which partials continue from iPartialStart instead of
                    // resending from byte 0.
                    long lResetPartial = 0;
                    // Byte offset in m_cByteStream where the next incremental partial begins.
                    int iPartialStart = 0;
                    
                    // Drops audio left from a previous run of the thread, including the bytes
                    // drained by the previous finally block.
                    m_cByteStream.reset();
                    
                    if (startRecorder()) {
                        while ( m_bListening ) {
                            // While the recorder reports stopped, for example during a restart,
                            // the pass waits 50 ms and checks m_bListening again without reading.
                            if (m_cAudioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                                Thread.sleep(50);
                                continue;
                            }
                                    
                            int iCurrentAmplitude = 0;
                            int iBackgroundAmplitude = 0;
                            boolean bIsSpeaking = false;  // Current sample is above background
                            
                            if (m_cAudioRecorder != null) {
                                // The return value counts shorts, not bytes; byteMe turns them
                                // into little-endian bytes, so the stream grows by 2 bytes per
                                // sample read.
                                iBytesRead = m_cAudioRecorder.read(m_cAudioBufferShort, 0, m_cAudioBufferShort.length);
                                m_cByteStream.write(byteMe(m_cAudioBufferShort, 0, iBytesRead));
                            }
                            
                            // On lost connectivity ERROR_NETWORK is posted and the loop breaks,
                            // but the block after the loop still sends an utterance that was in
                            // progress.
                            if (System.currentTimeMillis() >= lNextConnectTest) {
                                lNextConnectTest = System.currentTimeMillis() + 10000;
                                if (!App.isWifiConnected(m_cContext) && !App.isCarrierConnected(m_cContext)) {
                                    Log.d(TAG, "Internet connection lost, halting listening thread");
                                    onError(ERROR_NETWORK);
                                    break;
                                }
                            }
                            
                            // Get amplitude
                            iCurrentAmplitude = getAmplitude(iBytesRead);
                            // The average is taken before this reading is added, so each reading
                            // is compared only with earlier history.
                            iBackgroundAmplitude = getBackgroundAmplitude();
                            
                            // Posts onReadyForSpeech once per thread, on the pass where the fifth
                            // background reading exists.
                            if (!bUseBackgroundAmplitude && useBackgroundAmplitude()) {
                                bUseBackgroundAmplitude = true;
                                onReadyForSpeech();
                            }
                            
                            // With 6 or more zero readings in a row the recorder is restarted on
                            // every pass; from the 11th in a row the listener also gets
                            // ERROR_RESTART_NECESSARY on every pass. Readings 1 to 5 cause
                            // nothing.
                            if (iCurrentAmplitude == 0) {
                                iLowVolumeCounter++;
                            }
                            else {
                                iLowVolumeCounter = 0;
                            }
                            if (iLowVolumeCounter > 5 && iCurrentAmplitude == 0) {
                                // Too many low volumes in a row, something is wrong. Restart the recorder
                                Log.d(TAG, "Restarting recorder, too many 0 amplitude volumes in a row");
                                stopRecorder();
                                startRecorder();
                                if (iLowVolumeCounter > 10) {
                                    onSpeechError(ERROR_RESTART_NECESSARY);
                                }
                            }
                            
                            // Zero readings go into neither average. Example: with a background
                            // average of 30, a reading of 150 goes to the speaking window and 90
                            // goes to the background window.
                            if (iCurrentAmplitude > 0) {
                                if (iCurrentAmplitude >= (iBackgroundAmplitude + LOW_AMPLITUDE_VALUE)) {
                                    // Speaking volume
                                    addToSpeakingAmplitudeAverage(iCurrentAmplitude);
                                    bIsSpeaking = true;
                                }
                                else {
                                    // Background volume
                                    addToBackgroundAmplitudeAverage(iCurrentAmplitude);
                                    bIsSpeaking = false;
                                }
                            }
                            // Speaking readings still feed the speaking window before calibration,
                            // but they cannot start an utterance.
                            if (!bUseBackgroundAmplitude) {
                                bIsSpeaking = false;
                            }
                            
                            // Pausing keeps nothing, so audio captured while paused is never sent.
                            if (m_bPaused) {
                                resetRecordedData();
                            }
                            else if (m_iMode == MODE_LISTEN_FOR_LOUDNESS) {
                                // Loudness listen mode
                                int iLoudAmplitude = getSpeakingAmplitude();
                                if (iLoudAmplitude < AMPLITUDE_LOUDNESS) {
                                    iLoudAmplitude = AMPLITUDE_LOUDNESS;
                                }
                                iLoudAmplitude += AMPLITUDE_LOUDNESS;
                                
                                if (iCurrentAmplitude > iLoudAmplitude) {
                                    Log.d(TAG, "Loud speech detected");
                                    onLoudSpeech();
                                }
                                // Keeps just the last buffer so the stream does not grow in this
                                // mode.
                                resetRecordedData(true);
                            }
                            else if (m_iMode == MODE_SPEECH_RECOGNITION) {
                                // Onset needs a speaking reading while no utterance is open; the
                                // stream then already holds the previous buffer kept by
                                // resetRecordedData(true) plus this one, so the start of the first
                                // word is not cut off.
                                boolean bSpeechDetected = (!m_bMinThresholdReached && bIsSpeaking);
                                if (bSpeechDetected) {
                                    Log.d(TAG, "Minimum amplitude reached, recording (Amplitude: " + iCurrentAmplitude + ") (Background Amplitude: " + iBackgroundAmplitude + ")");
                                    m_bMinThresholdReached = true;
                                    m_lLowAmplitudeStart = 0;
                                    // Start of the MAX_RECORD_LENGTH window for this utterance.
                                    m_lMinThresholdStart = System.currentTimeMillis();
                                    // Partials of an earlier utterance are dropped so word counts
                                    // and partial text start fresh.
                                    synchronized(m_arrayPartials) {
                                        m_arrayPartials.clear();
                                    }
                                    iPartialStart = 0;
                                    
                                    onBeginningOfSpeech();
                                    
                                    iSpeakingCounter = 0;                        // Number of samples that have no speaking sound
                                    iWords = 0;
                                    iSpeakingWords = 0;
                                    
                                    bSpeaking = true;
                                }
                                else if (m_bMinThresholdReached && bIsSpeaking) {
                                    // Speaking, reset low amplitude time
                                    m_lLowAmplitudeStart = System.currentTimeMillis();
                                    Log.d(TAG, "Recording, above silence (Amplitude: " + iCurrentAmplitude + ") (Background Amplitude: " + iBackgroundAmplitude + ") (Speaking Amplitude: " + getSpeakingAmplitude() + ")");
                                    // Set last to speaking
                                    bSpeaking = true;
                                }
                                else if (m_bMinThresholdReached && !bIsSpeaking && m_lLowAmplitudeStart == 0) {
                                    // Silence detected
                                    // Set low amplitude start
                                    m_lLowAmplitudeStart = System.currentTimeMillis();
                                    iSpeakingCounter++;
                                }
                                else if (m_bMinThresholdReached && !bIsSpeaking) {
                                    iSpeakingCounter++;
                                    // The first silent reading after speech counts one more word;
                                    // bSpeaking is cleared only when a partial is sent.
                                    if (bSpeaking) {
                                        iSpeakingWords++;
                                    }
                                    // Reports words not yet covered by completed, successful
                                    // partials. Example: 5 words counted and completed partials
                                    // covering 3 posts 2.
                                    onSpeechWord(iSpeakingWords - getSpeechWords());
                                    // At most one partial per speech burst, and never sooner than
                                    // MIN_PARTIAL_INTERVAL after the previous one.
                                    if (System.currentTimeMillis() > lNextPartial && bSpeaking) {
                                        Log.d(TAG, "Retrieving partial text");
                                        GetResponse cData = new GetResponse();
                                        cData.SentTime = System.currentTimeMillis();
                                        cData.Words = (iSpeakingWords - iWords);
                                        // Inside the window the partial covers only bytes after
                                        // the previous partial's end. Example: a partial at time t
                                        // sends 0 to 32000 and sets the deadline to t+10000; one
                                        // at t+2000 sends 32000 to 48000; the first after t+10000
                                        // sends 0 to the current end and clears the list.
                                        if (lResetPartial != 0 && System.currentTimeMillis() <= lResetPartial) {
                                            cData.StartIndex = iPartialStart;
                                        }
                                        else {
                                            iPartialStart = 0;
                                            cData.StartIndex = iPartialStart;
                                            lResetPartial = System.currentTimeMillis() + MIN_PARTIAL_FULL_INTERVAL;
                                            synchronized(m_arrayPartials) {
                                                m_arrayPartials.clear();
                                            }
                                        }
                                        // EndIndex is taken before the snapshot on the next lines,
                                        // so the copied array always contains at least EndIndex
                                        // bytes.
                                        cData.EndIndex = m_cByteStream.size();
                                        iPartialStart = cData.EndIndex;
                                        synchronized(m_arrayPartials) {
                                            m_arrayPartials.add(cData);
                                        }
                                        getText(getRawRecordedData(), cData);
                                        lNextPartial = System.currentTimeMillis() + MIN_PARTIAL_INTERVAL;
                                        iWords = iSpeakingWords;
                                        bSpeaking = false;
                                    }
                                }
                                else if (!m_bMinThresholdReached) {
                                    resetRecordedData(true);
                                }
                                
                                // Three ways to end an utterance: silence longer than
                                // LOW_AMPLITUDE_SILENCE_TIME since the last loud reading, more
                                // than MAX_RECORD_LENGTH since onset, or more than
                                // CUMULATIVE_SILENCE_THRESHOLD silent readings.
                                boolean bLowVolumeTooLong = ((m_lLowAmplitudeStart > 0) && ((System.currentTimeMillis() - m_lLowAmplitudeStart) > LOW_AMPLITUDE_SILENCE_TIME));
                                boolean bRecordTimeExceeded = ((System.currentTimeMillis() - m_lMinThresholdStart) > MAX_RECORD_LENGTH);
                                boolean bCumulativeTooLong = (iSpeakingCounter > CUMULATIVE_SILENCE_THRESHOLD);
                                if (m_bMinThresholdReached && (bLowVolumeTooLong || bRecordTimeExceeded || bCumulativeTooLong)) {
                                    // Low volume for threshold length, this is end of speech
                                    if (bLowVolumeTooLong) {
                                        Log.d(TAG, "Minimum silence threshold reached, converting to text");
                                    }
                                    else if (bRecordTimeExceeded) {
                                        Log.d(TAG, "Speech too long, converting to text");
                                    }
                                    else if (bCumulativeTooLong) {
                                        Log.d(TAG, "Too many silent samples, converting to text");
                                    }
                                    else {
                                        Log.d(TAG, "Unspecified reason, converting to text");
                                    }
                                    
                                    // getText receives a copy of the stream, so clearing the
                                    // stream right after does not affect the request.
                                    getText(getRawRecordedData());
                                    
                                    resetRecordedData();
                                    
                                    // Clearing this makes updatePartialResponse return early, so
                                    // partial requests that finish after the end of the utterance
                                    // post nothing.
                                    m_bMinThresholdReached = false;
                                    
                                    onEndOfSpeech();
                                    
                                    Log.d(TAG, "End of speech, speaking amplitude: " + getSpeakingAmplitude());
                                    synchronized(m_arrayPartials) {
                                        m_arrayPartials.clear();
                                    }
                                }
                            }
                        
                            // An interrupt only cuts the sleep short; the loop then checks
                            // m_bListening again.
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                            }
                        }
                        
                        // When the loop ends mid-utterance in recognition mode, the captured audio
                        // is still sent as a final request and onEndOfSpeech is posted.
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
                    else {
                        // Failure to start either recorder ends the thread with ERROR_AUDIO.
                        Log.d(TAG, "Unable to start recording");
                        onError(ERROR_AUDIO);
                    }
                }
                catch(Exception e) {
                    Log.e(TAG, "createListenThread().run()", e);
                }
                finally {
                    m_bListening = false;
                    m_threadListen = null;
                    stopRecorder();
                    if (m_cAudioRecorder != null) {
                        int iLength = m_cAudioRecorder.read(m_cAudioBufferShort, 0, m_cAudioBufferShort.length);
                        if (iLength > 0) {
                            try {
                                m_cByteStream.write(byteMe(m_cAudioBufferShort, 0, iLength));
                            }
                            catch(IOException e) {
                            }
                        }
                    }
                }
            }
        };
    }
    
    private void saveAudioRecord() {
        Log.d(TAG, "saveAudioRecord() " + m_cByteStream.size() + " bytes");
        
        FileOutputStream cOutputStream;

        File file = new File(m_cContext.getFilesDir(), "recorded.wav");

        try {
            cOutputStream = new FileOutputStream(file);
            try {
                cOutputStream.write(getAudioData());
                cOutputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "saveAudioRecord()", e);
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "saveAudioRecord()", e);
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
     * For AudioRecord it returns a copy of the raw PCM bytes with no header, which is what getText
     * encodes.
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
        byte cbFileData[] = null;
        
        File cPathFile = new File(m_cContext.getFilesDir(), "recorded.wav");
        String sRecordPath = cPathFile.getPath();

        cbFileData = Utility.fileToBinary(sRecordPath);
        
        return cbFileData;
    }
    
    private byte[] getAudioData() {
        return getAudioData(m_cByteStream.toByteArray());
    }
    
    private byte[] getAudioData(byte[] cbDataToWrite) {
        long lChunkSize, lByteRate;
    
        lChunkSize = 4 + (8 + 16) + (8 + cbDataToWrite.length);
        lByteRate = m_iSampleRate * 16 * 1 / 8;
    
        byte[] cbHeader = new byte[44 + cbDataToWrite.length];
    
        cbHeader[0] = 'R';  // RIFF
        cbHeader[1] = 'I';
        cbHeader[2] = 'F';
        cbHeader[3] = 'F';
    
        cbHeader[4] = (byte) (lChunkSize & 0xff);
        cbHeader[5] = (byte) ((lChunkSize >> 8) & 0xff);
        cbHeader[6] = (byte) ((lChunkSize >> 16) & 0xff);
        cbHeader[7] = (byte) ((lChunkSize >> 24) & 0xff);
    
        cbHeader[8] = 'W';  // WAVE
        cbHeader[9] = 'A';
        cbHeader[10] = 'V';
        cbHeader[11] = 'E';
    
        cbHeader[12] = 'f';  // 'fmt '
        cbHeader[13] = 'm';
        cbHeader[14] = 't';
        cbHeader[15] = ' ';
    
        cbHeader[16] = (byte)16;  // 4 bytes: size of 'fmt ' chunk
        cbHeader[17] = 0;
        cbHeader[18] = 0;
        cbHeader[19] = 0;
    
        cbHeader[20] = 1;  // format = 1
        cbHeader[21] = 0;
        cbHeader[22] = (byte)1;
        cbHeader[23] = 0;
    
        cbHeader[24] = (byte) (m_iSampleRate & 0xff);
        cbHeader[25] = (byte) ((m_iSampleRate >> 8) & 0xff);
        cbHeader[26] = (byte) ((m_iSampleRate >> 16) & 0xff);
        cbHeader[27] = (byte) ((m_iSampleRate >> 24) & 0xff);
    
        cbHeader[28] = (byte) (lByteRate & 0xff);
        cbHeader[29] = (byte) ((lByteRate >> 8) & 0xff);
        cbHeader[30] = (byte) ((lByteRate >> 16) & 0xff);
        cbHeader[31] = (byte) ((lByteRate >> 24) & 0xff);
    
        cbHeader[32] = 4;  // block align
        cbHeader[33] = 0;
    
        cbHeader[34] = 16;  // bits per sample
        cbHeader[35] = 0;
    
        cbHeader[36] = 'd';  // data
        cbHeader[37] = 'a';
        cbHeader[38] = 't';
        cbHeader[39] = 'a';
        cbHeader[40] = (byte) (cbDataToWrite.length & 0xff);
        cbHeader[41] = (byte) ((cbDataToWrite.length >> 8) & 0xff);
        cbHeader[42] = (byte) ((cbDataToWrite.length >> 16) & 0xff);
        cbHeader[43] = (byte) ((cbDataToWrite.length >> 24) & 0xff);
    
        for (int i=0; i<cbDataToWrite.length; i++) {
            cbHeader[44+i] = cbDataToWrite[i];
        }
    
        return cbHeader;
    }
    
    /**
     * Reads little-endian byte pairs; an odd trailing byte is dropped, so 7 bytes give 3 shorts.
     */
    public static short[] shortMe(byte[] bytes) {
        short[] shorts = new short[bytes.length/2];
        ByteBuffer byteBuf = ByteBuffer.wrap(bytes);
        for (int i=0; i < shorts.length; i++) {
            byteBuf.order(ByteOrder.LITTLE_ENDIAN);
            shorts[i] = byteBuf.getShort();            
        }
    
        return shorts;
    }
    
    /**
     * Two little-endian bytes per short, the inverse of shortMe.
     */
    public static byte[] byteMe(short shorts[]) {
        return byteMe(shorts, 0, shorts.length);
    }

    /**
     * The output has (iLength - iStart) * 2 bytes; this class always passes iStart 0, so 2 bytes
     * per short copied.
     */
    public static byte[] byteMe(short shorts[], int iStart, int iLength) {
        byte bytes[] = new byte[(iLength-iStart)*2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(shorts, iStart, iLength);
        return bytes;
    }
    
    /**
     * Splits the PCM into frames of 320 samples, zero-pads the last one, and writes each encoded
     * frame after one byte holding its length. Example: 2000 bytes give 1000 samples and 4 frames,
     * the last holding 40 real samples and 280 zeros. If the encoder throws, the frames written so
     * far are returned.
     */
    private byte[] speexEncode(byte cbData[]) {
        final int iSPEEX_FRAME_SIZE = 320;  // 16khz 20ms 1 frame = 320 shorts

        ByteArrayOutputStream cOutput = new ByteArrayOutputStream();
        
        try {
            FrequencyBand speexMode = FrequencyBand.WIDE_BAND;
            SpeexEncoder cSpeexEncoder;
            cSpeexEncoder = new SpeexEncoder(speexMode, 8);

            byte speexData[] = null;
            
            short shorts[] = shortMe(cbData);
            
            short temp[] = new short[iSPEEX_FRAME_SIZE];
            
            for (int i=0; i<shorts.length; i+=iSPEEX_FRAME_SIZE) {
                for (int j=0; j<iSPEEX_FRAME_SIZE; j++) {
                    if (j+i < shorts.length) {
                        temp[j] = shorts[j+i];
                    }
                    else {
                        temp[j] = 0;
                    }
                }
                speexData = cSpeexEncoder.encode(temp);
                // The length byte lets the receiver find frame boundaries; it matches the
                // header-byte content type sent by getInetData.
                cOutput.write((byte)speexData.length);
                cOutput.write(speexData);
            }
        }
        catch(Exception e) {
            Log.e(TAG, "speexEncode2()", e);
        }

        return cOutput.toByteArray();
    }
    
    private byte[] speexDecode(byte[] cbData) {
        ByteArrayOutputStream cPCMOutput = new ByteArrayOutputStream();
        ByteArrayOutputStream cSpeexOutput = new ByteArrayOutputStream();
        
        try {
            SpeexDecoder cSpeexDecoder = new SpeexDecoder(FrequencyBand.WIDE_BAND);
            
            byte cbSpeexData[];
            int i = 0;
            int iSpeexLength = 0;
            while (i < cbData.length) {
                iSpeexLength = cbData[i];
                i++;
                cSpeexOutput.reset();
                cSpeexOutput.write(cbData, i, iSpeexLength);
                cbSpeexData = cSpeexOutput.toByteArray();
                short shorts[] = cSpeexDecoder.decode(cbSpeexData);
                cPCMOutput.write(byteMe(shorts));
                i += iSpeexLength;
            }
        }
        catch(Exception e) {
            Log.e(TAG, "speexDecode2()", e);
        }
        return cPCMOutput.toByteArray();
    }
    
    /**
     * Final request: no partial record, so the result goes to onResults and a failure posts
     * ERROR_NO_MATCH.
     */
    private void getText(byte[] cbData) {
        getText(cbData, null);
    }
    
    /**
     * Empty or null input returns with no callback at all. Each call makes its own thread, so
     * several requests may run at once and finish in any order. With cData null the result is
     * final; otherwise the text is stored in cData and only updatePartialResponse reports it.
     */
    private void getText(final byte[] cbRecordData, final GetResponse cData) {
        if (cbRecordData == null || cbRecordData.length == 0) {
            return;
        }
        
        // Spawn a new thread to make inet connection and return data to ui thread when complete
        new Thread() {
            public void run() {
                GetTextFromInetResponse cResponseFromInet = null;
                GetTextFromInetResponse cResponseFromAltLang = null;
                byte[] cbData = null;
                String sText = "";
                long lStart = System.currentTimeMillis();
                
                try {
                    // A slice is cut only when StartIndex is above 0; a partial from byte 0 sends
                    // the whole snapshot, which was taken right after EndIndex was set and so
                    // spans the same range.
                    if (cData != null && (cData.StartIndex > 0 || cData.EndIndex < cData.EndIndex)) {
                        Log.d(TAG, "getText() using partial data (" + cData.StartIndex + " to " + cData.EndIndex + ")");
                        byte cbSend[] = new byte[cData.EndIndex-cData.StartIndex];
                        System.arraycopy(cbRecordData, cData.StartIndex, cbSend, 0, cbSend.length);
                        cbData = speexEncode(cbSend);
                    }
                    else {
                        Log.d(TAG, "getText() using entire data");
                        cbData = speexEncode(cbRecordData);
                    }

                    Log.d(TAG, "getText() retrieving text from speech (" + cbData.length + " bytes)" + (cData != null ? " (Partial)" : ""));
                    cResponseFromInet = getTextFromInet(m_sLanguage, cbData);
                    // The alternate language is tried only for final requests, and only when the
                    // first failed or scored below 0.50. It wins only if it succeeded with a
                    // higher score of at least 0.50: first 0.40 and alternate 0.70 picks the
                    // alternate, while first 0.40 and alternate 0.45 keeps the first.
                    if (m_sAltLanguage != null && m_sAltLanguage.length() > 0 && cData == null) {
                        if (cResponseFromInet.Result == false || cResponseFromInet.Confidence < 0.50) {
                            cResponseFromAltLang = getTextFromInet(m_sAltLanguage, cbData);
                        }
                        if (cResponseFromAltLang != null && cResponseFromAltLang.Result && cResponseFromAltLang.Confidence > cResponseFromInet.Confidence && cResponseFromAltLang.Confidence >= 0.50) {
                            cResponseFromInet = cResponseFromAltLang;
                        }
                    }
                    
                    // Text is stored on a partial only when a RecognitionListener is set, so
                    // without one a partial ends with Result false.
                    if (cResponseFromInet != null && cResponseFromInet.Result) {
                        sText = cResponseFromInet.Text;
                        if (m_cRecognitionListener != null) {
                            ArrayList<String>   cArrayBestResults = new ArrayList<String>();
                            ArrayList<Float>    cArrayConfidence = new ArrayList<Float>();
                            Bundle cBundle = new Bundle();
                            cArrayBestResults.add(cResponseFromInet.Text);
                            cBundle.putStringArrayList(RESULTS_RECOGNITION, cArrayBestResults);
                            cBundle.putString(EXTRA_LANGUAGE, cResponseFromInet.Language);
                            cBundle.putLong(EXTRA_GETTIME, lStart);
                            if (App.GetSdkVersion()>=14) {
                                cArrayConfidence.add((float)cResponseFromInet.Confidence);
                                float flValues[] = new float[cArrayConfidence.size()];
                                for (int i=0; i<cArrayConfidence.size(); i++) {
                                    flValues[i] = cArrayConfidence.get(i);
                                }
                                cBundle.putFloatArray(CONFIDENCE_SCORES, flValues);
                            }
                            if (cData != null) {
                                cData.Text = cResponseFromInet.Text;
                                cData.Result = true;
                            }
                            else {
                                onResults(cBundle);
                            }
                        }
                        else {
                            if (cData == null) {
                                onError(ERROR_NO_MATCH);
                            }
                        }
                    }
                    else {
                        if (cData == null) {
                            onError(ERROR_NO_MATCH);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "getText()", e);
                    if (cData == null) {
                        onError(ERROR_NO_MATCH);
                    }
                }
                if (cbData != null) {
                    Log.d(TAG, "getText() " + sText + " (" + cbData.length + " bytes)" + (cData != null ? " (Partial)" : ""));
                }
                else {
                    Log.d(TAG, "getText() failed (no data to encode)");
                }
                
                // Completed is set even after a failure, so updatePartialResponse and
                // getSpeechWords do not stop at this entry forever; failed entries are skipped
                // because Result stays false.
                if (cData != null) {
                    cData.Completed = true;
                    updatePartialResponse();
                }
            }
        }.start();
    }
    
    /**
     * Never returns null. Result is true only when a first alternative exists, and Language always
     * records the code that was asked for.
     */
    private GetTextFromInetResponse getTextFromInet(String sLanguage, byte[] cbSpeexData) {
        GetTextFromInetResponse cResponse = new GetTextFromInetResponse();
        
        try {
            cResponse.Language = sLanguage;
            byte[] cbInetData = getInetData(URL + sLanguage, cbSpeexData);
            
            if (cbInetData != null && cbInetData.length > 0) {
                String sJson = new String(cbInetData, "UTF-8");
                // When the body begins with an empty result object, its 13 characters are dropped
                // and the rest is parsed. If nothing parsable remains, the JSONObject constructor
                // throws and the catch sets Result to false.
                if (sJson.startsWith("{\"result\":[]}")) {
                    sJson = sJson.substring(13);
                }
                JSONObject jsonObject   = new JSONObject(sJson);
                // A missing result or alternative array makes the next lookup run on null; the
                // NullPointerException reaches the catch below and yields Result false.
                JSONArray jsonResult    = jsonGetArray(jsonObject, "result");
                JSONObject jsonResult0  = jsonGetJSON(jsonResult, 0);
                JSONArray jsonAlt       = jsonGetArray(jsonResult0, "alternative");
                JSONObject jsonAlt0     = jsonGetJSON(jsonAlt, 0);
                if (jsonAlt0 != null) {
                    String sTranscript = jsonGetString(jsonAlt0, "transcript");
                    // A missing confidence becomes 0, which is below the 0.50 limit getText uses
                    // for trying the alternate language.
                    double dblConfidence = jsonGetDouble(jsonAlt0, "confidence", 0);
                    cResponse.Result = true;
                    cResponse.Text = sTranscript;
                    cResponse.Confidence = dblConfidence;
                }
                else {
                    cResponse.Result = false;
                }
            }
            else {
                cResponse.Result = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "getTextFromInet()", e);
            cResponse.Result = false;
        }
        
        return cResponse;
    }
    
    /**
     * Plain result holder passed from getTextFromInet to getText.
     */
    private class GetTextFromInetResponse {
        public String Text;
        public String Language;
        public double Confidence;
        public boolean Result;
        
        public GetTextFromInetResponse() {
            Text = null;
            Language = null;
            Confidence = 0;
            Result = false;
        }
    }
    
    /**
     * One partial request. StartIndex and EndIndex are byte offsets into m_cByteStream, and Words
     * is filled in by the listen thread; Text and Result are set by the request thread on success,
     * and Completed when it ends either way.
     */
    private class GetResponse {
        public long SentTime;
        public int StartIndex;
        public int EndIndex;
        public int Words;
        public String Text;
        public boolean Result;
        public boolean Completed;
        
        public GetResponse() {
            SentTime = 0;
            StartIndex = 0;
            EndIndex = 0;
            Words = 0;
            Text = null;
            Result = false;
            Completed = false;
        }
    }
    
    private void resetRecordedData() {
        resetRecordedData(false);
    }
    
    /**
     * With bReuseLastData the stream keeps its last buffer's worth of bytes, for example 10240
     * bytes for a 5120-sample buffer, or everything if shorter; otherwise it is emptied. Nothing
     * happens without an AudioRecord.
     */
    private void resetRecordedData(boolean bReuseLastData) {
        if (m_cAudioRecorder != null) {
            if (bReuseLastData) {
                // Reuse last data
                ByteArrayOutputStream cTempBuffer = new ByteArrayOutputStream();
                byte[] cbData = m_cByteStream.toByteArray();
                
                int iBytesToKeep = m_cAudioBufferShort.length*2;
                if (iBytesToKeep > cbData.length) {
                    iBytesToKeep = cbData.length;
                }
                
                cTempBuffer.write(cbData, cbData.length - iBytesToKeep, iBytesToKeep);
                m_cByteStream.reset();
                try {
                    m_cByteStream.write(cTempBuffer.toByteArray());
                } catch (IOException e) {
                }
            }
            else {
                // Reset buffer
                m_cByteStream.reset();
            }
        }
    }
    
    /**
     * Called from request threads. Joins the text of successful partials in send order and stops
     * at the first one still running, so a slow early request holds back later ones. Example: A
     * done with "turn", B pending, C done with "left" gives "turn". An empty string is still
     * posted.
     */
    private void updatePartialResponse() {
        if (!m_bMinThresholdReached) {
            return;
        }
        
        String sText = "";
        
        synchronized(m_arrayPartials) {
            Log.d(TAG, "updatePartialResponse() " + m_arrayPartials.size() + " partials");
            
            Iterator<GetResponse> iterate = m_arrayPartials.iterator();
            while (iterate.hasNext()) {
                GetResponse cData = iterate.next();
                if (!cData.Completed) {
                    break;
                }
                if (cData.Result) {
                    if (sText.length() > 0) {
                        sText += " ";
                    }
                    sText += cData.Text;
                }
            }
        }
        
        Log.d(TAG, "updatePartialResponse() updating partial");
        if (m_cRecognitionListener != null) {
            ArrayList<String>   cArrayBestResults = new ArrayList<String>();
            Bundle cBundle = new Bundle();
            cArrayBestResults.add(sText);
            cBundle.putStringArrayList(RESULTS_RECOGNITION, cArrayBestResults);
            onPartialResults(cBundle);
        }
    }
    
    /**
     * The listener is checked again when the Runnable runs, because it may be replaced or cleared
     * between posting and running; the callbacks below do the same.
     */
    private void onReadyForSpeech() {
        if (this.m_cRecognitionListener != null) {
            this.m_cHandler.post(new Runnable() {
                public void run() {
                    if (m_cRecognitionListener != null) {
                        m_cRecognitionListener.onReadyForSpeech(null);
                    }
                }
            });
        }
    }
    
    private void onBeginningOfSpeech() {
        if (this.m_cRecognitionListener != null) {
            this.m_cHandler.post(new Runnable() {
                public void run() {
                    if (m_cRecognitionListener != null) {
                        m_cRecognitionListener.onBeginningOfSpeech();
                    }
                }
            });
        }
    }
    
    private void onEndOfSpeech() {
        if (this.m_cRecognitionListener != null) {
            this.m_cHandler.post(new Runnable() {
                public void run() {
                    if (m_cRecognitionListener != null) {
                        m_cRecognitionListener.onEndOfSpeech();
                    }
                }
            });
        }
    }
    
    /**
     * Posted even with no listener set; the Runnable then does nothing.
     */
    private void onResults(final Bundle results) {
        this.m_cHandler.post(new Runnable() {
            public void run() {
                if (m_cRecognitionListener != null) {
                    m_cRecognitionListener.onResults(results);
                }
            }
        });
    }
    
    private void onPartialResults(final Bundle results) {
        this.m_cHandler.post(new Runnable() {
            public void run() {
                if (m_cRecognitionListener != null) {
                    m_cRecognitionListener.onPartialResults(results);
                }
            }
        });
    }
    
    private void onError(final int iError) {
        this.m_cHandler.post(new Runnable() {
            public void run() {
                if (m_cRecognitionListener != null) {
                    m_cRecognitionListener.onError(iError);
                }
            }
        });
    }
    
    /**
     * Goes to OnSpeechListener, not RecognitionListener, so setSpeechRecognitionListener does not
     * change where these events go.
     */
    private void onSpeechError(final int iError) {
        this.m_cHandler.post(new Runnable() {
            public void run() {
                if (m_cOnSpeechListener != null) {
                    m_cOnSpeechListener.onSpeechError(iError);
                }
            }
        });
    }
    
    private void onSpeechWord(final int iWords) {
        this.m_cHandler.post(new Runnable() {
            public void run() {
                if (m_cOnSpeechListener != null) {
                    m_cOnSpeechListener.onSpeechWord(iWords);
                }
            }
        });
    }
    
    private void onLoudSpeech() {
        this.m_cHandler.post(new Runnable() {
            public void run() {
                if (m_cOnSpeechListener != null) {
                    m_cOnSpeechListener.onLoudSpeech();
                }
            }
        });
    }
    
    public void setOnSpeechListener(OnSpeechListener cOnSpeechListener) {
        m_cOnSpeechListener = cOnSpeechListener;
    }
    
    /**
     * Sums Words over completed, successful partials up to the first still running. Example:
     * partials of 2, 3 (failed) and 4 words, all completed, give 6.
     */
    private int getSpeechWords() {
        synchronized(m_arrayPartials) {
            int iTotal = 0;
            Iterator<GetResponse> iterate = m_arrayPartials.iterator();
            while (iterate.hasNext()) {
                GetResponse cData = iterate.next();
                if (!cData.Completed) {
                    break;
                }
                if (cData.Result) {
                    iTotal += cData.Words;
                }
            }
            return iTotal;
        }
    }
    
    /**
     * Trims to 60 before adding, so the window holds at most 61 readings and old ones drop off
     * first.
     */
    private void addToBackgroundAmplitudeAverage(int iAmplitude) {
        while (m_arrayBackgroundAmplitude.size() > 60) {
            m_arrayBackgroundAmplitude.remove(0);
        }

        m_arrayBackgroundAmplitude.add(iAmplitude);
    }
    
    /**
     * Integer mean, so [20, 31, 40] gives 91 / 3 = 30. An empty window gives 30.
     */
    private int getBackgroundAmplitude() {
        int iAverage = 0;
        
        Iterator<Integer> iterate = m_arrayBackgroundAmplitude.iterator();
        while (iterate.hasNext()) {
            iAverage += iterate.next();
        }
        
        if (m_arrayBackgroundAmplitude.size() > 0) {
            iAverage /= m_arrayBackgroundAmplitude.size();
        }
        else {
            // Assume background to be low until actual background amplitude is determined
            iAverage = 30;
        }
        
        return iAverage;
    }
    
    /**
     * Same rolling window rule as the background list, at most 61 entries.
     */
    private void addToSpeakingAmplitudeAverage(int iAmplitude) {
        while (m_arraySpeakingAmplitude.size() > 60) {
            m_arraySpeakingAmplitude.remove(0);
        }

        m_arraySpeakingAmplitude.add(iAmplitude);
    }
    
    /**
     * Integer mean of the speaking window, 30 when it is empty; loudness mode raises anything
     * below AMPLITUDE_LOUDNESS to that floor.
     */
    private int getSpeakingAmplitude() {
        int iAverage = 0;
        
        Iterator<Integer> iterate = m_arraySpeakingAmplitude.iterator();
        while (iterate.hasNext()) {
            iAverage += iterate.next();
        }
        
        if (m_arraySpeakingAmplitude.size() > 0) {
            iAverage /= m_arraySpeakingAmplitude.size();
        }
        else {
            // Assume speaking amplitude to be low until actual speaking amplitude is determined
            iAverage = 30;
        }
        
        return iAverage;
    }
    
    /**
     * True from the fifth background reading on; the listen loop uses the first true result to
     * enable speech detection.
     */
    private boolean useBackgroundAmplitude() {
        final int ONE_SECOND = 5;
        return (m_arrayBackgroundAmplitude.size() >= ONE_SECOND);
    }
    
    private boolean useSpeakingAmplitude() {
        final int ONE_SECOND = 30;
        return (m_arraySpeakingAmplitude.size() >= ONE_SECOND);
    }
    
    private double getDecibel() {
        double sum = 0;
        for(int i = 0; i < m_cAudioBufferShort.length; i++) 
            sum += Math.abs((double) m_cAudioBufferShort[i] / m_cAudioBufferShort.length);
        return sum == 0 ? Double.NEGATIVE_INFINITY : 20 * Math.log10(sum / 65535.0);
    }
    
    private double getRms() {
        double sum = 0;
        for(int i = 0; i < m_cAudioBufferShort.length; i++) 
            sum += m_cAudioBufferShort[i] * m_cAudioBufferShort[i];
        return Math.sqrt(sum);
    }

    private double getRmsdB() {
        return 20 * Math.log10(getRms());
    }
    
    /**
     * The log labels any value other than 0 as loudness mode.
     */
    public void setMode(int iMode) {
        Log.d(TAG, "setMode(" + (iMode == MODE_SPEECH_RECOGNITION ? "MODE_SPEECH_RECOGNITION" : "MODE_LISTEN_FOR_LOUDNESS") + " (" + iMode + "))");
        m_iMode = iMode;
    }

    /**
     * Read by the listen loop on each pass; audio recorded while paused is discarded.
     */
    public void setPaused(boolean bPause) {
        m_bPaused = bPause;
    }
    
    public boolean isPaused() {
        return m_bPaused;
    }
    
    /**
     * @return - list of supported languages
     */
    public static ArrayList<String> getSupportedLanguages() {
        ArrayList<String> arraySupportedLanguages = new ArrayList<String>();
        arraySupportedLanguages.add("af-ZA");
        arraySupportedLanguages.add("id-ID");
        arraySupportedLanguages.add("ms-MY");
        arraySupportedLanguages.add("ca-ES");
        arraySupportedLanguages.add("cs-CZ");
        arraySupportedLanguages.add("de-DE");
        arraySupportedLanguages.add("en-AU");
        arraySupportedLanguages.add("en-CA");
        arraySupportedLanguages.add("en-001");
        arraySupportedLanguages.add("en-IN");
        arraySupportedLanguages.add("en-NZ");
        arraySupportedLanguages.add("en-ZA");
        arraySupportedLanguages.add("en-GB");
        arraySupportedLanguages.add("en-US");
        arraySupportedLanguages.add("es-AR");
        arraySupportedLanguages.add("es-BO");
        arraySupportedLanguages.add("es-CL");
        arraySupportedLanguages.add("es-CO");
        arraySupportedLanguages.add("es-CR");
        arraySupportedLanguages.add("es-EC");
        arraySupportedLanguages.add("es-US");
        arraySupportedLanguages.add("es-SV");
        arraySupportedLanguages.add("es-ES");
        arraySupportedLanguages.add("es-GT");
        arraySupportedLanguages.add("es-HN");
        arraySupportedLanguages.add("es-MX");
        arraySupportedLanguages.add("es-NI");
        arraySupportedLanguages.add("es-PA");
        arraySupportedLanguages.add("es-PY");
        arraySupportedLanguages.add("es-PE");
        arraySupportedLanguages.add("es-PR");
        arraySupportedLanguages.add("es-DO");
        arraySupportedLanguages.add("es-UY");
        arraySupportedLanguages.add("es-VE");
        arraySupportedLanguages.add("eu-ES");
        arraySupportedLanguages.add("fil-PH");
        arraySupportedLanguages.add("fr-FR");
        arraySupportedLanguages.add("gl-ES");
        arraySupportedLanguages.add("hr-HR");
        arraySupportedLanguages.add("zu-ZA");
        arraySupportedLanguages.add("is-IS");
        arraySupportedLanguages.add("it-IT");
        arraySupportedLanguages.add("hu-HU");
        arraySupportedLanguages.add("nl-NL");
        arraySupportedLanguages.add("nb-NO"); //Norwegian Bokmål
        arraySupportedLanguages.add("pl-PL");
        arraySupportedLanguages.add("pt-BR");
        arraySupportedLanguages.add("pt-PT");
        arraySupportedLanguages.add("ro-RO");
        arraySupportedLanguages.add("sk-SK");
        arraySupportedLanguages.add("fi-FI");
        arraySupportedLanguages.add("sv-SE");
        arraySupportedLanguages.add("vi-VN");
        arraySupportedLanguages.add("tr-TR");
        arraySupportedLanguages.add("bg-BG");
        arraySupportedLanguages.add("ru-RU");
        arraySupportedLanguages.add("sr-RS");
        arraySupportedLanguages.add("uk-UA");
        arraySupportedLanguages.add("he-IL");
        arraySupportedLanguages.add("ar-IL");
        arraySupportedLanguages.add("ar-JO");
        arraySupportedLanguages.add("ar-AE");
        arraySupportedLanguages.add("ar-BH");
        arraySupportedLanguages.add("ar-SA");
        arraySupportedLanguages.add("ar-KW");
        arraySupportedLanguages.add("ar-OM");
        arraySupportedLanguages.add("ar-PS");
        arraySupportedLanguages.add("ar-QA");
        arraySupportedLanguages.add("ar-LB");
        arraySupportedLanguages.add("ar-EG");
        arraySupportedLanguages.add("th-TH");
        arraySupportedLanguages.add("ko-KR");
        arraySupportedLanguages.add("cmn-Hans-CN");
        arraySupportedLanguages.add("cmn-Hans-HK");
        arraySupportedLanguages.add("cmn-Hant-TW");
        arraySupportedLanguages.add("yue-Hant-HK");
        arraySupportedLanguages.add("ja-JP");
        arraySupportedLanguages.add("la"); //latin
        return arraySupportedLanguages;
    }
    
    /**
     * Requires Wi-Fi or carrier connectivity; the listen loop runs the same test every 10 seconds.
     */
    public static boolean canGetTextFromSpeech(Context cContext) {
        return App.isWifiConnected(cContext) || App.isCarrierConnected(cContext);
    }
    
    public String getLanguage() {
        return m_sLanguage;
    }
    
    public String getLanguageAlt() {
        return m_sAltLanguage;
    }
    
    public interface OnSpeechListener {
        public void onSpeechError(int iError);
        public void onSpeechWord(int iWords);
        public void onLoudSpeech();
    }
    
    
    /**
     * Zero or negative values fall back to 600, so an unset preference read as 0 gives 600 ms. The
     * long is cast to int before it is stored in the shared static.
     */
    public void setLowAmplitudeSilenceTime(long lSilenceTime) {
        if (lSilenceTime <= 0) {
            lSilenceTime = 600;
        }

        LOW_AMPLITUDE_SILENCE_TIME = (int)lSilenceTime;
    }
    
    /**
     * destroy runs stopListening again, which returns at once. Clearing both statics lets
     * startSpeechRecognition create a new instance.
     */
    public static void closeSpeechRecognition() {
        if (SpeechRecognition.m_cSpeechRecognizer != null) {
            Log.d(SpeechRecognition.TAG, "closeSpeechRecognition()");
            if (SpeechRecognition.m_cSpeechRecognizer.isListening()) {
                SpeechRecognition.m_cSpeechRecognizer.stopListening();
            }
            SpeechRecognition.m_cSpeechRecognizer.destroy();
            SpeechRecognition.m_cSpeechRecognizer = null;
            SpeechRecognition.m_cVoiceHelper = null;
        }
    }
    
    /**
     * Returns true without checking anything, so this check in startSpeechRecognition always
     * passes.
     */
    public static boolean isRecognitionAvailable(Context cContext) {
        return true;
    }
    
    /**
     * Checks in order that no instance is running, connectivity and RECORD_AUDIO permission, and
     * returns false on the first failure. One listener serves as both RecognitionListener and
     * OnSpeechListener. Null languages become empty strings in startListening, so the request goes
     * out with an empty lang parameter.
     */
    public static boolean startSpeechRecognition(Context cContext, SpeechRecognitionListener cListener) {
        if (SpeechRecognition.m_cSpeechRecognizer != null) {
            Log.d(SpeechRecognition.TAG, "startSpeechRecognition() failed, SpeechRecognition already running");
            return false;
        }
        else if (!SpeechRecognition.isRecognitionAvailable(cContext)) {
            Log.d(SpeechRecognition.TAG, "startSpeechRecognition() SpeechRecognition is not available");
            return false;
        }
        else if (!SpeechRecognition.canGetTextFromSpeech(cContext)) {
            Log.d(SpeechRecognition.TAG, "startSpeechRecognition() SpeechRecognition not usable at the moment (internet access)");
            return false;
        }
        else if (!App.hasPermission(cContext, android.Manifest.permission.RECORD_AUDIO)) {
            Log.d(SpeechRecognition.TAG, "startSpeechRecognition() failed, permission not granted (RECORD_AUDIO)");
            return false;
        }
        Log.d(SpeechRecognition.TAG, "startSpeechRecognition()");
        SpeechRecognition.m_cVoiceHelper = new VoiceHelper(cContext);
        SpeechRecognition.m_cSpeechRecognizer = new SpeechRecognition(cContext);
        SpeechRecognition.m_cSpeechRecognizer.setRecognitionListener(cListener);
        SpeechRecognition.m_cSpeechRecognizer.setOnSpeechListener(cListener);
        SpeechRecognition.m_cSpeechRecognizer.setLowAmplitudeSilenceTime(App.getPrefLong("voiceSilenceLength"));
        SpeechRecognition.m_cSpeechRecognizer.startListening((String)null, (String)null);
        return true;
    }
    
    /**
     * Does nothing when no shared instance exists; resumeSpeechRecognition behaves the same.
     */
    public static void pauseSpeechRecognition() {
        if (SpeechRecognition.m_cSpeechRecognizer != null) {
            SpeechRecognition.m_cSpeechRecognizer.setPaused(true);
        }
    }
    
    public static void resumeSpeechRecognition() {
        if (SpeechRecognition.m_cSpeechRecognizer != null) {
            SpeechRecognition.m_cSpeechRecognizer.setPaused(false);
        }
    }
    
    public static boolean isSpeechRecognitionPaused() {
        if (SpeechRecognition.m_cSpeechRecognizer != null) {
            return SpeechRecognition.m_cSpeechRecognizer.isPaused();
        }
        return false;
    }
    
    public static boolean isSpeechRecognitionStarted() {
        return (SpeechRecognition.m_cSpeechRecognizer != null);
    }
    
    /**
     * Replaces only the RecognitionListener; the OnSpeechListener set at start stays in place.
     */
    public static void setSpeechRecognitionListener(SpeechRecognitionListener cListener) {
        if (SpeechRecognition.m_cSpeechRecognizer != null) {
            SpeechRecognition.m_cSpeechRecognizer.setRecognitionListener(cListener);
        }
    }
    
    /**
     * Receives speech recognition events; override the empty callbacks to handle results.
     */
    public static class SpeechRecognitionListener implements RecognitionListener, OnSpeechListener {
        private Context   m_cContext        = null;
        private boolean m_bListeningTone    = false;
        /**
         * Progress value handed to updateSpeechPoints; word events set it, RMS rises raise it, and
         * results reset it.
         */
        private int     m_iSpeechPoints     = 0;
        private boolean m_bShowStatusListening = true;
        /**
         * Last RMS value above -2, used to detect a rise from below 5 to above 7.
         */
        private float   m_fLastRMS          = 0;
        /**
         * Used only to delay the restart after ERROR_RESTART_NECESSARY.
         */
        private Handler m_cHandler          = null;
        
        /**
         * @param cContext - Activity context
         */
        public SpeechRecognitionListener(Context cContext) {
            m_cContext = cContext;
            
            m_cHandler = new Handler();
        }
        
        private Context getContext() {
            return m_cContext;
        }

        /**
         * Calls the override hooks showProgress(true) and muteForVoiceBeep(false);
         * m_bListeningTone is never set to true in this class.
         */
        public void onBeginningOfSpeech() {
            Log.d(TAG, "onBeginningOfSpeech()");
            showProgress(true);
            if (!m_bListeningTone) {
                muteForVoiceBeep(false);
            }
        }
        
        public void onEndOfSpeech() {
            Log.d(TAG, "onEndOfSpeech()");
        }
        
        /**
         * Maps known codes to names for the log, resets progress and calls the override hooks.
         * ERROR_AUDIO and ERROR_NETWORK also close the shared recognizer, and ERROR_NO_MATCH
         * reports 0 progress.
         */
        public void onError(int iError) {
            String sError;
            switch(iError) {
                case ERROR_AUDIO:
                    sError = "ERROR_AUDIO";
                    break;
                case ERROR_CLIENT:
                    sError = "ERROR_CLIENT";
                    break;
                case ERROR_INSUFFICIENT_PERMISSIONS:
                    sError = "ERROR_INSUFFICIENT_PERMISSIONS";
                    break;
                case ERROR_NETWORK:
                    sError = "ERROR_NETWORK";
                    break;
                case ERROR_NETWORK_TIMEOUT:
                    sError = "ERROR_NETWORK_TIMEOUT";
                    break;
                case ERROR_NO_MATCH:
                    sError = "ERROR_NO_MATCH";
                    break;
                case ERROR_RECOGNIZER_BUSY:
                    sError = "ERROR_RECOGNIZER_BUSY";
                    break;
                case ERROR_SERVER:
                    sError = "ERROR_SERVER";
                    break;
                case ERROR_SPEECH_TIMEOUT:
                    sError = "ERROR_SPEECH_TIMEOUT";
                    break;
                default:
                    sError = String.valueOf(iError);
                    break;
            }
            Log.d(TAG, "onVoiceTest.onError(" + sError + ")");
            m_iSpeechPoints = 0;
            showProgress(false);
            continueVoiceListening();
            clearPartial();
            if (iError == SpeechRecognition.ERROR_AUDIO || iError == SpeechRecognition.ERROR_NETWORK) {
                stopVoiceListening();
            }
            if (iError == SpeechRecognition.ERROR_NO_MATCH) {
                m_iSpeechPoints = 0;
                updateSpeechPoints(m_iSpeechPoints);
            }
        }
        
        /**
         * Caps progress at 2 and passes bFinished false with a start time of 0. Partial bundles
         * carry neither a language nor confidence scores, so both of those arguments come through
         * as null.
         */
        public void onPartialResults(Bundle results) {
            Log.d(TAG, "onPartialResults()");
            
            ArrayList<String> arrayBestResults = results.getStringArrayList(SpeechRecognition.RESULTS_RECOGNITION);
            
            if (m_iSpeechPoints > 2) {
                m_iSpeechPoints = 2;
                updateSpeechPoints(m_iSpeechPoints);
            }
            
            onVoiceResults(arrayBestResults, App.GetSdkVersion()>=14 ? results.getFloatArray(CONFIDENCE_SCORES) : null, false,
                (results.containsKey(EXTRA_LANGUAGE) ? results.getString(EXTRA_LANGUAGE) : null), 0);
        }
        
        /**
         * Override hook; the empty methods below are also meant to be overridden, and onError and
         * onResults call them.
         */
        public void clearPartial() {
            
        }

        public void continueVoiceListening() {
            
        }

        public void showProgress(boolean bShow) {
            
        }
        
        public void onEvent(int eventType, Bundle params) {
            Log.d(TAG, "onEvent(" + eventType + ")");
            
        }
        
        public void onBufferReceived(byte[] buffer) {
            
        }
        
        public void onReadyForSpeech(Bundle params) {
            Log.d(TAG, "onReadyForSpeech()");
        }

        /**
         * Resets progress to 0 when it is non-zero, passes the final text with its language and
         * request start time, then calls showProgress(false) and continueVoiceListening.
         */
        public void onResults(Bundle results) {
            Log.d(TAG, "onResults()");
            
            // Retrieve potential results
            ArrayList<String> arrayBestResults = results.getStringArrayList(SpeechRecognition.RESULTS_RECOGNITION);
            if (m_iSpeechPoints != 0) {
                m_iSpeechPoints = 0;
                updateSpeechPoints(m_iSpeechPoints);
            }
            onVoiceResults(arrayBestResults, App.GetSdkVersion()>=14 ? results.getFloatArray(CONFIDENCE_SCORES) : null, true, 
                (results.containsKey(EXTRA_LANGUAGE) ? results.getString(EXTRA_LANGUAGE) : null), 
                (results.containsKey(EXTRA_GETTIME) ? results.getLong(EXTRA_GETTIME, 0) : 0));
            showProgress(false);
            continueVoiceListening();
        }
        
        /**
         * Receives the word count that completed partials do not yet cover, as computed in the
         * listen loop.
         */
        public void onSpeechWord(int iWord) {
            m_iSpeechPoints = iWord;
            updateSpeechPoints(m_iSpeechPoints);
        }
        
        /**
         * Values of -2 or less are ignored and do not update m_fLastRMS. A change from 4 to 8 adds
         * a point; 8 to 9 does not, because the previous value was not below 5.
         */
        public void onRmsChanged(float fRMS) {
            if (fRMS > -2.0) {
                if (fRMS > 7.0 && m_fLastRMS < 5) {
                    m_iSpeechPoints++;
                    updateSpeechPoints(m_iSpeechPoints);
                }
                
                m_fLastRMS = fRMS;
            }
        }
        
        public void muteForVoiceBeep(boolean bMute) {
            
        }
        
        /**
         * Called when voice has been converted to text
         * @param cResults - array of results
         * @param cfResults - array of results confidence scores (SDK 14 and greater), null otherwise
         * @param bFinished - false is partial results, true if results are final
         * @param sLanguage - language the voice answer is in
         * @param lStarted - time when the request started
         */
        public void onVoiceResults(ArrayList<String> cResults, float[] cfResults, boolean bFinished, String sLanguage,
            long lStarted) {
        }
        
        public void updateSpeechPoints(int iPoints) {
            
        }
        
        public void onLoudSpeech() {
            
        }
        
        /**
         * Closes the shared static recognizer, not just this listener's use of it.
         */
        public void stopVoiceListening() {
            SpeechRecognition.closeSpeechRecognition();
        }
        
        /**
         * The boolean from startSpeechRecognition is dropped, so a failed start, for example when
         * an instance is still running, goes unnoticed here.
         */
        public void startVoiceListening() {
            SpeechRecognition.startSpeechRecognition(getContext(), this);
        }
        
        /**
         * For ERROR_RESTART_NECESSARY it closes the recognizer and starts a new one 500 ms later
         * through the Handler; other codes are only logged.
         */
        public void onSpeechError(int iError) {
            Log.d(TAG, "onSpeechError(" + iError + ")");
            if (iError == ERROR_RESTART_NECESSARY) {
                stopVoiceListening();
                m_cHandler.postDelayed(new Runnable() {
                    public void run() {
                        startVoiceListening();
                    }
                }, 500);
                
            }
        }
    }
}
