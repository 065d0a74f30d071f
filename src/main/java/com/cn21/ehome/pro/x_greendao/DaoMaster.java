/*
 * Entry point to the schema-version-1 database. The constructor registers the DAO classes for the
 * push-message and history-play tables, and OpenHelper creates both tables when the database file
 * is first created. newSession builds DaoSession objects over the registered configs.
 */
package com.cn21.ehome.pro.x_greendao;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * 数据库的入口: 注册两个表的DAO, 建表, 开会话
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(MsgPushBeanDao.class);
        registerDaoClass(HistoryPlayBeanDao.class);
    }

    /**
     * ifNotExists adds IF NOT EXISTS, so the call succeeds when the tables already exist.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        MsgPushBeanDao.createTable(db, ifNotExists);
        HistoryPlayBeanDao.createTable(db, ifNotExists);
    }

    @Override
    public DaoSession newSession() {
        // The default session uses session identity scope, so entities it loads are cached by key
        // within that session.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * 首次打开时建表
     */
    public static class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // false is used here because onCreate runs only on a newly created database file.
            createAllTables(db, false);
        }
    }
}
