package com.ixsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IxsanoTest {

	@Before
	public void setUp() throws Exception {
		Phone.install();
		Phone.startServer();
	}

	@After
	public void tearDown() {
		Phone.stopServer();
	}

	@Test
	public void splashWaitsForAFixThenOpensExplore() {
		Ixsano splash = Robolectric.buildActivity(Ixsano.class).setup().get();
		FrameLayout photos = (FrameLayout) splash.findViewById(R.id.container);
		assertEquals(1, photos.getChildCount());
		Phone.fix(42.3566, -71.0620);
		Phone.pass(Duration.ofSeconds(6));
		Activity next = Phone.waitForNext(splash);
		assertEquals(Explore.class, next.getClass());
		assertTrue(splash.isFinishing());
		assertEquals(42356600, Phone.prefs().getInt("Lat", 0));
	}
}
