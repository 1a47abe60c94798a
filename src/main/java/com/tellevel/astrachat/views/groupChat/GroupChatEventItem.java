/*
 * Renders group notification entries as one line of text and the entry's date. bindView builds the
 * text with buildEventText, passing the display contact cast to GroupChatParticipant; in encrypted
 * mode it runs the text through HashUtil.derivePassword, keyed by the entry id, before showing it.
 * buildEventText first forms a subject phrase, then picks a string template by the code returned
 * from getUnreadCount. Some templates take that subject, and one also takes the service text.
 */
package com.tellevel.astrachat.views.groupChat;

import android.app.Activity;
import android.content.Context;

import com.melreno.astrachat.AppResources;

import app.chat.holders.GroupNotificationViewHolder;
import app.groupchat.GroupChatParticipant;

import com.tellevel.astrachat.views.HashUtil;
import com.tellevel.mangga.AndroidApplication;

import unnamed.GroupChatNotificationModel;
import unnamed.MessageRenderer;
import unnamed.OneToOneChatViewModel;

public class GroupChatEventItem extends MessageRenderer<GroupChatNotificationModel> {

    public GroupChatEventItem(Activity activity,  GroupChatNotificationModel service, OneToOneChatViewModel scrollListener) {
        super(activity, service, scrollListener);
    }

    @Override
    public void bindView(MessageViewHolder holder) {
        GroupNotificationViewHolder notificationHolder = (GroupNotificationViewHolder) holder;
        // displayContact may be null; buildEventText then uses the group name as the subject.
        String str=buildEventText((GroupChatParticipant) displayContact, message, activity);

        // Both branches set the same view; only the text passed in differs.
        if(AndroidApplication.isEncrypted()){
            str=HashUtil.derivePassword(str, null, message.getEntry().getId());
            notificationHolder.notificationText.setText(str);
        }else{
            notificationHolder.notificationText.setText(str);
        }

        bindDate(notificationHolder);
    }

    /**
     * Static so the event text can be built without a renderer instance, from a participant, the
     * notification model and a Context.
     */
    public static String buildEventText(GroupChatParticipant participant, GroupChatNotificationModel service, Context context){
        StringBuilder stringBuilder=new StringBuilder();
        // The subject is "you have" for oneself, "<display name> has" for another participant, and
        // "<group name> has" when there is no participant.
        if(participant!=null) {
            if (participant.isSelf()) {
                stringBuilder.append(context.getResources().getString(AppResources.StringIds.message_you));
                stringBuilder.append(" ");
                stringBuilder.append(context.getResources().getString(AppResources.StringIds.have));
            } else {
                stringBuilder.append(participant.getDisplayName());
                stringBuilder.append(" ");
                stringBuilder.append(context.getResources().getString(AppResources.StringIds.has));
            }
        }else{
            stringBuilder.append(service.getGroupName());
            stringBuilder.append(" ");
            stringBuilder.append(context.getResources().getString(AppResources.StringIds.has));
        }

        // The unread count serves as the event code. Codes 0, 3, 4 and 5 format the subject into
        // their template, and code 0 also inserts service.getText(). Codes 1, 2, 6 and 7 use fixed
        // strings, and 8 uses the entry's body text. Any other code throws IllegalStateException.
        // Example: code 4 with another participant formats label_has_left with "<display name>
        // has".
        int predicate = service.getUnreadCount();
        String text;
        switch (predicate){
            case 0:
                text=String.format(context.getResources().getString(AppResources.StringIds.label_has_changed_group_name_to),stringBuilder.toString(),service.getText());
                break;
            case 2:
                text=context.getResources().getString(AppResources.StringIds.label_group_has_been_destroyed);
                break;
            case 3:
                text=String.format(context.getResources().getString(AppResources.StringIds.label_has_invited_you),stringBuilder.toString());
                break;
            case 4:
                text=String.format(context.getResources().getString(AppResources.StringIds.label_has_left),stringBuilder.toString());
                break;
            case 5:
                text=String.format(context.getResources().getString(AppResources.StringIds.label_has_joined),stringBuilder.toString());
                break;
            case 6:
                text = context.getResources().getString(AppResources.StringIds.label_you_have_created_group);
                break;
            case 7:
                // Unlike the other cases, this one reads the string through context.getString.
                text = context.getString(AppResources.StringIds.you_have_rejoin_group);
                break;
            case 8:
                text = service.getEntry().getBodyText();
                break;
            case 1:
                text = context.getResources().getString(AppResources.StringIds.label_you_have_left_group);
                break;
            default:
                throw new IllegalStateException("predicate : "+predicate +" class :"+GroupChatEventItem.class.getSimpleName());
        }

        return text;
    }

    @Override
    public int getViewType() {
        return 12;
    }
}
