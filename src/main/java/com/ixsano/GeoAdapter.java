/*
 * Passes the layout resource and any initial items straight to ArrayAdapter, adding no behaviour
 * beyond its type parameter.
 */
package com.ixsano;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The drop-down adapter of the search and address boxes: each row shows its item's toString.
 */
public class GeoAdapter<T> extends ArrayAdapter<T> {

	public GeoAdapter(Context context, int resource) {
		super(context, resource);
	}

	public GeoAdapter(Context context, int resource, List<T> items) {
		super(context, resource, items);
	}
}
