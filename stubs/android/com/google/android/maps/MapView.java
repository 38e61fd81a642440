// Stand-in for the Google Maps add-on's MapView (the map renderer and its tile service can't be had here):
// a plain view that keeps the centre, zoom, spans and overlays that the code sets, and draws no map.
package com.google.android.maps;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = MIN_ZOOM;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	public MapView(Context context, String apiKey) {
		super(context);
	}

	static int lngSpan(int level) {
		return (int) (360000000L >> (level - 1));
	}

	static int latSpan(int level) {
		return lngSpan(level) / 2;
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public int getLatitudeSpan() {
		return latSpan(zoom);
	}

	public int getLongitudeSpan() {
		return lngSpan(zoom);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/**
	 * Ignored here, unlike the add-on, which switches to satellite tiles.
	 */
	public void setSatellite(boolean on) {
	}

	/**
	 * Ignored; the add-on's view would show its zoom buttons.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}
}
