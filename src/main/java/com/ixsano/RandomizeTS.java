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
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a random tour stop picked from the nearby tour stops.
 *
 * @see android.app.Activity
 */
public class RandomizeTS extends Activity {
    
	private static final String TAG = "RandomizeTS"; 
	/**
	 * Bundle key for the fetched JSON text; initialize reads it back and onSaveInstanceState
	 * writes it.
	 */
	private static final String STATE_INFO = "com.ixsano.tourstops.state_infoIxsano";
	
	private String infoIxsano = null;
	private String backActivity = "Explore";
	private Global myGlobal = new Global();
	private CheckConn cc = null;
	
	//Threads 
	final Handler mHandler = new Handler();
	final Handler mSetupHandler = new Handler();
	
	Thread t = null;
	
    int thisCustID = -1;
    String thisNickname = null;
    String thisSessionID = null;
    String thisLU = null;
    /**
     * -99999999 is the "not set" sentinel, the same value onStart compares the stored latitude
     * against.
     */
    int lat = -99999999;
    int lng = -99999999;
    
    Menu thisMenu = null;
    Activity thisActivity = null;
    Button backButton = null;
    TextView search_box = null;
    TextView header_label = null;
    
	// switcher
	ViewAnimator mSwitcher = null;
	
	//user interface control variables
	boolean isInputsChanged = false;
		
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //user interface control variables
        thisActivity = this;
        thisNickname = myGlobal.getNickname(thisActivity);
        thisLU = myGlobal.getPrefLengthUnit(thisActivity);
        
