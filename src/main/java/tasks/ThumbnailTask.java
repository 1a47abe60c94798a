package tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;

import app.chat.holders.PictureViewHolder;
import unnamed.ChatMessageModel2;
import unnamed.ChatViewAdapter;
import unnamed.OneToOneChatViewModel;

/**
 * Loads a chat thumbnail off the main thread and shows it in its row if the row still shows the same item:
 * a picture message's full image from the chat's picture store (kept in the screen's thumbnail cache),
 * or the first frame of a received/sent video file.
 */
public class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
    private static final int THUMBNAIL_SIZE = 480;

    private final String path;
    private final ChatViewAdapter.FileViewHolder fileHolder;
    private final ChatMessageModel2 picture;
    private final OneToOneChatViewModel session;
    private final PictureViewHolder pictureHolder;
    private final LruCache<String, Bitmap> cache;
    private final long itemId;

    public ThumbnailTask(String path, long itemId, ChatViewAdapter.FileViewHolder holder) {
        this.path = path;
        this.itemId = itemId;
        this.fileHolder = holder;
        this.picture = null;
        this.session = null;
        this.pictureHolder = null;
        this.cache = null;
    }

    public ThumbnailTask(Activity activity, boolean sent, ChatMessageModel2 picture, OneToOneChatViewModel session,
                         PictureViewHolder holder, long itemId, LruCache<String, Bitmap> cache) {
        this.path = null;
        this.itemId = itemId;
        this.fileHolder = null;
        this.picture = picture;
        this.session = session;
        this.pictureHolder = holder;
        this.cache = cache;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        if (path != null) {
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        if (session.getContact() == null) {
            return null;
        }
        byte[] data = session.getMessageList().load(session.getContact().getJid(), picture.getEntry().getId());
        if (data == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= THUMBNAIL_SIZE
                || bounds.outHeight / (options.inSampleSize * 2) >= THUMBNAIL_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap != null && cache != null) {
            cache.put(picture.getEntry().getId(), bitmap);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (fileHolder != null) {
            synchronized (fileHolder) {
                if (fileHolder.itemId == itemId) {
                    fileHolder.thumbnailView.setImageBitmap(bitmap);
                }
            }
        } else {
            synchronized (pictureHolder) {
                if (pictureHolder.lastUpdated == itemId) {
                    pictureHolder.thumbnailView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
