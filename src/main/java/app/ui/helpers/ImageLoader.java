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
import unnamed.AccountItem;
import unnamed.BitmapImage;
import unnamed.BotAvatar;
import unnamed.ChatEntry;
import unnamed.ChatItemModel;
import unnamed.ChatMessageModel2;
import unnamed.ConnectionManager;
import unnamed.FileTransfer;
import unnamed.FileTransferModel;
import unnamed.MessageData;
import unnamed.RosterContact;
import unnamed.VoiceMessageEntry;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.Date;

public class ImageLoader {

    public static Bitmap loadAvatar(Context context, Jid jid, AccountItem accountItem, int width, int height, boolean forceDefault) {

        if (forceDefault) {
            return AvatarDrawables.createRoundedDefaultAvatar(context, true);
        }

        RosterContact rosterContact = ConnectionManager.getSettings(accountItem).getContact(jid);

        if (rosterContact == null) {
            return AvatarDrawables.createRoundedBigAvatar(context, false);
        }

        Bitmap avatarBitmap = AvatarDrawables.createTextAvatarUnrounded(context, rosterContact.getDisplayName(), width, height);

        if (isTranslateBot(jid)) {
            avatarBitmap = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.translate);
        } else if (isWeatherBot(jid)) {
            avatarBitmap = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.weatherbot);
        } else {
            BotAvatar botAvatar = ConnectionManager.getSettings(accountItem).getBotAvatars().getBotAvatar(jid);
            if (botAvatar != null) {
                BitmapImage bitmapImage = (BitmapImage) botAvatar.decodeImage();
                avatarBitmap = bitmapImage.getBitmap();
            }
        }


        Bitmap newBitmap = Bitmap.createScaledBitmap(avatarBitmap, width, height, true);
        return newBitmap;
    }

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

        return messageItem.getEntry().getDisplayText();
    }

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
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] content = baos.toByteArray();
        return content;
    }

    public static Bitmap presenceIcon(Context context, Packet presenceItem) {
        if (!presenceItem.isAway()) {
            return BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.offline);
        }
        Bitmap icon;
        if (presenceItem.getType() == Packet.PresenceState.away ||
                presenceItem.getType() == Packet.PresenceState.xa) {
            icon = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.away);
        } else if (presenceItem.getType() == Packet.PresenceState.dnd) {
            icon = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.dnd);
        } else {
            icon = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.chat);
        }
        return icon;
    }

    public static String presenceText(Context context, Packet presenceItem, boolean showText) {
        String text = presenceItem.getStatusText();
        if (StringUtils.isNotEmpty(text)) {
            Packet.PresenceState state = presenceItem.getType();
            if (!showText) {
                text = null;
            } else if (state == Packet.PresenceState.away) {
                text = context.getString(AppResources.StringIds.message_status_away);
            } else if (state == Packet.PresenceState.dnd) {
                text = context.getString(AppResources.StringIds.message_status_dnd);
            } else if (state == Packet.PresenceState.xa) {
                text = context.getString(AppResources.StringIds.message_status_xa);
            } else {
                text = context.getString(AppResources.StringIds.message_status_available);
            }
        }
        return text;
    }

    public static String lastSeenText(Context context, long lastSeen, Packet presence) {
        if (presence.isAway()) {
            Packet.PresenceState state = presence.getType();
            if (state == null) {
                return context.getString(AppResources.StringIds.label_last_seen_now);
            } else if (state.equals(Packet.PresenceState.available) ||
                    state.equals(Packet.PresenceState.chat)) {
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
