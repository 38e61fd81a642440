/*
 * Robolectric tests of the business page, opened with the intent that BizPage.show builds, and of
 * the browser screen it hands URLs to. The main test waits for the fetched fields, then works the
 * description toggle and the call, map and URL buttons. It checks the server's records and the
 * intents each button starts.
 */
package com.ixsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.IxsanoServer;

public class BizPageTest extends PhoneTests {

	@Test
	public void showsTheBusinessAndItsActions() {
		Phone.locate(42.3566, -71.0620);
		BizPage page = (BizPage) open(1).setup().get();
		// The title becomes shown only once the BizPageInfo answer has been applied, so the field
		// checks wait on it.
		assertTrue(Phone.waitFor(() -> page.findViewById(R.id.title).isShown()));
		assertEquals("1", Phone.server.received("/app/BizPageInfo").get(0).get("bpid"));
		assertEquals("Advertisement", Phone.text(page, R.id.header_label));
		assertEquals("Harbor Chowder House", Phone.text(page, R.id.title));
		assertEquals("harborchowder.example", Phone.text(page, R.id.url));
		assertEquals("Chowder, lobster rolls", Phone.text(page, R.id.service));
		assertEquals("Mon-Sun 11am-9pm", Phone.text(page, R.id.tags));
		assertEquals("0.6 mi 12 Long Wharf Boston", Phone.text(page, R.id.distance) + " " + Phone.text(page, R.id.street) + " " + Phone.text(page, R.id.city));
		ImageView image = page.findViewById(R.id.image);
		// Waits until the image no longer holds the blankscreen100 drawable.
		assertTrue(Phone.waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.blankscreen100));

		String description = Phone.server.data.find("bizpages", "id", "1").get("descr");
		// A description longer than 100 characters shows its first 100 plus .... more_description
		// toggles to the full text labelled less, then back to the cut text labelled more.
		assertEquals(description.substring(0, 100) + "...", Phone.text(page, R.id.description));
		page.findViewById(R.id.more_description).performClick();
		assertEquals(description + " less", Phone.text(page, R.id.description) + " " + Phone.text(page, R.id.more_description));
		page.findViewById(R.id.more_description).performClick();
		assertEquals(description.substring(0, 100) + "... more", Phone.text(page, R.id.description) + " " + Phone.text(page, R.id.more_description));

		// The call button first records the click with page BizPage and bpid 1, then starts
		// ACTION_DIAL on the page's tel: number.
		page.findViewById(R.id.phone_button).performClick();
		assertTrue(Phone.waitFor(() -> Phone.server.received("/app/RecordClick2Call").size() == 1));
		Map<String, String> call = Phone.server.received("/app/RecordClick2Call").get(0);
		assertEquals("BizPage 1", call.get("page") + " " + call.get("bpid"));
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:617-555-0142", dial.getAction() + " " + dial.getDataString());

		page.findViewById(R.id.map_button).performClick();
		assertEquals(Mapper.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

		// The URL button opens the in-app browser, whose WebView must load the business URL.
		page.findViewById(R.id.url_button).performClick();
		Activity browser = Phone.next(page);
		WebView web = browser.findViewById(R.id.webkit);
		assertTrue(Phone.waitFor(() -> IxsanoServer.url("/biz/chowder.html").equals(shadowOf(web).getLastLoadedUrl())));
	}

	@Test
	public void aPageIdOfZeroGoesToTheErrorScreen() {
		// create alone is enough: with id 0 the page starts Error and finishes during onCreate.
		Activity page = open(0).create().get();
		assertEquals(Error.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertTrue(page.isFinishing());
	}

	@Test
	public void theBrowserWithNoURLShowsTheDataError() {
		// GetBrowser started without a URLString extra shows the data error dialog.
		Robolectric.buildActivity(GetBrowser.class).setup();
		assertEquals(Phone.app().getString(R.string.data_error_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private static ActivityController<BizPage> open(int id) {
		// A plain host activity lets BizPage.show build its real intent, taken from the host's
		// started queue. The controller is returned before any lifecycle step, so each test
		// chooses setup or create.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		BizPage.show(host, id);
		return Robolectric.buildActivity(BizPage.class, shadowOf(host).getNextStartedActivity());
	}

}
