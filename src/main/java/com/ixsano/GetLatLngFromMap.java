/*
 * Lets the user pick a location, either by choosing a typed or suggested address to geocode or by
 * panning a satellite map under a fixed crosshair. It stores the location through Global, then
 * opens the screen named by the caller. Launch extras or restored state supply that next screen
 * and its tour ids. onStart posts setupScreen to the main thread, which builds the address box,
 * the buttons and the map and then centres the map. A chosen address goes to GetIxsanoData, whose
 * JSON reply arrives in onActivityResult; the Go button takes the map centre instead, and both
 * paths save the coordinates, call exit2Activity and finish.
 */
package com.ixsano;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLatLngFromMap extends MapActivity{
 	/**
 	 * Degrees times MILLION give the integer microdegrees that GeoPoint uses, e.g. 37.5 becomes
 	 * 37500000.
 	 */
 	public static final int MILLION=(int)1E6;
	/**
	 * Keys written by onSaveInstanceState and read back by initialize when the activity is
	 * recreated.
	 */
	private static final String STATE_ADDRESS="state_address"; 
	private static final String STATE_NEXTACTIVITY="state_nextactivity";
	private static final String STATE_ERRMSG="state_errormessage";
	private static final String STATE_DISPLAYTYPE="state_displaytype";
	private static final String STATE_BACKACTIVITY="state_backactivity";
	private static final String STATE_TID="state_tid";
	private static final String STATE_CTID="state_ctid";
	private static final String STATE_TSID="state_tsid";
	 
	/**
	 * Launch extras written by show and read by initialize when there is no saved state.
	 */
	private static final String EXTRA_ADDRESS="Address";
	private static final String EXTRA_NEXTACTIVITY="NextActivity";
	private static final String EXTRA_DISPLAYTYPE="DisplayType";
	private static final String EXTRA_ERRMSG="ErrorMessage";
	private static final String EXTRA_BACKACTIVITY="BackActivity";
	private static final String EXTRA_TID="TID";
	private static final String EXTRA_CTID="CTID";
	private static final String EXTRA_TSID="TSID";

	private MapView mMapView = null;
	private AutoCompleteTextView address = null;
	
	private TextView error=null;
	private String thisErrorMsg=null;
	private CheckConn cc=null;
	private static final String TAG="GetLatLngFromMap";

	private String mapkey=null;
 	
	Global myGlobal=new Global();
	/**
	 * -999999999 marks "no saved location"; the checks compare against -99999999, which any real
	 * latitude in microdegrees (at most 90000000 in size) stays above.
	 */
	int lat6=-999999999;
	int lng6=-999999999;
	boolean fromGPS=false;
	boolean fromNetwork=false;
	Menu thisMenu=null;
	Activity thisActivity=null;
	String nextActivity=null;
	int displayType=-1;
	int thisTSID=-1;
	int thisCTID=-1;
	int thisTID=-1;
	String backActivity=null;
	
	private ArrayList<String> addresses=null;
	
	String myAddress=null;

	GeoAdapter<String> adapter=null;
	
	FrameLayout frame=null;
	Button typeButton=null;
	Button goButton=null;
	Button cancel=null;
	View zoomControls=null;
	FrameLayout.LayoutParams p=null;
	SitesOverlay myLoc=null;
	
	/**
	 * Map centre and zoom carried over a configuration change; they stay at the sentinels when
	 * onStart finds no MapViewConfig, so positionMap falls back to the saved location.
	 */
	int storedLat6=-999999999;
	int storedLng6=-999999999;
	int storedZoom=-1;
	boolean showMap=true;
	
	/**
	 * Child 0 is treated as the waiting view and any later child as the content; showWait and
	 * hideWait depend on that order.
	 */
	ViewAnimator mSwitcher=null;

	/**
	 * Created on the main thread, so its posts run there; mUpdateResults lets onStart defer
	 * setupScreen until after it returns.
	 */
	final Handler mHandler=new Handler();
    final Runnable mUpdateResults=new Runnable(){
    	public void run(){
    		setupScreen();
    	}
    };
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisActivity=this;

		// Must run before setupViews and onStart so nextActivity, the ids and the error message
		// are set before the buttons or exit2Activity use them.
		initialize(savedInstanceState);

		// Saved address history; setupScreen may insert the current-location entry at its front
		// before the adapter takes the list.
		addresses=myGlobal.getAddresses(thisActivity);
		
		setupViews();
	}
	private void setupViews(){
		setContentView(R.layout.search_map);

		mSwitcher=(ViewAnimator)findViewById(R.id.switcher_menu);
		mSwitcher.setAnimateFirstView(true);
		showMap=true;
		
		ImageView geogadname=(ImageView)findViewById(R.id.geogadname);
		geogadname.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// A tap on the logo leaves for Explore and closes this screen without saving a
				// location.
				Explore.show(thisActivity);
				finish();
			}
		});
		Button backButton=(Button) findViewById(R.id.header_left_button);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Back opens the next screen without saving a new location.
				exit2Activity();
				finish();
			}
		});
		TextView header=(TextView) findViewById(R.id.header_label);
		header.setVisibility(View.VISIBLE);
		header.setText("Current Location");
	}
	@Override
	protected void onStart(){
		super.onStart();
		// A checker left from an earlier start is interrupted before a new one starts.
		if(cc != null)cc.interrupt();
		cc = new CheckConn(thisActivity, true, TAG);
		cc.start();
		
		// Non-null only after a configuration change, when onRetainNonConfigurationInstance
		// returned the old map's centre and zoom.
		MapViewConfig storeddata=(MapViewConfig)getLastNonConfigurationInstance();
		if(storeddata != null){
			storedLat6=storeddata.mvlat6;
			storedLng6=storeddata.mvlng6;
			storedZoom=storeddata.mvzoom;
		}
		// The thread only posts, so setupScreen itself runs later on the main thread, after
		// onStart has returned.
		Thread t=new Thread(){
			public void run(){
				mHandler.post(mUpdateResults);
			}
		};
		t.start();
	}
	/**
	 * Can run on every onStart, so the address box and Go button are set up once, the map view is
	 * reused and re-attached, and the saved location is re-read each time.
	 */
	private void setupScreen(){
		mapkey=getString(R.string.map_key);
		lat6=myGlobal.getLat(thisActivity);
		lng6=myGlobal.getLng(thisActivity);
		fromGPS=myGlobal.getFromGPS(thisActivity);
		fromNetwork=myGlobal.getFromNetwork(thisActivity);

		error=(TextView)findViewById(R.id.map_error);

		// Joined once, like the Go button. The current-location option goes in before the adapter
		// takes the list.
		if(address==null){
			addCurrentLocOption();
			adapter=new GeoAdapter<String>(thisActivity, android.R.layout.simple_dropdown_item_1line, addresses);
			address=(AutoCompleteTextView)findViewById(R.id.address);
			address.setAdapter(adapter);
			address.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView parent, View v, int position, long id){
					handleAutoCompleteClick(position);
				}
			});
		}
		
		if(goButton==null){
			goButton=(Button)findViewById(R.id.go);
			goButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// The point under the crosshair is the map centre, so its microdegree
					// coordinates become the chosen location.
					GeoPoint p=mMapView.getMapCenter();
					int latitudeE6=p.getLatitudeE6();
					int longitudeE6=p.getLongitudeE6();
					myGlobal.setLatLng(thisActivity, latitudeE6, longitudeE6, 
							false, false, true, null);
					int checklat=-99999999;
					int checklng=-99999999;
					// Re-reads the stored coordinates, spinning half a second between reads,
					// before leaving the screen.
					do{
						checklat=myGlobal.getLat(thisActivity);
						checklng=myGlobal.getLng(thisActivity);
						long t0=System.currentTimeMillis();
						long t1;
						do{
							t1=System.currentTimeMillis();
						}while(t1-t0<500);
					}while((latitudeE6!=checklat)&&(longitudeE6!=checklng));
					exit2Activity();
					finish();
				}
			});
		}
		// Looked up again on each setupScreen; the new listener replaces the old one, so handlers
		// do not pile up.
		cancel=(Button)findViewById(R.id.cancel_button);
		cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				exit2Activity();
				thisActivity.finish();
			}
		});
		if(frame==null)frame=(FrameLayout)findViewById(R.id.frame);
		if(mMapView==null)mMapView=new MapView(thisActivity, mapkey);
		// The reused map view is detached first, because adding a view that still has a parent
		// throws IllegalStateException.
		if(frame.indexOfChild(mMapView) > -1)frame.removeView(mMapView);
		mMapView.setClickable(true);
		mMapView.setEnabled(true);
		mMapView.setSatellite(true);
		frame.setVisibility(View.VISIBLE);
		frame.addView(mMapView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		mMapView.setVisibility(View.VISIBLE);
		mMapView.setBuiltInZoomControls(true);

		positionMap();
		
		// An error passed at launch or restored from saved state is shown once the views exist.
		if(thisErrorMsg != null)showError(thisErrorMsg);
		// Leaves the waiting view for the content.
		if(mSwitcher.getDisplayedChild() < 1)mSwitcher.showNext();
	}

	private void showWait(){
		// showNext moves forward from any child past 0; with two children it wraps from 1 back to
		// 0.
		if(mSwitcher.getDisplayedChild() > 0)mSwitcher.showNext();
	}
	private void hideWait(){
		if(mSwitcher.getDisplayedChild() < 1)mSwitcher.showNext();
	}
	
	/**
	 * Centre priority: the retained view, then the saved location at zoom 15, then the whole world
	 * around 0,0 at zoom 1. E.g. after a rotation at zoom 12 the map reopens at 12, not 15.
	 */
	private void positionMap(){
		if(lat6 > -99999999){
			Drawable marker=getResources().getDrawable(R.drawable.markerg);
	        marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
	
	        // The old marker overlay is removed so repeated setupScreen calls leave a single
	        // marker.
	        if(myLoc != null)mMapView.getOverlays().remove(myLoc);
	        myLoc = new SitesOverlay(marker, lat6, lng6);
	
	        mMapView.getOverlays().add(myLoc);
        }

		if(storedLat6 > -99999999){
			mMapView.getController().setCenter(new GeoPoint(storedLat6, storedLng6));
	        mMapView.getController().setZoom(storedZoom);
		} else if(lat6 > -99999999){
            mMapView.getController().setCenter(new GeoPoint(lat6, lng6));
            mMapView.getController().setZoom(15);
		} else {
            mMapView.getController().setCenter(new GeoPoint(0,0));
            mMapView.getController().setZoom(1);
		}
		ImageView crosshair=(ImageView)findViewById(R.id.crosshair);
		crosshair.setVisibility(View.VISIBLE);
	}
	/**
	 * Does nothing when nextActivity is null. An unlisted name is started as a class in
	 * com.ixsano, e.g. "Foo" becomes com.ixsano.Foo.
	 */
	private void exit2Activity(){
		// Each known name receives the saved id that screen takes, with -1 in the slots it does
		// not use.
		if(nextActivity != null){
			if(nextActivity.equals("TourStops")){
				TourStops.show(thisActivity, displayType, 1);
			} else if(nextActivity.equals("Tour")){
				Tour.show(thisActivity, -1,-1,thisTID,backActivity, null);
			} else if(nextActivity.equals("CustomTour")){
				CustomTour.show(thisActivity, -1, thisCTID, -1, backActivity, null);
			} else if(nextActivity.equals("TourStop")){
				TourStop.show(thisActivity, thisTSID, -1, -1, backActivity, null);
			} else {
				Intent newIntent=new Intent();
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				newIntent.setClassName("com.ixsano", "com.ixsano."+nextActivity);
				thisActivity.startActivity(newIntent);
			}
		}
	}
	
	@Override
	protected boolean isRouteDisplayed(){
		return false;
	}
	
	/**
	 * The two placeholder labels are skipped; other text is collapsed, URL-encoded and appended to
	 * convertAddrURL, e.g. "12  Main St" becomes "12 Main St", sent as "12+Main+St". The reply
	 * comes back to onActivityResult under request code 0.
	 */
	private void getData(String address){
	 	if(address != null){
			String s=removeDuplicateWhitespace(address);
			if(!s.equals("My Current Location") && !s.equals("Find On Map")){
			 	try {
					String urlLink=new StringBuilder(getString(R.string.convertAddrURL))
							.append(URLEncoder.encode(s, "UTF-8")).toString();

					Intent i=new Intent(this, GetIxsanoData.class);
					i.putExtra("URLString", urlLink);
					// The waiting view goes up before the fetch; onActivityResult hides it on
					// every outcome.
					showWait();
					startActivityForResult(i, 0);
				} catch (UnsupportedEncodingException e) {
					showError("Error while getting data. Please try again.");
			 	}
			}
		}
	}
	/**
	 * A null message is ignored; focus moves to the message so it is noticed.
	 */
	private void showError(String msg){
		if(msg != null){
			error.setText(msg);
			error.setVisibility(View.VISIBLE);
			error.requestFocus();
		}
	}
	/**
	 * Added only when GPSListener reports the network or GPS provider available; it goes at index
	 * 0 and is never added twice.
	 */
	private void addCurrentLocOption(){
		GPSListener myGPSListener=new GPSListener(thisActivity);
		if(myGPSListener.getNetworkStatus() || myGPSListener.getGPSStatus()){
			String gpsText=getResources().getString(R.string.currpostext);
			if(addresses == null)addresses=new ArrayList<String>();
			if(!addresses.contains(gpsText))addresses.add(0,gpsText);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		// Hidden first so any outcome returns to the content view.
		hideWait();
		if(resultCode == Activity.RESULT_OK){
			Bundle thisextras = intent.getExtras();
			String data=null;
			if(thisextras.containsKey("Data")) {
				data=thisextras.getString("Data");
			}
			JSONObject jsonObj=null;
			if(data != null){
				try{
					jsonObj = new JSONObject(data);
   					// JSON degrees are scaled and then truncated toward zero by the int cast, e.g.
   					// Lat 51.5074 becomes 51507400.
   					double tempLat=jsonObj.getDouble("Lat")*MILLION;
   					double tempLng=jsonObj.getDouble("Lng")*MILLION;
   					int newlat=(int)tempLat;
   					int newlng=(int)tempLng;
   					String newAddress=address.getText().toString();
   					// Text of one character or less is not added to the history but is still
   					// passed as the address to setLatLng.
   					if(newAddress != null && newAddress.length() > 1){
   						newAddress=removeDuplicateWhitespace(newAddress);
   						if(newAddress != null){
   	   						// The history is extended and persisted only when the address is new,
   	   						// ignoring case.
   	   						if(isUniqueAddress(newAddress)){
   	   							addresses.add(newAddress);
   	   							myGlobal.setAddresses(thisActivity, addresses);
   	   						}
   						}
   					}
   					// The location is saved together with the typed address text.
   					myGlobal.setLatLng(this,newlat,newlng, false, false, false, newAddress);
   					int checklat=-99999999;
   					int checklng=-99999999;
   					do{
   						checklat=myGlobal.getLat(thisActivity);
   						checklng=myGlobal.getLng(thisActivity);
   						long t0=System.currentTimeMillis();
   						long t1;
   						do{
   							t1=System.currentTimeMillis();
   						}while(t1-t0<500);
   					}while((newlat!=checklat)&&(newlng!=checklng));
   					exit2Activity();
   					finish();
				} catch (JSONException e) {
					myGlobal.reportError2Ixsano(thisActivity, "Problem in Android.GetLatLngFromMap: JSONException is "+e.getMessage());
					showError("Error while getting data. Please try again.");
				}
			}
		} else {
			// Any result other than RESULT_OK, cancel included, is reported and shown as a network
			// error; the screen stays open for another try.
			myGlobal.reportError2Ixsano(thisActivity, "Problem in Android.GetLatLngFromMap: resultCode is "+resultCode);
			showError("Error connecting to network. Please try again.");
		}
	}

	private void handleAutoCompleteClick(int position){
		// position indexes the adapter's current items, so the chosen text is read from the
		// adapter itself.
		String choice=address.getAdapter().getItem(position).toString();
		if(choice != null){
			// The current-location entry hands off instead of geocoding.
			if(choice.equals(getResources().getString(R.string.currpostext))){
				getCurrentLocation(thisActivity,nextActivity);
			} else {
				getData(choice);
			}
		}
	}
	/**
	 * Collapses whitespace runs to one space, then drops the space before commas: "12  Main St ,
	 * Town" becomes "12 Main St , Town" and then "12 Main St, Town".
	 */
	private String removeDuplicateWhitespace(String inputStr){
		String outputStr=inputStr;
	    String patternStr="\\s+";
	    String replaceStr=" ";
	    outputStr=outputStr.replaceAll(patternStr, replaceStr);
	    patternStr="\\s+,";
	    replaceStr=",";
	    outputStr=outputStr.replaceAll(patternStr, replaceStr);
	    return outputStr;
	}
	/**
	 * Linear scan ignoring case, so "main st" matches a stored "Main St"; an empty history counts
	 * as unique.
	 */
	private boolean isUniqueAddress(String newAddress){
		boolean retBool=true;
		int max=addresses.size();
		String s=newAddress.toLowerCase();
		for(int i=0; i < max; i++){
			if(s.equals(addresses.get(i).toLowerCase()))return false;
		}
		return retBool;
	}
	/**
	 * Hands off to Ixsano and closes this screen, so no result comes back here.
	 */
	private void getCurrentLocation(Activity context, String nextActivity){
		Ixsano.show(context,nextActivity,displayType);
		context.finish();
	}

	/**
	 * Restored state takes precedence over launch extras; any value not found stays null or -1.
	 */
	private void initialize(Bundle savedInstanceState)
	{
		if(savedInstanceState != null){
			myAddress=savedInstanceState.getString(STATE_ADDRESS);
			nextActivity=savedInstanceState.getString(STATE_NEXTACTIVITY);
			// onSaveInstanceState leaves out values of -1, so a key that was not put reads back as -1.
			displayType=savedInstanceState.getInt(STATE_DISPLAYTYPE,-1);
			thisErrorMsg=savedInstanceState.getString(STATE_ERRMSG);
			backActivity=savedInstanceState.getString(STATE_BACKACTIVITY);
 			thisTID=savedInstanceState.getInt(STATE_TID,-1);
 			thisCTID=savedInstanceState.getInt(STATE_CTID,-1);
 			thisTSID=savedInstanceState.getInt(STATE_TSID,-1);
		} else {
			// With no extras at all, the fields keep their initial null and -1 values.
			Bundle extras=getIntent().getExtras();
			if(extras != null){
				myAddress=extras.containsKey(EXTRA_ADDRESS) ?
						 extras.getString(EXTRA_ADDRESS) : null;
				nextActivity=extras.containsKey(EXTRA_NEXTACTIVITY) ? 
					extras.getString(EXTRA_NEXTACTIVITY) : null;
				displayType=extras.containsKey(EXTRA_DISPLAYTYPE) ? 
					extras.getInt(EXTRA_DISPLAYTYPE) : -1;
				thisErrorMsg=extras.containsKey(EXTRA_ERRMSG) ? 
					extras.getString(EXTRA_ERRMSG) : null;
				backActivity=extras.containsKey(EXTRA_BACKACTIVITY) ? 
						extras.getString(EXTRA_BACKACTIVITY) : null;
				thisTID=extras.containsKey(EXTRA_TID) ? 
						extras.getInt(EXTRA_TID) : -1;
				thisCTID=extras.containsKey(EXTRA_CTID) ? 
						extras.getInt(EXTRA_CTID) : -1;
				thisTSID=extras.containsKey(EXTRA_TSID) ? 
						extras.getInt(EXTRA_TSID) : -1;
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
	 		super.onPause();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	 		if(thisErrorMsg != null)outState.putString(STATE_ERRMSG, thisErrorMsg);
	 		if(nextActivity != null)outState.putString(STATE_NEXTACTIVITY, nextActivity);
	 		if(displayType > -1)outState.putInt(STATE_DISPLAYTYPE,displayType);
	 		if(backActivity != null)outState.putString(STATE_BACKACTIVITY, backActivity);
	 		if(thisTID > -1)outState.putInt(STATE_TID,thisTID);
	 		if(thisCTID > -1)outState.putInt(STATE_CTID,thisCTID);
	 		if(thisTSID > -1)outState.putInt(STATE_TSID,thisTSID);
			super.onSaveInstanceState(outState);
	}
	/**
	 * Launches with only an error message and no next screen, so exit2Activity will do nothing.
	 */
	static void show(Activity context, String errorMsg) {
	 		show(context, errorMsg, null, -1, null, -1, -1, -1);
	}

	/**
	 * Null or -1 arguments leave their extras out; initialize then reads those as null or -1.
	 */
	static void show(Activity context, String errorMsg, String callingActivityName, int displayType, 
			String backLabel, int tsid, int ctid, int tid) {
	        final Intent intent = new Intent(context, GetLatLngFromMap.class);
	        if(errorMsg != null)intent.putExtra(EXTRA_ERRMSG, errorMsg);
	        if(callingActivityName != null)intent.putExtra(EXTRA_NEXTACTIVITY, callingActivityName);
	        if(displayType > -1)intent.putExtra(EXTRA_DISPLAYTYPE, displayType);
	        if(backLabel != null)intent.putExtra(EXTRA_BACKACTIVITY, backLabel);
	        if(tsid > -1)intent.putExtra(EXTRA_TSID, tsid);
	        if(ctid > -1)intent.putExtra(EXTRA_CTID, ctid);
	        if(tid > -1)intent.putExtra(EXTRA_TID, tid);
	        context.startActivity(intent);
	}

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Returns null when there is no map yet, and onStart then keeps the sentinels.
        MapViewConfig mv=null;
        if(mMapView != null) {
            mv=new MapViewConfig();
            mv.mvlat6=mMapView.getMapCenter().getLatitudeE6();
            mv.mvlng6=mMapView.getMapCenter().getLongitudeE6();
            mv.mvzoom=mMapView.getZoomLevel();
        }
        return mv;
    }
 

	//  Inner class to hold map config data
	private class MapViewConfig {
		
	     /**
	      * Defaults match the activity's sentinels, so an unset config reads as "no stored view".
	      */
	     int mvlat6=-999999999;
	     int mvlng6=-999999999;
	     int mvzoom=-1;
	}
 
     
	   //  Inner class showing the current location marker
    private class SitesOverlay extends ItemizedOverlay<OverlayItem> {
	        /**
	         * Holds one item, the location given to the constructor.
	         */
	        private List<OverlayItem> items =new ArrayList<OverlayItem>();
	        private Drawable marker=null;
	        
	        public SitesOverlay(Drawable marker, int lat, int lng) {
	                super(marker);
	                this.marker=marker;
	                items.add(new OverlayItem(new GeoPoint(lat,lng),null,null));
	                // populate must run after the item is in place, since it reads size and
	                // createItem.
	                populate(); 
	        }

	        @Override
	        protected OverlayItem createItem(int i) { 
	                return(items.get(i));
	        } 

	        @Override 
	        public void draw(Canvas canvas, MapView mapView,boolean shadow){ 
	                super.draw(canvas, mapView, shadow);
	                // Anchors the marker's bottom centre on the point for the draws that follow.
	                boundCenterBottom(marker);
	        }
	        @Override
	         public int size() {
	                return(items.size());
	        } 
	} 
    @Override 
    public void onDestroy() {
            super.onDestroy();
   		 	// Stops the connection checker if it is still running.
   		 	if(cc != null && cc.isAlive())cc.interrupt();
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// The menu is rebuilt here and before each showing; thisMenu is kept for
		// performMenuOptions.
		myGlobal.populateMenu(this,menu);
		thisMenu=menu;
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		myGlobal.populateMenu(this,menu);
		return super.onPrepareOptionsMenu(menu);
	}
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item){
    	myGlobal.performMenuOptions(this, thisMenu, item);
    	return super.onMenuItemSelected(featureId, item);
    }
}
