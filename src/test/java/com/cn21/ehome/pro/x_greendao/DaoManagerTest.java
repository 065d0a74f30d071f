package com.cn21.ehome.pro.x_greendao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cn21.ehome.pro.entity.HomePageRecord;
import com.cn21.ehome.pro.entity.PushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DaoManagerTest {

    @Test
    public void messagesAndPlayHistoryRoundTripThroughTheSession() {
        DaoManager.getInstance().init(RuntimeEnvironment.getApplication());
        DaoSession session = DaoManager.getInstance().getDaoSession();

        MsgPushBeanDao messages = session.getMsgPushBeanDao();
        messages.insert(new PushMessage(7L, "app", "门口有人", 2, "{\"x\":1}", 99L, "alarm", 1700000000000L, "报警", true, false));
        messages.detachAll();
        List<PushMessage> stored = messages.queryBuilder().where(MsgPushBeanDao.Properties.Id.isNotNull()).list();
        assertEquals(1, stored.size());
        PushMessage m = stored.get(0);
        assertEquals(Long.valueOf(7), m.getId());
        assertEquals("app", m.getAppId());
        assertEquals("门口有人", m.getContent());
        assertEquals(2, m.getDispatch());
        assertEquals("{\"x\":1}", m.getExtra());
        assertEquals(99L, m.getMsgId());
        assertEquals("alarm", m.getMsgType());
        assertEquals(1700000000000L, m.getSendTime());
        assertEquals("报警", m.getTitle());
        assertTrue(m.isRead());
        assertFalse(m.isEditor());

        HistoryPlayBeanDao history = session.getHistoryPlayBeanDao();
        history.insert(new HomePageRecord(null, "13800000000", "{\"deviceCode\":\"C1\"}"));
        history.insert(new HomePageRecord(null, "13800000000", "{\"deviceCode\":\"C2\"}"));
        List<HomePageRecord> played = history.queryBuilder().where(HistoryPlayBeanDao.Properties.Id.isNotNull()).list();
        assertEquals(2, played.size());
        history.deleteByKey(played.get(0).getId());
        history.detachAll();
        played = history.queryBuilder().where(HistoryPlayBeanDao.Properties.Id.isNotNull()).list();
        assertEquals(1, played.size());
        assertEquals("13800000000", played.get(0).getUserKey());
        assertEquals("{\"deviceCode\":\"C2\"}", played.get(0).getHpJsonStr());
    }
}
