/*
 * greenDAO-backed event store. It looks events up by id or by covering instant, inserts, updates
 * and deletes them through the event DAO, and detaches a record from its event.
 */
package com.dravonia.chargeup.repository;

import com.dravonia.chargeup.data.ChargeUpRecord;
import com.dravonia.chargeup.data.EventRecord;
import com.dravonia.chargeup.data.EventRecordDao;
import com.dravonia.chargeup.data.GreenDaoManager;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public final class EventRecordBizImpl implements EventRecordBiz {
	public EventRecord findEvent(long id) {
		return GreenDaoManager.getInstance().getDaoSession().getEventRecordDao().queryBuilder().where(EventRecordDao.Properties.id.eq(id)).unique();
	}

	public long insertEvent(EventRecord eventRecord) {
		return GreenDaoManager.getInstance().getDaoSession().getEventRecordDao().insert(eventRecord);
	}

	@Override
	public List<EventRecord> listEvents() {
		return GreenDaoManager.getInstance().getDaoSession().getEventRecordDao().loadAll();
	}

	/**
	 * Returns an event whose start and end include date, with both ends inclusive, or null if
	 * there is none. With several matches it takes the first one the query returns.
	 */
	public EventRecord findEventAt(long date) {
		QueryBuilder<EventRecord> queryBuilder = GreenDaoManager.getInstance().getDaoSession().getEventRecordDao().queryBuilder();
		queryBuilder.where(EventRecordDao.Properties.startTime.le(date), EventRecordDao.Properties.endTime.ge(date));
		List<EventRecord> list = queryBuilder.list();
		if (list != null && list.size() == 0) {
			return null;
		}
		return list.get(0);
	}

	public void updateEvent(EventRecord eventRecord) {
		GreenDaoManager.getInstance().getDaoSession().getEventRecordDao().update(eventRecord);
	}

	@Override
	public void detachRecord(ChargeUpRecord chargeUpRecord) {
		// The record's eventId locates the event. The record is removed from the event's loaded
		// record list and the event is updated, then the record is rewritten with eventId 0.
		Long eventId = chargeUpRecord.getEventId();
		EventRecord event = findEvent(eventId);
        event.getRecords().remove(chargeUpRecord);
		updateEvent(event);
        chargeUpRecord.setEventId(0L);
		GreenDaoManager.getInstance().getDaoSession().getChargeUpRecordDao().update(chargeUpRecord);
	}

	@Override
	public void deleteEvent(EventRecord eventRecord) {
		GreenDaoManager.getInstance().getDaoSession().getEventRecordDao().delete(eventRecord);
	}
}
