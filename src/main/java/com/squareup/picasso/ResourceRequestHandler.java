/*
 * Loads images from app resources, accepting a request that has a nonzero resourceId or a URI with
 * the android.resource scheme. When the options ask for bounds first, it decodes only the bounds
 * so a sample size can be set, then decodes the bitmap and reports it as loaded from disk.
 */
package com.squareup.picasso;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

final class ResourceRequestHandler extends RequestHandler {
  private final Context context;

  ResourceRequestHandler(Context context) {
    this.context = context;
  }

  @Override public boolean canHandle(Request data) {
    if (data.resourceId != 0) {
      return true;
    }

    return "android.resource".equals(data.uri.getScheme());
  }

  @Override public Result load(Request request, int networkPolicy) throws IOException {
    Resources res = Utils.getResources(context, request);
    int id = Utils.getResourceId(res, request);
    BitmapFactory.Options options = createBitmapOptions(request);
    if (a(options)) {
      BitmapFactory.decodeResource(res, id, options); // read just the bounds
      // Sets the sample size and turns bounds-only decoding off, so the next decode returns a
      // bitmap.
      a(request.targetWidth, request.targetHeight, options, request);
    }
    Bitmap bitmap = BitmapFactory.decodeResource(res, id, options);
    return new Result(bitmap, Picasso.LoadedFrom.DISK);
  }
}
