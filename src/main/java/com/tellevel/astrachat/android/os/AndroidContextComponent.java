/*
 * Holds the Android Context given at construction in a final field and adds nothing else to
 * AbstractSendTask.
 */
package com.tellevel.astrachat.android.os;

import android.content.Context;

import unnamed.AbstractSendTask;

/**
 * Contains application context
 */
public class AndroidContextComponent extends AbstractSendTask {
    private final Context context;

    public AndroidContextComponent(Context context) {
        this.context = context;
    }
}
