package com.meltarix.portal.mobilemessenger.library;

/**
 * The app's resource ids under the names its code uses: each is the library R id of the same name.
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class StringRes {
        public static final int server_domain = R.string.server_domain;
        public static final int preference_disable_receiving_notification = R.string.preference_disable_receiving_notification;
    }

    public static final class StyleRes {
        public static final int MessengerTheme = R.style.MessengerTheme;
    }

    public static final class Attr {
        public static final int contactPlaceholderColor = R.attr.contactPlaceholderColor;
        public static final int toastBackgroundColor = R.attr.toastBackgroundColor;
        public static final int toastTitleColor = R.attr.toastTitleColor;
    }

    public static final class Id {
        public static final int toolbar = R.id.toolbar;
        public static final int snackbar_text = R.id.snackbar_text;
        public static final int snackbar_action = R.id.snackbar_action;
    }

    public static final class Strings {
        public static final int uas_server_url = R.string.uas_server_url;
        public static final int uas_service_id_gmx = R.string.uas_service_id_gmx;
        public static final int uas_service_id_webde = R.string.uas_service_id_webde;
        public static final int uas_service_id_mailcom = R.string.uas_service_id_mailcom;
    }
}
