/*
 * Collects a search term and an address, offering remembered entries plus current-location and map
 * choices as dropdown suggestions, and keeps them in preferences through Global. onCreate reads
 * the start state from a saved bundle or the intent extras, loads the remembered lists, builds the
 * form and starts a CheckConn thread. On Go the search is stored first; a typed address that
 * differs, ignoring case, from the stored one is sent to GetIxsanoData as an encoded URL, and
 * onActivityResult stores the returned coordinates before the screen closes. The searches and
 * addresses lists are shared by all handlers and written back to preferences on pause.
 */
package com.ixsano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for entering a search term and an address. A changed typed address is geocoded through
 * GetIxsanoData before the screen closes.
 */
public class GetSearch extends Activity {

	/**
	 * Scale for storing coordinates as integers: onActivityResult multiplies and casts, so a Lat
	 * of 1.5 becomes 1500000.
	 */
	public static final int MILLION = 1000000;
	
	/**
	 * Intent extra keys, read in initialize on a fresh start; each matching STATE_ key holds the
	 * same value in a saved bundle after a restart.
	 */
	private static final String EXTRA_ADDRESS = "Address";
	private static final String STATE_ADDRESS = "state_address";
	private static final String EXTRA_SEARCH = "Search";
	private static final String STATE_SEARCH = "state_search";
	private static final String EXTRA_NEXTACTIVITY = "NextActivity";
	private static final String STATE_NEXTACTIVITY = "state_nextactivity";
	private static final String EXTRA_DISPLAYTYPE = "DisplayType";
	private static final String STATE_DISPLAYTYPE = "state_displaytype";
	private static final String EXTRA_ERRMSG = "ErrorMessage";
	private static final String STATE_ERRMSG = "state_errormessage";
	
	private AutoCompleteTextView search = null;
	private AutoCompleteTextView address = null;
	private TextView error = null;
	private String thisErrorMsg = null;

	/**
	 * Single Global instance used for every preference read and write on this screen.
	 */
	Global myGlobal = new Global();
	private CheckConn cc = null;

	Menu thisMenu = null;
	Activity thisActivity = null;
	/**
	 * Passed on to the next screen; exitGetSearch itself acts only on "TourStops".
	 */
	String nextActivity = null;
	/**
	 * -1 means not given; onSaveInstanceState leaves it out then.
	 */
	int displayType = -1;
	
	/**
	 * Remembered entries from preferences; the clear, current-location and map options are
	 * inserted at the front, so the dropdowns show them first.
	 */
	private ArrayList<String> searches = null;
	private ArrayList<String> addresses = null;
	
	/**
	 * Values from the saved bundle or extras; setupScreen applies them last, so they replace the
	 * text loaded from preferences.
	 */
	String mySearch = null;
	String myAddress = null;

	GeoAdapter<String> searchadapter = null;
	GeoAdapter<String> addressadapter = null;
	
	Button goButton = null;
	Button cancelButton = null;

	ImageView geogadname = null;
	TextView header_label = null;
	
	/**
	 * Set when the address box is prefilled with the current-location text; a pick from the
	 * dropdown resets it.
	 */
	boolean clearAddressTextOnFirstClick = false;

	private static final String TAG = "GetSearch";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisActivity = this;
		// initialize must come before setupScreen, which applies the restored error, search and
		// address.
		initialize(savedInstanceState);

		searches = myGlobal.getSearches(thisActivity);
		addresses = myGlobal.getAddresses(thisActivity);

		setupScreen();
		
