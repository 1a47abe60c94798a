/*
 * Registers the app's notification groups and channels and hands out NotificationCompat builders
 * bound to them. createChannels creates four groups and six channels and needs Android O or later.
 * The builders carry only a channel ID, so on API 26 and later createChannels has to run before
 * notifications from those builders can appear under their channels.
 */
package app.ui.helpers;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import app.groupchat.GroupChat;
import com.melreno.astrachat.AppResources;
import unnamed.Contact;
import unnamed.Contact2;

public class NotificationChannels {

    /**
     * The system stores channels by these IDs, so renaming an ID creates a new channel rather than
     * renaming the existing one.
     */
    private static final String PERSONAL_MESSAGES_CHANNEL = "personal_message_channel";
    private static final String GROUP_MESSAGES_CHANNEL = "group_message_channel";
    private static final String ACCOUNT_CHANNEL = "account_channel";
    private static final String OTHER_CHANNEL = "other_channel";
    private static final String FAILURE_CHANNEL = "failure_channel";
    private static final String FOREGROUND_SERVICE_CHANNEL = "foreground_service_channel";

    /**
     * Group IDs only; the names users see come from string resources.
     */
    private static final String CHAT_GROUP = "Chat";
    private static final String ACCOUNT_GROUP = "Account";
    private static final String STATUS_GROUP = "Status";
    private static final String OTHER_GROUP = "Other";

    /**
     * Calling this again with the same IDs updates the names, while settings the user has changed
     * on an existing channel are kept.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createChannels(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Groups are created first so that the channels below can refer to them through setGroup.
        manager.createNotificationChannelGroup(new NotificationChannelGroup(CHAT_GROUP, context.getString(AppResources.StringIds.chat)));
        manager.createNotificationChannelGroup(new NotificationChannelGroup(ACCOUNT_GROUP, context.getString(AppResources.StringIds.account)));
        manager.createNotificationChannelGroup(new NotificationChannelGroup(STATUS_GROUP, context.getString(AppResources.StringIds.label_options_status)));
        manager.createNotificationChannelGroup(new NotificationChannelGroup(OTHER_GROUP, context.getString(AppResources.StringIds.other)));

        NotificationChannel pmNotifChannel =
                new NotificationChannel(PERSONAL_MESSAGES_CHANNEL, context.getString(AppResources.StringIds.personal_message), NotificationManager.IMPORTANCE_HIGH);
        pmNotifChannel.setGroup(CHAT_GROUP);
        pmNotifChannel.enableVibration(true);
        pmNotifChannel.enableLights(true);
        manager.createNotificationChannel(pmNotifChannel);

        NotificationChannel gmNotifChannel =
                new NotificationChannel(GROUP_MESSAGES_CHANNEL, context.getString(AppResources.StringIds.group_message), NotificationManager.IMPORTANCE_HIGH);
        gmNotifChannel.setGroup(CHAT_GROUP);
        gmNotifChannel.enableVibration(true);
        gmNotifChannel.enableLights(true);
        manager.createNotificationChannel(gmNotifChannel);

        NotificationChannel accNotifChannel =
                new NotificationChannel(ACCOUNT_CHANNEL, context.getString(AppResources.StringIds.account), NotificationManager.IMPORTANCE_HIGH);
        accNotifChannel.setGroup(ACCOUNT_GROUP);
        accNotifChannel.enableVibration(true);
        accNotifChannel.enableLights(true);
        manager.createNotificationChannel(accNotifChannel);

        NotificationChannel failureNotifChannel =
                new NotificationChannel(FAILURE_CHANNEL, context.getString(AppResources.StringIds.failure_notifcation), NotificationManager.IMPORTANCE_HIGH);
        failureNotifChannel.setGroup(OTHER_GROUP);
        failureNotifChannel.enableVibration(true);
        failureNotifChannel.enableLights(true);
        manager.createNotificationChannel(failureNotifChannel);

        // The foreground-service channel has IMPORTANCE_NONE, no badge, no sound, no vibration and
        // no lights, and it sits in the Status group.
        NotificationChannel foregroundServiceNotifChannel =
                new NotificationChannel(FOREGROUND_SERVICE_CHANNEL, context.getString(AppResources.StringIds.foreground_service), NotificationManager.IMPORTANCE_NONE);
        foregroundServiceNotifChannel.setShowBadge(false);
        foregroundServiceNotifChannel.setDescription(context.getString(AppResources.StringIds.label_foreground_service_notification));
        foregroundServiceNotifChannel.setGroup(STATUS_GROUP);
        foregroundServiceNotifChannel.setSound(null, null);
        foregroundServiceNotifChannel.enableVibration(false);
        foregroundServiceNotifChannel.enableLights(false);
        manager.createNotificationChannel(foregroundServiceNotifChannel);

        // The Other channel has high importance but no badge, and it keeps the default sound and
        // vibration settings.
        NotificationChannel otherNotifChannel =
                new NotificationChannel(OTHER_CHANNEL, context.getString(AppResources.StringIds.other), NotificationManager.IMPORTANCE_HIGH);
        otherNotifChannel.setShowBadge(false);
        otherNotifChannel.setGroup(OTHER_GROUP);
        manager.createNotificationChannel(otherNotifChannel);
    }

    /**
     * A Contact maps to the personal channel and a GroupChat to the group channel. Any other type,
     * null included, throws; for null the message reads "error illegal contact, null".
     */
    public static NotificationCompat.Builder builderFor(Contact2 contact, Context context) {
        if (contact instanceof Contact) {
            return newChannelBuilder(PERSONAL_MESSAGES_CHANNEL, context);
        } else if (contact instanceof GroupChat) {
            return newChannelBuilder(GROUP_MESSAGES_CHANNEL, context);
        } else throw new RuntimeException("error illegal contact, "+contact);
    }

    public static NotificationCompat.Builder accountBuilder(Context ctx) {
        return newChannelBuilder(ACCOUNT_CHANNEL, ctx);
    }

    public static NotificationCompat.Builder otherBuilder(Context ctx) {
        return newChannelBuilder(OTHER_CHANNEL, ctx);
    }

    public static NotificationCompat.Builder failureBuilder(Context ctx) {return newChannelBuilder(FAILURE_CHANNEL, ctx);}

    public static NotificationCompat.Builder foregroundBuilder(Context ctx) {return newChannelBuilder(FOREGROUND_SERVICE_CHANNEL, ctx);}


    /**
     * Below API 26 the channel ID is dropped and the single-argument constructor is used.
     */
    private static NotificationCompat.Builder newChannelBuilder(@SuppressWarnings("SameParameterValue") String chanelId, Context context) {
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            return new NotificationCompat.Builder(context, chanelId);
        } else {
            return new NotificationCompat.Builder(context);
        }
    }
}
