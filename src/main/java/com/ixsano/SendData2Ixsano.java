/*
 * POSTs a request body to a URL on a background thread. The body is fixed in the constructor,
 * either encoded from a name/value list by `Global` or joined from trimmed varargs pairs. `run`
 * records its start time, sends the body and reads the response. Any exception is swallowed.
 */
package com.ixsano;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class SendData2Ixsano extends Thread {

	private static final String TAG = "SendData2Geogad";
	private static final int TIMEOUT = 30000;
	
	/**
	 * Set to the wall-clock time when `run` begins.
	 */
	long startTime = 0;
	String URLLink = null;
	String URLparams = null;

	
	
	public SendData2Ixsano(String urlLink, ArrayList<String> params) {
		
		URLLink = urlLink;
		Global myGlobal = new Global();
		URLparams = myGlobal.getURLParams(params);
		
	}
	
	/**
	 * @param params the URL followed by name and value pairs
	 */	
	public SendData2Ixsano(String... params) {

		// `params[0]` is the URL, and later entries alternate name, value. For ("u", "a", " 1 ",
		// "b", "2"), `max` is 5: i=1 gives "a=1&", and i=3 meets `i >= max - 2` and gives "b=2".
		int max = params.length;
		URLLink = params[0];
		
		/*
		 * Combine the name & value pairs
		 */
		StringBuffer urlParams = new StringBuffer();
		for (int i = 1; i < max; i=i+2) {
			// Only the final pair is written without a trailing ampersand.
			if (i >= (max - 2)) {
				urlParams.append(params[i].trim()).append("=").append(params[i + 1].trim());
				
			}
			else {
				urlParams.append(params[i].trim()).append("=").append(params[i + 1].trim()).append("&");
				
			}
		}

		// With only a URL passed, the buffer stays empty and `URLparams` stays null, so `run`
		// sends no body.
		if (urlParams.length() > 1) URLparams = urlParams.toString();
		
	}
	
	public void run() {

		startTime = System.currentTimeMillis();


		try {
			URL url = new URL(URLLink);
			HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();

			httpConnection.setRequestMethod("POST");
			httpConnection.setDoInput(true);
       		httpConnection.setDoOutput(true);
       		httpConnection.setReadTimeout(TIMEOUT);
    		httpConnection.setConnectTimeout(TIMEOUT);
    		httpConnection.setRequestProperty("Content-Type","text/xml");
       		
       		// Covers both constructors: null from the varargs path and empty from encoding.
       		if (URLparams != null && URLparams.length() > 0) {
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
    		StringBuffer datain = new StringBuffer();
    		
    		try {
	    		in = httpConnection.getInputStream();
	    		
	    		if( in != null ) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					    
					String string = null;
					while( (string = reader.readLine()) != null) {
						datain.append(string);
					}
				}
    		}
    		finally {
	    		if (in != null) {
	    			in.close();
	    			in = null;
	    		}
    		}
			
		}
		catch (IOException ioe) {
			// ignored
		}
		catch (Exception e1) {
			// ignored
		}
		
	}	
	
	
}
