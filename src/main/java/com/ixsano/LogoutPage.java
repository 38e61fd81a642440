package com.ixsano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class LogoutPage extends Activity {
	
	private final static String TAG = "LogoutPage";
	private final Global myGlobal = new Global();
	Menu thisMenu = null;
	Button backButton = null;
	TextView header = null;
	Activity thisActivity = null;

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.logout);
        thisActivity = this;
        // thisMenu is still null here, because the options menu is only created after onCreate
        // returns. Logging out happens once per instance of this screen.
        myGlobal.logout(thisActivity, thisMenu);
        setupScreen();

    }
    
    private void setupScreen() {
    	
    	// The click listener for the Ixsano name
    	ImageView geogadname = (ImageView) findViewById(R.id.geogadname);
    	geogadname.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Explore is opened first and this page is then finished, so the logout page does
				// not stay on the back stack.
				Explore.show(thisActivity);
				finish();				
			}
    	});
    	
    	// Set up back button
    	backButton = (Button) findViewById(R.id.header_left_button);
    	backButton.setVisibility(View.VISIBLE);
    	backButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick (View v) {
    			finish();
    		}
    	});
    	
    	// Set up header
    	header = (TextView) findViewById(R.id.header_label);
    	header.setVisibility(View.VISIBLE);
    	header.setText("Logged Out");
        
        // Set message
        TextView displayedMessage = (TextView) findViewById(R.id.message);
        displayedMessage.setText(R.string.logout_success_message); 

    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Wait in this screen for 2 seconds, then exit.
        final Handler handler = new Handler();
        // Every resume posts another 2000 ms finish. Returning to this screen within the delay
        // still closes it, timed from that resume. The Handler runs on the thread that created it,
        // the UI thread here.
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
        	  finish();
          }
        }, 2000);    	
    }
    
    static void show(Activity context) {	
		// Start activity to show the logout page.
		Intent i = new Intent(context, LogoutPage.class);
		context.startActivity(i);
	}
    
	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		myGlobal.populateMenu(this, menu);
		thisMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	// Repopulates the menu each time it is about to be shown
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// The menu is rebuilt every time it is about to be shown, so its items follow the current
		// login state.
		myGlobal.populateMenu(this, menu);
	  return super.onPrepareOptionsMenu(menu);
	}
	
	/* Handles item selections */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// thisMenu stays null until onCreateOptionsMenu has run.
		myGlobal.performMenuOptions(this, thisMenu, item);	    
	    return super.onMenuItemSelected(featureId, item);
	}
	
}
