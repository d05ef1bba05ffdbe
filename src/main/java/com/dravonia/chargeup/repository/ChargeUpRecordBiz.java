/*
 * Contract for reading, deleting and summing charge-up records by timestamp, and
 * RecordListPresenter depends only on this interface.
 */
package com.dravonia.chargeup.repository;

import com.dravonia.chargeup.data.ChargeUpRecord;

import java.util.List;

public interface ChargeUpRecordBiz {
	ChargeUpRecord findRecord(long dateTime);
	List<ChargeUpRecord> findBetween(long dateTimeStart, long dateTimeStop);
	void deleteRecord(ChargeUpRecord record);
	List<ChargeUpRecord> summarizeBetween(long dateTimeStart, long dateTimeStop);
}
