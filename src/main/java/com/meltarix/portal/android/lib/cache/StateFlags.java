package com.meltarix.portal.android.lib.cache;

/**
 * Simple base interface to model the main component states.
 */
public interface StateFlags {

    /**
     * Ready and dirty are separate flags and are queried independently.
     */
    boolean isReady();

    boolean isDirty();

}
