/*
 * Callback invoked with one chosen string value.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

public interface StringSelectionListener {
    void onStringSelected(String value);
}
