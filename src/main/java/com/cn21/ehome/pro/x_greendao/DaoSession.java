/*
 * Holds one DAO per table for a single database session. The constructor clones each table's
 * registered config, so identity-scope settings stay per session and do not change the master's
 * configs. Each DAO is then registered under its entity class, so generic session calls route
 * PushMessage to the message DAO and HomePageRecord to the history DAO.
 */
package com.cn21.ehome.pro.x_greendao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import com.cn21.ehome.pro.entity.HomePageRecord;
import com.cn21.ehome.pro.entity.PushMessage;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {
    private final MsgPushBeanDao msgPushBeanDao;
    private final HistoryPlayBeanDao historyPlayBeanDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // get returns null for a DAO class that DaoMaster did not register, and clone would then
        // throw.
        DaoConfig msgPushBeanDaoConfig = daoConfigMap.get(MsgPushBeanDao.class).clone();
        msgPushBeanDaoConfig.initIdentityScope(type);
        DaoConfig historyPlayBeanDaoConfig = daoConfigMap.get(HistoryPlayBeanDao.class).clone();
        historyPlayBeanDaoConfig.initIdentityScope(type);
        msgPushBeanDao = new MsgPushBeanDao(msgPushBeanDaoConfig, this);
        historyPlayBeanDao = new HistoryPlayBeanDao(historyPlayBeanDaoConfig, this);
        registerDao(PushMessage.class, msgPushBeanDao);
        registerDao(HomePageRecord.class, historyPlayBeanDao);
    }

    public MsgPushBeanDao getMsgPushBeanDao() {
        return msgPushBeanDao;
    }

    public HistoryPlayBeanDao getHistoryPlayBeanDao() {
        return historyPlayBeanDao;
    }
}
