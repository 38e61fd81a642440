/*
 * Binds tour-stop rows for a list by wrapping another adapter. getView takes each IxsanoInfo from
 * the wrapped adapter, reuses or inflates a row, and loadDataIntoView fills in its text, stars,
 * format badge, list pointer and picture through a ViewHolder kept in the row's tag. Pictures are
 * read from files whose names Global.getStoredImageFileName derives from the image URL. A missing
 * file starts a PhotoUserTask, tracked in inProcess and mTaskGroup, which writes the file and, on
 * success, calls updateViews to redraw. onDestroy cancels unfinished tasks and hands the cache
 * directory to Global for deletion.
 */
package com.ixsano;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
 * Wraps another BaseAdapter and draws each IxsanoInfo as a tour stop row. Row images are cached as
 * files in the app's private "ts" directory. An image not yet on disk shows a placeholder while a
 * PhotoUserTask downloads it, and the list is redrawn once a download succeeds.
 */
public class TourTSAdapter extends AdapterWrapper  {
	
	private LayoutInflater mInflater; 
	/**
	 * Name of the private cache directory, used by the constructor, by the Global checks in
	 * loadDataIntoView and by onDestroy.
	 */
	private static final String dir = "ts";
	
	private Activity storedActivity = null;
	private Context storedContext = null;
	
	// Async Download variables
	private static final int IO_BUFFER_SIZE = 4 * 1024;
    /**
     * In milliseconds; each image request uses it for both the connect and the read timeout.
     */
    private static final int TIME_OUT = 5000;                               //Time out for network connection 
    private static final String TAG = "TourTSAdapter";
    /**
     * Every PhotoUserTask that is started is added here and never removed; updateViews and
     * onDestroy both walk this list.
     */
    private ArrayList<UserTask<String, Void, String>> mTaskGroup = new ArrayList<UserTask<String, Void, String>>();
    /**
     * Holds only the most recently started download task.
     */
    private UserTask<String, Void, String> mPhotoTask;
    	
    /**
     * Absolute path of the cache directory, shared by bitmap decoding in loadDataIntoView and by
     * the file writes in PhotoUserTask.
     */
    private String dirpath = null;
	File directory = null;
	private Global myGlobal = null;
	
	/**
	 * File names with a download under way. A name is added when its task starts and removed in
	 * onPostExecute whatever the outcome, so a failed image is requested again the next time its
	 * row is bound.
	 */
	ArrayList<String> inProcess = new ArrayList<String>();
    
	/**
	 * The activity supplies the context for inflation, animations and the cache directory; the
	 * wrapped adapter supplies the items.
	 */
	public TourTSAdapter(Activity thisActivity, BaseAdapter targetAdapter) {
		super(targetAdapter);
		storedActivity = thisActivity; 
		storedContext = thisActivity.getBaseContext();
		myGlobal = new Global();
		mInflater = LayoutInflater.from(storedContext);
		
     	if (dir != null) {
     		// getDir returns the app-private directory of that name and creates it if needed.
     		directory = storedContext.getDir(dir, Context.MODE_PRIVATE);
     		dirpath = directory.getAbsolutePath();
    	}      		
	}

	@Override
	public View getView(int pos, View inView, ViewGroup parent) {

	 	// Items of the wrapped adapter must be IxsanoInfo, otherwise this cast throws
	 	// ClassCastException.
	 	IxsanoInfo tour = (IxsanoInfo)delegate.getItem(pos);
	 	
	 	View view = null;
        // A recycled row already carries its ViewHolder in its tag, so only a new row needs
        // inflating.
        if (inView == null) {
            view = inflateView(tour);
        } else {
            view = inView;
        }
        view = loadDataIntoView(tour, view, pos);
        
        return view;
    }
	
