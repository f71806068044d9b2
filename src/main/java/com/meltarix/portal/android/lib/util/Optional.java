package com.meltarix.portal.android.lib.util;

/**
 * A wrapper for a type that can be null.
 *
 * @param <T> The type that can be null.
 */
public final class Optional<T> {

    /**
     * This is public and mutable, so reassigning it changes the equals and hashCode results.
     */
    public T value;

    /**
     * Constructor.
     */
    public Optional() {
        value = null;
    }

    /**
     * Null is rejected here, so an empty instance comes only from the public no-arg constructor.
     */
    private Optional(final T value) {
        if (value == null) {
            throw new IllegalArgumentException("You need to pass a non null value");
        }
        this.value = value;
    }

    /**
     * Associates the optional with a non null value.
     *
     * @param value non null value
     * @param <T> type of the value.
     * @return the optional associated with the value, or RuntimeException if the parameter is null.
     */
    public static <T> Optional<T> of(final T value) {
        return new Optional<>(value);
    }

    @Override
    public final String toString() {
        return "Optional{" +
            "value=" + value +
            '}';
    }

    @Override
    public final boolean equals(final Object o) {
        boolean isEqual = (this == o);

        if (!isEqual && o instanceof Optional<?>) {
            Optional<?> optional = (Optional<?>) o;

            // Two empty instances are equal. The reference check also covers the same value
            // instance.
            isEqual = this.value == optional.value
                || (this.value != null && this.value.equals(optional.value));
        }

        return isEqual;
    }

    @Override
    public final int hashCode() {
        if (value != null) {
            return value.hashCode();
        }
        // An empty instance hashes to 0.
        return 0;
    }

    /**
     * Callback for value present on option.
     * @param <T> Type of the option.
     */
    public interface Consumer<T> {
        /**
         * Called when a value is present in an option.
         * @param entry Passed as argument.
         */
        void apply(T entry);
    }
}
