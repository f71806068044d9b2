package com.meltarix.portal.mobilemessenger.library.injection;

/**
 * An empty module.
 */
public final class EmptyModule {
}
