package com.meltarix.portal.mobilemessenger.di.module;

/**
 * Module instance handed to {@link MiscUiFactory}.
 */
public final class MiscUiModule {
}
