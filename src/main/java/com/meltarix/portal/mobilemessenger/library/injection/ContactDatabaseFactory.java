package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.tracking.BrainTracker;
import com.meltarix.portal.mobilemessenger.library.tracking.TrackingDataSource;
import com.meltarix.portal.mobilemessenger.library.tracking.TrackingInfo;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSettings;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Builds a BrainTracker around a Tracker. The Tracker reads its events from a TrackingDataSource
 * over context, account preferences and TrackingInfo.
 */
public final class ContactDatabaseFactory implements Factory {
  private final LibraryModule2 module;

  private final Provider<Context> context;

  private final Provider<UserPreferences> accountStore;

  private final Provider<TrackingInfo> databaseFactory;

  private ContactDatabaseFactory(
      LibraryModule2 module,
      Provider<Context> context,
      Provider<UserPreferences> accountStore,
      Provider<TrackingInfo> databaseFactory) {
    this.module = module;
    this.context = context;
    this.accountStore = accountStore;
    this.databaseFactory = databaseFactory;
  }

  @Override
  public Object get() {
    LibraryModule2 module = this.module;
    Context context = this.context.get();
    UserPreferences accountStore = this.accountStore.get();
    TrackingInfo databaseFactory = this.databaseFactory.get();
    // The data source uses the injected context. The builder and job manager use module.context;
    // keep that split in mind when changing either one.
    TrackingDataSource dataSource = new TrackingDataSource(context, accountStore, databaseFactory);
    Tracker.Builder builder = new Tracker.Builder(module.context, dataSource);
    builder.jobManager = com.evernote.android.job.JobManager.create(module.context);
    builder.debugEnabled = false;
    // Tracking runs with debug off and a limit of 550. Both values are copied into settings below.
    builder.limit = 550;
    // create sees only context and debugEnabled. limit and dataSource are assigned afterwards and
    // overwrite whatever create set.
    TrackerSettings settings = TrackerSettings.create(builder.context, builder.debugEnabled);
    settings.limit = builder.limit;
    settings.dataSource = builder.dataSource;
    // This fallback lookup runs only if the first lookup above returned null.
    if (builder.jobManager == null) {
      builder.jobManager = com.evernote.android.job.JobManager.create(builder.context);
    }
    Tracker tracker = new Tracker(settings, builder.jobManager, builder.debugEnabled);
    // tracker and accountStore are passed on unchanged. new never yields null, so this check
    // cannot fail.
    return (BrainTracker)
        Preconditions.checkNotNull(
            new BrainTracker(tracker, accountStore),
            "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BrainTracker> create(
      LibraryModule2 module,
      Provider<Context> context,
      Provider<UserPreferences> accountStore,
      Provider<TrackingInfo> databaseFactory) {
    return new ContactDatabaseFactory(module, context, accountStore, databaseFactory);
  }
}
