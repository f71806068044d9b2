/*
 * ProgressListener implementation that declares no members of its own.
 */
package com.meltarix.portal.mobilemessenger.library.storage;

import com.meltarix.portal.android.lib.listeners.ProgressListener;

public final class DefaultLifecycleModule implements ProgressListener {
}
