/*
 * Robolectric tests that drive the account screens through the Phone helpers and check both the
 * shared preferences and what Phone.server received or stored. Most tests start with Phone.logIn
 * and Phone.locate, build a screen with setup and act on its views. They then wait with
 * Phone.waitFor for the work done off the main thread. lastStarted drains the started-activity
 * queue, so each call sees only screens started since the previous one. hold and leaveWhenAsked
 * keep server answers back, so screens can be turned or closed while a request is open.
 */
package com.ixsano;

import static com.ixsano.PagesTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.IxsanoServer;

/** Log in, new account, log out, the account screen, own lists and favourites, preferences. */
public class AccountTest extends PhoneTests {

	@Test
	public void logInOpensTheScreenThatAskedThenTheMenuOffersLogout() {
		// An Account screen opened without a login finishes at once and starts LoginCall, which
		// Phone.next returns.
		Account account = Robolectric.buildActivity(Account.class).setup().get();
		assertTrue(account.isFinishing());
		Activity login = Phone.next(account);
		assertEquals(LoginCall.class, login.getClass());
		Phone.type(login, R.id.login_username, "alice@example.com");
		Phone.type(login, R.id.login_password, "walk2town");
		click(login, R.id.login_button);
		// The nickname reaches the preferences only after the server answers, so the test waits
		// for it. The CustomerID and a server session stored under the saved SessionID then
		// follow.
		assertTrue(Phone.waitFor(() -> "alice".equals(Phone.prefs().getString("Nickname", null))));
		assertEquals(1, Phone.prefs().getInt("CustomerID", -1));
		assertEquals("alice", Phone.server.sessions.get(Phone.prefs().getString("SessionID", null)));
		// After Phone.pass moves three seconds on, the login screen has reopened the Account
		// screen that sent it and finished itself.
		Phone.pass(Duration.ofSeconds(3));
		Activity next = Phone.open(lastStarted());
		assertEquals(Account.class, next.getClass());
		assertTrue(login.isFinishing());
		// The options menu, rebuilt for the logged-in state, now holds the logout item and not the
		// login one.
		Menu menu = menu(next);
		assertNotNull(menu.findItem(R.id.menu_logout_info));
		assertNull(menu.findItem(R.id.menu_login_info));
	}

	@Test
	public void wrongPasswordShowsTheErrorAndHint() {
		LoginCall login = Robolectric.buildActivity(LoginCall.class).setup().get();
		Phone.type(login, R.id.login_username, "bob");
		Phone.type(login, R.id.login_password, "harbor98");
		click(login, R.id.login_button);
		// The error view turns visible only after the server refuses, so the test waits on its
		// visibility. The message and password hint shown come from that answer; nothing is stored
		// and the screen stays open.
		assertTrue(Phone.waitFor(() -> login.findViewById(R.id.login_error).getVisibility() == View.VISIBLE));
		assertEquals("The password is wrong.", Phone.text(login, R.id.login_error));
		assertEquals("Favourite boat", Phone.text(login, R.id.login_hint));
		assertNull(Phone.prefs().getString("Nickname", null));
		assertFalse(login.isFinishing());
	}

	@Test
	public void newAccountIsMadeAndItsLinksOpenTheirPagesInTheBrowser() {
		NewAccount signup = Robolectric.buildActivity(NewAccount.class).setup().get();
		int[] links = { R.id.privacy_button, R.id.tou_button, R.id.returns_button };
		int[] urls = { R.string.privacyIxsanoURL, R.string.touIxsanoURL, R.string.returnsIxsanoURL };
		// links[i] pairs with urls[i]: privacy_button, for example, must start GetBrowser on
		// privacyIxsanoURL.
		for (int i = 0; i < links.length; i++) {
			click(signup, links[i]);
			assertBrowserOn(signup.getString(urls[i]), lastStarted());
		}
		// fill supplies valid fields and ticks accept. The server row found by that nickname must
		// then carry the typed email and the password lantern5 from fill.
		fill(signup, "dave@example.com", "dave");
		click(signup, R.id.login_button);
		assertTrue(Phone.waitFor(() -> "Success".equals(Phone.text(signup, R.id.header_label))));
		Map<String, String> dave = Phone.server.data.find("accounts", "nickname", "dave");
		assertEquals("dave@example.com", dave.get("email"));
		assertEquals("lantern5", dave.get("password"));
		click(signup, R.id.feedback_button);
		assertBrowserOn(signup.getString(R.string.feedbackIxsanoURL), lastStarted());
	}

