// Stand-in for the Google Maps add-on's MapActivity (map renderer and service, which can't be had here): a plain Activity.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
