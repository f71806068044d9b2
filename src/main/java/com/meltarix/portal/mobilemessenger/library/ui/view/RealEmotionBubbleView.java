/*
 * Shows a real emotion as a chat bubble: first a static preview image, then two animated GIFs. The
 * background GIF becomes the view background, and the foreground GIF is drawn over the content in
 * onDraw. showEmotion, or showRealEmotion when auto-loading is off, loads the preview through
 * Picasso with this view as the target and requests both GIFs. onSuccess matches each result to a
 * layer by URL and switches to the GIFs once both are present. Animation pauses while the
 * container scrolls, requests are cancelled on detach, and loading restarts on re-attach.
 * setImagesDownloader and setGifListeners must be called before an emotion is shown.
 */
package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;

import androidx.core.view.ViewCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.meltarix.portal.mobilemessenger.data.RealEmotion;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.image2.AbstractGifTarget;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.image2.GifRequest;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ScrollControl;
import com.meltarix.portal.mobilemessenger.library.ui.misc.BubbleBackgroundDrawer;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifOptions;

public class RealEmotionBubbleView extends RealEmotionPreviewView implements AbstractGifTarget.LoadCallback, ScrollControl {

    private static final String LOGTAG = "RealEmotionBubbleView";
    BubbleBackgroundDrawer backgroundListener;
    BubbleBackgroundDrawer foregroundListener;
    private GifDrawable backgroundGif;
    private GifDrawable foregroundGif;
    private boolean autoLoadGif = true;
    private ChatImageLoader imagesDownloader;
    private AbstractGifTarget backgroundRequest;
    private AbstractGifTarget foregroundRequest;
    /**
     * Read by onSuccess to decide whether newly loaded GIFs start or stay stopped.
     */
    private volatile boolean containerScrolling;
    private Transformation previewTransformation;
    /**
     * Null unless one was passed to showRealEmotion. It is cleared on detach, so later callbacks
     * skip it.
     */
    private LoadTracker loadTracker;

    public RealEmotionBubbleView(Context context) {
        this(context, null);

        autoLoadGif = true;
    }

    public RealEmotionBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setContainerScrolling(boolean containerScrolling) {
        this.containerScrolling = containerScrolling;
        // stopGifs and startGifs only act when both GIFs are loaded. Otherwise onSuccess applies
        // the stored flag once they arrive.
        if (containerScrolling) {
            Logger2.debug2(LOGTAG, "Stopping animation on view " + this);
            stopGifs();
        } else {
            Logger2.debug2(LOGTAG, "Starting animation on view " + this);
            startGifs();
        }
    }

    public void setImagesDownloader(ChatImageLoader imagesDownloader) {
        this.imagesDownloader = imagesDownloader;
    }

    public final void setGifListeners(BubbleBackgroundDrawer backgroundListener, BubbleBackgroundDrawer foregroundListener) {
        this.backgroundListener = backgroundListener;
        this.foregroundListener = foregroundListener;
    }

    public void setPreviewOverlayTransformation(Transformation transformation) {
        this.previewTransformation = transformation;
    }

    public void setAutoLoadGif(boolean autoLoadGif) {
        this.autoLoadGif = autoLoadGif;
    }

    @Override
    public final void showEmotion(String fromUserId, RealEmotion realEmotion) {
        // Checked up front because updateBackground and both GIF loads dereference the downloader.
        if (imagesDownloader == null) {
            throw new IllegalStateException("Image downloader not set, call setImagesDownloader()");
        }
        final RealEmotion oldEmotion = getRealEmotion();
        super.showEmotion(fromUserId, realEmotion);
        // Loading happens only when the emotion changes, so rebinding the same emotion keeps the
        // current GIFs. With auto-loading off, only the preview is shown until showRealEmotion is
        // called.
        if (!getRealEmotion().equals(oldEmotion)) {
            if (autoLoadGif) {
                showRealEmotion(null);
            } else {
                updateBackground();
            }
        }
    }

    public final void showRealEmotion(LoadTracker loadTracker) {
        this.loadTracker = loadTracker;
        Logger2.debug2(LOGTAG, "Display new real emotion: " + getRealEmotion().getRealEmotionId());
        if (getRealEmotion() != null) {
            stopGifs();
        }
        // Clearing both references means the preview stays visible until both new GIFs arrive,
        // because onSuccess switches only when both are set.
        backgroundGif = null;
        foregroundGif = null;
        updateBackground();
        loadBackgroundGif();
        loadForegroundGif();
    }

