/*
 * Robolectric tests for the nearby lists (TourStops), the Explore menu rows and the random-stop
 * screen RandomizeTS, run against the test server held in Phone.server. setUp fixes the phone's
 * location before any screen is built, so every list asks the server for the same place. Each test
 * opens a screen through the intents the app itself sends, then uses Phone.waitFor until the
 * server's answer is shown. It then checks both the drawn rows and the query parameters the server
 * recorded. stopsByDistance recomputes the server's own nearest-first order, so assertions about
 * which stop comes where need no fixed ids.
 */
package com.ixsano;

import static com.ixsano.AccountTest.hold;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import standin.IxsanoServer;

public class NearbyTest extends PhoneTests {

	@Before
	public void setUp() throws Exception {
		// Must run before any activity is built, because the lists send this location with their
		// first request. stopsByDistance repeats the same coordinates, so the two must change
		// together.
		Phone.locate(42.3566, -71.0620);
	}

	/** Waits for the activity to start another, and gives what it asked for. */
	static Intent awaitStarted(Activity from) {
		// A one-element array lets the lambda keep what it found. getNextStartedActivity removes
		// the intent from the queue, so a second call would not return it again.
		Intent[] found = new Intent[1];
		// If nothing is started before the wait ends, found[0] stays null and the caller gets
		// null.
		Phone.waitFor(() -> (found[0] = shadowOf(from).getNextStartedActivity()) != null);
		return found[0];
	}

	/** Opens the list of a kind (0 stops, 1 tours, 2 custom tours) and waits for the server's answer. */
	static TourStops list(int displayType, int page) {
		// setup() runs create, start and resume, so the request to the server is already on its
		// way when this returns.
		TourStops list = Robolectric.buildActivity(TourStops.class, intent(displayType, page)).setup().get();
		// The wait ends on either outcome: a message (empty or failed answer) or a visible list.
		// Callers must check which one they got.
		Phone.waitFor(() -> ((TextView) list.findViewById(R.id.message1)).length() > 0
				|| list.findViewById(R.id.list).getVisibility() == View.VISIBLE);
		return list;
	}

	/** What Explore and the other screens send to open a list. */
	private static Intent intent(int displayType, int page) {
		// These extra keys are the ones TourStops reads. Pages count from 1: page 1 is sent to the
		// server as cp=1.
		return new Intent(Phone.app(), TourStops.class).putExtra("com.ixsano.tourstops.displayType", displayType)
				.putExtra("com.ixsano.tourstops.pageNum", page);
	}

