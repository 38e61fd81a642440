package com.ixsano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ViewAnimator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

public class UploadTest extends PhoneTests {

	/**
	 * The video that the picker returns; both the media provider and the byte supplier answer for
	 * it.
	 */
	static final Uri VIDEO = Uri.parse("content://media/external/video/media/7");
	/**
	 * 40000 bytes, so each quarter written to the pipe below is 10000 bytes, or 25 percent.
	 */
	static final byte[] CLIP = new byte[40000];
	static {
		// Each byte is i*31 cut to eight bits, so the bytes vary, and a stored file that is out of
		// order or truncated fails the comparison.
		for (int i = 0; i < CLIP.length; i++)
			CLIP[i] = (byte) (i * 31);
	}

	/**
	 * Created once per test in setUp; every bind to UploadService gets its binder.
	 */
	ServiceController<UploadService> service;

	@Before
	public void setUp() throws Exception {
		// the phone's media store: the size and the bytes of the video that the picker returns
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			// Whatever is asked, the answer is one row holding the clip's length, which the upload
			// sends as fs. The query must name exactly one column, since MatrixCursor rejects a
			// row of another width.
			public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
				MatrixCursor cursor = new MatrixCursor(columns);
				cursor.addRow(new Object[] { CLIP.length });
				return cursor;
			}

