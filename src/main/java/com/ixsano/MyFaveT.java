/*
 * Shows one page of the logged-in user's favorite tours from a server, lets the user tick rows and
 * remove them, and moves between pages by relaunching itself with a page number. onStart checks
 * the login, starts a CheckConn thread and checks the location. It then either fetches the page
 * with AccountDataUserTask, reuses data retained across a configuration change, or redraws the
 * JSON reply saved in the instance state. DisplayData keeps the fetched JSON in infoIxsano and
 * posts mUpdateResults, whose sortReturnedData parses it on the handler's thread and builds the
 * adapter and paging links. Removal gathers the checked TourIDs into removeIDs, confirms them in a
 * dialog and posts them with RemoveUserTask, then either relaunches a page or clears all cached
 * data and fetches again.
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

public class MyFaveT extends Activity {
	/**
	 * Intent extra holding the 1-based page number; show writes it and initialize reads it when
	 * there is no saved state.
	 */
	private static final String EXTRA_PAGENUM = "com.ixsano.myfavet.pageNum";
	/**
	 * Bundle keys written by onSaveInstanceState and read back by initialize when the activity is
	 * re-created.
	 */
	private static final String STATE_PAGENUM = "com.ixsano.myfavet.state_pageNum";
	private static final String STATE_INFO = "com.ixsano.myfavet.state_infoIxsano";
	private static final String STATE_CHECKED = "com.ixsano.myfavet.state_checked";
	
	/**
	 * Kept so onConfigurationChanged, onRetainNonConfigurationInstance and onDestroy can test
	 * whether a page fetch is still running.
	 */
	private UserTask<Void, Void, String> mAccountTask;
	private UserTask<String, Void, String> mRemoveTask;
	
	/**
	 * Raw JSON reply of the last good fetch; it is saved in the instance state, so a re-created
	 * activity can redraw without fetching again.
	 */
	private String infoIxsano = null;
	/**
	 * Data handed over across a configuration change; while it is not null, sortReturnedData
	 * copies from it and does not parse infoIxsano.
	 */
	private TourStopsStoredData storeddata = null;
	/**
	 * Per-row check states to restore into the adapter, indexed by list position.
	 */
	private boolean[] isChecked = null;
	private String backActivity = "Account";
	/**
	 * Label handed to each adapter through setBackActivity.
	 */
	private String forwardActivity = "Fave Tour";
	/**
	 * 1-based page being shown; it stays 1 when neither the saved state nor the intent extras
	 * supply one.
	 */
	private int pageNum = 1;
	/**
	 * totalCount and offset come from the reply and decide which paging links are shown.
	 */
	private int totalCount = 0;
	private int offset = 0;
	/**
	 * Rows per page, used only to work out the page count from totalCount.
	 */
	private static final int pageLength = 20;
	
	private Global myGlobal = new Global();
	private CheckConn cc = null;
	final Handler mHandler = new Handler();
	Thread t = null;
	/**
	 * Comma-separated TourIDs of the checked rows, built by removeItems and sent by
	 * RemoveUserTask.
	 */
	private String removeIDs = null;
	
	int thisCustID = -1;
	/**
	 * Nickname and length unit as of the last start; onStart compares fresh values against them to
	 * spot a change of user or unit.
	 */
	String thisNickname = null;
	String thisLU = null;
	String thisSessionID = null;
	boolean prettyScreen = false;
	boolean timerDisplay = false;
	private static final String TAG = "MyFaveT";
	
	/**
	 * Milliseconds, applied separately to the connect timeout and the read timeout.
	 */
	private static final int TIME_OUT = 30000;

	/**
	 * Scales degrees to whole millionths: a latitude of 40.7128 becomes 40712800.
	 */
	public static final double MILLION = 1000000.0;
	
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
	 * Set after a partial removal so the list about to be refetched is not handed to a new
	 * instance; cleared at the end of sortReturnedData.
	 */
	private boolean dataUpdated = false;
	/**
	 * Set when the nickname or unit changed; it also blocks retention and is cleared once the new
	 * page is drawn.
	 */
	boolean isInputsChanged = false;
	
    /** Called when activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        thisActivity = this;
        
        // check if logged in
        thisNickname = myGlobal.getNickname(thisActivity);
        thisLU = myGlobal.getPrefLengthUnit(thisActivity);
        // A null nickname means no login, so the login screen opens and this activity ends before
        // any views are built.
        if (thisNickname == null) {
        	LoginCall.show(thisActivity, TAG);
        	finish();
        } else {
        	// initialize restores the page number and any saved reply first; the fetch itself
        	// waits for onStart.
        	initialize(savedInstanceState);
            setupViews();
    	}
    }
    
    @Override
    protected void onStart() {
    	super.onStart();

    	// The nickname is read again on every start, so a logout done while this activity was
    	// stopped sends the user to login here too.
    	String checkNickname = myGlobal.getNickname(thisActivity);
    	
    	if (checkNickname == null) {
			LoginCall.show(thisActivity, TAG);
        	finish();
    	} else {
    		// Any CheckConn from an earlier start is interrupted before a new one is created and
    		// started.
    		if (cc != null) {
    			cc.interrupt();
    		}
    		cc = new CheckConn(thisActivity, true, TAG);
    		cc.start();
    		
    		// fail if there is no current location
    		if (myGlobal.getLat(thisActivity) <= -99999999) {
    			myGlobal.showCurrLocAccess(thisActivity, TAG, true, -1, 
    					backActivity, -1, -1, -1);
        	} else {
        		// This returns whatever onRetainNonConfigurationInstance handed over, or null on a
        		// fresh start, after a removal or when the previous instance was still fetching.
        		storeddata =(TourStopsStoredData) getLastNonConfigurationInstance();
               
               String checkLU = myGlobal.getPrefLengthUnit(thisActivity);
               // A different user or unit makes every held row stale, so the cached reply, list
               // and retained data are dropped and the layout is rebuilt before fetching.
               if (!TextUtils.equals(checkNickname, thisNickname) || !TextUtils.equals(checkLU, thisLU)) {
            	    ts = null;
            		infoIxsano = null;
            		storeddata = null;
            		isInputsChanged = true;
            		setupViews();
            }
            thisNickname = checkNickname;
            thisLU = checkLU;
            // No reply and no retained data means the loading view (child 0) is shown and the page
            // is fetched.
            if (infoIxsano == null && storeddata == null) {
            	mSwitcher.setDisplayedChild(0);
            	mAccountTask = new AccountDataUserTask().execute();
            } else if (storeddata != null) {
            	int thisPageNum = storeddata.pageNum;
            	// Retained data from another page is not shown; for example pageNum 3 from the
            	// intent against retained page 2 leads to a fresh fetch.
            	if (thisPageNum != pageNum) {
            		mSwitcher.setDisplayedChild(0);
            		mAccountTask = new AccountDataUserTask().execute();
            	} else {
            		DisplayData(null);
            	}
            } else if (ts == null) {
            	// Restored from saved state with no retained data: the saved reply is drawn.
            	mHandler.post(mUpdateResults);
            }
        }
    }
}

    /**
     * Each page runs as its own activity; the paging links and removals call this and then finish
     * the current one.
     */
    static void show(Activity context, int thisPageNum) {
    	Intent intent = new Intent(context, MyFaveT.class);
    	intent.putExtra(EXTRA_PAGENUM, thisPageNum);
    	context.startActivity(intent);
    }
    static void show(Activity context) {
    	show(context, 1);
    }

    /**
     * Saved state wins over intent extras; with extras lacking the key, or no extras at all,
     * pageNum ends up 1.
     */
    private void initialize(Bundle savedInstanceState) {
    	// check if state data saved, e.g., screen rotated
        if (savedInstanceState != null) {
        	pageNum = savedInstanceState.getInt(STATE_PAGENUM);
        	infoIxsano = savedInstanceState.getString(STATE_INFO);
        	isChecked  = savedInstanceState.getBooleanArray(STATE_CHECKED);
        } else {
        	// check if have passed values as extras
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
            	pageNum  = 1;
            	if (extras.containsKey(EXTRA_PAGENUM)) {
            		pageNum = extras.getInt(EXTRA_PAGENUM);
            	}
            }
        }
    }
    
    /**
     * Setting the content view discards the earlier views, so after any rebuild sortReturnedData
     * must run again to refill the list and links.
     */
    private void setupViews() {
    	setContentView(R.layout.account_major_list);
  
    	ImageView geogadname = (ImageView) findViewById(R.id.geogadname);
    	// The logo opens Explore and ends this activity.
    	geogadname.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			Explore.show(thisActivity);
    			finish();
    		}
    	});
    	
        backButton = (Button) findViewById(R.id.header_left_button);
        backButton.setVisibility(View.VISIBLE);
    	backButton.setText(backActivity);
    	backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
    		
    	});
    	
        header_label = (TextView) findViewById(R.id.header_label);
        header_label.setVisibility(View.VISIBLE);
    	header_label.setText("Tour Faves");
    	
    	mSwitcher = (ViewAnimator) findViewById(R.id.switcher_menu);
    	mSwitcher.setAnimateFirstView(true);	
    } 
    
   /**
    * The parse and view work is posted to mHandler, which was created with the activity, so it
    * runs on the main thread and not on the short thread started here.
    */
   private void DisplayData(String returnedData) {
	   // A null, empty or one-character response keeps the previously held infoIxsano, so a failed
	   // fetch redisplays older data if any was held.
	   if (returnedData != null && returnedData.length() > 1) {
		   infoIxsano = returnedData;
	   }
	   // Old ticks are cleared so they are not applied to the rows of a new reply.
	   isChecked = null;
	   Thread t = new Thread(){
    		public void run() {
    			mHandler.post(mUpdateResults);
    		}
    	};
    	t.start(); 
   }
    
    /**
     * Null messages are dropped; anything else goes to reportError2Ixsano with the TAG prefix.
     */
    private void reportError(String errorMsg) {
    	if (errorMsg != null) {
    		myGlobal.reportError2Ixsano(thisActivity, 
    				"Problem in Android." + TAG + ": Error is " + errorMsg);
    	}
    }
    
    private void go2NetworkError() {
    	myGlobal.go2NextActivity(thisActivity, 
        		getString(R.string.networkerror_activity));
    }
    
    /**
     * Appends the pair "cp" and the page number, so page 2 gives [..., "cp", "2"]; a null or empty
     * customer list gives null.
     */
    private ArrayList<String> addActivityInfo(ArrayList<String> data) {
    	if (data != null && data.size() >= 1) {
    		data.add("cp");
    		data.add("" + pageNum);
    	} else {
    		data = null;
    	}
    	return data;
    }

    // update display after new data returned
    final Runnable mUpdateResults = new Runnable() {

    	public void run() {
    		sortReturnedData();
    	}
    };
    
    /**
     * Builds ts either from retained storeddata or from the JSON in infoIxsano, then fills the
     * list or the empty message and sets the paging links. A JSON error reports the problem, opens
     * the network error screen and ends this activity.
     */
    private void sortReturnedData() {
    	// sort out JSON data to tours fave
    	ts = null;
    	
    	if (storeddata == null) {
    		// Replies of 10 characters or fewer are not parsed at all, which leads to the empty
    		// message.
    		if (infoIxsano != null && infoIxsano.length() > 10) {
    			try {
    				// The reply must be an object with TotalCount, Offset and a Results array; if
    				// any is missing, getInt or getJSONArray throws and the error path below runs.
    				JSONObject jsonObj = new JSONObject(infoIxsano);
    				totalCount = jsonObj.getInt("TotalCount");
    				offset = jsonObj.getInt("Offset");
    				JSONArray returnedTS = jsonObj.getJSONArray("Results");
    				int numTS = returnedTS.length();
    				// An empty Results array leaves the list null rather than empty, so it takes
    				// the same message path as no reply.
    				if (numTS > 0) {
    					ts = new ArrayList<IxsanoInfo>();
    					for (int i=0; i < numTS; i++) {
    						IxsanoInfo tempts = new IxsanoInfo();
    						JSONObject obj = returnedTS.getJSONObject(i);
    						// Rows without Title fall back to Name, and either may end up null.
    						String temptitle = obj.optString("Title", null);
    						if (temptitle == null) {
    							temptitle = obj.optString("Name", null);
    						}
    						tempts.title = temptitle;  // Title or name
    						tempts.author = obj.optString("Author", null);  
    						tempts.imageURL = obj.optString("ImageURL", null);
    						tempts.format = obj.optString("Format", null);				
    						tempts.showAds = obj.optBoolean("ShowAds", false);	
    						tempts.TourID = obj.optInt("TourID", -1);	
    						tempts.CustomTourID = obj.optInt("CustomTourID", -1);
    						tempts.TourStopID = obj.optInt("TourStopID", -1);
    						tempts.numRatings = obj.optInt("NumRatings", -1);
    						tempts.rating = obj.optDouble("Rating", -1);
    						// -999 marks a missing coordinate: dlat keeps -999 and lat is left at
    						// its default, while a present value is truncated to millionths.
    						double temp = obj.optDouble("Lat", -999);
    						tempts.dlat = temp;
    						if (temp > -999) {
    							tempts.lat = (int) (temp * MILLION);
    						}
    						temp = obj.optDouble("Lng", -999);	
    						tempts.dlng = temp;	
    						if (temp > -999) {
    							tempts.lng = (int) (temp * MILLION);
    						}				
    						tempts.dist = obj.optString("Distance", null);
    						tempts.date = obj.optString("Uploaded", null);
    						tempts.totalTime = obj.optString("Time", null);
                        
    						ts.add(tempts);
    					}
    				
    				}
    			} catch (JSONException e) {
    				// A malformed reply is reported, the network error screen opens and this
    				// activity ends; the cleanup at the end is skipped.
    				myGlobal.reportError2Ixsano(thisActivity, 
    						"Problem parsing JSON data in " + TAG + ". JSONException is " 
    								+ e.getMessage());
    				go2NetworkError();
    				finish();
					return;
    			}
    		}
    	} else {
    		// Retained values are copied back, including the ticks taken from the old adapter.
    		totalCount = storeddata.totalCount;
    		offset = storeddata.offset;
    		ts = storeddata.ts;
    		isChecked = storeddata.isChecked;
    	}
    	
    	// display
    	LinearLayout message_block = (LinearLayout) findViewById(R.id.message_block);
    	TextView message1 = (TextView) findViewById(R.id.message1);
    	TextView message2 = (TextView) findViewById(R.id.message2);
    	if (ts == null) {
    		// no returned data, so display messages
			message1.setText("No matching tours.");
			message2.setVisibility(View.VISIBLE);
			message2.setText("Try again.");
			mSwitcher.setVisibility(View.GONE);
			// Child 0 is the loading view; moving past it reveals the rest once the data is
			// settled.
			if (mSwitcher.getDisplayedChild() < 1) {
				mSwitcher.showNext();
			}
			dataUpdated = false;
    	} else if (ts.size() > 0) {
    		// had returned data, so display them
    		message_block.setVisibility(View.GONE);
    		ListView mList = (ListView) findViewById(R.id.list);
    		// A new adapter is built on every draw over the current list, so ticks are restored
    		// from isChecked when there are any.
    		adapter = new AccountAdapter(thisActivity, 
    				new ArrayAdapter<IxsanoInfo>(thisActivity, 
    						android.R.layout.simple_list_item_1, ts));
    		if (forwardActivity != null) {
    			adapter.setBackActivity(forwardActivity);
    		} 	
    	
    		mList.setAdapter(adapter);
    		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        		public void onItemClick(AdapterView adaptor, View view, 
        			int position, long id) {
        			forward2RequestedData(position);
        		} 	
    		});
    		mList.setVisibility(View.VISIBLE);
    		if (isChecked != null) {
    			adapter.setCheckedItems(isChecked);
    			adapter.notifyDataSetChanged();
    		} else if (adapter.isEmpty()) {
    			adapter.notifyDataSetChanged();
    		}
       
    		// set up buttons
    		removeButton = (Button) findViewById(R.id.remove);
    		// The remove listener is attached only here, after the adapter exists, so removeItems
    		// can read its checks.
    		removeButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				removeItems();
    			}	
    		});
       
         	// set back and next
    		boolean hasBackPage;
    		// A positive Offset means earlier rows exist, so the back link is shown.
    		if (offset > 0) {
    			hasBackPage = true; 
    		} else {
    			hasBackPage = false;
    		}
    		// For example a totalCount of 45 gives ceil(2.25) = 3 pages: page 2 shows a next link
    		// and page 3 does not.
    		int totalPages = (int) Math.ceil(1.0 * totalCount / pageLength);
    		boolean hasNextPage;
    		if (totalCount > 0 && pageNum < totalPages) {
    			hasNextPage = true; 
    		} else {
    			hasNextPage = false;
    		}
    		
    		menu_next = (TextView) findViewById(R.id.menu_next);
    		menu_back = (TextView) findViewById(R.id.menu_back);
    		menu_separator = (TextView) findViewById(R.id.menu_separator);
    		if (hasBackPage) {
    			menu_back.setVisibility(View.VISIBLE);
    			// Back and next start a fresh activity for the neighbouring page and end this one.
    			menu_back.setOnClickListener(new View.OnClickListener() {

    				public void onClick(View v) {
    					show(thisActivity, pageNum - 1);
    					finish();
    				}      	
    			});
    		} else {
    			menu_back.setVisibility(View.GONE);
    		}

    		// The separator is shown only when both links are.
    		if (hasBackPage && hasNextPage) {
    			menu_separator.setVisibility(View.VISIBLE);
    		} else {
    			menu_separator.setVisibility(View.GONE);
    		}

    		if (hasNextPage) {
    			menu_next.setVisibility(View.VISIBLE);
    			menu_next.setOnClickListener(new View.OnClickListener() {

    				public void onClick(View v) {
    					show(thisActivity, pageNum + 1);
    					finish();
    				}      	
    			});
    		} else {
    			menu_next.setVisibility(View.GONE);
    		}
    	}
    	
    	// final cleanup
    	isInputsChanged = false;
		dataUpdated = false;
		if (mSwitcher.getDisplayedChild() < 1) {
			mSwitcher.showNext();
		}
    }
    
    /**
     * Only rows with a positive TourID open a tour; rows whose TourID defaulted to -1 ignore taps.
     */
    private void forward2RequestedData(int position) {
    	IxsanoInfo tempts = new IxsanoInfo();
    	tempts = ts.get(position);
 
    	int thisTID = tempts.TourID;
    	if (thisTID > 0) {
    		Tour.show(thisActivity, -1, -1, thisTID, 
        			"Fave Tours", null);
    	}
	}
    
	/**
	 * Runs the page request off the main thread and returns the body with its lines joined, or
	 * null on any exception.
	 */
	private class AccountDataUserTask extends UserTask<Void, Void, String> {
    	@Override
    	public String doInBackground(Void...arg0) {
    		String dataURLStr = getString(R.string.myTFavesURL);
    		ArrayList<String> mydata = myGlobal.getCustomerInfo(thisActivity);
    		// The form body is the customer info plus the page pair from addActivityInfo.
    		mydata = addActivityInfo(mydata);
    		String URLparams = myGlobal.getURLParams(mydata);
    		String data = null;
    		OutputStream outputStream = null;
            OutputStreamWriter out = null;
      		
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
                String userAgent = "IxsanoAndroid";
        		connection.setRequestProperty("User-Agent", userAgent);
                connection.connect();
    	       
    	        // A body is written only when there are parameters, before the response is read.
    	        if (URLparams.length() > 0) {
    	        	try {
    	        		outputStream = connection.getOutputStream();
    	        		out = new OutputStreamWriter(outputStream);
    	        		out.write(URLparams.toString());
    	        		out.flush();
    	        		out.close();
    	        	} finally {
    	        		if (outputStream != null) outputStream.close();
    	        	}
    	        }
    	    	
    	        InputStream inputStream = null;
    	        StringBuffer datain = new StringBuffer();
    	        BufferedReader reader;
    	    	try {              
    	    		inputStream = connection.getInputStream();
    	    		if (inputStream != null) {
    	    			reader = new BufferedReader(new InputStreamReader(inputStream));
    	    			String line;
	    	    		while ((line = reader.readLine()) != null) {              
	    	    			datain.append(line);
	    	    		}
    	    		}
    	    		data = datain.toString();
    	    	} finally {
    	    		if (inputStream != null) inputStream.close();
    	    	}
			} catch (IOException e) {
				reportError("Problem in Android." + TAG + ".IOException: Could not get data for " 
						+ URLparams + ". Message is " + e.getMessage());
				return null;
			} catch (Exception e) {
				reportError("Problem in Android." + TAG + ".Exception: Could not get data for " 
					+ URLparams + ". Message is " + e.getMessage());
				return null;
			} finally {
				try {
					connection.disconnect();
				} catch (Exception e) {
					reportError("Problem in Android." + TAG 
							+ ".Exception: Exception while closing streams for Flag URL is " 
							+ URLparams + ". Message is " + e.getMessage());
					// A failed disconnect returns "Problem", which onPostExecute routes to the
					// network error screen.
					return "Problem";
				}
			}
    		return data;
    	}
    	@Override
    	public void onPostExecute(String data) {
    		// Only "Problem" or "InputProblem", in any case, opens the network error screen; null
    		// and any other reply go to DisplayData, which keeps older data on null.
    		if ((data != null) && ((data.equalsIgnoreCase("Problem")) 
    					|| (data.equalsIgnoreCase("InputProblem")))) {	
        			go2NetworkError();
            } else {
        			DisplayData(data);  			
        	}
   		}
    }

    /**
     * When every row on the page was removed, the user goes to the previous page, or page 1 from
     * the first page; for example page 3 with all rows ticked relaunches page 2.
     */
    private void reportRemovesAccepted() {
    	boolean allChecked = true;
    	// With no adapter, allChecked stays true and the page-change branch is taken.
    	if (adapter != null) {
    		boolean[] isChecked = adapter.getCheckedItems();
    		int max = isChecked.length;
    		for (int i=0; i < max; i++) {
    			if (!isChecked[i]) {
    				allChecked = false;
    				break;
    			}
    		}
    	}
    	if (allChecked) {
    		if (pageNum > 1) {
    			show(thisActivity, pageNum - 1);
    			finish();
    		} else {
    			show(thisActivity);
    			finish();
    		}
    	} else {
    		// Only some rows were removed, so all cached data is cleared and onStart runs again.
    		// With infoIxsano and storeddata both null, onStart fetches the same page anew.
    		// dataUpdated keeps onRetainNonConfigurationInstance from handing out the stale list.
    		dataUpdated = true;
        	infoIxsano = null;
        	ts = null;
        	storeddata = null;
        	onStart();
    	}
    }
    
    /**
     * Checked positions map to TourIDs in list order: rows 0 and 2 with TourIDs 12 and 40 give
     * "12,40".
     */
    private void removeItems() {
    	boolean[] isChecked = adapter.getCheckedItems();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		int max = isChecked.length;
		for (int i=0; i < max; i++) {
			if (isChecked[i]) {
				ids.add(ts.get(i).TourID);
			}
		}
		max = ids.size();
		// Nothing ticked shows a toast and no dialog.
		if (max < 1) {
			myGlobal.showShortToast(thisActivity, R.string.no_selection_message);
		} else {
			removeIDs = "" + String.valueOf(ids.get(0));
			if (max > 1) {
				for (int i=1; i < max; i++) {
					removeIDs += "," + ids.get(i);
				}
			}
			showConfirmRemove(max);
		}
    } 
    
    /**
     * count only shapes the title; the IDs sent are those already stored in removeIDs.
     */
    public void showConfirmRemove(int count) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
    	builder.setCancelable(true);
    	builder.setIcon(R.drawable.warning);
    	if (count > 1) {
    		builder.setTitle("Remove these " + count + " favorite tours?");
    	} else {
    		builder.setTitle("Remove this favorite tour?");
    	}
    	builder.setPositiveButton("Remove", 
    			new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dialog.cancel();
    			// Confirming closes the dialog and starts the removal; the result is handled in
    			// RemoveUserTask.onPostExecute.
    			mRemoveTask = new RemoveUserTask().execute(removeIDs);
    		}
    	});	
    	builder.setNegativeButton("Cancel", 
    			new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, 
    			int id) { dialog.cancel(); }
    	});	
    	dialog = builder.show();
    }
    
    /**
     * Posts the same customer and page pairs plus "type" = "t" and "ids" = the comma-separated
     * TourIDs, returning the reply body or null on an exception.
     */
    private class RemoveUserTask extends UserTask<String, Void, String> {
    	@Override
    	public String doInBackground(String...arg0) {
    		String removeURLStr = getString(R.string.removeFavesURL);
    		ArrayList<String> mydata = myGlobal.getCustomerInfo(thisActivity);
    		mydata = addActivityInfo(mydata);
    		// Pairs are appended as key then value, matching the layout addActivityInfo uses.
    		mydata.add("type");
    		mydata.add("t");
    		mydata.add("ids");
    		mydata.add(arg0[0]);
    		String URLparams = myGlobal.getURLParams(mydata);
    		String data = null;
    		OutputStream outputStream = null;
            OutputStreamWriter out = null;
      		
    		HttpURLConnection connection = null;
    		try {
                URL removeUrl = new URL(removeURLStr);
                connection = (HttpURLConnection) removeUrl.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setConnectTimeout(TIME_OUT);
                connection.setReadTimeout(TIME_OUT);
                String userAgent = "IxsanoAndroid";
        		connection.setRequestProperty("User-Agent", userAgent);
                connection.connect();
    	       
    	        if (URLparams.length() > 0) {
    	        	try {
    	        		outputStream = connection.getOutputStream();
    	        		out = new OutputStreamWriter(outputStream);
    	        		out.write(URLparams.toString());
    	        		out.flush();
    	        		out.close();
    	        	} finally {
    	        		if (outputStream != null) outputStream.close();
    	        	}
    	        }
    	    	
    	        InputStream inputStream = null;
    	        StringBuffer datain = new StringBuffer();
    	    	try {              
    	    		inputStream = connection.getInputStream();
    	    		if (inputStream != null) {
    	    			BufferedReader reader = new BufferedReader(
    	    					new InputStreamReader(inputStream));
    	    			String line;
	    	    		while ((line = reader.readLine()) != null) {              
	    	    			datain.append(line);
	    	    		}
    	    		}
    	    		data = datain.toString();
    	    	} finally {
    	    		if (inputStream != null) inputStream.close();
    	    	}
			} catch (IOException e) {
				reportError("Problem in Android." + TAG 
						+ ".IOException: Could not remove favorite tour stop = "
						+ arg0[0] + " for " + URLparams 
						+ ". Message is " + e.getMessage());
				return null;
			} catch (Exception e) {
				reportError("Problem in Android." + TAG 
						+ ".Exception: Could not remove favorite tour stop = "
						+ arg0[0] + " for " + URLparams 
						+ ". Message is " + e.getMessage());
				return null;
			} finally {
				try {
					connection.disconnect();
				} catch (Exception e) {
					reportError("Problem in Android." + TAG 
							+ ".Exception: Exception while closing streams for RemoveFaves URL is " 
							+ URLparams + ". Message is " + e.getMessage());
					return null;
				}
			}
    		return data;
    	}
    	@Override
    	public void onPostExecute(String data) {
    		// Only the exact, case-sensitive reply "RemoveOK" counts as success; anything else,
    		// null included, shows the error toast.
    		if ((data != null) && (data.equals("RemoveOK"))) {	
        			reportRemovesAccepted();
            } else {
            		displayRemoveError();
        	}
   		}
    }
    
    private void displayRemoveError() {
    	myGlobal.showLongToast(thisActivity, R.string.problem_remove_message);
    }
    
    // other callbacks
    @Override
    protected void onSaveInstanceState(Bundle outState) {       
        super.onSaveInstanceState(outState);
        // Only the page, the raw reply and the ticks are saved; the list itself is parsed again
        // from infoIxsano when the activity is re-created.
        outState.putInt(STATE_PAGENUM, pageNum);
        outState.putString(STATE_INFO, infoIxsano);
        // With no adapter the checks key is absent, so initialize gets null for isChecked.
        if (adapter != null) {   
        	outState.putBooleanArray(STATE_CHECKED, adapter.getCheckedItems());
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // While the list is still being fetched there is nothing to keep: the rebuilt layout shows
        // the loading view until the reply is drawn.
        if (mAccountTask != null && mAccountTask.getStatus() == UserTask.Status.RUNNING) {
        	setupViews();
        	return;
        }
        // The current list, paging values and ticks are packed into storeddata, so the redraw
        // after the layout rebuild uses them without parsing again.
        storeddata = new TourStopsStoredData();
     	storeddata.totalCount = totalCount;
		storeddata.offset = offset;
        storeddata.pageNum = pageNum;
        storeddata.ts = ts;
        if (adapter != null) {
        	storeddata.isChecked = adapter.getCheckedItems();
        }
      	setupViews(); // Re-creates the current layout
      	Thread t = new Thread(){
    		public void run() {
    			mHandler.post(mUpdateResults);
    		}
    	};
    	t.start();
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	TourStopsStoredData datablock = null;
    	// Nothing is retained once the data was changed by a removal or the inputs changed, or while
    	// the list is still being fetched, so the next instance fetches again instead of showing old
    	// or no rows.
    	if (!dataUpdated && !isInputsChanged
    			&& (mAccountTask == null || mAccountTask.getStatus() != UserTask.Status.RUNNING)) {
    		datablock = new TourStopsStoredData();
         	datablock.totalCount = totalCount;
    		datablock.offset = offset;
            datablock.pageNum = pageNum;
            datablock.ts = ts;
            if (adapter != null) {
            	datablock.isChecked = adapter.getCheckedItems();
            } 
    	}
    	return datablock;
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Background work and pending redraws are stopped so none of them touches the views of a
    	// destroyed activity.
    	if (cc != null && cc.isAlive()) {
    		cc.interrupt();
    	}
    	if (t != null && t.isAlive()) {
    		t.interrupt();
    	}
    	if (mAccountTask != null && mAccountTask.getStatus() 
    		== UserTask.Status.RUNNING) {
    		mAccountTask.cancel(true);
    	}
    	
    	if (mRemoveTask != null && mRemoveTask.getStatus() 
    		== UserTask.Status.RUNNING) {
    		mRemoveTask.cancel(true);
    	}
    	
        if (mHandler != null) {
        	// Drops any pending mUpdateResults post that has not run yet.
        	mHandler.removeCallbacks(mUpdateResults);      
        }
        
        if (adapter != null) {
        	adapter.onDestroy();
        }
    }
    
    //menu callbacks
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The menu is kept so onMenuItemSelected can pass it to performMenuOptions.
    	myGlobal.populateMenu(thisActivity, menu);
    	thisMenu = menu;
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu is populated again each time it is about to be shown.
    	myGlobal.populateMenu(thisActivity, menu);
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	myGlobal.performMenuOptions(thisActivity, thisMenu, item);
    	return super.onMenuItemSelected(featureId, item);
    }
}
