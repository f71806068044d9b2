package com.meltarix.portal.mobilemessenger.library.presenter;

/**
 * Indicates that implementing class should be detachable from a component, e.g., activity or service, when it is not
 * needed any more.
 */
public interface Detachable {

    /**
     * Detach (unbind) this object from container.
     */
    void detach();
}
