/*
 * Walks the app from launch in a single test. It shows the launcher screen and reports a fix.
 * Then, up to eight times, it lets six seconds of app time pass, waits for the screen just shown
 * to start another, lets background work run for three seconds of real time, and shows the new
 * screen. The walk ends at the first screen that starts nothing within ten seconds, so at most
 * nine screens are printed.
 */
package com.ixsano;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here, where Robolectric is its host: starts the server stand-in, runs the manifest's
 * launcher as a phone would, reports a location fix (-Dlat, -Dlng) and prints each screen it reaches,
 * saving a picture of each under target/screens. Run with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Phone.install();
		Phone.startServer();
		Intent launch = Phone.app().getPackageManager().getLaunchIntentForPackage("com.ixsano");
		// The launch intent comes from the manifest's launcher entry, so the package must declare
		// one.
		Activity screen = Robolectric.buildActivity(Ixsano.class, launch).setup().get();
		show(screen, 1);
		// Without -Dlat or -Dlng the fix defaults to 42.3566, -71.0620. It comes after the first
		// screen is up, so that screen receives it.
		Phone.fix(Double.parseDouble(System.getProperty("lat", "42.3566")), Double.parseDouble(System.getProperty("lng", "-71.0620")));
		for (int n = 2; n < 10; n++) {
			Phone.pass(Duration.ofSeconds(6));
			Activity next = Phone.waitForNext(screen);
			if (next == null) break;
			screen = next;
			Phone.settle(Duration.ofSeconds(3));
			show(screen, n);
		}
		Phone.stopServer();
	}

	private static void show(Activity screen, int n) throws Exception {
		// 100 ms runs seven frames, so the screen draws before it is read.
		Phone.pass(Duration.ofMillis(100));
		StringBuilder texts = new StringBuilder();
		View root = screen.getWindow().getDecorView();
		texts(root, texts);
		System.out.println("Screen " + n + ": " + screen.getClass().getSimpleName() + texts);
		// A root that has not been laid out yet has zero size, and createBitmap throws on that.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, n + "-" + screen.getClass().getSimpleName() + ".png"))) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void texts(View view, StringBuilder into) {
		// isShown is false when the view or any ancestor is hidden, so whole hidden branches are
		// skipped.
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			into.append("\n  ").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), into);
	}
}
