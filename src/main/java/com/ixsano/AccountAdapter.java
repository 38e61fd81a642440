/*
 * Binds account list rows from a wrapped adapter's IxsanoInfo items to one of two row layouts,
 * keeps a checked flag per row, and downloads row images in the background. getView picks or
 * re-inflates a layout, inflateView builds a ViewHolder and its click listeners, and
 * loadDataIntoView fills the views. When a row's image file is not yet in the private "ts"
 * directory, loadDataIntoView starts a PhotoUserTask. Each successful download calls updateViews,
 * which refreshes the list at once or, while every tracked download is still running, re-checks
 * through mHandler after 2.5 seconds. The owning activity must call onDestroy to cancel unfinished
 * tasks, drop queued refreshes and delete the download directory.
 */
package com.ixsano;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

/**
 * Takes row data from the wrapped adapter through delegate and supplies its own row views; the
 * checked flags in isChecked are indexed by list position.
 */
public class AccountAdapter extends AdapterWrapper {
    
    /**
     * Per-row cache of found views and row ids, stored as the row view's tag; the ids and position
     * stay -1 until loadDataIntoView fills them, and photoFile names the image now shown so an
     * unchanged row is not decoded again.
     */
    public static class ViewHolder {
     boolean   isPOI;
     TextView  title;
     TextView  descr;
     ImageView icon;
     TextView  format;
     TextView  author;
     TextView  time;
     TextView  status;
     TextView  reason;
     TextView  distance;
     ImageView star1;
     ImageView star2;
     ImageView star3;
     ImageView star4;
     ImageView star5;
     TextView  ratingCount;
     TextView  date_added;
     int tsID = -1;
     int ctID = -1;
     int tID = -1;
     LinearLayout box;
     String photoFile  = null;
 	 RelativeLayout frame= null;
 	 CheckBox checkBox = null;
 	 int position = -1;
    }
    
    private static final int TIME_OUT = 5000;    // Set timeout time to decided number of milliseconds
    /**
     * Buffer size in bytes (4096) for copy and for the buffered streams in PhotoUserTask.
     */
    private static final int IO_BUFFER_SIZE = 4*1024;
	/**
	 * Name of the private app directory that holds downloaded images; onDestroy deletes it.
	 */
	private static final String dir = "ts";
	private Context storedContext;
	private Activity storedActivity;
	private LayoutInflater mInflater;
	/**
	 * Created on the constructing thread, so posted runnables run on that thread's looper; it is
	 * used only for the delayed mUpdateResults refresh.
	 */
	final Handler mHandler = new Handler();
    /**
     * Most recently started download; each one is also kept in mTaskGroup.
     */
    private UserTask<String, Void, String> mPhotoTask;
    /**
     * Thread that only schedules the next delayed refresh; updateViews interrupts the previous one
     * before starting another.
     */
    Thread updateThread = null;
    /**
     * Every download task started, in start order; updateViews scans it for status and onDestroy
     * scans it for cancelling.
     */
    private ArrayList<UserTask<String, Void, String>> mTaskGroup = new ArrayList<UserTask<String, Void, String>>();
    /**
     * Names of image files whose download is under way; loadDataIntoView checks it so one file
     * never gets two tasks at once, and onPostExecute removes the name.
     */
    ArrayList<String> inProcess = new ArrayList<String>();
	private static final String TAG = "AccountAdapter";
    /**
     * Activity name passed to the show methods of Tour, CustomTour and TourStop.
     */
    private String backActivity = "Account";
    private String dirpath =null;
    File directory = null;
    private Global myGlobal = null;
    boolean[] isChecked = null;       // keeps track of whether that tour item is checked in the list view
    
