package com.meltarix.portal.mobilemessenger.library.sync;

import android.content.res.Resources;

import com.meltarix.portal.mobilemessenger.gateway.net.PhoneNumberFormatter;

import rx.Single;

/**
 * Default implementation of {@link Localizer}.
 */
public final class LocalizerImpl implements Localizer {

    // Handle to the string utilities
    final PhoneNumberFormatter stringResolver;

    /**
     * Class instantiator
     * @param stringResolver string utilities
     */
    public LocalizerImpl(PhoneNumberFormatter stringResolver) {
        this.stringResolver = stringResolver;
    }

    /**
     * Resolve a string into a local form
     * @param text to resolve
     * @param resources the language resources
     * @return resolved string
     */
    private String resolveString(final String text, final Resources resources) throws Exception {
        return stringResolver.normalizeNumber(text, resources);
    }

    @Override
    public Single<String> localize(final Resources resources,
                                   final String aString) {
        // The callable defers normalization to subscription, and any exception it throws reaches
        // the subscriber as an error.
        return Single.fromCallable(() -> resolveString(aString, resources));
    }
}
