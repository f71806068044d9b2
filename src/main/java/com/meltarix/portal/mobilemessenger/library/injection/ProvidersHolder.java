package com.meltarix.portal.mobilemessenger.library.injection;

/**
 * Final class with no members, so there is nothing to call or subclass.
 */
public final class ProvidersHolder {
}
