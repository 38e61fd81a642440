/*
 * Robolectric tests of the ad strip on the Explore screen, run against the ad rows held by
 * Phone.server. Each builds Explore and waits for the AdView to fill from /app/MobileDisplayAds.
 * It then checks what is shown, which visibility and click reports reached the server, and which
 * screen or browser intent a click starts. The reports helper counts those calls by ad id.
 */
package com.ixsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.ixsano.ads.AdView;

import standin.IxsanoServer;
import standin.IxsanoServer.Answer;

public class AdViewTest extends PhoneTests {

	@Test
	public void exploreFlipsItsAdsReportsEachOnceAndAClickOpensItsBizPage() {
		Explore explore = Robolectric.buildActivity(Explore.class).setup().get();
		AdView ads = explore.findViewById(R.id.ad);
		// Two children mean the header text plus a ViewFlipper holding both ads; the flipper's
		// second child is the text ad.
		assertTrue(Phone.waitFor(() -> ads.getChildCount() == 2));
		assertEquals("Explore", Phone.server.received("/app/MobileDisplayAds").get(0).get("page"));
		assertEquals("Sponsored Links", ((TextView) ads.getChildAt(0)).getText().toString());
		ViewFlipper flip = (ViewFlipper) ads.getChildAt(1);
		assertEquals(2, flip.getChildCount());
		assertEquals("Beacon Hill Books", ((TextView) flip.getChildAt(1).findViewById(R.id.headline)).getText().toString());

		// the window is on screen, as a phone's window manager reports and Robolectric's does not
		explore.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		// After eight seconds of Phone.pass the flipper has shown ad 2, which must be reported
		// visible once.
		Phone.pass(Duration.ofSeconds(8));
		assertTrue(Phone.waitFor(() -> reports("/app/AdVisibleMobileApp", "2") == 1));
		// Twenty more seconds bring the flipper back to ad 1 with its icon loaded. Each ad still
		// has a single visibility report, so showing an ad again sends no new report.
		Phone.pass(Duration.ofSeconds(20));
		assertTrue(Phone.waitFor(() -> flip.getDisplayedChild() == 0 && ((ImageView) flip.getCurrentView().findViewById(R.id.icon)).getDrawable() != null));
		assertEquals(1, reports("/app/AdVisibleMobileApp", "1"));
		assertEquals(1, reports("/app/AdVisibleMobileApp", "2"));

		// Clicking ad 1 records page, ppid and aoid, joined here as Explore 1 1, then opens the
		// business page for that ad.
		flip.getCurrentView().performClick();
		assertTrue(Phone.waitFor(() -> reports("/app/AdClickMobileApp", "1") == 1));
		Map<String, String> click = Phone.server.received("/app/AdClickMobileApp").get(0);
		assertEquals("Explore 1 1", click.get("page") + " " + click.get("ppid") + " " + click.get("aoid"));
		Activity page = Phone.next(explore);
		assertTrue(Phone.waitFor(() -> "Harbor Chowder House".equals(Phone.text(page, R.id.title))));
	}

	@Test
	public void aLoneTextAdIsReportedVisibleAndOpensItsURL() {
		// With ad 1 removed only the text ad is left, so the AdView's second child is that ad's
		// row itself rather than a flipper.
		Phone.server.data.table("ads").removeIf(ad -> ad.get("id").equals("1"));
		Explore explore = Robolectric.buildActivity(Explore.class).setup().get();
		AdView ads = explore.findViewById(R.id.ad);
		assertTrue(Phone.waitFor(() -> ads.getChildCount() == 2));
		View ad = ads.getChildAt(1);
		assertEquals("Beacon Hill Books", Phone.text(ad, R.id.headline));
		assertEquals("beaconbooks.example", Phone.text(ad, R.id.displayURL));
		// Here the ad is reported visible without the window-visibility dispatch the first test
		// needs.
		assertTrue(Phone.waitFor(() -> reports("/app/AdVisibleMobileApp", "2") == 1));

		// A text-ad click reports ad 2 and starts ACTION_VIEW on the ad's URL rather than an app
		// screen.
		ad.performClick();
		assertTrue(Phone.waitFor(() -> reports("/app/AdClickMobileApp", "2") == 1));
		Intent browse = shadowOf(explore).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(IxsanoServer.url("/biz/books.html"), browse.getDataString());
	}

	@Test
	public void withNoAdsTheHouseBannerShowsAndOpensAdvertising() {
		// With an empty ads table, the strip falls back after six seconds to a single banner child
		// built from the adbanner drawable, with altad hidden.
		Phone.server.data.table("ads").clear();
		Explore explore = Robolectric.buildActivity(Explore.class).setup().get();
		AdView ads = explore.findViewById(R.id.ad);
		assertTrue(Phone.waitFor(() -> Phone.server.received("/app/MobileDisplayAds").size() == 1));
		Phone.pass(Duration.ofSeconds(6));
		assertTrue(Phone.waitFor(() -> ads.getChildCount() == 1));
		assertEquals(View.GONE, explore.findViewById(R.id.altad).getVisibility());
		ImageView banner = ads.getChildAt(0).findViewById(R.id.icon);
		assertEquals(R.drawable.adbanner, shadowOf(banner.getDrawable()).getCreatedFromResId());

		// The banner opens the advertise page in a browser.
		ads.getChildAt(0).performClick();
		Intent browse = shadowOf(explore).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(IxsanoServer.url("/advertise.html"), browse.getDataString());
	}

	@Test
	public void adsThatArriveAfterTheScreenClosedAreNotShown() {
		CountDownLatch closed = new CountDownLatch(1);
		// The route blocks until the screen is destroyed; an interrupt turns into an IOException.
		Phone.server.route("/app/MobileDisplayAds", r -> {
			try {
				closed.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			return Answer.json(Map.of("Ads", List.of(Map.of("AdID", 2, "AdOrder", 1, "Type", "Text", "Headline", "Beacon Hill Books"))));
		});
		ActivityController<Explore> explore = Robolectric.buildActivity(Explore.class).setup();
		AdView ads = explore.get().findViewById(R.id.ad);
		assertTrue(Phone.waitFor(() -> Phone.server.received("/app/MobileDisplayAds").size() == 1));
		// The screen is destroyed before the answer is released, so the late ad list must add no
		// child within two seconds.
		explore.pause().stop().destroy();
		closed.countDown();
		assertFalse(Phone.waitFor(Duration.ofSeconds(2), () -> ads.getChildCount() > 0));
	}

	/** How many reports of an ad the stand-in received on a path. */
	private static long reports(String path, String adID) {
		// The adid parameter is compared as text, so callers pass ids such as "2".
		return Phone.server.received(path).stream().filter(call -> adID.equals(call.get("adid"))).count();
	}

}
