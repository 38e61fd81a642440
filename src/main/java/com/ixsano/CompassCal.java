/*
 * Shows the compass calibration screen. onCreate inflates the layout, and setupScreen wires a
 * header logo that opens Explore, a back button that finishes this activity, and the "Calibration"
 * header text. The options menu is filled by Global, and the menu is kept so that item selection
 * can pass it back to Global.
 */
package com.ixsano;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class CompassCal extends Activity {
	private Activity thisActivity;
    private final Global myGlobal = new Global();
    Menu thisMenu = null;
	Button backButton = null;
	TextView header = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		thisActivity = this;
		// The layout must be inflated before setupScreen, since findViewById would otherwise
		// return null.
		setContentView(R.layout.compasscal);
		setupScreen();

	}
	
	private void setupScreen() {
		
        ImageView geogadname = (ImageView) findViewById(R.id.geogadname);
        geogadname.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Explore.show(thisActivity);
				// Finishing after Explore opens keeps the calibration screen off the back stack.
				finish();
			}
        });
		
		backButton = (Button) findViewById(R.id.header_left_button);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				thisActivity.finish();
			}
		});		

		header = (TextView) findViewById(R.id.header_label);
		header.setText("Calibration");
		header.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Starts the screen with an explicit intent and no extras.
	 */
	static void show(Activity context) {
		Intent intent = new Intent(context,CompassCal.class);
		context.startActivity(intent);		

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

	        super.onSaveInstanceState(outState);

		}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		myGlobal.populateMenu(this, menu);
	    // Kept so that onMenuItemSelected can pass the menu to performMenuOptions.
	    thisMenu = menu;
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is filled again before each display, so its items reflect the current state.
		myGlobal.populateMenu(this, menu);
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    myGlobal.performMenuOptions(this, thisMenu, item);
		return super.onMenuItemSelected(featureId, item);
	}
}
