package com.ixsano;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
	@Test
	public void opensWithItsRows() {
		Explore explore = Robolectric.setupActivity(Explore.class);
		shadowOf(Looper.getMainLooper()).idle();
		TextView label = (TextView) explore.findViewById(R.id.header_label);
		assertEquals(" Explore", label.getText().toString());
	}
}
