/*
 * Draws the main tab bar from static arrays in AppConfig: titles, normal and selected icons, and
 * red-dot flags, all indexed by tab position. The selected tab uses the selected icon and the
 * accent colour, and every other tab uses the normal icon and grey. Clicking a tab moves the
 * ViewPager to that page. The highlight changes only when setSelectedPosition is called.
 */
package com.cn21.ehome.pro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.x_base.BaseItemAdapter;
import com.cn21.ehome.pro.x_config.AppConfig;
import com.cn21.ehome.pro.x_widget.x_custom.CustomViewPager;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class TabItemAdapter extends BaseItemAdapter {
    private Context context;
    private CustomViewPager viewPager;
    /**
     * Read once from AppConfig when the adapter is created. Later changes to AppConfig.selectedTab
     * do not reach this field unless setSelectedPosition is called.
     */
    private int selectedPosition = AppConfig.selectedTab;

    class TabViewHolder extends ItemViewHolder {
        RelativeLayout container;
        ImageView icon;
        ImageView redPoint;
        TextView title;

        TabViewHolder(View view) {
            super(view);
            container = (RelativeLayout) view.findViewById(R.id.rl_tab_item);
            icon = (ImageView) view.findViewById(R.id.iv_tab_icon);
            redPoint = (ImageView) view.findViewById(R.id.iv_tab_red_point);
            title = (TextView) view.findViewById(R.id.tv_tab_name);
        }
    }

    public TabItemAdapter(Context context, CustomViewPager viewPager) {
        this.context = context;
        this.viewPager = viewPager;
    }

    @Override
    protected Object getData() {
        // The titles array is handed to the base adapter as its data. tabSelectedIcons,
        // tabNormalIcons and tabChecked must be at least as long, or binding throws.
        return AppConfig.tabTitles;
    }

    public TabViewHolder createTabViewHolder(ViewGroup viewGroup) {
        return new TabViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_main_tab_layout, viewGroup, false));
    }

    @Override
    protected void bindView(ViewGroup viewGroup, ItemViewHolder itemViewHolder, View view, final int position) {
        bindTabItem(viewGroup, (TabViewHolder) itemViewHolder, view, position);
    }

    protected void bindTabItem(ViewGroup viewGroup, TabViewHolder tabViewHolder, View view, int position) {
        tabViewHolder.title.setText(AppConfig.tabTitles[position]);
        // The icon is made non-clickable so that taps reach the container's listener set below.
        tabViewHolder.icon.setClickable(false);
        if (position == this.selectedPosition) {
            tabViewHolder.icon.setImageResource(AppConfig.tabSelectedIcons[position]);
            tabViewHolder.title.setTextColor(this.context.getResources().getColor(R.color.color_298cff));
        } else {
            tabViewHolder.icon.setImageResource(AppConfig.tabNormalIcons[position]);
            tabViewHolder.title.setTextColor(this.context.getResources().getColor(R.color.color_828282));
        }
        if (AppConfig.tabChecked[position]) {
            // The dot switches only between GONE and VISIBLE. A dot that is INVISIBLE stays
            // INVISIBLE whatever the flag says.
            if (tabViewHolder.redPoint.getVisibility() == View.GONE) {
                tabViewHolder.redPoint.setVisibility(View.VISIBLE);
            }
        } else if (tabViewHolder.redPoint.getVisibility() == View.VISIBLE) {
            tabViewHolder.redPoint.setVisibility(View.GONE);
        }
        // The listener is replaced on every bind and captures this row's position. The position is
        // the only thing it uses, so a recycled view always targets the page it now shows.
        tabViewHolder.container.setOnClickListener(v -> {
            try {
                // The page is switched here, but the selected highlight is not. That changes only
                // after setSelectedPosition is called.
                viewPager.setCurrentItem(position);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        });
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Rebinds every tab, so the old selection loses its highlight and the new one gains it in
        // the same pass.
        notifyDataSetChanged();
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    public ItemViewHolder createViewHolder(ViewGroup viewGroup) {
        return createTabViewHolder(viewGroup);
    }
}
