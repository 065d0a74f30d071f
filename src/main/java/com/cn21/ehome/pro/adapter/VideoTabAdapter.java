/*
 * Builds a row of text tabs from a string array on top of BaseItemAdapter and moves a selection
 * indicator between them. The base adapter calls createViewHolder and bindView, which pass the
 * work to inflateTabView and bindTab. bindTab stores each position's holder in viewHolders, and
 * selectTab changes only those stored holders, so tabs must be bound before a selection has any
 * visible effect. refresh empties the map so that the next bind pass stores fresh holders.
 * selectedIndex is shared between the two: selectTab writes it and bindTab reads it and can reset
 * it.
 */
package com.cn21.ehome.pro.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.x_base.BaseItemAdapter;
import com.cn21.ehome.pro.x_utils.DensityUtils;

public class VideoTabAdapter extends BaseItemAdapter {
    private Context context;
    private String[] tabs;
    private OnTabClickListener itemClickListener;
    /**
     * The index of the highlighted tab. bindTab resets it to 0 when it falls outside the current
     * tabs array.
     */
    public int selectedIndex;

    /**
     * Maps a tab position to the holder first bound there. selectTab reads these holders to hide
     * and show indicators.
     */
    private SparseArray<TabViewHolder> viewHolders = new SparseArray<>();

    /**
     * The distance the indicator slides, in dp. selectTab converts it to pixels with
     * DensityUtils.dpToPx.
     */
    private float tabWidth = 80;

    public VideoTabAdapter(Context context,String[] tabs) {
        this.context = context;
        this.tabs =tabs;
    }

    @Override
    protected Object getData() {
        return tabs;
    }

    public TabViewHolder inflateTabView(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_video_tab_layout, parent, false);
        return new TabViewHolder(view);
    }

    public void setOnTabClickListener(OnTabClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    protected void bindTab(ViewGroup parent, TabViewHolder viewHolder, View convertView, int position) {
        viewHolder.title.setText(tabs[position]);
        if (position == 0) {
            viewHolder.title.setTextSize(DensityUtils.toTextSize(context, 42));
        } else {
            viewHolder.title.setTextSize(DensityUtils.toTextSize(context, 42));
        }
        // The lambda captures this position. If no listener has been set, a click throws
        // NullPointerException.
        viewHolder.title.setOnClickListener(v -> {
            itemClickListener.onTabClick(position);
        });

        // Covers an index left over from a longer array. For example, an index of 4 with three
        // tabs becomes 0.
        if(selectedIndex>=tabs.length){
            selectedIndex = 0;
        }
        // Only the first holder bound for each position is remembered
        if(viewHolders.indexOfKey(position)<0) {
            viewHolders.put(position, viewHolder);

            // The indicator colour is set only when a holder is first stored, so later rebinds of
            // the same position leave it unchanged.
            if (position == selectedIndex) {
                viewHolder.indicator.setBackgroundResource(R.drawable.shape_line_white_radius2);
            } else {
                viewHolder.indicator.setBackgroundColor(context.getResources().getColor(R.color.color_298cff));
            }
        }
    }

    /**
     * Does nothing, and leaves selectedIndex unchanged, until at least one tab has been bound.
     * Otherwise it hides the old tab's indicator and shows the new one's.
     */
    public void selectTab(int position){
        int pre = selectedIndex;
        if(viewHolders.size()>0){

            selectedIndex = position;
            // Neighbouring tabs slide the indicator across, others switch it directly
            if(Math.abs(pre-selectedIndex)==1){
                viewHolders.get(pre).indicator.setBackgroundResource(R.drawable.shape_line_white_radius2);
                viewHolders.get(position).indicator.setBackgroundResource(R.drawable.shape_line_white_radius2);
                Animation animation;
                int viewWidth = DensityUtils.dpToPx(context, tabWidth);
                // Moving from 1 to 2, the old bar slides from 0 to +width while the new bar slides
                // in from -width to 0, so the bar appears to travel right. Moving the other way
                // mirrors both animations.
                if(pre<selectedIndex){
                    animation = new TranslateAnimation(0,viewWidth,0,0);
                }else{
                    animation = new TranslateAnimation(0,-viewWidth,0,0);
                }
                // Both the outgoing and the incoming slide last 100 ms.
                animation.setDuration(100);
                viewHolders.get(pre).indicator.startAnimation(animation);
                viewHolders.get(pre).indicator.setVisibility(View.INVISIBLE);
                viewHolders.get(pre).title.setTextSize(DensityUtils.toTextSize(context, 42));
                if(pre<selectedIndex){
                    animation = new TranslateAnimation(-viewWidth,0,0,0);
                }else{
                    animation = new TranslateAnimation(viewWidth,0,0,0);
                }
                animation.setDuration(100);
                viewHolders.get(position).indicator.startAnimation(animation);
                viewHolders.get(position).indicator.setVisibility(View.VISIBLE);
                viewHolders.get(position).title.setTextSize(DensityUtils.toTextSize(context, 42));
            }else{
                // Tabs that are not next to each other swap visibility at once, with no animation.
                viewHolders.get(pre).indicator.setBackgroundResource(R.drawable.shape_line_white_radius2);
                viewHolders.get(position).indicator.setBackgroundResource(R.drawable.shape_line_white_radius2);
                viewHolders.get(pre).indicator.setVisibility(View.INVISIBLE);
                viewHolders.get(pre).title.setTextSize(DensityUtils.toTextSize(context, 42));
                viewHolders.get(position).indicator.setVisibility(View.VISIBLE);
                viewHolders.get(position).title.setTextSize(DensityUtils.toTextSize(context, 42));
            }

        }
    }

    @Override
    protected void bindView(ViewGroup parent, ItemViewHolder viewHolder, View convertView, int position) {
        bindTab(parent, (TabViewHolder) viewHolder, convertView, position);
    }

    @Override
    public ItemViewHolder createViewHolder(ViewGroup parent) {
        return inflateTabView(parent);
    }

    @Override
    public void refresh() {
        super.refresh();
        if(viewHolders.size()>0){
            viewHolders.clear();
        }
    }

    /**
     * A non-static inner class, so each holder is tied to its adapter instance.
     */
    class TabViewHolder extends ItemViewHolder {
        TextView title;
        View indicator;

        TabViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tv_main_groupname);
            indicator = itemView.findViewById(R.id.v_main_groupname_foucus);
        }
    }

    public interface OnTabClickListener {
        void onTabClick(int position);
    }
}
