/*
 * Base for handlers that decide whether they can serve an image request and then load it. A load
 * returns a Result holding either a decoded Bitmap or a source of type t. Static helpers build
 * decode options and compute inSampleSize from the image's decoded size and the requested size.
 * ResourceRequestHandler shows the order of calls: decode bounds with the options, call the
 * sampling helper, then decode fully with the same options.
 */
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;

import e.t;

import java.io.IOException;

public abstract class RequestHandler {
  /**
   * Whether or not this {@link RequestHandler} can handle a request with the
   * given {@link Request}.
   */
  public abstract boolean canHandle(Request data);

  /**
   * Load an image for the data in the given {@link Request}.
   */
  public abstract Result load(Request request, int networkPolicy)
      throws IOException;

  /**
   * By default there are no retries, and a and b answer false unless a subclass overrides them.
   */
  int getRetryCount() {
    return 0;
  }

  boolean a(NetworkInfo info) {
    return false;
  }

  boolean b() {
    return false;
  }

  /**
   * Returns null when no bounds pass, config or purgeable flag is needed, and decoding then uses
   * the platform defaults.
   */
  static BitmapFactory.Options createBitmapOptions(Request data) {
    final boolean justBounds = data.needsBounds();
    final boolean hasConfig = data.config != null;
    BitmapFactory.Options options = null;
    if (justBounds || hasConfig || data.purgeable) {
      options = new BitmapFactory.Options();
      options.inJustDecodeBounds = justBounds;
      options.inInputShareable = data.purgeable;
      options.inPurgeable = data.purgeable;
      if (hasConfig) {
        options.inPreferredConfig = data.config;
      }
    }
    return options;
  }

  static boolean a(BitmapFactory.Options options) {
    return options != null && options.inJustDecodeBounds;
  }

  static void a(int width, int height, BitmapFactory.Options options, Request data) {
    a(width, height, options.outWidth, options.outHeight, options, data);
  }

  /**
   * The sample size is the floor of the size ratio. When one requested dimension is 0, the other
   * decides alone. Otherwise centerInside takes the larger ratio: for example, 4000x3000 into
   * 1000x1000 gives ratios 4 and 3, so 4 with centerInside and 3 without. The method clears
   * inJustDecodeBounds so the next decode produces pixels.
   */
  static void a(int reqWidth, int reqHeight, int outWidth, int outHeight, BitmapFactory.Options options,
                Request data) {
    final int sampleSize;
    if (outHeight <= reqHeight && outWidth <= reqWidth) {
      sampleSize = 1;
    } else if (reqHeight == 0) {
      sampleSize = (int) Math.floor((float) outWidth / (float) reqWidth);
    } else if (reqWidth == 0) {
      sampleSize = (int) Math.floor((float) outHeight / (float) reqHeight);
    } else {
      final int widthRatio = (int) Math.floor((float) outWidth / (float) reqWidth);
      final int heightRatio = (int) Math.floor((float) outHeight / (float) reqHeight);
      sampleSize = data.centerInside ? Math.max(widthRatio, heightRatio) : Math.min(widthRatio, heightRatio);
    }
    options.inSampleSize = sampleSize;
    options.inJustDecodeBounds = false;
  }

  public static final class Result {
    final Picasso.LoadedFrom loadedFrom;
    final Bitmap bitmap;
    final t source;
    final int d;

    public Result(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
      this(Utils.checkNotNull(bitmap, "bitmap == null"), null, loadedFrom, 0);
    }

    public Result(t source, Picasso.LoadedFrom loadedFrom) {
      this(null, Utils.checkNotNull(source, "source == null"), loadedFrom, 0);
    }

    /**
     * The public constructors reject null arguments and pass 0 for d.
     */
    Result(Bitmap bitmap, t source, Picasso.LoadedFrom loadedFrom,
        int d) {
      // exactly one of bitmap and source must be set
      if ((bitmap != null) == (source != null)) {
        throw new AssertionError();
      }
      this.bitmap = bitmap;
      this.source = source;
      this.loadedFrom = Utils.checkNotNull(loadedFrom, "loadedFrom == null");
      this.d = d;
    }
  }
}
