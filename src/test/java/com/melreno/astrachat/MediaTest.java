package com.melreno.astrachat;

import static com.melreno.astrachat.AppDriver.waitFor;
import static com.melreno.astrachat.AppDriver.addAccount;
import static com.melreno.astrachat.AppDriver.connected;
import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.graphics.drawable.PictureDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import app.chat.holders.PictureViewHolder;
import app.chat.holders.StickerViewHolder;
import app.chat.holders.TextMessageViewHolder;
import app.chat.holders.VoiceMessageViewHolder;
import android.view.MotionEvent;
import android.widget.TextView;
import com.tellevel.astrachat.widget.VoiceMessageButton;
import org.robolectric.shadows.ShadowMediaPlayer;
import java.time.Duration;
import unnamed.Recorder;
import unnamed.VoiceMessageEntry;
import chat.store.ImageStore;
import com.tellevel.astrachat.views.ChatViewActivity;
import com.tellevel.astrachat.views.chat.StickerImageView;
import com.tellevel.xmppservice.AndroidXMPPService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;

import config.TrustStoreProvider;
import sasl.Jid;
import unnamed.Account2;
import unnamed.AppConfig;
import unnamed.ApplicationHost;
import unnamed.ChatItemModel;
import unnamed.ChatMessageModel2;
import unnamed.SecureStorage;
import unnamed.ServiceContainer;
import unnamed.ChatSession;
import unnamed.ConnectionManager;
import unnamed.Contact;
import unnamed.RequestState;
import unnamed.RouteIds;
import unnamed.Routes;
import util.ArgsBundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Media sent from the chat screen between peggy and rupert: emoticons, stickers, pictures. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    static Account2 peggy;
    static Account2 rupert;

    @Before
    public void settings() {
        AppConfig.OTR_ENABLED = false;
    }

    @Test
    public void anEmoticonFromThePopupShowsAsItsImageAndASentStickerShowsOnTheOtherSide() throws Exception {
        login();
        ChatViewActivity screen = openChat(peggy, contact(peggy, rupert));
        contact(rupert, peggy);
        final String stamp = "at " + System.currentTimeMillis() + " ";

        // emoticons: the popup's first group, its first emoticon, inserted as its image into the compose field
        EditText compose = (EditText) screen.findViewById(R.id.chat_message_compose_field);
        compose.setText(stamp);
        compose.setSelection(stamp.length());
        screen.findViewById(R.id.btnSmiley).performClick();
        ViewGroup emoticons = page((ViewPager) popup(screen).findViewById(R.id.emoticons_pager), 0);
        GridView grid = (GridView) page((ViewPager) emoticons.findViewById(R.id.emoticons_pager), 0)
                .findViewById(R.id.emoticon_grid);
        grid.getAdapter().getView(0, null, grid).performClick();
        assertEquals(stamp + ":-)", compose.getText().toString());
        ImageSpan[] spans = compose.getText().getSpans(0, compose.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals(stamp.length(), compose.getText().getSpanStart(spans[0]));
        screen.findViewById(R.id.btnSend).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ChatItemModel last = chat(rupert, peggy).getLastPacket();
                return last != null && (stamp + ":-)").equals(last.getEntry().getBodyText());
            }
        });
        waitFor(() -> emoticonsIn(screen, stamp + ":-)") == 1); // the bubble shows the emoticon's picture

        // stickers: the popup's sticker page sends the first sticker, subject "sticker" with its key as body
        ViewGroup stickers = page((ViewPager) popup(screen).findViewById(R.id.emoticons_pager), 1);
        GridView stickerGrid = (GridView) page((ViewPager) stickers.findViewById(R.id.emoticons_pager), 0)
                .findViewById(R.id.emoticon_grid);
        StickerImageView sticker = (StickerImageView) stickerGrid.getAdapter().getView(0, null, stickerGrid);
        assertNotNull(sticker.getDrawable());
        sticker.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ChatItemModel last = chat(rupert, peggy).getLastPacket();
                return last != null && "sticker".equals(last.getEntry().getBodyText());
            }
        });
        final ChatViewActivity other = openChat(rupert, contact(rupert, peggy));
        final RecyclerView history = (RecyclerView) other.findViewById(R.id.lvChatView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return history.getAdapter().getItemCount() > 0;
            }
        });
        waitFor(() -> {
            RecyclerView.ViewHolder shown = history.findViewHolderForAdapterPosition(history.getAdapter().getItemCount() - 1);
            return shown instanceof StickerViewHolder && ((StickerViewHolder) shown).stickerView.getDrawable() instanceof PictureDrawable;
        });
        waitFor(() -> emoticonsIn(other, stamp + ":-)") == 1);

        aVoiceMessageHeldOnTheMicIsSentAndPlayedAndOneSlidAwayIsNot(screen);
    }

    /** Statics of the app outlive a test: the voice job runs in the emoticon and sticker test's session. */
    private static void aVoiceMessageHeldOnTheMicIsSentAndPlayedAndOneSlidAwayIsNot(ChatViewActivity screen) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0)); // every recording: 3 s
        final VoiceMessageButton mic = (VoiceMessageButton) screen.findViewById(R.id.vm_mic);
        Recorder recorder = (Recorder) ServiceContainer.resolve(Recorder.class);
        byte[] sound = "a recording of three seconds".getBytes();
        for (boolean slideAway : new boolean[] {true, false}) {
            mic.performLongClick();
            try (FileOutputStream out = new FileOutputStream(recorder.getOutputFile())) {
                out.write(sound); // what the microphone gives (Robolectric's MediaRecorder writes nothing)
            }
            final TextView timer = (TextView) screen.findViewById(R.id.vm_timer_and_status);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return Float.parseFloat(timer.getText().toString()) < 58.8f; // held over a second
                }
            }, Duration.ofMillis(100));
            mic.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, slideAway ? -100 : 0, 0));
            mic.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            if (slideAway) { // discarded, nothing sent
                assertEquals(null, recorder.getOutputFile());
                assertTrue(!(chat(peggy, rupert).getLastPacket() instanceof VoiceMessageEntry));
            }
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ChatItemModel last = chat(rupert, peggy).getLastPacket();
                return last instanceof VoiceMessageEntry && ((VoiceMessageEntry) last).getRoundedDuration() == 3000;
            }
        });
        // one voice message reached rupert, kept encrypted in the voice store; he plays it and sees its duration
        final String id = chat(rupert, peggy).getLastPacket().getEntry().getId();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(screen.getDatabasePath("chatVoice.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor rows = db.rawQuery("SELECT voice FROM chatVoice WHERE packetID=?", new String[] {id})) {
            assertTrue(rows.getCount() > 0);
            while (rows.moveToNext()) {
                assertTrue(rows.getBlob(0).length > 0 && !new String(rows.getBlob(0)).equals(new String(sound)));
            }
        }
        db.close();
        ChatViewActivity other = openChat(rupert, contact(rupert, peggy));
        final RecyclerView history = (RecyclerView) other.findViewById(R.id.lvChatView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return history.findViewHolderForAdapterPosition(history.getAdapter().getItemCount() - 1)
                        instanceof VoiceMessageViewHolder;
            }
        });
        final VoiceMessageViewHolder voice = (VoiceMessageViewHolder)
                history.findViewHolderForAdapterPosition(history.getAdapter().getItemCount() - 1);
        waitFor(() -> "00:03".equals(voice.remainingTimeText.getText().toString()));
        voice.playButton.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return voice.seekBar.getProgress() > 0;
            }
        }, Duration.ofMillis(100));
        assertEquals(new String(sound), new String(java.nio.file.Files.readAllBytes(
                new File(other.getCacheDir(), "voice_" + voice.messageId2 + ".m4a").toPath())));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return voice.playButton.getVisibility() == View.VISIBLE && voice.seekBar.getProgress() == 0;
            }
        }, Duration.ofMillis(100));
    }

    /** The pictures in the chat bubble that shows {@code text}. */
    private static int emoticonsIn(ChatViewActivity screen, String text) {
        int rows = ((RecyclerView) screen.findViewById(R.id.lvChatView)).getAdapter().getItemCount();
        for (int back = 0; back < rows; back++) {
            RecyclerView.ViewHolder shown = FileTransferTest.at(screen, back);
            if (shown instanceof TextMessageViewHolder && text.equals(((TextMessageViewHolder) shown).messageText.getText().toString())) {
                Spanned bubble = (Spanned) ((TextMessageViewHolder) shown).messageText.getText();
                return bubble.getSpans(0, bubble.length(), ImageSpan.class).length;
            }
        }
        return -1; // no bubble shows it (yet)
    }

    private static View popup(ChatViewActivity screen) {
        return screen.getLayoutInflater().getContext() == null ? null
                : ((android.widget.PopupWindow) org.robolectric.util.ReflectionHelpers.getField(screen,
                        "popupWindowEmoticon")).getContentView();
    }

    private static ViewGroup page(ViewPager pager, int position) {
        return (ViewGroup) pager.getAdapter().instantiateItem(pager, position);
    }

    static ChatSession chat(Account2 account, Account2 peer) {
        return ConnectionManager.getProfile(account).getChat(new Jid(peer.getUsername()), account, false);
    }

    static ChatViewActivity openChat(Account2 account, Contact contact) {
        ArgsBundle args = new ArgsBundle().put("account", account).put("contact", contact);
        ((ApplicationHost) RuntimeEnvironment.getApplication())
                .attachRequestState(new RequestState(Routes.routeChat, RouteIds.chatRoute, args));
        Activity screen = AppDriver.follow(null);
        assertEquals(ChatViewActivity.class, screen.getClass());
        return (ChatViewActivity) screen;
    }

    static Contact contact(final Account2 account, Account2 other) throws Exception {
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

    static void login() throws Exception {
        AppDriver.start();
        AndroidXMPPService service = Robolectric.buildService(AndroidXMPPService.class).create().startCommand(0, 1).get();
        Application app = RuntimeEnvironment.getApplication();
        ServiceConnection conn = shadowOf(app).getBoundServiceConnections().get(0);
        conn.onServiceConnected(new ComponentName(app, AndroidXMPPService.class),
                service.onBind(new Intent(app, AndroidXMPPService.class)));
        peggy = addAccount("peggy");
        rupert = addAccount("rupert");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                X509Certificate[] refused = TrustStoreProvider.getInstance().getAcceptedIssuers();
                if (refused != null) {
                    TrustStoreProvider.getInstance().checkClientTrusted(refused);
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                }
                return connected(peggy) && connected(rupert);
            }
        });
    }
}
