/*
 * A ListView that keeps its own copy of the scroll listener it is given and holds a
 * scroll-detection listener only weakly.
 */
package com.tellevel.astrachat.views;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ListView;

import java.lang.ref.WeakReference;

public class ListViewWithScrollDetection extends ListView {
    public interface ScrollDetectListener {

    }

    /**
     * Held weakly, so this view does not keep the listener from being garbage collected.
     */
    private WeakReference<ListViewWithScrollDetection.ScrollDetectListener> detectScrollListener;
    private AbsListView.OnScrollListener scrollListener;

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        // Stored here before being handed on, so the parent still receives it.
        this.scrollListener = l;
        super.setOnScrollListener(l);
    }

    public void setOnDetectScrollListener(ListViewWithScrollDetection.ScrollDetectListener l) {
        detectScrollListener = new WeakReference<>(l);
    }

    protected ListViewWithScrollDetection(Context context) {
        super(context);
    }
}
