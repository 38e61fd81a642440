/*
 * Feeds device location into Global: getLocation registers this listener for GPS and network
 * updates when each provider appears in the allowed-providers setting. Each fix is scaled to
 * integer microdegrees, stored through Global.setLatLng with flags naming its source, and the call
 * blocks until Global reads back the same values before marking a location as found. Status
 * callbacks track provider availability; losing GPS replays the last network fix or clears the
 * found flag. getLocation must run before pauseLocation, since it sets the manager that
 * pauseLocation uses.
 */
package com.ixsano;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;

public class GPSListener implements LocationListener{
	Activity activity;
	private Global myGlobal = new Global();
	LocationManager lm = null;
	
	private static final String TAG = "GPSListener";

	public GPSListener(Activity callingActivity){
		activity=callingActivity;
	}
    public void getLocation()
    {
		lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Both providers use the same listener with a 1000 ms and 200 m minimum between updates.
		if(getGPSStatus()) lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_INTERVAL_MILLIS, LOCATION_DISTANCE_INTERVAL_METERS, this);
		if(getNetworkStatus()) lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_INTERVAL_MILLIS, LOCATION_DISTANCE_INTERVAL_METERS, this);
		// Baseline for the elapsed time reported by foundTime.
		mLastGpsFixTime=SystemClock.uptimeMillis();
    }
    public void pauseLocation()
    {
    	lm.removeUpdates(this);
    }
    public boolean getGPSStatus(){
    	String allowedProviders = Settings.System.getString(activity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
    	// A null setting is treated as empty, so no provider is reported as enabled.
    	if(allowedProviders==null) allowedProviders="";
    	// A substring test on the setting's provider list, which is comma-separated.
    	return allowedProviders.contains("gps");
    }
    public boolean getNetworkStatus(){
    	String allowedProviders = Settings.System.getString(activity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
    	if(allowedProviders==null) allowedProviders="";    	
    	return allowedProviders.contains("network");
    }
	private static final int LOCATION_UPDATE_INTERVAL_MILLIS = 1000;
	private static final float LOCATION_DISTANCE_INTERVAL_METERS = 200.0F;
	private static final int LOCATION_CHECK_INTERVAL_MILLIS = 5000;
	
	private boolean mHaveLocation = false;

	public boolean foundLocation(){ 
		return mHaveLocation;
	}
	long time=0;
	public long foundTime(){ 
		return time;
	}

	private boolean mGpsAvailable;
    private boolean mNetworkAvailable;
    private Location mNetworkLocation;
    
    /**
     * Scales degrees to integer microdegrees: 40.7128 becomes 40712800, and the int cast truncates
     * toward zero, so -74.0060 becomes -74006000.
     */
    private final static double MILLION = 1000000.0;
    private final static long RETAIN_GPS_MILLIS = 5000;

    
    /**
     * Reset on every accepted GPS or network fix and before a replayed network fix, so it marks
     * the last fix of either source.
     */
    private long mLastGpsFixTime = 0L;

    public void onLocationChanged(Location location) {
		if(location!=null){
	    	long now = SystemClock.uptimeMillis();
	    	// Gap since the previous fix: a fix at 12000 ms after one at 9500 ms gives 2500.
	    	time = now - mLastGpsFixTime;

	        boolean valid = false;
	        String newProvider = location.getProvider();
	        
	        if (LocationManager.GPS_PROVIDER.equals(newProvider)) {
	            valid = true;
	            mLastGpsFixTime = SystemClock.uptimeMillis();
	        } else if (LocationManager.NETWORK_PROVIDER.equals(newProvider)) {
	            if (now - mLastGpsFixTime > RETAIN_GPS_MILLIS) {
	            }
	            // network fixes are used regardless of the age of the last GPS fix
	            valid = true;
	            if (mNetworkLocation == null) {
	                // A copy is kept so onStatusChanged can replay this fix if GPS drops.
	                mNetworkLocation = new Location(location);
	            } else {
	                mNetworkLocation.set(location);
	            }
	            mLastGpsFixTime = SystemClock.uptimeMillis();
	        }
	        if(valid)
			{
	        	//set as current location
	        	double lat=location.getLatitude()*MILLION;
	        	double lng=location.getLongitude()*MILLION;
	    		int newlat=(int)lat;
	    		int newlng=(int)lng;
	    		if(LocationManager.GPS_PROVIDER.equals(newProvider)){
	    			// The two boolean flags mark the source: true, false for GPS and false, true
	    			// for network.
	    			myGlobal.setLatLng(activity,newlat,newlng,true, false,false,null);
	    		}
	    		else if(LocationManager.NETWORK_PROVIDER.equals(newProvider)){
	    			myGlobal.setLatLng(activity,newlat,newlng,false, true,false,null);	    			
	    		}
				
	    		//wait until the global location reflects the new fix
				int checklat;
				int checklng;
				// Blocks the calling thread in 500 ms spin rounds until Global returns exactly the
				// stored latitude and longitude.
				do{
					checklat=myGlobal.getLat(activity);
					checklng=myGlobal.getLng(activity);
					long t0 = System.currentTimeMillis();
					while (System.currentTimeMillis() - t0 < 500l);
				} while (newlat!=checklat || newlng!=checklng);

				if(mHaveLocation==false) mHaveLocation=true;				
			}
		}
	}

    public void onProviderDisabled(String provider) {
    }
    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String newProvider, int status, Bundle extras) {
    	long now = SystemClock.uptimeMillis();
    	// Status callbacks also refresh the elapsed time since the last fix.
    	time = now - mLastGpsFixTime;

    	switch (status){
		case LocationProvider.AVAILABLE:
           if (LocationManager.GPS_PROVIDER.equals(newProvider)) {
               mGpsAvailable = true;
           } else if (LocationManager.NETWORK_PROVIDER.equals(newProvider)) {
               mNetworkAvailable = true;
           }
			break;
		case LocationProvider.OUT_OF_SERVICE:
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
           if (LocationManager.GPS_PROVIDER.equals(newProvider)) {
               mGpsAvailable = false;
               // With no stored network fix or no network provider, the location is marked
               // unknown; otherwise the stored network fix is replayed and stored again.
               if(mNetworkLocation==null || !mNetworkAvailable){
            		handleUnknownLocation();
               }else{
       				// Reset just before the replay so the replayed fix computes an elapsed time
       				// near zero.
       				mLastGpsFixTime=SystemClock.uptimeMillis();
   					onLocationChanged(mNetworkLocation);    
               }
           } else if (LocationManager.NETWORK_PROVIDER.equals(newProvider)) {
               mNetworkAvailable = false;
               // Losing the network only clears the found flag when GPS is also unavailable.
               if (!mGpsAvailable) {
            		handleUnknownLocation();
            	}
           }
			break;
    	}    
    	
    }    
	private void handleUnknownLocation() {
		// Only the flag is cleared; the coordinates in Global and the stored network fix are left
		// in place.
		mHaveLocation=false;
	}
}
