/*
 * Lets a caller obtain the Activity that backs the implementing object.
 */
package com.tellevel.astrachat.views;

import android.app.Activity;

public interface ActivityProvider {
	Activity getActivity();
}
