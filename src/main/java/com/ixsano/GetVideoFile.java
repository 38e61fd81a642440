/*
 * Lets a user with a stored nickname pick a video through the system content picker and hands its
 * URI string to Upload. Without a nickname it opens LoginCall and closes; without a known position
 * it shows a wait layout and asks Global for location access instead. The picking flag, kept
 * across restarts in the saved bundle, makes onStart open the picker at most once, and any result
 * ends the screen.
 */
package com.ixsano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GetVideoFile extends Activity {
	
	private static final String TAG = "GetVideoFile";
	
	Activity thisActivity = null;
	
	/**
	 * Matched in onActivityResult; any other request code just closes the screen.
	 */
	int REQUEST_SELECT_VIDEO = 1;
	boolean picking = false;
	
	private Global myGlobal = new Global();

	private CheckConn cc = null;
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		thisActivity = this;
		// a screen made again after its process died while the picker was open
		if (icicle != null) picking = icicle.getBoolean("picking");
		
		// Check nickname
		String checkNickname = myGlobal.getNickname(thisActivity);
		if (checkNickname == null) {
			LoginCall.show(thisActivity, "GetVideoFile");
			finish();
		}
    }
    
    protected void onStart() {
    	super.onStart();

    	String checkNickname = myGlobal.getNickname(thisActivity);
    	if (checkNickname == null) {
    		LoginCall.show(thisActivity, "GetVideoFile");
    		finish();
    	} else {
    		// Check connection
    		if (cc != null) cc.interrupt();
    		cc = new CheckConn(thisActivity, true, "GetVideoFile");
    		cc.start();
    		
    		// Check for current location
    		if (myGlobal.getLat(thisActivity) <= -99999999) {
    			setContentView(R.layout.wait_shared_center);
    			myGlobal.showCurrLocAccess(thisActivity, "GetVideoFile", true, -1, null, -1, -1, -1);
    		} else if (!picking) {
    			// onStart runs again before the picker's result arrives: one picker only
    			picking = true;
    			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    			i.setType("video/*");
    			thisActivity.startActivityForResult(i, REQUEST_SELECT_VIDEO);
    		}
    	}
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == REQUEST_SELECT_VIDEO) {
            if (resultCode == RESULT_OK) {
            	// Upload receives the picked content URI as a string.
            	Upload.show(thisActivity, data.getDataString());
            	finish();
            } else {
            	finish();
            }
        } else {
        	finish();
        }
    }
    
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putBoolean("picking", picking);
    }
    
    static void show(Activity context) {
		Intent intent = new Intent(context, GetVideoFile.class);
		context.startActivity(intent);
    }
	    
}
