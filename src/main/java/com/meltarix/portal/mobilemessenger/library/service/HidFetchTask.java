/*
 * Loads the HID for the stored refresh token and brand, blocking the job thread until the first
 * value arrives, and saves it under HASHED_UAS_ID in the UserPreferences' SharedPreferences.
 * Success gives SUCCESS; any exception is logged and gives RESCHEDULE.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import android.content.SharedPreferences;

import com.evernote.android.job.Job;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.gateway.registration.LoginLogicProvider;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;

public class HidFetchTask implements JobTask {
	public static final String TAG = "d";

	private LoginLogicProvider loginLogicProvider;
	private UserPreferences credentialsProvider;

	public HidFetchTask(LoginLogicProvider loginLogicProvider, UserPreferences credentialsProvider) {
		this.loginLogicProvider = loginLogicProvider;
		this.credentialsProvider = credentialsProvider;
	}

	@Override
	public final Job.Result runJob(Job.Params params) {
		// Stays RESCHEDULE unless every step in the try block finishes, so a failure at any point
		// lets the job run again.
		Job.Result result = Job.Result.RESCHEDULE;
		try {
			String hashedHid = loginLogicProvider
					.loadHID(credentialsProvider.getRefreshToken(), credentialsProvider.getBrand())
					.toBlocking()
					.first();
			Logger2.info(TAG, "Success fetching HID!");
			SharedPreferences.Editor hashedHidPrefEditor =
					credentialsProvider.preferences.edit();
			hashedHidPrefEditor.putString("HASHED_UAS_ID", hashedHid);
			hashedHidPrefEditor.apply();
			result = Job.Result.SUCCESS;
		} catch (Exception e) {
			Logger2.error(TAG, "Failed to fetch HID!");
		}
		return result;
	}
}
