/*
 * Shows a list of POIs and tour stops by wrapping another adapter, picking one of two row layouts
 * for each item and filling it from an IxsanoInfo. Tour stop rows show stars, rating count, a
 * coloured format label and a photo loaded from a private app directory. When a photo is not
 * stored yet, the bind starts a PhotoUserTask that downloads it into that directory. When a task
 * ends with success, updateViews asks the list to redraw, and the next bind decodes the stored
 * file. Download state is shared through inProcess and mTaskGroup, and onDestroy cancels
 * unfinished tasks.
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

public class DisplayIxsanoInfoAdapter extends AdapterWrapper{
	/**
	 * Every download task started in loadDataIntoView is appended here and never removed by this
	 * class; updateViews and onDestroy walk the whole list.
	 */
	private ArrayList<UserTask<String, Void, String>> mTaskGroup = new ArrayList<UserTask<String, Void, String>>();
	
	/**
	 * Used both as the buffer size of the buffered streams and as the chunk size in copy.
	 */
	private static final int IO_BUFFER_SIZE = 4 * 1024;
	/**
	 * In milliseconds, applied to both the connect and the read timeout.
	 */
	private static final int TIME_OUT = 5 * 1000;
	private static final String TAG = "DisplayIxsanoInfoAdapter";
	/**
	 * Name of the private directory holding downloaded images; it is also passed to Global for
	 * lookups and for deletion in onDestroy.
	 */
	private static final String dir = "ts";

	private LayoutInflater mInflater;
	private String dirpath = null;
	private UserTask<String,Void,String> mPhotoTask;
	private Context storedContext;
	private Activity storedActivity;
	File directory = null;
	private Global myGlobal = null;
	/**
	 * File names whose download is under way; a name is added before the task starts and removed
	 * in onPostExecute whatever the outcome, so a failed download is tried again on a later bind.
	 */
	ArrayList<String> inProcess = new ArrayList<String>();
	/**
	 * POI descriptions are cut to at most this many characters.
	 */
	private static final int MAX_SUMMARY = 75;

	
	public DisplayIxsanoInfoAdapter(Activity activity, BaseAdapter delegate) {
		super(delegate);
		this.storedActivity = activity;
		this.storedContext = activity.getBaseContext();
		myGlobal = new Global();
		
		mInflater = LayoutInflater.from(storedContext);
		
		// dir is a non-null constant, so this always runs; getDir creates the directory if it is
		// absent, and dirpath is then used both to decode and to write images.
		if(dir != null){
			directory = storedContext.getDir(dir, Context.MODE_PRIVATE);
			dirpath = directory.getAbsolutePath();			
		}
	}
	
	@Override
	public View getView( int position, View convertView, ViewGroup parent) {
		IxsanoInfo info = (IxsanoInfo)delegate.getItem(position);

		// A new row is inflated when there is no recycled view, or when the recycled one has the
		// other layout (POI or tour stop). Otherwise its layout and holder are reused as they are.
		if (convertView == null || ((ViewHolder) convertView.getTag()).isPOI
				!= (info.TourID < 0 && info.CustomTourID < 0 && info.TourStopID < 0)) {
			convertView = inflateView(info);
		}
		return loadDataIntoView(info,convertView, position);
	}

	/**
	 * Uses the same three-ID test as getView. The holder keeps the looked-up children so binding
	 * never searches the view tree again; only tour stop rows get the fade-in animation on icon
	 * and frame.
	 */
	private View inflateView(IxsanoInfo info){
		View convertView = null;
		ViewHolder holder = new ViewHolder();
	  	int tID = info.TourID;
    	int ctID = info.CustomTourID;
    	int tsID = info.TourStopID;

    	if (tID < 0 && ctID < 0 && tsID < 0){	// POI
			convertView = mInflater.inflate( R.layout.list_item_poi, null);			
			
			holder.title = (TextView) convertView.findViewById( R.id.title);
			holder.distance = (TextView) convertView.findViewById( R.id.distance);
			holder.descr = (TextView) convertView.findViewById( R.id.poi_descr);
	  	}
	  	else{
	  		convertView = mInflater.inflate( R.layout.list_item_tourstop, null);			
			holder.icon = (ImageView) convertView.findViewById( R.id.tourstop_image);
			holder.icon.setAnimation(AnimationUtils.loadAnimation(storedActivity, R.anim.slow_fade_in));
			holder.title = (TextView) convertView.findViewById( R.id.title);
			holder.time = (TextView) convertView.findViewById( R.id.time);
			holder.distance = (TextView) convertView.findViewById( R.id.distance);
			holder.star1 = (ImageView) convertView.findViewById( R.id.star1);
			holder.star2 = (ImageView) convertView.findViewById( R.id.star2);
			holder.star3 = (ImageView) convertView.findViewById( R.id.star3);
			holder.star4 = (ImageView) convertView.findViewById( R.id.star4);
			holder.star5 = (ImageView) convertView.findViewById( R.id.star5);
			holder.ratingCount = (TextView) convertView.findViewById( R.id.ratingCount);
			holder.format = (TextView) convertView.findViewById( R.id.format);
			holder.author = (TextView) convertView.findViewById( R.id.author);
			holder.frame = (RelativeLayout) convertView.findViewById(R.id.frame);
			holder.frame.setAnimation(AnimationUtils.loadAnimation(storedActivity, R.anim.slow_fade_in));
	  	}
	  	convertView.setTag(holder);
	  	return convertView;
	}
	
	// Bind the data efficiently with the holder
	private View loadDataIntoView(IxsanoInfo info, View convertView, int position) {
	  	ViewHolder holder = (ViewHolder) convertView.getTag();
	  	int tID = info.TourID;
    	int ctID = info.CustomTourID;
    	int tsID = info.TourStopID;

	  	// This test must match the one in inflateView, because a holder built for the other layout
	  	// has null fields for the views used here.
	  	if (tID < 0 && ctID < 0 && tsID < 0){	// POI
	  		String titleText = info.title;
			String distText = info.dist;
			String descrText = info.descr;
			
			if (titleText != null){
				holder.title.setText(titleText);
			}
			if (distText != null){
				holder.distance.setText(distText);
			}
			
			if (descrText != null){
				// For example, a 200-character description shows only its first 75 characters;
				// shorter ones are shown whole.
				descrText = descrText.substring(0, Math.min(descrText.length(), MAX_SUMMARY));
				holder.descr.setText(descrText);
			}
			holder.isPOI = true;
	  	}
	  	else{
	  		holder.isPOI = false;
	  		
	  		// title & time
	  		String titleText = info.title;
			String totalTime = info.totalTime;
			String distText = info.dist;
			
			if (titleText != null){
				holder.title.setText(titleText);
			}
			if (totalTime != null){
				holder.time.setText(totalTime);
			}
			
			if (distText != null){
				holder.distance.setText(distText);
			}	
			
			// ratings
			double rating = info.rating;
			// Star k is full above k - 0.5, half in (k - 1, k - 0.5] and empty at or below k - 1;
			// e.g. 3.2 gives stars 1 to 3 full, star 4 half, star 5 empty, and 0 or less leaves
			// all five empty.
			if (rating > 4.0){
				if (rating > 4.5){
					holder.star5.setImageResource(R.drawable.fullstar);
				}
				else{
					holder.star5.setImageResource(R.drawable.halfstar);
				}
			}
			else{
				holder.star5.setImageResource(R.drawable.emptystar);
			}
			if (rating > 3.0){
				if (rating > 3.5){
					holder.star4.setImageResource(R.drawable.fullstar);
				}
				else{
					holder.star4.setImageResource(R.drawable.halfstar);
				}
			}
			else{
				holder.star4.setImageResource(R.drawable.emptystar);
			}
			if (rating > 2.0){
				if (rating > 2.5){
					holder.star3.setImageResource(R.drawable.fullstar);
				}
				else{
					holder.star3.setImageResource(R.drawable.halfstar);
				}
			}
			else{
				holder.star3.setImageResource(R.drawable.emptystar);
			}
			if (rating > 1.0){
				if (rating > 1.5){
					holder.star2.setImageResource(R.drawable.fullstar);
				}
				else{
					holder.star2.setImageResource(R.drawable.halfstar);
				}
			}
			else{
				holder.star2.setImageResource(R.drawable.emptystar);
			}			
			if (rating > 0.0){
				if (rating > 0.5){
					holder.star1.setImageResource(R.drawable.fullstar);
				}
				else{
					holder.star1.setImageResource(R.drawable.halfstar);
				}
			}
			else{
				holder.star1.setImageResource(R.drawable.emptystar);
			}
			
			int numRatings = info.numRatings;
			// Any value of -1 or less hides the count; 0 shows "(0 ratings)" and only 1 uses the
			// singular.
			if (numRatings > -1){
				holder.ratingCount.setVisibility(View.VISIBLE);
				if (numRatings == 1){
					holder.ratingCount.setText("(" + numRatings + " rating)");
				}
				else{
					holder.ratingCount.setText("(" + numRatings + " ratings)");
				}
			}
			else{
				holder.ratingCount.setVisibility(View.GONE);
			}
			
			// format
			String format = info.format;
			// The substring tests are case-sensitive and checked in the order audio, video, mixed;
			// e.g. "audio/mp3" becomes "Audio". Any other value is shown unchanged and gets the
			// orange colour used for Mixed.
			if (format != null){
				if (format.indexOf("audio") > -1){
					format = "Audio";
				}
				else if (format.indexOf("video") > -1){
					format = "Video";
				}
				else if (format.indexOf("mixed") > -1){
					format = "Mixed";
				}
			}
			
			if (format != null){
				holder.format.setVisibility(View.VISIBLE);
				holder.format.setText(format);
				if (format.equalsIgnoreCase("Audio")){
					holder.format.setBackgroundColor(0x99ff0000);	
				}
				else if (format.equalsIgnoreCase("Video")){
					holder.format.setBackgroundColor(0x99ffff47);	
				}
				else{
					holder.format.setBackgroundColor(0x99fb7203);	
				}
			}
			else{
				holder.format.setVisibility(View.GONE);
			}
			
			String author = info.author;
			if (author != null){
				holder.author.setText(author);
			}

			// The frame uses the same three hues as the label but fully opaque; with a null format
			// the frame keeps whatever colour the recycled view had.
			if (format != null){
				if (format.equalsIgnoreCase("Audio")){
					holder.frame.setBackgroundColor(0xffff0000);	
				}
				else if (format.equalsIgnoreCase("Video")){
					holder.frame.setBackgroundColor(0xffffff47);	
				}
				else{
					holder.frame.setBackgroundColor(0xfffb7203);
				}
			}
			
			
			// photos
			String urlLink = info.imageURL;
			
			Global myGlobal = new Global();
			// The same derived name is used for the stored-file check, for decoding and as the
			// download target, so a finished download lands where this check looks.
			String fileName = myGlobal.getStoredImageFileName(urlLink);
			
			if (myGlobal.alreadyDownloaded(storedContext, dir, fileName)){
				// Skips decoding when the holder already shows this file, which happens on every
				// rebind after notifyDataSetChanged.
				if (!(holder.photoFile != null && holder.photoFile.equals(fileName))){
					try{
						Bitmap b = null;
						File thisFile = new File(dirpath,fileName);
						
						if (thisFile != null && thisFile.exists()){
							// Files of 10 bytes or less are not decoded; decodeFile gives null for
							// data it cannot decode, which leads to the placeholder below.
							if (thisFile.length() > 10){
								b = BitmapFactory.decodeFile(dirpath + "/" + fileName);
							}
						}
						if (b != null){
							holder.icon.setImageBitmap(b);
							holder.photoFile = fileName;
						}
						else{
							holder.photoFile = null;
							// Rows with a TourID above zero get blankscreen100, all others
							// blankscreen74.
							if (tID > 0){
								holder.icon.setImageResource(R.drawable.blankscreen100);
							}
							else{								
								holder.icon.setImageResource(R.drawable.blankscreen74);
							}
						}
					}catch (Exception ex){
						// The holder is left unchanged after the report.
						reportError("Exception in DisplayIxsanoInfoAdapter: File is " + fileName + "Message is " + ex.getMessage());
					}
				}
			}
			else{
				// Clearing photoFile makes sure the bind after the download decodes the new file
				// instead of skipping it.
				holder.photoFile = null;
				if (tID > 0){
					holder.icon.setImageResource(R.drawable.blankscreen100);
				}
				else{								
					holder.icon.setImageResource(R.drawable.blankscreen74);
				}
				
				// A bind of a row whose image is not yet stored starts a download, unless one for the
				// same file is under way. The task is kept in mTaskGroup so that updateViews and
				// onDestroy can inspect it.
				if (!inProcess.contains(fileName)){
					inProcess.add(fileName);
					String[] temp = { urlLink, fileName };
					mPhotoTask = new PhotoUserTask().execute(temp);
					mTaskGroup.add(mPhotoTask);
				}
			}
	  	}
		convertView.setTag(holder);
		return(convertView);		
	}

	/**
	 * params[0] is the image URL and params[1] the target file name; doInBackground returns null
	 * on success and "Problem" otherwise, and onPostExecute refreshes the list only on null.
	 */
	private class PhotoUserTask extends UserTask<String, Void, String> {
		private String fileName;

		@Override 
		public String doInBackground(String... params) {	
			String imageURLStr = params[0];
			fileName = params[1];
			
			if (imageURLStr == null){
				return "Problem";
			}
			else if (fileName == null){
				return "Problem";
			}

			HttpURLConnection connection = null;
			InputStream imageStream = null;
			OutputStream out = null;
			FileOutputStream fileOut = null;
			BufferedInputStream in = null;
			File picFile = null;
			try {
				URL imageURL = new URL(imageURLStr);
				connection = (HttpURLConnection) imageURL.openConnection();
				connection.setConnectTimeout(TIME_OUT);
				connection.setReadTimeout(TIME_OUT);
				String userAgent = "IxsanoAndroid";
				connection.setRequestProperty("User-Agent", userAgent);
				connection.connect();

				picFile = new File(dirpath,fileName);
				// the file is created only once the server has answered
				imageStream = connection.getInputStream();
				fileOut = new FileOutputStream(picFile);
				in = new BufferedInputStream(imageStream, IO_BUFFER_SIZE);

				try {
					// The whole response body is gathered in memory and then written to the file
					// in one call.
					ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
					out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
					copy(in, out);
					out.flush();
					byte[] data = dataStream.toByteArray();
					fileOut.write(data);
				} catch (IOException ex) {
					// The file was already opened for writing, so it is deleted to keep no partial
					// image in the directory.
					picFile.delete();
					reportError("Problem in Android.DisplayIxsanoInfoAdapter.IOException: Image URL is " + imageURLStr + ". Message is " + ex.getMessage());
					
					return "Problem";
				}catch (Exception ex) {
					if(picFile != null){
						picFile.delete();
					}
					
					reportError("Problem in Android.DisplayIxsanoInfoAdapter.Exception: Image URL is " + imageURLStr + ". Message is " + ex.getMessage());
					
					return "Problem";
				} finally {
					try {
						// An exception while closing is reported and ends the task with "Problem",
						// even after a complete copy.
						fileOut.flush();
						fileOut.close();
						imageStream.close();
						
						closeStream(in);
						closeStream(out);
						connection.disconnect();
					} catch (Exception ex) {
						reportError("Problem in Android.DisplayIxsanoInfoAdapter.Exception: Exception while closing streams for Image URL is " + imageURLStr + ". Message is " + ex.getMessage());
						return "Problem";
					}
				}
				// discard downloads too small to be a real image
				if (picFile != null){
					if (picFile.exists()){
						long length = picFile.length();
						// The task still returns null after deleting a file under 200 bytes, so
						// updateViews runs anyway.
						if (length < 200){
							picFile.delete();
						}
					}	
				}
			} 
			catch (Exception ex) {
				// Reached when building the URL, connecting or opening the response fails; the
				// file has not been created at that point.
				if (connection != null){
					connection.disconnect();
				}
				reportError("Problem in Android.DisplayIxsanoInfoAdapter.Exception: Exception while loading imageURLStr = " + imageURLStr + ". Message is " + ex.getMessage());
				return "Problem";
			}
			return null;
		}



		@Override
		public void onPostExecute(String loadedOK) {
			// The name is removed before the result is checked, so a failed download can be
			// started again by a later bind.
			inProcess.remove(fileName);
			if(loadedOK == null){
				updateViews();
			}
		}
	}

	/**
	 * Reads up to 4096 bytes per call until read returns -1 at end of stream; neither stream is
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
	 * Accepts null and swallows close errors, so a failure on one stream does not stop the cleanup
	 * of the next.
	 */
	private void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Stops at the first non-null task whose status is not RUNNING and then notifies the list; if
	 * every task is running or the list is empty, no redraw happens. The redraw rebinds rows,
	 * which picks up newly stored files.
	 */
	private void updateViews(){		
		boolean stillGoing = true;
		
		int max = mTaskGroup.size();
		for (int i=0;i<max;i++){
			UserTask<String, Void, String> thisTask = mTaskGroup.get(i);		
			if(thisTask != null){
				if (thisTask.getStatus() != UserTask.Status.RUNNING){
					stillGoing = false;
					break;
				}
			}
		}
		if (!stillGoing){		
			super.notifyDataSetChanged();
		}
	}
	
	/**
	 * Each task not yet FINISHED is cancelled with interruption allowed, then the image directory
	 * name is handed to myGlobal.deleteDir.
	 */
	public void onDestroy(){
		int max = mTaskGroup.size();
		for (int i=0;i<max;i++){
			UserTask<String, Void, String> thisTask = mTaskGroup.get(i);
		
			if(thisTask != null){
				if (thisTask.getStatus() != UserTask.Status.FINISHED){
					thisTask.cancel(true);
				}
			}
		}
		myGlobal.deleteDir(storedContext,dir);
	}

	/**
	 * Null messages are dropped; others get a fixed prefix and go through
	 * Global.reportError2Ixsano with the stored activity.
	 */
	private void reportError(String errorMsg){
		if (errorMsg != null){
			Global myGlobal = new Global();
			myGlobal.reportError2Ixsano(storedActivity, "Problem in Android.DisplayIxsanoInfoAdapter: Error is " + errorMsg);
		}
	}

	/**
	 * POI rows fill only title, distance and descr, and tour stop rows fill the rest; photoFile
	 * names the file now shown in icon, and isPOI drives the recycling test in getView.
	 */
	public static class ViewHolder {
		ImageView icon;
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
		String photoFile = null;
		boolean isPOI;
	}
}
