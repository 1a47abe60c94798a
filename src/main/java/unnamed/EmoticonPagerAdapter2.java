/*
 * Outer pager for the emoticon and sticker popup, with at most two pages: one for emoticon groups
 * and one for stickers. Each page inflates its own layout holding an inner ViewPager and a
 * TabLayout. The emoticon page gets a fresh EmoticonPagerAdapter, and the sticker page reuses one
 * StickerPagerAdapter that is static and shared by every instance. init fills that shared adapter
 * from the registered ResourceStickerCatalog, and the constructor calls it on first use.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import com.melreno.astrachat.R;
import app.emoticon.EmoticonEntry;
import app.emoticon.EmoticonGroup;
import app.emoticon.EmoticonManager;

public class EmoticonPagerAdapter2 extends PagerAdapter {
    private String []titles;
    private LayoutInflater inflater;
    private EmoticonListener emoticonListener;
    private StickerListener stickerListener;
    private Context context;
    private EmoticonGroup[] emoticonGroups;
    private EmoticonPagerAdapter emoticonAdapter;
    /**
     * Static, so every instance shares this adapter and its listener; it is built once and then
     * reused.
     */
    private static StickerPagerAdapter stickerAdapter;

    public interface EmoticonListener {
        void onEmoticonSelected(EmoticonEntry emoticon);
    }

    public interface StickerListener {
        void onStickerSelected(String id);
    }

    /**
     * Needs a ResourceStickerCatalog already registered as the StickerCatalog service; otherwise
     * getInstance throws.
     */
    public static void init(Context context) {
        ResourceStickerCatalog catalog = ResourceStickerCatalog.getInstance();
        stickerAdapter = new StickerPagerAdapter(context);
        stickerAdapter.setSource(catalog);
    }

    public EmoticonPagerAdapter2(Context context, EmoticonGroup[] groups,
                                 EmoticonListener emoticonListener, StickerListener stickerListener) {
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.emoticonListener = emoticonListener;
        this.stickerListener = stickerListener;
        emoticonGroups = groups;
        if (stickerAdapter == null) {
            init(context);
        }
        // A page is only listed when it has content. For example, no emoticon groups but some
        // stickers gives titles = [sticker label], and position 0 becomes the sticker page.
        ArrayList<String> titles = new ArrayList<String>();
        if (emoticonGroups.length > 0)
            titles.add(context.getString(R.string.label_emoticon));
        if (stickerAdapter.getCount() > 0)
            titles.add(context.getString(R.string.label_sticker));
        this.titles = titles.toArray(new String[titles.size()]);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View root;
        // Picks the page kind by comparing the title text rather than the position, because the
        // position of each kind shifts when the emoticon page is left out.
        if (titles[position].equals(context.getString(R.string.label_emoticon))) {
            root = inflater.inflate(R.layout.emoticons_popup, null);
            ViewPager pager = (ViewPager) root
                    .findViewById(R.id.emoticons_pager);
            emoticonAdapter = new EmoticonPagerAdapter(context,
                    emoticonGroups);
            emoticonAdapter.setListener(emoticonListener);
            // Setting the offscreen limit to the group count keeps every emoticon group page alive
            // while the user swipes.
            pager.setOffscreenPageLimit(emoticonGroups.length);
            pager.setAdapter(emoticonAdapter);
            TabLayout tabs = (TabLayout) root.findViewById(R.id.titles);
            tabs.setupWithViewPager(pager);

            // setupWithViewPager has created one tab per group in order, so tab i gets the icon of
            // emoticonGroups[i].
            for (int i = 0; i < emoticonGroups.length; ++i) {
                Drawable icon = EmoticonManager.getDrawable2(emoticonGroups[i].resourceId);
                tabs.getTabAt(i).setIcon(icon);
            }
        } else {
            root = inflater.inflate(R.layout.sticker_popup, null);
            ViewPager pager = (ViewPager) root
                    .findViewById(R.id.emoticons_pager);
            // The shared sticker adapter takes this instance's listener, so the most recently
            // shown sticker page decides which listener receives selections.
            stickerAdapter.setListener(stickerListener);
            pager.setOffscreenPageLimit(stickerAdapter.getCount());
            pager.setAdapter(stickerAdapter);
            TabLayout tabs = (TabLayout) root.findViewById(R.id.titles);
            tabs.setupWithViewPager(pager);
        }
        // isViewFromObject compares by identity, so the same root that is added to the container
        // must be returned as the page key.
        container.addView(root);
        return root;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    /**
     * If the emoticon page was already built, its live adapter is switched to the new listener
     * too.
     */
    public void setEmoticonListener(EmoticonListener listener) {
        emoticonListener = listener;
        if (emoticonAdapter != null)
            emoticonAdapter.setListener(listener);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

}
