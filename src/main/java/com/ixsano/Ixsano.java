package com.ixsano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

/**
 * Shows a looping photo slideshow while waiting for a location fix. When a fix arrives it opens
 * nextActivity; if none arrives within waitTime it falls back to the map search.
 */
public class Ixsano extends Activity {
	// the variables and constants below are used to save the state in Bundle when configuration changes
	private static final String STATE_PHOTONUM = "state_photonum"; 
	private static final String STATE_NEXTACTIVITY = "state_nextactivity";
	private static final String STATE_DISPLAYTYPE = "state_displaytype";
	private static final String STATE_BACKACTIVITY = "state_backactivity";
	private static final String STATE_TID = "state_tid";
	private static final String STATE_CTID = "state_ctid";
	private static final String STATE_TSID = "state_tsid";
	private static final String EXTRA_NEXTACTIVITY = "NextActivity";
	private static final String EXTRA_DISPLAYTYPE = "DisplayType";
	private static final String EXTRA_BACKACTIVITY = "BackActivity";
	private static final String EXTRA_TID = "TID";
	private static final String EXTRA_CTID = "CTID";
	private static final String EXTRA_TSID = "TSID";
	/**
	 * How often locUpdate polls the listener for a fix: every 5 seconds until one is found.
	 */
	private static final int LOCATION_CHECK_INTERVAL_MILLIS = 5000;
	private Global myGlobal = new Global();
	private GPSListener myGPSListener = null;
	int location_counter = 0;
	
	int thisCustID = -1;   
	String thisNickname = null;   
	String thisSessionID = null;
	boolean timerDisplay = false;
	Menu thisMenu = null;
	
	Activity thisActivity = null;
	String nextActivity = "Explore";
	int displayType = -1;
	int thisTSID = -1;
	int thisCTID = -1;
	int thisTID = -1;
	String backActivity = null;
	/**
	 * Default only: onResume always overwrites this with shortWait or longWait, depending on the
	 * location-time preference.
	 */
	private int waitTime = 62000;
	private Handler locHandler;
	private Handler mHandler;
	private static final String TAG = "Ixsano";
	
	private final int shortWait =  62000;   // 62 second in milliseconds
	private final int longWait =   302000;  // 5 minutes + 2 seconds in milliseconds;
	private int screenHeight;
	private int screenWidth;
	FrameLayout mFrameLayout = null;
	int photoHeight = -1;
	int photoWidth = -1;
	
	private static final int[] PHOTOS_RESOURCES = new int[] { R.drawable.pic1, R.drawable.pic2,
            R.drawable.pic3, R.drawable.pic4, R.drawable.pic5, R.drawable.pic6, R.drawable.pic7, R.drawable.pic8,
            R.drawable.pic9, R.drawable.pic10, R.drawable.pic11, R.drawable.pic12, R.drawable.pic13, R.drawable.pic14,
            R.drawable.pic15, R.drawable.pic16, R.drawable.pic17, R.drawable.pic18, R.drawable.pic19, R.drawable.pic20,
            R.drawable.pic21, R.drawable.pic22, R.drawable.pic23, R.drawable.pic24, R.drawable.pic25, R.drawable.pic26,
            R.drawable.pic27, R.drawable.pic28, R.drawable.pic29, R.drawable.pic30 };

    private final int ANIMATION_TIME = 1500;
    private final float MAX_ROTATION = 15.0f;
    private int index = 0;
    /**
     * Number of photos, 30. index is wrapped back to 0 before it can run past the array.
     */
    private int max = Ixsano.PHOTOS_RESOURCES.length;
    
	private CheckConn cc = null;
	Thread tLoc = null;
	Thread t = null;
	 
	 /**
	  * Polls for a fix on the main thread. Each run clears any queued copies first, so at most one
	  * check is pending at a time.
	  */
	 final Runnable locUpdate = new Runnable() {
			public void run() {
				locHandler.removeCallbacks(locUpdate);     // hold off all the outstanding queued attempts to re-try till this one is over
				location_counter++;   // this is counting the number of times we check for new location - success or failure
				// if got location, go send it to chosen activity
				if (myGPSListener.foundLocation()) {   
					exit2Activity();
					finish();  // make sure original activity is done 
				} else {
					// No fix yet, so this run re-queues itself for another check in 5 seconds.
					locHandler.postDelayed(this, LOCATION_CHECK_INTERVAL_MILLIS);  // no location yet - queue another check after defined interval
				}
			}
		};

