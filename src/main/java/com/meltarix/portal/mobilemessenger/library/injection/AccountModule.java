package com.meltarix.portal.mobilemessenger.library.injection;

/**
 * Module instance handed to {@link AccountManagerFactory}.
 */
public final class AccountModule {
}
