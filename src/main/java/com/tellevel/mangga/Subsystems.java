package com.tellevel.mangga;

import app.phonebook.PhoneBookManager;

import app.image.ImageCodec;
import app.net.LocalAddressProvider;

import chat.store.CallHistoryStorage;
import chat.store.ChatEntryStore;
import chat.store.ChatFileTransferStore;
import chat.store.ChatGifDatabase;
import chat.store.ChatHistoryStore;
import chat.store.ChatNotificationStore;
import chat.store.ChatPlaceDatabase;
import chat.store.ChatVoiceDatabase;
import chat.store.ChatVoiceMetadataDatabase;
import chat.store.FileMetadataStorage;
import chat.store.FileTransferTransportStore;
import chat.store.GroupChatStore;
import chat.store.GroupChatParticipantStore;
import chat.store.HttpUploadSlotDatabase;
import chat.store.HttpUploadSlotHeaderDatabase;
import chat.store.ImageStore;
import chat.store.PictureStorage;
import chat.store.StickerStorage;

import com.melreno.astrachat.R;
import com.tellevel.astrachat.android.os.AndroidClipboard;
import com.tellevel.astrachat.android.os.AndroidDisplayDensity;
import com.tellevel.astrachat.android.os.AndroidTimer;
import com.tellevel.astrachat.android.os.PictureLockStore;
import com.tellevel.astrachat.android.services.registration.sms.AndroidSmsMonitor;

import app.contacts.ContactsCallback;
import app.image.Scalable;

import app.contacts2.ContactSerializer;
import app.services.RecordStoreProvider;

import chat.store.GroupChatParticipantStore;

import com.tellevel.astrachat.android.os.AndroidTimeSource;
import com.tellevel.xmppservice.CertificateTrustStore;
import com.tellevel.xmppservice.TrustManagerSocketFactory;

import config.CertTrustStore;
import config.ConnectionBuilder;

import connection.SocketSender;
import files.AndroidFileSystem;
import files.FileConnector;
import files.FileSystem;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import net.jalvovia.Connector;
import net.jalvovia.Sender;

import platform.AndroidPresenter;

import storage.FileRecordStoreFactory;
import storage.RecordStoreFactory;

import time.Clock;


import unnamed.AccountEventHandler;
import unnamed.AccountEventListener;
import unnamed.AccountStore;
import unnamed.Analytics;
import unnamed.AnalyticsTracker;
import unnamed.AndroidAudioDevice;
import unnamed.AndroidImageCodec;
import unnamed.AndroidLocalAddressProvider;
import unnamed.ApplicationHost;
import unnamed.ArchiveSaver;
import unnamed.AudioEngine;
import unnamed.AvatarStore;
import unnamed.ChatRepository;
import unnamed.ParticipantStore;
import unnamed.ChatSettings;
import unnamed.ContactExporter;
import unnamed.ContactsObserver;
import unnamed.DisplayNameView;
import unnamed.EmoticonTextProvider;
import unnamed.FileInfoStore;
import unnamed.LogStore;
import unnamed.MediaHelper;
import unnamed.MediaThumbnailHelper;
import unnamed.MessageSaver;
import unnamed.MessageStore2;
import unnamed.MessageWriter;
import unnamed.Mp3Recorder;
import unnamed.NotificationSink;
import unnamed.NotificationStore;
import unnamed.RecordSaver;
import unnamed.RecordStore;
import unnamed.ParticipantStore;
import unnamed.Recorder;
import unnamed.Repository;
import unnamed.RepositoryHolder;
import unnamed.ResourceStickerCatalog;
import unnamed.ResultListener;
import unnamed.Saver;
import unnamed.SecureStorage;
import unnamed.ServerConnection;
import unnamed.ServiceContainer;
import unnamed.ServiceRegistry;
import unnamed.SettingsSaver;
import unnamed.SettingsStore;
import unnamed.StickerCatalog;
import unnamed.StickerXmlParser;
import unnamed.TextProvider;
import unnamed.TimerScheduler;

/**
 * Registers the services of the application with the ServiceContainer.
 * A product subclass supplies the presenter (its view registry) and its own services.
 */
public abstract class Subsystems {
    protected AndroidApplication application;

    protected Subsystems(AndroidApplication a) {
        this.application = a;
    }

    protected abstract AndroidPresenter createPresenter();

