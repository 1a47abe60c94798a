/*
 * Shows the active chats in a RecyclerView and turns adapter events into injected commands. The
 * adapter and commands arrive through setters, and setChatsAdapter registers this fragment as the
 * adapter's listener. setChatsAdapter can run before or after onCreateView, because each side
 * attaches the adapter and empty view to whatever the other has already created. A tap opens the
 * chat for Contact2 rows; a long press builds an options dialog whose entries run the open, end,
 * mark-read, rejoin and call commands, with end and mark-read behind a confirmation.
 */
package com.tellevel.astrachat.views.roster;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellevel.astrachat.views.AdapterEventListener;
import com.tellevel.astrachat.views.ViewActivityBase;

import app.groupchat.GroupChat;

import app.ui.helpers.ContactAvatarLoader;
import app.ui.helpers.ImageLoader;

import imaging.AvatarTarget;

import com.melreno.astrachat.AppResources;

import app.share.ShareIntents;

import util.StringUtils;

import unnamed.ConnectionManager;
import unnamed.Contact2;
import unnamed.ContactsManager;
import unnamed.ParameterizedCommand;
import unnamed.Contact;
import unnamed.ValueProvider;

public class ChatsFragment extends Fragment implements AdapterEventListener{

	private ActiveChatsAdapter chatsAdapter;
	/**
	 * Commands injected by the host. openChatCommand is used on every tap of a Contact2 row, and
	 * it and rejoinGroupCommand are also used each time the options dialog is built, all with no
	 * null checks, so they must be set before those events arrive.
	 */
	private ParameterizedCommand openChatCommand;
	private ParameterizedCommand endChatCommand;
	private ParameterizedCommand rejoinGroupCommand;
	private ParameterizedCommand callCommand;
	private ParameterizedCommand markReadCommand;
	private RecyclerView recyclerView;
	private View emptyView;  

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle arg2){

        View view = layoutInflater.inflate(AppResources.Layouts.recent_chats, parent,false);
		recyclerView = (RecyclerView) view.findViewById(AppResources.Ids.recent_chat_recycleview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // chatsAdapter may still be null here if setChatsAdapter has not run yet; in that case
        // setChatsAdapter attaches it later.
        recyclerView.setAdapter(chatsAdapter);
        // Tells the RecyclerView that item changes do not alter its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
		emptyView = view.findViewById(AppResources.Ids.empty_view);
        if(chatsAdapter != null){
            chatsAdapter.setEmptyView(emptyView);
        }

        // Asks the window to keep the soft keyboard hidden whenever it gains focus; this applies
        // to the whole hosting activity's window, not only to this fragment.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN) ;

        return view;
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
        // Detaching the adapter stops the RecyclerView from holding it. The fields are then
        // cleared so the fragment keeps no adapter or commands after destruction.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        chatsAdapter = null;
    	openChatCommand = null;
    	endChatCommand = null;
        markReadCommand = null;
        callCommand = null;
    	rejoinGroupCommand = null;
    }
    
    @ Override
    public void onActivityCreated(Bundle args){

    	super.onActivityCreated(args);
    }
    
    @Override
    public void onAdapterClickHandler(int position)
    {
        // RecyclerView reports NO_POSITION (-1) when the row has lost its adapter position, for
        // example during a layout change. Returning here avoids calling getItem with an invalid
        // index.
        if (position == RecyclerView.NO_POSITION)
            return;
        // Only Contact2 rows open a chat; any other kind of item in the list is ignored on tap.
        if (!(chatsAdapter.getItem(position) instanceof Contact2)) {
            return;
        }

    	// This provider looks the item up in the adapter again each time getValue is called,
    	// instead of keeping the object.
    	ValueProvider valueProvider = new ValueProvider()
    	{
    		@Override
    		public Object getValue()
    		{
    			return chatsAdapter.getItem(position);
    		}
    	};
    	openChatCommand.run(valueProvider);
    }
    
    public void setEndChatCommand(ParameterizedCommand endChatCommand)
    {
    	this.endChatCommand = endChatCommand;
    }
    
    public void setOpenChatCommand(ParameterizedCommand openChatCommand)
    {
    	this.openChatCommand = openChatCommand;
    }

	public void setMarkReadCommand(ParameterizedCommand markReadCommand) {
		this.markReadCommand = markReadCommand;
	}

	public void setCallCommand(ParameterizedCommand callCommand) {
		this.callCommand = callCommand;
	}

	@Override
	public void onAdapterLongClickHandler(int position)
    {
        if (position == RecyclerView.NO_POSITION)
            return;
    	final Dialog dialog = new Dialog(getActivity());
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView(AppResources.Layouts.active_chat_option_dialog);
        dialog.setCanceledOnTouchOutside(true);

        ImageView avatar = (ImageView)dialog.findViewById(AppResources.Ids.avatar);
        TextView nickname = (TextView)dialog.findViewById(AppResources.Ids.nickname);
        TextView phone = (TextView)dialog.findViewById(AppResources.Ids.phone);
        TextView personalMessage = (TextView)dialog.findViewById(AppResources.Ids.personal_message);
    	LinearLayout openChat = (LinearLayout)dialog.findViewById(AppResources.Ids.option_chat);
    	LinearLayout endChat = (LinearLayout)dialog.findViewById(AppResources.Ids.option_end_chat);
    	LinearLayout markRead = (LinearLayout)dialog.findViewById(AppResources.Ids.option_mark_read);
    	LinearLayout call = (LinearLayout)dialog.findViewById(AppResources.Ids.option_call);
    	LinearLayout rejoinGroup = (LinearLayout)dialog.findViewById(AppResources.Ids.option_rejoin_group);

    	// The contact is captured once here, so every option acts on this object even if the list
    	// changes while the dialog is open.
    	final Contact2 contact = (Contact2) chatsAdapter.getItem(position);
    	final ValueProvider valueProvider = new ValueProvider()
    	{
    		@Override
    		public Object getValue()
    		{
    			return contact;
    		}
    	};
    	nickname.setText(contact.getDisplayName());
        // Open is offered only when the command accepts this contact; otherwise its row is removed
        // from the dialog layout.
        if (openChatCommand.canRun(valueProvider))
        {
            openChat.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    openChatCommand.run(valueProvider);
                }
            });
        }
        else
        {
            openChat.setVisibility(View.GONE);
        }
    	// Ending a chat goes through a yes/no confirmation. Either answer clears the activity's
    	// dialog slot, and yes runs the command first.
    	endChat.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((ViewActivityBase)getActivity()).setDialog(new AlertDialog.Builder(getActivity())
                        .setTitle(AppResources.StringIds.message_warning)
                        .setMessage(AppResources.StringIds.message_endChatWarn)
                        .setPositiveButton(AppResources.StringIds.button_yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                endChatCommand.run(valueProvider);
                                ((ViewActivityBase)getActivity()).setDialog(null);
                            }
                        })
                        .setNegativeButton(AppResources.StringIds.button_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ViewActivityBase)getActivity()).setDialog(null);
                            }
                        })
                        .show());
            }
        });
    	// Mark-read also asks for confirmation: OK runs the command, and Cancel clears the
    	// activity's dialog slot.
    	markRead.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((ViewActivityBase)getActivity()).setDialog(new AlertDialog.Builder(getActivity())
                        .setMessage(AppResources.StringIds.mark_read_message)
                        .setPositiveButton(AppResources.StringIds.button_ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                markReadCommand.run(valueProvider);
                            }
                        })
                        .setNegativeButton(AppResources.StringIds.button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ViewActivityBase)getActivity()).setDialog(null);
                            }
                        })
                        .show());
            }
        });
        // Rejoin is made visible only when the command accepts this contact; otherwise it keeps
        // the visibility the layout gives it.
        if (rejoinGroupCommand.canRun(valueProvider))
        {
            rejoinGroup.setVisibility(View.VISIBLE);
            rejoinGroup.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    rejoinGroupCommand.run(valueProvider);
                }
            });
        }

        // The settings for the contact's account supply the connection used to load the avatar
        // and, for roster contacts, the resolved status message.
        ContactsManager contactsManager = ConnectionManager.getSettings(contact.getAccount());

        ContactAvatarLoader.loadAvatar(new AvatarTarget(avatar) ,contact, getActivity(), contactsManager.getConnection());

        // Roster contacts get the phone, avatar preview, status message and call rows, and group
        // chats have those rows hidden. Any other Contact2 type keeps the layout defaults.
        if (contact instanceof Contact) {
            final Contact rosterContact = (Contact) contact;
            // A selected contact gets the blocked icon to the left of the nickname and no call
            // option.
            if (rosterContact.isSelected()) {
                call.setVisibility(View.GONE);
                Drawable blockedDrawable = this.getActivity().getResources().getDrawable(AppResources.DrawableIds.blocked);
                nickname.setCompoundDrawablesWithIntrinsicBounds(blockedDrawable, null, null, null);
            }

            // The phone row shows the local part of the contact's JID, which is the part before
            // the @.
            phone.setText(rosterContact.getJid().getLocalPart());
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((RosterViewActivity) getActivity()).preventEncrypt = true;
                    // preventEncrypt is set on the host before the intent is built, so it stays
                    // set even when no intent results. The avatar is loaded at 600x600 and
                    // re-encoded as PNG for the full-screen viewer.
                    Bitmap image = ImageLoader.loadAvatar(getActivity(), rosterContact.getJid(), rosterContact.getAccount(), 600, 600, false);
                    Intent intent = ShareIntents.createFullScreenImageIntent(getActivity(), null, ImageLoader.bitmapToPng(image), Long.MAX_VALUE, true);
                    // createFullScreenImageIntent can return null; in that case nothing is
                    // started.
                    if (intent != null) {
                        startActivity(intent);
                    }

                }
            });

            String personalMessageS = contactsManager.resolveContact(rosterContact.getJid()).getStatusMessage();
            // A null or empty status message hides the row instead of showing a blank line.
            if(!StringUtils.isNullOrEmpty(personalMessageS)){
                personalMessage.setVisibility(View.VISIBLE);
                personalMessage.setText(personalMessageS);
            }else{
                personalMessage.setVisibility(View.GONE);
            }


            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // canRun is checked at click time, not when the dialog is built. The call row
                    // therefore stays visible, and a call that cannot run shows the VoIP error
                    // instead.
                    if (callCommand.canRun(valueProvider)) {
                        callCommand.run(valueProvider);
                    } else {
                        ((RosterViewActivity) getActivity()).showVoipError(rosterContact);
                    }
                }
            });
        } else if (contact instanceof GroupChat){
            phone.setVisibility(View.GONE);
            personalMessage.setVisibility(View.GONE);
            call.setVisibility(View.GONE);
        }

        ((ViewActivityBase)getActivity()).setDialog(dialog);
    }

    @Override
    public void onAdapterCheckedChangedHandler(int position, boolean isChecked, CompoundButton buttonView) {

    }

    /**
     * May be called off the UI thread, because the change is posted to it. The change is dropped
     * silently if the fragment has no view yet or the layout has no notification view.
     * getActivity() is used before posting, so the fragment must be attached.
     */
    public void setNotificationVisible(final boolean visible) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) {
                    return;
                }

                View notification = getView().findViewById(AppResources.Ids.notification);
                if (notification == null) {
                    return;
                }
                if (visible) {
                    notification.setVisibility(View.VISIBLE);
                } else {
                    notification.setVisibility(View.GONE);
                }
            }
        });
    }

    public void setRejoinGroupCommand(ParameterizedCommand rejoinGroupCommand) {
        this.rejoinGroupCommand = rejoinGroupCommand;
    }

    /**
     * The adapter must be non-null, because it is told at once to report its events to this
     * fragment. The empty view and RecyclerView are wired here only if onCreateView has already
     * created them.
     */
    public void setChatsAdapter(ActiveChatsAdapter chatsAdapter){
        this.chatsAdapter = chatsAdapter;
        this.chatsAdapter.setParentView(this);
        if(emptyView != null){
            this.chatsAdapter.setEmptyView(emptyView);
        }
        if (recyclerView != null) {
            recyclerView.setAdapter(chatsAdapter);
        }
    }
}
