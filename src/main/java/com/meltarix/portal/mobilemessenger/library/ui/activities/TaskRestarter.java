package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.meltarix.portal.mobilemessenger.library.AppResources;

public final class TaskRestarter {

    /**
     * Navigates back to the app's launch activity, rebuilding the task stack when needed.
     *
     * @return false if the package has no launch intent
     */
    public static boolean restartApp(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent == null) {
            return false;
        }
        if (NavUtils.shouldUpRecreateTask(activity, intent) || activity.isTaskRoot()) {
            Bundle options = ActivityOptionsCompat.makeCustomAnimation(activity, AppResources.Anim.activity_open, AppResources.Anim.activity_close).toBundle();
            TaskStackBuilder builder = TaskStackBuilder.create(activity);
            ComponentName componentName = intent.getComponent();
            if (componentName == null) {
                componentName = intent.resolveActivity(activity.getPackageManager());
            }
            if (componentName != null) {
                builder.addParentStack(componentName);
            }
            builder.addNextIntent(intent);
            builder.startActivities(options);
        } else {
            NavUtils.navigateUpTo(activity, intent);
        }
        return true;
    }
}
