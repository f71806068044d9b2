/*
 * Scheduled job that fetches the HID. scheduleHidFetch queues a "hid-fetch" request, and onRunJob
 * hands the work to the library component's HidFetchTask, asking for a reschedule while the
 * library is not yet initialized.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import java.util.concurrent.TimeUnit;

public final class HidFetchJob extends Job {

	private static final long DELAY_MILLIS = TimeUnit.SECONDS.toMillis(5);

	public static void scheduleHidFetch() {
		JobRequest.Builder builder = new JobRequest.Builder("hid-fetch").setExecutionWindow(1, DELAY_MILLIS);
		builder.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED);
		builder.setRequirementsEnforced(true);
		// A new call replaces a pending hid-fetch request instead of adding another one.
		builder.setUpdateCurrent(true);
		builder.build().schedule();
	}

	@Override
	public final Job.Result onRunJob(Job.Params params) {
		if (MessengerLibrary.INSTANCE.isInitialized()) {
			return MessengerLibrary.INSTANCE.getComponent().getHidFetchTask().runJob(params);
		}
		return Job.Result.RESCHEDULE;
	}
}
