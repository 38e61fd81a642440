/*
 * Shows one custom tour page built from JSON. The launching Intent, or the saved state on
 * recreation, supplies the custom tour, tour and tour stop IDs and an optional JSON string. When
 * no page data is held, getData fetches the JSON on a background thread. mUpdateResults then runs
 * setupScreen on the UI thread, which fills the layout and turns the Results array into tappable
 * tour stop rows. Rating, flag and favorite actions each POST parameters built by addActivityInfo
 * from a UserTask and change the UI from the reply text. Parsed JSON is kept across configuration
 * changes, and onDestroy cancels tasks, interrupts threads and deletes the image directory.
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

/**
 * The activity's fields are shared between the UI thread and the background work. getData writes
 * infoIxsano from its own thread, and the UserTask subclasses deliver their results through
 * onPostExecute. The view fields are reassigned each time setupViews and setupScreen run, so any
 * reference to an old view becomes stale after the layout is rebuilt.
 */
public class CustomTour extends Activity {
	
    private static final String TAG = "CustomTour";
    /**
     * Converts degrees to the integer millionths stored in IxsanoInfo.lat and lng.
     */
    public static final double MILLION = 1000000.0;
    /**
     * Bundle keys written by onSaveInstanceState and read back by initialize when the activity is
     * recreated. They hold the same values as the EXTRA_ keys below, stored under separate names.
     */
    private static final String STATE_INFO = "com.ixsano.tourstop.state_infoIxsano";
	private static final String STATE_TSID = "com.ixsano.tourstop.state_tsid";
	private static final String STATE_CTID = "com.ixsano.tourstop.state_ctid";
	private static final String STATE_TID = "com.ixsano.tourstop.state_tid";
	/**
	 * Intent extra keys written by show and read by initialize on a fresh launch. Each one may be
	 * absent, in which case initialize falls back to -1 or null.
	 */
	private static final String EXTRA_INFO = "com.ixsano.tourstop.infoIxsano";
	private static final String EXTRA_TSID = "com.ixsano.tourstop.tsID";
	private static final String EXTRA_CTID = "com.ixsano.tourstop.ctID";
	private static final String EXTRA_TID = "com.ixsano.tourstop.tID";
	private static final String STATE_BA = "com.ixsano.tourstop.state_backActivity";
	private static final String EXTRA_BA = "com.ixsano.tourstop.backActivity";
	/**
	 * Delay after a tap on the page image before clearImage removes the tint applied by the click
	 * listener.
	 */
	private static final int CLEAR_IMAGE_INTERVAL_MILLIS = 4000;
	/**
	 * Description and tags longer than MAX_DESCR_SIZE_OFFSET (150) characters are cut to their
	 * first MAX_DESCR_SIZE (100) characters plus "...". Texts of 101 to 150 characters are shown
	 * whole, so a "more" button always hides at least 51 characters.
	 */
	private static final int MAX_DESCR_SIZE = 100;
	private static final int MAX_DESCR_SIZE_OFFSET = 150;
	/**
	 * Used as both the connect timeout and the read timeout on every HTTP connection this activity
	 * opens.
	 */
	private static final int TIME_OUT = 30000; //milliseconds
	/**
	 * Name of the private app directory that holds downloaded images. onDestroy deletes the whole
	 * directory.
	 */
	private static final String dir = "ctpage";
    /**
     * Buffer size for the buffered image streams and for copy.
     */
    private static final int IO_BUFFER_SIZE = 4 * 1024;
	
	String mapdata = null;
	/**
	 * Toggled by updateDesc. False means the description shows the truncated form; updateTags uses
	 * showMoreTags the same way.
	 */
	private boolean showMoreDesc = false;
	private boolean showMoreTags = false;
	String descr = null;
	String tagInfo = null;
	/**
	 * The three IDs default to -1. initialize requires ctID to be positive. All three are sent
	 * with every backend request, and they decide which link the share button builds.
	 */
	private int tID = -1;
	private int ctID = -1;
	private int tsID = -1;
	/**
	 * Label for the header's back button; it may be null, in which case the layout's own text
	 * stays.
	 */
	private String backActivity = null;
	/**
	 * Passed to TourStop as the back label when a row is tapped.
	 */
	private String forwardActivity = "Custom Tour";
	/**
	 * Raw page JSON text. It comes from the Intent, the saved state or getData's background
	 * thread, and it is parsed into tsInfo only when tsInfo is null.
	 */
	private String infoIxsano = null;
	/**
	 * Parsed page data. updateRating writes new rating values into it, and
	 * onRetainNonConfigurationInstance hands it on, so rating edits survive a retained restart.
	 */
	private JSONObject tsInfo = null;
	/**
	 * JSON retained from a previous instance or kept by onConfigurationChanged. When non-null,
	 * setupScreen uses it instead of parsing infoIxsano.
	 */
	private JSONObject storeddata = null;
	/**
	 * Tour stop rows built from the Results array. Each entry's listPosition matches its index in
	 * this list.
	 */
	List<IxsanoInfo> ts = null;
	TourTSAdapter adapter = null;
	AdView topads = null;
	AdView middleads = null;
	AdView bottomads = null;
	/**
	 * Photo tasks are also collected in mTaskGroup so onDestroy can cancel any that are still
	 * running.
	 */
	private UserTask<String, Void, String[]> mPhotoTask;
	private final Global myGlobal = new Global();
	private CheckConn cc = null;
	private UserTask<Integer, Void, String> mRatingTask;
	private UserTask<String, Void, String> mFlagTask;
	private UserTask<Void, Void, String> mFavesTask;
	Menu thisMenu = null;
	String thisNickname = null;
	String thisLU = null;
	private ArrayList<UserTask<String, Void, String[]>> mTaskGroup = new ArrayList<UserTask<String, Void, String[]>>();
    /**
     * Set in setupScreen only when the page has an ImageURL. updateImage and PhotoUserTask build
     * file paths from it.
     */
    private String dirpath = null;
    File directory = null;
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
	TextView date_addedList = null;
	TextView formatList = null;
	TextView authorList = null;
	ImageView iconList = null;
	ImageView pointerList = null;
	ImageView star1List = null;
	ImageView star2List = null;
	ImageView star3List = null;
	ImageView star4List = null;
	ImageView star5List = null;
	LinearLayout tourstops = null;
    /**
     * Created on the UI thread when the activity is constructed, so Runnables posted to it, such
     * as mUpdateResults, run on the UI thread even when posted from getData's worker thread.
     */
    final Handler mHandler = new Handler();
    /**
     * Worker thread started by getData. onDestroy interrupts it, and getData's run checks the
     * interrupt flag before posting results.
     */
    Thread t = null;
    private Handler imageHandler;
    Activity thisActivity = null;
    ViewAnimator mSwitcher = null;
    AlertDialog dialogLogin = null;
    AlertDialog dialogFlag = null;
    AlertDialog dialogRating = null;
    /**
     * Set to true in onStart when the nickname or length unit has changed, and cleared at the end
     * of setupScreen. While it is true, onRetainNonConfigurationInstance returns null so stale
     * JSON is not handed to the next instance.
     */
    boolean isInputsChanged = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisActivity = this;
        // Nickname and length unit are recorded now so onStart and onResume can detect whether
        // they changed while another activity was in front.
        thisNickname = myGlobal.getNickname(thisActivity);
        thisLU = myGlobal.getPrefLengthUnit(thisActivity);

