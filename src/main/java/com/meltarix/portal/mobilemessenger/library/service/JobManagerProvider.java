/*
 * Injectable holder whose static getJobManager returns the job library's shared JobManager
 * instance.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import com.evernote.android.job.JobManager;

import javax.inject.Inject;

public final class JobManagerProvider {
	
	@Inject
	public JobManagerProvider() {}
	
	public static JobManager getJobManager() {
		return JobManager.instance();
	}
}
