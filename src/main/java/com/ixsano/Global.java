/*
 * Keeps the app's per-user state in one private SharedPreferences file (login identity, device
 * identifiers, the chosen location, display settings and saved search and address lists) and
 * builds on it shared helpers for activities. getCustomerInfo turns that state into an alternating
 * key/value list, and the report methods add their own pairs before handing the list to
 * SendData2Ixsano. getURLParams encodes such a list as a query string. The same class also fills
 * the options menu from the login state, routes menu picks, shows toasts and dialogs, handles the
 * location-access prompt, manages private directories and fetches text over HTTP.
 */
package com.ixsano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class Global {
	
	 /**
	  * Returns -1 when no CustomerID has been stored. populateMenu treats any negative value as
	  * logged out, and logout writes -1 back, so that value is the logged-out marker.
	  */
	 public int getCustomerID(Activity thisActivity) {
	    	
	    	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
	    	int theID = settings.getInt("CustomerID", -1);
	    	return theID;
	 }
		
	 public String getNickname(Activity thisActivity) {
	    	
	    	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
	    	String theName = settings.getString("Nickname", null);
	    	return theName;
	 }
	 
	 public String getSessionID(Activity thisActivity) {
	    	
	    	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
	    	String theID = settings.getString("SessionID", null);
	    	return theID;
	 }
	 
	 public String getPhoneID(Activity thisActivity) {
	    	
	    	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
	    	String theID = settings.getString("PhoneID", null);
	    	return theID;
	 }
	 
	 public String getDeviceID(Activity thisActivity) {
	    	
	    	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
	    	String theID = settings.getString("DeviceID", null);
	    	return theID;
	 }
	 
	 /**
	  * -99999999 is the value clearLatLng writes, so it is returned both before any location is
	  * set and after one is cleared.
	  */
	 public int getLat(Activity thisActivity) {
	    	
	    	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
	    	int dlat = settings.getInt("Lat", -99999999);
	    	return dlat;	
	 }
	 
	 public int getLng(Activity thisActivity) {
	    	
	    	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
	    	int dlng = settings.getInt("Lng", -99999999);
	    	return dlng;	
	 }
	 
	 public boolean getFromGPS(Activity thisActivity) {
	    	
	    	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
	    	boolean fromGPS = settings.getBoolean("FromGPS", false);
	    	return fromGPS;	
	 }
		
	 public boolean getFromNetwork(Activity thisActivity) {
	    	
	    	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
	    	boolean fromNetwork = settings.getBoolean("FromNetwork", false);
	    	return fromNetwork;	
	 }
	 
	 public boolean getFromMap(Activity thisActivity) {
	    	
	    	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
	    	boolean fromMap = settings.getBoolean("FromMap", false);
	    	return fromMap;	
	 }
	 
	 public String getAddress(Activity thisActivity) {
	    	
	    	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
	    	String theAddress = settings.getString("Address", null);
	    	return theAddress;
	}
	
	 public String getSearch(Activity thisActivity) {
	    	
	    	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
	    	String theSearch = settings.getString("Search", null);
	    	return theSearch;
	}
	
	 /**
	  * commit() writes synchronously, so a getSearch call right after this one sees the new value.
	  */
	 public void setSearch(Activity thisActivity, String newsearch) {
	    	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
	    	SharedPreferences.Editor editor = settings.edit();
	    	editor.putString("Search", newsearch);
	    	editor.commit();
	}
	
	 public void clearSearch(Activity thisActivity) {
	    	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
	    	SharedPreferences.Editor editor = settings.edit();
	    	editor.putString("Search", null);
	    	editor.commit();
	}
		
	 /**
	  * All seven keys go into one editor and one commit(), so a reader never sees a new Lat paired
	  * with an old Lng, source flag or address. The source flags are stored separately;
	  * getCustomerInfo later reports "gps" as true when either FromGPS or FromNetwork is set.
	  */
	 public void setLatLng(Activity thisActivity, int nlat, int nlng, boolean fromGPS, boolean fromNet, boolean fromMap, String address) {
	    
	    	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
	    	SharedPreferences.Editor editor = settings.edit();
	    	
	    	editor.putInt("Lat", nlat);
	    	editor.putInt("Lng", nlng);
	    	editor.putBoolean("FromGPS", fromGPS);
	    	editor.putBoolean("FromNetwork", fromNet);
	    	editor.putBoolean("FromMap", fromMap);
	    	editor.putString("Address", address);
	    	//clear the stored data for the previous location
	    	editor.putString("IxsanoData", null);
	    	editor.commit();
			
	}
	
	 public void clearLatLng(Activity thisActivity) {
	
	 	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
	 	SharedPreferences.Editor editor = settings.edit();
	    	
	 	// These are the same defaults getLat, getLng and the From getters return for missing keys,
	 	// so a cleared location reads exactly like one that was never set.
	 	editor.putInt("Lat", -99999999);
	 	editor.putInt("Lng", -99999999);
	 	editor.putBoolean("FromGPS", false);
	 	editor.putBoolean("FromNetwork", false);
	 	editor.putBoolean("FromMap", false);
	 	editor.putString("Address", null);
    		
	 	//clear the stored data for the previous location
    		editor.putString("IxsanoData", null);
	 	editor.commit();
    		
	}
	
	 public String getPrefLengthUnit  (Activity thisActivity) {
    	
    	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
    	
    	// "mi" applies only through this getter; getCustomerInfo reads LengthUnit with a null
    	// default, so the "lu" pair it builds has a null value until a unit is saved.
    	String unit = settings.getString("LengthUnit", "mi");
    	
    	return unit;
	}
	
	 public void setPrefLengthUnit (Activity thisActivity,  String newValue) {
    
    	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
    	SharedPreferences.Editor editor = settings.edit();
    	
    	//store length unit
    	editor.putString("LengthUnit", newValue);
    	editor.commit();
    	
	}
	
	 public String getPrefGeoLocTime  (Activity thisActivity) {
    	
    	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
    	
    	String geoLocTime = settings.getString("GeoLocTime", "mi");
    	
    	return geoLocTime;
	}
	
	 public void setPrefGeoLocTime (Activity thisActivity,  String newValue) {
    
    	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
    	SharedPreferences.Editor editor = settings.edit();
    	
    	//store geolocation time
    	editor.putString("GeoLocTime", newValue);
    	editor.commit();
    	
	}
	
	 public String getPrefVideoRes  (Activity thisActivity) {
    	
    	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
    	
    	String res = settings.getString("VideoRes", "low");
    	
    	return res;
	}
	
	 public void setPrefVideoRes (Activity thisActivity,  String newValue) {
    
    	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
    	SharedPreferences.Editor editor = settings.edit();
    	
    	//store video resolution
    	editor.putString("VideoRes", newValue);
    	editor.commit();
    	
	}
	
	 public String getPrefCurrLocAccess  (Activity thisActivity) {
 	
 	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
 	
 	// "check" is the default. showCurrLocAccess skips its prompt only for the exact value
 	// "always", so the default and any other string cause the dialog to appear.
 	String currLocAccess = settings.getString("CurrLocAccess", "check");
 	
 	return currLocAccess;
	}
	
	 public void setPrefCurrLocAccess (Activity thisActivity,  String newValue) {
 
 	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
 	SharedPreferences.Editor editor = settings.edit();
 	
 	//store current location access setting
 	editor.putString("CurrLocAccess", newValue);
 	editor.commit();
 	
	}
	
	 /**
	  * Both identifiers come from TelephonyManager, which requires the phone-state permission.
	  * Either call may return null, for example when the SIM does not expose a number. A null is
	  * stored as is, and getCustomerInfo then leaves out the matching phid or uid pair.
	  */
	 public void setDeviceInfo (Activity thisActivity) {

		SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		String uid = null, phoneNumber = null;

		//get android-specific info
		
		//first the phone's number
		TelephonyManager mTM  = (TelephonyManager) thisActivity.getSystemService(Context.TELEPHONY_SERVICE);
		phoneNumber = mTM.getLine1Number();
        
		//now, get the device id
		uid = mTM.getDeviceId();
		
		editor.putString("PhoneID", phoneNumber);
		editor.putString("DeviceID", uid);
		editor.commit();   
	}
	
    /** Read the stored searches
     * @return ArrayList<String>
     */
 	public ArrayList<String> getSearches (Activity thisActivity) {
 		
 		// Entries are stored under Searches0, Searches1 and so on, with SearchesCount giving how
 		// many to read. Keys past the count are never read, so leftover entries from a longer
 		// earlier list stay hidden.
 		ArrayList<String> data = new ArrayList<String>();
 		String temp;
 		
 		//get searches stored locally
 		SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
    	int length = settings.getInt("SearchesCount", 0);
    	
    	for(int i = 0; i < length; i++) {
    		temp = settings.getString("Searches"+i, null);
    		if(temp != null) {
    			data.add(temp);
    		}
    	}
		
 		return data;
 	}
 	
 	public void setSearches (Activity thisActivity,  ArrayList<String> data) {
 		
 		// A null or empty list returns without writing anything, so the previously stored searches
 		// stay in place; this method cannot clear them.
 		if(data != null && data.size() >= 1) {
 			SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
 			SharedPreferences.Editor editor = settings.edit();
 	    	
 	    	//store sorted searches, skipping null entries
 			Collections.sort(data);
 			int num=0, length=data.size();
 	    	String temp;
 	    	for(int i = 0; i < length; i++) {
 	    		temp = data.get(i);
 	    		if(temp != null){
 	    			// num counts only the entries actually written. Skipping a null therefore
 	    			// leaves no gap in the key numbering; for example, ["b", null, "a"] sorted
 	    			// gives keys Searches0 and Searches1 and a count of 2.
 	    			editor.putString("Searches"+num, temp);
 	    			num++;
 	    		}
 	    	}
 	    	editor.putInt("SearchesCount", num);
 	    	editor.commit();
    	}
 	}
	
    /** Read the stored addresses
     * @return ArrayList<String>
     */
 	public ArrayList<String> getAddresses (Activity thisActivity) {
 		
 		// Same numbered-key layout as getSearches, using Addresses0.. and AddressesCount, and it
 		// likewise skips any index whose key is missing.
 		ArrayList<String> data = new ArrayList<String>();
 		String temp;
 		
 		//get Addresses stored locally
 		SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
    	int length = settings.getInt("AddressesCount", 0);
    	
    	for(int i = 0; i < length; i++) {
    		temp = settings.getString("Addresses"+i, null);
    		if(temp != null) {
    			data.add(temp);
    		}
    	}
		
 		return data;
 	}
 	
 	public void setAddresses (Activity thisActivity,  ArrayList<String> data) {
 		
 		if(data != null && data.size() >= 1) {
 			SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
 			SharedPreferences.Editor editor = settings.edit();
 	    	
 	    	//store sorted addresses, skipping null entries and the option texts
 			Collections.sort(data);
 			int num=0, length=data.size();
 	    	String temp;
 	    	// These two resource strings are the option texts for the current position and for
 	    	// picking on a map. They are compared by equality and never saved, so stored addresses
 	    	// hold only real entries.
 	    	String currText = thisActivity.getResources().getString(R.string.currpostext);
 	    	String mapText = thisActivity.getResources().getString(R.string.mapoptiontext);
 	    	for(int i = 0; i < length; i++) {
 	    		temp = data.get(i);
 	    		if(temp != null && !temp.equals(currText) 
 	    				&& !temp.equals(mapText)){
 	    			editor.putString("Addresses"+num, temp);
 	    			num++;
 	    		}
 	    	}
 	    	editor.putInt("AddressesCount", num);
 	    	editor.commit();
    	}
 	}
	
    public ArrayList<String> getCustomerInfo(Activity thisActivity) {
        	
    	// The list alternates key then value. getURLParams reads it in pairs, so every add of a
    	// key must be followed by exactly one add of its value, or every later pair shifts. The
    	// fixed order is cid, optional sid, phid and uid, then lat, lng, gps, lu and ext.
    	ArrayList<String> data = new ArrayList<String>();
    	
    	//get SharedPreferences stored locally
    	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
    	
    	//customer nickname
    	data.add("cid");
    	// Nickname may be null here. getURLParams drops any pair whose key or value is null, so a
    	// missing nickname leaves out the cid pair.
    	data.add(settings.getString("Nickname", null));
    	    	
    	//send sessionID if available
    	String sessionID = settings.getString("SessionID", null);
    	if(sessionID != null) {
    		data.add("sid");
    		data.add(settings.getString("SessionID", null));    		
    	}
    	//also send phone ID if available
    	String phoneID = settings.getString("PhoneID", null);
    	if(phoneID != null) {    		
        	data.add("phid");
        	data.add(phoneID);
    	}
    	//also send unique user ID if available
    	String uniqueID = settings.getString("DeviceID", null);
    	if(uniqueID != null) {
    		data.add("uid");
    		data.add(uniqueID);    		
    	}
    	
    	//get and include current lat and lng
    	data.add("lat");
    	data.add(settings.getInt("Lat", -99999999)+"");
    	data.add("lng");
    	data.add(settings.getInt("Lng", -99999999)+"");
    	boolean fromThisGPS = settings.getBoolean("FromGPS", false);
    	// GPS and network fixes are both reported as gps=true; only a map-picked or unset location
    	// gives false.
    	if(!fromThisGPS) {
    		fromThisGPS = settings.getBoolean("FromNetwork", false);
    	}
    	data.add("gps");
    	data.add(String.valueOf(fromThisGPS));
    	
    	//include length unit
    	data.add("lu");
    	data.add(settings.getString("LengthUnit", null));
    	
    	//add extended data from Android system
    	data.add("ext");
    	// getUserAgent caches its string in preferences, so this pair costs only a preference read
    	// after the first call.
    	data.add(getUserAgent(thisActivity));
		
    	return data;
    	
	}
    

    /**
     * The string is built once and saved under UserAgent. Later calls return the saved value even
     * if the locale or OS version has changed since. For an OS release "4.0", locale en_US and
     * device name "x", the result is "Android: 4.0; en-us; x; ".
     */
    public String getUserAgent(Activity thisActivity) {
    	
    	//initialize
    	StringBuffer arg = null;
    	String userAgent = null;
    	
    	SharedPreferences settings = thisActivity.getSharedPreferences(PREFS_NAME, 0);
    	//try to get already-created value
    	userAgent = settings.getString("UserAgent", null);
    	//if no value, generate it
    	if(userAgent == null) {
    		arg = new StringBuffer();
        
    		//start with android
    		arg.append("Android: ");
        
    		//append android version number
    		String version = Build.VERSION.RELEASE;
    		// An empty release string is replaced with "1.0", so the version slot is never blank.
    		if (version.length() > 0) {
    			arg.append(version);
    		} else {
    			//default to "1.0"
    			arg.append("1.0");
    		}
        
    		arg.append("; ");
        
    		//append locale
    		Locale l = Locale.getDefault();
    		String language = l.getLanguage();
    		String country = null;
    		if (language != null) {
    			arg.append(language.toLowerCase());
    			// Country is appended only when language is non-null, and it is lowercased like
    			// the language, giving forms such as "en-us".
    			country = l.getCountry();
    			if (country != null) {
    				arg.append("-");
    				arg.append(country.toLowerCase());
    			}
    		} else {
    			arg.append("en");
    		}
        
    		//append device name if it exists
    		String device = Build.DEVICE;
    		// When the device name is empty, nothing follows the locale, so the string then ends
    		// without the trailing "; ".
    		if(device.length() > 0) {
    			arg.append("; ");
    			arg.append(device);
    			arg.append("; ");
    		}
        
    		userAgent = arg.toString();        
    		//store the new value
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putString("UserAgent", userAgent);
    		editor.commit();
    	}

    	return userAgent;
    }
    
    /**
     * Turns [k1, v1, k2, v2, ...] into "k1=v1&k2=v2", URL-encoding both sides as UTF-8. For
     * example, [a, 1, b, 2] gives numParamsMinus2 = 2, so the loop handles index 0 and emits
     * "a=1&", then the tail handles indexes 2 and 3 and emits "b=2", for "a=1&b=2". A null list
     * gives "".
     */
    public String getURLParams(ArrayList<String> params) {
    	
    	if(params == null) {
    		return "";
    	}
    	
    	String key = null, value = null;
    	if(params != null && params.size() >= 1) {
    		
    		StringBuffer temp = new StringBuffer();   
    		int numParams = params.size(); 
    		int numParamsMinus2 = numParams-2;
    		//if there are multiple parameters, separate them with "&"
  		    for(int i = 0; i < numParamsMinus2; i=i+2) {
  		    	key = params.get(i);
  		    	value = params.get(i+1);
  		    	// A pair with a null key or null value is left out entirely rather than written as
  		    	// "key=".
  		    	if(key != null && value != null) {
  		    		try {
  		    			key = URLEncoder.encode(key,"UTF-8");
  		    			value = URLEncoder.encode(value, "UTF-8");
  		    			temp.append(key+"="+value+"&");
					} catch (UnsupportedEncodingException e) {
						// UTF-8 support is required on every Java platform, so this fallback only
						// appends the raw, unencoded pair.
						temp.append(key+"="+value+"&");
					}
  		    	}
  		    }
  		    //no ending "&"
  		    key = params.get(numParamsMinus2);
  		    value = params.get(numParamsMinus2+1);
  		    if(key != null && value != null) {
  		    	try {
  		    		key = URLEncoder.encode(key, "UTF-8");
	    			value = URLEncoder.encode(value, "UTF-8");
	    			temp.append(key+"="+value);
				} catch (UnsupportedEncodingException e) {
					temp.append(key+"="+value);
				}
  		    }
  		    
    		return temp.toString();
    	}
    	return "";
    }
		
	/**
	 * Maps a fully qualified activity class name to the text for a back button. Names outside the
	 * five listed ones, and null, give null.
	 */
	public String getBackButtonLabel (String backButtonActivity) {
		
		String backButtonLabel = null;
		
		if(backButtonActivity != null) {
			if(backButtonActivity.equals("com.ixsano.TourStop")) {
				backButtonLabel = "Tour Stop";
			} else if(backButtonActivity.equals("com.ixsano.CustomTour")) {
				backButtonLabel = "Custom Tour";
			} else if(backButtonActivity.equals("com.ixsano.Tour")) {
				backButtonLabel = "Tour";
			} else if(backButtonActivity.equals("com.ixsano.TourStops")) {
				backButtonLabel = "Tour Stops";
			} else if(backButtonActivity.equals("com.ixsano.Explore")) {
				backButtonLabel = "Explore";
			}
		}
		
		return backButtonLabel;
	}
    
	/**
	 * Clearing first means repeated calls, for example on each menu preparation, replace the items
	 * instead of adding a second copy. Which resource is used depends only on the stored
	 * CustomerID being negative.
	 */
	public void populateMenu(Activity thisActivity, Menu menu)
	{
		//first clear the menu
		menu.clear();
		
		//if no customerID, show the login
		if(getCustomerID(thisActivity)<0)
		{
			MenuInflater inflater = thisActivity.getMenuInflater();
			inflater.inflate(R.menu.login, menu);
		}
		else //otherwise show the logout option
		{
			MenuInflater inflater = thisActivity.getMenuInflater();
			inflater.inflate(R.menu.logout, menu);
		}
	}
	
	public void performMenuOptions(Activity thisActivity, Menu menu, MenuItem item)
	{
		// Each known item id opens its screen through that class's static show method; any other
		// id is ignored, so the caller can handle its own ids.
		switch (item.getItemId()) {
		case R.id.menu_explore_info:
			Explore.show(thisActivity);
			break;
		case R.id.menu_search_info:
			GetSearch.show(thisActivity);
			break;
		case R.id.menu_account_info:
			Account.show(thisActivity);
			break;
		case R.id.menu_upload_info:
			GetVideoFile.show(thisActivity);
			break;
		case R.id.menu_settings_info:
            MyPrefs.show(thisActivity);
			break;
		case R.id.menu_login_info:
			LoginCall.show(thisActivity);
			break;
		case R.id.menu_logout_info:
			LogoutPage.show(thisActivity);
			break;
		default:		
			break;
		}
		
	}
	
	 public void go2Browser(Activity parentActivity, String URLString) {
 		
 		// The target URL travels in the "URLString" extra, which GetBrowser is expected to read.
 		Intent i = new Intent(parentActivity, GetBrowser.class);
         //pass the URL to open
 		i.putExtra("URLString", URLString);
         parentActivity.startActivity(i);
 	}
 	
 	public void go2NextActivity(Activity thisActivity, String nextActivity) {
 		
 		try {
 			// The activity class is resolved by its fully qualified name at runtime. The current
 			// activity is finished only after the new one has been started, so nothing is finished
 			// if the lookup fails.
 			Intent i = new Intent(thisActivity, Class.forName(nextActivity));
 		    thisActivity.startActivity(i);
 		    //finish current activity
 		    thisActivity.finish();
 		} catch (ClassNotFoundException e) {
			// On a bad class name, the failure is reported to the server and then the user sees a
			// dialog whose OK finishes the current activity, since finishParentOption is true.
			reportError2Ixsano(thisActivity, "Unable to go to activity = "+nextActivity+
	    			" in Android:Globabl.go2NextActivity");
 			showProblem(thisActivity, thisActivity.getString(R.string.data_error_message), true);
		}
 	}
 	
 	public void showShortToast(Activity thisActivity, int messageID) {
 		
        //show message
 		Toast thisMessage = Toast.makeText(thisActivity, messageID, Toast.LENGTH_SHORT);
 		thisMessage.show();
 	}
 	
 	 public void showShortToastCenter(Activity thisActivity, int messageID, int icon) {
     	
         LayoutInflater inflater = thisActivity.getLayoutInflater();
         // The root view is looked up in the current activity only to give the inflated layout its
         // parameters; the layout must contain the image and text ids used below.
         View layout = inflater.inflate(R.layout.toast_layout,
                        (ViewGroup) thisActivity.findViewById(R.id.toast_layout_root));

         ImageView image = (ImageView) layout.findViewById(R.id.image);
         image.setImageResource(icon);

         TextView text = (TextView) layout.findViewById(R.id.text);
         text.setText(messageID);

         // The application context is used for the Toast itself, while the view was inflated
         // through the activity.
         Toast toast = new Toast(thisActivity.getApplicationContext());
         toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
         toast.setDuration(Toast.LENGTH_SHORT);
         toast.setView(layout);
         toast.show();
         
     }
 
 	public void showLongToast(Activity thisActivity, int messageID) {
 		
        //show message
 		Toast thisMessage = Toast.makeText(thisActivity, messageID, Toast.LENGTH_LONG);
 		thisMessage.show();
 	}
	
	 public void showProblem(Activity currContext, String problemMessage, boolean finishParentOption) {
		 
		 final Activity thisActivity = currContext;
		 
		 // A dialog with only an OK button. With finishParentOption false, OK simply dismisses it.
		 AlertDialog.Builder builder = new AlertDialog.Builder(currContext);
		 builder.setMessage(problemMessage);
		 
		 //just show "OK", if not finishing the parent activity
		 builder.setPositiveButton("OK", null);
		 
		 //if need to finish the parent activity, then set listener
		 if(finishParentOption) {
			 // A second setPositiveButton replaces the plain OK set above, so OK now sets
			 // RESULT_OK for the calling activity and finishes the activity that showed the
			 // dialog.
			 builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	//return okay
		            	thisActivity.setResult(Activity.RESULT_OK);
		            	//then finish the parent activity
		            	thisActivity.finish();
		            }
		        });
		 }
		 
		 builder.show();
	 }
	
	 /**
	  * Shows the permission prompt unless the stored access preference is exactly "always", in
	  * which case it goes straight to Ixsano.show. Each button either opens the map picker or
	  * calls Ixsano.show with the same forwarded arguments, then finishes the current activity
	  * when finishCurrActivity is true.
	  */
	 public void showCurrLocAccess(Activity currContext, final String callingActivityName, boolean finishCurrActivity,
				int backStage, String backActivityName, int tourStopID, int customTourID, int tourID) {
			 
			 // These parameters are copied into final locals because the anonymous click listeners
			 // below can only capture final variables.
			 final Activity thisActivity = currContext;
			 final int displayType = backStage;
			 final String backActivity = backActivityName;
			 final int tsID = tourStopID;
			 final int ctID = customTourID;
			 final int tID = tourID;
			 final boolean exitOK = finishCurrActivity;
			 //get current location access state
			 String currLocAccess = getPrefCurrLocAccess(thisActivity);
			 
			 if(currLocAccess == null || !currLocAccess.equals("always")) {
				 
				 AlertDialog.Builder builder = new AlertDialog.Builder(currContext);
				 
				 builder.setMessage("Ixsano would like to use your current location");
				 
				 builder.setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							//let the user pick the location on a map instead
							dialog.cancel();
							// Declining location access opens GetLatLngFromMap with null as its
							// second argument and the same forwarded values as the other buttons.
							GetLatLngFromMap.show(thisActivity,null,callingActivityName, 
									displayType, backActivity, tsID, ctID, tID);
							if(exitOK) {
				    			thisActivity.finish();
				    		}
						}
				 });
				 
				 builder.setNeutralButton("Always Allow", new DialogInterface.OnClickListener() {
					 	public void onClick(DialogInterface dialog, int whichButton) {
					 		//allow access to current location services always
					 		dialog.cancel();
					 		//store this preference locally
					 		setPrefCurrLocAccess(thisActivity, "always");
					 		//also send this preference to the server
					 		String thisNickname = getNickname(thisActivity);
					 		// The choice is sent to the server only when a nickname is stored; the
					 		// local preference is saved either way, so later calls skip this
					 		// dialog.
					 		if(thisNickname != null) {
					 			SendCurrLocAccess2Ixsano scla = new SendCurrLocAccess2Ixsano(thisActivity);
					 			scla.start();
					 		}
					 		Ixsano.show(thisActivity,callingActivityName,displayType, backActivity, tsID, ctID, tID);
					 		if(exitOK) {
				    			thisActivity.finish();
				    		}
					 	}
				 });
				 
				 builder.setPositiveButton("OK", null);
				 
				 // This listener replaces the plain OK set just above. It allows location use this
				 // time only and leaves the stored preference untouched, so the prompt appears
				 // again on the next call.
				 builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					 	public void onClick(DialogInterface dialog, int whichButton) {
					 		//allow access to current location services this once
					 		dialog.cancel();
					 		Ixsano.show(thisActivity,callingActivityName,displayType, backActivity, tsID, ctID, tID);
					 		if(exitOK) {
					 			thisActivity.finish();
					 		}
					 	}
				 });
				 builder.show();
			 } else {
				 Ixsano.show(thisActivity,callingActivityName,displayType, backActivity, tsID, ctID, tID);
				 if(exitOK) thisActivity.finish();
			 }
		 }
	
	 /**
	  * Only the login fields are reset. CustomerID -1 makes populateMenu show the login menu
	  * again, while location, device identifiers, searches and settings are kept.
	  */
	 public void logout(Activity currContext, Menu menu) {
	    	
	    	SharedPreferences settings = currContext.getSharedPreferences(PREFS_NAME, 0);
	    	SharedPreferences.Editor editor = settings.edit();
	    	
	    	editor.putInt("CustomerID", -1);
	    	editor.putString("Nickname", null);
	    	editor.putString("SessionID", null);
	    	editor.commit();
	    	
	}
	
	 public boolean deleteDir(Context currContext, String dirName) {
    	
    	// getDir returns the app-private directory with this name and creates it if it does not
    	// exist, so the path is valid even for a name never used before.
    	File dir = currContext.getDir(dirName, Context.MODE_PRIVATE);
    	String dirpath = dir.getAbsolutePath();

         // delete all files in the Dir
         if(dir.isDirectory()) {
             String[] children = dir.list();
             for(int i=0; i<children.length; i++) {
                 // Only the direct children are deleted, and each delete result is ignored. A
                 // child that is itself a non-empty directory stays, and then the final delete of
                 // the parent returns false.
                 new File(dirpath, children[i]).delete();
             }
         }
         
         //delete Dir itself
         return dir.delete();
     }
	
		
	 public boolean alreadyDownloaded(Context currContext, String dirName, String fileName) {
	    	
	    	boolean fileExists = false;
	    	File dir = null;
	    	if(dirName != null) {
	    		dir = currContext.getDir(dirName, Context.MODE_PRIVATE);
	    	}
	    	String dirpath = dir.getAbsolutePath();

	    	// check whether a file with the same name has already been saved
	    	//to the directory
	    	String children[] = null;
	    	// Only the top level of the directory is scanned, and matching is by exact,
	    	// case-sensitive file name.
	    	children = dir.list();
	    	if(children != null) {
	    		for(int i=0, length=children.length; i<length; i++) {
	    			if(children[i].equals(fileName)) {
	    				fileExists = true;
	    				break;
	    			}
	    		}
	    	}
	    	return fileExists;
	}
	 
	 public String getStoredImageFileName(String fullImageString) {
		 
		 String storedImage = null;
		 
		 // The stored name is the part after the last slash. For "a/img/42/display.jpg", lastSlash
		 // is 8 and the name is "display.jpg".
		 int lastSlash = fullImageString.lastIndexOf("/");
		 if(lastSlash < 1) {
			 lastSlash = 1;
		 }
		  //get image file name after last slash
		 storedImage = fullImageString.substring(lastSlash+1);
		 
		 //if this a display.jpg image, then need to prepend the folder name to storedImage name
		 if(storedImage != null && storedImage.equals("display.jpg")) {
			 // For a generic "display.jpg", the parent folder name is added in front so images
			 // from different folders get distinct stored names. In the example above, the search
			 // from index 7 finds the slash at 5, the folder is "42", and the result is
			 // "42display.jpg".
			 int next2LastSlash = fullImageString.lastIndexOf("/", lastSlash-1);
			 String tID = fullImageString.substring(next2LastSlash+1, lastSlash);
			 //then add name of folder
			 if(tID != null) {
				 storedImage = tID+storedImage;
			 }
		 }
		 return storedImage;
	 }
	 
	 // ************************ Problem Notification Routines  ****************
	 public void reportError2Ixsano(Activity currContext, String errorMsg) {
		 
		 //only report if there is an errorMsg
		 if(errorMsg != null) {
			 
			 // The error text is sent as an extra "error" pair after the usual customer info.
			 String errorURL = "https://www.tourapp.example/app/ErrorMobileapp";
						        
			 //add param and value pair
			 ArrayList<String> al = getCustomerInfo(currContext);
			 al.add("error");
			 al.add(errorMsg);
			 SendData2Ixsano sd2g = new SendData2Ixsano(errorURL, al);
			 sd2g.start();
		 }
		 
	 }
	 
	// ************************ Click-to-Call Routine  ****************
	 public void reportClick2Call(Activity currContext, String pagename, int bpID) {
			 
		 String URL = "https://www.tourapp.example/app/RecordClick2Call";
					        
		 //add param and value pair
		 ArrayList<String> al = getCustomerInfo(currContext);
		 // The page pair is added only for a non-null name, and bpid only for a positive id, so
		 // zero and negative ids are never sent.
		 if(pagename != null) {
			 al.add("page");
			 al.add(pagename);
		 } 
		 if(bpID > 0) {
			 al.add("bpid");
			 al.add(bpID+"");
		 }
		 SendData2Ixsano sd2g = new SendData2Ixsano(URL, al);
		 sd2g.start();

	}
	 
	// ************************ Ad Clicked Routine  ****************
	 public void reportAdClicked(Activity currContext, String pagename, int page_position, 
			 																int ad_position, int adID) {
		 
		 //only do the clicked if the adID is found
		 if(adID >= 0) {
			 
			 String URL = "https://www.tourapp.example/app/AdClickMobileApp";
						        
			 //add param and value pair
			 ArrayList<String> al = getCustomerInfo(currContext);
			 al.add("page");
			 al.add(pagename);
			 al.add("ppid");
			 al.add(page_position+"");
			 al.add("aoid");
			 al.add(ad_position+"");
			 al.add("adid");
			 al.add(adID+"");
			 SendData2Ixsano sd2g = new SendData2Ixsano(URL, al);
			 sd2g.start();
		 }
	}
	 
	// ************************ Ad Visible Routine  ****************
	 public void reportAdVisible(Activity currContext, String pagename, int page_position, 
			 													int ad_position, int adID) {
		 //only report if the adID is found
		 if(adID >= 0) {
			
			 String URL = "https://www.tourapp.example/app/AdVisibleMobileApp";
			        
			 //add param and value pair
			 ArrayList<String> al = getCustomerInfo(currContext);
			 // Unlike reportClick2Call, the page pair is always added here. A null pagename still
			 // adds the key with a null value, which getURLParams would drop as an incomplete
			 // pair.
			 al.add("page");
			 al.add(pagename);
			 al.add("ppid");
			 al.add(page_position+"");
			 al.add("aoid");
			 al.add(ad_position+"");
			 al.add("adid");
			 al.add(adID+"");
			 SendData2Ixsano sd2g = new SendData2Ixsano(URL, al);
			 sd2g.start();
		 }
	}
	
	 	/**
	 	 * Performs a GET and returns the whole body as a String, or null when the argument is null
	 	 * or any IOException occurs, including a malformed URL, a timeout or an HTTP error status.
	 	 */
	 	public String getDataFromIxsano(String viewString) {
    	
    	//if the url string is null, return null immediately to avoid unnecessary processing
    	if(viewString == null) {
    		return null;
    	}
    	
    	String str = null;
    	InputStream is = null;
    	
    	try {
    		URL url = new URL(viewString);
    		
			URLConnection urlConn = url.openConnection();
	        // Both the connect and read limits use TIME_OUT of 30000 ms, so a stalled server
	        // blocks the calling thread for at most that long per phase; callers should not run
	        // this on the UI thread.
	        urlConn.setConnectTimeout(TIME_OUT);
	        urlConn.setReadTimeout(TIME_OUT);
	        
	        urlConn.setRequestProperty("User-Agent", "IxsanoAndroid");
	        urlConn.connect();
            is = urlConn.getInputStream();
            
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // The body is copied in 1024-byte chunks until read returns -1, so the response length
            // need not be known in advance.
            byte[] b = new byte[1024];
            int count;
            while((count= is.read(b)) != -1)
            bo.write(b, 0, count);
            bo.flush();
            bo.close();
            is.close();
            // The String(byte[]) constructor decodes with the platform default charset, not a
            // charset taken from the response headers.
            str = new String(bo.toByteArray());
            
		} catch (IOException e) {
			
		} finally {
			try {
				// The stream may already have been closed in the try block; closing it again here
				// is harmless and covers the paths where an exception came first.
				if (is != null) is.close();
			} catch (IOException e) {
			}
		}
		
		return str;
        
	}
	private static final String TAG = "Global";
	/**
	 * In milliseconds, used for both the connect and read timeouts in getDataFromIxsano.
	 */
	private static final int TIME_OUT = 30000;
	private static final int CHECK_CONN_TIMEOUT = 5000;
	/**
	 * Every getter and setter in this class opens this one file with mode 0, which is
	 * MODE_PRIVATE, so all keys share a single namespace and must not collide.
	 */
	private static final String PREFS_NAME = "IxsanoPrefsFile";

}