    /**
     * Creates one row and caches its child views in a ViewHolder, so later binds skip
     * findViewById.
     */
    private View inflateView(IxsanoInfo tour) {
         ViewHolder holder = new ViewHolder();

         // Inflate view...
         View newView = mInflater.inflate(R.layout.tourts_list_item_tourstop, null);

         // Find views...
        holder.icon = (ImageView) newView.findViewById(R.id.tourstop_image);  
    	// The icon, and later the frame, get a fade-in animation attached once, when the row is
    	// created.
    	holder.icon.setAnimation(AnimationUtils.loadAnimation(storedActivity, R.anim.fade_in));

         holder.pointerList = (ImageView) newView.findViewById(R.id.pointer);
         holder.title = (TextView) newView.findViewById(R.id.title);
         holder.time = (TextView) newView.findViewById(R.id.time);
         holder.distance = (TextView) newView.findViewById(R.id.distance);
         
         holder.star1 = (ImageView) newView.findViewById(R.id.star1);
         holder.star2 = (ImageView) newView.findViewById(R.id.star2);
         holder.star3 = (ImageView) newView.findViewById(R.id.star3);
         holder.star4 = (ImageView) newView.findViewById(R.id.star4);
         holder.star5 = (ImageView) newView.findViewById(R.id.star5);
         holder.ratingCount = (TextView) newView.findViewById(R.id.ratingCount);

         holder.format = (TextView) newView.findViewById(R.id.format);
         holder.author = (TextView) newView.findViewById(R.id.author);

         holder.frame = (RelativeLayout) newView.findViewById(R.id.frame);
     	 holder.frame.setAnimation(AnimationUtils.loadAnimation(storedActivity, R.anim.fade_in));
         
         // Set up the view holder pattern
         newView.setTag(holder);

         return newView; 
    }
    
