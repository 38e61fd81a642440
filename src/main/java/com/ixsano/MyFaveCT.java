/*
 * Shows one page of the signed-in user's favourite custom tours, lets the user check rows to
 * remove them, and pages back and forward. onStart starts AccountDataUserTask, which POSTs
 * customer info plus the page number; its reply goes through DisplayData into infoIxsano, and
 * sortReturnedData (posted as mUpdateResults) parses the JSON into ts and builds the adapter,
 * paging links and remove button. RemoveUserTask sends the checked IDs, and on success the page is
 * reopened or reloaded. The page number, raw reply and check states survive recreation in the
 * Bundle, while a TourStopsStoredData snapshot of totalCount, offset, pageNum, ts and checks
 * carries the parsed list across configuration changes. Paging starts a new instance of this
 * activity and finishes the current one.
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

public class MyFaveCT extends Activity {
	private static final String TAG = "MyFaveCT";
	/**
	 * Bundle keys for the saved page number, raw reply and check states; EXTRA_PAGENUM is the
	 * Intent extra that show() uses to pass the requested page to initialize.
	 */
	private static final String STATE_INFO = "com.ixsano.myfavect.state_infoIxsano";
	private static final String STATE_PAGENUM = "com.ixsano.myfavect.state_pageNum";
	private static final String STATE_CHECKED = "com.ixsano.myfavect.state_checked";
	private static final String EXTRA_PAGENUM = "com.ixsano.myfavect.pageNum";
	/**
	 * Used for both the connect and the read timeout, in milliseconds, so each request waits up to
	 * 30 seconds per phase.
	 */
	private static final int TIME_OUT=30000;
	/**
	 * Rows per page, used only to work out the page count, e.g. a TotalCount of 45 gives
	 * ceil(45/20) = 3 pages.
	 */
	private static final int pageLength=20;

	/**
	 * Scales degrees to integer millionths, e.g. a Lat of 12.5 becomes 12500000; the int cast
	 * truncates toward zero.
	 */
	public static final double MILLION=1000000;
	/**
	 * Raw JSON reply from the server; null means nothing has been received yet. It is saved in the
	 * Bundle so a recreated instance can redraw without fetching.
	 */
	private String infoIxsano=null;
	/**
	 * When non-null, sortReturnedData takes the list, counts and checks from this snapshot instead
	 * of parsing infoIxsano.
	 */
	private TourStopsStoredData storeddata = null;
	private boolean[] isChecked=null;
	/**
	 * backActivity is the back button's label; forwardActivity is handed to the adapter and to
	 * CustomTour as the label for coming back here.
	 */
	private String backActivity = "Account"; 
	private String forwardActivity = "Fave CT";

	/**
	 * 1-based page requested from the server; totalCount and offset are copied from the reply's
	 * TotalCount and Offset fields.
	 */
	private int pageNum=1;
	private int totalCount = 0;
	private int offset = 0;
	private Global myGlobal = new Global();
	private CheckConn cc=null;
	/**
	 * Created during field initialization on the UI thread, so the runnables posted to it from
	 * worker threads run sortReturnedData on the UI thread.
	 */
	final Handler mHandler = new Handler();
	Thread t = null;
	/**
	 * Comma-joined CustomTourIDs built by removeItems and read later by the confirmation dialog's
	 * Remove button.
	 */
	private String removeIDs = null;

	int thisCustID=-1;
	String thisNickname=null;
	String thisLU=null;
	String thisSessionID=null;
	boolean prettyScreen=false;
	boolean timerDisplay=false;
	Menu thisMenu = null;
	Activity thisActivity = null;
	LayoutInflater li=null;  
	List<IxsanoInfo> ts = null;
	AccountAdapter adapter=null;
	Button backButton=null;  
	TextView search_box=null;
	TextView header_label=null;
	TextView menu_back=null;
	TextView menu_separator=null;
	TextView menu_next=null;
	Button removeButton=null;  
	ViewAnimator mSwitcher=null;
	AlertDialog dialog=null;  

	private UserTask<Void,Void,String> mAccountTask;
	private UserTask<String,Void,String> mRemoveTask;

	/**
	 * dataUpdated is set after a successful remove and isInputsChanged after the user or length
	 * unit changes; either one stops onRetainNonConfigurationInstance from handing stale data to
	 * the next instance. sortReturnedData clears both.
	 */
	private boolean dataUpdated = false;
	boolean isInputsChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		thisActivity=this;
		thisNickname=myGlobal.getNickname(thisActivity);
		thisLU=myGlobal.getPrefLengthUnit(thisActivity);

		// Without a nickname the login screen is opened and this instance ends before any views
		// exist; onStart makes the same check.
		if (thisNickname==null) {
			LoginCall.show(thisActivity, "MyFaveCT");
			finish();
		} else {
			initialize(savedInstanceState);
			setupViews();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		String checkNickname=myGlobal.getNickname(thisActivity);
		if (checkNickname==null) {
			LoginCall.show(thisActivity, "MyFaveCT");
			finish();
		} else {

			// Any previous cc is interrupted and replaced each time the activity starts.
			if (cc!=null) cc.interrupt();
			cc=new CheckConn(thisActivity,true,"MyFaveCT");
			cc.start();

			// This is non-null only when the previous instance's onRetainNonConfigurationInstance
			// built a block, which needs both dataUpdated and isInputsChanged to be false and no
			// fetch still running.
			storeddata = (TourStopsStoredData) getLastNonConfigurationInstance();
			// The nickname and length unit captured earlier are compared with the current ones; if
			// either differs, every cached reply, list and snapshot is dropped and the layout
			// rebuilt, which forces the fetch branch below.
			String checkLU=myGlobal.getPrefLengthUnit(thisActivity);
			if (!TextUtils.equals(checkNickname, thisNickname) || !TextUtils.equals(checkLU, thisLU)) {
				//something changed - can't use any stored data
				ts = null;
				infoIxsano=null;
				storeddata = null;
				isInputsChanged = true;
				setupViews();
			} 

			thisNickname=checkNickname;
			thisLU=checkLU;
			//if totally new, need to execute fetch data task
			if (infoIxsano==null && storeddata == null) {
				mSwitcher.setDisplayedChild(0);
				mAccountTask=new AccountDataUserTask().execute();
			} else if (storeddata != null){
				//otherwise, just display pages remembered
				int thisPageNum=storeddata.pageNum;
				if (thisPageNum!=pageNum) {
					mSwitcher.setDisplayedChild(0);
					mAccountTask=new AccountDataUserTask().execute();
				}
				else 
					DisplayData(null);
			} else if (ts == null) {
				//restored from saved state with no retained data, so display the saved reply
				mHandler.post(mUpdateResults);
			}
		}
	}

	/**
	 * Opens a new instance at the given page; the paging and remove callers finish the current one
	 * right after.
	 */
	static void show(Activity context, int thisPageNum) {
		Intent intent = new Intent(context, MyFaveCT.class);
		intent.putExtra(EXTRA_PAGENUM, thisPageNum);
		context.startActivity(intent);
	}

	static void show(Activity context) {
		show(context,1);
	}

	/**
	 * Saved state takes priority over the Intent. Without saved state or an EXTRA_PAGENUM extra,
	 * pageNum keeps its default of 1.
	 */
	private void initialize(Bundle savedInstanceState) {
		if (savedInstanceState!=null) {
			pageNum = savedInstanceState.getInt(STATE_PAGENUM);
			infoIxsano=savedInstanceState.getString(STATE_INFO);
			isChecked = savedInstanceState.getBooleanArray(STATE_CHECKED);
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				pageNum =  extras.containsKey(EXTRA_PAGENUM)?extras.getInt(EXTRA_PAGENUM):1;
			}
		}
	}

	/**
	 * Replaces the whole content view, so the header, logo and switcher references are looked up
	 * again. It runs on creation, after a user or unit change and after each configuration change.
	 */
	private void setupViews() {
		setContentView(R.layout.account_major_list);

		ImageView geogadname=(ImageView)findViewById(R.id.geogadname);
		geogadname.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Explore.show(thisActivity);
				finish();
			}
		});

		backButton=(Button)findViewById(R.id.header_left_button);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(backActivity);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		header_label=(TextView)findViewById(R.id.header_label);
		header_label.setVisibility(View.VISIBLE);
		header_label.setText("Custom Tour Faves");

		mSwitcher = (ViewAnimator) findViewById(R.id.switcher_menu);
		// Animates the first child too, so the loading view also animates in when the layout is
		// rebuilt.
		mSwitcher.setAnimateFirstView(true);
	}

	/**
	 * A reply of length 0 or 1, including null, does not replace infoIxsano, so the previous reply
	 * or the snapshot is drawn instead. isChecked is cleared so a new reply starts unchecked. The
	 * thread only posts mUpdateResults, so the parsing and drawing still happen on the UI thread.
	 */
	private void DisplayData(String returnedData) {
		//got data from ixsano 
		if (returnedData!=null  && returnedData.length()>1) {
			infoIxsano=returnedData;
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
	 * Null messages are not reported.
	 */
	private void reportError(String errorMsg){
		if (errorMsg!=null) {
			myGlobal.reportError2Ixsano(thisActivity,"Problem in Android.MyFaveCT: Error is "+errorMsg);
		}
	}


	private void go2NetworkError() {
		myGlobal.go2NextActivity(thisActivity,getString(R.string.networkerror_activity));
	}

	/**
	 * Appends the key/value pair "cp" and the page number to the customer info list; returns null
	 * when that list is null or empty.
	 */
	private ArrayList<String> addActivityInfo(ArrayList<String> data) {
		if (data==null || data.size()<1) return null;
		data.add("cp");
		data.add(String.valueOf(pageNum));
		return data;
	}

	/**
	 * Fetches the current page. The body is returned as all lines joined without line breaks. If a
	 * failure happens before openConnection assigns connection, disconnect on null throws in
	 * finally and the task returns "Problem".
	 */
	private class AccountDataUserTask extends UserTask<Void,Void,String> {
		@Override
		public String doInBackground(Void... params) {
			String dataURLStr=getString(R.string.myCTFavesURL);  
			ArrayList<String> mydata=myGlobal.getCustomerInfo(thisActivity);
			mydata=addActivityInfo(mydata);
			URL dataUrl = null;
			String URLparams=myGlobal.getURLParams(mydata);

			HttpURLConnection connection=null;
			String data=null;
			try {
				dataUrl=new URL(dataURLStr);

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

				// A body is written only when there are parameters. The writer is closed first,
				// and the underlying stream is closed again in finally.
				if (URLparams.length()>0) {
					OutputStream outputStream=null;
					try {
						outputStream = connection.getOutputStream();
						OutputStreamWriter out = new OutputStreamWriter(outputStream);
						out.write(URLparams.toString());
						out.flush();
						out.close();    
					} finally {
						if (outputStream!=null)
							outputStream.close();
					}
				}

				InputStream inputStream=null;
				StringBuffer datain = new StringBuffer();
				try {
					inputStream=connection.getInputStream();
					if (inputStream != null) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(inputStream)); 	
						String string;
						// readLine drops line breaks; the JSON still parses because the breaks are
						// only whitespace.
						while ((string = reader.readLine()) != null) {
							datain.append(string);
						}
					}
					data = datain.toString();

				} finally {
					if (inputStream!=null) 
						inputStream.close();
				}
				return data;

			} catch (IOException e) {
				reportError("Problem in Android.MyFaveCT.IOException: Could not get data for "+URLparams+ ". Message is "+e.getMessage());
			} catch (Exception e) {
				reportError("Problem in Android.MyFaveCT.Exception: Could not get data for "+URLparams+ ". Message is "+e.getMessage());
			} finally {
				try {
					connection.disconnect();
				} catch (Exception e) {
					reportError("Problem in Android.MyFaveCT.Exception: Exception while closing streams for Flag URL is "+URLparams+ ". Message is "+e.getMessage());
					return "Problem";
				}
			}
			// This is reached after a caught exception when disconnect succeeds. DisplayData(null)
			// then keeps the previous infoIxsano.
			return null;
		} 

		@Override
		public void onPostExecute(String data) {
			// Only "Problem" or "InputProblem" (ignoring case) leads to the network error screen;
			// any other reply, including null, goes to DisplayData.
			if (data!=null && (data.equalsIgnoreCase("Problem")
					|| data.equalsIgnoreCase("InputProblem"))) {
				go2NetworkError();
			} else {
				DisplayData(data);
			}
		} 
	}

	/**
	 * A single shared instance, so onDestroy can drop any pending posts with removeCallbacks.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			sortReturnedData();
		}
	};

	/**
	 * Builds ts either from the JSON in infoIxsano or, when present, from the storeddata snapshot,
	 * then shows the list or a message.
	 */
	private void sortReturnedData() {
		ts = null; 
		IxsanoInfo tempts=null;
		int numTS = 0;
		if (storeddata==null) {
			// A reply of 10 characters or fewer is treated as empty: ts stays null and the "No
			// matching" message is shown.
			if (infoIxsano!=null && infoIxsano.length()>10) {

				try {
					JSONObject jsonObj = new JSONObject(infoIxsano);
					// TotalCount, Offset and Results are required; if any is missing, getInt or
					// getJSONArray throws JSONException, which reports the error, opens the
					// network error screen and finishes this activity.
					totalCount = jsonObj.getInt("TotalCount");
					offset = jsonObj.getInt("Offset");
					JSONArray returnedTS = jsonObj.getJSONArray("Results");
					numTS=returnedTS.length();

					// An empty Results array leaves ts null, which shows the same message as an
					// empty reply.
					if (numTS>0) {
						ts = new ArrayList<IxsanoInfo>();
						for (int i = 0; i < numTS; i++) {
							tempts=new IxsanoInfo();
							JSONObject obj = returnedTS.getJSONObject(i);
							// The title falls back to Name when Title is absent; the other fields
							// default to null, false or -1 when missing.
							String temptitle=obj.optString("Title",null);
							if (temptitle==null)
								temptitle=obj.optString("Name",null);
							tempts.title=temptitle;
							tempts.author=obj.optString("Author",null);
							tempts.imageURL=obj.optString("ImageURL",null);
							tempts.format=obj.optString("Format",null);
							tempts.showAds=obj.optBoolean("ShowAds",false);
							tempts.TourID=obj.optInt("TourID",-1);
							tempts.CustomTourID=obj.optInt("CustomTourID",-1);
							tempts.TourStopID=obj.optInt("TourStopID",-1);
							tempts.numRatings=obj.optInt("NumRatings",-1);
							tempts.rating=obj.optDouble("Rating",-1);
							// -999 marks a missing coordinate, and the integer lat/lng are set
							// only when a value is present, e.g. a Lat of 12.5 gives dlat 12.5 and
							// lat 12500000.
							double temp = obj.optDouble("Lat",-999);
							tempts.dlat=temp;
							if (temp>-999) tempts.lat = (int) (temp * MILLION);
							temp = obj.optDouble("Lng",-999);
							tempts.dlng=temp;
							if (temp>-999) tempts.lng = (int) (temp * MILLION);
							tempts.dist=obj.optString("Distance",null);
							tempts.date=obj.optString("Uploaded",null);
							tempts.totalTime=obj.optString("Time",null);
							ts.add(tempts);
						}
					}			
				} catch (JSONException e) {
					myGlobal.reportError2Ixsano(thisActivity,"Problem parsing JSON data in MyFaveCT. JSONException is "+e.getMessage());
					go2NetworkError();
					finish();
					return;
				}    
			}
		} else {
			//restored data
			totalCount = storeddata.totalCount;
			offset = storeddata.offset;
			ts = storeddata.ts;

			// The snapshot's check states replace those from the Bundle, since they were taken
			// from the adapter more recently.
			isChecked = storeddata.isChecked;
		}

		LinearLayout message_block=(LinearLayout)findViewById(R.id.message_block);
		TextView message1=(TextView)findViewById(R.id.message1);
		TextView message2=(TextView)findViewById(R.id.message2);
		//close spinner and switch to message screen
		if (ts==null) {
			//no matching custom tours
			message1.setText("No matching custom tours.");
			message2.setVisibility(View.VISIBLE);
			message2.setText("Try again.");

			// The switcher is hidden and advanced past the loading view, so only the message block
			// stays visible.
			mSwitcher.setVisibility(View.GONE);
			if (mSwitcher.getDisplayedChild()<1)
				mSwitcher.showNext();
			dataUpdated=false;
		} else if (ts.size()>0) {
			//hide spinner, show list etc.
			message_block.setVisibility(View.GONE);

			ListView mList=(ListView)findViewById(R.id.list);

			// A new adapter is built on every redraw and wraps ts directly, so earlier checks
			// carry over only through isChecked, whose indexes match positions in ts.
			adapter = new AccountAdapter(thisActivity,new ArrayAdapter<IxsanoInfo>(thisActivity,android.R.layout.simple_list_item_1,ts));
			if (forwardActivity!=null) adapter.setBackActivity(forwardActivity);

			mList.setAdapter(adapter);
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView adaptor, View view, int position, long id){
					forward2RequestedData(position);
				}
			});
			mList.setVisibility(View.VISIBLE);
			if (isChecked!=null) {
				adapter.setCheckedItems(isChecked);
				adapter.notifyDataSetChanged();
			} else if (adapter.isEmpty()) adapter.notifyDataSetChanged();

			removeButton=(Button)findViewById(R.id.remove);
			removeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					removeItems();
				}
			});

			// The back link depends on the server's Offset, the next link on pageNum against the
			// page count, e.g. TotalCount 45 on page 3 gives 3 pages, so there is no next link,
			// while an Offset of 40 shows back.
			final boolean hasBackPage = (offset>0);
			final int totalPages = (int) Math.ceil((double)totalCount/pageLength);
			final boolean hasNextPage = (totalCount>0 && pageNum<totalPages); 

			menu_next = (TextView)findViewById(R.id.menu_next);
			menu_back = (TextView)findViewById(R.id.menu_back);
			menu_separator = (TextView)findViewById(R.id.menu_separator);
			if (hasBackPage) {
				menu_back.setVisibility(View.VISIBLE);
				menu_back.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						show(thisActivity,pageNum-1);
						finish();
					}
				});
			} else {
				menu_back.setVisibility(View.GONE);
			}

			// The separator is shown only when both links are visible.
			if (!hasBackPage || !hasNextPage) {
				menu_separator.setVisibility(View.GONE);
			} else {
				menu_separator.setVisibility(View.VISIBLE);
			}

			if (hasNextPage) {
				menu_next.setVisibility(View.VISIBLE);
				menu_next.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						show(thisActivity,pageNum+1);
						finish();
					}
				});
			} else {
				menu_next.setVisibility(View.GONE);
			}



		}

		//finished loading data for this new page - allow reuse of stored data
		isInputsChanged = false;
		dataUpdated = false;

		// Moves from the loading view (child 0) to the content once; a second call in the ts-null
		// branch is skipped by the same check.
		if (mSwitcher.getDisplayedChild()<1)
			mSwitcher.showNext();
	}

	/**
	 * Only rows with a positive CustomTourID open CustomTour; taps on other rows do nothing.
	 */
	private void forward2RequestedData(int position) {
		IxsanoInfo tempts=new IxsanoInfo();
		tempts=ts.get(position);
		//go to CustomTour
		int thisCTID = tempts.CustomTourID;
		if (thisCTID>0) {
			CustomTour.show(thisActivity, -1, thisCTID, -1,forwardActivity,null);
		}
	}

	private void displayRemoveError(){
		myGlobal.showLongToast(thisActivity, R.string.problem_remove_message);
	}

	/**
	 * If every row on the page was checked, the page is now empty, so the previous page is opened,
	 * or page 1 again when already on the first page, e.g. 3 rows all checked on page 2 opens page
	 * 1. A null adapter also counts as all checked.
	 */
	private void reportRemovesAccepted() {

		//if removing a whole page of data, show the previous page (or the first page)
		boolean allChecked = true;
		if (adapter!=null) {
			boolean[] isChecked = adapter.getCheckedItems();
			int max = isChecked.length;
			for (int i = 0; i < max; i++) {
				if (!isChecked[i]) {
					allChecked = false;
					break;
				}
			}
		}
		if (allChecked) {
			if (pageNum>1) {
				show(thisActivity,pageNum-1);
				finish();
			} else {
				show(thisActivity);
				finish();
			}
		} else {
			//refresh data
			dataUpdated = true;
			infoIxsano=null;
			ts = null;
			storeddata = null;
			onStart();
		}
	}

	/**
	 * Sends the page info plus type=ct and ids set to the comma list in params[0]. Any failure
	 * returns null, so only an exact "RemoveOK" reply is treated as success.
	 */
	private class RemoveUserTask extends UserTask<String,Void,String> {
		@Override
		public String doInBackground(String... params) {
			String removeURLStr=getString(R.string.removeFavesURL);
			ArrayList<String> mydata=myGlobal.getCustomerInfo(thisActivity);
			mydata=addActivityInfo(mydata);
			mydata.add("type");
			mydata.add("ct");
			mydata.add("ids");
			mydata.add(params[0]);
			URL removeURL = null;
			String URLparams=myGlobal.getURLParams(mydata);

			HttpURLConnection connection=null;
			String data=null;
			try {
				removeURL=new URL(removeURLStr);

				connection = (HttpURLConnection) removeURL.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				connection.setConnectTimeout(TIME_OUT);  
				connection.setReadTimeout(TIME_OUT);
				String userAgent = "IxsanoAndroid";
				connection.setRequestProperty("User-Agent", userAgent);

				connection.connect();

				if (URLparams.length()>0) {
					OutputStream outputStream=null;
					try {
						outputStream = connection.getOutputStream();
						OutputStreamWriter out = new OutputStreamWriter(outputStream);
						out.write(URLparams.toString());
						out.flush();
						out.close();    
					} finally {if (outputStream!=null) outputStream.close();}
				}

				InputStream inputStream=null;
				StringBuffer datain = new StringBuffer();
				try {
					inputStream=connection.getInputStream();

					if (inputStream != null) {
						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream)); 	
						String string;
						while ((string = reader.readLine()) != null) {
							datain.append(string);
						}
					}
					data = datain.toString();

				} finally {
					if (inputStream!=null) inputStream.close();
				}
				return data;
			} catch (IOException e) {
				reportError("Problem in Android.MyFaveCT.IOException: Could not remove favorite custom tour = "+params[0]+" for "+URLparams+ ". Message is "+e.getMessage());
			} catch (Exception e) {
				reportError("Problem in Android.MyFaveCT.Exception: Could not remove favorite custom tour = "+params[0]+" for "+URLparams+ ". Message is "+e.getMessage());
			} finally {
				try {
					connection.disconnect();
				} catch (Exception e) {
					reportError("Problem in Android.MyFaveCT.Exception: Exception while closing streams for RemoveFaves URL is "+URLparams+ ". Message is "+e.getMessage());
					return null;
				}
			}
			return null;
		} 

		@Override
		public void onPostExecute(String data){
			if (data!=null && data.equals("RemoveOK")) {
				reportRemovesAccepted();
			} else {
				displayRemoveError();
			}
		} 
	}

	/**
	 * Collects the CustomTourIDs of the checked rows in order, e.g. rows 0 and 2 with IDs 7 and 9
	 * give "7,9". With nothing checked, a toast is shown and no dialog opens.
	 */
	private void removeItems() {
		boolean[] isChecked = adapter.getCheckedItems();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int i=0, max=isChecked.length; i<max; i++){
			if (isChecked[i]) ids.add(ts.get(i).CustomTourID);
		}
		int max=ids.size();
		if (max<1) {
			myGlobal.showShortToast(thisActivity, R.string.no_selection_message);
		} else {
			removeIDs=""+String.valueOf(ids.get(0));
			if (max>1) {
				for (int i=1;i<max;i++) {
					removeIDs+=","+ids.get(i);
				}
			}
			showConfirmRemove(max);
		}
	}

	/**
	 * Asks for confirmation, with the title worded for one or several tours; the remove task
	 * starts only from the Remove button, using the removeIDs set just before.
	 */
	public void showConfirmRemove(int count) {
		AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.warning);
		if (count>1) {
			builder.setTitle("Remove these "+count+" favorite custom tours?");
		} else {
			builder.setTitle("Remove this favorite custom tour?");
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
	 * Saves the raw reply rather than ts, so after recreation the list is rebuilt by reparsing it
	 * in onStart's last branch.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putInt(STATE_PAGENUM, pageNum);
		outState.putString(STATE_INFO, infoIxsano);

		if (adapter!=null) {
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

		// The activity is not recreated here, so the current list is packed into storeddata, the
		// layout rebuilt, and the list redrawn from the snapshot on the UI thread through
		// mHandler. storeddata stays set afterwards, so later redraws also use it.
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

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returns null unless the conditions below hold, in which case the next instance uses its
		// Bundle or fetches again.
		TourStopsStoredData datablock=null;

		//only allow reuse of stored data if not changed or replaced, nor still being fetched
		if (!dataUpdated && !isInputsChanged
				&& (mAccountTask == null || mAccountTask.getStatus() != UserTask.Status.RUNNING)) {
			datablock = new TourStopsStoredData();
			datablock.totalCount = totalCount;
			datablock.offset = offset;
			datablock.pageNum = pageNum;
			datablock.ts = ts;
			if (adapter!=null) datablock.isChecked = adapter.getCheckedItems();
		}

		return datablock;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops cc, cancels any running fetch or remove task, and removes pending mUpdateResults
		// posts so sortReturnedData does not run after the layout is gone.
		if (cc!=null && cc.isAlive()) cc.interrupt();
		if (t != null && t.isAlive()) t.interrupt();
		if (mAccountTask != null && mAccountTask.getStatus() == UserTask.Status.RUNNING) 
			mAccountTask.cancel(true);
		if (mRemoveTask != null && mRemoveTask.getStatus() == UserTask.Status.RUNNING) 
			mRemoveTask.cancel(true);
		if (mHandler!=null) {
			mHandler.removeCallbacks(mUpdateResults);
		}
		if (adapter!=null) adapter.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is filled both on creation and before each display; thisMenu is kept so
		// performMenuOptions receives the same menu.
		myGlobal.populateMenu(thisActivity,menu);
		thisMenu=menu;
		return super.onCreateOptionsMenu(menu);  
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		myGlobal.populateMenu(thisActivity,menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId,MenuItem item) { 
		myGlobal.performMenuOptions(thisActivity, thisMenu, item);
		return super.onMenuItemSelected(featureId, item);
	}

}
