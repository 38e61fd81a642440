/*
 * Checks connectivity on a background thread and reports a failure to the user. run asks
 * isNetworkActive; a false result with no interrupt shows the no-connection error and, if
 * requested, finishes the calling activity. isNetworkActive first asks ConnectivityManager for an
 * active, available network and only then calls checkConn2Ixsano, which posts the customer data to
 * the server and succeeds only on HTTP 200 with the body "OK".
 */
package com.ixsano;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class CheckConn extends Thread {

	private static final String TAG = "CheckConn";
	/**
	 * Used for both the connect and the read limit.
	 */
	private static final int CHECK_CONN_TIMEOUT = 5000;						// in milliseconds
	private static final String no_connection_message = "There is no network connection right now.";
	Activity thisActivity = null;
	boolean finishActivity = false;
	String callingActivity = null;
	long startTime = 0l;
	boolean isTesting = false;
	
	/**
	 * endActivity decides whether a failed check finishes myActivity. activityTAG, when not null,
	 * is sent to the server under the key "ca".
	 */
	CheckConn(Activity myActivity, boolean endActivity, String activityTAG) {
		thisActivity = myActivity;
		finishActivity = endActivity;
		callingActivity = activityTAG;
		startTime = System.currentTimeMillis();
	}
	
	public void run() {
		// Interruption is tested after the network check, so an interrupt that arrives during the
		// check still suppresses the error.
		if (isNetworkActive(thisActivity)==false && (!isInterrupted())) {
			Error.show(thisActivity, no_connection_message);
			if (finishActivity) thisActivity.finish();
		}
	}
	public boolean isNetworkActive(Activity activity) {
	    ConnectivityManager cm = (ConnectivityManager)
	            activity.getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    // A missing network returns false without contacting the server.
	    if (activeNetwork == null)
	    	return false;	    	
	    else if (!activeNetwork.isAvailable())
	    	return activeNetwork.isAvailable();
	    else
	    	return checkConn2Ixsano();
	}

	public boolean checkConn2Ixsano() {
		// Posts the customer info to the server's CheckConn service and
		// expects "OK" back.
		Global myGlobal = new Global();
		// Entries are appended as key then value, and getURLParams turns the list into the request
		// body.
		ArrayList<String> mydata = null;
		// When testing, the customer data is replaced by the single pair testing=true.
		if (isTesting) {
			mydata = new ArrayList<String>();
			mydata.add("testing");
			mydata.add("true");
		}
		else {
			mydata = myGlobal.getCustomerInfo(thisActivity);
			if (callingActivity != null) {
				mydata.add("ca");
				mydata.add(callingActivity);
			}
		}	
		String URLparams = myGlobal.getURLParams(mydata);		
		
		URL url;		
		try {
			url = new URL("https://www.tourservice.example/app/CheckConn");
			HttpURLConnection hConnect = (HttpURLConnection) url.openConnection();
			hConnect.setRequestMethod("POST");
			hConnect.setDoInput(true);
			hConnect.setDoOutput(true);
			hConnect.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			hConnect.setConnectTimeout(CHECK_CONN_TIMEOUT);
			hConnect.setReadTimeout(CHECK_CONN_TIMEOUT);
			hConnect.setRequestProperty("User-Agent","IxsanoAndroid");
			
			hConnect.connect();
									
			// With empty parameters no body is written.
			if (URLparams.length() > 0) {
				OutputStream out = null;				
				try {
					out = hConnect.getOutputStream();
					OutputStreamWriter writer = new OutputStreamWriter(out);
					writer.write(URLparams);
					writer.flush();
					writer.close();
				} 
				finally {
					if (out !=null) {
						out.close();
					}
				}
			}			
								
			// Any status other than 200 counts as no connection.
			int serverResponseCode = hConnect.getResponseCode();
			if (serverResponseCode != HttpURLConnection.HTTP_OK) 
				return false;			
			InputStream in = null;
			String data;
			StringBuffer datain = new StringBuffer();
			try {
				in = hConnect.getInputStream();
				if (in != null) {
					BufferedReader r = 
							new BufferedReader(new InputStreamReader(in));
					String str;
            		// Lines are joined without separators, so a body of "OK" followed by a newline
            		// still matches, while any other text fails.
            		while ((str = r.readLine()) != null) 
            			datain.append(str); 
				}
				data = datain.toString();
			} finally {
				if (in!=null) {
					in.close();
				}
			}

			if (data == null) 
				return false;
			else if (data.equals("OK"))
				return true;
			else return false;
		} catch (IOException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}
}
