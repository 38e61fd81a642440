package com.ixsano;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the signed-in user's purchased tours one page at a time, using JSON from the Ixsano
 * server. The mSwitcher child 0 is the loading screen and child 1 holds the results.
 */
public class MyT extends Activity {
	public static final double MILLION = 1000000.0;
	private static final String TAG = "MyT";
    private static final int TIME_OUT = 30000;	            // Milliseconds to wait for slow connections from Ixsano. 30 sec = 30,000 msec.

	// Keys for the intent extras and the saved instance state
	private static final String EXTRA_PAGENUM = "com.ixsano.myt.pageNum";
	private static final String STATE_PAGENUM = "com.ixsano.myt.state_pageNum";
	private static final String STATE_INFO = "com.ixsano.myt.state_infoIxsano";
	
	private static final int pageLength = 20;			    // number of infoIxsano objects to place on one screen
	private String infoIxsano = null;						// JSON data from Ixsano server
	private TourStopsStoredData storeddata = null;
	private String backActivity = "Account";
	private String forwardActivity = "My Tours";
	private int pageNum = 1;
	private int totalCount = 0;
	private int offset = 0;

	// Used in all activities
	private Global myGlobal = new Global();
	private CheckConn cc = null;

	final Handler mHandler = new Handler();
	Thread t = null;
	
	int thisCustID = -1;
	String thisNickname = null;
	String thisLU = null;
    String thisSessionID = null;

	boolean prettyScreen = false;
	boolean timerDisplay = false;
	Menu thisMenu = null;
	Activity thisActivity = null;
	LayoutInflater li = null;
	List<IxsanoInfo> ts = null;
	DisplayIxsanoInfoAdapter adapter = null;
	Button backButton = null;
	TextView search_box = null;
	TextView header_label = null;
	TextView menu_back = null;
	TextView menu_separator = null;
	TextView menu_next = null;
	ViewAnimator mSwitcher = null;
	private UserTask<Void, Void, String> mAccountTask;		

	boolean isInputsChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        thisActivity = this;
        
        // Get the user's nickname and length unit preferences.
        thisNickname = myGlobal.getNickname(thisActivity);
        thisLU = myGlobal.getPrefLengthUnit(thisActivity);

