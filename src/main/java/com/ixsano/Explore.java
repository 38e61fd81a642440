/*
 * Shows the Explore screen: a list of four labels where the first three open TourStops with their
 * index and the last opens RandomizeTS, which shaking the device also does. While the screen is
 * resumed, the last label replays a shake animation every 3.5 seconds through a self-rescheduling
 * Runnable on a UI-thread Handler. onStart and onResume each replace the running CheckConn thread,
 * and the ad view is set up once and only flips while resumed. Options menu building and handling
 * are delegated to Global.
 */
package com.ixsano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsano.ads.AdView;

public class Explore extends Activity implements Shaker.Callback{
	private static final String TAG = "Explore";

	private LayoutInflater mInflater;
    private LinearLayout mMainList;
    private Activity thisActivity;
    /**
     * The order matters: indices 0 to 2 are passed to TourStops as a position, while the last
     * entry opens RandomizeTS and is the label that gets the repeating animation.
     */
    private static final String[] MENU_LABELS = {
    		"Tour Stops",
    		"Professional Tours",
    		"Custom Tours",
    		"Shake For Tour Stop"
    };

	private Global myGlobal = new Global();
	private CheckConn cc = null;
	private Shaker shaker=null;
	
	/**
	 * Built on the main thread with the activity, so runnables posted here run on the UI thread,
	 * where starting a view animation is allowed.
	 */
	final Handler mTextShakeHandler = new Handler();
	Thread t = null;
	TextView shakeText = null;
	/**
	 * Set true in onResume and false in onPause; mShakeResults checks it before rescheduling,
	 * which is what ends the repeating animation.
	 */
	boolean shouldShakeText = false;
	Animation shake = null;
	
	int thisCustID=-1;
	String thisNickname=null;
	String thisSessionID=null;
	Menu thisMenu=null;
	AdView ads=null;

	//Overrides---------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisActivity=this;
		myGlobal.setDeviceInfo(thisActivity);	
		mInflater = LayoutInflater.from(this);
		setupScreen();
	}

	@Override
	public void onStart(){
		super.onStart();
	    // Any earlier CheckConn thread is interrupted before a new one starts, so only the latest
	    // one stays referenced; onResume repeats the same step.
	    if(cc!=null) cc.interrupt();
		cc=new CheckConn(thisActivity,false, "Explore");
		cc.start();		
		// The ad view is looked up and configured once, so later restarts do not repeat
		// setIxsanoAdParams.
		if(ads==null){
			ads = (AdView) findViewById(R.id.ad);
			ads.setIxsanoAdParams(thisActivity,R.id.altad,"Explore",null,"TOP",
					true,true);
		}
	}
    @Override
    public void onResume() {
        super.onResume();
	    if(cc!=null) cc.interrupt();
		cc=new CheckConn(thisActivity,false, "Explore");
		cc.start();	
        // A new Shaker is built on each resume and closed in onPause or after a shake, so shake
        // callbacks arrive only while this screen is in front.
        shaker = new Shaker(this, 2.5d, 500L, this);		
		if(ads!=null) ads.startFlipping();
		shouldShakeText=true;
        // The background thread only posts the runnable; the animation itself starts on the UI
        // thread and then reschedules itself.
        Thread t = new Thread() {
   		   @Override public void run() {
   		      mTextShakeHandler.post(mShakeResults);
   		   }
   		};
   		t.start();
    }
	@Override
	public void onPause(){
		super.onPause();
		if(shaker!=null) shaker.close();
		if(ads!=null) ads.stopFlipping(); 
		shouldShakeText=false;
	}
	//Setups------------------------------------------------
    private void setupScreen(){
    	setContentView(R.layout.explore);
    	
		// Tapping the logo relaunches this activity with CLEAR_TOP and then finishes the current
		// instance.
		ImageView geogadname=(ImageView) findViewById(R.id.geogadname);
		geogadname.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				show(thisActivity);	
				finish();
			}					
		});  
	 	
		Button backButton=(Button)findViewById(R.id.header_left_button);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText("Exit");
		backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
		});
	 	
		TextView header_label=(TextView)findViewById(R.id.header_label);
		header_label.setVisibility(View.VISIBLE);
		header_label.setText(" Explore");
		
        mMainList = (LinearLayout)findViewById(R.id.main_list);
        //header line first
        mMainList.addView(mInflater.inflate(R.layout.divider,null));
        
		// Each label row is followed by a divider, and its tag holds its index so one listener can
		// route it: tag 2 ("Custom Tours") calls TourStops.show(this, 2, 1), tag 3 opens
		// RandomizeTS.
		int max = MENU_LABELS.length;
		for (int i =0; i < max; i++)
		{
			View temp = mInflater.inflate(R.layout.simple_list_item,null);
			TextView textbox = (TextView)temp.findViewById(R.id.text1);
			textbox.setText(MENU_LABELS[i]);
			textbox.setTag(i);
			textbox.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					int position = Integer.parseInt(v.getTag().toString());
					if(position<3) TourStops.show(thisActivity,position,1);  
					else RandomizeTS.show(thisActivity);				
				}
			});
			// Only the last label is kept, so the repeating animation targets it alone.
			if(i==max-1) shakeText = textbox;
			mMainList.addView(temp);
			mMainList.addView(mInflater.inflate(R.layout.divider,null));			
		}
		shake = AnimationUtils.loadAnimation(thisActivity, R.anim.shake);
    }
    final Runnable mShakeResults = new Runnable() {
    	   public void run() {  
    		   // Pending copies are removed before one is reposted, so repeated posts from several
    		   // onResume calls collapse into a single loop running every 3500 ms.
    		   mTextShakeHandler.removeCallbacks(mShakeResults);
    		   if(shakeText!=null && shake!=null){
    			   shakeText.startAnimation(shake);		
    			   if(shouldShakeText) mTextShakeHandler.postDelayed(mShakeResults,3500);
    		   }
    	   }
    };  
	//Action Methods-----------------------------------------------
	static void show(Activity context) {
	    Intent intent = new Intent(context, Explore.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
	    context.startActivity(intent);
	}		
	//Overrides
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	}
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    if(cc!=null && cc.isAlive()) cc.interrupt();
	    if(ads != null) ads.deleteAds();
	    if(shaker!=null) shaker.close();			    
	}
	@Override
	public void shakingStarted() {
		// The shaker is closed after launching so one shake opens only one random stop; a new
		// shaker is made on the next onResume.
		RandomizeTS.show(thisActivity);
		if(shaker!=null) shaker.close();		
	}
	@Override
	public void shakingStopped() {}

   	//Menus------------------------------------------------
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		myGlobal.populateMenu(this,menu);
		// The menu is kept for performMenuOptions in onMenuItemSelected, while populateMenu runs
		// again each time the menu is prepared.
		thisMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		myGlobal.populateMenu(this,menu);
		return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	myGlobal.performMenuOptions(this,thisMenu,item);
		return super.onMenuItemSelected(featureId, item);
    }
}
