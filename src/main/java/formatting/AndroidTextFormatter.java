package formatting;

import android.content.Context;

import unnamed.TextFormatter;

/**
 * Localized strings by key from the string resources ("missed.call" is the resource missed_call);
 * a key without a resource stands for itself.
 */
public class AndroidTextFormatter implements TextFormatter {
    private final Context context;

    public AndroidTextFormatter(Context context) {
        this.context = context;
    }

    @Override
    public String transform(String key) {
        int id = context.getResources().getIdentifier(key.replace('.', '_'), "string", context.getPackageName());
        return id == 0 ? key : context.getString(id);
    }

    @Override
    public String transform(String key, String argument) {
        return String.format(transform(key), argument);
    }
}
