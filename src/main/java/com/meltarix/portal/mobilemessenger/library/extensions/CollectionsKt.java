package com.meltarix.portal.mobilemessenger.library.extensions;

import app.util.collections.g_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class CollectionsKt {
    /**
     * Returns the keys whose value matches v under g_2.a, in the map's entry iteration order. The
     * list is empty when no value matches.
     */
    public static final <K, V> List<K> keysForValue(Map<K, ? extends V> map, V v) {
        g_2.b(map, "$receiver");
        Collection arrayList = new ArrayList();
        for (Map.Entry entry : map.entrySet()) {
            if (g_2.a(entry.getValue(), v)) {
                arrayList.add(entry);
            }
        }
        Collection arrayList2 = new ArrayList(c.a.g_2.a((Iterable) (List) arrayList));
        for (Map.Entry key : (List<Map.Entry>) arrayList) {
            arrayList2.add(key.getKey());
        }
        return (List) arrayList2;
    }

    /**
     * Only zero-length strings are dropped; whitespace-only strings are kept. A null element fails
     * on the length call.
     */
    public static final String joinNonBlank(Iterable<String> iterable, String str) {
        g_2.b(iterable, "$receiver");
        g_2.b(str, "separator");
        Collection arrayList = new ArrayList();
        for (Object next : iterable) {
            if ((((CharSequence) (String) next).length() > 0 ? 1 : null) != null) {
                arrayList.add(next);
            }
        }
        return c.a.g_2.a((Iterable) (List) arrayList, (CharSequence) str, null, null, 0, null, null, 62);
    }
}
