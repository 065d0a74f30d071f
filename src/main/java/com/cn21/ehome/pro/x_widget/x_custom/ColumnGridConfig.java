package com.cn21.ehome.pro.x_widget.x_custom;

import android.content.Context;
import android.widget.LinearLayout;

import com.cn21.ehome.pro.x_base.BaseItemAdapter;

import java.io.Serializable;

/**
 * 栏，一套自定义控件配置信息
 * <p/>
 */
public class ColumnGridConfig implements Serializable {
    Context context;                       //上下文
    int columnItamWidth;                   //每个子项的宽(屏幕宽/间距 或者 设定一个特定宽)
    int columnCount;                       //显示的列数
    LinearLayout linearLayout;             //线性布局容器
    BaseItemAdapter adapter;               //填充数据的基类Adapter
    /**
     * This picks how columnItamWidth is read: as a share of the screen width or as a fixed width.
     * The values are defined by the code that reads this config.
     */
    int isWidthType;                       //用户设置的参数类型，动态根据屏幕宽占比计算或者固定的宽

    /**
     * @param context       上下文
     * @param itemWidth     ColumnGrid每项的宽（也可根据columnCount动态计算）
     * @param columnCount   ColumnGrid的列数
     * @param adapter       ColumnGrid的适配器，外部处理内容
     * @param linearLayout  ColumnGrid容器
     * @param isWidthType   用户的计算方式
     */
    public ColumnGridConfig(Context context, int itemWidth, int columnCount, BaseItemAdapter adapter, LinearLayout linearLayout, int isWidthType) {
        this.context = context;
        this.columnItamWidth = itemWidth;
        this.columnCount = columnCount;
        this.adapter = adapter;
        this.linearLayout = linearLayout;
        this.isWidthType = isWidthType;
    }
}