			public String getType(Uri uri) {
				// Any URI is reported as mp4 video.
				return "video/mp4";
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String where, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String where, String[] args) {
				return 0;
			}
		});
		// Each read opens a new stream over the clip, so the clip can be read more than once; the
		// pipe tests replace this with a single stream.
		shadowOf(Phone.app().getContentResolver()).registerInputStreamSupplier(VIDEO, () -> new ByteArrayInputStream(CLIP));
		// UploadService as Android would bind it by name; tests hand it what Upload starts
		service = Robolectric.buildService(UploadService.class).create();
		// Binds to this component name go to the one service created above, and onStartCommand is
		// not called.
		shadowOf(Phone.app()).setComponentNameAndServiceForBindService(
				new ComponentName("com.ixsano", "com.ixsano.UploadService"), service.get().onBind(null));
	}

	/**
	 * The last screen of a class (or action) that was started, passing over the other screens and services
	 * started since; null when there is none.
	 */
	static Intent started(String what) {
		// An intent matches by its action, or by its component's class when it has one; implicit
		// intents such as the picker's match only by action.
		for (Intent i; (i = shadowOf(Phone.app()).getNextStartedActivity()) != null;)
			if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName()))
				return i;
		return null;
	}

	/** Waits for a screen of the class to be started, and opens it. */
	static <T extends Activity> T open(Class<T> type) {
		Intent[] intent = new Intent[1];
		// This polls for up to ten seconds and drains the queue on each poll.
		assertTrue(Phone.waitFor(() -> (intent[0] = started(type.getName())) != null));
		return type.cast(Phone.open(intent[0]));
	}

	/** The intents that started UploadService with an upload (binding it records one without extras). */
	static List<Intent> uploadsStarted() {
		List<Intent> started = new ArrayList<>();
		for (Intent intent : shadowOf(Phone.app()).getAllStartedServices())
			if (intent.getExtras() != null) started.add(intent);
		return started;
	}

	/**
	 * A logged-in user with a location chooses Upload in Explore's menu and picks the video in GetVideoFile,
	 * which opens Upload. As on a phone, the picker covers the screen, which restarts before it gets the result.
	 */
	Upload pick() {
		// Logged in and located, GetVideoFile goes straight to the picker rather than to login or
		// the location question.
		Phone.logIn("alice", 1);
		Phone.locate(42.3566, -71.0620);
		Explore explore = Robolectric.buildActivity(Explore.class).setup().get();
		shadowOf(explore).clickMenuItem(R.id.menu_upload_info);
		ActivityController<GetVideoFile> screen = Robolectric.buildActivity(GetVideoFile.class,
				started(GetVideoFile.class.getName())).setup();
		GetVideoFile get = screen.get();
		Intent picker = started(Intent.ACTION_GET_CONTENT);
		assertEquals("video/*", picker.getType());
		// The picker covering the screen pauses and stops it. Restart brings the screen back
		// before the result arrives, as on a phone, and it must not open a second picker.
		screen.pause().stop().restart();
		// The picked video's URI comes back as the result's data; GetVideoFile then finishes and
		// starts Upload.
		shadowOf(get).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(VIDEO));
		assertTrue(get.isFinishing());
		Upload upload = open(Upload.class);
		assertNull("one picker only", started(Intent.ACTION_GET_CONTENT));
		return upload;
	}

	/** Fills the title and sends; hands the upload that Upload started to the service, as Android would. */
	UploadInProgress send(Upload upload, String title) {
		Phone.type(upload, R.id.title, title);
		upload.findViewById(R.id.send_button).performClick();
		UploadInProgress shown = open(UploadInProgress.class);
		// Flags are 0 and the start id is 1; the first intent with extras is the upload just sent.
		service.withIntent(uploadsStarted().get(0)).startCommand(0, 1);
		return shown;
	}

	@Test
	public void pickOpensUploadWithTheVideo() {
		Upload upload = pick();
		// filename holds the content URI as a string, not a file path.
		assertEquals(VIDEO.toString(), upload.filename);
		assertEquals("Upload Tour Stop", Phone.text(upload, R.id.header_label));
		assertEquals(1, ((ViewAnimator) upload.findViewById(R.id.switcher_menu)).getDisplayedChild());
	}

	@Test
	public void pickerOpensOnceWhenTheProcessDiedWhilePicking() {
		Phone.logIn("alice", 1);
		Phone.locate(42.3566, -71.0620);
		Bundle saved = new Bundle();
		// setup opens the picker, and the state is saved after stop, as happens before Android
		// kills the process.
		Robolectric.buildActivity(GetVideoFile.class).setup().pause().stop().saveInstanceState(saved);
		assertNotNull(started(Intent.ACTION_GET_CONTENT));
		// Android makes the screen again from its saved state, then hands it the picker's result
		ActivityController<GetVideoFile> again = Robolectric.buildActivity(GetVideoFile.class).create(saved).start()
				.restoreInstanceState(saved).postCreate(saved);
		shadowOf(again.get()).callOnActivityResult(again.get().REQUEST_SELECT_VIDEO, Activity.RESULT_OK, new Intent().setData(VIDEO));
		assertTrue(again.get().isFinishing());
		assertNull("one picker only", started(Intent.ACTION_GET_CONTENT));
	}

	@Test
	public void pickAsksForLoginThenLocation() {
		// Android skips onStart for an activity that finishes in onCreate
		GetVideoFile get = Robolectric.buildActivity(GetVideoFile.class).create().get();
		assertNotNull(started(LoginCall.class.getName()));
		assertTrue(get.isFinishing());

		Phone.logIn("alice", 1);
		// Logged in but with no stored location, the screen asks before it uses the location.
		GetVideoFile asking = Robolectric.buildActivity(GetVideoFile.class).setup().get();
		AlertDialog consent = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Ixsano would like to use your current location", shadowOf(consent).getMessage().toString());
		consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent[] splash = new Intent[1];
		// Consent hands over to the splash screen, naming GetVideoFile as the screen to come back
		// to.
		assertTrue(Phone.waitFor(() -> (splash[0] = started(Ixsano.class.getName())) != null));
		assertEquals("GetVideoFile", splash[0].getStringExtra("NextActivity"));
		assertTrue(asking.isFinishing());
	}

	@Test
	public void titleCheckAsksTheServer() {
		Upload upload = pick();
		Phone.type(upload, R.id.title, "Harbor Lights");
		upload.findViewById(R.id.check_title_button).performClick();
		assertTrue(Phone.waitFor(() -> Phone.text(upload, R.id.title_error).equals("Title available!")));
		// The check sends the title as name, and as cid it sends the nickname, not the customer ID
		// 1.
		Map<String, String> asked = Phone.server.received("/app/CheckTSTitle").get(0);
		assertEquals("Harbor Lights", asked.get("name"));
		assertEquals("alice", asked.get("cid"));
	}

	@Test
	public void titleAlreadyUsedIsRefused() {
		Upload upload = pick();
		Phone.type(upload, R.id.title, "old north church");
		upload.findViewById(R.id.check_title_button).performClick();
		assertTrue(Phone.waitFor(() -> Phone.text(upload, R.id.title_error).equals("Title already used")));
		upload.findViewById(R.id.send_button).performClick();
		// Sending checks the title again and shows the refusal in the upload error; the form stays
		// shown and no upload starts.
		assertTrue(Phone.waitFor(() -> Phone.text(upload, R.id.upload_error).equals("Title already used")));
		assertEquals(1, ((ViewAnimator) upload.findViewById(R.id.switcher_menu)).getDisplayedChild());
		assertTrue(uploadsStarted().isEmpty());
	}

	@Test
	public void emptyTitleIsRefusedWithoutAsking() {
		Upload upload = pick();
		upload.findViewById(R.id.check_title_button).performClick();
		// An empty title is refused on the phone without any request.
		assertEquals("Enter title", Phone.text(upload, R.id.title_error));
		upload.findViewById(R.id.send_button).performClick();
		// The message ends with a newline, and the comparison includes it.
		assertEquals("Enter unique title.\n", Phone.text(upload, R.id.upload_error));
		assertTrue(Phone.server.received("/app/CheckTSTitle").isEmpty());
		assertTrue(uploadsStarted().isEmpty());
	}

	@Test
	public void sendUploadsTheVideoAsANewStop() throws Exception {
		// a SIM that holds no phone number: the upload carries an empty phid
		shadowOf(Phone.app().getSystemService(TelephonyManager.class)).setLine1Number("");
		Upload upload = pick();
		Phone.type(upload, R.id.desc, "Boats at dusk");
		upload.findViewById(R.id.addr_checkbox).performClick();
		Phone.type(upload, R.id.city, "Boston");
		Phone.type(upload, R.id.street, "1 Rue du Café");
		UploadInProgress shown = send(upload, "Harbor Lights");
		assertTrue(Phone.text(shown, R.id.message).startsWith("Your tour stop, Harbor Lights, is being uploaded"));
		assertTrue(upload.isFinishing());
		assertTrue(Phone.waitFor(() -> Phone.server.data.find("stops", "title", "Harbor Lights") != null));
		Map<String, String> stop = Phone.server.data.find("stops", "title", "Harbor Lights");
		assertEquals("alice", stop.get("owner"));
		assertEquals("false", stop.get("completed"));
		assertEquals("Boats at dusk", stop.get("descr"));
		// With no tags given, the stop gets "No tags".
		assertEquals("No tags", stop.get("tags"));
		assertEquals("1 Rue du Café", stop.get("street"));
		assertEquals("Boston", stop.get("city"));
		// The stored file holds exactly the clip's bytes.
		assertArrayEquals(CLIP, Files.readAllBytes(Path.of(stop.get("file"))));
		assertEquals(String.valueOf(CLIP.length), Phone.server.received("/app/Upload").get(0).get("fs"));
		// The empty line-1 number set above arrives as an empty phid.
		assertEquals("", Phone.server.received("/app/Upload").get(0).get("phid"));
	}

	@Test
	public void leavingDuringTheTitleCheckSendsNothing() {
		// A second Upload built from the same intent lets the test drive its lifecycle.
		ActivityController<Upload> screen = Robolectric.buildActivity(Upload.class, pick().getIntent()).setup();
		Phone.type(screen.get(), R.id.title, "Harbor Lights");
		// Send starts the title check. The screen is destroyed before the answer comes, and two
		// real seconds give that answer time to arrive.
		screen.get().findViewById(R.id.send_button).performClick();
		screen.pause().stop().destroy();
		Phone.settle(Duration.ofSeconds(2));
		assertTrue(uploadsStarted().isEmpty());
		assertNull(started(UploadInProgress.class.getName()));
	}

	@Test
	public void twoUploadsSentTogetherBothReachTheServer() {
		for (String title : new String[] { "Harbor Lights", "Night Ferry" }) {
			// Each round logs in again and picks through a new Explore screen.
			Upload upload = pick();
			Phone.type(upload, R.id.title, title);
			upload.findViewById(R.id.send_button).performClick();
			open(UploadInProgress.class);
		}
		// both reach the service before its main thread runs again
		for (Intent upload : uploadsStarted())
			service.withIntent(upload).startCommand(0, 1);
		assertTrue(Phone.waitFor(() -> Phone.server.data.find("stops", "title", "Harbor Lights") != null
				&& Phone.server.data.find("stops", "title", "Night Ferry") != null));
	}

	@Test
	public void serviceRestartedWithoutAnIntentKeepsRunning() throws Exception {
		// as Android restarts a sticky service after killing its process
		service.get().onStartCommand(null, 0, 2);
		// asInterface on a binder from the same process returns the service's own object, so
		// getTitles runs directly; with no uploads it gives null.
		assertNull(IUploadServiceComm.Stub.asInterface(service.get().onBind(null)).getTitles());
	}

	@Test
	public void uploadsShowsProgressAndRemovesOnRequest() throws Exception {
		PipedOutputStream phone = new PipedOutputStream();
		// The pipe buffers the whole clip, so the test's writes never block, while the upload's
		// reads wait for each part the test lets through.
		PipedInputStream video = new PipedInputStream(phone, CLIP.length);
		shadowOf(Phone.app().getContentResolver()).registerInputStreamSupplier(VIDEO, () -> video);
		UploadInProgress shown = send(pick(), "Harbor Lights");
		// A quarter, 10000 of 40000 bytes, so the row should show 25.
		phone.write(CLIP, 0, CLIP.length / 4);
		shown.findViewById(R.id.progress_button).performClick();
		Uploads uploads = open(Uploads.class);
		ViewGroup rows = (ViewGroup) uploads.findViewById(R.id.data_block);
		assertTrue(Phone.waitFor(() -> rows.getChildCount() == 1));
		View row = rows.getChildAt(0);
		// The first title view in the screen is the row's.
		assertEquals("Harbor Lights", Phone.text(uploads, R.id.title));
		ProgressBar progress = (ProgressBar) row.findViewById(R.id.progress);
		assertTrue(Phone.waitFor(() -> progress.getProgress() == 25));
		phone.write(CLIP, CLIP.length / 4, CLIP.length / 4);
		assertTrue(Phone.waitFor(() -> progress.getProgress() == 50));

		// The row's cancel icon asks first; the positive button removes the upload, and the list
		// reopens itself.
		row.findViewById(R.id.cancel_image).performClick();
		AlertDialog remove = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		remove.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Uploads after = open(Uploads.class);
		// Child 2 of the switcher shows the empty message.
		assertTrue(Phone.waitFor(() -> ((ViewAnimator) after.findViewById(R.id.switcher_menu)).getDisplayedChild() == 2));
		assertEquals("No tour stops are being uploaded.", Phone.text(after, R.id.no_data_block));
		// the rest of the video comes, and makes no stop
		try {
			// Once the removed upload has stopped reading, writing to the pipe throws, which is
			// expected here.
			phone.write(CLIP, CLIP.length / 2, CLIP.length - CLIP.length / 2);
			phone.close();
		} catch (IOException readEndDead) {
			// the removed upload read no more
		}
		// Two real seconds pass with no stop stored, because the removed upload makes none.
		assertFalse(Phone.waitFor(Duration.ofSeconds(2), () -> Phone.server.data.find("stops", "title", "Harbor Lights") != null));
	}

	@Test
	public void uploadsOutlivesItsServiceDisconnecting() throws Exception {
		PipedOutputStream phone = new PipedOutputStream();
		PipedInputStream video = new PipedInputStream(phone, CLIP.length);
		shadowOf(Phone.app().getContentResolver()).registerInputStreamSupplier(VIDEO, () -> video);
		send(pick(), "Harbor Lights").findViewById(R.id.progress_button).performClick();
		Uploads uploads = open(Uploads.class);
		phone.write(CLIP, 0, CLIP.length / 4);
		ViewGroup rows = (ViewGroup) uploads.findViewById(R.id.data_block);
		assertTrue(Phone.waitFor(() -> rows.getChildCount() == 1));
		// the service's process dies: Android tells each connection
		for (ServiceConnection connection : shadowOf(Phone.app()).getBoundServiceConnections())
			connection.onServiceDisconnected(new ComponentName("com.ixsano", "com.ixsano.UploadService"));
		// The list then shows this text in place of a status.
		assertTrue(Phone.waitFor(() -> Phone.text(uploads, R.id.status).equals("No status available")));
		// The rest of the clip and the close let the upload's reader finish, so stopServer's wait
		// for com.ixsano threads can end.
		phone.write(CLIP, CLIP.length / 4, CLIP.length - CLIP.length / 4);
		phone.close();
	}
}
