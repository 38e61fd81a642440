/*
 * Plays tours, stops and ads through IxsanoMediaPlayer against the server that Phone runs, with
 * ShadowMediaPlayer acting as the device's player. setUp registers every section's media URL and
 * duration, and records each player the app creates in device. Tests open the player the way a
 * page would, wait in playing until the first section sounds, and press controls through click.
 * click also waits for the matching StreamInfo command the app reports to the server. stream,
 * commands and marked read back the last stream request, the reported commands and the gallery's
 * tinted items.
 */
package com.ixsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.IxsanoServer;

public class MediaPlayerTest extends PhoneTests {

	/** The phone's media player, once the app has made it. */
	private ShadowMediaPlayer device;

	@Before
	public void setUp() throws Exception {
		// the phone's media player knows each media file that the stand-in serves, and its length
		for (Map<String, String> section : Phone.server.data.table("sections"))
			ShadowMediaPlayer.addMediaInfo(media(section.get("media")), new MediaInfo(Integer.parseInt(section.get("duration")), 0));
		// The listener is static in ShadowMediaPlayer, so it is set again in each setUp to point
		// device at this test's player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> device = shadow);
	}

	@Test
	public void playsATourSectionBySectionAndReportsEachStep() {
		Phone.logIn("alice", 1);
		// Arguments follow show: tsID, ctID, tID, adID, paid. So this asks for tour 1 as paid, and
		// the stream request carries tid 1 and the logged-in nickname as cid.
		IxsanoMediaPlayer player = playing(open(-1, -1, 1, -1, true).get());
		assertEquals("1 rnad low alice", stream("tid", "ttype", "res", "cid"));
		assertEquals("Park Street Church", Phone.text(player, R.id.media_title));
		assertEquals("Sec 1 of 1", Phone.text(player, R.id.file_count));
		assertEquals(media("stop2.mp3"), device.getDataSource());
		assertTrue(device.isReallyPlaying());
		assertTrue(player.findViewById(R.id.image).isShown());

		// 62 seconds of phone time outlast the first section, so playback moves to the next stop's
		// video, which is shown on the surface.
		Phone.pass(Duration.ofSeconds(62));
		Phone.waitFor(() -> device.isReallyPlaying());
		assertEquals("Granary Burying Ground", Phone.text(player, R.id.media_title));
		assertEquals(media("stop3.mp4"), device.getDataSource());
		assertTrue(player.findViewById(R.id.surface).isShown());
		// The move to the next file is also reported to the server as a StreamInfo command.
		assertTrue(Phone.waitFor(() -> commands().contains("Loaded media for file 1")));
	}

	@Test
	public void controlsMoveThroughSectionsAndStops() {
		Phone.logIn("alice", 1);
		IxsanoMediaPlayer player = playing(open(-1, -1, 1, -1, true).get());
		// click fails unless its command is reported, so each press checks both the screen and the
		// report.
		click(player, R.id.pause, "Pause button clicked");
		assertFalse(device.isReallyPlaying());
		assertTrue(player.findViewById(R.id.play).getVisibility() == View.VISIBLE);
		click(player, R.id.play, "Play button clicked");
		assertTrue(device.isReallyPlaying());

		click(player, R.id.ffwd, "Next section button clicked");
		assertEquals("Granary Burying Ground", Phone.text(player, R.id.media_title));
		click(player, R.id.next, "Next tour stop button clicked");
		click(player, R.id.next, "Next tour stop button clicked");
		// Two presses of next from Granary Burying Ground reach Old South Meeting House, which has
		// two sections. ffwd and rew step between them, and the count follows.
		assertEquals("Old South Meeting House Sec 1 of 2", Phone.text(player, R.id.media_title) + " " + Phone.text(player, R.id.file_count));
		click(player, R.id.ffwd, "Next section button clicked");
		assertEquals("Old South Meeting House Sec 2 of 2", Phone.text(player, R.id.media_title) + " " + Phone.text(player, R.id.file_count));
		click(player, R.id.rew, "Previous section button clicked");
		assertEquals("Old South Meeting House Sec 1 of 2", Phone.text(player, R.id.media_title) + " " + Phone.text(player, R.id.file_count));
		click(player, R.id.prev, "Previous tour stop button clicked");
		assertEquals("King's Chapel", Phone.text(player, R.id.media_title));

		// a drag of the seek bar to its middle
		SeekBar seek = player.findViewById(R.id.mediacontroller_progress);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
		// The listener is driven by hand as a touch would drive it: starting the drag pauses
		// playback, and stopping it seeks and plays again.
		drag.onStartTrackingTouch(seek);
		assertFalse(device.isReallyPlaying());
		seek.setProgress(50);
		drag.onStopTrackingTouch(seek);
		Phone.waitFor(() -> device.isReallyPlaying());
		// This is only a lower bound, because playback may have run on before the position is
		// read.
		assertTrue(device.getCurrentPositionRaw() >= 32000);

		click(player, R.id.done_button, "Done with media player");
		assertTrue(player.isFinishing());
	}

