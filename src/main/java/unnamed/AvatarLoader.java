package unnamed;

/**
 * Encodes the own avatar; avatarQuality is its size, also the one given to accounts stored before they kept
 * their own.
 */
public class AvatarLoader {
    public static int avatarQuality;

    /**
     * Encodes a new own avatar image to the bytes that are stored and published: scaled to avatarQuality
     * density-independent pixels on the renderer's screen, as JPEG at the quality of sent pictures.
     */
    public byte[] encodeAvatar(rendering.AvatarRenderer renderer, app.image.Bitmap2 image) {
        int size = renderer.toPixels(avatarQuality);
        app.image.ImageCodec codec = app.services.ImageUtilProvider.get();
        return codec.encodeRegion(codec.scaleImage(image, size, size), 80, 0);
    }
}
