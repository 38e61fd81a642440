/*
 * Shows the detail page for one tour, built from a JSON object that either comes with the
 * launching intent, is kept across a configuration change, or is fetched from the server on a
 * worker thread. onCreate reads the ids. onStart picks the data source and then posts
 * mUpdateResults, which runs setupScreen on the UI thread to fill the views and build the list of
 * tour stops. Background UserTasks download the main image and send ratings, favorites and flags;
 * their onPostExecute methods update the screen. tsInfo is the parsed data every screen build
 * reads, isInputsChanged decides whether it survives rotation, and onDestroy cancels tasks,
 * interrupts threads and deletes the downloaded images.
 */
package com.ixsano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.ixsano.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Tour page
public class Tour extends Activity {
	
	/**
	 * Scales degrees to whole microdegrees for the int lat/lng of each stop, e.g. 40.7128 *
	 * MILLION = 40712800.0, and the int cast keeps 40712800.
	 */
	public static final double MILLION = 1000000d;
	/**
	 * Text longer than MAX_DESCR_SIZE_OFFSET (150) characters is shown cut to its first
	 * MAX_DESCR_SIZE (100) characters plus "...". A 140-character text is shown whole, because it
	 * does not pass the offset.
	 */
	private static final int MAX_DESCR_SIZE = 100;
	private static final int MAX_DESCR_SIZE_OFFSET = 150;
	private static final String TAG = "Tour";
	String mapdata = null;
	/**
	 * Toggled by updateDesc and updateTags to flip between the cut text and the full text.
	 */
	private boolean showMoreDesc = false;
	private boolean showMoreTags = false;
	/**
	 * Full description and tag text are kept here so the more/less buttons can restore either form
	 * without re-reading tsInfo.
	 */
	String descr=null;
	String tagInfo=null;
	/**
	 * Ids default to -1 when absent; initialize rejects the page unless tID ends up greater than
	 * zero.
	 */
	private int tID = -1;
	private int ctID = -1;
	private int tsID = -1;
	/**
	 * backActivity becomes the back button label, and forwardActivity is handed to TourStop as its
	 * back label.
	 */
	private String backActivity = null;
	private String forwardActivity = "Tour";
	/**
	 * The STATE_ keys are used only in the instance-state bundle, and the EXTRA_ keys only in the
	 * launching intent.
	 */
	private static final String STATE_TSID = "com.ixsano.tourstop.state_tsid";
	private static final String STATE_CTID = "com.ixsano.tourstop.state_ctid";
	private static final String STATE_TID = "com.ixsano.tourstop.state_tid";
	private static final String STATE_BA = "com.ixsano.tourstop.state_backActivity";
	private static final String STATE_INFO = "com.ixsano.tourstop.state_infoIxsano";
	private static final String EXTRA_TSID = "com.ixsano.tourstop.tsID";
	private static final String EXTRA_CTID = "com.ixsano.tourstop.ctID";
	private static final String EXTRA_TID = "com.ixsano.tourstop.tID";
	private static final String EXTRA_BA = "com.ixsano.tourstop.backActivity";
	private static final String EXTRA_INFO = "com.ixsano.tourstop.infoIxsano";
	/**
	 * infoIxsano is the raw JSON text, tsInfo is its parsed form used by every screen build, and
	 * storeddata is the object carried over from the previous instance by
	 * getLastNonConfigurationInstance.
	 */
	private String infoIxsano = null;
	private JSONObject tsInfo = null;
	private JSONObject storeddata = null;
	/**
	 * Tour stops parsed from the "Results" array. Their order matches the list rows, so a row
	 * position indexes straight into this list.
	 */
	List<IxsanoInfo> ts = null;
	TourTSAdapter adapter = null;
	/**
	 * Set from the server's "ShowAds" flag in setupScreen. It decides whether ad views are created
	 * and is inverted when passed to the media player.
	 */
	private boolean showAds = false;
	/**
	 * The three ad views are created only on the first screen build that has ads on. Pause,
	 * resume, rotation and destroy each stop, restart or release them.
	 */
	AdView topads = null;
	AdView middleads = null;
	AdView bottomads = null;
	/**
	 * How long, in milliseconds, the tap tint stays on the main image before clearImage removes it
	 * (4000 ms = 4 s).
	 */
	private static final int CLEAR_IMAGE_INTERVAL_MILLIS = 4000;
	
	// Set up other required classes
	private final Global myGlobal = new Global();
	/**
	 * The connectivity checker thread; onStart interrupts any previous one before starting a fresh
	 * one.
	 */
	private CheckConn cc = null;
	
	// Nickname
	Menu thisMenu = null;
	/**
	 * A null nickname means no user is logged in. Both cached values are compared with fresh ones
	 * in onStart and onResume to spot a login or length-unit change.
	 */
	String thisNickname = null;
	String thisLU = null;
	
	// Photo variables
	private static final int TIME_OUT = 30000;							// Set timeout for HttpURLConnection responses
	/**
	 * The buffer size in bytes (4 * 1024 = 4096) for both the buffered image stream and the copy
	 * loop.
	 */
	private static final int IO_BUFFER_SIZE = 4 * 1024;
	/**
	 * Every photo task started is added here, so onDestroy can cancel any still running.
	 */
	private ArrayList<UserTask<String, Void, String[]>> mTaskGroup = new ArrayList<UserTask<String, Void, String[]>>();
	private UserTask<String, Void, String[]> mPhotoTask = null;			// Set up photo read http call
	/**
	 * The absolute path of the private "tpage" directory, set before any image is downloaded or
	 * decoded.
	 */
	private String dirpath = null;
    File directory = null;
    
    // Views
    Button backButton = null;
	Button playButton = null;
	TextView header = null;
	LinearLayout roundBox = null;
	ImageView image = null;
	TextView author = null;
	TextView title = null;
	TextView format = null;
	TextView time = null;
	TextView distance = null;
	TextView description = null;
	TextView tags = null;
	Button more_description = null;
	Button more_tags = null;
	TextView uploaded = null;
	LinearLayout ratingBlock = null;
	RatingBar ratingBar = null;
	TextView ratingCount = null;
	Button shareButton = null;
	Button favButton = null;
	Button flagButton = null;
	Button mapButton = null;
	TextView street_label = null;
	TextView city_label = null;
	TextView state_label = null;
	TextView country_label = null;
	TextView street = null;
	TextView city = null;
	TextView state = null;
	TextView country = null;
	TextView titleList = null;
	TextView distanceList = null;
	TextView timeList = null;
	TextView ratingCountList = null;
	private UserTask<Integer, Void, String> mRatingTask = null;		  	// Set up rating http call
	TextView date_addedList = null;
	private UserTask<Void, Void, String> mFavesTask = null;				// Set up favorites http call
	private UserTask<String, Void, String> mFlagTask = null;			// Set up flag http call
	TextView formatList = null;
	TextView authorList = null;
	ImageView star1List = null;
	ImageView star2List = null;
	ImageView star3List = null;
	ImageView star4List = null;
	ImageView star5List = null;
	ImageView iconList = null;
	ImageView pointerList = null;
	LinearLayout tourstops = null;
	
	// Animate flipping through and swapping data, if tour
	final Handler mHandler = new Handler();
	/**
	 * The worker thread started by getData; onDestroy interrupts it if it is still alive.
	 */
	Thread t = null;
	Activity thisActivity = null;
	/**
	 * The screen's view animator. setupScreen advances it to its second child once the data is
	 * shown.
	 */
	ViewAnimator mSwitcher = null;
	
	// Setup handler for changing color of image when user clicks
	private Handler imageHandler;
	