    /**
     * The framework's own services: the view registry, the host, the record store and the timer.
     */
    protected void initializeDefaults() {
        AndroidPresenter presenter = createPresenter();
        ServiceContainer.registerInstance(ServiceRegistry.class, presenter);
        presenter.initView();

        ServiceContainer.registerInstance(ApplicationHost.class, application);
        ServiceContainer.registerInstance(RecordStoreFactory.class, new FileRecordStoreFactory(application.getFilesDir()));
        ServiceContainer.registerInstance(TimerScheduler.class, new AndroidTimer(application));
        ServiceContainer.registerInstance(Analytics.class, new AnalyticsTracker(application));
    }

    /**
     * The stores and platform services the application resolves.
     */
    public void configure() {
        ServiceContainer.registerInstance(Clock.class, new AndroidTimeSource());
        ServiceContainer.registerInstance(Connector.class, new FileConnector());
        ServiceContainer.registerInstance(Sender.class, new SocketSender());
        ServiceContainer.registerInstance(FileSystem.class, new AndroidFileSystem(application));
        try {
            ServiceContainer.registerInstance(CertTrustStore.class, new CertificateTrustStore(new File(application.getFilesDir(), "certificates")));
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
        ServiceContainer.registerInstance(ConnectionBuilder.class, new TrustManagerSocketFactory());
        Repository.setStorage(RecordStoreProvider.get());
        ServiceContainer.registerInstance(ResultListener.class, new ContactSerializer(application));

        ServiceContainer.registerInstance(SecureStorage.class, new ImageStore(application));
        ServiceContainer.registerInstance(SettingsStore.class, new HttpUploadSlotHeaderDatabase(application));
        ServiceContainer.registerInstance(AccountStore.class, new HttpUploadSlotDatabase(application));
        ServiceContainer.registerInstance(AvatarStore.class, new ChatVoiceDatabase(application));
        ServiceContainer.registerInstance(FileInfoStore.class, new FileMetadataStorage(application));
        ServiceContainer.registerInstance(LogStore.class, new FileTransferTransportStore(application));
        ServiceContainer.registerInstance(ContactExporter.class, new ChatFileTransferStore(application));
        ServiceContainer.registerInstance(ArchiveSaver.class, new CallHistoryStorage(application));
        ServiceContainer.registerInstance(NotificationStore.class, new PictureStorage(application));
        ServiceContainer.registerInstance(NotificationSink.class, new StickerStorage(application));
        ServiceContainer.registerInstance(RecordSaver.class, new ChatNotificationStore(application));
        ServiceContainer.registerInstance(MessageWriter.class, new ChatVoiceMetadataDatabase(application));
        ServiceContainer.registerInstance(MessageSaver.class, new ChatPlaceDatabase(application));
        ServiceContainer.registerInstance(Saver.class, new ChatGifDatabase(application));
        ServiceContainer.registerInstance(MessageStore2.class, new ChatEntryStore(application));
        ServiceContainer.registerInstance(RecordStore.class, new ChatHistoryStore(application));
        ServiceContainer.registerInstance(ParticipantStore.class, new GroupChatParticipantStore(application));
        ServiceContainer.registerInstance(ChatRepository.class, new GroupChatStore(application));
        ServiceContainer.registerInstance(ChatSettings.class, new PictureLockStore(application));
        ServiceContainer.registerInstance(Scalable.class, new AndroidDisplayDensity(application));
        ServiceContainer.registerInstance(MediaHelper.class, new MediaThumbnailHelper(application));
        ServiceContainer.registerInstance(DisplayNameView.class, new AndroidClipboard(application));
        ServiceContainer.registerInstance(ContactsCallback.class, new PhoneBookManager(application));
        ServiceContainer.registerInstance(ServerConnection.class, new AndroidSmsMonitor(application));
        ServiceContainer.registerInstance(AudioEngine.class, new AndroidAudioDevice(application));
        // calls, voice messages and stickers
        ServiceContainer.registerInstance(LocalAddressProvider.class, new AndroidLocalAddressProvider(application));
        ServiceContainer.registerInstance(Recorder.class, new Mp3Recorder(application));
        ResourceStickerCatalog stickerCatalog = new ResourceStickerCatalog(application.getResources());
        new StickerXmlParser().readStickers(stickerCatalog, application.getResources().getXml(R.xml.stickers));
        ServiceContainer.registerInstance(StickerCatalog.class, stickerCatalog);
        ServiceContainer.registerInstance(ImageCodec.class, new AndroidImageCodec());
        ServiceContainer.registerInstance(AccountEventListener.class, new AccountEventHandler());
        ServiceContainer.registerInstance(TextProvider.class, new EmoticonTextProvider(application));
        try {
            TimerScheduler timer = (TimerScheduler) ServiceContainer.resolve(TimerScheduler.class);
            ServiceContainer.registerInstance(RepositoryHolder.class, new ContactsObserver(application, timer));
        } catch (IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }
    }
}
