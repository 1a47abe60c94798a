package com.tellevel.astrachat.views.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.melreno.astrachat.AppResources;

import app.emoticon.EmoticonManager;

import unnamed.DrawableSticker;
import unnamed.Sticker;

/**
 * ImageView cell for one sticker. It is sized to 84 density-independent pixels square, converted
 * to pixels for the screen. It starts with a loading image, and setSticker replaces it with the
 * sticker's drawable. A click passes the current sticker to the listener.
 */
public class StickerImageView extends ImageView implements View.OnClickListener {

	private DrawableSticker sticker;
	/**
	 * Starts in density-independent units and is converted to pixels in the constructor. For
	 * example, density 2.0 turns 84 into 168.
	 */
	private int size = 84;

	private final OnStickerClickListener listener;

	public StickerImageView(Context context, OnStickerClickListener listener) {
		super(context);
		this.listener = listener;
		setImageResource(AppResources.DrawableIds.emoticon_loading);
		setOnClickListener(this);
		setBackgroundResource(AppResources.DrawableIds.emoticon_background);
		this.size = (int) (size * context.getResources().getDisplayMetrics().density);
		// Uses AbsListView.LayoutParams, the type a list or grid parent expects for its children.
		setLayoutParams(new AbsListView.LayoutParams(size, size));
	}

	@SuppressLint("NewApi")
	public void setSticker(DrawableSticker sticker) {
		this.sticker = sticker;
		if (Build.VERSION.SDK_INT >= 11)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// Asks the sticker for a drawable at twice EmoticonManager.maxSize.
		setImageDrawable(sticker.getDrawable(EmoticonManager.maxSize * 2));
	}

	@Override
	public void onClick(View v) {
		// Before setSticker runs, the listener receives null.
		listener.onStickerClick(sticker);
	}
	
	/**
	 * Typed with Sticker, while the view stores a DrawableSticker; getSticker also returns it as a
	 * Sticker.
	 */
	public interface OnStickerClickListener {
		void onStickerClick(Sticker sticker);
	}

	public Sticker getSticker() {
		return sticker;
	}
}
