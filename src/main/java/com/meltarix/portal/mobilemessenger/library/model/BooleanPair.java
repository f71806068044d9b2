/*
 * Two booleans in one object; both public fields may be changed after construction.
 */
package com.meltarix.portal.mobilemessenger.library.model;

public final class BooleanPair {
    public boolean first;
    public boolean second;

    public BooleanPair(boolean first, boolean second) {
        this.first = first;
        this.second = second;
    }
}
