/*
 * Holds app-wide mutable settings and UI tables as static fields: flags, the login result, user
 * and version info, tab and menu tables and a few state strings. They are plain statics with no
 * synchronization, so a write on one thread is not guaranteed to be seen on another.
 */
package com.cn21.ehome.pro.x_config;

import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.x_bean.UserInfo;
import com.cn21.ehome.pro.x_bean.VersionInfo;

/**
 * 针对整个项目的配置参数
 */

public class AppConfig {
    public static boolean isDebug = true;
    public static boolean needStartupCheck = true;
    public static boolean useMiniLogin = true;
    public static boolean isPlaying = true;

    /** 授权结果 */
    public static AuthResultModel authResult = null;
    /** 用户信息 */
    public static UserInfo userInfo = null;
    public static VersionInfo versionInfo = null;

    /**
     * tabTitles, tabChecked, tabSelectedIcons and tabNormalIcons are parallel arrays of four,
     * indexed by tab position, so they must keep the same length and order.
     */
    public static String[] tabTitles = {"设备", "视频", "消息", "我的"};

    public static Boolean[] tabChecked = {false, false, false, false};
    public static String[] messageTypeNames = {"报警消息", "系统消息"};
    public static String[] playbackGroupNames = {"历史播放", "分组1", "分组2", "分组3", "分组4"};

    public static int[] tabSelectedIcons = {
            R.drawable.tab_view_sel,
            R.drawable.tab_video_sel,
            R.drawable.tab_message_sel,
            R.drawable.tab_my_sel
    };

    public static int[] tabNormalIcons = {
            R.drawable.tab_view_normal,
            R.drawable.tab_video_normal,
            R.drawable.tab_message_normal,
            R.drawable.tab_my_normal
    };

    /**
     * Index into the tab arrays, so only 0 to 3 are in range.
     */
    public static int selectedTab = 0;

    /**
     * menuTitles, menuChecked and menuIcons are parallel arrays of three indexed by menu position;
     * menuFlags is separate and holds one entry.
     */
    public static String[] menuTitles = {"设置", "关于", "退出登录"};
    public static Boolean[] menuChecked = {false, false, false};
    public static Boolean[] menuFlags = {false};
    public static int[] menuIcons = {
            R.drawable.icon_myfragment_menu_settings,
            R.drawable.icon_myfragment_menu_about,
            R.drawable.icon_myfragment_menu_quit,
    };

    public static String videoQuality = "1";

    public static boolean isLogout = false;

    public static String defaultStatusA = "0";
    public static String soundState = "0";
}
