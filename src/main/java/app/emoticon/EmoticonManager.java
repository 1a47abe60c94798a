package app.emoticon;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.SparseArray;

import com.melreno.astrachat.R;
import com.tellevel.astrachat.views.chat.EmoticonImageView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

import unnamed.Log2;

/**
 * Emoticon catalogue, read from res/xml/emoticons.xml: groups of emoticons, each with a drawable
 * and the text patterns it replaces.
 */
public class EmoticonManager {

    public static int defaultSize = 32;
    public static int maxSize = 48;

    private static volatile boolean loaded;
    private static Context context;
    private static EmoticonGroup[] groups = new EmoticonGroup[0];
    private static final SparseArray<Drawable> drawables = new SparseArray<Drawable>();

    public static boolean isLoaded() {
        return loaded;
    }

    public static synchronized void init(Context ctx) {
        if (loaded)
            return;
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        float density = context.getResources().getDisplayMetrics().density;
        defaultSize = (int) (24 * density);
        maxSize = (int) (32 * density);

        List<EmoticonGroup> result = new ArrayList<EmoticonGroup>();
        XmlResourceParser parser = context.getResources().getXml(R.xml.emoticons);
        try {
            int icon = 0;
            List<EmoticonEntry> entries = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "group".equals(parser.getName())) {
                    icon = parser.getAttributeResourceValue(null, "icon", 0);
                    entries = new ArrayList<EmoticonEntry>();
                } else if (event == XmlPullParser.START_TAG && "emoticon".equals(parser.getName()) && entries != null) {
                    int drawable = parser.getAttributeResourceValue(null, "drawable", 0);
                    String patterns = parser.getAttributeValue(null, "patterns");
                    entries.add(new EmoticonEntry(drawable, patterns.trim().split("\\s+")));
                } else if (event == XmlPullParser.END_TAG && "group".equals(parser.getName()) && entries != null) {
                    result.add(new EmoticonGroup(icon, entries.toArray(new EmoticonEntry[entries.size()])));
                    entries = null;
                }
            }
        } catch (Exception e) {
            Log2.log("EmoticonManager", "failed to read emoticons " + e);
        } finally {
            parser.close();
        }
        groups = result.toArray(new EmoticonGroup[result.size()]);
        loaded = true;
    }

    public static EmoticonGroup[] getGroups() {
        return groups;
    }

    public static Drawable getDrawable2(int resId) {
        synchronized (drawables) {
            Drawable drawable = drawables.get(resId);
            if (drawable == null && context != null && resId != 0) {
                drawable = context.getResources().getDrawable(resId);
                drawables.put(resId, drawable);
            }
            return drawable;
        }
    }

    public static void loadInto(EmoticonImageView view) {
        Drawable drawable = getDrawable2(view.resourceId);
        if (drawable != null) {
            drawable = drawable.getConstantState().newDrawable().mutate();
            drawable.setBounds(0, 0, view.size, view.size);
            view.setImageDrawable(drawable);
        }
    }

    public static CharSequence replaceEmoticons(Context ctx, CharSequence text, boolean small) {
        if (text == null)
            return null;
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        replaceInRange(ctx, builder, 0, builder.length(), small);
        return builder;
    }

    public static void replaceInRange(Context ctx, Editable text, int start, int end, boolean small) {
        replaceInSpannable(ctx, text, start, end, small);
    }

    private static void replaceInSpannable(Context ctx, Spannable text, int start, int end, boolean small) {
        if (!loaded)
            init(ctx);
        int size = small ? defaultSize : maxSize;
        String string = text.toString();
        end = Math.min(end, string.length());
        int i = Math.max(start, 0);
        while (i < end) {
            EmoticonEntry match = null;
            int matchLength = 0;
            for (EmoticonGroup group : groups) {
                for (EmoticonEntry entry : group.getEntries()) {
                    for (String pattern : entry.patterns) {
                        if (pattern.length() > matchLength && i + pattern.length() <= end && string.startsWith(pattern, i)) {
                            match = entry;
                            matchLength = pattern.length();
                        }
                    }
                }
            }
            if (match == null) {
                i++;
                continue;
            }
            Drawable drawable = getDrawable2(match.resourceId);
            if (drawable != null) {
                drawable = drawable.getConstantState().newDrawable().mutate();
                drawable.setBounds(0, 0, size, size);
                for (ImageSpan old : text.getSpans(i, i + matchLength, ImageSpan.class))
                    text.removeSpan(old);
                text.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), i, i + matchLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += matchLength;
        }
    }
}
