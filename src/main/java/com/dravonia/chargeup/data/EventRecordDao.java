/*
 * Maps EventRecord entities to the EVENT_RECORD SQLite table through greenDAO. It creates and
 * drops the schema, binds fields to statements in column order, and rebuilds entities from cursor
 * rows. Property ordinal n corresponds to bind position n + 1 and cursor column offset + n. Unlike
 * the record DAO, it keeps the DaoSession and hands it to every entity it attaches.
 */
package com.dravonia.chargeup.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class EventRecordDao extends AbstractDao<EventRecord, Long> {

    public static final String TABLENAME = "EVENT_RECORD";

    public static class Properties {
        /**
         * Column names here are mixed case and must match createTable exactly.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property title = new Property(1, String.class, "title", false, "title");
        public final static Property startTime = new Property(2, Long.class, "startTime", false, "startTime");
        public final static Property endTime = new Property(3, Long.class, "endTime", false, "endTime");
        public final static Property expectSpent = new Property(4, float.class, "expectSpent", false, "expectSpent");
        public final static Property note = new Property(5, String.class, "note", false, "note");
    }

    /**
     * Kept only to pass into entities in attachEntity.
     */
    private DaoSession daoSession;

    public EventRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // expectSpent is the only NOT NULL column besides the key, matching its primitive float
        // type.
        db.execSQL("CREATE TABLE " + constraint + "\"EVENT_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"title\" TEXT," + // 1: title
                "\"startTime\" INTEGER," + // 2: startTime
                "\"endTime\" INTEGER," + // 3: endTime
                "\"expectSpent\" REAL NOT NULL ," + // 4: expectSpent
                "\"note\" TEXT);"); // 5: note
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EVENT_RECORD\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, EventRecord entity) {
        // Bindings are cleared first, so null fields bind as NULL rather than stale values from a
        // previous entity.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        Long startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindLong(3, startTime);
        }
 
        Long endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindLong(4, endTime);
        }
        // Always bound, as expectSpent is a primitive float.
        stmt.bindDouble(5, entity.getExpectSpent());
 
        String note = entity.getNote();
        if (note != null) {
            stmt.bindString(6, note);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, EventRecord entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }

        Long startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindLong(3, startTime);
        }

        Long endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindLong(4, endTime);
        }
        stmt.bindDouble(5, entity.getExpectSpent());

        String note = entity.getNote();
        if (note != null) {
            stmt.bindString(6, note);
        }
    }

    @Override
    protected final void attachEntity(EventRecord entity) {
        // After the base class registers the entity, the entity receives this DAO's session.
        super.attachEntity(entity);
        entity.setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public EventRecord readEntity(Cursor cursor, int offset) {
        // Constructor argument order must match the column order.
        EventRecord entity = new EventRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // startTime
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // endTime
            cursor.getFloat(offset + 4), // expectSpent
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // note
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, EventRecord entity, int offset) {
        // Refills an existing entity in place with the same per-column null handling.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStartTime(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setEndTime(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setExpectSpent(cursor.getFloat(offset + 4));
        entity.setNote(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
    }
     
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(EventRecord entity, long rowId) {
        // The SQLite row id is the _id for this INTEGER PRIMARY KEY table, so the entity gets its
        // key after insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(EventRecord entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(EventRecord entity) {
        // A null id means the entity has not been inserted yet.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Stored entities may be updated as well as inserted.
        return true;
    }
    
}
