package app.phonebook;

import app.contacts.Contact;
import app.contacts.ContactUidComparator;
import app.contacts.ContactsCallback;
import app.contacts2.ContactReader;

import android.content.Context;

import util.StringUtils;

import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

public class PhoneBookManager implements ContactsCallback {

    private final Context context;
    private int countryCode;

    public PhoneBookManager(Context context) {
        this.context = context;
    }

    @Override
    public void onProgress(int countryCode) {
        if (countryCode < 1) {
            throw new IllegalArgumentException("AndroidPhoneBookManager - countryCode " + countryCode + " out of range");
        }
        this.countryCode = countryCode;
    }

    @Override
    public SortedSet<Contact> getContacts() {
        final SortedSet<Contact> contacts = new TreeSet<>(new ContactUidComparator());

        ContactReader.readContacts(context, new ContactReader.ContactListener() {
            @Override
            public void onContact(String uid, String givenName, String familyName, Vector<String> numbers) {
                if (StringUtils.isEmpty(uid))
                    return;

                String givenLabel = givenName == null ? "" : givenName.trim();
                String familyLabel = familyName == null ? "" : familyName.trim();

                if (givenLabel.length() == 0 && familyLabel.length() == 0) {
                    return;
                }
                if(numbers.size() == 0) {
                    return;
                }

                String[] phones = new String[numbers.size()];
                numbers.copyInto(phones);

                Contact contact = new Contact(uid, givenLabel, familyLabel, phones);
                contacts.add(contact);
            }

            @Override
            public void onContactDeleted(String uid) {
                // not implemented
            }

        }, true);
        return contacts;
    }
}