	/**
	 * Fires once waitTime has passed without a fix, for example 62000 ms for the short setting,
	 * and hands over to the map search.
	 */
	final Runnable mUpdate = new Runnable() {
		public void run() {
			mHandler.removeCallbacks(mUpdate);  // don't come back here!
			go2MapSearch();
			thisActivity.finish();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisActivity = this;
		// intialize based on whether have savedInstanceState or not
		initialize(savedInstanceState);  // need to get data for next piece of ixsano to move to
		// Runs after initialize, so any earlier stored position is cleared before this search for
		// a location starts.
		myGlobal.clearLatLng(thisActivity);		

	}
	
	/**
	 * The overloads pass null or -1 for anything not given. show() leaves those values out of the
	 * intent, and initialize reads a missing value back as null or -1.
	 */
	static void show(Activity context) {
		Ixsano.show(context,null,-1);
	}

	static void show(Activity context, String callingActivityName) {
		Ixsano.show(context,callingActivityName,-1,null,-1,-1,-1);
	}

	static void show(Activity context, String callingActivityName, int displayType) {
		Ixsano.show(context,callingActivityName,displayType,null,-1,-1,-1);
	}

	static void show(Activity context, String callingActivityName, int displayType, String backLabel, int tsid, int ctid, int tid) {
		Intent intent = new Intent(context,Ixsano.class);
		if (callingActivityName != null) intent.putExtra(EXTRA_NEXTACTIVITY,callingActivityName);
		if (displayType > -1) intent.putExtra(EXTRA_DISPLAYTYPE, displayType);
		if (backLabel != null) intent.putExtra(EXTRA_BACKACTIVITY, backLabel);
		if (tsid > -1) intent.putExtra(EXTRA_TSID, tsid);
		if (ctid > -1) intent.putExtra(EXTRA_CTID, ctid);
		if (tid > -1) intent.putExtra(EXTRA_TID, tid);
		context.startActivity(intent);
	}

	/**
	 * Saved state, after a configuration change, takes priority over the launching intent. With no
	 * extras at all, the field defaults stay, so nextActivity remains "Explore".
	 */
	private void initialize(Bundle savedInstanceState) {
		if (savedInstanceState != null) {   // if savedInstanceState exists, use that data to re-establish values
			index = savedInstanceState.getInt(STATE_PHOTONUM);
			nextActivity = savedInstanceState.getString(STATE_NEXTACTIVITY);
			displayType = savedInstanceState.getInt(STATE_DISPLAYTYPE, -1);
			backActivity = savedInstanceState.getString(STATE_BACKACTIVITY);
			thisTID = savedInstanceState.getInt(STATE_TID, -1);
			thisCTID = savedInstanceState.getInt(STATE_CTID, -1);
			thisTSID = savedInstanceState.getInt(STATE_TSID, -1);
		} else {  // if there is no savedInstanceState, use the parameters sent to establish values 
			Bundle extras = getIntent().getExtras();  // get data passed to this activity
			if (extras != null) {
				// A missing NextActivity extra leaves nextActivity null, so exit2Activity then
				// opens nothing.
				nextActivity = (extras.containsKey(EXTRA_NEXTACTIVITY) ? extras.getString(EXTRA_NEXTACTIVITY) : null);
				displayType = (extras.containsKey(EXTRA_DISPLAYTYPE) ? extras.getInt(EXTRA_DISPLAYTYPE) : -1);
				backActivity = (extras.containsKey(EXTRA_BACKACTIVITY) ? extras.getString(EXTRA_BACKACTIVITY) : null);
				thisTID = (extras.containsKey(EXTRA_TID) ? extras.getInt(EXTRA_TID) : -1);
				thisCTID = (extras.containsKey(EXTRA_CTID) ? extras.getInt(EXTRA_CTID) : -1);
				thisTSID = (extras.containsKey(EXTRA_TSID) ? extras.getInt(EXTRA_TSID) : -1);
			}
		}
	}

@Override
protected void onResume() {
	super.onResume();
	// The preference is compared case-insensitively; any value other than "long" gives the
	// 62-second wait.
	if (myGlobal.getPrefGeoLocTime(thisActivity).equalsIgnoreCase("long")) {   // longer time to wait for location
		waitTime = longWait;
	} else {   // short time to wait for location
		waitTime = shortWait;
	}
	// make sure can get geo location and have data networks and power on
	myGPSListener = new GPSListener(thisActivity);
	// Neither the network nor the GPS provider is on, so a fix cannot come; go straight to the map
	// search.
	if (!myGPSListener.getNetworkStatus()&& !myGPSListener.getGPSStatus()) {
		go2MapSearch();
		finish();
		myGPSListener = null;   // it asked for no updates, so onPause and onDestroy have none to remove
		return;
	} 
	// set up screen and initiate process to find location
	showIntroScreen();   // show intro screen
	// this is the check to make sure have a data connection
	if (cc != null) cc.interrupt();
    cc = new CheckConn(thisActivity,true,TAG);
	cc.start();
	myGPSListener.getLocation();
	// These Handlers are created in onResume on the main thread. Runnables posted from the helper
	// threads below still run on the main thread.
	locHandler = new Handler(); 
	tLoc = new Thread() {
		public void run(){	
			locHandler.postDelayed(locUpdate, LOCATION_CHECK_INTERVAL_MILLIS);
		}  
	};
	tLoc.start();
	// if no location is found within waitTime, fall back to the map search
	mHandler = new Handler(); 
	t = new Thread() {
		public void run(){		
			mHandler.postDelayed(mUpdate, waitTime);
		}  
	};
	t.start();
		
}

	/**
	 * Removes both pending runnables so neither fires while paused; onResume queues them again
	 * with fresh Handlers.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (myGPSListener != null) myGPSListener.pauseLocation();
		// the helper threads of onResume post the runnables; wait for them, so the removals find them
		try {
			if (tLoc != null) tLoc.join();
			if (t != null) t.join();
		} catch (InterruptedException e) {
		}
		if (mHandler != null) mHandler.removeCallbacks(mUpdate);
		if (locHandler != null) locHandler.removeCallbacks(locUpdate);
		}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (cc != null && cc.isAlive()) cc.interrupt(); 
		if (mHandler != null) mHandler.removeCallbacks(mUpdate);
		if (locHandler != null) locHandler.removeCallbacks(locUpdate);
		// Sets the slideshow stop marker, so the animation-end listener starts no more photos.
		endFancyScreen();   // make sure any loops and listeners are closed
		if (myGPSListener != null) myGPSListener.pauseLocation();   // will turn off if cancelled as it was turned on at onResume
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the photo position so the slideshow continues from the same picture after
		// recreation. The other values are saved only when set.
		outState.putInt(STATE_PHOTONUM, index);
		if (nextActivity != null) outState.putString(STATE_NEXTACTIVITY,nextActivity);
		if (displayType > -1) outState.putInt(STATE_DISPLAYTYPE,displayType);
		if (backActivity != null) outState.putString(STATE_BACKACTIVITY,backActivity);
		if (thisTID > -1) outState.putInt(STATE_TID,thisTID);
		if (thisCTID > -1) outState.putInt(STATE_CTID,thisCTID);
		if (thisTSID > -1) outState.putInt(STATE_TSID,thisTSID);
		
		super.onSaveInstanceState(outState);
	}

	/**
	 * Maps the four known names to their own show() calls. Any other name is taken as a class name
	 * in com.ixsano and started in a new task.
	 */
	private void exit2Activity() {
		if (nextActivity != null) {
			if (nextActivity.equals("TourStops")) {
				TourStops.show(thisActivity, displayType, 1);
			} else if (nextActivity.equals("Tour")) {
				Tour.show(thisActivity, -1, -1, thisTID, backActivity, null);
			} else if (nextActivity.equals("CustomTour")) {
				CustomTour.show(thisActivity, -1, thisCTID, -1, backActivity, null);
			} else if (nextActivity.equals("TourStop")) {
				TourStop.show(thisActivity, thisTSID, -1, -1, backActivity, null);
			} else {   // otherwise start the named activity directly
				Intent newIntent = new Intent();
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				newIntent.setClassName("com.ixsano","com.ixsano."+nextActivity);
				thisActivity.startActivity(newIntent);
		       }
		}
	}


	public void showIntroScreen() {
		
		setContentView(R.layout.introscreen);   // do all the renderting at the beginning
		
		ImageView geogadname = (ImageView)findViewById(R.id.geogadname);
		geogadname.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 Explore.show(thisActivity);
	 			finish();
			 }
	 		});

		Button rbButton = (Button)findViewById(R.id.header_right_button);
		rbButton.setVisibility(View.GONE);
		TextView tv = (TextView)findViewById(R.id.header_label);
    	tv.setVisibility(View.VISIBLE);
    	tv.setText(R.string.ixsano_title);
    	
    	mFrameLayout = (FrameLayout) findViewById(R.id.container);
    	screenHeight = mFrameLayout.getHeight();
    	screenWidth = mFrameLayout.getWidth();
    	// 80% of the container size; for example a 480-pixel-high container gives 384.
    	photoHeight = (int) Math.round(screenHeight * 0.80);
    	photoWidth = (int) Math.round(screenWidth * 0.80);
		
	startPhotoDisplay(); 
	
	}

	// this the animation
