package com.meltarix.portal.mobilemessenger.library.avatar;

import com.meltarix.portal.emojify.EmojiDetector;

import javax.inject.Provider;

import rx.Single;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Gets the EmojiDetector from its provider on the io scheduler (building it reads the emoji data)
 * and hands it over on the main thread.
 */
public final class EmojiLoader {

    private EmojiLoader() {
    }

    public static Subscription load(final Provider<EmojiDetector> provider,
                                    final Action1<EmojiDetector> onLoaded,
                                    final Action1<Throwable> onError) {
        final Single<EmojiDetector> detector = Single.fromCallable(provider::get)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        return onError != null ? detector.subscribe(onLoaded, onError) : detector.subscribe(onLoaded);
    }
}
