package com.ixsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowListPopupWindow;

public class SearchTest extends PhoneTests {

	@Before
	public void setUp() throws Exception {
		// a fix from the splash, and the histories of earlier searches
		Phone.locate(42.3566, -71.0620);
		// Each history is a count plus indexed keys. These give the search list "history" and the
		// address list "Faneuil Hall Boston", which the drop-down tests filter for.
		Phone.prefs().edit().putInt("SearchesCount", 1).putString("Searches0", "history")
				.putInt("AddressesCount", 1).putString("Addresses0", "Faneuil Hall Boston").commit();
	}

	/** Opens the search form as the tour stops list does. */
	private static GetSearch form() {
		// TourStops later gets display type 0 under its own extra name, as the first test checks.
		Intent intent = new Intent(Phone.app(), GetSearch.class).putExtra("NextActivity", "TourStops").putExtra("DisplayType", 0);
		return Robolectric.buildActivity(GetSearch.class, intent).setup().get();
	}

	private static AutoCompleteTextView box(GetSearch form, int id) {
		return (AutoCompleteTextView) form.findViewById(id);
	}

	private static List<String> items(AutoCompleteTextView box) {
		// This reads the adapter's current items, so after filtering only the matches are listed.
		String[] items = new String[box.getAdapter().getCount()];
		for (int i = 0; i < items.length; i++) items[i] = box.getAdapter().getItem(i).toString();
		return Arrays.asList(items);
	}

	/** Types into the box, then picks the item from its drop-down as a user's tap would. */
	private static void pick(AutoCompleteTextView box, String typed, String item) {
		box.requestFocus();
		box.setText(typed);
		// Filtering runs off the main thread, so this waits until the item is offered. If it never
		// is, the wait gives up after ten seconds and indexOf below yields -1.
		Phone.waitFor(() -> items(box).contains(item));
		box.showDropDown();
		// The latest popup is the one that showDropDown just opened.
		ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
		ListView list = popup.getListView();
		int position = items(box).indexOf(item);
		ListAdapter adapter = box.getAdapter();
		// The position doubles as the row id; the click reaches the box's item listener as a tap
		// would.
		list.performItemClick(adapter.getView(position, null, list), position, position);
		// 50 ms is four frames, or 64 ms of looper time, for the work that the pick posts.
		Phone.pass(Duration.ofMillis(50));
	}