private void startPhotoDisplay() {
           // 999 is the stop marker set by endFancyScreen; any lower index keeps the slideshow
           // running.
           if (index < 999) {
               if (index >= max) index = 0;
               ImageView photo = new ImageView(thisActivity);
               photo.setLayoutParams(new FrameLayout.LayoutParams(340, 260));
               photo.setPadding(10, 10, 10, 10);
               photo.setScaleType(ImageView.ScaleType.CENTER);
               photo.setImageDrawable(thisActivity.getResources().getDrawable(Ixsano.PHOTOS_RESOURCES[index++]));
              
               // apply a random rotation between -MAX_ROTATION and MAX_ROTATION 
               Random rand = new  Random();
               // nextFloat() is in [0, 1), so the angle lies in [-15, 15) degrees; for example
               // 0.25 gives -7.5.
               float rotationDegrees = rand.nextFloat() * 2 * MAX_ROTATION - MAX_ROTATION;
               RotateAnimation rotation = new RotateAnimation(0, rotationDegrees, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
               // The rotation runs 1900 ms, 400 ms longer than the scale and move, so it is still
               // turning after they end.
               rotation.setDuration(ANIMATION_TIME + 400);
               rotation.setInterpolator(new AccelerateInterpolator());
               
               // apply a fixed scale reduction
               float decreasedPercent = 0.7f;
               ScaleAnimation scale = new ScaleAnimation(1, decreasedPercent, 1, decreasedPercent, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
               scale.setDuration(ANIMATION_TIME);
               scale.setInterpolator(new AccelerateInterpolator());
               
               // apply a random translation in x axis 
               // translation values are shown using relative values to the parent view size
               float xFrom = rand.nextFloat() * 2 - 1;
               float xTo = 0.0f;
              
               // Send the image in from the bottom of the screen
               float yFrom = 1.0f;
               float yTo = 0.1f;
               TranslateAnimation move = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, xFrom, Animation.RELATIVE_TO_PARENT, xTo,
               		Animation.RELATIVE_TO_PARENT, yFrom, Animation.RELATIVE_TO_PARENT, yTo);
               move.setDuration(ANIMATION_TIME);
               move.setInterpolator(new AccelerateInterpolator());
              
               // pass this animations to an animation set   
               AnimationSet set = new AnimationSet(true);
               set.addAnimation(rotation);
               set.addAnimation(scale);
               set.addAnimation(move);            
               // The listener starts the next photo when this set ends, which is what keeps the
               // slideshow looping.
               set.setAnimationListener(new DisplayNextView());
              
               // apply the animations set to the container
               mFrameLayout.setAnimation(set);
              
               // remove the previous photo
               if (mFrameLayout.getChildCount() > 0) mFrameLayout.removeAllViews();
              
               // adding the new photo view to the parent
               mFrameLayout.addView(photo);
           }
}   
           
	// this part of the animation - actually sets the next photo
   private final class DisplayNextView implements Animation.AnimationListener {  
       public void onAnimationStart(Animation animation) {
       }

       /**
        * Checks the stop marker again, because endFancyScreen may have run while this animation
        * played.
        */
       public void onAnimationEnd(Animation animation) {
           if (index < 999) startPhotoDisplay();
       }

       public void onAnimationRepeat(Animation animation) { }
   }
   
   // this ends the animation
   public void endFancyScreen() {
       index = 999;
   }

	/**
	 * Passes all navigation values on, so the map search can continue to the same destination.
	 */
	private void go2MapSearch() {
		GetLatLngFromMap.show(thisActivity, getString(R.string.location_not_found), nextActivity, displayType,backActivity,thisTSID,thisCTID,thisTID);
		thisActivity.finish();
	}

}
