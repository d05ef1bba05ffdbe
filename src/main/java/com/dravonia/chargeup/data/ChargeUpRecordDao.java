/*
 * Maps ChargeUpRecord entities to the CHARGE_UP_RECORD SQLite table through greenDAO. createTable
 * and dropTable manage the schema, bindValues writes an entity's fields into a statement, and
 * readEntity rebuilds one from a cursor row. Property ordinals, bind positions (ordinal + 1) and
 * cursor offsets (offset + ordinal) must follow the same column order, so a new column means
 * changing all of them together. findByEventId lists the records with a given EVENT_ID through a
 * query built once and reused.
 */
package com.dravonia.chargeup.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

public class ChargeUpRecordDao extends AbstractDao<ChargeUpRecord, Long> {

    public static final String TABLENAME = "CHARGE_UP_RECORD";

    public static class Properties {
        /**
         * Column names must match createTable exactly; the key maps to _id and several columns use
         * lowercase names.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property eventId = new Property(1, Long.class, "eventId", false, "EVENT_ID");
        public final static Property dateTime = new Property(2, long.class, "dateTime", false, "datetime");
        public final static Property spentType = new Property(3, Integer.class, "spentType", false, "spenttype");
        public final static Property incomeType = new Property(4, Integer.class, "incomeType", false, "incometype");
        public final static Property money = new Property(5, Float.class, "money", false, "money");
        public final static Property note = new Property(6, String.class, "note", false, "note");
    }

    /**
     * Built lazily by findByEventId and shared by all callers; per-thread instances come from
     * forCurrentThread().
     */
    private Query<ChargeUpRecord> eventQuery;

    public ChargeUpRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT on _id stops SQLite from reusing ids of deleted rows. datetime is the only
        // NOT NULL column besides the key, matching the primitive long field.
        db.execSQL("CREATE TABLE " + constraint + "\"CHARGE_UP_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"EVENT_ID\" INTEGER," + // 1: eventId
                "\"datetime\" INTEGER NOT NULL ," + // 2: dateTime
                "\"spenttype\" INTEGER," + // 3: spentType
                "\"incometype\" INTEGER," + // 4: incomeType
                "\"money\" REAL," + // 5: money
                "\"note\" TEXT);"); // 6: note
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CHARGE_UP_RECORD\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ChargeUpRecord entity) {
        // Bindings are cleared first, so a null field left unbound is written as NULL instead of
        // keeping a value from the previous entity on a reused statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // With no id bound, _id is NULL and SQLite assigns the next key on insert.
            stmt.bindLong(1, id);
        }

        Long eventId = entity.getEventId();
        if (eventId != null) {
            stmt.bindLong(2, eventId);
        }
        // Always bound, because dateTime is a primitive.
        stmt.bindLong(3, entity.getDateTime());

        Integer spentType = entity.getSpentType();
        if (spentType != null) {
            stmt.bindLong(4, spentType);
        }

        Integer incomeType = entity.getIncomeType();
        if (incomeType != null) {
            stmt.bindLong(5, incomeType);
        }

        Float money = entity.getMoney();
        if (money != null) {
            // The Float widens to double for the REAL column and is read back with getFloat.
            stmt.bindDouble(6, money);
        }

        String note = entity.getNote();
        if (note != null) {
            stmt.bindString(7, note);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ChargeUpRecord entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long eventId = entity.getEventId();
        if (eventId != null) {
            stmt.bindLong(2, eventId);
        }
        stmt.bindLong(3, entity.getDateTime());

        Integer spentType = entity.getSpentType();
        if (spentType != null) {
            stmt.bindLong(4, spentType);
        }

        Integer incomeType = entity.getIncomeType();
        if (incomeType != null) {
            stmt.bindLong(5, incomeType);
        }

        Float money = entity.getMoney();
        if (money != null) {
            stmt.bindDouble(6, money);
        }

        String note = entity.getNote();
        if (note != null) {
            stmt.bindString(7, note);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 relative to offset; a NULL _id yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ChargeUpRecord readEntity(Cursor cursor, int offset) {
        // Arguments follow the entity constructor's order, which must match the column order.
        ChargeUpRecord entity = new ChargeUpRecord( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // eventId
                cursor.getLong(offset + 2), // dateTime
                cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // spentType
                cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // incomeType
                cursor.isNull(offset + 5) ? null : cursor.getFloat(offset + 5), // money
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // note
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ChargeUpRecord entity, int offset) {
        // Refills an existing entity in place with the same per-column null handling.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEventId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setDateTime(cursor.getLong(offset + 2));
        entity.setSpentType(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setIncomeType(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setMoney(cursor.isNull(offset + 5) ? null : cursor.getFloat(offset + 5));
        entity.setNote(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }
     
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(ChargeUpRecord entity, long rowId) {
        // For an INTEGER PRIMARY KEY the insert row id is the _id value, so the entity gets its
        // key back after insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ChargeUpRecord entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(ChargeUpRecord entity) {
        // A null id marks an entity not yet stored.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Queries the records belonging to the given event. */
    public List<ChargeUpRecord> findByEventId(Long eventId) {
        // Synchronized, so concurrent first calls build the shared query only once.
        synchronized (this) {
            if (eventQuery == null) {
                QueryBuilder<ChargeUpRecord> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter slot 0; setParameter fills it on each call.
                queryBuilder.where(Properties.eventId.eq(null));
                eventQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives an instance tied to the calling thread, so setting the parameter
        // here does not interfere with other threads.
        Query<ChargeUpRecord> query = eventQuery.forCurrentThread();
        query.setParameter(0, eventId);
        return query.list();
    }

}
