package com.ixsano;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TourStops extends Activity {
	
	static final private String TAG = "TourStops";
	
	static private final int TOURSTOPS 		= 0;
	static private final int TOURS 			= 1;
	static private final int CUSTOMTOURS	= 2;
	static private final int POI			= 3;
	
	/**
	 * Used only to turn TotalCount into a page count.
	 */
	private static final int pageLength = 20;

	//intent string names for save state
	private static final String STATE_DISPLAYTYPE = "com.ixsano.tourstops.state_displayType";
	private static final String STATE_INFO = "com.ixsano.tourstops.state_infoIxsano";
	private static final String STATE_PAGENUM = "com.ixsano.tourstops.state_pageNum";
		
	//intent string names for passing data via intents or extras
	private static final String EXTRA_DISPLAYTYPE = "com.ixsano.tourstops.displayType";
	private static final String EXTRA_PAGENUM = "com.ixsano.tourstops.pageNum";
	
	private int displayType;
	private String infoIxsano = null;
	private TourStopsStoredData storeddata = null;
	private String searchString = null;

	private String backActivity = "Explore";
	private int pageNum = 1;
	private int totalCount=0;
	private int offset=0;
	
	private Global myGlobal = new Global();
	private CheckConn cc = null;
	
	final Handler mHandler = new Handler();
	final Handler mSetupHandler = new Handler();
	
	Thread t = null;
	/**
	 * Multiplier from degrees to integer microdegrees.
	 */
	final static public double MILLION = 1000000.0;
	
	/**
	 * -99999999 marks a coordinate that has not been set.
	 */
	int thisCustID = -1, lat = -99999999, lng=-99999999;
	String thisNickname = null, thisSessionID = null, thisLU = null;
	
	boolean prettyScreen = false, timerDisplay = false;
	Menu thisMenu = null;
	Activity thisActivity = null;
	
	List<IxsanoInfo> ts = null;
	DisplayIxsanoInfoAdapter adapter = null;
	
	//screen objects
	Button backButton = null;
    TextView search_box = null,
    				header_label = null,
    				menu_back = null,
    				menu_separator = null,
    				menu_next = null;
	ViewAnimator mSwitcher = null;
    
    boolean isInputsChanged = false; //use this to determine whether we have loaded all of the appropriate data

	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        thisActivity = this;
        
        //have they entered their nickname and preferences
        thisNickname = myGlobal.getNickname(thisActivity);
        thisLU = myGlobal.getPrefLengthUnit(thisActivity);
        
        //check inputs - if saveInstanceState == null, then assume passed in intent or extras
		if (!initialize(savedInstanceState)){
			myGlobal.go2NextActivity(thisActivity, this.getString(R.string.error_activity));
        	finish(); 
		}
		else {
        	setupViews();
		}

    }
    
    @Override
    protected void onStart() 
    {
        super.onStart();
        
        // Any previous connection checker is interrupted so only one runs after each start.
        if (cc != null) cc.interrupt();
        cc = new CheckConn(thisActivity, true, TAG);
		cc.start();
        
        //get location data
        lat = myGlobal.getLat(thisActivity);		//returns -99999999 if not set
		lng = myGlobal.getLng(thisActivity);

		//if we don't have location data, then we need to set that first
		if (lat <= -99999999) {
			//check location information
			myGlobal.showCurrLocAccess(thisActivity, TAG, true, displayType, backActivity, -1, -1, -1);
			
		} else {

			//did anything change since the last time that we started this activity (for example, handle prefs change)?
        	storeddata = (TourStopsStoredData) getLastNonConfigurationInstance();
        	String checkNickname = myGlobal.getNickname(thisActivity);
        	String checkLU = myGlobal.getPrefLengthUnit(thisActivity);
        	
        	// When the nickname or length unit read now is not the same as the one held, the list,
        	// raw response and retained block are dropped, so the check below always fetches
        	// again.
        	if (!TextUtils.equals(checkNickname, thisNickname) || !TextUtils.equals(checkLU, thisLU)) {
        		//clear out the data so that we can get new ones
            	ts = null;
            	infoIxsano = null;
            	storeddata = null;
        		
            	//since we are starting, toggle this boolean to make sure that we change the view
            	isInputsChanged = true;
            	
            	//set up the views - we will display data when they are available
            	setupViews();
            }
    		thisNickname = checkNickname;
    		thisLU = checkLU;
        
    		//look for previously stored data - stored either in the saveInstance (when the orientation changes),
    		//or if the data has already been retrieved from the server and the data variables have not been changed
    		//    --if this is not set or has changed, then go out and try to get the data
    		if (infoIxsano == null && storeddata == null) getExploreData();
    		else {
        	
    			//if the saved data is not null, then let's compare the search criteria
        		if (storeddata != null) {
        			//if the criteria have changed, then we need to clear out the data and go back for new data
        			String thisSearchTerm = storeddata.searchTerms;
        			// A search term going from none to some, or from some to none, counts as a
        			// change and triggers a new fetch.
        			if (thisSearchTerm == null && searchString != null) {
        				//changed so go get new data
        				getExploreData();
        				return;
        			}
        			if (thisSearchTerm != null && searchString == null) {
        				//changed so go get new data
        				getExploreData();
        				return;
        			}
        			if (thisSearchTerm != null && searchString != null) {
        				thisSearchTerm = thisSearchTerm.toLowerCase();
        				// Search terms are compared ignoring case, so "Park" and "park" reuse the
        				// retained list.
        				if (!thisSearchTerm.equals(searchString.toLowerCase())) {
    	    				//changed so go get new data
        				getExploreData();
        				return;
        				}
        			}
        		
            		int thisPageNum = storeddata.pageNum;
            		// A different page number also makes the retained list unusable.
            		if (thisPageNum != pageNum) {
		        		//changed so go get new data
        				getExploreData();
        				return;
            		}
        		}
        	
        		//if we have saved data to display, display it (retained, or a reply restored from saved state)
        		if (storeddata != null || ts == null) {
                	// This only posts mUpdateResults, so sortReturnedData runs on the thread that
                	// owns mHandler, not on this one.
                	Thread t = new Thread() 
                	{
                		public void run() {
                			mHandler.post(mUpdateResults);
                		}
                	};
                	t.start();
        		}
        	}
		}
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    	
    	//check to see if anything important changed 
    	String checkNickname = myGlobal.getNickname(thisActivity);
    	String checkLU = myGlobal.getPrefLengthUnit(thisActivity);
    	
    	// A changed nickname or length unit re-runs the onStart checks, which may reload data.
    	if (!TextUtils.equals(checkNickname, thisNickname) || !TextUtils.equals(checkLU, thisLU)) {
	        //since this means that we will have to load new data (names), 
	    	//   just call onStart so that we check conditions and load new data if necessary
	        onStart();
        }

    } 

	/**
	 * Single entry point for this screen; both extras are required for initialize to pass.
	 */
	static void show(Activity context, int thisDisplay, int thisPageNum) {
		Intent intent = new Intent(context, TourStops.class);
		intent.putExtra(EXTRA_DISPLAYTYPE, thisDisplay);
		intent.putExtra(EXTRA_PAGENUM, thisPageNum);
		context.startActivity(intent);
	}
    
    
	//initialize - get the data out of the intent data that was passed in
	//Note: if there was a previous screen that was instantiating this one, that previous screen should have already
	//            made sure that all of the appropriate checks had been made (nickname, location, etc.)
	private boolean initialize(Bundle savedInstanceState) {
		
		//check inputs - if saveInstanceState == null, then assume passed in intent or extras
		//   otherwise, assume it was set for this object
		if(savedInstanceState != null){
			displayType = savedInstanceState.getInt(STATE_DISPLAYTYPE);
			pageNum = savedInstanceState.getInt(STATE_PAGENUM);
			infoIxsano = savedInstanceState.getString(STATE_INFO);
		} else {
			Intent i = getIntent();
			Bundle extras = i.getExtras();
			// With no extras at all, displayType keeps its field default of 0 (TOURSTOPS) and
			// passes the check below.
			if (extras != null) {
        		// A missing display type becomes -1, which makes initialize fail; a missing page
        		// number becomes 0.
        		displayType = extras.containsKey(EXTRA_DISPLAYTYPE) ? extras.getInt(EXTRA_DISPLAYTYPE) : -1;
				pageNum = extras.containsKey(EXTRA_PAGENUM) ? extras.getInt(EXTRA_PAGENUM) : 0;
			}
		}

		// Any non-negative display type is accepted.
		if (displayType > -1) return true;
		else return false;
	}

	//setupViews will set up the screen elements
	//Note: at this point, don't have any data yet, so items that depend on data will be hidden at the start
	private void setupViews() {
        //use the main layout and set up the objects
		setContentView(R.layout.major_list);

        ImageView geogadname = (ImageView) findViewById(R.id.geogadname);
        geogadname.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	        	// The logo returns to Explore and closes this screen.
	        	Explore.show(thisActivity);
	        	finish();
			}
        });
         
    	//back button
    	backButton = (Button) findViewById(R.id.header_left_button);
    	backButton.setVisibility(View.VISIBLE);
    	if (backActivity != null) backButton.setText(backActivity);
    	backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
    			finish();
			}
        });
    	
		 //title, based on displayType
   		header_label = (TextView) findViewById(R.id.header_label);
   		header_label.setVisibility(View.VISIBLE);
	   	
		switch (displayType) {
			case TOURSTOPS:
				header_label.setText("Tour Stops");
				break;
			case TOURS:
				header_label.setText("Tours");
				break;
			case CUSTOMTOURS:
				header_label.setText("Custom Tours");
				break;
			case POI:
				header_label.setText("Points Of Interest");
				break;
		}
	   	
	   	// The search string is read from Global on every view setup and is used both for the
	   	// request and for the reuse check in onStart.
	   	searchString = myGlobal.getSearch(thisActivity);
    	search_box = (TextView) findViewById(R.id.search_box);
    	if (searchString != null) search_box.setText(searchString); 
    	
    	//turn on the search box
    	search_box.setVisibility(View.VISIBLE);
    	search_box.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) { 
    			// Searching closes this screen; results come back through a new instance.
    			GetSearch.show(thisActivity, TAG, displayType);
    			finish();
    		}
    	});
    	
    	mSwitcher = (ViewAnimator) findViewById(R.id.switcher_menu);
		mSwitcher.setAnimateFirstView(true);
	}

	//back up to the network problem screen
	private void go2NetworkError() {
		myGlobal.go2NextActivity(thisActivity, this.getString(R.string.networkerror_activity));
	}

	//get tour stops data via API
	private void getExploreData() {
    	// The network call runs off the UI thread; the result is handed back through mHandler.
    	t = new Thread() {
    		public void run() {
    			
    			//place the customer information into a url string
    			ArrayList<String> mydata = myGlobal.getCustomerInfo(thisActivity);
    			
    			//add the search string if it is not null
    			if (searchString != null) {
    				mydata.add("search");
    				mydata.add(searchString);
    			}
    			
    			//add the current page number
    			mydata.add("cp");
    			mydata.add(String.valueOf(pageNum));
    			
    			//add parameters that indicate the type of data we want to find
    			switch (displayType) {
    				case TOURSTOPS:
    					mydata.add("sp");
    	    			mydata.add("TourStops");
    	    			break;
    				case TOURS:
    					mydata.add("sp");
    					mydata.add("Tours");
    					break;
    				case CUSTOMTOURS:
    					mydata.add("sp");
    					mydata.add("CustomTours");
    					break;
    				case POI:
    					mydata.add("type");
    					mydata.add("POI");
    					break;
    			}

    			//get URLParams
    			String params = myGlobal.getURLParams(mydata);

    			//create the URLString
    			String URLString = TourStops.this.getString(R.string.exploreURL);
        		// The query string is appended only when there are parameters.
        		if (params != null) URLString += "?" + params;
        		
        		//exctract data - connect to Ixsano
        		infoIxsano = myGlobal.getDataFromIxsano(URLString);

    			// onDestroy interrupts this thread, and then the result is not posted.
    			if (!isInterrupted()) 
    				mHandler.post(mUpdateResults);
    		}
    	};
    	t.start();
	}
	
	//sort through the data and display it
	private void sortReturnedData() {
		
	    //reinitialize array (should be new, but if saved instance, then we don't need to read in JSON data)
		ts = null;
		
		if (storeddata != null) {
			// A retained list is reused as is; the totals and offset are taken only when that list
			// is present.
			ts = storeddata.ts;
		
			if (ts != null){
				totalCount = storeddata.totalCount;
				offset = storeddata.offset;
			}
		}
	
	
		//sort through the returned info to recreate the list of the info contained in infoIxsano
		if (ts == null && infoIxsano != null && infoIxsano.length() > 10) {

			try {
				JSONObject jsonObj = new JSONObject(infoIxsano);
				JSONObject tsObj = null;
				
				//based on which section of tours we are in, look for the proper JSON object
	    		switch (displayType) {
					case TOURSTOPS:
						tsObj = jsonObj.getJSONObject("NearbyTourStops");
						break;
					case TOURS:
						tsObj = jsonObj.getJSONObject("NearbyTours");
						break;
					case CUSTOMTOURS:
						tsObj = jsonObj.getJSONObject("NearbyCustomTours");
						break;
					case POI:
						tsObj = jsonObj.getJSONObject("NearbyPointsOfInterest");
						break;
				}
	    		
				//get the total count of how many data lines are found and the paging offset
				totalCount = tsObj.getInt("TotalCount");
				offset = tsObj.getInt("Offset");
				
				//create a JSON array
				JSONArray returnedTS = tsObj.getJSONArray("Results");
			
				//get the total number of tours currently found
				int numTS = returnedTS.length();
			
				//if there are tours returned, then get them
				if (numTS > 0) {
					ts = new ArrayList<IxsanoInfo>();

					for (int i=0;i<numTS;i++) {
						//fill in the tour info
						IxsanoInfo tempts=new IxsanoInfo();
				    
						JSONObject obj = returnedTS.getJSONObject(i);
					    			    	
					    //get name and distance from JSON info
				    	
				    	// Note: checks for "Title" first, then falls back to "Name"
				    	String temptitle = obj.optString("Title",null);
				    	if (temptitle == null) temptitle = obj.optString("Name",null);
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
				    	
				    	//adjust lat and lngs to integer values (microdegrees)
				    	double temp = obj.optDouble("Lat", -999.0);
				    	tempts.dlat = temp;
				    	// The cast truncates toward zero, e.g. 37.7749 becomes 37774900 and
				    	// -122.4194 becomes -122419400.
				    	if (temp > -999.0) tempts.lat = (int) (temp * MILLION);		//adjust to microdegrees
				    	temp = obj.optDouble("Lng", -999.0);
				    	tempts.dlng = temp;
				    	if (temp > -999.0) tempts.lng = (int) (temp * MILLION);		//adjust to microdegrees
				    	tempts.dist = obj.optString("Distance", null);
				    	tempts.date = obj.optString("Uploaded", null);
				    	tempts.totalTime = obj.optString("Time", null);
				    	
				    	//add to the list
				    	ts.add(tempts);
					}
				}
				
						
			} catch (JSONException e) {
				// On a parse failure the error is reported, the network error screen is opened and
				// this screen closes before any views are touched.
				reportError("Problem parsing JSON data in TourStops. JSONException is " + e.getMessage());
				go2NetworkError();
				finish();
				return;
			}
		}
		
		//display the data or show no tours
		LinearLayout message_block = (LinearLayout) findViewById(R.id.message_block);
		TextView message1 = (TextView) findViewById(R.id.message1);
		TextView message2 = (TextView) findViewById(R.id.message2);
		// ts is null both when no data came back and when the server returned zero results.
		if (ts == null) {
			
			//there was a problem, so show the possible reason
			message2.setVisibility(View.VISIBLE);
			message2.setText("Try again.");
			
			switch (displayType) {
				case TOURSTOPS:
					message1.setText("No matching tour stops.");
					break;
				case TOURS:
					message1.setText("No matching tours.");
					break;
				case CUSTOMTOURS:
					message1.setText("No matching custom tours.");
					break;
				case POI:
					message1.setText("No matching points of interest.");
					break;
			}
    		
			mSwitcher.setVisibility(View.GONE);
			
		} else if (ts.size() > 0) {
				
			message_block.setVisibility(View.GONE);
    		
			//list view
    		ListView mList = (ListView) findViewById(R.id.list);
    		adapter = new DisplayIxsanoInfoAdapter(thisActivity, 
    				new ArrayAdapter(thisActivity, 
    						android.R.layout.simple_list_item_1, ts));
    		mList.setAdapter(adapter);
    		
    		//if the listview is clicked, then display the one clicked
    		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView adaptor, View v, int position, long id) {
					forward2RequestedData(position);
				}
    		});

      		//show the list
    		mList.setVisibility(View.VISIBLE);
			
    		//based on total count and offset, see if we need forward/back arrows in menu
        	boolean hasBackPage, hasNextPage;
        	// The back arrow depends on the server's offset, the next arrow on pageNum against the
        	// computed page count.
        	hasBackPage = (offset > 0);
    		// E.g. TotalCount 45 with pageLength 20 gives ceil(2.25) = 3 pages, so next is shown
    		// on pages 1 and 2.
    		int totalPages = (int) Math.ceil(((double) totalCount)/(pageLength)); //if partial page - round up

    		if (totalCount > 0 && pageNum < totalPages) hasNextPage = true;
    		else hasNextPage = false;
    		    		
    		//set up the objects   		
    		menu_next = (TextView) findViewById(R.id.menu_next);
    	    menu_back = (TextView) findViewById(R.id.menu_back);
    	    menu_separator = (TextView) findViewById(R.id.menu_separator);
    	    
    	    if (hasBackPage) {
    	    	menu_back.setVisibility(View.VISIBLE);
    	    	menu_back.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) { 
						// Paging starts a new instance for the adjacent page and finishes this
						// one, so the back stack does not grow with each page.
						show(thisActivity, displayType, pageNum-1);
						finish();
					}
    	    	});
    	    } else menu_back.setVisibility(View.GONE);
    	    
    	    if (hasBackPage && hasNextPage) menu_separator.setVisibility(View.VISIBLE);
    	    else menu_separator.setVisibility(View.GONE);
    	    
    	    if (hasNextPage) {
    	    	menu_next.setVisibility(View.VISIBLE);
    	    	menu_next.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) { 
						show(thisActivity, displayType, pageNum+1);
						finish();
					}
    	    	});
    	    } else menu_next.setVisibility(View.GONE);
    	    
    	    if (!hasNextPage && !hasBackPage) mSwitcher.setVisibility(View.GONE);
    	}

		//reset the boolean
		isInputsChanged = false;
    	
    	//if the switcher is still on its first view, move on to the secondary menu
        if (mSwitcher.getDisplayedChild() < 1 ) mSwitcher.showNext();

	}
	
	//after clicking on the item, drop the user off in the appropriate activity
	private void forward2RequestedData(int position) {
		
		//get the desired row
		IxsanoInfo tempts = ts.get(position);
		
		//try to handle different scenarios for what to forward to
    	int thisTID = tempts.TourID;
    	int thisCTID = tempts.CustomTourID;
    	int thisTSID = tempts.TourStopID;
    	
    	// IDs absent from the JSON default to -1; when all three are negative the row opens in the
    	// browser.
    	if (thisTID < 0 && thisCTID < 0 && thisTSID < 0) {
			String poiURL = tempts.URL2POI;
			myGlobal.go2Browser(thisActivity, poiURL);
			
    	} else if (thisTID > 0) {
    		Tour.show(thisActivity, thisTSID, thisCTID, thisTID, "Tours", null);
    		
    	} else if (thisCTID > 0) {
    		CustomTour.show(thisActivity, thisTSID, thisCTID, thisTID, "Custom Tours", null);
    		
    	} else if (thisTSID > 0) {
    		TourStop.show(thisActivity, thisTSID, thisCTID, thisTID, "Tour Stops", null);
    	}
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState)
    {
		super.onSaveInstanceState(outState);
		
		//save data so that we can come back in the same place (in particular to preserve data as the screen moves
		//   from landscape to portrait view)
		//also save the current position so that we can come back to the same place
		outState.putInt(STATE_DISPLAYTYPE, displayType);
		outState.putInt(STATE_PAGENUM, pageNum);		
		outState.putString(STATE_INFO, infoIxsano);
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
        super.onConfigurationChanged(newConfig);

        //while the list is still being fetched there is nothing to store: the new views show the
        //loading screen until the reply is displayed
        if (t != null && t.isAlive()) {
        	setupViews();
        	return;
        }

    	//create a data block to store the data that we have for the list and we need on returning
        storeddata = new TourStopsStoredData();
        storeddata.totalCount = totalCount;
        storeddata.offset = offset;
    	storeddata.pageNum = pageNum;
        storeddata.searchTerms = searchString;
        storeddata.ts = ts;
        
        setupViews();
        
    	//udpate the screen, based on the data array
    	Thread t = new Thread() 
    	{
    		public void run() {
    			mHandler.post(mUpdateResults);
    		}
    	};
    	t.start();
    	
   	}
    
   	
    @Override
    public Object onRetainNonConfigurationInstance() {
        //only keep the storeddata info if the inputs have not changed (since they may have changed this will be all new info and we cannot use the old)
    	TourStopsStoredData datablock = null;
    	// After inputs change, or while the list is still being fetched, null is returned so the next
    	// instance fetches fresh data.
    	if (!isInputsChanged && (t == null || !t.isAlive())) {

        	//create a data block to store the data that we have for the list and we need on returning to the screen
    		datablock = new TourStopsStoredData();
        	datablock.totalCount = totalCount;
        	datablock.offset = offset;
    	    datablock.pageNum = pageNum;
            datablock.searchTerms = searchString;
    		datablock.ts = ts;
    	}

    	return datablock;
    }

    /**
     * Removes any further pending copies of itself before going to the network error screen.
     */
    final Runnable mUpdate = new Runnable() {
        public void run() {
        	mHandler.removeCallbacks(mUpdate);
        	go2NetworkError();
        }
    };
    
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
        	sortReturnedData();
        }
    };
	
	
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        //only destroy if these have been instantiated
        if (cc != null && cc.isAlive()) cc.interrupt();
        if (t != null && t.isAlive()) t.interrupt();
        if (mHandler != null) mHandler.removeCallbacks(mUpdate);
        if (mHandler != null) mHandler.removeCallbacks(mUpdateResults);
        if (adapter != null) adapter.onDestroy();
    }
	
    
	//create the options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//populate the menu and make note of what we currently have
        myGlobal.populateMenu(thisActivity, menu);
        thisMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	//if the menu needs to be modified after selecting the menu button (optional)
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        myGlobal.populateMenu(thisActivity, menu);
        return super.onPrepareOptionsMenu(menu);
    }
    
    //if a menu item is selected
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) { 
        switch(item.getItemId()) {

        case R.id.menu_search_info:
        	GetSearch.show(thisActivity, TAG, displayType);
			finish();
            break;

        default:
        	myGlobal.performMenuOptions(thisActivity, thisMenu, item);
        	break;
        }
        // The superclass is called for every item, including after finish().
        return super.onMenuItemSelected(featureId, item);
    }
    
	//error logging
	private void reportError(String errorMsg) {
		if (errorMsg != null) {
			Global myGlobal = new Global();	
			myGlobal.reportError2Ixsano(thisActivity,"Problem in Android." + TAG + ": Error is " + errorMsg);
		}
	}
}
