/*
 * Shows a preferences screen where the user picks a length unit, a geolocation timeout and a
 * current-location access setting as radio buttons. It saves the choices locally and, when a
 * nickname exists, posts them to a server on a background task. onCreate restores any saved bundle
 * values and builds the fixed views. onStart restarts a CheckConn thread, clears cached values if
 * the nickname changed, and calls setupScreen to set the buttons and handlers. Save either
 * finishes after a delay or runs PrefUserTask, whose reply picks a toast before the same delayed
 * finish. The button-to-string mapping appears in three methods and must match the checks in
 * setupScreen.
 */
package com.ixsano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;
import org.json.JSONStringer;

public class MyPrefs extends Activity {
	private static final String TAG = "MyPrefs"; 
	/**
	 * Milliseconds, used for both the connect timeout and the read timeout of the POST.
	 */
	private static final int TIME_OUT = 30000;
	private UserTask<String, Void, String> mPrefTask;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in initialize.
	 */
	private static final String STATE_PREF1 = "com.ixsano.logincall.state_pref1";
	private static final String STATE_PREF2 = "com.ixsano.logincall.state_pref2";
	private static final String STATE_PREF3 = "com.ixsano.logincall.state_pref3";
	/**
	 * Current choices ("km"/"mi", "long"/"short", "always"/"check"); a null lengthUnit tells
	 * setupScreen to load the stored preferences.
	 */
	private String lengthUnit = null;
	private String geoLocTime = null;
	private String currLocAccess = null;
	private static final String geoloctime_desc="Geolocate Timeout is the maximum amount of time that will be used to locate your position. In urban areas, you should only need 1 minute or less. In remote locations that require a satellite fix, you may need more than 1 minute to find your position.";
	/**
	 * When non-null, setupScreen casts this to a JSONObject and reads LengthUnits, GeoLocTime and
	 * CurrLocAccess from it, ahead of the fields.
	 */
	Object storeddatatemp = null;
	/**
	 * Nickname seen at the last start; onStart and onResume compare against it to detect a change
	 * of user.
	 */
	String thisNickname = null;
	private final Global myGlobal=new Global();
	private CheckConn cc = null;
	Menu thisMenu = null;
	/**
	 * Whether the long timeout description is showing; updateTimeoutDesc flips it.
	 */
	private boolean showTimeout = false;
	