	/** Runs the GetIxsanoData screen that a screen started, and hands its result back to it. */
	private static void fetch(Activity screen) {
		// Robolectric records a screen started for a result in both queues. After it is taken
		// here, the plain copy is dropped too, so the next getNextStartedActivity returns the
		// screen that follows.
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).getNextStartedActivity();
		GetIxsanoData fetcher = Robolectric.buildActivity(GetIxsanoData.class, asked.intent).setup().get();
		// This gives the fetcher up to ten seconds to finish itself.
		Phone.waitFor(fetcher::isFinishing);
		// The form gets the fetcher's result code and data as Android would deliver them on
		// return.
		shadowOf(screen).receiveResult(asked.intent, shadowOf(fetcher).getResultCode(), shadowOf(fetcher).getResultIntent());
	}

	@Test
	public void goGeocodesANewAddressStoresItWithTheWordsAndOpensTheList() {
		GetSearch form = form();
		assertEquals(Arrays.asList("Clear Search History", "history"), items(box(form, R.id.search)));
		AutoCompleteTextView address = box(form, R.id.address);
		assertEquals("My Current Location", address.getText().toString());

		box(form, R.id.search).setText("church");
		// The doubled space is sent and stored as one, according to the checks below.
		address.setText("Boston  Common");
		form.findViewById(R.id.go).performClick();
		// The wait block shows as soon as go asks for a geocode, before any answer comes.
		assertEquals(View.VISIBLE, form.findViewById(R.id.wait_block).getVisibility());
		fetch(form);
		assertEquals("Boston Common", Phone.server.received("/app/ConvertAddr").get(0).get("addr"));
		assertEquals(42355000, Phone.prefs().getInt("Lat", 0));
		assertEquals(-71065600, Phone.prefs().getInt("Lng", 0));
		assertEquals("Boston Common", Phone.prefs().getString("Address", null));
		assertEquals("church", Phone.prefs().getString("Search", null));
		assertTrue(new Global().getAddresses(form).contains("Boston Common"));
		assertTrue(new Global().getSearches(form).contains("church"));
		Intent list = shadowOf(form).getNextStartedActivity();
		assertEquals(TourStops.class.getName(), list.getComponent().getClassName());
		// The form's DisplayType 0 reaches TourStops under this longer extra name.
		assertEquals(0, list.getIntExtra("com.ixsano.tourstops.displayType", -1));
	}

	@Test
	public void anUnknownAddressShowsAnErrorAndAnEmptyOneKeepsTheLocation() {
		GetSearch form = form();
		box(form, R.id.address).setText("12 Nowhere Lane");
		form.findViewById(R.id.go).performClick();
		fetch(form);
		TextView error = (TextView) form.findViewById(R.id.map_error);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("Error while getting data. Please try again.", error.getText().toString());
		assertEquals(View.GONE, form.findViewById(R.id.wait_block).getVisibility());
		assertEquals(42356600, Phone.prefs().getInt("Lat", 0));
		assertNull(shadowOf(form).getNextStartedActivity());

		// An empty address sends no second request, so the count stays 1; it keeps the location
		// and opens the list directly.
		box(form, R.id.address).setText("");
		form.findViewById(R.id.go).performClick();
		assertEquals(1, Phone.server.received("/app/ConvertAddr").size());
		assertEquals(42356600, Phone.prefs().getInt("Lat", 0));
		assertEquals(TourStops.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theAddressDropDownPicksHistoryCurrentLocationOrMap() {
		GetSearch form = form();
		AutoCompleteTextView address = box(form, R.id.address);
		// "Fan" matches the stored address, so picking it and pressing go geocodes that history
		// entry.
		pick(address, "Fan", "Faneuil Hall Boston");
		assertEquals("Faneuil Hall Boston", address.getText().toString());
		form.findViewById(R.id.go).performClick();
		fetch(form);
		assertEquals(42360000, Phone.prefs().getInt("Lat", 0));

		form = form();
		// Picking the current location hands over to the splash screen for a fresh fix, names
		// TourStops as the screen to follow, and closes the form.
		pick(box(form, R.id.address), "My", "My Current Location");
		Intent splash = shadowOf(form).getNextStartedActivity();
		assertEquals(Ixsano.class.getName(), splash.getComponent().getClassName());
		assertEquals("TourStops", splash.getStringExtra("NextActivity"));
		assertTrue(form.isFinishing());

		form = form();
		// The map entry opens the map screen with the same next screen.
		pick(box(form, R.id.address), "Fi", "Find On Map");
		Intent map = shadowOf(form).getNextStartedActivity();
		assertEquals(GetLatLngFromMap.class.getName(), map.getComponent().getClassName());
		assertEquals("TourStops", map.getStringExtra("NextActivity"));
	}

	@Test
	public void theMapScreenGeocodesARememberedAddressAndOpensTheListNearIt() {
		GetSearch form = form();
		pick(box(form, R.id.address), "Fi", "Find On Map");
		// This is the map screen, brought through its full lifecycle by Phone.next.
		Activity picker = Phone.next(form);
		AutoCompleteTextView address = (AutoCompleteTextView) picker.findViewById(R.id.address);
		// The address box there may get its adapter only after the screen opens, so before this
		// pick would find no items.
		assertTrue(Phone.waitFor(() -> address.getAdapter() != null));
		pick(address, "Fan", "Faneuil Hall Boston");
		// Here picking alone starts the geocode, with no go button, so fetch runs at once.
		fetch(picker);
		assertEquals("Faneuil Hall Boston", Phone.server.received("/app/ConvertAddr").get(0).get("addr"));
		assertEquals(42360000, Phone.prefs().getInt("Lat", 0));
		assertEquals("Faneuil Hall Boston", Phone.prefs().getString("Address", null));
		assertEquals(TourStops.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
		assertTrue(picker.isFinishing());
	}
}