        // With no nickname, the login screen is shown and this activity finishes before any views
        // are built.
        if (thisNickname == null) {
        	LoginCall.show(thisActivity, "MyT");
    		finish();
        } else {
			initialize(savedInstanceState);
			setupViews();
		}
	}
	
    @Override
	protected void onStart() {
		super.onStart();
		
        String checkNickname = myGlobal.getNickname(thisActivity);

        if (checkNickname == null) {
        	LoginCall.show(thisActivity, "MyT");
    		finish();
        } else {
            
    		// Any earlier connection checker is interrupted before a new one starts, so each start
    		// leaves only one running.
    		if (cc != null) {cc.interrupt();}
            cc = new CheckConn(thisActivity, true, "MyT");
            cc.start();

            // If this is first button/thread to happen after going to background or after onCreate,
            // start the request to Ixsano
            
    		if (myGlobal.getLat(thisActivity) <= -99999999) {
    			// Lat indicates no location is available. LatLng must be validated later.
    			myGlobal.showCurrLocAccess(thisActivity, "MyT", true, -1, backActivity, -1, -1, -1);
    			
    		} else {
    		
    		    // Get data, whether from Ixsano or local storage.
        		storeddata = (TourStopsStoredData) getLastNonConfigurationInstance();
        		
    		    // Check to see if preferences have changed since last time this activity ran.
    		    String checkLU = myGlobal.getPrefLengthUnit(thisActivity);
    		    if (!TextUtils.equals(checkNickname, thisNickname) || !TextUtils.equals(checkLU, thisLU)) {
    		    	// Preferences have changed. Reset so that recent renderings are not displayed.
    		    	ts = null;
    		        infoIxsano = null;
    				storeddata = null;
    				// Keeps onRetainNonConfigurationInstance from handing the discarded list to a
    				// recreated instance. sortReturnedData clears the flag once new data is shown.
    				isInputsChanged = true;
    				setupViews();
    		    }
    		    
    		    // Stored after the comparison so the next onStart compares against the values seen
    		    // now.
    		    thisNickname = checkNickname;
    		    thisLU = checkLU;

    		    if (infoIxsano == null && storeddata == null) {
					// Regular onStart call in the standard case, so go to Ixsano
					mSwitcher.setDisplayedChild(0); //child view 0 = loading screen
					// A new task is needed each time, as a task only executes once.
					mAccountTask = new AccountDataUserTask().execute();
	
    		    } else if (storeddata != null) {
    		    	// No need to check to see if preferences have changed, which would request new data be filled into storeddata, since this data is only stored
    		    	// when portrait mode changes to landscape or vice versa.
        		    // However, pageNum may have changed and new data will be needed.
					int thisPageNum = storeddata.pageNum;
					// storeddata.pageNum belongs to the previous instance, while pageNum comes
					// from this intent or saved state. A mismatch means the retained list is for
					// another page.
					if (thisPageNum != pageNum) {
						// get new data
						mSwitcher.setDisplayedChild(0); //child view 0 = loading screen
						mAccountTask = new AccountDataUserTask().execute();
					} else {
				    	// Resume by displaying the data
					    DisplayData(null);	    
					}
    		    } else if (ts == null) {
    		    	// Restored from saved state with no retained data: the saved reply is displayed.
    		    	mHandler.post(mUpdateResults);
    		    }
    		}
        }
	}

    /**
     * Page numbers start at 1. The new instance reads the page from EXTRA_PAGENUM in initialize.
     */
    static void show(Activity activity, int thisPageNum) {
        Intent intent = new Intent(activity, MyT.class);

        intent.putExtra(EXTRA_PAGENUM, thisPageNum);
        activity.startActivity(intent);
    } 

    static void show(Activity activity) {
        show(activity, 1);
    } 

    /**
     * Saved state takes precedence over the intent. With neither, pageNum keeps its default of 1.
     */
    private void initialize(Bundle state) {
        if (state != null) {
        	// Recreate from a previous state (may have rotated screen)
         	pageNum = state.getInt(STATE_PAGENUM);
        	infoIxsano = state.getString(STATE_INFO);

        } else {

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
             	pageNum = extras.containsKey(EXTRA_PAGENUM)
                       ? extras.getInt(EXTRA_PAGENUM)
                       : 1;
            }

        }

    }

	/**
	 * Called again after a preference or configuration change, so every view reference is looked
	 * up anew from the newly inflated layout.
	 */
	private void setupViews(){
	    setContentView(R.layout.account_major_list);
		
        // Set listener for the ixsaNo image in the upper left corner to go to Explore activity
        ImageView geogadname = (ImageView) findViewById(R.id.geogadname); 
        geogadname.setOnClickListener(new View.OnClickListener() { 
        public void onClick(View view) { 
            Explore.show(thisActivity); 
            finish();
           }
        });
        
        // Set listener for the back button to go back to the Account screen activity
        backButton = (Button) findViewById(R.id.header_left_button);
        backButton.setVisibility(View.VISIBLE); 
        backButton.setText(backActivity);
        backButton.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View view) {            	

        	    finish();
           }
        });

        // Set the header label
        header_label = (TextView) findViewById(R.id.header_label);
        header_label.setVisibility(View.VISIBLE); 
        header_label.setText("Purchased Tours");
                
	    mSwitcher = (ViewAnimator) findViewById(R.id.switcher_menu);
		mSwitcher.setAnimateFirstView(true);
	    
	}
	
	/**
	 * Input that is null or one character long leaves the current infoIxsano in place. The worker
	 * thread only posts mUpdateResults to mHandler, so sortReturnedData runs on the thread that
	 * created mHandler, not on the worker.
	 */
	private void DisplayData(String returnedData) {
		
    	if (returnedData != null && returnedData.length() > 1) {
    		// Ixsano was just requested. Use new data.
    		infoIxsano = returnedData;
    	}	

		// Call for the parsing of the information to begin.
		Thread t = new Thread() {
			
            public void run() {
                mHandler.post(mUpdateResults);
            }
        };
        t.start();

        
	}
	
	private void reportError (String errorMsg) {
        // Inform Ixsano that there is a problem
        if (errorMsg != null) {
        	
            myGlobal.reportError2Ixsano(thisActivity, "Problem in Android."+ TAG +": Error is "+ errorMsg);
            
        }
  	}
	
	private void go2NetworkError () {
        // Go to the NetworkError activity
        myGlobal.go2NextActivity(thisActivity,getString(R.string.networkerror_activity));             		
	}

    /**
     * Appends the page parameter pair to the customer info; on page 3 it adds "cp" then "3". A
     * null or empty list comes back as null.
     */
    private ArrayList<String> addActivityInfo(ArrayList<String> data) {

        if (data != null && data.size() >= 1) {
        	data.add("cp");	
			data.add(String.valueOf(pageNum));			
        }  else
       	data = null;

   	    return data;
    }
    
    // Parse the JSON data from Ixsano to return the tour stop titles, latitudes and longitudes, then update the UI to reflect that
    private void sortReturnedData() {

    	// Cleared first so that JSON of 10 characters or fewer, or an empty Results array, ends
    	// with ts null and the "No matching tour stops" message.
    	ts = null;
		if (storeddata == null) {
			// No stored data

		    if (infoIxsano != null && infoIxsano.length() > 10) {

		    	try {
		    	    // If there is an error here, a JSON exception will be thrown and processing will stop

		    		JSONObject jsonObj = new JSONObject(infoIxsano); // the entire JSONObject
		    		// TotalCount, Offset and Results are required, and a missing one throws and
		    		// sends the user to NetworkError. Per-item fields use opt* defaults, so a
		    		// missing item field never aborts parsing.
		    		totalCount = jsonObj.getInt("TotalCount");
		    		offset = jsonObj.getInt("Offset");
		            JSONArray returnedTS = jsonObj.getJSONArray("Results");   // the "Results" JSONArray

		            int numTS = returnedTS.length();	

		            if (numTS > 0) {
		            	// Results found
		            	// Populate ts with the new values
			        	ts = new ArrayList<IxsanoInfo>();
			        	IxsanoInfo tempts = null;
			        	JSONObject obj = null;
	            		String temptitle = null;
	            		double temp = -999;
	            		
			        	for (int i=0; i<numTS; i++) {
			        		tempts = new IxsanoInfo();
			        		obj = returnedTS.getJSONObject(i);
			        		// Falls back to Name when Title is absent; the title stays null if
			        		// neither is present.
			        		temptitle = obj.optString("Title", null);
			        		if (temptitle == null)
			        			temptitle = obj.optString("Name", null);
			        		tempts.title = temptitle;
			        		tempts.author = obj.optString("Author", null);
			        		tempts.imageURL = obj.optString("ImageURL", null);
			        		tempts.format = obj.optString("Format", null);
			        		tempts.showAds = obj.optBoolean("ShowAds", false);
			        		tempts.TourID = obj.optInt("TourID", -1);
			        		tempts.CustomTourID = obj.optInt("CustomTourID", -1);
			        		tempts.TourStopID = obj.optInt("TourStopID", -1);
			        		tempts.numRatings = obj.optInt("NumRatings", -1);
			        		tempts.rating = obj.optDouble("Rating", -1);
			        		// -999 marks a missing coordinate and leaves the integer form unset.
			        		// Otherwise the value is stored in millionths of a degree, truncated
			        		// toward zero: 37.4219 becomes 37421900.
			        		temp = obj.optDouble("Lat", -999);
			        		tempts.dlat = temp;
			        		if (temp > -999)
			        			tempts.lat = (int) (temp * MILLION);
			        		temp = obj.optDouble("Lng", -999);
			        		tempts.dlng = temp;
			        		if (temp > -999)
			        			tempts.lng = (int) (temp * MILLION);
			        		tempts.dist = obj.optString("Distance", null);
			        		tempts.date = obj.optString("Uploaded", null);
			        		tempts.totalTime = obj.optString("Time", null);
			        		ts.add(tempts);
			        	}
		            }
		        		
		    	} catch (JSONException e) {
		    		myGlobal.reportError2Ixsano(thisActivity, "Problem parsing JSON data in MyT. JSONException is " + e.getMessage());
		    		go2NetworkError ();
		    		finish();
		    		return;
		    	}

		    }
	    } else {
	    	// Retained data skips parsing entirely; counts and list come straight from the
	    	// previous instance.
	    	totalCount = storeddata.totalCount;
			offset = storeddata.offset;
	    	ts = storeddata.ts;
	    }


        final LinearLayout message_block = (LinearLayout) findViewById(R.id.message_block);
        TextView message1 = (TextView) findViewById(R.id.message1);
        TextView message2 = (TextView) findViewById(R.id.message2);

		if (ts == null) {
	        // No tour stops found
	        message1.setText("No matching tour stops.");
	        message2.setVisibility(View.VISIBLE); 
	        message2.setText("Try again.");
			// Hiding the switcher hides the list area too, leaving only the message block.
			mSwitcher.setVisibility(View.GONE);
			
			if (mSwitcher.getDisplayedChild() < 1) {
			    mSwitcher.showNext();
			 
		    }

		} else if (ts.size() > 0) {
			// At least one tour stop found
			message_block.setVisibility(View.GONE);
	    	final ListView mList = (ListView) findViewById(R.id.list);

		    adapter = new DisplayIxsanoInfoAdapter(thisActivity, new ArrayAdapter<IxsanoInfo>(thisActivity, android.R.layout.simple_list_item_1, ts));		    
		    
		    mList.setAdapter(adapter);
		    
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	@Override
	        	public void onItemClick(AdapterView adaptor, View view, int position, long id){
	        		forward2RequestedData (position);
		        }
			});

	        mList.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();		    

	        Button removeButton = (Button) findViewById(R.id.remove);
	        removeButton.setVisibility(View.GONE);			

	        boolean hasBackPage = false;
	        // A back link appears whenever the server reports a nonzero offset, whatever pageNum
	        // is.
	        if (offset > 0)
	        	hasBackPage = true;
	        
	        // The page count rounds up: totalCount 41 gives ceil(2.05) = 3 pages, so pages 1 and 2
	        // show a next link.
	        int totalPages = (int) Math.ceil((double) totalCount / pageLength);
	        
	        boolean hasNextPage = false;
	        if (totalCount > 0 && pageNum < totalPages) {
	        	hasNextPage = true;
	        }

			menu_next = (TextView) findViewById(R.id.menu_next);
			menu_back = (TextView) findViewById(R.id.menu_back);
			menu_separator = (TextView) findViewById(R.id.menu_separator);
			
	        if (hasBackPage) {

		        menu_back.setVisibility(View.VISIBLE);

		        menu_back.setOnClickListener(new View.OnClickListener() { 
			            public void onClick(View view) {
			        	    // Paging starts a new MyT for the neighbouring page and finishes this
			        	    // one, so only one list page sits on the back stack.
			        	    show(thisActivity, pageNum - 1);
			        	    finish();
			           }
		        });
	        } else {
		        menu_back.setVisibility(View.GONE);		        
	        }

	        if (hasBackPage && hasNextPage) {
		        menu_separator.setVisibility(View.VISIBLE);

	        } else {
		        menu_separator.setVisibility(View.GONE);		        
	        }

	        if (hasNextPage) {
		        menu_next.setVisibility(View.VISIBLE);

		        menu_next.setOnClickListener(new View.OnClickListener() { 
			            public void onClick(View view) {
			        	    show(thisActivity, pageNum + 1);
			        	    finish();
			           }
		        });
	        } else {
		        menu_next.setVisibility(View.GONE);		        
	        }
	        
		}

        // Once data is shown, a later configuration change may retain it again.
        isInputsChanged = false;

        // Leaves loading child 0 only once; calling showNext again would cycle the animator.
        if (mSwitcher.getDisplayedChild() < 1) {
		    mSwitcher.showNext();
		 
	    }
          
	}

    // Open the tour of the selected item, if it has a tour ID.
    private void forward2RequestedData (int position) {
    	IxsanoInfo tempts = new IxsanoInfo();
    	tempts = ts.get(position);
    	int thisTID = tempts.TourID;
    	// TourID 0 or less, including the -1 default for a missing ID, opens nothing.
    	if (thisTID > 0) {
        	Tour.show(thisActivity, -1, -1, thisTID, forwardActivity, null);    		
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);

    	// Only the page and the raw JSON are saved; the parsed list is rebuilt from infoIxsano.
    	outState.putInt(STATE_PAGENUM, pageNum);
    	outState.putString(STATE_INFO, infoIxsano);
    }
    
	/**
	 * Runs only for configuration changes this activity is declared to handle, so the instance
	 * survives. The current list is copied into storeddata and redrawn into the new layout without
	 * another request.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// While the list is still being fetched there is nothing to store: the new views show the
		// loading screen until the reply is displayed.
		if (mAccountTask != null && mAccountTask.getStatus() == UserTask.Status.RUNNING) {
			setupViews();
			return;
		}

		// Store the ixsano and ts data, as it is only in memory for this activity. 
		storeddata = new TourStopsStoredData();
		storeddata.totalCount = totalCount;
		storeddata.offset = offset;
		storeddata.pageNum = pageNum;
		storeddata.ts = ts;

		// The information is resorted and redisplayed.
		setupViews();
		
		Thread t = new Thread() {
			
            public void run() {
                mHandler.post(mUpdateResults);
            }
        };
        t.start();

	}
	
	final Runnable mUpdateResults = new Runnable() {
		public void run() {

			sortReturnedData();
		}
	};
	
	/**
	 * Returns null after a preference change, or while the list is still being fetched, so a
	 * recreated instance fetches afresh. Otherwise
	 * onStart picks this up through getLastNonConfigurationInstance.
	 */
	@Override
    public Object onRetainNonConfigurationInstance() {
		TourStopsStoredData datablock = null;
		if (!isInputsChanged && (mAccountTask == null || mAccountTask.getStatus() != UserTask.Status.RUNNING)) {
	    	// Return the info, which will get loaded in the onStart of the next activity.
			datablock = new TourStopsStoredData();
			datablock.totalCount = totalCount;
			datablock.offset = offset;
			datablock.pageNum = pageNum;
			datablock.ts = ts;
		}
        return datablock;
    }
    
	@Override
    protected void onDestroy() {
        super.onDestroy();	
        
		if (cc != null && cc.isAlive()) {cc.interrupt();}
 		if (t != null && t.isAlive()) t.interrupt();
 		
 		if (mAccountTask != null && mAccountTask.getStatus() == UserTask.Status.RUNNING) {mAccountTask.cancel(true);}
 		// Drops any pending mUpdateResults so sortReturnedData is not run after destruction.
 		if (mHandler != null) {mHandler.removeCallbacks(mUpdateResults);}
 		
        if (adapter != null)
         adapter.onDestroy();
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

        myGlobal.populateMenu(thisActivity, menu);
        
        // Kept so performMenuOptions gets the menu created here.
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

    /**
     * POSTs the form-encoded customer info and page number to myPurchasedToursURL and returns the
     * response body. Any exception yields null.
     */
    private class AccountDataUserTask extends UserTask<Void, Void, String> {	        	

        @Override
        public String doInBackground(Void... params) {
        	
        	String data = null;
			String dataURLStr = getString(R.string.myPurchasedToursURL);

            ArrayList<String> mydata = myGlobal.getCustomerInfo(thisActivity);
            
            mydata = addActivityInfo(mydata);
            
            String URLparams = myGlobal.getURLParams(mydata);

			HttpURLConnection connection = null;
		 	try {
				URL dataUrl = new URL(dataURLStr);
		        connection = (HttpURLConnection) dataUrl.openConnection();
		        connection.setRequestMethod("POST");
		        connection.setDoInput(true);
		        connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		        connection.setConnectTimeout(TIME_OUT);
		        connection.setReadTimeout(TIME_OUT);
		        connection.setRequestProperty("User-Agent", "IxsanoAndroid");

		        connection.connect();

		        // A request body is written only when there are parameters.
		        if (URLparams.length() > 0) {
				OutputStream outputStream = null;
				try {
					
			        outputStream = connection.getOutputStream();
                                    
                       OutputStreamWriter out =
                                        new OutputStreamWriter(
                                            outputStream);
                       
                       out.write(URLparams.toString());

                       out.flush();
                       out.close();

				} finally { 
					if(outputStream != null){
						outputStream.close();
					}  
				}             		        	
               	
		        }

		        InputStream inputStream = null;
				StringBuffer datain = new StringBuffer();
				try {
					inputStream = connection.getInputStream();

					if (inputStream != null) {
						BufferedReader reader = 
							new BufferedReader(new InputStreamReader(
									inputStream));
						String string = null;
						// readLine drops line breaks, so multi-line JSON is joined into one
						// string.
						while((string = reader.readLine()) != null){
							datain.append(string);
						}
					} 

					data = datain.toString();
				} finally {
					if(inputStream != null){
						inputStream.close();
					}  
				}
		        
		    } catch (IOException e){
		    	reportError("Problem in Android.MyT.IOException: Could not get data for " + URLparams + ". Message is " + e.getMessage());

		    	data = null;

		    } catch (Exception e){
		    	reportError("Problem in Android.MyT.Exception: Could not get data for " + URLparams + ". Message is " + e.getMessage());

		    	data = null;

		    } finally {
		        // If disconnecting throws, this returns "Problem" in place of any data read. That
		        // includes the case where the connection was never opened.
		        try{
		            connection.disconnect();
		        } catch (Exception ex){
		    		reportError("Problem in Android.MyT.Exception: Exception while closing streams for Flag URL is " + URLparams + ". Message is " + ex.getMessage());
		    		return "Problem";	        	
		        }
		    }
			return data;
        
        }  

        @Override
        public void onPostExecute(String data) {
        	// Only "Problem" or "InputProblem" (any case) lead to NetworkError. A null from a
        	// failed fetch goes to DisplayData, which keeps the previously held infoIxsano.
        	if (data != null && (data.equalsIgnoreCase("Problem") || data.equalsIgnoreCase("InputProblem"))) {
        		// Connection to Ixsano problem, go to the NetworkError activity 
        		go2NetworkError();
        	} else {
				DisplayData(data);            		
        	}
		}
     }
}
