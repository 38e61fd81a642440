/*
 * Downloads the body of one URL in the background and returns it to the starting activity as its
 * result. onCreate reads the URL from an intent extra and runs DataUserTask. That task uses
 * 30-second connect and read timeouts and reads the response into memory. onPostExecute then hands
 * the text to bundleDataAndReturn. A missing URL or an IOException gives null, so the caller still
 * gets RESULT_OK, but with no "Data" extra. onDestroy cancels the task if it is still running.
 */
package com.ixsano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class GetIxsanoData extends Activity {
	private static final String EXTRA_URLLINK = "URLString";
	private UserTask<String, Void, String> mDataTask;
	private final int TIME_OUT = 30000;   // 30 seconds 
	Bundle extras;
	Activity thisActivity = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisActivity = this;
		extras = getIntent().getExtras();
		String urlLink = null;
		// With no extra, urlLink stays null and doInBackground returns null without opening any
		// connection.
		if (extras != null && extras.containsKey(EXTRA_URLLINK)) urlLink = extras.getString(EXTRA_URLLINK);
		mDataTask = new DataUserTask().execute(urlLink);
	}

	private void bundleDataAndReturn(String data) {
		Intent resultIntent = new Intent();
		// A null result leaves out the "Data" extra, so callers must test for it and not rely on
		// the result code.
		if (data != null)  resultIntent.putExtra("Data", data);
		setResult(RESULT_OK,resultIntent);
		finish();
	}

	private void reportError(String errorMsg) {
		if (errorMsg != null) { 
			Global myGlobal = new Global();
			myGlobal.reportError2Ixsano(thisActivity, "Problem in Android.GetIxsanoData: Error is " + errorMsg);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling only in the RUNNING state skips tasks that have already finished.
		if (mDataTask != null && mDataTask.getStatus() == UserTask.Status.RUNNING) mDataTask.cancel(true);
	}

	private class DataUserTask extends UserTask<String,Void,String> {

		@Override
		public String doInBackground(String...link) {    // downloads the content of the given link
			String result = null;
			String urlLink = link[0];
			if (urlLink == null) {
				result = null;
			} else {
				InputStream in = null;
				try {
			        URL url = new URL(urlLink);
			        URLConnection urlc = url.openConnection();
			        urlc.setConnectTimeout(TIME_OUT);
			        urlc.setReadTimeout(TIME_OUT);
			        urlc.setRequestProperty("User-Agent","IxsanoAndroid");
			        urlc.connect();
			        in = urlc.getInputStream();
			        // read the response
		            ByteArrayOutputStream bos = new ByteArrayOutputStream();   // read bytes block by block and write
		            byte[] buffer = new byte[1024];
		            int len;
		            // read() may fill less than the 1024-byte buffer, so only len bytes are
		            // written, and -1 ends the loop.
		            while ((len = in.read(buffer)) != -1) {
		                bos.write(buffer, 0, len);
		            }
		            bos.flush();
		            bos.close();
		            in.close();
		            // Decodes the bytes with the platform default charset.
		            result = new String(bos.toByteArray());    // this is what is returned
				} catch (IOException e) {
					// The message is sent to Global from the background thread, and the caller
					// then receives null.
					reportError("IOException: " + e.getMessage());
					result = null;
				} finally {
					try {
						// Closes the stream when an exception skipped the close inside the try
						// block.
						if (in != null) in.close();
					} catch (IOException e) {
					}
				}
			}
			
			return result;
		}

		@Override
		public void onPostExecute(String data) { 
			bundleDataAndReturn(data);
			
		}
	}

}
