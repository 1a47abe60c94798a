package com.melreno.astrachat;

import static com.melreno.astrachat.AppDriver.addAccount;
import static com.melreno.astrachat.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;
import android.widget.PopupWindow;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.support.v13.view.inputmethod.InputConnectionCompat;
import android.support.v13.view.inputmethod.InputContentInfoCompat;

import app.chat.holders.GifViewHolder;
import app.chat.holders.LocationViewHolder;
import com.google.android.gms.location.places.ui.PlacePicker;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.tellevel.astrachat.views.ChatViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import unnamed.Account2;
import unnamed.AppConfig;
import unnamed.ChatEntry;
import unnamed.ChatItemModel;
import unnamed.MessageItem;
import unnamed.PlaceInfo;
import unnamed.ChatViewAdapter;
import unnamed.ConnectionManager;
import sasl.Jid;
import unnamed.FileTransferModel;

/** Files, GIFs and places sent from the chat screen between victor and walter. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    private Account2 victor;
    private Account2 walter;

    @Before
    public void settings() {
        AppConfig.OTR_ENABLED = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's shared storage
    }

    /** The jobs in one session: statics of the app (accounts, connections) outlive a test. */
    @Test
    public void filesPlacesAndGifsGoFromVictorsChatScreenToWalters() throws Exception {
        login();
        ChatViewActivity sender = MediaTest.openChat(victor, MediaTest.contact(victor, walter));
        MediaTest.contact(walter, victor);
        filesGoByJingleAndHttpUploadAreAcceptedRejectedAndOpened(sender);
        aPickedPlaceAndAGifFromTheKeyboardAreSentAndShown(sender);
    }

    private void filesGoByJingleAndHttpUploadAreAcceptedRejectedAndOpened(ChatViewActivity sender) throws Exception {
        byte[] content = ("a file from victor at " + System.currentTimeMillis()).getBytes("UTF-8");

        // Jingle: victor picks a file and sends it; walter accepts it on his chat screen; it arrives whole and opens
        pickAndSend(sender, file(sender, "notes.txt", content), 0);
        awaitLastFile(walter, victor, 11);
        ChatViewActivity receiver = MediaTest.openChat(walter, MediaTest.contact(walter, victor));
        waitFor(() -> holder(receiver) != null && holder(receiver).acceptButton.getVisibility() == View.VISIBLE);
        holder(receiver).acceptButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final FileTransferModel received = awaitLastFile(walter, victor, 14);
        assertArrayEquals(content, Files.readAllBytes(new File(received.getContact().transferType.getPath()).toPath()));
        holder(receiver).openButton.performClick();
        Intent open = shadowOf(receiver).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("com.melreno.astrachat.fileprovider", open.getData().getAuthority());
        // victor's open chat follows the file to its end; the file does not burn: no timer on either side
        awaitLastFile(victor, walter, 20);
        awaitShown(sender, R.string.file_transfer_success);
        assertEquals(View.GONE, holder(sender).burnTimer.getVisibility());
        assertEquals(View.GONE, holder(receiver).burnTimer.getVisibility());

        // a file walter rejects: both rows show it declined
        pickAndSend(sender, file(sender, "unwanted.txt", content), 0);
        awaitLastFile(walter, victor, 11);
        waitFor(() -> holder(receiver).rejectButton.getVisibility() == View.VISIBLE); // the new offer's row
        holder(receiver).rejectButton.performClick();
        awaitLastFile(victor, walter, 23);
        awaitLastFile(walter, victor, 22);
        awaitShown(receiver, R.string.file_transfer_has_been_canceled);
        assertEquals(View.GONE, holder(receiver).acceptButton.getVisibility());
        awaitShown(sender, R.string.file_transfer_has_been_canceled);

        // HTTP upload: victor's file goes to the server's upload service; walter downloads it and opens it
        byte[] uploaded = ("uploaded by victor at " + System.currentTimeMillis()).getBytes("UTF-8");
        pickAndSend(sender, file(sender, "report.txt", uploaded), 1);
        awaitLastFile(walter, victor, 5);
        // Download shows once the link's file (name, size) is fetched: a tap before it would have no file to fetch
        waitFor(() -> holder(receiver).openButton.getVisibility() == View.VISIBLE);
        holder(receiver).openButton.performClick();
        final FileTransferModel downloaded = awaitLastFile(walter, victor, 7);
        assertArrayEquals(uploaded, Files.readAllBytes(new File(downloaded.getContact().transferType.getPath()).toPath()));
    }

    private void aPickedPlaceAndAGifFromTheKeyboardAreSentAndShown(ChatViewActivity sender) throws Exception {
        final String name = "Harbour Cafe " + System.currentTimeMillis();

        // victor opens the options popup, taps "location"; the place picker (a stand-in) hands back the place
        shadowOf((LocationManager) sender.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sender.findViewById(R.id.btnMoreOption).performClick();
        ((PopupWindow) ReflectionHelpers.getField(sender, "popupWindowOption")).getContentView()
                .findViewById(R.id.share_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(sender).getNextStartedActivityForResult();
        assertEquals(PlacePicker.PICK_ACTION, picker.intent.getAction());
        shadowOf(sender).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("place_id", "place-1")
                .putExtra("place_name", name).putExtra("place_phone", "+1 555 0100")
                .putExtra("place_lat", 52.37).putExtra("place_lng", 4.89));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the picker: no screen of the app
        }

        // walter's chat shows the place: its name and phone over the map
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ChatItemModel last = MediaTest.chat(walter, victor).getLastPacket();
                return last instanceof ChatEntry && name.equals(((PlaceInfo) ((ChatEntry) last).getSource()).getTitle());
            }
        }, Duration.ofSeconds(1));
        PlaceInfo place = (PlaceInfo) MediaTest.chat(walter, victor).getLastPacket().getSource();
        assertEquals(52.37, place.getLatitude(), 1e-9);
        assertEquals(4.89, place.getLongitude(), 1e-9);
        ChatViewActivity receiver = MediaTest.openChat(walter, MediaTest.contact(walter, victor));
        waitFor(() -> last(receiver) instanceof LocationViewHolder
                && name.equals(((LocationViewHolder) last(receiver)).titleText.getText().toString())
                && "+1 555 0100".equals(((LocationViewHolder) last(receiver)).addressText.getText().toString()));

        // a GIF the keyboard commits into victor's compose field (its link on the web) goes to walter, who sees a GIF
        final String gif = "http://127.0.0.1:5280/upload/gifs/" + System.currentTimeMillis() + "/wave.gif";
        EditorInfo editor = new EditorInfo();
        InputConnection input = sender.findViewById(R.id.chat_message_compose_field).onCreateInputConnection(editor);
        assertTrue(InputConnectionCompat.commitContent(input, editor, new InputContentInfoCompat(
                Uri.parse("content://com.example.keyboard/wave.gif"), new ClipDescription("wave", new String[] {"image/gif"}),
                Uri.parse(gif)), 0, null));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ChatItemModel last = MediaTest.chat(walter, victor).getLastPacket();
                return last instanceof MessageItem && gif.equals(((MessageItem) last).getText());
            }
        }, Duration.ofSeconds(1));
        waitFor(() -> last(receiver) instanceof GifViewHolder);
    }

    static void pickAndSend(ChatViewActivity screen, File file, int option) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onFileClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.send_button) != null;
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.send_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Jingle or HTTP upload, as the user chooses
        android.support.v7.app.AlertDialog how = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        how.getListView().performItemClick(null, option, option);
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the file chooser: no screen of the app
        }
    }

    /** Waits until the chat's last file shows {@code text} where its buttons were (its transfer's end). */
    private static void awaitShown(final ChatViewActivity screen, final int text) throws Exception {
        waitFor(() -> {
            TextView shown = (TextView) holder(screen).itemView.findViewById(R.id.terminate_state);
            return shown.getVisibility() == View.VISIBLE && screen.getString(text).equals(shown.getText().toString());
        });
    }

    static File file(Activity screen, String name, byte[] content) throws Exception {
        File file = new File(screen.getExternalCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    static FileTransferModel awaitLastFile(final Account2 account, final Account2 peer, final int state)
            throws Exception {
        final FileTransferModel[] found = new FileTransferModel[1];
        try {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ChatItemModel last = MediaTest.chat(account, peer).getLastPacket();
                found[0] = last instanceof FileTransferModel ? (FileTransferModel) last : null;
                return found[0] != null && found[0].getState() == state;
            }
        }, Duration.ofSeconds(1)); // the chats hold incoming items until the history sync, 15 s after login
        } catch (AssertionError e) {
            throw new AssertionError("state " + (found[0] == null ? null : found[0].getState()) + " awaiting " + state);
        }
        return found[0];
    }

    /** The view of the chat's last item, scrolled into sight. */
    private static RecyclerView.ViewHolder last(ChatViewActivity screen) {
        return at(screen, 0);
    }

    /** The view of the chat's item {@code back} places before the last, scrolled into sight. */
    static RecyclerView.ViewHolder at(ChatViewActivity screen, int back) {
        RecyclerView history = (RecyclerView) screen.findViewById(R.id.lvChatView);
        shadowOf(Looper.getMainLooper()).idle();
        history.scrollToPosition(history.getAdapter().getItemCount() - 1 - back);
        history.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        history.layout(0, 0, 480, 800);
        return history.findViewHolderForAdapterPosition(history.getAdapter().getItemCount() - 1 - back);
    }

    /** The view of the chat's last file (the list is in the order of entry ids: a history sync's items may follow it). */
    static ChatViewAdapter.FileViewHolder holder(ChatViewActivity screen) {
        int back = 0;
        int rows = ((RecyclerView) screen.findViewById(R.id.lvChatView)).getAdapter().getItemCount();
        while (!(at(screen, back) instanceof ChatViewAdapter.FileViewHolder) && back < rows - 1) {
            back++;
        }
        return (ChatViewAdapter.FileViewHolder) at(screen, back);
    }

    private void login() throws Exception {
        AppDriver.start();
        victor = addAccount("victor");
        walter = addAccount("walter");
        AppDriver.connectService();
        // each sees the other's presence (the server's roster fixture)
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !ConnectionManager.getSettings(victor).getPresenceAddresses(new Jid(walter.getUsername())).isEmpty()
                        && !ConnectionManager.getSettings(walter).getPresenceAddresses(new Jid(victor.getUsername())).isEmpty();
            }
        });
    }
}
