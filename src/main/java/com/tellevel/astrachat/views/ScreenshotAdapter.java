/*
 * Shows a list of screenshot URIs as image thumbnails in a RecyclerView and reports taps on each
 * item's remove button. setUris replaces the list, shows or hides the empty view and redraws
 * everything. onBindViewHolder loads each URI with Glide. A holder's remove button looks up the
 * URI at its current adapter position and passes it to the OnScreenshotRemoveListener given at
 * construction. Until setUris is first called, the adapter reports zero items.
 */
package com.tellevel.astrachat.views;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

import com.melreno.astrachat.AppResources;

public class ScreenshotAdapter extends RecyclerView.Adapter<ScreenshotAdapter.ScreenshotViewHolder> {

    /**
     * Null until setUris is called, and getItemCount treats null as an empty list; the caller's
     * list is kept by reference.
     */
    private List<Uri> uris;
    /**
     * Only setUris touches this view, so it must be non-null by the time setUris runs.
     */
    private View emptyView;
    private OnScreenshotRemoveListener listener;

    public ScreenshotAdapter(OnScreenshotRemoveListener listener, View emptyView) {
        this.listener = listener;
        this.emptyView = emptyView;
    }

    private Uri getUri(int position) {
        return uris.get(position);
    }


    @Override
    public ScreenshotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any parent other than a RecyclerView is rejected with an IllegalArgumentException that
        // carries this class's simple name.
        if (!(parent instanceof RecyclerView))
            throw new IllegalArgumentException("oncreateViewHolder: " + getClass().getSimpleName());
        // attachToRoot is false because the RecyclerView attaches item views itself; passing the
        // parent still lets its layout params apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(AppResources.Layouts.list_screenshot,
                parent, false);
        v.setFocusable(true);

        return new ScreenshotViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ScreenshotViewHolder holder, int position) {
        Uri uri = getUri(position);
        // Loads the URI as a center-cropped bitmap. thumbnail(0.1f) first shows a copy at a tenth
        // of the target size, for example 100 px for a 1000 px view, until the full image arrives.
        Glide.with(holder.itemView.getContext())
                .asBitmap()
                .centerCrop()
                .load(uri)
                .thumbnail(0.1f)
                .into(holder.screenshotView);
    }


    @Override
    public int getItemCount() {
        if (uris == null) {
            return 0;
        }
        return uris.size();
    }

    /**
     * Pass an empty list or null to show the empty view. Visibility is set before
     * notifyDataSetChanged, so it always matches the new count.
     */
    public void setUris(List<Uri> uris) {
        this.uris = uris;
        if (getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }else {
            emptyView.setVisibility(View.GONE);
        }
        notifyDataSetChanged();
    }

    class ScreenshotViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView screenshotView;
        private ImageView removeButton;

        public ScreenshotViewHolder(View itemView) {
            super(itemView);
            screenshotView = itemView.findViewById(AppResources.Ids.screenshot_imageView);
            removeButton = itemView.findViewById(AppResources.Ids.remove);
            removeButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reads the position at click time instead of at bind time, so the reported URI
            // follows any later changes to the list.
            int position = this.getAdapterPosition();
            Uri uri = getUri(position);
            listener.onScreenshotRemove(uri);
        }
    }


    public interface OnScreenshotRemoveListener {
        void onScreenshotRemove(Uri uri);
    }
}
