/*
 * Lets DiffingListUpdater read and replace the item list that an adapter shows.
 */
package com.meltarix.portal.mobilemessenger.library.ui.misc;

import java.util.List;

public interface ItemListHolder<M> {
    List<M> getItems();

    void setItems(List<M> items);
}
