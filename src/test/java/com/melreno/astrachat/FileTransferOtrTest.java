package com.melreno.astrachat;

import static com.melreno.astrachat.AppDriver.addAccount;
import static com.melreno.astrachat.AppDriver.waitFor;
import static com.melreno.astrachat.FileTransferTest.awaitLastFile;
import static com.melreno.astrachat.FileTransferTest.file;
import static com.melreno.astrachat.FileTransferTest.holder;
import static com.melreno.astrachat.FileTransferTest.pickAndSend;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.tellevel.astrachat.android.os.AndroidTimeSource;
import com.tellevel.astrachat.views.ChatViewActivity;
import com.tellevel.xmppservice.AndroidXMPPService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;

import sasl.Jid;
import unnamed.Account2;
import unnamed.AppConfig;
import unnamed.ConnectionManager;
import unnamed.Contact;
import unnamed.FileTransferModel;
import unnamed.SrvRecordLookup;
import util.StringUtils;

/** A file sent by Jingle from zoe's chat screen to alice's under OTR: its key and hashes go wrapped by the session. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferOtrTest {
    private AppDriver.RecordingService service;

    @Before
    public void hostsOnLoopback() {
        SrvRecordLookup.dnsServers = new String[] {"127.0.0.1"};
        SrvRecordLookup.dnsPort = 1;
        AndroidXMPPService.captivePortalProbeUrl = "http://127.0.0.1:1/";
        AndroidTimeSource.ntpHost = "127.0.0.1";
        AppConfig.OTR_ENABLED = true;
        ShadowAlarmManager.setAutoSchedule(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The app's streams end, so that the server keeps no session of this run. */
    @After
    public void stopService() {
        if (service != null) {
            service.onDestroy();
        }
    }

    @Test
    public void aFileGoesEncryptedWithItsKeyAndHashesWrappedByOtr() throws Exception {
        AppDriver.start();
        final Account2 zoe = addAccount("zoe");
        final Account2 alice = addAccount("alice");
        service = (AppDriver.RecordingService) AppDriver.connectService();
        Contact toAlice = MediaTest.contact(zoe, alice);
        Contact toZoe = MediaTest.contact(alice, zoe);
        // each asks for the other's presence (Jingle goes to a full JID); the app grants a request by itself
        service.send(zoe, "sub-alice", "<presence id='sub-alice' to='alice@localhost' type='subscribe'/>", false);
        service.send(alice, "sub-zoe", "<presence id='sub-zoe' to='zoe@localhost' type='subscribe'/>", false);
        waitFor(() -> !ConnectionManager.getSettings(zoe).getPresenceAddresses(new Jid("alice@localhost")).isEmpty()
                && !ConnectionManager.getSettings(alice).getPresenceAddresses(new Jid("zoe@localhost")).isEmpty());
        ChatViewActivity sender = MediaTest.openChat(zoe, toAlice);
        // the chats hold what arrives (the OTR exchange too) until the history sync, 15 s after login: the clock moves on
        OtrChatTest.awaitEncrypted(service, MediaTest.chat(zoe, alice), MediaTest.chat(alice, zoe), Duration.ofSeconds(1));

        byte[] content = ("a secret file from zoe at " + System.currentTimeMillis()).getBytes("UTF-8");
        pickAndSend(sender, file(sender, "secret.txt", content), 0);
        awaitLastFile(alice, zoe, 11);
        // the key zoe's app made for the file (before alice's answer, which has zoe's side reload the item)
        byte[] fileKey = ((FileTransferModel) MediaTest.chat(zoe, alice).getLastPacket()).getEncryptionKey();
        ChatViewActivity receiver = MediaTest.openChat(alice, toZoe);
        waitFor(() -> holder(receiver) != null && holder(receiver).acceptButton.getVisibility() == View.VISIBLE);
        holder(receiver).acceptButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FileTransferModel received = awaitLastFile(alice, zoe, 14); // 14: its hashes matched

        // the key alice unwrapped is zoe's; the bytes arrive whole, decrypted
        assertArrayEquals(fileKey, received.getEncryptionKey());
        assertArrayEquals(content, Files.readAllBytes(new File(received.getContact().transferType.getPath()).toPath()));
        // neither the key nor the file's hash is on the wire in plain; the hashes went, wrapped
        String sha1 = StringUtils.encode(MessageDigest.getInstance("SHA-1").digest(content));
        boolean hashesSent = false;
        for (String stanza : service.received) {
            assertFalse(stanza, stanza.toLowerCase().contains(StringUtils.toHex(fileKey).toLowerCase())
                    || stanza.contains(StringUtils.encode(fileKey)) || stanza.contains(sha1));
            hashesSent |= stanza.contains("<checksum");
        }
        assertTrue(hashesSent);
    }
}
