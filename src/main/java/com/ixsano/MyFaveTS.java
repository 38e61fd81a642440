/*
 * Shows the signed-in user's favourite tour stops as a paged, checkable list and lets them remove
 * the checked ones. onCreate and onStart confirm a login and a known location, then either fetch
 * the current page with AccountDataUserTask or reuse a retained or saved copy. Each reply goes
 * through DisplayData, which posts mUpdateResults to the UI handler so that sortReturnedData
 * parses the JSON into IxsanoInfo rows, binds the adapter and sets the paging links. Removal runs
 * from removeItems through a confirm dialog to RemoveUserTask; a "RemoveOK" reply makes
 * reportRemovesAccepted refetch the page or open another one. Parsed state is carried across
 * recreation in TourStopsStoredData, and the raw reply is kept in the saved-state bundle.
 */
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

public class MyFaveTS extends Activity {
	private static final String TAG = "MyFaveTS";
	/**
	 * Intent extra holding the requested page; initialize reads it only when there is no saved
	 * instance state.
	 */
	private static final String EXTRA_PAGENUM = "com.ixsano.myfavets.pageNum";

	/**
	 * Bundle keys that onSaveInstanceState writes and initialize reads back: the page number, the
	 * raw JSON reply and the per-row check states.
	 */
	private static final String STATE_PAGENUM = "com.ixsano.myfavets.state_pageNum";
	private static final String STATE_INFO = "com.ixsano.myfavets.state_infoIxsano";
	private static final String STATE_CHECKED = "com.ixsano.myfavets.state_checked";

	private static final int TIME_OUT = 30000;	// 30 second timeout of connections
	/**
	 * Page size used to count pages: a TotalCount of 45 gives ceil(45/20) = 3 pages.
	 */
	private static final int pageLength = 20;
	/**
	 * Converts decimal degrees to integer microdegrees, so a Lat of 37.5 becomes 37500000.
	 */
	public static final double MILLION = 1000000.0;
	
	/**
	 * Raw JSON text of the last accepted reply, parsed by sortReturnedData whenever no retained
	 * data is present.
	 */
	private String infoIxsano = null;
	private UserTask<Void, Void, String> mAccountTask;
	private UserTask<String, Void, String> mRemoveTask;
    /**
     * Parsed page retained across recreation; when it is non-null, sortReturnedData takes the
     * rows, counts and checks from it instead of parsing infoIxsano.
     */
    private TourStopsStoredData storeddata = null;
    /**
     * Check state per list row, index-aligned with ts.
     */
    private boolean[] isChecked = null;
    
    /**
     * Label for the header back button; forwardActivity is the name handed to the adapter and to
     * TourStop.
     */
    private String backActivity = "Account";
    private String forwardActivity = "Fave TS";
	/**
	 * 1-based page being shown; totalCount and offset come from the reply and decide which paging
	 * links appear.
	 */
	private int pageNum = 1;
	private int totalCount = 0;
	private int offset = 0;
	
	private Global myGlobal = new Global();
	/**
	 * Connectivity checker thread; onStart interrupts the previous one before starting its
	 * replacement, and onDestroy interrupts it.
	 */
	private CheckConn cc = null;
	/**
	 * Bound to the thread that creates the activity, so runnables posted from worker threads run
	 * where views may be touched.
	 */
	final Handler mHandler = new Handler();
	Thread t = null;
	/**
	 * Comma-separated TourStopIDs built by removeItems and sent by RemoveUserTask once the dialog
	 * is confirmed.
	 */
	private String removeIDs = null;
	
	int thisCustID = -1;
	/**
	 * Nickname and length unit captured at creation; onStart compares them with current values to
	 * notice a user or unit change.
	 */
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
	