    /**
     * A null title, time, distance or author leaves that TextView's current text in place rather
     * than clearing it.
     */
    private View loadDataIntoView(IxsanoInfo thisTour, View view, int pos) {
         ViewHolder holder = (ViewHolder) view.getTag();

         int tID = thisTour.TourID;
         holder.isPOI = false;
         
         // Load the data...
         String title = thisTour.title;
         if (title != null) {
         	holder.title.setText(title);
         }

         String time = thisTour.totalTime;
         if (time != null) { 
         	holder.time.setText(time); 
         }

         String dist = thisTour.dist;
         if (dist != null) holder.distance.setText(dist);

         // ***** Rating stuff *****
         double rating = thisTour.rating;
         // Each star is full above its threshold plus one half, half above the threshold, and
         // empty otherwise. For a rating of 3.5, stars one to three are full, star four is half
         // because 3.5 is above 3 but not above 3.5, and star five is empty.
         if (rating > 4) {
        	 if (rating > 4.5) holder.star5.setImageResource(R.drawable.fullstar);
        	 else holder.star5.setImageResource(R.drawable.halfstar);	 
         }
         else holder.star5.setImageResource(R.drawable.emptystar);

         if (rating > 3) {
        	 if (rating > 3.5) holder.star4.setImageResource(R.drawable.fullstar);
        	 else holder.star4.setImageResource(R.drawable.halfstar);	 
         }
         else holder.star4.setImageResource(R.drawable.emptystar);

         if (rating > 2) {
        	 if (rating > 2.5) holder.star3.setImageResource(R.drawable.fullstar);
        	 else holder.star3.setImageResource(R.drawable.halfstar);	 
         }
         else holder.star3.setImageResource(R.drawable.emptystar);

         if (rating > 1) {
        	 if (rating > 1.5) holder.star2.setImageResource(R.drawable.fullstar);
        	 else holder.star2.setImageResource(R.drawable.halfstar);	 
         }
         else holder.star2.setImageResource(R.drawable.emptystar);

         if (rating > 0) {
        	 if (rating > 0.5) holder.star1.setImageResource(R.drawable.fullstar);
        	 else holder.star1.setImageResource(R.drawable.halfstar);	 
         }
         else holder.star1.setImageResource(R.drawable.emptystar);

         int numRatings = thisTour.numRatings;
         // A count of zero is still shown, as "(0 ratings)"; any negative value hides the count.
         if (numRatings > -1) {
        	 holder.ratingCount.setVisibility(View.VISIBLE);
        	 if (numRatings == 1) holder.ratingCount.setText("(" + numRatings + " rating)");
        	 else holder.ratingCount.setText("(" + numRatings + " ratings)");
         }
         else holder.ratingCount.setVisibility(View.GONE);
         // ***** End Rating stuff *****

         String format = thisTour.format;
         if (format != null) {
        	 // Matching is a case-sensitive substring search in the order audio, video, mixed, so
        	 // a value containing both "audio" and "video" becomes "Audio". A value containing
        	 // none of them is shown as it stands.
        	 if (format.indexOf("audio") > -1) format = "Audio";
        	 else if (format.indexOf("video") > -1) format = "Video";
        	 else if (format.indexOf("mixed") > -1) format = "Mixed";
         }
         
         // A null format hides the badge. A format other than Audio or Video, including one that
         // matched none of the three names, falls to the last branch and gets the same colour as
         // Mixed.
         if (format != null) {
        	 holder.format.setVisibility(View.VISIBLE);
        	 holder.format.setText(format);
         	 // "Audio", "Video" and "Mixed" 
        	 if (format.equalsIgnoreCase("Audio")) holder.format.setBackgroundColor(0x99FF0000); // the first 2 characters define the transparency; reddish
        	 else if (format.equalsIgnoreCase("Video")) holder.format.setBackgroundColor(0x99FFFF47); // yellowish
        	 else holder.format.setBackgroundColor(0x99FB7203); // orange
         }
         else holder.format.setVisibility(View.GONE);

         String author = thisTour.author;
         if (author != null) holder.author.setText(author); 
         
         // The frame follows the same format choice as the badge, but fully opaque; a null format
         // leaves the frame's background as it was.
         if (format != null) {
        	 // "Audio", "Video" and "Mixed" 
        	 if (format.equalsIgnoreCase("Audio")) holder.frame.setBackgroundColor(0xFFFF0000); // reddish
        	 else if (format.equalsIgnoreCase("Video")) holder.frame.setBackgroundColor(0xFFFFFF47); // yellowish
        	 else holder.frame.setBackgroundColor(0xFFFB7203); 
         } 

         // ******** Picture Stuff **********
         String urlLink = thisTour.imageURL;
         
         Global myGlobal = new Global();
         // The download task later writes to this same file name, so the next bind after a
         // successful download takes the first branch.
         String fileName = myGlobal.getStoredImageFileName(urlLink);
         if (myGlobal.alreadyDownloaded(storedContext, dir, fileName)) {
        	 // Decoding is skipped when the holder already shows this file, so rebinding a row
        	 // with the same image does not read the file again.
        	 if (holder.photoFile == null || (holder.photoFile != null && !holder.photoFile.equals(fileName))) { 	 
        		try {
        			Bitmap myBitmap = null;
        			File f = new File(dirpath, fileName);
        			// Files of 10 bytes or fewer are not decoded, and a null result from
        			// decodeFile falls to the placeholder branch.
        			if (f.exists() && f.length() > 10) myBitmap = BitmapFactory.decodeFile(dirpath + "/" + fileName);
 
        			if(myBitmap != null)  {
        				holder.icon.setImageBitmap(myBitmap);
        				holder.photoFile = fileName;
        			}
        			else {
        				// Clearing photoFile makes the next bind try to decode again, instead of
        				// treating the placeholder as the shown image.
        				holder.photoFile = null;
    		       	    // Which placeholder drawable is used depends only on whether TourID is
    		       	    // positive.
    		       	    if (tID > 0) holder.icon.setImageResource(R.drawable.blankscreen100);
    		       	    else holder.icon.setImageResource(R.drawable.blankscreen74); 
        			}
        		}
        		catch (Exception e) {
    				reportError("Exception in DisplayIxsanoInfoAdapter: File is " + fileName + "Message is " + e.getMessage());	
      		    }
        	 }
         }
         else {
        	// A bind of a row whose image is not yet on disk starts a download, unless one for
        	// the same file is under way.
        	holder.photoFile = null;
			if (tID > 0) holder.icon.setImageResource(R.drawable.blankscreen100);
	       	else holder.icon.setImageResource(R.drawable.blankscreen74); 
        	
	       	// The inProcess check keeps several visible rows with the same image, or repeated
	       	// binds of one row, from starting duplicate downloads.
	       	if (!inProcess.contains(fileName)) {
	       		inProcess.add(fileName);
	       		// PhotoUserTask expects the URL at index 0 and the target file name at index 1.
	       		String[] temp = new String[2];
	       		temp[0] = urlLink;
	       		temp[1] = fileName;
	       		mPhotoTask = new PhotoUserTask().execute(temp);
	       		mTaskGroup.add(mPhotoTask);
	       	}
         }
         // ******** End Picture Stuff **********

         switch (thisTour.listPosition) {
         	// listPosition values 0 to 19 select circle1 to circle20; any other value leaves the
         	// pointer's current image unchanged.
         	case 0: holder.pointerList.setImageResource(R.drawable.circle1); break;
         	case 1: holder.pointerList.setImageResource(R.drawable.circle2); break;
         	case 2: holder.pointerList.setImageResource(R.drawable.circle3); break;
         	case 3: holder.pointerList.setImageResource(R.drawable.circle4); break;
         	case 4: holder.pointerList.setImageResource(R.drawable.circle5); break;
         	case 5: holder.pointerList.setImageResource(R.drawable.circle6); break;
         	case 6: holder.pointerList.setImageResource(R.drawable.circle7); break;
         	case 7: holder.pointerList.setImageResource(R.drawable.circle8); break;
         	case 8: holder.pointerList.setImageResource(R.drawable.circle9); break;
         	case 9: holder.pointerList.setImageResource(R.drawable.circle10); break;
         	case 10: holder.pointerList.setImageResource(R.drawable.circle11); break;
         	case 11: holder.pointerList.setImageResource(R.drawable.circle12); break;
         	case 12: holder.pointerList.setImageResource(R.drawable.circle13); break;
         	case 13: holder.pointerList.setImageResource(R.drawable.circle14); break;
         	case 14: holder.pointerList.setImageResource(R.drawable.circle15); break;
         	case 15: holder.pointerList.setImageResource(R.drawable.circle16); break;
         	case 16: holder.pointerList.setImageResource(R.drawable.circle17); break;
         	case 17: holder.pointerList.setImageResource(R.drawable.circle18); break;
         	case 18: holder.pointerList.setImageResource(R.drawable.circle19); break;
         	case 19: holder.pointerList.setImageResource(R.drawable.circle20); break;
         	default: break;
         }
         
         // Set up the view holder pattern
         view.setTag(holder);

         return view;
    }
    