	@Test
	public void theGalleryMarksTheCurrentStopAndPlaysATappedOne() {
		Phone.logIn("alice", 1);
		IxsanoMediaPlayer player = playing(open(-1, -1, 1, -1, true).get());
		click(player, R.id.zoom, "Zoom Button clicked");
		// The zoom press flips switcher_gallery to its second child, the gallery.
		assertEquals(1, ((ViewAnimator) player.findViewById(R.id.switcher_gallery)).getDisplayedChild());
		Gallery gallery = player.findViewById(R.id.vertgallery);
		// marked reads which items carry a colour filter. The wait lets the gallery lay out before
		// the tint is read.
		assertTrue(Phone.waitFor(() -> marked(gallery).equals("Park Street Church")));
		click(player, R.id.next, "Next tour stop button clicked");
		assertTrue(Phone.waitFor(() -> marked(gallery).equals("Granary Burying Ground")));

		// a tap centres the stop, then clicks it
		int position = 3;
		// setSelection first makes position 3 the selected item. The child index is the position
		// minus the first visible position, because the gallery only holds children for what it
		// shows.
		gallery.setSelection(position);
		gallery.performItemClick(gallery.getChildAt(position - gallery.getFirstVisiblePosition()), position, position);
		Phone.waitFor(() -> commands().contains("Tour Stop 3 clicked in Gallery") && device.isReallyPlaying());
		// Playing a tapped stop switches back to the player's first child.
		assertEquals(0, ((ViewAnimator) player.findViewById(R.id.switcher_gallery)).getDisplayedChild());
		assertEquals("Old South Meeting House", Phone.text(player, R.id.media_title));
		// the gallery, shown again, marks the tapped stop
		click(player, R.id.zoom, "Zoom Button clicked");
		assertTrue(Phone.waitFor(() -> marked(gallery).equals("Old South Meeting House")));
	}

	@Test
	public void theGalleryFetchesEachPictureOnceAndAMissingOneAgainLater() {
		// The audio stop's picture comes slowly and the video stop's is not found, so the test can
		// tell which fetches are repeated.
		Phone.server.route("/stop_audio.png", PagesTest::slowPicture);
		Phone.server.route("/stop_video.png", r -> IxsanoServer.Answer.NOT_FOUND);
		Phone.logIn("alice", 1);
		IxsanoMediaPlayer player = playing(open(-1, -1, 1, -1, true).get());
		click(player, R.id.zoom, "Zoom Button clicked");
		assertEquals(1, Phone.server.received("/stop_video.png").size());
		// the next stop is marked while a picture still comes, so the gallery draws its items again
		click(player, R.id.next, "Next tour stop button clicked");
		assertTrue(Phone.waitFor(() -> Phone.server.received("/stop_video.png").size() > 1));
		Phone.settle(Duration.ofSeconds(1));
		// The slow picture is requested once in all, while the missing one is asked for again.
		assertEquals(1, Phone.server.received("/stop_audio.png").size());
	}

	@Test
	public void anAdFromItsBizPageLocksTheControlsAndOpensItsPage() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		BizPage.show(host, 1);
		Activity page = Phone.next(host);
		// The test waits until the page shows its header right button, and that button must lead
		// to the player for the page's ad.
		Phone.waitFor(() -> page.findViewById(R.id.header_right_button).isShown());
		page.findViewById(R.id.header_right_button).performClick();
		IxsanoMediaPlayer player = playing((IxsanoMediaPlayer) Phone.next(page));
		// An ad stream carries adid 1, tid -1 and ttype sample.
		assertEquals("1 -1 sample", stream("adid", "tid", "ttype"));
		assertEquals("Advertisement", Phone.text(player, R.id.media_title));
		assertEquals(media("ad_chowder.mp3"), device.getDataSource());
		// During an ad none of the section or stop controls is shown.
		for (int id : new int[] { R.id.ffwd, R.id.rew, R.id.prev, R.id.next })
			assertFalse(player.findViewById(id).isShown());
		assertTrue(player.findViewById(R.id.moreinfo_button).isShown());

