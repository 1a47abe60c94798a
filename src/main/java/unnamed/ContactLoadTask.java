/*
 * Collects contacts from several accounts off the UI thread and hands the list to a listener on
 * the UI thread. doInBackground delegates to loadContacts, which walks each account's contacts and
 * drops pending and selected ones; onPostExecute delegates to deliverResult, which notifies the
 * listener if one was given.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class ContactLoadTask extends AsyncTask<Void, Void, List<Contact>>
{
    private List<Account2> accounts;
    private ContactsLoadedListener listener;

    public ContactLoadTask(List<Account2> accounts, ContactsLoadedListener listener)
    {
        this.accounts = accounts;
        this.listener = listener;
    }

    protected List<Contact> loadContacts(Void... params)
    {
        final List<Contact> contacts = new ArrayList<Contact>();

        // The list is returned right after this loop, so only contacts delivered to the callback
        // before forEachContact returns are included; a null accounts list throws here.
        for (Account2 account : this.accounts)
        {
            ConnectionManager.getSettings(account).forEachContact(new ContactsManager.ContactCallback()
            {
                public void onContact(Contact contact)
                {
                    if (contact.isPending()) return;
                    if (contact.isSelected()) return;
                    contacts.add(contact);
                }
            });
        }

        return contacts;
    }

    protected void deliverResult(List<Contact> contacts)
    {
        super.onPostExecute(contacts);

        if (listener != null)
        {
            listener.onContactsLoaded(contacts);
        }
    }

    @Override
    protected List<Contact> doInBackground(Void[] objects)
    {
        return loadContacts(objects);
    }

    @Override
    protected void onPostExecute(List<Contact> contacts)
    {
        deliverResult(contacts);
    }

    public interface ContactsLoadedListener
    {
        public void onContactsLoaded(List<Contact> contacts);
    }
}
