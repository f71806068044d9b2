/*
 * Static helpers that filter a collection into a temporary list and then map or join it: one
 * returns the map keys holding a given value, the other joins the non-empty strings of an iterable
 * with a separator.
 */
package com.meltarix.portal.mobilemessenger.library.extensions;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class CollectionsKt {
    /**
     * Returns the keys whose value equals v (null-safe), in the map's entry iteration order. The
     * list is empty when no value matches.
     */
    public static final <K, V> List<K> keysForValue(Map<K, ? extends V> map, V v) {
        Intrinsics.checkParameterIsNotNull(map, "$receiver");
        Collection arrayList = new ArrayList();
        for (Map.Entry entry : map.entrySet()) {
            if (Intrinsics.areEqual(entry.getValue(), v)) {
                arrayList.add(entry);
            }
        }
        Collection arrayList2 = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault((Iterable) (List) arrayList, 10));
        for (Map.Entry key : (List<Map.Entry>) arrayList) {
            arrayList2.add(key.getKey());
        }
        return (List) arrayList2;
    }

    public static final String joinNonBlank(Iterable<String> iterable, String str) {
        Intrinsics.checkParameterIsNotNull(iterable, "$receiver");
        Intrinsics.checkParameterIsNotNull(str, "separator");
        Collection arrayList = new ArrayList();
        for (Object next : iterable) {
            // Only zero-length strings are dropped; strings of whitespace are kept and joined.
            if ((((CharSequence) (String) next).length() > 0 ? 1 : null) != null) {
                arrayList.add(next);
            }
        }
        // A limit of -1 joins every kept string, so the "..." marker never appears; ["a", "", "b"]
        // with ", " gives "a, b", and an empty input gives an empty string.
        return kotlin.collections.CollectionsKt.joinToString((Iterable) (List) arrayList, (CharSequence) str, "", "", -1, "...", null);
    }
}
