/*
 * Feeds a view pager one page per sticker family from a StickerCatalog, each page a grid view
 * backed by a grid adapter built ahead of time. setSource builds those adapters and one tab icon
 * per family, so it must run before pages are instantiated; until then getCount is zero. Sticker
 * taps are forwarded by name to a listener held through a weak reference.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import app.emoticon.EmoticonManager;

import com.melreno.astrachat.R;

import com.tellevel.astrachat.views.chat.StickerImageView;

import java.lang.ref.WeakReference;

public class StickerPagerAdapter extends PagerAdapter implements com.viewpagerindicator.a_2 {
    private Context context;
    private LayoutInflater inflater;
    private StickerCatalog stickerSource;
    private StickerGridAdapter[] gridAdapters;
    private WeakReference<EmoticonPagerAdapter2.StickerListener> listener;
    private Drawable[] icons;

    public StickerPagerAdapter(final Context context) {
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Starts as an empty reference so taps before setListener are ignored rather than failing.
        this.listener = new WeakReference<>(null);
    }

    public void setSource(final StickerCatalog source) {
        stickerSource = source;
        final String[] families = stickerSource.getFamilyNames();
        gridAdapters = new StickerGridAdapter[families.length];
        icons = new Drawable[families.length];
        for (int i = 0; i < families.length; ++i) {
            final String familyName = families[i];
            // Resource catalogs draw the family icon at the default size; other catalogs take the
            // first sticker's drawable at the maximum size, so an empty family throws
            // ArrayIndexOutOfBoundsException and a sticker that is not a DrawableSticker throws
            // ClassCastException.
            final Sticker[] stickers = source.getStickers(familyName);

            // Keep an icon for each family, for later retrieval.
            if (source instanceof ResourceStickerCatalog) {
                final ResourceStickerCatalog catalog = (ResourceStickerCatalog)source;
                icons[i] = catalog.createDrawable(familyName, EmoticonManager.defaultSize);
            } else {
                icons[i] = ((DrawableSticker)stickers[0]).getDrawable(EmoticonManager.maxSize);
            }

            gridAdapters[i] = new StickerGridAdapter(context, stickers, new StickerImageView.OnStickerClickListener() {
                @Override public void onStickerClick(final Sticker sticker) {
                    // The listener is read at tap time, so setListener works before or after
                    // setSource, and a collected listener is skipped.
                    final EmoticonPagerAdapter2.StickerListener stickerListener = listener.get();
                    if (stickerListener != null)
                        stickerListener.onStickerSelected(sticker.getName());
                }
            });
        }
    }

    public void setListener(final EmoticonPagerAdapter2.StickerListener listener) {
        this.listener = new WeakReference<EmoticonPagerAdapter2.StickerListener>(listener);
    }

    @Override public int getCount() {
        // Reads the family names from the catalog on each call, while pages index the arrays sized
        // when setSource ran.
        return stickerSource == null ? 0 : stickerSource.getFamilyNames().length;
    }

    @Override public Object instantiateItem(final ViewGroup container, final int position) {
        // Inflated without a parent and added to the container by hand; the returned view is what
        // isViewFromObject compares against.
        final View pagerItem = inflater.inflate(R.layout.sticker_grid, null);
        final GridView gridView = (GridView)pagerItem.findViewById(R.id.emoticon_grid);
        gridView.setAdapter(gridAdapters[position]);
        container.addView(pagerItem);
        return pagerItem;
    }

    @Override public void destroyItem(final ViewGroup container, final int position, final Object object) {
        container.removeView((View)object);
    }

    @Override public boolean isViewFromObject(final View view, final Object object) {
        return view == object;
    }

    @Override public CharSequence getPageTitle(final int position) {
        return stickerSource.getFamilyNames()[position];
    }

    /**
     * Returns the icon prepared in setSource for that family, ignoring selected.
     */
    @Override public Drawable a(final int index, final boolean selected) {
        return icons[index];
    }

    @Override public int a(final int index) {
        return 0;
    }
}