	@Test
	public void newAccountRefusesBadFieldsThenATakenName() {
		NewAccount signup = Robolectric.buildActivity(NewAccount.class).setup().get();
		Phone.type(signup, R.id.login_email, "dave-at-example");
		Phone.type(signup, R.id.login_username, "dave smith");
		Phone.type(signup, R.id.login_password, "lamp");
		Phone.type(signup, R.id.login_hint, "LAMP");
		// All five fields are invalid and accept is unticked, so one press shows every validation
		// message, one per line in field order. It must send no NewAccount request.
		click(signup, R.id.login_button);
		assertEquals("Enter a valid email address.\nYour user name includes invalid characters.\n"
				+ "Your passowrd must have 5 or more charcters.\nVerify your password.\n"
				+ "Your password and password hint must be different.\nIndicate that you accept Ixsano's policies",
				Phone.text(signup, R.id.login_error));
		assertTrue(Phone.server.received("/app/NewAccount").isEmpty());

		// With valid fields but a nickname already in the accounts table, the refusal arrives in
		// the server's answer, so the test waits for the error text.
		fill(signup, "dave@example.com", "alice");
		click(signup, R.id.login_button);
		assertTrue(Phone.waitFor(() -> "That user name is already taken.".equals(Phone.text(signup, R.id.login_error))));
		assertEquals(3, Phone.server.data.table("accounts").size());
	}

	/** The phone's own trusted certificates hold none of the server's: the app's raw/mobile_bks does. */
	@Test
	public void logInAndNewAccountTrustTheServerByTheAppsOwnStore() throws Exception {
		LoginCall login = Robolectric.buildActivity(LoginCall.class).setup().get();
		NewAccount signup = Robolectric.buildActivity(NewAccount.class).setup().get();
		// Waits for both screens' CheckConn calls first, so those are made with the phone's
		// factory before it is swapped.
		assertTrue(Phone.waitFor(() -> Phone.server.received("/app/CheckConn").size() == 2));
		SSLSocketFactory phones = HttpsURLConnection.getDefaultSSLSocketFactory();
		// A TLS context given no trust managers supplies the default socket factory. The login and
		// sign-up calls must still both succeed, so they cannot depend on that default.
		SSLContext none = SSLContext.getInstance("TLS");
		none.init(null, new TrustManager[0], null);
		HttpsURLConnection.setDefaultSSLSocketFactory(none.getSocketFactory());
		try {
			Phone.type(login, R.id.login_username, "alice@example.com");
			Phone.type(login, R.id.login_password, "walk2town");
			click(login, R.id.login_button);
			fill(signup, "dave@example.com", "dave");
			click(signup, R.id.login_button);
			assertTrue(Phone.waitFor(() -> "alice".equals(Phone.prefs().getString("Nickname", null))
					&& "Success".equals(Phone.text(signup, R.id.header_label))));
		} finally {
			// The phone's factory goes back in finally, so later tests are not left with the empty
			// one.
			HttpsURLConnection.setDefaultSSLSocketFactory(phones);
		}
	}

	@Test
	public void logInAndNewAccountLeftWhileTheServerAnswersShowNothing() {
		ActivityController<LoginCall> login = Robolectric.buildActivity(LoginCall.class).setup();
		Phone.type(login.get(), R.id.login_username, "alice@example.com");
		Phone.type(login.get(), R.id.login_password, "walk2town");
		click(login.get(), R.id.login_button);
		// cancel_button is pressed while the login request is out, then the screen is destroyed;
		// the same follows for sign-up.
		click(login.get(), R.id.cancel_button);
		login.pause().stop().destroy();
		ActivityController<NewAccount> signup = Robolectric.buildActivity(NewAccount.class).setup();
		fill(signup.get(), "dave@example.com", "dave");
		click(signup.get(), R.id.login_button);
		click(signup.get(), R.id.cancel_button);
		signup.pause().stop().destroy();
		// This waitFor must time out after three seconds: neither a stored nickname nor the
		// Success header may come from the answers to the closed screens.
		assertFalse(Phone.waitFor(Duration.ofSeconds(3), () -> Phone.prefs().getString("Nickname", null) != null
				|| "Success".equals(Phone.text(signup.get(), R.id.header_label))));
	}