		// 16 seconds of phone time outlast the ad. The title then reads Finished and play is shown
		// again.
		Phone.pass(Duration.ofSeconds(16));
		assertTrue(Phone.waitFor(() -> "Finished".equals(Phone.text(player, R.id.media_title))));
		assertTrue(player.findViewById(R.id.play).isShown());

		click(player, R.id.moreinfo_button, "Clicked on More Info for AdID=1");
		Intent browse = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		// IxsanoServer.url makes the absolute URL from a path, so the page opened is the server's
		// /biz/chowder.html.
		assertEquals(IxsanoServer.url("/biz/chowder.html"), browse.getDataString());
		assertTrue(player.isFinishing());
	}

	@Test
	public void aSampleOfATourStartsWithAnAdAndOffersLogin() {
		// Without logging in, the paid request is streamed as a sample that starts with the intro
		// ad, and the section controls stay hidden.
		IxsanoMediaPlayer player = playing(open(-1, -1, 1, -1, true).get());
		assertEquals("1 sample", stream("tid", "ttype"));
		assertEquals("Advertisement", Phone.text(player, R.id.media_title));
		assertEquals(media("ad_intro.mp3"), device.getDataSource());
		assertFalse(player.findViewById(R.id.ffwd).isShown());
		click(player, R.id.login_button, "Pressed LogIn Button");
		assertEquals(LoginCall.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
		assertTrue(player.isFinishing());
	}

	@Test
	public void aStreamThatFailsShowsTheError() {
		// Tour 99 yields no media info. The wait ends once switcher_menu can no longer be found,
		// meaning the player has shown its error layout instead.
		IxsanoMediaPlayer player = open(-1, -1, 99, -1, false).get();
		Phone.waitFor(() -> player.findViewById(R.id.switcher_menu) == null);
		assertEquals("Error: Could not get media info", Phone.text(player, R.id.error_message));
		assertTrue(Phone.waitFor(() -> commands().contains("Problem: Problem loading tour info from server")));
	}

	@Test
	public void anIndentedStreamPlays() {
		// This stream is indented with newlines and spaces, so the parser must skip the whitespace
		// between elements.
		Phone.server.route("/app/MobileStream", r -> IxsanoServer.Answer.text("<?xml version=\"1.0\"?>\n<Tours stid=\"1\">\n"
				+ "  <tourStop titleInfo=\"Park Street Church\" tsID=\"2\">\n    <tourNode>\n      <MP3Info>" + IxsanoServer.url("/stop2.mp3")
				+ "</MP3Info>\n      <duration>60000</duration>\n    </tourNode>\n  </tourStop>\n</Tours>\n"));
		// tsID 2 asks for that single stop rather than a tour.
		IxsanoMediaPlayer player = playing(open(2, -1, -1, -1, false).get());
		assertEquals("Park Street Church", Phone.text(player, R.id.media_title));
		assertEquals(media("stop2.mp3"), device.getDataSource());
	}

	@Test
	public void aSurfaceMadeAgainKeepsThePlaceInTheTour() {
		Phone.logIn("alice", 1);
		IxsanoMediaPlayer player = playing(open(-1, -1, 1, -1, true).get());
		click(player, R.id.ffwd, "Next section button clicked");
		ShadowMediaPlayer first = device;
		// the video section shows the surface again, and the phone makes it anew
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player.findViewById(R.id.surface)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		// After 300 ms device must still be the same shadow, so no new player was made, and the
		// title is still the second section's.
		run(Duration.ofMillis(300));
		assertSame(first, device);
		assertEquals("Granary Burying Ground", Phone.text(player, R.id.media_title));
	}

	@Test
	public void aMediaErrorSkipsOnlyItsSection() {
		// The error is scheduled one second into stop2.mp3, the first section, and passing two
		// seconds sets it off.
		ShadowMediaPlayer.getMediaInfo(media("stop2.mp3")).scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		Phone.logIn("alice", 1);
		IxsanoMediaPlayer player = playing(open(-1, -1, 1, -1, true).get());
		Phone.pass(Duration.ofSeconds(2));
		Phone.waitFor(() -> device.isReallyPlaying());
		// The toast uses its own layout, with the message in a TextView whose id is text.
		assertEquals("Network problem", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
		assertEquals("Granary Burying Ground", Phone.text(player, R.id.media_title));
	}

	@Test
	public void leavingWhileItLoadsClosesCleanly() {
		ActivityController<IxsanoMediaPlayer> player = open(-1, -1, 1, -1, false);
		// The activity is destroyed before playing is ever reached. After a further second no
		// player may have been made, so device is still null.
		player.pause().stop().destroy();
		run(Duration.ofSeconds(1));
		assertNull(device);
	}

	/** Opens the player as the app's pages do. */
	private static ActivityController<IxsanoMediaPlayer> open(int tsID, int ctID, int tID, int adID, boolean paid) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		IxsanoMediaPlayer.show(host, tsID, ctID, tID, adID, paid);
		// show builds the intent the way the app's pages do. That intent is taken from the host's
		// next started activity and set up in its own controller.
		return Robolectric.buildActivity(IxsanoMediaPlayer.class, shadowOf(host).getNextStartedActivity()).setup();
	}

	/** Waits for the stream, has the phone make the player's surface, and waits for the first section to play. */
	private IxsanoMediaPlayer playing(IxsanoMediaPlayer player) {
		ViewAnimator screen = player.findViewById(R.id.switcher_menu);
		// Child 1 of switcher_menu is the player, and it is shown once the stream has loaded.
		assertTrue(Phone.waitFor(() -> screen.getDisplayedChild() == 1));
		SurfaceView surface = player.findViewById(R.id.surface);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// The fake holder's callbacks are told the surface was created, since nothing else calls
		// them here. A player appears only after that.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		assertTrue(Phone.waitFor(() -> device != null && device.isReallyPlaying()));
		return player;
	}

	private static void click(Activity player, int id, String command) {
		player.findViewById(id).performClick();
		// The command doubles as the failure message, so a failed wait names the report that never
		// came.
		assertTrue(command, Phone.waitFor(() -> commands().contains(command)));
		// 300 more ms let the effects of the press land before the caller checks them.
		run(Duration.ofMillis(300));
	}

	/** Lets the phone's time run on for a while of real time. */
	static void run(Duration time) {
		// The condition never holds, so waitFor spends the whole given time and moves phone time
		// on by 20 ms on each poll.
		Phone.waitFor(time, () -> {
			Phone.pass(Duration.ofMillis(20));
			return false;
		});
	}

	private static DataSource media(String file) {
		// The same absolute URL the server serves is used, so the result can be compared with
		// device.getDataSource().
		return DataSource.toDataSource(IxsanoServer.url("/" + file));
	}

	/** The values of the last stream request. */
	private static String stream(String... names) {
		List<Map<String, String>> calls = Phone.server.received("/app/MobileStream");
		List<String> values = new ArrayList<>();
		for (String name : names)
			values.add(calls.get(calls.size() - 1).get(name));
		return String.join(" ", values);
	}

	/** The commands of the StreamInfo messages that the stand-in recorded. */
	private static List<String> commands() {
		List<String> commands = new ArrayList<>();
		for (Map<String, String> message : Phone.server.data.table("messages")) {
			String xml = message.get("xml");
			// 9 is the length of <Command>, so only the text between the tags is kept. A message
			// without these tags would make the substring throw.
			commands.add(xml.substring(xml.indexOf("<Command>") + 9, xml.indexOf("</Command>")));
		}
		return commands;
	}

	/** The titles of the gallery's items that are tinted as the current one, joined. */
	private static String marked(Gallery gallery) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < gallery.getChildCount(); i++) {
			ViewGroup item = (ViewGroup) gallery.getChildAt(i);
			// Any colour filter on an item's image counts as marked. Titles are joined in gallery
			// order with commas, and an empty string means none is marked.
			if (((ImageView) item.findViewById(R.id.image)).getColorFilter() != null)
				titles.add(Phone.text(item, R.id.title));
		}
		return String.join(",", titles);
	}

}
