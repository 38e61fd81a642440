/*
 * A LinearLayout that fetches display ads for one spot on a page from a server and shows them,
 * then falls back to other ads when none come back. setIxsanoAdParams stores the page context and
 * starts DataUserTask, which POSTs the form parameters and turns the JSON reply into DisplayAd
 * objects. One ad gets a single box; several go into a ViewFlipper that changes ad every 5
 * seconds, while the mUpdate runnable reports each shown ad once. Image ads are read from the
 * private "ads" directory, or downloaded there first by PhotoUserTask and then set into their box.
 * With no ads and showAd set, an alternative ad view from the activity is tried, and if it still
 * has no ad after 5 seconds a fixed banner replaces it.
 */
package com.ixsano.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixsano.BizPage;
import com.ixsano.Global;
import com.ixsano.R;
import com.ixsano.UserTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdView extends LinearLayout {

	private final String TAG = "AdView";

	private static final String dir = "ads";
	
	private UserTask<String, Void, ArrayList<DisplayAd>> mDataTask;
	private UserTask<String, Void, String[]> mPhotoTask;	
	/**
	 * Every image download task started by createAdBox is added here, in the order the downloads
	 * were started.
	 */
	private ArrayList<UserTask<String, Void, String[]>> mTaskGroup = new ArrayList<UserTask<String, Void, String[]>>();
	/**
	 * Delay in milliseconds before mAdCheck tests whether the alternative ad view received an ad.
	 */
	private static final int ADCHECK_TIMEOUT = 5000;
	private static final int IO_BUFFER_SIZE = 4096;
	private static final int TIME_OUT = 5000;
	private static final int FLIP_INTERVAL = 5000;
	private static final int AD_REPORT_INTERVAL = 3000;
	/**
	 * Numeric spot codes sent with visibility and click reports; setIxsanoAdParams maps the
	 * strings "TOP", "MIDDLE" and "BOTTOM" to 1, 2 and 3, and any other string to 0.
	 */
	private static final int TOP_POSITION = 1;
	private static final int MIDDLE_POSITION = 2;
	private static final int BOTTOM_POSITION = 3;
	
	private Activity activity;
	/**
	 * Resource id of the alternative ad view, looked up in the activity by getAltAds.
	 */
	private int altAd;
	private String keywords;
	private String searchQuery;
	private int adPosition;
	private boolean showAdHeader;
	/**
	 * Absolute path of the private "ads" directory, set by the first image ad in createAdBox; the
	 * download task writes into it and both update methods decode from it.
	 */
	private String dirpath = null;
	File directory = null;
	com.admob.android.ads.AdView admob_ads = null;

	Handler mSetupHandler = null;
	private Handler mHandler = null;
	private Handler mAdHandler = null;

	/**
	 * One flag per ad in the current block, indexed like the flipper's children; mUpdate sets a
	 * flag once that ad has been reported visible.
	 */
	private boolean reportedAds[] = null;
	
	Global myGlobal = new Global();	
	
	private ViewFlipper flip = null;
	/**
	 * Set once the fixed banner is shown; from then on startFlipping and stopFlipping leave the
	 * alternative ad view alone.
	 */
	private boolean showingIxsanoBackupAd = false;
    private LayoutInflater mInflater = null;
    /**
     * When false, an empty or failed ad request leaves the spot empty instead of trying the
     * alternative ad view and the banner.
     */
    private boolean mustDisplayAd = false;
	
	public AdView(Context context) {
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}	

    
	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
	}
	
    public String getKeywords() {
		return keywords;
	}


	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}


    public String getSearchQuery() {
		return searchQuery;
	}


	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
	}


	/**
	 * Entry point: stores the page context and immediately starts the ad request, so the activity
	 * must be passed here before anything else works. assembleAdParams reads it for customer info,
	 * and getAltAds and the image directory need it later.
	 */
	public void setIxsanoAdParams(Activity act, int altAd, String page, String searchTerms, String position, boolean showAdTitle, boolean showAd) {
    	
		this.activity = act;
    	this.altAd = altAd;
		
    	this.keywords = page;

    	// A null searchTerms falls back to the search stored through Global for this activity.
    	if (searchTerms != null) {
    		this.searchQuery = searchTerms;
    	} else {
    		this.searchQuery = myGlobal.getSearch(act);
    	}
    	
    	// A null position leaves adPosition as it was, which is 0 for a new view.
    	if (position != null) {
        	if (position.equals("TOP")) {
        		this.adPosition = TOP_POSITION;
        	} else if (position.equals("MIDDLE")) {
        		this.adPosition = MIDDLE_POSITION;
        	} else if (position.equals("BOTTOM")) {
        		this.adPosition = BOTTOM_POSITION;
        	} else {
        		this.adPosition = 0;
        	}		
    	}
    	
    	this.showAdHeader = showAdTitle;
    	this.mustDisplayAd = showAd;
    	
    	// Must come last, because the request parameters are built from the keywords and search
    	// query set above.
    	this.getData();    
    	
    }

	
	/**
	 * The request URL comes from a string resource, and the body is the URL-encoded parameter
	 * string; both go to the task as params[0] and params[1].
	 */
	private void getData() {
		String URLString = this.getContext().getString(R.string.getMobileDisplayAdsURL);
		String adParams = this.assembleAdParams();
		String[] temp = { URLString, adParams };
		this.mDataTask = new DataUserTask().execute(temp);
	}

    /**
     * Called by DataUserTask with a non-empty list. It adds the optional header first, so the ad
     * block becomes child 1 with a header and child 0 without; updateImage depends on that index.
     * Any exception is reported rather than thrown.
     */
    public void displayIxsanoAds(ArrayList<DisplayAd> ads) {
        try {

    		Context context = this.getContext();
    		if (this.mInflater == null) {
        		this.mInflater = LayoutInflater.from(context);
    		}

        	if (this.showAdHeader) {
        		this.addView(this.mInflater.inflate(R.layout.ad_block_header, null));        		
        	}

    		this.addView(this.createAdBlock(ads, context));

    		// Starts the flipper and its report runnable when there are several ads; with a single
    		// ad it only makes this view visible.
    		this.setClickable(true);
    		this.startFlipping();
    		this.setVisibility(VISIBLE);
        	
        } catch (Exception e) {
        	this.reportError("Exception in AdView.DisplayIxsanoAds: Exception displaying ads is " + e.getMessage());
        }
    }	 	
	
	/**
	 * Appends page, search terms and a "z" timestamp to the customer info as alternating name and
	 * value entries, then joins them into a URL parameter string.
	 */
	private String assembleAdParams() {
		ArrayList<String> mydata = myGlobal.getCustomerInfo(this.activity);
		mydata.add("page");
		mydata.add(this.keywords);
		mydata.add("searchTerms");
		mydata.add(this.searchQuery);
		long now = System.currentTimeMillis();
		mydata.add("z");
		// Seconds and milliseconds joined with a dot, so now = 1234567 ms gives "1234.567".
		String time = String.valueOf(now/1000) + "." + String.valueOf(now%1000); 
		mydata.add(time);
		String adParams = myGlobal.getURLParams(mydata);
		return adParams;
	}
	
	/**
	 * Builds either a single ad box or a ViewFlipper holding one box per ad, and sizes reportedAds
	 * to the ad count. The caller always passes at least one ad.
	 */
	private View createAdBlock(ArrayList<DisplayAd> ads, Context context) {

		int i; 
		int numAds = ads.size();
		reportedAds = new boolean[numAds];
		
		// Only the flipper path creates mHandler and flip; startFlipping and mUpdate rely on flip
		// being non-null to tell the two cases apart.
		if (numAds > 1) {

			this.mHandler = new Handler();

			this.flip = new ViewFlipper(context);
			this.flip.setFlipInterval(FLIP_INTERVAL);
			this.flip.setInAnimation(context, R.anim.fade_in);
	        this.flip.setOutAnimation(context, R.anim.fade_out);

			// determine largest height among the ads 
			int maxHeight = 0;
			int temp;
			for (i=0; i<numAds; i++) {
				temp = ads.get(i).getHeight();
				if (temp > maxHeight) {
					maxHeight = temp;
				}
			}
			// maxHeight starts at 0, so ads without a PicHeight (-1) add nothing; heights 30 and
			// 60 give 60, while all-missing heights give 0, which becomes 45.
			if (maxHeight < 5) {
				maxHeight = 45;
			}

			View newAdBox;
			// give every ad the same height
			for (i=0; i<numAds; i++) {
				newAdBox = this.createAdBox(ads.get(i), true);
				// createAdBox runs before this addView, so inside it flip.getChildCount() is the
				// index the new box is about to take.
				this.flip.addView(newAdBox, LinearLayout.LayoutParams.FILL_PARENT, maxHeight);
			}
			this.flip.setClickable(true);
			return this.flip;

		} else {
			View newAdBox = this.createAdBox(ads.get(0), false);
			// A lone Text ad shows at once, so it is reported visible here; a lone Image ad is
			// reported by updateImage once its picture shows.
			if ("Text".equals(ads.get(0).type)) {
				this.myGlobal.reportAdVisible(activity, this.keywords, this.adPosition, ads.get(0).adOrder, ads.get(0).adID);
			}
			return newAdBox;
		}
	}
	
    /**
     * For a flipper, the first visibility check is posted 1 second after flipping starts.
     * Otherwise the alternative ad view is resumed, unless the fixed banner has already replaced
     * it.
     */
    public void startFlipping() {
		if (this.flip != null) {
			this.flip.setVisibility(VISIBLE);
    		this.flip.startFlipping();
    		this.mHandler.postDelayed(this.mUpdate, 1000);
		} else if (this.admob_ads != null && !this.showingIxsanoBackupAd) {
			this.admob_ads.setRequestInterval(60);
			this.admob_ads.setVisibility(VISIBLE);
		}
    }    

    /**
     * Counterpart of startFlipping: stops rotation and hides the flipper, or stops requests on the
     * alternative ad view and hides it.
     */
    public void stopFlipping() {
		if (this.flip != null) {
			this.flip.stopFlipping();
			this.flip.setVisibility(GONE);
		} else if (this.admob_ads != null && !this.showingIxsanoBackupAd) {
			this.admob_ads.setRequestInterval(0);
			this.admob_ads.setVisibility(GONE);
		}
    }    
    
	private void clearAds() {
		this.removeAllViews();
	}
	/**
	 * Marks the banner as shown so later start and stop calls skip the alternative ad view, which
	 * mAdCheck has already set to null.
	 */
	private void displayIxsanoBackupAd() {
        this.addView(this.displayAdvertiseHere());
		this.setClickable(true);
	    super.setVisibility(VISIBLE);
	    this.showingIxsanoBackupAd = true;
	}
	
	/**
	 * Cancels the data request only while it is running, stops the pending mUpdate runnable, and
	 * deletes the "ads" directory with all cached images.
	 */
	public void deleteAds() {
		// cancel UserTask
		if (this.mDataTask != null) {
			if (this.mDataTask.getStatus() == UserTask.Status.RUNNING) {
				this.mDataTask.cancel(true);
			}
		}
		
		// release handler
		if (this.mHandler != null) {
			this.mHandler.removeCallbacks(this.mUpdate);
		}
		
		// delete local instances of ad images
		this.myGlobal.deleteDir(activity, dir);
	}
	
	
	
	/**
	 * The view is found in the activity by the altAd id, so it has to be in the activity's current
	 * layout. setGoneWithoutAd hides it while it has no ad.
	 */
	private void getAltAds() {
		this.admob_ads = (com.admob.android.ads.AdView)this.activity.findViewById(altAd);
		this.admob_ads.setKeywords(this.keywords);
		this.admob_ads.setSearchQuery(this.searchQuery);
		this.admob_ads.setGoneWithoutAd(true);
		this.admob_ads.setRequestInterval(60);
		this.admob_ads.setVisibility(VISIBLE);
		this.mAdHandler = new Handler();
		// Schedules the check that replaces the alternative ad view with the banner if no ad has
		// arrived after 5 seconds.
		this.mAdHandler.postDelayed(this.mAdCheck, ADCHECK_TIMEOUT); 
	}

	// falls back to the backup ad when the alternative ad view got no ad in time
	final Runnable mAdCheck = new Runnable() {
		// Runs once: it removes itself and drops the handler. If the alternative view has an ad it
		// stays; otherwise it is stopped, emptied and dropped, this view is cleared, and the
		// banner is shown only when mustDisplayAd is set.
		public void run() {
			AdView.this.mAdHandler.removeCallbacks(AdView.this.mAdCheck);
			AdView.this.mAdHandler = null;
			if (!AdView.this.admob_ads.hasAd()) {
				AdView.this.admob_ads.setRequestInterval(0);
				AdView.this.admob_ads.setVisibility(GONE);
				AdView.this.admob_ads.removeAllViews();
				AdView.this.admob_ads = null;
				AdView.this.clearAds();
				if (AdView.this.mustDisplayAd) {
					AdView.this.displayIxsanoBackupAd();
				}
			}
		}
	};				
	

	
	
	
	/* 
	 * Ad display methods
	 */	

	// for placing a banner in the ad spot on the page when there are no ads to show
	private View displayAdvertiseHere() {
		// The inflater may still be null here, because this path can run when no ad block was ever
		// built.
		if (this.mInflater == null) {
			Context context = this.getContext();
			this.mInflater = LayoutInflater.from(context);
		}
		
        View returnView = this.mInflater.inflate(R.layout.list_item_imagead, null);
        ((ImageView) returnView.findViewById(R.id.icon)).setImageResource(R.drawable.adbanner);
        returnView.setVisibility(VISIBLE);
        returnView.setClickable(true);

		returnView.setOnClickListener(new OnClickListener() {
			
			public void onClick(View view) {
				Context context = AdView.this.getContext();
				String destinationURL = context.getString(R.string.advertiseIxsanoURL);
				if (destinationURL != null) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(destinationURL));
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						context.startActivity(i);
					} catch (Exception e) {  // no browser in the phone
						AdView.this.reportError("Exception in AdView.DisplayAdvertiseHere.OnClick: Could not open browser on ad click to  " + destinationURL + ". Exception is " + e.getMessage());
					}
				}								
			}
		});
		return returnView;
	}

	/**
	 * Builds one ad box and stores the DisplayAd as the view's tag, where the click listener, both
	 * update methods and mUpdate read it back. Any type other than "Image" is laid out as a text
	 * ad.
	 */
	private View createAdBox(DisplayAd ad, boolean partOfFlip) {
		View returnView = null;
		String temp;
		String adtype = ad.type;
		if (adtype != null) {
			if (adtype.equals("Image")) {
				returnView = this.mInflater.inflate(R.layout.list_item_imagead, null);
				returnView.setTag(ad);
				ImageView img = (ImageView)returnView.findViewById(R.id.icon);
				img.setMaxHeight(ad.picHeight);
				img.setMaxWidth(ad.picWidth);
				
		    	// The private directory is looked up only for the first image ad; later ads reuse
		    	// directory and dirpath.
		    	if (dir != null && this.directory == null) {
		    		this.directory = activity.getDir(dir, Context.MODE_PRIVATE);
			    	this.dirpath = directory.getAbsolutePath();
			    }
		    	
		    	String displayImageURL = ad.imageURL;
		    	
		    	// Reuses a cached file when Global reports it as already downloaded; otherwise a
		    	// download task is started and the image is filled in when the task finishes.
		    	String fileName = this.myGlobal.getStoredImageFileName(displayImageURL);
		    	if (this.myGlobal.alreadyDownloaded(activity, dir, fileName)) {
		    		if (partOfFlip) {
		    			this.updateImageFlip(fileName, null, img);
		    		} else {
				    	this.updateImage(fileName, img);
		    		}
		    	} else {
			    	String[] temp2 = new String[3];
			    	temp2[0] = displayImageURL;
			    	temp2[1] = fileName;
			    	if (partOfFlip) {
				    	// For a single ad the third entry stays null, and when the download
				    	// finishes that null makes the task call updateImage instead of
				    	// updateImageFlip.
				    	temp2[2] = String.valueOf(flip.getChildCount());
			    	}
			        this.mPhotoTask = new PhotoUserTask().execute(temp2);	
			        mTaskGroup.add(this.mPhotoTask);
		    	}
			        
			} else {
				returnView = this.mInflater.inflate(R.layout.list_item_textad, null);
				returnView.setTag(ad);
				
				temp = ad.headline;
				if (temp != null) {
					((TextView) returnView.findViewById(R.id.headline)).setText(temp);
				}
				
				temp = ad.line1;
				if (temp != null) {
					((TextView) returnView.findViewById(R.id.line1)).setText(temp);
				}
				
				temp = ad.line2;
				if (temp != null) {
					((TextView) returnView.findViewById(R.id.line2)).setText(temp);
				}

				temp = ad.displayURL;
				if (temp != null) {
					((TextView) returnView.findViewById(R.id.displayURL)).setText(temp);
				}
				
			}

		}
		
		// This assumes a non-null ad type, since a null type leaves returnView null.
		returnView.setClickable(true);
		
		returnView.setOnClickListener(new OnClickListener() {
			
			public void onClick(View view) {
				Context context = AdView.this.getContext();
				String destinationURL;
				// Each click is reported to Global first. A positive bizPage opens the business
				// page; otherwise destinationURL opens in a browser in a new task, and a null URL
				// does nothing further.
				DisplayAd thisAd = (DisplayAd)view.getTag();
				AdView.this.myGlobal.reportAdClicked(AdView.this.activity, 
													AdView.this.keywords, 
													AdView.this.adPosition, 
													thisAd.adOrder, 
													thisAd.adID);
				int bizPage = thisAd.bizPage;
				if (bizPage > 0) {
					BizPage.show(context, bizPage);
				} else {
					destinationURL = thisAd.destinationURL;
					if (destinationURL != null) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(destinationURL));
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(i);
						} catch (Exception e) {  // no browser in the phone
							AdView.this.reportError("Exception in AdView.CreateAdBox.OnClick: Could not open browser on ad click to  " + destinationURL + ". Exception is " + e.getMessage());
						}
					}								
				}
				

				
			}
		});
		return returnView;
	}

	// called when the image of a single ad is available
	// when img is null, the image view is looked up among the children of this view
	private void updateImage(String fileName, ImageView img) {

		// With img given, its parent is the ad box. With img null, the box is this view's child at
		// the index after the optional header. After decoding the file, the box's ad is marked
		// downloaded and reported visible, since a single image ad is counted only once its
		// picture shows.
		LinearLayout ll = null;
		ImageView image = null;
		int index;
		if (this.showAdHeader) {
			index = 1;
		} else {
			index = 0;
		}
		
		if (img != null) {
			image = img;
			// The parent has to be the LinearLayout box that holds the DisplayAd tag, because the
			// tag is read from it after decoding.
			ll = (LinearLayout)(img.getParent());
		} else {
            ll = (LinearLayout)this.getChildAt(index);
			if (ll != null) {
				image = (ImageView)ll.findViewById(R.id.icon);
			}
        }
		
		if (image != null && fileName != null) {
	        try {
	        	// decodeFile returns null for a missing or undecodable file, in which case nothing
	        	// changes and nothing is reported.
	        	Bitmap b = BitmapFactory.decodeFile(this.dirpath + "/" + fileName);
	        	
	            if (b != null) {
	            	image.setImageBitmap(b);
	            	DisplayAd ad = (DisplayAd)ll.getTag();
	            	ad.imageDownloaded = true;
	            	ll.setTag(ad);
            		image.requestLayout();
            		this.myGlobal.reportAdVisible(activity, this.keywords, this.adPosition, ad.adOrder, ad.adID);
	            }
	        } catch (Exception e) {
	        	reportError("Exception in CustomTour.updateImage: File is " + fileName + "Message is " + e.getMessage());
	        }
        }

	}
	
	// called when the image of an ad in the flip ad block is available
    private void updateImageFlip(String fileName, String child, ImageView view) {
    	// Sets the image of one flipper box and marks its ad downloaded; the visibility report for
    	// flipped ads is left to mUpdate. Both views are made visible first, even when the file
    	// cannot be used.
    	flip.setVisibility(VISIBLE);
    	this.setVisibility(VISIBLE);
    	
		if (fileName != null) {
			LinearLayout ll = null;
			ImageView image = null;
			if (view != null) {
				image = view;
				ll = (LinearLayout)(view.getParent());
			} else if (child != null) {
				int index = -1;
				try {
					index = Integer.parseInt(child.trim());
				} catch (NumberFormatException e) {
					return;
				}
	            ll = (LinearLayout)flip.getChildAt(index);
				if (ll != null) {
					image = (ImageView)ll.findViewById(R.id.icon);
				}				
			}
			if (image != null) {
		        try {
		        	Bitmap b = null;
		        	File thisFile = new File(this.dirpath, fileName);
		        	// Files of 10 bytes or less are not decoded, so an empty or cut-off download
		        	// leaves the box unchanged.
		        	if (thisFile.exists() && thisFile.length() > 10) {	
		        		b = BitmapFactory.decodeFile(this.dirpath + "/" + fileName);
		        	}

		            if (b != null) {
		            	image.setImageBitmap(b);
		            	DisplayAd ad = (DisplayAd)ll.getTag();
		            	ad.imageDownloaded = true;
		            	ll.setTag(ad);
		            	image.setVisibility(VISIBLE);
		            	image.requestLayout();
		            }
		        } catch (Exception e) {
		        	reportError("Exception in AdView.updateImageFlip: File is " + fileName + "Message is " + e.getMessage());
		        }
	        }
			
		}
    }

	
	
	
	/* 
	 * Loads the ads from the server
	 */
	private class DataUserTask extends UserTask<String, Void, ArrayList<DisplayAd>> {
        /**
         * Sends the encoded parameters as a form POST with 5-second connect and read timeouts,
         * joins the response lines and parses the "Ads" array. It returns null on missing params,
         * network errors, replies of 5 characters or fewer, an empty array or bad JSON. Only
         * network failure, an empty array and bad JSON are reported.
         */
        @Override
        public ArrayList<DisplayAd> doInBackground(String... params) {

        	ArrayList<DisplayAd> ads = null;
        	
        	String URLString = params[0];
			String body = params[1];

        	if (URLString == null) {
    			return null;
    		}
    		if (body == null) {
    			return null;
    		}
    		
    		StringBuilder contents = new StringBuilder();
    		BufferedReader reader = null;
    		BufferedWriter writer = null;
    		try {
    			URL adUrl = new URL(URLString);
    			HttpURLConnection connection = (HttpURLConnection)adUrl.openConnection();
    			connection.setRequestMethod("POST");
    			connection.setDoOutput(true);
    			connection.setRequestProperty("User-Agent", "Android");
    			connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );   			
    			// The length is the character count of the body string.
    			connection.setRequestProperty("Content-Length", Integer.toString(body.length()));
    			connection.setConnectTimeout(TIME_OUT);
    			connection.setReadTimeout(TIME_OUT);
    			OutputStream out = connection.getOutputStream();
    			writer = new BufferedWriter(new OutputStreamWriter(out));
    			writer.write(body);
    			writer.close();
    			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
    			String line;
    			while ((line = reader.readLine()) != null) {
    				contents.append(line);
    			}		
    		} catch (Exception e) {
    			AdView.this.reportError("Exception in AdView.DataUserTask: Could not read ads from Ixsano server on " + body + ". Exception is " + e.getMessage());
    			return null;
    		} finally {
    			try {
    				if (writer != null) {
    					writer.close();
    				}
    				if (reader != null) {
    					reader.close();
    				}
    			} catch (Exception e) {
    			}
    		}
    		
    		String data = contents.toString();
    		if (data != null) {
	    		if (data.length() > 5) {
	    			try {
	            		JSONObject jsonObj = new JSONObject(data);
	            		JSONArray returnedAds = jsonObj.getJSONArray("Ads");
	        			int numAds = returnedAds.length();
	        			if (numAds > 0) {
	        				ads = new ArrayList<DisplayAd>();
	        				for (int i=0; i<numAds; i++) {
	        					DisplayAd tempad = new DisplayAd();
	        					JSONObject obj = returnedAds.getJSONObject(i); 
	        					// Missing numeric fields default to -1 and missing strings to
	        					// null; a bizPage of -1 makes a click go to destinationURL.
	        					tempad.adID = obj.optInt("AdID", -1);
	        					tempad.adOrder = obj.optInt("AdOrder", -1);
	            				tempad.bizPage = obj.optInt("BizPageAdID", -1);
	            				tempad.destinationURL = obj.optString("DestinationURL", null);
	            				tempad.displayURL = obj.optString("DisplayURL", null);
	            				tempad.headline = obj.optString("Headline", null);
	            				tempad.line1 = obj.optString("Line1", null);
	            				tempad.line2 = obj.optString("Line2", null);
	            				tempad.imageURL = obj.optString("Image", null);
	            				tempad.pageLocation = obj.optInt("PageLocation", -1);
	            				tempad.picHeight = obj.optInt("PicHeight", -1);
	            				tempad.picWidth = obj.optInt("PicWidth", -1);
	            				tempad.type = obj.optString("Type", null);
   
	        					ads.add(tempad);
	        				}
	        			} else {
			    			AdView.this.reportError("Exception in AdView.DataUserTask: Could not organize returned ad data on " + body + ". Data was " + data);
	        			}
	            	} catch (JSONException e) {
		    			AdView.this.reportError("Exception in AdView.DataUserTask: Could not read ads on " + body + ". JSONException is " + e.getMessage());
	        		}
	    		}
    		}
			return ads;
        }
        
        /**
         * The background step never returns an empty list, so a null result means no ads. The
         * alternative ad view is then tried only when mustDisplayAd is set.
         */
        @Override
        public void onPostExecute(ArrayList<DisplayAd> ads) {
        	if (ads != null) {
        		if (ads.size() > 0) {
        			AdView.this.displayIxsanoAds(ads);
        		} else {
        			if (mustDisplayAd) {
						AdView.this.getAltAds();
        			}
        		}
        	} else {
   				if (mustDisplayAd) {
					AdView.this.getAltAds();
   				}
        	}
        }
    }
	
	
	private class PhotoUserTask extends UserTask<String, Void, String[]> {
        /**
         * Downloads one image into memory and writes it to dirpath/fileName. On success it returns
         * the file name and the flipper index string, whose null value marks a single ad. Any
         * failure returns null, so no box is updated.
         */
        @Override
        public String[] doInBackground(String... params) {
        	
        	String imageURLStr = params[0];
        	if (imageURLStr == null) {
        		return null;
        	}
        	String fileName = params[1];
        	if (fileName == null) {
        		return null;
        	}
        	String child = params[2];
        	
    		OutputStream out = null;
    		InputStream is = null;
    		BufferedInputStream in = null;
    		FileOutputStream os = null;
    		try {
 		
    			URL imageUrl = new URL(imageURLStr);
    			HttpURLConnection connection = (HttpURLConnection)imageUrl.openConnection();
    			connection.setConnectTimeout(TIME_OUT);
    			connection.setReadTimeout(TIME_OUT);
    			String userAgent = "IxsanoAndroid";
    			connection.setRequestProperty("User-Agent", userAgent);
    			connection.connect();
    			// The file is created before the download starts, so a failed transfer can leave a
    			// partial file behind; updateImageFlip skips files of 10 bytes or less.
    			File picFile = new File(dirpath, fileName);
    			os = new FileOutputStream(picFile);
    			
    			
       			is = connection.getInputStream();
    			in = new BufferedInputStream(is, IO_BUFFER_SIZE);
    			// The whole image is buffered in memory and written to the file in one call once
    			// copy reaches the end of the stream.
    			final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
    			out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
    			boolean success = true;    			
    			try {
    			    copy(in, out);
    			    out.flush();
    			    byte[] data = dataStream.toByteArray();
    			    os.write(data);
    			} catch (final IOException e) {
        			success = false;
        			AdView.this.reportError("Problem in Android.AdView.PhotoUserTask.IOException: Image URL is " + imageURLStr + ". Message is " + e.getMessage());
    			} catch (final Exception e) {
    				// This file is deleted only for non-IO exceptions; an IOException still marks
    				// the download as failed.
    				picFile.delete();
        			success = false;
        			AdView.this.reportError("Problem in Android.AdView.PhotoUserTask.Exception: Image URL is " + imageURLStr + ". Message is " + e.getMessage());
    			} finally {
    				try {
						os.flush();
						os.close();
						is.close();
						AdView.this.closeStream(in);
						AdView.this.closeStream(out);
						connection.disconnect(); // free up any resources
    				} catch (Exception e) {
        				AdView.this.reportError("Problem in Android.AdView.PhotoUserTask.Exception: Exception while closing streams for Image URL is " + imageURLStr + ". Message is " + e.getMessage());
        				return null;
    				}
    			}
    			if (success) {
    				return new String[] { fileName, child }; 
    			}
    			return null;
    			
    		} catch (final Exception e) {
    			reportError("Problem in Android.AdView.PhotoUserTask.Exception: Exception while loading imageURLStr = " + imageURLStr + ". Message is " + e.getMessage());
    		}
    		return null;

        }
        
        /**
         * Chooses the update method by the second entry: null means the single ad box, otherwise
         * the flipper child with that index.
         */
        @Override
        public void onPostExecute(String[] data) {
        	if (data != null) {
        		if (data[1] == null) {
        		    updateImage(data[0], null);
        		} else {
        			updateImageFlip(data[0], data[1], null);
        		}
        	}
		}      	   
    }
	
	
	
	
	
	
	// reports each flipped ad as visible once it has been shown
    final Runnable mUpdate = new Runnable() {
        // Removes its own pending callback, then reports the currently shown flipper ad if it has
        // not been reported yet. A text ad is reported at once, and an image ad only after its
        // bitmap is set.
        public void run() {

        	AdView.this.mHandler.removeCallbacks(AdView.this.mUpdate);
            int displayedChild = flip.getDisplayedChild();
        	// displayedChild indexes reportedAds directly, which works because both hold one entry
        	// per ad in the same order.
        	if (!reportedAds[displayedChild]) {
        		DisplayAd thisAd = (DisplayAd)flip.getCurrentView().getTag();
 
        		if (thisAd.type.equals("Text")) {
        			
        			AdView.this.myGlobal.reportAdVisible(activity, 
						        				keywords, 
						        				adPosition, 
						        				thisAd.adOrder, 
						        				thisAd.adID);
        			reportedAds[displayedChild] = true;
        			
        		} else if (thisAd.type.equals("Image")) {
        			
        			if (thisAd.imageDownloaded) {
	        			AdView.this.myGlobal.reportAdVisible(activity, 
	    						        				keywords, 
	    						        				adPosition, 
	    						        				thisAd.adOrder, 
	    						        				thisAd.adID);
	        			reportedAds[displayedChild] = true;
        			}
        		}	
        	}
        	
        	// Keeps polling every 3 seconds until every ad has been reported. For example, with 3
        	// ads where the second image never downloads, the runnable keeps rescheduling itself
        	// until deleteAds removes it.
        	boolean allReported = true;
        	int max = reportedAds.length;
        	for (int i=0; i<max; i++) {
        		if (!reportedAds[i]) {
        			allReported = false;
        			break;
        		}
        	}
        	if (!allReported) {
                AdView.this.mHandler.postDelayed(AdView.this.mUpdate, AD_REPORT_INTERVAL);
        	}
        }
    };
    
        

	/**
	 * Null messages are dropped; others get a fixed prefix and are sent through Global with the
	 * activity.
	 */
	private void reportError(String errorMsg) {
		if (errorMsg != null) {
			this.myGlobal.reportError2Ixsano(this.activity, "Problem in Android.AdView: Error is " + errorMsg);
		}
	}
	
	/**
	 * Moves the stream in 4096-byte chunks until read returns -1; the caller flushes afterwards.
	 */
	private void copy(InputStream in, OutputStream out) throws IOException {
	    byte[] b = new byte[IO_BUFFER_SIZE];
	    int read;
	    while ((read = in.read(b)) != -1) {
	        out.write(b, 0, read);
	    }
	}	

	/**
	 * Ignores null streams and IOException on close, so cleanup can go on with the remaining
	 * streams.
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
	
}
