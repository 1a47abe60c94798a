/*
 * Pager adapter that shows one grid of emoticons per EmoticonGroup. instantiateItem inflates a
 * grid page, fills it with an EmoticonAdapter over that group's entries and adds it to the
 * container, and a click on any emoticon is forwarded to the listener. The same array also
 * supplies a tab icon for each position.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import app.emoticon.EmoticonEntry;
import app.emoticon.EmoticonGroup;
import app.emoticon.EmoticonManager;

import com.melreno.astrachat.AppResources;

import com.tellevel.astrachat.views.chat.EmoticonImageView;

public class EmoticonPagerAdapter extends PagerAdapter implements com.viewpagerindicator.a_2
{
    private Context context;
    private int groupCount;
    private LayoutInflater inflater;
    private EmoticonPagerAdapter2.EmoticonListener listener;
    private EmoticonGroup[] emoticonGroups;

    public EmoticonPagerAdapter(Context context, EmoticonGroup[] emoticonGroups)
    {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.emoticonGroups = emoticonGroups;
        // The page count is taken once from the array's length.
        this.groupCount = emoticonGroups.length;
    }

    public void setListener(EmoticonPagerAdapter2.EmoticonListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getCount()
    {
        return groupCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // The page object returned by instantiateItem is the inflated view itself, so identity
        // comparison suffices.
        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position)
    {
        View emoticonGridView = inflater.inflate(AppResources.Layouts.emoticon_grid, null);

        GridView emoticonGrid = (GridView) emoticonGridView.findViewById(AppResources.Ids.emoticon_grid);
        EmoticonAdapter adapter = new EmoticonAdapter(context, emoticonGroups[position].getEntries(), new EmoticonImageView.OnEmoticonClickListener()
        {
            @Override
            public void onEmoticonClick(EmoticonEntry emoticon)
            {
                // listener is read at click time, so it may be set after pages exist, but a click
                // while it is null throws NullPointerException.
                listener.onEmoticonSelected(emoticon);
            }
        });

        emoticonGrid.setAdapter(adapter);
        view.addView(emoticonGridView);
        return emoticonGridView;
    }

    @Override
    public Drawable a(int position, boolean selected)
    {
        // Returns the group's icon drawable; the selected flag makes no difference.
        int iconId = emoticonGroups[position].resourceId;
        return EmoticonManager.getDrawable2(iconId);
    }

    @Override
    public int a(int index)
    {
        return 0;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return "";
    }
}