	@Test
	public void logoutFromTheMenuClearsTheLogin() {
		Phone.logIn("alice", 1);
		Account account = Robolectric.buildActivity(Account.class).setup().get();
		// The logout item is selected through onMenuItemSelected. The started LogoutPage must find
		// the preferences already cleared, with CustomerID stored as -1 because the getInt default
		// here is 0.
		account.onMenuItemSelected(0, menu(account).findItem(R.id.menu_logout_info));
		Activity page = Phone.open(lastStarted());
		assertEquals(LogoutPage.class, page.getClass());
		assertEquals(-1, Phone.prefs().getInt("CustomerID", 0));
		assertNull(Phone.prefs().getString("Nickname", null));
		assertNull(Phone.prefs().getString("SessionID", null));
		assertEquals(page.getString(R.string.logout_success_message), Phone.text(page, R.id.message));
		assertNotNull(menu(page).findItem(R.id.menu_login_info));
		// The logout page closes itself once two seconds have passed.
		Phone.pass(Duration.ofSeconds(2));
		assertTrue(page.isFinishing());
	}

	@Test
	public void accountRowsOpenTheOwnListsAndFavourites() {
		Phone.logIn("alice", 1);
		Account account = Robolectric.buildActivity(Account.class).setup().get();
		ListView main = (ListView) account.findViewById(R.id.main_list);
		Class<?>[] rows = { MyTS.class, MyCT.class, MyT.class, Uploads.class };
		for (int i = 0; i < rows.length; i++) {
			// performItemClick(null, i, i) passes row i as both position and id. Rows 0 to 3 must
			// open MyTS, MyCT, MyT and Uploads in that order.
			main.performItemClick(null, i, i);
			assertEquals(rows[i].getName(), lastStarted().getComponent().getClassName());
		}
		ExpandableListView faves = (ExpandableListView) account.findViewById(R.id.list);
		faves.expandGroup(0);
		Class<?>[] children = { MyFaveTS.class, MyFaveCT.class, MyFaveT.class };
		for (int i = 0; i < children.length; i++) {
			// Once group 0 is expanded, its children sit at flat positions 1, 2 and 3 after the
			// group row at 0, hence i + 1. The first child, MyFaveTS, is clicked at position 1.
			faves.performItemClick(null, i + 1, i);
			assertEquals(children[i].getName(), lastStarted().getComponent().getClassName());
		}
	}

