// Stand-in for the Google Maps add-on's OverlayItem: a point with a title and a snippet.
package com.google.android.maps;

public class OverlayItem {

	private final GeoPoint point;
	private final String snippet;

	/**
	 * Drops the title, which the add-on keeps.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.snippet = snippet;
	}

	public String getSnippet() {
		return snippet;
	}
}
