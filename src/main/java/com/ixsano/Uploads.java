/*
 * Shows the uploads held by UploadService, one row per title with a status text or progress bar,
 * for a user with a stored nickname; otherwise it opens the login screen and closes. onStart binds
 * the service, and the connection callback posts mUpdateResults, which runs invokeService on the
 * main handler to inflate a row per title, tagged with that title, into data_block. Each row also
 * posts mUpdateProgressResults, whose updateProgressBars polls getUploadPercent for every tagged
 * row and reschedules itself every second while any upload is pending or in progress. A cancel
 * icon asks for confirmation, removes the title from the service and relaunches the screen. The
 * ViewAnimator moves past its first child to reveal the list, or two steps to reveal the empty
 * view.
 */
package com.ixsano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.List;

public class Uploads extends Activity {
	/**
	 * Shown for rows whose service data or status cannot be read.
	 */
	private static final String ERROR_MESSAGE = "Problem uploading tour stop";
	/**
	 * EXTRA_BA carries the back-button label from the launching caller, and STATE_BA keeps that
	 * label across recreation.
	 */
	private static final String EXTRA_BA = "com.ixsano.uploads.backActivity";
	private static final String STATE_BA = "com.ixsano.uploads.state_backActivity";
	private static final String TAG = "Uploads";
	
	private final Global 	myGlobal 			= new Global();
	Menu 					thisMenu 			= null;
	Button 					backButton 			= null;
	TextView 				header 				= null;
	Activity 				thisActivity 		= null;
	String 					thisNickname 		= null;
	LinearLayout 			dataBlock 			= null;
	LayoutInflater 			li 					= null; 
	
	/**
	 * Replaced by the extra or saved state when one is present; a null value leaves the button
	 * text from the layout untouched.
	 */
	private String 			backActivity 		= "Back";
	
	final Handler 			mHandler 			= new Handler();
	ArrayList<Handler> 		handlers			= new ArrayList<Handler>();
	
	final Handler 			mProgressHandler 	= new Handler();
	
	Thread 					t 					= null;
	ViewAnimator 			mSwitcher 			= null;
	
	AlertDialog 			dialog 				= null;
	
	/**
	 * Holds the title the open dialog is about, because the positive button's listener reads it
	 * after the dialog is shown.
	 */
	String					cancelTitle			= null;

	/*
	 * Create an anonymous implementation of progress update
	 */
	final Runnable mUpdateProgressResults = new Runnable() {
		@Override
		public void run() {
			// invokeService posts this once per row, so removing queued copies lets a single
			// polling chain run; for three rows, one pass runs and then the one-second repeats.
			mProgressHandler
					.removeCallbacks(mUpdateProgressResults);
			updateProgressBars();
		}
	};
	
	
	/*
	 * Create an anonymous implementation of start program and update results
	 */
	final Runnable mUpdateResults = new Runnable() {
		@Override
		public void run() {
			// The connection may have been released, or the service disconnected, between the post
			// and this run.
			if (conn != null && uploadService != null) {
				invokeService();
			}
		}
	};
	
