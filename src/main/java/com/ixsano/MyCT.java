/*
 * Shows one page of the signed-in user's custom tours, fetched by form POST, and lets the user
 * check rows and remove them after a confirmation. onCreate restores the page number, reply text
 * and check marks, and builds the layout. onStart then chooses among fetching with
 * AccountDataUserTask, reusing a retained snapshot in storeddata, or redrawing from the saved
 * reply. Every draw ends in sortReturnedData on the UI thread, reached through DisplayData and
 * mHandler: it parses infoIxsano, or copies storeddata, into ts and binds the list, paging links
 * and remove button. Removal runs removeItems, then showConfirmRemove, then RemoveUserTask, then
 * reportRemovesAccepted, which either opens another page or refetches.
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

public class MyCT extends Activity {
	private static final String TAG = "MyCT";
	/**
	 * Bundle keys used by onSaveInstanceState and read back by initialize after the activity is
	 * recreated.
	 */
	private static final String STATE_INFO = "com.ixsano.myct.state_infoIxsano";
	private static final String STATE_CHECKED = "com.ixsano.myct.state_checked";
	private static final String STATE_PAGENUM = "com.ixsano.myct.state_pageNum";
	/**
	 * Rows per page assumed when counting pages; for example TotalCount 45 gives ceil(45 / 20) = 3
	 * pages.
	 */
	private static final int pageLength = 20;
	/**
	 * Intent extra carrying the 1-based page to open; show sets it and initialize reads it.
	 */
	private static final String EXTRA_PAGENUM = "com.ixsano.myct.pageNum";
	/**
	 * Milliseconds, applied to both the connect and the read timeout of both requests.
	 */
	private static final int TIME_OUT = 30000;	
	/**
	 * Scales decimal coordinates to integers in millionths, e.g. 48.8584 * 1e6 = 48858400,
	 * truncated by the int cast.
	 */
	public static final double MILLION = 1e6;	
	/**
	 * List fetch; its RUNNING status decides the paths in onConfigurationChanged,
	 * onRetainNonConfigurationInstance and onDestroy.
	 */
	private UserTask<Void, Void, String> mAccountTask;
	/**
	 * Raw JSON text of the last usable list reply; saved in the bundle and parsed by
	 * sortReturnedData whenever storeddata is null.
	 */
	private String infoIxsano = null;
	/**
	 * Snapshot of parsed rows, counts, page and checks; when set, sortReturnedData copies from it
	 * instead of parsing infoIxsano.
	 */
	private TourStopsStoredData storeddata = null;
	private UserTask<String, Void, String> mRemoveTask;
	/**
	 * Per-row check flags; index i belongs to ts.get(i), and they are handed to the adapter on
	 * redraw.
	 */
	private boolean[] isChecked = null;
	/**
	 * Text of the back button; also passed to the location-access screen.
	 */
	private String backActivity = "Account";
	/**
	 * Passed to the adapter and to CustomTour.show when a row is opened.
	 */
	private String forwardActivity = "My CT";
	/**
	 * 1-based page sent to the server as the "cp" parameter and used for the previous and next
	 * links.
	 */
	private int pageNum = 1;
	/**
	 * TotalCount and Offset from the reply; they drive the paging links and are carried in
	 * snapshots.
	 */
	private int totalCount = 0;
	private int offset = 0;
	
	private Global myGlobal = new Global();
	/**
	 * Connection checker thread, replaced on every onStart and interrupted in onDestroy.
	 */
	private CheckConn cc = null;
	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted to it run
	 * there, even when posted from a worker thread.
	 */
	final Handler mHandler = new Handler();
	Thread t = null; 

	/**
	 * Comma-separated CustomTourIDs built by removeItems and sent when Remove is confirmed.
	 */
	private String removeIDs = null;
	
	int thisCustID = -1;
	/**
	 * Nickname and length unit captured when the views were last built; onStart compares them to
	 * detect a changed login or preference.
	 */
	String thisNickname = null;
	String thisLU = null;
	String thisSessionID = null;
	boolean prettyScreen = false;
	boolean timerDisplay = false;
	Menu thisMenu = null;
	Activity thisActivity = null;
	LayoutInflater li = null;

	/**
	 * Parsed rows of the current page; list positions and check indexes are indexes into this
	 * list.
	 */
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
     * Set after a partial removal so that no stale list is retained; sortReturnedData clears it
     * again.
     */
    private boolean dataUpdated = false;
    /**
     * Set when the nickname or length unit changed; it also blocks retention until the next draw.
     */
    boolean isInputsChanged = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisActivity = this;
        // Without a nickname the login screen is opened and this instance ends; the data fetch
        // itself is left to onStart.
        thisNickname = myGlobal.getNickname(thisActivity);
        thisLU = myGlobal.getPrefLengthUnit(thisActivity);
			
        if (thisNickname == null) {
			LoginCall.show(thisActivity, "MyCT");
			finish();
		} else {
	        initialize(savedInstanceState); // get previous state
			setupViews();		
		}
    }
    
    @Override
    protected void onStart() {
		super.onStart();
		
        // The nickname is read again on every start because the user may have logged out or
        // switched accounts while this screen was stopped.
        String checkNickname = myGlobal.getNickname(thisActivity);
        if (checkNickname == null) {
			LoginCall.show(thisActivity, "MyCT");
			finish();
		} else {
           // The previous checker is interrupted before a new one is started.
           if (cc != null)
        	   cc.interrupt();   
           cc = new CheckConn(thisActivity, true, "MyCT");
  	       cc.start();

  	       // Yields what the previous instance returned from onRetainNonConfigurationInstance, or
  	       // null on a fresh start or when that method declined.
  	       storeddata = (TourStopsStoredData) getLastNonConfigurationInstance(); // get data after e.g. rotation  

  	       String checkLU = myGlobal.getPrefLengthUnit(thisActivity);
           // A changed nickname or length unit makes every cached form of the list stale; all of
           // it is dropped and the layout rebuilt, so the branches below fetch again.
           if ((!TextUtils.equals(checkNickname, thisNickname)) || (!TextUtils.equals(checkLU, thisLU))) {
             ts = null;
        	 infoIxsano = null;   
        	 storeddata = null;
        	 isInputsChanged = true;
             setupViews();
           }
           
           thisNickname = checkNickname;
           thisLU = checkLU;
           
           // When the stored latitude is at or below this value, the location-access screen is
           // shown and no list is loaded.
           if (myGlobal.getLat(thisActivity) <= -99999999) {
			   myGlobal.showCurrLocAccess(thisActivity, "MyCT", true, -1, backActivity, -1, -1, -1);  
        	
           } else {
		   
		   // Child 0 of the switcher is shown while a fetch runs. A retained snapshot is reused
		   // only when it holds the same page; a different page triggers a new fetch.
		   if ((infoIxsano == null) && (storeddata == null)) {
			   mSwitcher.setDisplayedChild(0);
			   mAccountTask = new AccountDataUserTask().execute(); // get the data 
		  } else if (storeddata != null) {
			  int thisPageNum = storeddata.pageNum;  // get page number
			  if (thisPageNum != pageNum) {
				  mSwitcher.setDisplayedChild(0);
				  mAccountTask = new AccountDataUserTask().execute(); // get the data			  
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
     * The paging links call this and then finish, so each page lives in its own activity instance.
     */
    static void show(Activity context, int thisPageNum) {
    	 Intent intent = new Intent(context, MyCT.class);
    	 intent.putExtra(EXTRA_PAGENUM, thisPageNum); 
    	 context.startActivity(intent);
     }
    
    static void show(Activity context) {
    	MyCT.show(context, 1);
    }
    
    /**
     * Saved state takes precedence over the intent; without either, pageNum stays at its initial
     * value of 1.
     */
    private void initialize(Bundle savedInstanceState) {
		if (savedInstanceState != null) {  // saved after e.g. rotation
			pageNum = savedInstanceState.getInt(STATE_PAGENUM);
			infoIxsano = savedInstanceState.getString(STATE_INFO);
			isChecked = savedInstanceState.getBooleanArray(STATE_CHECKED);
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
			  pageNum = (extras.containsKey(EXTRA_PAGENUM) ? extras.getInt(EXTRA_PAGENUM) : 1);			  
			}
		}        
    }

    private void setupViews() {
    	// Replaces the whole content view, so every view reference used later is looked up again
    	// in sortReturnedData.
    	setContentView(R.layout.account_major_list);
    
	   	ImageView geogadname = (ImageView) findViewById(R.id.geogadname);
    	// Tapping the logo opens Explore and closes this list; the back button only closes it.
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
            public void onClick(View view) {
            	finish();
            }
        });
                    
        header_label = (TextView) findViewById(R.id.header_label);
        header_label.setVisibility(View.VISIBLE);
        header_label.setText("My Custom Tours");  
              
        mSwitcher = (ViewAnimator) findViewById(R.id.switcher_menu);
        mSwitcher.setAnimateFirstView(true);
    }
    
        /**
         * The parse is not done here. The thread only posts mUpdateResults, so sortReturnedData
         * runs on the UI thread. isChecked is cleared so that a fresh reply starts unchecked.
         */
        private void DisplayData(String returnedData) {      // now we have the data, split into parts for display, null data means we are rotating    
        	// Data of length 0 or 1 keeps the previous infoIxsano; null means only a redraw is
        	// needed, e.g. after rotation.
        	if ((returnedData != null) && (returnedData.length() > 1)) {
        		infoIxsano = returnedData;
        	}
       	    isChecked = null;
            
       		// post the display update to the UI thread from a separate thread
            Thread t = new Thread() {
                public void run() {	
                    mHandler.post(mUpdateResults);
                }
            };
            t.start();            
    	}
    
    /**
     * A null message is ignored, so callers can pass through an absent value.
     */
    private void reportError(String errorMsg) {
		if (errorMsg != null) {
			myGlobal.reportError2Ixsano(thisActivity, "Problem in Android.MyCT: Error is " + errorMsg);				
		}    	
    }
  
	private void go2NetworkError() {
	    	myGlobal.go2NextActivity(thisActivity, getString(R.string.networkerror_activity));
	 }

    /**
     * Builds the customer parameters plus the page, POSTs them form-encoded and returns the body.
     * Any exception yields null, and a failure in disconnect yields "Problem".
     */
    private class AccountDataUserTask extends UserTask<Void, Void, String> {				
        @Override
        public String doInBackground(Void... params) {
        	String dataURLStr = getString(R.string.myCustomToursURL);
        	ArrayList<String> mydata = myGlobal.getCustomerInfo(thisActivity);  //get basic params
       	    // Adds the current page as "cp"; it returns null when the customer info is null or
       	    // empty.
       	    mydata = addActivityInfo(mydata); // add Activity info


        	String URLparams = myGlobal.getURLParams(mydata);

        	String data = null;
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

			    // The request body is written only when there are parameters to send.
			    if (URLparams.length() > 0) {  	    	    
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
				    	String string = null;
				    	// readLine drops line breaks, so a multi-line reply is joined into one
				    	// string before JSON parsing.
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
				reportError("Problem in Android.MyCT.IOException: Could not get data for " + URLparams + ". Message is " + e.getMessage());
				data = null;
			} catch (Exception e) {
				reportError("Problem in Android.MyCT.Exception: Could not get data for " + URLparams + ". Message is " + e.getMessage());
				data = null;
			} finally {
			    try {
			    	connection.disconnect();
			    } catch (Exception e) {
			    	reportError("Problem in Android.MyCT.Exception: Exception while closing streams for Flag URL is " + URLparams + ". Message is " + e.getMessage());
				    // This overrides any data already read, so onPostExecute sends the user to the
				    // network error screen.
				    data = "Problem";
			    }
			}

			return data;        	

        }
        
        @Override
        public void onPostExecute(String data) { 
        	// Only these two markers, in any letter case, open the network error screen. A null
        	// from a failed fetch goes to DisplayData, which keeps the old infoIxsano; on a first
        	// load that leaves ts null and shows "No matching custom tours."
        	if (data != null && (data.equalsIgnoreCase("Problem") || data.equalsIgnoreCase("InputProblem"))) {         		
        	  go2NetworkError();
        	} else {
        	  DisplayData(data);
        	}
        }
    }

    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            sortReturnedData();
        }
    };

    /**
     * The page is appended as a name followed by its value, like the pairs RemoveUserTask adds;
     * e.g. page 3 adds "cp" and "3".
     */
    private ArrayList<String> addActivityInfo(ArrayList<String> data) {
    	if ((data == null) || (data.size() < 1)) {
    		data = null;
    	} else {
           data.add("cp"); // current page
           data.add(String.valueOf(pageNum));
        }
        return data;
    } 

	/**
	 * Rebuilds ts from scratch. A reply of 10 characters or fewer is not parsed and leaves ts
	 * null.
	 */
	private void sortReturnedData() {
		IxsanoInfo tempts;
		String temptitle;
		JSONObject jsonObj;
		JSONObject obj;
		LinearLayout message_block;
		TextView message1;
		TextView message2;
		boolean hasBackPage;
		boolean hasNextPage;
		int totalPages;
		double temp;

		ts = null;

        if (storeddata == null) {
	        if (infoIxsano != null && infoIxsano.length() > 10) {	
          	  try {
          		jsonObj = new JSONObject(infoIxsano);
				// TotalCount, Offset and Results are required: getInt and getJSONArray throw if
				// any is missing, which takes the catch below. Per-row fields are all optional
				// with defaults.
				totalCount = jsonObj.getInt("TotalCount");
				offset = jsonObj.getInt("Offset");
          		JSONArray returnedTS = jsonObj.getJSONArray("Results");
          	    int numTS = returnedTS.length();
	        	  if (numTS > 0) {  
	        		  ts = new ArrayList<IxsanoInfo>();
	        		  for (int i=0; i< numTS;i++) {
	        			tempts = new IxsanoInfo();
	        			obj = returnedTS.getJSONObject(i);
	    				// Rows without a Title fall back to Name; if both are missing the title
	    				// stays null.
	    				temptitle = obj.optString("Title", null);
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
		                // -999.0 marks a missing coordinate; the integer lat and lng are set only
		                // when a value was present.
		                temp = obj.optDouble("Lat", -999.0);
		        		tempts.dlat = temp;             			
		        		if (temp > -999.0) { tempts.lat = (int)(temp * MILLION);}	             		
		        		temp = obj.optDouble("Lng", -999.0);
		        		tempts.dlng = temp;         			
		        		if (temp > -999.0) { tempts.lng = (int)(temp * MILLION);}
		        		tempts.dist = obj.optString("Distance", null);		        		
		        		tempts.date = obj.optString("Uploaded", null);		        		
		        		tempts.totalTime = obj.optString("Time", null);		        		
		     				        		
			    		ts.add(tempts);
	          		  }  
	                }	        	  
	          	  } catch (JSONException e) {
					// A malformed reply is reported, the network error screen is opened and this
					// screen closes; the return skips all view setup.
					myGlobal.reportError2Ixsano(thisActivity,  "Problem parsing JSON data in MyCT."+" JSONException is " + e.getMessage());
					go2NetworkError();
					finish();
					return;
				  }
	          }
	    } else {
	    	totalCount = storeddata.totalCount;
	    	offset = storeddata.offset;
	    	ts = storeddata.ts;
	    	isChecked = storeddata.isChecked;
	    }
        
		message_block = (LinearLayout) findViewById(R.id.message_block);
		message1 = (TextView) findViewById(R.id.message1);
		message2 = (TextView) findViewById(R.id.message2);

        // ts stays null for a missing reply, a short reply or an empty Results array. A non-null
        // ts always has at least one row, since it is created only when numTS > 0.
        if (ts == null) {
			message1.setText("No matching custom tours.");				    			
			message2.setVisibility(View.VISIBLE);								
			message2.setText("Try again.");		
		    
            mSwitcher.setVisibility(View.GONE);	 
	 		if (mSwitcher.getDisplayedChild() < 1) {
	    		mSwitcher.showNext();							    			 
	 		}
	 		
		    dataUpdated = false;			    
        } else	if (ts.size() > 0) {			    	
			message_block.setVisibility(View.GONE);			    

			ListView mList = (ListView) findViewById(R.id.list);

			// The adapter wraps ts directly, so a click position or check index maps straight to
			// ts.get(i).
			adapter = new AccountAdapter(thisActivity, new ArrayAdapter<IxsanoInfo>(thisActivity,  android.R.layout.simple_list_item_1, ts));
			if (forwardActivity != null) {
				adapter.setBackActivity(forwardActivity);
			}
			mList.setAdapter(adapter);
			
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	 			public void onItemClick(AdapterView adaptor, View view, int position, long id) {
	 				forward2RequestedData(position);
	            }
		    });    																 
			mList.setVisibility(View.VISIBLE);
		   
				// Check marks survive only through storeddata or the saved bundle; after
				// DisplayData isChecked is null, so a fresh reply starts unchecked.
				if (isChecked != null) {  // i.e., is not null when rotating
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

	 		// A back link needs offset > 0, a next link needs pageNum < totalPages. With 45
	 		// results, page 2 shows both links and the separator, while page 3 shows only the back
	 		// link.
	 		hasBackPage = (offset > 0);
	 		totalPages = (int) Math.ceil((double) totalCount / pageLength);
	 		hasNextPage = (totalCount > 0 && (pageNum < totalPages));
	 			
	 		menu_next = (TextView) findViewById(R.id.menu_next);
	 		menu_back = (TextView) findViewById(R.id.menu_back);
	 		menu_separator = (TextView) findViewById(R.id.menu_separator);
	 			 			
	 		if (hasBackPage) {    				
	 			menu_back.setVisibility(View.VISIBLE);
		 		menu_back.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						MyCT.show(thisActivity, pageNum-1);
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
	 					MyCT.show(thisActivity, pageNum+1);
	 					finish();
	   				}	
	 			});
	 		} else {    			
	 			menu_next.setVisibility(View.GONE);
	 		}
			
		}
    
        //reset the initial flag used to indicate data has changed - so that onRetainNonConfigurationInstance
		// captures the correct setup for the newly sorted data, otherwise can get an out-of-bounds error
		// when rotating the screen
		isInputsChanged = false;
		// Clearing dataUpdated lets a later rotation retain this list again. The switcher then
		// moves on from the loading child if it is still showing it.
		dataUpdated = false;  
       if (mSwitcher.getDisplayedChild() < 1) {
		   mSwitcher.showNext();
       }
	}
	
    /**
     * Rows with no CustomTourID, which defaults to -1, or with a non-positive ID open nothing.
     */
    private void forward2RequestedData(int position) {
        IxsanoInfo tempts = new IxsanoInfo();
        tempts =  ts.get(position);
        int thisCTID = tempts.CustomTourID;

        if (thisCTID > 0) {
        	CustomTour.show(thisActivity, -1, thisCTID, -1, forwardActivity, null);
        }
    }
    
    private void displayRemoveError() {
    	myGlobal.showLongToast(thisActivity, R.string.problem_remove_message);
    }
    
    /**
     * If every row was checked, this page is now empty. The previous page opens, and page 1
     * reopens itself. With no adapter, allChecked stays true.
     */
    private void reportRemovesAccepted() {
    	boolean allChecked = true;
    	if (adapter != null) {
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
	    		} else {
	    			show(thisActivity); // if remove all from top page, go back to page 1    			
	    			finish();
	    		}
	    		
	    	} else {	    
		       // After a partial removal all cached forms of the list are cleared and onStart is
		       // called directly. Its first branch then fetches the page again, and a new checker
		       // is started along the way.
		       dataUpdated = true;
		       infoIxsano=null;
		       ts = null;
		       storeddata = null;
		       onStart();
	    	}

    }
    
    /**
     * Sends the customer parameters with type "ct" and ids set to the comma list. Only an exact,
     * case-sensitive "RemoveOK" counts as success; anything else, null included, shows the error
     * toast.
     */
    private class RemoveUserTask extends UserTask<String, Void, String> {
    	
    	@Override
    	public String doInBackground(String... params) {
        	String removeURLStr = getString(R.string.removeCT_TS_URL);
          	
          	ArrayList<String> mydata = myGlobal.getCustomerInfo(thisActivity);  //get basic params
       	    mydata = addActivityInfo(mydata); // add Activity info    			

           	mydata.add("type");
           	mydata.add("ct");
           	mydata.add("ids");
           	mydata.add(params[0]);  
           	
           	String URLparams = myGlobal.getURLParams(mydata);           	

        	String data = null;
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
				    	String string = null;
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
				reportError("Problem in Android.MyCT.IOException: Could not remove favorite custom tour = " + params[0] + " for " + URLparams + ". Message is " + e.getMessage());
				data = null;
			} catch (Exception e) {
				reportError("Problem in Android.MyCT.Exception: Could not remove favorite custom tour = " + params[0] + " for " + URLparams + ". Message is " + e.getMessage());
				data = null;
			} finally {
			    try {
			    	connection.disconnect();
			    } catch (Exception e) {
			    	reportError("Problem in Android.MyCT.Exception: Exception while closing streams for RemoveFaves URL is " + URLparams + ". Message is " + e.getMessage());
			    	data = null;
			    }
			 }

			return data;        	
        	
        }
        
        @Override
        public void onPostExecute(String data) {
        	if (data != null && data.equals("RemoveOK")) {
        		reportRemovesAccepted();
        	} else {
        		displayRemoveError();
        	}  	
       }
    }    
    
    /**
     * Collects the CustomTourIDs of checked rows in list order; e.g. rows 0 and 2 with IDs 15 and
     * 42 give "15,42". With nothing checked, only a toast is shown and no dialog appears.
     */
    private void removeItems() {
    	ArrayList<Integer> ids = new ArrayList<Integer>();
    	boolean[] isChecked = adapter.getCheckedItems();
    	int max = isChecked.length;
    	for (int i=0; i<max; i++) {
    		if (isChecked[i]) {
    			ids.add(ts.get(i).CustomTourID);
    		}
    	}
    	max = ids.size();
    	if (max < 1) {
    		myGlobal.showShortToast(thisActivity, R.string.no_selection_message);
    	} else {
	       removeIDs = "" + String.valueOf(ids.get(0));
           if (max > 1) {
	          for (int i=1; i<max; i++) {
	  	        removeIDs += "," + ids.get(i);
	          }	    		
    	   }
           showConfirmRemove(max);
    	}
    }
    
    /**
     * The title wording depends on count. Remove starts RemoveUserTask with removeIDs as it stands
     * when tapped; Cancel just closes the dialog.
     */
    public void showConfirmRemove(int count) {
    	  AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
    	  builder.setCancelable(true);
    	  builder.setIcon(R.drawable.warning);
          if (count > 1) {
             builder.setTitle("Permanently remove these " + count + " custom tours?");
          } else {
             builder.setTitle("Permanently remove this custom tour?");        	  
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
     * Only the raw reply is saved, not the parsed list, so after a restore onStart's last branch
     * parses infoIxsano again.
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
	 * Called instead of recreating the activity only for changes the manifest says it handles; the
	 * layout is still rebuilt so it fits the new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		super.onConfigurationChanged(newConfig);
		// While the list is still being fetched there is nothing to keep: the rebuilt layout shows
		// the loading view until the reply is drawn.
		if (mAccountTask != null && mAccountTask.getStatus() == UserTask.Status.RUNNING) {
			setupViews();
			return;
		}
		// The snapshot is taken before setupViews replaces the layout, while the old adapter still
		// holds the check marks. With storeddata set, the redraw uses the snapshot instead of
		// parsing infoIxsano again.
		storeddata = new TourStopsStoredData();
		// storeddata remains set afterwards, so later redraws keep using this snapshot until a
		// removal or a changed login clears it.
		storeddata.totalCount = totalCount;
		storeddata.offset = offset;
		storeddata.pageNum = pageNum;
		storeddata.ts = ts;
		if (adapter != null) {
		  storeddata.isChecked = adapter.getCheckedItems();
		}
        setupViews();
		// post the display update to the UI thread from a separate thread
       Thread t = new Thread() {
           public void run() {	
               mHandler.post(mUpdateResults);
           }
       };
       t.start();            
	    
	}

    @Override
    public Object onRetainNonConfigurationInstance() {
    	TourStopsStoredData datablock = null;
    	// Returns null when the list was changed or the inputs changed, or is still being fetched,
    	// so a stale or empty list is never carried into the next instance.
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
    protected void onDestroy() {  // cleanup 
    	super.onDestroy();
    	if (cc != null && cc.isAlive()) {
    		cc.interrupt(); // kill the CheckConn thread
    	}
    			
		if (t != null && (t.isAlive())) { 
			t.interrupt();
		}
		
    	if (mAccountTask != null && mAccountTask.getStatus() == UserTask.Status.RUNNING) {
    		mAccountTask.cancel(true);  
    	}
    	if (mRemoveTask != null && mRemoveTask.getStatus() == UserTask.Status.RUNNING) {
    		mRemoveTask.cancel(true);  
    	}
		 
  		if (mHandler != null)  {
  			mHandler.removeCallbacks(mUpdateResults);		
  		}		 		

  		if (adapter != null)  {
  			adapter.onDestroy();
  		}		 		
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

}
