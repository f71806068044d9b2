/*
 * Contract for rebuilding and removing the app's dynamic launcher shortcuts.
 */
package com.meltarix.portal.mobilemessenger.library.manager;

public interface DynamicShortcutUpdater {
    void refresh();
    void remove();
}
