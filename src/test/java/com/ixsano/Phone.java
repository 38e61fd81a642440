package com.ixsano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;

import standin.IxsanoServer;

/** What a phone and the server do around the app in the tests: the stand-in, the location and time. */
final class Phone {

	static IxsanoServer server;

	private Phone() {
	}

	/** Starts the server stand-in afresh, from its seed data. */
	static IxsanoServer startServer() throws Exception {
		// Stopping first means a server left by an earlier run is gone, and its app threads have
		// ended, before the new one starts.
		stopServer();
		// The address, keystore directory and password come from the standin.address, standin.dir
		// and standin.password properties, which must all be set.
		server = new IxsanoServer(Path.of("stubs/server")).start(System.getProperty("standin.address"),
				Path.of(System.getProperty("standin.dir"), "server.p12"),
				System.getProperty("standin.password").toCharArray());
		return server;
	}

	/** Stops the stand-in, then waits until no other thread runs the app's code, so nothing of one test reaches the next. */
	static void stopServer() {
		if (server != null) server.stop();
		server = null;
		// Any thread other than this one with a com.ixsano frame on its stack counts as still
		// running; the test thread is left out because the tests' own classes are in com.ixsano
		// too. After ten seconds the wait gives up and its result is dropped.
		waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey() != Thread.currentThread()
				&& Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("com.ixsano."))));
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		// This is the same file the app writes; SearchTest reads Lat from it after the app stores
		// a geocoded place.
		return app().getSharedPreferences("IxsanoPrefsFile", Context.MODE_PRIVATE);
	}

	/**
	 * Grants the permissions that the manifest asks for at install and turns both location providers on.
	 * Frames are drawn only as time passes, so the splash's endless slideshow takes time as on a phone.
	 */
	static void install() {
		// With the choreographer paused, frames are drawn only when the looper's clock moves,
		// through pass or waitFor.
		ShadowChoreographer.setPaused(true);
		ShadowApplication shadow = shadowOf(app());
		shadow.grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE,
				android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
				android.Manifest.permission.READ_PHONE_STATE);
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// where the app reads which providers the user allows
		Settings.System.putString(app().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
	}

	/** Reports a fix from the gps provider. */
	static void fix(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		// Both timestamps come from the current clocks, so the fix carries the times a real fix
		// made now would.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
	}

	/** Stores a location as a fix would have. */
	static void locate(double lat, double lng) {
		// Degrees are stored as ints in millionths, cut toward zero: 42.3566 becomes 42356600, as
		// SearchTest checks.
		prefs().edit().putInt("Lat", (int) (lat * 1e6)).putInt("Lng", (int) (lng * 1e6)).putBoolean("FromGPS", true).commit();
	}

	/** Stores a login as LoginCall does, with a session that the stand-in opened. */
	static void logIn(String nickname, int customerID) {
		// This needs a started server, because openSession supplies the SessionID. commit writes
		// before it returns, so a screen built next reads the login.
		prefs().edit().putInt("CustomerID", customerID).putString("Nickname", nickname)
				.putString("SessionID", server.openSession(nickname)).commit();
	}

	/** Runs the main looper while other threads work, until the condition holds or ten seconds (real) pass. */
	static boolean waitFor(BooleanSupplier condition) {
		return waitFor(Duration.ofSeconds(10), condition);
	}

	/** Runs the main looper while other threads work, for a while of real time. */
	static void settle(Duration time) {
		// The condition never holds, so this always runs for the whole time and returns false.
		waitFor(time, () -> false);
	}

	static boolean waitFor(Duration timeout, BooleanSupplier condition) {
		// The deadline is wall-clock time, not the looper's, so background threads get real time
		// to answer.
		long end = System.currentTimeMillis() + timeout.toMillis();
		while (System.currentTimeMillis() < end) {
			// a frame passes while the phone waits, so results held behind a pending draw come through
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			// The condition is checked after the frame, so even a condition that is already true
			// costs 16 ms of looper time.
			if (condition.getAsBoolean()) return true;
			try {
				// Each round moves the looper 16 ms but sleeps about 20 ms of real time, which
				// lets other threads work.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Lets the app's clock run on, a frame at a time. */
	static void pass(Duration time) {
		// Steps are whole frames, so the time is rounded up to a multiple of 16: 100 ms runs 7
		// frames, or 112 ms; 6 s runs exactly 375 frames; zero runs none.
		for (long ms = 0; ms < time.toMillis(); ms += 16)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	/** The text that a screen shows in one of its views. */
	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	static String text(View parent, int id) {
		// The view must exist and be a TextView, or this throws.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Types into a screen's text field. */
	static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** Opens the screen that an activity started last, as Android would, or returns null. */
	static Activity next(Activity from) {
		// Intents started from the activity come first, then those started from the application
		// context. Taking an intent removes it, so each one is opened once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) intent = shadowOf(app()).getNextStartedActivity();
		return intent == null ? null : open(intent);
	}

	/** Opens the screen of an intent as Android does: one that finishes in onCreate goes no further. */
	static Activity open(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).create();
			// The later steps follow Android's order: start, post-create, resume, visible, then
			// top resumed.
			if (!screen.get().isFinishing()) screen.start().postCreate(null).resume().visible().topActivityResumed(true);
			return screen.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the activity to start another, and opens it. */
	static Activity waitForNext(Activity from) {
		// A one-slot array lets the lambda keep what next returned; it stays null if nothing
		// starts within ten seconds.
		Activity[] found = new Activity[1];
		waitFor(() -> (found[0] = next(from)) != null);
		return found[0];
	}
}
