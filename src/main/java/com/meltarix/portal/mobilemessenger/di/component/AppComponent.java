/*
 * Declares the app-wide Dagger graph as a singleton component that adds the app's modules to the
 * library component's contract. It hands out two child graphs, one for the lock screen and one for
 * sharing, and injects the application, the initializer, the boot receiver and the standalone
 * screens. Factory.create builds the three modules that need runtime arguments from a Context and
 * passes them to the generated builder, leaving every other module to that builder. Build one
 * instance and share it, because @Singleton bindings live only as long as the component instance
 * that created them.
 */
package com.meltarix.portal.mobilemessenger.di.component;

import android.app.Application;
import android.content.Context;

import com.meltarix.portal.android.lib.forceupdate.ForceUpdateChecker;
import com.meltarix.portal.mobilemessenger.MessengerApplication;
import com.meltarix.portal.mobilemessenger.init.AppInitializer;
import com.meltarix.portal.mobilemessenger.di.module.ActivityModule;
import com.meltarix.portal.mobilemessenger.di.module.FeedbackModule;
import com.meltarix.portal.mobilemessenger.di.module.ForceUpdateModule;
import com.meltarix.portal.mobilemessenger.di.module.MessagingModule;
import com.meltarix.portal.mobilemessenger.di.module.MiscUiModule;
import com.meltarix.portal.mobilemessenger.di.module.PlatformModule;
import com.meltarix.portal.mobilemessenger.di.module.SettingsModule;
import com.meltarix.portal.mobilemessenger.di.module.StorageModule;
import com.meltarix.portal.mobilemessenger.di.module.TrackerModule;
import com.meltarix.portal.mobilemessenger.host.FcmHostApi;
import com.meltarix.portal.mobilemessenger.lockscreen.LockScreenFragment;
import com.meltarix.portal.mobilemessenger.library.injection.CryptoModule;
import com.meltarix.portal.mobilemessenger.library.injection.DataModule;
import com.meltarix.portal.mobilemessenger.library.injection.ImageCacheModule;
import com.meltarix.portal.mobilemessenger.library.injection.LibraryModule;
import com.meltarix.portal.mobilemessenger.library.injection.LibraryModule2;
import com.meltarix.portal.mobilemessenger.library.injection.RealEmotionModule;
import com.meltarix.portal.mobilemessenger.library.injection.RegistrationModule;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockManager;
import com.meltarix.portal.mobilemessenger.service.BootReceiver;
import com.meltarix.portal.mobilemessenger.ui.activities.StandaloneMainActivity;
import com.meltarix.portal.mobilemessenger.ui.activities.StandaloneProfileActivity;
import com.meltarix.portal.mobilemessenger.ui.activities.StandaloneRegistrationActivity;
import com.meltarix.portal.mobilemessenger.ui.pinlock.PinLockPreferenceFragment;

import javax.inject.Singleton;

import dagger.Component;

/**
 * Extends the library component of the same simple name, so the parent has to stay fully qualified
 * to avoid a name clash.
 * The library's modules and the app's overrides of the library defaults (pin lock, rating prompt,
 * opt-in host, context initializer, cache clean-up task, activity classes).
 */
@Singleton
@Component(modules = {LibraryModule2.class, LibraryModule.class, CryptoModule.class, DataModule.class,
        RealEmotionModule.class, RegistrationModule.class, ImageCacheModule.class, SettingsModule.class,
        FeedbackModule.class, MessagingModule.class, TrackerModule.class, StorageModule.class,
        ActivityModule.class, ForceUpdateModule.class})
public interface AppComponent extends com.meltarix.portal.mobilemessenger.library.di.AppComponent {

    // Creates the lock screen child graph around the PlatformModule the caller passes in. The
    // child also sees every binding of this component, which is where its preferences and context
    // come from.
    LockScreenSubcomponent lockScreenComponent(PlatformModule module);

    // Creates the sharing child graph around the supplied MiscUiModule.
    SharingSubcomponent plus(MiscUiModule module);

    // Exposes the PinLockManager that SettingsModule builds as a LockStateStore. That binding has
    // no scope, so each call returns a new store.
    PinLockManager getSettings();

    // Members injection for the application object, so its injected fields are only usable after
    // this call.
    void injectMessengerApplication(MessengerApplication messengerApplication);

    // Fills an AppInitializer's members. TrackerFactory makes that object with a plain constructor
    // call, so any field injection it needs has to come through here.
    void injectMessengerModule(AppInitializer appInitializer);

    void injectBootReceiver(BootReceiver bootPermissionRequester);

    // Dagger picks the members-injection method by the argument's static type. That is why each
    // screen has its own overload: passing a subclass here would fill only
    // StandaloneMainActivity's members.
    void inject(StandaloneMainActivity activity);

    void inject(StandaloneProfileActivity activity);

    void inject(StandaloneRegistrationActivity activity);

    void inject(PinLockPreferenceFragment fragment);

    // Each call builds a new ForceUpdateChecker with its own OkHttpClient and Retrofit backend,
    // because ForceUpdateModule's binding carries no scope.
    ForceUpdateChecker getForceUpdateManager();

    final class Factory {

        /**
         * Accepts any Context but needs an Application behind it. The Application is used by
         * FcmHostApi and CryptoModule.
         */
        public static AppComponent create(final Context context) {
            LibraryModule2.Builder builder = new LibraryModule2.Builder();
            builder.context = context;
            builder.applicationClass = LockScreenFragment.class;
            builder.cacheDir = context.getCacheDir();
            LibraryModule2 libModule = builder.build();

            Application application;
            // Tries the context itself first and then its application context. When neither is an
            // Application, for example with a bare test context, it throws RuntimeException before
            // any module is built.
            if (context instanceof Application) {
                application = (Application) context;
            } else if (context.getApplicationContext() instanceof Application) {
                application = (Application) context.getApplicationContext();
            } else {
                throw new RuntimeException("Application is not available!");
            }
            // Built only after the check above, because FcmHostApi needs the resolved Application.
            FcmHostApi fcmApi = new FcmHostApi(application);

            LibraryModule libAppModule = new LibraryModule(fcmApi);
            CryptoModule libCryptoModule = new CryptoModule(application);

            // Only these three modules are set explicitly. The builder fills in every other listed
            // module that has a visible no-argument constructor.
            return DaggerAppComponent.builder()
                    .libraryModule2(libModule)
                    .libraryModule(libAppModule)
                    .cryptoModule(libCryptoModule)
                    .build();
        }
    }
}
