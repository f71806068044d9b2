package com.meltarix.portal.mobilemessenger.library.ui.misc;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SortedIndexListTest {
    /** A list shorter than the last merged one takes back an item it had dropped, in its place. */
    @Test
    public void mergeIntoAListShorterThanTheLastResultAddsTheDroppedItem() {
        SortedIndexList<Long> list = new SortedIndexList<>(x -> x);
        assertEquals(List.of(1L, 2L, 3L), list.merge(List.of(), List.of(1L, 2L, 3L), List.of()));
        assertEquals(List.of(1L, 2L, 3L), list.merge(List.of(1L, 2L), List.of(3L), List.of()));
    }
}
