/*
 * Work that a Job delegates to; it returns the Job's result.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import com.evernote.android.job.Job;

public interface JobTask {
    Job.Result runJob(Job.Params params);
}