	ViewAnimator mSwitcher = null;
	Button backButton = null;
	TextView header = null;
 	Button cancelButton = null;
	Button saveButton = null;
	TextView timeoutText = null;
	Button timeoutButton = null;
	Activity thisActivity=null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
   		thisActivity = this;
   		// Captured before onStart runs so its first comparison sees no change.
   		thisNickname = myGlobal.getNickname(thisActivity);
   		initialize(savedInstanceState);
   		setupViews();
   }
	
	@Override
	protected void onStart() {
		super.onStart();
		// Stops the thread from an earlier start so only one CheckConn is left running per
		// activity.
		if(cc !=null ) cc.interrupt();
		cc = new CheckConn(thisActivity, true, "MyPrefs");
		cc.start();
		String checkNickname = myGlobal.getNickname(thisActivity);
		// TextUtils.equals counts two nulls as equal, so staying logged out keeps the cached
		// values, while going from null to a nickname clears them and reloads stored preferences.
		if (!TextUtils.equals(checkNickname, thisNickname)) {
			storeddatatemp = null;
			lengthUnit = null;
			geoLocTime = null;
			currLocAccess = null;
		}
		thisNickname = checkNickname;
			// and set up layout
		setupScreen();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		String checkNickname = myGlobal.getNickname(thisActivity);
		// If the nickname changed while paused, the whole onStart path runs again, including a
		// fresh CheckConn and setupScreen.
		if (!TextUtils.equals(checkNickname, thisNickname)) {
			onStart();
		}
	}
	
	static void show(Activity context) {
        Intent intent = new Intent(context, MyPrefs.class);
        context.startActivity(intent);
    }

    /**
     * Values restored here are non-null, which makes setupScreen skip the stored preferences and
     * show the in-progress choices.
     */
    private void initialize(Bundle savedInstanceState) {    	
    	if (savedInstanceState!=null) {
        	lengthUnit = savedInstanceState.getString(STATE_PREF1);
        	geoLocTime = savedInstanceState.getString(STATE_PREF2);
        	currLocAccess = savedInstanceState.getString(STATE_PREF3);
    	}
	}
    
    private void setupViews() {
		setContentView(R.layout.prefs);
		
		ImageView geogadname = (ImageView) findViewById(R.id.geogadname);
		geogadname.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Explore.show(thisActivity);
				MyPrefs.this.finish();
			}
		});
		
		backButton = (Button)findViewById(R.id.header_left_button);
		backButton.setVisibility(View.VISIBLE);  
		backButton.setText("Back");
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyPrefs.this.finish();
			}
		});
		
		header = (TextView)findViewById(R.id.header_label);
		header.setVisibility(View.VISIBLE);
		header.setText("Preferences");
				
		// what we need to switch between
		mSwitcher = (ViewAnimator)findViewById(R.id.switcher_menu);
		// ViewAnimator animates its first displayed child; setupScreen later advances it to child
		// 1.
		mSwitcher.setAnimateFirstView(true);
	}
	
	private void setupScreen() {
		try {			
			// restore values, either from retained data or from the stored preferences
			if (storeddatatemp !=null) {
				JSONObject temp = (JSONObject)storeddatatemp;
				lengthUnit = temp.getString("LengthUnits");
				geoLocTime = temp.getString("GeoLocTime");
				currLocAccess = temp.getString("CurrLocAccess");
			}
			else if (lengthUnit==null) {
				lengthUnit = myGlobal.getPrefLengthUnit(thisActivity);
				geoLocTime = myGlobal.getPrefGeoLocTime(thisActivity);
				currLocAccess = myGlobal.getPrefCurrLocAccess(thisActivity);
			}
		}
		catch (Exception e1) {
			//leave default
		}
		
		RadioButton radioButton1;
		RadioButton radioButton2;
		RadioButton radioButton3;
		// Resetting here means each setupScreen starts with the description hidden, so the first
		// button press shows it.
		showTimeout = false;
		timeoutText = (TextView)findViewById(R.id.timeout_text);
		timeoutText.setText(R.string.whatisthis_text);
		timeoutButton = (Button)findViewById(R.id.show_timeout);
		timeoutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateTimeoutDesc();
			}
		});
			
		// update radio button if preference exists
		if (lengthUnit!=null && lengthUnit.equals("km")) {
				radioButton1 = (RadioButton) findViewById(R.id.km); radioButton1.setChecked(true);
		}
		else {
				radioButton1 = (RadioButton) findViewById(R.id.mi); radioButton1.setChecked(true);
		}
		if (geoLocTime!=null && geoLocTime.equals("long")) {
				radioButton2 = (RadioButton) findViewById(R.id.five); radioButton2.setChecked(true);
		}
		else {
				radioButton2 = (RadioButton) findViewById(R.id.one); radioButton2.setChecked(true);
		}
		if (currLocAccess!=null && currLocAccess.equals("always")) {
				radioButton3 = (RadioButton) findViewById(R.id.always); radioButton3.setChecked(true);
		}
		else {
			radioButton3 = (RadioButton) findViewById(R.id.never); radioButton3.setChecked(true);
		}
			
		saveButton = (Button)findViewById(R.id.savebutton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					myGlobal.showShortToast(thisActivity, R.string.saving_message);
					
					// An unchecked mi button is read as "km", and the other two groups follow the
					// same either-or rule, so each group is assumed to have exactly two buttons.
					RadioButton radioButton = (RadioButton) findViewById(R.id.mi);
					String lu;
					if (radioButton.isChecked()) lu="mi"; else lu="km";
					radioButton = (RadioButton) findViewById(R.id.one);
					String gt;
					if (radioButton.isChecked()) gt="short"; else gt="long";
					radioButton = (RadioButton) findViewById(R.id.always);
					String cl;
					if (radioButton.isChecked()) cl="always"; else cl="check";
					
					// save in prefs file, for any case
					myGlobal.setPrefLengthUnit(thisActivity,lu);
					myGlobal.setPrefGeoLocTime(thisActivity,gt);
					myGlobal.setPrefCurrLocAccess(thisActivity,cl);
					
					String checkNickname = myGlobal.getNickname(thisActivity);
					// With no nickname there is no server call, and the screen closes after the
					// usual 2 s delay.
					if (checkNickname != null)	{
						String params[]={lu, gt, cl};
				    // now save the preferences on the server for this user (only when logged in)
				    	mPrefTask = new PrefUserTask().execute(params);
					}
					else
					{ FinishMyPrefs(); }
				}
		});
			
		cancelButton = (Button)findViewById(R.id.cancelbutton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					MyPrefs.this.finish();
				}
		});

		// The guard advances only from child 0, so a second onStart does not move past the
		// preferences view.
		if (mSwitcher.getDisplayedChild()<1) mSwitcher.showNext();	
	}
	
    /**
     * Posts finish() to a Handler on the calling thread 2000 ms later, leaving time to read the
     * toast shown just before.
     */
    public void FinishMyPrefs() {
		// delay for two seconds, to read message, before changing state
		Handler handler = new Handler(); 
		handler.postDelayed(new Runnable() { 
		     public void run() { 
	             MyPrefs.this.finish();             
		     } 
		}, 2000); 
	}

    /**
     * Builds a snapshot of the current buttons with the same keys setupScreen reads; returns null
     * if building the JSON fails.
     */
    public Object onRetainNonConfigurationInstance() {
		JSONObject storedata=null;
		RadioButton radioButton = (RadioButton) findViewById(R.id.mi);
		String lu;
		if (radioButton.isChecked()) lu="mi"; else lu="km";
		radioButton = (RadioButton) findViewById(R.id.one);
		String gt;
		if (radioButton.isChecked()) gt="short"; else gt="long";
		radioButton = (RadioButton) findViewById(R.id.always);
		String cl;
		if (radioButton.isChecked()) cl="always"; else cl="check";
	
		try {
			JSONStringer mainstringer = new JSONStringer(); 
			mainstringer.object();
			mainstringer.key("LengthUnits"); mainstringer.value(lu);
			mainstringer.key("GeoLocTime"); mainstringer.value(gt);
			mainstringer.key("CurrLocAccess"); mainstringer.value(cl);
			mainstringer.endObject();
			storedata = new JSONObject(mainstringer.toString());
		}
		catch (Exception e) {
		}			
		return storedata;
	}
	    
	/**
	 * Each call swaps between the full description with a hide label and the short prompt with a
	 * show label.
	 */
	private void updateTimeoutDesc() {
		showTimeout=!showTimeout;
		if (showTimeout==true) {
			timeoutText.setText(geoloctime_desc);
			timeoutButton.setText(R.string.hide_text);
		}
		else {
			timeoutText.setText(R.string.whatisthis_text);
			timeoutButton.setText(R.string.show_text);
		}
 }
	
	/**
	 * A null message is ignored; otherwise it is prefixed and handed to Global.
	 */
	private void reportError(String errorMsg) {
		if (errorMsg!=null) {
			myGlobal.reportError2Ixsano(thisActivity, "Problem in Android.MyPrefs: Error is "+errorMsg);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the buttons, not the fields, so unsaved edits survive recreation of the activity.
		super.onSaveInstanceState(outState);
		RadioButton radioButton = (RadioButton) findViewById(R.id.mi);
		String lu;
		
		if (radioButton.isChecked()) lu="mi"; else lu="km";
		radioButton = (RadioButton) findViewById(R.id.one);
		String gt;
		if (radioButton.isChecked()) gt="short"; else gt="long";
		radioButton = (RadioButton) findViewById(R.id.always);
		String cl;
		if (radioButton.isChecked()) cl="always"; else cl="check";
		
		outState.putString(STATE_PREF1, lu);
		outState.putString(STATE_PREF2, gt);
		outState.putString(STATE_PREF3, cl);
		return;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Interrupts the connection-check thread only while it is still alive.
		if (cc!=null && cc.isAlive() ) cc.interrupt();
		if ((mPrefTask!=null) && (mPrefTask.getStatus() != UserTask.Status.RUNNING)) {
			mPrefTask.cancel(true);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Global fills the menu here and again in onPrepareOptionsMenu each time it is shown.
		myGlobal.populateMenu(this, menu);
		thisMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		myGlobal.populateMenu(this, menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId,final MenuItem item) {
		// The menu stored at creation is passed along with the chosen item.
		myGlobal.performMenuOptions(this, thisMenu, item);
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Runs the POST off the main thread and hands the response text to onPostExecute.
	 */
	private class PrefUserTask extends UserTask<String, Void, String> {
		public String doInBackground(String... params) {
			String URLStr = getString(R.string.saveMyPrefURL);
				
			ArrayList<String> mydata = myGlobal.getCustomerInfo(thisActivity);
				
			// Appends name then value entries, for example "lu" then "km", before getURLParams
			// turns the list into the form body.
			mydata.add("lu");mydata.add(params[0]);
			mydata.add("time");mydata.add(params[1]);
			mydata.add("cl");mydata.add(params[2]);
			mydata.add("res");mydata.add("low");
			
			String URLparams = myGlobal.getURLParams(mydata);
			 
			URL thisUrl;
			OutputStream spout=null;
			HttpURLConnection connection=null;
			String data = null;
			try { 
				thisUrl = new URL(URLStr); 
			     // open a HTTP connection.
				connection = (HttpURLConnection) thisUrl.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setConnectTimeout(TIME_OUT);
				connection.setReadTimeout(TIME_OUT);
				final String userAgent = "IxsanoAndroid";
				connection.setRequestProperty("User-Agent", userAgent);
				// The connection is opened before the body is written; the output stream is closed
				// in finally even if writing throws.
				connection.connect();
				
		 	    // An empty parameter string sends no body at all.
		 	    if (URLparams.length()>0) {
		 	       try {
		 	    	  spout = connection.getOutputStream();
		 	          OutputStreamWriter out = new OutputStreamWriter(spout);
		 	          out.write(URLparams);
		 	          out.flush();
		 	          out.close();
		 	        } finally {
		 	          if (spout != null) spout.close();
		 	        }
		 	       }
				InputStream spin=null;
				// Lines are joined without separators, so a reply of "PrefsOK" followed by a
				// newline still compares equal.
				StringBuffer datain = new StringBuffer();
		 	    try {
		 	       spin = connection.getInputStream();
		 	       if (spin != null) {
		 	          BufferedReader in = new BufferedReader(new InputStreamReader(spin));
		 	          String line = null;
		 	          while ((line = in.readLine()) != null) {
		 	        	  datain.append(line);  // to help check what we received
		 	          }
		 	       }
			 	   data =  datain.toString();
		 	    } finally {
		 	       if (spin != null) spin.close();
		 	    }				
			}
			catch (IOException e) {
				reportError("Problem in Android.MyPrefs.IOException: Could not send user prefs for "+URLparams+". Message is "+e.getMessage());
			}
			catch (Exception e) {
				reportError("Problem in Android.MyPrefs.Exception: Could not send user prefs for "+URLparams+". Message is "+e.getMessage());
			}
			finally {
				// If the URL is malformed, connection is still null; the NullPointerException is
				// caught here, reported, and null is returned.
				try {
					connection.disconnect();
				}
				catch (Exception e) {
					reportError("Problem in Android.MyPrefs.Exception: Exception while closing streams for ProcessPrefs URL is "+URLparams+". Message is "+e.getMessage());
					return null;
				}
			}
		  	return data;
		}

		@Override
		public void onPostExecute(String data) {
			// Only the exact reply "PrefsOK" counts as success; null or any other text shows the
			// error toast, and both paths close the screen after 2 s.
			if ((data!=null) && (data.equals("PrefsOK")))
					reportPrefAccepted();
		    else
			        displayPrefError();
		}
   	}
	
	/**
	 * Shows a centred toast with an icon, then schedules the delayed finish.
	 */
	private void reportPrefAccepted() {
		myGlobal.showShortToastCenter(thisActivity, R.string.pref_received_message, R.drawable.ok);
		FinishMyPrefs();
		return;
	}
	
	/**
	 * A long toast gives more time to read the failure message before the same 2 s close.
	 */
	private void displayPrefError() {
		myGlobal.showLongToast(thisActivity, R.string.problem_pref_message);
		FinishMyPrefs();
		return;
	}
}
