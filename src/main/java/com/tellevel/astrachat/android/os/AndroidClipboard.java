/*
 * Exposes the system clipboard through DisplayNameView. Setting the display name replaces the
 * clipboard text and then notifies weak observers. Reading it returns the current clipboard text.
 */
package com.tellevel.astrachat.android.os;

import android.content.Context;
import android.text.ClipboardManager;

import unnamed.WeakObservable;
import unnamed.DisplayNameView;

public class AndroidClipboard extends WeakObservable implements DisplayNameView {
    private Context context;

    /**
     * A null context is rejected here, so the clipboard lookups below have a context to use.
     */
    public AndroidClipboard(Context context) {
        if (context == null)
            throw new NullPointerException("AndroidClipboard.ctor");

        this.context = context;
    }

    @Override
    public void setDisplayName(String name) {
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(name);

        notifyObservers();
    }

    @Override
    public String getDisplayName() {
        CharSequence value;

        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        value = clipboard.getText();

        // A null clipboard text is passed on as null rather than as a string.
        return value != null ? value.toString() : null;
    }
}