		// Stops an earlier checker before starting a new one; onDestroy interrupts the last one.
		if (cc != null) cc.interrupt();
		cc = new CheckConn(thisActivity, true, "GetSearch");
		cc.start();
	}

	private void setupScreen() {
		setContentView(R.layout.search);

		geogadname = (ImageView) findViewById(R.id.geogadname);
		// Tapping the logo opens Explore and closes this screen without storing anything.
		geogadname.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Explore.show(thisActivity);
				finish();
			}
		});
		
		header_label = (TextView) findViewById(R.id.header_label);
		header_label.setText("Search");
		header_label.setVisibility(View.VISIBLE);
		
		Button header_right_button = (Button) findViewById(R.id.header_right_button);
		header_right_button.setVisibility(View.GONE);
		
		// The form starts visible; showWait swaps it for the wait block while a lookup runs.
		hideWait();
		
		String clearText = getResources().getString(R.string.clearsearchtext);
		if (searches == null) searches = new ArrayList<String>();
		// The contains check keeps repeated setups from stacking copies at index 0.
		if (!searches.contains(clearText)) searches.add(0,clearText);
		
		// The insert above means searches is never null or empty here, so the list-backed adapter
		// is always the one built.
		if (searchadapter == null && (searches == null || searches.size() < 1)) {
			searchadapter = new GeoAdapter<String>(thisActivity, android.R.layout.simple_dropdown_item_1line);
		} else {
			searchadapter = new GeoAdapter<String>(thisActivity, android.R.layout.simple_dropdown_item_1line, searches);
		}
		search = (AutoCompleteTextView) findViewById(R.id.search);
		search.setAdapter(searchadapter);
		search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				handleAutoCompleteClickSearches(position);
			}
		});
		
		// Shown first; mySearch from extras or state may replace it at the end of this method.
		String currSearch = myGlobal.getSearch(thisActivity);
		if (currSearch != null) search.setText(currSearch);
		
        // Must run before the address adapter is built so the adapter receives the added options.
        addCurrentLocAndMapOption();
		
		if (addressadapter == null && (addresses == null || addresses.size() < 1)) {
			addressadapter = new GeoAdapter<String>(thisActivity, android.R.layout.simple_dropdown_item_1line);
		} else {
			addressadapter = new GeoAdapter<String>(thisActivity, android.R.layout.simple_dropdown_item_1line, addresses);
		}
		address = (AutoCompleteTextView) findViewById(R.id.address);
		address.setAdapter(addressadapter);
		address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// Turns off select-all on focus once the user has picked from the list.
				address.setSelectAllOnFocus(false);
				if (clearAddressTextOnFirstClick) {
					clearAddressTextOnFirstClick = false;
				}
				handleAutoCompleteClickAddresses(position);
			}
		});
		String currAddress = myGlobal.getAddress(thisActivity);
		if (currAddress != null) {
			// Select-all lets the user type over the stored address in one go.
			address.setText(currAddress);
			address.setSelectAllOnFocus(true);
		} else {
			// If curr address not set but GPS/Map last used, fill text box accordingly
			if (myGlobal.getFromGPS(thisActivity) || myGlobal.getFromNetwork(thisActivity) || myGlobal.getFromMap(thisActivity)) {
				// getData skips this literal text, so it never reaches the geocoder.
				address.setText("My Current Location");
				clearAddressTextOnFirstClick = true;
				address.setSelectAllOnFocus(true);
			}
		}

		error = (TextView) findViewById(R.id.map_error);
		
		goButton = (Button)findViewById(R.id.go);
		goButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Runs first so the search is saved whichever branch below follows.
				storeSearch(); // this will also set search in preferences
				
				String newAddress = address.getText().toString();
				newAddress = removeDuplicateWhitespace(newAddress);
				
				String gpsText = getResources().getString(R.string.currpostext);
				String mapText = getResources().getString(R.string.mapoptiontext);
			
				// The current-location and map entries are not addresses, so they end like an
				// empty box.
				if (newAddress.equals(gpsText) || newAddress.equals(mapText)) {
					newAddress = null;
				}
				// Text of one character or less needs no lookup; the screen just closes.
				if (newAddress != null && newAddress.length() > 1) {
					// Call geocoding API to get latlng for address
					String currAddress = myGlobal.getAddress(thisActivity);
					if (currAddress == null) {
						showWait();
						getData(newAddress); // will also set Address in preferences if found
					} else {  
						currAddress = currAddress.toLowerCase();
						// The compare ignores case, so "Main St" after a stored "main st" closes
						// without a server call.
						if (!currAddress.equals(newAddress.toLowerCase())) {
							// Address has changed from the last - need to get new lat/lng
							showWait();
							getData(newAddress); // will also set Address in preferences if found
						} else {
							// Address hasn't changed - don't need to call server
							exitGetSearch();
						}
					}
				} else {
					exitGetSearch();
				}
			}
		});

		cancelButton = (Button)findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exitGetSearch();
			}
		});
		
		// Applied last so restored or passed-in values win over the preference values set above.
		if (thisErrorMsg != null) showError(thisErrorMsg);
		if (mySearch != null) search.setText(mySearch);
		if (myAddress != null) address.setText(myAddress);
	}
	
	/**
	 * Hides the form while GetIxsanoData runs; onActivityResult calls hideWait when it returns.
	 */
	private void showWait() {
		LinearLayout wait = (LinearLayout) findViewById(R.id.wait_block);
		LinearLayout main = (LinearLayout) findViewById(R.id.main_block);
		wait.setVisibility(View.VISIBLE);
		main.setVisibility(View.GONE);
	}

	private void hideWait() {
		LinearLayout wait = (LinearLayout) findViewById(R.id.wait_block);
		LinearLayout main = (LinearLayout) findViewById(R.id.main_block);
		wait.setVisibility(View.GONE);
		main.setVisibility(View.VISIBLE);
	}

	/**
	 * Before closing, opens the tour stops list with the current displayType when the caller was
	 * TourStops.
	 */
	private void exitGetSearch() {
		if (nextActivity != null) {
			if (nextActivity.equals("TourStops")) {
				// Need to show tours list with search results
				TourStops.show(thisActivity, displayType, 1);
			}
		}
		thisActivity.finish();
	}

	/**
	 * Appends the UTF-8 form-encoded address to R.string.convertAddrURL, so "12 Main St" is sent
	 * as "12+Main+St", and starts GetIxsanoData with request code 0; the answer comes back in
	 * onActivityResult.
	 */
	private void getData(String address) {
		String urlLink = null;
		if (address != null) {
			// Remove duplicate whitespace
			String s = removeDuplicateWhitespace(address);
			if (!s.equals("My Current Location") && !s.equals("Find On Map")) {
				try {
					urlLink = new StringBuilder(getString(R.string.convertAddrURL)).append(
							URLEncoder.encode(s,"UTF-8")).toString();
							
					Intent i = new Intent(this, GetIxsanoData.class);
					i.putExtra("URLString", urlLink);
					startActivityForResult(i,0);
				} catch (UnsupportedEncodingException e) {
					showError("Error while getting data. Please try again.");
				}
			}
		}
	}

	/**
	 * A null message leaves the error view as it was.
	 */
	private void showError(String msg) {
		if (msg != null) {
			error.setText(msg);
			error.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * With network or GPS on, puts the current-location text at index 0 and the map text at index
	 * 1, otherwise only the map text at index 0; the contains checks stop repeated calls from
	 * adding copies.
	 */
	private void addCurrentLocAndMapOption() {
		// If GPS or network is available, give user current location as an address option.
		// Otherwise get latlng from map is the only option.
		GPSListener myGPSListener = new GPSListener(thisActivity);
		if (myGPSListener.getNetworkStatus() || myGPSListener.getGPSStatus()) {
			String currText = getResources().getString(R.string.currpostext);
			if (addresses == null) addresses = new ArrayList<String>();
			if (!addresses.contains(currText)) addresses.add(0,currText);
			String mapText = getResources().getString(R.string.mapoptiontext);
			if (!addresses.contains(mapText)) addresses.add(1,mapText); // put Map option second in list
		} else {
			String mapText = getResources().getString(R.string.mapoptiontext);
			if (!addresses.contains(mapText)) addresses.add(0,mapText);
		}
	}

	/**
	 * On RESULT_OK the "Data" extra is parsed as JSON with Lat and Lng, the typed address is
	 * remembered if new, and it is stored with the scaled coordinates before the screen closes. A
	 * parse failure or a non-OK result is reported through reportError2Ixsano and shown as an
	 * error, leaving the form open.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		hideWait();
		
		if (resultCode == RESULT_OK) {
			Bundle thisextras = intent.getExtras();
			String data = null;
			if (thisextras.containsKey("Data")) {
				data = thisextras.getString("Data");
			}
			if (data != null) {
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(data);
					double newLat = jsonObj.getDouble("Lat") * MILLION;
					double newLng = jsonObj.getDouble("Lng") * MILLION;
					String newAddress = address.getText().toString();
					if (newAddress != null && newAddress.length() > 1) {
						newAddress = removeDuplicateWhitespace(newAddress);
						// The case-insensitive check keeps only the first spelling of an address.
						if (newAddress != null && isUniqueAddress(newAddress)) {
							addresses.add(newAddress);
							myGlobal.setAddresses(thisActivity, addresses);
						}
					}
					// newAddress is stored here even when it was not added to the list.
					myGlobal.setLatLng(this, (int)newLat, (int)newLng, false, false, false, newAddress);
				
					exitGetSearch();
				} catch (JSONException e) {
					myGlobal.reportError2Ixsano(thisActivity,"Problem in Android.GetLatLngFromMap: JSONException is " + e.getMessage());
					showError("Error while getting data. Please try again.");
				}
			}
		} else {
			myGlobal.reportError2Ixsano(thisActivity,"Problem in Android.GetLatLngFromMap: resultCode is " + resultCode);
			showError("Error connecting to network. Please try again.");
		}
	}

	private void handleAutoCompleteClickSearches(int position) {
		// Handle clicks from auto complete box
		// Reads from the adapter, not from searches, so the position matches the list the dropdown
		// shows.
		String choice = search.getAdapter().getItem(position).toString();
		if (choice != null) {
			// Only the clear entry acts; any other pick just fills the box.
			if (choice.equals(getResources().getString(R.string.clearsearchtext))) {
				myGlobal.clearSearch(thisActivity);
				search.setText("");
			}
		}
	}

	/**
	 * The current-location and map entries leave this screen at once for the matching screen;
	 * other entries only fill the box.
	 */
	private void handleAutoCompleteClickAddresses(int position) {
		// Handle clicks from auto complete box
		String choice = address.getAdapter().getItem(position).toString();
		if (choice != null) {
			if (choice.equals(getResources().getString(R.string.currpostext))) {
				getCurrentLocation();
			} else if (choice.equals(getResources().getString(R.string.mapoptiontext))) {
				getMapLatLng();
			}
		}
	}
	
	/**
	 * Collapses each whitespace run to one space, then drops spaces before commas: "12  Main St ,
	 * Town" becomes "12 Main St, Town". Leading and trailing runs stay as a single space, since
	 * nothing trims them.
	 */
	private String removeDuplicateWhitespace(String inputStr) {
		String patternStr = "\\s+";
		String replaceStr = " ";
		String s = inputStr.replaceAll(patternStr, replaceStr);
		// Remove whitespace before a comma
		patternStr = "\\s+,";
		replaceStr = ",";
		s = s.replaceAll(patternStr, replaceStr);
		return s;
	}
	
	/**
	 * Saves the text as the current search and appends it to the remembered list when it is new;
	 * text of one character or less clears the stored search instead.
	 */
	private void storeSearch() {
		// Add new search to list of searches
		String newSearch = search.getText().toString();
		if (newSearch != null && newSearch.length() > 1) {
			// Remove duplicate whitespace
			newSearch = removeDuplicateWhitespace(newSearch);
			// Add to searches in prefs
			if (newSearch != null) {
				myGlobal.setSearch(thisActivity, newSearch);
				if (isUniqueSearch(newSearch)) {
					searches.add(newSearch);
					myGlobal.setSearches(thisActivity, searches);
				}
			}
		} else {
			myGlobal.clearSearch(thisActivity);
		}
	}
	
	/**
	 * Linear case-insensitive scan; the clear entry is in the list too, so typing that text counts
	 * as a duplicate.
	 */
	private boolean isUniqueSearch(String newSearch) {
		// Check if search is unique
		boolean isUnique = true;
		int max = searches.size();
		String s = newSearch.toLowerCase();
		for (int i = 0; i < max; i++) {
			if (s.equals(searches.get(i).toLowerCase())) {
				isUnique = false;
				break;
			}
		}
		return isUnique;
	}
	
	private boolean isUniqueAddress(String newAddress) {
		// Check if address is unique
		boolean isUnique = true;
		int max = addresses.size();
		String s = newAddress.toLowerCase();
		for (int i = 0; i < max; i++) {
			if (s.equals(addresses.get(i).toLowerCase())) {
				isUnique = false;
				break;
			}
		}
		return isUnique;
	}
	
	/**
	 * Stores the search, then hands over to Ixsano, passing nextActivity and displayType when a
	 * next screen was given, and closes.
	 */
	private void getCurrentLocation() {
		storeSearch();
		if (nextActivity == null) {
			Ixsano.show(thisActivity);
		} else {
			Ixsano.show(thisActivity, nextActivity, displayType);
		}
		thisActivity.finish();
	}

	/**
	 * Stores the search, opens GetLatLngFromMap with nextActivity and displayType, then closes.
	 */
	private void getMapLatLng() {
		storeSearch();
		GetLatLngFromMap.show(thisActivity, null, nextActivity, displayType, null, -1, -1, -1);
		thisActivity.finish();
	}

	/**
	 * A saved bundle wins over intent extras. Missing keys give null; displayType falls back to -1
	 * only on the extras path, while Bundle.getInt on a saved bundle without it yields 0.
	 */
	private void initialize(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			myAddress = savedInstanceState.getString(STATE_ADDRESS);
			mySearch = savedInstanceState.getString(STATE_SEARCH);
			nextActivity = savedInstanceState.getString(STATE_NEXTACTIVITY);
			displayType = savedInstanceState.getInt(STATE_DISPLAYTYPE);
			thisErrorMsg = savedInstanceState.getString(STATE_ERRMSG);
		} else {
			// If not, read values from extras
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				myAddress = extras.containsKey(EXTRA_ADDRESS) ? extras.getString(EXTRA_ADDRESS) : null;
				mySearch = extras.containsKey(EXTRA_SEARCH) ? extras.getString(EXTRA_SEARCH) : null;
				nextActivity = extras.containsKey(EXTRA_NEXTACTIVITY) ? extras.getString(EXTRA_NEXTACTIVITY) : null;
				displayType = extras.containsKey(EXTRA_DISPLAYTYPE) ? extras.getInt(EXTRA_DISPLAYTYPE) : -1;
				thisErrorMsg = extras.containsKey(EXTRA_ERRMSG) ? extras.getString(EXTRA_ERRMSG) : null;
			}
		}
	}

	/**
	 * Reloads both lists from preferences on each resume, so the handlers that follow work on the
	 * stored lists.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		searches = myGlobal.getSearches(thisActivity);
		addresses = myGlobal.getAddresses(thisActivity);
	}

	/**
	 * Writes both lists back, including any options inserted at the front.
	 */
	@Override
	protected void onPause() {
		myGlobal.setSearches(thisActivity, searches);
		myGlobal.setAddresses(thisActivity, addresses);
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save UI state changes to the savedInstanceState. This bundle will be
		// passed to onCreate if the process is killed and restarted.
		String newAddress = address.getText().toString();
		// Empty text and unset values are left out, so initialize reads them back as null.
		if (newAddress.length() > 0) outState.putString(STATE_ADDRESS, newAddress);
		String newSearch = search.getText().toString();
		if (newSearch.length() > 0) outState.putString(STATE_SEARCH, newSearch);
		if (thisErrorMsg != null) outState.putString(STATE_ERRMSG, thisErrorMsg);
		if (nextActivity != null) outState.putString(STATE_NEXTACTIVITY, nextActivity);
		if (displayType > -1) outState.putInt(STATE_DISPLAYTYPE, displayType);
		super.onSaveInstanceState(outState);
	}

	public void onDestroy() {
		super.onDestroy();
		// Interrupts the checker only while it is still running.
		if (cc != null && cc.isAlive()) cc.interrupt();
	}

	/**
	 * Opens the screen with no next screen and displayType -1.
	 */
	static void show(Activity context) {
		show(context, null, -1);
	}
	
	/**
	 * initialize reads these extras back.
	 */
	static void show(Activity context, String callingActivityName, int displayType) {
		Intent intent = new Intent(context, GetSearch.class);
		intent.putExtra(EXTRA_NEXTACTIVITY, callingActivityName);
		intent.putExtra(EXTRA_DISPLAYTYPE, displayType);
		context.startActivity(intent);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		myGlobal.populateMenu(this, menu);
		// Kept for performMenuOptions when an item is chosen.
		thisMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Repopulated each time the menu is about to show.
		myGlobal.populateMenu(this, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		myGlobal.performMenuOptions(this, thisMenu, item);
		return super.onMenuItemSelected(featureId, item);
	}

}
