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

            if (message.isValid()) {
                holder.gifView.setImageResource(AppResources.DrawableIds.ic_send_file_encrypted);
            } else {
                holder.gifView.setImageResource(AppResources.DrawableIds.ic_received_file_encrypted);
            }
            holder.progressBar.setVisibility(View.GONE);
        } else {

            Drawable drawable = ContextCompat.getDrawable(activity, AppResources.DrawableIds.sticker_loading);
            int width  = drawable.getIntrinsicWidth() * 2;
            int height = drawable.getIntrinsicHeight() * 2;

            com.tellevel.mangga.GlideApp.a(activity)
                    .j()
                    .a(AppResources.DrawableIds.sticker_loading)
                    .c(new listeners.RequestListener<drawables.GifDrawable>() {

                        @Override
                        public boolean onResourceReady(drawables.GifDrawable resource, Object model,
                                targets.Target<drawables.GifDrawable> target,
                                com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }


                        @Override
                        public boolean onException(errors.GlideException e, Object model,
                                targets.Target<drawables.GifDrawable> target, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .b(message.getText())
                    .a(width, height)
                    .a(holder.gifView);
        }

    }

}
