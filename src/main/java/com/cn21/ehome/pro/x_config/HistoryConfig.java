package com.cn21.ehome.pro.x_config;

public class HistoryConfig {
    /**
     * Read once when the class loads, so authResult must already be set by then.
     */
    public static final String accessToken = AppConfig.authResult.accessToken;
}