    /**
     * The flags array is sized from the wrapped adapter's count at construction time, and every
     * row starts unchecked.
     */
    public AccountAdapter(Activity act, BaseAdapter adapter) {
        super(adapter);
        // Cache the LayoutInflate to avoid asking for a new one each time.
        storedActivity = act;
        storedContext = act.getBaseContext();
        myGlobal = new Global();
        mInflater = LayoutInflater.from(storedContext);
        if (dir != null) {
            // dir is a non-null constant, so this always runs; getDir creates the private
            // directory when missing, and dirpath is the base path used to read and write image
            // files.
            directory = storedContext.getDir(dir, Context.MODE_PRIVATE);
            dirpath = directory.getAbsolutePath();
        }
        // initialize isChecked
        int len = adapter.getCount();
        isChecked = new boolean[len];
        for ( int i = 0; i < len; i++) {
        	isChecked[i] = false;
        }
    }
    
    /**
     * Read or write the "back" activity that this spawns.
     *
     */
    public String getBackActivity() {
    	return( this.backActivity );
    }
    
    /**
     * Null leaves the current value unchanged.
     */
    public void setBackActivity(String backActivity) {
    	if ( backActivity != null )
    		this.backActivity = backActivity;
    }
    
    /**
     * Returns the view at the specified position. Functions similarly to getView method of superclass,
     * but also recycles view if possible
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	// The cast requires the wrapped adapter to return IxsanoInfo items.
    	IxsanoInfo rowInfo = (IxsanoInfo) delegate.getItem(position);
    	ImageView cFlag;
    	
    	// Determine which layout to use
        if (convertView == null) {
            convertView = inflateView(rowInfo);
        } else {
            // Re-inflate if the recycled view uses the other layout
                cFlag = (ImageView) convertView.findViewById(R.id.star1);
                // Only the normal layout contains star1, so a missing star1 marks a problem-row
                // view. Such a view is replaced when this row is complete, not banned and free of
                // input problems, and a normal-layout view is replaced in every other case.
                if ( cFlag == null ) {
                   if ( rowInfo.completed && !rowInfo.banned && !rowInfo.inputProb ) {
                	   convertView = inflateView(rowInfo);
                   }
            	} else {
            	   if ( !rowInfo.completed || rowInfo.banned || rowInfo.inputProb ) {
               	      convertView = inflateView(rowInfo);
        		   }
            	}
               
        }

        // loadDataIntoView reads the holder back from the view's tag, so inflation must come
        // first.
        convertView = loadDataIntoView(rowInfo, convertView, position);
        return convertView;
    }
    
    /**
     * Uses the same three-flag test as getView and loadDataIntoView to pick the layout, and
     * attaches the new holder as the view's tag for reuse.
     */
    private View inflateView(IxsanoInfo rowInfo) {
        View convertView;
        ViewHolder holder = new ViewHolder();

	// Determine which layout to use
	    if ( rowInfo.completed && !rowInfo.banned && !rowInfo.inputProb) {

	    	convertView = mInflater.inflate(R.layout.account_list_item_tourstop, null);
    	    holder.box = (LinearLayout) convertView.findViewById(R.id.box);
            holder.icon = (ImageView) convertView.findViewById(R.id.tourstop_image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.distance = (TextView) convertView.findViewById(R.id.distance);
            holder.star1 = (ImageView) convertView.findViewById(R.id.star1);
            holder.star2 = (ImageView) convertView.findViewById(R.id.star2);
            holder.star3 = (ImageView) convertView.findViewById(R.id.star3);
            holder.star4 = (ImageView) convertView.findViewById(R.id.star4);
            holder.star5 = (ImageView) convertView.findViewById(R.id.star5);
            holder.ratingCount = (TextView) convertView.findViewById(R.id.ratingCount);
            holder.date_added = (TextView) convertView.findViewById(R.id.date_added);
         	holder.format = (TextView) convertView.findViewById(R.id.format);
         	holder.author = (TextView) convertView.findViewById(R.id.author);
         	holder.frame = (RelativeLayout) convertView.findViewById(R.id.frame);
         	holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
         	// Reset here because the shown state comes from isChecked when data is loaded.
         	holder.checkBox.setChecked(false);
         	holder.checkBox.setOnClickListener(new View.OnClickListener() { // handles if check box status changes
				
				@Override
				public void onClick(View v) {
		        	// The holder sits on the row view two parents above the checkbox. The toggle
		        	// uses the holder's position, so on a recycled view it flips the flag of the
		        	// row now shown.
		        	View masterView = (View) v.getParent().getParent();
		        	ViewHolder h = (ViewHolder) masterView.getTag();
		        	if (h != null) {
		        		int thisPosition = h.position;
		        		isChecked[thisPosition] = !isChecked[thisPosition];
		        	}
				}
			});

    	    // Only normal-layout rows get this open-on-click handler; it reads the holder from the
    	    // clicked box's own tag.
    	    holder.box.setOnClickListener(new View.OnClickListener() {
            @Override
    	    public void onClick(final View v) {
            	ViewHolder h = (ViewHolder) v.getTag();
            	forward2RequestedData(h);
            }
        });
    } else {
        // Problem rows get status and reason views instead of time, distance and rating views, and
        // no open-on-click handler.
        convertView = mInflater.inflate(R.layout.account_list_item_tourstop_problem, null);
	    holder.box = (LinearLayout) convertView.findViewById(R.id.box);
        holder.icon = (ImageView) convertView.findViewById(R.id.tourstop_image);
        holder.title = (TextView) convertView.findViewById(R.id.title);
        holder.status = (TextView) convertView.findViewById(R.id.status);
        holder.reason = (TextView) convertView.findViewById(R.id.reason);
        holder.date_added = (TextView) convertView.findViewById(R.id.date_added);
     	holder.format = (TextView) convertView.findViewById(R.id.format);
     	holder.author = (TextView) convertView.findViewById(R.id.author);
     	holder.frame = (RelativeLayout) convertView.findViewById(R.id.frame);
     	holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
     	holder.checkBox.setChecked(false);
     	holder.checkBox.setOnClickListener(new View.OnClickListener() { // handles if check box status changes
			
			@Override
			public void onClick(View v) {
	        	// Same toggle as the normal layout's checkbox.
	        	View masterView = (View) v.getParent().getParent();
	        	ViewHolder h = (ViewHolder) masterView.getTag();
	        	if (h != null) {
	        		int thisPosition = h.position;
	        		isChecked[thisPosition] = !isChecked[thisPosition];
	        	}
			}
		});
    }
	convertView.setTag(holder);
    return convertView;
    }

    /**
     * Fills the views for the layout picked by the same three-flag test, so the view passed in
     * must already match it. A null text field leaves the previous text in place, which on a
     * recycled view is the earlier row's value.
     */
    private View loadDataIntoView(final IxsanoInfo rowInfo, View convertView, final int position) {

    	ViewHolder holder = (ViewHolder) convertView.getTag();
    	String titleText = null;
	    String fileName = null; // to hold file name of photo, whether successfully downloaded/downloading or not
	    String totalTime = null;
	    String author = null;
	    String format = "";
	
	    int tID = rowInfo.TourID;
	    int ctID = rowInfo.CustomTourID;
	    int tsID = rowInfo.TourStopID;
	    
	    if ( rowInfo.completed && !rowInfo.banned && !rowInfo.inputProb) {
       	
	        holder.isPOI = false;
	    	holder.tsID = tsID;
	    	holder.ctID = ctID;
	        holder.tID = tID;
	        // Load data into views.
	    	titleText = rowInfo.title;
	    	if ( titleText != null ) {
	    	    holder.title.setText(titleText);
	    	}
	    	totalTime = rowInfo.totalTime;
	    	if ( totalTime != null ) {
	    		holder.time.setText(totalTime);
	    	}
	    	String distText = rowInfo.dist;
	    	if ( distText != null ) {
	    		holder.distance.setText(distText);
	    	}
	    	int numRatings = -1;
	    	double rating = rowInfo.rating;
	    	// Star n is full when rating exceeds n-0.5, half when it exceeds only n-1, and empty
	    	// otherwise; for 3.2, stars 1 to 3 are full, star 4 is half (above 3, not above 3.5)
	    	// and star 5 is empty.
	    	if ( rating > 4 ) {
	    		if ( rating > 4.5) {
	    			holder.star5.setImageResource(R.drawable.fullstar);
	    		} else {
	    			holder.star5.setImageResource(R.drawable.halfstar);
	    		}
	    	} else {
	    		holder.star5.setImageResource(R.drawable.emptystar);
	    	}
	    	if ( rating > 3 ) {
	    		if ( rating > 3.5) {
	    			holder.star4.setImageResource(R.drawable.fullstar);
	    		} else {
	    			holder.star4.setImageResource(R.drawable.halfstar);
	    		}
	    	} else {
	    		holder.star4.setImageResource(R.drawable.emptystar);
	    	}
	    	if ( rating > 2 ) {
	    		if ( rating > 2.5) {
	    			holder.star3.setImageResource(R.drawable.fullstar);
	    		} else {
	    			holder.star3.setImageResource(R.drawable.halfstar);
	    		}
	    	} else {
	    		holder.star3.setImageResource(R.drawable.emptystar);
	    	}
	    	if ( rating > 1 ) {
	    		if ( rating > 1.5) {
	    			holder.star2.setImageResource(R.drawable.fullstar);
	    		} else {
	    			holder.star2.setImageResource(R.drawable.halfstar);
	    		}
	    	} else {
	    		holder.star2.setImageResource(R.drawable.emptystar);
	    	}
	    	if ( rating > 0 ) {
	    		if ( rating > .5) {
	    			holder.star1.setImageResource(R.drawable.fullstar);
	    		} else {
	    			holder.star1.setImageResource(R.drawable.halfstar);
	    		}
	    	} else {
	    		holder.star1.setImageResource(R.drawable.emptystar);
	    	}
	    	numRatings = rowInfo.numRatings;
	    	// A negative count hides the label; 1 gives "(1 rating)" and 0 gives "(0 ratings)".
	    	if ( numRatings > -1 ) {
	    		holder.ratingCount.setVisibility(View.VISIBLE);
	    		if ( numRatings == 1 ) {
	    	        holder.ratingCount.setText("(" + numRatings + " rating)");
	    		} else {
	    	        holder.ratingCount.setText("(" + numRatings + " ratings)");
	    		}
	    	} else {
	    		holder.ratingCount.setVisibility(View.GONE);
	    	}
			String date = rowInfo.date;
			if (date != null) {
				holder.date_added.setText(date);
			}
		    format = rowInfo.format;
		    if ( format != null ) {
		      // The first match among the lowercase substrings audio, video and mixed sets the
		      // label, so "video/mp4" becomes "Video"; any other value, including uppercase ones,
		      // is shown unchanged.
		      if ( format.indexOf("audio") > -1 ) {
		         format = "Audio";
		      } else if ( format.indexOf("video") > -1 ) {
			     format = "Video";
		      } else if ( format.indexOf("mixed") > -1 ) {
				  format = "Mixed";
			  }
		    }
			if ( format != null ) {
		        holder.format.setVisibility(View.VISIBLE);
		        holder.format.setText(format);
		        // The label colour follows the normalised text, and any unmatched format gets the
		        // last colour.
		        if ( ( format.indexOf("Audio") > -1 ) ){
		    	   holder.format.setBackgroundColor(0x99FF0000);
		        } else if ( ( format.indexOf("Video") > -1 ) ){
		    	   holder.format.setBackgroundColor(0x99FFFF47);
		        } else if ( format.equalsIgnoreCase("mixed") ) {
		    	   holder.format.setBackgroundColor(0x99FB7203);
		        } else {
		    	   holder.format.setBackgroundColor(0x99FFFFFF); 
		        } 
			} else {
		        holder.format.setVisibility(View.GONE);
			}
		    author = rowInfo.author;
			if (author != null) {
				holder.author.setText(author);
			}
	        // The frame colour uses the same four-way choice as the label, with its own colour
	        // values.
	        if (format != null ) {
				if ( format.indexOf("Audio") > -1 ) {
				   holder.frame.setBackgroundColor(0xFFFF0000);
				} else if ( format.indexOf("Video") > -1 ) {
					holder.frame.setBackgroundColor(0xFFFFFF47);			
				} else if ( format.equalsIgnoreCase("mixed") ) {
					holder.frame.setBackgroundColor(0xFFFB7203);
				} else {
					holder.frame.setBackgroundColor(0xFFFFFFFF);
				}
	        }

	   	    // Position is stored before the checkbox state so the checkbox listener toggles this
	   	    // row's flag.
	   	    holder.position = position;
			holder.checkBox.setChecked(isChecked[position]);
		    String urlLink = rowInfo.imageURL;
		    // getStoredImageFileName maps the URL to the local file name used both for the lookup
		    // and as the download target.
		    Global myGlobal = new Global();
		    fileName = null;
		    if (urlLink != null) {
		       fileName = myGlobal.getStoredImageFileName(urlLink);
		    }   
		    if ( myGlobal.alreadyDownloaded(this.storedContext, dir, fileName) ) {
		    	// Image has been previously downloaded, so no need to send off asynctask
		    	if ( holder.photoFile == null || !holder.photoFile.equals(fileName) ) {
		    		// Decoding is skipped when the holder already shows this file; a file of 10
		    		// bytes or less, or one that fails to decode, clears photoFile and shows a
		    		// placeholder.
		    		try {
				    	Bitmap bitmap = null;
					    File thisFile = new File(this.dirpath, fileName);
	            	    if ( thisFile.exists() && ( thisFile.length() > 10) ) {
	            		   bitmap = BitmapFactory.decodeFile(this.dirpath + "/" + fileName);
	            	    }
		    	        if ( bitmap != null )  {
			    		    holder.icon.setImageBitmap(bitmap);
			    		    holder.photoFile = fileName;
		    	        } else {
		    		       holder.photoFile = null;
		    		       if (tID >  0 ) {
		    		    	  holder.icon.setImageResource(R.drawable.blankscreen100);
		    		       } else {
		    			      holder.icon.setImageResource(R.drawable.blankscreen74);
		    		       }
		    	        }
		    		} catch ( Exception e) {
		    	       // The failure is reported and the icon is left as it was.
		    	       reportError("Exception in AccountAdapter: File is " + fileName + 
		    	    		   "Message is " + e.getMessage());
		    		}
			    }
		    } else {
			    holder.photoFile = null;
			    if (tID >  0 ) {
			       holder.icon.setImageResource(R.drawable.blankscreen100);
			    } else {
				   holder.icon.setImageResource(R.drawable.blankscreen74);
			    }
			    // The placeholder is shown first. A download is then started with {url, fileName},
			    // and the task is kept in mTaskGroup so updateViews and onDestroy can see it. A bind
			    // of a row whose image is not yet stored starts another task, unless one for the
			    // same file is under way.
			    if ( !inProcess.contains(fileName) ) {
			    	inProcess.add(fileName);
			    	String temp[] = new String[2];
			    	temp[0] = urlLink;
			    	temp[1] = fileName;
			    	// The URL and file name become items[0] and items[1] in doInBackground.
			    	mPhotoTask = new PhotoUserTask().execute(temp);
			    	mTaskGroup.add(mPhotoTask);
			    }
	        }
	    } else {
		    holder.isPOI = false;
		    holder.tsID = tsID;
		    holder.ctID = ctID;
		    holder.tID = tID;
		    // Load data into views.
		    titleText = rowInfo.title;
		    if ( titleText != null ) {
		    	holder.title.setText(titleText);
		    }
		    // inputProb takes precedence over banned, and banned over an unfinished row, in
		    // choosing the status text and icon.
		    if ( rowInfo.inputProb ) {
		    	holder.status.setText("[Unavailable]");
		    	holder.icon.setImageResource(R.drawable.problemscreen74);
		    } else if ( rowInfo.banned ) {
		    	holder.status.setText("[Banned]");
		    	holder.icon.setImageResource(R.drawable.problemscreen74);
		    } else if ( !rowInfo.completed ) {
		    	holder.status.setText("[Processing]");
		    	holder.icon.setImageResource(R.drawable.processingscreen);
		    } else {
			    holder.icon.setImageResource(R.drawable.blankscreen74);
		    }
		    if ( rowInfo.reason != null ) {
		    	holder.reason.setText(rowInfo.reason);
		    }
			String date = rowInfo.date;
			if (date != null) {
				holder.date_added.setText(date);
			}
		    // Format label and frame colours follow the same rules as for normal rows.
		    format = rowInfo.format;
		    if ( format != null ) {
		      if ( format.indexOf("audio") > -1 ) {
		         format = "Audio";
		      } else if ( format.indexOf("video") > -1 ) {
			     format = "Video";
		      } else if ( format.indexOf("mixed") > -1 ) {
				  format = "Mixed";
			  }
		    }
			if ( format != null ) {
		        holder.format.setVisibility(View.VISIBLE);
		        holder.format.setText(format);
		        if ( ( format.indexOf("Audio") > -1 ) ){
		    	   holder.format.setBackgroundColor(0x99FF0000);
		        } else if ( ( format.indexOf("Video") > -1 ) ){
		    	   holder.format.setBackgroundColor(0x99FFFF47);
		        } else if ( format.equalsIgnoreCase("mixed") ) {
		    	   holder.format.setBackgroundColor(0x99FB7203);
		        } else {
		    	   holder.format.setBackgroundColor(0x99FFFFFF); 
		        } 
			} else {
		        holder.format.setVisibility(View.GONE);
			}
		    author = rowInfo.author;
			if (author != null) {
				holder.author.setText(author);
			}
		    if (format != null ) {
				if ( format.indexOf("Audio") > -1 ) {
				   holder.frame.setBackgroundColor(0xFFFF0000);
				} else if ( format.indexOf("Video") > -1 ) {
					holder.frame.setBackgroundColor(0xFFFFFF47);			
				} else if ( format.equalsIgnoreCase("mixed") ) {
					holder.frame.setBackgroundColor(0xFFFB7203);
				} else {
					holder.frame.setBackgroundColor(0xFFFFFFFF);
				}
		    }
		   
	   	    holder.position = position;
			holder.checkBox.setChecked(isChecked[position]);
	    }
	    convertView.setTag(holder);

    	return convertView;
    }
    
    /**
     * Method returns the current checkbox statuses
     *
     */
    public boolean[] getCheckedItems() {
    	// Returns the live array, not a copy, so the caller's changes show at the next bind.
    	return( this.isChecked );
    }
    
    /**
     * Method sets the checked items to those provided
     * 
     * @param incomingList the list of checked items
     */
    public void setCheckedItems( boolean[] incomingList ) {
    	// Null is ignored; the array is stored as given, and positions bound later index it
    	// directly, so it must cover them.
    	if ( incomingList != null ) {
    		isChecked = incomingList;
    	}
    }
    /**
     * Method passes the request through to the specfied data
     *
     * @param h
     */
    private void forward2RequestedData(ViewHolder h) {
    	
         // The first positive id wins: tID opens Tour, else ctID opens CustomTour, else tsID opens
         // TourStop. For example, tID 0, ctID 7 and tsID 3 open CustomTour; with no positive id
         // nothing happens.
         int thisTID   = h.tID;
         int thisCTID  = h.ctID;
         int thisTSID  = h.tsID;
                 
         if ( thisTID > 0 ) {
         	Tour.show(storedActivity, thisTSID, thisCTID, thisTID, this.backActivity, null);
         } else if ( thisCTID > 0 ) {
            CustomTour.show(storedActivity, thisTSID, thisCTID, thisTID, this.backActivity, null);
         } else if ( thisTSID > 0 ) {
  			TourStop.show(storedActivity, thisTSID, thisCTID, thisTID, this.backActivity, null);
  		 }
	}
    
    /** 
     * Method copies data from an input stream to an outputstream
     * @param in- inputstream
     * @param out- outputstream
     * @throws IOException
     */
    private void copy(InputStream in, OutputStream out) throws IOException {
        // Reads up to 4096 bytes at a time until end of stream; neither stream is closed here.
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }
    
    /** 
     * Method closes a given input or output stream
     * @param refStream- stream to close
     */
    private void closeStream(Closeable refStream){
        // Errors on close are swallowed so cleanup of the remaining streams goes on.
        if(refStream != null){
            try {
            	refStream.close();
            } catch (IOException e) { 
               // no processing required
            }
        }
    }
    
	private void updateViews() {

		// stillDownloading stays true only if every non-null tracked task is RUNNING, and
		// allFinished only if every one is FINISHED. While all tasks run, the refresh is put off
		// 2.5 seconds and checked again; once any task is pending or finished, or the group is
		// empty, the list refreshes at once.
		boolean allFinished = true;
	    boolean stillDownloading = true;
	    UserTask<String, Void, String> thisTask = null;
	    int max = mTaskGroup.size();
	    
	    for ( int i = 0; i < max; i++) {
	    	thisTask = mTaskGroup.get(i);
	    	if ( thisTask != null ) {
	            if ( thisTask.getStatus() != UserTask.Status.RUNNING ) {
	            	stillDownloading = false;
		        }
		        if ( thisTask.getStatus() != UserTask.Status.FINISHED ) {
		          	allFinished = false;
	            }
	       }
	    }

		if ( !allFinished && stillDownloading ) {
	      	// The earlier scheduling thread is interrupted and its queued refresh removed, so the
	      	// new delayed refresh replaces it.
	      	if ( updateThread != null ) {
	      		updateThread.interrupt();
	      		if ( mHandler != null ) {
	      			mHandler.removeCallbacks(mUpdateResults);
	      		}
	      	}		
			updateThread = new Thread() {
	            // The thread only posts to mHandler, so the refresh itself runs on the handler's
	            // thread.
	            public void run() {
	            	// Update activity results
	        		mHandler.removeCallbacks(mUpdateResults);
	        		mHandler.postDelayed(mUpdateResults, 2500);
	            }
	        };
	        updateThread.start();
		} else {
			  // Calls the superclass method directly so the list rebinds its rows.
			  super.notifyDataSetChanged();
		}
	} 
	
	/** 
	 * Your activity must call this method from its onDestroy method.
	 */
	public void onDestroy() {

		// Cancels each tracked task not yet finished, then stops the scheduling thread and removes
		// queued refreshes, and then deletes the image directory through Global.
		UserTask<String, Void, String> thisTask = null;

	    int max = mTaskGroup.size();
	    
	    for ( int i = 0; i < max; i++) {
	    	thisTask = mTaskGroup.get(i);
	        if ( ( thisTask != null ) && ( thisTask.getStatus() != UserTask.Status.FINISHED ) ) {
	        	thisTask.cancel(true);
	        }
	    }
		if ( updateThread != null )
			updateThread.interrupt();
		if ( mHandler != null )
			mHandler.removeCallbacks(mUpdateResults);
		
		// clean up the download folder
		myGlobal.deleteDir(storedContext, dir);

	}
	
    /**
     * Posted by the scheduling thread; each run repeats the updateViews check until the downloads
     * leave the running state.
     */
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            updateViews();
        }
    };  
	
    /**
     * Reports the classname and the error message to the Ixsano server.
     *
     * @param message the message to be reported for problem Android code execution.
     */
    private void reportError( final String message ) {

    	// Null messages are dropped; the text is prefixed with the class tag before Global sends
    	// it.
    	if ( message != null ) {
         	Global g = new Global();
         	g.reportError2Ixsano(storedActivity, "Problem in Android." + TAG + ": Error is " + message);
    	}
    } 
     
    /**
     * 
     * Implements a UserTask Asynchronous task to grab and store photo
     */
    private class PhotoUserTask extends UserTask<String, Void, String> {
    	/**
    	 * Set in doInBackground and read in onPostExecute to clear this task's inProcess entry.
    	 */
    	private String fileName;
    	
        /**
         * The method returns null on success and "Problem" on any failure. onPostExecute runs
         * updateViews only on success.
         */
        @Override
        public String doInBackground(String... items) {
        	// items[0] is the image URL and items[1] the local file name, as packed by
        	// loadDataIntoView.
        	String imageURLStr = items[0];
        	fileName = items[1];
         	if ( imageURLStr == null ) {
         		return( "Problem" );
         	}
         	if ( fileName == null ) {
         		return( "Problem" );
         	}
        	OutputStream out = null;
        	InputStream in = null;
            final URL url;
            try {
                url = new URL(imageURLStr);
                final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // 5000 ms limits both the connection and each read.
                urlConnection.setConnectTimeout(TIME_OUT);
                urlConnection.setReadTimeout(TIME_OUT);
                final String userAgent; // user Agent string for browser
        	    userAgent = "IxsanoAndroid";
                urlConnection.setRequestProperty("User-Agent", userAgent);
                urlConnection.connect();
                File mFile = new File(dirpath, fileName);
                // The target file is created or truncated only once the server has answered.
            	InputStream is = urlConnection.getInputStream();
                OutputStream os = new FileOutputStream(mFile);
                in = new BufferedInputStream(is, IO_BUFFER_SIZE);
                // The whole body is first gathered in memory and then written to the file in one
                // write.
                ByteArrayOutputStream dataStream = null;
                try {
                	dataStream = new ByteArrayOutputStream();
                	out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
                	copy(in, out);
                	out.flush();
                    byte[] data = dataStream.toByteArray();
                	os.write(data);
                } catch ( final IOException e ) {
                	// The partly written file is removed so no incomplete image stays in the
                	// directory.
                	mFile.delete();
        			reportError(
            				"Problem in Android." + TAG + ".IOException: Image URL is " + imageURLStr
                   		 	+ ". Message is " + e.getMessage());
        			return( "Problem" );
            	} catch ( final Exception e1 ) {			   
            		mFile.delete();
        			reportError(
            				"Problem in Android." + TAG + ".Exception: Image URL is " + imageURLStr
            				+ ". Message is " + e1.getMessage());
        		    return( "Problem" );
            	} finally {
            		// A return in finally replaces any earlier outcome, so a failure while closing
            		// gives "Problem" even after a good copy.
            		try {
            	        os.flush();
            	        os.close();
            	        is.close();
            	        closeStream(in);
            	        closeStream(out);	
            		    urlConnection.disconnect();
            		} catch ( final Exception e2 ) {
            			reportError(
            					"Problem in Android." + TAG + ".Exception: Exception while closing streams for Image URL is " + imageURLStr
            					+ ". Message is " + e2.getMessage());
            			return( "Problem" );
            		}
            	}
            	// A file under 200 bytes counts as a failed download and is deleted; a 150-byte
            	// response, for example, gives "Problem".
            	if ( ( mFile.exists() ) && ( mFile.length() < 200 )) {
            		mFile.delete();
            		return( "Problem" );
            	}
            } catch (final Exception e) {
				reportError(
						"Problem in Android." + TAG + ".Exception: Exception while loading imageURLStr = " + imageURLStr + ". Message is " + e.getMessage());
		    	return( "Problem" );
            }
    	    return( null );
        }
 	    
        /**
         * Method updates the view images
         */
        @Override
        public void onPostExecute(String s) {
        	// The name is released whatever the result, so after a failure the row's next bind
        	// starts a new download; only success triggers the refresh.
        	inProcess.remove(fileName);
        	if ( s == null ) {
	   	        updateViews();
        	}

        }
    }
       
}
