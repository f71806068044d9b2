/*
 * A predicate that accepts every item, for use where no filtering is wanted.
 */
package com.meltarix.portal.mobilemessenger.library.rx.filter;

import rx.functions.Func1;

public final class AlwaysTrueFilter<T> implements Func1 {
    @Override
    public final Object call(Object ignore) {
        return Boolean.TRUE;
    }
}
