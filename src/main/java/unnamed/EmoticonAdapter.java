package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.emoticon.EmoticonEntry;
import com.tellevel.astrachat.views.chat.EmoticonImageView;

/**
 * Emoticon grid adapter.
 */
public class EmoticonAdapter extends BaseAdapter {
    private Context context;
    private EmoticonImageView.OnEmoticonClickListener listener;
    private EmoticonEntry[] emoticons;

    public EmoticonAdapter(Context context, EmoticonEntry[] emoticons, EmoticonImageView.OnEmoticonClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.emoticons = emoticons;
    }

    @Override
    public int getCount() {
        return emoticons.length;
    }

    @Override
    public Object getItem(int position) {
        return emoticons[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new EmoticonImageView(context, listener);
        }
        ((EmoticonImageView) convertView).setEmoticon(emoticons[position]);
        return convertView;
    }
}
