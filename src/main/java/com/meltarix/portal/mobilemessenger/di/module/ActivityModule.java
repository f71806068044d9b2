package com.meltarix.portal.mobilemessenger.di.module;

/**
 * Module related to activity instantiation.
 */
public final class ActivityModule {
}
