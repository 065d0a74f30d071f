/*
 * Builds the menu rows from static arrays in AppConfig: an icon, a title and a flag for a red dot,
 * all indexed by row position. The number of rows is the length of the titles array, so the other
 * arrays must be at least as long. Any exception during binding is printed and swallowed, which
 * leaves that row only partly updated.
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
import com.cn21.ehome.pro.x_config.AppConfig;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {
    private Context context;

    class MenuViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private ImageView redPoint;
        private TextView nameText;
        private TextView divider;

        MenuViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.iv_item_icon);
            redPoint = (ImageView) view.findViewById(R.id.iv_red_point);
            nameText = (TextView) view.findViewById(R.id.tv_item_name);
            divider = (TextView) view.findViewById(R.id.tv_line);
        }
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMenuViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(MenuAdapter.MenuViewHolder holder, int position) {
        bindMenuItem(holder, position);
    }

    public MenuAdapter(Context context) {
        this.context = context;
    }

    public MenuViewHolder createMenuViewHolder(ViewGroup viewGroup, int viewType) {
        return new MenuViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_myfragment_menu_layout, viewGroup, false));
    }

    /**
     * No data is held here, so a refresh only redraws rows from the current contents of the shared
     * arrays. Changes made to those arrays elsewhere appear only after this call.
     */
    public void refreshMenu() {
        notifyDataSetChanged();
    }

    public void bindMenuItem(MenuViewHolder menuViewHolder, int position) {
        try {
            // If menuIcons is shorter than menuTitles, the out-of-range index throws here. The
            // catch below then skips the title, the dot and the divider for that row.
            menuViewHolder.icon.setImageResource(AppConfig.menuIcons[position]);
            menuViewHolder.nameText.setText(AppConfig.menuTitles[position]);
            // INVISIBLE keeps the dot's space, so titles line up whether or not the dot shows.
            if (AppConfig.menuChecked[position]) {
                menuViewHolder.redPoint.setVisibility(View.VISIBLE);
            } else {
                menuViewHolder.redPoint.setVisibility(View.INVISIBLE);
            }
            // Only the last row hides the divider; every other row shows it again, also on a
            // holder that last showed the last row.
            if (position == AppConfig.menuTitles.length - 1) {
                menuViewHolder.divider.setVisibility(View.GONE);
            } else {
                menuViewHolder.divider.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public int getItemCount() {
        return AppConfig.menuTitles.length;
    }
}
