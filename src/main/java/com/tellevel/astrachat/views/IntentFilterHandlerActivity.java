/*
 * Activity that receives content shared from other apps, turns it into a TaggedValue and hands it
 * to the contact-picker route in the last used activity class. Storage permission is requested
 * first, and only a grant leads to processShareImage reading the intent. Images become tag 0 with
 * an ordered map from content URI string to file path, text becomes tag 2 with a list of strings,
 * and unsupported or unresolvable input closes the screen, mostly with a toast. Each path through
 * processShareImage ends by finishing the activity.
 */
package com.tellevel.astrachat.views;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.tellevel.mangga.MainActivity;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.services.ZipProvider;
import io.reactivex.functions.Consumer;
import app.ui.helpers.PermissionDialogs;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;
import com.melreno.astrachat.AppResources;
import unnamed.Account2;
import unnamed.AppConfig;
import unnamed.Log2;
import unnamed.RequestState;
import unnamed.RouteIds;
import unnamed.Routes;
import unnamed.TaggedValue;
import util.ArgsBundle;
import util.StringUtils;

public class IntentFilterHandlerActivity extends Activity {
    private TaggedValue intentFilter;
    /**
     * Holds the permission subscription so onDestroy can dispose it if the activity goes away
     * before the result.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Disposable disposable = new RxPermissions(this).requestEachCombined(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Permission>() {
            @Override
            public void accept(Permission permission) throws Exception {
                if (permission.granted) {
                    processShareImage();
                } else if (permission.shouldShowRequestPermissionRationale) {
                    finish();
                } else {
                    // Denied permanently: show the permission dialog, which closes this screen
                    // only through its granted callback.
                    PermissionDialogs.showPermissionDialog(IntentFilterHandlerActivity.this, new PermissionDialogs.PermissionGrantListener() {
                        @Override
                        public void onGranted() {
                            finish();
                        }
                    });
                }
            }
        });
        disposables.add(disposable);
    }

    public void processShareImage() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // A single share accepts any image type except GIF, judged by the intent's MIME type.
            if (type.contains("image/") && !type.contains("image/gif")) {
                // The single stream URI goes through the same per-URI loop as a multiple share.
                Uri[] uris = new Uri[]{
                        (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)
                };
                LinkedHashMap files = new LinkedHashMap();
                Uri[] tmp = uris;
                int len = uris.length;
                for (int i = 0; i < len; i++) {
                    Uri uri = tmp[i];
                    // A URI that ZipProvider cannot map to a file path aborts the whole share; a
                    // file whose extension does not map to an image MIME type is skipped silently,
                    // so the map can end up empty.
                    String filePath = ZipProvider.get().getPath(uri);
                    if (!StringUtils.isEmpty(filePath)) {
                        File file = new File(filePath);
                        String pth = file.getPath();
                        pth = ZipProvider.get().getFileName(pth);
                        String fileMime = ZipProvider.get().getExtension(pth);
                        fileMime = ZipProvider.get().getMimeType(fileMime);
                        if (fileMime.contains("image/")) {
                            // LinkedHashMap keeps the shared order; a repeated URI keeps one
                            // entry.
                            files.put(uri.toString(),filePath);
                        }
                    } else {
                        Toast.makeText(this, AppResources.StringIds.message_cannot_select_this_file, Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                }
                // Tag 0 marks image content, labeled with the image body string.
                intentFilter = new TaggedValue(0, files);
                intentFilter.setLabel(getString(AppResources.StringIds.image_body));
            } else {
                if (type.contains("text/")) {
                    // EXTRA_TEXT is read as a single string and wrapped in a one-element list;
                    // missing text is reported as unsupported.
                    ArrayList<String> sharem_text = intent.getStringExtra(Intent.EXTRA_TEXT) == null ? null : new ArrayList<String>(java.util.Arrays.asList(intent.getStringExtra(Intent.EXTRA_TEXT)));
                    if (sharem_text == null) {
                        Toast.makeText(this, AppResources.StringIds.message_unable_to_share_we_are_not_support_share_this_item, Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    } else {
                        intentFilter = new TaggedValue(2, sharem_text);
                    }
                } else {
                    Toast.makeText(this, AppResources.StringIds.message_unable_to_share_we_are_not_support_share_this_item, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // Unlike the single case, the intent type is not checked for GIF here; per-file
            // filtering relies on the file extension alone.
            if (type.contains("image/") || type.contains("*/*")) {
                Log2.log("xmpp", "share image mimetype");
                ArrayList listUri = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                // More than 15 URIs are refused outright rather than trimmed.
                if (listUri.size() > 15) {
                    Toast.makeText(this, AppResources.StringIds.message_cannot_share_more_than_15_images, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                LinkedHashMap files = new LinkedHashMap();
                for (Object uri : listUri) {
                    String filePath = ZipProvider.get().getPath((Uri) uri);
                    if (!StringUtils.isEmpty(filePath)) {
                        File file = new File(filePath);
                        String pth = file.getPath();
                        pth = ZipProvider.get().getFileName(pth);
                        String fileMime = ZipProvider.get().getExtension(pth);
                        fileMime = ZipProvider.get().getMimeType(fileMime);
                        if (fileMime.contains("image/")) {
                            Log2.log("xmpp", "put uri : " + ((Uri) uri).toString() + "and path:" + filePath);
                            files.put(((Uri) uri).toString(),filePath);
                        }
                    } else {
                        Toast.makeText(this, AppResources.StringIds.message_cannot_select_this_file, Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                }
                intentFilter = new TaggedValue(0, files);
                intentFilter.setLabel(getString(AppResources.StringIds.image_body));
            } else {
                if (type.contains("text/")) {
                    // Multiple text is read as a string list; the list is read again when building
                    // the value.
                    ArrayList<String> sharem_text = intent.getStringArrayListExtra(Intent.EXTRA_TEXT);
                    if (sharem_text == null) {
                        Toast.makeText(this, AppResources.StringIds.message_unable_to_share_we_are_not_support_share_this_item, Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    } else {
                        intentFilter = new TaggedValue(2, intent.getStringArrayListExtra(Intent.EXTRA_TEXT));
                    }
                } else {
                    // Other types close without a toast.
                    finish();
                    return;
                }
            }
        }
        // Also reached for actions other than SEND and SEND_MULTIPLE, in which case intentFilter
        // is still null.
        Intent i = new Intent(getApplicationContext(), AppConfig.lastActivityClass);
        // CLEAR_TASK only takes effect together with NEW_TASK, so the target starts in a fresh
        // task with earlier activities cleared.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        List<Account2> accounts = AppConfig.getInstance().getAccounts();
        ArgsBundle args = new ArgsBundle();
        args.put("file", intentFilter);
        // The picker gets the shared value, a one-contact limit and every configured account.
        args.put("max contacts", 1);
        args.put("account", accounts.toArray(new Account2[accounts.size()]));
        // The URI returned for the contact-picker route request becomes the intent's data.
        Uri uri = MainActivity.registerRoute(new RequestState(Routes.routeContact, RouteIds.contactPickerRoute, args), false);
        i.setData(uri);
        startActivity(i);
        // A fade replaces the default transition as this screen hands over and closes.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Disposing first stops a permission result from arriving after destruction.
        disposables.dispose();
        super.onDestroy();
    }
}
