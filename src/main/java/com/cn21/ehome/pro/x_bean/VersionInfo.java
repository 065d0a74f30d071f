/*
 * Serializable holder for the latest-version response; getVersion and getVersionName both return
 * versionShort, and getDownloadUrl returns installUrl.
 */
package com.cn21.ehome.pro.x_bean;

import java.io.Serializable;

/**
 * 最新版本信息 (apps/latest 接口): versionShort 为版本名称, installUrl 为安装包地址
 */
public class VersionInfo implements Serializable {

    private String versionShort;
    private String changelog;
    private String installUrl;

    public String getVersion() {
        return versionShort;
    }

    public String getVersionName() {
        return versionShort;
    }

    public String getChangelog() {
        return changelog;
    }

    public String getDownloadUrl() {
        return installUrl;
    }
}
