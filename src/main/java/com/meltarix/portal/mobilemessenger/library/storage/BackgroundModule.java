/*
 * Singleton-scoped RefreshListener that declares no members of its own.
 */
package com.meltarix.portal.mobilemessenger.library.storage;

import com.meltarix.portal.android.lib.listeners.RefreshListener;

import javax.inject.Singleton;

@Singleton
public final class BackgroundModule implements RefreshListener {
}
