/*
 * Callbacks for a click, a long click or a checked-state change on an adapter item, identified by
 * position.
 */
package com.tellevel.astrachat.views;

import android.widget.CompoundButton;

public interface AdapterEventListener {

	void onAdapterLongClickHandler(int position);
	void onAdapterClickHandler(int position);
	void onAdapterCheckedChangedHandler(int position, boolean isChecked, CompoundButton buttonView);

}
