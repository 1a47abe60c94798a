/*
 * A sticker that also supplies a Drawable for a given collection id.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public interface DrawableSticker extends Sticker {

	Drawable getDrawable(int collectionId);
}
