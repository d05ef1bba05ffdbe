/*
 * Contract for listing and deleting events and for detaching one record from its event.
 */
package com.dravonia.chargeup.repository;

import com.dravonia.chargeup.data.ChargeUpRecord;
import com.dravonia.chargeup.data.EventRecord;

import java.util.List;

public interface EventRecordBiz {
	List<EventRecord> listEvents();
	void detachRecord(ChargeUpRecord record);
	void deleteEvent(EventRecord record);
}
