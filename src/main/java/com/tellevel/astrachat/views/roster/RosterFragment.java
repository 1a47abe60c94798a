/*
 * Shows the user's contacts in a scrolling list and turns row taps and long presses into
 * host-supplied actions or a per-contact options dialog. The host injects the adapter through
 * setAdapter and each action through a ParameterizedCommand setter, and every command receives a
 * ValueProvider whose getValue returns the chosen Contact. setAdapter and onCreateView may run in
 * either order, because each one wires the adapter and the empty view into whichever of the two
 * already exists. The options dialog and its confirmation dialogs are registered with the host
 * through setDialog, so the host must be a ViewActivityBase, and the avatar and call handlers
 * further cast it to RosterViewActivity.
 */
package com.tellevel.astrachat.views.roster;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellevel.astrachat.views.AdapterEventListener;
import com.tellevel.astrachat.views.ViewActivityBase;

import app.ui.helpers.AvatarDrawables;
import app.ui.helpers.ContactAvatarLoader;
import app.ui.helpers.ImageLoader;
import imaging.AvatarTarget;
import com.melreno.astrachat.AppResources.DrawableIds;
import com.melreno.astrachat.AppResources.Ids;
import com.melreno.astrachat.AppResources.Layouts;
import com.melreno.astrachat.AppResources.StringIds;
import app.services.TempFileProvider;
import app.share.ShareIntents;
import unnamed.AppConfig;
import unnamed.ConnectionManager;
import unnamed.Contact;
import unnamed.ContactsManager;
import unnamed.ParameterizedCommand;
import unnamed.ValueProvider;
import util.StringUtils;

public class RosterFragment extends Fragment implements AdapterEventListener {
    private RecyclerView recyclerView;
    /**
     * Set by setAdapter before or after the view exists, and cleared in onDestroy.
     */
    private RosterAdapter2 adapter;
    private View emptyView;

