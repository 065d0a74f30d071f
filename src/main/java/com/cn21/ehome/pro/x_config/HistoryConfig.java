package com.cn21.ehome.pro.x_config;

public class HistoryConfig {
    /** 搜索历史在 "queryHistory" 里的键, 是常量, 读取时不会初始化本类 */
    public static final String HISTORY_KEY = "searchHistory";

    /**
     * Read from the current login on each call, so a later login is seen; null before login.
     */
    public static String accessToken() {
        return AppConfig.authResult != null ? AppConfig.authResult.accessToken : null;
    }
}
