package com.meltarix.portal.mobilemessenger.library;

/**
 * The app's resource ids under the names its code uses: each is the library R id of the same name.
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class StringRes {
        public static final int server_domain = R.string.server_domain;
    }
}
