/*
 * Exercises the Explore home screen on top of PhoneTests. The tests check its header, the labels
 * of its list rows and its options menu. They also check what happens when the server that Phone
 * runs is stopped, and whether an error raised by a later screen reaches that server as a report
 * sent over HTTPS.
 */
package com.ixsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class ExploreTest extends PhoneTests {

	@Test
	public void opensWithItsHeaderRowsAndLoginMenu() {
		Explore explore = Robolectric.setupActivity(Explore.class);
		assertEquals(" Explore", ((TextView) explore.findViewById(R.id.header_label)).getText().toString());
		assertEquals("Exit", ((TextView) explore.findViewById(R.id.header_left_button)).getText().toString());
		LinearLayout rows = (LinearLayout) explore.findViewById(R.id.main_list);
		// Each label gets a trailing bar, so the expected string ends in one too. Children without
		// a text1 view are skipped and add nothing.
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView row = (TextView) rows.getChildAt(i).findViewById(R.id.text1);
			if (row != null) labels.append(row.getText()).append('|');
		}
		assertEquals("Tour Stops|Professional Tours|Custom Tours|Shake For Tour Stop|", labels.toString());

		// RoboMenu gives a menu to fill without a real action bar. The six items include the login
		// entry, and since no one has logged in there is no logout entry.
		Menu menu = new RoboMenu(explore);
		explore.onCreateOptionsMenu(menu);
		assertEquals(6, menu.size());
		assertNotNull(menu.findItem(R.id.menu_login_info));
		assertNull(menu.findItem(R.id.menu_logout_info));
		shadowOf(explore).clickMenuItem(R.id.menu_login_info);
		assertEquals(LoginCall.class.getName(), shadowOf(explore).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withTheServerDownTheConnectionCheckOpensTheErrorScreen() {
		// The server is stopped before the activity opens, so its connection check fails and the
		// next activity is expected to be Error.
		Phone.stopServer();
		Explore explore = Robolectric.setupActivity(Explore.class);
		Activity error = Phone.waitForNext(explore);
		assertEquals(Error.class, error.getClass());
		assertEquals("There is no network connection right now.",
				((TextView) error.findViewById(R.id.error_message)).getText().toString());
	}

	@Test
	public void anErrorThatAScreenReportsReachesTheStandIn() {
		// the nearest stop's picture is gone from the stand-in
		Phone.server.data.find("stops", "id", "2").put("image", "gone.png");
		// With the phone located at 42.3566, -71.0620, the nearby list loads the stop's missing
		// picture. The expected report names /gone.png and gives the latitude in millionths of a
		// degree, so 42.3566 becomes 42356600.
		Phone.locate(42.3566, -71.0620);
		NearbyTest.list(0, 1);
		assertTrue(Phone.waitFor(() -> Phone.server.received("/app/ErrorMobileapp").stream()
				.anyMatch(report -> report.get("error").contains("/gone.png") && "42356600".equals(report.get("lat")))));
		// a report carries the phone's ids and any session, so it goes over HTTPS
		assertTrue(Phone.server.received.stream().filter(call -> call.path.equals("/app/ErrorMobileapp")).allMatch(call -> call.secure));
	}
}
