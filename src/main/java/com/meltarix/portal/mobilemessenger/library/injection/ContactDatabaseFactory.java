package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.tracking.BrainTracker;
import com.meltarix.portal.mobilemessenger.library.tracking.TrackingUrlProvider;
import com.meltarix.portal.mobilemessenger.library.tracking.TrackingInfo;
import com.meltarix.portal.brain.BrainDatabase;
import com.meltarix.portal.brain.BrainTracker.BrainTrackerConfig;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Builds a BrainTracker around the brain tracker. Its URLs come from a TrackingUrlProvider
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
    // The data source uses the injected context. The builder and job manager use module.appContext;
    // keep that split in mind when changing either one.
    TrackingUrlProvider dataSource = new TrackingUrlProvider(context, accountStore, databaseFactory);
    BrainTrackerConfig builder = new BrainTrackerConfig(module.appContext, dataSource);
    builder.jobManager = com.evernote.android.job.JobManager.create(module.appContext);
    builder.debug = false;
    // Tracking runs with debug off and a limit of 550. Both values are copied into settings below.
    builder.urlLimit = 550;
    // getInstance sees only context and debug. The limit and URL creator are assigned afterwards and
    // overwrite whatever getInstance set.
    BrainDatabase settings = BrainDatabase.getInstance(builder.context, builder.debug);
    settings.maxUrlLength = builder.urlLimit;
    settings.urlCreator = builder.urlCreator;
    // This fallback lookup runs only if the first lookup above returned null.
    if (builder.jobManager == null) {
      builder.jobManager = com.evernote.android.job.JobManager.create(builder.context);
    }
    com.meltarix.portal.brain.BrainTracker tracker = new com.meltarix.portal.brain.BrainTracker(settings, builder.jobManager, builder.debug);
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
