/*
 * Returns a new PlaybackListenerAdapter on every get. TrackingModule.providePlaybackListener
 * builds this factory and calls get at once, so each call of that method receives its own adapter.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.meltarix.portal.mobilemessenger.library.tracking2.PlaybackListener;
import com.meltarix.portal.mobilemessenger.library.tracking2.PlaybackListenerAdapter;

public final class TrackingFactory implements Factory {
  private final TrackingModule module;

  private TrackingFactory(TrackingModule module) {
    this.module = module;
  }

  @Override
  public final Object get() {
    return (PlaybackListener) Preconditions.checkNotNull(new PlaybackListenerAdapter(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PlaybackListener> create(TrackingModule module) {
    return new TrackingFactory(module);
  }
}
