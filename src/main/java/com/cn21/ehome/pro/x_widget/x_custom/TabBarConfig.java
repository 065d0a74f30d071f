/*
 * Carries the objects a tab bar needs as one value: the context, the host scroll view, the tab
 * labels, the item adapter and the fragment manager. The constructor only stores each argument as
 * given, so the tabNames array is shared with the caller, not copied.
 */
package com.cn21.ehome.pro.x_widget.x_custom;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.widget.HorizontalScrollView;

import com.cn21.ehome.pro.x_base.BaseItemAdapter;

import java.io.Serializable;

/**
 * 功能描述：TabBar 整个控件的配置
 */
public class TabBarConfig implements Serializable {
    /**
     * Public, unlike the other fields, which are reachable only from this package.
     */
    public Context context;                                    //上下文
    String[] tabNames;                        //tab标签名数组
    HorizontalScrollView horizontalScrollView;//承载tab标签的HorizontalScrollView
    BaseItemAdapter baseAdapter;              //tab对应的adapter,此adapter为基类，外面创建继承此类
    FragmentManager fragmentManager;          //fragment的管理器

    /**
     * 创建该TabBar需要传入的参数
     *
     * @param context              上下文环境的绑定
     * @param horizontalScrollView HorizontalScrollView控件
     * @param tabNames             数组的名子，用来适配tabbar和创建底下的文本框
     * @param baseAdapter          baseAdapter类型的adapter显示每个Fragment
     * @param fragmentManager      FragmentManager
     */
    public TabBarConfig(Context context, HorizontalScrollView horizontalScrollView, String[] tabNames, BaseItemAdapter baseAdapter, FragmentManager fragmentManager) {
        // No argument is checked, so null values are stored as they are.
        this.context = context;
        this.horizontalScrollView = horizontalScrollView;
        this.tabNames = tabNames;
        this.baseAdapter = baseAdapter;
        this.fragmentManager = fragmentManager;
    }
}
