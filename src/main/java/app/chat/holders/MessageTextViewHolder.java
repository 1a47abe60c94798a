/*
 * Keeps the text view of a regular chat message row, found by id once when the holder is built so
 * binding code can set the message text directly.
 */
package app.chat.holders;

import android.view.View;
import android.widget.TextView;

import com.melreno.astrachat.AppResources;

import com.tellevel.astrachat.views.AdapterEventListener;

import unnamed.MessageRenderer;

/**
 * Represents a regular message holder
 */
public class MessageTextViewHolder extends MessageRenderer.MessageViewHolder {

    public TextView messageText;

    public MessageTextViewHolder(View itemView, AdapterEventListener listener) {
        super(itemView, listener);
        messageText = itemView.findViewById(AppResources.Ids.chat_message);
    }
}
