/*
 * Adapter base that lets subclasses back a list with a HashMap, a List or an object array returned
 * by getData. getCount and getItem check the data type on each call and read it the matching way.
 * getView creates a holder once per row view, stores it in the view's tag, and hands that holder
 * back on reuse before bindView fills it.
 */
package com.cn21.ehome.pro.x_base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter 的基类
 */

public abstract class BaseItemAdapter<VH extends BaseItemAdapter.ItemViewHolder> extends BaseAdapter {

    /**
     * Called several times per getCount or getItem call, so it should return the same object each
     * time.
     */
    protected abstract Object getData();

    @Override
    public int getCount() {
        /**
         * 将列表和数组通用
         */
        try {
            if (getData() instanceof HashMap) {
                // For a map the count is the number of entries, whatever their keys.
                return ((HashMap) getData()).size();
            } else if (getData() instanceof List) {
                return ((List) getData()).size();
            } else if (getData().getClass().isArray()) {
                // Arrays count their elements, whatever text the elements hold. A null data value
                // throws NullPointerException from getClass, which this catch does not handle.
                return ((Object[]) getData()).length;
            }
        } catch (JsonSyntaxException e) {
            ThrowableExtension.printStackTrace(e);
        }

        return 0;
    }

    @Override
    public Object getItem(int position) {
        try {
            if (getData() instanceof HashMap) {
                // position is boxed to an Integer key, so only maps keyed by Integer 0 to count-1
                // return items for every row; other keys give null.
                return ((HashMap) getData()).get(position);
            } else if (getData() instanceof List) {
                return ((List) getData()).get(position);
            } else if (getData().getClass().isArray()) {
                // Primitive arrays such as int[] fail this cast with ClassCastException.
                return ((Object[]) getData())[position];
            }
        } catch (JsonSyntaxException e) {
            ThrowableExtension.printStackTrace(e);
        }
        // Data of any other type, such as a Set, yields Integer 0 instead of an item.
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position itself, so ids change when rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VH viewHolder;
        // A new row gets its holder stored in the view tag; a recycled row gets its holder back
        // from that tag, so only views made here can be reused.
        if (convertView == null) {
            viewHolder = createViewHolder(parent);
            viewHolder.itemView.setTag(viewHolder);
        } else {
            viewHolder = (VH) convertView.getTag();
        }
        // bindView runs for both new and recycled rows, so it must set every field it uses.
        bindView(parent, viewHolder, viewHolder.itemView, position);
        return viewHolder.itemView;
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    public void refresh() {
    }

    /**
     * 需要子类实现两个方法
     * 1.创建ViewHolder
     * 2.数据的加载
     */
    public abstract VH createViewHolder(ViewGroup parent);

    protected abstract void bindView(ViewGroup parent, VH viewHolder, View itemView, int position);

    /**
     * 内置ViewHolder,简单继承即可
     */
    public static class ItemViewHolder {
        View itemView;

        protected ItemViewHolder(View itemView) {
            // A null view is rejected here, so getView never calls setTag on null.
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }
}
