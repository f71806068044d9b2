package com.meltarix.portal.mobilemessenger.library.manager;

/**
 * Shortcut updater that does nothing.
 */
public final class NoOpShortcutUpdater implements DynamicShortcutUpdater {

    @Override
    public void refresh() {}

    @Override
    public void remove() {}
}
