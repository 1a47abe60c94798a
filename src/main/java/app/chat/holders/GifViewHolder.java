/*
 * Keeps the GIF image view and progress bar of a GIF message row, found by id once when the holder
 * is built, and passes the row and listener to the base holder.
 */
package app.chat.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.melreno.astrachat.AppResources;

import com.tellevel.astrachat.views.AdapterEventListener;

import unnamed.MessageRenderer;

/**
 * Represents GifMessage
 */
public class GifViewHolder extends MessageRenderer.MessageViewHolder {

    public long lastUpdated;
    public ImageView gifView;
    public ProgressBar progressBar;


    public GifViewHolder(View itemView, AdapterEventListener listener) {
        super(itemView, listener);
        gifView = itemView.findViewById(AppResources.Ids.gifView);
        progressBar = itemView.findViewById(AppResources.Ids.progress);
    }

}
