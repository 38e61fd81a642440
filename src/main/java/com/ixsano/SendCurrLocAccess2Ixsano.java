/*
 * Sends the location-access preference to the server on a background thread. `run` builds a
 * name/value list from the customer info plus the `cl` pair and turns it into a request body. It
 * POSTs that body as a form, then reads the response to the end. Every failure, including one
 * while disconnecting, becomes a message passed to `reportError` instead of escaping the thread.
 */
package com.ixsano;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Background thread that POSTs cl=always with the customer info to saveMyPrefURL; failures are
 * reported through reportError2Ixsano and never thrown.
 */
public class SendCurrLocAccess2Ixsano extends Thread {

	private static final String TAG = "SendCurrLocAccess2Geogad";
	/**
	 * In milliseconds; used for both the connect and the read timeout, so each phase can wait up
	 * to 30 seconds.
	 */
	private static final int TIME_OUT = 30000;
	
	private Activity thisActivity = null;
	
	public SendCurrLocAccess2Ixsano(Activity activity) {
		thisActivity = activity;
	}
	
	/**
	 * A null message is dropped silently; each report builds its own `Global` instance.
	 */
	private void reportError(String errorMsg) {
		if (errorMsg != null) {
			Global myGlobal = new Global();
			myGlobal.reportError2Ixsano(thisActivity, "Problem in Android.SendCurrLocAccess2Ixsano: Error is " + errorMsg);
		}
	}
	
	public void run() {
		
		String URLStr = thisActivity.getString(R.string.saveMyPrefURL);
		Global myGlobal = new Global();
		// The customer info list is extended in place with the `cl`/`always` pair, so the
		// preference goes out together with the customer fields.
		ArrayList<String> mydata = myGlobal.getCustomerInfo(thisActivity);
		mydata.add("cl");
		mydata.add("always");
		String URLparams = myGlobal.getURLParams(mydata);
		
		HttpURLConnection httpConnection = null;

		try {
			URL thisUrl = new URL(URLStr);
			httpConnection = (HttpURLConnection)thisUrl.openConnection();
			httpConnection.setRequestMethod("POST");
			httpConnection.setDoInput(true);
       		httpConnection.setDoOutput(true);
       		httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
       		httpConnection.setConnectTimeout(TIME_OUT);
       		httpConnection.setReadTimeout(TIME_OUT);
       		httpConnection.setRequestProperty("User-Agent", "IxsanoAndroid");
       		
       		httpConnection.connect();
       		
       		// The body is written only when the encoded parameters are non-empty; otherwise the
       		// POST carries no body.
       		if (URLparams.length() > 0) {
       			OutputStream out = null;
       			try {
	        		out = httpConnection.getOutputStream();
	        		OutputStreamWriter osw = new OutputStreamWriter(out);
	        		osw.write(URLparams);
	        		osw.flush();
	        		osw.close();
       			}
       			finally {
	        		if (out != null) {
	        			out.close();
	        		}
       			}
       		}
       		
       		InputStream in = null;
    		// Lines are appended without separators, so a multi-line response becomes one string;
    		// nothing reads it after the loop.
    		StringBuffer datain = new StringBuffer();
    		
    		try {
	    		in = httpConnection.getInputStream();
	    		
	    		if( in != null ) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					    
					String string;
					while( (string = reader.readLine()) != null) {
						datain.append(string);
					}
				}
    		}
    		finally {
	    		// Runs whether or not reading failed, so the input stream is closed before
	    		// `disconnect` in the outer `finally`.
	    		if (in != null) {
	    			in.close();
	    			in = null;
	    		}
    		}
			
		}		
		catch (IOException e) {
			
			// Each error message includes the encoded parameters, so the report shows which
			// request failed.
			String errorMsg = "Problem in Android.SendCurrLocAccess2Ixsano.IOException: " + 
					"Could not send user prefs for " + URLparams + ". Message is " + e.getMessage();
			reportError(errorMsg);
		}
		catch (Exception e) {
			String errorMsg = "Problem in Android.SendCurrLocAccess2Ixsano.Exception: " + 
			"Could not send user prefs for " + URLparams + ". Message is " + e.getMessage();
			reportError(errorMsg);			
		}
		finally {
			
			try {
				// If the `URL` could not be built, `httpConnection` is still null here and the
				// exception from this call is caught and reported below.
				httpConnection.disconnect();
			} catch (Exception e2) {
				String errorMsg = "Problem in Android.SendCurrLocAccess2Ixsano.Exception: " + 
				"Exception while closing streams for ProcessPrefs URL is " + URLparams + ". Message is " + e2.getMessage();
				reportError(errorMsg);
			}
		}
		
	}	
	
	
 }
