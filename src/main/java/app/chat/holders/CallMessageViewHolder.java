/*
 * Holds the views of one call message row, a message text, a duration label and a status icon,
 * found by id once so a renderer can fill them directly.
 */
package app.chat.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melreno.astrachat.AppResources;

import com.tellevel.astrachat.views.AdapterEventListener;

import unnamed.MessageRenderer;

/**
 * Represents a call message (duration and call status)
 */
public class CallMessageViewHolder extends MessageRenderer.MessageViewHolder {


    public TextView durationText;
    public TextView messageText;
    public ImageView statusIcon;

    public CallMessageViewHolder(View itemView, AdapterEventListener listener) {
        super(itemView, listener);


        // Each lookup gives null if the inflated layout has no view with that id.
        messageText = itemView.findViewById(AppResources.Ids.chat_message);
        durationText = itemView.findViewById(AppResources.Ids.call_duration);
        statusIcon = itemView.findViewById(AppResources.Ids.icon_call_status);

    }

}
