/*
 * Loads a user's avatar in the background and then either starts a Picasso load into an ImageView
 * or a Picasso Target, or hands back a placeholder drawable built from the user's display name.
 * The public entry points read the avatar path from UserDataStore on the io scheduler. A non-empty
 * path starts the Picasso load on the main thread, and a null or empty path yields a themed
 * placeholder. loadUserPicture first resolves the nickname and then goes through loadPicture,
 * while fetchDrawable does the same work synchronously on the caller's thread. All paths share the
 * themed context, the user repository and the lazily created ChatImageLoader.
 */
package com.meltarix.portal.mobilemessenger.library.avatar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.view.ContextThemeWrapper;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.meltarix.portal.android.lib.util.Optional;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.NoSuchElementException;

import javax.inject.Inject;

import rx.Notification;
import rx.Single;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Loads avatars with placeholders (usually ImageViews).
 */
public class AvatarLoader {
    /**
     * Tag passed to Logger2 by all three error loggers below.
     */
    private static final String TAG = "v";

    private final Context themedContext;
    private final UserDataStore userRepository;
    /**
     * Lazy, so ChatImageLoader is only created on the first real photo load; paths that end in a
     * placeholder never create it.
     */
    private final dagger.Lazy<ChatImageLoader> pictureProvider;

    @Inject
    @SuppressLint("RestrictedApi")
    public AvatarLoader(Context context, UserDataStore userRepository, dagger.Lazy<ChatImageLoader> pictureProvider) {
        // Placeholders are inflated against this wrapper so they resolve attributes from the
        // messenger theme; the appcompat ContextThemeWrapper is restricted API, which is why the
        // lint warning is suppressed.
        themedContext = new ContextThemeWrapper(context, AppResources.StyleRes.MessengerTheme);
        this.userRepository = userRepository;
        this.pictureProvider = pictureProvider;
    }

    /**
     * Same as loadUserPictureWith with Transformer.IDENTITY, so the photo request is left
     * unchanged.
     */
    public final Subscription loadUserPicture(final String userId, final ImageView imageView, @DrawableRes final int placeholderId) {
        return loadUserPictureWith(userId, imageView, placeholderId, Transformer.IDENTITY);
    }

    public final Subscription loadUserPictureWith(final String userId, final ImageView imageView, @DrawableRes final int placeholderRes, final Transformer transformer) {
        // The name lookup runs on io and its result arrives on the main thread. The Subscription
        // from the nested loadPicture call is not kept, so unsubscribing the returned one only
        // stops the name lookup.
        return Single.fromCallable(() -> lookupName(userId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        userName -> showUserPicture(userId, imageView, placeholderRes, transformer, userName),
                        AvatarLoader::logUserNameError
                );
    }

    private void showUserPicture(final String userId, final ImageView imageView, @DrawableRes final int placeholderRes, final Transformer transformer, final String userName) {
        loadPicture(userId, userName, imageView,
                placeholderRes,
                transformer);
    }

    private static void logUserNameError(final Throwable error) {
        Logger2.error(TAG, "Error loading user name", error);
    }

    public final Subscription loadPicture(final String userId,
                                          final String unresolvedUserName,
                                          final ImageView imageView,
                                          @DrawableRes final int placeholderId,
                                          final Transformer transformer) {
        // An empty Optional means Picasso is already filling the view; otherwise it carries the
        // placeholder. Repository errors and loadInto's IllegalArgumentException both end up in
        // logPictureError.
        return loadPictureAsync(userId, unresolvedUserName, imageView, placeholderId, transformer)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> setDrawable(imageView, result),
                        AvatarLoader::logPictureError
                );
    }

    /**
     * An empty Optional leaves the ImageView alone, because the Picasso request started in
     * loadPictureAsync writes into it.
     */
    private static void setDrawable(final ImageView imageView, final Optional<Drawable> result) {
        final Optional.Consumer<Drawable> consumer = imageView::setImageDrawable;
        if (result.value != null) {
            consumer.apply(result.value);
        }
    }

    private static void logPictureError(final Throwable error) {
        Logger2.error(TAG, "Loading user picture failed", error);
    }

