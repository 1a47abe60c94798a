/*
 * Keeps the text view of a text message row, looked up by id once at construction so the binding
 * code can set the message text without another lookup.
 */
package app.chat.holders;

import android.view.View;
import android.widget.TextView;

import com.melreno.astrachat.AppResources;

import com.tellevel.astrachat.views.AdapterEventListener;

import unnamed.MessageRenderer;

public class TextMessageViewHolder extends MessageRenderer.MessageViewHolder {

    public TextView messageText;

    public TextMessageViewHolder(View itemView, AdapterEventListener listener) {
        super(itemView, listener);
        messageText = itemView.findViewById(AppResources.Ids.chat_message);
    }
}