	// Set up Dialog
	AlertDialog dialogLogin = null;
	AlertDialog dialogFlag = null;
	AlertDialog dialogRating = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Caches the nickname and length unit first, so later lifecycle calls can tell whether
		// either changed.
		super.onCreate(savedInstanceState);
		thisActivity = this;
		thisNickname = myGlobal.getNickname(thisActivity);
		thisLU = myGlobal.getPrefLengthUnit(thisActivity);
		
		// An invalid or missing tour id sends the user to the error activity and closes this one;
		// otherwise only the layout is set here, and the data is shown later from onStart.
		if (initialize(savedInstanceState) == false) {
			myGlobal.go2NextActivity(this, getString(R.string.error_activity));
			finish();
		} else {
			setupViews();	
			}
		}
	
	@Override
	protected void onStart() {
		// Runs on every start and again from onResume when the login or length unit changed.
		super.onStart();
	
		// Check for internet connection
		if (cc != null) {
			// Stops the previous checker so each start has only one running.
			cc.interrupt();
		}
		cc = new CheckConn(thisActivity, true, "Tour");
		cc.start();
								
		// Location not yet available
		if (myGlobal.getLat(thisActivity) <= -99999999) {
			myGlobal.showCurrLocAccess(thisActivity, "Tour", true, -1, backActivity, -1, -1, tID);	
		} else {
			
			// Set up for rotation
			storeddata = (JSONObject)getLastNonConfigurationInstance();
			
			// Check for changed login or settings
			String checkNickname = myGlobal.getNickname(thisActivity);
			String checkLU = myGlobal.getPrefLengthUnit(thisActivity);
			
			// Refetch data if new login or changed setting
			if (!TextUtils.equals(checkNickname, thisNickname) || !TextUtils.equals(checkLU, thisLU)) {
				tsInfo = null;
				infoIxsano = null;
				isInputsChanged = true;
				setupViews();
			}
			thisNickname = checkNickname;
			thisLU = checkLU;
			
			// With data already present no request is made. The thread only posts mUpdateResults,
			// so setupScreen still runs on the UI thread.
			if ((infoIxsano != null) || (storeddata != null)){   
				
				// Already have the data, update screen
				Thread localt = new Thread() {
					@Override
				    public void run() {
				          mHandler.post(mUpdateResults);
				        }
				      };
				localt.start();
				 
			} else {
				
				// Need data -- make call then update screen in post
				getData();
			}
		}
	}
	

	/**
	 * onStart is called directly when the nickname or length unit changed, to refetch and redraw.
	 * Otherwise the ad flipping stopped in onPause is resumed.
	 */
	@Override
	protected void onResume() {
		super.onResume();	
		
		// Need to re-draw page if nickname changes
		String checkNickname = myGlobal.getNickname(thisActivity);
		String checkLU = myGlobal.getPrefLengthUnit(thisActivity);
		if (!TextUtils.equals(checkNickname, thisNickname) || !TextUtils.equals(checkLU, thisLU)) {
			onStart();
		} else {
			if (topads != null) {
				topads.startFlipping();
			}
			if (middleads != null) {
				middleads.startFlipping();
			}
			if (bottomads != null) {
				bottomads.startFlipping();
			}
		}
	}
	
	// Externally facing method to invoke this Activity
	static void show(Activity context, int thisTSID, int thisCTID, int thisTID, String ba, String info) {
		Intent intent = new Intent(context, Tour.class);
		intent.putExtra(EXTRA_TSID, thisTSID);
		intent.putExtra(EXTRA_CTID, thisCTID);
		intent.putExtra(EXTRA_TID, thisTID);
		intent.putExtra(EXTRA_BA, ba);
		intent.putExtra(EXTRA_INFO, info);
		context.startActivity(intent);
	}
	
	// Get parameters from calling screen
	private boolean initialize(Bundle savedInstanceState) {
		// Saved state wins over intent extras. onSaveInstanceState always writes all five keys, so
		// a restored instance gets back the same ids and JSON text.
		if(savedInstanceState != null){
			tsID = savedInstanceState.getInt(STATE_TSID);
			ctID = savedInstanceState.getInt(STATE_CTID);
			tID = savedInstanceState.getInt(STATE_TID);
			backActivity = savedInstanceState.getString(STATE_BA);
			infoIxsano = savedInstanceState.getString(STATE_INFO);
		} else {
		Bundle extras = getIntent().getExtras();  
		if(extras != null) {
			if (extras.containsKey(EXTRA_TSID)) {
				tsID = extras.getInt(EXTRA_TSID);
			} else {
				tsID = -1;
			}
			if (extras.containsKey(EXTRA_CTID)) {
				ctID = extras.getInt(EXTRA_CTID);
			} else {
				ctID = -1;
			}
			if (extras.containsKey(EXTRA_TID)) {
				tID = extras.getInt(EXTRA_TID);
			} else {
				tID = -1;
			}

			if (extras.containsKey(EXTRA_BA)) {
				backActivity = extras.getString(EXTRA_BA);
			} else {
				backActivity = null;
			}
			if (extras.containsKey(EXTRA_INFO)) {
				infoIxsano = extras.getString(EXTRA_INFO);
			} else {
				infoIxsano = null;
			}
		}
		}
		
		// If there are no extras, tID stays -1, and so does any tID of zero or below: initialize
		// returns false and onCreate leaves the page.
		if (tID <= 0) {
			return false;  
		} else {
			return true;
		}		
		}
	
	
	// Set up the screen
	private void setupViews() {
		
		// Lay out screen
		setContentView(R.layout.tourstop);   
		
        // Add click listener to image
        ImageView geogadname = (ImageView) findViewById(R.id.geogadname);
        // The logo opens Explore and closes this page.
        geogadname.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
	    		 Explore.show(thisActivity);
	    		 finish();
	    		}
	    	});
		
		// Set up buttons
		backButton = (Button) findViewById(R.id.header_left_button);
		backButton.setVisibility(View.VISIBLE);
		// With no backActivity the button keeps the label from the layout.
		if (backActivity != null) {
			backButton.setText(backActivity);
		}
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					finish();
					}
				});
		header = (TextView) findViewById(R.id.header_label);
		header.setVisibility(View.VISIBLE);
		header.setText("Tour");
		
		// mSwitcher for animating tour stops for tour browse
        mSwitcher = (ViewAnimator) findViewById(R.id.switcher_menu);
        // Makes the first child animate in as well when the switcher is shown.
        mSwitcher.setAnimateFirstView(true);
	}
	
	// Go to Network Error page
	private void go2NetworkError () {
		// Opens the network error activity and closes this page; setupScreen calls it whenever the
		// data cannot be found or parsed.
		myGlobal.go2NextActivity(this, getString(R.string.networkerror_activity));
		finish();
	}

	// Screen layout
	private void setupScreen() {
		
		// Grab data
		if (storeddata == null) {
			
			// Can't find the data, exit out
			if (infoIxsano == null) {
				go2NetworkError();
				return;
			}

			// Parse JSON data
			if (tsInfo == null) {
				try {
					tsInfo = new JSONObject(infoIxsano);
				} catch (Exception e1) {
					go2NetworkError();
					return;
				}	
			}
		} else {
			tsInfo = storeddata;
		}

		
		// Header right button plays the tour
		showAds = tsInfo.optBoolean("ShowAds", true);
		playButton = (Button) findViewById(R.id.header_right_button);
		playButton.setVisibility(View.VISIBLE);
		playButton.setText("Play");
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			playTour();
				}  				
			    });
		
		// Set up title
        title = (TextView)findViewById(R.id.title);
        // A missing title shows a single space.
        title.setText(tsInfo.optString("Title", " "));
        
        // Set up roundbox according to width
        roundBox = (LinearLayout)findViewById(R.id.roundbox);
        // Fixes the content box to at least 310 pixels wide, whatever the data.
        roundBox.setMinimumWidth(310);
        RelativeLayout frame = (RelativeLayout)findViewById(R.id.frame);
        
        // Set up frame background
        String formatInfo = tsInfo.optString("Format", null);
        // The first match wins: a format such as "Audio/Video" contains "Audio" and gets the red
        // frame. A format with neither word gets orange, and a missing format leaves the layout's
        // background.
        if (formatInfo != null) {
        	if (formatInfo.indexOf("Audio") > -1) {
        		frame.setBackgroundResource(R.drawable.red_round);
        	} else if (formatInfo.indexOf("Video") > -1) {
        		frame.setBackgroundResource(R.drawable.yellow_round);
        	} else {
        		frame.setBackgroundResource(R.drawable.orange_round);
        	}
        }
        
        // Set up image, hide if none
        image = (ImageView)findViewById(R.id.image);
        // No "ImageURL" key hides the image view entirely.
        String displayImage = tsInfo.optString("ImageURL", null);
        if (displayImage == null) {
        	image.setVisibility(View.GONE);
        } else {
        	// Start image download:
        	final String dir = "tpage";
    		if (dir != null)
    	    {
    			// getDir creates the private directory if needed. The same "tpage" name is deleted
    			// in onDestroy.
    			directory = thisActivity.getDir(dir, Context.MODE_PRIVATE);
    			dirpath = directory.getAbsolutePath(); 
    	    }
    		
    		// Don't re-download
    		String fileName = myGlobal.getStoredImageFileName(displayImage);
    		if (myGlobal.alreadyDownloaded(thisActivity, dir, fileName)) {
    			updateImage(fileName);
    		} else {
    			
    			// Download image in background; no list position for the main image
    			mPhotoTask = new PhotoUserTask().execute(displayImage, fileName, null);
    			mTaskGroup.add(mPhotoTask);
    		}
    		
    		
    		// Add click listener to image
        	image.setOnClickListener(new View.OnClickListener() {
        		
        			// Show play page
        			public void onClick(View v) {
    					
        				// change Image to show touch
        				int color = Color.parseColor("#FFFFFF00");
        				image.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        			
        				// Call play
        				playTour();
        			
        				// After short delay, reset image
        				imageHandler = new Handler();
        				// The thread only schedules clearImage. It runs on the UI thread, because
        				// imageHandler was created inside this click handler.
        				Thread clearImg = new Thread() {
        					@Override
        					public void run() {
        						imageHandler.postDelayed(clearImage, CLEAR_IMAGE_INTERVAL_MILLIS);
        					}
        				};
        				clearImg.start();
        			}
        		});
        }
        
        // Show author?
        String authorName = tsInfo.optString("Author", null);
        // Without an author the view keeps the layout's text.
        author = (TextView)findViewById(R.id.author);
        if (authorName != null)
        	author.setText(authorName);
        
        // Set up format field
    	if (formatInfo != null) {
    		format = (TextView)findViewById(R.id.format);
    		format.setText(formatInfo);
    		format.setPadding(2, 2, 2, 2);
    		if (formatInfo.indexOf("Audio") > -1) {
    			format.setBackgroundColor(0x99FF0000);
    		} else if (formatInfo.indexOf("Video") > -1) {
    			format.setBackgroundColor(0x99FFFF47);
    		} else {
    			format.setBackgroundColor(0x99FB7203);
    		}
    	}
    	
    	// Set up distance
    	String distanceInfo = tsInfo.optString("Distance", null);
		// Distance, time and upload date are set only when present; otherwise the layout's text
		// stays.
		distance = (TextView)findViewById(R.id.distance);	
		if (distanceInfo != null) {
			distance.setText(distanceInfo);
		}

		// Set up time (duration) info
		String duration = tsInfo.optString("Time", null);
		time = (TextView)findViewById(R.id.time);
		if (duration != null) {
			time.setText(duration);
		}
    	
		// Set up uploaded (i.e., timestamp) info
		String dateAdded = tsInfo.optString("Uploaded", null);
		uploaded = (TextView)findViewById(R.id.date_added);
		if (dateAdded != null) {
			uploaded.setText(dateAdded);
		}
		
		// Set up description
    	descr = tsInfo.optString("Descr", null);
        description = (TextView)findViewById(R.id.description);
        if (descr != null) {
        	if (descr.length() > MAX_DESCR_SIZE_OFFSET) {
        		description.setText(descr.substring(0, MAX_DESCR_SIZE) + "...");
        		more_description = (Button)findViewById(R.id.more_description);
        		more_description.setVisibility(View.VISIBLE);
        		more_description.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
        				updateDesc();
        			}
        		});
        	} else {
        		description.setText(descr);
        	}
        }


    	
        // Tags
		tagInfo = tsInfo.optString("Tags", null);
		tags = (TextView)findViewById(R.id.tags);
		if (tagInfo != null) {
        	if (tagInfo.length() > MAX_DESCR_SIZE_OFFSET) {
        		tags.setText(tagInfo.substring(0, MAX_DESCR_SIZE) + "...");
        		
        		// Set up button
        		more_tags = (Button)findViewById(R.id.more_tags);
        		more_tags.setVisibility(View.VISIBLE);
        		more_tags.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
        				updateTags();
        			}
        		});
        	} else {
        		tags.setText(tagInfo);
        	}
        }	
		
		// Rating bar
		Double rating = tsInfo.optDouble("Rating", -1);
		int numRatings = tsInfo.optInt("NumRatings", -1);
		ratingBlock = (LinearLayout)findViewById(R.id.ratingblock);	
		if (rating > -1) {
			ratingBar = (RatingBar)findViewById(R.id.ratingbar);
			// The rating is set before any listener is attached, so showing the stored value does
			// not open the confirm dialog.
			ratingBar.setRating(new Float(rating));
			
			// Only allow user to rate if they have not yet rated
			boolean alreadyRated = tsInfo.optBoolean("AlreadyRated", false);
			if (alreadyRated) {
				ratingBar.setIsIndicator(true);
			} else {
				ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					
					@Override
					public void onRatingChanged(RatingBar ratingBar, float rating,
							boolean fromTouch) {
									
						// Check for login
							if (thisNickname == null) {
								showLoginRequest("Log in to rate");
							}
							
							if (thisNickname != null) {
								showConfirmRatingRequest(rating);
							}
						}
				});
			}
		
		ratingCount = (TextView)findViewById(R.id.ratingCount);
		// One rating reads "(1 rating)" and any other count, e.g. 12, reads "(12 ratings)". A
		// missing count hides the count view.
		if (numRatings > -1) {
			if (numRatings == 1) {
				ratingCount.setText("(" + numRatings +" rating)");
			} else {
				ratingCount.setText("(" + numRatings +" ratings)");
			}
		} else {
			ratingCount.setVisibility(View.GONE);	
		}
	} else {
			ratingBlock.setVisibility(View.GONE);
	}
	

        
        // Set up share button
    	shareButton = (Button)findViewById(R.id.share_button);
    	// The link follows the most specific id: tsID above -1 first, then tID, then the custom
    	// tour id.
    	shareButton.setOnClickListener(new View.OnClickListener() {
    		
    		// Share link to this page
    		public void onClick(View v) {
	    		 Intent sendMail = new Intent();
	    		 sendMail.setAction(Intent.ACTION_SEND);
	    		 sendMail.setType("text/plain");
	    		 if (tsID > -1) {
	    			 sendMail.putExtra(Intent.EXTRA_SUBJECT, "Check out this cool Ixsano Tour Stop");
	    			 sendMail.putExtra(Intent.EXTRA_TEXT, getString(R.string.MainTSURL) + "?tsid=" + tsID);
	    			 startActivity(Intent.createChooser(sendMail, "Share this tour stop via"));
	    		 } else if (tID > -1) {
	    			 sendMail.putExtra(Intent.EXTRA_SUBJECT, "Check out this cool Ixsano Pro Tour");
	    			 sendMail.putExtra(Intent.EXTRA_TEXT, getString(R.string.MainTURL) + "?tid=" + tID);
	    			 startActivity(Intent.createChooser(sendMail, "Share this tour via"));
	    		 } else {
	    			 sendMail.putExtra(Intent.EXTRA_SUBJECT, "Check out this cool Ixsano Custom Tour");
	    			 sendMail.putExtra(Intent.EXTRA_TEXT, getString(R.string.MainCTURL) + "?ctid=" + ctID);
	    			 startActivity(Intent.createChooser(sendMail, "Share this custom tour via"));
	    		 }
    		}
    	});
    	
    	// Favorites button
    	favButton = (Button)findViewById(R.id.fav_button);
    	// When logged in the favorite request is sent in the background; the task's onPostExecute
    	// reports the outcome.
    	favButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			if (thisNickname == null) { 
    				showLoginRequest("Log in to add to favorites");
    			}	
    			if ((thisNickname != null)) {
    				mFavesTask = new FavesUserTask().execute();
    				myGlobal.showShortToast(thisActivity, R.string.sending_message);
    			}
    		}
    	}); 
    	
    	// Flag button
    	flagButton = (Button)findViewById(R.id.flag_button);
    	// A logged-in user first picks a reason; the flag is sent only from that dialog.
    	flagButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {  	    			
				if (thisNickname == null) { 
					showLoginRequest("Log in to flag");
				} else {
					showFlagReasonBox();
					}
				}
			});
    	
    	// Map button
        mapButton = (Button)findViewById(R.id.map_button);
        // The map is built from the tour id and the raw JSON text.
        mapButton.setOnClickListener(new View.OnClickListener() {
        	
        		// Show tour stops on map
        		public void onClick(View v) {
        			mapTourStops();
        		}
        });


        // Show address information
    String streetInfo = tsInfo.optString("Street", null);
    street_label = (TextView)findViewById(R.id.street_label);
    street = (TextView)findViewById(R.id.street);
    if (streetInfo != null) {
    	street.setText(streetInfo);
    } else {
    	street_label.setVisibility(View.GONE);
    	street.setVisibility(View.GONE);
    }
    
    String cityInfo = tsInfo.optString("City", null);
    city_label = (TextView)findViewById(R.id.city_label);
    city = (TextView)findViewById(R.id.city);
    if (cityInfo != null) {
    	city.setText(cityInfo);
    } else {
    	city_label.setVisibility(View.GONE);
    	city.setVisibility(View.GONE);
    }
       
    String stateInfo = tsInfo.optString("State", null);
    state_label = (TextView)findViewById(R.id.state_label);
    state = (TextView)findViewById(R.id.state);
    if (stateInfo != null) {
    	state.setText(stateInfo);
    } else {
    	state_label.setVisibility(View.GONE);
    	state.setVisibility(View.GONE);
    }
    
    String countryInfo = tsInfo.optString("Country", null);
    country_label = (TextView)findViewById(R.id.country_label);
    country = (TextView)findViewById(R.id.country);
    if (countryInfo != null) {
    	country.setText(countryInfo);
    } else {
    	country_label.setVisibility(View.GONE);
    	country.setVisibility(View.GONE);
    }
       
        // Read results and save into List Array
		JSONArray returnedTS = null;
		int numTS = 0;
		try {
			returnedTS = tsInfo.getJSONArray("Results");
			numTS = returnedTS.length();
			
			// Pass results into ArrayList
        	if (numTS > 0) {
        		ts = new ArrayList<IxsanoInfo>();
		    	for (int i = 0; i < numTS; i++) {
		    		IxsanoInfo tempts = new IxsanoInfo();
		    		JSONObject obj = returnedTS.getJSONObject(i);
	    			
		    		// Title falls back to Name
		    		String temptitle = obj.optString("Title", null);
		    		if (temptitle == null) {
		    			temptitle = obj.optString("Name", null);
		    		}
		    		tempts.title = temptitle;
		    		tempts.author = obj.optString("Author", null);
		    		tempts.imageURL = obj.optString("ImageURL", null);
		    		tempts.format = obj.optString("Format", null);
		    		tempts.showAds = obj.optBoolean("ShowAds", false);
		    			
		    		tempts.TourID = obj.optInt("TourID", -1);
	    			tempts.CustomTourID = obj.optInt("CustomTourID", -1);
	    			tempts.TourStopID = obj.optInt("TourStopID", -1);
	    			tempts.numRatings = obj.optInt("NumRatings", -1);
		    			
		    		tempts.rating = obj.optDouble("Rating", -1);
		    			
		    		// -999 stands for a missing coordinate. Only values above it are converted, so
		    		// a missing one leaves the int field at its default.
		    		double temp = obj.optDouble("Lat", -999);
		    		tempts.dlat = temp;
		    		if (temp > -999) {
		    			tempts.lat = (int) (temp * MILLION);
		    		}
		    		temp = obj.optDouble("Lng", -999);
		    		tempts.dlng = temp;
		    		if (temp > -999) {
		    			tempts.lng = (int) (temp * MILLION);
		    		}
		    			
		    		tempts.dist = obj.optString("Distance", null);
		    		tempts.date = obj.optString("Uploaded", null);
		    		tempts.totalTime = obj.optString("Time", null);
		    		// Records the row index, e.g. the third result gets 2.
		    		tempts.listPosition = i;  // Set position of current stop
		    		ts.add(tempts); 
		    	}
			}
		   } catch (JSONException e1) {
			   
			// Report to Ixsano and leave the page
			   myGlobal.reportError2Ixsano(thisActivity, "Problem parsing JSON data in Tour. JSONException is " + e1.getMessage());
			   go2NetworkError();
			   finish();
			   return;
		   }
		
		// List stuff
        if ((ts == null) || (ts.size() <= 0)) {
        	
        } else {
        	LinearLayout tourstop_block = (LinearLayout)findViewById(R.id.tourstop_block);
        	tourstop_block.setVisibility(View.VISIBLE);
        	
        	// Set up the listview with onclick listener
            ListView mList = (ListView)findViewById(R.id.list);
            // The adapter is built from ts itself, so row positions line up with ts indexes used
            // by forward2RequestedData.
            adapter = new TourTSAdapter(thisActivity, 
            							new ArrayAdapter <IxsanoInfo> 
            							(thisActivity, android.R.layout.simple_list_item_1, ts));   
            mList.setAdapter(adapter);
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

              @SuppressWarnings("rawtypes")
		      @Override    
              public void onItemClick(AdapterView adaptor,View view, int position, long id) {
               
            	  forward2RequestedData(position);
          	  }
            });
            
            // Set height of list based on number of stops
            int height = ts.size() * 82;
            mList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height));
            mList.setVisibility(View.VISIBLE);
        }
        
        // Show ads once indicated by server to do so
        showAds = tsInfo.optBoolean("ShowAds", false);
        if (showAds && (topads == null)) {
        	String adLocInfo = new String("Tour_TID_" + tID);  // Store TID for ad localization
        	topads = (AdView) findViewById(R.id.topad);
        		topads.setIxsanoAdParams(thisActivity, R.id.topaltad, adLocInfo, null, "TOP", false, true);        	
        	middleads = (AdView) findViewById(R.id.middlead);
        		middleads.setIxsanoAdParams(thisActivity, R.id.middlealtad, adLocInfo, null, "MIDDLE", false, false);  
        	bottomads = (AdView) findViewById(R.id.bottomad);
        		bottomads.setIxsanoAdParams(thisActivity, R.id.bottomaltad, adLocInfo, null, "BOTTOM", false, false);        	    		
        	
        }
        
        // All done rebuilding screen
        isInputsChanged = false;   
        if (mSwitcher.getDisplayedChild() < 1) {
            mSwitcher.showNext();
        }
      }
	
	// Forward to the selected Tour Stop
	private void forward2RequestedData(int position) {
		// Opens the stop at the tapped row. Rows whose TourStopID is zero or below do nothing.
		IxsanoInfo tempts = new IxsanoInfo();
		tempts = ts.get(position);
		int thisTID = tempts.TourID;
		int thisCTID = tempts.CustomTourID;
		int thisTSID = tempts.TourStopID;
		
		// Always forward to Tour Stop -- use ForwardActivity
		if (thisTSID > 0) {
			TourStop.show(thisActivity, thisTSID, thisCTID, thisTID, forwardActivity, null);
		}
		
	}
	
	// Prompt user to either log in (or setup account) or cancel login request
	public void showLoginRequest(String message) {
	       	// Log In closes the dialog and opens the login screen; Cancel only closes it. The
	       	// dialog is kept so lifecycle methods can dismiss it.
	       	AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
	       	builder.setCancelable(true);
	       	builder.setIcon(R.drawable.login);
	       	builder.setTitle(message);
	       	builder.setPositiveButton("Log In", null);
	       	builder.setPositiveButton("Log In", new DialogInterface.OnClickListener() {
	       		public void onClick(DialogInterface dialog, int whichButton) {
	       			dialog.cancel();
	       		LoginCall.show(thisActivity);
	       	} });
	       	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	          	public void onClick(DialogInterface dialog, int id) {
	       		dialog.cancel();
	          	}
	        });
	       	dialogLogin = builder.show();
	}
	
	// Prompt user to confirm rating
	public void showConfirmRatingRequest(final float rating) {
	       	// The chosen rating is captured, so OK sends exactly the value the user touched.
	       	AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
	       	builder.setCancelable(true);
	       	builder.setIcon(R.drawable.rate);
	       	builder.setTitle("Send rating");
	       	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	       		public void onClick(DialogInterface dialog, int whichButton) {
	       			dialog.cancel();
	       			sendRating(rating);
	       		} });
	       	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	          	public void onClick(DialogInterface dialog, int id) {
	       		dialog.cancel();
	          	}
	        });
	       	dialogRating = builder.show();
	}
	
	// Send rating to server
	private void sendRating(float rating) {
		// The cast drops the fraction, e.g. a half-star touch of 3.5 is sent as 3.
		mRatingTask = new RatingUserTask().execute((int)rating);
		myGlobal.showShortToast(thisActivity, R.string.sending_message);
	}
	
	// Update rating info on screen
	private void updateRating(String data) {
		
		// Make sure data is available to be parsed
		if ((ratingBlock != null) && (ratingBar != null) && (ratingCount != null) && (data != null) && (data.length() >= 1) && (data.indexOf("AvgRating:") >= 0) && (data.indexOf(";NumRating:") >= 0)) {
			String[] ratingInfo = data.split(";");
				
			 float rating = new Float(ratingInfo[0].substring(ratingInfo[0].indexOf(":")+1));
			 String count = ratingInfo[1].substring(ratingInfo[1].indexOf(":")+1);
			 int numRatings = -1;
			 if ((count != null) && (count.length() > 0)) {
				 numRatings = new Integer(count); 
			 }
			 
			 // Update screen fields and JSONObject
			 try {
				 // Writing the new values into tsInfo lets a rebuild after rotation show the
				 // rated, read-only state.
				 tsInfo.put("Rating", rating);
				 tsInfo.put("NumRatings", numRatings);
				 tsInfo.put("AlreadyRated", true);
			 }catch (JSONException e) {
				 
			 }
			 if (rating > -1) {
					ratingBar.setIsIndicator(true);
					if (numRatings > -1) {
						if (numRatings == 1) {
							ratingCount.setText("(" + numRatings +" rating)");
						} else {
							ratingCount.setText("(" + numRatings +" ratings)");
						}
					} else {
						ratingCount.setVisibility(View.GONE);	
					}
				// The listener is removed before setRating, so the new average does not trigger
				// another confirm dialog.
				ratingBar.setOnRatingBarChangeListener(null);
				ratingBar.setRating(rating);
			 }
		}
	}

	// Display error message when rating couldn't be processed
	private void displayRatingError() {
	      	myGlobal.showLongToast(thisActivity, R.string.problem_rating_message);
	}

	// Prompt user to identify why the tour is flagged
	public void showFlagReasonBox() {
	       	// Picking a reason sends at once and closes the dialog. The choice index, 0 to 5,
	       	// selects the code passed to FlagUserTask, and no confirm step follows.
	       	AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
	       	builder.setCancelable(true);
	       	builder.setTitle("Reason for Flag");
	       	builder.setIcon(R.drawable.flag);
	       	final CharSequence[] items = {"Graphic Violence","Hate Speech", "Terms of Use Violation", "Sexually Explicit", "Other Mature Content", "Too Commercial"};
	       	builder.setSingleChoiceItems(items, -1,	new DialogInterface.OnClickListener() {
	       	    public void onClick(DialogInterface dialog, int item) {
	       			myGlobal.showShortToast(thisActivity, R.string.sending_message);
	       			String result = null;
					switch(item) {
					case 0:
	       				result = "graphicV";
	       				break;
	       			case 1:
	       				result = "have";
	       				break;
	       			case 2:
	       				result = "TOUV";
	       				break;
	       			case 3:
	       				result = "sexExp";
	       				break;
	       			case 4:
	       				result = "mature";
	       				break;
	       			case 5:
	       				result = "commercial";
	       				break;
	       			}
	       			mFlagTask = new FlagUserTask().execute(result);
	       			dialog.cancel();
	       	    }
	       	});

	       	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	          	public void onClick(DialogInterface dialog, int id) {
	       		dialog.cancel();
	          	}
	        });
	       	dialogFlag = builder.show();
	}

	// Let user know flag has been accepted
	private void reportFlagAccepted() {
		   	myGlobal.showShortToast(thisActivity, R.string.flag_received_message);
		   	flagButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (thisNickname == null) { 
					showLoginRequest("Log in to flag");
				} else {
					myGlobal.showShortToast(thisActivity, R.string.already_flagged_message);
				}
			}
		});

	}

	// Display error message when flag couldn't be processed
	private void displayFlagError() {
	      	myGlobal.showLongToast(thisActivity, R.string.problem_flag_message);	 
	}
	
	// Show/hide full description
	private void updateDesc() {
		// Only reachable when descr is longer than 150 characters, so cutting at 100 always has
		// enough text.
		showMoreDesc = !showMoreDesc;
		if (showMoreDesc) {
			description.setText(descr);
			more_description.setText(R.string.less_text);
		} else {
			description.setText(descr.substring(0, MAX_DESCR_SIZE) + "...");
			more_description.setText(R.string.more_text);
		}
	}
	
	// Show/hide full tags
		private void updateTags() {
			// Same toggle as updateDesc, for tags; the button exists only when tagInfo passed the
			// 150-character cut-off.
			showMoreTags = !showMoreTags;
			if (showMoreTags) {
				tags.setText(tagInfo);
				more_tags.setText(R.string.less_text);
			} else {
				tags.setText(tagInfo.substring(0, MAX_DESCR_SIZE) + "...");
				more_tags.setText(R.string.more_text);
			}
		}
	
	
	/**
	 * A file of 10 bytes or less, or one that fails to decode, shows the blank placeholder
	 * instead. Decode exceptions are reported, and the view is laid out again either way.
	 */
	private void updateImage (String fileName) {
		if (fileName != null) {
			Bitmap b = null;
			try {
				File thisFile = new File (dirpath, fileName);
				if (((thisFile.exists()) && (thisFile.length() > 10))) {
					b = BitmapFactory.decodeFile(dirpath + "/" + fileName);
				}
				if (b != null) {
					image.setImageBitmap(b);
				} else {
					image.setImageResource(R.drawable.blankscreen100);
				}
			} catch (Exception e) {
				reportError("Exception in Tour.updateImage: File is " + fileName + "Message is " + e.getMessage());
			}
			image.requestLayout();
		}
	}
	
	/**
	 * The target view is the one passed in, or else the child of tourstops whose index is given as
	 * text, e.g. " 3 " trims to 3. Non-numeric text just returns.
	 */
	private void updateImageTS (String fileName, String child, ImageView view) {
		if (fileName != null) {
			ImageView thisImage = null;
			int index = 0;
			if (view != null) {
				thisImage = view;
			} else if (child != null) {
				try {
					index = Integer.parseInt(child.trim()); 
				} catch (NumberFormatException nfe) {
					return;
				}
				LinearLayout tourstop = (LinearLayout)tourstops.getChildAt(index);	
				thisImage = (ImageView)tourstop.findViewById(R.id.tourstop_image);
			}
			if (thisImage != null) {
				try {
					Bitmap b = null;
					File thisFile = new File (dirpath, fileName);
					if (thisFile.exists() && (thisFile.length() > 10)) {
						b = BitmapFactory.decodeFile(dirpath + "/" + fileName);
					}
					if (b != null) {
	        			thisImage.setImageBitmap(b);
	        		} else {
	        			thisImage.setImageResource(R.drawable.blankscreen74);
	        		}
				} catch (Exception e) {
					reportError("Exception in Tour.updateImageTS: File is " + fileName + "Message is " + e.getMessage());
				}
				thisImage.requestLayout();
			}
		}
	}
	
	
	/**
	 * Sends the message, with a fixed prefix, to the server error report; null messages are
	 * dropped.
	 */
	private void reportError (String errorMsg) {
		if (errorMsg != null) { 
        	Global myGlobal = new Global();
        	myGlobal.reportError2Ixsano(thisActivity, "Problem in Android.Tour: Error is " + errorMsg);	
		}
	}
		
	// Let user know faves has been accepted
	private void reportFavesAccepted() {
		   	myGlobal.showShortToast(thisActivity, R.string.faves_received_message);
		   	favButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (thisNickname == null) { 
					showLoginRequest("Log in to add to favorites");
				} else {
					myGlobal.showShortToast(thisActivity, R.string.already_favorited_message);
				}
			}
		});

	}

	// Display error message when faves couldn't be processed
	private void displayFavesError() {
	      	myGlobal.showLongToast(thisActivity, R.string.problem_favoriting_message);	 
	}

	// Show playback of Tour
	private void playTour() {
		IxsanoMediaPlayer.show(this, -1, -1, tID, -1, !showAds);
	}
	
	// Map Tour Stops
	private void mapTourStops (){

		Mapper.show(this, -1, -1, tID , "Tour", infoIxsano);

	}
	
	
	// Get customer-specific data from Ixsano server
	private void getData(){
		  
		// Get Tour info
		t = new Thread() {
	        @Override
	        public void run() {
			// Always try to send the cust info to the service
		    	ArrayList<String> mydata = myGlobal.getCustomerInfo(Tour.this);
		    	// Add this activity's info
		    	mydata = addActivityInfo(mydata);
		    	// Convert array list to URL parameters
		    	String params = myGlobal.getURLParams(mydata);
		    	// Build request URL
		    	String URLString = getString(R.string.getContentPageInfoURL);
		    	// When Global produces no parameters, the bare URL is requested.
		    	if (params != null) {
			    	URLString += "?" + params;
		    	}	    	
		    	// infoIxsano is written on this worker thread and read on the UI thread after the
		    	// post. An interrupt from onDestroy stops the screen update, but the field is
		    	// still assigned.
		    	infoIxsano = myGlobal.getDataFromIxsano(URLString);
		    	if (!isInterrupted()) {
		    		mHandler.post(mUpdateResults);
		    	}
	    }
	  };
	  t.start(); 
	}

	/**
	 * Removing pending copies of itself first means several quick posts still lead to a single
	 * setupScreen run.
	 */
	final Runnable mUpdateResults = new Runnable() {
		  public void run() {
			  mHandler.removeCallbacks(mUpdateResults);
			  setupScreen();
			}
		};
		
	// Adds activity info to URL parameter call
	private ArrayList<String> addActivityInfo(ArrayList<String> data) {
		if ((data != null) && (data.size() >= 1)) {
		data.add("ctid");
		data.add("" + ctID);
		data.add("tid");
		data.add("" + tID);
		data.add("tsid");
		data.add("" + tsID);		
		return data;
		} else {
		return null;	
		}
	}	
	
	// Store data to local cache for rotation
	boolean isInputsChanged = false;
	/**
	 * Hands tsInfo to the next instance after a rotation. It returns null while a login or unit
	 * change is pending, so the next instance fetches fresh data.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {   
		JSONObject thisStoredata = null;
		if (!isInputsChanged) {
				thisStoredata = tsInfo;
		}
		return thisStoredata;
	}
	
	// Store instance state
	@Override
	  protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_TSID, tsID);
		outState.putInt(STATE_CTID, ctID);
		outState.putInt(STATE_TID, tID);
		outState.putString (STATE_BA, backActivity);
		outState.putString(STATE_INFO, infoIxsano);

	}
	
	@Override  
	public void onConfigurationChanged(Configuration newConfig) {   
		super.onConfigurationChanged(newConfig);
		storeddata= tsInfo;
		if (topads != null) {
			topads.stopFlipping();
		}
		if (middleads != null) {
			middleads.stopFlipping();
		}
		if (bottomads != null) {
			bottomads.stopFlipping();
		}
		topads= null;
		middleads = null;
		bottomads = null;
		if ((dialogLogin != null) && (dialogLogin.isShowing())) {
			dialogLogin.dismiss();
		}
		if ((dialogFlag != null) && (dialogFlag.isShowing())) {
			dialogFlag.dismiss();
		}
		if ((dialogRating != null) && (dialogRating.isShowing())) {
			dialogRating.dismiss();
		}
		setupViews();
		setupScreen();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (topads != null) {
			topads.stopFlipping();
		}
		if (middleads != null) {
			middleads.stopFlipping();
		}
		if (bottomads != null) {
			bottomads.stopFlipping();
		}
			
	}

	// Dismiss dialogs when stopped
	@Override
	public void onStop () {  
		super.onStop();
		if ((dialogLogin != null) && (dialogLogin.isShowing())) {
			dialogLogin.dismiss();
		}
		if ((dialogFlag != null) && (dialogFlag.isShowing())) {
			dialogFlag.dismiss();
		}
		if ((dialogRating != null) && (dialogRating.isShowing())) {
			dialogRating.dismiss();
		}
	}
	
	@Override
	public void onDestroy () {
		super.onDestroy();
		
		// Clean up photo call
		// If userTask is still running, kill it
		int max = mTaskGroup.size();
		// Running tasks are cancelled, so none reaches onPostExecute after this.
		for (int i=0; i<max; i++) {
			UserTask<String, Void, String[]> thisTask = mTaskGroup.get(i);
			if (thisTask != null) {
				if (thisTask.getStatus() == UserTask.Status.RUNNING) {
					thisTask.cancel(true);
				}
			}
		}
		if ((mRatingTask != null) && (mRatingTask.getStatus() == UserTask.Status.RUNNING)) {
			mRatingTask.cancel(true);
		}
		if ((mFlagTask != null) && (mFlagTask.getStatus() == UserTask.Status.RUNNING)) {
			mFlagTask.cancel(true);
		}
		if ((mFavesTask != null) && (mFavesTask.getStatus() == UserTask.Status.RUNNING)) {
			mFavesTask.cancel(true);
		}
		if ((cc != null) && (cc.isAlive())) {
			cc.interrupt();
		}
		if ((t != null) && (t.isAlive())) {
			t.interrupt();
		}
		if (imageHandler != null) {
			imageHandler.removeCallbacks(clearImage);
		}
		if (topads != null) {
			topads.deleteAds();
		}
		if (middleads != null) {
			middleads.deleteAds();
		}
		if (bottomads != null) {
			bottomads.deleteAds();
		}

		// Deleting the image directory means the next visit downloads the images again.
		final String dir = "tpage";
		myGlobal.deleteDir(this, dir);
	}

	// Download image
	private class PhotoUserTask extends UserTask<String, Void, String[]> {
		@Override
		public String[] doInBackground(String... params) {
        	String imageURLStr = params[0];
        	String fileName = params[1];
        	String childPosition = params[2];
        	
    	URL imageUrl = null;
        if (imageURLStr == null) {
        	return null;
        } else if (fileName == null) {  
        	return null;
        } else {     
           try {
        	// Open a connection to the Image URL
           	 	imageUrl = new URL(imageURLStr);	
				HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
			    // Connecting and reading each time out after TIME_OUT, 30000 ms (30 s).
			    conn.setConnectTimeout(TIME_OUT);
			    conn.setReadTimeout(TIME_OUT);
				String userAgent = "IxsanoAndroid";
				conn.setRequestProperty("User-Agent", userAgent);
				conn.connect();
				
		    	// Set up everything before downloading in case error
				File f = new File(dirpath, fileName);
	            FileOutputStream os = new FileOutputStream(f);
	            InputStream is = conn.getInputStream();
			    BufferedInputStream in = new BufferedInputStream(is, IO_BUFFER_SIZE);
			    OutputStream out = null;
			    boolean saved = false;
			    try {
			    	final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			    	out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
			    	copy (in, out);	
			    	out.flush();
			    	byte[] data = dataStream.toByteArray();
			    	os.write(data);
			    	saved = true;
			    } catch (IOException e) {
			    	reportError("Problem in Android.Tour.IOException: Image URL is " + imageURLStr + ". Message is " + e.getMessage());
			    } catch (Exception e) { 
			    	f.delete();
			    	reportError("Problem in Android.Tour.Exception: Image URL is " + imageURLStr + ". Message is " + e.getMessage());
			    } finally {  
			    	// Closing is attempted for every stream and the connection. Any error here is
			    	// reported and makes the task return null.
			    	try {
			    		os.flush();
			    		os.close();
			    		closeStream(in);
			    		closeStream(out);
			    		is.close();
			    		conn.disconnect();
			    	} catch (Exception e) {
			    		reportError("Problem in Android.Tour.Exception: Exception while closing streams for Image URL is " + imageURLStr + ". Message is " + e.getMessage());
			    		return null;
			    	}
			    }
			    // Nothing saved means null, so onPostExecute leaves the image as it is.
			    if (!saved) {
			    	return null;
			    }
           } catch (Exception e) { 
        	   reportError("Problem in Android.Tour.Exception: Exception while loading imageURLStr = " + imageURLStr + ". Message is " + e.getMessage());
        	   return null;
           } 
           
           // Image saved, now update images
           return new String[] {fileName, childPosition};
        }
		}
		
		@Override
		public void onPostExecute (String[] data) {
			// A null row index means the main image; anything else goes to updateImageTS with no
			// explicit view.
			if (data != null) {
				if (data[1] == null) {
		    		updateImage(data[0]);
				} else {
					updateImageTS(data[0], data[1], null);
				}
			}
			
		}
		
		/**
		 * Copies in chunks of up to 4096 bytes until read returns -1 at end of stream.
		 */
		private void copy(InputStream in, OutputStream out) throws IOException {
		    byte[] b = new byte[IO_BUFFER_SIZE];
		    int read;
		    while ((read = in.read(b)) != -1) {
		        out.write(b, 0, read);
		    }
		}
		
		
	}
	
	/**
	 * Accepts null and ignores failures to close.
	 */
	private void closeStream (Closeable stream)  {
		if (stream != null) {
		    try {
		        stream.close();
		    } catch (IOException e) {
		        // ignore
		    }
		}
	}
	
	// Rating call
	private class RatingUserTask extends UserTask<Integer, Void, String> {
	/**
	 * Posts the customer fields, page ids and rating as the request body. The reply lines are
	 * joined into one string; any failure gives null, which onPostExecute reports as a rating
	 * error.
	 */
	@Override
	public String doInBackground(Integer... params) {
        
		String ratingURLStr = getString(R.string.ratingsURL);

		// Always try to send the cust info to the service
	    	ArrayList<String> mydata = myGlobal.getCustomerInfo(thisActivity);
	    	
	    	// Add this activity's info
	    	mydata = addActivityInfo(mydata);
	    	mydata.add("rating");
	    	mydata.add(""+params[0]);
	    
	    	// Convert array list to URL parameters
	    	String URLparams = myGlobal.getURLParams(mydata);
		
		HttpURLConnection connection = null;
		String data = null;
		
        try {
        	URL ratingUrl = new URL(ratingURLStr);
	        connection = (HttpURLConnection) ratingUrl.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml");
        	connection.setConnectTimeout(TIME_OUT);
        	connection.setReadTimeout(TIME_OUT);
	        String userAgent = "IxsanoAndroid";
			connection.setRequestProperty("User-Agent", userAgent);
						
			connection.connect();
		
			// Set up output streams and begin sending data
			if(URLparams.length() > 0) {
				OutputStream outputStream = null;
				try {
					outputStream = connection.getOutputStream();
					OutputStreamWriter out = new OutputStreamWriter(outputStream);

					out.write(URLparams.toString());
					out.flush();
					out.close();
				} finally {
					if(outputStream != null) {
						outputStream.close();
					}
				}
			}
					// Set up input streams and begin reading data
					InputStream inputStream = null;
					StringBuffer datain = new StringBuffer();
					String string;
					try {
						inputStream = connection.getInputStream();
						if(inputStream != null) {
						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
							// readLine drops line breaks, so a two-line reply "a" and "b" becomes
							// "ab".
							while ((string = reader.readLine()) != null) {
								datain.append(string);
							}
						}
						data = datain.toString();
					} finally {
						if(inputStream != null) {
							inputStream.close();
						}
					}
        } catch (IOException e) {
	      	reportError("Problem in Android.Tour.IOException: Could not send rating = " + params[0] + " for " + URLparams +". Message is " + e.getMessage());
	      	data = null;
        } catch (Exception e) { 
	      	reportError("Problem in Android.Tour.Exception: Could not send rating = " + params[0] + " for " + URLparams +". Message is " + e.getMessage());
	      	data = null;
	    } finally {
	       try {
	           connection.disconnect();
	       } catch (Exception e) { 
		      	reportError("Problem in Android.Tour.Exception: Exception while closing streams for Rating URL is " + URLparams +". Message is " + e.getMessage());
		       return null;
	       }
        }
 return data;
 }
	 
	
	// Verify result and display updates
	@Override
	public void onPostExecute (String data) {
		
	       // An empty or null reply shows the rating error; anything else goes to updateRating,
	       // which ignores replies without both markers.
	       if ((data == null) || (data.length() < 1)) {
			   displayRatingError();
			} else {
				updateRating(data);			
			}
		}	
	}
	

	
