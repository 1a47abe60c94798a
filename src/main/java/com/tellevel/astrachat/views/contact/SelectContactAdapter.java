/*
 * Roster adapter for picking contacts. It filters which contacts become rows, builds rows as
 * SelectContactItem objects tied to a shared selected-contacts set, and orders rows by display
 * name. Rows are inflated from the select-contact layout and use the phonebook adapter's view
 * holder.
 */
package com.tellevel.astrachat.views.contact;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melreno.astrachat.AppResources;

import com.tellevel.astrachat.views.ActivityProvider;
import com.tellevel.astrachat.views.phonebook.InvitePhonebookAdapter;
import com.tellevel.astrachat.views.roster.RosterAdapter2;
import com.tellevel.astrachat.views.roster.ContactRosterItem;

import java.util.LinkedHashSet;
import java.util.LinkedList;

import sasl.Jid;

import unnamed.ChatSessionService;
import unnamed.Contact;
import unnamed.Contact2;

public class SelectContactAdapter extends RosterAdapter2 implements ActivityProvider{
    private LinkedList<Contact2> contactList;
    private LinkedHashSet<Contact2> selectedContacts;

    /**
     * Leaves selectedContacts null; only the public constructor fills it, so items built through
     * createItem depend on that path.
     */
    private SelectContactAdapter(Activity activity, ChatSessionService[] connectionServices, String[] accounts, LinkedList<Contact2> contactsForRosterItems) {
        super(activity, connectionServices, accounts);
        this.contactList = contactsForRosterItems;
    }

    public SelectContactAdapter(Activity activity, ChatSessionService[] connectionServices, String[] accounts, LinkedList<Contact2> contactsForRosterItems, LinkedHashSet<Contact2> selectedContacts) {
        this(activity, connectionServices, accounts, contactsForRosterItems);
        this.selectedContacts = selectedContacts;
    }

    @Override
    protected void addContactItem(Contact contact, boolean updateName) {
        // The own-account check compares the bare JID with the account username. For example,
        // username "alice" and bare JID "alice@host" match through the startsWith test, so that
        // contact is skipped.
        String bareJid = String.valueOf(contact.getJid().toBareJid());
        String username = contact.getAccount().getUsername();
        if(bareJid.equals(username) || bareJid.startsWith(username + "@")){
            return;
        }
        if(contact.isOwner()){
            return;
        }
        if(contact.isSelected()) {
            return;
        }
        // Skip contacts already listed under the same bare JID
        for(Contact2 entry : contactList){
            // Entries with a null or null-JID value never count as duplicates. A contact is
            // dropped only when some listed entry has the same bare JID.
            if(entry.getJid() != null &&
                    !entry.getJid().equals(Jid.nullJid()) &&
                    entry.getJid().toBareJid().equals(contact.getJid().toBareJid())){
                return;
            }
        }
        super.addContactItem(contact, updateName);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only view type 0 inside a RecyclerView is supported; any other combination throws.
        if(parent instanceof RecyclerView && viewType == 0) {
            int layoutId = AppResources.Layouts.select_contact_list_entries;
            View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            v.setFocusable(true);
            // Holders get parentView, which SelectContactFragment sets to itself, so row events
            // reach that fragment.
            return new InvitePhonebookAdapter.ContactViewHolder(v, parentView);
        } else {
            throw new IllegalArgumentException("onCreateViewHolder method, Class: " +  RosterAdapter2.class.getSimpleName());
        }
    }

    @Override
    protected ContactRosterItem createItem(int type, Contact contact) {
        // Each item receives the same selected-contacts set that was passed to the constructor.
        return new SelectContactItem(this, type, contact, this.accounts, this.selectedContacts);
    }

    @Override
    protected int compareItems(Object a, Object b) {
        // Only the first argument is type-checked; a non-Contact second argument fails at its
        // cast. Ordering ignores case, so "alice" sorts before "Bob".
        if(!(a instanceof Contact)) {
            throw new IllegalArgumentException(this.getClass().getName() + ".compare");
        } else {
            Contact ca = (Contact)a;
            Contact cb = (Contact)b;
            return ca.getDisplayName().compareToIgnoreCase(cb.getDisplayName());
        }
    }
}
