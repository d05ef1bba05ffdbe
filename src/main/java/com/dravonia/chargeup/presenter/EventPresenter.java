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
	public EventPresenter(FragmentCallback mEventFragment) {
		this.view = mEventFragment;
		eventRecordBiz = new EventRecordBizImpl();
		chargeUpRecordBiz = new ChargeUpRecordBizImpl();
	}

	/**
	 * Checks in order: empty title, start after end, an existing event at the start time, an
	 * existing event at the end time. Each failure reports to the view and stops.
	 */
	public final void saveEvent(EventRecord eventRecord) {
		CharSequence title = (CharSequence) eventRecord.getTitle();
		if ((title == null) || (title.length() == 0)) {
			view.onSelect(R.string.af);
		} else if (eventRecord.getStartTime() > eventRecord.getEndTime()) {
			view.onSelect(R.string.ad);
		} else {
			/*判断选择的时间段是否已经有事件记录存在了*/
			EventRecordBizImpl eventRecordBiz = this.eventRecordBiz;
			EventRecord find = eventRecordBiz.findEventAt(eventRecord.getStartTime());
			// A match with the same id is the event being edited and does not count as a clash.
			// Only the start and end instants are tested, so an event lying wholly inside the new
			// range is not found.
			if ((find != null) && !(find.getId() == null ? eventRecord.getId() == null : find.getId().equals(eventRecord.getId()))) {
				FragmentCallback view = this.view;
				String string = App.self().getString(R.string.ac, find.getTitle());
				view.onError(string);
			} else {
				EventRecordBizImpl eventRecordBiz2 = this.eventRecordBiz;
				EventRecord find2 = eventRecordBiz2.findEventAt(eventRecord.getEndTime());
				if ((find2 != null) && !(find2.getId() == null ? eventRecord.getId() == null : find2.getId().equals(eventRecord.getId()))) {
					FragmentCallback view = this.view;
					String string = App.self().getString(R.string.ac, find2.getTitle());
					view.onError(string);
				} else if (eventRecord.getId() != null) {
					/*update*/
					eventRecordBiz.updateEvent(eventRecord);
					view.onRemove(R.string.aq);
				} else {
					/*save*/
					long saveId = eventRecordBiz.insertEvent(eventRecord);
					if (saveId <= 0L) {
						view.onSelect(R.string.ae);
						return;
					}
					// A new event claims every record in its range by setting that record's
					// eventId to the new id. The update path does not re-link records.
					List<ChargeUpRecord> list = chargeUpRecordBiz.findBetween(eventRecord.getStartTime(), eventRecord.getEndTime());
					for (ChargeUpRecord it: list) {
						it.setEventId(saveId);
						chargeUpRecordBiz.update2(it);
					}
					view.onRemove(R.string.ag);
				}
			}
		}
	}
}
