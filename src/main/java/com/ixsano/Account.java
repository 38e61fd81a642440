/*
 * Shows the account screen for a signed-in user, with a four-entry menu and one expandable
 * Favorites group whose entries each open a further screen. On create and on every start it asks
 * Global for the nickname; a null nickname counts as signed out, so the login screen is shown and
 * this activity finishes. setupScreen inflates the layout and wires the header logo, the back
 * button and both lists. The options menu is filled by Global, and the menu from
 * onCreateOptionsMenu is kept so that item selection can pass it back to Global.
 */
package com.ixsano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Account extends Activity {
	private static final String TAG = "Account";
    private Activity thisActivity;
	private Button backButton = null;
    /**
     * Shared helper used here for the nickname check and for building and handling the options
     * menu.
     */
    private Global myGlobal = new Global();
    int thisCustID = -1;
	String thisNickname = null;
	String thisSessionID = null;
	boolean prettyScreen = false;
	boolean timerDisplay = false;
	int lat=-99999999, lng=-99999999;
	Menu thisMenu = null;
	private ExpandableListView list = null;
	private ListView mainList = null;
	private ExpandableListAdapter mAdapter;
    /**
     * The order of these labels must match the position switch in onItemClick: index 0 to 3 maps
     * to MyTS, MyCT, MyT and Uploads.
     */
    private static final String[] MENU_LABELS  =
    		new String[] { 
            "Tour Stops",
            "Custom Tours",
            "Purchased Tours",
    		"Uploads",
    };
    /**
     * Map key used for every group and child row, and the only key the expandable adapter binds to
     * a view.
     */
    private static final String NAME = "NAME";
    

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisActivity = this;
		// The login screen is told which screen sent it by the "Account" tag.
		String checkNickname = myGlobal.getNickname(thisActivity);
		if (checkNickname == null) {
			LoginCall.show(thisActivity, "Account");
			finish();
		}
		
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
		// The check is repeated on each start, which catches a nickname cleared while the activity
		// was stopped.
		String checkNickname = myGlobal.getNickname(thisActivity);
		if (checkNickname == null) {
			LoginCall.show(thisActivity, "Account");
			finish();
		}
		
		// Runs on every start, so the content view and all listeners are rebuilt each time the
		// activity becomes visible.
		setupScreen();
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		String checkNickname = myGlobal.getNickname(thisActivity);
		if (checkNickname == null) {
			onStart();
		}
	}
    private void setupScreen() {  	
    	setContentView(R.layout.account);
    	
        // Finishing after Explore opens keeps this screen off the back stack.
        ImageView geogadname = (ImageView) findViewById(R.id.geogadname);
        geogadname.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Explore.show(thisActivity);
				finish();
			}
        });

    	backButton = (Button) findViewById(R.id.header_left_button);
    	backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
    	TextView header_label = (TextView) findViewById(R.id.header_label);
    	header_label.setVisibility(View.VISIBLE);
    	header_label.setText("Account");

    	mainList = (ListView) findViewById(R.id.main_list);
   	  	// This ArrayAdapter constructor needs expand_list_item to be a single TextView, because
   	  	// each label is set directly as that view's text.
   	  	mainList.setAdapter(new ArrayAdapter<String>(thisActivity, R.layout.expand_list_item, MENU_LABELS));
        mainList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView adaptor, View arg1, int position,
					long arg3) {
				// Positions outside 0 to 3 do nothing. For example, tapping "Uploads" gives
				// position 3 and opens Uploads with the "Account" tag.
				switch (position) {
				case 0: MyTS.show(thisActivity); break;
				case 1: MyCT.show(thisActivity); break;
				case 2: MyT.show(thisActivity); break;
				case 3: Uploads.show(thisActivity,"Account"); break;
				}
			}           
        });


		// A single expandable "Favorites" group whose children open the
		// favorite tour stops, custom tours and professional tours.
		List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
		// Holds one child list per group, so index 0 holds the three Favorites children.
		List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();

		Map<String, String> curGroupMap = new HashMap<String, String>();
		groupData.add(curGroupMap);
		curGroupMap.put(NAME, "Favorites");			
		
		List<Map<String, String>> children = new ArrayList<Map<String, String>>();
		Map<String, String> curChildMap = new HashMap<String, String>();
		children.add(curChildMap);
		curChildMap.put(NAME, "Tour Stops");

		// Each child needs a fresh map, because reusing one map would overwrite NAME and leave all
		// three rows showing the last label.
		curChildMap = new HashMap<String, String>();
		children.add(curChildMap);
		curChildMap.put(NAME, "Custom Tours");

		curChildMap = new HashMap<String, String>();
		children.add(curChildMap);
		curChildMap.put(NAME, "Professional Tours");		
		childData.add(children);

    	// Group and child rows share one layout and bind NAME to text1.
    	mAdapter = new SimpleExpandableListAdapter(
			    thisActivity,
			    groupData,
			    R.layout.expand_list_item,
			    new String[] { NAME },    
			    new int[] { R.id.text1 },    
			    childData,
			    R.layout.expand_list_item,
			    new String[] { NAME},
			    new int[] { R.id.text1 }
		);
    	
        list = (ExpandableListView) findViewById(R.id.list);
        list.setAdapter(mAdapter);
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// groupPosition is not read because only one group exists, and child positions 0
				// to 2 follow the insertion order above.
				switch (childPosition) {
				case 0: MyFaveTS.show(thisActivity); break;
				case 1: MyFaveCT.show(thisActivity); break;
				case 2: MyFaveT.show(thisActivity); break;
				}
				// Returning true marks the click as handled.
				return true;
			}
        });
    }
    
	
	/**
	 * Opens this screen with an explicit intent and no extras.
	 */
	static void show (Activity context) {
		Intent intent = new Intent(context, Account.class);
		context.startActivity(intent);		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {	

    	super.onSaveInstanceState(outState);

	}

	@Override
    public void onDestroy() {
        super.onDestroy();
   	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is filled here and again in onPrepareOptionsMenu, so its items are refreshed
		// each time before it is shown.
		myGlobal.populateMenu(this, menu);
	    // Kept so that onMenuItemSelected can pass the menu to performMenuOptions.
	    thisMenu = menu;
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		myGlobal.populateMenu(this, menu);
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    myGlobal.performMenuOptions(this, thisMenu, item);
		return super.onMenuItemSelected(featureId, item);
	}
}
