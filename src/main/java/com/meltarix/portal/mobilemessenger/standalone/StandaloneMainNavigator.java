/*
 * Runs the inherited cache clean-up step, then restarts the app at StandaloneMainActivity in a
 * fresh task.
 */
package com.meltarix.portal.mobilemessenger.standalone;

import android.content.Context;
import android.content.Intent;

import com.meltarix.portal.mobilemessenger.library.prefs.CacheCleanerDelegate;
import com.meltarix.portal.mobilemessenger.library.prefs.CacheCleanupStep;
import com.meltarix.portal.mobilemessenger.ui.activities.StandaloneMainActivity;

public final class StandaloneMainNavigator extends CacheCleanerDelegate {
    private final Context context;

    public StandaloneMainNavigator(Context context, CacheCleanupStep cacheCleaner) {
        super(cacheCleaner);
        this.context = context;
    }

    @Override
    public void clear() {
        super.clear();
        Intent intent = new Intent(context, StandaloneMainActivity.class);
        // NEW_TASK lets a non-activity context start the activity, and CLEAR_TASK removes the
        // task's existing activities so Back cannot return to screens from before the clear.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
