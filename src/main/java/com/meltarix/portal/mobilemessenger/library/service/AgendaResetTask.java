/*
 * Job work that clears stored users once per agenda version. runJob compares the version in the
 * job extras with the one saved in SharedPreferences. When the extra is newer, it saves a version,
 * clears UserDataStore users and flags a contacts sync. Every run also removes
 * GENERIC_NOTIFICATION and reports SUCCESS.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import android.content.SharedPreferences;

import com.evernote.android.job.Job;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

import javax.inject.Inject;

public final class AgendaResetTask implements JobTask {

    public static final String EXTRA_RESET_AGENDA_VERSION = "extra_reset_agenda_version";
    public static final String LAST_RESET_AGENDA_VERSION = "last_reset_agenda version";
    public static final String GENERIC_NOTIFICATION = "generic_notification";

    private final SharedPreferences preferences;
    private final UserDataStore settingsStore;
    private final UserPreferences accountProvider;

    @Inject
    public AgendaResetTask(
            final SharedPreferences preferences,
            final UserDataStore settingsStore,
            final UserPreferences accountProvider) {
        this.preferences = preferences;
        this.settingsStore = settingsStore;
        this.accountProvider = accountProvider;
    }

    @Override
    public final Job.Result runJob(Job.Params params) {
        int currentAgendaVersion = params.getExtras().getInt(EXTRA_RESET_AGENDA_VERSION, 0);
        int previousAgendaVersion = preferences.getInt(LAST_RESET_AGENDA_VERSION, 0);
        // Example: an extra of 102500000 with nothing saved gives 0 < 102500000, so this branch
        // stores 200200000. A later run with the same extra finds 200200000, which is neither
        // smaller nor zero, so only the removal below runs.
        if (previousAgendaVersion < currentAgendaVersion) {
            preferences.edit().putInt(LAST_RESET_AGENDA_VERSION, 200200000).apply();
            settingsStore.clearUsers();
            accountProvider.setContactsSyncRequired(true);
        } else if (previousAgendaVersion == 0) {
            preferences.edit().putInt(LAST_RESET_AGENDA_VERSION, 200200000).apply();
        }
        preferences.edit().remove(GENERIC_NOTIFICATION).apply();

        return Job.Result.SUCCESS;
    }
}
