/*
 * Supplies an EmojiDetector: every get() calls the static, argument-free
 * LibraryModule2.provideEmojiProcessor and passes the result through Preconditions.checkNotNull,
 * which throws a NullPointerException with the shown message rather than returning null.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.emojify.EmojiDetector;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class EmojifyFactory implements Factory<EmojiDetector> {
  private final LibraryModule2 module;

  private EmojifyFactory(LibraryModule2 module) {
    this.module = module;
  }

  @Override
  public EmojiDetector get() {
    return Preconditions.checkNotNull(
        LibraryModule2.provideEmojiProcessor(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<EmojiDetector> create(LibraryModule2 module) {
    return new EmojifyFactory(module);
  }
}
