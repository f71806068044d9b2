/*
 * Picks at most one dialog, checked in priority order: FEEDBACK when the repository's isConnected
 * emits true, CRASH when crash tracking is off and the opt-in host reports it is showing, TIMEZONE
 * when the SHOW_TIME_ZONE_DIALOG preference is set, else NONE. observeDialog runs the repository
 * call on the io scheduler and maps its single result through selectDialog.
 */
package com.meltarix.portal.mobilemessenger.library.manager;

import javax.inject.Inject;

import rx.Single;
import rx.schedulers.Schedulers;

import com.meltarix.portal.mobilemessenger.library.domain.chatlist.ChatRepository;
import com.meltarix.portal.mobilemessenger.library.crash.OptInDialogHost;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

public final class DialogSelector {

    public enum DialogType {
        FEEDBACK, TIMEZONE, CRASH, NONE
    }

    private final ChatRepository source;
    private final UserPreferences preferences;
    private final OptInDialogHost crashChecker;

    @Inject
    public DialogSelector(final ChatRepository source, final UserPreferences preferences, final OptInDialogHost crashChecker) {
        this.source = source;
        this.preferences = preferences;
        this.crashChecker = crashChecker;
    }

    public final Single<DialogType> observeDialog() {
        return source.isConnected().subscribeOn(Schedulers.io()).map(this::selectDialog);
    }

    private DialogType selectDialog(Boolean request) {
        if (request) {
            return DialogType.FEEDBACK;
        }

        if (!preferences.isCrashTrackingEnabled() && crashChecker.isShowing()) {
            return DialogType.CRASH;
        }

        // The flag defaults to false, so an unset preference gives NONE.
        return preferences.preferences.getBoolean("SHOW_TIME_ZONE_DIALOG", false) ? DialogType.TIMEZONE : DialogType.NONE;
    }
}
