package unnamed;

/**
 * Base of the platform's default settings (com.tellevel.astrachat.android.os.AndroidDefaultSettings); no members are used.
 */
public class DefaultSettings {
}
