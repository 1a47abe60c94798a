/*
 * Keeps the single text view of a group chat notification row, looked up by id when the holder is
 * built and passed with the listener to the base holder.
 */
package app.chat.holders;

import android.view.View;
import android.widget.TextView;

import com.melreno.astrachat.AppResources;

import com.tellevel.astrachat.views.AdapterEventListener;

import unnamed.MessageRenderer;

public class GroupNotificationViewHolder extends MessageRenderer.MessageViewHolder {

    public TextView notificationText;

    public GroupNotificationViewHolder(View itemView, AdapterEventListener listener) {
        super(itemView, listener);
        notificationText = itemView.findViewById(AppResources.Ids.groupChatNotification);
    }
}
