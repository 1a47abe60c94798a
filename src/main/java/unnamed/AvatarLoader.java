package unnamed;

/**
 * Avatar settings: the avatar quality given to accounts stored before they kept their own.
 */
public class AvatarLoader {
    public static int avatarQuality;
}
