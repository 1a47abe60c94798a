/*
 * Keeps the thumbnail view of a picture message row, found by id once at construction, together
 * with a lastUpdated value that the code using this holder reads and writes.
 */
package app.chat.holders;

import android.view.View;

import com.tellevel.astrachat.views.AdapterEventListener;
import com.tellevel.astrachat.views.ImageViewBackgroundRatio;

import com.melreno.astrachat.AppResources;

import unnamed.MessageRenderer;

/**
 * Represents PictureMessage of Chat ListView
 */
public class PictureViewHolder extends MessageRenderer.MessageViewHolder {

    public long lastUpdated;
    public ImageViewBackgroundRatio thumbnailView;

    public PictureViewHolder(View itemView, AdapterEventListener listener) {
        super(itemView, listener);
        thumbnailView = itemView.findViewById(AppResources.Ids.chat_picture_thumbnail);
    }
}
