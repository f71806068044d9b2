/*
 * Process-wide entry point that sets up the messenger library. init first injects this enum from
 * an already assigned component, wires logging, analytics and content authorities, and registers
 * the activity tracker. It then runs initAsync on an IO thread, reporting elapsed time or failure
 * back on the main thread. initAsync checks that the master key can be read and, if not, wipes or
 * repairs key data and rebuilds the component before touching the rest of the graph. A small
 * preferences file records whether the module should be enabled.
 */
package com.meltarix.portal.mobilemessenger.library.storage;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.meltarix.portal.android.lib.cache.CacheController;
import com.meltarix.portal.mobilemessenger.gateway.Analytics;
import com.meltarix.portal.mobilemessenger.gateway.crypto.EmergencyCleaner;
import com.meltarix.portal.mobilemessenger.gateway.data.DataNotification;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.avatar.AndroidLogPrinter;
import com.meltarix.portal.mobilemessenger.library.avatar.ContactsObserver;
import com.meltarix.portal.mobilemessenger.library.crypto.CryptoFileProvider;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.di.AppComponent;
import com.meltarix.portal.mobilemessenger.library.crash.sentry.SentryLogAdapter;
import com.meltarix.portal.mobilemessenger.library.injection.LibraryModule2;
import com.meltarix.portal.mobilemessenger.library.service.RealEmotionScheduler;
import com.meltarix.portal.mobilemessenger.library.tracking.BrainTracker;
import com.meltarix.portal.mobilemessenger.xmpp.XmppConnectionManager2;

import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Provider;

import rx.Completable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Single-constant enum used as the library singleton.
 */
public enum MessengerLibrary {
  INSTANCE;

  static final String TAG = MessengerLibrary.class.getSimpleName();
  /**
   * Must be assigned before init, which calls injectMessengerLibrary on it first. initAsync may
   * replace it after a key failure.
   */
  public AppComponent component;
  /**
   * Cached on first getPreferences call and reused for every later context.
   */
  private SharedPreferences prefs;

  @Inject
  public Provider<BrainTracker> syncProvider;
  @Inject
  public Provider<AndroidLogPrinter> pushProvider;
  @Inject
  public Provider<SentryLogAdapter> storeProvider;
  @Inject
  public ForegroundActivityTracker activityTracker;

  public final void init(final Context context, final CacheController cacheController) {
    component.injectMessengerLibrary(this);
    Logger2.reset();
    // Method references hand over providers rather than instances, so each logger target or
    // listener is fetched only when the logger asks for it.
    Logger2.addTargetProvider(pushProvider::get);
    Logger2.addListenerProvider(storeProvider::get);
    Analytics.registerTracker(syncProvider::get);
    androidx.appcompat.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

    CryptoFileProvider.setAuthority(context.getPackageName());
    DataNotification.setAuthority(context.getPackageName());
    ContactsObserver.register(context);

    ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(activityTracker);

    // Start time is taken on the caller's thread and handed to both outcome callbacks, so the
    // logged duration covers the whole asynchronous run.
    final long start = System.currentTimeMillis();
    // The work runs on the IO scheduler, and its completion or error is delivered on the main
    // thread. init returns before initAsync finishes.
    Completable.fromAction(() -> initAsync(context, cacheController))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(() -> logInitTime(start), e -> logInitFailure(start, e));
  }

  /**
   * Logs the wall-clock milliseconds from start to successful completion.
   */
  private static void logInitTime(final long start) {
    long elapsed = System.currentTimeMillis() - start;
    Logger2.debug2(TAG, "init in " + elapsed + "ms");
  }

  /**
   * Logs the elapsed time and the throwable.
   */
  private static void logInitFailure(final long start, final Throwable throwable) {
    long elapsed = System.currentTimeMillis() - start;
    Logger2.logThrowable(throwable, "init failed in " + elapsed + "ms");
    Logger2.error(TAG, "init failed in " + elapsed + "ms", throwable);
  }

