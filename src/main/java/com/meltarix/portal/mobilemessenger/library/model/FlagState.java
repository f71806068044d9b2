/*
 * Holds one private boolean given at construction.
 */
package com.meltarix.portal.mobilemessenger.library.model;

public final class FlagState {

    private boolean flag;

    public FlagState(boolean flag) {
        this.flag = flag;
    }
}