	/**
	 * Must match UploadService's values, because updateProgressBars switches on these
	 * codes.
	 */
	private static final int NO_WORKING_UPLOADS = -2;
	private static final int MATCHING_TASK_NULL = -3;
	private static final int NO_MATCHING_TASKS = -4;
	private static final int INPUT_STREAM_NULL = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uploads);

		thisActivity = this;
		thisNickname = myGlobal.getNickname(thisActivity);

		// The same check runs in onStart, because onStart runs each time the screen becomes
		// visible again.
		if (thisNickname == null) {
			LoginCall.show(thisActivity,
					"Uploads");
			finish();
		} else {
			initialize(savedInstanceState);
			setupScreen();
		}
	}
	
	/*
	 * Check initialization
	 */
	private void initialize(Bundle savedInstanceState) {

		// Saved state takes precedence over the launching intent's extras.
		if (savedInstanceState != null) {
			backActivity = savedInstanceState.getString(STATE_BA);
		}

		else {
			
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// A missing key gives null here, which setupScreen treats as "keep the layout's
				// label".
				backActivity = (extras.containsKey(EXTRA_BA) ? extras
						.getString(EXTRA_BA) : null);
			}
		}
	}

	private void setupScreen() {
		ImageView geogadname = (ImageView) findViewById(R.id.geogadname);
		geogadname.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The logo goes to the Explore screen and closes this one.
				Explore.show(thisActivity);
				finish();
			}
		});

		backButton = (Button) findViewById(R.id.header_left_button);
		if (backActivity != null)
			backButton.setText(backActivity);

		backButton.setVisibility(View.VISIBLE);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		header = (TextView) findViewById(R.id.header_label);
		header.setVisibility(View.VISIBLE);
		header.setText("Uploads");

		mSwitcher = (ViewAnimator) findViewById(R.id.switcher_menu);
		mSwitcher.setAnimateFirstView(true);
		
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		thisNickname = myGlobal.getNickname(thisActivity);

		if (thisNickname == null) {
			LoginCall.show(thisActivity,
					"Uploads");
			finish();
		} else {
			initService();
		}

	}

	/*
	 * Hide progress bar
	 */
	private void hideProgress() {
		// Advances only from the first child, so repeated calls do not cycle the switcher.
		if (mSwitcher.getDisplayedChild() < 1) mSwitcher.showNext();
		
	}

	/*
	 * Show no tour stops found block
	 */
	private void showNoTS() {

		// Two steps from the first child land on the third child; if the switcher has already
		// moved, nothing changes.
		if (mSwitcher.getDisplayedChild() < 1) {
			mSwitcher.showNext();
			mSwitcher.showNext();
		}
	}
	

	/*
	 * Helper method to launch activity Uploads from back activity:
	 * BackActivity
	 */
	static void show(Activity context,
			String backActivity) {
		Intent intent = new Intent(context,
				Uploads.class);
		intent.putExtra(EXTRA_BA,
				backActivity);
		context.startActivity(intent);
	}

	/*
	 * Helper method to launch activity Uploads from back activity:context
	 */
	static void show(Activity context) {
		show(context,
				null);

	}

	/*
	 * Save state data from back activity
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_BA,
				backActivity);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the polling chain before unbinding, so queued polls do not touch views after
		// destruction.
		mProgressHandler.removeCallbacks(mUpdateProgressResults);
		releaseService();

	}
	

	/*
	 * Options Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		myGlobal.populateMenu(this,
				menu);
		thisMenu = menu;
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		myGlobal.populateMenu(this,
				menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId,
			MenuItem menuItem) {
		myGlobal.performMenuOptions(this,
				thisMenu,
				menuItem);
		return super.onMenuItemSelected(featureId,
				menuItem);
	}

	/*
	 * The periodic updates are all done via the ServiceConnection
	 * callback, which kicks the handler back into gear.
	 */
	
	private UploadServiceConnection	conn;
	private IUploadServiceComm			uploadService;

	/**
	 * Binds only when no connection is held. conn is cleared only in releaseService, which
	 * onDestroy calls, so later onStart calls reuse the existing binding.
	 */
	private void initService() {
		if (conn == null) {
			conn = new UploadServiceConnection();
			Intent i = new Intent();
			// Binds by explicit package and class name, and BIND_AUTO_CREATE creates the service
			// if it is not running.
			i.setClassName("com.ixsano",
					"com.ixsano.UploadService");
			bindService(i, conn,
					Context.BIND_AUTO_CREATE);
		}
	}

	private void releaseService() {
		if (conn != null) {
			unbindService(conn);
			conn = null;
		}
	}

	/*
	 * use service object
	 */
	private void invokeService() {
		if (conn == null) {
			showNoTS();
		} else {
			try {

				// Besides listing titles, this call prunes finished uploads in the service and may
				// stop the service when none remain.
				List<String> titles = uploadService.getTitles();
				if (titles != null && titles.size() >= 1) { // got TS data
					
					// Rows are appended to this block, and invokeService runs once for each
					// onServiceConnected.
					dataBlock = (LinearLayout) findViewById(R.id.data_block);
					dataBlock.setVisibility(View.VISIBLE);
					int max = titles.size();

					for (int i = 0; i < max; i++) {
						LayoutInflater mInflater = LayoutInflater.from(thisActivity);
						View convertView = mInflater.inflate(R.layout.upload_list_item,
								null);
						TextView titleDisplay = (TextView) convertView.findViewById(R.id.title);
						ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.progress);
						TextView status = (TextView) convertView.findViewById(R.id.status);
						ImageView image = (ImageView) convertView.findViewById(R.id.cancel_image);

						String thisTitle = titles.get(i);
						if (thisTitle != null) {

							titleDisplay.setText(thisTitle);
							image.setVisibility(View.VISIBLE);
							// The listener climbs three parents from the icon to reach the row
							// root, whose tag is the title set below, so it depends on how deeply
							// the icon is nested in upload_list_item.
							image.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
 									View box = (View)v.getParent().
									getParent().
									getParent();
							    String titleid = (String) box.
							    getTag();
							    showCancelUploadBox(titleid);
								}
							});
							
							// The list is title, filename, URL, parameters, status, so index 4 is
							// the status string.
							List<String> titleInfo = uploadService.getUploadData(thisTitle);
							if (titleInfo.size() < 1) {
								status.setVisibility(View.VISIBLE);
								status.setText(ERROR_MESSAGE);
							}
							else {
								String thisStatus = titleInfo.get(4);
								if (thisStatus == null) {
									status.setVisibility(View.VISIBLE);
									status.setText(ERROR_MESSAGE);
								}
								else if (thisStatus.indexOf("Problem") > -1 
										|| thisStatus.indexOf("Upload complete") > -1
										|| thisStatus.indexOf("Canceled") > -1) {
									status.setVisibility(View.VISIBLE);
									status.setText(thisStatus);
								}
								else if (thisStatus.indexOf("Uploading") > -1 
										|| thisStatus.indexOf("Not Started") > -1) {
									int percent = 0;
									// The percentage is fetched only while "Uploading"; a "Not
									// Started" entry keeps 0 and shows the bar, while any negative
									// code shows the status text.
									if (thisStatus.indexOf("Uploading") > -1) {
										try {
											percent = uploadService.getUploadPercent(thisTitle);
										} catch (Exception e) {
										}
									}
	
									if (percent < 0) {
										status.setVisibility(View.VISIBLE);
										status.setText(thisStatus);
									}
									else 
										pb.setVisibility(View.VISIBLE);
								}
								else {
									status.setVisibility(View.VISIBLE);
									status.setText(ERROR_MESSAGE);
								}
							}
							// Both the cancel listener and updateProgressBars identify a row by
							// this tag.
							convertView.setTag(thisTitle);
							dataBlock.addView(convertView);
						}

						// do progress bar work
						new Thread() {
							@Override
							public void run() {
								mProgressHandler.post(mUpdateProgressResults);
							}
						}.start();
					}
					
					hideProgress();
				}
				else {
					TextView noDataBlock = (TextView) findViewById(R.id.no_data_block);
					noDataBlock.setVisibility(View.VISIBLE);
					showNoTS();
				}

			} catch (RemoteException se) {
					showNoTS();
			}
		}
	}
	
	/*
	 * Update progress
	 */
	private void updateProgressBars() {
		// Maps each row's percentage code to what it displays: 42 shows the bar at 42 and polls
		// again, -1 shows "Not Started" and polls again, and 100 shows "Upload completed".
		if (dataBlock != null) {
			boolean more2Check = false;
			int max = dataBlock.getChildCount();
			for (int i = 0; i < max; i++ ) {
				View convertView = dataBlock.getChildAt(i);
				if (convertView != null) {
					String title = (String) convertView.getTag();
					if (title != null) {
						ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.progress);
						TextView status = (TextView) convertView.findViewById(R.id.status);
						// Kept when the service is gone or the remote call throws. This value is
						// distinct from every code the service returns.
						int percent = -999;
						try {
							if (uploadService != null) percent = uploadService.getUploadPercent(title);
						} catch (RemoteException e) {}
						switch (percent) {
						case INPUT_STREAM_NULL:
							more2Check = true;
							// not started 
							pb.setVisibility(View.GONE);
							status.setVisibility(View.VISIBLE);
							status.setText("Not Started");
							break;
						case NO_WORKING_UPLOADS:
							// no working uploads
							pb.setVisibility(View.GONE);
							status.setVisibility(View.VISIBLE);
							status.setText("No tour stops uploading");
							break;
						case MATCHING_TASK_NULL: 
							// matching task is null
							pb.setVisibility(View.GONE);
							status.setVisibility(View.VISIBLE);
							status.setText(ERROR_MESSAGE);
							break;
						case NO_MATCHING_TASKS: 
							// no matching task
							pb.setVisibility(View.GONE);
							status.setVisibility(View.VISIBLE);
							status.setText(ERROR_MESSAGE);
							break;
						case 100: 
							pb.setVisibility(View.GONE);
							status.setVisibility(View.VISIBLE);
							status.setText("Upload completed");
							break;
						case -999: 
							pb.setVisibility(View.GONE);
							status.setVisibility(View.VISIBLE);
							status.setText("No status available");
							break;
						default: 
							// update
							pb.setVisibility(View.VISIBLE);
							pb.setProgress(percent);
							status.setVisibility(View.GONE);
							more2Check = true;
						break;
						}	
					}
				}
			}
			// Reschedules only while a row is still pending or in progress; once every row shows a
			// final state or an error, polling ends.
			if (more2Check) mProgressHandler.postDelayed(mUpdateProgressResults, 1000); 
	}
}


    /*
     * ask whether to remove the upload of the selected tour stop
     */
    public void showCancelUploadBox(String title) {
	  AlertDialog.Builder builder  = new AlertDialog.Builder(thisActivity);
	  builder.setCancelable(true);
	  builder.setIcon(R.drawable.warning);
	  if (title == null)
	  builder.setTitle("Remove upload of this tour stop?");
	  else 
	  builder.setTitle("Remove upload of tour stop named " + title + "?");
	  cancelTitle = title;
	  builder.setPositiveButton("Remove", 
	       new DialogInterface.OnClickListener() {
	         @Override
	         public void onClick(DialogInterface dialog, int whichButton)  {
	           // this yes button method
	        	 try {
 					// Failures are ignored, and the screen is then relaunched and this instance
 					// finished, so the list is rebuilt from what the service holds now.
 					uploadService.removeTitle(cancelTitle);
	        	 } catch (Exception e) {}
						dialog.cancel();
						Uploads.show(thisActivity);
						finish();
	        	 }
	   }); 

	  builder.setNegativeButton("Cancel", 
	     new DialogInterface.OnClickListener() {
	       @Override
	       public void onClick(DialogInterface dialog, int id) {
	         // this no button method
	    	   cancelTitle = null;
	           dialog.cancel();
	       }
	    }); 

	  // Kept so the shown dialog can be referenced later.
	  dialog = builder.show();
  }
    
    
    
    
	/**
	 * Connects the binding to the screen: connecting stores the interface and starts a refresh,
	 * and disconnecting clears it.
	 */
	class UploadServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder boundService) {
			// Converts the raw binder into the interface used for all service calls.
			uploadService = IUploadServiceComm.Stub.asInterface(boundService);

			// The thread only posts mUpdateResults, so invokeService runs on the main handler
			// after this callback returns.
			Thread t = new Thread() {
				@Override
				public void run() {
					mHandler.post(mUpdateResults);
				}
			};
			t.start();

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

			// With the interface cleared, mUpdateResults does nothing, and polling shows "No
			// status available".
			uploadService = null;
		}
	}
}
