/*
 * Shows an error message screen whose text comes from the "ErrorMessage" extra set by show, or
 * from saved state when the activity is recreated. If no usable text is found, Global.showProblem
 * is called instead and the screen is not set up. The header button closes the screen, the logo
 * opens Explore, and options menu handling is passed to Global.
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

public class Error extends Activity
{
	private static final String STATE_ERRORMSG = "com.ixsano.error.state_errormsg";

private final Global myGlobal = new Global();
	Menu thisMenu = null;
	Button backButton = null;
	TextView header = null;
	private String errorText = null;
	Activity thisActivity = null;
	
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.errormsg);

    	thisActivity = this;
        // On failure the layout is already set but no listeners or text are applied to it.
        if (initialize(savedInstanceState) == false)
        {
            myGlobal.showProblem(thisActivity, getResources().getString(R.string.data_error_message), true);
        }
        else
        {
	        setupScreen();
        }
    }

    private void setupScreen()
    {
		ImageView geogadname = (ImageView) findViewById(R.id.geogadname);    	
		geogadname.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				Explore.show(thisActivity);
				finish();
			}
		});
		
		backButton = (Button) findViewById(R.id.header_left_button);
		backButton.setVisibility(View.VISIBLE);    	
	 	backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				finish();
			}
		});
    	header = (TextView) findViewById(R.id.header_label);
    	header.setVisibility(View.VISIBLE);
    	header.setText("Error");
		TextView errorMsg  = (TextView) findViewById(R.id.error_message);
		if (errorText != null)
		{
			errorMsg.setText(errorText);
		}
		else
		{
			errorMsg.setText(R.string.basic_error);
		}
    }
    private boolean initialize(Bundle savedInstanceState)
    {
    	boolean retVal = true;
    	// Saved state takes precedence over the intent; extras without the key, no extras, or an
    	// empty text all end in false.
    	if (savedInstanceState != null)
    	{
    		errorText = savedInstanceState.getString(STATE_ERRORMSG);    		
    	}
    	else
    	{
    		Bundle extras = getIntent().getExtras();
    		if (extras != null)
    		{
    			errorText = (extras.containsKey("ErrorMessage") ? extras.getString("ErrorMessage") : null);
    		}
    		else
    		{
    			retVal = false;
    		}
    	}
    	if (errorText == null || errorText.length() <= 0)
    	{
    		retVal = false;
    	}
    	return retVal;
    }

    /**
     * Puts the message under the same "ErrorMessage" key that initialize reads.
     */
    static void show(final Activity context, String errorMsg) {
        final Intent intent = new Intent(context, Error.class);
        intent.putExtra("ErrorMessage", errorMsg);
        context.startActivity(intent);
    }
    
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // A one-character message is not saved, so after recreation initialize returns false for
        // it.
        if (errorText != null && errorText.length() > 1)
        {
        	outState.putString(STATE_ERRORMSG, errorText);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
    	// The menu is populated both here and on every prepare; the reference is kept for
    	// performMenuOptions.
    	myGlobal.populateMenu(this, menu);
    	thisMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
    	myGlobal.populateMenu(this, menu);
    	return super.onPrepareOptionsMenu(menu);
    }
    public boolean onMenuItemSelected(int featureId, MenuItem item) { 
    	myGlobal.performMenuOptions(this, thisMenu, item);  	
    	return super.onMenuItemSelected(featureId, item);
    }
}
