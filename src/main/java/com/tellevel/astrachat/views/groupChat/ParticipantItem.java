/*
 * Binds one group-chat list entry to a ParticipantViewHolder. Contact2 data becomes a participant
 * row; any other data becomes an "add" row. Participant rows show the remove button only when the
 * item is removable. Otherwise they show an owner or admin label, hidden in encrypted mode. In
 * encrypted mode the displayed name comes from HashUtil.derivePassword. The avatar is loaded
 * through the connection of the ChatSessionService the adapter supplied.
 */
package com.tellevel.astrachat.views.groupChat;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.melreno.astrachat.AppResources;

import app.groupchat.Affiliation;
import app.groupchat.GroupChatParticipant;
import app.ui.helpers.ContactAvatarLoader;

import com.tellevel.astrachat.views.ActivityProvider;
import com.tellevel.astrachat.views.HashUtil;
import com.tellevel.astrachat.views.roster.RosterItem;
import com.tellevel.mangga.AndroidApplication;

import imaging.AvatarTarget;

import unnamed.ChatSessionService;
import unnamed.Contact2;

public class ParticipantItem extends RosterItem<Object> {

    private ChatSessionService avatarOptions;
    /**
     * Null when the owning adapter is not removable; it is attached only in the removable branch.
     */
    private View.OnClickListener removeClickListener;
    private boolean removable;

    ParticipantItem(ActivityProvider provider, Object data, ChatSessionService avatarOptions, boolean removable, View.OnClickListener listener) {
        super(provider,0, data);
        this.avatarOptions = avatarOptions;
        this.removeClickListener = listener;
        this.removable=removable;
    }

    @Override
    public void bindView(final RecyclerView.ViewHolder viewHolder) {
        GroupChatAdapter.ParticipantViewHolder holder = (GroupChatAdapter.ParticipantViewHolder) viewHolder;
        // Any data that is not a Contact2 falls through to the add-row layout below.
        if (data instanceof Contact2) {
            ChatSessionService connectedService = avatarOptions;
            Contact2 contact = (Contact2) data;
            holder.image.setVisibility(View.VISIBLE);
            holder.addButton.setVisibility(View.GONE);

            // This branch leaves the affiliation label as it is, so a recycled holder keeps
            // whatever it last showed.
            if (this.removable) {
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.removeButton.setOnClickListener(removeClickListener);
            } else {
                // sí treballa encriptat pos hai d'omitir aquí
                GroupChatParticipant participant = (GroupChatParticipant) contact;
                if (AndroidApplication.isEncrypted()) {
                    holder.affiliationText.setVisibility(View.INVISIBLE);
                } else {

                    // OWNER is tested before ADMIN, so a participant with both affiliations is
                    // shown as owner.
                    if (participant.hasAffiliation(Affiliation.OWNER)) {
                        holder.affiliationText.setText(AppResources.StringIds.owner);
                        holder.affiliationText.setVisibility(View.VISIBLE);
                    } else if (participant.hasAffiliation(Affiliation.ADMIN)) {
                        holder.affiliationText.setText(AppResources.StringIds.admin);
                        holder.affiliationText.setVisibility(View.VISIBLE);
                    } else {
                        holder.affiliationText.setVisibility(View.INVISIBLE);
                    }
                }
                holder.removeButton.setVisibility(View.GONE);

            }
            if(AndroidApplication.isEncrypted()) {
                // The contact's hashCode, as a string, is the third argument, so the shown name
                // depends on that object's hash.
                String nickname = HashUtil.derivePassword(contact.getDisplayName(), null, String.valueOf(contact.hashCode()));
                holder.nameView.setText(nickname);
            }else{
                holder.nameView.setText(contact.getDisplayName());
            }
            // The holder records stableId under its own lock, and the same stableId is handed to
            // the AvatarTarget below.
            synchronized (holder) {
                holder.itemId=stableId;
            }
            ContactAvatarLoader.loadAvatar(new AvatarTarget(holder,stableId), contact, provider.getActivity(), connectedService.getConnection());
        } else {
            // The add row shows the add icon and label and hides the avatar, remove button and
            // affiliation text.
            holder.nameView.setText(AppResources.StringIds.label_add);
            holder.image.setVisibility(View.GONE);
            holder.addButton.setVisibility(View.VISIBLE);
            holder.removeButton.setVisibility(View.INVISIBLE);
            holder.affiliationText.setVisibility(View.INVISIBLE);
        }
    }
}
