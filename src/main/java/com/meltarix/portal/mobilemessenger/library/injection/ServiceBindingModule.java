package com.meltarix.portal.mobilemessenger.library.injection;

/**
 * Module instance handed to {@link EmotionRepositoryFactory}.
 */
public final class ServiceBindingModule {
}
