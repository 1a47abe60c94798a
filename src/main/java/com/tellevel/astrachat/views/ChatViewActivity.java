/*
 * Drives a chat screen for one conversation, with a single contact or a GroupChat, on top of
 * OneToOneChatViewModel. It shows history in a RecyclerView through ChatViewAdapter, edits
 * outgoing text with emoticon image spans, and starts voice, media, file and location sends. Most
 * actions are not done here: they go to injected ParameterizedCommand or ExecutableCommand objects
 * wrapped around a ValueProvider, and the results come back through updateViewFromModel. The
 * adapter and both popup windows exist only after the first update in which the model is attached
 * and has a contact. Every RxPermissions and RxJava subscription is collected in one
 * CompositeDisposable, which onDestroy clears.
 */
package com.tellevel.astrachat.views;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.tellevel.astrachat.widget.VoiceMessageButton;
import com.tellevel.mangga.AndroidApplication;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;
import app.emoticon.EmoticonEntry;
import app.emoticon.EmoticonManager;
import io.reactivex.functions.Consumer;
import app.groupchat.Affiliation;
import app.groupchat.GroupChat;
import app.groupchat.GroupChatParticipant;
import app.ui.helpers.AvatarDrawables;
import app.ui.helpers.ContactAvatarLoader;
import app.ui.helpers.SystemUtils;
import app.ui.helpers.ImageLoader;
import app.ui.helpers.PermissionDialogs;
import app.ui.helpers.VoipCallHelper;
import app.chat.holders.LocationViewHolder;
import android.support.v13.view.inputmethod.InputContentInfoCompat;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import com.melreno.astrachat.R;
import sasl.Jid;
import app.services.EventProvider;
import app.services.ZipProvider;
import app.share.ShareIntents;
import imaging.AvatarTarget;
import unnamed.Account2;
import unnamed.Analytics;
import unnamed.AppConfig;
import unnamed.BitmapImage;
import unnamed.ChatItemModel;
import unnamed.ChatViewAdapter;
import unnamed.Contact;
import unnamed.Contact2;
import unnamed.ContactSearchAdapter;
import unnamed.DisplayNameView;
import unnamed.EmoticonPagerAdapter2;
import unnamed.ExecutableCommand;
import unnamed.FileTransfer;
import unnamed.FileTransferModel;
import unnamed.IntListener;
import unnamed.Log2;
import unnamed.MediaHelper;
import unnamed.MessageRenderer;
import unnamed.OneToOneChatViewModel;
import unnamed.ParameterizedCommand;
import unnamed.PlaceInfo;
import unnamed.SaveImageTask;
import unnamed.ServiceContainer;
import unnamed.TextMessageRenderer;
import unnamed.ValueProvider;
import util.StringUtils;
import app.xmpp.Packet;
import files.FileSystem;

