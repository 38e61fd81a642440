/*
 * Android screen that collects a title, description, tags, an optional address and an optional
 * transcript for a file named in the launching intent, checks the title, and hands the upload to a
 * background service. onCreate checks for a login and restores saved values, and onStart finds the
 * views, wires the listeners, binds the service and copies the stored values into the fields. The
 * check-title button and the send button both go through checkAllTitles. That method looks for the
 * title in the service's cached list, and if it is not there it runs CheckNameUserTask, which
 * posts the title and nickname to a web address. Either way the outcome reaches
 * displayTitleResults, where the userCheckingTitle flag decides whether to only show a message or,
 * on NoMatch, start the upload service and close the screen.
 */
package com.ixsano;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class Upload extends Activity { 
	    private static final String TAG = "Upload";
        /**
         * Intent extra keys. EXTRA_FILENAME is used twice: show uses it to pass the file to this
         * screen, and displayTitleResults uses it to forward the file to the upload service along
         * with the other three keys.
         */
        private static final String EXTRA_FILENAME = "com.ixsano.upload.filename";
        private static final String EXTRA_TITLE = "com.ixsano.upload.extra_fileName";
        private static final String EXTRA_URL_STR = "com.ixsano.upload.urlstr";
        private static final String EXTRA_URL_PARAMS = "com.ixsano.upload.urlparms";
        
        /**
         * Bundle keys written by onSaveInstanceState and read back by initialize. A key missing
         * from the bundle gives null for the strings and false for the two booleans.
         */
        private static final String STATE_FILENAME = "com.ixsano.upload.state_fileName";
        private static final String STATE_NAME = "com.ixsano.upload.state_name";
        private static final String STATE_DESC = "com.ixsano.upload.state_desc";
        private static final String STATE_TAGS = "com.ixsano.upload.state_tags";
        private static final String STATE_STREET = "com.ixsano.upload.state_street";
        private static final String STATE_CITY = "com.ixsano.upload.state_city";
        private static final String STATE_STATE = "com.ixsano.upload.state_state";
        private static final String STATE_COUNTRY = "com.ixsano.upload.state_country";
        private static final String STATE_TRANSCRIPT = "com.ixsano.upload.state_transcript";
        private static final String STATE_TRANSCRIPT_CHECKED = "com.ixsano.upload.state_transcript_checked";
        private static final String STATE_ADDRESS_CHECKED = "com.ixsano.upload.state_address_checked";
        private static final String STATE_ERRORMSG = "com.ixsano.upload.state_errormsg";
        private static final String STATE_TITLE_ERROR = "com.ixsano.upload.state_title_error";
        
        /**
         * Connect and read timeout in milliseconds for the title check request, so 30 seconds for
         * each phase.
         */
        private static final int TIME_OUT = 30000;
        
        private Global myGlobal = new Global();
        private CheckConn cc = null;
        
        private UserTask<Void, Void, String> mCheckNameTask;
        private IUploadServiceComm uploadService;
        private UploadServiceConnection conn;
        
        /**
         * Form values shared across lifecycle methods. initialize fills them from saved state,
         * onStart copies the non-empty ones into the views, and the title checks and addUploadInfo
         * overwrite them with trimmed view text.
         */
        String filename = null;
 		String title = null;
 		String desc = null;
 		String tags = null;
 		String street = null;
 		String city = null;
 		String state = null;
 		String country = null;
 		String transcript = null;
 		String titleError = null;
 		String errorMsg = null;
 		/**
 		 * These two flags mirror the address and transcript checkboxes. The click listeners keep
 		 * them in step, and after a restart they come back from the saved visibility of the two
 		 * blocks.
 		 */
 		boolean addressChecked = false;
 		boolean transcriptChecked = false;
 		
		final Handler mHandler = new Handler();
		Thread t = null;
		int thisCustID = -1;
		String thisNickname = null;
		/**
		 * True when the title check was started by the check-title button and false when it was
		 * started by send. displayTitleResults reads it to choose between only showing a message
		 * and going on to the upload.
		 */
		boolean userCheckingTitle = false;
		
		Menu thisMenu = null;
		Activity thisActivity = null;
		Button backButton = null;
		TextView header_label = null;
		
	    private Button sendButton = null;
	    private Button cancelButton = null;
	    private Button checkTitleButton = null;
	    private FrameLayout smallWait = null;
	    private TextView mErrorMsgLabel = null;
	    private TextView mErrorMsg = null;
	    private TextView mTitleErrorLabel = null;
	    private EditText mTitle = null;
	    private EditText mDesc = null;
	    private EditText mTags = null;
	    private EditText mStreet = null;
	    private EditText mCity = null;
	    private EditText mState = null;
	    private EditText mCountry = null;
	    private EditText mTranscript = null;
	    LinearLayout addrBlock = null;
	    LinearLayout transBlock = null;
	    ViewAnimator mSwitcher = null;
  
	    @Override     
	    public void onCreate(Bundle savedInstanceState) { 
	        super.onCreate(savedInstanceState);
	        thisActivity = this;

	        // A null nickname means nobody is logged in, so the login screen is shown and this
	        // activity finishes before any layout is set.
	        thisNickname = myGlobal.getNickname(thisActivity);
	        if (this.thisNickname == null){
 		   LoginCall.show(thisActivity,TAG);
			this.finish();
	        }
 		   else if (initialize(savedInstanceState) == false){
 			   // initialize returns false when neither saved state nor the intent gave a filename,
 			   // so the error activity is opened and no layout is set.
 			   myGlobal.go2NextActivity(this, getString(R.string.error_activity));
 		   } else {
 			   // setupViews calls setContentView, and onStart's findViewById calls depend on that
 			   // layout being in place.
 			   setupViews();
 		   }   
	  } 

	    
	    @Override     
	    protected void onStart() { 
	        super.onStart();
	        
	        // The nickname is checked again on every start, not only on creation, so a nickname
	        // that is gone when the activity returns from the background sends the user to login.
	        thisNickname = myGlobal.getNickname(thisActivity);
	        if (this.thisNickname == null){
 		   LoginCall.show(thisActivity,TAG);
			this.finish();
	        } else {
	        // A connection checker left over from an earlier start is interrupted before a new one
	        // is created and started.
	        if (cc != null){
 		   cc.interrupt();
	        }
 		cc = new CheckConn(thisActivity,true, TAG);
 		cc.start();

//      Get the remote service
	        initService();
 		
//      Link to switcher (spinning Wheel)
 		mSwitcher = (ViewAnimator) findViewById(R.id.switcher_menu);
        // The switcher holds the progress view. showProgress and hideProgress flip between its
        // children.
        mSwitcher.setAnimateFirstView(true);
        
        // Prepare our UI References
	        sendButton = (Button) findViewById(R.id.send_button);
	        cancelButton = (Button) findViewById(R.id.cancel_button);
	        checkTitleButton = (Button) findViewById(R.id.check_title_button);
            smallWait = (FrameLayout) findViewById(R.id.progress_small);
	        final CheckBox hasAddress = (CheckBox) findViewById(R.id.addr_checkbox);
	        final CheckBox hasTranscript = (CheckBox) findViewById(R.id.transcript_checkbox);
	        addrBlock = (LinearLayout) findViewById(R.id.address_block);
	        transBlock = (LinearLayout) findViewById(R.id.transcript_block);
	        mErrorMsg = (TextView) findViewById(R.id.upload_error);
	        mErrorMsgLabel = (TextView) findViewById(R.id.error_label);
	        mTitleErrorLabel = (TextView) findViewById(R.id.title_error);
	        mTitle = (EditText) findViewById(R.id.title);
	        mDesc = (EditText) findViewById(R.id.desc);
	        mTags = (EditText) findViewById(R.id.tags);
	        mStreet = (EditText) findViewById(R.id.street);
	        mCity = (EditText) findViewById(R.id.city);
	        mState = (EditText) findViewById(R.id.state);
	        mCountry = (EditText) findViewById(R.id.country);
	        mTranscript = (EditText) findViewById(R.id.transcript);
	        
	        // Set up next focus 
	        mTitle.setNextFocusDownId(R.id.check_title_button);
	        // Explicit focus order: title, check button, description, tags, address checkbox and
	        // fields, transcript checkbox and field, send, cancel, and then back to title.
	        checkTitleButton.setNextFocusDownId(R.id.desc);
	        mDesc.setNextFocusDownId(R.id.tags);
	        mTags.setNextFocusDownId(R.id.addr_checkbox);
	        hasAddress.setNextFocusDownId(R.id.street);
	        mStreet.setNextFocusDownId(R.id.city);
	        mCity.setNextFocusDownId(R.id.state);
	        mState.setNextFocusDownId(R.id.country);
	        mCountry.setNextFocusDownId(R.id.transcript_checkbox);
	        hasTranscript.setNextFocusDownId(R.id.transcript);
	        mTranscript.setNextFocusDownId(R.id.send_button);
	        sendButton.setNextFocusDownId(R.id.cancel_button);
	        cancelButton.setNextFocusDownId(R.id.title);
	                
	        // Interaction for additional information
	        hasAddress.setOnClickListener(new View.OnClickListener() {
	        	// Shows or hides the address fields and records the choice in addressChecked.
	        	// Hidden fields keep their text, and addUploadInfo still sends any non-empty
	        	// address value whatever the checkbox says.
	        	public void onClick(View v) {
	        		if (hasAddress.isChecked()) {
	        			addrBlock.setVisibility(View.VISIBLE);
	        			addressChecked = true;
	        		} else {
	        			addrBlock.setVisibility(View.GONE);
	        			addressChecked = false;
	        		}
	        	}
	        });
	        hasTranscript.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		if (hasTranscript.isChecked()) {
	        			transBlock.setVisibility(View.VISIBLE);
	        			transcriptChecked = true;
	        		} else {
	        			transBlock.setVisibility(View.GONE);
	        			transcriptChecked = false;
	        		}
	        	}
	        });
	 		TextView tv= (TextView)findViewById(R.id.tou);
	 		// Lets a user tap links in the terms text.
	 		tv.setMovementMethod(LinkMovementMethod.getInstance());

	 		
	 		// Cancel button
	        cancelButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                finish();
	            }
	        });
	        
	        // Button for checking title
	        checkTitleButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                // Empty titles and titles that fail the valid_tsname_check pattern are
	                // reported in the title label without a network call. Only a title that passes
	                // goes on to checkAllTitles.
	                title = mTitle.getText().toString().trim();
	                if (title == null || title.length() < 1) {
	                	mTitleErrorLabel.setText("Enter title");
	                	mTitleErrorLabel.setVisibility(View.VISIBLE);
	                } else {
	                	// Check title for valid characters and isn't already in use by this user
	                	if (title.matches(getString(R.string.valid_tsname_check)) == false){
	                		mTitleErrorLabel.setText("Only A-Z and 0-9");
	                		mTitleErrorLabel.setVisibility(View.VISIBLE);
	                	} else {
	                		mTitleErrorLabel.setText("Checking...");
	                		mTitleErrorLabel.setVisibility(View.VISIBLE);
	                		// The check button is swapped for a small spinner. displayTitleResults
	                		// swaps them back when the result arrives.
	                		checkTitleButton.setVisibility(View.GONE);
	                		smallWait.setVisibility(View.VISIBLE);
	                		userCheckingTitle = true;
	                		checkAllTitles();	
	                	}
	                }
	            }
	        });
    
	        // Send button
	        sendButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// The progress view is shown first. If the form check fails,
	            	// displayUploadError hides it again; otherwise it stays until an error comes
	            	// back or the screen finishes.
	            	showProgress();
	                String problems = checkFormInputs();
	        		if (problems != null) {
	        			// Show error messages
	        			displayUploadError(problems);
	        		} else {
	        			// Check title
	        			userCheckingTitle = false;
	                	// userCheckingTitle was set false just before this call, so a NoMatch
	                	// result starts the upload instead of only showing "Title available!".
	                	checkAllTitles();	        			
	        		}
	          }
	        });
	        
	        // Fill in information from Bundle
	        if (title != null && title.length() > 0) {
	        	// Copies restored values into the fields. Null or empty values leave each view as
	        	// the layout defines it.
	        	mTitle.setText(title);
	        }
	        if (desc != null && desc.length() > 0) {
	        	mDesc.setText(desc);
	        }
	        if (tags != null && tags.length() > 0) {
	        	mTags.setText(tags);
	        }
	        if (street != null && street.length() > 0) {
	        	mStreet.setText(street);
	        }
	        if (city != null && city.length() > 0) {
	        	mCity.setText(city);
	        }
	        if (state != null && state.length() > 0) {
	        	mState.setText(state);
	        }
	        if (country != null && country.length() > 0) {
	        	mCountry.setText(country);
	        }
	        if (transcript != null && transcript.length() > 0) {
	        	mTranscript.setText(transcript);
	        }
	        // The checkbox state and the block visibility are set together here because setChecked
	        // does not fire the click listeners that normally keep them in step.
	        hasTranscript.setChecked(transcriptChecked);
	        if (transcriptChecked == true) {
    			transBlock.setVisibility(View.VISIBLE);
    		} else {
    			transBlock.setVisibility(View.GONE);
    		}
	        hasAddress.setChecked(addressChecked);
	        if (addressChecked == true) {
                addrBlock.setVisibility(View.VISIBLE);
            } else {
    			addrBlock.setVisibility(View.GONE);
            }
	        // Restores the main error message, or clears and hides it when the restored text is
	        // null or empty, for example an empty string saved while no error was shown.
	        if (errorMsg != null && errorMsg.length() > 0) {
            	mErrorMsgLabel.setVisibility(View.VISIBLE);
            	mErrorMsg.setText(errorMsg);
            	mErrorMsg.setVisibility(View.VISIBLE);
            } else {
            	mErrorMsgLabel.setVisibility(View.GONE);
            	mErrorMsg.setText("");
            	mErrorMsg.setVisibility(View.GONE);
            }
	        if (titleError != null && titleError.length() > 0) {
            	mTitleErrorLabel.setText(titleError);
            	mTitleErrorLabel.setVisibility(View.VISIBLE);
            } else {
            	mTitleErrorLabel.setText("");
            	mTitleErrorLabel.setVisibility(View.GONE);
            }
	        
	        // On every start the check-title controls go back to idle and the progress view is
	        // hidden, whatever state they were in before.
	        checkTitleButton.setVisibility(View.VISIBLE);
            smallWait.setVisibility(View.GONE);
	        hideProgress();
	        }
	        
	    }

	    private void checkAllTitles() {
	    	// Reads the title from the view again, so both the button path and the send path check
	    	// the text as it is now, trimmed.
	    	title = mTitle.getText().toString().trim();

	    	// Try to check against cached titles
	    	try {
	    		// The cache is used only after onServiceConnected has delivered the service
	    		// interface. Until then uploadService is null and the web check runs instead.
	    		if (conn != null && uploadService != null) {
	    			// Any exception from this call or the loop is swallowed, and the code falls
	    			// through to the web check.
	    			List<String> titles = uploadService.getTitles();
	    			if (titles != null && titles.size() > 0){
	    				int max = titles.size();
	    				for (int i = 0; i < max; i++){
	    					// The comparison ignores case, so a typed "Park" matches a cached
	    					// "PARK". That returns MatchFound at once, with no network call and no
	    					// toast.
	    					if (title.equalsIgnoreCase(titles.get(i))){
	    						displayTitleResults("MatchFound");	
	    						return;
	    					}
	    				}
	    			} 
	    		} 
	    	} catch (Exception xc) {
	    	}        
	        
	    	// Could not find in cache OR no cache. Check by calling website.
	    	mCheckNameTask = new CheckNameUserTask().execute();
	    	// This toast appears only when the network check is started, not on a cache hit.
	    	myGlobal.showShortToast(thisActivity, R.string.sending_message);
	    	
	    }
	    
	    
	    // Code to connect to a background service that will accept information 
	    private void initService() {
	        // Binding happens only once. conn stays non-null until releaseService, so later
	        // onStart calls do not bind again.
	        if (conn == null) {
	            conn = new UploadServiceConnection();
	            Intent i = new Intent();
	            i.setClassName("com.ixsano", "com.ixsano.UploadService");
	            // BIND_AUTO_CREATE lets the bind create the service if needed. uploadService is
	            // filled in later, in onServiceConnected, not by this call.
	            bindService(i, conn, Context.BIND_AUTO_CREATE); 
	        }
	    } 
	    
	    private void releaseService() {
	        if (conn != null) {
	            // Setting conn to null lets initService bind again if it is called after this.
	            unbindService(conn);
	            conn = null;
	        }
	    }

	    class UploadServiceConnection implements ServiceConnection {      
	        public void onServiceConnected(ComponentName className, IBinder boundService ) {
	            // Turns the binder into the service interface that checkAllTitles uses for its
	            // cached titles.
	            uploadService = IUploadServiceComm.Stub.asInterface(boundService);
	        }

	        // In the event the process was terminated (normally by something else)
	        public void onServiceDisconnected(ComponentName className) {
	        	// With uploadService null, checkAllTitles skips the cache and uses the web check.
	        	uploadService = null;
	        }   
	    }
	    
	    private void hideProgress() {
			// showNext moves forward and wraps after the last child. With two children,
			// hideProgress shows child 1 unless it is already showing, and showProgress returns to
			// child 0. Calling either one twice in a row changes nothing the second time.
			if (mSwitcher.getDisplayedChild() < 1){
				mSwitcher.showNext();		
			}
		}

		private void showProgress() {
			if (mSwitcher.getDisplayedChild() > 0){
				mSwitcher.showNext();		
			}
		}

		private String checkFormInputs() {

		    	// Collects error text. Any message appended makes the buffer longer than 3
		    	// characters, so the check below returns it; an empty buffer gives null.
		    	StringBuffer errorList = new StringBuffer();
		    	
		    	// Title - check for valid characters and if it is already in use by this user
		    	title = mTitle.getText().toString().trim();
		    	if (title == null || title.length() < 1) {
		    		errorList.append("Enter unique title.\n");
		    	} else {
		    		if (title.matches(getString(R.string.valid_tsname_check)) == false){
		    			errorList.append("Title uses only A-Z and 0-9");
		    		}
		    	}

		        if (errorList.length() > 3) {
		        	return errorList.toString();
		        } else {
		        	return null;
		        }

		    }
		    
        /**
         * Entry point for other screens. It starts this activity with the file name under
         * EXTRA_FILENAME, which initialize needs in order to show the form.
         */
        static void show(Activity context, String thisFile){
	        	
	    	final Intent intent = new Intent(context, Upload.class);
  	   		intent.putExtra(EXTRA_FILENAME, thisFile);
  	   		context.startActivity(intent);
	    }
	    
	    /**
	     * Saved state takes priority over the intent. After a restart, the filename and form text
	     * come from the bundle and the intent extras are not read.
	     */
	    private boolean initialize(Bundle savedInstanceState) {
	    	
	    	// Get data from saved instance 
	    	if (savedInstanceState != null) {
	    		filename = savedInstanceState.getString(STATE_FILENAME);  
	    		title = savedInstanceState.getString(STATE_NAME);
	    		desc = savedInstanceState.getString(STATE_DESC);
	    		tags = savedInstanceState.getString(STATE_TAGS);
	    		street = savedInstanceState.getString(STATE_STREET);
	    		city = savedInstanceState.getString(STATE_CITY);
	    		state = savedInstanceState.getString(STATE_STATE);
	    		country = savedInstanceState.getString(STATE_COUNTRY);
	    		transcript = savedInstanceState.getString(STATE_TRANSCRIPT);
	    		transcriptChecked =  savedInstanceState.getBoolean(STATE_TRANSCRIPT_CHECKED);
	    		addressChecked = savedInstanceState.getBoolean(STATE_ADDRESS_CHECKED);
	    		errorMsg = savedInstanceState.getString(STATE_ERRORMSG);
	    		titleError = savedInstanceState.getString(STATE_TITLE_ERROR);
	    	} else {
	    		// Get information from previous activity
    			Bundle extras = getIntent().getExtras();
    			if (extras != null) {
    				filename = (extras.containsKey(EXTRA_FILENAME)) ? extras.getString(EXTRA_FILENAME) : null;
   				}
	   		}

	    	// Check if we have a filename
	    	if (filename == null) {
	    		return false;
	    	} else {
	    		return true;
	    	}
	    }
	    
	    @Override
	    protected void onSaveInstanceState(Bundle outState) {
	        // Saves the raw, untrimmed view text; trimming happens only when values are checked or
	        // sent.
	        super.onSaveInstanceState(outState);

	        
	        String temp = null;
	        // Save UI state changes to the savedInstanceState.
	        if (filename != null) {
	        	outState.putString(STATE_FILENAME, filename);
	        }
	        temp = mTitle.getText().toString();
	        if (temp != null) {
	            outState.putString(STATE_NAME, temp);
	        }
	        temp = mDesc.getText().toString();
	        if (temp != null) {
	        	outState.putString(STATE_DESC, temp);
	        }
	        temp = mTags.getText().toString();
	        if (temp != null) {
	            outState.putString(STATE_TAGS, temp);
	        }
	        temp = mStreet.getText().toString();
	        if (temp != null) {
	        	outState.putString(STATE_STREET, temp);
	        }
	        temp = mCity.getText().toString();
	        if (temp != null) {
	        	outState.putString(STATE_CITY, temp);
	        }
	        temp = mState.getText().toString();
	        if (temp != null) {
	            outState.putString(STATE_STATE, temp);
	        }
	        temp = mCountry.getText().toString();
	        if (temp != null) {
	            outState.putString(STATE_COUNTRY, temp);
	        }
	        temp = mTranscript.getText().toString();
	        if (temp != null) {
	        	outState.putString(STATE_TRANSCRIPT, temp);
	        }
	        // The error texts are saved as shown, so an empty string is stored when no error is
	        // visible, and onStart then hides those labels.
	        temp = mErrorMsg.getText().toString();
	        if (temp != null) {
	        	outState.putString(STATE_ERRORMSG, temp);
	        }
	        temp = 	mTitleErrorLabel.getText().toString();
	        if (temp != null) {
	        	outState.putString(STATE_TITLE_ERROR, temp);
	        }
	        

	        // The checkbox states are saved from the visibility of their blocks, not from the
	        // checkboxes; the listeners and onStart keep the two matching.
	        if (transBlock.getVisibility() == View.VISIBLE) {
	        	outState.putBoolean(STATE_TRANSCRIPT_CHECKED, true);
	        } else {
	        	outState.putBoolean(STATE_TRANSCRIPT_CHECKED, false);
	        }
	        if (addrBlock.getVisibility() == View.VISIBLE) {
	        	outState.putBoolean(STATE_ADDRESS_CHECKED, true);
	        } else {
	        	outState.putBoolean(STATE_ADDRESS_CHECKED, false);
	        }

	    }
	    
	    @Override
	    public void onDestroy(){
	    	super.onDestroy();
   		// Interrupts the connection checker, cancels the title check only while it is running, and
   		// then unbinds from the service.
   		if (cc != null && cc.isAlive() == true){
   		   cc.interrupt();
   		}
   		if (mCheckNameTask != null && mCheckNameTask.getStatus() == UserTask.Status.RUNNING) {
			   mCheckNameTask.cancel(true);
   		}
	        if (conn != null) {	
	    	   releaseService();
	       }	    
	    }
	    
	    private void setupViews() {
        	// This must run before onStart, because onStart looks up its views in this layout.
        	setContentView(R.layout.upload);

        	// Wire function for main body 
    		ImageView geogadname = (ImageView) findViewById(R.id.geogadname);
    		// Tapping the header image opens the Explore screen and closes this one without
    		// uploading.
    		geogadname.setOnClickListener(new View.OnClickListener() {
    		    public void onClick(View v) {
    		    	Explore.show(thisActivity);
    		    	finish();
    		    }
    	    });

            // Back button
            backButton = (Button) findViewById(R.id.header_left_button);
            backButton.setVisibility(View.VISIBLE);
            backButton.setText("Back");
    	    backButton.setOnClickListener(new View.OnClickListener() {
    	        public void onClick(View v) {
    	        	finish();
    	        }
    	    });
    	    
    	    // Header Label
    	    header_label = (TextView)findViewById(R.id.header_label);
    	    header_label.setVisibility(View.VISIBLE);
    	    header_label.setText("Upload Tour Stop");

	    }
    
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
    	    // The menu is filled both on creation and before each display. The Menu from creation
    	    // is kept in thisMenu for performMenuOptions.
    	    myGlobal.populateMenu(this,menu);
    	    thisMenu = menu;
    	    return super.onCreateOptionsMenu(menu);
        }
        
        @Override
        public boolean onPrepareOptionsMenu (Menu menu) {
    	    myGlobal.populateMenu(this,menu);
    	    return super.onPrepareOptionsMenu(menu);
        }
    	
        @Override
        public boolean onMenuItemSelected (int featureId, MenuItem item){
    	    // Menu actions are delegated to myGlobal, along with the Menu kept at creation.
    	    myGlobal.performMenuOptions(this,thisMenu,item);
    	    return super.onMenuItemSelected(featureId, item);
        }
        
    	/**
    	 * Appends the form values to the customer info list as alternating name and value entries.
    	 * It returns null for a null or empty list, or for an empty title.
    	 */
    	private ArrayList<String> addUploadInfo(ArrayList<String> data) {
    		   if (data == null || data.size() < 1) {
    			   return null;
    		   } else {
    			   title = mTitle.getText().toString().trim();
    			   desc = mDesc.getText().toString().trim();
    			   tags = mTags.getText().toString().trim();
    			   street = mStreet.getText().toString().trim();
    			   city = mCity.getText().toString().trim();
    			   state = mState.getText().toString().trim();
    			   country = mCountry.getText().toString().trim();
    			   transcript = mTranscript.getText().toString().trim();
    	   
	    	   	// Put them together in an array to build URL parameters
	    		if (title != null && title.length() > 0){
	    			// For example, title "Park1" with an empty description and empty tags appends
	    			// name, Park1, desc, the default description, tags and the default tags.
	    			data.add("name");
	    			data.add(title);
	    		} else {
	    			return null;
	    		}
	    		if (desc != null && desc.length() > 0){
	    			data.add("desc");
	    			data.add(desc);
	    		} else {
	    			data.add("desc");
	    			data.add(getString(R.string.upload_desc_default));
	    		}		
	    		if (tags != null && tags.length() > 0){
	    			data.add("tags");
	    			data.add(tags);
	    		} else {
	    			data.add("tags");
	    			data.add(getString(R.string.upload_tags_default));
	    		}		
	    		// Address and transcript pairs are added only when their trimmed text is
	    		// non-empty, regardless of the checkboxes.
	    		if (street != null && street.length() > 0){
	    			data.add("street");
	    			data.add(street);
	    		}
	    		if (city != null && city.length() > 0){
	    			data.add("city");
	    			data.add(city);
	    		}
	    		if (state != null && state.length() > 0){
	    			data.add("state");
	    			data.add(state);
	    		}
	    		if (country != null && country.length() > 0){
	    			data.add("country");
	    			data.add(country);
	    		}
	    		if (transcript != null && transcript.length() > 0){
	    			data.add("transcript");
	    			data.add(transcript);
	    		}
    	   }
    	   return data;
    	}
    	    	
    	/**
    	 * Builds the name and cid pairs for the title check. It returns null when the title or the
    	 * nickname is empty, and doInBackground turns that null into InputProblem.
    	 */
    	private ArrayList<String> addCheckTitleInfo(ArrayList<String> data) {
 		   if (data == null) {
 			   return null;
 		   } else {
 			   title = mTitle.getText().toString().trim();

 	    	   if (title != null && title.length() > 0){
 	    		   data.add("name");
 	    		   data.add(title);
 	    	   } else {
 	    		   return null;
 	    	   }
 	    	   if (thisNickname == null || thisNickname.length() < 1) {
 	    		   return null;
 	    	   } else {
 	    		   data.add("cid");
 	    		   data.add(thisNickname);
 	    	   }
 		   }
 		   return data;
    	}
    	
        /**
         * In the button path, only the title label changes and the check controls are reset. In
         * the send path, every result except NoMatch is also shown in the main error area through
         * displayUploadError, which hides the progress view.
         */
        private void displayTitleResults(String result) {
        	// Valid results are:
 		    //		InputProblem
 		    //		MatchFound
 		    //		NoMatch
 		    //		null
 		    
 		    if (userCheckingTitle == true) {
 		    	// A null result comes from a network or stream failure in CheckNameUserTask.
 		    	if (result == null){
 		    		mTitleErrorLabel.setText("Problem checking title");
 		    		mTitleErrorLabel.setVisibility(View.VISIBLE);
 		    	} else if (result.equals("InputProblem")) {	    	
 		    		mTitleErrorLabel.setText("Enter unique title");
 		    		mTitleErrorLabel.setVisibility(View.VISIBLE);
 		    	} else if (result.equals("MatchFound")) {
 		    		mTitleErrorLabel.setText("Title already used");
 		    		mTitleErrorLabel.setVisibility(View.VISIBLE);
 		    	} else if (result.equals("NoMatch")) {
 		    		mTitleErrorLabel.setText("Title available!");
 	    	    	mTitleErrorLabel.setVisibility(View.VISIBLE);
 		    	} else {
 		    		mTitleErrorLabel.setText("Problem checking title");
 		    		mTitleErrorLabel.setVisibility(View.VISIBLE);	

 		    	} 
		    	checkTitleButton.setVisibility(View.VISIBLE);
 		    	smallWait.setVisibility(View.GONE);
 	    	    // Cleared so that a later result is not handled as a button check unless the
 	    	    // button is pressed again.
 	    	    userCheckingTitle = false;

 		    } else {	    
 		    	if (result == null){
 		    		mTitleErrorLabel.setText("Problem checking title");
 		    		mTitleErrorLabel.setVisibility(View.VISIBLE);
 		    		displayUploadError("Problem checking title");
 		    	} else if (result.equals("InputProblem")) {	    	
 		    		mTitleErrorLabel.setText("Enter unique title");
 		    		mTitleErrorLabel.setVisibility(View.VISIBLE);
 		    		displayUploadError("Enter unique title");
 		    	} else if (result.equals("MatchFound")) {
 		    		mTitleErrorLabel.setText("Title already used");
 		    		mTitleErrorLabel.setVisibility(View.VISIBLE);
 		    		displayUploadError("Title already used");
 		    	} else if (result.equals("NoMatch")) {

 		    		//Send to server for upload
 		    		final Intent i = new Intent();
	            	// The upload itself runs in UploadService, which is started here rather than
	            	// bound, with the file, title, upload address and encoded parameters. This
	            	// screen does not wait for it.
	            	i.setClassName("com.ixsano", "com.ixsano.UploadService");
	            	i.putExtra(EXTRA_FILENAME, filename);
	            	i.putExtra(EXTRA_TITLE, title);
		    		i.putExtra(EXTRA_URL_STR, getString(R.string.uploadURL));
		    		// The customer info comes first and addUploadInfo appends the form pairs.
		    		// getURLParams then turns the flat pair list into the parameter string.
		    		ArrayList<String> mydata = myGlobal.getCustomerInfo(thisActivity);
		    		mydata = addUploadInfo(mydata);
	        		String URLparams = myGlobal.getURLParams(mydata);  // URLParams made from raw data
		            i.putExtra(EXTRA_URL_PARAMS, URLparams);
	        		startService(i);
	        		
			    	// Show upload progress and close this screen
	        		UploadInProgress.show(thisActivity, title);
            		// The screen finishes right after opening the progress screen, so it is
            		// removed from the back stack.
            		finish();
	        		
 		    	} else {
 		    		mTitleErrorLabel.setText("Problem checking title");
 		    		mTitleErrorLabel.setVisibility(View.VISIBLE);	
 		    		displayUploadError("Problem checking title");
 		    	}  
 		   }

        }
        
    	/**
    	 * Runs the web title check. doInBackground reads the title and nickname, posts them as
    	 * form data, and returns the response text, InputProblem when an input is missing, or null
    	 * when the request fails. onPostExecute passes that string to displayTitleResults.
    	 */
    	private class CheckNameUserTask extends UserTask<Void, Void, String> {

    		 @Override
    		 public String doInBackground(Void... params) {
    			 String result = null;
    			 String URLparams = null;
    			 InputStream in = null;

    			 // The title check address comes from a string resource; the upload address used
    			 // in displayTitleResults is a different resource.
    			 String URLStr = getString(R.string.checkTSTitleURL);

    			 // Build a URL string for proper calls
 	    		 ArrayList<String> mydata = new ArrayList<String>();
    			 mydata = addCheckTitleInfo(mydata);
    	    	 if (mydata == null) {    	
    	    		 result = "InputProblem";
    	    	 } else {
    	    		 URLparams = myGlobal.getURLParams(mydata);

    	    		 HttpURLConnection myConnection = null;
    	    		 try { 

    	    			 // Setup the URL 
    	    			 URL Url = new URL(URLStr);
    	    			 // A POST with a form-encoded body and a fixed user agent. Both timeouts
    	    			 // are TIME_OUT, so a stalled connect or read ends in an exception and a
    	    			 // null result.
    	    			 myConnection = (HttpURLConnection)Url.openConnection();
    	    			 myConnection.setRequestMethod("POST");
    	    			 myConnection.setDoInput(true);
    	    			 myConnection.setDoOutput(true);
    	    			 myConnection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");  
    	    			 myConnection.setConnectTimeout(TIME_OUT);
    	    			 myConnection.setReadTimeout(TIME_OUT);
    	    			 myConnection.setRequestProperty("User-Agent","IxsanoAndroid");

    	    			 // Actually connect
    	    			 myConnection.connect();

    	    			 // Send the information
    	    			 if (URLparams.length() > 0) {
    	    				 // The body is written only when there are parameters, and the writer
    	    				 // and stream are closed before the response is read.
    	    				 OutputStream out = null;
    	    				 try {
    	    					 out = myConnection.getOutputStream();
    	    					 OutputStreamWriter mywritter = new OutputStreamWriter(out);
    	    					 mywritter.write(URLparams);
    	    					 mywritter.flush();
    	    					 mywritter.close();
    	    				 } finally {
    	    					 if (out != null)
    	    						 out.close();
    	    				 }
    	    			 }

    	    			 // Now get the results back from server
    	    			 StringBuffer datain = new StringBuffer();
    	    			 // Response lines are joined with no separator, so displayTitleResults
    	    			 // compares the whole body against values such as NoMatch.
    	    			 try {
    	    				 in = myConnection.getInputStream();
    	    				 if (in != null){
    	    					 BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    	    					 String line = "";  
    	    					 while ((line = reader.readLine()) != null) {
    	    						 datain.append(line);
    	    					 }
    	    				 }
    	    				 // If getInputStream gave null, the result is an empty string, which
    	    				 // displayTitleResults treats as a failed check.
    	    				 result = datain.toString();
    	    				 
    	    			 } finally {
    	    				 if (in != null){
    	    					 in.close();
    	    				 }
    	    			 }

    	    		 } catch (java.io.IOException xc1) {
    	    			 // Failures are reported together with the request parameters, and the
    	    			 // result becomes null.
    	    			 reportError("Problem in Android.Upload.IOException: Could not check tour stop title for " + URLparams + ". Message is " + xc1.getMessage());
    	    			 result = null;
    	    		 } catch (Exception xc) {
    	    			 reportError("Problem in Android.Upload.Exception: Could not check tour stop title for " + URLparams + ". Message is " + xc.getMessage());
    	    			 result = null;
    	    		 } finally {
    	    			 try { 
    	    				 myConnection.disconnect();
    	    			 } catch (Exception xc) {
    	    				 reportError("Problem in Android.Upload.Exception: Exception while closing streams for checkTSTitleURL is " + URLparams + ". Message is " + xc.getMessage());
    	    				 result = null;
    	    			 }

    	    		 }  
    	    	 }

    			 return result;
    		 }

    		 @Override
    		 public void onPostExecute(String result) {
    				// Passes the result string straight to displayTitleResults.
    				displayTitleResults(result);
    		        return;
    		 }
    	}
        
    	private void reportError(String errorMsg){
        	// Null messages are dropped. Others get a fixed prefix and go to myGlobal's error
        	// reporter.
        	if (errorMsg != null) {
        		myGlobal.reportError2Ixsano(this,"Problem in Android.Upload: Error is " + errorMsg);
        	}
        } 
        
    	private void displayUploadError(String problems){
        	// Shows the message and its label, then hides the progress view so the form can be
        	// used again.
        	mErrorMsg.setText(problems);
        	mErrorMsg.setVisibility(View.VISIBLE);
        	mErrorMsgLabel.setVisibility(View.VISIBLE);
        	hideProgress();
        }

}
