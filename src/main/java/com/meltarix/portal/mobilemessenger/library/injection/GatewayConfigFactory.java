/*
 * Supplies MediaMimeTypes through one shared, stateless factory instance that create() returns;
 * get() checks the result of LibraryModule2.provideMediaMimeTypes for null.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class GatewayConfigFactory implements Factory<MediaMimeTypes> {
  @Override
  public MediaMimeTypes get() {
    return Preconditions.checkNotNull(
        LibraryModule2.provideMediaMimeTypes(), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Direct static route to the same provider method, without the null check that get() applies.
   */
  public static MediaMimeTypes provideGatewayConfig() {
    return LibraryModule2.provideMediaMimeTypes();
  }

  private static final GatewayConfigFactory INSTANCE = new GatewayConfigFactory();

  public static Factory<MediaMimeTypes> create() {
    return INSTANCE;
  }
}
