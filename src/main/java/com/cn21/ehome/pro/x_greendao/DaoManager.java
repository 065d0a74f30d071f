/*
 * Process-wide holder of one greenDAO session. init opens the writable database file and builds a
 * session, and getDaoSession returns it afterwards, or null if init has not run.
 */
package com.cn21.ehome.pro.x_greendao;

import android.content.Context;

/**
 * 数据库管理: 应用启动时init一次, 之后从这里取会话
 */
public class DaoManager {
    private static final String DB_NAME = "alvavia.db";
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile DaoManager instance;
    private DaoSession daoSession;

    private DaoManager() {
    }

    public static DaoManager getInstance() {
        if (instance == null) {
            synchronized (DaoManager.class) {
                if (instance == null) {
                    instance = new DaoManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(context.getApplicationContext(), DB_NAME);
        daoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }
}
