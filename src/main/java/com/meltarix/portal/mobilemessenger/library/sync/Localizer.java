package com.meltarix.portal.mobilemessenger.library.sync;

import android.content.res.Resources;

import rx.Single;

public interface Localizer {

    /**
     * Resolves a string for display
     * @param resources Container for international strings
     * @param string text to resolve
     * @return a Single emitting the resolved string on subscription.
     */
    Single<String> localize(Resources resources, String string);
}
