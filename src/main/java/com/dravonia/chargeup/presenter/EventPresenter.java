/*
 * Validates and saves an event. It rejects empty titles and reversed times and refuses start or
 * end instants covered by another event. It then either updates an existing event or inserts a new
 * one and links the records in its range.
 */
package com.dravonia.chargeup.presenter;

import com.dravonia.chargeup.App;
import com.dravonia.chargeup.R;
import com.dravonia.chargeup.data.ChargeUpRecord;
import com.dravonia.chargeup.data.EventRecord;
import com.dravonia.chargeup.fragment.FragmentCallback;
import com.dravonia.chargeup.repository.ChargeUpRecordBizImpl;
import com.dravonia.chargeup.repository.EventRecordBizImpl;

import java.util.List;

public final class EventPresenter {
	private final FragmentCallback view;
	private EventRecordBizImpl eventRecordBiz;
	private ChargeUpRecordBizImpl chargeUpRecordBiz;
	public EventPresenter(FragmentCallback view) {
		this.view = view;
		eventRecordBiz = new EventRecordBizImpl();
		chargeUpRecordBiz = new ChargeUpRecordBizImpl();
	}

	public final void saveEvent(EventRecord eventRecord) {
		String title = eventRecord.getTitle();
		if ((title == null) || (title.length() == 0)) {
			view.onFailure(R.string.af);
		} else if (eventRecord.getStartTime() > eventRecord.getEndTime()) {
			view.onFailure(R.string.ad);
		} else {
			/*判断选择的时间段是否已经有事件记录存在了*/
			EventRecord eventAtStart = eventRecordBiz.findEventAt(eventRecord.getStartTime());
			// Passes only if the event covering the start is this same one, compared by id with
			// two nulls counted as equal. For example, editing event 5 to span 10 to 20 finds
			// event 5 itself at 10 and passes, while a new event with a null id fails on any saved
			// event covering 10.
			if ((eventAtStart != null) && !(eventAtStart.getId() == null ? eventRecord.getId() == null : eventAtStart.getId().equals(eventRecord.getId()))) {
				view.onError(App.self().getString(R.string.ac, eventAtStart.getTitle()));
			} else {
				EventRecord eventAtEnd = eventRecordBiz.findEventAt(eventRecord.getEndTime());
				if ((eventAtEnd != null) && !(eventAtEnd.getId() == null ? eventRecord.getId() == null : eventAtEnd.getId().equals(eventRecord.getId()))) {
					view.onError(App.self().getString(R.string.ac, eventAtEnd.getTitle()));
				} else if (eventRecord.getId() != null) {
					/*update*/
					eventRecordBiz.updateEvent(eventRecord);
					view.onSuccess(R.string.aq);
				} else {
					/*save*/
					long saveId = eventRecordBiz.insertEvent(eventRecord);
					if (saveId <= 0L) {
						view.onFailure(R.string.ae);
						return;
					}
					// Only a new insert reassigns records: each record in the range gets the new
					// row id as its eventId.
					List<ChargeUpRecord> list = chargeUpRecordBiz.findBetween(eventRecord.getStartTime(), eventRecord.getEndTime());
					for (ChargeUpRecord it: list) {
						it.setEventId(saveId);
						chargeUpRecordBiz.updateRecord(it);
					}
					view.onSuccess(R.string.ag);
				}
			}
		}
	}
}
