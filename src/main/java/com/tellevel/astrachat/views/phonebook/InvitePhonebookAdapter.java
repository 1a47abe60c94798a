/*
 * Loads phonebook contacts into a filterable RecyclerView list for the invite screen. loadContacts
 * shows progress and reads contacts on a low-priority background thread. It cleans each mobile
 * number with applyQuery and adds one ContactItem per usable number, then refreshes the list and
 * hides progress on the UI thread. Every item shares this adapter's avatar cache and the
 * selected-number set passed in by the activity, and the view holders report checkbox changes back
 * to the parent view.
 */
package com.tellevel.astrachat.views.phonebook;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.support.v4.util.LruCache;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.contacts.Contact;
import app.contacts.ContactsCallback;
import com.melreno.astrachat.AppResources.Ids;
import com.melreno.astrachat.AppResources.Layouts;
import util.StringUtils;

import app.ui.helpers.AvatarDrawables;

import com.tellevel.astrachat.views.ActivityProvider;
import com.tellevel.astrachat.views.AdapterEventListener;
import com.tellevel.astrachat.views.RoundedImageView;
import com.tellevel.astrachat.views.roster.RosterAdapter;
import com.tellevel.astrachat.views.roster.RosterAdapter2;
import com.tellevel.astrachat.views.roster.RosterItem;

import java.util.LinkedHashSet;

import unnamed.AppConfig;
import unnamed.Account2;
import unnamed.ServiceContainer;

public class InvitePhonebookAdapter extends RosterAdapter<Contact> implements ActivityProvider {

    private InvitePhonebookActivity.ProgressCallback progressCallback;
    private LruCache<Long, Object> avatarCache;
    private int mode;
    private LinkedHashSet<String> selectedNumbers;

    public InvitePhonebookAdapter(Activity act, int mode, AdapterEventListener parentView, InvitePhonebookActivity.ProgressCallback progressCallback, LinkedHashSet<String> selectedNumbers) {
        super(act);
        this.parentView = parentView;
        // Holds at most 50 entries, keyed by item id; ContactItem stores loaded bitmaps or
        // next-load times here.
        avatarCache = new LruCache<Long, Object>(50);
        this.mode = mode;
        this.progressCallback = progressCallback;
        this.selectedNumbers = selectedNumbers;
    }

    void loadContacts() {
        progressCallback.showProgress();

        // The phone code of the first roster conversation of type 1 is passed to the contacts
        // service before reading.
        Account2 account = (Account2) AppConfig.getInstance()
                .getRoster()
                .getConversationsByType(1).get(0);
        final int phoneCountry = account.getPhoneCode();

        try {
            final ContactsCallback contacts = (ContactsCallback) ServiceContainer.resolve(ContactsCallback.class);
            contacts.onProgress(phoneCountry);
            // Items are added from the worker thread with notify set; the final refresh and
            // hideProgress run on the UI thread once every contact has been processed.
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    for (Contact c : contacts.getContacts()) {
                        // A contact with several numbers becomes several rows, each a new Contact
                        // holding just that number; blank or rejected numbers are skipped.
                        for (String number : c.mobileNumbers) {
                            number = applyQuery(number);
                            if (StringUtils.isBlank(number)) continue;
                            Contact contact = new Contact(c.uid, c.firstName, c.lastName, new String[]{number});
                            doAddItem(contact, true);
                        }
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                            progressCallback.hideProgress();
                        }
                    });
                }
            });
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();

        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    // Strips separators from a phone number; returns null if fewer than 9 characters remain
    private String applyQuery(String number) {
        if (number == null || number.length() == 0) return null;
        int index = 0;
        StringBuilder sb = new StringBuilder();
        // Only the first character may be a '+'; a '+' anywhere later ends the number.
        char c = number.charAt(index);
        if (c == '+') {
            index++;
            sb.append('+');
        }
        // Reading stops at the first character that is neither a separator nor a digit, so
        // "12345678 ext 9" keeps only "12345678".
        for (int length = number.length(); index < length; ++index) {
            c = number.charAt(index);
            if (isSeparator(c)) {
                continue;
            }
            if (Character.isDigit(c)) {
                sb.append(c);
            } else {
                break;
            }
        }
        // "+1 (555) 123-4567" becomes "+15551234567", 12 characters, and is kept; "555-1234"
        // becomes "5551234", 7 characters, and is dropped. The '+' counts toward the minimum.
        if (sb.length() < 9) return null;
        return sb.toString();
    }

    @Override
    protected String[] getSearchTerms(int index) {
        // Search matches the full name with the first name first, or the single non-blank part.
        ContactItem item = (ContactItem) getItemAt(index);
        Contact contact = item.getData();
        String name = StringUtils.isBlank(contact.firstName) ? contact.lastName :
                StringUtils.isBlank(contact.lastName) ? contact.firstName : contact.firstName + " " + contact.lastName;
        return new String[]{name};
    }

    @Override
    protected void doAddItem(Contact contact, boolean notify) {
        // Items are always appended after the last one.
        ContactItem item = new ContactItem(InvitePhonebookAdapter.this, 1, contact, avatarCache, selectedNumbers);
        insertItem(getItemCount(), item, notify);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding uses the visible, filtered position, not the index in the full list.
        ContactItem item = (ContactItem) getVisibleItemAt(position);
        item.bindView(holder);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    protected void onItemRemoved(RosterItem<?> rosterItem) {

    }

    @Override
    protected void onItemsCleared() {

    }

    /**
     * The tint list gives both checkbox states the accent colour.
     */
    public static class ContactViewHolder extends RosterAdapter2.ContactViewHolder implements CompoundButton.OnCheckedChangeListener {
        public AppCompatCheckBox checkBox;

        public ContactViewHolder(View itemView, AdapterEventListener clickHandler) {
            super(itemView, clickHandler);

            this.nameView = (TextView) itemView.findViewById(Ids.nickname);
            this.image = (RoundedImageView) itemView.findViewById(Ids.avatar);
            this.presence = (TextView) itemView.findViewById(Ids.presence);
            this.checkBox = (AppCompatCheckBox) itemView.findViewById(Ids.checkbox);

            int[][] states = new int[][] {
                    new int[] { -android.R.attr.state_checked }, // unchecked
                    new int[] {  android.R.attr.state_checked }  // checked
            };

            int[] colors = new int[] {
                    AvatarDrawables.getAccentColor(itemView.getContext()), //unchecked
                    AvatarDrawables.getAccentColor(itemView.getContext()), //checked
            };

            ColorStateList myList = new ColorStateList(states, colors);
            CompoundButtonCompat.setButtonTintList(checkBox, myList);
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // The position can be -1 once the holder is detached; the activity's handler filters
            // that out.
            int position = getAdapterPosition();
            clickHandler.onAdapterCheckedChangedHandler(position, b, compoundButton);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only a RecyclerView parent is supported; anything else throws IllegalArgumentException.
        if (parent instanceof RecyclerView) {
            int layoutId = Layouts.select_contact_list_entries;
            View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            v.setFocusable(true);
            return new ContactViewHolder(v, parentView);
        }
        throw new IllegalArgumentException("OnCreateViewHolder method, class:" + this.getClass().getSimpleName());
    }

    private boolean isSeparator(char c) {
        return (c == '(' || c == ')' || c == '-' || c == ' ' || c == ',' || c == '.');
    }
}
