package com.tellevel.astrachat.views.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.melreno.astrachat.AppResources;

import app.emoticon.EmoticonEntry;
import app.emoticon.EmoticonManager;

/**
 * ImageView cell for one emoticon. It starts with a loading image and background. setEmoticon
 * stores the entry and its resourceId and hands the view to EmoticonManager.loadInto, and a click
 * passes the stored entry to the listener.
 */
public class EmoticonImageView extends ImageView implements View.OnClickListener {

	private EmoticonEntry emoticon;
	/**
	 * A copy of the entry's resourceId taken in setEmoticon; it stays 0 until then.
	 */
	public int resourceId;

	/**
	 * Fixed at EmoticonManager.defaultSize when the view is built.
	 */
	public final int size;
	private final OnEmoticonClickListener listener;

	public EmoticonImageView(Context context, OnEmoticonClickListener listener) {
		super(context);
		this.listener = listener;
		size = EmoticonManager.defaultSize;
		setImageResource(AppResources.DrawableIds.emoticon_loading);
		setOnClickListener(this);
		setBackgroundResource(AppResources.DrawableIds.emoticon_background);
	}

	@SuppressLint("NewApi")
	public void setEmoticon(EmoticonEntry emoticon) {
		this.emoticon = emoticon;
		this.resourceId = emoticon.resourceId;
		// Switches to a software layer only on API 11 and up; the SuppressLint covers the guarded
		// call.
		if (Build.VERSION.SDK_INT >= 11)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		EmoticonManager.loadInto(this);
	}

	@Override
	public void onClick(View v) {
		// Before setEmoticon runs, the listener receives null.
		listener.onEmoticonClick(emoticon);
	}
	
	public interface OnEmoticonClickListener {
		void onEmoticonClick(EmoticonEntry emoticon);
	}

	public EmoticonEntry getEmoticon() {
		return this.emoticon;
	}
}
