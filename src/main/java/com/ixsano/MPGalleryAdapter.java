/*
 * Shows a list of gallery items, each with a title and a photo that is downloaded on demand into a
 * private app directory, and highlights the selected position with a color filter. getView reuses
 * or inflates a row, then loadDataIntoView either decodes the stored file or starts a
 * PhotoUserTask when the file is absent. inProcess keeps one download per file name, and a task
 * that succeeds calls notifyDataSetChanged so the row is rebound from disk. Selection is held in
 * the selected array; showSelect and clearSelect change it and refresh the list. onDestroy cancels
 * unfinished tasks and deletes the photo directory, so it belongs at the end of the adapter's use.
 */
package com.ixsano;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class MPGalleryAdapter extends AdapterWrapper {
	
	private final String TAG = "MPGalleryAdapter";
	
	/**
	 * Name passed to getDir for the private directory that holds downloaded photos; onDestroy
	 * deletes it through Global.
	 */
	private static final String dir = "mp";
	
	private Global myGlobal = null;
	private UserTask<String,Void,String> mPhotoTask;

	private LayoutInflater mInflater;
	int mGalleryItemBackground;
	private Context mContext;
	
	private Activity storedActivity;
	
	/**
	 * Absolute path of directory, joined with a file name both when decoding and when writing a
	 * download.
	 */
	private String dirpath = null;
	private static final int TIME_OUT = 5000;
	File directory = null;  // This is where the downloaded photos are going to be stored
	
	/**
	 * One flag per position, sized from getCount at construction, so getView and showSelect expect
	 * positions below that count.
	 */
	boolean[] selected = null;
	
	private ArrayList<UserTask<String,Void,String>> mTaskGroup = new ArrayList<UserTask<String,Void,String>>();
	/**
	 * File names with a download under way; each is added before its task starts and removed in
	 * onPostExecute, so repeated binds of one row start only one download.
	 */
	ArrayList<String> inProcess = new ArrayList<String>();

	public MPGalleryAdapter(Context c, Activity a, BaseAdapter delegate) {
		super(delegate);
		mContext = c;
		storedActivity = a;
				
		mInflater = LayoutInflater.from(c);
		
		// By default, the first guy is selected.
		int max = getCount();
		selected = new boolean[max];
		for (int i = 0; i < max; ++i) {
			selected[i] = false;
		}
		// With an empty delegate the array has length zero and nothing is marked.
		if (max > 0) {
			selected[0] = true;
		}
		
		myGlobal = new Global();
		if (dir != null) {
			// getDir with MODE_PRIVATE creates the directory if it does not exist yet.
			directory = c.getDir(dir,Context.MODE_PRIVATE);   
			dirpath = directory.getAbsolutePath();
		} 
	}
	
	/**
	 * Clearing first leaves at most one flag set; for example, showSelect(2) on four items leaves
	 * only selected[2] true. Both clearSelect and this method refresh the views.
	 */
	public void showSelect (int highlightMe) {
		
		// Reset all selected to false
		clearSelect();
		
		// Set the passed in to true
		selected[highlightMe] = true;
		
		// Force Android to redraw 
		updateViews();		
	}
	
	public void clearSelect () {
		int max = selected.length;
		for (int i = 0; i < max; ++i) {
			selected[i] = false;
		}
		updateViews();		
	}
	
	
	private void updateViews() {
		// Rebinding visible rows reruns getView, which applies new selection flags and picks up
		// newly downloaded files.
		super.notifyDataSetChanged();
	}		
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// The delegate's items must be MyGalleryItem, or this cast throws.
		final MyGalleryItem data = (MyGalleryItem) delegate.getItem(position);
	    
		// Recycled views already carry the ViewHolder tag set in inflateView, so only new rows are
		// inflated.
		if (convertView == null) {
	        convertView = inflateView();
	    }
	    convertView = loadDataIntoView(data, convertView, position);
	    
		return convertView;
	}
    
	private View inflateView() {
		View view = mInflater.inflate(R.layout.gallery_item, null);
	    // The holder caches the subviews and records which file the icon currently shows.
	    ViewHolder holder = new ViewHolder();
	    holder.title = (TextView) view.findViewById(R.id.title);
	    holder.icon = (ImageView) view.findViewById(R.id.image);
	    view.setTag(holder);		
		return view;
	}
    
    private View loadDataIntoView(MyGalleryItem info, View mView, int whichPhoto) {
	    ViewHolder holder = (ViewHolder) mView.getTag();
	    holder.title.setText(info.title);
	    String urlLink = info.imageURL;
	    // The stored file name is the single key for the cache check, the decode path, the
	    // download task and inProcess.
	    String fileName = myGlobal.getStoredImageFileName(urlLink);
	    if (myGlobal.alreadyDownloaded(mContext, dir, fileName)) {
	    	// A view that already holds this file keeps its bitmap, with no decode; only its color
	    	// filter follows the selection.
	    	if (!(holder.photoFile != null && holder.photoFile.equals(fileName))) {
		    	try {
		        	Bitmap b = BitmapFactory.decodeFile(dirpath + "/" + fileName);
		    		if (b != null) {
		        		holder.icon.setImageBitmap(b);
		        		holder.photoFile = fileName;	        		
		        		if (selected[whichPhoto]) {
		        			int highlightColor = Color.parseColor("#FFFFFF00");
		        			holder.icon.setColorFilter(highlightColor, PorterDuff.Mode.MULTIPLY);	        			
		        		} else {
		        			holder.icon.clearColorFilter();
		        		}
		    		} else {
		        		// Clearing photoFile after a failed decode makes the next bind try the
		        		// decode again instead of keeping the placeholder.
		        		holder.photoFile = null;
		        		holder.icon.setImageResource(R.drawable.blankscreen74);
		        		if (selected[whichPhoto]) {
		        			int highlightColor = Color.parseColor("#FFFFFF00");
		        			holder.icon.setColorFilter(highlightColor, PorterDuff.Mode.MULTIPLY);	        			
		        		} else {
		        			holder.icon.clearColorFilter();
		        		}		    			
		    		}
		        } catch (Exception e) {
		        	// The exception is only reported; the holder keeps whatever it showed before.
		        	reportError ("Exception in MPGalleryAdapter: File is " + fileName + "Message is " + e.getMessage());
		        }
	    	} else if (selected[whichPhoto]) {
	    		holder.icon.setColorFilter(Color.parseColor("#FFFFFF00"), PorterDuff.Mode.MULTIPLY);
	    	} else {
	    		holder.icon.clearColorFilter();
	    	}
	    } else {
			// While the file is missing, a bind starts a download task unless one for the same
			// file is under way. Each task is kept in mTaskGroup so onDestroy can cancel it.
			holder.photoFile = null;
    		holder.icon.setImageResource(R.drawable.blankscreen74);				
			if (!inProcess.contains(fileName)) {
				inProcess.add(fileName);
				String [] temp = { urlLink, fileName };
				// Order matters: doInBackground reads params[0] as the URL and params[1] as the
				// file name.
				mPhotoTask = new PhotoUserTask().execute(temp);	
				mTaskGroup.add(mPhotoTask);
			}
	    }
	    mView.setTag(holder);
	    return mView;
	}
	
	// Downloads one photo into the local directory; returns null on success, "Problem" otherwise.
	private class PhotoUserTask extends UserTask<String,Void,String> {
		/**
		 * Set in doInBackground and read in onPostExecute to clear the inProcess entry.
		 */
		private String fileName;

		@Override
		public String doInBackground(String... params) {

			// The first param is the image URL, the second the file name.
			final String imageURLStr = params[0];
			fileName = params[1];
			
			// A missing URL or name returns "Problem" before any network access.
			if (imageURLStr == null) {
				return "Problem";
			}
			
			if (fileName == null) {
				return "Problem";
			}
			
			try {
				URL imageUrl = new URL(imageURLStr);
				// The cast assumes an http or https URL; any other scheme throws here and lands in
				// the outer catch.
				HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
				// TIME_OUT of 5000 ms limits both connecting and each read.
				connection.setConnectTimeout(TIME_OUT);
				connection.setReadTimeout(TIME_OUT);
	            String userAgent = "IxsanoAndroid";
				connection.setRequestProperty("User-Agent", userAgent); 
				connection.connect();
				File picFile = new File(dirpath, fileName);
		        // the file is created only once the server has answered
		        InputStream is = connection.getInputStream();
		        FileOutputStream os = new FileOutputStream(picFile);
		        int read = 0;

			    byte[] buffer = new byte[1024];
			    try {
				    while ((read = is.read(buffer)) != -1) { 
				    	os.write(buffer, 0, read);
				    }
				    // The finally block still runs after this return, and an exception while
				    // closing turns the success into "Problem".
				    return null;
			    } catch (IOException ex) {
			    	picFile.delete();
			    	reportError ("Problem in Android." + TAG + ".IOException: Image URL is " + imageURLStr + ". Message is " + ex.getMessage());
			    } catch (Exception ex) {
			    	// Any failure deletes the partly written file.
			    	picFile.delete();
			    	reportError ("Problem in Android." + TAG + ".Exception: Image URL is " + imageURLStr + ". Message is " + ex.getMessage());
			    } finally {
			    	try {
		                os.flush();
			    		os.close();
			    		is.close();	
			    		connection.disconnect();
			    	} catch (Exception e1) {
			    		reportError ("Problem in Android." + TAG + ".Exception: Exception while closing streams for Image URL is " + imageURLStr + ". Message is " + e1.getMessage());
			    		return "Problem";
			    	}
			    }
			} catch (Exception e) {
				reportError ("Problem in Android." + TAG + ".Exception: Exception while loading imageURLStr = " + imageURLStr + ". Message is " + e.getMessage());
			}
			// Reached after either catch, so every failure path ends with "Problem".
			return "Problem";
		}
		
		@Override
		public void onPostExecute(String loadedOK) {
			// The name is removed whether or not the download worked, so a later bind can try
			// again.
			inProcess.remove(fileName);
			// Only success refreshes the list; after a failure the placeholder stays until a
			// rebind starts another download.
			if (loadedOK == null) {
				updateViews();
			}
		}
		
	}		
    
    private class ViewHolder {
    	/**
    	 * File shown by icon, or null while the placeholder is displayed.
    	 */
    	String photoFile = null;
        ImageView icon;
        TextView title;
    }

    public void onDestroy() {
    	// Cancel the jobs that have not finished
    	int max = mTaskGroup.size();
    	for (int i = 0; i < max; ++i) {
    		UserTask<String,Void,String> thisTask = mTaskGroup.get(i);    	    	
    		// Running downloads are cancelled too, so none refreshes this adapter afterwards.
    		if (thisTask != null && thisTask.getStatus() != UserTask.Status.FINISHED) {
    			thisTask.cancel(true);
    		} 			
    	}
		// Remove the directory
		myGlobal.deleteDir(mContext, dir);
    }
    
    /**
     * A null message is ignored; otherwise a new Global sends it with the tag prefix, using the
     * activity given at construction.
     */
    private void reportError (String errorMsg) {
    	if (errorMsg != null) {
    		Global myGlobal = new Global();
    		myGlobal.reportError2Ixsano(storedActivity,"Problem in Android." + TAG + ": Error is " + errorMsg);
    	}
    }
	
}
