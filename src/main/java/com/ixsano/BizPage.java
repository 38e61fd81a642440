/*
 * Shows one business advertisement page. It takes a positive page id from the launching intent or
 * from saved state, fetches the page's JSON text from the server on a worker thread, and posts
 * setupScreen to the UI thread through mHandler, which fills or hides each block: title, image,
 * phone, link, products, description, hours and location. The parsed JSONObject survives a
 * recreation through onRetainNonConfigurationInstance and comes back in onStart as storeddata,
 * while the raw text and the id go into the saved-instance Bundle. setupViews has to inflate the
 * layout and set mSwitcher before setupScreen runs. The image is downloaded by PhotoUserTask into
 * a private app directory and shown from there, and onDestroy stops pending work and deletes that
 * directory.
 */
package com.ixsano;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class BizPage extends Activity {
	/**
	 * Used both as the chunk size in copy and as the buffer size of the buffered streams in
	 * PhotoUserTask.
	 */
	private static final int IO_BUFFER_SIZE = 4096;
	/**
	 * Evaluates to 30000 ms, and the image download applies it to the connect phase and to the
	 * read phase separately.
	 */
	private static final int TIME_OUT = 3*10000; //Connect and read timeout in milliseconds
	
	private static final String TAG = "BizPage";  //error reporting
	/**
	 * Intent extra key under which show stores the page id and initialize reads it back.
	 */
	private static final String EXTRA_BIZ_PAGE_ID = "com.ixsano.bizpage.bizpageid";
	/**
	 * Bundle keys written by onSaveInstanceState and read by initialize, so a recreated instance
	 * keeps its page id and any JSON text it had already fetched.
	 */
	private static final String STATE_BIZ_PAGE_ID = "com.ixsano.bizpage.state_bizpageid";
	private static final String STATE_INFO = "com.ixsano.tourstops.state_infoIxsano";
	/**
	 * Directory name passed to getDir, to alreadyDownloaded and to deleteDir in onDestroy.
	 */
	private static final String dir = "bizpage";
	  
	/**
	 * Description or hours text longer than MAX_DESCR_SIZE_OFFSET is cut to MAX_DESCR_SIZE
	 * characters plus "...". A 200-character text shows 100 characters and the ellipsis, while a
	 * 140-character text is shown whole.
	 */
	private static final int MAX_DESCR_SIZE = 100; //length of truncated text
	private static final int MAX_DESCR_SIZE_OFFSET = 150; //text longer than this is truncated
	private static final int CLEAR_IMAGE_INTERVAL_MILLIS = 4000; //Interval before clearing image after clicking on it.
	/**
	 * A new Handler is made on each ad-image click, and clearImage sets this back to null once it
	 * has run.
	 */
	private Handler imageHandler; //To clear image after it is clicked on

	/**
	 * Kept so onDestroy can cancel a download that is still running.
	 */
	private UserTask<String, Void, String> 		mPhotoTask;
	/**
	 * Raw JSON text from the server. It is null until getData fills it or after onStart resets it,
	 * and it is saved in the Bundle.
	 */
	private String infoIxsano = null; //To be displayed
    /**
     * Parsed form of infoIxsano, set by setupScreen and handed over across a recreation.
     */
    private JSONObject tsInfo = null; //data retained on orientation changes
    /**
     * Object returned by getLastNonConfigurationInstance in onStart. When non-null, setupScreen
     * uses it instead of parsing infoIxsano.
     */
    private JSONObject storeddata = null;
    
	/**
	 * Set when the nickname or length unit changes and cleared at the end of setupScreen. While it
	 * is true, onRetainNonConfigurationInstance hands over null, so data built for old settings is
	 * not reused.
	 */
	private boolean isInputsChanged = false; //to check if there is a reason to get fresh data on restart
	
	//current user [settings]
	private String thisNickname = null;
	/**
	 * Snapshot of the length-unit preference, compared with the current value in onStart and
	 * onResume.
	 */
	private String thisLU = null;

	//For input
	private int bizPageID = -1; //set on initialize
	/**
	 * Read from "AdID". A positive value enables the Play button and the image click.
	 */
	private int adID = -1; //set on get data
	
	/**
	 * Shared helper for settings, menus, networking and reporting; a few methods create their own
	 * local Global instead.
	 */
	private final Global myGlobal = new Global();
	private CheckConn cc = null; //To check whether there is a data connection. Instantiated and started in onStart. start() can only be called once.

	//Menu
	Menu thisMenu = null;
	
	//DIRECTORY Definition
	private String dirpath = null;
	/**
	 * Set in setupScreen only when the page has an image. dirpath is then used by updateImage and
	 * PhotoUserTask to build file paths.
	 */
	File directory = null; //location of directory

    //Text shown with more/less buttons
    private boolean showMoreDesc = false;
    /**
     * Toggle states for the more/less buttons, reset to false each time setupScreen runs.
     */
    private boolean showMoreTags = false;
    /**
     * Full texts and values are kept in fields because click listeners and updateDesc/updateTags
     * read them after setupScreen returns.
     */
    String descr = null;
    String tagInfo = null;
    String phoneStr = null;
    String urlStr = null;
    
	Button backButton = null; 
	Button playButton = null; //When an advertisement is displayed
	TextView header = null; 
    ImageView image = null;
    /**
     * Value of "ImageURL", used to derive the stored file name and as the download source.
     */
    String displayImage = null;

    TextView title = null;
           
    Button phone_button = null;
    TextView phone = null;
    
    Button url_button = null;
    TextView urlBox = null;
    
    TextView service = null;    
    
    TextView description = null;
    Button more_description = null;
    
    TextView tags = null;
    Button more_tags = null;

    TextView uploaded = null; //currently unused
    TextView ratingCount = null; //currently unused
    
    Button mapButton = null;    
    
    TextView distance_label = null;
    TextView street_label = null;
    TextView city_label = null;
    TextView state_label = null;
    TextView country_label = null;
    
    TextView distance = null;
    TextView street = null;
    TextView city = null;
    TextView state = null;
    TextView country = null;
    
    Context thisContext = null;
    Activity thisActivity = null;
    
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it from
     * worker threads run on the UI thread.
     */
    final Handler mHandler = new Handler();
    /**
     * Interrupted in onDestroy. Its run method checks isInterrupted before posting the screen
     * setup.
     */
    Thread t = null; //Thread retrieving the page data
    
    /**
     * Moved past its first child once setupScreen has filled the page.
     */
    ViewAnimator mSwitcher = null;
    
    // Create runnable for posting
    final Runnable mUpdateResults = new Runnable() {
        // Removes any still-queued copies of itself first, so several posts in a row lead to a
        // single pending setupScreen.
        public void run() {
        	mHandler.removeCallbacks(mUpdateResults);
        	setupScreen();
        }
    };

    /**
     * Runs on the UI thread after the delay. It drops pending copies, releases imageHandler and
     * removes the tint the click put on the image.
     */
    final Runnable clearImage = new Runnable() {
        public void run() {
        	imageHandler.removeCallbacks(clearImage);
        	imageHandler = null;
        	image.clearColorFilter();
        }
    };

	/**
	 * Reads the user settings and validates the page id. With no valid id it opens the error
	 * screen and finishes; otherwise it only inflates the layout, leaving the fetch to onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//for sending messages
		thisActivity = this;

		thisContext = getApplicationContext();

		//Current user settings; checked again in onStart and onResume.
		thisNickname = myGlobal.getNickname(thisActivity);
		thisLU       = myGlobal.getPrefLengthUnit(thisActivity);
		
		// False when no positive id was found in saved state or in the intent.
		boolean isReady = initialize(savedInstanceState);		
		if (!isReady){ //No valid page id
			myGlobal.go2NextActivity(this, getString(R.string.error_activity));
			this.finish();
		}
		else {
			setupViews(); //Can go ahead and set up header and layout immediately.
		}
	} // end onCreate

	/**
	 * On every start it replaces the connection checker, picks up any retained JSON and resets the
	 * data if the settings changed. It then either fetches the data or posts setupScreen with the
	 * data it already has.
	 */
	@Override
	protected void onStart(){
		super.onStart();
	    // The previous checker is interrupted before being replaced, because a started thread
	    // cannot be started again.
	    if (cc != null) 
	    		cc.interrupt(); //stops it if it's running

	    cc = new CheckConn(thisActivity, true, TAG); //thread is called again or for the first time
	    cc.start(); //Once thread started, it is dead. Have to make a new one each time.

	    // Null on a first start; after a recreation it is whatever the previous instance returned
	    // from onRetainNonConfigurationInstance.
	    storeddata = (JSONObject)getLastNonConfigurationInstance(); //recreate data on orientation changes
	    String checkNickname = myGlobal.getNickname(thisActivity);
	    String checkLU = myGlobal.getPrefLengthUnit(thisActivity);
	    // TextUtils.equals treats two nulls as equal, so settings that stay unset do not trigger a
	    // reset.
	    if (!TextUtils.equals(checkNickname, thisNickname) || !TextUtils.equals(checkLU, thisLU)){ //Resets data if user changes nickname or length unit
	    	// Clearing both fields and rebuilding the layout sends the code below to getData,
	    	// unless retained JSON exists.
	    	tsInfo = null;
	    	infoIxsano = null;
	    	isInputsChanged = true;
	    	setupViews();
	    }
	    thisNickname = checkNickname;
	    thisLU = checkLU;
	    
	    // The network is used only when neither raw text nor retained JSON exists. After a
	    // rotation that handed over tsInfo, storeddata is non-null and the fetch is skipped.
	    if (infoIxsano == null && storeddata == null){ //get data
			getData(); //Sets up screen once data is retrieved.					
	    }
	    else { //have data so don't get data and don't set up header and layout because that will already be done
		   	// Fire off a thread to refresh display with current values.
		    Thread localThread = new Thread(){
		    	// This thread only posts mUpdateResults, so setupScreen itself still runs on the
		    	// UI thread.
		    	@Override
		    	public void run(){			    
		    		// Post screen setup to UI thread
		    		mHandler.post(mUpdateResults);
		    	}
		    };
		    localThread.start();		        	
	    }	      
	}

	// Reload if the user settings changed
    @Override
    protected void onResume(){
    	// Runs the onStart logic again only when a setting changed since the last check, which
    	// resets the fields and fetches fresh data.
    	super.onResume();
		String checkNickname = myGlobal.getNickname(thisActivity);
		String checkLU = myGlobal.getPrefLengthUnit(thisActivity);
		if (!TextUtils.equals(checkNickname, thisNickname) || !TextUtils.equals(checkLU, thisLU)){ //Resets data if user changes nickname or length unit
			onStart();
		}
    }

	/**
	 * Static launcher. An id that is not positive makes the new activity go to the error screen.
	 */
	public static void show(Context context, int thisBizPageID) {
		Intent intent = new Intent(context, BizPage.class);
		intent.putExtra(EXTRA_BIZ_PAGE_ID, thisBizPageID); 
		context.startActivity(intent);
    }
	
	/**
	 * Saved state takes priority over the intent. A missing intent key gives -1, and with no
	 * extras at all the field keeps its initial -1, so both cases return false.
	 */
	private boolean initialize(Bundle savedInstanceState) {
		if (savedInstanceState != null) { //From instance
		    bizPageID = savedInstanceState.getInt(STATE_BIZ_PAGE_ID); //Set here
		    infoIxsano = savedInstanceState.getString(STATE_INFO);
		} 
		else { //From intent
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
		        bizPageID  = extras.containsKey(EXTRA_BIZ_PAGE_ID) ? extras.getInt(EXTRA_BIZ_PAGE_ID) : -1;		        
			}
		}
		
		return bizPageID > 0;
	}
	
	/**
	 * Inflates a fresh layout and wires the header. Because this discards earlier views, every
	 * call is followed by setupScreen, either directly or through onStart, to refill the content.
	 */
	private void setupViews() {
		// Show main page.
		setContentView(R.layout.bizpage); 
		
		// Set the class variable values
		ImageView geogadname = (ImageView) findViewById(R.id.geogadname);
        // The logo opens the Explore screen and closes this page.
        geogadname.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
	                // Launch main menu		            
	        		Explore.show(thisActivity);
	        		finish();
            }
        });
        
        backButton = (Button) findViewById(R.id.header_left_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
	            @Override public void onClick(View v) {
                    //Return to previous activity
		            finish();
                }
            });

            header = (TextView) findViewById(R.id.header_label);
			header.setVisibility(View.VISIBLE);
			header.setText("Advertisement");
            // The animator starts on its first child; setupScreen advances it once content is
            // ready.
            mSwitcher = (ViewAnimator) findViewById(R.id.switcher_menu);
            mSwitcher.setAnimateFirstView(true);
	}
	
	private void go2NetworkError() {
		myGlobal.go2NextActivity(thisActivity, getString(R.string.networkerror_activity));
	}
	
	/**
	 * Takes retained JSON first; otherwise it parses infoIxsano, reusing an already parsed tsInfo.
	 * If the text is missing or unparseable, it opens the network-error screen and finishes. After
	 * that, each block is filled from its key or hidden when optString or optDouble returns the
	 * fallback.
	 */
	private void setupScreen() {
		//Set up screen or exit with error
			if (storeddata == null) //no data retained from an orientation change
			{
				// Null here means the fetch produced no text.
				if (infoIxsano == null){
					go2NetworkError();
					finish();
					return;	
				}
				if (tsInfo == null){
					try { tsInfo = new JSONObject(infoIxsano); }
					catch (Exception e){
						go2NetworkError();
						finish();
						return;					
					}
				}
			}
			else tsInfo = storeddata;

			// Pages without "AdID" get -1, which leaves both the Play button and the image click
			// unset.
			adID = tsInfo.optInt("AdID", -1);
			if (adID > 0) {
	            playButton = (Button) findViewById(R.id.header_right_button);
	            playButton.setVisibility(View.VISIBLE);
	            playButton.setText("Play");
		            playButton.setOnClickListener(new View.OnClickListener() {
		                    @Override public void onClick(View v) {
			                    	playAd(adID);
		                    }
	         });
				
			}
			
		    title = (TextView) findViewById(R.id.title);
		    // With the null fallback, a missing "Title" key hides the title view instead of
		    // showing empty text.
		    String titleText = tsInfo.optString("Title", null);
    		if (titleText == null) title.setVisibility(View.GONE);
    		else title.setText(titleText);
            
    		image = (ImageView) findViewById(R.id.image);
    		displayImage = tsInfo.optString("ImageURL", null);
    		if (displayImage == null) image.setVisibility(View.GONE);
    		else {
				String filename = null;
				
				// Instantiate File object for directory and store path in class variable
				if (dir != null) {
					// Resolves the private storage directory and caches its absolute path for
					// updateImage and PhotoUserTask.
					directory = thisActivity.getDir(dir, Context.MODE_PRIVATE);
					dirpath = directory.getAbsolutePath();
				}
				
				Global myGlobal = new Global();
				// The file name comes from Global for this URL. If alreadyDownloaded reports the
				// file as present, it is shown at once; otherwise a download is started.
				filename = myGlobal.getStoredImageFileName(displayImage);
				if (myGlobal.alreadyDownloaded(thisActivity, dir, filename)){
					updateImage(filename);
				}
				else{ //Otherwise ingest and display
					// A blank placeholder is shown while downloading. The array order, URL then
					// file name, matches params[0] and params[1] in doInBackground.
					image.setImageResource(R.drawable.blankscreen100); //Display blank image while photoTask runs 
		    		String[] temp = new String[2]; //Image URL and file name for doInBackground
		    		temp[0] = displayImage;
		    		temp[1] = filename;
		    		mPhotoTask = new PhotoUserTask().execute(temp);
				}
				
				// Set up onClick function --> clear the filter after CLEAR_IMAGE_INTERVAL_MILLIS
				if (adID > 0) {
					// Only ad pages get this click behaviour.
					image.setOnClickListener(new View.OnClickListener() { //clears image after CLEAR_IMAGE_INTERVAL_MILLIS
						@Override
						public void onClick(View v) { 
							// In ARGB form this is opaque yellow. MULTIPLY keeps the red and green
							// channels and zeroes blue, tinting the image yellow until clearImage
							// removes the filter.
							int darkenColor = Color.parseColor("#FFFFFF00"); 
							image.setColorFilter(darkenColor, PorterDuff.Mode.MULTIPLY);
			                playAd(adID);
			     			// The Handler is created here on the UI thread, so clearImage runs
			     			// there 4000 ms later. The extra thread only schedules it.
			     			imageHandler = new Handler();
							Thread clearImg = new Thread(){
								@Override
								public void run(){					    
									// Clear image and get rid of any outstanding threads after specified interval
									imageHandler.postDelayed(clearImage,CLEAR_IMAGE_INTERVAL_MILLIS);
									}
							};
							clearImg.start();
							}
					});
        		}
    		}
    		
        	// The phone block is hidden when "Phone" is absent. ACTION_DIAL opens the dialer with
        	// the number filled in rather than placing the call.
        	phoneStr = tsInfo.optString("Phone", null);   
            if (phoneStr == null){
            	LinearLayout phone_block = (LinearLayout) findViewById(R.id.phone_block);
            	phone_block.setVisibility(View.GONE);
            }
            else {
        		phone = (TextView) findViewById(R.id.phone);
	            phone.setText(phoneStr);
        		phone_button = (Button) findViewById(R.id.phone_button);
    			phone_button.setVisibility(View.VISIBLE);
    			phone_button.setOnClickListener(new View.OnClickListener() {
    				@Override public void onClick(View v) {
    					// Send report to Ixsano server
    					myGlobal.reportClick2Call(thisActivity, TAG, bizPageID);
    					// Dial the phone
    					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneStr)));
    				}
    		    });         
            }         
            
            // DisplayURL is only the text shown; DestinationURL is what the browser opens. The
            // block is hidden when DestinationURL is missing, even if DisplayURL exists, and the
            // destination itself is shown when DisplayURL is missing.
            String displayURL = tsInfo.optString("DisplayURL", null);   
            urlStr = tsInfo.optString("DestinationURL", null);            

            if (urlStr == null){
            	LinearLayout url_block = (LinearLayout) findViewById(R.id.url_block);
            	url_block.setVisibility(View.GONE);
            }
            else {
	           	urlBox = (TextView) findViewById(R.id.url);
	            if (displayURL == null) urlBox.setText(urlStr);
	            else urlBox.setText(displayURL);
            
        		url_button = (Button) findViewById(R.id.url_button);
        		url_button.setVisibility(View.VISIBLE);
        		url_button.setOnClickListener(new View.OnClickListener() {
        				@Override public void onClick(View v) {
        					GetBrowser.show(thisActivity, urlStr); //Go to URL
        				}
        		    });
            } 
            
            // Label and value are hidden together when "Products" is absent.
            String serviceStr = tsInfo.optString("Products", null);   
            service = (TextView) findViewById(R.id.service);

            if (serviceStr == null){
            	TextView service_label = (TextView) findViewById(R.id.service_label);
            	service_label.setVisibility(View.GONE);
            	service.setVisibility(View.GONE);
            }
            else {
	            service.setText(serviceStr);
            } 
            
            // "HOP" fills the tags view inside hours_block. The whole info block is hidden only
            // when both texts are absent.
            descr = tsInfo.optString("Description", null);   
            tagInfo = tsInfo.optString("HOP", null);   
            
            if (descr == null && tagInfo == null){
            	LinearLayout info_block = (LinearLayout) findViewById(R.id.info_block);
            	info_block.setVisibility(View.GONE);
            }
            else {
            	showMoreDesc = false;
            	description = (TextView) findViewById(R.id.description);
            	if (descr != null) {
            		// Example: a 151-character description is cut to 100 characters and gets the
            		// more button; at exactly 150 it is shown whole.
            		if (descr.length() > MAX_DESCR_SIZE_OFFSET ) {
        	            description.setText(descr.substring(0,MAX_DESCR_SIZE) + "...");
        	            more_description = (Button) findViewById(R.id.more_description);
        	            more_description.setVisibility(View.VISIBLE);
            	            more_description.setOnClickListener(new View.OnClickListener() {
    			                public void onClick(View v) {
    			                	updateDesc();
    			                }
    			            });
            		}
            		else {//display
        	            description.setText(descr);
        	        }	            
            	}
            		else {     
            			LinearLayout descr_block = (LinearLayout) findViewById(R.id.description_block);
                	 	descr_block.setVisibility(View.GONE);
            		}
            	
            	showMoreTags = false;
	           	tags = (TextView) findViewById(R.id.tags);
	            // Same truncation rule as the description, with updateTags behind its own button.
	            if (tagInfo != null) {
            		if (tagInfo.length() > MAX_DESCR_SIZE_OFFSET ) {
            	 		tags.setText(tagInfo.substring(0,MAX_DESCR_SIZE) + "...");
            	            more_tags = (Button) findViewById(R.id.more_tags);
            	            more_tags.setVisibility(View.VISIBLE);
            	            more_tags.setOnClickListener(new View.OnClickListener() {
    			                public void onClick(View v) {
    			                	updateTags();
    			                }
    			            });
            		}
            		else {//display
            	 		tags.setText(tagInfo);
            		}
	            }
            	else {
	           		LinearLayout hours_block = (LinearLayout) findViewById(R.id.hours_block);
	                hours_block.setVisibility(View.GONE);
            	}
            }
            
            String distanceInfo = tsInfo.optString("Distance", null);
            String streetInfo = tsInfo.optString("Street", null);
            String cityInfo = tsInfo.optString("City", null);
            String stateInfo = tsInfo.optString("State", null);
            String countryInfo = tsInfo.optString("Country", null);            
            
            // The location block is hidden only when all five keys are absent. For street, city,
            // state and country the label and value are hidden together, while a missing distance
            // just leaves that view's layout text.
            if (distanceInfo == null && streetInfo == null && cityInfo == null && stateInfo == null && countryInfo == null){
            	LinearLayout loc_block = (LinearLayout) findViewById(R.id.location_block);
                loc_block.setVisibility(View.GONE);
            }
            else {
            	distance = (TextView) findViewById(R.id.distance);
            	if (distanceInfo != null) distance.setText(distanceInfo);
            	
            	street_label = (TextView) findViewById(R.id.street_label);

	            street = (TextView) findViewById(R.id.street);                
	            if (streetInfo != null) street.setText(streetInfo);
				else {
					street_label.setVisibility(View.GONE);
					street.setVisibility(View.GONE);
				}

				city_label = (TextView) findViewById(R.id.city_label);
	            city = (TextView) findViewById(R.id.city);                
	            if (cityInfo != null) city.setText(cityInfo);
				else {
					city_label.setVisibility(View.GONE);
					city.setVisibility(View.GONE);
				}

				state_label = (TextView) findViewById(R.id.state_label);
	            state = (TextView) findViewById(R.id.state);                
	            if (stateInfo != null) state.setText(stateInfo);
				else {
					state_label.setVisibility(View.GONE);
					state.setVisibility(View.GONE);
				}

				country_label = (TextView) findViewById(R.id.country_label);
	            country = (TextView) findViewById(R.id.country);                
	            if (countryInfo != null) country.setText(countryInfo);
				else {
					country.setVisibility(View.GONE);
					country_label.setVisibility(View.GONE);
				}
            }  
            
            // -999 is the fallback, so the map button gets a listener only when both "Lat" and
            // "Lng" are present and greater than -999.
            double lat = tsInfo.optDouble("Lat", -999);
            double lng = tsInfo.optDouble("Lng", -999);   
            if (lat > -999 && lng > -999) {
	            mapButton = (Button) findViewById(R.id.map_button);
        	    mapButton.setOnClickListener(new View.OnClickListener() {
		                @Override public void onClick(View v) {
		                	mapTourStops(adID);
                		}
                });
            }
            		
            // Marks tsInfo as matching the current settings, so it may be handed over on the next
            // recreation.
            isInputsChanged = false;
		// Advances only from the first child, so repeated setupScreen calls do not step past the
		// content view.
		if(mSwitcher.getDisplayedChild() <1){
           	mSwitcher.showNext();
		}

    }
	
	/**
	 * Flips between full and truncated text. It is reachable only through the button shown for
	 * descriptions longer than 150 characters, so substring(0, 100) stays in range.
	 */
	private void updateDesc() {
		showMoreDesc = !showMoreDesc;
		if (showMoreDesc) {
			description.setText(descr);
			more_description.setText(R.string.less_text);
		}
		else {
			description.setText(descr.substring(0, MAX_DESCR_SIZE) + "...");
			more_description.setText(R.string.more_text);
		}
	}

	/**
	 * Same toggle for the hours text, reachable only when that text is longer than 150 characters.
	 */
	private void updateTags() {
		showMoreTags = !showMoreTags;
		if (showMoreTags) {
			tags.setText(tagInfo);
			more_tags.setText(R.string.less_text);
		}
		else {
			tags.setText(tagInfo.substring(0, MAX_DESCR_SIZE) + "...");
			more_tags.setText(R.string.more_text);
		}
	}

	/**
	 * A null name, as from a failed download, leaves the current image unchanged. Files of 10
	 * bytes or less, or files BitmapFactory cannot decode, show the blank placeholder; exceptions
	 * are reported, and a relayout is requested in every non-null case.
	 */
	private void updateImage(String fileName) {
		if (fileName != null) {
	        Bitmap b = null;
			//Create bitmap from stored file
	        try {
	        	File thisFile = new File(dirpath, fileName);
	        	if(thisFile.exists() && thisFile.length()>10){
	        		b = BitmapFactory.decodeFile(dirpath+ "/"+ fileName);
	        	}
		        if (b != null) image.setImageBitmap(b);
		        else image.setImageResource(R.drawable.blankscreen100);
			} 
	        catch (Exception e){
	        	reportError("Exception in BizPage.updateImage: File is " + fileName + "Message is " + e.getMessage());
	        }
	        image.requestLayout();
		}
	}

	/**
	 * Passes -1 for the three other ids and the ad id, with false for the final flag.
	 */
	private void playAd(int thisADID) {
		IxsanoMediaPlayer.show(thisActivity, -1, -1, -1, thisADID, false);
	}

	/**
	 * Hands the map screen the ad id and the raw page JSON text.
	 */
	private void mapTourStops(int thisADID) {
        Mapper.show(thisActivity, -1, -1, -1, thisADID, "Back", infoIxsano);
	}

	
    /**
     * Downloads the page image into dirpath on a background thread. It returns the file name on
     * success and null otherwise, and onPostExecute passes that to updateImage.
     */
    private class PhotoUserTask extends UserTask<String, Void, String>
    {
        @Override
        public String doInBackground(String... params) {
        	
				String imageURLStr = params[0];
				String filename = params[1];

				// Both the URL and the target file name are required; otherwise the result is null
				// and the placeholder stays.
				if (imageURLStr == null || filename == null) return null;

				final HttpURLConnection urlConnection;
				BufferedOutputStream out = null;
				try {
					final URL imageUrl = new URL(imageURLStr);
					urlConnection = (HttpURLConnection) imageUrl.openConnection();
					urlConnection.setConnectTimeout(TIME_OUT); 
					urlConnection.setReadTimeout(TIME_OUT);
					final String userAgent = "IxsanoAndroid";
					urlConnection.setRequestProperty("User-Agent", userAgent);
					urlConnection.connect();

					ByteArrayOutputStream dataStream = null ;
					// The whole response body is buffered in memory and then written to the file
					// in a single write.
					File imageFile = new File(dirpath, filename);
					FileOutputStream streamOut = new FileOutputStream(imageFile);
					final InputStream is = urlConnection.getInputStream();
					final InputStream in = new BufferedInputStream(is, IO_BUFFER_SIZE);
					try {
						dataStream = new ByteArrayOutputStream();
						out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
						// Flushing the buffered stream moves its last bytes into dataStream before
						// toByteArray reads them.
						copy(in, out);
						out.flush();

						byte[] data = dataStream.toByteArray();
						// Use this write function for writing to file
						streamOut.write(data);
						return filename;
					}
					catch (IOException e) {
						reportError("Problem in Android.BizPage.IOException: Image URL is " + imageURLStr + ". Message is " + e.getMessage());
						return null;
					}
					catch (Exception e){
						// For non-IO exceptions the partly written file is deleted before
						// reporting.
						imageFile.delete();
						reportError("Problem in Android.BizPage.Exception: Image URL is " + imageURLStr + ". Message is " + e.getMessage());
						return null;
					}	        	    
					finally {
						// Runs after either success or failure. A failure while closing returns
						// null, which under Java's finally rules replaces even a successful return
						// of the file name.
						try {
							streamOut.flush();
							streamOut.close();
							is.close();
							closeStream(in);
							closeStream(out);
							urlConnection.disconnect();
						}
						catch (Exception e){
							reportError("Problem in Android.BizPage.Exception: Exception while closing streams for Image URL is " + imageURLStr + ". Message is " + e.getMessage());
							return null;
						}
					}
				} 
				catch (Exception e) {
					// Catches failures that happen before the body is copied, such as an invalid
					// URL, connect errors or an error opening the file or response stream.
					reportError("Problem in Android.BizPage.Exception: Exception while loading imageURLStr = " + imageURLStr + ". Message is " + e.getMessage());
				}
				return null;
		}

    	/**
    	 * Runs on the UI thread with the doInBackground result, null included.
    	 */
    	@Override
    	public void onPostExecute(String filename) {
    		updateImage(filename); //Display the downloaded image
		}
     } 

	/**
	 * Null messages are dropped; the others are prefixed and sent through Global.
	 */
	private void reportError(String errorMsg){
		if (errorMsg !=null){
			Global myGlobal = new Global();
			myGlobal.reportError2Ixsano(thisActivity, "Problem in Android.BizPage: Error is " + errorMsg);
		}
	}
    
    /**
     * Builds the query from customer info plus the page id, fetches the JSON text on a worker
     * thread and then posts setupScreen. infoIxsano is written on this thread and read on the UI
     * thread only after the post.
     */
    private void getData() {
	     // Fire off a thread to do some work that we shouldn't do directly in the UI thread		
	    t = new Thread(){
			@Override
			public void run() {
				// Step 1. Get the URL parameters, including this page id
				ArrayList<String> mydata = myGlobal.getCustomerInfo(thisActivity);
				// Returns null when customer info is empty, and then no query string is added.
				mydata = addActivityInfo(mydata);
				String params = myGlobal.getURLParams(mydata);

				// Step 2. Specify the URL
				String URLString = getString(R.string.bizPageInfoURL);
				if (params != null)
					URLString = URLString + "?" + params;
				
				// Step 3. Connect to server and retrieve data
				infoIxsano = myGlobal.getDataFromIxsano(URLString);

				// An interrupt from onDestroy stops the post, so setupScreen does not run for a
				// destroyed activity.
				if (!isInterrupted()){
					// Post screen setup to UI thread
					mHandler.post(mUpdateResults);
				}
			}
		    };
		    t.start();
	}       
	
	/**
	 * Appends the page id as a name entry followed by its value entry; for page 42 it adds "bpid"
	 * then "42". Null or empty input returns null unchanged.
	 */
	private ArrayList<String> addActivityInfo(ArrayList<String> data) {
		if (data == null || data.size() < 1)
			return null;
		data.add("bpid"); 
		data.add(Integer.toString(bizPageID));
		return data;
	}	
	
	    @Override //Called by Android
	    public Object onRetainNonConfigurationInstance() { //to save tsInfo and prevent it from disappearing on orientation change
	    	JSONObject thisStoredata;  
    		// Returns null after a settings change, so the next instance fetches again instead of
    		// reusing old data.
    		if (isInputsChanged) thisStoredata = null; 
    		else thisStoredata = tsInfo;
    		return thisStoredata;
	    }

		@Override
	    protected void onSaveInstanceState(Bundle outState) {
	        // The raw text and id are saved so initialize can rebuild the page after a process
	        // restart without fetching again.
	        super.onSaveInstanceState(outState);
	        outState.putInt(STATE_BIZ_PAGE_ID, bizPageID); 
	        outState.putString(STATE_INFO, infoIxsano); 
	    }

	    /**
	     * Rebuilds the layout for the new configuration and refills it from the current tsInfo
	     * without any network call.
	     */
	    @Override //Called when you change orientation
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	        storeddata = tsInfo;
	        setupViews();
	        setupScreen();
	    }
	    
	    /**
	     * Stops the checker and fetch threads, cancels a running download and removes pending
	     * callbacks. It then deletes the image directory, so downloaded images last only as long
	     * as this activity.
	     */
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        if (cc != null && cc.isAlive()) cc.interrupt();
	        if (t != null && t.isAlive()) t.interrupt();
	        if (mPhotoTask != null && mPhotoTask.getStatus() == UserTask.Status.RUNNING) mPhotoTask.cancel(true); //Cancel the image task if it is still running.
	        if (imageHandler != null) imageHandler.removeCallbacks(clearImage); //Make sure clearing the image isn't running. 
	        if (mHandler != null) mHandler.removeCallbacks(mUpdateResults); //Remove pending screen updates. 
			myGlobal.deleteDir(this, dir); //Delete any image files you have made. 
	    }
	    
	    
	     /**
	      * Keeps the menu so onMenuItemSelected can pass it to Global.
	      */
	     @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        myGlobal.populateMenu(this, menu);
	        thisMenu = menu;
	        return super.onCreateOptionsMenu(menu);
	    }

	    /**
	     * Repopulates the menu each time it is about to be shown.
	     */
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

	    //Copies the input stream to the output stream
	    private void copy(InputStream in, OutputStream out) throws IOException {
	        // Reads until read returns -1 at end of stream and writes only the bytes actually read
	        // in each pass.
	        byte[] b = new byte[IO_BUFFER_SIZE];
	        int read;
	        while ((read = in.read(b)) != -1) {
	            out.write(b, 0, read);
	        }
	    }
	    
	    //Closes the stream, ignoring errors
	    private void closeStream(Closeable stream) {
	        // Null streams are skipped and IOException on close is ignored, so the remaining
	        // closes in the finally block still run.
	        if (stream != null) {
	            try {
	                stream.close();
	            } catch (IOException e) {
	                // Ignore
	            }
	        }
	    }
}
