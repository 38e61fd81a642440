/*
 * Shows places from a JSON string as markers on a satellite MapView, plus a marker for the
 * device's location when one is known, and offers a directions link and a compass. onCreate gets
 * the JSON from saved state or the launching Intent through initialize, then setupScreen builds
 * the layout and calls plotPoints. plotPoints adds the overlays, builds dirURL and computes two
 * framings: one that includes the current location (the Curr fields) and one over the places only.
 * positionMap picks a framing from showMyLoc, or first restores a saved view once; the location
 * button flips showMyLoc and runs it again. onSaveInstanceState stores the JSON, the toggle and
 * the live view so a recreated activity can restore them.
 */
package com.ixsano;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Mapper extends MapActivity {
	
	private final String TAG = "Mapper";

	public final static int MILLION = 1000000;
	/**
	 * Center and span in microdegrees of the framing that includes the current location.
	 * plotPoints fills them and positionMap reads them when showMyLoc is true; a span of 0 makes
	 * positionMap use a fixed zoom instead.
	 */
	int latcenterCurr = 0;
	int lngcenterCurr = 0;
	int spanLatCurr = 0;
	int spanLngCurr = 0;
	/**
	 * Same framing over the places only, without the current location, used when showMyLoc is
	 * false.
	 */
	int latcenter = 0;
	int lngcenter = 0;
	int spanLat = 0;
	int spanLng = 0;
	/**
	 * View saved by onSaveInstanceState and read back by initialize; prevspanLat above -1 tells
	 * positionMap to restore this view once, after which positionMap resets these fields.
	 */
	int prevlatcenter = 0;
	int prevlngcenter = 0;
	int prevspanLat = -1;
	int prevspanLng = -1;
	boolean prevshowMyLoc = true;
	/**
	 * Each overlay that plotPoints adds, one per marker.
	 */
	ArrayList<SitesOverlay> points = new ArrayList<SitesOverlay>();
	/**
	 * Set by plotPoints when a current location was available.
	 */
	boolean myLocOK = false;
	private final static String EXTRA_INFO = "com.ixsano.tourstop.infoIxsano";
	private final static String EXTRA_BA = "com.ixsano.tourstop.backActivity";
	private final static String STATE_PREV_LAT = "com.ixsano.mapper.state_prev_lat";
	private final static String STATE_PREV_LNG = "com.ixsano.tourstop.state_prev_lng";
	private final static String STATE_PREV_SPAN_LAT = "com.ixsano.tourstop.state_span_lat";
	private final static String STATE_PREV_SPAN_LNG = "com.ixsano.tourstop.state_span_lng";
	private final static String STATE_PREV_LOC_TEXT = "com.ixsano.tourstop.state_loc_text";
	private final static String STATE_INFO = "com.ixsano.tourstop.state_infoIxsano";
	/**
	 * IDs read from the info JSON by plotPoints, or -1 when the key is absent.
	 */
	private int tID = -1, ctID = -1, tsID = -1, bpID = -1;
	private String backActivity = null;
	private String infoIxsano = null;
	private Button locButton = null;
	private CompassView compass = null;
	private TextView header = null;
	private Button backButton = null;
	private Button dirButton = null;
	private Activity thisActivity = null;
	Bundle extras = null;
	/**
	 * Row i of a Results array gets entry i here, so these markers cover the first 20 rows; later rows get marker_plain.
	 */
	private final static int[] markerArray = {R.drawable.marker1, R.drawable.marker2, R.drawable.marker3, 
			R.drawable.marker4, R.drawable.marker5, R.drawable.marker6, R.drawable.marker7, R.drawable.marker8,
			R.drawable.marker9, R.drawable.marker10, R.drawable.marker11, R.drawable.marker12, R.drawable.marker13,
			R.drawable.marker14, R.drawable.marker15, R.drawable.marker16, R.drawable.marker17, R.drawable.marker18,
			R.drawable.marker19, R.drawable.marker20};
	/**
	 * API key from resources, passed to the MapView constructor.
	 */
	String mapkey = null;
	public final static Double MILLION_DOUBLE = 1000000.0;
	Global myGlobal = new Global();
	private MapView mMapView;
	private CheckConn cc = null;
	/**
	 * Device location in microdegrees from Global; the starting value sits below the -99999999
	 * threshold that plotPoints uses to treat the location as unknown.
	 */
	int lat6 = -999999999, lng6 = -999999999;
	/**
	 * Chooses which framing positionMap uses; the location button toggles it and it is saved
	 * across recreation.
	 */
	boolean showMyLoc = true;
	/**
	 * Directions link built by plotPoints and opened by the directions button.
	 */
	private String dirURL = null;
	
	Menu thisMenu = null;
	
	private SensorManager mSensorManager = null;
	private Sensor compassSensor = null;
	private CompassListener mListener = null;
	/**
	 * Last heading passed to the compass, in degrees; CompassListener compares new readings
	 * against it to skip small changes.
	 */
	private float currentAngle = 0;
	/**
	 * Read once in setupScreen; updateCompassView uses it to offset the needle in landscape.
	 */
	private int thisOrientation = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisActivity = this;
		// get any info that was passed to us: lat/lng/zoom/info
        if (!initialize(savedInstanceState)) {
        	// Nothing can be shown without the info JSON, so Global opens the error activity in
        	// place of this one.
        	myGlobal.go2NextActivity(this, getString(R.string.error_activity));
        	finish();
        } else {
	        // get map key for building the view
	        mapkey = getString(R.string.map_key);
	        // restart the connection check thread
			if (cc != null) cc.interrupt();
			// Any earlier connection-check thread is interrupted before the new one starts;
			// onDestroy stops it again.
			cc = new CheckConn(thisActivity, true, "Mapper");
			cc.start();		
			
	        //build the map view screen
        	setupScreen();
        }
    }
 
    /**
     * Order matters here: the location is read before plotPoints so it can add the
     * current-location marker and saddr, and locButton and dirButton exist before plotPoints and
     * positionMap change them. The MapView is attached before any overlays are added to it.
     */
    private void setupScreen() {
    	setContentView(R.layout.map);
    	
		// listener for top ixsano banner
    	ImageView geogadname = (ImageView)findViewById(R.id.geogadname);
	    geogadname.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the banner calls Explore.show and closes this map.
				Explore.show(thisActivity);
				finish();
			}
		});	    

    	// back button 
		backButton = (Button)findViewById(R.id.header_left_button);
		backButton.setVisibility(View.VISIBLE);
		if (backActivity != null) {
			// The label passed by the launching activity replaces the layout's default back text.
			backButton.setText(backActivity);
		}
		backButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick (View v) {
        		finish();
        		return;
        	}
		});		

		// set current lat/lng
        lat6 = myGlobal.getLat(this);
        lng6 = myGlobal.getLng(this);
        
        // set up info text
		if (infoIxsano == null) {
        	// no info to show.  bail.
        	go2ErrorScreen();
        	finish();
        }

        // set up header
		header = (TextView)findViewById(R.id.header_label);
		header.setText("Map");
		header.setVisibility(View.VISIBLE);
        
        //get direction Button and set it up
        dirButton = (Button)findViewById(R.id.dirbutton);
        dirButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick (View v) {
        		// The button is hidden when plotPoints leaves dirURL null, so taps that reach here
        		// have a built URL to parse.
        		thisActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(dirURL)));
        	}
        });

        //get and set up my location Button
        locButton = (Button)findViewById(R.id.locbutton);
        locButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick (View v) {
    			// Only the framing changes; the current-location marker stays on the map either
    			// way.
    			showMyLoc = !showMyLoc;
    			positionMap();
            }
        });
        
		// get current orientation to determine compass conversion
        thisOrientation = getScreenOrientation();

        // set up sensor manager to support compass
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// The first orientation sensor found supplies the heading for the compass.
		List<Sensor> allSensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		if (allSensors != null && allSensors.size() >= 1) {
			compassSensor = allSensors.get(0);
			
			// initialize compassListener
			mListener = new CompassListener();
			
			// set compassView
			 compass = (CompassView)findViewById(R.id.compass); 
			 // The compass is shown only when such a sensor exists; tapping it calls
			 // CompassCal.show.
			 compass.setVisibility(View.VISIBLE);
			 compass.setOnClickListener(new View.OnClickListener() {
                 public void onClick (View v) {
                        CompassCal.show(thisActivity);
                 }
			 });
		} else {
			// compassSensor stays null on this path, so onResume and onPause skip registering the
			// listener.
			mSensorManager = null;
		}
 
		// get mapView and add it to the frame
        FrameLayout frame = (FrameLayout)findViewById(R.id.frame);
        // The MapView is created in code with the key and fills the frame.
        mMapView = new MapView(this, mapkey);
        frame.addView(mMapView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        mMapView.setClickable(true);
        mMapView.setEnabled(true);
        mMapView.setSatellite(true);

        // plot points and set up map center/zoom
        plotPoints(infoIxsano);
        // No directions when the info stopped parsing before their URL was made.
        if (dirURL == null) dirButton.setVisibility(View.GONE);
        // Uses a saved view if initialize restored one, otherwise the framing plotPoints just
        // computed.
        positionMap();
        mMapView.setBuiltInZoomControls(true);
		return;
	}

	@Override
    protected void onResume() {
		super.onResume();
    	// listen to compass data if present
		if (compassSensor!=null) mSensorManager.registerListener(mListener, compassSensor, SensorManager.SENSOR_DELAY_NORMAL);
		return;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Registering in onResume and unregistering here means sensor events arrive only while the
		// map is in the foreground.
		if (compassSensor != null) mSensorManager.unregisterListener(mListener);
		return;
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        if (infoIxsano.length() > 1) outState.putString(STATE_INFO, infoIxsano);
		// save map center/span
        outState.putBoolean(STATE_PREV_LOC_TEXT, showMyLoc);
        // getMapCenter and the spans describe what is on screen now, including the user's own pans
        // and zooms, so after recreation positionMap restores that view and not the computed
        // framing.
        GeoPoint center = mMapView.getMapCenter();
		prevlatcenter = center.getLatitudeE6();
		prevlngcenter = center.getLongitudeE6();
	    outState.putInt(STATE_PREV_LAT, prevlatcenter);
		outState.putInt(STATE_PREV_LNG, prevlngcenter);
	    outState.putInt(STATE_PREV_SPAN_LAT, mMapView.getLatitudeSpan());
		outState.putInt(STATE_PREV_SPAN_LNG, mMapView.getLongitudeSpan());
		return;
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
	    // Stops the connection-check thread started in onCreate if it is still running.
	    if ((cc != null) && (cc.isAlive())) {
			cc.interrupt();
		}
		return;
	}
	
    /**
     * In landscape, 90 is added to the heading before drawing, while currentAngle keeps the
     * unadjusted value that the listener compares against.
     */
    private void updateCompassView(float updatedAngle) {
    	currentAngle = updatedAngle;
    	if (thisOrientation == Configuration.ORIENTATION_LANDSCAPE) {
    		compass.updateAngle(currentAngle + 90);
    	} else {
    		compass.updateAngle(currentAngle);
    	}
        // invalidate makes the CompassView redraw with the new angle.
        compass.invalidate();
    }
    
    // What is the default view orientation?
    // returns 1 for portrait, 2 for landscape, 3 for square
    private int getScreenOrientation() {
    	WindowManager wm = getWindowManager();
    	Display getOrient = wm.getDefaultDisplay();  
    	int orientation = Configuration.ORIENTATION_UNDEFINED;
    	// Compares the default display's width and height: 480x800 gives portrait and 800x480
    	// landscape. Because setupScreen reads it only once, a rotation is picked up only when the
    	// activity is recreated.
    	if(getOrient.getWidth()==getOrient.getHeight()){  
    		orientation = Configuration.ORIENTATION_SQUARE;  
    	} else{   
    		if(getOrient.getWidth() < getOrient.getHeight())
    		{  
    			orientation = Configuration.ORIENTATION_PORTRAIT;  
    		} else {   
    			orientation = Configuration.ORIENTATION_LANDSCAPE;
    		}  
    	}  
    	return orientation; 
    }
	
   	/**
   	 * Only the info JSON and the back label travel in the Intent; plotPoints reads the IDs back from that JSON.
   	 */
   	static void show(Activity context, int thisTSID, int thisCTID, int thisTID, String ba, String info) {
		Intent intent = new Intent(context, Mapper.class);
		intent.putExtra(EXTRA_INFO, info);
		intent.putExtra(EXTRA_BA, ba);
		context.startActivity(intent);
		return;
	}

	/**
	 * Launches the same way as the overload above; none of the int arguments are put into the
	 * Intent.
	 */
	static void show(Activity context, int thisTSID, int thisCTID, int thisTID, int thisADID, String ba, String info) {
		Intent intent = new Intent(context, Mapper.class);
		intent.putExtra(EXTRA_INFO, info);
		intent.putExtra(EXTRA_BA, ba);
		context.startActivity(intent);
		return;
	}
	
	   /**
	    * Saved state wins over the Intent. After recreation the info, the toggle and the last view
	    * come from the Bundle, and prevspanLat is at least 0 so positionMap restores that view. On
	    * first launch only the info and the back label are read. Returns false only when no info
	    * string was found.
	    */
	   private boolean initialize(Bundle savedInstanceState) {
		   // collect info information
			if (savedInstanceState != null) { 
			    prevlatcenter = savedInstanceState.getInt(STATE_PREV_LAT);
			    prevlngcenter = savedInstanceState.getInt(STATE_PREV_LNG);
			    prevspanLat = savedInstanceState.getInt(STATE_PREV_SPAN_LAT);
			    prevspanLng = savedInstanceState.getInt(STATE_PREV_SPAN_LNG);
			    showMyLoc = savedInstanceState.getBoolean(STATE_PREV_LOC_TEXT);
			    infoIxsano = savedInstanceState.getString(STATE_INFO);
			} else {
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					infoIxsano = (extras.containsKey(EXTRA_INFO)) ? extras.getString(EXTRA_INFO) : null;
					backActivity = extras.getString(EXTRA_BA);
				}
			}
			if (infoIxsano == null) {
				return false;
			} else {
				return true;
			}
	    }

	    
	/**
	 * Parses the info JSON, adds one overlay per place, builds dirURL and computes two bounding
	 * boxes in microdegrees: the first box includes the current location and the one suffixed with
	 * 2 covers only the places. Any exception is reported through Global and keeps whatever fields
	 * were set before it, so dirURL stays null if the failure came before it was assigned.
	 */
	private void plotPoints(String data) {
		// string to hold direction URL
		StringBuilder dirURLStart = new StringBuilder("http://maps.google.com/maps?f=d");
		StringBuilder dirURLMid = new StringBuilder();
		StringBuilder dirURLEnd = new StringBuilder();

		try {
			boolean firstLoc = true;
			
			JSONObject jobject = null;
	        JSONArray jarray = null;
	        // These starting values lie outside real coordinates (latitude within ±90000000,
	        // longitude within ±180000000), so the first point replaces both min and max.
	        int maxlat = -99999999, minlat = 99999999, maxlng = -200000000, minlng = 200000000;
	        int maxlat2 = -99999999, minlat2 = 99999999, maxlng2 = -200000000, minlng2 = 200000000;
	        
			// create JSON Object from string passed to us
	        jobject = new JSONObject(data);
			
			// get properties of container(s)
	        tID = jobject.optInt("TourID", -1);
	        ctID = jobject.optInt("CustomTourID", -1);
	        tsID = jobject.optInt("TourStopID", -1);
	        bpID = jobject.optInt("BizPageID", -1);
	        // When the JSON carries none of the four IDs, the error screen is opened and this
	        // activity finishes.
	        if ((tID < 0) && (ctID < 0) && (tsID < 0) && (bpID < 0)) {
	        	go2ErrorScreen();
	        	finish();
	        }
 
	        // lat6 keeps its starting value when Global had no location; this threshold sets that
	        // value apart from any real latitude.
	        if (lat6 > -99999999) {
		        // add current location to URL - assume it's the start if available
	        	myLocOK = true;
	        	locButton.setText(R.string.remove_loc_text);
	        	// Microdegrees are turned back into degrees for the URL, e.g. 37422000 gives
	        	// 37.422.
	        	double thislat = lat6/MILLION_DOUBLE;
    			double thislng = lng6/MILLION_DOUBLE;
	        	dirURLStart.append("&saddr=" + thislat + "," + thislng);
	        	firstLoc = false;
	        	// create current location item overlay, whichever framing shows first
	        		maxlat = lat6;
	    	        minlat = lat6;
	    	        maxlng = lng6;
	    	        minlng = lng6;
		        	Drawable marker = getResources().getDrawable(R.drawable.markerg);
					marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
					SitesOverlay temp = new SitesOverlay(marker, lat6, lng6, "Current Location", "Current location");
			        points.add(temp);
					mMapView.getOverlays().add(temp);
	        } else {
	        	locButton.setVisibility(View.GONE);
	        }
				
				// A tour stop or business page has one Lat/Lng on the top-level object; otherwise
				// the places come from the Results array.
				if ((tsID > 0) || (bpID > 0)) {
					// add a single item
					int lattemp = (int)(jobject.getDouble("Lat") * MILLION_DOUBLE);
					if (lattemp > -99999999) {
						if (lattemp > maxlat) maxlat = lattemp;
						if (lattemp < minlat) minlat = lattemp;
						int lngtemp = (int)(jobject.getDouble("Lng") * MILLION_DOUBLE);
						if (lngtemp > maxlng) maxlng = lngtemp;
						if (lngtemp < minlng) minlng = lngtemp;
						if (lattemp > maxlat2) maxlat2 = lattemp;
						if (lattemp < minlat2) minlat2 = lattemp;
						if (lngtemp > maxlng2) maxlng2 = lngtemp;
						if (lngtemp < minlng2) minlng2 = lngtemp;
						String title = jobject.optString("Title", " ");
			        	Drawable marker = getResources().getDrawable(R.drawable.marker_plain);
						marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
						SitesOverlay temp = new SitesOverlay(marker, lattemp, lngtemp, title, title);
				        points.add(temp);
						mMapView.getOverlays().add(temp);
						
						// add item for direction URL
						if (firstLoc) {
			    			double thislat = lattemp/MILLION_DOUBLE;
			    			double thislng = lngtemp/MILLION_DOUBLE;
							dirURLStart.append("&saddr=" + thislat + "," + thislng);
						} else {
			    			double thislat = lattemp/MILLION_DOUBLE;
			    			double thislng = lngtemp/MILLION_DOUBLE;
			    			dirURLEnd.append("&daddr=" + thislat + "," + thislng);
						}
					}
				} else {
					// add else array of items
					JSONArray results = new JSONArray();
					// getJSONArray throws when Results is missing, which lands in the catch below.
					jarray = jobject.getJSONArray("Results");
					int length = jarray.length();
					for (int i = 0; i < length; i++) {
			            JSONObject rowobj = jarray.getJSONObject(i);
						int lattemp = (int)(rowobj.getDouble("Lat") * MILLION_DOUBLE);
						// Rows whose latitude falls below the threshold are left off both the map
						// and the route.
						if (lattemp > -99999999) {
							if (lattemp > maxlat) maxlat = lattemp;
							if (lattemp < minlat) minlat = lattemp;
							int lngtemp = (int)(rowobj.getDouble("Lng") * MILLION_DOUBLE);
							if (lngtemp > maxlng) maxlng = lngtemp;
							if (lngtemp < minlng) minlng = lngtemp;
							if (lattemp > maxlat2) maxlat2 = lattemp;
							if (lattemp < minlat2) minlat2 = lattemp;
							if (lngtemp > maxlng2) maxlng2 = lngtemp;
							if (lngtemp < minlng2) minlng2 = lngtemp;
							String title = rowobj.optString("Title", " ");
							// The marker number matches the row's position in Results; rows past the
							// numbered markers get the plain one.
							Drawable marker = getResources().getDrawable(i < markerArray.length ? markerArray[i] : R.drawable.marker_plain);
							marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
							SitesOverlay temp = new SitesOverlay(marker, lattemp, lngtemp, title, title);
					        points.add(temp);
							mMapView.getOverlays().add(temp);

							// add item for direction URL
							if (firstLoc) {
				    			double thislat = lattemp/MILLION_DOUBLE;
				    			double thislng = lngtemp/MILLION_DOUBLE;
								dirURLStart.append("&saddr=" + thislat + "," + thislng);
								firstLoc = false;
							} else if (dirURLEnd.length() == 0) {
				    			double thislat = lattemp/MILLION_DOUBLE;
				    			double thislng = lngtemp/MILLION_DOUBLE;
				    			dirURLEnd.append("&daddr=" + thislat + "," + thislng);
							} else {
				    			double thislat = lattemp/MILLION_DOUBLE;
				    			double thislng = lngtemp/MILLION_DOUBLE;
				    			dirURLMid.append("+to:" + thislat + "," + thislng);
							}
						}
					}
				}
			// Waypoints are appended only after a daddr exists, so a single point yields a link
			// with just saddr.
			if (dirURLEnd.length() > 0) {
				dirURLStart.append(dirURLEnd);
				if (dirURLMid.length() > 0) {
					dirURLStart.append(dirURLMid);
				}
			}
			dirURL = dirURLStart.toString();
			//contains my location	
			if (Math.abs(maxlat-minlat) > 1) {
				spanLatCurr = maxlat-minlat;
				latcenterCurr = spanLatCurr/2 + minlat;
			} else if (maxlat > -99999999) {
				latcenterCurr = maxlat;
			}
			if (Math.abs(maxlng-minlng) > 1) {
				spanLngCurr = maxlng-minlng;
				lngcenterCurr = spanLngCurr/2 + minlng;
			} else if (maxlng > -200000000) {
				lngcenterCurr = maxlng;
			}
			//no my location
			if (Math.abs(maxlat2-minlat2) > 1) {
				spanLat = maxlat2-minlat2;
				latcenter = spanLat/2 + minlat2;
			} else if (maxlat2 > -99999999) {
				latcenter = maxlat2;
			}
			if (Math.abs(maxlng2-minlng2) > 1) {
				spanLng = maxlng2-minlng2;
				lngcenter = spanLng/2 + minlng2;
			} else if (maxlng2 > -200000000) {
				lngcenter = maxlng2;
			}
		} catch (Exception e) {
			// Errors are reported rather than rethrown, so the screen is still built from whatever
			// was plotted.
			myGlobal.reportError2Ixsano(thisActivity, "Problem in Android:Mapper: Exception is " + e.getMessage());			
		}
		return;
	}
	
	/**
	 * Moves the map in one of three ways: to a saved view once after recreation, to the framing
	 * with the current location, or to the framing of the places only. In each case the location
	 * button label follows showMyLoc.
	 */
	private void positionMap() {
		if (prevspanLat > -1) {
			// restore saved settings
			if (showMyLoc) {
				locButton.setText(R.string.remove_loc_short_text);
			} else {
				locButton.setText(R.string.show_loc_short_text);	
			}
			// get prev center and move to it
			mMapView.getController().setCenter(new GeoPoint(prevlatcenter, prevlngcenter));
			// zoomToSpan is used only when both spans exceed 1; otherwise zoom level 15 is used.
			if ((prevspanLat > 1) && (prevspanLng > 1)) {
				mMapView.getController().zoomToSpan(prevspanLat, prevspanLng);
			} else {
				mMapView.getController().setZoom(15);
			}
			// Clearing the saved view makes later toggles use the computed framings instead of
			// restoring it again.
			prevlatcenter = 0;
			prevlngcenter = 0;
			prevspanLat = -1;
			prevspanLng = -1;
		} else if (showMyLoc) {
			locButton.setText(R.string.remove_loc_short_text);
			mMapView.getController().setCenter(new GeoPoint(latcenterCurr, lngcenterCurr));
			if ((spanLatCurr > 1) && (spanLngCurr > 1)) {
				mMapView.getController().zoomToSpan(spanLatCurr, spanLngCurr);
			} else {
				mMapView.getController().setZoom(15);
			}
			

		} else {
			locButton.setText(R.string.show_loc_short_text);	
			mMapView.getController().setCenter(new GeoPoint(latcenter, lngcenter));
			if ((spanLat > 1) && (spanLng > 1)) {
				mMapView.getController().zoomToSpan(spanLat, spanLng);
			} else {
				mMapView.getController().setZoom(15);
			}
		}
		return;
	}
	
	/**
	 * Overlay holding exactly one item, so each marker can have its own drawable. populate runs
	 * after the item is added so that ItemizedOverlay reads it through createItem and size.
	 */
	private class SitesOverlay extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> items = new ArrayList<OverlayItem>();
		private Drawable marker = null;

		public SitesOverlay(Drawable marker, int lat, int lng, String title, String descr) {
			super(marker);
			this.marker = marker;
			items.add(new OverlayItem(new GeoPoint(lat, lng), title, descr));
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return(items.get(i));
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
			// boundCenterBottom sets the marker bounds so that its bottom center sits on the
			// point.
			boundCenterBottom(marker);
		}
		
		@Override
		protected boolean onTap(int i) {
			// A tap shows the item's description as a short toast; returning true marks the tap as
			// handled.
			Toast.makeText(thisActivity, items.get(i).getSnippet(), Toast.LENGTH_SHORT).show();
			return (true);
		}

		@Override
		public int size() {
			return (items.size());
		}
	}
    
	/**
	 * Opens the error activity through Global and closes this map.
	 */
	private void go2ErrorScreen() {
    	myGlobal.go2NextActivity(this, getString(R.string.error_activity));
    	finish();
    }
	
	@Override
	protected boolean isRouteDisplayed() {
		// The map never draws a route, so MapActivity is told that none is displayed.
		return false;
	} // must override

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		myGlobal.populateMenu(this, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Global rebuilds the menu each time it is about to be shown.
		myGlobal.populateMenu(this, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		myGlobal.performMenuOptions(this, thisMenu, item);
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Forwards orientation events to updateCompassView; it is registered only between onResume and
	 * onPause.
	 */
	private class CompassListener implements SensorEventListener {
		private final String TAG = "CompassListener";
		
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			float[] mValues = null;
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ORIENTATION:
				// For the orientation sensor, values[0] is the azimuth in degrees.
				mValues = event.values;
				if (mValues != null) {
					// only redraw when the heading changed noticeably
					if (Math.abs(mValues[0] - currentAngle) > 2) {
						updateCompassView(mValues[0]);
					}
				}
				break;
			}
		}
	}
	
}
