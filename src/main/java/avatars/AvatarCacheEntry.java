package avatars;

import android.graphics.Bitmap;

/** A cached avatar bitmap with the avatar hash (address) it was made from. */
public class AvatarCacheEntry {
    private final String address;
    private final Bitmap bitmap;

    public AvatarCacheEntry(String address, Bitmap bitmap) {
        this.address = address;
        this.bitmap = bitmap;
    }

    public String getAddress() {
        return address;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
