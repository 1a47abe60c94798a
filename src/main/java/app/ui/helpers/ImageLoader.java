/*
 * Builds the images and labels that describe contacts, messages and presence in the UI. loadAvatar
 * picks a bitmap for a JID from defaults, bot drawables or a loaded avatar, while the label
 * methods map a message's runtime type or a presence state to a string resource. The last-seen and
 * last-active helpers format timestamps as a short time when they fall today and as a medium date
 * otherwise; lastSeenText and lastSeenIcon treat Long.MIN_VALUE as unknown. Every method is static
 * and keeps no state.
 */
package app.ui.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;

import sasl.Jid;
import app.xmpp.Packet;
import com.melreno.astrachat.AppResources;
import util.StringUtils;
import unnamed.Account2;
import unnamed.BitmapImage;
import unnamed.BotAvatar;
import unnamed.ChatEntry;
import unnamed.ChatItemModel;
import unnamed.ChatMessageModel2;
import unnamed.ConnectionManager;
import unnamed.FileTransfer;
import unnamed.FileTransferModel;
import unnamed.MessageData;
import unnamed.Contact;
import unnamed.VoiceMessageEntry;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.Date;

public class ImageLoader {

    /**
     * The forced-default and no-contact cases return early and unscaled; every other path ends in
     * the width-by-height scaling below.
     */
    public static Bitmap loadAvatar(Context context, Jid jid, Account2 accountItem, int width, int height, boolean forceDefault) {

        if (forceDefault) {
            return AvatarDrawables.createRoundedDefaultAvatar(context, true);
        }

        Contact rosterContact = ConnectionManager.getSettings(accountItem).openSession(jid);

        if (rosterContact == null) {
            return AvatarDrawables.createRoundedBigAvatar(context, false);
        }

        // The text avatar built from the display name is the fallback, kept unless a bot check or
        // a loaded avatar replaces it.
        Bitmap avatarBitmap = AvatarDrawables.createTextAvatarUnrounded(context, rosterContact.getDisplayName(), width, height);

        // The translate check runs first, so a resource that contains markers of both kinds gets
        // the translate drawable; both checks match substrings anywhere in the JID resource.
        if (isTranslateBot(jid)) {
            avatarBitmap = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.translate);
        } else if (isWeatherBot(jid)) {
            avatarBitmap = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.weatherbot);
        } else {
            // For any other JID, the connection's stored avatar, when present, replaces the text
            // avatar.
            BotAvatar botAvatar = ConnectionManager.getSettings(accountItem).getConnection().load(jid);
            if (botAvatar != null) {
                BitmapImage bitmapImage = (BitmapImage) botAvatar.decodeImage();
                avatarBitmap = bitmapImage.getBitmap();
            }
        }


        // Scaling with filtering brings the chosen bitmap, whatever its source size, to exactly
        // width by height.
        Bitmap newBitmap = Bitmap.createScaledBitmap(avatarBitmap, width, height, true);
        return newBitmap;
    }

    /**
     * The first matching instanceof check wins, so their order matters if these types share a
     * hierarchy; any other item shows its entry's body text.
     */
    public static String messageLabel(Context context, ChatItemModel messageItem) {

        if (messageItem instanceof MessageData) {
            return context.getString(AppResources.StringIds.sticker);
        }

        if (messageItem instanceof FileTransferModel) {
            return ImageLoader.mediaLabel(context, (FileTransferModel) messageItem);
        }

        if (messageItem instanceof VoiceMessageEntry) {
            return context.getString(AppResources.StringIds.voice);
        }

        if (messageItem instanceof ChatMessageModel2) {
            return context.getString(AppResources.StringIds.image);
        }

        if (messageItem instanceof ChatEntry) {
            return context.getString(AppResources.StringIds.location);
        }

        return messageItem.getEntry().getBodyText();
    }

    /**
     * A null transfer or fileId, or a fileId with none of the three prefixes, falls back to the
     * generic file label; the prefix match is case-sensitive.
     */
    public static String mediaLabel(Context context, FileTransferModel fileTransferModel) {

        FileTransfer transfer = fileTransferModel.getContact();

        if (transfer != null && transfer.fileId != null && transfer.fileId.startsWith("image")) {
            return context.getString(AppResources.StringIds.image);
        }

        if (transfer != null && transfer.fileId != null && transfer.fileId.startsWith("audio")) {
            return context.getString(AppResources.StringIds.audio);
        }

        if (transfer != null && transfer.fileId != null && transfer.fileId.startsWith("video")) {
            return context.getString(AppResources.StringIds.video);
        }

        return context.getString(AppResources.StringIds.file);
    }

    private static boolean isWeatherBot(Jid name) {
        return name.getResource().contains("cuacabot") || name.getResource().contains("weatherbot");
    }

    private static boolean isTranslateBot(Jid name) {
        return name.getResource().contains("terjemahanbot") || name.getResource().contains("translatebot");
    }

    public static byte[] bitmapToPng(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] content = baos.toByteArray();
        return content;
    }

    /**
     * AWAY and XA share one icon; any other available state, including a null availability, gets
     * the chat icon.
     */
    public static Bitmap presenceIcon(Context context, Packet presenceItem) {
        if (!presenceItem.isAvailable()) {
            return BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.offline);
        }
        Bitmap icon;
        if (presenceItem.getAvailability() == Packet.Availability.AWAY ||
                presenceItem.getAvailability() == Packet.Availability.XA) {
            icon = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.away);
        } else if (presenceItem.getAvailability() == Packet.Availability.DND) {
            icon = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.dnd);
        } else {
            icon = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.chat);
        }
        return icon;
    }

    public static String presenceText(Context context, Packet presenceItem, boolean showText) {
        String text = presenceItem.getStatusMessage();
        // A non-empty status message is returned as is; only without one does showText choose
        // between null and a label for the state, with any unmatched state, null included, treated
        // as available.
        if (!StringUtils.isNotEmpty(text)) {
            Packet.Availability state = presenceItem.getAvailability();
            if (!showText) {
                text = null;
            } else if (state == Packet.Availability.AWAY) {
                text = context.getString(AppResources.StringIds.message_status_away);
            } else if (state == Packet.Availability.DND) {
                text = context.getString(AppResources.StringIds.message_status_dnd);
            } else if (state == Packet.Availability.XA) {
                text = context.getString(AppResources.StringIds.message_status_xa);
            } else {
                text = context.getString(AppResources.StringIds.message_status_available);
            }
        }
        return text;
    }

    public static String lastSeenText(Context context, long lastSeen, Packet presence) {
        // Only an available presence that is ONLINE, CHAT or has no state counts as now; AWAY, DND
        // and XA fall through to the timestamp.
        if (presence.isAvailable()) {
            Packet.Availability state = presence.getAvailability();
            if (state == null) {
                return context.getString(AppResources.StringIds.label_last_seen_now);
            } else if (state.equals(Packet.Availability.ONLINE) ||
                    state.equals(Packet.Availability.CHAT)) {
                return context.getString(AppResources.StringIds.label_last_seen_now);
            }
        }
        if (lastSeen == Long.MIN_VALUE) {
            return context.getString(AppResources.StringIds.label_last_seen_unknown);
        } else if (DateUtils.isToday(lastSeen)) {
            DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            return String.format(context.getString(AppResources.StringIds.label_last_seen),
                    dateFormat.format(new Date(lastSeen)));
        } else {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            return String.format(context.getString(AppResources.StringIds.label_last_seen),
                    dateFormat.format(new Date(lastSeen)));
        }
    }

    /**
     * Unlike lastSeenText there is no Long.MIN_VALUE check, so the caller must pass a real time.
     */
    public static String lastActiveText(Context context, long lastActive) {
        if (DateUtils.isToday(lastActive)) {
            DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            return String.format(context.getString(AppResources.StringIds.label_last_active),
                    dateFormat.format(new Date(lastActive)));
        } else {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            return String.format(context.getString(AppResources.StringIds.label_last_active),
                    dateFormat.format(new Date(lastActive)));
        }
    }

    public static Drawable lastSeenIcon(Context context, long lastSeen) {
        if (lastSeen == Long.MIN_VALUE) {
            return context.getResources().getDrawable(AppResources.DrawableIds.offline);
        } else if (System.currentTimeMillis() - lastSeen <= DateUtils.DAY_IN_MILLIS) {
            return context.getResources().getDrawable(AppResources.DrawableIds.away);
        } else {
            return context.getResources().getDrawable(AppResources.DrawableIds.offline);
        }
    }

}
