package com.meltarix.portal.mobilemessenger.library.ui.chatbinders;

import android.view.View;

/**
 * @param <T> model type
 */
public interface ItemBinder<T> {
    /**
     * Must be called before bind, because bind uses the views looked up here.
     */
    void bindView(View view);
    void bind(T item);
}
