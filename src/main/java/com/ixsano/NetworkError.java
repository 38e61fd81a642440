/*
 * Shows a fixed error screen from the errormsg layout and offers two ways out: the logo image
 * opens Explore and closes this screen, and the back button only closes it. It keeps no data of
 * its own, only view and menu references. Menu setup and item handling are passed to Global, which
 * gets the Menu saved in onCreateOptionsMenu.
 */
package com.ixsano;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class NetworkError extends Activity {
	
    private Activity thisActivity;
	private final Global myGlobal = new Global();
	Menu thisMenu = null;
	 
	Button backButton = null;
	TextView header = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisActivity = this;

        // The layout must be set before setupScreen, since findViewById finds nothing without it.
        setContentView(R.layout.errormsg);

        setupScreen();
	}

	private void setupScreen() {
        // Set listener for the ixsaNo image in the upper left corner to go to Explore activity
        ImageView geogadname = (ImageView) findViewById(R.id.geogadname); 
        geogadname.setOnClickListener(new View.OnClickListener() { 
        public void onClick(View view) {   
            Explore.show(thisActivity);
            // Finishing after Explore starts keeps this error screen out of the back stack.
            finish();
           }
        });
 
        
        backButton = (Button) findViewById(R.id.header_left_button);
        backButton.setVisibility(View.VISIBLE); 
        backButton.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View view) {
        	    thisActivity.finish();
           }
        });
        
        header = (TextView) findViewById(R.id.header_label);
        header.setText("Ixsano");
        header.setVisibility(View.VISIBLE);

	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);        
    }

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

        myGlobal.populateMenu(this, menu);
        
        // Kept so onMenuItemSelected can pass the full menu to performMenuOptions along with the
        // chosen item.
        thisMenu = menu;  
        return super.onCreateOptionsMenu(menu);
    }
    

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        // populateMenu runs again each time the menu is about to show, not only at creation.
        myGlobal.populateMenu(this, menu);
        
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        
		myGlobal.performMenuOptions(this, thisMenu, item);

		return super.onMenuItemSelected(featureId, item);
    }
}
