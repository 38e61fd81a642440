/*
 * Robolectric tests for the detail pages Tour, TourStop and CustomTour, run against the test
 * server in Phone.server. open() starts a page through its static show method from a plain
 * activity. It then waits until the switcher_menu ViewAnimator shows child 1, which the tests take
 * to mean the content has loaded. The tests check the shown fields and the requests for rating,
 * favouriting and flagging, along with the rows those requests leave in the server's tables. They
 * also cover share links, starting the player, the error screen and lifecycle handling. toastAfter
 * waits past the sending toast, so the result toast that follows a request can be compared.
 */
package com.ixsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.IxsanoServer;

/** The tour, tour stop and custom tour pages against the server stand-in. */
public class PagesTest extends PhoneTests {

	@Before
	public void setUp() throws Exception {
		// Several pages show distances, so the location must be fixed before any page is built.
		Phone.locate(42.3566, -71.0620);
	}

	/** Opens a page as its callers do, and waits until it shows its content. */
	static Activity open(Class<? extends Activity> page, int tsid, int ctid, int tid) {
		// A plain activity is the caller because show needs a context to start the page from.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		// The ids are passed as tsid, ctid, tid, followed by a back-button label. Callers pass -1
		// for an id the page does not use.
		if (page == Tour.class) Tour.show(from, tsid, ctid, tid, "Tours", null);
		else if (page == TourStop.class) TourStop.show(from, tsid, ctid, tid, "Tour Stops", null);
		else CustomTour.show(from, tsid, ctid, tid, "Custom Tours", null);
		// Phone.next builds the activity that from started.
		Activity opened = Phone.next(from);
		assertEquals(page, opened.getClass());
		ViewAnimator switcher = (ViewAnimator) opened.findViewById(R.id.switcher_menu);
		// Until the page has loaded, the switcher shows a different child. This wait is what makes
		// the field assertions after open() reliable.
		assertTrue(Phone.waitFor(() -> switcher.getDisplayedChild() == 1));
		return opened;
	}

