/*
 * Recycler view holder with a rounded image view and an item id; the constructor leaves both unset
 * for the adapter to fill in.
 */
package com.tellevel.astrachat.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemViewHolder extends RecyclerView.ViewHolder {
	public RoundedImageView image;
	public long itemId;

	public ItemViewHolder(View v) {
		super(v);
	}
}
