package com.meltarix.portal.mobilemessenger.di.module;

/**
 * Module instance handed to {@link TrackerFactory}.
 */
public final class TrackerModule {
}
