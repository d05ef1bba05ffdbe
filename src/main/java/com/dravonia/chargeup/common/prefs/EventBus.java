/*
 * Routes values by integer code to any number of listeners. toObservable creates a serialized
 * PublishSubject for each caller and files it under its code. post reads that code's list under
 * the map lock and calls onNext on each subject outside it. unregister finds the subject under any
 * code, removes it and completes it, which ends that subscriber's stream. A subscriber only
 * receives values posted after its subject was registered, because PublishSubject does not replay.
 */
package com.dravonia.chargeup.common.prefs;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small in-process event bus. Each toObservable call registers its own subject under a code;
 * post hands a value to every subject of that code, synchronously on the posting thread.
 */
public class EventBus {

    private static final EventBus instance = new EventBus();

    private final Map<Integer, List<Subject<Object>>> subjects = new HashMap<>();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return instance;
    }

    /**
     * Registers a new subject under code and returns it. Pass it to unregister when done.
     */
    @SuppressWarnings("unchecked")
    public <T> Observable<T> toObservable(int code) {
        // toSerialized lets post run on several threads at once without overlapping onNext calls
        // on the same subject.
        Subject<Object> subject = PublishSubject.create().toSerialized();
        synchronized (subjects) {
            List<Subject<Object>> list = subjects.get(code);
            if (list == null) {
                // CopyOnWriteArrayList lets post iterate outside the lock while unregister removes
                // entries; the loop sees the list as it was when the loop began.
                list = new CopyOnWriteArrayList<>();
                subjects.put(code, list);
            }
            list.add(subject);
        }
        // The double cast is needed because Subject<Object> cannot be cast straight to
        // Observable<T>; the caller's T is not checked against posted values.
        return (Observable<T>) (Observable<?>) subject;
    }

    /**
     * Delivers value to every subject registered under code. A null value is dropped, since
     * RxJava does not carry nulls.
     */
    public void post(int code, Object value) {
        if (value == null) {
            return;
        }
        List<Subject<Object>> list;
        synchronized (subjects) {
            list = subjects.get(code);
        }
        if (list == null) {
            return;
        }
        for (Subject<Object> subject : list) {
            subject.onNext(value);
        }
    }

    /**
     * Removes a subject returned by toObservable and completes it. type is the value type it
     * carried; the subject is found by identity.
     */
    public void unregister(Class<?> type, Observable<?> observable) {
        synchronized (subjects) {
            for (List<Subject<Object>> list : subjects.values()) {
                // A list emptied by this removal stays in the map and is reused by the next
                // toObservable for that code.
                if (list.remove(observable)) {
                    ((Subject<?>) observable).onComplete();
                    return;
                }
            }
        }
    }
}
