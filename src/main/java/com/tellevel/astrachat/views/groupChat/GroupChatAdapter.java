/*
 * Lists group-chat participants in a RecyclerView; each entry is wrapped in a ParticipantItem that
 * binds itself to a ParticipantViewHolder. New entries go in through addParticipant, which leads
 * to doAddItem; when the adapter is removable, each item gets a click handler that removes that
 * same object. Removals reach the weakly held OnItemChangedListener through onItemRemoved.
 * updateEvent swaps in fresh participant data on the UI thread. getParticipants reads back only
 * the Contact entries.
 */
package com.tellevel.astrachat.views.groupChat;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melreno.astrachat.AppResources;

import app.groupchat.GroupChatParticipant;
import app.ui.helpers.AvatarDrawables;

import com.tellevel.astrachat.views.ActivityProvider;
import com.tellevel.astrachat.views.AdapterEventListener;
import com.tellevel.astrachat.views.roster.RosterAdapter;
import com.tellevel.astrachat.views.roster.RosterAdapter2;
import com.tellevel.astrachat.views.roster.RosterItem;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import unnamed.ChatSessionService;
import unnamed.Contact;

public class GroupChatAdapter extends RosterAdapter<Object> implements ActivityProvider {

    /**
     * Handed unchanged to every ParticipantItem, which uses its connection for avatar loading.
     */
    private ChatSessionService avatarOptions;
    /**
     * Held weakly, so the adapter does not keep the listener alive; the listener may vanish at any
     * time.
     */
    private WeakReference<OnItemChangedListener> listener;
    /**
     * Fixed at construction; decides for every later item whether a remove handler is attached and
     * the remove button shown.
     */
    private boolean removable;


    public GroupChatAdapter(Activity context, ChatSessionService connectedService,boolean removable, OnItemChangedListener listener, AdapterEventListener parentView) {
        super(context);
        this.avatarOptions = connectedService;

        this.removable= removable;
        this.listener = new WeakReference<>(listener);
        // parentView is inherited; it is passed to each view holder created in onCreateViewHolder.
        this.parentView=parentView;
    }

    @Override
    protected String[] getSearchTerms(int position) {
        // No search terms are offered for any position.
        return new String[0];
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Only a RecyclerView parent is accepted; any other parent raises
        // IllegalArgumentException.
        if(parent instanceof RecyclerView) {
            int layoutId;
                layoutId = AppResources.Layouts.group_chat_participant;
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            view.setFocusable(true);
            return new ParticipantViewHolder(view,parentView);
        }else{
            throw new IllegalArgumentException("onCreateViewHolder, class: " +getClass().getSimpleName());
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every item must be a ParticipantItem, which doAddItem guarantees for items added through
        // it.
        ParticipantItem index = (ParticipantItem) getItemAt(position);
        index.bindView(holder);
    }

    @Override
    protected void doAddItem(final Object participant, boolean scroolToPosition) {
        // When removable is false the listener is null; when true, a click removes the original
        // participant object, not the wrapper item.
        ParticipantItem item = new ParticipantItem(this, participant, avatarOptions, removable,removable?new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeItem(participant);
            }
        }:null);
        // Index 0 places each new item ahead of earlier ones; for example, adding A and then B
        // leaves B first.
        insertItem((int)(0), item, scroolToPosition);
    }

    @Override
    protected void onItemRemoved(RosterItem<?> item) {
        // Checks both the reference and its target, since the weak referent may already be
        // collected.
        if ((listener != null) && (listener.get() != null)) {
            listener.get().onItemChanged();
        }
    }

    @Override
    public Activity getActivity() {
        return this.activity;
    }

    public void addParticipant(Object obj){
        addItem(obj);
    }

    public void removeEvent(GroupChatParticipant participant) {
        removeItem(participant);
    }

    public void updateEvent(final GroupChatParticipant participant) {
        // A negative index means the participant is not listed, and the update is dropped.
        int index=indexOf(participant);
        if(index>=0) {
            //Participant update
            final ParticipantItem item = (ParticipantItem) getItemAt(index);
            // Only items already holding a GroupChatParticipant are replaced; other entries keep
            // their data.
            if (item.getData() instanceof GroupChatParticipant) {
                // Posted to the activity's UI thread, so the data swap and refresh run there
                // whichever thread calls updateEvent.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        item.setData(participant);
                        refresh();
                    }
                });
            }
        }
    }

    public List<Contact> getParticipants(){
        // Entries that are not Contacts are skipped; with items Contact A, a non-Contact entry and
        // Contact B in that order, the result is [A, B].
        List<Contact> list=new LinkedList<>();
        for (int i=0; i<this.getItemCount(); i++) {
            Object o=getItem(i);
            if(o instanceof Contact){
                list.add((Contact)o);
            }
        }
        return list;
    }

    public void release() {

    }

    @Override
    protected void onItemsCleared() {

    }

    /**
     * Notified from onItemRemoved after each removal, while the weak reference still holds it.
     */
    public interface OnItemChangedListener {
        void onItemChanged();
    }

    /**
     * Binds the participant layout's views onto the inherited name and avatar fields, and adds
     * remove and add icons and an affiliation label, all tinted or colored with the accent color.
     */
    public static class ParticipantViewHolder extends RosterAdapter2.ContactViewHolder {

        public ImageView removeButton;
        public ImageView addButton;
        public TextView affiliationText;

        public ParticipantViewHolder(View view, AdapterEventListener parentView) {
            super(view,parentView);
            nameView = view.findViewById(AppResources.Ids.nickname);
            nameView.setTextColor(AvatarDrawables.getAccentColor(view.getContext()));
            image = view.findViewById(AppResources.Ids.avatar);
            removeButton = view.findViewById(AppResources.Ids.remove_participant);
            removeButton.setImageDrawable(AvatarDrawables.createClearIcon(view.getContext()));

            affiliationText = view.findViewById(AppResources.Ids.affiliation);
            affiliationText.setTextColor(AvatarDrawables.getAccentColor(view.getContext()));
            addButton = view.findViewById(AppResources.Ids.add_participant);
            addButton.setColorFilter(AvatarDrawables.getAccentColor(view.getContext()), PorterDuff.Mode.SRC_IN);
        }
    }
}
