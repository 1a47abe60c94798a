package imaging;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.tellevel.astrachat.views.ItemViewHolder;

import unnamed.ContactSearchAdapter;

/** Where a loaded avatar goes: an image view, or the avatar of a list row still showing the same item. */
public class AvatarTarget {
    private ImageView view;
    private ItemViewHolder holder;
    private ContactSearchAdapter.ViewHolder searchHolder;
    private long stableId;

    public AvatarTarget(ImageView view) {
        this.view = view;
    }

    public AvatarTarget(ItemViewHolder holder, long stableId) {
        this.holder = holder;
        this.stableId = stableId;
    }

    public AvatarTarget(ContactSearchAdapter.ViewHolder holder, long stableId) {
        this.searchHolder = holder;
        this.stableId = stableId;
    }

    public void setBitmap(Bitmap bitmap) {
        if (view != null) {
            view.setImageBitmap(bitmap);
        } else if (holder != null) {
            synchronized (holder) {
                if (holder.itemId == stableId && holder.image != null) {
                    holder.image.setImageBitmap(bitmap);
                }
            }
        } else if (searchHolder != null) {
            synchronized (searchHolder) {
                if (searchHolder.contactId == stableId && searchHolder.avatar != null) {
                    searchHolder.avatar.setImageBitmap(bitmap);
                }
            }
        }
    }

    public void onAvatarLoaded(Bitmap bitmap) {
        setBitmap(bitmap);
    }
}
