/*
 * Base RecyclerView adapter for roster lists that keeps a master list of RosterItem objects and a
 * visible list, which is either that same list or the result of the latest search filter. Search
 * text arrives through SearchView callbacks or a TextWatcher and goes through applyQuery, which
 * stores it and runs a fresh RosterFilter. Public add, remove and move calls made off the main
 * thread repost themselves onto it. Edits cancel any running filter, change the master list under
 * its lock, notify, rerun the stored query and update the optional empty view. Subclasses supply
 * the search terms, item creation and removal hooks.
 */
package com.tellevel.astrachat.views.roster;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.tellevel.astrachat.views.AdapterEventListener;
import com.tellevel.astrachat.views.ItemViewHolder;
import com.tellevel.astrachat.views.ViewActivityBase;
import com.tellevel.mangga.AndroidApplication;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.Account2;
import unnamed.ContactsManager;

public abstract class RosterAdapter<T> extends RosterAdapterBase
        implements SearchView.OnQueryTextListener, TextWatcher, Filterable {
    public void setParentView(AdapterEventListener parentView) {
        this.parentView = parentView;
    }

    public static class ItemViewHolder extends com.tellevel.astrachat.views.ItemViewHolder {
        public AppCompatImageView iconView;

        public TextView nameView;

        public ItemViewHolder(View view) {
            super(view);
        }
    }

    /**
     * One filter run; after cancel, performFiltering returns null and publishResults shows
     * nothing.
     */
    public class RosterFilter extends Filter {
        public void cancel() {
            cancelled = true;
        }

        @Override
        protected void
        publishResults(CharSequence constraint, Filter.FilterResults results) {
            if (cancelled)
                return;

            // Null results come from an empty query: the full list is shown again, and nothing is
            // notified if it was already shown.
            if (results == null || results.values == null) {
                if (visibleItems == items)
                    return;
                visibleItems = items;
                if (emptyView != null)
                    emptyView.setVisibility(visibleItems.size() > 0 ? View.GONE : View.VISIBLE);
            }
            else {
                // The filtered list replaces the visible list; the empty view is not updated on
                // this path.
                visibleItems = (ArrayList<RosterItem<?>>) results.values;
            }

            notifyDataChanged();
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            // Holds the master-list lock for the whole scan, so the mutators, which lock the same
            // list, wait until the scan ends.
            synchronized (items) {
                if (cancelled)
                    return null;
                if (constraint == null || constraint.length() == 0)
                    return null;

                ArrayList<RosterItem<?>> values = new ArrayList<>();

                Locale locale = Locale.getDefault();
                String filter = constraint.toString().toLowerCase(locale);

                // In encrypted mode no item is searched, so any non-empty query yields an empty
                // result list and shows no rows.
                if (!AndroidApplication.isEncrypted()) {
                    for (int i = 0; i<items.size(); ++i) {
                        if (cancelled)
                            return null;
                        // Matching is a case-insensitive substring test in the default locale, so
                        // the query "ann" matches the term "Joanna"; the break adds each item at
                        // most once.
                        for (String term : getSearchTerms(i)) {
                            if (cancelled)
                                return null;
                            String value = term.toLowerCase(locale);
                            if (value.contains(filter)) {
                                values.add(items.get(i));
                                break;
                            }
                        }
                    }
                }

                FilterResults results = new FilterResults();
                results.values = values;
                results.count = values.size();

                return results;
            }
        }

        private boolean cancelled;
    }

    /** Retrieve the terms used by the filter for the item found
     * at the index specified. */
    protected abstract String[] getSearchTerms(int index);

    /**
     * Shared by every adapter instance, holds at most 50 entries and is emptied by reset.
     */
    public static final LruCache<String, Object> cache = new LruCache<>(50);

    /** Move the item at the first index to the second index */
    protected void moveItem(final int from, final int to) {
        // Off the main thread the call is reposted to the UI thread; invalid indices are ignored,
        // and to may equal the size to move an item to the end.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if (from == to)
                return;
            if (from < 0 || from >= items.size())
                return;
            if (to < 0 || to > items.size())
                return;

            int target = to;
            // Removing the item first shifts later items down, so the target drops by one:
            // [A,B,C,D] with moveItem(0, 3) gives [B,C,A,D].
            if (from < to)
                target--;

            RosterItem<?> item = items.remove(from);
            items.add(target, item);
        }
        else {
            final int target = to;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    moveItem(from, target);
                }
            });
        }
    }

    /**
     * Removes every ContactRosterItem whose data belongs to the ContactsManager's current account;
     * any other argument does nothing.
     */
    protected void removeItemsFor(final Object object, final boolean omitNotify) {
        if (!(object instanceof ContactsManager)) { return; }

        // On a repost this is read again on the UI thread, so the account used is the one current
        // when the removal runs.
        final Account2 account = ((ContactsManager) object).getCurrentAccount();

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            removeItems(new ItemMatcher<RosterItem<?>>() {
                @Override
                public boolean matches(RosterItem<?> value) {
                    if (!(value instanceof ContactRosterItem))
                        return false;
                    return ((ContactRosterItem) value).getData().getAccount().equals(account);
                }
            }, omitNotify);
        }
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeItemsFor(object, omitNotify);
                }
            });
        }
    }

    protected abstract void onItemRemoved(RosterItem<?> item);
    protected abstract void onItemsCleared();
    protected abstract void doAddItem(T item, boolean omitNotify);

    /**
     * The filter field is cleared as well, so the next getFilter has nothing to cancel. When it
     * notifies with a non-empty query, this must run on the main thread, because getFilter throws
     * on any other thread.
     */
    protected void insertItem(int index, RosterItem<?> item, boolean omitNotify) {
        if (filter != null) {
            filter.cancel();
            filter = null;
        }

        synchronized (items) {
            items.add(index, item);
            if (!omitNotify) {
                // updateVisibleIndex ignores its argument and refreshes the whole list.
                updateVisibleIndex(index - 1);
            }
        }

        if (!omitNotify && query.length() > 0) {
            getFilter().filter(query);
        }

        if (emptyView != null) {
            emptyView.setVisibility(!items.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Removes by master-list index, so an out-of-range index throws from ArrayList. It returns the
     * item without calling onItemRemoved; removeItem does that.
     */
    protected RosterItem<?> removeItemAt(int index, boolean omitNotify) {
        if (filter != null) {
            filter.cancel();
        }

        RosterItem<?> item;
        synchronized (items) {
            item = items.remove(index);
            if (!omitNotify) {
                removeVisibleIndex(index);
            }
        }

        if (!omitNotify && query.length() > 0) {
            getFilter().filter(query);
        }

        if (emptyView != null) {
            emptyView.setVisibility(!items.isEmpty() ? View.GONE : View.VISIBLE);
        }

        return item;
    }

    /**
     * A null matcher clears everything and calls onItemsCleared once, instead of onItemRemoved for
     * each item.
     */
    protected void removeItems(ItemMatcher<RosterItem<?>> matcher, boolean omitNotify) {
        if (filter != null) {
            filter.cancel();
        }

        synchronized (items) {
            int origSize = items.size();
            if (origSize > 0) {
                if (matcher == null) {
                    items.clear();
                    onItemsCleared();
                }
                else {
                    // i only moves past kept items, because a removal shifts the next item into
                    // slot i: [A,B,C] with A and B matching removes A, then B, then keeps C.
                    for (int i = 0; i < items.size(); ) {
                        RosterItem<?> item = items.get(i);
                        if (matcher.matches(item)) {
                            items.remove(i);
                            onItemRemoved(item);
                        }
                        else {
                            i++;
                        }
                    }
                }

                // Only notify if there were items to begin with
                if (!omitNotify)
                    notifyDataChanged();
            }
        }

        if (!omitNotify && query.length() > 0) {
            getFilter().filter(query);
        }

        if (emptyView != null) {
            emptyView.setVisibility(!items.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    protected int countItems() {
        return items.size();
    }

    /**
     * Searches the master list, not the filtered one, and returns the first match or -1.
     */
    protected int findIndex(Predicate<RosterItem<?>> predicate) {
        int count = items.size();

        for (int i = 0; i<count; ++i) {
            if (predicate.test(items.get(i)))
                return i;
        }

        return -1;
    }

    /**
     * getItemAt uses master-list indices while getVisibleItemAt uses adapter positions; the two
     * differ whenever a filter is active.
     */
    protected RosterItem<?> getItemAt(int index) {
        return items.get(index);
    }

    protected RosterItem<?> getVisibleItemAt(int index) {
        return visibleItems.get(index);
    }

    // OnQueryTextListener

    @Override
    public boolean onQueryTextSubmit(String query) {
        applyQuery(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        applyQuery(newText);
        return true;
    }

    // Text Watcher

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        applyQuery(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }



    // Filterable Implementation

    @Override
    public final Filter getFilter() {
        // Filters must be created on the main thread. The previous filter is cancelled so
        // publishResults drops its late results, and each call returns a new RosterFilter.
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new Error("getFilter() called from background thread");

        if (filter != null)
            filter.cancel();
        filter = new RosterFilter();

        return filter;
    }

    public RosterAdapter(Activity activity) {
        if (activity == null)
            throw new NullPointerException(getClass().getName() + ".<init> - activity");

        this.items = new ArrayList<>();
        this.activity = activity;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The visible list starts as the same object as the master list, which is the unfiltered
        // state that publishResults and removeVisibleIndex check for.
        visibleItems = items;
    }

    public void setActivity(Activity activity) {
        if (activity == null)
            throw new NullPointerException(getClass().getName() + ".setActivity");
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /** Number of items that currently pass the filter */
    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    public Object getItem(int index) {
        return visibleItems.get(index).getData();
    }

    @Override
    public long getItemId(int index) {
        // Positions at or past the end return 0 instead of throwing.
        if (index >= visibleItems.size())
            return 0L;
        return visibleItems.get(index).getStableId();
    }

    public void addItem(T item) {
        addItem(item, false);
    }

    protected void addItem(final T item, final boolean omitNotify) {
        // Null is rejected before any repost, so the exception is raised on the calling thread.
        if (item == null)
            throw new NullPointerException(getClass().getName() + ".addItem");

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            doAddItem(item, omitNotify);
        }
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addItem(item, omitNotify);
                }
            });
        }
    }

    protected int indexOf(final T item) {
        return findIndex(new Predicate<RosterItem<?>>() {
            @Override
            public boolean test(RosterItem<?> value) {
                // Matches by equals on the item data, and the first equal item wins.
                return value.getData().equals(item);
            }
        });
    }

    protected void removeItem(T item) {
        removeItem(item, false);
    }

    protected void removeItem(final T item, final boolean omitNotify) {
        if (item == null)
            throw new NullPointerException(getClass().getName() + ".removeItem");

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            int index = indexOf(item);
            if (index >= 0) {
                RosterItem<?> ri = removeItemAt(index, omitNotify);
                onItemRemoved(ri);
            }
        }
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeItem(item, omitNotify);
                }
            });
        }
    }

    public void refreshFilter() {
        getFilter().filter(query);
    }

    private void applyQuery(String query) {
        // Later inserts and removals apply this stored query again.
        this.query = query;

        getFilter().filter(this.query);
        ((ViewActivityBase) activity).resetTimer();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        this.emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Drops the cached avatars, so that they are drawn again (after the app was locked or unlocked). */
    public void reset() {
        cache.evictAll();
    }

    public void refresh() {
        notifyDataChanged();
    }

    protected void notifyDataChanged() {
        notifyDataSetChanged();
    }

    protected void updateVisibleIndex(int index) {
        notifyDataSetChanged();
    }

    protected void removeVisibleIndex(int index) {
        // With no filter, master and visible indices agree, so a single removal can be reported.
        // Under a filter the index may not match a visible position, so the whole list is
        // refreshed.
        if (visibleItems == items) notifyItemRemoved(index); else notifyDataSetChanged();
    }

    protected LayoutInflater inflater;
    /**
     * Starts empty so the length checks in the mutators hold before any search.
     */
    protected String query = "";
    protected AdapterEventListener parentView;
    private View emptyView;
    private ArrayList<RosterItem<?>> items;
    /**
     * Either the same object as items or the latest filter's result list.
     */
    private ArrayList<RosterItem<?>> visibleItems;
    /**
     * The latest filter, kept so the next getFilter call or mutation can cancel it.
     */
    private RosterAdapter.RosterFilter filter;

    protected Activity activity;
}
