package com.melreno.astrachat;

import static com.melreno.astrachat.AppDriver.waitFor;
import static com.melreno.astrachat.AppDriver.addAccount;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.tellevel.astrachat.views.ChatViewActivity;
import com.tellevel.astrachat.views.roster.AstraChatRosterViewActivity;
import com.tellevel.xmppservice.AndroidXMPPService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.time.Duration;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import sasl.Jid;
import unnamed.Account2;
import unnamed.AppConfig;
import unnamed.ApplicationHost;
import unnamed.ChatSession;
import unnamed.ChatHistory;
import unnamed.IntListener;
import unnamed.RosterListener;
import unnamed.ConnectionManager;
import unnamed.Contact;
import unnamed.ChatEventSink2;
import unnamed.ChatItemModel;
import unnamed.Message;
import unnamed.MutableAccount;
import unnamed.RequestState;
import unnamed.RouteIds;
import unnamed.Routes;
import util.ArgsBundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private Account2 dave;
    private Account2 erin;
    private Account2 yvonne;
    private Account2 sam;
    private Account2 tess;
    private AndroidXMPPService service;

    @Before
    public void settings() {
        AppConfig.OTR_ENABLED = false;
    }

    @After
    public void stopTheServiceAndDropTheAccounts() {
        if (service != null) {
            service.onDestroy(); // logs both accounts out, as when Android stops the app
        }
        // marked accounts are removed when the app starts again (ConfigAccountRepository.reload)
        for (Account2 account : new Account2[] {dave, erin, yvonne, sam, tess}) {
            if (account != null) {
                MutableAccount marked = AppConfig.getInstance().getRoster().openSession(account);
                marked.setAutoConnect(true);
                AppConfig.getInstance().getRoster().saveSession(marked);
            }
        }
    }

    /** The chat jobs in one session: statics of the app (accounts, connections) outlive a test. */
    @Test
    public void twoAccountsChatThroughTheAppsScreens() throws Exception {
        Activity roster = login();
        Contact erinAtDave = contact(dave, erin);
        Contact daveAtErin = contact(erin, dave);
        markReadFromTheChatsTabCardAndAllFromItsMenu(roster);
        textReceivedInAClosedChatNotifiesAndIsListedUnreadInTheChatsTabWhichOpensIt(roster);
        aTextFromSomeoneNotInTheRosterIsReceived();
        aNewChatIsOpenedByPickingTheRecipient(roster);
        textSentFromTheOpenChatIsDeliveredAndAnEmptyOneIsNot(erinAtDave);
        typingShowsOnBothSides(daveAtErin);
        ChatViewActivity erinScreen = aBurningMessageIsRemovedOnBothSidesAfterItIsRead(erinAtDave, daveAtErin);
        endChatFromTheChatScreenAndFromTheChatsTabCard(erinScreen);
        historyIsThereAfterARestartAndPullingDownLoadsOlderTexts();
    }

    /** With real drawing, as on a device (fonts, the compose field's nine-patch): the chat screen is created and drawn (target/chat.png). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theChatScreenDrawsWithNativeGraphics() throws Exception {
        sam = addAccount("sam");
        tess = addAccount("tess");
        AppDriver.start();
        service = AppDriver.connectService();
        ChatViewActivity screen = openChat(sam, contact(sam, tess));
        ((EditText) screen.findViewById(R.id.chat_message_compose_field)).setText("hello tess");
        screen.findViewById(R.id.btnSend).performClick();
        waitFor(() -> "hello tess".equals(lastText(tess, sam)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the new row fades in
        waitFor(() -> AppDriver.texts(screen).contains("hello tess"));
        AppDriver.screenshot(screen, new File("target/chat.png"));
    }

    private void textSentFromTheOpenChatIsDeliveredAndAnEmptyOneIsNot(Contact erinAtDave) throws Exception {
        final ChatViewActivity screen = openChat(dave, erinAtDave);
        final RecyclerView history = (RecyclerView) screen.findViewById(R.id.lvChatView);
        final EditText compose = (EditText) screen.findViewById(R.id.chat_message_compose_field);
        final TextView warning = (TextView) screen.findViewById(R.id.offline_warning);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { // dave's app asked for erin's presence and hers granted it: she shows online
                return !ConnectionManager.getSettings(dave).getPresenceAddresses(new Jid("erin@localhost")).isEmpty() && !warning.isShown();
            }
        });

        compose.setText("hello erin");
        screen.findViewById(R.id.btnSend).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "hello erin".equals(lastText(erin, dave));
            }
        });
        compose.setText("by the keyboard");
        screen.onEditorAction(compose, EditorInfo.IME_ACTION_SEND, null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "by the keyboard".equals(lastText(erin, dave)) && lastFlags(dave, erin) == 2; // delivered
            }
        });
        int stored = chat(dave, erin).getChat().size();
        waitFor(() -> history.getAdapter().getItemCount() == stored); // both sent texts are on screen
        int shown = history.getAdapter().getItemCount();
        row(history, "hello erin").performLongClick();
        assertEquals("hello erin", clipboard().getText().toString());
        assertEquals(screen.getString(R.string.label_link_copied), ShadowToast.getTextOfLatestToast());

        compose.setText("");
        screen.findViewById(R.id.btnSend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, history.getAdapter().getItemCount());
        assertEquals(stored, chat(dave, erin).getChat().size());
    }

    private void textReceivedInAClosedChatNotifiesAndIsListedUnreadInTheChatsTabWhichOpensIt(Activity roster) throws Exception {
        final NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        chat(dave, erin).sendText("are you there?");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return chat(erin, dave).getMessageCount() == 1 && "are you there?".equals(lastText(erin, dave))
                        && !shadowOf(notifications).getAllNotifications().isEmpty();
            }
        });
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("personal_message_channel", notification.getChannelId());
        assertEquals("are you there?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // erin's row in the Chats tab: the last text and one unread; a tap opens the chat
        chatsRow(roster, "dave", "are you there?", "1").performClick();
        ChatViewActivity screen = (ChatViewActivity) AppDriver.follow(roster);
        final RecyclerView history = (RecyclerView) screen.findViewById(R.id.lvChatView);
        waitFor(() -> { // the chat's texts reach the screen from the app's thread
            View last = history.getLayoutManager().findViewByPosition(history.getAdapter().getItemCount() - 1);
            return last != null && AppDriver.texts(last).contains("are you there?")
                    && last.findViewById(R.id.unreadDivider).getVisibility() == View.VISIBLE;
        });
        final int shown = history.getAdapter().getItemCount();

        // scrolled up to the first text (the date divider above it), a new text shows in the banner
        history.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        TextView date = (TextView) history.getLayoutManager().findViewByPosition(0).findViewById(R.id.dateDivider);
        assertEquals(screen.getString(R.string.label_today), date.isShown() ? date.getText().toString() : null);
        chat(dave, erin).sendText("now you are");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return history.getAdapter().getItemCount() == shown + 1;
            }
        });
        waitFor(() -> AppDriver.texts(screen.findViewById(R.id.notification)).contains("dave : now you are"));
    }

    private void aTextFromSomeoneNotInTheRosterIsReceived() throws Exception {
        assertEquals(null, ConnectionManager.getSettings(erin).openSession(new Jid(yvonne.getUsername())));
        chat(yvonne, erin).sendText("hi, a stranger here");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "hi, a stranger here".equals(lastText(erin, yvonne));
            }
        });
    }

    private void aNewChatIsOpenedByPickingTheRecipient(Activity roster) throws Exception {
        ChatViewActivity screen = newChat(roster, "eri", dave);
        assertEquals("erin", ((TextView) screen.findViewById(R.id.ab_title)).getText().toString());

        ((EditText) screen.findViewById(R.id.chat_message_compose_field)).setText("picked you");
        screen.findViewById(R.id.btnSend).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "picked you".equals(lastText(erin, dave));
            }
        });
    }

    /** Opens a new chat from the Chats tab's button: types {@code typed} and picks the first contact of the account. */
    static ChatViewActivity newChat(Activity roster, String typed, final Account2 account) throws Exception {
        ((ViewPager) roster.findViewById(R.id.view_pager)).setCurrentItem(1);
        roster.findViewById(R.id.fab).performClick();
        ChatViewActivity screen = (ChatViewActivity) AppDriver.follow(roster);
        final AutoCompleteTextView recipient = (AutoCompleteTextView) screen.findViewById(R.id.recipient_field);
        recipient.requestFocus();
        recipient.setText(typed);
        final int[] ofAccount = {-1};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < recipient.getAdapter().getCount(); i++) {
                    Contact c = (Contact) recipient.getAdapter().getItem(i);
                    if (c.getAccount().getUsername().equals(account.getUsername())) {
                        ofAccount[0] = i;
                    }
                }
                return ofAccount[0] >= 0;
            }
        });
        recipient.showDropDown(); // as the filter's end does in a focused window
        ListView dropDown = ((ListPopupWindow) ReflectionHelpers.getField(recipient, "mPopup")).getListView();
        dropDown.performItemClick(dropDown.getAdapter().getView(ofAccount[0], null, dropDown), ofAccount[0], ofAccount[0]);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private void typingShowsOnBothSides(Contact daveAtErin) throws Exception {
        final boolean[] erinTyping = new boolean[1];
        final ChatEventSink2 daveListens = (ChatEventSink2) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ChatEventSink2.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("onOnlineChanged")) {
                            erinTyping[0] = (Boolean) args[1];
                        }
                        return null;
                    }
                });
        chat(dave, erin).addListener(daveListens); // held weakly: the test keeps it
        final ChatViewActivity screen = openChat(erin, daveAtErin);
        final TextView subtitle = (TextView) screen.findViewById(R.id.ab_subtitle);

        chat(dave, erin).sendChatState(Message.ChatState.COMPOSING);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.getString(R.string.label_isTyping).equals(subtitle.getText().toString());
            }
        });
        chat(dave, erin).sendChatState(Message.ChatState.PAUSED);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !screen.getString(R.string.label_isTyping).equals(subtitle.getText().toString());
            }
        });

        ((EditText) screen.findViewById(R.id.chat_message_compose_field)).setText("tap tap");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the screen checks for typing every 3 s
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return erinTyping[0] && daveListens != null;
            }
        });
    }

    private ChatViewActivity aBurningMessageIsRemovedOnBothSidesAfterItIsRead(Contact erinAtDave, Contact daveAtErin) throws Exception {
        ChatViewActivity daveScreen = openChat(dave, erinAtDave);
        daveScreen.findViewById(R.id.btnBurnTimer).performClick();
        AlertDialog timers = (AlertDialog) ShadowDialog.getLatestDialog();
        timers.getListView().performItemClick(null, 1, 1); // "10 seconds"
        ((EditText) daveScreen.findViewById(R.id.chat_message_compose_field)).setText("read me once");
        daveScreen.findViewById(R.id.btnSend).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "read me once".equals(lastText(erin, dave));
            }
        });
        assertEquals(10000, chat(erin, dave).getLastPacket().getEntry().getDelay());

        ChatViewActivity erinScreen = openChat(erin, daveAtErin);
        erinScreen.onWindowFocusChanged(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return chat(dave, erin).getLastPacket().getFlags() == 3; // read by erin: both clocks run
            }
        });
        waitFor(() -> AppDriver.texts(erinScreen).contains("read me once"));
        row((RecyclerView) erinScreen.findViewById(R.id.lvChatView), "read me once").performLongClick();
        assertEquals(erinScreen.getString(R.string.message_copy_burning_message), ShadowToast.getTextOfLatestToast());
        assertEquals("hello erin", clipboard().getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "".equals(lastText(erin, dave)) && "".equals(lastText(dave, erin));
            }
        }, Duration.ofSeconds(1));
        waitFor(() -> !AppDriver.texts(erinScreen.findViewById(R.id.lvChatView)).contains("read me once"));
        return erinScreen;
    }

    private void markReadFromTheChatsTabCardAndAllFromItsMenu(Activity roster) throws Exception {
        chat(dave, erin).sendText("one");
        chat(dave, erin).sendText("two");
        chatsRow(roster, "dave", "two", "2").performLongClick(); // erin's chat with dave, two unread
        AppDriver.follow(roster);
        ShadowDialog.getLatestDialog().findViewById(R.id.option_mark_read).performClick();
        answerYes(roster); // Ok
        chatsRow(roster, "dave", "two", "");

        chat(dave, erin).sendText("three");
        chatsRow(roster, "dave", "three", "1");
        AppDriver.showMenu(roster);
        AppDriver.clickMenu(roster, roster.getString(R.string.mark_read));
        answerYes(roster); // Ok to "Mark all messages as read?"
        chatsRow(roster, "dave", "three", "");
    }

    private void endChatFromTheChatScreenAndFromTheChatsTabCard(ChatViewActivity screen) throws Exception {
        AppDriver.showMenu(screen);
        AppDriver.clickMenu(screen, screen.getString(R.string.end_chat));
        final Activity roster = answerYes(screen); // back to the roster
        assertEquals(AstraChatRosterViewActivity.class, roster.getClass());
        waitFor(() -> chatsRowShows(roster, "erin") && !chatsRowShows(roster, "dave")); // erin's chat with dave is gone

        chat(dave, erin).sendText("back again"); // listed again, then ended from its card
        chatsRow(roster, "dave", "back again", "1").performLongClick();
        AppDriver.follow(roster);
        ShadowDialog.getLatestDialog().findViewById(R.id.option_end_chat).performClick();
        answerYes(roster);
        waitFor(() -> !chatsRowShows(roster, "dave"));
    }

    private void historyIsThereAfterARestartAndPullingDownLoadsOlderTexts() throws Exception {
        for (int i = 1; i <= Message.defaultPriority; i++) { // a page more than the screen loads at first
            chat(dave, erin).sendText("page " + i);
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ("page " + Message.defaultPriority).equals(lastText(erin, dave));
            }
        });
        service.onDestroy(); // the app ends
        service = null;
        AppDriver.inNewProcess(DavesChatAfterARestart.class);
    }

    /** The app started again over the same files: dave's chat with erin, a page of it, then the older texts. */
    public static class DavesChatAfterARestart implements Runnable, RosterListener {
        private final List<String> shown = new ArrayList<>();

        @Override
        public void run() {
            AppDriver.startApplication();
            try {
                AndroidXMPPService service = AppDriver.connectService(); // the managers wait for the service's engine
                Account2 dave = null;
                for (Account2 account : AppConfig.getInstance().getAccounts()) {
                    dave = account.getUsername().equals("dave@localhost") ? account : dave;
                }
                ChatSession chat = ConnectionManager.getProfile(dave).getChat(new Jid("erin@localhost"), dave, false);
                chat.dispatch(this); // as the chat screen's list does: the texts loaded at the start
                waitFor(new Callable<Boolean>() {
                    public Boolean call() {
                        return shown.size() == Message.defaultPriority;
                    }
                });
                assertEquals("page " + Message.defaultPriority, shown.get(shown.size() - 1));

                chat.sendSystem(new IntListener() { // what pulling the list down asks for
                    public void onValueChanged(int value) {
                    }
                });
                waitFor(new Callable<Boolean>() {
                    public Boolean call() {
                        return shown.contains("one") && shown.contains("hello erin"); // the first texts of the chat
                    }
                });
                service.onDestroy();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public synchronized void onRosterAdded(ChatHistory history, List<ChatItemModel> items, IntListener done) {
            for (ChatItemModel item : items) {
                shown.add(item.getEntry().getBodyText());
            }
        }

        @Override
        public void onRosterUpdated(ChatHistory history, List<ChatItemModel> items, IntListener done) {
        }

        @Override
        public void onRosterRemoved(ChatHistory history, List<ChatItemModel> items, IntListener done) {
        }
    }

    private static View row(RecyclerView list, String text) throws Exception {
        final View[] row = new View[1];
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount() && row[0] == null; i++) { // one that a long press finds in the list
                row[0] = AppDriver.texts(list.getChildAt(i)).contains(text)
                        && list.getChildAdapterPosition(list.getChildAt(i)) != RecyclerView.NO_POSITION ? list.getChildAt(i) : null;
            }
            return row[0] != null;
        });
        return row[0];
    }

    private static ClipboardManager clipboard() {
        return (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /** Waits for the Chats tab's row of the peer's name that shows the text and that unread count ("": none). */
    private static View chatsRow(Activity roster, String name, String text, String unread) throws Exception {
        ((ViewPager) roster.findViewById(R.id.view_pager)).setCurrentItem(1);
        final View[] row = new View[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView chats = AppDriver.list(roster, R.id.recent_chat_recycleview);
                for (int i = 0; i < chats.getChildCount(); i++) {
                    List<String> texts = AppDriver.texts(chats.getChildAt(i));
                    TextView count = (TextView) chats.getChildAt(i).findViewById(R.id.unread_chat);
                    if (texts.contains(name) && texts.contains(text)
                            && unread.equals(count.isShown() ? count.getText().toString() : "")) {
                        row[0] = chats.getChildAt(i);
                    }
                }
                return row[0] != null;
            }
        }, Duration.ofSeconds(1)); // texts that come in just after login are held until the history sync, 15 s on
        return row[0];
    }

    private static boolean chatsRowShows(Activity roster, String name) {
        RecyclerView chats = AppDriver.list(roster, R.id.recent_chat_recycleview);
        for (int i = 0; i < chats.getChildCount(); i++) {
            if (AppDriver.texts(chats.getChildAt(i)).contains(name)) {
                return true;
            }
        }
        return false;
    }

    /** Yes (or Ok) on the dialog the screen shows; returns the screen then shown. */
    private static Activity answerYes(Activity screen) {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        return AppDriver.follow(screen);
    }

    private static ChatSession chat(Account2 account, Account2 peer) {
        return ConnectionManager.getProfile(account).getChat(new Jid(peer.getUsername()), account, false);
    }

    private static String lastText(Account2 account, Account2 peer) {
        ChatItemModel last = chat(account, peer).getLastPacket();
        return last == null ? null : last.getEntry().getBodyText();
    }

    private static int lastFlags(Account2 account, Account2 peer) {
        return chat(account, peer).getLastPacket().getFlags();
    }

    private ChatViewActivity openChat(Account2 account, Contact contact) {
        ArgsBundle args = new ArgsBundle().put("account", account).put("contact", contact);
        ((ApplicationHost) RuntimeEnvironment.getApplication())
                .attachRequestState(new RequestState(Routes.routeChat, RouteIds.chatRoute, args));
        Activity screen = AppDriver.follow(null);
        assertEquals(ChatViewActivity.class, screen.getClass());
        return (ChatViewActivity) screen;
    }

    private static Contact contact(final Account2 account, Account2 other) throws Exception {
        final Jid jid = new Jid(other.getUsername());
        ConnectionManager.getSettings(account).postMessages(jid, other.getDisplayName(), null);
        final Contact[] found = new Contact[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                found[0] = ConnectionManager.getSettings(account).openSession(jid);
                return found[0] != null;
            }
        });
        return found[0];
    }

    private Activity login() throws Exception {
        dave = addAccount("dave");
        erin = addAccount("erin");
        yvonne = addAccount("yvonne");
        Activity roster = AppDriver.start();
        service = AppDriver.connectService();
        return roster;
    }
}
