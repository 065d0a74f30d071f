/*
 * Maps PushMessage entities to the eleven-column MSG_PUSH_BEAN table. Text columns may be NULL,
 * while dispatch, message id, send time and the two boolean flags are NOT NULL integers, with true
 * stored as 1 and false as 0. bindValues fills statement slots 1–11 in Properties order, and
 * readEntity reads the same order from a cursor offset. The key methods copy the SQLite row id
 * into the entity after insert and treat an entity without an id as new.
 */
package com.cn21.ehome.pro.x_greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cn21.ehome.pro.entity.PushMessage;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * 报警消息表 MSG_PUSH_BEAN, 存 {@link PushMessage}
 */
public class MsgPushBeanDao extends AbstractDao<PushMessage, Long> {
    public static final String TABLENAME = "MSG_PUSH_BEAN";

    public static class Properties {
        /**
         * Ordinal n is bind index n+1 and cursor column offset+n; adding or reordering a column
         * means changing createTable, bindValues, readEntity and this list together.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AppId = new Property(1, String.class, "appId", false, "APP_ID");
        public final static Property Content = new Property(2, String.class, "content", false, "CONTENT");
        public final static Property Dispatch = new Property(3, int.class, "dispatch", false, "DISPATCH");
        public final static Property Extra = new Property(4, String.class, "extra", false, "EXTRA");
        public final static Property MsgId = new Property(5, long.class, "msgId", false, "MSG_ID");
        public final static Property MsgType = new Property(6, String.class, "msgType", false, "MSG_TYPE");
        public final static Property SendTime = new Property(7, long.class, "sendTime", false, "SEND_TIME");
        public final static Property Title = new Property(8, String.class, "title", false, "TITLE");
        public final static Property IsRead = new Property(9, boolean.class, "isRead", false, "IS_READ");
        public final static Property IsEditor = new Property(10, boolean.class, "isEditor", false, "IS_EDITOR");
    }

    public MsgPushBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // The NOT NULL columns match bindValues, which binds those five slots for every entity.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"MSG_PUSH_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," +
                "\"APP_ID\" TEXT," +
                "\"CONTENT\" TEXT," +
                "\"DISPATCH\" INTEGER NOT NULL ," +
                "\"EXTRA\" TEXT," +
                "\"MSG_ID\" INTEGER NOT NULL ," +
                "\"MSG_TYPE\" TEXT," +
                "\"SEND_TIME\" INTEGER NOT NULL ," +
                "\"TITLE\" TEXT," +
                "\"IS_READ\" INTEGER NOT NULL ," +
                "\"IS_EDITOR\" INTEGER NOT NULL );");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, PushMessage entity) {
        // Statements are reused, so stale bindings are cleared; any slot left unbound is written
        // as NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // With no id bound, SQLite assigns a new rowid on insert.
            stmt.bindLong(1, id);
        }
        bindString(stmt, 2, entity.getAppId());
        bindString(stmt, 3, entity.getContent());
        stmt.bindLong(4, entity.getDispatch());
        bindString(stmt, 5, entity.getExtra());
        stmt.bindLong(6, entity.getMsgId());
        bindString(stmt, 7, entity.getMsgType());
        stmt.bindLong(8, entity.getSendTime());
        bindString(stmt, 9, entity.getTitle());
        // Example: an entity with isRead true and isEditor false binds 1 at slot 10 and 0 at slot
        // 11.
        stmt.bindLong(10, entity.isRead() ? 1L : 0L);
        stmt.bindLong(11, entity.isEditor() ? 1L : 0L);
    }

    /**
     * Leaves the slot unbound for a null value, so it is stored as NULL, because bindString
     * rejects null.
     */
    private static void bindString(DatabaseStatement stmt, int index, String value) {
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, PushMessage entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected PushMessage readEntity(Cursor cursor, int offset) {
        // Delegates to the refill overload so both read paths share one column mapping.
        PushMessage entity = new PushMessage();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, PushMessage entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setAppId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setContent(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // NOT NULL columns are read without a null check.
        entity.setDispatch(cursor.getInt(offset + 3));
        entity.setExtra(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMsgId(cursor.getLong(offset + 5));
        entity.setMsgType(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSendTime(cursor.getLong(offset + 7));
        entity.setTitle(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        // Any non-zero stored value reads as true; bindValues writes only 1 or 0.
        entity.setRead(cursor.getShort(offset + 9) != 0);
        entity.setEditor(cursor.getShort(offset + 10) != 0);
    }

    @Override
    protected Long updateKeyAfterInsert(PushMessage entity, long rowId) {
        // Copies the new row id into the entity so hasKey and later updates treat it as stored.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(PushMessage entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean hasKey(PushMessage entity) {
        return entity.getId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
