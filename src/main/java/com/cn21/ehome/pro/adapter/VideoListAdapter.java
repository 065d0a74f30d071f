/*
 * Shows a list of devices in a RecyclerView, one row per device with its name, last-play time, a
 * thumbnail and an online icon. RecyclerView calls onCreateViewHolder and onBindViewHolder, which
 * pass the work to createItemViewHolder and bindItemViewHolder. The adapter keeps the caller's
 * list by reference, and setDevices swaps in a new list and rebinds every row. Each thumbnail is
 * turned from a string into a Bitmap when its row is bound, and a default drawable is used when
 * that fails.
 */
package com.cn21.ehome.pro.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.x_bean.OrgTreeDeviceDataBean;
import com.cn21.ehome.pro.x_utils.Base64Util;
import com.cn21.ehome.pro.x_utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * The constructor and setDevices store the list they are given without copying it, so later
     * edits by the caller show up only after a notify call.
     */
    private List<OrgTreeDeviceDataBean.DeviceInfo> devices = new ArrayList<>();


    public VideoListAdapter(Context context, List<OrgTreeDeviceDataBean.DeviceInfo> deviceListBeans) {
        this.context = context;
        this.devices = deviceListBeans;
    }

    public void setDevices(List<OrgTreeDeviceDataBean.DeviceInfo> deviceListBeans) {
        this.devices = deviceListBeans;
        // The adapter has no record of which rows changed, so it asks for every visible row to be
        // rebound.
        notifyDataSetChanged();
    }

    public DeviceViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_video_child_layout, parent, false);
        return new DeviceViewHolder(view);
    }

    /**
     * The string is decoded to bytes with Base64Util, and the bytes are then turned into a Bitmap.
     * A failure at either step leaves shortcut null, and the row shows the default drawable.
     */
    public void bindItemViewHolder(DeviceViewHolder holder, int position) {
        holder.deviceName.setText(devices.get(position).getDeviceName());
        holder.lastPlayTime.setText(devices.get(position).getLastPlayTime());
        Bitmap shortcut = null;
        String shortcutStr = devices.get(position).getShortcut();
        // The shortcut image arrives as an encoded string
        if (StringUtils.isNotEmpty(shortcutStr)) {
            byte[] thumbData = null;
            try {
                thumbData = Base64Util.decode(shortcutStr);
            } catch (IllegalArgumentException e) {
                // A malformed string is not decoded, and the default image is used instead.
            }
            // A null decode result is not decoded either, so shortcut stays null and the default
            // image is used instead.
            shortcut = thumbData != null ? BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length) : null;
        }
        // Both branches load an image, so a recycled row never keeps the previous device's
        // thumbnail.
        if (shortcut != null) {
            Glide.with(context).load(shortcut).into(holder.icon);
        } else {
            Glide.with(context).load(R.drawable.icon_video_history_play_defult).into(holder.icon);
        }
        // This icon is the same for every row and does not depend on the device's data.
        Glide.with(context).load(R.drawable.icon_device_list_online).into(holder.onlineStatus);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates DeviceViewHolder instances.
        bindItemViewHolder((DeviceViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Looks up the row's child views once, when the row is inflated, so binding does not search
     * the view tree again.
     */
    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final ImageView onlineStatus;
        private final TextView deviceName;
        private final TextView lastPlayTime;
        private final RelativeLayout menuLayout;

        DeviceViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_device_list_icon);
            onlineStatus = (ImageView) itemView.findViewById(R.id.iv_device_online_stutas);
            deviceName = (TextView) itemView.findViewById(R.id.tv_device_name);
            lastPlayTime = (TextView) itemView.findViewById(R.id.tv_last_paly_time);
            menuLayout = (RelativeLayout) itemView.findViewById(R.id.rl_device_list_menu);
        }
    }
}
