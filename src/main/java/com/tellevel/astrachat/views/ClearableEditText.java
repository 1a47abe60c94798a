/*
 * Edit text whose trailing icon, taken from the clear drawable when none is set in layout, empties
 * the field when tapped; touch-down on the icon does nothing.
 */
package com.tellevel.astrachat.views;

import android.content.Context;
import android.util.AttributeSet;

import com.melreno.astrachat.AppResources;

public class ClearableEditText extends ClickableDrawableEditText
        implements ClickableDrawableEditText.OnDrawableClickListener {

    public ClearableEditText(Context context) {
        super(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();
        // Runs from the base class constructor, so this view is its own drawable listener before
        // any touch can arrive.
        setOnDrawableClickLIstener(this);
    }

    @Override
    protected int getDefaultIconId() {
        return AppResources.DrawableIds.clear;
    }

    @Override
    public void onDrawableClicked() {
        this.setText("");
    }

    @Override
    public void onDrawableTouchDown() {

    }
}
