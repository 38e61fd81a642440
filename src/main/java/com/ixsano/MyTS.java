package com.ixsano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class MyTS extends Activity {

	private static final String TAG = "MyTS";
	
	private static final String EXTRA_PAGENUM = "com.ixsano.myts.pageNum";
	private static final String STATE_PAGENUM = "com.ixsano.myts.state_pageNum";
	private static final String STATE_INFO = "com.ixsano.myts.state_infoIxsano";
	private static final String STATE_CHECKED = "com.ixsano.myts.state_checked";
	private static final int TIME_OUT = 30000;  // 30 seconds
	/**
	 * Scale between decimal degrees and the integer lat and lng fields.
	 */
	public static final double MILLION = 1E6;
	/**
	 * The page size used to turn TotalCount into a number of pages.
	 */
	private static final int pageLength = 20;

	private String infoIxsano = null;
	private TourStopsStoredData storeddata = null;
	private boolean[] isChecked = null;
	private String backActivity = "Account";
	private String forwardActivity = "My TS";
	private int pageNum = 1;
	private int totalCount = 0;
	private int offset = 0;
	private Global myGlobal = new Global();
	private CheckConn cc = null;
	final Handler mHandler = new Handler();
	Thread t = null;
	private UserTask<Void,Void,String> mAccountTask;  // retrieve the data
	private UserTask<String,Void,String> mRemoveTask;  // remove the selected items
	private String removeIDs = null;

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
	AccountAdapter adapter = null;
	Button backButton = null;
	TextView search_box = null;
	TextView header_label = null;
	TextView menu_back = null;
	TextView menu_separator = null;
	TextView menu_next = null;
	Button removeButton = null;
	ViewAnimator mSwitcher = null;
	AlertDialog dialog = null;
	
	private boolean dataUpdated = false;
	boolean isInputsChanged = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisActivity = this;

		thisNickname = myGlobal.getNickname(thisActivity);
		thisLU = myGlobal.getPrefLengthUnit(thisActivity);

		// Without a nickname, the views are never set up; onStart makes the same check before it
		// touches any of them.
		if (thisNickname == null) {
			// go to LoginCall
			LoginCall.show(thisActivity, TAG);
			finish();
		}
		else {
			initialize(savedInstanceState);
			setupViews();
		}
	}
	
	@Override
	protected void onStart() {
	    super.onStart();

		// Checked again on every start, so a nickname cleared while this activity was stopped
		// sends the user to login.
		String checkNickname = myGlobal.getNickname(thisActivity);
		if (checkNickname == null) {
			// go back to Login
			LoginCall.show(thisActivity, TAG);
			finish();
		}
		else {
		    // restart the CheckConn in a background thread,
		    // interrupting any previous one
			// check all connectivity by default
		    if (cc != null)
			    cc.interrupt();
			cc = new CheckConn(thisActivity, true, TAG);
			cc.start();
			
			// before uploading or making service call, need to check for location service access
			if (myGlobal.getLat(thisActivity) <= -99999999)
				myGlobal.showCurrLocAccess(thisActivity, TAG, true, -1, backActivity, -1, -1, -1);
			else {
	    		// This is whatever onRetainNonConfigurationInstance returned, which is null when
	    		// the data had changed.
	    		storeddata = (TourStopsStoredData) getLastNonConfigurationInstance();
				String checkLU = myGlobal.getPrefLengthUnit(thisActivity);
				// if any of these are true, we are switching nicknames and must start over regardless
				if ((!TextUtils.equals(checkNickname, thisNickname)) || (!TextUtils.equals(checkLU, thisLU))) {
					// Clearing all of these makes the load branch below fetch the data again.
					ts = null;
					infoIxsano = null;
					storeddata = null;
					isInputsChanged = true;
					setupViews();
				}
				thisNickname = checkNickname;
				thisLU = checkLU;

				// start to load the main blocks of data - this will be handled by a background thread
				if ((infoIxsano == null) && (storeddata == null)) {
					mSwitcher.setDisplayedChild(0);
					// start the AsyncTask to get the data
					mAccountTask = new AccountDataUserTask().execute();
				}
				// check to see if same page
				else if (storeddata != null) {
					// if the page numbers are not the same, go get new data
					int thisPageNum = storeddata.pageNum;
					// Stored data from a different page is not shown; that page is fetched
					// instead.
					if (thisPageNum != pageNum) {
						mSwitcher.setDisplayedChild(0);
						mAccountTask = new AccountDataUserTask().execute();
					}
					else
						// display any stored data - if any
						DisplayData(null);
				}
				// restored from saved state with no retained data, so display the saved reply
				else if (ts == null)
					mHandler.post(mUpdateResults);
			}
		}
	}
	
	/**
	 * Start the first page of MyTS
	 */
	static void show(Activity context) {
		show(context, 1);
	}
	
	/**
	 * Start a specific page of MyTS
	 * @param pageNum
	 */
	static void show(Activity context, int pageNum) {
		Intent intent = new Intent(context, MyTS.class);
		intent.putExtra(EXTRA_PAGENUM, pageNum);
		context.startActivity(intent);
	}
		
	/**
	 * Initalize the local variables for this activity
	 * @param savedInstanceState
	 */
	private void initialize(Bundle savedInstanceState) {
		
		if (savedInstanceState != null) {
			// State that was restored takes priority over the launch extras.
			pageNum = savedInstanceState.getInt(STATE_PAGENUM);
		  	infoIxsano = savedInstanceState.getString(STATE_INFO);
		  	isChecked = savedInstanceState.getBooleanArray(STATE_CHECKED);
		}
		else {
		 	Bundle extras = getIntent().getExtras();
			// With no extras at all, pageNum keeps its default of 1.
			if (extras != null) {
				if (extras.containsKey(EXTRA_PAGENUM))
					pageNum = extras.getInt(EXTRA_PAGENUM);
				else
					pageNum = 1;
			}
		}
	}
	
	private void setupViews() {
		// Called again after a configuration or nickname change, which replaces every view
		// reference set here.
		setContentView(R.layout.account_major_list);
		// set custom toolbar
		ImageView geogadname = (ImageView) findViewById(R.id.geogadname);
		geogadname.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View view) {
	    		Explore.show(thisActivity);
	    		finish();
	    	}
	    });
	    
	    // left header button goes back to Account
	    backButton = (Button) findViewById(R.id.header_left_button);
	    backButton.setVisibility(View.VISIBLE);
	    backButton.setText(backActivity);
	    backButton.setOnClickListener(new View.OnClickListener() { 
	      public void onClick(View view) {
	    	  finish();	  
	      }
	    });
		
	    header_label = (TextView) findViewById(R.id.header_label);
	    header_label.setVisibility(View.VISIBLE);
	    header_label.setText("My Tour Stop");
	    
	    mSwitcher = (ViewAnimator) findViewById(R.id.switcher_menu);
	    mSwitcher.setAnimateFirstView(true);
	}

    /**
     * Display the data that was sent back from the UserTask
     * @param returnedData
     */
    private void DisplayData(String returnedData) {

    	// A null reply, or one of one character or less, keeps the previous infoIxsano, so the
    	// last good data is shown again.
    	if ((returnedData != null) && (returnedData.length() > 1))
    		infoIxsano = returnedData;

    	// Cleared so that checks from an earlier list are not applied to new data;
    	// sortReturnedData restores them only from storeddata.
    	isChecked = null;
    	
		// run the following in a thread
		Thread t = new Thread() {
			public void run() {
				mHandler.post(mUpdateResults);
			}
		};

		t.start();
	}
    
    private void reportError(String errorMsg) {
		if (errorMsg != null)
			myGlobal.reportError2Ixsano(thisActivity, "Problem in Android.MyTS: Error is " + errorMsg);
    }

    private void go2NetworkError() {
    	myGlobal.go2NextActivity(thisActivity, getString(R.string.networkerror_activity));
    }


    final Runnable mUpdateResults = new Runnable() {
        public void run() {
        	sortReturnedData();
        }
    };

    /**
     * Returns null for a null or empty list; otherwise it appends the current page as the "cp"
     * pair.
     */
    private ArrayList<String> addActivityInfo(ArrayList<String> data) {

    	if ((data == null) || (data.size() < 1))
    		return null;
    	
    	// Parameters form a flat list of alternating keys and values.
    	data.add("cp");
    	data.add(pageNum+"");

    	return data;
    }

    private void sortReturnedData() {
    
    	// Reset first, so that a reply with zero Results also ends in the no-match message.
    	ts = null;
    	
	    if (storeddata == null) {
			// A reply of 10 characters or fewer is not parsed, which leaves ts null and shows the
			// no-match message.
			if ((infoIxsano != null) && (infoIxsano.length() > 10)) {
				try {
					JSONObject jsonObj = new JSONObject(infoIxsano);
					totalCount = jsonObj.getInt("TotalCount");
					offset = jsonObj.getInt("Offset");

					JSONArray returnedTS = jsonObj.getJSONArray("Results");
					int numTS = returnedTS.length();
					
					if (numTS > 0) {
						ts = new ArrayList<IxsanoInfo>();
						for (int i=0; i<numTS; i++) {
							    IxsanoInfo tempts = new IxsanoInfo();
							    JSONObject obj = returnedTS.getJSONObject(i);
							    // Tour Stop and Ixsano get two different headers for titles
							    String temptitle = obj.optString("Title", null);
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
								// -999 marks a missing coordinate; only then are the integer
								// fields left unset. Scaling by MILLION turns 37.5 into 37500000.
								double temp = obj.optDouble("Lat", -999);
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
								tempts.completed = obj.optBoolean("Completed", false);
								tempts.banned = obj.optBoolean("Banned", false);
								tempts.inputProb = obj.optBoolean("InputProb", false);
								tempts.reason = obj.optString("Reason", null);

								ts.add(tempts);
						}
					}
				}
				catch (JSONException e) {
					// On a parse failure, report it, show the network error page and finish; the
					// return skips all view setup.
					myGlobal.reportError2Ixsano(thisActivity, "Problem parsing JSON data in MyTS. JSONException is " + e.getMessage());
					go2NetworkError();
					finish();
					return;
				}
			}
		}
		else {
			totalCount = storeddata.totalCount;
			offset = storeddata.offset;
			ts = storeddata.ts;
			isChecked  = storeddata.isChecked;
		}
	    
		LinearLayout message_block = (LinearLayout) findViewById(R.id.message_block);
		TextView message1 = (TextView) findViewById(R.id.message1);
		TextView message2 = (TextView) findViewById(R.id.message2);

		if (ts == null) {
			message1.setText("No matching tour stops.");
			message2.setVisibility(View.VISIBLE);
			message2.setText("Try again.");
		  	
			mSwitcher.setVisibility(View.GONE);
			
			// Child 0 is the loading view; the guard advances only once, so calling this again
			// does not move past the list.
			if (mSwitcher.getDisplayedChild() < 1)
				mSwitcher.showNext();

			dataUpdated = false;
		}
		else if (ts.size() > 0) {
			message_block.setVisibility(View.GONE);

			// Set up and handle the list of retrieved results
			ListView mList = (ListView) findViewById(R.id.list);

		    adapter = new AccountAdapter(thisActivity, new ArrayAdapter<IxsanoInfo>(
	    	      thisActivity, android.R.layout.simple_list_item_1, ts));
		    if (forwardActivity != null)
		    	adapter.setBackActivity(forwardActivity);
		    mList.setAdapter(adapter);

		    // set actions when items are clicked
		    mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		      public void onItemClick(AdapterView adaptor, View view, int position, long id) {
		    	  forward2RequestedData(position);
		      }
		    });
		    mList.setVisibility(View.VISIBLE);
			
		    // Checks restored from saved state are applied only after the adapter exists.
		    if (isChecked != null) {
		    	adapter.setCheckedItems(isChecked);
			    adapter.notifyDataSetChanged();
		    }
		    else if (adapter.isEmpty())
			    adapter.notifyDataSetChanged();
			
			// set the button listeners
		    removeButton = (Button) findViewById(R.id.remove);
		    removeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					removeItems();
				}
			});

			// in case we've come in later, set the PagePrev and PageNext buttons
		    boolean hasBackPage = (offset > 0) ? true : false;
		    // Page count rounds up, and the cast to double keeps the division from truncating:
		    // with pageLength 20, a TotalCount of 45 gives ceil(2.25) = 3 pages, so page 2 shows
		    // Next and page 3 does not.
		    int totalPages = (int) Math.ceil((double)totalCount / pageLength);
		    boolean hasNextPage = ((totalCount > 0) && (pageNum < totalPages)) ? true : false;
	    	
		    menu_next = (TextView) findViewById(R.id.menu_next);
		    menu_back = (TextView) findViewById(R.id.menu_back);
		    menu_separator = (TextView) findViewById(R.id.menu_separator);
		    	
		    if (hasBackPage) {
		    	menu_back.setVisibility(View.VISIBLE);
		    	menu_back.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// show the previous page
						show(thisActivity, pageNum-1);
						finish();
					}
				});
		    }
		    else
		    	menu_back.setVisibility(View.GONE);
		    
		    if (hasBackPage && hasNextPage)
		    	menu_separator.setVisibility(View.VISIBLE);
			else
		    	menu_separator.setVisibility(View.GONE);
		    	    
		    if (hasNextPage) {
		    	menu_next.setVisibility(View.VISIBLE);
		    	menu_next.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// show the next page
						show(thisActivity, pageNum+1);
						finish();
					}
				});
		    }
		    else
		    	menu_next.setVisibility(View.GONE);
		}
	    
		// Reset after the data is shown, so a later rotation can keep this list.
		isInputsChanged = false;
		dataUpdated = false;

		if (mSwitcher.getDisplayedChild() < 1)
			mSwitcher.showNext();
    }

	private void forward2RequestedData(int position) {

		int thisTSID = -1;
		IxsanoInfo tempts = new IxsanoInfo();
		tempts = ts.get(position);
		thisTSID = tempts.TourStopID;

		// Only positive IDs open a tour stop; -1 is the default when TourStopID is missing.
		if (thisTSID > 0)
			TourStop.show(thisActivity, thisTSID, -1, -1, forwardActivity, null);
	}

	private void displayRemoveError() {
		myGlobal.showLongToast(thisActivity, R.string.problem_remove_message);
	}
	
	/**
	 * If every row on the page was removed, go to the previous page, or back to page 1 if this was
	 * page 1; otherwise reload this page.
	 */
	private void reportRemovesAccepted() {
		// if every item on this page was removed, then go back to the previous page of data
		// otherwise, just reload this page of data
		boolean allChecked = true;
		if (adapter != null) {
			// This local array shadows the field and is read from the adapter's current checks.
			boolean[] isChecked = adapter.getCheckedItems();
			int max = isChecked.length;
			for (int i=0; i<max; i++) {
				if (!isChecked[i]) {
					allChecked = false;
					break;
				}
			}
		}
		
		if (allChecked) {
			if (pageNum > 1) {
				show(thisActivity, pageNum-1);
				finish();
			}
			else {
				show(thisActivity);
				finish();
			}
		}
		// reload this page of data
		else {
			// dataUpdated stops a rotation from handing back the list as it was before the
			// removal.
			dataUpdated = true;
			infoIxsano = null;
			ts = null;
			storeddata = null;
			// Because infoIxsano and storeddata are now null, calling onStart runs the load branch
			// again.
			onStart();
		}
	}
	
	private void removeItems() {
		// find out which, if any, items were selected, then remove them and reload the data - not just the page but all of the data since it was updated
		boolean[] isChecked = adapter.getCheckedItems();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		int max = isChecked.length;
		for (int i=0; i<max; i++) {
			if (isChecked[i])
				ids.add(ts.get(i).TourStopID);
		}
		max = ids.size();
		if (max < 1)
			myGlobal.showShortToast(thisActivity, R.string.no_selection_message);
		else {
			// build the list of URL parameters
			removeIDs = ""+String.valueOf(ids.get(0));
			if (max > 1) {
				for (int i=1; i<max; i++)
					removeIDs += ","+ids.get(i);
			}
			
			// need to confirm the actual removal by opening a dialog
			showConfirmRemove(max);
		}
	}
	
	public void showConfirmRemove(int count) {
		AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.warning);
		if (count > 1)
			builder.setTitle("Permanently remove these "+count+" tour stops?");
		else
			builder.setTitle("Permanently remove this tour stop?");
		builder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						// start the background thread to remove the data
						mRemoveTask = new RemoveUserTask().execute(removeIDs);
					}
				});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		// The dialog is kept in a field.
		dialog = builder.show();
	}
	  
  	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // keep the page number, the raw data and the checked items
 	    outState.putInt(STATE_PAGENUM, pageNum);
	  	// Saves the raw JSON reply, not the parsed list.
	  	outState.putString(STATE_INFO, infoIxsano);
	  	if (adapter != null)
	  		outState.putBooleanArray(STATE_CHECKED, adapter.getCheckedItems());
	}
	  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // while the list is still being fetched there is nothing to save: the new views show the
      // loading screen until the reply is displayed
      if ((mAccountTask != null) && (mAccountTask.getStatus() == UserTask.Status.RUNNING)) {
    	  setupViews();
    	  return;
      }
      // don't do a full re-load, save the data and redo the views
      storeddata = new TourStopsStoredData();
      storeddata.totalCount = totalCount;
      storeddata.offset = offset;
      storeddata.pageNum = pageNum;
      storeddata.ts = ts;
      if (adapter != null)
    	  storeddata.isChecked = adapter.getCheckedItems();
      // The layout is inflated again here because every view reference must point at the new
      // content view before mUpdateResults runs.
      setupViews();
      
 		// run the following in a thread
		Thread t = new Thread() {
			public void run() {
				mHandler.post(mUpdateResults);
			}
		};

		t.start();
  }

  // return significant state data here, e.g. when the screen orientation changes
  @Override
  public Object onRetainNonConfigurationInstance() {
      TourStopsStoredData datablock = null;

      // return this data only if something has not changed since the previous rotation, and the
      // list is not still being fetched
      if (!dataUpdated && !isInputsChanged
    		  && ((mAccountTask == null) || (mAccountTask.getStatus() != UserTask.Status.RUNNING))) {
	      datablock = new TourStopsStoredData();
	      datablock.totalCount = totalCount;
	      datablock.offset = offset;
	      datablock.pageNum = pageNum;
	      datablock.ts = ts;
	      if (adapter != null)
	    	  datablock.isChecked = adapter.getCheckedItems();
      }
      return datablock;
  }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// kill the network connectivity check, if active
		if ((cc != null) && (cc.isAlive()))
			cc.interrupt();
		// kill the helper thread
		if ((t != null) && (t.isAlive()))
			t.interrupt();
		
		if ((mAccountTask != null) && (mAccountTask.getStatus() == UserTask.Status.RUNNING))
			mAccountTask.cancel(true);
		if ((mRemoveTask != null) && (mRemoveTask.getStatus() == UserTask.Status.RUNNING))
			mRemoveTask.cancel(true);
		
		if (mHandler != null)
			mHandler.removeCallbacks(mUpdateResults);
		
		if (adapter != null)
			adapter.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
	    myGlobal.populateMenu(thisActivity, menu);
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
    
	// perform the AndroidData UserTask for the main block of text
    private class AccountDataUserTask extends UserTask<Void, Void, String> {
              
    	@Override
    	public String doInBackground(Void...unused){
    		
    		String data = null;
    		String dataURLStr = getString(R.string.myTourStopsURL);

    		// set up the parameters list
        	ArrayList<String> mydata = myGlobal.getCustomerInfo(thisActivity);
    		mydata = addActivityInfo(mydata);
    		String URLparams = myGlobal.getURLParams(mydata);

    		HttpURLConnection connection = null;

    		try {
    		    URL dataUrl = new URL(dataURLStr);
    		    connection = (HttpURLConnection) dataUrl.openConnection();

    		    // set up the connection properties
    		    connection.setRequestMethod("POST");
    		    connection.setDoInput(true);
    		    connection.setDoOutput(true);
    		    connection.setRequestProperty ( "Content-Type", "application/x-www-form-urlencoded");
    		    connection.setConnectTimeout(TIME_OUT);
    		    connection.setReadTimeout(TIME_OUT);
    		    String userAgent = "IxsanoAndroid";
                connection.setRequestProperty( "User-Agent", userAgent);
    		    connection.connect();
    		    
    		    // connect to service with the info needed to get this data
    		    OutputStream outputStream = null;
    		    // A body is written only when there are parameters; otherwise the POST is sent
    		    // with no body.
    		    if (URLparams.length() > 0) {
    		    	try {
    					// send the data and grab the response in one method call
    					outputStream = connection.getOutputStream();
    					OutputStreamWriter out = new OutputStreamWriter(outputStream);
    					out.write(URLparams.toString());
    					out.flush();
    					out.close();
    		    	}
    		    	finally {
    		    		if (outputStream != null)
    		    			outputStream.close();
    		    	}
    		    }
    			// read the entire response into one string
    			InputStream inputStream = null;
    			StringBuffer datain = new StringBuffer();
    			try {
    			    // Start the query
    				inputStream = connection.getInputStream();

    				if (inputStream != null) {
    				    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
    				    String string = null;
    				    // readLine drops line endings, so a reply spread over several lines is
    				    // joined into one string.
    				    while ((string = reader.readLine()) != null) {
    						datain.append(string);
    				     }
    				}
    				data = datain.toString();
    			}
    			finally {
    				if (inputStream != null)
    					inputStream.close();
    			}
    		}
    		catch (IOException e) {
    			reportError("Problem in Android.MyTS.IOException: Could not get data for "+URLparams+". Message is " + e.getMessage());
    			return null;
    		}
    		catch (Exception e) {
    			reportError("Problem in Android.MyTS.Exception: Could not get data for "+URLparams+". Message is " + e.getMessage());
    			return null;
    		}
    		finally {
    			try {
    				connection.disconnect();
    			}
    		    catch (Exception e) {
    			    reportError("Problem in Android.MyTS.Exception: Exception while closing streams for Flag URL is "+URLparams+". Message is " + e.getMessage());
    			    // Returning from finally replaces any result with "Problem", which
    			    // onPostExecute sends to the network error page.
    			    return "Problem";
    		    } 
    		}
            
    		return data;
    	}
    		
    	// show the network error page on a problem, otherwise display the returned data
        public void onPostExecute(String data){
        	
        	// "Problem" and "InputProblem", in any letter case, go to the network error page; null
        	// goes to DisplayData, which keeps any earlier data.
        	if ((data != null) && (data.equalsIgnoreCase("Problem") || data.equalsIgnoreCase("InputProblem")))
        		go2NetworkError();
        	else {        	
        		DisplayData(data);
        	}
        }
    }
    
	// perform the RemoveTS UserTask for removing the selected items
    private class RemoveUserTask extends UserTask<String, Void, String> {
              
    	@Override
    	public String doInBackground(String... params){
    		
    		String data = null;
    		String removeURLStr = getString(R.string.removeCT_TS_URL);

    		// set up the parameters list
        	ArrayList<String> mydata = myGlobal.getCustomerInfo(thisActivity);
    		mydata = addActivityInfo(mydata);
    		// Added after the "cp" pair, in the same key-then-value order.
    		mydata.add("type");
    		mydata.add("ts");
    		mydata.add("ids");
    		mydata.add(params[0]);
    		String URLparams = myGlobal.getURLParams(mydata);

    		HttpURLConnection connection = null;

    		try {
    		    URL removeUrl = new URL(removeURLStr);
    		    connection = (HttpURLConnection) removeUrl.openConnection();

    		    // set up the connection properties
    		    connection.setRequestMethod("POST");
    		    connection.setDoInput(true);
    		    connection.setDoOutput(true);
    		    connection.setRequestProperty ( "Content-Type", "application/x-www-form-urlencoded");
    		    connection.setConnectTimeout(TIME_OUT);
    		    connection.setReadTimeout(TIME_OUT);
    		    String userAgent = "IxsanoAndroid";
                connection.setRequestProperty( "User-Agent", userAgent);
    		    connection.connect();
    		    
    		    // connect to service with the info needed to get this data
    		    OutputStream outputStream = null;
    		    if (URLparams.length() > 0) {
    		    	try {
    					// send the data and grab the response in one method call
    					outputStream = connection.getOutputStream();
    					OutputStreamWriter out = new OutputStreamWriter(outputStream);
    					out.write(URLparams.toString());
    					out.flush();
    					out.close();
    		    	}
    		    	finally {
    		    		if (outputStream != null)
    		    			outputStream.close();
    		    	}
    		    }
    			// read the entire response into one string
    			InputStream inputStream = null;
    			StringBuffer datain = new StringBuffer();
    			try {
    			    // Start the query
    				inputStream = connection.getInputStream();

    				if (inputStream != null) {
    				    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
    				    String string = null;
    				    while ((string = reader.readLine()) != null) {
    						datain.append(string);
    				     }
    				}
    				data = datain.toString();
    			}
    			finally {
    				if (inputStream != null)
    					inputStream.close();
    			}
    		}
    		catch (IOException e) {
    			reportError("Problem in Android.MyTS.IOException: Could not remove favorite tour stop = "+params[0]+" for "+URLparams+". Message is " + e.getMessage());
    			return null;
    		}
    		catch (Exception e) {
    			reportError("Problem in Android.MyTS.Exception: Could not remove favorite tour stop = "+params[0]+" for "+URLparams+". Message is " + e.getMessage());
    			return null;
    		}
    		finally {
    			try {
    				connection.disconnect();
    			}
    		    catch (Exception e) {
    			    reportError("Problem in Android.MyTS.Exception: Exception while closing streams for RemoveFaves URL is "+URLparams+". Message is " + e.getMessage());
    			    // A failed disconnect returns null, which onPostExecute reports as a removal
    			    // error.
    			    return null;
    		    } 
    		}
            
    		return data;
    	}
    		
    	// report the accepted removal, otherwise show the removal error
        public void onPostExecute(String data){
        	
            // Only an exact, case-sensitive "RemoveOK" counts as success.
            if ((data == null) || !data.equals("RemoveOK"))
            	displayRemoveError();
            else
            	reportRemovesAccepted();
        }
    }
    
}
