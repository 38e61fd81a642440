/*
 * Holds an image URL, a title and a selected flag for one gallery entry.
 */
package com.ixsano;

public class MyGalleryItem {
	
	String imageURL = null;
	String title = null;
	boolean isSelected = false;
	
	public MyGalleryItem(String URL, String title, boolean selected) {
		imageURL = URL;
		this.title  = title;
		isSelected = selected;
	}
	
}
