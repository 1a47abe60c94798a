/*
 * Binds a sticker or file row. In encrypted mode it shows a static locked icon; otherwise Glide
 * loads the message text as an animated GIF into the row's image view. The progress bar is shown
 * at the start of each bind and hidden once an image is in place.
 */
package unnamed;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.tellevel.mangga.AndroidApplication;

import com.melreno.astrachat.AppResources;
import app.chat.holders.GifViewHolder;

/**
 * file item renderer
 */
public abstract class FileItemBinder
        extends MessageRenderer<MessageItem> {

    protected FileItemBinder(Activity activity, MessageItem msg, OneToOneChatViewModel model) {
        super(activity, msg, model);
    }


    @Override
    protected void bindView(MessageRenderer.MessageViewHolder v) {
        super.bindView(v);
        final GifViewHolder holder = (GifViewHolder) v;

        synchronized (holder) {
            // will use this object to determine then handler have to be
            // executed and then view will not be recycled
            holder.lastUpdated = id;
        }

        holder.progressBar.setVisibility(View.VISIBLE);

        if (AndroidApplication.isEncrypted()) {

            // Encrypted rows never load content; a true isValid picks the sent-style icon,
            // otherwise the received-style one.
            if (message.isValid()) {
                holder.gifView.setImageResource(AppResources.DrawableIds.ic_send_file_encrypted);
            } else {
                holder.gifView.setImageResource(AppResources.DrawableIds.ic_received_file_encrypted);
            }
            holder.progressBar.setVisibility(View.GONE);
        } else {

            Drawable drawable = ContextCompat.getDrawable(activity, AppResources.DrawableIds.sticker_loading);
            // The GIF is sized to twice the placeholder's intrinsic size: a 64 by 64 placeholder
            // gives 128 by 128.
            int width  = drawable.getIntrinsicWidth() * 2;
            int height = drawable.getIntrinsicHeight() * 2;

            com.bumptech.glide.Glide.with(activity)
                    .asGif()
                    .placeholder(AppResources.DrawableIds.sticker_loading)
                    .listener(new com.bumptech.glide.request.RequestListener<com.bumptech.glide.load.resource.gif.GifDrawable>() {

                        @Override
                        public boolean onResourceReady(com.bumptech.glide.load.resource.gif.GifDrawable resource, Object model,
                                com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.gif.GifDrawable> target,
                                com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide put the GIF into the view itself; the
                            // listener only hides the spinner.
                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }


                        @Override
                        public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model,
                                com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.gif.GifDrawable> target, boolean isFirstResource) {
                            // On failure the progress bar stays visible and Glide's default
                            // handling applies.
                            return false;
                        }
                    })
                    .load(message.getText())
                    .override(width, height)
                    .into(holder.gifView);
        }

    }

}
