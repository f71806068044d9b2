/*
 * Callback with a single no-argument notification that some state changed.
 */
package com.meltarix.portal.mobilemessenger.library.storage;

public interface StateListener {
    void onStateChanged();
}
