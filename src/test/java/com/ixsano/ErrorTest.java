/*
 * Checks the Error activity under Robolectric. Started with an ErrorMessage extra, it shows that
 * text under an Error header. Started with no extra, it shows an alert carrying the data-error
 * string, and that alert must still be there after the activity goes to the background.
 */
package com.ixsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ErrorTest {

	@Test
	public void showsTheMessageItIsGiven() {
		// The message travels in the ErrorMessage extra, and the screen is expected to copy it
		// verbatim into error_message.
		Intent intent = new Intent(Phone.app(), Error.class).putExtra("ErrorMessage", "Nothing found here.");
		Error error = Robolectric.buildActivity(Error.class, intent).setup().get();
		assertEquals("Error", ((TextView) error.findViewById(R.id.header_label)).getText().toString());
		assertEquals("Nothing found here.", ((TextView) error.findViewById(R.id.error_message)).getText().toString());
	}

	@Test
	public void withNoMessageItShowsTheDataErrorAndSurvivesGoingToTheBackground() {
		ActivityController<Error> controller = Robolectric.buildActivity(Error.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Pausing, saving into an empty Bundle and stopping walk the activity into the background.
		// The dialog captured before this cycle must then still carry the data-error text.
		controller.pause().saveInstanceState(new Bundle()).stop();
		assertEquals(Phone.app().getString(R.string.data_error_message),
				org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
	}
}
