/*
 * Header row holding a string resource id. bindView stamps the holder with stableId under the
 * holder's lock, shows the resolved text in the accent colour, and hides the icon when sectionType
 * is 4, the value RosterAdapter2.updateSection sets.
 */
package com.tellevel.astrachat.views.roster;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.ui.helpers.AvatarDrawables;

public class SectionHeaderItem extends RosterItem<Integer> {
    protected int sectionType;

    @Override
    public boolean equals(Object item) {
        if (item instanceof SectionHeaderItem)
            return ((SectionHeaderItem) item).getData().equals(getData());
        else if (item instanceof String)
            return item.equals(getData());

        return false;
    }

    public void setSectionType(int sectionType) {
        this.sectionType = sectionType;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder ptr) {
        SectionHeaderViewHolder holder = (SectionHeaderViewHolder) ptr;

        synchronized (holder) {
            holder.groupId = stableId;
        }

        holder.groupName.setText(provider.getActivity().getString(data));
        holder.groupName.setTextColor(AvatarDrawables.getAccentColor(provider.getActivity()));
        switch (sectionType) {
            case 4:
                // INVISIBLE hides the icon but keeps its space, so the header text does not shift.
                holder.icon.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    protected SectionHeaderItem() {
        super(null, 0, null);
    }
}
