package com.meltarix.portal.mobilemessenger.library.injection;

/**
 * Module instance handed to the registration factories.
 */
public final class RegistrationModule {
}
