package com.meltarix.portal.mobilemessenger.library.injection;

import a.a.d_2;
import a.a.h;
import com.meltarix.portal.mobilemessenger.library.tracking2.PlaybackListener;
import com.meltarix.portal.mobilemessenger.library.tracking2.PlaybackListenerAdapter;

/**
 * Binding factory for PlaybackListener.
 */
public final class TrackingFactory implements d_2 {
  private final TrackingModule module;

  private TrackingFactory(TrackingModule module) {
    this.module = module;
  }

  @Override
  public final Object get() {
    // Each call creates a new PlaybackListenerAdapter, which takes no dependencies.
    return (PlaybackListener) h.a(new PlaybackListenerAdapter(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static d_2<PlaybackListener> create(TrackingModule module) {
    return new TrackingFactory(module);
  }
}
