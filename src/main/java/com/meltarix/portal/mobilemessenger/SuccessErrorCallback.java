/*
 * Callback that receives either a typed result or a typed error.
 */
package com.meltarix.portal.mobilemessenger;

public interface SuccessErrorCallback<R, E> {

    void onSuccess(R result);

    void onError(E error);
}
