/*
 * Lays out a horizontal trail of group names, such as a path of nested groups, from a list of maps
 * whose keys are the names. The last item is drawn as the current group: filled background, white
 * text, no arrow, and a visible right gap. Earlier items are outlined and show an arrow. Only the
 * first item reserves space for a left gap.
 */
package com.cn21.ehome.pro.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn21.ehome.pro.R;

import java.util.List;
import java.util.Map;

public class GroupTabAdapter extends RecyclerView.Adapter<GroupTabAdapter.RegionGroupViewHolder> {
    private Context context;
    /**
     * Each map is expected to carry the name as a key. A map with more than one key shows only the
     * key iterated last.
     */
    private List<Map<String, Object>> groups;

    class RegionGroupViewHolder extends RecyclerView.ViewHolder {
        private ImageView leftGap;
        private ImageView rightGap;
        private ImageView arrow;
        private TextView groupName;

        RegionGroupViewHolder(View view) {
            super(view);
            leftGap = view.findViewById(R.id.iv_left_gap);
            rightGap = view.findViewById(R.id.iv_right_gap);
            arrow = view.findViewById(R.id.iv_right_arrow);
            groupName = view.findViewById(R.id.tv_group_name);
            // These start hidden in the constructor, but bindGroup sets all three again for each
            // position. A recycled holder therefore never keeps a previous row's state.
            leftGap.setVisibility(View.GONE);
            rightGap.setVisibility(View.GONE);
            arrow.setVisibility(View.GONE);
        }
    }

    @Override
    public RegionGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGroupViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RegionGroupViewHolder holder, int position) {
        bindGroup(holder, position);
    }

    public GroupTabAdapter(Context context, List<Map<String, Object>> itemLists){
        this.context = context;
        this.groups = itemLists;
    }

    public void refreshGroups(List<Map<String, Object>> itemLists){
        this.groups = itemLists;
        notifyDataSetChanged();
    }

    public RegionGroupViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
        return new RegionGroupViewHolder(LayoutInflater.from(context).inflate(R.layout.item_region_group_layout,parent,false));
    }

    public void bindGroup(RegionGroupViewHolder holder, int position) {
        // INVISIBLE keeps a leading margin on the first item only. With three groups, position 0
        // gets the gap and positions 1 and 2 collapse it.
        if(position == 0)
            holder.leftGap.setVisibility(View.INVISIBLE);
        else
            holder.leftGap.setVisibility(View.GONE);
        // The check uses the current list size, so after refreshGroups adds an item the old last
        // item must be rebound to lose its highlight. notifyDataSetChanged does that.
        if(position == groups.size() - 1) {
            holder.groupName.setBackgroundResource(R.drawable.shape_solid_298cff);
            holder.groupName.setTextColor(context.getResources().getColor(R.color.color_white));
            holder.arrow.setVisibility(View.GONE);
            holder.rightGap.setVisibility(View.VISIBLE);
        } else {
            holder.groupName.setBackgroundResource(R.drawable.shape_stroke_298cff_soild_white);
            holder.groupName.setTextColor(context.getResources().getColor(R.color.color_298cff));
            holder.arrow.setVisibility(View.VISIBLE);
            holder.rightGap.setVisibility(View.GONE);
        }
        // An empty map leaves groupName null, and the row is given null as its text.
        Map<String, Object> item = groups.get(position);
        // The group name is stored as the map's key; the last key wins.
        String groupName = null;
        for (Map.Entry<String, Object> entry : item.entrySet()) {
            groupName = entry.getKey();
        }
        holder.groupName.setText(groupName);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }
}
