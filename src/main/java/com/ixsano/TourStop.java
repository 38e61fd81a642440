/*
 * Shows the details of one tour stop and lets a logged-in user rate, flag or favorite it. onCreate
 * takes the ids and an optional JSON page from saved state or the launching intent. onStart then
 * either renders at once or fetches the page on a background thread, which posts mUpdateResults so
 * that setupScreen runs on the main thread. setupScreen parses the page into tsInfo, fills the
 * views and downloads the picture into a private directory when it is not cached there. Rating,
 * flag, favorite and photo requests run as UserTask subclasses whose replies update tsInfo, the
 * views or click listeners. tsInfo survives a configuration change through
 * onRetainNonConfigurationInstance, and infoIxsano survives in the saved bundle.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import org.json.JSONException;
import org.json.JSONObject;

public class TourStop extends Activity {

    /*** Start: TourStop members ***/
    private static final String TAG = "TourStop";
    /**
     * Name of the private app directory that holds downloaded images; onDestroy deletes it, so
     * cached pictures last only as long as this activity instance.
     */
    private static final String dir = "tspage";
    /**
     * Connect and read timeout in milliseconds for the server requests.
     */
    private static final int TIME_OUT = 30000;
    /**
     * Text longer than MAX_DESCR_SIZE_OFFSET is cut to its first MAX_DESCR_SIZE characters plus
     * "...". A 160-character description shows 100 characters and a More button, while a
     * 120-character one is shown whole.
     */
    private static final int MAX_DESCR_SIZE = 100;
    private static final int MAX_DESCR_SIZE_OFFSET = 150;
    /**
     * Delay before the yellow tint put on the tapped image is removed.
     */
    private static final int CLEAR_IMAGE_INTERVAL_MILLIS = 4000;
    String mapdata = null;
    /**
     * Ids default to -1 when not supplied; only tsID must be positive for the screen to open.
     */
    private int tID = -1;
    private int ctID = -1;
    private int tsID = -1;
    /**
     * Label for the back button, also passed to the location prompt.
     */
    private String backActivity = null;
    /**
     * Raw JSON text of the page from the intent, the saved bundle or the server; null means not
     * loaded yet.
     */
    private String infoIxsano = null;
    /**
     * Parsed page; updateRating writes new rating values into it so a later rebuild shows them.
     */
    private JSONObject tsInfo = null;
    /**
     * Page object kept from the previous instance or from onConfigurationChanged; when set,
     * setupScreen uses it instead of parsing infoIxsano.
     */
    private JSONObject storeddata = null;
    private boolean showAds = false;
    /**
     * A null topads also means ads are not yet set up for the current layout; setupScreen builds
     * them only then.
     */
    AdView topads = null;
    AdView bottomads = null;
    private final Global myGlobal = new Global();
    /**
     * Connectivity check thread, replaced on every onStart.
     */
    private CheckConn cc = null;
    Menu thisMenu = null;
    /**
     * Nickname and length unit as of the last render; onStart and onResume compare them with the
     * preferences. A null nickname means nobody is logged in.
     */
    String thisNickname = null;
    String thisLU = null;
    /**
     * Absolute path of the image directory, set in setupScreen before any image is read or
     * downloaded.
     */
    private String dirpath = null;
    File directory = null;
    /**
     * Expanded state of the description and tags; setupScreen resets both to collapsed.
     */
    private boolean showMoreDesc = false;
    private boolean showMoreTags = false;
    /**
     * Full description and tag text kept for the More/Less toggles.
     */
    String descr = null;
    String tagInfo = null;
    /*** End: TourStop members ***/

    /*** Start: TourStop views ***/
    Button backButton = null;
    Button playButton =  null;
    TextView header = null;
    LinearLayout roundBox = null;
    ImageView image = null;
    TextView author = null;
    TextView title = null;
    TextView format = null;
    TextView time = null;
    TextView distance = null;
    TextView description = null;
    Button more_description = null;
    TextView tags  = null;
    Button more_tags = null;
    TextView uploaded = null;
    LinearLayout ratingBlock = null;
    RatingBar ratingBar = null;
    TextView ratingCount = null;
    Button shareButton =  null;
    Button favButton =  null;
    Button flagButton =  null;
    Button mapButton = null;
    TextView street_label = null;
    TextView city_label = null;
    TextView state_label = null;
    TextView country_label = null;
    TextView street = null;
    TextView city = null;
    TextView state = null;
    TextView country = null;
    Activity thisActivity = null;
    /*** End: TourStop views ***/

    /*** Start: Threading members ***/
    Handler mSetupHandler = null;
    /**
     * Created on the main thread, so runnables posted to it run on the UI thread even when posted
     * from worker threads.
     */
    final Handler mHandler = new Handler();
    /**
     * Page fetch thread; onDestroy interrupts it.
     */
    Thread t = null;
    private UserTask<Void, Void, String> mFavesTask;
    private UserTask<String, Void, String> mFlagTask;
    private UserTask<Integer, Void, String> mRatingTask;
    private UserTask<String, Void, String> mPhotoTask;
    /*** End: Threading members ***/

    /*** Start:  Views ***/
    ViewAnimator mSwitcher = null;
    AlertDialog dialogLogin = null;
    AlertDialog dialogFlag = null;
    AlertDialog dialogRating = null;
    /*** End:  Views ***/

    boolean isInputsChanged = false;

    /** Intent extras */
    private static final String EXTRA_TSID
            = "com.ixsano.tourstop.tsID";
    private static final String EXTRA_CTID
            = "com.ixsano.tourstop.ctID";
    private static final String EXTRA_TID
            = "com.ixsano.tourstop.tID";
    private static final String EXTRA_BA
            = "com.ixsano.tourstop.backActivity";
    private static final String EXTRA_INFO
            = "com.ixsano.tourstop.infoIxsano";

    /** Bundle saved instance state */
    private static final String STATE_TSID
            = "com.ixsano.tourstop.state_tsid";
    private static final String STATE_CTID
            = "com.ixsano.tourstop.state_ctid";
    private static final String STATE_TID
            = "com.ixsano.tourstop.state_tid";
    private static final String STATE_BA
            = "com.ixsano.tourstop.state_backActivity";
    private static final String STATE_INFO
            = "com.ixsano.tourstop.state_infoIxsano";

    /** Constant for streaming data between streams */
    private static final int IO_BUFFER_SIZE = 4 * 1024;
    /**
     * Created anew on each image tap and cleared by clearImage once the tint is removed.
     */
    private Handler imageHandler;

    /**
     * Posted by the fetch thread and by onStart; drops any duplicate pending copies, then builds
     * the screen.
     */
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            mHandler.removeCallbacks(mUpdateResults);
            setupScreen();
        }
    };

    /**
     * Removes the tint from the image and forgets the handler that scheduled it.
     */
    final Runnable clearImage = new Runnable() {
        public void run() {
            imageHandler.removeCallbacks(clearImage);
            imageHandler = null;
            image.clearColorFilter();
        }
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisActivity = this;
        // Baseline values for the later settings-change checks in onStart and onResume.
        thisNickname = myGlobal.getNickname(thisActivity);
        thisLU = myGlobal.getPrefLengthUnit(thisActivity);
        // initialize fails when no positive tsID was found; the error screen opens and this
        // activity closes without building views.
        if (! initialize(savedInstanceState)) {
            myGlobal.go2NextActivity(this, getString(R.string.error_activity));
            finish();
        } else {
            setupViews();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The previous connectivity thread is interrupted so only one runs after each start.
        if (cc != null) cc.interrupt();
        cc = new CheckConn(thisActivity, true, "TourStop");
        cc.start();
        // A latitude at or below -99999999 means no location is set; the location prompt opens and
        // the page is not loaded.
        if (myGlobal.getLat(thisActivity) <= -99999999) { // No location set
            myGlobal.showCurrLocAccess(thisActivity, "TourStop", true, -1, backActivity, tsID, -1, -1);
        } else {
           // Null on first launch; set when the previous instance returned its page from
           // onRetainNonConfigurationInstance.
           storeddata = (JSONObject) getLastNonConfigurationInstance();
        String checkNickname = myGlobal.getNickname(this);
        String checkLU = myGlobal.getPrefLengthUnit(this);
        // When the nickname or length unit differs from the last stored values, the parsed page
        // and raw text are dropped and the layout is re-inflated. infoIxsano and storeddata then
        // decide the branch below, and getData refetches only when both are null.
        if (!TextUtils.equals(checkNickname, thisNickname) || !TextUtils.equals(checkLU, thisLU)) {
            tsInfo = null;
            infoIxsano = null;
            isInputsChanged = true;
            setupViews();
        }
        thisNickname = checkNickname;
        thisLU = checkLU;
        if ((infoIxsano != null) || (storeddata != null))
        {
            // The thread only posts to mHandler, so setupScreen runs on the main thread after
            // onStart returns.
            Thread localt = new Thread()
            {
                public void run() {
                    mHandler.post(mUpdateResults);
                }
            };
            localt.start();
        } else {
            getData();
        }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String checkNickname = myGlobal.getNickname(this);
        String checkLU = myGlobal.getPrefLengthUnit(this);
        // A settings change made while this screen was paused reruns onStart to rebuild the page;
        // otherwise the ads resume flipping.
        if (!TextUtils.equals(checkNickname, thisNickname) || !TextUtils.equals(checkLU, thisLU)) {
            onStart();
        }
        else {
           if (topads != null) topads.startFlipping();
           if (bottomads !=  null) bottomads.startFlipping();
        }
    }

    /**
     * Starts this screen; info may be null, in which case the page is fetched from the server.
     */
    static void show(Activity context, int thisTSID, int thisCTID, int thisTID, String ba, String info) {
        Intent intent = new Intent(context, TourStop.class);
        intent.putExtra(EXTRA_TSID, thisTSID);
        intent.putExtra(EXTRA_CTID, thisCTID);
        intent.putExtra(EXTRA_TID, thisTID);
        intent.putExtra(EXTRA_BA, ba);
        intent.putExtra(EXTRA_INFO, info);
        context.startActivity(intent);
    }

    /**
     * Saved state takes priority over intent extras. Missing extras leave the ids at -1, and the
     * result is true only for a positive tsID, e.g. tsID 12 passes while -1 or 0 fails.
     */
    private boolean initialize(Bundle savedInstanceState) {
        if (savedInstanceState != null)
        {
            tsID = savedInstanceState.getInt(STATE_TSID);
            ctID = savedInstanceState.getInt(STATE_CTID);
            tID = savedInstanceState.getInt(STATE_TID);
            backActivity = savedInstanceState.getString(STATE_BA);
            infoIxsano = savedInstanceState.getString(STATE_INFO);
        }
        else
        {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
             tsID = (extras.containsKey(EXTRA_TSID)) ? extras.getInt(EXTRA_TSID) : -1;
            ctID = (extras.containsKey(EXTRA_CTID)) ? extras.getInt(EXTRA_CTID) : -1;
            tID = (extras.containsKey(EXTRA_TID)) ? extras.getInt(EXTRA_TID) : -1;
            backActivity = (extras.containsKey(EXTRA_BA)) ? extras.getString(EXTRA_BA) : null;
            infoIxsano = (extras.containsKey(EXTRA_INFO)) ? extras.getString(EXTRA_INFO) : null;
            }
        }
        return (tsID > 0);
    }

    /**
     * Inflates the layout and sets up the header only; content is filled by setupScreen, which
     * must follow. Calling it again replaces every view, so references held from an earlier layout
     * become stale.
     */
    private void setupViews() {
        setContentView(R.layout.tourstop);
        // Tapping the logo opens the explore screen and closes this one.
        ImageView geogadname = (ImageView) findViewById(R.id.geogadname);
        geogadname.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Explore.show(thisActivity);
                finish();
            }
        });
        backButton = (Button) this.findViewById(R.id.header_left_button);
        backButton.setVisibility(View.VISIBLE);
        if (backActivity != null) backButton.setText(backActivity);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        header = (TextView) this.findViewById(R.id.header_label);
        header.setVisibility(View.VISIBLE);
        header.setText("Tour Stop");
        mSwitcher = (ViewAnimator) findViewById(R.id.switcher_menu);
        // setupScreen moves this switcher to its second child once the content is in place.
        mSwitcher.setAnimateFirstView(true);
    }

    private void go2NetworkError() {
       myGlobal.go2NextActivity(this, getString(R.string.networkerror_activity));
    }


  /**
   * Builds the content from the retained page when there is one; otherwise it parses infoIxsano
   * once and keeps the result in tsInfo. A missing or unparsable page sends the user to the
   * network-error screen. setupViews must have inflated the layout first, since every view is
   * looked up here.
   */
  private void setupScreen() {
      // A retained page wins over the raw text; without either the network-error screen opens.
      if (storeddata == null) {
        if (infoIxsano == null) {
           go2NetworkError();return;
        }
        // Parsing happens only when tsInfo is empty, so rating values written into tsInfo are not
        // overwritten by the older raw text.
        if (tsInfo == null) {
            try {
            tsInfo = new JSONObject(infoIxsano);
            } catch (Exception e) {go2NetworkError(); return;}
        }
      }
      else {
          tsInfo = storeddata;
      }
      playButton = (Button) this.findViewById(R.id.header_right_button);
      playButton.setVisibility(View.VISIBLE);
      playButton.setText("Play");
      playButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
              playTour();
          }
      });
      title = (TextView) this.findViewById(R.id.title);
      title.setText(tsInfo.optString("Title", " "));
      roundBox = (LinearLayout) this.findViewById(R.id.roundbox);
      // The rounded content box is kept at least 310 pixels wide.
      roundBox.setMinimumWidth(310);
      RelativeLayout frame = (RelativeLayout) findViewById(R.id.frame);
      // The frame colour follows the Format text: "Audio" is tested first, so "Audio/Video" gets
      // red; "Video" gives yellow and anything else orange. A missing Format leaves the layout's
      // background.
      String formatInfo = tsInfo.optString("Format", null);
      if (formatInfo != null) {
          if (formatInfo.indexOf("Audio") > -1) frame.setBackgroundResource(R.drawable.red_round);
          else if (formatInfo.indexOf("Video") > -1) frame.setBackgroundResource(R.drawable.yellow_round);
          else frame.setBackgroundResource(R.drawable.orange_round);
      }
      image = (ImageView) this.findViewById(R.id.image);
      // Without an ImageURL key the image view is hidden and gets no tap handler.
      String displayImage = tsInfo.optString("ImageURL", null);
      if (displayImage == null) image.setVisibility(View.GONE);
      else {
          // dir is a non-null constant, so this sets directory and dirpath before the image is
          // read or downloaded.
          if (dir != null) {
              directory = this.getDir(dir, Context.MODE_PRIVATE);
              dirpath = directory.getAbsolutePath();
          }
            // The helper derives a local file name from the URL; a file already in the directory
            // is shown directly, otherwise PhotoUserTask downloads it with the URL and file name.
            String fileName = myGlobal.getStoredImageFileName(displayImage);
        if (myGlobal.alreadyDownloaded(thisActivity, dir, fileName)) updateImage(fileName);
        else {
            String[] temp = new String[2];
            temp[0] = displayImage; temp[1] = fileName;
            mPhotoTask = new PhotoUserTask().execute(temp);
        }
        image.setOnClickListener(new View.OnClickListener() {                                                        
        public void onClick(View v) {
            // Multiplying by opaque yellow tints the picture as tap feedback while the player
            // opens; a new handler then schedules clearImage 4000 ms later.
            int _darkenColor = Color.parseColor("#FFFFFF00");
            image.setColorFilter(_darkenColor, PorterDuff.Mode.MULTIPLY);
            playTour();
            imageHandler = new Handler();
            // The thread only posts the delayed runnable, so clearImage still runs on the main
            // thread through imageHandler.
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
      if (authorName != null) {author = (TextView) this.findViewById(R.id.author); author.setText(authorName);}
      // Same Audio, Video, other order as the frame colour, with semi-transparent backgrounds.
      if (formatInfo != null) {
          format = (TextView) this.findViewById(R.id.format); format.setText(formatInfo);
          format.setPadding(2, 2, 2, 2);
          if (formatInfo.indexOf("Audio") > -1) format.setBackgroundColor(0x99FF0000);
      else if (formatInfo.indexOf("Video") > -1) format.setBackgroundColor(0x99FFFF47);
      else format.setBackgroundColor(0x99FB7203);
      }
      String distanceInfo = tsInfo.optString("Distance", null);
      if (distanceInfo != null) {distance = (TextView) this.findViewById(R.id.distance); distance.setText(distanceInfo);}
      String duration = tsInfo.optString("Time", null);
      if (duration != null) {time = (TextView) this.findViewById(R.id.time); time.setText(duration);}
      String dateAdded = tsInfo.optString("Uploaded", null);
      if (dateAdded != null) {uploaded = (TextView) this.findViewById(R.id.date_added); uploaded.setText(dateAdded);}
      // Reset so the button label and shortened text start out consistent on every rebuild.
      showMoreDesc = false;
      descr = tsInfo.optString("Descr", null);
      description = (TextView) this.findViewById(R.id.description);
      if (descr != null) {
          // Only text longer than 150 characters gets the toggle, so the substring(0, 100) in
          // updateDesc always has enough characters.
          if (descr.length() > MAX_DESCR_SIZE_OFFSET) {
             description.setText(descr.substring(0, MAX_DESCR_SIZE) + "...");
             more_description = (Button) this.findViewById(R.id.more_description);
             more_description.setVisibility(View.VISIBLE);
             more_description.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    updateDesc();
                }
            });
          }
          else description.setText(descr);
      }
      showMoreTags = false;
      tagInfo = tsInfo.optString("Tags", null);
      tags = (TextView) this.findViewById(R.id.tags);
      if (tagInfo != null) {
          if (tagInfo.length() > MAX_DESCR_SIZE_OFFSET) {
             tags.setText(tagInfo.substring(0, MAX_DESCR_SIZE) + "...");
             more_tags = (Button) this.findViewById(R.id.more_tags);
             more_tags.setVisibility(View.VISIBLE);
             more_tags.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    updateTags();
                }
            });
          }
          else tags.setText(tagInfo);
      }

      // -1 defaults mean absent: with no Rating the whole rating block is hidden, and with no
      // NumRatings only the count is hidden.
      Double rating = tsInfo.optDouble("Rating", -1);
      int numRatings = tsInfo.optInt("NumRatings", -1);
      ratingBlock = (LinearLayout) findViewById(R.id.ratingblock);
      if (rating > -1) {
          ratingBar = (RatingBar) this.findViewById(R.id.ratingbar);
        ratingBar.setRating(new Float(rating));
      boolean alreadyRated = tsInfo.optBoolean("AlreadyRated", false);
      // A user who has rated sees the bar as a read-only indicator.
      if (alreadyRated) ratingBar.setIsIndicator(true);
      else {
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                public void onRatingChanged(RatingBar ratingBar, float rating,
                        boolean fromTouch)
                {
                        // Two separate checks: a missing nickname shows the login prompt, a
                        // present one asks to confirm the chosen stars.
                        if (thisNickname == null) showLoginRequest("Log in to rate");
                      if (thisNickname != null) showConfirmRatingRequest(rating);
                }
            });
      }
      ratingCount = (TextView) this.findViewById(R.id.ratingCount);
      if (numRatings > -1) {
           // Singular wording for exactly one rating, e.g. "(1 rating)" versus "(3 ratings)".
           if (numRatings == 1) ratingCount.setText("("+numRatings+" rating)");
           else ratingCount.setText("("+numRatings+" ratings)");
      } else ratingCount.setVisibility(View.GONE);
      }
      else ratingBlock.setVisibility(View.GONE);

      shareButton = (Button) this.findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent sendMail = new Intent();
                sendMail.setAction(Intent.ACTION_SEND);
                sendMail.setType("text/plain");
                // The shared link uses the first id that is set, in the order tour stop, tour,
                // custom tour, appended as a query parameter to a URL from resources.
                if (tsID > -1) {
                sendMail.putExtra(Intent.EXTRA_SUBJECT, "Check out this cool Ixsano Tour Stop");
                sendMail.putExtra(Intent.EXTRA_TEXT, getString(R.string.MainTSURL)
                        + "?tsid=" + tsID);
                startActivity(Intent.createChooser(sendMail, "Share this tour stop via"));
                } // TourStop
                else if (tID > -1) {
                    sendMail.putExtra(Intent.EXTRA_SUBJECT, "Check out this cool Ixsano Pro Tour");
                    sendMail.putExtra(Intent.EXTRA_TEXT, getString(R.string.MainTURL)
                            + "?tid=" + tID);
                    startActivity(Intent.createChooser(sendMail, "Share this tour via"));
                } // Tour
                else {
                    sendMail.putExtra(Intent.EXTRA_SUBJECT, "Check out this cool Ixsano Custom Tour");
                    sendMail.putExtra(Intent.EXTRA_TEXT, getString(R.string.MainCTURL)
                            + "?ctid=" + ctID);
                    startActivity(Intent.createChooser(sendMail, "Share this custom tour via"));
                } // Custom tour
              }
        });

        favButton = (Button) this.findViewById(R.id.fav_button);
        favButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Logged-in users send the favorite at once with a "sending" toast; the reply is
                // handled in FavesUserTask.onPostExecute.
                if (thisNickname == null) showLoginRequest("Log in to add to favorites");
                if (thisNickname != null) {
                    mFavesTask = new FavesUserTask().execute();
                    myGlobal.showShortToast(thisActivity, R.string.sending_message);
                }
            }
        });

        flagButton = (Button) this.findViewById(R.id.flag_button);
        flagButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flagging needs a login and then a reason chosen from the dialog.
                if (thisNickname == null) showLoginRequest("Log in to flag");
                else showFlagReasonBox();
            }
        });
        mapButton = (Button) this.findViewById(R.id.map_button);
        mapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mapTourStops();
            }
        });
      // Each address row hides its label together with its value when the key is absent.
      String streetInfo = tsInfo.optString("Street", null);
      street_label = (TextView) this.findViewById(R.id.street_label);
      street = (TextView) this.findViewById(R.id.street);
      if (streetInfo != null) street.setText(streetInfo);
      else {
          street_label.setVisibility(View.GONE);
          street.setVisibility(View.GONE);
      }
      String cityInfo = tsInfo.optString("City", null);
      city_label = (TextView) this.findViewById(R.id.city_label);
      city = (TextView) this.findViewById(R.id.city);
      if (cityInfo != null) city.setText(cityInfo);
      else {
          city_label.setVisibility(View.GONE);
          city.setVisibility(View.GONE);
      }
      String stateInfo = tsInfo.optString("State", null);
      state_label = (TextView) this.findViewById(R.id.state_label);
      state = (TextView) this.findViewById(R.id.state);
      if (stateInfo != null) state.setText(stateInfo);
      else {
          state_label.setVisibility(View.GONE);
          state.setVisibility(View.GONE);
      }

      String countryInfo = tsInfo.optString("Country", null);
      country_label = (TextView) this.findViewById(R.id.country_label);
      country = (TextView) this.findViewById(R.id.country);
      if (countryInfo != null) country.setText(countryInfo);
      else {
          country.setVisibility(View.GONE);
          country_label.setVisibility(View.GONE);
      }

      // Ads are set up once per layout; the location string combines the ids, e.g. tsID 12 and tID
      // 5 give "TourStop_TSID_12_TID_5".
      showAds = tsInfo.optBoolean("ShowAds", false);
      if (showAds && topads == null) {
          //Ixsano ads
          StringBuffer adLocInfo = new StringBuffer("TourStop_TSID_"+tsID);
          if (tID > 0) adLocInfo.append("_TID_"+tID);
          if (ctID > 0) adLocInfo.append("_CTID_"+ctID);
          topads = (AdView)this.findViewById(R.id.topad);
          topads.setIxsanoAdParams(thisActivity, R.id.topaltad, adLocInfo.toString(), null, "TOP", false, true);
          bottomads =(AdView)this.findViewById(R.id.bottomad);
          bottomads.setIxsanoAdParams(thisActivity, R.id.bottomaltad, adLocInfo.toString(), null, "BOTTOM", false, false);
      }
      // The page is now consistent with the current settings, so it may be retained again.
      isInputsChanged = false;
      // Moves from the first child to the content child only once, so later rebuilds do not
      // advance further.
      if (mSwitcher.getDisplayedChild() < 1) mSwitcher.showNext();
    }

    /**
     * Hands the parsed page to the next instance unless the settings changed, in which case null
     * makes it load afresh.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        JSONObject thisStoredata = null;
        if (! isInputsChanged) thisStoredata = tsInfo;
        return thisStoredata;
    }

    /**
     * The dialog is kept so onStop and onConfigurationChanged can dismiss it.
     */
    public void showLoginRequest(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.login);
        builder.setTitle(message);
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

    /**
     * The chosen star count is captured in the final parameter and sent only if OK is pressed.
     */
    public void showConfirmRatingRequest(final float rating)
    {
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

    /**
     * The cast drops any fraction, so 3.5 stars are sent as 3.
     */
    private void sendRating(float rating) {
         mRatingTask = new RatingUserTask().execute((int)rating);
         myGlobal.showShortToast(thisActivity, R.string.sending_message);
    }

    /**
     * Expects a reply such as "AvgRating:4.2;NumRating:7" and checks both markers first. Splitting
     * on ';' and taking the text after each first ':' gives 4.2 and "7"; an empty count leaves -1
     * and hides the count. The values go into tsInfo so a rebuild shows them with the bar locked.
     */
    private void updateRating(String data) {
        if ((ratingBlock != null) && (ratingBar != null) && (ratingCount != null) && (data != null) && (data.length() >= 1) && (data.indexOf("AvgRating:") >= 0) && (data.indexOf(";NumRating:") >= 0)) {
        String[] ratingInfo = data.split(";");
        float rating = new Float(ratingInfo[0].substring(ratingInfo[0].indexOf(":")+1));
        String count = ratingInfo[1].substring(ratingInfo[1].indexOf(":")+1);
        int numRatings = -1;
        if ((count != null) && (count.length() > 0)) {
            numRatings = new Integer(count).intValue();
        }
        try {
        tsInfo.put("Rating", rating);
        tsInfo.put("NumRatings", numRatings);
        tsInfo.put("AlreadyRated", true);
        } catch (JSONException e) {}
        if (rating > -1)
        {
            ratingBar.setIsIndicator(true);
            if (numRatings > -1)
            {
                if (numRatings == 1) ratingCount.setText("("+numRatings+" rating)");
                else ratingCount.setText("("+numRatings+" ratings)");
            }
            else ratingCount.setVisibility(View.GONE);
            // The listener is removed before setRating so this programmatic change does not open
            // another confirmation dialog.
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
        // Choosing an entry sends the flag at once; its position selects a fixed code sent under
        // the name "flag".
        CharSequence[] items = {"Graphic Violence", "Hate Speech", "Terms of Use Violation", "Sexually Explicit", "Other Mature Content", "Too Commercial"};
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                myGlobal.showShortToast(thisActivity, R.string.sending_message);
                String result = null;
                switch (item) {
                    case 0: result = "graphicV"; break;
                    case 1: result = "have"; break;
                    case 2: result = "TOUV"; break;
                    case 3: result = "sexExp"; break;
                    case 4: result = "mature"; break;
                    case 5: result = "commercial"; break;
                    default : break;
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

    /**
     * Replaces the flag handler so further taps only show an "already flagged" toast; a rebuild by
     * setupScreen restores the original handler.
     */
    private void reportFlagAccepted() {
        myGlobal.showShortToast(thisActivity, R.string.flag_received_message);
        flagButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (thisNickname == null) showLoginRequest("Log in to flag");
                else myGlobal.showShortToast(thisActivity,  R.string.already_flagged_message);
            }
        });
    }


    private void displayFlagError() {
        myGlobal.showLongToast(thisActivity, R.string.problem_flag_message);
    }

    /**
     * Same swap for favorites: later taps say the stop is already a favorite instead of sending
     * again, until setupScreen rebuilds the views.
     */
    private void reportFavesAccepted() {
        myGlobal.showShortToast(thisActivity, R.string.faves_received_message);
        favButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (thisNickname == null) showLoginRequest("Log in to add to favorites");
                else myGlobal.showShortToast(thisActivity,  R.string.already_favorited_message);
            }
        });
    }

    private void displayFavesError() {
        myGlobal.showLongToast(thisActivity, R.string.problem_favoriting_message);
    }

    /**
     * Flips between full text with a Less label and the 100-character cut with More; it is only
     * wired up when descr exceeds 150 characters.
     */
    private void updateDesc() {
        showMoreDesc = ! showMoreDesc;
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
     * Same toggle for tags, also wired up only for text longer than 150 characters.
     */
    private void updateTags() {
        showMoreTags = ! showMoreTags;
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
      * A null file name, as returned by a failed download, leaves the image unchanged. Files of 10
      * bytes or fewer are not decoded, and those or an undecodable file show the blank
      * placeholder.
      */
     private void updateImage(String fileName) {
         if (fileName != null) {
             Bitmap b = null;
         try {
            File thisFile = new File(dirpath, fileName);
            if (thisFile.exists() && thisFile.length() > 10)
             b = BitmapFactory.decodeFile(dirpath+"/"+fileName);
            if (b != null) image.setImageBitmap(b);
            else image.setImageResource(R.drawable.blankscreen74);
         } catch (Exception e) {reportError("Exception in TourStop.updateImage: File is "+fileName+"Message is "+e.getMessage());}
        image.requestLayout();
         }
     }


    /**
     * Opens the media player for this stop alone; the other ids are passed as -1.
     */
    private void playTour() { IxsanoMediaPlayer.show(this, tsID, -1, -1, -1, false);}
    /**
     * The map receives the raw page text along with the stop id.
     */
    private void mapTourStops() {Mapper.show(this, tsID, -1, -1, "Tour Stop", infoIxsano);}

    /**
     * Builds the request from customer info plus the three ids and fetches on a worker thread. The
     * result, possibly null, goes into infoIxsano, which setupScreen then parses or rejects with
     * the network-error screen; an interrupted thread does not post.
     */
    private void getData() {
        t = new Thread() {
                    public void run() {
                   ArrayList <String> mydata = myGlobal.getCustomerInfo(TourStop.this);
                    mydata = addActivityInfo(mydata);
                    String params = myGlobal.getURLParams(mydata);
                    String URLString = getString(R.string.getContentPageInfoURL);
                    if (params != null) URLString = URLString + "?"+ params;
                    infoIxsano = myGlobal.getDataFromIxsano(URLString);
                    if (! isInterrupted()) mHandler.post(mUpdateResults);
                }};
                t.start();
    }

    /**
     * The list holds alternating names and values; the three id pairs are appended, e.g. ["a","1"]
     * becomes ["a","1","ctid","-1","tid","-1","tsid","12"]. A null or empty list gives null.
     */
    private ArrayList<String> addActivityInfo(ArrayList <String> data) {
        if ((data != null) && (data.size() >= 1)) {
               data.add("ctid"); data.add(""+ctID);
               data.add("tid"); data.add(""+tID);
               data.add("tsid"); data.add(""+tsID);
               return data;
            }
            return null;
    }

    private void reportError(String errorMsg) {
        // Prefixes the message with this screen's name before sending it to the server's error
        // report.
        if (errorMsg != null) myGlobal.reportError2Ixsano(thisActivity, "Problem in Android.TourStop: Error is " + errorMsg);
    }

    /** Saves the state in the bundle, e.g. when the user rotates the screen */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // infoIxsano is saved with the ids, so a restored instance can render the page without
        // fetching it again.
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_TSID, tsID);
        outState.putInt(STATE_CTID, ctID);
        outState.putInt(STATE_TID, tID);
        outState.putString(STATE_BA, backActivity);
        outState.putString(STATE_INFO, infoIxsano);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the parsed page, with any rating updates, so setupScreen below reuses it instead
        // of reparsing.
        storeddata = tsInfo;
        // Ads are stopped and dropped so setupScreen rebuilds them in the new layout.
        if (topads != null) topads.stopFlipping();
        if (bottomads != null) bottomads.stopFlipping();
        topads = null;
        bottomads = null;
        // Open dialogs belong to the old layout and are dismissed before the views are replaced.
        if ((dialogLogin != null) && (dialogLogin.isShowing())) dialogLogin.dismiss();
        if ((dialogFlag != null) && (dialogFlag.isShowing())) dialogFlag.dismiss();
        if ((dialogRating != null) && (dialogRating.isShowing())) dialogRating.dismiss();
        // Inflating and filling run here synchronously, not through mHandler.
        setupViews();
        setupScreen();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ad flipping pauses while the screen is hidden and resumes in onResume.
        if (topads != null) topads.stopFlipping();
        if (bottomads != null) bottomads.stopFlipping();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissed so no dialog stays attached to an activity that is no longer visible.
        if ((dialogLogin != null) && (dialogLogin.isShowing())) dialogLogin.dismiss();
        if ((dialogFlag != null) && (dialogFlag.isShowing())) dialogFlag.dismiss();
        if ((dialogRating != null) && (dialogRating.isShowing())) dialogRating.dismiss();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts the worker threads and cancels running tasks so no late result reaches this
        // destroyed activity's views.
        if ((cc != null) && (cc.isAlive())) cc.interrupt();
        if ((t != null) && (t.isAlive())) t.interrupt();

        if (mPhotoTask != null) {
             if (mPhotoTask.getStatus() == UserTask.Status.RUNNING) {
                 mPhotoTask.cancel(true);
             }
        }

        if (mRatingTask != null) {
             if (mRatingTask.getStatus() == UserTask.Status.RUNNING) {
                 mRatingTask.cancel(true);
             }
        }

        if (mFlagTask != null) {
             if (mFlagTask.getStatus() == UserTask.Status.RUNNING) {
                 mFlagTask.cancel(true);
             }
        }

        if (mFavesTask != null) {
             if (mFavesTask.getStatus() == UserTask.Status.RUNNING) {
                 mFavesTask.cancel(true);
             }
        }

        // Pending tint removal and screen builds are dropped for the same reason.
        if (imageHandler != null) imageHandler.removeCallbacks(clearImage);

        if (mHandler != null) mHandler.removeCallbacks(mUpdateResults);
        if (topads != null) topads.deleteAds();
        if (bottomads != null) bottomads.deleteAds();
        // Removes the downloaded images along with the activity.
        myGlobal.deleteDir(this, dir);
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu content and actions come from the shared helper; the menu is kept for
        // performMenuOptions.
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
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        myGlobal.performMenuOptions(this, thisMenu, item);
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * POSTs customer info and ids as form data to the favorites URL and reads the whole reply;
     * only the exact reply "FavesOK" counts as success, and any exception gives null and the error
     * toast.
     */
    private class FavesUserTask extends UserTask<Void, Void, String> {
        @Override
        public String doInBackground(Void... params) {
            String data = null;
            String URLStr = getString(R.string.add2FavesURL);
            ArrayList <String> mydata = myGlobal.getCustomerInfo(thisActivity);
            mydata = addActivityInfo(mydata);
            String URLparams = myGlobal.getURLParams(mydata);
            InputStream inputStream = null;
            OutputStream outputStream = null;
            OutputStreamWriter out = null;
            BufferedReader reader = null;
            StringBuffer datain = null;
            URL Url = null;
            String string = null;
            HttpURLConnection connection = null;
            try {
                Url = new URL(URLStr);
                connection = (HttpURLConnection) Url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setConnectTimeout(TIME_OUT);
                connection.setReadTimeout(TIME_OUT);
                String userAgent= "IxsanoAndroid";
                connection.setRequestProperty("User-Agent", userAgent);
                connection.connect();
                // The body is written only when there are parameters.
                if (URLparams.length() > 0) {
                    try {
                       outputStream = connection.getOutputStream();
                       out = new OutputStreamWriter(outputStream);
                       out.write(URLparams.toString());
                       out.flush();
                       out.close();
                    } finally {if (outputStream != null) outputStream.close();}
                }
                datain = new StringBuffer();
                try {
                    inputStream = connection.getInputStream();
                     if (inputStream != null) {
                         reader = new BufferedReader(new InputStreamReader(inputStream));
                         // readLine drops line ends, so a reply of "FavesOK" followed by a newline
                         // still matches.
                         while ((string = reader.readLine()) != null) {
                             datain.append(string);
                         }
                     }
                data = datain.toString();
                } finally {if (inputStream != null) inputStream.close();}
            }
            catch (IOException e) {
                data = null; reportError("Problem in Android.TourStop.IOException: Could not save favorite for "+URLparams+". Message is "+e.getMessage());
            } catch (Exception e) {
                data = null; reportError("Problem in Android.TourStop.Exception: Could not save favorite for "+URLparams+". Message is "+e.getMessage());
            } finally {
                try {
                    // Disconnects in every case; an exception here also turns the result into
                    // null.
                    connection.disconnect();
                } catch (Exception e) {data = null; reportError("Problem in Android.TourStop.Exception: Exception while closing streams for add2FavesURL is "+URLparams+". Message is "+e.getMessage());}
            }
            return data;
        }

        @Override
        public void onPostExecute(String data) {
             if ((data != null) && (data.equals("FavesOK"))) reportFavesAccepted();
             else displayFavesError();
        }
    }

    /**
     * Same request shape as the favorites task with the chosen flag code appended; success is the
     * exact reply "FlagOK".
     */
    private class FlagUserTask extends UserTask<String, Void, String> {
        @Override
        public String doInBackground(String... params) {
            String data = null;
            String flagURLStr = getString(R.string.flagURL);
            ArrayList <String> mydata = myGlobal.getCustomerInfo(thisActivity);
            mydata = addActivityInfo(mydata);
            // Added after the ids, so the flag code comes last in the form parameters.
            mydata.add("flag"); mydata.add(params[0]);
            String URLparams = myGlobal.getURLParams(mydata);
            InputStream inputStream = null;
            OutputStream outputStream = null;
            OutputStreamWriter out = null;
            BufferedReader reader = null;
            StringBuffer datain = null;
            URL flagUrl = null;
            String string = null;
            HttpURLConnection connection = null;
            try {
                flagUrl = new URL(flagURLStr);
                connection = (HttpURLConnection) flagUrl.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setConnectTimeout(TIME_OUT);
                connection.setReadTimeout(TIME_OUT);
                String userAgent= "IxsanoAndroid";
                connection.setRequestProperty("User-Agent", userAgent);
                connection.connect();
                if (URLparams.length() > 0) {
                    try {
                       outputStream = connection.getOutputStream();
                       out = new OutputStreamWriter(outputStream);
                       out.write(URLparams.toString());
                       out.flush();
                       out.close();
                    } finally {if (outputStream != null) outputStream.close();}
                }
                datain = new StringBuffer();
                try {
                    inputStream = connection.getInputStream();
                     if (inputStream != null) {
                         reader = new BufferedReader(new InputStreamReader(inputStream));
                         while ((string = reader.readLine()) != null) {
                             datain.append(string);
                         }
                     }
                data = datain.toString();
                } finally {if (inputStream != null) inputStream.close();}
            }
            catch (IOException e) {
                data = null; reportError("Problem in Android.TourStop.IOException: Could not send flag = "+params[0]+" for "+URLparams+". Message is "+e.getMessage());
            } catch (Exception e) {
                data = null; reportError("Problem in Android.TourStop.Exception: Could not send flag = "+params[0]+" for "+URLparams+". Message is "+e.getMessage());
            } finally {
                try {
                    connection.disconnect();
                } catch (Exception e) {data = null; reportError("Problem in Android.TourStop.Exception: Exception while closing streams for Flag URL is "+URLparams+". Message is "+e.getMessage());}
            }
            return data;
        }

        @Override
        public void onPostExecute(String data) {
             if ((data != null) && (data.equals("FlagOK"))) reportFlagAccepted();
             else displayFlagError();
        }
    }

    /**
     * Sends the star count with the ids the same way; any non-empty reply goes to updateRating,
     * and a non-empty reply without both markers changes nothing and shows no toast.
     */
    private class RatingUserTask extends UserTask<Integer, Void, String> {
            @Override
            public String doInBackground(Integer... params)
            {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            OutputStreamWriter out = null;
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            URL ratingUrl = null;
            StringBuffer datain = null;
            String data = null;
            String string = null;
            String ratingURLStr = getString(R.string.ratingsURL);
            ArrayList <String> mydata = myGlobal.getCustomerInfo(thisActivity);
            mydata = addActivityInfo(mydata);
            // The rating is sent as a whole number as a string, e.g. "3".
            mydata.add("rating");
            mydata.add(params[0]+"");
            String URLparams = myGlobal.getURLParams(mydata);
            try {
                ratingUrl = new URL(ratingURLStr);
                connection = (HttpURLConnection) ratingUrl.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml");
                connection.setConnectTimeout(TIME_OUT);
                connection.setReadTimeout(TIME_OUT);
                String userAgent= "IxsanoAndroid";
                connection.setRequestProperty("User-Agent", userAgent);
                connection.connect();
                if (URLparams.length() > 0) {
                    try {
                       outputStream = connection.getOutputStream();
                       out = new OutputStreamWriter(outputStream);
                       out.write(URLparams.toString());
                       out.flush();
                       out.close();
                    } finally {if (outputStream != null) outputStream.close();}
                }
                datain = new StringBuffer();
                try {
                    inputStream = connection.getInputStream();
                     if (inputStream != null) {
                         reader = new BufferedReader( new InputStreamReader(inputStream));
                         while ((string = reader.readLine()) != null) {
                             datain.append(string);
                         }
                     }
                data = datain.toString();
                } finally {if (inputStream != null) inputStream.close();}
            }
            catch (IOException e) {
                 data = null; reportError("Problem in Android.TourStop.IOException: Could not send rating = "+params[0]+" for "+URLparams+". Message is "+e.getMessage());
            } catch (Exception e) {
                data = null; reportError("Problem in Android.TourStop.Exception: Could not send rating = "+params[0]+" for "+URLparams+". Message is "+e.getMessage());
            } finally {
                try {
                    connection.disconnect();
                } catch (Exception e) {data = null; reportError("Problem in Android.TourStop.Exception: Exception while closing streams for Rating URL is "+URLparams+". Message is "+e.getMessage());}
            }
            return data;
        }

            @Override
        public void onPostExecute(String data)
        {
             // An empty or missing reply shows the rating error toast.
             if ((data != null) && (data.length() >= 1))  updateRating(data);
             else displayRatingError();
        }
    }

    /**
     * Takes the image URL and target file name, downloads the whole body into memory, then writes
     * it to the file in dirpath. It returns the file name on success and null on any failure,
     * which updateImage treats as "leave the image unchanged".
     */
    private class PhotoUserTask extends UserTask<String, Void, String> {
        @Override
        public String doInBackground(String... params) {
            InputStream is = null;
            BufferedInputStream in = null;
            ByteArrayOutputStream dataStream = null;
            OutputStream out = null;
            HttpURLConnection connection = null;
            String imageURLStr = params[0];
            String fileName = params[1];

            // Either argument missing ends the task with null before any connection is made.
            if (imageURLStr == null) return null;
            if (fileName == null) return null;
            File picFile = null;
            try {
                URL imageUrl = new URL(imageURLStr);
                connection = (HttpURLConnection) imageUrl.openConnection();
                connection.setConnectTimeout(TIME_OUT);
                connection.setReadTimeout(TIME_OUT);
                String userAgent= "IxsanoAndroid";
                connection.setRequestProperty("User-Agent", userAgent);
                connection.connect();
                // The target file is opened before the body is read; dirpath was set in
                // setupScreen before this task started.
                picFile = new File(dirpath, fileName);
                FileOutputStream os = new FileOutputStream(picFile);
                is = connection.getInputStream();
                in = new BufferedInputStream(is, IO_BUFFER_SIZE);
                try {
                dataStream = new ByteArrayOutputStream();
                out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
                // The body is buffered in memory and then written to disk in one call.
                copy(in, out);
                out.flush();
                final byte[] data = dataStream.toByteArray();
                os.write(data);
                } catch (IOException e) {
                    fileName = null;
                    reportError("Problem in Android.TourStop.IOException: Image URL is " + imageURLStr + ". Message is " + e.getMessage());
                } catch (Exception e) {
                    // For non-IO errors the partly written file is removed so a later
                    // alreadyDownloaded check does not find it.
                    picFile.delete(); fileName = null;
                    reportError("Problem in Android.TourStop.Exception: Image URL is " + imageURLStr + ". Message is " + e.getMessage());
                } finally {
                    // Flushes and closes the file, the streams and the connection; any error here
                    // also nulls the result.
                    try {
                        os.flush();
                        os.close();
                        is.close();
                        closeStream(in);
                        closeStream(out);
                        connection.disconnect();
                    } catch (Exception e) {fileName = null; reportError("Problem in Android.TourStop.Exception: Exception while closing streams for Image URL is " + imageURLStr + ". Message is " + e.getMessage());}
                }
            } catch (Exception e) {
                fileName = null; reportError("Problem in Android.TourStop.Exception: Exception while loading imageURLStr = " + imageURLStr + ". Message is " + e.getMessage());
            }
            return fileName;
        }

        @Override
    public void onPostExecute(String fileName)
    {
        updateImage(fileName);
     }
            }

     /**
      * Copies in 4 KB chunks until end of stream, e.g. 10000 bytes arrive as 4096, 4096 and 1808.
      */
     private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = in.read(b)) != -1) out.write(b, 0, read);
    }

     /**
      * Null streams are skipped and close errors are ignored, so cleanup continues.
      */
     private void closeStream(Closeable stream) {
        if (stream != null) {try {stream.close();} catch (IOException e) {}}
    }

}
