package com.meltarix.portal.androidmediakeyboard;

/**
 * An element belonging to a {@link Category}.
 */
@SuppressWarnings({"WeakerAccess", "CanBeFinal"})
public final class Item {

    /**
     * An Id required to uniquely identify this {@code Item}.
     */
    public final String id;

    /**
     * An icon to show as a thumbnail for this {@code Item}. The class will be different based on the type of image.
     * <p>
     * Currently the allowed types are:
     * <ul>
     * <li>{@link Drawable Drawable}</li>
     * <li>{@link android.annotation.DrawableRes @DrawableRes int} resource Id</li>
     * <li>{@link Bitmap}</li>
     * <li>{@link VectorDrawableType} resource Id</li>
     * </ul>
     */
    public final Object icon;

    // icon is not checked here. ImageLoaderFactory.loaderFor rejects any type outside the listed
    // ones with IllegalArgumentException.
    public Item(final String id, final Object icon) {
        this.id = id;
        this.icon = icon;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final Item item = (Item) o;
        // Identity is the id alone; a null id makes equals and hashCode throw
        // NullPointerException.
        return id.equals(item.id);
    }

    @Override
    public final int hashCode() {
        return id.hashCode();
    }

    @Override
    public final String toString() {
        return "Item{" +
                "id=" + id +
                ", icon=" + icon +
                '}';
    }
}
