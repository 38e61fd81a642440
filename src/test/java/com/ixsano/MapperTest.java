/*
 * Tests the Mapper screen opened from tour and stop pages, and also from Mapper.show with raw
 * custom-tour JSON. Every test starts with the phone located at 42.3566, -71.0620. Checks cover
 * the number of overlays, where the map is centred, the directions URL built from the points in
 * order, a location toggle that must survive a rebuild from saved state, and the compass driven by
 * an orientation sensor.
 */
package com.ixsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The map of a page: its points, the user's location, directions and the compass. */
public class MapperTest extends PhoneTests {

	@Before
	public void setUp() throws Exception {
		// The user's location counts as one of the overlays and is the start of the directions, so
		// every count and URL below depends on this fix.
		Phone.locate(42.3566, -71.0620);
	}

	private static Activity map(Activity page) {
		PagesTest.click(page, R.id.map_button);
		// The map button must lead to a Mapper, and that Mapper is what the tests go on with.
		Activity map = Phone.next(page);
		assertEquals(Mapper.class, map.getClass());
		return map;
	}

	private static MapView mapView(Activity map) {
		// This takes the frame's first child, so it assumes the map has already been added.
		return (MapView) ((FrameLayout) map.findViewById(R.id.frame)).getChildAt(0);
	}

	@Test
	public void tourMapPlotsEveryStopAndGivesDirectionsInOrder() {
		Activity map = map(PagesTest.open(Tour.class, -1, -1, 1));
		assertEquals("Map", Phone.text(map, R.id.header_label));
		assertEquals("Tour", Phone.text(map, R.id.header_left_button));
		// eight stops and the user
		assertEquals(9, mapView(map).getOverlays().size());
		GeoPoint center = mapView(map).getMapCenter();
		// The centre is the midpoint of 42356600, the user, and 42366300, which gives 42361450.
		// For longitude, (-71062000 - 71053700) / 2 gives -71057850. A delta of 2 allows for
		// rounding.
		assertEquals((42356600 + 42366300) / 2, center.getLatitudeE6(), 2);
		assertEquals((-71062000 - 71053700) / 2, center.getLongitudeE6(), 2);
		PagesTest.click(map, R.id.dirbutton);
		Intent directions = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// Legs are joined by +to:, so the first piece holds saddr and daddr and each further stop
		// adds one piece, giving 8 pieces for eight stops.
		String[] legs = directions.getDataString().split("\\+to:");
		// from the user to the first stop, then the others in the tour's order
		assertEquals(8, legs.length);
		assertTrue(legs[0], legs[0].matches("http://maps.google.com/maps\\?f=d&saddr=42\\.356[0-9]*,-71\\.06[0-9]*&daddr=42\\.356[0-9]*,-71\\.06[0-9]*"));
		assertTrue(legs[1], legs[1].startsWith("42.3574"));
		assertTrue(legs[7], legs[7].startsWith("42.366"));
	}