    private String fetchAvatarPath(final String userId) throws Exception {
        return userRepository.getUserAvatarPath(userId);
    }

    /**
     * Emits TRUE when a non-empty path started a Picasso load and FALSE for a null or empty path,
     * so the caller can choose its own fallback. Nothing runs until the Single is subscribed.
     */
    public final Single<Boolean> loadIntoTarget(final String userId, final Object target, final Transformer transformer) {
        return Single.fromCallable(() -> fetchAvatarPath(userId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(userPhoto -> applyPicture(target, transformer, userPhoto));
    }

    private Boolean applyPicture(final Object target, final Transformer transformer, final String userPhoto) {
        if (userPhoto != null && userPhoto.length() > 0) {
            loadInto(target, transformer, userPhoto);
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    private String fetchUserPhoto(final String userId) throws Exception {
        return userRepository.getUserAvatarPath(userId);
    }

    /**
     * Hops threads three times: the path is read on io, the Picasso load starts on the main
     * thread, and the result is mapped back on io. For example, path "" skips the load and maps to
     * a placeholder, while "/a.jpg" starts the load and maps to an empty Optional.
     */
    private Single<Optional<Drawable>> loadPictureAsync(final String userId,
                                                        final String userName,
                                                        final Object target,
                                                        @DrawableRes final int placeholderRes,
                                                        final Transformer transformer) {
        return Single.fromCallable(() -> fetchUserPhoto(userId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnEach(userPhoto -> onPictureNotification(target, transformer, userPhoto))
                .observeOn(Schedulers.io())
                .map(userPhoto -> toPictureResult(userId, userName, placeholderRes, userPhoto));
    }

    /**
     * The Notification is raw, hence the cast; hasValue is false both for errors and for a null
     * path, so the cast never sees null.
     */
    private void onPictureNotification(final Object target, final Transformer transformer, final Notification userPhoto) {
        if (userPhoto.hasValue() && ((String) userPhoto.getValue()).length() > 0) {
            loadInto(target, transformer, (String) userPhoto.getValue());
        }
    }

    /**
     * Must agree with onPictureNotification: when a path exists, the image comes from Picasso and
     * no placeholder is produced.
     */
    private Optional<Drawable> toPictureResult(final String userId, final String userName, @DrawableRes final int placeholderRes, final String userPhoto) {
        if (userPhoto != null && userPhoto.length() > 0) {
            return new Optional<>();
        } else {
            return Optional.of(placeholderDrawable(userId, userName, placeholderRes));
        }
    }

    /**
     * Must run on the main thread, where Picasso's into() calls are made. The request is tagged
     * with the target so Picasso operations keyed by that tag can reach it. Any other target type
     * throws, which becomes an error of the surrounding Single.
     */
    private void loadInto(final Object target, final Transformer transformer, final String userPhoto) {
        if (target instanceof ImageView) {
            final ImageView imageView = (ImageView) target;
            final RequestCreator creator = pictureProvider.get().picasso.load(userPhoto);
            creator.noFade();
            transformer.transform(creator)
                    .tag(target)
                    .into(imageView, null);
        } else if (target instanceof Target) {
            final Target bitmapTarget = (Target) target;
            transformer.transform(pictureProvider.get().picasso.load(userPhoto))
                    .tag(target)
                    .into(bitmapTarget);
        } else {
            throw new IllegalArgumentException("Can't load into target, unexpected type: " + target);
        }
    }

    /**
     * The nickname is passed through resolveDisplayName so a nickname equal to the stored phone
     * number is shown as UNKNOWN_USER.
     */
    private Drawable placeholderDrawable(final String userId, final String userName, @DrawableRes final int placeholderRes) {
        return MessengerUtils.createPlaceholderDrawable(
                themedContext,
                resolveDisplayName(userName, userId),
                userId,
                placeholderRes,
                placeholderRes);
    }

    /**
     * Blocking variant: Picasso's get() waits for the bitmap and must not be called on the main
     * thread. A null or empty path, or an IOException while loading, returns the placeholder
     * instead.
     */
    public final Drawable fetchDrawable(final String userId, final String userName, @DrawableRes final int placeholderRes, final Transformer transformer) {
        final String userPhoto = userRepository.getUserAvatarPath(userId);
        if (userPhoto != null && userPhoto.length() > 0) {
            try {
                final Bitmap bitmap = transformer.transform(pictureProvider.get().picasso.load(userPhoto)).get();
                return new BitmapDrawable(themedContext.getResources(), bitmap);
            } catch (IOException rethrow) {
                return placeholderDrawable(userId, userName, placeholderRes);
            }
        } else {
            return placeholderDrawable(userId, userName, placeholderRes);
        }
    }

    /**
     * The photo reaches the menu item through MenuIconTarget.onBitmapLoaded, always
     * circle-cropped; the placeholder reaches it through setMenuIcon on the main thread.
     */
    public final Subscription loadMenuIcon(final String userId, final String userName, final MenuIconTarget target, @DrawableRes final int placeholderRes) {
        return loadPictureAsync(userId, userName, target, placeholderRes,
                creator -> withDefaults(creator))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> setMenuIcon(target, result),
                        AvatarLoader::logMenuIconError
                );
    }

    /**
     * Example: if the nickname is "12345" and the stored profile's phone is "12345", the result is
     * "UNKNOWN_USER". With no profile, the nickname is returned unchanged.
     */
    private String resolveDisplayName(final String userName, final String userId) {
        final Profile profile = userRepository.findProfile(userId);
        if (profile != null && userName.equals(profile.getPhone())) {
            return "UNKNOWN_USER";
        } else {
            return userName;
        }
    }

    /**
     * A null nickname becomes "UNKNOWN_USER" at once, so resolveDisplayName never receives null
     * from here.
     */
    private String lookupName(final String userId) throws Exception {
        final String userName = userRepository.getUserNickname(userId);
        if (userName == null) {
            return "UNKNOWN_USER";
        } else {
            return resolveDisplayName(userName, userId);
        }
    }

    private static RequestCreator withDefaults(final RequestCreator creator) {
        return creator.transform(BitmapUtils.circleTransformation());
    }

    /**
     * Does nothing when the Optional is empty because Picasso handles the photo, or when the menu
     * item has already been garbage collected.
     */
    private static void setMenuIcon(final MenuIconTarget target, final Optional<Drawable> result) {
        if (result.value != null && target.itemRef.get() != null) {
            final MenuItem menuItem = target.itemRef.get();
            if (result.value == null) {
                throw new NoSuchElementException("No value present");
            }
            menuItem.setIcon(result.value);
        }
    }

    private static void logMenuIconError(final Throwable error) {
        Logger2.error(TAG, "Loading user picture failed", error);
    }

    /**
     * Holds the menu item and resources only weakly, so a pending load does not keep a discarded
     * menu or its context resources alive.
     */
    public static final class MenuIconTarget implements Target {
        private final WeakReference<Resources> resourcesRef;
        final WeakReference<MenuItem> itemRef;

        public MenuIconTarget(final Context context, final MenuItem item) {
            this.resourcesRef = new WeakReference<>(context.getResources());
            this.itemRef = new WeakReference<>(item);
        }

        @Override
        public final void onPrepareLoad(final Drawable placeholderDrawable) {
            // nop
        }

        /**
         * The bitmap is dropped if either reference was cleared before the load finished.
         */
        @Override
        public final void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
            final Resources resources = resourcesRef.get();
            final MenuItem menuItem = itemRef.get();
            if (resources != null && menuItem != null) {
                menuItem.setIcon(new BitmapDrawable(resources, bitmap));
            }
        }

        @Override
        public final void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // nop
        }
    }

    /**
     * Hook that adjusts a Picasso RequestCreator before into() or get() is called; it must return
     * the creator to continue the chain, and that may be the same instance.
     */
    public interface Transformer {
        static RequestCreator identity(final RequestCreator creator) {
            return creator;
        }

        /**
         * Default that returns the request untouched.
         */
        Transformer IDENTITY = AvatarLoader.Transformer::identity;

        RequestCreator transform(final RequestCreator creator);
    }
}