	static boolean shown(Activity page, int id) {
		return page.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static void click(Activity page, int id) {
		// performClick returns true only when a click listener is set, so the assert also checks
		// that the button is wired.
		assertTrue(page.findViewById(id).performClick());
	}

	static String toastAfter(Runnable action) {
		// Clearing earlier toasts keeps a stale result from being returned.
		ShadowToast.reset();
		action.run();
		// The sending toast appears while a request runs, so the wait skips it and stops at the
		// next toast.
		Phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
				&& !ShadowToast.getTextOfLatestToast().equals(Phone.app().getString(R.string.sending_message)));
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void tourShowsItsNumberedStopsAndOpensOne() {
		Activity tour = open(Tour.class, -1, -1, 1);
		assertEquals("Tour", Phone.text(tour, R.id.header_label));
		assertEquals("Freedom Trail Walk", Phone.text(tour, R.id.title));
		assertEquals("bob", Phone.text(tour, R.id.author));
		assertEquals("Audio", Phone.text(tour, R.id.format));
		assertEquals("2010-03-01", Phone.text(tour, R.id.date_added));
		assertEquals("The trail from the Common to the North End, stop by stop.", Phone.text(tour, R.id.description));
		assertEquals("freedom trail,history", Phone.text(tour, R.id.tags));
		assertEquals("(4 ratings)", Phone.text(tour, R.id.ratingCount));
		assertEquals(4.5f, ((RatingBar) tour.findViewById(R.id.ratingbar)).getRating(), 0.01f);
		// A tour has no street of its own, so that line is hidden.
		assertFalse(shown(tour, R.id.street));
		ListView list = (ListView) tour.findViewById(R.id.list);
		assertEquals(8, list.getAdapter().getCount());
		// List children exist only after layout, so the test waits until the second row is drawn.
		assertTrue(Phone.waitFor(() -> list.getChildCount() > 1));
		View second = list.getChildAt(1);
		assertEquals("Granary Burying Ground", ((TextView) second.findViewById(R.id.title)).getText().toString());
		// The pointer image follows the stop's number: the row at position 1 shows circle2.
		assertEquals(R.drawable.circle2, shadowOf(((ImageView) second.findViewById(R.id.pointer)).getDrawable()).getCreatedFromResId());
		assertTrue(list.performItemClick(second, 1, 1));
		Activity stop = Phone.next(tour);
		assertEquals(TourStop.class, stop.getClass());
		assertTrue(Phone.waitFor(() -> "Granary Burying Ground".equals(Phone.text(stop, R.id.title))));
		// The back label given by the tour page is the word Tour.
		assertEquals("Tour", Phone.text(stop, R.id.header_left_button));
		assertEquals("103 Tremont St", Phone.text(stop, R.id.street));
		assertEquals("Video", Phone.text(stop, R.id.format));
	}

	@Test
	public void stopPicturesAreFetchedOnceAndABadOneNeitherKeptNorFetchedEndlessly() {
		// a picture that comes slowly, one too short to be a picture, and one missing
		Phone.server.route("/stop_audio.png", PagesTest::slowPicture);
		Phone.server.route("/stop_video.png", r -> IxsanoServer.Answer.text("tiny"));
		Phone.server.route("/stop_mixed.png", r -> IxsanoServer.Answer.NOT_FOUND);
		Activity tour = open(Tour.class, -1, -1, 1);
		ListView list = (ListView) tour.findViewById(R.id.list);
		assertTrue(Phone.waitFor(() -> list.getChildCount() > 3));
		// Two seconds is enough for the slow picture to arrive and for any repeated fetches to
		// show up in the counts.
		Phone.settle(Duration.ofSeconds(2));
		// five rows show the same picture
		assertEquals(1, Phone.server.received("/stop_audio.png").size());
		// A body too short to be an image may be asked for twice at most, not again on every bind.
		assertTrue(Phone.server.received("/stop_video.png").size() <= 2);
		// a later bind of the mixed stop's row asks for its picture again
		int asked = Phone.server.received("/stop_mixed.png").size();
		// Row 3 is the mixed stop, whose picture failed with a 404.
		list.getAdapter().getView(3, null, list);
		assertTrue(Phone.waitFor(() -> Phone.server.received("/stop_mixed.png").size() > asked));
	}

	/** The stand-in's picture, after a second. */
	static IxsanoServer.Answer slowPicture(IxsanoServer.Request r) throws IOException {
		try {
			// Sleeping on the server side, not in the app, delays only the answer.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			// The handler may throw only IOException, so an interrupt is wrapped in one.
			throw new IOException(e);
		}
		// The served file is the real one under the server's files directory: /stop_audio.png is
		// read from files/stop_audio.png.
		return new IxsanoServer.Answer(200, "image/png", Files.readAllBytes(Phone.server.home.resolve("files" + r.path)));
	}

	@Test
	public void customTourListsItsStops() {
		Activity custom = open(CustomTour.class, -1, 1, -1);
		assertEquals("Custom Tour", Phone.text(custom, R.id.header_label));
		assertEquals("Alice's Favourite Corners", Phone.text(custom, R.id.title));
		ListView list = (ListView) custom.findViewById(R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(Phone.waitFor(() -> list.getChildCount() > 0));
		assertTrue(list.performItemClick(list.getChildAt(0), 0, 0));
		Intent stop = shadowOf(custom).getNextStartedActivity();
		assertEquals(TourStop.class.getName(), stop.getComponent().getClassName());
		// Custom tour 1 begins with stop 13. The back label tells the stop page which list it came
		// from.
		assertEquals(13, stop.getIntExtra("com.ixsano.tourstop.tsID", 0));
		assertEquals("Custom Tour", stop.getStringExtra("com.ixsano.tourstop.backActivity"));
	}

	@Test
	public void stopShowsLongDescriptionCutWithMoreAndLess() {
		// 15 × 13 = 195 characters, so the page shows only the first 100 followed by "...".
		String longText = "A long walk. ".repeat(15);
		Phone.server.data.find("stops", "id", "6").put("descr", longText);
		Activity stop = open(TourStop.class, 6, -1, -1);
		assertEquals("Old State House", Phone.text(stop, R.id.title));
		assertEquals("Boston", Phone.text(stop, R.id.city));
		assertEquals(longText.substring(0, 100) + "...", Phone.text(stop, R.id.description));
		assertTrue(shown(stop, R.id.more_description));
		// Each tap switches between the full text with "less" and the cut text with "more".
		click(stop, R.id.more_description);
		assertEquals(longText, Phone.text(stop, R.id.description));
		assertEquals("less", Phone.text(stop, R.id.more_description));
		click(stop, R.id.more_description);
		assertEquals("more", Phone.text(stop, R.id.more_description));
	}

	@Test
	public void anIdOfZeroOrLessOpensTheErrorScreen() {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		for (int i = 0; i < 3; i++) {
			// In each round only the page's own id is zero or less (tid 0, tsid -1, ctid 0). The
			// other ids are 5, so the check rests only on that page's id.
			if (i == 0) Tour.show(from, 5, 5, 0, null, null);
			else if (i == 1) TourStop.show(from, -1, 5, 5, null, null);
			else CustomTour.show(from, 5, 0, 5, null, null);
			Activity page = Phone.next(from);
			// The page finishes at once and starts the error screen instead of loading.
			assertTrue(page.isFinishing());
			assertEquals(Error.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void ratingIsStoredAndShownOnceWithNoSecondDialog() {
		Phone.logIn("alice", 1);
		Activity tour = open(Tour.class, -1, -1, 1);
		RatingBar bar = (RatingBar) tour.findViewById(R.id.ratingbar);
		// One step right on the bar shown at 4.5 gives a rating of 5. A confirmation dialog is
		// shown before anything is sent.
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Send rating", shadowOf(confirm).getTitle().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The rating count rises from 4 to 5 once the server has stored the rating.
		assertTrue(Phone.waitFor(() -> Phone.text(tour, R.id.ratingCount).equals("(5 ratings)")));
		Map<String, String> sent = Phone.server.received("/app/Rate").get(0);
		assertEquals("5", sent.get("rating"));
		assertEquals("1", sent.get("tid"));
		assertEquals("5", Phone.server.data.find("ratings", "nickname", "alice").get("rating"));
		// The bar goes back to the average 4.5, not the user's 5, and becomes an indicator so it
		// cannot be rated a second time.
		assertEquals(4.5f, bar.getRating(), 0.01f);
		assertTrue(bar.isIndicator());
		int confirms = 0;
		// Counting dialogs still showing proves that no second confirmation opened.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing()) confirms++;
		assertEquals(0, confirms);
		assertEquals(1, Phone.server.received("/app/Rate").size());
	}

	@Test
	public void anEmptyAnswerToARatingShowsTheProblem() {
		Phone.logIn("alice", 1);
		// With a session id the server does not know, its answer to the rating is empty.
		Phone.prefs().edit().putString("SessionID", "expired").commit();
		Activity stop = open(TourStop.class, 1, -1, -1);
		RatingBar bar = (RatingBar) stop.findViewById(R.id.ratingbar);
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		String toast = toastAfter(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		assertEquals(Phone.app().getString(R.string.problem_rating_message), toast);
		// After the failure, the count stays at 7 and the bar can still be used.
		assertEquals("(7 ratings)", Phone.text(stop, R.id.ratingCount));
		assertFalse(bar.isIndicator());
	}

	@Test
	public void favouriteIsAddedToTheUsersFavourites() {
		Phone.logIn("bob", 2);
		Activity custom = open(CustomTour.class, -1, 1, -1);
		assertEquals(Phone.app().getString(R.string.faves_received_message), toastAfter(() -> click(custom, R.id.fav_button)));
		boolean found = false;
		// Every favourite the user has is scanned for one with type ct and id 1.
		for (Map<String, String> fave : Phone.server.data.all("favorites", "nickname", "bob"))
			found |= fave.get("type").equals("ct") && fave.get("id").equals("1");
		assertTrue(found);
		// The second tap is answered on the phone, so only one AddFave request ever reaches the
		// server.
		assertEquals(Phone.app().getString(R.string.already_favorited_message), toastAfter(() -> click(custom, R.id.fav_button)));
		assertEquals(1, Phone.server.received("/app/AddFave").size());
	}

	@Test
	public void flagIsRecordedAndAcceptedByStopAndTourPages() {
		Phone.logIn("carol", 3);
		Activity stop = open(TourStop.class, 3, -1, -1);
		Activity tour = open(Tour.class, -1, -1, 2);
		for (Activity page : new Activity[] { stop, tour }) {
			click(page, R.id.flag_button);
			AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Reason for Flag", shadowOf(reasons).getTitle().toString());
			// Reason 3 in the list is stored on the server as sexExp.
			assertEquals(Phone.app().getString(R.string.flag_received_message), toastAfter(() -> shadowOf(reasons).clickOnItem(3)));
			assertEquals(Phone.app().getString(R.string.already_flagged_message), toastAfter(() -> click(page, R.id.flag_button)));
		}
		// One flag for each page: the stop is stored as type ts, and the tour under id 2.
		assertEquals(2, Phone.server.data.table("flags").size());
		assertEquals("ts", Phone.server.data.table("flags").get(0).get("type"));
		assertEquals("sexExp", Phone.server.data.table("flags").get(1).get("flag"));
		assertEquals("2", Phone.server.data.table("flags").get(1).get("id"));
	}

	@Test
	public void shareSendsALinkToTheItemsPage() {
		// Each row gives the page class, its tsid, ctid and tid, and the path the shared link must
		// end with.
		Object[][] pages = { { Tour.class, -1, -1, 3, "/tour?tid=3" }, { TourStop.class, 9, -1, -1, "/tourstop?tsid=9" },
				{ CustomTour.class, -1, 2, -1, "/customtour?ctid=2" } };
		for (Object[] p : pages) {
			@SuppressWarnings("unchecked")
			Activity page = open((Class<? extends Activity>) p[0], (Integer) p[1], (Integer) p[2], (Integer) p[3]);
			click(page, R.id.share_button);
			Intent chooser = shadowOf(page).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			// The chooser wraps the actual send intent in EXTRA_INTENT.
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			String link = send.getStringExtra(Intent.EXTRA_TEXT);
			assertEquals("http://www.tourapp.example" + p[4], link);
		}
	}

	@Test
	public void rateFavouriteAndFlagAskForALoginFirst() {
		Activity tour = open(Tour.class, -1, -1, 1);
		RatingBar bar = (RatingBar) tour.findViewById(R.id.ratingbar);
		// The three actions line up by index with the dialog titles that follow.
		Runnable[] actions = { () -> click(tour, R.id.fav_button), () -> click(tour, R.id.flag_button),
				() -> bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) };
		String[] titles = { "Log in to add to favorites", "Log in to flag", "Log in to rate" };
		for (int i = 0; i < 3; i++) {
			actions[i].run();
			AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(titles[i], shadowOf(login).getTitle().toString());
			// Agreeing to log in opens LoginCall, and nothing is sent to the server.
			login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Intent[] next = new Intent[1];
			// The start may come after the click returns, so the test waits for it.
			assertTrue(Phone.waitFor(() -> (next[0] = shadowOf(tour).getNextStartedActivity()) != null));
			assertEquals(LoginCall.class.getName(), next[0].getComponent().getClassName());
		}
		assertTrue(Phone.server.received("/app/AddFave").isEmpty());
		assertTrue(Phone.server.received("/app/Flag").isEmpty());
		assertTrue(Phone.server.received("/app/Rate").isEmpty());
	}

	@Test
	public void playAndImageTapOpenThePlayerWithThePagesIds() {
		// Each row gives the page, its three ids, and whether the tour counts as bought: tour 1
		// does, tour 2 does not.
		Object[][] pages = { { Tour.class, -1, -1, 2, false }, { Tour.class, -1, -1, 1, true },
				{ TourStop.class, 4, -1, -1, false }, { CustomTour.class, -1, 2, -1, false } };
		for (Object[] p : pages) {
			@SuppressWarnings("unchecked")
			Activity page = open((Class<? extends Activity>) p[0], (Integer) p[1], (Integer) p[2], (Integer) p[3]);
			assertEquals("Play", Phone.text(page, R.id.header_right_button));
			// The Play button and a tap on the image start the player with the same extras.
			for (int button : new int[] { R.id.header_right_button, R.id.image }) {
				click(page, button);
				Intent play = shadowOf(page).getNextStartedActivity();
				assertEquals(IxsanoMediaPlayer.class.getName(), play.getComponent().getClassName());
				// The boxed ids in the row are compared with the extras as Integer objects.
				assertEquals(p[1], play.getIntExtra("com.ixsano.tourstop.tsID", 0));
				assertEquals(p[2], play.getIntExtra("com.ixsano.tourstop.ctID", 0));
				assertEquals(p[3], play.getIntExtra("com.ixsano.tourstop.tID", 0));
				assertEquals(p[4], play.getBooleanExtra("com.ixsano.tourstop.boughtTour", false));
			}
		}
	}

	@Test
	public void aPausedTourIsPausedNotStopped() {
		List<String> calls = new ArrayList<>();
		// Only pause and stop are recorded, since those are the two calls that must be told apart.
		Phone.app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) { calls.add("paused"); }
			public void onActivityStopped(Activity a) { calls.add("stopped"); }
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		Tour.show(from, -1, -1, 1, "Tours", null);
		// The Tour is built straight from the intent that show produced, and then only paused.
		Robolectric.buildActivity(Tour.class, shadowOf(from).getNextStartedActivity()).setup().pause();
		// Pausing the tour must not stop it as well.
		assertEquals(List.of("paused"), calls);
	}

	@Test
	public void aCustomTourIsNotFetchedAgainWhenItsSettingsAreStoredUnchanged() {
		Phone.logIn("alice", 1);
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		CustomTour.show(from, -1, 1, -1, "Custom Tours", null);
		// The controller is kept so that the test can pause and resume the same page.
		ActivityController<CustomTour> page = Robolectric.buildActivity(CustomTour.class, shadowOf(from).getNextStartedActivity()).setup();
		assertTrue(Phone.waitFor(() -> ((ViewAnimator) page.get().findViewById(R.id.switcher_menu)).getDisplayedChild() == 1));
		int fetches = Phone.server.received("/app/ContentPageInfo").size();
		// stored again as a login stores them: the same text in other strings
		Phone.prefs().edit().putString("Nickname", new String("alice")).putString("LengthUnit", new String("mi")).commit();
		// Resuming is the point where changed settings would make the page fetch again.
		page.pause().resume();
		Phone.settle(Duration.ofSeconds(2));
		// The fetch count is unchanged, so storing equal settings did not cause a reload.
		assertEquals(fetches, Phone.server.received("/app/ContentPageInfo").size());
	}
}
