package unnamed;

/**
 * Base sticker object.
 */
public interface Sticker {
    /**
     *  Unique sticker identifier.
     */
    String getName();
}
