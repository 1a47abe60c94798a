/*
 * Looks up stickers singly by id or grouped by family; ResourceStickerCatalog is one
 * implementation.
 */
package unnamed;

/**
 * Sticker catalog.
 */
public interface StickerCatalog {
    Sticker getSticker(String uri);
    String[] getFamilyNames();
    Sticker[] getStickers(String familyName);
}
