/*
 * Supplies the Scalable scale factor from the display metrics density, which is looked up again on
 * every getScale call rather than cached.
 */
package com.tellevel.astrachat.android.os;

import android.content.Context;

import app.image.Scalable;

public class AndroidDisplayDensity implements Scalable {
    Context context;

    public AndroidDisplayDensity(Context context) {
        this.context = context;
    }

    @Override
    public float getScale() {
        return context.getResources().getDisplayMetrics().density;
    }
}
