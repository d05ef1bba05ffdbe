/*
 * greenDAO-backed record store. It offers exact-time lookup, ordered range queries, and deletes
 * and updates through the record DAO, plus a raw SQL sum grouped by type that is read from a
 * cursor into ChargeUpRecord objects.
 */
package com.dravonia.chargeup.repository;

import android.database.Cursor;

import com.dravonia.chargeup.data.ChargeUpRecord;
import com.dravonia.chargeup.data.ChargeUpRecordDao;
import com.dravonia.chargeup.data.GreenDaoManager;

import java.util.ArrayList;
import java.util.List;

public class ChargeUpRecordBizImpl implements ChargeUpRecordBiz {

	@Override
	public ChargeUpRecord findRecord(long dateTime) {
		// unique() gives null when no record has this exact dateTime and throws when several do.
		return GreenDaoManager.getInstance().getDaoSession().getChargeUpRecordDao()
				.queryBuilder().where(ChargeUpRecordDao.Properties.dateTime.eq(dateTime)).unique();
	}

	@Override
	public List<ChargeUpRecord> findBetween(long dateTimeStart, long dateTimeStop) {
		// A stop of 0 means up to the current time, and between is inclusive at both ends.
		if (dateTimeStop == 0) {
			dateTimeStop = System.currentTimeMillis();
		}
		return GreenDaoManager.getInstance().getDaoSession().getChargeUpRecordDao()
				.queryBuilder().where(ChargeUpRecordDao.Properties.dateTime.between(dateTimeStart, dateTimeStop)).orderAsc(ChargeUpRecordDao.Properties.dateTime).list();
	}

	@Override
	public void deleteRecord(ChargeUpRecord record) {
		GreenDaoManager.getInstance().getDaoSession().getChargeUpRecordDao()
				.delete(record);
	}

	@Override
	public List<ChargeUpRecord> summarizeBetween(long dateTimeStart, long dateTimeStop) {
		// Each result row is one spent and income type pair with its money summed. For example,
		// spent 1 with 10.5 and 4.5 plus income 2 with 100 gives two rows, 15 and 100. The bounds
		// are concatenated as numbers, and a stop of 0 is not replaced here the way findBetween
		// replaces it.
		String sql = "select " + ChargeUpRecordDao.Properties.id.columnName
				+ ", " + ChargeUpRecordDao.Properties.eventId.columnName
				+ ", " + ChargeUpRecordDao.Properties.spentType.columnName
				+ ", " + ChargeUpRecordDao.Properties.incomeType.columnName
				+ ", " + " sum(" + ChargeUpRecordDao.Properties.money.columnName+")"
				+ " " + " from CHARGE_UP_RECORD where " + ChargeUpRecordDao.Properties.dateTime.columnName
				+ " between " + dateTimeStart + " AND " + dateTimeStop
				+ " group by " + ChargeUpRecordDao.Properties.spentType.columnName + ", " + ChargeUpRecordDao.Properties.incomeType.columnName
				+ " order by " + ChargeUpRecordDao.Properties.spentType.columnName+", "+ChargeUpRecordDao.Properties.incomeType.columnName;
		Cursor cursor = GreenDaoManager.getInstance().getDaoSession().getDatabase().rawQuery(sql, null);
		List<ChargeUpRecord> records = new ArrayList<>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ChargeUpRecord record = new ChargeUpRecord();
				record.setId(cursor.getLong(0));
				record.setEventId(cursor.getLong(1));
				// A null type column is left unset on the record rather than read as 0.
				if (!cursor.isNull(2)) {
					record.setSpentType(cursor.getInt(2));
				}
				if (!cursor.isNull(3)) {
					record.setIncomeType(cursor.getInt(3));
				}
				record.setMoney(cursor.getFloat(4));
				records.add(record);
			}
			cursor.close();
		}
		return records;
	}

	public void updateRecord(ChargeUpRecord record) {
		GreenDaoManager.getInstance().getDaoSession().getChargeUpRecordDao()
				.update(record);
	}
}
