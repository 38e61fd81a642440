/*
 * Drives the Ixsano splash screen. Its photo slideshow keeps running while no location fix has
 * come, and a fix moves it on to Explore and stores the latitude. A splash rebuilt from saved
 * state with only a NextActivity extra falls back to the map picker and passes no id extras.
 */
package com.ixsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IxsanoTest extends PhoneTests {

	@Test
	public void splashShowsItsSlideshowUntilAFixThenOpensExplore() {
		Ixsano splash = Robolectric.buildActivity(Ixsano.class).setup().get();
		FrameLayout photos = (FrameLayout) splash.findViewById(R.id.container);
		ImageView first = (ImageView) photos.getChildAt(0);
		// After four seconds of phone time the slideshow has swapped its photo. The frame still
		// holds one child, but it is a new ImageView, and nothing has been started yet.
		Phone.pass(Duration.ofSeconds(4));
		assertEquals(1, photos.getChildCount());
		assertNotSame(first, photos.getChildAt(0));
		assertNull(shadowOf(splash).getNextStartedActivity());

		Phone.fix(42.3566, -71.0620);
		Phone.pass(Duration.ofSeconds(5));
		Activity explore = Phone.waitForNext(splash);
		assertEquals(Explore.class, explore.getClass());
		assertTrue(splash.isFinishing());
		// The fix is stored as an int in millionths of a degree, so 42.3566 becomes 42356600.
		assertEquals(42356600, Phone.prefs().getInt("Lat", 0));
		// the stand-in answers the connection check, so no Error screen follows
		Phone.settle(Duration.ofSeconds(2));
		assertNull(Phone.next(explore));
	}

	@Test
	public void aSplashTurnedWithNoIdsPassesNoneToTheMap() {
		Intent launch = new Intent(Phone.app(), Ixsano.class).putExtra("NextActivity", "RandomizeTS");
		Bundle saved = new Bundle();
		// This first splash runs through its whole life only to fill saved with its state. The
		// second splash is then set up from that Bundle.
		Robolectric.buildActivity(Ixsano.class, launch).setup().pause().saveInstanceState(saved).stop().destroy();
		Ixsano splash = Robolectric.buildActivity(Ixsano.class, launch).setup(saved).get();
		Phone.settle(Duration.ofMillis(300));
		// No fix is ever given, so 63 seconds of phone time make the splash give up and open the
		// map picker, as in LocationTest.
		Phone.pass(Duration.ofSeconds(63));
		Intent map = NearbyTest.awaitStarted(splash);
		assertEquals(GetLatLngFromMap.class.getName(), map.getComponent().getClassName());
		assertEquals("RandomizeTS", map.getStringExtra("NextActivity"));
		assertFalse(map.hasExtra("DisplayType") || map.hasExtra("TSID") || map.hasExtra("CTID") || map.hasExtra("TID"));
	}
}
