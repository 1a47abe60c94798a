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
import com.tellevel.mangga.ImageLoader;
import tasks.StickerLoadTask;
import tasks.ThreadPools;

/**
 * Base Android class for sticker binding.
 */
public abstract class StickerViewBinder extends MessageRenderer<MessageData> {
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
        
        synchronized (stickerViewHolder) {
            stickerViewHolder.lastUpdated = id;
        }

        if (AndroidApplication.isEncrypted()) {
            if (message.isValid()) {
                ((StickerViewHolder) holder).stickerView.setImageResource(R.drawable.ic_received_file_encrypted);
            } else {
                ((StickerViewHolder) holder).stickerView.setImageResource(R.drawable.ic_send_file_encrypted);
            }
            ((StickerViewHolder) holder).progressBar.setVisibility(View.GONE);
        } else {
            ((StickerViewHolder) holder).progressBar.setVisibility(View.VISIBLE);

            Drawable loadingDrawable = ContextCompat.getDrawable(activity, R.drawable.sticker_loading);
            int wGif = loadingDrawable.getIntrinsicWidth();
            int hGif = loadingDrawable.getIntrinsicHeight();

            if(message.getName3().startsWith("http")) {
                if (message.getName3().contains(".gif")) {
                    ImageLoader.with(activity)
                            .asGif()
                            .placeholder(R.drawable.sticker_loading)
                            .listener(new request.RequestListener<gif.GifDrawable>() {
                                @Override
                                public boolean onResourceReady(gif.GifDrawable resource, Object model, target.Target<gif.GifDrawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                    stickerViewHolder.progressBar.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(engine.GlideException e, Object model, target.Target<gif.GifDrawable> target, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .load(message.getName3())
                            .override(wGif, hGif)
                            .into(stickerViewHolder.stickerView);
                } else if (message.getName3().contains(".jpg") || message.getName3().contains(".png")) {
                    ImageLoader.with(activity)
                            .asBitmap()
                            .placeholder(R.drawable.sticker_loading)
                            .listener(new request.RequestListener<Bitmap>() {
                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, target.Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                    stickerViewHolder.progressBar.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(engine.GlideException e, Object model, target.Target<Bitmap> target, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .load(message.getName3())
                            .override(wGif, hGif)
                            .into(stickerViewHolder.stickerView);
                }
                return;
            }

            Sticker sticker = catalog.getSticker((String) message.getSource());

            if (sticker instanceof DrawableSticker) {
                ((StickerViewHolder) holder).stickerView.setImageDrawable(((DrawableSticker)sticker).getDrawable(EmoticonManager.maxSize * 2));
                stickerViewHolder.progressBar.setVisibility(View.GONE);
            } else {
                loadSticker(stickerViewHolder);
            }
        }
    }

    private void loadSticker(StickerViewHolder holder) {
        holder.stickerView.setImageResource(R.drawable.sticker_loading);
        holder.progressBar.setVisibility(View.VISIBLE);
        new StickerLoadTask(catalog, (String) message.getSource(), holder, id)
                .executeOnExecutor(ThreadPools.executor);
    }
}