// Favorites call
	private class FavesUserTask extends UserTask<Void, Void, String> {
	   /**
	    * Sends the same customer fields and page ids as a form-encoded POST, and returns the
	    * joined reply, or null on any failure.
	    */
	   @Override
	   public String doInBackground(Void... params) {
	                     
		// Build URL with params included
		URL url = null;
		String URLStr = getString(R.string.add2FavesURL);
		
		// Always try to send the cust info to the service
	    	ArrayList<String> mydata = myGlobal.getCustomerInfo(thisActivity);
	    	
	    	// Add this activity's info
	    	mydata = addActivityInfo(mydata);
	    	
	    	// Convert array list to URL parameters
	    	String URLparams = myGlobal.getURLParams(mydata);
		
		HttpURLConnection connection = null;
		String data = null;
		
          try {
        	   url = new URL(URLStr);
        	
		   connection = (HttpURLConnection)url.openConnection();
 	   		  connection.setRequestMethod("POST");
 	   		  connection.setDoInput(true);
 	   		  connection.setDoOutput(true);
 	   		  connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
 	   		  connection.setConnectTimeout(TIME_OUT);
 	   		  connection.setReadTimeout(TIME_OUT);
 	   		  String userAgent = "IxsanoAndroid";
 	   		  connection.setRequestProperty("User-Agent", userAgent);
 	   
 	   		 connection.connect();
 	   
 	   		 // Set up output streams and begin sending data
 	   		 if(URLparams.length() > 0) {
 	   		 	OutputStream outputStream = null;
 	   		 	try {
 	   		 		outputStream = connection.getOutputStream();
 	   		 		OutputStreamWriter out = new OutputStreamWriter(outputStream);
 	   		 		out.write(URLparams.toString());
 	   		 		out.flush();
 	   		 		out.close();
 	   		 	} finally {
 	   		 		if(outputStream != null) {
 	   		 			outputStream.close();
 	   		 		}
 	   		 	}
 	   		 }
 			 		   
 	   		 // Set up input streams and begin reading data
 	   		 InputStream inputStream = null;
 	   		 StringBuffer datain = new StringBuffer();
 	   		 String string;
 	   		 try {
 	   		 	inputStream = connection.getInputStream();
 	   		 	if(inputStream != null) {
 	   		 		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
 	   		 		while ((string = reader.readLine()) != null) {
 	   		 			datain.append(string);
 	   		 		}
 	   		 	}
 	   		 	data = datain.toString();
 	   		 } finally {
 	   		 	if(inputStream != null) {
 	   		 		inputStream.close();
 	   		 	}
 	   		 }
	   } catch (IOException e) {
	     	reportError("Problem in Android.Tour.IOException: Could not save favorite for " + URLparams +". Message is " + e.getMessage());
	     	data = null;
       } catch (Exception e) { 
		reportError("Problem in Android.Tour.Exception: Could not save favorite for " + URLparams +". Message is " + e.getMessage());
		data = null;
	   } finally {
          try {
              connection.disconnect();
          } catch (Exception e) { 
		      	reportError("Problem in Android.Tour.Exception: Exception while closing streams for add2FavesURL is " + URLparams +". Message is " + e.getMessage());
		       return null;
	       }
       }
 	   return data;
}
	 
	
	// Verify result and display updates
	@Override
	public void onPostExecute (String data) {
		
	       // Only the exact reply "FavesOK" counts as success; any other text, or null, shows the
	       // error toast.
	       if ((data == null) || (!data.equals("FavesOK"))) {
			   displayFavesError();
			} else {
				reportFavesAccepted();
			}
		}	
	}

	// Flag call
	private class FlagUserTask extends UserTask<String, Void, String> {
		/**
		 * Adds the chosen flag code to the customer fields and page ids, posts them, and returns
		 * the joined reply or null.
		 */
		@Override
		public String doInBackground(String... params) {
	                     
		// Build URL with params included
			URL flagUrl = null;
			String flagURLStr = getString(R.string.flagURL);
		
			// Always try to send the cust info to the service
			ArrayList<String> mydata = myGlobal.getCustomerInfo(thisActivity);

			// Add this activity's info
			mydata = addActivityInfo(mydata);
			mydata.add("flag");
			mydata.add(params[0]);
			
			// Convert array list to URL parameters
			String URLparams = myGlobal.getURLParams(mydata);
		
			HttpURLConnection connection = null;
			String data = null;
		
			try {
				flagUrl = new URL(flagURLStr);
				connection = (HttpURLConnection)flagUrl.openConnection();
					connection.setRequestMethod("POST");
					connection.setDoInput(true);
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "text/xml");
					connection.setConnectTimeout(TIME_OUT);
					connection.setReadTimeout(TIME_OUT);
					String userAgent = "IxsanoAndroid";
					connection.setRequestProperty("User-Agent", userAgent);
			
					connection.connect();
			
					// Set up output streams and begin sending data
					if(URLparams.length() > 0) {
						OutputStream outputStream = null;
						try {
							outputStream = connection.getOutputStream();
							OutputStreamWriter out = new OutputStreamWriter(outputStream);
	
							out.write(URLparams.toString());
							out.flush();
							out.close();
						} finally {
							if(outputStream != null) {
								outputStream.close();
							}
						}
					}
						
					// Set up input streams and begin reading data
					InputStream inputStream = null;
					StringBuffer datain = new StringBuffer();
					String string;
					try {
						inputStream = connection.getInputStream();
						if(inputStream != null) {
							BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
							while ((string = reader.readLine()) != null) {
								datain.append(string);
							}
						}
						data = datain.toString();
					} finally {
						if(inputStream != null) {
							inputStream.close();
						}
					}
			} catch (IOException e) {
				
			     	reportError("Problem in Android.Tour.IOException: Could not send flag = " + params[0] + " for " + URLparams +". Message is " + e.getMessage());
			     	data = null;
		    } catch (Exception e) {
			
				reportError("Problem in Android.Tour.Exception: Could not send flag = " + params[0] + " for " + URLparams +". Message is " + e.getMessage());
				data = null;
			} finally {
		       try {
		           connection.disconnect();
		       } catch (Exception e) { 
	
			       reportError("Problem in Android.Tour.Exception: Exception while closing streams for Flag URL is " + URLparams +". Message is " + e.getMessage());
			       return null;
		       }
	       }
		return data;
		}
	 
	
	// Verify result and display updates
	@Override
	public void onPostExecute (String data) {
		
	       // Only the exact reply "OK" counts as accepted.
	       if ((data == null) || (!data.equals("OK"))) {
			   displayFlagError();
			} else {
				reportFlagAccepted();
			}
		}
	}
	
	
// Handler 
	  
	  final Runnable clearImage = new Runnable() {
		  // Clears the tap tint and drops the handler. onDestroy checks imageHandler for null, so
		  // there is nothing to cancel once this has run.
		  public void run() {
			  imageHandler.removeCallbacks(clearImage);
				imageHandler = null;
				image.clearColorFilter();
			}
		};
	@Override   
	public boolean onCreateOptionsMenu(Menu menu) {	
		myGlobal.populateMenu(this, menu);
		thisMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override   
	public boolean onPrepareOptionsMenu(Menu menu) {	
		myGlobal.populateMenu(this, menu);
		return super.onPrepareOptionsMenu(menu);
	}	
	
	@Override
	public boolean onMenuItemSelected (int featureId, MenuItem item) {
		myGlobal.performMenuOptions(this, thisMenu, item);
		return super.onMenuItemSelected(featureId, item);
	}

}