    /**
     * Copies until read returns -1, writing only the bytes each read returned; neither stream is
     * closed here.
     */
    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }
	
    /**
     * Accepts null and swallows close failures, so cleanup can go on with the remaining streams.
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
     * Cached child views of one row, stored as the row's tag by inflateView and read back in
     * loadDataIntoView.
     */
    public static class ViewHolder {
        boolean isPOI;
        ImageView icon; 
        ImageView pointerList; 
        TextView title;
        TextView time;
        TextView distance;
        TextView descr;
        ImageView star1;
        ImageView star2;
        ImageView star3;
        ImageView star4;
        ImageView star5;
        TextView ratingCount;
        TextView format;
        TextView author;
        RelativeLayout frame;
        /**
         * Name of the cached file whose bitmap the icon currently shows; null while a placeholder
         * is shown.
         */
        String photoFile = null;
   }
	
    /**
     * Calls the inherited notifyDataSetChanged when at least one task in mTaskGroup is not
     * RUNNING. Because finished tasks stay in the list, once any task has finished this condition
     * holds on every later call. It is called only after a successful download, so rows rebound by
     * the refresh find the new file on disk.
     */
    private void updateViews() {
		// Refresh as soon as any task is no longer running
		boolean isWorking = true;
		int size = mTaskGroup.size();

		for (int i = 0; i < size; ++i) {
			UserTask<String, Void, String> task = mTaskGroup.get(i);
			if (task != null && task.getStatus() != UserTask.Status.RUNNING) {
				isWorking = false;
				break;
			}
		}
		if (!isWorking) super.notifyDataSetChanged();
		
    }
	
    /**
     * Downloads one image into the cache directory. doInBackground returns null on success and
     * "Problem" on any failure, and onPostExecute uses that result to decide whether to redraw.
     */
    private class PhotoUserTask extends UserTask<String, Void, String> {
    	/**
    	 * Set in doInBackground and read in onPostExecute, so each task instance handles exactly
    	 * one file.
    	 */
    	private String fileName;
	
        @Override
    	public String doInBackground(String... params) {

        	String imageURLStr = params[0];
        	fileName = params[1];
    		// A missing URL or file name fails at once, without opening a connection.
    		if (imageURLStr == null) return "Problem";
    		else if (fileName == null) return "Problem";
    		
    		URL imageUrl = null;
    	    HttpURLConnection conn = null;
    	    BufferedOutputStream out = null;
    		OutputStream fos = null;
    	    InputStream in = null;
    	    BufferedInputStream bis = null;
    		
    		try {
    			// Load the image from the server
    			imageUrl = new URL(imageURLStr);
    		    conn = (HttpURLConnection) imageUrl.openConnection();
    		    conn.setConnectTimeout(TIME_OUT); //Connection Time-Out
    		    conn.setReadTimeout(TIME_OUT); //Socket Timeout
        		String ua = "IxsanoAndroid";
        		conn.setRequestProperty("User-Agent", ua);
        		conn.connect(); 

    		    	// Store the image in a cache
    		    	File file = new File(dirpath, fileName);
    		    	// The cache file is created only once the server has answered.
    		    	in = conn.getInputStream();
    		    	// Opening the FileOutputStream creates the cache file, or empties it if it
    		    	// already exists.
    		    	fos = new FileOutputStream(file); 
    		    	bis = new BufferedInputStream(in, IO_BUFFER_SIZE);
  
    				try {	
    		    		// The whole response is first collected in memory and then written to the
    		    		// file in a single call.
    		    		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
    		    		out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
    		    		copy(bis, out);
    		    		out.flush();
    		    		byte[] rawImage = dataStream.toByteArray();
    		    	    fos.write(rawImage);
    		    	} 
    				catch (final IOException e) {
    		    		// A failed transfer deletes the partly written file, so no truncated image
    		    		// stays in the cache.
    		    		file.delete();
    		    		reportError("Problem in Android.DisplayIxsanoInfoAdapter.IOException: Image URL is " + imageURLStr +
    		 				        ". Message is " + e.getMessage()); 
		  		        return "Problem";
    				}	
    				catch (final Exception e) {
		    		    file.delete();
		    		    reportError("Problem in Android.DisplayIxsanoInfoAdapter.Exception: Image URL is " + imageURLStr +
		        		        	". Message is " + e.getMessage());	  
		  		        return "Problem";
		    		}	
	    			finally {
	    				// A failure while closing is reported and makes the task fail, even after
	    				// a complete write.
	    				try {
	    					fos.flush();	
	    					fos.close();
	    					in.close();
	    				    closeStream(bis);
	    				    closeStream(out);
							conn.disconnect();
	    				}
	    				catch (final Exception e) {
	    					reportError("Problem in Android.DisplayIxsanoInfoAdapter.Exception: Exception while closing streams for Image URL is " + imageURLStr +
	    							    ". Message is " + e.getMessage());
	    					return "Problem";
	    				}
	    			}   		      				        		
    		    	
    		    	// Files under 200 bytes are taken not to be an image: they are removed from the
    		    	// cache and count as a failure.
    		    	if (file.exists() && file.length() < 200) {
    		    		file.delete();
    		    		return "Problem";
    		    	}
        	}
        	catch(final Exception e){
        	    reportError("Problem in Android.DisplayIxsanoInfoAdapter.Exception: Exception while loading imageURLStr = " + imageURLStr +
        		        		 ". Message is " + e.getMessage());	
        		return "Problem";
        	}
        	
        	// A null result tells onPostExecute the file was written and passed the size check.
        	return null;

        } // end doBackground

        @Override
        public void onPostExecute(String loadedOK) {
         	inProcess.remove(fileName);
         	// Only a success triggers a refresh; after a failure the placeholder stays until the
         	// row is bound again, which starts a new attempt.
         	if (loadedOK == null) {
         		updateViews();
         	}
         }
    }
	
	/**
	 * Cancels tasks that have not finished, so none redraws this adapter afterwards, and then
	 * passes the cache directory name to Global.deleteDir.
	 */
	public void onDestroy() {
		int size = mTaskGroup.size();

		for (int i = 0; i < size; ++i) {
			UserTask<String, Void, String> task = mTaskGroup.get(i);
			if (task != null && task.getStatus() != UserTask.Status.FINISHED) {
				task.cancel(true);
			}
		}
	    myGlobal.deleteDir(storedContext, dir);

	}
	
	/**
	 * Null messages are dropped; any other message is prefixed and passed, with the activity, to
	 * Global.reportError2Ixsano.
	 */
	private void reportError(String message) {
		if (message != null) {
			final Global myGlobal = new Global();
			myGlobal.reportError2Ixsano(storedActivity, "Problem in Android.DisplayIxsanoInfoAdapter: Error is " + message);
		}
    }
	

}
