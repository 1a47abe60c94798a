/*
 * Base for one roster row: holds the activity provider, view type and non-null data, and gives
 * each instance a stable id that RosterAdapter reports as the item id. Subclasses bind the row
 * into a holder.
 */
package com.tellevel.astrachat.views.roster;

import android.support.v7.widget.RecyclerView;

import com.tellevel.astrachat.views.ActivityProvider;

public abstract class RosterItem<T> {
    /**
     * Shared by every subclass; each constructor call takes the current value and advances it, so
     * ids run 0, 1, 2 in creation order.
     */
    protected static long nextId;
    public RosterItem(ActivityProvider provider, int viewType, T initialData) {
        if (provider == null) {
            throw new NullPointerException(getClass().getName() + ".<init> - provider");
        }
        if (initialData == null) {
            throw new NullPointerException(getClass().getName() + ".<init> - data");
        }
        this.provider = provider;
        this.viewType = viewType;
        data = initialData;
        stableId = nextId++;
    }

    public long getStableId() { return stableId; }
    public int getViewType() { return viewType; }
    public abstract void bindView(RecyclerView.ViewHolder holder);

    public T getData() { return data; }
    public void setData(T data) {
        if (data == null) {
            throw new NullPointerException("data null in DeviceContactViewConverter.setData");
        }
        this.data = data;
    }

    protected final long stableId;
    protected final int viewType;
    protected ActivityProvider provider;
    protected T data;
}
