package formatting;

import android.content.Context;

import unnamed.ObjectFactory;

/**
 * Makes the TextFormatter that reads the app's localized strings.
 */
public class TextFormatterFactory implements ObjectFactory {
    private final Context context;

    public TextFormatterFactory(Context context) {
        this.context = context;
    }

    @Override
    public Object create() {
        return new AndroidTextFormatter(context);
    }
}