	@Test
	public void stopMapTogglesMyLocationAndTurnsTheCompass() {
		SensorManager sensors = (SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE);
		// An orientation sensor is registered with the shadow sensor manager before the map opens,
		// so the map can find it and turn the compass.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		Activity map = map(PagesTest.open(TourStop.class, 9, -1, -1));
		// A stop map holds two overlays, and Hide Me shows that the user's location is currently
		// on.
		assertEquals(2, mapView(map).getOverlays().size());
		assertEquals("Hide Me", Phone.text(map, R.id.locbutton));
		assertEquals((42356600 + 42366300) / 2, mapView(map).getMapCenter().getLatitudeE6(), 2);
		PagesTest.click(map, R.id.locbutton);
		assertEquals("Show Me", Phone.text(map, R.id.locbutton));
		// Hiding the user recentres the map on the stop alone at 42366300. Showing the user again
		// restores the midpoint.
		assertEquals(42366300, mapView(map).getMapCenter().getLatitudeE6(), 1);
		PagesTest.click(map, R.id.locbutton);
		assertEquals((42356600 + 42366300) / 2, mapView(map).getMapCenter().getLatitudeE6(), 2);

		View compass = map.findViewById(R.id.compass);
		assertEquals(View.VISIBLE, compass.getVisibility());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 90, 0, 0 }).build());
		// The compass keeps its drawn angle in a private field, which is read by reflection. An
		// azimuth of 90 is stored as it is.
		assertEquals(90f, (Float) ReflectionHelpers.getField(compass, "angle"), 0f);
		// turns of two degrees or less are not redrawn
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 91.5f, 0, 0 }).build());
		assertEquals(90f, (Float) ReflectionHelpers.getField(compass, "angle"), 0f);
		// performClick returns true only when a click listener ran, and that listener must open
		// CompassCal.
		assertTrue(compass.performClick());
		Activity calibration = Phone.next(map);
		assertEquals(CompassCal.class, calibration.getClass());
		assertEquals("Calibration", Phone.text(calibration, R.id.header_label));
	}

	/** Opens the map of a custom tour whose page JSON holds these Results rows. */
	private static Activity map(String rows) {
		// A bare Activity stands as the page that calls Mapper.show, and Phone.next gives the
		// Mapper it started.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The rows are wrapped as the Results of custom tour 7, in the shape the map parses.
		Mapper.show(host, -1, 7, -1, "Custom Tour", "{\"CustomTourID\":7,\"Results\":[" + rows + "]}");
		return Phone.next(host);
	}

	@Test
	public void aTourOfMoreThanTwentyStopsPlotsThemAllWithDirections() {
		StringBuilder rows = new StringBuilder();
		// This makes 21 rows with latitudes from 42.3610 to 42.3630 and titles Stop 0 to Stop 20,
		// so the map must handle more than twenty points.
		for (int i = 0; i < 21; i++)
			rows.append(i > 0 ? "," : "").append("{\"Lat\":42.36" + (10 + i) + ",\"Lng\":-71.06,\"Title\":\"Stop " + i + "\"}");
		Activity map = map(rows.toString());
		// 22 overlays are the 21 stops plus the user. The directions split into 21 pieces: the
		// first leg from the user, then one for each of the other 20 stops.
		assertEquals(22, mapView(map).getOverlays().size());
		PagesTest.click(map, R.id.dirbutton);
		assertEquals(21, shadowOf(map).getNextStartedActivity().getDataString().split("\\+to:").length);
	}

	@Test
	public void aStopWithoutItsPlaceLeavesNoDirections() {
		// The second row has no Lng. Only two overlays result, and the directions button is GONE.
		Activity map = map("{\"Lat\":42.361,\"Lng\":-71.06},{\"Lat\":42.362}");
		assertEquals(2, mapView(map).getOverlays().size());
		assertEquals(View.GONE, map.findViewById(R.id.dirbutton).getVisibility());
	}

	@Test
	public void myLocationComesBackAfterARotationWithItHidden() {
		Activity page = PagesTest.open(TourStop.class, 9, -1, -1);
		PagesTest.click(page, R.id.map_button);
		Intent intent = shadowOf(page).getNextStartedActivity();
		// The map is built straight from the page's intent, so it can be rebuilt from the same
		// intent with the saved Bundle, as happens after a rotation.
		ActivityController<Mapper> before = Robolectric.buildActivity(Mapper.class, intent).setup();
		PagesTest.click(before.get(), R.id.locbutton);
		Bundle state = new Bundle();
		before.pause().saveInstanceState(state).stop().destroy();
		Activity map = Robolectric.buildActivity(Mapper.class, intent).setup(state).get();
		// After the rebuild there are still two overlays, and a single click brings back Hide Me
		// and the midpoint, which shows the hidden state was restored.
		assertEquals(2, mapView(map).getOverlays().size());
		PagesTest.click(map, R.id.locbutton);
		assertEquals("Hide Me", Phone.text(map, R.id.locbutton));
		assertEquals((42356600 + 42366300) / 2, mapView(map).getMapCenter().getLatitudeE6(), 2);
	}
}
