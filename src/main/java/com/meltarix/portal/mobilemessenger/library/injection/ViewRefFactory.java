/*
 * Returns the weak listener reference stored in a ViewHolderModule, the same reference object on
 * every call for that module. get throws NullPointerException if the field is null, while
 * getViewRef, which ViewHolderModule.provideViewRef uses, returns it unchecked.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.library.ui.adapter.ChatMessageAdapter.ChatAdapterListener;

import java.lang.ref.WeakReference;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ViewRefFactory implements Factory<WeakReference<ChatAdapterListener>> {
  private ViewHolderModule holder;

  public ViewRefFactory(ViewHolderModule holder) {
    this.holder = holder;
  }

  @Override
  public final WeakReference<ChatAdapterListener> get() {
    return Preconditions.checkNotNull(
        holder.viewRef, "Cannot return null from a non-@Nullable @Provides method");
  }

  public static WeakReference<ChatAdapterListener> getViewRef(ViewHolderModule holder) {
    return holder.viewRef;
  }
}
