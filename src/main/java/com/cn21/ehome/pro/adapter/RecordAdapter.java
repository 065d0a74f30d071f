/*
 * Lists history recordings with a thumbnail and a start time and duration parsed from each
 * record's name. A thumbnail is loaded from the record's icon URL when it has one, and otherwise a
 * default drawable is used. Any failure while parsing the name is printed and the row still binds,
 * with whatever time text was built before the failure.
 */
package com.cn21.ehome.pro.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.x_bean.HistoryRecordBean;
import com.cn21.ehome.pro.x_utils.DateUtils;
import com.cn21.ehome.pro.x_utils.StringUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.List;

public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.HistoryViewHolder> {
    private Context context;
    /**
     * Held by reference. A null list makes getItemCount throw.
     */
    private List<HistoryRecordBean.RecordItem> recordListBeans;

    static class HistoryViewHolder extends RecyclerView.ViewHolder{
        private final ImageView icon;
        private final TextView deviceName;
        private final TextView timeDifference;

        HistoryViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.iv_record_icon);
            deviceName = view.findViewById(R.id.tv_device_name);
            timeDifference = view.findViewById(R.id.tv_time_difference);
        }
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHistoryViewHolder(parent, viewType);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        bindHistoryItem(holder, position);
    }

    public RecordAdapter(Context context, List<HistoryRecordBean.RecordItem> recordListBeans){
        this.context = context;
        this.recordListBeans = recordListBeans;
    }

    public void refreshRecords(List<HistoryRecordBean.RecordItem> recordItems){
        this.recordListBeans = recordItems;
        notifyDataSetChanged();
    }

    public HistoryViewHolder createHistoryViewHolder(ViewGroup parent, int viewType) {
        return new HistoryViewHolder(LayoutInflater.from(context).inflate(R.layout.item_history_record_list_layout,parent,false));
    }

    @SuppressLint("SetTextI18n")
    public void bindHistoryItem(HistoryViewHolder holder, int position) {
        // A non-empty URL is loaded with the default image as a placeholder, so the row shows the
        // same default while loading as it does when there is no URL.
        if(StringUtils.isNotEmpty(recordListBeans.get(position).getIconUrl()))
            Glide.with(context).load(recordListBeans.get(position).getIconUrl()).placeholder(R.drawable.icon_video_history_play_defult).into(holder.icon);
        else
            Glide.with(context).load(R.drawable.icon_video_history_play_defult).into(holder.icon);
        // Starts as null, so when parsing fails the duration view is given null as its text.
        String differenceTime = null;
        StringBuilder time = new StringBuilder();
        try {
            // The record time holds "start-end" before the first underscore.
            String[] splitTime = this.recordListBeans.get(position).getName().split("_")[0].split("-");
            // A name without a dash leaves splitTime with one element, so splitTime[1] throws and
            // both the duration and the start time are skipped.
            differenceTime = DateUtils.getTimeDifference(splitTime[0], splitTime[1],"yyyyMMddHHmmss");
            // The hour and minute are appended in two steps. If only the minute lookup fails, the
            // label is left ending in a colon.
            time.append(DateUtils.getTimePoint(splitTime[0], "yyyyMMddHHmmss", "hour")).append(":");
            time.append(DateUtils.getTimePoint(splitTime[0], "yyyyMMddHHmmss", "minute"));
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        // The fixed prefix is always shown, even when the time could not be parsed.
        holder.deviceName.setText("开始时间 " + time.toString());
        holder.timeDifference.setText(differenceTime);
    }

    @Override
    public int getItemCount() {
        return this.recordListBeans.size();
    }
}
