/*
 * Decides when to show an opt-in prompt. It counts app starts in shared preferences and chooses
 * between a full dialog and a bottom sheet.
 */
package com.meltarix.portal.mobilemessenger.optin;

import androidx.fragment.app.FragmentManager;

import com.meltarix.portal.android.optin.OptInDialogFragment;
import com.meltarix.portal.android.optin.OptInDialogFragment2;

import javax.inject.Inject;

public final class AppStartPrompt extends com.meltarix.portal.mobilemessenger.library.crash.NoOpOptInDialogHost {

    /**
     * App-start count at which the bottom sheet becomes due.
     */
    private static final int _MIN_INSTALLS = 24;

    /**
     * The bottom-sheet path stops once the display count reaches this value; the crash-time path
     * does not check it.
     */
    private static final int _MAX_INSTALLS = 5;

    // Tags for dialog fragments.
    private static final String firstDialogTag = OptInDialogFragment.class.getSimpleName();

    private static final String secondDialogTag = OptInDialogFragment2.class.getSimpleName();

    private final com.meltarix.portal.mobilemessenger.library.crash.CrashTrackingPreferences settings;

    private final com.meltarix.portal.mobilemessenger.library.manager.OptInDisplay fragmentTracker;

    @Inject
    public AppStartPrompt(
        com.meltarix.portal.mobilemessenger.library.crash.CrashTrackingPreferences settings,
        com.meltarix.portal.mobilemessenger.library.manager.OptInDisplay fragmentTracker) {
        this.settings = settings;
        this.fragmentTracker = fragmentTracker;
    }

    private boolean isPromptDue() {
        return settings.getNumberOfAppStarts() >= _MIN_INSTALLS && settings.getDialogDisplayCount() < _MAX_INSTALLS;
    }

    private boolean isInstallRecorded() {
        return settings.getAppLastCrashTime() > 0;
    }

    /**
     * Each call records one more app start, so it should run once per start.
     */
    @Override
    public final boolean isShowing() {
        settings.preferences.edit().putInt("number_of_app_starts",
            settings.preferences.getInt("number_of_app_starts", 0) + 1).apply();
        // Example: with no choice made and no crash time recorded, the prompt is due from the 24th
        // recorded start until 5 prompts have been shown.
        return settings.hasNoChoice() && (isInstallRecorded() || isPromptDue());
    }

    @Override
    public final void showDialog(FragmentManager fragmentManager) {
        // If either tag is present, a prompt is already attached, so no second one is added.
        boolean fragmentAvailable = fragmentManager.findFragmentByTag(secondDialogTag) != null || fragmentManager.findFragmentByTag(
            firstDialogTag) != null;
        if (settings.hasNoChoice() && !fragmentAvailable) {
            // A positive last crash time takes precedence and shows the full dialog. Both branches
            // count the display and reset the start counter.
            if (isInstallRecorded()) {
                fragmentTracker.showOptInDialog(fragmentManager);
                settings.incrementDialogDisplayCount();
                settings.resetAppStarts();
            } else if (isPromptDue()) {
                fragmentTracker.showOptInBottomSheet(fragmentManager);

                settings.incrementDialogDisplayCount();
                settings.resetAppStarts();
            }
        }
    }
}