	@Test
	public void myTourStopsListsOpensAndRemovesTheTickedOnes() {
		Phone.logIn("alice", 1);
		Phone.locate(42.3566, -71.0620);
		MyTS mine = Robolectric.buildActivity(MyTS.class).setup().get();
		// list waits until the adapter is set, so the count is read only after the fetch has
		// filled it.
		ListView list = list(mine);
		assertEquals(8, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Granary Burying Ground", ((TextView) row.findViewById(R.id.title)).getText().toString());
		// Clicking the row view itself opens TourStop with id extra 3 and back label My TS.
		row.performClick();
		assertOpened(lastStarted(), TourStop.class, "tsID", 3, "My TS");

		// Ticking the first row's checkbox and confirming the dialog removes that one stop. The
		// count drops from 8 to 7 once the server answers, and the request names type ts.
		row.findViewById(R.id.checkbox).performClick();
		click(mine, R.id.remove);
		confirm();
		assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == 7));
		assertEquals("ts", Phone.server.received("/app/RemoveCTTS").get(0).get("type"));
		// The removed stop is gone from the server's stops table while stop 6 stays.
		assertNull(Phone.server.data.find("stops", "id", "3"));
		assertNotNull(Phone.server.data.find("stops", "id", "6"));
		// a tour that listed the removed stop still opens
		assertEquals("Freedom Trail Walk", Phone.text(PagesTest.open(Tour.class, -1, -1, 1), R.id.title));
	}

	@Test
	public void aPictureThatFailsInAnOwnListIsNotAskedForEndlessly() {
		// Every request for that picture is answered NOT_FOUND. After two settled seconds there
		// must be fewer than five requests, so a failed load is not retried in a loop.
		Phone.server.route("/stop_video.png", r -> IxsanoServer.Answer.NOT_FOUND);
		Phone.logIn("alice", 1);
		Phone.locate(42.3566, -71.0620);
		ListView list = list(Robolectric.buildActivity(MyTS.class).setup().get());
		// the first row, Granary Burying Ground, shows that picture
		list.getAdapter().getView(0, null, list);
		Phone.settle(Duration.ofSeconds(2));
		assertTrue(Phone.server.received("/stop_video.png").size() < 5);
	}

	@Test
	public void eachListFetchesThatUsersItemsAndOpensThem() {
		Phone.logIn("alice", 1);
		Phone.locate(42.3566, -71.0620);
		MyT bought = Robolectric.buildActivity(MyT.class).setup().get();
		// MyT shows the empty message while no purchase exists for the logged-in nickname.
		assertTrue(Phone.waitFor(() -> "No matching tour stops.".equals(Phone.text(bought, R.id.message1))));

		assertListOpens(MyCT.class, "Alice's Favourite Corners", CustomTour.class, "ctID", 1, "My CT");
		assertListOpens(MyFaveTS.class, "State House", TourStop.class, "tsID", 1, "Fave TS");
		assertListOpens(MyFaveT.class, "Freedom Trail Walk", Tour.class, "tID", 1, "Fave Tours");
		assertListOpens(MyFaveCT.class, "Bob's Market Run", CustomTour.class, "ctID", 2, "Fave CT");
		// a purchase the test itself records
		Phone.server.data.add("purchases", "nickname", "alice", "tourid", "3");
		// Only once that row exists does MyT list a tour, opened as Tour with tID 3.
		assertListOpens(MyT.class, "Back Bay Stroll", Tour.class, "tID", 3, "My Tours");
		// The first fetch on each of these paths must carry cp set to "1".
		for (String path : new String[] { "/app/MyPurchasedTours", "/app/MyCustomTours", "/app/MyTSFaves",
				"/app/MyTFaves", "/app/MyCTFaves" })
			assertEquals("1", Phone.server.received(path).get(0).get("cp"));
	}

	@Test
	public void favouritesRemoveSaysNothingIsSelectedThenRemovesTheTicked() {
		Phone.logIn("alice", 1);
		Phone.locate(42.3566, -71.0620);
		MyFaveTS faves = Robolectric.buildActivity(MyFaveTS.class).setup().get();
		ListView list = list(faves);
		// With nothing ticked, remove only shows the no-selection toast and opens no dialog.
		click(faves, R.id.remove);
		assertEquals(faves.getString(R.string.no_selection_message), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox).performClick();
		click(faves, R.id.remove);
		confirm();
		// every row of the page was removed: the list opens again at page 1
		assertTrue(Phone.waitFor(faves::isFinishing));
		assertEquals(MyFaveTS.class.getName(), lastStarted().getComponent().getClassName());
		// The removal sends the ticked favourite's id "1", and the nickname's remaining favourites
		// are of types t and ct.
		assertEquals("1", Phone.server.received("/app/RemoveFaves").get(0).get("ids"));
		assertEquals(List.of("t", "ct"), Phone.server.data.all("favorites", "nickname", "alice").stream()
				.map(f -> f.get("type")).collect(Collectors.toList()));
	}

	/** The own lists and favourites, and where each fetches its page. */
	private static final Class<?>[] LISTS = { MyTS.class, MyCT.class, MyT.class, MyFaveTS.class, MyFaveCT.class, MyFaveT.class };
	/**
	 * LIST_PATHS[i] is the fetch path of LISTS[i]; the tests index both arrays together, so their
	 * orders must match.
	 */
	private static final String[] LIST_PATHS = { "/app/MyTourStops", "/app/MyCustomTours", "/app/MyPurchasedTours",
			"/app/MyTSFaves", "/app/MyCTFaves", "/app/MyTFaves" };

	@Test
	public void aListRestoredAfterTheAppWasKilledShowsItsPageAgain() {
		Phone.logIn("alice", 1);
		Phone.locate(42.3566, -71.0620);
		// The purchase row gives MyT something to list.
		Phone.server.data.add("purchases", "nickname", "alice", "tourid", "3");
		for (Class<?> screen : LISTS) {
			// Each list is opened and its row count kept; then its state is saved into a Bundle
			// and the screen destroyed. A new screen built with setup(state) must show the same
			// count.
			ActivityController<? extends Activity> first = open(screen);
			int rows = list(first.get()).getAdapter().getCount();
			Bundle state = new Bundle();
			first.pause().saveInstanceState(state).stop().destroy();
			Activity again = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup(state).get();
			assertEquals(screen.getSimpleName(), rows, list(again).getAdapter().getCount());
		}
	}

	@Test
	public void turningThePhoneWhileAListLoadsShowsTheListWhenItComes() {
		Phone.logIn("alice", 1);
		Phone.locate(42.3566, -71.0620);
		for (int i = 0; i < LISTS.length; i++) {
			// hold keeps each list's fetch open; once the gate opens it answers with one result
			// titled Late.
			CountDownLatch gate = hold(LIST_PATHS[i], "{\"TotalCount\":1,\"Offset\":0,\"Results\":[{\"Title\":\"Late\","
					+ "\"Format\":\"audio\",\"TourStopID\":3,\"ImageURL\":\"http://www.tourapp.example/slide.png\"}]}");
			ActivityController<? extends Activity> turned = open(LISTS[i]);
			Configuration landscape = new Configuration(turned.get().getResources().getConfiguration());
			landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
			// turned and recreated are separate screens, both blocked on the same held fetch.
			// get() is called again after the gate opens, so it returns whichever activity each
			// controller holds by then.
			turned.configurationChange(landscape);
			// a change that the screen does not handle itself makes a new one
			ActivityController<? extends Activity> recreated = open(LISTS[i]);
			Configuration night = new Configuration(recreated.get().getResources().getConfiguration());
			night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
			recreated.configurationChange(night);
			// The gate opens only after both changes, so the held answers must reach screens that
			// changed while their requests were pending.
			gate.countDown();
			assertEquals(LISTS[i].getSimpleName(), "Late", title(list(turned.get()).getAdapter().getItem(0)));
			assertEquals(LISTS[i].getSimpleName(), "Late", title(list(recreated.get()).getAdapter().getItem(0)));
		}
	}

	@Test
	public void leavingAListWhileItLoadsOrRemovesDropsTheAnswer() {
		Phone.logIn("alice", 1);
		Phone.locate(42.3566, -71.0620);
		for (int i = 0; i < LISTS.length; i++) {
			if (LISTS[i] == MyT.class) continue; // nothing to remove
			ActivityController<? extends Activity> screen = open(LISTS[i]);
			ListView list = list(screen.get());
			// Every row is ticked so the removal covers the whole page.
			for (int row = 0; row < list.getAdapter().getCount(); row++)
				list.getAdapter().getView(row, null, list).findViewById(R.id.checkbox).performClick();
			// LISTS indexes 0 and 1, MyTS and MyCT, remove through RemoveCTTS and the favourites
			// through RemoveFaves. For i = 3, MyFaveTS, the path is /app/RemoveFaves.
			String removal = i < 2 ? "/app/RemoveCTTS" : "/app/RemoveFaves";
			// These call counts, taken before acting, let leaveWhenAsked wait for one more call on
			// each path.
			int removals = Phone.server.received(removal).size(), fetches = Phone.server.received(LIST_PATHS[i]).size();
			CountDownLatch removed = hold(removal, "RemoveOK");
			click(screen.get(), R.id.remove);
			confirm();
			// The screen is destroyed while its removal answer is held. Then a fresh screen of the
			// same list is destroyed while its fetch is held with the answer Problem.
			leaveWhenAsked(screen, removal, removals);
			CountDownLatch fetched = hold(LIST_PATHS[i], "Problem");
			leaveWhenAsked(open(LISTS[i]), LIST_PATHS[i], fetches);
			lastStarted(); // what the screens opened so far
			// Releasing both answers after both screens are gone must start no screen, so the
			// queue is still empty after two settled seconds.
			removed.countDown();
			fetched.countDown();
			Phone.settle(Duration.ofSeconds(2));
			assertNull(LISTS[i].getSimpleName(), lastStarted());
		}
	}

	@Test
	public void preferencesShowTheStoredOnesAndSaveTheChosen() {
		Phone.logIn("bob", 2);
		// The stored km, long and always must check the km, five and always buttons. Clicking mi,
		// one and never must then store mi, short and check.
		Phone.prefs().edit().putString("LengthUnit", "km").putString("GeoLocTime", "long").putString("CurrLocAccess", "always").commit();
		MyPrefs prefs = Robolectric.buildActivity(MyPrefs.class).setup().get();
		for (int id : new int[] { R.id.km, R.id.five, R.id.always })
			assertTrue(((CompoundButton) prefs.findViewById(id)).isChecked());
		for (int id : new int[] { R.id.mi, R.id.one, R.id.never })
			prefs.findViewById(id).performClick();
		click(prefs, R.id.savebutton);
		assertEquals("mi", Phone.prefs().getString("LengthUnit", null));
		assertEquals("short", Phone.prefs().getString("GeoLocTime", null));
		assertEquals("check", Phone.prefs().getString("CurrLocAccess", null));
		assertTrue(Phone.waitFor(prefs::isFinishing));
		// The saved choices reach the server row for that nickname as lu, time and cl, with res
		// read back as low.
		Map<String, String> bob = Phone.server.data.find("accounts", "nickname", "bob");
		assertEquals("mi short check low", bob.get("lu") + " " + bob.get("time") + " " + bob.get("cl") + " " + bob.get("res"));
	}

	// ------------------------------------------------------------------------------------------

	private static void assertListOpens(Class<? extends Activity> screen, String title, Class<?> page, String id, int value,
			String back) {
		// Each list here must hold exactly one row. Clicking position 0 must start page with the
		// given id extra and back label.
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		ListView list = list(activity);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(title, title(list.getAdapter().getItem(0)));
		list.performItemClick(null, 0, 0);
		assertOpened(lastStarted(), page, id, value, back);
	}

	private static ActivityController<? extends Activity> open(Class<?> screen) {
		// asSubclass turns the Class<?> from LISTS into an Activity class for buildActivity; setup
		// runs the screen through create, start and resume.
		return Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
	}

	/** Closes the screen once the stand-in has one more call on the path than before. */
	private static void leaveWhenAsked(ActivityController<? extends Activity> screen, String path, int before) {
		// The caller takes before ahead of the action, so this waits for the request that action
		// caused before destroying the screen.
		assertTrue(Phone.waitFor(() -> Phone.server.received(path).size() > before));
		screen.pause().stop().destroy();
	}

	/** Makes the stand-in hold its answer on a path until the test lets it go. */
	static CountDownLatch hold(String path, String answer) {
		CountDownLatch gate = new CountDownLatch(1);
		// Each call routes path again. The request thread blocks in await until the test counts
		// the gate down, then gives answer as plain text.
		Phone.server.route(path, r -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
				// On interrupt the flag is restored and the held answer is still returned.
				Thread.currentThread().interrupt();
			}
			return IxsanoServer.Answer.text(answer);
		});
		return gate;
	}

	private static String title(Object item) {
		// Items are cast to IxsanoInfo, so any other item type throws ClassCastException.
		return ((IxsanoInfo) item).title;
	}

	private static void assertOpened(Intent intent, Class<?> page, String id, int value, String back) {
		assertEquals(page.getName(), intent.getComponent().getClassName());
		// The extras share the prefix com.ixsano.tourstop.; a missing id extra reads as 0 and
		// fails any nonzero value.
		assertEquals(value, intent.getIntExtra("com.ixsano.tourstop." + id, 0));
		assertEquals(back, intent.getStringExtra("com.ixsano.tourstop.backActivity"));
	}

	private static void assertBrowserOn(String url, Intent intent) {
		assertEquals(GetBrowser.class.getName(), intent.getComponent().getClassName());
		// GetBrowser receives its address in the URLString extra.
		assertEquals(url, intent.getStringExtra("URLString"));
	}

	private static ListView list(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		// Lists fill after a fetch, so this waits for the adapter before returning.
		assertTrue(Phone.waitFor(() -> list.getAdapter() != null));
		return list;
	}

	private static void confirm() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Presses the positive button of the newest dialog; with no dialog shown this throws
		// NullPointerException.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static void fill(Activity signup, String email, String name) {
		Phone.type(signup, R.id.login_email, email);
		Phone.type(signup, R.id.login_username, name);
		Phone.type(signup, R.id.login_password, "lantern5");
		Phone.type(signup, R.id.login_verpassword, "lantern5");
		Phone.type(signup, R.id.login_hint, "A lamp");
		// Password and verification match and differ from the hint, and accept is ticked, so every
		// field check passes.
		signup.findViewById(R.id.accept).performClick();
	}

	private static Menu menu(Activity activity) {
		// A RoboMenu filled by onCreateOptionsMenu shows which items the screen offers, with no
		// action bar needed.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** The screen started last (Robolectric hands the newest first); the ones before it are dropped. */
	private static Intent lastStarted() {
		Intent last = shadowOf(Phone.app()).getNextStartedActivity();
		// The empty loop pulls the rest of the queue, so the next call sees only screens started
		// after this one; with none started it returns null.
		while (shadowOf(Phone.app()).getNextStartedActivity() != null)
			;
		return last;
	}

}
