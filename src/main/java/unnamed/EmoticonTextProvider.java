package unnamed;

import android.content.Context;

import app.emoticon.EmoticonManager;

/** The message body text with its emoticons shown as their pictures. */
public class EmoticonTextProvider implements TextProvider {
    private final Context context;

    public EmoticonTextProvider(Context context) {
        this.context = context;
    }

    public CharSequence getText(String description) {
        return EmoticonManager.replaceEmoticons(context, description, false);
    }
}
