package com.meltarix.portal.mobilemessenger.di.module;

/**
 * Module instance handed to {@link FeedbackTrackerFactory}.
 */
public final class FeedbackModule {
}
