/*
 * Binds a sticker message into a StickerViewHolder and chooses how its image is obtained. In
 * encrypted app mode only a placeholder icon is shown. Otherwise a message name starting with
 * "http" is loaded remotely through Glide, as a GIF or a bitmap, and any other name is looked up
 * in the catalog by the message source. A drawable sticker is shown at once; anything else goes to
 * a background StickerLoadTask. setCatalog must be called before binding non-remote stickers.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import app.chat.holders.StickerViewHolder;
import app.emoticon.EmoticonManager;
import com.melreno.astrachat.R;
import com.tellevel.mangga.AndroidApplication;
import com.bumptech.glide.Glide;
import tasks.StickerLoadTask;
import tasks.ThreadPools;

/**
 * Base Android class for sticker binding.
 */
public abstract class StickerViewBinder extends MessageRenderer<MessageData> {
    /**
     * Stays null until setCatalog is called; the catalog lookup below dereferences it.
     */
    private StickerCatalog catalog;

    protected StickerViewBinder(Activity activity, MessageData message, OneToOneChatViewModel model) {
        super(activity, message, model);
    }

    public void setCatalog(ResourceStickerCatalog catalog) {
        this.catalog = catalog;
    }

    @Override
    protected void bindView(MessageViewHolder holder) {
        super.bindView(holder);

        final StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;
        
        // Records under the holder's lock which binding last used this holder. The same id is
        // passed to StickerLoadTask, so a load can be matched to the current binding.
        synchronized (stickerViewHolder) {
            stickerViewHolder.lastUpdated = id;
        }

        if (AndroidApplication.isEncrypted()) {
            // isValid picks between the received-file and sent-file encrypted icons, and the
            // progress bar is hidden because nothing will load.
            if (message.isValid()) {
                ((StickerViewHolder) holder).stickerView.setImageResource(R.drawable.ic_received_file_encrypted);
            } else {
                ((StickerViewHolder) holder).stickerView.setImageResource(R.drawable.ic_send_file_encrypted);
            }
            ((StickerViewHolder) holder).progressBar.setVisibility(View.GONE);
        } else {
            ((StickerViewHolder) holder).progressBar.setVisibility(View.VISIBLE);

            // The loading placeholder's intrinsic size is used as the Glide override, so the
            // loaded sticker takes the placeholder's dimensions.
            Drawable loadingDrawable = ContextCompat.getDrawable(activity, R.drawable.sticker_loading);
            int wGif = loadingDrawable.getIntrinsicWidth();
            int hGif = loadingDrawable.getIntrinsicHeight();

            if(message.getName().startsWith("http")) {
                // Any name containing ".gif" anywhere, query strings included, is decoded as an
                // animated GIF.
                if (message.getName().contains(".gif")) {
                    Glide.with(activity)
                            .asGif()
                            .placeholder(R.drawable.sticker_loading)
                            .listener(new com.bumptech.glide.request.RequestListener<com.bumptech.glide.load.resource.gif.GifDrawable>() {
                                @Override
                                public boolean onResourceReady(com.bumptech.glide.load.resource.gif.GifDrawable resource, Object model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.gif.GifDrawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                    // Hides the spinner and returns false, so Glide still places
                                    // the resource into the view itself.
                                    stickerViewHolder.progressBar.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.gif.GifDrawable> target, boolean isFirstResource) {
                                    // Returning false lets Glide handle the failure, and the
                                    // progress bar stays visible.
                                    return false;
                                }
                            })
                            .load(message.getName())
                            .override(wGif, hGif)
                            .into(stickerViewHolder.stickerView);
                } else {
                    Glide.with(activity)
                            .asBitmap()
                            .placeholder(R.drawable.sticker_loading)
                            .listener(new com.bumptech.glide.request.RequestListener<Bitmap>() {
                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                    stickerViewHolder.progressBar.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .load(message.getName())
                            .override(wGif, hGif)
                            .into(stickerViewHolder.stickerView);
                }
                // Remote stickers end here and skip the catalog lookup.
                return;
            }

            // The message source must be a String sticker id.
            Sticker sticker = catalog.getSticker((String) message.getSource());

            if (sticker instanceof DrawableSticker) {
                ((StickerViewHolder) holder).stickerView.setImageDrawable(((DrawableSticker)sticker).getDrawable(EmoticonManager.maxSize * 2));
                stickerViewHolder.progressBar.setVisibility(View.GONE);
            } else {
                // Stickers that cannot be drawn directly are loaded off the UI thread.
                loadSticker(stickerViewHolder);
            }
        }
    }

    private void loadSticker(StickerViewHolder holder) {
        // Shows the loading image and spinner until the task delivers the sticker; the task runs
        // on ThreadPools.executor.
        holder.stickerView.setImageResource(R.drawable.sticker_loading);
        holder.progressBar.setVisibility(View.VISIBLE);
        new StickerLoadTask(catalog, (String) message.getSource(), holder, id)
                .executeOnExecutor(ThreadPools.executor);
    }
}
