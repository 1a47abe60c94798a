/*
 * Edit text that lets a listener intercept the back key before the keyboard handles it, and
 * accepts PNG and GIF content inserted by the keyboard. onCreateInputConnection advertises those
 * MIME types, steers the editor action toward Send on the enter key, and wraps the connection so
 * committed content reaches the listener.
 */
package com.tellevel.astrachat.views;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import android.support.v13.view.inputmethod.EditorInfoCompat;
import android.support.v13.view.inputmethod.InputConnectionCompat;
import android.support.v13.view.inputmethod.InputContentInfoCompat;

public class CustomEditText extends android.support.v7.widget.AppCompatEditText {
    public interface EditTextListener {
        boolean onEditTextBackPressed();

        void keyBoardSelectedMedia(InputContentInfoCompat inputContentInfo, int permission);
    }

    EditTextListener listener;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Only the key-up of back is offered; the listener's return value decides whether the
        // event is consumed, and with no listener nothing is consumed.
        if (listener != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            return listener.onEditTextBackPressed();
        }
        return false;
    }

    public void setListener(EditTextListener listener) {
        this.listener = listener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection ic = super.onCreateInputConnection(editorInfo);
        EditorInfoCompat.setContentMimeTypes(editorInfo, new String[]{"image/png", "image/gif"});

        // Low byte of imeOptions, i.e. the editor action bits.
        int imeOptionsWithoutActionMask= editorInfo.imeOptions & 0xff;

        // Any action sharing a bit with Send (4) is replaced by Send: Done (6) is XORed away to 0
        // and then ORed to 4, while Go (2) is left alone.
        if ((imeOptionsWithoutActionMask & EditorInfo.IME_ACTION_SEND) != 0){
            editorInfo.imeOptions^= imeOptionsWithoutActionMask;
            editorInfo.imeOptions|= EditorInfo.IME_ACTION_SEND;
        }
        // Multi-line fields set this flag, which keeps the action off the enter key; clearing it
        // lets enter perform the action.
        if ((editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0){
            editorInfo.imeOptions&= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }

        final InputConnectionCompat.OnCommitContentListener callback =
                new InputConnectionCompat.OnCommitContentListener() {
                    @Override
                    public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
                        // On API 25 and later the keyboard may require a read grant on the content
                        // URI first; a failed request rejects the content.
                        if (Build.VERSION.SDK_INT >= 25 &&
                                (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                            try {
                                inputContentInfo.requestPermission();
                            } catch (Exception e) {
                                return false; // return false if failed
                            }
                        }
                        if (listener == null) {
                            return false;
                        }
                        listener.keyBoardSelectedMedia(inputContentInfo, 0);
                        return true;
                    }
                };
        return InputConnectionCompat.createWrapper(ic, editorInfo, callback);
    }

    @Override
    public void setImeOptions(int imeOptions) {
        super.setImeOptions(imeOptions);
    }
}
