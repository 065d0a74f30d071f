/*
 * Shows either a list of groups or a list of devices in one RecyclerView, chosen by the listType
 * string. That string drives both the item count and the binding. Each group row shows the group
 * name, a formatted online-and-total count, and a folder icon. Each device row shows the device
 * name and an icon picked from its bound, cloud and online flags. refreshData swaps both lists and
 * the mode together and then redraws every row.
 */
package com.cn21.ehome.pro.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.x_bean.GroupListResult;
import com.cn21.ehome.pro.x_bean.OrgTreeDeviceDataBean;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceListViewHolder> {
    private Context context;
    /**
     * These initial empty lists are replaced by whatever the constructor receives, so a null list
     * passed in stays null.
     */
    private List<GroupListResult.GroupItem> groupBeans = new ArrayList<>();
    private List<OrgTreeDeviceDataBean.DeviceInfo> deviceBeans = new ArrayList<>();
    /**
     * Only "showGroupDataList" and "showDeviceDataList" are handled. With any other value the
     * count is 0 and binding does nothing. A null value throws NullPointerException, because
     * Java's switch on a String dereferences it.
     */
    private String listType;

    static class DeviceListViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView name;
        private TextView onlineCount;
        private TextView onPlay;

        DeviceListViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.iv_left_icon);
            name = (TextView) view.findViewById(R.id.tv_group_name);
            onlineCount = (TextView) view.findViewById(R.id.tv_device_online_count);
            onPlay = (TextView) view.findViewById(R.id.tv_onplay);
        }
    }

    @Override
    public DeviceListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDeviceViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(DeviceListViewHolder holder, int position) {
        bindDeviceItem(holder, position);
    }

    public DeviceListAdapter(Context context, List<GroupListResult.GroupItem> groupBeans, List<OrgTreeDeviceDataBean.DeviceInfo> deviceBeans, String listType){
        this.context = context;
        this.groupBeans = groupBeans;
        this.deviceBeans = deviceBeans;
        this.listType = listType;
    }

    public void refreshData(List<GroupListResult.GroupItem> groupBeans, List<OrgTreeDeviceDataBean.DeviceInfo> deviceBeans, String listType){
        this.groupBeans = groupBeans;
        this.deviceBeans = deviceBeans;
        this.listType = listType;
        // The new lists are kept by reference. Later changes made to them by the caller show up
        // only after another notify call.
        notifyDataSetChanged();
    }

    public DeviceListViewHolder createDeviceViewHolder(ViewGroup parent, int viewType) {
        return new DeviceListViewHolder(LayoutInflater.from(context).inflate(R.layout.item_region_list_layout,parent,false));
    }

    public void bindDeviceItem(DeviceListViewHolder holder, int position) {
        switch (listType) {
            case "showGroupDataList":
                holder.name.setText(groupBeans.get(position).getName());
                // The online_count string resource is filled with the online and total counts as
                // text and then parsed as HTML, so the resource may carry markup.
                holder.onlineCount.setText(Html.fromHtml(context.getResources().getString(R.string.online_count,String.valueOf(groupBeans.get(position).getOnlineDeviceCount()),String.valueOf(groupBeans.get(position).getDeviceCount()))));
                // Visibility is set again on every bind, because a recycled holder may last have
                // shown a device row, which hides this view.
                holder.onlineCount.setVisibility(View.VISIBLE);
                Glide.with(context).load(R.drawable.icon_region_list_folder).into(holder.icon);
                holder.onPlay.setVisibility(View.GONE);
                break;
            case "showDeviceDataList":
                holder.name.setText(deviceBeans.get(position).getDeviceName());
                // INVISIBLE rather than GONE keeps the count's space, so device rows keep the same
                // layout as group rows.
                holder.onlineCount.setVisibility(View.INVISIBLE);
                boolean bandStatus = deviceBeans.get(position).isBandStatus();
                boolean cloudStatus = deviceBeans.get(position).isCloudStatus();
                boolean onlineStatus = deviceBeans.get(position).isOnlineStatus();
                // An unbound device always gets the disconnect icon. For a bound device exactly
                // one of the four flag combinations matches. For example, cloud false and online
                // true loads the online, off-cloud icon.
                if(bandStatus) {
                    if(cloudStatus && onlineStatus)
                        Glide.with(context).load(R.drawable.icon_device_online_oncloud).into(holder.icon);
                    if(!cloudStatus && onlineStatus)
                        Glide.with(context).load(R.drawable.icon_device_online_offcloud).into(holder.icon);
                    if(cloudStatus && !onlineStatus)
                        Glide.with(context).load(R.drawable.icon_device_offline_oncloud).into(holder.icon);
                    if(!cloudStatus && !onlineStatus)
                        Glide.with(context).load(R.drawable.icon_device_offline_offcloud).into(holder.icon);
                } else
                    Glide.with(context).load(R.drawable.icon_device_disconnect).into(holder.icon);
                holder.onPlay.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the same mode as binding, so positions index into groupBeans in group
        // mode and into deviceBeans in device mode.
        int itemCount = 0;
        switch (listType) {
            case "showGroupDataList":
                itemCount = groupBeans.size();
                break;
            case "showDeviceDataList":
                itemCount = deviceBeans.size();
                break;
        }
        return itemCount;
    }
}
