package com.zaldanix.ppp;

import com.zaldanix.clusbsync.App;
import com.zaldanix.clusbsync.helpers.Log;
import com.zaldanix.clusbsync.helpers.Utility;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP fetches with a retrying wrapper and a threaded callback variant.
 */
public class Inet {
	public static final String TAG = "Inet";
	
	/**
	 * Function to handle HTTP web requests.
	 */
	public interface InetCallback {
		public void onComplete(byte[] abyData);
	}

	/**
	 * Fetches a webpage, the page fetch is retried on failure up to 3 times.
	 * This is sychronous and thus needs to be called from another thread.
	 * @param sURL URL page to fetch
	 * @param cbPost Buffer containing POST data, if this is empty then a normal HTTP GET is performed.
	 * @param strHttpURLResultJson not used
	 */
	public byte[] fetchPage(String sURL, byte[] cbPost, String strHttpURLResultJson) {
		byte[] abyRet = null;
		int uiAttempt = 0;
		
		try {
			// This makes at most 3 attempts. The 1 s pause also follows the last failure, so a
			// total failure costs about 3 s on top of the request timeouts.
			while(uiAttempt < 3 && abyRet==null) {
				if(uiAttempt > 0) {
					Log.d(TAG, "getPage() failed, making another attempt");
				}
				abyRet = getPage(sURL, cbPost);
				
				if(abyRet==null) {
					// we failed so wait a second and try again
					Thread.sleep(1000);
				}
				uiAttempt++;
			}
			
			// This is logged only when at least one retry happened.
			if(uiAttempt > 1) {
				Log.d(TAG, "fetchPage() completed");
			}
		} catch(Exception ex) {
			Log.e(TAG, "fetchPage()", ex);
		}
		return(abyRet);
	}
	
	/**
	 * Fetches a webpage asynchronously, This will start a thread so it can be called from the UI thread.
	 * @param sURL URL page to fetch
	 * @param cbPost Buffer containing POST data, if this is empty then a normal HTTP GET is performed.
	 * @param callback receives the page data, or null if an error occured
	 */
	public void getPage(final String sURL, final byte[] cbPost, final InetCallback callback) {
		// For a null or empty URL the callback is never invoked, so callers must not wait on it in
		// that case.
		if(sURL==null || sURL.length()==0) {
			return;
		}
		
		new Thread() {
			@Override
			public void run() {
				byte[] abyRet = getPage(sURL, cbPost);
				// The callback runs on the worker thread, not the caller's thread, and receives
				// null on failure.
				callback.onComplete(abyRet);
			}
		}.start();
	}
	
	/**
	 * Fetches a webpage or GET the data
	 * if cbPost is specified then a POST is executed
	 * @param sURL
	 * @param cbPost - Optional buffer of the data to post to the web page
	 * @return Data or null if an error occured
	 */
	public byte[] getPage(String sURL, byte[] cbPost) {
		byte[] buffer = new byte[8 * 1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream(buffer.length);
		String sUserAgent = "";
		String sRequestMethod = "GET";
		long lBuild = 0;
		
		lBuild = Utility.getVersionCode(App.AppContext);
		sUserAgent = "DejaOffice";
		if(lBuild > 0) {
			sUserAgent += "/" + lBuild;
		}
		sUserAgent += " (Android " + App.GetSdkVersion() + ")";
		
		try {
			// if we have data we will need to POST request
			if(cbPost!=null && cbPost.length>0) {
				sRequestMethod = "POST";
			}
			
			HttpURLConnection cn = (HttpURLConnection)(new URL(sURL)).openConnection();
			cn.setRequestMethod(sRequestMethod);
			cn.setDoInput(true);
			
			if(cbPost!=null && cbPost.length>0) {
				cn.setDoOutput(true);
				cn.setRequestProperty("Content-length", Long.toString(cbPost.length));
				cn.setRequestProperty("Content-type", "text/plain");
				cn.setUseCaches(false);
				cn.setDefaultUseCaches(false);
			}
			cn.setRequestProperty("User-Agent", sUserAgent);
			// Only a 10 s read timeout is set. Connecting uses the default connect timeout.
			cn.setReadTimeout(10 * 1000);
			// Request method and headers must be set before connect.
			cn.connect();

			// Write the post data if necessary
			if(cbPost!=null && cbPost.length>0) {
				OutputStream os = cn.getOutputStream();
				os.write(cbPost);
				os.flush();
			}
			
			int iResponseCode = cn.getResponseCode();
			// Only 200 counts as success. Any other status returns null, which fetchPage retries.
			if(iResponseCode == HttpURLConnection.HTTP_OK) {
				int cb;
				DataInputStream dis = new DataInputStream(cn.getInputStream());

				// This reads until read returns -1 at end of stream.
				for(cb = dis.read(buffer); cb >= 0; cb = dis.read(buffer)) {
					baos.write(buffer, 0, cb);
				}
				return baos.toByteArray();
			} else {
				Log.d(TAG, "fetchPage(" + sURL + ") invalid responseCode " + iResponseCode + ", " + cn.getResponseMessage());
			}
		} catch(Exception ex) {
			Log.e(TAG, "fetchPatch()", ex);
		}
		return null;
	}
	
}
