package com.meltarix.portal.mobilemessenger.library.injection;

/**
 * Has no members, so any instance behaves like any other.
 */
public final class FeatureModule {
}