    /**
     * Supplied by the host through the setters below, and run with a ValueProvider that yields the
     * Contact the action targets.
     */
    private ParameterizedCommand clickHandler;
    private ParameterizedCommand editListener;
    private ParameterizedCommand acceptListener;
    private ParameterizedCommand cancelListener;
    private ParameterizedCommand rejectListener;
    private ParameterizedCommand callListener;
    private ParameterizedCommand deleteListener;
    private ParameterizedCommand blockListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attach lets the fragment manager add the returned view to the
        // container itself.
        View rootView = inflater.inflate(Layouts.contact_list, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(Ids.contact_recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        // The list's own bounds don't depend on its contents, so item changes need no full
        // relayout.
        recyclerView.setHasFixedSize(true);
        // The adapter may still be null here; setAdapter attaches it later in that case.
        recyclerView.setAdapter(adapter);
        emptyView = rootView.findViewById(Ids.empty_view);
        if (adapter != null) {
            adapter.setEmptyView(emptyView);
        }
        // Keeps the soft keyboard hidden for the whole activity window while the roster is
        // showing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is detached from the RecyclerView before the reference is dropped. Only the
        // edit, click and call commands are cleared here; the other commands stay referenced.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        adapter = null;
        editListener = null;
        clickHandler = null;
        callListener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Checkbox changes from list rows are deliberately ignored.
     */
    @Override
    public void onAdapterCheckedChangedHandler(int pos, boolean isChecked, final CompoundButton checkBox) {
    }

    @Override
    public void onAdapterClickHandler(int pos) {
        // Position -1 is treated as no row and ignored.
        if (pos == -1) {
            return;
        }
        final Object value = adapter.getItem(pos);
        // The cast assumes every item is a Contact, whereas the long-press path checks with
        // instanceof first.
        Contact c = (Contact) value;
        if (c.isPending()) {
            return;
        }
        // For example, an online contact that is not the owner, with notifyEnabled false, opens
        // the options dialog instead of running the click command. An offline contact, the owner,
        // or any contact while notifyEnabled is true goes to clickHandler.
        if (!c.isOffline() && !AppConfig.notifyEnabled && !c.isOwner()) {
            showOptionsDialog(pos);
            return;
        }
        ValueProvider param = new ValueProvider() {
            @Override
            public Object getValue() {
                return value;
            }
        };
        // The command decides whether it applies; if canRun returns false, the tap does nothing.
        if (clickHandler.canRun(param)) {
            clickHandler.run(param);
        }
    }

    public void setEditListener(ParameterizedCommand editListener) {
        this.editListener = editListener;
    }

    public void setClickHandler(ParameterizedCommand clickHandler) {
        this.clickHandler = clickHandler;
    }

    public void setCallListener(ParameterizedCommand callListener) {
        this.callListener = callListener;
    }

    public void setDeleteListener(ParameterizedCommand deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setBlockListener(ParameterizedCommand blockListener) {
        this.blockListener = blockListener;
    }

    public void setAcceptListener(ParameterizedCommand acceptListener) {
        this.acceptListener = acceptListener;
    }

    public void setCancelListener(ParameterizedCommand cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setRejectListener(ParameterizedCommand rejectListener) {
        this.rejectListener = rejectListener;
    }

    @Override
    public void onAdapterLongClickHandler(int pos) {
        if (pos == -1) {
            return;
        }
        Object sc = adapter.getItem(pos);
        // Only Contact items open the dialog; long presses on other item types are ignored.
        if (sc instanceof Contact) {
            showOptionsDialog(pos);
        }
    }

    private void showOptionsDialog(int pos) {
        if (pos == -1) {
            return;
        }
        Object sc = adapter.getItem(pos);
        final Contact contact = (Contact) sc;
        // The manager for the contact's account later supplies the connection used for the avatar
        // and the resolved contact that holds the status message.
        ContactsManager mgr = ConnectionManager.getSettings(contact.getAccount());
        if (contact.isPending()) {
            return;
        }
        // A plain Dialog with a custom layout and no title bar, dismissed by a touch outside it.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(Layouts.roster_option_dialog);
        dialog.setCanceledOnTouchOutside(true);
        ImageView buddyIcon = (ImageView) dialog.findViewById(Ids.avatar);
        TextView nameText = (TextView) dialog.findViewById(Ids.nickname);
        TextView jidText = (TextView) dialog.findViewById(Ids.phone);
        TextView statusText = (TextView) dialog.findViewById(Ids.personal_message);
        // SRC_IN keeps the background's shape and alpha but replaces its colour with the accent
        // colour.
        statusText.getBackground().setColorFilter(AvatarDrawables.getAccentColor(getActivity()), PorterDuff.Mode.SRC_IN);
        LinearLayout editContactLayout = (LinearLayout) dialog.findViewById(Ids.option_edit);
        LinearLayout blockContactLayout = (LinearLayout) dialog.findViewById(Ids.option_block);
        LinearLayout unblockContactLayout = (LinearLayout) dialog.findViewById(Ids.option_unblock);
        LinearLayout deleteContactLayout = (LinearLayout) dialog.findViewById(Ids.option_delete);
        LinearLayout callContactLayout = (LinearLayout) dialog.findViewById(Ids.option_call);
        LinearLayout acceptRequestLayout = (LinearLayout) dialog.findViewById(Ids.option_accept_subscription);
        LinearLayout cancelRequestLayout = (LinearLayout) dialog.findViewById(Ids.option_cancel_subscription);
        LinearLayout rejectRequestLayout = (LinearLayout) dialog.findViewById(Ids.option_reject_subscription);

        nameText.setText(contact.getDisplayName());

        // The subscription options start hidden, and only the final branch below can reveal them.
        acceptRequestLayout.setVisibility(View.GONE);
        cancelRequestLayout.setVisibility(View.GONE);
        rejectRequestLayout.setVisibility(View.GONE);
        // Exactly one of four branches sets which options stay visible. For the owner, only the
        // avatar, name and status remain.
        if (contact.isOwner()) {
            editContactLayout.setVisibility(View.GONE);
            blockContactLayout.setVisibility(View.GONE);
            unblockContactLayout.setVisibility(View.GONE);
            deleteContactLayout.setVisibility(View.GONE);
            callContactLayout.setVisibility(View.GONE);
            jidText.setVisibility(View.GONE);
        }
        else if (contact.isSelected()) {
            editContactLayout.setVisibility(View.GONE);
            blockContactLayout.setVisibility(View.GONE);
            callContactLayout.setVisibility(View.GONE);
            Drawable d = getActivity().getResources().getDrawable(DrawableIds.blocked);
            nameText.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        }
        else if (contact.isOffline() || AppConfig.notifyEnabled) {
            unblockContactLayout.setVisibility(View.GONE);
        }
        else {
            editContactLayout.setVisibility(View.GONE);
            blockContactLayout.setVisibility(View.GONE);
            unblockContactLayout.setVisibility(View.GONE);
            deleteContactLayout.setVisibility(View.GONE);
            callContactLayout.setVisibility(View.GONE);
            if (contact.isAvailable2()) { // show cancel subscription request option
                cancelRequestLayout.setVisibility(View.VISIBLE);
            }
            else if (contact.isAway()) { // show accept and reject options
                acceptRequestLayout.setVisibility(View.VISIBLE);
                rejectRequestLayout.setVisibility(View.VISIBLE);
            }
        }
        // The jid text is filled even when the owner branch has hidden it.
        jidText.setText(contact.getJid().toString());
        ContactAvatarLoader.loadAvatar(new AvatarTarget(buddyIcon), contact, getActivity(), mgr.getConnection());
        // The status comes from the contact resolved through the account manager rather than from
        // the list item. An empty message hides the field so that no blank box appears.
        String statusMessage = mgr.resolveContact(contact.getJid()).getStatusMessage();
        if (!StringUtils.isEmpty(statusMessage)) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(statusMessage);
        }
        else {
            statusText.setVisibility(View.GONE);
        }
        buddyIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((RosterViewActivity)getActivity()).preventEncrypt = true;

                // The host's preventEncrypt flag is set before the app leaves for the image
                // viewer. The avatar is loaded at 600 by 600 and passed to that viewer as PNG
                // bytes.
                Bitmap bitmap = ImageLoader.loadAvatar(getActivity(), contact.getJid(), contact.getAccount(), 600, 600, false);
                Intent intent = ShareIntents.createFullScreenImageIntent(getActivity(), null, ImageLoader.bitmapToPng(bitmap), Long.MAX_VALUE, true);
                // If no intent could be built, the tap on the avatar does nothing.
                if (intent != null) {
                    startActivity(intent);
                }
            }
        });
        // One provider is shared by all option handlers, and each returns the contact captured
        // when the dialog was built.
        final ValueProvider paramProvider = new ValueProvider() {
            @Override
            public Object getValue() {
                return contact;
            }
        };
        editContactLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit runs at once and leaves the options dialog registered with the host.
                editListener.run(paramProvider);
            }
        });
        // Block first asks for confirmation. The warning dialog replaces the options dialog as the
        // host's current dialog. OK records the event, runs blockListener and clears the host's
        // dialog, while Cancel only clears it.
        blockContactLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewActivityBase)getActivity()).setDialog((
                        new AlertDialog.Builder(getActivity())).setTitle(StringIds.message_warning).setMessage(String.format(
                        getString(StringIds.message_warning_block_contact), contact.getDisplayName())).setPositiveButton(StringIds.button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface iface, int which) {
                                TempFileProvider.get().trackEvent(
                                        "RosterFragment",
                                        "Block contact", null, null);
                                blockListener.run(paramProvider);
                                ((ViewActivityBase)getActivity()).setDialog(null);
                            }
                        }).setNegativeButton(StringIds.button_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface iface, int which) {
                                ((ViewActivityBase)getActivity()).setDialog(null);
                            }
                        }).show());
            }
        });
        // Delete follows the same confirm pattern as block, but here getString inserts the display
        // name into the warning text itself.
        deleteContactLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewActivityBase)getActivity()).setDialog((
                        new AlertDialog.Builder(getActivity())).setTitle(StringIds.message_warning).setMessage(getString(StringIds.
                        message_warning_delete_contact, contact.getDisplayName())).setPositiveButton(StringIds.button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface iface, int which) {
                                TempFileProvider.get().trackEvent(
                                        "RosterFragment",
                                        "Delete contact", null, null);
                                deleteListener.run(paramProvider);
                                ((ViewActivityBase)getActivity()).setDialog(null);
                            }
                        }).setNegativeButton(StringIds.button_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface iface, int which) {
                                ((ViewActivityBase)getActivity()).setDialog(null);
                            }
                        }).show());
            }
        });
        // Unblock runs the same blockListener as block, without asking for confirmation, and then
        // clears the host's dialog.
        unblockContactLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TempFileProvider.get().trackEvent("RosterFragment",
                        "Unblock contact", null, null);
                blockListener.run(paramProvider);
                ((ViewActivityBase)getActivity()).setDialog(null);
            }
        });
        ((ViewActivityBase)getActivity()).setDialog(dialog);

        callContactLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // When the call command can't run for this contact, the host shows its VoIP error
                // instead.
                if (callListener.canRun(paramProvider))
                callListener.run(paramProvider);
                else ((RosterViewActivity)getActivity()).showVoipError(contact);
            }
        });
        // Accept, cancel and reject each run their command and then clear the host's dialog.
        acceptRequestLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptListener.run(paramProvider);
                ((ViewActivityBase)getActivity()).setDialog(null);

            }
        });

        cancelRequestLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelListener.run(paramProvider);
                ((ViewActivityBase)getActivity()).setDialog(null);
            }
        });

        rejectRequestLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                rejectListener.run(paramProvider);
                ((ViewActivityBase)getActivity()).setDialog(null);
            }
        });
    }

    /**
     * May be called from any thread, since the change is posted to the UI thread. The activity
     * must still be attached when this is called.
     */
    public void setNotificationVisible(final boolean visible) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view may have been destroyed by the time the posted runnable runs.
                if (getView() == null) {
                    return;
                }
                // The notification view is optional in the layout, and a layout without it makes
                // this method do nothing.
                View notificationView = getView().findViewById(Ids.notification);
                if (notificationView == null) {
                    return;
                }
                if (visible) {
                    notificationView.setVisibility(View.VISIBLE);
                }
                else {
                    notificationView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Makes this fragment the adapter's event receiver and then attaches the adapter to whatever
     * view parts already exist. This mirrors onCreateView, so either call order ends with the same
     * wiring.
     */
    public void setAdapter(RosterAdapter2 adapter) {
        this.adapter = adapter;
        this.adapter.setParentView(this);
        if (emptyView != null) {
            this.adapter.setEmptyView(emptyView);
        }
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
    }
}