    private void updateBackground() {
        final String backgroundColor = getRealEmotion().getBackgroundColor();
        // The corner radii come from the background listener, so setGifListeners must come first.
        // The same rounded fill serves as placeholder and error image: a null color gives a white
        // bubble, and a malformed color string makes parseColor throw.
        RoundRectShape rrs = new RoundRectShape(backgroundListener.getCornerRadii(), null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(rrs);
        final int newColor = backgroundColor == null ? Color.WHITE : Color.parseColor(backgroundColor);
        shapeDrawable.getPaint().setColor(newColor);
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        // The preview path is turned into a file URL. The result arrives through onPrepareLoad,
        // onBitmapLoaded or onBitmapFailed below.
        imagesDownloader.picasso.load("file:///" + getRealEmotion().getPreviewFile()).placeholder(shapeDrawable).error(shapeDrawable).transform(previewTransformation).into(this);
    }

    private void loadForegroundGif() {
        // The earlier request is only forgotten, not cancelled. A late result is still filtered by
        // URL in onSuccess.
        if (foregroundRequest != null) {
            foregroundRequest = null;
        }
        if (foregroundGif != null) {
            foregroundGif.recycle();
            foregroundGif = null;
        }
        // Redraws at once, so onDraw stops drawing the old foreground now that its reference is
        // null.
        invalidate();
        GifOptions options = new GifOptions();
        // The GIF is marked as not opaque, so its transparent pixels let the layer beneath show
        // through.
        options.setInIsOpaque(false);
        AbstractGifTarget request = GifRequest.create(getRealEmotion().getFgUrl(), imagesDownloader, this);
        request.options = options;
        request.renderOnDraw = true;
        // The request is kept so applyExistingText can cancel it; onSuccess clears it when the GIF
        // arrives.
        foregroundRequest = request.startLoad();
    }

    private void loadBackgroundGif() {
        if (backgroundRequest != null) {
            backgroundRequest = null;
        }
        if (backgroundGif != null) {
            backgroundGif.recycle();
            backgroundGif = null;
        }
        GifOptions options = new GifOptions();
        options.setInIsOpaque(false);
        AbstractGifTarget request = GifRequest.create(getRealEmotion().getBgUrl(), imagesDownloader, this);
        request.options = options;
        request.renderOnDraw = true;
        backgroundRequest = request.startLoad();
    }

    /**
     * Stops and drops both GIFs, cancels pending requests and detaches the tracker. It runs on
     * detach. The drawable currently set as background is left in place.
     */
    public final void applyExistingText() {
        stopGifs();
        backgroundGif = null;
        foregroundGif = null;
        if (backgroundRequest != null) {
            backgroundRequest.cancel();
        }
        if (foregroundRequest != null) {
            foregroundRequest.cancel();
        }

        loadTracker = null;
    }

    private void startGifs() {
        // Acts only when both layers are loaded, so one layer never animates alone.
        if (backgroundGif != null && foregroundGif != null) {
            startGif(backgroundGif);
            startGif(foregroundGif);
        }
    }

    private static void startGif(Drawable drawable) {
        if (drawable instanceof GifDrawable) {
            GifDrawable gifDrawable = (GifDrawable) drawable;
            // Returns early for a GIF that is already running, logging instead of calling start
            // again.
            if (gifDrawable.isRunning()) {
                Logger2.debug2(LOGTAG, "Gif drawable is already started: " + gifDrawable.toString());
                return;
            }
            Logger2.debug2(LOGTAG, "Starting drawable: " + drawable.toString());
            gifDrawable.start();
        } else {
            Logger2.warn(LOGTAG, "Can't start: expecting to find GifDrawable, but found: " + drawable);
        }
    }

    private void stopGifs() {
        if (backgroundGif != null && foregroundGif != null) {
            stopGif(backgroundGif);
            stopGif(foregroundGif);
        }
    }

    private static void stopGif(Drawable drawable) {
        if (drawable instanceof GifDrawable) {
            Logger2.debug2(LOGTAG, "Stopping drawable");
            ((GifDrawable) drawable).stop();
        } else {
            Logger2.warn(LOGTAG, "Can't stop: expecting to find GifDrawable, but found: " + drawable);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After a detach, the GIF references are null because applyExistingText cleared them. In
        // that case the preview is reloaded and, with auto-loading on, both GIFs are requested
        // again. The first branch covers attaching when both are already loaded.
        if (getRealEmotion() != null) {
            if (backgroundGif != null && foregroundGif != null) {
                ViewCompat.setBackground(this, backgroundGif);
                invalidate();
            } else {
                updateBackground();
                if (autoLoadGif && backgroundGif == null) {
                    Logger2.debug2(LOGTAG, "Attached to window, need to load background gif");
                    loadBackgroundGif();
                }
                if (autoLoadGif && foregroundGif == null) {
                    Logger2.debug2(LOGTAG, "Attached to window, need to load foreground gif");
                    loadForegroundGif();
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (foregroundGif != null) {
            // The bounds are reset to the canvas size on each draw, so the foreground covers the
            // whole view, on top of what super drew.
            foregroundGif.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            foregroundGif.draw(canvas);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Logger2.debug2(LOGTAG, "Detached from window called");
        applyExistingText();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onSuccess(Object loadId, GifDrawable gif) {
        // The load id is treated as the requested URL and compared with the current emotion's
        // URLs. A result that matches neither is not stored.
        final String gifLoadUrl = (String) loadId;
        final RealEmotion realEmotion = getRealEmotion();
        if (realEmotion.getBgUrl().equals(gifLoadUrl)) {
            Logger2.debug2(LOGTAG, "Background gif loaded: " + gifLoadUrl);
            backgroundRequest = null;
            backgroundGif = gif;
            backgroundGif.setTransform(backgroundListener);
            if (loadTracker != null) {
                loadTracker.backgroundLoaded = true;
                loadTracker.notifyIfReady();
            }
        } else if (realEmotion.getFgUrl().equals(gifLoadUrl)) {
            Logger2.debug2(LOGTAG, "Foreground gif loaded: " + gifLoadUrl);
            foregroundRequest = null;
            foregroundGif = gif;
            foregroundGif.setTransform(foregroundListener);
            // Opacity is clamped to 0..1 before being converted to an alpha byte; for example, 1.5
            // is treated as 1.
            final int alpha = MessengerUtils.toAlphaByte(MessengerUtils.clamp01(realEmotion.getFgOpacity()));
            foregroundGif.setAlpha(alpha);
            if (loadTracker != null) {
                loadTracker.foregroundLoaded = true;
                loadTracker.notifyIfReady();
            }
        }
        // Once both layers exist, the background GIF replaces the preview. Animation starts only
        // if the container is not scrolling.
        if (backgroundGif != null && foregroundGif != null) {
            Logger2.debug2(LOGTAG, "Switching to GIFs");
            ViewCompat.setBackground(this, backgroundGif);
            invalidate();
            if (containerScrolling) {
                stopGifs();
            } else {
                startGifs();
            }
        }
    }

    @Override
    public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        Logger2.debug2(LOGTAG, "Preview loaded for RE " + getRealEmotion().getId());
        ViewCompat.setBackground(this, new BitmapDrawable(getResources(), bitmap));

        // The preview also counts toward the tracker, so onAllLoaded waits for the preview as well
        // as both GIFs.
        if (loadTracker != null) {
            loadTracker.previewLoaded = true;
            loadTracker.notifyIfReady();
        }
    }

    @Override
    public final void onBitmapFailed(Exception e, Drawable errorDrawable) {
        // On failure, the rounded color fill given as the error drawable becomes the background,
        // and the tracker's preview flag stays unset.
        ViewCompat.setBackground(this, errorDrawable);
    }

    @Override
    public final void updateWatcher() {
    }

    @Override
    public final void onPrepareLoad(Drawable placeHolderDrawable) {
        ViewCompat.setBackground(this, placeHolderDrawable);
    }

    /**
     * Subclasses override onAllLoaded. The view's callbacks set the three flags and recheck after
     * each one, so onAllLoaded runs whenever a flag is set while all three are true, including
     * again on a repeated load.
     */
    public abstract static class LoadTracker {
        boolean previewLoaded;
        boolean backgroundLoaded;
        boolean foregroundLoaded;

        final void notifyIfReady() {
            if (previewLoaded && backgroundLoaded && foregroundLoaded) {
                onAllLoaded();
            }
        }

        protected void onAllLoaded() {
        }
    }
}
