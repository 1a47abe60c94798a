/*
 * Password field whose trailing reveal icon toggles masking. init registers the field as its own
 * drawable listener. A touch-down on the icon switches to HideReturnsTransformationMethod, showing
 * the characters, and a click on it restores PasswordTransformationMethod, masking them again.
 */
package com.tellevel.astrachat.widget;

import com.melreno.astrachat.AppResources;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;

import com.tellevel.astrachat.views.ClickableDrawableEditText;

public class RevealablePasswordEditText extends ClickableDrawableEditText implements ClickableDrawableEditText.OnDrawableClickListener {
    public RevealablePasswordEditText(Context context) {
        super(context);
    }

    public RevealablePasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RevealablePasswordEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void init() {
        super.init();
        this.setOnDrawableClickLIstener(this);
    }

    @Override
    protected int getDefaultIconId() {
        return AppResources.DrawableIds.reveal;
    }


    @Override
    public void onDrawableTouchDown() {
        // Only the way the text is displayed changes; the content itself is untouched.
        this.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }

    @Override
    public void onDrawableClicked() {
        this.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }


}