        // initialize always returns true here; a false result would open the error activity and
        // close this one.
        if (!initialize(savedInstanceState)) {
        	myGlobal.go2NextActivity(thisActivity, getString(R.string.error_activity));
        	finish();
        }
        else
        	setupViews();
    }

    /*
     *  Starts the connection check, then asks for the location or loads the tour stop data.
     */
    protected void onStart() {
    	super.onStart();
    	
    	// onStart can run more than once (onResume calls it), so the previous connection check is
    	// interrupted before a new one starts.
    	if (cc != null) {
    		cc.interrupt();
    	}
    	
    	cc = new CheckConn(thisActivity, true, TAG);
    	cc.start();

    	//Check if location has been set.
    	if (myGlobal.getLat(thisActivity) <= -99999999) {
    		myGlobal.showCurrLocAccess(thisActivity, TAG, true, -1, backActivity, -1, -1, -1);
    	}
    	else { //Check if there are any new inputs since last time. If yes, update inputs and reset infoIxsano
    	
	    	//Do one last check of the "Retain" state to see if there is an updated set of data		
	        infoIxsano = (String)getLastNonConfigurationInstance();
	        
	        String checkNickname = myGlobal.getNickname(thisActivity);
	        String checkLU = myGlobal.getPrefLengthUnit(thisActivity);
	        
	        // A changed nickname or length unit invalidates the cached data and rebuilds the
	        // views, so the next fetch uses the current preferences.
	        if ((!TextUtils.equals(checkNickname, thisNickname)) || (!TextUtils.equals(checkLU, thisLU))) {
	        	infoIxsano = null;
	        	isInputsChanged = true;
	        	setupViews();
	        }
	        thisNickname = checkNickname;
	        thisLU = checkLU;
	        
	        if (infoIxsano == null) {
	        	getExploreData(); //start thread to get data from Ixsano
	        }
	        else {
	        	// Cached data still goes through mHandler, so sortReturnedData runs on the UI
	        	// thread by the same path as a fresh fetch.
	        	Thread t = new Thread() {
	        		public void run() {
	        			mHandler.post(mUpdateResults);
	        		}
	        	};
	        
	        	t.start();
	        }
        
	    }
    }
    
    /*
     *  Called when the activity comes back to the foreground
     */
    protected void onResume() {
    	super.onResume();
    	String checkNickname = myGlobal.getNickname(thisActivity);
        String checkLU = myGlobal.getPrefLengthUnit(thisActivity);
        
        // Preferences changed while the activity was in the background trigger the same reload as
        // onStart.
        if ((!TextUtils.equals(checkNickname, thisNickname)) || (!TextUtils.equals(checkLU, thisLU))) {
        	onStart();
        }
    	
    }
    
    /**
     * Show RandomizeTS activity
     * @param context The caller activity
     */
    static void show(Activity context) {
        Intent intent = new Intent(context, RandomizeTS.class);
        context.startActivity(intent);
    }
    
    /**
     * Restores the JSON saved by onSaveInstanceState; the bundle is null on a first launch.
     */
    private boolean initialize(Bundle savedInstanceState) {
    	if (savedInstanceState != null) {
    		infoIxsano = savedInstanceState.getString(STATE_INFO);
    	}
    	return true;
    }
   
    private void setupViews() {
    	setContentView(R.layout.major_list);

        // top title banner image
		ImageView geogadname = (ImageView)findViewById(R.id.geogadname); 
		// The banner returns to Explore and closes this screen.
		geogadname.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Explore.show(thisActivity);
				finish();
			}

        });

		//define left button
		backButton = (Button)findViewById(R.id.header_left_button);
		backButton.setVisibility(View.VISIBLE);
		if (backActivity != null) backButton.setText(backActivity);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		header_label = (TextView)findViewById(R.id.header_label);
		header_label.setVisibility(View.VISIBLE);
		header_label.setText("Tour Stops");
		
		//search box is hidden here
		search_box = (TextView)findViewById(R.id.search_box);
		search_box.setVisibility(View.GONE);
		
		//switcher
		mSwitcher = (ViewAnimator)findViewById(R.id.switcher_menu);
		mSwitcher.setAnimateFirstView(true);
    }
    
    /**
     * Report network error
     */
    private void go2NetworkError() {
    	myGlobal.go2NextActivity(thisActivity, getString(R.string.networkerror_activity));
    }
    
    private void getExploreData() {
    	// The network call runs off the UI thread; infoIxsano is set from this thread and then
    	// handed to the UI thread through mHandler.
    	t = new Thread() {
    		
    		public void run() {
    			
    			ArrayList<String> mydata = myGlobal.getCustomerInfo(thisActivity);
    			// Adds two name/value pairs to the customer info list before it is turned into URL
    			// parameters.
    			mydata.add("cp");
    			mydata.add("1");
    			mydata.add("sp");
    			mydata.add("TourStops");
    			
    			String params = myGlobal.getURLParams(mydata);
        		String URLString = getString(R.string.exploreURL);
        		
        		// With null params the bare URL is requested, without a "?".
        		if (params != null) URLString = new StringBuilder(URLString).append("?").append(params).toString();
    			
    			infoIxsano = myGlobal.getDataFromIxsano(URLString);
    			
    			// onDestroy interrupts this thread, and this check stops a finished fetch from
    			// posting to a destroyed activity.
    			if (!isInterrupted()) {
    				mHandler.post(mUpdateResults);
    			}
    			
    		}
    	};
    	
    	t.start();
    }
    
    private void sortReturnedData() {
    	if (infoIxsano == null || infoIxsano.length() <= 10) mHandler.post(mUpdate);
    	if (infoIxsano != null) {
    		// A response of 10 characters or fewer is treated as no data: mUpdate opens the
    		// network error screen.
    		if (infoIxsano.length() > 10) {
    			
    			try {
    				// Expects {"NearbyTourStops":{"Results":[...]}}; a missing key or malformed
    				// text throws JSONException and takes the error path.
    				JSONArray returnedTS = new JSONObject(infoIxsano).getJSONObject("NearbyTourStops").getJSONArray("Results");
    				
    				int TourStopID;
    				
    				int numTS = returnedTS.length();
    				
    				// With an empty result list, nothing is opened and the activity stays on its
    				// empty screen.
    				if (numTS > 0) {
	    				Random rand = new Random();
	    				//Get a random stop from closest 10
	    				if (numTS > 10) numTS = 10;
	    				// Picks among the first 10 entries at most; with 25 results the index is 0
	    				// to 9, and with 3 results it is 0 to 2.
	    				int i = rand.nextInt(numTS);
	    				    				
	    				// A result without TourStopID passes -1 to TourStop.show.
	    				TourStopID = returnedTS.getJSONObject(i).optInt("TourStopID", -1);
	    				
	    				//opens the random tour stop
	    				TourStop.show(thisActivity, TourStopID, -1, -1, backActivity, null);

	    				
	    				// Finishing here means Back from the tour stop skips this screen.
	    				finish();
    				}
    			}
    			catch (JSONException je) {
    				String msg = "Problem parsing JSON data in RandomizeTS. JSONException is " + je.getMessage();
    				myGlobal.reportError2Ixsano(thisActivity, msg);
    				go2NetworkError();
    				finish();
    				return;
    			}
    			
    			
    			// Reached only after successful parsing, because the catch block returns.
    			isInputsChanged = false;
    		}
    	}
    }
        
    /**
     * Saves the fetched data with the instance state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // infoIxsano may still be null if no fetch has finished.
        outState.putString(STATE_INFO, infoIxsano);
    }

    /**
     * Keeps the fetched data across configuration changes such as orientation changes
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Returned by getLastNonConfigurationInstance in onStart after the activity is recreated.
    	return infoIxsano;
    }

    /*
     * Destroy the thread when activity is destroyed
     */
    protected void onDestroy() {
    	super.onDestroy();
    	
    	//kill checkconn thread
    	if ((cc != null) && (cc.isAlive())) cc.interrupt();
    	
    	//stop thread if running
    	if ((t != null) && (t.isAlive())) t.interrupt();
    	
    	if (mHandler != null) mHandler.removeCallbacks(mUpdate);
    	if (mHandler != null) mHandler.removeCallbacks(mUpdateResults);
	}
    
    /**
     * handle top menu 
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	myGlobal.populateMenu(thisActivity, menu);
    	// Kept for performMenuOptions, which receives the menu when an item is selected.
    	thisMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		myGlobal.populateMenu(thisActivity, menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		myGlobal.performMenuOptions(thisActivity, thisMenu, item);
		return super.onMenuItemSelected(featureId, item);
	}
    
    /*
     * Create runnable for posting
     */
    final Runnable mUpdate = new Runnable() {
        public void run() {
        	// Removing itself drops any further copies still queued before the network error
        	// screen opens.
        	mHandler.removeCallbacks(mUpdate);
        	go2NetworkError();
        }
    };
    
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
        	sortReturnedData(); 
        }
    };
	
}
