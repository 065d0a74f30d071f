/*
 * Maps HomePageRecord entities to the three-column HISTORY_PLAY_BEAN table: an auto-assigned long
 * id, a user key and a JSON string. bindValues writes an entity into an insert or update
 * statement. readEntity and readKey build or refill entities from a cursor row starting at a
 * column offset. The key methods copy the new row id back after insert and tell new records from
 * stored ones.
 */
package com.cn21.ehome.pro.x_greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cn21.ehome.pro.entity.HomePageRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * 最近观看表 HISTORY_PLAY_BEAN, 存 {@link HomePageRecord}
 */
public class HistoryPlayBeanDao extends AbstractDao<HomePageRecord, Long> {
    public static final String TABLENAME = "HISTORY_PLAY_BEAN";

    /**
     * Ordinals 0–2 match bind indexes 1–3 and cursor columns offset to offset+2, so all of them
     * must follow the CREATE TABLE column order.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserKey = new Property(1, String.class, "userKey", false, "USER_KEY");
        public final static Property HpJsonStr = new Property(2, String.class, "hpJsonStr", false, "HP_JSON_STR");
    }

    public HistoryPlayBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // _id is INTEGER PRIMARY KEY, so SQLite assigns the rowid when no id is bound.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"HISTORY_PLAY_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," +
                "\"USER_KEY\" TEXT," +
                "\"HP_JSON_STR\" TEXT);");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, HomePageRecord entity) {
        // Statements are reused, so old bindings are cleared first; a null field is then left
        // unbound and stored as NULL instead of the previous entity's value.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        if (entity.getUserKey() != null) {
            stmt.bindString(2, entity.getUserKey());
        }
        if (entity.getHpJsonStr() != null) {
            stmt.bindString(3, entity.getHpJsonStr());
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, HomePageRecord entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected HomePageRecord readEntity(Cursor cursor, int offset) {
        // NULL columns come back as null fields, not empty strings.
        return new HomePageRecord(readKey(cursor, offset),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected void readEntity(Cursor cursor, HomePageRecord entity, int offset) {
        entity.setId(readKey(cursor, offset));
        entity.setUserKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setHpJsonStr(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(HomePageRecord entity, long rowId) {
        // Writes the SQLite row id into the entity so later updates and deletes can find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(HomePageRecord entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean hasKey(HomePageRecord entity) {
        // A record without an id counts as not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
