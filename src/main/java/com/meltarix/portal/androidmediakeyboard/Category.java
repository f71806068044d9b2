/*
 * Holds one keyboard tab: an id, an icon resolved once from a resource id, and a read-only view of
 * its items. Equality and hashing use only the id, so two categories with the same id but
 * different items count as equal.
 */
package com.meltarix.portal.androidmediakeyboard;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.List;

/**
 * Represents a category displayed as a single tab on the keyboard.
 */
public final class Category {

    public final String id;

    public final Drawable icon;

    /**
     * A list of items grouped together.
     */
    public final List<Item> items;

    @SuppressWarnings("WeakerAccess")
    public Category(final Context context, final String id, final int iconId, final List<Item> items) {
        // The icon is looked up once here; later theme or configuration changes do not reload it.
        this(id, ContextCompat.getDrawable(context, iconId), items);
    }

    private Category(final String id, final Drawable icon, final List<Item> items) {
        this.id = id;
        this.icon = icon;
        // The list is wrapped, not copied, so later changes the caller makes to its own list still
        // show through this field.
        this.items = Collections.unmodifiableList(items);
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final Category category = (Category) o;
        // A null id throws a NullPointerException here and in hashCode.
        return id.equals(category.id);
    }

    @Override
    public final int hashCode() {
        return id.hashCode();
    }

    @Override
    public final String toString() {
        return "Category{" +
                "id=" + id +
                ", icon=" + icon +
                '}';
    }
}
