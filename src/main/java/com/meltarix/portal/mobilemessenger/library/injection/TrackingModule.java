package com.meltarix.portal.mobilemessenger.library.injection;

/**
 * Has no state or methods; it only serves as the argument to TrackingFactory.create.
 */
public final class TrackingModule {
}
