/*
 * Holds the views of a section header row, looked up by id in the inflated layout, plus groupId,
 * which SectionHeaderItem writes under the holder's lock when binding.
 */
package com.tellevel.astrachat.views.roster;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melreno.astrachat.AppResources.Ids;

public class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
    public TextView groupName;
    public TextView connectionStatus;
    public ImageView icon;
    public long groupId;

    public SectionHeaderViewHolder(View itemView) {
        super(itemView);

           groupName = (TextView)itemView.findViewById(Ids.group_name);
           connectionStatus = (TextView)itemView.findViewById(Ids.connection_status);
    }
}
