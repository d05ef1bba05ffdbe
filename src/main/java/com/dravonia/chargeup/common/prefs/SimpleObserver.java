/*
 * Gives an RxJava Observer whose callbacks are all empty, so subclasses override only the events
 * they need. Errors reaching an onError left unchanged are dropped.
 */
package com.dravonia.chargeup.common.prefs;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * An Observer that does nothing; subclasses override what they need.
 */
public class SimpleObserver implements Observer<Object> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(Object o) {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }
}
