/*
 * Adapts a roster list into a contact picker. Each row is a SelectContactItem, and all rows share
 * one set of checked contacts. Each row's view is inflated from the select-contact layout into an
 * InvitePhonebookAdapter.ContactViewHolder.
 */
package com.tellevel.astrachat.views.contact;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.groupchat.GroupChat;

import com.tellevel.astrachat.views.phonebook.InvitePhonebookAdapter;
import com.tellevel.astrachat.views.roster.ContactRosterItem;
import com.tellevel.astrachat.views.roster.RosterAdapter3;

import java.util.LinkedHashSet;

import com.melreno.astrachat.AppResources;

import unnamed.GroupChatRepository;
import unnamed.Contact2;

public class SelectContactListAdapter extends RosterAdapter3 {
    private LinkedHashSet<Contact2> checkedContacts;

    /**
     * Routes roster item creation through createContactItem, so each entry becomes a
     * SelectContactItem.
     */
    protected ContactRosterItem createRosterItem(int position, GroupChat chat) {
        return createContactItem(position, chat);
    }

    SelectContactListAdapter(Activity context, GroupChatRepository[] rServices, LinkedHashSet<Contact2> checkedContacts) {
        super(context, rServices);
        this.checkedContacts = checkedContacts;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only view type 0 inside a RecyclerView is supported. Any other combination throws
        // IllegalArgumentException naming this class.
        if (parent instanceof RecyclerView && viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(AppResources.Layouts.select_contact_list_entries, parent, false);
            view.setFocusable(true);
            return new InvitePhonebookAdapter.ContactViewHolder(view, parentView);
        } else {
            throw new IllegalArgumentException("onCreateViewHolder method, Class: " + getClass().getSimpleName());
        }
    }

    protected SelectContactItem createContactItem(int position, GroupChat chat) {
        // The adapter position is passed as the item's stable id, and no session array is
        // supplied.
        return new SelectContactItem(this, position, chat, null, checkedContacts);
    }
}
