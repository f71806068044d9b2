/*
 * Maps job tags to new Job instances for the job library, building a fresh object on every call;
 * two pairs of tags share one job class, and an unknown tag yields null. Tags must equal those
 * used when requests are built, such as "hid-fetch" and "UpdateCleanUpJob".
 */
package com.meltarix.portal.mobilemessenger.library.service;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public final class AppJobCreator implements JobCreator {

	@Override
	public final Job create(String tag) {
		switch (tag) {
			case "OutboxProcessorTaskServiceNoNetwork":
			case "OutboxProcessorTaskService":
				return new OutboxProcessorTask();
			case "PresenceOfflineTaskService":
				return new PresenceOfflineJob();
			case "push-upload":
				return new PushUploadJob();
			case "no-network-background-update":
			case "network-background-update":
				return new NetworkUpdateJob();
			case "hid-fetch":
				return new com.meltarix.portal.mobilemessenger.library.service.HidFetchJob();
			case "real-emotion-sync-one-run":
				return new RealEmotionScheduler();
			case "UpdateCleanUpJob":
				return new UpdateCleanUpJob();
			default:
				return null;
		}
	}
}
