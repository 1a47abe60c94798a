/*
 * Base edit text that shows a right-hand compound icon only while the field holds text, and turns
 * taps on that icon into callbacks. It installs itself as its own touch, focus and text-change
 * listener, so the public touch and focus setters only store the caller's listener, which runs
 * after the built-in handling. Subclasses supply the fallback icon through getDefaultIconId and
 * receive taps through OnDrawableClickListener.
 */
package com.tellevel.astrachat.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.ui.helpers.AvatarDrawables;
import util.StringUtils;

public abstract class ClickableDrawableEditText extends AppCompatEditText implements TextWatcher, View.OnFocusChangeListener, View.OnTouchListener {

    public interface OnDrawableClickListener {
        void onDrawableTouchDown();

        void onDrawableClicked();
    }

    /**
     * Kept here because setClearIconVisible removes the icon from the view while it is hidden.
     */
    private Drawable clearIcon;
    private OnTouchListener touchListener;
    private OnFocusChangeListener focusChangeListener;
    private OnDrawableClickListener drawableClickListener;
    /**
     * Selection captured on ACTION_DOWN over the icon and reapplied on ACTION_UP, after the click
     * callback may have changed the text.
     */
    private int selectionStart;
    private int selectionEnd;

    public ClickableDrawableEditText(Context context) {
        super(context);
        init();
    }

    public ClickableDrawableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClickableDrawableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Overrides View's setter: the view's real touch listener stays this object, and the given one
     * only sees events outside the icon strip.
     */
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        this.touchListener = onTouchListener;
    }

    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        this.focusChangeListener = onFocusChangeListener;
    }

    public void setOnDrawableClickLIstener(OnDrawableClickListener listener) {
        this.drawableClickListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (this.getCompoundDrawables()[2] != null) {
            // True when the touch lies right of the icon's left edge; e.g. width 400, right
            // padding 16 and a 48 px icon accept x above 336.
            boolean tappedX = event.getX() > (this.getWidth() - this.getPaddingRight() - this.clearIcon.getIntrinsicWidth());
            if (tappedX) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (drawableClickListener != null) {
                        drawableClickListener.onDrawableClicked();
                    }
                    // Clamps the saved selection to the possibly shortened text: 5..8 saved with
                    // the text cleared to length 0 gives 0..0; with length 6 only the end drops to
                    // 6.
                    if (selectionStart > this.length()) {
                        selectionStart = selectionEnd = this.length();
                    } else if (selectionEnd > this.length()) {
                        selectionEnd = this.length();
                    }
                    this.setSelection(selectionStart, selectionEnd);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    selectionStart = this.getSelectionStart();
                    selectionEnd = this.getSelectionEnd();

                    if (drawableClickListener != null) {
                        drawableClickListener.onDrawableTouchDown();
                    }
                }
                // Every event inside the icon strip is consumed, moves included, and never reaches
                // the caller's listener.
                return true;
            }
        }
        if (touchListener != null) {
            return touchListener.onTouch(v, event);
        } else {
            return false;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Visibility follows only whether text exists, for focus gained and lost alike.
        if (!StringUtils.isEmpty(getText().toString())) {
            setClearIconVisible(true);
        } else {
            setClearIconVisible(false);
        }
        if (focusChangeListener != null) {
            focusChangeListener.onFocusChange(v, hasFocus);
        }
    }

    protected void init() {
        // Index 2 is the right-hand drawable; an icon set in layout wins over the default.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = ContextCompat.getDrawable(getContext(), getDefaultIconId());
        }
        clearIcon.setColorFilter(AvatarDrawables.getAccentColor(getContext()), PorterDuff.Mode.SRC_IN);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        this.addTextChangedListener(this);
    }

    protected abstract int getDefaultIconId();

    /**
     * Rewrites only the right-hand slot, keeping the left, top and bottom drawables.
     */
    protected void setClearIconVisible(boolean visible) {
        Drawable x = visible ? clearIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], x, getCompoundDrawables()[3]);
    }

    /**
     * Serves both as TextView's own onTextChanged hook and as this object's TextWatcher callback;
     * the icon is only updated while focused, leaving unfocused fields to onFocusChange.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
        if (this.isFocused()) {
            if (!StringUtils.isEmpty(getText().toString())) {
                setClearIconVisible(true);
            } else {
                setClearIconVisible(false);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
