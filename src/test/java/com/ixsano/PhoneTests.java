package com.ixsano;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tests of the app on a phone, each with its own fresh stand-in server. */
@RunWith(RobolectricTestRunner.class)
abstract class PhoneTests {

	@Before
	public void setUpPhone() throws Exception {
		Phone.install();
		Phone.startServer();
	}

	@After
	public void tearDownPhone() {
		Phone.stopServer();
	}
}
