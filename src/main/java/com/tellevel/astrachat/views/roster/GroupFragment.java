/*
 * Lists group chats in a RecyclerView and routes adapter events to injected commands. A tap picks
 * the rejoin or open command from the group's type. A long press on a group opens an options
 * dialog whose edit, exit and delete entries appear only when their command accepts that group;
 * exit and delete ask for confirmation and record a tracking event before acting. The adapter can
 * be set before or after onCreateView, since each side wires up what the other has created, and
 * onDestroy drops the adapter and commands.
 */
package com.tellevel.astrachat.views.roster;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellevel.astrachat.views.AdapterEventListener;
import com.tellevel.astrachat.views.ViewActivityBase;

import app.groupchat.GroupChat;

import app.ui.helpers.ContactAvatarLoader;

import imaging.AvatarTarget;

import com.melreno.astrachat.AppResources;

import app.services.TempFileProvider;

import unnamed.ParameterizedCommand;
import unnamed.ValueProvider;

public class GroupFragment extends Fragment implements AdapterEventListener
{
    /**
     * Set through setGroupAdapter and null until then, so onCreateView may attach a null adapter
     * that setGroupAdapter later replaces.
     */
    private RosterAdapter3 groupAdapter;
    /**
     * Injected commands. Each is called with no null check from the tap or dialog paths, so each
     * must be set before those paths run.
     */
    private ParameterizedCommand openGroupCommand;
    private ParameterizedCommand editCommand;
    private ParameterizedCommand deleteCommand;
    private ParameterizedCommand exitCommand;
    private ParameterizedCommand rejoinCommand;
    private RecyclerView recyclerView;
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance){

        View view = inflater.inflate(AppResources.Layouts.group_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(AppResources.Ids.group_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // A fixed size lets the RecyclerView skip re-measuring itself when items change; the
        // adapter attached on the next line may still be null.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(groupAdapter);
        emptyView = view.findViewById(AppResources.Ids.empty_view);
        if(groupAdapter != null){
            groupAdapter.setEmptyView(emptyView);
        }

        return view;
    }

    @Override
    public void onAdapterClickHandler(int position)
    {

        // NO_POSITION (-1) means the row has lost its adapter position, so nothing is looked up
        // for it.
        if (position == RecyclerView.NO_POSITION)
            return;

        final Object item = groupAdapter.getItem(position);
        // Non-group items do nothing on tap.
        if (item instanceof GroupChat)
        {
            final GroupChat groupChat = ((GroupChat)item);
            // Type values other than 1, 3, 4 and 5 match neither branch, so tapping such a group
            // does nothing.
            int groupState =groupChat.getType();

            // states 3 and 4 go through rejoin, states 1 and 5 open the group directly
            if (groupState == 3 || groupState == 4) {
                // Both providers return the GroupChat object captured here, so the command gets
                // the tapped group even if the list changes later.
                rejoinCommand.run(new ValueProvider(){
                    @Override
                    public Object getValue()
                    {
                        return groupChat;
                    }
                });
            } else if (groupState == 1 || groupState == 5){
                openGroupCommand.run(new ValueProvider()
                {
                    @Override
                    public Object getValue()
                    {
                        return groupChat;
                    }
                });
            }
        }
    }

    public void setOpenGroupCommand(ParameterizedCommand openGroupCommand)
    {
        this.openGroupCommand = openGroupCommand;
    }

    public void setEditCommand(ParameterizedCommand editCommand)
    {
        this.editCommand = editCommand;
    }

    public void setDeleteCommand(ParameterizedCommand deleteCommand)
    {
        this.deleteCommand = deleteCommand;
    }

    public void setExitCommand(ParameterizedCommand exitCommand){
        this.exitCommand = exitCommand;
    }

    public void setRejoinCommand(ParameterizedCommand rejoinCommand) {
        this.rejoinCommand = rejoinCommand;
    }

    @Override
    public void onAdapterLongClickHandler(int position)
    {
        if (position == RecyclerView.NO_POSITION)
            return;
        // Only group rows open the options dialog, which is what lets showGroupOptionsDialog cast
        // the item to GroupChat.
        if (groupAdapter.getItem(position) instanceof GroupChat)
        {
            showGroupOptionsDialog(position);
        }
    }

    /**
     * The method is public, so it repeats the NO_POSITION guard for callers that bypass the
     * long-press handler.
     */
    public void showGroupOptionsDialog(int position) {
        if (position == RecyclerView.NO_POSITION)
            return;
        final GroupChat groupChat = (GroupChat)groupAdapter.getItem(position);
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(AppResources.Layouts.groupchat_option_dialog);
        dialog.setCanceledOnTouchOutside(true);
        ImageView avatarView =(ImageView)dialog.findViewById(AppResources.Ids.avatar);
        TextView textView = (TextView)dialog.findViewById(AppResources.Ids.group_name);
        LinearLayout edit = (LinearLayout)dialog.findViewById(AppResources.Ids.option_edit);
        LinearLayout delete = (LinearLayout)dialog.findViewById(AppResources.Ids.option_delete);
        LinearLayout exit = (LinearLayout)dialog.findViewById(AppResources.Ids.option_exit);
        // The display name is read once and reused in the header and in both confirmation
        // messages.
        final String name = groupChat.getDisplayName();
        textView.setText(name);
        // No connection is passed when loading a group avatar, unlike the contact avatar in the
        // chats list.
        ContactAvatarLoader.loadAvatar(new AvatarTarget(avatarView) ,groupChat, getActivity(), null);

        final ValueProvider valueProvider = new ValueProvider()
        {
            @Override
            public Object getValue() {
                return groupChat;
            }
        };

        // Edit runs at once with no confirmation; if the command rejects this group, the row is
        // removed from the dialog.
        if (editCommand.canRun(valueProvider))
        {
            edit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    editCommand.run(valueProvider);
                }
            });
        }
        else
        {
            edit.setVisibility(View.GONE);
        }
        // Exit confirms with the group name formatted into the warning text. On OK the event is
        // tracked before the command runs, and then the activity's dialog slot is cleared.
        if (exitCommand.canRun(valueProvider)) {
            exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ViewActivityBase)getActivity()).setDialog(new AlertDialog.Builder(getActivity())
                        .setTitle(AppResources.StringIds.message_warning)
                        .setMessage(String.format(getString(AppResources.StringIds.message_warning_exit_groupchat), name))
                        .setPositiveButton(AppResources.StringIds.button_ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                TempFileProvider.get().trackEvent("RosterFragment", "exit groupchat", null, null);
                                exitCommand.run(valueProvider);
                                ((ViewActivityBase)getActivity()).setDialog(null);
                            }
                        })
                        .setNegativeButton(AppResources.StringIds.button_cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                ((ViewActivityBase)getActivity()).setDialog(null);
                            }
                        })
                        .show());
                }
            });
        }else{
            exit.setVisibility(View.GONE);
        }
        // Delete follows the same pattern as exit, with getString putting the name into the
        // warning text.
        if (deleteCommand.canRun(valueProvider))
        {
            delete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ((ViewActivityBase)getActivity()).setDialog(new AlertDialog.Builder(getActivity())
                        .setTitle(AppResources.StringIds.message_warning)
                        .setMessage(getString(AppResources.StringIds.message_warning_delete_groupchat, name))
                        .setPositiveButton(AppResources.StringIds.button_ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                TempFileProvider.get().trackEvent("RosterFragment", "delete groupchat", null, null);
                                deleteCommand.run(valueProvider);
                                ((ViewActivityBase)getActivity()).setDialog(null);
                            }
                        })
                        .setNegativeButton(AppResources.StringIds.button_cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                ((ViewActivityBase)getActivity()).setDialog(null);
                            }
                        })
                        .show());
                    }
            });
        }
        else
        {
            delete.setVisibility(View.GONE);
        }
        ((ViewActivityBase)getActivity()).setDialog(dialog);
    }


    /**
     * The adapter must be non-null, because it is told at once to send its events here. The empty
     * view and RecyclerView are wired here only when the view already exists.
     */
    public void setGroupAdapter(RosterAdapter3 adapter){
        groupAdapter = adapter;
        groupAdapter.setParentView(this);
        if(emptyView != null){
            groupAdapter.setEmptyView(emptyView);
        }
        if (recyclerView != null)
            recyclerView.setAdapter(groupAdapter);
    }

    @Override
    public void onDestroy(){
        // After super runs, the RecyclerView lets go of the adapter, and the adapter and all
        // command references are cleared so the fragment holds none of them after destruction.
        super.onDestroy();
        if (recyclerView != null)
            recyclerView.setAdapter(null);
        editCommand = null;
        deleteCommand = null;
        exitCommand = null;
        rejoinCommand = null;
        openGroupCommand = null;
        groupAdapter = null;
    }

    /**
     * Checkbox changes from the adapter are ignored in this list.
     */
    @Override
    public void onAdapterCheckedChangedHandler(int position, boolean isChecked, CompoundButton buttonView) {
    }
}
