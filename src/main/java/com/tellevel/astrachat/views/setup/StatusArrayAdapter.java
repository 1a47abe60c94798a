package com.tellevel.astrachat.views.setup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.melreno.astrachat.AppResources;

import app.xmpp.Packet;
import unnamed.CustomStatus;

/** The availability spinner's rows: the status text, and the presence icon of its availability. */
public class StatusArrayAdapter extends ArrayAdapter<CustomStatus> {
    private final int iconViewId;

    public StatusArrayAdapter(Context context, int layoutId, int textViewId, int iconViewId, CustomStatus[] statuses) {
        super(context, layoutId, textViewId, statuses);
        this.iconViewId = iconViewId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindIcon(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindIcon(position, super.getDropDownView(position, convertView, parent));
    }

    private View bindIcon(int position, View row) {
        ImageView icon = (ImageView) row.findViewById(iconViewId);
        Packet.Availability availability = getItem(position).getAvailability();
        if (availability == Packet.Availability.AWAY || availability == Packet.Availability.XA) {
            icon.setImageResource(AppResources.DrawableIds.away);
        } else if (availability == Packet.Availability.DND) {
            icon.setImageResource(AppResources.DrawableIds.dnd);
        } else {
            icon.setImageResource(AppResources.DrawableIds.chat);
        }
        return row;
    }
}
