/*
 * Stores one Detachable per runtime class in a ComponentCache and returns it by class with an
 * unchecked cast.
 */
package com.meltarix.portal.mobilemessenger.library.presenter;

public final class ComponentRegistry {
    private final ComponentCache cache = new ComponentCache();

    public <T extends Detachable> void register(final T t) {
        // The key is the object's runtime class, so registering a second instance of that class
        // replaces and detaches the first.
        cache.put(t.getClass(), t);
    }

    public <T extends Detachable> T get(final Class<T> clazz) {
        return (T) cache.get(clazz);
    }
}
