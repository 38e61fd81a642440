/*
 * Covers how the app obtains a location. When nothing is stored, the tours list shows a consent
 * dialog, and each of its three buttons leads somewhere different. A stored consent sends
 * RandomizeTS straight to the splash. The GetLatLngFromMap picker is tested both when no fix came
 * in time and when the user picks a centre and presses Go. Helpers open the asking list, tap
 * dialog buttons, read the next activity started from the application, and wait for the picker's
 * map.
 */
package com.ixsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LocationTest extends PhoneTests {

	/** Opens the tours list with no stored location: it asks for consent. */
	private static AlertDialog askingList() {
		// displayType 1 and pageNum 1 choose the list shown. The dialog is read as the latest
		// alert Robolectric saw, so it must be the one this setup just raised.
		Intent intent = new Intent(Phone.app(), TourStops.class).putExtra("com.ixsano.tourstops.displayType", 1)
				.putExtra("com.ixsano.tourstops.pageNum", 1);
		Robolectric.buildActivity(TourStops.class, intent).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ixsano would like to use your current location", shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	/** Taps a button of the dialog; the dialog hands the tap on through the main looper. */
	private static void tap(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// 50 ms is enough for that hand-off, and callers assert right after tap returns.
		Phone.pass(Duration.ofMillis(50));
	}

	private static Intent started() {
		// This reads from the application's shadow because askingList keeps no reference to the
		// list activity that raised the dialog.
		return shadowOf(Phone.app()).getNextStartedActivity();
	}

	@Test
	public void alwaysAllowStoresConsentThenTheFixReopensTheList() {
		// Being logged in gives the consent an account to go to, so SavePrefs is sent once and
		// alice's row gets cl set to always.
		Phone.logIn("alice", 1);
		tap(askingList(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("always", Phone.prefs().getString("CurrLocAccess", null));
		assertTrue(Phone.waitFor(() -> Phone.server.received("/app/SavePrefs").size() == 1));
		assertEquals("always", Phone.server.received("/app/SavePrefs").get(0).get("cl"));
		assertEquals("always", Phone.server.data.find("accounts", "nickname", "alice").get("cl"));

		// After consent the list hands over to the splash. Building the splash from that intent
		// keeps its extras, so once a fix comes it reopens TourStops with displayType 1.
		Intent splashIntent = started();
		assertEquals(Ixsano.class.getName(), splashIntent.getComponent().getClassName());
		Ixsano splash = Robolectric.buildActivity(Ixsano.class, splashIntent).setup().get();
		Phone.fix(42.3566, -71.0620);
		Phone.pass(Duration.ofSeconds(6));
		Intent list = NearbyTest.awaitStarted(splash);
		assertEquals(TourStops.class.getName(), list.getComponent().getClassName());
		assertEquals(1, list.getIntExtra("com.ixsano.tourstops.displayType", -1));
		assertEquals(42356600, Phone.prefs().getInt("Lat", 0));
	}

	@Test
	public void dontAllowOpensTheMapAndOkTheSplash() {
		// Don't Allow opens the map picker and passes on the list's name and display type, so the
		// picker can return to the same list.
		tap(askingList(), AlertDialog.BUTTON_NEGATIVE);
		Intent map = started();
		assertEquals(GetLatLngFromMap.class.getName(), map.getComponent().getClassName());
		assertEquals("TourStops", map.getStringExtra("NextActivity"));
		assertEquals(1, map.getIntExtra("DisplayType", -1));

		// A second asking list is opened because the first dialog is gone. OK goes to the splash
		// but stores no consent: CurrLocAccess is left unset or check, and no SavePrefs is sent.
		tap(askingList(), AlertDialog.BUTTON_POSITIVE);
		Intent splash = started();
		assertEquals(Ixsano.class.getName(), splash.getComponent().getClassName());
		assertEquals("TourStops", splash.getStringExtra("NextActivity"));
		assertEquals("check", Phone.prefs().getString("CurrLocAccess", "check"));
		assertTrue(Phone.server.received("/app/SavePrefs").isEmpty());
	}

	@Test
	public void withConsentStoredTheAskingScreenMakesWayForTheSplash() {
		Phone.prefs().edit().putString("CurrLocAccess", "always").commit();
		// When consent is already stored, RandomizeTS starts the splash at once, names itself as
		// NextActivity, and finishes.
		RandomizeTS random = Robolectric.buildActivity(RandomizeTS.class).setup().get();
		Intent splash = shadowOf(random).getNextStartedActivity();
		assertEquals(Ixsano.class.getName(), splash.getComponent().getClassName());
		assertEquals("RandomizeTS", splash.getStringExtra("NextActivity"));
		assertTrue(random.isFinishing());
	}

	/** Waits for the map picker to put its map up, and gives it. */
	private static MapView map(GetLatLngFromMap picker) {
		FrameLayout frame = (FrameLayout) picker.findViewById(R.id.frame);
		// The picker adds its MapView to the frame later, so this waits for a child before casting
		// it.
		Phone.waitFor(() -> frame.getChildCount() > 0);
		return (MapView) frame.getChildAt(0);
	}

	@Test
	public void noFixInTimeOpensTheWholeMapAndCancelGoesOn() {
		Ixsano splash = Robolectric.buildActivity(Ixsano.class).setup().get();
		// The splash gets 300 ms of real time to settle before 63 seconds of phone time pass with
		// no fix.
		Phone.settle(Duration.ofMillis(300));
		Phone.pass(Duration.ofSeconds(63));
		Intent intent = NearbyTest.awaitStarted(splash);
		assertEquals(GetLatLngFromMap.class.getName(), intent.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		GetLatLngFromMap picker = Robolectric.buildActivity(GetLatLngFromMap.class, intent).setup().get();
		MapView view = map(picker);
		TextView error = (TextView) picker.findViewById(R.id.map_error);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(picker.getString(R.string.location_not_found), error.getText().toString());
		// With no fix the map sits at latitude 0 and zoom level 1 with no overlay for the user,
		// and location_not_found is shown.
		assertEquals(0, view.getMapCenter().getLatitudeE6());
		assertEquals(1, view.getZoomLevel());
		assertTrue(view.getOverlays().isEmpty());

		picker.findViewById(R.id.cancel_button).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Explore.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
		// Cancel still moves on to Explore, and it writes Lat as -99999999.
		assertEquals(-99999999, Phone.prefs().getInt("Lat", 0));
	}

	@Test
	public void goStoresTheMapCentreAndOpensTheNextScreen() {
		Phone.locate(42.3566, -71.0620);
		Intent intent = new Intent(Phone.app(), GetLatLngFromMap.class).putExtra("NextActivity", "TourStops").putExtra("DisplayType", 2);
		GetLatLngFromMap picker = Robolectric.buildActivity(GetLatLngFromMap.class, intent).setup().get();
		MapView view = map(picker);
		// A located phone opens the picker centred on that place at zoom 15, with one overlay and
		// the crosshair shown. Coordinates are in millionths, so -71.0620 reads -71062000.
		assertEquals(42356600, view.getMapCenter().getLatitudeE6());
		assertEquals(-71062000, view.getMapCenter().getLongitudeE6());
		assertEquals(15, view.getZoomLevel());
		assertEquals(1, view.getOverlays().size());
		assertEquals(View.VISIBLE, picker.findViewById(R.id.crosshair).getVisibility());

		// the user moves the map to Faneuil Hall
		view.getController().setCenter(new GeoPoint(42360000, -71056800));
		// Go stores the centre now shown, 42360000 and -71056800, rather than the first fix. It
		// sets FromMap true and FromGPS false, and hands DisplayType 2 on to TourStops as its
		// displayType extra.
		picker.findViewById(R.id.go).performClick();
		assertEquals(42360000, Phone.prefs().getInt("Lat", 0));
		assertEquals(-71056800, Phone.prefs().getInt("Lng", 0));
		assertTrue(Phone.prefs().getBoolean("FromMap", false));
		assertFalse(Phone.prefs().getBoolean("FromGPS", true));
		Intent list = shadowOf(picker).getNextStartedActivity();
		assertEquals(TourStops.class.getName(), list.getComponent().getClassName());
		assertEquals(2, list.getIntExtra("com.ixsano.tourstops.displayType", -1));
		assertTrue(picker.isFinishing());
	}
}
