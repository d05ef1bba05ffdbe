/*
 * Holds one row as plain fields with getters and setters and no logic of its own. The no-argument
 * constructor serves code that fills the record field by field; the full constructor builds it in
 * column order. Both kinds of record share the money, note and dateTime fields.
 */
package com.dravonia.chargeup.data;

/**
 * One expense or income entry, stored by ChargeUpRecordDao in CHARGE_UP_RECORD. An expense has
 * spentType set, an income has incomeType set. eventId links the record to an EventRecord.
 */
public class ChargeUpRecord {

    /**
     * The row key; it is null on a record that has not been stored yet.
     */
    private Long id;
    /**
     * EventRecord.getRecords finds an event's records by this value, so null leaves the record
     * outside every event.
     */
    private Long eventId;
    // Milliseconds since the epoch.
    private long dateTime;
    /**
     * The boxed type lets an unset type be null, which is how an income leaves spentType empty.
     */
    private Integer spentType;
    private Integer incomeType;
    /**
     * Boxed, so an amount that was never set reads back as null rather than 0.
     */
    private Float money;
    private String note;

    public ChargeUpRecord() {
    }

    /** Field order follows the DAO's column order; readEntity calls this. */
    public ChargeUpRecord(Long id, Long eventId, long dateTime, Integer spentType, Integer incomeType,
            Float money, String note) {
        this.id = id;
        this.eventId = eventId;
        this.dateTime = dateTime;
        this.spentType = spentType;
        this.incomeType = incomeType;
        this.money = money;
        this.note = note;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEventId() {
        return this.eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public long getDateTime() {
        return this.dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public Integer getSpentType() {
        return this.spentType;
    }

    public void setSpentType(Integer spentType) {
        this.spentType = spentType;
    }

    public Integer getIncomeType() {
        return this.incomeType;
    }

    public void setIncomeType(Integer incomeType) {
        this.incomeType = incomeType;
    }

    public Float getMoney() {
        return this.money;
    }

    public void setMoney(Float money) {
        this.money = money;
    }

    public String getNote() {
        return this.note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
