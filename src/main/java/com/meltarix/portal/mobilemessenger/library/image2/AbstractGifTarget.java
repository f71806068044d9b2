/*
 * Acts as a Picasso target that turns a finished Picasso load into an animated GifDrawable.
 * Picasso's own bitmap only serves as the signal: onBitmapLoaded then opens the subclass's stream
 * on the io scheduler, decodes it with the GIF builder, and hands the drawable and the subclass's
 * data to the callback on the main thread. A failure from Picasso or from decoding ends in
 * updateWatcher instead. cancel stops a pending decode and drops the callback, so nothing is
 * delivered afterwards.
 */
package com.meltarix.portal.mobilemessenger.library.image2;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import java.io.IOException;
import java.io.InputStream;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifDrawableBuilder;
import pl.droidsonroids.gif.GifOptions;

import rx.Single;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.schedulers.Schedulers;

public abstract class AbstractGifTarget<T> implements Target {
    protected static final String TAG = AbstractGifTarget.class.getSimpleName();

    final ChatImageLoader loader;
    public GifOptions options;
    /**
     * Set to null by cancel, and every delivery path checks it first, so a cancelled target stays
     * silent.
     */
    LoadCallback<T> callback;
    /**
     * Holds the decode started by the latest onBitmapLoaded so that cancel can unsubscribe it.
     */
    private Subscription loadSubscription;
    public boolean renderOnDraw;

    AbstractGifTarget(ChatImageLoader loader, LoadCallback<T> callback) {
        this.loader = loader;
        this.callback = callback;
    }

    public abstract AbstractGifTarget startLoad();

    public final void cancel() {
        if (loadSubscription != null) {
            loadSubscription.unsubscribe();
        }
        callback = null;
    }

    @Override
    public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        Logger2.debug2(TAG, "Bitmap loaded from: " + from);
        if (callback == null) {
            return;
        }

        // An exception thrown by openStream or decodeGif ends in onGifError rather than onSuccess.
        loadSubscription = Single.fromCallable(() -> loadStream())
                .map(stream -> decodeGif(stream))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(gifImage -> deliverGif(gifImage), e -> onGifError(e));
    }

    private InputStream loadStream() throws Exception {
        return openStream();
    }

    private void deliverGif(GifDrawable gifImage){
        Logger2.debug2(TAG, "GifDrawable loaded for " + getCacheKey());
        if (callback != null) {
            callback.onSuccess(getData(), gifImage);
        }
    }

    private void onGifError(Throwable throwable){
        Logger2.error(TAG, "Failed to load gif for " + getCacheKey(), throwable);
        if (callback != null) {
            callback.updateWatcher();
        }
    }

    @Override
    public final void onBitmapFailed(Exception e, Drawable drawable) {
        Logger2.warn(TAG, "Failed to load for " + getCacheKey());
        if (callback != null) {
            callback.updateWatcher();
        }
    }

    @Override
    public final void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    private GifDrawable decodeGif(InputStream stream) {
        GifDrawableBuilder builder = new GifDrawableBuilder();
        builder.from(stream);
        // options and renderOnDraw are handed to the builder only when set before the decode
        // runs.
        if (options != null) {
            builder.options(options);
        }
        builder.renderingTriggeredOnDraw(renderOnDraw);
        // On failure the stream is closed here and the IOException is rethrown unchecked, so it
        // reaches onGifError through the Single.
        try {
            return builder.build();
        } catch (IOException e) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            Exceptions.propagate(e);
        }
        return null;
    }

    protected abstract InputStream openStream() throws IOException;

    protected abstract String getCacheKey();

    protected abstract T getData();

    /**
     * Both methods run on the main thread: onSuccess gets getData() and the decoded drawable, and
     * updateWatcher is called after either kind of failure.
     */
    public interface LoadCallback<T> {
        void updateWatcher();
        void onSuccess(T data, GifDrawable gifImage);
    }
}
