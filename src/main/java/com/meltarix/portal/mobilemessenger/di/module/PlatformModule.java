package com.meltarix.portal.mobilemessenger.di.module;

/**
 * Dagger2 module for platform specific dependencies.
 */
public final class PlatformModule {
}
