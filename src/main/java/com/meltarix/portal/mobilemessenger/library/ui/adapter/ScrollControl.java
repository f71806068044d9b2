/*
 * Lets a caller switch scrolling of a containing view on or off.
 */
package com.meltarix.portal.mobilemessenger.library.ui.adapter;

public interface ScrollControl {
    void setContainerScrolling(boolean scrolling);
}
