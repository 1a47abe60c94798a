/*
 * Turns account, chat, file-send and call events into Android status-bar notifications and keeps
 * the launcher badge count. It registers with ConnectionManager on construction and with each
 * account's profile and preferences as accounts come and go. Each notification's PendingIntent
 * carries a route registered with MainActivity, so tapping opens the matching screen. Fixed ids
 * let later events replace or cancel earlier notices, and new-chat and missed-call share one id.
 * Unread totals, peers with unread messages, the active peer and in-progress sends decide when
 * notices and badges appear or clear.
 */
package com.tellevel.astrachat.os;

import com.melreno.astrachat.AppResources.DrawableIds;
import com.melreno.astrachat.AppResources.StringIds;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import app.services.ResolverFactory;

import util.ArgsBundle;
import util.StringUtils;

import app.ui.helpers.NotificationChannels;

import sasl.Jid;

import com.tellevel.astrachat.views.BadgeUpdater;
import com.tellevel.mangga.AndroidApplication;
import com.tellevel.mangga.MainActivity;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import unnamed.AccountListener;
import unnamed.AppConfig;
import unnamed.CallListener;
import unnamed.Account2;
import unnamed.ChatEntry;
import unnamed.ChatEventSink2;
import unnamed.ChatItemModel;
import unnamed.ChatMessageModel2;
import unnamed.Contact;
import unnamed.Contact2;
import unnamed.ConnectionManager;
import unnamed.FileSendTask;
import unnamed.FileTransferModel;
import unnamed.ChatSession;
import unnamed.Log2;
import unnamed.MessageActionListener;
import unnamed.MessageData;
import unnamed.RequestState;
import unnamed.RouteIds;
import unnamed.Routes;
import unnamed.StatusListener;
import unnamed.TaggedValue;
import unnamed.VoiceMessageEntry;

public class AndroidNotificationSupport implements StatusListener, CallListener, AccountListener, ChatEventSink2, MessageActionListener, FileSendTask.FileSendCallback {
    private final Context context;
    /**
     * Running total of unread messages across all sessions, adjusted by each onMediaLoaded
     * difference and pushed to the badge.
     */
    private int unreadCount = 0;
    /**
     * Bare JIDs of peers that currently have unread messages. Its size is the conversation count
     * shown in chat notifications, and once it is empty the chat notification is cancelled.
     */
    private Set<String> notifiedPeers = new HashSet<String>();
    /**
     * Bare JID last set by onUpdate; new messages from this peer raise no notification and it is
     * left out of the conversation count.
     */
    private String activeJid;
    private String tag = AndroidNotificationSupport.class.getSimpleName();
    /**
     * File sends in progress: the sending notification is posted when this goes from 0 to 1 and
     * cancelled when it returns to 0.
     */
    private int sendingCount;
    private BadgeUpdater badgeUpdater;

    public AndroidNotificationSupport(Context context) {

        this.context = context;

        ConnectionManager.addListener(this);
        // onMediaLoaded checks badgeUpdater for null before use, so a null result here only
        // disables badge updates.
        badgeUpdater = BadgeUpdater.create(context);
    }

