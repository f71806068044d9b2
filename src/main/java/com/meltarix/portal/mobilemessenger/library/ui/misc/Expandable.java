/*
 * Marks an item that can report whether it is currently expanded.
 */
package com.meltarix.portal.mobilemessenger.library.ui.misc;

public interface Expandable {

    boolean isExpanded();
}
