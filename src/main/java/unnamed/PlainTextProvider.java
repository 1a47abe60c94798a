package unnamed;

/** The message body text as it was written. */
public class PlainTextProvider implements TextProvider {
    public CharSequence getText(String description) {
        return description;
    }
}