	/** Clicks the row of Explore that reads the label. */
	static void clickRow(Activity explore, String label) {
		// Every row with a matching text1 is clicked, and rows without a text1 are skipped. If no
		// row matches, nothing is clicked and only a later assertion fails.
		ViewGroup rows = (ViewGroup) explore.findViewById(R.id.main_list);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView text = (TextView) rows.getChildAt(i).findViewById(R.id.text1);
			if (text != null && text.getText().toString().equals(label)) text.performClick();
		}
	}

	@Test
	public void exploreRowOpensNearestStopsWithThumbnailsAndPages() {
		Explore explore = Robolectric.buildActivity(Explore.class).setup().get();
		clickRow(explore, "Tour Stops");
		// peek leaves the intent queued. The test then builds its own TourStops through list()
		// rather than launching this intent.
		Intent opened = shadowOf(explore).peekNextStartedActivity();
		assertEquals(0, opened.getIntExtra("com.ixsano.tourstops.displayType", -1));
		TourStops first = list(0, 1);
		// sp names the kind of list and cp the page. lat is the latitude in millionths of a
		// degree: 42.3566 × 1,000,000 = 42356600.
		Map<String, String> asked = Phone.server.received("/app/Explore").get(0);
		assertEquals("TourStops", asked.get("sp"));
		assertEquals("1", asked.get("cp"));
		assertEquals("42356600", asked.get("lat"));
		ListView rows = (ListView) first.findViewById(R.id.list);
		// Twenty rows here and five on page 2 mean 25 stops in all, split into pages of 20.
		assertEquals(20, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Park Street Church", Phone.text(row, R.id.title));
		// The nearest stop sits at the fixed location itself, so both its distance and its walking
		// time round to zero.
		assertEquals("0.0 mi", Phone.text(row, R.id.distance));
		assertEquals("0 min", Phone.text(row, R.id.time));
		assertEquals("(5 ratings)", Phone.text(row, R.id.ratingCount));
		assertEquals("Audio", Phone.text(row, R.id.format));
		assertEquals("carol", Phone.text(row, R.id.author));
		// rating 4.2: four full stars and a half
		assertEquals(R.drawable.halfstar, shadowOf(((ImageView) row.findViewById(R.id.star5)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.fullstar, shadowOf(((ImageView) row.findViewById(R.id.star4)).getDrawable()).getCreatedFromResId());
		// the thumbnail comes from the server, then replaces the placeholder
		assertTrue(Phone.waitFor(() -> new File(Phone.app().getDir("ts", Context.MODE_PRIVATE), "stop_audio.png").length() > 200));
		// Binding the row again makes it read the saved file. The 96-pixel width belongs to the
		// downloaded picture, not the placeholder.
		row = rows.getAdapter().getView(0, null, rows);
		assertEquals(96, ((ImageView) row.findViewById(R.id.tourstop_image)).getDrawable().getIntrinsicWidth());

		assertEquals(View.GONE, first.findViewById(R.id.menu_back).getVisibility());
		// Next does not reload in place: it finishes this screen and starts a new TourStops for
		// page 2.
		first.findViewById(R.id.menu_next).performClick();
		assertTrue(first.isFinishing());
		TourStops second = (TourStops) Phone.next(first);
		Phone.waitFor(() -> second.findViewById(R.id.list).getVisibility() == View.VISIBLE);
		// The second recorded request is the one for page 2.
		assertEquals("2", Phone.server.received("/app/Explore").get(1).get("cp"));
		rows = (ListView) second.findViewById(R.id.list);
		assertEquals(5, rows.getAdapter().getCount());
		assertEquals(View.VISIBLE, second.findViewById(R.id.menu_back).getVisibility());
		assertEquals(View.GONE, second.findViewById(R.id.menu_next).getVisibility());

		// Position 4 on page 2 is overall position 20 + 4 = 24 in nearest-first order. That is why
		// the expected id is stopsByDistance().get(24).
		rows.performItemClick(null, 4, 0);
		Intent stop = shadowOf(second).getNextStartedActivity();
		assertEquals(TourStop.class.getName(), stop.getComponent().getClassName());
		assertEquals("Tour Stops", stop.getStringExtra("com.ixsano.tourstop.backActivity"));
		assertEquals(stopsByDistance().get(24), String.valueOf(stop.getIntExtra("com.ixsano.tourstop.tsID", -1)));
	}

	@Test
	public void aStopWithoutFormatIsListedAndAPictureThatFailedIsAskedForAgain() {
		// Stop 2 is the nearest one, shown in row 0. Without a format field, its row must still
		// appear with the format label hidden.
		Phone.server.data.find("stops", "id", "2").remove("format");
		Phone.server.route("/stop_audio.png", r -> IxsanoServer.Answer.NOT_FOUND);
		ListView rows = (ListView) list(0, 1).findViewById(R.id.list);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Park Street Church", Phone.text(row, R.id.title));
		assertEquals(View.GONE, row.findViewById(R.id.format).getVisibility());
		// Letting the first, failing fetch finish keeps the request count stable before it is
		// read.
		Phone.settle(Duration.ofSeconds(1));
		int asked = Phone.server.received("/stop_audio.png").size();
		// Binding the row again must send a new request, so a failed download is not remembered as
		// done.
		rows.getAdapter().getView(0, null, rows);
		assertTrue(Phone.waitFor(() -> Phone.server.received("/stop_audio.png").size() > asked));
	}

	/** The stand-in's stop ids, nearest to the stored location first, by its own measure. */
	private static List<String> stopsByDistance() {
		// The table is copied so that sorting does not reorder the server's own data.
		List<Map<String, String>> stops = new ArrayList<>(Phone.server.data.table("stops"));
		// This uses the server's own miles() and the setUp coordinates, so the order matches what
		// the server returns. List.sort is stable, so ties keep table order.
		stops.sort(Comparator.comparingDouble(row -> IxsanoServer.miles(42.3566, -71.0620,
				Double.parseDouble(row.get("lat")), Double.parseDouble(row.get("lng")))));
		List<String> ids = new ArrayList<>();
		for (Map<String, String> row : stops) ids.add(row.get("id"));
		return ids;
	}

	@Test
	public void toursAndCustomToursOpenTheirPagesInTheLengthUnit() {
		// commit() writes at once, so the list built next reads km.
		Phone.prefs().edit().putString("LengthUnit", "km").commit();
		TourStops tours = list(1, 1);
		// lu carries the length unit to the server, which then gives distances in it.
		assertEquals("km", Phone.server.received("/app/Explore").get(0).get("lu"));
		ListView rows = (ListView) tours.findViewById(R.id.list);
		assertEquals(3, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(1, null, rows);
		assertTrue(Phone.text(row, R.id.distance).endsWith(" km"));
		// Three tours fit on one page, so no paging bar is shown.
		assertEquals(View.GONE, tours.findViewById(R.id.switcher_menu).getVisibility());
		rows.performItemClick(null, 0, 0);
		Intent tour = shadowOf(tours).getNextStartedActivity();
		assertEquals(Tour.class.getName(), tour.getComponent().getClassName());
		// A tour row opens Tour with its id in tID, and a custom tour row opens CustomTour with
		// ctID.
		assertEquals(1, tour.getIntExtra("com.ixsano.tourstop.tID", -1));

		TourStops custom = list(2, 1);
		rows = (ListView) custom.findViewById(R.id.list);
		rows.performItemClick(null, 0, 0);
		Intent customTour = shadowOf(custom).getNextStartedActivity();
		assertEquals(CustomTour.class.getName(), customTour.getComponent().getClassName());
		assertEquals(1, customTour.getIntExtra("com.ixsano.tourstop.ctID", -1));
	}

	@Test
	public void aListRestoredAfterTheAppWasKilledShowsItsPageAgain() {
		Intent intent = intent(1, 1);
		ActivityController<TourStops> first = Robolectric.buildActivity(TourStops.class, intent).setup();
		Phone.waitFor(() -> first.get().findViewById(R.id.list).getVisibility() == View.VISIBLE);
		Bundle state = new Bundle();
		// Saving the state and then fully destroying the screen imitates the system killing the
		// app in the background.
		first.pause().saveInstanceState(state).stop().destroy();
		// setup(state) hands the saved bundle to onCreate, as a restore after the kill would.
		TourStops again = Robolectric.buildActivity(TourStops.class, intent).setup(state).get();
		assertTrue(Phone.waitFor(() -> again.findViewById(R.id.list).getVisibility() == View.VISIBLE));
		assertEquals(3, ((ListView) again.findViewById(R.id.list)).getAdapter().getCount());
		// Only one request in total: the restored screen shows its page from the saved state
		// without asking the server again.
		assertEquals(1, Phone.server.received("/app/Explore").size());
	}

	@Test
	public void turningThePhoneWhileTheListLoadsShowsItWithItsPagesWhenItComes() {
		// hold() holds back the answer to /app/Explore until the latch is counted down, then sends
		// this body. A TotalCount of 25 with one result is more than one page, so the paging bar
		// must appear.
		CountDownLatch gate = hold("/app/Explore", "{\"NearbyTours\":{\"TotalCount\":25,\"Offset\":0,\"Results\":[{\"Title\":\"Late\","
				+ "\"Format\":\"audio\",\"TourID\":1,\"ImageURL\":\"http://www.tourapp.example/slide.png\"}]}}");
		Intent intent = intent(1, 1);
		ActivityController<TourStops> turned = Robolectric.buildActivity(TourStops.class, intent).setup();
		Configuration landscape = new Configuration(turned.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The orientation change goes to the same activity while its request is still waiting.
		turned.configurationChange(landscape);
		// a change that the screen does not handle itself makes a new one
		ActivityController<TourStops> recreated = Robolectric.buildActivity(TourStops.class, intent).setup();
		Configuration night = new Configuration(recreated.get().getResources().getConfiguration());
		night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
		recreated.configurationChange(night);
		Phone.settle(Duration.ofMillis(500)); // the turned screens are drawn before the answer comes
		// Releasing the answer only now makes it arrive after both screens were reconfigured.
		gate.countDown();
		for (TourStops list : new TourStops[] { turned.get(), recreated.get() }) {
			assertTrue(Phone.waitFor(() -> list.findViewById(R.id.list).getVisibility() == View.VISIBLE));
			assertEquals("Late", Phone.text(((ListView) list.findViewById(R.id.list)).getAdapter().getView(0, null, null), R.id.title));
			// the paging bar, with its link to the next page
			assertEquals(View.VISIBLE, list.findViewById(R.id.switcher_menu).getVisibility());
			assertEquals(View.VISIBLE, list.findViewById(R.id.menu_next).getVisibility());
		}
	}

	@Test
	public void searchWordsFilterTheListAndNoMatchSaysSo() {
		// The search words come from the stored preference, not from the intent.
		Phone.prefs().edit().putString("Search", "church").commit();
		TourStops list = list(0, 1);
		assertEquals("church", Phone.server.received("/app/Explore").get(0).get("search"));
		assertEquals("church", ((TextView) list.findViewById(R.id.search_box)).getText().toString());
		assertEquals(3, ((ListView) list.findViewById(R.id.list)).getAdapter().getCount());
		// Tapping the search box opens GetSearch, whose NextActivity extra names the list to
		// return to.
		list.findViewById(R.id.search_box).performClick();
		Intent search = shadowOf(list).getNextStartedActivity();
		assertEquals(GetSearch.class.getName(), search.getComponent().getClassName());
		assertEquals("TourStops", search.getStringExtra("NextActivity"));

		Phone.prefs().edit().putString("Search", "zeppelin").commit();
		TourStops none = list(0, 1);
		// The messages are read from the window's decor view. For a search with no match, the list
		// is hidden and these two lines are shown instead.
		assertEquals("No matching tour stops.", Phone.text(none.getWindow().getDecorView(), R.id.message1));
		assertEquals("Try again.", Phone.text(none.getWindow().getDecorView(), R.id.message2));
		assertEquals(View.GONE, none.findViewById(R.id.list).getVisibility());
	}

	@Test
	public void shakeRowAndShakingOpenOneOfTheNearestStops() {
		// The accelerometer must be registered before Explore is built, so that Explore finds a
		// sensor to listen to.
		SensorManager sensors = (SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowSensors.addSensor(accelerometer);
		Explore explore = Robolectric.buildActivity(Explore.class).setup().get();
		clickRow(explore, "Shake For Tour Stop");
		// The Explore row opens RandomizeTS, which fetches the nearby stops and then opens one of
		// them.
		RandomizeTS random = (RandomizeTS) Phone.next(explore);
		assertNotNull(random);
		Intent stop = awaitStarted(random);
		assertEquals(TourStop.class.getName(), stop.getComponent().getClassName());
		int id = stop.getIntExtra("com.ixsano.tourstop.tsID", -1);
		List<Map<String, String>> asked = Phone.server.received("/app/Explore");
		assertEquals("TourStops", asked.get(0).get("sp"));
		// The chosen stop must be among the ten nearest, by the server's own order.
		assertTrue(stopsByDistance().subList(0, 10).contains(String.valueOf(id)));
		// RandomizeTS finishes once it has handed over to the stop page.
		assertTrue(random.isFinishing());

		// An x-acceleration of 30 on top of gravity on z is taken as a shake, and Explore starts
		// RandomizeTS again.
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 30f, 0f, 9.8f }).build());
		assertEquals(RandomizeTS.class.getName(), shadowOf(explore).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFailedRandomFetchOpensTheNetworkErrorScreen() {
		// An empty body stands for a failed fetch.
		Phone.server.route("/app/Explore", r -> IxsanoServer.Answer.text(""));
		RandomizeTS random = Robolectric.buildActivity(RandomizeTS.class).setup().get();
		Intent next = awaitStarted(random);
		assertNotNull("the wait view stays up", next);
		assertEquals(NetworkError.class.getName(), next.getComponent().getClassName());
		assertTrue(random.isFinishing());
	}
}