    /**
     * dataUpdated is set after a partial remove and isInputsChanged after a user or unit change;
     * while either is true no snapshot is retained, and sortReturnedData clears both.
     */
    private boolean dataUpdated = false;
    boolean isInputsChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisActivity = this;
    	thisNickname = myGlobal.getNickname(thisActivity);
		thisLU = myGlobal.getPrefLengthUnit(thisActivity);
		// No stored nickname means no login, so the login screen opens and this screen closes
		// without building any views.
		if (thisNickname == null) {          
			LoginCall.show(thisActivity, "MyFaveTS");
			finish();
		} else {	
			initialize(savedInstanceState);
			setupViews();		// sets up the UI and event handlers
		}
	}

    @Override
    protected void onStart() {
        super.onStart();
    	// Login is checked again on every start because the user may have signed out while another
    	// screen was in front.
    	String checkNickname = myGlobal.getNickname(thisActivity);
		if (checkNickname == null) {          
			LoginCall.show(thisActivity, "MyFaveTS");
			finish();
  		} else {
	        // Any earlier checker is interrupted first so that at most one runs.
	        if (cc != null) {cc.interrupt();}
	    	cc = new CheckConn(thisActivity, true, "MyFaveTS");
	    	cc.start();
	        // A latitude at or below -99999999 counts as no known location, so the location access
	        // screen is shown instead of the list.
	        if (myGlobal.getLat(thisActivity) <= -99999999) {
	        	myGlobal.showCurrLocAccess(thisActivity, "MyFaveTS", true, -1, backActivity, -1, -1, -1);
	        } else {
				// Object handed over by the previous instance through
				// onRetainNonConfigurationInstance; null on a fresh start.
				storeddata = (TourStopsStoredData) getLastNonConfigurationInstance();
				String checkLU = myGlobal.getPrefLengthUnit(thisActivity);
				// A different user or length unit makes every cached copy stale: clearing all
				// three and rebuilding the views forces the fetch branch below.
				if ((!TextUtils.equals(checkNickname, thisNickname)) ||(!TextUtils.equals(checkLU, thisLU))) {
					ts = null;
					infoIxsano = null;
					storeddata = null;
					isInputsChanged = true;
					setupViews();
				}
				thisNickname = checkNickname;
				thisLU = checkLU;
				// Four cases. With nothing cached, show the loading child and fetch. With
				// retained data for another page, fetch again. With retained data for this page,
				// redisplay it without going to the network. With only a saved reply, draw it.
				if ((infoIxsano == null) && (storeddata == null)) {
					mSwitcher.setDisplayedChild(0);
					mAccountTask = new AccountDataUserTask().execute();	
				} else if (storeddata != null) {
					int thisPageNum = storeddata.pageNum;
					if (thisPageNum != pageNum) {
						mSwitcher.setDisplayedChild(0);
						mAccountTask = new AccountDataUserTask().execute();	
					} else {
						DisplayData(null);
					}
				} else if (ts == null) {
					mHandler.post(mUpdateResults);
				}
	        }
  		}
    }

	/**
	 * Opens a new instance at the given page; the paging links and reportRemovesAccepted call it
	 * and then finish, which replaces this screen.
	 */
	static void show(Activity context, int thisPageNum) {
		Intent intent = new Intent(context, MyFaveTS.class);
		intent.putExtra(EXTRA_PAGENUM, thisPageNum);
		context.startActivity(intent);
	}
	
	static void show(Activity context) {
		show(context, 1);
	}
	
	/**
	 * Saved state takes priority over the intent; with neither, pageNum keeps its default of 1.
	 */
	private void initialize(Bundle savedInstanceState) {		// initialize instance variables
		
		if (savedInstanceState != null) {
			pageNum = savedInstanceState.getInt(STATE_PAGENUM);
			infoIxsano = savedInstanceState.getString(STATE_INFO);
			isChecked = savedInstanceState.getBooleanArray(STATE_CHECKED);
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				pageNum = (extras.containsKey(EXTRA_PAGENUM)) ? extras.getInt(EXTRA_PAGENUM) : 1;
			}
		}
	}
	
	/**
	 * Inflates the layout again, so every view field is looked up afresh; it runs on creation,
	 * after a user or unit change and after a configuration change. Switcher child 0 is the
	 * loading view and showNext moves to the content.
	 */
	private void setupViews() {
		setContentView(R.layout.account_major_list);

    	// Tapping the logo opens Explore and closes this screen.
    	ImageView geogadname = (ImageView) findViewById(R.id.geogadname);
    	geogadname.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Explore.show(thisActivity);
				finish();
			}
		});
        backButton = (Button) findViewById(R.id.header_left_button);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(backActivity);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		header_label = (TextView) findViewById(R.id.header_label);
		header_label.setVisibility(View.VISIBLE);
		header_label.setText("Tour Stop Faves");
		
		mSwitcher = (ViewAnimator) findViewById(R.id.switcher_menu);
		mSwitcher.setAnimateFirstView(true);
	}

	/**
	 * A reply of one character or less leaves the previous infoIxsano in place. Checks are cleared
	 * so a fresh list starts unchecked, and the redraw is posted to the UI handler.
	 */
	private void DisplayData(String returnedData) {
		if ((returnedData != null) && (returnedData.length() > 1)) {
			infoIxsano = returnedData;
		} 
		isChecked = null;
		Thread t = new Thread() {
			public void run() { 
				mHandler.post(mUpdateResults);
			}
		};
		t.start();
	}
	
	/**
	 * Sends the message to the reporting call in Global; a null message sends nothing.
	 */
	private void reportError(String errorMsg) {
		if (errorMsg != null) {
			myGlobal.reportError2Ixsano(thisActivity, "Problem in Android."+TAG+": Error is "+errorMsg);
		}
	}
	
	private void go2NetworkError() {
		myGlobal.go2NextActivity(thisActivity, getString(R.string.networkerror_activity));
	}
	
	/**
	 * Appends the pair "cp" and the current page to the customer info, e.g. page 2 adds "cp","2";
	 * a null or empty list becomes null.
	 */
	private ArrayList<String> addActivityInfo(ArrayList<String> data) {
		if ((data != null) && (data.size() >= 1)) {
			data.add("cp");
			data.add(""+pageNum);
		} else {
			data = null;
		}
		return data;
	}
	
    /**
     * Posted to mHandler and removed from it in onDestroy.
     */
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
        	sortReturnedData();
        }
    };
    
    /**
     * ts is reset first, so a missing, short or empty reply ends on the "No matching tour stops"
     * message. A reply of 10 characters or less is not parsed at all.
     */
    private void sortReturnedData() {
        ts = null;
    	if (storeddata == null) {
	    	if ((infoIxsano != null) && (infoIxsano.length() > 10)) {
	    		try {
	    			JSONObject jsonObj = new JSONObject(infoIxsano);
	    			// TotalCount, Offset and Results are required, and if any is absent a
	    			// JSONException goes to the catch below; per-row fields use opt defaults of
	    			// null, -1 or false.
	    			totalCount = jsonObj.getInt("TotalCount");
	    			offset = jsonObj.getInt("Offset");
	    			JSONArray returnedTS = jsonObj.getJSONArray("Results");
	    			int numTS = returnedTS.length();
	    			// An empty Results array leaves ts null, the same as having no reply.
	    			if (numTS > 0) {
	    	        	ts = new ArrayList<IxsanoInfo>();
	    				for (int i=0; i<numTS; i++) {
	    					IxsanoInfo tempts = new IxsanoInfo();
	    					JSONObject obj = returnedTS.getJSONObject(i);
			    			// Rows with no Title use Name instead.
			    			String temptitle = obj.optString("Title", null);
	    					if (temptitle == null) {
	    						temptitle = obj.optString("Name", null);
	    					}
	    					tempts.title = temptitle;
	    					tempts.author = obj.optString("Author", null);
	    					tempts.imageURL = obj.optString("ImageURL", null);
	    					tempts.format = obj.optString("Format", null);
	    					tempts.showAds = obj.optBoolean("ShowAds", false);
	    					tempts.TourID = obj.optInt("TourID", -1);
	    					tempts.CustomTourID = obj.optInt("CustomTourID", -1);
	    					tempts.TourStopID = obj.optInt("TourStopID", -1);
	    					tempts.numRatings = obj.optInt("NumRatings", -1);
	    					tempts.rating = obj.optDouble("Rating", -1.0);
	    					// -999 marks a missing coordinate, and the integer microdegree field
	    					// is set only when a value is present; a Lng of -122.25 gives
	    					// -122250000, and the cast truncates toward zero.
	    					double temp = obj.optDouble("Lat", -999.0);
	    					tempts.dlat = temp;
	    					if (temp > -999.0) tempts.lat = (int) (temp * MILLION);
	    					temp = obj.optDouble("Lng", -999.0);
	    					tempts.dlng = temp;
	    					if (temp > -999.0) tempts.lng = (int) (temp * MILLION);
	    					tempts.dist = obj.optString("Distance", null);
	    					tempts.date = obj.optString("Uploaded", null);
	    					tempts.totalTime = obj.optString("Time", null);
	    	            	ts.add(tempts);
	    				}
	    			}
	    		} catch (JSONException e) {
					// Malformed JSON is reported, the network error screen opens and this screen
					// closes; the return skips all view setup.
					myGlobal.reportError2Ixsano(thisActivity, "Problem parsing JSON data in "+TAG+". JSONException is "+e.getMessage());
					go2NetworkError();
					finish();
					return;
	    		}
	    	}
    	} else {	// there is storeddata
			// Retained path: nothing is parsed, and the checks come back from the previous
			// instance.
			totalCount = storeddata.totalCount;
			offset = storeddata.offset;
            ts = storeddata.ts;
			isChecked = storeddata.isChecked;
    	}
    	
       	LinearLayout message_block = (LinearLayout) findViewById(R.id.message_block);
       	TextView message1 = (TextView) findViewById(R.id.message1);
       	TextView message2 = (TextView) findViewById(R.id.message2);
		// No rows: the message block stays visible and the switcher is hidden.
		if (ts == null) {
    		message1.setText("No matching tour stops.");
    		message2.setVisibility(View.VISIBLE);
    		message2.setText("Try again.");
    		mSwitcher.setVisibility(View.GONE);
    		if (mSwitcher.getDisplayedChild() < 1) mSwitcher.showNext();
			dataUpdated = false;
		} else if (ts.size() > 0) {
       		message_block.setVisibility(View.GONE);
        	ListView mList = (ListView) findViewById(R.id.list);
        	// List positions map directly to ts indices, which forward2RequestedData and
        	// removeItems rely on.
        	adapter = new AccountAdapter(thisActivity, new ArrayAdapter<IxsanoInfo>(thisActivity,
    				android.R.layout.simple_list_item_1, ts));
        	if (forwardActivity != null) adapter.setBackActivity(forwardActivity);
    		
    		mList.setAdapter(adapter);
    		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			public void onItemClick(AdapterView adaptor, View view, int position, long id) {
                	forward2RequestedData(position);
    			}
    		});
    		mList.setVisibility(View.VISIBLE);
    		// Checks restored from the bundle or the retained data are applied; DisplayData has
    		// already cleared them for a fresh reply.
    		if (isChecked != null) {
                adapter.setCheckedItems(isChecked);
                adapter.notifyDataSetChanged();
    		} else if (adapter.isEmpty()) {
    			adapter.notifyDataSetChanged();
    		}
       		removeButton = (Button) findViewById(R.id.remove);
       		removeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					removeItems();
				}
       		});

       		// A back link appears when offset > 0 and a next link while pages remain, e.g.
       		// TotalCount 45 on page 2 with offset 20 gives 3 pages, so both links and the
       		// separator show.
       		boolean hasBackPage = false, hasNextPage = false;
		   	hasBackPage = (offset > 0);
		   	int totalPages = (int) Math.ceil(totalCount*1.0/pageLength);
		   	hasNextPage = ((totalCount > 0) && (pageNum < totalPages));
		   	
			menu_next = (TextView)findViewById(R.id.menu_next);
			menu_back = (TextView)findViewById(R.id.menu_back);
			menu_separator = (TextView)findViewById(R.id.menu_separator);
			if (hasBackPage) {
				menu_back.setVisibility(View.VISIBLE);
				menu_back.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						show(thisActivity, pageNum-1);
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
						show(thisActivity, pageNum+1);
						finish();
					}
         		});
			} else {
				menu_next.setVisibility(View.GONE);
			}
		}
		// Clearing the flags after drawing lets the shown state be retained again.
		isInputsChanged = false;
		dataUpdated = false;
		// Leaves the loading child if it is still showing.
		if (mSwitcher.getDisplayedChild() < 1) mSwitcher.showNext();
    }

    /**
     * Opens the tour stop for the tapped row; rows without a positive TourStopID do nothing.
     */
    private void forward2RequestedData(int position) {
    	IxsanoInfo tempts = new IxsanoInfo();
    	tempts = ts.get(position);
		int thisTSID = tempts.TourStopID;
    	if (thisTSID > 0) {
    		TourStop.show(thisActivity, thisTSID, -1, -1, forwardActivity, null);
    	}
    }
    
    private void displayRemoveError() {
		myGlobal.showLongToast(thisActivity, R.string.problem_remove_message);
    }
    
    /**
     * If every row was removed, this page is now empty, so the previous page opens, or page 1 is
     * reloaded when already on page 1. Otherwise all caches are dropped and onStart runs again,
     * which refetches the current page. With no adapter, allChecked stays true.
     */
    private void reportRemovesAccepted() {
    	boolean allChecked = true;
    	if (adapter != null) {
    		boolean[] isChecked = adapter.getCheckedItems();
    		for (int i=0, max=isChecked.length; i<max; i++) {
    			if (!isChecked[i]) { allChecked = false; break; }
    		}
    	}
    	if (allChecked) {
    		if (pageNum > 1) {
    			show(thisActivity, pageNum-1);
    			finish();
    		} else {
        		show(thisActivity);
        		finish();
    		}
    	} else {
			dataUpdated = true;
			infoIxsano = null;
            ts = null;
            storeddata = null;
    		onStart();
    	}
    }
    
    /**
     * Collects the TourStopIDs of checked rows by index into ts; rows 0 and 2 checked with IDs 11
     * and 42 give "11,42". With nothing checked, a toast is shown and no dialog opens.
     */
    private void removeItems() {
    	boolean[] isChecked = adapter.getCheckedItems();
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (int i=0, max=isChecked.length; i<max; i++) {
    		if (isChecked[i]) ids.add(ts.get(i).TourStopID);
    	}
        int max = ids.size();
    	if (max < 1) {
    		myGlobal.showShortToast(thisActivity, R.string.no_selection_message);
    	} else {
    		removeIDs = ""+String.valueOf(ids.get(0));
    		if (max > 1) {
    			for (int i=1; i<max; i++) {
    				removeIDs = removeIDs + "," + ids.get(i);
    			}
    		}
    		showConfirmRemove(max);
    	}
    }
    
	/**
	 * The title switches between singular and plural on count; only Remove starts the request,
	 * using removeIDs as built just before.
	 */
	public void showConfirmRemove (int count) {
		AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
        builder.setCancelable(true);
		builder.setIcon(R.drawable.warning);
		if (count > 1) {
			builder.setTitle("Remove these " + count + " favorite tour stops?");
		} else {
			builder.setTitle("Remove this favorite tour stop?");
		}
		builder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				mRemoveTask = new RemoveUserTask().execute(removeIDs);	
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		dialog = builder.show();
	}
	
	/**
	 * The parsed list is not saved, so a restored instance parses infoIxsano again in onStart.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGENUM, pageNum);
        outState.putString(STATE_INFO, infoIxsano);
        if (adapter != null) {
        	outState.putBooleanArray(STATE_CHECKED, adapter.getCheckedItems());
        }
    }

	/**
	 * Snapshots the parsed state, rebuilds the layout for the new configuration and redraws from
	 * the snapshot without a network call.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // While the list is still being fetched there is nothing to keep: the rebuilt layout shows
	    // the loading view until the reply is drawn.
	    if ((mAccountTask != null) && (mAccountTask.getStatus() == UserTask.Status.RUNNING)) {
	    	setupViews();
	    	return;
	    }
		storeddata = new TourStopsStoredData();
	    storeddata.totalCount = totalCount;
	    storeddata.offset = offset;
	    storeddata.pageNum = pageNum;
	    storeddata.ts = ts;
        if (adapter != null) storeddata.isChecked = adapter.getCheckedItems();
		setupViews();
		Thread t = new Thread() { 
    		public void run() { 
    			mHandler.post(mUpdateResults);
    		}
    	};
    	t.start();
	}  
	
	/**
	 * The returned object is what onStart reads through getLastNonConfigurationInstance; null
	 * leaves the next instance to rely on the bundle or a fresh fetch.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
        TourStopsStoredData datablock = null;
        // Nothing is kept while the list is still being fetched, so the next instance fetches it.
        if (!dataUpdated && !isInputsChanged
        		&& ((mAccountTask == null) || (mAccountTask.getStatus() != UserTask.Status.RUNNING))) {
            datablock = new TourStopsStoredData();
            datablock.totalCount = totalCount;
            datablock.offset = offset;
            datablock.pageNum = pageNum;
            datablock.ts = ts;
    		if (adapter != null) datablock.isChecked = adapter.getCheckedItems();
        }
        return datablock;
	}
	
	/**
	 * Stops the checker, cancels running tasks and drops any pending redraw so nothing touches
	 * views after destruction, then lets the adapter release its resources.
	 */
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	if ((cc != null) && cc.isAlive()) {
			cc.interrupt();  	
    	}
		if ((t != null) && t.isAlive()) {
			t.interrupt();  	
    	}
        if ((mAccountTask != null) && (mAccountTask.getStatus() == UserTask.Status.RUNNING)) {
        	mAccountTask.cancel(true);
        }
        if ((mRemoveTask != null) && (mRemoveTask.getStatus() == UserTask.Status.RUNNING)) {
            mRemoveTask.cancel(true);
        }
        if (mHandler != null) mHandler.removeCallbacks(mUpdateResults);
        if (adapter != null) adapter.onDestroy();
	}
	
	/**
	 * Global fills the menu here and again before each display; thisMenu is kept for
	 * performMenuOptions.
	 */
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

	/**
	 * Posts the customer info plus the page as a form-encoded body to the faves URL and returns
	 * the whole reply. On any exception, data stays null and onPostExecute passes it on to
	 * DisplayData.
	 */
	private class AccountDataUserTask extends UserTask<Void, Void, String> {
		@Override
		public String doInBackground(Void... params) {
			String dataURLStr = getString(R.string.myTSFavesURL);
			ArrayList<String> mydata = myGlobal.getCustomerInfo(thisActivity);
			mydata = addActivityInfo(mydata);
	        String URLparams = myGlobal.getURLParams(mydata);
			HttpURLConnection connection = null;
			String data = null, string = null; 
        	try {
	            URL dataUrl = new URL(dataURLStr);
	            connection = (HttpURLConnection) dataUrl.openConnection();
	            connection.setRequestMethod("POST");
	            connection.setDoInput(true);
	            connection.setDoOutput(true);
	            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
	     		connection.setConnectTimeout(TIME_OUT);
	     		connection.setReadTimeout(TIME_OUT);
	     		String userAgent = "IxsanoAndroid";
	     		connection.setRequestProperty("User-Agent", userAgent);  
	            connection.connect(); 
		        // The body is written only when there are parameters to send.
		        if (URLparams.length()>0){
		    		 OutputStream outputStream = null;
		    		 try {
		                outputStream = connection.getOutputStream();
		                OutputStreamWriter out = new OutputStreamWriter(outputStream);
		                out.write(URLparams.toString());
		                out.flush();
		                out.close();
		            } finally {
		                if (outputStream != null) {
		                    outputStream.close();
		                }
		            }
		        }
		    	InputStream inputStream = null;
		    	StringBuffer datain = new StringBuffer();
		        try {
		            inputStream = connection.getInputStream();
		            if (inputStream != null) {
		            	BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		      			// readLine strips line breaks, so a multi-line reply is joined into one
		      			// string.
		      			while ((string = reader.readLine()) != null) {
		        			datain.append(string);
		        		}
		      		}
		            data = datain.toString();
		      	} finally {
		      		if (inputStream != null) {
		                inputStream.close();
		            }
		      	}
        	} catch (IOException e) {
 				reportError("Problem in Android."+TAG+".IOException: Could not get data for "+URLparams+". Message is "+e.getMessage());
  			} catch (Exception e) {
 				reportError("Problem in Android."+TAG+".Exception: Could not get data for "+URLparams+". Message is "+e.getMessage());
  			} finally {
  	            // If disconnect itself throws, "Problem" is returned, which sends the user to the
  	            // network error screen.
  	            try { connection.disconnect(); } 
  	            catch (Exception e) {
 					reportError("Problem in Android."+TAG+".Exception: Exception while closing streams for Flag URL is "+URLparams+". Message is "+e.getMessage());
 					return "Problem";
 	            }
  	        }
        	return data;
    	}
    	
	    @Override
	    public void onPostExecute(String data) {
		    // "Problem" and "InputProblem", in any case, open the network error screen; anything
		    // else, null included, goes to DisplayData.
		    if ((data != null) && (data.equalsIgnoreCase("Problem") || data.equalsIgnoreCase("InputProblem"))) {
    			go2NetworkError();
		    } else {
				DisplayData(data);
		    }
	    }
	}
	
	/**
	 * Uses the same request shape as the list fetch, plus the ids to remove; only an exact
	 * "RemoveOK" reply counts as success.
	 */
	private class RemoveUserTask extends UserTask<String, Void, String> {
		@Override
		public String doInBackground(String... params) {
			String removeURLStr = getString(R.string.removeFavesURL);
			ArrayList<String> mydata = myGlobal.getCustomerInfo(thisActivity);
			mydata = addActivityInfo(mydata);
			// Adds the pairs "type"/"ts" and "ids"/comma list after the customer info and page.
			mydata.add("type");
			mydata.add("ts");
			mydata.add("ids");
			mydata.add(params[0]);
	        String URLparams = myGlobal.getURLParams(mydata);
			HttpURLConnection connection = null;
			String data = null, string = null; 
        	try {
	            URL removeUrl = new URL(removeURLStr);
	            connection = (HttpURLConnection) removeUrl.openConnection();
	            connection.setRequestMethod("POST");
	            connection.setDoInput(true);
	            connection.setDoOutput(true);
	            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
	     		connection.setConnectTimeout(TIME_OUT);
	     		connection.setReadTimeout(TIME_OUT);
	     		String userAgent = "IxsanoAndroid";
	     		connection.setRequestProperty("User-Agent", userAgent);
	            connection.connect(); 
		        if (URLparams.length()>0){
		    		 OutputStream outputStream = null;
		    		 try {
		                outputStream = connection.getOutputStream();
		                OutputStreamWriter out = new OutputStreamWriter(outputStream);
		                out.write(URLparams.toString());
		                out.flush();
		                out.close();
		            } finally {
		                if (outputStream != null) {
		                    outputStream.close();
		                }
		            }
		        }
		    	InputStream inputStream = null;
		    	StringBuffer datain = new StringBuffer();
		        try {
		            inputStream = connection.getInputStream();
		            if (inputStream != null) {
		            	BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		      			while ((string = reader.readLine()) != null) {
		        			datain.append(string);
		        		}
		      		}
		            data = datain.toString();
		      	} finally {
		      		if (inputStream != null) {
		                inputStream.close();
		            }
		      	}
        	} catch (IOException e) {
 				reportError("Problem in Android."+TAG+".IOException: Could not remove favorite tour stop = "+params[0]+" for "+URLparams+". Message is "+e.getMessage());
  			} catch (Exception e) {
 				reportError("Problem in Android."+TAG+".Exception: Could not remove favorite tour stop = "+params[0]+" for "+URLparams+". Message is "+e.getMessage());
  			} finally {
  	            try { connection.disconnect(); } 
  	            catch (Exception e) {
 					reportError("Problem in Android."+TAG+".Exception: Exception while closing streams for RemoveFaves URL is "+URLparams+". Message is "+e.getMessage());
 					// A failed disconnect returns null, which onPostExecute shows as a remove
 					// error.
 					return null;
 	            }
  	        }
	    	return data;
	    }
	    
	    @Override
	    public void onPostExecute(String data) {
	    	// Any other reply, including null from a failed request, shows the error toast and
	    	// leaves the list and checks as they are.
	    	if ((data != null) && (data.equals("RemoveOK"))) {
	    		reportRemovesAccepted();
	    	} else {
	    		displayRemoveError();
	    	}
	    }
	}
}
