/*
 * Forwards count, items, ids and row views unchanged to delegate, so a subclass can override
 * single methods while the rest follows the wrapped adapter. Every method reads delegate, so it
 * must be non-null before the list asks for rows.
 */
package com.ixsano;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * A BaseAdapter over another adapter, kept in delegate. It keeps its own observers, so its
 * notifyDataSetChanged reaches the list it is set on.
 */
public class AdapterWrapper extends BaseAdapter {

	protected ListAdapter delegate = null;

	public AdapterWrapper(ListAdapter delegate) {
		this.delegate = delegate;
	}

	public int getCount() {
		return delegate.getCount();
	}

	public Object getItem(int position) {
		return delegate.getItem(position);
	}

	public long getItemId(int position) {
		return delegate.getItemId(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return delegate.getView(position, convertView, parent);
	}
}
