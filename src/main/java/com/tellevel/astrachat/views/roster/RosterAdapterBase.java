/*
 * Abstract RecyclerView adapter base with one static refresh timestamp shared by all instances.
 */
package com.tellevel.astrachat.views.roster;

import android.support.v7.widget.RecyclerView;

public abstract class RosterAdapterBase extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	public static long lastRefreshMillis;	

}
