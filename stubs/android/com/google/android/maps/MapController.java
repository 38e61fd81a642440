// Stand-in for the Google Maps add-on's MapController: moves and zooms its MapView.
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Only stores the point; the add-on's controller also redraws the map.
	 */
	public void setCenter(GeoPoint point) {
		mapView.center = point;
	}

	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		return mapView.zoom;
	}

	/** Zooms in as far as the map still shows both spans. */
	public void zoomToSpan(int latSpanE6, int lngSpanE6) {
		int level = MapView.MIN_ZOOM;
		while (level < MapView.MAX_ZOOM && MapView.latSpan(level + 1) >= latSpanE6
				&& MapView.lngSpan(level + 1) >= lngSpanE6) level++;
		mapView.zoom = level;
	}
}
