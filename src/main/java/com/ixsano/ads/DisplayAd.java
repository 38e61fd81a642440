package com.ixsano.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class DisplayAd {

	//Public class items
	public Bitmap image;
	
	//Package-private class items
	Context storedContext = null;	
	
	String type = null;
	int adID = 0;
	String imageURL = null;
	int pageLocation = 0;
	int adOrder = 0;
	int picWidth = 0;
	int picHeight = 0;
	boolean imageDownloaded = false;
	String headline = null;
	String line1 = null;
	String line2 = null;
	String displayURL = null;
	String destinationURL = null;
	int bizPage = 0;
	
	/**
	 * This builds and returns a new ad rather than filling this one. It returns null when an image
	 * URL is set but the image can't be fetched or decoded. It blocks on the network.
	 */
	public DisplayAd createAd(Context c, String type, int adID, String imageURL, int pageLocation, int adOrder, int picwidth, int picheight, 
			String headline, String line1, String line2, String displayURL, String destURL, int bizPage) {
		DisplayAd ad = new DisplayAd();
		ad.storedContext = c;
		ad.type = type;
		ad.adID = adID;
		ad.imageURL = imageURL;
		ad.pageLocation = pageLocation;
		ad.adOrder = adOrder;
		ad.picWidth = picwidth;
		ad.picHeight = picheight;
		ad.headline = headline;
		ad.line1 = line1;
		ad.line2 = line2;
		ad.displayURL = displayURL;
		ad.destinationURL = destURL;
		ad.bizPage = bizPage;
		
		//If we have an imageURL, then try to fetch an image
		if (ad.hasImage()) {
			//New image
			Bitmap img = ad.getImage();
			if (img == null) {
				//There was a problem fetching the image
				return null;
			}
		}
		
		//If we get here, then either there was no image to fetch or we have fetched an image to keep
		return ad;
	}

	public int getHeight() {
		int height = 0;
		// The type must not be null. Text ads add fixed line heights, so a headline plus line1
		// gives 20 + 18 = 38.
		if (this.type.equals("Image")) {
			height = getImageHeight();
		} else {
			//This is a text ad, so add the height for each line that exists
			if (this.headline != null)
				height += 20;
			
			if (this.line1 != null)
				height += 18;
			
			if (this.line2 != null)
				height += 18;
			
			if (this.displayURL != null)
				height += 18;
		}
		
		return height;
	}
	
	public boolean hasImage() {
		return this.imageURL != null;
	}

	public Bitmap getImage() {
		// The bitmap is fetched once and reused on later calls.
		if ((this.image == null) && (imageURL != null)) {
			//Fetch the image from URL
			this.image = fetchImage(this.imageURL, true);
		}
		return image;
	}
	
	private static Bitmap fetchImage(String imageURL, boolean useCaches) {
		Bitmap image = null;
        if (null != imageURL) {
        	InputStream is = null;
        try {
             URL aURL = new URL(imageURL);
             URLConnection conn = aURL.openConnection();
             // Zero means wait indefinitely for the connection and for the data.
             conn.setConnectTimeout(0);
             conn.setReadTimeout(0);
             conn.setUseCaches(useCaches);
             conn.connect();
             is = conn.getInputStream();
             // This returns null if the data isn't a decodable image. An IOException also leaves
             // the result null.
             image = BitmapFactory.decodeStream(is);
        } catch(IOException ioe) {
        	
        } finally {
        	if (null != is) {
        		try {
					is.close();
				} catch (IOException e) {
				}
        	}
        }
        }
        return image;
	}
	
	public int getImageWidth() {
		// The declared size is used until a bitmap is loaded.
		return (this.image != null) ? this.image.getWidth() : this.picWidth;
	}

	public int getImageHeight() {
		return (this.image != null) ? this.image.getHeight() : this.picHeight;
	}

}
