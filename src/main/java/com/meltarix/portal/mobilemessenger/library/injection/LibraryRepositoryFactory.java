/*
 * Supplies the CacheCleanupStep from thirteen providers, which create() copies into final fields
 * without resolving any of them. On get(), twelve of the providers are resolved at once, left to
 * right in the order of provideCacheCleanupStep's parameters, while the DynamicShortcutUpdater is
 * passed as a Lazy. A null result is turned into a NullPointerException with the shown message, so
 * a CacheCleanupStep handed out by this factory is never null.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.meltarix.portal.mobilemessenger.crypto.MessageEncryptor;
import com.meltarix.portal.mobilemessenger.gateway.ChatRepository;
import com.meltarix.portal.mobilemessenger.library.manager.CacheManager;
import com.meltarix.portal.mobilemessenger.library.manager.DynamicShortcutUpdater;
import com.meltarix.portal.mobilemessenger.library.prefs.CacheCleanupStep;
import com.meltarix.portal.mobilemessenger.library.service.JobManagerProvider;
import com.meltarix.portal.mobilemessenger.library.preferences.PushRegistrationStore;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.tracking.BrainTracker;
import com.meltarix.portal.mobilemessenger.library.tracking.TrackingInfo;
import com.meltarix.portal.mobilemessenger.library.tracking2.PlaybackListener;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class LibraryRepositoryFactory implements Factory<CacheCleanupStep> {
  private final LibraryModule2 module;

  private final Provider<Context> contextProvider;

  private final Provider<CacheManager> cacheManagerProvider;

  /**
   * The repository type is fixed to a CursorLoader and Cursor pairing, so the graph must bind
   * exactly ChatRepository<CursorLoader, Cursor>; a repository with other type arguments does not
   * satisfy this provider.
   */
  private final Provider<ChatRepository<androidx.loader.content.CursorLoader, Cursor>> chatRepositoryProvider;

  private final Provider<UserPreferences> userPreferencesProvider;

  private final Provider<MessageEncryptor> messageEncryptorProvider;

  private final Provider<TrackingInfo> trackingInfoProvider;

  private final Provider<BrainTracker> brainTrackerProvider;

  private final Provider<PushRegistrationStore> pushRegistrationStoreProvider;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<JobManagerProvider> jobManagerProvider;

  /**
   * Supplies the OkHttpClient passed as the eleventh argument of provideCacheCleanupStep.
   */
  private final Provider<OkHttpClient> schedulerProvider;

  private final Provider<PlaybackListener> playbackListenerProvider;

  /**
   * The only dependency of this factory that is handed on lazily rather than resolved in get().
   */
  private final Provider<DynamicShortcutUpdater> dynamicShortcutUpdaterProvider;

  /**
   * Private so that instances are made only through create(); each argument is stored as given,
   * with no copying and no null checks.
   */
  private LibraryRepositoryFactory(
      LibraryModule2 module,
      Provider<Context> contextProvider,
      Provider<CacheManager> cacheManagerProvider,
      Provider<ChatRepository<androidx.loader.content.CursorLoader, Cursor>> chatRepositoryProvider,
      Provider<UserPreferences> userPreferencesProvider,
      Provider<MessageEncryptor> messageEncryptorProvider,
      Provider<TrackingInfo> trackingInfoProvider,
      Provider<BrainTracker> brainTrackerProvider,
      Provider<PushRegistrationStore> pushRegistrationStoreProvider,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<JobManagerProvider> jobManagerProvider,
      Provider<OkHttpClient> schedulerProvider,
      Provider<PlaybackListener> playbackListenerProvider,
      Provider<DynamicShortcutUpdater> dynamicShortcutUpdaterProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.cacheManagerProvider = cacheManagerProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.userPreferencesProvider = userPreferencesProvider;
    this.messageEncryptorProvider = messageEncryptorProvider;
    this.trackingInfoProvider = trackingInfoProvider;
    this.brainTrackerProvider = brainTrackerProvider;
    this.pushRegistrationStoreProvider = pushRegistrationStoreProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.jobManagerProvider = jobManagerProvider;
    this.schedulerProvider = schedulerProvider;
    this.playbackListenerProvider = playbackListenerProvider;
    this.dynamicShortcutUpdaterProvider = dynamicShortcutUpdaterProvider;
  }

  @Override
  public CacheCleanupStep get() {
    // Java evaluates these arguments left to right, so a provider that throws stops the later ones
    // from being resolved. For example, a failure in trackingInfoProvider leaves
    // brainTrackerProvider and every provider after it uncalled. Through DoubleCheck.lazy, the
    // DynamicShortcutUpdater is built only if and when the step calls Lazy.get(), and at most once
    // per CacheCleanupStep, which keeps its construction out of this call.
    return Preconditions.checkNotNull(
        LibraryModule2.provideCacheCleanupStep(
            contextProvider.get(),
            cacheManagerProvider.get(),
            chatRepositoryProvider.get(),
            userPreferencesProvider.get(),
            messageEncryptorProvider.get(),
            trackingInfoProvider.get(),
            brainTrackerProvider.get(),
            pushRegistrationStoreProvider.get(),
            sharedPreferencesProvider.get(),
            jobManagerProvider.get(),
            schedulerProvider.get(),
            playbackListenerProvider.get(),
            DoubleCheck.lazy(dynamicShortcutUpdaterProvider)),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Takes the module first and the thirteen providers after it, in the same order as the
   * constructor and as the arguments of provideCacheCleanupStep; no provider is called here, so
   * the graph may still be incomplete when this runs.
   */
  public static Factory<CacheCleanupStep> create(
      LibraryModule2 module,
      Provider<Context> contextProvider,
      Provider<CacheManager> cacheManagerProvider,
      Provider<ChatRepository<androidx.loader.content.CursorLoader, Cursor>> chatRepositoryProvider,
      Provider<UserPreferences> userPreferencesProvider,
      Provider<MessageEncryptor> messageEncryptorProvider,
      Provider<TrackingInfo> trackingInfoProvider,
      Provider<BrainTracker> brainTrackerProvider,
      Provider<PushRegistrationStore> pushRegistrationStoreProvider,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<JobManagerProvider> jobManagerProvider,
      Provider<OkHttpClient> schedulerProvider,
      Provider<PlaybackListener> playbackListenerProvider,
      Provider<DynamicShortcutUpdater> dynamicShortcutUpdaterProvider) {
    return new LibraryRepositoryFactory(
        module,
        contextProvider,
        cacheManagerProvider,
        chatRepositoryProvider,
        userPreferencesProvider,
        messageEncryptorProvider,
        trackingInfoProvider,
        brainTrackerProvider,
        pushRegistrationStoreProvider,
        sharedPreferencesProvider,
        jobManagerProvider,
        schedulerProvider,
        playbackListenerProvider,
        dynamicShortcutUpdaterProvider);
  }
}
