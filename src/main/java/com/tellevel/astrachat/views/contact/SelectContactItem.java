/*
 * Binds one row of a checkable contact picker. It tags the holder with the item's id, loads the
 * avatar and shows the name. When the app reports encryption, a derived string replaces the name.
 * It also hides the personal message and sets the checkbox from a set of checked contacts shared
 * with the caller.
 */
package com.tellevel.astrachat.views.contact;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import imaging.AvatarTarget;

import com.tellevel.astrachat.views.ActivityProvider;
import com.tellevel.astrachat.views.HashUtil;
import com.tellevel.astrachat.views.phonebook.InvitePhonebookAdapter;
import com.tellevel.astrachat.views.roster.ContactRosterItem;
import com.tellevel.mangga.AndroidApplication;

import app.ui.helpers.ContactAvatarLoader;

import java.util.LinkedHashSet;

import unnamed.ChatSessionService;
import unnamed.Contact2;
import unnamed.ImageStore;

public class SelectContactItem extends ContactRosterItem {
    /**
     * Shared by reference with the constructor's caller. This class only reads it, through
     * contains.
     */
    private LinkedHashSet<Contact2> checkedContacts;

    public SelectContactItem(ActivityProvider provider, int stableId, Contact2 data, ChatSessionService[] sessionManager, LinkedHashSet<Contact2> checkedContacts) {
        super(provider, stableId, data, sessionManager);
        this.checkedContacts = checkedContacts;
    }

    @Override
    public void bindView(final RecyclerView.ViewHolder holder) {
        InvitePhonebookAdapter.ContactViewHolder contactHolder = (InvitePhonebookAdapter.ContactViewHolder) holder;

        ImageStore chatSession = getContactInfo(findAccount(data.getAccount()));
        Activity activity = provider.getActivity();

        // remember which item this holder is bound to
        synchronized (contactHolder) {
            contactHolder.itemId = stableId;
        }
        ContactAvatarLoader.loadAvatar(
                new AvatarTarget(contactHolder, stableId), data, activity, chatSession);

        // When encrypted, the shown name is derived by HashUtil from the display name, keyed with
        // the account username followed by the contact JID.
        if (AndroidApplication.isEncrypted()) {
            contactHolder.nameView.setText(HashUtil.derivePassword(data.getDisplayName(), null, data.getAccount().getUsername() + data.getJid().toString()));
        } else {
            contactHolder.nameView.setText(data.getDisplayName());
        }

        contactHolder.personalMessage.setVisibility(View.GONE);

        // The listener is detached before setChecked, so restoring the saved state on a recycled
        // holder does not fire the holder's own listener. It is reattached afterwards.
        contactHolder.checkBox.setOnCheckedChangeListener(null);
        contactHolder.checkBox.setChecked(checkedContacts.contains(data));
        contactHolder.checkBox.setOnCheckedChangeListener(contactHolder);
    }

    private ImageStore getContactInfo(ChatSessionService chatSession) {
        // A missing session yields a null image store, and that null is passed on to the avatar
        // loader.
        return chatSession != null ? chatSession.getConnection() : null;
    }
}