    private void postNotification(int id, NotificationCompat.Builder builder) {
        // If getSystemService returns null, the notification is skipped without error.
        NotificationManager mNotificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null)
            mNotificationManager.notify(id, builder.build());
    }

    private void cancelNotification(int id) {
        NotificationManager mNotificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null)
            mNotificationManager.cancel(id);
    }

    /**
     * Shows an ongoing notification leading to the setup route while the account is not active,
     * and cancels that same id once the account is active again.
     */
    private void notifyAuthExpired(Account2 account2) {
        if (account2.isActive()) {
            cancelNotification(1170690819);
        } else {
            Intent resultIntent = new Intent(this.context, AppConfig.lastActivityClass);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            RequestState setupRequest = new RequestState(Routes.routeSetup, RouteIds.indexRoute, null);
            resultIntent.setData(MainActivity.registerRoute(setupRequest, true));


            PendingIntent resultPendingIntent = PendingIntent.getActivity(this.context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder mBuilder = NotificationChannels.accountBuilder(context);

            mBuilder.setContentIntent(resultPendingIntent)
                    .setSmallIcon(DrawableIds.application_tag)
                    .setTicker(String.format(this.context.getResources().getString(StringIds.message_account_not_authenticated), account2.getAccountName()))
                    .setOngoing(true)
                    .setContentTitle(String.format(this.context.getResources().getString(StringIds.message_account_not_authenticated), account2.getAccountName()))
                    .setContentText(this.context.getString(StringIds.facebook_login_expire));
            postNotification(1170690819, mBuilder);
        }
    }

    /**
     * Only the first of several overlapping sends posts the notification, so its text carries the
     * totalTask value from that first call; later starts just raise the count.
     */
    @Override
    public synchronized void onSendStarted(FileSendTask fileSendTask, boolean closing, int totalTask) {
        sendingCount++;

        if (sendingCount != 1)
            return;

        NotificationCompat.Builder mBuilder = NotificationChannels.otherBuilder(context);
        mBuilder.setSmallIcon(DrawableIds.application_tag)
                .setTicker(this.context.getString(StringIds.sending_message))
                .setOngoing(true)
                .setContentTitle(this.context.getString(StringIds.sending_message))
                .setContentText(String.format(this.context.getString(StringIds.send_message_to), String.valueOf(totalTask)));
        postNotification(2045360632, mBuilder);
    }

    /**
     * Swaps the sending notice, under the same id, for a failure notice. Tapping it opens the
     * send-message route prefilled with the account, recipients and file, so the send can be
     * retried. sendingCount is not changed here.
     */
    @Override
    public synchronized void onSendFailed(final FileSendTask fileSendTask, Exception e, Account2 account, Vector recipients, TaggedValue data) {


        NotificationCompat.Builder mBuilder = NotificationChannels.otherBuilder(context);

        ArgsBundle route = new ArgsBundle();
        route.put("account", new Account2[]{account});
        route.put("contact", recipients);
        route.put("file", data);
        RequestState sendImgRequest = new RequestState(Routes.routeContact, RouteIds.sendMessageRoute, route);
        Intent resultIntent = new Intent(this.context, AppConfig.lastActivityClass);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.setData(MainActivity.registerRoute(sendImgRequest, false));
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this.context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent)
                .setSmallIcon(DrawableIds.application_tag)
                .setTicker(this.context.getString(StringIds.label_sending_message_failed))
                .setOngoing(true)
                .setContentTitle(this.context.getString(StringIds.label_sending_message_failed))
                .setContentText(this.context.getString(StringIds.label_try_send_message));
        // Shares the sending notification's id, so an onSendFinished that brings sendingCount to 0
        // also cancels this failure notice.
        postNotification(2045360632, mBuilder);
    }

    @Override
    public void onSendFinished(FileSendTask fileSendTask) {

        sendingCount--;
        // While other sends are still running the shared notification stays; only the last one to
        // finish removes it.
        if (sendingCount != 0)
            return;

        cancelNotification(2045360632);

    }

    @Override
    public void onMessageAdded(ChatSession e) {
        // Removing before adding keeps a session that is reported again from holding this listener
        // twice.
        e.removeListener(this);
        e.addListener(this);
    }

    /**
     * With exactly one unread conversation and a non-null account, tapping opens that chat.
     * Otherwise, for example with totalUnread 3 or a null account, it opens the roster index route
     * with current page 1. Message text and the contact name are shown only when the app is not
     * encrypted and the contact has a display name. Otherwise a generic prompt replaces both.
     */
    private void notifyNewChat(final Contact2 contact, String message, int totalUnread, Account2 local) {

        cancelNotification(5487626);
        final Account2 account = local;
        RequestState request = null;
        if (totalUnread == 1) {

            if (account != null) {
                ArgsBundle args = new ArgsBundle();
                args.put("account", account);
                request = new RequestState(Routes.routeChat, RouteIds.chatRoute, args.put("contact", contact));
            }

        }

        NotificationCompat.Builder mBuilder = NotificationChannels.builderFor(contact, context);
        if (request == null) {
            ArgsBundle arg = new ArgsBundle();
            arg.put("current page", 1);
            request = new RequestState(Routes.routeRoster, RouteIds.indexRoute, arg);
        }
        Intent resultIntent = new Intent(this.context, AppConfig.lastActivityClass);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.setData(MainActivity.registerRoute(request, false));
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this.context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        String text, title, ticker;
        if (!AndroidApplication.isEncrypted() && !StringUtils.isEmpty(contact.getDisplayName())) {

            text = message;
            bigTextStyle.bigText(message);
            bigTextStyle.setSummaryText(String.format(this.context.getString(StringIds.label_x_new_conversation), String.valueOf(totalUnread)));

            title = contact.getDisplayName();
            ticker = String.format(this.context.getString(StringIds.label_new_chat_detail), contact.getDisplayName(), message);

        } else {
            text = this.context.getString(StringIds.label_click_to_open_chat);
            title = context.getString(StringIds.label_new_chat);
            ticker = context.getString(StringIds.label_new_chat);
            bigTextStyle.bigText(text);
        }
        bigTextStyle.setBigContentTitle(title);
        mBuilder.setContentIntent(resultPendingIntent)
                .setSmallIcon(DrawableIds.new_message)
                .setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), DrawableIds.application_tag))
                .setTicker(ticker)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(bigTextStyle)
                .setNumber(totalUnread);
        // Lights always use the system default. Vibration follows isShowAvatars, and when that is
        // off, a one-element pattern of 0 leaves the device from vibrating.
        int defaults = Notification.DEFAULT_LIGHTS;
        if (AppConfig.getInstance().isShowAvatars()) {
            defaults |= Notification.DEFAULT_VIBRATE;
        } else {
            mBuilder.setVibrate(new long[]{0});
        }
        // When isCompactView is on, getThemeName is read as the sound URI; when it is off, the
        // sound is cleared.
        if (AppConfig.getInstance().isCompactView()) {
            // no custom sound chosen: fall back to the system default sound
            String soundUri = AppConfig.getInstance().getThemeName();
            if (soundUri == null || soundUri.equals("")) {
                defaults |= Notification.DEFAULT_SOUND;
            } else {
                mBuilder.setSound(Uri.parse(AppConfig.getInstance().getThemeName()));
            }
        } else {
            mBuilder.setSound(null);
        }
        mBuilder.setDefaults(defaults);
        cancelNotification(5487626);
        postNotification(5487626, mBuilder);

    }

    @Override
    public void onMessageChanged(ChatSession e) {
        // Stops listening to the session, forgets its peer and clears the chat notification.
        // unreadCount and the badge are only corrected on the next onMediaLoaded.
        e.removeListener(this);
        notifiedPeers.remove(e.getPeer().toBareJid());
        onReset();
    }

    @Override
    public void onCleared() {

    }

    @Override
    public void accountAdded(Account2 account2) {
        // Attaching to the account's profile and preferences routes their events here;
        // accountRemoved and accountRenamed detach them again.
        ConnectionManager.getProfile(account2).attach(this);
        ConnectionManager.getPreferences(account2).addListener(this);
        Log2.log(tag, "add delegate");
    }

    @Override
    public void accountRenamed(Account2 old, Account2 account2) {
        // A change of status code is taken as an authentication change, which shows or cancels the
        // auth notice. The profile and preference listeners then move from the old account object
        // to the new one.
        if (old.getStatusCode() != account2.getStatusCode()) {
            notifyAuthExpired(account2);
        }
        ConnectionManager.getProfile(old).detach(this);
        ConnectionManager.getProfile(account2).attach(this);
        ConnectionManager.getPreferences(old).removeListener(this);
        Log2.log(tag, "remove delegate");
        ConnectionManager.getPreferences(account2).addListener(this);
        Log2.log(tag, "add delegate");
    }

    @Override
    public void accountRemoved(Account2 account2) {
        ConnectionManager.getProfile(account2).detach(this);
        ConnectionManager.getPreferences(account2).removeListener(this);
        Log2.log(tag, "remove delegate");
    }

    @Override
    public void onUpdate(Jid peer) {
        activeJid = peer.toBareJid();
    }

    @Override
    public void onReset() {
        cancelNotification(5487626);
    }

    /**
     * Receives a session's previous and current unread counts and shifts unreadCount by the
     * difference; for example, lastUnread 2 and totalUnread 5 adds 3. A chat notification is
     * posted only when the count grew, the peer is not the active one and isShowTimestamps is on.
     * The badge is then updated, and the chat notice is cleared once no peer has unread messages.
     */
    @Override
    public void onMediaLoaded(final ChatSession e, int lastUnread, final int totalUnread, final Account2 local) {
        String bareJid = e.getPeer().toBareJid();
        if (totalUnread == 0) {
            notifiedPeers.remove(bareJid);
        } else {
            notifiedPeers.add(bareJid);
        }
        int diff = totalUnread - lastUnread;
        unreadCount += diff;
        if (lastUnread < totalUnread && !bareJid.equalsIgnoreCase(activeJid)) {

            if (AppConfig.getInstance().isShowTimestamps()) {
                // The active peer is left out of the count, so with notifiedPeers {a, b, c} and
                // activeJid b the notification reports 2 conversations.
                int count = notifiedPeers.size();
                if (notifiedPeers.contains(activeJid)) {
                    count--;
                }
                final Contact2 contact = ResolverFactory.createResolver(e);
                ChatItemModel lastPacket = e.getLastPacket();

                String lastMessage;
                // Typed packets are shown as a localized type label; only the final fallback reads
                // the entry's body text.
                if (lastPacket instanceof MessageData) {
                    lastMessage = context.getString(StringIds.sticker);
                } else if (lastPacket instanceof ChatMessageModel2) {
                    lastMessage = context.getString(StringIds.label_image);
                } else if (lastPacket instanceof VoiceMessageEntry) {
                    lastMessage = context.getString(StringIds.voice);
                } else if (lastPacket instanceof ChatEntry) {
                    lastMessage = context.getString(StringIds.location);
                } else if (lastPacket instanceof FileTransferModel) {
                    lastMessage = context.getString(StringIds.file);
                } else {

                    lastMessage = lastPacket.getEntry().getBodyText();
                }
                if (e.isLocal()) {
                    // prefix the message with its sender's name
                    Contact2 author = ConnectionManager.getSettings(local).openSession(new Jid(lastPacket.getEntry().getTo().getResource() + "@" + local.getServer()));

                    if (author != null)
                        lastMessage = author.getDisplayName() + " : " + lastMessage;
                    else
                        lastMessage = lastPacket.getEntry().getTo().getResource() + " : " + lastMessage;
                }
                notifyNewChat(contact, lastMessage, count, local);
            }

        }
        // A negative total, or no peers with unread messages, resets the count to 0 before it
        // reaches the badge.
        if (unreadCount < 0 || notifiedPeers.size() == 0) unreadCount = 0;
        if (badgeUpdater != null) badgeUpdater.setBadgeCount(unreadCount);
        if (notifiedPeers.size() <= 0) onReset();
    }

    @Override
    public void onStateChanged(int state) {
        // Only state 11 removes the call notification; other states leave it in place.
        if (state == 11) {
            cancelNotification(5487627);
        }
    }

    @Override
    public void onParticipantUpdated(final Jid from, final String to, final Account2 account) {

        // Posting to the main looper runs the route and notification work on the main thread,
        // whatever thread raised the event.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                RequestState requestState = new RequestState(Routes.routeCall, RouteIds.callRoute, new ArgsBundle());
                requestState.getOptions().put("account", account);
                Contact2 contact = ConnectionManager.getSettings(account).openSession(from);
                requestState.getOptions().put("contact", contact);
                requestState.getOptions().put("incoming call", true);
                // context is cast to AndroidApplication here. With no current route, leaving the
                // call screen goes back to the roster index; otherwise it goes back to the route
                // that was showing.
                if (((AndroidApplication) context).getCurrentRoute() == null) {
                    RequestState pageState = new RequestState(Routes.routeRoster, RouteIds.indexRoute, new ArgsBundle());
                    requestState.getOptions().put("routeBack", pageState);
                } else {
                    requestState.getOptions().put("routeBack", ((AndroidApplication) context).getCurrentRoute());
                }

                ((AndroidApplication) context.getApplicationContext()).attachRequestState(requestState);

                notifyCall(requestState, contact, true);
            }
        });


    }

    /**
     * Replaces any call notice with an ongoing one whose tap opens requestState. isCallReceived
     * true selects incoming-call text and false selects outgoing calling text. FLAG_CANCEL_CURRENT
     * cancels an earlier matching PendingIntent before a new one is made, so a stale call route
     * cannot be launched from it.
     */
    private void notifyCall(RequestState requestState, Contact2 contact, boolean isCallReceived) {
        cancelNotification(5487627);
        NotificationCompat.Builder mBuilder = NotificationChannels.otherBuilder(context);
        Intent resultIntent = new Intent(this.context, AppConfig.lastActivityClass);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.setData(MainActivity.registerRoute(requestState, false));
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this.context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        mBuilder
                .setContentIntent(resultPendingIntent)
                .setSmallIcon(DrawableIds.new_message)
                .setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), DrawableIds.application_tag))
                .setOngoing(true)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(contact.getDisplayName());

        if (isCallReceived) {
            mBuilder.setTicker(String.format(this.context.getString(StringIds.incoming_call_notification), contact.getDisplayName()))
                    .setContentText(this.context.getString(StringIds.incoming_call));
        } else {
            mBuilder.setTicker(String.format(this.context.getString(StringIds.calling_notification), contact.getDisplayName()));
            mBuilder.setContentText(this.context.getString(StringIds.calling));
        }

        postNotification(5487627, mBuilder);
    }

    /**
     * Handled as a missed call: the call notice is removed, and a missed-call notice that opens
     * the chat with the caller takes the new-chat id, replacing any new-chat notice.
     */
    @Override
    public void onParticipantLeft(final Jid from, String to, Account2 account) {
        Contact2 contact = ConnectionManager.getSettings(account).openSession(from);

        ArgsBundle args = new ArgsBundle();
        args.put("account", account);
        args.put("contact", contact);
        RequestState request = new RequestState(Routes.routeChat, RouteIds.chatRoute, args);


        Intent resultIntent = new Intent(this.context, AppConfig.lastActivityClass);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.setData(MainActivity.registerRoute(request, false));
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this.context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = NotificationChannels.otherBuilder(context)
                .setContentIntent(resultPendingIntent)
                .setSmallIcon(DrawableIds.new_message)
                .setContentTitle(to)
                .setContentText(this.context.getResources().getString(StringIds.missed_call))
                ;

        cancelNotification(5487627);
        cancelNotification(5487626);
        postNotification(5487626, mBuilder);

    }

    /**
     * Builds the same call route as onParticipantUpdated, but on the caller's thread and with the
     * current route, possibly null, as routeBack. It then posts the notice with isCallReceived
     * false, so the outgoing calling text is shown.
     */
    @Override
    public void onParticipantAdded(Jid from, String to, Account2 account) {
        RequestState requestState = new RequestState(Routes.routeCall, RouteIds.callRoute, new ArgsBundle());
        requestState.getOptions().put("account", account);
        Contact2 contact = ConnectionManager.getSettings(account).openSession(from);
        requestState.getOptions().put("contact", contact);
        requestState.getOptions().put("incoming call", true);
        requestState.getOptions().put("routeBack", ((AndroidApplication) context).getCurrentRoute());
        notifyCall(requestState, contact, false);
    }

    @Override
    public void onAvatarChanged(final Jid from, String to, byte[] data) {


    }

    @Override
    public void onOnlineChanged(final Jid from, final boolean isVisible) {


    }

    @Override
    public void onMessageRemoved(ChatSession e) {

    }

    @Override
    public void onLoaded() {

    }


}
