package com.meltarix.portal.mobilemessenger.di.module;

/**
 * Module instance handed to {@link StorageFactory}.
 */
public final class StorageModule {
}
