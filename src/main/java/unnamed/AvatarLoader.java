package unnamed;

/**
 * Avatar settings: the avatar quality given to accounts stored before they kept their own.
 */
public class AvatarLoader {
    public static int avatarQuality;

    /** Encodes a new own avatar image to the bytes that are stored and published. */
    public byte[] encodeAvatar(rendering.AvatarRenderer renderer, app.image.Bitmap2 image) {
        return app.services.ImageUtilProvider.get().encodeImage(image);
    }
}
