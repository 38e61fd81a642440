/*
 * Screen telling the user that a tour stop is uploading in the background. Its title comes from
 * the intent extra set by show, or from saved state after the activity is recreated. Without a
 * non-empty title, onCreate shows an error and finishes. Otherwise setupScreen fills in the
 * message and wires the logo, back and progress buttons to Explore, Account and Uploads, each of
 * which also finishes this screen. Menu building and handling are passed to Global.
 */
package com.ixsano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class UploadInProgress extends Activity {
	
	   // constants used to save/restore the instance state.
	   private static final String EXTRA_TITLE = "com.ixsano.uploadinprogress.extra_title";
	   private static final String STATE_TITLE = "com.ixsano.uploadinprogress.state_title";
	   
	    private final Global myGlobal = new Global();
	    Menu thisMenu = null;
	    Button backButton = null;
	    TextView header = null;

	    Button progressButton = null;
	    private String title = null;
	    
	    Activity thisActivity = null;

		
	   @Override
	   protected void onCreate(Bundle savedInstanceState) {
	       
	      super.onCreate(savedInstanceState);
 	      setContentView(R.layout.uploadinprogress);
	      thisActivity = this;

	      // initialize must run before setupScreen, because the message text includes title.
	      boolean initOK = initialize(savedInstanceState);
	      if (!initOK) {
				myGlobal.showProblem(thisActivity, getResources().getString(R.string.data_error_message), true);
				finish();
	      }
	      else setupScreen();

	   }
	   
	   private void setupScreen() {

			final ImageView geogadname = (ImageView) findViewById(R.id.geogadname);
			geogadname.setOnClickListener(new View.OnClickListener() {
			      @Override
			      public void onClick(View v) {
			    	  Explore.show(thisActivity);
			    	  finish();
			      }
			});
		   
		   // Header
	        backButton = (Button) findViewById(R.id.header_left_button);
	        backButton.setText("Account");
	        backButton.setVisibility(View.VISIBLE);
	        backButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Account.show(thisActivity);
			    	  finish();
				}
	        	
	        });

			header = (TextView) findViewById(R.id.header_label);
			header.setVisibility(View.VISIBLE); 
			header.setText("Uploading");
			
			// Message
			
			final TextView msg = (TextView) findViewById(R.id.message);
			String msgText = "Your tour stop, " + title + ", is being uploaded in the background. This may take several minutes depending on the file size and the network connection. To check its progress, go to your Account and click on Uploads.";
			
			msg.setText(msgText);
			
			// Buttons
			
			progressButton = (Button) findViewById(R.id.progress_button);
			
			progressButton.setOnClickListener(new View.OnClickListener() {
			      @Override
			      public void onClick(View v) {
			    	  Uploads.show(thisActivity);
			    	  finish();
			      }
			});
		
	   }
	   
	private boolean initialize(Bundle savedInstanceState) {

		// Saved state takes precedence over the intent, so a recreated activity keeps its title.
		if (savedInstanceState != null) {
        	title = savedInstanceState.getString(STATE_TITLE);
        }
        else {
            Bundle intentBundle = getIntent().getExtras();     
            if (intentBundle != null) {
            	// A missing extra, or a missing extras bundle, leaves title null, which makes
            	// initialize return false.
            	title = intentBundle.containsKey(EXTRA_TITLE) ? intentBundle.getString(EXTRA_TITLE) : null; 
            }
        }
	    
		if (title == null || title.length() <= 0) return false;
			
        return true;
	}
	
	/**
	 * Entry point for other screens; the title passed here is stored as EXTRA_TITLE and is
	 * required for this screen to open normally.
	 */
	static void show(Activity parentActivity, final String thisTitle) {
		   Intent i = new Intent(parentActivity, UploadInProgress.class);
	       i.putExtra(EXTRA_TITLE, thisTitle);
	       parentActivity.startActivity(i);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);

    	// Only a non-empty title is saved, matching the check in initialize.
    	if (title.length() > 0) outState.putString(STATE_TITLE, title);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		myGlobal.populateMenu(this, menu);
		thisMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}
	
	   @Override
	   public boolean onPrepareOptionsMenu(Menu menu) {
	      // The menu is populated both when it is created and before each display.
	      myGlobal.populateMenu(this, menu);
		  return super.onPrepareOptionsMenu(menu);
	   }  	

		@Override
		public boolean onMenuItemSelected(int featureId, MenuItem item) {
			// Global handles the selected item using the menu saved in onCreateOptionsMenu.
			myGlobal.performMenuOptions(this, thisMenu, item);
			return super.onMenuItemSelected(featureId, item);
		}	

}
