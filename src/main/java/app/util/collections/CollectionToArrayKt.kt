package app.util.collections

import java.util.Arrays

private val EMPTY_ARRAY: Array<Any?> = arrayOfNulls<Any>(0)

/** Copies the elements of the collection into a new array, following the actual number of elements the iterator returns. */
fun Collection<*>.toArray(): Array<Any?> {
    // The size is only a hint; the loop trusts what the iterator actually returns, so a collection
    // that shrinks or grows during the copy still yields an exact array.
    val size = size
    if (size == 0) return EMPTY_ARRAY

    val iterator = iterator()
    if (!iterator.hasNext()) return EMPTY_ARRAY

    var result = arrayOfNulls<Any>(size)
    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i == result.size) {
            if (!iterator.hasNext()) return result
            // Grow by about half: for i = 10 the new capacity is (31 >>> 1) = 15. Using ushr keeps
            // large values positive. If the result still isn't larger, capacity is pinned at
            // Int.MAX_VALUE - 2.
            var cap = (i * 3 + 1).ushr(1)
            if (cap <= i) {
                check(i < Int.MAX_VALUE - 2) { throw OutOfMemoryError() }
                cap = Int.MAX_VALUE - 2
            }
            result = Arrays.copyOf<Any?>(result, cap)
        } else if (!iterator.hasNext()) {
            // Fewer elements than size were returned, so the array is trimmed.
            return Arrays.copyOf<Any?>(result, i)
        }
    }
}

/**
 * Copies the elements of the collection into [array] if they fit, otherwise into a new array
 * with the same component type. When [array] is used and has room left, the slot after the last element is set to null.
 */
@Suppress("UNCHECKED_CAST")
fun Collection<*>.toArrayInto(array: Array<Any?>?): Array<Any?> {
    // Matches the Collection.toArray(T[]) contract, which rejects a null target array.
    if (array == null) throw NullPointerException()
    val size = size
    if (size == 0) {
        if (array.size > 0) {
            array[0] = null
        }
        return array
    }
    val iterator = iterator()
    if (!iterator.hasNext()) {
        if (array.size > 0) {
            array[0] = null
        }
        return array
    }

    // The caller's array is reused only when size fits. Otherwise a new array of the same
    // component type is created, so the caller's cast to its element type still holds.
    var result = if (size <= array.size) array as Array<Any?>
    else java.lang.reflect.Array.newInstance(array::class.java.componentType, size) as Array<Any?>

    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i == result.size) {
            if (!iterator.hasNext()) return result
            var cap = (i * 3 + 1).ushr(1)
            if (cap <= i) {
                check(i < Int.MAX_VALUE - 2) { throw OutOfMemoryError() }
                cap = Int.MAX_VALUE - 2
            }
            result = Arrays.copyOf(result, cap)
        } else if (!iterator.hasNext()) {
            // Only the caller's own array is null-terminated. A grown or newly allocated array is
            // trimmed instead.
            if(result === array) {
                array[i] = null // null-terminate
                return array
            } else {
                return Arrays.copyOf<Any?>(result, i)
            }
        }
    }
}
