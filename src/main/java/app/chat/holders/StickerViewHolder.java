/*
 * Keeps the sticker image and loading progress bar of a sticker message row, both found by id once
 * when the holder is built, plus a lastUpdated value set by the code using it.
 */
package app.chat.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.melreno.astrachat.AppResources;

import com.tellevel.astrachat.views.AdapterEventListener;

import unnamed.MessageRenderer;

/**
 * Represents a Sticker Message.
 */
public class StickerViewHolder extends MessageRenderer.MessageViewHolder {

    public long lastUpdated;
    public ImageView stickerView;
    public ProgressBar progressBar;

    public StickerViewHolder(View itemView, AdapterEventListener listener) {
        super(itemView, listener);

        stickerView = itemView.findViewById(AppResources.Ids.sticker);
        progressBar = itemView.findViewById(AppResources.Ids.loading);

    }
}
