/*
 * Marks an item that can report whether it is currently checked.
 */
package com.meltarix.portal.mobilemessenger.library.ui.misc;

public interface Checkable {

    boolean isChecked();
}
