package com.melreno.astrachat;

import static com.melreno.astrachat.AppDriver.waitFor;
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
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import app.chat.holders.PictureViewHolder;
import app.chat.holders.StickerViewHolder;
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
import org.robolectric.shadows.ShadowToast;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.app.AlertDialog;
import android.provider.MediaStore;
import java.io.OutputStream;
import com.tellevel.astrachat.views.FullScreenImage;
import java.time.Duration;

import java.io.File;
import java.io.FileOutputStream;

import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;

import config.TrustStoreProvider;
import sasl.Jid;
import unnamed.Account2;
import unnamed.AccountStatusTracker;
import unnamed.AppConfig;
import unnamed.ApplicationHost;
import unnamed.ChatItemModel;
import unnamed.ChatMessageModel2;
import unnamed.SecureStorage;
import unnamed.ServiceContainer;
import unnamed.ChatSession;
import unnamed.ConnectionManager;
import unnamed.Contact;
import unnamed.MutableAccount;
import unnamed.RequestState;
import unnamed.RouteIds;
import unnamed.Routes;
import unnamed.SrvRecordLookup;
import util.ArgsBundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pictures from the gallery and the camera, sent from the chat between peggy and rupert (MediaTest's helpers). */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {
    @Before
    public void settings() {
        new MediaTest().settings();
    }

    @Test
    public void picturesFromTheGalleryAndTheCameraArePreviewedSentShownOnBothSidesAndOpened() throws Exception {
        MediaTest.login();
        final ChatViewActivity screen = MediaTest.openChat(MediaTest.peggy, MediaTest.contact(MediaTest.peggy, MediaTest.rupert));
        MediaTest.contact(MediaTest.rupert, MediaTest.peggy);
        File picture = new File(screen.getExternalCacheDir(), "picture.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onGalleryClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        assertTrue(next == null || !Intent.ACTION_CHOOSER.equals(next.intent.getAction())); // one chooser
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the gallery answered
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.send_button) != null;
            }
        });
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(R.id.send_button) != null).count()); // one picture to send
        assertNotNull(((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.thumbnail)).getDrawable()); // preview
        ShadowDialog.getLatestDialog().findViewById(R.id.send_button).performClick();
        final RecyclerView history = (RecyclerView) screen.findViewById(R.id.lvChatView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MediaTest.chat(MediaTest.peggy, MediaTest.rupert).getLastPacket() instanceof ChatMessageModel2
                        && history.findViewHolderForAdapterPosition(history.getAdapter().getItemCount() - 1)
                        instanceof PictureViewHolder;
            }
        });
        // the thumbnail shows in the chat; the picture is kept encrypted and reads back at its size
        PictureViewHolder shown = (PictureViewHolder)
                history.findViewHolderForAdapterPosition(history.getAdapter().getItemCount() - 1);
        waitFor(() -> shown.thumbnailView.getDrawable() != null);
        String id = MediaTest.chat(MediaTest.peggy, MediaTest.rupert).getLastPacket().getEntry().getId();
        SecureStorage store = (SecureStorage) ServiceContainer.resolve(SecureStorage.class);
        Bitmap stored = BitmapFactory.decodeByteArray(store.load(new Jid(MediaTest.rupert.getUsername()), id), 0,
                store.load(new Jid(MediaTest.rupert.getUsername()), id).length);
        assertEquals(300, stored.getWidth());
        assertEquals(200, stored.getHeight());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(screen.getDatabasePath(
                new ImageStore(screen).getDatabaseName()).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor rows = db.rawQuery("SELECT EncodedData FROM Images WHERE PacketId=?", new String[] {id})) {
            assertTrue(rows.moveToFirst());
            byte[] kept = rows.getBlob(0);
            assertTrue(kept.length > 2 && !(kept[0] == (byte) 0xFF && kept[1] == (byte) 0xD8)); // not a plain JPEG
        }
        db.close();

        // the picture reaches rupert: its thumbnail shows, a tap opens it full screen, and it saves to the gallery
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ChatItemModel last = MediaTest.chat(MediaTest.rupert, MediaTest.peggy).getLastPacket();
                return last instanceof ChatMessageModel2 && ((ChatMessageModel2) last).getStatus() == 300;
            }
        });
        final ChatViewActivity other = MediaTest.openChat(MediaTest.rupert, MediaTest.contact(MediaTest.rupert, MediaTest.peggy));
        final RecyclerView received = (RecyclerView) other.findViewById(R.id.lvChatView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return received.findViewHolderForAdapterPosition(received.getAdapter().getItemCount() - 1)
                        instanceof PictureViewHolder;
            }
        });
        PictureViewHolder thumbnail = (PictureViewHolder)
                received.findViewHolderForAdapterPosition(received.getAdapter().getItemCount() - 1);
        waitFor(() -> thumbnail.thumbnailView.getDrawable() != null);
        thumbnail.thumbnailView.performClick();
        FullScreenImage full = (FullScreenImage) AppDriver.follow(other);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Bitmap opened = ((BitmapDrawable) ((ImageView) full.findViewById(R.id.full_screenImage)).getDrawable()).getBitmap();
        assertEquals(300, opened.getWidth());
        full.findViewById(R.id.btnSave).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return full.getString(R.string.label_successfuly_save_image_to_gallery).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        File[] saved = new File(Environment.getExternalStorageDirectory(), full.getString(R.string.application_name)).listFiles();
        assertEquals(1, saved.length);
        assertEquals(300, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());

        // peggy sets the burn timer (1 minute) and takes a picture with the camera: rupert opens it, saving is refused
        final int shownBefore = received.getAdapter().getItemCount();
        screen.findViewById(R.id.btnBurnTimer).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.onCameraClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        Uri output = ((Intent) camera.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // the camera writes where the app's FileProvider uri points (its pictures folder)
        try (OutputStream out = new FileOutputStream(new File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                output.getLastPathSegment()))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the camera answered
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.send_button) != null;
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.send_button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ChatItemModel last = MediaTest.chat(MediaTest.rupert, MediaTest.peggy).getLastPacket();
                return last instanceof ChatMessageModel2 && ((ChatMessageModel2) last).getStatus() == 200
                        && received.getAdapter().getItemCount() > shownBefore && received.findViewHolderForAdapterPosition(received.getAdapter().getItemCount() - 1)
                        instanceof PictureViewHolder;
            }
        });
        assertEquals(60000, MediaTest.chat(MediaTest.rupert, MediaTest.peggy).getLastPacket().getEntry().getDelay());
        ((PictureViewHolder) received.findViewHolderForAdapterPosition(received.getAdapter().getItemCount() - 1))
                .thumbnailView.performClick();
        FullScreenImage burning = (FullScreenImage) AppDriver.follow(other);
        burning.findViewById(R.id.btnSave).performClick();
        assertEquals(burning.getString(R.string.message_sorry_cannot_save_burn_messages), ShadowToast.getTextOfLatestToast());
    }

}
