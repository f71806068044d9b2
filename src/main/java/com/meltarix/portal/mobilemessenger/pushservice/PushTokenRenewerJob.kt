/*
 * Re-applies the user's push notification setting once a day so the push token gets registered
 * again. onRunJob gets the AppComponent, reads the stored setting and passes it with the push
 * callbacks to AppInstanceIDService.setPushEnabled. It always reports SUCCESS. The companion
 * schedules the job and cancels it by tag.
 */
package com.meltarix.portal.mobilemessenger.pushservice

import android.preference.PreferenceManager
import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.meltarix.portal.mobilemessenger.R
import com.meltarix.portal.mobilemessenger.di.component.AppComponent
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2
import com.meltarix.portal.mobilemessenger.library.service.JobManagerProvider
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary
import java.util.concurrent.TimeUnit

class PushTokenRenewerJob() : Job() {


    override fun onRunJob(params: Job.Params): Job.Result {
        Logger2.debug(TAG, "Running PushTokenRenewerTask")
        val appComponent = MessengerLibrary.INSTANCE.getComponent() as AppComponent

        Logger2.debug(TAG, "Push token too old, have to re-register")
        val p = PreferenceManager.getDefaultSharedPreferences(appComponent.context)
        // If nothing is stored under this key, the default of true is used, so push counts as
        // enabled until a value is saved.
        val pushEnabled = p.getBoolean(appComponent.context.getString(R.string.preference_disable_receiving_notification), true)
                val chatSettings = appComponent.pushCallbacks

        AppInstanceIDService.setPushEnabled(pushEnabled, chatSettings)
        return Job.Result.SUCCESS
    }

    companion object {

        private val TAG = "PushTokenRenewerTask"

        @JvmStatic
        fun scheduleTokenRenewal() {
            JobRequest
                    .Builder("PushTokenRenewerTask")
                    .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                    .setPeriodic(TimeUnit.DAYS.toMillis(1))
                    .setUpdateCurrent(true).setRequirementsEnforced(true).build()
                    .schedule()
        }

        @JvmStatic
        fun cancelTokenRenewal(androidJobManager: JobManagerProvider) {
            val jobManager = JobManagerProvider.getJobManager()
            // Cancellation matches by TAG, so this only works while TAG equals the literal tag
            // passed to the Builder in scheduleTokenRenewal.
            jobManager.cancelAllForTag(TAG)
        }
    }
}
