/*
 * Plays a tour as a series of audio and video sections streamed from a server, with a gallery of
 * tour stops, transport controls and event reporting. onCreate reads the requested ids, then
 * background thread t fetches and parses an XML stream description into media sections and tour
 * stops; on success it posts mSetupMediaPlayer to the main thread, which wires up the views.
 * Playback begins only when the SurfaceView surface exists: playTour builds the MediaPlayer and
 * loads section 0, after which completion, buttons and player errors move index m through media
 * while tsCount follows the matching stop. Audio sections show an image that thread tPhoto caches
 * in a private directory and viewImage displays. Most user actions and load outcomes are also
 * posted to a server as XML by MessageUserTask.
 */
package com.ixsano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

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
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The activity is itself the player's buffering, completion and prepared listener and the preview
 * surface's callback, so these callbacks share the fields below with the button handlers.
 */
public class IxsanoMediaPlayer extends Activity implements 
	OnBufferingUpdateListener, OnCompletionListener, 
	OnPreparedListener, SurfaceHolder.Callback{

	private static final String TAG = "IxsanoMediaPlayer";
	
    /**
     * Keys for the intent extras that show() writes and initialize() reads back when there is no
     * saved state.
     */
    private static final String EXTRA_TSID = "com.ixsano.tourstop.tsID";
    private static final String EXTRA_CTID = "com.ixsano.tourstop.ctID";
    private static final String EXTRA_TID = "com.ixsano.tourstop.tID";
    private static final String EXTRA_ADID = "com.ixsano.tourstop.adID";
    private static final String EXTRA_BOUGHT = "com.ixsano.tourstop.boughtTour";
    /**
     * Keys for the values onSaveInstanceState stores; initialize prefers them over the intent
     * extras when the activity is recreated.
     */
    private static final String STATE_TSID = "com.ixsano.tourstop.state_tsid";
    private static final String STATE_CTID = "com.ixsano.tourstop.state_ctid";
    private static final String STATE_TID = "com.ixsano.tourstop.state_tid";
    private static final String STATE_ADID = "com.ixsano.tourstop.state_adid";
    private static final String STATE_BOUGHT = "com.ixsano.tourstop.state_boughtTour";
    /**
     * Each id stays -1 when absent; initialize accepts the launch only if at least one of tID,
     * ctID, tsID or myAdID is above zero.
     */
    private int tID = -1;
    private int ctID = -1;
    private int tsID = -1;
    private boolean boughtTour = false;
    private int myAdID = -1;
    private String thisNickname = null;
    private String thisSessionID = null;
    private String thisPhoneID = null;
    private String thisDeviceID = null;
    /**
     * Built on thread t by getFixedMessageParams and put at the head of every message formMessage
     * assembles.
     */
    private String fixedMessageParams = null;
      
    /**
     * Name of the private directory from getDir where section images are cached; onCreate resolves
     * it into dir and dirpath, and onDestroy asks myGlobal to delete it.
     */
    private String directory = "media";
    private String dirpath = null;
    File dir = null;
    Global myGlobal = new Global();
        
    private SurfaceHolder holder;
    private SurfaceView mPreview;
    /**
     * Chunk size for copy() and for the buffered streams used when downloading images.
     */
    private static final int IO_BUFFER_SIZE = 4096;  
    private CheckConn cc = null;
    
    Button doneButton = null;
    Button moreinfoButton = null;
    Button loginButton = null;
    ImageButton nextButton = null;
    ImageButton ffButton = null;
    ImageButton playButton = null;
    ImageButton pauseButton = null;
    ImageButton rButton = null;
    ImageButton prevButton = null;
    ImageButton zoom = null;
    ImageButton zoomGallery = null;
    /**
     * True while the gallery child of screen is displayed; showViewScreen and showGalleryScreen
     * keep it in step with screenSize.
     */
    boolean showgallery = false;
    /**
     * Values reported as the Screen element in every message, telling which of the two screen
     * children was showing.
     */
    final String NORMALSCREEN = "Normal";
    final String GALLERYSCREEN = "Gallery";
    ViewAnimator screen = null;
    private ImageView pic;

    
    private ViewAnimator mSwitcher;
    LinearLayout panel = null;
    LinearLayout seekpanel = null;
    TextView secNum_label = null;
    TextView title_label = null;
    TextView time_label = null;
    TextView timeCurrent_label = null;
      
    Gallery mGallery = null;
    MPGalleryAdapter ga = null;
    ArrayAdapter<MyGalleryItem> aa = null;
    ArrayList<MyGalleryItem> items = null;
    
    SeekBar seek = null;
    private MediaPlayer mMediaPlayer;
    private Handler mSeekHandler = new Handler();
    
    ParsedDataSet data = null;
    /**
     * media holds the playable sections in order and tourstops the stops they belong to; m indexes
     * media and tsCount indexes tourstops, and loadMedia always copies tsCount from
     * media[m].tsCount.
     */
    private tNode[] media = null;
    private tStops[] tourstops = null;
    private int m = 0;
    private int	tsCount = 0;
    LinearLayout mMediaController;
    /**
     * Length of the current section in milliseconds, read by setMediaController and used by
     * mUpdate to turn the play position into a percentage.
     */
    int duration = 0;
    /**
     * Indexes into media already shown as ads; setMediaController hides the skip controls only the
     * first time a section is seen as an ad.
     */
    ArrayList<Integer> viewedAds = new ArrayList<Integer>();
    /**
     * Set by EndOfTour; while true, section and stop navigation do nothing, until the play button
     * or a gallery click clears it.
     */
    private boolean tourFinished = false;
    private String screenSize = NORMALSCREEN;
    /**
     * Stream id from the parsed data; stays -1 until a load succeeds, and formMessage leaves out
     * the stid element while it is -1.
     */
    private int StreamID = -1;
    /**
     * Chosen by addActivityInfo while the request is built, so it is null until getXMLStream has
     * run.
     */
    private String TourType = null;
    
    /**
     * Connect and read timeout, in milliseconds, for image downloads.
     */
    private static final int TIME_OUT	= 30000;
    /**
     * Milliseconds before a controller shown by a tap is hidden again through mRemoveController.
     */
    private static final int HIDE_TIME_OUT= 5000;
    
    /**
     * Holds only the most recently started message task; earlier ones are no longer referenced
     * here.
     */
    private UserTask<String, Void, Boolean> mMessageTask;
    
    Activity thisActivity = null;
    Thread t = null;
    Thread tPhoto = null;
    /**
     * All handlers are created while the activity is constructed on the main thread, so runnables
     * posted to them from thread t or tPhoto run on the main thread and may touch views.
     */
    final Handler mStartHandler = new Handler();
    private Handler mLoadImageHandler = new Handler();
    private Handler mRemoveMediaControllerHandler = new Handler();
    
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		thisActivity = this;
		
		setContentView(R.layout.mediaplayer);
		
		// A new CheckConn is made and started for each creation of the activity, and onDestroy
		// interrupts it if it is still alive.
		if (cc != null) cc.interrupt();
		cc = new CheckConn(thisActivity,true,"IxsanoMediaPlayer");
		cc.start();
		
    	// Without a usable id there is nothing to load, so the user is sent on to the error
    	// activity and no thread is started.
    	boolean ok = initialize(savedInstanceState);
    	if (ok == false) {
    		myGlobal.go2NextActivity(this, getString(R.string.error_activity));
    	} else {
    		if (directory != null) {
    			dir = thisActivity.getDir(directory, Context.MODE_PRIVATE);
    			dirpath = dir.getAbsolutePath();
    		}
    		
       		// These identity values must be read before t starts, because getFixedMessageParams on
       		// t and addActivityInfo both read them.
       		thisSessionID = myGlobal.getSessionID(thisActivity);
       		thisPhoneID = myGlobal.getPhoneID(thisActivity);
       		thisDeviceID = myGlobal.getDeviceID(thisActivity);
       		thisNickname = myGlobal.getNickname(thisActivity);
       		
       		t = new Thread(){
        		public void run(){
        			// The first call gives messages sent during the load a prefix; the second,
        			// after the load, also picks up StreamID and TourType, which the load sets.
        			fixedMessageParams = getFixedMessageParams();
        			boolean dataLoaded = getMediaStream();
        			if (dataLoaded) {
        				fixedMessageParams = getFixedMessageParams();
           	        	// Views may only be touched on the main thread, so setup is posted there
           	        	// rather than run on t.
           	        	mStartHandler.post(mSetupMediaPlayer);
        			}
        		}
        	};
        	t.start();
    	}
    }
        
    /**
     * Launches the player for a stop, custom tour, tour or ad; any id may be -1 as long as one is
     * positive, and paid sets boughtTour.
     */
    static void show(Activity context,int thisTSID, int thisCTID, int thisTID, int thisAdID, boolean paid) {
        Intent myIntent = new Intent(context,IxsanoMediaPlayer.class);
        myIntent.putExtra(EXTRA_TSID,thisTSID);
        myIntent.putExtra(EXTRA_CTID,thisCTID);
        myIntent.putExtra(EXTRA_TID,thisTID);
        myIntent.putExtra(EXTRA_ADID,thisAdID);
        myIntent.putExtra(EXTRA_BOUGHT, paid);
        context.startActivity(myIntent);
    }
    
    /**
     * Saved state wins over the intent, so a recreated activity reloads the same stream; a missing
     * extra leaves its id at -1. For example, extras holding only tsID 12 give ok true, while all
     * ids at -1 or 0 give false.
     */
    private boolean initialize(Bundle savedState) {
    	if (savedState != null) {
    		tsID = savedState.getInt(STATE_TSID);
    		ctID = savedState.getInt(STATE_CTID);
    		tID = savedState.getInt(STATE_TID);
    		
    		boughtTour = savedState.getBoolean(STATE_BOUGHT);

    		myAdID = savedState.getInt(STATE_ADID);
    	} else {
    		Bundle extras = getIntent().getExtras();
         	if(extras !=null) 
    		{
    			tsID = extras.containsKey(EXTRA_TSID) ? extras.getInt(EXTRA_TSID) : -1;
    			ctID = extras.containsKey(EXTRA_CTID) ? extras.getInt(EXTRA_CTID) : -1;
    			tID = extras.containsKey(EXTRA_TID) ? extras.getInt(EXTRA_TID) : -1;
    			
    			boughtTour = extras.containsKey(EXTRA_BOUGHT) ? extras.getBoolean(EXTRA_BOUGHT) : false;
    			
    			myAdID = extras.containsKey(EXTRA_ADID) ? extras.getInt(EXTRA_ADID) : -1;
    		}
    	}
    	
    	boolean ok = ((tsID > 0) || (ctID > 0) || (tID > 0) ||(myAdID > 0));
    	
    	return ok;
    }
    
    /**
     * Runs on thread t and returns true only when the stream parsed and has media. Failures swap
     * in the error layout on the main thread and report the problem with a message.
     */
    private boolean getMediaStream() {   	
    	boolean ok2continue= true;
    	
    	data = getXMLStream();
    	    	
    	if(data == null) {
    		ok2continue = false;
    		// onDestroy interrupts t while it is alive. An interrupted load skips the error view,
    		// which is shown on the main thread that owns the views.
    		if (!t.isInterrupted()) {
    			mStartHandler.post(new Runnable() {
    				public void run() {
    					setContentView(R.layout.errormsg);
    		
    					TextView error = (TextView) findViewById(R.id.error_message);
    					error.setText("Error: Could not get media info");
    				}
    			});
    		
    			mMessageTask = new MessageUserTask().execute("Problem: Problem loading tour info from server");
    		}
    	} else {
    		// On success these fields are set before mSetupMediaPlayer is posted, so the views and
    		// player set up on the main thread can rely on them.
    		media = data.getMedia(); 
    		tourstops = data.getTS();   		
    		StreamID = data.getStreamID();
    		
    		mMessageTask = new MessageUserTask().execute("Everthing OK from mMessageTask");    		
    		
			// A parsed stream without media cannot be played, so it is treated like a failed load.
			if (media == null) {
    			ok2continue = false;
    			mStartHandler.post(new Runnable() {
    				public void run() {
    					setContentView(R.layout.errormsg);
    					TextView error = (TextView) findViewById(R.id.error_message);
    					error.setText("Error: Problem loading media info");
    				}
    			});
   			    
   			 	mMessageTask = new MessageUserTask().execute("Problem: Problem loading tour info from server");
       		}
       	}
    	return ok2continue;
    }
    
    /**
     * Posted by thread t only after a successful load; removeWait flips away from the wait view
     * before setupViews wires up the controls.
     */
    final Runnable mSetupMediaPlayer = new Runnable() {
        public void run() {
        	removeWait();
        	setupViews();
        }
    };
    
    /**
     * Posted HIDE_TIME_OUT after changeMediaControllerAlpha shows the controller, so an untouched
     * controller fades away again.
     */
    final Runnable mRemoveController = new Runnable() {
        public void run() {
        	mRemoveMediaControllerHandler.removeCallbacks(mRemoveController);
        	hideMediaControllerAlpha();  
        }
    };
    
    /**
     * Posted by tPhoto once the image download has finished or failed, so viewImage reads the
     * cached file on the main thread.
     */
    final Runnable mUpdateImage = new Runnable() {
        public void run() {
        	mLoadImageHandler.removeCallbacks(mUpdateImage);
        	viewImage();  
        }
    };
    
    /**
     * Reposts itself every 250 ms until removed by removeMedia, moveToEndOfFile,
     * moveToStartOfFile, onPause or onDestroy. It updates only while playing and while the
     * controller is visible.
     */
    final Runnable mUpdate = new Runnable() {
        public void run() {
        	// Removing its own pending posts first means that the extra posts made by each
        	// setMediaController call collapse into a single 250 ms loop.
        	mSeekHandler.removeCallbacks(mUpdate);
        	if (mMediaPlayer.isPlaying() && (mMediaController.getVisibility()==View.VISIBLE)) {
        		int time = mMediaPlayer.getCurrentPosition();    
        		// Example: at 30000 ms into a 120000 ms section the value is 25, which fits the
        		// seek bar's 0 to 100 range set in setupViews.
        		int progVal = (int) Math.ceil(( (double) time / duration) * 100.0);
        		seek.setProgress(progVal);
        		// update timeCurrent_label text
        		String time_label_text = formatMilliseconds(time);
        		timeCurrent_label.setText(time_label_text);
    		}
        	mSeekHandler.postDelayed(mUpdate, 250);
        }
    };
    
    /**
     * Runs once on the main thread after the load. The gallery and zoom buttons are wired only for
     * tours (tID or ctID above zero); the transport controls, seek bar and surface are wired for
     * every stream.
     */
    private void setupViews() {
    	if ((ctID > 0) || (tID > 0)){
			// One gallery item per tour stop, in stop order, so a gallery position is also an
			// index into tourstops.
			items = new ArrayList<MyGalleryItem>();

			int max = tourstops.length;
			for (int i=0;i<max;i++) {
				tStops thisStop = tourstops[i];
				String picURL = thisStop.jpg;
				String title = thisStop.title;
				items.add(i,new MyGalleryItem(picURL,title,false));
			} 
    		mGallery = (Gallery) findViewById(R.id.vertgallery);
        	aa = new ArrayAdapter<MyGalleryItem>(this,android.R.layout.simple_list_item_1,items);
        	
        	// Wraps the ArrayAdapter of stop items and is the adapter the gallery shows; loadMedia
        	// later marks the current stop through it.
        	ga = new MPGalleryAdapter(this,thisActivity,aa);
        	mGallery.setAdapter(ga);
        	mGallery.setOnItemClickListener(new OnItemClickListener() {
      			public void onItemClick (AdapterView parent, View v, int position, long id)
      			{
      				// Cleared first because playTourStop does nothing while the tour is marked
      				// finished, which lets a gallery click restart after the end.
      				tourFinished = false;
      				playTourStop(position);
      				zoom.setImageDrawable(getResources().getDrawable(R.drawable.gallerybutton));
      				showViewScreen();
      				mMessageTask = new MessageUserTask().execute("Tour Stop " + position + " clicked in Gallery");
      				hideMediaControllerAlpha();
          			mRemoveMediaControllerHandler.removeCallbacks(mRemoveController);
      			}
          	});
        	
        	zoom = (ImageButton) findViewById(R.id.zoom); 
        	zoom.setImageDrawable(getResources().getDrawable(R.drawable.gallerybutton));
        	zoom.setVisibility(View.VISIBLE);
        	zoom.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			// Toggles between the two screen children and swaps the button icon to match
        			// the screen now shown.
        			if (showgallery) {
        				zoom.setImageDrawable(getResources().getDrawable(R.drawable.gallerybutton));
        				changeMediaControllerAlpha();
        				showViewScreen();
        			} else {
        				zoom.setImageDrawable(getResources().getDrawable(R.drawable.zoomout));
        				changeMediaControllerAlpha();
        				showGalleryScreen();
        			}
        			mMessageTask = new MessageUserTask().execute("Zoom Button clicked");
        			mRemoveMediaControllerHandler.removeCallbacks(mRemoveController);
        		}});
        	
        	zoomGallery = (ImageButton) findViewById(R.id.zoomgallery); 
        	zoomGallery.setImageDrawable(getResources().getDrawable(R.drawable.zoomout));
        	zoomGallery.setVisibility(View.VISIBLE);
        	zoomGallery.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
     				zoom.setImageDrawable(getResources().getDrawable(R.drawable.gallerybutton));
     				showViewScreen();
     				mMessageTask = new MessageUserTask().execute("ZoomGallery Button clicked");
     				mRemoveMediaControllerHandler.removeCallbacks(mRemoveController);
        		}});
    	}
    	    	    	
    	panel = (LinearLayout) findViewById(R.id.control_panel);
    	seekpanel = (LinearLayout) findViewById(R.id.seek_panel);
    	
    	screen = (ViewAnimator) findViewById(R.id.switcher_gallery);   	
       	screen.setAnimateFirstView(true);
       	
    	// Taps on the video surface or the still image toggle the controller.
    	mPreview = (SurfaceView) findViewById(R.id.surface);
    	mPreview.setOnClickListener(new View.OnClickListener() {
       		public void onClick(View v) {
       			changeMediaControllerAlpha();
       		}});
    	
    	// Registering the callback is what eventually starts playback, since surfaceCreated
    	// creates the player. Push buffers are the surface type older Android versions need for
    	// MediaPlayer video output.
    	holder = mPreview.getHolder();
    	holder.addCallback(this);
    	holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    	
    	pic = (ImageView) findViewById(R.id.image);
    	pic.setOnClickListener(new View.OnClickListener() {
       		public void onClick(View v) {
       			changeMediaControllerAlpha();
       		}});
    	
    	doneButton = (Button) findViewById(R.id.done_button);
    	doneButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			mMessageTask = new MessageUserTask().execute("Done with media player");
    			finish();
    		}
    	});
    	// Opens the current section's click2URL in a browser and pauses; the activity finishes
    	// whether or not a URL exists or the browser could be started.
    	moreinfoButton = (Button) findViewById(R.id.moreinfo_button);
    	moreinfoButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			mMessageTask = new MessageUserTask().execute("Clicked on More Info for AdID=" + tourstops[tsCount].adID);
    			String destinationURL = media[m].click2URL;
    			if (destinationURL != null) {
    				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(destinationURL));
    				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    				try {
    					thisActivity.startActivity(i);
    					pause();
    				} catch (Exception e) {
    					mMessageTask = new MessageUserTask().execute("Exception in IxsanoMediaPlayer.MoreInfo_Button.OnClick: Could not open browser on ad click to  " + destinationURL + ". Exception is " + e.getMessage());
    					reportError("Exception in IxsanoMediaPlayer.MoreInfo_Button.OnClick: Could not open browser on ad click to  " + destinationURL + ". Exception is " + e.getMessage());
    				}
    			}
    			finish();
    		}
    	});
    	// Only tours offer login, and only when no nickname is stored yet; the activity finishes
    	// once the login screen is started.
    	if (((ctID > 0) || (tID > 0)) && (thisNickname ==null)) {
    		loginButton = (Button) findViewById(R.id.login_button);
    		loginButton.setVisibility(View.VISIBLE);
    		loginButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				mMessageTask = new MessageUserTask().execute("Pressed LogIn Button");
    		   		LoginCall.show(thisActivity);
    		   		finish();
    			}
    		});
    	}
    	    	
    	title_label = (TextView) findViewById(R.id.media_title);
    	// Placeholder until setMediaController writes the stop title once the first section is
    	// prepared.
    	title_label.setText("Working...");
    	
    	secNum_label = (TextView) findViewById(R.id.file_count);

    	prevButton = (ImageButton) findViewById(R.id.prev); 	
    	prevButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
           		hideMediaControllerAlpha();
    			prevTS();
    			mMessageTask = new MessageUserTask().execute("Previous tour stop button clicked");
    		}});
    	
    	rButton = (ImageButton) findViewById(R.id.rew); 	
    	rButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
           		hideMediaControllerAlpha();
    			prevSection();
    			mMessageTask = new MessageUserTask().execute("Previous section button clicked");
    		}});
    	
    	// Hidden until something pauses playback; after the end of the tour a click restarts from
    	// the first stop instead of resuming.
    	playButton = (ImageButton) findViewById(R.id.play);
    	playButton.setVisibility(View.GONE);
    	playButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
           		hideMediaControllerAlpha();
    			if (tourFinished) {
    				tourFinished =false;
    				firstTourStop();
    			} else {
    				mMediaPlayer.start();
    				setMediaController();
    			}
    			mMessageTask = new MessageUserTask().execute("Play button clicked");
    			showPauseButton();
    		}});
    	
    	pauseButton = (ImageButton) findViewById(R.id.pause);
    	pauseButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			pause();
       			mMessageTask = new MessageUserTask().execute("Pause button clicked");
           		hideMediaControllerAlpha();
    		}});
    		
    	ffButton = (ImageButton) findViewById(R.id.ffwd);
    	ffButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
           		hideMediaControllerAlpha();
    			nextSection();
    			mMessageTask = new MessageUserTask().execute("Next section button clicked");
    		}});
    	
    	nextButton = (ImageButton) findViewById(R.id.next);
    	nextButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
           		hideMediaControllerAlpha();
    			nextTS();
    			mMessageTask = new MessageUserTask().execute("Next tour stop button clicked");
    		}});
    	
    	time_label = (TextView) findViewById(R.id.time);
    	   	
    	timeCurrent_label = (TextView) findViewById(R.id.time_current);   	
    	  	
        // The bar works in percent, which matches both mUpdate and the buffering percentage from
        // onBufferingUpdate.
        seek = (SeekBar) findViewById(R.id.mediacontroller_progress);
        seek.setMax(100);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
        	public void onStartTrackingTouch(SeekBar seekBar) {
        		String checkAd = title_label.getText().toString();
        		// Seeking is ignored during ads, detected either by the section flag or by the
        		// title text "Advertisement".
        		if (!media[m].ad && ((checkAd == null) || !checkAd.equals("Advertisement"))) {
        			pause();
        		}
        	}
        	public void onStopTrackingTouch(SeekBar seekBar) {
        		String checkAd = title_label.getText().toString();
        		if (!media[m].ad && ((checkAd == null) || !checkAd.equals("Advertisement"))) {
        			Integer progress = seek.getProgress();
        			Integer duration = mMediaPlayer.getDuration();
        			// Example: progress 40 of a 200000 ms section seeks to 80000 ms; the
        			// seek-complete listener set in playTour then restarts playback.
        			int newseek = (int) (((double) progress / 100) * duration);
        			mMediaPlayer.seekTo(newseek);
        			setMediaController();
        			showPauseButton();
        		}
        	}
        });
        
    	// Brought to the front so the controls draw over the video surface and the image.
    	mMediaController = (LinearLayout) findViewById(R.id.hidecontainer);
    	mMediaController.bringToFront();
    }
    
    /**
     * Child 0 of screen is the viewing screen and child 1 the gallery; each of these two methods
     * switches only if the other child is showing, so repeated calls do nothing.
     */
    private void showViewScreen() {
    	if (screen.getDisplayedChild() > 0) {
			screen.showPrevious();
			screenSize = NORMALSCREEN;
    		showgallery = false;
    	} 
    	
    }
    
    private void showGalleryScreen() {
    	if (screen.getDisplayedChild() < 1) {
			screen.showNext();
			screenSize = GALLERYSCREEN;
    		showgallery = true;
    	} 
    	
    }
       
    /**
     * Runs on thread t. The request is a flat list alternating key and value: customer info, then
     * the ids and ttype from addActivityInfo, then res set to low or high by the stored
     * preference. The response is parsed by XMLHandler; a parser, SAX or I/O failure yields null,
     * an error text and a report message.
     */
    private ParsedDataSet getXMLStream() {
    	ParsedDataSet parsedData = null;
    	
    	try {
    		ArrayList<String> mydata = myGlobal.getCustomerInfo(thisActivity);
    		mydata = addActivityInfo(mydata);
    		if (myGlobal.getPrefVideoRes(thisActivity).equalsIgnoreCase("low")) {
    			mydata.add("res");
	    		mydata.add("low");
    		} else {
    			mydata.add("res");
	    		mydata.add("high");
    		}
    		String params = myGlobal.getURLParams(mydata);
    		String URLString = getString(R.string.getMobileStreamURL);
    		if (params != null) {
    			URLString = URLString + "?"+params;
    		}
    		URL url = new URL(URLString);
    		SAXParserFactory spf = SAXParserFactory.newInstance();  
    		SAXParser sp = spf.newSAXParser();  
    		XMLReader xr = sp.getXMLReader();  
    		// external entities resolve to empty content instead of being loaded
    		xr.setEntityResolver(new EntityResolver() {
    			public InputSource resolveEntity(String publicId, String systemId) {
    				return new InputSource(new StringReader(""));
    			}
    		});
    		XMLHandler myXMLHandler = new XMLHandler();  
    		xr.setContentHandler(myXMLHandler);    		
    		xr.parse(new InputSource(url.openStream()));  
  	
    		parsedData = myXMLHandler.getParsedData();
    		
    	} catch (ParserConfigurationException e) {
    		parsedData = null;
    		showErrorMessage("Problem loading tour info.");	
    		mMessageTask = new MessageUserTask().execute("Problem: Problem parsing tour info from server. Error = " + e.getMessage());
    	} catch (SAXException e) {
    		parsedData = null;
    		showErrorMessage("Problem loading tour info.");
    		mMessageTask = new MessageUserTask().execute("Problem: Problem with SAX parsing tour info from server. Error = " + e.getMessage());
    	} catch (IOException e) {
    		parsedData = null;
    		showErrorMessage("Problem loading tour info.");	
    		mMessageTask = new MessageUserTask().execute("Problem: IOException loading tour info from server. Error = " + e.getMessage());
    	}
    	 
    	return parsedData;
    } 
        
    /**
     * Appends the activity's ids, nickname and tour type to the list in place and returns the same
     * list; a null or empty list returns null. TourType starts as sample; a tour with a nickname
     * picks by boughtTour, and a custom tour with a nickname overrides both, so tID 5 with ctID 3
     * gives cgr.
     */
    private ArrayList<String> addActivityInfo(ArrayList<String> data) {
    	ArrayList<String> newdata = null;
    	if ((data != null) && (data.size() >= 1)) {
    		data.add("adid");
    		data.add(myAdID + "");
   		
    		data.add("ctid");
    		data.add(ctID + "");
   		
    		data.add("tid");
    		data.add(tID + "");
    		
    		data.add("tsid");
    		data.add(tsID + "");
    		
    		data.add("cid");
    		data.add(thisNickname);
    		
    		TourType = "sample";
    		if ((tID > 0) && (thisNickname != null)) {
        		if (boughtTour) {
        			TourType = "rnad"; // paid tour with log in
        		} else {
        			TourType = "rgr";  // free tour with log in
        		}
        	}
    		
    		if ((ctID > 0) && (thisNickname != null)) {
        		TourType = "cgr";
        	}
    		 
    		data.add("ttype");
    		data.add(TourType);
    		
    		newdata = data;
    	}
    	return newdata;
    }
    
    private void showErrorMessage(final String message) {
    	// Called on thread t, so the text is set on the main thread that owns the views.
    	mStartHandler.post(new Runnable() {
    		public void run() {
    			TextView error = (TextView) findViewById(R.id.error_message);
    			error.setText(message);
    		}
    	});
    }
    
    /**
     * Cancels any pending auto-hide as well, so a hide here is not followed by a second fade.
     */
    private void hideMediaControllerAlpha() {
		Animation slowFadeOut = AnimationUtils.loadAnimation(this, R.anim.slow_fade_out);
		mMediaController.setVisibility(View.GONE);
		mMediaController.startAnimation(slowFadeOut);
		mRemoveMediaControllerHandler.removeCallbacks(mRemoveController);
    }
    
    /**
     * Shows the controller without scheduling the auto-hide, so it stays until a tap or an action
     * hides it.
     */
    private void showMediaControllerAlpha() {
		Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mMediaController.setVisibility(View.VISIBLE);
		mMediaController.startAnimation(fadeIn);
		mRemoveMediaControllerHandler.removeCallbacks(mRemoveController);
    }
    
    /**
     * Toggles the controller on a tap. After the end of the tour it is only shown and never
     * auto-hidden, so the play button stays reachable; otherwise showing schedules the auto-hide
     * and hiding cancels it.
     */
    private void changeMediaControllerAlpha() {
    	if (tourFinished)  {
    		if (mMediaController.getVisibility() != View.VISIBLE) {
    			Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
    			mMediaController.setVisibility(View.VISIBLE);
    			mMediaController.startAnimation(fadeIn);
    		}    		
    	} 
    	else {
    		if (mMediaController.getVisibility() != View.VISIBLE){
    			Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
    			mMediaController.setVisibility(View.VISIBLE);
    			mMediaController.startAnimation(fadeIn);
    			mRemoveMediaControllerHandler.removeCallbacks(mRemoveController);      
    			mRemoveMediaControllerHandler.postDelayed(mRemoveController, HIDE_TIME_OUT);
    		} else {
    			mRemoveMediaControllerHandler.removeCallbacks(mRemoveController);
    			Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
    			mMediaController.setVisibility(View.GONE);
    			mMediaController.startAnimation(fadeOut);
    		}
    	}
    }

    /**
     * Restarts at stop 0; does nothing once the tour is finished, so callers clear tourFinished
     * first when they mean to restart.
     */
    private void firstTourStop(){
    	if (!tourFinished) {
    		playTourStop(0);
    	}
    }
    
    /**
     * id is a gallery position, equal to a tour stop index; the stop's start field is the index of
     * its first section in media.
     */
    private void playTourStop(int id) {
    	if (!tourFinished) {
    		mMessageTask = new MessageUserTask().execute("Play Tour Stop " + id);
    		removeMedia();
    		loadMedia(tourstops[id].start);
    	}
    }
    
    /**
     * After the last section the tour ends instead of loading past the array.
     */
    private void goToNextSection() {
    	if (!tourFinished) {
	    	if (m < (media.length - 1)) {
	    		removeMedia();
	    		loadMedia(m+1);
	    	} else {
	    		EndOfTour();
	    	}
    	}
    }
    
    /**
     * moveToEndOfFile runs before tourFinished is set, because its seek and pause only happen
     * while the tour is not yet finished. m and tsCount are then pinned to the last entries so
     * formMessage and later reads stay in range.
     */
    private void EndOfTour() {
    	moveToEndOfFile();
    	tourFinished = true;
		m = media.length-1;
		tsCount = tourstops.length-1;
		if (ga != null) ga.clearSelect();
		mMessageTask = new MessageUserTask().execute("End of Tour");
		mMediaPlayer.stop();	
		showMediaControllerAlpha();
    }
    
    /**
     * Seeks to the end and pauses only while the tour is not finished or the player is still
     * playing; the labels and seek bar are set to show the full length in every case.
     */
    private void moveToEndOfFile() {
    	if (!tourFinished || mMediaPlayer.isPlaying()) {
    		int endTime = mMediaPlayer.getDuration();
    		mMediaPlayer.seekTo(endTime);
    		mMediaPlayer.pause();
    	}
    	timeCurrent_label.setText(time_label.getText());
    	mSeekHandler.removeCallbacks(mUpdate); 
        if (!seek.isIndeterminate()) {
        	seek.setProgress(100);
        	seek.setSecondaryProgress(100);
        }
    }
    
    /**
     * Used when stepping back from the first section: the same file restarts from 0 and the seek
     * loop is restarted.
     */
    private void moveToStartOfFile() {
    	mSeekHandler.removeCallbacks(mUpdate);
    	if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
    		mMediaPlayer.pause();
    	}
    	mMediaPlayer.seekTo(0);
    	timeCurrent_label.setText("00:00");
    	seek.setProgress(0);
    	mSeekHandler.post(mUpdate);
    }
   
    /**
     * Refreshes the controller and shows the play button even when nothing was playing.
     */
    private void pause() {
    	if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
    		mMediaPlayer.pause();
    	}
    	setMediaController();
    	showPlayButton();
    }
    
    /**
     * Skipping is blocked during ads and after the end of the tour, as in the three navigation
     * methods below.
     */
    private void nextSection() {
    	if (!tourFinished && !media[m].ad) {
    		goToNextSection();
        }
    }
    
    /**
     * On the first section there is nothing before it, so the section restarts from its beginning.
     */
    private void prevSection(){
    	if (!tourFinished && !media[m].ad) {
    		if (m < 1) {
    			moveToStartOfFile();
    		} else {
    			removeMedia();
    			loadMedia(m-1);
    		}
        }
    }
    
    /**
     * Example: with 4 stops and tsCount 3 the tour ends; otherwise the first section of the next
     * stop is loaded.
     */
    private void nextTS(){
    	if (!tourFinished && !media[m].ad) {
    		if (tsCount >= (tourstops.length-1)) {
    			EndOfTour();
    		} else { 
    			removeMedia();
    			loadMedia(tourstops[tsCount+1].start);
    		}
    	}
    }
    
    /**
     * At stop 0 the first stop starts again; a negative tsCount matches neither branch and does
     * nothing.
     */
    private void prevTS() {
    	if (!tourFinished && !media[m].ad) {
    		if (tsCount == 0) {
    			firstTourStop();
    		}else if (tsCount > 0) {
    			removeMedia();
    			loadMedia(tourstops[tsCount-1].start);
    		}
    	}
    }
    
    /**
     * Resetting returns the player to the idle state that setDataSource requires; timers are
     * cancelled and both the image and the surface are hidden until loadMedia shows the one the
     * next section needs.
     */
    private void removeMedia() {  	
    	if (mMediaPlayer != null) {
    		mMediaPlayer.reset();
    	}
        timeCurrent_label.setText("");
    	time_label.setText("");
    	mSeekHandler.removeCallbacks(mUpdate);  
    	mLoadImageHandler.removeCallbacks(mUpdateImage); 
        seek.setProgress(0);
        seek.setSecondaryProgress(0);
    	pic.setVisibility(View.GONE);
    	mPreview.setVisibility(View.GONE);
    	title_label.setText("");
    	resetMediaController();
    }
    
    /**
     * An index past the end, as onCompletion passes after the last section, ends the tour. m and
     * tsCount are set before prepareAsync so that onPrepared and setMediaController read the new
     * section. Audio sections show a loading image while tPhoto fetches the section image; video
     * sections show the surface.
     */
    private void loadMedia(int index) {  
    	if (!tourFinished) {
    		if (index >= media.length) {
    			EndOfTour();
    		} else {
		    	// Every caller has already called removeMedia, so this reset only guarantees the
		    	// idle state needed by setDataSource.
		    	mMediaPlayer.reset();
		    	
		        m = index;
		        tsCount = media[m].tsCount;
		    	try {
		        	if ((media[m].mp3) != null) {
		        		mMediaPlayer.setDataSource(media[m].mp3);
		        		mMediaPlayer.prepareAsync();
		        		
		        		pic.setImageResource(R.drawable.loading);
		        		// Only one image thread is kept; an older one still alive is interrupted
		        		// before a new one starts.
		        		if (tPhoto != null && tPhoto.isAlive()) {
		            		tPhoto.interrupt();
		            	}
		            	tPhoto = new Thread(){
		            		public void run(){
		                		mLoadImage();
		            			// Posted whether the download worked or not; if no cached file
		            			// exists, viewImage leaves the loading image in place.
		            			mLoadImageHandler.post(mUpdateImage);
		            		}
		            	};
		            	tPhoto.start();
		    
		    	    	pic.setVisibility(View.VISIBLE);
		            	mPreview.setVisibility(View.GONE);
		        	} else {
		        		mMediaPlayer.setDataSource(media[m].video);
		        		mMediaPlayer.prepareAsync();
		        		
		        		pic.setVisibility(View.GONE);
		            	mPreview.setVisibility(View.VISIBLE);
		        	}
		        	// Tours highlight the current stop in the gallery; the selection is only moved
		        	// while the gallery is not on screen.
		        	if ((tID > 0) || (ctID > 0)) {
		        		ga.showSelect(tsCount);
		        		if (!showgallery) mGallery.setSelection(tsCount);
		        	}
		        	mMessageTask = new MessageUserTask().execute("Loaded media for file " + m);
		        } catch (IllegalStateException e) {
		        	mMessageTask = new MessageUserTask().execute("Problem: Illegal state exception while loading media = " + index +" in MobileStreamID = " + StreamID + ". Error is " + e.getMessage());
		        } catch (IOException e) {
		        	mMessageTask = new MessageUserTask().execute("Problem: Illegal state exception while loading media = " + index +" in MobileStreamID = " + StreamID + ". Error is " + e.getMessage());
		        } catch (Exception e) {
		        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        	builder.setMessage("Problem getting info.");
		        	builder.setPositiveButton("OK", null);
		        	builder.show();
		        	mMessageTask = new MessageUserTask().execute("Problem: Problem loading media = " + index +" in MobileStreamID = " + StreamID + ". Error is " + e.getMessage());
		        }
    		}
	    }
    }
    
    /**
     * Runs on the main thread after tPhoto. Only audio sections with an image URL are handled; the
     * cached file is looked up by the name myGlobal derives from the URL, and a file of 10 bytes
     * or less, or one that fails to decode, shows the loading image.
     */
    private void viewImage() {
    	if (media[m].mp3 != null) {
    		String imageURLStr = media[m].image;   
    		if (imageURLStr != null) {
			    String fileName = "";
			    Global myGlobal = new Global();
			    fileName = myGlobal.getStoredImageFileName(imageURLStr);
			    	
		    	boolean fileExists = false;
		    	String[] files = dir.list();
		    	if (files != null) {
		    		int max = files.length;
			    	for (int i=0;i<max;i++) {
			    		if (files[i].equals(fileName)) {
			    			fileExists = true;
			    			break;
			    		}
			    	}
		    	}
		    	if (fileExists) {
		    		try {
		    			File thisFile = new File(dir,fileName);
		    			Bitmap b = null;
			    		if (thisFile.exists() && (thisFile.length() > 10)) {
			    			b = BitmapFactory.decodeFile(dirpath + "/" + fileName);
			    		}
			    		if (b != null) {
			    			pic.setImageBitmap(b);
			    		} else {
			    			pic.setImageResource(R.drawable.loading);
			    		}
				    	pic.requestLayout();
			    	} catch (Exception e) {}
		    	}
    		}
    	}
    }
    
    /**
     * Called once from surfaceCreated. It binds the player to the surface, starts both indexes at
     * 0 and registers the listeners before the first stop is loaded; any exception is reported as
     * a message.
     */
    private void playTour() {
    	try {
    		mMediaPlayer = new MediaPlayer();
    		
    		mMediaPlayer.setDisplay(holder);
       	
    		m = 0;
    		tsCount = 0;
    	
        	mMediaPlayer.setScreenOnWhilePlaying(true);
        	mMediaPlayer.setOnBufferingUpdateListener(this);
        	mMediaPlayer.setOnCompletionListener(this);
        	mMediaPlayer.setOnPreparedListener(this);
        	// Every completed seek restarts playback, so seekTo also resumes a paused section.
        	mMediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {
        		public void onSeekComplete(MediaPlayer player) {
        			player.start();
        		}});
        	mMediaPlayer.setOnErrorListener(new OnErrorListener() {
        	    public boolean onError(MediaPlayer mp, int what, int extra) {
        	    	// Unknown, server-died and not-valid-for-progressive errors all show the
        	    	// network toast and skip to the next section, and return true so that
        	    	// MediaPlayer does not also call onCompletion, which would skip again.
        	    	switch (what) {
        	    	case MediaPlayer.MEDIA_ERROR_UNKNOWN:
        	    		myGlobal.showShortToastCenter(thisActivity, R.string.networkconnprob, R.drawable.warning);
        	    		goToNextSection();
        	    		break;
        	    	case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
        	    		myGlobal.showShortToastCenter(thisActivity, R.string.networkconnprob, R.drawable.warning);
        	    		goToNextSection();
        	        	break;
        	    	case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
        	    		myGlobal.showShortToastCenter(thisActivity, R.string.networkconnprob, R.drawable.warning);
        	    		goToNextSection();
       	        		break;
        	    	default:
        	    		return false;
        	    	}
        	        return true;
        	    }
        	});
        	mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        	firstTourStop();
    	                       
        } catch (Exception e) {
        	mMessageTask = new MessageUserTask().execute("Problem: Problem playing tour. Error is " + e.getMessage());
        }
    }
  

    
    /**
     * The percentage is 0 to 100, the same scale as the seek bar's maximum.
     */
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (!seek.isIndeterminate()) {
        	seek.setSecondaryProgress(percent);
        }
    }

    /**
     * The current-time label is set to the total before the labels are cleared; loadMedia with m +
     * 1 either plays the next section or ends the tour.
     */
    public void onCompletion(MediaPlayer mp) {
    	timeCurrent_label.setText(time_label.getText());
    	removeMedia();
        loadMedia(m+1);
    }

    /**
     * Video sections stretch the surface to the full display size before playback starts.
     */
    public void onPrepared(MediaPlayer player) {
        
    	if ((media[m].video) != null) {
    		WindowManager windowManager = thisActivity.getWindowManager();
    		Display display = windowManager.getDefaultDisplay();
    		int screenH = display.getHeight();
    		int screenW = display.getWidth();
    		mPreview.setLayoutParams(new LinearLayout.LayoutParams(screenW,screenH));
    	}
        mMediaPlayer.start();
        setMediaController();
        showPauseButton();
    }
    
    /**
     * Switches the menu animator from its first child to the next, taking away the wait view.
     */
    private void removeWait() {
    	mSwitcher = (ViewAnimator) findViewById(R.id.switcher_menu);
    	mSwitcher.showNext();
    }
    
    /**
     * Refreshes the whole controller for media[m]: total time, seek loop, stop title and "Sec n of
     * total" from the section's stop. The helper thread only posts mUpdate, and the post runs on
     * the main thread. An ad seen for the first time hides the skip controls and shows More info
     * only when click2URL is longer than one character.
     */
    private void setMediaController(){
    	seekpanel.setVisibility(View.VISIBLE);
    	duration = mMediaPlayer.getDuration();
    	String time_label_text = formatMilliseconds(duration);
    	time_label.setText(time_label_text);
    	time_label.setVisibility(TextView.VISIBLE);
    	Thread seekThread = new Thread(){
    		public void run(){
    			mSeekHandler.post(mUpdate);
    		}
    	};
    	seekThread.start();
    	title_label.setVisibility(TextView.VISIBLE);
    	String temp = tourstops[media[m].tsCount].title;
    	if (temp != null) {
    		title_label.setText(temp);
    	} else {
    		title_label.setText("");
    	}
    	temp = "Sec " + media[m].secNum + " of " + tourstops[media[m].tsCount].totalSecs;
    	
    	secNum_label.setVisibility(TextView.VISIBLE);
    	secNum_label.setText(temp);
    	
    	Iterator<Integer> itr = viewedAds.iterator();
    	boolean isViewedAd = false;
    	while (itr.hasNext()) {
    		// The Integer is unboxed, so this compares index values rather than object identity.
    		if (itr.next() == m) {
    			isViewedAd = true;
    			break;
    		}
    	}
    	String checkAd = title_label.getText().toString();
    	if (!isViewedAd && (media[m].ad  || ((checkAd != null &&(checkAd.equals("Advertisement")))))) {
    		viewedAds.add(m);
    		ffButton.setVisibility(View.GONE);
        	rButton.setVisibility(View.GONE);
    		if ((ctID > -1) || (tID > -1)) {
            	prevButton.setVisibility(View.GONE);
  		    	nextButton.setVisibility(View.GONE);
  		    	zoom.setVisibility(View.GONE);
  		    }
    		String tempURL = media[m].click2URL;
    		if ((tempURL != null) && (tempURL.length() > 1)) {
    			moreinfoButton.setVisibility(View.VISIBLE);
    		} else {
    			moreinfoButton.setVisibility(View.GONE);
    		}
      	} else {
      		if ((ctID > -1) || (tID > -1)) {
      			prevButton.setVisibility(View.VISIBLE);
    		    nextButton.setVisibility(View.VISIBLE);
    		    zoom.setVisibility(View.VISIBLE);
      		} else {
      			prevButton.setVisibility(View.GONE);
      	    	nextButton.setVisibility(View.GONE);
      		}
      		
      		rButton.setVisibility(View.VISIBLE);
      		ffButton.setVisibility(View.VISIBLE);
      		moreinfoButton.setVisibility(View.GONE);
      	}
    	
    	if (mMediaPlayer.isPlaying()) {
    		showPauseButton();
    	} else {
    		showPlayButton();
    	}
    	
    	// Asking the parents to lay out again lets the panels resize after the visibility changes
    	// above.
    	panel.getParent().requestLayout();
    	seekpanel.getParent().requestLayout();
    }
    
    private void showPlayButton() {
    	pauseButton.setVisibility(View.GONE);
	    playButton.setVisibility(View.VISIBLE);
    }
    
    private void showPauseButton() {
    	pauseButton.setVisibility(View.VISIBLE);
	    playButton.setVisibility(View.GONE);
    }
    
    /**
     * Hides the transport controls between sections. Only after the end of the tour is the play
     * button left visible, with a title of "Finished" when an ad id was given or "Tour Finished"
     * otherwise.
     */
    private void resetMediaController(){
    	if (tourFinished) {   
    		playButton.setVisibility(View.VISIBLE);
    		if (myAdID > 0) {
    			title_label.setText("Finished");
    		} else {
    			title_label.setText("Tour Finished");
    		}
    	} else {
    		playButton.setVisibility(View.GONE);
    	}
	    pauseButton.setVisibility(View.GONE);
	    prevButton.setVisibility(View.GONE);
	    rButton.setVisibility(View.GONE);
	    ffButton.setVisibility(View.GONE);
	    nextButton.setVisibility(View.GONE);
	    seekpanel.setVisibility(View.GONE);
	    
    	panel.getParent().requestLayout();
    	
    }

  	/**
  	 * Copies until read returns -1 at end of stream, writing only the bytes actually read each
  	 * time.
  	 */
  	private void copy(InputStream in, OutputStream out) throws IOException  {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }

    /**
     * Close failures are ignored so cleanup can go on with the remaining streams.
     */
    private void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }
    
    /**
     * Runs on tPhoto and downloads media[m].image into the cache directory only when no file of
     * that name exists yet. The monitor on the activity serializes downloads made by successive
     * image threads. The whole body is buffered in memory and then written to the file; a failed
     * copy deletes the file.
     */
    private void mLoadImage() {
    	HttpURLConnection con;
    	InputStream is;
    	OutputStream out = null;
		ByteArrayOutputStream dataStream;
		FileOutputStream os;
		BufferedInputStream in;
		String imageURLStr = media[m].image;
		if (imageURLStr != null) {
		    String fileName = "";
		    fileName = myGlobal.getStoredImageFileName(imageURLStr);
		    	
		    boolean fileExists = false;
		    String[] files = dir.list();
		    if (files != null) {
		    	int max = files.length;
			    for (int i=0;i<max;i++) {
			    	if (files[i].equals(fileName)) {
			    		fileExists = true;
			    		break;
			    	}
			    }
		    }
		    if (fileExists == false) {
		    	synchronized (this) {
			    	try {
			    		URL imageUrl = new URL(imageURLStr);
			    		con = (HttpURLConnection) imageUrl.openConnection();
			    		con.setConnectTimeout(TIME_OUT);  
			    		con.setReadTimeout(TIME_OUT);
			    		is = con.getInputStream();
			    		File thisFile = new File(dir,fileName);
			    		os = new FileOutputStream(thisFile);
			    		in = new BufferedInputStream(is, IO_BUFFER_SIZE);
	
					    try {
					    	dataStream = new ByteArrayOutputStream();
					    	out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
					    	copy(in, out);
			        		out.flush();
			        		byte[] data = dataStream.toByteArray();
			        		os.write(data);
					    } catch (Exception e) {
		        			thisFile.delete();
		        		} finally {
					    	try {
					    		os.close();
					    		is.close();
				    			closeStream(in);
				    			closeStream(out);
				    			con.disconnect();
				    		} catch (Exception e) {}
					    	// too small to be a usable image
					    	if (thisFile.exists() && thisFile.length() < 600) {
					    		thisFile.delete();
					    	}
					    }   	
			    	} catch (Exception e) {}
		    	}
		    }
		}
    }

    
    /**
     * Example: 125400 ms is 125 s, giving 2 minutes and 5 seconds, "02:05"; minutes are not
     * wrapped into hours, so 3723000 ms gives "62:03". The local m hides the section index field.
     */
    private String formatMilliseconds(int millis) {
        int seconds = millis / 1000;
        int m = (int) Math.floor(seconds / 60);
        int s = (int) Math.floor(seconds - (m * 60));

        String mstr = (m < 10) ? "0" + m : m + "";
        String sstr = (s < 10) ? "0" + s : s + "";

        String time = mstr + ":" + sstr;

        return time;
    }
    
    /**
     * Nothing is done on surface changes or destruction; the player keeps its current display
     * until surfaceCreated hands it a new one.
     */
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {}
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {}
    /**
     * Playback starts only here: playTour creates the MediaPlayer once the display surface exists,
     * so nothing can play before setupViews has registered this callback. A surface made again
     * (shown again, or on return to the screen) is handed to the player that already plays.
     */
    public void surfaceCreated(SurfaceHolder holder) { 	
    	if (mMediaPlayer == null) playTour(); else mMediaPlayer.setDisplay(holder);
    }
       	    
    /**
     * Only the ids and the bought flag are saved, so a recreated activity loads the stream again
     * and playTour starts from the first section.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_TSID,tsID);
        outState.putInt(STATE_CTID,ctID);
        outState.putInt(STATE_TID,tID);
        outState.putInt(STATE_ADID,myAdID);
        outState.putBoolean(STATE_BOUGHT,boughtTour);
    }
    
    /**
     * Android calls this only for configuration changes the activity declares it handles; other
     * changes recreate the activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {  	
        super.onConfigurationChanged(newConfig);
    }
    
    public void onPause() {
    	super.onPause();
    	// The seek loop is stopped so no updates run while the activity is paused.
    	mSeekHandler.removeCallbacks(mUpdate);  
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
        	mMediaPlayer.pause();
        }
    	// Nothing is set up to show while the stream loads or after it failed.
    	if (mMediaPlayer != null) {
    		setMediaController();
    		showPlayButton();
    	}
    }
    
    
    /**
     * Background threads are interrupted and every pending runnable removed, so nothing touches
     * the released player or the destroyed views. The player is set to null after release, which
     * the null checks in pause, removeMedia and formMessage rely on.
     */
    protected void onDestroy() {
    	super.onDestroy();

   	
    	if (cc != null && cc.isAlive()) {
    		cc.interrupt(); 
    	}
    	if (t != null && t.isAlive()) {
    		t.interrupt(); 
    	}
    	if (tPhoto != null && tPhoto.isAlive()) {
    		tPhoto.interrupt(); 
    	}
    	if (mLoadImageHandler != null) {
    		mLoadImageHandler.removeCallbacks(mUpdateImage);
    	}
    	if (mStartHandler != null) {
    		mStartHandler.removeCallbacks(mSetupMediaPlayer);
    	}
    	if (mSeekHandler != null) {
    		mSeekHandler.removeCallbacks(mUpdate);
    	}
    	if (mRemoveMediaControllerHandler != null) {
    		mRemoveMediaControllerHandler.removeCallbacks(mRemoveController);
    	}
    	if (mMediaPlayer != null) {
    		mMediaPlayer.release();
    		mMediaPlayer = null;
    	}
    	if (ga != null) {
    		ga.onDestroy();
    	}
    	
    	myGlobal.deleteDir(thisActivity,directory);
    	
    }
    
    /**
     * Builds the XML fragments, without a root element, that open every message. A session id is
     * sent alone; without one, the phone and device ids are sent when set. Each element is left
     * out while its value is null or StreamID is -1.
     */
    private String getFixedMessageParams() {	
		StringBuffer xml = new StringBuffer();
		if  (StreamID > -1) {
			xml.append("<stid>" + StreamID +"</stid>");
		}
		if (thisNickname != null) {
			xml.append("<cid>" + thisNickname +"</cid>");
		}
		if (thisSessionID != null) {
    		xml.append("<sid>" + thisSessionID + "</sid>");
		} else {
			if (thisPhoneID != null) {
				xml.append("<phid>" + thisPhoneID +"</phid>");
			}
			if (thisDeviceID != null) {
				xml.append("<uid>" + thisDeviceID +"</uid>");
			}
		}
		if (TourType != null) {
			xml.append("<ttype>" + TourType +"</ttype>");
		}
		return xml.toString();	
    }
   
    /**
     * A null command yields null, and then nothing is posted. Reads tourstops[tsCount] and
     * media[m] once they are loaded, so both indexes must be in range; before that, or after a
     * failed load, the section fields are left out.
     */
    private String formMessage(String command) {
    	String newString = null;
    	if (command != null) {
			// The fixed fragments come first, then the launch ids, the screen and the command, all
			// inside one StreamInfo root.
			StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" ?><StreamInfo>");
			xml.append(fixedMessageParams);
			if (StreamID > -1) {
				xml.append("<stid>" + StreamID +"</stid>");
			}
			if (tsID > -1) {
				xml.append("<tsid>" + tsID +"</tsid>");
			}
			if (ctID > -1) {
				xml.append("<ctid>" + ctID +"</ctid>");
			}
			if (tID > -1) {
				xml.append("<tid>" + tID +"</tid>");
			}
			if (myAdID > -1) {
				xml.append("<tid>" + myAdID +"</tid>");
			}
			if (screenSize != null) {
				xml.append("<Screen>" + screenSize +"</Screen>");
			}
			if (command != null) {
				xml.append("<Command>" + command +"</Command>");
			}
			
			// The stop and section fields describe where the player currently is, by the tsCount
			// and m indexes.
			if ((tourstops != null) && (tourstops[tsCount].tID > -1)) {
				xml.append("<SectionTourID>" + tourstops[tsCount].tID +"</SectionTourID>");
			}
			if ((tourstops != null) && (tourstops[tsCount].tsID > -1)) {
				xml.append("<SectionTourStopID>" + tourstops[tsCount].tsID +"</SectionTourStopID>");
			}
			if ((media != null) && (media[m].adID > -1)) {
				xml.append("<SectionAdID>" + media[m].adID +"</SectionAdID>");
			}
			if ((media != null) && (media[m].format != null)) {
				xml.append("<SectionFileFormat>" + media[m].format +"</SectionFileFormat>");
			}
			if ((media != null) && (media[m].extFile != null)) {
				xml.append("<SectionFile>" + media[m].extFile +"</SectionFile>");
			}
			if ((media != null) && media[m].ad) {
				xml.append("<SectionType>Ad</SectionType>");
			} else if (media != null) {
				xml.append("<SectionType>Tour</SectionType>");
			}
			// The play position is sent only while playing, and the total time only when the
			// parsed section duration is positive.
			if ((mMediaPlayer != null) && mMediaPlayer.isPlaying()) {
				xml.append("<PlayTime>" + mMediaPlayer.getCurrentPosition() + "</PlayTime>");
				if ((m > -1) && (media != null) && (media.length > m)) {
					int total = media[m].duration;
					if (total > 0) {
						xml.append("<TotalTime>" + total +"</TotalTime>");
					}
				}
			}
			xml.append("</StreamInfo>");
			newString = xml.toString();
    	}
    	return newString;
    }
    
    /**
     * Each execute call sends one event: doInBackground forms the message from its first argument,
     * POSTs it as text/xml and returns true only when the response lines, joined without
     * separators, equal "OK".
     */
    private class MessageUserTask extends UserTask<String,Void,Boolean> {

    	public Boolean doInBackground(String... params) {
    		boolean ok = false;
    		String data = formMessage(params[0]);
    		if (data != null) {
    			try {
    				URL url = new URL(getString(R.string.getMobileMessageURL));
    				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
    				urlConnection.setRequestMethod("POST");
    				urlConnection.setDoInput(true);
    				urlConnection.setDoOutput(true);
    				urlConnection.setRequestProperty("Content-Type", "text/xml");
    				OutputStream outputStream = null;
    				try {
    					outputStream = urlConnection.getOutputStream();
    					OutputStreamWriter out = new OutputStreamWriter(outputStream);
    					out.write(data);
    					out.flush();
    					out.close();
    				} finally {
    					if (outputStream != null) {
    						outputStream.close();
    					}
    				}
    				// Cleared before reading so that a failure while reading the response leaves
    				// no data and gives false.
    				data = null;
    				InputStream inputStream = null;
    				StringBuffer datain = new StringBuffer();
    				try {
    					inputStream = urlConnection.getInputStream();
    					if (inputStream != null) {
    						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
    						String string;
    						while((string = reader.readLine()) != null) {
    							datain.append(string); 
    						}
    					}
    					data = datain.toString();
    				} finally {
    					if (inputStream != null) {
    						inputStream.close();
    					}
    				}
    			} catch (IOException e) {}
    		}
    		if ((data != null) && data.equals("OK")) {
    			ok = true;
    		}
    		return(ok);
    	}
    }
    
    /**
     * Adds a fixed prefix naming this player and hands the text to myGlobal; a null message is not
     * reported.
     */
    private void reportError(String errorMsg) {
  		if (errorMsg != null) {
  			myGlobal.reportError2Ixsano(thisActivity,"Problem in Android.IxsanoMediaPlayer: Error is " + errorMsg);
  		}
  	}
    	    
}
