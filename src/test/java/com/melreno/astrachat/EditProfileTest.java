package com.melreno.astrachat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tellevel.astrachat.views.roster.AstraChatRosterViewActivity;
import com.tellevel.astrachat.views.setup.astrachatclient.AstraChatEditProfileViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.Callable;

import app.cache.ObjectStore;
import app.services.RecordStoreProvider;
import eu.janmuller.android.simplecropimage.CropImage;
import unnamed.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {
    @Test
    public void theProfileIsEditedFromTheRosterSavedAndPublishedToTheServer() throws Exception {
        AppDriver.addAccount("olivia");
        Activity roster = AppDriver.start();
        AppDriver.connectService();
        roster.findViewById(R.id.ab_middle_item).performClick();
        Activity edit = AppDriver.follow(roster);
        assertEquals(AstraChatEditProfileViewActivity.class, edit.getClass());

        EditText nickname = edit.findViewById(R.id.nickname);
        nickname.setText("O");
        edit.findViewById(R.id.btnSave).performClick();
        assertNotNull(nickname.getError());
        assertEquals(edit, AppDriver.follow(edit));

        // a camera-sized photo (640x480) picked from the gallery and cropped becomes the avatar
        File photo = new File(edit.getCacheDir(), "photo.png");
        Bitmap pixels = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Random noise = new Random(7);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                pixels.setPixel(x, y, 0xff000000 | noise.nextInt(0x1000000));
            }
        }
        try (FileOutputStream out = new FileOutputStream(photo)) {
            pixels.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        edit.findViewById(R.id.changeAvatar).performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        Activity crop = AppDriver.follow(edit); // crops at once
        assertEquals(CropImage.class, crop.getClass());
        shadowOf(edit).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        final String run = String.valueOf(System.currentTimeMillis() % 100000);
        nickname.setText("Olivia " + run);
        ((EditText) edit.findViewById(R.id.pm_field)).setText("At the beach " + run);
        edit.findViewById(R.id.btnSave).performClick();
        final Activity back = AppDriver.follow(edit);
        assertEquals(AstraChatRosterViewActivity.class, back.getClass());
        // the roster's toolbar shows her personal message under her name
        final TextView subtitle = back.findViewById(R.id.ab_subtitle);
        AppDriver.waitFor(() -> subtitle.getVisibility() == View.VISIBLE && ("At the beach " + run).equals(subtitle.getText().toString()));
        // what the next start loads holds it
        ObjectStore store = new ObjectStore();
        store.setFactory(RecordStoreProvider.get());
        assertEquals("Olivia " + run, ((AppConfig) store.get("Config")).getRoster().getConversations().get(0).getDisplayName());

        // the server has it: another session of olivia's reads her vCard and gets her presence
        final XmppServiceTest.Peer other = new XmppServiceTest.Peer("olivia", "check");
        try {
            AppDriver.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return other.connected;
                }
            });
            other.send("<presence/>");
            other.send("<iq type='get' id='vc1'><vCard xmlns='vcard-temp'/></iq>");
            AppDriver.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return other.got("<NICKNAME>Olivia " + run + "</NICKNAME>") && other.got("At the beach " + run)
                            && other.got("<BINVAL>" + Base64.getEncoder().encodeToString(
                                    AppConfig.getInstance().getFirstAccount().getKeyStore().getData()));
                }
            });
            assertTrue(AppDriver.connected(AppConfig.getInstance().getFirstAccount())); // the server kept the stream
        } finally {
            other.connection.disconnect(1000);
        }
    }
}
