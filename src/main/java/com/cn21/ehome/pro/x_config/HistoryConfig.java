package com.cn21.ehome.pro.x_config;

public class HistoryConfig {
    /** 搜索历史在 "queryHistory" 里的键, 是常量, 读取时不会初始化本类 */
    public static final String HISTORY_KEY = "searchHistory";

    /**
     * Read once when the class loads, so authResult must already be set by then.
     */
    public static final String accessToken = AppConfig.authResult.accessToken;
}
