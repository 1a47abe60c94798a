/*
 * List adapter for searching contacts by name across accounts. The constructor starts a
 * ContactLoadTask; until it finishes, allContacts is null, the list shows nothing and filtering
 * yields no results. Queries go through an Android Filter: performFiltering builds matches on the
 * filter's worker thread, and publishResults, on the UI thread, stores them and remembers the
 * query in pendingFilter. That query is replayed once loading completes or when reapplyFilter is
 * called.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import app.ui.helpers.ContactAvatarLoader;

import com.melreno.astrachat.AppResources;

import com.tellevel.astrachat.views.HashUtil;
import com.tellevel.astrachat.views.RoundedImageView;
import com.tellevel.mangga.AndroidApplication;

import imaging.AvatarTarget;

import java.util.ArrayList;
import java.util.List;

public class ContactSearchAdapter extends BaseAdapter implements Filterable
{
    private List<Contact> allContacts;
    private List<Contact> filteredContacts;
    private LayoutInflater inflater;
    private Activity activity;
    private CharSequence pendingFilter;

    public ContactSearchAdapter(List<Account2> accounts, Activity activity)
    {
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();

        new ContactLoadTask(accounts, new ContactLoadTask.ContactsLoadedListener()
        {
            public void onContactsLoaded(List<Contact> contacts)
            {
                // A freshly loaded list shows every contact; a remembered non-empty query then
                // narrows it, while an empty or null one leaves the full list.
                allContacts = contacts;
                filteredContacts = allContacts;
                if (pendingFilter != null && pendingFilter.length() > 0)
                {
                    getFilter().filter(pendingFilter);
                }
                notifyDataSetChanged();
            }
        }).execute();
    }

    public int getCount()
    {
        // Checks allContacts but returns the size of filteredContacts, which is set together with
        // it on load.
        if (allContacts == null)
        {
            return 0;
        }

        return filteredContacts.size();
    }

    public Object getItem(int i)
    {
        return filteredContacts.get(i);
    }

    public long getItemId(int i)
    {
        // The id is the contact's position in the full list, found by a linear indexOf, so it
        // stays the same whichever filter is active.
        return allContacts.indexOf(filteredContacts.get(i));
    }

    public View getView(final int i, View view, ViewGroup viewGroup)
    {
        ViewHolder holder;
        Contact contact = filteredContacts.get(i);

        if (view == null)
        {
            // A new row is inflated only when no recycled view is given; recycled rows reuse the
            // ViewHolder stored in their tag.
            view = inflater.inflate(AppResources.Layouts.contact_search_list_item, null);

            holder = new ViewHolder();
            holder.avatar = (RoundedImageView) view.findViewById(AppResources.Ids.contact_search_avatar);
            holder.nameView = (TextView) view.findViewById(AppResources.Ids.contact_search_name);
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        // In encrypted mode the row shows the output of HashUtil.derivePassword on the display
        // name instead of the name itself, with the account's username followed by the JID domain
        // as the third argument.
        if (AndroidApplication.isEncrypted())
        {
            String account = contact.getAccount().getUsername();
            String domain = contact.getJid().getDomain();

            String identity = account + domain;
            holder.nameView.setText(HashUtil.derivePassword(contact.getDisplayName(), null, identity));
        }
        else
        {
            holder.nameView.setText(contact.getDisplayName());
        }

        final ChatSessionService repo = ConnectionManager.getSettings(contact.getAccount());
        ImageStore imageStore = repo.getConnection();

        // The holder records the id of the contact it currently shows, and the same id goes to
        // AvatarTarget along with the holder.
        holder.contactId = getItemId(i);
        ContactAvatarLoader.loadAvatar(
                new AvatarTarget(holder, holder.contactId),
                contact, activity, imageStore);

        return view;
    }

    public Filter getFilter()
    {
        return new Filter()
        {
            protected void publishResults(CharSequence charSequence, FilterResults filterResults)
            {
                // The query is stored even when results are null because contacts aren't loaded
                // yet, so the load callback can run it later.
                pendingFilter = charSequence;
                if (filterResults == null)
                {
                    return;
                }

                filteredContacts = (List<Contact>) filterResults.values;
                notifyDataSetChanged();
            }

            protected FilterResults performFiltering(CharSequence charSequence)
            {
                if (allContacts == null)
                {
                    return null;
                }

                FilterResults result = new Filter.FilterResults();
                List<Contact> filteredContacts = filterContacts(charSequence);
                result.count = filteredContacts.size();
                result.values = filteredContacts;
                return result;
            }

            List<Contact> filterContacts(CharSequence needle)
            {
                // An empty or null query yields no matches rather than all contacts, and encrypted
                // mode always yields none.
                if (needle == null || needle.length() == 0)
                {
                    return new ArrayList<Contact>();
                }

                if (AndroidApplication.isEncrypted())
                {
                    return new ArrayList<Contact>();
                }

                List<Contact> matches = new ArrayList<Contact>();

                for (Contact c : allContacts)
                {
                    // Case-insensitive substring test on the display name; for example the query
                    // "an" matches "Plant".
                    if (c.getDisplayName().toLowerCase().contains(needle.toString().toLowerCase()))
                    {
                        matches.add(c);
                    }
                }

                return matches;
            }
        };
    }

    public void reapplyFilter()
    {
        // Replays the last published query; if none has been published yet, null is filtered and
        // the list becomes empty once contacts are loaded.
        getFilter().filter(pendingFilter);
    }

    public static class ViewHolder
    {
        public RoundedImageView avatar;
        public long contactId;
        public TextView nameView;
    }
}
