/*
 * Returns the given Observable unchanged. Only its static element type changes, and no item is
 * cast or checked.
 */
package com.meltarix.portal.mobilemessenger.library.rx.filter;

import rx.Observable;

public final class ObservableCastTransformer<T> implements Observable.Transformer {
    @SuppressWarnings("unchecked")
    @Override
    public final Object call(Object observable) {
        return (Observable) observable;
    }
}
