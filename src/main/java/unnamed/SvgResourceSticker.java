/*
 * Sticker backed by one SVG resource. It renders the resource to a square PictureDrawable on
 * demand and caches the last size rendered. It holds Resources weakly and returns null once they
 * are gone or when the resource id is 0.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.lang.ref.WeakReference;

/**
 * SVG resource sticker.
 */
public class SvgResourceSticker extends BaseSticker implements DrawableSticker {

    private final WeakReference<Resources> resources;
    private final int resourceId;
    /**
     * Starts at 0, so before any render a request for size 0 returns the still-null drawable.
     */
    private int cachedSize;
    private Drawable drawable;

    public SvgResourceSticker(String id, Resources resources, int resourceId) {
        super(id);
        this.resources = new WeakReference<>(resources);
        this.resourceId = resourceId;
    }

    @Override
    public Drawable getDrawable(int size) {
        Resources resources = this.resources.get();
        if (resources == null)
            return null;

        // The same size returns the same Drawable instance; a new size renders again and replaces
        // the cache.
        synchronized (this) {
            if (cachedSize == size)
                return drawable;
        }

        if (resourceId != 0) {
            synchronized (this) {
                try {
                    SVG svg = SVG.getFromResource(resources, resourceId);
                    // cachedSize changes only after the resource has been loaded, so a parse
                    // failure leaves the previous cache entry untouched.
                    cachedSize = size;
                    drawable = new PictureDrawable(svg.renderToPicture(size, size));
                    return drawable;
                } catch (SVGParseException e) {
                    Log2.log("SVGResourceSticker", "Can't parse SVG");
                    e.printStackTrace();
                    return null;
                }
            }
        }

        return null;
    }
}