public class ChatViewActivity extends ViewActivityBase
        implements View.OnClickListener, TextView.OnEditorActionListener, CustomEditText.EditTextListener,
        FileTransferListener {

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. They carry the pending camera file
     * and the open file confirmation across activity recreation. FILE_TRANSFER_DIALOG_THUMBNAIL
     * stores the fileType value, not image data.
     */
    private static final String CAMERA_OUTPUT_FILE = "CAMERA_OUTPUT_FILE";
    private static final String FILE_TRANSFER_DIALOG_FILE = "Transfer File";
    private static final String FILE_TRANSFER_DIALOG_THUMBNAIL = "Transfer Thumbnail";
    /**
     * Index in R.array.array_image_option that showImageOption treats as the save action; any
     * other index picked in that dialog does nothing.
     */
    private static final int SAVE_IMAGE_OPTION = 0;
    /**
     * Keyboard inset from the previous global layout pass, after the status bar height is
     * subtracted. checkKeyboardHeight compares each new raw difference with it: a drop of more
     * than 50 px dismisses the emoticon popup.
     */
    private int previousHeightDifference = 0;
    /**
     * Time in milliseconds of the last insertion into the compose field.
     * checkIfIsTypingShouldBeSent treats under 3000 ms since then as typing. Pure deletions never
     * update it, because beforeTextChanged only stamps it when after is above zero.
     */
    protected long lastTextChange = 0;
    /**
     * Set when a gallery, camera or file picker is launched and cleared by the confirmation
     * dialog's send or cancel. While true, canUnlockFromThisActivity returns false and encrypt
     * skips super.encrypt.
     */
    protected boolean isUserChoosingFile = false;
    /**
     * Request codes for startActivityForResult. onActivityResult turns the gallery, audio, video
     * and file codes into fileType 0 to 3; the camera and location codes take their own early
     * branches.
     */
    private int GALLERY_INTENT = 1;
    private int AUDIO_INTENT = 2;
    private int VIDEO_INTENT = 3;
    private int CAMERA_INTENT = 4;
    private int FILE_INTENT = 5;
    private int LOCATION_INTENT = 6;
    /**
     * True after model.setPresenceMode(true) has been sent and not yet cleared, so each typing or
     * not-typing change is sent once rather than on every 3000 ms poll.
     */
    private boolean isTypingSent = false;
    /**
     * Content URIs made by open() on API 24 and later, with FileProvider. onDestroy revokes the
     * read and write grants on each of them.
     */
    private ArrayList<Uri> exposesUri = new ArrayList<>();


    /**
     * Pull-to-refresh container and its handler; the handler loads more history through
     * model.setPresence. onDestroy clears both references.
     */
    PtrClassicFrameLayout ptrClassicFrameLayout;
    PtrHandler ptrHandler;

    /**
     * Built once in updateViewFromModel, the first time the model is attached with a contact. It
     * is null before that and again after cleanAdapter.
     */
    protected ChatViewAdapter adapter;

    /**
     * Emoticon pager view shown in popupWindowEmoticon; it is inflated in onCreate, while the
     * popup window itself is only built in enablePopUpMenu.
     */
    protected View emoticonPopup;
    protected PopupWindow popupWindowEmoticon;
    protected PopupWindow popupWindowOption;
    protected OneToOneChatViewModel model;
    protected ImageView sendButton;
    protected CustomEditText messageComposeField;
    protected ImageView btnEmoticon;
    protected ImageView btnMoreOption;
    protected ImageView btnBurnTimer;
    protected TextView offlineWarning;

    protected RecyclerView history;
    protected FrameLayout parentLayout;
    protected LinearLayout popUpCover;
    /**
     * Pixel height given to the emoticon popup and to popUpCover. changeKeyboardHeight accepts
     * only values above 100, so smaller measurements keep the previous height.
     */
    protected int keyboardHeight;
    /**
     * Set by the layout listener when the visible frame is more than 100 px shorter than the
     * screen. The emoticon button reads it to decide whether popUpCover must fill the space under
     * the popup.
     */
    protected boolean isKeyboardVisible;
    protected Analytics anaylyticTracker;
    protected AutoCompleteTextView selectContactField;
    protected VoiceMessageButton voiceMessageButton;
    private TextView dateTv;

    /**
     * Path and fileType of the file waiting for confirmation. Sending, or opening the file from
     * the thumbnail, resets them to null and -1. onSaveInstanceState saves them only while
     * isFileConfirmationShow is true.
     */
    protected String filePath;
    protected int fileType;

    private ParameterizedCommand callCommand;
    private ExecutableCommand endChatCommand;
    protected ParameterizedCommand setBurnTimeCommand;
    protected ParameterizedCommand sendCommand;
    private ParameterizedCommand chatWithParticipantCommand;
    private ParameterizedCommand voiceMessageCommand;
    private TextWatcher messageComposeWatcher;
    private ParameterizedCommand sendFileWithHttpCommand;
    private ParameterizedCommand sendFileWithJingleCommand;
    private ParameterizedCommand cancelHttpUploadCommand;
    private ParameterizedCommand sendMediaWithHtppCommand;
    private ExecutableCommand blockContactCommand;
    private ExecutableCommand exitGroupChatCommand;
    private ExecutableCommand deleteContactCommand;
    private ExecutableCommand inviteOthersCommand;
    private ExecutableCommand updateContactCommand;
    private ParameterizedCommand setContactAndAccountCommand;
    private ParameterizedCommand downloadFileCommand;
    private ParameterizedCommand uploadFileCommand;
    private ParameterizedCommand acceptJingleFileTransferCommand;
    private ParameterizedCommand rejectingleFileTransferCommand;
    private ParameterizedCommand cancelJingleFileTransferCommand;
    private ExecutableCommand backCommand;
    private RxPermissions rxPermissions;
    private GoogleApiClient apiClient;

    /**
     * True from showFileTransferConfirmation until its send or cancel button; it gates saving of
     * filePath and fileType and keeps encrypt from calling super.encrypt.
     */
    protected boolean isFileConfirmationShow;
    protected View optionsPopup;
    protected View shareFileView;
    /**
     * Main-looper handler that runs the repeating typing check. onResume creates it and onDestroy
     * removes its callbacks.
     */
    protected Handler isTypingHandler;
    private EmoticonPagerAdapter2 expressionAdapter;
    /**
     * Distance in pixels from the bottom of the visible frame to the bottom of the root view,
     * updated on every layout pass. It is added to the options popup's y offset so the popup sits
     * above the keyboard.
     */
    protected int btnMoreOptionHeight;
    private LinearLayout notification;
    private TextView notificationText;
    /**
     * File that the camera app writes into. onSaveInstanceState and onCreate carry it across
     * recreation, and onActivityResult uses it and then clears it.
     */
    private File cameraOutputFile;

    /**
     * Holds every permission and RxJava subscription started here, so onDestroy can end them
     * together.
     */
    private CompositeDisposable disposables;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view and the action bar views (ab_subtitle, ab_title, ab_icon and
        // ab_presence) must be ready after super.onCreate, because everything below looks them up
        // or styles them.
        super.onCreate(savedInstanceState);
        Log2.log("ChatViewActivity", "Chatviewactivity Activity created");

        // A repeat limit of -1 makes the marquee scroll forever, and the subtitle only scrolls
        // while it is selected.
        ab_subtitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        ab_subtitle.setMarqueeRepeatLimit(-1);
        ab_subtitle.setSelected(true);

        // Restores state after recreation. A pending camera file is rebuilt from its path, and a
        // saved confirmation path reopens the send dialog at once.
        if (savedInstanceState != null) {
            String filePath = savedInstanceState.getString(CAMERA_OUTPUT_FILE);
            if (!StringUtils.isNullOrEmpty(filePath)) {
                cameraOutputFile = new File(filePath);
            }
            filePath = savedInstanceState.getString(FILE_TRANSFER_DIALOG_FILE);
            if (!StringUtils.isNullOrEmpty(filePath)) {
                this.filePath = filePath;
                // fileType is restored before the dialog is rebuilt, because
                // showFileTransferConfirmation captures the thumbnail type when it is called.
                fileType = savedInstanceState.getInt(FILE_TRANSFER_DIALOG_THUMBNAIL);
                showFileTransferConfirmation(Uri.fromFile(new File(filePath)), filePath, fileType);
            }
        }

        // Emoticon data is loaded once for the whole process; later activities reuse it.
        if (!EmoticonManager.isLoaded()) {
            EmoticonManager.init(this);
        }

        // If the container cannot build Analytics, the exception is swallowed and anaylyticTracker
        // stays null.
        try {
            anaylyticTracker = (Analytics) ServiceContainer.resolve(Analytics.class);
        } catch (IllegalAccessException | InstantiationException ignored) {}

        // Created before any listener below can add a subscription to it.
        disposables = new CompositeDisposable();
        messageComposeField = (CustomEditText) findViewById(R.id.chat_message_compose_field);

        // setBackground needs API 16; older releases use setBackgroundDrawable, which does the
        // same thing. The same split recurs for every styled view in this class.
        if (Build.VERSION.SDK_INT >= 16)
            messageComposeField.setBackground(AvatarDrawables.createTextFieldBackground(this));
        else
            messageComposeField.setBackgroundDrawable(AvatarDrawables.createTextFieldBackground(this));

        // Sentence capitals, autocorrect and multi-line input; with setMaxLines(4) the field grows
        // to four lines and then scrolls.
        messageComposeField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        messageComposeField.setMaxLines(4);
        // Registers this activity as the CustomEditText listener; onDestroy sets it back to null.
        messageComposeField.setListener(this);
        history = (RecyclerView) findViewById(R.id.lvChatView);
        sendButton = (ImageView) findViewById(R.id.btnSend);
        notification = (LinearLayout) findViewById(R.id.notification);
        notificationText = (TextView) findViewById(R.id.notification_text);
        // Tapping the incoming-message banner runs this activity's onClick, which hides the banner
        // and scrolls to the newest item.
        notification.setOnClickListener(this);

        parentLayout = (FrameLayout) findViewById(R.id.layout_parent_chat_view);
        popUpCover = (LinearLayout) findViewById(R.id.footer_for_emoticons);
        emoticonPopup = getLayoutInflater().inflate(R.layout.expression_popup, null);
        optionsPopup = getLayoutInflater().inflate(R.layout.more_options_popup, null);
        btnEmoticon = (ImageView) findViewById(R.id.btnSmiley);
        btnMoreOption = (ImageView) findViewById(R.id.btnMoreOption);
        btnBurnTimer = (ImageView) findViewById(R.id.btnBurnTimer);
        dateTv = (TextView) findViewById(R.id.date);
        // Tints the floating date label with the accent color, keeping the shape of its
        // background.
        dateTv.getBackground().setColorFilter(AvatarDrawables.getAccentColor(this), PorterDuff.Mode.SRC_IN);


        View galleryButton = optionsPopup.findViewById(R.id.galeryOption);
        View cameraButton = optionsPopup.findViewById(R.id.cameraOption);
        View locationButton = optionsPopup.findViewById(R.id.share_location);

        if (Build.VERSION.SDK_INT >= 16) {
            galleryButton.setBackground(AvatarDrawables.createOutlinedStateDrawable(this));
            cameraButton.setBackground(AvatarDrawables.createOutlinedStateDrawable(this));
            locationButton.setBackground(AvatarDrawables.createOutlinedStateDrawable(this));
        } else {
            galleryButton.setBackgroundDrawable(AvatarDrawables.createOutlinedStateDrawable(this));
            cameraButton.setBackgroundDrawable(AvatarDrawables.createOutlinedStateDrawable(this));
            locationButton.setBackgroundDrawable(AvatarDrawables.createOutlinedStateDrawable(this));
        }


        // A tap on the action bar title opens the contact or group option dialog, or the screen
        // lock while the profile is locked.
        ab_middle_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AndroidApplication.isEncrypted()) {
                    routeToOpenScreenLock();
                }
                else
                {
                    showOptionDialog(model.getContact());
                }

            }
        });


        ptrClassicFrameLayout = (PtrClassicFrameLayout) findViewById(R.id.store_house_ptr_frame);
        // The refresh header stays for 1500 ms after refreshComplete before it collapses.
        ptrClassicFrameLayout.setDurationToCloseHeader(1500);
        ptrHandler = new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the list is already scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // With no contact chosen there is nothing to load, so the refresh ends at once
                // instead of leaving the spinner running.
                if (model.getContact() == null) {
                    frame.refreshComplete();
                    return;
                }

                // setPresence reports a list position through the IntListener. After a 1000 ms
                // delay the list scrolls to that position and the refresh header is released.
                model.setPresence(new IntListener() {
                    @Override
                    public void onValueChanged(final int value) {
                        frame.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                history.scrollToPosition(value);
                                frame.refreshComplete();
                            }
                        }, 1000);
                    }
                });

            }
        };
        ptrClassicFrameLayout.setPtrHandler(ptrHandler);


        offlineWarning = (TextView) findViewById(R.id.offline_warning);

        voiceMessageButton = (VoiceMessageButton) findViewById(R.id.vm_mic);
        // The long press only decides about permission; the recording itself is started through
        // initRecording in initializeControls.
        voiceMessageButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (AndroidApplication.isEncrypted()) {
                    routeToOpenScreenLock();
                }
                else if(model.getContact() == null)
                {
                    alertEnterRecipientName();
                }

                else {

                    // Any open popup is closed first, so it does not cover the recording UI.
                    if (popupWindowEmoticon.isShowing()) {
                        popupWindowEmoticon.dismiss();
                    } else if (popupWindowOption.isShowing()) {
                        popupWindowOption.dismiss();
                    }

                    // Below API 23 permissions are granted at install time. Returning true
                    // consumes the long press whenever RECORD_AUDIO is not denied.
                    if (Build.VERSION.SDK_INT < 23 ||
                            checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                                    != PackageManager.PERMISSION_DENIED)
                    {
                        return true;
                    }

                    // When the permission is denied it is requested instead. A refusal with "don't
                    // ask again" leads to the default settings dialog, and the long press is not
                    // consumed.
                    Disposable d = rxPermissions.requestEachCombined(Manifest.permission.RECORD_AUDIO )
                            .subscribe(new Consumer<Permission>() {
                                @Override
                                public void accept(Permission permission) {
                                    if (!permission.granted && !permission.shouldShowRequestPermissionRationale) {
                                        PermissionDialogs.showPermissionDialogDefault(ChatViewActivity.this);
                                    }
                                }
                            });
                    disposables.add(d);
                }

                return false;
            }
        });

        // Safe to create after the listeners above, because those listeners only run on later user
        // input.
        rxPermissions = new RxPermissions(this);

        // Wires the footer buttons, the compose-field watcher and the send button. Each of these
        // needs the views found above.
        enableOptionView();
        setMessageComposeWatcher();
        assignSendButtonOnClick();
    }

    /**
     * Builds the Places client lazily on first call and returns the same instance afterwards.
     * enableAutoManage ties its connection to this activity's lifecycle; on connect the adapter
     * redraws every item.
     */
    public GoogleApiClient getGoogleApiClient() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                            Log2.log("connection to google service is suspended");
                        }
                    })
                    .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            Log2.log("failed connect connect to google service");
                        }
                    })
                    .addApi(Places.GEO_DATA_API)
                    .build();
        }
        return apiClient;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setting the recipient field to its own text fires its text watchers again, so contact
        // search restarts after a pause.
        if (model.getContact() == null) {
            AutoCompleteTextView acet = (AutoCompleteTextView) findViewById(R.id.recipient_field);
            acet.setText(acet.getText().toString());
        }
        // A new handler is made on each resume, and the typing poll is restarted on it.
        isTypingHandler = new Handler(Looper.getMainLooper());
        checkIfIsTypingShouldBeSent();
    }

    /**
     * Polls the compose activity and sends typing on or off to the contact. Each run reschedules
     * itself unless the activity is paused, the contact is a GroupChat, or the account's
     * isSaveEnabled is false; each of those returns stop the loop until the next onResume.
     */
    private void checkIfIsTypingShouldBeSent() {
        if (isPaused())
            return;

        long diff = 0;
        if (model.isAttached()) {
            if (model.getContact() instanceof GroupChat)
                return;
            if (!model.getAccount().isSaveEnabled())
                return;
            // Example: the last insertion was 1200 ms ago, so diff is 1200; that is under 3000, so
            // typing is sent if it was not sent yet. At 3500 ms, typing is switched off once.
            diff = System.currentTimeMillis() - lastTextChange;

            if (diff > 3000L) {
                if (isTypingSent) {
                    model.setPresenceMode(false);
                    isTypingSent = false;
                }
            } else if (!isTypingSent) {
                model.setPresenceMode(true);
                isTypingSent = true;
            }
        }
        // For any non-negative diff the delay works out to 3000 ms. For example, max(3000 - 1200,
        // 3000) = 3000, and max(3000 - 3500, 3000) = 3000 too.
        isTypingHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        checkIfIsTypingShouldBeSent();
                    }
                },
                Math.max(3000L - diff, 3000L));
    }

    @Override
    public void onPause() {
        // Sends typing off before the pause, so the contact does not keep seeing the typing state
        // while the screen is away.
        if (isTypingSent)
            model.setPresenceMode(false);
        super.onPause();
    }

    @Override
    protected void updateViewFromModel() {
        // Pending model actions run before the view is read, so the checks below see their
        // effects.
        model.runPendingActions();
        // With no contact yet, the screen works as a new-chat picker: a title and the recipient
        // search field.
        if (model.getContact() == null) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.new_chat);
                getSupportActionBar().setDisplayShowTitleEnabled(true);
            }
            displayContactSelection();
        } else {

            // First-time setup runs once, when the list has no adapter and the model is attached.
            // Later calls skip it and only refresh warnings, the contact header and the typing
            // state.
            if (history.getAdapter() == null && model.isAttached()) {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                }
                enableMessageComposer();
                int pendingCount = model.getPendingCount();

                // The adapter must exist before initializeControls, because that method calls
                // updateContactAvatar, which notifies the adapter.
                adapter = new ChatViewAdapter(this, history, pendingCount, this);
                hideContactSelection();
                // initializeControls also builds both popup windows through enablePopUpMenu.
                // Handlers that touch popupWindowEmoticon or popupWindowOption without a null
                // check expect this call to have happened.
                initializeControls();
                adapter.setChatSession(model);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
                // Stacking from the end anchors the list to the bottom, so the newest messages
                // show first and short histories sit just above the composer.
                linearLayoutManager.setStackFromEnd(true);
                history.setLayoutManager(linearLayoutManager);
                history.setAdapter(adapter);
                // When a map row is recycled, its GoogleMap is cleared and its map type set to 0,
                // so the reused holder does not keep the old map.
                history.setRecyclerListener(new RecyclerView.RecyclerListener() {
                    @Override
                    public void onViewRecycled(RecyclerView.ViewHolder holder) {
                        if (holder != null && holder instanceof LocationViewHolder) {
                            LocationViewHolder locationViewHolder  = (LocationViewHolder) holder;
                            if (locationViewHolder.googleMap != null) {
                                locationViewHolder.googleMap.clear();
                                locationViewHolder.googleMap.setMapType(0);
                            }
                        }
                    }
                });

                // The string from model.getSessionId() is restored as unsent text, but only when
                // getFirstRoute() is null, the same condition onDestroy uses to hand the text back
                // to the model. The cursor goes to the end, and emoticon patterns become image
                // spans again.
                String messageComposeDraft = model.getSessionId();
                if (!StringUtils.isNullOrEmpty(messageComposeDraft) && model.getFirstRoute() == null) {
                    messageComposeField.setText(messageComposeDraft);
                    messageComposeField.setSelection(messageComposeDraft.length());
                    EmoticonManager.replaceInRange(this, messageComposeField.getText(), 0,
                            messageComposeDraft.length(), false);
                }
                messageComposeField.requestFocus();
                shareFileView = optionsPopup.findViewById(R.id.file_option_dialog);

                if (Build.VERSION.SDK_INT >= 16) {
                    shareFileView.setBackground(AvatarDrawables.createOutlinedStateDrawable(this));
                } else {
                    shareFileView.setBackgroundDrawable(AvatarDrawables.createOutlinedStateDrawable(this));
                }


                // File sharing is offered in every one-to-one chat, and in a group only when
                // model.hasSubscriptions() is true.
                if (!(model.getContact() instanceof GroupChat)) {
                    shareFileView.setVisibility(View.VISIBLE);
                } else if (model.hasSubscriptions()) {
                    shareFileView.setVisibility(View.VISIBLE);
                }
                changeActionBarTitle();
            }

            // Own connection lost shows the no-connection text. If online but the contact is
            // unreachable, the contact-offline text is shown; if reachable, the warning is hidden.
            if (!model.isOnline()) {
                changeOfflineWarning(false, true);
            } else {
                changeOfflineWarning(model.isContactReachable(), false);
            }

            // The model's flags tell which parts changed, so the contact header and the adapter
            // are only refreshed when needed.
            if (model.isContactFlag()) {
                updateContactView();
            }

            if (model.isTypingFlag()) {
                adapter.notifyDataSetChanged();
            }
            changeActionBarSubtitle(model.isRemoteTyping());

            // Rebuilds the options menu, so getMenuRes and onPrepareOptionsMenu see the new
            // contact state.
            supportInvalidateOptionsMenu();

        }

    }

    /**
     * Refreshes the header (title, avatar, presence) and the footer controls. The owner's own
     * entry gets no more-options button, and never gets a burn timer.
     */
    public void updateContactView() {
        changeActionBarTitle();
        updateContactAvatar();
        setPresence();
        if (model.getContact().isOwner()) {
            btnMoreOption.setVisibility(View.GONE);
        }

        MessageComposeVisibility();

        // The burn timer is hidden for the owner, for groups, and when AppConfig.burnTimerEnabled
        // is off. Otherwise its icon is looked up by name from the model's getLastReadTime.
        if (model.getContact().isOwner() || !AppConfig.burnTimerEnabled || model.getContact() instanceof GroupChat) {
            btnBurnTimer.setVisibility(View.GONE);
        } else {
            if (model.isAttached()) {
                long burnTime = model.getLastReadTime();
                // Example: a value of 30 looks for a drawable named ic_burn_time_30. getIdentifier
                // returns 0 when no such resource exists, and the next line then falls back to
                // ic_burn_time_0.
                int resId = getResources().getIdentifier("ic_burn_time_" + String.valueOf(burnTime), "drawable", getPackageName());
                int carId = resId != 0 ? resId : R.drawable.ic_burn_time_0;
                btnBurnTimer.setImageResource(carId);
            }
        }
    }

    /**
     * Shows or hides the composer from the contact state. For a GroupChat, getSize values 7 and 6
     * each replace the footer with their own message and any other value enables it; a one-to-one
     * contact with isSelected true gets the blocked-contact message.
     */
    private void MessageComposeVisibility() {
        if (model.getContact() instanceof GroupChat) {
            int groupStatus = ((GroupChat) model.getContact()).getSize();
            if (groupStatus == 7) {
                disableMessageComposer(getString(R.string.message_cant_send_message_you_are_no_longer_a_participant));
            } else if (groupStatus == 6) {
                disableMessageComposer(getString(R.string.message_cant_send_message_group_has_been_destroyed));
            } else
                enableMessageComposer();
        } else if (model.getContact().isSelected()) {
            disableMessageComposer(getString(R.string.you_cant_chat_the_contact_that_has_been_block_unblock_it_first, model.getContact().getDisplayName()));
        } else
            enableMessageComposer();
    }

    /**
     * Presence icons apply only to one-to-one chats; groups keep the action bar icon unchanged.
     */
    public void setPresence() {
        if (model.getContact() instanceof GroupChat)
            return;
        Bitmap bitmap = ImageLoader.presenceIcon(this, model.getPresence());
        ab_presence.setImageBitmap(bitmap);
    }

    /**
     * Groups and unattached models leave the subtitle untouched. Otherwise it shows the typing
     * label, or the last-seen text built from getLastActivity and getPresence.
     */
    protected void changeActionBarSubtitle(boolean typing) {
        if (model.getContact() instanceof GroupChat)
            return;

        if (!model.isAttached())
            return;

        if (typing) {
            ab_subtitle.setText(getResources().getString(R.string.label_isTyping));
        } else {
            // online/offline, last visited status
            ab_subtitle.setText(ImageLoader.lastSeenText(this,
                    model.getLastActivity(), model.getPresence()));
        }

        ab_subtitle.setVisibility(View.VISIBLE);

    }

    /**
     * The first argument hides the warning when true. The second chooses between the generic
     * no-connection text and the contact-offline text.
     */
    protected void changeOfflineWarning(boolean isOnline, boolean isOnlineWarning) {
        if (isOnline) {
            offlineWarning.setVisibility(View.GONE);

        } else {
            offlineWarning.setVisibility(View.VISIBLE);
            if (isOnlineWarning) {
                offlineWarning.setText(getString(R.string.no_connection_warning));
            } else {
                offlineWarning.setText(getString(R.string.offline_warning, model.getContactName()));
            }
        }
    }

    /**
     * Sets up the recipient search over the roster's conversations. Picking a row passes that
     * Contact to setContactAndAccountCommand, and the screen switches over on the next
     * updateViewFromModel.
     */
    private void displayContactSelection() {
        selectContactField = (AutoCompleteTextView) findViewById(R.id.recipient_field);
        selectContactField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        selectContactField.setTypeface(Typeface.SANS_SERIF);

        List<Account2> accounts = AppConfig.getInstance().getRoster().getConversations();

        selectContactField.setAdapter(new ContactSearchAdapter(accounts, this));
        selectContactField
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View view,
                                            int position, long id) {
                        final Contact c = (Contact) adapter.getAdapter()
                                .getItem(position);
                        setContactAndAccountCommand.run(new ValueProvider() {

                            @Override
                            public Object getValue() {
                                return c;
                            }

                        });

                    }
                });
        selectContactField
                .addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                        // Each edit of the recipient text calls resetTimer before the change is
                        // applied.
                        resetTimer();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
    }

    @Override
    public int getContentViewId() {
        return R.layout.chat_view;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The call item exists only in the menus from getMenuRes. For the owner it is hidden and
        // true is returned directly, skipping super; for others it is visible unless the contact
        // has isSelected set.
        if (menu.findItem(R.string.label_call) != null && model.getContact() != null)
        {
            if (model.getContact().isOwner()) {
                menu.findItem(R.string.label_call).setVisible(false);
                return true;
            }
            menu.findItem(R.string.label_call).setVisible(!model.getContact().isSelected());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A menu resource is chosen only once the model is attached. Groups get their own menu, and
     * returning 0 means there is no menu yet.
     */
    @Override
    protected int getMenuRes() {
        if (model != null && model.isAttached()) {
            if (model.getContact() instanceof GroupChat)
                return R.menu.groupchat_view_menu;

            return R.menu.chat_view_menu;
        }
        return 0;
    }

    protected void hideContactSelection() {
        findViewById(R.id.select_contact_bar).setVisibility(View.GONE);
    }

    protected void assignSendButtonOnClick() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });
    }

    /**
     * Sends the compose text through sendCommand. Only when canRun accepts the text is the
     * matching item looked up, appended to the adapter and the field cleared, so rejected text
     * stays in place.
     */
    protected void sendMessage() {
        if (AndroidApplication.isEncrypted()) {
            routeToOpenScreenLock();
        }
        else if (model.getContact() == null) {
            alertEnterRecipientName();
        }
        else
        {
            ValueProvider vp = new ValueProvider() {
                @Override
                public Object getValue() {
                    return messageComposeField.getText().toString();
                }
            };
            if (sendCommand.canRun(vp)) {
                // The lookup uses the field text, so it has to happen before the field is cleared
                // below.
                ChatItemModel item = model.findMessage(messageComposeField.getText().toString());
                adapter.addRecentMessage(item);
                messageComposeField.setText("");
            }
        }
    }

    /**
     * Second stage of setup, run once with the adapter. It sizes the popups, builds them, watches
     * keyboard height, loads the avatar and wires the voice recorder.
     */
    protected void initializeControls() {
        messageComposeField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the compose field closes an open popup, so the keyboard and the popup
                // do not show together; returning false lets the touch reach the field.
                if (popupWindowEmoticon.isShowing()) {
                    popupWindowEmoticon.dismiss();
                } else if (popupWindowOption.isShowing()) {
                    popupWindowOption.dismiss();
                }
                return false;
            }
        });
        // First guess of the keyboard height before any measurement. Portrait uses the
        // keyboard_height dimension; landscape uses half the display height, so 1080 px gives 540.
        changeKeyboardHeight((int) (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? getResources().getDimension(R.dimen.keyboard_height) : (getResources().getDisplayMetrics().heightPixels * 0.5f)));
        enablePopUpMenu();
        checkKeyboardHeight(parentLayout);
        updateContactAvatar();

        voiceMessageButton.initRecording(new VoiceMessageButton.RecordingListener() {
            @Override
            public void onRecordingFinished(File file, Long duration) {
                // The recorded file, its duration and the voice message text go to
                // voiceMessageCommand in one raw HashMap under the keys file, duration and
                // message.
                final HashMap values = new HashMap();
                values.put("file", file);
                values.put("duration", duration);
                values.put("message", getString(R.string.voice_body));
                ValueProvider vp = new ValueProvider() {

                    @Override
                    public Object getValue() {
                        return values;
                    }
                };
                voiceMessageCommand.run(vp);
            }
        });
        if (AndroidApplication.isEncrypted()) {
            // Close the popups while the profile is locked
            disableFooter();
        }
        // The soft keyboard starts hidden when the chat opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Enter or the IME send action sends only if the model is ready; otherwise the IME action
        // is switched off.
        if (model.isReady()) {
            messageComposeField.setOnEditorActionListener(this);
        } else {
            messageComposeField.setImeOptions(EditorInfo.IME_ACTION_NONE);
        }

        MessageComposeVisibility();
    }

    /**
     * Builds the compose-field watcher. It switches between the send button and the microphone,
     * stamps typing time, and deletes a whole emoticon span when one of its characters is removed.
     */
    private void setMessageComposeWatcher()
    {
        messageComposeWatcher = new TextWatcher() {
            int changeStart;
            int changeEnd;
            ImageSpan removedSpan;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                changeStart = start;
                changeEnd = start + count - 1;
                resetTimer();

                // A non-empty field shows the send button; an empty one shows the voice-message
                // mic in its place.
                if (messageComposeField.getText().length() > 0) {
                    sendButton.setVisibility(View.VISIBLE);
                    voiceMessageButton.setVisibility(View.GONE);
                } else {
                    sendButton.setVisibility(View.GONE);
                    voiceMessageButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // Only edits that add characters count as typing activity.
                if (after > 0) {
                    lastTextChange = System.currentTimeMillis();
                }
                // count == 1 means one character is being replaced or removed. Any ImageSpan that
                // overlaps it is remembered for afterTextChanged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && count == 1) {
                    Editable editable = messageComposeField.getEditableText();
                    int selectionStart = start;
                    int selectionEnd = start + count;
                    for (ImageSpan span : editable.getSpans(selectionStart, selectionEnd, ImageSpan.class)) {
                        int spanStart = editable.getSpanStart(span);
                        int spanEnd = editable.getSpanEnd(span);
                        if (spanStart < selectionEnd && spanEnd > selectionStart) {
                            // span overlaps with the selection from start to start + count
                            removedSpan = span;
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removes the remembered span and deletes whatever is left of its text, so a
                // partial pattern is not left behind. Example: a span over 4..7 loses the
                // character at 6, shrinks to 4..6, and 4..6 is then deleted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && removedSpan != null) {
                    Editable txt = messageComposeField.getEditableText();
                    int spanstart = txt.getSpanStart(this.removedSpan);
                    int spanend = txt.getSpanEnd(this.removedSpan);
                    txt.removeSpan(this.removedSpan);
                    if (spanstart != spanend) {
                        txt.delete(spanstart, spanend);
                    }
                    // Cleared so the next edit starts with no span remembered.
                    removedSpan = null;
                }
            }
        };
        messageComposeField.addTextChangedListener(messageComposeWatcher);
    }

    /**
     * Shown when an action needs a recipient but none has been chosen yet.
     */
    private void alertEnterRecipientName() {
        android.support.v7.app.AlertDialog.Builder alertDialog =
                new android.support.v7.app.AlertDialog.Builder(ChatViewActivity.this);
        setDialog(alertDialog
                .setMessage(R.string.message_enter_recipient_name)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        }).create());
    }

    /**
     * While locked the header shows the rounded default avatar; otherwise the cached avatar is
     * dropped and reloaded. Either way the adapter is then redrawn, so adapter must exist here.
     */
    private void updateContactAvatar() {
        if (AndroidApplication.isEncrypted()) {
            ab_icon.setImageBitmap(AvatarDrawables.createRoundedDefaultAvatar(this, true));
        } else {
            ContactAvatarLoader.dropStaleAvatar(model.getContact());
            ContactAvatarLoader.loadAvatar(new AvatarTarget(ab_icon),model.getContact(),this, model.getHistory());
        }
        adapter.notifyDataSetChanged();
    }

    public void setSendCommand(ParameterizedCommand command) {
        this.sendCommand = command;
    }

    public void setModel(OneToOneChatViewModel conversation) {
        this.model = conversation;
    }

    /**
     * While locked the title is HashUtil.derivePassword applied to the contact name, with the
     * account username plus the contact JID's local part as salt; unlocked it is the plain contact
     * name.
     */
    protected void changeActionBarTitle() {
        if (AndroidApplication.isEncrypted()) {
            String salt = model.getAccount().getUsername()
                    + model.getContact().getJid().getLocalPart();
            ab_title.setText(HashUtil.derivePassword(model.getContactName(), null, salt));
        } else {
            ab_title.setText(model.getContactName());
        }
        ab_title.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a banner with the sender and the text, formatted as "contact : text".
     */
    public void showNotification(String contact, String txt) {
        notificationText.setText(contact + " : " + txt);
        notification.setVisibility(View.VISIBLE);
    }

    public void hideNotification() {
        notification.setVisibility(View.GONE);
    }

    /**
     * Only the notification banner registers this activity as its click listener, so this handles
     * a banner tap: hide it, jump to the last item and close the options popup.
     */
    @Override
    public void onClick(View v) {
        notification.setVisibility(View.GONE);
        history.scrollToPosition(history.getAdapter().getItemCount() - 1);
        if (popupWindowOption != null && popupWindowOption.isShowing()) {
            popupWindowOption.dismiss();
        }
    }

    @Override
    public void MenuItemSelectedEvent(MenuItem item) {
        onMenuSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items that onMenuSelected does not report as handled fall through to the superclass.
        return onMenuSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * enableFooter turns the footer buttons on. disableFooter only dismisses the popups and leaves
     * the buttons' enabled state unchanged.
     */
    protected void enableFooter(){
        sendButton.setEnabled(true);
        btnEmoticon.setEnabled(true);
        btnMoreOption.setEnabled(true);
    }

    protected void disableFooter() {
        if (popupWindowOption != null && popupWindowOption.isShowing()) {
            popupWindowOption.dismiss();
        }
        if (popupWindowEmoticon != null && popupWindowEmoticon.isShowing()) {
            popupWindowEmoticon.dismiss();
        }
    }

    /**
     * Wires the more-options, burn-timer and emoticon buttons. Each checks the lock and then the
     * recipient first, and the emoticon and options popups are made mutually exclusive.
     */
    protected void enableOptionView() {
        btnMoreOption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AndroidApplication.isEncrypted()) {
                    routeToOpenScreenLock();
                }
                else if(model.getContact() == null)
                {
                    alertEnterRecipientName();
                }
                else {
                    anaylyticTracker.trackEvent("ChatViewActivity",
                            "More options button", null, null);

                    if (popupWindowEmoticon != null && popupWindowEmoticon.isShowing()) {
                        popupWindowEmoticon.dismiss();
                    }

                    // A second tap closes the options popup. Otherwise it opens near the
                    // bottom-left, 10 px in from the edge, raised by the button height, the
                    // keyboard inset and the subclass offset.
                    if (popupWindowOption != null && popupWindowOption.isShowing()) {
                        popupWindowOption.dismiss();
                    } else {
                        popupWindowOption.dismiss();
                        if (!popupWindowOption.isShowing()) {
                            int additionalYLocation = getAdditionalYLocationOfOptionButton();
                            popupWindowOption.showAtLocation(parentLayout,
                                    Gravity.BOTTOM | Gravity.LEFT, 10, btnMoreOption.getHeight() + btnMoreOptionHeight + additionalYLocation);
                        }
                    }

                }
            }
        });

        btnBurnTimer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AndroidApplication.isEncrypted()) {
                    routeToOpenScreenLock();
                }
                else if(model.getContact() == null)
                {
                    alertEnterRecipientName();
                }
                else {

                    // The keyboard is hidden before the burn-time list opens.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(messageComposeField.getWindowToken(), 0);

                    anaylyticTracker.trackEvent("ChatViewActivity",
                            "set burn time", null, null);

                    // burnValues and burnEntries are parallel arrays: the tapped entry index picks
                    // the value at the same index, which is parsed as a long. Example: entry 2
                    // sends Long.parseLong(burnValues[2]).
                    final String[] burnValues = getResources().getStringArray(
                            R.array.array_burnMessagesValues);

                    String[] burnEntries = getResources().getStringArray(
                            R.array.array_burnMessagesEntries);

                    ArrayAdapter<String> burnAdapter = new ArrayAdapter<String>(
                            ChatViewActivity.this,
                            android.R.layout.simple_list_item_1, burnEntries);

                    setDialog(new AlertDialog.Builder(ChatViewActivity.this)
                            .setTitle(R.string.label_burnMessages)
                            .setItems(burnEntries, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setBurnTimeCommand.run(new ValueProvider() {

                                        @Override
                                        public Object getValue() {
                                            return Long.parseLong(burnValues[which]);
                                        }
                                    });
                                }
                            }).create());
                }
            }
        });

        btnEmoticon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AndroidApplication.isEncrypted()) {
                    routeToOpenScreenLock();
                }
                else if(model.getContact() == null)
                {
                    alertEnterRecipientName();
                }
                else {
                    anaylyticTracker.trackEvent("ChatViewActivity",
                            "Emoticons popup button", null, null);

                    // open emoticon pop up window
                    if (popupWindowOption != null && popupWindowOption.isShowing()) {
                        popupWindowOption.dismiss();
                    }
                    // A second tap closes the emoticon popup. Otherwise it is resized to the
                    // measured keyboard height and shown at the bottom of the parent layout.
                    if (popupWindowEmoticon != null
                            && popupWindowEmoticon.isShowing()
                            && popupWindowEmoticon.getContentView() == emoticonPopup) {
                        popupWindowEmoticon.dismiss();
                    } else {
                        popupWindowEmoticon.dismiss();

                        popupWindowEmoticon.setHeight(keyboardHeight);
                        // With the keyboard up, the popup covers it. With the keyboard down,
                        // popUpCover is shown so the list is pushed up by the popup's height; the
                        // popup's dismiss listener hides it again.
                        if (isKeyboardVisible) {
                            popUpCover.setVisibility(View.GONE);
                        } else {
                            popUpCover.setVisibility(View.VISIBLE);
                        }
                        if (!popupWindowEmoticon.isShowing()) {
                            popupWindowEmoticon.showAtLocation(
                                    parentLayout, Gravity.BOTTOM, 0, 0);
                        }
                    }

                }
            }
        });

    }

    /**
     * Back pressed inside the compose field closes the emoticon popup first, then the options
     * popup. It returns false when neither was open, so normal back handling goes on.
     */
    @Override
    public boolean onEditTextBackPressed() {
        if (popupWindowEmoticon != null
                && popupWindowEmoticon.isShowing()) {
            popupWindowEmoticon.dismiss();
            return true;
        }
        if (popupWindowOption != null && popupWindowOption.isShowing()) {
            popupWindowOption.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Handles media chosen from the soft keyboard. With a link URI, the link string goes straight
     * to sendMediaWithHtppCommand; otherwise the content URI is resolved to a path and shown in
     * the normal file confirmation dialog.
     */
    @Override
    public void keyBoardSelectedMedia(final InputContentInfoCompat result, final int thumbType) {
        if (result.getLinkUri() != null) {
            // In landscape the keyboard is hidden first, so the list can show the new item.
            if (ChatViewActivity.this.getResources().getConfiguration()
                    .orientation == Configuration.ORIENTATION_LANDSCAPE) {
                InputMethodManager imm = (InputMethodManager) ChatViewActivity.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(
                            messageComposeField.getWindowToken(), 0);
            }

            // requestPermission asks for temporary read access to the content the keyboard
            // supplied.
            result.requestPermission();
            final String image = result.getLinkUri().toString();
            ValueProvider vp = new ValueProvider() {

                @Override
                public Object getValue() {
                    return image;
                }
            };
            sendMediaWithHtppCommand.run(vp);
            history.scrollToPosition(history.getAdapter().getItemCount() - 1);
        } else {
                Disposable disposable = rxPermissions.requestEachCombined(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(new Consumer<Permission>() {
                            @Override
                            public void accept(Permission permission) {
                                // A cancellable progress dialog covers the path lookup; cancelling
                                // it runs backCommand.
                                setDialog(ProgressDialog.show(ChatViewActivity.this, "",
                                        getResources().getString(R.string.loading), true, true,
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                backCommand.execute();
                                            }
                                        }));

                                // resolvePath runs on the io scheduler and the result comes back
                                // on the main thread. The content permission is released only
                                // after the confirmation dialog is built.
                                Single.fromCallable((Callable<String>) () -> ZipProvider.get().resolvePath(result.getContentUri().toString()))
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new SingleObserver<String>() {
                                            @Override
                                            public void onSubscribe(Disposable disposable) {
                                                disposables.add(disposable);
                                            }

                                            @Override
                                            public void onSuccess(String path) {
                                                setDialog(null);
                                                showFileTransferConfirmation(result.getContentUri(), path, thumbType);
                                                result.releasePermission();
                                            }

                                            @Override
                                            public void onError(Throwable e) {

                                            }
                                        });
                            }
                        });

                disposables.add(disposable);
        }
    }

    /**
     * Builds the emoticon pager with its tabs and both popup windows. Selecting an emoticon puts
     * its first pattern in place of the current selection; selecting a sticker hands its URI to
     * model.storeValue together with the sticker body text.
     */
    protected void enablePopUpMenu() {
        // ===========EMOTICONE PopUpMenu============

        ViewPager emoticonsPagerView = (ViewPager) emoticonPopup
                .findViewById(R.id.emoticons_pager);
        expressionAdapter = new EmoticonPagerAdapter2(
                this, EmoticonManager.getGroups(), new EmoticonPagerAdapter2.EmoticonListener() {

            @Override
            public void onEmoticonSelected(EmoticonEntry emoticon) {
                if (messageComposeField == null)
                    return;

                // Selection indices can be -1 when the field has no cursor, so they are clamped to
                // 0. Example: selection 3..5 with pattern ":)" replaces 3..5, and the range 3..5
                // is then turned into a span.
                int selectionStart = Math.max(
                        messageComposeField.getSelectionStart(), 0);
                int selectionEnd = Math.max(
                        messageComposeField.getSelectionEnd(), 0);
                int emoticonLength = emoticon.patterns[0].length();

                int startIndex = Math.min(selectionStart, selectionEnd);
                int endIndex = Math.max(selectionStart, selectionEnd);

                messageComposeField.getText().replace(startIndex,
                        endIndex, emoticon.patterns[0], 0,
                        emoticon.patterns[0].length());
                EmoticonManager.replaceInRange(
                        ChatViewActivity.this,
                        messageComposeField.getText(),
                        selectionStart, selectionStart + emoticonLength,
                        false);
            }
        }, new EmoticonPagerAdapter2.StickerListener() {
            @Override
            public void onStickerSelected(final String uri) {
                model.storeValue(getString(R.string.message_stickers_bodyText), uri);
            }
        }
        );

        // Keeps every tab page alive, so switching tabs does not rebuild emoticon grids.
        emoticonsPagerView.setOffscreenPageLimit(expressionAdapter.getCount());
        emoticonsPagerView.setAdapter(expressionAdapter);


        TabLayout tabLayout = (TabLayout) emoticonPopup.findViewById(R.id.titles);
        tabLayout.setupWithViewPager(emoticonsPagerView);
        tabLayout.setPadding(0, 0, 0, 0);

        // Created with the current keyboardHeight and not focusable, so the compose field keeps
        // input focus while the popup is open.
        popupWindowEmoticon = new PopupWindow(emoticonPopup, ViewGroup.LayoutParams.MATCH_PARENT,
                keyboardHeight, false);
        popupWindowEmoticon
                .setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        // Hides the spacer that made room for the popup when no keyboard was
                        // showing.
                        popUpCover.setVisibility(View.GONE);
                    }
                });

        // ===========ADD PopUpMenu============
        popupWindowOption = new PopupWindow(optionsPopup,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);

    }

    /**
     * Tears down in dependency order: the adapter leaves the list before history is nulled, and
     * listeners are detached from the compose field before its text is handed to the model.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        cleanAdapter();

        disposables.clear();

        if (expressionAdapter != null)
        {
            expressionAdapter.setEmoticonListener(null);
            expressionAdapter = null;
        }

        if (messageComposeField != null) {
            messageComposeField.removeTextChangedListener(messageComposeWatcher);
            messageComposeWatcher = null;
            messageComposeField.setOnTouchListener(null);
            messageComposeField.setListener(null);
            messageComposeField.setOnEditorActionListener(null);
            // Under the same getFirstRoute() == null condition that restores a draft, the current
            // compose text is passed to model.deleteValue.
            if (model != null && model.getFirstRoute() == null) {
                model.deleteValue(messageComposeField.getText().toString());
            }
        }

        if(isTypingHandler!=null)
        {
            isTypingHandler.removeCallbacksAndMessages(null);
            isTypingHandler = null;
        }

        // Both handlers drop pending callbacks, so the typing poll and any delayed work cannot run
        // against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        history = null;
        ptrHandler = null;
        ptrClassicFrameLayout = null;

        for (Uri uri : exposesUri) {
            revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        Log2.log("ChatViewActivity", "Chatviewactivity Activity destroy");
    }

    /**
     * Detaches the adapter from the list first, then destroys it and frees its bitmap cache. It is
     * safe to call again, because both references are checked for null.
     */
    private void cleanAdapter()
    {
        if (history != null)
            history.setAdapter(null);

        if (adapter != null) {
            adapter.destroy();
            adapter.releaseBitmapCache();
            adapter = null;
        }
    }

    /**
     * Display.getSize is used on API 21 and later; checkKeyboardHeight otherwise uses the root
     * view height.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public int calculateScreenHeightForLollipop() {
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    /**
     * Runs on every global layout pass and works out the keyboard from the gap between the screen
     * height and the visible window frame. It updates isKeyboardVisible, keyboardHeight,
     * btnMoreOptionHeight and previousHeightDifference, and closes popups when the keyboard goes
     * away.
     */
    private void checkKeyboardHeight(final View parentLayout) {

        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        Rect r = new Rect();
                        parentLayout.getWindowVisibleDisplayFrame(r);
                        int screenHeight = (Build.VERSION.SDK_INT >= 21)
                                ? calculateScreenHeightForLollipop() : parentLayout.getRootView().getHeight();
                        // Example: screen 1920 and visible frame 0..1000 give a difference of 920.
                        // Minus a status bar of 72, that is 848, above the 100 threshold, so the
                        // keyboard counts as visible with height 848.
                        int heightDifference = screenHeight
                                - (r.bottom - r.top);

                        // A raw difference more than 50 px smaller than the last stored value
                        // means the keyboard is closing, so the emoticon popup is dismissed along
                        // with it.
                        if (previousHeightDifference - heightDifference > 50) {
                            popupWindowEmoticon.dismiss();
                        }

                        int resourceId = getResources().getIdentifier(
                                "status_bar_height", "dimen", "android");
                        if (resourceId > 0) {
                            heightDifference -= getResources()
                                    .getDimensionPixelSize(resourceId);
                        }
                        btnMoreOptionHeight = (parentLayout.getRootView().getHeight()) - r.bottom;

                        previousHeightDifference = heightDifference;
                        if (heightDifference > 100) {
                            // Height is taken only on the hidden-to-visible change, so later
                            // layout passes while the keyboard stays up keep the first
                            // measurement. Landscape always uses half the display height.
                            if (!isKeyboardVisible) {
                                isKeyboardVisible = true;
                                int keyboardHeight = heightDifference;

                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    keyboardHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.5);
                                }
                                changeKeyboardHeight(keyboardHeight);
                            }
                        } else {
                            boolean wasKeyboardVisible = isKeyboardVisible;
                            isKeyboardVisible = false;

                            // The options popup is closed only when the keyboard was visible and
                            // has just gone.
                            if (popupWindowOption != null && popupWindowOption.isShowing() && wasKeyboardVisible) {
                                popupWindowOption.dismiss();
                            }
                        }
                    }
                });
    }

    /**
     * Values of 100 or less are ignored, so a stray small measurement cannot shrink the popup. The
     * spacer gets the same height as the popup.
     */
    private void changeKeyboardHeight(int newKeyboardHeight) {
        if (newKeyboardHeight > 100) {
            keyboardHeight = newKeyboardHeight;
            LinearLayout.LayoutParams emoticonPopupParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight);
            popUpCover.setLayoutParams(emoticonPopupParams);
        }
    }

    /**
     * Back closes the emoticon popup first, then the options popup. Only then is adapter media
     * released and backCommand run; a finishing activity ignores back entirely.
     */
    @Override
    public void onBackPressed() {
        if (isFinishing())
            return;
        if (popupWindowEmoticon != null && popupWindowEmoticon.isShowing()) {
            popupWindowEmoticon.dismiss();
        } else if (popupWindowOption != null && popupWindowOption.isShowing()) {
            popupWindowOption.dismiss();
        } else {
            if(adapter != null)
                adapter.releaseMedia();
            backCommand.execute();
        }
    }

    /**
     * Sends on the IME send action or an Enter key event from the compose field, and only while
     * the model is ready. Other editors and actions return false, so default handling goes on.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (isFinishing() || model == null) {
            return false;
        }
        if ((v == messageComposeField) && (actionId == EditorInfo.IME_ACTION_SEND
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) && model.isReady()) {
            sendMessage();
            return true;
        }
        return false;
    }

    /**
     * Tells the model whether the chat window is in focus. On gaining focus the adapter redraws
     * items that may have changed meanwhile.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (model != null) {
            model.setActive(hasFocus);
            if(adapter!=null && !isFinishing() && hasFocus)
                adapter.notifyDataSetChanged();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void goBackFromSwiping() {
        if (!isFinishing())
            backCommand.execute();
    }

    /**
     * end_chat asks for confirmation and home is only consumed. The call branch uses callCommand
     * when it accepts the contact and VoipCallHelper otherwise, then falls through to return
     * false, so the superclass also sees the item.
     */
    protected boolean onMenuSelected(MenuItem item) {
        int opt = item.getItemId();
        if (opt == R.string.end_chat) {
            if (AndroidApplication.isEncrypted()) {
                routeToOpenScreenLock();
            }
            else {
                showWarnEndChatDialog();
            }
            return true;
        } else if (opt == android.R.id.home) {
            return true;

        } else if (opt == R.string.label_call) {
            if (AndroidApplication.isEncrypted()) {
                routeToOpenScreenLock();
            } else {

                ValueProvider vp = new ValueProvider() {
                    @Override
                    public Object getValue() {
                        return model.getContact();
                    }
                };
                if (this.callCommand.canRun(vp)) {
                    this.callCommand.run(vp);
                } else {
                    VoipCallHelper.startVoipCall(model.getContact(), model.isOnline(), this);
                }

            }
        }
        return false;
    }

    /**
     * endChatCommand runs only when canExecute allows it; the dialog is closed before the command
     * executes.
     */
    private void showWarnEndChatDialog() {
        final android.support.v7.app.AlertDialog.Builder alertDialog =
                new android.support.v7.app.AlertDialog.Builder(ChatViewActivity.this);
        setDialog(alertDialog.setTitle(R.string.message_warning)
                .setMessage(R.string.message_endChatWarn)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (endChatCommand.canExecute()) {
                            anaylyticTracker.trackEvent(
                                    "ChatViewActivity",
                                    "End chat completed", null, null);

                            setDialog(null);
                            // and perform action
                            endChatCommand.execute();
                        }
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show());
    }

    /**
     * Commands are assigned only through these setters. The handlers call them without null
     * checks, so each must be set before its UI action can fire.
     */
    public void setEndChatCommand(ExecutableCommand endChatCommand) {
        this.endChatCommand = endChatCommand;
    }

    public void setCallCommand(ParameterizedCommand getCall) {
        this.callCommand = getCall;
    }

    public void setSetBurnTimeCommand(ParameterizedCommand set) {
        this.setBurnTimeCommand = set;
    }

    public void setVoiceMessageCommand(ParameterizedCommand voiceMessage) {
        voiceMessageCommand = voiceMessage;
    }

    public void setUpdateContactCommand(ExecutableCommand updateContactCommand) {
        this.updateContactCommand = updateContactCommand;
    }

    public void setBlockContactCommand(ExecutableCommand blockContactCommand) {
        this.blockContactCommand = blockContactCommand;
    }

    public void setBackCommand(ExecutableCommand backCommand) {
        this.backCommand = backCommand;
    }

    public void setDeleteContactCommand(ExecutableCommand deleteContactCommand) {
        this.deleteContactCommand = deleteContactCommand;
    }

    public void setInviteOthersCommand(ExecutableCommand inviteOthersCommand) {
        this.inviteOthersCommand = inviteOthersCommand;
    }

    public void setExitGroupChatCommand(ExecutableCommand exitGroupChatCommand) {
        this.exitGroupChatCommand = exitGroupChatCommand;
    }

    /**
     * Picks an image after the storage permissions are granted. API 19 and later use ACTION_PICK
     * and older releases ACTION_GET_CONTENT; the result arrives as GALLERY_INTENT with fileType 0.
     */
    public void onGalleryClick(View v) {
        anaylyticTracker.trackEvent("ChatViewActivity",
                "Send image intent", null, null);
            Disposable disposable = rxPermissions.requestEachCombined(Manifest.permission.WRITE_EXTERNAL_STORAGE
                    , Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(new Consumer<Permission>() {
                @Override
                public void accept(Permission permission) throws Exception {
                    if (permission.granted) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        if (Build.VERSION.SDK_INT >= 19) {
                            intent.setAction(Intent.ACTION_PICK);
                        } else {
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                        }

                        // Marks the app as leaving for a picker, so encrypt and the lock do not
                        // close the chat while it is away.
                        isUserChoosingFile = true;
                        preventEncrypt = true;
                        startActivityForResult(Intent.createChooser(intent,
                                getString(R.string.label_select_picture)), GALLERY_INTENT);
                    } else if (!permission.shouldShowRequestPermissionRationale) {
                        PermissionDialogs.showPermissionDialogDefault(ChatViewActivity.this);
                    }
                }
            });

            disposables.add(disposable);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The confirmation path is saved only while its dialog is open, so a send or cancel before
        // recreation leaves nothing to restore.
        if(cameraOutputFile != null)
            outState.putString(CAMERA_OUTPUT_FILE,cameraOutputFile.getAbsolutePath());

        if (isFileConfirmationShow) {
            outState.putString(FILE_TRANSFER_DIALOG_FILE, filePath);
            outState.putInt(FILE_TRANSFER_DIALOG_THUMBNAIL, fileType);
        }
    }

    /**
     * Builds the contact option dialog. The owner gets only avatar and name. Group targets get
     * edit and exit, plus delete for OWNER, unless getContactRank is 7 or 6; group participants
     * and one-to-one contacts get profile rows and block-dependent actions.
     */
    public void showOptionDialog(final Contact2 contact) {

        final Dialog alertDialog = new Dialog(this);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.chat_option_dialog);
        alertDialog.setCanceledOnTouchOutside(true);

        final ImageView avatar = (ImageView) alertDialog.findViewById(R.id.avatar);
        ContactAvatarLoader.loadAvatar(new AvatarTarget(avatar), contact, this, model.getHistory());

        TextView nicknameView = (TextView) alertDialog.findViewById(R.id.nickname);
        nicknameView.setText(model.getContactName());

        if (model.getContact().isOwner()) {
            setDialog(alertDialog);
            return;
        }

        if (model.getContact() instanceof GroupChat) {
            // contact can differ from model.getContact(): in a group chat it can be the GroupChat
            // itself or one GroupChatParticipant.
            if (contact instanceof GroupChat) {
                if (model.getContactRank() != 7 && model.getContactRank() != 6) {
                    addEditOptionDialog(alertDialog);
                    // add exit group option
                    addExitOptionDialog(alertDialog);

                    if (model.handleCallEvent(Affiliation.OWNER))
                        addDeleteOptionDialog(alertDialog);
                }
            } else if (contact instanceof GroupChatParticipant) {
                addOpenAvatarOptionDialog(alertDialog, contact);

                addPersonalTextOptionDialog(alertDialog, contact);

                addPhoneNumberTextInOptionDialog(alertDialog, contact);

                if (contact.isSelected())
                    addUnblockOptionDialog(alertDialog);
                else {
                    addChatOptionDialog(alertDialog, contact);
                    addCallOptionDialog(alertDialog, contact);
                }
            }
        } else {
            addOpenAvatarOptionDialog(alertDialog, contact);

            addPersonalTextOptionDialog(alertDialog, contact);

            addPersonalTextOptionDialog(alertDialog, contact);

            addPublicKeyInOptionDialog(alertDialog);

            addEditOptionDialog(alertDialog);

            addDeleteOptionDialog(alertDialog);

            // A contact with isSelected true only gets unblock; otherwise block and invite are
            // added.
            if (!contact.isSelected()) {
                addBlockOptionDialog(alertDialog);

                addInviteOptionDialog(alertDialog);

            } else {
                addUnblockOptionDialog(alertDialog);
            }
        }
        setDialog(alertDialog);
    }

    /**
     * Tapping the avatar loads it at 600x600, encodes it as PNG bytes and opens the full-screen
     * image activity; preventEncrypt is set before leaving.
     */
    private void addOpenAvatarOptionDialog(final Dialog alertDialog, final Contact2 contact) {
        final ImageView avatar = (ImageView) alertDialog.findViewById(R.id.avatar);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventEncrypt = true;

                Bitmap avatarFull = ImageLoader.loadAvatar(ChatViewActivity.this, contact.getJid(), model.getAccount(), 600, 600, false);

                byte[] compressedBitmap = ImageLoader.bitmapToPng(avatarFull);
                Intent notes = ShareIntents.createFullScreenImageIntent(ChatViewActivity.this, null, compressedBitmap, Long.MAX_VALUE, true);
                if (notes != null)
                    startActivity(notes);

            }
        });
    }

    /**
     * The status text comes from the contact's presence packet. With no presence or an empty
     * status, the personal message view keeps its layout visibility.
     */
    private void addPersonalTextOptionDialog(final Dialog alertDialog, final Contact2 contact) {
        Packet presence;
        final String personalText;
        presence = contact.getPresence();
        if (presence == null)
            return;

        personalText = presence.getStatusMessage();
        if (!StringUtils.isNullOrEmpty(personalText)) {
            TextView personaMessage = (TextView) alertDialog.findViewById(R.id.personal_message);
            personaMessage.getBackground().setColorFilter(AvatarDrawables.getAccentColor(this), PorterDuff.Mode.SRC_IN);
            personaMessage.setVisibility(View.VISIBLE);
            personaMessage.setText(personalText);
        }
    }

    private void addEditOptionDialog(final Dialog alertDialog) {
        LinearLayout edit_option = (LinearLayout) alertDialog.findViewById(R.id.option_edit);
        edit_option.setVisibility(View.VISIBLE);
        edit_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateContactCommand.execute();
            }
        });
    }

    /**
     * Delete asks first and runs only when deleteContactCommand.canExecute allows it. Cancel
     * passes the option dialog back to setDialog, so the user returns to it.
     */
    private void addDeleteOptionDialog(final Dialog alertDialog) {
        LinearLayout delete_option = (LinearLayout) alertDialog.findViewById(R.id.option_delete);
        delete_option.setVisibility(View.VISIBLE);
        delete_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final android.support.v7.app.AlertDialog.Builder deleteContact =
                        new android.support.v7.app.AlertDialog.Builder(ChatViewActivity.this);
                setDialog(deleteContact.setTitle(R.string.message_warning)
                        .setMessage(String.format(getString(R.string.message_warning_delete_contact), model.getContactName()))
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (deleteContactCommand.canExecute()) {
                                    deleteContactCommand.execute();
                                    setDialog(null);
                                }
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setDialog(alertDialog);
                            }
                        })
                        .show());
            }
        });
    }

    /**
     * Same confirm-then-run flow as delete, for leaving the group through exitGroupChatCommand.
     */
    private void addExitOptionDialog(final Dialog alertDialog) {
        LinearLayout exit_option = (LinearLayout) alertDialog.findViewById(R.id.option_exit);
        exit_option.setVisibility(View.VISIBLE);
        exit_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final android.support.v7.app.AlertDialog.Builder exitGroup =
                        new android.support.v7.app.AlertDialog.Builder(ChatViewActivity.this);
                setDialog(exitGroup.setTitle(R.string.message_warning)
                        .setMessage(String.format(getString(R.string.message_warning_exit_groupchat), model.getContactName()))
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (exitGroupChatCommand.canExecute()) {
                                    exitGroupChatCommand.execute();
                                    setDialog(null);
                                }
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setDialog(alertDialog);
                            }
                        })
                        .show());
            }
        });
    }

    /**
     * Block and unblock run the same blockContactCommand. Block also closes the dialog; unblock
     * leaves it open.
     */
    private void addBlockOptionDialog(final Dialog alertDialog) {
        LinearLayout block_option = (LinearLayout) alertDialog.findViewById(R.id.option_block);
        block_option.setVisibility(View.VISIBLE);
        block_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blockContactCommand.execute();
                setDialog(null);
            }
        });
    }

    private void addUnblockOptionDialog(final Dialog alertDialog) {
        LinearLayout unblock_option = (LinearLayout) alertDialog.findViewById(R.id.option_unblock);
        unblock_option.setVisibility(View.VISIBLE);
        unblock_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blockContactCommand.execute();
            }
        });
    }

    /**
     * When AppConfig.requireAvailable is set and the contact is not available, an explanation is
     * shown instead of the invite.
     */
    private void addInviteOptionDialog(final Dialog alertDialog) {
        LinearLayout invite_dialog = (LinearLayout) alertDialog.findViewById(R.id.option_invite);
        invite_dialog.setVisibility(View.VISIBLE);
        invite_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!model.getContact().isAvailable() && AppConfig.requireAvailable) {
                    setDialog(new android.support.v7.app.AlertDialog.Builder(ChatViewActivity.this).
                            setMessage(R.string.message_cant_invite_contact_no_otr).
                            setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setDialog(null);
                                }
                            }).create());
                } else
                    inviteOthersCommand.execute();
            }
        });
    }

    /**
     * Participants without a JID get no chat or call row. The chat row hands the participant to
     * chatWithParticipantCommand.
     */
    private void addChatOptionDialog(final  Dialog alertDialog, final Contact2 contact) {
        if (contact.getJid() == null)
            return;

        LinearLayout chat_option = (LinearLayout) alertDialog.findViewById(R.id.option_chat);
        chat_option.setVisibility(View.VISIBLE);
        chat_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValueProvider vp = new ValueProvider() {
                    @Override
                    public Object getValue() {
                        return contact;
                    }
                };
                chatWithParticipantCommand.run(vp);
                setDialog(null);
            }
        });
    }

    /**
     * The dialog closes before the call starts. callCommand is used when it accepts the contact,
     * and VoipCallHelper otherwise.
     */
    private void addCallOptionDialog(final Dialog alertDialog, final Contact2 contact) {
        if (contact.getJid() == null)
            return;
        LinearLayout call_option = (LinearLayout) alertDialog.findViewById(R.id.option_call);
        call_option.setVisibility(View.VISIBLE);
        call_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDialog(null);
                ValueProvider vp = new ValueProvider() {
                    @Override
                    public Object getValue() {
                        return contact;
                    }
                };
                if (callCommand.canRun(vp)) {
                    callCommand.run(vp);
                }
                else {
                    VoipCallHelper.startVoipCall(contact, model.isOnline(), ChatViewActivity.this);
                }
            }
        });
    }


    /**
     * Shows the send-or-cancel dialog for a picked file. A null path only shows a not-found toast.
     * Images are sent as BitmapImage chat items; other files go by Jingle or HTTP upload depending
     * on flavor, chat type and user choice.
     */
    private void showFileTransferConfirmation(final Uri uri, final String path, final int thumbTpye) {
        if (path == null) {
            Toast.makeText(getApplicationContext(), R.string.message_fileTransfer_upload_fileNotFound,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        isFileConfirmationShow = true;

        final Dialog file_transfer_dialog = new Dialog(this);
        file_transfer_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Outside taps are ignored, so the dialog only ends through send or cancel, which clear
        // the state flags.
        file_transfer_dialog.setCanceledOnTouchOutside(false);

        file_transfer_dialog.setContentView(R.layout.file_transfer_confirmation_dialog);

        ImageView thumbnail = (ImageView) file_transfer_dialog.findViewById(R.id.thumbnail);
        thumbnail.getBackground().setColorFilter(AvatarDrawables.getAccentColor(this), PorterDuff.Mode.SRC_IN);

        TextView fileName = (TextView) file_transfer_dialog.findViewById(R.id.filename);

        Button sendButton = (Button) file_transfer_dialog.findViewById(R.id.send_button);
        Button cancelButton = (Button) file_transfer_dialog.findViewById(R.id.cancel_button);

        if (Build.VERSION.SDK_INT >= 16) {
            sendButton.setBackground(AvatarDrawables.createAccentStateDrawable(this));

        } else {
            sendButton.setBackgroundDrawable(AvatarDrawables.createAccentStateDrawable(this));
        }

        // EventProvider builds the thumbnail from the path and the thumbnail type, which is the
        // fileType set in onActivityResult.
        Bitmap bitmap = (Bitmap) EventProvider.get().getThumbnail(path, thumbTpye);
        thumbnail.setImageBitmap(bitmap);
        fileName.setText(ZipProvider.get().getDisplayName(path));


        thumbnail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!ZipProvider.get().isStorageWritable()) {
                    Toast.makeText(ChatViewActivity.this,
                            R.string.message_storage_is_not_available_right_now,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Tapping the thumbnail opens the file through FileProvider with trans.fileId
                // passed to SystemUtils.openFile. If EventProvider has no info for the path, a
                // toast is shown instead.
                FileTransfer trans = EventProvider.get().getFileInfo(path);
                if (trans == null) {
                    Toast.makeText(getApplicationContext(), R.string.NotSupportFileFromOtherApps, Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                File temp = new File(trans.transferType.toString().substring(7));
                Uri fileUri = FileProvider.getUriForFile(ChatViewActivity.this, getString(R.string.file_provider_authority), temp);
                SystemUtils.openFile(ChatViewActivity.this, fileUri, trans.fileId);
                filePath = null;
                fileType = -1;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bitmap bitmap = null;
                final File file = new File(path);

                FileTransfer transfer = EventProvider.get().getFileInfo(path);
                if (transfer == null) {
                    Toast.makeText(getApplicationContext(), R.string.NotSupportFileFromOtherApps, Toast.LENGTH_LONG)
                            .show();
                } else if (thumbTpye == 0 || transfer.fileId.startsWith("image")) {

                    if (!StringUtils.isNullOrEmpty(path) && file.exists()) {
                        try {
                            // Scaled to fit 640x640. OutOfMemoryError is caught, so a huge image
                            // gives a toast and a null bitmap instead of a crash.
                            bitmap = (Bitmap) EventProvider.get().loadScaledBitmap(uri.toString(), path, 640, 640);
                        } catch (OutOfMemoryError e) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.message_out_of_memory),
                                    Toast.LENGTH_SHORT).show();
                            Log2.error("Failed to decode file: " + path, e);
                        }
                        // For these two URI sources the file is also removed from the media store,
                        // on a background thread.
                        if (uri.toString().startsWith("content://com.google.android.apps.photos.content") ||
                                uri.toString().contains("android.inputmethod")) {
                            Executors.newCachedThreadPool().execute(new Runnable() {
                                @Override
                                public void run() {
                                    MediaHelper mediaHelper = null;
                                    try {
                                        mediaHelper = (MediaHelper) ServiceContainer.resolve(MediaHelper.class);
                                        mediaHelper.deleteFromMediaStore(file);
                                    } catch (IllegalAccessException e) {
                                        e.printStackTrace();
                                    } catch (InstantiationException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                        }

                    }
                    if (bitmap != null) {
                        model.addChatItem(new BitmapImage(bitmap), getString(R.string.image_body));
                    } else
                        Toast.makeText(getApplicationContext(),
                                R.string.message_fileTransfer_upload_fileNotFound, Toast.LENGTH_SHORT).show();
                } else {
                    if (!StringUtils.isNullOrEmpty(path) && file.exists()) {
                        final FileTransfer trans = transfer;
                        ValueProvider vp = new ValueProvider() {

                            @Override
                            public Object getValue() {
                                return trans;
                            }
                        };

                        // When AppConfig.flavor matches appName, one-to-one files always go by
                        // Jingle. Otherwise groups use HTTP upload and one-to-one chats let the
                        // user choose.
                        if (AppConfig.flavor == AppConfig.appName &&
                                !(model.getContact() instanceof GroupChat)) {
                            sendFileWithJingle(vp);
                        } else {

                            if (model.getContact() instanceof GroupChat) {
                                sendFileWithHttpUpload(transfer, vp);
                            } else
                            {
                                new android.support.v7.app.AlertDialog.Builder(ChatViewActivity.this)
                                        .setItems(R.array.select_file_transfer_options, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Index 0 of R.array.select_file_transfer_options
                                                // means Jingle and index 1 means HTTP upload.
                                                switch (which) {
                                                    case 0:
                                                        sendFileWithJingle(vp);
                                                        break;
                                                    case 1:
                                                        sendFileWithHttpUpload(trans, vp);
                                                        break;
                                                }
                                            }
                                        }).create().show();
                            }
                        }

                    } else {
                        Toast.makeText(getApplicationContext(),
                                R.string.message_fileTransfer_upload_fileNotFound,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                if (popupWindowOption != null && popupWindowOption.isShowing())
                    popupWindowOption.dismiss();
                // Whatever route was taken, the pending file state is cleared and the dialog
                // closed, so recreation will not reopen it.
                filePath = null;
                fileType = -1;
                setDialog(null);
                isFileConfirmationShow = false;
                isUserChoosingFile = false;
            }

        });
        // Cancel keeps filePath and fileType but clears the flag, so onSaveInstanceState no longer
        // saves them.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setDialog(null);
                isFileConfirmationShow = false;
                isUserChoosingFile = false;
            }
        });
        setDialog(file_transfer_dialog);

    }

    /**
     * HTTP upload stops with a toast when model.hasSubscriptions() is false, or when
     * model.hasMessageSince returns true for the file size.
     */
    private void sendFileWithHttpUpload(FileTransfer transfer, ValueProvider vp) {
        if (!model.hasSubscriptions()) {
            Toast.makeText(getApplicationContext(), R.string.message_your_server_doesnt_support_http_file_upload,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (model.hasMessageSince(transfer.size)) {
            Toast.makeText(getApplicationContext(), R.string.message_your_file_is_exceeding_maximum_size,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        sendFileWithHttpCommand.run(vp);
    }

    /**
     * Jingle needs both sides online: own connection first, then the contact's reachability, each
     * with its own toast.
     */
    private void sendFileWithJingle(ValueProvider vp) {
        if (!model.isOnline()) {
            Toast.makeText(getApplicationContext(),
                    R.string.message_you_are_offline_unable_to_send_file, Toast.LENGTH_SHORT).show();
        } else if (!model.isContactReachable()) {
            Toast.makeText(getApplicationContext(),
                    R.string.message_contact_is_offline_unable_to_send_file,
                    Toast.LENGTH_SHORT).show();
        } else {
            sendFileWithJingleCommand.run(vp);
        }
    }


    /**
     * Creates an empty image file and asks a camera app to write into it.
     */
    public void onCameraClick(View view) throws IOException {
        anaylyticTracker.trackEvent("ChatViewActivity", "Send image using camera intent", null, null);

        Disposable disposable = rxPermissions.requestEachCombined(Manifest.permission.WRITE_EXTERNAL_STORAGE
                , Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA).subscribe(new Consumer<Permission>() {
            @Override
            public void accept(Permission permission) throws Exception {
                if (permission.granted) {
                    try {
                        cameraOutputFile = SystemUtils.createImageFile((Context) ChatViewActivity.this);
                    } catch (IOException e) {
                        Log2.log("error while creating file for take a picture");
                    }

                    if (cameraOutputFile == null) {
                        return;
                    }


                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // API 24 and later need a FileProvider content URI here, because file URIs
                    // cannot be passed to other apps there. The write grant lets the camera app
                    // write into it.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(ChatViewActivity.this, getString(R.string.file_provider_authority), cameraOutputFile) : Uri.fromFile(cameraOutputFile));
                    cameraIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    isUserChoosingFile = true;
                    preventEncrypt = true;
                    startActivityForResult(Intent.createChooser(cameraIntent, getString(R.string.label_select_camera)), CAMERA_INTENT);
                } else if (!permission.shouldShowRequestPermissionRationale) {
                    PermissionDialogs.showPermissionDialogDefault(ChatViewActivity.this);
                }
            }
        });

        disposables.add(disposable);

    }

    /**
     * Audio picker with the storage permissions, result code AUDIO_INTENT and fileType 1. It does
     * not set isUserChoosingFile or preventEncrypt.
     */
    public void onAudioClick(View view) {
        anaylyticTracker.trackEvent("ChatViewActivity", "Send audio intent", null, null);
        Disposable disposable = rxPermissions.requestEachCombined(Manifest.permission.WRITE_EXTERNAL_STORAGE
                , Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(new Consumer<Permission>() {
            @Override
            public void accept(Permission permission) throws Exception {
                if (permission.granted) {
                    Intent intent = new Intent();
                    intent.setType("audio/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent,
                            getString(R.string.label_select_audio)), AUDIO_INTENT);
                } else if (!permission.shouldShowRequestPermissionRationale) {
                    PermissionDialogs.showPermissionDialogDefault(ChatViewActivity.this);
                }
            }
        });

        disposables.add(disposable);
    }

    /**
     * A chooser for picking an existing video, with a recording option added through
     * EXTRA_INITIAL_INTENTS.
     */
    public void onVideoClick(View view) {
        anaylyticTracker.trackEvent("ChatViewActivity", "Send Video Intent", null, null);
        Disposable disposable = rxPermissions.requestEachCombined(Manifest.permission.WRITE_EXTERNAL_STORAGE
                , Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA).subscribe(new Consumer<Permission>() {
            @Override
            public void accept(Permission permission) throws Exception {
                if (permission.granted) {
                    Intent intent = new Intent();
                    intent.setType("video/*");
                    intent.setAction(Intent.ACTION_PICK);

                    Intent pickIntent = new Intent(
                            MediaStore.ACTION_VIDEO_CAPTURE);
                    // EXTRA_DURATION_LIMIT is in seconds, so recordings stop at 10 s. Video
                    // quality 0 is the low-quality setting.
                    pickIntent.putExtra(
                            MediaStore.EXTRA_DURATION_LIMIT,
                            10);
                    pickIntent.putExtra(
                            MediaStore.EXTRA_VIDEO_QUALITY, 0);

                    Intent chooserIntent = Intent.createChooser(
                            intent,
                            getString(R.string.label_select_video));
                    chooserIntent.putExtra(
                            Intent.EXTRA_INITIAL_INTENTS,
                            new Intent[]{pickIntent});

                    startActivityForResult(Intent.createChooser(
                            chooserIntent,
                            getString(R.string.label_select_video)),
                            VIDEO_INTENT);
                } else if (!permission.shouldShowRequestPermissionRationale) {
                    PermissionDialogs.showPermissionDialogDefault(ChatViewActivity.this);
                }
            }
        });

        disposables.add(disposable);

    }

    /**
     * Generic file picker. If nothing handles ACTION_GET_CONTENT but the component in samsungApp
     * exists, that component is started directly. Otherwise it is offered as an extra choice.
     */
    public void onFileClick(View view) {
        anaylyticTracker.trackEvent("ChatViewActivity", "Send File Intent", null, null);
        Disposable disposable = rxPermissions.requestEachCombined(Manifest.permission.WRITE_EXTERNAL_STORAGE
                , Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(new Consumer<Permission>() {
            @Override
            public void accept(Permission permission) throws Exception {
                if (permission.granted) {
                    preventEncrypt = true;
                    isUserChoosingFile = true;
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);

                    final String samsungMyFiles = "com.sec.android.app.myfiles";
                    Intent samsungApp = new Intent("com.sec.android.app.myfiles.PICK_DATA");
                    samsungApp.putExtra("CONTENT_TYPE", "*/*");
                    samsungApp.addCategory(Intent.CATEGORY_DEFAULT);
                    samsungApp.setComponent(new ComponentName(
                            samsungMyFiles,
                            samsungMyFiles
                                    + ".fileselector.SingleSelectorActivity"
                    ));
                    if ((getPackageManager().queryIntentActivities(intent, 0)
                            .isEmpty())
                            && !getPackageManager().queryIntentActivities(

                            samsungApp, 0
                    ).isEmpty()) {
                        startActivityForResult(samsungApp, FILE_INTENT);
                    } else {
                        Intent chooserIntent = Intent.createChooser(
                                intent, getString(R.string.label_select_file));
                        chooserIntent.putExtra(
                                Intent.EXTRA_INITIAL_INTENTS,
                                new Intent[]{samsungApp});

                        startActivityForResult(chooserIntent,
                                FILE_INTENT);
                    }
                } else if (!permission.shouldShowRequestPermissionRationale) {
                    PermissionDialogs.showPermissionDialogDefault(ChatViewActivity.this);
                }
            }
        });

        disposables.add(disposable);

    }

    /**
     * Needs Play services. When GPS is off, the user may open location settings or go on to the
     * picker anyway; the negative button still calls pickLocation.
     */
    public void onLocationClick(View view) {
        if (!SystemUtils.checkPlayServices(this))
            return;

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.gps_is_disabled)
                    .setMessage(R.string.display_location_setting)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            preventEncrypt = true;
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pickLocation();
                        }
                    })
                    .create().show();

            return;
        }
        pickLocation();

    }

    /**
     * Opens the Places picker after fine location is granted. Play services exceptions are only
     * printed, so nothing opens in that case.
     */
    public void pickLocation() {
        anaylyticTracker.trackEvent("ChatviewActivity", "Send location ", null, null);

        Disposable disposable = rxPermissions.requestEachCombined(new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        if (permission.granted) {
                            PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
                            try {
                                startActivityForResult(intentBuilder.build(ChatViewActivity.this), LOCATION_INTENT);
                            } catch (GooglePlayServicesRepairableException e) {
                                e.printStackTrace();
                            } catch (GooglePlayServicesNotAvailableException e) {
                                e.printStackTrace();
                            }
                        } else if (!permission.shouldShowRequestPermissionRationale) {
                            PermissionDialogs.showPermissionDialogDefault(ChatViewActivity.this);
                        }
                    }
                });

        disposables.add(disposable);
    }

    /**
     * Results other than RESULT_OK are ignored. Camera and location are handled first, because
     * they don't rely on data.getData(); every other result needs a data URI.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK)
            return;
        try {
            if (requestCode == CAMERA_INTENT) {
                // The file URI is built from cameraOutputFile, which was restored in onCreate if
                // the activity was recreated during capture.
                Uri uri = Uri.fromFile(cameraOutputFile);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    revokeUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // cameraOutputFile is cleared so a later save does not carry a file that has
                // already been used.
                filePath = cameraOutputFile.getAbsolutePath();
                cameraOutputFile = null;
                showFileTransferConfirmation(uri, filePath, fileType);
                return;
            }

            if (requestCode == LOCATION_INTENT) {
                if (popupWindowOption.isShowing()) {
                    popupWindowOption.dismiss();
                }
                // Builds a PlaceInfo from the picked place and passes it to model.storeProperty,
                // together with a message text formatted with AppConfig.appLabel and
                // AppConfig.upgradeUrl.
                Place lastKnownPlace = PlacePicker.getPlace(this, data);
                Log2.log("Place", "id : " + lastKnownPlace.getId());
                PlaceInfo placeInfo = new PlaceInfo();
                placeInfo.setAddress(lastKnownPlace.getId());
                placeInfo.setTitle(lastKnownPlace.getName().toString());
                if (lastKnownPlace.getPhoneNumber() != null)
                    placeInfo.setPhone(lastKnownPlace.getPhoneNumber().toString());
                placeInfo.setLatitude(lastKnownPlace.getLatLng().latitude);
                placeInfo.setLongitude(lastKnownPlace.getLatLng().longitude);
                String placeMessage = getString(R.string.place_message, AppConfig.appLabel, AppConfig.upgradeUrl);
                model.storeProperty(placeMessage, placeInfo);

                return;
            }

            if (data == null || data.getData() == null)
                return;
            final Uri selectedFile = data.getData();
            // The request code becomes fileType: gallery 0, audio 1, video 2, file 3.
            // showFileTransferConfirmation gets it as the thumbnail type, and type 0 takes the
            // image route.
            if (requestCode == GALLERY_INTENT) {
                fileType = 0;

            } else if (requestCode == AUDIO_INTENT) {
                fileType = 1;
            } else if (requestCode == VIDEO_INTENT) {
                fileType = 2;
            } else if (requestCode == FILE_INTENT) {
                fileType = 3;
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }

            // Same cancellable progress and background path lookup as for keyboard media.
            // Cancelling runs backCommand.
            setDialog(ProgressDialog.show(this, "",
                    getResources().getString(R.string.loading), true, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            backCommand.execute();
                        }
                    }));


            Single.fromCallable((Callable<String>) () -> ZipProvider.get().resolvePath(selectedFile.toString()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<String>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {
                            disposables.add(disposable);
                        }

                        @Override
                        public void onSuccess(String path) {
                            setDialog(null);
                            showFileTransferConfirmation(selectedFile, path, fileType);
                        }

                        @Override
                        public void onError(Throwable e) {

                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The date label above the list can be shown or hidden, and its text set from outside this
     * class.
     */
    public void showDate(boolean show) {
        if (show)
            dateTv.setVisibility(View.VISIBLE);
        else
            dateTv.setVisibility(View.GONE);
    }

    public void setDate(String dateMetaEntry) {
        dateTv.setText(dateMetaEntry);
    }

    /**
     * Unlocking is refused while a picker flow started here is still running.
     */
    @Override
    protected boolean canUnlockFromThisActivity() {
        return !isUserChoosingFile;
    }

    public void setSetContactAndAccountCommand(ParameterizedCommand cmd) {
        setContactAndAccountCommand = cmd;
    }

    /**
     * Offers image actions for a message. Saving first closes the menu and asks for storage
     * permissions, then runs SaveImageTask for the given JID and path.
     */
    public void showImageOption(final Jid jid, final String path) {

        Dialog d = new android.support.v7.app.AlertDialog.Builder(this)
                .setItems(R.array.array_image_option, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == SAVE_IMAGE_OPTION) {
                            setDialog(null);
                            rxPermissions.requestEachCombined(Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    , Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(new Consumer<Permission>() {
                                @Override
                                public void accept(Permission permission) throws Exception {
                                    if (permission.granted) {
                                        new SaveImageTask(ChatViewActivity.this, jid, path).execute();
                                    } else if (!permission.shouldShowRequestPermissionRationale) {
                                        PermissionDialogs.showPermissionDialogDefault(ChatViewActivity.this);
                                    }
                                }
                            });
                        }
                    }
                }).create();

        d.setCanceledOnTouchOutside(true);
        setDialog(d);
    }

    /**
     * A null message hides the composer without showing the footer notice; any other message is
     * shown in its place.
     */
    protected void disableMessageComposer(String message) {
        if (message != null) {
            findViewById(R.id.footer_notification_layout).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.footer_notification_message)).setText(message);
        }

        findViewById(R.id.footer_layout).setVisibility(View.GONE);
    }

    protected void enableMessageComposer() {
        findViewById(R.id.footer_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.footer_notification_layout).setVisibility(View.GONE);
    }

    protected void addPhoneNumberTextInOptionDialog(final Dialog currentView, final Contact2 contact) {
        // Hook for subclasses; nothing to add here
    }

    /**
     * This dialog is shown directly instead of through setDialog.
     */
    public void ShowMessageDialog(String message) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    protected void addPublicKeyInOptionDialog(Dialog currentView) {
        // Hook for subclasses; nothing to add here
    }

    protected void changeOTRState(String state) {
        // Hook for subclasses; nothing to change here
    }

    /**
     * Extra y offset added to the options popup's position in enableOptionView.
     */
    protected int getAdditionalYLocationOfOptionButton() {
        return 0;
    }

    @Override
    public void onAdapterCheckedChangedHandler(int position, boolean checked, CompoundButton button) {
    }

    @Override
    public void onAdapterClickHandler(int position) {
    }

    /**
     * Long press on a text message hands its display text to DisplayNameView.setDisplayName and
     * shows the link-copied toast. Position -1, a locked profile, non-text rows and empty text are
     * ignored.
     */
    @Override
    public void onAdapterLongClickHandler(int position) {
        if (position == -1)
            return;
        anaylyticTracker.trackEvent("ChatViewActivity",
                "Long press to copy text", null, null);

        if (AndroidApplication.isEncrypted())
            return;

        Object view = adapter.getItem(position);
        if (!(view instanceof TextMessageRenderer))
            return;

        ChatItemModel m = ((MessageRenderer) view).getMessage();
        // Burnt messages, and messages whose getDelay() is not -1, show a refusal toast instead.
        if (m.getEntry().isBurnt()) {
            Toast.makeText(this, getString(R.string.message_copy_burnt_message),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (m.getEntry().getDelay() != -1) {
            Toast.makeText(this, getString(R.string.message_copy_burning_message),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        String linkText = m.getDisplayText();
        if (StringUtils.isNullOrEmpty(linkText))
            return;
        try {
            DisplayNameView displayNameView = (DisplayNameView) ServiceContainer.resolve(DisplayNameView.class);
            displayNameView.setDisplayName(linkText);
        } catch (IllegalAccessException | InstantiationException e) {
        }

        Toast.makeText(this, getText(R.string.label_link_copied),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Locking refreshes the view and closes the popups and the banner. The superclass lock step is
     * skipped while a file confirmation or a picker is in progress.
     */
    @Override
    public void encrypt() {
        updateView();
        disableFooter();
        hideNotification();
        if (!this.isFileConfirmationShow && !isUserChoosingFile)
            super.encrypt();
    }

    /**
     * Unlocking refreshes the view and turns the footer buttons back on before the superclass step
     * runs.
     */
    @Override
    public void decrypt() {
        updateView();
        enableFooter();
        super.decrypt();
    }

    /**
     * With a contact it redraws list, header, avatar and subtitle, and passes the status text to
     * changeOTRState for one-to-one chats. Without a contact it refreshes the recipient search and
     * reapplies its filter.
     */
    protected void updateView() {

        if (model.getContact() != null) {
            this.adapter.notifyDataSetChanged();
            changeActionBarTitle();
            changeActionBarSubtitle(model.isRemoteTyping());
            updateContactAvatar();
            if (!(model.getContact() instanceof GroupChat))
                changeOTRState(model.getStatusText());
        } else {
            ContactSearchAdapter adapter = (ContactSearchAdapter) selectContactField.getAdapter();
            adapter.notifyDataSetChanged();
            adapter.reapplyFilter();
        }

    }

    public void showBurnError() {
        setDialog(new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.title_dialog_error)
                .setMessage(getString(R.string.burn_error))
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setDialog(null);
                    }
                })
                .show());
    }

    public void setChatWithParticipantCommand(ParameterizedCommand command) {
        this.chatWithParticipantCommand = command;
    }

    public RxPermissions getRxPermissions() {
        return rxPermissions;
    }

    /**
     * States 0 to 10 cancel through the HTTP upload command, and any other state through the
     * Jingle command. Example: state 5 goes to HTTP and state 12 to Jingle.
     */
    @Override
    public void cancelFile(final FileTransferModel file) {
        if (AndroidApplication.isEncrypted()) {
            routeToOpenScreenLock();
            return;
        }

        ValueProvider vp = new ValueProvider() {
            @Override
            public Object getValue() {
                return file;
            }
        };

        int state = file.getState();
        if (state >= 0 && state <= 10) {
            cancelHttpUploadCommand.run(vp);
        } else {
            cancelJingleFileTransferCommand.run(vp);
        }

    }

    @Override
    public void rejectFile(final FileTransferModel file) {
        if (AndroidApplication.isEncrypted()) {
            routeToOpenScreenLock();
            return;
        }

        ValueProvider vp = new ValueProvider() {
            @Override
            public Object getValue() {
                return file;
            }
        };
        rejectingleFileTransferCommand.run(vp);
    }

    /**
     * Acts only on state 11. rxPermissions.request emits one Boolean for both storage permissions;
     * storage availability and free space are checked before acceptJingleFileTransferCommand runs.
     */
    @Override
    public void acceptFile(final FileTransferModel file) {
        if (file.getState() != 11)
            return;

        if (AndroidApplication.isEncrypted()) {
            routeToOpenScreenLock();
            return;
        }

        Disposable disposable = rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE
                , Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean permission) throws Exception {
                if (permission) {
                    FileSystem zip = ZipProvider.get();
                    if (!zip.isStorageAvailable()) {
                        Toast.makeText(ChatViewActivity.this,
                                R.string.message_storage_is_not_available_right_now,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    FileTransfer ft = file.getContact();
                    File f = zip.getFileFor(ft.fileId);
                    // hasSpaceFor compares the transfer size against the target file location; if
                    // there is not enough, a dialog is shown and nothing is accepted.
                    if (!zip.hasSpaceFor(ft.size, f))
                        ShowMessageDialog(getString(R.string.not_enough_space));
                    else {
                        ValueProvider vp = new ValueProvider() {
                            @Override
                            public Object getValue() {
                                return file;
                            }
                        };
                        acceptJingleFileTransferCommand.run(vp);
                    }

                }
            }
        });

        disposables.add(disposable);


    }

    /**
     * Only files in states 14, 20, 7 or 2 open; any other state does nothing. On API 24 and later
     * the FileProvider URI is remembered so onDestroy can revoke it.
     */
    @Override
    public void open(FileTransferModel file) {
        if (AndroidApplication.isEncrypted()) {
            routeToOpenScreenLock();
            return;
        }

        int state = file.getState();
        if (state == 14 || state == 20 || state == 7 || state == 2) {

            FileSystem zip = ZipProvider.get();
            if (!zip.isStorageWritable()) {
                Toast.makeText(ChatViewActivity.this,
                        R.string.message_storage_is_not_available_right_now,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            FileTransfer fileInfo = file.getContact();
            Uri uri;
            File temp = new File(fileInfo.transferType.toString().substring(7));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), temp);
                exposesUri.add(uri);
            } else
                uri = Uri.fromFile(temp);
            SystemUtils.openFile(this, uri, fileInfo.fileId);
        }
    }

    /**
     * Same storage and space checks as acceptFile, but with per-permission results, so a permanent
     * refusal shows the settings dialog. downloadFileCommand runs when the checks pass.
     */
    @Override
    public void download(final FileTransferModel file) {


        Disposable disposable = rxPermissions.requestEachCombined(Manifest.permission.READ_EXTERNAL_STORAGE
                , Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Consumer<Permission>() {
            @Override
            public void accept(Permission permission) throws Exception {
                if (permission.granted) {
                    FileSystem zip = ZipProvider.get();
                    if (!zip.isStorageAvailable()) {
                        Toast.makeText(ChatViewActivity.this,
                                R.string.message_storage_is_not_available_right_now,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    FileTransfer ft = file.getContact();
                    File f = zip.getFileFor(ft.fileId);
                    if (!zip.hasSpaceFor(ft.size, f))
                        ShowMessageDialog(getString(R.string.not_enough_space));
                    else {
                        ValueProvider vp = new ValueProvider() {
                            @Override
                            public Object getValue() {
                                return file;
                            }
                        };
                        downloadFileCommand.run(vp);
                    }

                } else if (!permission.shouldShowRequestPermissionRationale) {
                    PermissionDialogs.showPermissionDialogDefault(ChatViewActivity.this);
                }
            }
        });

        disposables.add(disposable);

    }

    /**
     * Upload goes to uploadFileCommand at once, with no lock, permission or storage checks here.
     */
    @Override
    public void upload(final FileTransferModel file) {

        ValueProvider vp = new ValueProvider() {
            @Override
            public Object getValue() {
                return file;
            }
        };
        uploadFileCommand.run(vp);

    }

    public void setAcceptJingleFileTransferCommand(ParameterizedCommand cmd) {
        this.acceptJingleFileTransferCommand = cmd;
    }

    public void setRejectingleFileTransferCommand(ParameterizedCommand parameterizedCommand) {
        this.rejectingleFileTransferCommand = parameterizedCommand;
    }

    public void setCancelJingleFileTransferCommand(ParameterizedCommand cmd) {
        this.cancelJingleFileTransferCommand = cmd;
    }

    public void setDownloadFileCommand(ParameterizedCommand cmd) {
        this.downloadFileCommand = cmd;
    }

    public void setUploadFileCommand(ParameterizedCommand cmd) {
        this.uploadFileCommand = cmd;
    }

    public void setCancelHttpUploadCommand(ParameterizedCommand cmd) {
        this.cancelHttpUploadCommand = cmd;
    }

    public void setSendFileWithJingleCommand(ParameterizedCommand cmd) {
        this.sendFileWithJingleCommand = cmd;
    }

    public void setSendFileWithHttpCommand(ParameterizedCommand cmd) {
        this.sendFileWithHttpCommand = cmd;
    }

    public void setSendMediaWithHttpCommand(ParameterizedCommand cmd) {
        this.sendMediaWithHtppCommand = cmd;
    }
}
