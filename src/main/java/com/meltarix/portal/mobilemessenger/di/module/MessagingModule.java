package com.meltarix.portal.mobilemessenger.di.module;

/**
 * Module instance handed to {@link MessagingServiceFactory}.
 */
public final class MessagingModule {
}
