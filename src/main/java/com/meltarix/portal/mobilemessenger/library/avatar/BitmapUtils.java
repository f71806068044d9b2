/*
 * Bitmap helpers for chat images: centre and circle cropping, blending an image into a stretched
 * nine-patch placeholder shape, JPEG and file encoding, drawable conversion and video thumbnail
 * extraction. Several helpers are wrapped as Picasso Transformations whose key() strings keep
 * their cache entries apart. The file-message and emotion-bubble transformations compute a size
 * from resources and hand it to overlayTransformation, which runs centerCrop and then
 * applyPlaceholderOverlay. Several methods recycle the bitmap they are given, so a caller must not
 * use an input bitmap after passing it in. One RenderScript context is created lazily and shared
 * by every overlay blend.
 */
package com.meltarix.portal.mobilemessenger.library.avatar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlend;

import com.squareup.picasso.Transformation;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class BitmapUtils {

    private static final String tag = "f";

    /**
     * Shared RenderScript context; volatile so the double-checked creation below publishes a fully
     * built instance to other threads.
     */
    private static volatile RenderScript renderScript;

    /**
     * Only the context passed on the first call is used to create the instance; contexts passed
     * later are ignored.
     */
    private static RenderScript getRenderScript(final Context context) {
        if (renderScript == null) {
            synchronized (BitmapUtils.class) {
                // Checked again under the lock so two threads racing past the first check create
                // only one RenderScript.
                if (renderScript == null) {
                    renderScript = RenderScript.create(context);
                }
            }
        }
        return renderScript;
    }

    //Static utility class
    private BitmapUtils() {
    }

    /**
     * Scales the source to cover the target and crops the overflow evenly from both sides.
     * Example: a 200x100 source with a 100x100 target gives scaleX 0.5, scaleY 1.0, so scale is
     * 1.0; left = (100 - 200) / 2 = -50, so the middle 100 columns are kept.
     */
    public static Bitmap centerCrop(final Bitmap source, final int targetWidth, final int targetHeight) {
        if (targetWidth <= 0 || targetHeight <= 0) {
            throw new IllegalArgumentException("targetWidth and targetHeight cannot be <= 0, was targetWidth: " + targetWidth + ", targetHeight: " + targetHeight);
        }

        // Returns the same instance when no work is needed; overlayTransformation relies on this
        // identity to decide whether to recycle its input.
        if (source.getWidth() == targetWidth && source.getHeight() == targetHeight) {
            return source;
        }

        final float sourceWidth = source.getWidth();
        final float sourceHeight = source.getHeight();

        final float scaleX = targetWidth / sourceWidth;
        final float scaleY = targetHeight / sourceHeight;
        final float scale = Math.max(scaleX, scaleY);

        final float scaledWidth = scale * sourceWidth;
        final float scaledHeight = scale * sourceHeight;
        final float left = (targetWidth - scaledWidth) / 2;
        final float top = (targetHeight - scaledHeight) / 2;

        final RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // getConfig can return null, in which case ARGB_8888 is used for the destination.
        final Bitmap.Config config = source.getConfig();
        final Bitmap dest = Bitmap.createBitmap(targetWidth, targetHeight, config == null ? Bitmap.Config.ARGB_8888 : config);

        final Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);
        return dest;
    }

    /**
     * Pass-through transformation; the constant key makes Picasso treat every use as the same
     * transformation.
     */
    public static Transformation identityTransformation() {
        return new Transformation() {
            @Override
            public Bitmap transform(final Bitmap source) {
                return source;
            }

            @Override
            public String key() {
                return "identity";
            }
        };
    }

    /**
     * The width comes from the height and an aspect-ratio fraction, truncated to int: for example
     * a 300 px height with ratio 0.75 gives a width of 225.
     */
    public static Transformation fileMessageImageTransformation(final Context context, final boolean isMine) {
        final Resources resources = context.getResources();
        final int imageHeight = resources.getDimensionPixelSize(AppResources.Dimen.fileMessageImageHeight);
        // With base and pbase both 1, getFraction returns the raw ratio stored in the resource.
        final float aspectRatio = resources.getFraction(AppResources.FractionResources.fileImageAspectRatio, 1, 1);
        final int imageWidth = (int) (aspectRatio * imageHeight);
        return overlayTransformation(context, isMine ? AppResources.DrawableRes.placeholder_self
                : AppResources.DrawableRes.placeholder_partner, imageWidth, imageHeight);
    }

    /**
     * Same height dimension as file message images, but with its own aspect-ratio resource, so
     * only the width differs.
     */
    public static Transformation emotionBubbleTransformation(final Context context, final boolean isMine) {
        final Resources resources = context.getResources();
        final float aspectRatio = resources.getFraction(AppResources.FractionResources.realEmotionBubbleAspectRatio, 1, 1);
        final int imageHeight = resources.getDimensionPixelSize(AppResources.Dimen.fileMessageImageHeight);
        final int imageWidth = (int) (aspectRatio * imageHeight);

        return overlayTransformation(context, isMine ? AppResources.DrawableRes.placeholder_self
                : AppResources.DrawableRes.placeholder_partner, imageWidth, imageHeight);
    }

    /**
     * Follows Picasso's rule that a transformation returning a new bitmap recycles its input. The
     * key holds the placeholder id and the target size.
     */
    public static Transformation overlayTransformation(final Context context,
                                                       final int placeholderId,
                                                       final int targetWidth,
                                                       final int targetHeight) {

        return new Transformation() {
            @Override
            public Bitmap transform(final Bitmap sourceBitmap) {
                Bitmap croppedBitmap = centerCrop(sourceBitmap, targetWidth, targetHeight);
                // centerCrop hands back the source itself when it already has the target size;
                // recycling it then would recycle the bitmap being returned.
                if (croppedBitmap != sourceBitmap) {
                    sourceBitmap.recycle();
                }
                return applyPlaceholderOverlay(context, croppedBitmap, placeholderId);
            }

            @Override
            public String key() {
                // Placeholder id and size are in the key so bubbles of different shape or size get
                // separate cache entries.
                return String.format(Locale.getDefault(),
                        "overlay_transformation_%d_%dx%d", placeholderId, targetWidth, targetHeight);
            }
        };
    }

    /**
     * Decodes the placeholder, stretches it as a nine-patch to the source's size, then draws the
     * source atop it so the image takes the placeholder's outline. When blending happens the
     * source is recycled and a new bitmap returned; if the placeholder cannot be decoded the
     * source is returned unchanged and stays alive.
     */
    static Bitmap applyPlaceholderOverlay(final Context context,
                                          final Bitmap sourceBitmap,
                                          final int placeholderId) {
        final Resources resources = context.getResources();
        final int width = sourceBitmap.getWidth();
        final int height = sourceBitmap.getHeight();
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("targetWidth and targetHeight cannot be <= 0, was targetWidth: " + width + ", targetHeight: " + height);
        }
        Bitmap foregroundImage = null;
        final Bitmap backgroundImage = BitmapFactory.decodeResource(resources, placeholderId);
        if (backgroundImage != null) {
            byte[] chunk = backgroundImage.getNinePatchChunk();
            // An empty padding rect is passed because only the stretched shape is needed, not
            // content padding.
            NinePatchDrawable drawable = new NinePatchDrawable(resources, backgroundImage, chunk, new Rect(), null);
            drawable.setBounds(0, 0, width, height);
            foregroundImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            drawable.draw(new Canvas(foregroundImage));
            backgroundImage.recycle();
        }

        if (foregroundImage != null) {
            final Bitmap dst = Bitmap.createBitmap(foregroundImage.getWidth(), foregroundImage.getHeight(), Bitmap.Config.ARGB_8888);
            RenderScript rs = getRenderScript(context);
            ScriptIntrinsicBlend blendInstance = ScriptIntrinsicBlend.create(rs, Element.U8_4(rs));
            // Both allocations have the same dimensions because foregroundImage was created at the
            // source's width and height.
            Allocation inputAllocation = Allocation.createFromBitmap(rs, sourceBitmap);
            Allocation outputAllocation = Allocation.createFromBitmap(rs, foregroundImage);
            // SrcAtop writes into the output allocation: the source's colours appear only where
            // the placeholder is opaque, and the placeholder's alpha is kept.
            blendInstance.forEachSrcAtop(inputAllocation, outputAllocation);
            blendInstance.destroy();
            inputAllocation.destroy();
            // The result is copied into dst before the allocation backed by foregroundImage is
            // destroyed and that bitmap recycled.
            outputAllocation.copyTo(dst);
            outputAllocation.destroy();
            foregroundImage.recycle();
            sourceBitmap.recycle();
            return dst;
        }
        return sourceBitmap;
    }

    /**
     * Compresses the bitmap as JPEG at quality 70 into memory, recycles it, and returns a stream
     * over the whole encoded byte array.
     */
    public static InputStream toJpegStream(final Bitmap bitmap) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            final float qualityInPercent = 70f;
            bitmap.compress(Bitmap.CompressFormat.JPEG, (int) qualityInPercent, bos);
            bitmap.recycle();
            return new ByteArrayInputStream(bos.toByteArray());
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(bos);
        }
    }

    /**
     * Creates a new Bitmap that contains the given drawable.
     *
     * @param drawable The drawable source of the new Bitmap.
     * @return A bitmap with the source drawable.
     */
    public static Bitmap drawableToBitmap(final Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned, not a copy, so recycling the result also
        // affects the drawable.
        if (drawable instanceof BitmapDrawable) {
            final BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables with no intrinsic size, such as a ColorDrawable reporting -1, are rendered
        // into a 1x1 bitmap.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        final Canvas canvas = new Canvas(bitmap);
        // Bounds match the canvas so the drawable fills the whole bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Saves the Bitmap to the given file.
     *
     * @param bitmap     Bitmap instance.
     * @param fileToSave File which will be used for the saving operation.
     * @param format     The format used to compress the Bitmap.
     * @throws IOException I/O error while writing the Bitmap to file.
     */
    public static void saveBitmap(final Bitmap bitmap, final File fileToSave, final Bitmap.CompressFormat format)
            throws IOException {

        // Any IOException comes from opening the file; the stream is closed with closeQuietly,
        // which swallows errors on close.
        final FileOutputStream out = new FileOutputStream(fileToSave);
        // Quality 80 applies to lossy formats; PNG ignores it.
        bitmap.compress(format, 80, out);
        org.apache.commons.io.IOUtils.closeQuietly(out);
    }

    /**
     * Draws an opaque oval over the full bitmap and then the source with SRC_IN, so only pixels
     * inside the oval survive; a non-square source gives an ellipse. The source is recycled.
     */
    public static Bitmap circleCrop(Bitmap source) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(output);
        // Starts from fully transparent pixels so everything outside the oval stays transparent.
        canvas.drawARGB(0, 0, 0, 0);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Only the colour's full alpha matters: it forms the mask that SRC_IN keeps the source
        // inside.
        paint.setColor(0xffff0000); //color not visible but this is needed

        final Rect src = new Rect(0, 0, source.getWidth(), source.getHeight());
        final RectF dst = new RectF(src);

        canvas.drawOval(dst, paint);

        paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(source, src, src, paint);

        source.recycle();

        return output;
    }

    /**
     * Wraps circleCrop; because circleCrop always returns a new bitmap and recycles its input, it
     * meets Picasso's rule for transformations.
     */
    public static Transformation circleTransformation() {
        return new Transformation() {
            @Override
            public Bitmap transform(final Bitmap source) {
                return circleCrop(source);
            }

            @Override
            public String key() {
                return "circular_transformation";
            }
        };
    }

    /**
     * Resolves the URI to a file descriptor and returns null when that fails; there is no
     * transcoded fallback and no placeholder.
     */
    public static Bitmap loadThumbnailFromUri(final Context context,
                                              final Uri videoUri) {
        final FileDescriptor videoFD = VideoUriResolver.getFileDescriptor(context, videoUri);
        if (videoFD == null) {
            return null;
        } else {
            return loadVideoThumbnail(context, videoFD, null, -1);
        }
    }


    /**
     * First tries to load the thumbnail from the originalSource. If that failed, we try to get the
     * thumbnail from the transcoded video.
     *
     * @param context                      the context to get the default thumbnail if one is supplied
     * @param originalVideoFileDescriptor  file descriptor of original video (before transcoding, or the given FileDescriptor
     *                                     points to an already existing and finished video
     * @param transcodedVideoFileDescriptor file descriptor of an asynchronously transcoded video, used to retrieve
     *                                     the thumbnail if retrieval from originalDescriptor failed
     * @param defaultResID                 the ID of a drawable that will provide the placeholder drawable via
     *                                     {@link BitmapFactory#decodeResource(Resources, int)}, -1 if no placeholder is required
     * @return the thumbnail, or the decoded placeholder if no thumbnail could be extracted and defaultResID was not -1
     */
    public static Bitmap loadVideoThumbnail(final Context context,
                                            final FileDescriptor originalVideoFileDescriptor,
                                            final FileDescriptor transcodedVideoFileDescriptor, final int defaultResID) {
        Bitmap thumbnail = null;
        try {
            // OutOfMemoryError is caught so a very large frame falls through to the next source
            // instead of crashing.
            thumbnail = extractVideoFrame(originalVideoFileDescriptor);
        } catch (OutOfMemoryError e) {
            Logger2.error(tag, "Could not extract video thumbnail from original", e);
        }

        // The transcoded video is tried only if the first attempt gave nothing and its descriptor
        // is still valid.
        if (thumbnail == null && transcodedVideoFileDescriptor != null && transcodedVideoFileDescriptor.valid()) {
            try {
                thumbnail = extractVideoFrame(transcodedVideoFileDescriptor);
            } catch (OutOfMemoryError e) {
                Logger2.error(tag, "Could not extract video thumbnail from transcoded", e);
            }
        }

        // -1 means no placeholder, so the method can return null.
        if (thumbnail == null && defaultResID != -1) {
            Logger2.warn(tag, "Could not get thumbnail for captured video, will use default thumbnail");
            return BitmapFactory.decodeResource(context.getResources(), defaultResID);
        }

        return thumbnail;
    }

    /**
     * Retrieves a representative frame from the video and scales it down
     * if it is larger than 512 pixels.
     *
     * @param videoDescriptor the video to obtain a frame from
     * @return the frame
     */
    static private Bitmap extractVideoFrame(final FileDescriptor videoDescriptor) {

        Bitmap thumbnail = null;

        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoDescriptor);
            // A negative time lets the retriever return any frame it considers representative.
            thumbnail = retriever.getFrameAtTime(-1);
        } catch (RuntimeException e) {
            // ignore
        } finally {
            try {
                // The catch also covers the IOException that release declares.
                retriever.release();
            } catch (RuntimeException | java.io.IOException e) {
                // ignore
            }
        }

        if (thumbnail == null) {
            return null;
        }

        final int width = thumbnail.getWidth();
        final int height = thumbnail.getHeight();
        final int bigSide = Math.max(width, height);
        final float maxSize = 512f;
        // Scales so the longer side becomes 512. Example: 1920x1080 gives ratio 512 / 1920 ≈
        // 0.267, so 512x288 after rounding.
        if (bigSide > maxSize) {
            final float aspectRatio = maxSize / bigSide;
            final float targetWidth = width * aspectRatio;
            final float targetHeight = height * aspectRatio;
            thumbnail = Bitmap.createScaledBitmap(thumbnail, Math.round(targetWidth),
                    Math.round(targetHeight), true);
        }

        return thumbnail;
    }
}
