/*
 * Loads and deletes items for a list panel and opens the add panel. loadRecords and loadEvents
 * query on an RxJava io thread and hand results to the PanelCallback on the main thread.
 * deleteItem does its database work the same way and removes the row only after completion, while
 * findRecord queries on the caller's thread.
 */
package com.dravonia.chargeup.presenter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.dravonia.chargeup.data.ChargeUpRecord;
import com.dravonia.chargeup.data.EventRecord;
import com.dravonia.chargeup.fragment.PanelCallback;
import com.dravonia.chargeup.repository.ChargeUpRecordBiz;
import com.dravonia.chargeup.repository.ChargeUpRecordBizImpl;
import com.dravonia.chargeup.repository.EventRecordBiz;
import com.dravonia.chargeup.repository.EventRecordBizImpl;
import com.dravonia.chargeup.ui.RecordAdapter;

import java.util.ArrayList;
import java.util.List;

public class RecordListPresenter {

	private PanelCallback view;

	private ChargeUpRecordBiz chargeUpRecordBiz = new ChargeUpRecordBizImpl();

	private EventRecordBiz eventRecordBiz = new EventRecordBizImpl();

	public RecordListPresenter(PanelCallback view) {
		this.view = view;
	}

	/**
	 * A true summary yields one row per spent and income type with money summed, and false yields
	 * the individual records in the range, oldest first. The flag is passed on to showItems so the
	 * view can render either form.
	 */
	public void loadRecords(final long dateTimeStart, final long dateTimeStop, final boolean summary) {
		Observable.create(new ObservableOnSubscribe<List<ChargeUpRecord>>() {
			@Override
			public void subscribe(ObservableEmitter<List<ChargeUpRecord>> e) {
				if (summary) {
					/*汇总统计*/
					List<ChargeUpRecord> records = chargeUpRecordBiz.summarizeBetween(dateTimeStart, dateTimeStop);
					e.onNext(records);
				} else {
					/*查询指定时间段内的账目*/
					List<ChargeUpRecord> records = chargeUpRecordBiz.findBetween(dateTimeStart, dateTimeStop);
					e.onNext(records);
				}
				e.onComplete();
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<ChargeUpRecord>>() {
			@Override
			public void onSubscribe(Disposable d) {

			}

			@Override
			public void onNext(List<ChargeUpRecord> chargeUpRecords) {
				// The results are copied into a List<Object> because showItems takes mixed item
				// types.
				List<Object> objs = new ArrayList<>();
				objs.addAll(chargeUpRecords);
				view.showItems(objs, summary);
			}

			@Override
			public void onError(Throwable e) {
				// An exception thrown by the query ends the stream here, and only its message
				// reaches the view.
				view.showLoadError(e.getMessage());
			}

			@Override
			public void onComplete() {
			}
		});
	}

	public void loadEvents() {
		Observable.create(new ObservableOnSubscribe<List<EventRecord>>() {

			@Override
			public void subscribe(ObservableEmitter<List<EventRecord>> e) {
				/*查询所有事件*/
				List<EventRecord> events = eventRecordBiz.listEvents();
				e.onNext(events);
				e.onComplete();
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<EventRecord>>() {
			@Override
			public void onSubscribe(Disposable d) {

			}

			@Override
			public void onNext(List<EventRecord> eventRecords) {
				List<Object> objs = new ArrayList<>();
				objs.addAll(eventRecords);
				// Events are always shown with summary false.
				view.showItems(objs, false);
			}

			@Override
			public void onError(Throwable e) {
			}

			@Override
			public void onComplete() {
			}
		});
	}

	/**
	 * A ChargeUpRecord shown with the record-after-event view type (under an expanded event) is
	 * only detached from its event. Any other view type deletes the row. An EventRecord deletes the event. Other item types complete
	 * without doing anything.
	 */
	public void deleteItem(final Object item, final int position, final int viewType) {
		Observable.create(new ObservableOnSubscribe<Boolean>() {
			@Override
			public void subscribe(ObservableEmitter<Boolean> e) {
				if (item instanceof ChargeUpRecord) {
					// The view type, not the item class alone, decides between detaching and
					// deleting, so callers must pass the type the adapter used for that row.
					if (viewType == RecordAdapter.Companion.getRecordAfterEventType()) {
						eventRecordBiz.detachRecord((ChargeUpRecord) item);
					} else {
						chargeUpRecordBiz.deleteRecord((ChargeUpRecord) item);
					}
				} else if (item instanceof EventRecord) {
					eventRecordBiz.deleteEvent((EventRecord) item);
				}
				// Nothing is emitted, so onNext never runs. Completion alone signals success, and
				// onComplete then removes the row at position.
				e.onComplete();
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
			@Override
			public void onSubscribe(Disposable d) {

			}

			@Override
			public void onNext(Boolean aBoolean) {
			}

			@Override
			public void onError(Throwable e) {
				// A failed delete or detach leaves the row in place and reports the message.
				view.showDeleteError(e.getMessage());
			}

			@Override
			public void onComplete() {
				// position is the index captured at call time, so it must still refer to the same
				// row when the background work completes.
				view.removeItem(position);
			}
		});
	}

	public void openAddPanel() {
		// The add panel is shown before the list is hidden.
		view.showAddPanel();
		view.hide();
	}

	/**
	 * Runs synchronously on the calling thread, unlike the load methods, and returns the record
	 * matching this exact timestamp.
	 */
	public ChargeUpRecord findRecord(long dateTime) {
		return chargeUpRecordBiz.findRecord(dateTime);
	}
}