        // initialize fails when ctID is not positive, for example when the Intent carried no ctID
        // extra. The activity then opens the error screen and finishes without building views.
        if(!initialize(savedInstanceState)) {
    		myGlobal.go2NextActivity(this, getString(R.string.error_activity));
    		finish();
    	} else {
    		setupViews();
    	}
    }
    
    @Override
	protected void onStart() {
        super.onStart();        
        // onStart can run more than once, including from onResume, so any earlier connection
        // checker is interrupted before it is replaced.
        if(cc != null) {
        	cc.interrupt();
        }
    	cc = new CheckConn(thisActivity, true, "CustomTour");
    	cc.start();
        if(myGlobal.getLat(thisActivity) <= -99999999) { //user has not set their location yet
     		// With no stored location, the user is sent to the location access screen and this
     		// pass loads no page data.
     		myGlobal.showCurrLocAccess(thisActivity, "CustomTour", true, -1, backActivity, -1, ctID, -1);
     	} else {	
            // This is the tsInfo returned by onRetainNonConfigurationInstance, or null when none
            // was retained. When present it takes priority over infoIxsano in setupScreen.
            storeddata = (JSONObject) getLastNonConfigurationInstance();
        	String checkNickname = myGlobal.getNickname(thisActivity);
        	String checkLU = myGlobal.getPrefLengthUnit(thisActivity);
        	//this activity was called from somewhere else so we have to check if user data has changed
        	if(!TextUtils.equals(checkNickname, thisNickname) || !TextUtils.equals(checkLU, thisLU)) { //must get data again
                // Clearing both the parsed and the raw JSON makes setupScreen rebuild from fresh
                // data. setupViews replaces the layout so the switcher starts again at its first
                // child.
                tsInfo = null;
                infoIxsano = null;
                isInputsChanged = true;
                setupViews();
        	}
        	thisNickname = checkNickname;
        	thisLU = checkLU;
        	// A fetch starts only when neither the raw text nor retained JSON is available.
        	// Otherwise the held data is posted straight to setupScreen.
        	if(infoIxsano == null && storeddata == null) { //going to the network so need to use a new thread
        		getData();
            } else { //already have data for the activity
                // This thread does nothing but post mUpdateResults, so setupScreen still runs on
                // the UI thread through mHandler.
                Thread localt = new Thread() {
                    public void run() {
                        mHandler.post(mUpdateResults);
                    }
                };
                localt.start();
            }
     	}
    }
    
    @Override
    protected void onResume() {
		super.onResume();       
        String checkNickname = myGlobal.getNickname(thisActivity);
    	String checkLU = myGlobal.getPrefLengthUnit(thisActivity);
    	// A changed nickname or length unit reruns onStart to reload the page. Otherwise, ad
    	// flipping that onPause stopped is restarted.
    	if(!TextUtils.equals(checkNickname, thisNickname) || !TextUtils.equals(checkLU, thisLU)) {
    		//this activity was called from somewhere else so we have to check if user data has changed
    		onStart();
    	} else {
    		if(topads != null) topads.startFlipping();
    		if(middleads != null) middleads.startFlipping();
    		if(bottomads != null) bottomads.startFlipping();
    	}
    }
    
    /* Initial call from the parent activity */
    static void show(Activity context, int thisTSID, int thisCTID, int thisTID, String ba, String info) {
    	// Any of the IDs may be -1, but the started activity needs thisCTID to be positive or it
    	// goes to the error screen. A null info makes the new activity fetch its data from the
    	// backend.
    	Intent intent = new Intent(context, CustomTour.class);
        intent.putExtra(EXTRA_TSID, thisTSID);
        intent.putExtra(EXTRA_CTID, thisCTID);
        intent.putExtra(EXTRA_TID, thisTID);
        intent.putExtra(EXTRA_BA, ba);
        intent.putExtra(EXTRA_INFO, info);
        context.startActivity(intent);
    }
    
    private boolean initialize(Bundle savedInstanceState) {
        // Saved state takes precedence. On recreation the Intent extras are not read at all, so
        // the saved IDs and saved JSON text win.
        if (savedInstanceState != null) {
        	tsID = savedInstanceState.getInt(STATE_TSID);
        	ctID = savedInstanceState.getInt(STATE_CTID);
        	tID = savedInstanceState.getInt(STATE_TID);
        	backActivity = savedInstanceState.getString(STATE_BA);
        	infoIxsano = savedInstanceState.getString(STATE_INFO);
        } else {
        	Bundle extras = getIntent().getExtras();
        	if (extras != null) {
        		// Missing extras fall back to -1 for IDs and null for strings, matching the
        		// fields' defaults.
        		tsID = extras.containsKey(EXTRA_TSID) ? extras.getInt(EXTRA_TSID) : -1;
        		ctID = extras.containsKey(EXTRA_CTID) ? extras.getInt(EXTRA_CTID) : -1;
        		tID = extras.containsKey(EXTRA_TID) ? extras.getInt(EXTRA_TID) : -1;
        		backActivity = extras.containsKey(EXTRA_BA) ? extras.getString(EXTRA_BA) : null;
        		infoIxsano = extras.containsKey(EXTRA_INFO) ? extras.getString(EXTRA_INFO) : null;
        	}
        }
        // Only a positive ctID counts as success; for example, 0 or -1 both return false.
        return (ctID > 0);
    }
    
    private void setupViews() {
        // Inflating the layout discards every view reference taken earlier. setupViews is called
        // from onCreate, from onStart on a user change and from onConfigurationChanged, and
        // setupScreen must run afterwards to refill the page.
        setContentView(R.layout.tourstop);
        
        ImageView geogadname = (ImageView) findViewById(R.id.geogadname);
		// Tapping the logo opens Explore and finishes this activity rather than leaving it on the
		// back stack.
		geogadname.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Explore.show(thisActivity);
				finish();
			}
		});

        backButton = (Button) findViewById(R.id.header_left_button);
        backButton.setVisibility(View.VISIBLE);
        if(backActivity != null) backButton.setText(backActivity);
        backButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			finish();
    		}
    	});
        header = (TextView) findViewById(R.id.header_label);
        header.setVisibility(View.VISIBLE);
        header.setText("Custom Tour");
        mSwitcher = (ViewAnimator) findViewById(R.id.switcher_menu);
        // setupScreen advances this switcher to its second child once the page content has been
        // filled.
        mSwitcher.setAnimateFirstView(true);
    }
    
    private void go2NetworkError() {
    	myGlobal.go2NextActivity(this, getString(R.string.networkerror_activity));
    }
    
    /**
     * Builds the page from the retained JSONObject if there is one, otherwise from the raw
     * infoIxsano string. Null or unparsable text means no usable page data, so it goes to the
     * network error screen.
     */
    private void setupScreen() {
        // Must populate fields from either JSON or saved instance
        if(storeddata == null) {
            if(infoIxsano == null) {
            	go2NetworkError();
                return;
            }
            // An already parsed tsInfo is reused rather than re-parsed, so rating values written
            // into it by updateRating stay visible.
            if(tsInfo == null) {
            	try {
            		tsInfo = new JSONObject(infoIxsano);
                } catch(Exception e) {
                    go2NetworkError();
                    return;
                }
            }
        } else {
        	// The retained object itself becomes tsInfo, so later writes from updateRating go into
        	// the same object that the next retention hands on.
        	tsInfo = storeddata;
        }

        playButton = (Button) findViewById(R.id.header_right_button);
        playButton.setVisibility(View.VISIBLE);
        playButton.setText("Play");
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	playTour();
            }
        });

        title = (TextView) findViewById(R.id.title);
        title.setText(tsInfo.optString("Title", " "));
        
    	roundBox = (LinearLayout) findViewById(R.id.roundbox);
    	roundBox.setMinimumWidth(310);
    	RelativeLayout frame = (RelativeLayout) findViewById(R.id.frame);
    	
        // Format picks the frame background by substring, checking "Audio" first. For example,
        // "Audio/Video" gets the red frame, "Video" gets yellow and any other value gets orange. A
        // missing Format leaves the layout's own background.
        String formatInfo = tsInfo.optString("Format", null);
        if(formatInfo != null) {
        	if(formatInfo.indexOf("Audio") > -1) {
        		frame.setBackgroundResource(R.drawable.red_round);
        	} else if(formatInfo.indexOf("Video") > -1) {
        		frame.setBackgroundResource(R.drawable.yellow_round);
        	} else {
        		frame.setBackgroundResource(R.drawable.orange_round);
        	}
        }
        
        image = (ImageView) findViewById(R.id.image);
        String displayImage = tsInfo.optString("ImageURL", null);
        if(displayImage == null) {
        	image.setVisibility(View.GONE);
        } else {
        	// dir is a non-null constant, so the directory is always resolved whenever an image is
        	// present, before dirpath is used below.
        	if(dir != null) {
    	        directory = thisActivity.getDir(dir, Context.MODE_PRIVATE);
    	        dirpath = directory.getAbsolutePath();
    	    }

            Global myGlobal = new Global();
        	String fileName = myGlobal.getStoredImageFileName(displayImage);
    	    // A cached file is shown at once. Otherwise PhotoUserTask downloads it, with temp[2]
    	    // left null so onPostExecute treats the result as the page image rather than a list
    	    // row.
    	    if(myGlobal.alreadyDownloaded(thisActivity, dir, fileName)) {
    	    	updateImage(fileName);
    	    } else {            
    	    	String[] temp = new String[3];
    	    	temp[0] = displayImage;
    	    	temp[1] = fileName;
    	    	mPhotoTask = new PhotoUserTask().execute(temp);
                mTaskGroup.add(mPhotoTask);
    	    }
    	    // A tap tints the image, starts the player, then schedules clearImage on imageHandler.
    	    // imageHandler is created here on the UI thread, so the delayed Runnable also runs on
    	    // the UI thread; the extra thread only does the scheduling.
    	    image.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				int darkenColor = Color.parseColor("#FFFFFF00");
    				image.setColorFilter(darkenColor, PorterDuff.Mode.MULTIPLY);
    				playTour();
    				imageHandler = new Handler();
    				Thread clearImg = new Thread() {
                        public void run() {
                        	imageHandler.postDelayed(clearImage, CLEAR_IMAGE_INTERVAL_MILLIS);
                        }
                    };
                    clearImg.start();
    			}
    	    });
        }
        
        String authorName = tsInfo.optString("Author", null);
        author = (TextView) findViewById(R.id.author);
        if(authorName != null) {
        	author.setText(authorName);
        }
        
        // The format label's background follows the same Audio, then Video, then other order as
        // the frame choice above.
        if(formatInfo != null) {
            format = (TextView) findViewById(R.id.format);
            format.setText(formatInfo);
            format.setPadding(2, 2, 2, 2);
            if(formatInfo.indexOf("Audio") > -1) {
        		format.setBackgroundColor(0x99ff0000);
        	} else if(formatInfo.indexOf("Video") > -1) {
        		format.setBackgroundColor(0x99ffff47);
        	} else {
        		format.setBackgroundColor(0x99fb7203);
        	}
        }

        String distanceInfo = tsInfo.optString("Distance", null);
        distance = (TextView) findViewById(R.id.distance);
        if(distanceInfo != null) {
        	distance.setText(distanceInfo);
        }

        String duration = tsInfo.optString("Time", null);
        time = (TextView) findViewById(R.id.time);
        if(duration != null) {
        	time.setText(duration);
        }
        
        String dateAdded = tsInfo.optString("Uploaded", null);
        uploaded = (TextView) findViewById(R.id.date_added);
        if(dateAdded != null) {
        	uploaded.setText(dateAdded);
        }
        
        descr = tsInfo.optString("Descr", null);
        description = (TextView) findViewById(R.id.description);
        // For a 200-character description the view shows characters 0 to 99 plus "...", and the
        // "more" button switches between that and the full text through updateDesc.
        if(descr != null) {
        	if(descr.length() > MAX_DESCR_SIZE_OFFSET) {
        		description.setText(descr.substring(0,MAX_DESCR_SIZE) + "...");
            	more_description = (Button) findViewById(R.id.more_description);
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
        
        tagInfo = tsInfo.optString("Tags", null);
        tags = (TextView) findViewById(R.id.tags);
        if(tagInfo != null) {
        	if(tagInfo.length() > MAX_DESCR_SIZE_OFFSET) {
        		tags.setText(tagInfo.substring(0,MAX_DESCR_SIZE) + "...");
            	more_tags = (Button) findViewById(R.id.more_tags);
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
        
        // A missing Rating yields -1 and hides the whole rating block. A rating of 0 still shows
        // the bar.
        Double rating = tsInfo.optDouble("Rating", -1.0);
        int numRatings = tsInfo.optInt("NumRatings", -1);
        ratingBlock = (LinearLayout) findViewById(R.id.ratingblock);
        if(rating > -1) {
        	ratingBar = (RatingBar) findViewById(R.id.ratingbar);
        	ratingBar.setRating(new Float(rating));
    		// A page already rated by this user shows an indicator-only bar. Otherwise each change
    		// asks the user to log in or to confirm sending the rating.
    		boolean alreadyRated = tsInfo.optBoolean("AlreadyRated", false);
        	if(alreadyRated) {
        		ratingBar.setIsIndicator(true);
        	} else {
        		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
        			@Override
        			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromTouch) {
        				// Both checks read thisNickname, which only onStart changes, so a single
        				// change shows either the login dialog or the confirmation dialog, never
        				// both.
        				if(thisNickname == null) {
        					showLoginRequest("Log in to rate");
        				}
        				if(thisNickname != null) {
        					showConfirmRatingRequest(rating);
        				}
        			}
                });
        	}
            
        	ratingCount = (TextView) findViewById(R.id.ratingCount);
        	// A NumRatings of -1 hides the count. A count of 1 uses the singular word, and every
        	// other value uses the plural.
        	if(numRatings > -1) {
        		if(numRatings == 1) {
            		ratingCount.setText("(" + numRatings + " rating)");
            	} else {
            		ratingCount.setText("(" + numRatings + " ratings)");
            	}
        	} else {
        		ratingCount.setVisibility(View.GONE);
        	}
        } else {
        	ratingBlock.setVisibility(View.GONE);
        }
        
        shareButton = (Button) findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendMail = new Intent();
                sendMail.setAction(android.content.Intent.ACTION_SEND);
                sendMail.setType("text/plain");                
                // The link uses the most specific ID present. For example, tsID 5 gives the tour
                // stop link ending "?tsid=5" even when a ctID is also set, and only when tsID and
                // tID are both -1 is the custom tour link used.
                if(tsID > -1) {
                	sendMail.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this cool Ixsano Tour Stop");
                    sendMail.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.MainTSURL) + "?tsid=" + tsID);
                    startActivity(Intent.createChooser(sendMail, "Share this tour stop via"));	
                } else if(tID > -1) {
                	sendMail.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this cool Ixsano Pro Tour");
                    sendMail.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.MainTURL) + "?tid=" + tID);
                    startActivity(Intent.createChooser(sendMail, "Share this tour via"));
                } else {
                	sendMail.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this cool Ixsano Custom Tour");
                    sendMail.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.MainCTURL) + "?ctid=" + ctID);
                    startActivity(Intent.createChooser(sendMail, "Share this custom tour via"));
                }
            }
        });
        
        favButton = (Button) findViewById(R.id.fav_button);
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Same login pattern as the rating bar: with no nickname only the login dialog
            	// appears, and otherwise the favorite request is sent.
            	if(thisNickname == null) {
					showLoginRequest("Log in to add to favorites");
				}
            	if(thisNickname != null) {
            		// The running task is stored so onDestroy can cancel it if it is still
            		// running.
            		mFavesTask = new FavesUserTask().execute();
            		myGlobal.showShortToast(thisActivity, R.string.sending_message);
            	}
            }
        });
        
        flagButton = (Button) findViewById(R.id.flag_button);
        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(thisNickname == null) {
					showLoginRequest("Log in to flag");
				} else {
					showFlagReasonBox();
				}
            }
        });
        
        
        mapButton = (Button) findViewById(R.id.map_button);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mapTourStops();
            }
        });
        
        // Each address field that is missing from the JSON hides both its value and its label. The
        // same rule applies to city, state and country below.
        String streetInfo = tsInfo.optString("Street", null);
        street_label = (TextView) findViewById(R.id.street_label);
        street = (TextView) findViewById(R.id.street);
        if(streetInfo != null) {
        	street.setText(streetInfo);
        } else {
        	street_label.setVisibility(View.GONE);
        	street.setVisibility(View.GONE);
        }
        
        String cityInfo = tsInfo.optString("City", null);
        city_label = (TextView) findViewById(R.id.city_label);
        city = (TextView) findViewById(R.id.city);
        if(cityInfo != null) {
        	city.setText(cityInfo);
        } else {
        	city_label.setVisibility(View.GONE);
        	city.setVisibility(View.GONE);
        }
        
        String stateInfo = tsInfo.optString("State", null);
        state_label = (TextView) findViewById(R.id.state_label);
        state = (TextView) findViewById(R.id.state);
        if(stateInfo != null) {
        	state.setText(stateInfo);
        } else {
        	state_label.setVisibility(View.GONE);
        	state.setVisibility(View.GONE);
        }
        
        String countryInfo = tsInfo.optString("Country", null);
        country_label = (TextView) findViewById(R.id.country_label);
        country = (TextView) findViewById(R.id.country);
        if(countryInfo != null) {
        	country.setText(countryInfo);
        } else {
        	country_label.setVisibility(View.GONE);
        	country.setVisibility(View.GONE);
        }
        
        
        try {
        	// getJSONArray throws when Results is missing or is not an array. That is handled like
        	// a parse failure: the error is reported, the network error screen opens and the
        	// activity finishes.
        	JSONArray returnedTS = tsInfo.getJSONArray("Results");
        	int numTS = returnedTS.length();

        	if(numTS > 0) {
        		ts = new ArrayList<IxsanoInfo>();
        		for(int i = 0; i< numTS; i++) {
        			IxsanoInfo tempts = new IxsanoInfo();
        			JSONObject obj = returnedTS.getJSONObject(i);
        			String temptitle = obj.optString("Title", null);
        			// Entries with no Title fall back to Name, and stay null if neither key is
        			// present.
        			if(temptitle == null) temptitle = obj.optString("Name", null);
        			tempts.title = temptitle;
        			tempts.author = obj.optString("Author", null);
        			tempts.imageURL = obj.optString("ImageURL", null);
        			tempts.format = obj.optString("Format", null);
        			tempts.showAds = obj.optBoolean("ShowAds", false);
        			tempts.TourID = obj.optInt("TourID", -1);
        			tempts.CustomTourID = obj.optInt("CustomTourID", -1);
        			tempts.TourStopID = obj.optInt("TourStopID", -1);
        			tempts.numRatings = obj.optInt("NumRatings", -1);
        			tempts.rating = obj.optDouble("Rating", -1.0);
        			// Missing coordinates become -999. dlat and dlng keep -999 and the integer
        			// fields are left unset. For example, 40.5 degrees becomes 40500000, and the
        			// cast truncates any remaining fraction toward zero.
        			double temp = obj.optDouble("Lat", -999);
        			tempts.dlat = temp;
        			if(temp > -999) tempts.lat = (int) (temp * MILLION);
        			temp = obj.optDouble("Lng", -999);
        			tempts.dlng = temp;
        			if(temp > -999) tempts.lng = (int) (temp * MILLION);
        			tempts.dist = obj.optString("Distance", null);
        			tempts.date = obj.optString("Uploaded", null);
        			tempts.totalTime = obj.optString("Time", null);
        			// Storing the index lets a tapped row position be matched back to its entry in
        			// ts.
        			tempts.listPosition = i;
        			ts.add(tempts);
        		}
        	}
        } catch (JSONException e) {
        	myGlobal.reportError2Ixsano(thisActivity, "Problem parsing JSON data in CustomTour. JSONException is " + e.getMessage());
        	go2NetworkError();
        	finish();
        	return;
        }

        // An empty or absent Results array leaves the tour stop block hidden.
        if(ts != null && ts.size() > 0) {
        	LinearLayout tourstop_block = (LinearLayout) findViewById(R.id.tourstop_block);
        	tourstop_block.setVisibility(View.VISIBLE);
        	ListView mList = (ListView) findViewById(R.id.list);
            adapter = new TourTSAdapter(thisActivity, new ArrayAdapter<IxsanoInfo>(thisActivity, android.R.layout.simple_list_item_1, ts));
            mList.setAdapter(adapter);
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            	public void onItemClick(AdapterView adaptor, View view, int position, long id) {
    	    		forward2RequestedData(position);
            	}
    	    });
            
            // Tall enough to show every tour stop row
            int height = ts.size()*82;
            mList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
            mList.setVisibility(View.VISIBLE);
        }
        
        // Ads are configured only once per set of views. onConfigurationChanged nulls these fields
        // so the new AdViews in the rebuilt layout get configured again.
        if(topads == null) {
            // Set up ad params
            String adLocInfo = new String("CustomTour_CTID_" + ctID);
            topads = (AdView) findViewById(R.id.topad);
            topads.setIxsanoAdParams(thisActivity, R.id.topaltad, adLocInfo, null, "TOP", false, true);
            middleads = (AdView) findViewById(R.id.middlead);
            middleads.setIxsanoAdParams(thisActivity, R.id.middlealtad, adLocInfo, null, "MIDDLE", false, false);
            bottomads = (AdView) findViewById(R.id.bottomad);
            bottomads.setIxsanoAdParams(thisActivity, R.id.bottomaltad, adLocInfo, null, "BOTTOM", false, false);
        }
        // Clearing the flag here lets the freshly built tsInfo be retained again on the next
        // restart.
        isInputsChanged = false;
        // The switcher is advanced only from its first child, so repeated calls to setupScreen do
        // not step past the content view.
        if(mSwitcher.getDisplayedChild() < 1) mSwitcher.showNext();
    }
    
    private void forward2RequestedData(int position) {
    	IxsanoInfo tempts = new IxsanoInfo();
		// Only rows with a positive TourStopID open TourStop. Rows that point only to tours or
		// custom tours ignore taps.
		tempts = ts.get(position);
		int thisTID = tempts.TourID;
		int thisCTID = tempts.CustomTourID;
		int thisTSID = tempts.TourStopID;
		if(thisTSID > 0) {
			TourStop.show(thisActivity, thisTSID, thisCTID, thisTID, forwardActivity, null);
		}
    }
    
    public void showLoginRequest(String message) {
    	// The dialog is stored in dialogLogin so onStop and onConfigurationChanged can dismiss it.
    	AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
    	builder.setCancelable(true);
    	builder.setIcon(R.drawable.login);
    	builder.setTitle(message);
    	builder.setPositiveButton("Log In", null);
    	// The later setPositiveButton call supplies the listener that takes effect: it closes this
    	// dialog and opens the login screen.
    	builder.setPositiveButton("Log In", new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int whichButton) {
    	        dialog.cancel();
				LoginCall.show(thisActivity);
    	    }
    	});
    	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int id) {
    	         dialog.cancel();
    	    }
    	});
    	dialogLogin = builder.show();
    }
    
    public void showConfirmRatingRequest(final float rating) {
    	// rating is captured as final, so the value the user picked is the one sent when OK is
    	// pressed. Cancel sends nothing, and the bar keeps the value the user set.
    	AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
    	builder.setCancelable(true);
    	builder.setIcon(R.drawable.rate);
    	builder.setTitle("Send rating");
    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int whichButton) {
    	        dialog.cancel();
    	        sendRating(rating);
    	    }
    	});
    	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int id) {
    	         dialog.cancel();
    	    }
    	});
    	dialogRating = builder.show();
	}
    
    private void sendRating(float rating) {
    	// The cast drops any fraction, so a bar value of 3.5 is sent as 3. The toast only confirms
    	// that the request started; the result arrives in RatingUserTask.onPostExecute.
    	mRatingTask = new RatingUserTask().execute((int) rating);
    	myGlobal.showShortToast(thisActivity, R.string.sending_message);
    }
    
    private void updateRating(String data) {
        // The rating views are assigned only when the page had a Rating, so replies arriving for a
        // page without a rating block change nothing.
        if(ratingBlock != null && ratingBar != null && ratingCount != null) {
            /* AvgRating:xxx;NumRating:nnn; where xxx is avg or -1, nnn is int or -1 */
        	if(data == null || data.length() < 1 || data.indexOf("AvgRating:") < 0 || data.indexOf(";NumRating:") < 0) return;
        	
        	// For example, "AvgRating:4.2;NumRating:7;" splits into "AvgRating:4.2" and
        	// "NumRating:7", giving a rating of 4.2 and a count of 7. The earlier check for
        	// ";NumRating:" guarantees that the second element exists.
        	String[] ratingInfo = data.split(";");
	    	float rating = new Float(ratingInfo[0].substring(ratingInfo[0].indexOf(":")+1));
	    	
	    	String count = ratingInfo[1].substring(ratingInfo[1].indexOf(":")+1);
	        int numRatings = -1;
	        if(count != null && count.length() > 0) {
	        	numRatings = new Integer(count);
	        }
	        // Writing into tsInfo keeps the new values for setupScreen and for retention across
	        // restarts. A JSONException here is ignored, so the views below still update.
	        try {
    	        tsInfo.put("Rating", rating);
    	        tsInfo.put("NumRatings", numRatings);
    	        tsInfo.put("AlreadyRated", true);
	        } catch (JSONException e) {}
        	// A reply rating of -1 still marks the page as rated in tsInfo but leaves the bar and
        	// count on screen as they were.
        	if(rating > -1) {
        		ratingBar.setIsIndicator(true);
        		if(numRatings > -1) {
        			if(numRatings == 1) {
                		ratingCount.setText("(" + numRatings + " rating)");
                	} else {
                		ratingCount.setText("(" + numRatings + " ratings)");
                	}
        		} else {
        			ratingCount.setVisibility(View.GONE);
        		}
        		// The listener is removed before setRating so that this change does not open the
        		// confirmation dialog again.
        		ratingBar.setOnRatingBarChangeListener(null);
        		ratingBar.setRating(rating);
        	}
        }
    }
    
    private void displayRatingError() {
    	myGlobal.showLongToast(thisActivity, R.string.problem_rating_message);
    }
    
    public void showFlagReasonBox() {
        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
        builder.setCancelable(true);
        builder.setTitle("Reason for Flag");
        builder.setIcon(R.drawable.flag);
        CharSequence[] items = {"Graphic Violence", "Hate Speech", "Terms of Use Violation", "Sexually Explicit", "Other Mature Content", "Too Commercial"};
        // Tapping a reason sends the flag at once, with no further confirmation. The item index
        // selects the code sent as the "flag" parameter, and an unknown index sends null.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	myGlobal.showShortToast(thisActivity, R.string.sending_message);
            	String result = null;
            	switch(item) {
                case 0: // Graphic Violence
                	result = "graphicV";
                    break;
                case 1: // Hate Speech
                	result = "have";
                    break;
                case 2: // Terms of Use Violation
                	result = "TOUV";
                    break;
                case 3: // Sexually Explicit
                	result = "sexExp";
                    break;
                case 4: // Other Mature Content
                	result = "mature";
                    break;
                case 5: // Too Commercial
                	result = "commercial";
                    break;
                default:
                	break;
                }
            	// The task is stored so onDestroy can cancel it if it is still running.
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
    
    private void reportFlagAccepted() {
    	myGlobal.showShortToast(thisActivity, R.string.flag_received_message);
    	// Replaces the listener so further taps only show a message. A later setupScreen creates a
    	// fresh listener, which turns flagging back on for the rebuilt views.
    	flagButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if(thisNickname == null) {
					showLoginRequest("Log in to flag");
				} else {
					myGlobal.showShortToast(thisActivity, R.string.already_flagged_message);
				}
            }
        });
    }
    
    private void displayFlagError() {
    	myGlobal.showLongToast(thisActivity, R.string.problem_flag_message);
    }
    
    private class FlagUserTask extends UserTask<String, Void, String> {
        /**
         * Sends the customer info, the page IDs and the flag code as a POST body. Only the exact
         * reply "OK" counts as accepted; any other text, and any failure, is shown as an error.
         */
        @Override
        public String doInBackground(String... params) {
        	String flagURLStr = getString(R.string.flagURL);   
            ArrayList<String> mydata = myGlobal.getCustomerInfo(thisActivity);
    		mydata = addActivityInfo(mydata);
    		mydata.add("flag");
    		mydata.add(params[0]);
    		String URLparams = myGlobal.getURLParams(mydata);
            String data = null;
            HttpURLConnection connection = null;
            try {
            	URL flagUrl = new URL(flagURLStr);
                connection = (HttpURLConnection) flagUrl.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty ( "Content-Type", "text/xml");
                connection.setConnectTimeout(TIME_OUT);
                connection.setReadTimeout(TIME_OUT);
                String userAgent = "IxsanoAndroid";
                connection.setRequestProperty ( "User-Agent", userAgent);
                
                connection.connect();
                // The body is written only when there are parameters. The writer is closed before
                // the response is read, which completes the request.
                if(URLparams.length() > 0) {
                	OutputStream outputStream = null;
    	            try {
    	                outputStream = connection.getOutputStream();
    	                OutputStreamWriter out = new OutputStreamWriter(outputStream);
    	                out.write(URLparams.toString());
    	                out.flush();
    	                out.close();
    	            } finally {
    	                if (outputStream != null) {
    	                    outputStream.close();
    	                }
    	            }
                }
                InputStream inputStream = null;
                // Response lines are joined without line breaks, so a reply of "OK" followed by a
                // newline still compares equal to "OK".
                StringBuffer datain = new StringBuffer();
                try {
                    inputStream = connection.getInputStream();
                    if(inputStream != null) {
	                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	                    String line;
	                    while ((line = reader.readLine()) != null) {
	                    	datain.append(line);
	                    } 
                    }
                    data = datain.toString();
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            } catch (IOException e) {
            	// Any failure returns null, which onPostExecute shows as a flag error.
            	data = null;
            	reportError("Problem in Android.CustomTour.IOException: Could not send flag = " +
    					params[0] + " for " + URLparams + ". Message is " + e.getMessage());
            } catch(Exception e) {
            	data = null;
            	reportError("Problem in Android.CustomTour.Exception: Could not send flag = " +
    					params[0] + " for " + URLparams + ". Message is " + e.getMessage());
    		} finally {
                try {
                	connection.disconnect();
                } catch(Exception e) {
                	reportError("Problem in Android.CustomTour.Exception: Exception while closing streams for Flag URL is " + 
        					URLparams + ". Message is " + e.getMessage());
                	return null;
                }
            }

            return data;
        }
        
        @Override
        public void onPostExecute(String data) {
        	if(data != null && data.equals("OK")) {
        		reportFlagAccepted();
        	} else {
        		displayFlagError();
        	}
        }
    }
    
    private void updateDesc() {
    	// This is reachable only through the "more" button, which setupScreen shows only when
    	// descr is longer than 150 characters, so the substring to 100 cannot run past the end.
    	showMoreDesc = !showMoreDesc;
    	if(showMoreDesc) {
        	description.setText(descr);
        	more_description.setText(R.string.less_text);
        } else {
        	description.setText(descr.substring(0,MAX_DESCR_SIZE) + "...");
        	more_description.setText(R.string.more_text);
        }
    }
    
    private void updateTags() {
    	// Same toggle as updateDesc, applied to the tags, with the same length guarantee from
    	// setupScreen.
    	showMoreTags = !showMoreTags;
    	if(showMoreTags) {
        	tags.setText(tagInfo);
        	more_tags.setText(R.string.less_text);
        } else {
        	tags.setText(tagInfo.substring(0,MAX_DESCR_SIZE) + "...");
        	more_tags.setText(R.string.more_text);
        }
    }

    private void updateImage(String fileName) {
    	if(fileName != null) {
    		Bitmap b = null;
    		try {
    			File thisFile = new File(dirpath, fileName);
    			// A missing file, or one of 10 bytes or fewer, is treated as unusable. So is a
    			// file that decodeFile cannot turn into a bitmap, and each of these shows the
    			// placeholder image.
    			if(thisFile != null && thisFile.exists() && thisFile.length() > 10) {
            		b = BitmapFactory.decodeFile(dirpath + "/" + fileName);
            	}
	    	    if(b != null) {
	        		image.setImageBitmap(b);
	    	    } else {
	    	    	image.setImageResource(R.drawable.blankscreen74);
	    	    }
    		} catch(Exception e) {
    			reportError("Exception in CustomTour.updateImage: File is " + fileName + "Message is " + e.getMessage());
    		}
	    	image.requestLayout();
    	}
    }
    
    private void updateImageTS(String fileName, String child, ImageView view) {
    	if(fileName != null) {
    		ImageView thisImage = null;
    		// The target image is either the given view or the tourstop_image inside the child of
    		// tourstops at the given index. A child string that is not a number returns without
    		// changing anything.
    		if(view != null) {
    			thisImage = view;
    		} else if(child != null) {
    			int index;
    			try {
    				index = Integer.parseInt(child.trim());
    			} catch(NumberFormatException e) {
    				return;
    			}
				LinearLayout localLL = (LinearLayout) tourstops.getChildAt(index);
				thisImage = (ImageView) localLL.findViewById(R.id.tourstop_image);
    		}
    		if(thisImage != null) {
    		    try {
    		    	Bitmap b = null;
	    		    File thisFile = new File(dirpath, fileName);
	    		    // Uses the same file checks and placeholder rule as updateImage.
	    		    if(thisFile != null && thisFile.exists() && thisFile.length() > 10) {
	            		b = BitmapFactory.decodeFile(dirpath + "/" + fileName);
	            	}
		    	    if(b != null) {
		    	    	thisImage.setImageBitmap(b);
		    	    } else {
		    	    	thisImage.setImageResource(R.drawable.blankscreen74);
		    	    }
	    		} catch(Exception e) {
	    			reportError("Exception in CustomTour.updateImageTS: File is " + fileName + "Message is " + e.getMessage());
	    		}
    			thisImage.requestLayout();
    		}
    	}
    }
    
    private void reportError(String errorMsg) {
    	// Null messages are dropped. Every other message is given a fixed prefix and sent through
    	// Global.
    	if(errorMsg != null) {
            Global myGlobal = new Global();
        	myGlobal.reportError2Ixsano(thisActivity, "Problem in Android.CustomTour: Error is " + errorMsg);
    	}
    }

    private class PhotoUserTask extends UserTask<String, Void, String[]> {
        @Override
        public String[] doInBackground(String... params) {
        	String[] result = null;
        	String imageURLStr = params[0];
        	String fileName = params[1];
        	String childPosition = params[2];
        	if(imageURLStr == null) {
        		return null;
        	}
        	if(fileName == null) {
        		return null;
        	}
            OutputStream out = null;
    		InputStream is = null;
            BufferedInputStream in = null;
            HttpURLConnection connection = null;
            try {
            	URL imageUrl = new URL(imageURLStr);
                connection = (HttpURLConnection) imageUrl.openConnection();
            	connection.setConnectTimeout(TIME_OUT);
            	connection.setReadTimeout(TIME_OUT);
                String userAgent = "IxsanoAndroid";
                connection.setRequestProperty ( "User-Agent", userAgent);
                connection.connect();
            
                final File picFile = new File(dirpath, fileName);
                // The output file is created before any data is read.
                OutputStream os = new FileOutputStream(picFile);
                is = connection.getInputStream();
                in = new BufferedInputStream(is, IO_BUFFER_SIZE);
            	try {
            		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                	out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
	                copy(in, out);
	                out.flush();
	                final byte[] data = dataStream.toByteArray();
	                os.write(data);
            	} catch(IOException e) {
            		reportError("Problem in Android.CustomTour.IOException: Image URL is " + imageURLStr + ". Message is " + e.getMessage());
            		return null;
            	} catch(Exception e) {
            		// On an exception other than IOException, the partly written file is removed
            		// before returning.
            		picFile.delete(); //it was writing incompletely to the file
            		reportError("Problem in Android.CustomTour.Exception: Image URL is " + imageURLStr + ". Message is " + e.getMessage());
            		return null;
            	} finally {
            		// Every stream and the connection are closed here, whether or not the copy
            		// succeeded. A failure while closing also returns null.
            		try {
		            	os.flush();
		                os.close();
		                closeStream(in);
		                closeStream(out);
		                is.close();
		                connection.disconnect();
            		} catch(Exception e) {
            			reportError("Problem in Android.CustomTour.Exception: Exception while closing streams for Image URL is " + imageURLStr + ". Message is " + e.getMessage());
            			return null;
            		}
            	}
            	// The result is built only after the copy and all closes succeeded, so a non-null
            	// result means the file on disk is complete.
            	result = new String[2];
            	result[0] = fileName;
            	result[1] = childPosition;
    		} catch(Exception e) {
    			reportError("Problem in Android.CustomTour.Exception: Exception while loading imageURLStr = " + imageURLStr + ". Message is " + e.getMessage());
    		}

            return result;
        }
        
        @Override
        public void onPostExecute(String[] data) {
        	// A null row position means the page's own image; any other value refers to a list
        	// row, which is handled by updateImageTS.
        	if(data != null) {
        		if(data[1] == null) {
        			updateImage(data[0]);
        		} else {
        			updateImageTS(data[0], data[1], null);
        		}
        	}
        }
    }
    
    private void reportFavesAccepted() {
    	myGlobal.showShortToast(thisActivity, R.string.faves_received_message);
    	// Replaces the listener so further taps only report that the page is already a favorite,
    	// until setupScreen wires a fresh listener.
    	favButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if(thisNickname == null) {
					showLoginRequest("Log in to add to favorites");
				} else {
					myGlobal.showShortToast(thisActivity, R.string.already_favorited_message);
				}
            	
            }
        });
    }
    
    private void displayFavesError() {
    	myGlobal.showLongToast(thisActivity, R.string.problem_favoriting_message);
    }
    
    private class FavesUserTask extends UserTask<Void, Void, String> {
        @Override
        public String doInBackground(Void... params) {
        	String URLStr = getString(R.string.add2FavesURL);   
    		ArrayList<String> mydata = myGlobal.getCustomerInfo(thisActivity);
    		mydata = addActivityInfo(mydata);
    		String URLparams = myGlobal.getURLParams(mydata);
            String data = null;
            HttpURLConnection connection = null;
            try {
            	URL Url = new URL(URLStr);
                connection = (HttpURLConnection) Url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty ( "Content-Type", "application/x-www-form-urlencoded");
                connection.setConnectTimeout(TIME_OUT);
                connection.setReadTimeout(TIME_OUT);
                String userAgent = "IxsanoAndroid";
                connection.setRequestProperty ( "User-Agent", userAgent);
                
                connection.connect();
                if(URLparams.length() > 0) {
                	OutputStream outputStream = null;
    	            try {
    	                outputStream = connection.getOutputStream();
    	                OutputStreamWriter out = new OutputStreamWriter(outputStream);
    	                out.write(URLparams.toString());
    	                out.flush();
    	                out.close();
    	            } finally {
    	                if (outputStream != null) {
    	                    outputStream.close();
    	                }
    	            }
                }
                InputStream inputStream = null;
                StringBuffer datain = new StringBuffer();
                try {
                    inputStream = connection.getInputStream();
                    if(inputStream != null) {
	                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	                    String line;
	                    while ((line = reader.readLine()) != null) {
	                    	datain.append(line);
	                    } 
                    }
                    data = datain.toString();
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            } catch (IOException e) {
            	data = null;
            	reportError("Problem in Android.CustomTour.IOException: Could not save favorite for " + 
            			URLparams + ". Message is " + e.getMessage());
            } catch(Exception e) {
            	data = null;
            	reportError("Problem in Android.CustomTour.Exception: Could not save favorite for " + 
            			URLparams + ". Message is " + e.getMessage());
    		} finally {
                try {
                	connection.disconnect();
                } catch(Exception e) {
                	reportError("Problem in Android.CustomTour.Exception: Exception while closing streams for add2FavesURL is " + 
                			URLparams + ". Message is " + e.getMessage());
                	return null;
                }
            }

            return data;
        }
        
        @Override
        public void onPostExecute(String data) {
        	if(data != null && data.equals("FavesOK")) {
        		reportFavesAccepted();
        	} else {
        		displayFavesError();
        	}
        }
    }
    
    private class RatingUserTask extends UserTask<Integer, Void, String> {
        @Override
        public String doInBackground(Integer... params) {
        	String ratingURLStr = getString(R.string.ratingsURL);   
            ArrayList<String> mydata = myGlobal.getCustomerInfo(thisActivity);
    		mydata = addActivityInfo(mydata);
    		mydata.add("rating");
    		mydata.add("" + params[0]);
    		String URLparams = myGlobal.getURLParams(mydata);
            String data = null;
            HttpURLConnection connection = null;
            try {
            	URL ratingUrl = new URL(ratingURLStr);
                connection = (HttpURLConnection) ratingUrl.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty ( "Content-Type", "text/xml");
                connection.setConnectTimeout(TIME_OUT);
                connection.setReadTimeout(TIME_OUT);
                String userAgent = "IxsanoAndroid";
                connection.setRequestProperty ( "User-Agent", userAgent);
                
                connection.connect();
                if(URLparams.length() > 0) {
                	OutputStream outputStream = null;
    	            try {
    	                outputStream = connection.getOutputStream();
    	                OutputStreamWriter out = new OutputStreamWriter(outputStream);
    	                out.write(URLparams.toString());
    	                out.flush();
    	                out.close();
    	            } finally {
    	                if (outputStream != null) {
    	                    outputStream.close();
    	                }
    	            }
                }
                InputStream inputStream = null;
                StringBuffer datain = new StringBuffer();
                try {
                    inputStream = connection.getInputStream();
                    if(inputStream != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                    	datain.append(line);
                    } 
                    }
                    data = datain.toString();
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            } catch (IOException e) {
            	data = null;
            	reportError("Problem in Android.CustomTour.IOException: Could not send rating = " + 
    					params[0] + " for " + URLparams + ". Message is " + e.getMessage());
            } catch(Exception e) {
            	data = null;
            	reportError("Problem in Android.CustomTour.Exception: Could not send rating = " + 
    					params[0] + " for " + URLparams + ". Message is " + e.getMessage());
    		} finally {
                try {
                	connection.disconnect();
                } catch(Exception e) {
                	reportError("Problem in Android.CustomTour.Exception: Exception while closing streams for Rating URL is " + 
        					URLparams + ". Message is " + e.getMessage());
                	return null;
                }
            }

            return data;
        }
        
        @Override
        public void onPostExecute(String data) {
        	if(data != null && data.length() >= 1) {
        		updateRating(data);
        	} else {
        		displayRatingError();
        	}
        }
    }
    
    private void playTour() {
    	// Only the custom tour ID is passed; the other IDs go as -1.
    	IxsanoMediaPlayer.show(this, -1, ctID, -1, -1, false);
    }
    
    private void mapTourStops() {
    	// The raw page JSON is handed to the map screen along with the custom tour ID.
    	Mapper.show(this, -1, ctID, -1, "Custom Tour", infoIxsano);
    }
    
    private void getData() {               
        // The backend call blocks, so it runs off the UI thread. The parameters are appended as a
        // query string, and when getURLParams returns null the bare URL is used.
        t = new Thread() {
            public void run() {
                // Call the backend
            	ArrayList<String> mydata = myGlobal.getCustomerInfo(thisActivity);
        		mydata = addActivityInfo(mydata);
        		String params = myGlobal.getURLParams(mydata);
        		String URLString = getString(R.string.getContentPageInfoURL);
                if(params != null) URLString = URLString + "?" + params;
                // infoIxsano is written on this thread and read by setupScreen only after the post
                // below, on the UI thread.
                infoIxsano = myGlobal.getDataFromIxsano(URLString);
                
                // A null infoIxsano here still posts, and setupScreen then sends the user to the
                // network error screen.
                if(!isInterrupted()) {
                    mHandler.post(mUpdateResults);
                }
            }
        };
        t.start();
    }
    
    private ArrayList<String> addActivityInfo(ArrayList<String> data) {
    	// Returns null for a null or empty list. Otherwise it appends key/value pairs in order;
    	// for example, ctID 12 with the other IDs at -1 adds "ctid","12","tid","-1","tsid","-1".
    	if(data == null || data.size() < 1) return null;
    	data.add("ctid");
    	data.add(ctID + "");
    	data.add("tid");
    	data.add(tID + "");
    	data.add("tsid");
    	data.add(tsID + "");
        return data;
    }
    
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            // Removing queued copies means that if mUpdateResults was posted more than once,
            // setupScreen runs only for the first.
            mHandler.removeCallbacks(mUpdateResults);
            setupScreen();
        }
    };
    
    final Runnable clearImage = new Runnable() {
        public void run() {
            // imageHandler is nulled after use, so a later tap creates a fresh one and onDestroy
            // skips it.
            imageHandler.removeCallbacks(clearImage);
            imageHandler = null;
            image.clearColorFilter();
        }
    };
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	JSONObject thisStoredata = null;
    	// Returns tsInfo, which onStart reads back as storeddata in the next instance. Nothing is
    	// returned while a user change is pending, which forces fresh data.
    	if(!isInputsChanged) thisStoredata = tsInfo;
        return thisStoredata;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save current page info
        outState.putInt(STATE_TSID, tsID);
        outState.putInt(STATE_CTID, ctID);
        outState.putInt(STATE_TID, tID);
        outState.putString(STATE_BA, backActivity);
        outState.putString(STATE_INFO, infoIxsano);
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the layout in place from the current tsInfo without fetching again. Ads are
        // stopped and nulled so setupScreen configures the new AdViews, and open dialogs are
        // dismissed before their layout is replaced.
        super.onConfigurationChanged(newConfig);
        storeddata = tsInfo; // keep data from being downloaded again
        if(topads != null) topads.stopFlipping();
        if(middleads != null) middleads.stopFlipping();
        if(bottomads != null) bottomads.stopFlipping();
        topads = null;
        middleads = null;
        bottomads = null;
        if(dialogLogin != null && dialogLogin.isShowing()) dialogLogin.dismiss();
        if(dialogFlag != null && dialogFlag.isShowing()) dialogFlag.dismiss();
        if(dialogRating != null && dialogRating.isShowing()) dialogRating.dismiss();
        setupViews();
        setupScreen();
    }
    
    @Override
    public void onPause() {
		// Ad flipping stops while the activity is not in front; onResume restarts it.
		super.onPause();
		if(topads != null) topads.stopFlipping();
		if(middleads != null) middleads.stopFlipping();
		if(bottomads != null) bottomads.stopFlipping();
	}
    
    @Override
	public void onStop() {
        super.onStop();
        // Dialogs are dismissed when the activity stops, so none is left showing over another
        // screen.
        if(dialogLogin != null && dialogLogin.isShowing()) dialogLogin.dismiss();
        if(dialogFlag != null && dialogFlag.isShowing()) dialogFlag.dismiss();
        if(dialogRating != null && dialogRating.isShowing()) dialogRating.dismiss();
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only tasks still RUNNING are cancelled; finished or pending tasks are left as they are.
        UserTask<String, Void, String[]> thisTask = null;
        int max = mTaskGroup.size();
        for(int i = 0; i < max; i++) {
        	thisTask = mTaskGroup.get(i);
        	if(thisTask != null) {
                if (thisTask.getStatus() == UserTask.Status.RUNNING) {
                	thisTask.cancel(true);
                }
            }
        }
        if(mRatingTask != null) {
            if (mRatingTask.getStatus() == UserTask.Status.RUNNING) {
            	mRatingTask.cancel(true);
            }
        }
        if(mFlagTask != null) {
            if (mFlagTask.getStatus() == UserTask.Status.RUNNING) {
            	mFlagTask.cancel(true);
            }
        }
        if(mFavesTask != null) {
            if (mFavesTask.getStatus() == UserTask.Status.RUNNING) {
            	mFavesTask.cancel(true);
            }
        }
       	// Both worker threads are interrupted only if they are still alive.
       	if(cc != null && cc.isAlive()) cc.interrupt();
        if(t != null && t.isAlive()) t.interrupt();
        if(imageHandler != null) imageHandler.removeCallbacks(clearImage);
        if(topads != null) topads.deleteAds();
        if(middleads != null) middleads.deleteAds();
        if(bottomads != null) bottomads.deleteAds();
        // Deleting the image directory means every new instance downloads its images again.
        myGlobal.deleteDir(this, dir);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        myGlobal.populateMenu(this, menu);
        // The menu is kept so onMenuItemSelected can pass it to Global.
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
    
    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        // Copies until read returns -1, writing only the bytes read. For example, 10000 bytes
        // arrive as writes of 4096, 4096 and 1808.
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }
    
    private void closeStream(Closeable stream) {
    	// A null stream is skipped, and an IOException on close is swallowed so the remaining
    	// closes still run.
    	if (stream != null) {
        	try {
        		stream.close();
        	} catch (IOException e) {}
        }
    }
}
