/*
 * Fragment that shows one roster adapter in a vertical RecyclerView and forwards checkbox changes
 * to the hosting SelectItemViewActivity, which decides whether a selection sticks. setAdapter may
 * run before or after the view exists: onCreateView binds any adapter already set, and setAdapter
 * binds directly once the list exists.
 */
package com.tellevel.astrachat.views.contact;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;

import com.melreno.astrachat.AppResources;

import com.tellevel.astrachat.views.AdapterEventListener;
import com.tellevel.astrachat.views.SelectItemViewActivity;
import com.tellevel.astrachat.views.roster.RosterAdapter;

import unnamed.Contact2;

public class SelectContactFragment extends Fragment implements AdapterEventListener {
    private RecyclerView recyclerView;
    private RosterAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.Layouts.contact_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(AppResources.Ids.contact_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Binds the adapter given earlier through setAdapter; if none was given yet, setAdapter
        // binds it later.
        recyclerView.setAdapter(adapter);
        // Keeps the soft keyboard hidden while this list is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(recyclerView != null) {
            // Detaches the adapter from the list before the reference is dropped.
            recyclerView.setAdapter(null);
        }
        adapter = null;
    }

    @Override
    public void onAdapterClickHandler(int position) {
    }

    @Override
    public void onAdapterCheckedChangedHandler(int position, boolean isChecked, CompoundButton buttonView) {
        // -1 is RecyclerView.NO_POSITION; there is no item to act on.
        if(position == -1){
            return;
        }
        // Assumes every adapter item is a Contact2.
        Contact2 contact = (Contact2) adapter.getItem(position);
        SelectItemViewActivity activity = (SelectItemViewActivity) getActivity();
        if(isChecked) {
            boolean added = activity.selectContact(contact);
            // If the activity refuses the contact, the checkbox is set back to unchecked.
            buttonView.setChecked(added);
        } else {
            activity.unSelectContact(contact);
        }
    }

    @Override
    public void onAdapterLongClickHandler(int position) {
    }

    public void setAdapter(RosterAdapter adapter) {
        this.adapter = adapter;
        if(recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
        // The adapter must be non-null, since setParentView is called on it unconditionally.
        this.adapter.setParentView(this);
    }
}
