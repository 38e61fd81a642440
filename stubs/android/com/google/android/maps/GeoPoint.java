// Stand-in for the Google Maps add-on's GeoPoint: a point in integer microdegrees.
package com.google.android.maps;

public class GeoPoint {

	private final int latE6;
	private final int lngE6;

	public GeoPoint(int latE6, int lngE6) {
		this.latE6 = latE6;
		this.lngE6 = lngE6;
	}

	public int getLatitudeE6() {
		return latE6;
	}

	public int getLongitudeE6() {
		return lngE6;
	}
}
