/*
 * Contract for objects that accept a StateListener through register.
 */
package com.meltarix.portal.mobilemessenger.library.storage;

public interface CallbackRegistrar {
    void register(StateListener listener);
}
