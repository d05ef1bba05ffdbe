/*
 * Holds one event's columns plus a lazily loaded list of its ChargeUpRecords. The DAO hands the
 * entity its DaoSession. getRecords uses that session's ChargeUpRecordDao to fetch the records
 * with this id once and caches the list, so the entity must be attached before its records are
 * read.
 */
package com.dravonia.chargeup.data;

import java.util.List;

import org.greenrobot.greendao.DaoException;

/**
 * An event spanning [startTime, endTime] with an expected spend, stored by EventRecordDao in
 * EVENT_RECORD. Its records are the ChargeUpRecords whose eventId is this id (a to-many relation,
 * loaded lazily as greenDAO's generated entities do).
 */
public class EventRecord {

    private Long id;
    private String title;
    /**
     * Boxed Long, so an event may have no start or end time.
     */
    private Long startTime;
    private Long endTime;
    /**
     * Primitive, so an event with no expected spend holds 0.
     */
    private float expectSpent;
    private String note;

    // Cached to-many list; null until getRecords loads it.
    private List<ChargeUpRecord> records;

    /** Used to resolve relations; set by EventRecordDao.attachEntity. */
    private transient DaoSession daoSession;

    public EventRecord() {
    }

    /** Field order follows the DAO's column order; readEntity calls this. */
    public EventRecord(Long id, String title, Long startTime, Long endTime, float expectSpent,
            String note) {
        this.id = id;
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
        this.expectSpent = expectSpent;
        this.note = note;
    }

    /** Called by EventRecordDao when the entity is loaded or stored. */
    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getStartTime() {
        return this.startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return this.endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public float getExpectSpent() {
        return this.expectSpent;
    }

    public void setExpectSpent(float expectSpent) {
        this.expectSpent = expectSpent;
    }

    public String getNote() {
        return this.note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * To-many relationship, resolved on first access and then kept. Changes to the
     * returned list are not written to the database.
     */
    public List<ChargeUpRecord> getRecords() {
        if (records == null) {
            final DaoSession daoSession = this.daoSession;
            // An EventRecord created with new and never stored or loaded has no session, so
            // reading its records throws.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ChargeUpRecordDao targetDao = daoSession.getChargeUpRecordDao();
            // The query runs outside the lock, so two threads may both query, but both callers end
            // up with the same stored list.
            List<ChargeUpRecord> recordsNew = targetDao.findByEventId(id);
            synchronized (this) {
                // Another thread may have loaded it meanwhile; keep the first list.
                if (records == null) {
                    records = recordsNew;
                }
            }
        }
        return records;
    }
}
