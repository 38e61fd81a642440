/*
 * Shows one web page in a WebView, with the URL carried in from the caller or restored after
 * recreation. show() puts the URL into an intent extra, and onCreate reads it back through
 * initialize(). When the URL is missing or empty, onCreate reports a data error through Global and
 * sets no layout. Otherwise it starts cc and has a helper thread post the page load to the UI
 * thread. onSaveInstanceState keeps the URL so a recreated activity loads the same page, and
 * onDestroy interrupts both threads.
 */
package com.ixsano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

public class GetBrowser extends Activity {
	private static final String TAG = "GetBrowser";
	/**
	 * Bundle key for the URL that onSaveInstanceState writes and initialize() reads back after
	 * recreation.
	 */
	private static final String STATE_URL = "com.ixsano.getbrowser.state_url";
	/**
	 * Intent extra key that show() writes and initialize() reads, so both must keep the same
	 * string.
	 */
	private static final String EXTRA_URL = "URLString";
	WebView browser;
	Menu thisMenu = null;
	Global myGlobal = new Global();
	private CheckConn cc = null;
	String url = null;
	Activity thisActivity = null;
	Thread t = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisActivity = this;
		// If this fails, no content view is set and nothing is loaded, so browser stays null.
		if (!initialize(savedInstanceState)) {
			myGlobal.showProblem(thisActivity, getResources().getString(R.string.data_error_message),false);
		} else {
			setContentView(R.layout.browser);
			if (cc != null) cc.interrupt();
		    cc = new CheckConn(thisActivity,true,TAG);
			cc.start();
			// browser must be assigned before t starts, because the posted Runnable reads it.
			browser = (WebView)findViewById(R.id.webkit);
			t = new Thread() {
				public void run(){	
					// WebView takes calls on the UI thread only
					thisActivity.runOnUiThread(new Runnable() {
						public void run() {
							browser.loadUrl(url);
						}
					});
					}
				};
				t.start();
			}
		}
	
	private boolean initialize(Bundle savedInstanceState) {
		if (savedInstanceState != null) {   // if savedInstanceState exists, use that data to re-establish values
			url = savedInstanceState.getString(STATE_URL);
		} else {  // if there is no savedInstanceState, use the parameters sent to establish values 
			Bundle extras = getIntent().getExtras();  // get data passed to this activity
			if (extras != null) {
				url = (extras.containsKey(EXTRA_URL) ? extras.getString(EXTRA_URL) : null);   
			}
		}
		// An empty string counts as missing, so "" gives false, just as a null URL does.
		return (url != null && url.length() > 0);
	}

	static void show(Activity context, String URLString) {
		Intent intent = new Intent(context,GetBrowser.class);   // create the intent
		intent.putExtra(EXTRA_URL, URLString);
		context.startActivity(intent);
	}

    @Override
	public void onDestroy() {
		super.onDestroy();
		// Each thread is interrupted only while it is still alive, and a null thread is skipped.
		if (cc != null && cc.isAlive()) cc.interrupt(); 
		if (t != null && t.isAlive()) t.interrupt();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_URL,url);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		myGlobal.populateMenu(this, menu);
		// The menu is kept so onMenuItemSelected can pass it to performMenuOptions.
		thisMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override   // rebuilds the menu options each time the menu is shown
	public boolean onPrepareOptionsMenu(Menu menu)  {
		myGlobal.populateMenu(this, menu);
		return super.onPrepareOptionsMenu(menu);		
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		myGlobal.performMenuOptions(this, thisMenu, item);
		return super.onMenuItemSelected(featureId, item);
	}
}