  /**
   * The key check must run before any other graph access, because a failed check replaces
   * component. Later steps all read the possibly rebuilt one.
   */
  private void initAsync(final Context context, final CacheController cacheController) {
    RealEmotionScheduler.schedulePeriodic();

    try {
      // The repairable and not-available Play services errors are only logged, and initialisation
      // continues.
      com.google.android.gms.security.ProviderInstaller.installIfNeeded(context);
    } catch (com.google.android.gms.common.GooglePlayServicesRepairableException | com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
      Logger2.logThrowable(e, "Google play services exception during init");
      Logger2.error(TAG, "Google play services exception during init", e);
    }
    // A true result means key data was cleaned and a fresh component is built from the application
    // context.
    if (ensureMasterKey(context)) {
      component = createComponent(context, cacheController);
    }

    LibraryModule2.initNativeLibraries(component.getContext());

    final UserPreferences userPreferences = component.userPreferences();

    // The returned value is discarded; the call only fetches the object from the graph.
    component.getConfigProvider();
    XmppConnectionManager2.initSmack();
    final Context appContext = component.getContext();
    // Written only when the key is absent, so the first run seeds it with the current login state.
    // setModuleEnabled changes it afterwards.
    if (!getPreferences(appContext).contains("module_should_be_enabled")) {
      getPreferences(appContext).edit().putBoolean("module_should_be_enabled", userPreferences.isLoggedIn()).apply();
    }
    component.getSettingsProvider().get();
    component.getGatewayMapper();
    // The device's default zone is stored only when no user timezone is set yet.
    if (userPreferences.getUserTimezoneId() == null) {
      userPreferences.setUserTimezoneId(TimeZone.getDefault().getID());
    }
    component.getGatewayDataStore();
  }

  // Returns true when the master key could not be loaded and the component has to be rebuilt.
  private boolean ensureMasterKey(final Context context) {
    // Both the native library load and the public key read sit in the try, so a RuntimeException
    // from either counts as a failed key.
    try {
      LibraryModule2.initNativeLibraries(component.getContext());
      component.getConfigProvider().getPublicKeyBytes();
      return false;
    } catch (RuntimeException e) {
      Logger2.logThrowable(e, "error decrypting master key");
      Logger2.error(TAG, "e decrypting master key :", e);

      // Login is judged by the presence of USER_ID in this separate preferences file, not by
      // UserPreferences.
      final SharedPreferences prefs = context.getSharedPreferences("free_messenger", Context.MODE_PRIVATE);

      boolean wasLoggedIn = prefs.contains("USER_ID");
      EmergencyCleaner cleaner = component.getCryptoKeyProvider();
      // A previously logged-in user goes through handleCorruptedKey, and anyone else gets
      // clearAll. Both paths return true.
      if (wasLoggedIn) {
        cleaner.handleCorruptedKey();
      } else {
        cleaner.clearAll();
      }
      return true;
    }
  }

  /**
   * Builds a fresh component from the application context, so a passed Activity is not retained.
   * It is the app's graph, made by the app component's factory, so getAppComponent's cast and the
   * pin-lock class still hold after a rebuild.
   */
  public static AppComponent createComponent(Context context, CacheController cacheController) {
    return com.meltarix.portal.mobilemessenger.di.component.AppComponent.Factory.create(context.getApplicationContext());
  }

  /**
   * Lazy cache: the first context passed decides the preferences object, and later calls return it
   * unchanged.
   */
  private SharedPreferences getPreferences(final Context context) {
    if (prefs == null) {
      prefs = context.getSharedPreferences("messenger_module_prefs", Context.MODE_PRIVATE);
    }
    return prefs;
  }

  /**
   * apply writes asynchronously, so a read right after sees the new value in memory before it
   * reaches disk.
   */
  public final void setModuleEnabled(final Context context, final boolean enabled) {
    getPreferences(context).edit().putBoolean("module_should_be_enabled", enabled).apply();
  }

  /**
   * Fails fast with IllegalStateException when no component has been assigned yet, instead of
   * returning null.
   */
  public final AppComponent getComponent() {
    if (component == null) {
      throw new IllegalStateException("Looks like onCreate() wasn't called yet, please do before accessing libComponent!");
    }
    return component;
  }

  public final boolean isInitialized() {
    return component != null;
  }
}
